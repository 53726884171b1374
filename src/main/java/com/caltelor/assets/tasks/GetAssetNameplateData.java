/*
 * Requests nameplate data for one asset and asset class from the GetNamePlateData service on a
 * background thread, then passes the unmodified response text to the callback on the UI thread.
 * Credentials and the service base URL come from shared preferences. Unlike the neighbouring
 * tasks, a failure or a reply without a body is reported as null, not as an empty string, so the
 * callback must handle null.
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
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GetAssetNameplateData extends AsyncTask<String, Void, String> {
    Context context;
    private FragmentCallback mFragmentCallback;
    String asset_id,asset_class_id;

    /**
     * Ids are kept as strings and sent exactly as given; a null id drops its key from the JSON
     * body.
     */
    public GetAssetNameplateData(Context context,String asset_id,
                                 String asset_class_id,
                                 FragmentCallback callback) {
        this.context = context;
        this.asset_id = asset_id;
        this.asset_class_id =  asset_class_id;
        this.mFragmentCallback = callback;
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected String doInBackground(String... uri) {

        HttpClient client = new DefaultHttpClient();
        HttpConnectionParams.setConnectionTimeout(client.getParams(), 15000); // Timeout Limit
        HttpResponse responseGet;
        JSONObject json = new JSONObject();

        SharedPreferences spLoginDetails = context.getSharedPreferences("login_data", Context.MODE_PRIVATE);
        String sMemberKey = spLoginDetails.getString("memberKey", null);
        String sUserCode = spLoginDetails.getString("userCode", null);

        SharedPreferences spMemberInfo = context.getSharedPreferences("membership_data", Context.MODE_PRIVATE);
        String sWsURL = spMemberInfo.getString("member_url_web_services", null);

        ArrayList<NameValuePair> loginparams = new ArrayList<NameValuePair>();
        loginparams.add(new BasicNameValuePair("member_key", sMemberKey));
        loginparams.add(new BasicNameValuePair("asset_id", asset_id));
        loginparams.add(new BasicNameValuePair("asset_class_id", asset_class_id));

        // Starting from null rather than "" is what makes a failed or body-less call reach the
        // callback as null.
        String response = null;
        try {
            // The stored base URL is concatenated directly with the service path, so it must end
            // with a separator.
            HttpPost post = new HttpPost(sWsURL
                    + "hwServices/CISService.svc/GetNamePlateData");

            for (NameValuePair nvp : loginparams) {

                json.put(nvp.getName(), nvp.getValue());
            }
            post.setEntity(new StringEntity(json.toString()));
            post.setHeader("Accept", "application/json");
            post.setHeader("Content-type", "application/json");
            responseGet = client.execute(post);
            HttpEntity resEntityGet = responseGet.getEntity();
            if (resEntityGet != null) {
                response = RestClient.convertStreamToString(resEntityGet
                        .getContent());

                // The bare array is handed on; hwmNamePlateData wraps it itself.

            }
        } catch (JSONException e) {
            // failures leave the response null
        } catch (IOException e) {
        }

        return response;
    }

    protected void onPostExecute(String result) {

        // There is no @Override on this method, but its signature matches AsyncTask's, so it still
        // runs on the UI thread with the value doInBackground returned.
        if (mFragmentCallback != null) {
            mFragmentCallback.onTaskDone(result);
        }

    }

    public interface FragmentCallback {
        void onTaskDone(String response);
    }

}
