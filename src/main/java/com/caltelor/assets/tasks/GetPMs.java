/*
 * Requests the pms data set from the MemberDataA web service in the background and stores the raw
 * reply under PM_DASHBOARD in login_data. The request body has the same flat JSON shape as the
 * child-asset task and differs only in member_request. doInBackground returns null on a JSON or
 * I/O failure, and onPostExecute writes only non-null results. A listener can be stored through
 * setOnSelectedListener before the task is executed.
 */
package com.caltelor.assets.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches PM dashboard data by POSTing JSON and caches the raw reply under PM_DASHBOARD in
 * login_data.
 */
public class GetPMs extends AsyncTask<String, Void, String> {

    Context context;
    OnGetPMsComplete listener;
    String memberID;
    ProgressDialog progressDialog;
    private String status, sStatusComment;

    /**
     * Replaces any listener set earlier, so only the last one is kept.
     */
    public void setOnSelectedListener(OnGetPMsComplete l){
        listener=l;
    }
    public GetPMs(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected String doInBackground(String... uri) {

        String memberKey, userCode;
        String response = "";

        // memberKey and userCode are read from the same login_data file that onPostExecute later
        // writes PM_DASHBOARD into.
        SharedPreferences ipref = context.getSharedPreferences("login_data", Context.MODE_PRIVATE);
        memberKey = ipref.getString("memberKey", null);
        userCode = ipref.getString("userCode", null);
        memberID = ipref.getString("memberID", null);


        SharedPreferences pref = context.getSharedPreferences("membership_data", Context.MODE_PRIVATE);
        // This value is joined straight onto hwServices/..., so it needs a trailing slash; if it
        // is absent, the URL begins with the text null.
        String webServicesURL = pref.getString("member_url_web_services", null);

        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();


        // A null memberKey or userCode is dropped from the JSON body, because put removes a key
        // whose value is null.
        params.add(new BasicNameValuePair("member_key", memberKey));
        params.add(new BasicNameValuePair("member_request", "pms"));
        params.add(new BasicNameValuePair("user_code", userCode));
        params.add(new BasicNameValuePair("rec_source", ""));
        params.add(new BasicNameValuePair("town_code", ""));

        JSONObject jsonObj = new JSONObject();
        HashMap<String, String> jsonmap = new HashMap<String, String>();

        HttpClient client = new DefaultHttpClient();
        // The 15000 ms limit covers connecting only, not waiting for the reply.
        HttpConnectionParams.setConnectionTimeout(client.getParams(), 15000); //Timeout Limit

        try {
            HttpPost httpPost = new HttpPost(webServicesURL + "hwServices/CISService.svc/MemberDataA");

            for (NameValuePair nvp : params) {
                // For memberKey K and userCode U the body becomes
                // {"member_key":"K","member_request":"pms","user_code":"U","rec_source":"","town_code":""}.
                jsonObj.put(nvp.getName(), nvp.getValue());
            }

            StringEntity se = new StringEntity(jsonObj.toString());
            httpPost.setEntity(se);
            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-type", "application/json");

            // The HTTP status is not checked, so any body the server sends, including an error
            // body, becomes the result.
            HttpResponse response1 = client.execute(httpPost);
            HttpEntity entity = response1.getEntity();

            if (entity != null) {
                // Without an entity the result remains the empty string, which is still cached.
                response = RestClient.convertStreamToString(entity.getContent());
            }
        } catch (JSONException | IOException e) {
            // null is the failure marker that makes onPostExecute leave PM_DASHBOARD unchanged.
            return null;
        }

        return response;
    }

    @Override
    protected void onPostExecute(String dataString) {
        super.onPostExecute(dataString);
        if (dataString == null) {
            return;
        }

        SharedPreferences userDetails = context.getSharedPreferences("login_data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = userDetails.edit();
        // A failed request stores nothing, so the earlier cached value stays.
        editor.putString("PM_DASHBOARD", dataString);
        // commit is synchronous and runs on the UI thread here.
        editor.commit();
    }

    public interface Activity {
        void onInspectionQuestionDone(String issue_barcode, String accessories_barcode, String posture_barcode);
    }

    public interface OnGetPMsComplete{
        void OnGetPMsComplete(String data);
    }
}
