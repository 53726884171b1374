/*
 * Shows the barcode currently assigned to an asset, lets the user scan a new one and sends it to
 * the server as the asset's new barcode. onCreate takes asset_id and asset_desc from the launching
 * intent, asks for storage permission, starts GetAssignedBarcode to fill the current-value label,
 * then binds the buttons. A scan comes back through onActivityResult and is written into
 * txtBarCode; the assign button reads that text and passes it with asset_id to AssignNewBarcode.
 * Two inner AsyncTasks post JSON requests to a web-service URL kept in shared preferences and fill
 * spinners; they start only through runGetTasksThread and runGetJobTypeThread.
 */
package com.caltelor.assets.barcode;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.caltelor.assets.R;
import com.caltelor.assets.tasks.AssignNewBarcode;
import com.caltelor.assets.tasks.GetAssignedBarcode;
import com.caltelor.assets.util.RestClient;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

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

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity itself is the click listener for the read button, while the assign button gets its
 * own anonymous listener in setUpBtns.
 */
public class ScanNewBarcode extends AppCompatActivity implements View.OnClickListener {
    public static String member_url_web_services;
    public static String memberKey;
    public static String usercode;

    /**
     * Log tag shared by onActivityResult and both inner tasks.
     */
    private static final String TAG = "HiperWeb";

    private Button btnReadBarcode;
    private Button btn_new_code;
    private TextView txtBarCode;
    private TextView barcodeValue;
    private TextView barcode_value;
    private EditText txtComments;
    private String sWarehouseID;
    /**
     * Taken from the "asset_id" intent extra and sent to both GetAssignedBarcode and
     * AssignNewBarcode; it stays null when the intent has no extras.
     */
    private String asset_id;
    private String asset_desc;
    private LinearLayout llPartInfoSection;
    private Button submit_work;
    private Spinner spinner_warehouse;
    private String sModule;
    private String sSoWoID;
    /**
     * Return codes that line up by index with the location spinner entries built in get_location;
     * index 0 is "" to match the placeholder row.
     */
    ArrayList<String> stringArrayList;
    ArrayList<String> leaksourceArrayList;
    ArrayList<String> crewArrayList;
    ArrayList<String> stringWarehouseArrayList;
    private ActionBar actionBar;

    String location_id;
    String facility_id;
    private Spinner spinner_job_types;
    private Spinner spinner_tasks;
    String sCrewFromSpinner;
    String sJobTypeFromSpinner;
    String sTaskFromSpinner;
    /**
     * Return codes that line up by index with the facility spinner entries built in
     * getJobTypeList, with "" at index 0 for the placeholder.
     */
    ArrayList<String> stringJobTypeArrayList;
    private boolean flashStatus;
    String tempTasks;
    String tempCrews;
    String sCrewID;
    /**
     * Request code for the storage permission; onRequestPermissionsResult matches on it.
     */
    private static final int MY_PERMISSIONS_REQUEST_READ_STORAGE = 34;
    /**
     * Request code for BarcodeCaptureActivity; onActivityResult uses it to tell that result apart
     * from a ZXing scan.
     */
    private static final int RC_BARCODE_CAPTURE = 9001;

    /**
     * Returns result code 2 to the caller before finishing, the same code the home arrow uses.
     */
    @Override
    public void onBackPressed() {
        setResult(2);
        finish();
    }

