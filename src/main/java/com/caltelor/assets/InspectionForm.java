package com.caltelor.assets;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.Log;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.caltelor.assets.db.DatabaseHandler;
import com.caltelor.assets.db.InspectionResultsMaster;
import com.caltelor.assets.inspection.ActivityInspection;
import com.caltelor.assets.tasks.GetInspectionQuestions_a;
import com.caltelor.assets.tasks.GetInspectionResponses_a;
import com.caltelor.assets.tasks.GetInspectionResults;
import com.caltelor.assets.tasks.GetInspectionsAssetCategory;
import com.caltelor.assets.tasks.GetInspections_a;
import com.caltelor.assets.tasks.UploadPhotoTask_c;
import com.caltelor.assets.upload.ImageProcessor;
import com.caltelor.assets.upload.UploadActivity;
import com.caltelor.assets.util.Base64;
import com.caltelor.assets.util.RestClient;
import com.caltelor.assets.util.Utils;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.params.HttpConnectionParams;
import cz.msebera.android.httpclient.params.HttpParams;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that keeps the whole form state in instance fields; the survey fields (survey_id_PK,
 * task_id, asset_class_id and the texts) are overwritten by whichever lookup method runs last, so
 * later steps read values written by earlier callbacks.
 */
public class InspectionForm extends AppCompatActivity {

    private ActionBar actionBar;
    /**
     * Within this class it is only ever set to an empty string, in createTempImageFile, so it adds
     * nothing to photo file names or upload URLs built here.
     */
    private String sJobID;
    /**
     * Set to "INSPECTION" before each capture; createTempImageFile places it right after the
     * "IMG_" prefix of every photo name.
     */
    private String sModule;
    private String task_id;
    private String asset_id;
    private String crew_name;
    /**
     * wo_id is forced to "" in onCreate when the extra is missing, so the title checks can compare
     * against the empty string; wo_rec_id is posted with the results and used as the
     * duplicate-queue key.
     */
    private String wo_id, wo_rec_id;
    private String intro_text;
    private String survey_code;
    private String survey_id_PK;
    private String survey_description;
    private String dept_id;
    private String survey_header;
    private String survey_footer;
    private String thank_you;
    private String survey_style;
    private String survey_template;
    private String asset_class_id;
    /**
     * Chooser shown when several surveys match the asset class; the list's click listener cancels
     * it through this field, which is why it is a field and not a local.
     */
    private Dialog dialog;
    /**
     * Survey ids in cursor order, so index n matches row n of the chooser list built from
     * strFields.
     */
    private ArrayList<String> stringSurveyIDArrayList;
    /**
     * Parent of the survey heading and the question block; save and "last values" walks start from
     * the same view by looking up R.id.rlInspection again.
     */
    private LinearLayout rlInspectionLayout;
    private String asset_code;
    private String inspection_type;
    private Button btnSaveInspection;
    /**
     * Raised by one each time createTempImageFile builds a file name, which happens before the
     * camera app runs, and shown as the attachment total in onActivityResult.
     */
    private Integer attachmentCount;
    private TextView txt_attachments;
    private ImageButton icn_attachment;
    /**
     * Request code for the camera intent; onActivityResult does not compare against it, so any
     * returning result refreshes the attachment label.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 1;
    private File tempFile;
    /**
     * Path made of the images directory and sFinalFileName; it is stored in stringfilearray and
     * passed to the media scanner, while the camera writes to tempFile.
     */
    private String fullImagePath;
    private Uri imageUri;
    String sFinalFileName;
    /**
     * One File per capture, appended in the same click handler that appends to stringfilearray, so
     * position i in both refers to the same photo.
     */
    ArrayList<File> arrFiles;

    private static final int MY_PERMISSIONS_REQUEST_READ_STORAGE = 34;

    /**
     * Copies of the queued survey_results_master row about to be posted; doInBackground reads them
     * for the request and onPostExecute reads them again to delete exactly that row.
     */
    private String y_member_id = "";
    private String y_user_code = "";
    private String y_survey_inspection_id = "";
    private String y_asset_id = "";
    private String y_wo_rec_id = "";
    private String y_task_id = "";
    private String y_answer_id_array = "";
    /**
     * Module extra from the launching screen; it decides the lookup path in onCreate and which id
     * fields saveInspectionData posts.
     */
    private String module;
    private String asset_desc = "";
    /**
     * Member id from the login preferences, used as the member_id filter of every local query in
     * this class; when the preference is missing, String.valueOf turns it into the text "null" in
     * the task and asset-class queries.
     */
    private String nMemberID;

    LinearLayout LLRollup;
    /**
     * Starts as this activity, but the saveInspectionData constructor replaces it with the base
     * context, so code running after a post works with that context instead.
     */
    Context mContext = InspectionForm.this;
    InspectionForm item = null;

    /**
     * The nine maps below are keyed by widget identity; each generated widget is put once when
     * built, and loopQuestions and loadInspectionValues look them up while walking the view tree,
     * getting null for any widget not built here.
     */
    private HashMap<EditText, String> editTextValues = new HashMap<EditText, String>(); // Answer ID Value.
    private HashMap<EditText, String> editTextLabelValues = new HashMap<EditText, String>(); // Question text.
    private HashMap<EditText, String> editTextQuestionIDValues = new HashMap<EditText, String>(); // Question ID Value.
    private HashMap<RadioButton, String> radioButtonValues = new HashMap<RadioButton, String>(); // Answer ID Value.
    private HashMap<RadioButton, String> radioButtonQuestionIDValues = new HashMap<RadioButton, String>(); // Question ID Value.
    private HashMap<RadioButton, String> radioButtonAnswerDescValues = new HashMap<RadioButton, String>(); // Answer Description.
    private HashMap<CheckBox, String> checkBoxValues = new HashMap<CheckBox, String>(); // Answer ID for checkboxes.
    private HashMap<CheckBox, String> checkBoxValuesQuestionIDValues = new HashMap<CheckBox, String>(); // Question ID  for checkboxes.
    private HashMap<CheckBox, String> checkBoxValuesAnswerDescValues = new HashMap<CheckBox, String>(); // Answer Description for checkboxes.
    private HashMap<InspectionForm, String> spinnerValues = new HashMap<InspectionForm, String>();
    String employeeid;
    /**
     * True for two seconds after the first back press; onBackPressed only leaves the form when it
     * is still true.
     */
    private boolean doubleBackToExitPressedOnce = false;
    /**
     * Answers built by storeAnswer, for example "101,^205,^330,12.5": answer id, comma, typed
     * text, entries joined with "^".
     */
    private String stringanswerarray = "";
    /**
     * Separator written before the next answer: "" before the first and "^" after it;
     * saveInspection resets it because createTempImageFile sets it to "~".
     */
    private String qand = "";
    String memberKey;
    /**
     * Photo entries in the form "name$path", joined with "~"; read by the success path of
     * saveInspectionData and by both upload routines.
     */
    private String stringfilearray = "";
    private SubMenu subMenu1;


