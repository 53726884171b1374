/*
 * Runs the map flows from a logged-in app: the asset map, the PM map, adding an asset by tapping
 * the map, the query map, the map dashboard, assigning coordinates, and two screens built straight
 * from intents. Each test reaches a map screen through buttons and pop-ups, gets the screen's
 * GoogleMap from its fragment with map, and then calls the listeners the app set on that map.
 * Marker taps go through tap and action, and started() collects the intent each step launches.
 * PlaceGeocoder replaces Geocoder for every test, and its static address list is the shared state
 * that a test sets before a map tap and setUp resets to empty.
 */
package com.caltelor.assets.map;

import static com.caltelor.assets.InspectionJobsTest.installCamera;
import static com.caltelor.assets.StandIn.get;
import static com.caltelor.assets.StandIn.idle;
import static com.caltelor.assets.StandIn.inspectToday;
import static com.caltelor.assets.StandIn.mainScreen;
import static com.caltelor.assets.StandIn.pick;
import static com.caltelor.assets.StandIn.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.caltelor.assets.ActivityAssetSearch;
import com.caltelor.assets.AddActivity;
import com.caltelor.assets.ChildAssets_a;
import com.caltelor.assets.InspectionForm;
import com.caltelor.assets.PMChildActivities;
import com.caltelor.assets.R;
import com.caltelor.assets.StandIn;
import com.caltelor.assets.hwmAssetsMapActivity;
import com.caltelor.assets.hwmAssignAssetCoordinates;
import com.caltelor.assets.hwmPopupWebView;
import com.caltelor.assets.hwmSelectAssetDetails;
import com.caltelor.assets.standin.StandInServer;
import com.caltelor.assets.upload.UploadActivity;
import com.caltelor.assets.workorders.WorkOrderMaster;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The map jobs from the app's start: asset map, PM map, add an asset on the map, query map, map dashboard and
 * assign coordinates. A test taps the map or a marker by calling the listener the app registered, as the map would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapJobsTest.PlaceGeocoder.class)
public class MapJobsTest {
    /** The app makes a new Geocoder for each tap; every one answers with the addresses set here. */
    @Implements(Geocoder.class)
    public static class PlaceGeocoder {
        /**
         * Shared by every Geocoder instance; empty means no address was found, which is the
         * default that setUp restores.
         */
        static List<Address> addresses = Collections.emptyList();

