/*
 * Downloads the question set for one survey, stores each question as a local database row, and
 * reports "SUCCESS" or "FAILURE" to a callback the caller supplies. The constructor fixes the
 * survey id and the callback. onPreExecute shows a blocking progress dialog. doInBackground reads
 * credentials and the service base URL from shared preferences and posts a JSON body.
 * onPostExecute, on the UI thread, parses the reply and writes the rows before dismissing the
 * dialog. The memberID field is set on the background thread and read afterwards when the rows are
 * built, which relies on AsyncTask running the two steps in that order.
 */
package com.caltelor.assets.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.caltelor.assets.db.DatabaseHandler;
import com.caltelor.assets.db.InspectionQuestionMaster;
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
 * GetInspectionQuestions_a
 */
public class GetInspectionQuestions_a extends AsyncTask<String,Void,String> {

    /**
     * Used on both threads: for preferences in the background step, and for the dialog and
     * database on the UI thread.
     */
    Context context;
    ProgressDialog progressDialog;
    /**
     * May be null; onPostExecute still stores the rows but then notifies no one.
     */
    private FragmentCallback mFragmentCallback;
    /**
     * Stays null until doInBackground fills it from the "login_data" preferences, so rows are
     * built only after the background step has run.
     */
    String memberID;
    private String survey_id;

    public GetInspectionQuestions_a(Context context,String survey_id, FragmentCallback fragment) {
        this.context = context;
        this.survey_id = survey_id;
        mFragmentCallback = fragment;
    }

    @Override
    protected void onPreExecute() {
        // The dialog is indeterminate and stays up until onPostExecute dismisses it, on success
        // and on failure alike.
        progressDialog = ProgressDialog.show(context, "", "Loading Inspection" , true);
    }

    @Override
    protected String doInBackground(String... strings) {
        SharedPreferences prefs = context.getSharedPreferences("login_data",Context.MODE_PRIVATE);
        String auth = prefs.getString("memberKey", null);
        String userCode = prefs.getString("userCode", null);
        // Kept in a field rather than a local because onPostExecute tags every stored question
        // with it.
        memberID = prefs.getString("memberID",null);

        SharedPreferences prefs2 = context.getSharedPreferences("membership_data",Context.MODE_PRIVATE);
        String url = prefs2.getString("member_url_web_services", null);

        String serviceURI = "getInspectionQuestions";
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // If no key is stored, auth is null, and JSONObject.put with a null value removes the
        // mapping, so member_key is left out of the posted body instead of being sent as null.
        params.add(new BasicNameValuePair("member_key", auth));
        // Sent as an empty string rather than null, so this key is always present in the body.
        params.add(new BasicNameValuePair("survey_question_id", ""));
        params.add(new BasicNameValuePair("survey_id", survey_id));
        params.add(new BasicNameValuePair("user_code", userCode));


        String responseServer = "";

        JSONObject json = new JSONObject();
        Map<String, String> responseHeaders = new HashMap<String, String>();
        HttpClient httpClient = new DefaultHttpClient();

        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 15000);
        //The timeout in milliseconds until a connection is established. The difference between this parameter and ConnectionManagerPNames.TIMEOUT is that this parameter has only impact when a new connection is being established, while ConnectionManagerPNames.TIMEOUT is used when obtaining a connection from the pool.


        try {


            HttpPost httpPost = new HttpPost(url + "hwServices/CISService.svc/" + serviceURI);
            // Flattens the name/value list into one JSON object, e.g.
            // {"member_key":"k","survey_question_id":"","survey_id":"7","user_code":"u"}.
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
            // With no entity, responseServer stays "", which onPostExecute cannot parse and
            // reports as "FAILURE".
            if (entity != null) {
                InputStream instream = entity.getContent();
                String result = RestClient.convertStreamToString(instream);
                // The reply is expected to be a bare JSON array; wrapping it under a single-quoted
                // key, which org.json's parser accepts, lets onPostExecute read it with
                // getJSONArray. For example, [{...},{...}] becomes
                // {'InspectionQuestions':[{...},{...}]}.
                responseServer = "{'InspectionQuestions':" +  result +"}";
            }

        } catch (JSONException e) {
            // JSON and network failures both become "", the same value as an empty reply, so the
            // callback cannot tell the causes apart.
            return "";
        } catch (IOException e) {
            return "";
        }



        return responseServer;
    }
    @Override
    protected void onPostExecute(String s) {
        String result = "SUCCESS";
        try {
            // doInBackground always returns a non-null string, so this log call and the parse
            // below always receive text.
            Log.i("Read from server", s);
            JSONObject jsonObjs = new JSONObject(s);
            JSONArray jsonArray = jsonObjs.getJSONArray("InspectionQuestions");

            for (int i = 0; i < jsonArray.length(); i++) {

                // getString coerces non-string values, so a numeric id 12 arrives as "12". A
                // missing key throws JSONException, which stops the loop; rows already written
                // stay, and the result becomes "FAILURE".
                String survey_question_id = jsonArray.getJSONObject(i).getString("survey_question_id").toString();
                String survey_question_code = jsonArray.getJSONObject(i).getString("survey_question_code").toString();
                String survey_question = jsonArray.getJSONObject(i).getString("survey_question").toString();
                String survey_style = jsonArray.getJSONObject(i).getString("survey_style").toString();
                String sort_order = jsonArray.getJSONObject(i).getString("sort_order").toString();
                String question_type = jsonArray.getJSONObject(i).getString("question_type").toString();
                String comment_field_label = jsonArray.getJSONObject(i).getString("comment_field_label").toString();
                String internal_numeric_field = jsonArray.getJSONObject(i).getString("internal_numeric_field").toString();
                String require_answer_to_question = jsonArray.getJSONObject(i).getString("require_answer_to_question").toString();
                String q_email_recepients = jsonArray.getJSONObject(i).getString("q_email_recepients").toString();
                String comment_field_enabled = jsonArray.getJSONObject(i).getString("comment_field_enabled").toString();
                String survey_id_FK = jsonArray.getJSONObject(i).getString("survey_id_FK").toString();

                DatabaseHandler db = new DatabaseHandler(context);

                // The two "" arguments fill slots that the server reply does not supply; the
                // argument order must match the InspectionQuestionMaster constructor.
                InspectionQuestionMaster q = new InspectionQuestionMaster(memberID, survey_question_id, survey_question_code, survey_question, survey_style, sort_order, question_type, comment_field_label, "", internal_numeric_field, require_answer_to_question, q_email_recepients, comment_field_enabled, "", survey_id_FK);
                db.addInspectionQuestionRow(q);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            result = "FAILURE";
        }
        // Dismissed only after the loop ends, so the dialog covers the database writes as well as
        // the download.
        progressDialog.dismiss();
        if (mFragmentCallback != null) {
            // "SUCCESS" only when the whole response was parsed and stored.
            mFragmentCallback.onTask2Done(result);
        }

    }

    // must implement this in the parent fragment.
    public interface FragmentCallback {
        /**
         * Called on the UI thread after the dialog is gone; a network failure reaches it as
         * "FAILURE" because the empty reply fails to parse.
         */
        public void onTask2Done(String result);
    }
}
