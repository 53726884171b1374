/*
 * Shows assets as map markers and opens per-asset actions from their info windows. onCreate copies
 * login and service preferences into static fields, onCreateView requests the map, and onMapReady
 * wires listeners, centers on the last fix and calls initDefaultModules, which starts
 * syncAddMarkers with the intent's query ids. That task posts the filter to the MapData service,
 * draws a pin for each usable row and stores the row's details in contentMarkerMap under the
 * marker id, where the info-window adapter and onInfoWindowClick find them. Screens opened from
 * the action dialog can trigger a reload in onActivityResult, and further tasks post positions,
 * image names and task lists.
 */
package com.caltelor.assets.map;

import android.app.Activity;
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
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.FileProvider;

import com.caltelor.assets.ActivityAssetSearch;
import com.caltelor.assets.InspectionForm;
import com.caltelor.assets.PMChildActivities;
import com.caltelor.assets.R;
import com.caltelor.assets.hwmAssignAssetCoordinates;
import com.caltelor.assets.hwmNamePlateData;
import com.caltelor.assets.hwmPopupWebView;
import com.caltelor.assets.upload.UploadActivity;
import com.caltelor.assets.util.RestClient;
import com.caltelor.assets.workorders.WorkOrder_New;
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
import java.text.ParseException;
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

/**
 * Extends the platform MapFragment and registers itself for map clicks, camera moves, marker and
 * info-window taps and location updates; several of those callbacks have empty bodies, and the
 * work happens in onMapReady, syncAddMarkers and the info-window handlers.
 */
