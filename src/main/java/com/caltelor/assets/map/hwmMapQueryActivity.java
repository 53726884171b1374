/*
 * An Android screen that loads asset markers from a web service onto a Google Map, tracks the
 * device's GPS position and starts an inspection form for a tapped asset. onCreate reads the
 * member settings from shared preferences and asks for the map asynchronously. onMapReady then
 * registers the activity as the map's listener and location source, starts GPS updates and calls
 * initDefaultModules, which reads the intent extras and starts syncAddMarkers. syncAddMarkers
 * fetches marker JSON off the main thread through getMarkerData, redraws the map and stores one
 * hwmMarkerContentHelper per marker id in contentMarkerMap. The info window adapter and
 * onInfoWindowClick read that map. An inspection launched from the asset dialog returns to
 * onActivityResult, which reloads the markers. Most map calls need mMap, which stays null until
 * onMapReady has run.
 */
package com.caltelor.assets.map;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.caltelor.assets.ActivityAssetSearch;
import com.caltelor.assets.InspectionForm;
import com.caltelor.assets.R;
import com.caltelor.assets.login.LoginActivity;
import com.caltelor.assets.util.RestClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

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

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity itself serves as each of these callbacks: onMapReady registers it for map clicks,
 * camera changes, marker and info-window clicks, as the LocationSource for the my-location layer
 * and as the LocationManager listener for GPS fixes.
 */
