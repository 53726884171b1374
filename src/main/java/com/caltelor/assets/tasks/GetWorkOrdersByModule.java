/*
 * Fetches work orders for one asset and action from the GetWorkOrders web service while a progress
 * dialog covers the screen, then hands the raw reply text to a callback. onPreExecute shows the
 * dialog on the UI thread. doInBackground builds the JSON body from login_data, membership_data
 * and the constructor arguments and POSTs it. onPostExecute dismisses the dialog before calling
 * back. The reply is passed through unparsed, and any JSON or I/O failure becomes the empty
 * string.
 */
package com.caltelor.assets.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import androidx.fragment.app.FragmentActivity;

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

public class GetWorkOrdersByModule extends AsyncTask<String, Void, String> {

    /**
     * The activity serves as the window context for the ProgressDialog and as the source of the
     * preferences.
     */
    FragmentActivity mContext;
    String results;
    private String _asset_code;
    private String _action;
    private ProgressDialog progressDialog;

    private GetWorkOrdersFragmentCallback mFragmentCallback;

    /**
     * action comes before asset_code in the parameter order, which is the reverse of the order of
     * the JSON keys.
     */
    public GetWorkOrdersByModule(FragmentActivity mContext, String action, String asset_code, GetWorkOrdersFragmentCallback callback) {
        this.mContext = mContext;
        mFragmentCallback = callback;
        this._asset_code = asset_code;
        this._action = action;
    }

    public interface GetWorkOrdersFragmentCallback {
        // Our handler method that receive returned data
        public void onGetWorkTaskDone(String output);

    }

    @Override
    protected void onPreExecute() {
        // The dialog is built here, on the UI thread, and onPostExecute relies on this field being
        // set.
        progressDialog = new ProgressDialog(mContext);
        progressDialog.show();

    }

    @Override
    protected String doInBackground(String... uri) {

        String memberKey, employeeID;
        String response = "";

        SharedPreferences pref = mContext.getSharedPreferences("login_data", Context.MODE_PRIVATE);
        memberKey = pref.getString("memberKey", null);
        // This request identifies the user by employeeID, where the other tasks send userCode.
        employeeID = pref.getString("employeeID", null);


        SharedPreferences pref1 = mContext.getSharedPreferences("membership_data", Context.MODE_PRIVATE);
        String webServicesURL = pref1.getString("member_url_web_services", null);

        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();


        params.add(new BasicNameValuePair("member_key", memberKey));
        params.add(new BasicNameValuePair("employee_id", employeeID));
        params.add(new BasicNameValuePair("action", _action));
        // Null values are left out of the JSON body, because put removes a key whose value is
        // null.
        params.add(new BasicNameValuePair("asset_code", _asset_code));

        JSONObject jsonObj = new JSONObject();

        HttpClient client = new DefaultHttpClient();
        // Only the connect phase is limited, to 15000 ms.
        HttpConnectionParams.setConnectionTimeout(client.getParams(), 15000); //Timeout Limit

        try {
            HttpPost httpPost = new HttpPost(webServicesURL + "hwServices/CISService.svc/GetWorkOrders");

            for (NameValuePair nvp : params) {
                // For example {"member_key":"K","employee_id":"E","action":"A","asset_code":"C"}.
                jsonObj.put(nvp.getName(), nvp.getValue());
            }

            StringEntity se = new StringEntity(jsonObj.toString());
            httpPost.setEntity(se);
            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-type", "application/json");

            HttpResponse response1 = client.execute(httpPost);
            HttpEntity entity = response1.getEntity();

            if (entity != null) {
                // The reply is not wrapped, so the callback gets exactly the text the server sent.
                response = RestClient.convertStreamToString(entity.getContent());
            }
        } catch (JSONException | IOException e) {
        }

        // The result is never null; the empty string stands for a failure or an entity-less reply.
        return response;
    }

    @Override
    protected void onPostExecute(String dataString) {
        // The dialog is dismissed first, whether or not a callback is set.
        progressDialog.dismiss();
        if (this.mFragmentCallback != null) {
            // The callback has to treat the empty string as a failed request or as no data.
            mFragmentCallback.onGetWorkTaskDone(dataString);
        }

    }


}
