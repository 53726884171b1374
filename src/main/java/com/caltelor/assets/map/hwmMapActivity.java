/*
 * Shows assets as Google Maps markers loaded from a web service, lets the user filter them by
 * facility, and offers per-asset actions from each marker's info window. onCreate reads the member
 * key, user code and service base URL from preferences and requests the map. onMapReady then
 * attaches listeners, centres on the last known fix, starts the facility spinner load and, outside
 * PMS mode, the first marker load. syncAddMarkers redraws the markers from the server's JSON and
 * records one content helper per marker id in contentMarkerMap, which the custom info window and
 * onInfoWindowClick read into shared s* fields for the action popup. A separate chain
 * reverse-geocodes a point into the current* address fields and posts them as a GPS tracker
 * record, and logout wipes both preference files and cookies before returning to the login screen.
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
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.SubMenu;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.caltelor.assets.ActivityAssetSearch;
import com.caltelor.assets.InspectionForm;
import com.caltelor.assets.PMChildActivities;
import com.caltelor.assets.R;
import com.caltelor.assets.hwmAssignAssetCoordinates;
import com.caltelor.assets.hwmPopupWebView;
import com.caltelor.assets.login.LoginActivity;
import com.caltelor.assets.upload.UploadActivity;
import com.caltelor.assets.util.RestClient;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.InfoWindowAdapter;
import com.google.android.gms.maps.GoogleMap.OnCameraChangeListener;
import com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener;
import com.google.android.gms.maps.GoogleMap.OnMapClickListener;
import com.google.android.gms.maps.GoogleMap.OnMapLongClickListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * A map that displays markers for locations of interest, based on their
 * Latitude and Longitude coordinates.
 */
