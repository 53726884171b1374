/*
 * Builds a work-order creation screen: it reads the member key, user code and service base URL
 * from shared preferences and an optional module, asset and coordinates from the launching intent,
 * then fills the job type, crew and task group spinners from background POSTs. Choosing a job type
 * with a non-blank code starts a further request that fills the task spinner. Each spinner has a
 * code list that runs parallel to it, with a blank code at index 0 for the "Select..."
 * placeholder, so a selected position maps straight to a code. Submitting checks the choices,
 * passes them to CreateWorkOrder_VM and shows a dialog whose success button opens WorkOrderMaster
 * with the new work order id.
 */
package com.caltelor.assets.workorders;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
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

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.caltelor.assets.R;
import com.caltelor.assets.hwmPopupWebView;
import com.caltelor.assets.tasks.CreateWorkOrder_VM;
import com.caltelor.assets.tasks.GetMemberData_orig;
import com.caltelor.assets.tasks.TaskGetAssetInfo_a;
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
import cz.msebera.android.httpclient.params.HttpParams;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity's own fields carry state between the asset lookups, the spinner listeners and the
 * submit handler, so a value set in one callback is read later by another.
 */
public class WorkOrder_New_a extends AppCompatActivity {

    private static final String TAG = "HiperWeb";
    private ActionBar actionBar;
    /**
     * Set once in onCreate from preferences. The background tasks below read the same preferences
     * again rather than these fields, so these copies do not feed the spinner requests.
     */
    public static String member_url_web_services, memberKey, usercode;
    private LinearLayout llOdometer, llAssetInput;
    /**
     * st holds the "module" extra, and only the value "VM" shows and requires the odometer
     * reading. XCOORD and YCOORD keep the text form of the intent doubles, and stay null when the
     * intent has no extras.
     */
    private String st, asset_id, asset_desc, asset_code, sAssetCode, XCOORD, YCOORD, sOdometerReading, sProblem;
    private Spinner spinner_tasks, spinner_job_types, spinner_task_group, spinner_crew;
    private Button submit_work, submit_asset_lookup, btn_asset_history;
    private TextView txtAssetDesc;
    private EditText txtOdometerReading;
    private EditText edAssetCode, txtProblem;
    /**
     * Task codes, parallel to spinner_tasks: index 0 is "" for the placeholder and index i+1 is
     * the code of the i-th returned row.
     */
    ArrayList<String> stringArrayList;
    /**
     * Job type codes, built the same way as stringArrayList, for spinner_job_types.
     */
    ArrayList<String> stringJobTypeArrayList;
    ArrayList<String> leaksourceArrayList;
    /**
     * Task group codes, parallel to spinner_task_group and filled only when the screen opens
     * without an asset id.
     */
    ArrayList<String> taskGroupArrayList;
    /**
     * Crew codes, parallel to spinner_crew, with "" at index 0 for "Assign a Crew...".
     */
    ArrayList<String> crewArrayList;

    private String caller = "";
    /**
     * The ID and code fields hold the selected codes and the FromSpinner fields hold the shown
     * labels. All of them stay null until the matching spinner reports a selection.
     */
    String sCrewID, sTaskID, sJobTypeCode, sCrewFromSpinner, sTaskFromSpinner, sJobTypeFromSpinner;
    String tempCrews, tempTasks;

