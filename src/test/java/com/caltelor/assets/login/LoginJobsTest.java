/*
 * Runs the flows that start from LoginActivity, each against a new server started by
 * StandIn.start. Covered are a valid login and the data it downloads, rejected credentials, a
 * stored session online and offline, and a login forced by another app through ACTION_SEND. Also
 * covered are the Request Access form with its Register and Sign Up paths, and logout from the
 * search screen's menu. Tests press buttons found by their text with withText, then poll with
 * StandIn.await. The showing helper finds the open alert dialog by its message, and prefs reads
 * the preference files that login writes and logout clears.
 */
package com.caltelor.assets.login;

import static com.caltelor.assets.StandIn.mainScreen;
import static com.caltelor.assets.StandIn.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;

import com.caltelor.assets.ActivityAssetSearch;
import com.caltelor.assets.R;
import com.caltelor.assets.StandIn;
import com.caltelor.assets.db.DatabaseHandler;
import com.caltelor.assets.standin.StandInServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The login jobs from the app's start (LoginActivity) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
    /**
     * Stopped in tearDown, so each test gets its own server and user data.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void logInDownloadsPmAndInspectionDataAndOpensAssetSearch() throws Exception {
        // Fills in the login form and returns the intent that login starts.
        Intent main = StandIn.logIn();

        assertEquals(ActivityAssetSearch.class.getName(), main.getComponent().getClassName());
        // The welcome toast carries the user's full name from the server reply.
        assertTrue(ShadowToast.showedToast("Welcome to Excellence John Smith"));
        SharedPreferences login = prefs("login_data");
        // The member key and user code are saved after login; the user code is expected in upper
        // case.
        assertEquals("ACME-7F3A", login.getString("memberKey", null));
        assertEquals("JSMITH", login.getString("userCode", null));
        // Both PM caches are JSON arrays of two entries, read straight from login_data.
        assertEquals(2, new JSONArray(login.getString("PM_DASHBOARD", null)).length());
        assertEquals(2, new JSONArray(login.getString("PM_CHILD_ASSETS", null)).length());
        SQLiteDatabase db = new DatabaseHandler(StandIn.app()).getReadableDatabase();
        // Counts for the survey tables; the handler's getters are then expected to return the same
        // 5, 11 and 17 rows.
        assertEquals(5, DatabaseUtils.queryNumEntries(db, "survey_master"));
        assertEquals(11, DatabaseUtils.queryNumEntries(db, "survey_questionnaire_def"));
        assertEquals(17, DatabaseUtils.queryNumEntries(db, "survey_answer_def"));
        // Only the session data is saved, never the password.
        assertFalse(login.contains("password"));
        DatabaseHandler handler = new DatabaseHandler(StandIn.app());
        assertEquals(5, handler.getAllInspections().size());
        assertEquals(11, handler.getAllInspectionQuestions().size());
        assertEquals(17, handler.getAllInspectionResponses().size());
        // The search screen accepts the session and does not finish.
        assertFalse(Robolectric.buildActivity(ActivityAssetSearch.class, main).setup().get().isFinishing());
    }

    @Test
    public void emptyFieldWrongPasswordOrUnknownMemberShowInvalidCredentialsAndStay() throws Exception {
        // Empty password, wrong password and unknown member code must all end in the same message.
        for (String[] entry : new String[][] {{"ACME", "JSMITH", ""}, {"ACME", "JSMITH", "wrong"}, {"NOPE", "JSMITH", "pump123"}}) {
            // A new login screen for each case, so no state from the previous case is left over.
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            ((EditText) login.findViewById(R.id.txtMember)).setText(entry[0]);
            ((EditText) login.findViewById(R.id.txtUsername)).setText(entry[1]);
            ((EditText) login.findViewById(R.id.txtPassword)).setText(entry[2]);
            // Clears earlier dialogs so that showing cannot match the previous case's pop-up.
            ShadowDialog.reset();
            withText(login.getWindow().getDecorView(), "Log In").performClick();
            StandIn.await(() -> showing("Invalid User ID or Password") != null);
            assertNull(shadowOf(login).getNextStartedActivity());
            assertFalse(login.isFinishing());
            // loginValid stays false, so a later start would not skip the login screen.
            assertFalse(prefs("login_data").getBoolean("loginValid", false));
        }
    }

    @Test
    public void storedSessionGoesStraightToAssetSearch() throws Exception {
        // Logs in once so that a session is saved before LoginActivity starts again.
        StandIn.logIn();

        // With a session saved, the login screen forwards at once and finishes.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();

        assertEquals(ActivityAssetSearch.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void storedSessionOfflineShowsConnectionError() throws Exception {
        StandIn.logIn();
        ConnectivityManager cm = (ConnectivityManager) StandIn.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network, so the saved session cannot be used.
        shadowOf(cm).setActiveNetworkInfo(null);

        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();

        // The offline path shows an error and starts no other screen.
        assertNotNull(showing("No Network Connection Detected. Please try again."));
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void forcedLoginFromAnotherAppOpensAssetSearch() throws Exception {
        // A text/plain ACTION_SEND with member, user and password extras logs in without the form
        // being filled.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra("member_code", "demo").putExtra("user_code", "tech").putExtra("password", "demo789");

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, send).setup().get();

        // A one-slot array, because the await lambda can only write to an effectively final
        // holder.
        Intent[] next = new Intent[1];
        StandIn.await(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
        assertEquals(ActivityAssetSearch.class.getName(), next[0].getComponent().getClassName());
        assertEquals("DEMO-19B2", prefs("login_data").getString("memberKey", null));
        // The user code "tech" is saved as "TECH".
        assertEquals("TECH", prefs("login_data").getString("userCode", null));
    }

    @Test
    public void requestLoginIsRecordedOnceAndThanked() throws Exception {
        // The app never asks for the phone permission, so the device number is not readable.
        shadowOf((TelephonyManager) StandIn.app().getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        // The phone permission is denied before the screen is built.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        withText(login.getWindow().getDecorView(), "Request Access").performClick();
        // Request Access starts RequestLogin at once, with no waiting for the server.
        Intent request = shadowOf(login).getNextStartedActivity();
        assertEquals(RequestLogin.class.getName(), request.getComponent().getClassName());
        RequestLogin form = Robolectric.buildActivity(RequestLogin.class, request).setup().get();
        ((EditText) form.findViewById(R.id.txtFirstName)).setText("Ann");
        ((EditText) form.findViewById(R.id.txtLastName)).setText("Lee");
        ((EditText) form.findViewById(R.id.txtEmail)).setText("ann@example.com");
        ((EditText) form.findViewById(R.id.txtPhoneNo)).setText("555-0100");

        // Kept so that the same button can be pressed a second time with the same address.
        View register = withText(form.getWindow().getDecorView(), "Register");
        register.performClick();
        StandIn.await(() -> showing("Thank you for your interest in HiperWeb. We will respond shortly to your request for a login shortly.") != null);

        // The stand-in recorded it: the same address again is refused.
        register.performClick();
        // The second request with the same e-mail is refused with a toast, not a pop-up.
        StandIn.await(() -> ShadowToast.showedToast("No requests are being taken at this time."));
    }

    @Test
    public void requestLoginChecksFieldsInOrderAndSignUpRegistersTheChosenUserType() throws Exception {
        // Built with no intent, so the form starts empty.
        RequestLogin form = Robolectric.buildActivity(RequestLogin.class).setup().get();
        View signUp = withText(form.getWindow().getDecorView(), "Sign Up");
        withText(form.getWindow().getDecorView(), "Register").performClick();
        // Register checks the first name first.
        assertNotNull(showing("You must enter a first name."));
        ((EditText) form.findViewById(R.id.txtFirstName)).setText("Ann");
        // Sign Up runs the same checks in the same order, so it stops on the missing last name.
        signUp.performClick();
        assertNotNull(showing("You must enter a last name."));
        ((EditText) form.findViewById(R.id.txtLastName)).setText("Lee");
        ((EditText) form.findViewById(R.id.txtEmail)).setText("ann@example.com");

        // With the names and e-mail filled in, Sign Up moves on to choosing a user type, leaving
        // the phone field empty.
        signUp.performClick();

        assertEquals(View.GONE, form.findViewById(R.id.registration_wrapper).getVisibility());
        assertEquals(View.VISIBLE, form.findViewById(R.id.user_type_wrapper).getVisibility());
        withText(form.getWindow().getDecorView(), "Citizen").performClick();
        ((AlertDialog) showing("Are you sure you want to register as an Citizen?")).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Confirming the user type sends the request and shows the same thank-you message as
        // Register.
        StandIn.await(() -> showing("Thank you for your interest in HiperWeb. We will respond shortly to your request for a login shortly.") != null);
    }

    @Test
    public void logoutFromAssetSearchMenuClearsDataAndShowsLogin() throws Exception {
        // Granted before the search screen is built, so it does not stop to ask for them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A logged-in search screen from StandIn.
        ActivityAssetSearch search = mainScreen();

        View logout = withText(search.getWindow().getDecorView(), "Logout");
        logout.performClick();
        ((AlertDialog) showing("Are you sure you want to logout?")).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        Intent[] started = new Intent[1];
        // Polls until logout starts the next screen, using the same one-slot holder as the
        // forced-login test.
        StandIn.await(() -> (started[0] = shadowOf(search).getNextStartedActivity()) != null);
        Intent next = started[0];
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(search.isFinishing());
        // Logout empties both preference files, not only the session flag.
        assertTrue(prefs("login_data").getAll().isEmpty());
        assertTrue(prefs("membership_data").getAll().isEmpty());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        // With the data cleared, this login screen stays on the form instead of forwarding.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    private static SharedPreferences prefs(String name) {
        // Mode 0 is MODE_PRIVATE, the same files the app reads.
        return StandIn.app().getSharedPreferences(name, 0);
    }

    /** The showing alert dialog with this message, or null. */
    private static Dialog showing(String message) {
        // getShownDialogs also lists dialogs that were closed, hence the isShowing check.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d instanceof AlertDialog
                    && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) {
                return d;
            }
        }
        // No open alert dialog has that message.
        return null;
    }
}