public class FragmentQueryAssets extends MapFragment implements
        GoogleMap.OnMapClickListener, GoogleMap.OnMapLongClickListener, GoogleMap.OnCameraChangeListener, LocationListener,
         LocationSource, GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener, OnMapReadyCallback {

	/**
	 * Static, so the values read in onCreate are shared by every instance and outlive this
	 * fragment; each onCreate overwrites them.
	 */
	public static String defaultModule;
	public static String memberKey;
	public static String usercode;

	/**
	 * Base address of the web services, also static; the network methods in this class read the
	 * preference again instead of using this field.
	 */
	public static String member_url_web_services;
	/**
	 * Pattern used by now(), giving a four-digit year, month and day separated by slashes.
	 */
	public static final String DATE_FORMAT_NOW = "yyyy/MM/dd";

	private TextView mTapTextView;
	private TextView mCameraTextView;

	/**
	 * Request codes handed to startActivityForResult; onActivityResult tells returning screens
	 * apart by them, and 4321 from the create-work button goes through the same RESULT_OK branch
	 * as TAKE_IMAGE.
	 */
	private final static int TAKE_IMAGE = 1;
	private final static int LOG_INSPECTION = 2;
	private static final String TAG = "HiperWeb";

	String sDashboardMode;
	private String sParentAssetCode;
	String sProjecCode;
	String sProjectDesc;
	String sTaskID;
	String sTaskFromSpinner;
	private String sWoID;
	private String sAssetClassID;
	private String sCrewId;
	private String sRecID;
	public String sCurrentCity = "";
	private ProgressDialog progressDialog;
	/**
	 * Set to 1 by the reverse-geocoding task once it has stored a position; nothing in this class
	 * sets it back.
	 */
	public int tapFlag = 0;
	/**
	 * Gate for onLocationChanged: while it is not 1 the camera jumps to the first fix outside the
	 * visible region, then it becomes 1 and later fixes leave the camera alone.
	 */
	public int intOnLoad = 0;
	/**
	 * Null until onMapReady runs; checkReady guards the traffic toggle against that, while the
	 * other users of this field assume it is set.
	 */
	private GoogleMap mMap;
	private String provider;
	private LocationManager locationManager;
	private LinearLayout action_dashboard;
	boolean isGPSEnabled = false;
	boolean isNetworkEnabled = false;
	boolean canGetLocation = false;
	/**
	 * Field initializers run before the fragment is attached, so getActivity() gives null here;
	 * the constructors of syncAddMarkers and saveFileName later assign this field, and
	 * initDefaultModules creates a syncAddMarkers whenever the intent carries extras.
	 */
	Context mContext = this.getActivity();
	MarkerOptions markerOptions;
	/**
	 * Maps a marker id to that marker's asset details. syncAddMarkers puts an entry for each
	 * marker it adds; the info-window adapter and onInfoWindowClick look markers up here and treat
	 * a missing entry as having no details.
	 */
	private HashMap<String, hwmMarkerContentHelper> contentMarkerMap = new HashMap<String, hwmMarkerContentHelper>();
	/**
	 * Callback the map hands over through activate(); onLocationChanged forwards fixes only while
	 * this is non-null, and deactivate() clears it.
	 */
	private LocationSource.OnLocationChangedListener mListener;
	LatLng latLng;
	ActionBar actionBar;

	hwmMapQueryActivity item = null;
	private HashMap<String, hwmMapQueryActivity> markers = new HashMap<String,hwmMapQueryActivity>();
	private HashMap<Integer, Marker> nMarkers = new HashMap<Integer, Marker>();
	Marker lastOpenned = null;
	Boolean blnTraffic = false;

	/**
	 * Icon decoded for the current marker row; syncAddMarkers overwrites it on every row before
	 * copying it onto a fresh bitmap.
	 */
	Bitmap mapBitmapDisplay;
	/**
	 * Mode string compared against PILOT, SR, SO and the reload cases in
	 * SendTaskQuickNotification; it decides the rec_source sent to the tracker and which marker
	 * set is reloaded afterwards.
	 */
	String action;
	String sComments;
	String service_type;
	String memberState;
	String memberCity;
	SubMenu subMenu1;
	private Spinner spinner_facility;
	private Spinner spinner_tasks;
	TextView titleUi;
	TextView snippetUi;
	TextView snipAssetDesc;
	TextView snipAssetCode;
	TextView snipAssetClass;
	TextView snipFacility;
	TextView snipLocation;
	TextView snipModelNo;
	TextView snipSerialNo;
	private Button btn_p;
	private Button btn_c;
	private Button btn_f;
	private Button btn_u;

	LinearLayout transparentbar;
	LinearLayout transparentbar2;
	/**
	 * Id of the last marker tapped in PILOT mode, sent as rec_source_ref_no;
	 * SendTaskQuickNotification sets it to "0" whenever it reports anything but OFF.
	 */
	String markerID;
	public String serviceType;

	public String tempTasks;
	/**
	 * Query ids from the launching intent, kept so that returning from an inspection reloads the
	 * same markers.
	 */
	private String sQueryIDs;
	/**
	 * Labels for the map type dialog; their positions 0 to 3 are the item indexes its click
	 * handler switches on.
	 */
	private static final CharSequence[] MAP_TYPE_ITEMS = { "Road Map",
			"Satellite", "Hybrid", "Terrain" };
	String currentpremise;
	String currentcity;
	String currentstreetnumber;
	String currentpostalcode;
	String currentstate;
	String currentcounty;
	String currentneighborhood;
	String currentaddress;
	String currentcountrycode;
	Double currentlat;
	Double currentlng;
	Marker tappedmarker;
	LatLng currentmarkerposition;
	private Uri imageUri;
	SupportMapFragment mapFragment;
	private String sFacilityID;
	private String sRecSourceNo;
	private String sTrackingID;
	/**
	 * The asset detail strings start empty and are overwritten both by onInfoWindowClick and by
	 * the info-window adapter's render, so they hold the details of whichever marker was handled
	 * last.
	 */
	private String sAssetClass = "";
	private String sLocation = "";
	private String sFacility = "";
	private String sAssetDesc = "";
	private String sAssetCode = "";
	private String sAssetID = "";
	private String sSerialNo = "";
	private String sModelNo = "";
	private String sStatus = "";
	private String sServiceTypeCode = "";
	private String sModuleCode = "";
	private String sJobReportNo = "";

	// Data Buttons
	private Button submit_san_ll;
	private Button submit_san_pu;
	private Button submit_san_other;
	private Button submit_service_request;

	String[] SavedFiles;
	File get_FILENAME_SAN_PU;
	ArrayList<String> stringArrayList;
	ArrayList<String> stringFacilityArrayList;

    String townsList = "";
	String FILENAME_SAN_PU = "XML_SAN_PU";


	/**
	 * Only the toolbar home item is handled here: it finishes the hosting activity, and every
	 * other item goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)  {

	    Boolean handled = false;
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            getActivity().finish();
	            return true;


	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}


	/**
	 * Reads the saved login values and the web service base address before any view exists;
	 * missing keys leave defaultModule, memberKey, usercode and the base address null, and state
	 * and city empty.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		 SharedPreferences pref = getActivity().getSharedPreferences("login_data",
		 Context.MODE_PRIVATE);
		 defaultModule = pref.getString("defaultModule", null); // getting
		 memberKey = pref.getString("memberKey", null); // getting
		 usercode = pref.getString("userCode", null); // getting

		 memberState = pref.getString("memberState", "");
		 memberCity = pref.getString("memberCity", "");

		 pref = getActivity().getSharedPreferences("membership_data",
		 Context.MODE_PRIVATE);
		 member_url_web_services = pref.getString("member_url_web_services",
		 null); // getting
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		
		// The map view built by MapFragment is created first and then inserted at index 0 of the
		// container from the inflated layout, so the layout's other children draw on top of the
		// map.
		View rootView = super.onCreateView(inflater, container, savedInstanceState);	
		// Inflate the layout for this fragment
        View myInflatedView = inflater.inflate(R.layout.main_fragment_activity, container, false);
		((FrameLayout) myInflatedView.findViewById(R.id.container)).addView(rootView, 0);
		
		((FragmentAssetMap) getActivity().getFragmentManager()
                .findFragmentById(R.id.container)).getMapAsync(this);
		// At this point the map has only been requested asynchronously from the fragment in
		// R.id.container, so mMap stays null until onMapReady; the provider check runs at once and
		// can show its settings dialog before the map appears.
		checkGpsEnabled();
        mTapTextView = (TextView) myInflatedView.findViewById(R.id.tap_text);
		mCameraTextView = (TextView) myInflatedView.findViewById(R.id.camera_text);
		// The layer spinner starts hidden and no other code in this class touches it.
		spinner_facility = (Spinner) myInflatedView.findViewById(R.id.layerSpinner);
		spinner_facility.setVisibility(View.GONE);
		return myInflatedView;
	}
	
	@Override
	public void onMapReady(GoogleMap googleMap) {
        // Runs once the map object exists and is where all map-dependent setup happens: listeners,
        // zoom, the my-location layer, the custom info window and the first marker load.
        mMap = googleMap;

        mMap.getUiSettings();
		mMap.getUiSettings().setZoomControlsEnabled(true);

        
		mMap.setOnMapLongClickListener(this);
		mMap.setOnCameraChangeListener(this);
		mMap.setOnMapClickListener(this);
		mMap.setOnMarkerClickListener(this);
		mMap.setOnInfoWindowClickListener(this);

		// Zoom is applied before any position is known, so the map opens at this level even when
		// no last fix exists.
		float zoomLevel = 15.0f; //This goes up to 21
		mMap.moveCamera(CameraUpdateFactory.zoomTo(zoomLevel));
		mMap.setMyLocationEnabled(true);
        // The adapter's getInfoWindow returns null, so the map keeps its default bubble frame and
        // fills it from getInfoContents.
        mMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());

		// These locals shadow the fields of the same names, so the fields isGPSEnabled and
		// isNetworkEnabled keep their false defaults.
		LocationManager locationManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);

		// getting GPS status

		boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

		// Getting LocationManager object from System Service LOCATION_SERVICE
		this.locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		// Creating a criteria object to retrieve provider
		Criteria criteria = new Criteria();
		// Getting the name of the best provider
		provider = this.locationManager.getBestProvider(criteria, false);

		// Getting Current Location
		Location location = null;

     	// An empty Criteria with enabledOnly false lets getBestProvider choose among all
     	// providers, disabled ones included; the chosen name stays in provider for onResume. The
     	// last known fix for it may be null, in which case only the zoom applies.
     	try{
         location = this.locationManager.getLastKnownLocation(provider);
     	}catch(SecurityException e){
     		// A missing permission shows a toast and leaves location null, so centering is skipped
     		// but initDefaultModules still runs.
     		Toast.makeText(getActivity(), "Sorry, application does not have permissions for location.", Toast.LENGTH_SHORT).show();
     	}
		if (location != null) {

			// Getting latitude of the current location
			double latitude = location.getLatitude();

			// Getting longitude of the current location
			double longitude = location.getLongitude();

			// Creating a LatLng object for the current location
			LatLng latLng = new LatLng(latitude, longitude);

			// Showing the current location in Google Map
			mMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));

			// Zoom in the Google Map
			mMap.animateCamera(CameraUpdateFactory.zoomTo(15));
						
		}

		// Marker loading starts only here, after the map exists, because syncAddMarkers clears and
		// draws on mMap.
		initDefaultModules();	
		
	}
	
	/**
	 * Repeats the listener wiring of onMapReady without the zoom, camera and adapter setup, and
	 * needs mMap to be set already.
	 */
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
	 * Returns false and shows a toast while onMapReady has not yet delivered the map.
	 */
	private boolean checkReady() {
		if (mMap == null) {						
			Toast.makeText(mContext, "Maps Not Ready. Please Wait.", Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	/**
	 * Takes the clicked view, which must be a CheckBox, and mirrors its checked state onto the
	 * map's traffic layer.
	 */
	public void onTrafficToggled(View checkbox) {
		if (!checkReady()) {
			return;
		}
		
		mMap.setTrafficEnabled(((CheckBox) checkbox).isChecked());
	}

	
	/**
	 * Reads the parameters the launching activity put in its intent and starts the marker load
	 * with query_ids; without extras nothing loads and the map stays empty. The legend layout is
	 * looked up on the activity and must exist there for setVisibility to succeed.
	 */
	public void initDefaultModules() {
		SharedPreferences pref = getActivity().getSharedPreferences("login_data",
				Context.MODE_PRIVATE);

		LinearLayout legend = (LinearLayout) getActivity()
				.findViewById(R.id.legendLayout);

		legend.setVisibility(View.GONE);
		Bundle extras = getActivity().getIntent().getExtras();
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

			// query_ids is passed as it came, null included, and becomes member_request_filter in
			// getMarkerData.
			new syncAddMarkers(getActivity()).execute(sQueryIDs);

		}

	}

    /**
     * Posts a MemberData request and returns the raw response body, or an empty string when there
     * is no body or the request fails. The name/value pairs are copied into one org.json object,
     * which drops any pair whose value is null instead of sending it.
     */
    public String getMemberData(String pMemberRequest, String pRecSource){
        String result = "";
        SharedPreferences settings = getActivity().getSharedPreferences("login_data", 0);
        String memberKey = settings.getString("memberKey", null);
        String userCode = settings.getString("userCode", null);
        SharedPreferences membershipSettings = getActivity().getSharedPreferences("membership_data", 0);
        String member_url = membershipSettings.getString("member_url_web_services", null);

        ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
        postParameters.add(new BasicNameValuePair("member_key", memberKey));
        postParameters.add(new BasicNameValuePair("member_request", pMemberRequest));
        postParameters.add(new BasicNameValuePair("user_code", userCode));
        postParameters.add(new BasicNameValuePair("rec_source", pRecSource));

        HttpClient client = new DefaultHttpClient();
        // Only the connection attempt is limited to 15 seconds; no read timeout is set on this
        // client.
        HttpConnectionParams.setConnectionTimeout(client.getParams(), 15000); // Timeout
        HttpResponse response;
        JSONObject json = new JSONObject();

           try {

               // The service path is appended directly to the stored base, so the base must end
               // with a slash.
               HttpPost post = new HttpPost(member_url + "hwServices/CISService.svc/MemberData");
               for (NameValuePair param : postParameters) {
                   json.put(param.getName(), param.getValue());
               }

               StringEntity se = new StringEntity(json.toString());
               post.setEntity(se);
               post.setHeader("Accept", "application/json");
               post.setHeader("Content-type", "application/json");

               response = client.execute(post);

               HttpEntity resEntity = response.getEntity();  
               if (resEntity != null) {
                   result = RestClient.convertStreamToString(resEntity.getContent());
               } 
           } catch (JSONException e) {
               Log.e(TAG, "JSON parse error: " + e.toString());
           }catch (UnsupportedEncodingException e1) {
           }catch (ClientProtocolException e) {
           }catch (IOException e) {
               Log.e(TAG, "HttpPost error: " + e.toString());
           }

        // Every failure path falls through to here with result still empty, so callers cannot tell
        // a failed request from an empty reply.
        return result;
    }

    /**
     * Same request shape as getMemberData but against MapData, with the filter value and a fixed
     * service_type_code of "0"; syncAddMarkers calls it from doInBackground and parses the
     * returned text.
     */
    public String getMarkerData(String pMemberRequest, String pMemberRequestFilter){
        String result = "";
        SharedPreferences settings = getActivity().getSharedPreferences("login_data", 0);
        String memberKey = settings.getString("memberKey", null);
        String userCode = settings.getString("userCode", null);
        SharedPreferences membershipSettings = getActivity().getSharedPreferences("membership_data", 0);
        String member_url = membershipSettings.getString("member_url_web_services", null);
        ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
        postParameters.add(new BasicNameValuePair("member_key", memberKey));
        postParameters.add(new BasicNameValuePair("member_request", pMemberRequest));
        postParameters.add(new BasicNameValuePair("member_request_filter", pMemberRequestFilter));
        postParameters.add(new BasicNameValuePair("user_code", userCode));
        postParameters.add(new BasicNameValuePair("service_type_code", "0"));

        HttpClient client = new DefaultHttpClient();
        HttpConnectionParams.setConnectionTimeout(client.getParams(), 15000); // Timeout
        HttpResponse response;
        JSONObject json = new JSONObject();


        try {

            HttpPost post = new HttpPost(member_url + "hwServices/CISService.svc/MapData");
            for (NameValuePair param : postParameters) {
                json.put(param.getName(), param.getValue());
            }

            StringEntity se = new StringEntity(json.toString());
            post.setEntity(se);
            post.setHeader("Accept", "application/json");
            post.setHeader("Content-type", "application/json");
            response = client.execute(post);

            HttpEntity resEntity = response.getEntity();  
            if (resEntity != null) {
                result = RestClient.convertStreamToString(resEntity.getContent());
            } 
        } catch (JSONException e) {
            Log.e(TAG, "JSON parse error: " + e.toString());
        }catch (UnsupportedEncodingException e1) {
        }catch (ClientProtocolException e) {
        }catch (IOException e) {
            Log.e(TAG, "HttpPost error: " + e.toString());
        }

        return result;
    }

	/**
	 * Returning true consumes the tap, which happens only when action is PILOT, after recording
	 * the marker id and opening its info window. For any other action false lets the map's default
	 * handling center on the marker and open its info window.
	 */
	@Override
	public boolean onMarkerClick(final Marker marker) {
		
		boolean handled = false;
		if ("PILOT".equals(action)) {
			markerID = "";
			markerID = marker.getId();
			marker.showInfoWindow();
			handled = true;			
			
		}		
		return handled;
	}

	/**
	 * Reports the last geocoded position to the GPSTracker service with rec_source SR, SO or, for
	 * any other action, GOOGLE, and the last tapped marker id as reference. It relies on the
	 * current* fields filled by the reverse-geocoding task; before that they are null and Latitude
	 * goes out as the text null.
	 */
	public void postDataRouteInfo(String tempTasks) {
	
		SharedPreferences settings2 = getActivity().getSharedPreferences("membership_data", 0);
		String member_url_web_services = settings2.getString("member_url_web_services", null);
		SharedPreferences membersettings = getActivity().getSharedPreferences("login_data", 0);
		String memberKey = membersettings.getString("memberKey", null);
		String memberID = membersettings.getString("memberID", null);
		String userCode = membersettings.getString("userCode", null);
		String employeeID = membersettings.getString("employeeID", null);
		String userName = membersettings.getString("userName", null);
		Boolean member_valid = membersettings.getBoolean("loginValid", true);

		ArrayList<NameValuePair> postParameters = new ArrayList<>();

		postParameters.add(new BasicNameValuePair("member_key", memberKey));
		postParameters.add(new BasicNameValuePair("user_code", userCode));
		postParameters.add(new BasicNameValuePair("Address", currentpremise));
		postParameters.add(new BasicNameValuePair("Locality", currentcity));
		postParameters.add(new BasicNameValuePair("PostalCode",currentpostalcode));
		postParameters.add(new BasicNameValuePair("StateName", currentstate));
		postParameters.add(new BasicNameValuePair("CountryCode",currentcountrycode));
		postParameters.add(new BasicNameValuePair("Latitude",String.valueOf(currentlat)));
		postParameters.add(new BasicNameValuePair("Longitude",String.valueOf(currentlng)));
		postParameters.add(new BasicNameValuePair("Northernly", ""));
		postParameters.add(new BasicNameValuePair("Easterly", ""));
		postParameters.add(new BasicNameValuePair("TaskID", tempTasks));
		postParameters.add(new BasicNameValuePair("SvcType", service_type));
		postParameters.add(new BasicNameValuePair("SOConditionCode", ""));

		if ("SR".equals(action)) {
			postParameters.add(new BasicNameValuePair("rec_source", "SR"));
		} else if ("SO".equals(action)) {
			postParameters.add(new BasicNameValuePair("rec_source", "SO"));
			
		} else {
			postParameters.add(new BasicNameValuePair("rec_source", "GOOGLE"));
		}
		postParameters.add(new BasicNameValuePair("rec_source_ref_no",markerID));
		RestClient.getInstance().sendJson(postParameters,
				member_url_web_services + "hwServices/CISService.svc/GPSTracker");

	}

	/**
	 * When the text holds a colon past its first character, only the part after the first colon is
	 * kept, minus its first and last characters: x:"42" becomes 42. Anything after a second colon
	 * is dropped, and an empty or one-character second part makes the call throw.
	 */
	public void alertDialogJobSuccess(Context context, String requested_result, String successresults) {
		if (successresults.indexOf(':') > 0) {
			  String[] parts = successresults.split(":");
			  successresults=parts[1].substring(1, parts[1].length()-1);
			  
		}	 	
		
		AlertDialog.Builder mDialog = new AlertDialog.Builder(getActivity());
		mDialog.setTitle("Requested Result");
		// Copied into a final local so the Upload handler, which runs later, can read the
		// extracted id.
		final String sresultid = successresults;
		mDialog.setMessage(requested_result)
				.setCancelable(false)
				.setPositiveButton("Home",new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Home opens the asset search screen and then finishes this
								// activity, so back does not return to the map.
								initOperationsDashboard();
								getActivity().finish();
								 
							}
						})
				.setNeutralButton("Upload",new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								
								// Upload passes the current action, service type and extracted id
								// to the asset search screen under recsource, servicetype and
								// wosoid.
								Intent mInten = new Intent(getActivity(), ActivityAssetSearch.class); 
					    		Bundle postvalues = new Bundle();
					    		
					    		postvalues.putString("recsource", action);
					    		postvalues.putString("servicetype",service_type);
					    		postvalues.putString("wosoid",sresultid.trim());
					    		mInten.putExtras(postvalues);
					    		startActivity(mInten);  
							}
						})

				.setNegativeButton("Back to Menu",new DialogInterface.OnClickListener() {
					// Back to Menu only closes the dialog; the map stays open.
					public void onClick(DialogInterface dialog, int id) {
					}
				});

		AlertDialog alert = mDialog.create();
		alert.show();
	}

	/**
	 * Same Home and Back to Menu handling as alertDialogJobSuccess, showing the message text as
	 * given.
	 */
	public void alertDialogInvalidConfigurationTasks(Context context, String action) {
		AlertDialog.Builder mDialog = new AlertDialog.Builder(getActivity());
		mDialog.setTitle("Invalid Configuration");
		mDialog.setMessage(action)
				.setCancelable(false)
				.setPositiveButton("Home",new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								 
								initOperationsDashboard();
								getActivity().finish();
								
							}
						})

				.setNegativeButton("Back to Menu",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});

		AlertDialog alert = mDialog.create();
		alert.show();
	}

	/**
	 * Non-cancelable note whose only button closes it and leaves the map as it was.
	 */
	public void alertDialogInvalidConfiguration(String action) {
		AlertDialog.Builder mDialog = new AlertDialog.Builder(getActivity());
		mDialog.setTitle("Note:");
		mDialog.setMessage(action)
				.setCancelable(false)
				.setNegativeButton("Back to Map",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});

		AlertDialog alert = mDialog.create();
		alert.show();
	}

	/**
	 * Offers the settings dialog when either the GPS or the network provider is off, so a device
	 * with only one of them enabled still sees the prompt.
	 */
	private void checkGpsEnabled() {
		LocationManager locationManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);

		// getting GPS status
		boolean isGPSEnabled = locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);

		// getting network status
		boolean isNetworkEnabled = locationManager
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

		if(!isGPSEnabled || !isNetworkEnabled)
		{
			showSettingsAlert();
		}
	}

	/**
	 * Settings opens the system location settings screen; on return only onResume runs,
	 * re-registering for updates without repeating this check.
	 */
	public void showSettingsAlert(){
	    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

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

	/**
	 * The map and provider callbacks from here down to onStatusChanged satisfy the implemented
	 * interfaces and have empty bodies.
	 */
	@Override
	public void onMapLongClick(LatLng point) {
	}


	@Override
	public void onCameraChange(CameraPosition arg0) {
	}

	@Override
	public void onMapClick(LatLng point) {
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
	 * Turns one LatLng into an address in the background, stores its parts and the coordinates in
	 * the current* fields, then shows the text and sends an ON report through
	 * SendTaskQuickNotification. Only params[0] is read.
	 */
	private class ReverseGeocodingTask_NoInfoBox extends
			AsyncTask<LatLng, Void, String> {
		private ProgressDialog progressDialog;

		Context mContext;

		public ReverseGeocodingTask_NoInfoBox(Context context) {
			super();
			mContext = context;
		}

		@Override
		protected void onPreExecute() {
			// The dialog is shown on the fragment's activity rather than mContext and is dismissed
			// in onPostExecute.
			progressDialog = ProgressDialog.show(getActivity(), "",
					"Retrieving Data", true);
		}

		// Finding address using reverse geocoding
		@Override
		protected String doInBackground(LatLng... params) {
			Geocoder geocoder = new Geocoder(mContext);
			double latitude = params[0].latitude;
			double longitude = params[0].longitude;

			List<Address> addresses = null;
			String addressText = "";

			try {
				// Asks for at most one result; an IOException leaves addresses null, the address
				// text empty and the current* address fields unchanged.
				addresses = geocoder.getFromLocation(latitude, longitude, 1);
			} catch (IOException e) {
				e.printStackTrace();

			}

			if (addresses != null && addresses.size() > 0) {
				Address address = addresses.get(0);
				// The first address line is used only when getMaxAddressLineIndex is above 0; an
				// address with a single line at index 0 gives text starting with a comma, then
				// locality and country, and a null locality or country prints as null.
				addressText = String.format("%s, %s, %s",
                        address.getMaxAddressLineIndex() > 0 ? address.getAddressLine(0) : "",
                        address.getLocality(),
                        address.getCountryName());
				// These fields feed postDataRouteInfo and SendTaskQuickNotification; they keep
				// their previous values when no address is found.
				currentcity = address.getLocality();
				currentcounty = address.getSubAdminArea();
				currentstreetnumber = address.getSubThoroughfare();
				currentneighborhood = address.getSubLocality();
				currentpremise = address.getAddressLine(0);
				currentstate = address.getAdminArea();
				currentpostalcode = address.getPostalCode();
				currentcountrycode = address.getCountryCode();
			}

			// Coordinates are stored even when geocoding found nothing, so a later report can
			// carry a fresh position next to an older or null address.
			tapFlag = 1;

			currentlat = latitude;
			currentlng = longitude;
			currentaddress = addressText;
			return addressText;
		}

		// Display address found using reverse geocoding
		@Override
		protected void onPostExecute(String addressText) {
			super.onPostExecute(addressText);

			progressDialog.dismiss();

			// Runs on the main thread, so views can be updated; markerOptions must already be set,
			// since title is called on it.
			markerOptions.title(addressText);
			mTapTextView.setText(addressText);

			// Sends task id ON, which makes SendTaskQuickNotification send ConditionCode ON and
			// sRecSourceNo as the reference.
			new SendTaskQuickNotification(getActivity()).execute("ON");

		}
	}

	// Posts the tapped location to the GPS tracker service in the background
	private class SendTaskQuickNotification extends
			AsyncTask<String, Void, String> {
		/**
		 * Its own context field, unlike syncAddMarkers, so constructing this task leaves the
		 * fragment's mContext unchanged.
		 */
		Context mContext;
		private ProgressDialog progressDialog;

		public SendTaskQuickNotification(Context context) {
			super();
			mContext = context;
		}

		// display progress dialog.
		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(getActivity(),
					"", "Sending Data", true);
		}

		/**
		 * The single parameter is the task id; OFF switches both the condition code and the
		 * reference number, and any other value counts as ON.
		 */
		protected String doInBackground(String... params) {
			String task_id = params[0];

			// The cookie sync manager is created before the request because the result is read
			// back from CookieManager at the end.
			CookieSyncManager.createInstance(mContext);
			SharedPreferences settings2 = getActivity().getSharedPreferences("membership_data", 0);
			String member_url_web_services = settings2.getString("member_url_web_services", null);
			SharedPreferences membersettings = getActivity().getSharedPreferences("login_data", 0);
			String memberKey = membersettings.getString("memberKey", null);
			String memberID = membersettings.getString("memberID", null);
			String userCode = membersettings.getString("userCode", null);
			String employeeID = membersettings.getString("employeeID", null);
			String userName = membersettings.getString("userName", null);
			Boolean member_valid = membersettings.getBoolean("loginValid", true);

			ArrayList<NameValuePair> postParameters = new ArrayList<>();
			postParameters.add(new BasicNameValuePair("member_key", memberKey));			
			postParameters.add(new BasicNameValuePair("user_code", userCode));
			postParameters.add(new BasicNameValuePair("Address", currentpremise));
			postParameters.add(new BasicNameValuePair("Locality", currentcity));
			postParameters.add(new BasicNameValuePair("PostalCode",currentpostalcode));
			postParameters.add(new BasicNameValuePair("StateName", currentstate));
			postParameters.add(new BasicNameValuePair("CountryCode",currentcountrycode));
			postParameters.add(new BasicNameValuePair("Latitude",String.valueOf(currentlat)));
			postParameters.add(new BasicNameValuePair("Longitude",String.valueOf(currentlng)));
			postParameters.add(new BasicNameValuePair("Northernly", ""));
			postParameters.add(new BasicNameValuePair("Easterly", ""));

			// comments is added for any value other than the empty string, a null sComments
			// included.
			if (!("".equals(sComments))) {
				postParameters.add(new BasicNameValuePair("comments",sComments));
			}

			postParameters.add(new BasicNameValuePair("TaskID", task_id));
			postParameters.add(new BasicNameValuePair("SvcType", service_type));
						
			if ("OFF".equals(task_id)) {

				postParameters.add(new BasicNameValuePair("ConditionCode","OFF"));
				
			} else {

				postParameters.add(new BasicNameValuePair("ConditionCode","ON"));
				
			}

			// Only an action of exactly one space maps to GOOGLE; any other value, empty or null
			// included, is sent as rec_source itself.
			if (" ".equals(action)) {
				postParameters.add(new BasicNameValuePair("rec_source","GOOGLE"));
			} else {
				postParameters.add(new BasicNameValuePair("rec_source", action));
				

			}

			if (!("".equals(sTrackingID))) {
				postParameters.add(new BasicNameValuePair("tracking_id",sTrackingID));
				
			}

			// For OFF the reference is the tapped marker id; otherwise markerID is reset to "0"
			// and sRecSourceNo is sent, so an OFF that follows an ON without a new PILOT tap sends
			// "0".
			if ("OFF".equals(task_id)) {
				postParameters.add(new BasicNameValuePair("rec_source_ref_no",markerID));
			} else {
				markerID = "0";
			postParameters.add(new BasicNameValuePair("rec_source_ref_no",sRecSourceNo));
			
				
			}

			if ((String.valueOf(currentlat)) != "") {
				RestClient.getInstance().sendJson(postParameters,
						member_url_web_services + "hwServices/CISService.svc/GPSTracker");
				
			}

			// The result is whatever CookieManager returns for RESULTS, not the reply of sendJson;
			// onPostExecute expects it to be a JSON object with rec_id and return_message.
			return CookieManager.getInstance().getCookie("RESULTS");

		}

		protected void onPostExecute(String response) {
			super.onPostExecute(response);
			progressDialog.dismiss();
			String rec_id = null;
			String return_message = null;
			// Text that is not such an object ends in the JSONException handler with
			// return_message set to ERROR, and that word is what the toast shows.
			try {
				JSONObject Json_Result = new JSONObject(response);

				rec_id = Json_Result.getString("rec_id");
				return_message = Json_Result.getString("return_message");

			} catch (JSONException e) {
				e.printStackTrace();
				return_message = "ERROR";
			}

			if ((currentpremise != "")) {
				Toast toast = Toast.makeText(mContext, return_message,Toast.LENGTH_LONG);
				toast.show();
			} else {
				Toast toast = Toast.makeText(mContext, "Please Try Again",Toast.LENGTH_LONG);
				toast.show();

			}

			// For the five listed actions the map is cleared and markers are reloaded with the
			// action name as filter; any other action leaves the map as it is.
			if ("PILOT".equals(action)) {
				mMap.clear();

				new syncAddMarkers(getActivity()).execute("PILOT");
			} else if ("BARHOLE".equals(action)) {

				mMap.clear();

				new syncAddMarkers(getActivity()).execute("BARHOLE");

			} else if ("LEAK_DETECTION".equals(action)) {

				mMap.clear();

				new syncAddMarkers(getActivity()).execute("LEAK_DETECTION");

			} else if ("VALVE".equals(action)) {

				mMap.clear();

				new syncAddMarkers(getActivity()).execute("VALVE");

			} else if ("INCIDENT".equals(action)) {

				mMap.clear();

				new syncAddMarkers(getActivity()).execute("INCIDENT");

			}

		}

	}

	/**
	 * Loads markers for the filter passed to execute and replaces everything on the map with them.
	 * The constructor assigns the fragment's mContext, so each new instance changes the context
	 * the fragment uses elsewhere.
	 */
	private class syncAddMarkers extends AsyncTask<String, Void, String> {
		private ProgressDialog progressDialog;
		Paint paint =  new Paint();
		Point locationpoint = new Point();
		String results;
		String query_ids;

		public syncAddMarkers(Context context) {
			super();
			mContext = context;
		}

		// display progress dialog.
		@Override
		protected void onPreExecute() {
			// Created with cancelable false so the user cannot dismiss it; onPostExecute dismisses
			// it on both the success and the JSON-error path.
			progressDialog = ProgressDialog.show(getActivity(),
					"", "", true, false);
		}

		protected String doInBackground(String... params) {
			String request_markers;
			query_ids = params[0];
			request_markers = query_ids;
			// The request name is fixed, so CURRENT, a facility id, an action name and query ids
			// all go out under it as member_request_filter.
			String member_request = "asset_markers_by_asset_code_ids";
			results = getMarkerData(member_request, request_markers);

			return results;

		}

		protected void onPostExecute(final String response) {
			// The map is cleared before parsing, so a failed or empty response leaves no markers
			// at all.
			mMap.clear();
			try {
				// The reply must be a JSON array; wrapping it in an object lets org.json read it
				// as the Markers key. An empty reply gives invalid JSON and lands in the
				// JSONException handler.
				JSONObject json_id_result = new JSONObject("{'Markers':"+ response + "}");

				// get the jsonArray of 'markers' -> "[]"
				JSONArray mJsonArrayMarkers = json_id_result.getJSONArray("Markers");

				LatLng latlngGPS = null;
				boolean hasBoundsPoints = false;

				LatLngBounds.Builder builder = new LatLngBounds.Builder();
				Date now = new Date();
				// Dates parse as month/day/year with no time, so they mean midnight; the cutoff
				// below keeps the current time of day, five days back.
				SimpleDateFormat dateFormat = new SimpleDateFormat("MM/d/yyyy");
				Calendar c = Calendar.getInstance();
				c.add(Calendar.DATE, -5);
				Date last5 = c.getTime();

				for (int il = 0; il < mJsonArrayMarkers.length(); il++) {

					String latitude = mJsonArrayMarkers.getJSONObject(il).getString("latitude");
                    String longitude = mJsonArrayMarkers.getJSONObject(il).getString("longitude");
                    // Only the latitude string is tested: empty, the text null, or exactly 0 skips
                    // the row, and the longitude is read unchecked.
                    if (latitude.equals("")|| "null".equals(latitude)) {

					} else {
                        if (latitude.equals("0")) {
                        } else {

                            // getDouble also accepts numeric strings. A row missing description,
                            // Locality or any other key read below throws JSONException and ends
                            // the whole loop, keeping the markers added so far but skipping the
                            // camera move.
                            latlngGPS = new LatLng(mJsonArrayMarkers.getJSONObject(il).getDouble("latitude"), mJsonArrayMarkers.getJSONObject(il).getDouble("longitude"));

                            String description = mJsonArrayMarkers.getJSONObject(il).getString("description");
                            String Locality = mJsonArrayMarkers.getJSONObject(il).getString("Locality");

                            String asset_class_name = mJsonArrayMarkers.getJSONObject(il).getString("asset_class_name");
                            String feature_class = mJsonArrayMarkers.getJSONObject(il).getString("feature_class");
                            String feature_class_id = mJsonArrayMarkers.getJSONObject(il).getString("feature_class_id");
                            String rec_source_ref_no = mJsonArrayMarkers.getJSONObject(il).getString("rec_source_ref_no");
                            String task_desc = mJsonArrayMarkers.getJSONObject(il).getString("task_desc");
                            String call_id = mJsonArrayMarkers.getJSONObject(il).getString("call_id");

                            String color_marker = mJsonArrayMarkers.getJSONObject(il).getString("icon");
                            String last_inspected_date = mJsonArrayMarkers.getJSONObject(il).getString("last_inspected_date");

                            // The icon value picks a colored pin, and any unmatched value falls
                            // back to the orange pin.
                            if ("RED".equals(color_marker)) {
                                mapBitmapDisplay = BitmapFactory.decodeResource(getResources(), R.drawable.icn_map_red_r);
                            } else if ("ORANGE".equals(color_marker)) {
                                mapBitmapDisplay = BitmapFactory.decodeResource(getResources(), R.drawable.icn_map_orange_r);

                            } else if ("GREEN".equals(color_marker)) {
                                mapBitmapDisplay = BitmapFactory.decodeResource(getResources(), R.drawable.icn_map_green_r);

                            } else if ("BLUE".equals(color_marker)) {
                                mapBitmapDisplay = BitmapFactory.decodeResource(getResources(), R.drawable.icn_map_blue_r);

                            } else {
                                mapBitmapDisplay = BitmapFactory.decodeResource(getResources(), R.drawable.icn_map_orange_r);

                            }

                            // In PMS mode the color is replaced: a CP record status wins, then
                            // status E or P, each with an assigned variant when description2 is
                            // non-empty, and anything else uses the r icons. For example
                            // rec_status other than CP, status P and an empty description2 give
                            // the plain p icon.
                            if ("PMS".equals(sDashboardMode)) {
                                String rec_status = mJsonArrayMarkers.getJSONObject(il).getString("rec_status");
                                String status = mJsonArrayMarkers.getJSONObject(il).getString("status");
                                String taskid = mJsonArrayMarkers.getJSONObject(il).getString("description2");

                                if ("CP".equals(rec_status)) {
                                    mapBitmapDisplay = BitmapFactory.decodeResource(getResources(), R.drawable.icn_map_generic_wo_completed);
                                } else if ("E".equals(status)) {
                                    if (("".equals(taskid)) || taskid == null) {
                                        mapBitmapDisplay = BitmapFactory.decodeResource(getResources(), R.drawable.icn_map_generic_wo_e);
                                    } else {
                                        mapBitmapDisplay = BitmapFactory.decodeResource(getResources(), R.drawable.icn_map_generic_wo_e_assigned);
                                    }
                                } else if ("P".equals(status)) {
                                    if (("".equals(taskid)) || taskid == null) {
                                        mapBitmapDisplay = BitmapFactory.decodeResource(getResources(), R.drawable.icn_map_generic_wo_p);
                                    } else {
                                        mapBitmapDisplay = BitmapFactory.decodeResource(getResources(), R.drawable.icn_map_generic_wo_p_assigned);
                                    }
                                } else {
                                    if (("".equals(taskid)) || taskid == null) {
                                        mapBitmapDisplay = BitmapFactory.decodeResource(getResources(), R.drawable.icn_map_generic_wo_r);
                                    } else {
                                        mapBitmapDisplay = BitmapFactory.decodeResource(getResources(), R.drawable.icn_map_generic_wo_r_assigned);
                                    }
                                }
                            }

                            // The decoded icon is copied onto a new mutable ARGB_8888 bitmap of
                            // the same size, and that copy becomes the marker icon.
                            Bitmap b = Bitmap.createBitmap(mapBitmapDisplay.getWidth(), mapBitmapDisplay.getHeight(), Bitmap.Config.ARGB_8888);
                            int letterWidth = mapBitmapDisplay.getWidth();
                            int letterHeight = mapBitmapDisplay.getHeight();

                            Point mLetterPoint = new Point();
                            paint  = hwmMapUtils.getMapTextPaintColor("P", "A");

                            paint.setTextAlign(Paint.Align.CENTER);
                            paint.setAntiAlias(true);
                            paint.setTextAlign(Paint.Align.CENTER);

                            paint.setStyle(Paint.Style.FILL_AND_STROKE);
                            paint.setStrokeWidth(2);

                            Canvas canvas = new Canvas(b);
                            canvas.drawBitmap(mapBitmapDisplay, 0, 0, null);
                            hwmMarkerContentHelper mHwmMarkerContentHelper;
                            // With the cutoff at now minus five days including the time of day, a
                            // date two days back (midnight) is after it and skipped, while one
                            // exactly five days back is at midnight, before the cutoff, and kept.
                            // An unparsable date is logged and the marker is still added.
                            if (!"".equals(last_inspected_date) && last_inspected_date != null) {
                                try {
                                    Date difference = dateFormat.parse(last_inspected_date);

                                    // skip assets inspected within the last five days
                                    if (difference.after(last5)) {
                                        continue;
                                    } else if (difference.equals(now)) {
                                        continue;
                                    }
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                            }

                            // The helper gets description, rec_source_ref_no, feature_class_id,
                            // call_id, feature_class and Locality in this order; its getters feed
                            // the info window and the action dialog, so the argument order decides
                            // which value appears where.
                            mHwmMarkerContentHelper = new hwmMarkerContentHelper("ASSETS", description, rec_source_ref_no,
                                    feature_class_id, "", "", call_id, feature_class, Locality);

                            Marker hiperweb;
                            hiperweb = mMap.addMarker(new MarkerOptions()
                                    .position(latlngGPS)
                                    .title(description)
                                    .snippet(feature_class_id)
                                    .icon(BitmapDescriptorFactory.fromBitmap(b)));


                            // Keyed by the id the map assigned, which is what the info window
                            // callbacks receive back.
                            contentMarkerMap.put(hiperweb.getId(), mHwmMarkerContentHelper);
                            builder.include(latlngGPS);
                            hasBoundsPoints = true;

                        }
					}


				}
				// Bounds come only from markers actually added, padded by 70 pixels; with a single
				// marker they collapse to that one point. This overload needs the map view to have
				// been laid out.
				if(latlngGPS != null && hasBoundsPoints) {
					LatLngBounds bounds = builder.build();
					mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 70));
				}

			} catch (JSONException e1) {
				Log.e(TAG, "JSON parse error: " + e1.toString());
			}

			progressDialog.dismiss();

		}
	}

	// Saves the captured image file name for the asset on the server
	public class saveFileName extends AsyncTask<String, Void, String> {
		String results;

		/**
		 * Like syncAddMarkers, it stores the context in the fragment's mContext rather than in a
		 * field of its own.
		 */
		public saveFileName(Context context) {
			super();
			mContext = context;
		}

		@Override
		protected void onPreExecute() {
		}

		/**
		 * Arguments are parent feature id, file name and caption, but image_file and image_desc
		 * both take the second one; the photo button passes the asset id and the generated file
		 * name twice.
		 */
		protected String doInBackground(String... params) {

			String FormName = params[0];
			String theFile = params[1];
			String caption = params[1];
			
			SharedPreferences settings2 = getActivity().getSharedPreferences("login_data", 0);
			String memberKey = settings2.getString("memberKey", null);
			String employeeID = settings2.getString("employeeID", null);
			String usercode = settings2.getString("userCode", null);
			SharedPreferences user_settings = getActivity().getSharedPreferences("membership_data", 0);
			String member_url = user_settings.getString("member_url_web_services",null);

			String result = "";
			ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
			postParameters.add(new BasicNameValuePair("member_key", memberKey));
			postParameters.add(new BasicNameValuePair("image_file", theFile));
			postParameters.add(new BasicNameValuePair("image_desc", caption));
			// parent_feature is fixed to hpm_asset, tying the name to the record identified by
			// parent_feature_id.
			postParameters.add(new BasicNameValuePair("parent_feature", "hpm_asset"));
			postParameters.add(new BasicNameValuePair("parent_feature_id", FormName));
			postParameters.add(new BasicNameValuePair("employee_id", employeeID));
			
			HttpClient client = new DefaultHttpClient();
			HttpConnectionParams.setConnectionTimeout(client.getParams(), 15000); // Timeout
			HttpResponse response;
			JSONObject json = new JSONObject();

			try {

				HttpPost post = new HttpPost(member_url + "hwServices/CISService.svc/SaveImageFilename");
				for (NameValuePair param : postParameters) {
					json.put(param.getName(), param.getValue());
				}

				StringEntity se = new StringEntity(json.toString());
				post.setEntity(se);

				// Set JSON Header and send request
				post.setHeader("Accept", "application/json");
				post.setHeader("Content-type", "application/json");

				response = client.execute(post);

				HttpEntity resEntity = response.getEntity();  
				if (resEntity != null) {
					result = RestClient.convertStreamToString(resEntity.getContent());

					return result;
				} else {

						return result;
					}

			} catch (JSONException e) {
				Log.e(TAG, "JSON parse error: " + e.toString());
			} catch (UnsupportedEncodingException e1) {
			} catch (ClientProtocolException e) {
			} catch (IOException e) {
				Log.e(TAG, "HttpPost error: " + e.toString());
			}

			return result;
		}

		/**
		 * The server reply returned from doInBackground is not acted on here.
		 */
		protected void onPostExecute(String response) {
		}
	}

	/**
	 * Clears the asset fields first, so a marker without stored details leaves them empty and
	 * opens no dialog; otherwise the details are copied and the action dialog opens.
	 */
	@Override
	public void onInfoWindowClick(Marker marker) {
		markerID = "";
		sAssetDesc = "";
		sAssetCode = "";
		sAssetID ="";
		sFacility = "";
		sLocation ="";
		sSerialNo = "";
		sModelNo = "";
		sAssetClassID = "";


		hwmMarkerContentHelper mHwmMarkerContentHelper = contentMarkerMap.get(marker.getId());

		if (mHwmMarkerContentHelper != null) {
			sAssetDesc = mHwmMarkerContentHelper.getAssetDesc();
			sAssetCode = mHwmMarkerContentHelper.getAssetCode();
			sAssetID = mHwmMarkerContentHelper.getAssetID();
			sFacility = mHwmMarkerContentHelper.getFacility();
			sLocation = mHwmMarkerContentHelper.getLocation();
			sSerialNo = mHwmMarkerContentHelper.getSerialNo();
			sModelNo = mHwmMarkerContentHelper.getModelNo();
			sAssetClassID = mHwmMarkerContentHelper.getAssetClass();

			// The dialog title is Actions | followed by the description, and the asset class
			// passed on is the helper's asset class value.
			alertDialogAssetActions(mContext, "Actions | " + sAssetDesc, sAssetID, sAssetDesc, sAssetCode, sAssetClassID);
		}
	}

	/**
	 * Builds a dialog from popup_asset_actions whose buttons each start a screen for the chosen
	 * asset, with visibility depending on whether the mode is PMS. Several listeners read the
	 * fragment's asset fields at click time, so a render of another marker while the dialog is
	 * open changes what they send.
	 */
	public void alertDialogAssetActions(Context context, final String action,
                                        final  String AssetID, final String AssetDesc, final String assetCode, final String AssetClassID) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        SharedPreferences pref_login = getActivity().getSharedPreferences("login_data", Context.MODE_PRIVATE);
        // crew_id comes from the login preferences and goes out as crew_name to the inspection and
        // child screens; it is null if never stored.
        final String crew_id = pref_login.getString("crew_id", null);

        LayoutInflater newInspection = LayoutInflater.from(getActivity());
        final View actionMap = newInspection.inflate(R.layout.popup_asset_actions, null);

		final Button btnInspection = (Button) actionMap.findViewById(R.id.btnInspection);
		final Button btnTakeImage = (Button) actionMap.findViewById(R.id.btnTakeImage);
		final Button btnWorkDetail = (Button) actionMap.findViewById(R.id.btnWorkDetail);
		final Button btnAssignCoord = (Button) actionMap.findViewById(R.id.btnAssignCoord);
		final Button btnHistory = (Button) actionMap.findViewById(R.id.btnHistory);
		final Button btnChildAssets = (Button) actionMap.findViewById(R.id.btnChildAssets);
		final Button btnCreateWork = (Button) actionMap.findViewById(R.id.btnCreateWork);

		btnCreateWork.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent mInten = new Intent(getActivity(), WorkOrder_New.class);

				Bundle postvalues = new Bundle();
				postvalues.putString("module", "ASSET");
				postvalues.putString("asset_id", AssetID);
				postvalues.putString("asset_desc", AssetDesc);
				mInten.putExtras(postvalues);
				// Request code 4321 lands in the RESULT_OK branch of onActivityResult, which
				// reloads with CURRENT or the facility id rather than the original query ids.
				startActivityForResult(mInten, 4321);

			}
		});

		btnHistory.setVisibility(View.GONE);

		// In PMS mode the work detail button is shown and the coordinate, photo and create-work
		// buttons are hidden; in other modes only work detail is hidden.
		if ("PMS".equals(sDashboardMode)) {

			btnWorkDetail.setVisibility(View.VISIBLE);
			btnAssignCoord.setVisibility(View.GONE);
			btnTakeImage.setVisibility(View.GONE);
			btnCreateWork.setVisibility(View.GONE);

		} else

			 btnWorkDetail.setVisibility(View.GONE);

		if ("PMS".equals(sDashboardMode)) {

			btnChildAssets.setVisibility(View.VISIBLE);
			
			
		} else  btnChildAssets.setVisibility(View.GONE);

		// This unconditional call leaves the child assets button visible in every mode, whatever
		// the branch above chose.
		btnChildAssets.setVisibility(View.VISIBLE);

		btnChildAssets.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final SharedPreferences settings = getActivity().getSharedPreferences("membership_data", Context.MODE_PRIVATE);
				final String member_url = settings.getString("member_url", null);

				SharedPreferences settings2 = getActivity().getSharedPreferences("login_data", Context.MODE_PRIVATE);
				String membermykey = settings2.getString("userCode", null);
				String memberID = settings2.getString("memberID", null);
				String employeeID = settings2.getString("employeeID", null);

				String userName = settings2.getString("userName", null);

				Intent mInten = new Intent(getActivity(), PMChildActivities.class);

				Bundle postvalues = new Bundle();
				postvalues.putString("dashboard_mode", "GIS");
				// The child screen gets the marker's serial number as task_id, its location as
				// wo_rec_id and its code as wo_id, read from the fields at click time.
				postvalues.putString("task_id", sSerialNo);
				postvalues.putString("wo_rec_id", sLocation);
				postvalues.putString("asset_id", AssetID);
				postvalues.putString("wo_id", sAssetCode);
				postvalues.putString("crew_name", crew_id);
				mInten.putExtras(postvalues);
				startActivity(mInten);

			}
		});

		btnInspection.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final SharedPreferences settings = getActivity().getSharedPreferences("membership_data", Context.MODE_PRIVATE);
				final String member_url = settings.getString("member_url", null);

				// PMS inspections reuse those same field-to-key mappings; other modes send empty
				// work-order keys plus module ASSET and the asset class. Both return through
				// LOG_INSPECTION, which reloads the original query.
				if ("PMS".equals(sDashboardMode)) {
					Intent mInten = new Intent(getActivity(), InspectionForm.class);

					Bundle postvalues = new Bundle();
					postvalues.putString("dashboard_mode", "GIS");
					postvalues.putString("task_id", sSerialNo);
					postvalues.putString("wo_rec_id", sLocation);
					postvalues.putString("asset_id", AssetID);
					postvalues.putString("wo_id", sAssetCode);
					postvalues.putString("crew_name", crew_id);
					mInten.putExtras(postvalues);
					startActivityForResult(mInten, LOG_INSPECTION);
				} else {

					Intent mInten = new Intent(getActivity(), InspectionForm.class);

					Bundle postvalues = new Bundle();
					postvalues.putString("dashboard_mode", "GIS");
					postvalues.putString("module", "ASSET");
					postvalues.putString("task_id", "");
					postvalues.putString("wo_rec_id", "");
					postvalues.putString("wo_id", "");
					postvalues.putString("asset_id", AssetID);
					postvalues.putString("crew_name", crew_id);
					postvalues.putString("asset_class_id", AssetClassID);
					mInten.putExtras(postvalues);
					startActivityForResult(mInten, LOG_INSPECTION);

				}

			}
		});

		btnWorkDetail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final SharedPreferences settings = getActivity().getSharedPreferences(
						"membership_data", Context.MODE_PRIVATE);
				// This reads the member_url key, not the member_url_web_services key used by the
				// service calls, and builds the work-order page address from it and the asset
				// code.
				final String member_url = settings.getString("member_url", null);

				SharedPreferences settings2 = getActivity().getSharedPreferences("login_data", Context.MODE_PRIVATE);
				String membermykey = settings2.getString("userCode", null);
				String memberID = settings2.getString("memberID", null);
				String employeeID = settings2.getString("employeeID", null);

				String userName = settings2.getString("userName", null);

				Intent mInten = new Intent(getActivity(), hwmPopupWebView.class);

				Bundle postvalues = new Bundle();
				postvalues.putString("dashboard_mode", "GIS");

				// open the HWM Template
				postvalues.putString("requested_job_cost_url",
						member_url + "hwmCMMS/"+ "hwm_wo_close.asp?mode=edit&wo="+ sAssetCode);

				mInten.putExtras(postvalues);
				startActivity(mInten);
			}
		});


		btnTakeImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {


				Bundle extras = new Bundle();

				Toast.makeText(getActivity(), AssetID, Toast.LENGTH_SHORT).show();
				String Phone_Cur_Time;
				SimpleDateFormat sdf;
				// The timestamp makes names unique per second: IMG_, the asset id, an underscore,
				// date and time digits, then .jpg.
				sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
				Phone_Cur_Time = sdf.format(new Date());

				String myfile = "IMG_"+ AssetID + "_" + Phone_Cur_Time + ".jpg";

				File path_folder;
				// Photos go to a folder under the external storage root, created together with any
				// missing parents.
				path_folder = new File(Environment.getExternalStorageDirectory() + "/HiperWeb Assets/");
				
				if (!path_folder.isDirectory()) { 
					path_folder.mkdirs();
					
				}
				
				File newfile = new File(path_folder,myfile);
				String newpath = newfile.getAbsolutePath();

				// The authority must match a FileProvider declared for the app with a path
				// covering this folder, or getUriForFile throws IllegalArgumentException.
				imageUri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".profileimage.fileprovider", newfile);
				Intent mInten = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				mInten.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

				extras.putString("FileName", myfile);
				extras.putString("AssetID", AssetID);
				mInten.putExtras(extras);

				// The scan is requested before the camera writes the file, and its completion
				// callback has an empty body.
				MediaScannerConnection.scanFile(getActivity(), new String[] {
						newpath }, null,
						new MediaScannerConnection.OnScanCompletedListener() {
							public void onScanCompleted(String path, Uri uri) {

							}
						});

				// The file name is registered on the server as soon as the camera opens, whether
				// or not a picture is later saved.
				new saveFileName(getActivity()).execute(AssetID, myfile, myfile);

				Bundle picdata = new Bundle();
				picdata.putString("asset_id", AssetID);

				// putExtras merges bundles, so the capture intent carries FileName, AssetID and
				// asset_id alongside EXTRA_OUTPUT.
				mInten.putExtras(picdata);
				startActivityForResult(mInten, TAKE_IMAGE);
			}
		});
		// Assign Coordinates
		btnAssignCoord.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent mInten = new Intent(getActivity(), hwmAssignAssetCoordinates.class);
				Bundle postvalues = new Bundle();
				postvalues.putString("asset_id", AssetID);
				postvalues.putString("asset_desc", AssetDesc);
				mInten.putExtras(postvalues);
				startActivity(mInten);
			}
		});

		// Asset Gallery - Uploader
		Button btnAssetGallery = (Button) actionMap.findViewById(R.id.btnPhotoGallery);
		btnAssetGallery.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent mInten = new Intent(getActivity(), UploadActivity.class);

				Bundle postvalues = new Bundle();
				// The uploader keys on the asset code with module WO in PMS mode, and on the asset
				// id with module hpm_asset otherwise.
				if ("PMS".equals(sDashboardMode)) {
					postvalues.putString("wosoid", sAssetCode);
					postvalues.putString("module", "WO");
				} else {
					postvalues.putString("wosoid", AssetID);
					postvalues.putString("module", "hpm_asset");
				}

				mInten.putExtras(postvalues);
				startActivity(mInten);
			}
		});

		Button btnAssetNamePlateData = (Button) actionMap.findViewById(R.id.btnNameplate);
		btnAssetNamePlateData.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent mInten = new Intent(getActivity(), hwmNamePlateData.class);

				Bundle postvalues = new Bundle();
				postvalues.putString("asset_class_id", AssetClassID);
				postvalues.putString("asset_id", AssetID);
				mInten.putExtras(postvalues);
				startActivity(mInten);
			}
		});

		// Cancel, back and a tap outside close the dialog; the action buttons start their screens
		// without dismissing it.
		alertDialogBuilder
				.setMessage(action)
				.setView(actionMap)
				.setCancelable(true)

				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}


				});

		final AlertDialog alertMap = alertDialogBuilder.create();
		alertMap.show();
	}

	/**
	 * The pre-checked position is getMapType() minus one: a normal map (type 1) checks position 0,
	 * Road Map, and a map type of none (0) gives -1, which checks nothing.
	 */
	private void showMapTypeSelectorDialog() {
		// Prepare the dialog by setting up a Builder.
		final String fDialogTitle = "Select Map Type";
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(fDialogTitle);

		// Find the current map type to pre-check the item representing the
		// current state.
		int checkItem = mMap.getMapType() - 1;

		// Add an OnClickListener to the dialog, so that the selection will be
		// handled.

		builder.setSingleChoiceItems(MAP_TYPE_ITEMS, checkItem,
				new DialogInterface.OnClickListener() {
					// Positions map to types by their labels: 1 Satellite, 2 Hybrid, 3 Terrain,
					// and 0 or anything else Road Map; choosing closes the dialog.
					public void onClick(DialogInterface dialog, int item) {
						// Perform an action depending on which item was
						// selected.
						switch (item) {
						case 1:
							mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
							break;
						case 2:
							mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
							break;
						case 3:
							mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
							break;
						default:
							mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
						}
						dialog.dismiss();
					}
				});

		AlertDialog alertDialog = builder.create();

		alertDialog.setCanceledOnTouchOutside(true);

		// Display the dialog on screen.
		alertDialog.show();
	}

	/**
	 * Reacts only to the view with id mapLayers by opening the map type dialog; clicks on other
	 * views are ignored.
	 */
	private final class ButtonsClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			if (view.getId() == R.id.mapLayers) {
				showMapTypeSelectorDialog();
			}
		}
	}

	/**
	 * Removes this listener from location updates, repeating what onPause already did.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (locationManager != null) {
			locationManager.removeUpdates(this);
		}

	}

	/**
	 * Stops updates before the superclass pause; locationManager is null until onMapReady, so
	 * before the map is ready nothing is removed.
	 */
	@Override
	public void onPause() {
		if (locationManager != null) {
			try{
				locationManager.removeUpdates(this);
			}catch(SecurityException e){
     			Toast.makeText(getActivity(), "Sorry, application does not have permissions for location.", Toast.LENGTH_SHORT).show();

			}
		}
		super.onPause();
	}

	/**
	 * locationManager and mMap are both assigned in onMapReady, so the null check covers mMap too.
	 * Updates for the chosen provider arrive at most every 400 ms and after 1 m of movement, and
	 * begin only on a resume after onMapReady.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (locationManager != null) {
			try {
				mMap.setMyLocationEnabled(true);
				locationManager.requestLocationUpdates(provider, 400, 1, this);

			} catch (SecurityException e) {
				Toast.makeText(getActivity(),
						"Sorry, application does not have permissions for location.",
						Toast.LENGTH_SHORT).show();
			}

		}

	}

	/**
	 * Stores the callback the map passes when this object serves as its location source.
	 */
	@Override
	public void activate(LocationSource.OnLocationChangedListener listener) {
		mListener = listener;
	}

	@Override
	public void deactivate() {
		mListener = null;
	}

	/**
	 * Does nothing until activate has supplied a listener. The first fix outside the visible
	 * region animates to zoom 20 on it; after that intOnLoad is 1 and this method never moves the
	 * camera again, even if the user pans away.
	 */
	@Override
	public void onLocationChanged(Location location) {

		if (mListener != null) {
			mListener.onLocationChanged(location);
			final LatLngBounds visibleBounds = mMap.getProjection().getVisibleRegion().latLngBounds;

			if (intOnLoad != 1
					&& !visibleBounds.contains((new LatLng(location.getLatitude(), location.getLongitude())))) {
				mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
						new LatLng(location.getLatitude(), location.getLongitude()),
						20));
				intOnLoad = 1;
				
			}
		}
	}

	/**
	 * Posts the service type to GetTaskByServiceType and fills taskSpinner with task descriptions,
	 * keeping the ids in stringArrayList. The returned map is always empty; the results live in
	 * the spinner and in stringArrayList.
	 */
	private Map<String, String> getServiceTasks() {
		SharedPreferences pref = getActivity().getSharedPreferences("login_data",
				Context.MODE_PRIVATE);
		String memberKey = pref.getString("memberKey", null);
		String member_url;
		SharedPreferences pref3 = getActivity().getSharedPreferences("membership_data",
				Context.MODE_PRIVATE);
		member_url = pref3.getString("member_url_web_services", null);
		ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
		postParameters.add(new BasicNameValuePair("member_key", memberKey));
		postParameters.add(new BasicNameValuePair("service_type", service_type));
		JSONObject json = new JSONObject();
		HashMap<String, String> m = new HashMap<String, String>();

		HttpClient client = new DefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(client.getParams(), 15000);
		HttpResponse response;

		try {
			HttpPost post = new HttpPost(member_url + "hwServices/CISService.svc/GetTaskByServiceType");
			for (NameValuePair param : postParameters) {
				json.put(param.getName(), param.getValue());
			}

			StringEntity se = new StringEntity(json.toString());
			post.setEntity(se);

			// Set JSON Header and send request
			post.setHeader("Accept", "application/json");
			post.setHeader("Content-type", "application/json");

			response = client.execute(post);

			HttpEntity resEntity = response.getEntity();
			if (resEntity != null) {
				String postContent = RestClient.convertStreamToString(resEntity.getContent());

				String appsettingsString = "{'ServiceRequestTasks':" + postContent + "}";

				Log.i("Read from server", appsettingsString);

				JSONObject Jobject = new JSONObject(appsettingsString);
				JSONArray Jarray = Jobject.getJSONArray("ServiceRequestTasks");

				Spinner items = (Spinner) getActivity().findViewById(R.id.taskSpinner);
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				// Position 0 is a placeholder in both lists, an empty id beside Select a Task...,
				// so spinner position i matches stringArrayList index i and the first task sits at
				// position 1.
				adapter.add("Select a Task...");

				stringArrayList = new ArrayList<String>();
				stringArrayList.add("");

				for (int i = 0; i < Jarray.length(); i++) {

					stringArrayList.add(Jarray.getJSONObject(i).getString("TaskID").toString());
					String requested_action = Jarray.getJSONObject(i).getString("TaskDesc").toString();
					adapter.add(requested_action);
					// When this check holds, the no-tasks dialog is shown and the loop stops,
					// after that description and its id were already added.
					if ((requested_action == "null")) {
						alertDialogInvalidConfigurationTasks(mContext, "There are no tasks available for this service type. Please login to HiperWeb desktop to create tasks.");

						break;

					}

				}

				items.setAdapter(adapter);

				// tempTasks, not the loaded ids, is saved under taskids in the TASK_IDS
				// preferences, replacing any earlier value.
				SharedPreferences pref2 = getActivity().getSharedPreferences("TASK_IDS", Context.MODE_PRIVATE);
				SharedPreferences.Editor E2 = pref2.edit();
				E2.putString("taskids", tempTasks);
				E2.commit();

				return m;

			} else {
				return m;
			}

		} catch (JSONException e) {
			Log.e(TAG, "JSON parse error: " + e.toString());
		} catch (UnsupportedEncodingException e1) {
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
			Log.e(TAG, "HttpPost error: " + e.toString());
		}

		return m;
	}


	/**
	 * Starts the asset search screen from mContext, which must already have been set by a
	 * syncAddMarkers or saveFileName constructor.
	 */
	public void initOperationsDashboard() {

		Intent mInten = new Intent(mContext, ActivityAssetSearch.class);

		startActivity(mInten);
	}

	/**
	 * Formats the current date with DATE_FORMAT_NOW in the default time zone and locale.
	 */
	public static String now() {

		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);
		return sdf.format(cal.getTime());

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	
		// Returning from an inspection reloads the original query whatever the result code, a
		// cancelled form included.
		if (requestCode == LOG_INSPECTION) {

			 new syncAddMarkers(getActivity()).execute(sQueryIDs);
		}

		// This applies to every request code except LOG_INSPECTION, which already reloaded above.
		// TAKE_IMAGE and 4321 reload markers here. An empty or null sFacilityID sends the filter
		// "CURRENT".
		if (resultCode == Activity.RESULT_OK && requestCode != LOG_INSPECTION) {

			 if (("".equals(sFacilityID)) || sFacilityID == null) {
			 new syncAddMarkers(getActivity()).execute("CURRENT");
			 } else {
			 new syncAddMarkers(getActivity()).execute(sFacilityID);
			 }

		}

	}

	

	// InfoWindowAdapter
    class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
                /**
                 * Inflated once and refilled for every marker, so getInfoContents always returns
                 * this same view holding the last rendered marker's data.
                 */
                private final View mContents;

                CustomInfoWindowAdapter() {
                        mContents = getActivity().getLayoutInflater().inflate(R.layout.hwm_custom_info_contents, null);
                }

                /**
                 * Returning null keeps the map's default frame and makes it ask getInfoContents
                 * for the inside.
                 */
                @Override
                public View getInfoWindow(Marker marker) {
                        return null;
                }

                @Override
                public View getInfoContents(Marker marker) {
                        render(marker, mContents);
                        return mContents;
                }

                /**
                 * Clears the detail texts, sets the title or an empty one, then shows each detail
                 * line only when its value is non-empty. It also copies the marker's details into
                 * the fragment's shared asset fields, which the action dialog's buttons read
                 * later.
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
                       
                        //defaults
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

                        // Set the display mode
                        String snippet = marker.getSnippet();
                        // Every branch below leaves the snippet line hidden, so the
                        // feature_class_id stored as the snippet never shows.
                        snippetUi.setVisibility(View.GONE);
                                if (!"".equals(snippet) && !"null".equals(snippet)) {
                                    snippetUi.setVisibility(View.GONE);
                                } else {
	                                     snippetUi.setText("");
	                                     snippetUi.setVisibility(View.GONE);
                             	}
                                  
                                // setup additional content
                                hwmMarkerContentHelper mMarkerContent = contentMarkerMap.get(marker.getId());

                                // A marker without stored details keeps the cleared texts, with
                                // each line's visibility left as the previous render set it.
                                if (mMarkerContent != null) {
                                	sAssetDesc = mMarkerContent.getAssetDesc();
                                  	sAssetCode = mMarkerContent.getAssetCode();
                                  	sAssetID = mMarkerContent.getAssetID();
                                  	sSerialNo = mMarkerContent.getSerialNo();
                                	sModelNo = mMarkerContent.getModelNo();
                                  	sFacility = mMarkerContent.getFacility();
                                	sLocation = mMarkerContent.getLocation();
                                	sAssetClass = mMarkerContent.getAssetClass();
                                  
                                	// The same rule repeats for every line: a non-empty value
                                	// shows a labelled line such as Code: followed by the code,
                                	// and an empty one hides it. A null value counts as non-empty
                                	// here and prints as null.
                                	if (!"".equals(sAssetDesc)) {
                                		snipAssetDesc.setVisibility(View.VISIBLE);                                		
                                		snipAssetDesc.setText("Asset: " + sAssetDesc);

                                	} else {
                                		snipAssetDesc.setText("");
                                		snipAssetDesc.setVisibility(View.GONE);
                                	}    
                                
                                	if (!"".equals(sAssetCode)) 
                                	{
                                    	snipAssetCode.setVisibility(View.VISIBLE);                               		
                                		snipAssetCode.setText("Code: " + sAssetCode);
                                	} else {
                                		snipAssetCode.setText("");
                                		snipAssetCode.setVisibility(View.GONE);
                                	}
                            
                                	if (!"".equals(sAssetClass)) 
                                	{
                                		snipAssetClass.setVisibility(View.VISIBLE);                                  			
                                			snipAssetClass.setText("Class: " + sAssetClass);                             
                                	} else {
                                		snipAssetClass.setText("");
                                    	snipAssetClass.setVisibility(View.GONE);  
                                	}	
                                
                                		
                                	if (!"".equals(sFacility)) 
                                	{
                                		snipFacility.setVisibility(View.VISIBLE);                                  			
                                			snipFacility.setText("Facility: " + sFacility);                             
                                	} else {
                                    	snipFacility.setText("");
                                		snipFacility.setVisibility(View.GONE);   
                                	}	
                                		
                                	if (!"".equals(sLocation)) 
                                	{
                                		snipLocation.setVisibility(View.VISIBLE);                                 			
                                			snipLocation.setText("Location: " + sLocation);                             
                                	} else {
                                		snipLocation.setText("");
                                    	snipLocation.setVisibility(View.GONE);                                		
                                	}		
                                		
                                	if (!"".equals(sModelNo)) 
                                	{
                                		snipModelNo.setVisibility(View.VISIBLE);                                		
                                			snipModelNo.setText("Model #: " + sModelNo);                              
                                	} else {
                                    	snipModelNo.setText("");
                                		snipModelNo.setVisibility(View.GONE);
                                	}	
                                		
                                			
                                	if (!"".equals(sSerialNo)) 
                                	{
                                		snipSerialNo.setVisibility(View.VISIBLE);                                 		
                                			snipSerialNo.setText("Serial #: " + sSerialNo);                              
                                	} else {
                                    	snipSerialNo.setText("");
                                		snipSerialNo.setVisibility(View.GONE);
                                	}	
                                		
                                            }
                        
                }
        }
	
}
