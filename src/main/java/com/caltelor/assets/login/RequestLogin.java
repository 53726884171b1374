/*
 * A registration screen that collects a name, email and phone number and sends a registration
 * request as JSON. onCreate shows the form, and setupUI prefills the email from a device account
 * name that matches the email pattern. doSignUp checks the fields and swaps the form for the
 * user-type panel. Each type button opens alertConfirm, whose button stores the type in
 * registrationModule and calls doRegistration. That method clears stored login data, checks the
 * fields again, picks a phone number and checks connectivity before starting
 * sendRegistrationEmail. The task posts the fields from a background thread, wraps the reply under
 * "ResultsList", and then shows either a thank-you dialog or a toast. Its fields are shared
 * between the UI thread and the task's background thread.
 */
package com.caltelor.assets.login;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.caltelor.assets.R;
import com.caltelor.assets.util.RestClient;
import com.caltelor.assets.util.Utils;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.params.HttpConnectionParams;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestLogin extends AppCompatActivity {
	private static final String TAG = "ANDGRAM";
	EditText txtUsername=null, 
    		 txtFirstName=null,
    		 txtLastName=null,
    		 txtPhoneNo=null;
	
	DefaultHttpClient httpClient=null;

	/**
	 * Filled on the UI thread by doSignUp and doRegistration and read by the task's
	 * doInBackground, so they must be set before execute is called.
	 */
	String username, fistname, lastname, usercode, phoneNumber, registrationModule;
	
	private LinearLayout llRegistration, llUserType;
	
	private ActionBar actionbar;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);       
       setContentView(R.layout.registration);

       setupUI();
    }
	
	 private void setupUI()
	 {    	 
		 txtFirstName = (EditText)findViewById(R.id.txtFirstName);
		 txtLastName  = (EditText)findViewById(R.id.txtLastName);
	     txtUsername  = (EditText)findViewById(R.id.txtEmail);
	     txtPhoneNo	  = (EditText)findViewById(R.id.txtPhoneNo);
	     
	     llRegistration = (LinearLayout)findViewById(R.id.registration_wrapper);	    	
	     llUserType = (LinearLayout)findViewById(R.id.user_type_wrapper);
	     
	     Pattern emailPattern = Patterns.EMAIL_ADDRESS;
	     
	     Account[] accounts = AccountManager.get(this).getAccounts();
	     
	     // Each matching name overwrites the previous one, so the last matching account wins; if
	     // none match, the field keeps whatever the layout put there.
	     for(Account account : accounts)
	     { 
	    	 if(emailPattern.matcher(account.name).matches())
	    	 {
	    		 String possibleEmail = account.name;
	    		 txtUsername.setText(possibleEmail);
	    	 }
	     }
	 }

	public void doSignUp(View v)
	{   	
		// Names are uppercased while the email is kept as typed; only an exactly empty string
		// fails the checks below, so a value of spaces passes.
		fistname = txtFirstName.getText().toString().toUpperCase();
		lastname = txtLastName.getText().toString().toUpperCase();
		username = txtUsername.getText().toString();
		phoneNumber = txtPhoneNo.getText().toString();
		usercode	 = username.toUpperCase();

		if("".equals(fistname))
		{
			alertInvalidValue("You must enter a first name.");
		}
		else
		if("".equals(lastname))
		{
			alertInvalidValue("You must enter a last name.");
		}
		else
		if("".equals(username))
		{
			alertInvalidValue("You must enter an email.");
		}else{
			// Moving on to the user-type panel is the only outcome when all three checks pass.
			llRegistration.setVisibility(View.GONE);
			llUserType.setVisibility(View.VISIBLE);
		}

	}

	public void doCitizen(View v)
	{
		// The first argument becomes the registration_module value that is sent.
		alertConfirm("CITIZEN", "Are you sure you want to register as an Citizen?");
	}
	public void doBusiness(View v)
	{
		alertConfirm("BUSINESS", "Are you sure you want to register as an Business?");
	}
	public void doEmployee(View v)
	{
		alertConfirm("EMPLOYEE", "Are you sure you want to register as an Employee?");
	}
	/**
	 * The dialog cannot be dismissed by back or an outside tap, only by its button. For a user
	 * type picked on the sign-up page, the button records it and sends the registration; the
	 * thank-you box ("Confirmation") only closes.
	 */
	public void alertConfirm(final String module, String msg)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Confirm Registration");
		builder.setMessage(msg)
			   .setCancelable(false)
			   .setNegativeButton("Okay",
				        new DialogInterface.OnClickListener(){
				            public void onClick(DialogInterface dialog, int id) {
				                dialog.cancel();
				                if (!"Confirmation".equals(module)) {
				                	// Set before doRegistration because the background task reads
				                	// this field when it builds the request.
				                	registrationModule = module;
				                	doRegistration(null);
				                }
				            }
			   });
			AlertDialog alert = builder.create();
			alert.show();
	}

	public void doRegistration(View v)
	{
		// Runs before validation, so stored login data is wiped even when a check below fails or
		// the device is offline.
		clearCookies();

		// Read again here so the request carries the current text.
		fistname = txtFirstName.getText().toString().toUpperCase();
		lastname = txtLastName.getText().toString().toUpperCase();
		username = txtUsername.getText().toString();
		usercode	 = username.toUpperCase();

		if("".equals(fistname))
		{
			alertInvalidValue("You must enter a first name.");
		}
		else
		if("".equals(lastname))
		{
			alertInvalidValue("You must enter a last name.");
		}
		else
		if("".equals(username))
		{
			alertInvalidValue("You must enter an email.");
		}
		else
	{
		TelephonyManager tMgr =(TelephonyManager)this.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
		// A number reported by the device takes precedence over the one typed in txtPhoneNo.
		// Without the phone permission the device reports none.
		try {
			phoneNumber = tMgr.getLine1Number();
		} catch (SecurityException e) {
			phoneNumber = null;
		}

		// Fall back to the typed phone number when the device does not report one
		if(phoneNumber == null || "".equals(phoneNumber))
		{
			phoneNumber = txtPhoneNo.getText().toString();
		}

		// When offline, only an error dialog is shown and no request is made.
		if(Utils.isOnline(this.getApplicationContext())==false)
		{
			alertDialogError("Connection Error", "No internet connection detected. Please try again.");
			Log.i(TAG, "No internet, failed Login");
			return;
		}

		new sendRegistrationEmail(getBaseContext()).execute();
	}
	}

	public void clearCookies()
    {
	  	// clear removes every key in "login_data"; loginValid is then written as false, and commit
	  	// saves synchronously.
	  	SharedPreferences prefsPrivate = this.getSharedPreferences("login_data", Context.MODE_PRIVATE);
	  	SharedPreferences.Editor prefsPrivateEditor = prefsPrivate.edit();
	  	prefsPrivateEditor.clear();
	  	prefsPrivateEditor.putBoolean("loginValid", false);
	  	prefsPrivateEditor.commit ();
    }

	/**
	 * A dialog that can only be closed with its single button.
	 */
	public void alertDialogError(String title, String msg)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(msg)
		   .setCancelable(false)
		   .setNegativeButton("Try Again",
		        new DialogInterface.OnClickListener(){
		            public void onClick(DialogInterface dialog, int id) {
		            dialog.cancel();
		        }
		   });
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Shows a validation message in a dialog that can only be closed with its button; the form
	 * keeps its values.
	 */
	public void alertInvalidValue(String msg)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Invalid");
		builder.setMessage(msg)
			   .setCancelable(false)
			   .setNegativeButton("Go Back",
				        new DialogInterface.OnClickListener(){
				            public void onClick(DialogInterface dialog, int id) {
				                dialog.cancel();
				            }
			   });
			AlertDialog alert = builder.create();
			alert.show();
	}

	 private class sendRegistrationEmail extends AsyncTask<String, Void, String>
		{
			ProgressDialog progressDialog;
			Context mContext;

			public sendRegistrationEmail(Context context_)
			{
				this.mContext = context_;
			}

			@Override
			protected void onPreExecute()
			{
				// Shown on the UI thread before the request starts and dismissed first thing in
				// onPostExecute.
				progressDialog = ProgressDialog.show(RequestLogin.this, "", "Setting up account", true);
			}

			protected String doInBackground(String... params)
			{
				String result = "";

				// usercode, the uppercased email, is sent as user_name, e_mail and company_name.
				ArrayList<NameValuePair> nvps = new ArrayList <NameValuePair>();
				nvps.add(new BasicNameValuePair("user_name", usercode));
				nvps.add(new BasicNameValuePair("e_mail", usercode));
				nvps.add(new BasicNameValuePair("first_name", fistname));
				nvps.add(new BasicNameValuePair("last_name",lastname));
				nvps.add(new BasicNameValuePair("company_name", usercode));
				nvps.add(new BasicNameValuePair("phone_number", phoneNumber));
				// The user type chosen on the sign-up page; the Register button sends none.
				nvps.add(new BasicNameValuePair("registration_module", registrationModule));

				HttpClient httpClient = new DefaultHttpClient();
				// Sets a 15-second limit only for opening the connection.
				HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 15000);
				JSONObject holder = new JSONObject();


				try
				{
					HttpPost httpPost = new HttpPost(RestClient.absolute(RequestLogin.this, "https://services.example/hwServices/CISService.svc/RegisterRequestDemo"));


					for (NameValuePair nameValue : nvps)
					{
						// JSONObject.put with a null value removes the key, so any null field,
						// such as an unset phone number or module, is left out of the body.
						holder.put(nameValue.getName(), nameValue.getValue());
					}

					StringEntity se = new StringEntity(holder.toString(), "UTF-8");

					httpPost.setEntity(se);

					//Execute and get the response.
					httpPost.setHeader("Accept", "application/json");
					httpPost.setHeader("Content-type", "application/json");

					HttpResponse response = httpClient.execute(httpPost);
					HttpEntity entity = response.getEntity();
					if (entity != null)
					{
						InputStream instream = entity.getContent();
						result = RestClient.convertStreamToString(instream);
						// Wraps the raw reply, expected to be an array, in an object so it can be
						// parsed later; for example `[{"return_message":"Success"}]` becomes
						// `{'ResultsList':[...]}`, and the lenient parser accepts the single
						// quotes.
						result = "{'ResultsList':" + result + "}";
					}
				}

				catch(JSONException ex)
				{
					String error = "JSON parse error: " + ex.toString();
					Log.e(TAG, error);
					final String message = "Result from HiperWeb was unexpected: " + ex.toString();
					// doInBackground does not run on the UI thread, so the toast is posted back to
					// it.
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(RequestLogin.this, message, Toast.LENGTH_LONG).show();
						}
					});
				}
				catch(UnsupportedEncodingException ex)
				{
				}
				catch(ClientProtocolException ex)
				{
				}
				catch(IOException ex)
				{
					// Connection and read failures land here; result stays empty.
					String error = "HttpPost error: " + ex.toString();
					Log.e(TAG, error);
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(RequestLogin.this, "Login failed " , Toast.LENGTH_LONG).show();
						}
					});
				}

				// Empty when the request failed or the reply had no entity; onPostExecute then
				// takes its failure branch.
				return result;
			}

			@Override
			protected void onPostExecute(String result)
			{
				super.onPostExecute(result);

				progressDialog.dismiss();


				String return_message = "";
				JSONObject je;
				JSONArray ja;
				try {
					// An empty result throws here, so return_message stays "" and the toast is
					// shown.
					je = new JSONObject(result);
					ja = je.getJSONArray("ResultsList");
					// Only the first element's return_message is read; any later elements are
					// ignored.
					if(ja.length()>0){
						return_message = ja.getJSONObject(0).getString("return_message").toString();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The comparison ignores case: "Success" is uppercased to "SUCCESS" and matches.
				if("SUCCESS".equals(return_message.toUpperCase()))
				{
					alertConfirm("Confirmation","Thank you for your interest in HiperWeb. We will respond shortly to your request for a login shortly.");
				}
				else{
					Toast.makeText(RequestLogin.this, "No requests are being taken at this time." , Toast.LENGTH_SHORT).show();
				}

			}
		}
}