public class hwmMapQueryActivity extends AppCompatActivity implements
		GoogleMap.OnMapClickListener, GoogleMap.OnMapLongClickListener, GoogleMap.OnCameraChangeListener,
		LocationListener, LocationSource, GoogleMap.OnMarkerClickListener,
		GoogleMap.OnInfoWindowClickListener, OnMapReadyCallback {
	
	/**
	 * Rebuilt by getFacilityList_Spinner each time its response parses, starting with a single
	 * empty entry.
	 */
	ArrayList<String> stringArrayList;
	/**
	 * Index zero holds an empty string so each entry lines up with the facility spinner, whose
	 * first row is the "Select a Facility..." prompt; for example, spinner row 3 matches the
	 * return_code at index 3.
	 */
	ArrayList<String> stringFacilityArrayList;
	
	/**
	 * Request code 1 differs from LOG_INSPECTION (2), so onActivityResult can tell the results
	 * apart.
	 */
	private static final int TAKE_IMAGE = 1;
	
	// Declare Fields
	public static String memberKey;
	/**
	 * These statics are filled from the "login_data" and "membership_data" preferences in onCreate
	 * and are null when a key is missing; being static, they are shared by every instance of this
	 * activity.
	 */
	public static String usercode;
	public static String member_url_web_services;
	public static String defaultModule;
	public String serviceType;
	public String tempTasks;
	public String sCurrentCity = "";
	
	// Private Fields
	private LinearLayout action_dashboard;
	/**
	 * Holds the icon chosen for the marker being built in syncAddMarkers.onPostExecute and is
	 * overwritten for every row.
	 */
	Bitmap mapBitmapDisplay;
	private Uri imageUri;
	/**
	 * Points at the most recent syncAddMarkers dialog so onDestroy can dismiss it if the activity
	 * closes while a load is running.
	 */
	private ProgressDialog progressDialog;
	
	// Tags for Debug Warnings
	private static final String TAG = "HiperWeb";

	/**
	 * Pattern used by now(), with a four-digit year, then month and day separated by slashes.
	 */
	public static final String DATE_FORMAT_NOW = "yyyy/MM/dd";
	
	// Activity Code
	private static final int LOG_INSPECTION = 2;

	// STRINGS
	public int tapFlag = 0;
	/**
	 * 0 means the camera may still jump once to the user's fix; onLocationChanged sets it to 1
	 * after that jump, and the Refresh Location button sets it back to 0.
	 */
	public int intOnLoad = 0;
	String FILENAME_SAN_PU = "XML_SAN_PU";
	String[] SavedFiles;
	String currentpremise;
	String currentcity;
	String currentstate;
	String currentpostalcode;
	String currentstreetnumber;
	String currentcountrycode;
	String currentcounty;
	String currentneighborhood;
	String currentaddress;

	/**
	 * currentlat and currentlng are sent as text by SendTaskQuickNotification; String.valueOf on a
	 * null Double gives the text "null".
	 */
	Double currentlat;
	Double currentlng;
	LatLng currentmarkerposition;
	File get_FILENAME_SAN_PU;

	// GPS Connection
	boolean isGPSEnabled = false;

	// Network status
	boolean isNetworkEnabled = false;

	// Flag for GPS status
	boolean canGetLocation = false;

	// VARIABLES
	String townsList = "";
	LatLng latLng;
	MarkerOptions markerOptions;
	
	// FRAGMENTS
	private TextView mTapTextView;
	private TextView mCameraTextView;
	
	// BUTTONS
	private Button btn_p;
	private Button btn_u;
	private Button btn_c;
	private Button btn_f;
	private Button submit_service_request;
	private Button submit_san_ll;
	private Button submit_san_other;
	private Button submit_san_pu;
	
	//
	ActionBar actionBar;
	
	// MAPS
	SupportMapFragment mapFragment;
	
	/** MapHelper Value Objects. */
	private HashMap<String, hwmMarkerContentHelper> contentMarkerMap = new HashMap<String, hwmMarkerContentHelper>();

	// Google Map Objects.
	private GoogleMap mMap;
	/**
	 * Assigned only in onMapReady, so a non-null value also means mMap is set; onPause, onResume
	 * and onStop test it before touching location updates.
	 */
	private LocationManager locationManager;
	/**
	 * The map's my-location listener, handed over in activate and cleared in deactivate;
	 * onLocationChanged does nothing while it is null.
	 */
	private LocationSource.OnLocationChangedListener mListener;
	/**
	 * Set to the GPS provider in onMapReady and reused by onResume when it requests updates again.
	 */
	private String provider;
	Marker tappedmarker;
	Marker lastOpenned = null;
	/**
	 * Starts as this activity, but the syncAddMarkers and saveFileName constructors replace it
	 * with the context they receive, so later Toasts and intents built from mContext use that
	 * context.
	 */
	Context mContext = this;
	hwmMapQueryActivity item = null;

	// Hash to store the markers on the map.
	private HashMap<String, hwmMapQueryActivity> markers = new HashMap<String, hwmMapQueryActivity>();
	// Markers keyed by index
    private HashMap<Integer, Marker> nMarkers = new HashMap<Integer, Marker>();
	
	// MENUS
	SubMenu subMenu1;
	
	// VIEWS
	Boolean blnTraffic = false;
	LinearLayout transparentbar;
	LinearLayout transparentbar2;
	/**
	 * titleUi through snipSerialNo are looked up again from the reused info-window view each time
	 * CustomInfoWindowAdapter.render runs.
	 */
	TextView titleUi;
	TextView snippetUi;
	TextView snipAssetDesc;
	TextView snipAssetCode;
	TextView snipAssetClass;
	TextView snipFacility;
	TextView snipLocation;
	TextView snipModelNo;
	TextView snipSerialNo;
	private Spinner spinner_facility;
	private Spinner spinner_tasks;

	// ASSETS
	private String sAssetClass = "";
	private String sLocation = "";
	private String sFacility = "";
	private String sAssetDesc = "";
	private String sAssetCode = "";
	/**
	 * First taken from the "asset_id" extra, then overwritten by render and onInfoWindowClick;
	 * InspectionForm receives whichever value is current when its button is tapped.
	 */
	private String sAssetID = "";
	private String sSerialNo = "";
	private String sModelNo = "";
	private String sStatus = "";
	private String sServiceTypeCode = "";
	private String sModuleCode = "";
	
	private String sJobReportNo = "";
	/**
	 * When non-empty, onActivityResult reloads markers with this value for results other than an
	 * inspection; otherwise it passes "CURRENT".
	 */
	private String sFacilityID;
	private String sCrewId;
	private String sParentAssetCode;
	private String sAssetClassID;
	private String sRecID;
	/**
	 * Filter sent as member_request_filter on the first marker load and again after each
	 * inspection.
	 */
	private String sQueryIDs;
	String sDashboardMode;
	private String sWoID;
	private String sTrackingID;
	
	String memberCity;
	String memberState;
	
	// HELPER STRINGS
	String markerID;
	/**
	 * Compared against "PILOT" in onMarkerClick and against several action names when
	 * SendTaskQuickNotification finishes; it also goes into the Upload extras and the rec_source
	 * field.
	 */
	String action;
	String service_type;
	/**
	 * Sent as rec_source_ref_no by SendTaskQuickNotification whenever the task id is not "OFF".
	 */
	private String sRecSourceNo;

	/**
	 * Added to the GPS tracker payload only when it is not the empty string.
	 */
	String sComments;
	String sTaskID;
	String sTaskFromSpinner;
	String sProjectDesc;
	String sProjecCode;
	
	/**
	 * Handles only the Up arrow here; the submenu entries have their own click listeners, and each
	 * returns true, so the framework treats those taps as handled before this method is reached.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		Boolean handled = false;
		
		switch (item.getItemId()) {
		
		// The Up arrow just closes this screen and returns to whatever activity started it.
		case android.R.id.home:
		    finish();
			handled = true;
			break;
		}
		
		// Unhandled items fall through to the superclass so fragments and the framework can still
		// process them.
		if (!handled) {
			return super.onOptionsItemSelected(item);
		}
		
		return true;
	}
	
	/**
	 * Must run after mMap is assigned, because it starts a marker load whose onPostExecute draws
	 * on the map; onMapReady is its caller. Without intent extras, no markers are loaded and the
	 * title stays unchanged.
	 */
	public void initDefaultModules() {
		SharedPreferences crewpref = getSharedPreferences("login_data", 0);
		crewpref.getBoolean("loginValid", true);
		// The legend view must exist in main_fragment_activity, or findViewById returns null and
		// setVisibility throws.
		LinearLayout legend = (LinearLayout) findViewById(R.id.legendLayout);
		legend.setVisibility(View.GONE);
		// All nine extras are optional strings; a missing key leaves the field null, and a null
		// query_ids becomes the marker request filter.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			sQueryIDs = extras.getString("query_ids");
			sDashboardMode = extras.getString("dashboard_mode");
			sWoID = extras.getString("wo_id");
			sCrewId = extras.getString("crew_name");
			sParentAssetCode = extras.getString("parent_asset_code");
			sAssetClassID = extras.getString("asset_class_id");
			sTaskID = extras.getString("task_id");
			sRecID = extras.getString("wo_rec_id");
			sAssetID = extras.getString("asset_id");
			
			// actionBar was set in onCreate before the map was requested, so it is available by
			// the time this callback path runs.
			actionBar.setTitle("    My Assets");
			// Runs the marker request on a background thread; the progress dialog appears at once
			// and stays until the markers are drawn or parsing fails.
			new syncAddMarkers(getBaseContext()).execute(sQueryIDs);
			}
		}
	
	/**
	 * Order matters here: preferences are read first, then the layout is set so the views and map
	 * fragment exist, and actionBar is stored before setUpMapIfNeeded, because onMapReady later
	 * reaches initDefaultModules, which sets the action bar title.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Start with the progress bar hidden
		setProgressBarVisibility(false);

		// Mode 0 is private mode; every key falls back to null or an empty string when it has not
		// been saved yet.
		SharedPreferences loginpref = getSharedPreferences("login_data", 0);
		defaultModule = loginpref.getString("defaultModule", null);
		memberKey = loginpref.getString("memberKey", null);
		usercode = loginpref.getString("userCode", null);
		memberState = loginpref.getString("memberState", "");
		memberCity = loginpref.getString("memberCity", "");
		SharedPreferences memberPref = getSharedPreferences("membership_data",	0);
		// Base address that every request method in this class prefixes to its
		// "hwServices/CISService.svc/..." path; the request methods read it again from preferences
		// rather than using this static.
		member_url_web_services = memberPref.getString("member_url_web_services", null);
		
		// Init Layout
		setContentView(R.layout.main_fragment_activity);
		// Offer the location settings if a provider is disabled
		checkGpsEnabled();

		// Initialize Text for Tap
		mTapTextView = (TextView) findViewById(R.id.tap_text);

		// Initialize Text for Camera
		mCameraTextView = (TextView) findViewById(R.id.camera_text);
		
		// Invalidate
		ActivityCompat.invalidateOptionsMenu(this);
		// Action bar
		actionBar = getSupportActionBar();
		// Enables the Up arrow, which onOptionsItemSelected handles by finishing.
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		// Set up the map
		setUpMapIfNeeded();
		}
	
	// Make a group of views transparent
	private void setMapTransparent(ViewGroup group) {
		// Walks the view tree depth-first: nested groups are searched recursively, and only
		// SurfaceView leaves get a fully transparent background (ARGB 0x00000000).
		int childCount = group.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View view = group.getChildAt(i);
			if (view instanceof ViewGroup)
				setMapTransparent((ViewGroup) view);
			else if (view instanceof SurfaceView)
				view.setBackgroundColor(0x00000000);
			}
		}
	
	/**
	 * Casts the fragment at R.id.container to the framework MapFragment, so the layout must host
	 * that type there; while mMap is still null, each call registers another onMapReady callback.
	 */
	private void setUpMapIfNeeded() {
		// Do a null check to confirm that we have not already instantiated the map.
		if (mMap == null) {
			// Try to obtain the map from the MapFragment of main_fragment_activity.
			((MapFragment) getFragmentManager().findFragmentById(
					R.id.container)).getMapAsync(this);
			}
		}
	
	  /**
	   * Called on the main thread once the map exists; everything that needs mMap or
	   * locationManager is started from here, ending with the first marker load.
	   */
	  @Override
	  public void onMapReady(GoogleMap googleMap){
		// Map Is Ready	
	  	mMap = googleMap;
	  	
		mMap.getUiSettings();
		try {
			// setMyLocationEnabled throws SecurityException when location permission has not been
			// granted; the user sees a short Toast and the map still loads.
			mMap.setMyLocationEnabled(true);
			}
		catch (SecurityException e)
			{
			Toast.makeText( this, "Sorry, application does not have permissions for location.", Toast.LENGTH_SHORT ).show();
			}
		// Set up the map with Google Maps.
	  	mMap.setOnMapLongClickListener(this);
	  	mMap.setOnCameraChangeListener(this);
	  	mMap.setOnMapClickListener(this);
	  	mMap.setOnMarkerClickListener(this);
	  	mMap.setOnInfoWindowClickListener(this);
	  	// Zoom 15 is the starting view until a GPS fix or the marker bounds move the camera.
	  	mMap.moveCamera(CameraUpdateFactory.zoomTo(15));
	  	// Makes the map call activate with its listener, which onLocationChanged then feeds with
	  	// GPS fixes in place of the map's own location provider.
	  	mMap.setLocationSource(this);
	  	// Every info window is built by CustomInfoWindowAdapter, which reads the marker's entry in
	  	// contentMarkerMap.
	  	mMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());
	  	// Hybrid is the default map type; the submenu can switch between normal, hybrid, satellite
	  	// and terrain.
	  	mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);

	  	try {
	  		mMap.setMyLocationEnabled(true);
	  		}
	  	catch (SecurityException e)
	  		{
	  		// Already reported above.
	  		}
	  	// Get the location manager
	  	locationManager = (LocationManager) getSystemService(
	  			Context.LOCATION_SERVICE);
	  	new Criteria();
	  	// Only the GPS provider is used for fixes and updates, even though checkGpsEnabled also
	  	// checks the network provider.
	  	provider = LocationManager.GPS_PROVIDER;
	  	Location location = null;
	
	  	// Get Current Location
	  	try {
	  		// The cached fix may be null when GPS has not reported yet; updates then arrive every
	  		// 400 ms or after at least 1 m of movement.
	  		location = locationManager.getLastKnownLocation(provider);
	  		// Enable real-time notifications from the provider
	  		locationManager.requestLocationUpdates(provider, 400, 1, this);
  			} 
	  	catch (SecurityException e) 
	  		{   
	  		Toast.makeText( this, "Sorry, application does not have permissions for location.", Toast.LENGTH_SHORT ).show();
	  		location = null;
	  		}

	  	// Get latitude of the current location
	  	if (location != null) {
	  		double latitude = location.getLatitude();
	  		// Get longitude of the current location
	  		double longitude = location.getLongitude();
	
	  		LatLng latLng = new LatLng(latitude, longitude);
	  		// Show the current location in Google Map
	  		mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 20));
	  		onLocationChanged(location);
	  		}
	  	
	  	// Get Buttons Going
	  	setUpBtns();
	  	
	  	// Called last so the listeners, location source and camera are set up before markers are
	  	// drawn.
	  	initDefaultModules();
	  	setProgressBarVisibility(false);
	  	}
	
	/**
	 * Registers the same map listeners as onMapReady; it requires mMap to be set, and its
	 * setMyLocationEnabled call is not wrapped, so a missing permission throws SecurityException
	 * from here.
	 */
	private void setUpMap() {
	  	// Get the UI settings object for the map.
	  	mMap.getUiSettings();
	  	mMap.setMyLocationEnabled(true);
	  	// Set up the map with Google Maps.
	  	mMap.setOnMapLongClickListener(this);
	  	mMap.setOnCameraChangeListener(this);
	  	mMap.setOnMapClickListener(this);
	  	mMap.setOnMarkerClickListener(this);
	  	mMap.setOnInfoWindowClickListener(this);
		}
	
	/**
	 * Returns false and shows a Toast while onMapReady has not run yet; callers return early in
	 * that case.
	 */
	private boolean checkReady() {
		if (mMap == null) {
			Toast.makeText(mContext, "Maps Not Ready. Please Wait.",
					Toast.LENGTH_SHORT).show();
			return false;
		} else {
			return true;
			}
		}
	
	/** Called when the Traffic Checkbox is clicked. */
	public void onTrafficToggled(View view) {
		// Mirrors the checkbox state onto the traffic layer; blnTraffic, which the Traffic menu
		// entry uses, is not changed here.
		if (!checkReady()) {
			return;
			}
		final CheckBox trafficToggle = (CheckBox) view;
		mMap.setTrafficEnabled(trafficToggle.isChecked());
		}

	/**
	 * Blocking POST to the MemberData endpoint, so it must not run on the main thread. It returns
	 * the raw response body, or "" when there is no entity or a JSON, encoding, protocol or I/O
	 * error is caught.
	 */
	public String getMemberData(String m_request_type, String sRecSource) {
		String ResultsStr = "";
		// GET MEMBER INFORMATION
		SharedPreferences loginpref = getSharedPreferences("login_data", 0);
		String m_key = loginpref.getString("memberKey", null);
		String sUserCode = loginpref.getString("userCode", null);

		SharedPreferences pref = getSharedPreferences("membership_data", 0);
		String member_url = pref.getString("member_url_web_services", null);

		// Request values, sent as a JSON object
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		// The four pairs are copied into one flat JSON object before sending; the pair list only
		// fixes their order.
		nameValuePairs.add(new BasicNameValuePair("member_key", m_key));
		nameValuePairs
				.add(new BasicNameValuePair("member_request", m_request_type));
		nameValuePairs
			.add(new BasicNameValuePair("user_code", sUserCode));
		nameValuePairs
			.add(new BasicNameValuePair("rec_source", sRecSource));

		// Connection timeout of 15 seconds
		HttpClient httpclient = new DefaultHttpClient();
		// Sets only a 15-second connect timeout; unlike getMarkerData, no read timeout is set.
		HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 15000);

		// json POST Object Array Data
		JSONObject jsonObject = new JSONObject();

		try {
			// The endpoint is the stored base address plus the service path, concatenated as-is.
			HttpPost httppost = new HttpPost(member_url
					+ "hwServices/CISService.svc/MemberData");
			StringEntity se;

			for (NameValuePair nameValuePair : nameValuePairs) {
				jsonObject.put(nameValuePair.getName(),
						nameValuePair.getValue());
				}

			se = new StringEntity(jsonObject.toString());
			httppost.setEntity(se);
			httppost.setHeader("Accept", "application/json");
			httppost.setHeader("Content-type", "application/json");
			// Request to our server
			HttpResponse response = httpclient.execute(httppost);
			HttpEntity entity = response.getEntity();
			// A response without a body leaves the result as the empty string, the same value
			// every error path returns.
			if (entity != null) {
				String s = RestClient.convertStreamToString(entity.getContent());
				ResultsStr = s;
				}
			} 
		catch (JSONException e) {
			ResultsStr = "";
			Log.e(TAG, "JSON parse error: " + e.toString());
			}
		catch (UnsupportedEncodingException e) {
			ResultsStr = "";
			}
		catch (ClientProtocolException e) {
			ResultsStr = "";
			}
		catch (IOException e) {
			ResultsStr = "";
			Log.e(TAG, "HttpPost error: " + e.toString());
			}
		// Callers cannot tell an empty reply from a failure, since both yield "".
		return ResultsStr;
		}
	
	/**
	 * Blocking POST to the MapData endpoint; syncAddMarkers calls it from doInBackground and
	 * expects a JSON array of marker rows back, or "" on any caught failure.
	 */
	public String getMarkerData(String m_request_type, String sRequestFilter) {
		String ResultsStr = "";
		// GET MEMBER INFORMATION
		SharedPreferences loginpref = getSharedPreferences("login_data", 0);
		String m_key = loginpref.getString("memberKey", null);
		String sUserCode = loginpref.getString("userCode", null);

		SharedPreferences pref = getSharedPreferences("membership_data", 0);
		String member_url = pref.getString("member_url_web_services", null);

		// Request values, sent as a JSON object
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("member_key", m_key));
		nameValuePairs.add(new BasicNameValuePair("member_request", m_request_type));
		nameValuePairs.add(new BasicNameValuePair("member_request_filter", sRequestFilter));
		nameValuePairs.add(new BasicNameValuePair("user_code", sUserCode));
		// The service type code is always sent as "0" from this method.
		nameValuePairs.add(new BasicNameValuePair("service_type_code", "0"));
		
		// Connection timeout of 15 seconds
		HttpClient httpclient = new DefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 15000);
		// Both timeouts are 15000 ms, so a stalled connect or a stalled read each gives up after
		// 15 seconds and ends in the IOException branch.
		HttpConnectionParams.setSoTimeout(httpclient.getParams(), 15000);

		// json POST Object Array Data
		JSONObject jsonObject = new JSONObject();
		
		try {
			// Same base address and JSON-in-body format as getMemberData, but with the MapData
			// path and a filter field.
			HttpPost httppost = new HttpPost(member_url + "hwServices/CISService.svc/MapData");
			StringEntity se;
			for (NameValuePair nameValuePair : nameValuePairs) {
				jsonObject.put(nameValuePair.getName(), nameValuePair.getValue());
				}
				se = new StringEntity(jsonObject.toString());
				httppost.setEntity(se);
				httppost.setHeader("Accept", "application/json");
				httppost.setHeader("Content-type", "application/json");
				
				// Request to our server
				HttpResponse response = httpclient.execute(httppost);
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					String s = RestClient.convertStreamToString(entity.getContent());
					ResultsStr = s;
					}
			} 
			catch (JSONException e) {
				ResultsStr = "";
				Log.e(TAG, "JSON parse error: " + e.toString());
				}
			catch (UnsupportedEncodingException e) {
				ResultsStr = "";
				}
			catch (ClientProtocolException e) {
				ResultsStr = "";
				}
			catch (IOException e) {
				ResultsStr = "";
				Log.e(TAG, "HttpPost error: " + e.toString());
				}
		return ResultsStr;
		}
	
	/**
	 * Returning false lets the map run its default marker handling; only when action is "PILOT"
	 * does this store the marker id for SendTaskQuickNotification, show the info window itself and
	 * return true.
	 */
	@Override
	public boolean onMarkerClick(final Marker marker) {
		boolean blnRetValue = false;
		
		if ("PILOT".equals(action)){
			markerID = "";
			markerID = marker.getId();
			marker.showInfoWindow();
			blnRetValue = true;
			}
					
		return blnRetValue;
		}
	
	/**
	 * The map click, long click and camera change callbacks are registered in onMapReady but take
	 * no action.
	 */
	@Override
	public void onMapClick(LatLng point) {
		}
	
	@Override
	public void onMapLongClick(LatLng point) {
		}

	@Override
	public void onCameraChange(CameraPosition camPos) {
	}
	
