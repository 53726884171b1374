/*
 * Posts a vendor code and name, together with the member key and user code from preferences, to
 * the SaveVendor service, and passes the reply to a callback wrapped under a Results key. The
 * constructor stores the values. doInBackground builds and sends the JSON body on a worker thread,
 * and onPostExecute forwards the result on the UI thread. No progress dialog is shown.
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
public class SaveVendor extends AsyncTask<String, Void, String> {

    Context context;
    ProgressDialog progressDialog;
    private FragmentCallback mFragmentCallback;

    private String mfg_code;
    private String mfg_name;

    /**
     * Receives the wrapped reply, or an empty string when no body was read.
     */
    public interface FragmentCallback {
        void onTaskDone(String s);
    }

    /**
     * The vendor code and name are kept in the mfg_ fields and are sent as vendor_code and
     * vendor_name.
     */
    public SaveVendor(Context mContext, String vendorcode, String vendorname, FragmentCallback fragmentCallback) {

        this.context = mContext;
        this.mFragmentCallback = fragmentCallback;
        this.mfg_code = vendorcode;
        this.mfg_name = vendorname;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected String doInBackground(String... params) {
        // Mode 0 is private mode; keys that are missing give null, and JSONObject.put leaves null
        // values out of the body.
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
        api_params.add(new BasicNameValuePair("vendor_code", mfg_code));
        api_params.add(new BasicNameValuePair("vendor_name", mfg_name));

        HttpClient httpClient = new DefaultHttpClient();
        // This limits only how long connecting may take.
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 15000); // 15 seconds
        JSONObject post_data = new JSONObject();

        HttpPost httppost;
        // The base URL is concatenated with the path unchanged, so it must end with a slash.
        httppost = new HttpPost(memberWebServiceUrl + "hwServices/CISService.svc/SaveVendor");

        StringEntity se;
        try {
            for (NameValuePair nvp : api_params) {
                // add the JSON objects and post
                post_data.put(nvp.getName(), nvp.getValue());
            }

            // Without a charset argument StringEntity uses HttpClient's default, ISO-8859-1.
            se = new StringEntity(post_data.toString());
            httppost.setEntity(se);
            httppost.setHeader("Accept", "application/json");
            httppost.setHeader("Content-type", "application/json");

            HttpResponse httpResponse = httpClient.execute(httppost);
            HttpEntity httpEntity = httpResponse.getEntity();
            if (httpEntity != null) {
                InputStream is = httpEntity.getContent();
                response = RestClient.convertStreamToString(is);
                // The reply is nested under a single-quoted key that org.json's lenient parser
                // reads; a reply of true becomes {'Results':true}.
                response = "{'Results':" + response + "}";
            }
        } catch (JSONException e) {
        } catch (IOException e) {
        }

        // On a caught exception the method returns the empty string, unless the body was already
        // read.
        return response;
    }

    @Override
    protected void onPostExecute(String results) {

        // A null callback is allowed, and the result is then dropped.
        if (this.mFragmentCallback != null) {
           this.mFragmentCallback.onTaskDone(results);
        }

    }

}
