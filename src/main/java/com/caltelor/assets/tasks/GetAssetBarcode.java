/*
 * Looks up the asset linked to a scanned barcode. The barcode is posted with the member key and
 * user code to the service's GetAssetBarcode endpoint on a background thread, and the reply,
 * wrapped under an Asset key, goes to the callback on the UI thread. Credentials come from the
 * "login_data" preferences and the base URL from "membership_data"; the result is empty when the
 * request fails or the response has no body.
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

public class GetAssetBarcode extends AsyncTask<String, Void, String> {
    private FragmentCallback mFragmentCallback;

    Context context;
    ProgressDialog progressDialog;
    private String job_type_id;
    private String task_id;
    private String crew_id;
    private String problem;
    private String sStatusComment;
    private String facility_id;
    private String barcode_code;

    public interface FragmentCallback {
        public void onTaskDone(String sResponse);
    }

    /**
     * barcode_code is sent unchanged as the barcode field; a null value would be omitted from the
     * JSON body, because put removes null values.
     */
    public GetAssetBarcode(Context context , String barcode_code , FragmentCallback mFragmentCallback)
    {
        this.context = context;
        this.mFragmentCallback = mFragmentCallback;
        this.barcode_code = barcode_code;
    }

    @Override
    protected String doInBackground(String... params) {
        //members data
        SharedPreferences prefs_log = context.getSharedPreferences("login_data", Context.MODE_PRIVATE);
        String member_key = prefs_log.getString("memberKey", null);
        // The userCode preference is sent as user_code, matching AssignNewBarcode rather than the
        // employeeID key used by the work order tasks.
        String employeeID = prefs_log.getString("userCode", null);

        // get base url
        SharedPreferences prefs = context.getSharedPreferences("membership_data", Context.MODE_PRIVATE);
        String wsurl = prefs.getString("member_url_web_services", null);


        ArrayList<NameValuePair> nvp_array = new ArrayList<>();
        nvp_array.add(new BasicNameValuePair("member_key",member_key));
        nvp_array.add(new BasicNameValuePair("user_code", employeeID));
        nvp_array.add(new BasicNameValuePair("barcode", barcode_code));


        // send the data to web services

        String resultJSON="";

        HttpClient httpClient = new DefaultHttpClient();

        // Only the connection attempt is given a 15-second limit.
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 15000);
        JSONObject holder = new JSONObject();
        try {
            // The endpoint path is appended directly to the stored base URL, so that URL needs a
            // trailing slash.
            HttpPost request = new HttpPost(wsurl+"hwServices/CISService.svc/GetAssetBarcode");
            for (NameValuePair nvp : nvp_array) {
                holder.put(nvp.getName(), nvp.getValue());
            }

            // No charset is given, so the body uses the library's default encoding rather than
            // UTF-8.
            StringEntity entity = new StringEntity(holder.toString());
            request.setEntity(entity);
            request.setHeader("Accept", "application/json");
            request.setHeader("Content-type", "application/json");
            HttpResponse response_ws = httpClient.execute(request);

            HttpEntity resEntity = response_ws.getEntity();
            if (resEntity != null) {
                resultJSON = RestClient.convertStreamToString(resEntity.getContent());
                // For example, a reply of {"AssetID":5} becomes {'Asset':{"AssetID":5}}, so
                // callers read the asset under the Asset key.
                resultJSON = "{'Asset':"+resultJSON+"}";
            }

        } catch (JSONException | IOException e) { }

        // This stays the empty string when an exception was caught before the body was read, or
        // when no entity came back.
        return resultJSON;
    }
    protected void onPreExecute() {


    }
    @Override
    protected void onPostExecute(String result) {
        // Without a callback, the lookup result is discarded.
        if(mFragmentCallback!=null){
            mFragmentCallback.onTaskDone(result);
        }
    }
}