/**
 * Hides the facility spinner; getFacilityList_Spinner fills the same R.id.layerSpinner view when
 * it runs.
 */
private void setUpBtns() {

	spinner_facility = (Spinner) findViewById(R.id.layerSpinner);
	spinner_facility.setVisibility(View.GONE);
	
	}

/**
 * Offers two non-cancelable choices: Back only closes the dialog, while Refresh Location
 * re-centres on the last GPS fix. The refresh path uses mMap and locationManager, so it assumes
 * onMapReady has already run.
 */
public void alertDialogInvalidCredentials(String sPopUpMessage) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setTitle("Warning");
			alertDialogBuilder
				.setMessage(sPopUpMessage)
				.setCancelable(false)
				.setPositiveButton("Back",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int id) {
							dialog.cancel();
							}
						})
				.setNegativeButton("Refresh Location",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int id) {
								// Zooms in to 18 before the fix is applied; setting intOnLoad back
								// to 0 next lets onLocationChanged move the camera again if the
								// fix is outside the view.
								mMap.moveCamera(CameraUpdateFactory.zoomTo(18));
								mMap.setMyLocationEnabled(true);
								intOnLoad = 0;
								provider = LocationManager.GPS_PROVIDER;
								
								Location location = null;
								
								// Get Current Location
								try {
									location = locationManager.getLastKnownLocation(provider);
									} 
								catch (SecurityException e) 
								  	{      
							  		Toast.makeText( hwmMapQueryActivity.this, "Sorry, application does not have permissions for location.", Toast.LENGTH_SHORT ).show();
							  		location = null;
							  		}
								
								// Without a cached fix the camera just stays at the new zoom and
								// the dialog closes.
								if (location != null) {
									onLocationChanged(location);
									}
								dialog.cancel();
								}
							});
						AlertDialog alertDialog = alertDialogBuilder.create();
						// show it
					alertDialog.show();
				}


/**
 * Shows a result dialog and turns sWOSOID into the id passed on by Upload. Home opens
 * ActivityAssetSearch and finishes this screen, Upload opens it with extras, and Back to Menu only
 * closes the dialog.
 */
public void alertDialogJobSuccess(Context context, String sPopUpMessage, final String sWOSOID) {
					
					String[] parts = null;
					String sResult = sWOSOID;
					
					// Keep only the value after the colon, without its enclosing characters
					if(sWOSOID.indexOf(':') > 0){
						// Only the text between the first and a possible second colon is kept,
						// minus its first and last characters; for "WO:[1234]", parts[1] is
						// "[1234]" and the substring from 1 to 5 is "1234". At least two
						// characters must follow the first colon, or the split or substring
						// throws.
						parts = sWOSOID.split(":");
						String newSection = parts[1];
						sResult = newSection.substring(1,parts[1].length()-1);  
					}
					final String successresults = sResult;
						
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
					alertDialogBuilder.setTitle("Requested Result");
					alertDialogBuilder
						.setMessage(sPopUpMessage)
						.setCancelable(false)
						.setPositiveButton("Home",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
									int id) {
										// Starts the search activity and then finishes this one,
										// so Back from there does not return to this map.
										initOperationsDashboard();
										finish();
									}
								})
						.setNeutralButton("Upload",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
									int id) {
										// The search screen receives the current action, service
										// type and the extracted id with surrounding whitespace
										// trimmed.
										Intent i = new Intent(hwmMapQueryActivity.this, ActivityAssetSearch.class);
										Bundle extras = new Bundle();
										extras.putString("recsource",action); 
										extras.putString("servicetype",service_type); 
										extras.putString("wosoid",successresults.trim()); 
										i.putExtras(extras);
										startActivity(i);
										}
									})
							.setNegativeButton("Back to Menu",
								new DialogInterface.OnClickListener() {
									// An empty listener still closes the dialog, because
									// AlertDialog dismisses itself after any button click.
									public void onClick(DialogInterface dialog,
										int id) {
										}
									});
								AlertDialog alertDialog = alertDialogBuilder.create();
								// show it
							alertDialog.show();
						}
