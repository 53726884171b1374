/*
 * Drives the inspection form end to end under Robolectric against a StandInServer started fresh
 * for every test. Each test reaches the form the way a user does: login, then the asset search or
 * the PM list, then the Inspection button of the action dialog. The helpers then run in a fixed
 * order: a navigation helper yields the form's intent, pickSurvey answers the survey picker,
 * submit confirms the save and returns the dialog that answers, and tap moves a dialog on. The
 * form's server calls finish off the main thread, so checks on their results go through
 * StandIn.await. Saved answers are checked through a later form's last values, and offline saves
 * in the device's survey_results_master table.
 */
package com.caltelor.assets;

import static com.caltelor.assets.StandIn.all;
import static com.caltelor.assets.StandIn.latest;
import static com.caltelor.assets.StandIn.mainScreen;
import static com.caltelor.assets.StandIn.queued;
import static com.caltelor.assets.StandIn.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.caltelor.assets.db.DatabaseHandler;
import com.caltelor.assets.db.InspectionResultsMaster;
import com.caltelor.assets.standin.StandInServer;
import com.caltelor.assets.tasks.GetInspections_a;
import com.caltelor.assets.upload.UploadActivity;
import com.caltelor.assets.workorders.WorkOrderMaster;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/** The inspection form: for an asset, for a PM task, its last values, its save rules. */
@RunWith(RobolectricTestRunner.class)
public class InspectionJobsTest {
    /**
     * One server per test, so the ids it hands out start over each time, and every test's first
     * save answers #5002.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        // start also writes the server's address into the app's settings, so it has to run before
        // any screen is built.
        server = StandIn.start();
        // Registered before each test because the attachment icon starts an image-capture intent,
        // which takePicture expects to find recorded as started for a result.
        installCamera();
    }

    @After
    public void tearDown() {
        // Stopping the server lets the next setUp start again from the seed.
        server.stop();
    }

    @Test
    public void inspectAssetPicksTheSurveyOfItsClassAndSavesAnswersAndPhoto() throws Exception {
        // Each navigation logs in anew and returns the intent the asset's action dialog started.
        Intent intent = inspectionOf("A-1001");
        InspectionForm form = Robolectric.buildActivity(InspectionForm.class, intent).setup().get();
        // For an asset the form first shows a picker of the surveys of its class, and the chosen
        // name becomes the action bar title.
        pickSurvey("Pump Inspection");
        assertEquals("Pump Inspection", form.getSupportActionBar().getTitle());
        // rlInspection holds the question views built from the chosen survey; the test finds them
        // by their shown text or by the order of the EditTexts, where index 0 is the number and 1
        // the notes.
        ViewGroup questions = form.findViewById(R.id.rlInspection);
        ((CompoundButton) withText(questions, "Fair")).setChecked(true);
        ((CompoundButton) withText(questions, "Leak")).setChecked(true);
        // The pressure (a number) is left blank.
        all(questions, EditText.class).get(1).setText("Packing replaced");

        // The attachment icon starts the capture for a result; takePicture plays the camera's
        // part, after which the count line reads 1.
        form.findViewById(R.id.icn_attachment).performClick();
        takePicture(form);
        assertEquals("Total Attachments: 1", ((TextView) form.findViewById(R.id.txt_attachments)).getText().toString());

        // The server's reply id for the first save on a fresh server, 5002, appears in the success
        // message.
        AlertDialog done = submit(form);
        assertEquals("Inspection #5002 Saved Successfully.", shadowOf(done).getMessage().toString());
        // The positive button of the success dialog starts UploadActivity with the saved id as
        // wosoid, so the photo attaches to that inspection.
        tap(done, DialogInterface.BUTTON_POSITIVE);
        // started passes over the capture intent recorded earlier, which names no UploadActivity.
        Intent photos = started(form, UploadActivity.class);
        assertEquals("5002", photos.getStringExtra("wosoid"));
        UploadActivity upload = Robolectric.buildActivity(UploadActivity.class, photos).setup().get();
        TextView count = upload.findViewById(R.id.txtPhotoCount);
        // The upload screen counts its photos in the background, hence the wait on its label.
        StandIn.await(() -> "1 photo(s)".equals(count.getText().toString()));

        // The answers as saved: the next form of the asset loads them as its last values, the blank number blank.
        InspectionForm next = Robolectric.buildActivity(InspectionForm.class, intent).setup().get();
        pickSurvey("Pump Inspection");
        ViewGroup saved = next.findViewById(R.id.rlInspection);
        // Checking the box fetches the newest saved result of this asset and survey; the fields
        // fill in later, so the test waits on the notes text before reading the buttons.
        loadLastValues(next);
        StandIn.await(() -> "Packing replaced".equals(all(saved, EditText.class).get(1).getText().toString()));
        assertTrue(((CompoundButton) withText(saved, "Fair")).isChecked());
        assertTrue(((CompoundButton) withText(saved, "Leak")).isChecked());
        assertFalse(((CompoundButton) withText(saved, "Noise")).isChecked());
        assertEquals("", all(saved, EditText.class).get(0).getText().toString());
    }

    @Test
    public void inspectPmTaskShowsTheSurveyOfItsTaskAndSaves() throws Exception {
        Intent intent = pmInspectionOf("2001");
        InspectionForm form = Robolectric.buildActivity(InspectionForm.class, intent).setup().get();
        // A PM task needs no picker: the form opens straight on the task's survey and adds the
        // work order number to the title.
        assertEquals("Quarterly Pump PM | WO#2001", form.getSupportActionBar().getTitle());
        ViewGroup questions = form.findViewById(R.id.rlInspection);
        // Asserted before any input, so this box is shown checked from the start.
        assertTrue(((CheckBox) withText(questions, "Lubricated bearings")).isChecked());
        all(questions, EditText.class).get(0).setText("1200");
        // The same id as in the asset test, because this test's server also starts from the seed.
        assertEquals("Inspection #5002 Saved Successfully.", shadowOf(submit(form)).getMessage().toString());
    }

    @Test
    public void loadLastValuesFillsTheNewestResultOrSaysNoResults() throws Exception {
        Intent intent = inspectionOf("A-1001");
        InspectionForm form = Robolectric.buildActivity(InspectionForm.class, intent).setup().get();
        pickSurvey("Pump Inspection");
        ViewGroup questions = form.findViewById(R.id.rlInspection);
        loadLastValues(form);
        // The seed's newest result for A-1001 and Pump Inspection holds 62, Good, Noise and a
        // note; waiting on the number covers the other fields, which are checked right after.
        StandIn.await(() -> "62".equals(all(questions, EditText.class).get(0).getText().toString()));
        assertTrue(((CompoundButton) withText(questions, "Good")).isChecked());
        assertTrue(((CompoundButton) withText(questions, "Noise")).isChecked());
        assertFalse(((CompoundButton) withText(questions, "Leak")).isChecked());
        assertEquals("Minor noise at start-up", all(questions, EditText.class).get(1).getText().toString());

        // A second form from the same intent opens its own picker, which pickSurvey takes as the
        // latest dialog.
        InspectionForm other = Robolectric.buildActivity(InspectionForm.class, intent).setup().get();
        pickSurvey("Pump Vibration Check");
        loadLastValues(other);
        // A survey with no saved result fills nothing and shows a dialog titled "No Results".
        StandIn.await(() -> "No Results".equals(String.valueOf(shadowOf(latest()).getTitle())));
    }

    @Test
    public void formNeedsACrewAndAnAnswer() throws Exception {
        // A-1006 (a valve) has no survey for its class: the server names the one of its category.
        ActivityAssetSearch search = mainScreen();
        // Built from the search screen directly, as inspectionOf does, so the same screen can
        // serve the second form below.
        InspectionForm form = Robolectric.buildActivity(InspectionForm.class, action(search, "A-1006", R.id.btnInspection)).setup().get();
        // The title ends at "WO#" with nothing after it, since an asset inspection carries no work
        // order; the survey name comes from the server, hence the wait.
        StandIn.await(() -> "Pumping Area Checklist | WO#".equals(String.valueOf(form.getSupportActionBar().getTitle())));
        // Submitting with no answer is refused with "Nothing to Save", and its negative button
        // leaves the form open.
        AlertDialog refused = submit(form);
        assertEquals("Nothing to Save", String.valueOf(shadowOf(refused).getTitle()));
        tap(refused, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(form.isFinishing());

        // An empty crew id, written with commit so it is stored before the next form reads it.
        StandIn.app().getSharedPreferences("login_data", Context.MODE_PRIVATE).edit().putString("crew_id", "").commit();
        InspectionForm noCrew = Robolectric.buildActivity(InspectionForm.class, action(search, "A-1001", R.id.btnInspection)).setup().get();
        // The crew check runs while the form is set up: its dialog is already the latest, and its
        // negative button closes the form.
        AlertDialog blocked = latest();
        assertEquals("Invalid Crew", String.valueOf(shadowOf(blocked).getTitle()));
        tap(blocked, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(noCrew.isFinishing());
    }

    @Test
    public void offlineSaveIsQueuedAndTheNextSaveOfThatWorkOrderIsRefused() throws Exception {
        Intent intent = pmInspectionOf("2001");
        InspectionForm form = Robolectric.buildActivity(InspectionForm.class, intent).setup().get();
        ConnectivityManager cm = (ConnectivityManager) StandIn.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the connectivity shadow reports being offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        AlertDialog offline = submit(form);
        // Offline, the save lands in survey_results_master (queued counts its rows) and the dialog
        // says so; its negative button closes the form.
        assertEquals("Connectivity", String.valueOf(shadowOf(offline).getTitle()));
        assertEquals(1, queued());
        tap(offline, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(form.isFinishing());

        InspectionForm again = Robolectric.buildActivity(InspectionForm.class, intent).setup().get();
        // A second save of work order 2001 while its first still waits in the queue is refused,
        // and the queue keeps its single row.
        assertEquals("Possible Duplication", String.valueOf(shadowOf(submit(again)).getTitle()));
        assertEquals(1, queued());
    }

    @Test
    public void anOnlineSaveSendsItsOwnFormWhileAnEarlierOneWaitsInTheQueue() throws Exception {
        InspectionForm form = Robolectric.buildActivity(InspectionForm.class, inspectionOf("A-1001")).setup().get();
        pickSurvey("Pump Inspection");
        ((CompoundButton) withText(form.findViewById(R.id.rlInspection), "Fair")).setChecked(true);
        // A queued row of another work order, whose wo_rec_id is 77, is in place before the online
        // save.
        new DatabaseHandler(StandIn.app()).addInspectionResultsRow(
                new InspectionResultsMaster("96", "JSMITH", "11", "1003", "77", "T3", "1011"));
        assertEquals("Inspection #5002 Saved Successfully.", shadowOf(submit(form)).getMessage().toString());
        // After the online save the table still holds only that row: the online form does not go
        // into the queue, and the queued row stays where it was.
        try (Cursor c = new DatabaseHandler(StandIn.app()).getReadableDatabase().rawQuery("SELECT wo_rec_id FROM survey_results_master", null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("77", c.getString(0));
        }
    }

    @Test
    public void surveysOfAnAssetClassAreAllStored() throws Exception {
        Activity search = mainScreen();
        // The task writes into survey_master, so the tables must exist first.
        new DatabaseHandler(search).createTables();
        String[] reported = new String[1];
        // GetInspections_a fetches the surveys of asset class 1 and calls back with an id when
        // done; the array lets the lambda pass that id out, and its turning non-null marks
        // completion.
        new GetInspections_a(search, "1", id -> reported[0] = id).execute();
        StandIn.await(() -> reported[0] != null);
        List<String> stored = new ArrayList<>();
        try (Cursor c = new DatabaseHandler(search).getReadableDatabase()
                .rawQuery("SELECT survey_id_PK FROM survey_master WHERE asset_class_id = ? ORDER BY survey_id_PK", new String[] {"1"})) {
            while (c.moveToNext()) {
                stored.add(c.getString(0));
            }
        }
        // Class 1 has two surveys, 10 and 14, and both rows are kept; ordering by id keeps the
        // comparison stable.
        assertEquals(List.of("10", "14"), stored);
    }

    // ------------------------------------------------------------------ the app's ways in, and the devices

    /** Logs in, finds the asset by its code on the main screen, taps it and then Inspection in its actions. */
    public static Intent inspectionOf(String assetCode) throws Exception {
        return action(mainScreen(), assetCode, R.id.btnInspection);
    }

