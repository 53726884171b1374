/*
 * Shows and saves the nameplate fields of one asset. On creation it reads the asset id and class
 * id from the launching intent, fetches the fields through GetAssetNameplateData, and adds a label
 * and an EditText for each returned row inside llCrews. Pressing save runs SaveNamePlateData: its
 * onPreExecute walks llCrews on the UI thread and joins the filled-in labels and values into
 * "^"-separated strings kept in fields, and doInBackground then posts those strings with the
 * member key and asset id to a web service. The reply text is shown in a toast, and a missing
 * setup is reported in a dialog that closes the screen.
 */
package com.caltelor.assets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.caltelor.assets.tasks.GetAssetNameplateData;
import com.caltelor.assets.util.RestClient;

import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class hwmNamePlateData extends AppCompatActivity {
	
	Context mContext = this;
	
	// Job Detail Buttons
	private Button btn_save_namplatedata;
	String sDashboardMode; 

	// Job Detail Fields Labels
	private TextView txt_job_code;
	String currentlat;
	String currentlng;
	String currentstreetnumber;
	String currentpremise;
	String currentaddress;
	String currentneighborhood;
	String currentcity;
	String currentstate;
	String currentcounty;
	String currentpostalcode;
	String currentcountrycode;
	// Job Type Code switches
	String sJobCode;
	String sServiceTypeCode;
	String sJobType; 
	String sServiceType;

   // Job status
	String sJobAction; // Job Action available 
	String sRecStatus; // Job Rec status

	private EditText txtComments;

	EditText ed;
	TextView lblNP;

	private ActionBar actionbar;
	private LinearLayout llTasks;
	private LinearLayout llSeverity;
	private LinearLayout llCrews;
	private LinearLayout llServiceTypes;
	private LinearLayout llSaveNamplate;

	/**
	 * Maps each generated EditText to the label of its row, so the save step can look up which
	 * field a typed value belongs to.
	 */
	private HashMap<EditText, String> editTextValues = new HashMap<EditText, String>();

	private String asset_id;
	private int NPROWCOUNT;
	private LinearLayout llSROptions;
	private LinearLayout llSOOptions;
	private String opand;
	/**
	 * Filled by loopNamePlateValues on the UI thread and read by SaveNamePlateData.doInBackground
	 * afterwards, so the walk must finish before the request is built.
	 */
	private String sNameplateValue;
	private String sNameplateLabelList;

	/**
	 * Holds the generated inputs in the same order as the returned rows.
	 */
	List<EditText> allEds = new ArrayList<EditText>();
	
	@Override
   public void onCreate(Bundle savedInstanceState) {
		
      super.onCreate(savedInstanceState);
	   // Reuses a shared job-detail layout, so initUIDisplay hides the panels this screen does not
	   // use.
	   setContentView(R.layout.hwm_job_detail_v2);
	   actionbar = getSupportActionBar();
	   if (actionbar != null) {
		   actionbar.setDisplayHomeAsUpEnabled(true);
	   }

		// The views must be looked up before setUpBtns and initUIDisplay, because both use the
		// fields set here.
		findViews();
		setUpBtns();
		initUIDisplay();


   }//EOM
	
   private void findViews() {
	    llSOOptions = (LinearLayout) findViewById(R.id.llSOOptions);
        llTasks = (LinearLayout) findViewById(R.id.btnTaskLayout);
        llSeverity =(LinearLayout) findViewById(R.id.llSeverity);
	    llCrews = (LinearLayout) findViewById(R.id.llCrews);
		llServiceTypes = (LinearLayout) findViewById(R.id.btnServiceTypeLayout);
		llSROptions = (LinearLayout) findViewById(R.id.llSROptions);
		btn_save_namplatedata = (Button) findViewById(R.id.btn_save_namplatedata);
		txt_job_code = (TextView) findViewById(R.id.txt_job_code);
		llSaveNamplate = (LinearLayout) findViewById(R.id.llSaveNamplate);

   }//EOM
   
   private void setUpBtns() {
	   
   	   ButtonsClickListener btnClickListener = new ButtonsClickListener();
   
   	   txt_job_code = (TextView) findViewById(R.id.txt_job_code);
   	   txtComments  = (EditText) findViewById(R.id.txtComments);

	   // Associate buttons listeners with buttons on UI
   	   btn_save_namplatedata.setOnClickListener(btnClickListener);
   }//EOM
   
   private void initUIDisplay() {
	    
		// These are the defaults when no extras are passed: nothing is fetched, and the SR options
		// panel stays visible.
		llSaveNamplate.setVisibility(View.VISIBLE);
		llSOOptions.setVisibility(View.GONE);
		llSROptions.setVisibility(View.VISIBLE);
		llTasks.setVisibility(View.GONE);
		llSeverity.setVisibility(View.GONE);
		llCrews.setVisibility(View.GONE);

		btn_save_namplatedata.setVisibility(View.VISIBLE);

		final Bundle extras = getIntent().getExtras();

		if (extras != null) {
			asset_id = extras.getString("asset_id");
			String asset_class_id = extras.getString("asset_class_id");

			// With extras, llCrews becomes the container for the generated fields, and the other
			// option panels are hidden.
			llCrews.setVisibility(View.VISIBLE);
			llTasks.setVisibility(View.GONE);
			llSeverity.setVisibility(View.GONE);
			llSROptions.setVisibility(View.GONE);

			new GetAssetNameplateData(hwmNamePlateData.this, asset_id, asset_class_id, new GetAssetNameplateData.FragmentCallback() {
				@Override
				public void onTaskDone(String result) {

					JSONArray jsonArray = null;

					try {
						if(result != null && !"null".equals(result)){

							// The reply is expected to be a bare JSON array, so it is wrapped in
							// an object to read it with getJSONArray. For example, the reply
							// [{"label":"Volts",...}] becomes
							// {"NameplateData":[{"label":"Volts",...}]}.
							String input = "{\"NameplateData\":" + result + "}";
							JSONObject nameplateDataObj = new JSONObject(input);

							jsonArray = nameplateDataObj.getJSONArray("NameplateData");

							opand = "";
							sNameplateLabelList = "";

							// Only the first row is checked for the no-columns message. If that
							// row has no return_message key, getString throws, and the catch below
							// ends the callback without adding any fields.
							if("No Columns exist in Asset Class".equals(jsonArray.getJSONObject(0).getString("return_message"))){
								alertDialog(hwmNamePlateData.this, "No Data Available", "Nameplate data is not setup for this asset.");

							}else {
								// Create a series of EditText in this fashion
								for (int i = 0; i < jsonArray.length(); i++) {

									NPROWCOUNT = jsonArray.length();

									String sLabel = jsonArray.getJSONObject(i).getString("label");
									String sValue = jsonArray.getJSONObject(i).getString("value");
									String sInputId = jsonArray.getJSONObject(i).getString("input_id");

									LinearLayout.LayoutParams lbParams = new LinearLayout.LayoutParams(
											LinearLayout.LayoutParams.MATCH_PARENT,
											LinearLayout.LayoutParams.WRAP_CONTENT);
									lblNP = new TextView(hwmNamePlateData.this);
									lblNP.setText(sLabel);

									// After any row is added, opand is "^", so when saving, every
									// entry, including the first, is preceded by "^".
									opand = "^";

									lbParams.topMargin += 5;
									lblNP.setLayoutParams(lbParams);
									llCrews.addView(lblNP, lbParams);

									LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
											LinearLayout.LayoutParams.MATCH_PARENT,
											LinearLayout.LayoutParams.WRAP_CONTENT);
									ed = new EditText(hwmNamePlateData.this);
									allEds.add(ed);
									// The view id is the row index (0, 1, 2...), not a resource
									// id.
									ed.setId(i);
									editTextValues.put(ed, sLabel);

									// A blank value or the text "null" from the service leaves the
									// input empty rather than showing that text.
									if(!"".equals(sValue) && !"null".equals(sValue)){
										ed.setText(sValue);
									}

									params.bottomMargin += 12;
									ed.setLayoutParams(params);
									llCrews.addView(ed, params);
								}//EOF
							}

						}else{
							alertDialog(hwmNamePlateData.this, "No Data Available", "Nameplate data is not setup for this asset.");
						}

					} catch (JSONException e) {
						// A row without label, value or input_id stops the loop here. Rows added
						// before it stay on screen, and no dialog is shown.
						return;
					}

				}
			}).execute          ();

		}


   }//EOM
   
   
	@Override
	public boolean onOptionsItemSelected (MenuItem item) {

	    switch (item.getItemId ()) {
	    	case android.R.id.home:  
	    		finish(); 
	    		return true;

            default:
                return super.onOptionsItemSelected(item);
        }//EOS
    }//EOM
	
	/**
	 * Builds the two parallel strings from the EditTexts among the group's children. Inputs whose
	 * trimmed text is empty, "0" or "null" are skipped in both strings, so labels and values stay
	 * paired by position. For example, Volts="480", Phase="" and Amps="200" with opand "^" give
	 * labels "^Volts^Amps" and values "^480^200".
	 */
	private void loopNamePlateValues(ViewGroup group) {
		// Both strings are reset at the start of every call, including the recursive calls below.
		sNameplateValue = "";
		sNameplateLabelList = "";
		for (int i = 0, count = group.getChildCount(); i < count; ++i) {
			View view = group.getChildAt(i);
			if (view instanceof EditText) {
				EditText editText = (EditText) view;
				// Check if it contains text or not
				if ("".equals(editText.getText().toString().trim()) ||
						"0".equals(editText.getText().toString().trim()) ||
						"null".equals(editText.getText().toString().trim())) {
				}else {
					// Returns null for an EditText that was not generated from a row, and the
					// concatenation then appends the text "null".
					String sEditField = editTextValues.get(editText);
					String sEditValue = editText.getText().toString().trim();
					sNameplateLabelList += opand + sEditField;
					sNameplateValue += opand + sEditValue;
					opand = "^";
				}

			}
			if (view instanceof ViewGroup)
				loopNamePlateValues((ViewGroup) view);
		}
	}//EOM

	/**
	 * The title argument is used as the message body; the dialog title is always "Missing Value".
	 */
	public void alertDialogInvalidValue(Context context , String title)
	{
		AlertDialog.Builder alertDialog;


		// On Lollipop and later, the material light alert theme is used; older versions get the
		// default dialog theme.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			alertDialog  = new AlertDialog.Builder(context , android.R.style.Theme_Material_Light_Dialog_Alert);
		} else{
			alertDialog = new AlertDialog.Builder(context);
		}

		alertDialog.setTitle("Missing Value");
		String message = title;

		alertDialog
				.setMessage(message)
				.setCancelable(false)
				.setNegativeButton("Okay",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

							}
						});

		// create alert dialog
		AlertDialog alertD = alertDialog.create();
		// show it
		alertD.show();


	}//EOM

	/**
	 * Used for "no data" cases. Because the dialog cannot be cancelled, the user has to press "Go
	 * Back", which also closes this activity.
	 */
	public void alertDialog(Context context , String title, String msg)
	{
		AlertDialog.Builder alertDialog;


		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			alertDialog  = new AlertDialog.Builder(context , android.R.style.Theme_Material_Light_Dialog_Alert);
		} else{
			alertDialog = new AlertDialog.Builder(context);
		}

		alertDialog.setTitle(title);
		String message = msg;

		alertDialog
				.setMessage(message)
				.setCancelable(false)
				.setNegativeButton("Go Back",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								finish();
							}
						});

		// create alert dialog
		AlertDialog alertD = alertDialog.create();
		// show it
		alertD.show();


	}//EOM

   private final class ButtonsClickListener implements View.OnClickListener {

	   @Override
	   public void onClick(View src) {
		   // These preference reads are not used by either branch of the switch below.
		   SharedPreferences prefs = getSharedPreferences("login_data", Context.MODE_PRIVATE);
		   String userCode = prefs.getString("userCode", null);
		   String memberKey = prefs.getString("memberKey", null);
		   String memberID = prefs.getString("memberID", null);
		   String employeeID = prefs.getString("employeeID", null);
		   String fullName = prefs.getString("userName", null);
		   String sCountryCode = prefs.getString("defaultModule", null);

		   SharedPreferences membershipData = getSharedPreferences("membership_data", Context.MODE_PRIVATE);
		   String memberURL = membershipData.getString("member_url", null);
		   String memberInspectionURL = membershipData.getString("member_url_inspections", null);

		   switch (src.getId()) {

			   case R.id.btn_save_namplatedata:
				   // call Webservice method
				   new SaveNamePlateData(getBaseContext()).execute();
				   break;

			   case android.R.id.home:
				   finish();
				   break;
		   }//EOS

	  }//EOM

   }//EOC
   
	/**
	 * Posts the collected nameplate strings and shows the server's raw reply. It must run after
	 * the fields are built, because onPreExecute reads llCrews as it is at that moment.
	 */
	private class SaveNamePlateData extends AsyncTask<String, Void, String> {

		Context	mContext;
		
		// Constructor
		public SaveNamePlateData (Context applicationContext) {
            // Holds the base context passed in by the listener; only the toast in onPostExecute
            // uses it.
            this.mContext = applicationContext;
		}//EOC

		@Override
		protected void onPreExecute() {

			// Looks up the container again before the walk; the result is the same view that
			// findViews stored.
			llCrews = (LinearLayout) findViewById(R.id.llCrews);

			loopNamePlateValues(llCrews);

		}//EOM /////////////////////////////////////////////////////////////////////////////////////////
		
		@Override
		protected String doInBackground(String... urls) {

			// fetch paramerters from shared pref
			SharedPreferences prefs = getSharedPreferences("membership_data", Context.MODE_PRIVATE);
			String memberURL = prefs.getString("member_url_web_services", null);
			
			SharedPreferences loginData = getSharedPreferences("login_data", Context.MODE_PRIVATE);
			String memberKey = loginData.getString("memberKey", null);
			String member_id = loginData.getString("memberID", null);
			String user_code = loginData.getString("userCode", null);
			String emp_id = loginData.getString("employeeID", null);
			String fullName = loginData.getString("userName", null);
			Boolean loginValid = loginData.getBoolean("loginValid", true);

			ArrayList params = new ArrayList();
			params.add(new BasicNameValuePair("member_key"      , memberKey));
			params.add(new BasicNameValuePair("asset_id"        , asset_id));
			// The same "^"-joined label string is sent under two parameter names, and the values
			// go in a third, position-matched to the labels.
			params.add(new BasicNameValuePair("nameplateFieldsList"     , sNameplateLabelList));
			params.add(new BasicNameValuePair("nameplateFieldsListName" , sNameplateLabelList));
			params.add(new BasicNameValuePair("nameplateFieldsListValue", sNameplateValue));

          // Call Web services and check for response
		  String serviceURL ="hwServices/CISService.svc/SaveNamePlateData";
		  
		  // The service path is appended directly to the stored base URL with no separator added,
		  // so the stored URL has to supply any trailing slash.
		  String fullURL = memberURL + serviceURL;
		  
		  // The parameters are passed to RestClient.sendJson, and its result string is returned
		  // unchanged to onPostExecute.
		  String result = RestClient.getInstance ().sendJson (params, fullURL);
		  
		  return result;
		  

		}// EOM ///////////////////////////////////////////////////////////////////////////////////////////////////////////
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			// Runs on the UI thread and shows whatever text the service returned, with no parsing.
			Toast.makeText(mContext, result, Toast.LENGTH_LONG).show();
			
		}//EOM //////////////////////////////////////////////////////////////////////////////////////
	}//EOC
	

	

}//EOC