        /**
         * Ignores the coordinates and maxResults and returns the same list for any point.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return addresses;
        }
    }

    /**
     * Started in setUp and stopped in tearDown.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        // Camera setup from InspectionJobsTest, because the map pop-ups also offer Take Image.
        installCamera();
        Application app = (Application) StandIn.app();
        // Location permissions are granted before any map screen asks for them.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The network provider is turned on so the map screens and getBestProvider have a provider
        // to use.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Resets the static list, so an address set in one test cannot leak into the next.
        PlaceGeocoder.addresses = Collections.emptyList();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void assetMapShowsTheFacilitysAssetsAndEachMarkersActionsOpenTheirScreens() throws Exception {
        // The North Plant's asset map, where a marker is expected for each of its five assets.
        ActivityMainMap map = assetMap(mainScreen(), "North Plant");
        GoogleMap gm = map(map);
        StandIn.await(() -> gm.getMarkers().size() == 5);
        Marker pump = marker(gm, "Raw Water Pump 1");
        // The info window contents come from the app's adapter and are read with the marker
        // already tapped.
        tap(gm, pump);
        assertEquals("Code: A-1001", text(gm.getInfoWindowAdapter().getInfoContents(pump), R.id.snipAssetCode));

        // Each action call opens the marker's pop-up anew, because action closes it afterwards.
        assertEquals("1001", action(map, gm, pump, R.id.btnInspection, InspectionForm.class).getStringExtra("asset_id"));
        // A null class accepts any started intent, since the camera intent names no component.
        Intent camera = action(map, gm, pump, R.id.btnTakeImage, null);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        assertEquals("content", ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getScheme());
        // As on the search screen, the picture's file name reaches the server's asset view.
        StandIn.await(() -> get(server, "hwmAsset/hwm_asset_view.asp?mbrID=96&assetcode=A-1001").contains(camera.getStringExtra("FileName")));
        assertEquals("Raw Water Pump 1", action(map, gm, pump, R.id.btnAssignCoord, hwmAssignAssetCoordinates.class).getStringExtra("asset_desc"));
        assertEquals("1001", action(map, gm, pump, R.id.btnChildAssets, PMChildActivities.class).getStringExtra("asset_id"));
        assertEquals("hpm_asset", action(map, gm, pump, R.id.btnPhotoGallery, UploadActivity.class).getStringExtra("module"));
        gm.getOnInfoWindowClickListener().onInfoWindowClick(pump);
        // An asset's pop-up hides Work Detail, which the PM map shows for a PM.
        assertEquals(View.GONE, ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnWorkDetail).getVisibility());

        // Tracking on the first display: the map arrived after onResume, and a fix still moves the camera.
        map.findViewById(R.id.btn_start).performClick();
        // getBestProvider with false also counts disabled providers, and the simulated location
        // uses whichever provider it returns.
        LocationManager lm = (LocationManager) map.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(lm.getBestProvider(new Criteria(), false));
        fix.setLatitude(34.05);
        fix.setLongitude(-118.25);
        fix.setAccuracy(10);
        shadowOf(lm).simulateLocation(fix);
        idle();
        // The camera is centred on the simulated latitude after idle runs the location update.
        assertEquals(34.05, gm.getCameraPosition().target.latitude, 1e-6);
    }

    @Test
    public void pmMapShowsThePmsAndTheirActions() throws Exception {
        ActivityAssetSearch search = mainScreen();
        search.findViewById(R.id.btn_pmmap).performClick();
        // The PM map opens without a facility, so the layer spinner must be picked before markers
        // appear.
        ActivityMainMap map = Robolectric.buildActivity(ActivityMainMap.class, started(search, ActivityMainMap.class)).setup().get();
        pick(map.findViewById(R.id.layerSpinner), "North Plant");
        GoogleMap gm = map(map);
        // Three PM markers for the North Plant.
        StandIn.await(() -> gm.getMarkers().size() == 3);
        Marker pm = marker(gm, "Transformer Annual PM");
        tap(gm, pm);

        Intent inspection = action(map, gm, pm, R.id.btnInspection, InspectionForm.class);
        // A PM's inspection carries its task and work order instead of empty values.
        assertEquals("T4", inspection.getStringExtra("task_id"));
        assertEquals("2002", inspection.getStringExtra("wo_id"));
        // Work Detail opens the work order close page on this server for work order 2002.
        assertEquals(server.url() + "hwmCMMS/hwm_wo_close.asp?mode=edit&wo=2002",
                action(map, gm, pm, R.id.btnWorkDetail, hwmPopupWebView.class).getStringExtra("requested_job_cost_url"));
        // The PM's child assets are those of its asset, 1005.
        assertEquals("1005", action(map, gm, pm, R.id.btnChildAssets, PMChildActivities.class).getStringExtra("asset_id"));
        // For a PM the gallery is keyed by the work order, not the asset as on the dashboard.
        assertEquals("2002", action(map, gm, pm, R.id.btnPhotoGallery, UploadActivity.class).getStringExtra("wosoid"));
        gm.getOnInfoWindowClickListener().onInfoWindowClick(pm);
        // A PM's pop-up hides Assign Coordinates.
        assertEquals(View.GONE, ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnAssignCoord).getVisibility());
    }

    @Test
    public void anAssetAddedOnTheMapIsCreatedAtThePointAndShowsInTheListAndOnTheMap() throws Exception {
        ActivityAssetSearch search = mainScreen();
        // The add button leads through AddActivity and the asset details form to the map in add
        // mode.
        search.findViewById(R.id.iconAddButton).performClick();
        AddActivity add = Robolectric.buildActivity(AddActivity.class, started(search, AddActivity.class)).setup().get();
        // btn_add_asset shows only after AddActivity has loaded, so the click waits for it.
        StandIn.await(() -> add.findViewById(R.id.btn_add_asset).getVisibility() == View.VISIBLE);
        add.findViewById(R.id.btn_add_asset).performClick();
        hwmSelectAssetDetails details = Robolectric.buildActivity(hwmSelectAssetDetails.class, started(add, hwmSelectAssetDetails.class)).setup().get();
        pick(details.findViewById(R.id.layerSpinner), "North Plant");
        pick(details.findViewById(R.id.locationSpinner), "Pump House");
        // Facility, location and class are chosen before Next, and the new asset gets them.
        pick(details.findViewById(R.id.classSpinner), "Centrifugal Pump");
        details.findViewById(R.id.btnNext).performClick();
        ActivityMainMap map = Robolectric.buildActivity(ActivityMainMap.class, started(details, ActivityMainMap.class)).setup().get();
        GoogleMap gm = map(map);

        // One address whose first line should prefill the new asset's name.
        PlaceGeocoder.addresses = address("20 River Rd");
        // Calls the app's map click listener, as a tap on that point would.
        gm.getOnMapClickListener().onMapClick(new LatLng(40.7135, -74.0049));
        StandIn.await(() -> dialogWith(R.id.txtAssetEdit) != null);
        AlertDialog edit = dialogWith(R.id.txtAssetEdit);
        assertEquals("20 River Rd", ((EditText) edit.findViewById(R.id.txtAssetEdit)).getText().toString());
        ((EditText) edit.findViewById(R.id.txtAssetEdit)).setText("Booster Pump 3");
        // Saving shows the SUCCESS toast and then the actions pop-up for the new asset.
        edit.findViewById(R.id.btnSaveStatus).performClick();
        StandIn.await(() -> dialogWith(R.id.btnAssignBarcode) != null);
        assertEquals("SUCCESS", ShadowToast.getTextOfLatestToast());
        AlertDialog actions = dialogWith(R.id.btnAssignBarcode);
        actions.findViewById(R.id.btnInspection).performClick();
        // The new asset gets ID 1007, and Inspection from its pop-up passes that ID.
        assertEquals("1007", started(map, InspectionForm.class).getStringExtra("asset_id"));

        ((EditText) search.findViewById(R.id.inputSearch)).setText("Booster");
        // The search screen built at the start of the test now finds the new asset through its
        // keyword.
        ListView list = search.findViewById(android.R.id.list);
        StandIn.await(() -> row(list, "1007") != null);
        assertEquals("Booster Pump 3", text(row(list, "1007"), R.id.artist_name_textview));
        // The asset map for the same facility places the new marker at the tapped latitude.
        Marker added = marker(map(assetMap(search, "North Plant")), "Booster Pump 3");
        assertEquals(40.7135, added.getPosition().latitude, 1e-9);
    }

    @Test
    public void queryMapShowsThePmsChildAssetsNotInspectedInTheLastFiveDays() throws Exception {
        // 1003 was inspected today, so the query map leaves it out.
        inspectToday(server, "1003");
        ActivityAssetSearch search = mainScreen();
        search.findViewById(R.id.btn_pmlist).performClick();
        WorkOrderMaster pms = Robolectric.buildActivity(WorkOrderMaster.class, started(search, WorkOrderMaster.class)).setup().get();
        ListView list = pms.findViewById(android.R.id.list);
        StandIn.await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // Taps each PM row whose name contains the pump, so the latest pop-up belongs to the last
        // such row.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View pmRow = list.getAdapter().getView(i, null, list);
            if (((TextView) pmRow.findViewById(R.id.artist_name_textview)).getText().toString().contains("Raw Water Pump 1")) {
                list.performItemClick(pmRow, i, i);
            }
        }
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnQueryGIS).performClick();
        Intent query = started(pms, hwmMapQueryActivity.class);
        // The query lists both child assets of the pump's PM before any inspection filter.
        assertEquals("1003,1004", query.getStringExtra("query_ids"));
        hwmMapQueryActivity map = Robolectric.buildActivity(hwmMapQueryActivity.class, query).setup().get();
        GoogleMap gm = map(map);
        StandIn.await(() -> gm.getMarkers().size() > 0);
        // Only 1004 is left, since 1003 was inspected today.
        assertEquals(1, gm.getMarkers().size());
        Marker impeller = marker(gm, "Pump 1 Impeller");
        tap(gm, impeller);

        Intent inspection = action(map, gm, impeller, R.id.btnInspection, InspectionForm.class);
        assertEquals("1004", inspection.getStringExtra("asset_id"));
        // An inspection from the query map is a CHILD inspection tied to work order 2001.
        assertEquals("CHILD", inspection.getStringExtra("module"));
        assertEquals("2001", inspection.getStringExtra("wo_id"));
    }

    @Test
    public void mapDashboardShowsTheAssetsAndTheirActions() throws Exception {
        ActivityAssetSearch search = mainScreen();
        // View Child on 1001 leads to ChildAssets_a, whose map view opens the dashboard map.
        actions(search, "Raw Water Pump 1", "1001").findViewById(R.id.btnViewChild).performClick();
        ChildAssets_a children = Robolectric.buildActivity(ChildAssets_a.class, started(search, ChildAssets_a.class)).setup().get();
        // getMapView(null) starts hwmMapActivity.
        children.getMapView(null);
        hwmMapActivity map = Robolectric.buildActivity(hwmMapActivity.class, started(children, hwmMapActivity.class)).setup().get();
        GoogleMap gm = map(map);
        // Five asset markers on the dashboard.
        StandIn.await(() -> gm.getMarkers().size() == 5);
        Marker transformer = marker(gm, "Main Transformer T1");
        tap(gm, transformer);
        assertEquals("Facility: North Plant", text(gm.getInfoWindowAdapter().getInfoContents(transformer), R.id.snipFacility));

        // The transformer's inspection carries its class, 2.
        assertEquals("2", action(map, gm, transformer, R.id.btnInspection, InspectionForm.class).getStringExtra("asset_class_id"));
        assertEquals("1005", action(map, gm, transformer, R.id.btnAssignCoord, hwmAssignAssetCoordinates.class).getStringExtra("asset_id"));
        assertEquals("1005", action(map, gm, transformer, R.id.btnChildAssets, PMChildActivities.class).getStringExtra("asset_id"));
        // On the dashboard the gallery is keyed by the asset ID, unlike the PM map.
        assertEquals("1005", action(map, gm, transformer, R.id.btnPhotoGallery, UploadActivity.class).getStringExtra("wosoid"));
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, action(map, gm, transformer, R.id.btnTakeImage, null).getAction());
    }

    @Test
    public void assignedCoordinatesAreStoredAndTheAssetShowsOnTheAssetMap() throws Exception {
        ActivityAssetSearch search = mainScreen();
        // The valve has no coordinates yet, so the South Yard map has no markers.
        assertEquals(0, assetMarkers(search, "South Yard").size());
        // Opens Assign Coordinates for valve 1006 from the search list.
        hwmAssignAssetCoordinates assign = assign(search, "1006");

        PlaceGeocoder.addresses = address("3 Yard Ln");
        map(assign).getOnMapClickListener().onMapClick(new LatLng(40.7102, -74.0121));
        // Assigning coordinates asks to confirm first, with the asset's description in the
        // message.
        StandIn.await(() -> "Update Asset Coordinates?".equals(title()));
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update the asset coordinates for Isolation Valve V7.", shadowOf(confirm).getMessage().toString());
        // Confirming saves the point on the server and shows the saved title.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandIn.await(() -> "Coordinates Saved Successfully".equals(title()));

        List<Marker> valve = assetMarkers(search, "South Yard");
        assertEquals("Isolation Valve V7", valve.get(0).getTitle());
        // The asset map reads the saved point back from the server, so the longitude matches the
        // tap.
        assertEquals(-74.0121, valve.get(0).getPosition().longitude, 1e-9);
    }

    @Test
    public void aPointWithNoAddressShowsAddressNotFoundAndSavesNothing() throws Exception {
        ActivityAssetSearch search = mainScreen();
        hwmAssignAssetCoordinates assign = assign(search, "1006");

        // The address list is still empty from setUp, so the geocoder finds nothing.
        map(assign).getOnMapClickListener().onMapClick(new LatLng(40.7102, -74.0121));
        StandIn.await(() -> "Invalid Configuration".equals(title()));
        AlertDialog notFound = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Address was not found. Please try again.", shadowOf(notFound).getMessage().toString());
        // Dismissing the error finishes the assign screen instead of letting the user tap again.
        notFound.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(assign.isFinishing());
        // Nothing was saved, so the South Yard map is still empty.
        assertEquals(0, assetMarkers(search, "South Yard").size());
    }

    @Test
    public void classMapOpensInAddModeAndOtherwiseOnTheDashboard() throws Exception {
        // Only a session is needed, because these screens are built directly from intents.
        StandIn.logIn();
        // ADDASSETS opens the class map in add mode, titled with the module and Add Asset, with
        // the legend hidden.
        Intent add = new Intent(StandIn.app(), hwmAssetsMapActivity.class).putExtra("action", "ADDASSETS").putExtra("asset_class_desc", "Pump");
        hwmAssetsMapActivity adding = Robolectric.buildActivity(hwmAssetsMapActivity.class, add).setup().get();
        // Runs posted work before the title and the legend are read.
        idle();
        assertEquals("ASSET | Add Asset", adding.getSupportActionBar().getTitle());
        assertEquals(View.GONE, adding.findViewById(R.id.legendLayout).getVisibility());
        hwmAssetsMapActivity dashboard = Robolectric.buildActivity(hwmAssetsMapActivity.class,
                new Intent(StandIn.app(), hwmAssetsMapActivity.class).putExtra("action", "SO")).setup().get();
        idle();
        // Any other action opens the dashboard, titled Current Work with leading spaces, and shows
        // the dashboard button.
        assertEquals("    Current Work", dashboard.getSupportActionBar().getTitle());
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.action_dashboard).getVisibility());
    }

    @Test
    public void jobDetailShowsTheButtonsOfItsAction() throws Exception {
        // RESIDENTIAL shows No Pickup and hides Inspection; the job code comes from the intent.
        Intent job = new Intent(StandIn.app(), hwmJobDetailActivityDialog.class).putExtra("action", "RESIDENTIAL").putExtra("job_code", "J-7");
        hwmJobDetailActivityDialog detail = Robolectric.buildActivity(hwmJobDetailActivityDialog.class, job).setup().get();
        assertEquals("J-7", text(detail.getWindow().getDecorView(), R.id.txt_job_code));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.btn_job_no_pickup).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.btn_job_inspection).getVisibility());
    }

    // ------------------------------------------------------------------ helpers

    /** The search screen's map button, then a facility: the asset map. */
    private static ActivityMainMap assetMap(ActivityAssetSearch search, String facility) throws Exception {
        // The map button starts ActivityMainMap, which is then built and given the facility.
        search.findViewById(R.id.btn_mapview).performClick();
        ActivityMainMap map = Robolectric.buildActivity(ActivityMainMap.class, started(search, ActivityMainMap.class)).setup().get();
        pick(map.findViewById(R.id.layerSpinner), facility);
        return map;
    }

