/*
 * Runs the inspection screen for one job and asset. It reads the job, module and asset extras and
 * the stored login and membership preferences, shows the job's existing images in a grid, and lets
 * the user photograph a new one. The getImages task posts the member key, module and job ID to the
 * web service and turns each returned image_url/root_url pair into a full URL. Those URLs go both
 * into the static imageIDs array and into the login_data preferences under job ID plus position,
 * where the grid's click handler reads them back. A successful camera capture hands its file path
 * and name to ActivityImageInspection. The upload fields survive recreation through the
 * saved-instance Bundle and are written to the uploads database by saveState on pause.
 */
package com.caltelor.assets.inspection;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.caltelor.assets.R;
import com.caltelor.assets.tasks.UploadPhotoTask;
import com.caltelor.assets.upload.ImageProcessor;
import com.caltelor.assets.upload.ImageUploader;
import com.caltelor.assets.upload.PhotoGalleryAdapter;
import com.caltelor.assets.upload.UploadsDbAdapter;
import com.caltelor.assets.util.RestClient;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.params.HttpConnectionParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements UploadPhotoTask.OnUploadPhotoCompleted1 so an upload task can hand its result string
 * back to this screen, which then refreshes the grid.
 */
public class ActivityInspection extends AppCompatActivity implements UploadPhotoTask.OnUploadPhotoCompleted1{

    /**
     * Full URLs of the job's images in grid order, rebuilt by getImages and handed to
     * PhotoGalleryAdapter. Being static, it is shared by every instance of this activity.
     */
    public static String[] imageIDs;

    private ImageView imgtask;
    /**
     * Content URI of the latest camera target or gallery pick. For a capture it points into the
     * app's images folder through the FileProvider.
     */
    private Uri imageUri;
    private TextView mGreeting;
    private GridView gridview;

    String sServiceType;
    private LinearLayout lnUploadedImages;
    String sJobCode;
    private String lRootUrl2;
    String sFinalFileName;

    private String woid;
    String sPath;

    private String sJobID;
    private String sModule;
    private String asset_desc;
    private String asset_code;
    private String asset_id;

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult, so the two
     * must stay distinct.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 1;
    private static final int ACTIVITY_PICK_IMAGE = 2;


    /**
     * Set to true by decodeIntent only when a shared stream URI yields a MIME type and path.
     */
    private boolean mIntentOk;
    private String mImageURL;
    private String mComment;
    private String mMimeType;
    private String mFilePath;
    private String mUploadDate;
    private byte[] mThumbnail;

    private NfcAdapter mNfcAdapter;
    /**
     * Row ID of this upload in the uploads database. Null means not stored yet, so saveState
     * inserts rather than updates.
     */
    private Long mUploadRowId;

    private UploadsDbAdapter mDbHelper;

    private TextView mFilePathTextView;
    private TextView mImageURLTextView;
    private EditText mCommentEditText;
    private TextView mMimeTypeTextView;
    private TextView mUploadDateTextView;

    Context mContext = this;

    private ImageButton mTakePicButton;
    private Button mGalleryButton;
    private Button mConfirmButton;
    private Button mUploadImageButton;
    private Button mShareButton;
    private ImageView mThumbnailView;
    private Intent mIntent;

    /**
     * Filled from the login_data and membership_data preferences in onCreate. Being static, they
     * are shared across instances, and each onCreate overwrites them.
     */
    static String userName, memberKey, userCode, member_url_executive,memberID,employeeID;

    private Exception ex;

    private ProgressBar mProgress;
    private TextView mtxtListHeader;
    /**
     * Absolute path of the image being worked on. generateThumbnail does nothing while it is null.
     */
    private String fullImagePath;
    String mCurrentPhotoPath;
    String sRecSource;
    String sURL;


    /**
     * Failure categories mapped from exceptions in the upload task. errorDialogue picks a title
     * and message resource for each one.
     */
    public enum Error {
        FILE_NOT_FOUND, HOST_NOT_FOUND, NETWORK, BAD_URL, BAD_INTENT
    }

