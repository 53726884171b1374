/*
 * Drives the barcode screens under Robolectric: assigning a barcode to an asset picked from a
 * search row, moving an asset under a parent, and creating a work order from a scanned asset. Each
 * test reaches its screen the way a user would, plays scanner results back through receiveResult,
 * and answers dialogs with close. Two scan forms are used: zxing results (RESULT_OK with
 * Intents.Scan.RESULT, under IntentIntegrator.REQUEST_CODE) and vision results
 * (CommonStatusCodes.SUCCESS with a Barcode extra). Checks the screen makes itself are read at
 * once with dialog, while server answers are polled for with await before the same check.
 */
package com.caltelor.assets.barcode;

import static com.caltelor.assets.StandIn.count;
import static com.caltelor.assets.StandIn.idle;
import static com.caltelor.assets.StandIn.pick;
import static com.caltelor.assets.StandIn.post;
import static com.caltelor.assets.StandIn.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.caltelor.assets.ActivityAssetSearch;
import com.caltelor.assets.AddActivity;
import com.caltelor.assets.R;
import com.caltelor.assets.StandIn;
import com.caltelor.assets.standin.StandInServer;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.zxing.client.android.Intents;
import com.google.zxing.integration.android.IntentIntegrator;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The barcode screens: assign a barcode to an asset, transfer an asset, scan a new work order. */
@RunWith(RobolectricTestRunner.class)
public class BarcodeJobsTest {
    /**
     * Started before each test and stopped after it; the work-order test also posts to it
     * directly.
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
    public void assignBarcodeShowsTheCurrentCodeScansAndSavesIt() throws Exception {
        Intent assign = assignBarcodeIntent();
        ScanNewBarcode s = Robolectric.buildActivity(ScanNewBarcode.class, assign).setup().get();
        // The action bar title is built from the description of the asset that was picked.
        assertEquals("Barcode: Pump 1 Motor", s.getSupportActionBar().getTitle());
        TextView current = s.findViewById(R.id.barcode_value);
        // The expected text ends with a space and is compared exactly.
        StandIn.await(() -> "No value assigned ".equals(current.getText().toString()));
        // Assigning with nothing scanned is refused by the screen itself, and it stays open.
        s.findViewById(R.id.btn_new_code).performClick();
        close(dialog("Invalid Part Code", "You must scan a correct part."));
        assertTrue(!s.isFinishing());

        s.findViewById(R.id.read_barcode).performClick();
        // The for-result variant exposes the intent's extras, so AutoFocus can be checked.
        ShadowActivity.IntentForResult scan = shadowOf(s).getNextStartedActivityForResult();
        assertEquals(BarcodeCaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        assertTrue(scan.intent.getBooleanExtra("AutoFocus", false));
        shadowOf(s).receiveResult(scan.intent, CommonStatusCodes.SUCCESS, vision("MTR-77"));
        assertEquals("MTR-77", ((TextView) s.findViewById(R.id.txtBarCode)).getText().toString());
        s.findViewById(R.id.btn_new_code).performClick();
        // Only the server's confirmation finishes the screen, once its button is tapped.
        close(await("Confirmation", "Barcode Assigned Successfully"));
        assertTrue(s.isFinishing());

        // A fresh screen from the same intent must now show the newly assigned value.
        ScanNewBarcode again = Robolectric.buildActivity(ScanNewBarcode.class, assign).setup().get();
        TextView now = again.findViewById(R.id.barcode_value);
        StandIn.await(() -> "Current Assigned Value: MTR-77".equals(now.getText().toString()));
        // A code that another asset carries is refused with the server's reason.
        ((TextView) again.findViewById(R.id.txtBarCode)).setText("BC1001");
        again.findViewById(R.id.btn_new_code).performClick();
        // The error dialog is left open; the test ends once it shows the expected text.
        await("Error", "Barcode already assigned to A-1001. Please contact support.");
    }

    @Test
    public void transferMovesTheScannedAssetUnderTheScannedParent() throws Exception {
        Intent main = StandIn.logIn();
        ScanTransferAsset t = addMenuScreen(main, R.id.btn_transfer_asset, ScanTransferAsset.class);
        // The facility is picked before the location because the location list depends on it, as
        // the next test shows.
        pick(t.findViewById(R.id.jobtypeSpinner), "South Yard");
        pick(t.findViewById(R.id.taskSpinner), "Storage Shed");

        t.findViewById(R.id.read_barcode).performClick();
        ShadowActivity.IntentForResult zxing = shadowOf(t).getNextStartedActivityForResult();
        assertEquals(IntentIntegrator.REQUEST_CODE, zxing.requestCode);
        // First scan in zxing form; request code IntentIntegrator.REQUEST_CODE identifies it.
        shadowOf(t).receiveResult(zxing.intent, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "BC1002"));
        // Switching DEF_BARCODE_READING to VISION between the two scans makes the parent scan
        // start BarcodeCaptureActivity; commit writes at once, before the click.
        StandIn.app().getSharedPreferences("membership_data", 0).edit().putString("DEF_BARCODE_READING", "VISION").commit();
        t.findViewById(R.id.read_parent_barcode).performClick();
        ShadowActivity.IntentForResult vision = shadowOf(t).getNextStartedActivityForResult();
        assertEquals(BarcodeCaptureActivity.class.getName(), vision.intent.getComponent().getClassName());
        shadowOf(t).receiveResult(vision.intent, CommonStatusCodes.SUCCESS, vision("BC1005"));
        // The fields hold the scanned barcodes as they are, not asset codes.
        assertEquals("BC1002", ((TextView) t.findViewById(R.id.txtAssetCode)).getText().toString());
        assertEquals("BC1005", ((TextView) t.findViewById(R.id.txtParentBarcode)).getText().toString());

        t.findViewById(R.id.btn_transfer_asset).performClick();
        close(await("Confirmation", "Asset Transferred Successfully"));
        assertTrue(t.isFinishing());

        // The search list confirms the move: the pump's row now names 1005's description as its
        // parent.
        ActivityAssetSearch a = search(main, "Raw Water Pump 2", 1);
        assertEquals("Parent: Main Transformer T1", ((TextView) row(a.findViewById(android.R.id.list), "Raw Water Pump 2")
                .findViewById(R.id.txtparentname)).getText().toString());
    }

    @Test
    public void transferNamesTheMissingPartFacilityOrLocation() throws Exception {
        // The txt_transfer_asset entry opens the same screen as the button.
        ScanTransferAsset t = addMenuScreen(StandIn.logIn(), R.id.txt_transfer_asset, ScanTransferAsset.class);
        Spinner facilities = t.findViewById(R.id.jobtypeSpinner);
        // The facility list must be loaded first, so the facility check runs against a filled
        // spinner.
        StandIn.await(() -> count(facilities) == 3);
        View transfer = t.findViewById(R.id.btn_transfer_asset);
        // Checks run in order: part, then facility, then location; each dialog is closed before
        // the next click.
        transfer.performClick();
        close(dialog("Invalid Part Code", "You must scan a correct part."));
        ((TextView) t.findViewById(R.id.txtAssetCode)).setText("A-1006");
        transfer.performClick();
        close(dialog("Invalid Facility", "You must selet a facility."));
        pick(facilities, "North Plant");
        // The locations load only after a facility is picked.
        StandIn.await(() -> count(t.findViewById(R.id.taskSpinner)) == 3);
        transfer.performClick();
        close(dialog("Invalid Location", "You must selet a location."));
        assertTrue(!t.isFinishing());
        // An unknown code reaches the server, whose reason is shown.
        pick(t.findViewById(R.id.taskSpinner), "Control Room");
        ((TextView) t.findViewById(R.id.txtAssetCode)).setText("NOPE");
        // With all local checks passed, an unknown code goes to the server, which answers with the
        // reason.
        transfer.performClick();
        await("Error", "Asset not found: NOPE. Please contact support.");
    }

    @Test
    public void scanNewWorkOrderCreatesAWorkOrderForTheScannedAsset() throws Exception {
        Intent main = StandIn.logIn();
        ScanNewWorkOrder w = addMenuScreen(main, R.id.btn_scan_asset_new_wo, ScanNewWorkOrder.class);
        assertEquals("Create Work Order", w.getSupportActionBar().getTitle());
        View submit = w.findViewById(R.id.btn_service_request);
        // Job types and crews both load asynchronously; both must be in before the checks begin.
        StandIn.await(() -> count(w.findViewById(R.id.jobtypeSpinner)) == 3 && count(w.findViewById(R.id.crew_spinner)) == 3);
        // Checks run in order: part, job type, task, problem; each one fixed in turn exposes the
        // next.
        submit.performClick();
        close(dialog("Invalid Part Code", "You must scan a correct part."));

        w.findViewById(R.id.btn_scan).performClick();
        ShadowActivity.IntentForResult zxing = shadowOf(w).getNextStartedActivityForResult();
        assertEquals(IntentIntegrator.REQUEST_CODE, zxing.requestCode);
        shadowOf(w).receiveResult(zxing.intent, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "BC1005"));
        assertEquals("BC1005", ((TextView) w.findViewById(R.id.txtAssetCode)).getText().toString());
        submit.performClick();
        close(dialog("Invalid Entry", "You must select a job type."));
        pick(w.findViewById(R.id.jobtypeSpinner), "Corrective Maintenance");
        // The tasks are loaded for the chosen job type, so the test waits for them.
        StandIn.await(() -> count(w.findViewById(R.id.taskSpinner)) == 3);
        submit.performClick();
        close(dialog("Invalid Entry", "You must select a task."));
        pick(w.findViewById(R.id.taskSpinner), "Replace Seal");
        submit.performClick();
        close(dialog("Invalid Entry", "You must enter a problem."));
        assertTrue(!w.isFinishing());

        pick(w.findViewById(R.id.crew_spinner), "Crew Alpha");
        ((TextView) w.findViewById(R.id.txtComments)).setText("Gasket weeping");
        submit.performClick();
        close(await("Confirmation", "Work Order Created Successfully"));
        assertTrue(w.isFinishing());
        // The memberKey saved at login is used to query the server directly for the stored work
        // orders.
        String key = StandIn.app().getSharedPreferences("login_data", 0).getString("memberKey", null);
        // A MemberDataA request with member_request "cm" returns the work orders; the reply must
        // name the asset's description and carry the comment, and it is the failure message.
        String cm = post(server, "MemberDataA", new JSONObject().put("member_key", key).put("user_code", "JSMITH").put("member_request", "cm"));
        assertTrue(cm, cm.contains("\"return_description5\":\"Main Transformer T1\"") && cm.contains("Gasket weeping"));
    }

    // ------------------------------------------------------------------ helpers

    /** The asset search for "Pump 1 Motor", its row "Pump 1 Motor" tapped, Assign Barcode clicked. */
    private static Intent assignBarcodeIntent() throws Exception {
        // Searching "Pump 1 Motor" must leave exactly one row.
        ActivityAssetSearch a = search(StandIn.logIn(), "Pump 1 Motor", 1);
        ListView list = a.findViewById(android.R.id.list);
        View row = row(list, "Pump 1 Motor");
        // Tapping the row opens a dialog whose btnAssignBarcode starts the assign screen.
        list.performItemClick(row, list.getPositionForView(row), 0);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).findViewById(R.id.btnAssignBarcode).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ScanNewBarcode.class.getName(), next.getComponent().getClassName());
        return next;
    }

    /** The main screen with that keyword typed, once its list shows that many rows. */
    private static ActivityAssetSearch search(Intent main, String keyword, int rows) throws Exception {
        ActivityAssetSearch a = Robolectric.buildActivity(ActivityAssetSearch.class, main).setup().get();
        ((TextView) a.findViewById(R.id.inputSearch)).setText(keyword);
        ListView list = a.findViewById(android.R.id.list);
        // Waits for an adapter with exactly that many rows; any other count keeps polling until
        // StandIn.await gives up.
        StandIn.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
        return a;
    }

    /** The main screen's Add button, then the Add menu's entry with that id; returns the screen it opens. */
    private static <T extends Activity> T addMenuScreen(Intent main, int entry, Class<T> screen) throws Exception {
        ActivityAssetSearch a = Robolectric.buildActivity(ActivityAssetSearch.class, main).setup().get();
        a.findViewById(R.id.iconAddButton).performClick();
        Intent add = shadowOf(a).getNextStartedActivity();
        assertEquals(AddActivity.class.getName(), add.getComponent().getClassName());
        AddActivity menu = Robolectric.buildActivity(AddActivity.class, add).setup().get();
        menu.findViewById(entry).performClick();
        ShadowActivity.IntentForResult next = shadowOf(menu).getNextStartedActivityForResult();
        assertEquals(screen.getName(), next.intent.getComponent().getClassName());
        // Every Add menu entry used here starts its screen for a result with request code 4.
        assertEquals(4, next.requestCode);
        return Robolectric.buildActivity(screen, next.intent).setup().get();
    }

    private static Intent vision(String value) {
        // Both Barcode fields get the same value, which stands for the scanned text.
        return new Intent().putExtra("Barcode", new Barcode(value, value));
    }

    /** The dialog showing now, with that title and message. */
    private static AlertDialog dialog(String title, String message) {
        // Idles but does not wait, so this suits only dialogs shown right away by a click; with no
        // dialog at all it throws NullPointerException.
        idle();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertEquals(title, shadowOf(d).getTitle().toString());
        assertEquals(message, shadowOf(d).getMessage().toString());
        return d;
    }

    /** Its button (Okay or Done), as the user taps it. */
    private static void close(AlertDialog d) {
        // Only the negative button is tapped, and the dialog must then be closed.
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(!d.isShowing());
    }

    /** Waits for the server's answer to show that dialog. */
    private static AlertDialog await(String title, String message) throws Exception {
        // Polls until a showing dialog has this title, then checks its message exactly through
        // dialog.
        try {
            StandIn.await(() -> {
                AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
                return d != null && d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle()));
            });
        } catch (AssertionError e) {
            AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            // On timeout the error names the last dialog's title and message, or null when there
            // was none.
            throw new AssertionError("no " + title + "; last: " + (d == null ? null : shadowOf(d).getTitle() + "/" + shadowOf(d).getMessage()));
        }
        return dialog(title, message);
    }
}
