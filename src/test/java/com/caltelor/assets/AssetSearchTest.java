/*
 * Drives the screen that follows login under Robolectric, against the server that StandIn.start
 * launches for each test. Each test logs in with StandIn.logIn, builds ActivityAssetSearch from
 * the returned intent through open, then changes spinners, the keyword box or the not-inspected
 * checkbox. After each change it waits with StandIn.await for the list, a pop-up or a started
 * intent to settle. The helpers row, text and tap find rows by the asset ID shown in each row, not
 * by position, so the tests do not depend on row order. Server data changed by inspectToday or by
 * uploads stays inside one test, because setUp starts a new server and tearDown stops it.
 */
package com.caltelor.assets;

import static com.caltelor.assets.StandIn.awaitNext;
import static com.caltelor.assets.StandIn.click;
import static com.caltelor.assets.StandIn.count;
import static com.caltelor.assets.StandIn.extras;
import static com.caltelor.assets.StandIn.get;
import static com.caltelor.assets.StandIn.idle;
import static com.caltelor.assets.StandIn.inspectToday;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.caltelor.assets.caltelor.CaltelorClassSearch;
import com.caltelor.assets.barcode.ScanNewBarcode;
import com.caltelor.assets.db.DatabaseHandler;
import com.caltelor.assets.gis.GisActivity;
import com.caltelor.assets.map.ActivityMainMap;
import com.caltelor.assets.standin.StandInServer;
import com.caltelor.assets.upload.UploadActivity;
import com.caltelor.assets.util.RestClient;
import com.caltelor.assets.workorders.WorkOrderMaster;
import com.caltelor.assets.workorders.WorkOrder_New;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

