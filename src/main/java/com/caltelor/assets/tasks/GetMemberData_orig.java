/*
 * Posts a member data request, built from the preferences and the caller's request and filter, to
 * the MemberData endpoint and hands the raw reply to the caller's callback. Unlike GetMemberData
 * and GetMemberDataA, it targets MemberData rather than MemberDataA and returns the body exactly
 * as received, without a MemberDataList wrapper. doInBackground builds the JSON body and performs
 * the request. onPostExecute only forwards the text, and no dialog is shown.
 */
package com.caltelor.assets.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.caltelor.assets.util.RestClient;
import com.google.android.gms.maps.model.LatLng;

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

public class GetMemberData_orig extends AsyncTask<String, Void, String> {
    private String member_request;
    private String member_request_filter;
    Context context;
    private FragmentCallback mFragmentCallback;
    ProgressDialog progressDialog;
    private LatLng lLatLong;
    private double lLat;
    private double lLong;

    /**
     * Callers must implement this particular nested interface, not the same-shaped ones in the
     * other tasks.
     */
    public interface FragmentCallback {
        void onTaskDone(String msg);
    }
    /**
     * The request values are kept in fields and read only in doInBackground.
     */
    public GetMemberData_orig(Context c, String member_request, String member_request_filter, FragmentCallback callback) {
        context = c;
        mFragmentCallback = callback;
        this.member_request = member_request;
        this.member_request_filter = member_request_filter;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected String doInBackground(String... params) {
        String memberList = "";

        SharedPreferences loginData = this.context.getSharedPreferences("login_data", Context.MODE_PRIVATE);
        String memberKey = loginData.getString("memberKey", null);
        String userCode = loginData.getString("userCode", null);
        SharedPreferences membershipData = this.context.getSharedPreferences("membership_data", Context.MODE_PRIVATE);
        // The base URL must end with a separator, because the service path is appended directly.
        final String webServicesUrl = membershipData.getString("member_url_web_services", null);

        final ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("member_key", memberKey));
        nameValuePairs.add( new BasicNameValuePair("member_request", member_request) );
        nameValuePairs.add( new BasicNameValuePair("member_request_filter", member_request_filter) );
        // Null values, such as a missing preference, are removed from the body by JSONObject.put,
        // so those keys are not sent.
        nameValuePairs.add( new BasicNameValuePair("user_code", userCode) );

        HttpClient httpClient = new DefaultHttpClient();
        // This limits only connection setup, to 15000 ms.
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 15000); //Timeout Limit
        JSONObject jsonobj = new JSONObject();
        try
        {
            // This targets the MemberData endpoint, not the MemberDataA endpoint that the other
            // two member tasks use.
            HttpPost httpPost = new HttpPost( webServicesUrl + "hwServices/CISService.svc/MemberData");

            for( final NameValuePair param : nameValuePairs)
            {
                // This produces a flat body such as
                // {"member_key":"…","member_request":"…","member_request_filter":"…","user_code":"…"}.
                jsonobj.put(param.getName(), param.getValue());
            }
            httpPost.setEntity(new StringEntity(jsonobj.toString()));
            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-type", "application/json");

            final HttpResponse response = httpClient.execute(httpPost );
            final HttpEntity resEntity = response.getEntity();

            if (resEntity != null) {
                // The body is kept exactly as sent, with no MemberDataList wrapper, so a caller
                // parses whatever top-level form the service returns.
                memberList = RestClient.convertStreamToString(resEntity.getContent());
            }
        } catch ( final JSONException | IOException e ) {
        }
        // This stays empty after a caught error or when there is no entity.
        return memberList;
    }

    @Override
    protected void onPostExecute(final String result) {
        if (mFragmentCallback != null) {
            // The raw reply, or the empty string, goes to the callback unchanged.
            mFragmentCallback.onTaskDone(result);
        }
    }
}
