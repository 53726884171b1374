/*
 * Links a barcode to an asset by posting a JSON request to the service's AssetAssignBarcode
 * endpoint on a background thread, then hands the wrapped reply to a callback on the UI thread.
 * The constructor stores the asset id and barcode. doInBackground reads the member key and user
 * code from the "login_data" preferences and the base URL from "membership_data", builds and sends
 * the body, and wraps the response. onPostExecute passes that string to the callback; it is empty
 * when the call failed or returned no body.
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

public class AssignNewBarcode extends AsyncTask<String, Void, String> {
    private FragmentCallback mFragmentCallback;

    Context context;
    ProgressDialog progressDialog;
    private String job_type_id;
    private String task_id;
    private String crew_id;
    private String problem;
    private String sStatusComment;
    private String facility_id;
    private String asset_id, barcode;

    /**
     * Receives the service reply on the UI thread once the task finishes; the string is empty when
     * no reply body was read.
     */
    public interface FragmentCallback {
        public void onTaskDone(String sResponse);
    }

    public AssignNewBarcode(Context context , String asset_id , String barcode , FragmentCallback mFragmentCallback)
    {
        this.context = context;
        this.mFragmentCallback = mFragmentCallback;
        this.asset_id = asset_id;
        this.barcode = barcode;
    }

    @Override
    protected String doInBackground(String... params) {
        //members data
        SharedPreferences prefs_log = context.getSharedPreferences("login_data", Context.MODE_PRIVATE);
        String member_key = prefs_log.getString("memberKey", null);
        String employeeID = prefs_log.getString("userCode", null);

        // get base url
        SharedPreferences prefs = context.getSharedPreferences("membership_data", Context.MODE_PRIVATE);
        String wsurl = prefs.getString("member_url_web_services", null);

        // The pairs are copied in order into a flat JSON object below, so these names are exactly
        // the JSON keys the endpoint receives.
        ArrayList<NameValuePair> nvp_array = new ArrayList<>();
        nvp_array.add(new BasicNameValuePair("member_key",member_key));
        nvp_array.add(new BasicNameValuePair("user_code", employeeID));
        nvp_array.add(new BasicNameValuePair("asset_id", asset_id));
        nvp_array.add(new BasicNameValuePair("barcode", barcode));

        // send the data to web services

        String resultJSON="";

        HttpClient httpClient = new DefaultHttpClient();
        // This sets only the 15-second connect timeout; reading the response is not limited here.
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 15000);
        JSONObject holder = new JSONObject();
        try {
            // The endpoint path is appended directly to the stored base URL, so that URL has to
            // end with a slash.
            HttpPost request = new HttpPost(wsurl+"hwServices/CISService.svc/AssetAssignBarcode");
            for (NameValuePair nvp : nvp_array) {
                holder.put(nvp.getName(), nvp.getValue());
            }
            // No charset is passed, so the body is encoded with the library's default charset
            // rather than the UTF-8 used by the work order tasks.
            StringEntity entity = new StringEntity(holder.toString());
            request.setEntity(entity);
            request.setHeader("Accept", "application/json");
            request.setHeader("Content-type", "application/json");
            HttpResponse response_ws = httpClient.execute(request);
            HttpEntity resEntity = response_ws.getEntity();
            if (resEntity != null) {
                // For example, a reply of {"ok":1} becomes {'TransferAsset':{"ok":1}}, so callers
                // find the payload under the TransferAsset key.
                resultJSON = RestClient.convertStreamToString(resEntity.getContent());
                resultJSON = "{'TransferAsset':"+resultJSON+"}";
            }
        } catch (JSONException | IOException e) { }

        // If a JSONException or IOException was caught, or the response had no entity, this is
        // still the empty string set before the request.
        return resultJSON;
    }
    protected void onPreExecute() {


    }
    @Override
    protected void onPostExecute(String result) {
            // The callback is optional; when none was given, the result is dropped.
            if(mFragmentCallback!=null){
                mFragmentCallback.onTaskDone(result);
            }
    }
}