/**
 * Non-cancelable dialog whose Home button leaves for ActivityAssetSearch and finishes this screen,
 * and whose other button just closes it; the context parameter is not read.
 */
public void alertDialogInvalidConfigurationTasks(Context context, String sPopUpMessage) {
							
							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
							alertDialogBuilder.setTitle("Invalid Configuration");
							alertDialogBuilder
								.setMessage(sPopUpMessage)
								.setCancelable(false)
								.setPositiveButton("Home",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
											int id) {

												initOperationsDashboard();
												finish();
											}
										})
								.setNegativeButton("Back to Menu",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
											int id) {
											}
										});
									AlertDialog alertDialog = alertDialogBuilder.create();
									// show it
								alertDialog.show();
							}

/**
 * Single-button, non-cancelable notice that closes and leaves the map as it was.
 */
public void alertDialogInvalidConfiguration(String sPopUpMessage) {
							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
							alertDialogBuilder.setTitle("Note:");
							alertDialogBuilder
								.setMessage(sPopUpMessage)
								.setCancelable(false)
								.setNegativeButton("Back to Map",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
											int id) {
										}
									});
							AlertDialog alertDialog = alertDialogBuilder.create();
							// show it
							alertDialog.show();
							}

/**
 * Adds one submenu, titled "MENU", holding seven entries in a fixed order; the getItem indexes
 * below depend on that add order, so inserting or reordering an entry means changing every index
 * after it.
 */
@Override
public boolean onCreateOptionsMenu(Menu menu){
	// Inflate the menu; this adds items to the action bar if it is present.
	getMenuInflater().inflate(R.menu.menu_main, menu);
	
	// Add a submenu with the navigation, map type and traffic entries
	CookieSyncManager.createInstance(this);
	// The submenu is created with an empty title, which is replaced through its own MenuItem
	// further down.
	subMenu1 = menu.addSubMenu(""); 
	subMenu1.add("HOME");
	subMenu1.add("Normal");
	subMenu1.add("Hybrid");
	subMenu1.add("Satellite");
	subMenu1.add("Terrain");
	subMenu1.add("Traffic");
	subMenu1.add("LOGOUT");

	//build the menu title
	String sMenuName = "MENU";
	// getItem() with no argument returns the item that opens the submenu, not an entry inside it.
	MenuItem subMenuItem = subMenu1.getItem();
	subMenuItem.setTitle(sMenuName);
	subMenuItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

	// HOME
	MenuItem subMenu1Item = subMenu1.getItem(0);
	// Every entry gets the same overflow icon and is asked to show always, with text.
	subMenu1Item.setIcon(R.drawable.ic_menu_moreoverflow_normal_holo_dark);
	subMenu1Item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	subMenu1Item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

		@Override
		public boolean onMenuItemClick(MenuItem item) {
            // Opens the search screen on top of this one without finishing it.
            Intent i = new Intent(mContext, ActivityAssetSearch.class);
            startActivity(i);
            return true;
			}
		}
	);
	
	// Normal map
	MenuItem subMenu2Item = subMenu1.getItem(1);
	subMenu2Item.setIcon(R.drawable.ic_menu_moreoverflow_normal_holo_dark);
	subMenu2Item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	subMenu2Item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			// The map-type entries call mMap directly without checkReady, so they assume
			// onMapReady has already run.
			mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            return true;
			}
		}
	);

	
	// Hybrid map
	MenuItem subMenu3Item = subMenu1.getItem(2);
	subMenu3Item.setIcon(R.drawable.ic_menu_moreoverflow_normal_holo_dark);
	subMenu3Item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	subMenu3Item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            return true;
			}
		}
	);

	
	// Satellite map
	MenuItem subMenu4Item = subMenu1.getItem(3);
	subMenu4Item.setIcon(R.drawable.ic_menu_moreoverflow_normal_holo_dark);
	subMenu4Item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	subMenu4Item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            return true;
			}
		}
	);
	
    // Terrain map
	MenuItem subMenu5Item = subMenu1.getItem(4);
	subMenu5Item.setIcon(R.drawable.ic_menu_moreoverflow_normal_holo_dark);
	subMenu5Item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	subMenu5Item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
            return true;
			}
		}
	);

	// Traffic toggle
	MenuItem subMenu6Item = subMenu1.getItem(5);
	subMenu6Item.setIcon(R.drawable.ic_menu_moreoverflow_normal_holo_dark);
	subMenu6Item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	subMenu6Item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			// blnTraffic flips on each tap, so the first tap turns traffic on and the second turns
			// it off again.
			if (blnTraffic){
				mMap.setTrafficEnabled(false);
				blnTraffic = false;
				}
			else{
				mMap.setTrafficEnabled(true);
				blnTraffic = true;}
			
			return true;
			}
		}
	);
	
	// LOGOUT
	MenuItem subMenu7Item = subMenu1.getItem(6);
	subMenu7Item.setIcon(R.drawable.ic_menu_moreoverflow_normal_holo_dark);
	subMenu7Item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	// The LOGOUT entry consumes the tap and returns true; logoutintent is not called from this
	// listener.
	subMenu7Item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			return true;
			}
		}
	);
	
	// Returning true makes the menu visible.
	return true;
	}

/**
 * Shows the settings prompt when either the GPS or the network provider is off, so both must be
 * enabled to skip it.
 */
private void checkGpsEnabled() {
	LocationManager service = (LocationManager) 
			getSystemService(Context.LOCATION_SERVICE);
	  
    // For example, with GPS on and network location off, the second test is true and the dialog
    // appears.
    if(!service.isProviderEnabled(LocationManager.GPS_PROVIDER) || !service.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
        
        showSettingsAlert();}

	}

/**
 * Cancelable prompt; Settings opens the system location settings while this activity stays on the
 * back stack, and Cancel only dismisses.
 */
public void showSettingsAlert(){
	AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
   	alertDialog.setTitle("GPS Settings");
   	alertDialog.setMessage("GPS is not enabled. Do you want to go to settings menu?");

   	alertDialog.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog,int which) {
            // The user returns here with Back, and onResume then requests location updates again.
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            hwmMapQueryActivity.this.startActivity(intent);
        	}
   		});

   	alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
        	}
   		});

   	alertDialog.show();
	}

/**
 * Dismisses a marker-load dialog that is still showing before the activity's window goes away, so
 * that window does not leak.
 */
@Override
protected void onDestroy() {
	// The field holds only the latest syncAddMarkers dialog; dialogs from the other tasks are kept
	// in their own fields.
	if (progressDialog != null && progressDialog.isShowing()) {
		progressDialog.dismiss();
		}
	super.onDestroy();
	}

/**
 * locationManager is null until onMapReady, so pausing before the map is ready skips
 * removeUpdates.
 */
@Override
public void onPause() {
	// To turn updates off when the app on pause, to save
	// battery
	if (locationManager != null) {
		// removeUpdates can throw SecurityException when permission has been revoked; the user
		// gets a Toast and the pause continues.
		try {
			locationManager.removeUpdates(this);
			} 
		catch (SecurityException e) 
			{      
			Toast.makeText( this, "Sorry, application does not have permissions for location.", Toast.LENGTH_SHORT ).show();
			}
		}
	super.onPause();
	}

// Google Maps
// To make sure when the app on resume, the maps and
// location services will work properly

@Override
public void onResume() {
	// Runs the superclass first, as the framework requires, then resumes the map and location
	// work.
	super.onResume();
	// On the first resume the map may not be ready yet. locationManager is still null then, so
	// onMapReady requests the updates instead.
	setUpMapIfNeeded();	
	if (locationManager != null) {
		try {
			// locationManager being non-null implies onMapReady already assigned mMap, so this
			// call cannot run with a null map.
			mMap.setMyLocationEnabled(true);
	        // Enable real-time notifications from the provider
	        // minTime = 400ms, minDistance 1m
	        locationManager.requestLocationUpdates(provider, 400, 1, this);
			    } 
			catch (SecurityException e) 
			    {      
				Toast.makeText( this, "Sorry, application does not have permissions for location.", Toast.LENGTH_SHORT ).show();
			    }
		    }
	}

// To make sure the app don't pull location data
// when minimized

@Override
public void onStop() {
	// Updates were already removed in onPause; removing them again here is harmless because
	// removeUpdates on a listener that is not registered has no effect.
	super.onStop();
	if (locationManager != null) {
		// To turn updates off when the app is stopped, to save
		// battery
		locationManager.removeUpdates(this);
		}
	}