    @Override
    public void onBackPressed()
    {
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle arrow click here
        if (item.getItemId() == android.R.id.home) {
            finish(); // close this activity and return to the previous activity (if there is any)
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Extras are optional. Without them every job and asset field stays null, and initUI's
        // title concatenation then shows the literal text null.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            sServiceType= extras.getString("servicetype");
            sJobCode = extras.getString("jobcode");
            sRecSource = extras.getString("recsource");
            sJobID = extras.getString("wosoid");
            sModule = extras.getString("module");
            sURL = extras.getString("url");
            asset_id = extras.getString("asset_id");
            asset_code = extras.getString("asset_code");
            asset_desc = extras.getString("asset_desc");
        }

        SharedPreferences userPrefs = getSharedPreferences("login_data", MODE_PRIVATE);
        userCode = userPrefs.getString("userCode", null);
        memberKey = userPrefs.getString("memberKey", null);
        memberID = userPrefs.getString("memberID", null);
        employeeID = userPrefs.getString("employeeID", null);
        userName = userPrefs.getString("userName", null);

        SharedPreferences memberPrefs = getSharedPreferences("membership_data", MODE_PRIVATE);
        member_url_executive = memberPrefs.getString("member_url_executive", null);

        mComment = "";
        if (savedInstanceState != null){
            Log.d("onCreate", "got saved instance state");
            mImageURL = savedInstanceState.getString("mImageURL");
            mFilePath = savedInstanceState.getString("mFilePath");
            mMimeType = savedInstanceState.getString("mMimeType");
            // A Bundle cannot hold a null Long, so onSaveInstanceState leaves the key out when
            // there is no row. getLong then returns 0, which is mapped back to null here.
            mUploadRowId = (Long) savedInstanceState.getLong("mUploadId");
            if (mUploadRowId == 0){
                mUploadRowId = null;
            }
            mComment = savedInstanceState.getString("mComment");
            mUploadDate = savedInstanceState.getString("mUploadDate");
            mThumbnail = savedInstanceState.getByteArray("mThumbnail");
            fullImagePath = savedInstanceState.getString("fullImagePath");
            sFinalFileName = savedInstanceState.getString("sFinalFileName");
        }

        mIntent = getIntent();
        // A row ID restored from the Bundle takes precedence. Only without one is the launching
        // intent's _id extra used, and without that the upload stays unstored.
        if (mUploadRowId == null){
            Log.d("onCreate", "no mUploadRowId, tring to get it from the intent");
            Bundle intentExtras = mIntent.getExtras();
            mUploadRowId = (intentExtras != null && intentExtras.containsKey("_id"))? intentExtras.getLong("_id") : null;
        }


        // The layout must be set before the findViewById calls below, which would otherwise return
        // null.
        setContentView(R.layout.inspection_form_assessment);

        initUI();

        // The button must be looked up before setupGuiElements attaches its click listener.
        mTakePicButton = (ImageButton) findViewById(R.id.icn_attachment);
        setupGuiElements();

        gridview = (GridView) findViewById(R.id.gridview);
        // Loads the job's existing images asynchronously; the grid stays empty until the request
        // returns.
        new getImages(getBaseContext()).execute();
    }

