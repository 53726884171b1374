/*
 * Sends an asset's condition list, comments, rating and two position values for a work order to
 * the same save path used by the conditions-only task, then returns the raw reply to a callback.
 * AsyncTask runs the steps in order. onPreExecute shows a progress dialog, and doInBackground
 * reads the member key, user code and base URL from preferences and POSTs a JSON body.
 * onPostExecute then dismisses the dialog and passes the reply on. The rating and position strings
 * are forwarded exactly as given, with no parsing or range check.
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
public class SaveAssetConditionAndRating extends AsyncTask<String, Void, String> {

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
    private String _asset_rating;
    private String _top;
    private String _left;

    /**
     * Gets the reply body as text; the string is empty when nothing was read.
     */
    public interface SaveConditionWorkCallback {
        void onSaveConditionDone(String s);
    }

    /**
     * Rating, top and left are kept as strings and reach the JSON body unchanged; for example, a
     * top of "120" is sent as "top":"120".
     */
    public SaveAssetConditionAndRating(Context mContext, String wo_id, String asset_code, String condition, String _comments, String asset_rating, String top, String left, SaveConditionWorkCallback fragmentCallback) {

        this.context = mContext;
        this.wo_id = wo_id;
        this._asset_code = asset_code;
        this.comments = _comments;
        this._conditions = condition;
        this.mFragmentCallback = fragmentCallback;
        this._asset_rating = asset_rating;
        this._top = top;
        this._left = left;

    }

    @Override
    protected void onPreExecute() {
        // The dialog uses the constructor's context, which therefore must be able to host a
        // dialog, such as an Activity.
        progressDialog = new ProgressDialog(this.context);
        progressDialog.show();
    }


    @Override
    protected String doInBackground(String... params) {


        // Mode 0 is private mode. Missing keys yield null, and JSONObject.put drops any key whose
        // value is null, so such fields are simply absent from the body.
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

        // These three extra keys are what set this request apart from the conditions-only save
        // sent to the same path.
        apiParams.add(new BasicNameValuePair("asset_rating", _asset_rating));
        apiParams.add(new BasicNameValuePair("top", _top));
        apiParams.add(new BasicNameValuePair("left", _left));





        HttpClient httpClient = new DefaultHttpClient();
        // This bounds only the time to open the connection, not the wait for the reply.
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 15000); // 15 seconds
        JSONObject postData = new JSONObject();

        // The base URL from preferences is concatenated directly with the path, so it must end
        // with a slash.
        HttpPost httppost = new HttpPost(memberWebServiceUrl + "hwServices/CISService.svc/saveConditionsByAssetListA");

        StringEntity se;
        try {
            for (NameValuePair nvp : apiParams) {
                // add the JSON objects and post
                postData.put(nvp.getName(), nvp.getValue());
            }

            // Encoding the body as UTF-8 keeps non-Latin characters in comments intact.
            se = new StringEntity(postData.toString(), "UTF-8");
            httppost.setEntity(se);
            httppost.setHeader("Accept", "application/json");
            httppost.setHeader("Content-type", "application/json");


            HttpResponse httpResponse = httpClient.execute(httppost);
            HttpEntity httpEntity = httpResponse.getEntity();
            if (httpEntity != null) {
                InputStream is = httpEntity.getContent();
                // The body is taken whatever the HTTP status, so an error reply reaches the
                // callback as ordinary text.
                response = RestClient.convertStreamToString(is);
            }
        } catch (JSONException e) {
        } catch (IOException e) {
        }


        // After a caught exception the result is the empty string, unless the body had already
        // been read into response.
        return response;
    }

    @Override
    protected void onPostExecute(String s) {
        // Back at UI Thread, Post data to UI Here
        progressDialog.dismiss();

        // A null callback is allowed; the dialog is still dismissed above.
        if (this.mFragmentCallback != null) {
            this.mFragmentCallback.onSaveConditionDone( s );
        }
    }

}