    /** The asset map's markers for the facility, once its MapData reply has been drawn. */
    private static List<Marker> assetMarkers(ActivityAssetSearch search, String facility) throws Exception {
        ActivityMainMap map = assetMap(search, facility);
        // Taken right after the facility pick, so it is the dialog that pick opened; markers are
        // read once it closes.
        android.app.Dialog loading = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        StandIn.await(() -> !loading.isShowing());
        return map(map).getMarkers();
    }

    /** The actions of the asset's row of the search list, then Assign Coordinates. */
    private static hwmAssignAssetCoordinates assign(ActivityAssetSearch search, String assetId) throws Exception {
        // The keyword is fixed, so only assets whose names match Isolation Valve can be reached
        // this way.
        actions(search, "Isolation Valve", assetId).findViewById(R.id.btnAssignCoord).performClick();
        return Robolectric.buildActivity(hwmAssignAssetCoordinates.class, started(search, hwmAssignAssetCoordinates.class)).setup().get();
    }

    /** Searches the list for the keyword, taps the asset's row and returns the actions pop-up. */
    private static AlertDialog actions(ActivityAssetSearch search, String keyword, String assetId) throws Exception {
        ((EditText) search.findViewById(R.id.inputSearch)).setText(keyword);
        ListView list = search.findViewById(android.R.id.list);
        // Waits until the filtered list holds the asset before tapping it.
        StandIn.await(() -> row(list, assetId) != null);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (assetId.equals(text(row, R.id.txtAssetID))) {
                // Taps every row with that ID; the last tap's pop-up is the one returned.
                list.performItemClick(row, i, i);
            }
        }
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static View row(ListView list, String assetId) {
        // A hidden list counts as having no rows, since the placeholder covers it.
        for (int i = 0; list.getAdapter() != null && list.getVisibility() == View.VISIBLE && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (assetId.equals(text(row, R.id.txtAssetID))) {
                return row;
            }
        }
        return null;
    }

