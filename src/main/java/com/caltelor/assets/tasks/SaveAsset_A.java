/*
 * Submits edits to an existing asset's details to the member web service, wraps the reply under a
 * WorkOrder key and hands it to a callback. The constructor stores the asset fields.
 * doInBackground adds the member key and user code from preferences, fixes the mode to EDIT and
 * leaves out the manufacturer and class ids when they are empty, then POSTs the JSON.
 * onPostExecute runs on the UI thread and forwards the wrapped string. No progress dialog is
 * shown.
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
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class SaveAsset_A extends AsyncTask<String, Void, String> {

    Context context;
    ProgressDialog progressDialog;
    private FragmentCallback mFragmentCallback;

    private String asset_id;
    private String asset_code;
    private String asset_desc;
    private String mfg_id;
    private String model_no;
    private String serial_no;
    private String asset_class_id;
    private String parent_barcode_value;

    /**
     * onTaskDone receives either the wrapped reply or an empty string.
     */
    public interface FragmentCallback {
        void onTaskDone(String s);
    }

    /**
     * The parent barcode argument comes before the asset class id in this signature, and each is
     * stored in its own field, so callers must keep that order.
     */
    public SaveAsset_A(Context mContext, String asset_id, String assetcode, String assetdesc, String mfguid, String model_no, String serial_no, String parentasset_code, String assetclass_uid, FragmentCallback fragmentCallback) {

        this.context = mContext;
        this.mFragmentCallback = fragmentCallback;
        this.asset_id = asset_id;
        this.asset_code = assetcode;
        this.asset_desc = assetdesc;
        this.mfg_id = mfguid;
        this.model_no = model_no;
        this.serial_no = serial_no;
        this.asset_class_id = assetclass_uid;
        this.parent_barcode_value = parentasset_code;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected String doInBackground(String... params) {
        SharedPreferences loginInformation = this.context.getSharedPreferences("login_data", 0);
        String mKey = loginInformation.getString("memberKey", null);
        String employeeID = loginInformation.getString("employeeID", null);
        String uCode = loginInformation.getString("userCode", null);
        // retrieve the member specific url
        SharedPreferences membershipInfo = this.context.getSharedPreferences("membership_data", 0);
        String memberWebServiceUrl = membershipInfo.getString("member_url_web_services", null);

        String response = "";

        List<NameValuePair> api_params = new ArrayList<NameValuePair>();
        api_params.add(new BasicNameValuePair("member_key", mKey));
        api_params.add(new BasicNameValuePair("user_code", uCode));
        // The mode is fixed at EDIT; this task never sends any other mode value.
        api_params.add(new BasicNameValuePair("mode", "EDIT"));

        api_params.add(new BasicNameValuePair("asset_id", asset_id));
        api_params.add(new BasicNameValuePair("asset_code", asset_code));
        api_params.add(new BasicNameValuePair("asset_desc", asset_desc));

        // An empty manufacturer id is left out of the body: "" sends no mfg_id key, while "12"
        // sends "mfg_id":"12". A null value passes this test, but JSONObject.put then drops it as
        // well.
        if (!("".equals(mfg_id))){
            api_params.add(new BasicNameValuePair("mfg_id", mfg_id));
        };

        api_params.add(new BasicNameValuePair("model_no", model_no));
        api_params.add(new BasicNameValuePair("serial_no", serial_no));
        api_params.add(new BasicNameValuePair("parent_barcode_value", parent_barcode_value));

        // The same rule applies to the asset class id: an empty or null value means the key is
        // absent.
        if (!("".equals(asset_class_id))){
            api_params.add(new BasicNameValuePair("asset_class_id", asset_class_id));
        };

        HttpClient httpClient = new DefaultHttpClient();
        // Only connection setup is bounded by this value; the wait for the reply is not.
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 15000); // 15 seconds
        JSONObject post_data = new JSONObject();

        HttpPost httppost;
        // The stored base URL is joined to the path as is, so it needs a trailing slash.
        httppost = new HttpPost(memberWebServiceUrl + "hwServices/CISService.svc/EditAsset");

        StringEntity se;
        try {
            for (NameValuePair nvp : api_params) {
                // add the JSON objects and post
                post_data.put(nvp.getName(), nvp.getValue());
            }

            // The body is encoded as UTF-8, so non-Latin characters in the description or serial
            // survive.
            se = new StringEntity(post_data.toString(), "UTF-8");
            httppost.setEntity(se);
            httppost.setHeader("Accept", "application/json");
            httppost.setHeader("Content-type", "application/json");

            HttpResponse httpResponse = httpClient.execute(httppost);
            HttpEntity httpEntity = httpResponse.getEntity();
            if (httpEntity != null) {
                InputStream is = httpEntity.getContent();
                response = RestClient.convertStreamToString(is);
                // The reply is nested under a single-quoted key, which the lenient org.json parser
                // accepts. A reply {"ok":1} becomes {'WorkOrder':{"ok":1}}. The wrap happens only
                // when a body was read.
                response = "{'WorkOrder':" + response + "}";
            }
        } catch (JSONException e) {
        } catch (IOException e) {
        }

        // Either caught exception leaves response as it stood, so a failure before the body is
        // read gives the empty string.
        return response;
    }

    @Override
    protected void onPostExecute(String results) {

        // The callback is optional and is called on the UI thread.
        if (this.mFragmentCallback != null) {
           this.mFragmentCallback.onTaskDone(results);
        }

    }

}
