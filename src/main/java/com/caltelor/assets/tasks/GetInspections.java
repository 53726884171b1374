/*
 * Downloads the inspection definitions available to the logged-in user and saves each one as a
 * local database row. doInBackground reads credentials and the service base URL from shared
 * preferences, posts a JSON request, and wraps the reply. onPostExecute, on the UI thread, parses
 * the array and inserts the rows. No progress dialog is shown and nothing reports completion to
 * the caller, so the only visible outcome is the stored rows and the log output. The memberID
 * field carries the member id from the background step to the inserts.
 */
package com.caltelor.assets.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.caltelor.assets.db.DatabaseHandler;
import com.caltelor.assets.db.InspectionMaster;
import com.caltelor.assets.util.RestClient;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.params.HttpConnectionParams;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * GetInspections
 */
public class GetInspections extends AsyncTask<String,Void,String> {

    Context context;
    ProgressDialog progressDialog;
    private String sStatusComment;
    private String status;
    /**
     * Set in doInBackground and read in onPostExecute, which AsyncTask always runs afterwards.
     */
    String memberID;
    
    /**
     * Constructor
     * @param context
     */
    public GetInspections(Context context) {
        super();
        this.context = context;
    }

    /**
     * doInBackground
     * @param strings
     * @return
     */
    @Override
    protected String doInBackground(String... strings) {
        //get logged in member's key
        SharedPreferences prefs = context.getSharedPreferences("login_data",Context.MODE_PRIVATE);
        String auth = prefs.getString("memberKey", null);
        String userCode = prefs.getString("userCode", null);
        // Stored in a field so that every inserted inspection row carries the member id read here.
        memberID = prefs.getString("memberID",null);

        //get member's assigned url
        SharedPreferences prefs2 = context.getSharedPreferences("membership_data",Context.MODE_PRIVATE);
        String url = prefs2.getString("member_url_web_services", null);

        String serviceURI = "getInspections";
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("member_key", auth));
        // Both filters are sent as empty strings, so the request names neither a survey nor a
        // department.
        params.add(new BasicNameValuePair("survey_id", ""));
        params.add(new BasicNameValuePair("dept_id", ""));
        params.add(new BasicNameValuePair("user_code", userCode));

        String responseServer = "";

        JSONObject json = new JSONObject();
        Map<String, String> responseHeaders = new HashMap<>();
        HttpClient httpClient = new DefaultHttpClient();

        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 15000); 
        //The timeout in milliseconds until a connection is established.

        try {


            HttpPost httpPost = new HttpPost(url + "hwServices/CISService.svc/" + serviceURI);
            // Null values, such as a missing member key, remove their key from the JSON object
            // rather than being sent as null.
            for (NameValuePair pair : params) {
                //params for post
                json.put(pair.getName(), pair.getValue());
            }

            StringEntity postingString = new StringEntity(json.toString());

            httpPost.setEntity(postingString);
            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-type", "application/json");

            //execute post
            HttpResponse response = httpClient.execute(httpPost);


            HttpEntity entity = response.getEntity();
            // With no entity, responseServer stays "" and onPostExecute stores nothing.
            if (entity != null) {
                InputStream instream = entity.getContent();
                String result = RestClient.convertStreamToString(instream);
                // A bare array reply such as [{...},{...}] becomes
                // {'InspectionList':[{...},{...}]}; org.json accepts the single-quoted key.
                responseServer = "{'InspectionList':" +  result +"}";
            }

        } catch (JSONException e) {
            // Errors map to "", which the empty check in onPostExecute skips without any message.
            return "";
        } catch (IOException e) {
            return "";
        }



        return responseServer;
    }

    /**
     * onPostExecute
     * @param s
     */
    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);

        //check if we have some data
        if (!"".equals(s)){
            //fill the data here
            try {

                Log.i("Read from server", s);
                JSONObject jsonObjs = new JSONObject(s);
                // If the reply is not an array, getJSONArray throws and nothing is stored; only
                // the stack trace records it.
                JSONArray jsonArray = jsonObjs.getJSONArray("InspectionList");

                for (int i = 0; i < jsonArray.length(); i++) {

                    // getString coerces numbers to text, so an id of 4 becomes "4". A missing key
                    // throws and stops the loop, and the rows inserted before it are kept.
                    String survey_id = jsonArray.getJSONObject(i).getString("survey_id").toString();
                    String survey_code = jsonArray.getJSONObject(i).getString("survey_code").toString();
                    String survey_name = jsonArray.getJSONObject(i).getString("survey_name").toString();
                    String dept_id = jsonArray.getJSONObject(i).getString("dept_id").toString();
                    String intro_text = jsonArray.getJSONObject(i).getString("intro_text").toString();
                    String survey_header = jsonArray.getJSONObject(i).getString("survey_header").toString();
                    String survey_footer = jsonArray.getJSONObject(i).getString("survey_footer").toString();
                    String survey_style = jsonArray.getJSONObject(i).getString("survey_style").toString();
                    String survey_template = jsonArray.getJSONObject(i).getString("survey_template").toString();
                    String task_id = jsonArray.getJSONObject(i).getString("task_id").toString();
                    String asset_class_id = jsonArray.getJSONObject(i).getString("asset_class_id").toString();
                    String skip_asset_edit_flag = jsonArray.getJSONObject(i).getString("skip_asset_edit_flag").toString();

                    DatabaseHandler db = new DatabaseHandler(context);

                    // The two "" arguments fill values that the reply does not carry; the argument
                    // order must follow the InspectionMaster constructor.
                    InspectionMaster q = new InspectionMaster(memberID, survey_id, survey_code, survey_name, dept_id, intro_text, survey_header, survey_footer, "", survey_style, survey_template, task_id, asset_class_id, skip_asset_edit_flag,"");
                    db.addInspectionRow(q);
                }

            } catch (JSONException e) {
                //JSON parsing error
                e.printStackTrace();
            }
        }


    }


    /**
     * Left empty, so unlike the other tasks this one shows no dialog, and the user can keep
     * interacting during the download.
     */
    @Override
    protected void onPreExecute() {
    }

    /**
     * Used as Activity interface for this task class
     */
    public interface Activity {
        public void onInspectionDone(String result, String mode, String asset_id);
    }

}
