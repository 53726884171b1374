/*
 * Asks the GetUserFeatureAccess web service whether the logged-in user may use a feature named by
 * three level strings, then reports a bln_access string to a listener. doInBackground wraps the
 * reply in a FeatureRights object, or returns the empty string on failure. onPostExecute reads
 * bln_access from the first array element and falls back to "false" when the reply is empty or
 * cannot be parsed. It caches the value only for the CMMS/Asset/New feature and calls the listener
 * in every case.
 */
package com.caltelor.assets.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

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

public class GetUserFeatureAccess extends AsyncTask<String, Void, String> {

    Context context;
    /**
     * onPostExecute calls this without checking for null, so setOnSelectedListener must be called
     * before the task finishes.
     */
    OnGetUserFeatureAccessComplete listener;
    /**
     * The three levels are sent as level1 to level3 and also decide in onPostExecute whether the
     * answer is cached.
     */
    private String strLevel1;
    private String strLevel2;
    private String strLevel3;
    String memberID;
    ProgressDialog progressDialog;
    private String status, sStatusComment;

    public void setOnSelectedListener(OnGetUserFeatureAccessComplete l){
        listener=l;
    }
    /**
     * A null level is sent as no key at all, because JSONObject.put drops null values.
     */
    public GetUserFeatureAccess(Context context, String strLevel1,  String strLevel2, String strLevel3) {
        this.context = context;
        this.strLevel1 = strLevel1;
        this.strLevel2 = strLevel2;
        this.strLevel3 = strLevel3;
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected String doInBackground(String... uri) {

        String memberKey, userCode;
        String response = "";

        SharedPreferences ipref = context.getSharedPreferences("login_data", Context.MODE_PRIVATE);
        memberKey = ipref.getString("memberKey", null);
        userCode = ipref.getString("userCode", null);
        memberID = ipref.getString("memberID", null);

        SharedPreferences pref = context.getSharedPreferences("membership_data", Context.MODE_PRIVATE);
        String webServicesURL = pref.getString("member_url_web_services", null);

        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("member_key", memberKey));
        params.add(new BasicNameValuePair("user_code", userCode));
        params.add(new BasicNameValuePair("level1", strLevel1));
        params.add(new BasicNameValuePair("level2", strLevel2));
        params.add(new BasicNameValuePair("level3", strLevel3));

        JSONObject jsonObj = new JSONObject();
        HashMap<String, String> jsonmap = new HashMap<String, String>();

        HttpClient client = new DefaultHttpClient();
        // The timeout is 15000 ms for connecting only.
        HttpConnectionParams.setConnectionTimeout(client.getParams(), 15000); //Timeout Limit

        try {
            HttpPost httpPost = new HttpPost(webServicesURL + "hwServices/CISService.svc/GetUserFeatureAccess");

            for (NameValuePair nvp : params) {
                jsonObj.put(nvp.getName(), nvp.getValue());
            }

            StringEntity se = new StringEntity(jsonObj.toString());
            httpPost.setEntity(se);
            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-type", "application/json");

            HttpResponse response1 = client.execute(httpPost);
            HttpEntity entity = response1.getEntity();

            if (entity != null) {
                response = RestClient.convertStreamToString(entity.getContent());
                // The reply is expected to be a JSON array, so [{"bln_access":"true"}] becomes
                // {'FeatureRights':[{"bln_access":"true"}]}; org.json accepts the single-quoted
                // key when parsing.
                response = "{'FeatureRights':" + response + "}";
            }
        } catch (JSONException | IOException e) {
        }

        // Exceptions are swallowed here, so a failure and a missing entity both return the empty
        // string, never null.
        return response;
    }

    @Override
    protected void onPostExecute(String dataString) {
        super.onPostExecute(dataString);

        String bln_access;
        // Only the exact empty string takes the else branch; any other text, including a non-JSON
        // error body, goes to the parser and ends as "false" through JSONException.
        if("".equals(dataString)==false)
        {
            try {

                // The full wrapped reply is written to the log.
                Log.i("Read from server", dataString);
                JSONObject json = new JSONObject(dataString);
                JSONArray arrayJson = json.getJSONArray("FeatureRights");
                // The wrapped example above yields "true"; an empty array, a non-array reply or a
                // first element without bln_access throws JSONException.
                bln_access = arrayJson.getJSONObject(0).getString("bln_access");

                SharedPreferences userDetails = context.getSharedPreferences("login_data", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = userDetails.edit();

                // Only the exact CMMS/Asset/New triple is stored, under FEATURE_ASSET_NEW; any
                // other triple is reported to the listener but not cached.
                if("CMMS".equals(this.strLevel1) && "Asset".equals(this.strLevel2) && "New".equals(this.strLevel3)) {
                    editor.putString("FEATURE_ASSET_NEW", bln_access);
                    editor.commit();
                }

            } catch (JSONException e) {
                // The preferences are not touched on this path, so a FEATURE_ASSET_NEW value
                // stored earlier survives a parse failure.
                bln_access = "false";

            }
        }
        else
        {

            bln_access = "false";
        }

        // The listener receives the bln_access text as parsed, or "false", together with the
        // task's context, and it runs on the UI thread.
        listener.OnGetUserFeatureAccessComplete(context,bln_access);
    }

    public interface OnGetUserFeatureAccessComplete{
        void OnGetUserFeatureAccessComplete(Context context,String result);
    }
}
