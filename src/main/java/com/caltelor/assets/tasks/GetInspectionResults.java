/*
 * Fetches the result history of one inspection with a GET request and hands the raw reply text to
 * a callback, without parsing or storing it. The constructor fixes the inspection id and the
 * callback. onPreExecute shows a progress dialog. doInBackground reads the member key and the
 * service base URL from preferences and builds the query string. onPostExecute dismisses the
 * dialog and forwards the string.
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
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.params.HttpConnectionParams;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * GetInspectionResults
 */
public class GetInspectionResults extends AsyncTask<String,Void,String> {

    Context context;
    ProgressDialog progressDialog;
    private FragmentCallback mFragmentCallback;
    String memberID;
    /**
     * Concatenated into the query string unchanged.
     */
    private String _InspectionID;

    public GetInspectionResults(Context context, String _InspectionID, FragmentCallback fragment) {
        this.context = context;
        this._InspectionID = _InspectionID;
        mFragmentCallback = fragment;

    }

    @Override
    protected void onPreExecute() {
        // Shown before the request and dismissed in onPostExecute whatever comes back.
        progressDialog = ProgressDialog.show(context, "", "fetching data" , true);
    }

    @Override
    protected String doInBackground(String... strings) {
        String responseServer = "";



        SharedPreferences prefs = context.getSharedPreferences("login_data",Context.MODE_PRIVATE);
        String auth = prefs.getString("memberKey", null);
        String userCode = prefs.getString("userCode", null);
        memberID = prefs.getString("memberID", null);

        SharedPreferences prefs2 = context.getSharedPreferences("membership_data",Context.MODE_PRIVATE);
        String url = prefs2.getString("member_url_web_services", null);

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("member_key", auth));
        params.add(new BasicNameValuePair("user_code", userCode));



        JSONObject json = new JSONObject();
        Map<String, String> responseHeaders = new HashMap<String, String>();
        HttpClient httpClient = new DefaultHttpClient();

        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 15000);
        //The timeout in milliseconds until a connection is established. The difference between this parameter and ConnectionManagerPNames.TIMEOUT is that this parameter has only impact when a new connection is being established, while ConnectionManagerPNames.TIMEOUT is used when obtaining a connection from the pool.


        try {

            // The member key and inspection id go out as query parameters rather than in a JSON
            // body. With key k and id 9, the path ends in
            // GetInspectionResultsHistory?member_key=k&inspection_id=9.
            String strUri = url + "HWGISSERVICE/Service1.svc/GetInspectionResultsHistory?member_key="+auth +"&inspection_id="+_InspectionID;
            HttpGet httpPost = new HttpGet(strUri);


            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-type", "application/json");

            //execute get
            HttpResponse response = httpClient.execute(httpPost);


            HttpEntity entity = response.getEntity();
            if (entity != null) {
                InputStream instream = entity.getContent();
                String result = RestClient.convertStreamToString(instream);
                // The body is returned as-is, not wrapped in an object as in the other tasks, so
                // the callback receives whatever shape the service sends.
                responseServer = result;
            }

        } catch (IOException e) {
            // Any IOException returns "", the same value as a reply with no entity.
            return "";
        }

        return responseServer;
    }
    @Override
    protected void onPostExecute(String s) {

        progressDialog.dismiss();
        if (mFragmentCallback != null) {
            // Receives "" after a network failure or a missing body, and otherwise the raw
            // response text.
            mFragmentCallback.onTaskDone(s);
        }

    }

    // must implement this in the parent fragment.
    public interface FragmentCallback {
        public void onTaskDone(String result);
    }

}