    private void initUI()
    {
        // Needs a theme with an action bar, since getSupportActionBar returns null otherwise. The
        // title joins module and job ID, e.g. CM and 42 give "CM: 42".
        ActivityCompat.invalidateOptionsMenu(this);
        ActionBar actionbar = getSupportActionBar();
        actionbar.setTitle(sModule +  ": " + sJobID);
        actionbar.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Persists the current upload only once a URL exists. The first call inserts a row and keeps
     * its ID, and later calls update just the comment.
     */
    private void saveState() {
        String class_name = "saveState";
        if (mImageURL != null){
            Log.d(class_name, "mImageURL: " + mImageURL);
            if (mUploadRowId == null){
                Log.d(class_name, "stored new upload");
                // The thumbnail task started here finishes later on the main thread, so
                // createUpload receives whatever mThumbnail holds at this moment.
                generateThumbnail();
                mUploadRowId = mDbHelper.createUpload(mImageURL, mFilePath, mMimeType,
                        mThumbnail, mComment);
            } else {
                Log.d(class_name, "mUploadRowId: " + mUploadRowId);
                mDbHelper.updateCommentOnUpload(mUploadRowId, mComment);
                Log.d(class_name, "update comment");
            }
        } else {
            Log.d(class_name, "mImageURL: null, nothing to be done");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.d("persistance", "onSaveInstanceState");
        // The database write is attempted only while the helper exists; onDestroy closes it and
        // sets it to null.
        if (mDbHelper != null){
            Log.d("persistance", "onSaveInstanceState, savestate.");
            saveState();
        }
        // Only the URL is guarded. The other keys are stored even when null, and getString reads
        // them back as null in onCreate.
        if (mImageURL != null){
            outState.putString("mImageURL", mImageURL);
        }
        outState.putString("mMimeType", mMimeType);
        outState.putString("mFilePath", mFilePath);
        if (mUploadRowId != null){
            outState.putLong("mUploadId", mUploadRowId);
        }
        outState.putString("mComment", mComment);
        outState.putByteArray("mThumbnail", mThumbnail);
        outState.putString("mUploadDate", mUploadDate);
        outState.putString("fullImagePath", fullImagePath);
        outState.putString("sFinalFileName", sFinalFileName);
    }

    @Override
    protected void onDestroy() {
        Log.d("persistance", "onDestroy");
        super.onDestroy();
        // Clearing the reference after closing lets onSaveInstanceState see that the database is
        // no longer available.
        if (mDbHelper != null){
            mDbHelper.close();
            mDbHelper = null;
        }
    }

    @Override
    protected void onPause() {
        Log.d("persistance", "onPause");
        // Runs on every pause, so the upload row and comment are written whenever the activity
        // leaves the foreground.
        saveState();
        super.onPause();
    }

    /**
     * Used for debugging mostly.
     *
     * @param e any exception, if available
     * @param error an error code
     */
    protected void errorDialogue(Exception e, Error error){
        ex = e;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        Log.d("errorDialogue", "error: " + error.toString(), e);
        // Each Error value has its own title and message resources. The default branch covers any
        // enum value without a case here.
        switch (error){
            case HOST_NOT_FOUND:
                builder.setTitle(R.string.errorTitleHostNotFound);
                builder.setMessage(R.string.errorMessageHostNotFound);
                break;
            case NETWORK:
                builder.setTitle(R.string.errorTitleNetwork);
                builder.setMessage(R.string.errorMessageNetwork);
                break;
            case FILE_NOT_FOUND:
                builder.setTitle(R.string.errorTitleFileNotFound);
                builder.setMessage(R.string.errorMessageFileNotFound);
                break;
            case BAD_URL:
                builder.setTitle(R.string.errorTitleBadURL);
                builder.setMessage(R.string.errorMessageBadURL);
                break;
            case BAD_INTENT:
                builder.setTitle(R.string.errorTitleBadIntent);
                builder.setMessage(R.string.errorMessageBadIntent);
                break;
            default:
                builder.setTitle(R.string.errorTitle);
                builder.setMessage(R.string.errorMessage);
                break;
        }
        // With an exception the dialog shows yes and no buttons; the yes handler is empty and no
        // has no listener, so both just dismiss it. Without an exception it shows a single Ok
        // button.
        if (e != null){
            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.setNegativeButton(android.R.string.no, null);
        } else {
            builder.setNeutralButton("Ok", null);
        }
        builder.show();
    }

    /**
     * Opens an email chooser pre-filled with the support address resource, a fixed CC address, the
     * given body, and the app name put in front of the subject.
     */
    private void sendError(String subject, String body){
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("plain/text");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { getString(R.string.support_email) });
        emailIntent.putExtra(android.content.Intent.EXTRA_CC, "cc-support@vendor.example"  );
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " " + subject);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
        startActivity(Intent.createChooser(emailIntent, getString(R.string.errorSendAction)));
    }

    /**
     * Reloads every upload field from the database row for mUploadRowId, and does nothing without
     * a row ID. startManagingCursor ties the cursor's lifetime to this activity.
     */
    private void fetchFromDb(){
        if (mUploadRowId != null){
            Cursor upload = mDbHelper.fetchUpload(mUploadRowId);
            startManagingCursor(upload);
            mComment = upload.getString(
                    upload.getColumnIndexOrThrow(
                            "comment"));
            mImageURL = upload.getString(
                    upload.getColumnIndexOrThrow(
                            "url"));
            mFilePath = upload.getString(
                    upload.getColumnIndexOrThrow(
                            "filename"));
            mMimeType = upload.getString(
                    upload.getColumnIndexOrThrow(
                            "mimetype"));
            mUploadDate = upload.getString(
                    upload.getColumnIndexOrThrow(
                            "upload_date"));
            mThumbnail = upload.getBlob(
                    upload.getColumnIndex(
                            "thumbnail"));
        }
    }

