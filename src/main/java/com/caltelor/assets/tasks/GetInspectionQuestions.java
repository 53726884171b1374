/*
 * Downloads the inspection question catalogue and stores it in the local database. doInBackground
 * reads the member key, user code, member id and service base URL from shared preferences, posts
 * them as JSON to getInspectionQuestions and wraps the reply under InspectionQuestions. On the UI
 * thread, onPostExecute parses that array and inserts one InspectionQuestionMaster row per element
 * through DatabaseHandler. Nothing is handed back to a caller; the database is the only output.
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
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetInspectionQuestions extends AsyncTask<String, Void, String> {

    Context context;
    private String status;

    String memberID;

    ProgressDialog progressDialog;

    private String sStatusComment;

    public interface Activity {
        void onInspectionQuestionDone(String survey_question_id,String survey_question_code,
                                      String survey_id);
    }

    /**
     * Only the Context is supplied. The member id and credentials come from preferences during the
     * background step.
     */
    public GetInspectionQuestions(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {

    }

    protected String doInBackground(String... f_url) {

        String memberKey, userCode, strResponse = "";
        SharedPreferences spLoginDetails = context.getSharedPreferences("login_data", Context.MODE_PRIVATE);
        memberKey = spLoginDetails.getString("memberKey", null);
        userCode = spLoginDetails.getString("userCode", null);
        // memberID is kept in a field because onPostExecute needs it for every stored row;
        // AsyncTask makes fields set in doInBackground visible in onPostExecute.
        memberID = spLoginDetails.getString("memberID", null);

        SharedPreferences spMemberInfo = context.getSharedPreferences("membership_data", Context.MODE_PRIVATE);
        String sWsURL = spMemberInfo.getString("member_url_web_services", null);

        ArrayList<NameValuePair> loginparams = new ArrayList<NameValuePair>();
        loginparams.add(new BasicNameValuePair("member_key", memberKey));
        // The question id and survey id are always sent as empty strings; this task has no input
        // that sets them.
        loginparams.add(new BasicNameValuePair("survey_question_id", ""));
        loginparams.add(new BasicNameValuePair("survey_id", ""));
        loginparams.add(new BasicNameValuePair("user_code", userCode));

        JSONObject json = new JSONObject();
        HashMap<String, String> params = new HashMap<String, String>();
        HttpClient client = new DefaultHttpClient();
        HttpConnectionParams.setConnectionTimeout(client.getParams(),
                15000); // Timeout Limit
        HttpResponse responseGet;
        try {
            HttpPost post = new HttpPost(sWsURL
                    + "hwServices/CISService.svc/getInspectionQuestions");

            for (NameValuePair nvp : loginparams) {
                json.put(nvp.getName(), nvp.getValue());
            }
            post.setEntity(new StringEntity(json.toString()));
            post.setHeader("Accept", "application/json");
            post.setHeader("Content-type", "application/json");
            responseGet = client.execute(post);
            HttpEntity resEntityGet = responseGet.getEntity();
            if (resEntityGet != null) {

                strResponse = RestClient.convertStreamToString(resEntityGet
                        .getContent());

                // A bare array reply such as [{...},{...}] becomes
                // {'InspectionQuestions':[{...},{...}]}, so it can be parsed as an object below.
                strResponse = "{'InspectionQuestions':" + strResponse + "}";


            }

        } catch (JSONException e) {
            // failures leave the response empty
        } catch (IOException e) {
        }

        return strResponse;
    }

    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        // An empty result, from a failed or body-less call, stores nothing.
        if (!"".equals(result)) {
            try {
                Log.i("Read from server", result);
                JSONObject jsonObject = new JSONObject(
                        result);
                JSONArray jsonArray = jsonObject
                        .getJSONArray("InspectionQuestions");
                // Every element must carry all twelve keys read below. getString throws for a
                // missing key, which ends the loop at that element, while rows already inserted
                // for earlier elements remain. Numbers are returned as text, so 3 becomes "3".
                for (int i = 0; i < jsonArray.length(); i++) {
                    String survey_question_id = jsonArray.getJSONObject(i)
                            .getString("survey_question_id").toString();
                    String survey_question_code = jsonArray
                            .getJSONObject(i)
                            .getString("survey_question_code").toString();
                    String survey_question = jsonArray.getJSONObject(i)
                            .getString("survey_question").toString();
                    String survey_style = jsonArray.getJSONObject(i)
                            .getString("survey_style").toString();
                    String sort_order = jsonArray.getJSONObject(i)
                            .getString("sort_order").toString();
                    String question_type = jsonArray.getJSONObject(i)
                            .getString("question_type").toString();
                    String comment_field_label = jsonArray
                            .getJSONObject(i)
                            .getString("comment_field_label").toString();
                    String internal_numeric_field = jsonArray
                            .getJSONObject(i)
                            .getString("internal_numeric_field").toString();
                    String require_answer_to_question = jsonArray
                            .getJSONObject(i)
                            .getString("require_answer_to_question")
                            .toString();
                    String q_email_recepients = jsonArray
                            .getJSONObject(i)
                            .getString("q_email_recepients").toString();
                    String comment_field_enabled = jsonArray
                            .getJSONObject(i)
                            .getString("comment_field_enabled").toString();
                    // The survey id is read from the survey_id_FK key, not survey_id.
                    String survey_id = jsonArray.getJSONObject(i)
                            .getString("survey_id_FK").toString();

                    // A new handler is created and one row inserted per element, so a
                    // three-element reply triggers three inserts.
                    DatabaseHandler db = new DatabaseHandler(
                            context);
                    // Arguments are positional: memberID comes first, the ninth and fourteenth are
                    // fixed empty strings, and survey_id is last. Reordering the parsed values
                    // here would store them in the wrong fields.
                    InspectionQuestionMaster inspectionQuestionMaster = new InspectionQuestionMaster(
                            memberID, survey_question_id,
                            survey_question_code, survey_question,
                            survey_style, sort_order, question_type,
                            comment_field_label, "",
                            internal_numeric_field,
                            require_answer_to_question, q_email_recepients,
                            comment_field_enabled, "",
                            survey_id);
                    db.addInspectionQuestionRow(inspectionQuestionMaster);
                }

            } catch (JSONException e) {

                // A JSON error is only printed; the task gives no other sign that storing stopped
                // partway.
                e.printStackTrace();
            }
        }
    }

}
