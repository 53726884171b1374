/*
 * Runs a GIS asset query for a work order and reduces the server's reply to a single string.
 * doInBackground posts the member key, user code, request, request value and work-order id as JSON
 * to GetGISAssetQuery and wraps the reply under AssetList. onPostExecute parses that, takes
 * asset_list from the first array element and passes it to the callback. A failure along the way,
 * such as an empty reply, an empty array or a missing key, delivers the string "false" instead.
 */
package com.caltelor.assets.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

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
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetGISAssetQuery extends AsyncTask<String, Void, String> {

    Context context;
    private FragmentCallback mFragmentCallback;
    private String status;
    private String REQUEST, REQUEST_VALUE, WORKORDERID;

    String memberID;

    ProgressDialog progressDialog;

    /**
     * The three request values are passed through unchanged as request, request_value and wo_id; a
     * null one drops its key from the body.
     */
    public GetGISAssetQuery(Context context, String REQUEST, String REQUEST_VALUE, String WORKORDERID,
                                                      FragmentCallback callback) {
        this.context = context;
        this.REQUEST = REQUEST;
        this.REQUEST_VALUE = REQUEST_VALUE;
        this.WORKORDERID = WORKORDERID;
        this.mFragmentCallback = callback;

    }

    @Override
    protected void onPreExecute() {

    }

    protected String doInBackground(String... f_url) {

        String memberKey, userCode, strResponse = "";
        SharedPreferences spLoginDetails = context.getSharedPreferences("login_data", Context.MODE_PRIVATE);
        memberKey = spLoginDetails.getString("memberKey", null);
        userCode = spLoginDetails.getString("userCode", null);
        memberID = spLoginDetails.getString("memberID", null);

        SharedPreferences spMemberInfo = context.getSharedPreferences("membership_data", Context.MODE_PRIVATE);
        String sWsURL = spMemberInfo.getString("member_url_web_services", null);

        ArrayList<NameValuePair> loginparams = new ArrayList<NameValuePair>();
        loginparams.add(new BasicNameValuePair("member_key", memberKey));
        loginparams.add(new BasicNameValuePair("user_code", userCode));
        loginparams.add(new BasicNameValuePair("request", REQUEST));
        loginparams.add(new BasicNameValuePair("request_value", REQUEST_VALUE));
        loginparams.add(new BasicNameValuePair("wo_id", WORKORDERID));

        JSONObject json = new JSONObject();
        HashMap<String, String> params = new HashMap<String, String>();
        HttpClient client = new DefaultHttpClient();
        HttpConnectionParams.setConnectionTimeout(client.getParams(),
                15000); // Timeout Limit
        HttpResponse responseGet;
        try {
            HttpPost post = new HttpPost(sWsURL
                    + "hwServices/CISService.svc/GetGISAssetQuery");

            for (NameValuePair nvp : loginparams) {
                json.put(nvp.getName(), nvp.getValue());
            }
            post.setEntity(new StringEntity(json.toString()));
            post.setHeader("Accept", "application/json");
            post.setHeader("Content-type", "application/json");
            responseGet = client.execute(post);
            HttpEntity resEntityGet = responseGet.getEntity();
            if (resEntityGet != null) {

                strResponse = RestClient.convertStreamToString(resEntityGet
                        .getContent());

                // Wrapping makes the reply parseable as an object: a reply of [{"asset_list":"X"}]
                // becomes {'AssetList':[{"asset_list":"X"}]}, which onPostExecute reads back. A
                // failed or body-less call leaves "" unwrapped.
                strResponse = "{'AssetList':" + strResponse + "}";


            }

        } catch (JSONException e) {
            // failures leave the response empty
        } catch (IOException e) {
        }

        return strResponse;
    }

    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        // "false" is the fallback, returned for an empty result, a reply that is not JSON or lacks
        // an AssetList array, or a first element with no asset_list.
        String strAssetList = "false";
        try{

            // An empty result from a failed or body-less call skips parsing entirely and reports
            // "false".
            if (!"".equals(result)) {
                try {
                    Log.i("Read from server", result);
                    JSONObject jsonObject = new JSONObject(result);
                    JSONArray arrayWorkOrders = jsonObject
                            .getJSONArray("AssetList");
                    // Only the first element is read. An empty array makes getJSONObject(0) throw,
                    // which lands in the catch below.
                    JSONObject subObjArray = arrayWorkOrders.getJSONObject(0);
                    if (subObjArray.has("asset_list")) {
                        // For the traced reply above, the callback receives "X".
                        strAssetList = subObjArray.getString("asset_list");

                    }

                } catch (JSONException e) {
                    strAssetList = "false";
                }


            }
        } finally {
            if (mFragmentCallback != null) {
                mFragmentCallback.onTaskDone(strAssetList);
            }
        }

    }

    public interface FragmentCallback {
        void onTaskDone(String response);
    }
}
