/*
 * Fetches the barcode assignment for one asset. doInBackground reads the member key, user code and
 * service base URL from shared preferences and posts them with the asset id as JSON to
 * GetAssignedBarcode. It then wraps the reply under a TransferAsset key, and onPostExecute hands
 * that string to the callback on the UI thread. On a JSON or I/O failure, or when the reply has no
 * body, the callback receives an empty string.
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

import org.json.JSONException;
import org.json.JSONObject;

public class GetAssignedBarcode extends AsyncTask<String, Void, String> {

    Context context;
    ProgressDialog progressDialog;
    private FragmentCallback mFragmentCallback;
    private String facility_id, job_type_id, crew_id, problem, task_id, asset_id;

    private String sStatusComment;

    public GetAssignedBarcode(Context context, String asset_id,
                                      FragmentCallback callback) {
        this.context = context;
        this.mFragmentCallback = callback;
        this.asset_id = asset_id;

    }

    @Override
    protected void onPreExecute() {

    }

    protected String doInBackground(String... f_url) {

        SharedPreferences spLoginDetails = context.getSharedPreferences("login_data", Context.MODE_PRIVATE);
        String sMemberKey = spLoginDetails.getString("memberKey", null);
        String sUserCode = spLoginDetails.getString("userCode", null);

        SharedPreferences spMemberInfo = context.getSharedPreferences("membership_data", Context.MODE_PRIVATE);
        String sWsURL = spMemberInfo.getString("member_url_web_services", null);

        String strResponse = "";

        // This body sends user_code where the asset searches send employee_id; a null preference
        // drops its key from the JSON.
        ArrayList<NameValuePair> loginparams = new ArrayList<NameValuePair>();
        loginparams.add(new BasicNameValuePair("member_key", sMemberKey));
        loginparams.add(new BasicNameValuePair("user_code", sUserCode));
        loginparams.add(new BasicNameValuePair("asset_id", asset_id));

        HttpClient client = new DefaultHttpClient();
        HttpConnectionParams.setConnectionTimeout(client.getParams(),
                15000); // Timeout Limit
        HttpResponse responseGet;
        JSONObject json = new JSONObject();

        try {

            HttpPost post = new HttpPost(sWsURL
                    + "hwServices/CISService.svc/GetAssignedBarcode");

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

                // Wrapping turns a bare reply into an object with one TransferAsset key, so a
                // reply of [{"x":1}] becomes {'TransferAsset':[{"x":1}]}. The single quotes parse
                // because org.json accepts them. Only a reply with an entity is wrapped, so the
                // failure result stays "" rather than becoming a wrapper around nothing.
                strResponse = "{'TransferAsset':" + strResponse + "}";

            }
        } catch (JSONException e) {
            // failures leave the response empty
        } catch (IOException e) {
        }

        return strResponse;
    }

    protected void onPostExecute(String result) {

        // There is no @Override on this method, but its signature matches AsyncTask's, so it runs
        // on the UI thread; a null callback means the result is dropped.
        if (mFragmentCallback != null) {
            mFragmentCallback.onTaskDone(result);
        }

    }

    public interface FragmentCallback {
        void onTaskDone(String response);
    }

}