    /**
     * The order matters: extras are read before setUpBtns because that method reads st and
     * asset_desc, and setUpBtns must bind the views before the asset branch changes their
     * visibility.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // These defaults only matter when extras exist. A missing XCOORD or YCOORD key also yields
        // 0.0, which becomes the text "0.0".
        double dXCOORD = 0.0, dYCOORD = 0.0;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_work_a);
        setProgressBarVisibility(false);

        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // Mode 0 is private mode. If the user has not logged in, these getString calls give null,
        // and the requests built from them will lack those values.
        SharedPreferences memberLoginData = getSharedPreferences("login_data", 0);
        memberKey = memberLoginData.getString("memberKey", null);
        usercode = memberLoginData.getString("userCode", null);

        SharedPreferences membershipData = getSharedPreferences("membership_data", 0);
        member_url_web_services = membershipData.getString("member_url_web_services", null);

        // With no extras, asset_id stays null, so the asset-input branch below runs.
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            st = extras.getString("module");
            asset_id = extras.getString("asset_id");
            asset_code = extras.getString("asset_code");
            asset_desc= extras.getString("asset_desc");
            caller = extras.getString("caller");
            dXCOORD = extras.getDouble("XCOORD", 0);
            dYCOORD = extras.getDouble("YCOORD", 0);
            XCOORD = Double.toString(dXCOORD);
            YCOORD = Double.toString(dYCOORD);
        }

        // Must run after the extras are read and before any visibility change, since it binds
        // every view used below.
        setUpBtns();

        // No asset id was passed in: let the user enter or look up an asset.
        if("".equals(asset_id) || asset_id == null) {
            // The no-extras case also reaches this point, because a null asset_id passes the same
            // test as an empty one.
            showAssetInputFields();
            runGetTaskGroups();
            // An asset code passed without an id is looked up at once. The task group spinner is
            // hidden in that case, and the odometer row too unless the module is "VM".
            if(asset_code != null && !"".equals(asset_code)) {
                if(!"VM".equals(st))
                    llOdometer.setVisibility(View.GONE);
                spinner_task_group.setVisibility(View.GONE);
                sAssetCode = asset_code;
                edAssetCode.setText(sAssetCode);
                // Same lookup as the asset lookup button. It wraps the service's array in an
                // object so org.json can parse it, and treats a return_message of "null" on the
                // first row as a found asset.
                new TaskGetAssetInfo_a(WorkOrder_New_a.this, sAssetCode, new TaskGetAssetInfo_a.TaskGetAssetCallback() {
                    public void onTaskGetAssetDone(String results) {
                        try {
                            // For example, a reply of [{"asset_id":"5",...}] becomes
                            // {'AssetInfo':[{"asset_id":"5",...}]}. org.json accepts the
                            // single-quoted key.
                            String results1 = "{'AssetInfo':" + results + "}";
                            JSONObject json = new JSONObject(results1);

                            JSONArray data = json.getJSONArray("AssetInfo");
                            String return_message = data.getJSONObject(0).getString("return_message").toString();

                            // org.json's getString turns a JSON null into the text "null", so a
                            // found asset may carry either an actual null or the word "null" in
                            // return_message.
                            if("null".equals(return_message)) {
                                asset_id = data.getJSONObject(0).getString("asset_id").toString();
                                asset_code = data.getJSONObject(0).getString("asset_code").toString();
                                asset_desc = data.getJSONObject(0).getString("asset_desc").toString();
                                txtAssetDesc.setText(asset_desc);
                                btn_asset_history.setVisibility(View.VISIBLE);
                            } else {
                                alertDialogConfirmation("Error", "This asset does not exist or you do not have access to this asset. ", "");
                            }
                        } catch (final JSONException e) {
                            // A reply that does not parse is only printed, so the screen keeps its
                            // earlier asset values and shows no dialog.
                            e.printStackTrace();
                        }
                    }
                }).execute();
            }
        }

        // Job types and crews load on every start, whatever the asset state. Each task shows its
        // own progress dialog while it runs.
        runGetJobTypeThread();
        getCrews_Spinner getCrews = new getCrews_Spinner(this.getBaseContext());
        getCrews.execute();
    }


    /**
     * The action bar up arrow closes this screen, and the event is still passed on to the
     * superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item){
        if(item.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called only from onCreate when no asset id came in, so the user can type an asset code and
     * pick a task group.
     */
    private void showAssetInputFields() {
        // Show the asset input and task group spinner, hide the asset history button
        llAssetInput.setVisibility(View.VISIBLE);
        spinner_task_group.setVisibility(View.VISIBLE);
        btn_asset_history.setVisibility(View.GONE);
    }

