/*
 * Downloads the answer options for one survey, stores each as a local database row, and reports
 * "SUCCESS" or "FAILURE" through a callback. The constructor fixes the survey id and the callback.
 * onPreExecute shows a progress dialog. doInBackground reads preferences and posts a JSON body
 * that includes the survey id. onPostExecute parses the reply and writes the rows, then dismisses
 * the dialog and notifies the callback. The memberID field carries the member id from the
 * background thread to the UI-thread inserts.
 */
package com.caltelor.assets.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.caltelor.assets.db.DatabaseHandler;
import com.caltelor.assets.db.InspectionAnswerMaster;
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
 * GetInspectionResponses_a
 */
public class GetInspectionResponses_a extends AsyncTask<String,Void,String> {

    Context context;
    ProgressDialog progressDialog;
    /**
     * Optional; when it is null the rows are still stored but no completion is reported.
     */
    private FragmentCallback mFragmentCallback;
    String memberID;
    /**
     * Stored once and sent as given; a null id drops the survey_id key from the body, because
     * JSONObject.put removes null mappings.
     */
    private String survey_id; //used for parameters when calling the tasks
    
    /**
     * Constructor
     * @param context
     */
    public GetInspectionResponses_a(Context context, String survey_id, FragmentCallback fragment) {
        super();
        this.context = context;
        this.survey_id = survey_id;
        mFragmentCallback = fragment;
    }

    /**
     * onPreExecute
     */
    @Override
    protected void onPreExecute() {
        // An indeterminate dialog that stays up until after the database writes in onPostExecute.
        progressDialog = ProgressDialog.show(context, "", "Loading Inspection" , true);
    }

    /**
     * doInBackground
     * @param strings
     * @return
     */
    @Override
    protected String doInBackground(String... strings) {
        //get the logged in member's access key
        SharedPreferences prefs = context.getSharedPreferences("login_data",Context.MODE_PRIVATE);
        String auth = prefs.getString("memberKey", null);
        String userCode = prefs.getString("userCode", null);
        // Read on the background thread into a field so that onPostExecute can stamp each stored
        // answer with it.
        memberID = prefs.getString("memberID",null);

        //get the membership url
        SharedPreferences prefs2 = context.getSharedPreferences("membership_data",Context.MODE_PRIVATE);
        String url = prefs2.getString("member_url_web_services", null);

        String serviceURI = "getInspectionResponses";
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("member_key", auth));
        params.add(new BasicNameValuePair("survey_answer_id", ""));
        params.add(new BasicNameValuePair("survey_question_id", ""));
        params.add(new BasicNameValuePair("user_code", userCode));
        // This is the only body key that the unscoped responses request lacks; survey_answer_id
        // and survey_question_id stay empty in both.
        params.add(new BasicNameValuePair("survey_id", survey_id));

        String responseServer = "";

        JSONObject json = new JSONObject();
        Map<String, String> responseHeaders = new HashMap<>();
        HttpClient httpClient = new DefaultHttpClient();

        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 15000); 
        //The timeout in milliseconds until a connection is established.

        try {


            HttpPost httpPost = new HttpPost(url + "hwServices/CISService.svc/" + serviceURI);
            // Null values drop their keys, so if login data is absent, member_key and user_code
            // are left out of the posted object.
            for (NameValuePair pair : params) {
                json.put(pair.getName(), pair.getValue());
            }

            StringEntity postingString = new StringEntity(json.toString());

            httpPost.setEntity(postingString);
            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-type", "application/json");

            //execute post
            HttpResponse response = httpClient.execute(httpPost);


            HttpEntity entity = response.getEntity();
            // Without an entity the result stays "", which later fails to parse and is reported as
            // "FAILURE".
            if (entity != null) {
                InputStream instream = entity.getContent();
                String result = RestClient.convertStreamToString(instream);
                // A body [{...}] becomes {'InspectionResponses':[{...}]}; the single-quoted key is
                // accepted by org.json's parser.
                responseServer = "{'InspectionResponses':" +  result +"}";
            }

        } catch (JSONException e) {
            // Network errors and JSON-building errors both become "", which looks the same as an
            // empty reply once onPostExecute runs.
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

            // Starts as "SUCCESS" and changes only in the catch, so any JSONException in parsing
            // or in the loop flips it.
            String result = "SUCCESS";
            try {
                // There is no empty-string guard here: the "" returned by a failed download
                // reaches new JSONObject, throws, and becomes "FAILURE".
                Log.i("Read from server", s);
                JSONObject jsonObjs = new JSONObject(s);
                JSONArray jsonArray = jsonObjs.getJSONArray("InspectionResponses");

                for (int i = 0; i < jsonArray.length(); i++) {

                    // getString coerces numbers to text, so 42 becomes "42". A missing field
                    // throws and stops the loop, and the earlier rows are kept.
                    String sIssurveyId = jsonArray.getJSONObject(i).getString("survey_answer_id").toString();

                    String survey_answer_name = jsonArray.getJSONObject(i).getString("survey_answer_name").toString();
                    String survey_question_id = jsonArray.getJSONObject(i).getString("survey_question_id").toString();
                    String list_value = jsonArray.getJSONObject(i).getString("list_value").toString();
                    String survey_answer_response_style = jsonArray.getJSONObject(i).getString("survey_answer_response_style").toString();
                    String answer_sort_order = jsonArray.getJSONObject(i).getString("answer_sort_order").toString();
                    String condition_code = jsonArray.getJSONObject(i).getString("condition_code").toString();
                    String DefaultValue = jsonArray.getJSONObject(i).getString("DefaultValue").toString();


                    DatabaseHandler db = new DatabaseHandler(context);

                    // The "" argument fills a slot that the reply does not carry; the argument
                    // order must match the InspectionAnswerMaster constructor.
                    InspectionAnswerMaster q = new InspectionAnswerMaster(memberID, sIssurveyId,survey_answer_name,survey_question_id ,list_value ,survey_answer_response_style , answer_sort_order,condition_code ,"",DefaultValue);
                    db.addInspectionResponseRow(q);
                }


            } catch (JSONException e) {
                //JSON parsing error
                e.printStackTrace();
                result = "FAILURE";
            }

        // Runs after the try/catch whichever way it ends, so the dialog closes before the callback
        // fires in both outcomes.
        progressDialog.dismiss();
        if (mFragmentCallback != null) {
            // "SUCCESS" only when the whole response was parsed and stored.
            mFragmentCallback.onTask3Done(result);
        }

    }

    /**
     * must implement this in the parent fragment.
     */
    public interface FragmentCallback {
        /**
         * Called on the UI thread with "SUCCESS" or "FAILURE", never with the raw reply text.
         */
        public void onTask3Done(String result);
    }

}
