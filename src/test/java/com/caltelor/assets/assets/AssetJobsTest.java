/*
 * Drives the app's Add menu and the asset screens it leads to under Robolectric, talking to a
 * StandInServer that setUp starts before every test and tearDown stops after it. Each test builds
 * real activities from the intents the previous screen started, so it follows the chain a user
 * would take: main search screen, Add menu, lookup, then edit, nameplate or new-asset details.
 * Every click is followed by idle() or a StandIn.await poll, so main-looper work and server
 * answers have settled before anything is asserted. Data written through a screen is checked by
 * building the same screen again from the same intent, which makes it read the values back.
 */
package com.caltelor.assets.assets;

import static com.caltelor.assets.StandIn.count;
import static com.caltelor.assets.StandIn.idle;
import static com.caltelor.assets.StandIn.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewRootImpl;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.caltelor.assets.ActivityAssetSearch;
import com.caltelor.assets.AddActivity;
import com.caltelor.assets.InspectionForm;
import com.caltelor.assets.R;
import com.caltelor.assets.StandIn;
import com.caltelor.assets.barcode.BarcodeCaptureActivity;
import com.caltelor.assets.barcode.ScanNewWorkOrder;
import com.caltelor.assets.barcode.ScanTransferAsset;
import com.caltelor.assets.hwmNamePlateData;
import com.caltelor.assets.hwmPopupWebView;
import com.caltelor.assets.hwmSelectAssetDetails;
import com.caltelor.assets.map.ActivityMainMap;
import com.caltelor.assets.standin.StandInServer;
import com.caltelor.assets.upload.UploadActivity;
import com.caltelor.assets.util.HWDelayAutoCompleteTextView;
import com.caltelor.assets.util.VendorListData;
import com.caltelor.assets.workorders.WorkOrder_New;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.zxing.client.android.Intents;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The Add menu and the asset screens it leads to: lookup, edit, new manufacturer, nameplate, new asset details. */
@RunWith(RobolectricTestRunner.class)
public class AssetJobsTest {
    /**
     * Set in setUp and stopped in tearDown; tests also read its url() to build the exact links
     * they expect the screens to open.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        // A server is started for every test, and the property below is set before any activity
        // with a spinner is built, since the spinners' listeners depend on it.
        server = StandIn.start();
        // A spinner pick notifies its listener once, as on a device (Robolectric's shortcut notifies twice).
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void tearDown() {
        server.stop();
        // Clearing the property keeps real spinner selection from carrying over into other test
        // classes that run later in the same JVM.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    @Test
    public void addMenuEntriesOpenTheirScreens() throws Exception {
        // addMenu reaches the menu through the main screen's add icon, so this test also covers
        // that path.
        AddActivity menu = addMenu(StandIn.logIn());
        // The add entries become visible only once the login's rights are known, so the test polls
        // for that instead of asserting at once.
        StandIn.await(() -> menu.findViewById(R.id.btn_add_asset).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, menu.findViewById(R.id.txt_asset).getVisibility());
        // click consumes the next started intent each time, so every click is checked right after
        // it is made; two clicks before one check would read the wrong intent.
        assertEquals(ScanTransferAsset.class.getName(), click(menu, R.id.btn_transfer_asset).getComponent().getClassName());
        Intent lookup = click(menu, R.id.btn_edit_asset);
        assertEquals(AssetLookup.class.getName(), lookup.getComponent().getClassName());
        assertEquals(hwmSelectAssetDetails.class.getName(), click(menu, R.id.btn_add_asset).getComponent().getClassName());
        assertEquals(hwmSelectAssetDetails.class.getName(), click(menu, R.id.txt_asset).getComponent().getClassName());
        assertEquals(ScanNewWorkOrder.class.getName(), click(menu, R.id.btn_scan_asset_new_wo).getComponent().getClassName());
        // Coming back from any of them closes the menu.
        shadowOf(menu).receiveResult(lookup, 2, null);
        // Sending result code 2 back for the lookup intent, with no data, is enough to make the
        // menu finish.
        assertTrue(menu.isFinishing());
    }

    @Test
    public void addAssetEntriesStayHiddenWithoutTheRight() throws Exception {
        // Logs in as another member and user whose rights keep the asset-adding entries hidden.
        AddActivity other = addMenu(StandIn.logIn("ACME", "MJONES", "valve456"));
        // The visibility checks run only after the login has stored FEATURE_ASSET_NEW, so they see
        // the outcome of that flag and not the screen before it is known.
        StandIn.await(() -> other.getSharedPreferences("login_data", 0).getString("FEATURE_ASSET_NEW", null) != null);
        assertEquals(View.GONE, other.findViewById(R.id.btn_add_asset).getVisibility());
        assertEquals(View.GONE, other.findViewById(R.id.txt_asset).getVisibility());
    }

    @Test
    public void lookupByTypedOrScannedBarcodeShowsTheAssetAndItsActions() throws Exception {
        AssetLookup lookup = lookup();
        // The typed path: the text is set directly, Go is clicked, and the description is awaited
        // because the answer arrives asynchronously.
        type(lookup, R.id.txtBarCode, "BC1001");
        lookup.findViewById(R.id.btnGo).performClick();
        awaitText(lookup, R.id.txtAssetDesc, "Asset: Raw Water Pump 1");
        assertEquals(View.VISIBLE, lookup.findViewById(R.id.llAssetActionContainer).getVisibility());

        Intent scan = click(lookup, R.id.read_barcode);
        assertEquals(BarcodeCaptureActivity.class.getName(), scan.getComponent().getClassName());
        // The scanned path: the result carries a vision Barcode under the "Barcode" extra with
        // CommonStatusCodes.SUCCESS, and the lookup both copies it into txtBarCode and searches
        // for it.
        shadowOf(lookup).receiveResult(scan, CommonStatusCodes.SUCCESS, new Intent().putExtra("Barcode", new Barcode("BC1005", "BC1005")));
        awaitText(lookup, R.id.txtAssetDesc, "Asset: Main Transformer T1");
        assertEquals("BC1005", text(lookup, R.id.txtBarCode));

        // After the scan every action targets asset 1005 (code A-1005); the history link also
        // carries mbrID 96 and empID 501 from the login.
        assertScreen(click(lookup, R.id.btnHistory), hwmPopupWebView.class, "requested_job_cost_url",
                server.url() + "hwmAsset/hwm_asset_view.asp?mbrID=96&empID=501&assetcode=A-1005");
        assertScreen(click(lookup, R.id.btnEdit), AssetEditEntry.class, "asset_id", "1005", "asset_code", "A-1005", "asset_desc", "Main Transformer T1");
        assertScreen(click(lookup, R.id.btnNewWork), WorkOrder_New.class, "asset_id", "1005", "asset_code", "A-1005");
        assertScreen(click(lookup, R.id.btnInspection), InspectionForm.class, "asset_id", "1005", "asset_class_id", "2");
        assertScreen(click(lookup, R.id.btnNamePlateData), hwmNamePlateData.class, "asset_id", "1005", "asset_class_id", "2");
        // Upload reuses the asset id as wosoid and marks the module as hpm_asset.
        assertScreen(click(lookup, R.id.btnUpload), UploadActivity.class, "wosoid", "1005", "module", "hpm_asset");

        // An unknown barcode shows the not-found text and hides the action container again, so the
        // buttons for asset 1005 no longer show.
        type(lookup, R.id.txtBarCode, "NOPE");
        lookup.findViewById(R.id.btnGo).performClick();
        awaitText(lookup, R.id.txtAssetDesc, "Asset not found. Barcode not assigned.");
        assertEquals(View.GONE, lookup.findViewById(R.id.llAssetActionContainer).getVisibility());
    }

    @Test
    public void editAssetLoadsItPicksAManufacturerScansTheParentAndSaves() throws Exception {
        AssetLookup lookup = lookup();
        // The edit intent is kept so the same asset can be reopened later and a result can be sent
        // back to the lookup.
        Intent edit = found(lookup, "BC1002", R.id.btnEdit);
        AssetEditEntry entry = Robolectric.buildActivity(AssetEditEntry.class, edit).setup().get();
        awaitText(entry, R.id.edAssetDesc, "Raw Water Pump 2");
        assertEquals("Flowserve", text(entry, R.id.edMfgName));
        Spinner classes = entry.findViewById(R.id.classSpinner);
        // The class spinner fills asynchronously; waiting for the asset's class to be selected
        // keeps the later save from meeting an unset class.
        StandIn.await(() -> "Centrifugal Pump".equals(classes.getSelectedItem()));

        pickVendor(entry, "Gr", "Grundfos");

        Intent scan = click(entry, R.id.read_parent_barcode_value);
        // The parent scan takes the zxing form of result (RESULT_OK with Intents.Scan.RESULT), not
        // the vision form used on the lookup, and the value lands in edParentBarcodeValue at once.
        shadowOf(entry).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "BC1001"));
        assertEquals("BC1001", text(entry, R.id.edParentBarcodeValue));

        type(entry, R.id.edAssetDesc, "Raw Water Pump 2 (rebuilt)");
        // Save is an options-menu item rather than a view, hence clickMenuItem; the confirmation
        // names the asset code A-1002.
        shadowOf(entry).clickMenuItem(R.id.btnSaveAsset);
        AlertDialog saved = dialog("Edit Asset");
        assertEquals("Asset A-1002 saved", shadowOf(saved).getMessage().toString());

        // Result code 2 makes the lookup search again, so its description shows the edited text.
        shadowOf(lookup).receiveResult(edit, 2, null);
        awaitText(lookup, R.id.txtAssetDesc, "Asset: Raw Water Pump 2 (rebuilt)");
        // Building the editor again from the same intent loads the asset afresh, proving that both
        // the description and the new manufacturer were stored.
        AssetEditEntry again = Robolectric.buildActivity(AssetEditEntry.class, edit).setup().get();
        awaitText(again, R.id.edAssetDesc, "Raw Water Pump 2 (rebuilt)");
        assertEquals("Grundfos", text(again, R.id.edMfgName));
    }

    @Test
    public void editAssetRefusesAnEmptyDescriptionOrNoClassAndAnUnknownManufacturerClearsTheField() throws Exception {
        AssetEditEntry entry = Robolectric.buildActivity(AssetEditEntry.class, found(lookup(), "BC1001", R.id.btnEdit)).setup().get();
        Spinner classes = entry.findViewById(R.id.classSpinner);
        StandIn.await(() -> "Centrifugal Pump".equals(classes.getSelectedItem()));

        // The checks run in order: the description is checked first, so the class is still valid
        // here.
        type(entry, R.id.edAssetDesc, "");
        shadowOf(entry).clickMenuItem(R.id.btnSaveAsset);
        assertEquals("You must enter a value.", shadowOf(dialog("Invalid Asset Description")).getMessage().toString());

        type(entry, R.id.edAssetDesc, "Pump");
        // Position 0 counts as no class chosen; idle lets the spinner listener run before the save
        // is tried.
        classes.setSelection(0);
        idle();
        shadowOf(entry).clickMenuItem(R.id.btnSaveAsset);
        assertEquals("You must select a value.", shadowOf(dialog("Invalid Class")).getMessage().toString());

        // An empty name matches the row offered when nothing fits "Zz"; picking it leaves the
        // manufacturer field empty.
        pickVendor(entry, "Zz", "");
    }

    @Test
    public void newManufacturerIsSavedAndThenOfferedByTheAutocomplete() throws Exception {
        AssetEditEntry entry = Robolectric.buildActivity(AssetEditEntry.class, found(lookup(), "BC1001", R.id.btnEdit)).setup().get();
        awaitText(entry, R.id.edAssetDesc, "Raw Water Pump 1");
        entry.findViewById(R.id.open_mfg_new).performClick();
        idle();
        // The popup has its own edMfgName field, so the ids below are looked up on the dialog and
        // not on the form behind it.
        AlertDialog popup = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) popup.findViewById(R.id.edMfgName)).setText("Kirloskar");
        ((EditText) popup.findViewById(R.id.edMfgCode)).setText("KBL");
        popup.findViewById(R.id.btnSave).performClick();
        assertEquals("Manufacturer Kirloskar saved", shadowOf(dialog("New Mfg")).getMessage().toString());
        // The manufacturer saved a moment ago must now be among the autocomplete rows for "Kir".
        pickVendor(entry, "Kir", "Kirloskar");
    }

    @Test
    public void nameplateShowsOneFieldPerColumnAndSavesTheValues() throws Exception {
        Intent plate = found(lookup(), "BC1001", R.id.btnNamePlateData);
        hwmNamePlateData screen = Robolectric.buildActivity(hwmNamePlateData.class, plate).setup().get();
        LinearLayout rows = screen.findViewById(R.id.llCrews);
        // Labels and fields alternate: 3 columns give 6 children, with the label at each even
        // index and its EditText right after. For example child 4 is "Head (ft)" and child 5 its
        // empty value.
        StandIn.await(() -> rows.getChildCount() == 6);
        assertEquals("Manufacturer", ((TextView) rows.getChildAt(0)).getText().toString());
        assertEquals("Grundfos", ((EditText) rows.getChildAt(1)).getText().toString());
        assertEquals("Head (ft)", ((TextView) rows.getChildAt(4)).getText().toString());
        assertEquals("", ((EditText) rows.getChildAt(5)).getText().toString());

        ((EditText) rows.getChildAt(3)).setText("650");
        ((EditText) rows.getChildAt(5)).setText("120");
        // Columns 2 and 3 are filled in and column 1 already holds Grundfos, so the toast reports
        // 3 values.
        screen.findViewById(R.id.btn_save_namplatedata).performClick();
        // The latest toast can be null at first; String.valueOf turns that into "null" so the poll
        // keeps waiting instead of throwing.
        StandIn.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Nameplate"));
        assertEquals("Nameplate saved (3 values)", ShadowToast.getTextOfLatestToast().trim());

        hwmNamePlateData again = Robolectric.buildActivity(hwmNamePlateData.class, plate).setup().get();
        LinearLayout saved = again.findViewById(R.id.llCrews);
        StandIn.await(() -> saved.getChildCount() == 6);
        assertEquals("650", ((EditText) saved.getChildAt(3)).getText().toString());
        assertEquals("120", ((EditText) saved.getChildAt(5)).getText().toString());
    }

    @Test
    public void nameplateOfAClassWithoutColumnsSaysSoAndGoesBack() throws Exception {
        // A login is still needed even though the intent is built by hand; asset 1006 of class 3
        // has no nameplate columns.
        StandIn.logIn();
        Intent plate = new Intent(StandIn.app(), hwmNamePlateData.class).putExtra("asset_id", "1006").putExtra("asset_class_id", "3");
        hwmNamePlateData screen = Robolectric.buildActivity(hwmNamePlateData.class, plate).setup().get();
        AlertDialog none = dialog("No Data Available");
        assertEquals("Nameplate data is not setup for this asset.", shadowOf(none).getMessage().toString());
        // The dialog's negative button both closes it and finishes the screen.
        none.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void newAssetDetailsLoadTheListsAndNextOpensTheMapWithTheChoices() throws Exception {
        AddActivity menu = addMenu(StandIn.logIn());
        StandIn.await(() -> menu.findViewById(R.id.btn_add_asset).getVisibility() == View.VISIBLE);
        Intent details = click(menu, R.id.btn_add_asset);
        hwmSelectAssetDetails screen = Robolectric.buildActivity(hwmSelectAssetDetails.class, details).setup().get();
        Spinner classes = screen.findViewById(R.id.classSpinner);
        // Before any filter the class spinner holds 8 entries; once a category is picked it drops
        // to 6.
        StandIn.await(() -> count(classes) == 8);
        // Both the process list and the stored last class selection must be settled, so the picks
        // below are not overwritten by the initial load.
        StandIn.await(() -> count(screen.findViewById(R.id.processSpinner)) == 3
                && "".equals(screen.getSharedPreferences("login_data", 0).getString("last_selection_class_id", null)));
        // Next with nothing chosen only shows a toast; the click's returned intent is not needed
        // here.
        click(screen, R.id.btnNext);
        assertEquals("You must select the options before proceeding.", ShadowToast.getTextOfLatestToast());

        pick(screen.findViewById(R.id.layerSpinner), "North Plant");
        pick(screen.findViewById(R.id.locationSpinner), "Control Room");
        pick(screen.findViewById(R.id.processSpinner), "Distribution");
        pick(screen.findViewById(R.id.categorySpinner), "Pumping");
        StandIn.await(() -> count(classes) == 6);
        pick(classes, "Gate Valve");
        Intent map = click(screen, R.id.btnNext);
        // The map intent carries codes rather than labels: North Plant becomes F1, Control Room
        // L2, Distribution P2 and Gate Valve class 3, with action ADDASSETS and an empty icon_map.
        assertScreen(map, ActivityMainMap.class, "action", "ADDASSETS", "asset_class_id", "3", "facility_id", "F1",
                "location_code", "L2", "process_id", "P2", "icon_map", "", "asset_class_desc", "Gate Valve");
        assertTrue(screen.isFinishing());

        // Opening the screen again from the same intent must restore all four picks and the class.
        hwmSelectAssetDetails back = Robolectric.buildActivity(hwmSelectAssetDetails.class, details).setup().get();
        Spinner kept = back.findViewById(R.id.classSpinner);
        StandIn.await(() -> "Gate Valve".equals(kept.getSelectedItem()));
        assertEquals("North Plant", ((Spinner) back.findViewById(R.id.layerSpinner)).getSelectedItem());
        assertEquals("Distribution", ((Spinner) back.findViewById(R.id.processSpinner)).getSelectedItem());
        assertEquals("Pumping", ((Spinner) back.findViewById(R.id.categorySpinner)).getSelectedItem());
    }

    // ------------------------------------------------------------------ helpers

    /** The main screen's add icon opens the Add menu. */
    private static AddActivity addMenu(Intent main) {
        // The intent from StandIn.logIn() is what the main screen needs in order to start logged
        // in.
        ActivityAssetSearch search = Robolectric.buildActivity(ActivityAssetSearch.class, main).setup().get();
        Intent add = click(search, R.id.iconAddButton);
        assertEquals(AddActivity.class.getName(), add.getComponent().getClassName());
        return Robolectric.buildActivity(AddActivity.class, add).setup().get();
    }