    /**
     * Shows the file path, plus either the decoded thumbnail bytes or the platform gallery icon
     * when there are none. Called after an upload and after thumbnail generation.
     */
    private void populateFields() {
        mFilePathTextView.setText(mFilePath);
        if (mThumbnail != null){
            mThumbnailView.setImageBitmap(BitmapFactory.decodeByteArray(mThumbnail, 0, mThumbnail.length));
        } else {
            mThumbnailView.setImageResource(android.R.drawable.ic_menu_gallery);
        }

    }

    private void generateThumbnail(){
        if (fullImagePath != null){
            new GenerateThumbnailTask().execute(fullImagePath);
        }
    }

    /**
     * Button states for the three phases. Empty enables only the gallery button. Processing
     * disables share and confirm and leaves the upload button as it is. Done enables share and
     * confirm and disables upload.
     */
    private void guiEmpty(){
        mGalleryButton.setEnabled(true);
        mShareButton.setEnabled(false);
        mConfirmButton.setEnabled(false);
        mUploadImageButton.setEnabled(false);
    }

    private void guiProcessing(){
        mGalleryButton.setEnabled(true);
        mShareButton.setEnabled(false);
        mConfirmButton.setEnabled(false);
    }

    private void guiDone(){
        mGalleryButton.setEnabled(true);
        mShareButton.setEnabled(true);
        mConfirmButton.setEnabled(true);
        mUploadImageButton.setEnabled(false);
        // Makes the URL shown in the text view tappable once an upload is done.
        Linkify.addLinks(mImageURLTextView, Linkify.ALL);
    }

    /**
     * Offers the uploaded image URL over NFC as a single URI record. Nothing is set up without an
     * NFC adapter or before a URL exists.
     */
    private void setupBeam(){
        if (mNfcAdapter != null){
            if (mImageURL != null){
                NdefMessage mNdefMessage = new NdefMessage(
                        new NdefRecord[] {NdefRecord.createUri(mImageURL)});
                mNfcAdapter.setNdefPushMessage(mNdefMessage, this);
            }
        }
    }

