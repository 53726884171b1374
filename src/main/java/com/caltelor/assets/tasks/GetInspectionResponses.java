/*
 * Fetches every inspection answer option for the logged-in user and stores each one as a local
 * database row, without reporting back to the caller. onPreExecute shows a progress dialog.
 * doInBackground posts a JSON request built from saved login and membership preferences and wraps
 * the raw reply. onPostExecute, on the UI thread, dismisses the dialog first and then parses the
 * reply and writes the rows. The memberID field carries the member id from the background step
 * into the rows written afterwards.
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
 * GetInspectionResponses
 */
public class GetInspectionResponses extends AsyncTask<String,Void,String> {

    Context context;
    ProgressDialog progressDialog;
    private String sStatusComment;
    private String status;
    /**
     * Set during doInBackground and read in onPostExecute, which AsyncTask runs after the
     * background step, so every stored answer gets the same member id.
     */
    String memberID;
    
    /**
     * Constructor
     * @param context
     */
    public GetInspectionResponses(Context context) {
        super();
        this.context = context;
    }

    /**
     * onPreExecute
     */
    @Override
    protected void onPreExecute() {
        // Shown before the request starts and dismissed at the top of onPostExecute, before any
        // parsing.
        progressDialog = ProgressDialog.show(context, "", "Retrieving Data..." , true);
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
        memberID = prefs.getString("memberID",null);

        //get the membership url
        SharedPreferences prefs2 = context.getSharedPreferences("membership_data",Context.MODE_PRIVATE);
        String url = prefs2.getString("member_url_web_services", null);

        String serviceURI = "getInspectionResponses";
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("member_key", auth));
        // Both id filters are sent as empty strings, and the body carries no survey_id key at all.
        params.add(new BasicNameValuePair("survey_answer_id", ""));
        params.add(new BasicNameValuePair("survey_question_id", ""));
        params.add(new BasicNameValuePair("user_code", userCode));

        String responseServer = "";

        JSONObject json = new JSONObject();
        Map<String, String> responseHeaders = new HashMap<>();
        HttpClient httpClient = new DefaultHttpClient();

        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 15000); 
        //The timeout in milliseconds until a connection is established.

        try {


            HttpPost httpPost = new HttpPost(url + "hwServices/CISService.svc/" + serviceURI);
            // Any null value, such as a missing memberKey or userCode, removes that key from the
            // JSON body instead of writing null.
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
            // A reply with no entity leaves responseServer as "", which onPostExecute skips
            // without parsing.
            if (entity != null) {
                InputStream instream = entity.getContent();
                String result = RestClient.convertStreamToString(instream);
                // Wraps the expected bare array under a single-quoted key that org.json accepts,
                // so [{"survey_answer_id":3}] becomes
                // {'InspectionResponses':[{"survey_answer_id":3}]}.
                responseServer = "{'InspectionResponses':" +  result +"}";
            }

        } catch (JSONException e) {
            // Both failure kinds return "", so onPostExecute treats them like an empty reply and
            // writes nothing.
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
        // Dismissed before parsing, so the database writes below run with no dialog on screen.
        progressDialog.dismiss();

        //check if we have some data
        if (!"".equals(s)){
           //fill with the new data here
            try {
                Log.i("Read from server", s);
                JSONObject jsonObjs = new JSONObject(s);
                // If the wrapped value is not an array, getJSONArray throws and nothing is stored;
                // only the stack trace records the failure.
                JSONArray jsonArray = jsonObjs.getJSONArray("InspectionResponses");

                for (int i = 0; i < jsonArray.length(); i++) {

                    // Each field is read with getString, which turns numbers into text. A missing
                    // key throws and ends the loop, leaving the rows already added in place with
                    // no signal beyond the stack trace.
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

                DatabaseHandler dbH = new DatabaseHandler(context);
                // Runs after the insert loop finishes, so the read sees the answers just stored.
                dbH.getAllInspectionResponses();

            } catch (JSONException e) {
                //JSON parsing error
                e.printStackTrace();
            }

        }


    }

    /**
     * Used as Activity interface for this task class
     */
    public interface Activity {
        public void onInspectionQuestionDone(String result, String mode, String asset_id);
    }

}
