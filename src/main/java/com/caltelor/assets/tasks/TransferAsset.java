/*
 * Asks the member's web service, off the UI thread, to move an asset to a given facility and
 * location. The constructor stores the asset code, facility, location and callback. doInBackground
 * adds the member key and user code from the "login_data" preferences, posts all five values as a
 * JSON object to the TransferAsset method, and wraps the raw reply under the method name.
 * onPostExecute hands that string to the callback. No progress UI is shown, even though a dialog
 * field exists.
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

public class TransferAsset extends AsyncTask<String, Void, String> {

	/**
	 * Used only to read the shared preferences in doInBackground.
	 */
	Context context;
	private String facility_id, location_id;
	private String asset_id, asset_code;
	private String sStatusComment;
	private String job_type_id;
	private String crew_id;
	private String problem;
	private String task_id;

	ProgressDialog progressDialog;

	private FragmentCallback mFragmentCallback;

	public TransferAsset(Context context, String asset_code, String facility_id, String location_id, 
			FragmentCallback fragmentCallback) {
		this.context = context;
		mFragmentCallback = fragmentCallback;

		this.facility_id = facility_id;
		this.location_id = location_id;
		this.asset_code = asset_code;
	}

	/**
	 * Receives the wrapped reply, or an unwrapped empty string when a JSONException or IOException
	 * was caught or the reply had no entity.
	 */
	public interface FragmentCallback {
		void onTaskDone(String results);
	}

	@Override
	protected void onPreExecute() {	}

	@Override
	protected String doInBackground(String... params) {

		SharedPreferences userInfo = context.getSharedPreferences("login_data",
				Context.MODE_PRIVATE);
		String member_key = userInfo.getString("memberKey", null);
		String emp_code = userInfo.getString("userCode", null);

		SharedPreferences PUserInfo = context.getSharedPreferences(
				"membership_data", Context.MODE_PRIVATE);
		String serviceURL = PUserInfo.getString("member_url_web_services", null);

		String getTaskInfo_data = "";
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

		// Each pair becomes one key of the JSON body. A null value, such as a missing preference,
		// is dropped by JSONObject.put instead of being sent as null.
		nameValuePairs.add(new BasicNameValuePair("member_key", member_key));
		nameValuePairs.add(new BasicNameValuePair("user_code", emp_code));
		nameValuePairs.add(new BasicNameValuePair("facility_id", facility_id));
		nameValuePairs.add(new BasicNameValuePair("location_id", location_id));
		nameValuePairs.add(new BasicNameValuePair("asset_code", asset_code));

		HttpClient client = new DefaultHttpClient();
		// Limits connection setup to 15000 ms; how long the reply takes to arrive is not limited
		// here.
		HttpConnectionParams.setConnectionTimeout(client.getParams(), 15000);
		JSONObject json = new JSONObject();
		HttpEntity entity = null;

		try {
			String methodName = "TransferAsset";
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
			// Wrapping happens only when an entity exists. For example, a body {"ok":true} becomes
			// {'TransferAsset':{"ok":true}}. Reading this back depends on a parser that accepts
			// single-quoted keys, which org.json's tokener does.
			if (entity != null) {
				getTaskInfo_data = RestClient.convertStreamToString(entity
						.getContent());
				// Wrap the reply under the method name for the caller
				getTaskInfo_data = "{'" + methodName + "':" + getTaskInfo_data + "}";
			}
		} catch (JSONException e) {

		} catch (IOException e) {

		}
		return getTaskInfo_data;
	}

	@Override
	protected void onPostExecute(String results) {

		// Runs on the UI thread; with a null callback the result is discarded.
		if (mFragmentCallback != null) {
			mFragmentCallback.onTaskDone(results);
		}
	}

}
