/*
 * Drives the app's photo flows end to end under Robolectric, against a server started fresh for
 * each test. An asset with no survey opens an inspection form, which hands over to the photo
 * screen. There a photo is either taken or opened from the grid of earlier uploads, then marked
 * with conditions and saved. Saving makes a work order whose tile opens that order's photo screen.
 * Every step builds the next activity from the intent the previous one started, so the taps must
 * run in the order shown. setUp and tearDown share the server and the VM policy that was in force
 * before each test.
 */
package com.caltelor.assets.inspection;

import static com.caltelor.assets.InspectionJobsTest.action;
import static com.caltelor.assets.InspectionJobsTest.inspectionOf;
import static com.caltelor.assets.InspectionJobsTest.installCamera;
import static com.caltelor.assets.InspectionJobsTest.started;
import static com.caltelor.assets.InspectionJobsTest.takePicture;
import static com.caltelor.assets.InspectionJobsTest.tap;
import static com.caltelor.assets.InspectionJobsTest.writeJpeg;
import static com.caltelor.assets.StandIn.latest;
import static com.caltelor.assets.StandIn.mainScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.StrictMode;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.caltelor.assets.InspectionForm;
import com.caltelor.assets.R;
import com.caltelor.assets.StandIn;
import com.caltelor.assets.standin.StandInServer;
import com.caltelor.assets.tasks.UploadPhotoTask_a;
import com.caltelor.assets.upload.UploadActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** Photos: an asset's photo screen, conditions marked on a photo, the asset's work orders, photos of a record. */
@RunWith(RobolectricTestRunner.class)
public class PhotoJobsTest {
    /**
     * Created in setUp and stopped in tearDown, so each test talks to its own running server.
     */
    private StandInServer server;
    /**
     * The VM policy saved before setUp tightened it; tearDown puts it back.
     */
    private StrictMode.VmPolicy policy;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        installCamera();
        // What Android sets for an app that targets N or later: a file:// URI handed to another app throws.
        policy = StrictMode.getVmPolicy();
        ReflectionHelpers.callStaticMethod(StrictMode.class, "enableDeathOnFileUriExposure");
    }

    @After
    public void tearDown() {
        // The policy is restored before the server stops, so it is back in place even if stopping
        // the server throws.
        StrictMode.setVmPolicy(policy);
        server.stop();
    }

    @Test
    public void assetWithoutSurveyShowsItsPhotosAndTakesANewOne() throws Exception {
        // The screen opens with one photo already uploaded, so the grid has an item at position 0.
        ActivityInspection photos = photoScreenWithAnEarlierPhoto();
        assertEquals("hpm_asset: 1003", photos.getSupportActionBar().getTitle());
        GridView grid = photos.findViewById(R.id.gridview);
        // getView with no convertView builds a tile directly. Waiting for its drawable proves the
        // earlier photo's image actually loaded.
        ImageView shown = (ImageView) grid.getAdapter().getView(0, null, grid);
        StandIn.await(() -> shown.getDrawable() != null);

        photos.findViewById(R.id.icn_attachment).performClick();
        takePicture(photos);
        // After the capture, the photo screen starts the marking screen. The image_path extra must
        // name a non-empty file, which shows the captured JPEG was written.
        Intent mark = started(photos, ActivityImageInspection.class);
        assertEquals("A-1003", mark.getStringExtra("asset_code"));
        assertTrue(new File(mark.getStringExtra("image_path")).length() > 0);
    }

    @Test
    public void conditionsMarkedOnAPhotoMakeAWorkOrderWhoseTileOpensItsPhotos() throws Exception {
        ActivityInspection photos = photoScreen(inspectionOf("A-1003"));
        photos.findViewById(R.id.icn_attachment).performClick();
        takePicture(photos);
        ActivityImageInspection mark = Robolectric.buildActivity(ActivityImageInspection.class,
                started(photos, ActivityImageInspection.class)).setup().get();
        // A single tap on llMinus must leave the rating text reading GOOD.
        mark.findViewById(R.id.llMinus).performClick();
        assertEquals("GOOD", ((TextView) mark.findViewById(R.id.txtRating)).getText().toString());
        markAndOpenTheWorkOrdersPhotos(mark, "Leak");
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes real files only, as a device does
    public void conditionsMarkedOnAPhotoFromTheGridMakeAWorkOrderForTheAssetWithThatPhoto() throws Exception {
        ActivityInspection photos = photoScreenWithAnEarlierPhoto();
        GridView grid = photos.findViewById(R.id.gridview);
        // Clicking grid position 0 opens the earlier upload in the marking screen, with no new
        // capture.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        ActivityImageInspection mark = Robolectric.buildActivity(ActivityImageInspection.class,
                started(photos, ActivityImageInspection.class)).setup().get();
        // With two conditions, the tile's second line must read "Leak, Vibration".
        markAndOpenTheWorkOrdersPhotos(mark, "Leak", "Vibration");
    }

    @Test
    public void photosOfARecordAreListedAndANewOneIsTakenOrPickedAndUploaded() throws Exception {
        Intent intent = action(mainScreen(), "A-1003", R.id.btnPhotoGallery);
        UploadActivity upload = Robolectric.buildActivity(UploadActivity.class, intent).setup().get();
        assertEquals("hpm_asset: 1003", upload.getSupportActionBar().getTitle());
        TextView count = upload.findViewById(R.id.txtPhotoCount);
        // Before any upload the count text is "No photos yet."; the wait ends only once the first
        // load has filled it.
        StandIn.await(() -> "No photos yet.".equals(count.getText().toString()));

        upload.findViewById(R.id.btnTakePhoto).performClick();
        // Without camera permission the first tap only asks for it. The shadow records that
        // request as a started ACTION_REQUEST_PERMISSIONS intent, and that intent is consumed
        // here.
        assertEquals(Manifest.permission.CAMERA, shadowOf(upload).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(upload).getNextStartedActivityForResult().intent.getAction());
        shadowOf(upload.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // With the permission now granted, the same button goes on to the camera.
        upload.findViewById(R.id.btnTakePhoto).performClick();
        takePicture(upload);
        // The capture is uploaded at once: the count moves to one and a toast confirms it.
        StandIn.await(() -> "1 photo(s)".equals(count.getText().toString()));
        assertEquals("Photo uploaded.", ShadowToast.getTextOfLatestToast());

        upload.findViewById(R.id.btnGallery).performClick();
        Intent pick = shadowOf(upload).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The test writes a JPEG into the cache and returns its file URI as the picker's result.
        // The receiving side reads this URI itself, so no file URI is handed out to another app.
        File picked = new File(StandIn.app().getCacheDir(), "picked.jpg");
        writeJpeg(StandIn.app(), Uri.fromFile(picked));
        shadowOf(upload).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The picked file is uploaded too, so the count and the grid both reach two.
        StandIn.await(() -> "2 photo(s)".equals(count.getText().toString()));
        assertEquals(2, ((GridView) upload.findViewById(R.id.gridview)).getAdapter().getCount());
    }

    /**
     * Taps the photo, ticks the conditions, saves; the asset's new work order 2104 holds them, and its tile opens the
     * marked photo.
     */
    private static void markAndOpenTheWorkOrdersPhotos(ActivityImageInspection mark, String... conditions) throws Exception {
        DrawImageView picture = mark.findViewById(R.id.SingleView);
        StandIn.await(() -> picture.getDrawable() != null);
        LinearLayout strip = mark.findViewById(R.id.llhsv);
        // The strip is empty until a marking has been saved as a work order.
        assertEquals(0, strip.getChildCount());

        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN on the picture, with equal down time and event time, is all that is
        // sent to open the conditions dialog.
        picture.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 120, 90, 0));
        StandIn.await(() -> latest() != null && "Select Conditions and Close".equals(String.valueOf(shadowOf(latest()).getTitle())));
        AlertDialog dialog = latest();
        ListView list = dialog.findViewById(R.id.listView1);
        // The dialog always offers four condition rows.
        assertEquals(4, list.getAdapter().getCount());
        // Conditions are matched on the exact checkbox text. A name with no matching row is
        // skipped, and the tile check below then fails.
        for (String condition : conditions) {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                CheckBox box = list.getAdapter().getView(i, null, list).findViewById(R.id.checkBox1);
                if (condition.contentEquals(box.getText())) {
                    box.performClick();
                }
            }
        }
        tap(dialog, DialogInterface.BUTTON_POSITIVE);

        // Saving adds exactly one tile, for the new work order.
        StandIn.await(() -> strip.getChildCount() == 1);
        ViewGroup tile = (ViewGroup) strip.getChildAt(0);
        // trim removes only the outer whitespace, so the four inner spaces and the bar must match
        // exactly.
        assertEquals("2104    |", ((TextView) tile.getChildAt(0)).getText().toString().trim());
        // The ticked conditions are listed in the order given, joined by a comma and a space.
        assertEquals(String.join(", ", conditions), ((TextView) tile.getChildAt(1)).getText().toString().trim());

        tile.performClick();
        Intent woPhotos = started(mark, UploadActivity.class);
        // The tile opens the photos of work order 2104 under module WO, not the asset's photos.
        assertEquals("2104", woPhotos.getStringExtra("wosoid"));
        assertEquals("WO", woPhotos.getStringExtra("module"));
        UploadActivity upload = Robolectric.buildActivity(UploadActivity.class, woPhotos).setup().get();
        TextView count = upload.findViewById(R.id.txtPhotoCount);
        // The marked photo was attached to the order, so its photo screen counts one.
        StandIn.await(() -> "1 photo(s)".equals(count.getText().toString()));
    }

    /** The photo screen of A-1003 after an earlier photo of it was sent the way the app sends its photos. */
    private static ActivityInspection photoScreenWithAnEarlierPhoto() throws Exception {
        Intent intent = inspectionOf("A-1003");
        File earlier = new File(StandIn.app().getCacheDir(), "earlier.jpg");
        writeJpeg(StandIn.app(), Uri.fromFile(earlier));
        // A one-slot array lets the listener lambda hand its result out of the callback.
        String[] uploaded = new String[1];
        // Uploads the JPEG for module hpm_asset, record 1003, through the same task the app uses.
        // Its result string is only waited for, never checked.
        UploadPhotoTask_a upload = new UploadPhotoTask_a(StandIn.app(), earlier.getPath(), "earlier.jpg", "", "hpm_asset", "1003");
        upload.setOnSelectedListener(result -> uploaded[0] = result);
        upload.execute();
        StandIn.await(() -> uploaded[0] != null);
        // The photo screen is built only after the upload has finished, so its first listing
        // already holds the photo.
        ActivityInspection photos = photoScreen(intent);
        GridView grid = photos.findViewById(R.id.gridview);
        // Waits until the grid holds exactly one item; a second item would keep it waiting.
        StandIn.await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
        return photos;
    }

    /** A-1003 (a motor) has no survey for its class, category or process: the form hands over to the photo screen. */
    private static ActivityInspection photoScreen(Intent inspection) throws Exception {
        InspectionForm form = Robolectric.buildActivity(InspectionForm.class, inspection).setup().get();
        // The form finishes itself when it has no survey to show. The photo screen is then built
        // from the intent the form started.
        StandIn.await(form::isFinishing);
        return Robolectric.buildActivity(ActivityInspection.class, started(form, ActivityInspection.class)).setup().get();
    }
}
