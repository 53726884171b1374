/*
 * Requests member data for a given request name and filter from the web service and hands the
 * reply text to the caller's callback. doInBackground reads the member key, user code and base URL
 * from preferences, posts them with the two request values as one JSON object, and wraps the
 * returned body under a MemberDataList key. onPostExecute forwards that string unparsed, and no
 * dialog is shown. The GetMemberDataA task sends the same request to the same endpoint, plus a
 * rec_source value.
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
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/*********************************************************************
 *  gets Member Data from the web service
 *
 *
 **/
public class GetMemberData extends AsyncTask<String, Void, String> {
    Context context;
    private String member_request;
    private String member_request_filter;
    private String asset_class_id_a;
    private FragmentCallback mFragmentCallback;
    ProgressDialog progressDialog;
    String memberID;
    /**
     * This is a separate nested type, so a caller of this task must implement
     * GetMemberData.FragmentCallback specifically.
     */
    public interface FragmentCallback {
        void onTaskDone(String msg);
    }
    /**
     * The request and filter are stored and sent verbatim as member_request and
     * member_request_filter.
     */
    public GetMemberData(Context c, String request, String request_filter, FragmentCallback callback) {
        context = c;
        member_request = request;
        member_request_filter = request_filter;
        mFragmentCallback = callback;
    }

    /**
     * Nothing runs before the request, so the task does not block the screen.
     */
    @Override
    protected void onPreExecute()
    {
    }

    @Override
    protected String doInBackground(String... params) {
        String memberList = "";

        SharedPreferences loginData = this.context.getSharedPreferences("login_data", Context.MODE_PRIVATE);
        String memberKey = loginData.getString("memberKey", null);
        String userCode = loginData.getString("userCode", null);

         SharedPreferences membershipData = this.context.getSharedPreferences("membership_data", Context.MODE_PRIVATE);
         // The stored base URL must end with a separator, because the service path is appended
         // directly.
         String webServicesUrl = membershipData.getString("member_url_web_services", null);

        final ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("member_key", memberKey));
        nameValuePairs.add( new BasicNameValuePair( "member_request", member_request ) );
        // A null request or filter is dropped from the body, because JSONObject.put removes keys
        // whose value is null.
        nameValuePairs.add( new BasicNameValuePair( "member_request_filter", member_request_filter ) );
        nameValuePairs.add(new BasicNameValuePair("user_code", userCode));


        JSONObject jsonobj = new JSONObject();
        HashMap<String, String> headers = new HashMap<>();
        HttpClient httpClient = new DefaultHttpClient();
        // This limits connection setup only, to 15000 ms.
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 15000); //Timeout Limit

        try {
            // This posts to the MemberDataA endpoint, the same one GetMemberDataA uses, but this
            // body carries no rec_source.
            HttpPost httpPost = new HttpPost( webServicesUrl + "hwServices/CISService.svc/MemberDataA");

            for( final NameValuePair param : nameValuePairs)
            {
                // The body is a flat object, for example
                // {"member_key":"…","member_request":"…","member_request_filter":"…","user_code":"…"}.
                jsonobj.put(param.getName(), param.getValue());
            }
            httpPost.setEntity(new StringEntity(jsonobj.toString()));

            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-type", "application/json");

            HttpResponse response = httpClient.execute(httpPost);
            HttpEntity resEntity = response.getEntity();

            if (resEntity != null) {
                memberList = RestClient.convertStreamToString(resEntity.getContent());
                // Wrapping under MemberDataList gives the caller one JSON object to parse, with
                // the single-quoted key accepted by org.json. For example, [{…}] becomes
                // {'MemberDataList':[{…}]}.
                memberList = "{'MemberDataList':" + memberList + "}";
            }
        } catch (JSONException | IOException e) {
        }


        // This stays empty after a caught error or when the response has no entity.
        return memberList;
    }

    @Override
    protected void onPostExecute(final String result)
    {
        if (mFragmentCallback != null) {
            // The callback receives the raw string and must cope with the empty string as well as
            // the wrapped reply.
            mFragmentCallback.onTaskDone(result);
        }
    }
}
