/*
 * Tests ChildAssets_a and CaltelorClassSearch by reaching them as a user would: fromAssetSearch
 * opens the main screen, searches for Raw Water Pump 1, taps that row and presses an action, and
 * the started intent is built as a real activity. The helpers poll with StandIn.await for list
 * contents and match rows by their description text. A StandInServer is started before each test
 * and stopped after it, and the second test changes its data by adding a component.
 */
package com.caltelor.assets;

import static com.caltelor.assets.StandIn.click;
import static com.caltelor.assets.StandIn.extras;
import static com.caltelor.assets.StandIn.idle;
import static com.caltelor.assets.StandIn.mainScreen;
import static com.caltelor.assets.StandIn.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.caltelor.assets.barcode.ScanNewBarcode;
import com.caltelor.assets.caltelor.CaltelorClassSearch;
import com.caltelor.assets.standin.StandInServer;
import com.caltelor.assets.upload.UploadActivity;
import com.caltelor.assets.workorders.WorkOrder_New;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Child assets of an asset (ChildAssets_a) and adding a component by class (CaltelorClassSearch). */
@RunWith(RobolectricTestRunner.class)
public class ChildAssetsTest {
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
    public void childAssetsListTheChildrenAndTheirActionsOpenTheirScreens() throws Exception {
        Intent children = fromAssetSearch(R.id.btnChildAssets, ChildAssets_a.class);
        ChildAssets_a c = Robolectric.buildActivity(ChildAssets_a.class, children).setup().get();
        // The title names the parent passed in asset_desc.
        assertEquals("Parent Asset: Raw Water Pump 1", c.getSupportActionBar().getTitle());
        // The pump has two children, the motor and the impeller.
        ListView list = rows(c, 2);
        View motor = row(list, "Pump 1 Motor");
        assertEquals("Asset Code: A-1003", ((TextView) motor.findViewById(R.id.artist_albums_textview)).getText().toString());
        assertEquals("Location: Pump House", ((TextView) motor.findViewById(R.id.txtlocationname)).getText().toString());
        assertEquals("Parent: Raw Water Pump 1", ((TextView) motor.findViewById(R.id.txtparentname)).getText().toString());
        row(list, "Pump 1 Impeller");

        AlertDialog actions = tap(list, "Pump 1 Motor");
        // Inside the child list the Child Assets and Take Image buttons are hidden, and View Child
        // is used instead.
        assertEquals(View.GONE, actions.findViewById(R.id.btnChildAssets).getVisibility());
        assertEquals(View.GONE, actions.findViewById(R.id.btnTakeImage).getVisibility());
        // The motor's class has no interface class, so no child can be added to it.
        assertEquals(View.GONE, actions.findViewById(R.id.btnAddChild).getVisibility());
        String base = server.url();
        // Inspection from a child opens a web view in CHILD mode at the asset inspection page
        // instead of InspectionForm.
        extras(click(c, actions, R.id.btnInspection, hwmPopupWebView.class, 4321), "dashboard_mode", "CHILD",
                "requested_job_cost_url", base + "hwmCMMS/asset_inspection.asp?assetcode=A-1003");
        extras(click(c, actions, R.id.btnHistory, hwmPopupAssetWebView.class, -1), "dashboard_mode", "GIS",
                "asset_id", "1003", "asset_code", "A-1003", "asset_desc", "Pump 1 Motor",
                "requested_job_cost_url", base + "hwmAsset/hwm_asset_view.asp?mbrID=96&empID=501&assetcode=A-1003");
        extras(click(c, actions, R.id.btnCreateWork, WorkOrder_New.class, 4321),
                "module", "ASSET", "asset_id", "1003", "asset_code", "A-1003", "asset_desc", "Pump 1 Motor");
        extras(click(c, actions, R.id.btnAssignCoord, hwmAssignAssetCoordinates.class, -1), "asset_id", "1003", "asset_desc", "Pump 1 Motor");
        extras(click(c, actions, R.id.btnPhotoGallery, UploadActivity.class, -1), "wosoid", "1003", "module", "hpm_asset");
        // The motor's class id is 4, unlike the pump's 1.
        extras(click(c, actions, R.id.btnNameplate, hwmNamePlateData.class, -1), "asset_class_id", "4", "asset_id", "1003");
        extras(click(c, actions, R.id.btnAssignBarcode, ScanNewBarcode.class, -1),
                "asset_class_id", "4", "asset_id", "1003", "asset_desc", "Pump 1 Motor");
        // View Child passes the motor as the new parent, with an empty interface class.
        Intent down = click(c, actions, R.id.btnViewChild, ChildAssets_a.class, -1);
        extras(down, "asset_class_id", "4", "asset_id", "1003", "asset_desc", "Pump 1 Motor",
                "interface_asset_class_id", "", "parent_asset_id", "1003", "action", "ASSETS");

        ChildAssets_a motorChildren = Robolectric.buildActivity(ChildAssets_a.class, down).setup().get();
        assertEquals("Parent Asset: Pump 1 Motor", motorChildren.getSupportActionBar().getTitle());
        // The motor has no children, so the nested list loads with zero rows.
        rows(motorChildren, 0);
    }

