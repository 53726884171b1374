/*
 * Creates a work order for an asset by posting its job type, task, crew and problem text as JSON
 * to the service's CreateWorkOrder endpoint in the background, then passes the reply to a callback
 * on the UI thread. The constructor captures the order fields. doInBackground takes the member key
 * and employee id from "login_data" and the base URL from "membership_data", derives the status
 * code from the crew, sends the request and wraps the response under a WorkOrder key.
 * onPostExecute hands that string to the callback.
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

public class CreateWorkOrder extends AsyncTask<String, Void, String> {
    private FragmentCallback mFragmentCallback;

    Context context;
    ProgressDialog progressDialog;
    private String job_type_code;
    private String task_id;
    private String crew_id;
    private String problem;
    private String sStatusComment;
    private String asset_id;

    public interface FragmentCallback {
        public void onTaskDone(String sResponse);
    }

    /**
     * Fields are stored as given; only an exact empty crew_id selects the unassigned status, so a
     * null crew_id is treated as a given crew.
     */
    public CreateWorkOrder(Context context , String asset_id , String job_type_code , String task_id , String crew_id , String problem , FragmentCallback mFragmentCallback)
    {
        this.context = context;
        this.mFragmentCallback = mFragmentCallback;
        this.job_type_code = job_type_code;
        this.task_id = task_id;
        this.crew_id = crew_id;
        this.asset_id = asset_id;
        this.problem  = problem;
    }

    @Override
    protected String doInBackground(String... params) {
        //members data
        SharedPreferences prefs_log = context.getSharedPreferences("login_data", Context.MODE_PRIVATE);
        String member_key = prefs_log.getString("memberKey", null);
        // This task reads the employeeID key and sends it as UserID, while the barcode tasks read
        // userCode from the same preferences file.
        String employeeID = prefs_log.getString("employeeID", null);

        // get base url
        SharedPreferences prefs = context.getSharedPreferences("membership_data", Context.MODE_PRIVATE);
        String wsurl = prefs.getString("member_url_web_services", null);


        ArrayList<NameValuePair> nvp_array = new ArrayList<>();
        nvp_array.add(new BasicNameValuePair("member_key",member_key));
        nvp_array.add(new BasicNameValuePair("UserID", employeeID));
        nvp_array.add(new BasicNameValuePair("JobTypeCode", job_type_code));
        nvp_array.add(new BasicNameValuePair("TaskCode", task_id));
        nvp_array.add(new BasicNameValuePair("CrewCode", crew_id));
        nvp_array.add(new BasicNameValuePair("AssetID", asset_id));
        // assigned when a crew is given, unassigned otherwise
        if(!"".equals(crew_id)){
            // For example, crew_id "C12" sends StatusCode A and "" sends U; a null crew_id also
            // takes this branch, because equals on the empty literal returns false for null.
            nvp_array.add(new BasicNameValuePair("StatusCode", "A"));
        }else{
            nvp_array.add(new BasicNameValuePair("StatusCode", "U"));
        }
        nvp_array.add(new BasicNameValuePair("Problem", problem));
        // Every order created here is sent with TaskCompleted set to "0".
        nvp_array.add(new BasicNameValuePair("TaskCompleted", "0"));



        // send the data to web services

        String resultJSON="";

        HttpClient httpClient = new DefaultHttpClient();

        // Only the connection attempt is limited, to 15 seconds; the response read has no limit
        // set here.
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 15000);
        JSONObject holder = new JSONObject();
        try {
            // The path is joined straight onto the stored base URL, which therefore has to end
            // with a slash.
            HttpPost request = new HttpPost(wsurl+"hwServices/CISService.svc/CreateWorkOrder");
            for (NameValuePair nvp : nvp_array) {
                // JSONObject.put with a null value removes the key, so a missing preference or
                // null field is left out of the body rather than sent as null.
                holder.put(nvp.getName(), nvp.getValue());
            }

            // The body is encoded as UTF-8 so that problem and the codes are sent intact.
            StringEntity entity = new StringEntity(holder.toString(), "UTF-8");
            request.setEntity(entity);
            request.setHeader("Accept", "application/json");
            request.setHeader("Content-type", "application/json");
            HttpResponse response_ws = httpClient.execute(request);

            HttpEntity resEntity = response_ws.getEntity();
            if (resEntity != null) {
                resultJSON = RestClient.convertStreamToString(resEntity.getContent());
                // Callers read the payload under the WorkOrder key; when the response has no
                // entity, the result stays the empty string.
                resultJSON = "{'WorkOrder':"+resultJSON+"}";
            }

        } catch (JSONException | IOException e) { }

        // A caught JSONException or IOException leaves this empty, or holding whatever was
        // assigned before the failure.
        return resultJSON;
    }
    protected void onPreExecute() {


    }
    @Override
    protected void onPostExecute(String result) {
        // The callback is optional; with none set, the reply is discarded.
        if(mFragmentCallback!=null){
            mFragmentCallback.onTaskDone(result);
        }
    }
}