    /**
     * Only the action-bar home arrow is handled here; it finishes with result code 2, and any
     * other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                setResult(2);
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The layout must be set before setUpBtns calls findViewById. The GetAssignedBarcode callback
     * writes to barcode_value, which only setUpBtns assigns, so that callback depends on setUpBtns
     * having run first.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_scan_new_barcode);
        checkPermissionReadStorage(this, this);

        actionBar = getSupportActionBar();
        // Opaque ARGB colour used as the action bar background.
        ColorDrawable newColor = new ColorDrawable(0xFF4585F0);
        actionBar.setBackgroundDrawable(newColor);
        actionBar.setDisplayHomeAsUpEnabled(true);
        Bundle extras = getIntent().getExtras();

        // With no extras, asset_id and asset_desc stay null and the default title is kept, but
        // both server tasks still run with the null id.
        if (extras != null) {
            asset_id = extras.getString("asset_id");
            asset_desc = extras.getString("asset_desc");
            actionBar.setTitle("Barcode: "+asset_desc);
        }
        getAssignedValue();
        setUpBtns();

    }

    /**
     * Looks up the label and button views and attaches the click listeners; the fields set here
     * are read later by the callbacks and by onActivityResult.
     */
    private void setUpBtns() {
        barcode_value = (TextView) findViewById(R.id.barcode_value);
        txtBarCode = (TextView) findViewById(R.id.txtBarCode);
        btnReadBarcode = (Button) findViewById(R.id.read_barcode);
        btnReadBarcode.setOnClickListener(this);
        btn_new_code = (Button) findViewById(R.id.btn_new_code);
        btn_new_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                assign_new_barcode();
            }
        });
    }

    /**
     * Expects a reply shaped like {"TransferAsset":[{"return_code":...}]} and reads only the first
     * array element. A non-empty code is shown as "Current Assigned Value: X", and an empty string
     * shows "No value assigned". If parsing fails, the stack trace is printed and the label keeps
     * its layout text.
     */
    private void getAssignedValue() {
        new GetAssignedBarcode(ScanNewBarcode.this, asset_id, new GetAssignedBarcode.FragmentCallback() {
            @Override
            public void onTaskDone(String response) {
                try {
                    SharedPreferences.Editor editor = getSharedPreferences("login_data", MODE_PRIVATE).edit();

                    JSONObject object = new JSONObject(response);

                    JSONArray array = object.getJSONArray("TransferAsset");
                    JSONObject jo = array.getJSONObject(0);
                    String return_code = jo.getString("return_code").toString();


                    if (!"".equals(return_code)) {
                        barcode_value.setText("Current Assigned Value: " + return_code);

                    } else {
                        barcode_value.setText("No value assigned ");
                    }


                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }

        }).execute();
    }


    /**
     * Called when a view has been clicked.
     *
     * @param v The view that was clicked.
     */
    @Override
    public void onClick(View v) {
        getSharedPreferences("membership_data", MODE_PRIVATE).getString("DEF_BARCODE_READING", "");

        // Only the read_barcode button is handled here. The extras ask the capture screen for
        // autofocus and auto-detect with the flash off, and the result returns under
        // RC_BARCODE_CAPTURE.
        if (v.getId() == R.id.read_barcode) {
            // launch barcode activity.
            Intent intent = new Intent(this, BarcodeCaptureActivity.class);
            intent.putExtra("AutoFocus", true);
            intent.putExtra("UseFlash", false);
            intent.putExtra("AutoDetect", true);

            startActivityForResult(intent, RC_BARCODE_CAPTURE);
        }
    }

    /**
     * Called when an activity you launched exits, giving you the requestCode
     * you started it with, the resultCode it returned, and any additional
     * data from it.
     *
     * @param requestCode The integer request code originally supplied to
     *                    startActivityForResult(), allowing you to identify who this
     *                    result came from.
     * @param resultCode  The integer result code returned by the child activity
     *                    through its setResult().
     * @param data        An Intent, which can return result data to the caller
     *                    (various data can be attached to Intent "extras").
     */

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // IntentIntegrator.parseActivityResult returns null unless the request code is ZXing's
        // own, so results under RC_BARCODE_CAPTURE always take the else branch.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);

        // result from a ZXing scan
        if (scanResult != null) {
            // A ZXing result with null contents means nothing was scanned; the text field is left
            // as it was.
            if (scanResult.getContents() == null) {
                Toast.makeText(this, "No Results found", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, "Scanned: " + scanResult.getContents(), Toast.LENGTH_LONG).show();
                txtBarCode.setText(scanResult.getContents());
            }
        } else {
            // result from BarcodeCaptureActivity
            if (requestCode == RC_BARCODE_CAPTURE) {
                // Only result code 0 is treated as a finished capture; any other code is dropped
                // without a log or a toast.
                if (resultCode == 0) {
                    if (data != null) {
                        // The display value is logged but the raw value is what goes into
                        // txtBarCode, and that field is what assign_new_barcode sends.
                        Barcode barcode = data.getParcelableExtra("Barcode");
                        Log.d(TAG, "Barcode read: " + barcode.displayValue);
                        txtBarCode.setText(barcode.rawValue);
                    } else {
                        Log.d(TAG, "No barcode captured, intent data is null");
                    }

                }
            } else {
                // Request codes that belong to neither scanner go to the superclass.
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * An empty txtBarCode shows a dialog and sends nothing. Otherwise the scanned text and
     * asset_id go to AssignNewBarcode. Success is recognised only when return_message exactly
     * equals "Barcode Assigned Successfully"; any other message is shown with ". Please contact
     * support." appended. Either outcome ends in alertDialogConfirmation, which closes the
     * activity. A JSON parse failure only prints a stack trace, so no dialog appears and the
     * screen stays open.
     */
    private void assign_new_barcode(){
        // The field is empty until a scan writes to it, so this blocks assigning before any scan.
        if("".equals(txtBarCode.getText().toString())){
            alertDialogInvalidConfigurationTasks(ScanNewBarcode.this,"Invalid Part Code", "You must scan a correct part.");
            return;
        }
        String barcode = txtBarCode.getText().toString();
        new AssignNewBarcode(ScanNewBarcode.this, asset_id, barcode, new AssignNewBarcode.FragmentCallback() {
            @Override
            public void onTaskDone(String response) {
                try {
                    SharedPreferences.Editor editor = getSharedPreferences("login_data", MODE_PRIVATE).edit();

                    JSONObject object = new JSONObject(response);

                    JSONArray array = object.getJSONArray("TransferAsset");
                    JSONObject jo = array.getJSONObject(0);
                    String return_message = jo.getString("return_message").toString();

                        if ("Barcode Assigned Successfully".equals(return_message)) {
                            alertDialogConfirmation("Confirmation","Barcode Assigned Successfully");

                        }else{
                            alertDialogConfirmation("Error",return_message + ". Please contact support.");
                        }


                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }

        }).execute();

    }

    /**
     * On API 21 and above the dialog uses the Material light alert theme. It cannot be cancelled,
     * so the only way out is "Okay", which finishes the activity without setResult; the caller
     * then gets the default cancelled result, not the 2 that back and home return.
     */
    public void alertDialogConfirmation(String message,String subMessage) {
        AlertDialog.Builder alertDialogBuilder;
        if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.LOLLIPOP){
            alertDialogBuilder = new AlertDialog.Builder(this,android.R.style.Theme_Material_Light_Dialog_Alert);
        }else{
            alertDialogBuilder = new AlertDialog.Builder(this);
        }

        alertDialogBuilder.setTitle(message);
        alertDialogBuilder
                .setMessage(subMessage)
                .setCancelable(false)

                .setNegativeButton("Okay", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {

                        finish();

                    }
                });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();


        // show it
        alertDialog.show();
    }

    /**
     * The "Done" button only closes the dialog, so the user stays on the screen and can scan
     * again.
     */
    private void alertDialogInvalidConfigurationTasks(Context mContext,String message, String subMessage) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setTitle(message);
        alertDialogBuilder
                .setMessage(subMessage)
                .setCancelable(false)
                .setNegativeButton("Done", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        // show it
        alertDialog.show();
    }
    /**
     * Starts get_location with search_for as the location filter. The base context passed in
     * becomes the context of the spinner adapter.
     */
    public void runGetTasksThread(String search_for) {
        get_location gl = new get_location(getBaseContext());
        gl.execute(search_for);
    }

    /**
     * Starts getJobTypeList, which asks the server for the facility list and needs no filter
     * argument.
     */
    public void runGetJobTypeThread() {
        getJobTypeList gjt = new getJobTypeList(getBaseContext());
        gjt.execute();
    }


    /**
     * Asks for READ_EXTERNAL_STORAGE only when it is not yet granted. Both rationale branches make
     * the same request under MY_PERMISSIONS_REQUEST_READ_STORAGE, so no rationale is ever shown.
     */
    public void checkPermissionReadStorage(Context context, Activity activity) {
        final Context chkPermissionContext = context;
        final Activity chkPermissionActivity = activity;
        int permissionCheck = ContextCompat.checkSelfPermission(chkPermissionContext, Manifest.permission.READ_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(chkPermissionActivity,
                    Manifest.permission.READ_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(chkPermissionActivity,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_READ_STORAGE);
            } else {
                ActivityCompat.requestPermissions(chkPermissionActivity,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_READ_STORAGE);
            }
        }
    }


    /**
     * When storage is denied, an empty result or a rationale-eligible denial requests it again,
     * which repeats until the user grants it or blocks further prompts. For camera code 123, any
     * denial goes back through checkCameraPermissions, and that method asks again only if the
     * permission is still missing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_STORAGE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else if (grantResults.length == 0 || ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    checkPermissionReadStorage(this, this);
                }
                return;
            }
            case 123: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                    checkCameraPermissions(this, this);
                }
                return;
            }
        }
    }

    /**
     * Requests CAMERA under code 123, which is the code onRequestPermissionsResult matches for the
     * camera. Both rationale branches make the same request.
     */
    public void checkCameraPermissions(Context context, Activity activity) {
        final Activity chkPermissionActivity = activity;
        int permissionCheck = ContextCompat.checkSelfPermission(chkPermissionActivity,
                Manifest.permission.CAMERA);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(chkPermissionActivity,
                    Manifest.permission.CAMERA)) {
                ActivityCompat.requestPermissions(chkPermissionActivity,
                        new String[]{Manifest.permission.CAMERA},
                        123);
            } else {
                ActivityCompat.requestPermissions(chkPermissionActivity,
                        new String[]{Manifest.permission.CAMERA},
                        123);
            }
        }
    }


    /**
     * Posts a location lookup in the background and fills the taskSpinner with the results. The
     * server's reply is wrapped as {'ServiceRequestTasks':...} so onPostExecute can read it as an
     * object. Returned codes go into stringArrayList and descriptions into the spinner, at
     * matching indexes.
     */
    private class get_location extends AsyncTask<String, String, String> {
        ProgressDialog pg;
        String results;
        Context mContext;

        public get_location(Context context) {
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            // Opens an indeterminate progress dialog on the activity; onPostExecute dismisses it
            // whether or not parsing succeeds.
            pg = ProgressDialog.show(ScanNewBarcode.this, "", "Retrieving Leak Source Data", true);
        }


        @Override
        protected String doInBackground(String... params) {
            String memberDataResponse = "";
            String search_for = params[0];


            // Credentials and the base URL are read from two preference files. With org.json,
            // putting a null value removes that key, so a missing memberKey or userCode leaves its
            // field out of the request body.
            SharedPreferences appSharedPrefs = getSharedPreferences("login_data", MODE_PRIVATE);
            String sMemberKey = appSharedPrefs.getString("memberKey", null);
            String sUserName = appSharedPrefs.getString("userCode", null);

            SharedPreferences appSharedPrefs2 = getSharedPreferences("membership_data", MODE_PRIVATE);
            String sMemberWebServicesUrl = appSharedPrefs2.getString("member_url_web_services", null);

            ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("member_key", sMemberKey));
            nameValuePairs.add(new BasicNameValuePair("user_code", sUserName));
            nameValuePairs.add(new BasicNameValuePair("member_request", "location"));
            // The filter string passed to execute becomes member_request_filter, the only field
            // that differs between calls.
            nameValuePairs.add(new BasicNameValuePair("member_request_filter", search_for));

            JSONObject jsonObject = new JSONObject();
            new HashMap<String, String>();
            HttpResponse response = null;
            HttpClient myClient = new DefaultHttpClient();
            // Sets a 15-second limit on connecting only; no read timeout is set.
            HttpConnectionParams.setConnectionTimeout(myClient.getParams(), 15000);

            try {

                HttpPost myConnection = new HttpPost(sMemberWebServicesUrl + "hwServices/CISService.svc/MemberDataA");

                for (NameValuePair nameValuePair : nameValuePairs) {
                    jsonObject.put(nameValuePair.getName(), nameValuePair.getValue());
                }

                // The StringEntity constructor can throw UnsupportedEncodingException, which is
                // why that catch exists. The Accept and Content-type headers below mark the body
                // as JSON.
                StringEntity se = new StringEntity(jsonObject.toString());
                myConnection.setEntity(se);
                myConnection.setHeader("Accept", "application/json");
                myConnection.setHeader("Content-type", "application/json");

                response = myClient.execute(myConnection);
                HttpEntity entity = response.getEntity();
                if (null != entity) {
                    memberDataResponse = RestClient.convertStreamToString(entity.getContent());
                    // Turns a bare array reply such as
                    // [{"return_code":"A1","return_description2":"Yard"}] into
                    // {'ServiceRequestTasks':[...]}; org.json accepts the single-quoted name.
                    memberDataResponse = "{'ServiceRequestTasks':" + memberDataResponse + "}";
                }
            } catch (JSONException jEx) {
                Log.e(TAG, "JSON parse error: " + jEx.toString());
            } catch (UnsupportedEncodingException clientProtocolException) {
            } catch (ClientProtocolException clientProtocolException) {
            } catch (IOException ioException) {
                Log.e(TAG, "HttpPost error: " + ioException.toString());
            }

            // Returns "" on any caught failure or when the reply has no body. In onPostExecute,
            // new JSONObject("") then throws a JSONException, which is caught, so the spinner is
            // left unchanged.
            return memberDataResponse;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Dismissed before parsing so the dialog closes even when the result cannot be parsed.
            pg.dismiss();

            try {
                JSONObject returnedJSONOB = new JSONObject(result);
                JSONArray aryCitiesList = returnedJSONOB.getJSONArray("ServiceRequestTasks");

                Spinner spinner1 = (Spinner) findViewById(R.id.taskSpinner);
                ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this.mContext, android.R.layout.simple_spinner_item);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                // The placeholder takes spinner position 0, matched by the "" added to
                // stringArrayList, so spinner position i maps to stringArrayList.get(i).
                adapter.add("Select a Location...");
                stringArrayList = new ArrayList<String>();
                stringArrayList.add("");

                for (int f = 0; f < aryCitiesList.length(); f++) {
                    JSONObject aryObjectCity = aryCitiesList.getJSONObject(f);
                    String jobTaskResult = aryObjectCity.getString("return_code").toString();
                    stringArrayList.add(jobTaskResult);
                    String jobTaskResultDesc = aryObjectCity.getString("return_description2").toString();


                    adapter.add(jobTaskResultDesc);
                    // org.json's getString returns the text "null" for a JSON null, and the loop
                    // stops after such an entry, whose code and "null" label have already been
                    // added. Example: three rows where the second description is null give the
                    // spinner the placeholder, the first row and "null"; the third row is dropped.
                    if ("null".equals(jobTaskResultDesc)) {
                        break;
                    }
                }

                spinner1.setAdapter(adapter);

                // Saves tempTasks under "taskids" in the TASK_IDS preferences; commit writes it
                // synchronously.
                SharedPreferences.Editor editor = getSharedPreferences("TASK_IDS", MODE_PRIVATE).edit();
                editor.putString("taskids", tempTasks);
                editor.commit();

            } catch (JSONException e1) {

                e1.printStackTrace();
            }
        }
    }

    /**
     * Does the same request and parse as get_location, but with member_request "facility" and no
     * filter. The reply is wrapped under 'JobTypes' and fills jobtypeSpinner, with codes in
     * stringJobTypeArrayList.
     */
    private class getJobTypeList extends AsyncTask<String, String, String> {
        ProgressDialog pg;
        String results;
        Context mContext;

        public getJobTypeList(Context context) {
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            // Indeterminate progress dialog that stays up until onPostExecute dismisses it.
            pg = ProgressDialog.show(ScanNewBarcode.this, "", "Retrieving Job Types", true);
        }

        @Override
        protected String doInBackground(String... params) {
            String memberDataResponse = "";

            SharedPreferences appSharedPrefs = getSharedPreferences("login_data", MODE_PRIVATE);
            String sMemberKey = appSharedPrefs.getString("memberKey", null);
            String sUserName = appSharedPrefs.getString("userCode", null);

            SharedPreferences appSharedPrefs2 = getSharedPreferences("membership_data", MODE_PRIVATE);
            String sMemberWebServicesUrl = appSharedPrefs2.getString("member_url_web_services", null);

            ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("member_key", sMemberKey));
            nameValuePairs.add(new BasicNameValuePair("user_code", sUserName));
            // Without a filter the request body has at most three keys, fewer when a preference
            // value is null.
            nameValuePairs.add(new BasicNameValuePair("member_request", "facility"));

            JSONObject jsonObject = new JSONObject();
            new HashMap<String, String>();
            HttpResponse response = null;
            HttpClient myClient = new DefaultHttpClient();
            HttpConnectionParams.setConnectionTimeout(myClient.getParams(), 15000);

            try {

                HttpPost myConnection = new HttpPost(sMemberWebServicesUrl + "hwServices/CISService.svc/MemberDataA");

                for (NameValuePair nameValuePair : nameValuePairs) {
                    jsonObject.put(nameValuePair.getName(), nameValuePair.getValue());
                }

                StringEntity se = new StringEntity(jsonObject.toString());
                myConnection.setEntity(se);
                myConnection.setHeader("Accept", "application/json");
                myConnection.setHeader("Content-type", "application/json");

                response = myClient.execute(myConnection);
                HttpEntity entity = response.getEntity();
                if (null != entity) {
                    memberDataResponse = RestClient.convertStreamToString(entity.getContent());
                    // Wraps the reply array as {'JobTypes':[...]} for onPostExecute; on any caught
                    // failure the method returns "" instead.
                    memberDataResponse = "{'JobTypes':" + memberDataResponse + "}";
                }
            } catch (JSONException jEx) {
                Log.e(TAG, "JSON parse error: " + jEx.toString());
            } catch (UnsupportedEncodingException clientProtocolException) {
            } catch (ClientProtocolException clientProtocolException) {
            } catch (IOException ioException) {
                Log.e(TAG, "HttpPost error: " + ioException.toString());
            }

            return memberDataResponse;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Dismissed before parsing, so a failed or empty response still closes the dialog.
            pg.dismiss();

            try {
                JSONObject returnedJSONOB = new JSONObject(result);
                JSONArray aryCitiesList = returnedJSONOB.getJSONArray("JobTypes");

                Spinner spinner1 = (Spinner) findViewById(R.id.jobtypeSpinner);

                ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this.mContext, android.R.layout.simple_spinner_item);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                // Placeholder at position 0, matched by the "" added first to
                // stringJobTypeArrayList, so spinner positions and codes share indexes.
                adapter.add("Select a Facility...");
                stringJobTypeArrayList = new ArrayList<String>();
                stringJobTypeArrayList.add("");

                for (int f = 0; f < aryCitiesList.length(); f++) {
                    JSONObject aryObjectCity = aryCitiesList.getJSONObject(f);
                    String jobTaskResult = aryObjectCity.getString("return_code").toString();
                    stringJobTypeArrayList.add(jobTaskResult);
                    String jobTaskResultDesc = aryObjectCity.getString("return_description2").toString();

                    adapter.add(jobTaskResultDesc);
                    // Same rule as in get_location: a description that reads "null" is added to
                    // the list and then ends the loop.
                    if ("null".equals(jobTaskResultDesc)) {
                        break;
                    }
                }

                spinner1.setAdapter(adapter);
            } catch (JSONException e1) {

                e1.printStackTrace();
            }
        }
    }


}