@Override
public void onLocationChanged(Location location) {
	// Fixes arrive both from the GPS updates and from direct calls in onMapReady and the refresh
	// dialog; before activate or after deactivate each one is ignored, including the camera move.
	if (mListener != null) {
		mListener.onLocationChanged(location);
		
		// Move the camera to the user's location once, if it is off screen
		LatLngBounds bounds = mMap.getProjection().getVisibleRegion().latLngBounds;
		// Moves the camera at most once per reset: with intOnLoad at 0 and a fix outside the
		// visible bounds, the camera animates to zoom 20 there and intOnLoad becomes 1. A fix
		// inside the bounds leaves intOnLoad at 0, so a later fix outside the view can still
		// trigger the move.
		if (intOnLoad != 1 && bounds.contains(new LatLng(location.getLatitude(), location.getLongitude()) ) == false)
		{	
			mMap.animateCamera(
					CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(),
						location.getLongitude()), 20));
			// From here on the user can pan freely without later fixes pulling the camera back.
			intOnLoad = 1;
		}
		
		
	}
}

	/**
	 * The map hands over its listener once setLocationSource(this) is set and the my-location
	 * layer is on; from then on onLocationChanged forwards every fix to it.
	 */
	@Override
	public void activate(LocationSource.OnLocationChangedListener listener) {
		mListener = listener;
		}
	
	/**
	 * After this the map no longer gets fixes, and onLocationChanged skips the camera logic too.
	 */
	@Override
	public void deactivate() {
		mListener = null;
		}
	
	/**
	 * Provider and status changes are ignored; checkGpsEnabled only checks provider state once, in
	 * onCreate.
	 */
	@Override
	public void onProviderDisabled(String arg0) {
	}
	
	@Override
	public void onProviderEnabled(String provider) {
	} 
	
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
	
	/**
	 * Opens the search screen with the current mContext; callers that want to leave this screen
	 * call finish afterwards.
	 */
	public void initOperationsDashboard() {
		Intent intent = new Intent(mContext,  ActivityAssetSearch.class);
		startActivity(intent);
		}
			
	/**
	 * Copies the tapped marker's stored content into the asset fields and opens the actions
	 * dialog. A marker with no entry in contentMarkerMap leaves the fields empty and shows no
	 * dialog.
	 */
	@Override
	public void onInfoWindowClick(final Marker marker) {
		// Clearing first keeps values from a previously tapped marker from carrying over when this
		// lookup finds nothing.
		markerID = "";
		sAssetDesc = "";
		sAssetCode = "";
		sAssetID = "";
		sFacility = "";
		sLocation = "";
		sSerialNo = "";
		sModelNo = "";
		sAssetClassID = "";
		
		// Marker ids are the keys syncAddMarkers used when it added the markers.
		hwmMarkerContentHelper content = contentMarkerMap.get(marker.getId());
		if (content != null) {
			
			// Store Data
			sAssetDesc= content.getAssetDesc();
			sAssetCode= content.getAssetCode();
			sAssetID= content.getAssetID();
			sFacility= content.getFacility();
			sLocation= content.getLocation();
			sSerialNo= content.getSerialNo();
			sModelNo= content.getModelNo();
			sAssetClassID= content.getAssetClass();
			
			
			// The dialog title is "Actions | " followed by the asset description.
			alertDialogAssetActions(mContext, "Actions | " + sAssetDesc,sAssetID, sAssetDesc, sAssetCode, sAssetClassID);
			
			}
		}

	/**
	 * Builds a cancelable dialog from popup_asset_actions in which only the inspection button
	 * stays visible; that button passes the activity fields, not this method's parameters, to
	 * InspectionForm.
	 */
	public void alertDialogAssetActions(Context context, String sPopUpMessage, final String ssAssetID,  String ssAssetDesc, String ssAssetCode, final String ssAssetClassID) {
		// Get Crew ID
		SharedPreferences loginpref = getSharedPreferences("login_data", 0);
		loginpref.getString("crew_id", null);
		
		 AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	 LayoutInflater inflater = LayoutInflater.from(this);
		 View intv = inflater.inflate(R.layout.popup_asset_actions, null);
		
		 Button btnInspection = (Button) intv.findViewById(R.id.btnInspection);
		 Button btnTakeImage = (Button) intv.findViewById(R.id.btnTakeImage);
		 Button btnWorkDetail = (Button) intv.findViewById(R.id.btnWorkDetail);
		 Button btnAssignCoord = (Button) intv.findViewById(R.id.btnAssignCoord);
		 Button btnHistory = (Button) intv.findViewById(R.id.btnHistory);
		 Button btnChildAssets = (Button) intv.findViewById(R.id.btnChildAssets);
		 Button btnPhotoGallery = (Button) intv.findViewById(R.id.btnPhotoGallery);
		 
		 // Only the inspection action is offered
		 btnHistory.setVisibility(View.GONE);
		 // The other six action buttons exist in the layout but are hidden, so the inspection
		 // button and Cancel are all that remain.
		 btnAssignCoord.setVisibility(View.GONE);
		 btnTakeImage.setVisibility(View.GONE);
		 btnWorkDetail.setVisibility(View.GONE);
		 btnPhotoGallery.setVisibility(View.GONE);
		 btnChildAssets.setVisibility(View.GONE);
		 
		 btnInspection.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

			SharedPreferences pref = getSharedPreferences("membership_data", 0);
			pref.getString("member_url",null);

					// sAssetID and sAssetClassID were filled by onInfoWindowClick just before this
					// dialog opened; the work order, crew, task and record ids come from the
					// intent extras.
					Intent i = new Intent(getApplicationContext(), InspectionForm.class);
					Bundle extras = new Bundle();
					extras.putString("module", "CHILD");
					extras.putString("wo_id", sWoID);
					extras.putString("crew_name", sCrewId);
					extras.putString("task_id", sTaskID);
					extras.putString("wo_rec_id", sRecID);
					extras.putString("asset_id", sAssetID);
					extras.putString("asset_class_id", sAssetClassID);
					i.putExtras(extras);
					// LOG_INSPECTION routes the result back to onActivityResult, which reloads the
					// markers; the dialog itself stays open.
					startActivityForResult(i, LOG_INSPECTION);
			}
			});

		 // Tapping outside or pressing Cancel closes the dialog without starting anything.
		 builder.setMessage(sPopUpMessage).setView(intv).setCancelable(true)
			.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
						int id) {
						dialog.cancel();
					}
				});
		AlertDialog alertDialog = builder.create();
		// show it
		alertDialog.show();	
		
	}

	/**
	 * An inspection result reloads markers with sQueryIDs whatever its result code; any other
	 * request reloads only on RESULT_OK.
	 */
	@Override
	protected void onActivityResult(int requestCode,
		int resultCode, Intent data) {
		// Reload the markers after an inspection
		if (requestCode == LOG_INSPECTION) {
			// After an inspection only this asset load runs. The facility or CURRENT load below is
			// for other results.
			new syncAddMarkers(getBaseContext()).execute(sQueryIDs);
			}
		
		// For other request codes, a non-empty sFacilityID is the filter; a null or empty one
		// falls back to "CURRENT".
		if (requestCode != LOG_INSPECTION && resultCode == RESULT_OK) {
			
			// The empty-string test comes first and is still null-tolerant, because
			// "".equals(null) is false; the null test then excludes null.
			if (!"".equals(sFacilityID) && sFacilityID != null)
				new syncAddMarkers( getBaseContext()).execute(sFacilityID);
			else
				new syncAddMarkers( getBaseContext()).execute("CURRENT");
			}
		}

/**
 * Supplies the inner contents of every marker info window. The contents view is inflated once and
 * reused for each marker, so render must reset every field before filling it.
 */
class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
    private final View mContents;
    
    /**
     * Inflating in the constructor means the adapter must be created after the activity has a
     * layout inflater, which holds once onMapReady runs.
     */
    CustomInfoWindowAdapter() {
        mContents = getLayoutInflater().inflate(R.layout.hwm_custom_info_contents, null);
    }
    
    @Override
    public View getInfoContents(Marker marker) {
        render(marker, mContents);
        return mContents;
    }
    
    /**
     * Returning null keeps the map's default window frame and places getInfoContents inside it.
     */
    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }
    
    /**
     * Fills the reused view from the marker's title and its contentMarkerMap entry, and as a side
     * effect copies that entry into the activity's asset fields.
     */
    private void render(Marker marker, View view) {
        String title = marker.getTitle();
        titleUi = ((TextView) view.findViewById(R.id.title));
        snippetUi = ((TextView) view.findViewById(R.id.snippet));
        snipAssetDesc = ((TextView) view.findViewById(R.id.snipAssetDesc));
        snipAssetCode = ((TextView) view.findViewById(R.id.snipAssetCode));
        snipAssetClass= ((TextView) view.findViewById(R.id.snipAssetClass));
        snipFacility= ((TextView) view.findViewById(R.id.snipFacility));
        snipLocation= ((TextView) view.findViewById(R.id.snipLocation));
        snipModelNo= ((TextView) view.findViewById(R.id.snipModelNo));
        snipSerialNo= ((TextView) view.findViewById(R.id.snipSerialNo));
        
        // Every line is blanked first, so a marker without stored content shows only its title.
        snippetUi.setText("");
        snipAssetDesc.setText("");
        snipAssetCode.setText("");
        snipAssetClass.setText("");
        snipFacility.setText("");
        snipLocation.setText("");
        snipModelNo.setText("");
        snipSerialNo.setText("");
        
        if (title != null) {
        	titleUi.setText(title);
        } else {
            titleUi.setText("");
        }
        
        String tempSnippet = marker.getSnippet();
        
        // The snippet line ends hidden in every branch, so the asset_id stored as snippet is never
        // displayed.
        snippetUi.setVisibility(View.GONE);
        
        if ("".equals(tempSnippet) || "null".equals(tempSnippet)) {
        	snippetUi.setText("");
            snippetUi.setVisibility(View.GONE);
            
        	} else {
        		snippetUi.setVisibility(View.GONE);
        	}
        
        // A lookup miss leaves all detail lines empty.
        hwmMarkerContentHelper content = contentMarkerMap.get(marker.getId());
		if (content != null) {
			
			// Store Data
			sAssetDesc= content.getAssetDesc();
			sAssetCode= content.getAssetCode();
			sAssetID= content.getAssetID();
			sSerialNo= content.getSerialNo();
			sModelNo= content.getModelNo();
			sFacility= content.getFacility();
			sLocation= content.getLocation();
			sAssetClass= content.getAssetClass();

			// Asset Description
			if (!"".equals(sAssetDesc)){
				snipAssetDesc.setVisibility(View.VISIBLE);
				snipAssetDesc.setText("Asset: " + sAssetDesc);
			} else {
				snipAssetDesc.setText("");
				snipAssetDesc.setVisibility(View.GONE);
				}
			
			// Asset Code
			if (!"".equals(sAssetCode)){
				snipAssetCode.setVisibility(View.VISIBLE);
				snipAssetCode.setText("Code: " + sAssetCode);
			} else {
				snipAssetCode.setText("");
				snipAssetCode.setVisibility(View.GONE);
				}
			
			// Asset Class Name
			if (!"".equals(sAssetClass)){
				snipAssetClass.setVisibility(View.VISIBLE);
				snipAssetClass.setText("Class: " + sAssetClass);
			} else {
				snipAssetClass.setText("");
				snipAssetClass.setVisibility(View.GONE);
				}
			
			// Facility
			if (!"".equals(sFacility)){
				snipFacility.setVisibility(View.VISIBLE);
				snipFacility.setText("Facility: " + sFacility);
			} else {
				snipFacility.setText("");
				snipFacility.setVisibility(View.GONE);
				}
			
			// Location
			if (!"".equals(sLocation)){
				snipLocation.setVisibility(View.VISIBLE);
				snipLocation.setText("Location: " + sLocation);
			} else {
				snipLocation.setText("");
				snipLocation.setVisibility(View.GONE);
				}
					
			// Model No
			if (!"".equals(sModelNo)){
				snipModelNo.setVisibility(View.VISIBLE);
				snipModelNo.setText("Model #: " + sModelNo);
			} else {
				snipModelNo.setText("");
				snipModelNo.setVisibility(View.GONE);
				}
			
			// Serial No
			if (!"".equals(sSerialNo)){
				snipSerialNo.setVisibility(View.VISIBLE);
				snipSerialNo.setText("Serial #: " + sSerialNo);
			} else {
				snipSerialNo.setText("");
				snipSerialNo.setVisibility(View.GONE);
				}			
			}
		}
	}
	