    /**
     * Two presses within 2000 ms leave the form: the first sets the flag and shows a toast, the
     * posted Runnable clears it two seconds later, and a second press before then calls
     * super.onBackPressed.
     */
    @Override
    public void onBackPressed() {
        // Leave only if back was already pressed within the last 2 seconds
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            return;
        }
        this.doubleBackToExitPressedOnce = true;
        // Inform user he must press back one more time to leave the form
        Toast.makeText(this, "Press back again to leave form.", Toast.LENGTH_LONG).show();
        // Reset boolean to false in 2 seconds
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;
            }
        }, 2000);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow finishes the activity directly; every item, including Home, still reaches
        // super.onOptionsItemSelected.
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                this.finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters below: initUserInformation sets nMemberID before any query, and findViews
        // must run before btnSaveInspection is hidden or used by the lookup methods.
        setContentView(R.layout.inspection_form);

        // Created before any photo can be taken so the capture handler can append to it.
        arrFiles = new ArrayList<>();

        // Optional: To get the Up button to work.
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        ActivityCompat.invalidateOptionsMenu(this);

        initUserInformation();
        // Only requests the camera permission; the answer arrives later in
        // onRequestPermissionsResult, so loading the form does not wait for it.
        checkCameraPermissions(InspectionForm.this, InspectionForm.this);

        // Get asset data.
        Bundle extras = getIntent().getExtras();

        findViews();
        // Hidden until a survey is found; each successful lookup path sets it visible again.
        btnSaveInspection.setVisibility(View.GONE);

        // Get Preferences.
        SharedPreferences loginpreferences = getSharedPreferences("login_data", Context.MODE_PRIVATE);
        memberKey = loginpreferences.getString("memberKey", null);
        employeeid = loginpreferences.getString("employeeID", null);
        inspection_type = loginpreferences.getString("inspection_type", null);
        // Without extras nothing is loaded and the form stays empty with the save button hidden.
        if(extras != null) {
            module = extras.getString("module");
            asset_class_id =  extras.getString("asset_class_id");
            task_id = extras.getString("task_id");
            wo_rec_id = extras.getString("wo_rec_id");
            wo_id = extras.getString("wo_id");
            if(wo_id == null) {
                wo_id = "";
            }
            asset_id = extras.getString("asset_id");
            asset_code = extras.getString("asset_code");
            asset_desc = extras.getString("asset_desc");
            crew_name = extras.getString("crew_name");

            // An unassigned crew (null or empty) stops loading; the dialog's Done button finishes
            // the activity because the flag is true.
            if("".equals(crew_name) || crew_name == null) {
                String dialogText = "You must assign the work order before completing the inspection.";
                alertDialogInvalidCredentials("Invalid Crew", dialogText, true);
                return;
            }

            // Asset-level inspections are chosen by asset class, not by task, and that path loads
            // its own questions, so the task branch below is skipped.
            if("CHILD".equals(module) || "ASSET".equals(module)) {
                searchMultipleInspections();
                return;
            }

            // An empty or missing task leaves survey_id_PK unset, so the check that follows
            // returns without loading questions.
            if("".equals(task_id) || task_id == null) {
                task_id = "";
            } else {
                initInspectionInfo();
            }

            // survey_id_PK is still null when initInspectionInfo found no row; in that case it has
            // already started ActivityInspection and called finish.
            if("".equals(survey_id_PK) || survey_id_PK == null) {
                return;
            }

            initInspectionQuestionAndResponses( survey_id_PK );
        }

    }

    /**
     * Reads the member id used by every local query; it must run before any lookup method.
     */
    private void initUserInformation() {
        SharedPreferences preferences = this.getSharedPreferences("login_data", Context.MODE_PRIVATE);
        nMemberID = preferences.getString("memberID", null);


    }

    /**
     * Finds the survey for the current member and task in survey_master; on a match it fills the
     * survey fields, shows the save button, sets the title and adds a heading, otherwise it hands
     * the asset over to ActivityInspection and finishes.
     */
    private void initInspectionInfo() {
        // Get inspection details.
        String selectQuery = "SELECT  * FROM survey_master WHERE member_id = ? AND task_id = ?";
        DatabaseHandler db = new DatabaseHandler(this);
        SQLiteDatabase sqldb = db.getWritableDatabase();
        Cursor c = sqldb.rawQuery(selectQuery, new String[]{String.valueOf(nMemberID), String.valueOf(task_id)});

        if(c.moveToFirst()) {
            btnSaveInspection.setVisibility(View.VISIBLE);

            // Columns are read by position, so this relies on survey_master's column order: 1
            // survey id, 3 description, 11 task id, 12 asset class id; task_id is replaced by the
            // stored value.
            survey_id_PK = c.getString(1);
            survey_code = c.getString(2);
            survey_description = c.getString(3);
            dept_id = c.getString(4);
            intro_text = c.getString(5);
            survey_header = c.getString(6);
            survey_footer = c.getString(7);
            thank_you = c.getString(8);
            survey_style = c.getString(9);
            survey_template = c.getString(10);
            task_id = c.getString(11);
            asset_class_id = c.getString(12);

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            LinearLayout layout = new LinearLayout(getBaseContext());
            layout.setOrientation(LinearLayout.VERTICAL);

            // wo_id was defaulted to "" in onCreate, so a missing work order gives a title without
            // the " | WO#" suffix.
            if("".equals(wo_id)) {
                actionBar.setTitle(survey_description);
            } else {
                actionBar.setTitle(survey_description + " | WO#" + wo_id);
            }

            TextView textView = new TextView(InspectionForm.this);
            textView.setText(survey_description);
            textView.setTextSize(22);
            textView.setTypeface(null, Typeface.BOLD);
            textView.setTextColor(Color.BLUE);
            layoutParams.bottomMargin = 3;
            layout.addView(textView, layoutParams);
            layout.setLayoutParams(layoutParams);
            // The heading is added before the question block, so it appears above the questions
            // that onCreate loads next.
            rlInspectionLayout.addView(layout, layoutParams);

            c.close();
        } else {
            // No survey is configured for this task: ActivityInspection receives the asset id as
            // both wosoid and asset_id with module "hpm_asset", and finish removes this form from
            // the back stack.
            actionBar.setTitle("Inspection Form");
            Intent intent = new Intent(InspectionForm.this, ActivityInspection.class);
            Bundle extras = new Bundle();
            extras.putString("wosoid", asset_id);
            extras.putString("asset_id", asset_id);
            extras.putString("asset_code", asset_code);
            extras.putString("asset_desc", asset_desc);
            extras.putString("module", "hpm_asset");
            intent.putExtras(extras);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Chooses a survey by asset class with three outcomes: several local matches open a chooser
     * dialog, one match loads directly, and none starts a remote lookup by asset category, then by
     * process id, before the activity gives up and opens ActivityInspection.
     */
    private void searchMultipleInspections() {
        // Get inspection details.
        btnSaveInspection.setVisibility(View.VISIBLE);
        ListView listView = new ListView(this);
        stringSurveyIDArrayList = new ArrayList<>();

        dialog = null; // The dialog field is cancelled from the list's item click listener.

        String selectQuery = "SELECT * FROM survey_master WHERE member_id = ? AND asset_class_id = ?";
        DatabaseHandler db = new DatabaseHandler(this);
        SQLiteDatabase sqldb = db.getWritableDatabase();
        Cursor c = sqldb.rawQuery(selectQuery, new String[]{String.valueOf(nMemberID), String.valueOf(asset_class_id)});
        // Sized to the row count and filled by cursor position, so list row n shows the
        // description whose id is at index n of stringSurveyIDArrayList; with three matches
        // positions run 0, 1, 2.
        String[] strFields = new String [c.getCount()];

        if(c.getCount() > 0) {
            if(c.getCount() > 1) {
                // moveToNext from the start position (-1) visits the first row as well, so no row
                // is skipped.
                while (c.moveToNext()) {
                    final String inspectionID = c.getString(1);
                    final String description = c.getString(3);

                    stringSurveyIDArrayList.add(inspectionID);
                    strFields[c.getPosition()] = description;

                    // Handles multiple inspections to select from - pop up window.
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long l) {
                            if (dialog != null) {
                                dialog.cancel();
                            }

                            // Tapping row 1 of three picks the second id added above, because both
                            // the array and the adapter follow cursor order.
                            String[] values = stringSurveyIDArrayList.toArray(new String[stringSurveyIDArrayList.size()]);

                            // Get selected item.
                            String selected = values[position];

                            // Get selected record.
                            initSelectedInspectionInfo(selected);
                        }
                    });
                }
                // The dialog is kept in the dialog field so the click listener above can cancel it
                // once an item is chosen.
                AlertDialog.Builder builder = new AlertDialog.Builder(InspectionForm.this);
                builder.setTitle("Select an Inspection");
                listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, android.R.id.text1, strFields));
                builder.setView(listView);
                dialog = builder.create();
                dialog.show();
            } else {
                // Exactly one match skips the chooser and loads that survey straight away.
                if (c.moveToFirst()) {
                    survey_id_PK = c.getString(1);
                    initSelectedInspectionInfo(survey_id_PK);
                }
            }
        } else {

            // No local survey for this asset class: the server is asked with the asset id as an
            // ASSET_CATEGORY key, and an empty, null or "null" reply falls back to a PROCESS_ID
            // lookup with the same id.
            new GetInspectionsAssetCategory(InspectionForm.this, asset_id, "ASSET_CATEGORY", new GetInspectionsAssetCategory.FragmentCallback() {
                @Override
                public void onTaskDone(String survey_id) {
                    if ("".equals(survey_id) || survey_id == null || "null".equals(survey_id)) {

                        String process_id = asset_id;

                        new GetInspectionsAssetCategory(InspectionForm.this, process_id, "PROCESS_ID", new GetInspectionsAssetCategory.FragmentCallback() {
                            @Override
                            public void onTaskDone(String survey_id) {
                                // Both remote lookups came back empty, so the asset goes to
                                // ActivityInspection with module "hpm_asset" and this form
                                // finishes.
                                if ("".equals(survey_id) || survey_id == null || "null".equals(survey_id)) {
                                    Intent intent = new Intent(InspectionForm.this, ActivityInspection.class);
                                    Bundle extras = new Bundle();
                                    extras.putString("wosoid", asset_id);
                                    extras.putString("asset_code", asset_code);
                                    extras.putString("module", "hpm_asset");
                                    intent.putExtras(extras);
                                    startActivity(intent);

                                    finish();
                                    return;
                                }
                                // Questions are fetched first and responses only in that task's
                                // callback, so both are complete before the final local lookup
                                // runs.
                                GetInspectionQuestions_a.FragmentCallback fCallback2 = new GetInspectionQuestions_a.FragmentCallback() {


                                    @Override
                                    public void onTask2Done(String result) {
                                        GetInspectionResponses_a.FragmentCallback fCallback3 = new GetInspectionResponses_a.FragmentCallback() {
                                            @Override
                                            public void onTask3Done(String result) {
                                                // After the process-id path the final lookup goes
                                                // through asset_class_id, not through the survey id
                                                // the server returned.
                                                initChildInspectionInfo();
                                            }
                                        };

                                        GetInspectionResponses_a responses = new GetInspectionResponses_a(InspectionForm.this, survey_id, fCallback3);
                                        responses.execute();
                                    }
                                };

                                GetInspectionQuestions_a inspectionQuestions_a = new GetInspectionQuestions_a(InspectionForm.this, survey_id, fCallback2);
                                inspectionQuestions_a.execute();
                            }
                        }).execute();
                        return;
                    }



                    GetInspectionQuestions_a.FragmentCallback fCallback2 = new GetInspectionQuestions_a.FragmentCallback() {


                        @Override
                        public void onTask2Done(String result) {
                            GetInspectionResponses_a.FragmentCallback fCallback3 = new GetInspectionResponses_a.FragmentCallback() {
                                @Override
                                public void onTask3Done(String result) {
                                    // After the asset-category path the final lookup uses the
                                    // survey id returned by the server.
                                    initChildInspectionInfoByID(survey_id);
                                }
                            };

                            GetInspectionResponses_a responses = new GetInspectionResponses_a(InspectionForm.this, survey_id, fCallback3);
                            responses.execute();
                        }
                    };

                    GetInspectionQuestions_a inspectionQuestions_a = new GetInspectionQuestions_a(InspectionForm.this, survey_id, fCallback2);
                    inspectionQuestions_a.execute();
                }
            }).execute();
        }

        // The remote tasks run asynchronously and their callbacks open their own database handles,
        // so closing these here does not affect them.
        c.close();
        db.close();
        sqldb.close();
    }

    /**
     * Loads one chosen survey by id, used by the chooser and the single-match case; if
     * survey_master has no row for it, it tries the asset-class fetch chain and otherwise hands
     * the asset over to ActivityInspection.
     */
    private void initSelectedInspectionInfo(String surveyid) {
        btnSaveInspection.setVisibility(View.VISIBLE);

        // Set before the query so the question loader and the "last values" checkbox see the
        // chosen id even if the row is missing.
        survey_id_PK = surveyid;

        String selectQuery = "SELECT * FROM survey_master WHERE member_id = ? AND survey_id_PK = ?";
        DatabaseHandler db = new DatabaseHandler(this);
        SQLiteDatabase sqldb = db.getWritableDatabase();
        Cursor c = sqldb.rawQuery(selectQuery, new String[]{String.valueOf(nMemberID), String.valueOf(survey_id_PK)});

        if(c.moveToFirst()){
            // Save variables.
            survey_code = c.getString(2);
            survey_description = c.getString(3);
            dept_id = c.getString(4);
            intro_text = c.getString(5);
            survey_header = c.getString(6);
            survey_footer = c.getString(7);
            thank_you = c.getString(8);
            survey_style = c.getString(9);
            survey_template = c.getString(10);
            task_id = c.getString(11);
            asset_class_id = c.getString(12);

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            LinearLayout layout = new LinearLayout(getBaseContext());
            layout.setOrientation(LinearLayout.VERTICAL);

            if(wo_id == null || "".equals(wo_id)){
                actionBar.setTitle(survey_description);
            } else {
                actionBar.setTitle(survey_description + " | WO#" + wo_id);
            }

            TextView textView = new TextView(InspectionForm.this);
            textView.setText(survey_description);
            textView.setTextSize(22);
            textView.setTypeface(null, Typeface.BOLD);
            textView.setTextColor(Color.BLUE);
            layoutParams.bottomMargin = 3;
            layout.addView(textView, layoutParams);
            rlInspectionLayout.addView(layout, layoutParams);

            c.close();

            // The questions are added after the heading, so they appear below it in
            // rlInspectionLayout.
            initInspectionQuestionAndResponses(survey_id_PK);
        } else {

            // A known asset class allows a remote fetch; the return below keeps the redirect
            // further down from running when the fetch is started.
            if(!"".equals(asset_class_id) && asset_class_id != null) {
                new GetInspections_a(InspectionForm.this, asset_class_id, new GetInspections_a.FragmentCallback() {
                    @Override
                    public void onTaskDone(String survey_id) {
                        // An empty, null or "null" reply means the server has no survey for this
                        // class either, so the asset goes to ActivityInspection.
                        if ("".equals(survey_id) || survey_id == null || "null".equals(survey_id)) {
                            Intent intent = new Intent(InspectionForm.this, ActivityInspection.class);
                            Bundle extras = new Bundle();
                            extras.putString("wosoid", asset_id);
                            extras.putString("asset_code", asset_code);
                            extras.putString("module", "hpm_asset");
                            intent.putExtras(extras);
                            startActivity(intent);

                            finish();
                        } else {
                            GetInspectionQuestions_a.FragmentCallback fCallback2 = new GetInspectionQuestions_a.FragmentCallback() {


                                @Override
                                public void onTask2Done(String result) {
                                    GetInspectionResponses_a.FragmentCallback fCallback3 = new GetInspectionResponses_a.FragmentCallback() {
                                        @Override
                                        public void onTask3Done(String result) {
                                            // The last callback re-reads survey_master by asset
                                            // class after the questions and responses have been
                                            // fetched.
                                            initChildInspectionInfo();
                                        }
                                    };

                                    GetInspectionResponses_a responses = new GetInspectionResponses_a(InspectionForm.this, survey_id, fCallback3);
                                    responses.execute();
                                }
                            };

                            GetInspectionQuestions_a inspectionQuestions_a = new GetInspectionQuestions_a(InspectionForm.this, survey_id, fCallback2);
                            inspectionQuestions_a.execute();
                        }
                    }
                }).execute();
                return;
            }

            Intent intent = new Intent(InspectionForm.this, ActivityInspection.class);
            Bundle extras = new Bundle();
            extras.putString("wosoid", asset_id);
            extras.putString("asset_code", asset_code);
            extras.putString("module", "hpm_asset");
            intent.putExtras(extras);
            startActivity(intent);

            finish();
        }
    }

    /**
     * Loads the survey returned by the asset-category lookup; it differs from
     * initSelectedInspectionInfo in always adding the " | WO#" suffix and a left margin to the
     * heading, and it relies on searchMultipleInspections having already shown the save button.
     */
    private void initChildInspectionInfoByID(String id) {
        String selectQuery = "SELECT * FROM survey_master WHERE member_id = ? AND survey_id_PK = ?";
        DatabaseHandler db = new DatabaseHandler(this);
        SQLiteDatabase sqldb = db.getWritableDatabase();
        Cursor c = sqldb.rawQuery(selectQuery, new String[]{String.valueOf(nMemberID), String.valueOf(id)});

        if(c.moveToFirst()){
            // Save variables.
            survey_id_PK = c.getString(1);
            survey_code = c.getString(2);
            survey_description = c.getString(3);
            dept_id = c.getString(4);
            intro_text = c.getString(5);
            survey_header = c.getString(6);
            survey_footer = c.getString(7);
            thank_you = c.getString(8);
            survey_style = c.getString(9);
            survey_template = c.getString(10);
            task_id = c.getString(11);
            asset_class_id = c.getString(12);

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            LinearLayout layout = new LinearLayout(getBaseContext());
            layout.setOrientation(LinearLayout.VERTICAL);

            // The work-order suffix is added unconditionally, so an empty wo_id gives a title
            // ending in "WO#".
            actionBar.setTitle(survey_description + " | WO#" + wo_id);

            // Child Inspection Title.
            TextView textView = new TextView(InspectionForm.this);
            textView.setText(survey_description);
            textView.setTextSize(22);
            textView.setTypeface(null, Typeface.BOLD);
            textView.setTextColor(Color.BLUE);
            layoutParams.bottomMargin = 3;
            // leftMargin 5 is set on the same params object that the heading layout and its text
            // view share.
            layoutParams.leftMargin = 5;
            layout.addView(textView, layoutParams);
            rlInspectionLayout.addView(layout, layoutParams);

            c.close();

            initInspectionQuestionAndResponses(survey_id_PK);
        } else {
            if(!"".equals(asset_class_id) && asset_class_id != null) {
                // Same fallback as initSelectedInspectionInfo: fetch surveys by asset class, then
                // questions, then responses, then read locally by asset class.
                new GetInspections_a(InspectionForm.this, asset_class_id, new GetInspections_a.FragmentCallback() {
                    @Override
                    public void onTaskDone(String survey_id) {
                        if ("".equals(survey_id) || survey_id == null || "null".equals(survey_id)) {
                            Intent intent = new Intent(InspectionForm.this, ActivityInspection.class);
                            Bundle extras = new Bundle();
                            extras.putString("wosoid", asset_id);
                            extras.putString("asset_code", asset_code);
                            extras.putString("module", "hpm_asset");
                            intent.putExtras(extras);
                            startActivity(intent);

                            finish();
                        } else {
                            GetInspectionQuestions_a.FragmentCallback fCallback2 = new GetInspectionQuestions_a.FragmentCallback() {


                                @Override
                                public void onTask2Done(String result) {
                                    GetInspectionResponses_a.FragmentCallback fCallback3 = new GetInspectionResponses_a.FragmentCallback() {
                                        @Override
                                        public void onTask3Done(String result) {
                                            initChildInspectionInfo();
                                        }
                                    };

                                    GetInspectionResponses_a responses = new GetInspectionResponses_a(InspectionForm.this, survey_id, fCallback3);
                                    responses.execute();
                                }
                            };

                            GetInspectionQuestions_a inspectionQuestions_a = new GetInspectionQuestions_a(InspectionForm.this, survey_id, fCallback2);
                            inspectionQuestions_a.execute();
                        }
                    }
                }).execute();
                return;
            }

            Intent intent = new Intent(InspectionForm.this, ActivityInspection.class);
            Bundle extras = new Bundle();
            extras.putString("wosoid", asset_id);
            extras.putString("asset_code", asset_code);
            extras.putString("module", "hpm_asset");
            intent.putExtras(extras);
            startActivity(intent);

            finish();
        }
    }

    /**
     * Takes the first survey_master row for the current asset class, fills the survey fields, adds
     * a heading and loads its questions; when there is none it runs the same remote fallback as
     * the methods above.
     */
    private void initChildInspectionInfo() {

        String selectQuery = "SELECT * FROM survey_master WHERE member_id = ? AND asset_class_id = ?";
        DatabaseHandler db = new DatabaseHandler(this);
        SQLiteDatabase sqldb = db.getWritableDatabase();
        // No ORDER BY, so with several surveys for one class the row SQLite returns first is the
        // one loaded.
        Cursor c = sqldb.rawQuery(selectQuery, new String[]{String.valueOf(nMemberID), String.valueOf(asset_class_id)});

        if(c.moveToFirst()){
            // Save variables.
            survey_id_PK = c.getString(1);
            survey_code = c.getString(2);
            survey_description = c.getString(3);
            dept_id = c.getString(4);
            intro_text = c.getString(5);
            survey_header = c.getString(6);
            survey_footer = c.getString(7);
            thank_you = c.getString(8);
            survey_style = c.getString(9);
            survey_template = c.getString(10);
            task_id = c.getString(11);
            asset_class_id = c.getString(12);

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            LinearLayout layout = new LinearLayout(getBaseContext());
            layout.setOrientation(LinearLayout.VERTICAL);

            actionBar.setTitle(survey_description + " | WO#" + wo_id);

            // Child Inspection Title.
            TextView textView = new TextView(InspectionForm.this);
            textView.setText(survey_description);
            textView.setTextSize(22);
            textView.setTypeface(null, Typeface.BOLD);
            textView.setTextColor(Color.BLUE);
            layoutParams.bottomMargin = 3;
            layoutParams.leftMargin = 5;
            layout.addView(textView, layoutParams);
            rlInspectionLayout.addView(layout, layoutParams);

            c.close();

            initInspectionQuestionAndResponses(survey_id_PK);
        } else {
            if(!"".equals(asset_class_id) && asset_class_id != null) {
                new GetInspections_a(InspectionForm.this, asset_class_id, new GetInspections_a.FragmentCallback() {
                    @Override
                    public void onTaskDone(String survey_id) {
                        if ("".equals(survey_id) || survey_id == null || "null".equals(survey_id)) {
                            Intent intent = new Intent(InspectionForm.this, ActivityInspection.class);
                            Bundle extras = new Bundle();
                            extras.putString("wosoid", asset_id);
                            extras.putString("asset_code", asset_code);
                            extras.putString("module", "hpm_asset");
                            intent.putExtras(extras);
                            startActivity(intent);

                            finish();
                        } else {
                            GetInspectionQuestions_a.FragmentCallback fCallback2 = new GetInspectionQuestions_a.FragmentCallback() {


                                @Override
                                public void onTask2Done(String result) {
                                    GetInspectionResponses_a.FragmentCallback fCallback3 = new GetInspectionResponses_a.FragmentCallback() {
                                        @Override
                                        public void onTask3Done(String result) {
                                            // This callback calls initChildInspectionInfo again,
                                            // so it reads survey_master a second time after the
                                            // fetch completes.
                                            initChildInspectionInfo();
                                        }
                                    };

                                    GetInspectionResponses_a responses = new GetInspectionResponses_a(InspectionForm.this, survey_id, fCallback3);
                                    responses.execute();
                                }
                            };

                            GetInspectionQuestions_a inspectionQuestions_a = new GetInspectionQuestions_a(InspectionForm.this, survey_id, fCallback2);
                            inspectionQuestions_a.execute();
                        }
                    }
                }).execute();
                return;
            }

            // Reached when asset_class_id is empty or null, so no remote lookup is possible and
            // the asset goes to ActivityInspection.
            Intent intent = new Intent(InspectionForm.this, ActivityInspection.class);
            Bundle extras = new Bundle();
            extras.putString("wosoid", asset_id);
            extras.putString("asset_code", asset_code);
            extras.putString("module", "hpm_asset");
            intent.putExtras(extras);
            startActivity(intent);

            finish();
        }
    }

    /**
     * Non-cancelable success dialog: "Upload More Photos" opens UploadActivity for the saved
     * results record and finishes, while "Done" finishes only when blnFinishOnCancel is true, in
     * both cases setting result code 4.
     */
    public void alertDialogSuccess(String title, String msg, Boolean blnFinishOnCancel, final String recid) {
        AlertDialog.Builder builder;
        // On API 21 and above the builder uses the Material light alert theme; older devices get
        // the default dialog theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(this);
        }
        builder.setTitle(title);
        builder.setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("Upload More Photos", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(InspectionForm.this, UploadActivity.class);
                        Bundle extras = new Bundle();
                        // recid is the results_id returned by the server, passed as wosoid with
                        // module survey_results_master so UploadActivity attaches photos to that
                        // record.
                        extras.putString("wosoid", recid);
                        extras.putString("module", "survey_results_master");
                        intent.putExtras(extras);
                        startActivity(intent);
                        // setResult is called after startActivity, but the result still reaches
                        // the caller because finish follows immediately.
                        setResult(4, intent);
                        finish();
                    }
                })
                .setNegativeButton("Done", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        if (blnFinishOnCancel) {
                            Intent intent = new Intent(InspectionForm.this, ActivityAssetSearch.class);
                            setResult(4, intent);
                            finish();
                        }
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Single-button message dialog used for every error and notice in this form; it cannot be
     * dismissed by back or outside taps, and "Done" finishes the activity only when
     * blnFinishOnCancel is true.
     */
    public void alertDialogInvalidCredentials(String title, String msg, Boolean blnFinishOnCancel) {
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(this);
        }
        builder.setTitle(title);
        builder.setMessage(msg)
                .setCancelable(false)
                .setNegativeButton("Done", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        if (blnFinishOnCancel) {
                            finish();
                        }
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Reads the question definitions of one survey and appends a single vertical block to
     * rlInspectionLayout, with one row per question and its responses below it or, in ROLLUP mode,
     * folded inside the row.
     */
    private void initInspectionQuestionAndResponses(String surveyQstHeaderID){
        String tableName         = "survey_questionnaire_def";
        // The column array also sets which index each name has, so the position-based read of
        // survey_id_FK below must match index 4 here.
        String[] columns         = {"survey_question_id_PK", "survey_question", "survey_style", "sort_order", "survey_id_FK", "question_type", "comment_field_label", "require_answer_to_question", "q_email_recepients"};
        String selection         = "member_id =? AND survey_id_FK =?";
        String groupBy           = null;
        String having            = null;
        String orderBy           = null;
        String limit             = null;
        String[] selectionArgs   = {nMemberID, surveyQstHeaderID};

        DatabaseHandler db = new DatabaseHandler(this);
        SQLiteDatabase sqldb = db.getWritableDatabase();
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout layout = new LinearLayout(getBaseContext());
        layout.setOrientation(LinearLayout.VERTICAL);

        // The first argument true makes this a SELECT DISTINCT; orderBy is null, so questions
        // appear in the order SQLite returns them.
        final Cursor cursor = sqldb.query(true, tableName, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
        // One slot per question, indexed by cursor position; only ROLLUP rows fill their slot.
        final LinearLayout[] LLRollup = new LinearLayout[cursor.getCount()];

        if(cursor.moveToFirst()) {
            do {
                final String survey_question_id_PK = cursor.getString(cursor.getColumnIndex("survey_question_id_PK"));
                String survey_question = cursor.getString(cursor.getColumnIndex("survey_question"));
                String question_type = cursor.getString(cursor.getColumnIndex("question_type"));
                String survey_style = cursor.getString(cursor.getColumnIndex("survey_style"));
                String sort_order = cursor.getString(cursor.getColumnIndex("sort_order"));
                // Index 4 is survey_id_FK in the columns array above.
                String survey_id_FK = cursor.getString(4);
                String commentFieldLabel = cursor.getString(cursor.getColumnIndex("comment_field_label"));

                // Every view added with layoutParams keeps this same object, so margins changed
                // for later rows, and the topMargin of 20 set after the loop, apply to all earlier
                // views sharing it once they are laid out.
                layoutParams.bottomMargin = 0;
                // Row holding the question (and, for rollups, its collapsible responses).
                LinearLayout LLQuestionRow = new LinearLayout(getBaseContext());
                LLQuestionRow.setOrientation(LinearLayout.VERTICAL);
                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                LLQuestionRow.setLayoutParams(rowParams);

                // Section headers are drawn as a white bold title on a fixed background colour and
                // are not made collapsible in ROLLUP mode.
                if ("SECTION_HEADER".equals(survey_style)) {
                    LLQuestionRow.setBackgroundColor(Color.rgb(1, 79, 52));
                    TextView textViewSH = new TextView(mContext);
                    textViewSH.setText(survey_question);
                    textViewSH.setTextColor(Color.WHITE);
                    textViewSH.setTextSize(22);
                    textViewSH.setTypeface(null, Typeface.BOLD);
                    rowParams.bottomMargin = 0;
                    textViewSH.setLayoutParams(layoutParams);
                    LLQuestionRow.addView(textViewSH, rowParams);
                    layout.addView(LLQuestionRow, layoutParams);
                } else if("ROLLUP".equals(inspection_type)) {
                    TextView textViewQ = new TextView(mContext);
                    textViewQ.setText(" + " + survey_question);
                    // Integer.parseInt throws NumberFormatException when the question id is not
                    // numeric.
                    textViewQ.setId(Integer.parseInt(survey_question_id_PK));
                    textViewQ.setTextColor(Color.rgb(68, 68, 68));
                    textViewQ.setTextSize(21);
                    layoutParams.leftMargin = 8;
                    layoutParams.topMargin = 5;
                    layoutParams.bottomMargin = 5;
                    textViewQ.setLayoutParams(layoutParams);
                    LLQuestionRow.addView(textViewQ, rowParams);
                    layout.addView(LLQuestionRow, layoutParams);
                } else {
                    TextView textView = new TextView(mContext);
                    textView.setText(survey_question);
                    textView.setTextColor(Color.rgb(68, 68, 68));
                    textView.setTextSize(18);
                    layoutParams.leftMargin = 4;
                    layoutParams.bottomMargin = 0;
                    textView.setLayoutParams(layoutParams);
                    LLQuestionRow.addView(textView, rowParams);
                    layout.addView(LLQuestionRow, layoutParams);
                }
                // Label above text field (Optional):
                String field_size = "";

                if ("TEXT".equals(question_type) && "TRUE".equals(field_size.toUpperCase())) {
                    if (!"".equals(commentFieldLabel)) {
                        TextView textViewAfterQuestion = new TextView(mContext);
                        textViewAfterQuestion.setText(commentFieldLabel);
                        textViewAfterQuestion.setTextColor(Color.GRAY);
                        layoutParams.bottomMargin = 0;
                        textViewAfterQuestion.setLayoutParams(layoutParams);
                        layout.addView(textViewAfterQuestion, layoutParams);
                    }
                    EditText editText = new EditText(this);
                    layout.addView(editText);
                } else if("ROLLUP".equals(inspection_type)) {
                    // The cursor position (0-based) both indexes LLRollup and becomes that panel's
                    // view id.
                    int i = cursor.getPosition();
                    LLRollup[i] = new LinearLayout(getBaseContext());
                    // this.survey_style is the survey-level style loaded from survey_master, not
                    // the per-question value read above.
                    getInspectionResponsesRollup(LLQuestionRow, survey_question_id_PK, this.survey_style, LLRollup[i], i, survey_question);
                } else {
                    // Non-rollup responses go straight into the shared block under the question
                    // row, not inside the row.
                    getInspectionResponses(layout, survey_question_id_PK, this.survey_style, survey_question);
                }
            } while (cursor.moveToNext());
            layoutParams.topMargin = 20;
            // The block is added once, after every row has been built; a survey with no questions
            // adds nothing.
            rlInspectionLayout.addView(layout, layoutParams);
        }
        cursor.close();
        db.close();
        sqldb.close();
    }

    /**
     * Builds the response widgets of one question by response style: RADIO buttons go into one
     * RadioGroup added after all rows, while CHECKBOX, NUMERIC and any other style add their
     * widget straight to the block; every widget is registered in the answer maps.
     */
    private void getInspectionResponses(LinearLayout layout, String survey_question_id, String survey_style, String sQuestion){

        String responseTableName    = "survey_answer_def";
        String[] responseColumns    = {"survey_answer_item_id_PK", "survey_answer_description", "survey_answer_response_style", "list_value", "survey_question_id_FK", "DefaultValue"};
        String responseSelection    = "member_id = ? AND survey_question_id_FK = ?";
        String[] responseSelectionArgs = {String.valueOf(this.nMemberID), String.valueOf(survey_question_id)};

        DatabaseHandler responseDb  = new DatabaseHandler(this);
        SQLiteDatabase responseDb2  = responseDb.getWritableDatabase();
        // Column and table names are constants joined into the SQL; the member and question values
        // are bound through the ? placeholders.
        Cursor responseCursor       = responseDb2.rawQuery("SELECT distinct "+responseColumns[0]+","+responseColumns[1]+","+responseColumns[2]+","+responseColumns[3]+","+responseColumns[4]+","+responseColumns[5]+" FROM "+responseTableName+" WHERE "+responseSelection, responseSelectionArgs);

        RadioGroup radioGroup;

        // One RadioGroup per question, so the options of one question exclude each other while
        // those of different questions stay independent.
        radioGroup = new RadioGroup(this);
        if( "RADIO".equals(survey_style) || "CHECKBOX".equals(survey_style) || "LIST".equals(survey_style)) {
        } else if("TEXT".equals(survey_style)) {

        }
        LinearLayout.LayoutParams rprms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        if(responseCursor.moveToFirst()){

            do {

                String survey_answer_item_id_PK = responseCursor.getString(responseCursor.getColumnIndex("survey_answer_item_id_PK"));
                String survey_answer_description = responseCursor.getString(responseCursor.getColumnIndex("survey_answer_description"));
                String survey_answer_response_style = responseCursor.getString(responseCursor.getColumnIndex("survey_answer_response_style"));
                String defaultValue = responseCursor.getString(responseCursor.getColumnIndex("DefaultValue"));

                if("RADIO".equals(survey_answer_response_style)){

                    RadioButton rdbtn = new RadioButton(this);
                    // The radio id is the numeric answer id, so getCheckedRadioButtonId returns
                    // that id; a non-numeric id throws NumberFormatException.
                    rdbtn.setId(Integer.parseInt(survey_answer_item_id_PK));

                    // DefaultValue "1" preselects an option; if several radio rows have it,
                    // RadioGroup keeps the last one added checked.
                    if("1".equals(defaultValue)){
                        rdbtn.setChecked(true);
                    }

                    radioButtonValues.put(rdbtn, survey_answer_item_id_PK);
                    radioButtonQuestionIDValues.put(rdbtn, survey_question_id);
                    radioButtonAnswerDescValues.put(rdbtn, survey_answer_description);
                    rdbtn.setText(survey_answer_description);
                    radioGroup.removeView(rdbtn);
                    radioGroup.addView(rdbtn, rprms);

                } else if("CHECKBOX".equals(survey_answer_response_style)){
                    CheckBox cb = new CheckBox(this);
                    // Checkbox ids are cursor positions and repeat between questions; answers are
                    // found through the maps, never through these ids.
                    cb.setId(responseCursor.getPosition());
                    cb.setText(survey_answer_description);

                    if("1".equals(defaultValue)){
                        cb.setChecked(true);
                    }

                    checkBoxValues.put(cb, survey_answer_item_id_PK);
                    checkBoxValuesQuestionIDValues.put(cb, survey_question_id);
                    checkBoxValuesAnswerDescValues.put(cb, survey_answer_description);
                    layout.addView(cb, rprms);

                } else if("NUMERIC".equals(survey_answer_response_style)){
                    if(!"".equals(survey_answer_description)) {
                        TextView textViewAfterQuestion = new TextView(this);
                        textViewAfterQuestion.setText(survey_answer_description);
                        textViewAfterQuestion.setTextAppearance(1);
                        layout.addView(textViewAfterQuestion);
                    }
                    EditText editText = new EditText(this);
                    // Numeric keyboard that also allows a decimal point.
                    editText.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

                    editTextValues.put(editText, survey_answer_item_id_PK);
                    editTextLabelValues.put(editText, sQuestion);
                    editTextQuestionIDValues.put(editText, survey_question_id);

                    if(!"".equals(defaultValue)){
                        editText.setText(defaultValue);
                    }
                    layout.addView(editText);
                } else {
                    if(!"".equals(survey_answer_description)) {
                        TextView textViewAfterQuestion = new TextView(this);
                        textViewAfterQuestion.setText(survey_answer_description);
                        textViewAfterQuestion.setTextAppearance(1);
                        layout.addView(textViewAfterQuestion);
                    }
                    EditText editText = new EditText(this);
                    editTextValues.put(editText, survey_answer_item_id_PK); // Answer ID.
                    editTextLabelValues.put(editText, sQuestion); // Question text.
                    editTextQuestionIDValues.put(editText, survey_question_id); // Question ID.

                    if(!"".equals(defaultValue)){
                        editText.setText(defaultValue);
                    }
                    layout.addView(editText);
                }
            }while(responseCursor.moveToNext());

            // The group is added after the loop, so radio options appear below any checkboxes or
            // text fields of the same question; it is skipped only when the question has no
            // response rows.
            layout.addView(radioGroup);
        }

        responseCursor.close();
        responseDb.close();
        responseDb2.close();

    }

    /**
     * ROLLUP version of getInspectionResponses: responses go into the question's own LLRollup
     * panel, text fields get no label or default value, and the panel starts hidden with a click
     * listener on the question row that shows or hides it.
     */
    private void getInspectionResponsesRollup(LinearLayout layout, String survey_question_id, String survey_style, LinearLayout LLRollup, final int position, String sQuestion){
        LLRollup.setOrientation(LinearLayout.VERTICAL);
        // The panel's id is the question's cursor position, matching its LLRollup slot.
        LLRollup.setId(position);
        // The panel is the second child of the row after the question text, which is what the
        // click listener below walks through.
        layout.addView(LLRollup);

        String responseTableName    = "survey_answer_def";
        String[] responseColumns    = {"survey_answer_item_id_PK", "survey_answer_description", "survey_answer_response_style", "list_value", "survey_question_id_FK", "DefaultValue"};
        String responseSelection    = "member_id = ? AND survey_question_id_FK = ?";
        String[] responseSelectionArgs = {String.valueOf(this.nMemberID), String.valueOf(survey_question_id)};

        DatabaseHandler responseDb  = new DatabaseHandler(this);
        SQLiteDatabase responseDb2  = responseDb.getWritableDatabase();
        Cursor responseCursor       = responseDb2.rawQuery("SELECT distinct "+responseColumns[0]+","+responseColumns[1]+","+responseColumns[2]+","+responseColumns[3]+","+responseColumns[4]+","+responseColumns[5]+" FROM "+responseTableName+" WHERE "+responseSelection, responseSelectionArgs);

        RadioGroup radioGroup;

        radioGroup = new RadioGroup(this);
        if( "RADIO".equals(survey_style) || "CHECKBOX".equals(survey_style) || "LIST".equals(survey_style)) {
        } else if("TEXT".equals(survey_style)) {

        }
        LinearLayout.LayoutParams rprms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        if(responseCursor.moveToFirst()){

            do {

                String survey_answer_item_id_PK = responseCursor.getString(responseCursor.getColumnIndex("survey_answer_item_id_PK"));
                String survey_answer_description = responseCursor.getString(responseCursor.getColumnIndex("survey_answer_description"));
                String survey_answer_response_style = responseCursor.getString(responseCursor.getColumnIndex("survey_answer_response_style"));
                String defaultValue = responseCursor.getString(responseCursor.getColumnIndex("DefaultValue"));

                if("RADIO".equals(survey_answer_response_style)){

                    RadioButton rdbtn = new RadioButton(this);
                    rdbtn.setId(Integer.parseInt(survey_answer_item_id_PK));

                    if("1".equals(defaultValue)){
                        rdbtn.setChecked(true);
                    }

                    radioButtonValues.put(rdbtn, survey_answer_item_id_PK);
                    radioButtonQuestionIDValues.put(rdbtn, survey_question_id);
                    radioButtonAnswerDescValues.put(rdbtn, survey_answer_description);
                    rdbtn.setText(survey_answer_description);
                    radioGroup.removeView(rdbtn);
                    radioGroup.addView(rdbtn, rprms);

                } else if("CHECKBOX".equals(survey_answer_response_style)){
                    CheckBox cb = new CheckBox(this);
                    cb.setId(responseCursor.getPosition());
                    cb.setText(survey_answer_description);

                    if("1".equals(defaultValue)){
                        cb.setChecked(true);
                    }

                    checkBoxValues.put(cb, survey_answer_item_id_PK);
                    checkBoxValuesQuestionIDValues.put(cb, survey_question_id);
                    checkBoxValuesAnswerDescValues.put(cb, survey_answer_description);
                    LLRollup.addView(cb, rprms);

                } else if("NUMERIC".equals(survey_answer_response_style)){

                    EditText editText = new EditText(this);
                    editText.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

                    editTextValues.put(editText, survey_answer_item_id_PK);
                    editTextLabelValues.put(editText, sQuestion);
                    editTextQuestionIDValues.put(editText, survey_question_id);

                    LLRollup.addView(editText);
                } else {
                    EditText editText = new EditText(this);
                    editTextValues.put(editText, survey_answer_item_id_PK); // Answer ID.
                    editTextLabelValues.put(editText, sQuestion); // Question text.
                    editTextQuestionIDValues.put(editText, survey_question_id); // Question ID.

                    LLRollup.addView(editText);
                }
            }while(responseCursor.moveToNext());

            LLRollup.addView(radioGroup);
        }

        // Responses start collapsed; tapping the question row toggles them.
        LLRollup.setVisibility(View.GONE);
        // The row's direct children are the question TextView and the LLRollup panel; a tap
        // toggles the panel's visibility and swaps the marker, so " + Brakes" becomes " - Brakes"
        // and turns bold, and a second tap brings back " + " while the bold stays.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for(int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                    View nextChild = ((ViewGroup) v).getChildAt(i);
                    if (nextChild instanceof LinearLayout) {
                        LinearLayout llRollupLayout = (LinearLayout) nextChild;
                        if (llRollupLayout.getVisibility() == View.GONE) {
                            llRollupLayout.setVisibility(View.VISIBLE);
                        } else {
                            llRollupLayout.setVisibility(View.GONE);
                        }
                    } else if (nextChild instanceof TextView) {
                        TextView textView = (TextView) nextChild;
                        String text = textView.getText().toString();
                        // " + " is tested first, so a question text that holds both markers always
                        // takes the expand branch.
                        if (text.contains(" + ")) {
                            textView.setText(text.replace(" + ", " - "));
                            textView.setTypeface(null, Typeface.BOLD);
                        } else if (text.contains(" - ")) {
                            textView.setText(text.replace(" - ", " + "));
                        }
                    }
                }
            }
        });

        responseCursor.close();
        responseDb.close();
        responseDb2.close();

    }

    /**
     * Wires the static views of the layout: the "last values" checkbox, the hidden asset checkbox,
     * the save button and the camera button; it also resets attachmentCount to zero.
     */
    private void findViews() {
        CheckBox cbGetLastValues = (CheckBox) findViewById(R.id.cbGetLastValuesInspection);
        cbGetLastValues.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only checking loads values; unchecking leaves the form as it is, and no survey
                // chosen yet gives a message instead of a request.
                if(isChecked) {
                    if("".equals(survey_id_PK) || survey_id_PK == null) {
                        alertDialogInvalidCredentials("Invalid Inspection", "Please make sure an inspection is selected.", false);
                        return;
                    }

                    // Expects {"Results":[{"responses":"..."}]}, where responses is itself JSON
                    // text; only the first result is used, parsed a second time and applied to the
                    // form tree by loadInspectionValues.
                    GetInspectionResults.FragmentCallback fCallback = new GetInspectionResults.FragmentCallback() {
                        @Override
                        public void onTaskDone(String result) {
                            try {
                                JSONObject jsonOBj = new JSONObject(result);
                                JSONArray jsonArray = jsonOBj.getJSONArray("Results");
                                if(jsonArray.length() > 0) {
                                    String strLastInspectionData = jsonArray.getJSONObject(0).getString("responses");
                                    JSONObject jsonObject = new JSONObject(strLastInspectionData);
                                    ViewGroup viewGroup = (LinearLayout) findViewById(R.id.rlInspection);
                                    loadInspectionValues(viewGroup, jsonObject);
                                } else {
                                    // An empty Results array shows a message and leaves the form
                                    // unchanged; a JSON parse error is caught with no message.
                                    alertDialogInvalidCredentials("No Results", "No results found", false);
                                }
                            } catch (JSONException e) {
                            }
                        }
                    };

                    GetInspectionResults results = new GetInspectionResults(InspectionForm.this, survey_id_PK, fCallback);
                    results.execute();
                }
            }
        });

        CheckBox cbGetLastValuesAsset = (CheckBox)findViewById(R.id.cbGetLastValuesAsset);
        // Hidden, with a listener that does nothing.
        cbGetLastValuesAsset.setVisibility(View.GONE);
        cbGetLastValuesAsset.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            }
        });

        rlInspectionLayout = (LinearLayout)findViewById(R.id.rlInspection);

        btnSaveInspection = (Button)findViewById(R.id.btnSave);
        btnSaveInspection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertSaveInspection();
            }
        });

        attachmentCount = 0;
        txt_attachments = (TextView) findViewById(R.id.txt_attachments);

        icn_attachment = (ImageButton) findViewById(R.id.icn_attachment);
        icn_attachment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // Capture only starts when some app can handle ACTION_IMAGE_CAPTURE; otherwise the
                // click does nothing.
                if (intent.resolveActivity(getPackageManager()) != null) {
                    sModule = "INSPECTION";
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");


                    // This sets the form's own result code for its caller, not the camera's.
                    setResult(REQUEST_IMAGE_CAPTURE);
                    // createTempImageFile also adds the "name$path" entry and raises
                    // attachmentCount before the camera app opens.
                    tempFile = createTempImageFile();

                    // Appended in the same step as the stringfilearray entry, which keeps the two
                    // in the same order for the upload loop.
                    arrFiles.add(tempFile);

                    // The authority is the package name plus ".profileimage.fileprovider", which
                    // must match a FileProvider declared in the manifest.
                    imageUri = FileProvider.getUriForFile(InspectionForm.this,
                            getApplicationContext().getPackageName() + ".profileimage.fileprovider",
                            tempFile);

                    // Every app that can take the photo gets read and write access to the URI, so
                    // whichever one the user picks can write into the temp file.
                    for (ResolveInfo resolveInfo : getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        grantUriPermission(packageName, imageUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }

                    // With EXTRA_OUTPUT set the camera writes the full-size image into tempFile
                    // instead of returning a thumbnail.
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                    MediaScannerConnection.scanFile(getBaseContext(), new String[]{fullImagePath}, null, new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                        }
                    });
                    startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
                }
            }
        });
    }

    /**
     * Builds "IMG_" + sModule + sJobID + "_" + yyyyMMdd_HHmmss + ".jpg", for example
     * IMG_INSPECTION_<timestamp>.jpg, records it, and creates the real temp file in the app's
     * external "images" directory; it returns null when creation throws IOException.
     */
    private File createTempImageFile() {
        File tempImageFile = null;
        try {
            sModule = "INSPECTION";

            if("".equals(sJobID) || sJobID == null) {
                sJobID = "";
            }

            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
            sFinalFileName = "IMG_" + sModule + sJobID + "_" + sdf.format(new Date()) + ".jpg";
            fullImagePath = getExternalFilesDir("images") + "/" + sFinalFileName;

            // Entries are "name$path", separated by "~".
            stringfilearray = stringfilearray + ("".equals(stringfilearray) ? "" : "~") + sFinalFileName + "$" + fullImagePath;
            // saveInspection resets qand to "" before building answers, so this value never
            // reaches the answer string.
            qand = "~";
            attachmentCount += 1;

            // createTempFile uses the full name as prefix and adds generated characters and
            // ".jpg", so tempFile's name differs from sFinalFileName and fullImagePath.
            tempImageFile = File.createTempFile(sFinalFileName, ".jpg",
                    getExternalFilesDir("images"));
        } catch (IOException e) {
        }
        return tempImageFile;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Runs for any request and result code, including a cancelled capture, and shows the count
        // raised when the file name was built.
        txt_attachments.setText("Total Attachments: " + attachmentCount);
    }

    private void buildInspection() {

        // Get layout parameters.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Confirmation dialog that cannot be dismissed by back or outside taps; "Yes" closes it and
     * then saves, "No" only closes it.
     */
    public void alertSaveInspection() {
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(this);
        }
        builder.setTitle("Inspection");
        builder.setMessage("Submit Inspection Data?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        // Cancel Dialog.
                        dialog.cancel();

                        // Save to database.
                        saveInspection();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Rebuilds the answer string from the current form and hands it to save_send_inspection;
     * resetting both fields first keeps a second save from appending to the answers of the first.
     */
    private void saveInspection() {
        this.qand = "";
        this.stringanswerarray = "";

        // This is the same view as rlInspectionLayout, looked up again by id.
        ViewGroup viewGroup = (LinearLayout) findViewById(R.id.rlInspection);
        loopQuestions(viewGroup);

        save_send_inspection();

    }

    /**
     * Recursively applies a previous result, keyed "Q" + question id, to the form: a radio button
     * or checkbox is checked when the stored value equals its answer text, and a registered text
     * field gets the stored value; for example {"Q12":"Pass"} checks the option labelled Pass of
     * question 12.
     */
    private void loadInspectionValues(ViewGroup v, JSONObject jsonArray) {
        for(int i = 0; i < v.getChildCount(); i++) {
            final View nextChild = v.getChildAt(i);
            if(nextChild instanceof RadioGroup) {

                RadioGroup rg = (RadioGroup) nextChild;
                List<String> arrList = new ArrayList<>();


                for(int k = 0; k < rg.getChildCount(); k++) {
                    // Every child of a generated RadioGroup is a RadioButton, so the cast holds
                    // for the groups built in this class.
                    RadioButton radioButton = (RadioButton) rg.getChildAt(k);

                    String radioText = "";

                    if(radioButton != null) {
                        radioText = radioButton.getText().toString();
                    }

                    String question_id = radioButtonQuestionIDValues.get(radioButton);
                    // "Q" + null yields "Qnull", so question_id is never null after this line and
                    // the null check below always passes.
                    question_id = "Q" + question_id;
                    String answer_desc = radioButtonAnswerDescValues.get(radioButton);

                    String answer_id = radioButtonValues.get(radioButton);

                    if(question_id != null) {
                        try {
                            for (int s = 0; s < jsonArray.length(); s++) {
                                // Each key is compared with question_id, so the loop costs one
                                // pass over the result keys per widget.
                                if (question_id.equals(jsonArray.names().getString(s))) {
                                    if (answer_desc.equals(jsonArray.get((String)jsonArray.names().getString(s)).toString())) {
                                        radioButton.setChecked(true);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else if(nextChild instanceof CheckBox) {
                CheckBox cb = (CheckBox) nextChild;
                String cb_Text = cb.getText().toString();

                String answer_id  = checkBoxValues.get(cb);
                String question_id = checkBoxValuesQuestionIDValues.get(cb);
                question_id = "Q" + question_id;
                String answer_desc = checkBoxValuesAnswerDescValues.get(cb);

                if(question_id != null) {
                    try {
                        for (int s = 0; s < jsonArray.length(); s++) {
                            if (question_id.equals(jsonArray.names().getString(s))) {
                                if (answer_desc.equals(jsonArray.get((String)jsonArray.names().getString(s)).toString())) {
                                    cb.setChecked(true);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            } else if(nextChild instanceof EditText) {
                EditText editText = (EditText) nextChild;
                String answer_id = editTextValues.get(editText);
                String question_text = editTextLabelValues.get(editText);
                String question_id = editTextQuestionIDValues.get(editText);
                question_id = "Q" + question_id;

                // Only text fields registered in the maps have a question text; other EditTexts
                // are skipped.
                if(question_text != null) {
                    try {
                        for (int s = 0; s < jsonArray.length(); s++) {
                            if (question_id.equals(jsonArray.names().getString(s))) {
                                // The stored value replaces whatever is in the field, including a
                                // default loaded from DefaultValue.
                                String answerValue = jsonArray.get((String) jsonArray.names().getString(s)).toString();
                                if (answerValue != null) {
                                    editText.setText(answerValue);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else if(nextChild instanceof ToggleButton) {
                ToggleButton tb = (ToggleButton)nextChild;
            }

            // RadioGroup is a ViewGroup too, so the walk also descends into it after handling it,
            // reaching its buttons as plain children.
            if(nextChild instanceof ViewGroup){
                loadInspectionValues((ViewGroup)nextChild, jsonArray);
            }

        }
    }

    /**
     * Depth-first walk that turns the form into stringanswerarray in view order: each RadioGroup
     * adds its checked answer id with empty text, each checked checkbox adds its answer id, and
     * each text field adds its id with the trimmed text, so radio 101, checkbox 205 and field 330
     * holding " 12.5 " give "101,^205,^330,12.5".
     */
    private void loopQuestions(ViewGroup v) {

        for(int i = 0; i < v.getChildCount(); i++) {
            final View nextChild = v.getChildAt(i);
            if(nextChild instanceof RadioGroup) {

                RadioGroup rg = (RadioGroup)nextChild;
                // The lookup searches only this group's own buttons. When nothing is checked the
                // id is -1, the lookup returns null, and storeAnswer skips the null answer id.
                RadioButton rb = (RadioButton) rg.findViewById(rg.getCheckedRadioButtonId());

                // Get answer from id.
                String answer_id  = radioButtonValues.get(rb);

                String answer_desc = radioButtonAnswerDescValues.get(rb);

                // Store answer.
                this.storeAnswer(answer_id, "");

            } else if(nextChild instanceof CheckBox) {
                CheckBox cb = (CheckBox) nextChild;
                // Unchecked boxes add nothing, so only selected checkbox answers reach the server.
                if(cb.isChecked()) {
                    String cb_Text = cb.getText().toString();
                    this.storeAnswer(checkBoxValues.get(cb), "");
                }
            } else if(nextChild instanceof EditText) {

                EditText editText = (EditText) nextChild;
                // Logs every text field value at warn level during each save.
                Log.w("ANDROID DYNAMIC VIEWS:", "EdiText: " + editText.getText());

                // Text fields are stored even when empty, giving "id," entries; fields not in the
                // map return a null id and storeAnswer drops them.
                this.storeAnswer(editTextValues.get(editText), editText.getText().toString().trim());

            } else if(nextChild instanceof ToggleButton) {
                ToggleButton tb = (ToggleButton)nextChild;
            }

            // Recursion reaches the question rows, rollup panels and radio groups nested below the
            // root.
            if(nextChild instanceof ViewGroup){
                loopQuestions((ViewGroup)nextChild);
            }

        }
    }

    private void storeAnswer(String survey_answer_item_id_FK, String answer_text) {
        if("".equals(answer_text)) {
            answer_text = "";
        }

        // Entries with a null or empty answer id are dropped; otherwise the current separator, the
        // id, a comma and the text are appended, and the separator becomes "^" for every later
        // entry.
        if(!"".equals(survey_answer_item_id_FK) && survey_answer_item_id_FK != null) {
            this.stringanswerarray = this.stringanswerarray + this.qand + survey_answer_item_id_FK +  "," + answer_text;
            this.qand = "^";
        }
    }

    /**
     * Validates and queues the answers, then posts them when a connection is reported: empty
     * answers or an already queued row for this work order stop with a message, the row is
     * inserted into survey_results_master, and when online the newest queued row is copied into
     * the y_ fields and sent by saveInspectionData.
     */
    private void save_send_inspection() {

        Boolean blnFinishOnCancel = false;

        // Get preferences.
        SharedPreferences loginpreferences = getSharedPreferences("login_data", Context.MODE_PRIVATE);
        // This local shadows the field but reads the same preference key, so it holds the same
        // member id.
        String nMemberID = loginpreferences.getString("memberID", null);
        String userCode = loginpreferences.getString("userCode", null);

        String survey_inspection_id = this.survey_id_PK;
        String task_id = this.task_id;
        String wo_rec_id = this.wo_rec_id;
        String mod_module_code = this.stringanswerarray;
        String asset_id = this.asset_id;

        // Empty only when no radio or checkbox was selected and no registered text field exists,
        // because text fields add an entry even when blank.
        if("".equals(mod_module_code)) {
            String dialogText = "You must select a response in order to save. is submitted.";
            alertDialogInvalidCredentials("Nothing to Save", dialogText, blnFinishOnCancel);
            return;
        }

        // Insert record.
        InspectionResultsMaster inspectionResultsMaster;
        DatabaseHandler inspectionResultsDataSource = new DatabaseHandler(mContext);

        // A non-empty value is taken to mean a row for this wo_rec_id is already queued; the
        // dialog then finishes the form on Done without inserting.
        String updateData = inspectionResultsDataSource.getValueFromTable(nMemberID, "survey_results_master", "wo_rec_id", wo_rec_id, "wo_rec_id");
        if(!"".equals(updateData)) {
            updateData = "HiperWeb detects that you already have a pending inspection for this work order in queue to be submitted. Please wait until the inspection for this work order is submitted.";
            alertDialogInvalidCredentials("Possible Duplication", updateData, true);
            return;
        }

        // The answer string is stored in the row and read back later from the answer_id_array
        // column.
        inspectionResultsMaster = new InspectionResultsMaster(nMemberID, userCode, survey_inspection_id, asset_id, wo_rec_id, task_id, mod_module_code);
        inspectionResultsDataSource.addInspectionResultsRow(inspectionResultsMaster);

        // When Utils.isOnline reports no connection the row stays queued, and the dialog finishes
        // the form on Done.
        if(!Utils.isOnline(mContext)) {
            String msg = "HiperWeb detects that your internect connection is not strong enough to send the data. HiperWeb has saved it locally and will send out when a connection is reached. ";
            alertDialogInvalidCredentials("Connectivity", msg, true);

            final Toast toast = Toast.makeText(mContext, "No connection to Internet.\nSaving locally.", Toast.LENGTH_SHORT);
            toast.show();
        } else {
            DatabaseHandler dItem  = new DatabaseHandler(mContext);
            SQLiteDatabase sqldb = dItem.getWritableDatabase();
            // Reads the most recently queued row, which is the row just inserted, and only that
            // one row is sent per save.
            Cursor c = sqldb.rawQuery("SELECT  * FROM survey_results_master WHERE survey_inspection_id is not null and survey_inspection_id <> '' ORDER BY rowid DESC", null);
            if(c.moveToFirst()) {
                y_member_id = "";
                y_user_code = "";
                y_survey_inspection_id = "";
                y_asset_id = "";
                y_wo_rec_id = "";
                y_task_id = "";
                y_answer_id_array = "";

                y_member_id = c.getString(c.getColumnIndex("member_id"));
                y_user_code = c.getString(c.getColumnIndex("user_code"));
                y_survey_inspection_id = c.getString(c.getColumnIndex("survey_inspection_id"));
                y_asset_id = c.getString(c.getColumnIndex("asset_id"));
                y_wo_rec_id = c.getString(c.getColumnIndex("wo_rec_id"));
                y_task_id = c.getString(c.getColumnIndex("task_id"));
                y_answer_id_array = c.getString(c.getColumnIndex("answer_id_array"));

                if("".equals(y_survey_inspection_id)) {
                    String msg = "Your inspection forms are outdated. Please logout and log back in.";
                    alertDialogInvalidCredentials("Oops!", msg, blnFinishOnCancel);
                } else {
                    // Post inspection data.
                    new saveInspectionData(this.getBaseContext()).execute();
                }
            }

            // Closing here is fine because the task reads only the y_ fields, not this cursor.
            sqldb.close();
            dItem.close();
            c.close();
        }


        // Close database.
        inspectionResultsDataSource.close();
    }

    /**
     * Posts one queued result as JSON and handles the reply on the UI thread: a "SUCCESS" reply
     * with a results id deletes the queued row, starts one photo upload per captured image and
     * shows the success dialog, while any other reply shows the server's message and keeps the row
     * queued.
     */
    public class saveInspectionData extends AsyncTask<String, Void, String> {
        ProgressDialog progressDialog; // Progress dialog.
        String results;
        String staskgroupcode;
        String memberrequest;

        public saveInspectionData(Context mContext) {
            InspectionForm.this.mContext = mContext;
        }

        @Override
        protected void onPreExecute() {
            // Indeterminate, non-cancelable progress dialog; onPostExecute dismisses it on every
            // path, including a parse failure.
            progressDialog = ProgressDialog.show(InspectionForm.this, "", "", true, false);
        }

        @Override
        protected String doInBackground(String... urls) {
            // Get Preferences.
            SharedPreferences loginpreferences = getSharedPreferences("login_data", Context.MODE_PRIVATE);
            String memberKey = loginpreferences.getString("memberKey", null);
            String userCode = loginpreferences.getString("userCode", null);
            String employeeID = loginpreferences.getString("employeeID", null);

            // Get web service url.
            SharedPreferences membershipPreferences = getSharedPreferences("membership_data", Context.MODE_PRIVATE);
            // The service base URL comes from the membership preferences and has the endpoint path
            // appended directly, so it must end with a slash.
            final String strWebServiceURL = membershipPreferences.getString("member_url_web_services", null);

            String result = "";

            // Parameters.
            ArrayList arrParam = new ArrayList();
            arrParam.add(new BasicNameValuePair("member_key", memberKey));
            arrParam.add(new BasicNameValuePair("user_code", y_user_code));
            arrParam.add(new BasicNameValuePair("survey_inspection_id", y_survey_inspection_id));
            arrParam.add(new BasicNameValuePair("asset_id", y_asset_id));
            // module comes from the intent extras of this form, not from the queued row.
            arrParam.add(new BasicNameValuePair("module", module));
            // ASSET posts neither wo_rec_id nor task_id, CHILD posts wo_rec_id only, and every
            // other module posts both.
            if(!"ASSET".equals(module)) {
                arrParam.add(new BasicNameValuePair("wo_rec_id", y_wo_rec_id));
                if (!"CHILD".equals(module)) {
                    arrParam.add(new BasicNameValuePair("task_id", y_task_id));
                }
            }
            arrParam.add(new BasicNameValuePair("answer_id_array", y_answer_id_array));

            // Instantiate HttpClient.
            HttpClient httpClient = new DefaultHttpClient();
            // Only a 15 000 ms connection timeout is set on this client.
            HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 15000);

            JSONObject jsonObj = new JSONObject();
            try {
                String uRL = strWebServiceURL + "hwServices/CISService.svc/saveInspectionResults";
                HttpPost httpPost = new HttpPost(uRL);

                // Build the JSON body.
                for(Object obj : arrParam) {
                    NameValuePair nvp = (NameValuePair) obj;
                    // org.json's put removes the key when the value is null, so missing
                    // preferences or fields are left out of the body instead of being sent as
                    // null.
                    jsonObj.put(nvp.getName(), nvp.getValue());
                }

                StringEntity input = new StringEntity(jsonObj.toString());
                httpPost.setEntity(input);
                // Content-type is set to JSON by header, since the body is the JSONObject text
                // built above.
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");

                HttpResponse postResponse = httpClient.execute(httpPost);
                HttpEntity postEntity = postResponse.getEntity();

                if(postEntity != null) {
                    InputStream instream = postEntity.getContent();
                    String strWebSeriviceResponse = RestClient.convertStreamToString(instream);
                    result = strWebSeriviceResponse;
                }
            }
            catch (JSONException e) {} catch (IOException e) {}
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // Convert to JSON object.
                JSONObject jsonObj = new JSONObject("{'SaveInspectionResults':" + result + "}");
                JSONArray jsonArray = jsonObj.getJSONArray("SaveInspectionResults");

                String results_id = jsonArray.getJSONObject(0).getString("results_id");
                String return_message = jsonArray.getJSONObject(0).getString("return_message");

                if("SUCCESS".equals(return_message) && results_id != null) {
                    // The delete keys on the y_ fields, so it removes the row that was actually
                    // sent.
                    DatabaseHandler database = new DatabaseHandler(mContext);
                    SQLiteDatabase sqldb = database.getWritableDatabase();

                    String dialogText = "";
                    // Delete row.
                    database.deleteInspectionResultsRow(sqldb, y_member_id, y_survey_inspection_id, y_wo_rec_id);

                    // Close database.
                    sqldb.close();
                    database.close();

                    if(!"".equals(stringfilearray)) {
                        int counter = 0;
                        // split takes a regex, so "~" and "$" are escaped; the entry order follows
                        // capture order.
                        String[] arrfileArray = stringfilearray.split("\\~");
                        for (String values : arrfileArray) {
                            if (!"".equals(values)) {
                                String[] arrFileDetail = values.split("\\$");
                                String sCurrentPhotoName = arrFileDetail[0];
                                String sCurrentPhotoPath = arrFileDetail[1];

                                // counter advances only for non-empty entries, so entry i is
                                // paired with the i-th file in arrFiles.
                                File tmp = arrFiles.get(counter);

                                // Each photo gets its own task that uploads it against module
                                // survey_results_master and the new results id; the callback does
                                // nothing.
                                new UploadPhotoTask_c(InspectionForm.this, tmp, sCurrentPhotoPath, sCurrentPhotoName, "survey_results_master", results_id, "", new UploadPhotoTask_c.GetPhotoUploadDone() {
                                    @Override
                                    public void onPhotoUploadDone(String result) {
                                    }
                                }).execute();
                                counter++;
                            }
                        }
                    }


                    // Dialogs.
                    dialogText = "Inspection #" + results_id + " Saved Successfully.";

                    // The success dialog finishes the form on Done or moves on to UploadActivity.
                    alertDialogSuccess("Success", dialogText, true, results_id);
                } else {
                    // The server's return_message is shown as is, and the form stays open.
                    alertDialogInvalidCredentials("Oops!", return_message, false);
                }

            } catch (JSONException e) { }
            progressDialog.dismiss();
         }
    }

    // Uploads the attached photos as Base64 form data.
    public int uploadFileBase64(String recid) {

        // Get Webservices URL.
        SharedPreferences membersPreferences = mContext.getSharedPreferences("membership_data", Context.MODE_PRIVATE);
        // Uploads every "name$path" entry on the calling thread: each image is scaled toward
        // 1800x1600, compressed to JPEG at quality 100, Base64-encoded and posted as form data
        // with the record id, and the server reply is shown in a toast.
        String strWebSeriviceURL = membersPreferences.getString("member_url_web_services", null);

        // Get preferences.
        SharedPreferences loginpreferences = getSharedPreferences("login_data", Context.MODE_PRIVATE);
        memberKey = loginpreferences.getString("memberKey", null);
        String loginuserCode = loginpreferences.getString("userCode", null);
        String loginuserName = loginpreferences.getString("userName", null);

        // Entries are "name$path", separated by "~".
        String[] arr;
        String saveArray;
        saveArray = stringfilearray;
        arr= saveArray.split("\\~");

        for (String values : arr) {

            if(!"".equals(values)) {
                String[] anothersubarr = values.split("\\$");
                String sImageName = anothersubarr[0];
                String sImagePath = anothersubarr[1];

                // The URL carries its own query values, including a fixed filename, while the
                // actual image name travels in the FileName form field.
                String requestURL = strWebSeriviceURL + "hwServices/WSUploadForm.aspx/?memberkey=" + memberKey + "&empcode=" + loginuserCode + "&type=SO&id=" + sJobID + "&filename=image001.jpg";
                Bitmap newBitmap = resizeBitMapImage1(sImagePath, 1800, 1600);

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                newBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                byte[] byteArrayVar = baos.toByteArray();

                // permitAll lifts StrictMode's checks, so the HTTP call below can run on the
                // thread that calls this method.
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("image_data", Base64.encodeBytes(byteArrayVar)));

                try {
                    baos.flush();
                    baos.close();
                    // The bitmap is recycled only after compress has copied its pixels into the
                    // byte array.
                    newBitmap.recycle();
                    String imageName = sImageName;
                    String path = requestURL;

                    nameValuePairs.add(new BasicNameValuePair("FileName", imageName));
                    nameValuePairs.add(new BasicNameValuePair("memberkey", memberKey));
                    nameValuePairs.add(new BasicNameValuePair("empcode", loginuserCode));
                    nameValuePairs.add(new BasicNameValuePair("modulecode", "survey_results_master"));
                    nameValuePairs.add(new BasicNameValuePair("recid", recid));

                    HttpClient httpclient = new DefaultHttpClient();
                    HttpPost pst = new HttpPost(path);
                    pst.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                    HttpResponse response = httpclient.execute(pst);
                    HttpEntity entity = response.getEntity();
                    String resp = EntityUtils.toString(entity);
                    Toast.makeText(this, resp, Toast.LENGTH_SHORT).show();

                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this, "Exception : " + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }

        }
        // Log.i returns the number of bytes written, which becomes this method's return value.
        return Log.i("_Image ", "Status--> " + "Completed");
    }

    /**
     * Decodes an image at a power-of-two reduction: bounds are read first, the side farther from
     * its target picks the ratio, and the ratio is rounded down to a power of two; a 4000x3000
     * photo with target 1800x1600 is scaled by width, 4000/1800 = 2, so it decodes at 2000x1500.
     */
    public static Bitmap resizeBitMapImage1(String filePath, int targetWidth, int targetHeight) {
        Bitmap bitMapImage = null;
        try {
            double sampleSize = 0;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);
            Boolean scaleByHeight = Math.abs(options.outHeight - targetHeight) >= Math.abs(options.outWidth - targetWidth);
            if (options.outHeight * options.outWidth * 2 >= 1638) {
                // Integer division; an image smaller than the target gives 0, log2(0) is negative
                // infinity, and the sample size ends at 0, which BitmapFactory treats as 1.
                sampleSize = scaleByHeight ? options.outHeight / targetHeight : options.outWidth / targetWidth;
                sampleSize = (int) Math.pow(2d, Math.floor(Math.log(sampleSize) / Math.log(2d)));
            }
            options.inJustDecodeBounds = false;
            options.inTempStorage = new byte[128];
            // Only Exception subclasses double the sample size and retry; decodeFile returns null
            // for an unreadable file, which ends the loop with a null result.
            while (true) {
                try {
                    options.inSampleSize = (int) sampleSize;
                    bitMapImage = BitmapFactory.decodeFile(filePath, options);
                    break;
                } catch (Exception ex) {
                    try {
                        sampleSize = sampleSize * 2;
                    } catch (Exception ex1) {
                    }
                }
            }
        } catch (Exception ex) {
        }
        return bitMapImage;
    }


    /**
     * Both branches request the camera permission with request code 123. That code must match the
     * case in onRequestPermissionsResult, which asks again while the user can still be asked.
     */
    public void checkCameraPermissions(Context c, Activity a) {
        // Asks for the camera only when it is not yet granted; the answer arrives later in
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(a,
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {

            // Request the permission whether or not a rationale should be shown.
            if (ActivityCompat.shouldShowRequestPermissionRationale(a,
                    Manifest.permission.CAMERA)) {

                ActivityCompat.requestPermissions(a,
                        new String[]{Manifest.permission.CAMERA},
                        123);

            } else {

                ActivityCompat.requestPermissions(a,
                        new String[]{Manifest.permission.CAMERA},
                        123);
            }
        }
    }

    /**
     * Same pattern as the camera check for READ_EXTERNAL_STORAGE, with its answer handled under
     * MY_PERMISSIONS_REQUEST_READ_STORAGE.
     */
    public void checkPermissionReadStorage(Context c, Activity a) {
        if (ContextCompat.checkSelfPermission(c,
                Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Request the permission whether or not a rationale should be shown.
            if (ActivityCompat.shouldShowRequestPermissionRationale(a,
                    Manifest.permission.READ_EXTERNAL_STORAGE)) {

                ActivityCompat.requestPermissions(a,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_READ_STORAGE);

            } else {

                ActivityCompat.requestPermissions(a,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_READ_STORAGE);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Both cases return right after handling; other request codes fall through with no action.
        switch (requestCode) {
            case 123: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted.
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                    // Permission denied: ask again while the user can still be asked.
                    checkCameraPermissions(InspectionForm.this, InspectionForm.this);
                }
                return;
            }
            // Unlike the camera case, a storage denial asks again without checking whether a
            // rationale should be shown.
            case MY_PERMISSIONS_REQUEST_READ_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted.
                } else {
                    // Permission denied: ask again.
                    checkPermissionReadStorage(InspectionForm.this, InspectionForm.this);
                }
                return;
            }
        }
    }

    /**
     * Background photo upload: for each "name$path" entry it scales the image toward 1000x800,
     * rotates it by the angle from ImageProcessor.getCameraPhotoOrientation, compresses to JPEG at
     * quality 90 and posts it Base64-encoded with this task's sJobID as recid.
     */
    private class UploadPhotoTask2 extends AsyncTask<String, Void, String> {

        Context context;
        String sFullFileName;
        /**
         * These fields shadow the activity's sModule and sJobID, so the defaults set inside the
         * loop change only this task's copies.
         */
        String sModule;
        String sJobID;
        String sFileName;

        public UploadPhotoTask2(Context context, String sFullFileName, String sModule, String sJobID) {
            this.context = context;
            this.sFullFileName = sFullFileName;
            this.sModule = sModule;
            this.sJobID = sJobID;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {

            // Instantiate Http request param with timeout parameters.
            HttpParams httpParams = new DefaultHttpClient().getParams();
            // Set the timeout in milliseconds until a connection is established.
            int timeoutConnection = 15000;
            HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);


            // Holds server response.
            String serverResponse = null;
            JSONObject jsonObject = new JSONObject();

            try {

                // Get web service url.
                SharedPreferences membershipPreferences = context.getSharedPreferences("membership_data", Context.MODE_PRIVATE);
                String strWebServiceURL = membershipPreferences.getString("member_url_web_services", null);

                // Get preferences.
                SharedPreferences loginpreferences = context.getSharedPreferences("login_data", Context.MODE_PRIVATE);
                String memberKey = loginpreferences.getString("memberKey", null);
                String userCode = loginpreferences.getString("userCode", null);
                String userName = loginpreferences.getString("userName", null);

                // Entries are "name$path", separated by "~".
                String[] arr;
                String saveArray;
                // stringfilearray is the activity's field, read here from the background thread.
                saveArray = stringfilearray;
                arr = saveArray.split("\\~");

                for (String values : arr) {

                    if (!"".equals(values)) {
                        String[] anothersubarr = values.split("\\$");
                        String sImageName = anothersubarr[0];
                        String sImagePath = anothersubarr[1];

                        String requestURL = strWebServiceURL + "hwServices/WSUploadForm.aspx/?memberkey=" + memberKey + "&empcode=" + userCode + "&type=SO&id=" + sJobID + "&filename=image001.jpg";
                        Bitmap newBitmap = resizeBitMapImage1(sImagePath, 1000, 800);

                        final int cameraPhotoOrientation = ImageProcessor.getCameraPhotoOrientation(context,
                                sImagePath);

                        Matrix matrix = new Matrix();
                        // The orientation value is applied as a rotation in degrees so the
                        // uploaded image is upright.
                        matrix.postRotate(cameraPhotoOrientation);

                        // The last argument turns on filtering for the rotated copy; when the
                        // matrix is the identity, createBitmap may return the source bitmap
                        // itself.
                        Bitmap rotatedBitmap = Bitmap.createBitmap(newBitmap, 0, 0, newBitmap.getWidth(),
                                newBitmap.getHeight(), matrix, true);

                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
                        byte[] byteArrayVar = baos.toByteArray();

                        // Define the http policy.
                        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                        StrictMode.setThreadPolicy(policy);
                        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                        nameValuePairs.add(new BasicNameValuePair("image_data", Base64.encodeBytes(byteArrayVar)));

                        if ("".equals(sModule) || sModule == null) {
                            sModule = "CM";
                        }

                        if ("".equals(sJobID) || sJobID == null) {
                            sJobID = "";
                        }

                        baos.flush();
                        baos.close();
                        rotatedBitmap.recycle();
                        String imageName = sImageName;
                        String path = requestURL;

                        nameValuePairs.add(new BasicNameValuePair("FileName", imageName));
                        nameValuePairs.add(new BasicNameValuePair("memberkey", memberKey));
                        nameValuePairs.add(new BasicNameValuePair("empcode", userCode));
                        nameValuePairs.add(new BasicNameValuePair("modulecode", "survey_results_master"));
                        nameValuePairs.add(new BasicNameValuePair("recid", sJobID));

                        HttpClient httpclient = new DefaultHttpClient();
                        HttpPost pst = new HttpPost(path);
                        pst.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                        HttpResponse response = httpclient.execute(pst);
                        HttpEntity entity = response.getEntity();
                        // serverResponse keeps only the reply to the last photo sent.
                        if (entity != null) {
                            serverResponse = RestClient.convertStreamToString(entity.getContent());
                        }
                    }

                }

            } catch(IOException e) {
            }

            return serverResponse;
        }

        /**
         * Same sampling arithmetic as the static helper; with target 1000x800 a 4000x3000 photo is
         * scaled by width, 4000/1000 = 4, and decodes at 1000x750.
         */
        private Bitmap resizeBitMapImage1(String filePath, int targetWidth, int targetHeight) {
            Bitmap bitMapImage = null;
            try {
                double sampleSize = 0;
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(filePath, options);
                Boolean scaleByHeight = Math.abs(options.outHeight - targetHeight) >= Math.abs(options.outWidth - targetWidth);
                // Below this product no sampling is computed and sampleSize stays 0, which
                // BitmapFactory treats as 1.
                if (options.outHeight * options.outWidth * 2 >= 1638) {
                    sampleSize = scaleByHeight ? options.outHeight / targetHeight : options.outWidth / targetWidth;
                    sampleSize = (int) Math.pow(2d, Math.floor(Math.log(sampleSize) / Math.log(2d)));
                }
                options.inJustDecodeBounds = false;
                options.inTempStorage = new byte[128];
                while (true) {
                    try {
                        options.inSampleSize = (int) sampleSize;
                        bitMapImage = BitmapFactory.decodeFile(filePath, options);
                        break;
                    } catch (Exception ex) {
                        try {
                            sampleSize = sampleSize * 2;
                        } catch (Exception ex1) {
                        }
                    }
                }
            } catch (Exception ex) {
            }
            return bitMapImage;
        }

        @Override
        protected void onPostExecute(String sResponse) {
        }
    }
}
