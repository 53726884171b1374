/*
 * Fetches the details of one asset from the member's web service off the UI thread and passes the
 * raw reply text to a callback. The constructor stores the context, asset code and callback.
 * onPreExecute shows a progress dialog. doInBackground reads the member key and base URL from the
 * "login_data" and "membership_data" preferences and posts them as JSON to the GetAssets method.
 * onPostExecute closes the dialog and then delivers the unparsed reply.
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

public class TaskGetAssetInfo_a extends AsyncTask<String, Void, String> {

	/**
	 * Used both to build the progress dialog and to read the shared preferences in doInBackground.
	 */
	Context context;
	private String module_code, asset_code;
	private String member_key;
	private ProgressDialog progressDialog;

	private TaskGetAssetCallback mFragmentCallback;

	public TaskGetAssetInfo_a(Context context, String asset_code, TaskGetAssetCallback fragmentCallback) {
		this.context = context;
		this.asset_code = asset_code;
		mFragmentCallback = fragmentCallback;
	}

	/**
	 * Receives the raw reply body, or an empty string when a JSONException or IOException was
	 * caught or the reply had no entity.
	 */
	public interface TaskGetAssetCallback {
		void onTaskGetAssetDone(String result);
	}
	
	@Override
	protected void onPreExecute() {

		// The dialog is created here and dereferenced in onPostExecute, so the task must go
		// through the normal AsyncTask sequence for it to exist there.
		progressDialog=new ProgressDialog(context);
		progressDialog.show();
		
	}

	@Override
	protected String doInBackground(String... params) {

		SharedPreferences userInfo = context.getSharedPreferences("login_data",
				Context.MODE_PRIVATE);
		String member_key = userInfo.getString("memberKey", null);
		String emp_code = userInfo.getString("userCode", null);
		
        SharedPreferences PUserInfo = context.getSharedPreferences(
                "membership_data", Context.MODE_PRIVATE);
        String serviceURL = PUserInfo.getString("member_url_web_services", null);

        String getAssetInfo_data = "";
        ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

        // Only these two keys form the request body. A preference that is missing reads as null,
        // and JSONObject.put with a null value leaves that name out of the JSON.
        nameValuePairs.add(new BasicNameValuePair(
                "member_key",member_key));
        nameValuePairs.add(new BasicNameValuePair(
                "asset_code",asset_code));

		HttpClient client = new DefaultHttpClient();
		// This limits only how long the connection may take to open, 15000 ms; waiting for the
		// reply is not bounded here.
		HttpConnectionParams.setConnectionTimeout(client.getParams(), 15000);
		JSONObject json = new JSONObject();
        HttpEntity entity = null;

        try {

			String methodName = "GetAssets";
			// For example, a stored base ending in "/" gives base +
			// "hwServices/CISService.svc/GetAssets".
			String webservice_url = serviceURL + "hwServices/CISService.svc/"
					+ methodName;
			HttpPost httpPost = new HttpPost(webservice_url);
			for (NameValuePair kv : nameValuePairs) {
				String name = kv.getName();
				String value = kv.getValue();
				json.put(name, value);
			}

			StringEntity se = new StringEntity(json.toString());

			httpPost.setEntity(se);

			httpPost.setHeader("Accept", "application/json");
			httpPost.setHeader("Content-type", "application/json");

			HttpResponse response = client.execute(httpPost);
			entity = response.getEntity();
			// With no entity the result stays the empty string, the same value returned after a
			// caught exception.
			if (entity != null) {
				getAssetInfo_data = RestClient.convertStreamToString(entity
						.getContent());
			}
		} catch (JSONException e) {

		} catch (IOException e) {

		}
		return getAssetInfo_data;
	}

	@Override
	protected void onPostExecute(String results) {
		
		// onPostExecute runs on the UI thread. The dialog is dismissed before the callback runs,
		// and a null callback means the result is dropped.
		progressDialog.dismiss();

		if(mFragmentCallback != null){
			mFragmentCallback.onTaskGetAssetDone(results);
		}
	}

}
