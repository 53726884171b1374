/*
 * Looks up assets by a single asset code. On a background thread it reads the member key, employee
 * id and service base URL from shared preferences and posts them with the code as a JSON body to
 * the same GetAssets endpoint the filtered search uses. On the UI thread it passes the raw
 * response text to the callback. Unlike the filtered search, no mode is sent and the request is
 * never skipped. A failure in building the body or in the network call gives an empty string.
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

public class GetAssetData_a extends AsyncTask<String, Void, String> {
    Context context;
    String DirtyAuthResult = "";
    private FragmentCallback mFragmentCallback;

    private String sStatusComment;
    private String sFacilityID;
    private String sLocationCode;
    private String sClassCode;
    private String sKeyWordSavedValue;
    private String sShowNotInspected;
    private String sAssetCode;


    ProgressDialog progressDialog;

    public GetAssetData_a(Context context, String sAssetCode,
                        FragmentCallback callback) {
        this.context = context;
        this.mFragmentCallback = callback;
        this.sAssetCode = sAssetCode;

    }

    @Override
    protected void onPreExecute() {

    }

    protected String doInBackground(String... arg0) {

        SharedPreferences spLoginDetails = context.getSharedPreferences("login_data", Context.MODE_PRIVATE);
        String sMemberKey = spLoginDetails.getString("memberKey", null);
        String sUserCode = spLoginDetails.getString("userCode", null);
        String sEmployeeID = spLoginDetails.getString("employeeID", null);

        SharedPreferences spMemberInfo = context.getSharedPreferences("membership_data", Context.MODE_PRIVATE);
        String sMemberInfo       =  spMemberInfo.getString("member_url_web_services", null);

        String url = "";
        url = sMemberInfo;

        String response = "";
        // The body has three keys: member_key, asset_code and employee_id. A null among them, such
        // as a missing preference, drops that key, because org.json's put removes a name mapped to
        // null.
        ArrayList<NameValuePair> loginparams = new ArrayList<NameValuePair>();
        loginparams.add(new BasicNameValuePair("member_key", sMemberKey));
        loginparams.add(new BasicNameValuePair("asset_code", sAssetCode));
        loginparams.add(new BasicNameValuePair("employee_id", sEmployeeID));
        HttpClient client = new DefaultHttpClient();
        // The 15000 ms limit bounds only establishing the connection.
        HttpConnectionParams.setConnectionTimeout(client.getParams(), 15000); // Timeout Limit
        HttpResponse responseGet;
        JSONObject json = new JSONObject();
        try {
            // The base URL from preferences is joined directly to the service path, so it must
            // already end with a separator.
            HttpPost post = new HttpPost(url
                    + "hwServices/CISService.svc/GetAssets");

            for (NameValuePair nvp : loginparams) {

                json.put(nvp.getName(), nvp.getValue());
            }
            post.setEntity(new StringEntity(json.toString()));
            post.setHeader("Accept", "application/json");
            post.setHeader("Content-type", "application/json");
            responseGet = client.execute(post);
            HttpEntity resEntityGet = responseGet.getEntity();
            // With no response entity the result stays "", the same value the callback sees after
            // a JSON or I/O exception, so an empty reply and a failure look alike to the caller.
            if (resEntityGet != null) {
                response = RestClient.convertStreamToString(resEntityGet
                        .getContent());

            }

        } catch (JSONException e) {
            // failures leave the response empty
        } catch (IOException e) {
        }

        return response;
    }

    @Override
    protected void onPostExecute(String response) {
        // Delivered on the UI thread after doInBackground returns; skipped when no callback was
        // supplied.
        if (mFragmentCallback != null) {
            mFragmentCallback.onTaskDone(response);
        }
    }


    public interface FragmentCallback {
        void onTaskDone(String response);
    }
}
