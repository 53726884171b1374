/*
 * Shows a map where the user picks a facility to see its assets as colored markers and, in
 * ADDASSETS mode, taps a point to register a new asset there. onCreate caches credentials,
 * onCreateView embeds the map and starts the facility download, and onMapReady wires the listeners
 * and only then lets initDefaultModules choose the mode from the launching intent, because that
 * step clears the map. A tap starts a background reverse-geocoding task that fills the shared
 * current* address fields. The create-asset dialog then takes a description, and
 * SendTaskQuickNotification posts those fields with the intent's asset class, facility and process
 * to the GPSTracker service. A SUCCESS reply opens an action panel for the new record, while
 * syncAddMarkers redraws a facility's markers and keys each one's details by marker id in
 * contentMarkerMap, which CustomInfoWindowAdapter and onInfoWindowClick read back.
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
import android.graphics.Color;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.FileProvider;

import com.caltelor.assets.ActivityAssetSearch;
import com.caltelor.assets.InspectionForm;
import com.caltelor.assets.R;
import com.caltelor.assets.ReverseGeocodingHelperV2;
import com.caltelor.assets.ReverseGeocodingResult;
import com.caltelor.assets.barcode.ScanNewBarcode;
import com.caltelor.assets.hwmAssignAssetCoordinates;
import com.caltelor.assets.upload.UploadActivity;
import com.caltelor.assets.util.RestClient;
import com.caltelor.assets.workorders.WorkOrder_New;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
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
import java.io.InputStream;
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

/**
 * The fragment is its own listener for map taps, marker clicks, info-window clicks, camera changes
 * and platform location updates. It is also the map's LocationSource, so each fix passes through
 * onLocationChanged before the my-location dot moves.
 */
