/*
 * Shows a screen of asset class buttons built from a web service reply, where tapping a class
 * opens hwmAssetsMapActivity to add assets of that class. onCreate looks up the views, wires the
 * fixed buttons, then calls initUIDisplay, which ends by calling getAssetClasses to start a
 * GetAssetClasses task. The task hands its JSON text back through onTaskCompleted, which adds one
 * button per class to llCrews. Request values come from the "login_data" and "membership_data"
 * shared preferences. An inner AsyncTask posts task and location fields to a GPS tracker endpoint
 * and toasts the RESULTS cookie value.
 */
package com.caltelor.assets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.caltelor.assets.tasks.GetAssetClasses;
import com.caltelor.assets.util.RestClient;

import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements GetAssetClasses.OnTaskCompleted so the task started in getAssetClasses can return its
 * JSON reply to onTaskCompleted on this activity.
 */
public class hwmAssetClassesSelection extends AppCompatActivity implements GetAssetClasses.OnTaskCompleted{

    private static final String TAG = "HiperWeb";
    /**
     * Holds the most recently started request; each getAssetClasses call replaces it with a new
     * task.
     */
    GetAssetClasses asyncGetDetail;
    Context mContext = this;

    /**
     * Layout sections whose visibility is switched as a group; llCrews is also the parent that
     * receives the generated asset class buttons.
     */
    private LinearLayout
            llMain
            , llTasks
            , llServiceTypes
            , llSROptions
            , llSOOptions
            , llSeverity
            , llCrews;

    private Button
            btn_job_close
            , btn_job_inspection
            , btn_job_history
            , btn_job_no_pickup
            , btn_job_large_load
            , btn_assign_so
            , btn_upload_so
            , btn_completed_so
            , btn_enter_job_details
            , btn_reject_sr
            , btn_approve_sr
            ;

    private EditText txtComments;
    private TextView txt_job_code;

    /**
     * Compared against "JOB", "COMMERCIAL" and "RESIDENTIAL" in the home branch of the click
     * listener; any other value, including null, leaves the views unchanged.
     */
    String action;
    private ActionBar actionbar;

    private Spinner
            sp_severity;

    String sJobAction, sDashboardMode;
    /**
     * sJobCode is shown in txt_job_code and is sent as both rec_source_ref_no and project_code by
     * the GPS tracker request.
     */
    String sJobCode, sJobType, sServiceType, service_type, sServiceTypeCode, sSeverity, sRecStatus;

    // Current Location Variables
    String
            currentaddress
            , currentpremise
            , currentstreetnumber
            , currentneighborhood
            , currentcity
            , currentcounty
            , currentstate
            , currentcountrycode
            , currentpostalcode
            , currentlat
            , currentlng
            ;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must contain every view id looked up in findViews and setUpBtns; a missing id
        // makes the lookup return null and the first setVisibility call on it throws.
        setContentView(R.layout.hwm_job_detail_v2);

        actionbar = getSupportActionBar();

