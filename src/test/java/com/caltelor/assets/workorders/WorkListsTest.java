/*
 * Robolectric tests that drive the app's PM and CM work order lists, the PM child asset screen,
 * the new work order form and the queue of inspections saved for later, all against the server
 * that setUp starts. Each test enters through the asset search screen: pmScreen opens the PM list,
 * tap opens a row's action dialog, and click presses a dialog button, checks which activity was
 * started and returns its intent. Robolectric only records started activities, so each test builds
 * the next screen from that intent itself and hands results back with receiveResult. results() and
 * queued() read back what was sent and what is still queued.
 */
package com.caltelor.assets.workorders;

import static com.caltelor.assets.StandIn.all;
import static com.caltelor.assets.StandIn.awaitNext;
import static com.caltelor.assets.StandIn.extras;
import static com.caltelor.assets.StandIn.inspectToday;
import static com.caltelor.assets.StandIn.latest;
import static com.caltelor.assets.StandIn.mainScreen;
import static com.caltelor.assets.StandIn.pick;
import static com.caltelor.assets.StandIn.queued;
import static com.caltelor.assets.StandIn.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.caltelor.assets.ActivityAssetSearch;
import com.caltelor.assets.InspectionForm;
import com.caltelor.assets.PMChildActivities;
import com.caltelor.assets.PendingSubmissions;
import com.caltelor.assets.R;
import com.caltelor.assets.StandIn;
import com.caltelor.assets.db.DatabaseHandler;
import com.caltelor.assets.db.InspectionResultsMaster;
import com.caltelor.assets.gis.GisActivityQuery2;
import com.caltelor.assets.hwmPopupWebView;
import com.caltelor.assets.map.hwmMapQueryActivity;
import com.caltelor.assets.standin.StandInServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/** The PM and CM work lists, PM child assets, a new work order, and the queue of inspections sent later. */
@RunWith(RobolectricTestRunner.class)
public class WorkListsTest {
    /**
     * Server for the current test; its url() is the base of every expected link and of the history
     * query in results().
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        // A new server is started before every test and stopped after it.
        server = StandIn.start();
    }

    @After
    public void tearDown() {
        // @After runs even when the test failed, so the server is stopped either way.
        server.stop();
    }

    @Test
    public void pmScheduleShowsTheCachedPmsAndEachActionOpensItsScreen() throws Exception {
        WorkOrderMaster pms = pmScreen(mainScreen());
        ListView list = pms.findViewById(android.R.id.list);
        // The login used by mainScreen has two cached PMs: 2001, which is open, and 2002, which is
        // completed.
        assertEquals(2, list.getAdapter().getCount());
        View open = row(list, "2001");
        assertEquals("Raw Water Pump 1", text(open, R.id.artist_name_textview));
        assertEquals("Task: Quarterly Pump PM", text(open, R.id.artist_albums_textview));
        assertEquals("2001PM", text(open, R.id.txtToDoID));
        assertEquals("Due Date: 03/31/2026", text(open, R.id.txtlastedinspecteddate));
        // The status column of 2001 reads 2 here, 1 once child 1003 is inspected today, and empty
        // once 1004 is inspected too, as the refresh test traces; these are the same two ids sent
        // as query_ids below.
        assertEquals("2", text(open, R.id.txtstatus));
        // getCompoundDrawables returns left, top, right and bottom in that order, so index 2 is
        // the check mark on the right of a completed row.
        assertNotNull(((TextView) row(list, "2002").findViewById(R.id.txtstatus)).getCompoundDrawables()[2]);

        String base = server.url();
        // The inspection link carries the request text with its spaces encoded as %20, after the
        // server base.
        extras(click(pms, tap(list, "2001"), R.id.btnInspection, InspectionForm.class), "dashboard_mode", "GIS",
                "task_id", "T3", "wo_rec_id", "9001", "asset_id", "1001", "wo_id", "2001", "crew_name", "C1",
                "requested_job_cost_url", base + "hwmdashboard/woUpdate.asp?src=POP&action=INSPECTION&uReq=W.O.%20Number:2001");
        extras(click(pms, tap(list, "2001"), R.id.btnChildAssets, PMChildActivities.class), "dashboard_mode", "GIS",
                "task_id", "T3", "wo_rec_id", "9001", "asset_id", "1001", "wo_id", "2001", "crew_name", "C1");
        // One dialog is kept here so that two of its buttons can be clicked in turn.
        AlertDialog actions = tap(list, "2001");
        extras(click(pms, actions, R.id.btnWorkOrder, hwmPopupWebView.class), "dashboard_mode", "GIS",
                "requested_job_cost_url", base + "hwmCMMS/hwm_wo_close.asp?mode=edit&wo=2001");
        // With this login, Query GIS opens the map screen in child query mode, keyed by the parent
        // asset code and its child ids.
        Intent map = click(pms, actions, R.id.btnQueryGIS, hwmMapQueryActivity.class);
        assertEquals("QUERY", map.getStringExtra("dashboard_mode"));
        assertEquals("CHILD", map.getStringExtra("module"));
        assertEquals("A-1001", map.getStringExtra("parent_asset_code"));
        assertEquals("1003,1004", map.getStringExtra("query_ids"));

        // A completed PM whose asset was inspected after the request: inspection and work order only.
        AlertDialog completed = tap(list, "2002");
        // A PM's completed dialog puts "Work Completed." in its message, while a completed CM puts
        // "Work Completed" in its title instead.
        assertEquals("Work Completed.", shadowOf(completed).getMessage().toString());
        assertEquals(View.GONE, completed.findViewById(R.id.btnQueryGIS).getVisibility());
        assertEquals(View.GONE, completed.findViewById(R.id.btnChildAssets).getVisibility());
        click(pms, completed, R.id.btnWorkOrder, hwmPopupWebView.class);
        // The completed PM's inspection carries its own record id, 9002, not the one of 2001.
        assertEquals("9002", click(pms, completed, R.id.btnInspection, InspectionForm.class).getStringExtra("wo_rec_id"));
    }

    @Test
    public void aCompletedPmWithAnUnreadableDateOffersItsWorkOrderAndNoCheckMark() throws Exception {
        ListView list = pmScreen(mainScreen()).findViewById(android.R.id.list);
        View checked = row(list, "2002");
        // A JSON null date, as getString reads it.
        ((PMfragment.JazzArtist) list.getAdapter().getItem(position(list, "2002"))).lastinspecteddate = "null";
        assertEquals("Work Completed.", shadowOf(tap(list, "2002")).getMessage().toString());
        // The row built earlier with the check mark is passed back as convertView, so this checks
        // that a recycled row has its drawable cleared rather than keeping the old one.
        View recycled = list.getAdapter().getView(position(list, "2002"), checked, list);
        assertEquals(null, ((TextView) recycled.findViewById(R.id.txtstatus)).getCompoundDrawables()[2]);
    }

    @Test
    public void pullToRefreshAndReturningFromAnInspectionFetchThePmsAgain() throws Exception {
        WorkOrderMaster pms = pmScreen(mainScreen());
        ListView list = pms.findViewById(android.R.id.list);
        // Marks child 1003 as inspected today on the server, so the next fetch reports one child
        // left for 2001.
        inspectToday(server, "1003");
        ((PMfragment) pms.getSupportFragmentManager().findFragmentById(R.id.container)).onRefresh();
        StandIn.await(() -> "1".equals(text(row(list, "2001"), R.id.txtstatus)));

        Intent inspection = click(pms, tap(list, "2001"), R.id.btnInspection, InspectionForm.class);
        inspectToday(server, "1004");
        // Returning RESULT_OK from the inspection screen must fetch the PMs again; the status
        // drops to empty because 1004 is now inspected too.
        shadowOf(pms).receiveResult(inspection, Activity.RESULT_OK, null);
        StandIn.await(() -> "".equals(text(row(list, "2001"), R.id.txtstatus)));
    }

    @Test
    public void gisQueryOfAnotherMemberOpensTheGisScreenWithNoIds() throws Exception {
        // Logs in as another member, whose PM list holds work order 2901.
        WorkOrderMaster pms = pmScreen(Robolectric.buildActivity(ActivityAssetSearch.class, StandIn.logIn("DEMO", "TECH", "demo789")).setup().get());
        // For this member, Query GIS opens GisActivityQuery2 rather than the map query screen used
        // for the first login.
        Intent gis = click(pms, tap(pms.findViewById(android.R.id.list), "2901"), R.id.btnQueryGIS, GisActivityQuery2.class);
        // No child ids are sent, only the parent asset code.
        assertEquals("", gis.getStringExtra("query_ids"));
        assertEquals("H-1", gis.getStringExtra("parent_asset_code"));
    }

    @Test
    public void cmListMarksCompletedWorkAndOpensTheWorkOrderPageOfAnOpenOne() throws Exception {
        WorkOrderMaster master = pmScreen(mainScreen());
        // The CM list of the main screen's login holds three work orders.
        ListView list = cmList(master, 3);
        assertNotNull(((TextView) row(list, "2102").findViewById(R.id.txtstatus)).getCompoundDrawables()[2]);
        assertEquals("Work Completed", String.valueOf(shadowOf(tap(list, "2102")).getTitle()));
        AlertDialog actions = tap(list, "2101");
        // An open CM's action dialog names its asset in the message, and Query GIS is hidden for
        // CMs.
        assertEquals("Actions | Raw Water Pump 2", shadowOf(actions).getMessage().toString());
        assertEquals(View.GONE, actions.findViewById(R.id.btnQueryGIS).getVisibility());
        extras(click(master, actions, R.id.btnWorkOrder, hwmPopupWebView.class), "dashboard_mode", "GIS",
                "requested_job_cost_url", server.url() + "hwmCMMS/hwm_wo_close.asp?mode=edit&wo=2101");
    }

    @Test
    public void pmChildAssetsListTheChildrenAndOpenTheirInspectionPage() throws Exception {
        WorkOrderMaster pms = pmScreen(mainScreen());
        ListView pmList = pms.findViewById(android.R.id.list);
        Intent intent = click(pms, tap(pmList, "2001"), R.id.btnChildAssets, PMChildActivities.class);
        // Built from the intent of the Child Assets button, so the screen gets that PM's task,
        // record, asset and work order ids.
        PMChildActivities children = Robolectric.buildActivity(PMChildActivities.class, intent).setup().get();
        ListView list = children.findViewById(android.R.id.list);
        // The children arrive asynchronously; the PM's asset has two, 1003 and 1004.
        StandIn.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        View motor = childRow(list, "1003");
        assertEquals("Pump 1 Motor", text(motor, R.id.artist_name_textview));
        assertEquals("A-1003", text(motor, R.id.artist_albums_textview));
        assertEquals("Parent: Raw Water Pump 1", text(motor, R.id.txtparentname));

        list.performItemClick(motor, 0, 0);
        assertEquals(View.GONE, latest().findViewById(R.id.btnQueryGIS).getVisibility());
        // A child's inspection opens the web page for that asset code, not the inspection form.
        Intent page = click(children, latest(), R.id.btnInspection, hwmPopupWebView.class);
        assertEquals(server.url() + "hwmCMMS/asset_inspection.asp?assetcode=A-1003", page.getStringExtra("requested_job_cost_url"));
        inspectToday(server, "1003");
        // Returning RESULT_OK must fetch the children again; llStatus becomes visible for the
        // child inspected today.
        shadowOf(children).receiveResult(page, Activity.RESULT_OK, null);
        StandIn.await(() -> childRow(list, "1003").findViewById(R.id.llStatus).getVisibility() == View.VISIBLE);

        // Back press sets the child screen's result intent, which is then handed to the PM screen
        // as if the child screen had just returned.
        children.onBackPressed();
        shadowOf(pms).receiveResult(intent, Activity.RESULT_OK, shadowOf(children).getResultIntent());
        // The PM screen refetches, and 2001 now has one uninspected child left.
        StandIn.await(() -> "1".equals(text(row(pmList, "2001"), R.id.txtstatus)));
    }

    @Test
    public void newWorkOrderForAnAssetIsCreatedAndJoinsTheCmList() throws Exception {
        ActivityAssetSearch search = mainScreen();
        // Picks asset A-1006 on the search screen and presses Create Work, which must open
        // WorkOrder_New for it.
        WorkOrder_New form = Robolectric.buildActivity(WorkOrder_New.class, assetAction(search, "A-1006", R.id.btnCreateWork)).setup().get();
        assertEquals("Isolation Valve V7", ((TextView) form.findViewById(R.id.txtAssetDesc)).getText().toString());
        pick(form.findViewById(R.id.jobtypeSpinner), "Corrective Maintenance");
        Spinner tasks = form.findViewById(R.id.taskSpinner);
        pick(tasks, "Replace Seal");
        // The task spinner is filled for the chosen job type; Corrective Maintenance gives three
        // entries.
        assertEquals(3, tasks.getAdapter().getCount());
        pick(form.findViewById(R.id.crew_spinner), "Crew Alpha");
        ((EditText) form.findViewById(R.id.txtProblem)).setText("Handwheel broken – spindle №2");
        AlertDialog created = submit(form);
        assertEquals("Work Order Created Successfully", shadowOf(created).getMessage().toString());
        // The negative button of the success dialog closes the form.
        created.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        StandIn.await(form::isFinishing);

        // The new work order, 2104, joins the CM list as a fourth entry.
        ListView cms = cmList(pmScreen(search), 4);
        assertEquals("Isolation Valve V7", text(row(cms, "2104"), R.id.artist_name_textview));
        assertEquals("Handwheel broken – spindle №2", ((CMfragment.JazzArtist) cms.getAdapter().getItem(position(cms, "2104"))).problem);
    }

    @Test
    public void aMissingJobTypeTaskOrProblemIsAnInvalidEntry() throws Exception {
        WorkOrder_New form = Robolectric.buildActivity(WorkOrder_New.class,
                assetAction(mainScreen(), "A-1006", R.id.btnCreateWork)).setup().get();
        Spinner jobTypes = form.findViewById(R.id.jobtypeSpinner);
        // Waits for the job types to load before the first submit, so the first complaint is about
        // the job type.
        StandIn.await(() -> jobTypes.getAdapter() != null && jobTypes.getAdapter().getCount() == 3);
        ((EditText) form.findViewById(R.id.txtProblem)).setText("Handwheel broken");
        assertInvalid(submit(form), "You must select a job type.");
        pick(jobTypes, "Corrective Maintenance");
        // Choosing a job type loads its tasks, which must be present before the missing task can
        // be tested.
        StandIn.await(() -> ((Spinner) form.findViewById(R.id.taskSpinner)).getAdapter() != null);
        assertInvalid(submit(form), "You must select a task.");
        pick(form.findViewById(R.id.taskSpinner), "Repair Leak");
        ((EditText) form.findViewById(R.id.txtProblem)).setText("");
        AlertDialog noProblem = submit(form);
        assertInvalid(noProblem, "You must enter a problem.");
        // Okay leaves the form open with what was entered.
        noProblem.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Lets pending work run before checking that the form is still open.
        StandIn.idle();
        assertFalse(form.isFinishing());
    }

    @Test
    public void queuedInspectionIsListedAndSubmittedFromThePmScreensQueuedItems() throws Exception {
        WorkOrderMaster pms = pmScreen(mainScreen());
        InspectionForm form = Robolectric.buildActivity(InspectionForm.class,
                click(pms, tap(pms.findViewById(android.R.id.list), "2001"), R.id.btnInspection, InspectionForm.class)).setup().get();
        // The current network is kept so it can be restored after the save.
        ConnectivityManager cm = (ConnectivityManager) StandIn.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, the inspection cannot be sent and is queued instead.
        shadowOf(cm).setActiveNetworkInfo(null);
        // Enters a reading in the first text field of the inspection layout.
        all(form.findViewById(R.id.rlInspection), EditText.class).get(0).setText("1200");
        form.findViewById(R.id.btnSave).performClick();
        // Confirms the save in the dialog that the save button shows.
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The save ends with a Connectivity dialog rather than a sent inspection.
        StandIn.await(() -> "Connectivity".equals(String.valueOf(shadowOf(latest()).getTitle())));
        // The network is restored so that submitting from the queue can reach the server.
        shadowOf(cm).setActiveNetworkInfo(network);

        RoboMenu menu = new RoboMenu(pms);
        pms.onCreateOptionsMenu(menu);
        // The queued items entry has the id addasset and is titled QUEUED ITEMS.
        MenuItem queued = menu.findItem(R.id.addasset);
        assertEquals("QUEUED ITEMS", queued.getTitle().toString());
        pms.onOptionsItemSelected(queued);
        PendingSubmissions queue = Robolectric.buildActivity(PendingSubmissions.class, started(pms, PendingSubmissions.class)).setup().get();
        // The queue lists one row, labelled with the record id 9001 of the inspection saved above.
        assertEquals(List.of("9001"), labels(queue));

        queue.findViewById(R.id.btnSave).performClick();
        // Once the row is sent, the list shows only its empty-queue text.
        StandIn.await(() -> labels(queue).equals(List.of("NO QUEUED INSPECTIONS EXIST")));
        assertEquals(0, queued());
        assertEquals(List.of("Inspection 5002 Saved Successfully."), notifications());
        // The server's history for survey 11 now holds exactly that one result.
        assertEquals(1, results("11").length());
    }

    @Test
    public void returningConnectivitySendsEachQueuedRowOnceWithItsOwnUser() throws Exception {
        mainScreen();
        // Two rows queued for different users, assets and records, as the inspection form would
        // leave them.
        queue("JSMITH", "1001", "9001");
        queue("MJONES", "1002", "9003");
        // The connectivity broadcast is what makes the app send the queued rows.
        StandIn.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        StandIn.await(() -> queued() == 0);
        // Everything sent through AsyncTask.execute has finished once a later task runs.
        AtomicBoolean drained = new AtomicBoolean();
        // Runs after every task already on the serial executor, so drained is set only once the
        // sends are done.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> drained.set(true));
        StandIn.await(drained::get);

        JSONArray results = results("11");
        // Exactly two results show each row was sent once.
        assertEquals(2, results.length());
        for (int i = 0; i < 2; i++) {
            JSONObject r = results.getJSONObject(i);
            // Each result must carry the user queued with its asset, not the logged-in user or the
            // other row's user; the asset id is the failure message.
            assertEquals(r.getString("asset_id"), "1001".equals(r.getString("asset_id")) ? "JSMITH" : "MJONES", r.getString("user_code"));
        }
        // The sorted notification texts confirm one success per queued row.
        assertEquals(List.of("Inspection 5002 Saved Successfully.", "Inspection 5003 Saved Successfully."), notifications());
    }

    // ------------------------------------------------------------------ the app's ways in

    /** The search screen's PM button, then the PM list filled from the login's cache. */
    private static WorkOrderMaster pmScreen(ActivityAssetSearch search) throws Exception {
        search.findViewById(R.id.btn_pmlist).performClick();
        // Built from the intent the PM button started, after checking that it is WorkOrderMaster.
        WorkOrderMaster pms = Robolectric.buildActivity(WorkOrderMaster.class, started(search, WorkOrderMaster.class)).setup().get();
        ListView list = pms.findViewById(android.R.id.list);
        // The list is filled from the login's cache, so waiting for a first row is enough.
        StandIn.await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return pms;
    }

