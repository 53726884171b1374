/*
 * Shows a map on which the user taps a point to register a new asset and then sends it to a member
 * web service. onCreate reads login and membership preferences and requests the map. onMapReady
 * wires the listeners, centres on the last known location and, through initDefaultModules, picks
 * the mode from the intent extras. In the add-asset mode each tap drops a marker and
 * reverse-geocodes the point on a background task into the shared current* fields. The user then
 * confirms the address text, and SendTaskQuickNotification posts the asset and offers photo
 * upload, finishing, or a marker reload through syncAddMarkers. The action field, tapFlag,
 * markerID, mMarkerOptions and contentMarkerMap carry state between these callbacks, and nothing
 * that touches mMap may run before onMapReady.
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
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.caltelor.assets.map.hwmJobDetailActivityDialog;
import com.caltelor.assets.map.hwmMapUtils;
import com.caltelor.assets.map.hwmMarkerContentHelper;
import com.caltelor.assets.map.hwmMarkerContentHelperV2;
import com.caltelor.assets.upload.UploadActivity;
import com.caltelor.assets.util.RestClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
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
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own map click, long-click, camera, marker-click and info-window listener,
 * and its own LocationListener. It also acts as the LocationSource for the map's my-location
 * layer, so the blue dot moves only when onLocationChanged forwards a reading to the listener the
 * map supplied through activate.
 */
