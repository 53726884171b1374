/*
 * Fetches a filtered asset list from the member's web service on a background thread and hands the
 * raw response text to a callback on the UI thread. The constructor captures the search filters.
 * doInBackground reads the member key, employee id and service base URL from shared preferences,
 * builds a JSON body from the filters and posts it to the GetAssets endpoint. A keyword search
 * takes priority over a parent-asset search, and a request whose four main filters are all empty
 * strings is skipped. A JSON or I/O failure yields an empty string rather than an error.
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

public class GetAssetData extends AsyncTask<String, Void, String> {
    Context context;
    String DirtyAuthResult = "";
    private FragmentCallback mFragmentCallback;

    private String sStatusComment;
    private String sFacilityID;
    private String sLocationCode;
    private String sClassCode;
    private String sKeyWordSavedValue;
    private String sParentID;
    private String sShowNotInspected;

    ProgressDialog progressDialog;

    /**
     * Filters are stored as given, and blank and null act differently later: only an empty string
     * counts toward skipping the request, while a null simply drops its key from the body.
     */
    public GetAssetData(Context context, String sFacilityID,String sLocationCode,
                        String sClassCode,String sKeyWordSavedValue, String sShowNotInspected,
                        String sParentID,
                        FragmentCallback callback) {
        this.context = context;
        this.mFragmentCallback = callback;
        this.sFacilityID = sFacilityID;
        this.sLocationCode = sLocationCode;
        this.sClassCode =  sClassCode;
        this.sKeyWordSavedValue = sKeyWordSavedValue;
        this.sParentID = sParentID;
        this.sShowNotInspected =  sShowNotInspected;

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
        ArrayList<NameValuePair> loginparams = new ArrayList<NameValuePair>();
        loginparams.add(new BasicNameValuePair("member_key", sMemberKey));
        loginparams.add(new BasicNameValuePair("location_id", sLocationCode));
        loginparams.add(new BasicNameValuePair("facility_id", sFacilityID));
        loginparams.add(new BasicNameValuePair("employee_id", sEmployeeID));
        loginparams.add(new BasicNameValuePair("asset_class_id", sClassCode));
        loginparams.add(new BasicNameValuePair("parent_asset_id", sParentID));
        // A non-empty keyword wins, so with keyword "pump" and a parent id both set, the body
        // carries mode KEYWORD and asset_desc "pump" but no parent_id. PARENTANDASSET needs no
        // keyword and both parent and facility non-empty; otherwise no mode key is sent.
        if (sKeyWordSavedValue != null && !"".equals(sKeyWordSavedValue))
        {
            loginparams.add(new BasicNameValuePair("mode", "KEYWORD"));
            loginparams.add(new BasicNameValuePair("asset_desc",sKeyWordSavedValue));
        }
        else if(sParentID != null &&  !"".equals(sParentID) &&
                sFacilityID != null && !"".equals(sFacilityID))
        {
            loginparams.add(new BasicNameValuePair("mode", "PARENTANDASSET"));
            loginparams.add(new BasicNameValuePair("parent_id",sParentID));

        }
        // Any non-empty value, even "0", is sent as showNotInspected "1"; the flag's content is
        // not examined.
        if (sShowNotInspected !=null && !"".equals(sShowNotInspected)
                ) {
            loginparams.add(new BasicNameValuePair("showNotInspected","1"));
        }

        // Only exact empty strings match here, so a null in any of the four filters still sends
        // the request; when all four are "", the callback gets "" with no network call.
        if("".equals(sFacilityID) &&
                "".equals(sLocationCode) &&
                "".equals(sClassCode) &&
                "".equals(sKeyWordSavedValue)
                )
            return response;
        HttpClient client = new DefaultHttpClient();
        HttpConnectionParams.setConnectionTimeout(client.getParams(), 15000); // Timeout Limit
        HttpResponse responseGet;
        JSONObject json = new JSONObject();
        try {
            HttpPost post = new HttpPost(url
                    + "hwServices/CISService.svc/GetAssets");

            // Pairs are copied into the JSON object; org.json's put removes a key whose value is
            // null, so a missing preference or filter is left out of the body.
            for (NameValuePair nvp : loginparams) {

                json.put(nvp.getName(), nvp.getValue());
            }
            post.setEntity(new StringEntity(json.toString()));
            post.setHeader("Accept", "application/json");
            post.setHeader("Content-type", "application/json");
            responseGet = client.execute(post);
            HttpEntity resEntityGet = responseGet.getEntity();
            // A reply with no entity leaves the result as the empty string set earlier, the same
            // value a caught exception produces.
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
        // Runs on the UI thread; the null check lets the task run with no listener.
        if (mFragmentCallback != null) {
            mFragmentCallback.onTaskDone(response);
        }
    }


    public interface FragmentCallback {
        void onTaskDone(String response);
    }
}
