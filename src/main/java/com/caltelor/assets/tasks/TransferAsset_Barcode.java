/*
 * Posts a transfer of an asset to a facility and location, together with a parent barcode value,
 * to the member's web service off the UI thread. The constructor stores the asset code, facility,
 * location, parent barcode value and callback. doInBackground adds the member key and user code
 * from the "login_data" preferences, sends the six values as JSON to the TransferAssetBarcode
 * method, and wraps the reply for the callback. onPostExecute delivers the string. No progress UI
 * is shown.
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

public class TransferAsset_Barcode extends AsyncTask<String, Void, String> {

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
	private String parent_barcode_value;

	ProgressDialog progressDialog;

	private FragmentCallback mFragmentCallback;

	/**
	 * Compared with a plain transfer, parent_barcode_value is the only extra input. It is sent as
	 * given, and a null value drops that key from the body.
	 */
	public TransferAsset_Barcode(Context context, String asset_code, String facility_id, String location_id, 
			String parent_barcode_value, FragmentCallback fragmentCallback) {
		this.context = context;
		mFragmentCallback = fragmentCallback;

		this.facility_id = facility_id;
		this.location_id = location_id;
		this.asset_code = asset_code;
		this.parent_barcode_value = parent_barcode_value;
	}

	/**
	 * Receives the wrapped reply, or an unwrapped empty string after a caught JSONException or
	 * IOException or a reply with no entity.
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

		// Each pair becomes one JSON key. Missing preferences read as null and are omitted by
		// JSONObject.put.
		nameValuePairs.add(new BasicNameValuePair("member_key", member_key));
		nameValuePairs.add(new BasicNameValuePair("user_code", emp_code));
		nameValuePairs.add(new BasicNameValuePair("facility_id", facility_id));
		nameValuePairs.add(new BasicNameValuePair("location_id", location_id));
		nameValuePairs.add(new BasicNameValuePair("asset_code", asset_code));
		nameValuePairs.add(new BasicNameValuePair("parent_barcode_value", parent_barcode_value));

		HttpClient client = new DefaultHttpClient();
		// Connection setup is limited to 15000 ms; the wait for the reply is not.
		HttpConnectionParams.setConnectionTimeout(client.getParams(), 15000);
		JSONObject json = new JSONObject();
		HttpEntity entity = null;

		try {
			// The endpoint method is TransferAssetBarcode, while the reply wrapping below uses the
			// key TransferAsset. For example, a body {"ok":true} becomes
			// {'TransferAsset':{"ok":true}}, which requires a parser that accepts single-quoted
			// keys, such as org.json.
			String methodName = "TransferAssetBarcode";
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
			// The reply is wrapped only inside this branch, so the empty-string result on failure
			// stays unwrapped.
			if (entity != null) {
				getTaskInfo_data = RestClient.convertStreamToString(entity
						.getContent());
				// Wrapped under the same key as a plain transfer
				getTaskInfo_data = "{'TransferAsset':" + getTaskInfo_data + "}";
			}
		} catch (JSONException e) {

		} catch (IOException e) {

		}
		return getTaskInfo_data;
	}

	@Override
	protected void onPostExecute(String results) {

		// Runs on the UI thread; a null callback means the result is dropped.
		if (mFragmentCallback != null) {
			mFragmentCallback.onTaskDone(results);
		}
	}

}