/** ActivityAssetSearch, the screen after login: search, the actions pop-up, picture, Sync Data, map/PM buttons, back. */
@RunWith(RobolectricTestRunner.class)
public class AssetSearchTest {
    /**
     * Reassigned in anEsriMapTypeOpensTheGisScreen, so tearDown always stops whichever server the
     * test ended with.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        // A new server per test, so an inspection recorded by inspectToday in one test cannot
        // change the row status another test expects.
        server = StandIn.start();
        // Runs InspectionJobsTest's camera setup before any screen is built, because the picture
        // tests start ACTION_IMAGE_CAPTURE.
        InspectionJobsTest.installCamera();
    }

    @After
    public void tearDown() {
        // Stops the current server even when the test failed, so the next test can start its own.
        server.stop();
    }

    @Test
    public void searchFiltersTheListByFacilityLocationClassKeywordAndNotInspected() throws Exception {
        // Recorded before login so that 1002 loads as inspected today: its llStatus shows, and the
        // not-inspected checkbox later drops it.
        inspectToday(server, "1002");
        ActivityAssetSearch a = open(StandIn.logIn());
        Spinner locations = a.findViewById(R.id.locationSpinner);
        // Nothing chosen: the placeholder instead of the list.
        StandIn.await(() -> a.findViewById(R.id.page_avatar).getVisibility() == View.VISIBLE
                && a.findViewById(android.R.id.list).getVisibility() == View.GONE);

        // Picking a facility loads its locations, so the location spinner is read only after it
        // holds three entries, with Control Room as the third.
        pick(a.findViewById(R.id.layerSpinner), "North Plant");
        StandIn.await(() -> count(locations) == 3);
        assertEquals("Control Room", locations.getAdapter().getItem(2));
        // Five rows for the whole facility, four once Pump House is picked, and two once the class
        // is added: each filter narrows the result of the ones before it.
        rows(a, 5);
        pick(locations, "Pump House");
        rows(a, 4);
        // Asset 1003 is a child row, so its parent's name shows in txtparentname.
        assertEquals("Parent: Raw Water Pump 1", text(a, "1003", R.id.txtparentname));
        pick(a.findViewById(R.id.classSpinner), "Centrifugal Pump");
        rows(a, 2);
        assertEquals("Raw Water Pump 1", text(a, "1001", R.id.artist_name_textview));
        assertEquals("Asset Code: A-1001", text(a, "1001", R.id.artist_albums_textview));
        assertEquals("Facility: North Plant", text(a, "1001", R.id.txtfacilityname));
        assertEquals("Location: Pump House", text(a, "1001", R.id.txtlocationname));
        // The last inspection date is shown as month/day/four-digit year.
        assertEquals("Last Inspected: 01/15/2025", text(a, "1001", R.id.txtlastedinspecteddate));
        assertEquals(View.GONE, row(a, "1001").findViewById(R.id.llStatus).getVisibility());
        // Only 1002, inspected today by inspectToday, shows its status strip; 1001 keeps it
        // hidden.
        assertEquals(View.VISIBLE, row(a, "1002").findViewById(R.id.llStatus).getVisibility());

        EditText keyword = a.findViewById(R.id.inputSearch);
        // The keyword is matched against the two rows that the spinners left, so "Pump 2" keeps
        // only 1002.
        keyword.setText("Pump 2");
        rows(a, 1);
        assertNotNull(row(a, "1002"));
        // Clearing the keyword brings back both rows, which shows that the spinner filters were
        // kept while the keyword changed.
        keyword.setText("");
        rows(a, 2);
        ((CheckBox) a.findViewById(R.id.cbShowNotInspected)).setChecked(true);
        // With the checkbox on, 1002 drops out because it was inspected today, and 1001 is left.
        rows(a, 1);
        assertNotNull(row(a, "1001"));
        // Three letters: the watcher waits, pull to refresh searches with them.
        keyword.setText("Xyz");
        // Still the one row from before, which shows that typing three letters has not run a
        // search yet.
        rows(a, 1);
        // The refresh searches with "Xyz" together with the current filters, matches nothing, and
        // so the placeholder replaces the list.
        a.onRefresh();
        StandIn.await(() -> a.findViewById(R.id.page_avatar).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, a.findViewById(android.R.id.list).getVisibility());
    }

    @Test
    public void parentFilterOffersTheFacilitysAssetsAndListsOnlyThePickedParentsAssets() throws Exception {
        ActivityAssetSearch a = open(StandIn.logIn());
        Spinner parents = a.findViewById(R.id.parentSpinner);
        pick(a.findViewById(R.id.layerSpinner), "North Plant");
        // The North Plant's five assets, not the South Yard's valve.
        StandIn.await(() -> count(parents) == 6);
        // The first entry is not an asset, so count 6 means the North Plant's five assets, with
        // Raw Water Pump 1 second.
        assertEquals("Raw Water Pump 1", parents.getAdapter().getItem(1));
        pick(parents, "Raw Water Pump 1");
        // Three rows once the parent is picked, and the two children 1003 and 1004 must be among
        // them.
        rows(a, 3);
        assertNotNull(row(a, "1003"));
        assertNotNull(row(a, "1004"));
    }

    @Test
    public void eachActionButtonOpensItsScreenWithTheAssetsExtras() throws Exception {
        ActivityAssetSearch a = open(StandIn.logIn());
        pick(a.findViewById(R.id.layerSpinner), "North Plant");
        rows(a, 5);
        // The parent filter row shows for this login; the second login in
        // hideRightsOfTheUserHideTheirActionButtons expects it hidden.
        assertEquals(View.VISIBLE, a.findViewById(R.id.llParentAsset).getVisibility());
        ((EditText) a.findViewById(R.id.inputSearch)).setText("Pump 1");
        rows(a, 3);
        // Tapping a row saves the current keyword in login_data under keyword_search, which the
        // next line reads back.
        AlertDialog actions = tap(a, "1001");
        assertEquals("Pump 1", StandIn.app().getSharedPreferences("login_data", 0).getString("keyword_search", null));
        // The history URL is expected to start with this server's base URL, which the app stores
        // at login.
        String base = server.url();

        // Inspection and Create Work are expected with request code 4321, and every other button
        // with -1.
        Intent i = click(a, actions, R.id.btnInspection, InspectionForm.class, 4321);
        // The task and work-order extras are present but empty, because this inspection is started
        // from an asset and not from a work order.
        extras(i, "module", "ASSET", "task_id", "", "wo_rec_id", "", "wo_id", "", "asset_id", "1001",
                "asset_code", "A-1001", "asset_desc", "Raw Water Pump 1", "asset_class_id", "1", "crew_name", "C1");
        extras(click(a, actions, R.id.btnCreateWork, WorkOrder_New.class, 4321),
                "module", "ASSET", "asset_id", "1001", "asset_code", "A-1001", "asset_desc", "Raw Water Pump 1");
        // The job cost URL is the server base plus the asset view page, with the asset code A-1001
        // as its last query parameter.
        extras(click(a, actions, R.id.btnHistory, hwmPopupAssetWebView.class, -1), "dashboard_mode", "GIS",
                "asset_id", "1001", "asset_code", "A-1001", "asset_desc", "Raw Water Pump 1",
                "requested_job_cost_url", base + "hwmAsset/hwm_asset_view.asp?mbrID=96&empID=501&assetcode=A-1001");
        extras(click(a, actions, R.id.btnAssignCoord, hwmAssignAssetCoordinates.class, -1),
                "asset_id", "1001", "asset_desc", "Raw Water Pump 1");
        // Photo Gallery passes the asset ID as wosoid and marks the module as hpm_asset.
        extras(click(a, actions, R.id.btnPhotoGallery, UploadActivity.class, -1), "wosoid", "1001", "module", "hpm_asset");
        extras(click(a, actions, R.id.btnNameplate, hwmNamePlateData.class, -1), "asset_class_id", "1", "asset_id", "1001");
        extras(click(a, actions, R.id.btnAssignBarcode, ScanNewBarcode.class, -1),
                "asset_class_id", "1", "asset_id", "1001", "asset_desc", "Raw Water Pump 1");
        // Both child buttons must open ChildAssets_a with identical extras, so one loop checks the
        // two of them.
        for (int id : new int[] {R.id.btnViewChild, R.id.btnChildAssets}) {
            extras(click(a, actions, id, ChildAssets_a.class, -1), "asset_class_id", "1", "asset_id", "1001",
                    "asset_desc", "Raw Water Pump 1", "interface_asset_class_id", "100", "parent_asset_id", "1001", "action", "ASSETS");
        }
        // Add Child passes interface class 100 along with the asset as parent, so the class search
        // can limit itself to that interface.
        extras(click(a, actions, R.id.btnAddChild, CaltelorClassSearch.class, -1), "asset_class_id", "1",
                "interface_asset_class_id", "100", "parent_asset_id", "1001", "asset_id", "1001", "asset_desc", "Raw Water Pump 1");
    }

    @Test
    public void hideRightsOfTheUserHideTheirActionButtons() throws Exception {
        // A second member and user whose rights hide some actions; the South Yard holds just one
        // asset for this login.
        ActivityAssetSearch a = open(StandIn.logIn("ACME", "MJONES", "valve456"));
        pick(a.findViewById(R.id.layerSpinner), "South Yard");
        rows(a, 1);
        // The parent filter row is hidden for this user, unlike the first login.
        assertEquals(View.GONE, a.findViewById(R.id.llParentAsset).getVisibility());
        AlertDialog actions = tap(a, "1006");
        // Four buttons are hidden by the user's rights; the six checked next must still show, so
        // hiding goes button by button.
        for (int id : new int[] {R.id.btnPhotoGallery, R.id.btnNameplate, R.id.btnAssignCoord, R.id.btnAddChild}) {
            assertEquals(View.GONE, actions.findViewById(id).getVisibility());
        }
        for (int id : new int[] {R.id.btnInspection, R.id.btnCreateWork, R.id.btnHistory, R.id.btnTakeImage,
                R.id.btnAssignBarcode, R.id.btnViewChild}) {
            assertEquals(View.VISIBLE, actions.findViewById(id).getVisibility());
        }
    }

    @Test
    public void returningFromAnInspectionReloadsTheListWithTheSameFilters() throws Exception {
        ActivityAssetSearch a = open(StandIn.logIn());
        pick(a.findViewById(R.id.layerSpinner), "North Plant");
        rows(a, 5);
        pick(a.findViewById(R.id.classSpinner), "Centrifugal Pump");
        rows(a, 2);
        ((EditText) a.findViewById(R.id.inputSearch)).setText("Pump 1");
        rows(a, 1);
        // The returned intent is the one started for result, which receiveResult later answers.
        Intent inspection = click(a, tap(a, "1001"), R.id.btnInspection, InspectionForm.class, 4321);
        // The server records today's inspection before the result arrives, so only a reload from
        // the server can show 1001 as inspected.
        inspectToday(server, "1001");
        // Answering with RESULT_OK triggers the reload, and the facility, class and keyword
        // filters must all survive it, which leaves the one row.
        shadowOf(a).receiveResult(inspection, Activity.RESULT_OK, null);
        StandIn.await(() -> row(a, "1001").findViewById(R.id.llStatus).getVisibility() == View.VISIBLE);
        assertEquals(1, ((ListView) a.findViewById(android.R.id.list)).getAdapter().getCount());
        // The rebuilt rows keep their interface class: Add Component offers the pump's components only.
        assertEquals("100", click(a, tap(a, "1001"), R.id.btnAddChild, CaltelorClassSearch.class, -1)
                .getStringExtra("interface_asset_class_id"));
    }

    @Test
    public void takingAPictureRecordsTheFileNameAndConfirmsTheShot() throws Exception {
        ActivityAssetSearch a = open(StandIn.logIn());
        pick(a.findViewById(R.id.layerSpinner), "North Plant");
        rows(a, 5);
        AlertDialog actions = tap(a, "1001");
        // The camera is started for result with request code 1, and the file name goes in the
        // intent's extras.
        actions.findViewById(R.id.btnTakeImage).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(1, camera.requestCode);
        String name = camera.intent.getStringExtra("FileName");
        // The name is IMG_, the asset ID, then eight and six digits, and .jpg.
        assertTrue(name, name.matches("IMG_1001_\\d{8}_\\d{6}\\.jpg"));
        assertEquals("1001", camera.intent.getStringExtra("AssetID"));
        assertEquals("1001", camera.intent.getStringExtra("asset_id"));
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        // The output is a content URI whose path ends in the HiperWeb Assets folder and the same
        // file name.
        assertTrue(output.getPath(), output.getPath().endsWith("/HiperWeb Assets/" + name));
        // The file name reaches the server's asset view before the camera returns, so the record
        // does not wait for the result.
        StandIn.await(() -> get(server, "hwmAsset/hwm_asset_view.asp?mbrID=96&assetcode=A-1001").contains(name));

        // A cancelled shot opens no new dialog: the actions pop-up is still the latest one.
        shadowOf(a).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
        assertSame(actions, ShadowAlertDialog.getLatestAlertDialog());
        // A RESULT_OK answer shows the confirmation pop-up.
        shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, null);
        AlertDialog sent = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(sent).getMessage().toString().startsWith("Picture information sent successfully."));
    }

    @Test
    public void syncDataRefetchesInspectionsAndPmCachesThePmScreensCanRead() throws Exception {
        ActivityAssetSearch a = open(StandIn.logIn());
        // The class spinner fills only after the screen's first loads finish, so the network is
        // switched off after that point.
        StandIn.await(() -> count(a.findViewById(R.id.classSpinner)) > 1);
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, Sync Data stops at the Connectivity pop-up; the saved network
        // info is put back for the real sync.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertTrue(shadowOf(a).clickMenuItem(R.id.addasset));
        assertEquals("Connectivity", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        shadowOf(cm).setActiveNetworkInfo(network);

        SharedPreferences login = a.getSharedPreferences("login_data", 0);
        // Emptying both PM caches lets the await tell when the sync has written them again.
        login.edit().putString("PM_DASHBOARD", "").putString("PM_CHILD_ASSETS", "").commit();
        assertTrue(shadowOf(a).clickMenuItem(R.id.addasset));
        // The sync is done only when both caches and both question and answer tables are filled.
        StandIn.await(() -> !login.getString("PM_DASHBOARD", "").isEmpty() && !login.getString("PM_CHILD_ASSETS", "").isEmpty()
                && rowCount("survey_questionnaire_def") > 0 && rowCount("survey_answer_def") > 0);
        // Five surveys, the same count as right after login in LoginJobsTest, so syncing again
        // adds no duplicate rows.
        assertEquals(5, rowCount("survey_master"));

        // getPmView opens the PM list, and the list must fill from the data that Sync Data cached.
        a.getPmView(null);
        WorkOrderMaster pms = Robolectric.buildActivity(WorkOrderMaster.class, awaitNext(a)).setup().get();
        ListView list = pms.findViewById(android.R.id.list);
        StandIn.await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // The cache holds a bare JSON array, so it is wrapped in an object to be read; org.json
        // accepts the single-quoted key.
        JSONObject child = new JSONObject("{'ParentChildList':" + login.getString("PM_CHILD_ASSETS", "") + "}")
                .getJSONArray("ParentChildList").getJSONObject(0);
        assertEquals("1003", child.getString("return_code"));
    }

    @Test
    public void mapAndPmButtonsOpenTheMapThePmListAndThePmMap() throws Exception {
        ActivityAssetSearch a = open(StandIn.logIn());
        ((EditText) a.findViewById(R.id.inputSearch)).setText("Valve");
        // The map button also saves the typed keyword to keyword_search, as tapping a row does.
        a.findViewById(R.id.btn_mapview).performClick();
        assertEquals("Valve", StandIn.app().getSharedPreferences("login_data", 0).getString("keyword_search", null));
        // With the seed's map type, the map button opens ActivityMainMap;
        // anEsriMapTypeOpensTheGisScreen covers the other type.
        assertEquals(ActivityMainMap.class.getName(), awaitNext(a).getComponent().getClassName());
        a.findViewById(R.id.btn_pmlist).performClick();
        assertEquals(WorkOrderMaster.class.getName(), awaitNext(a).getComponent().getClassName());
        a.findViewById(R.id.btn_pmmap).performClick();
        Intent pmMap = awaitNext(a);
        assertEquals(ActivityMainMap.class.getName(), pmMap.getComponent().getClassName());
        // The PM map opens the same map screen as the asset map, told apart only by dashboard_mode
        // PMS.
        assertEquals("PMS", pmMap.getStringExtra("dashboard_mode"));
    }

    @Test
    public void anEsriMapTypeOpensTheGisScreen() throws Exception {
        // The default server is stopped so that one with a changed seed can take its place before
        // login.
        server.stop();
        File seed = File.createTempFile("seed", ".json");
        seed.deleteOnExit();
        // Only the first exact match is replaced, spacing included; if the seed's text differs,
        // the map type stays as it was and the final assert fails.
        Files.write(seed.toPath(), new String(Files.readAllBytes(Paths.get(StandInServer.SEED)), StandardCharsets.UTF_8)
                .replaceFirst("\"map_type\": \"GOOGLE\"", "\"map_type\": \"ESRI\"").getBytes(StandardCharsets.UTF_8));
        // Port 0 lets the system choose any free port, and server.url() reports the port chosen.
        server = StandInServer.start(0, seed.getPath());
        // The app reads its server address from RestClient's preferences, so they must point at
        // the new server before logIn.
        StandIn.app().getSharedPreferences(RestClient.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString("server_url", server.url()).commit();
        ActivityAssetSearch a = open(StandIn.logIn());
        a.findViewById(R.id.btn_mapview).performClick();
        assertEquals(GisActivity.class.getName(), awaitNext(a).getComponent().getClassName());
    }

    @Test
    public void backTwiceWithinTwoSecondsLeavesTheApp() throws Exception {
        ActivityAssetSearch a = open(StandIn.logIn());
        // The first press only warns and keeps the screen open.
        a.onBackPressed();
        assertFalse(a.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Warning... Pressing back again will exit"));
        // 2100 ms is past the two-second window, so the next press starts a new warning instead of
        // exiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        a.onBackPressed();
        assertFalse(a.isFinishing());
        // 1500 ms after the second press is inside its window, so the third press finishes the
        // screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void aLocationDeniedWithDontAskAgainIsNotAskedForAgain() throws Exception {
        ActivityAssetSearch a = open(StandIn.logIn());
        // Kept so the test can check that denying the permission caused no newer request.
        ShadowActivity.PermissionsRequest last = shadowOf(a).getLastRequestedPermission();
        // No rationale: the system denies every new request at once, so asking again would loop.
        a.onRequestPermissionsResult(11, new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {android.content.pm.PackageManager.PERMISSION_DENIED}); // the location request's code
        assertSame(last, shadowOf(a).getLastRequestedPermission());
    }

    // ------------------------------------------------------------------ helpers

    private static ActivityAssetSearch open(Intent main) {
        // Fails early if login led anywhere other than the search screen.
        assertEquals(ActivityAssetSearch.class.getName(), main.getComponent().getClassName());
        // setup() takes the activity through create, start, resume and visible, which starts the
        // screen's first loads.
        return Robolectric.buildActivity(ActivityAssetSearch.class, main).setup().get();
    }

    /** Waits for the spinner's list and selects the entry with that label. */
    private static void pick(Spinner spinner, String label) throws Exception {
        // Waits until entries beyond the first have loaded, because a label from the server cannot
        // be picked before then.
        StandIn.await(() -> count(spinner) > 1);
        for (int i = 0; i < count(spinner); i++) {
            if (label.equals(spinner.getAdapter().getItem(i))) {
                // setSelection(i) would also call the listener at once under Robolectric (then again after layout).
                spinner.setSelection(i, false);
                // Runs the posted selection work so the search that the listener starts has begun
                // before the caller waits.
                idle();
                return;
            }
        }
        // The label never appeared in the loaded entries.
        throw new AssertionError("no " + label);
    }