    @Test
    public void addComponentSearchesClassesByNameAndCreatesTheChild() throws Exception {
        Intent add = fromAssetSearch(R.id.btnAddChild, CaltelorClassSearch.class);
        CaltelorClassSearch s = Robolectric.buildActivity(CaltelorClassSearch.class, add).setup().get();
        ListView list = s.findViewById(android.R.id.list);
        // Before any text is typed, the three classes are listed in this order.
        classes(list, "Electric Motor", "Pump Impeller", "Mechanical Seal");
        EditText text = s.findViewById(R.id.inputSearch);
        text.setText("Zzzz");
        // A search that matches nothing hides the list and shows the placeholder.
        StandIn.await(() -> list.getVisibility() == View.GONE && s.findViewById(R.id.page_avatar).getVisibility() == View.VISIBLE);
        text.setText("Seal");
        // Four letters filter at once.
        classes(list, "Mechanical Seal");
        assertEquals(View.VISIBLE, list.getVisibility());
        // Three letters are left to pull to refresh.
        text.setText("Pum");
        // The list still shows the Seal result.
        classes(list, "Mechanical Seal");
        s.onRefresh();
        // Refresh searches with Pum and finds Pump Impeller.
        classes(list, "Pump Impeller");

        View impeller = list.getAdapter().getView(0, null, list);
        // Tapping a class creates a child of that class under the parent; the toast gives the new
        // code and the parent's code.
        list.performItemClick(impeller, 0, 0);
        StandIn.await(() -> "Pump Impeller A-1007 added to A-1001".equals(ShadowToast.getTextOfLatestToast()));
        // Afterwards the list shows all three classes again.
        classes(list, "Electric Motor", "Pump Impeller", "Mechanical Seal");

        // View Component opens the child list with the same parent extras and finishes the search
        // screen.
        s.findViewById(R.id.btnViewComponent).performClick();
        Intent components = shadowOf(s).getNextStartedActivity();
        assertEquals(ChildAssets_a.class.getName(), components.getComponent().getClassName());
        assertTrue(s.isFinishing());
        extras(components, "asset_class_id", "1", "interface_asset_class_id", "100", "parent_asset_id", "1001",
                "asset_id", "1001", "asset_desc", "Raw Water Pump 1");
        ChildAssets_a c = Robolectric.buildActivity(ChildAssets_a.class, components).setup().get();
        // Three rows now: the new impeller joins the motor and the first impeller, and takes the
        // parent's location.
        View added = row(rows(c, 3), "Pump Impeller");
        assertEquals("Asset Code: A-1007", ((TextView) added.findViewById(R.id.artist_albums_textview)).getText().toString());
        assertEquals("Location: Pump House", ((TextView) added.findViewById(R.id.txtlocationname)).getText().toString());
    }

    // ------------------------------------------------------------------ helpers

    /** The asset search for "Raw Water Pump 1", its row "Raw Water Pump 1" tapped, then that action; returns the intent. */
    private static Intent fromAssetSearch(int action, Class<?> screen) throws Exception {
        ActivityAssetSearch a = mainScreen();
        ((EditText) a.findViewById(R.id.inputSearch)).setText("Raw Water Pump 1");
        // The search returns exactly one row, the pump itself.
        ListView list = rows(a, 1);
        // The action button lives in the dialog that tap returns; clicking it starts the next
        // screen.
        tap(list, "Raw Water Pump 1").findViewById(action).performClick();
        // getNextStartedActivity also takes the intent off the queue, so each call sees the next
        // one.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Waits until the child list shows that many rows. */
    private static ListView rows(Activity a, int n) throws Exception {
        ListView list = a.findViewById(android.R.id.list);
        // No visibility check, so zero rows can be awaited on an empty child list.
        StandIn.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == n);
        return list;
    }

    /** Waits until the class list shows exactly these class names. */
    private static void classes(ListView list, String... names) throws Exception {
        StandIn.await(() -> {
            // Order matters: the names must match row by row.
            if (list.getAdapter() == null || list.getAdapter().getCount() != names.length) return false;
            for (int i = 0; i < names.length; i++) {
                View row = list.getAdapter().getView(i, null, list);
                if (!names[i].equals(((TextView) row.findViewById(R.id.txtAssetClassDesc)).getText().toString())) return false;
            }
            return true;
        });
    }

    /** Taps the row and returns the actions pop-up it opens. */
    private static AlertDialog tap(ListView list, String description) {
        View row = row(list, description);
        // The position comes from the adapter items' toString, which must equal the description;
        // the last match wins.
        int position = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (description.equals(list.getAdapter().getItem(i).toString())) position = i;
        }
        list.performItemClick(row, position, position);
        // idle lets the click's dialog appear before it is read.
        idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }
}
