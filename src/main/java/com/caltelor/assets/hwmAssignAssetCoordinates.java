/*
 * Lets a signed-in user pick a new map position for one asset and send it, with its
 * reverse-geocoded address, to the member's web service. onCreate loads the stored login and
 * membership values, then requests the map asynchronously. onMapReady wires the listeners, makes
 * the activity the map's location source, centres on the last known fix and only then reads the
 * asset id and description from the launching intent. A map tap drops a marker and runs
 * ReverseGeocodingTask, which fills the shared current* address fields and asks for confirmation.
 * Confirming runs SendTaskQuickNotification, which posts those fields to the GPSTracker endpoint
 * and shows the outcome.
 */
package com.caltelor.assets;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.caltelor.assets.login.LoginActivity;
import com.caltelor.assets.map.hwmMapUtils;
import com.caltelor.assets.map.hwmMarkerContentHelper;
import com.caltelor.assets.util.RestClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import cz.msebera.android.httpclient.HttpEntity;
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
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class hwmAssignAssetCoordinates extends AppCompatActivity implements
		GoogleMap.OnMapClickListener, GoogleMap.OnMapLongClickListener, GoogleMap.OnCameraChangeListener,
		LocationListener, LocationSource, GoogleMap.OnMarkerClickListener,
		GoogleMap.OnInfoWindowClickListener, OnMapReadyCallback {

	/**
	 * Pattern used by now(): four-digit year, then two-digit month and day, separated by slashes.
	 */
	public static final String DATE_FORMAT_NOW = "yyyy/MM/dd";
	private LinearLayout action_dashboard;
	private static final String TAG = "HiperWeb";
    LinearLayout transparentbar;
    LinearLayout transparentbar2;
	
	/**
	 * Maps a Google Maps marker id to the helper object built for it by syncAddMarkers, so marker
	 * content can be looked up later from the marker alone.
	 */
	private HashMap<String, hwmMarkerContentHelper> contentMarkerMap = new HashMap<String, hwmMarkerContentHelper>();
	/**
	 * Filled from the "login_data" preferences in onCreate; being static, the value is shared by
	 * every instance of this activity.
	 */
	public static String usercode;
	public static String memberKey;
	private Uri imageUri;
	private static final int TAKE_IMAGE = 1;
	private LinearLayout llTasks;
	private Spinner spinner_tasks;
	public String sCurrentCity ="";
	String memberState;
	String memberCity;
	/**
	 * Base address for every web-service call; "hwServices/CISService.svc/" and an operation name
	 * are appended with no separator, so the stored value must end with its own slash.
	 */
	public static String member_url_web_services;
	public static String defaultModule;
	File get_FILENAME_SAN_PU;
	String sTaskID;
	String sProjecCode;
	String sProjectDesc;
	public String serviceType;
	String service_type;
	String sAssetClassID;
	String sDashboardMode;
	private String sIconMap;
	String sTaskFromSpinner;
	public String tempTasks;
	SubMenu subMenu1;
	SupportMapFragment mapFragment;
	private Button submit_service_request;
	private Button submit_san_ll;
	private Button submit_san_pu;
	private Button submit_san_other;
	String FILENAME_SAN_PU="XML_SAN_PU";
	
	ArrayList<String> stringArrayList;
	/**
	 * Set to 1 by each reverse-geocoding task when its background work finishes, whether or not an
	 * address was found.
	 */
	public int tapFlag = 0;
	
	private Button btn_p;
	private Button btn_f;
	private Button btn_u;
	private Button btn_c;
	
	TextView snippetAddress;
	TextView snippetCode;
	TextView snippetTask;
	TextView snippetCrew;
	TextView snippetUi;
	TextView titleUi;
	/**
	 * 0 until onLocationChanged has moved the camera to a fix once; the "Refresh Location" button
	 * resets it to 0 so the next fix can move the camera again.
	 */
	public int intOnLoad = 0;

	boolean isGPSEnabled = false;
	boolean isNetworkEnabled = false;
	boolean canGetLocation = false;
	String townsList = "";
	String[] SavedFiles;
	
	Marker tappedmarker;
    Bitmap mapBitmapDisplay;
    /**
     * Boxed doubles that stay null until a geocoding task runs, so String.valueOf on them yields
     * "null" in the request built by SendTaskQuickNotification.
     */
    Double currentlat, currentlng;
    String action;
    String markerID ;
    MarkerOptions markerOptions;
	/**
	 * The current* address fields below are written by the geocoding tasks on their worker thread
	 * and read later by SendTaskQuickNotification when the user confirms.
	 */
	String currentcity;
	String currentcounty;
	String currentneighborhood;
	String currentstreetnumber;
	String currentpremise;
	String currentaddress;
	String currentpostalcode;
	String currentcountrycode;
	String currentstate;

    ActionBar actionBar;
    private LocationManager locationManager;
    private String provider;
	Context mContext = this;
	hwmAssignAssetCoordinates item = null;
	/**
	 * Keyed by marker id; initGasPilotFeature stores the item field as each value.
	 */
	private HashMap<String, hwmAssignAssetCoordinates> markers = new HashMap<String, hwmAssignAssetCoordinates>();
	private HashMap<Integer, Marker> nMarkers = new HashMap<Integer, Marker>();
	
	private GoogleMap mMap;

	Marker mMarker;
    /**
     * Listener handed over by the map through activate and cleared by deactivate;
     * onLocationChanged does nothing while it is null.
     */
    private LocationSource.OnLocationChangedListener mListener;
    Marker lastOpenned = null;    
    Boolean blnTraffic = false;
	LatLng currentmarkerposition;
	LatLng latLng ;
	private TextView mTapTextView;
	private TextView mCameraTextView;

	String sComments;
	private ProgressDialog progressDialog;
	/**
	 * Asset id from the "asset_id" intent extra; it becomes rec_source_ref_no, and while it is
	 * null SendTaskQuickNotification sends no request.
	 */
	private String lAssetID;
	private String lAssetDesc;
    /**
     * Formats the current time in the default time zone with DATE_FORMAT_NOW, creating a new
     * SimpleDateFormat on each call.
     */
    public static String now() {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);
        return sdf.format(cal.getTime());
    }
	/**
	 * Runs as the last step of onMapReady, so the asset id and description are only loaded once
	 * the map exists.
	 */
	public void initDefaultModules() {
		SharedPreferences settings = getSharedPreferences("login_data", MODE_PRIVATE);
		settings.getString("defaultModule", null);

		// The default of true means a missing "loginValid" key counts as valid; only a stored
		// false logs the user out, and logout finishes this activity.
		if (settings.getBoolean("loginValid" , true) != true) {
			logout();
		}

		// With no extras, lAssetID and lAssetDesc stay null, and confirmation messages then show
		// "null" as the description.
		Bundle extras = getIntent().getExtras();

		if (extras != null) {
            lAssetID = extras.getString("asset_id");
            lAssetDesc = extras.getString("asset_desc");

		}

	}

    
    /**
     * Walks the view tree depth-first: nested ViewGroups are searched recursively and each
     * SurfaceView found gets a transparent background, while other views are left alone.
     */
    private void setMapTransparent(ViewGroup group) {
        int childCount = group.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = group.getChildAt(i);
            if (child instanceof ViewGroup) {
                setMapTransparent((ViewGroup) child);
            } else if (child instanceof SurfaceView) {
                child.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }
    
    /**
     * Requires mMap to be set. Besides the listeners that onMapReady registers, it is the only
     * shown method that registers the info-window click listener, which onInfoWindowClick depends
     * on.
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
     * Preferences are read before the layout is set; the map itself arrives later in onMapReady,
     * so every field that depends on mMap is null until then.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        this.setProgressBarVisibility(false);
		
		SharedPreferences settings = getSharedPreferences("login_data", MODE_PRIVATE);
		defaultModule = settings.getString("defaultModule", null);
		memberKey = settings.getString("memberKey", null);
		usercode = settings.getString("userCode", null);
		memberState = settings.getString("memberState", "");
		memberCity = settings.getString("memberCity", "");
		SharedPreferences membershipSettings = getSharedPreferences("membership_data", MODE_PRIVATE);
		member_url_web_services = membershipSettings.getString("member_url_web_services", null);
        setContentView(R.layout.main_assign_coordinates_map_activity);
        // This local shadows the mapFragment field, which therefore stays null.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // onMapReady is called back later on the main thread; taps and location updates cannot
        // reach the map before that.
        mapFragment.getMapAsync(this);
        // Shows the settings dialog right away when either location provider is off, even before
        // the map is ready.
        checkGpsEnabled();
        // mTapTextView is written by the geocoding tasks' onPostExecute, so it must be found here
        // before any map tap can happen.
        mTapTextView = (TextView) findViewById(R.id.tap_text);
        mCameraTextView = (TextView) findViewById(R.id.camera_text);
        ActivityCompat.invalidateOptionsMenu(this);
    }
    
    /**
     * Guards map calls made from views; it shows a short toast and returns false while getMapAsync
     * has not yet delivered the map.
     */
    private boolean checkReady() {
        if (mMap == null) {
            Toast.makeText(mContext, "Maps Not Ready. Please Wait.", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * The clicked view is cast to CheckBox, so this handler may only be attached to a CheckBox;
     * its checked state switches the traffic layer on or off.
     */
    public void onTrafficToggled(View v) {
        if (!checkReady()) {
            return;
        }
        mMap.setTrafficEnabled(((CheckBox) v).isChecked());
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

    @Override
    public void onPause() {
        // locationManager is still null if the map never became ready; otherwise updates stop
        // while paused so no fixes reach onLocationChanged in the background.
        if (locationManager != null) {
			try {
				locationManager.removeUpdates(this);
			} catch (SecurityException se) {
				Toast.makeText(this,"Sorry, application does not have permissions for location.", Toast.LENGTH_SHORT).show();
			}
		}
        super.onPause();
    }
    @Override
    public void onResume() {
        super.onResume();
        // On the first resume locationManager is still null, because onMapReady sets it, so this
        // registration only happens on later resumes. Because mMap is set before locationManager
        // in onMapReady, mMap is non-null here.
        if (locationManager != null) {
			try {
				mMap.setMyLocationEnabled(true);
				// Asks for fixes from the chosen provider at most every 400 ms and only after at
				// least 1 metre of movement; the provider may have been switched to GPS by the
				// "Refresh Location" button.
				locationManager.requestLocationUpdates(provider, 400, 1, this);
			} catch (SecurityException se) {
				Toast.makeText(this,"Sorry, application does not have permissions for location.", Toast.LENGTH_SHORT).show();
			}
        }
    }
    /**
     * Called by the map after setLocationSource(this); the listener receives the fixes that
     * onLocationChanged forwards, which drives the my-location dot.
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
     * Blocking HTTP POST, so it must run off the main thread. Each name/value pair is copied into
     * a JSON body; org.json drops a key whose value is null, so a missing memberKey simply leaves
     * "member_key" out. The result is the raw response text, or "" when no entity comes back or
     * any listed exception is caught.
     */
    public String getMemberData(String member_request, String rec_source) {
		SharedPreferences settings = getSharedPreferences("login_data", MODE_PRIVATE);
		String member_key_req = settings.getString("memberKey", null);
		String user_code = settings.getString("userCode", null);

		SharedPreferences membershipSettings = getSharedPreferences("membership_data", MODE_PRIVATE);
		member_url_web_services = membershipSettings.getString("member_url_web_services", null);
        String result = "";
        
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("member_key", member_key_req ));
		params.add(new BasicNameValuePair("member_request", member_request ));
		params.add(new BasicNameValuePair("user_code", user_code ));
		params.add(new BasicNameValuePair("rec_source", rec_source ));
		
        // http client
        HttpClient httpClient = new DefaultHttpClient();
        // Only connecting is limited to 15 000 ms; no limit is set here for reading the response.
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 15000);
        JSONObject json = new JSONObject();
		
        try {
            // Produces the base address followed by "hwServices/CISService.svc/MemberData".
            HttpPost httpPost = new HttpPost(member_url_web_services +"hwServices/CISService.svc/" + "MemberData"); 
            for (NameValuePair param:params) {
            	 json.put(param.getName(), param.getValue());
            }
			StringEntity se = new StringEntity(json.toString());
			httpPost.setEntity(se);
			httpPost.setHeader("Accept", "application/json");
			httpPost.setHeader("Content-type", "application/json");
            HttpEntity entity = httpClient.execute(httpPost).getEntity();

            // A response without a body leaves the result as "", which callers have to treat as
            // failure.
            if (entity != null) {
                result = RestClient.convertStreamToString(entity.getContent());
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
     * Same request pattern as getMemberData, with seven fields posted to the MapData operation;
     * syncAddMarkers calls it from its background step and parses the returned JSON array.
     */
    public String getMarkerData(String member_request, String member_request_filter, String service_type_code, String rec_source, String task_code) {
		SharedPreferences settings = getSharedPreferences("login_data", MODE_PRIVATE);
		String member_key = settings.getString("memberKey", null);
		String user_code = settings.getString("userCode", null);

		SharedPreferences membershipSettings = getSharedPreferences("membership_data", MODE_PRIVATE);
		member_url_web_services = membershipSettings.getString("member_url_web_services", null);
        String result = "";
        
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("member_key", member_key));
		params.add(new BasicNameValuePair("member_request", member_request));
		params.add(new BasicNameValuePair("member_request_filter",  member_request_filter));
		params.add(new BasicNameValuePair("user_code",  user_code));
		params.add(new BasicNameValuePair("service_type_code",  service_type_code));
		params.add(new BasicNameValuePair("rec_source", rec_source));
		params.add(new BasicNameValuePair("task_code", task_code));		
		
        // http client
        HttpClient httpClient = new DefaultHttpClient();
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 15000);
        JSONObject json = new JSONObject();
		
        try {
            HttpPost httpPost = new HttpPost(member_url_web_services +"hwServices/CISService.svc/" + "MapData");
            for (NameValuePair param:params) {
           	 	json.put(param.getName(), param.getValue());
            }
			StringEntity se = new StringEntity(json.toString());
			httpPost.setEntity(se);
			httpPost.setHeader("Accept", "application/json");
			httpPost.setHeader("Content-type", "application/json");
            HttpEntity entity = httpClient.execute(httpPost).getEntity();

            if (entity != null) {
                result = RestClient.convertStreamToString(entity.getContent());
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
	 * Places a pilot-icon marker at the given point, records it under its id, then
	 * reverse-geocodes the point with the task that, when done, sends the coordinate update with
	 * "ON" as the reference number and no confirmation dialog.
	 */
	private void initGasPilotFeature(LatLng latLng) {
			markerID ="";
			markerOptions = new MarkerOptions();
			markerOptions.position(latLng);
			markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.icn_map_pilot));

			if(latLng != null){
			markers.put(mMap.addMarker(markerOptions).getId(), item);
			markerID = mMap.addMarker(markerOptions).getId();
			new ReverseGeocodingTask_NoInfoBox(getBaseContext()).execute(latLng);
			}		
	}
	/**
	 * Same sequence as initGasPilotFeature but with the valve icon; the shared markerOptions field
	 * is replaced, so the geocoding task's onPostExecute titles these options.
	 */
	private void initWaterValveFeature(LatLng latLng) {
		markerID ="";
		markerOptions = new MarkerOptions();
		markerOptions.position(latLng);
		markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.icn_map_valve));

		if(latLng != null){
		markers.put(mMap.addMarker(markerOptions).getId(), item);
		markerID = mMap.addMarker(markerOptions).getId();
		new ReverseGeocodingTask_NoInfoBox(getBaseContext()).execute(latLng);
		}		
}
	/**
	 * Dialog shown with a caller-supplied message. "Back" only closes it; "Refresh Location" zooms
	 * to 20, allows the camera to jump again, switches provider to GPS and feeds the last GPS fix
	 * straight into onLocationChanged.
	 */
	public void alertDialogInvalidCredentials(String str_error_msg) {
		AlertDialog.Builder alertDialogBuilder;
		// The Material light alert theme is only used on API 21 and later; older devices get the
		// default dialog theme.
		if (android.os.Build.VERSION.SDK_INT >= 21) {
			alertDialogBuilder = new AlertDialog.Builder(hwmAssignAssetCoordinates.this,
					android.R.style.Theme_Material_Light_Dialog_Alert);
		} else {
			alertDialogBuilder = new AlertDialog.Builder(hwmAssignAssetCoordinates.this);
		}

        alertDialogBuilder.setTitle("Warning");
        
        alertDialogBuilder.setMessage(str_error_msg)
        .setCancelable(false)
                     
        .setPositiveButton("Back", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                dialog.cancel();
            }
        })
                
        .setNegativeButton("Refresh Location", new DialogInterface.OnClickListener() { 
                public void onClick(DialogInterface dialog,int id) {
                    mMap.moveCamera(CameraUpdateFactory.zoomTo( 20.0f )) ;
                   
                    mMap.setMyLocationEnabled(true);
		    		intOnLoad = 0;
		    		 // Overwrites the provider chosen in onMapReady, so later onResume calls
		    		 // register for GPS updates.
		    		 provider = LocationManager.GPS_PROVIDER;
						Location location = null;
				    	try {
				    		location = locationManager.getLastKnownLocation(provider);
				    	} catch (SecurityException se) {
				    		Toast.makeText(hwmAssignAssetCoordinates.this,"Sorry, application does not have permissions for location.", Toast.LENGTH_SHORT).show();
				    	}

		    	        if (location != null) {
		    	        	onLocationChanged(location);
		    	        }
        		    dialog.cancel();
                    
               }
        })
        ;
        
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
	}
	/**
	 * strRecID must be non-null because indexOf is called on it. "Home" finishes the activity;
	 * "Upload" and "Back to Menu" have empty handlers, so clicking them only closes the dialog.
	 */
	public void alertDialogJobSuccess(Context context , String str_error_msg,String strRecID) {
		if (strRecID.indexOf(':') > 0){
		String[] code = strRecID.split(":");
		code[1].substring(1,code[1].length()-1);
		}

		AlertDialog.Builder alertDialogBuilder;
		if (android.os.Build.VERSION.SDK_INT >= 21) {
			alertDialogBuilder = new AlertDialog.Builder(hwmAssignAssetCoordinates.this,
					android.R.style.Theme_Material_Light_Dialog_Alert);
		} else {
			alertDialogBuilder = new AlertDialog.Builder(hwmAssignAssetCoordinates.this);
		}

        alertDialogBuilder.setTitle("Requested Result");
        
        alertDialogBuilder.setMessage(str_error_msg)
        .setCancelable(false)
                     
        .setPositiveButton("Home", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                finish();
            }
        })   
        .setNeutralButton("Upload", new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int id) {
        		
        	}
        })  
        .setNegativeButton("Back to Menu", new DialogInterface.OnClickListener() { 
                public void onClick(DialogInterface dialog,int id) {
                    
               }
        })
        ;
        
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
	}
	/**
	 * Used by ReverseGeocodingTask when no address text was produced. The builder uses the
	 * activity itself, not the context argument. "Home" finishes; "Back to Menu" only closes the
	 * dialog.
	 */
	public void alertDialogInvalidConfigurationTasks(Context context,String str_error_msg) {
		AlertDialog.Builder alertDialogBuilder;
		if (android.os.Build.VERSION.SDK_INT >= 21) {
			alertDialogBuilder = new AlertDialog.Builder(hwmAssignAssetCoordinates.this,
					android.R.style.Theme_Material_Light_Dialog_Alert);
		} else {
			alertDialogBuilder = new AlertDialog.Builder(hwmAssignAssetCoordinates.this);
		}

        alertDialogBuilder.setTitle("Invalid Configuration");
        
        alertDialogBuilder.setMessage(str_error_msg)
        .setCancelable(false)
                     
        .setPositiveButton("Home", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                finish();
            }
        })
                
        .setNegativeButton("Back to Menu", new DialogInterface.OnClickListener() { 
                public void onClick(DialogInterface dialog,int id) {
                    
               }
        })
        ;
        
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
	}
	/**
	 * Single-button, non-cancelable notice; "Back to Map" just closes it.
	 */
	public void alertDialogInvalidConfiguration(String str_error_msg) {
		AlertDialog.Builder alertDialogBuilder;
		if (android.os.Build.VERSION.SDK_INT >= 21) {
			alertDialogBuilder = new AlertDialog.Builder(hwmAssignAssetCoordinates.this,
					android.R.style.Theme_Material_Light_Dialog_Alert);
		} else {
			alertDialogBuilder = new AlertDialog.Builder(hwmAssignAssetCoordinates.this);
		}

        alertDialogBuilder.setTitle("Note:");
        
        alertDialogBuilder.setMessage(str_error_msg)
        .setCancelable(false)
                
        .setNegativeButton("Back to Map", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                    
            }
        })       
        ;
        
        
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
	}
	

	
	/**
	 * The Up/home item is consumed in every case and finishes the activity unless service_type
	 * equals "SANITATION"; because the constant is compared against the field, a null service_type
	 * also finishes.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case android.R.id.home:
	    	if (!"SANITATION".equals(service_type)) {
	    		finish();	
	    	}
	    	
	        return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
	    return true;
	}
	

    /**
     * Shows the settings alert when either the GPS or the network provider is off. For example,
     * GPS on with network off still shows it, even though its text mentions only GPS.
     */
    private void checkGpsEnabled(){
    	LocationManager service = (LocationManager) getSystemService(LOCATION_SERVICE);
    	boolean enabledGPS = service.isProviderEnabled(LocationManager.GPS_PROVIDER);
    	boolean enabledWiFi = service.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    	
    	if (!enabledGPS || !enabledWiFi) {
    		showSettingsAlert();
    	} 

    }  
    /**
     * Cancelable dialog: "Settings" opens the system location settings without closing this
     * activity, and "Cancel" dismisses.
     */
    public void showSettingsAlert(){
    	   AlertDialog.Builder alertDialogBuilder;
   		if (android.os.Build.VERSION.SDK_INT >= 21) {
   			alertDialogBuilder = new AlertDialog.Builder(hwmAssignAssetCoordinates.this,
   					android.R.style.Theme_Material_Light_Dialog_Alert);
   		} else {
   			alertDialogBuilder = new AlertDialog.Builder(hwmAssignAssetCoordinates.this);
   		}
        alertDialogBuilder.setTitle("GPS Settings");
        alertDialogBuilder.setMessage("GPS is not enabled. Do you want to go to settings menu?");

        
        alertDialogBuilder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int which) {
                	Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                	startActivity(intent);
                }
        });
        
        alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                }
        });
        
        alertDialogBuilder.show();
 }

	/**
	 * Forwards every fix to the map while it is the active source, then moves the camera at zoom
	 * 20 only if the fix lies outside the visible area and no jump has happened yet. A fix already
	 * on screen leaves intOnLoad at 0, so a later fix outside the view still triggers the single
	 * jump.
	 */
	@Override
	public void onLocationChanged(Location location) {
		if (mListener != null) {
			mListener.onLocationChanged(location);
			LatLngBounds bounds = mMap.getProjection().getVisibleRegion().latLngBounds;
			if (!(intOnLoad == 1) && !bounds.contains(new LatLng(location.getLatitude(), location.getLongitude()))) {
				mMap.animateCamera(CameraUpdateFactory
						.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 20));
				intOnLoad = 1;
			}
		}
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
 * Background POST of an image record to "SaveImageFilename". The caller passes the feature id
 * first and the file name second; the constructor replaces the activity's mContext with the given
 * context.
 */
