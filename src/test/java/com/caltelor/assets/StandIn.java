/*
 * Shared helpers for the Robolectric job tests. start points the app at a fresh StandInServer, and
 * logIn and mainScreen walk the login screen through to the main screen. await lets background
 * work finish by idling the main looper in a loop. The other helpers call the server over HTTP,
 * count the device's queued inspections in SQLite, drain started-activity records past permission
 * requests, and search view trees and adapters for a text. All state lives in Robolectric's
 * application and shadows and in the server, never in this class.
 */
package com.caltelor.assets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.caltelor.assets.db.DatabaseHandler;
import com.caltelor.assets.login.LoginActivity;

import com.caltelor.assets.standin.StandInServer;
import com.caltelor.assets.util.RestClient;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Test support: the stand-in server for one test, the app pointed at it, waiting for background work, and the small
 * helpers the job tests share.
 */
public final class StandIn {
    /**
     * Static helpers only, so it is never instantiated.
     */
    private StandIn() {
    }

    /** Starts a fresh stand-in server from the seed and points the app's setting at it. */
    public static StandInServer start() throws Exception {
        // Port 0 lets the system pick a free port, and url() gives the address actually bound.
        StandInServer server = StandInServer.start(0);
        // commit rather than apply, so the address is stored before the caller builds any screen.
        app().getSharedPreferences(RestClient.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString("server_url", server.url()).commit();
        return server;
    }

    /**
     * Logs in through the login screen with the seed's user JSMITH of member ACME, as a user would, and returns the
     * intent that opens the main screen (ActivityAssetSearch).
     */
    public static Intent logIn() throws Exception {
        return logIn("ACME", "JSMITH", "pump123");
    }

    public static Intent logIn(String member, String user, String password) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.txtMember)).setText(member);
        ((EditText) login.findViewById(R.id.txtUsername)).setText(user);
        ((EditText) login.findViewById(R.id.txtPassword)).setText(password);
        // doLogin is called directly with a null view in place of the Login button's own.
        login.doLogin(null);
        ShadowActivity shadow = shadowOf(login);
        Intent[] next = new Intent[1];
        // The lambda stores each polled intent in the array, since it cannot assign a local, and
        // stops at the first non-null one.
        await(() -> (next[0] = shadow.getNextStartedActivity()) != null);
        return next[0];
    }

    /** The main screen (ActivityAssetSearch) after logging in. */
    public static ActivityAssetSearch mainScreen() throws Exception {
        // Built with the intent the login started, so the main screen receives whatever the login
        // passed on.
        return Robolectric.buildActivity(ActivityAssetSearch.class, logIn()).setup().get();
    }

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        // idle runs only what is due now; posts that arrive later from worker threads need another
        // call.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (AsyncTasks finish on their own threads), at most 20 s. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 20000 ms after the call.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Idling before each check lets results posted by background tasks run first, and a
            // condition that already holds returns after one pass.
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            // The 20 ms sleep gives worker threads time between passes.
            Thread.sleep(20);
        }
    }

    /** Posts the JSON body to the stand-in's CIS service operation, as the app does; returns the reply. */
    public static String post(StandInServer server, String op, JSONObject body) throws Exception {
        // The operation path is appended directly after server.url(), so that address carries the
        // trailing slash.
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "hwServices/CISService.svc/" + op).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws on an error status, so a failed call ends the test with an
        // exception instead of returning a body.
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The stand-in's page at that path ("" if it cannot be read). */
    public static String get(StandInServer server, String path) {
        // Any failure, an error status included, gives "".
        try (InputStream in = new URL(server.url() + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    /** An inspection of the asset saved on the stand-in today, as the inspection screen (or another device) saves it. */
    public static void inspectToday(StandInServer server, String assetId) throws Exception {
        // Answers go as a comma-terminated id list, here the single answer 1001 of survey 10.
        String reply = post(server, "saveInspectionResults", new JSONObject().put("member_key", "ACME-7F3A")
                .put("survey_inspection_id", "10").put("asset_id", assetId).put("answer_id_array", "1001,"));
        // The reply is the assertion message, so a failure shows what the server said.
        assertTrue(reply, reply.contains("SUCCESS"));
    }

    /** The inspections queued on the device to be sent later. */
    public static int queued() {
        // Counts every queued row, whatever its work order.
        try (Cursor c = new DatabaseHandler(app()).getReadableDatabase().rawQuery("SELECT * FROM survey_results_master", null)) {
            return c.getCount();
        }
    }

    /**
     * The next screen the activity started, past the permission requests, which name no screen (Robolectric records
     * started intents app-wide); null if none.
     */
    public static Intent next(Activity activity) {
        // Idles first so starts posted to the main looper are recorded before reading them.
        idle();
        Intent intent;
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null && intent.getComponent() == null);
        return intent;
    }

    /** Waits for the activity to start a screen and returns it, past the permission requests. */
    public static Intent awaitNext(Activity activity) throws InterruptedException {
        Intent[] next = new Intent[1];
        // Polls next() on each pass, so permission requests are skipped while waiting.
        await(() -> (next[0] = next(activity)) != null);
        return next[0];
    }

    /** Clicks a visible button of the pop-up; returns the intent it started (requestCode -1: not for a result). */
    public static Intent click(Activity a, AlertDialog dialog, int id, Class<?> screen, int requestCode) {
        View button = dialog.findViewById(id);
        // Only a visible button is clicked; a hidden one fails here.
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        // startActivity records a for-result entry with request code -1, so this one check covers
        // both kinds of start.
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
        return started.intent;
    }

    /** Asserts that the intent carries exactly these extras (name, value, name, value...). */
    public static void extras(Intent intent, String... pairs) {
        Bundle b = intent.getExtras();
        // The size check fails on any extra that was not named, and the pairs must come as name
        // and value in even count.
        assertEquals(pairs.length / 2, b.size());
        for (int i = 0; i < pairs.length; i += 2) {
            // getString gives null for a missing or non-string extra, so such an extra fails the
            // match.
            assertEquals(pairs[i], pairs[i + 1], b.getString(pairs[i]));
        }
    }

    public static AlertDialog latest() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    public static int count(Spinner spinner) {
        // No adapter yet counts as zero entries.
        return spinner.getAdapter() == null ? 0 : spinner.getAdapter().getCount();
    }

    /** Waits for the spinner's list and selects the entry with that label. */
    public static void pick(Spinner spinner, String label) throws Exception {
        // More than one entry is required, so a list still holding a single entry keeps the wait
        // going.
        await(() -> count(spinner) > 1);
        for (int i = 0; i < count(spinner); i++) {
            // Items are compared by equals, so the adapter's items must be the label strings
            // themselves.
            if (label.equals(spinner.getAdapter().getItem(i))) {
                spinner.setSelection(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no " + label);
    }

    /** The list's row, built by its adapter, whose name (artist_name_textview) is the description. */
    public static View row(ListView list, String description) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are built afresh with no convert view, so rows that are off screen are found
            // too.
            View row = list.getAdapter().getView(i, null, list);
            if (description.equals(text(row, R.id.artist_name_textview))) {
                return row;
            }
        }
        throw new AssertionError("no row " + description);
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The first view under root that shows that text. */
    public static View withText(View root, String text) {
        for (TextView v : all(root, TextView.class)) {
            // contentEquals compares characters only, so styled text matches too; the first match
            // in all()'s order wins.
            if (text.contentEquals(v.getText())) {
                return v;
            }
        }
        throw new AssertionError("no view shows " + text);
    }

    /** The views of that type under root, each before the views inside it. */
    public static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // A root that is not a ViewGroup has no children and gives an empty list, and the root
        // itself is never included.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View child = ((ViewGroup) root).getChildAt(i);
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            // Recursing right after adding the child gives pre-order: for a group holding A, which
            // holds B, and then C, the list is A, B, C.
            found.addAll(all(child, type));
        }
        return found;
    }
}
