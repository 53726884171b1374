/*
 * Posts an asset's condition list and comments for a work order to the member's web service and
 * hands the raw reply to a caller-supplied callback. The constructor captures the values, and
 * onPreExecute shows a progress dialog on the UI thread. doInBackground then reads the member key,
 * user code and base URL from preferences, builds a JSON body and sends the POST on a worker
 * thread. Finally onPostExecute dismisses the dialog and invokes the callback. AsyncTask runs
 * these steps in that order, so the dialog always exists before it is dismissed.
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
public class SaveAssetCondition extends AsyncTask<String, Void, String> {

    Context context;
    private SaveConditionWorkCallback mFragmentCallback;
    private String member_key;
    private String wo_id;
    private String employee_id;
    private String _asset_code;
    private String user_code;
    private String _conditions;
    private String comments;
    private String module_code;
    private String task_complete_date;
    private ProgressDialog progressDialog;

    /**
     * Receives the unparsed response body as text; it is an empty string when no body was read.
     */
    public interface SaveConditionWorkCallback {
        void onSaveConditionDone(String s);
    }

    /**
     * Only the work order id, asset code, conditions, comments and callback come from the caller;
     * the member key and user code are read from preferences when the task runs.
     */
    public SaveAssetCondition(Context mContext, String wo_id, String asset_code, String condition, String _comments, SaveConditionWorkCallback fragmentCallback) {

        this.context = mContext;
        this.wo_id = wo_id;
        this._asset_code = asset_code;
        this.comments = _comments;
        this._conditions = condition;
        this.mFragmentCallback = fragmentCallback;

    }

    @Override
    protected void onPreExecute() {
        // The dialog is built from the constructor's context, so that context must be one a dialog
        // can attach to, such as an Activity.
        progressDialog = new ProgressDialog(this.context);
        progressDialog.show();
    }


    @Override
    protected String doInBackground(String... params) {


        // Mode 0 is private mode. A missing key gives null, and a null value later drops its key
        // from the JSON body, because JSONObject.put removes the mapping when the value is null.
        SharedPreferences loginInformation = this.context.getSharedPreferences("login_data", 0);
        String mKey = loginInformation.getString("memberKey", null);
        String uCode = loginInformation.getString("userCode", null);
        // retrieve the member specific url
        SharedPreferences membershipInfo = this.context.getSharedPreferences("membership_data", 0);
        String memberWebServiceUrl = membershipInfo.getString("member_url_web_services", null);


        String response = "";

        List<NameValuePair> apiParams = new ArrayList<NameValuePair>();
        apiParams.add(new BasicNameValuePair("member_key", mKey));
        apiParams.add(new BasicNameValuePair("so_wo_id", wo_id));
        apiParams.add(new BasicNameValuePair("asset_code", _asset_code));
        apiParams.add(new BasicNameValuePair("user_code", uCode));
        apiParams.add(new BasicNameValuePair("comments", comments));
        apiParams.add(new BasicNameValuePair("conditions_list", _conditions));


        HttpClient httpClient = new DefaultHttpClient();
        // This bounds only connection setup; the wait for the response is not limited by this
        // call.
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 15000); // 15 seconds
        JSONObject postData = new JSONObject();

        // The stored base URL is joined straight onto the path with no separator added, so it has
        // to end with a slash.
        HttpPost httppost = new HttpPost(memberWebServiceUrl + "hwServices/CISService.svc/saveConditionsByAssetListA");

        StringEntity se;
        try {
            for (NameValuePair nvp : apiParams) {
                // add the JSON objects and post
                postData.put(nvp.getName(), nvp.getValue());
            }

            // StringEntity without a charset encodes with HttpClient's default text charset,
            // ISO-8859-1.
            se = new StringEntity(postData.toString());
            httppost.setEntity(se);
            httppost.setHeader("Accept", "application/json");
            // These headers declare JSON both for the request body and for the reply the client
            // expects.
            httppost.setHeader("Content-type", "application/json");


            HttpResponse httpResponse = httpClient.execute(httppost);
            HttpEntity httpEntity = httpResponse.getEntity();
            if (httpEntity != null) {
                InputStream is = httpEntity.getContent();
                // The body is read for any HTTP status, so the callback has to tell success from
                // an error reply by its content.
                response = RestClient.convertStreamToString(is);
            }
        } catch (JSONException e) {
        } catch (IOException e) {
        }


        // If either exception is caught, response keeps its prior value, which is the empty string
        // unless the body had already been read.
        return response;
    }

    @Override
    protected void onPostExecute(String s) {
        // Back at UI Thread, Post data to UI Here
        progressDialog.dismiss();

        // The callback is optional; when it is null the task only dismisses the dialog.
        if (this.mFragmentCallback != null) {
            this.mFragmentCallback.onSaveConditionDone( s );
        }
    }

}