    /** The CM button of the work order screen; waits for that many work orders. */
    private static ListView cmList(WorkOrderMaster master, int n) throws Exception {
        // The CM button is found by its label among all buttons of the content view.
        button((ViewGroup) master.findViewById(android.R.id.content), "CM").performClick();
        // A one-element array lets the lambda store the list, since a lambda may only read
        // effectively final locals.
        ListView[] list = new ListView[1];
        // The list is looked up again on each check and must hold CM items, so the wait does not
        // end on the PM list still on screen.
        StandIn.await(() -> (list[0] = master.findViewById(android.R.id.list)).getAdapter() != null
                && list[0].getAdapter().getCount() == n && list[0].getAdapter().getItem(0) instanceof CMfragment.JazzArtist);
        return list[0];
    }

    /** Finds the asset by its code on the search screen, taps it, then a button of its actions. */
    private static Intent assetAction(ActivityAssetSearch search, String assetCode, int button) throws Exception {
        ListView list = search.findViewById(android.R.id.list);
        ((EditText) search.findViewById(R.id.inputSearch)).setText(assetCode);
        // Typing the code filters the search list; the wait ends when exactly one row is left and
        // it has that code.
        StandIn.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1
                && assetCode.equals(text(list.getAdapter().getView(0, null, list), R.id.txtAssetCode)));
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // Whatever the button, the started screen must be WorkOrder_New.
        return click(search, latest(), button, WorkOrder_New.class);
    }

    /** The row of a PM or CM work order, built by the list's adapter. */
    private static View row(ListView list, String woId) {
        // A null convertView makes the adapter build a new row, so nothing left from an earlier
        // row is asserted.
        return list.getAdapter().getView(position(list, woId), null, list);
    }

    private static int position(ListView list, String woId) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // An item that is not a PM item is read as a CM item; both expose the work order id as
            // woid.
            if (woId.equals(item instanceof PMfragment.JazzArtist ? ((PMfragment.JazzArtist) item).woid : ((CMfragment.JazzArtist) item).woid)) {
                return i;
            }
        }
        // No row with that id fails the test rather than returning a position.
        throw new AssertionError("no work order " + woId);
    }

    private static View childRow(ListView list, String assetId) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Child rows are matched by asset id, not work order id.
            if (assetId.equals(((PMChildActivities.JazzArtist) list.getAdapter().getItem(i)).assetid)) {
                return list.getAdapter().getView(i, null, list);
            }
        }
        throw new AssertionError("no child " + assetId);
    }

    /** Taps the work order's row and returns the dialog it opens. */
    private static AlertDialog tap(ListView list, String woId) {
        int i = position(list, woId);
        // The row's position is passed as both position and id.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        AlertDialog dialog = latest();
        // The dialog returned must be the one now on screen.
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** Clicks a visible button of the dialog; returns the screen it started, which must be that one. */
    private static Intent click(Activity host, AlertDialog dialog, int id, Class<?> screen) throws Exception {
        View button = dialog.findViewById(id);
        // A hidden button fails the test here, so a click cannot reach a button the user could not
        // see.
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        return started(host, screen);
    }

    /** The next screen started, passing over the permission requests the search screen makes. */
    private static Intent started(Activity host, Class<?> screen) throws Exception {
        Intent next = awaitNext(host);
        // The started intent must name the expected activity class.
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    private static AlertDialog submit(WorkOrder_New form) throws Exception {
        // Keeps the dialog on screen before the click, so the wait below ends only on a new dialog
        // that is showing, not on an older one such as the previous error.
        AlertDialog before = latest();
        form.findViewById(R.id.btn_service_request).performClick();
        StandIn.await(() -> latest() != before && latest().isShowing());
        return latest();
    }

    private static void assertInvalid(AlertDialog dialog, String message) {
        assertEquals("Invalid Entry", String.valueOf(shadowOf(dialog).getTitle()));
        assertEquals(message, shadowOf(dialog).getMessage().toString());
    }

    // ------------------------------------------------------------------ what the screens show, the queue, the server

    private static Button button(ViewGroup root, String label) {
        for (Button b : all(root, Button.class)) {
            // contentEquals compares the String with the button's CharSequence text.
            if (label.contentEquals(b.getText())) {
                return b;
            }
        }
        throw new AssertionError("no button " + label);
    }

    private static List<String> labels(PendingSubmissions queue) {
        List<String> labels = new ArrayList<>();
        // Collects the text of every TextView under the queue's layout, in the order all() returns
        // them.
        for (TextView t : all(queue.findViewById(R.id.rlInspection), TextView.class)) {
            labels.add(t.getText().toString());
        }
        return labels;
    }

    private static List<String> notifications() {
        List<String> texts = new ArrayList<>();
        // Reads the text of each notification the app posted.
        for (Notification n : shadowOf((NotificationManager) StandIn.app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            texts.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
        // Sorted in natural order, so the assertions do not depend on the order the sends
        // finished.
        texts.sort(null);
        return texts;
    }

    /** A PM inspection left in the queue, as the inspection form leaves it when it cannot send. */
    private static void queue(String user, String assetId, String woRecId) {
        // Writes the row straight into the app's database, so no screen is needed to queue it;
        // survey 11 is the one results("11") reads back.
        new DatabaseHandler(StandIn.app()).addInspectionResultsRow(
                new InspectionResultsMaster("96", user, "11", assetId, woRecId, "T3", "1011,^1013,900"));
    }

    /** The stand-in's saved results of a survey (its history page). */
    private JSONArray results(String surveyId) throws Exception {
        // Asks the server for the saved history of the survey whose id is given.
        try (InputStream in = new URL(server.url() + "HWGISSERVICE/Service1.svc/GetInspectionResultsHistory?member_key=ACME-7F3A&inspection_id="
                + surveyId).openStream()) {
            // The stream is closed by try-with-resources, and the body is read as UTF-8 and parsed
            // for its Results array.
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("Results");
        }
    }
}
