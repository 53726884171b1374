/*
 * Shows the detail screen for one map item and, depending on the "action" extra, reveals a
 * different set of buttons and containers. onCreate inflates the layout, binds the views, wires
 * the fixed buttons to one listener, and then initUIDisplay copies the intent extras into fields
 * and picks a branch. Some branches build buttons at run time: a service type leads to tasks
 * fetched from the server, a task leads to four severity levels, and a severity or job-type task
 * starts SendTaskQuickNotification, which posts a GPSTracker record built from the stored address
 * fields. Crew buttons post updateCSRMemberData and return to the map. Server settings and
 * credentials come from the "login_data" and "membership_data" shared preferences, and every
 * request except the AsyncTask runs on the main thread after StrictMode is relaxed.
 */
package com.caltelor.assets.map;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.caltelor.assets.R;
import com.caltelor.assets.hwmPopupWebView;
import com.caltelor.assets.util.RestClient;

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
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity whose whole screen state lives in instance fields; initUIDisplay fills them once from
 * the intent, and the click handlers and the background notification task read them later.
 */
@SuppressWarnings("unused")
public class hwmJobDetailActivityDialog extends AppCompatActivity {

	// Debug Tag
    private static final String TAG = "HiperWeb";
 
    /**
     * Fetched again in reinitView after the layout is replaced, so it never points at a stale bar.
     */
    private ActionBar actionbar;
  
    private LinearLayout llMain;
    /**
     * Holds the task buttons that getTasksByJobType and getTasksByServiceType_Btns append; in the
     * service-type flow, a task tap detaches this container from its parent.
     */
    private LinearLayout llTasks;
    /**
     * Receives the four severity buttons that getSeverityBtns adds.
     */
    private LinearLayout llSeverity;
    /**
     * Receives one button per crew from getCrews.
     */
    private LinearLayout llCrews;
    /**
     * Approve/reject group; shown only for the "SR" action and hidden again when crews or service
     * types are listed.
     */
    private LinearLayout llSROptions;
    /**
     * Assign/complete/upload group; visible only in the "SO" branch.
     */
    private LinearLayout llSOOptions;
    /**
     * Bound but set to GONE by every branch that touches it.
     */
    private Spinner sp_severity;
    /**
     * Location values copied from the intent extras in initUIDisplay (premise, city, state,
     * country code, coordinates and postal code); SendTaskQuickNotification sends them with each
     * task record.
     */
    String currentpremise;
    String currentcity;
    String currentstate;
    String currentcountrycode;
    String currentlat;
    String currentlng;
    String currentpostalcode;
    String currentneighborhood;
    String currentcounty;
    String currentstreetnumber;
    String currentaddress;
  
    
    /**
     * All eleven fixed buttons below are registered with the same ButtonsClickListener in
     * setUpBtns.
     */
    private Button btn_approve_sr;
    private Button btn_assign_so;
    private Button btn_completed_so;
    private Button btn_upload_so;
    private Button btn_job_inspection;
    private Button btn_job_history;
    private Button btn_job_no_pickup;
    private Button btn_job_large_load;
    private Button btn_job_close;
    private Button btn_enter_job_details;
    private Button btn_reject_sr;
    private EditText txtComments;
    /**
     * Overwritten for each crew in getCrews, so after the loop it refers to the last crew button
     * only.
     */
    Button btnCrew;
    
    /**
     * Service-type buttons from getServiceTypes; a tap on one removes this container from its
     * parent.
     */
    private LinearLayout llServiceTypes;
    
    
    /**
     * Shows sJobCode in the branches that display a code; hidden when tasks, crews, severities or
     * service types are listed.
     */
    private TextView txt_job_code;
    
    /**
     * Sent as rec_source in the task notification.
     */
    String sJobAction;
    /**
     * Used as the displayed code, as rec_source_ref_no and project_code in the notification, as
     * work_id for crew updates, and as the wo parameter of the job cost URL.
     */
    String sJobCode;
    String sJobType;
    /**
     * Sent as SvcType in the task notification.
     */
    String sServiceType;
    String sServiceTypeCode;
    /**
     * Passed back to the map and the web view so they can restore their mode.
     */
    String sDashboardMode;
    /**
     * Only the value "U" changes the layout: it hides the completed button in the "SO" branch.
     */
    String sRecStatus;
    String sSeverity;
    String service_type;
    
    
    
    /**
     * Chooses the layout branch in initUIDisplay and the home-button handling in
     * ButtonsClickListener; reinitView overwrites it.
     */
    String action;
    
    /**
     * The activity itself, captured when the field is initialised; used as the builder context for
     * the configuration alert.
     */
    Context mContext = this;
    
