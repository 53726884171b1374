/*
 * Sends a work order's status code, comments and condition list to the member web service's
 * work-order update operation. The constructor stores the work order id, module code, status,
 * comments and conditions. doInBackground adds the member key and user code from preferences,
 * builds a JSON body and POSTs it on a worker thread. onPostExecute does nothing, so the reply
 * string is reachable only through the task's get() method.
 */
package com.caltelor.assets.tasks;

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
public class TaskCloseUpdateWork extends AsyncTask<String, Void, String> {

    Context context;
    private String member_key;
    private String wo_id;
    private String employee_id;
    private String user_code;
    private String so_wo_status_code;
    private String conditions;
    private String comments;
    private String module_code;
    private String task_complete_date;

    public interface GetJSONListener {
        void onRemoteCallComplete(String jsonFromNet);
    }

    /**
     * The arguments map to the body keys wo_id, module_code, so_wo_status_code, comments and
     * conditions_list, with the status placed before the comments.
     */
    public TaskCloseUpdateWork(Context mContext, String wo_id, String module_code, String wo_status,  String comments, String workorder_conditions) {

        this.context = mContext;
        this.wo_id = wo_id;
        this.module_code = module_code;
        this.so_wo_status_code = wo_status;

        this.comments = comments;
        this.conditions = workorder_conditions;
    }

    @Override
    protected void onPreExecute() {
    }


    @Override
    protected String doInBackground(String... params) {


        // Mode 0 is private mode; missing keys give null, and those entries are dropped from the
        // body by JSONObject.put.
        SharedPreferences loginInformation = this.context.getSharedPreferences("login_data", 0);
        String mKey = loginInformation.getString("memberKey", null);
        String uCode = loginInformation.getString("userCode", null);
        // retrieve the member specific url
        SharedPreferences membershipInfo = this.context.getSharedPreferences("membership_data", 0);
        String memberWebServiceUrl = membershipInfo.getString("member_url_web_services", null);


        String response = "";

        List<NameValuePair> apiParams = new ArrayList<NameValuePair>();
        apiParams.add(new BasicNameValuePair("member_key", mKey));
        // This endpoint takes the id as wo_id, whereas the asset condition saves send it as
        // so_wo_id.
        apiParams.add(new BasicNameValuePair("wo_id", wo_id));
        apiParams.add(new BasicNameValuePair("module_code", module_code));
        apiParams.add(new BasicNameValuePair("user_code", uCode));
        apiParams.add(new BasicNameValuePair("so_wo_status_code", so_wo_status_code));
        apiParams.add(new BasicNameValuePair("comments", comments));
        apiParams.add(new BasicNameValuePair("conditions_list", conditions));




        HttpClient httpClient = new DefaultHttpClient();
        // Only the time to connect is capped here.
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 15000); // 15 seconds
        JSONObject postData = new JSONObject();

        // The base URL from preferences is joined directly with the path, so it must end with a
        // slash.
        HttpPost httppost = new HttpPost(memberWebServiceUrl + "hwServices/CISService.svc/UpdateWorkOrderDetail");

        StringEntity se;
        try {
            for (NameValuePair nvp : apiParams) {
                // add the JSON objects and post
                postData.put(nvp.getName(), nvp.getValue());
            }

            // The one-argument StringEntity encodes the body in ISO-8859-1, HttpClient's default.
            se = new StringEntity(postData.toString());
            httppost.setEntity(se);
            httppost.setHeader("Accept", "application/json");
            httppost.setHeader("Content-type", "application/json");


            HttpResponse httpResponse = httpClient.execute(httppost);
            HttpEntity httpEntity = httpResponse.getEntity();
            if (httpEntity != null) {
                InputStream is = httpEntity.getContent();
                // The body is read whatever the HTTP status, so an error reply comes back as the
                // result text.
                response = RestClient.convertStreamToString(is);
            }
        } catch (JSONException e) {
        } catch (IOException e) {
        }


        // After a caught exception the empty string is returned, unless the body was already read.
        return response;
    }

    /**
     * Nothing is done with the result on the UI thread; callers of get() receive the same string.
     */
    @Override
    protected void onPostExecute(String s) {
    }

}