public class saveFileName extends AsyncTask<String, Void, String> {
	String results;
    public saveFileName(Context mContext) {
        hwmAssignAssetCoordinates.this.mContext = mContext;
    }
    @Override
	protected void onPreExecute() {

	}
    protected String doInBackground(String... filename) {
    	String featureID = filename[0];
		String imageFileName = filename[1];
    	// The second argument is used both as the file name and as its description.
    	String imageDescription = filename[1];
		SharedPreferences settings = getSharedPreferences("login_data", MODE_PRIVATE);
		String member_key_req = settings.getString("memberKey", null);
		String sEmployeeID = settings.getString("employeeID", null);
		settings.getString("userCode", null);
		SharedPreferences membershipSettings = getSharedPreferences("membership_data", MODE_PRIVATE);
		String member_url_web_services = membershipSettings.getString("member_url_web_services", null);
		String result = "";

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("member_key", member_key_req ));
		params.add(new BasicNameValuePair("image_file", imageFileName ));
		params.add(new BasicNameValuePair("image_desc", imageDescription ));
		// Every image saved through this task is linked to the fixed parent feature "hpm_asset"
		// and to the id given as the first argument.
		params.add(new BasicNameValuePair("parent_feature", "hpm_asset" ));
		params.add(new BasicNameValuePair("parent_feature_id", featureID ));
		params.add(new BasicNameValuePair("employee_id", sEmployeeID ));
		