public class FragmentAddAssets extends MapFragment implements GoogleMap.OnMapClickListener,
        GoogleMap.OnMapLongClickListener, GoogleMap.OnCameraChangeListener, LocationListener,
        LocationSource, GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener, OnMapReadyCallback  {


    //Site locations
    private HashMap<String, hwmMarkerContentHelperV2> contentMarkerMap = new HashMap<>();
    private HashMap<String, hwmMarkerContentHelper> contentMarkerMap2 = new HashMap<>();

    //actionbar
    ActionBar actionBar;
    private LinearLayout action_dashboard;

    public String sCurrentCity = "";

    private Button btn_c, btn_p, btn_f, btn_u;
    private Spinner spinner_tasks, spinner_facility;



    String FILENAME_SAN_PU = "XML_SAN_PU";
    File get_FILENAME_SAN_PU;
    String[] SavedFiles;

    private Button submit_san_ll, submit_san_pu, submit_san_other, submit_service_request;



    private GoogleMap mMap;
    Bitmap mapBitmapDisplay;
    private Uri imageUri;
    /**
     * Matches the literal request code 1 passed when the camera is launched from the asset action
     * panel.
     */
    private static final int TAKE_IMAGE = 1;

    /**
     * Set to 1 by every reverse-geocoding task once the current* fields describe a tapped point.
     * The DAMAGE_ASSESSMENT branch of onInfoWindowClick reads it and resets it to 0, so 0 there
     * means no point has been geocoded since the last send.
     */
    public int tapFlag = 0;
    /**
     * While 0, onLocationChanged moves the camera to the next fix that falls outside the visible
     * region, and then sets this to 1 so it happens only once. initOnOffFeatureUI and the Refresh
     * Location button put it back to 0 to allow one more jump.
     */
    public int intOnLoad = 0;


    /**
     * Filled from the login_data and membership_data preferences in onCreate. Being static, all
     * instances of this fragment share the values read last. The request methods below read the
     * same preferences again into locals rather than using these.
     */
    public static String memberKey, usercode, member_url_web_services, defaultModule;
    /**
     * Chosen by getBestProvider in onMapReady and replaced by the GPS provider when Refresh
     * Location is pressed; onResume requests updates from whichever name is held at that moment.
     */
    private String provider;
    Marker mMarker;
    Marker tappedmarker;
    /**
     * Assigned only in onMapReady, so while it is null onPause and onResume skip all location
     * work.
     */
    private LocationManager locationManager;
    /**
     * Set by the map through activate and cleared by deactivate; onLocationChanged forwards fixes
     * only while it is non-null.
     */
    private OnLocationChangedListener mListener;
    /**
     * Options for the most recent tapped point. The reverse-geocoding tasks later set its title,
     * and ReverseGeocodingTask adds another marker from it once the address is known.
     */
    MarkerOptions markerOptions;
    /**
     * Id of the marker last created or clicked. It is emptied before each new tap or info-window
     * click and sent as rec_source_ref_no by postDataRouteInfo.
     */
    String markerID;
    boolean isGPSEnabled = false;
    boolean isNetworkEnabled = false;
    boolean canGetLocation = false;
    LinearLayout transparentbar;
    private Button mapLayers;
    String currentaddress;
    LinearLayout legendLayout;
    private boolean isFirstTimeGetFocused;
    private TextView mCameraTextView, mTapTextView;
    String service_type;
    public String tempTasks;
    SubMenu subMenu1;
    private static final int LOG_INSPECTION = 2;
    private static final String TAG = "HiperWeb";
    /**
     * Labels for the map-type dialog. Its click handler maps positions 1, 2 and 3 to satellite,
     * hybrid and terrain and any other position to the road map, so this order must stay in step
     * with that switch.
     */
    private static final CharSequence[] MAP_TYPE_ITEMS =
            {"Road Map", "Satellite", "Hybrid", "Terrain"};

    /**
     * Mode string that decides how map taps, marker clicks and info-window clicks behave. It
     * becomes ADDASSETS through initOnOffFeatureUI and DASHBOARD otherwise. Every comparison puts
     * the constant first, so a null mode simply falls into the default branches.
     */
    String action;
    LatLng currentmarkerposition;
    MapFragment mapFragment;
    String memberCity;
    String memberState;
    private ProgressDialog progressDialog;
    private String sAssetClassDesc;
    private String sAssetClassID;
    String sComments;
    /**
     * When equal to PMS, marker loads ask for pms data and filter by facility, icons switch to
     * work-order variants, and the inspection and photo-gallery buttons send work-order values
     * instead of asset values.
     */
    String sDashboardMode;
    private String sFacilityID;
    private String sIconMap;
    /**
     * From the location_code extra. When it is null, the text null or empty,
     * SendTaskQuickNotification sends the geocoded street name instead of a location_id.
     */
    private String sLocationCode;
    private String sProcessID;
    String sProjecCode;
    private String sRecSourceNo;
    String sTaskFromSpinner;
    String sTaskID;
    private String sTrackingID;
    public String serviceType;
    TextView snippetAddress;
    TextView snippetCode;
    TextView snippetCrew;
    TextView snippetTask;
    TextView snippetUi;
    TextView titleUi;
    ArrayList<String> stringArrayList;
    /**
     * Facility codes kept at the same positions as the facility spinner's rows. Index 0 is an
     * empty code that stands for the Select a Facility prompt, so a spinner position indexes
     * straight into this list.
     */
    ArrayList<String> stringFacilityArrayList;
    String townsList = "";
    /**
     * Also overwritten by the syncAddMarkers and saveFileName constructors, which have no field of
     * their own by this name; getServiceTasks builds its spinner adapter from whatever value it
     * holds.
     */
    Context mContext = getActivity();
    FragmentAssetMap item = null;
    private HashMap<String, FragmentAssetMap> markers = new HashMap<>();
    private HashMap<Integer, Marker> nMarkers = new HashMap<>();
    Marker lastOpenned = null;
    Boolean blnTraffic = false;
    private String sAssetClass = "";
    private String sLocation = "";
    private String sFacility = "";
    private String s_facility_id = "";
    private String sAssetDesc = "";
    private String sAssetCode = "";
    private String sAssetID = "";
    private String sSerialNo = "";
    private String sModelNo = "";
    private String sStatus = "";
    private String sServiceTypeCode = "";
    private String sModuleCode = "";
    private String sJobReportNo = "";


    /**
     * Reads the launching activity's extras and picks the mode. It must run after mMap is set,
     * because both fallback paths and initOnOffFeatureUI clear the map; onMapReady calls it last.
     * The locals action and service_type shadow the fields, so the fields change only through
     * initOnOffFeatureUI or the DASHBOARD assignments.
     */
    public void initDefaultModules(){
        Intent intent = getActivity().getIntent();
        Bundle b = intent.getExtras();
        if(b!=null) {
            String action = b.getString("action");
            String service_type = b.getString("service_type");

            // These extras feed the GPSTracker request sent by SendTaskQuickNotification: the
            // asset class goes out as ConditionCode, together with facility_id and process_id, and
            // location_code decides between location_id and street_name.
            sAssetClassID = b.getString("asset_class_id");
            sIconMap = b.getString("icon_map");
            sAssetClassDesc = b.getString("asset_class_desc");
            sProcessID= b.getString("process_id");
            sAssetClassID= b.getString("asset_class_id");
            sFacilityID= b.getString("facility_id");
            sLocationCode= b.getString("location_code");


            // Only the exact, case-sensitive text ADDASSETS turns on tap-to-create; the first
            // argument fixes the service_type field to ASSET. With no extras at all, the else
            // branch below gives the same DASHBOARD result.
            if("ADDASSETS".equals(action)){
                initOnOffFeatureUI("ASSET", action);
            }else{
                mMap.clear();
                this.action = "DASHBOARD";
            }



        }else{
            mMap.clear();
            this.action = "DASHBOARD";
        }
    }
    /**
     * Enters a mode: stores the service type and action, re-arms the one-time camera jump by
     * zeroing intOnLoad, removes every marker, hides the legend and zooms to level 18. It needs
     * legendLayout from onCreateView and mMap from onMapReady to be set already.
     */
    private void initOnOffFeatureUI(String service_type, String action){
        this.service_type = service_type;
        this.action = action;
        intOnLoad =0;

        mMap.clear();

        legendLayout.setVisibility(View.GONE);
        mMap.moveCamera(CameraUpdateFactory.zoomTo(18));

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences shared1 = getActivity().getSharedPreferences("login_data", Context.MODE_PRIVATE);
        defaultModule = (shared1.getString("defaultModule", null));
        memberKey = (shared1.getString("memberKey", null));
        usercode = shared1.getString("userCode", null);

        memberState = shared1.getString("memberState", "");
        memberCity = shared1.getString("memberCity", "");

        SharedPreferences shared2 = getActivity().getSharedPreferences("membership_data", Context.MODE_PRIVATE);
        member_url_web_services = (shared2.getString("member_url_web_services", null));
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The superclass builds the map view; it is then inserted as the first child of the
        // container frame inside this fragment's own layout, so the layout's other views draw
        // above the map.
        View v = super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.main_fragment_activity, container, false);

        // Finds children of the map view by the numeric ids 1 and 2 and re-anchors the child with
        // id 2 from the top to the bottom of its parent, with 30-pixel right and bottom margins.
        // If either lookup finds nothing, this line throws.
        RelativeLayout.LayoutParams lps = (RelativeLayout.LayoutParams) ((View) v.findViewById(1).getParent()).findViewById(2).getLayoutParams();
        lps.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
        lps.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        lps.setMargins(0, 0, 30, 30);

        ((FrameLayout) rootView.findViewById(R.id.container)).addView(v, 0);
        // Gets this fragment back from the fragment manager by the container id, so the cast only
        // holds while this class is the fragment in that container. The map arrives later through
        // onMapReady, so mMap is null until then.
        FragmentAddAssets frag = (FragmentAddAssets) getActivity()
                .getFragmentManager().findFragmentById(R.id.container);
        frag.getMapAsync(this);
        mTapTextView = rootView.findViewById(R.id.tap_text);
        mCameraTextView = rootView.findViewById(R.id.camera_text);

        //Initialize dropdown menu
        new getFacilityList_Spinner(getActivity()).execute("");

        // The facility list is loaded by the background task started just above; until it
        // finishes, the spinner has no adapter and stringFacilityArrayList is still null.
        spinner_facility = (Spinner) rootView.findViewById(R.id.layerSpinner);
        spinner_facility.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ((TextView) parent.getChildAt(0)).setTextColor(Color.WHITE);
                // The spinner position is used directly as an index into the facility codes.
                // Position 0 is the prompt with an empty code, which clears the map. For example,
                // picking the third facility (position 3) reads index 3, the third code returned
                // by the server, and loads its markers.
                String[] tempstring = stringFacilityArrayList.toArray(new String[stringFacilityArrayList.size()]);
                s_facility_id= tempstring[position];

                // Any non-empty code starts syncAddMarkers for that facility, which replaces all
                // markers on the map when it completes.
                if("".equals(s_facility_id) || s_facility_id==null){
                    mMap.clear();
                }else{
                    new syncAddMarkers(getActivity()).execute(s_facility_id);
                }

            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });



        transparentbar = (LinearLayout) rootView.findViewById(R.id.transparent_panel);
        legendLayout = (LinearLayout) rootView.findViewById(R.id.legendLayout);
        // ButtonsClickListener handles only the map-layers button; its switch has no other case.
        mapLayers = (Button) rootView.findViewById(R.id.mapLayers);
        ButtonsClickListener blistener = new ButtonsClickListener();
        mapLayers.setOnClickListener(blistener);


        return rootView;
    }

    /**
     * Runs once the map object is available, and all map-dependent setup lives here: listeners, a
     * starting zoom of 15, this fragment as location source, the custom info-window adapter, a
     * camera move to the last known fix, and finally the mode choice.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.mMap = googleMap;

        UiSettings settings = mMap.getUiSettings();
        settings.setZoomControlsEnabled(false);

        this.mMap.setOnMapLongClickListener(this);
        this.mMap.setOnCameraChangeListener(this);
        this.mMap.setOnMapClickListener(this);
        this.mMap.setOnMarkerClickListener(this);
        this.mMap.setOnInfoWindowClickListener(this);
        this.mMap.moveCamera(CameraUpdateFactory.zoomTo(15));
        this.mMap.setLocationSource(this);
        // setMyLocationEnabled throws SecurityException when location permission is missing; the
        // toast lets setup carry on without the location layer.
        try {
            this.mMap.setMyLocationEnabled(true);
        } catch (SecurityException e) {
            Toast.makeText(getActivity(), "Sorry, application does not have permissions for location.", Toast.LENGTH_SHORT).show();
        }
        this.mMap.setInfoWindowAdapter(new FragmentAddAssets.CustomInfoWindowAdapter());

        LocationManager manager = (LocationManager) this.getActivity().getSystemService( Context.LOCATION_SERVICE );
        manager.isProviderEnabled( LocationManager.GPS_PROVIDER );
        manager.isProviderEnabled( LocationManager.NETWORK_PROVIDER);

        // Getting LocationManager object from System Service LOCATION_SERVICE
        locationManager = (LocationManager)getActivity().getSystemService(
                Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        // An empty Criteria with enabledOnly set to false lets getBestProvider name a provider
        // even if it is switched off, in which case the last-known-location read below may return
        // null.
        provider = locationManager.getBestProvider(criteria, false);
        Location location = null;
        try {
            location = locationManager.getLastKnownLocation(provider);
        } catch (SecurityException e) {
            Toast.makeText(getActivity(), "Sorry, application does not have permissions for location.", Toast.LENGTH_SHORT).show();
        }
        // Initialize the location fields
        if (location != null) {
            // Centers on the cached fix and animates to zoom 15; without a cached fix the camera
            // stays at zoom 15 wherever the map started.
            double lat = location.getLatitude();
            double lng = location.getLongitude();
            LatLng latLng = new LatLng(lat, lng);
            this.mMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
            this.mMap.animateCamera(CameraUpdateFactory.zoomTo(15));

        }

        // Called last so that its map clear, and in ADDASSETS mode its zoom to 18, take effect
        // after the camera setup above.
        initDefaultModules();
    }
    private void setUpMap() {
        UiSettings settings = mMap.getUiSettings();
        mMap.setMyLocationEnabled( true );
        mMap.setOnMapLongClickListener(this);
        mMap.setOnCameraChangeListener( this );
        mMap.setOnMapClickListener( this );
        mMap.setOnMarkerClickListener( this );
        mMap.setOnInfoWindowClickListener(this);

    }

    /**
     * Expects the passed view to be a CheckBox; its checked state switches the traffic layer on or
     * off, and any other view type throws ClassCastException.
     */
    public void onTrafficToggled(View view) {
        CheckBox checkBox = (CheckBox) view;
        this.mMap.setTrafficEnabled(checkBox.isChecked());
    }


    /**
     * Posts member key, request name, user code and record source as one JSON object to the
     * MemberData service method and returns the raw response body. It blocks on the network, so it
     * has to run off the main thread. An empty entity or a caught exception gives an empty string.
     */
    public String getMemberData(String member_request, String rec_source ) {
        String value = "";

        SharedPreferences prefs = getActivity().getSharedPreferences("login_data", Context.MODE_PRIVATE);
        String memberKey = prefs.getString("memberKey", null);
        String userCode = prefs.getString("userCode", null);

        SharedPreferences url = getActivity().getSharedPreferences( "membership_data", Context.MODE_PRIVATE );
        String member_url_web_services = url.getString("member_url_web_services", null);
        // The pairs are flattened into a single JSON object below, so a later duplicate name would
        // overwrite the earlier value.
        ArrayList<NameValuePair> JSONParams = new ArrayList<>();

        JSONParams.add( new BasicNameValuePair( "member_key", memberKey ) );
        JSONParams.add( new BasicNameValuePair( "member_request", member_request ) );
        JSONParams.add( new BasicNameValuePair( "user_code", userCode) );
        JSONParams.add( new BasicNameValuePair( "rec_source", rec_source) );

        HttpClient client = new DefaultHttpClient();
        // Only the connection phase is limited to 15 seconds; no socket read timeout is set here.
        int timeoutValue = 15000;
        HttpConnectionParams.setConnectionTimeout( client.getParams(),  timeoutValue);
        JSONObject json = new JSONObject();

        try {
            //send HttpPost request
            HttpPost request = new HttpPost( member_url_web_services + "hwServices/CISService.svc/" + "MemberData");

            for (NameValuePair param : JSONParams) {
                json.put(param.getName(), param.getValue());
            }

            request.setEntity(new StringEntity(json.toString()));
            request.setHeader("Accept", "application/json");
            request.setHeader("Content-type", "application/json");

            //handles HttpPost response
            HttpResponse response = client.execute(request);

            //Checking response
            HttpEntity entity = response.getEntity();

            // A null entity leaves the result empty, the same outcome as a failed request.
            if (entity != null) {

                InputStream instream = entity.getContent();
                value = RestClient.convertStreamToString(instream);
            }

        } catch (JSONException e) {
            // Encoding and protocol errors are caught without logging; only JSON and I/O errors
            // are logged, and every caught exception ends in the empty-string result.
            Log.e(TAG, "JSON parse error: " + e.toString());
        } catch (UnsupportedEncodingException e) {

        } catch (ClientProtocolException e) {

        } catch (IOException e) {
            Log.e(TAG, "HttpPost error: " + e.toString());
        }
        return value;
    }

    /**
     * Same request pattern as getMemberData, sent to the MapData service method with an extra
     * member_request_filter and a fixed service_type_code of 0. syncAddMarkers calls it on its
     * background thread with pms or active_asset_markers and the facility code as filter; f1, f2
     * and f3 are not sent.
     */
    public String getMarkerData(String member_request, String member_request_filter, String f1, String f2, String f3 ) {
        String value = "";

        SharedPreferences prefs = getActivity().getSharedPreferences("login_data", Context.MODE_PRIVATE);
        String memberKey = prefs.getString("memberKey", null);
        String userCode = prefs.getString("userCode", null);

        SharedPreferences url = getActivity().getSharedPreferences( "membership_data", Context.MODE_PRIVATE );
        String member_url_web_services = url.getString("member_url_web_services", null);
        ArrayList<NameValuePair> JSONParams = new ArrayList<>();

        JSONParams.add( new BasicNameValuePair( "member_key", memberKey ) );
        JSONParams.add( new BasicNameValuePair( "member_request", member_request ) );
        JSONParams.add( new BasicNameValuePair( "member_request_filter", member_request_filter ) );
        JSONParams.add( new BasicNameValuePair( "user_code", userCode) );
        JSONParams.add( new BasicNameValuePair("service_type_code", "0"));

        HttpClient client = new DefaultHttpClient();
        int timeoutValue = 15000;
        HttpConnectionParams.setConnectionTimeout( client.getParams(),  timeoutValue);
        JSONObject json = new JSONObject();

        try {
            //send HttpPost request
            HttpPost request = new HttpPost( member_url_web_services + "hwServices/CISService.svc/" + "MapData");

            for (NameValuePair param : JSONParams) {
                json.put(param.getName(), param.getValue());
            }

            request.setEntity(new StringEntity(json.toString()));
            request.setHeader("Accept", "application/json");
            request.setHeader("Content-type", "application/json");

            //handles HttpPost response
            HttpResponse response = client.execute(request);

            //Checking response
            HttpEntity entity = response.getEntity();

            if (entity != null) {

                InputStream instream = entity.getContent();
                value = RestClient.convertStreamToString(instream);
            }

        } catch (JSONException e) {
            Log.e(TAG, "JSON parse error: " + e.toString());
        } catch (UnsupportedEncodingException e) {

        } catch (ClientProtocolException e) {

        } catch (IOException e) {
            Log.e(TAG, "HttpPost error: " + e.toString());
        }
        return value;
    }

    /**
     * Only PILOT mode consumes the click, remembering the marker id and opening its info window
     * here. Returning false in other modes leaves the map's default handling in place, which
     * centers on the marker and opens its info window.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {

        boolean consumed = false;
        if("PILOT".equals(action)) {
            markerID="";
            markerID = marker.getId();
            marker.showInfoWindow();
            consumed= true;

        }

        return consumed;

    }

    /**
     * Sends the last geocoded address and coordinates, the given task id, the service type and the
     * last marker id to the GPSTracker service method through RestClient.sendJson. It reads the
     * current* fields, so until a reverse-geocoding task has completed they go out as null.
     */
    public void postDataRouteInfo(String tempTask) {
        String url = getActivity().getSharedPreferences("membership_data", Context.MODE_PRIVATE).getString("member_url_web_services", null);

        SharedPreferences prefs = getActivity().getSharedPreferences("login_data", Context.MODE_PRIVATE);
        String memberKey = prefs.getString("memberKey", null);
        String memberID = prefs.getString("memberID", null);
        String userCode = prefs.getString("userCode", null);
        String employeeID = prefs.getString("employeeID", null);
        String employeeName = prefs.getString("userName", null);
        boolean loginValid = prefs.getBoolean("loginValid", true);


        ArrayList<NameValuePair> JSONParams = new ArrayList<>();

        JSONParams.add(new BasicNameValuePair("member_key", memberKey));
        JSONParams.add(new BasicNameValuePair("user_code", userCode));
        JSONParams.add(new BasicNameValuePair("Address", currentpremise));
        JSONParams.add(new BasicNameValuePair("Locality", currentcity));
        JSONParams.add(new BasicNameValuePair("PostalCode", currentpostalcode));
        JSONParams.add(new BasicNameValuePair("StateName", currentstate));
        JSONParams.add(new BasicNameValuePair("CountryCode", currentcountrycode));
        JSONParams.add(new BasicNameValuePair("Latitude", String.valueOf(currentlat)));
        JSONParams.add(new BasicNameValuePair("Longitude", String.valueOf(currentlng)));
        JSONParams.add(new BasicNameValuePair("Northernly", ""));
        JSONParams.add(new BasicNameValuePair("Easterly", ""));
        JSONParams.add(new BasicNameValuePair("TaskID", tempTask));
        JSONParams.add(new BasicNameValuePair("SvcType", service_type));
        JSONParams.add(new BasicNameValuePair("SOConditionCode", ""));


        // rec_source follows the mode: SR and SO pass through unchanged, and any other action,
        // including null, is sent as GOOGLE.
        if("SR".equals(action)) {
            JSONParams.add(new BasicNameValuePair("rec_source", "SR"));
        }else if("SO".equals(action)){
            JSONParams.add(new BasicNameValuePair("rec_source", "SO"));
        }else{
            JSONParams.add(new BasicNameValuePair("rec_source", "GOOGLE"));
        }
        JSONParams.add(new BasicNameValuePair("rec_source_ref_no", markerID));

        RestClient.getInstance().sendJson(JSONParams, url + "hwServices/CISService.svc/" + "GPSTracker");

    }

    /**
     * Shows a non-cancelable result dialog whose Upload button opens ActivityAssetSearch with the
     * mode, service type and record id. The id is cut out of the reply text, and the Home button
     * opens ActivityAssetSearch before finishing the host activity.
     */
    public void alertDialogJobSuccess(final Context context, String alertmsg, String successresults ){

        /**** Set Notification Properties ****/

        if(successresults.indexOf(':')>0) {
            // Used only when a colon appears after the first character. The segment after the
            // first colon loses its first and last characters; for example OK:"42" splits into OK
            // and "42", and the id becomes 42. Any text after a second colon is dropped.
            String[] s = successresults.split(":");
            successresults = s[1].substring(1, s[1].length() - 1);

        }
        AlertDialog.Builder builder;
        // The Material alert theme is used only on API 21 and later, where it exists; older
        // devices get the default dialog theme. The other dialogs below choose their theme the
        // same way.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {


              builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);

        }else{
               builder = new AlertDialog.Builder(getActivity());
        }

        builder.setTitle("Requested Result");
        final String parts = successresults;
        builder.setMessage(alertmsg)
                .setCancelable(false)
                .setPositiveButton("Home", new DialogInterface.OnClickListener() {
                    // Starts ActivityAssetSearch and then finishes the host activity, so this map
                    // screen leaves the back stack.
                    public void onClick(DialogInterface dialog, int id) {
                        initOperationsDashboard();
                        FragmentAddAssets.this.getActivity().finish();
                    }
                })
                .setNeutralButton("Upload", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        Intent intent;
                        intent = new Intent(getActivity(), ActivityAssetSearch.class);

                        Bundle b = new Bundle();
                        b.putString("recsource", action);
                        b.putString("servicetype", service_type);
                        b.putString("wosoid", parts.trim());
                        intent.putExtras(b); //Put your id to your next Intent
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
     * Same Home and Back to Menu dialog without the upload option. It is shown when no tasks are
     * configured and when a reverse-geocoding result is null. Back to Menu only dismisses it.
     */
    public void alertDialogInvalidConfigurationTasks(final Context context, String message){

        /**** Set Notification Properties ****/

        AlertDialog.Builder builder;
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {


            builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);

        }else{
            builder = new AlertDialog.Builder(getActivity());
        }

        builder.setTitle("Invalid Configuration");
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Home", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        initOperationsDashboard();
                        FragmentAddAssets.this.getActivity().finish();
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
     * Informational dialog with one dismiss button; setCancelable(false) means the back key does
     * not close it.
     */
    public void alertDialogInvalidConfiguration(final String message){

        /**** Set Notification Properties ****/

        AlertDialog.Builder builder;
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {


            builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);

        }else{
            builder = new AlertDialog.Builder(getActivity());
        }
        builder.setTitle("Note:");
        builder.setMessage(message)
                .setCancelable(false)
                .setNegativeButton("Back to Map", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        AlertDialog alert = builder.create();
        alert.show();



    }
    /**
     * Asks for the description of the asset about to be created, pre-filled with the first
     * geocoded address line. Save stores the edited text in currentpremise and calls
     * createNewAsset. Cancel discards the entry, but the red tap marker stays on the map.
     */
    public void alertDialogCreateMarker(final String alertmsg, String successresults ){


        AlertDialog.Builder builder;
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {


            builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);

        }else{
            builder = new AlertDialog.Builder(getActivity());
        }

        //Setting the View of the Dialog to our custom layout
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View textEntryView = inflater.inflate(R.layout.popup_asset_edit, null);
        final EditText txtAssetDesc = (EditText) textEntryView.findViewById(R.id.txtAssetEdit);


        txtAssetDesc.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if(hasFocus){

                    if(isFirstTimeGetFocused){
                        txtAssetDesc.setText("");
                        isFirstTimeGetFocused=false;
                    }

                }
            }
        });

        txtAssetDesc.setText(currentpremise);
        builder.setView(textEntryView)
                .setCancelable(true)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });


        // The dialog is created before the Save listener is attached so the listener can close it.
        // Save is a button inside the custom layout, not one of the dialog's own buttons.
        final AlertDialog dialog = builder.create();
        Button btnSaveStatus = (Button) textEntryView.findViewById(R.id.btnSaveStatus);
        btnSaveStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText txtAssetDesc = (EditText) textEntryView.findViewById(R.id.txtAssetEdit);
                currentpremise = txtAssetDesc.getText().toString();
                // Single quotes become double quotes before the text is posted; for example
                // O'Brien Rd is sent as O"Brien Rd.
                currentpremise = currentpremise.replaceAll("'","\"");
                // Uses the latLng field that onMapClick stored for the tapped point.
                createNewAsset(latLng);
                dialog.cancel();
            }
        });



        dialog.show();


    }
    /**
     * Last point tapped on the map, written at the start of every onMapClick regardless of mode.
     */
    LatLng latLng;
    /**
     * Drops a pilot-icon marker at the point, records its id, and starts SendTaskQuickNotification
     * to post the current* address fields with the asset class. The post is started even when the
     * point is null; then no marker is added and markerID stays empty.
     */
    private void createNewAsset(LatLng latLng) {
        markerID = "";
        markerOptions = new MarkerOptions();
        markerOptions.position(latLng);
        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.icn_map_pilot));
        if(latLng!=null) {
            Marker marker = mMap.addMarker(markerOptions);
            markers.put(marker.getId(), item);
            markerID = marker.getId();

        }

        new SendTaskQuickNotification(getActivity()).execute("ON");

    }


    /**
     * Shows the settings prompt when either GPS or the network provider is off; both must be
     * enabled to skip it.
     */
    private void checkGpsEnabled(){

        LocationManager manager = (LocationManager) getActivity().getSystemService( Context.LOCATION_SERVICE );
        if ( !manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) || ! manager.isProviderEnabled( LocationManager.NETWORK_PROVIDER)) {

            showSettingsAlert();
        }

    }

    /**
     * Function to show settings alert dialog On pressing Settings button will
     * launch Settings Options
     * */


    public void showSettingsAlert() {

        AlertDialog.Builder builder;
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {


            builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);

        }else{
            builder = new AlertDialog.Builder(getActivity());
        }
        builder.setTitle("GPS Settings");

        // Setting Dialog Message
        builder.setMessage("GPS is not enabled. Do you want to go to settings menu?");

        // On pressing Settings button
        builder.setPositiveButton("Settings",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the system location-source settings screen.
                        Intent intent = new Intent(
                                Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                    }
                });

        builder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        // Showing Alert Message
        builder.show();
    }



    @Override
    public void onPause() {
        // Stops location updates to this listener while paused; onResume registers them again.
        if (locationManager != null) {
            try {
                locationManager.removeUpdates( this );
            } catch (SecurityException e) {
                Toast.makeText(getActivity(), "Sorry, application does not have permissions for location.", Toast.LENGTH_SHORT).show();
            }
        }
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();
        // locationManager is set only in onMapReady, so a non-null value here also means mMap
        // exists.
        if (locationManager != null) {
            try {
                mMap.setMyLocationEnabled( true );
                // Requests fixes from the held provider no more often than every 400 ms, and only
                // after a move of at least 1 metre.
                locationManager.requestLocationUpdates(provider, 400, 1, this);
            } catch (SecurityException e) {
                Toast.makeText(getActivity(), "Sorry, application does not have permissions for location.", Toast.LENGTH_SHORT).show();
            }
        }
    }


    @Override
    public void activate(OnLocationChangedListener listener) {
        mListener = listener;
    }


    @Override
    public void deactivate() {
        mListener = null;
    }

    /**
     * Forwards the fix to the map's location layer. Then, once per arming, it moves the camera to
     * zoom 20 on the fix if the fix lies outside the visible region. Fixes already on screen leave
     * intOnLoad at 0. The Refresh Location button also calls this method directly.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (mListener != null) {
            mListener.onLocationChanged(location);
            // Move the camera to the user's location once it's available!
            LatLngBounds curScreen = mMap.getProjection()
                    .getVisibleRegion().latLngBounds;

            if(intOnLoad!=1) {
                if (!curScreen.contains(new LatLng(location.getLatitude(), location.getLongitude()))) {
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 20));

                    intOnLoad = 1;
                }
            }
        }
    }

    @Override
    public void onProviderDisabled(String arg0) {

    }


    @Override
    public void onProviderEnabled(String arg0) {

    }

    @Override
    public void onStatusChanged(String arg0, int arg1, Bundle arg2) {

    }



    /**
     * Asks GetTaskByServiceType for the tasks of the current service type and fills the task
     * spinner with a prompt followed by each TaskDesc. stringArrayList keeps the matching TaskIDs
     * behind a leading empty entry. The value of tempTasks is saved unchanged under taskids in the
     * TASK_IDS preferences.
     */
    private Map<String, String> getServiceTasks() {


        SharedPreferences prefs = getActivity().getSharedPreferences("login_data", Context.MODE_PRIVATE);
        String memberKey = prefs.getString("memberKey", null);


        SharedPreferences url = getActivity().getSharedPreferences( "membership_data", Context.MODE_PRIVATE );

        String member_url_web_services = url.getString("member_url_web_services", null);

        ArrayList<NameValuePair> JSONParams = new ArrayList<>();

        JSONParams.add( new BasicNameValuePair( "member_key", memberKey ) );
        JSONParams.add( new BasicNameValuePair( "service_type", service_type ) );
        JSONObject json = new JSONObject();
        HashMap<String, String> respMap = new HashMap<>();


        HttpClient client = new DefaultHttpClient();
        int timeoutValue = 15000;
        HttpConnectionParams.setConnectionTimeout(client.getParams(), timeoutValue);

        try {
            //send HttpPost request
            HttpPost request = new HttpPost(member_url_web_services + "hwServices/CISService.svc/" + "GetTaskByServiceType");


            for (NameValuePair param : JSONParams) {
                json.put(param.getName(), param.getValue());
            }

            request.setEntity(new StringEntity(json.toString()));
            request.setHeader("Accept", "application/json");
            request.setHeader("Content-type", "application/json");

            //handles HttpPost response
            HttpResponse response = client.execute(request);
            //Checking response
            HttpEntity entity = response.getEntity();

            if (entity != null) {

                InputStream instream = entity.getContent();
                String value = RestClient.convertStreamToString(instream);
                // The server returns a bare JSON array; wrapping it under a key lets JSONObject
                // parse it, and org.json accepts the single-quoted key. For example,
                // [{"TaskID":"7","TaskDesc":"Flush"}] gives spinner rows Select a Task... and
                // Flush, and stringArrayList entries "" and 7.
                value = "{'ServiceRequestTasks':" + value + "}";
                Log.i("Read from server", value);

                JSONObject get_response_object = new JSONObject(value);
                JSONArray get_task_array = get_response_object.getJSONArray("ServiceRequestTasks");


                final Spinner spinner = (Spinner) getActivity().findViewById(R.id.taskSpinner);
                ArrayAdapter<String> taskAdapter = new ArrayAdapter<>(mContext, android.R.layout.simple_spinner_item);
                taskAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                taskAdapter.add("Select a Task...");

                stringArrayList = new ArrayList<>();

                stringArrayList.add("");


                for (int ta = 0; ta < get_task_array.length(); ++ta) {

                    String tasks = get_task_array.getJSONObject(ta).getString("TaskID").toString();
                    stringArrayList.add(tasks);

                    String taskDesc= get_task_array.getJSONObject(ta).getString("TaskDesc").toString();
                    taskAdapter.add(taskDesc);
                    if(taskDesc=="null"){
                        alertDialogInvalidConfigurationTasks(mContext, "There are no tasks available for this service type. Please login to HiperWeb desktop to create tasks.");
                        break;
                    }
                }

                spinner.setAdapter(taskAdapter);

                /**** Saving Data Into TASK_IDS ****/

                SharedPreferences.Editor editor = getActivity().getSharedPreferences("TASK_IDS", Context.MODE_PRIVATE).edit();
                editor.putString("taskids", tempTasks);
                editor.commit();

            }
        } catch (JSONException e) {
            Log.e(TAG, "JSON parse error: " + e.toString());
        } catch (UnsupportedEncodingException e) {

        } catch (ClientProtocolException e) {

        } catch (IOException e) {
            Log.e(TAG, "HttpPost error: " + e.toString());
        }
        return respMap;
    }


    private final class ButtonsClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {

                case R.id.mapLayers:

                    showMapTypeSelectorDialog();

                    break;
            }

        }
    }

    private void showMapTypeSelectorDialog() {

        // Pre-selects the row at the current map type minus one.
        int checkItem = mMap.getMapType() -1;

        AlertDialog.Builder builder;

        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {


             builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);

        }else{
             builder = new AlertDialog.Builder(getActivity());
        }
        builder.setTitle("Select Map Type");

        // The chosen type takes effect on the first tap and the dialog closes at once; there is no
        // confirm button.
        builder.setSingleChoiceItems(
                MAP_TYPE_ITEMS,
                checkItem,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Switch on the map type upon OK.
                        switch (which) {
                            case 1:
                                mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                                break;
                            case 2:
                                mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                                break;
                            case 3:
                                mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                                break;
                            // Position 0, and any position not listed, falls back to the road map.
                            default:
                                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        }
                        dialog.dismiss();
                    }
                }
        );
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);

        dialog.show();
    }


    /**
     * Opens ActivityAssetSearch without extras; both Home buttons call this before finishing the
     * host activity.
     */
    public void initOperationsDashboard(){

        Intent intent = new Intent(getActivity(), ActivityAssetSearch.class);
        startActivity(intent);

    }


    public static final String DATE_FORMAT_NOW = "yyyy/MM/dd";

    /**
     * Returns today's local date as a four-digit year, month and day separated by slashes,
     * building a new formatter on each call.
     */
    public static String now() {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);
        return sdf.format(cal.getTime());

    }

    /**
     * The fields from here to currentlat hold the address parts and coordinates of the last tapped
     * point. They are written by the reverse-geocoding tasks on background threads and read by the
     * dialogs, postDataRouteInfo and SendTaskQuickNotification. All are null until the first
     * geocode finishes.
     */
    String currentstreetname;
    String currentneighborhood;
    String currentcity;
    String currentstate;
    String currentcountrycode;
    String currentpostalcode;
    String currentpremise;
    String currentstreetnumber;
    String currentcounty;
    Double currentlat, currentlng;
    String sProjectDesc;

    /**
     * Routes a tap by mode. ADDASSETS replaces the single red tap marker and geocodes the point,
     * which leads to the create-asset dialog. INCIDENT clears the map, reloads incident markers
     * and adds a marker with an empty content record. Every other mode clears the map, shows a
     * bare marker with its info window, and geocodes.
     */
    @Override
    public void onMapClick(LatLng point) {

        this.latLng = point;
        if("ADDASSETS".equals(action)) {
            if (latLng != null) {
                if (mMarker != null) {
                    mMarker.remove();
                }
                mMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
                markerID="";
                markerOptions = new MarkerOptions();
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.icn_map_red));
                markerOptions.position(latLng);
                mMarker = mMap.addMarker(markerOptions);

            }
            // ReverseGeocodingTaskNoMarker adds no marker itself; when it completes in ADDASSETS
            // mode it opens alertDialogCreateMarker.
            new ReverseGeocodingTaskNoMarker(getActivity()).execute(latLng);
        }else if("INCIDENT".equals(action)) {
            if (latLng != null) {

                mMap.clear();
                new syncAddMarkers(getActivity()).execute("INCIDENT");

                markerID = "";
                mMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
                markerOptions = new MarkerOptions();
                markerOptions.position(latLng);

                //store marker data
                String job_desc ="";
                String code ="";
                String crew = "";
                String recStatus ="";
                String stat = "";
                String asset_code = "";
                String jobType = "INCIDENT";
                String projectCode="INCIDENT";
                String projectDesc = "";

                // Stored under the new marker's id so CustomInfoWindowAdapter and
                // onInfoWindowClick find a content record for it.
                hwmMarkerContentHelperV2 markerHelper = new hwmMarkerContentHelperV2(asset_code, job_desc, code, crew, recStatus, stat, jobType, projectCode, projectDesc);
                Marker m = mMap.addMarker(markerOptions);
                contentMarkerMap.put(m.getId(), markerHelper);

                new  ReverseGeocodingTask(getActivity()).execute(latLng);
            }
        } else{
            mMap.clear();
            mMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
            markerOptions = new MarkerOptions();
            markerOptions.position(latLng);
            Marker marker = mMap.addMarker(markerOptions);
            marker.showInfoWindow();

            // ReverseGeocodingTask adds another marker at the same point once the address is
            // known, this one titled with the address.
            new ReverseGeocodingTask(getActivity()).execute(latLng);
        }

    }

    @Override
    public void onMapLongClick(LatLng arg0) {

    }

    @Override
    public void onCameraChange(CameraPosition position) {

    }


    /**
     * Looks up the clicked marker's content record and dispatches by mode. RESIDENTIAL opens a job
     * detail dialog, DAMAGE_ASSESSMENT forwards the geocoded tap, and DASHBOARD opens
     * ActivityMainMap for open records. PILOT, VALVE, INCIDENT, COMMERCIAL, ADDASSETS and any
     * other mode do nothing.
     */
    @Override
    public void onInfoWindowClick(Marker marker) {

        markerID="";

        hwmMarkerContentHelperV2 markerHelper = contentMarkerMap.get(marker.getId());

        //store marker data
        String address ="";
        String code ="";
        String task_desc ="";
        String crew = "";
        String recStatus ="";
        String stat = "";

        String serviceTypeCode = "";
        String moduleCode = "";
        String job_report_no = "";
        // Without a record every field stays empty. In DASHBOARD mode that empty status is not in
        // the skip list, so the screen opens as SR with empty codes.
        if(markerHelper!=null) {

            address = markerHelper.getAddress();
            code = markerHelper.getCode();
            task_desc = markerHelper.getTaskDesc();
            crew = markerHelper.getCrew();
            recStatus = markerHelper.getRecStatus();
            stat = markerHelper.getStatus();

            serviceTypeCode = markerHelper.getServiceTypeCode();
            moduleCode = markerHelper.getModuleCode();
            job_report_no = markerHelper.getJobReportNo();

        }
        if("PILOT".equals(action)) {

        }else if("VALVE".equals(action)) {

        }else if("INCIDENT".equals(action)) {

        }else if("COMMERCIAL".equals(action)) {

        }else if("RESIDENTIAL".equals(action)) {
            String title = marker.getTitle();
            String job_desc2 = marker.getSnippet();
            Intent i = new Intent(getActivity(), hwmJobDetailActivityDialog.class);
            Bundle b = new Bundle();
            b.putString("action", "RESIDENTIAL");
            b.putString("job_code", title);
            b.putString("task_code", job_desc2);
            i.putExtras(b);
            startActivity(i);
        }else{

            if("DAMAGE_ASSESSMENT".equals(action) ) {
                // Forwards the geocoded address and coordinates only when a tap has been geocoded
                // (tapFlag 1); otherwise it shows the tap-first warning.
                if (tapFlag == 1) {

                    Intent i = new Intent(getActivity(), ActivityMainMap.class);
                    Bundle b = new Bundle();
                    b.putString("action", "DAMAGE_ASSESSMENT");
                    b.putString("service_type", service_type);
                    b.putString("job_action", "DAMAGE_ASSESSMENT");
                    b.putString("job_type", service_type);
                    b.putString("job_code", sProjecCode);


                    b.putString("Address", currentpremise);
                    b.putString("Locality", currentcity);
                    b.putString("PostalCode", currentpostalcode);
                    b.putString("StateName", currentstate);
                    b.putString("CountryCode", currentcountrycode);
                    b.putString("Latitude", String.valueOf(currentlat));
                    b.putString("Longitude", String.valueOf(currentlng));

                    i.putExtras(b);
                    startActivity(i);

                    // Resets the flag, so the next forward needs a new geocoded tap.
                    tapFlag = 0;
                    return;
                } else {

                    alertDialogInvalidCredentials("Please tap the map. Then send this location.");
                    return;

                }
            }else if("DASHBOARD".equals(action)) {

                // Records with status CP, R, C or DEFAULT_CITY open nothing.
                if ("CP".equals(stat) || "R".equals(stat) || "C".equals(stat) || "DEFAULT_CITY".equals(stat)) {


                } else {
                    Intent i = new Intent(getActivity(), ActivityMainMap.class);
                    Bundle b = new Bundle();
                    // The action is chosen in order: rec status A gives SO, then module code SO
                    // gives SO, and anything else gives SR. For example, rec status P with module
                    // WO opens as SR.
                    if("A".equals(recStatus)){
                        b.putString("action", "SO");
                    }else if("SO".equals(moduleCode)){
                        b.putString("action", "SO");
                    }else {
                        b.putString("action", "SR");
                    }
                    b.putString("rec_status", recStatus);
                    b.putString("dashboard_mode", sDashboardMode);
                    b.putString("service_type_code", serviceTypeCode);
                    b.putString("job_code", code);
                    b.putString("task_code", task_desc);
                    i.putExtras(b);
                    startActivity(i);

                }
            }

        }
    }

    /**
     * The up/home button finishes the host activity; every other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Boolean result = false;
        switch (item.getItemId()) {

            case android.R.id.home:
                getActivity().finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }


    /**
     * Warning dialog with a Back button that only dismisses, and a Refresh Location button that
     * tries to recenter on the device.
     */
    public void alertDialogInvalidCredentials(String message) {

        AlertDialog.Builder builder;
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
        }else{
            builder = new AlertDialog.Builder(getActivity());
        }
        builder.setTitle("Warning");
        builder.setMessage(message);

        builder.setCancelable(false);

        builder.setPositiveButton("Back", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        builder.setNegativeButton("Refresh Location", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {

                // Zooms to 18, switches the held provider to GPS (which onResume also uses from
                // now on), re-arms the one-time camera jump and feeds the last GPS fix through
                // onLocationChanged. The camera then moves only if the map's location source is
                // active and the fix is off screen.
                mMap.moveCamera(CameraUpdateFactory.zoomTo(18));
                mMap.setMyLocationEnabled( true );
                intOnLoad =0;

                provider = LocationManager.GPS_PROVIDER;


                Location location = null;
                try {
                    location = locationManager.getLastKnownLocation(provider);
                } catch (SecurityException e) {
                    Toast.makeText(getActivity(), "Sorry, application does not have permissions for location.", Toast.LENGTH_SHORT).show();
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
     * Reports the result of saving an asset. Upload Photo opens UploadActivity for the returned
     * record under module hpm_asset, Done finishes the host activity, and Back to Map reloads the
     * selected facility's markers; syncAddMarkers reads only its first argument.
     */
    public void alertDialogSaveAssetSuccess(final Context context, String alertmsg, final String returnmsg ){

        String resultMsg="";
        if(returnmsg=="" || returnmsg==null){
            resultMsg="There was an issue processing your request. Please contact support. ";
        }else{
            resultMsg="Results saved successfully";
        }

        AlertDialog.Builder builder;
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {


             builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);

        }else{
             builder = new AlertDialog.Builder(getActivity());
        }
        builder.setTitle("");
        builder.setMessage(resultMsg)
                .setCancelable(false)
                .setPositiveButton("Upload Photo", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        Intent intent = new Intent(context, UploadActivity.class);

                        Bundle b = new Bundle();
                        b.putString("wosoid", returnmsg);
                        b.putString("module", "hpm_asset");
                        intent.putExtras(b); //Put your id to your next Intent
                        startActivity(intent);

                    }
                })
                .setNegativeButton("Done", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        getActivity().finish();


                    }
                })

                .setNeutralButton("Back to Map", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        new syncAddMarkers(getActivity()).execute(s_facility_id, "0");
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();

    }
    /**
     * Shows a panel of actions for one asset; each button's listener captures the asset id,
     * description, code and class id passed in. The Create Work, Inspection, Photo Gallery and
     * Assign Barcode buttons are visible, while history, work detail, child assets, take image and
     * assign coordinates are hidden.
     */
    public void alertDialogAssetActions(Context context, String alertmsg, final String AssetID, final String AssetDesc, final String AssetCode, final String AssetClassID){


         /**** Set Notification Properties ****/

        AlertDialog.Builder builder;

        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
        }else{
            // Before API 21 this dialog uses the app's own dialog theme, while the other dialogs
            // in this class fall back to the default theme.
            builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);
        }


        SharedPreferences prefs = getActivity().getSharedPreferences("login_data", Context.MODE_PRIVATE);
        // The crew_id preference, not userCode, is what the inspection form receives as crew_name.
        String userCode = prefs.getString("crew_id", null);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View textEntryView = inflater.inflate(R.layout.popup_asset_actions, null);
        Button btnInspection = (Button) textEntryView.findViewById(R.id.btnInspection);
        Button btnTakeImage = (Button) textEntryView.findViewById(R.id.btnTakeImage);
        Button btnWorkDetail = (Button) textEntryView.findViewById(R.id.btnWorkDetail);
        Button btnAssignCoord = (Button) textEntryView.findViewById(R.id.btnAssignCoord);
        Button btnHistory = (Button) textEntryView.findViewById(R.id.btnHistory);
        Button btnChildAssets = (Button) textEntryView.findViewById(R.id.btnChildAssets);
        Button btnCreateWork = (Button) textEntryView.findViewById(R.id.btnCreateWork);

        btnHistory.setVisibility(View.GONE);
        btnCreateWork.setVisibility(View.VISIBLE);
        btnWorkDetail.setVisibility(View.GONE);
        btnChildAssets.setVisibility(View.GONE);
        btnCreateWork.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent;
                intent = new Intent(getActivity(), WorkOrder_New.class);

                Bundle b = new Bundle();
                b.putString("module", "ASSET");
                b.putString("asset_id", AssetID);
                b.putString("asset_code", AssetCode);
                b.putString("asset_desc", AssetDesc);
                intent.putExtras(b); //Put your id to your next Intent
                // Opens the work-order screen for this asset; it uses the same request code as the
                // inspection form.
                startActivityForResult(intent, LOG_INSPECTION);

            }
        });

        final String finalUserCode = userCode;
        btnInspection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences prefs = getActivity().getSharedPreferences("membership_data", Context.MODE_PRIVATE);
                String member_url = prefs.getString("member_url", null);
                Intent myIntent;
                // In PMS mode the form gets this class's serial number, location and asset code
                // fields as task_id, wo_rec_id and wo_id; otherwise those are empty and the asset
                // class id is sent instead.
                if("PMS".equals(sDashboardMode)){
                    myIntent = new Intent(getActivity(), InspectionForm.class);

                    Bundle b = new Bundle();
                    b.putString("dashboard_mode",  "GIS");
                    b.putString("task_id", sSerialNo);
                    b.putString("wo_rec_id", sLocation);
                    b.putString("asset_id", AssetID);
                    b.putString("wo_id", sAssetCode);
                    b.putString("crew_name", finalUserCode);
                    myIntent.putExtras(b);
                    startActivityForResult(myIntent, LOG_INSPECTION);
                }else {
                    myIntent = new Intent(getActivity(), InspectionForm.class);

                    Bundle b = new Bundle();
                    b.putString("dashboard_mode", "GIS");
                    b.putString("module", "ASSET");
                    b.putString("task_id", "");
                    b.putString("wo_rec_id", "");
                    b.putString("wo_id", "");
                    b.putString("asset_id", AssetID);
                    b.putString("crew_name", finalUserCode);
                    b.putString("asset_class_id", AssetClassID);
                    myIntent.putExtras(b);
                    startActivityForResult(myIntent, LOG_INSPECTION);
                }
            }
        });

        btnWorkDetail.setVisibility(View.GONE);


        btnTakeImage.setVisibility(View.GONE);
        btnTakeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Bundle bext = new Bundle();
                Toast.makeText(getActivity(), AssetID, Toast.LENGTH_SHORT).show();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");

                String JPEG_FILE_PREFIX = "IMG_";
                String JPEG_FILE_SUFFIX = ".jpg";

                // The name combines the prefix, the asset id and a yyyyMMdd_HHmmss timestamp, for
                // example IMG_42_ followed by the timestamp and .jpg for asset 42, so two photos
                // taken in the same second for one asset would collide.
                String sFileName = JPEG_FILE_PREFIX + AssetID + "_" + sdf.format(new Date()) + JPEG_FILE_SUFFIX;

                File dir = new File(Environment.getExternalStorageDirectory() + "/HiperWeb Assets/");
                if (! dir.isDirectory())
                    dir.mkdirs();

                File file = new File(dir, sFileName);
                String finalPath = file.getAbsolutePath();

                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The file is handed to the camera app through FileProvider with the authority
                // made of the package name plus .profileimage.fileprovider. That authority must
                // match a provider declared by the app, or getUriForFile throws.
                imageUri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".profileimage.fileprovider", file);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);


                bext.putString("FileName", sFileName);
                bext.putString("AssetID", AssetID);
                takePictureIntent.putExtras(bext);

                MediaScannerConnection.scanFile(getActivity(),
                        new String[] { finalPath }, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            public void onScanCompleted(String path, Uri uri) {
                            }
                        });

                // Records the file name on the server before the picture is taken, sending the
                // name as both file and description.
                new saveFileName(getActivity()).execute(AssetID, sFileName, sFileName);
                Bundle b = new Bundle();
                b.putString("asset_id", AssetID);

                Intent intent = takePictureIntent;
                intent.putExtras(b);
                startActivityForResult(intent, 1);
            }

        });


        btnAssignCoord.setVisibility(View.GONE);
        btnAssignCoord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent;

                Bundle b = new Bundle();
                b.putString("asset_id", AssetID);
                b.putString("asset_desc", AssetDesc);

                intent = new Intent(getActivity(), hwmAssignAssetCoordinates.class);

                intent.putExtras(b); //Put your id to your next Intent
                startActivity(intent);

            }
        });



        Button btnPhotoGallery = (Button) textEntryView.findViewById(R.id.btnPhotoGallery);
        btnPhotoGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                Intent intent= new Intent(getActivity(), UploadActivity.class);

                Bundle b = new Bundle();
                // In PMS mode the gallery is opened for the asset code as a work order (module
                // WO); otherwise it is opened for the asset id under module hpm_asset.
                if("PMS".equals(sDashboardMode)) {
                    b.putString("wosoid", sAssetCode);
                    b.putString("module", "WO");
                }else{
                    b.putString("wosoid", AssetID);
                    b.putString("module", "hpm_asset");
                }
                intent.putExtras(b); //Put your id to your next Intent
                startActivity(intent);

            }
        });

        Button btnAssignBarcode = (Button) textEntryView.findViewById(R.id.btnAssignBarcode);
        btnAssignBarcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent;
                intent = new Intent(getActivity(), ScanNewBarcode.class);

                Bundle b = new Bundle();
                b.putString("asset_class_id", AssetClassID);
                b.putString("asset_id", AssetID);
                b.putString("asset_desc", AssetDesc);
                intent.putExtras(b); //Put your id to your next Intent
                startActivity(intent);

            }
        });
        builder.setView(textEntryView)
                .setCancelable(true)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();



    }


    /**
     * Loads facilities for the spinner. On a background thread it posts member_request facility to
     * MemberDataA and wraps the returned array under TownsList. On the main thread it fills the
     * spinner and the matching code list. The progress dialog is dismissed after success, empty
     * replies and parse errors alike.
     */
    private class getFacilityList_Spinner extends AsyncTask<String, String, String> {
        ProgressDialog progressDialog;
        Context mContext;

        public getFacilityList_Spinner(Context context) {
            mContext = context;

        }

        @Override
        protected void onPreExecute() {
            //set message of the dialog
            progressDialog = ProgressDialog.show(FragmentAddAssets.this.getActivity(), "", "Retrieving Data", true);
        }

        @Override
        protected String doInBackground(String... args) {

            /*Preferences Params*/

            SharedPreferences prefs = getActivity().getSharedPreferences("login_data", Context.MODE_PRIVATE);
            String memberKey = prefs.getString("memberKey", null);
            String userCode = prefs.getString("userCode", null);

            SharedPreferences url = getActivity().getSharedPreferences("membership_data", Context.MODE_PRIVATE);
            String member_url_web_services = url.getString("member_url_web_services", null);

            ArrayList<NameValuePair> JSONParams = new ArrayList<>();
            JSONParams.add(new BasicNameValuePair("member_key", memberKey));
            JSONParams.add(new BasicNameValuePair("member_request", "facility"));
            JSONParams.add(new BasicNameValuePair("user_code", userCode));
            JSONParams.add(new BasicNameValuePair("rec_source", ""));
            JSONParams.add(new BasicNameValuePair("town_code", ""));


            JSONObject json = new JSONObject();

            String response = "";
            HashMap<String, String> respMap = new HashMap<>();


            HttpClient client = new DefaultHttpClient();
            int timeoutValue = 15000;
            HttpConnectionParams.setConnectionTimeout(client.getParams(), timeoutValue);

            try {
                //send HttpPost request
                HttpPost request = new HttpPost(member_url_web_services + "hwServices/CISService.svc/" + "MemberDataA");


                for (NameValuePair param : JSONParams) {
                    json.put(param.getName(), param.getValue());
                }

                request.setEntity(new StringEntity(json.toString()));
                request.setHeader("Accept", "application/json");
                request.setHeader("Content-type", "application/json");

                //handles HttpPost response
                HttpResponse response1 = client.execute(request);
                //Checking response
                HttpEntity entity = response1.getEntity();

                if (entity != null) {

                    InputStream instream = entity.getContent();
                    String value = RestClient.convertStreamToString(instream);

                    response = value;

                    // Only a non-empty body is wrapped; a failed request returns the empty string,
                    // which onPostExecute skips, leaving the spinner without an adapter.
                    response = "{'TownsList':" + response + "}";

                }
            } catch (JSONException e) {
                Log.e(TAG, "JSON parse error: " + e.toString());
            } catch (UnsupportedEncodingException e) {

            } catch (ClientProtocolException e) {

            } catch (IOException e) {
                Log.e(TAG, "HttpPost error: " + e.toString());
            }
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if(!"".equals(result)) {

                try {
                    Log.i("Read from server", result);

                    JSONObject get_response_object = new JSONObject(result);


                    JSONArray get_work_orders_array = get_response_object.getJSONArray("TownsList");


                    Spinner spinnerWorkOrder = (Spinner) getActivity().findViewById(R.id.layerSpinner);
                    ArrayAdapter<String> woAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item);
                    woAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    woAdapter.add("Select a Facility...");

                    // Also resets the task-id list that getServiceTasks fills the same way, and
                    // both lists start with an empty entry for the prompt row.
                    stringArrayList = new ArrayList<>();
                    stringArrayList.add("");

                    stringFacilityArrayList = new ArrayList<>();
                    stringFacilityArrayList.add("");



                    for (int ta = 0; ta < get_work_orders_array.length(); ++ta) {

                        // Codes and descriptions are appended together, so adapter row n and list
                        // entry n describe the same facility. For example, one record with
                        // return_code F1 and return_description2 North gives the rows Select a
                        // Facility... and North and the codes "" and F1.
                        stringFacilityArrayList.add(get_work_orders_array.getJSONObject(ta).getString("return_code").toString());

                        String sTemp = get_work_orders_array.getJSONObject(ta).getString("return_description2").toString();
                        woAdapter.add(sTemp);

                        if (sTemp == "null") {
                            break;
                        }
                    }

                    spinnerWorkOrder.setAdapter(woAdapter);

                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }
            progressDialog.dismiss();

        }
    }

    /**
     * Geocodes a point like the other two tasks, but on completion only titles the pending marker
     * options, shows the address in the tap label and posts the asset through
     * SendTaskQuickNotification; it adds no marker itself.
     */
    private class ReverseGeocodingTask_NoInfoBox extends AsyncTask<LatLng, Void, String> {

        Context mContext;
        ProgressDialog progressDialog;

        public ReverseGeocodingTask_NoInfoBox(Context context) {
            super();
            mContext = context;

        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(mContext, "", "Retrieving Data", true);

        }


        // Finding address using reverse geocoding
        @Override
        protected String doInBackground(LatLng... params) {
            String retMsg = "";
            Geocoder geocoder = new Geocoder(mContext);
            double latitude = params[0].latitude;
            double longitude = params[0].longitude;

            List<Address> addresses = null;

            try {
                // Getting at most one address for the point
                addresses = geocoder.getFromLocation(latitude, longitude, 1);
            } catch (IOException e) {
                e.printStackTrace();

            }

            // Only the first result is used. When there is none, or the geocoder throws an I/O
            // error, the address fields keep the previous tap's values and an empty address is
            // returned, while the coordinates below are still updated.
            if(addresses!=null && addresses.size() > 0) {
                Address address = addresses.get(0);

                // The summary starts with the first address line only when the address has at
                // least two lines, followed by locality and country; missing parts print as null.
                // A one-line address therefore gives ", locality, country".
                retMsg = String.format(
                        "%s, %s, %s",
                        address.getMaxAddressLineIndex() > 0 ? address
                                .getAddressLine(0) : "", address.getLocality(),
                        address.getCountryName());


                String locality = address.getLocality();
                currentcity= address.getLocality();
                currentcounty = address.getSubAdminArea();
                currentstreetnumber = address.getSubThoroughfare();
                currentneighborhood = address.getSubLocality();
                currentpremise = address.getAddressLine(0);
                currentstate = address.getAdminArea();
                currentpostalcode = address.getPostalCode();
                currentcountrycode = address.getCountryCode();
            }

            // Written on the background thread; the main thread reads them safely from
            // onPostExecute onward, because AsyncTask makes background writes visible there.
            tapFlag = 1;
            currentlat = latitude;
            currentlng = longitude;
            currentaddress = retMsg;

            return retMsg;
        }

        @Override
        protected void onPostExecute(String addressText) {
            super.onPostExecute(addressText);
            progressDialog.dismiss();

            markerOptions.title(addressText);
            mTapTextView.setText(addressText);
            new SendTaskQuickNotification(getActivity()).execute("ON");

        }
    }

    /**
     * Same lookup, with a fallback when the platform geocoder finds nothing:
     * ReverseGeocodingHelperV2 then supplies the city, county, street parts, state, postal code,
     * country and display address. On completion the pending marker options get the address as
     * title, the tap label shows it, and a marker is added with its info window open.
     */
    private class ReverseGeocodingTask extends AsyncTask<LatLng, Void, String> {

        Context mContext;
        ProgressDialog progressDialog;

        public ReverseGeocodingTask(Context context) {
            super();
            mContext = context;

        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(FragmentAddAssets.this.getActivity(), "", "Retrieving Data", true);

        }


        // Finding address using reverse geocoding
        @Override
        protected String doInBackground(LatLng... params) {
            String retMsg = "";
            Geocoder geocoder = new Geocoder(mContext);
            double latitude = params[0].latitude;
            double longitude = params[0].longitude;

            List<Address> addresses = null;

            try {
                // Getting at most one address for the point
                addresses = geocoder.getFromLocation(latitude, longitude, 1);
            } catch (IOException e) {
                e.printStackTrace();

            }

            if(addresses!=null && addresses.size() > 0) {
                Address address = addresses.get(0);

                retMsg = String.format(
                        "%s, %s, %s",
                        address.getMaxAddressLineIndex() > 0 ? address
                                .getAddressLine(0) : "", address.getLocality(),
                        address.getCountryName());


                String locality = address.getLocality();
                currentcity= address.getLocality();
                currentcounty = address.getSubAdminArea();
                currentstreetname = address.getThoroughfare();
                currentstreetnumber = address.getSubThoroughfare();
                currentneighborhood = address.getSubLocality();
                currentpremise = address.getAddressLine(0);
                currentstate = address.getAdminArea();
                currentpostalcode = address.getPostalCode();
                currentcountrycode = address.getCountryCode();
            }else{
                ReverseGeocodingResult geocodingResult = ReverseGeocodingHelperV2.getGeocodingResult(mContext, latitude, longitude);

                currentcity = geocodingResult.getCurrentCity();
                currentcounty = geocodingResult.getCurrentCounty();
                String streetNo = geocodingResult.getStreetNo();
                String streetName = geocodingResult.getStreetName();
                // In the fallback the premise is the street number and name joined by a space, for
                // example 12 and Main St give 12 Main St.
                currentpremise = streetNo + " " + streetName;
                currentstate = geocodingResult.getState();
                currentpostalcode = geocodingResult.getPostalCode();
                currentcountrycode =geocodingResult.getCountry();
                retMsg =geocodingResult.getAddress();
            }


            tapFlag = 1;
            currentlat = latitude;
            currentlng = longitude;
            currentaddress = retMsg;

            return retMsg;
        }

        // Placing a marker on the touched position
        @Override
        protected void onPostExecute(String addressText) {
            super.onPostExecute(addressText);
            progressDialog.dismiss();

            // A null address can only come from the fallback helper's address value; the platform
            // path returns a formatted string in every case.
            if(addressText==null){
                alertDialogInvalidConfigurationTasks(mContext, "Address was not found. Please try again.");
            }else {

                markerOptions.title(addressText);
                mTapTextView.setText(addressText);
                mMap.addMarker(markerOptions).showInfoWindow();
            }

        }
    }

    /**
     * Used for ADDASSETS taps: it geocodes without the fallback helper and, if the mode is still
     * ADDASSETS when it finishes, opens the create-asset dialog.
     */
    private class ReverseGeocodingTaskNoMarker extends AsyncTask<LatLng, Void, String> {

        Context mContext;
        ProgressDialog progressDialog;

        public ReverseGeocodingTaskNoMarker(Context context) {
            super();
            mContext = context;

        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(FragmentAddAssets.this.getActivity(), "", "Retrieving Data", true);

        }


        // Finding address using reverse geocoding
        @Override
        protected String doInBackground(LatLng... params) {
            String retMsg = "";
            Geocoder geocoder = new Geocoder(mContext);
            double latitude = params[0].latitude;
            double longitude = params[0].longitude;

            List<Address> addresses = null;

            try {
                // Getting at most one address for the point
                addresses = geocoder.getFromLocation(latitude, longitude, 1);
            } catch (IOException e) {
                e.printStackTrace();

            }

            if(addresses!=null && addresses.size() > 0) {
                Address address = addresses.get(0);

                retMsg = String.format(
                        "%s, %s, %s",
                        address.getMaxAddressLineIndex() > 0 ? address
                                .getAddressLine(0) : "", address.getLocality(),
                        address.getCountryName());


                String locality = address.getLocality();
                currentcity= address.getLocality();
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
            currentlat = latitude;
            currentlng = longitude;
            currentaddress = retMsg;

            return retMsg;
        }

        // Asking for the new asset's description when adding assets
        @Override
        protected void onPostExecute(String addressText) {
            super.onPostExecute(addressText);
            progressDialog.dismiss();

            if("ADDASSETS".equals(action)) {
                alertDialogCreateMarker("Create Asset: " + currentaddress, "");
            }

        }
    }


    /**
     * Posts the new asset to GPSTracker on a background thread, then reads rec_id, rec_code and
     * return_message from the JSON reply on the main thread. A SUCCESS message opens the asset
     * action panel with the new record id, the entered description and the returned code. The ON
     * argument passed by callers is not read.
     */
    private class SendTaskQuickNotification extends AsyncTask<String, Void, String> {
        ProgressDialog progressDialog;

        Context mContext;

        public SendTaskQuickNotification(Context context) {
            mContext = context;

        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(FragmentAddAssets.this.getActivity(), "", "Sending Data", true);

        }

        @Override
        protected String doInBackground(String... params) {


            /*Preferences Params*/

            SharedPreferences url = getActivity().getSharedPreferences( "membership_data", Context.MODE_PRIVATE );
            String member_url_web_services = url.getString("member_url_web_services", null);

            SharedPreferences prefs = getActivity().getSharedPreferences("login_data", Context.MODE_PRIVATE);
            String memberKey = prefs.getString("memberKey", null);
            String memberID= prefs.getString("memberID", null);
            String userCode= prefs.getString("userCode", null);
            String employeeID= prefs.getString("employeeID", null);
            String employeeName= prefs.getString("userName", null);
            boolean loginValid= prefs.getBoolean("loginValid", true);

            ArrayList<NameValuePair> JSONParams = new ArrayList<>();

            JSONParams.add( new BasicNameValuePair( "member_key", memberKey ) );
            JSONParams.add( new BasicNameValuePair( "user_code", userCode) );

            // Example: with location_code L5 the request carries location_id L5 and no street
            // name; with no usable code it carries the geocoded street name instead.
            if(sLocationCode==null || "null".equals(sLocationCode) || "".equals(sLocationCode)){
                JSONParams.add( new BasicNameValuePair( "street_name", currentstreetname) );
            }else{
                JSONParams.add( new BasicNameValuePair( "location_id", sLocationCode));
            }
            JSONParams.add( new BasicNameValuePair( "Address", currentpremise));
            JSONParams.add( new BasicNameValuePair( "Locality", currentcity) );
            JSONParams.add( new BasicNameValuePair( "PostalCode", currentpostalcode) );
            JSONParams.add( new BasicNameValuePair( "StateName", currentstate) );
            JSONParams.add( new BasicNameValuePair( "CountryCode", currentcountrycode) );
            JSONParams.add( new BasicNameValuePair( "Latitude", String.valueOf(currentlat)) );
            JSONParams.add( new BasicNameValuePair( "Longitude", String.valueOf(currentlng)) );
            JSONParams.add( new BasicNameValuePair( "Northernly", "") );
            JSONParams.add( new BasicNameValuePair( "Easterly", "") );
            // The service type and record source are fixed to ASSET here, whatever the
            // service_type field holds.
            JSONParams.add( new BasicNameValuePair( "SvcType", "ASSET") );
            JSONParams.add( new BasicNameValuePair( "ConditionCode", sAssetClassID) );
            JSONParams.add( new BasicNameValuePair( "rec_source", "ASSET") );
            JSONParams.add( new BasicNameValuePair( "facility_id", sFacilityID) );
            JSONParams.add( new BasicNameValuePair( "process_id", sProcessID) );



            String returnValue = "";
            if(String.valueOf(currentlat)!=""){
                returnValue=RestClient.getInstance().sendJson(JSONParams, member_url_web_services + "hwServices/CISService.svc/" + "GPSTracker");

            }
            return returnValue;
        }

        // onPostExcute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(String input) {
            super.onPostExecute(input);
            progressDialog.dismiss();
            String active_rec_id = "0";
            String asset_code = "";
            String returnmsg= "";
            try {
                //load data into mapmarker

                JSONObject mainObject = new JSONObject( input);

                // Keys are read in order, and a missing key throws JSONException. An unparseable
                // or incomplete reply, including the empty string from a failed send, turns the
                // message into ERROR, and any values not yet read keep their defaults of 0 and
                // empty.
                active_rec_id = mainObject.getString("rec_id");
                asset_code = mainObject.getString("rec_code");
                returnmsg = mainObject.getString("return_message");



            } catch (JSONException e) {
                e.printStackTrace();
                returnmsg = "ERROR";
            }


            if(currentpremise!=""){
                Toast.makeText(mContext, returnmsg, Toast.LENGTH_LONG).show();
            }else{
                Toast.makeText(mContext, "Please Try Again", Toast.LENGTH_LONG).show();

            }

            if("SUCCESS".equals(returnmsg)) {

                alertDialogAssetActions(getActivity(), "Asset Created Successfuly",active_rec_id, currentpremise, asset_code, sAssetClassID);

            }

        }
    }



    /**
     * Reloads markers for one facility code. It fetches them with getMarkerData in the background,
     * then clears the map, adds one marker per record that has a position, stores each record's
     * details under its marker id, and fits the camera to all the new markers.
     */
    private class syncAddMarkers extends AsyncTask<String, Void, String> {


        String facilityid, results;
        ProgressDialog progressDialog;
        Paint paint = new Paint();
        Point screenPixelLocation = new Point();


        /**
         * Assigns the outer fragment's mContext, since this class declares no field of that name.
         */
        public syncAddMarkers(Context context) {
            mContext = context;

        }

        @Override
        protected void onPreExecute() {
            // Non-cancelable progress spinner with no text; it is dismissed at the end of
            // onPostExecute after both success and JSON errors.
            progressDialog = ProgressDialog.show(FragmentAddAssets.this.getActivity(), "", "", true, false);
        }
        @Override
        protected String doInBackground(String... params) {
            facilityid = params[0];


            if("PMS".equals(sDashboardMode)){
                results = getMarkerData("pms", facilityid, "", "", "");
            }else{
                results = getMarkerData("active_asset_markers", facilityid, "", "", "");
            }
            return results;
        }

        @Override
        protected void onPostExecute(String result) {
            // The map is cleared before parsing, so a failed load leaves it empty.
            mMap.clear();

            try {

                // An empty reply becomes {'Markers':}, which fails to parse and is logged, leaving
                // no markers.
                result = "{'Markers':" + result + "}";

                //load data into mapmarker

                JSONObject mainObject = new JSONObject( result );
                JSONArray markers = mainObject.getJSONArray("Markers");
                LatLngBounds.Builder b = new LatLngBounds.Builder();


                LatLng ll = null;

                for (int i = 0; i < markers.length(); ++i) {

                    String statusLat = markers.getJSONObject(i).getString("latitude");
                    String statusLng = markers.getJSONObject(i).getString("longitude");

                    if("PMS".equals(sDashboardMode)){
                        String facility_id= markers.getJSONObject(i).getString("facility_id");

                        // In PMS mode a record is kept when the requested code is empty, the text
                        // null, or equal to the record's facility_id; every other record is
                        // skipped.
                        if(facilityid.equals("") || "null".equals(facilityid) || facilityid.equals(facility_id)){

                        }else{
                            continue;
                        }
                    }
                    // A latitude that is empty, the text null or exactly 0 marks a record without
                    // a position; it gets no marker and is not included in the camera bounds.
                    if(statusLat.equals("") || "null".equals(statusLat) || statusLat.equals("0") ){

                    }else{
                        ll = new LatLng(
                                markers.getJSONObject(i).getDouble("latitude"), markers.getJSONObject(i).getDouble("longitude"));

                        String sAction = markers.getJSONObject(i).getString("description");
                        String jobType = markers.getJSONObject(i).getString("Locality");
                        String asset_code = markers.getJSONObject(i).getString("asset_class_name");
                        String stat = markers.getJSONObject(i).getString("feature_class");
                        String projectCode = markers.getJSONObject(i).getString("feature_class_id");
                        String projectDesc = markers.getJSONObject(i).getString("rec_source_ref_no");
                        String crew = markers.getJSONObject(i).getString("task_desc");
                        String recID = markers.getJSONObject(i).getString("call_id");

                        String icon_red = markers.getJSONObject(i).getString("icon");


                        // The icon value names a base pin color, and any unknown or missing color
                        // gets orange. In PMS mode the block below replaces this with a work-order
                        // icon.
                        if ("RED".equals(icon_red)) {
                            mapBitmapDisplay = BitmapFactory.decodeResource(getResources(), R.drawable.icn_map_red_r);
                        } else if ("ORANGE".equals(icon_red)) {
                            mapBitmapDisplay = BitmapFactory.decodeResource(getResources(), R.drawable.icn_map_orange_r);
                        } else if ("GREEN".equals(icon_red)) {
                            mapBitmapDisplay = BitmapFactory.decodeResource(getResources(), R.drawable.icn_map_green_r);
                        } else if ("BLUE".equals(icon_red)) {
                            mapBitmapDisplay = BitmapFactory.decodeResource(getResources(), R.drawable.icn_map_blue_r);
                        } else {
                            mapBitmapDisplay = BitmapFactory.decodeResource(getResources(), R.drawable.icn_map_orange_r);
                        }


                        if("PMS".equals(sDashboardMode)){
                            String recStatus = markers.getJSONObject(i).getString("rec_status");
                            String status= markers.getJSONObject(i).getString("status");
                            String assignedtoDesc= markers.getJSONObject(i).getString("description2");

                            // Rec status CP gives the completed icon. Otherwise status E, P or
                            // anything else picks the e, p or r icon, each in its assigned variant
                            // when description2 is non-empty; for example status P with
                            // description2 Crew A gives the p-assigned icon.
                            if("CP".equals(recStatus)){
                                mapBitmapDisplay = BitmapFactory.decodeResource(getResources(), R.drawable.icn_map_generic_wo_completed);

                            }
                            else {
                                if("E".equals(status)){
                                    if("".equals(assignedtoDesc) || assignedtoDesc==null ) {
                                        mapBitmapDisplay = BitmapFactory.decodeResource(getResources(), R.drawable.icn_map_generic_wo_e);

                                    }else{
                                        mapBitmapDisplay = BitmapFactory.decodeResource(getResources(), R.drawable.icn_map_generic_wo_e_assigned);

                                    }
                                }else if("P".equals(status)){
                                    if("".equals(assignedtoDesc) || assignedtoDesc==null ) {
                                        mapBitmapDisplay = BitmapFactory.decodeResource(getResources(), R.drawable.icn_map_generic_wo_p);
                                    }else {
                                        mapBitmapDisplay = BitmapFactory.decodeResource(getResources(), R.drawable.icn_map_generic_wo_p_assigned);
                                    }
                                }else{
                                    if("".equals(assignedtoDesc) || assignedtoDesc==null ) {
                                        mapBitmapDisplay = BitmapFactory.decodeResource(getResources(), R.drawable.icn_map_generic_wo_r);
                                    }else {
                                        mapBitmapDisplay = BitmapFactory.decodeResource(getResources(), R.drawable.icn_map_generic_wo_r_assigned);
                                    }
                                }
                            }
                        }





                        // The chosen pin is drawn onto a new mutable ARGB_8888 bitmap of the same
                        // size, and that copy becomes the marker icon.
                        Bitmap mutableBitmap = Bitmap.createBitmap(mapBitmapDisplay.getWidth(), mapBitmapDisplay.getHeight(), Bitmap.Config.ARGB_8888);
                        int currentBitmapWidth = mapBitmapDisplay.getWidth();
                        int currentBitmapHeight = mapBitmapDisplay.getHeight();
                        Point point = new Point();
                        paint = hwmMapUtils.getMapTextPaintColor("P", "A");
                        paint.setTextAlign(Paint.Align.CENTER);
                        paint.setAntiAlias(true);
                        paint.setTextAlign(Paint.Align.CENTER);
                        paint.setStyle(Paint.Style.FILL_AND_STROKE);
                        paint.setStrokeWidth(2);
                        Canvas canvas = new Canvas(mutableBitmap);
                        canvas.drawBitmap(mapBitmapDisplay, 0, 0, null);

                        if("PMS".equals(sDashboardMode)){
                            String jobRefId = markers.getJSONObject(i).getString("task_desc");
                            String sAssetDesc = markers.getJSONObject(i).getString("description2");
                            String sAssetID = markers.getJSONObject(i).getString("task_id");
                            String _recID = markers.getJSONObject(i).getString("rec_source_ref_no");

                            String sSerialNo = markers.getJSONObject(i).getString("call_id");
                            // PMS markers are titled from task_desc and keep work-order fields in
                            // their content record; the other branch titles the marker with the
                            // description. Both set feature_class_id as snippet, which the info
                            // window keeps hidden.
                            hwmMarkerContentHelperV2 markerHelper = new hwmMarkerContentHelperV2("ASSETS", sAction, _recID, projectCode, sAssetDesc, sAssetID, asset_code, stat, sSerialNo);
                            Marker marker = mMap.addMarker(new MarkerOptions()
                                    .position(ll)
                                    .title(jobRefId)
                                    .snippet(projectCode)
                                    .icon(BitmapDescriptorFactory.fromBitmap(mutableBitmap)));

                            contentMarkerMap.put(marker.getId(), markerHelper);
                        }else {

                            hwmMarkerContentHelperV2 markerHelper = new hwmMarkerContentHelperV2("ASSETS", sAction, projectDesc, projectCode, "", "", recID, stat, jobType);

                            Marker marker = mMap.addMarker(new MarkerOptions()
                                    .position(ll)
                                    .title(sAction)
                                    .snippet(projectCode)
                                    .icon(BitmapDescriptorFactory.fromBitmap(mutableBitmap)));

                            contentMarkerMap.put(marker.getId(), markerHelper);

                        }
                        b.include(ll);
                    }

                }
                // The last position is non-null only if at least one marker was added, so the
                // bounds builder is never built empty, which would throw.
                if(ll!=null) {


                    LatLngBounds bounds = b.build();
                    // Fits every added marker on screen with 70 pixels of padding.
                    mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 70));
                }
            } catch (JSONException e) {
                Log.e("HiperWeb", "JSON parse error: " + e.toString());
            }

            progressDialog.dismiss();
        }
    }



    /**
     * Posts an image file name to SaveImageFilename under parent feature hpm_asset with the asset
     * id and employee id. The arguments are asset id, file name and description, in that order.
     * The reply is read, but onPostExecute does nothing with it.
     */
    public class saveFileName extends AsyncTask<String, Void, String> {
        String results;

        /**
         * Assigns the outer fragment's mContext, since this class has no field of that name.
         */
        public saveFileName(Context context) {
            mContext = context;

        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            String asset_id = params[0];
            String image_file = params[1];
            String image_desc = params[2];

            SharedPreferences prefs = getActivity().getSharedPreferences("login_data", Context.MODE_PRIVATE);
            String memberKey = prefs.getString("memberKey", null);
            String employee_id = prefs.getString("employeeID", null);
            String user_code = prefs.getString("userCode", null);

            SharedPreferences url = getActivity().getSharedPreferences( "membership_data", Context.MODE_PRIVATE );
            String member_url_web_services = url.getString("member_url_web_services", null);

            ArrayList<NameValuePair> JSONParams = new ArrayList<>();

            JSONParams.add( new BasicNameValuePair( "member_key", memberKey ) );
            JSONParams.add( new BasicNameValuePair( "image_file", image_file) );
            JSONParams.add( new BasicNameValuePair( "image_desc", image_desc) );

            JSONParams.add( new BasicNameValuePair( "parent_feature", "hpm_asset") );
            JSONParams.add( new BasicNameValuePair( "parent_feature_id", asset_id) );
            JSONParams.add( new BasicNameValuePair( "employee_id", employee_id) );


            HttpClient client = new DefaultHttpClient();
            int timeoutValue = 15000;
            HttpConnectionParams.setConnectionTimeout( client.getParams(),  timeoutValue);
            JSONObject json = new JSONObject();
            String value = "";

            try {
                //send HttpPost request
                HttpPost request = new HttpPost( member_url_web_services + "hwServices/CISService.svc/" + "SaveImageFilename");

                for (NameValuePair param : JSONParams) {
                    json.put(param.getName(), param.getValue());
                }

                request.setEntity(new StringEntity(json.toString()));
                request.setHeader("Accept", "application/json");
                request.setHeader("Content-type", "application/json");

                //handles HttpPost response
                HttpResponse response1 = client.execute(request);

                //Checking response
                HttpEntity entity = response1.getEntity();

                if (entity != null) {

                    InputStream instream = entity.getContent();
                    value = RestClient.convertStreamToString(instream);
                }

            } catch (JSONException e) {
                Log.e("HiperWeb", "JSON parse error: " + e.toString());
            } catch (UnsupportedEncodingException e) {

            } catch (ClientProtocolException e) {

            } catch (IOException e) {
                Log.e("HiperWeb", "HttpPost error: " + e.toString());
            }
            return value;
        }

        @Override
        protected void onPostExecute(String result) {


        }


    }


    /**
     * Results from the camera, inspection and work-order screens all arrive here and are not
     * processed.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * Supplies info-window contents while keeping the map's default frame: getInfoWindow returns
     * null, so the map calls getInfoContents. One inflated view is reused for every marker, and
     * render resets and refills it each time.
     */
    class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        private final View mContents = getActivity().getLayoutInflater()
                .inflate(R.layout.hwm_custom_info_contentsv2, null);

        @Override
        public View getInfoContents(Marker marker) {
            render(marker, mContents);
            return mContents;
        }

        /**
         * The title row shows the marker title or stays blank, and the snippet row is hidden in
         * every branch. Detail rows come from the content record stored under the marker id, and
         * each non-empty value is shown. A marker without a record gets cleared texts but keeps
         * whatever row visibility the previous marker left.
         */
        private void render(Marker marker, View view) {
            String title = marker.getTitle();
            titleUi = (TextView) view.findViewById(R.id.title);
            snippetUi = (TextView) view.findViewById(R.id.snippet);
            snippetAddress = (TextView) view.findViewById(R.id.snipAddress);
            snippetCode = (TextView) view.findViewById(R.id.snipCode);
            snippetTask = (TextView) view.findViewById(R.id.snipTask);
            snippetCrew = (TextView) view.findViewById(R.id.snipCrew);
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
            if (!"".equals(snippet) && !"null".equals(snippet)) {
                snippetUi.setVisibility(View.GONE);
            } else {
                snippetUi.setText("");
                snippetUi.setVisibility(View.GONE);
            }
            hwmMarkerContentHelperV2 markerHelper = contentMarkerMap.get(marker.getId());
            if (markerHelper != null) {
                String address = markerHelper.getAddress();
                String code = markerHelper.getCode();
                String task_desc = markerHelper.getTaskDesc();
                String crew = markerHelper.getCrew();
                // Example: a record with address 12 Main St and an empty crew shows the address
                // row and hides the crew row; a crew of Team 3 would read assigned to Team 3.
                if (!"".equals(address)) {
                    snippetAddress.setVisibility(View.VISIBLE);
                    snippetAddress.setText(address);
                } else {
                    snippetAddress.setText("");
                    snippetAddress.setVisibility(View.GONE);
                }
                if (!"".equals(code)) {
                    snippetCode.setVisibility(View.VISIBLE);
                    snippetCode.setText(code);
                } else {
                    snippetCode.setText("");
                    snippetCode.setVisibility(View.GONE);
                }
                if (!"".equals(task_desc)) {
                    snippetTask.setVisibility(View.VISIBLE);
                    snippetTask.setText(task_desc);
                } else {
                    snippetTask.setText("");
                    snippetTask.setVisibility(View.GONE);
                }
                if (!"".equals(crew)) {
                    snippetCrew.setVisibility(View.VISIBLE);
                    snippetCrew.setText("assigned to " + crew);
                } else {
                    snippetCrew.setText("");
                    snippetCrew.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public View getInfoWindow(Marker marker) {
            return null;
        }
    }

}
