/*
 * Sends an edit of one asset's fields to the EditAsset web service and passes the reply, wrapped
 * in a WorkOrder object, to a callback. The constructor captures the asset values. doInBackground
 * adds the session values from login_data, the base URL from membership_data and the fixed mode
 * EDIT, then posts them as a flat JSON object. onPostExecute hands the text on unparsed, and the
 * empty string stands for a failed request.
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

public class SaveAsset extends AsyncTask<String, Void, String> {

    Context context;
    private FragmentCallback mFragmentCallback;
    /**
     * Captured once in the constructor and read on the worker thread in doInBackground.
     */
    private String asset_id, asset_code, asset_desc, mfg_id, model_no, serial_no, parent_barcode_value;
    ProgressDialog progressDialog;

    public SaveAsset(Context context,
                     String asset_id,
                     String asset_code,
                     String asset_desc,
                     String mfg_id,
                     String model_no,
                     String serial_no,
                     String parent_barcode_value,
                     FragmentCallback fragmentCallback) {
        this.context = context;
        this.mFragmentCallback = fragmentCallback;
        this.asset_id = asset_id;
        this.asset_code = asset_code;
        this.asset_desc = asset_desc;
        this.mfg_id = mfg_id;
        this.model_no = model_no;
        this.serial_no = serial_no;
        this.parent_barcode_value = parent_barcode_value;

    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected String doInBackground(String... uri) {

        String memberKey, employeeID, userCode;
        String response = "";

        // memberKey and userCode go into the body; a missing value is dropped from the JSON,
        // because put removes null keys.
        SharedPreferences ipref = context.getSharedPreferences("login_data", Context.MODE_PRIVATE);
        memberKey = ipref.getString("memberKey", null);
        employeeID = ipref.getString("employeeID", null);
        userCode = ipref.getString("userCode", null);


        SharedPreferences pref = context.getSharedPreferences("membership_data", Context.MODE_PRIVATE);
        // The base URL is joined directly to hwServices/..., so it must end with a slash.
        String webServicesURL = pref.getString("member_url_web_services", null);

        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();


        params.add(new BasicNameValuePair("member_key", memberKey));
        params.add(new BasicNameValuePair("user_code", userCode));
        // The mode is fixed, so this task never sends any mode value other than EDIT.
        params.add(new BasicNameValuePair("mode", "EDIT"));
        params.add(new BasicNameValuePair("asset_id", asset_id));
        params.add(new BasicNameValuePair("asset_code", asset_code));
        params.add(new BasicNameValuePair("asset_desc", asset_desc));
        // mfg_id is left out when it is the empty string. A null mfg_id passes this test, but put
        // then drops the null, so it is left out as well. Any other value, such as "12", is sent
        // as "mfg_id":"12".
        if("".equals(this.mfg_id)==false) {
            params.add(new BasicNameValuePair("mfg_id", this.mfg_id));
        }
        params.add(new BasicNameValuePair("model_no", model_no));
        params.add(new BasicNameValuePair("serial_no", serial_no));
        // parent_barcode_value is sent as given, with no empty-string check, unlike mfg_id.
        params.add(new BasicNameValuePair("parent_barcode_value", parent_barcode_value));


        JSONObject jsonObj = new JSONObject();

        HttpClient client = new DefaultHttpClient();
        // Connecting is limited to 15000 ms; the wait for the reply is not limited here.
        HttpConnectionParams.setConnectionTimeout(client.getParams(), 15000); //Timeout Limit

        try {
            HttpPost httpPost = new HttpPost(webServicesURL + "hwServices/CISService.svc/EditAsset");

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
                // A reply R becomes {'WorkOrder':R}, so the callback must parse the single-quoted
                // wrapper to reach the server's data.
                response = "{'WorkOrder':" + response + "}";
            }
        } catch (JSONException | IOException e) {
        }

        // The result is never null: an exception or a missing entity leaves the empty string.
        return response;
    }

    @Override
    protected void onPostExecute(String dataString) {
        if (this.mFragmentCallback != null) {
            // The callback runs on the UI thread; a null callback means the result is dropped.
            mFragmentCallback.onTaskDone(dataString);
        }
    }

    public interface FragmentCallback {
        // Our handler method that receive returned data
        public void onTaskDone(String output);

    }
}