    /** The map the screen's map fragment handed over (the app asks for it in the same way), once the app has it. */
    private static GoogleMap map(Activity screen) throws Exception {
        // A one-slot holder for the map that the callback hands over.
        GoogleMap[] map = new GoogleMap[1];
        // The assign screen keeps a support fragment under R.id.map; the other map screens use a
        // platform MapFragment under R.id.container.
        if (screen instanceof hwmAssignAssetCoordinates) {
            ((SupportMapFragment) ((hwmAssignAssetCoordinates) screen).getSupportFragmentManager().findFragmentById(R.id.map))
                    .getMapAsync(m -> map[0] = m);
        } else {
            ((MapFragment) screen.getFragmentManager().findFragmentById(R.id.container)).getMapAsync(m -> map[0] = m);
        }
        // A click listener on the map means the app's own map callback has run, so the test's
        // listener calls reach set-up code.
        StandIn.await(() -> map[0] != null && map[0].getOnMapClickListener() != null);
        return map[0];
    }

    private static Marker marker(GoogleMap map, String title) {
        // The first marker with that title; titles are expected to be unique on each map.
        for (Marker m : map.getMarkers()) {
            if (title.equals(m.getTitle())) {
                return m;
            }
        }
        throw new AssertionError("no marker " + title);
    }