    /** Add menu → edit (lookup). */
    private static AssetLookup lookup() throws Exception {
        // Every call logs in and walks through the main screen and the Add menu, so each test that
        // uses it starts its lookup from scratch.
        Intent intent = click(addMenu(StandIn.logIn()), R.id.btn_edit_asset);
        return Robolectric.buildActivity(AssetLookup.class, intent).setup().get();
    }

    /** Looks the barcode up and clicks one of the asset's action buttons; returns the intent it starts. */
    private static Intent found(AssetLookup lookup, String barcode, int button) throws Exception {
        type(lookup, R.id.txtBarCode, barcode);
        lookup.findViewById(R.id.btnGo).performClick();
        // Waiting for the action container, not for the description, ensures the buttons are shown
        // for the asset that was just found.
        StandIn.await(() -> lookup.findViewById(R.id.llAssetActionContainer).getVisibility() == View.VISIBLE);
        return click(lookup, button);
    }

    /** Types into the manufacturer field, waits for the vendor list and picks the row named name ("" = the not-found row). */
    private static void pickVendor(AssetEditEntry entry, String typed, String name) throws Exception {
        HWDelayAutoCompleteTextView mfg = entry.findViewById(R.id.edMfgName);
        // On a device the screen in front is visible and has the window focus; the dropdown shows only then.
        ViewRootImpl root = mfg.getRootView().getViewRootImpl();
        root.dispatchAppVisibility(true);
        ((ShadowViewRootImpl) Shadow.extract(root)).callWindowFocusChanged(true);
        // Lets the visibility and focus changes be processed before the field asks for focus.
        idle();
        mfg.requestFocus();
        mfg.setText(typed);
        // Moves the main looper's clock 800 ms ahead so delayed work posted after setText runs and
        // the vendor list can be requested.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        ListAdapter list = mfg.getAdapter();
        StandIn.await(mfg::isPopupShowing);
        // Rows are matched by vendor name, first hit wins; VendorListData is assumed for every
        // row, so another item type would throw ClassCastException.
        for (int i = 0; i < list.getCount(); i++) {
            VendorListData v = (VendorListData) list.getItem(i);
            if (name.equals(v.getVendor_name())) {
                mfg.setListSelection(i);
                // Selecting the row and calling performCompletion acts like tapping it; the field
                // must then show exactly that name.
                mfg.performCompletion();
                idle();
                assertEquals(name, mfg.getText().toString());
                return;
            }
        }
        // Reached only when no row carries the name, which fails the test with the missing vendor
        // named.
        throw new AssertionError("no vendor " + name);
    }

    /**
     * Idles after the click so anything it posts runs, then returns and consumes the next started
     * intent, or null when nothing was started.
     */
    private static Intent click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * Extras come as key/value pairs; ("asset_id", "1005") checks getStringExtra("asset_id")
     * equals "1005", and the key serves as the failure message. An odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    private static void assertScreen(Intent intent, Class<?> screen, String... extras) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        for (int i = 0; i < extras.length; i += 2) {
            assertEquals(extras[i], extras[i + 1], intent.getStringExtra(extras[i]));
        }
    }

    /**
     * Polls until the newest dialog has this title, so earlier dialogs with other titles are
     * ignored; a missing title reads as "null" and never matches.
     */
    private static AlertDialog dialog(String title) throws Exception {
        StandIn.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Sets the text directly without key events, which is enough for code that reads the field on
     * a click.
     */
    private static void type(Activity a, int id, String value) {
        ((TextView) a.findViewById(id)).setText(value);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Fails through StandIn.await if the text never equals the expected value exactly.
     */
    private static void awaitText(Activity a, int id, String value) throws Exception {
        StandIn.await(() -> value.equals(text(a, id)));
    }
}
