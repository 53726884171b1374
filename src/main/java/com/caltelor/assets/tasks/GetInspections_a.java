/*
 * Fetches the inspection definitions for one asset class from the web service and stores each one
 * as a local inspection row. The flow matches the asset-and-style task: a progress dialog is shown
 * in onPreExecute, and doInBackground posts the preference values and the class id as JSON.
 * onPostExecute parses the wrapped reply, inserts the rows, closes the dialog and passes back the
 * last survey_id. The difference is that a row the server sends without an asset class is stored
 * under the class that was requested. The memberID field carries the preference value from the
 * background step to the UI step.
 */
package com.caltelor.assets.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.caltelor.assets.db.DatabaseHandler;
import com.caltelor.assets.db.InspectionMaster;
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

public class GetInspections_a extends AsyncTask<String, Void, String> {
    Context context;
    /**
     * The requested class is used twice: once as the request filter and again as the fallback
     * class for rows that have none.
     */
    private String asset_class_id_a;
    private FragmentCallback mFragmentCallback;
    ProgressDialog progressDialog;
    String memberID;
    /**
     * Callers must implement this nested type; it is distinct from the identically shaped
     * interfaces of the other tasks.
     */
    public interface FragmentCallback {
        void onTaskDone(String msg);
    }
    public GetInspections_a(Context c, String asset_class_id, FragmentCallback callback) {
        context = c;
        asset_class_id_a = asset_class_id;
        mFragmentCallback = callback;
    }

    @Override
    protected void onPreExecute()
    {

        // This dialog stays up until onPostExecute dismisses it, so it blocks the screen for the
        // whole request.
        progressDialog = ProgressDialog.show(context, "", "Loading Inspection", true);
    }

    @Override
    protected String doInBackground(String... params) {
        // Missing preferences yield null, and JSONObject.put omits null values, so those keys
        // vanish from the body.
        SharedPreferences loginData = this.context.getSharedPreferences("login_data", Context.MODE_PRIVATE);
        String memberKey = loginData.getString("memberKey", null);
        String userCode = loginData.getString("userCode", null);
         memberID = loginData.getString("memberID", null);
        SharedPreferences membershipData = this.context.getSharedPreferences("membership_data", Context.MODE_PRIVATE);
        // The stored base URL is joined directly to the service path, so it must end with a
        // separator.
        final String webServicesUrl = membershipData.getString("member_url_web_services", null);

        final ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("member_key", memberKey));
        nameValuePairs.add( new BasicNameValuePair( "survey_id", "") );
        nameValuePairs.add( new BasicNameValuePair( "dept_id", "") );
        nameValuePairs.add(new BasicNameValuePair("user_code", userCode));
        // Unlike the asset-and-style variant, this request sends no asset_id or survey_style, only
        // asset_class_id.
        nameValuePairs.add(new BasicNameValuePair("asset_class_id", asset_class_id_a ));

        String inspectionList = "";

        JSONObject jsonobj = new JSONObject();
        HashMap<String, String> headers = new HashMap<>();

        HttpClient httpClient = new DefaultHttpClient();
        // The 15000 ms limit applies to opening the connection only.
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 15000); //Timeout Limit

        try {
            HttpPost httpPost = new HttpPost( webServicesUrl + "hwServices/CISService.svc/getInspections");

            for( final NameValuePair param : nameValuePairs)
            {
                // The pairs are flattened into one JSON object, for example
                // {"member_key":"…","survey_id":"","dept_id":"","user_code":"…","asset_class_id":"5"}.
                jsonobj.put(param.getName(), param.getValue());
            }
            httpPost.setEntity(new StringEntity(jsonobj.toString()));

            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-type", "application/json");


            HttpResponse response = httpClient.execute(httpPost);
            HttpEntity resEntity = response.getEntity();

            if (resEntity != null) {
                inspectionList = RestClient.convertStreamToString(resEntity.getContent());
                // The reply array is wrapped under InspectionList so that getJSONArray can find
                // it. The single-quoted key is accepted by the org.json parser.
                inspectionList = "{'InspectionList':" + inspectionList + "}";
            }
        } catch (JSONException | IOException e) {
        }

        // This returns an empty string on any caught error or when there is no entity, which makes
        // onPostExecute skip all inserts.
        return inspectionList;
    }

    @Override
    protected void onPostExecute(final String result)
    {
        String s_survey_id = "";
        DatabaseHandler db;
            try {
                Log.i("Read from server", result);
                JSONObject jsonResponse = new JSONObject(result);
                // This throws if the reply was not a JSON array, and then no rows are written.
                JSONArray jsonArray = jsonResponse.getJSONArray("InspectionList");
                // iterate through response
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Kept outside the loop so that the callback receives the last item's id. If a
                    // later field is missing, the loop stops with the earlier rows already saved.
                    s_survey_id = jsonArray.getJSONObject(i).getString("survey_id").toString();
                    String s_survey_code = jsonArray.getJSONObject(i).getString("survey_code").toString();
                    String s_survey_name = jsonArray.getJSONObject(i).getString("survey_name").toString();
                    String s_survey_dept_id = jsonArray.getJSONObject(i).getString("dept_id").toString();
                    String s_survey_intro_text = jsonArray.getJSONObject(i).getString("intro_text").toString();
                    String s_survey_header = jsonArray.getJSONObject(i).getString("survey_header").toString();
                    String s_survey_footer = jsonArray.getJSONObject(i).getString("survey_footer").toString();
                    String s_survey_style = jsonArray.getJSONObject(i).getString("survey_style").toString();
                    String s_survey_template = jsonArray.getJSONObject(i).getString("survey_template").toString();
                    String s_survey_task_id = jsonArray.getJSONObject(i).getString("task_id").toString();
                    String s_asset_class_id = jsonArray.getJSONObject(i).getString("asset_class_id").toString();
                    String s_skip_asset_edit_flag = jsonArray.getJSONObject(i).getString("skip_asset_edit_flag").toString();
                    // fall back to the requested asset class when the server sends none
                    if( "".equals(s_asset_class_id) || s_asset_class_id == null || "null".equals(s_asset_class_id) )
                    {
                        // getString turns a JSON null into the text "null", so that value is
                        // treated as empty too. For example, if the server sends asset_class_id
                        // null and class 5 was requested, the row is stored with 5.
                        s_asset_class_id = asset_class_id_a;
                    }

                    // A new handler is opened for each inserted row.
                    db = new DatabaseHandler(context);
                    InspectionMaster inspection = new InspectionMaster(memberID, s_survey_id, s_survey_code, s_survey_name, s_survey_dept_id, s_survey_intro_text, s_survey_header, s_survey_footer, "", s_survey_style, s_survey_template, s_survey_task_id, s_asset_class_id, s_skip_asset_edit_flag, "");

                    db.addInspectionRow(inspection);
                }
            }catch (JSONException e) {
            e.printStackTrace();
        }

        // The dialog is closed whether or not parsing succeeded.
        progressDialog.dismiss();
        if (mFragmentCallback != null) {
            // The caller gets an empty string when nothing was parsed or the array was empty.
            mFragmentCallback.onTaskDone(s_survey_id);
        }
    }
}