public class hwmAssetsMapActivity extends AppCompatActivity implements
        GoogleMap.OnMapClickListener, GoogleMap.OnMapLongClickListener, GoogleMap.OnCameraChangeListener, LocationListener, LocationSource
        ,GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener, OnMapReadyCallback {

    /**
     * Log tag used by the HTTP helpers and syncAddMarkers when a JSON or network exception is
     * caught.
     */
    private static final String TAG = "FieldOps";

    /**
     * Rebound by CustomInfoWindowAdapter.render each time an info window is drawn, so they always
     * point into the single reused info-window view.
     */
    TextView titleUi;
    TextView snippetUi;
    TextView snippetCode;
    TextView snippetAddress;
    TextView snippetTask;
    TextView snippetCrew;
    public String serviceType;
    String memberCity;
    String memberState;
    /**
     * Static fields filled from the login_data preferences in onCreate; being static, they are
     * shared by every instance of this activity, including the ones it starts for itself from
     * onInfoWindowClick.
     */
    public static String usercode;
    public static String memberKey;
    public static String defaultModule;
    public String tempTasks;
    String markerID;
    /**
     * Maps a marker id to the value of item; createNewAsset and initGasPilotFeature add to it.
     */
    private HashMap<String, hwmAssetsMapActivity> markers = new HashMap<String, hwmAssetsMapActivity>();
    private HashMap<Integer, Marker> nMarkers = new HashMap<Integer, Marker>();
    hwmAssetsMapActivity item = null;
    /**
     * 1 once a reverse-geocoding task has stored a tapped point in currentlat/currentlng, 0 after
     * a send or a damage-assessment launch consumes it. ButtonsClickListener and the
     * DAMAGE_ASSESSMENT branch of onInfoWindowClick refuse to proceed unless it is 1, so each send
     * needs a fresh tap.
     */
    public int tapFlag = 0;
    /**
     * Pattern used by now(): four-digit year, two-digit month and two-digit day, separated by
     * slashes.
     */
    public static final String DATE_FORMAT_NOW = "yyyy/MM/dd";
    /**
     * Base address of the web services, read from membership_data. Endpoint paths such as
     * "hwServices/CISService.svc/GPSTracker" are appended with plain concatenation, so the stored
     * value has to end with a path separator. Some methods overwrite this static field when they
     * re-read it, while getMarkerData and saveFileName read it into a local of the same name.
     */
    public static String member_url_web_services;
    /**
     * action selects the behaviour of onMapClick, onMarkerClick, onInfoWindowClick, the rec_source
     * sent by the posting methods, and whether a geocoded tap opens the asset prompt. It is set to
     * "ADDASSETS" by initOnOffFeatureUI or to "DASHBOARD" by initDefaultModules.
     */
    String service_type, action;
    Marker tappedmarker;
    /**
     * 0 means the next location reading that falls outside the visible map recentres the camera;
     * onLocationChanged sets it to 1 after doing so. initOnOffFeatureUI and the Refresh Location
     * button reset it to 0 to allow one more automatic recentre.
     */
    public int intOnLoad = 0;
    ActionBar actionBar;
    SubMenu subMenu1;
    boolean canGetLocation = false;
    private LinearLayout action_dashboard;
    String townsList = "";
    private Button btn_f, btn_c, btn_u, btn_p;
    private Button submit_san_other, submit_san_pu, submit_san_ll, submit_service_request;
    private Spinner spinner_tasks;
    private ProgressDialog progressDialog;
    /**
     * Starts as the activity itself, but the constructors of saveFileName and syncAddMarkers
     * assign this outer field, so after one of those is created it holds whatever context they
     * were given. SendTask and checkReady read this field.
     */
    Context mContext = this;
    /**
     * The spinner listener indexes this list by the selected position, so it has to hold task ids
     * in the same order and count as the spinner's items before a selection is made.
     */
    ArrayList<String> stringArrayList;
    String[] SavedFiles;
    File get_FILENAME_SAN_PU;
    /**
     * sTaskID is the id matching the spinner position and is what ButtonsClickListener sends;
     * sTaskFromSpinner is the displayed text, which runServiceRequestThread checks against
     * placeholder values.
     */
    String sTaskID, sTaskFromSpinner, sComments;
    String sProjectDesc, sProjecCode, sAssetClassID;
    /**
     * Copied from the intent extras in initDefaultModules. sFacilityID and sAssetClassID go into
     * the asset post, and sLocationCode decides whether that post carries location_id or
     * street_name.
     */
    private String sFacilityID, sLocationCode, sAssetClassDesc, sIconMap;
    /**
     * When equal to "PMS", syncAddMarkers filters markers to the requested facility and picks
     * icons from job status instead of the server colour; the DASHBOARD info-window click also
     * forwards it.
     */
    String sDashboardMode;
    public String sCurrentCity = "";
    Marker mMarker;
    /**
     * Null until onMapReady runs; everything that dereferences it is reached only from callbacks
     * registered there, from dialogs shown after it, or from lifecycle methods guarded by
     * locationManager, which is assigned in the same callback.
     */
    private GoogleMap mMap;
    /**
     * Assigned only in onMapReady, so a non-null value also means mMap is ready; onPause, onResume
     * and onStop test it before using it.
     */
    private LocationManager locationManager;
    /**
     * The map's callback, handed over in activate and cleared in deactivate; while it is null,
     * onLocationChanged does nothing at all, not even recentring.
     */
    private LocationSource.OnLocationChangedListener mListener;
    /**
     * Chosen by getBestProvider in onMapReady and replaced with the GPS provider by the Refresh
     * Location button; onResume registers for updates on whichever value it holds at that moment.
     */
    private String provider;
    // flag for GPS status
    boolean isGPSEnabled = false;
    // flag for network status
    boolean isNetworkEnabled = false;
    private TextView mTapTextView, mCameraTextView;
    LatLng currentmarkerposition;
    SupportMapFragment mapFragment;
    /**
     * Coordinates of the last tapped point, written by the reverse-geocoding tasks on their
     * background thread. Because they are Double objects, String.valueOf renders them as "null" in
     * a post made before any tap.
     */
    Double currentlat, currentlng;
    /**
     * Address parts of the last geocoded tap. A failed geocode leaves the previous values in
     * place, while currentlat, currentlng and currentaddress are still overwritten. The posting
     * methods, the asset prompt and the damage-assessment extras all read these.
     */
    String currentcity, currentstate, currentcounty, currentcountrycode, currentpostalcode, currentaddress, currentstreetname, currentstreetnumber, currentneighborhood, currentpremise;
    /**
     * Last point passed to onMapClick, kept so the Save button of the asset prompt can create the
     * asset at that point after the geocoding finishes.
     */
    LatLng latLng;
    String FILENAME_SAN_PU = "XML_SAN_PU";
    Boolean blnTraffic = false;

    /**
     * Base icon chosen for the marker currently being built in syncAddMarkers; it is copied onto a
     * fresh bitmap before being handed to the map.
     */
    Bitmap mapBitmapDisplay;

    LinearLayout transparentbar,transparentbar2;

    private HashMap<String, hwmMarkerContentHelper> contentMarkerMap2 = new HashMap<String, hwmMarkerContentHelper>();

    /**
     * Reads the intent extras into the asset fields, then chooses the screen mode: an "ADDASSETS"
     * action switches to the add-asset UI and returns. With no extras or any other action, the map
     * is cleared and the dashboard panel is shown. It relies on setUpBtns having found the views
     * and on mMap being ready, which is why onMapReady calls it last.
     */
    public void initDefaultModules() {

        SharedPreferences settings = getSharedPreferences("login_data", Context.MODE_PRIVATE);
        String defaultModule = settings.getString("defaultModule", null);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String extraAction = extras.getString("action");
            sAssetClassID = extras.getString("asset_class_id");
            sIconMap = extras.getString("icon_map");
            sAssetClassDesc = extras.getString("asset_class_desc");
            sAssetClassID = extras.getString("asset_class_id");
            sFacilityID = extras.getString("facility_id");
            sLocationCode = extras.getString("location_code");

            // Calling equals on the literal keeps a missing "action" extra from throwing; a null
            // action simply falls through to dashboard mode.
            if ("ADDASSETS".equals(extraAction)) {
                initOnOffFeatureUI("ASSET", extraAction);
                return;
            }
        }

        // Reached when there are no extras or the action is anything other than "ADDASSETS",
        // including the "SO" and "SR" actions this activity passes to itself from
        // onInfoWindowClick.
        mMap.clear();
        action = "DASHBOARD";
        action_dashboard.setVisibility(View.VISIBLE);
        actionBar.setTitle("    Current Work");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setProgressBarVisibility(false);

        // getString returns the given default when a key is absent, so a user who never logged in
        // yields null for the key and user code and empty strings for city and state.
        SharedPreferences settings = getSharedPreferences("login_data", Context.MODE_PRIVATE);
        defaultModule = settings.getString("defaultModule", null);
        memberKey = settings.getString("memberKey", null);
        usercode = settings.getString("userCode", null);
        memberState  = settings.getString("memberState","");
        memberCity  = settings.getString("memberCity","");

        SharedPreferences mPrefs = getSharedPreferences("membership_data", Context.MODE_PRIVATE);
        member_url_web_services = mPrefs.getString("member_url_web_services", null);

        // The layout has to be set before findFragmentById can locate the map fragment inside it.
        setContentView(R.layout.main_fragment_activity);

        // main_fragment_activity holds a framework MapFragment, as hwmMapActivity reads it.
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.container);
        // onMapReady is called later on the main thread; until then mMap is null, so all map setup
        // is deferred to that callback.
        mapFragment.getMapAsync(this);	// To activate the listener

        // Prompts for location settings as soon as the screen opens if either provider is switched
        // off.
        checkGpsEnabled();

        mTapTextView = (TextView) findViewById(R.id.tap_text);
        mCameraTextView = (TextView) findViewById(R.id.camera_text);

        // Rebuilds the options menu so onCreateOptionsMenu runs; the action bar captured next is
        // the one whose title initDefaultModules and initOnOffFeatureUI change.
        ActivityCompat.invalidateOptionsMenu(this);
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onMapReady(com.google.android.gms.maps.GoogleMap googleMap) {

        // Stored first, because every later line here and every listener registered below uses the
        // field.
        mMap = googleMap;


        UiSettings mapUiSettings = mMap.getUiSettings();
        mapUiSettings.setZoomControlsEnabled(true);
        mMap.setOnMapLongClickListener(this);
        mMap.setOnCameraChangeListener(this);
        mMap.setOnMapClickListener(this);
        mMap.setOnMarkerClickListener(this);
        mMap.setOnInfoWindowClickListener(this);
        // Initial zoom before a position is known; if a last known location exists it is applied
        // on top of this below.
        mMap.moveCamera(CameraUpdateFactory.zoomTo(15));
        // Registering this activity as the location source makes the map call activate with its
        // listener once the my-location layer is enabled on the next line.
        mMap.setLocationSource(this);
        mMap.setMyLocationEnabled(true);
        // Info windows are drawn from the custom layout, filled from contentMarkerMap when the
        // marker has an entry.
        mMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());

        LocationManager systemService = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // getting GPS status
        boolean isGPSEnabled = systemService
                .isProviderEnabled(LocationManager.GPS_PROVIDER);

        // getting network status
        boolean isNetworkEnabled = systemService
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Define the criteria how to select the location provider -> use default
        Criteria mCriteria = new Criteria();
        // With enabledOnly set to false, the best provider is returned even if the user has
        // switched it off, so the provider stored here may not deliver updates.
        provider = locationManager.getBestProvider(mCriteria, false);

        Location location;
        double lat = 0;
        double lon = 0;
        try {
            // Returns null when the provider has no cached reading; the camera then stays at the
            // default position at zoom 15. A missing location permission raises SecurityException,
            // which only shows a toast.
            location = locationManager.getLastKnownLocation(provider);
            if (location != null) {
                lat = location.getLatitude();
                lon = location.getLongitude();
                LatLng lat_long = new LatLng(lat, lon);
                mMap.moveCamera(CameraUpdateFactory.newLatLng(lat_long) );
                mMap.animateCamera( CameraUpdateFactory.zoomTo( 15.0f ) );
            }
        } catch (SecurityException e) {
            Toast.makeText(this, "Sorry, application does not have permissions for location.", Toast.LENGTH_SHORT).show();
        }

        // setUpBtns must run before initDefaultModules, because initOnOffFeatureUI hides the
        // buttons, spinner and panels that setUpBtns looks up.
        setUpBtns();
        initDefaultModules();

        TextView lblLabel = (TextView) findViewById(R.id.txtLabel);
        // sAssetClassDesc comes from the extras; without them string concatenation prints "null"
        // after the prefix.
        lblLabel.setText("Now adding a " + sAssetClassDesc);

        setProgressBarVisibility(false);
    }


    /**
     * Walks the view tree depth first, recursing into every ViewGroup and giving each SurfaceView
     * found a fully transparent background; other leaf views are left as they are.
     */
    private void setMapTransparent(ViewGroup group) {

        int childCount = group.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = group.getChildAt(i);

            if (child instanceof ViewGroup) {
                setMapTransparent((ViewGroup) child);
            } else if (child instanceof SurfaceView) {
                child.setBackgroundColor(0x00000000);
            }
        }
    }

    /**
     * Re-registers the my-location layer and the same five map listeners that onMapReady sets,
     * without the zoom, location source or info-window adapter.
     */
    private void setUpMap() {

        UiSettings mapUiSettings = mMap.getUiSettings();

        mMap.setMyLocationEnabled(true);
        mMap.setOnMapLongClickListener(this);
        mMap.setOnCameraChangeListener(this);
        mMap.setOnMapClickListener(this);
        mMap.setOnMarkerClickListener(this);
        mMap.setOnInfoWindowClickListener(this);
    }

    /**
     * Guard for UI handlers that may fire before onMapReady: it shows a toast and reports false
     * while mMap is still null.
     */
    private boolean checkReady() {
        if (mMap == null) {
            Toast.makeText(mContext, "Maps Not Ready. Please Wait.",
                    Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }


    /**
     * Click handler for a traffic CheckBox; the view is cast to CheckBox, so it must only be
     * attached to one, and the layer simply mirrors the box's checked state.
     */
    public void onTrafficToggled(View view) {
        if (!checkReady()) {
            return;
        }
        mMap.setTrafficEnabled(((CheckBox) view).isChecked());
    }

    /**
     * Blocking call, so it must run off the main thread. It sends four fields as a JSON body to
     * the MemberData endpoint and returns the raw response text, or an empty string when there is
     * no response entity or any of the caught exceptions occurs.
     */
    public String getMemberData(String strParameter, String strFilter) {

        String my_member_key = "", my_user_code="";
        SharedPreferences settings = getSharedPreferences("login_data", Context.MODE_PRIVATE);
        my_member_key = settings.getString("memberKey", null);
        my_user_code = settings.getString("userCode", null);

        SharedPreferences mPrefs;
        mPrefs = getSharedPreferences("membership_data", Context.MODE_PRIVATE);
        member_url_web_services = mPrefs.getString("member_url_web_services", null);

        String results = "";
        ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("member_key", my_member_key));
        nameValuePairs.add(new BasicNameValuePair("member_request", strParameter));
        nameValuePairs.add(new BasicNameValuePair("user_code", my_user_code));
        nameValuePairs.add(new BasicNameValuePair("rec_source", strFilter));

        // The timeout set here covers only establishing the connection (15000 ms, i.e. 15 s);
        // reading the response has no limit set in this method.
        HttpClient mHttpClient = new DefaultHttpClient();
        HttpConnectionParams.setConnectionTimeout(mHttpClient.getParams(),
                15000);

        JSONObject json = new JSONObject();

        try {
            HttpPost mHttpPost = new HttpPost(member_url_web_services
                    + "hwServices/CISService.svc/MemberData");

            // Turns the name/value pairs into one flat JSON object. org.json removes a key when
            // put receives a null value, so a preference that was missing is left out of the body
            // rather than sent as null.
            for (NameValuePair nvp : nameValuePairs) {
                json.put(nvp.getName(), nvp.getValue());
            }
            StringEntity se = new StringEntity(json.toString());
            mHttpPost.setEntity(se);
            mHttpPost.setHeader("Accept", "application/json");
            mHttpPost.setHeader("Content-type", "application/json");
            HttpResponse mHttpResponse = mHttpClient.execute(mHttpPost);
            HttpEntity entity = mHttpResponse.getEntity();
            if (entity != null) {
                results = RestClient
                        .convertStreamToString(entity.getContent());
            }
        } catch (JSONException e) {
            Log.e(TAG, "JSON parse error: " + e.toString());
        } catch (UnsupportedEncodingException e) {
        } catch (ClientProtocolException e) {
        } catch (IOException e) {
            Log.e(TAG, "HttpPost error: " + e.toString());
        }

        // Callers cannot tell a failed request from an empty response: both come back as "".
        return results;
    }

    /**
     * Same request pattern as getMemberData but against the MapData endpoint. strParameter becomes
     * member_request, strService becomes member_request_filter and strState becomes
     * service_type_code; strCity and strFilter are not placed in the body. For example,
     * syncAddMarkers passes ("active_asset_markers", facilityId, "0", "", ""), giving
     * member_request_filter=facilityId and service_type_code="0".
     */
    public String getMarkerData(String strParameter, String strService,
                                String strState, String strCity, String strFilter) {

        String my_member_key = "", my_user_code="";

        SharedPreferences settings = getSharedPreferences("login_data", Context.MODE_PRIVATE);
        my_member_key = settings.getString("memberKey", null);
        my_user_code = settings.getString("userCode", null);

        SharedPreferences mPrefs;
        mPrefs = getSharedPreferences("membership_data", Context.MODE_PRIVATE);
        // A local copy of the base address, so unlike getMemberData this method leaves the static
        // field untouched.
        String member_url_web_services = mPrefs.getString("member_url_web_services", null);
        String results = "";
        ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("member_key", my_member_key));
        nameValuePairs.add(new BasicNameValuePair("member_request", strParameter));
        nameValuePairs.add(new BasicNameValuePair("member_request_filter",
                strService));
        nameValuePairs.add(new BasicNameValuePair("user_code", my_user_code));
        nameValuePairs.add(new BasicNameValuePair("service_type_code", strState));

        HttpClient mHttpClient = new DefaultHttpClient();
        HttpConnectionParams.setConnectionTimeout(mHttpClient.getParams(), 15000);

        JSONObject json = new JSONObject();
        try {
            HttpPost mHttpPost = new HttpPost(member_url_web_services
                    + "hwServices/CISService.svc/MapData");

            for (NameValuePair nvp : nameValuePairs) {
                json.put(nvp.getName(), nvp.getValue());
            }
            StringEntity se = new StringEntity(json.toString());
            mHttpPost.setEntity(se);
            mHttpPost.setHeader("Accept", "application/json");
            mHttpPost.setHeader("Content-type", "application/json");
            HttpResponse mHttpResponse = mHttpClient.execute(mHttpPost);
            HttpEntity entity = mHttpResponse.getEntity();
            if (entity != null) {
                results = RestClient.convertStreamToString(entity.getContent());
            }
        } catch (JSONException e) {
            Log.e(TAG, "JSON parse error: " + e.toString());
        } catch (UnsupportedEncodingException e) {
        } catch (ClientProtocolException e) {
        } catch (IOException e) {
            Log.e(TAG, "HttpPost error: " + e.toString());
        }

        return results;
    }

    /**
     * Shared between the tap handlers, createNewAsset and the geocoding tasks, whose onPostExecute
     * sets its title. A tap that replaces it while an earlier task is still running means that
     * task titles the newer options instead of its own.
     */
    MarkerOptions mMarkerOptions;

    /**
     * Adds a pilot-icon marker at the confirmed point, remembers its id in markerID, then starts
     * SendTaskQuickNotification. The post reads currentlat, currentlng and the address fields
     * rather than mLatlngA; they describe the same point because the geocoding task that led to
     * the prompt stored that tap.
     */
    private void createNewAsset(LatLng mLatlngA) {

        markerID = "";
        mMarkerOptions = new MarkerOptions();
        mMarkerOptions.position(mLatlngA);

        mMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.icn_map_pilot));
        if (mLatlngA != null) {
            markers.put(mMap.addMarker(mMarkerOptions).getId(), item);
            // markerID is what postDataRouteInfo and SendTask send as rec_source_ref_no.
            markerID = mMap.addMarker(mMarkerOptions).getId() ;
        }

        // The task is started even when mLatlngA is null; its body only depends on the current*
        // fields.
        new SendTaskQuickNotification(getBaseContext()).execute("ON");
    }

    /**
     * Like createNewAsset, except the post waits for ReverseGeocodingTask_NoInfoBox, whose
     * onPostExecute starts SendTaskQuickNotification once the address fields are filled for this
     * point.
     */
    private void initGasPilotFeature(LatLng mLatlngA) {

        markerID = "";
        mMarkerOptions = new MarkerOptions();
        mMarkerOptions.position(mLatlngA);

        mMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.icn_map_pilot));
        if (mLatlngA != null) {
            markers.put(mMap.addMarker(mMarkerOptions).getId(), item);
            markerID = mMap.addMarker(mMarkerOptions).getId() ;
            new ReverseGeocodingTask_NoInfoBox(getBaseContext()).execute(mLatlngA);
        }
    }


    /**
     * Returning true consumes the click, so the map skips its default of centring the camera and
     * opening the info window. In "PILOT" mode the window is opened here and markerID is set to
     * the clicked marker. In every other mode false lets the default behaviour run.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        boolean b = false;

        if( "PILOT".equals(action)){

            markerID = "";
            markerID = marker.getId();
            marker.showInfoWindow();
            b = true;
        }

        return b;
    }

    /**
     * Looks up the action views and attaches listeners. Only the service-request button gets the
     * click listener; the other buttons are only found so initOnOffFeatureUI can hide them.
     */
    private void setUpBtns() {

        ButtonsClickListener mButtonsClickListener = new ButtonsClickListener();
        submit_service_request = (Button) findViewById(R.id.btn_service_request);
        submit_service_request.setOnClickListener(mButtonsClickListener);
        spinner_tasks = (Spinner) findViewById(R.id.taskSpinner);
        action_dashboard = (LinearLayout) findViewById(R.id.action_dashboard);
        submit_san_pu = (Button) findViewById(R.id.btn_san_pu);
        submit_san_ll = (Button) findViewById(R.id.btn_san_ll);
        submit_san_other = (Button) findViewById(R.id.btn_san_other);
        transparentbar = (LinearLayout) findViewById(R.id.transparent_panel);
        transparentbar2 = (LinearLayout) findViewById(R.id.legendLayout);

        // Keeps sTaskID and sTaskFromSpinner in step with the spinner; onNothingSelected leaves
        // both at their previous values.
        spinner_tasks.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {

                String[] sstringArrayList = stringArrayList
                        .toArray(new String[stringArrayList.size()]);

                // Position n of the spinner maps to element n of stringArrayList. For example,
                // selecting the third item sets sTaskID to the list's element at index 2.
                sTaskID = sstringArrayList[position];
                sTaskFromSpinner = "";
                sTaskFromSpinner = spinner_tasks.getSelectedItem().toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }



    /* -------- Task Threads Section -------- */
    public void runServiceRequestThread() {
        // A task counts as selected only if it is not a placeholder value
        if (sTaskFromSpinner != null
                && !"null".equals(sTaskFromSpinner)
                && !"Select a Task...".equals(sTaskFromSpinner)
                && !"".equals(sTaskFromSpinner)) {
            if (service_type == "null" || service_type == ""
                    || service_type == null) {
                alertDialogInvalidConfigurationTasks(mContext,
                        "You must go back to the menu and select a service type.");
            } else if (currentpremise == "null" || currentpremise == null
                    || currentpremise == "") {
                alertDialogInvalidCredentials("Go back to the map and select a address.");
            } else {
                // The progress dialog is stored in the shared field that the other run* methods
                // also use; the worker thread dismisses whichever dialog that field holds when it
                // finishes.
                progressDialog = ProgressDialog.show(hwmAssetsMapActivity.this, "", "Sending Data...", true);
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            // postDataRouteInfo does blocking network work, which is why it runs
                            // on this worker thread rather than the UI thread.
                            postDataRouteInfo(sTaskID);
                            // Keeps the "Sending Data..." dialog on screen for at least two
                            // seconds after the post returns; any exception, including an
                            // interrupt, is only printed before the dialog is dismissed.
                            Thread.sleep(2000);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        progressDialog.dismiss();
                    }
                }).start();
            }
        } else {
            alertDialogInvalidCredentials("You must select a task.");
        }
    }

    /**
     * Same flow as the service request but with the fixed task code "SNT-LL" and no task or
     * service-type check: it needs only a geocoded address in currentpremise.
     */
    public void runLargeLoadThread() {
        if (currentpremise == "null" || currentpremise == null
                || currentpremise == "") {
            alertDialogInvalidCredentials("Go back to the map and select a address.");
        } else {
            progressDialog = ProgressDialog.show(hwmAssetsMapActivity.this, "",
                    "Sending Data...", true);
            new Thread(new Runnable() {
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
     * Identical to runLargeLoadThread except that it posts the task code "PICKUP".
     */
    public void runPickUpThread() {
        if (currentpremise == "null" || currentpremise == null
                || currentpremise == "") {
            alertDialogInvalidCredentials("Go back to the map and select a address.");
        } else {
            progressDialog = ProgressDialog.show(hwmAssetsMapActivity.this, "",
                    "Sending Data...", true);
            new Thread(new Runnable() {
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
     * Identical to runLargeLoadThread except that it posts the task code "SNT-BLOCKED".
     */
    public void runNoPickUpThread() {
        if (currentpremise == "null" || currentpremise == null
                || currentpremise == "") {
            alertDialogInvalidCredentials("Go back to the map and select a address.");
        } else {
            progressDialog = ProgressDialog.show(hwmAssetsMapActivity.this, "",
                    "Sending Data...", true);
            new Thread(new Runnable() {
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

    /**
     * Posts the last tapped location and the given task code to the GPSTracker endpoint through
     * RestClient and ignores what comes back. It reads the shared current* fields, service_type,
     * action and markerID at the moment it runs, so it reports whatever the latest tap stored.
     */
    public void postDataRouteInfo(String strTaskCode) {

        String my_member_key = "", my_user_code="";
        String my_member_id = "", my_employee_id="", my_user_name="";
        Boolean my_member_login_valid = true;

        // Re-reading the base address here also refreshes the static field for later callers.
        SharedPreferences mPrefs = getSharedPreferences("membership_data", Context.MODE_PRIVATE);
        member_url_web_services = mPrefs.getString("member_url_web_services", null);

        SharedPreferences settings = getSharedPreferences("login_data", Context.MODE_PRIVATE);
        my_member_key = settings.getString("memberKey", null);
        my_member_id= settings.getString("memberID", null);
        my_user_code = settings.getString("userCode", null);

        my_employee_id = settings.getString("employeeID", null);
        my_user_name = settings.getString("userName", null);
        my_member_login_valid = settings.getBoolean("loginValid", true);

        // Northernly, Easterly and SOConditionCode are always sent as empty strings; every other
        // value comes from the shared fields or the argument.
        ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("member_key", my_member_key));
        nameValuePairs.add(new BasicNameValuePair("user_code", my_user_code));
        nameValuePairs.add(new BasicNameValuePair("Address", currentpremise));
        nameValuePairs.add(new BasicNameValuePair("Locality", currentcity));
        nameValuePairs.add(new BasicNameValuePair("PostalCode", currentpostalcode));
        nameValuePairs.add(new BasicNameValuePair("StateName", currentstate));
        nameValuePairs.add(new BasicNameValuePair("CountryCode", currentcountrycode));
        // With no tap yet, currentlat is a null Double and String.valueOf yields the text "null"
        // instead of throwing.
        nameValuePairs.add(new BasicNameValuePair("Latitude", String.valueOf(currentlat)));
        nameValuePairs.add(new BasicNameValuePair("Longitude",  String.valueOf(currentlng)));
        nameValuePairs.add(new BasicNameValuePair("Northernly", ""));
        nameValuePairs.add(new BasicNameValuePair("Easterly", ""));
        nameValuePairs.add(new BasicNameValuePair("TaskID", strTaskCode));
        nameValuePairs.add(new BasicNameValuePair("SvcType", service_type));
        nameValuePairs.add(new BasicNameValuePair("SOConditionCode", ""));

        // rec_source follows the screen mode: "SR" or "SO" when the activity was opened with that
        // action, otherwise "GOOGLE" (for example in "ADDASSETS" or "DASHBOARD" mode).
        if("SR".equals(action)) {
            nameValuePairs.add(new BasicNameValuePair("rec_source", "SR"));
        }else if ("SO".equals(action)){
            nameValuePairs.add(new BasicNameValuePair("rec_source", "SO"));
        }else{
            nameValuePairs.add(new BasicNameValuePair("rec_source","GOOGLE"));
        }
        nameValuePairs.add(new BasicNameValuePair("rec_source_ref_no", markerID));

        // The returned value of sendJson is discarded; the callers only show a progress dialog and
        // never learn the outcome.
        RestClient.getInstance().sendJson(nameValuePairs,member_url_web_services + "hwServices/CISService.svc/GPSTracker");
    }

    /**
     * Posts a service request to the ServiceRequest endpoint with strAct as the priority and
     * strComment as the comment, using the last geocoded address and coordinates. It fixes
     * streetno to "1" and task_code to "LARGE LOAD".
     */
    public void postData_createServiceRequest(String strAct, String strComment)  {

        String my_member_key = "", my_user_code="";
        String my_employee_id="", my_user_name="";
        Boolean my_member_login_valid = true;

        SharedPreferences mPrefs = getSharedPreferences("membership_data",
                Context.MODE_PRIVATE);
        member_url_web_services = mPrefs.getString("member_url_web_services",
                null);

        // Today's date in the device's default time zone, formatted by now().
        String date = hwmAssetsMapActivity.now();

        SharedPreferences settings = getSharedPreferences("login_data",
                Context.MODE_PRIVATE);
        my_member_key = settings.getString("memberKey", null);
        my_user_code = settings.getString("memberName", null);

        my_user_code = settings.getString("userCode", null);
        my_employee_id = settings.getString("employeeID", null);
        my_user_name = settings.getString("userName", null);
        my_member_login_valid = settings.getBoolean("loginValid", true);

        ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("member_key", my_member_key));
        nameValuePairs.add(new BasicNameValuePair("user_code", my_user_code));
        nameValuePairs.add(new BasicNameValuePair("date", date));
        nameValuePairs.add(new BasicNameValuePair("whole_Street",
                currentaddress));
        nameValuePairs.add(new BasicNameValuePair("latitude", String
                .valueOf(currentlat)));
        nameValuePairs.add(new BasicNameValuePair("longtitude", String
                .valueOf(currentlng)));
        nameValuePairs.add(new BasicNameValuePair("streetno", "1"));
        nameValuePairs.add(new BasicNameValuePair("streetname", ""));
        nameValuePairs.add(new BasicNameValuePair("city", currentcity));
        nameValuePairs.add(new BasicNameValuePair("state", currentstate));
        nameValuePairs.add(new BasicNameValuePair("postalcode", currentpostalcode));
        nameValuePairs.add(new BasicNameValuePair("department_code", ""));
        nameValuePairs.add(new BasicNameValuePair("jobtype_code", ""));
        nameValuePairs.add(new BasicNameValuePair("task_code","LARGE LOAD"));
        // The priority field carries the caller's strAct string unchanged.
        nameValuePairs.add(new BasicNameValuePair("priority", strAct));
        nameValuePairs.add(new BasicNameValuePair("city", sCurrentCity));
        nameValuePairs.add(new BasicNameValuePair("state", ""));
        nameValuePairs.add(new BasicNameValuePair("service_type_code", service_type));
        nameValuePairs.add(new BasicNameValuePair("comment", strComment));

        // Like postDataRouteInfo, the response of sendJson is not inspected.
        RestClient.getInstance().sendJson(nameValuePairs,member_url_web_services
                        + "hwServices/CISService.svc/ServiceRequest");
    }

    /**
     * Non-cancelable warning with the caller's message. Back only closes it. Refresh Location
     * zooms to 18, switches the stored provider to GPS, and replays the last GPS reading through
     * onLocationChanged so the camera can recentre.
     */
    public void alertDialogInvalidCredentials(final String marker_message) {

        AlertDialog.Builder mAlertDialog = new AlertDialog.Builder(this);
        AlertDialog.Builder confirm_dialog;
        // The Material light alert theme exists only from API 21 (Lollipop); older devices get the
        // builder's default theme. The other dialogs here repeat this choice.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            confirm_dialog = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            confirm_dialog = new AlertDialog.Builder(this);
        }

        confirm_dialog.setTitle("Warning");
        confirm_dialog
                .setMessage(
                        marker_message)
                .setCancelable(false)
                .setPositiveButton("Back",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                .setNegativeButton("Refresh Location",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                mMap.moveCamera(CameraUpdateFactory.zoomTo(18));
                                mMap.setMyLocationEnabled(true);
                                // Resetting the flag lets onLocationChanged recentre once more if
                                // the replayed reading lies outside the visible area.
                                intOnLoad = 0;
                                // This change persists: the next onResume registers for updates on
                                // the GPS provider rather than the one chosen in onMapReady.
                                provider = LocationManager.GPS_PROVIDER;

                                Location location;

                                try {
                                    // The replayed reading reaches the map only if the my-location
                                    // layer is active, since onLocationChanged does nothing while
                                    // mListener is null.
                                    location = locationManager.getLastKnownLocation(provider);
                                    if (location != null) {onLocationChanged(location); }
                                } catch (SecurityException e) {
                                    Toast.makeText(hwmAssetsMapActivity.this,
                                            "Sorry, application does not have permissions for location.",
                                            Toast.LENGTH_SHORT).show();
                                }

                                dialog.cancel();
                            }
                        });
        confirm_dialog.create().show();
    }

    /**
     * Shows the send result with Home (finish), Upload (open UploadActivity for the job id) and
     * Back to Menu (close the dialog only). The id is taken from jobMessage when it contains a
     * colon after its first character.
     */
    public void alertDialogJobSuccess(final Context mContext, String marker_message, String jobMessage) {

        if (jobMessage.indexOf(':') > 0) {
            String[] myTaskParts = jobMessage.split(":");
            // Keeps the text after the first colon and drops its first and last characters. For
            // example, jobMessage "no:\"123\"" splits into "no" and "\"123\"", and the substring
            // yields 123. Text after a second colon is discarded.
            jobMessage = myTaskParts[1].substring(1, myTaskParts[1].length() - 1);
        }

        AlertDialog.Builder mAlertDialog = new AlertDialog.Builder(this);

        AlertDialog.Builder dataUpload;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            dataUpload = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            dataUpload = new AlertDialog.Builder(this);
        }
        dataUpload.setTitle("Requested Result");
        // Captured in a final local so the Upload click listener can read it; it is trimmed before
        // being put in the bundle.
        final String successresults = jobMessage;
        dataUpload.setMessage(marker_message).setCancelable(false).setPositiveButton("Home",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        }).setNeutralButton("Upload",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // UploadActivity receives the job id under "wosoid" with module "hpm_asset", the
                // same keys alertDialogSaveAssetSuccess uses for a saved asset.
                Intent intent = new Intent(hwmAssetsMapActivity.this, UploadActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("wosoid", successresults.trim());
                bundle.putString("module", "hpm_asset");
                intent.putExtras(bundle);
                startActivity(intent);
            }
        }).setNegativeButton("Back to Menu", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        dataUpload.create().show();
    }

    /**
     * Non-cancelable error dialog whose Home button finishes this activity and whose Back to Menu
     * button only closes the dialog; the Context parameter is not read.
     */
    public void alertDialogInvalidConfigurationTasks(Context mContext,
                                                     final String ie) {

        AlertDialog.Builder mAlertDialog = new AlertDialog.Builder(this);
        AlertDialog.Builder confirm_dialog;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            confirm_dialog = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            confirm_dialog = new AlertDialog.Builder(this);
        }
        confirm_dialog.setTitle("Invalid Configuration");

        confirm_dialog
                .setMessage(ie)
                .setCancelable(false)
                .setPositiveButton("Home",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // close the current activity
                                finish();
                            }
                        })
                .setNegativeButton("Back to Menu",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
        confirm_dialog.create().show();
    }

    /**
     * Plain-themed notice whose only button closes the dialog and leaves the map as it was.
     */
    public void alertDialogInvalidConfiguration(final String sMsg) {

        AlertDialog.Builder confirm_dialog = new AlertDialog.Builder(this);
        confirm_dialog.setTitle("Note:");
        confirm_dialog
                .setMessage(sMsg)
                .setCancelable(false)
                .setNegativeButton("Back to Map",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });

        confirm_dialog.create().show();
    }

    /**
     * The home item is the Up arrow enabled in onCreate; pressing it finishes this activity
     * instead of navigating to a parent.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Inflates the menu resource; returning true makes the menu visible.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * Switches the screen into add-asset mode. The parameters shadow the fields, which is why the
     * assignments below use this.
     */
    private void initOnOffFeatureUI(String service_type, String action) {

        actionBar.setTitle(service_type + " | Add Asset");
        // For initDefaultModules' call this stores "ASSET" and "ADDASSETS", the values onMapClick
        // and ReverseGeocodingTaskNoMarker check.
        this.service_type = service_type;
        this.action = action;
        intOnLoad = 0;
        // Clearing removes all markers and also drops the reference value of mMarker from the map,
        // so the first tap starts from an empty map.
        mMap.clear();

        // Hides every dashboard control and legend so the map and the label are all that remain
        // for tapping.
        submit_san_pu.setVisibility(View.GONE);
        submit_san_ll.setVisibility(View.GONE);
        submit_san_other.setVisibility(View.GONE);
        submit_service_request.setVisibility(View.GONE);
        spinner_tasks.setVisibility(View.GONE);
        action_dashboard.setVisibility(View.GONE);
        transparentbar.setVisibility(View.GONE);
        transparentbar2.setVisibility(View.GONE);
        boolean mReady = checkReady();
        // Zoom 18 gives street-level detail so a tap lands close to the intended spot.
        mMap.moveCamera(CameraUpdateFactory.zoomTo(18));
    }

    /**
     * Uses its own LocationManager rather than the field, so it can run in onCreate before
     * onMapReady has assigned one.
     */
    private void checkGpsEnabled() {

        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // getting GPS status
        boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        // getting network status
        boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // The prompt appears when either provider is off. For example, with GPS on and network
        // location off, the user is still sent toward the settings screen.
        if (!isGPSEnabled || !isNetworkEnabled) {
            showSettingsAlert();
        }
    }

    /**
     * Offers to open the system location settings. The activity keeps running, so returning from
     * settings goes through onResume.
     */
    public void showSettingsAlert() {
        AlertDialog.Builder mAlertDialog = new AlertDialog.Builder(this);
        AlertDialog.Builder alertDialog;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            alertDialog = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            alertDialog = new AlertDialog.Builder(this);
        }


        // Setting Dialog Title
        alertDialog.setTitle("GPS Settings");

        // Setting Dialog Message
        alertDialog
                .setMessage("GPS is not enabled. Do you want to go to settings menu?");

        // On pressing Settings button
        alertDialog.setPositiveButton("Settings",
                new DialogInterface.OnClickListener() {
                    // Opens the system screen where location providers are switched on or off.
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(
                                Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                    }
                });

        // On pressing cancel button
        alertDialog.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        // Showing Alert Message
        alertDialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Stops location updates while the activity is in the background; they are registered again in
     * onResume.
     */
    @Override
    public void onPause() {
        if (locationManager !=null) {
            try {
                locationManager.removeUpdates(this);
            } catch (SecurityException e) {
                Toast.makeText(this, "Sorry, application does not have permissions for location.", Toast.LENGTH_SHORT).show();
            }
        }
        super.onPause();
    }


    /**
     * Re-registers this activity for updates on the stored provider, at most one every 400 ms and
     * only after moving at least 1 m. The branch needs onMapReady to have run, since that is where
     * locationManager and mMap are set; on a first resume that has usually not happened yet.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (locationManager !=null) {
            try {
                mMap.setMyLocationEnabled(true);
                locationManager.requestLocationUpdates(provider, 400, 1, this);
            } catch (SecurityException e) {
                Toast.makeText(this, "Sorry, application does not have permissions for location.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Called by the map once the my-location layer is enabled; the stored listener is what
     * onLocationChanged feeds.
     */
    @Override
    public void activate(LocationSource.OnLocationChangedListener listener) {
        mListener = listener;
    }

    /**
     * The map calls this when it no longer wants readings; onLocationChanged then ignores every
     * update.
     */
    @Override
    public void deactivate() {
        mListener = null;
    }


    /**
     * Feeds each reading to the map's listener so the blue dot moves. Then, only while intOnLoad
     * is not 1, it checks whether the reading lies outside the visible area.
     */
    @Override
    public void onLocationChanged(Location location) {
        if( mListener != null )
        {
            mListener.onLocationChanged( location );
            LatLngBounds bounds = mMap.getProjection().getVisibleRegion().latLngBounds;
            // Once intOnLoad becomes 1, later readings move only the blue dot, so the camera stops
            // following the user after the first jump.
            if (this.intOnLoad != 1) {
                // A reading already on screen leaves intOnLoad at 0. For example, if the first
                // reading is visible and the second is not, the camera animates only on the
                // second.
                if ( !bounds.contains(new LatLng(location.getLatitude(), location.getLongitude()))) {
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 20));
                    // Zoom 20 is closer than the 15 used at start-up and the 18 used in add-asset
                    // mode.
                    intOnLoad = 1;
                }
            }
        }
    }

    /**
     * Provider status, enable and disable events are ignored; provider choice changes only in
     * onMapReady and the Refresh Location button.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    /**
     * Shows a non-cancelable "Excellence..." dialog for about two seconds on a background thread
     * and then dismisses it; the runnable posted to the UI thread has an empty body.
     */
    public void runDummy() {

        progressDialog = ProgressDialog.show(hwmAssetsMapActivity.this, "", "Excellence...",
                true);
        new Thread() {
            public void run() {
                try {

                    // The sleep is what keeps the dialog visible; an interrupt ends it early and
                    // the dialog is still dismissed.
                    sleep(2000);
                    runOnUiThread(new Runnable() {
                        public void run() {

                        }
                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                progressDialog.dismiss();
            }
        }.start();
    }

    /**
     * Same timing pattern as runDummy with a "Fetching Data..." message; nothing is fetched in
     * this body.
     */
    public void runGetTasksThread() {

        progressDialog = ProgressDialog.show(this, "", "Fetching Data...",
                true);
        new Thread() {
            public void run() {
                try {
                    sleep(2000);
                    runOnUiThread(new Runnable() {
                        public void run() {
                        }
                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                progressDialog.dismiss();
            }
        }.start();
    }

    /**
     * Formats the current moment using DATE_FORMAT_NOW in the default locale and time zone.
     */
    public static String now() {
        Calendar cal = Calendar.getInstance();
        // A new formatter is built per call because SimpleDateFormat instances are not
        // thread-safe, and the static method may be called from more than one thread.
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);
        return sdf.format(cal.getTime());
    }

    /**
     * Prompts for the asset's address text, pre-filled with the geocoded first address line. Save
     * stores the edited text in currentpremise and calls createNewAsset at the last tapped point;
     * Cancel only closes the prompt and leaves the red tap marker on the map.
     */
    public void alertDialogCreateMarker(String marker_title,
                                        String marker_message) {

        AlertDialog.Builder mAlertDialog = new AlertDialog.Builder(this);
        AlertDialog.Builder alertDialog;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            alertDialog = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            alertDialog = new AlertDialog.Builder(this);
        }

        LayoutInflater layoutInflater = LayoutInflater.from(hwmAssetsMapActivity.this);
        // Inflated with a null parent because the dialog, not an existing view group, becomes its
        // container.
        final View textEntryView = layoutInflater.inflate(R.layout.popup_asset_edit, null);

        EditText txtNew = (EditText) textEntryView.findViewById(R.id.txtAssetEdit);

        // Setting Dialog Message
        alertDialog.setView(textEntryView);
        txtNew.setText(currentpremise);

        alertDialog.setCancelable(true).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        // Save is a button inside the inflated layout rather than a builder button, so it closes
        // the dialog only when its handler calls dismiss.
        final Button btnSave = ((Button) textEntryView.findViewById(R.id.btnSaveStatus));
        // The dialog is created before the listener is attached so the listener can capture it in
        // a final local and dismiss it.
        final AlertDialog dialog = alertDialog.create();


        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

               EditText txtNew = (EditText) textEntryView.findViewById(R.id.txtAssetEdit);

               // The text is read from the dialog view at click time, so edits the user made to
               // the pre-filled address are kept.
               currentpremise = txtNew.getText().toString();
               // Every single quote becomes a double quote before the asset is created. For
               // example, O'Neil becomes O"Neil in the posted Address field.
               currentpremise = currentpremise.replaceAll("'", "\"");
                // latLng is the point of the tap that opened this prompt, unless another tap
                // replaced it while the prompt was open.
                createNewAsset(latLng);
                dialog.dismiss();


            }
        });

        dialog.show();
    }

    /**
     * Records the tapped point and reacts according to action: in "ADDASSETS" mode it keeps one
     * red marker and geocodes silently before prompting for the asset. In "INCIDENT" mode it
     * reloads markers and tags a new one. Otherwise it clears the map and shows a titled marker.
     */
    @Override
    public void onMapClick(LatLng point) {

        // Stored before branching so alertDialogCreateMarker and the tasks can reach the same
        // point later.
        latLng = point;

        if( "ADDASSETS".equals(action)){

            if (latLng != null) {

                // Only one pending tap marker exists at a time: the previous red marker is removed
                // before the new one is added.
                if(mMarker != null) {
                    mMarker.remove();
                }

                mMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
                markerID = "";
                mMarkerOptions = new MarkerOptions();
                mMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.icn_map_red));
                mMarkerOptions.position(latLng);
                // The reference is kept so the next tap can remove this marker.
                mMarker = mMap.addMarker(mMarkerOptions);
            }

            // ReverseGeocodingTaskNoMarker fills the current* fields and, still in this mode,
            // opens the asset prompt from its onPostExecute.
            new ReverseGeocodingTaskNoMarker(getBaseContext()).execute(latLng);
        }
        else if( "INCIDENT".equals(action)){

            if (latLng != null) {
                mMap.clear();
                new syncAddMarkers(getBaseContext()).execute("INCIDENT");

                markerID = "";
                mMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
                mMarkerOptions = new MarkerOptions();
                mMarkerOptions.position(latLng);

                hwmMarkerContentHelperV2 contentMarker = new hwmMarkerContentHelperV2(
                        "", "", "", "", "","", "INCIDENT", "INCIDENT","");

                Marker defaultMarker = mMap.addMarker(mMarkerOptions);

                // The helper recorded for this marker id is what CustomInfoWindowAdapter and
                // onInfoWindowClick read for it.
                contentMarkerMap.put(defaultMarker.getId(), contentMarker);

                new ReverseGeocodingTask(getBaseContext()).execute(latLng);
            }
        }
        else {

            // In every other mode the map is emptied first, so only the latest tapped point is
            // shown; ReverseGeocodingTask adds a titled copy of the marker when the address
            // arrives.
            mMap.clear();
            mMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
            mMarkerOptions = new MarkerOptions();
            mMarkerOptions.position(latLng);
            Marker marker = mMap.addMarker(mMarkerOptions);
            marker.showInfoWindow();
            new ReverseGeocodingTask(getBaseContext()).execute(latLng);
        }
    }


    Marker lastOpenned = null;

    /**
     * Marker id to the content shown in its info window, filled by onMapClick in "INCIDENT" mode
     * and by syncAddMarkers. Nothing in this class removes entries, including mMap.clear(), so it
     * grows with each reload.
     */
    private HashMap<String, hwmMarkerContentHelperV2> contentMarkerMap = new HashMap<String, hwmMarkerContentHelperV2>();

    /**
     * Reads the marker's stored content, then acts by mode. PILOT, INCIDENT, VALVE and COMMERCIAL
     * do nothing. RESIDENTIAL opens the job-detail dialog from the marker's title and snippet.
     * DAMAGE_ASSESSMENT and DASHBOARD start a new instance of this activity with job extras.
     */
    @Override
    public void onInfoWindowClick(Marker marker) {

        // Without a stored helper every value stays an empty string, so the DASHBOARD status check
        // below treats the marker as open.
        String job_status = "", job_code = "", task_code = "", rec_status = "", service_type_code = "", module_code = "";
        markerID = "";
        hwmMarkerContentHelperV2 contentMarker = contentMarkerMap.get(marker.getId());


        if (contentMarker != null) {
            job_code = contentMarker.getCode();
            task_code = contentMarker.getTaskDesc();
            rec_status = contentMarker.getRecStatus();
            job_status = contentMarker.getStatus();
            service_type_code = contentMarker.getServiceTypeCode();
            module_code = contentMarker.getModuleCode();
        }

        if ("PILOT".equals(action)) {
            // no action

        } else if ("INCIDENT".equals(action)) {
            // no action

        } else if ("VALVE".equals(action)) {
            // no action

        } else if ("COMMERCIAL".equals(action)) {
            // no action

        } else if ("RESIDENTIAL".equals(action)) {

            // Title and snippet are passed as job_code and task_code; markers built by
            // syncAddMarkers use the asset class name for both.
            String sMarkerTitle = marker.getTitle();
            String sMarkerSnippet = marker.getSnippet();

            Intent intent = new Intent(getApplicationContext(), hwmJobDetailActivityDialog.class);
            Bundle bundle = new Bundle();
            bundle.putString("action", "RESIDENTIAL");
            bundle.putString("job_code", sMarkerTitle);
            bundle.putString("task_code", sMarkerSnippet);
            intent.putExtras(bundle);
            startActivity(intent);
        } else if ("DAMAGE_ASSESSMENT".equals(action)) {

            // Requires a geocoded tap so the Address, Locality and coordinate extras describe a
            // real point.
            if (this.tapFlag == 1) {

                Intent jobdetailsintent = new Intent(
                        getApplicationContext(),
                        hwmAssetsMapActivity.class);
                Bundle jobbundle = new Bundle();
                jobbundle.putString("action", "DAMAGE_ASSESSMENT");
                jobbundle.putString("service_type", service_type);

                jobbundle.putString("job_action", "DAMAGE_ASSESSMENT");
                jobbundle.putString("job_type", service_type);
                jobbundle.putString("job_code", sProjecCode);

                jobbundle.putString("Address",currentpremise);
                jobbundle.putString("Locality", currentcity);
                jobbundle.putString("PostalCode", currentpostalcode);
                jobbundle.putString("StateName", currentstate);
                jobbundle.putString("CountryCode", currentcountrycode);
                jobbundle.putString("Latitude", String.valueOf(currentlat));
                jobbundle.putString("Longitude", String.valueOf(currentlng));

                jobdetailsintent.putExtras(jobbundle);
                startActivity(jobdetailsintent);

                // Clearing the flag forces another tap before the next launch.
                tapFlag = 0;
            } else {
                alertDialogInvalidCredentials("Please tap the map. Then send this location.");
            }


        }
		else if ("DASHBOARD".equals(action)){

            // Markers whose status is "CP", "R", "C" or "DEFAULT_CITY" open nothing; any other
            // status, including an empty one, launches the detail screen.
            if (!"CP".equals(job_status) && !"R".equals(job_status) && !"C".equals(job_status) && !"DEFAULT_CITY".equals(job_status)) {
                Intent jobdetailsintent2 = new Intent(
                        getApplicationContext(),
                        hwmAssetsMapActivity.class);
                Bundle jobbundle2 = new Bundle();

                // rec_status "A" wins over module_code. For example, rec_status "A" with module
                // "SR" still gives action "SO"; an empty rec_status with module "SO" also gives
                // "SO"; anything else gives "SR".
                if("A".equals(rec_status)) {
                    jobbundle2.putString("action", "SO");
                }else if ("SO".equals(module_code)){
                    jobbundle2.putString("action", "SO");
                }else{
                    jobbundle2.putString("action", "SR");
                }

                jobbundle2.putString("rec_status", rec_status);
                jobbundle2.putString("dashboard_mode", sDashboardMode);
                jobbundle2.putString("service_type_code", service_type_code);
                jobbundle2.putString("job_code", job_code);
                jobbundle2.putString("task_code", task_code);

                jobdetailsintent2.putExtras(jobbundle2);
                startActivity(jobdetailsintent2);
            }
        }
    }

    @Override
    public void onCameraChange(CameraPosition position) {
    }

    @Override
    public void onMapLongClick(LatLng point) {
    }

    /**
     * Repeats the removal done in onPause; unlike onPause it has no SecurityException handler.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }


    /**
     * Reverse geocodes the tapped point and then creates the asset without showing an info window.
     */
    private class ReverseGeocodingTask_NoInfoBox extends AsyncTask<LatLng, Void, String> {

        /**
         * Own dialog field, shadowing the activity's, so this task dismisses only the dialog it
         * showed.
         */
        ProgressDialog progressDialog;
        Context mContext;

        public ReverseGeocodingTask_NoInfoBox(Context context) {
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the UI thread, so the dialog is up before the background
            // geocoding starts.
            progressDialog = ProgressDialog.show(hwmAssetsMapActivity.this, "",
                    "Retrieving Data", true);
        }

        @Override
        protected String doInBackground(LatLng... params) {

            setProgressBarVisibility(true);
            Geocoder geoCoder = new Geocoder(mContext);

            LatLng pos = params[0];

            double pos_lat = pos.latitude;
            double pos_lng = pos.longitude;

            List<Address> addressList = null;
            try {
                // Blocking lookup for one result. When the geocoding service is unavailable an
                // IOException is printed and addressList stays null, so addressText remains "" and
                // the address fields keep their previous values.
                addressList = geoCoder.getFromLocation(pos.latitude, pos.longitude, 1);

            } catch (IOException e) {
                e.printStackTrace();
            }
            String addressText = "";

            if (addressList != null && addressList.size() > 0) {
                Address address = addressList.get(0);

                // The first address line is used only when getMaxAddressLineIndex is above 0, i.e.
                // the address has at least two lines. For example, a one-line address with
                // locality L and country C yields ", L, C"; a null locality prints as "null".
                addressText = String.format("%s, %s, %s",
                        address.getMaxAddressLineIndex() > 0 ? address
                                .getAddressLine(0) : "",
                        address.getLocality(), address.getCountryName());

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

            // Set even when the lookup failed, so a send after a failed geocode uses the new
            // coordinates with the old address fields.
            tapFlag = 1;
            currentlat = pos_lat;
            currentlng = pos_lng;
            currentaddress = addressText;
            setProgressBarVisibility(false);

            return addressText;
        }

        @Override
        protected void onPostExecute(String address) {
            super.onPostExecute(address);

            progressDialog.dismiss();
            // The title applies only to markers added from these options afterwards; the markers
            // initGasPilotFeature added before starting this task already exist.
            mMarkerOptions.title(address);
            mTapTextView.setText(address);
            // The asset is posted only after the address fields for this point are filled, which
            // is why the post is started here rather than from initGasPilotFeature.
            new SendTaskQuickNotification(getBaseContext()).execute("ON");
        }
    }

    /**
     * Reverse-geocodes a tapped point, falling back to ReverseGeocodingHelperV2 when the platform
     * geocoder returns nothing. When done it adds a titled marker at the point and opens its info
     * window.
     */
    private class ReverseGeocodingTask extends AsyncTask<LatLng, Void, String> {

        ProgressDialog progressDialog;
        Context mContext;

        public ReverseGeocodingTask(Context context) {
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(hwmAssetsMapActivity.this, "",
                    "Retrieving Data", true);
        }

        @Override
        protected String doInBackground(LatLng... params) {

            setProgressBarVisibility(true);
            Geocoder geoCoder = new Geocoder(mContext);

            LatLng pos = params[0];

            double pos_lat = pos.latitude;
            double pos_lng = pos.longitude;

            List<Address> addressList = null;
            try {
                addressList = geoCoder.getFromLocation(pos.latitude, pos.longitude, 1);

            } catch (IOException e) {
                e.printStackTrace();
            }
            String addressText = "";

            if (addressList != null && addressList.size() > 0) {
                Address address = addressList.get(0);

                addressText = String.format("%s, %s, %s",
                        address.getMaxAddressLineIndex() > 0 ? address
                                .getAddressLine(0) : "",
                        address.getLocality(), address.getCountryName());

                address.getLocality();
                currentcity = address.getLocality();
                currentcounty = address.getSubAdminArea();
                currentstreetname = address.getThoroughfare();
                currentstreetnumber = address.getSubThoroughfare();
                currentneighborhood = address.getSubLocality();
                currentpremise = address.getAddressLine(0);
                currentstate = address.getAdminArea();
                currentpostalcode = address.getPostalCode();
                currentcountrycode = address.getCountryCode();
            } else {
                // Fall back to the helper when the platform geocoder finds nothing
                ReverseGeocodingResult result = ReverseGeocodingHelperV2.getGeocodingResult(mContext, pos_lat,pos_lng);
                // The fallback fills the same fields as the geocoder branch except
                // currentstreetname and currentneighborhood, which keep their previous values.
                currentcity = result.getCurrentCity();
                currentcounty = result.getCurrentCounty();

                String streetNo = result.getStreetNo();
                String streetName = result.getStreetName();
                // Built from the street number and name with a space between. For example, "12"
                // and "Main" give "12 Main"; a null part prints as "null".
                currentpremise = streetNo + " " + streetName;
                currentstate = result.getState();
                currentpostalcode = result.getPostalCode();
                currentcountrycode = result.getCountry();

                // The only way doInBackground returns null: addressText starts as "" and the
                // geocoder branch always produces a formatted string, so only the helper's result
                // can be null.
                addressText = result.getAddress();
            }

            tapFlag = 1;
            currentlat = pos_lat;
            currentlng = pos_lng;
            currentaddress = addressText;
            setProgressBarVisibility(false);

            return addressText;
        }

        @Override
        protected void onPostExecute(String address) {
            super.onPostExecute(address);

            progressDialog.dismiss();
            // A null address means the fallback helper also failed; the configuration dialog's
            // Home button would then finish this activity.
            if (address == null) {
                alertDialogInvalidConfigurationTasks(mContext, "Address was not found. Please try again.");
            } else {
                mMarkerOptions.title(address);
                mTapTextView.setText(address);
                // Adds a marker from the shared options, now carrying the address as its title,
                // and opens its info window.
                mMap.addMarker(mMarkerOptions).showInfoWindow();
            }
        }
    }

    /**
     * Reverse geocodes the tapped point and, when adding assets, asks for the asset details.
     */
    private class ReverseGeocodingTaskNoMarker extends AsyncTask<LatLng, Void, String> {

        ProgressDialog progressDialog;
        Context mContext;

        public ReverseGeocodingTaskNoMarker(Context context) {
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(hwmAssetsMapActivity.this, "",
                    "Retrieving Data", true);
        }

        @Override
        protected String doInBackground(LatLng... params) {

            setProgressBarVisibility(true);
            Geocoder geoCoder = new Geocoder(mContext);

            LatLng pos = params[0];

            double pos_lat = pos.latitude;
            double pos_lng = pos.longitude;

            List<Address> addressList = null;
            try {
                addressList = geoCoder.getFromLocation(pos.latitude, pos.longitude, 1);

            } catch (IOException e) {
                e.printStackTrace();
            }
            String addressText = "";

            if (addressList != null && addressList.size() > 0) {
                Address address = addressList.get(0);

                addressText = String.format("%s, %s, %s",
                        address.getMaxAddressLineIndex() > 0 ? address
                                .getAddressLine(0) : "",
                        address.getLocality(), address.getCountryName());

                address.getLocality();
                currentcity = address.getLocality();
                currentcounty = address.getSubAdminArea();
                currentstreetnumber = address.getSubThoroughfare();
                currentstreetname = address.getThoroughfare();
                currentneighborhood = address.getSubLocality();
                currentpremise = address.getAddressLine(0);
                currentstate = address.getAdminArea();
                currentpostalcode = address.getPostalCode();
                currentcountrycode = address.getCountryCode();
            }

            tapFlag = 1;
            currentlat = pos_lat;
            currentlng = pos_lng;
            currentaddress = addressText;
            setProgressBarVisibility(false);

            return addressText;
        }

        @Override
        protected void onPostExecute(String address) {
            super.onPostExecute(address);

            progressDialog.dismiss();

            // action is read when the lookup finishes, so leaving add-asset mode while the task is
            // running suppresses the prompt.
            if( "ADDASSETS".equals(action) ){

                alertDialogCreateMarker("Create Asset: " + currentaddress, "");

            }
        }
    }



    /**
     * Reports the outcome of an asset save. Upload Photo opens UploadActivity for the returned
     * record id, Done finishes with result code 4, and Back to Map reloads the asset markers for
     * the current facility.
     */
    public void alertDialogSaveAssetSuccess(final Context context, String title, final String returnmsg) {

        String msg = "There was an issue processing your request. Please contact support. ";

        if( returnmsg != "" && returnmsg != null) {
            msg = "Results saved successfully";
        }

        AlertDialog.Builder mAlertDialog = new AlertDialog.Builder(this);
        AlertDialog.Builder dataUpload;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            dataUpload = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            dataUpload = new AlertDialog.Builder(this);
        }
        dataUpload.setTitle("");
        dataUpload.setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("Upload Photo", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {

                        // context is the one passed by SendTaskQuickNotification, built from
                        // getBaseContext(); startActivity itself is called on the activity.
                        Intent intent = new Intent(context, UploadActivity.class);
                        Bundle bundle = new Bundle();

                        bundle.putString("wosoid", returnmsg);
                        bundle.putString("module", "hpm_asset");


                        intent.putExtras(bundle);
                        startActivity(intent);

                    }
                })
                .setNegativeButton("Done", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(context, hwmAssetsMapActivity.class);
                        // Result code 4 is what the starting activity receives with this intent
                        // when the user chooses Done.
                        hwmAssetsMapActivity.this.setResult(4, intent);
                        hwmAssetsMapActivity.this.finish();
                    }
                }).setNeutralButton("Back to Map", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Reloads markers with the facility from the extras and "0" as the asset
                        // class code; the dialog closes and the activity stays open.
                        new syncAddMarkers(getBaseContext()).execute(sFacilityID, "0");
                    }
                });

        dataUpload.create().show();
    }

    /**
     * Sends the tapped location with the selected task and reports the result.
     */
    private class SendTask extends AsyncTask<String, Void, String> {

        ProgressDialog progressDialog;

        /**
         * The argument is not stored; the task reads the activity's mContext field instead.
         */
        public SendTask(Context context) {
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(hwmAssetsMapActivity.this, "",
                    "Sending Data", true);
        }

        @Override
        protected String doInBackground(String... params) {

            String strTaskCode = params[0];

            CookieSyncManager.createInstance(mContext);
            CookieManager cookieManager = CookieManager.getInstance();
            // Clears every WebView cookie before the post, then reads a "RESULTS" cookie
            // afterwards; the value returned is what CookieManager reports for that name, not the
            // sendJson response.
            cookieManager.removeAllCookie();

            String my_member_key = "", my_user_code="";
            String my_member_id = "", my_employee_id="", my_user_name="";
            Boolean my_member_login_valid = true;

            SharedPreferences mPrefs = getSharedPreferences("membership_data", Context.MODE_PRIVATE);
            member_url_web_services = mPrefs.getString("member_url_web_services", null);

            SharedPreferences settings = getSharedPreferences("login_data", Context.MODE_PRIVATE);
            my_member_key = settings.getString("memberKey", null);
            my_member_id= settings.getString("memberID", null);
            my_user_code = settings.getString("userCode", null);
            my_employee_id = settings.getString("employeeID", null);
            my_user_name = settings.getString("userName", null);
            my_member_login_valid = settings.getBoolean("loginValid", true);

            ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("member_key", my_member_key));
            nameValuePairs.add(new BasicNameValuePair("user_code", my_user_code));
            nameValuePairs.add(new BasicNameValuePair("Address", currentpremise));
            nameValuePairs.add(new BasicNameValuePair("Locality", currentcity));
            nameValuePairs.add(new BasicNameValuePair("PostalCode", currentpostalcode));
            nameValuePairs.add(new BasicNameValuePair("StateName", currentstate));
            nameValuePairs.add(new BasicNameValuePair("CountryCode", currentcountrycode));
            nameValuePairs.add(new BasicNameValuePair("Latitude", String.valueOf(currentlat)));
            nameValuePairs.add(new BasicNameValuePair("Longitude",  String.valueOf(currentlng)));
            nameValuePairs.add(new BasicNameValuePair("Northernly", ""));
            nameValuePairs.add(new BasicNameValuePair("Easterly", ""));
            nameValuePairs.add(new BasicNameValuePair("TaskID", strTaskCode));
            nameValuePairs.add(new BasicNameValuePair("SvcType", service_type));
            nameValuePairs.add(new BasicNameValuePair("SOConditionCode", ""));

            if("SR".equals(action)) {
                nameValuePairs.add(new BasicNameValuePair("rec_source", "SR"));
            }else if ("SO".equals(action)){
                nameValuePairs.add(new BasicNameValuePair("rec_source", "SO"));
            }else{
                nameValuePairs.add(new BasicNameValuePair("rec_source","GOOGLE"));
            }
            nameValuePairs.add(new BasicNameValuePair("rec_source_ref_no", markerID));

            // Same body and endpoint as postDataRouteInfo, with the task id taken from the first
            // execute argument.
            RestClient.getInstance().sendJson(nameValuePairs,member_url_web_services + "hwServices/CISService.svc/GPSTracker");

            String results = cookieManager.getCookie("RESULTS");

            return results;
        }

        @Override
        protected void onPostExecute(String results) {
            super.onPostExecute(results);

            progressDialog.dismiss();

            String work_order_no = "";
            JSONObject json;
            try {
                // If results is not a JSON object containing return_message, the JSONException is
                // caught and the dialog below gets an empty work-order string.
                json = new JSONObject(results);
                work_order_no = json.getString("return_message");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The raw result text is shown in the message, while the parsed return_message becomes
            // the id offered to the Upload button.
            alertDialogJobSuccess(mContext, results + " Submit another service request or go back to your dashboard.", work_order_no);
        }
    }

    /**
     * Creates the new asset at the current location on the server.
     */
    private class SendTaskQuickNotification extends AsyncTask<String, Void, String> {

        ProgressDialog progressDialog;
        Context mContext;

        public SendTaskQuickNotification(Context context) {
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(hwmAssetsMapActivity.this, "",
                    "Creating Asset", true);
        }

        @Override
        protected String doInBackground(String... params) {

            // Prepares the cookie manager for the given context; the post itself goes through
            // RestClient.
            CookieSyncManager.createInstance(mContext);

            String my_member_key = "", my_user_code="";
            String my_member_id = "", my_employee_id="", my_user_name="";
            Boolean my_member_login_valid = true;

            SharedPreferences mPrefs = getSharedPreferences("membership_data", Context.MODE_PRIVATE);
            member_url_web_services = mPrefs.getString("member_url_web_services", null);

            SharedPreferences settings = getSharedPreferences("login_data", Context.MODE_PRIVATE);
            my_member_key = settings.getString("memberKey", null);
            my_member_id= settings.getString("memberID", null);
            my_user_code = settings.getString("userCode", null);
            my_employee_id = settings.getString("employeeID", null);
            my_user_name = settings.getString("userName", null);
            my_member_login_valid = settings.getBoolean("loginValid", true);

            ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("member_key", my_member_key));
            nameValuePairs.add(new BasicNameValuePair("user_code", my_user_code));


            // A known location wins over the street name. For example, sLocationCode "L7" sends
            // location_id "L7", while a null, "null" or empty code sends street_name from the last
            // geocode instead.
            if (sLocationCode != null && (!"null".equals(sLocationCode) && !"".equals(sLocationCode))) {
                nameValuePairs.add(new BasicNameValuePair("location_id", sLocationCode));
            } else {
                nameValuePairs.add(new BasicNameValuePair("street_name", currentstreetname));
            }

            nameValuePairs.add(new BasicNameValuePair("Address", currentpremise));
            nameValuePairs.add(new BasicNameValuePair("Locality", currentcity));
            nameValuePairs.add(new BasicNameValuePair("PostalCode", currentpostalcode));
            nameValuePairs.add(new BasicNameValuePair("StateName", currentstate));
            nameValuePairs.add(new BasicNameValuePair("CountryCode", currentcountrycode));
            nameValuePairs.add(new BasicNameValuePair("Latitude", String.valueOf(currentlat)));
            nameValuePairs.add(new BasicNameValuePair("Longitude",  String.valueOf(currentlng)));
            nameValuePairs.add(new BasicNameValuePair("Northernly", ""));
            nameValuePairs.add(new BasicNameValuePair("Easterly", ""));

            // These four fields mark the record as an asset: the fixed service type and source
            // "ASSET", the asset class id as ConditionCode, and the facility id from the extras.
            nameValuePairs.add(new BasicNameValuePair("SvcType", "ASSET"));
            nameValuePairs.add(new BasicNameValuePair("ConditionCode", sAssetClassID));

            nameValuePairs.add(new BasicNameValuePair("rec_source", "ASSET"));
            nameValuePairs.add(new BasicNameValuePair("facility_id", sFacilityID));

            // Stays "" when the post is not made, which onPostExecute treats as no result.
            String results = "";
            if (String.valueOf(currentlat) != "") {
                results = RestClient.getInstance().sendJson(nameValuePairs,member_url_web_services + "hwServices/CISService.svc/GPSTracker");
            }
            return results;
        }

        @Override
        protected void onPostExecute(String results) {
            super.onPostExecute(results);

            progressDialog.dismiss();

            // An empty result skips the toast and the save dialog; the map is cleared either way.
            if (!"".equals(results)) {

                JSONObject json;
                try {
                    json = new JSONObject(results);
                    // rec_id identifies the saved asset and is handed to the save dialog as the id
                    // for photo upload; return_message is only toasted. A reply without either key
                    // raises JSONException, which is printed and skips both.
                    String in = json.getString("rec_id");
                    String out = json.getString("return_message");

                    int duration = Toast.LENGTH_LONG;
                    Toast toast = Toast.makeText(mContext, out, duration);
                    toast.show();

                    alertDialogSaveAssetSuccess(mContext, "Confirmation", in);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Clearing removes the pilot marker just created; markers come back only when the user
            // picks Back to Map in the save dialog.
            mMap.clear();
        }
    }


    /**
     * Handles only the service-request button. A send needs tapFlag set by a finished geocode;
     * otherwise the warning dialog asks for a tap.
     */
    private final class ButtonsClickListener implements View.OnClickListener {
        public void onClick(View v) {

            int id = v.getId();

            if (id == R.id.btn_service_request) {

                if (tapFlag == 1) {
                    new SendTask(getBaseContext()).execute(sTaskID);
                    // The flag is cleared right after the task starts, so a second press without a
                    // new tap shows the warning.
                    tapFlag = 0;

                    return;
                } else {
                    alertDialogInvalidCredentials("Please tap the map. Then send this location.");
                    return;
                }
            }

        }
    }

    /**
     * Renders every info window from one inflated view. getInfoWindow returns null so the map
     * keeps its default frame and asks getInfoContents for the inside.
     */
    class CustomInfoWindowAdapter implements
            com.google.android.gms.maps.GoogleMap.InfoWindowAdapter {

        /**
         * Inflated once in the constructor and reused for every marker, which is why render clears
         * all fields before filling them.
         */
        private final View mContents;

        CustomInfoWindowAdapter() {
            mContents = getLayoutInflater().inflate(
                    R.layout.hwm_custom_info_contentsv2, null);
        }

        public View getInfoWindow(Marker marker) {
            return null;
        }

        @Override
        public View getInfoContents(Marker marker) {
            // The map renders the returned view into an image when the window opens, so later
            // changes to mContents do not alter a window already shown.
            render(marker, mContents);
            return mContents;
        }


        /**
         * Fills the reused view for one marker. The title comes from the marker, and the address,
         * code, task and crew lines come from contentMarkerMap when an entry exists for the marker
         * id.
         */
        private void render(Marker marker, View view) {

            String title = marker.getTitle();
            titleUi = ((TextView) view.findViewById(R.id.title));
            snippetUi = ((TextView) view.findViewById(R.id.snippet));
            snippetAddress = ((TextView) view.findViewById(R.id.snipAddress));
            snippetCode = ((TextView) view.findViewById(R.id.snipCode));
            snippetTask = ((TextView) view.findViewById(R.id.snipTask));
            snippetCrew = ((TextView) view.findViewById(R.id.snipCrew));

            // Texts from the previously rendered marker are wiped first so they cannot appear on
            // this one.
            snippetUi.setText("");
            snippetAddress.setText("");
            snippetCode.setText("");
            snippetTask.setText("");
            snippetCrew.setText("");


            if (title != null) {
                titleUi.setText(title);
            } else {
                titleUi.setText("");
            }


            String snippet = marker.getSnippet();
            snippetUi.setVisibility(View.GONE);
            // The generic snippet line ends up hidden in every branch; marker details are shown
            // through the dedicated lines below.
            if (("".equals(snippet) || "null".equals(snippet))) {
                snippetUi.setText("");
                snippetUi.setVisibility(View.GONE);
            } else {
                snippetUi.setVisibility(View.GONE);
            }

            hwmMarkerContentHelperV2 contentMarker = contentMarkerMap.get(marker.getId());

            if (contentMarker != null) {
                String strAddress = contentMarker.getAddress();
                String strCode = contentMarker.getCode();
                String strTask = contentMarker.getTaskDesc(); String strCrew = contentMarker.getCrew();


                // Each detail line is shown only when its value is not the empty string, so blank
                // fields take no space in the window.
                if (!"".equals(strAddress)) {

                    snippetAddress.setVisibility(View.VISIBLE);
                    snippetAddress.setText(strAddress);

                } else {

                    snippetAddress.setText("");
                    snippetAddress.setVisibility(View.GONE);
                }

                if (!"".equals(strCode)) {

                    snippetCode.setVisibility(View.VISIBLE);
                    snippetCode.setText(strCode);

                } else {
                    snippetCode.setText("");
                    snippetCode.setVisibility(View.GONE);
                }

                if (!"".equals(strTask)) {
                    snippetTask.setVisibility(View.VISIBLE);
                    snippetTask.setText(strTask);
                } else {
                    snippetTask.setText("");
                    snippetTask.setVisibility(View.GONE);
                }


                if (!"".equals(strCrew)) {
                    snippetCrew.setVisibility(View.VISIBLE);
                    // The crew line is prefixed, e.g. crew "C12" shows as "assigned to C12".
                    snippetCrew.setText("assigned to " + strCrew);
                } else {
                    snippetCrew.setText("");
                    snippetCrew.setVisibility(View.GONE);
                }
            }

        }
    }


    /**
     * Posts an image file name to the SaveImageFilename endpoint, linked to an hpm_asset record;
     * the response is returned from doInBackground, and onPostExecute does nothing with it.
     */
    public class saveFileName extends AsyncTask<String, Void, String> {

        String results;

        /**
         * Assigns the activity's mContext field, since this class declares no context field of its
         * own.
         */
        public saveFileName(Context context) {
            mContext = context;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... params) {

            // Expects at least two arguments: the parent record id, then the file name. The second
            // argument is also sent as image_desc, so the description always equals the file name.
            String parentID = params[0];
            String filename = params[1];
            String description = params[1];

            SharedPreferences settings = getSharedPreferences("login_data", Context.MODE_PRIVATE);
            String my_member_key = settings.getString("memberKey", null);
            String my_employee_id = settings.getString("employeeID", null);
            String my_user_code = settings.getString("userCode", null);

            SharedPreferences mPrefs = getSharedPreferences("membership_data", Context.MODE_PRIVATE);
            String member_url_web_services = mPrefs.getString("member_url_web_services", null);

            ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("member_key", my_member_key));
            nameValuePairs.add(new BasicNameValuePair("image_file", filename));
            nameValuePairs.add(new BasicNameValuePair("image_desc", description));
            nameValuePairs.add(new BasicNameValuePair("parent_feature", "hpm_asset"));
            nameValuePairs.add(new BasicNameValuePair("parent_feature_id",parentID));
            nameValuePairs.add(new BasicNameValuePair("employee_id", my_employee_id));

            String results = "";
            HttpClient mHttpClient = new DefaultHttpClient();
            HttpConnectionParams.setConnectionTimeout(mHttpClient.getParams(),15000);
            JSONObject json = new JSONObject();

            try {
                // Same JSON-over-POST pattern and 15 s connection timeout as getMemberData.
                HttpPost mHttpPost = new HttpPost(member_url_web_services + "hwServices/CISService.svc/SaveImageFilename");

                for (NameValuePair nvp : nameValuePairs) {
                    json.put(nvp.getName(), nvp.getValue());
                }

                StringEntity se = new StringEntity(json.toString());
                mHttpPost.setEntity(se);
                mHttpPost.setHeader("Accept", "application/json");
                mHttpPost.setHeader("Content-type", "application/json");

                HttpResponse mHttpResponse = mHttpClient.execute(mHttpPost);
                HttpEntity entity = mHttpResponse.getEntity();
                if (entity != null) {
                    results = RestClient.convertStreamToString(entity.getContent());
                }


            } catch (JSONException e) {
                Log.e(TAG, "JSON parse error: " + e.toString());
            } catch (UnsupportedEncodingException e) {

            } catch (ClientProtocolException e) {

            } catch (IOException e) {
                Log.e(TAG, "HttpPost error: " + e.toString());
            }

            // Empty string when no entity came back or a caught exception occurred.
            return results;
        }

        @Override
        protected void onPostExecute(String results) {

        }
    }

    /**
     * Downloads the active asset markers for a facility and redraws the map with them, recording
     * each marker's content for the info window and fitting the camera around them.
     */
    private class syncAddMarkers extends AsyncTask<String, Void, String> {

        /**
         * assetclasscode is stored from the second argument but not sent; facilityid is both sent
         * and used for the PMS filter.
         */
        private String facilityid, assetclasscode, results;
        Paint mPaint = new Paint();
        Point mPoint = new Point();
        ProgressDialog progressDialog;

        /**
         * Assigns the activity's mContext field, as saveFileName does.
         */
        public syncAddMarkers(Context context) {
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            // Indeterminate, non-cancelable dialog with no text, so the user cannot dismiss it
            // before the reload finishes.
            progressDialog = ProgressDialog.show(hwmAssetsMapActivity.this, "", "", true, false);
        }

        @Override
        protected String doInBackground(String... params) {

            facilityid = params[0];
            assetclasscode = params[1];

            // Runs on the background thread because getMarkerData blocks on the network. Execute
            // must pass two arguments, since params[1] is read just above.
            results = getMarkerData("active_asset_markers", facilityid, "0", "", "");
            return results;
        }

        @Override
        protected void onPostExecute(String results) {
            // The map is emptied before parsing, so a failed download leaves an empty map.
            mMap.clear();

            try {
                // The service returns a bare JSON array; wrapping it as the value of "Markers"
                // lets JSONObject parse it. An empty response gives "{\"Markers\":}", which throws
                // and is logged.
                JSONObject jsonData = new JSONObject("{\"Markers\":" + results + "}");

                JSONArray jArray = jsonData.getJSONArray("Markers");

                LatLng hcmc = null;

                LatLngBounds.Builder mLatLngBounds = new LatLngBounds.Builder();

                for (int i = 0; i < jArray.length(); i++) {

                    String latitude = jArray.getJSONObject(i).getString("latitude");
                    String longitude = jArray.getJSONObject(i).getString("longitude");

                    // In PMS mode a record from another facility is skipped, unless the requested
                    // facility id is empty or "null", in which case every record is kept.
                    if("PMS".equals(sDashboardMode)) {

                        // skip markers of other facilities
                        String returnfacility = jArray.getJSONObject(i).getString("facility_id");
                        if(!facilityid.equals("") && !"null".equals(facilityid) && !facilityid.equals(returnfacility)) {
                            continue;
                        }
                    }

                    // Records with an empty, "null" or "0" latitude are not plotted and do not
                    // count toward the camera bounds; the longitude is not checked.
                    if (!latitude.equals("") && !"null".equals(latitude) && !latitude.equals("0")) {

                        hcmc = new LatLng(jArray.getJSONObject(i).getDouble("latitude"), jArray.getJSONObject(i).getDouble("longitude"));

                        String description = jArray.getJSONObject(i).getString("description");
                        String locality = jArray.getJSONObject(i).getString("Locality");

                        String asset_class_name = jArray.getJSONObject(i).getString("asset_class_name");
                        String feature_name = jArray.getJSONObject(i).getString("feature_class");
                        String feature_class_id = jArray.getJSONObject(i).getString("feature_class_id");
                        String returncallid = jArray.getJSONObject(i).getString("rec_source_ref_no");
                        String returncallvalue = jArray.getJSONObject(i).getString("task_desc");
                        String returncallid1 = jArray.getJSONObject(i).getString("call_id");
                        String returnmarkercolor = jArray.getJSONObject(i).getString("icon");


                        // The server's icon value picks the base image: RED, GREEN and BLUE have
                        // their own images, and ORANGE or any other value uses the orange one.
                        if ("RED".equals(returnmarkercolor)) {
                            mapBitmapDisplay = BitmapFactory.decodeResource(getResources(), R.drawable.icn_map_red_r);
                        } else if ("ORANGE".equals(returnmarkercolor)) {
                            mapBitmapDisplay = BitmapFactory.decodeResource(getResources(), R.drawable.icn_map_orange_r);
                        } else if ("GREEN".equals(returnmarkercolor)) {
                            mapBitmapDisplay = BitmapFactory.decodeResource(getResources(), R.drawable.icn_map_green_r);
                        } else if ("BLUE".equals(returnmarkercolor)) {
                            mapBitmapDisplay = BitmapFactory.decodeResource(getResources(), R.drawable.icn_map_blue_r);
                        } else {
                            mapBitmapDisplay = BitmapFactory.decodeResource(getResources(), R.drawable.icn_map_orange_r);
                        }


                        // In PMS mode the colour choice is replaced by status: rec_status "CP"
                        // gives the completed icon; status "E" or "P" give their own icons;
                        // anything else uses the "r" set. Each of the last three has an "assigned"
                        // variant when description2 is non-empty.
                        if ("PMS".equals(sDashboardMode)) {

                            String return_rec_status = jArray.getJSONObject(i).getString("rec_status");
                            String return_jobstatus = jArray.getJSONObject(i).getString("status");
                            String return_crew_code = jArray.getJSONObject(i).getString("description2");

                            // rec_status is checked first. For example, a record with rec_status
                            // "CP" and status "E" shows the completed icon.
                            if ("CP".equals(return_rec_status)) {
                                mapBitmapDisplay = BitmapFactory.decodeResource(getResources(), R.drawable.icn_map_generic_wo_completed);
                            } else if ("E".equals(return_jobstatus)) {

                                if (!"".equals(return_crew_code) && return_crew_code != null) {
                                    mapBitmapDisplay = BitmapFactory.decodeResource(getResources(), R.drawable.icn_map_generic_wo_e_assigned);
                                } else {
                                    mapBitmapDisplay = BitmapFactory.decodeResource(getResources(), R.drawable.icn_map_generic_wo_e);
                                }
                            } else if ("P".equals(return_jobstatus)) {
                                if (!"".equals(return_crew_code) && return_crew_code != null) {
                                    mapBitmapDisplay = BitmapFactory.decodeResource(getResources(), R.drawable.icn_map_generic_wo_p_assigned);
                                } else {
                                    mapBitmapDisplay = BitmapFactory.decodeResource(getResources(), R.drawable.icn_map_generic_wo_p);
                                }
                            } else {
                                if (!"".equals(return_crew_code) && return_crew_code != null) {
                                    mapBitmapDisplay = BitmapFactory.decodeResource(getResources(), R.drawable.icn_map_generic_wo_r_assigned);
                                } else {
                                    mapBitmapDisplay = BitmapFactory.decodeResource(getResources(), R.drawable.icn_map_generic_wo_r);
                                }
                            }


                        }


                        // Copies the decoded icon onto a new ARGB_8888 bitmap of the same size;
                        // that copy is what becomes the marker's icon.
                        Bitmap newMarkerBitmap = Bitmap.createBitmap(mapBitmapDisplay.getWidth(), mapBitmapDisplay.getHeight(), Bitmap.Config.ARGB_8888);
                        int newWidth = mapBitmapDisplay.getWidth();
                        int newHeight = mapBitmapDisplay.getHeight();
                        Point mPoint = new Point();

                        // Paint
                        mPaint = hwmMapUtils.getMapTextPaintColor("P", "A");
                        mPaint.setTextAlign(Paint.Align.CENTER);
                        mPaint.setAntiAlias(true);
                        mPaint.setTextAlign(Paint.Align.CENTER);
                        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                        mPaint.setStrokeWidth(2);
                        Canvas canvas = new Canvas(newMarkerBitmap);
                        canvas.drawBitmap(mapBitmapDisplay, 0, 0, null);

                        hwmMarkerContentHelperV2 contentMarker;

                        // Positional helper arguments: module "ASSETS", then description,
                        // rec_source_ref_no, feature_class_id, asset class name, an empty value,
                        // call_id, feature class and locality.
                        contentMarker = new hwmMarkerContentHelperV2("ASSETS", description, returncallid, feature_class_id,asset_class_name,"", returncallid1, feature_name,locality);

                        Marker marker = mMap.addMarker(new MarkerOptions().position(hcmc).title(asset_class_name).snippet(asset_class_name).icon(BitmapDescriptorFactory.fromBitmap(newMarkerBitmap)));

                        // Registered under the marker's id so render and onInfoWindowClick can
                        // find this record's details.
                        contentMarkerMap.put(marker.getId(), contentMarker);

                        // Only plotted points enter the bounds, matching the hcmc check below.
                        mLatLngBounds.include(hcmc);
                    }
                }

                // hcmc is non-null only if at least one record was plotted, which keeps build()
                // from being called on an empty builder, which throws.
                if (hcmc != null) {

                    LatLngBounds bounds = mLatLngBounds.build();
                    // Padding in pixels between the fitted markers and the map edges; with a
                    // single point the bounds collapse to that point and the camera zooms in on
                    // it.
                    int padding = 70;
                    mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
                }

            } catch (JSONException e) {
                Log.e(TAG, "JSON parse error: " + e.toString());
            }
            // Dismissed after the try block, so the dialog closes even when parsing failed.
            progressDialog.dismiss();
        }
    }
}
