/*
 * Creates a work order the same way as CreateWorkOrder, but the body also carries an equipment
 * reading, a latitude/longitude pair and several fields fixed at "0". The constructor stores the
 * order fields. doInBackground reads the member key, employee id and base URL from shared
 * preferences, builds the JSON body, posts it to the CreateWorkOrder endpoint and wraps the reply
 * under a WorkOrder key. onPostExecute hands the result to the callback on the UI thread.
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

public class CreateWorkOrder_VM extends AsyncTask<String, Void, String> {
    private FragmentCallback mFragmentCallback;

    Context context;
    ProgressDialog progressDialog;
    private String job_type_code;
    private String task_id;
    private String crew_id;
    private String problem;
    private String sStatusComment;
    private String asset_id;
    private String _OdometerReading;
    private String _asset_code;
    private String _latitude;
    private String _longitude;

    public interface FragmentCallback {
        public void onTaskDone(String sResponse);
    }

    /**
     * odometer_reading may be null; it becomes an empty string before sending. crew_id should be
     * "" rather than null when no crew is chosen, because only "" gives status U.
     */
    public CreateWorkOrder_VM(Context context , String asset_id ,
                              String asset_code ,
                              String job_type_code ,
                              String task_id ,
                              String crew_id ,
                              String problem ,
                              String odometer_reading,
                              String latitude,
                              String longitude,
                              FragmentCallback mFragmentCallback)
    {
        this.context = context;
        this.mFragmentCallback = mFragmentCallback;
        this.job_type_code = job_type_code;
        this.task_id = task_id;
        this.crew_id = crew_id;
        this.asset_id = asset_id;
        this.problem  = problem;
        _OdometerReading = odometer_reading;
        _asset_code = asset_code;
        _latitude = latitude;
        _longitude = longitude;
    }

    @Override
    protected String doInBackground(String... params) {
        //members data
        SharedPreferences prefs_log = context.getSharedPreferences("login_data", Context.MODE_PRIVATE);
        String member_key = prefs_log.getString("memberKey", null);
        String employeeID = prefs_log.getString("employeeID", null);

        SharedPreferences prefs = context.getSharedPreferences("membership_data", Context.MODE_PRIVATE);
        String wsurl = prefs.getString("member_url_web_services", null);


        ArrayList<NameValuePair> nvp_array = new ArrayList<>();
        nvp_array.add(new BasicNameValuePair("member_key",member_key));
        nvp_array.add(new BasicNameValuePair("UserID", employeeID));
        // These five fields are sent as "0" on every request this task makes.
        nvp_array.add(new BasicNameValuePair("woID", "0"));
        nvp_array.add(new BasicNameValuePair("woRecID", "0"));
        nvp_array.add(new BasicNameValuePair("BlanketType", "0"));
        nvp_array.add(new BasicNameValuePair("estHours", "0"));
        nvp_array.add(new BasicNameValuePair("NoOfPerson", "0"));
        nvp_array.add(new BasicNameValuePair("JobTypeCode", job_type_code));
        nvp_array.add(new BasicNameValuePair("TaskCode", task_id));
        nvp_array.add(new BasicNameValuePair("CrewCode", crew_id));
        nvp_array.add(new BasicNameValuePair("AssetID", asset_id));
        // A null reading would be dropped from the JSON by put, so it is replaced with "" to keep
        // EquipmentReading present in the body.
        if ( _OdometerReading == null ) {
            _OdometerReading = "";
        }
        nvp_array.add(new BasicNameValuePair("EquipmentReading", _OdometerReading));
        // Latitude is sent as the X coordinate and longitude as the Y coordinate; a null for
        // either is omitted from the body, because put removes keys with null values.
        nvp_array.add(new BasicNameValuePair("ActualXCoordinate", _latitude));
        nvp_array.add(new BasicNameValuePair("ActualYCoordinate", _longitude));
        // assigned when a crew is given, unassigned otherwise
        if(!"".equals(crew_id)){
            // For example, crew_id "C12" gives StatusCode A and "" gives U; a null crew_id also
            // lands here, because "".equals(null) is false.
            nvp_array.add(new BasicNameValuePair("StatusCode", "A"));
        }else{
            nvp_array.add(new BasicNameValuePair("StatusCode", "U"));
        }
        nvp_array.add(new BasicNameValuePair("Problem", problem));
        // New orders are always reported as not completed.
        nvp_array.add(new BasicNameValuePair("TaskCompleted", "0"));


        // send the data to web services

        String resultJSON="";

        HttpClient httpClient = new DefaultHttpClient();

        // Only the connect phase is capped, at 15 seconds; reading the reply is not limited here.
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 15000);
        JSONObject holder = new JSONObject();
        try {
            // The path is appended directly to the stored base URL, so the stored value must end
            // with a slash.
            HttpPost request = new HttpPost(wsurl+"hwServices/CISService.svc/CreateWorkOrder");
            for (NameValuePair nvp : nvp_array) {
                holder.put(nvp.getName(), nvp.getValue());
            }

            // UTF-8 is passed explicitly, so non-ASCII problem text is encoded to match the JSON
            // content type sent below.
            StringEntity entity = new StringEntity(holder.toString(), "UTF-8");
            request.setEntity(entity);
            request.setHeader("Accept", "application/json");
            request.setHeader("Content-type", "application/json");
            HttpResponse response_ws = httpClient.execute(request);

            HttpEntity resEntity = response_ws.getEntity();
            if (resEntity != null) {
                resultJSON = RestClient.convertStreamToString(resEntity.getContent());
                // The reply is nested under a WorkOrder key, for example {"Id":7} becomes
                // {'WorkOrder':{"Id":7}}; with no entity the result stays empty.
                resultJSON = "{'WorkOrder':"+resultJSON+"}";
            }

        } catch (JSONException | IOException e) { }

        // If a JSONException or IOException was caught before the body was read, the callback gets
        // the empty string.
        return resultJSON;
    }
    protected void onPreExecute() {


    }
    @Override
    protected void onPostExecute(String result) {
        // The callback is optional; with none set, the result is dropped.
        if(mFragmentCallback!=null){
            mFragmentCallback.onTaskDone(result);
        }
    }
}