    /**
     * The three steps must keep this order: setUpBtns attaches listeners to buttons that findViews
     * binds, and initUIDisplay writes to txt_job_code, which setUpBtns binds.
     */
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hwm_job_detail);
        actionbar = getSupportActionBar();
        
        findViews();
        setUpBtns();
        initUIDisplay();
        
        
    }
    
    
    
    /**
     * findViewById searches only the layout currently set, so this must run after setContentView;
     * getTasksByJobType and reinitView call it again.
     */
    private void findViews()  {
    	
		llSOOptions = (LinearLayout) findViewById(R.id.llSOOptions);
		llTasks = (LinearLayout) findViewById(R.id.llTasks);
		llSeverity = (LinearLayout) findViewById(R.id.llSeverity);
		llCrews = (LinearLayout) findViewById(R.id.llCrews);
		llSROptions = (LinearLayout) findViewById(R.id.llSROptions);
		llServiceTypes = (LinearLayout) findViewById(R.id.llServiceTypes);
		sp_severity = (Spinner) findViewById(R.id.sp_severity);
		btn_approve_sr = (Button) findViewById(R.id.btn_approve_sr);
		btn_assign_so = (Button) findViewById(R.id.btn_assign_so);
		btn_completed_so = (Button) findViewById(R.id.btn_completed_so);
		btn_upload_so = (Button) findViewById(R.id.btn_upload_so);
		btn_job_inspection = (Button) findViewById(R.id.btn_job_inspection);
		btn_job_history = (Button) findViewById(R.id.btn_job_history);
		btn_job_no_pickup = (Button) findViewById(R.id.btn_job_no_pickup);
		btn_job_large_load = (Button) findViewById(R.id.btn_job_large_load);
		btn_job_close = (Button) findViewById(R.id.btn_job_close);
		btn_enter_job_details = (Button) findViewById(R.id.btn_enter_job_details);
		btn_reject_sr = (Button) findViewById(R.id.btn_reject_sr);
    	
    }

    /**
     * One listener instance serves every fixed button, so the clicked view's id is the only way it
     * can tell them apart.
     */
    private  void setUpBtns(){
    	 
        final ButtonsClickListener listener = new ButtonsClickListener();
       
        txt_job_code = (TextView) findViewById(R.id.txt_job_code);
        txtComments =  (EditText) findViewById(R.id.txtComments);
        
        btn_assign_so.setOnClickListener(listener);
		btn_reject_sr.setOnClickListener(listener);
		btn_upload_so.setOnClickListener(listener);
		btn_completed_so.setOnClickListener(listener);
		btn_enter_job_details.setOnClickListener(listener);
		
		
        btn_approve_sr.setOnClickListener(listener);
        btn_job_inspection.setOnClickListener(listener);
		btn_job_close.setOnClickListener(listener);
        btn_job_history.setOnClickListener(listener);
        btn_job_no_pickup.setOnClickListener(listener);
        btn_job_large_load.setOnClickListener(listener);
               
    }
    
    /**
     * Without extras, every field stays null and the inflated layout is shown unchanged. An action
     * that matches no branch also leaves the default layout.
     */
    private  void initUIDisplay() {


		// grab parameters passed in from calling activity
		Bundle extras = getIntent().getExtras();
		// get all extras if not null
		if (extras != null) {
			this.action = extras.getString("action");
			this.sJobAction = extras.getString("job_action");
			this.sJobCode = extras.getString("job_code");
			this.sJobType = extras.getString("job_type");
			this.sServiceType = extras.getString("service_type");
			this.sServiceTypeCode = extras.getString("service_type_code");
			this.sDashboardMode = extras.getString("dashboard_mode");
			this.sRecStatus = extras.getString("rec_status");
			currentpremise = extras.getString("Address");
			currentcity = extras.getString("Locality");
			currentpostalcode = extras.getString("PostalCode");
			currentstate = extras.getString("StateName");
			currentcountrycode = extras.getString("CountryCode");
			currentlat = extras.getString("Latitude");
			currentlng = extras.getString("Longitude");
			
			// Job view: shows the code plus the inspection, close and history buttons; llTasks,
			// llSeverity and llSROptions keep their layout defaults.
			if ("JOB".equals(action)) {
				llSOOptions.setVisibility(View.GONE);
				llCrews.setVisibility(View.GONE);

				txt_job_code.setVisibility(View.VISIBLE);
				txt_job_code.setText(sJobCode);
				btn_job_inspection.setVisibility(View.VISIBLE);
				btn_job_close.setVisibility(View.VISIBLE);
				btn_job_history.setVisibility(View.VISIBLE);
				btn_job_no_pickup.setVisibility(View.GONE);
				btn_job_large_load.setVisibility(View.GONE);
				sp_severity.setVisibility(View.GONE);
			
			}

			 else if ("SR".equals(action)) {
		
				llSOOptions.setVisibility(View.GONE);
				llSROptions.setVisibility(View.VISIBLE);
				llTasks.setVisibility(View.GONE);
				llSeverity.setVisibility(View.GONE);
				llCrews.setVisibility(View.GONE);
				txt_job_code.setVisibility(View.VISIBLE);
				txt_job_code.setText(sJobCode);
				
				btn_job_inspection.setVisibility(View.GONE);
				btn_job_close.setVisibility(View.GONE);
				btn_job_history.setVisibility(View.GONE);
				btn_job_no_pickup.setVisibility(View.GONE);
				btn_job_large_load.setVisibility(View.GONE);
				sp_severity.setVisibility(View.GONE);
			
			}		
			 else if ("SO".equals(action)) {
				 
					llSROptions.setVisibility(View.GONE);
					llSOOptions.setVisibility(View.VISIBLE);
					
					// "U".equals(null) is false, so a missing rec_status falls into the else
					// branch.
					if("U".equals(this.sRecStatus)) {
						
						
						this.btn_assign_so.setVisibility(View.VISIBLE);
						this.btn_completed_so.setVisibility(View.GONE);
					}else {
						this.btn_assign_so.setVisibility(View.VISIBLE);
						this.btn_completed_so.setVisibility(View.VISIBLE);
						
					}
					llTasks.setVisibility(View.GONE);
					llSeverity.setVisibility(View.GONE);
					llCrews.setVisibility(View.GONE);
					txt_job_code.setVisibility(View.VISIBLE);
					txt_job_code.setText(sJobCode);
					
					btn_job_inspection.setVisibility(View.GONE);
					btn_job_close.setVisibility(View.GONE);
					btn_job_history.setVisibility(View.GONE);
					btn_job_no_pickup.setVisibility(View.GONE);
					btn_job_large_load.setVisibility(View.GONE);
					sp_severity.setVisibility(View.GONE);
				
				}		
			
			 else if ("COMMERCIAL".equals(action)) {
				
					llSOOptions.setVisibility(View.GONE);
				
					llCrews.setVisibility(View.GONE);
					txt_job_code.setVisibility(View.VISIBLE);
					txt_job_code.setText(sJobCode);
					
					btn_job_inspection.setVisibility(View.GONE);
					btn_job_close.setVisibility(View.GONE);
					btn_job_history.setVisibility(View.GONE);
					btn_job_no_pickup.setVisibility(View.VISIBLE);
					btn_job_large_load.setVisibility(View.VISIBLE);
					sp_severity.setVisibility(View.GONE);
				
				}
			 else if ("RESIDENTIAL".equals(action)) {
					
					llSOOptions.setVisibility(View.GONE);
				
					llCrews.setVisibility(View.GONE);
					txt_job_code.setVisibility(View.VISIBLE);
					txt_job_code.setText(sJobCode);
					
					btn_job_inspection.setVisibility(View.GONE);
					btn_job_close.setVisibility(View.GONE);
					btn_job_history.setVisibility(View.GONE);
					btn_job_no_pickup.setVisibility(View.VISIBLE);
					btn_job_large_load.setVisibility(View.VISIBLE);
					sp_severity.setVisibility(View.GONE);
				
				}
			 
			
			else if ("GET_TASKS_BY_JOBTYPE".equals(action)) {
		
				llSOOptions.setVisibility(View.GONE);
				llTasks.setVisibility(View.VISIBLE);
				llSeverity.setVisibility(View.GONE);
				llCrews.setVisibility(View.GONE);
				sp_severity.setVisibility(View.GONE);
				txt_job_code.setVisibility(View.GONE);
				
				 
				btn_job_inspection.setVisibility(View.GONE);
				btn_job_close.setVisibility(View.GONE);
				btn_job_history.setVisibility(View.GONE);
				btn_job_no_pickup.setVisibility(View.GONE);
				btn_job_large_load.setVisibility(View.GONE);
			
				getTasksByJobType(this.sJobType);
				
			}else if ("DAMAGE_ASSESSMENT".equals(action)) {
				
				llSOOptions.setVisibility(View.GONE);
				llTasks.setVisibility(View.VISIBLE);
				llSeverity.setVisibility(View.GONE);
				llCrews.setVisibility(View.GONE);
				sp_severity.setVisibility(View.GONE);
				txt_job_code.setVisibility(View.GONE);
		
		
				
				btn_job_inspection.setVisibility(View.GONE);
				btn_job_close.setVisibility(View.GONE);
				btn_job_history.setVisibility(View.GONE);
				btn_job_no_pickup.setVisibility(View.GONE);
				btn_job_large_load.setVisibility(View.GONE);
				getServiceTypes();
				
				
			
		}else if ("COMMERCIAL".equals(action)) {
			
			
		}
		
		}

     
		
		
    }
    
    
    
  //launch activity 
   	private void intentMapActivity() {
   		Intent intent = new Intent(this, hwmMapActivity.class);
   		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
   		
   		Bundle extras = new Bundle();
   						extras.putString("service_type", "DASHBOARD");
   						extras.putString("dashboard_mode", this.sDashboardMode);
   						intent.putExtras(extras);
   		startActivity(intent);
   		// The detail screen is closed so that back navigation from the map does not return here.
   		finish();
   	}
   	
	
	
		
   	//launch activity 
   	private void intentJobCostingActivity() {
   		
   		String member_URL = null;
   		
   		SharedPreferences preferences = getSharedPreferences(
				"membership_data", MODE_PRIVATE);
		 member_URL = preferences.getString("member_url", null);
		
		preferences = getSharedPreferences("login_data",
				MODE_PRIVATE);
				String userCode = preferences.getString("userCode", null);
				String memberKey = preferences.getString("memberKey", null);
				String memberID = preferences.getString("memberID", null);
				String employeeID = preferences.getString("employeeID", null);
				String full_name = preferences.getString("userName", null);
				
		
		Intent intent = new Intent(this, hwmPopupWebView.class);
   		// With FLAG_ACTIVITY_PREVIOUS_IS_TOP, this activity is not treated as the top of the stack
   		// for the new one; it is finished just after anyway.
   		intent.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
   		
   		Bundle extras = new Bundle();
   						extras.putString("dashboard_mode", this.sDashboardMode);
   						extras.putString("requested_job_cost_url", member_URL+
   						
   												this.getString(R.string.so_close)+"?mode=edit&wo="+sJobCode);
   									
   						intent.putExtras(extras);
   		startActivity(intent);
   		finish();
   	}
    
    
	/**
	 * The switch has no cases, so every menu item goes to the superclass handler.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// See which item was selected
		switch (item.getItemId()) {
		
		}
		
		return super.onOptionsItemSelected(item);
	}
    
	/*
	 * Requests the tasks for the given job type and adds one button per task;
	 * a tap sends the task notification and closes the dialog.
	 */
	private void getTasksByJobType(String jobType) {
		
		// Binds the views again from the current layout before their visibility is changed below.
		findViews();

		  String tasksListURL = null;
		  String memberKey = null; 
		  String userCode = null;
		  String member_URL_inspections = null;

		
		  SharedPreferences preferences = getSharedPreferences("login_data", MODE_PRIVATE);
		  memberKey = preferences.getString("memberKey", null);
		  userCode = preferences.getString("userCode", null);
	  
	  
	  		preferences = getSharedPreferences("membership_data", MODE_PRIVATE);
	  		member_URL_inspections = preferences.getString("member_url_web_services", null);
	  
	  		llTasks.setVisibility(View.VISIBLE);
	  		txt_job_code.setVisibility(View.GONE);
	  		llSeverity.setVisibility(View.GONE);
			btn_job_inspection.setVisibility(View.GONE);
			btn_job_close.setVisibility(View.GONE);
			btn_job_history.setVisibility(View.GONE);
			btn_job_no_pickup.setVisibility(View.GONE);
			btn_job_large_load.setVisibility(View.GONE);
			
	  		/*
	  		* Intialization values for RestClient class
	  		*/
	  		tasksListURL = member_URL_inspections+"hwServices/CISService.svc/MemberData";
	  
			try {
				// Add your data
				ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
									nameValuePairs.add(new BasicNameValuePair("member_key", memberKey));
									nameValuePairs.add(new BasicNameValuePair("user_code",userCode));
									nameValuePairs.add(new BasicNameValuePair("member_request", "task_by_default_job_type"));
									nameValuePairs.add(new BasicNameValuePair("member_request_filter", jobType));
									
									
				// Submit request, get json response
				// Lifts StrictMode checks for the main thread, which calls this, so the network call below is allowed there.
				StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
				String jsonResponse = RestClient.getInstance().sendJson(nameValuePairs,tasksListURL);
				
				// The service returns a bare JSON array; wrapping it as "{'Tasks':[...]}" lets
				// JSONObject parse it, and org.json accepts the single-quoted key.
				JSONObject object = new JSONObject("{'Tasks':" + jsonResponse+ "}");
				JSONArray tasksList = object.getJSONArray("Tasks");
				
				int taskID;
				String text_description;

				int i;
				for (i = 0; i < tasksList.length(); i++) {
					// Button ids are the loop index, 0 to n-1, and findViewById below uses that id
					// to find the button just added.
					taskID = i;
					final String sCode = tasksList.getJSONObject(i).getString("return_code");
					text_description = tasksList.getJSONObject(i).getString(
							"return_description");

					// apply element parameters
					LayoutParams lparams = new LayoutParams(
							LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT);
					Button btnTask = new Button(this);
					btnTask.setId(taskID);
					final int id = btnTask.getId();
					btnTask.setText(text_description);
					btnTask.setTextColor(Color.WHITE);
					lparams.bottomMargin += 20;
					btnTask.setLayoutParams(lparams);
					btnTask.setBackgroundResource(R.drawable.btn_style_blue);
					llTasks.addView(btnTask, lparams);
					
					final Button nBtn = ((Button) findViewById(id));

					nBtn.setOnClickListener(new OnClickListener() {
						
						
						@Override
						public void onClick(View v) {
							
							// An empty severity means no severity pair is added to the request.
							// The AsyncTask gets the base context, so its toast can still show
							// after this activity finishes.
							new SendTaskQuickNotification(getBaseContext()).execute(
									sCode, "");	
						
							finish();
					
						}
					});
				}
			} catch (JSONException e) {
			}

	}
	
	/**
	 * Lists crews; a crew tap sends member_request "SR" with filter "APPROVE".
	 */
	private void getSRApproveLayout() {
		this.getCrews("SR","APPROVE");
	}
	/**
	 * Lists crews; a crew tap sends member_request "SO" with filter "ASSIGN".
	 */
	private void getSOAssignLayout() {
		this.getCrews("SO","ASSIGN");
	}
	/**
	 * Fetches the "dept_crew" list with an empty filter and adds one button per crew. rec_source
	 * and rec_action are captured by each button's listener and become member_request and
	 * member_request_filter in sendMemberDataCSR.
	 */
	private void getCrews(String rec_source, String rec_action) {
		
		//for loop counter
		int i;
		
		  String tasksListURL = null;
		  String memberKey = null; 
		  String userCode = null;
		  String member_URL_inspections = null;

		
		  SharedPreferences preferences = getSharedPreferences("login_data", MODE_PRIVATE);
		  memberKey = preferences.getString("memberKey", null);
		  userCode = preferences.getString("userCode", null);
	  
	  
	  		preferences = getSharedPreferences("membership_data", MODE_PRIVATE);
	  		member_URL_inspections = preferences.getString("member_url_web_services", null);
	  
	  		llCrews.setVisibility(View.VISIBLE);
	  		llTasks.setVisibility(View.GONE);
	  		llSeverity.setVisibility(View.GONE);
			llSROptions.setVisibility(View.GONE);
			txt_job_code.setVisibility(View.GONE);
			btn_job_inspection.setVisibility(View.GONE);
			btn_job_close.setVisibility(View.GONE);
			btn_job_history.setVisibility(View.GONE);
			btn_job_no_pickup.setVisibility(View.GONE);
			btn_job_large_load.setVisibility(View.GONE);
			btn_upload_so.setVisibility(View.GONE);
			
	  		/*
	  		* Intialization values for RestClient class
	  		*/
	  		tasksListURL = member_URL_inspections+"hwServices/CISService.svc/MemberData";
	  
			try {
				// Add your data
				ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
									nameValuePairs.add(new BasicNameValuePair("member_key", memberKey));
									nameValuePairs.add(new BasicNameValuePair("user_code",userCode));
									nameValuePairs.add(new BasicNameValuePair("member_request", "dept_crew"));
									nameValuePairs.add(new BasicNameValuePair("member_request_filter", ""));
									
									
				// Submit request, get json response
				// Lifts StrictMode checks for the main thread, which calls this and the crew buttons' updates, so the network calls are allowed there.
				StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
				String jsonResponse = RestClient.getInstance().sendJson(nameValuePairs,tasksListURL);
				
				// Same wrapping as in getTasksByJobType, here under the key "Crew".
				JSONObject object = new JSONObject("{'Crew':" + jsonResponse+ "}");
				JSONArray tasksList = object.getJSONArray("Crew");
				
				int crewID;
				String text_description;
				
				for (i = 0; i < tasksList.length(); i++) {
					crewID = i;
					final String sCode = tasksList.getJSONObject(i).getString("return_code");
					
					text_description = tasksList.getJSONObject(i).getString(
							"return_description");

					// apply element parameters
					LayoutParams lparams = new LayoutParams(
							LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT);
					btnCrew = new Button(this);
					btnCrew.setId(crewID);
					int id = btnCrew.getId();
					btnCrew.setText(text_description);
					btnCrew.setTextColor(Color.WHITE);
					lparams.bottomMargin += 20;
					btnCrew.setLayoutParams(lparams);
					btnCrew.setBackgroundResource(R.drawable.btn_style_blue);
					llCrews.addView(btnCrew, lparams);
					
					
					 // Replaces the field with the view found by id, so btnCrew is the button the
					 // listener below attaches to.
					 btnCrew = (Button) findViewById(id);
					 

					btnCrew.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							// Runs on the main thread under the policy set above. The response
							// string is discarded, and the map opens whatever the server returns.
							sendMemberDataCSR(rec_source,rec_action,"","",sJobCode,sCode);
							intentMapActivity();
						}

						
					});
				}
				
			} catch (JSONException e) {
			}

		
		
		
	}
 

	/**
	 * Builds the service-type buttons from a fixed list of nine entries. org.json's parser accepts
	 * '=' as a key separator and single quotes, so this string parses. Each button passes its
	 * code, not its label; for example, the FLEET button passes "VM".
	 */
	private void getServiceTypes() {

		
		int i;
		

		String jsonString = "{'SERVICE_TYPES': ["
				+ "{'service_type'='ANIMAL_CONTROL','service_type_desc'='ANIMAL CONTROL'},"
				+ "{'service_type'='ELECTRIC','service_type_desc'='ELECTRIC'},"
				+ "{'service_type'='GAS','service_type_desc'='GAS'},"
				+ "{'service_type'='WATER','service_type_desc'='WATER'},"
				+ "{'service_type'='SEWER','service_type_desc'='SEWER'},"
				+"{'service_type'='SANITATION','service_type_desc'='SANITATION'},"
				+ "{'service_type'='STREETS','service_type_desc'='STREETS'},"
				+"{'service_type'='VM','service_type_desc'='FLEET'},"
				+"{'service_type'='FACILITIES','service_type_desc'='FACILITIES'}"
				+ "]" + "    }";
				
		
	
		String sDescription;
		
		
		String memberKey = null; 
		String userCode = null;
		String member_URL_inspections = null;

		SharedPreferences preferences = getSharedPreferences("login_data", MODE_PRIVATE);
		  memberKey = preferences.getString("memberKey", null);
		  userCode = preferences.getString("userCode", null);
	  
	  
	  		preferences = getSharedPreferences("membership_data", MODE_PRIVATE);
	  		member_URL_inspections = preferences.getString("member_url_web_services", null);
	
	  	
	  	
	  		llCrews.setVisibility(View.GONE);
	  		llTasks.setVisibility(View.GONE);
	  		llSeverity.setVisibility(View.GONE);
			llSROptions.setVisibility(View.GONE);
			llServiceTypes.setVisibility(View.VISIBLE);
			txt_job_code.setVisibility(View.GONE);
			btn_job_inspection.setVisibility(View.GONE);
			btn_job_close.setVisibility(View.GONE);
			btn_job_history.setVisibility(View.GONE);
			btn_job_no_pickup.setVisibility(View.GONE);
			btn_job_large_load.setVisibility(View.GONE);
	  
			try {
				
				// Turn response into JSONObject
			JSONObject	jsonMapObject = new JSONObject(jsonString);

				// Turn Map data within JSONObject into JSONArray

				JSONArray jsonResults = jsonMapObject.getJSONArray("SERVICE_TYPES");
				
				int serviceTypeID;
				
		for (i = 0; i < jsonResults.length(); i++) {
					serviceTypeID = i;
					final String sServiceType =	jsonResults.getJSONObject(i).getString("service_type");
					sDescription =  jsonResults.getJSONObject(i).getString("service_type_desc");

					// apply element parameters
					LayoutParams lparams = new LayoutParams(
							LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT);
					 final Button btnServiceType = new Button(this);
					// Ids 0 to 8 repeat the ones task buttons use; task buttons are looked up
					// inside llTasks only, so these are not matched there.
					btnServiceType.setId(serviceTypeID+0);
					final int id = btnServiceType.getId();
					btnServiceType.setText(sDescription);
					btnServiceType.setTextColor(Color.WHITE);
					lparams.bottomMargin += 20;
					btnServiceType.setLayoutParams(lparams);
					btnServiceType.setBackgroundResource(R.drawable.btn_style_blue);
					llServiceTypes.addView(btnServiceType, lparams);
					
					
					final Button nBtn = ((Button) findViewById(id));

					nBtn.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {

							// The tasks are requested and added first, and only then is the
							// service-type container detached, so a failed request still leaves
							// the list removed.
							getTasksByServiceType_Btns(sServiceType);
						
							
							
							 // getTasksByServiceType_Btns has already set the container to GONE;
							 // removing it from its parent also keeps it out of later id lookups.
							 ViewGroup buttonParent = (ViewGroup) llServiceTypes.getParent();
						        if (buttonParent != null) {
						            buttonParent.removeView(llServiceTypes);
						        }
						    
						}
					});
				
				}
			}catch (JSONException e) {
			}
			
	
		
	}
	
	/**
	 * Posts {"member_key":..., "service_type":...} as JSON to GetTaskByServiceType and adds one
	 * button per returned TaskID/TaskDesc pair; a task tap moves on to the severity choice.
	 * processedResult is never filled, so every path returns an empty map.
	 */
	private Map<String, String> getTasksByServiceType_Btns(final String serviceType) {

		Map<String, String> processedResult = new HashMap<String, String>();

		  
		
		
		llSROptions.setVisibility(View.GONE);
		llServiceTypes.setVisibility(View.GONE);
		llTasks.setVisibility(View.VISIBLE);
		llCrews.setVisibility(View.GONE);
		llSeverity.setVisibility(View.GONE);
		sp_severity.setVisibility(View.GONE);

		//for loop counter
		int i;
		int j;
		
		  String memberKey = null; 

		  String member_URL_inspections = null;
		
		  SharedPreferences preferences = getSharedPreferences("login_data", MODE_PRIVATE);
		  memberKey = preferences.getString("memberKey", null);
	  
	  		preferences = getSharedPreferences("membership_data", MODE_PRIVATE);
	  		member_URL_inspections = preferences.getString("member_url_web_services", null);
	
	  		
	  		    try {
	  		    
		  		  ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
						nameValuePairs.add(new BasicNameValuePair("member_key", memberKey));
						nameValuePairs.add(new BasicNameValuePair("service_type",serviceType));

						// Flattens the pairs into one JSON object; for example, key K and type GAS
						// give {"member_key":"K","service_type":"GAS"}.
						JSONObject jsonObject = new JSONObject();
						for (j = 0; j < nameValuePairs.size(); j++)
							jsonObject.put(nameValuePairs.get(j).getName(),
									nameValuePairs.get(j).getValue());
	
							
		
				String serverURL = member_URL_inspections+"hwServices/CISService.svc/GetTaskByServiceType";
			
				HttpClient client = new DefaultHttpClient();
			    // The 15000 ms limit applies to opening the connection only; reading the response
			    // has no limit set here.
			    HttpConnectionParams.setConnectionTimeout(client.getParams(), 15000);
			    
				HttpPost post = new HttpPost(serverURL);
				
				StringEntity se = new StringEntity(jsonObject.toString());
				
				post.setEntity(se);
				
				post.setHeader("Accept", "application/json");
				post.setHeader("Content-type", "application/json");
				
				 // Lifts StrictMode checks for the main thread, which calls this, so the network call below is allowed there.
				 StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
				 HttpResponse response = client.execute(post);
				 
              HttpEntity entity = response.getEntity();
				 if (entity != null){
				 
				    // The body is expected to be a JSON array and is wrapped under
				    // "ServiceRequestTasks" so it can be parsed as an object.
				    String jsonResponse = "{'ServiceRequestTasks':"
							+ RestClient.convertStreamToString(entity.getContent())
							+ "}";
				    
				    Log.i("Read from server", jsonResponse);

				    
					JSONObject object = 
							new JSONObject(jsonResponse);
							JSONArray tasksList = object
							.getJSONArray("ServiceRequestTasks");

							int taskID;
							
							
							String text_description;
							 
							for (i = 0; i < tasksList.length(); i++) {
								taskID = i;
								
								final String taskId = tasksList.getJSONObject(i).getString("TaskID");
							   
			String sTaskDesc = tasksList.getJSONObject(i).getString("TaskDesc");

			// When the check of TaskDesc against "null" succeeds, the alert is shown and the
			// method returns at once; buttons from earlier entries stay in llTasks.
			if(sTaskDesc =="null") {
				
			 
			alertDialogInvalidConfigurationTasks(mContext, "There are no tasks available for this service type."  );
			return processedResult;
			}else {
			
								// apply element parameters
								LayoutParams lparams = new LayoutParams(
										LayoutParams.MATCH_PARENT,
										LayoutParams.WRAP_CONTENT);
								Button btnTask = new Button(this);
								btnTask.setId(taskID);
								final int id = btnTask.getId();
								btnTask.setText(sTaskDesc);
								btnTask.setTextColor(Color.WHITE);
								lparams.bottomMargin += 20;
								btnTask.setLayoutParams(lparams);
								btnTask.setBackgroundResource(R.drawable.btn_style_blue);
								llTasks.addView(btnTask, lparams);

								// The lookup is limited to llTasks, so a service-type button with
								// the same small id elsewhere in the window is not returned.
								final Button nBtn = ((Button) llTasks
										.findViewById(id));

								
								nBtn.setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View v) {

										// The severity buttons are built first, and then the task
										// container is detached from the layout.
										getSeverityBtns(taskId);
										
										ViewGroup buttonParent = (ViewGroup) llTasks
												.getParent();
										if (buttonParent != null) {
											buttonParent.removeView(llTasks);
										}

									}
								});

							}

				 }
						}
							
							} catch (JSONException e) {
							// Parse and I/O failures are logged under TAG. In every failure path
							// the method still returns the empty map and keeps any buttons already
							// added.
							Log.e(TAG, "JSON parse error: " + e.toString());
						} catch (UnsupportedEncodingException e) {
						} catch (ClientProtocolException e) {

						} catch (IOException e) {
							Log.e(TAG, "HttpPost error: " + e.toString());
						}

			return processedResult;
	}

	/**
	 * Shows four fixed severity levels for the chosen task. Each button sends the task id with its
	 * code; for example, "Fair" sends severity "2". It then opens the map with action "OPEN_MENU"
	 * and closes this screen.
	 */
	private void getSeverityBtns(String taskID) {
		

			int i;
			
			 
	
			String jsonString = "{'SEVERITY': ["
					+ "{'servitity_code'='1','servitity_desc'='Good'},"
					+ "{'servitity_code'='2','servitity_desc'='Fair'},"
					+ "{'servitity_code'='3','servitity_desc'='Satisfactory'},"
					+ "{'servitity_code'='4','servitity_desc'='Unsatisfactory'}"
					+ "]}";
			String severityDesc;
		
			
			
			
			String userCode = null;
			String memberKey = null; 
			String member_URL_inspections = null;

			
		

			SharedPreferences preferences = getSharedPreferences("login_data", MODE_PRIVATE);
			  memberKey = preferences.getString("memberKey", null);
			  userCode = preferences.getString("userCode", null);
		  
		  
		  		preferences = getSharedPreferences("membership_data", MODE_PRIVATE);
		  		member_URL_inspections = preferences.getString("member_url_web_services", null);
		
		  		// llTasks is hidden twice here; only llSeverity becomes visible among the
		  		// containers.
		  		llCrews.setVisibility(View.GONE);
		  		llTasks.setVisibility(View.GONE);
		  		llSROptions.setVisibility(View.GONE);
		  		llServiceTypes.setVisibility(View.GONE);
		  		llTasks.setVisibility(View.GONE);
		  		llSeverity.setVisibility(View.VISIBLE);
				txt_job_code.setVisibility(View.GONE);
				btn_job_inspection.setVisibility(View.GONE);
				btn_job_close.setVisibility(View.GONE);
				btn_job_history.setVisibility(View.GONE);
				btn_job_no_pickup.setVisibility(View.GONE);
				btn_job_large_load.setVisibility(View.GONE);
		  
				try {
					
					
					
					
					// Turn response into JSONObject
				JSONObject	jsonMapObject = new JSONObject(jsonString);

					// Turn Map data within JSONObject into JSONArray

					JSONArray jsonResults = jsonMapObject.getJSONArray("SEVERITY");
					
					int severityID;
					
					for (i = 0; i < jsonResults.length(); i++) {
						severityID = i;
						// The "servitity_code" and "servitity_desc" keys must match the fixed
						// string above exactly, or getString throws and the loop stops.
						final String severityCode =	jsonResults.getJSONObject(i).getString("servitity_code");
						severityDesc =  jsonResults.getJSONObject(i).getString("servitity_desc");
								
								// apply element parameters
								LayoutParams lparams = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
								Button btnSeverity = new Button(this);
								btnSeverity.setId(severityID+0);
								final int id = btnSeverity.getId();
								btnSeverity.setText(severityDesc);
								btnSeverity.setTextColor(Color.WHITE);
								lparams.bottomMargin += 20;
								btnSeverity.setLayoutParams(lparams);
								btnSeverity.setBackgroundResource(R.drawable.btn_style_blue);
								llSeverity.addView(btnSeverity, lparams);

								final Button nBtn = ((Button) llSeverity
										.findViewById(id));

								nBtn.setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View v) {

										Context context = getBaseContext();
										
										
										// Runs in the background with taskID captured from the
										// tapped task button; finish() below does not cancel it.
										new SendTaskQuickNotification(context).execute(
												taskID,  severityCode);	
										
										
										 final Intent i = new Intent(hwmJobDetailActivityDialog.this, hwmMapActivity.class);
										 final Bundle extras = new Bundle();
												         extras.putString("action", "OPEN_MENU");
												         i.putExtras(extras);
										 startActivity(i);
										finish();
									}
								});

							}

						}catch (JSONException e) {
				}
				
			
			
	}
	
	/**
	 * Non-cancelable notice titled "Missing Value" whose only button closes it without any other
	 * action.
	 */
	public void alertDialogInvalidValue(Context mcontext, String message) {
		//  Building Alert Dialog 
	              AlertDialog.Builder builder = new AlertDialog.Builder(mcontext); 
     
	      builder.setTitle("Missing Value");
	  
	     
	      String notice_message =  message;
  
	      builder.setMessage(notice_message).setCancelable(
	    		     false)
				.setNegativeButton("Okay",
						new DialogInterface.OnClickListener() {
						

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								
							}
							
						});
		
			AlertDialog alert = builder.create();
				alert.show();
			   
		
		
	}
	
	/**
	 * Non-cancelable, so the back key does not dismiss it. "Service Types" rebuilds the screen at
	 * the service-type list, and "Back to Map" finishes this activity.
	 */
	public void alertDialogInvalidConfigurationTasks(Context mcontext, String message) {
		//  Building Alert Dialog 
	              AlertDialog.Builder builder = new AlertDialog.Builder(mcontext); 
    
	      builder.setTitle("Invalid Configuration");
	  
	     
	      String notice_message =  message;
 
	      builder.setMessage(notice_message).setCancelable(
	    		     false)
	    		   
				.setPositiveButton("Service Types",
						new DialogInterface.OnClickListener() {
							

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								
								
								reinitView("DAMAGE_ASSESSMENT");

							}
						})
	      .setNegativeButton("Back to Map",
					new DialogInterface.OnClickListener() {
					

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							
							finish();
							
						}
						
					});
		
			AlertDialog alert = builder.create();
				alert.show();
			   
		
		
	}
	
	/**
	 * Re-inflating the layout drops every button added at run time and restores containers removed
	 * from their parents. The old view references point at detached views, so findViews and
	 * setUpBtns must run again. Only "DAMAGE_ASSESSMENT" is handled; the intent fields from
	 * initUIDisplay are kept, not read again.
	 */
	private void reinitView(String action) {
	
		this.action = action;
		setContentView(R.layout.hwm_job_detail);
		
		
		actionbar  = getSupportActionBar();
        
		findViews();
		setUpBtns();
		
		
		 if ("DAMAGE_ASSESSMENT".equals(this.action)) {
			 sp_severity.setVisibility(View.GONE);
			llTasks.setVisibility(View.VISIBLE);
			llSeverity.setVisibility(View.GONE);
			llCrews.setVisibility(View.GONE);
			txt_job_code.setVisibility(View.GONE);
			
			
			
			btn_job_inspection.setVisibility(View.GONE);
			btn_job_close.setVisibility(View.GONE);
			btn_job_history.setVisibility(View.GONE);
			btn_job_no_pickup.setVisibility(View.GONE);
			btn_job_large_load.setVisibility(View.GONE);
			getServiceTypes();
		 }
	}	   	

	
    /**
     * Posts member_key, member_request, member_request_filter, user_code, crew_code and work_id as
     * one JSON object to updateCSRMemberData, on the caller's thread. serviceRequest and workOrder
     * are not placed in the request.
     */
    public String sendMemberDataCSR (String memberRequest, String requestFilter, String serviceRequest,String workOrder, String workCode, String crewCode ) {

		
		int i;
		
		
		
	
		String userCode = null;
		String memberKey = null; 
		String member_URL_inspections = null;

		
	
		
	
		SharedPreferences  preferences = getSharedPreferences(
				"login_data", MODE_PRIVATE);
		
		 memberKey = preferences.getString("memberKey", null);
		 userCode = preferences.getString("userCode", null);
	  
	  
	  		preferences = getSharedPreferences("membership_data", MODE_PRIVATE);
	  		member_URL_inspections = preferences.getString("member_url_web_services", null);
	
	  		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("member_key", memberKey));
			nameValuePairs.add(new BasicNameValuePair("member_request", memberRequest));
			nameValuePairs.add(new BasicNameValuePair("member_request_filter",requestFilter));
			nameValuePairs.add(new BasicNameValuePair("user_code",userCode));
			nameValuePairs.add(new BasicNameValuePair("crew_code",crewCode));
			nameValuePairs.add(new BasicNameValuePair("work_id",workCode));
			

			
			
			
			String serverURL = member_URL_inspections+"hwServices/CISService.svc/updateCSRMemberData";
			// Stays "" when the response has no entity or any exception is caught, so an empty
			// result does not tell failure apart from an empty reply.
			String resultResponse = "";
			HttpClient client = new DefaultHttpClient();
		    // Limits connection setup to 15000 ms; reading has no limit here.
		    HttpConnectionParams.setConnectionTimeout(client.getParams(), 15000);
		    
			HttpPost post = new HttpPost(serverURL);
			 JSONObject jsonObject = new JSONObject();
			try {
				
				
				for (i = 0; i < nameValuePairs.size(); i++)
					jsonObject.put(nameValuePairs.get(i).getName(),
							nameValuePairs.get(i).getValue());

				StringEntity se = new StringEntity(jsonObject.toString());
				
				post.setEntity(se);
				
				post.setHeader("Accept", "application/json");
				post.setHeader("Content-type", "application/json");
				
				 HttpResponse response = client.execute(post);
				 
			
				 HttpEntity entity = response.getEntity();
				 if (entity != null){
			        
			         resultResponse = RestClient.convertStreamToString(entity.getContent());
			            
			                         
						}
				 
			}
			catch (JSONException e) {
				Log.e(TAG, "JSON parse error: " + e.toString());
			} catch (UnsupportedEncodingException e) {
			} catch (ClientProtocolException e) {

			} catch (IOException e) {
				Log.e(TAG, "HttpPost error: " + e.toString());
			}
	
			return resultResponse;
		
	
	
}
	
    /**
     * Reads the preferences on every click but acts only when the clicked view's id equals
     * android.R.id.home. It then restores the default button set for the JOB, COMMERCIAL or
     * RESIDENTIAL action; for any other id or action, nothing changes.
     */
    private final class ButtonsClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {


			SharedPreferences userPreferences = getSharedPreferences("login_data", Context.MODE_PRIVATE);
			String userCode = userPreferences.getString("userCode", null);
			String memberKey = userPreferences.getString("memberKey", null);
			String memberID = userPreferences.getString("memberID", null);
			String employeeID = userPreferences.getString("employeeID", null);
			String userName = userPreferences.getString("userName", null);
			String moduleName = userPreferences.getString("defaultModule", null);
			
			
			//get members service url
			SharedPreferences preferences = getSharedPreferences("membership_data", Context.MODE_PRIVATE);
			
			String member_URL = preferences.getString("member_url", null);
			
			String member_URL_inspections = preferences.getString("member_url_inspections", null);
		    
			 if (v.getId() == android.R.id.home) {
				 

				 if ("JOB".equals(action)) {

						txt_job_code.setText(sJobCode);
						llTasks.setVisibility(View.GONE);
						llSeverity.setVisibility(View.GONE);
						btn_job_inspection.setVisibility(View.VISIBLE);
						btn_job_close.setVisibility(View.VISIBLE);
						btn_job_history.setVisibility(View.VISIBLE);
						btn_job_no_pickup.setVisibility(View.GONE);
						btn_job_large_load.setVisibility(View.GONE);

					} else if ("COMMERCIAL".equals(action)) {
						
						txt_job_code.setText(sJobCode);
						llTasks.setVisibility(View.GONE);
						llSeverity.setVisibility(View.GONE);
						btn_job_inspection.setVisibility(View.GONE);
						btn_job_close.setVisibility(View.GONE);
						btn_job_history.setVisibility(View.GONE);
						btn_job_no_pickup.setVisibility(View.VISIBLE);
						btn_job_large_load.setVisibility(View.VISIBLE);

					} else if ("RESIDENTIAL".equals(action)) {
						
						txt_job_code.setText(sJobCode);
						llTasks.setVisibility(View.GONE);
						llSeverity.setVisibility(View.GONE);
						btn_job_inspection.setVisibility(View.GONE);
						btn_job_close.setVisibility(View.GONE);
						btn_job_history.setVisibility(View.GONE);
						btn_job_no_pickup.setVisibility(View.VISIBLE);
						btn_job_large_load.setVisibility(View.VISIBLE);

					}
				
			}
            
		}

    }

    
    
    
    
    /**
     * Any pause, such as starting another activity or leaving the app, destroys this screen, so it
     * never resumes with stale run-time buttons.
     */
    @Override
    public void onPause() {
        super.onPause();
        finish();
    }
    
    
    /**
     * Sends one GPSTracker record for a task off the main thread and shows the returned text as a
     * toast. params[0] is the task id, and params[1] is the severity code or "".
     */
    private class SendTaskQuickNotification extends AsyncTask<String, Void, String> {

		
		/**
		 * Shadows the activity's mContext field; it holds the context the caller passed, which the
		 * cookie manager and the toast use.
		 */
		Context mContext;
		
		
		public SendTaskQuickNotification(Context context) {
			
			this.mContext = context;
			
			
			
		}
		
		@Override
		protected void onPreExecute() {
			
		}

		@Override
		protected String doInBackground(String... params) {  

			
			//parameters
			String task_ID;
			String severity;
			
				task_ID = params[0];
				severity = params[1];
			
				
					
					// Creates the CookieSyncManager instance for this context before the cookie
					// store is read below.
					CookieSyncManager.createInstance(mContext);
					
					// These getSharedPreferences calls go to the enclosing activity, which may
					// already be finishing when this runs.
					SharedPreferences  preferences = getSharedPreferences("membership_data", MODE_PRIVATE);
					 String URL = preferences.getString("member_url_web_services", null);
			        preferences = getSharedPreferences("login_data", MODE_PRIVATE);
					String memberKey = preferences.getString("memberKey", null);
					String memberID = preferences.getString("memberID", null);
					String userCode = preferences.getString("userCode", null);
					String employeeID = preferences.getString("employeeID", null);
					String full_name = preferences.getString("userName", null);
					boolean loginValid = preferences.getBoolean("loginValid",true);
			        
					 ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
						
						nameValuePairs.add(new BasicNameValuePair("member_key", memberKey));
						nameValuePairs.add(new BasicNameValuePair("user_code", userCode));
						nameValuePairs.add(new BasicNameValuePair("TaskID", task_ID));
						nameValuePairs.add(new BasicNameValuePair("Address",currentpremise));
						nameValuePairs.add(new BasicNameValuePair("Locality", currentcity));
						nameValuePairs.add(new BasicNameValuePair("PostalCode", currentpostalcode));
						nameValuePairs.add(new BasicNameValuePair("StateName", currentstate));
						nameValuePairs.add(new BasicNameValuePair("CountryCode", currentcountrycode));
						nameValuePairs.add(new BasicNameValuePair("Latitude", currentlat));
						nameValuePairs.add(new BasicNameValuePair("Longitude", currentlng));
						// Northernly, Easterly and ConditionCode are always sent empty.
						nameValuePairs.add(new BasicNameValuePair("Northernly", ""));
						nameValuePairs.add(new BasicNameValuePair("Easterly", ""));
						nameValuePairs.add(new BasicNameValuePair("ConditionCode", ""));
						nameValuePairs.add(new BasicNameValuePair("SvcType", sServiceType));
						nameValuePairs.add(new BasicNameValuePair("rec_source", sJobAction));
						nameValuePairs.add(new BasicNameValuePair("rec_source_ref_no", sJobCode));
						nameValuePairs.add(new BasicNameValuePair("project_code", sJobCode));
						
						
							
			
							// The severity pair is added only for a non-empty code: "" from a
							// job-type task adds nothing, while "1" to "4" from a severity button
							// adds it.
							if(!"".equals(severity) && null !=severity) {
						
								nameValuePairs.add(new BasicNameValuePair("severity", severity));
				
							}
					
							 // The server's reply is discarded; the result comes from the cookie
							 // store instead.
							 RestClient.getInstance().sendJson(nameValuePairs, URL+"hwServices/CISService.svc/GPSTracker");
			
						// Returns whatever CookieManager holds for the string "RESULTS", which can
						// be null if nothing is stored.
						String cookieValue = CookieManager.getInstance().getCookie("RESULTS");
					
					return cookieValue;
				
					}

		
		@Override
		protected void onPostExecute(String result) {
				super.onPostExecute(result);

				// Runs on the main thread with the context given at construction, so it works
				// after the activity has finished.
				Toast.makeText(this.mContext, result, Toast.LENGTH_LONG).show();
			
		}

	}
	
}
