/*
 * Looks up an asset by its code through the member web service's GetAssets operation.
 * doInBackground combines the stored member key with the asset code in a JSON body and POSTs it on
 * a worker thread. The reply text becomes the task result. Because onPostExecute is empty, callers
 * obtain that result through get().
 */
package com.caltelor.assets.tasks;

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
public class TaskGetAssetInfo extends AsyncTask<String, Void, String> {

    Context context;
    private String member_key;
    private String asset_code;
    private String module_code;

    public interface GetJSONListener {
        void onRemoteCallComplete(String jsonFromNet);
    }

    /**
     * Only the asset code comes from the caller; the member key is read from preferences when the
     * task runs.
     */
    public TaskGetAssetInfo(Context mContext, String asset_code) {

        this.context = mContext;
        this.asset_code = asset_code;

    }

    @Override
    protected void onPreExecute() {
    }


    @Override
    protected String doInBackground(String... params) {


        // Mode 0 is private mode, and a missing member key yields null.
        SharedPreferences loginInformation = this.context.getSharedPreferences("login_data", 0);
        String mKey = loginInformation.getString("memberKey", null);
        String uCode = loginInformation.getString("userCode", null);
        // retrieve the member specific url
        SharedPreferences membershipInfo = this.context.getSharedPreferences("membership_data", 0);
        String memberWebServiceUrl = membershipInfo.getString("member_url_web_services", null);


        String response = "";

        List<NameValuePair> apiParams = new ArrayList<NameValuePair>();
        apiParams.add(new BasicNameValuePair("member_key", mKey));
        // These two keys make up the whole request; a null member key leaves only asset_code in
        // the body.
        apiParams.add(new BasicNameValuePair("asset_code", asset_code));


        HttpClient httpClient = new DefaultHttpClient();
        // This bounds connection setup only.
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 15000); // 15 seconds
        JSONObject postData = new JSONObject();

        // The stored base URL is concatenated straight onto the path, so it needs a trailing
        // slash.
        HttpPost httppost = new HttpPost(memberWebServiceUrl + "hwServices/CISService.svc/GetAssets");

        StringEntity se;
        try {
            for (NameValuePair nvp : apiParams) {
                // add the JSON objects and post
                postData.put(nvp.getName(), nvp.getValue());
            }

            // Without a charset StringEntity encodes in ISO-8859-1, so the asset code is sent in
            // that encoding.
            se = new StringEntity(postData.toString());
            httppost.setEntity(se);
            httppost.setHeader("Accept", "application/json");
            httppost.setHeader("Content-type", "application/json");


            HttpResponse httpResponse = httpClient.execute(httppost);
            HttpEntity httpEntity = httpResponse.getEntity();
            if (httpEntity != null) {
                InputStream is = httpEntity.getContent();
                // Any HTTP status yields its body here, so the caller must judge success from the
                // content.
                response = RestClient.convertStreamToString(is);
            }
        } catch (JSONException e) {
        } catch (IOException e) {
        }


        // A caught exception leaves the empty string as the result, unless the body was already
        // read.
        return response;
    }

    /**
     * The result is not delivered on the UI thread; it is available only through get().
     */
    @Override
    protected void onPostExecute(String s) {
    }

}
