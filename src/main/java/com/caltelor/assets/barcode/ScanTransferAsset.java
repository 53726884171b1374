/*
 * Lets a user transfer an asset by scanning its barcode and an optional parent barcode, choosing a
 * facility and then a location, and submitting these to a server task. On creation the facility
 * list is fetched from the MemberDataA web service. Picking a facility starts a second request for
 * that facility's locations, and picking a location sets location_id. Scan buttons record in the
 * "membership_data" preferences which text field to fill, then start either the Vision capture
 * screen or the ZXing scanner; onActivityResult reads that preference back to place the code.
 * transfer_asset checks the fields and runs TransferAsset_Barcode, whose callback shows the
 * server's message.
 */
package com.caltelor.assets.barcode;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.caltelor.assets.R;
import com.caltelor.assets.tasks.TransferAsset_Barcode;
import com.caltelor.assets.util.RestClient;
import com.google.android.gms.common.api.CommonStatusCodes;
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

public class ScanTransferAsset extends AppCompatActivity implements View.OnClickListener{

    public static String usercode;
    public static String memberKey;
    public static String member_url_web_services;
    private String sSoWoID;
    private String sWarehouseID;
    private LinearLayout llPartInfoSection;
    private ActionBar actionBar;
    private TextView barcodeValue;

    private Button btnReadBarcode;
    private Button btnReadParentBarcode;
    private Button submit_work;
    private EditText txtComments;
    private EditText txtParentBarcode;

    private boolean flashStatus;

    private static final String TAG = "HiperWeb";

    /**
     * Request code used when launching BarcodeCaptureActivity; onActivityResult compares against
     * it to pick up Vision results, which ZXing's parser does not recognise.
     */
    private static final int RC_BARCODE_CAPTURE = 9001;
    private EditText txtAssetCode;
    private String sModule;

    String tempTasks;
    String tempCrews;
    String sCrewID;
    private Spinner spinner_job_types;
    private Spinner spinner_warehouse;
    private Spinner spinner_tasks;

    /**
     * Kept index-aligned with the facility spinner adapter: element 0 is "" for the "Select a
     * Facility..." placeholder, and each later element is the return_code of the row whose
     * description sits at the same adapter position.
     */
    ArrayList<String> stringJobTypeArrayList;
    ArrayList<String> stringWarehouseArrayList;
    /**
     * Same pairing for the location spinner: element 0 is "" for "Select a Location...", then one
     * return_code per listed description, rebuilt on every location fetch.
     */
    ArrayList<String> stringArrayList;
    ArrayList<String> leaksourceArrayList;
    ArrayList<String> crewArrayList;

    @Override
    public void onBackPressed()
    {
        // Back and the up arrow both report result code 2 before closing, while the dialogs after
        // a transfer close with finish() alone and set no result here.
        setResult(2);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The home item is the up arrow enabled in onCreate via setDisplayHomeAsUpEnabled.
            case android.R.id.home:
                setResult(2);
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_scan_transfer);

        actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#4585f0")));
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Extras are optional; without them the title is not changed and sSoWoID and sModule stay
        // null.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            sSoWoID = bundle.getString("wosoid");
            sModule = bundle.getString("module");
            actionBar.setTitle("Transfer Asset");
        }

        llPartInfoSection = (LinearLayout) findViewById(R.id.llPartInfoSection);

        // The transfer button gets its own listener, whereas the two scan buttons route through
        // this activity's onClick.
        Button btnAssetTransfer = (Button) findViewById(R.id.btn_transfer_asset);
        btnAssetTransfer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                transfer_asset();
            }
        });

        setUpBtns();

    }

    private void setUpBtns() {

        txtAssetCode = (EditText) findViewById( R.id.txtAssetCode );
        txtComments = (EditText) findViewById( R.id.txtComments );
        txtParentBarcode = (EditText) findViewById( R.id.txtParentBarcode );

        btnReadBarcode = (Button) findViewById(R.id.read_barcode);
        btnReadBarcode.setOnClickListener(this);

        btnReadParentBarcode = (Button) findViewById(R.id.read_parent_barcode);
        btnReadParentBarcode.setOnClickListener(this);

        submit_work = (Button) findViewById(R.id.btn_service_request);

        spinner_tasks = (Spinner) findViewById(R.id.taskSpinner);
        spinner_job_types = (Spinner) findViewById(R.id.jobtypeSpinner);

        // Translates the chosen facility row into its code through the parallel
        // stringJobTypeArrayList, then loads that facility's locations.
        spinner_job_types.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                        String[] stringJobTypes = stringJobTypeArrayList.toArray(new String[stringJobTypeArrayList.size()]);

                        // Position 0 is the placeholder and maps to "", so choosing it leaves
                        // facility_id empty and transfer_asset will reject it.
                        facility_id = stringJobTypes[position];

                        sJobTypeFromSpinner = "";
                        sJobTypeFromSpinner = spinner_job_types.getSelectedItem().toString();

                        // Only a real facility code starts a location fetch; selecting the
                        // placeholder leaves the current location list and location_id as they
                        // were.
                        if ("".equals(facility_id) || facility_id == null) {

                        } else {
                            runGetTasksThread(facility_id);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });

        spinner_tasks.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                        // Looks up the code for the chosen location by position in
                        // stringArrayList, so this list must match the adapter built in
                        // get_location.onPostExecute.
                        String[] stringTasks = stringArrayList.toArray(new String[stringArrayList.size()]);
                        location_id = stringTasks[position];

                        sTaskFromSpinner = "";
                        sTaskFromSpinner = spinner_tasks.getSelectedItem().toString();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });

        // Only the facility list is requested during setup; the location list is requested later
        // from the facility spinner listener.
        runGetJobTypeThread();

    }



    /**
     * Starts the configured barcode reader for the asset or the parent barcode field.
     */
    @Override
    public void onClick(View view) {

        SharedPreferences settings = getSharedPreferences("membership_data", Context.MODE_PRIVATE);
        // The reader is chosen at each click: only the exact value "VISION" uses the Vision
        // capture screen; any other value, including the "" default when nothing is stored, uses
        // ZXing.
        String sDEFBarcodeReading = settings.getString("DEF_BARCODE_READING", "");
        SharedPreferences.Editor editor1 = settings.edit();

        if (view.getId() == R.id.read_barcode) {
            // The target field is saved and committed synchronously before the scanner starts,
            // because onActivityResult has no other way to know which button began the scan.
            editor1.putString("BARCODE_TRANSFER_ACTIVATED", "read_barcode");
            editor1.commit();

            if ("VISION".equals(sDEFBarcodeReading)) {
                Intent intent = new Intent(this, BarcodeCaptureActivity.class);
                intent.putExtra("AutoFocus", true);
                intent.putExtra("UseFlash", false);
                intent.putExtra("AutoDetect", true);
                startActivityForResult(intent, RC_BARCODE_CAPTURE);
            } else {
                // ZXing launches its scanner with its own request code, so its result is
                // recognised by IntentIntegrator.parseActivityResult, not by RC_BARCODE_CAPTURE.
                IntentIntegrator intentIntegrator = new IntentIntegrator(this);
                intentIntegrator.initiateScan();
            }

        }

        if (view.getId() == R.id.read_parent_barcode) {
            editor1.putString("BARCODE_TRANSFER_ACTIVATED", "read_parent_barcode");
            editor1.commit();

            if ("VISION".equals(sDEFBarcodeReading)) {
                Intent intent = new Intent(this, BarcodeCaptureActivity.class);
                intent.putExtra("AutoFocus", true);
                intent.putExtra("UseFlash", false);
                intent.putExtra("AutoDetect", true);
                startActivityForResult(intent, RC_BARCODE_CAPTURE);
            } else {

                IntentIntegrator intentIntegrator = new IntentIntegrator(this);
                intentIntegrator.initiateScan();
            }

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

        SharedPreferences settings = getSharedPreferences("membership_data", Context.MODE_PRIVATE);
        // The field to fill comes from the preference written in onClick; if it holds neither
        // known value, a ZXing scan is still toasted but no field is filled.
        String activated_part = settings.getString("BARCODE_TRANSFER_ACTIVATED", "");

        // parseActivityResult returns null for request codes that are not ZXing's, which sends
        // Vision results and all other results to the else branch.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            // ZXing reports null contents when the scan ended without a code, for example when the
            // user backs out.
            if (result.getContents() == null) {
                Toast.makeText(this, "No Results found", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, "Scanned: " + result.getContents(), Toast.LENGTH_LONG).show();

                // get part barcode
                if ("read_barcode".equals(activated_part)) {
                    txtAssetCode.setText(result.getContents());
                } else if ("read_parent_barcode".equals(activated_part)) {
                    txtParentBarcode.setText(result.getContents());
                }
            }
        } else {

            if (requestCode == RC_BARCODE_CAPTURE) {
                // Only a SUCCESS result that carries data fills a field; any other Vision result
                // code is ignored without a message. The raw value goes into the field, while the
                // display value is only logged.
                if (resultCode == CommonStatusCodes.SUCCESS) {
                    if (data != null) {
                        Barcode barcode = data.getParcelableExtra("Barcode");
                        Log.d(TAG, "Barcode read: " + barcode.displayValue);

                        if ("read_barcode".equals(activated_part)) {
                            txtAssetCode.setText(barcode.rawValue);
                        } else if ("read_parent_barcode".equals(activated_part)) {
                            txtParentBarcode.setText(barcode.rawValue);
                        }

                    } else {
                        Log.d(TAG, "No barcode captured, intent data is null");
                    }
                }
            } else {
                // Results with any other request code are passed on to the superclass.
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Checks are made in order: asset code, facility, then location. The first failure shows a
     * dialog and returns without sending anything; the parent barcode is optional and sent even
     * when empty.
     */
    private void transfer_asset() {

        if ("".equals(txtAssetCode.getText().toString())) {
            alertDialogInvalidConfigurationTasks(ScanTransferAsset.this, "Invalid Part Code",
                    "You must scan a correct part.");
            return;
        }

        // facility_id stays null until the facility spinner reports a selection, and is "" while
        // the placeholder is chosen, so both cases are rejected.
        if (facility_id == null || "".equals(facility_id)) {
            alertDialogInvalidConfigurationTasks(ScanTransferAsset.this, "Invalid Facility",
                    "You must selet a facility.");
            return;
        }

        if (location_id == null || "".equals(location_id)) {
            alertDialogInvalidConfigurationTasks(ScanTransferAsset.this, "Invalid Location",
                    "You must selet a location.");
            return;
        }


        String MEMBER_PART_CODE = txtAssetCode.getText().toString();
        String PART_PARENT_BARCODE = txtParentBarcode.getText().toString();

        // The transfer runs as an asynchronous task; the callback below receives its response
        // string and decides which dialog to show.
        new TransferAsset_Barcode(ScanTransferAsset.this, MEMBER_PART_CODE, facility_id, location_id,
                PART_PARENT_BARCODE, new TransferAsset_Barcode.FragmentCallback() {

            @Override
            public void onTaskDone(String responseString) {

                String result_description = null;

                try {
                    SharedPreferences settings = getSharedPreferences("login_data", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();

                    // Expects a body shaped like {"TransferAsset":[{"return_message":"..."}]} and
                    // reads only the first array element.
                    JSONObject jobj = new JSONObject(responseString);
                    JSONArray jarray = jobj.getJSONArray("TransferAsset");

                    result_description = jarray.getJSONObject(0).getString("return_message").toString();

                    // Success is detected by exact string comparison; any other message is shown
                    // as an error with a support note appended. Both dialogs close this screen
                    // when dismissed.
                    if ("Asset Transferred Successfully".equals(result_description)) {
                        alertDialogConfirmation("Confirmation", "Asset Transferred Successfully");
                    } else {
                        alertDialogConfirmation("Error", result_description+". Please contact support.");
                    }

                } catch (JSONException e) {
                    // A response that cannot be parsed is only printed to the log; no dialog
                    // appears and the screen stays open.
                    e.printStackTrace();
                }
            }
        }).execute();
    }

    /**
     * Shows a non-cancellable dialog whose only button finishes the activity, so every outcome of
     * a transfer ends this screen.
     */
    public void alertDialogConfirmation(String title, String message) {

        AlertDialog.Builder builder1 = new AlertDialog.Builder(ScanTransferAsset.this);
        builder1.setTitle(title);
        builder1.setMessage(message)
                .setCancelable(false)
                .setNegativeButton("Okay",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                ScanTransferAsset.this.finish();
                            }
                        }
                );
        AlertDialog alert11 = builder1.create();
        alert11.show();

    }

    String sCrewFromSpinner;

    /**
     * Non-cancellable dialog for failed input checks; its Done button just dismisses it, leaving
     * the screen open so the user can correct the input.
     */
    private void alertDialogInvalidConfigurationTasks(Context context, String title, String message) {

        AlertDialog.Builder builder1 = new AlertDialog.Builder(ScanTransferAsset.this);
        builder1.setTitle(title);
        builder1.setMessage(message)
                .setCancelable(false)
                .setNegativeButton("Done",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        }
                );
        AlertDialog alert11 = builder1.create();
        alert11.show();
    }

    public void runGetTasksThread(String facility_id) {
        // A new task is created for each call, since an AsyncTask instance can run only once; the
        // base context is later used to build the spinner adapter.
        new get_location(getBaseContext()).execute(facility_id);
    }

    public void runGetJobTypeThread() {
        new getJobTypeList(getBaseContext()).execute();
    }

    /**
     * Fetches the locations for one facility code and fills the location spinner and
     * stringArrayList with aligned entries.
     */
    private class get_location extends AsyncTask<String, String, String> {

        ProgressDialog progressDialog;
        Context mContext;
        String results;

        public get_location(Context baseContext) {
            this.mContext = baseContext;
        }

        @Override
        protected void onPreExecute() {

            // The modal progress dialog is shown on the UI thread before the request starts and is
            // dismissed at the start of onPostExecute.
            progressDialog = ProgressDialog.show(ScanTransferAsset.this, "",
                    "Retrieving Leak Source Data", true);
        }

        @Override
        protected String doInBackground(String... facility_id) {

            String results = "";

            //Start getting the locations now
            String tasks_facility_id = facility_id[0];

            // Credentials come from "login_data" and the service base URL from "membership_data";
            // a missing credential is null, and org.json's put drops keys whose value is null, so
            // the request body would lack that key.
            SharedPreferences settings = getSharedPreferences("login_data", Context.MODE_PRIVATE);
            String memberKey = settings.getString("memberKey", null);
            String userCode = settings.getString("userCode", null);

            settings = getSharedPreferences("membership_data", Context.MODE_PRIVATE);
            String member_url_web_services = settings.getString("member_url_web_services", null);

            ArrayList<NameValuePair> nameValuePairsBuild = new ArrayList<NameValuePair>();
            nameValuePairsBuild.add(new BasicNameValuePair("member_key", memberKey));
            nameValuePairsBuild.add(new BasicNameValuePair("user_code", userCode));
            // The same endpoint serves both lists; "location" plus the facility code as filter
            // selects this facility's locations.
            nameValuePairsBuild.add(new BasicNameValuePair("member_request", "location"));
            nameValuePairsBuild.add(new BasicNameValuePair("member_request_filter", tasks_facility_id));

            JSONObject nameValuePairs = new JSONObject();
            HashMap<String, String> postData = new HashMap<>();

            HttpClient httpClient = new DefaultHttpClient();
            // Set timeout in milliseconds until a connection is established.
            int timeoutConnection = 15000;
            // The 15000 ms limit applies only to establishing the connection, not to waiting for
            // the response.
            HttpConnectionParams
                    .setConnectionTimeout(httpClient.getParams(), timeoutConnection);

            try {

                HttpPost httpPost = new HttpPost(member_url_web_services + "hwServices/CISService.svc/MemberDataA");

                // The name/value pairs become keys of one JSON object, so a repeated name would
                // keep only its last value.
                for (NameValuePair nVP : nameValuePairsBuild) {
                    String key = nVP.getName();
                    String value = nVP.getValue();
                    nameValuePairs.put(key, value);
                }

                StringEntity jsonValue = new StringEntity(nameValuePairs.toString());
                httpPost.setEntity(jsonValue);
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");

                // make POST request to the given URL
                HttpResponse httpResponse = httpClient.execute(httpPost);
                HttpEntity httpentity = httpResponse.getEntity();
                if (httpentity != null) {
                    results = RestClient.convertStreamToString(httpentity.getContent());
                    // The raw response, expected to be a JSON array, is wrapped as the value of
                    // ServiceRequestTasks so onPostExecute can read it as an object. For example,
                    // [{...}] becomes {'ServiceRequestTasks':[{...}]}, which org.json accepts
                    // despite the single quotes.
                    results = "{'ServiceRequestTasks':" + results + "}";
                }

            } catch (JSONException e) {
                // After any caught exception the method returns "", which makes the JSONObject
                // constructor in onPostExecute throw, so the spinner keeps its previous adapter.
                Log.e(TAG, "JSON parse error: " + e.toString());
            } catch (UnsupportedEncodingException e) {
            } catch (ClientProtocolException e) {
            } catch (IOException e) {
                Log.e(TAG, "HttpPost error: " + e.toString());
            }

            return results;
        }

        @Override
        protected void onPostExecute(String responseString) {
            super.onPostExecute(responseString);

            // The dialog is dismissed before parsing so it closes even when the response cannot be
            // parsed.
            progressDialog.dismiss();
            String return_code = null;
            JSONArray jarray = null;

            try {
                JSONObject jsonObjectResponse = new JSONObject(responseString);
                jarray = jsonObjectResponse.getJSONArray("ServiceRequestTasks");

                Spinner tasks = (Spinner) findViewById(R.id.taskSpinner);

                ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(mContext,
                        android.R.layout.simple_spinner_item);
                spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                // Adapter position 0 is a prompt row; the matching stringArrayList entry below is
                // "", which keeps positions in the two lists equal.
                spinnerArrayAdapter.add("Select a Location...");

                stringArrayList = new ArrayList<>();
                stringArrayList.add("");

                // Each row adds its code to the list and its description to the adapter at the
                // same index. For example, rows (L1, "Dock") and (L2, "Yard") give adapter
                // ["Select a Location...","Dock","Yard"] and list ["","L1","L2"].
                for (int i = 0; i < jarray.length(); i++) {

                    return_code = jarray.getJSONObject(i).getString("return_code").toString();
                    stringArrayList.add(return_code);

                    String return_description2 = jarray.getJSONObject(i).getString("return_description2").toString();
                    spinnerArrayAdapter.add(return_description2);
                    // The check runs after both lists have grown, so a row whose description is
                    // the text "null" is still listed, with its code, before the loop stops; later
                    // rows are dropped while the lists stay aligned.
                    if ("null".equals(return_description2)) {
                        break;
                    }
                }

                tasks.setAdapter(spinnerArrayAdapter);

                SharedPreferences settings_items = getSharedPreferences("TASK_IDS", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor_items = settings_items.edit();
                // Stores the current tempTasks field, not the codes just fetched, under "taskids"
                // in the "TASK_IDS" preferences.
                editor_items.putString("taskids", tempTasks);
                editor_items.commit();

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Display text of the current spinner selections, written by the spinner listeners.
     */
    String sJobTypeFromSpinner;
    String sTaskFromSpinner;

    /**
     * Server codes of the chosen facility and location, set by the spinner listeners and checked
     * by transfer_asset before a transfer is sent.
     */
    String facility_id;
    String location_id;

    /**
     * Fetches the facility list once from the same endpoint and fills the facility spinner and
     * stringJobTypeArrayList with aligned entries.
     */
    private class getJobTypeList extends AsyncTask<String, String, String> {

        ProgressDialog progressDialog;
        Context mContext;
        String results;

        public getJobTypeList(Context baseContext) {
            this.mContext = baseContext;
        }

        @Override
        protected void onPreExecute() {

            // Same modal progress pattern as get_location: shown before the request and dismissed
            // first thing in onPostExecute.
            progressDialog = ProgressDialog.show(ScanTransferAsset.this, "",
                    "Retrieving Job Types", true);
        }

        @Override
        protected String doInBackground(String... facility_id) {

            String results = "";

            SharedPreferences settings = getSharedPreferences("login_data", Context.MODE_PRIVATE);
            String memberKey = settings.getString("memberKey", null);
            String userCode = settings.getString("userCode", null);

            settings = getSharedPreferences("membership_data", Context.MODE_PRIVATE);
            String member_url_web_services = settings.getString("member_url_web_services", null);

            ArrayList<NameValuePair> nameValuePairsBuild = new ArrayList<NameValuePair>();
            nameValuePairsBuild.add(new BasicNameValuePair("member_key", memberKey));
            nameValuePairsBuild.add(new BasicNameValuePair("user_code", userCode));
            // No filter is sent here; "facility" alone asks for the full facility list for this
            // member and user.
            nameValuePairsBuild.add(new BasicNameValuePair("member_request", "facility"));

            JSONObject nameValuePairs = new JSONObject();
            HashMap<String, String> postData = new HashMap<>();

            HttpClient httpClient = new DefaultHttpClient();
            // Set timeout in milliseconds until a connection is established.
            int timeoutConnection = 15000;
            HttpConnectionParams
                    .setConnectionTimeout(httpClient.getParams(), timeoutConnection);

            try {

                HttpPost httpPost = new HttpPost(member_url_web_services + "hwServices/CISService.svc/MemberDataA");

                for (NameValuePair nVP : nameValuePairsBuild) {
                    String key = nVP.getName();
                    String value = nVP.getValue();
                    nameValuePairs.put(key, value);
                }

                StringEntity jsonValue = new StringEntity(nameValuePairs.toString());
                httpPost.setEntity(jsonValue);
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");

                // make POST request to the given URL
                HttpResponse httpResponse = httpClient.execute(httpPost);
                HttpEntity httpentity = httpResponse.getEntity();
                if (httpentity != null) {
                    results = RestClient.convertStreamToString(httpentity.getContent());
                    // Wraps the response array under JobTypes, mirroring get_location; an empty
                    // result after an exception makes the parse in onPostExecute fail.
                    results = "{'JobTypes':" + results + "}";
                }

            } catch (JSONException e) {
                Log.e(TAG, "JSON parse error: " + e.toString());
            } catch (UnsupportedEncodingException e) {
            } catch (ClientProtocolException e) {
            } catch (IOException e) {
                Log.e(TAG, "HttpPost error: " + e.toString());
            }

            return results;
        }

        @Override
        protected void onPostExecute(String responseString) {
            super.onPostExecute(responseString);

            progressDialog.dismiss();
            String return_code = null;
            JSONArray jarray = null;

            try {
                JSONObject jsonObjectResponse = new JSONObject(responseString);
                jarray = jsonObjectResponse.getJSONArray("JobTypes");

                Spinner tasks = (Spinner) findViewById(R.id.jobtypeSpinner);

                ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(mContext,
                        android.R.layout.simple_spinner_item);
                spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                // The prompt sits at adapter position 0 and pairs with the "" added to
                // stringJobTypeArrayList next, so choosing it yields an empty facility_id.
                spinnerArrayAdapter.add("Select a Facility...");

                stringJobTypeArrayList = new ArrayList<>();
                stringJobTypeArrayList.add("");

                // For example, rows (F1, "North") and (F2, "South") give adapter ["Select a
                // Facility...","North","South"] and list ["","F1","F2"]; choosing "South" at
                // position 2 sets facility_id to F2 and requests its locations.
                for (int i = 0; i < jarray.length(); i++) {

                    return_code = jarray.getJSONObject(i).getString("return_code").toString();
                    stringJobTypeArrayList.add(return_code);

                    String return_description2 = jarray.getJSONObject(i).getString("return_description2").toString();
                    spinnerArrayAdapter.add(return_description2);
                    // As in get_location, the row with the text "null" is added to both lists
                    // before the loop stops, so the positions still match.
                    if ("null".equals(return_description2)) {
                        break;
                    }
                }

                // Setting the adapter enables facility choices; the listener wired in setUpBtns
                // reads stringJobTypeArrayList, which was rebuilt just before this call.
                tasks.setAdapter(spinnerArrayAdapter);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