    /** Taps a marker as the map does: the app's listener, then, unless it took the tap, the info window. */
    private static void tap(GoogleMap map, Marker marker) {
        // A listener that returns true has handled the tap; otherwise the info window opens, as on
        // a device.
        if (!map.getOnMarkerClickListener().onMarkerClick(marker)) {
            marker.showInfoWindow();
        }
        // Runs the work the tap posted before the caller reads the map.
        idle();
    }

    /** Taps the marker's info window, then one button of its actions pop-up; returns what that started. */
    private static Intent action(Activity screen, GoogleMap map, Marker marker, int button, Class<?> next) throws Exception {
        // Opens the marker's actions pop-up, which is the latest dialog right after this call.
        map.getOnInfoWindowClickListener().onInfoWindowClick(marker);
        AlertDialog actions = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // A hidden button fails here instead of doing nothing when clicked.
        assertEquals(View.VISIBLE, actions.findViewById(button).getVisibility());
        actions.findViewById(button).performClick();
        // Closed so that the next action call reads its own new pop-up.
        actions.dismiss();
        return started(screen, next);
    }

    /** Waits for the screen to start the class (any screen for null) and returns that intent. */
    private static Intent started(Activity from, Class<?> cls) throws Exception {
        Intent[] next = new Intent[1];
        StandIn.await(() -> {
            // Consumes started intents until one matches; intents for other classes are dropped on
            // the way.
            for (Intent i; next[0] == null && (i = shadowOf(from).getNextStartedActivity()) != null; ) {
                // With a null class the first intent matches, even one with no component.
                if (cls == null || i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName())) {
                    next[0] = i;
                }
            }
            // Polled until a match appears, so an intent started later by a background reply is
            // still caught.
            return next[0] != null;
        });
        return next[0];
    }

    /** The title of the latest pop-up. */
    private static String title() {
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // A missing title turns into the string "null", never into null.
        return d == null ? null : String.valueOf(shadowOf(d).getTitle());
    }

    private static AlertDialog dialogWith(int id) {
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Only a showing dialog that contains that view counts, so a closed earlier pop-up is
        // never returned.
        return d != null && d.isShowing() && d.findViewById(id) != null ? d : null;
    }

    private static List<Address> address(String line) {
        Address a = new Address(Locale.US);
        a.setAddressLine(0, line);
        a.setLocality("Springfield");
        a.setAdminArea("IL");
        a.setPostalCode("62701");
        a.setCountryCode("US");
        // A new mutable list, so each call gives PlaceGeocoder its own one-address result.
        List<Address> list = new ArrayList<>();
        list.add(a);
        return list;
    }
}
