/*
 * Shows the child assets of one parent asset and reports back how many were inspected today. On
 * start, on refresh and on return from an inspection, checkInternetConnection slides a message box
 * in or out. When online it also starts pm_child_asset_sync, which posts a MemberDataA request,
 * caches the reply in the login_data preferences and then calls getChildAssets. That starts
 * syncToDoData, which runs getToDoData on a background thread, keeps only rows whose parent
 * matches parent_id, fills JazzAdapter and recounts noofchildsinspected. Tapping a row opens an
 * actions dialog whose inspection button launches hwmPopupWebView, and Back or the home button
 * returns the count as the childs_inspected extra.
 */
package com.caltelor.assets;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.core.content.FileProvider;

import com.caltelor.assets.map.hwmMapActivity;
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
import cz.msebera.android.httpclient.params.HttpParams;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChildAssets extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

	private static final String TAG = "HiperWeb";
	/**
	 * Request codes for startActivityForResult; onActivityResult uses them to tell the camera
	 * result (1) from the inspection page result (2).
	 */
	private static final int TAKE_IMAGE = 1;
	public String tempTasks;
	private static final int LOG_INSPECTION = 2;
	private String lWOID, memberKey, employeeid, nMemberID, lCrewName;
	private String lTaskID, lRecID;
	private String publicWOID, publicAssetID;
	private EditText inputSearch;

	/**
	 * Rows parsed by syncToDoData. A new list is built on each load, and the current JazzAdapter
	 * wraps it.
	 */
	private ArrayList<JazzArtist> mArtists;
	private JazzAdapter adapter;
	private Uri imageUri;
	LinearLayout llStatusBar;
	SubMenu subMenu1;
	/**
	 * Number of listed children whose last inspection date equals today's date. It is reset to
	 * zero before each reload, recomputed in syncToDoData, and handed back to the caller as a
	 * string.
	 */
	private int noofchildsinspected;
	ListView lv;
	ArrayList<String> stringArrayList ;
	ArrayList<String> stringTownsCodeArrayList ;	
	ArrayList<String> stringClassArrayList ;
	ArrayList<String> stringLocationArrayList ;
	/**
	 * Starts as the activity itself; both task constructors replace it with the context they are
	 * given, and the error toast in syncToDoData uses whatever it holds then.
	 */
	Context mContext = this;
	/**
	 * Kept in a field so the inspection button inside the actions dialog can dismiss the dialog
	 * that contains it.
	 */
	AlertDialog alertDialog;
	ActionBar actionBar;
	/**
	 * Asset id from the asset_id extra. It stays null when the intent has no extras, and then no
	 * child list is ever requested.
	 */
	private String parent_id;
	TextView stextstatus;
	SwipeRefreshLayout swipeLayout;

	@Override
	public void onRefresh() {
		// The spinner stops at once rather than when loading ends. The reload runs through
		// checkInternetConnection, with the count reset so it is rebuilt from the fresh list.
		swipeLayout.setRefreshing(false);
		noofchildsinspected = 0;
		checkInternetConnection();
	}

	@Override
	public void onBackPressed() {
		Intent sendBackData = new Intent();

		// Same result as the home button in onOptionsItemSelected, so the caller gets the count
		// however the screen is left.
		sendBackData.putExtra("childs_inspected",  Integer.toString(noofchildsinspected));
		setResult(RESULT_OK, sendBackData);
		finish();
	}

	private void getChildAssets(){
		// Guards against a missing or empty parent id before starting the list download; called
		// after each MemberDataA sync finishes.
		if (!"".equals(parent_id) && parent_id != null) { 
			new syncToDoData(getBaseContext()).execute();     
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.asset_list);
		noofchildsinspected = 0;
		// This runs before the views and parent_id are set up below. The sync it may start is
		// asynchronous, and its onPostExecute runs on the main thread only after onCreate returns,
		// by which time parent_id has been read.
		checkInternetConnection();


		swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		swipeLayout.setOnRefreshListener(this);
		swipeLayout.setColorScheme(android.R.color.holo_green_light, android.R.color.holo_blue_bright,
				android.R.color.holo_orange_light, android.R.color.holo_red_light);


		ActivityCompat.invalidateOptionsMenu(this);

		SharedPreferences prefs = this.getSharedPreferences("login_data", Context.MODE_PRIVATE);
		// These fields are not used by the network calls, which read login_data again on their
		// own.
		nMemberID  = prefs.getString("memberID", null);
		memberKey  = prefs.getString("memberKey", null);		
		employeeid  = prefs.getString("employeeID", null);



		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);




		Spinner llayerspinner = (Spinner) findViewById(R.id.layerSpinner);
		Spinner llocationspinner = (Spinner) findViewById(R.id.locationSpinner);
		Spinner lclassspinner = (Spinner) findViewById(R.id.classSpinner);
		Button bntmapview = (Button) findViewById(R.id.btn_mapview);
		Button bntpmlist = (Button) findViewById(R.id.btn_pmlist);		
		Button bntpmmap = (Button) findViewById(R.id.btn_pmmap);
		// The shared asset_list layout carries filters and map buttons that this screen hides.
		bntpmmap.setVisibility(View.GONE);
		bntpmlist.setVisibility(View.GONE);
		bntmapview.setVisibility(View.GONE);
		llayerspinner.setVisibility(View.GONE);
		llocationspinner.setVisibility(View.GONE);
		lclassspinner.setVisibility(View.GONE);


		Bundle extras = getIntent().getExtras() ;	
		// When the caller passes asset_id, the list is requested right away, separately from the
		// MemberDataA sync that checkInternetConnection may have started. When online, the list
		// can therefore load twice.
		if (extras != null) {

			parent_id = extras.getString("asset_id");	

			if (!"".equals(parent_id) && parent_id != null) { 
				new syncToDoData(getBaseContext()).execute();   		 
			}
		}

		actionBar.setTitle("   Child Assets WO#: " + lWOID);


		setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);


		lv = (ListView) findViewById(android.R.id.list);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {

				// Positions come from the adapter, so after a search filter they index the
				// filtered rows, not mArtists.
				final String ChildAssetID = adapter.getItem(position).assetid;
				final String ChildAssetDesc = adapter.getItem(position).assetdesc;
				final String ChildAssetCode = adapter.getItem(position).assetcode;
				final String Childassettaskid = adapter.getItem(position).assetclassid;				

				alertDialogAssetActions(mContext, "Actions | " + ChildAssetDesc, lWOID, ChildAssetDesc, ChildAssetCode, lTaskID, lRecID, ChildAssetID, lCrewName, Childassettaskid);					

			}
		}); 

		inputSearch = (EditText) findViewById(R.id.inputSearch);	
		inputSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
				// ArrayAdapter's filter matches each row's toString, which is the asset
				// description. The adapter is null until the first list arrives, so typing before
				// then does nothing.
				if (adapter != null) adapter.getFilter().filter(cs);   
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}

			@Override
			public void afterTextChanged(Editable arg0) {
			}
		});

	}

	public void alertDialogInvalidConfigurationTasks(Context mContext, String title, String message){


		android.app.AlertDialog.Builder adb;
		// Uses the Material light alert theme on API 21 and later. The dialog cannot be cancelled
		// by touching outside it, and its only button just closes it.
		if(Build.VERSION.SDK_INT >= 21){			
			adb = new android.app.AlertDialog.Builder(this,
					android.R.style.Theme_Material_Light_Dialog_Alert);	

		}else{
			adb = new android.app.AlertDialog.Builder(this);
		}

		adb.setTitle(title);

		adb.setMessage(message)
		.setCancelable(false)
		.setNegativeButton("Sort More",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		final AlertDialog alert = adb.create();
		alert.show();
	} 



	public void alertDialogMsg(Context mContext, String Heading, String Message){


		android.app.AlertDialog.Builder adb;
		// Same construction as alertDialogInvalidConfigurationTasks, with a Go Back button that
		// only closes the dialog.
		if(Build.VERSION.SDK_INT >= 21){			
			adb = new android.app.AlertDialog.Builder(this,
					android.R.style.Theme_Material_Light_Dialog_Alert);	

		}else{
			adb = new android.app.AlertDialog.Builder(this);
		}

		adb.setTitle(Heading);

		adb.setMessage(Message)
		.setCancelable(false)
		.setNegativeButton("Go Back",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		final AlertDialog alert = adb.create();
		alert.show();





	}

	/**
	 * Builds the per-asset actions dialog from popup_inspection_actions, hiding the child-assets
	 * and work-order buttons so only the inspection button and Cancel remain.
	 */
	public void alertDialogAssetActions(Context mContext, String AssetDesc, final String WOID, final String lAssetDesc, final String lFacility, final String TASKID, final String RECID, final String assetid,final String WORKCREW, final String assetclass){

		android.app.AlertDialog.Builder adb;

		if(Build.VERSION.SDK_INT >= 21){			
			adb = new android.app.AlertDialog.Builder(this,
					android.R.style.Theme_Material_Light_Dialog_Alert);	

		}else{
			adb = new android.app.AlertDialog.Builder(this);
		}

		// Stored in fields because the camera flow reads publicAssetID later in onActivityResult.
		publicWOID = WOID;
		publicAssetID = assetid;				


		LayoutInflater li = LayoutInflater.from(this);
		View promptsView = li.inflate(R.layout.popup_inspection_actions, null);

		Button btnmanage = (Button) promptsView.findViewById(R.id.btnChildAssets);
		btnmanage.setVisibility(View.GONE);
		Button btnrendering = (Button) promptsView.findViewById(R.id.btnWorkOrder);
		btnrendering.setVisibility(View.GONE);
		Button btnJobCost = (Button) promptsView.findViewById(R.id.btnInspection);			
		btnJobCost.setOnClickListener(new View.OnClickListener() {


			@Override
			public void onClick(View v) {

				SharedPreferences prefs = getSharedPreferences("membership_data", Context.MODE_PRIVATE);
				String Urlweb = prefs.getString("member_url", null);

				SharedPreferences prefslogin = getSharedPreferences("login_data", Context.MODE_PRIVATE);
				String lretruserCode = prefslogin.getString("userCode", null);
				String lretmemberID = prefslogin.getString("memberID", null);
				String lretEmployeeID = prefslogin.getString("employeeID", null);
				String lretUsername = prefslogin.getString("userName", null);

				Intent temp = new Intent(ChildAssets.this, hwmPopupWebView.class);
				Bundle bundle = new Bundle();


				bundle.putString("dashboard_mode", "CHILD");
				// The URL is member_url plus the asset code, for example asset code P-12 gives
				// member_url followed by hwmCMMS/asset_inspection.asp?assetcode=P-12. The other
				// login values read above are not passed on.
				bundle.putString("requested_job_cost_url", Urlweb + "hwmCMMS/asset_inspection.asp?assetcode=" + lFacility); 

				temp.putExtras(bundle);		

				// Started for a result so that returning from the page triggers a reload and
				// recount in onActivityResult.
				startActivityForResult(temp, LOG_INSPECTION);


				// alertDialog is assigned further down before show(), so it is set by the time
				// this click can happen.
				alertDialog.dismiss();
			}


		});
		// set dialog message
		adb
		.setMessage(AssetDesc)
		.setView(promptsView)
		.setCancelable(false)
		.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		// create alert dialog
		alertDialog = adb.create();

		// show it
		alertDialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only a successful capture offers another picture, for the asset stored in publicAssetID.
		if (requestCode == TAKE_IMAGE) {
			if (resultCode == RESULT_OK) {

				alertDialogJobSuccess(mContext, "Picture information sent successfully. Remember to unload all your images for this device taken to the specified folder.", publicAssetID);
			}
		}


		// Any result code from the inspection page, including cancel, triggers a fresh sync and
		// recount.
		if (requestCode == LOG_INSPECTION) {
			checkInternetConnection(); 
		}
	}


	public void alertDialogJobSuccess(Context mContext, String message, final String ExistingAssetID){
		android.app.AlertDialog.Builder adb;

		if(Build.VERSION.SDK_INT >= 21){			
			adb = new android.app.AlertDialog.Builder(this,
					android.R.style.Theme_Material_Light_Dialog_Alert);	

		}else{
			adb = new android.app.AlertDialog.Builder(this);
		}
		// set dialog message 
		adb
		.setMessage(message)
		.setCancelable(false)
		.setPositiveButton("Take another Pic",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {


				SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss");
				Date now = new Date();		

				// Each press builds a fresh name, for example asset 57 gives IMG_57_ followed by
				// the yyyyMMdd_HHmmss timestamp and .jpg, so two pictures of one asset differ when
				// taken in different seconds.
				String fileName = "IMG_" + ExistingAssetID + "_" + formatter.format(now) +  ".jpg" ;


				File file = new File(Environment.getExternalStorageDirectory()+"/HiperWeb Assets/");
				// Folder under external storage, created together with any missing parents when it
				// does not exist yet.
				if(!file.isDirectory()){
					file.mkdirs();	
				}			

				File shortcutIconFile = new File(file, fileName);


				// The scan is requested for the target path before the camera writes the file, and
				// its completion callback does nothing.
				String scanPath = shortcutIconFile.getAbsolutePath();		
				//manually scan the media
				MediaScannerConnection.scanFile(getBaseContext(), new String[] { scanPath }, null, new MediaScannerConnection.OnScanCompletedListener() {
					public void onScanCompleted(String path, Uri uri) {
					}
				});



				// The camera app writes into this content URI. getUriForFile throws unless a
				// FileProvider with this authority is declared and covers the folder.
				imageUri = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".profileimage.fileprovider", shortcutIconFile);

				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
				// FileName and AssetID ride along on the capture intent, while the image itself
				// goes to EXTRA_OUTPUT.
				intent.putExtra("FileName", fileName);
				intent.putExtra("AssetID", ExistingAssetID);				

				// start the image capture Intent
				startActivityForResult(intent, TAKE_IMAGE);		
			}
		}).setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		// create alert dialog
		AlertDialog alertDialog1 = adb.create();
		// show it
		alertDialog1.show();
	}

	/**
	 * Takes the clicked view, as a layout click handler does, and ignores it; the btn_mapview
	 * button is hidden on this screen.
	 */
	public void getMapView(View view) { 
		startActivity(new Intent(mContext, hwmMapActivity.class));
	}
	public boolean onOptionsItemSelected(MenuItem item) {	

		Boolean blnSetAsyncStatus = false;

		// addasset opens PendingSubmissions without finishing this screen. home returns the
		// inspected count exactly as onBackPressed does.
		switch (item.getItemId()) {
		case R.id.addasset:		
			startActivity(new Intent(mContext, PendingSubmissions.class));	
			return true;	
		case android.R.id.home:
			Intent sendBackData = new Intent();

			sendBackData.putExtra("childs_inspected",  Integer.toString(noofchildsinspected));
			setResult(RESULT_OK, sendBackData);
			finish();					 					

			return true;	


		default:
			return super.onOptionsItemSelected(item);
		}



	}	


	private void checkInternetConnection(){

		final Animation slideDownAnimation =  AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slidedown);
		final Animation slideUpAnimation =  AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slideup);
		final LinearLayout llMessageBox = (LinearLayout )findViewById(R.id.llMessageBox);			
		TextView lblmessage = (TextView )findViewById(R.id.txtMessage);	


		// When offline it shows No Connection Detected, slides the message box down and starts no
		// sync. When online it slides the box up and starts pm_child_asset_sync, whose completion
		// loads the child list.
		if (!Utils.isOnline(mContext)) { 
			lblmessage.setText("No Connection Detected");	
			llMessageBox.startAnimation(slideDownAnimation);					
		}else 
		{	
			llMessageBox.startAnimation(slideUpAnimation);				
			new pm_child_asset_sync(getBaseContext()).execute();

		}

		// Fill-after keeps the box where the slide ends, and each end listener sets the box's
		// visibility to match.
		slideDownAnimation.setFillAfter(true);
		slideDownAnimation.setAnimationListener(new Animation.AnimationListener() { 
			@Override
			public void onAnimationEnd(Animation arg0) {

				llMessageBox.setVisibility(View.VISIBLE);	 


			}
			@Override
			public void onAnimationRepeat(Animation arg0) {
			}
			@Override
			public void onAnimationStart(Animation arg0) {
			}


		});

		slideUpAnimation.setFillAfter(true);
		slideUpAnimation.setAnimationListener(new Animation.AnimationListener() { 
			@Override
			public void onAnimationEnd(Animation arg0) {

				llMessageBox.setVisibility(View.GONE);	 


			}
			@Override
			public void onAnimationRepeat(Animation arg0) {
			}
			@Override
			public void onAnimationStart(Animation arg0) {
			}
		});
	}

	/**
	 * Posts the pm_child_assets request to MemberDataA and caches the raw reply. The list on
	 * screen comes from the separate GetAssets call started after it.
	 */
	public class pm_child_asset_sync extends AsyncTask<String, Void, String> {

		String results;

		public pm_child_asset_sync(Context mContext) {
			ChildAssets.this.mContext = mContext;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(String... arg0) {
			SharedPreferences prefs = getSharedPreferences("login_data", Context.MODE_PRIVATE);
			String memberKey = prefs.getString("memberKey", null);						
			String userCode = prefs.getString("userCode", null);

			prefs = getSharedPreferences("membership_data", Context.MODE_PRIVATE);
			String Urlweb = prefs.getString("member_url_web_services", null);	

			String result = "";

			// request parameters
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("member_key",memberKey));
			nameValuePairs.add(new BasicNameValuePair("member_request","pm_child_assets"));
			nameValuePairs.add(new BasicNameValuePair("user_code",userCode));
			// rec_source and town_code are always sent as empty strings.
			nameValuePairs.add(new BasicNameValuePair("rec_source",""));
			nameValuePairs.add(new BasicNameValuePair("town_code",""));



			//http post
			try{
				HttpClient httpclient = new DefaultHttpClient();

				final HttpParams params = httpclient.getParams();
				// Only the connect phase is bounded, at 15000 ms (15 s); no limit on reading the
				// response is set here.
				HttpConnectionParams.setConnectionTimeout(params, 15000);

				// The pairs are posted as one JSON object body, such as member_key, member_request
				// and user_code as keys, not as form fields.
				JSONObject holder = new JSONObject();
				for(NameValuePair pair : nameValuePairs)
				{
					holder.put(pair.getName(), pair.getValue());
				}

				HttpPost httppost = new HttpPost(Urlweb + "hwServices/CISService.svc/MemberDataA");

				StringEntity se = new StringEntity(holder.toString());  
				httppost.setEntity(se); 
				httppost.setHeader("Accept", "application/json");
				httppost.setHeader("Content-type", "application/json");        

				// Every failure caught below leaves result as the empty string, which
				// onPostExecute treats as no new data.
				HttpResponse response = httpclient.execute(httppost);


				HttpEntity entity = response.getEntity();
				if(entity != null) 
					result = RestClient.convertStreamToString(entity.getContent());



			}catch(JSONException e)
			  {
			    Log.e("HiperWeb", "JSON parse error: "+e.toString());    
			  } catch (UnsupportedEncodingException e) 
			{
			} catch (ClientProtocolException e) 
			{
			} catch (IOException e) 
			{
				Log.e("HiperWeb", "HttpPost error: "+e.toString());   
			} 

			return result;
		}

		@Override
		protected void onPostExecute(String result) {

			SharedPreferences prefs = getSharedPreferences("login_data", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();

			// Each commit writes synchronously. Removing first means a failure between the two
			// commits leaves no stale value. A failed request, which gives the empty string,
			// keeps the earlier value.
			if (!"".equals(result)) {
				editor.remove("PM_CHILD_ASSETS");
				editor.commit();

				editor.putString("PM_CHILD_ASSETS", result);
				editor.commit();
			}


			// Runs whether or not the sync succeeded, so the list still loads from GetAssets when
			// MemberDataA failed.
			getChildAssets();


		}


	}



	/**
	 * A blocking network call, so it is run from syncToDoData.doInBackground. It posts member_key,
	 * parent_id, mode and employee_id to GetAssets and returns the body. It returns the empty
	 * string on a caught failure or when the response has no entity.
	 */
	public String getToDoData(String mode, String parentid){

		SharedPreferences prefs = getSharedPreferences("login_data", Context.MODE_PRIVATE);
		String memberKey = prefs.getString("memberKey", null);						
		String employeeid = prefs.getString("employeeID", null);

		prefs = getSharedPreferences("membership_data", Context.MODE_PRIVATE);
		String Urlweb = prefs.getString("member_url_web_services", null);	

		String result = "";

		// request parameters
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("member_key",memberKey));
		nameValuePairs.add(new BasicNameValuePair("parent_id",parentid));
		nameValuePairs.add(new BasicNameValuePair("mode",mode));
		nameValuePairs.add(new BasicNameValuePair("employee_id",employeeid));


		//http post
		try{
			HttpClient httpclient = new DefaultHttpClient();

			final HttpParams params = httpclient.getParams();
			HttpConnectionParams.setConnectionTimeout(params, 15000);

			JSONObject holder = new JSONObject();
			for(NameValuePair pair : nameValuePairs)
			{
				holder.put(pair.getName(), pair.getValue());
			}

			HttpPost httppost = new HttpPost(Urlweb + "hwServices/CISService.svc/GetAssets");

			StringEntity se = new StringEntity(holder.toString());  
			httppost.setEntity(se); 
			httppost.setHeader("Accept", "application/json");
			httppost.setHeader("Content-type", "application/json");        


			HttpResponse response = httpclient.execute(httppost);
			HttpEntity entity = response.getEntity();
			if(entity != null) 
				result = RestClient.convertStreamToString(entity.getContent());


		}catch(JSONException e)
		{
			Log.e("HiperWeb", "JSON parse error: "+e.toString());    
		} catch (UnsupportedEncodingException e) 
		{
		} catch (ClientProtocolException e) 
		{
		} catch (IOException e) 
		{
			Log.e("HiperWeb", "HttpPost error: "+e.toString());   
		} 

		return result;
	}

	public class syncToDoData extends AsyncTask<String, Void, String> {

		ProgressDialog progressDialog;
		String results;

		public syncToDoData(Context mContext) {
			ChildAssets.this.mContext = mContext;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(String... arg0) {
			results = "";

			results = getToDoData("PARENTANDASSET", parent_id);

			return results;
		}

		@Override
		protected void onPostExecute(String result) {
			// Parse JSON data
			try {


				// The reply is a bare JSON array; wrapping it as the value of MyPm lets it be read
				// through JSONObject. An empty or non-array reply throws here, skips the adapter
				// update, shows the toast and leaves the previous list on screen.
				JSONArray jArray = new JSONObject("{'MyPm':" + result + "}").getJSONArray("MyPm");

				mArtists = new ArrayList<JazzArtist>();
				// Reset here as well, because onCreate's direct load and the sync-triggered load
				// can both run and each must count from zero.
				noofchildsinspected = 0;
				// Formatted in the device's default time zone. The match below works only when the
				// server sends dates in this same MM/dd/yyyy form.
				String toDate = new SimpleDateFormat("MM/dd/yyyy").format(new Date());

				for (int i=0; i < jArray.length(); i++) {

					// getString throws when a row lacks any of these eight keys, which ends the
					// whole parse in the catch.
					String returndesc = jArray.getJSONObject(i).getString("return_description");
					String returncode = jArray.getJSONObject(i).getString("return_code");					
					String facilitycode = jArray.getJSONObject(i).getString("return_description2");
					String asset_class_desc = jArray.getJSONObject(i).getString("return_description3");
					String asset_class_id = jArray.getJSONObject(i).getString("return_description4");
					String parent_asset_id = jArray.getJSONObject(i).getString("return_description5");
					String last_inspected_date = jArray.getJSONObject(i).getString("return_description6");
					String parent_asset_desc = jArray.getJSONObject(i).getString("return_description7");

					// parent_id is non-null here, because this task only starts after the null and
					// empty checks. For example, three rows under parent 10 with one dated today
					// give three list rows and a count of 1.
					if (parent_id.equals(parent_asset_id)) {

						JazzArtist job = new JazzArtist();

						job.assetid = returncode;
						job.assetcode = facilitycode;
						job.assetdesc = returndesc;
						job.assetclass = asset_class_desc;
						job.assetclassid = asset_class_id;
						job.parentassetid = parent_asset_id;
						job.lastinspecteddate = last_inspected_date;
						job.parentassetdesc = parent_asset_desc;

						mArtists.add(job);	

						// Counted once per listed child dated today, in MM/dd/yyyy like the row's check.
						if (toDate.equals(last_inspected_date)) {
							noofchildsinspected = noofchildsinspected + 1;
						}
					}

				}

				// A new adapter replaces the old one, so text already in the search box is not
				// applied again until it changes.
				adapter = new JazzAdapter(mArtists);			
				lv.setAdapter(adapter); 

			}catch (JSONException e) { 
				Toast.makeText(mContext, "Result from HiperWeb was unexpected: " + e.toString(), Toast.LENGTH_LONG).show();
			}

		}

	}

	/**
	 * One child asset row. Every value is the string the server returned, so a JSON null arrives
	 * as the text null.
	 */
	public class JazzArtist {
		public String assetid;
		public String assetdesc;
		public String assetcode;
		public String assetclass;
		public String assetclassid;		
		public String parentassetid;
		public String lastinspecteddate;
		public String parentassetdesc;		

		/**
		 * ArrayAdapter puts this text into artist_name_textview and filters on it, so the
		 * description is both the row title and the search key.
		 */
		public String toString() {
			return assetdesc;
		}
	}

	public class JazzAdapter extends ArrayAdapter<JazzArtist> {

		public JazzAdapter(List<JazzArtist> objects) {

			super(ChildAssets.this, R.layout.assets_list_item,
					R.id.artist_name_textview, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// super.getView inflates assets_list_item when there is no view to reuse and sets the
			// toString text. A new ViewHolder is built only for a freshly inflated row, and reused
			// rows keep the one in their tag.
			View row = super.getView(position, convertView, parent);


			// This local holds the asset code despite its name, and it is the text shown in
			// artist_albums_textview.
			String assetdesc = getItem(position).assetcode;
			String assetid = getItem(position).assetid;
			String lastinspecteddate = getItem(position).lastinspecteddate;
			String parentassetdesc = getItem(position).parentassetdesc;

			DateFormat mdateofsave = new SimpleDateFormat("MM/dd/yyyy");
			Date date = new Date();

			if(row != convertView && row != null) {
				ViewHolder viewHolder = new ViewHolder();

				viewHolder.tasksView = (TextView) row.findViewById(R.id.artist_albums_textview);
				viewHolder.todoidView = (TextView) row.findViewById(R.id.txtToDoID);

				if ("".equals(assetid)) {
					viewHolder.todoidView.setVisibility(View.GONE);
				} else {
					viewHolder.todoidView.setVisibility(View.VISIBLE);
				}



				viewHolder.tvfacility = (TextView) row.findViewById(R.id.txtfacilityname);
				viewHolder.tvparentassetdesc = (TextView) row.findViewById(R.id.txtparentname);

				viewHolder.tvLastInspectedDate = (TextView) row.findViewById(R.id.txtlastedinspecteddate);
				viewHolder.llStatusBar = (LinearLayout) row.findViewById(R.id.llStatus);
				viewHolder.stextstatus = (TextView) row.findViewById(R.id.txtstatus);



				row.setTag(viewHolder);			
			} 



			ViewHolder holder = (ViewHolder) row.getTag();

			holder.tvfacility.setVisibility(View.GONE);
			holder.tasksView.setText(assetdesc);
			if (!"".equals(assetid)) holder.todoidView.setText(assetid);

			if ("".equals(parentassetdesc)) {
				holder.tvparentassetdesc.setVisibility(View.GONE);
			} else {
				holder.tvparentassetdesc.setVisibility(View.VISIBLE);	
			}


			// Hidden when empty or the literal text null, which is what getString gives for a JSON
			// null.
			if ("".equals(lastinspecteddate) || "null".equals(lastinspecteddate)) {
				holder.tvLastInspectedDate.setVisibility(View.GONE);
			} else {
				holder.tvLastInspectedDate.setVisibility(View.VISIBLE);	
			}

			// Text is set even when the view is hidden, so a recycled row shows the right value
			// once it is made visible.
			holder.tvparentassetdesc.setText("Parent: " + parentassetdesc);
			holder.tvLastInspectedDate.setText("Last Inspected: " + lastinspecteddate);


			String dateofsave = mdateofsave.format(date);


			// The tick shows only on exact string equality with today's MM/dd/yyyy text, so a
			// server date without leading zeros never matches.
			if(dateofsave.equals(lastinspecteddate)) {  

				holder.llStatusBar.setVisibility(View.VISIBLE);
				holder.stextstatus.setVisibility(View.VISIBLE);
				holder.stextstatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check, 0);

			} else {

				holder.llStatusBar.setVisibility(View.GONE);
				holder.stextstatus.setVisibility(View.GONE);
				holder.stextstatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

			}	



			return row;
		}
	}
	/**
	 * Caches a row's child views in its tag so getView looks them up once per inflated row.
	 */
	public class ViewHolder {
		public TextView tasksView;
		public TextView todoidView;
		public TextView tvfacility;
		public TextView tvLastInspectedDate;
		public TextView tvparentassetdesc;
		public LinearLayout llStatusBar;
		public TextView stextstatus;		
	}

}
