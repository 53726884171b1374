/*
 * Asks the web service for the map type, using the member key and user code stored in preferences,
 * and hands the reply text straight to the caller's callback. doInBackground builds a flat JSON
 * body, posts it, and wraps the returned body under a MapType key. onPostExecute does no parsing,
 * so the caller receives either that wrapped text or an empty string. No progress dialog is shown
 * while the request runs.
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

public class GetMapType extends AsyncTask<String, Void, String> {
    Context context;
    private FragmentCallback mFragmentCallback;
    /**
     * Callers implement this nested interface, not the same-named ones in the other tasks.
     */
    public interface FragmentCallback {
        void onTaskDone(String msg);
    }
    private String sStatusComment;
    ProgressDialog progressDialog;

    public GetMapType(Context c, FragmentCallback callback) {
        context = c;
        mFragmentCallback = callback;
    }

    /**
     * Nothing runs before the request, so the task works without blocking the screen.
     */
    @Override
    protected void onPreExecute() {
    }

    @Override
    protected String doInBackground(String... params) {
        String mapResponse = "";
        SharedPreferences loginData = this.context.getSharedPreferences("login_data", Context.MODE_PRIVATE);
        String memberKey = loginData.getString("memberKey", null);
        String userCode = loginData.getString("userCode", null);
        SharedPreferences membershipData = this.context.getSharedPreferences("membership_data", Context.MODE_PRIVATE);
        // The base URL is concatenated directly with the service path, so the stored value must
        // end with a separator.
        String webServicesUrl = membershipData.getString("member_url_web_services", null);

        final ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("member_key", memberKey));
        // The user code goes out under the key user_id, whereas the other tasks in this package
        // send it as user_code.
        nameValuePairs.add(new BasicNameValuePair("user_id", userCode));


        HttpClient httpClient = new DefaultHttpClient();
        // Only connection setup is limited, to 15000 ms.
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 15000); //Timeout Limit
        JSONObject jsonobj = new JSONObject();

        try
        {
            HttpPost httpPost = new HttpPost( webServicesUrl + "hwServices/CISService.svc/GetMapType");

            for( final NameValuePair param : nameValuePairs)
            {
                // Preference values that are null are dropped from the body by JSONObject.put, so
                // the JSON can carry fewer than two keys.
                jsonobj.put(param.getName(), param.getValue());
            }
            httpPost.setEntity(new StringEntity(jsonobj.toString()));

            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-type", "application/json");

            HttpResponse response = httpClient.execute(httpPost);
            HttpEntity resEntity = response.getEntity();

            if (resEntity != null) {
                mapResponse = RestClient.convertStreamToString(resEntity.getContent());
                // The raw reply is wrapped so the caller can read it as one JSON object under
                // MapType. A reply of {…} becomes {'MapType':{…}}, with the single-quoted key
                // accepted by org.json.
                mapResponse = "{'MapType':" + mapResponse + "}";
            }
        } catch (JSONException | IOException e ) {
        }
        // This is empty after a caught network or JSON error, or when the response has no entity.
        return mapResponse;
    }

    @Override
    protected void onPostExecute(final String result) {
        if (mFragmentCallback != null) {
                // The result is passed through unparsed, so the callback must handle both the
                // wrapped text and the empty string.
                mFragmentCallback.onTaskDone(result);
        }
    }

}