public class hwmMapActivity extends AppCompatActivity implements 
		OnMapClickListener, OnMapLongClickListener, OnCameraChangeListener,
		 LocationListener, LocationSource, OnMarkerClickListener,
		 OnInfoWindowClickListener, OnMapReadyCallback {

    /**
     * Request code for the camera capture started from the asset action popup. onActivityResult
     * has no branch of its own for it, so a capture that returns RESULT_OK only triggers the
     * generic marker reload.
     */
    private static final int TAKE_IMAGE = 1;
    /**
     * Request code for InspectionForm. When it returns, onActivityResult reloads markers for the
     * current facility whatever the result code; a RESULT_OK return also hits the separate
     * RESULT_OK reload, so two loads start.
     */
    private static final int LOG_INSPECTION = 2;
    /**
     * Shared by the run*Thread helpers and runGetTasksThread. Each call replaces the reference, so
     * a worker thread dismisses whichever dialog the field holds when that thread finishes.
     */
    private ProgressDialog progressDialog;

	/**
	 * Static, so the values read in the most recent onCreate are visible to every instance. The
	 * network helpers below re-read the base URL and key from preferences rather than using these
	 * fields.
	 */
	public static String member_url_web_services;
	public static String memberKey;
	public static final String DATE_FORMAT_NOW = "yyyy/MM/dd";
	String FILENAME_SAN_PU = "XML_SAN_PU";
	File get_FILENAME_SAN_PU;
	private Button submit_san_other;
	String sTaskFromSpinner;
	private GoogleMap mMap;
	private TextView mTapTextView;
	private TextView mCameraTextView;
	LatLng latLng;
	private Button submit_san_pu;
	private Button submit_san_ll;
	private Button submit_service_request;
	private Button btn_u, btn_c, btn_p, btn_f;
	private LinearLayout action_dashboard;
	public static String defaultModule;

	public static String usercode;
	TextView titleUi;
	TextView snippetUi;
	TextView snipAssetDesc;
	TextView snipAssetCode;
	TextView snipAssetClass;
	TextView snipFacility;
	TextView snipLocation;
	TextView snipSerialNo;
	TextView snipModelNo;
	LinearLayout transparentbar;
	LinearLayout transparentbar2;
	String sProjecCode;
	String sProjectDesc;
	String sComments;
    public String serviceType;
    String service_type;
	Bitmap mapBitmapDisplay;
	/**
	 * Links a Google Maps marker id to the helper built from its server record. It is filled only
	 * in syncAddMarkers.onPostExecute and read by the info window adapter and onInfoWindowClick. A
	 * marker with no entry, such as one placed by the init*Feature methods, shows just its title
	 * and opens no action dialog.
	 */
	private HashMap<String,hwmMarkerContentHelper> contentMarkerMap = new HashMap<String,hwmMarkerContentHelper>();
	private Spinner spinner_tasks, spinner_facility;
	/**
	 * Sent as a second city value in postData_createServiceRequest; it starts as an empty string.
	 */
	public  String sCurrentCity = "";
	public String tempTasks;
	String[] SavedFiles;
	
	/**
	 * Task IDs aligned with the task spinner. Index 0 is a blank for the "Select a Task..."
	 * prompt, and index i+1 holds the ID of the i-th task returned.
	 */
	ArrayList<String> stringArrayList;
	/**
	 * Facility codes aligned with the facility spinner's positions. For a reply listing facilities
	 * with codes 7 and 12 the list becomes ["", "7", "12"], so spinner position 2 selects "12" and
	 * position 0, the prompt, selects "".
	 */
	ArrayList<String> stringFacilityArrayList;
	/**
	 * Set to 1 by the reverse geocoding task once it has stored a point's coordinates.
	 */
	public int tapFlag = 0;
    /**
     * Guards the one-time recentring in onLocationChanged. While it is 0, the next fix outside the
     * visible region moves the camera; once it is 1, no further moves happen. The Refresh Location
     * button sets it back to 0.
     */
    public int intOnLoad = 0;
	Marker tappedmarker;
	/**
	 * Marker id sent as rec_source_ref_no in tracker posts. It is set when a feature marker is
	 * placed or clicked in PILOT mode, and overwritten with "0" whenever an ON notification is
	 * sent.
	 */
	String markerID;
	/**
	 * Kept as a field because the geocoding task sets its title after the marker has been added.
	 */
	MarkerOptions markerOptions;
	boolean isGPSEnabled = false;
    boolean isNetworkEnabled = false;
    boolean canGetLocation = false;
    String townsList = "";

    MapFragment mapFragment;

    private Uri imageUri;
    Context mContext = this;
    hwmMapActivity item = null;
	private HashMap<String, hwmMapActivity> markers = new HashMap<String, hwmMapActivity>();
	private HashMap<Integer,Marker> nMarkers = new HashMap<Integer,Marker>();
	/**
	 * Handed over by the map through activate and cleared by deactivate. onLocationChanged
	 * forwards nothing while it is null.
	 */
	private LocationSource.OnLocationChangedListener mListener;
	private String provider;
    private LocationManager locationManager;
    Marker lastOpenned = null;
    
    /**
     * Mirrors whether the traffic layer is on, because the Traffic menu entry toggles the layer
     * rather than setting a fixed value.
     */
    Boolean blnTraffic = false;
    
    /**
     * The current* fields are written by ReverseGeocodingTask_NoInfoBox on a background thread and
     * read by the tracker and service request posts. Until a geocode completes they are null, and
     * String.valueOf turns a null latitude into the text "null".
     */
    Double currentlat;
    Double currentlng;
    LatLng currentmarkerposition;
    String currentaddress;
    String currentpremise;
    String currentneighborhood;
    String currentcounty;
    String currentstreetnumber;
    String currentcity;
    String currentpostalcode;
    String currentstate;
    String currentcountrycode;

    /**
     * Compared with fixed codes to choose rec_source in the posts and to choose which marker set
     * SendTaskQuickNotification reloads. A null value matches none of those codes.
     */
    String action;

	/**
	 * Filled from a marker's helper when its info window is rendered or clicked. Several buttons
	 * in the action popup read these fields directly rather than taking the values from their own
	 * parameters.
	 */
	private String sAssetClass = "", sLocation = "", sFacility = "", sAssetDesc = "", sAssetCode = "", sAssetID = "", sSerialNo = "", sModelNo = "";
    private String sStatus = "", sServiceTypeCode = "", sModuleCode = "", sJobReportNo = "";
    /**
     * sFacilityID holds the facility code picked in the spinner. It decides the filter for marker
     * reloads after another activity returns.
     */
    private String sFacilityID, sAssetClassID, sTrackingID, sRecSourceNo;

    String sTaskID;
	/**
	 * Set in onCreate before the map callback can run, because initDefaultModules, called from
	 * onMapReady, sets titles on it.
	 */
	ActionBar actionBar;
	SubMenu subMenu1;

	/**
	 * Builds one overflow submenu whose seven entries are looked up below by position, so the
	 * getItem indices must stay in the order the entries are added. Each entry has its own click
	 * listener that returns true, which consumes the click before onOptionsItemSelected sees it.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is
        // present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        CookieSyncManager.createInstance(this);
        // The submenu is added with an empty title; its own menu item, fetched just below,
        // receives the visible title.
        subMenu1 = menu.addSubMenu("");
        subMenu1.add("HOME");
        subMenu1.add("Normal");
        subMenu1.add("Hybrid");
        subMenu1.add("Satellite");
        subMenu1.add("Terrain");
        subMenu1.add("Traffic");
        subMenu1.add("LOGOUT");

        MenuItem subMenu = subMenu1.getItem();
        subMenu.setTitle("MENU");
        subMenu.setShowAsAction(6);

        // Index 0 is HOME, which opens the asset search screen without closing the map.
        MenuItem homeMenuItem = subMenu1.getItem(0);
        homeMenuItem.setIcon(R.drawable.ic_menu_moreoverflow_normal_holo_dark);
        homeMenuItem.setShowAsAction(6);
        homeMenuItem.setOnMenuItemClickListener(new OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem arg0) {
                Intent intent = new Intent(mContext, ActivityAssetSearch.class);
                startActivity(intent);
                return true;
            }
        });
        // Indices 1 to 4 switch the base map type. They use mMap directly, so they act only after
        // onMapReady has stored the map.
        MenuItem normalMapMenuItem = subMenu1.getItem(1);
        normalMapMenuItem.setIcon(R.drawable.ic_menu_moreoverflow_normal_holo_dark);
        normalMapMenuItem.setShowAsAction(6);
        normalMapMenuItem.setOnMenuItemClickListener(new OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem arg0) {

                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

                return true;
            }
        });

        MenuItem hybridMapMenuItem = subMenu1.getItem(2);
        hybridMapMenuItem.setIcon(R.drawable.ic_menu_moreoverflow_normal_holo_dark);
        hybridMapMenuItem.setShowAsAction(6);
        hybridMapMenuItem.setOnMenuItemClickListener(new OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem arg0) {

                mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);

                return true;
            }
        });

        MenuItem satelliteMapMenuItem = subMenu1.getItem(3);
        satelliteMapMenuItem.setIcon(R.drawable.ic_menu_moreoverflow_normal_holo_dark);
        satelliteMapMenuItem.setShowAsAction(6);
        satelliteMapMenuItem.setOnMenuItemClickListener(new OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem arg0) {

                mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);

                return true;
            }
        });

        MenuItem terrainMapMenuItem = subMenu1.getItem(4);
        terrainMapMenuItem.setIcon(R.drawable.ic_menu_moreoverflow_normal_holo_dark);
        terrainMapMenuItem.setShowAsAction(6);
        terrainMapMenuItem.setOnMenuItemClickListener(new OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem arg0) {

                mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);

                return true;
            }
        });

        MenuItem trafficMapMenuItem = subMenu1.getItem(5);
        trafficMapMenuItem.setIcon(R.drawable.ic_menu_moreoverflow_normal_holo_dark);
        trafficMapMenuItem.setShowAsAction(6);
        trafficMapMenuItem.setOnMenuItemClickListener(new OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem arg0) {
                // The flag flips together with the layer, so two taps return the map to its
                // original traffic setting.
                if (blnTraffic){
                    mMap.setTrafficEnabled(false);
                    blnTraffic = false;
                }else{
                    mMap.setTrafficEnabled(true);
                    blnTraffic = true;
                }
                return true;
            }
        });

        // Index 6 runs logout, which clears stored credentials and returns to the login screen.
        MenuItem logoutMenuItem = subMenu1.getItem(6);
        logoutMenuItem.setIcon(R.drawable.ic_menu_moreoverflow_normal_holo_dark);
        logoutMenuItem.setShowAsAction(6);
        logoutMenuItem.setOnMenuItemClickListener(new OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem arg0) {
                logout();

                return true;
            }
        });



        return true;
    }

    /**
     * Handles only the action bar's up arrow, which setDisplayHomeAsUpEnabled makes visible in
     * onCreate; it finishes the activity. Every other id goes to the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        Boolean SetThemBox = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // app icon in action bar clicked
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

	/**
	 * Reads credentials and the service base URL first, because the map callback and the network
	 * helpers depend on them. The map itself arrives later in onMapReady, so mMap stays null for
	 * the rest of this method.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		setProgressBarVisibility(false);

		// memberState and memberCity default to empty strings. The other values default to null
		// when their key is missing, for example after logout has cleared the file.
		SharedPreferences preferences = getSharedPreferences("login_data", MODE_PRIVATE);
		defaultModule = preferences.getString("defaultModule", null);
		memberKey = preferences.getString("memberKey", null);
		usercode = preferences.getString("userCode", null);
        memberState = preferences.getString("memberState", "");
        memberCity = preferences.getString("memberCity", "");

		SharedPreferences msPreferences = getSharedPreferences("membership_data", MODE_PRIVATE);
		member_url_web_services = msPreferences.getString("member_url_web_services", null);

		setContentView(R.layout.main_fragment_activity); 
		 
			FrameLayout container = (FrameLayout) findViewById(R.id.container);
		    // The map fragment is found by the container id. getMapAsync calls onMapReady once the
		    // map exists, and all map setup waits for that call.
		    MapFragment fm = (MapFragment)getFragmentManager().findFragmentById(R.id.container);

            fm.getMapAsync(this);

		    // Runs before the map is ready, so the settings prompt can appear while the map is
		    // still loading.
		    checkGpsEnabled();

            mTapTextView = (TextView) findViewById(R.id.tap_text);
            mCameraTextView = (TextView) findViewById(R.id.camera_text);
		         
       // Asks the system to rebuild the options menu, so onCreateOptionsMenu runs again.
       ActivityCompat.invalidateOptionsMenu(this);
		
		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		
	}

	/**
	 * Walks the view tree depth-first, recursing into every nested ViewGroup, and makes each
	 * SurfaceView background fully transparent. Other views are left unchanged.
	 */
	private void setMapTransparent(ViewGroup group)
    {
        int childCount = group.getChildCount();
        for (int i = 0; i < childCount; i++){
             View child = group.getChildAt(i);
             if (child instanceof ViewGroup){
                setMapTransparent((ViewGroup) child);
             } else if (child instanceof SurfaceView){
                child.setBackgroundColor(0x00000000);
            }
        }
    }
	
    /**
     * Called once the map exists. The map is stored and its listeners attached first, then the
     * camera is set. Only after that are the facility spinner and marker loads started, because
     * their callbacks draw on mMap.
     */
    public void onMapReady(GoogleMap map) {
    	mMap = map;

    	mMap.getUiSettings();
    	mMap.getUiSettings().setZoomControlsEnabled(true);

    	mMap.setOnMapLongClickListener(this);
        mMap.setOnCameraChangeListener(this);
        mMap.setOnMapClickListener(this);
        mMap.setOnMarkerClickListener(this);
        mMap.setOnInfoWindowClickListener(this);

        // The zoom is set first, so the later newLatLng move keeps zoom 15 and only changes the
        // centre.
        mMap.moveCamera(CameraUpdateFactory.zoomTo(15));
        mMap.setMyLocationEnabled(true);
        // Replaces the default marker popup contents with the asset detail layout built in
        // CustomInfoWindowAdapter.
        mMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());
        
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		boolean enabled = lm
		  .isProviderEnabled(LocationManager.GPS_PROVIDER);

		boolean netWorkcheck = lm
				  .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		
		// locationManager is assigned only here, so onResume's null check skips location updates
		// on any resume that happens before the map is ready.
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		Criteria criteria = new Criteria();
		// An empty Criteria matches any provider, and passing false allows a disabled provider to
		// be chosen. onResume later registers updates with this provider name.
		provider = locationManager.getBestProvider(criteria, false);

		Location location = null;

		try {
			// Without location permission the SecurityException is caught and shown as a toast.
			// The location then stays null and the camera keeps its default centre.
			location = locationManager.getLastKnownLocation(provider);
		} catch (SecurityException e) {
			Toast.makeText(this,
					"Sorry, application does not have permissions for location.",
					Toast.LENGTH_SHORT).show();
		}
		if (location != null) {
			double lat = location.getLatitude();
			double lng = location.getLongitude();
			LatLng latlng_curr = new LatLng(lat, lng);
			mMap.moveCamera(CameraUpdateFactory.newLatLng(latlng_curr));
        	mMap.animateCamera(CameraUpdateFactory.zoomTo(15));
		} 
        
        
		// Both calls start async tasks whose results touch mMap, so they must come after the map
		// has been stored above.
		setUpBtns();
    	initDefaultModules();

        setProgressBarVisibility(false);

    }

	/** This is where we can add markers or lines, add listeners or move the camera. */
    private void setUpMap() {
    	
    	mMap.getUiSettings();
    	mMap.setMyLocationEnabled(true);
        mMap.setOnMapLongClickListener(this);
        mMap.setOnCameraChangeListener(this);
        mMap.setOnMapClickListener(this);
        mMap.setOnMarkerClickListener(this);
        mMap.setOnInfoWindowClickListener(this);
        
    }

    /**
     * Returns false and shows a toast while the map callback has not yet supplied mMap.
     */
    private boolean checkReady() {
        if (mMap == null) {
            Toast.makeText(mContext, "Maps Not Ready. Please Wait.", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * The view must be a CheckBox because the cast is unconditional; the traffic layer then
     * follows its checked state.
     */
    public void onTrafficToggled(View view) {
        if (!checkReady()) {
            return;
        }
        mMap.setTrafficEnabled(((CheckBox) view).isChecked());
    }

	/**
	 * Performs a blocking HTTP POST, so it must not run on the main thread. It copies the
	 * name/value pairs into one JSON object and returns the response body as text, or "" when a
	 * caught error occurs or no body arrives. With org.json, putting a null value removes the key,
	 * so a missing preference drops that field from the request.
	 */
	public String getMemberData(String memberRequest, String plat) {
	    String memberKey = "";
		String user_code = "";
		String mStp;
		String recSource = plat;
		SharedPreferences preferences = getSharedPreferences("login_data", MODE_PRIVATE);
		memberKey = preferences.getString("memberKey", null);
		user_code = preferences.getString("userCode", null);

		SharedPreferences msPreferences = getSharedPreferences("membership_data", MODE_PRIVATE);
		String WebServiceUrl = msPreferences.getString("member_url_web_services", null);

		ArrayList<NameValuePair> data = new ArrayList<NameValuePair>();
        data.add(new BasicNameValuePair("member_key", memberKey));
        data.add(new BasicNameValuePair("member_request", memberRequest));
        data.add(new BasicNameValuePair("user_code", user_code));
        data.add(new BasicNameValuePair("rec_source", recSource));

        
        mStp = "";
        HttpClient client = new DefaultHttpClient();
        // Only the connection timeout is set, at 15 seconds; no limit is set here for reading the
        // response.
        HttpConnectionParams.setConnectionTimeout(client.getParams(), 15000);
        HttpResponse response;
        JSONObject json = new JSONObject();

        try {
            // The endpoint path is appended directly to the stored base URL, so that base must end
            // with a slash.
            HttpPost post = new HttpPost(WebServiceUrl + "hwServices/CISService.svc/MemberData");
            for (NameValuePair dat : data) {
                json.put(dat.getName(), dat.getValue());
            }
            StringEntity se = new StringEntity(json.toString());
            post.setEntity(se);
            post.setHeader("Accept", "application/json");
            post.setHeader("Content-type", "application/json");
            response = client.execute(post);

             HttpEntity responseEntity = response.getEntity();
             if (responseEntity != null) {
            	mStp = RestClient.convertStreamToString(responseEntity.getContent());
             }

        } catch (JSONException e) {
            // Each caught failure leaves mStp as "", which callers see as an empty result.
            // Encoding and protocol errors are not logged.
            Log.e("HiperWeb", "JSON parse error: " + e.toString());
        } catch (UnsupportedEncodingException e) {
        	
        } catch (ClientProtocolException e) {
        	
        } catch (IOException e) {
        		Log.e("HiperWeb", "HttpPost error: " + e.toString());
        }
        
		return mStp;
	    
	}


	/**
	 * Uses the same request pattern as getMemberData but posts to the MapData endpoint. pFilter is
	 * sent as member_request_filter, with a fixed service type code of "0". The reply is a JSON
	 * array that syncAddMarkers wraps and parses; "" comes back on a caught failure.
	 */
	public String getMarkerData(String memberRequest, String pFilter, String pPoleID, String pProjectCode, String pAddress) {
	    String memberKey = "";
	    String memberRequestFilter = pFilter ;
		String user_code = "";
		String mStp;
		String serviceTypeCode = "0";


		SharedPreferences preferences = getSharedPreferences("login_data", MODE_PRIVATE);
		memberKey = preferences.getString("memberKey", null);
		user_code = preferences.getString("userCode", null);

		SharedPreferences msPreferences = getSharedPreferences("membership_data", MODE_PRIVATE);
		String WebServiceUrl = msPreferences.getString("member_url_web_services", null);

		ArrayList<NameValuePair> data = new ArrayList<NameValuePair>();
        data.add(new BasicNameValuePair("member_key", memberKey));
        data.add(new BasicNameValuePair("member_request", memberRequest));

        data.add(new BasicNameValuePair("member_request_filter", memberRequestFilter));
        data.add(new BasicNameValuePair("user_code", user_code));
 		data.add(new BasicNameValuePair("service_type_code", serviceTypeCode));
 		
        
        mStp = "";
        HttpClient client = new DefaultHttpClient();
        HttpConnectionParams.setConnectionTimeout(client.getParams(), 15000);
        HttpResponse response;
        JSONObject json = new JSONObject();

        try {
            HttpPost post = new HttpPost(WebServiceUrl + "hwServices/CISService.svc/MapData");
            for (NameValuePair dat : data) {
                json.put(dat.getName(), dat.getValue());
            }
            StringEntity se = new StringEntity(json.toString());
            post.setEntity(se);
            post.setHeader("Accept", "application/json");
            post.setHeader("Content-type", "application/json");
            response = client.execute(post);

             HttpEntity responseEntity = response.getEntity();
             if (responseEntity != null) {
            	mStp = RestClient.convertStreamToString(responseEntity.getContent());
             }

        } catch (JSONException e) {
            Log.e("HiperWeb", "JSON parse error: " + e.toString());
        } catch (UnsupportedEncodingException e) {
        	
        } catch (ClientProtocolException e) {
        	
        } catch (IOException e) {
        		Log.e("HiperWeb", "HttpPost error: " + e.toString());
        }
        
		return mStp;

	}



	/**
	 * Places a marker with the pilot icon at the given point, remembers its id for later tracker
	 * posts, and starts reverse geocoding. The geocoding fills the current* address fields and
	 * then sends an ON notification. Must run on the main thread with mMap set.
	 */
	private void initGasPilotFeature(LatLng latlng) {
        
		markerID = "";
		markerOptions = new MarkerOptions();
        markerOptions.position(latlng);
        
        markerOptions.icon(BitmapDescriptorFactory
      		      .fromResource(R.drawable.icn_map_pilot));
        
        if (latlng != null) {

		markers.put(mMap.addMarker(markerOptions).getId(), item);
        markerID = mMap.addMarker(markerOptions).getId();
        // The geocoding task is chained here so that the notification it triggers carries the
        // address of this point rather than a previous one.
        new ReverseGeocodingTask_NoInfoBox(getBaseContext()).execute(latlng);

        }
		
	}

	/**
	 * Same sequence as initGasPilotFeature, but with the valve icon.
	 */
	private void initWaterValveFeature(LatLng latlng) {

		markerID = "";
        markerOptions = new MarkerOptions();
        markerOptions.position(latlng);
        
        markerOptions.icon(BitmapDescriptorFactory
        	  .fromResource(R.drawable.icn_map_valve));

        if (latlng != null) {

		markers.put(mMap.addMarker(markerOptions).getId(), item);
        markerID = mMap.addMarker(markerOptions).getId();
        new ReverseGeocodingTask_NoInfoBox(getBaseContext()).execute(latlng);


        
        }
		
	}

	/**
	 * Returning true suppresses the map's default marker handling, so in PILOT mode this method
	 * records the marker id and opens the info window itself. In any other mode it returns false,
	 * and the map shows the window through CustomInfoWindowAdapter.
	 */
	public boolean onMarkerClick(final Marker marker) {
		boolean eventConsumed = false;
        if ("PILOT".equals(action)){
        	 markerID = "";
        	 markerID = marker.getId();
        	 marker.showInfoWindow();
        	 eventConsumed = true;
        }else{
        	eventConsumed = false;
        }
        
        
        return eventConsumed;
	}

	/**
	 * Starts the facility list load and attaches the selection listener at once. The spinner has
	 * no adapter until that load finishes, and the adapter and stringFacilityArrayList are filled
	 * together, so any selection finds a matching list entry.
	 */
	private void setUpBtns() {

		new getFacilityList_Spinner(getBaseContext()).execute("");
		spinner_facility = (Spinner) findViewById(R.id.layerSpinner);
		// ## SPINNER ITEM CLICK ACTION
		spinner_facility.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			// Selected facility index from dropdown
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Adapter positions and list indices line up because both start with a prompt or
				// blank entry and then gain one item per facility.
				String[] FacilityArr = stringFacilityArrayList.toArray(new String[stringFacilityArrayList.size()]);
				sFacilityID = FacilityArr[position];
				// The blank entry at position 0 loads nothing, and that includes the automatic
				// selection made when the adapter is first set. Any real facility code reloads the
				// markers with that filter.
				if ("".equals(sFacilityID) || sFacilityID == null){

				}else{
					new syncAddMarkers(getBaseContext()).execute(sFacilityID);
				}


			}
			@Override
			// Nothing
			public void onNothingSelected(AdapterView<?> parent) { }
		});
		
	}

    /**
     * Checks three conditions in order: a task must be picked, a service type must be set, and a
     * geocoded address must exist. Each failure shows its own dialog. When all pass, sTaskID is
     * posted on a worker thread and the progress dialog stays up for at least two seconds
     * afterwards.
     */
    public void runServiceRequestThread(){
        if (sTaskFromSpinner != null && !"null".equals(sTaskFromSpinner) && !"Select a Task...".equals(sTaskFromSpinner) && !"".equals(sTaskFromSpinner)){
            if ((service_type != "null") && (service_type != "") && (service_type != null)){
                if ((currentpremise == "null") || (currentpremise == null) || (currentpremise == "")){

                    alertDialogInvalidCredentials("Go back to the map and select a address.");

                }else{
                    progressDialog = ProgressDialog.show(hwmMapActivity.this, "", "Sending Data...",
                            true);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // postDataRouteInfo sends synchronously on this worker thread, and
                                // the two-second sleep starts only once it returns.
                                postDataRouteInfo(sTaskID);
                                Thread.sleep(2000);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            progressDialog.dismiss();
                        }
                    }).start();
                }
            }else{
                alertDialogInvalidConfigurationTasks(mContext, "You must go back to the menu and select a service type.");
            }
        }else{
            alertDialogInvalidCredentials("You must select a task.");
        }
    }

    /**
     * Like runServiceRequestThread but without the task and service checks. Only a geocoded
     * address is required, and the task ID sent is the fixed value "SNT-LL".
     */
    public void runLargeLoadThread(){
        if ((currentpremise == "null") || (currentpremise == null) || (currentpremise == "")){

            alertDialogInvalidCredentials("Go back to the map and select a address.");

        }else{
            progressDialog = ProgressDialog.show(hwmMapActivity.this, "", "Sending Data...",
                    true);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        postDataRouteInfo("SNT-LL");
                        Thread.sleep(2000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    progressDialog.dismiss();
                }
            }).start();
        }
    }


    /**
     * Same flow as runLargeLoadThread, with the fixed task ID "PICKUP".
     */
    public void runPickUpThread(){
        if ((currentpremise == "null") || (currentpremise == null) || (currentpremise == "")){

            alertDialogInvalidCredentials("Go back to the map and select a address.");

        }else{
            progressDialog = ProgressDialog.show(hwmMapActivity.this, "", "Sending Data...",
                    true);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        postDataRouteInfo("PICKUP");
                        Thread.sleep(2000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    progressDialog.dismiss();
                }
            }).start();
        }
    }

    /**
     * Same flow as runLargeLoadThread, with the fixed task ID "SNT-BLOCKED".
     */
    public void runNoPickUpThread(){
        if ((currentpremise == "null") || (currentpremise == null) || (currentpremise == "")){

            alertDialogInvalidCredentials("Go back to the map and select a address.");

        }else{
            progressDialog = ProgressDialog.show(hwmMapActivity.this, "", "Sending Data...",
                    true);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        postDataRouteInfo("SNT-BLOCKED");
                        Thread.sleep(2000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    progressDialog.dismiss();
                }
            }).start();
        }
    }


 
	
	/*********************************
	 ********* Post Thread Network Call
	**********************************/

	public void postDataRouteInfo(String paramTaskID) {

		// Runs on the caller's thread and sends one GPS tracker record built from the current*
		// address fields and the given task ID. The caller must be off the main thread, because
		// this makes a network call.
		SharedPreferences msPreferences = getSharedPreferences("membership_data", MODE_PRIVATE);
		String WebServiceUrl = msPreferences.getString("member_url_web_services", null);

		SharedPreferences preferences = getSharedPreferences("login_data", MODE_PRIVATE);
		String memberKey = preferences.getString("memberKey", null);
		String memberID = preferences.getString("memberID", null);
		String userCode = preferences.getString("userCode", null);

		String employeeID = preferences.getString("employeeID", null);
		String userName = preferences.getString("userName", null);
		Boolean loginValid = preferences.getBoolean("loginValid", true);
 
		 	ArrayList<NameValuePair> data1 = new ArrayList<NameValuePair>();
	        data1.add(new BasicNameValuePair("member_key", memberKey));
	        data1.add(new BasicNameValuePair("user_code", userCode));
	        data1.add(new BasicNameValuePair("Address", currentpremise));
            data1.add(new BasicNameValuePair("Locality", currentcity));
            data1.add(new BasicNameValuePair("PostalCode", currentpostalcode));
            data1.add(new BasicNameValuePair("StateName", currentstate));
            data1.add(new BasicNameValuePair("CountryCode", currentcountrycode));
			// Before any geocode, currentlat and currentlng are null Double objects, so they are
			// sent as the text "null".
			data1.add(new BasicNameValuePair("Latitude", String.valueOf(currentlat)));
            data1.add(new BasicNameValuePair("Longitude", String.valueOf(currentlng)));
            data1.add(new BasicNameValuePair("Northernly", ""));
            data1.add(new BasicNameValuePair("Easterly", ""));
            data1.add(new BasicNameValuePair("TaskID", paramTaskID));
            data1.add(new BasicNameValuePair("SvcType", service_type));
            data1.add(new BasicNameValuePair("SOConditionCode", ""));
            // rec_source follows action: "SR" and "SO" pass through, and anything else, including
            // null, becomes "GOOGLE".
            if ("SR".equals(action)){
            	  data1.add(new BasicNameValuePair("rec_source", "SR"));
            }else if ("SO".equals(action)){
            	  data1.add(new BasicNameValuePair("rec_source", "SO"));
            }else{
                  data1.add(new BasicNameValuePair("rec_source", "GOOGLE"));
            }
	               
            data1.add(new BasicNameValuePair("rec_source_ref_no", markerID));
            RestClient.getInstance().sendJson(data1, WebServiceUrl + "hwServices/CISService.svc/GPSTracker");

	}
	
	/*********************************
	 ********* Post Thread Network Call
	**********************************/

	 public void postData_createServiceRequest(String paramPriority, String paramComment) {

	        // Sends a service request for the fixed task code "LARGE LOAD" with the given priority
	        // and comment. The list holds city and state twice: first from the geocoded fields,
	        // then from sCurrentCity and an empty state. That order is kept when the list is
	        // handed to RestClient.sendJson.
	        SharedPreferences msPreferences = getSharedPreferences("membership_data", MODE_PRIVATE);
	        String WebServiceUrl = msPreferences.getString("member_url_web_services", null);

	        // The date text follows DATE_FORMAT_NOW: a four-digit year, then month, then day,
	        // separated by slashes.
	        String tempDate = now();
			Bundle extras = getIntent().getExtras();

			SharedPreferences preferences = getSharedPreferences("login_data", MODE_PRIVATE);
	        String memberKey = preferences.getString("memberKey", null);
	        String memberName = preferences.getString("memberName", null);
	        String userCode = preferences.getString("userCode", null);
	        String employeeID = preferences.getString("employeeID", null);
			String userName = preferences.getString("userName", null);
			Boolean loginValid = preferences.getBoolean("loginValid", true);


			ArrayList<NameValuePair> data1 = new ArrayList<NameValuePair>();
	        data1.add(new BasicNameValuePair("member_key", memberKey));
	        data1.add(new BasicNameValuePair("user_code", userCode));
			data1.add(new BasicNameValuePair("date", tempDate));
			data1.add(new BasicNameValuePair("whole_Street", currentaddress));
			data1.add(new BasicNameValuePair("latitude", String.valueOf(currentlat)));
			data1.add(new BasicNameValuePair("longtitude", String.valueOf(currentlng)));
			data1.add(new BasicNameValuePair("streetno", "1"));
			data1.add(new BasicNameValuePair("streetname", ""));
			data1.add(new BasicNameValuePair("city", currentcity));
			data1.add(new BasicNameValuePair("state", currentstate));
			data1.add(new BasicNameValuePair("postalcode", currentpostalcode));
			data1.add(new BasicNameValuePair("department_code", ""));
			data1.add(new BasicNameValuePair("jobtype_code", ""));
			data1.add(new BasicNameValuePair("task_code", "LARGE LOAD"));
			data1.add(new BasicNameValuePair("priority", paramPriority));

			data1.add(new BasicNameValuePair("city", sCurrentCity));
			data1.add(new BasicNameValuePair("state", ""));
            data1.add(new BasicNameValuePair("service_type_code", service_type));
            data1.add(new BasicNameValuePair("comment", paramComment));


            RestClient.getInstance().sendJson(data1, WebServiceUrl + "hwServices/CISService.svc/ServiceRequest");

	        

		}

	 
	 /**
	  * Shows a non-cancelable warning with two ways out. Back only closes it. Refresh Location
	  * zooms to 18, re-enables the my-location layer, resets intOnLoad so the next fix may
	  * recentre the camera, switches provider to "gps", and feeds the last GPS fix to
	  * onLocationChanged.
	  */
	 public void alertDialogInvalidCredentials(String string) {
			 AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Warning");
				builder.setMessage(string)
						.setCancelable(false)
						.setPositiveButton("Back", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						})
		            	.setNegativeButton("Refresh Location", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								mMap.moveCamera(CameraUpdateFactory.zoomTo(18));
						        mMap.setMyLocationEnabled(true);
    	    			        intOnLoad = 0;
						        // Overwrites the provider chosen in onMapReady, so later onResume
						        // calls register updates with "gps".
						        provider = "gps";
								Location location = null;
								try {
									location = locationManager
											.getLastKnownLocation(provider);
								} catch (SecurityException e) {
									Toast.makeText(hwmMapActivity.this,
											"Sorry, application does not have permissions for location.",
											Toast.LENGTH_SHORT).show();
								}
								if (location != null) {
									onLocationChanged(location);
								}
								dialog.cancel();
							}
						});
				AlertDialog alert = builder.create();
				alert.show();

		}

     /**
      * Extracts an id from nResult before building the dialog. When a colon appears after the
      * first character, the text between the first and second colons is kept and its first and
      * last characters are dropped. For "ID:[42]" the piece after the colon is "[42]" and the
      * result is "42"; without a colon the whole string is used. For "ID:" the split drops the
      * empty trailing piece, so parts[1] throws.
      */
     public void alertDialogJobSuccess(Context mContext,
                                       String strMessage, String nResult) {

         String resultsLine = nResult;
         int nIndexJson = nResult.indexOf(':');
         if (nIndexJson > 0) {
             String[] parts = nResult.split(":");
             resultsLine = parts[1];
             resultsLine = resultsLine.substring(1, resultsLine.length() - 1);
         }
         final String successresults = resultsLine;

         AlertDialog.Builder builder = new AlertDialog.Builder(this);
         builder.setTitle("Requested Result");
         builder.setMessage(strMessage).setCancelable(false)
                 .setPositiveButton("Home", new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int id) {

                        // Home opens the asset search screen and then finishes this activity, so
                        // back navigation does not return to the map.
                        initOperationsDashboard();
                         finish();
                     }
                 })
                 .setNeutralButton("Upload", new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int id) {


                         // Upload opens the asset search screen with the action, service type and
                         // extracted id as extras; the map stays open beneath it.
                         Intent intent = new Intent(hwmMapActivity.this, ActivityAssetSearch.class);


                         Bundle b = new Bundle();
                         b.putString("recsource", action);
                         b.putString("servicetype", service_type);
                         b.putString("wosoid", successresults.trim());

                         //Add the set of extras to the intent object
                         intent.putExtras(b);
                         startActivity(intent);

                     }
                 })
                 .setNegativeButton("Back to Menu", new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int id) {
                     }
                 });
         AlertDialog alert = builder.create();
         alert.show();


     }
	 
     
     /**
      * Home behaves as in alertDialogJobSuccess. Back to Menu has an empty handler, so the dialog
      * simply closes.
      */
     public void alertDialogInvalidConfigurationTasks(Context mContext,
				String strMessage ) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Invalid Configuration");
		builder.setMessage(strMessage).setCancelable(false)
				  .setPositiveButton("Home", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						initOperationsDashboard();
						finish();
					}
				})
				.setNegativeButton("Back to Menu", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						
						
					}
				});
		AlertDialog alert = builder.create();
		alert.show();

	}
		 
	 /**
	  * A single-button notice; the button's empty handler still closes the dialog.
	  */
	 public void alertDialogInvalidConfiguration(String string) {
			 AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Note:");
				builder.setMessage(string)
						.setCancelable(false)
						.setNegativeButton("Back to Map", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {


							}
						});
				AlertDialog alert = builder.create();
				alert.show();

		}
	 
    /**
     * Chooses the screen mode from the dashboard_mode extra. In PMS mode it sets the title and
     * returns before the marker load, so no PMS markers appear until a facility is picked or a
     * later reload runs. In every other case, including no extras, it hides the legend, sets the
     * title, and loads all markers with an empty filter.
     */
    public void initDefaultModules() {
    	SharedPreferences preferences = getSharedPreferences("login_data", MODE_PRIVATE);
    	boolean bLoginValid = true;
		bLoginValid = preferences.getBoolean("loginValid", true);
        // loginValid defaults to true, so only an explicit false stored at login triggers logout
        // here.
        if (!bLoginValid){
    		logout();
    	}

		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			sDashboardMode = extras.getString("dashboard_mode");

			if ("PMS".equals(sDashboardMode)){
				actionBar.setTitle("Preventive Maintenance");
				return;
			}else{
				// Replaced a few lines below by the "My Assets" title, which is the one shown
				// outside PMS mode.
				actionBar.setTitle("Mapped Assets");
			}

		}

		LinearLayout legend = (LinearLayout)findViewById(R.id.legendLayout);
		legend.setVisibility(View.GONE);
		actionBar.setTitle("    My Assets");
    	new syncAddMarkers(getBaseContext()).execute("");
    	
    }
        
	//************************
	// LOAD ASSET MARKERS ONTO THE MAP
	//************************
	private class syncAddMarkers extends AsyncTask<String, Void, String> {
        
	    /**
	     * Shown in onPreExecute and dismissed at the end of onPostExecute.
	     */
	    ProgressDialog progressDialog;
	    String facilityid;
	    String results;
	    Paint paint = new Paint();
	    Point screenPixelLocation = new Point();


        /**
         * Each construction replaces the activity's mContext with the passed context, and later
         * intents and toasts use that field.
         */
        public syncAddMarkers(Context mContext) {
	        hwmMapActivity.this.mContext = mContext;
	    }
	 
	    @Override
	    protected void onPreExecute() {
	        // Shown as indeterminate and non-cancelable, so the user cannot interact with the map
	        // until onPostExecute dismisses it.
	        progressDialog = ProgressDialog.show(hwmMapActivity.this, "","", true, false);
	    }
	     
	    @Override
	    protected String doInBackground(String... arg0) {
	    	// The filter is a facility code, "" for no filter, or one of the action codes passed
	    	// by SendTaskQuickNotification.
	    	facilityid = arg0[0] ;

            // PMS mode asks for "pms" records; every other mode asks for active asset markers. The
            // filter is sent to the server in both cases, and PMS records are filtered again
            // below.
            if ("PMS".equals(sDashboardMode)){
                results = getMarkerData("pms", facilityid,"","","");
            } else{
                results = getMarkerData("active_asset_markers", facilityid,"","","");
            }


	    	return results;
	    }
	     
	    @Override
	    protected void onPostExecute(final String result) {
			// Clears every marker on the map, including those placed by the init*Feature methods,
			// before the new set is drawn. contentMarkerMap keeps its old entries.
			mMap.clear();
			// The server returns a bare JSON array, so it is wrapped in an object to be read with
			// one JSONObject parse; org.json accepts the single quotes. An empty result gives
			// "{'Markers':}", which fails to parse and is logged, leaving the map empty.
			String strJSON = "{'Markers':" + result + "}";
	        try {
		        JSONObject list = new JSONObject(strJSON);
		        JSONArray records = list.getJSONArray("Markers");
		       
		        LatLng lastlatlng = null;
                // Collects every plotted position so the camera can be fitted to all of them
                // afterwards.
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
		        for (int i=0; i < records.length(); i++) {
                    String strLatitude;
		        	strLatitude = records.getJSONObject(i).getString("latitude");
		        	String strLongitude = records.getJSONObject(i).getString("longitude");


                    // PMS records are kept only when there is no filter, the filter is "null", or
                    // the filter equals the record's facility_id. With filter "12", a record from
                    // facility "7" is skipped.
                    if ("PMS".equals(sDashboardMode)){
                        String nFacID = records.getJSONObject(i).getString("facility_id");
                        if (facilityid.equals("") || "null".equals(facilityid) || facilityid.equals(nFacID)){

                        }else{
                            continue;
                        }
                    }

		        	// Records without a usable latitude are skipped. Only the latitude text is
		        	// checked, and "0.0" does not equal "0", so such a record is still plotted.
		        	if (strLatitude.equals("") || "null".equals(strLatitude) || strLatitude.equals("0")){
		        		 
		        	}else{
                        String call_id = "";

			            // A latitude or longitude that is not numeric throws JSONException here,
			            // which ends the whole loop. Markers already added stay, and the camera is
			            // not refitted.
			            double lat = records.getJSONObject(i).getDouble("latitude");
			            double lng = records.getJSONObject(i).getDouble("longitude");
			            lastlatlng = new LatLng(lat, lng);
			            String strTitle = records.getJSONObject(i).getString("description");
                        String strDesc = records.getJSONObject(i).getString("Locality");
                        String strAssetClass = records.getJSONObject(i).getString("asset_class_name");
                        String strAssetClassID = records.getJSONObject(i).getString("feature_class");
                        String strAssetID = records.getJSONObject(i).getString("feature_class_id");
                        String strAssetCode = records.getJSONObject(i).getString("rec_source_ref_no");
                        String strStatus = records.getJSONObject(i).getString("task_desc");

                        call_id = records.getJSONObject(i).getString("call_id");

                        // Picks the base icon by colour name; any value other than RED, ORANGE,
                        // GREEN or BLUE falls back to orange.
                        String strIcon = records.getJSONObject(i).getString("icon");
                        if ("RED".equals(strIcon)){
                            mapBitmapDisplay = BitmapFactory.decodeResource(getResources(),
                                    R.drawable.icn_map_red_r);
                        }else if ("ORANGE".equals(strIcon)){
                            mapBitmapDisplay = BitmapFactory.decodeResource(getResources(),
                                    R.drawable.icn_map_orange_r);
                        }else if ("GREEN".equals(strIcon)){
                            mapBitmapDisplay = BitmapFactory.decodeResource(getResources(),
                                    R.drawable.icn_map_green_r);
                        }else if ("BLUE".equals(strIcon)){
                            mapBitmapDisplay = BitmapFactory.decodeResource(getResources(),
                                    R.drawable.icn_map_blue_r);
                        }else{

                            mapBitmapDisplay = BitmapFactory.decodeResource(getResources(),
                                    R.drawable.icn_map_orange_r);

                        }

                        String st = "P";
                        String size = "A";

                        // In PMS mode the status decides the icon instead of the colour. A CP
                        // detail status always shows the completed icon. Otherwise status E or P
                        // picks that icon family, and any other status picks the R family. Within
                        // a family, a non-empty description2 picks the assigned variant; a JSON
                        // null reads as the text "null" and so also counts as assigned.
                        if ("PMS".equals(sDashboardMode)){
                            String strActDetailStatus = records.getJSONObject(i).getString("rec_status");
                            String strActivityStatus = records.getJSONObject(i).getString("status");
                            String strTaskTypeCode = records.getJSONObject(i).getString("description2");


                            if ("CP".equals(strActDetailStatus)){
                                mapBitmapDisplay = BitmapFactory.decodeResource(getResources(),
                                        R.drawable.icn_map_generic_wo_completed);
                            }else if ("E".equals(strActivityStatus)){ // E = ACCEPTED
                                if ("".equals(strTaskTypeCode) || strTaskTypeCode == null){
                                    mapBitmapDisplay = BitmapFactory.decodeResource(getResources(),
                                            R.drawable.icn_map_generic_wo_e);
                                }else{
                                    mapBitmapDisplay = BitmapFactory.decodeResource(getResources(),
                                            R.drawable.icn_map_generic_wo_e_assigned);
                                }
                            }else if ("P".equals(strActivityStatus)){
                                if ("".equals(strTaskTypeCode) || strTaskTypeCode == null){
                                    mapBitmapDisplay = BitmapFactory.decodeResource(getResources(),
                                            R.drawable.icn_map_generic_wo_p);
                                }else{
                                    mapBitmapDisplay = BitmapFactory.decodeResource(getResources(),
                                            R.drawable.icn_map_generic_wo_p_assigned);
                                }
                            }else{
                                if ("".equals(strTaskTypeCode) || strTaskTypeCode == null){
                                    mapBitmapDisplay = BitmapFactory.decodeResource(getResources(),
                                            R.drawable.icn_map_generic_wo_r);
                                }else{
                                    mapBitmapDisplay = BitmapFactory.decodeResource(getResources(),
                                            R.drawable.icn_map_generic_wo_r_assigned);
                                }
                            }

                        }



                        // The chosen icon is drawn onto a new ARGB_8888 bitmap of the same size
                        // through a Canvas, and that bitmap becomes the marker icon.
                        Bitmap bitmap = Bitmap.createBitmap(mapBitmapDisplay.getWidth(),
                                mapBitmapDisplay.getHeight(), Bitmap.Config.ARGB_8888);


                        int canvasWidth = mapBitmapDisplay.getWidth();
                        int canvasHeight = mapBitmapDisplay.getHeight();

                        Point p = new Point();

                        //GETTING TEXT
                        paint = hwmMapUtils.getMapTextPaintColor(st, size);
                        // The paint comes from hwmMapUtils for the fixed "P" and "A" arguments and
                        // is set to centred, anti-aliased fill-and-stroke with width 2.
                        paint.setTextAlign(Paint.Align.CENTER);
                        paint.setAntiAlias(true);
                        paint.setTextAlign(Paint.Align.CENTER);
                        paint.setStyle(Paint.Style.FILL_AND_STROKE);
                        paint.setStrokeWidth(2);


                        //New Bitmap
                        Canvas canvas = new Canvas(bitmap);

                        Bitmap osm_bitmap = mapBitmapDisplay;
                        canvas.drawBitmap(osm_bitmap, 0, 0, null);

                        hwmMarkerContentHelper CMH;
                        String strMarkerTitle = strTitle;

                        // The helper is built from different record fields in each mode, placed in
                        // the same argument slots. What its getters return later therefore depends
                        // on the mode the marker was loaded in. PMS markers are also titled with
                        // task_desc instead of the description.
                        if ("PMS".equals(sDashboardMode)){
                            String strWODesc = records.getJSONObject(i).getString("task_desc");
                            String strActDetailStatus = records.getJSONObject(i).getString("description2");
                            String strWorkRecID = records.getJSONObject(i).getString("task_id");
                            String strWONumber = records.getJSONObject(i).getString("rec_source_ref_no");
                            String strCallID = records.getJSONObject(i).getString("call_id");
                            CMH = new hwmMarkerContentHelper("ASSETS", strTitle, strWONumber, strAssetID, strActDetailStatus, strWorkRecID, strAssetClass, strAssetClassID,strCallID);
                            strMarkerTitle = strWODesc;

                        } else{
                            CMH = new hwmMarkerContentHelper("ASSETS", strTitle, strAssetCode,strAssetID,"","",call_id, strAssetClassID, strDesc);
                        }

                        //Adding marker in google map
                        Marker marker = mMap.addMarker(new MarkerOptions()
                                .position(lastlatlng)
                                .title(strMarkerTitle)
                                .snippet(strAssetID)
                                .icon(BitmapDescriptorFactory.fromBitmap(bitmap)));

                        // Keyed by the id the map assigned, which is how the info window and its
                        // click handler find this record again.
                        contentMarkerMap.put(marker.getId(), CMH);


                        builder.include(lastlatlng);


		        	}
		        	 
		        }
	
	     // The camera is fitted only when at least one marker was plotted. The 70 pixels of
	     // padding keep edge markers clear of the screen border.
	     if (lastlatlng != null){
            int padding = 70;
            LatLngBounds bounds = builder.build();
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
            mMap.moveCamera(cu);
	     }

	        }
	        catch (JSONException e) {
		        Log.e("HiperWeb", "JSON parse error: " + e.toString());
	        }


            // Outside the try block, so the dialog also closes after a JSON parse failure.
            progressDialog.dismiss();

	    }
	}


    

    /**
     * Passes each fix to the map's location listener, if one was handed over, then moves the
     * camera once. When intOnLoad is 0 and the fix lies outside the visible region, it animates to
     * zoom 20 on the fix and sets intOnLoad to 1. A fix already on screen leaves intOnLoad at 0,
     * so a later fix that leaves the view still triggers the move.
     */
    public void onLocationChanged(Location location) {
        if (mListener != null) {

            mListener.onLocationChanged(location);

            final LatLngBounds areaOfFallout = mMap.getProjection().getVisibleRegion().latLngBounds;
            if (intOnLoad == 1){

            }else {
                if (areaOfFallout.contains(new LatLng(location.getLatitude(), location.getLongitude()))) {
                    //Bounds are now valid. Do anything you want
                } else {
                    //Bounds are not valid. Animate camera properly
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 20));
                    intOnLoad = 1;
                }
            }
        }
    }
	
	/*********************************
	 ********* Get Tasks by Service Type
	**********************************/
	
	// ## RUN THREAD PROGRESS BAR FOR DELAY
	public void runGetTasksThread(){
		// The background thread waits two seconds, then queues getServiceTasks on the main thread
		// and dismisses the dialog straight away. The dialog can therefore close before the task
		// list has loaded.
		progressDialog = ProgressDialog.show(this, "", "Fetching Data...",
				true);
		new Thread() {
			public void run() {
				try {
					sleep(2000);
					runOnUiThread(new Runnable() {
					    @Override
					    public void run() {

					    	getServiceTasks();

					    }
					});
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				progressDialog.dismiss();
			}
		}.start();
	}	
	
    /*********************************
    ********* Get Tasks
   **********************************/
	
    private Map<String,String> getServiceTasks() {
      
    	// Runs on the main thread through runGetTasksThread. It posts the member key and service
    	// type, fills the task spinner from the reply, and stores tempTasks under the TASK_IDS
    	// preferences.
    	Map<String,String> mapTasks = new HashMap<String,String>();
      	SharedPreferences preferences = getSharedPreferences("login_data", MODE_PRIVATE);
      	String memberKey = preferences.getString("memberKey", null);
      	
      	SharedPreferences msPreferences = getSharedPreferences("membership_data", MODE_PRIVATE);
    	String WebServiceUrl = msPreferences.getString("member_url_web_services", null);

        ArrayList<NameValuePair> data = new ArrayList<NameValuePair>();
           data.add(new BasicNameValuePair("member_key", memberKey));   
           data.add(new BasicNameValuePair("service_type", service_type));

        HttpClient client = new DefaultHttpClient();
        HttpConnectionParams.setConnectionTimeout(client.getParams(), 15000);
        HttpResponse response;
        JSONObject json = new JSONObject();

        try {
        HttpPost post = new HttpPost(WebServiceUrl + "hwServices/CISService.svc/GetTaskByServiceType");
            for (NameValuePair dat : data) {
                json.put(dat.getName(), dat.getValue());
            }
        StringEntity se = new StringEntity(json.toString());
        post.setEntity(se);
        post.setHeader("Accept", "application/json");
        post.setHeader("Content-type", "application/json");
        // Lifts StrictMode checks for the main thread, which runs this, so the network call below is allowed there.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        response = client.execute(post);

        HttpEntity responseEntity = response.getEntity();
        if (responseEntity != null) {
                String mStpTasks;
                mStpTasks = RestClient.convertStreamToString(responseEntity.getContent());

				//PARSE THE JSON TEXT
				mStpTasks = "{'ServiceRequestTasks':" + mStpTasks + "}";
				Log.i("Read from server", mStpTasks);
				// The reply is wrapped in the same way as marker data, so it parses as one object.
				JSONObject jsonObject = new JSONObject(mStpTasks);
				JSONArray specialtyListing = jsonObject.getJSONArray("ServiceRequestTasks");

				Spinner spinner = (Spinner) findViewById(R.id.taskSpinner);
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(
						mContext, android.R.layout.simple_spinner_item);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				// Prompt
				adapter.add(new String("Select a Task..."));
				// Built in step with the adapter: a blank for the prompt, then one task ID per
				// description added. A spinner position therefore indexes this list directly.
				stringArrayList = new ArrayList<String>();
				stringArrayList.add(new String(""));
				for (int i = 0; i < specialtyListing.length(); i++) {
					stringArrayList.add(specialtyListing.getJSONObject(i).getString("TaskID").toString());
					String taskcode = specialtyListing.getJSONObject(i).getString("TaskDesc").toString();
					adapter.add(new String(taskcode));
                    if (taskcode == "null"){
                        alertDialogInvalidConfigurationTasks(mContext, "There are no tasks available for this service type. Please login to HiperWeb desktop to create tasks.");
                        break;
                    }
				}
				spinner.setAdapter(adapter);

				//Add the tasks to the prefs
				SharedPreferences.Editor ed = getSharedPreferences("TASK_IDS", MODE_PRIVATE).edit();
				ed.putString("taskids", tempTasks);
				ed.commit();
        }

        } catch (JSONException e) {
        Log.e("HiperWeb", "JSON parse error: " + e.toString());
        } catch (UnsupportedEncodingException e) {

        } catch (ClientProtocolException e) {

        } catch (IOException e) {
        Log.e("HiperWeb", "HttpPost error: " + e.toString());
        }

      return mapTasks;
    }

    /**
     * Uses the mContext field, which the syncAddMarkers and saveFileName constructors may have
     * replaced with the base context.
     */
    public void initOperationsDashboard(){
		Intent actionIntent = new Intent(mContext, ActivityAssetSearch.class);
		startActivity(actionIntent);
	}

	/*********************************
	 ********* Current Date
	**********************************/
    public static String now() {
        // Formats the current time with DATE_FORMAT_NOW in the default time zone.
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);
        String results = sdf.format(cal.getTime());
        return results;
    }

    /**
     * Returns result code 100 to the caller, clears WebView cookies, empties both preference
     * files, and then opens the login screen.
     */
    public void logout(){
    	setResult(100);

    	//Remove preferences from login_data
    	SharedPreferences preferences = getSharedPreferences("login_data", MODE_PRIVATE);
    	SharedPreferences.Editor ed = preferences.edit();

    	//clear cookie
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager= CookieManager.getInstance();
        cookieManager.removeAllCookie();
        cookieManager.removeAllCookie();
    	
		ed.remove("memberKey");
		ed.remove("memberID");
		ed.remove("employeeID");
		ed.remove("userCode"); 
		ed.remove("userName");
		ed.remove("loginValid");

    	// clear() on the same editor removes every key in the file at commit, not just the keys
    	// named above, because SharedPreferences applies clear first regardless of call order.
    	ed.clear();
		ed.commit();

    	//Clear the services data prefs
    	SharedPreferences Membershippreferences = getSharedPreferences("membership_data", MODE_PRIVATE);
    	SharedPreferences.Editor Membershiped = Membershippreferences.edit();
        
    	Membershiped.remove("member_url");
    	Membershiped.remove("member_url_inspections");
        Membershiped.remove("member_url_executive");
        Membershiped.remove("member_url_web_services");
		Membershiped.remove("userName");
		Membershiped.remove("membershipValid");
        
		// The same applies to the membership file: the base URLs and validity flag are removed
		// along with any other key.
		Membershiped.clear();
		Membershiped.commit();
		
        logoutintent();

	}
    
	public void logoutintent(){
		
		// FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing login screen in the
		// task, and finish closes the map.
		Intent intent = new Intent(mContext, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
        
	}


    /**
     * Three independent checks, not an if-else chain. Request code 100 logs out. An inspection
     * return reloads with the current facility or "", and any RESULT_OK reloads with the facility
     * or "CURRENT". An inspection returning RESULT_OK with no facility picked therefore starts
     * loads for both "" and "CURRENT".
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 100) {
            logout();
        }
        if (requestCode == LOG_INSPECTION) {
            if ("".equals(sFacilityID) || sFacilityID == null){
                new syncAddMarkers(getBaseContext()).execute("");
            }else{
                new syncAddMarkers(getBaseContext()).execute(sFacilityID);
            }

        }
        if (resultCode == RESULT_OK)
        {
            if ("".equals(sFacilityID) || sFacilityID == null){
                new syncAddMarkers(getBaseContext()).execute("CURRENT");
            }else{
                new syncAddMarkers(getBaseContext()).execute(sFacilityID);
            }

        }

    }

	@Override
    public void onPause() {
        // Stops location updates while paused. locationManager is null until the map is ready, so
        // nothing is removed before then.
        if (locationManager != null) {
            try {
                locationManager.removeUpdates((LocationListener) this);
            } catch (SecurityException e) {
                Toast.makeText(this,
                        "Sorry, application does not have permissions for location.",
                        Toast.LENGTH_SHORT).show();
            }
        }
        super.onPause();
    }

	@Override
    public void onResume() {
        super.onResume();
        // Re-registers updates with the stored provider, at most every 400 ms and after at least 1
        // m of movement. mMap is non-null whenever this branch runs, since onMapReady assigns it
        // before locationManager.
        if (locationManager != null) {
            try {
                mMap.setMyLocationEnabled(true);
                locationManager.requestLocationUpdates(provider, 400, 1, (android.location.LocationListener) this);
            } catch (SecurityException e) {
                Toast.makeText(this,
                        "Sorry, application does not have permissions for location.",
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

      @Override
    protected void onDestroy()
    {
       super.onDestroy();
    }
    


	/* // ***************************** -> START - GPS TO THE Map Address ************************ */
	private class ReverseGeocodingTask_NoInfoBox extends AsyncTask<LatLng,Void,String>{

        /**
         * Shown in onPreExecute and dismissed in onPostExecute.
         */
        ProgressDialog progressDialog;
		Context mContext;

        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(hwmMapActivity.this, "","Retrieving Data", true);
            
        }
     
        /**
         * Unlike syncAddMarkers, this keeps the context in its own field and leaves the activity's
         * mContext untouched.
         */
        public ReverseGeocodingTask_NoInfoBox(Context mContext) {
	        this.mContext = mContext;
	    }
     
       /**
        * Asks the platform Geocoder for at most one address for the point. On success the current*
        * address fields are overwritten. On an IOException or no match they keep their previous
        * values and the returned text is "". In both cases the coordinates, tapFlag and
        * currentaddress are updated.
        */
       @Override
        protected String doInBackground(LatLng... params) {
    	   hwmMapActivity.this.setProgressBarVisibility(true);
            Geocoder geocoder = new Geocoder(mContext);
            double latitude = params[0].latitude;
            double longitude = params[0].longitude;
            List<Address> addresses = null;
            String addressText ="";
            
     
            try {
                addresses = geocoder.getFromLocation(latitude, longitude,1);
            } catch (IOException e) {
                e.printStackTrace();
            }
     
            if(addresses != null && addresses.size() > 0 ){
            	
                        Address address = addresses.get(0);
                		 
 						// Joins the street line, locality and country with commas. The street part
 						// is used only when the address has more than one line, so a one-line
 						// address gives text starting with ", ". A null locality or country
 						// appears as "null".
 						addressText = String.format("%s, %s, %s",
                        address.getMaxAddressLineIndex() > 0 ? address.getAddressLine(0) : "",
                        address.getLocality(),
                        address.getCountryName());
                		 
                		 address.getLocality();
                		 currentcity = address.getLocality();
                		 currentcounty = address.getSubAdminArea();
                		 currentstreetnumber =  address.getSubThoroughfare();
                		 currentneighborhood =  address.getSubLocality();
                		 // The first address line is stored as the premise whatever the line
                		 // count, and the run*Thread checks require it before posting.
                		 currentpremise = address.getAddressLine(0);
                		 currentstate = address.getAdminArea();
                		 currentpostalcode = address.getPostalCode();
                		 currentcountrycode = address.getCountryCode();
                }

                tapFlag = 1;
            	currentlat = latitude;
                currentlng = longitude;
                currentaddress = addressText;
         
            hwmMapActivity.this.setProgressBarVisibility(false);
            return addressText;

        }

        @Override
        protected void onPostExecute(String address) {
            super.onPostExecute(address);

            progressDialog.dismiss();
   			markerOptions.title(address);
   			mTapTextView.setText(address);
   			 
            // Sent only after the fields are set, so the ON notification carries this point's
            // address.
            new SendTaskQuickNotification(getBaseContext()).execute("ON");
            
        }

    }
	/* // *****************************-> END GPS TO THE Map Address ************************ */

	/*********************************
	 ********* SEND ACTIVE MARKER ALERTS
	**********************************/
    private class SendTaskQuickNotification extends AsyncTask<String, Void, String> {
        /**
         * Shown in onPreExecute and dismissed in onPostExecute.
         */
        ProgressDialog progressDialog;
	    Context mContext;

        public SendTaskQuickNotification(Context mContext) {
	        this.mContext = mContext;
	    }
     
	    @Override
	    protected void onPreExecute() {
	        progressDialog = ProgressDialog.show(hwmMapActivity.this, "", "Sending Data",
					true);

	    }
 
	    /**
	     * Builds and sends one GPS tracker record. The argument serves as both task ID and
	     * condition switch: "OFF" sends condition OFF with markerID as the reference, and anything
	     * else sends ON with sRecSourceNo and sets markerID to "0". comments and tracking_id are
	     * added only when they are not the empty string. The value handed to onPostExecute is the
	     * cookie text that CookieManager holds for "RESULTS", not the post's reply.
	     */
	    @Override
	    protected String doInBackground(String... taskid) {
	    		String PostTaskID = taskid[0];
	    		CookieSyncManager.createInstance(mContext);

	    		SharedPreferences msPreferences = getSharedPreferences("membership_data", MODE_PRIVATE);
	    		String WebServiceUrl = msPreferences.getString("member_url_web_services", null);
	    				
				SharedPreferences preferences = getSharedPreferences("login_data", MODE_PRIVATE);
				String memberKey = preferences.getString("memberKey", null);
				String memberID = preferences.getString("memberID", null);
				String userCode = preferences.getString("userCode", null);

				String employeeID = preferences.getString("employeeID", null);
				String userName = preferences.getString("userName", null);
				Boolean loginValid = preferences.getBoolean("loginValid", true);				 
 
				 	ArrayList<NameValuePair> data1 = new ArrayList<NameValuePair>();
					data1.add(new BasicNameValuePair("member_key", memberKey));
					data1.add(new BasicNameValuePair("user_code", userCode));
					data1.add(new BasicNameValuePair("Address", currentpremise));
					data1.add(new BasicNameValuePair("Locality", currentcity));
					data1.add(new BasicNameValuePair("PostalCode", currentpostalcode));
					data1.add(new BasicNameValuePair("StateName", currentstate));
					data1.add(new BasicNameValuePair("CountryCode", currentcountrycode));
					data1.add(new BasicNameValuePair("Latitude", String.valueOf(currentlat)));
					data1.add(new BasicNameValuePair("Longitude", String.valueOf(currentlng)));
					data1.add(new BasicNameValuePair("Northernly", ""));
					data1.add(new BasicNameValuePair("Easterly", ""));
					
					if (!"".equals(sComments)){
						data1.add(new BasicNameValuePair("comments", sComments));
					}
					
					data1.add(new BasicNameValuePair("TaskID", PostTaskID));
					data1.add(new BasicNameValuePair("SvcType", service_type));
		            
		            if ("OFF".equals(PostTaskID)){
		            	  data1.add(new BasicNameValuePair("ConditionCode", "OFF"));
		            }else{
		            	  data1.add(new BasicNameValuePair("ConditionCode", "ON"));
		            }
		               
		            // Only an action of exactly one space maps to "GOOGLE"; every other value,
		            // null included, is sent unchanged.
		            if (" ".equals(action)){
		            	  data1.add(new BasicNameValuePair("rec_source", "GOOGLE"));
		            }else{
		            	  data1.add(new BasicNameValuePair("rec_source", action));	            
		            }
		            
					if (!"".equals(sTrackingID)){
	                  data1.add(new BasicNameValuePair("tracking_id", sTrackingID));
					}
					
		            if ("OFF".equals(PostTaskID)){
		            	  data1.add(new BasicNameValuePair("rec_source_ref_no", markerID));
		            }else{
			              markerID = "0";
		            	  data1.add(new BasicNameValuePair("rec_source_ref_no", sRecSourceNo));
		            }

 
		            if (String.valueOf(currentlat) == ""){
		            	
		            }else{
		            	RestClient.getInstance().sendJson(data1, WebServiceUrl + "hwServices/CISService.svc/GPSTracker");	               
		            }
		         
		            final CookieManager cookieManager = CookieManager.getInstance();
		            String cookie = cookieManager.getCookie("RESULTS");

		            return cookie;

	    }
	 
	    /**
	     * Reads rec_id and return_message from the cookie text as JSON; if parsing fails, the
	     * toast shows "ERROR". When action is one of the five known values, it then clears the map
	     * and reloads markers filtered by that code; for any other value the markers stay as they
	     * are.
	     */
	    @Override
	    protected void onPostExecute(String cookie) {
			String tempTaskID = "0";
	        super.onPostExecute(cookie);
	        progressDialog.dismiss();
            String jsonSubstring = "ERROR";

	        try {
				JSONObject list = new JSONObject(cookie);
				tempTaskID = list.getString("rec_id");
                jsonSubstring = list.getString("return_message");
			} catch (JSONException e) {
				e.printStackTrace();
			}
	        
	        if (currentpremise != ""){
	            Toast.makeText(mContext, jsonSubstring, Toast.LENGTH_LONG).show();
	        }else{
	            Toast.makeText(mContext, "Please Try Again", Toast.LENGTH_LONG).show();
	        }

	        if ("PILOT".equals(action)){
		        mMap.clear();
		        new syncAddMarkers(getBaseContext()).execute("PILOT");
	        }else if ("BARHOLE".equals(action)){
	            mMap.clear();
	            new syncAddMarkers(getBaseContext()).execute("BARHOLE");
	        }else if ("LEAK_DETECTION".equals(action)){
	            mMap.clear();
	            new syncAddMarkers(getBaseContext()).execute("LEAK_DETECTION");
	        }else if ("VALVE".equals(action)){
	            mMap.clear();
	            new syncAddMarkers(getBaseContext()).execute("VALVE");
	        }else if ("INCIDENT".equals(action)){
	            mMap.clear();
	            new syncAddMarkers(getBaseContext()).execute("INCIDENT");
	        }
	 
	    }
	 
	}

	
	/*********************************
	 ********* SET UP INFOWINDOW VIEW
	**********************************/

	class CustomInfoWindowAdapter implements InfoWindowAdapter {
        /**
         * Inflated once and reused for every marker, which is why render clears each field before
         * filling it.
         */
        private final View mContents;

        CustomInfoWindowAdapter() {
            mContents = getLayoutInflater()
                    .inflate(R.layout.hwm_custom_info_contents, null);
        }

        @Override
        public View getInfoWindow(Marker marker) {
            // Returning null keeps the default window frame and asks getInfoContents for the body.
            return null;
        }

        @Override
        public View getInfoContents(Marker marker) {
            render(marker, mContents);
            return mContents;
        }
 
        /**
         * Fills the shared layout for one marker: the title always, the snippet row hidden in
         * every branch, and the detail rows only when the marker has a helper. Rendering also
         * writes the activity's s* fields, so the last window shown leaves its values there.
         */
        private void render(Marker marker, View view) {
            String title = marker.getTitle();
            titleUi = ((TextView) view.findViewById(R.id.title));
            snippetUi = ((TextView) view.findViewById(R.id.snippet));
            snipAssetDesc = ((TextView) view.findViewById(R.id.snipAssetDesc));
            snipAssetCode = ((TextView) view.findViewById(R.id.snipAssetCode));
            snipAssetClass = ((TextView) view.findViewById(R.id.snipAssetClass));
            snipFacility = ((TextView) view.findViewById(R.id.snipFacility));
            snipLocation = ((TextView) view.findViewById(R.id.snipLocation));
            snipModelNo = ((TextView) view.findViewById(R.id.snipModelNo));
            snipSerialNo = ((TextView) view.findViewById(R.id.snipSerialNo));

            //RESET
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
 
            String snippet = marker.getSnippet();

            snippetUi.setVisibility(View.GONE);
            if ("".equals(snippet) || "null".equals(snippet)) {           
                snippetUi.setText("");
                snippetUi.setVisibility(View.GONE);
            } else {
                snippetUi.setVisibility(View.GONE);
            }

            // A marker with no helper, such as a feature marker, shows only its title, because the
            // rows were just cleared.
            hwmMarkerContentHelper CMH = contentMarkerMap.get(marker.getId());
            if (CMH != null){
                sAssetDesc = CMH.getAssetDesc();
                sAssetCode = CMH.getAssetCode();
                sAssetID = CMH.getAssetID();
                sSerialNo = CMH.getSerialNo();
                sModelNo = CMH.getModelNo();
                sFacility = CMH.getFacility();
                sLocation = CMH.getLocation();
                sAssetClass = CMH.getAssetClass();

                // Each row is shown only for a non-empty value. A null value is not equal to "",
                // so it shows as, for example, "Asset: null".
                if (!"".equals(sAssetDesc)){
                    snipAssetDesc.setVisibility(View.VISIBLE);
                    snipAssetDesc.setText("Asset: "  + sAssetDesc);
                }else{
                    snipAssetDesc.setText("");
                    snipAssetDesc.setVisibility(View.GONE);
                }
                if (!"".equals(sAssetCode)){
                    snipAssetCode.setVisibility(View.VISIBLE);
                    snipAssetCode.setText("Code: "  + sAssetCode);
                }else{
                    snipAssetCode.setText("");
                    snipAssetCode.setVisibility(View.GONE);
                }
                if (!"".equals(sAssetClass)){
                    snipAssetClass.setVisibility(View.VISIBLE);
                    snipAssetClass.setText("Class: "  + sAssetClass);
                }else{
                    snipAssetClass.setText("");
                    snipAssetClass.setVisibility(View.GONE);
                }
                if (!"".equals(sFacility)){
                    snipFacility.setVisibility(View.VISIBLE);
                    snipFacility.setText("Facility: "  + sFacility);
                }else{
                    snipFacility.setText("");
                    snipFacility.setVisibility(View.GONE);
                }
                if (!"".equals(sLocation)){
                    snipLocation.setVisibility(View.VISIBLE);
                    snipLocation.setText("Location: "  + sLocation);
                }else{
                    snipLocation.setText("");
                    snipLocation.setVisibility(View.GONE);
                }
                if (!"".equals(sModelNo)){
                    snipModelNo.setVisibility(View.VISIBLE);
                    snipModelNo.setText("Model #: "  + sModelNo);
                }else{
                    snipModelNo.setText("");
                    snipModelNo.setVisibility(View.GONE);
                }
                if (!"".equals(sSerialNo)){
                    snipSerialNo.setVisibility(View.VISIBLE);
                    snipSerialNo.setText("Serial #: "  + sSerialNo);
                }else{
                    snipSerialNo.setText("");
                    snipSerialNo.setVisibility(View.GONE);
                }

            }

        }
    }

    /**
     * Map clicks, long clicks and camera moves are registered in onMapReady but do nothing here.
     */
    public void onMapClick(LatLng point) {
    }
 
    public void onMapLongClick(LatLng point) {
    }

    
    public void onCameraChange(CameraPosition position) {
    }

    /**
     * Called by the map when it uses this object as its location source; onLocationChanged
     * forwards fixes only while this listener is set.
     */
    @Override
    public void activate(LocationSource.OnLocationChangedListener listener) {
        mListener = listener;
    }

    @Override
    public void deactivate() {
        mListener = null;
    }
    
    @Override
    public void onProviderDisabled(String provider) {
        
    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }
    
    /**
     * Prompts when either the GPS or the network provider is off. With GPS on and network off the
     * prompt still appears, even though its text mentions only GPS.
     */
    private void checkGpsEnabled(){

    	LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		boolean enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean netWorkcheck = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

		if (!enabled || !netWorkcheck) {
			        showSettingsAlert();
		}
    }
    
    
    /**
     * Settings opens the system location settings; Cancel only closes the prompt.
     */
    public void showSettingsAlert(){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
       
        // Setting Dialog Title
        alertDialog.setTitle("GPS Settings");
 
        // Setting Dialog Message
        alertDialog.setMessage("GPS is not enabled. Do you want to go to settings menu?");
 
        // On pressing Settings button
        alertDialog.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
            }
        });
 
        // on pressing cancel button
        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
            }
        });
 
        // Showing Alert Message
        alertDialog.show();
    }
    
    //ON INFO WINDOW CLICK

    public void onInfoWindowClick(Marker marker) {

        // Clears the asset fields first, so a marker without a helper leaves them empty and opens
        // no dialog.
        markerID = "";
        sAssetDesc = "";
        sAssetCode = "";
        sAssetID = "";
        sFacility = "";
        sLocation = "";
        sSerialNo = "";
        sModelNo = "";
        sAssetClassID = "";

        hwmMarkerContentHelper CMH = contentMarkerMap.get(marker.getId());
        if (CMH != null){
            sAssetDesc = CMH.getAssetDesc();
            sAssetCode = CMH.getAssetCode();
            sAssetID = CMH.getAssetID();
            sFacility = CMH.getFacility();
            sLocation = CMH.getLocation();
            sSerialNo = CMH.getSerialNo();
            sModelNo = CMH.getModelNo();
            // The helper's asset class value is stored as sAssetClassID and passed on as the class
            // id for inspections.
            sAssetClassID = CMH.getAssetClass();

            // The dialog message is the asset description prefixed with "Actions | ".
            alertDialogAssetActions(mContext, "Actions | " + sAssetDesc, sAssetID, sAssetDesc, sAssetCode, sAssetClassID);
        }


    }

    /**
     * Builds the asset action popup from its layout and wires each button. Visibility depends on
     * mode: history is hidden; PMS shows work detail and hides coordinate assignment and photo
     * capture; other modes hide work detail. The child-assets button is set by mode and then made
     * visible in both modes.
     */
    public void alertDialogAssetActions(Context mContext,
                                        String strMessage, final String AssetID, final String AssetDesc, final String assetCode, final String AssetClassID) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        SharedPreferences preferences = getSharedPreferences("login_data", MODE_PRIVATE);
        // crew_id comes from login preferences and is passed to child screens as crew_name; it is
        // null if the key was not stored.
        String crew_id = preferences.getString("crew_id", null);

        final LayoutInflater inflater = LayoutInflater.from(this);

        View view;

        view = inflater.inflate(R.layout.popup_asset_actions, null);
        final Button btnInspection = (Button) view
                .findViewById(R.id.btnInspection);
        final Button btnTakeImage = (Button) view
                .findViewById(R.id.btnTakeImage);
        final Button btnWorkDetail = (Button) view
                .findViewById(R.id.btnWorkDetail);
        final Button btnAssignCoord = (Button) view
                .findViewById(R.id.btnAssignCoord);
        final Button btnHistory = (Button) view
                .findViewById(R.id.btnHistory);
        final Button btnChildAssets = (Button) view
                .findViewById(R.id.btnChildAssets);
        btnHistory.setVisibility(View.GONE);


        if ("PMS".equals(sDashboardMode)){
            btnWorkDetail.setVisibility(View.VISIBLE);
            btnAssignCoord.setVisibility(View.GONE);
            btnTakeImage.setVisibility(View.GONE);
        }else{
            btnWorkDetail.setVisibility(View.GONE);
        }

        if ("PMS".equals(sDashboardMode)){
            btnChildAssets.setVisibility(View.VISIBLE);
        }else{
            btnChildAssets.setVisibility(View.GONE);
        }

        btnChildAssets.setVisibility(View.VISIBLE);
        // Takes the task, record and work order values from the activity fields filled by
        // onInfoWindowClick, and only the asset id from the parameters.
        btnChildAssets.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                SharedPreferences preferences = getSharedPreferences("membership_data", MODE_PRIVATE);
                String member_name = preferences.getString("member_url", null);


                SharedPreferences mtPreferences = getSharedPreferences("login_data", MODE_PRIVATE);
                String usercode = mtPreferences.getString("userCode", null);
                String member_id = mtPreferences.getString("memberID", null);
                String employee_id = mtPreferences.getString("employeeID", null);
                String user_name = mtPreferences.getString("userName", null);

                Intent intent = new Intent(getApplicationContext(), PMChildActivities.class);
                Bundle b = new Bundle();
                b.putString("dashboard_mode", "GIS");
                b.putString("task_id", sSerialNo);
                b.putString("wo_rec_id", sLocation);
                b.putString("asset_id", AssetID);
                b.putString("wo_id", sAssetCode);
                b.putString("crew_name",crew_id);

                //Add the set of extras to the intent object
                intent.putExtras(b);

                startActivity(intent);
            }
        });


        // Both branches start InspectionForm for a result, so returning from it reloads the
        // markers. PMS mode sends work-order extras; other modes send module ASSET, blank
        // work-order values and the asset class id.
        btnInspection.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                SharedPreferences preferences = getSharedPreferences("membership_data", MODE_PRIVATE);
                String member_name = preferences.getString("member_url", null);

                if ("PMS".equals(sDashboardMode)){
                    Intent intent = new Intent(getApplicationContext(), InspectionForm.class);

                    Bundle b = new Bundle();
                    b.putString("dashboard_mode", "GIS");
                    b.putString("task_id", sSerialNo);
                    b.putString("wo_rec_id", sLocation);
                    b.putString("asset_id", AssetID);
                    b.putString("wo_id", sAssetCode);
                    b.putString("crew_name",crew_id);

                    //Add the set of extras to the intent object
                    intent.putExtras(b);

                   startActivityForResult(intent, LOG_INSPECTION);


                }else{


                    Intent intent = new Intent(getApplicationContext(), InspectionForm.class);

                    Bundle b = new Bundle();
                    b.putString("dashboard_mode", "GIS");
                    b.putString("module", "ASSET");
                    b.putString("task_id", "");
                    b.putString("wo_rec_id", "");
                    b.putString("wo_id", "");
                    b.putString("asset_id", AssetID);
                    b.putString("crew_name",crew_id);
                    b.putString("asset_class_id",AssetClassID);

                    //Add the set of extras to the intent object
                    intent.putExtras(b);

                   startActivityForResult(intent, LOG_INSPECTION);

                }
            }
        });

        btnWorkDetail.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                SharedPreferences preferences = getSharedPreferences("membership_data", MODE_PRIVATE);
                String member_name = preferences.getString("member_url", null);


                SharedPreferences mtPreferences = getSharedPreferences("login_data", MODE_PRIVATE);
                String usercode = mtPreferences.getString("userCode", null);
                String member_id = mtPreferences.getString("memberID", null);
                String employee_id = mtPreferences.getString("employeeID", null);
                String user_name = mtPreferences.getString("userName", null);

                Intent intent = new Intent(getApplicationContext(), hwmPopupWebView.class);
                Bundle b = new Bundle();
                b.putString("dashboard_mode", "GIS");
                // The work order page address is the stored member_url, followed by a fixed path,
                // with sAssetCode as the wo parameter.
                b.putString("requested_job_cost_url", member_name + "hwmCMMS/hwm_wo_close.asp?mode=edit&wo=" + sAssetCode);
                intent.putExtras(b);
                startActivity(intent);
            }
        });

        // Builds IMG_<asset id>_<yyyyMMdd_HHmmss>.jpg under a folder at the external storage root,
        // creating the folder when it is missing, and hands the camera a FileProvider URI for it.
        // The file name is registered with the server before the camera starts, whether or not a
        // photo is then taken.
        btnTakeImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {

                Bundle bundle = new Bundle();
                Toast.makeText(getBaseContext(), AssetID, Toast.LENGTH_SHORT).show();
                String newfilename = "";
                String dir_path = "";
                SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss");
                Date date = new Date();
                newfilename = "IMG_" + AssetID + "_" + formatter.format(date) + ".jpg";
                dir_path = Environment.getExternalStorageDirectory() + "/HiperWeb Assets/";
                File dir = new File(dir_path);

                if(!dir.isDirectory())
                {
                    dir.mkdirs();
                }

                File f = new File(dir, newfilename);
                String tempsCapture = f.getAbsolutePath();

                // The authority is the package name plus ".profileimage.fileprovider" and must
                // match a provider declared in the manifest, or getUriForFile throws.
                imageUri = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".profileimage.fileprovider", f);

                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                bundle.putString("FileName", newfilename);
                bundle.putString("AssetID", AssetID);
                intent.putExtras(bundle);


                //HELP INDEXING
                MediaScannerConnection.scanFile(getBaseContext(), new String[] { tempsCapture }, null, new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                    }
                });

                new saveFileName(getBaseContext()).execute(AssetID, newfilename, newfilename);

                Bundle b = new Bundle();
                b.putString("asset_id", AssetID);
                // putExtras merges, so the intent carries FileName, AssetID and asset_id together.
                intent.putExtras(b);
                startActivityForResult(intent, TAKE_IMAGE);

            }
        });

        // Opens the coordinate assignment screen for this asset. It is started without a result,
        // so the map does not reload when it returns.
        btnAssignCoord.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(hwmMapActivity.this, hwmAssignAssetCoordinates.class);

                Bundle b = new Bundle();
                b.putString("asset_id", AssetID);
                b.putString("asset_desc", AssetDesc);

                //Add the set of extras to the intent object
                intent.putExtras(b);

                startActivity(intent);				}
        });

        // PMS mode opens uploads for the work order (sAssetCode, module WO); other modes open them
        // for the asset id with module hpm_asset.
        Button btnPhotoGallery = (Button) view
                .findViewById(R.id.btnPhotoGallery);
        btnPhotoGallery.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(hwmMapActivity.this, UploadActivity.class);

                Bundle b = new Bundle();
                if ("PMS".equals(sDashboardMode)){
                    b.putString("wosoid", sAssetCode);
                    b.putString("module", "WO");
                }else{
                    b.putString("wosoid", AssetID);
                    b.putString("module", "hpm_asset");
                }


                //Add the set of extras to the intent object
                intent.putExtras(b);

                startActivity(intent);				}
        });


        // The dialog is cancelable, so back or an outside tap closes it, as does Cancel.
        builder.setMessage(strMessage).setView(view)
                .setCancelable(true)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Registers an image file name with the server for an asset. The arguments are the asset id,
     * the file name and a third string; image_desc is also taken from the second argument, so the
     * description equals the file name. Like syncAddMarkers, the constructor replaces the
     * activity's mContext.
     */
    public class saveFileName extends AsyncTask<String, Void, String> {
        String results;

        public saveFileName(Context mContext) {
            hwmMapActivity.this.mContext = mContext;

        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... arg0) {
            String parent_feature_id = arg0[0];
            String image_file = arg0[1];
            String image_desc = arg0[1];

            SharedPreferences preferences = getSharedPreferences("login_data", MODE_PRIVATE);
            String memberKey = preferences.getString("memberKey", null);
            String employeeID = preferences.getString("employeeID", null);
            String user_code= preferences.getString("userCode", null);

            SharedPreferences msPreferences = getSharedPreferences("membership_data", MODE_PRIVATE);
            String WebServiceUrl = msPreferences.getString("member_url_web_services", null);

            String mStp;
            ArrayList<NameValuePair> data = new ArrayList<NameValuePair>();
            data.add(new BasicNameValuePair("member_key", memberKey));
            data.add(new BasicNameValuePair("image_file", image_file));
            data.add(new BasicNameValuePair("image_desc", image_desc));
            data.add(new BasicNameValuePair("parent_feature", "hpm_asset"));
            data.add(new BasicNameValuePair("parent_feature_id", parent_feature_id));
            data.add(new BasicNameValuePair("employee_id", employeeID));

            mStp = "";
            HttpClient client = new DefaultHttpClient();
            HttpConnectionParams.setConnectionTimeout(client.getParams(), 15000);
            HttpResponse response;
            JSONObject json = new JSONObject();

            try {
                HttpPost post = new HttpPost(WebServiceUrl + "hwServices/CISService.svc/SaveImageFilename");

                for (NameValuePair dat : data) {
                    json.put(dat.getName(), dat.getValue());
                }
                StringEntity se = new StringEntity(json.toString());

                post.setEntity(se);
                post.setHeader("Accept", "application/json");
                post.setHeader("Content-type", "application/json");

                response = client.execute(post);

                HttpEntity responseEntity = response.getEntity();
                if (responseEntity != null) {
                    mStp = RestClient.convertStreamToString(responseEntity.getContent());
                }

            } catch (JSONException e) {
                Log.e("HiperWeb", "JSON parse error: " + e.toString());
            } catch (UnsupportedEncodingException e) {
            } catch (ClientProtocolException e) {
            } catch (IOException e) {
                Log.e("HiperWeb", "HttpPost error: " + e.toString());
            }

            return mStp;
        }

        @Override
        protected void onPostExecute(String s) {

        }

    }

    /**
     * memberCity and memberState are read from login preferences in onCreate and default to "".
     */
    String memberCity;
    String memberState;
    /**
     * Set from the dashboard_mode extra in initDefaultModules. "PMS" selects the preventive
     * maintenance behaviour throughout this class; null or any other value selects the asset
     * behaviour.
     */
    String sDashboardMode;



    /**
     * Loads the facility list for the layer spinner. The request asks for "facility" data with
     * blank rec_source and town_code, and the reply array is wrapped as TownsList. onPostExecute
     * fills the spinner and stringFacilityArrayList together.
     */
    private class getFacilityList_Spinner extends AsyncTask<String, String, String> {
        Context mContext;

        ProgressDialog progressDialog;

        public getFacilityList_Spinner(Context mContext) {
            this.mContext = mContext;
        }



        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(hwmMapActivity.this, "", "Retrieving Data",
                    true);
        }

        @Override
        protected String doInBackground(String... urls) {

            String townSearch = "";


            SharedPreferences preferences = getSharedPreferences("login_data", MODE_PRIVATE);
            String memberKey = preferences.getString("memberKey", null);
            String user_code = preferences.getString("userCode", null);

            SharedPreferences msPreferences = getSharedPreferences("membership_data", MODE_PRIVATE);
            String WebServiceUrl = msPreferences.getString("member_url_web_services", null);

            String mStp;
            String member_request = "facility";
            String StirngRecSource = "";
            ArrayList<NameValuePair> data = new ArrayList<NameValuePair>();
            data.add(new BasicNameValuePair("member_key", memberKey));
            data.add(new BasicNameValuePair("member_request", member_request));
            data.add(new BasicNameValuePair("user_code", user_code));
            data.add(new BasicNameValuePair("rec_source", StirngRecSource));
            data.add(new BasicNameValuePair("town_code", townSearch));

            mStp = "";
            HttpClient client = new DefaultHttpClient();
            HttpConnectionParams.setConnectionTimeout(client.getParams(), 15000);
            HttpResponse response;
            JSONObject json = new JSONObject();

            try {
                HttpPost post = new HttpPost(WebServiceUrl + "hwServices/CISService.svc/MemberDataA");

                for (NameValuePair dat : data) {
                    json.put(dat.getName(), dat.getValue());
                }
                StringEntity se = new StringEntity(json.toString());

                post.setEntity(se);
                post.setHeader("Accept", "application/json");
                post.setHeader("Content-type", "application/json");

                response = client.execute(post);

                HttpEntity responseEntity = response.getEntity();
                if (responseEntity != null) {
                    mStp = RestClient.convertStreamToString(responseEntity.getContent());
                    // Wrapped only when a body arrived. After a caught failure or a missing body
                    // the method returns "", and onPostExecute then leaves the spinner without an
                    // adapter.
                    mStp = "{'TownsList':"	+ mStp + "}";
                }

            } catch (JSONException e) {
                Log.e("HiperWeb", "JSON parse error: " + e.toString());
            } catch (UnsupportedEncodingException e) {
            } catch (ClientProtocolException e) {
            } catch (IOException e) {
                Log.e("HiperWeb", "HttpPost error: " + e.toString());
            }



            return mStp;
        }



        @Override
        protected void onPostExecute(String file_url) {

            super.onPostExecute(file_url);

            if ("".equals(file_url)){

            }else {


                try {

                    Log.i("Read from server", file_url);
                    JSONObject jsonObject = new JSONObject(file_url);
                    JSONArray specialtyListing = jsonObject.getJSONArray("TownsList");

                    Spinner spinner = (Spinner) findViewById(R.id.layerSpinner);

                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                            mContext, android.R.layout.simple_spinner_item);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    // Prompt
                    adapter.add(new String("Select a Facility..."));
                    // Also replaces the task id list with a single blank entry, so any earlier
                    // task choices are dropped.
                    stringArrayList = new ArrayList<String>();
                    stringArrayList.add(new String(""));

                    stringFacilityArrayList = new ArrayList<String>();
                    stringFacilityArrayList.add(new String(""));
                    for (int i = 0; i < specialtyListing.length(); i++) {
                        // Codes and descriptions are added in step: return_code goes to the list
                        // and return_description2 to the adapter.
                        stringFacilityArrayList.add(specialtyListing.getJSONObject(i).getString("return_code").toString());

                        String taskcode = specialtyListing.getJSONObject(i).getString("return_description2").toString();
                        adapter.add(new String(taskcode));
                        if (taskcode == "null"){

                            break;

                        }
                    }
                    spinner.setAdapter(adapter);

                } catch (JSONException e) {

                    e.printStackTrace();

                }

            }

            // Runs in both branches, so the dialog closes even when no list arrived or parsing
            // failed.
            progressDialog.dismiss();

        }
    }
}
