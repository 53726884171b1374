/*
 * Lets the user raise a work order for one asset. onCreate reads the login and membership values
 * from SharedPreferences and the asset id, code and description from the intent extras. It then
 * uses AsyncTasks to fill the job type and crew spinners, and later the task spinner, from the
 * same member-data web service. Each response is kept as two lists that line up by index: display
 * text in the spinner adapter and return codes in a String list, with a prompt entry and a blank
 * code at index 0. Choosing a job type loads its tasks. Submit checks the chosen codes and the
 * problem text, then hands them to CreateWorkOrder, whose reply is shown in a dialog. Tapping the
 * history row opens hwmPopupAssetWebView with a URL built from stored session values.
 */
package com.caltelor.assets.workorders;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.caltelor.assets.R;
import com.caltelor.assets.hwmPopupAssetWebView;
import com.caltelor.assets.tasks.CreateWorkOrder;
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

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WorkOrder_New extends AppCompatActivity {

    private static final String TAG = "HiperWeb";

    private ActionBar actionBar;
    private String st;

    private EditText txtProblem;
    private TextView txtAssetDesc;
    private LinearLayout llHistory;
    private Button submit_work;

    private String sProblem;

    /**
     * Asset fields come from the launching intent's extras and stay null when it has none.
     * asset_desc fills txtAssetDesc, asset_id goes with the new work order, and asset_code and the
     * description are passed on to the history screen.
     */
    private String asset_id;
    private String asset_code;
    private String asset_desc;

    /**
     * These statics are set in onCreate from the stored preferences. The AsyncTasks below read the
     * preferences again into locals instead of using them.
     */
    public static String usercode;
    public static String memberKey;
    public static String member_url_web_services;

    private Spinner spinner_tasks;
    private Spinner spinner_job_types;
    /**
     * Job type code at the selected spinner position, taken from stringJobTypeArrayList. It is ""
     * while the "Select a Job Type..." prompt is selected and null until the first selection
     * callback.
     */
    String sJobTypeCode;
    String sJobTypeFromSpinner;

    /**
     * Crew return codes, index-aligned with the crew spinner's entries; index 0 holds "" for the
     * "Assign a Crew..." prompt.
     */
    ArrayList<String> crewArrayList;
    ArrayList<String> leaksourceArrayList;

    private Spinner spinner_crew;
    String sCrewFromSpinner;
    /**
     * Crew code for the selected position; "" for the prompt. The submit handler does not check
     * it, so choosing a crew is optional.
     */
    String sCrewID;
    String tempCrews;

    String sTaskID;
    String sTaskFromSpinner;
    String tempTasks;

    /**
     * stringJobTypeArrayList lines up with the job type spinner and stringArrayList with the task
     * spinner. Both are rebuilt whenever their data arrives.
     */
    ArrayList<String> stringJobTypeArrayList;
    ArrayList<String> stringArrayList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_work);

        setProgressBarVisibility(false);
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // Missing entries come back as null. They are then sent that way or concatenated into URLs
        // as the text "null".
        SharedPreferences prefs = getSharedPreferences("login_data", MODE_PRIVATE);
        memberKey = prefs.getString("memberKey", null);
        usercode = prefs.getString("userCode", null);
        SharedPreferences prefs2 = getSharedPreferences("membership_data", MODE_PRIVATE);
        member_url_web_services = prefs2.getString("member_url_web_services", null);

        // With no extras, all asset fields stay null and the description view is set to null text.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            st = extras.getString("module");
            asset_id = extras.getString("asset_id");
            asset_code = extras.getString("asset_code");
            asset_desc = extras.getString("asset_desc");

        }

        // Must come after the extras are read, because setUpBtns copies asset_desc into
        // txtAssetDesc.
        setUpBtns();
        // The job type and crew requests run at the same time, and each shows its own progress
        // dialog. Every AsyncTask instance here is new, because an AsyncTask can execute only
        // once.
        runGetJobTypeThread();

        new getCrews_Spinner(getBaseContext()).execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The action bar's home/up arrow simply finishes this activity rather than navigating to a
        // parent.
        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Binds the views and wires one shared click listener to both the submit button and the
     * history row. The task spinner starts hidden until a job type with a non-empty code is
     * chosen.
     */
    private void setUpBtns() {
        ButtonsClickListener buttonsClickListener = new ButtonsClickListener();

        llHistory = (LinearLayout) findViewById(R.id.llHistory);

        txtProblem = (EditText) findViewById(R.id.txtProblem);

        txtAssetDesc = (TextView) findViewById(R.id.txtAssetDesc);

        submit_work = (Button) findViewById(R.id.btn_service_request);

        spinner_tasks = (Spinner) findViewById(R.id.taskSpinner);
        spinner_tasks.setVisibility(View.GONE);

        spinner_job_types = (Spinner) findViewById(R.id.jobtypeSpinner);

        submit_work.setOnClickListener(buttonsClickListener);
        txtAssetDesc.setText(asset_desc);
        llHistory.setOnClickListener(buttonsClickListener);

        // Setting an adapter makes the spinner report its first entry, the prompt, whose code is
        // "". This keeps the task spinner hidden until the user picks a real job type.
        spinner_job_types.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner position indexes straight into the code list. Example: two job types
                // give entries [prompt, d1, d2] and codes ["", c1, c2], so position 2 selects code
                // c2.
                String[] arr = stringJobTypeArrayList.toArray(new String[stringJobTypeArrayList.size()]);
                sJobTypeCode = arr[position];
                sJobTypeFromSpinner = "";
                sJobTypeFromSpinner = spinner_job_types.getSelectedItem().toString();

                if ("".equals(sJobTypeCode) || sJobTypeCode == null) {
                    spinner_tasks.setVisibility(View.GONE);
                } else {
                    spinner_tasks.setVisibility(View.VISIBLE);
                    // Each non-empty selection starts a fresh task request, which replaces the
                    // task spinner's adapter and stringArrayList when it finishes.
                    runGetTasksThread(sJobTypeCode);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing
            }
        });

        spinner_tasks.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Same position-to-code mapping as the job types, using the task list from the
                // latest getServiceTasks result.
                String[] arr = stringArrayList.toArray(new String[stringArrayList.size()]);
                sTaskID = arr[position];
                sTaskFromSpinner = "";
                sTaskFromSpinner = spinner_tasks.getSelectedItem().toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing
            }
        });

        // Only the crew spinner is looked up here; its adapter and listener are attached later, in
        // getCrews_Spinner.onPostExecute.
        spinner_crew = (Spinner) findViewById(R.id.crew_spinner);
    }

    /**
     * Shows a non-cancelable dialog whose only button ends the activity, except for validation
     * messages. The Material light alert theme is used from Lollipop onward.
     */
    public void alertDialogConfirmation(final String sTitle, String sMsg) {
        final android.app.AlertDialog.Builder alertDialogBuilder;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            alertDialogBuilder = new android.app.AlertDialog.Builder(WorkOrder_New.this, android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            alertDialogBuilder = new android.app.AlertDialog.Builder(WorkOrder_New.this);
        }
        alertDialogBuilder.setTitle(sTitle);

        // set dialog message
        alertDialogBuilder.setMessage(sMsg);

        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setNegativeButton("Okay",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {

                // Dismissing the result of submitting closes the activity. Validation messages
                // leave the screen open so the input is kept.
                if (!"Invalid Entry".equals(sTitle)) {
                    finish();
                }

            }
        });

        android.app.AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    /**
     * Loads crews: posts a "dept_crew" request with an empty filter and shows the result in
     * spinner_crew. A modal progress dialog is up from onPreExecute until the end of
     * onPostExecute.
     */
    private class getCrews_Spinner extends AsyncTask<String, String, String> {

        ProgressDialog progressDialog;
        String results;
        Context mContext;

        public getCrews_Spinner(Context context) {
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(WorkOrder_New.this, "", "Retrieving Data", true);
        }

        @Override
        protected String doInBackground(String... params) {
            String str = "";

            // Preferences are read again on the background thread, so the values are the ones
            // stored when the request is made.
            SharedPreferences prefs = getSharedPreferences("login_data", MODE_PRIVATE);
            String memberKey = prefs.getString("memberKey", null);
            String userCode = prefs.getString("userCode", null);
            SharedPreferences prefs2 = getSharedPreferences("membership_data", MODE_PRIVATE);
            String member_url_web_services = prefs2.getString("member_url_web_services", null);

            // The pairs are only a staging list; they are copied into a JSONObject below to form
            // the JSON request body. With org.json, putting a null value drops that key, so a
            // missing memberKey or userCode is simply left out of the body.
            ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair(
                    "member_key", memberKey));
            nameValuePairs.add(new BasicNameValuePair(
                    "user_code", userCode));
            nameValuePairs.add(new BasicNameValuePair(
                    "member_request", "dept_crew"));
            nameValuePairs.add(new BasicNameValuePair(
                    "member_request_filter", ""));

            JSONObject jsonObject = new JSONObject();

            Map<String, String> map = new HashMap<String, String>();
            HttpResponse response = null;

            try {
                HttpClient httpClient = new DefaultHttpClient();
                // 15000 ms limits only how long it may take to open the connection.
                HttpConnectionParams.setConnectionTimeout(
                        httpClient.getParams(), 15000);

                HttpPost httpPost = new HttpPost(member_url_web_services
                        + "hwServices/CISService.svc/MemberData");

                // JSONObject.put declares JSONException, which is why that exception is caught
                // below even before any response is parsed.
                for (NameValuePair nameValuePair : nameValuePairs) {
                    jsonObject.put(nameValuePair.getName(), nameValuePair.getValue());
                }
                StringEntity stringEntity = new StringEntity(jsonObject.toString());
                httpPost.setEntity(stringEntity);
                httpPost.setHeader("Accept",
                        "application/json");
                httpPost.setHeader("Content-type", "application/json");

                response = httpClient.execute(httpPost);

                HttpEntity resEntity = response.getEntity();

                if (resEntity != null) {
                    str = RestClient.convertStreamToString(resEntity
                            .getContent());
                    // The service body is expected to be a JSON array. It is wrapped under one
                    // name so it can be read back as an object. Example:
                    // [{"return_code":"C1","return_description":"Crew A"}] becomes {'Crew':[...]}.
                    // org.json accepts the single-quoted name.
                    str = "{'"
                            + "Crew"
                            + "':"
                            + str
                            + "}";
                }
            } catch (JSONException e) {
                // When any of these exceptions is thrown before a body is read, str stays "" and
                // onPostExecute skips the parse.
                Log.e(TAG, "JSON parse error: " + e.toString());
            } catch (UnsupportedEncodingException e) {
            } catch (ClientProtocolException e) {
            } catch (IOException e) {
                Log.e(TAG, "HttpPost error: " + e.toString());
            }
            return str;

        }

        @Override
        protected void onPostExecute(String results) {
            super.onPostExecute(results);

            // An empty result skips the parse, so spinner_crew gets no adapter and crewArrayList
            // stays null. The progress dialog is still dismissed below.
            if (!"".equals(results)) {
                JSONObject jsonResponse;
                try {

                    Log.i("Read from server", results);

                    /****** Creates a new JSONObject with name/value mappings from the JSON
                     * string. ********/

                    jsonResponse = new JSONObject(results);

                    /*****
                     * Returns the value mapped by name if it exists and is
                     * a JSONArray.
                     ******/

                    JSONArray jsonArray = jsonResponse
                            .getJSONArray("Crew");
                    // Uses the context handed to the constructor, the base context passed from
                    // onCreate.
                    ArrayAdapter<String> myAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item);
                    myAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    // The prompt entry and the "" code are added together, so adapter position i+1
                    // matches jsonArray element i.
                    String auxString = "Assign a Crew...";
                    myAdapter.add(auxString);
                    crewArrayList = new ArrayList<String>();
                    crewArrayList.add("");
                    for (int i = 0; i < jsonArray.length(); i++) {

                        // The code is added before the description is read. A missing
                        // "return_code" or "return_description" throws JSONException, which
                        // abandons the whole fill before setAdapter runs.
                        crewArrayList.add(jsonArray.getJSONObject(i).getString("return_code").toString());
                        auxString = jsonArray.getJSONObject(i)
                                .getString("return_description").toString();
                        myAdapter.add(auxString);
                        if (auxString == "null") {
                            myAdapter.add("No crews exist");
                            break;
                        }

                    }
                    //Set the spinner item
                    spinner_crew.setAdapter(myAdapter);
                    // The listener is attached only after crewArrayList is built, so the selection
                    // callback from setAdapter finds the list ready.
                    spinner_crew.setOnItemSelectedListener(crewSelectedListener);

                    // Writes tempCrews under "crewids" in the CREW_IDS preferences. commit()
                    // writes synchronously on the UI thread and its result is not checked.
                    SharedPreferences CrewPreferences = getSharedPreferences("CREW_IDS", MODE_PRIVATE);
                    SharedPreferences.Editor editor = CrewPreferences.edit();
                    editor.putString("crewids", tempCrews);
                    editor.commit();

                } catch (JSONException e) {

                    // A parse failure only logs the stack trace. The crew spinner keeps whatever
                    // it showed before, and the dialog below is still dismissed.
                    e.printStackTrace();
                }
            }
            progressDialog.dismiss();
            return;

        }
    }

    /**
     * Maps the crew spinner position into crewArrayList in the same way the job type and task
     * listeners do.
     */
    private AdapterView.OnItemSelectedListener crewSelectedListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            String[] arr = crewArrayList.toArray(new String[crewArrayList.size()]);
            sCrewID = arr[pos];
            sCrewFromSpinner = "";
            sCrewFromSpinner = spinner_crew.getSelectedItem().toString();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // Do nothing
        }
    };

    /**
     * Loads the tasks for one job type. The code arrives as params[0] from runGetTasksThread and
     * is sent as the "task_by_job_type" filter.
     */
    private class getServiceTasks extends AsyncTask<String, String, String> {

        ProgressDialog progressDialog;
        String results;
        Context mContext;

        public getServiceTasks(Context context) {
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(WorkOrder_New.this, "", "Retrieving Leak Source Data", true);
        }

        @Override
        protected String doInBackground(String... params) {
            String str = "";

            String sJobTypeCode = params[0];

            SharedPreferences prefs = getSharedPreferences("login_data", MODE_PRIVATE);
            String memberKey = prefs.getString("memberKey", null);
            String userCode = prefs.getString("userCode", null);
            SharedPreferences prefs2 = getSharedPreferences("membership_data", MODE_PRIVATE);
            String member_url_web_services = prefs2.getString("member_url_web_services", null);

            ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair(
                    "member_key", memberKey));
            nameValuePairs.add(new BasicNameValuePair(
                    "user_code", userCode));
            nameValuePairs.add(new BasicNameValuePair(
                    "member_request", "task_by_job_type"));
            nameValuePairs.add(new BasicNameValuePair(
                    "member_request_filter", sJobTypeCode));


            JSONObject jsonObject = new JSONObject();

            Map<String, String> map = new HashMap<String, String>();
            HttpResponse response = null;

            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpConnectionParams.setConnectionTimeout(
                        httpClient.getParams(), 15000);

                HttpPost httpPost = new HttpPost(member_url_web_services
                        + "hwServices/CISService.svc/MemberData");

                for (NameValuePair nameValuePair : nameValuePairs) {
                    jsonObject.put(nameValuePair.getName(), nameValuePair.getValue());
                }
                StringEntity stringEntity = new StringEntity(jsonObject.toString());
                httpPost.setEntity(stringEntity);
                httpPost.setHeader("Accept",
                        "application/json");
                httpPost.setHeader("Content-type", "application/json");

                response = httpClient.execute(httpPost);

                HttpEntity resEntity = response.getEntity();

                if (resEntity != null) {
                    str = RestClient.convertStreamToString(resEntity
                            .getContent());
                    // Wraps the array under "ServiceRequestTasks", the name onPostExecute reads
                    // back.
                    str = "{'"
                            + "ServiceRequestTasks"
                            + "':"
                            + str
                            + "}";
                }
            } catch (JSONException e) {
                Log.e(TAG, "JSON parse error: " + e.toString());
            } catch (UnsupportedEncodingException e) {
            } catch (ClientProtocolException e) {
            } catch (IOException e) {
                Log.e(TAG, "HttpPost error: " + e.toString());
            }
            return str;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // The dialog is dismissed before parsing, so it closes even when parsing fails.
            progressDialog.dismiss();

            JSONObject jsonResponse;
            try {
                // There is no empty check here: an empty result makes the JSONObject constructor
                // throw. The task spinner and stringArrayList then keep the entries from the
                // previous job type.
                jsonResponse = new JSONObject(result);
                JSONArray jsonArray = jsonResponse.getJSONArray("ServiceRequestTasks");

                // Looks up the same view already held in spinner_tasks.
                Spinner sSpinner = (Spinner) findViewById(R.id.taskSpinner);

                ArrayAdapter<String> myAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item);
                myAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                String auxString = "Select a Task...";

                myAdapter.add(auxString);
                // Replaced rather than cleared, so a selection callback after this point reads
                // only the new task codes.
                stringArrayList = new ArrayList<String>();
                stringArrayList.add("");
                for (int i = 0; i < jsonArray.length(); i++) {

                    stringArrayList.add(jsonArray.getJSONObject(i).getString("return_code").toString());

                    auxString = jsonArray.getJSONObject(i).getString("return_description").toString();

                    myAdapter.add(auxString);

                    if (auxString == "null"){
                        break;
                    }
                }
                //Set the spinner item
                sSpinner.setAdapter(myAdapter);

                // Writes tempTasks under "taskids" in the TASK_IDS preferences, using the same
                // synchronous commit as the crew task.
                SharedPreferences CrewPreferences = getSharedPreferences("TASK_IDS", MODE_PRIVATE);
                SharedPreferences.Editor editor = CrewPreferences.edit();
                editor.putString("taskids", tempTasks);
                editor.commit();

            } catch (JSONException js) {
                js.printStackTrace();
            }
        }
    }

    /**
     * Starts a new fetch on every call. Overlapping calls each open their own progress dialog, and
     * each later result replaces the task list again.
     */
    public void runGetTasksThread(String sJobTypeCode) {
        new getServiceTasks(getBaseContext()).execute(sJobTypeCode);
    }

    /**
     * Loads job types. Unlike the other two requests, it sends no "member_request_filter" key at
     * all.
     */
    private class getJobTypeList extends AsyncTask<String, String, String> {

        ProgressDialog progressDialog;
        String results;
        Context mContext;

        public getJobTypeList(Context context) {
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(WorkOrder_New.this, "", "Retrieving Job Types", true);
        }

        @Override
        protected String doInBackground(String... params) {
            String str = "";
            SharedPreferences prefs = getSharedPreferences("login_data", MODE_PRIVATE);
            String memberKey = prefs.getString("memberKey", null);
            String userCode = prefs.getString("userCode", null);
            SharedPreferences prefs2 = getSharedPreferences("membership_data", MODE_PRIVATE);
            String member_url_web_services = prefs2.getString("member_url_web_services", null);

            ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair(
                    "member_key", memberKey));
            nameValuePairs.add(new BasicNameValuePair(
                    "user_code", userCode));
            nameValuePairs.add(new BasicNameValuePair(
                    "member_request", "job_type"));

            JSONObject jsonObject = new JSONObject();

            Map<String, String> map = new HashMap<String, String>();
            HttpResponse response = null;

            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpConnectionParams.setConnectionTimeout(
                        httpClient.getParams(), 15000);

                HttpPost httpPost = new HttpPost(member_url_web_services
                        + "hwServices/CISService.svc/MemberData");

                for (NameValuePair nameValuePair : nameValuePairs) {
                    jsonObject.put(nameValuePair.getName(), nameValuePair.getValue());
                }
                StringEntity stringEntity = new StringEntity(jsonObject.toString());
                httpPost.setEntity(stringEntity);
                httpPost.setHeader("Accept",
                        "application/json");
                httpPost.setHeader("Content-type", "application/json");

                response = httpClient.execute(httpPost);

                HttpEntity resEntity = response.getEntity();

                if (resEntity != null) {
                    str = RestClient.convertStreamToString(resEntity
                            .getContent());
                    // Wraps the array under "JobTypes" for onPostExecute.
                    str = "{'" + "JobTypes" + "':" + str + "}";
                }
            } catch (JSONException e) {
                Log.e(TAG, "JSON parse error: " + e.toString());
            } catch (UnsupportedEncodingException e) {
            } catch (ClientProtocolException e) {
            } catch (IOException e) {
                Log.e(TAG, "HttpPost error: " + e.toString());
            }
            return str;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            progressDialog.dismiss();

            JSONObject jsonResponse;
            try {
                // As with tasks, an empty or malformed result throws here and leaves the job type
                // spinner without new entries.
                jsonResponse = new JSONObject(result);
                JSONArray jsonArray = jsonResponse
                        .getJSONArray("JobTypes");

                Spinner sSpinner = (Spinner) findViewById(R.id.jobtypeSpinner);

                ArrayAdapter<String> myAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item);
                myAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                String auxString = "Select a Job Type...";
                myAdapter.add(auxString);
                // The job type listener reads this list at selection time, so it must be built
                // before setAdapter below triggers that listener.
                stringJobTypeArrayList = new ArrayList<String>();
                stringJobTypeArrayList.add("");
                for (int i = 0; i < jsonArray.length(); i++) {

                    stringJobTypeArrayList.add(jsonArray.getJSONObject(i)
                            .getString("return_code").toString());

                    auxString = jsonArray.getJSONObject(i)
                            .getString("return_description").toString();

                    myAdapter.add(auxString);

                    if (auxString == "null"){
                        break;
                    }
                }
                //Set the spinner item
                sSpinner.setAdapter(myAdapter);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called once from onCreate; the job type list is not reloaded later.
     */
    public void runGetJobTypeThread() {
        new getJobTypeList(getBaseContext()).execute();
    }

    /**
     * Handles both clickable views by id: the submit button and the history row.
     */
    private final class ButtonsClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btn_service_request:
                    // The checks run in order (job type, task, then problem text), so at most one
                    // message shows per tap. A code of "" means the prompt entry is selected.
                    // "Invalid Entry" dialogs leave the screen open.
                    if("".equals(sJobTypeCode)) {
                        alertDialogConfirmation("Invalid Entry", "You must select a job type.");
                    } else if("".equals(sTaskID)) {
                        alertDialogConfirmation("Invalid Entry", "You must select a task.");
                    } else {
                        // The problem text is read only after both codes pass. It is compared as
                        // typed, without trimming.
                        sProblem = txtProblem.getText().toString();

                        if ("".equals(sProblem)) {
                            alertDialogConfirmation("Invalid Entry", "You must enter a problem.");
                        } else {
                            // Passes the asset id, chosen codes, crew code and problem text to
                            // CreateWorkOrder. Its reply comes back through onTaskDone.
                            new CreateWorkOrder(WorkOrder_New.this, asset_id, sJobTypeCode, sTaskID, sCrewID, sProblem, new CreateWorkOrder.FragmentCallback() {
                                @Override
                                public void onTaskDone(String results) {
                                    try {
                                        SharedPreferences session = getSharedPreferences("login_data", MODE_PRIVATE);
                                        SharedPreferences.Editor ed = session.edit();

                                        // Expects a reply like
                                        // {"WorkOrder":[{"return_message":...}]}. Only the first
                                        // element is read, and the match ignores case, so
                                        // "Success" counts as success. Both outcomes use titles
                                        // other than "Invalid Entry", so pressing Okay finishes
                                        // the activity.
                                        JSONObject jsonMainNode = new JSONObject(results);
                                        JSONArray projectCRArray = jsonMainNode.getJSONArray("WorkOrder");
                                        JSONObject jsonChildNode = projectCRArray.getJSONObject(0);
                                        String returnMessage = jsonChildNode.getString("return_message").toString();

                                        if ("SUCCESS".equals(returnMessage.toUpperCase())) {
                                            alertDialogConfirmation("Confirmation", "Work Order Created Successfully");
                                        } else {
                                            alertDialogConfirmation("Error", returnMessage + ". Please contact support.");
                                        }
                                    } catch (JSONException e) {
                                        // A malformed reply is only logged; no dialog is shown and
                                        // the screen stays open.
                                        e.printStackTrace();
                                    }
                                }
                            }).execute();
                        }
                    }
                    break;
                case R.id.llHistory:
                    // Builds the history page URL from the stored member_url plus the asset view
                    // page, with mbrID, empID and assetcode appended as they are. Example: mbrID
                    // 12, empID 7 and asset_code A1 end in ?mbrID=12&empID=7&assetcode=A1.
                    SharedPreferences prefs = getSharedPreferences("membership_data", MODE_PRIVATE);
                    String url = prefs.getString("member_url",null);

                    SharedPreferences session = getSharedPreferences("login_data", MODE_PRIVATE);

                    String userCode = session.getString("userCode",null);
                    String mbrID = session.getString("memberID", null);
                    String empID = session.getString("employeeID",null);
                    String userName = session.getString("userName",null);

                    Intent intAbout = new Intent(getApplicationContext(),
                            hwmPopupAssetWebView.class);

                    Bundle bundle = new Bundle();
                    // The web view screen receives "GIS" as dashboard_mode and the asset fields as
                    // this screen received them, so null extras pass through as null.
                    bundle.putString("dashboard_mode", "GIS");
                    bundle.putString("asset_id", asset_id);
                    bundle.putString("asset_code", asset_code);
                    bundle.putString("asset_desc", asset_desc);
                    bundle.putString("requested_job_cost_url", url + "hwmAsset/hwm_asset_view.asp?mbrID="+ mbrID +"&empID="+ empID +"&assetcode="+ asset_code);

                    intAbout.putExtras(bundle);
                    startActivity(intAbout);
                    break;
            }
        }
    }
}
