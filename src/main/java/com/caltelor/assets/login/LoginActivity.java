/*
 * Signs a user in against a member-specific web service, then downloads the data the asset screens
 * need before handing over to ActivityAssetSearch. A login starts in one of two ways: from
 * doLogin, using the three text fields, or from a plain-text ACTION_SEND intent whose extras feed
 * getForcedLoginAccess. Both paths first call getMembershipData to look up the member's service
 * URL and store it in membership_data. They then post LoginDetail and, on a "success" reply, write
 * the session to login_data through saveLoginInfo. Success starts a fixed chain of AsyncTasks,
 * each launched from the previous one's onPostExecute: syncToDoData, pm_child_asset_sync,
 * getInspectionsList, getInspectionQuestions, getInspectionAnswers, and finally openMainActivity.
 * The steps hand data to one another only through the two preference files and DatabaseHandler,
 * and most of them dismiss the dialog left in the shared progressDialog field before showing their
 * own.
 */
package com.caltelor.assets.login;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.caltelor.assets.ActivityAssetSearch;
import com.caltelor.assets.R;
import com.caltelor.assets.db.DatabaseHandler;
import com.caltelor.assets.db.InspectionAnswerMaster;
import com.caltelor.assets.db.InspectionMaster;
import com.caltelor.assets.db.InspectionQuestionMaster;
import com.caltelor.assets.util.RestClient;
import com.caltelor.assets.util.Utils;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.CookieStore;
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
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    /**
     * Log tag used by the error and parse messages in the tasks below.
     */
    private static final String TAG = "ANDGRAM";

    /**
     * Bound in onCreate. doLogin reads them for its emptiness check, and
     * getLoginAccess.onPreExecute reads them again and trims them.
     */
    EditText txtPassword = null;
    EditText txtUsername = null;
    EditText txtMember = null;

    /**
     * Shared by getForcedLoginAccess and every step of the post-login chain. Each step replaces
     * it, so at any moment it refers to the most recently shown dialog. getLoginAccess keeps a
     * separate field of its own, and openMainActivity dismisses this one only when it is non-null.
     */
    ProgressDialog progressDialog;

    /**
     * Created in onCreate. Each request below builds its own local client, and this one is read
     * only for its cookie store after a "success" reply.
     */
    DefaultHttpClient httpClient = null;

    /**
     * Starts as the activity itself. The syncToDoData and pm_child_asset_sync constructors
     * overwrite it with the base context they are given, and later uses such as doLogin's online
     * check then read that context.
     */
    Context mContext = this;

    private ActionBar actionbar;

    //force_login variables
    private String fmember;
    /**
     * Filled by forcedLogin from the intent extras and read by getForcedLoginAccess.onPreExecute.
     * There fmember is upper-cased and trimmed, while the user name and password are used exactly
     * as received.
     */
    private String fusername;
    private String fpassword;

    /**
     * Set only by getLoginAccess, from the reply's access_barcode when that is not JSON null.
     * saveLoginInfo writes whatever value it holds at that moment, so a forced login stores the
     * value left by an earlier login, or null.
     */
    private String access_barcode;

    /**
     * Handles a login typed into the form. onPreExecute reads the fields on the UI thread;
     * doInBackground looks up the membership and posts the credentials; onPostExecute parses the
     * reply, saves the session and starts the download chain. It has to be executed from the UI
     * thread, as doLogin does, because onPreExecute touches views and shows a dialog.
     */
    private class getLoginAccess extends AsyncTask<String, String, String>  {

        /**
         * Captured in onPreExecute so that doInBackground never reads the views. member is
         * upper-cased and trimmed, username is trimmed, and usercode is the upper-cased username
         * that the server receives and saveLoginInfo stores.
         */
        String member;
        String usercode;
        String password;
        String username;
        String member_url_web_services;

        /**
         * Filled from the LoginDetail reply in onPostExecute. sState and sCity stay null when the
         * reply carries JSON null for them.
         */
        String memberKey = null;
        String memberID = null;
        String employeeID = null;
        String employeeName = null;
        String memberName = null;
        String defaultModule = null;
        String crewid = null;
        JSONObject json;
        String sState = null;
        String sCity  = null;

        Context mContext;

        CookieStore cookieStore;
        /**
         * Raw LoginDetail body. It is "" when the membership is invalid, the device is offline,
         * the entity is null or the request throws; onPostExecute treats all of these cases alike.
         */
        String authResult;
        /**
         * A dialog field of this task, separate from the activity's progressDialog. The dismissals
         * in onPostExecute therefore close only this "Logging in..." dialog, even after
         * syncToDoData has put its own dialog into the activity field.
         */
        ProgressDialog progressDialog;

        public getLoginAccess(Context context) {
            this.mContext = context;
        }


        @Override
        protected void onPreExecute() {

            // Skipped while the activity is finishing, which leaves this task's dialog null.
            if (!isFinishing()){
                progressDialog = ProgressDialog.show(LoginActivity.this, "", "Logging in...", true);
            }
            // Trimming happens only here, so a field of spaces passes doLogin's emptiness check
            // and is then sent as an empty string.
            member = txtMember.getText().toString().toUpperCase().trim();
            password = txtPassword.getText().toString().trim();
            username = txtUsername.getText().toString().trim();
            usercode = username.toUpperCase();
        }

        @Override
        protected String doInBackground(String... params) {

            authResult = "";
            // login_data is wiped and loginValid is committed false before any network work. A
            // failed attempt therefore never leaves an earlier session marked valid.
            clearCookies();

            // A blocking network call on this background thread. Its only output is what it
            // commits to membership_data, which is read back just below.
            getMembershipData(mContext, member);

            SharedPreferences membership = getSharedPreferences("membership_data", 0);
            String url = membership.getString("member_url_web_services", null);
            // False when the registration reply was not "success". If the lookup failed outright,
            // this reads whatever an earlier lookup left, possibly true with an older URL.
            boolean membershipValue = membership.getBoolean("membershipValid", false);

            if(!membershipValue) {
                //Empty result; onPostExecute shows the alert
                authResult = "";
                return "";
            }

            // Offline is reported the same way as a rejected membership: through the empty result
            // that makes onPostExecute show the invalid-credentials alert.
            if(!Utils.isOnline(getApplicationContext())){
                //Empty result; onPostExecute shows the alert
                authResult = "";
                return "";
            }

            // These pairs are copied into one flat JSON object for the body, giving for example
            // {"member_code":"ABC","user_code":"JSMITH","password":"...","default_module":"CREW"}
            // for the member ABC and user jsmith.
            List<NameValuePair> jsonParam = new ArrayList<NameValuePair>();
            jsonParam.add(new BasicNameValuePair("member_code", member));
            jsonParam.add(new BasicNameValuePair("user_code", usercode));
            jsonParam.add(new BasicNameValuePair("password", password));
            jsonParam.add(new BasicNameValuePair("default_module", "CREW"));

            HttpClient httpClient = new DefaultHttpClient();
            // Only the connection timeout is set here, at 15000 ms.
            HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 15000);

            json = new JSONObject();

            try {
                // The stored URL is joined directly to the service path with no separator, so it
                // has to end with a slash for the path to be well formed.
                HttpPost request = new HttpPost(url + "hwServices/CISService.svc/LoginDetail");

                for (NameValuePair param : jsonParam) {
                    json.put(param.getName(), param.getValue());
                }

                request.setEntity(new StringEntity(json.toString()));
                request.setHeader("Accept", "application/json");
                request.setHeader("Content-type", "application/json");

                // The HTTP status is not checked. The body is read whenever an entity exists, so
                // an error page reaches onPostExecute and fails JSON parsing there.
                HttpResponse response = httpClient.execute(request);
                HttpEntity resEntity = response.getEntity();

                if (resEntity != null) {
                    authResult= RestClient.convertStreamToString(resEntity.getContent());
                }

            } catch (JSONException e) {

            } catch(IOException e){
            }

            return authResult;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            //Update these fields in preferences with a value parsed from the JSON String
            if(!"".equals(result)) {
                try {
                    // Each getString throws JSONException when its key is missing. The rest of the
                    // block is then skipped to the catch and on to the final dismiss, and no alert
                    // is shown.
                    JSONObject jObj = new JSONObject(result);
                    memberKey = jObj.getString("member_key");
                    memberID = jObj.getString("member_id");
                    memberName = jObj.getString("member_name");
                    employeeID = jObj.getString("employee_id");
                    employeeName= jObj.getString("employee_name");
                    defaultModule = jObj.getString("default_module");
                    crewid = jObj.getString("crew_id");
                    // org.json returns a JSON null from getString as the text "null". That text is
                    // filtered here, so the field keeps its null.
                    if(!("null".equals(jObj.getString("city"))) && jObj.getString("city") != null){
                        sCity = jObj.getString("city");
                    }
                    if(!("null".equals(jObj.getString("state"))) && jObj.getString("state") != null){
                        sState = jObj.getString("state");
                    }
                    if(!("null".equals(jObj.getString("access_barcode"))) && jObj.getString("access_barcode") != null){
                        access_barcode = jObj.getString("access_barcode");
                    }
                    String memberMessage = jObj.getString("return_message");
                    // Only the exact message "success" counts. Any other message, even with every
                    // field present, shows the invalid-credentials alert and saves nothing.
                    if(!memberMessage.equals("success")) {
                        alertDialogInvalidCredentials();
                        progressDialog.dismiss();
                        return; //break from function, do not proceed
                    }

                    cookieStore = httpClient.getCookieStore();
                    // saveLoginInfo returns true on every path, so this branch runs whenever the
                    // message is "success".
                    if(saveLoginInfo(cookieStore, memberKey, memberID, memberName, employeeID, usercode, employeeName, defaultModule, sState, sCity, crewid)) {
                        Toast.makeText(mContext, "Welcome to Excellence " + employeeName, Toast.LENGTH_LONG).show();
                        memberKey = getSharedPreferences("login_data", 0).getString("memberKey", null);
                        member_url_web_services = getSharedPreferences("membership_data", 0).getString("member_url_web_services", null);

                        // execute calls syncToDoData.onPreExecute immediately on this thread. The
                        // activity's progressDialog therefore already holds the "Downloading
                        // data..." dialog when the dismiss below closes this task's own dialog.
                        new syncToDoData(getBaseContext()).execute();

                        progressDialog.dismiss();
                        return;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else{
                // Reached for a rejected membership, no network, a failed request, or a reply
                // without an entity.
                alertDialogInvalidCredentials();
                Log.e(TAG, "Cookie error");
            }
            progressDialog.dismiss();
        }

    }
    /**
     * Same flow as getLoginAccess, but the credentials come from fmember, fusername and fpassword,
     * which forcedLogin fills. The request omits default_module. The reply must also carry a photo
     * key, or getString throws and the login ends in the catch. It never sets access_barcode, and
     * it has no dialog field of its own, so progressDialog below is the activity's field.
     */
    private class getForcedLoginAccess extends AsyncTask<String, String, String>  {

        String member;
        String usercode;
        String password;
        String username;
        String member_url_web_services;

        String memberKey = null;
        String memberID = null;
        String employeeID = null;
        String employeeName = null;
        String memberName = null;
        String defaultModule = null;
        String sState = null;
        String sCity  = null;

        Context mContext;

        CookieStore cookieStore;
        String authResult;
        JSONObject json;
        String userPhoto;
        String crew_id;

        public getForcedLoginAccess(Context context) {
            this.mContext = context;
        }


        @Override
        protected void onPreExecute() {

            if (!isFinishing()){
                progressDialog = ProgressDialog.show(LoginActivity.this, "", "Logging in...", true);
            }
            // Only the member code is normalised. The password and user name are not trimmed,
            // unlike on the form path, and usercode is derived from the user name later, in
            // doInBackground.
            member = fmember.toUpperCase().trim();
            password = fpassword;
            username = fusername;
        }

        @Override
        protected String doInBackground(String... params) {

            authResult = "";
            clearCookies();

            // Upper-cased the same way as on the form path, so saveLoginInfo stores the same form
            // of the user code on both paths.
            usercode = username.toUpperCase();
            getMembershipData(mContext, member);

            SharedPreferences membership = getSharedPreferences("membership_data", 0);
            String url = membership.getString("member_url_web_services", null);
            boolean membershipValue = membership.getBoolean("membershipValid", false);

            // Same gate as in getLoginAccess: a membership marked invalid, or one never stored,
            // ends the task with "".
            if(!membershipValue) {
                //Empty result; onPostExecute shows the alert
                authResult = "";
                return "";
            }

            if(!Utils.isOnline(getApplicationContext())){
                //Empty result; onPostExecute shows the alert
                authResult = "";
                return "";
            }

            // Three keys only, for example
            // {"member_code":"ABC","user_code":"JSMITH","password":"..."}.
            List<NameValuePair> jsonParam = new ArrayList<NameValuePair>();
            jsonParam.add(new BasicNameValuePair("member_code", member));
            jsonParam.add(new BasicNameValuePair("user_code", usercode));
            jsonParam.add(new BasicNameValuePair("password", password));

            HttpClient httpClient = new DefaultHttpClient();
            HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 15000);

            json = new JSONObject();

            try {
                HttpPost request = new HttpPost(url + "hwServices/CISService.svc/LoginDetail");

                for (NameValuePair param : jsonParam) {
                    json.put(param.getName(), param.getValue());
                }

                request.setEntity(new StringEntity(json.toString()));
                request.setHeader("Accept", "application/json");
                request.setHeader("Content-type", "application/json");

                HttpResponse response = httpClient.execute(request);
                HttpEntity resEntity = response.getEntity();

                if (resEntity != null) {
                    authResult= RestClient.convertStreamToString(resEntity.getContent());
                }

            } catch (JSONException e) {

            } catch (UnsupportedEncodingException e) {

            } catch (ClientProtocolException e) {

            } catch (IOException e) {
                // UnsupportedEncodingException and ClientProtocolException are both IOExceptions,
                // and the empty blocks above catch them first. Only other I/O failures reach this
                // log. Every case returns whatever authResult held, normally "".
                Log.e(TAG, "HttpPost error: " + e.toString());
            }

            return authResult;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            //Update these fields in preferences with a value parsed from the JSON String
            if(!"".equals(result)) {
                try {
                    JSONObject jObj = new JSONObject(result);
                    // Parsed the same way as in getLoginAccess. A missing key ends parsing in the
                    // catch, with no alert.
                    memberKey = jObj.getString("member_key");
                    memberID = jObj.getString("member_id");
                    memberName = jObj.getString("member_name");
                    employeeID = jObj.getString("employee_id");
                    employeeName= jObj.getString("employee_name");
                    defaultModule = jObj.getString("default_module");
                    // photo is kept only on this task; saveLoginInfo takes no photo argument.
                    userPhoto = jObj.getString("photo");
                    crew_id = jObj.getString("crew_id");
                    // A JSON null comes back from getString as the text "null" and is skipped, so
                    // sCity and sState may stay null.
                    if(!("null".equals(jObj.getString("city"))) && jObj.getString("city") != null){
                        sCity = jObj.getString("city");
                    }
                    if(!("null".equals(jObj.getString("state"))) && jObj.getString("state") != null){
                        sState = jObj.getString("state");
                    }
                    String memberMessage = jObj.getString("return_message");
                    // Only the exact message "success" continues. Anything else shows the alert,
                    // dismisses the activity's dialog and saves nothing.
                    if(!memberMessage.equals("success")) {
                        alertDialogInvalidCredentials();
                        progressDialog.dismiss();
                        return; //break from function, do not proceed
                    }

                    cookieStore = httpClient.getCookieStore();
                    if(saveLoginInfo(cookieStore, memberKey, memberID, memberName, employeeID, usercode, employeeName, defaultModule, sState, sCity, crew_id)) {
                        Toast.makeText(mContext, "Welcome to Excellence " + employeeName, Toast.LENGTH_LONG).show();
                        memberKey = getSharedPreferences("login_data", 0).getString("memberKey", null);
                        member_url_web_services = getSharedPreferences("membership_data", 0).getString("member_url_web_services", null);

                        // execute runs syncToDoData.onPreExecute at once. The activity-level
                        // progressDialog that the next line dismisses then refers to the dialog
                        // that step has just shown.
                        new syncToDoData(getBaseContext()).execute();

                        progressDialog.dismiss();
                        return;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else{
                alertDialogInvalidCredentials();
                Log.e(TAG, "Cookie error");
            }
            progressDialog.dismiss();
        }

    }
    /**
     * First download after a successful login. It posts MemberDataA with member_request "pms",
     * using the member key and user code that saveLoginInfo has just committed. It stores the raw
     * reply in login_data under PM_DASHBOARD, creates the local tables and starts
     * pm_child_asset_sync.
     */
    public class syncToDoData extends AsyncTask<String, Void, String> {
        /**
         * Stays "" when the request throws or returns no entity, and that empty string is stored
         * just the same.
         */
        String results ="";

        /**
         * This class declares no mContext field, so the assignment writes LoginActivity.mContext.
         * onPostExecute then reads that field for its DatabaseHandler.
         */
        public syncToDoData(Context context) {
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            if (!isFinishing()) {
                // The final false makes the dialog non-cancelable, so Back cannot close it while
                // the download runs.
                progressDialog = ProgressDialog.show(LoginActivity.this, "", "Downloading data...", true, false);
            }
        }
        @Override
        protected String doInBackground(String... params) {

            SharedPreferences loginPreferences = getSharedPreferences("login_data", 0);
            // Read from preferences rather than passed in. They exist only because saveLoginInfo
            // committed them before this task was started.
            String member_key = loginPreferences.getString("memberKey", null);
            String user_code = loginPreferences.getString("userCode", null);
            SharedPreferences membershipPreferences = getSharedPreferences("membership_data", 0);
            String member_url_web_services = membershipPreferences.getString("member_url_web_services", null);


            List<NameValuePair> djsonParam = new ArrayList<NameValuePair>();
            djsonParam.add(new BasicNameValuePair("member_key", member_key));
            djsonParam.add(new BasicNameValuePair("member_request", "pms"));
            djsonParam.add(new BasicNameValuePair("user_code", user_code));
            // rec_source and town_code are always sent as empty strings by this step.
            djsonParam.add(new BasicNameValuePair("rec_source", ""));
            djsonParam.add(new BasicNameValuePair("town_code", ""));


            HttpClient dHttpClient = new DefaultHttpClient();

            HttpConnectionParams.setConnectionTimeout(dHttpClient.getParams(), 15000);

            JSONObject hjson = new JSONObject();
            try {
                // The member URL from membership_data is joined to the service path, as in the
                // login tasks.
                HttpPost dRequest = new HttpPost(member_url_web_services + "hwServices/CISService.svc/MemberDataA");

                for (NameValuePair param : djsonParam) {
                    hjson.put(param.getName(), param.getValue());
                }

                dRequest.setEntity(new StringEntity(hjson.toString()));
                dRequest.setHeader("Accept", "application/json");
                dRequest.setHeader("Content-type", "application/json");

                HttpResponse dresponse = dHttpClient.execute(dRequest);
                HttpEntity dresEntity = dresponse.getEntity();

                if (dresEntity != null) {
                    results = RestClient.convertStreamToString(dresEntity.getContent());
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
        protected void onPostExecute(String result) {
            SharedPreferences.Editor login_data = getSharedPreferences("login_data", 0).edit();
            // The reply is stored as received, without parsing. A failed request stores "".
            login_data.putString("PM_DASHBOARD", result);
            login_data.commit();

            DatabaseHandler db = new DatabaseHandler(mContext);
            // createTables runs on the UI thread after the first download. It comes before any
            // inspection rows are inserted by the later steps of the chain.
            db.createTables();

            // Continues the chain even when the dashboard download came back empty.
            new pm_child_asset_sync(getBaseContext()).execute();
        }
    }

    /**
     * Same request as syncToDoData, but with member_request "pm_child_assets". The raw reply goes
     * to login_data under PM_CHILD_ASSETS, and then getInspectionsList starts.
     */
    public class pm_child_asset_sync extends AsyncTask<String, Void, String> {

        String results ="";

        public pm_child_asset_sync(Context context) {
            // Like syncToDoData, this writes the activity's mContext field, since the class
            // declares none.
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            // Closes the "Downloading data..." dialog that syncToDoData left in the shared field
            // before this step shows its own.
            progressDialog.dismiss();
            if (!isFinishing()) {
                progressDialog = ProgressDialog.show(LoginActivity.this, "", "Retrieving PM Data...", true, false);
            }
        }
        @Override
        protected String doInBackground(String... params) {

            SharedPreferences loginPreferences = getSharedPreferences("login_data", 0);
            String member_key = loginPreferences.getString("memberKey", null);
            String user_code = loginPreferences.getString("userCode", null);
            SharedPreferences membershipPreferences = getSharedPreferences("membership_data", 0);
            String member_url_web_services = membershipPreferences.getString("member_url_web_services", null);


            List<NameValuePair> djsonParam = new ArrayList<NameValuePair>();
            djsonParam.add(new BasicNameValuePair("member_key", member_key));
            // The only value that differs from syncToDoData's request.
            djsonParam.add(new BasicNameValuePair("member_request", "pm_child_assets"));
            djsonParam.add(new BasicNameValuePair("user_code", user_code));
            djsonParam.add(new BasicNameValuePair("rec_source", ""));
            djsonParam.add(new BasicNameValuePair("town_code", ""));


            HttpClient dHttpClient = new DefaultHttpClient();

            HttpConnectionParams.setConnectionTimeout(dHttpClient.getParams(), 15000);

            JSONObject hjson = new JSONObject();
            try {
                HttpPost dRequest = new HttpPost(member_url_web_services + "hwServices/CISService.svc/MemberDataA");

                for (NameValuePair param : djsonParam) {
                    hjson.put(param.getName(), param.getValue());
                }

                dRequest.setEntity(new StringEntity(hjson.toString()));
                dRequest.setHeader("Accept", "application/json");
                dRequest.setHeader("Content-type", "application/json");

                HttpResponse dresponse = dHttpClient.execute(dRequest);
                HttpEntity dresEntity = dresponse.getEntity();

                if (dresEntity != null) {
                    results = RestClient.convertStreamToString(dresEntity.getContent());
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
        protected void onPostExecute(String result) {
            SharedPreferences.Editor login_data = getSharedPreferences("login_data", 0).edit();
            login_data.putString("PM_CHILD_ASSETS", result);
            // commit writes synchronously, so PM_CHILD_ASSETS is saved before the next step
            // starts.
            login_data.commit();

            new getInspectionsList(getBaseContext()).execute();
        }
    }

    /**
     * Downloads the inspection list through getInspections and stores each entry as an
     * InspectionMaster row tagged with the logged-in memberID. It then continues with
     * getInspectionQuestions. On an empty or unparsable reply it goes straight to
     * openMainActivity, skipping the question and answer steps.
     */
    private class getInspectionsList extends AsyncTask<String, String, String> {

        Context mContext;
        /**
         * Read from login_data in doInBackground and stamped on every row in onPostExecute.
         */
        String memberID;

        public getInspectionsList(Context ctx) {
            mContext = ctx;
        }


        @Override
        protected void onPreExecute() {
            // Dismisses the dialog left by pm_child_asset_sync.
            progressDialog.dismiss();
            if (!isFinishing()) {
                progressDialog = ProgressDialog.show(LoginActivity.this, "", "Retrieving Inspections", true);
            }
        }

        @Override
        protected String doInBackground(String... params) {
            String authReturn = "";
            //Get Login information from login_data Shared Preferences
            SharedPreferences loginPreferences = getSharedPreferences("login_data", 0);
            String member_key = loginPreferences.getString("memberKey", null);
            String user_code = loginPreferences.getString("userCode", null);
            memberID = loginPreferences.getString("memberID", null);

            SharedPreferences membershipPreferences = getSharedPreferences("membership_data", 0);
            String member_web_services_url = membershipPreferences.getString("member_url_web_services", null);

            List<NameValuePair> jsonNameValuePair = new ArrayList<NameValuePair>();
            jsonNameValuePair.add(new BasicNameValuePair("member_key", member_key));
            // survey_id and dept_id are sent empty.
            jsonNameValuePair.add(new BasicNameValuePair("survey_id", ""));
            jsonNameValuePair.add(new BasicNameValuePair("dept_id", ""));
            jsonNameValuePair.add(new BasicNameValuePair("user_code", user_code));

            JSONObject jsonObject = new JSONObject();
            HashMap<String, String> mapForJSON = new HashMap<String, String>();
            HttpClient httpClient = new DefaultHttpClient();
            HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 15000);

            try {
                HttpPost request = new HttpPost(member_web_services_url + "hwServices/CISService.svc/getInspections");

                for (NameValuePair param : jsonNameValuePair) {
                    jsonObject.put(param.getName(), param.getValue());

                }

                request.setEntity(new StringEntity(jsonObject.toString()));
                request.setHeader("Accept", "application/json");
                request.setHeader("Content-type", "application/json");
                HttpResponse response = httpClient.execute(request);
                HttpEntity entity = response.getEntity();

                if (entity != null) {
                    authReturn = RestClient.convertStreamToString(entity.getContent());
                    // The reply has to be a bare JSON array, since onPostExecute reads it back
                    // with getJSONArray. It is wrapped so it can be fetched by name:
                    // [{"survey_id":"7",...}] becomes {'InspectionList':[{"survey_id":"7",...}]},
                    // and org.json accepts the single-quoted key. An empty body gives
                    // {'InspectionList':}, which fails to parse later.
                    authReturn = "{'InspectionList':" + authReturn + "}";
                }
            } catch (JSONException e) {
                Log.e(TAG, "JSON parse error: " + e.toString());
            } catch (UnsupportedEncodingException e) {

            } catch (ClientProtocolException e) {

            } catch (IOException e) {
                Log.e(TAG, "HttpPost error: " + e.toString());
            }
            // "" when the entity is null or any exception was caught.
            return authReturn;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // An empty result skips parsing and opens the main screen directly.
            if (!"".equals(result)) {
                try {
                    Log.i("Read from server", result);
                    JSONObject scanJsonObject = new JSONObject(result);
                    JSONArray scanJsonArray = scanJsonObject.getJSONArray("InspectionList");

                    // Each field re-reads element i through getJSONObject(i). A missing key throws
                    // part-way through; rows already inserted are kept, and the catch opens the
                    // main screen.
                    for (int i = 0; i < scanJsonArray.length(); i++) {
                        String surveyid = scanJsonArray.getJSONObject(i).getString("survey_id").toString();
                        String survey_code = scanJsonArray.getJSONObject(i).getString("survey_code").toString();
                        String surveyName = scanJsonArray.getJSONObject(i).getString("survey_name").toString();
                        String deptid = scanJsonArray.getJSONObject(i).getString("dept_id").toString();
                        String introtext = scanJsonArray.getJSONObject(i).getString("intro_text").toString();
                        String surveyheader = scanJsonArray.getJSONObject(i).getString("survey_header").toString();
                        String surveyfooter = scanJsonArray.getJSONObject(i).getString("survey_footer").toString();
                        String surveystyle = scanJsonArray.getJSONObject(i).getString("survey_style").toString();
                        String surveytemplate = scanJsonArray.getJSONObject(i).getString("survey_template").toString();
                        String taskid = scanJsonArray.getJSONObject(i).getString("task_id").toString();
                        String assetclassid = scanJsonArray.getJSONObject(i).getString("asset_class_id").toString();
                        String skipassetediflag = scanJsonArray.getJSONObject(i).getString("skip_asset_edit_flag").toString();

                        DatabaseHandler db = new DatabaseHandler(mContext);
                        // Two of the constructor arguments are passed as empty strings instead of
                        // being read from the reply.
                        InspectionMaster inspectionMaster = new InspectionMaster(memberID, surveyid, survey_code, surveyName, deptid, introtext, surveyheader,
                                surveyfooter, "", surveystyle, surveytemplate, taskid, assetclassid, skipassetediflag, "");

                        db.addInspectionRow(inspectionMaster);
                    }
                    // Started only after every row of the list has been inserted.
                    new getInspectionQuestions(getBaseContext()).execute();

                } catch (JSONException e) {
                    e.printStackTrace();
                    // A parse failure still leads to the main screen rather than ending on the
                    // login form.
                    openMainActivity();
                }
            } else {
                openMainActivity();
            }
        }
    }
    /**
     * Downloads the questions through getInspectionQuestions and stores each as an
     * InspectionQuestionMaster row. After the last row it starts getInspectionAnswers. When the
     * result is empty, neither the next step nor openMainActivity runs from here.
     */
    private class getInspectionQuestions extends AsyncTask<String, String, String> {

        Context mContext;
        String memberID;

        public getInspectionQuestions(Context ctx) {
            mContext = ctx;
        }


        @Override
        protected void onPreExecute() {
            progressDialog.dismiss();
            if (!isFinishing()) {
                progressDialog = ProgressDialog.show(LoginActivity.this, "", "Retrieving Questions", true);
            }
        }

        @Override
        protected String doInBackground(String... params) {
            String authReturn = "";
            //Get Login information from login_data Shared Preferences
            SharedPreferences loginPreferences = getSharedPreferences("login_data", 0);
            String member_key = loginPreferences.getString("memberKey", null);
            String user_code = loginPreferences.getString("userCode", null);
            // Read here and applied to every question row in onPostExecute.
            memberID = loginPreferences.getString("memberID", null);

            SharedPreferences membershipPreferences = getSharedPreferences("membership_data", 0);
            String member_web_services_url = membershipPreferences.getString("member_url_web_services", null);

            List<NameValuePair> jsonNameValuePair = new ArrayList<NameValuePair>();
            jsonNameValuePair.add(new BasicNameValuePair("member_key", member_key));
            // survey_question_id and survey_id are sent empty.
            jsonNameValuePair.add(new BasicNameValuePair("survey_question_id", ""));
            jsonNameValuePair.add(new BasicNameValuePair("survey_id", ""));
            jsonNameValuePair.add(new BasicNameValuePair("user_code", user_code));

            JSONObject jsonObject = new JSONObject();
            HashMap<String, String> mapForJSON = new HashMap<String, String>();
            HttpClient httpClient = new DefaultHttpClient();
            HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 15000);

            try {
                HttpPost request = new HttpPost(member_web_services_url + "hwServices/CISService.svc/getInspectionQuestions");

                for (NameValuePair param : jsonNameValuePair) {
                    jsonObject.put(param.getName(), param.getValue());

                }

                request.setEntity(new StringEntity(jsonObject.toString()));
                request.setHeader("Accept", "application/json");
                request.setHeader("Content-type", "application/json");
                HttpResponse response = httpClient.execute(request);
                HttpEntity entity = response.getEntity();

                if (entity != null) {
                    authReturn = RestClient.convertStreamToString(entity.getContent());
                    // Same wrapping as the inspection list: a bare array [..] becomes
                    // {'InspectionQuestions':[..]}, so onPostExecute can read it with
                    // getJSONArray.
                    authReturn = "{'InspectionQuestions':" + authReturn + "}";
                }
            } catch (JSONException e) {
                Log.e(TAG, "JSON parse error: " + e.toString());
            } catch (UnsupportedEncodingException e) {

            } catch (ClientProtocolException e) {

            } catch (IOException e) {
                Log.e(TAG, "HttpPost error: " + e.toString());
            }
            return authReturn;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (!"".equals(result)) {
                try {
                    Log.i("Read from server", result);
                    JSONObject scanJsonObject = new JSONObject(result);
                    JSONArray scanJsonArray = scanJsonObject.getJSONArray("InspectionQuestions");

                    // A missing key in any element throws. Rows inserted before it stay in the
                    // database, and the catch opens the main screen.
                    for (int i = 0; i < scanJsonArray.length(); i++) {
                        String surveyquestionid = scanJsonArray.getJSONObject(i).getString("survey_question_id").toString();
                        String questionCode = scanJsonArray.getJSONObject(i).getString("survey_question_code").toString();
                        String surveyquestion = scanJsonArray.getJSONObject(i).getString("survey_question").toString();
                        String surveystyle = scanJsonArray.getJSONObject(i).getString("survey_style").toString();
                        String sortorder = scanJsonArray.getJSONObject(i).getString("sort_order").toString();
                        String questiontype = scanJsonArray.getJSONObject(i).getString("question_type").toString();
                        String commentfieldlabel = scanJsonArray.getJSONObject(i).getString("comment_field_label").toString();
                        String internalnumericfield = scanJsonArray.getJSONObject(i).getString("internal_numeric_field").toString();
                        String requireanswertoquestion = scanJsonArray.getJSONObject(i).getString("require_answer_to_question").toString();
                        String qemailrecepients = scanJsonArray.getJSONObject(i).getString("q_email_recepients").toString();
                        String commentfieldenabled = scanJsonArray.getJSONObject(i).getString("comment_field_enabled").toString();
                        String surveyidfk = scanJsonArray.getJSONObject(i).getString("survey_id_FK").toString();
                        InspectionQuestionMaster inspectionQuestionMaster;
                        DatabaseHandler db = new DatabaseHandler(mContext);

                        // Two constructor arguments are empty strings rather than values from the
                        // reply.
                        inspectionQuestionMaster = new InspectionQuestionMaster(memberID, surveyquestionid, questionCode,
                                surveyquestion, surveystyle, sortorder, questiontype,
                                commentfieldlabel, "", internalnumericfield,
                                requireanswertoquestion, qemailrecepients,
                                commentfieldenabled, "", surveyidfk);

                        db.addInspectionQuestionRow(inspectionQuestionMaster);
                    }
                    (new getInspectionAnswers(getBaseContext())).execute();

                } catch (JSONException e) {
                    e.printStackTrace();
                    openMainActivity();
                    progressDialog.dismiss();
                }
            }
        }
    }
    /**
     * Downloads the answer options through getInspectionResponses and stores each as an
     * InspectionAnswerMaster row. Then it opens the main screen, the normal end of the chain. As
     * with the questions step, an empty result runs nothing further from here.
     */
    private class getInspectionAnswers extends AsyncTask<String, String, String> {

        Context mContext;
        String memberID;

        public getInspectionAnswers(Context ctx) {
            mContext = ctx;
        }


        @Override
        protected void onPreExecute() {
            // Dismisses the "Retrieving Questions" dialog left in the shared field.
            progressDialog.dismiss();
            if (!isFinishing()) {
                progressDialog = ProgressDialog.show(LoginActivity.this, "", "Retrieving Responses...", true);
            }
        }

        @Override
        protected String doInBackground(String... params) {
            String authReturn = "";
            //Get Login information from login_data Shared Preferences
            SharedPreferences loginPreferences = getSharedPreferences("login_data", 0);
            String member_key = loginPreferences.getString("memberKey", null);
            String user_code = loginPreferences.getString("userCode", null);
            memberID = loginPreferences.getString("memberID", null);

            SharedPreferences membershipPreferences = getSharedPreferences("membership_data", 0);
            String member_web_services_url = membershipPreferences.getString("member_url_web_services", null);

            List<NameValuePair> jsonNameValuePair = new ArrayList<NameValuePair>();
            jsonNameValuePair.add(new BasicNameValuePair("member_key", member_key));
            // survey_answer_id and survey_question_id are sent empty.
            jsonNameValuePair.add(new BasicNameValuePair("survey_answer_id", ""));
            jsonNameValuePair.add(new BasicNameValuePair("survey_question_id", ""));
            jsonNameValuePair.add(new BasicNameValuePair("user_code", user_code));

            JSONObject jsonObject = new JSONObject();
            HashMap<String, String> mapForJSON = new HashMap<String, String>();
            HttpClient httpClient = new DefaultHttpClient();
            HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 15000);

            try {
                HttpPost request = new HttpPost(member_web_services_url + "hwServices/CISService.svc/getInspectionResponses");

                for (NameValuePair param : jsonNameValuePair) {
                    jsonObject.put(param.getName(), param.getValue());

                }

                request.setEntity(new StringEntity(jsonObject.toString()));
                request.setHeader("Accept", "application/json");
                request.setHeader("Content-type", "application/json");
                HttpResponse response = httpClient.execute(request);
                HttpEntity entity = response.getEntity();

                if (entity != null) {
                    authReturn = RestClient.convertStreamToString(entity.getContent());
                    // The bare array reply is wrapped as {'InspectionResponses':[..]} so it can be
                    // read by name.
                    authReturn = "{'InspectionResponses':" + authReturn + "}";
                }
            } catch (JSONException e) {
                Log.e(TAG, "JSON parse error: " + e.toString());
            } catch (UnsupportedEncodingException e) {

            } catch (ClientProtocolException e) {

            } catch (IOException e) {
                Log.e(TAG, "HttpPost error: " + e.toString());
            }
            return authReturn;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (!"".equals(result)) {
                try {
                    Log.i("Read from server", result);
                    JSONObject scanJsonObject = new JSONObject(result);
                    JSONArray scanJsonArray = scanJsonObject.getJSONArray("InspectionResponses");

                    for (int i = 0; i < scanJsonArray.length(); i++) {
                        // DefaultValue below is read with that exact capitalisation. A reply using
                        // another case for that key throws and ends the loop in the catch.
                        String surveyanswerid = scanJsonArray.getJSONObject(i).getString("survey_answer_id");
                        String answerName = scanJsonArray.getJSONObject(i).getString("survey_answer_name").toString();
                        String questionid = scanJsonArray.getJSONObject(i).getString("survey_question_id").toString();
                        String listvalue = scanJsonArray.getJSONObject(i).getString("list_value").toString();
                        String surveyanswerresponsestyle = scanJsonArray.getJSONObject(i).getString("survey_answer_response_style").toString();
                        String answersortorder = scanJsonArray.getJSONObject(i).getString("answer_sort_order").toString();
                        String conditioncode = scanJsonArray.getJSONObject(i).getString("condition_code").toString();
                        String defaultvalue = scanJsonArray.getJSONObject(i).getString("DefaultValue").toString();

                        InspectionAnswerMaster inspectionAnswerMaster;

                        if(surveyanswerid != null){
                            DatabaseHandler db = new DatabaseHandler(mContext);
                            // One argument is passed as an empty string instead of a value from
                            // the reply.
                            inspectionAnswerMaster = new InspectionAnswerMaster(memberID, surveyanswerid, answerName, questionid,
                                listvalue, surveyanswerresponsestyle, answersortorder,
                                conditioncode, "", defaultvalue);

                            db.addInspectionResponseRow(inspectionAnswerMaster);
                        }
                    }
                    DatabaseHandler db = new DatabaseHandler(mContext);
                    db.getAllInspectionResponses();
                    // Reached only after every element has been processed. openMainActivity
                    // dismisses the current dialog and finishes this activity.
                    openMainActivity();

                } catch (JSONException e) {
                    e.printStackTrace();
                    // Even after a parse failure the user lands on the main screen, with whatever
                    // rows were inserted.
                    openMainActivity();
                    progressDialog.dismiss();
                }
            }
        }
    }

    /**
     * Starts a login from the intent extras member_code, user_code and password. All three must be
     * present; if any is missing, or the intent has no extras, nothing happens and the form stays
     * on screen.
     */
    private void forcedLogin(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            fmember = extras.getString("member_code");
            fusername = extras.getString("user_code");
            fpassword = extras.getString("password");
            if (fmember != null && fusername != null && fpassword != null) {
                (new getForcedLoginAccess(getBaseContext())).execute();
            }
        }
    }

    /**
     * Sets up the form and then decides between three starts: a forced login from a share intent,
     * a direct jump to the main screen for a stored session, or the empty form.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        // The forced login runs only for a plain-text ACTION_SEND. The credentials come from the
        // extras, not from the shared text itself.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                // getForcedLoginAccess.onPostExecute runs on the main thread only after onCreate
                // returns. httpClient, assigned further down, is therefore set before that task
                // reads its cookie store.
                forcedLogin(intent);
            }
        }

        // The action bar is kept but left empty: no title, and no home or up affordance.
        actionbar = getSupportActionBar();
        actionbar.setHomeButtonEnabled(false);
        actionbar.setDisplayShowTitleEnabled(false);
        actionbar.setDisplayHomeAsUpEnabled(false);
        actionbar.setTitle("");
        ActivityCompat.invalidateOptionsMenu(this);

        txtMember = (EditText)findViewById(R.id.txtMember);
        txtPassword = (EditText)findViewById(R.id.txtPassword);
        txtUsername = (EditText)findViewById(R.id.txtUsername);

        // Provides only the cookie store that the login tasks pass to saveLoginInfo.
        httpClient = new DefaultHttpClient();

        //If membership and login are both valid, skip to the main activity.
        //get saved membership preference
        SharedPreferences membership = getSharedPreferences("membership_data", 0);
        boolean membershipValue = membership.getBoolean("membershipValid", false);

        //get saved login preference
        SharedPreferences loginPreferences = getSharedPreferences("login_data", 0);
        Boolean loginValue = loginPreferences.getBoolean("loginValid", false);

        // Both flags must be true to skip the form. clearCookies and a rejected membership set
        // them false. When the device is offline, the form stays and an error dialog is shown even
        // though a session is stored.
        if(membershipValue == true && loginValue == true){
            if(!Utils.isOnline(mContext)){
                alertDialogError("Connection Error", "No Network Connection Detected. Please try again.");
            } else {
                openMainActivity();
            }
        }
    }
    /**
     * Commits the session to login_data and sets loginValid to true, which onCreate uses on a
     * later launch to skip the form. access_barcode is taken from the activity field rather than
     * from a parameter. It returns true on every path.
     */
    public boolean saveLoginInfo(CookieStore cookieStore, String memberKey, String memberID,
                                 String memberName, String employeeID, String userCode, String userName, String default_module,
                                 String db_state, String db_city, String _crew_id) {

        //store preferences
        SharedPreferences.Editor login_data = getSharedPreferences("login_data", 0).edit();
        // loginValid is written only here and in clearCookies, so a session counts as valid only
        // after a "success" reply.
        login_data.putBoolean("loginValid", true);
        login_data.putString("memberKey", memberKey);
        login_data.putString("memberName", memberName);
        login_data.putString("memberID", memberID);
        login_data.putString("employeeID", employeeID);
        login_data.putString("userCode", userCode);
        login_data.putString("userName", userName);
        login_data.putString("defaultModule", default_module);
        login_data.putString("memberState", db_state);
        login_data.putString("memberCity", db_city);
        login_data.putString("crew_id", _crew_id);
        login_data.putString("access_barcode", access_barcode);
        // commit is synchronous, so the chain steps that read memberKey and userCode right after
        // will find them.
        login_data.commit();

        return true;
    }
    //Clear the stored login data and mark the login as invalid.
    public void clearCookies(){
        // clear() removes every key, including PM_DASHBOARD and PM_CHILD_ASSETS from an earlier
        // download. An editor applies clear before its puts regardless of call order, so
        // loginValid still ends up false.
        SharedPreferences.Editor login_data = getSharedPreferences("login_data", 0).edit();
        login_data.clear();
        login_data.putBoolean("loginValid", false);
        login_data.commit();
    }
    /**
     * Entry point for a typed login. It validates the fields, checks the network and starts
     * getLoginAccess, which runs the rest of the sequence.
     */
    public void doLogin(View view)  {
        String password = txtPassword.getText().toString();
        String member = txtMember.getText().toString().toUpperCase();
        String username = txtUsername.getText().toString();

        //Validate the data
        if("".equals(member) || member == null
                || "".equals(username) || username == null
                || "".equals(password) || password == null){

            // Any empty field shows the same invalid-credentials alert, and no request is made.
            alertDialogInvalidCredentials();
            return;
        } else {
            // The network is checked here and again in doInBackground, after the membership
            // lookup, because it can change in between.
            if(!Utils.isOnline(mContext)){
                alertDialogError("Connection Error", "No Network Connection Detected. Please try again.");
            } else {
                (new getLoginAccess(getBaseContext())).execute();
            }
        }

    }
    public void doRequest(View view){
        Intent intent = new Intent(this, RequestLogin.class);
        startActivity(intent);
    }
    /**
     * End point of the login flow, reached from onCreate for a stored session and from the last
     * chain steps.
     */
    public void openMainActivity(){

        if(progressDialog != null){
            progressDialog.dismiss();
        }

        Intent intent = new Intent(this, ActivityAssetSearch.class);
        // CLEAR_TOP with SINGLE_TOP reuses an ActivityAssetSearch already in the task and drops
        // anything above it. NEW_TASK allows the start even from the base context some callers
        // hold.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        // Finishing removes the login screen, so Back from the asset search does not return to it.
        finish();
    }

    /**
     * Looks up the member code at the registration service and commits the member's five URLs with
     * membershipValid in membership_data. It blocks, so it is called only from the tasks'
     * doInBackground. On an exception or a null entity it writes nothing, and callers then read
     * whatever an earlier lookup stored.
     */
    public void getMembershipData(Context ctx, String membershipID){

        // Wipes login_data again; when called from the login tasks this repeats their own
        // clearCookies.
        clearCookies();
        List<NameValuePair> jsonParam = new ArrayList<NameValuePair>();
        // Only the upper-cased member code is sent, for example {"member_code":"ABC"}.
        jsonParam.add(new BasicNameValuePair("member_code", membershipID.toUpperCase()));

        HttpClient mHttpClient = new DefaultHttpClient();
        HttpConnectionParams.setConnectionTimeout(mHttpClient.getParams(), 15000);

        JSONObject json = new JSONObject();

        try {
            // The registration endpoint is resolved through RestClient.absolute. The later
            // requests are all built on the member_url_web_services value this lookup returns.
            HttpPost request = new HttpPost(RestClient.absolute(this, "https://registration.example/hwServices/CISService.svc/MobileRegistration"));

            for (NameValuePair param : jsonParam) {
                json.put(param.getName(), param.getValue());
            }

            request.setEntity(new StringEntity(json.toString()));
            request.setHeader("Accept", "application/json");
            request.setHeader("Content-type", "application/json");

            HttpResponse response = mHttpClient.execute(request);
            HttpEntity resEntity = response.getEntity();

            String membershipReturn;
            if(resEntity != null){
                membershipReturn = RestClient.convertStreamToString(resEntity.getContent());
                //Remove backslashes "\", in case
                membershipReturn = membershipReturn.replace("\\", "");

                // Every backslash is removed before parsing, so escaped quotes become plain
                // quotes. A backslash inside any returned value is lost as well.
                JSONObject jObj = new JSONObject(membershipReturn);

                // All six keys must be present. A missing one throws JSONException before anything
                // is written, so even a failure message without these keys leaves membership_data
                // unchanged.
                String member_url = jObj.getString("member_url");
                String member_url_inspections = jObj.getString("member_url_inspections");
                String member_url_executive = jObj.getString("member_url_executive");
                String member_url_web_services = jObj.getString("member_url_web_services");
                String member_url_photo = jObj.getString("member_url_photo");
                String member_return_message = jObj.getString("return_message");

                SharedPreferences mod = getSharedPreferences("membership_data", 0);
                SharedPreferences.Editor mod_edit = mod.edit();
                // A non-"success" message commits membershipValid false but keeps the URLs from
                // any earlier lookup.
                if(!member_return_message.equals("success")){
                    mod_edit.putBoolean("membershipValid", false);
                    mod_edit.commit();

                    return; //break from function, do not proceed
                }

                CookieStore mCookies = httpClient.getCookieStore();

                // The flag and the five URLs go out in one commit, so a valid flag is always read
                // together with URLs from the same reply.
                mod_edit.putBoolean("membershipValid", true);
                mod_edit.putString("member_url", member_url);
                mod_edit.putString("member_url_inspections", member_url_inspections);
                mod_edit.putString("member_url_executive", member_url_executive);
                mod_edit.putString("member_url_web_services", member_url_web_services);
                mod_edit.putString("member_url_photo", member_url_photo);
                mod_edit.commit();
            }
        } catch (JSONException e) {

        } catch (IOException e) {

        }

    }


    /*****************************************  Alert Dialog Menu Section *****************************/
    public void alertDialogError(String title, String message) {
        // Non-cancelable: it closes only through its single "Try Again" button, which just
        // dismisses it and leaves the form as it was.
        AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
        builder.setTitle(title);
        builder.setMessage(message).setCancelable(false).setNegativeButton("Try Again",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    public void initLocalStorage(){

        DatabaseHandler db = new DatabaseHandler(this);

        Log.d("Fetching: ", "Inspections...");

        Log.d("Insert: ", "Inspections...");
    }

    /**
     * Shown for an empty field, a rejected membership, no network, a failed request and a
     * non-"success" reply alike, so the message does not tell these cases apart.
     */
    public void alertDialogInvalidCredentials() {
        AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
        builder.setTitle("Credentials");
        // Non-cancelable, closed only by "Try Again", which dismisses it without clearing the
        // fields.
        builder.setMessage("Invalid User ID or Password").setCancelable(false).setNegativeButton("Try Again",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