        // http client
        HttpClient httpClient = new DefaultHttpClient();
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 15000);
        JSONObject json = new JSONObject();
		
	    try {
	        HttpPost httpPost = new HttpPost(member_url_web_services + "hwServices/CISService.svc/" + "SaveImageFilename");
	        for (NameValuePair param:params) {
	        	 json.put(param.getName(), param.getValue());
	        }
			StringEntity se = new StringEntity(json.toString());
			httpPost.setEntity(se);
			httpPost.setHeader("Accept", "application/json");
			httpPost.setHeader("Content-type", "application/json");
	        HttpEntity entity = httpClient.execute(httpPost).getEntity();

	        // The response text is returned to onPostExecute, which does nothing with it; failures
	        // only reach the log.
	        if (entity != null) {
	            result = RestClient.convertStreamToString(entity.getContent());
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

    @Override
	protected void onPostExecute(String result) {
    }
}
    /**
     * Each tap wipes every marker on the map, including those drawn by syncAddMarkers, then
     * centres on the tapped point and starts reverse geocoding. markerOptions is read again by
     * that task's onPostExecute, so it must not be replaced before the task finishes.
     */
    @Override
    public void onMapClick(LatLng latLng) {
    	this.latLng=latLng;
    	mMap.clear();
    	mMap.animateCamera(CameraUpdateFactory.newLatLng(this.latLng));
        markerOptions = new MarkerOptions();

        // Tap on Map to create a marker.
        markerOptions.position(this.latLng);
        
        // This first marker has no title yet; once geocoding ends, onPostExecute adds a second
        // marker from the same options with the address as title.
        Marker marker = mMap.addMarker(markerOptions);
        marker.showInfoWindow();
        
        ReverseGeocodingTask geocodingTask = new ReverseGeocodingTask(getBaseContext());
        geocodingTask.execute(this.latLng);
    }

	/**
	 * Confirmation dialog. "Yes" starts SendTaskQuickNotification with the given reference, which
	 * sends whatever current* address and coordinates the last geocoding left behind; "No, Back to
	 * Map" just cancels.
	 */
	public void alertDialogCreateMarker(String message, final String rec_source_ref_no) {
		AlertDialog.Builder alertDialogBuilder;
		if (android.os.Build.VERSION.SDK_INT >= 21) {
			alertDialogBuilder = new AlertDialog.Builder(hwmAssignAssetCoordinates.this,
					android.R.style.Theme_Material_Light_Dialog_Alert);
		} else {
			alertDialogBuilder = new AlertDialog.Builder(hwmAssignAssetCoordinates.this);
		}

		alertDialogBuilder.setTitle("Update Asset Coordinates?");

		alertDialogBuilder.setMessage(message);

		alertDialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog,int which) {
				SendTaskQuickNotification SendTaskQuickNotification = new SendTaskQuickNotification(getBaseContext());
				SendTaskQuickNotification.execute(rec_source_ref_no);
			}
		});


		alertDialogBuilder.setNegativeButton("No, Back to Map", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		alertDialogBuilder.show();
	}
    
	/**
	 * Returning false keeps the map's default marker-click behaviour of centring on the marker and
	 * opening its info window.
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {
		return false;
	}
    @Override
    public void onMapLongClick(LatLng point) {
    }

    @Override
    public void onCameraChange(CameraPosition position) {
    }

	/**
	 * Fires only if the info-window listener has been registered, which setUpMap does. The marker
	 * title, set from the geocoded address, is used as the place name in the prompt.
	 */
	@Override
	public void onInfoWindowClick(Marker marker) {
		String strAddress = marker.getTitle();
		alertDialogCreateMarker("Update the asset coordinates for " + lAssetDesc + " at "
				+ strAddress,
				lAssetID);
	}
    
    /**
     * Reverse-geocodes one tapped point off the main thread while a modal progress dialog is
     * shown, stores the address parts in the activity's current* fields, then adds the titled
     * marker and asks for confirmation.
     */
    private class ReverseGeocodingTask extends AsyncTask<LatLng, Void, String> {
    	ProgressDialog progressDialog;
    	Context mContext;

        public ReverseGeocodingTask(Context context) {
            super();
            mContext = context;
        }
        
        @Override
    	protected void onPreExecute() {
    		//show dialog of progress
    		progressDialog = ProgressDialog.show(hwmAssignAssetCoordinates.this, "", "Retrieving Data", true);
    	}
        
        // Finding address using reverse geocoding
        @Override
        protected String doInBackground(LatLng... params) {
        	hwmAssignAssetCoordinates.this.setProgressBarVisibility(true);
            Geocoder geocoder = new Geocoder(mContext);
            double latitude = params[0].latitude;
            double longitude = params[0].longitude;

            List<Address> addresses = null;
            String addressText="";
            
            try {
                // Asks for at most one address; an IOException, such as from a missing network, is
                // treated the same as finding no address.
                addresses = geocoder.getFromLocation(latitude, longitude,1);
            } 
            catch (IOException e) {
                e.printStackTrace();
            	addresses = null;
            }
            
            if(addresses != null && addresses.size() > 0 ){
                Address address = addresses.get(0);
                
                // The first address line is used only when getMaxAddressLineIndex is above 0. For
                // example, with max index 0, locality "X" and country "Y", the text is ", X, Y"; a
                // null locality prints as "null".
                addressText = String.format("%s, %s, %s",
                address.getMaxAddressLineIndex() > 0 ? address.getAddressLine(0) : "",
                address.getLocality(),
                address.getCountryName());
                // Get the address properties
                address.getLocality();
                currentcity = address.getLocality();
                currentcounty = address.getSubAdminArea();
                currentstreetnumber = address.getSubThoroughfare();
                currentneighborhood = address.getSubLocality();
                currentpremise = address.getAddressLine(0);
                currentstate = address.getAdminArea();
                currentpostalcode = address.getPostalCode();
                currentcountrycode = address.getCountryCode();
            } else {
				// Fallback when the platform geocoder gives nothing. The street number goes into a
				// local that only feeds currentpremise, so the currentstreetnumber field and
				// currentneighborhood keep their earlier values.
				ReverseGeocodingResult reverseGeoCodingResult = ReverseGeocodingHelperV2.getGeocodingResult(mContext, latitude,longitude);
				currentcity = reverseGeoCodingResult.getCurrentCity();
				currentcounty = reverseGeoCodingResult.getCurrentCounty();
				String currentstreetnumber = reverseGeoCodingResult.getStreetNo();
				String currentstreetname = reverseGeoCodingResult.getStreetName();
				currentpremise = currentstreetnumber + " " + currentstreetname;
				currentstate = reverseGeoCodingResult.getState();
				currentpostalcode = reverseGeoCodingResult.getPostalCode();
				currentcountrycode = reverseGeoCodingResult.getCountry();
				// String.format never returns null, so a null street name from this fallback is
				// the only way onPostExecute receives null and shows the "Address was not found"
				// dialog.
				addressText = reverseGeoCodingResult.getStreetName();
			}

            // Runs on both branches, so the tapped coordinates are always recorded even when no
            // address was found.
            tapFlag = 1;
            currentlat = latitude;
            currentlng = longitude;
            currentaddress = addressText;
            hwmAssignAssetCoordinates.this.setProgressBarVisibility(false);
            return addressText;
            
        }
        /**
         * Runs on the main thread. It dismisses the progress dialog, titles the shared
         * markerOptions, adds the marker and immediately asks whether to update the asset's
         * coordinates.
         */
        @Override
        protected void onPostExecute(String addressText) {
            super.onPostExecute(addressText);
            progressDialog.dismiss();
            if(addressText == null){
            	alertDialogInvalidConfigurationTasks(mContext, "Address was not found. Please try again.");
            } else {
                markerOptions.title(addressText);
            	mTapTextView.setText(addressText);
                mMap.addMarker(markerOptions);
				alertDialogCreateMarker("Update the asset coordinates for " + lAssetDesc + ".",
						lAssetID);
            }
        }
    }

	/**
	 * Variant used by the feature-placing methods. It has no fallback lookup, so on failure the
	 * address text is "" and the current* address fields keep their previous values, while the
	 * coordinates are still updated.
	 */
	private class ReverseGeocodingTask_NoInfoBox extends AsyncTask<LatLng, Void, String> {
		ProgressDialog progressDialog;
		Context mContext;
		
		public ReverseGeocodingTask_NoInfoBox(Context context) {
			super();
			mContext = context;
		}
		
		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(hwmAssignAssetCoordinates.this, "", "Retrieving Data", true);
		}
		@Override
		protected String doInBackground(LatLng... params) {
			hwmAssignAssetCoordinates.this.setProgressBarVisibility(true);
			Geocoder geocoder = new Geocoder(mContext);
			double latitude = params[0].latitude;
			double longitude = params[0].longitude;
			
			List<Address> addresses = null;
			String addressText="";
			
			try {
				addresses = geocoder.getFromLocation(latitude, longitude,1);
			} 
			catch (IOException e) {
				e.printStackTrace();
			}
			
			if(addresses != null && addresses.size() > 0 ){
				Address address = addresses.get(0);
				
				addressText = String.format("%s, %s, %s",
				address.getMaxAddressLineIndex() > 0 ? address.getAddressLine(0) : "",
				address.getLocality(),
				address.getCountryName());

				address.getLocality();
				currentcity = address.getLocality();
				currentcounty = address.getSubAdminArea();
				currentstreetnumber = address.getSubThoroughfare();
				currentneighborhood = address.getSubLocality();
				currentpremise = address.getAddressLine(0);
				currentstate = address.getAdminArea();
				currentpostalcode = address.getPostalCode();
				currentcountrycode = address.getCountryCode();
			}

			tapFlag = 1;
			currentlat = latitude;
			currentlng = longitude;
			currentaddress = addressText;
			hwmAssignAssetCoordinates.this.setProgressBarVisibility(false);
			return addressText;
		}
		@Override
		protected void onPostExecute(String addressText) {
			super.onPostExecute(addressText);
			progressDialog.dismiss();
			// Unlike ReverseGeocodingTask, no marker is added and no confirmation is asked: the
			// update is sent at once with "ON" as the reference number.
			markerOptions.title(addressText);
			mTapTextView.setText(addressText);
			SendTaskQuickNotification SendTaskQuickNotification = new SendTaskQuickNotification(getBaseContext());
			SendTaskQuickNotification.execute("ON");
		}
	}
	/**
	 * Variant that only refreshes the current* fields and coordinates and dismisses its progress
	 * dialog, without touching markers or sending anything.
	 */
	private class ReverseGeocodingTaskNoMarker extends AsyncTask<LatLng, Void, String> {
		ProgressDialog progressDialog;
		Context mContext;
		
		public ReverseGeocodingTaskNoMarker(Context context) {
			super();
			mContext = context;
		}
		
		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(hwmAssignAssetCoordinates.this, "", "Retrieving Data", true);
		}
		@Override
		protected String doInBackground(LatLng... params) {
			hwmAssignAssetCoordinates.this.setProgressBarVisibility(true);
			Geocoder geocoder = new Geocoder(mContext);
			double latitude = params[0].latitude;
			double longitude = params[0].longitude;
			
			List<Address> addresses = null;
			String addressText="";
			
			try {
				addresses = geocoder.getFromLocation(latitude, longitude,1);
			} 
			catch (IOException e) {
				e.printStackTrace();
			}
			
			if(addresses != null && addresses.size() > 0 ){
				Address address = addresses.get(0);
				
				addressText = String.format("%s, %s, %s",
				address.getMaxAddressLineIndex() > 0 ? address.getAddressLine(0) : "",
				address.getLocality(),
				address.getCountryName());
				// Get the address properties
				address.getLocality();
				currentcity = address.getLocality();
				currentcounty = address.getSubAdminArea();
				currentstreetnumber = address.getSubThoroughfare();
				currentneighborhood = address.getSubLocality();
				currentpremise = address.getAddressLine(0);
				currentstate = address.getAdminArea();
				currentpostalcode = address.getPostalCode();
				currentcountrycode = address.getCountryCode();
			}

			tapFlag = 1;
			currentlat = latitude;
			currentlng = longitude;
			currentaddress = addressText;
			hwmAssignAssetCoordinates.this.setProgressBarVisibility(false);
			return addressText;
		}
		@Override
		protected void onPostExecute(String addressText) {
			super.onPostExecute(addressText);
			progressDialog.dismiss();
		}
	}

    /**
     * Any result for request code 100 logs out, whatever the result code or data.
     */
    protected void onActivityResult (int requestCode, int resultCode, Intent data){
    	
        if(requestCode==100){
        	logout();
        }
    }

    /**
     * Sets result 100 for whoever started this activity, wipes cookies and both preference files,
     * then returns to the login screen.
     */
    public void logout(){
    	setResult(100);
		SharedPreferences settings = getSharedPreferences("login_data", MODE_PRIVATE);
		SharedPreferences.Editor editor_log = settings.edit();
        
        CookieSyncManager.createInstance(this);
        CookieManager.getInstance().removeAllCookie();
        CookieManager.getInstance().removeAllCookie();
         
		editor_log.remove("memberKey"); // Clearing memberKey
		editor_log.remove("memberID"); // Clearing memberID
		editor_log.remove("employeeID"); // Clearing employeeID
		editor_log.remove("userCode"); // Clearing userCode
		editor_log.remove("userName"); // Clearing userName
		editor_log.remove("loginValid"); // Clearing loginValid
		// An editor's clear is applied before its removals at commit, so every key in "login_data"
		// is deleted, not just the ones listed; commit writes synchronously.
		editor_log.clear();
		editor_log.commit();
		
		SharedPreferences membershipSettings = getSharedPreferences("membership_data", MODE_PRIVATE);
		SharedPreferences.Editor editor_member = membershipSettings.edit();
		editor_member.remove("member_url"); // Clearing member_url
		editor_member.remove("member_url_inspections"); // Clearing member_url_inspections
		editor_member.remove("member_url_executive"); // Clearing member_url_executive
		editor_member.remove("member_url_web_services"); // Clearing member_url_web_services
		editor_member.remove("userName"); // Clearing userName
		editor_member.remove("membershipValid"); // Clearing membershipValid
		// As with the login data, clear removes every key in "membership_data", including the
		// web-service base address.
		editor_member.clear();
		editor_member.commit();
		
		logoutintent();
    }
    
    /**
     * FLAG_ACTIVITY_CLEAR_TOP drops the activities above an existing LoginActivity instance, and
     * finish removes this one as well.
     */
    public void logoutintent(){

        
        Intent intent = new Intent(mContext, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	startActivity(intent);
        finish();
        return;
    }


    /**
     * Loads active asset markers in the background and draws them in onPostExecute. The string
     * passed to execute selects the style: "PILOT" or "ASSET" gives plain titled icons, anything
     * else gives icons with a text label. The constructor replaces the activity's mContext.
     */
    private class syncAddMarkers extends AsyncTask<String, Void, String> {
    	public syncAddMarkers(Context context) {
			hwmAssignAssetCoordinates.this.mContext = context;
		}
		String markerrequest;
		String results;
		ProgressDialog progressDialog;
		Paint paint = new Paint();
		Point screenPixelLocation = new Point();
    	int mTextSize = 23;
    	String markerTitle = "";
    	String lTaskDesc = "";
    	String lTaskCode = "";
    	String lPriorityLevel = "";
    	String lCode = "";
    	String lTask = "";
    	String lDesc = "";
    	String lServiceType = "";
    	String lRecStatus = "";
    	String lCrew = "";
    	String sStatus = "";
    	@Override
    	protected void onPreExecute() {
    		progressDialog = ProgressDialog.show(hwmAssignAssetCoordinates.this, "", "", true, false);
    	}
        @Override
        protected String doInBackground(String... markerrequest) {
        	this.markerrequest = markerrequest[0];
        	sDashboardMode = "";
    		// The request fields are fixed whatever was passed to execute; only the drawing style
    		// depends on the argument.
    		results = getMarkerData("active_markers", "ON", "ASSET" ,"ASSET" , "ON");
            return results;
        }
        @Override
        protected void onPostExecute(String results ) {
        	try{
        		// Wraps the raw array text in an object so it can be parsed. org.json accepts the
        		// single quotes, but an empty result gives "{'Markers':}", which throws, is
        		// logged, and leaves the map unchanged.
        		JSONObject jsonobj_dashboard = new JSONObject("{'Markers':" + results +  "}");
        		JSONArray jArr = jsonobj_dashboard.getJSONArray("Markers");
        		LatLngBounds.Builder latLngBuilder = new LatLngBounds.Builder();
        		LatLng latLng2;
        		latLng2 = null;
        		 for (int i = 0; i < jArr.length(); i++){
        			 String strlatitude=jArr.getJSONObject(i).getString("latitude");
        			 jArr.getJSONObject(i).getString("longitude");
        			 // org.json's getString returns "null" for a JSON null, so rows without a
        			 // latitude are skipped; longitude is not checked, and a bad longitude throws
        			 // and ends the whole loop.
        			 if ( strlatitude.equals("") || "null".equals(strlatitude)){
        				 continue;
        			 }
                	 latLng2 = new LatLng(jArr.getJSONObject(i).getDouble("latitude"), jArr.getJSONObject(i).getDouble("longitude"));
      			   	 final LatLng latLng = latLng2;
        			 jArr.getJSONObject(i).getString("asset_class_name");
        			 // The "icon" value picks the bitmap: BLUE, GREEN, ORANGE or RED, with any
        			 // other value falling back to the blue icon.
        			 String strColor=jArr.getJSONObject(i).getString("icon");
        			 if ("BLUE".equals(strColor)){
        				 mapBitmapDisplay = BitmapFactory.decodeResource(getResources(), R.drawable.icn_map_blue_r);       				 
        			 }else if ("GREEN".equals(strColor)){
        				 mapBitmapDisplay = BitmapFactory.decodeResource(getResources(), R.drawable.icn_map_green_r);  
        			 }else if ("ORANGE".equals(strColor)){
        				 mapBitmapDisplay = BitmapFactory.decodeResource(getResources(), R.drawable.icn_map_orange_r);  
        			 }else if ("RED".equals(strColor)){
        				 mapBitmapDisplay = BitmapFactory.decodeResource(getResources(), R.drawable.icn_map_red_r);  
        			 }else {
        				 mapBitmapDisplay = BitmapFactory.decodeResource(getResources(), R.drawable.icn_map_blue_r);
        			 }
        			 // A blank ARGB_8888 bitmap the same size as the icon; the icon is drawn onto
        			 // it, and in the label branch so is the text, so the marker image is this
        			 // copy.
        			 Bitmap workingBitmap =  Bitmap.createBitmap(mapBitmapDisplay.getWidth(), mapBitmapDisplay.getHeight(), Bitmap.Config.ARGB_8888) ;
        			 // Marker gets the row's description as title and feature_class_id as snippet,
        			 // and its helper holds the same feature_class_id under the marker's id.
        			 if("PILOT".equals(markerrequest) || "ASSET".equals(markerrequest)){
                         paint.setTextAlign(Paint.Align.CENTER);
                         
                         paint.setTextSize(12);
                         paint.setAntiAlias(true);
                         paint.setTextAlign(Paint.Align.CENTER);
                         paint.setARGB(0xff, 0x00, 0x00, 0x00);
                         paint.setColor(Color.BLACK);
                         paint.setStyle(Paint.Style.FILL);
                         paint.setStrokeWidth(8);
			 			Canvas canvas = new Canvas(workingBitmap);
                        canvas.drawBitmap(mapBitmapDisplay, 0, 0, null);
                        String returnDescription1 =jArr.getJSONObject(i).getString("description");
						String returnDescription1ID =jArr.getJSONObject(i).getString("feature_class_id");
                		hwmMarkerContentHelper helper = new hwmMarkerContentHelper("","",returnDescription1ID,"","","","","","");
                		Marker marker = mMap.addMarker(new MarkerOptions().position(latLng).title(returnDescription1)
                				.snippet(jArr.getJSONObject(i).getString("feature_class_id")).icon(BitmapDescriptorFactory.fromBitmap(workingBitmap)));
                		contentMarkerMap.put(marker.getId(), helper);
                      
        			 }else {
        				 String returnDescription = jArr.getJSONObject(i).getString("return_description5");
        				
        				 mapBitmapDisplay.getWidth();
        				 mapBitmapDisplay.getHeight();
        				 new Point();
                         paint = hwmMapUtils.getMapTextPaintColor("","");
                         paint.setTextAlign(Paint.Align.CENTER);
                         paint.setAntiAlias(true);
                         paint.setTextAlign(Paint.Align.CENTER);
                         paint.setStyle(Paint.Style.FILL_AND_STROKE);
                         paint.setStrokeWidth(2);

			 			Canvas canvas = new Canvas(workingBitmap);
						// Integer division: a 40×60 icon gives centre (20, 30), so the label
						// baseline sits at y 60, the icon's bottom edge; taller text may be
						// clipped.
						float centerX = (canvas.getWidth()/2);
               			float centerY = (canvas.getHeight()/2);
                        canvas.drawBitmap(mapBitmapDisplay, 0, 0, null);
                        paint.setTextSize(mTextSize);
                    	// A non-empty "return_description5" is drawn with a trailing "-"; an empty
                    	// one draws nothing visible.
                    	if(!"".equals(returnDescription)){
                    		canvas.drawText(returnDescription+ "-", centerX, centerY+30, paint);
                    	} else {
                    		canvas.drawText("", centerX, centerY+30, paint);
                    	}

                		String returnDescription1 = "";
                		hwmMarkerContentHelper helper = new hwmMarkerContentHelper("","","","","","","","","");
                		Marker marker = mMap.addMarker(new MarkerOptions().position(latLng).title(returnDescription1).icon(BitmapDescriptorFactory.fromBitmap(workingBitmap)));
                		contentMarkerMap.put(marker.getId(), helper);
        			 }
        			 latLngBuilder.include(latLng);
        		 }
                 // Only when action is "DASHBOARD" does the camera fit all drawn markers with 70
                 // px padding; the null check avoids building bounds from no points, which would
                 // throw.
                 if ("DASHBOARD".equals(action)){
                	 if (latLng2 != null){
                		 LatLngBounds bounds = latLngBuilder.build();
                		 mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 70));
                	 }
                 }
        	} catch (JSONException e) {
        		Log.e(TAG, "JSON parse error: " + e.toString());
            }
        	// Outside the try, so the progress dialog is dismissed even when parsing fails.
        	progressDialog.dismiss();
        }
    }
	/**
	 * strCode must be non-null because indexOf is called on it. "Back to Map" only closes the
	 * dialog; "Done" finishes the activity.
	 */
	public void alertDialogSaveAssetSuccess(Context context, String str_error_msg, String strCode) {
		if (strCode.indexOf(':') > 0){
		String[] code = strCode.split(":");
		code[1].substring(1,code[1].length()-1);
		}

		AlertDialog.Builder alertDialogBuilder;
		if (android.os.Build.VERSION.SDK_INT >= 21) {
			alertDialogBuilder = new AlertDialog.Builder(hwmAssignAssetCoordinates.this,
					android.R.style.Theme_Material_Light_Dialog_Alert);
		} else {
			alertDialogBuilder = new AlertDialog.Builder(hwmAssignAssetCoordinates.this);
		}

		alertDialogBuilder.setTitle("Coordinates Saved Successfully");

		alertDialogBuilder.setMessage(str_error_msg)
				.setCancelable(false)


				.setPositiveButton("Back to Map", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
					}
				})

				.setNeutralButton("Done", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						finish();
					}
				});


		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * Posts the last geocoded address and coordinates for one asset reference to the GPSTracker
	 * operation, then reports the outcome with toasts and, on success, a dialog.
	 */
	private class SendTaskQuickNotification extends AsyncTask<String, Void, String> {
		ProgressDialog progressDialog;
    	Context mContext;
        public SendTaskQuickNotification(Context context) {
            super();
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(hwmAssignAssetCoordinates.this, "", "Assigning Coordinates", true);
        }

        @Override
        protected String doInBackground(String... param) {
        	String rec_source_ref_no = param[0];
        	CookieSyncManager.createInstance(mContext);
        	SharedPreferences membershipSettings = getSharedPreferences("membership_data", MODE_PRIVATE);
        	// Reloads the static base address so the request uses the stored value, even if it
        	// changed since onCreate.
        	hwmAssignAssetCoordinates.member_url_web_services = membershipSettings.getString("member_url_web_services", null);
        	// Retrieve stored membership info
        	SharedPreferences settings = getSharedPreferences("login_data", MODE_PRIVATE);
        	String member_key = settings.getString("memberKey", null);
        	settings.getString("memberID", null);
        	String user_code = settings.getString("userCode", null);
        	settings.getString("employeeID", null);
			settings.getString("userName", null);
        	settings.getBoolean("loginValid" , true); 	

			// Fourteen fields are sent; Northernly and Easterly are always empty, and the SvcType
			// and rec_source values are fixed.
			ArrayList<NameValuePair> valuePairs = new ArrayList<NameValuePair>();

			valuePairs.add(new BasicNameValuePair("member_key", member_key));
			valuePairs.add(new BasicNameValuePair("user_code", user_code));
			valuePairs.add(new BasicNameValuePair("Address", currentpremise));
			valuePairs.add(new BasicNameValuePair("Locality", currentcity));
			valuePairs.add(new BasicNameValuePair("PostalCode", currentpostalcode));
			valuePairs.add(new BasicNameValuePair("StateName", currentstate));
			valuePairs.add(new BasicNameValuePair("CountryCode", currentcountrycode));
			valuePairs.add(new BasicNameValuePair("Latitude", String.valueOf(currentlat)));
			valuePairs.add(new BasicNameValuePair("Longitude", String.valueOf(currentlng)));
			valuePairs.add(new BasicNameValuePair("Northernly", ""));
			valuePairs.add(new BasicNameValuePair("Easterly", ""));
			valuePairs.add(new BasicNameValuePair("SvcType", "ASSET"));
			valuePairs.add(new BasicNameValuePair("rec_source", "UPDATE_COORDINATES"));
			valuePairs.add(new BasicNameValuePair("rec_source_ref_no", rec_source_ref_no));
            
			String results_json = "";
			// No request is made when the reference is null or empty; results_json stays "", which
			// onPostExecute reports with the support toast.
			if (String.valueOf(currentlat) != "" && !"".equals(rec_source_ref_no) && rec_source_ref_no != null) {
				results_json = RestClient.getInstance().sendJson(valuePairs,
						member_url_web_services + "hwServices/CISService.svc/" + "GPSTracker");
			}
            return results_json;
        }

        @Override
        protected void onPostExecute(String result) {
        	super.onPostExecute(result);
        	progressDialog.dismiss();

        	// strRecID defaults to "0" and strMessage to "". If the JSON cannot be parsed or lacks
        	// a key, the message stays "" and the "Please Try Again" branch runs.
        	JSONObject jresult = null;
			String strRecID  = "0";
			String strMessage ="";
        	if ( !"".equals(result) && result != null){
				try {
					// convert string to json object
					jresult = new JSONObject(result);
					strRecID = jresult.getString("rec_id");
					strMessage = jresult.getString("return_message");
				} catch (JSONException e) {
					e.printStackTrace();    				
				}
				// All markers are cleared after any non-empty response, before the result is
				// shown.
				mMap.clear();
				// Only the exact text "SUCCESS" in return_message counts as success; the success
				// dialog receives rec_id, or "0" if it could not be read.
				if ("SUCCESS".equals(strMessage)) {
					Toast.makeText(mContext, "Success", Toast.LENGTH_LONG).show();
					alertDialogSaveAssetSuccess(mContext,"Confirmation",strRecID);
				} else {
					Toast.makeText(mContext, "Please Try Again", Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(mContext, "An error has occurred. Please contact support.", Toast.LENGTH_LONG).show();
			}
        }
    }

	private void setUpBtns(){

	}

    /**
     * Stores the map and wires the click, long-click, camera and marker listeners, but not the
     * info-window listener. It makes the activity the location source, picks a provider, centres
     * on the last known fix, and only then loads the asset extras.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        // default UI
        mMap.getUiSettings();
        mMap.getUiSettings().setZoomControlsEnabled(true);
        mMap.setOnMapLongClickListener(this);
        mMap.setOnCameraChangeListener(this);
        mMap.setOnMapClickListener(this);
        mMap.setOnMarkerClickListener(this);

        // Sets zoom 15 before any fix is known, so the first view is at that zoom over the map's
        // default position.
        mMap.moveCamera( CameraUpdateFactory.zoomTo( 15.0f ) );
        
        // Makes the map call activate with its listener, after which onLocationChanged forwards
        // fixes to it.
        mMap.setLocationSource(this);
        try {
        	mMap.setMyLocationEnabled(true);
        } catch (SecurityException se) {
        	Toast.makeText(this,"Sorry, application does not have permissions for location.", Toast.LENGTH_SHORT).show();
        }
    	LocationManager service = (LocationManager) getSystemService(LOCATION_SERVICE);
    	service.isProviderEnabled(LocationManager.GPS_PROVIDER);
    	service.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
     
        // Setting locationManager is what lets onPause and onResume start handling updates.
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Creating a criteria object to retrieve provider
        Criteria criteria = new Criteria();

        // Getting the name of the best provider
        provider = locationManager.getBestProvider(criteria, false);
        
		Location location = null;
    	try {
    		location = locationManager.getLastKnownLocation(provider);
    	} catch (SecurityException se) {
    		Toast.makeText(this,"Sorry, application does not have permissions for location.", Toast.LENGTH_SHORT).show();
    	}

        if (location != null) {
        	double lat = location.getLatitude();
            double lng = location.getLongitude();
            LatLng latLng = new LatLng(lat, lng);
            // Moves to the last fix immediately, then animates to zoom 15. A device with no cached
            // fix keeps the default position until onLocationChanged moves the camera.
            mMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
            mMap.animateCamera(CameraUpdateFactory.zoomTo(15));
        }
        
        setUpBtns();
        initDefaultModules();
    }

}
