/*
 * Fetches the asset classes for a parent asset, filtered by a set of interface class ids, from the
 * GetAssetClassWithInterface endpoint while a progress dialog is shown. onPreExecute creates and
 * shows the dialog on the UI thread. doInBackground posts the member key, parent id and class ids
 * and returns the raw reply. onPostExecute dismisses the dialog before passing the reply to the
 * callback, so the context has to be one that can display a dialog.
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

public class GetAssetClassesInterface extends AsyncTask<String, Void, String> {
    private TaskGetAssetCallback mFragmentCallback;

    Context context;
    private ProgressDialog progressDialog;
    private String member_key;
    private String module_code;
    private String s_parent_asset_id;
    private String s_interface_asset_classes;


    /**
     * The class-id string is sent as a single value, without splitting; a null callback is
     * allowed.
     */
    public GetAssetClassesInterface(Context context, String s_interface_asset_classes, String s_parent_asset_id, TaskGetAssetCallback _mFragmentCallback) {
        this.context = context;

        this.s_interface_asset_classes = s_interface_asset_classes;
        this.s_parent_asset_id = s_parent_asset_id;
        mFragmentCallback = _mFragmentCallback;
    }

    @Override
    protected void onPreExecute() {
        // The dialog is created here, on the UI thread, just before the background work starts;
        // onPostExecute depends on it existing when it calls dismiss.
        progressDialog =  new ProgressDialog(context);
        progressDialog.show();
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

        ArrayList<NameValuePair> nvp_array = new ArrayList<>();
        nvp_array.add(new BasicNameValuePair("member_key",member_key));
        nvp_array.add(new BasicNameValuePair("parent_asset_id", s_parent_asset_id));
        // The parent id and the class-id string become two top-level JSON fields; a null for
        // either is left out of the body by put.
        nvp_array.add(new BasicNameValuePair("interface_asset_class_ids", s_interface_asset_classes));


        // send the data to web services

        String resultJSON="";

        HttpClient httpClient = new DefaultHttpClient();

        // Only connecting is limited, to 15 seconds; the response read has no timeout set here.
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 15000);
        JSONObject holder = new JSONObject();
        try {
            // The path is appended directly to the stored base URL, which therefore has to end
            // with a slash.
            HttpPost request = new HttpPost(wsurl+"hwServices/CISService.svc/GetAssetClassWithInterface");
            for (NameValuePair nvp : nvp_array) {
                holder.put(nvp.getName(), nvp.getValue());
            }

            StringEntity entity = new StringEntity(holder.toString());
            request.setEntity(entity);
            request.setHeader("Accept", "application/json");
            request.setHeader("Content-type", "application/json");
            HttpResponse response_ws = httpClient.execute(request);

            HttpEntity resEntity = response_ws.getEntity();
            if (resEntity != null) {
                // Unlike the lookup tasks, the reply text is returned as it arrives, without being
                // wrapped under a key.
                resultJSON = RestClient.convertStreamToString(resEntity.getContent());
            }

        } catch (JSONException | IOException e) { }

        // The result is empty when a JSONException or IOException was caught before the body was
        // read, or when the response had no entity.
        return resultJSON;
    }
    @Override
    protected void onPostExecute(String result) {
        // The dialog is dismissed before the callback check, so it closes even when no callback
        // was given.
        progressDialog.dismiss();

        if(mFragmentCallback!=null){
            mFragmentCallback.onTaskDone(result);
        }

    }

    /**
     * Receives the raw class-list reply on the UI thread after the dialog is dismissed.
     */
    public interface TaskGetAssetCallback{
        void onTaskDone(String response);
    }
}