/**
 * Formats the current local date with DATE_FORMAT_NOW; a new SimpleDateFormat is created on every
 * call.
 */
public static String now() {
	 
	    Calendar cal = Calendar.getInstance();
	    SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);
	    return sdf.format(cal.getTime());
	 
	}

	/**
	 * CLEAR_TOP removes any activities above an existing login screen, and finish closes this map
	 * too.
	 */
	public void logoutintent() {
		Intent intent = new Intent(mContext,  LoginActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
		}

	/**
	 * Loads markers for one filter string and redraws the map. The request runs in doInBackground;
	 * parsing and drawing run on the main thread in onPostExecute, because they touch mMap.
	 */
	private class syncAddMarkers extends AsyncTask<String, Void, String> {
		
		ProgressDialog progressDialog;
		String query_ids, results;
		Paint paint = new Paint();
		Point screenPixelLocation = new Point();
		
		/**
		 * Replaces the outer activity's mContext with the given context, which later Toasts and
		 * intents built from mContext then use.
		 */
		public syncAddMarkers(Context context) {
			hwmMapQueryActivity.this.mContext = context;
		}
		
		@Override
		protected void onPreExecute() {
			// The dialog is indeterminate and not cancelable. It is dismissed at the end of
			// onPostExecute, after the JSON handling, or in onDestroy.
			progressDialog = ProgressDialog.show( hwmMapQueryActivity.this, "",
					"", true, false);
			// Publishing the dialog lets onDestroy dismiss it; a newer load replaces the
			// reference.
			hwmMapQueryActivity.this.progressDialog = progressDialog;
		}

		@Override
		protected String doInBackground(String... params) {
			// Only the first argument is used; callers pass query ids, a facility id, "CURRENT" or
			// an action name.
			query_ids = params[0];
			
			// The request type is always "asset_markers_by_asset_code_ids"; only the filter
			// changes between calls.
			results = getMarkerData("asset_markers_by_asset_code_ids", query_ids);
			return results;
		}
		
		@Override
		protected void onPostExecute(String result) {
			// Every existing marker is removed before the new set is added, so the map shows only
			// this response.
			mMap.clear();
			
			// Dates from the service are parsed as month/day/four-digit-year, with no leading zero
			// needed on the day.
			DateFormat sdf = new SimpleDateFormat("MM/d/yyyy");
  			Date fiveDaysDate = null;
  			Date today = new Date();
  			Calendar cal = Calendar.getInstance();
  	        // fiveDaysDate is now minus five days at the current time of day, not at midnight.
  	        cal.add(Calendar.DATE, -5);
  			fiveDaysDate = cal.getTime();
			
			String geoTag_Lat="";
			String geoTag_Long="";
			
			// Holds the position of the row being processed and is only set for rows that pass the
			// latitude test.
			LatLng latLng = null;
			// Set once at least one marker was added to the bounds
			boolean blnMarkerAdded = false;
			
			try {
				// Wrap the returned array so it can be read by key
				JSONArray ja = new JSONObject("{'Markers':" + result + "}")
						.getJSONArray("Markers");
				
				// Collects the position of each added marker so the camera can be fitted to all of
				// them afterwards.
				LatLngBounds.Builder builder = new LatLngBounds.Builder();
			
				// For each marker, coordinate the variables appropriately
				for (int i = 0; i < ja.length(); i++) {
					
		  			// Prepare and check for the latitude and longitude values,
					// if they exist
					geoTag_Lat = ja.getJSONObject(i).getString("latitude");
					geoTag_Long = ja.getJSONObject(i).getString("longitude"); 
					
					// Rows whose latitude text is "", "null" or "0" are skipped. Longitude is not
					// checked, and a non-numeric value makes getDouble throw JSONException, which
					// ends the whole loop and skips the camera fit.
					if (!geoTag_Lat.equals("") && !"null".equals(geoTag_Lat) && !geoTag_Lat.equals("0")) {
							latLng = new LatLng(ja.getJSONObject(i)
							.getDouble("latitude"), ja.getJSONObject(i)
							.getDouble("longitude"));
				
						// Asset details
						String title = ja.getJSONObject(i).getString("description");
						String locality = ja.getJSONObject(i).getString("Locality");
						String asset_class_name = ja.getJSONObject(i).getString("asset_class_name");
						String asset_id = ja.getJSONObject(i).getString("feature_class_id");
						String asset_code = ja.getJSONObject(i).getString("rec_source_ref_no");
						String feature_class = ja.getJSONObject(i).getString("feature_class");
						String task_desc = ja.getJSONObject(i).getString("task_desc");
						String call_id = ja.getJSONObject(i).getString("call_id");
						String icon = ja.getJSONObject(i).getString("icon");
						String last_updated_date= ja.getJSONObject(i).getString("last_inspected_date");
						
						
						// The icon field picks the pin colour; any value other than RED, ORANGE,
						// GREEN or BLUE falls back to the orange pin.
						if ("RED".equals(icon)) {
							hwmMapQueryActivity.this.mapBitmapDisplay = BitmapFactory.decodeResource(hwmMapQueryActivity.this
									.getResources(), R.drawable.icn_map_red_r);	
						} else if ("ORANGE".equals(icon)) {
							hwmMapQueryActivity.this.mapBitmapDisplay = BitmapFactory.decodeResource(hwmMapQueryActivity.this
									.getResources(), R.drawable.icn_map_orange_r);
						} else if ("GREEN".equals(icon)) {
							hwmMapQueryActivity.this.mapBitmapDisplay = BitmapFactory.decodeResource(hwmMapQueryActivity.this
									.getResources(), R.drawable.icn_map_green_r);
						} else if ("BLUE".equals(icon)) {
							hwmMapQueryActivity.this.mapBitmapDisplay = BitmapFactory.decodeResource(hwmMapQueryActivity.this
									.getResources(), R.drawable.icn_map_blue_r);	
						} else {
							hwmMapQueryActivity.this.mapBitmapDisplay = BitmapFactory.decodeResource(hwmMapQueryActivity.this
									.getResources(), R.drawable.icn_map_orange_r);
						}
						
						// In PMS mode the work-order status replaces the colour choice: rec_status
						// "CP" wins first, then status E, P or anything else, each with an
						// "assigned" variant.
						if ("PMS".equals(sDashboardMode)){
							
							String rec_status = ja.getJSONObject(i).getString("rec_status");
							String status = ja.getJSONObject(i).getString("status");
							String work_header_text = ja.getJSONObject(i).getString("description2");
							
							if ("CP".equals(rec_status)) {
								hwmMapQueryActivity.this.mapBitmapDisplay = BitmapFactory.decodeResource(hwmMapQueryActivity.this.getResources(), R.drawable.icn_map_generic_wo_completed);
							} else if ("E".equals(status)) {
								// The assigned variant is chosen when description2 is non-empty; a
								// JSON null there arrives as "null" and counts as non-empty.
								if (!"".equals(work_header_text)&& work_header_text != null){
									hwmMapQueryActivity.this.mapBitmapDisplay = BitmapFactory.decodeResource(hwmMapQueryActivity.this.getResources(), R.drawable.icn_map_generic_wo_e_assigned);
								}else{
									hwmMapQueryActivity.this.mapBitmapDisplay = BitmapFactory.decodeResource(hwmMapQueryActivity.this.getResources(), R.drawable.icn_map_generic_wo_e);
								}
							} else if ("P".equals(status)) {
								if (!"".equals(work_header_text)&& work_header_text != null){
									hwmMapQueryActivity.this.mapBitmapDisplay = BitmapFactory.decodeResource(hwmMapQueryActivity.this.getResources(), R.drawable.icn_map_generic_wo_p_assigned);
								}else{
									hwmMapQueryActivity.this.mapBitmapDisplay = BitmapFactory.decodeResource(hwmMapQueryActivity.this.getResources(), R.drawable.icn_map_generic_wo_p);
								}
							} else {
								if (!"".equals(work_header_text)&& work_header_text != null){
									hwmMapQueryActivity.this.mapBitmapDisplay = BitmapFactory.decodeResource(hwmMapQueryActivity.this.getResources(), R.drawable.icn_map_generic_wo_r_assigned);
								}else{
									hwmMapQueryActivity.this.mapBitmapDisplay = BitmapFactory.decodeResource(hwmMapQueryActivity.this.getResources(), R.drawable.icn_map_generic_wo_r);
								}	
							}
						}
						
				        // Makes a mutable ARGB_8888 bitmap the size of the chosen icon, so the
				        // icon can be copied onto it and used as the marker image.
				        Bitmap bitmap = Bitmap.createBitmap(hwmMapQueryActivity.this.mapBitmapDisplay.getWidth(), hwmMapQueryActivity.this.mapBitmapDisplay.getHeight(), Bitmap.Config.ARGB_8888);
				        int canvasWidth = hwmMapQueryActivity.this.mapBitmapDisplay.getWidth();
				        int canvasHeight = hwmMapQueryActivity.this.mapBitmapDisplay.getHeight();
				        Point po= new Point();
				        
				        // The paint from hwmMapUtils is then set to centred, anti-aliased,
				        // filled-and-stroked drawing at stroke width 2.
				        paint = hwmMapUtils
								.getMapTextPaintColor("P",
										"A");
				        
				        paint.setTextAlign(Paint.Align.CENTER);
						paint.setAntiAlias(true); // set anti alias so it smooths
						paint.setTextAlign(Paint.Align.CENTER);
				        paint.setStyle(Paint.Style.FILL_AND_STROKE);
				        paint.setStrokeWidth(2);
				        
						// Copy the icon onto the marker bitmap
						Canvas canvas = new Canvas(bitmap);
				        // The icon is drawn at the top-left corner with no paint, so the marker
				        // looks exactly like the resource.
				        canvas.drawBitmap(hwmMapQueryActivity.this.mapBitmapDisplay, 0, 0, null);
						
						// Skip assets inspected within the last five days
						if(!"".equals(last_updated_date) && last_updated_date != null)
						{	
							// Dates parse to midnight, so against a cutoff of five days ago at the
							// current time an asset inspected four days ago is skipped while one
							// inspected five days ago is kept; a date that does not parse prints a
							// stack trace and the marker is still added.
							try {
								Date dtLastInspectedDate = sdf.parse(last_updated_date);
								// continue skips adding the marker and including it in the bounds,
								// so a response where every row is recent leaves the camera where
								// it was.
								if(dtLastInspectedDate.after(fiveDaysDate) || dtLastInspectedDate.equals(today)){
									continue;
								}
							} catch (ParseException e) {
								e.printStackTrace();
							}
						}
								
						// The helper gets the fixed module "ASSETS", the row fields and two empty
						// strings; render and onInfoWindowClick read it back by marker id.
						final hwmMarkerContentHelper content = new hwmMarkerContentHelper("ASSETS", title, asset_code, asset_id,"","",call_id,feature_class,locality);
								
						// The snippet carries the asset id, but the custom info window keeps the
						// snippet line hidden.
						MarkerOptions mo = new MarkerOptions()
						   .position(latLng)
						   .title(title)
						   .snippet(asset_id)
						   .icon(BitmapDescriptorFactory.fromBitmap(bitmap));
						
						// Add the marker itself to the map
						final Marker marker = mMap.addMarker(mo);
						
						// Map each marker to its content
	                    contentMarkerMap.put(marker.getId(), content);
	                    
						// Include the marker in the camera bounds
						builder.include(latLng);
						// Marks that the bounds builder holds at least one point, since
						// LatLngBounds.Builder.build throws IllegalStateException when nothing was
						// included.
						blnMarkerAdded = true;
					}
					
				}
				
				// Fit the camera to all added markers
				if (blnMarkerAdded) {
				    // Fits every added marker in view with 70 pixels of padding around the edges.
				    LatLngBounds bounds = builder.build();
					mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(
							bounds, 70));
				}
			
			} catch (JSONException e) {
				Log.e(TAG, "JSON parse error: " + e.toString());
			}
		
	// Dismiss the progress dialog when appropriate
	if (progressDialog.isShowing()) {
		// Reached after both the normal path and the caught JSONException, so the dialog closes
		// either way; an unparsable or empty response leaves the map cleared.
		progressDialog.dismiss();
	}
	}
	}

	/**
	 * Posts an image record for an asset to the SaveImageFilename endpoint; the reply is returned
	 * from doInBackground, and onPostExecute takes no action with it.
	 */
	public class saveFileName extends AsyncTask<String, Void, String> {

		String results;

		/**
		 * Like syncAddMarkers, it writes the given context into the outer activity's mContext.
		 */
		public saveFileName(Context context) {
			mContext = context;
		}

		@Override
		protected String doInBackground(String... params) {
			// params[0] is the asset id, and params[1] fills both image_file and image_desc, so at
			// least two arguments must be passed or the array access throws.
			String asset_id = params[0];
			String numRecords = params[1];
			String Status = params[1];
			
			// GET MEMBER INFORMATION
			SharedPreferences loginpref = getSharedPreferences("login_data", 0);
			String sMemberKey = loginpref.getString("memberKey", null);
			String sEmployeeId = loginpref.getString("employeeID", null);
			loginpref.getString("userCode", null);

			SharedPreferences pref = getSharedPreferences("membership_data", 0);
			String member_url = pref.getString("member_url_web_services", null);

			String result = "";

			// Request values, sent as a JSON object
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			
			nameValuePairs.add(new BasicNameValuePair("member_key",sMemberKey));
			nameValuePairs.add(new BasicNameValuePair("image_file",numRecords));
			nameValuePairs.add(new BasicNameValuePair("image_desc",Status));
			nameValuePairs.add(new BasicNameValuePair("parent_feature","hpm_asset"));	
			nameValuePairs.add(new BasicNameValuePair("parent_feature_id",asset_id));	
			nameValuePairs.add(new BasicNameValuePair("employee_id",sEmployeeId));

			// Connection timeout of 15 seconds
			HttpClient httpclient = new DefaultHttpClient();
			// Only a 15-second connect timeout is set; errors leave the result as "" and are
			// logged for JSON and I/O failures.
			HttpConnectionParams.setConnectionTimeout(httpclient.getParams(),
					15000);

				// json POST Object Array Data
				JSONObject jsonObject = new JSONObject();

				try {
					HttpPost httppost = new HttpPost(member_url
							+ "hwServices/CISService.svc/SaveImageFilename");
					StringEntity se;

					for (NameValuePair nameValuePair : nameValuePairs) {
						jsonObject.put(nameValuePair.getName(),
								nameValuePair.getValue());
					}

					se = new StringEntity(jsonObject.toString());

					httppost.setEntity(se);
					httppost.setHeader("Accept", "application/json");
					httppost.setHeader("Content-type", "application/json");

					// Request to our server
					HttpResponse response = httpclient.execute(httppost);
					HttpEntity entity = response.getEntity();
					if (entity != null) {
						String s = RestClient.convertStreamToString(entity
								.getContent());
						result = s;
					}
				} catch (JSONException e) {
					Log.e(TAG, "JSON parse error: " + e.toString());
				} catch (UnsupportedEncodingException e) {
				} catch (ClientProtocolException e) {
				} catch (IOException e) {
					Log.e(TAG, "HttpPost error: " + e.toString());
				}

				return result; 
		}
		
		/**
		 * Both callbacks are empty, so this task shows no progress and no result.
		 */
		@Override
		protected void onPostExecute(String result) {
		}
		
	@Override
	protected void onPreExecute() {
	}
	
	}
	
	/**
	 * Fetches the facility list from MemberDataA and fills the layerSpinner with the facility
	 * descriptions, keeping their return codes in stringFacilityArrayList in the same order.
	 */
	private class getFacilityList_Spinner extends AsyncTask<String, String, String> {
		ProgressDialog progressDialog;
		Context mContext;
		
		public getFacilityList_Spinner(Context context){
			this.mContext = context;}
		
		@Override
		protected void onPreExecute() {
			// Indeterminate dialog shown until onPostExecute, which dismisses it on every path.
			progressDialog = ProgressDialog.show(hwmMapQueryActivity.this, "","Retrieving Data", true);
			}
		
		@Override
		protected String doInBackground(String... pass) {
			// GET MEMBER INFORMATION
			SharedPreferences loginpref = getSharedPreferences("login_data", 0);
			String sMemberKey = loginpref.getString("memberKey", null);
			String sUserCode = loginpref.getString("userCode", null);

			SharedPreferences pref = getSharedPreferences("membership_data", 0);
			String member_url = pref.getString("member_url_web_services", null);

			// Request values, sent as a JSON object
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("member_key", sMemberKey));	
			// Empty rec_source and town_code are sent, together with the fixed request "facility".
			nameValuePairs.add(new BasicNameValuePair("member_request","facility"));
			nameValuePairs.add(new BasicNameValuePair("user_code",sUserCode));
			String result2 = "";
			nameValuePairs.add(new BasicNameValuePair("rec_source", ""));
			nameValuePairs.add(new BasicNameValuePair("town_code", ""));

			// json POST Object Array Data
			JSONObject jsonObject = new JSONObject();

			// Connection timeout of 15 seconds
			HttpClient httpclient2 = new DefaultHttpClient();
			HttpConnectionParams.setConnectionTimeout(httpclient2.getParams(), 15000);

			try  {
				// Only a connect timeout is set, the same as in getMemberData.
				HttpPost httppost2 = new HttpPost(member_url + "hwServices/CISService.svc/MemberDataA");

				for (NameValuePair nameValuePair : nameValuePairs) {
					jsonObject.put(nameValuePair.getName(),nameValuePair.getValue());
					}

				httppost2.setEntity(new StringEntity(jsonObject.toString()));
				httppost2.setHeader("Accept", "application/json");
				httppost2.setHeader("Content-type", "application/json");

				// Request to our server
				HttpResponse response2 = httpclient2.execute(httppost2);
				HttpEntity entity2 = response2.getEntity();
				if (entity2 != null) {
					// The returned array is wrapped as {'TownsList': ...}, so onPostExecute can
					// read it by key; a missing body leaves the result as "".
					String s = RestClient.convertStreamToString(entity2.getContent());
					// Wrap the returned array so it can be read by key
					result2 = "{'TownsList':" + s + "}";
					}
				} 
			catch (JSONException e) {
				Log.e(TAG, "JSON parse error: " + e.toString());
				}
			catch(UnsupportedEncodingException e) {
				}
			catch(ClientProtocolException e) {
				}
			catch (IOException e) {
				Log.e(TAG, "HttpPost error: " + e.toString());
				}

			return result2;
			}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// An empty result, from any failure or a missing body, skips parsing and only closes
			// the dialog.
			if (!"".equals(result)) {
				try {
					Log.i("Read from server", result);
					// This task's own mContext field, the context passed to its constructor,
					// builds the adapter rather than the outer activity's field.
					JSONArray z = new JSONObject(result).getJSONArray("TownsList");
					Spinner spinner = (Spinner) findViewById(R.id.layerSpinner);
					ArrayAdapter<String> dataAdapter3 = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item);
					dataAdapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					// The prompt row sits at adapter index 0, matching the empty first entry in
					// stringFacilityArrayList.
					dataAdapter3.add("Select a Facility...");

					stringArrayList = new ArrayList<String>();
					stringArrayList.add("");

					stringFacilityArrayList = new ArrayList<String>();
					stringFacilityArrayList.add("");

					for (int i = 0; i < z.length(); i++) {
						stringFacilityArrayList.add(z.getJSONObject(i).getString("return_code").toString());
						String taskdesc =  z.getJSONObject(i).getString("return_description2").toString();

						dataAdapter3.add(taskdesc);

						if (taskdesc == "null"){
							break;
						}
					}
					// The adapter is attached only after every row was read; a JSONException
					// midway prints a stack trace and leaves the spinner's previous adapter.
					spinner.setAdapter(dataAdapter3);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// Dismissed here in both the success and the failure case.
			progressDialog.dismiss();
		}
	}

	/**
	 * Sends the current location, address fields and task data to the GPSTracker endpoint through
	 * RestClient, then reads the reply from the "RESULTS" cookie, shows its message and, for
	 * certain actions, reloads markers.
	 */
	private class SendTaskQuickNotification extends AsyncTask<String, Void, String > {
		ProgressDialog progressDialog;
		Context mContext;

		public SendTaskQuickNotification(Context context){
			mContext = context;
		}

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(
					hwmMapQueryActivity.this, "", "Sending Data", true);
		}

		@Override
		protected String doInBackground(String... no) {

			// The first argument is the task id; "OFF" changes both the condition code and which
			// reference number is sent.
			String intentResultsVal = no[0]; // Task ID
			CookieSyncManager.createInstance(mContext);

			// Setting URI	
			SharedPreferences pref3 = getSharedPreferences("membership_data", 0);
			String member_url_web_services = pref3.getString("member_url_web_services", null);

			// GET MEMBER INFORMATION
			SharedPreferences loginpref = getSharedPreferences("login_data", 0);
			String sMemberKey = loginpref.getString("memberKey", null);
			loginpref.getString("memberID", null);
			String sUserCode = loginpref.getString("userCode", null);
			loginpref.getString("employeeID", null);
			loginpref.getString("userName", null);
			loginpref.getBoolean("loginValid", true);

			// Request values, sent as a JSON object
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			// Address, locality, postal code, state and country come from the current* fields, and
			// latitude and longitude are sent as text; Northernly and Easterly are always empty.
			nameValuePairs.add(new BasicNameValuePair("member_key", sMemberKey));
			nameValuePairs.add(new BasicNameValuePair("user_code", sUserCode));
			nameValuePairs.add(new BasicNameValuePair("Address", currentpremise));
			nameValuePairs.add(new BasicNameValuePair("Locality", currentcity));	
			nameValuePairs.add(new BasicNameValuePair("PostalCode", currentpostalcode));
			nameValuePairs.add(new BasicNameValuePair("StateName", currentstate));
			nameValuePairs.add(new BasicNameValuePair("CountryCode", currentcountrycode));
			nameValuePairs.add(new BasicNameValuePair("Latitude", String.valueOf(currentlat)));
			nameValuePairs.add(new BasicNameValuePair("Longitude", String.valueOf(currentlng)));
			nameValuePairs.add(new BasicNameValuePair("Northernly", ""));
			nameValuePairs.add(new BasicNameValuePair("Easterly", ""));

			// null comments pass this test, so only the empty string leaves the field out.
			if(!"".equals(sComments))
				nameValuePairs.add(new BasicNameValuePair("comments",sComments));

			// JOB - WORK ORDER RELATED VARIABLES
			nameValuePairs.add(new BasicNameValuePair("TaskID",intentResultsVal));
			nameValuePairs.add(new BasicNameValuePair("SvcType",service_type));

			// For example, task id "OFF" sends ConditionCode "OFF", while any other id, including
			// null, sends "ON".
			if ("OFF".equals(intentResultsVal))
				nameValuePairs.add(new BasicNameValuePair("ConditionCode","OFF"));
			else
				nameValuePairs.add(new BasicNameValuePair("ConditionCode","ON"));

			// An action of a single space is sent as rec_source "GOOGLE"; any other action goes
			// out unchanged.
			if (" ".equals(action))
				nameValuePairs.add(new BasicNameValuePair("rec_source","GOOGLE"));
			else
				nameValuePairs.add(new BasicNameValuePair("rec_source",action));
			
			if(!"".equals(sTrackingID))
				nameValuePairs.add(new BasicNameValuePair("tracking_id", sTrackingID));
			
			// With "OFF", the marker id stored by onMarkerClick becomes the reference; otherwise
			// markerID is reset to "0" and sRecSourceNo is sent.
			if ("OFF".equals(intentResultsVal))
				nameValuePairs.add(new BasicNameValuePair("rec_source_ref_no", markerID));
			else{
				markerID = "0";
				nameValuePairs.add(new BasicNameValuePair("rec_source_ref_no", sRecSourceNo));
			}

			if (String.valueOf(currentlat) != ""){
				// The reply is not taken from this call's return value; the code reads the cookie
				// named "RESULTS" from CookieManager below.
				RestClient.getInstance().sendJson(nameValuePairs,member_url_web_services + "hwServices/CISService.svc/GPSTracker");               
			}

			// The response is read back from the RESULTS cookie
			CookieManager cm = CookieManager.getInstance();
			// A missing cookie gives null, which reaches onPostExecute as the result.
			String cookieval = cm.getCookie("RESULTS");

			return cookieval;	

		}


		@Override
		protected void onPostExecute(String result) {
			// The dialog is dismissed before parsing, so it closes even when the reply is not
			// valid JSON.
			super.onPostExecute(result);

			// Dismiss the progress dialog when appropriate
			progressDialog.dismiss();
			String sCookieMsg = "";

			try {
				// The reply must be a JSON object with rec_id and return_message; any
				// JSONException turns the message into "ERROR".
				JSONObject obj = new JSONObject(result);

				obj.getString("rec_id");
				// rec_id is read only to confirm it exists; the message shown to the user is
				// return_message.
				sCookieMsg = obj.getString("return_message");

			} catch (JSONException e) {
				e.printStackTrace();
				sCookieMsg = "ERROR";
			}

			if (currentpremise != ""){
				Toast.makeText(mContext, sCookieMsg, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(mContext, "Please Try Again", Toast.LENGTH_LONG).show();
			}

			// Only these five actions clear the map and reload markers, using the action name as
			// the filter; any other action leaves the current markers in place.
			if ("PILOT".equals(action)) {	
				mMap.clear();
				new syncAddMarkers(getBaseContext()).execute("PILOT");	
			} else if ("BARHOLE".equals(action)) {	
				mMap.clear();
				new syncAddMarkers(getBaseContext()).execute("BARHOLE");	
			} else if ("LEAK_DETECTION".equals(action)) {	
				mMap.clear();
				new syncAddMarkers(getBaseContext()).execute("LEAK_DETECTION");	
			} else if ("VALVE".equals(action)) {	
				mMap.clear();
				new syncAddMarkers(getBaseContext()).execute("VALVE");
			} else if ("INCIDENT".equals(action)) {	
				mMap.clear();
				new syncAddMarkers(getBaseContext()).execute("INCIDENT");	
			}

		}
	}

	
}