        // findViews and setUpBtns must run before initUIDisplay, because initUIDisplay calls
        // setVisibility on the views they assign and would otherwise hit null fields.
        findViews();
        setUpBtns();
        initUIDisplay();

    }


    /**
     * Looks up only the container layouts; the buttons, text views and spinner are looked up in
     * setUpBtns.
     */
    private void findViews() {
        // Find the Views

        // Possible Parents
        llSOOptions = (LinearLayout) findViewById(R.id.llSOOptions);
        llTasks = (LinearLayout) findViewById(R.id.btnTaskLayout);
        llSeverity = (LinearLayout) findViewById(R.id.llSeverity);
        llCrews = (LinearLayout) findViewById(R.id.llCrews);
        llServiceTypes = (LinearLayout) findViewById(R.id.btnServiceTypeLayout);
        llSROptions = (LinearLayout) findViewById(R.id.llSROptions);

    }

    private void setUpBtns(){
        // A single listener serves every fixed button and branches on the clicked view's id.
        ButtonsClickListener btnListener = new ButtonsClickListener();

        btn_job_inspection = (Button) findViewById(R.id.btn_job_inspection);
        btn_job_close = (Button) findViewById(R.id.btn_job_close);
        btn_job_history = (Button) findViewById(R.id.btn_job_history);
        btn_job_no_pickup = (Button) findViewById(R.id.btn_job_no_pickup);
        btn_job_large_load = (Button) findViewById(R.id.btn_job_large_load);
        btn_enter_job_details = (Button) findViewById(R.id.btn_enter_job_details);
        btn_completed_so = (Button) findViewById(R.id.btn_completed_so);
        btn_upload_so = (Button) findViewById(R.id.btn_upload_so);
        txt_job_code = (TextView) findViewById(R.id.txt_job_code);

        btn_reject_sr = (Button) findViewById(R.id.btn_reject_sr);
        btn_assign_so = (Button) findViewById(R.id.btn_assign_so);
        btn_approve_sr = (Button) findViewById(R.id.btn_approve_sr);

        txtComments = (EditText) findViewById(R.id.txtComments);
        sp_severity = (Spinner)  findViewById(R.id.spSeverity);

        btn_assign_so.setOnClickListener(btnListener);
        btn_reject_sr.setOnClickListener(btnListener);
        btn_upload_so.setOnClickListener(btnListener);
        btn_completed_so.setOnClickListener(btnListener);
        btn_enter_job_details.setOnClickListener(btnListener);
        btn_approve_sr.setOnClickListener(btnListener);

        btn_job_inspection.setOnClickListener(btnListener);
        btn_job_close.setOnClickListener(btnListener);
        btn_job_history.setOnClickListener(btnListener);
        btn_job_no_pickup.setOnClickListener(btnListener);
        btn_job_large_load.setOnClickListener(btnListener);
    }

    // Initialize the UI display
    private void initUIDisplay() {
        // These visibilities are partly overridden right away: getAssetClasses, called at the end,
        // hides llSROptions and txt_job_code and shows llCrews. After onCreate only the class list
        // section is visible.
        llSOOptions.setVisibility(View.GONE);
        llSROptions.setVisibility(View.VISIBLE);
        llTasks.setVisibility(View.GONE);
        llSeverity.setVisibility(View.GONE);
        llCrews.setVisibility(View.GONE);

        // init values
        txt_job_code.setVisibility(View.VISIBLE);
        txt_job_code.setText(sJobCode);

        // Job Buttons
        btn_job_inspection.setVisibility(View.GONE);
        btn_job_close.setVisibility(View.GONE);
        btn_job_history.setVisibility(View.GONE);
        btn_job_no_pickup.setVisibility(View.GONE);
        btn_job_large_load.setVisibility(View.GONE);

        sp_severity.setVisibility(View.GONE);

        // Populate asset classes
        getAssetClasses("");
    }// End Init Display function

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The id is read but the method does not branch on it; every menu item goes to the
        // superclass.
        int id = item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    // Request the asset classes of the given category
    private void getAssetClasses(String CrewID){
        // Reads the member key to send and the base web services URL from the two preference
        // files. getString returns null when a key is absent.
        SharedPreferences loginPrefs = getSharedPreferences("login_data", MODE_PRIVATE);
        String memberKey = loginPrefs.getString("memberKey", null);
        String userCode = loginPrefs.getString("userCode", null);

        SharedPreferences membershipPrefs = hwmAssetClassesSelection.this.getSharedPreferences("membership_data", MODE_PRIVATE);
        String MemberURLCIS = membershipPrefs.getString("member_url_web_services", null);

        llCrews.setVisibility(View.VISIBLE);
        llTasks.setVisibility(View.GONE);
        llSeverity.setVisibility(View.GONE);
        llSROptions.setVisibility(View.GONE);
        txt_job_code.setVisibility(View.GONE);

        // Hide Job Buttons
        btn_job_inspection.setVisibility(View.GONE);
        btn_job_close.setVisibility(View.GONE);
        btn_job_history.setVisibility(View.GONE);
        btn_job_no_pickup.setVisibility(View.GONE);
        btn_job_large_load.setVisibility(View.GONE);

        ArrayList postPara = new ArrayList<>();
        postPara.add(new BasicNameValuePair("member_key", memberKey));
        // initUIDisplay passes an empty string, so the first request sends asset_category_id with
        // no value.
        postPara.add(new BasicNameValuePair("asset_category_id", CrewID));

        asyncGetDetail = new GetAssetClasses(hwmAssetClassesSelection.this, postPara, MemberURLCIS+"hwServices/CISService.svc/GetAssetClass");
        // The listener is registered before execute, so the callback is in place before the
        // background work can finish.
        asyncGetDetail.setOnSelectedListener(hwmAssetClassesSelection.this);
        asyncGetDetail.execute();
    }

    /**
     * Shows a modal "Missing Value" alert with the given message. From API 21 it uses the Material
     * light alert theme. Because the dialog is not cancelable, only the empty "Okay" handler
     * closes it, through the builder's default dismiss.
     */
    public void alertDialogInvalidValue(final Context con, String message){
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(con, android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(con);
        }
        builder.setTitle("Missing Value");
        builder.setMessage(message)
                .setCancelable(false)
                .setNegativeButton("Okay", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    private final class ButtonsClickListener implements View.OnClickListener {
        /**
         * Reads the login and membership preferences on every click, then branches on the view id.
         * Approve, assign and upload do nothing, while reject, completed and enter details close
         * the activity.
         */
        public void onClick(View v) {

            SharedPreferences loginPrefs = hwmAssetClassesSelection.this.getSharedPreferences("login_data", MODE_PRIVATE);
            String UserCode = loginPrefs.getString("userCode", null);
            String memberKey = loginPrefs.getString("memberKey", null);
            String memberID = loginPrefs.getString("memberID", null);
            String employeeID = loginPrefs.getString("employeeID", null);
            String userName = loginPrefs.getString("userName", null);
            String UserModule = loginPrefs.getString("defaultModule", null);

            SharedPreferences membershipPrefs = hwmAssetClassesSelection.this.getSharedPreferences("membership_data", MODE_PRIVATE);
            String MemberURL = membershipPrefs.getString("member_url", null);
            String MemberInspectionsURL = membershipPrefs.getString("member_url_inspections", null);

            switch (v.getId()) {
                case R.id.btn_approve_sr :
                    break;
                case R.id.btn_reject_sr :
                    finish();
                    break;
                case R.id.btn_assign_so :

                    break;
                case R.id.btn_upload_so :

                    break;
                case R.id.btn_completed_so :
                    finish();
                    break;
                case R.id.btn_enter_job_details :
                    finish();
                    break;
                // Restores the job buttons for the current action. JOB shows inspection, close and
                // history. COMMERCIAL and RESIDENTIAL instead show no-pickup and large-load. All
                // three hide the tasks and severity sections.
                case android.R.id.home:
                    if("JOB".equals(action)){
                        txt_job_code.setText(sJobCode);

                        llTasks.setVisibility(View.GONE);
                        llSeverity.setVisibility(View.GONE);

                        btn_job_inspection.setVisibility(View.VISIBLE);
                        btn_job_close.setVisibility(View.VISIBLE);
                        btn_job_history.setVisibility(View.VISIBLE);
                        btn_job_no_pickup.setVisibility(View.GONE);
                        btn_job_large_load.setVisibility(View.GONE);
                    }
                    else if("COMMERCIAL".equals(action)){
                        txt_job_code.setText(sJobCode);

                        llTasks.setVisibility(View.GONE);
                        llSeverity.setVisibility(View.GONE);

                        btn_job_inspection.setVisibility(View.GONE);
                        btn_job_close.setVisibility(View.GONE);
                        btn_job_history.setVisibility(View.GONE);
                        btn_job_no_pickup.setVisibility(View.VISIBLE);
                        btn_job_large_load.setVisibility(View.VISIBLE);
                    }
                    else if("RESIDENTIAL".equals(action)){
                        txt_job_code.setText(sJobCode);

                        llTasks.setVisibility(View.GONE);
                        llSeverity.setVisibility(View.GONE);

                        btn_job_inspection.setVisibility(View.GONE);
                        btn_job_close.setVisibility(View.GONE);
                        btn_job_history.setVisibility(View.GONE);
                        btn_job_no_pickup.setVisibility(View.VISIBLE);
                        btn_job_large_load.setVisibility(View.VISIBLE);
                    }
                    break;

            } // End Switch
        } // End onClick
    }

    @Override
    public void onTaskCompleted(String JSON){
        try {
            // Wraps the raw reply in an object so that it can be read as an array. For example,
            // [{...},{...}] becomes {'AssetClass':[{...},{...}]}, and org.json accepts the
            // single-quoted key. A reply that is not a JSON array makes getJSONArray throw. The
            // catch below then prints the error and adds no buttons.
            JSONObject json_data = new JSONObject("{'AssetClass':" + JSON + "}");
            JSONArray jArray = json_data.getJSONArray("AssetClass");


            // process all objects in JSONArray
            for (int i = 0; i < jArray.length(); i++) {
                // Each element must have all three keys. A missing key throws JSONException, which
                // stops the loop and keeps only the buttons added before that element.
                final String sCode = jArray.getJSONObject(i).getString("asset_class_id");
                final String itemClass = jArray.getJSONObject(i).getString("asset_item_class");
                final String sImage = jArray.getJSONObject(i).getString("image_css_name");

                ViewGroup.LayoutParams lp =  new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                final Button button = new Button(this);
                // The loop index becomes the view id, giving ids 0, 1, 2 and so on. The
                // findViewById lookup below depends on this id and on addView having already put
                // the button in the hierarchy.
                button.setId(i);
                final int id_ = button.getId();
                button.setText(itemClass);
                button.setTextColor(Color.WHITE);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) lp;
                // A new LayoutParams starts with a bottom margin of 0, so each button gets a
                // 20-pixel gap below it. The value is in pixels, not dp.
                params.bottomMargin += 20;
                button.setLayoutParams(params);
                button.setBackgroundResource(R.drawable.btn_style_blue);

                llCrews.addView(button, params);

                ((Button) findViewById(id_)).setOnClickListener(new View.OnClickListener() {
                    // sCode and sImage are final per iteration, so each button's click carries its
                    // own class id and icon name. finish() removes this screen, so Back from the
                    // map does not return to the list.
                    public void onClick(View v) {

                        Intent i = new Intent(hwmAssetClassesSelection.this, hwmAssetsMapActivity.class);
                        Bundle b = new Bundle();
                        b.putString("action", "ADDASSETS");
                        b.putString("asset_class_id", sCode);
                        b.putString("icon_map", sImage);
                        i.putExtras(b);
                        startActivity(i);
                        finish();

                    }
                });
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Send the task location data to the GPS tracker service
    private class SendTaskQuickNotification extends AsyncTask<String, Void, String> {

        // Your Context
        Context mContext;

        // Constructor
        public SendTaskQuickNotification(Context context) {
            // This context is used both to create the cookie sync instance and to show the Toast
            // with the result.
            this.mContext = context;
        }

        @Override
        protected void onPreExecute() {


        }

        // After doInBack is finished
        @Override
        protected void onPostExecute(String result) {
            // onPostExecute runs on the UI thread, which is why the Toast is shown here and not in
            // doInBackground.
            super.onPostExecute(result);

            // Show the value read from the "RESULTS" cookie with Toast
            Toast.makeText(mContext, result, Toast.LENGTH_LONG).show();
        }

        // Overriding the AsynchTask method
        @Override
        protected String doInBackground(String... params) {
            // Callers must pass at least two arguments, the task id and then the severity. With
            // fewer, the array access throws ArrayIndexOutOfBoundsException.
            String TaskID = params[0];
            String Severity = params[1];

            // Creates the cookie sync singleton before the RESULTS cookie is read through
            // CookieManager at the end of this method.
            CookieSyncManager.createInstance(mContext);

            // As a non-static inner class, the task uses the enclosing activity's
            // getSharedPreferences and reads its fields.
            SharedPreferences membershipPrefs = getSharedPreferences("membership_data", MODE_PRIVATE);
            String MemberURLCIS = membershipPrefs.getString("member_url_web_services", null);

            SharedPreferences loginPrefs = getSharedPreferences("login_data", MODE_PRIVATE);
            String memberKey = loginPrefs.getString("memberKey", null);
            String memberID = loginPrefs.getString("memberID", null);
            String userCode = loginPrefs.getString("userCode", null);
            String employeeID = loginPrefs.getString("employeeID", null);
            String userName = loginPrefs.getString("userName", null);
            // loginValid defaults to true when the key has never been stored.
            Boolean loginValid = loginPrefs.getBoolean("loginValid", true);

            ArrayList postPara = new ArrayList<>();
            postPara.add(new BasicNameValuePair("member_key", memberKey));
            postPara.add(new BasicNameValuePair("user_code", userCode));
            postPara.add(new BasicNameValuePair("TaskID", TaskID));
            // The location values come from the enclosing activity's current* fields and are read
            // on the background thread at the time the task runs.
            postPara.add(new BasicNameValuePair("Address", currentpremise));

            postPara.add(new BasicNameValuePair("Locality", currentcity));
            postPara.add(new BasicNameValuePair("PostalCode", currentcity));
            postPara.add(new BasicNameValuePair("StateName", currentstate));
            postPara.add(new BasicNameValuePair("CountryCode", currentcountrycode));
            postPara.add(new BasicNameValuePair("Latitude", currentlat));
            postPara.add(new BasicNameValuePair("Longitude", currentlng));

            // These three parameters are always sent as empty strings.
            postPara.add(new BasicNameValuePair("Northernly", ""));
            postPara.add(new BasicNameValuePair("Easterly", ""));
            postPara.add(new BasicNameValuePair("ConditionCode", ""));
            postPara.add(new BasicNameValuePair("SvcType", sServiceType));
            postPara.add(new BasicNameValuePair("rec_source", sJobAction));
            postPara.add(new BasicNameValuePair("rec_source_ref_no", sJobCode));
            postPara.add(new BasicNameValuePair("project_code", sJobCode));

            // Send the notification
            if(!"".equals(Severity) && Severity != null){
                postPara.add(new BasicNameValuePair("severity", Severity));
            }
            // The return value of sendJson is not used. The result passed to onPostExecute is
            // taken from the RESULTS cookie read on the next line.
            RestClient.getInstance().sendJson(postPara, MemberURLCIS+"hwServices/CISService.svc/GPSTracker");

            // This is where we will grab our result from
            return CookieManager.getInstance().getCookie("RESULTS");
        }

    }
}
