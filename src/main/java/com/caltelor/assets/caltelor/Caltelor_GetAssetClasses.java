/*
 * Runs one asset class search off the UI thread. It posts a JSON object holding a member key, the
 * search name and the interface class id to the GetAssetClassesCaltelor service. The raw reply
 * text goes to a FragmentCallback on the UI thread for the caller to parse. On an I/O or JSON
 * error, the callback gets an empty string.
 */
package com.caltelor.assets.caltelor;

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
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Caltelor_GetAssetClasses extends AsyncTask<String, Void, String> 
{
	Context context;
	ProgressDialog progressDialog;
	private FragmentCallback mFragmentCallback;
	private LatLng lLatLong;
	private double lLat;
	private double lLong;
	private String s_asset_class_name;
	private String s_interface_asset_class_id;


	/**
	 * Stores the search terms; execute needs no arguments because everything comes from here.
	 */
	public Caltelor_GetAssetClasses(Context context, String asset_class_name, String interface_asset_class_id, FragmentCallback callback) 
	{
		super();
		this.context = context;
		this.mFragmentCallback = callback;
		this.s_asset_class_name = asset_class_name;
		this.s_interface_asset_class_id = interface_asset_class_id;

	}
		
	@Override
	protected void onPreExecute() 
	{

	}

	@Override
	protected String doInBackground(String... urls) 
	{
	   	SharedPreferences profile_membership = context.getSharedPreferences("login_data", Context.MODE_PRIVATE);
	   	String member_key = profile_membership.getString("memberKey", null);	 			
		
		SharedPreferences sharedPreferences7 = context.getSharedPreferences("membership_data", Context.MODE_PRIVATE);
		String memberURL = sharedPreferences7.getString("member_url_web_services", null);	 			

		List<NameValuePair> list = new ArrayList<NameValuePair>();
		String response = "";
		    
		    // This service is always called with a fixed member key
		    member_key = "MEMBER_KEY_PLACEHOLDER";
			list.add(new BasicNameValuePair("member_key", member_key));			
		
			list.add(new BasicNameValuePair("asset_class_name", s_asset_class_name));	
			list.add(new BasicNameValuePair("interface_asset_class_id", s_interface_asset_class_id));	

		HttpClient httpClient = new DefaultHttpClient();
		// Limits only the connect step, to 15000 ms or 15 seconds.
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 15000);

	    JSONObject holder = new JSONObject();
			
		try 
		{
			HttpPost request = new HttpPost(RestClient.absolute(context, "https://service.example/hwservices/cisservice.svc/GetAssetClassesCaltelor"));
			        
		    // Copies the pairs into one flat JSON object. org.json's put drops a key whose value
		    // is null, so a null search name or class id is left out of the body.
		    for(NameValuePair param: list) 
		    {
		        holder.put(param.getName(), param.getValue());
		    }

			StringEntity se = new StringEntity(holder.toString());
						        
			request.setEntity(se);
			        
			request.setHeader("Accept", "application/json");
			request.setHeader("Content-type", "application/json");
			 
			HttpResponse response1 = httpClient.execute(request);
			HttpEntity entity = response1.getEntity();
			// A reply without a body leaves the response as the empty string.
			if (entity != null)
			{
				response = RestClient.convertStreamToString(entity.getContent());													
			}							
		} 
		catch (JSONException | IOException e) 
		{
		}

		return response;
	}
		
	@Override
	protected void onPostExecute(String resp) 
	{

		// Without a callback, the reply is dropped.
		if (mFragmentCallback != null) {
		   mFragmentCallback.onTaskDone(resp);
		}			
	}

	/**
	 * Implemented by the caller to receive the reply text, which is empty on failure.
	 */
	public interface FragmentCallback {
		public void onTaskDone(String resp);
	}

}