    /**
     * Requests the "task_group" list through GetMemberData_orig and builds spinner_task_group
     * together with taskGroupArrayList. The placeholder label and the blank code are added first
     * so that positions line up.
     */
    private void runGetTaskGroups() {
        GetMemberData_orig getTaskGroups = new GetMemberData_orig(this, "task_group", "", new GetMemberData_orig.FragmentCallback() {
            public void onTaskDone(String results) {
                try {
                    String results2 = "{'TaskGroup':" + results + "}";
                    JSONObject json = new JSONObject(results2);

                    JSONArray data = json.getJSONArray("TaskGroup");
                    ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(WorkOrder_New_a.this, android.R.layout.simple_spinner_item);
                    spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinnerArrayAdapter.add("Select a Task Group...");
                    taskGroupArrayList = new ArrayList<>();
                    taskGroupArrayList.add("");

                    // Each row adds a code and a label before the stop check, so the adapter and
                    // the code list grow together and keep the same length.
                    for(int i = 0; i < data.length(); i++){
                        taskGroupArrayList.add(data.getJSONObject(i).getString("return_code").toString());
                        String task_desc = data.getJSONObject(i).getString("return_description").toString();
                        spinnerArrayAdapter.add(task_desc);
                        if(task_desc == "null")
                            break;
                    }

                    spinner_task_group.setAdapter(spinnerArrayAdapter);
                } catch (final JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        getTaskGroups.execute();
    }

    /**
     * Binds every view, sets the starting visibility and attaches one shared click listener to the
     * three buttons, plus selection listeners for the job type and task spinners.
     */
    private void setUpBtns() {
        ButtonsClickListener btnListener = new ButtonsClickListener();

        llOdometer = (LinearLayout) findViewById(R.id.llOdometer);

        // The odometer row is tied to the "VM" module. The submit handler requires the reading
        // only in that module.
        if("VM".equals(st))
            llOdometer.setVisibility(View.VISIBLE);
        else
            llOdometer.setVisibility(View.GONE);

        txtOdometerReading = (EditText) findViewById(R.id.txtOdometerReading);

        llAssetInput = (LinearLayout) findViewById(R.id.llAssetInput);
        edAssetCode = (EditText) findViewById(R.id.input_asset_code);

        txtProblem = (EditText) findViewById(R.id.txtProblem);
        txtAssetDesc = (TextView) findViewById(R.id.txtAssetDesc);
        submit_work = (Button) findViewById(R.id.btn_service_request);
        submit_asset_lookup = (Button) findViewById(R.id.btn_asset_code_lookup);
        btn_asset_history = (Button) findViewById(R.id.btn_asset_history);

        spinner_tasks = (Spinner) findViewById(R.id.taskSpinner);
        // The task spinner stays hidden until a job type with a non-blank code is selected,
        // because its contents depend on that code.
        spinner_tasks.setVisibility(View.GONE);
        spinner_job_types = (Spinner) findViewById(R.id.jobtypeSpinner);
        spinner_task_group = (Spinner) findViewById(R.id.taskGroupSpinner);

        submit_work.setOnClickListener(btnListener);
        submit_asset_lookup.setOnClickListener(btnListener);
        btn_asset_history.setOnClickListener(btnListener);

        // Shows the description passed in the intent. This may be null when the screen opens for a
        // new asset lookup.
        txtAssetDesc.setText(asset_desc);

        // Maps the selected position to a job type code. Position 0, the placeholder, maps to ""
        // and hides the task spinner. Position 2 maps to the code of the second returned row and
        // starts a task request filtered by that code.
        spinner_job_types.setOnItemSelectedListener(
            new Spinner.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Indexing the array built here gives the same result as
                    // stringJobTypeArrayList.get(position). The list must already be filled, which
                    // holds once the job type adapter has been set.
                    String[] leaksArray = stringJobTypeArrayList.toArray(new String[stringJobTypeArrayList.size()]);
                    sJobTypeCode = leaksArray[position];
                    sJobTypeFromSpinner = "";
                    sJobTypeFromSpinner = spinner_job_types.getSelectedItem().toString();

                    if("".equals(sJobTypeCode) || sJobTypeCode == null) {
                        spinner_tasks.setVisibility(View.GONE);
                    } else {
                        spinner_tasks.setVisibility(View.VISIBLE);
                        // Every non-blank selection starts a fresh request and replaces the task
                        // adapter. The selected task is therefore always one that belongs to the
                        // current job type list.
                        runGetTasksThread(sJobTypeCode);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            }
        );

        // Stores the task code at the same index in stringArrayList. The submit handler rejects
        // the blank code of the placeholder.
        spinner_tasks.setOnItemSelectedListener(
            new Spinner.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    String[] leaksArray = stringArrayList.toArray(new String[stringArrayList.size()]);
                    sTaskID = leaksArray[position];
                    sTaskFromSpinner = "";
                    sTaskFromSpinner = spinner_tasks.getSelectedItem().toString();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            }
        );

        // The crew spinner gets its selection listener only in getCrews_Spinner.onPostExecute,
        // after its adapter and crewArrayList exist.
        spinner_crew = (Spinner) findViewById(R.id.crew_spinner);
    }

    /**
     * Shows a modal, non-cancelable dialog. A title of exactly "Success" gives the two-button
     * result dialog that uses wo_id. Any other title gives a plain message with one "Okay" button.
     */
    public void alertDialogConfirmation(String title, String txtMessage, String wo_id) {
        AlertDialog.Builder alert_box;

        // On API 21 and up the dialog uses the Material light alert theme. Older versions use the
        // default dialog theme.
        if(Build.VERSION.SDK_INT >= 21)
            alert_box = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
        else
            alert_box = new AlertDialog.Builder(this);

        // Copied into a final local so the click listener can use it after this method returns.
        final String ret_code = wo_id;

        alert_box.setTitle(title);

        // Only the submit callbacks pass "Success", and only when the service reply says SUCCESS.
        if("Success".equals(title)) {
            alert_box.setMessage(txtMessage).setCancelable(false).setPositiveButton("Complete Work Order",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intSendWorkOrder = new Intent(WorkOrder_New_a.this, WorkOrderMaster.class);
                        Bundle b = new Bundle();
                        b.putString("module_code", "WO");
                        b.putString("ACTION", "STATUSCHANGED");
                        b.putString("caller", caller);
                        b.putString("service_type_code", "");
                        b.putString("wo_id", ret_code);

                        // A chosen crew sends status "A". No crew or the placeholder, whose code
                        // is "", sends "U". For example, picking the first listed crew gives
                        // crewArrayList.get(1) and status "A".
                        if(!("".equals(sCrewID)) && sCrewID != null)
                            b.putString("so_wo_status_code", "A");
                        else
                            b.putString("so_wo_status_code", "U");

                        intSendWorkOrder.putExtras(b);
                        startActivity(intSendWorkOrder);
                        // Finishing here removes the form from the back stack, so Back from
                        // WorkOrderMaster does not return to a form that was already submitted.
                        finish();
                    }
                }).setNegativeButton("Go Back", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // "Go Back" also closes this screen. The work order has been created
                        // either way, so this button only skips opening it.
                        finish();
                    }
                });

        } else {
            // "Okay" just closes the dialog and keeps the form with its entries, so the user can
            // correct them and submit again.
            alert_box.setMessage(txtMessage).setCancelable(false).setNegativeButton("Okay", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                }
            });
        }

        AlertDialog alert = alert_box.create();
        alert.show();
    }

    /**
     * An AsyncTask instance can execute only once, so each job type selection creates a new
     * getServiceTasks.
     */
    public void runGetTasksThread(String job_type_code) {
        getServiceTasks service_tasks = new getServiceTasks(this.getBaseContext());
        service_tasks.execute(job_type_code);
    }

    /**
     * Creates a new job type task on each call, for the same reason as runGetTasksThread.
     */
    public void runGetJobTypeThread(){
        getJobTypeList jobTypeListThread = new getJobTypeList(this.getBaseContext());
        jobTypeListThread.execute();
    }

    /**
     * Sends each click to its branch by view id. The three ids match the buttons wired up in
     * setUpBtns.
     */
    private final class ButtonsClickListener implements View.OnClickListener {
        public void onClick(View v) {
            switch(v.getId()) {
                case R.id.btn_asset_history: {
                    // The history page uses the member_url preference, not the web-services URL
                    // used for the data requests.
                    String assets_url = getSharedPreferences("membership_data", 0).getString("member_url", null);
                    SharedPreferences memberloginstatus = getSharedPreferences("login_data", 0);
                    String userCode = memberloginstatus.getString("userCode", null);
                    String mbrID = memberloginstatus.getString("memberID", null);
                    String empID = memberloginstatus.getString("employeeID", null);
                    String user_Name = memberloginstatus.getString("userName", null);

                    // Only an empty code is rejected here. asset_code is set from the intent or
                    // from a successful lookup.
                    if("".equals(asset_code)) {
                        alertDialogConfirmation("Error", "Asset does not exist. History cannot be viewed. ", "");
                    } else {
                        Intent intHWMPopupWebView = new Intent(WorkOrder_New_a.this, hwmPopupWebView.class);
                        Bundle b = new Bundle();
                        b.putString("dashboard_mode", "GIS");
                        // The parts are joined as plain text, so member_url must end with a path
                        // separator. mbrID and empID come from login_data and may be null, in
                        // which case they appear as "null".
                        b.putString("requested_job_cost_url", assets_url + "hwmAsset/hwm_asset_view.asp?mbrID=" + mbrID + "&empID=" + empID + "&assetcode=" + asset_code);
                        intHWMPopupWebView.putExtras(b);
                        startActivity(intHWMPopupWebView);
                    }
                }
                break;
                case R.id.btn_asset_code_lookup: {
                    // Looks up whatever is typed. A failed lookup only shows the error dialog and
                    // leaves the previously found asset_id, asset_code and description in place.
                    sAssetCode = edAssetCode.getText().toString();
                    new TaskGetAssetInfo_a(WorkOrder_New_a.this, sAssetCode, new TaskGetAssetInfo_a.TaskGetAssetCallback() {
                        public void onTaskGetAssetDone(String results) {
                            try {
                                String results1 = "{'AssetInfo':" + results + "}";
                                JSONObject json = new JSONObject(results1);

                                JSONArray data = json.getJSONArray("AssetInfo");
                                String return_message = data.getJSONObject(0).getString("return_message").toString();

                                if("null".equals(return_message)) {
                                    asset_id = data.getJSONObject(0).getString("asset_id").toString();
                                    asset_code = data.getJSONObject(0).getString("asset_code").toString();
                                    asset_desc = data.getJSONObject(0).getString("asset_desc").toString();
                                    txtAssetDesc.setText(asset_desc);
                                    btn_asset_history.setVisibility(View.VISIBLE);
                                } else
                                    alertDialogConfirmation("Error", "This asset does not exist or you do not have access to this asset. ", "");
                            } catch (final JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }).execute();
                }
                break;
                // The checks run in a fixed order: job type, then task, then problem text, then
                // the odometer for VM only. The first failure shows a dialog and nothing is sent.
                case R.id.btn_service_request: {
                    if(sJobTypeCode == null || "".equals(sJobTypeCode)) {
                        alertDialogConfirmation("Invalid Entry", "You must select a job type.", "");
                    } else if(sTaskID == null || "".equals(sTaskID)) {
                        alertDialogConfirmation("Invalid Entry", "You must select a task.", "");
                    } else {
                        sProblem = txtProblem.getText().toString();

                        if ("".equals(sProblem)) {
                            alertDialogConfirmation("Invalid Entry", "You must enter a problem.", "");
                        } else if ("VM".equals(st)) {
                            sOdometerReading = txtOdometerReading.getText().toString();
                            if ("".equals(sOdometerReading))
                                alertDialogConfirmation("Invalid Entry", "You must enter an odometer reading.", "");
                            else {
                                // The VM path sends the typed odometer reading together with the
                                // selected codes, the optional crew and the coordinates.
                                new CreateWorkOrder_VM(WorkOrder_New_a.this, asset_id, asset_code, sJobTypeCode, sTaskID, sCrewID, sProblem, sOdometerReading, XCOORD, YCOORD, new CreateWorkOrder_VM.FragmentCallback() {
                                    @Override
                                    public void onTaskDone(String results) {
                                        SharedPreferences memberLoginData = getSharedPreferences("login_data", 0);
                                        final SharedPreferences.Editor editor = memberLoginData.edit();

                                        try {
                                            // The reply is expected as
                                            // {"WorkOrder":[{"return_message":...,"woID":...}]}. A
                                            // missing key or a malformed reply throws and ends in
                                            // the generic support message.
                                            JSONObject json = new JSONObject(results);
                                            JSONArray json_array = json.getJSONArray("WorkOrder");
                                            String return_message = json_array.getJSONObject(0).getString("return_message").toString();
                                            String woID = json_array.getJSONObject(0).getString("woID").toString();
                                            // The check ignores case, so "Success" or "success"
                                            // from the service also counts as created.
                                            if ("SUCCESS".equals(return_message.toUpperCase())) {
                                                alertDialogConfirmation("Success", "Work Order Created Successfully", woID);
                                            } else {
                                                alertDialogConfirmation("Message", "" + return_message, "");
                                            }

                                        } catch (final JSONException e) {
                                            e.printStackTrace();

                                            alertDialogConfirmation("Message", "There was an error creating this work order. Please contact Support.", "");
                                        }
                                    }
                                }).execute();
                            }
                        } else {
                            // Outside VM, sOdometerReading is never assigned by this screen,
                            // because only the VM path sets it. It is passed along unchanged.
                            new CreateWorkOrder_VM(WorkOrder_New_a.this, asset_id, asset_code, sJobTypeCode, sTaskID, sCrewID, sProblem, sOdometerReading, XCOORD, YCOORD, new CreateWorkOrder_VM.FragmentCallback() {
                                @Override
                                public void onTaskDone(String results) {
                                    SharedPreferences memberLoginData = getSharedPreferences("login_data", 0);
                                    final SharedPreferences.Editor editor = memberLoginData.edit();

                                    try {
                                        JSONObject json = new JSONObject(results);
                                        JSONArray json_array = json.getJSONArray("WorkOrder");
                                        String return_message = json_array.getJSONObject(0).getString("return_message").toString();
                                        String woID = json_array.getJSONObject(0).getString("woID").toString();
                                        // Parsed in the same way as the VM callback, with the same
                                        // case-insensitive SUCCESS test.
                                        if ("SUCCESS".equals(return_message.toUpperCase())) {
                                            alertDialogConfirmation("Success", "Work Order Created Successfully", woID);
                                        } else {
                                            alertDialogConfirmation("Message", "" + return_message, "");
                                        }

                                    } catch (final JSONException e) {
                                        e.printStackTrace();

                                        alertDialogConfirmation("Message", "There was an error creating this work order. Please contact Support.", "");
                                    }
                                }
                            }).execute();
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Loads the tasks for one job type code passed as the first execute argument, then rebuilds
     * the task spinner and stringArrayList together.
     */
    private class getServiceTasks extends AsyncTask<String, String, String> {
        String results;
        Context mContext;
        ProgressDialog progressDialog;

        public getServiceTasks(Context context){
            mContext = context;
        }

        /**
         * The progress dialog is shown on the activity itself, since a window needs an activity
         * context. The base context is kept only for the adapter.
         */
        protected void onPreExecute(){
            progressDialog = ProgressDialog.show(WorkOrder_New_a.this, "",
                    "Retrieving Leak Source Data", true);
        }

        @Override
        protected String doInBackground(String... params) {
            // Stays "" on any failure. onPostExecute then fails to parse it, the spinner keeps its
            // old adapter and the dialog is still dismissed.
            String results = "";

            String job_type_code = params[0];
            SharedPreferences memberLoginData = getSharedPreferences("login_data", 0);
            String memberKey = memberLoginData.getString("memberKey", null);
            String userCode = memberLoginData.getString("userCode", null);
            String member_url_web_services = getSharedPreferences("membership_data", 0).getString("member_url_web_services", null);
            ArrayList<NameValuePair> postData = new ArrayList();
            postData.add(new BasicNameValuePair("member_key", memberKey));
            postData.add(new BasicNameValuePair("user_code", userCode));
            postData.add(new BasicNameValuePair("member_request", "task_by_job_type"));
            postData.add(new BasicNameValuePair("member_request_filter", job_type_code));
            JSONObject json = new JSONObject();
            Map headers = new HashMap();
            HttpClient httpclient = new DefaultHttpClient();
            final HttpParams httpParameters = httpclient.getParams();
            // Sets only the connection timeout, at 15000 ms, so a server that connects but
            // responds slowly is not cut off by this setting.
            HttpConnectionParams.setConnectionTimeout(httpParameters, 15000);
            try {
                // Every data request in this screen posts to the same MemberData endpoint under
                // the member's base URL. The member_request field selects the list.
                HttpPost httppost = new HttpPost(member_url_web_services + "hwServices/CISService.svc/MemberData");

                // Turns the pairs into one flat JSON object, for example
                // {"member_key":"k","user_code":"u","member_request":"task_by_job_type","member_request_filter":"A1"}.
                // org.json's put with a null value removes the key, so a missing preference drops
                // that field.
                for(NameValuePair entry : postData) {
                    json.put(entry.getName(), entry.getValue());
                }

                httppost.setEntity(new StringEntity(json.toString()));
                httppost.setHeader("Accept", "application/json");
                httppost.setHeader("Content-type", "application/json");

                HttpResponse response = httpclient.execute(httppost);
                HttpEntity entity = response.getEntity();

                if (entity != null) {
                    //convert response to string
                    results = RestClient.convertStreamToString(entity.getContent());
                    // Wraps the returned array under a key so onPostExecute can read it as an
                    // object property.
                    results = "{'ServiceRequestTasks':" + results + "}";
                }
            } catch (JSONException e) {
                Log.e(TAG, "JSON parse error: " + e.toString());
            } catch (UnsupportedEncodingException eu) {
            } catch (ClientProtocolException ep) {
            } catch (IOException e) {
                Log.e(TAG, "HttpPost error: " + e.toString());
            }

            return results;
        }

        // LOAD ALL DATA TO THE SPINNER
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Dismissed before parsing, so a bad reply does not leave the dialog on screen.
            progressDialog.dismiss();
            try {
                JSONObject json = new JSONObject(result);
                JSONArray data = json.getJSONArray("ServiceRequestTasks");
                Spinner mySpinner = (Spinner) findViewById(R.id.taskSpinner);
                ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(mContext, android.R.layout.simple_spinner_item);
                spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinnerArrayAdapter.add("Select a Task...");
                // Rebuilt on each load so that codes from an earlier job type cannot line up with
                // the new labels.
                stringArrayList = new ArrayList<>();
                stringArrayList.add("");

                for(int i = 0; i < data.length(); i++){
                    stringArrayList.add(data.getJSONObject(i).getString("return_code").toString());
                    String task_desc = data.getJSONObject(i).getString("return_description").toString();
                    spinnerArrayAdapter.add(task_desc);
                    if(task_desc == "null")
                        break;
                }

                mySpinner.setAdapter(spinnerArrayAdapter);
                // Saves tempTasks under "taskids" in the TASK_IDS preferences after every
                // successful load.
                SharedPreferences leakSourcesIDs = getSharedPreferences("TASK_IDS", 0);
                final SharedPreferences.Editor newStatusEdit = leakSourcesIDs.edit();
                newStatusEdit.putString("taskids", tempTasks);
                newStatusEdit.commit();
            } catch (final JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same request pattern as getServiceTasks, using member_request "job_type" with no filter
     * field, and it fills spinner_job_types and stringJobTypeArrayList.
     */
    private class getJobTypeList extends AsyncTask<String, String, String> {
        String results;
        Context mContext;
        ProgressDialog progressDialog;

        public getJobTypeList(Context context){
            mContext = context;
        }

        protected void onPreExecute(){
            progressDialog = ProgressDialog.show(WorkOrder_New_a.this, "",
                    "Retrieving Job Types", true);
        }

        @Override
        protected String doInBackground(String... params) {
            String results = "";

            SharedPreferences memberLoginData = getSharedPreferences("login_data", 0);
            String memberKey = memberLoginData.getString("memberKey", null);
            String userCode = memberLoginData.getString("userCode", null);
            String member_url_web_services = getSharedPreferences("membership_data", 0).getString("member_url_web_services", null);
            ArrayList<NameValuePair> postData = new ArrayList();
            postData.add(new BasicNameValuePair("member_key", memberKey));
            postData.add(new BasicNameValuePair("user_code", userCode));
            postData.add(new BasicNameValuePair("member_request", "job_type"));
            JSONObject json = new JSONObject();
            Map headers = new HashMap();
            HttpClient httpclient = new DefaultHttpClient();
            final HttpParams httpParameters = httpclient.getParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, 15000);
            try {
                HttpPost httppost = new HttpPost(member_url_web_services + "hwServices/CISService.svc/MemberData");

                for(NameValuePair entry : postData) {
                    json.put(entry.getName(), entry.getValue());
                }

                httppost.setEntity(new StringEntity(json.toString()));
                httppost.setHeader("Accept", "application/json");
                httppost.setHeader("Content-type", "application/json");

                HttpResponse response = httpclient.execute(httppost);
                HttpEntity entity = response.getEntity();

                if (entity != null) {
                    //convert response to string
                    results = RestClient.convertStreamToString(entity.getContent());
                    results = "{'JobTypes':" + results + "}";
                }
            } catch (JSONException e) {
                Log.e(TAG, "JSON parse error: " + e.toString());
            } catch (UnsupportedEncodingException eu) {
            } catch (ClientProtocolException ep) {
            } catch (IOException e) {
                Log.e(TAG, "HttpPost error: " + e.toString());
            }

            return results;
        }

        // LOAD ALL DATA TO THE SPINNER
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            try {
                JSONObject json = new JSONObject(result);
                JSONArray data = json.getJSONArray("JobTypes");
                Spinner mySpinner = (Spinner) findViewById(R.id.jobtypeSpinner);
                ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(mContext, android.R.layout.simple_spinner_item);
                spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                // The placeholder sits at position 0 next to the blank code, so the job type
                // listener hides the task spinner until a real type is chosen.
                spinnerArrayAdapter.add("Select a Job Type...");
                stringJobTypeArrayList = new ArrayList<>();
                stringJobTypeArrayList.add("");

                for(int i = 0; i < data.length(); i++){
                    stringJobTypeArrayList.add(data.getJSONObject(i).getString("return_code").toString());
                    String task_desc = data.getJSONObject(i).getString("return_description").toString();
                    spinnerArrayAdapter.add(task_desc);
                    if(task_desc == "null")
                        break;
                }

                mySpinner.setAdapter(spinnerArrayAdapter);
            } catch (final JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads crews with member_request "dept_crew" and an empty filter, then fills spinner_crew and
     * crewArrayList and attaches crewSelectedListener.
     */
    private class getCrews_Spinner extends AsyncTask<String, String, String> {
        String results;
        Context mContext;
        ProgressDialog progressDialog;

        public getCrews_Spinner(Context context){
            mContext = context;
        }

        protected void onPreExecute(){
            progressDialog = ProgressDialog.show(WorkOrder_New_a.this, "",
                    "Retrieving Data", true);
        }

        @Override
        protected String doInBackground(String... params) {
            String results = "";
            SharedPreferences memberLoginData = getSharedPreferences("login_data", 0);
            String memberKey = memberLoginData.getString("memberKey", null);
            String userCode = memberLoginData.getString("userCode", null);
            // Uses the outer activity explicitly. Inside the inner class this reaches the same
            // preferences as the other tasks.
            SharedPreferences membershipData = WorkOrder_New_a.this.getSharedPreferences("membership_data", 0);
            String member_url_web_services = membershipData.getString("member_url_web_services", null);
            ArrayList<NameValuePair> postData = new ArrayList();

            postData.add(new BasicNameValuePair("member_key", memberKey));
            postData.add(new BasicNameValuePair("user_code", userCode));
            postData.add(new BasicNameValuePair("member_request", "dept_crew"));
            postData.add(new BasicNameValuePair("member_request_filter", ""));
            JSONObject json = new JSONObject();
            Map headers = new HashMap();
            HttpClient httpclient = new DefaultHttpClient();
            final HttpParams httpParameters = httpclient.getParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, 15000);
            try {
                HttpPost httppost = new HttpPost(member_url_web_services + "hwServices/CISService.svc/MemberData");

                for(NameValuePair entry : postData) {
                    json.put(entry.getName(), entry.getValue());
                }

                httppost.setEntity(new StringEntity(json.toString()));
                httppost.setHeader("Accept", "application/json");
                httppost.setHeader("Content-type", "application/json");

                HttpResponse response = httpclient.execute(httppost);
                HttpEntity entity = response.getEntity();

                if (entity != null) {
                    //convert response to string
                    results = RestClient.convertStreamToString(entity.getContent());
                    results = "{'Crew':" + results + "}";
                }
            } catch (JSONException e) {
                Log.e(TAG, "JSON parse error: " + e.toString());
            } catch (UnsupportedEncodingException e) {
            } catch (ClientProtocolException eu) {
            } catch (IOException e) {
                Log.e(TAG, "HttpPost error: " + e.toString());
            }

            return results;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // An empty result, meaning a failed request or a missing entity, skips parsing
            // completely. The crew spinner then has no adapter and no listener, and sCrewID stays
            // null.
            if(!"".equals(result)) {
                try {
                    Log.i("Read from server", result);
                    JSONObject json = new JSONObject(result);
                    JSONArray data = json.getJSONArray("Crew");

                    ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(mContext, android.R.layout.simple_spinner_item);
                    spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinnerArrayAdapter.add("Assign a Crew...");
                    crewArrayList = new ArrayList<>();
                    crewArrayList.add("");

                    for(int i = 0; i < data.length(); i++){
                        crewArrayList.add(data.getJSONObject(i).getString("return_code").toString());
                        String crewName = data.getJSONObject(i).getString("return_description").toString();
                        spinnerArrayAdapter.add(crewName);

                        // When a crew name reads "null", that row is kept, a "No crews exist"
                        // label is added after it and the loop stops.
                        if(crewName == "null") {
                            spinnerArrayAdapter.add("No crews exist");
                            break;
                        }
                    }

                    spinner_crew.setAdapter(spinnerArrayAdapter);
                    // The listener is attached only after both the adapter and crewArrayList
                    // exist, so its index lookup always has a list to read.
                    spinner_crew.setOnItemSelectedListener(crewSelectedListener);
                    // Stores tempCrews under "crewids" in the CREW_IDS preferences after each crew
                    // load.
                    SharedPreferences cai = getSharedPreferences("CREW_IDS", 0);
                    final SharedPreferences.Editor newStatusEdit = cai.edit();
                    newStatusEdit.putString("crewids", tempCrews);
                    newStatusEdit.commit();
                } catch (final JSONException e) {
                    e.printStackTrace();
                }
            }
            // Dismissed after parsing in this task, whether or not a result arrived.
            progressDialog.dismiss();
        }
    }

    /**
     * Maps the selected crew position to its code. The placeholder gives "", which the success
     * dialog turns into status "U" instead of "A".
     */
    private AdapterView.OnItemSelectedListener crewSelectedListener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            String[] assignCrewArray = crewArrayList.toArray(new String[crewArrayList.size()]);
            sCrewID = assignCrewArray[position];
            sCrewFromSpinner = "";
            sCrewFromSpinner = spinner_crew.getSelectedItem().toString();
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    };
}