    /** Waits until the list shows that many rows. */
    private static void rows(ActivityAssetSearch a, int n) throws Exception {
        ListView list = a.findViewById(android.R.id.list);
        // The list must be visible as well, because while the placeholder shows, the adapter can
        // still hold the old rows.
        StandIn.await(() -> list.getVisibility() == View.VISIBLE && list.getAdapter() != null && list.getAdapter().getCount() == n);
    }

    /** The row view of an asset, built by the list's adapter. */
    private static View row(ActivityAssetSearch a, String assetId) {
        ListView list = a.findViewById(android.R.id.list);
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // A new row is built for each position, with no recycled view, so rows that are off
            // screen are checked as well.
            View row = list.getAdapter().getView(i, null, list);
            if (assetId.equals(((TextView) row.findViewById(R.id.txtAssetID)).getText().toString())) {
                return row;
            }
        }
        // Null when the adapter is not set yet or no row carries that asset ID.
        return null;
    }

    private static String text(ActivityAssetSearch a, String assetId, int id) {
        // Fails with a NullPointerException when the asset has no row.
        TextView view = row(a, assetId).findViewById(id);
        // A hidden field fails the test here instead of handing back its text.
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }

    /** Taps the asset's row and returns the actions pop-up. */
    private static AlertDialog tap(ActivityAssetSearch a, String assetId) {
        ListView list = a.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (assetId.equals(((TextView) row.findViewById(R.id.txtAssetID)).getText().toString())) {
                // The position is also passed as the row ID, and the screen's item listener opens
                // the actions pop-up.
                list.performItemClick(row, i, i);
                AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
                // The latest dialog must be the one this tap opened and still showing.
                assertTrue(dialog.isShowing());
                return dialog;
            }
        }
        throw new AssertionError("no row " + assetId);
    }

    private static int rowCount(String table) {
        // The table name is put straight into the SQL, so it is only ever one of the fixed survey
        // tables; the try block closes the cursor.
        try (Cursor c = new DatabaseHandler(StandIn.app()).getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + table, null)) {
            // COUNT(*) always returns one row, so reading its first column gives the count.
            c.moveToFirst();
            return c.getInt(0);
        }
    }
}
