/*
 * Lets a user scan an asset barcode, pick a job type, task and crew, type a problem and create a
 * work order for that asset. onCreate wires the scan, add-part and flash buttons and calls
 * setUpBtns, which installs the submit handler and spinner listeners and then starts the job-type
 * and crew downloads. Choosing a job type starts a task download filtered by that type. Each
 * download posts JSON to the MemberData service and fills a spinner whose items line up by index
 * with a list of codes. Scan results arrive in onActivityResult and fill the asset code field that
 * submit reads.
 */
package com.caltelor.assets.barcode;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.caltelor.assets.R;
import com.caltelor.assets.tasks.CreateWorkOrder;
import com.caltelor.assets.tasks.GetAssetBarcode;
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
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScanNewWorkOrder extends AppCompatActivity{
    private boolean flashStatus;
    private Button submit_work;
    private TextView txtAssetCode;
    public static String memberKey;
    public static String usercode;
    public static String member_url_web_services;
    private EditText txtComments;
    private static final String TAG = "HiperWeb";
    /**
     * Request code for the in-app capture activity; onActivityResult matches it only after the
     * ZXing parser has declined the result.
     */
    private static final int RC_BARCODE_CAPTURE = 9001;
    /**
     * Code of the selected job type, taken from stringJobTypeArrayList at the spinner position; it
     * is "" while the prompt item at position 0 is selected, which the submit check rejects.
     */
    String sJobTypeCode;
    /**
     * Code lists kept parallel to the task and job-type spinners: index 0 holds "" for the prompt
     * item and index k holds the return_code of the k-th server row, so a spinner position reads
     * its code directly.
     */
    ArrayList<String> stringArrayList, stringJobTypeArrayList;
    ArrayList<String> stringWarehouseArrayList;
    ArrayList<String> leaksourceArrayList;
    /**
     * Crew codes parallel to the crew spinner, built the same way with "" at index 0 for "Assign a
     * Crew...".
     */
    ArrayList<String> crewArrayList;
    private Spinner spinner_warehouse;
    private Spinner spinner_job_types;
    private Spinner spinner_tasks;
    private Spinner spinner_crew;
    /**
     * Selected task code; it stays null until a job type is chosen and is reset to "" whenever a
     * new job type starts a task reload, so submit demands a fresh task choice.
     */
    String sTaskID;
    String sJobTypeFromSpinner;
    String sTaskFromSpinner;
    /**
     * Selected crew code, passed unchecked to CreateWorkOrder; it is null until the crew list
     * loads and a selection fires, and "" when the prompt item is chosen.
     */
    String sCrewID;
    String sCrewFromSpinner;
    String tempCrews;
    String tempTasks;
    private LinearLayout llPartInfoSection;
    private String sWarehouseID;
    private String sSoWoID;
    private String sModule;
    private ActionBar actionBar;

    @Override
    public void onBackPressed() {
        // Result code 2 is what the caller receives when the user leaves without submitting, both
        // here and through the up button.
        setResult(2);
        finish();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action bar's up arrow, enabled in onCreate, ends the screen the same way as the
            // back key.
            case android.R.id.home:
                setResult(2);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below, including those in setUpBtns, or
        // the lookups return null.
        setContentView(R.layout.fragment_scan);
        actionBar = getSupportActionBar();
        ColorDrawable colorDrawable
                = new ColorDrawable(0xFF4585F0);
        actionBar.setBackgroundDrawable(colorDrawable);
        actionBar.setDisplayHomeAsUpEnabled(true);
        Bundle extras = getIntent().getExtras();
        // The caller's extras are optional; the action bar title is changed only when some were
        // supplied.
        if (extras != null) {
            String result = extras.getString("wosoid");
            sSoWoID = result;
            sModule = extras.getString("module");
            actionBar.setTitle("Create Work Order");
        }
        llPartInfoSection = (LinearLayout) findViewById(R.id.llPartInfoSection);
        Button btnScan = (Button) findViewById(R.id.btn_scan);
        // The barcode reader is chosen on every click from the stored preference, so a changed
        // setting applies without reopening this screen.
        btnScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // As ScanTransferAsset: the in-app capture activity for "VISION", else ZXing.
                if ("VISION".equals(getSharedPreferences("membership_data", MODE_PRIVATE).getString("DEF_BARCODE_READING", ""))) {
                    Intent intent = new Intent(ScanNewWorkOrder.this, BarcodeCaptureActivity.class);
                    // These extras ask the capture activity for autofocus, no torch and automatic
                    // detection; its result comes back under RC_BARCODE_CAPTURE.
                    intent.putExtra("AutoFocus", true);
                    intent.putExtra("UseFlash", false);
                    intent.putExtra("AutoDetect", true);
                    startActivityForResult(intent, RC_BARCODE_CAPTURE);
                } else {
                    new IntentIntegrator(ScanNewWorkOrder.this).initiateScan();
                }
            }
        });
        // add part
        Button btnAddPart = (Button) findViewById(R.id.btn_add_part);
        btnAddPart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The part section slides down and is hidden before post_parts runs, whether or
                // not the part code passes validation.
                Animation bottomDown = AnimationUtils.loadAnimation(ScanNewWorkOrder.this,
                        R.anim.bottom_down);
                llPartInfoSection.startAnimation(bottomDown);
                llPartInfoSection.setVisibility(View.GONE);
                post_parts();
            }
        });
        findViewById(R.id.btnFlash).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleFlash();
            }
        });

        // Runs last so the views it looks up exist and the spinner listeners are in place before
        // the downloads that fill the spinners start.
        setUpBtns();


    }

    private void setUpBtns(){
        txtAssetCode = (TextView) findViewById(R.id.txtAssetCode);
        txtComments = (EditText) findViewById(R.id.txtComments);
        submit_work = (Button) findViewById(R.id.btn_service_request);
        submit_work.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checks of WorkOrder_New, after the part code; the asset is found by its code.
                if ("".equals(txtAssetCode.getText().toString())) {
                    alertDialogInvalidConfigurationTasks(ScanNewWorkOrder.this, "Invalid Part Code", "You must scan a correct part.");
                } else if ("".equals(sJobTypeCode)) {
                    alertDialogInvalidConfigurationTasks(ScanNewWorkOrder.this, "Invalid Entry", "You must select a job type.");
                } else if (sTaskID == null || "".equals(sTaskID)) {
                    alertDialogInvalidConfigurationTasks(ScanNewWorkOrder.this, "Invalid Entry", "You must select a task.");
                } else if ("".equals(txtComments.getText().toString())) {
                    alertDialogInvalidConfigurationTasks(ScanNewWorkOrder.this, "Invalid Entry", "You must enter a problem.");
                } else {
                    // Submission is a two-step chain: the scanned code is first resolved to an
                    // asset id, and only inside that callback is the work order created, so a
                    // failed lookup never reaches CreateWorkOrder.
                    new GetAssetBarcode(ScanNewWorkOrder.this, txtAssetCode.getText().toString(), new GetAssetBarcode.FragmentCallback() {
                        @Override
                        public void onTaskDone(String response) {
                            try {
                                // Reads Asset[0].asset_id; a missing Asset member, an empty array
                                // or a non-JSON reply throws JSONException and is reported below
                                // as an invalid part.
                                String asset_id = new JSONObject(response).getJSONArray("Asset").getJSONObject(0).getString("asset_id");
                                // Sends the resolved asset id with the job type, task, crew and
                                // the problem text read again from the field at this moment.
                                new CreateWorkOrder(ScanNewWorkOrder.this, asset_id, sJobTypeCode, sTaskID, sCrewID, txtComments.getText().toString(), new CreateWorkOrder.FragmentCallback() {
                                    @Override
                                    public void onTaskDone(String results) {
                                        try {
                                            String returnMessage = new JSONObject(results).getJSONArray("WorkOrder").getJSONObject(0).getString("return_message");
                                            // The comparison ignores case: a reply of "Success"
                                            // becomes "SUCCESS" and shows the confirmation, while
                                            // any other text is shown as an error; both dialogs
                                            // close the screen when dismissed.
                                            if ("SUCCESS".equals(returnMessage.toUpperCase())) {
                                                alertDialogConfirmation("Confirmation", "Work Order Created Successfully");
                                            } else {
                                                alertDialogConfirmation("Error", returnMessage + ". Please contact support.");
                                            }
                                        } catch (JSONException e) {
                                            // A reply without WorkOrder[0].return_message is only
                                            // logged, so no dialog appears and the screen stays
                                            // open.
                                            e.printStackTrace();
                                        }
                                    }
                                }).execute();
                            } catch (JSONException e) {
                                e.printStackTrace();
                                alertDialogInvalidConfigurationTasks(ScanNewWorkOrder.this, "Invalid Part Code", "You must scan a correct part.");
                            }
                        }
                    }).execute();
                }
            }
        });

            spinner_tasks = (Spinner) findViewById(R.id.taskSpinner);
            spinner_job_types = (Spinner) findViewById(R.id.jobtypeSpinner);
            spinner_job_types.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                    // The spinner position indexes the parallel code list; with codes ["", "A1",
                    // "B2"], position 2 gives "B2" and position 0 gives "".
                    String[] stringJobTypeCodes = stringJobTypeArrayList.toArray(new String[stringJobTypeArrayList.size()]);
                    sJobTypeCode = stringJobTypeCodes[position];
                    // also keep the displayed name
                    sJobTypeFromSpinner = "";
                    sJobTypeFromSpinner = spinner_job_types.getSelectedItem().toString();

                    // Selecting the prompt item leaves the task list as it was; only a real job
                    // type triggers a task reload.
                    if (!"".equals(sJobTypeCode) && null != sJobTypeCode) {
                        // Clearing the task before the reload keeps a task from the previous job
                        // type from being submitted with the new one.
                        sTaskID = "";
                        runGetTasksThread(sJobTypeCode);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
            spinner_tasks.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                    // Same index mapping as the job types: position 0 is the prompt and yields "".
                    String[] stringArrayCodes = stringArrayList.toArray(new String[stringArrayList.size()]);
                    sTaskID = stringArrayCodes[position];
                    // also keep the displayed name
                    sTaskFromSpinner = "";
                    sTaskFromSpinner = spinner_tasks.getSelectedItem().toString();
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
            // The crew spinner's listener is attached only after its adapter is filled in
            // getCrews_Spinner.
            spinner_crew = (Spinner) findViewById(R.id.crew_spinner);
            // Both downloads run concurrently; each shows its own progress dialog on this
            // activity.
            runGetJobTypeThread();
            new getCrews_Spinner(this.getBaseContext()).execute();

}
    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    protected void onPause() {
        super.onPause();
    }
    /**
     * Only flips the stored flag; nothing in this class reads it.
     */
    public void toggleFlash(){
        flashStatus = !flashStatus;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The ZXing helper returns null for results it did not start, which lets the in-app
        // capture result fall through to the next branch.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            // A cancelled ZXing scan has null contents and leaves the current code unchanged.
            if (result.getContents() != null) {
                txtAssetCode.setText(result.getContents());
            }
        } else if (requestCode == RC_BARCODE_CAPTURE) {
            if (resultCode == CommonStatusCodes.SUCCESS && data != null) {
                // The capture activity returns a parcelled Barcode under "Barcode"; its raw value
                // becomes the asset code.
                txtAssetCode.setText(((Barcode) data.getParcelableExtra("Barcode")).rawValue);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * As in WorkOrder_New, Okay closes the screen.
     */
    public void alertDialogConfirmation(String sTitle, String sMsg) {
        // Not cancelable, so the user must press Okay, which finishes the activity without setting
        // a result.
        AlertDialog.Builder builder = new AlertDialog.Builder(ScanNewWorkOrder.this);
        builder.setTitle(sTitle);
        builder.setMessage(sMsg)
                .setCancelable(false)
                .setNegativeButton("Okay", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
        builder.create().show();
    }

    private void post_parts() {
        // Shares the empty-code check and message with submit.
        if ("".equals(txtAssetCode.getText().toString())) {
            alertDialogInvalidConfigurationTasks(ScanNewWorkOrder.this, "Invalid Part Code", "You must scan a correct part.");
        } else {
            String sPartCode = txtAssetCode.getText().toString();

        }
    }
    private void alertDialogInvalidConfigurationTasks(Context contextt, String sTitle, String sMessage) {
        // Builds on the activity rather than the passed context; Done only dismisses the dialog
        // and leaves all input as it was.
        AlertDialog.Builder builderr = new AlertDialog.Builder(ScanNewWorkOrder.this);
        builderr.setTitle(sTitle);
        builderr.setMessage(sMessage)
                .setCancelable(false)
                .setNegativeButton("Done", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        AlertDialog alertDialoggg = builderr.create();
        alertDialoggg.show();
    }
    public void runGetTasksThread(String sJobTypeCode) {
        // The job type code becomes params[0] of the task, which sends it as the request filter.
        new getServiceTasks(this.getBaseContext()).execute(sJobTypeCode);
    }
    public void runGetJobTypeThread() {
        // The base context is used only to build the spinner adapters; dialogs are created on the
        // activity itself.
        new getJobTypeList(this.getBaseContext()).execute();
    }
    /**
     * Stores the chosen crew code by position in crewArrayList and keeps the displayed name beside
     * it.
     */
    private AdapterView.OnItemSelectedListener crewSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
            String[] stringCrewIDS = crewArrayList.toArray(new String[crewArrayList.size()]);
            sCrewID = stringCrewIDS[position];
            //get the name of the spinner item
            sCrewFromSpinner = "";
            sCrewFromSpinner = spinner_crew.getSelectedItem().toString();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

        /**
         * Downloads the job types in the background and fills the job type spinner with a prompt
         * item followed by one description per row, rebuilding stringJobTypeArrayList to match.
         */
        private class getJobTypeList extends AsyncTask<String, String, String> {
            Context mContext;
            String results;
            ProgressDialog progressDialog;


            public getJobTypeList(Context context) {
                mContext = context;
            }

            @Override
            protected void onPreExecute() {
                // Indeterminate dialog shown before the request starts; onPostExecute dismisses
                // it.
                progressDialog = ProgressDialog.show(ScanNewWorkOrder.this,"","Retrieving Job Types", true);
            }

            @Override
            protected String doInBackground(String... params) {
                String saJsonResults = "";
                // Credentials and the service base URL are read from shared preferences on each
                // run; null values are sent as they are.
                SharedPreferences prefs = ScanNewWorkOrder.this.getSharedPreferences("login_data", MODE_PRIVATE);
                String memberKey = prefs.getString("memberKey", null);
                String usercode = prefs.getString("userCode", null);

                SharedPreferences memPrefs = ScanNewWorkOrder.this.getSharedPreferences("membership_data", MODE_PRIVATE);
                String member_url_web_services = memPrefs.getString("member_url_web_services", null);

                String sServiceName = "MemberData";
                // "job_type" selects which member data list the MemberData service returns.
                String sMember_request = "job_type";

                ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("member_key", memberKey)); // MemberKey
                nameValuePairs.add(new BasicNameValuePair("user_code", usercode)); // UserCode
                nameValuePairs.add(new BasicNameValuePair("member_request", sMember_request)); // request identifier

                JSONObject jsonObjSend = new JSONObject();
                Map<String, String> jsonMapReceive = new HashMap<String, String>();
                // The service path is appended directly, so the stored base URL must end with its
                // own separator.
                String url = member_url_web_services + "hwServices/CISService.svc/"  + sServiceName;
                HttpClient httpclient = new DefaultHttpClient();

                // Only the connection timeout is set, at 15 seconds; reading the response has no
                // limit set here.
                int timeoutConnection = 15000;
                HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), timeoutConnection);
                try {
                    HttpPost httppost = new HttpPost(url);
                    // the request body is the pairs sent as a JSON object
                    for (NameValuePair keyValue : nameValuePairs) jsonObjSend.put(keyValue.getName(), keyValue.getValue());
                    httppost.setEntity(new StringEntity(jsonObjSend.toString()));

                    httppost.setHeader("Accept", "application/json");
                    httppost.setHeader("Content-type", "application/json");
                    HttpResponse response = httpclient.execute(httppost);
                    HttpEntity entity = response.getEntity();

                    if (entity != null) {
                        InputStream instream = entity.getContent();
                        // For a reply of [{"return_code":"A1","return_description":"Pump"}] the
                        // next line yields {'JobTypes':[...]}, which org.json accepts despite the
                        // single quotes.
                        saJsonResults = RestClient.convertStreamToString(instream);
                        // wrap the returned array so it can be read as a named member
                        saJsonResults = "{'" + "JobTypes" + "':" + saJsonResults + "}";
                    }
                    return saJsonResults;
                } catch (JSONException e) {
                    Log.e(TAG, "JSON parse error: " + e.toString());
                    return "";
                } catch (UnsupportedEncodingException e) {
                } catch (ClientProtocolException e) {
                } catch (IOException e) {
                    Log.e(TAG, "HttpPost error: " + e.toString());
                    return "";
                }
                return saJsonResults;

            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // Dismissed before parsing so the dialog closes even when the result cannot be
                // read.
                progressDialog.dismiss();
                try {
                    // An empty or malformed result throws JSONException here and the spinner keeps
                    // its previous adapter.
                    JSONArray jsonArray = new JSONObject(result).getJSONArray("JobTypes");

                    Spinner dynamicSpinner = (Spinner) findViewById(R.id.jobtypeSpinner);

                    ArrayAdapter<String> dynamicSpinnerAdapter = new ArrayAdapter<String>(
                            this.mContext, android.R.layout.simple_spinner_item);
                    dynamicSpinnerAdapter
                            .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    // The prompt item takes position 0 so that it lines up with the "" code added
                    // next.
                    dynamicSpinnerAdapter.add("Select a Job Type...");
                    // empty code matches the prompt item at position 0
                    stringJobTypeArrayList = new ArrayList<String>();
                    stringJobTypeArrayList.add("");

                    for (int k = 0; k < jsonArray.length(); k++) {
                        // Code and description are added in the same iteration, keeping the code
                        // list and adapter the same length.
                        stringJobTypeArrayList.add(jsonArray.getJSONObject(k).getString("return_code").toString());
                        String string = jsonArray.getJSONObject(k).getString("return_description").toString();
                        dynamicSpinnerAdapter.add(string);
                        if(string == "null")
                        break;

                    }
                    // Setting the adapter makes the spinner select position 0, which the listener
                    // in setUpBtns treats as no job type.
                    dynamicSpinner.setAdapter(dynamicSpinnerAdapter);
                }catch(JSONException e){
                    e.printStackTrace();
                }
            }
        }
    /**
     * Downloads the department crews and fills the crew spinner and crewArrayList with a prompt
     * item and then one entry per row, as the job type task does.
     */
    private class getCrews_Spinner extends AsyncTask<String, String, String> {
        Context mContext;
        String results;
        ProgressDialog progressDialog;


        public getCrews_Spinner(Context context) {
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(ScanNewWorkOrder.this,"","Retrieving Data", true);
        }

        @Override
        protected String doInBackground(String... params) {
            String saJsonResults = "";

            SharedPreferences prefs = ScanNewWorkOrder.this.getSharedPreferences("login_data", MODE_PRIVATE);
            String memberKey = prefs.getString("memberKey", null);
            String usercode = prefs.getString("userCode", null);

            SharedPreferences memPrefs = ScanNewWorkOrder.this.getSharedPreferences("membership_data", MODE_PRIVATE);
            String member_url_web_services = memPrefs.getString("member_url_web_services", null);

            String sServiceName = "MemberData";
            // "dept_crew" with an empty filter asks the service for the crews.
            String sMember_request = "dept_crew";

            ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("member_key", memberKey)); // MemberKey
            nameValuePairs.add(new BasicNameValuePair("user_code", usercode)); // UserCode
            nameValuePairs.add(new BasicNameValuePair("member_request", sMember_request)); // request identifier
            nameValuePairs.add(new BasicNameValuePair("member_request_filter", ""));

            JSONObject jsonObjSend = new JSONObject();
            Map<String, String> jsonMapReceive = new HashMap<String, String>();
            String url = member_url_web_services + "hwServices/CISService.svc/" + sServiceName;
            HttpClient httpclient = new DefaultHttpClient();

            int timeoutConnection = 15000;
            HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), timeoutConnection);
            try {
                HttpPost httppost = new HttpPost(url);
                // the request body is the pairs sent as a JSON object
                for (NameValuePair keyValue : nameValuePairs)
                    jsonObjSend.put(keyValue.getName(), keyValue.getValue());
                httppost.setEntity(new StringEntity(jsonObjSend.toString()));

                httppost.setHeader("Accept", "application/json");
                httppost.setHeader("Content-type", "application/json");
                HttpResponse response = httpclient.execute(httppost);
                HttpEntity entity = response.getEntity();

                if (entity != null) {
                    InputStream instream = entity.getContent();
                    saJsonResults = RestClient.convertStreamToString(instream);
                    // wrap the returned array so it can be read as a named member
                    saJsonResults = "{'" + "Crew" + "':" + saJsonResults + "}";
                }
                // Any IOException, including a connection timeout, is logged and returns "", which
                // onPostExecute skips.
                return saJsonResults;
            } catch (JSONException e) {
                Log.e(TAG, "JSON parse error: " + e.toString());
                return "";
            } catch (UnsupportedEncodingException e) {
            } catch (ClientProtocolException e) {
            } catch (IOException e) {
                Log.e(TAG, "HttpPost error: " + e.toString());
                return "";
            }
            return saJsonResults;

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // An empty result skips parsing entirely, so the crew spinner stays empty and sCrewID
            // stays null.
            if(!"".equals(result)){
            try {

                Log.i("Read from server", result);
                JSONArray jsonArray = new JSONObject(result).getJSONArray("Crew");
                ArrayAdapter<String> dynamicSpinnerAdapter = new ArrayAdapter<String>(
                        this.mContext, android.R.layout.simple_spinner_item);
                dynamicSpinnerAdapter
                        .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                dynamicSpinnerAdapter.add("Assign a Crew...");


                // empty code matches the prompt item at position 0
                crewArrayList = new ArrayList<String>();
                crewArrayList.add("");
                for (int i = 0; i < jsonArray.length(); i++) {
                    crewArrayList.add(jsonArray.getJSONObject(i).getString("return_code").toString());
                    String newstring = jsonArray.getJSONObject(i).getString("return_description").toString();
                    dynamicSpinnerAdapter.add(newstring);
                    if (newstring == "null") {
                        // When the row's description compares equal to "null", an extra item is
                        // added with no matching entry in crewArrayList.
                        dynamicSpinnerAdapter.add("No crews exist");
                        break;
                    }
                }
                spinner_crew.setAdapter(dynamicSpinnerAdapter);
                // The listener is attached after the adapter so selections index a crewArrayList
                // that already matches it.
                spinner_crew.setOnItemSelectedListener(crewSelectedListener);


                // Writes tempCrews to the CREW_IDS preferences under "crewids" after the spinner
                // is filled.
                SharedPreferences.Editor editor = getSharedPreferences("CREW_IDS", MODE_PRIVATE).edit();
                editor.putString("crewids", tempCrews);
                editor.commit();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The dialog is dismissed on every path, including an empty result or a parse failure.
        progressDialog.dismiss();
        }
    }
    /**
     * Downloads the tasks for one job type code, given as the single execute argument, and
     * rebuilds the task spinner and stringArrayList each time a job type is chosen.
     */
    private class getServiceTasks extends AsyncTask<String, String, String> {
        Context mContext;
        String results;
        ProgressDialog progressDialog;


        public getServiceTasks(Context context) {
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            // The message text is fixed; this task loads service tasks.
            progressDialog = ProgressDialog.show(ScanNewWorkOrder.this,"","Retrieving Leak Source Data", true);
        }

        @Override
        protected String doInBackground(String... params) {
            String saJsonResults = "";

            // Only the first argument is read; runGetTasksThread always passes exactly one job
            // type code.
            String param = params[0];

            SharedPreferences prefs = ScanNewWorkOrder.this.getSharedPreferences("login_data", MODE_PRIVATE);
            String memberKey = prefs.getString("memberKey", null);
            String usercode = prefs.getString("userCode", null);

            SharedPreferences memPrefs = ScanNewWorkOrder.this.getSharedPreferences("membership_data", MODE_PRIVATE);
            String member_url_web_services = memPrefs.getString("member_url_web_services", null);

            String sServiceName = "MemberData";
            // "task_by_job_type" asks the service for the tasks belonging to the filter code.
            String sMember_request = "task_by_job_type";

            ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("member_key", memberKey)); // MemberKey
            nameValuePairs.add(new BasicNameValuePair("user_code", usercode)); // UserCode
            nameValuePairs.add(new BasicNameValuePair("member_request", sMember_request)); // request identifier
            nameValuePairs.add(new BasicNameValuePair("member_request_filter", param)); // job type code

            JSONObject jsonObjSend = new JSONObject();
            Map<String, String> jsonMapReceive = new HashMap<String, String>();
            String url = member_url_web_services + "hwServices/CISService.svc/" + sServiceName;
            HttpClient httpclient = new DefaultHttpClient();

            int timeoutConnection = 15000;
            HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), timeoutConnection);
            try {
                HttpPost httppost = new HttpPost(url);
                // the request body is the pairs sent as a JSON object
                for (NameValuePair keyValue : nameValuePairs)
                    jsonObjSend.put(keyValue.getName(), keyValue.getValue());
                httppost.setEntity(new StringEntity(jsonObjSend.toString()));

                httppost.setHeader("Accept", "application/json");
                httppost.setHeader("Content-type", "application/json");
                HttpResponse response = httpclient.execute(httppost);
                HttpEntity entity = response.getEntity();

                if (entity != null) {
                    InputStream instream = entity.getContent();
                    saJsonResults = RestClient.convertStreamToString(instream);
                    // wrap the returned array so it can be read as a named member
                    saJsonResults = "{'" + "ServiceRequestTasks" + "':" + saJsonResults + "}";
                }
                return saJsonResults;
            } catch (JSONException e) {
                Log.e(TAG, "JSON parse error: " + e.toString());
                return "";
            } catch (UnsupportedEncodingException e) {
            } catch (ClientProtocolException e) {
            } catch (IOException e) {
                Log.e(TAG, "HttpPost error: " + e.toString());
                return "";
            }
            return saJsonResults;

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Dismissed before parsing so the dialog closes even when the result is empty or
            // malformed.
            progressDialog.dismiss();

            try {
                // An empty result throws JSONException here, leaving the old task spinner and code
                // list in place.
                JSONArray jsonArray = new JSONObject(result).getJSONArray("ServiceRequestTasks");
                Spinner dynamicSpinner = (Spinner) findViewById(R.id.taskSpinner);

                ArrayAdapter<String> dynamicSpinnerAdapter = new ArrayAdapter<String>(
                        this.mContext, android.R.layout.simple_spinner_item);
                dynamicSpinnerAdapter
                        .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                dynamicSpinnerAdapter.add("Select a Task...");


                // empty code matches the prompt item at position 0
                stringArrayList = new ArrayList<String>();
                stringArrayList.add("");
                for (int i = 0; i < jsonArray.length(); i++) {
                    stringArrayList.add(jsonArray.getJSONObject(i).getString("return_code").toString());
                    String newstring = jsonArray.getJSONObject(i).getString("return_description").toString();
                    dynamicSpinnerAdapter.add(newstring);
                    if(newstring == "null"){
                        break;
                    }
                }
                // The new adapter selects position 0, and its listener sets sTaskID to "", which
                // submit rejects until a real task is picked.
                dynamicSpinner.setAdapter(dynamicSpinnerAdapter);
                // Writes tempTasks to the TASK_IDS preferences under "taskids" once the spinner is
                // filled.
                SharedPreferences.Editor editor = getSharedPreferences("TASK_IDS", MODE_PRIVATE).edit();
                editor.putString("taskids", tempTasks);
                editor.commit();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    }