    private void setupGuiElements() {

        mTakePicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // If no app can handle ACTION_IMAGE_CAPTURE, the click does nothing.
                if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                    setResult(REQUEST_IMAGE_CAPTURE);

                    // An empty or null module becomes CM, and a null job ID becomes an empty
                    // string, so the file name never contains the text null.
                    if (("".equals(sModule)) || (sModule == null)) {
                        sModule = "CM";
                    }
                    if (("".equals(sJobID)) || (sJobID == null)) {
                        sJobID = "";
                    }
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
                    // The current time fills the pattern. For example, module CM and job 42 give
                    // IMG_CM42_ followed by the date, an underscore, the time and .jpg. Two
                    // captures within the same second would get the same name.
                    sFinalFileName = "IMG_" + sModule + sJobID + "_" + sdf.format(new Date()) + ".jpg";

                    // The app's own images folder, which the FileProvider below shares with the camera.
                    File myDirectory = getExternalFilesDir("images");
                    // Creates the folder on first use.
                    if (!myDirectory.isDirectory()) {
                        myDirectory.mkdirs();
                    }
                    File mFileTemp = null;

                    mFileTemp = new File(myDirectory, sFinalFileName);
                    // The absolute path is kept for onActivityResult and the thumbnail task, while
                    // the camera app only sees the content URI.
                    fullImagePath = mFileTemp.getAbsolutePath();
                    // The authority must match a FileProvider declared for the app; otherwise
                    // getUriForFile throws IllegalArgumentException.
                    imageUri = FileProvider.getUriForFile(ActivityInspection.this,
                            getApplicationContext().getPackageName() + ".profileimage.fileprovider", mFileTemp);

                    // With EXTRA_OUTPUT set, the camera writes the full-size image into that file
                    // instead of returning a small bitmap in the result.
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                    // Asks the media scanner to index the path; the completion callback does
                    // nothing.
                    MediaScannerConnection.scanFile(getBaseContext(), new String[]{fullImagePath}, null,
                            new MediaScannerConnection.OnScanCompletedListener() {
                                public void onScanCompleted(String path, Uri uri) {
                                }
                            });

                    startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);

                }
            }
        });

    }



    /**
     * Extracts the MIME type and file path from an ACTION_SEND share carrying an EXTRA_STREAM URI.
     * Another action, a missing stream, or a scheme other than content or file opens the
     * BAD_INTENT dialog and leaves mIntentOk unchanged.
     */
    private void decodeIntent() {
        Log.d("decodeIntent", "decoding...");
        if (Intent.ACTION_SEND.equals(mIntent.getAction())) {
            Bundle extras = mIntent.getExtras();
            if (extras.containsKey(Intent.EXTRA_STREAM)) {
                Uri uri = (Uri) extras.getParcelable(Intent.EXTRA_STREAM);
                String scheme = uri.getScheme();
                mMimeType = null;
                mFilePath = null;
                // For content URIs the path comes from the DATA column of the first row of the
                // provider query.
                if (scheme.equals(ContentResolver.SCHEME_CONTENT)) {
                    mMimeType = mIntent.getType();
                    Cursor cursor = getContentResolver().query(uri, null, null, null, null);
                    cursor.moveToFirst();
                    mFilePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA));
                    mIntentOk = true;
                } else if (scheme.equals(ContentResolver.SCHEME_FILE)){
                    mMimeType = mIntent.getType();
                    mFilePath = uri.getPath();
                    mIntentOk = true;
                } else {
                    Log.d("decodeIntent", "no content scheme, is: " + scheme);
                    errorDialogue(null, Error.BAD_INTENT);
                }
            } else {
                Log.d("decodeIntent", "no EXTRA_STREAM");
                errorDialogue(null, Error.BAD_INTENT);
            }
        } else {
            Log.d("decodeIntent", "no ACTION_SEND");
            errorDialogue(null, Error.BAD_INTENT);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // This runs only for a successful capture. fullImagePath and sFinalFileName are
            // kept in the saved state, so they survive a recreated activity.
            case REQUEST_IMAGE_CAPTURE:
                if (resultCode != RESULT_OK) {
                    break;
                }
                // Here id is an empty String, while a grid click passes the position as an int, so
                // the receiver gets different types under the same key.
                Intent intent = new Intent(getApplicationContext(), ActivityImageInspection.class);
                intent.putExtra("id", "");
                intent.putExtra("image_path", fullImagePath);
                intent.putExtra("image_name", sFinalFileName);
                intent.putExtra("asset_code", asset_code);
                intent.putExtra("asset_id", asset_id);
                intent.putExtra("asset_desc", asset_desc);
                startActivity(intent);
        break;
        case ACTIVITY_PICK_IMAGE:
            // Any result other than OK, including CANCELED, shows the same gallery toast.
            switch (resultCode) {
                case RESULT_OK:
                    mUploadImageButton.setEnabled(true);
                    imageUri = data.getData();
                    // The picked URI is turned into a filesystem path so the name and absolute
                    // path can be shown and the thumbnail built.
                    File picture = new File(getRealPathFromURI(imageUri));

                    sFinalFileName = picture.getName();
                    fullImagePath = picture.getAbsolutePath();
                    mFilePathTextView.setText(fullImagePath);
                    generateThumbnail();
                    break;
                case RESULT_CANCELED:
                    Toast.makeText(this, getString(R.string.noGalleryToast), Toast.LENGTH_LONG).show();
                    break;
                default:
                    Toast.makeText(this, getString(R.string.noGalleryToast), Toast.LENGTH_LONG).show();
                    break;
            }
            break;
    }
}
    /**
     * Resolves a content URI to a file path through the DATA column of the first row. When the
     * query returns no cursor, the URI's own path is used, e.g. a file URI for /data/a.jpg yields
     * /data/a.jpg.
     */
    private String getRealPathFromURI(Uri contentUri) {
        String res = null;
        Cursor cursor = getContentResolver().query(contentUri, null, null, null, null);
        if (cursor == null) {
            res = contentUri.getPath();
        } else {
            cursor.moveToFirst();
            int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            res = cursor.getString(column_index);
            cursor.close();
        }
        return res;
    }

    @Override
    public void OnUploadPhotoCompleted1(String result) {
        // The result is trimmed before the comparison, so SUCCESS followed by a newline still
        // counts as success; anything else shows the error toast.
        if (!result.trim().equals("SUCCESS")) {
            Toast.makeText(this, "An error has occurred while uploading your photo. Please try again. The image is saved to your gallery.", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, result, Toast.LENGTH_SHORT).show();
        }
        guiDone();
        // Fetches the image list again so the new photo appears in the grid.
        new getImages(getBaseContext()).execute();
    }

    /**
     * Uploads one file path off the main thread. It returns either the image URL or an
     * Error/exception pair, which onPostExecute reports.
     */
    private class ImageUploadTask extends AsyncTask<String, Integer, URL> {

        private Exception ex;
        private Error error;

        @Override
        protected void onPreExecute() {
        }



        @Override
        protected URL doInBackground(String... filePaths) {
            URL url = null;
            try {
                // Only the first path passed to execute is uploaded.
                url = ImageUploader.upload(mContext, filePaths[0],sServiceType,"","","SO",sJobCode);
                return url;
            } catch (FileNotFoundException e){
                error = Error.FILE_NOT_FOUND;
            } catch (UnknownHostException e){
                error = Error.HOST_NOT_FOUND;
            } catch (MalformedURLException e){
                error = Error.BAD_URL;
                ex = e;
            } catch (ProtocolException e){
                ex = e;
            } catch (IOException e){
                error = Error.NETWORK;
            } catch (Exception e){
                ex = e;
            }
            return url;
        }

        @Override
        protected void onPostExecute(URL imageURL) {
            // Success needs both fields clear. A null URL without an exception only shows the
            // failure toast.
            if (ex == null && error == null) {
                if (imageURL != null) {
                    mImageURL = imageURL.toString();
                    populateFields();
                    guiDone();
                    Toast.makeText(mContext, getString(R.string.image_success), Toast.LENGTH_LONG).show();
                } else {
                    //Toast if image url failed and was null
                    Toast.makeText(mContext, getString(R.string.image_failed), Toast.LENGTH_LONG).show();
                }
            } else {
                errorDialogue(ex, error);
            }
        }
    }



    /**
     * Fetches the image list for the current module and job ID from the GetImages service and
     * fills the grid. Any failure leaves the grid as it was.
     */
    private class getImages extends AsyncTask<String, String, String> {
        /**
         * Stays empty when the request fails or has no body. onPostExecute then cannot parse it
         * and returns quietly.
         */
        String authResult = "";
        Context mContext;
        JSONObject json;

        public getImages(Context context){
            this.mContext = context;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... params) {

            // Preferences are read again on each run, so a changed service URL or member key is
            // picked up.
            SharedPreferences memberPrefsWebServices = getSharedPreferences("membership_data", MODE_PRIVATE);
            String member_url_web_services = memberPrefsWebServices.getString("member_url_web_services", null);

            SharedPreferences userPrefs = getSharedPreferences("login_data", MODE_PRIVATE);
            String member_key = userPrefs.getString("memberKey", null);

            // The body is a JSON object with the keys member_key, module and so_wo_id.
            ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("member_key", member_key));
            nameValuePairs.add(new BasicNameValuePair("module", sModule));
            nameValuePairs.add(new BasicNameValuePair("so_wo_id", sJobID));

            HttpClient httpclient = new DefaultHttpClient();
            // Limits connecting to 15 000 ms.
            HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 15000);
            json = new JSONObject();


            try {
                // The service path is appended directly, so the stored base URL needs its trailing
                // slash.
                HttpPost httppost = new HttpPost(member_url_web_services + "hwServices/CISService.svc/GetImages");
                for (NameValuePair param : nameValuePairs) {
                    json.put(param.getName(), param.getValue());
                }
                StringEntity jsonString = new StringEntity(json.toString());
                httppost.setEntity(jsonString);

                httppost.setHeader("Accept", "application/json");
                httppost.setHeader("Content-type", "application/json");
                HttpResponse response = httpclient.execute(httppost);
                HttpEntity httpEntity = response.getEntity();
                // authResult stays empty when the response has no entity.
                if (httpEntity != null) {
                    InputStream is = httpEntity.getContent();
                    authResult = RestClient.convertStreamToString(is);
                }

            } catch (UnsupportedEncodingException e) {
            } catch (ClientProtocolException e) {
            } catch (IOException e) {
            } catch (JSONException e) {
            }

            return this.authResult;
        }

        protected void onPostExecute(final String result) {
            super.onPostExecute(result);


            try {
                // The response is expected to be a bare JSON array, and wrapping it as the value
                // of Images lets JSONObject parse it. An empty or non-array response throws
                // JSONException, which the catch below ignores.
                JSONObject jObjTemp1 = new JSONObject("{'Images':" + result + "}");
                JSONArray images = jObjTemp1.getJSONArray("Images");


                // Only the first entry is checked. An empty array throws here, and a JSON null
                // image_url, read back as the text null, ends the update with the grid unchanged.
                String lDocPath = images.getJSONObject(0).getString("image_url");
                if ("null".equals(lDocPath)) {
                    return;
                } else {
                    if (lDocPath == null) {
                        return;
                    }
                }
                imageIDs = new String[images.length()];
                if (images.length() > 0) {
                    for (int i = 0; i < images.length(); i++) {
                        lRootUrl2 = "";
                        String lpath = images.getJSONObject(i).getString("image_url");
                        String lRootUrl = images.getJSONObject(i).getString("root_url");

                        String lFullUrl;
                        // A blank root_url falls back to the base URL from the extras, with a
                        // slash added; otherwise root_url is used as given. For example, base and
                        // a.jpg give base/a.jpg, while root_url r/ gives r/a.jpg.
                        if (("".equals(lRootUrl)) || (lRootUrl == null)) {
                            lFullUrl = sURL + "/" + lpath;
                        } else {
                            lFullUrl = lRootUrl + lpath;
                        }
                        lRootUrl2 = lFullUrl;
                        String fullUrl = lRootUrl2;
                        imageIDs[i] = fullUrl;
                        // Each URL is also stored under job ID plus index (job 42, index 3 gives
                        // key 423), because the click listener looks paths up there by position.
                        SharedPreferences.Editor editor = getSharedPreferences("login_data", 0).edit();
                        editor.putString(sJobID + Integer.toString(i), lRootUrl2);
                        editor.commit();
                        // The same listener is attached again on each pass, and the last one set
                        // handles clicks.
                        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            public void onItemClick(AdapterView<?> parent, View v,
                                                    int position, long id) {
                                SharedPreferences userPrefs = getSharedPreferences("login_data", MODE_PRIVATE);
                                String vPath = userPrefs.getString(sJobID + Integer.toString(position), "");

                                if (("".equals(vPath))) {
                                } else {
                                    // The last three characters decide the branch, so a path
                                    // ending in pdf in any letter case takes the PDF branch.
                                    String vEnd = vPath.substring(vPath.length() - 3).toUpperCase();
                                    if (("PDF".equals(vEnd))) {
                                        // For PDFs only a pdf folder and an empty Read.pdf file
                                        // are created in external storage; no viewer is opened
                                        // here.
                                        String extStr = Environment.getExternalStorageDirectory().toString();
                                        File myDirectory = new File(extStr, "pdf");
                                        myDirectory.mkdir();
                                        File myFile = new File(myDirectory, "Read.pdf");
                                        try {
                                            myFile.createNewFile();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        // Other paths open the image inspection screen with the
                                        // grid position and the remote path.
                                        Intent intent = new Intent(getApplicationContext(), ActivityImageInspection.class);
                                        intent.putExtra("id", position);
                                        intent.putExtra("image_path", vPath);
                                        intent.putExtra("asset_code", asset_code);
                                        intent.putExtra("asset_id", asset_id);
                                        intent.putExtra("asset_desc", asset_desc);
                                        startActivity(intent);
                                    }
                                }
                            }
                        });

                    }

                    // The adapter is built from the static array after the loop, so grid positions
                    // match the preference keys.
                    PhotoGalleryAdapter myImageAdapter = new PhotoGalleryAdapter(mContext, imageIDs);
                    gridview.setAdapter(myImageAdapter);

                }
            } catch (JSONException e1) {

            }
        }
    }
    /**
     * Builds thumbnail bytes for one image path off the main thread and shows them through
     * populateFields.
     */
    private class GenerateThumbnailTask extends AsyncTask<String, Integer, byte[]> {

        private Exception ex;
        private Error error;
        protected void onPreExecute() {}
        protected void onPostExecute(byte[] result) {
            // Neither ex nor error is assigned in this task, so a failure shows up only as a null
            // result, which leaves the current thumbnail in place.
            if (ex == null && error == null){
                if (result != null){
                    mThumbnail = result;
                    populateFields();
                }
            } else {
                errorDialogue(ex, error);
            }
        }
        protected byte[] doInBackground(String... filePaths) {
            byte[] thumbnail = null;
            int dpi = 0;
            try {
                DisplayMetrics displayMetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                // Scales the target size with screen density: 160 dpi gives 100, 320 gives 200,
                // and 480 gives 300.
                dpi = (int) (displayMetrics.densityDpi * 100 / 160);
                thumbnail = ImageProcessor.thumbnail(filePaths[0], dpi);
            } catch (Exception e) {}
            return thumbnail;
        }
    }

    /**
     * Records an image file name against a parent record through the SaveImageFilename service.
     * Callers pass id, file path and module, in that order.
     */
    public class saveFileName extends AsyncTask<String, Void, String> {
        String results;

        public saveFileName(Context context){
            // Replaces the activity's shared mContext, which the upload task and its toasts also
            // use.
            ActivityInspection.this.mContext = context;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {

            String id = params[0];
            String filepath = params[1];
            String module = params[2];
            String memberKey = null;
            String employeeID = null;
            String userCode = null;
            String member_url_web_services = null;
            String results = "";

            SharedPreferences userPrefs = getSharedPreferences("login_data", MODE_PRIVATE);
            memberKey = userPrefs.getString("memberKey", null);
            employeeID = userPrefs.getString("employeeID", null);
            userCode = userPrefs.getString("userCode", null);

            SharedPreferences memberPrefsWebServices = getSharedPreferences("membership_data", MODE_PRIVATE);
            member_url_web_services = memberPrefsWebServices.getString("member_url_web_services", null);

            ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("member_key", memberKey));
            nameValuePairs.add(new BasicNameValuePair("image_file", filepath));
            // The file path also serves as the image description.
            nameValuePairs.add(new BasicNameValuePair("image_desc", filepath));
            nameValuePairs.add(new BasicNameValuePair("parent_feature", module));
            nameValuePairs.add(new BasicNameValuePair("parent_feature_id", id));
            nameValuePairs.add(new BasicNameValuePair("employee_id", employeeID));

            HttpClient httpclient = new DefaultHttpClient();
            HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 15000);
            HttpResponse response;

            JSONObject json = new JSONObject();
            try {

                // As in getImages, the base URL from preferences is used with the service path
                // appended directly.
                HttpPost httppost = new HttpPost(member_url_web_services + "hwServices/CISService.svc/SaveImageFilename");
                for (NameValuePair lstNewEntry : nameValuePairs) {
                    String name = "";
                    String value = "";

                    name = lstNewEntry.getName();
                    value = lstNewEntry.getValue();

                    json.put(name, value);
                }
                StringEntity jsonString = new StringEntity(json.toString());
                httppost.setEntity(jsonString);

                httppost.setHeader("Accept", "application/json");
                httppost.setHeader("Content-type", "application/json");
                response = httpclient.execute(httppost);

                HttpEntity httpEntity = response.getEntity();

                if (httpEntity != null) {

                    InputStream is = httpEntity.getContent();
                    results = RestClient.convertStreamToString(is);
                }
            } catch (IOException e) {
            } catch (JSONException e) {
            }
            // Returns the raw response, or an empty string on failure; onPostExecute does nothing
            // with it.
            return results;
        }

        @Override
        protected void onPostExecute(String results) {

        }
    }


}