    /** Logs in, opens the PM list from the main screen, taps the work order and then Inspection in its actions. */
    static Intent pmInspectionOf(String woId) throws Exception {
        ActivityAssetSearch search = mainScreen();
        // The PM list button starts WorkOrderMaster, which is built from the intent taken off the
        // search screen's shadow.
        search.findViewById(R.id.btn_pmlist).performClick();
        WorkOrderMaster pms = Robolectric.buildActivity(WorkOrderMaster.class, shadowOf(search).getNextStartedActivity()).setup().get();
        ListView list = pms.findViewById(android.R.id.list);
        // The work order list loads from the server in the background.
        StandIn.await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        int row = 0;
        // Rows are matched on their woid field, read through field(); the work order must be in
        // the list, as the loop stops only on a match.
        while (!woId.equals(field(list.getAdapter().getItem(row), "woid"))) {
            row++;
        }
        // The row click opens the work order's action dialog, the latest one, whose Inspection
        // button starts the form from WorkOrderMaster.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        latest().findViewById(R.id.btnInspection).performClick();
        return shadowOf(pms).getNextStartedActivity();
    }

    /** The intent of the screen that one button of the asset's action dialog starts. */
    public static Intent action(ActivityAssetSearch search, String assetCode, int button) throws Exception {
        ListView list = search.findViewById(android.R.id.list);
        ((EditText) search.findViewById(R.id.inputSearch)).setText(assetCode);
        // Setting the search text filters the list in the background; the wait asks for exactly
        // one row showing that code, so a list that is still filtering is never clicked.
        StandIn.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1
                && assetCode.equals(((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.txtAssetCode)).getText().toString()));
        // Clicking the only row opens the asset's action dialog, whose given button starts the
        // next screen.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        latest().findViewById(button).performClick();
        return shadowOf(search).getNextStartedActivity();
    }

    /** The next screen the activity started, passing over the ones started for a result (the camera). */
    public static Intent started(Activity activity, Class<?> screen) {
        Intent next;
        do {
            next = shadowOf(activity).getNextStartedActivity();
        } while (next != null && (next.getComponent() == null || !screen.getName().equals(next.getComponent().getClassName())));
        return next;
    }

    /**
     * A camera app on the device, which answers ACTION_IMAGE_CAPTURE. Also makes the FileProvider, which keeps its
     * folders in a static cache, forget those of an earlier test's sandbox.
     */
    public static void installCamera() {
        // Without clearing, getUriForFile would resolve against the folders cached for an earlier
        // test's sandbox.
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // The package manager only needs a package and an activity name to answer the capture
        // intent with this ResolveInfo.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.android.camera2";
        camera.activityInfo.name = "com.android.camera.CaptureActivity";
        shadowOf(StandIn.app().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    /** The camera app's part: writes a JPEG where the capture intent asked, then Android hands back RESULT_OK. */
    public static void takePicture(Activity activity) throws Exception {
        // Taking the record for a result also proves the capture intent was started that way.
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The JPEG is written to the EXTRA_OUTPUT URI the form supplied, so the form finds the
        // file where it asked for it.
        writeJpeg(activity, capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // receiveResult calls the form's onActivityResult with RESULT_OK and no data intent, as
        // the picture is already in place.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
        // One await pass runs whatever the result posted to the main looper.
        StandIn.await(() -> true);
    }

    public static void writeJpeg(Context context, Uri where) throws Exception {
        // A 320 by 240 bitmap in one solid colour is enough for a readable JPEG at quality 90.
        Bitmap picture = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(40, 90, 160));
        try (OutputStream out = context.getContentResolver().openOutputStream(where)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** Taps the named survey in the form's "Select an Inspection" picker. */
    private static void pickSurvey(String name) throws Exception {
        AlertDialog picker = latest();
        assertEquals("Select an Inspection", String.valueOf(shadowOf(picker).getTitle()));
        // The picker's list is the first child of the dialog's custom view container.
        ListView surveys = (ListView) ((ViewGroup) picker.findViewById(android.R.id.custom)).getChildAt(0);
        // Every entry equal to the name is clicked; if none matches, nothing is clicked and no
        // error is raised here.
        for (int i = 0; i < surveys.getAdapter().getCount(); i++) {
            if (name.equals(surveys.getAdapter().getItem(i))) {
                surveys.performItemClick(surveys.getAdapter().getView(i, null, surveys), i, i);
            }
        }
        StandIn.await(() -> true);
    }

    /** Save, "Yes"; returns the dialog that answers. */
    private static AlertDialog submit(InspectionForm form) throws Exception {
        // The save button asks for confirmation first, and its message is checked so the tap goes
        // to the right dialog.
        form.findViewById(R.id.btnSave).performClick();
        AlertDialog confirm = latest();
        assertEquals("Submit Inspection Data?", shadowOf(confirm).getMessage().toString());
        tap(confirm, DialogInterface.BUTTON_POSITIVE);
        // The answer counts once a newer dialog is the latest and its title is not the empty
        // string; a null title reads "null" through String.valueOf and passes.
        StandIn.await(() -> latest() != confirm && !"".equals(String.valueOf(shadowOf(latest()).getTitle())));
        return latest();
    }

    /** A dialog button's click reaches its listener through the main looper. */
    public static void tap(AlertDialog dialog, int button) throws Exception {
        dialog.getButton(button).performClick();
        // A condition that is already true makes await a single idle pass.
        StandIn.await(() -> true);
    }

    /**
     * Checking the box is what starts the last-values load; callers wait on the fields afterwards.
     */
    private static void loadLastValues(InspectionForm form) {
        ((CheckBox) form.findViewById(R.id.cbGetLastValuesInspection)).setChecked(true);
    }

    private static String field(Object row, String name) throws Exception {
        // getField finds public fields only, so the row class must declare the field public; its
        // value is cast to String.
        return (String) row.getClass().getField(name).get(row);
    }
}
