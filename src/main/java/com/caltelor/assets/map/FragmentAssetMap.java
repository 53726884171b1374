/*
 * Shows asset markers from a membership web service on a Google map, lets the user narrow them by
 * facility, and opens asset actions from a marker. onCreate reads login and membership preferences
 * and the launching intent's dashboard_mode, then starts a location client. onCreateView wraps the
 * map in its own layout, requests the map and loads the facility spinner, and onMapReady wires the
 * listeners and location updates. Picking a facility runs syncAddMarkers, which redraws the
 * markers and keeps each marker's details in contentMarkerMap under its id for the info window and
 * the click handlers. A "PMS" dashboard mode changes the marker request, the icons and the visible
 * buttons.
 */
package com.caltelor.assets.map;

import android.app.AlertDialog;
import android.app.FragmentManager;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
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
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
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
 * The fragment is its own map and the receiver of every map, location and Play services callback
 * it registers, so `this` is handed to getMapAsync, the map's listener setters, LocationManager
 * and the GoogleApiClient builder. Both the platform and the Play services location listener
 * interfaces declare onLocationChanged(Location), so the one method below answers either source.
 */
public class FragmentAssetMap extends MapFragment implements GoogleMap.OnMapClickListener, GoogleMap.OnMapLongClickListener,
        GoogleMap.OnCameraChangeListener, LocationListener, LocationSource, GoogleMap.OnMarkerClickListener,
        GoogleMap.OnInfoWindowClickListener, OnMapReadyCallback, com.google.android.gms.location.LocationListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ResultCallback<com.google.android.gms.common.api.Status> {
    private static final String TAG = "HiperWeb";
    /**
     * Row order of the map type chooser. showMapTypeSelectorDialog maps row 0, and any unknown
     * row, to the normal type, and rows 1, 2 and 3 to satellite, hybrid and terrain.
     */
    private static final CharSequence[] MAP_TYPE_ITEMS =
            {"Road Map", "Satellite", "Hybrid", "Terrain" };
    /**
     * Assigned only in onMapReady. onResume, onPause and onStop test it for null, so lifecycle
     * calls that come before the map is ready skip location requests.
     */
    private LocationManager locationManager;
    /**
     * Provider picked by getBestProvider in onMapReady with enabledOnly false, so it can name a
     * provider that is currently switched off. onResume reuses it to request updates again.
     */
    private String provider;
    /**
     * These static fields are filled from the "login_data" and "membership_data" preferences in
     * onCreate and are shared by every instance of this class. The request methods below read the
     * same preference keys again into locals instead.
     */
    public static String memberKey;
    public static String usercode;
    public static String member_url_web_services;
    ActionBar actionBar;
    private TextView mTapTextView;
    private TextView mCameraTextView;
    private Button mapLayers;
    /**
     * Null until onMapReady runs; checkReady shows a toast and returns false while it is still
     * null.
     */
    private GoogleMap mMap;
    MapFragment mapFragment;
    /**
     * Evaluated when the fragment object is constructed. The syncAddMarkers and saveFileName
     * constructors replace it with the context they receive, and checkReady, getServiceTasks,
     * initOperationsDashboard and onInfoWindowClick use whatever it holds at that moment.
     */
    Context mContext = getActivity();
    public String serviceType;
    public static String defaultModule;
    private LinearLayout action_dashboard;
    String markerID;
    /**
     * Request codes for startActivityForResult. A LOG_INSPECTION result makes onActivityResult
     * reload the markers whatever the result code, while TAKE_IMAGE and other codes reload only on
     * RESULT_OK.
     */
    private static final int TAKE_IMAGE = 1;
    private static final int LOG_INSPECTION = 2;
    /**
     * Built in onConnected with a 20 second interval, a 1 second fastest interval and high
     * accuracy priority.
     */
    private LocationRequest locationRequest;
    public final static String DATE_FORMAT_NOW = "yyyy/MM/dd";
    /**
     * Created in onCreate only when Play services report SUCCESS and the dashboard mode is not
     * "PMS". Otherwise it stays null, which the start and stop buttons check before connecting or
     * disconnecting.
     */
    private GoogleApiClient locationClient;
    private Uri imageUri;
    private Button btn_start, btn_stop;
    private Button btn_f, btn_p, btn_u, btn_c, submit_san_other,submit_san_ll,submit_san_pu,submit_service_request;
    /**
     * Set by the start button and cleared by the stop button. onLocationChanged uses it to choose
     * between the follow-the-user camera path and forwarding fixes to the map's location layer.
     */
    boolean bln_start_tracking;
    /**
     * Listener handed over by the map through activate and withdrawn by deactivate.
     * onLocationChanged forwards fixes only while it is non-null.
     */
    private LocationSource.OnLocationChangedListener mListener;
    private ProgressDialog progressDialog;
    /**
     * Both lists keep an empty string at index 0, so each index lines up with the spinner row of
     * the same position, where row 0 is the "Select a ..." placeholder. A spinner position can
     * then be used directly as a list index.
     */
    ArrayList<String> stringArrayList;
    ArrayList<String> stringFacilityArrayList;
    String action, service_type;
    public String tempTasks;
    File get_FILENAME_SAN_PU;
    private Spinner spinner_tasks;
    private Spinner spinner_facility;
    LinearLayout transparentbar;
    LinearLayout transparentbar2;
    /**
     * The first fix accepted in tracking mode. It is set once, and later fixes do not replace it.
     */
    private  Location lastLocationloc;
    /**
     * Per-marker asset details keyed by Marker.getId(), filled by syncAddMarkers and read by
     * onMarkerClick, onInfoWindowClick and the info-window render method. The map's generated
     * marker id is the only link between a drawn marker and its data.
     */
    private HashMap<String, hwmMarkerContentHelper> contentMarkerMap = new HashMap<String, hwmMarkerContentHelper>();
    public String sCurrentCity = "";
    String FILENAME_SAN_PU = "XML_SAN_PU";
    /**
     * Icon chosen for the marker currently being built in syncAddMarkers. It is replaced for each
     * marker before being copied into a fresh bitmap.
     */
    Bitmap mapBitmapDisplay;
    /**
     * Set to 1 by the reverse geocoding task once it has stored a tapped position.
     */
    public int tapFlag = 0;
    /**
     * Becomes 1 after onLocationChanged first recentres the camera on a fix outside the visible
     * region. That automatic jump therefore happens once per fragment instance while not tracking.
     */
    public int intOnLoad = 0;
    boolean isGPSEnabled = false;
    boolean isNetworkEnabled = false;
    boolean canGetLocation = false;
    String[] SavedFiles;
    Location location;
    String townsList = "";
    Marker tappedmarker;
    LatLng latLng;
    /**
     * The current* fields hold the last reverse-geocoded position and its address parts.
     * ReverseGeocodingTask_NoInfoBox fills them, and postDataRouteInfo and
     * SendTaskQuickNotification send them to the GPSTracker service.
     */
    Double currentlng;
    Double currentlat;
    String currentneighborhood;
    String currentaddress;
    String currentcity;
    String currentcounty;
    String currentpostalcode;
    String currentstate;
    String currentcountrycode;
    String currentstreetnumber;
    String currentpremise;
    String memberState, memberCity;
    String sProjecCode, sProjectDesc;
    String sTaskFromSpinner, sTaskID, sComments;
    String sDashboardMode;
    LatLng currentmarkerposition;
    TextView snippetUi;
    TextView titleUi;
    TextView snipAssetDesc;
    TextView snipAssetCode;
    TextView snipAssetClass;
    TextView snipFacility;
    TextView snipLocation;
    TextView snipModelNo;
    TextView snipSerialNo;
    MarkerOptions markerOptions;
    SubMenu subMenu1;
    hwmMapActivity item = null;
    private HashMap<String, FragmentAssetMap> markers = new HashMap<String, FragmentAssetMap>();
    private HashMap<Integer, Marker> nMarkers = new HashMap<Integer, Marker>();
    Marker lastOpenned = null;
    Boolean blnTraffic = false;
    /**
     * The s* asset fields from here down are working copies of the selected marker's details.
     * render, onMarkerClick and onInfoWindowClick overwrite them, and some of the action dialog's
     * buttons read them when pressed.
     */
    private String sAssetClass = "";
    private String sLocation = "";
    private String sFacility = "";
    private String sAssetDesc = "";
    private String sAssetCode = "";
    private String sTrackingID;
    private String sAssetID = "";
    private String sSerialNo = "";
    private String sModelNo = "";
    private String sAssetClassID;
    private String sFacilityID;
    private String sStatus ="";
    private String sServiceTypeCode ="";
    private String sModuleCode ="";
    private String sJobReportNo ="";
    private String sRecSourceNo;

    /**
     * The action bar's home item finishes the host activity and returns true to mark the event
     * consumed. Every other item is passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Boolean bnlGoMenu = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().finish();
                bnlGoMenu = true;
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Toggled by the skip-menu checkbox. While true, a marker tap opens the inspection form
     * straight away instead of going through the info window and the action dialog.
     */
    private boolean blnSkipMenu;
    /**
     * Called at the end of onMapReady, after the layout exists, because it looks up the legend
     * through getView(). In "PMS" mode it returns early and leaves the legend as laid out.
     * Otherwise it hides the legend and asks the user to pick a facility, since no markers load
     * until one is chosen.
     */
    public void initDefaultModules(){
        SharedPreferences userDetails = getActivity().getSharedPreferences("login_data", Context.MODE_PRIVATE);

        Bundle oIntentExtras = getActivity().getIntent().getExtras();
        if (oIntentExtras != null) {
            sDashboardMode = oIntentExtras.getString("dashboard_mode");
            if ("PMS".equals(sDashboardMode)){
                return;
            }
        }
        LinearLayout oTrxLayout = (LinearLayout) getView().findViewById(R.id.legendLayout);
        oTrxLayout.setVisibility(View.GONE);
        Toast.makeText(getActivity(), "Select a Facility first to filter your assets on the map", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle oIntentExtras = getActivity().getIntent().getExtras();

        // In "PMS" mode onCreate returns here, before the location client is built and before
        // preferences are read. In that mode locationClient stays null and the static preference
        // fields keep any values set earlier.
        if (oIntentExtras != null) {
            sDashboardMode = oIntentExtras.getString("dashboard_mode");
            if ("PMS".equals(sDashboardMode)){
                return;
            }

        }

        // The client is built only when Play services report SUCCESS. For any other status nothing
        // is created, and the actions that depend on the client are skipped.
        int oStatusGP = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
        if (oStatusGP != ConnectionResult.SUCCESS) {

        } else {

            locationClient = new GoogleApiClient.Builder(getActivity())
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();

            boolean oClientConnected = locationClient.isConnected();
            boolean oClientConnecting = locationClient.isConnecting();
            // The test is true unless the client is both connected and connecting. A client that
            // was just built is neither, so it always gets connect(), and onConnected runs when
            // the connection completes.
            if ( ! oClientConnected || (! oClientConnecting) ) {
                locationClient.connect();
            }
        }

        SharedPreferences userDetails = getActivity().getSharedPreferences("login_data", Context.MODE_PRIVATE);
        // Reads the logged-in member's settings. Missing keys give null for the first three and an
        // empty string for state and city.
        defaultModule = userDetails.getString("defaultModule", null);
        memberKey = userDetails.getString("memberKey", null);
        usercode = userDetails.getString("userCode", null);
        memberState = userDetails.getString("memberState","");
        memberCity = userDetails.getString("memberCity","");

        member_url_web_services = getActivity().getSharedPreferences("membership_data", Context.MODE_PRIVATE).getString("member_url_web_services", null);
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Intervals are in milliseconds: updates are wanted every 20000 ms but accepted as often
        // as every 1000 ms when available.
        if (locationClient != null) {
            locationRequest = LocationRequest.create();
            locationRequest.setInterval(20000);//20 sec
            locationRequest.setFastestInterval(1000);//1 sec
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // super.onCreateView builds the map's own view, which is then placed inside the fragment's
        // inflated layout. The method returns that outer layout, not the map view.
        View v = super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.main_fragment_activity, container, false);
        // Finds children by fixed numeric ids inside the map's own view tree, then re-anchors the
        // second one from the top to the bottom of its parent. If either lookup finds nothing, the
        // chained calls throw a NullPointerException.
        View mapView = v.findViewById(1);

        View google_map_relative_layout =
                ((View) mapView.findViewById(1).getParent()).findViewById(2);

        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)google_map_relative_layout.getLayoutParams();
        rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        // position on bottom right
        rlp.setMargins(0, 0, 30, 30);

        FrameLayout frameLayout = (FrameLayout)view.findViewById(R.id.container);//it has to be view!
        // Inserting at index 0 puts the map beneath the layout's other children, so the spinner
        // and buttons draw on top of it.
        frameLayout.addView(v, 0);
        FragmentManager fm = getActivity().getFragmentManager();
        // The fragment registered in R.id.container is expected to be this class, and
        // getMapAsync(this) later calls onMapReady on this instance. The cast fails if a different
        // fragment type sits there.
        FragmentAssetMap fragment = (FragmentAssetMap) fm.findFragmentById(R.id.container);
        fragment.getMapAsync(this);
        // Prompts for location settings before the map is ready, independently of the map
        // callback.
        checkGpsEnabled();
        mTapTextView = (TextView) view.findViewById(R.id.tap_text);
        mCameraTextView = (TextView) view.findViewById(R.id.camera_text);

        // Started before the spinner is looked up. Its onPostExecute finds the spinner through the
        // activity and sets the adapter, which can fire onItemSelected for the placeholder row.
        new getFacilityList_Spinner(getActivity()).execute("");
        spinner_facility = (Spinner) view.findViewById(R.id.layerSpinner);
        spinner_facility.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View view,
                                       int postition, long id) {
                ((TextView) parentView.getChildAt(0)).setTextColor(Color.WHITE);
                // The position indexes the id list that is aligned with the spinner rows. Position
                // 0 is the placeholder and yields "", so nothing loads. Position 2 yields the id
                // of the second facility returned, which syncAddMarkers then uses as its filter.
                String arrFacilityIds[] = stringFacilityArrayList.toArray(new String[stringFacilityArrayList.size()]);
                sFacilityID = arrFacilityIds[postition];
                if ( "".equals(sFacilityID) || sFacilityID == null ) {
                    // Do nothing....
                } else {
                    new syncAddMarkers(getActivity()).execute(sFacilityID);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });


        mapLayers = (Button) view.findViewById(R.id.mapLayers);
        LinearLayout btnsLayout = (LinearLayout) view.findViewById(R.id.page_buttons);
        FragmentAssetMap.ButtonsClickListener btnClickListener = new FragmentAssetMap.ButtonsClickListener();
        mapLayers.setOnClickListener(btnClickListener);
        CheckBox cbSkipMenu = (CheckBox) view.findViewById(R.id.cbSkipMenu);
        // In "PMS" mode the start and stop buttons and the skip-menu checkbox stay hidden and get
        // no listeners, and btn_start and btn_stop stay null.
        if ("PMS".equals(sDashboardMode)) {
            btnsLayout.setVisibility(View.GONE);
        } else  {
            btn_start = (Button) view.findViewById(R.id.btn_start);
            btn_start.setVisibility(View.VISIBLE);
            btn_stop = (Button) view.findViewById(R.id.btn_stop);
            cbSkipMenu.setOnClickListener(btnClickListener);
            cbSkipMenu.setVisibility(View.VISIBLE);
            btn_start.setOnClickListener(btnClickListener);
            btn_stop.setOnClickListener(btnClickListener);
            btnsLayout.setVisibility(View.VISIBLE);
        }

        return view;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        // Every listener points back at this fragment, and the info window adapter replaces the
        // default contents with the asset layout. The camera zooms to level 15 before any position
        // is known.
        UiSettings setting = mMap.getUiSettings();
        mMap.getUiSettings().setZoomControlsEnabled(false);
        mMap.setOnMapLongClickListener(this);
        mMap.setOnCameraChangeListener(this);
        mMap.setOnMapClickListener(this);
        mMap.setOnMarkerClickListener(this);
        mMap.setOnInfoWindowClickListener(this);
        mMap.moveCamera(CameraUpdateFactory.zoomTo(15));
        mMap.setMyLocationEnabled(true);
        mMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        // With an empty Criteria and enabledOnly false, getBestProvider chooses among all
        // providers, enabled or not. The result is kept in provider for onResume.
        provider = locationManager.getBestProvider(criteria, false);
        Location lastLocation = null;
        try{
            // Both the last-fix read and the update request can throw SecurityException without
            // the location permission. The catch shows a toast and leaves lastLocation null, so
            // the camera keeps its default position at zoom 15. Updates requested here use a 400
            // ms minimum interval and a 1 metre minimum distance.
            lastLocation = locationManager.getLastKnownLocation(provider);
            // The first onResume ran before this, while locationManager was still null.
            locationManager.requestLocationUpdates(provider, 400, 1, this);
        } catch (SecurityException e) {
            Toast.makeText(getActivity(), "Sorry, application does not have permissions for location.", Toast.LENGTH_SHORT).show();
        }
        // Center the map on the last known location
        if (lastLocation != null) {
            double latitude =lastLocation.getLatitude();
            double longitude = lastLocation.getLongitude();
            LatLng latLng = new LatLng(latitude, longitude);
            mMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
            mMap.animateCamera(CameraUpdateFactory.zoomTo(15));
        }
        // Runs last because it needs both the attached activity and the fragment view.
        initDefaultModules();
    }

    /**
     * Registers the same listeners as onMapReady, without the camera, info-window adapter or
     * location-manager setup. mMap must be non-null when this is called.
     */
    private void setUpMap() {
        UiSettings setting = mMap.getUiSettings();

        mMap.setMyLocationEnabled(true);
        mMap.setOnMapLongClickListener(this);
        mMap.setOnCameraChangeListener(this);
        mMap.setOnMapClickListener(this);
        mMap.setOnMarkerClickListener(this);
        mMap.setOnInfoWindowClickListener(this);
    }
    /**
     * Guard for map actions: returns false and shows a toast while mMap is still null.
     */
    private boolean checkReady() {
        if (mMap == null) {
            Toast.makeText(mContext, "Maps Not Ready. Please Wait.", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * v must be a CheckBox, and its checked state turns the traffic layer on or off. Nothing
     * happens before the map is ready.
     */
    public void onTrafficToggled(View v) {
        if (!checkReady()) {
            return;
        }
        mMap.setTrafficEnabled(((CheckBox) v).isChecked());
    }

    /**
     * Blocking POST to the MemberData service, so it must run off the main thread. The response
     * body is returned as a string. "" comes back when there is no entity or when any JSON,
     * encoding, protocol or I/O exception occurs; only the JSON and I/O exceptions are logged.
     */
    public String getMemberData(String sMemberRequest, String sRecSource) {
        String returnResponse = "";
        SharedPreferences userDetails = getActivity().getSharedPreferences("login_data", Context.MODE_PRIVATE);
        String memberKey = userDetails.getString("memberKey", null);
        String userCode = userDetails.getString("userCode", null);
        String member_url_web_services = getActivity().getSharedPreferences("membership_data", Context.MODE_PRIVATE).getString("member_url_web_services", null);
        ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("member_key", memberKey));
        nameValuePairs.add(new BasicNameValuePair("member_request", sMemberRequest));
        nameValuePairs.add(new BasicNameValuePair("user_code", userCode));
        nameValuePairs.add(new BasicNameValuePair("rec_source", sRecSource));

        HttpClient mclient = new DefaultHttpClient();
        // Only the connection timeout is set here, at 15 seconds.
        HttpConnectionParams.setConnectionTimeout(mclient.getParams(), 15000); //Timeout Limit
        HttpResponse response;
        JSONObject json = new JSONObject();
        try {
            HttpPost post = new HttpPost(member_url_web_services + "hwServices/CISService.svc/MemberData");
            // The name/value pairs serve only as an ordered list copied into a JSON object.
            // JSONObject.put with a null value removes the key, so a missing preference drops that
            // field from the body instead of sending null.
            for (NameValuePair nvp : nameValuePairs) {
                json.put(nvp.getName(), nvp.getValue());
            }
            StringEntity params = new StringEntity(json.toString());
            post.setEntity(params);
            post.setHeader("Accept", "application/json");
            post.setHeader("Content-type", "application/json");
            response = mclient.execute(post);
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                returnResponse = RestClient.convertStreamToString(entity.getContent());
            }
        } catch (JSONException e) {
            Log.e(TAG, "JSON parse error: " + e.toString());
        } catch (UnsupportedEncodingException e) {
        } catch (ClientProtocolException e) {
        } catch (IOException e) {
            Log.e(TAG, "HttpPost error: " + e.toString());
        }
        return returnResponse;
    }

    /**
     * Same request shape as getMemberData, posted to MapData. syncAddMarkers calls it with "pms"
     * or "active_asset_markers" as the request and the filter string as member_request_filter.
     * service_type_code is fixed at "0", and the body string, or "" on failure, is returned.
     */
    public String getMarkerData(String sRequest, String sRequestFilter, String scClass, String scLocation, String scAssetId) {
        String returnResponse = "";
        SharedPreferences userDetails = getActivity().getSharedPreferences("login_data", Context.MODE_PRIVATE);
        String memberKey = userDetails.getString("memberKey", null);
        String userCode = userDetails.getString("userCode", null);
        String member_url_web_services = getActivity().getSharedPreferences("membership_data", Context.MODE_PRIVATE).getString("member_url_web_services", null);
        ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("member_key", memberKey));
        nameValuePairs.add(new BasicNameValuePair("member_request", sRequest));
        nameValuePairs.add(new BasicNameValuePair("member_request_filter", sRequestFilter ));
        nameValuePairs.add(new BasicNameValuePair("user_code", userCode));
        nameValuePairs.add(new BasicNameValuePair("service_type_code", "0"));

        HttpClient mclient = new DefaultHttpClient();
        HttpConnectionParams.setConnectionTimeout(mclient.getParams(), 15000); //Timeout Limit
        HttpResponse response;
        JSONObject json = new JSONObject();
        try {
            HttpPost post = new HttpPost(member_url_web_services + "hwServices/CISService.svc/MapData");
            for (NameValuePair nvp : nameValuePairs) {
                json.put(nvp.getName(), nvp.getValue());
            }
            StringEntity params = new StringEntity(json.toString());
            post.setEntity(params);
            post.setHeader("Accept", "application/json");
            post.setHeader("Content-type", "application/json");
            response = mclient.execute(post);
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                returnResponse = RestClient.convertStreamToString(entity.getContent());
            }
        } catch (JSONException e) {
            Log.e(TAG, "JSON parse error: " + e.toString());
        } catch (UnsupportedEncodingException e) {
        } catch (ClientProtocolException e) {
        } catch (IOException e) {
            Log.e(TAG, "HttpPost error: " + e.toString());
        }
        return returnResponse;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        boolean oReturn = false;
        if (blnSkipMenu) {
            // The fields are cleared first, so a marker with no stored helper leaves them empty
            // and starts no activity.
            markerID = "";
            sAssetDesc ="";
            sAssetCode ="";
            sAssetID ="";
            sFacility ="";
            sLocation ="";
            sSerialNo ="";
            sModelNo ="";
            sAssetClassID = "";
            hwmMarkerContentHelper helper = contentMarkerMap.get(marker.getId());
            if (helper != null) {
                SharedPreferences userDetails = getActivity().getSharedPreferences("login_data", Context.MODE_PRIVATE);
                String crew_id = userDetails.getString("crew_id", null);
                sAssetDesc = helper.getAssetDesc();
                sAssetCode = helper.getAssetCode();
                sAssetID = helper.getAssetID();
                sFacility = helper.getFacility();
                sLocation = helper.getLocation();
                sSerialNo = helper.getSerialNo();
                sModelNo = helper.getModelNo();
                sAssetClassID = helper.getAssetClass();

                Intent i = new Intent(getActivity(),InspectionForm.class);
                Bundle b = new Bundle();
                b.putString("dashboard_mode", "GIS");
                b.putString("module", "ASSET");
                b.putString("task_id","");
                b.putString("wo_rec_id", "");
                b.putString("wo_id", "");
                b.putString("asset_id", sAssetID);
                b.putString("crew_name", crew_id);
                b.putString("asset_class_id", sAssetClassID);
                i.putExtras(b);
                startActivityForResult(i, LOG_INSPECTION);
            }
        } else {

            // Outside skip-menu mode only the "PILOT" action consumes the tap, recording the
            // marker id and opening its info window by hand. For any other action the map's
            // default handling applies.
            if ("PILOT".equals(action)) {
                markerID = "";
                markerID = marker.getId();
                marker.showInfoWindow(); // SKIP but show the info window of the map
                oReturn = true;
            }
        }
        return oReturn;
    }

    /**
     * Sends the last geocoded address and coordinates to the GPSTracker service through
     * RestClient.sendJson, with say as TaskID and the clicked marker id as rec_source_ref_no. A
     * null currentlat or currentlng becomes the text "null" through String.valueOf.
     */
    public void postDataRouteInfo(String say) {
        SharedPreferences oSP = null;
        String sMemberKey = "";
        String sUserCode = "";
        String sURL = "";

        sURL = getActivity().getSharedPreferences("membership_data", Context.MODE_PRIVATE).getString("member_url_web_services", null);
        oSP = getActivity().getSharedPreferences("login_data", Context.MODE_PRIVATE);

        sMemberKey = oSP.getString("memberKey", null);
        String sMemberId = oSP.getString("memberID", null);
        sUserCode = oSP.getString("userCode", null);
        String sCrewId = oSP.getString("employeeID", null);
        String sCrew_Name = oSP.getString("userName", null);

        boolean LoginValid = false;
        LoginValid = oSP.getBoolean("loginValid", true);

        ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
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
        nameValuePairs.add(new BasicNameValuePair("TaskID", say));
        nameValuePairs.add(new BasicNameValuePair("SvcType", service_type));
        nameValuePairs.add(new BasicNameValuePair("SOConditionCode", ""));
        // rec_source follows action: "SR" and "SO" pass through, and any other value, null
        // included, is sent as "GOOGLE".
        if ("SR".equals(action)) {
            nameValuePairs.add(new BasicNameValuePair("rec_source", "SR"));
        } else if ("SO".equals(action)) {
            nameValuePairs.add(new BasicNameValuePair("rec_source", "SO"));
        } else {
            nameValuePairs.add(new BasicNameValuePair("rec_source", "GOOGLE"));
        }
        nameValuePairs.add(new BasicNameValuePair("rec_source_ref_no", markerID));
        RestClient.getInstance().sendJson(nameValuePairs, sURL + "hwServices/CISService.svc/GPSTracker");
    }

    /**
     * Extracts an id from results for the Upload button. When a colon appears after the first
     * character, the text between the first and second colons loses its first and last characters:
     * "ok:[42]" gives "42", and "ok:[42]:x" also gives "42". With no colon, or with one only at
     * index 0, the whole string is used. The piece after the first colon needs at least two
     * characters, or the index or substring step throws.
     */
    public void alertDialogJobSuccess(final Context context, final String msg, final String results) {

        String[] successresults = results.split(":");
        String successresultFinal = "";

        int oCounter = 0;
        oCounter = results.indexOf(':');

        if (oCounter > 0) {
            successresults = results.split(":");
            successresultFinal = successresults[1].substring(1,
                    successresults[1].length() - 1);
        } else {
            successresultFinal = results;
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle("Requested Result");
        final String successresults1 = successresultFinal;
        // Home opens the asset search screen and then finishes this activity. Upload opens the
        // same screen with the record source, the service type and the trimmed id. Back to Menu
        // only closes the dialog.
        alertDialogBuilder.setMessage(msg).setCancelable(false)
                .setPositiveButton("Home", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        initOperationsDashboard();
                        getActivity().finish();

                    }
                })
                .setNeutralButton("Upload",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        Intent i = new Intent(getActivity(), ActivityAssetSearch.class);
                        Bundle b = new Bundle();
                        b.putString("recsource", action);
                        b.putString("servicetype", service_type);
                        b.putString("wosoid", successresults1.trim());
                        i.putExtras(b);
                        startActivity(i);

                    }
                })

                .setNegativeButton("Back to Menu",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

        final AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }


    /**
     * Shown from getServiceTasks while it fills the task spinner. Home leaves for the asset search
     * screen and finishes this activity; the other button only closes the dialog.
     */
    public void alertDialogInvalidConfigurationTasks(final Context context, final String msg) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle("Invalid Configuration");

        alertDialogBuilder.setMessage(msg).setCancelable(false)
                .setPositiveButton("Home", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        initOperationsDashboard();
                        getActivity().finish();

                    }
                })
                .setNegativeButton("Back to Menu", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

        final AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }


    /**
     * Non-cancelable note whose single button only dismisses it, returning the user to the map.
     */
    public void alertDialogInvalidConfiguration(final String msg) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle("Note:");
        alertDialogBuilder.setMessage(msg).setCancelable(false)
                .setNegativeButton("Back to Map", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

        final AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    /**
     * Prompts when either the GPS or the network provider is disabled; both must be on to skip the
     * dialog.
     */
    private void checkGpsEnabled() {
        LocationManager service = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        boolean enabled = service
                .isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean enabledNetwork = service
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // check if GPS enabled
        if (!enabled || !enabledNetwork) {
            showSettingsAlert();
        }
    }

    /**
     * The Settings button opens the system location settings screen. Coming back from there runs
     * onResume, which requests updates again if the map is ready.
     */
    public void showSettingsAlert() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        // Setting Dialog Title
        alertDialog.setTitle("GPS Settings");
        // Setting Dialog Message
        alertDialog
                .setMessage("GPS is not enabled. Do you want to go to settings menu?");
        // On pressing Settings button
        alertDialog.setPositiveButton("Settings",

                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(
                                Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                    }
                });
        // on pressing cancel button
        alertDialog.setNegativeButton("Cancel",

                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        // Showing Alert Message
        alertDialog.show();
    }

    /**
     * Stops platform location updates while paused, and onResume requests them again. The catch
     * reports a SecurityException from the location manager with a toast.
     */
    public void onPause() {
        if(locationManager != null) {
            try{
                locationManager.removeUpdates(this);
            } catch (SecurityException e) {
                Toast.makeText(getActivity(), "Sorry, application does not have permissions for location.", Toast.LENGTH_SHORT).show();
            }
        }
        super.onPause();
    }

    public void onResume() {
        super.onResume();
        // locationManager is only set in onMapReady, right after mMap, so a non-null manager also
        // means mMap is ready. A resume before the map is ready requests no updates; onMapReady
        // requests them then.
        if(locationManager != null) {
            try {
                mMap.setMyLocationEnabled(true);
                locationManager.requestLocationUpdates(provider, 400, 1, this);
            } catch (SecurityException e) {
                Toast.makeText(getActivity(), "Sorry, application does not have permissions for location.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Part of LocationSource: the map passes in the listener it wants fixes delivered to, and
     * onLocationChanged forwards fixes to it outside tracking mode.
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
    public void onLocationChanged(Location _location) {
        LatLng sydney1 ;
        if (bln_start_tracking) {
            location = _location;
            // The fix is kept in a field, and a null fix is skipped.
            if (location != null) {
                if (location.getAccuracy() < 1000) {
                    double latitude = location.getLatitude();
                    double longitude = location.getLongitude();
                    LatLng currentPosition = null;
                    // The first accepted fix is remembered and passed to gotoMyLocation on every
                    // later call, so the zoom choice there uses the first fix's accuracy rather
                    // than the newest one's.
                    if (lastLocationloc == null) {
                        lastLocationloc = location;
                    }
                    sydney1 = locationToLatLng(lastLocationloc);
                    currentPosition = locationToLatLng(location);
                    opand = "^";
                    gotoMyLocation(latitude, longitude, lastLocationloc);

                }
            }
        } else {
            if (mListener != null) {
                mListener.onLocationChanged(_location);
                // Reading the projection needs mMap. The visible bounds are compared with the fix
                // only while intOnLoad is not 1.
                LatLngBounds bounds = mMap.getProjection().getVisibleRegion().latLngBounds;

                if (intOnLoad != 1) {

                    if (!bounds.contains(new LatLng(_location.getLatitude(), _location.getLongitude()))) {
                        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(_location.getLatitude(), _location.getLongitude()), 20));
                        intOnLoad = 1;
                    }
                }
            }
        }
    }

    /**
     * Posts member_key and service_type to GetTaskByServiceType, then fills the task spinner. The
     * returned array is wrapped as {'ServiceRequestTasks': [...]}, which org.json can read as an
     * object because it accepts single-quoted names. The returned map is created empty and nothing
     * adds to it. The useful results are the spinner adapter, stringArrayList and the "TASK_IDS"
     * preference.
     */
    private Map<String, String> getServiceTasks() {
        Map<String, String> responseData  = new HashMap<String,String>();
        responseData.clear();
        SharedPreferences userDetails = getActivity().getSharedPreferences("login_data", Context.MODE_PRIVATE);
        String memberKey = userDetails.getString("memberKey", null);
        String member_url_web_services = getActivity().getSharedPreferences("membership_data", Context.MODE_PRIVATE).getString("member_url_web_services", null);

        ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("member_key", memberKey));
        nameValuePairs.add(new BasicNameValuePair("service_type", service_type));
        JSONObject json = new JSONObject();
        HttpClient mclient = new DefaultHttpClient();
        HttpConnectionParams.setConnectionTimeout(mclient.getParams(), 15000); //Timeout Limit
        HttpResponse response;
        String json_string = null;
        try {
            HttpPost post = new HttpPost(member_url_web_services + "hwServices/CISService.svc/GetTaskByServiceType");
            for (NameValuePair nvp : nameValuePairs) {
                json.put(nvp.getName(), nvp.getValue());
            }

            StringEntity params = new StringEntity(json.toString());
            post.setEntity(params);
            post.setHeader("Accept", "application/json");
            post.setHeader("Content-type", "application/json");
            response = mclient.execute(post);
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                json_string = "";
                json_string = RestClient.convertStreamToString(entity.getContent());
                json_string = "{'ServiceRequestTasks':" + json_string + "}";
                Log.i("Read from server", json_string);
                JSONArray jsonArray = new JSONObject(json_string).getJSONArray("ServiceRequestTasks");
                Spinner spinnerDynamic = (Spinner)getActivity().findViewById(R.id.taskSpinner);
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                // Row 0 of the adapter is a placeholder matched by the empty string at index 0 of
                // stringArrayList, so row n describes the task whose id is at index n. A reply
                // with two tasks gives three spinner rows and three list entries.
                adapter.add("Select a Task...");
                stringArrayList = new ArrayList<String>();
                stringArrayList.add("");
                for(int i=0;i<jsonArray.length();i++){
                    stringArrayList.add(jsonArray.getJSONObject(i).getString("TaskID").toString());
                    String sTaskDesc = jsonArray.getJSONObject(i).getString("TaskDesc").toString();
                    adapter.add(sTaskDesc);
                    if (sTaskDesc == "null") {
                        alertDialogInvalidConfigurationTasks(mContext, "There are no tasks available for this service type. Please login to HiperWeb desktop to create tasks.");
                        break;
                    }
                }
                spinnerDynamic.setAdapter(adapter);
                // Stores tempTasks under "taskids". commit writes synchronously and returns
                // whether it succeeded.
                SharedPreferences.Editor editor = getActivity().getSharedPreferences("TASK_IDS", Context.MODE_PRIVATE).edit();
                editor.putString("taskids",tempTasks);
                editor.commit();
            }
        } catch (JSONException e) {
            Log.e(TAG, "JSON parse error: " + e.toString());
        } catch (UnsupportedEncodingException e) {
        } catch (ClientProtocolException e) {
        } catch (IOException e) {
            Log.e(TAG, "HttpPost error: " + e.toString());
        }
        return responseData;
    }

    /**
     * Starts the asset search screen, using mContext as the source context.
     */
    public void initOperationsDashboard(){
        Intent i = new Intent(mContext, ActivityAssetSearch.class);
        startActivity(i);
    }

    /**
     * Returns the current date in the device's default time zone, as year/month/day separated by
     * slashes. A new formatter is made per call, so no formatter instance is shared between
     * threads.
     */
    public static String now() {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);
        return sdf.format(cal.getTime());
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onMapLongClick(LatLng arg0) {
    }

    @Override
    public void onMapClick(LatLng arg0) {
    }

    /**
     * The two checks are independent, so an inspection that returns RESULT_OK passes both and
     * starts two syncAddMarkers tasks. With a facility selected, both use its id. With none, the
     * inspection check requests "" and the result-code check requests "CURRENT". Work order (4321)
     * and camera (TAKE_IMAGE) results reload only on RESULT_OK.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == LOG_INSPECTION) {
            // "".equals(null) is false, so a null id reaches the second test without throwing.
            if ( "".equals(sFacilityID) || sFacilityID == null ) {
                new syncAddMarkers(getActivity()).execute("");
            } else {
                new syncAddMarkers(getActivity()).execute(sFacilityID);
            }
        }
        if (resultCode == getActivity().RESULT_OK) {
            if ( "".equals(sFacilityID) || sFacilityID == null ) {
                new syncAddMarkers(getActivity()).execute("CURRENT");
            } else {
                new syncAddMarkers(getActivity()).execute(sFacilityID);
            }
        }
    }
    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
    }

    /**
     * One listener serves the map-type button, the skip-menu checkbox and the start and stop
     * buttons, dispatching on view id. Start and stop also swap which of the two buttons is
     * visible.
     */
    private final class ButtonsClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.cbSkipMenu:
                    // The flag is flipped on each click rather than read from the checkbox. It
                    // starts false and alternates with every tap.
                    if ( blnSkipMenu ) {
                        blnSkipMenu = false;
                    } else {
                        blnSkipMenu = true;
                    }
                    break;

                case R.id.mapLayers:
                    showMapTypeSelectorDialog();
                    break;

                case R.id.btn_start:
                    // Tracking begins even when no Play services client exists. The client affects
                    // only the connection; fixes still arrive through the LocationManager updates
                    // requested in onMapReady and onResume.
                    bln_start_tracking = true;
                    if (locationClient != null) {
                        locationClient.connect();
                    }
                    btn_start.setVisibility(View.GONE);
                    btn_stop.setVisibility(View.VISIBLE);
                    break;
                case R.id.btn_stop:
                    bln_start_tracking = false;
                    if (locationClient != null) {
                        locationClient.disconnect();
                    }
                    btn_start.setVisibility(View.VISIBLE);
                    btn_stop.setVisibility(View.GONE);
                    break;
            }
        }
    }

    /**
     * The connection-suspended, connection-failed and status-result callbacks do nothing, so a
     * failed client connection leaves locationRequest unset.
     */
    @Override
    public void onConnectionSuspended(int i) {
    }
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }
    @Override
    public void onResult(@NonNull com.google.android.gms.common.api.Status status) {
    }

    /**
     * Records an image file name against an asset on the server. It posts strings[0] as the parent
     * feature id, and strings[1] as both file name and description, to SaveImageFilename with
     * parent_feature "hpm_asset". Only the first two array elements are read, and the response
     * goes to an empty onPostExecute. The constructor overwrites the fragment's mContext, since
     * this inner class has no context field of its own.
     */
    public class saveFileName extends AsyncTask<String, Void, String> {
        String results;

        public saveFileName(Context _Context) {
            mContext = _Context;
        }

        @Override
        protected String doInBackground(String... strings) {

            String sParentFeatureId = strings[0];
            String sImageFile = strings[1];
            String sImageDesc = strings[1];
            String sParentFeature = "hpm_asset";

            // getActivity() is called from the background thread, so the fragment must still be
            // attached when the task runs.
            SharedPreferences userDetails = getActivity().getSharedPreferences("login_data", Context.MODE_PRIVATE);
            String sMemberKey = userDetails.getString("memberKey", null);
            String sUserId = userDetails.getString("employeeID", null);
            String sUserCode = userDetails.getString("userCode", null);
            String member_url_web_services = getActivity().getSharedPreferences("membership_data", Context.MODE_PRIVATE).getString("member_url_web_services", null);

            ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("member_key", sMemberKey));
            nameValuePairs.add(new BasicNameValuePair("image_file", sImageFile));
            nameValuePairs.add(new BasicNameValuePair("image_desc", sImageDesc));
            nameValuePairs.add(new BasicNameValuePair("parent_feature", sParentFeature));
            nameValuePairs.add(new BasicNameValuePair("parent_feature_id", sParentFeatureId));
            nameValuePairs.add(new BasicNameValuePair("employee_id", sUserId));

            HttpClient mclient = new DefaultHttpClient();
            HttpConnectionParams.setConnectionTimeout(mclient.getParams(), 15000); //Timeout Limit
            HttpResponse response;
            JSONObject json = new JSONObject();
            String json_string = "";
            try {
                HttpPost post = new HttpPost(member_url_web_services + "hwServices/CISService.svc/SaveImageFilename");
                for (NameValuePair nvp : nameValuePairs) {
                    json.put(nvp.getName(), nvp.getValue());
                }
                StringEntity params = new StringEntity(json.toString());
                post.setEntity(params);
                post.setHeader("Accept", "application/json");
                post.setHeader("Content-type", "application/json");
                response = mclient.execute(post);
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    json_string = RestClient.convertStreamToString(entity.getContent());
                }
            } catch (JSONException e) {
                Log.e(TAG, "JSON parse error: " + e.toString());
            } catch (UnsupportedEncodingException e) {
            } catch (ClientProtocolException e) {
            } catch (IOException e) {
                Log.e(TAG, "HttpPost error: " + e.toString());
            }
            return json_string;
        }

        @Override
        protected void onPostExecute(String json_string) {
        }

        @Override
        protected void onPreExecute() {
        }
    }

    /**
     * Loads the facility list for the layer spinner. It shows a progress dialog, posts a
     * "facility" member_request to MemberDataA in the background, and builds the spinner rows and
     * the matching stringFacilityArrayList on the main thread. Its own mContext field hides the
     * fragment's, so only this task's adapter uses the passed context.
     */
    private class getFacilityList_Spinner extends AsyncTask<String, String, String> {
        ProgressDialog mDialog;
        Context mContext;
        public getFacilityList_Spinner (Context _context) {
            mContext = _context;
        }

        @Override
        protected void onPreExecute() {
            mDialog = ProgressDialog.show(getActivity(),"","Retrieving Data",true);

        }

        @Override
        protected String doInBackground(String... strings) {
            String json_string = "";
            SharedPreferences userDetails = getActivity().getSharedPreferences("login_data", Context.MODE_PRIVATE);
            String memberKey = userDetails.getString("memberKey", null);
            String userCode = userDetails.getString("userCode", null);
            String member_url_web_services = getActivity().getSharedPreferences("membership_data", Context.MODE_PRIVATE).getString("member_url_web_services", null);

            ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("member_key", memberKey));
            nameValuePairs.add(new BasicNameValuePair("member_request", "facility"));
            nameValuePairs.add(new BasicNameValuePair("user_code", userCode));
            nameValuePairs.add(new BasicNameValuePair("rec_source", ""));
            nameValuePairs.add(new BasicNameValuePair("town_code", ""));

            JSONObject json = new JSONObject();
            HttpClient mclient = new DefaultHttpClient();
            HttpConnectionParams.setConnectionTimeout(mclient.getParams(), 15000); //Timeout Limit
            HttpResponse response;
            try {
                HttpPost post = new HttpPost(member_url_web_services + "hwServices/CISService.svc/MemberDataA");
                for (NameValuePair nvp : nameValuePairs) {
                    json.put(nvp.getName(), nvp.getValue());
                }
                StringEntity params = new StringEntity(json.toString());
                post.setEntity(params);
                post.setHeader("Accept", "application/json");
                post.setHeader("Content-type", "application/json");
                response = mclient.execute(post);
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    json_string = RestClient.convertStreamToString(entity.getContent());
                    // The wrapping names the array so it can be read through JSONObject. The
                    // string stays "" when there is no entity or the request fails, and
                    // onPostExecute treats that as nothing to show.
                    json_string = "{'TownsList':" + json_string + "}";
                }
            } catch (JSONException e) {
                Log.e(TAG, "JSON parse error: " + e.toString());
            } catch (UnsupportedEncodingException e) {
            } catch (ClientProtocolException e) {
            } catch (IOException e) {
                Log.e(TAG, "HttpPost error: " + e.toString());
            }
            return json_string;
        }

        @Override
        protected void onPostExecute(String json_string) {
            super.onPostExecute(json_string);
            // An empty reply leaves the spinner untouched but still dismisses the dialog at the
            // end.
            if ( "".equals(json_string)) {
            } else {
                try {
                    Log.i("Read from server", json_string);
                    JSONArray jsonArray = new JSONObject(json_string).getJSONArray("TownsList");
                    Spinner spinnerDynamic = (Spinner)getActivity().findViewById(R.id.layerSpinner);
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    adapter.add("Select a Facility...");
                    // Both lists restart with "" at index 0 for the placeholder row. A reply with
                    // return_code values A and B gives the ids ["", "A", "B"] beside the rows
                    // "Select a Facility..." and then each return_description2.
                    stringArrayList = new ArrayList<String>();
                    stringArrayList.add("");
                    stringFacilityArrayList = new ArrayList<String>();
                    stringFacilityArrayList.add("");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        stringFacilityArrayList.add(jsonArray.getJSONObject(i).getString("return_code").toString());

                        String sTaskDesc = jsonArray.getJSONObject(i).getString("return_description2").toString();
                        adapter.add(sTaskDesc);
                        if (sTaskDesc == "null") {
                            break;
                        }
                    }
                    spinnerDynamic.setAdapter(adapter);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            mDialog.dismiss();
        }
    }

    /**
     * Turns one LatLng into an address. doInBackground stores the coordinates and address parts in
     * the current* fields and returns a one-line summary. onPostExecute shows the summary, titles
     * markerOptions with it, and then sends an "ON" task notification carrying those fields.
     */
    private class ReverseGeocodingTask_NoInfoBox extends AsyncTask<LatLng, Void, String> {
        ProgressDialog mDialog;
        Context mContext;
        private Address address;

        public ReverseGeocodingTask_NoInfoBox(Context _context) {
            mContext = _context;
        }

        @Override
        protected void onPreExecute() {
            mDialog = ProgressDialog.show(getActivity(),"","Retrieving Data",true);
        }

        @Override
        protected String doInBackground(LatLng... params) {

            Geocoder geocoder = new Geocoder(mContext);
            double latitude = params[0].latitude;
            double longitude = params[0].longitude;
            List<Address> addresses = null;
            String addressText = "";
            try {
                // Only the first match is requested. An I/O failure is printed and treated like no
                // match: the address parts from any earlier lookup stay in place while the
                // coordinates below are still updated.
                addresses = geocoder.getFromLocation(latitude, longitude, 1);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if(addresses != null && addresses.size() > 0 ){
                address = addresses.get(0);

                // The first address line is used only when getMaxAddressLineIndex() is above 0, so
                // a single-line address gives an empty first part, as in ", <locality>,
                // <country>". A null locality or country is written as "null" by %s.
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
            // Set whether or not an address was found, so a position with no match sends its
            // coordinates with an empty currentaddress.
            tapFlag = 1;
            currentlat = latitude;
            currentlng = longitude;
            currentaddress = addressText;
            return addressText;
        }

        @Override
        protected void onPostExecute(String addressText) {
            super.onPostExecute(addressText);
            mDialog.dismiss();
            // markerOptions must already be assigned before this runs, since the title is set on
            // it.
            markerOptions.title(addressText);
            mTapTextView.setText(addressText);
            new SendTaskQuickNotification(getActivity()).execute("ON");
        }
    }
    /**
     * Posts the current geocoded position, optional comments and the tracking id to the GPSTracker
     * service, with strings[0] ("ON" or "OFF") as TaskID. The reply is parsed in onPostExecute for
     * return_message and shown as a toast. For the PILOT, BARHOLE, LEAK_DETECTION, VALVE and
     * INCIDENT actions, the map is then cleared and the markers reloaded with the action name as
     * the filter.
     */
    private class SendTaskQuickNotification extends AsyncTask<String, Void, String> {
        ProgressDialog mDialog;
        Context mContext;
        public SendTaskQuickNotification(Context _context) {
            mContext = _context;
        }

        @Override
        protected void onPreExecute() {
            mDialog = ProgressDialog.show(getActivity(),"","Sending Data",true);
        }

        @Override
        protected String doInBackground(String... strings) {
            String sTaskOnOff = strings[0];
            // Called before the cookie manager is read at the end of this method.
            CookieSyncManager.createInstance(mContext);
            String sURL = getActivity().getSharedPreferences("membership_data", Context.MODE_PRIVATE).getString("member_url_web_services", null);
            SharedPreferences oSP =  getActivity().getSharedPreferences("login_data", Context.MODE_PRIVATE);
            String sMemberKey = oSP.getString("memberKey", null);
            String sMemberId = oSP.getString("memberID", null);
            String sUserCode = oSP.getString("userCode", null);
            String sCrewId = oSP.getString("employeeID", null);
            String sCrew_Name = oSP.getString("userName", null);

            boolean bLoginValid = oSP.getBoolean("loginValid", true);

            ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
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
            // comments and tracking_id are added whenever the value is not the empty string, and a
            // null value passes this test too.
            if (!"".equals(sComments)) {
                nameValuePairs.add(new BasicNameValuePair("comments", sComments ));
            }
            nameValuePairs.add(new BasicNameValuePair("TaskID", sTaskOnOff));
            nameValuePairs.add(new BasicNameValuePair("SvcType", service_type));
            if ("OFF".equals(sTaskOnOff) ) {
                nameValuePairs.add(new BasicNameValuePair("ConditionCode", "OFF"));
            } else {
                nameValuePairs.add(new BasicNameValuePair("ConditionCode", "ON"));
            }
            nameValuePairs.add(new BasicNameValuePair("SvcType", "ASSET"));

            nameValuePairs.add(new BasicNameValuePair("ConditionCode", sAssetClassID));
            nameValuePairs.add(new BasicNameValuePair("rec_source", "ASSET"));

            if (!"".equals(sTrackingID) ) {
                nameValuePairs.add(new BasicNameValuePair("tracking_id", sTrackingID ));
            }
            // For "OFF" the selected marker id is sent as the reference. For anything else
            // markerID is reset to "0" and sRecSourceNo is sent instead.
            if ("OFF".equals(sTaskOnOff) ) {
                nameValuePairs.add(new BasicNameValuePair("rec_source_ref_no", markerID));
            } else {
                markerID = "0";
                nameValuePairs.add(new BasicNameValuePair("rec_source_ref_no", sRecSourceNo));
            }
            if (String.valueOf(currentlat) != "") {
                RestClient.getInstance().sendJson(nameValuePairs, sURL + "hwServices/CISService.svc/GPSTracker");
            }
            // The value returned here is whatever CookieManager holds for "RESULTS", not a value
            // returned by sendJson.
            String results = CookieManager.getInstance().getCookie("RESULTS");
            return results;
        }

        @Override
        protected void onPostExecute(String results) {
            super.onPostExecute(results);
            mDialog.dismiss();
            String response = "";
            // A reply that is not a JSON object with rec_id and return_message becomes the text
            // "ERROR".
            try {
                JSONObject json = new JSONObject(results);
                String recId = json.getString("rec_id");
                response = json.getString("return_message");
            } catch (JSONException e) {
                e.printStackTrace();
                response = "ERROR";
            }

            if (currentpremise != "") {
                Toast.makeText(mContext, response , Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(mContext, "Please Try Again" , Toast.LENGTH_LONG).show();
            }
            // Other action values, null included, leave the map and its markers unchanged after
            // the toast.
            if ("PILOT".equals(action)) {
                mMap.clear();
                new syncAddMarkers(getActivity()).execute("PILOT");
            } else  if ("BARHOLE".equals(action)) {
                mMap.clear();
                new syncAddMarkers(getActivity()).execute("BARHOLE");
            } else  if ("LEAK_DETECTION".equals(action)) {
                mMap.clear();
                new syncAddMarkers(getActivity()).execute("LEAK_DETECTION");
            } else  if ("VALVE".equals(action)) {
                mMap.clear();
                new syncAddMarkers(getActivity()).execute("VALVE");
            } else  if ("INCIDENT".equals(action)) {
                mMap.clear();
                new syncAddMarkers(getActivity()).execute("INCIDENT");
            }
        }
    }

    /**
     * Replaces the map's markers with those returned for one filter string. doInBackground asks
     * getMarkerData for "pms" data in PMS mode and "active_asset_markers" otherwise. onPostExecute
     * clears the map, adds a marker for each usable row with an icon picked from the row, records
     * its details in contentMarkerMap and fits the camera to the markers. The constructor sets the
     * fragment's mContext.
     */
    private class syncAddMarkers extends AsyncTask<String, Void, String> {
        String facilityid;
        ProgressDialog mDialog;
        String results;
        Paint paint = new Paint();
        android.graphics.Point screenPixelLocation = new android.graphics.Point();

        public syncAddMarkers(Context _Context) {
            mContext = _Context;
        }

        @Override
        protected void onPreExecute() {
            // The dialog is indeterminate and not cancelable, so it stays until onPostExecute
            // dismisses it after the markers are drawn.
            mDialog = ProgressDialog.show(getActivity(),"","",true,false);
        }

        @Override
        protected String doInBackground(String... strings) {
            // Kept in a field because onPostExecute compares it with each row's facility_id in PMS
            // mode.
            facilityid = strings[0];
            if ("PMS".equals(sDashboardMode)) {
                results = getMarkerData("pms", facilityid, "", "", "");
            } else {
                results = getMarkerData("active_asset_markers", facilityid, "", "", "");
            }
            return results;
        }

        @Override
        protected void onPostExecute(String results) {
            // The map is cleared before parsing, so a reply that fails to parse leaves an empty
            // map. An empty reply, for example, becomes "{'Markers':}" and fails.
            mMap.clear();
            try {
                results = "{'Markers':" + results + "}";
                JSONObject json = new JSONObject(results);
                JSONArray jsonArray = json.getJSONArray("Markers");

                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                String bound_feature_class = "";
                LatLng boundCoord = null;
                // Any missing key makes getString or getDouble throw, which ends the loop. Markers
                // added before that row remain, and the camera is not moved.
                for (int i = 0; i < jsonArray.length(); i++) {
                    String sLatitude = jsonArray.getJSONObject(i).getString("latitude");
                    String sLongitude = jsonArray.getJSONObject(i).getString("longitude");
                    // In PMS mode, rows whose facility_id differs from the requested filter are
                    // dropped, unless the filter is "" or "null".
                    if ("PMS".equals(sDashboardMode)) {
                        String sFacilityName = jsonArray.getJSONObject(i).getString("facility_id");
                        if (facilityid.equals("") || "null".equals(facilityid) || facilityid.equals(sFacilityName)) {
                            // marker belongs to the selected facility
                        } else {
                            continue;
                        }
                    }
                    if (sLatitude.equals("") || "null".equals(sLatitude) || sLatitude.equals("0")) { // skip anything with these conditions
                        continue;
                    }
                    String feature_class = jsonArray.getJSONObject(i).getString("feature_class_id");
                    // Only consecutive repeats are skipped: feature_class_id values A, A, B, A
                    // give markers for the first, third and fourth rows.
                    if (feature_class.equals(bound_feature_class)) {

                    } else {
                        boundCoord = new LatLng(jsonArray.getJSONObject(i).getDouble("latitude"), jsonArray.getJSONObject(i).getDouble("longitude"));
                        String desc = jsonArray.getJSONObject(i).getString("description");
                        String locality = jsonArray.getJSONObject(i).getString("Locality");
                        String asset_class_name = jsonArray.getJSONObject(i).getString("asset_class_name");
                        String feature_class_name  = jsonArray.getJSONObject(i).getString("feature_class");
                        String recsourceNo = jsonArray.getJSONObject(i).getString("rec_source_ref_no");
                        String task_desc = jsonArray.getJSONObject(i).getString("task_desc");
                        String call_id_assign_to = jsonArray.getJSONObject(i).getString("call_id");

                        String icon = jsonArray.getJSONObject(i).getString("icon");


                        // Unknown or missing icon colours fall back to the orange icon. In PMS
                        // mode that choice is then replaced by one based on rec_status "CP", then
                        // status "E" or "P", and whether description2 is empty.
                        if ("RED".equals(icon)) {
                            mapBitmapDisplay = BitmapFactory.decodeResource(getResources(), R.drawable.icn_map_red_r);
                        } else if ("ORANGE".equals(icon)) {
                            mapBitmapDisplay = BitmapFactory.decodeResource(getResources(), R.drawable.icn_map_orange_r);
                        } else if ("GREEN".equals(icon)) {
                            mapBitmapDisplay = BitmapFactory.decodeResource(getResources(), R.drawable.icn_map_green_r);
                        } else if ("BLUE".equals(icon)) {
                            mapBitmapDisplay = BitmapFactory.decodeResource(getResources(), R.drawable.icn_map_blue_r);
                        } else {
                            mapBitmapDisplay = BitmapFactory.decodeResource(getResources(), R.drawable.icn_map_orange_r);
                        }

                        if ("PMS".equals(sDashboardMode)) {
                            String rec_status = jsonArray.getJSONObject(i).getString("rec_status");
                            String status = jsonArray.getJSONObject(i).getString("status");
                            String e_assigned = jsonArray.getJSONObject(i).getString("description2");
                            if ("CP".equals(rec_status)) {
                                mapBitmapDisplay = BitmapFactory.decodeResource(getResources(), R.drawable.icn_map_generic_wo_completed);
                            } else if ("E".equals(status)) {
                                if ( "".equals(e_assigned) || e_assigned == null) {
                                    mapBitmapDisplay = BitmapFactory.decodeResource(getResources(), R.drawable.icn_map_generic_wo_e);
                                } else {
                                    mapBitmapDisplay = BitmapFactory.decodeResource(getResources(), R.drawable.icn_map_generic_wo_e_assigned);
                                }
                            } else if ("P".equals(status)) {
                                if ( "".equals(e_assigned) || e_assigned == null) {
                                    mapBitmapDisplay = BitmapFactory.decodeResource(getResources(), R.drawable.icn_map_generic_wo_p);
                                } else {
                                    mapBitmapDisplay = BitmapFactory.decodeResource(getResources(), R.drawable.icn_map_generic_wo_p_assigned);
                                }
                            } else {
                                if ( "".equals(e_assigned) || e_assigned == null) {
                                    mapBitmapDisplay = BitmapFactory.decodeResource(getResources(), R.drawable.icn_map_generic_wo_r);
                                } else {
                                    mapBitmapDisplay = BitmapFactory.decodeResource(getResources(), R.drawable.icn_map_generic_wo_r_assigned);
                                }
                            }
                        }

                        // The icon is copied through a Canvas into a new ARGB_8888 bitmap of the
                        // same size, and that copy is what the marker receives.
                        Bitmap bitmap = Bitmap.createBitmap(mapBitmapDisplay.getWidth(), mapBitmapDisplay.getHeight(), Bitmap.Config.ARGB_8888);

                        int iBitMapWidth = mapBitmapDisplay.getWidth();
                        int iBitMapHeight = mapBitmapDisplay.getHeight();

                        android.graphics.Point oPixelPoints = new android.graphics.Point();

                        paint = hwmMapUtils.getMapTextPaintColor("P", "A");
                        paint.setTextAlign(Paint.Align.CENTER);
                        paint.setAntiAlias(true);
                        paint.setTextAlign(Paint.Align.CENTER);
                        paint.setStyle(Paint.Style.FILL_AND_STROKE);
                        paint.setStrokeWidth(2);

                        Canvas canvas = new Canvas(bitmap);

                        canvas.drawBitmap(mapBitmapDisplay, 0, 0, null);

                        if ("PMS".equals(sDashboardMode)) {
                            String markerTitle = jsonArray.getJSONObject(i).getString("task_desc");
                            String markerDesc = jsonArray.getJSONObject(i).getString("description2");
                            String recSourceNo = jsonArray.getJSONObject(i).getString("task_id");
                            String recSourcerefNo = jsonArray.getJSONObject(i).getString("rec_source_ref_no");
                            String callId = jsonArray.getJSONObject(i).getString("call_id");
                            // The helper's constructor arguments are positional, and their order
                            // decides what its getters later return to render, onMarkerClick and
                            // onInfoWindowClick. The PMS branch fills those slots with
                            // description2, task_id, rec_source_ref_no and call_id values; the
                            // other branch fills them with rec_source_ref_no, call_id and
                            // Locality.
                            hwmMarkerContentHelper helper = new hwmMarkerContentHelper("ASSETS",desc, recSourcerefNo, feature_class, markerDesc, recSourceNo, asset_class_name, feature_class_name, callId);
                            Marker markerNew = mMap.addMarker(new MarkerOptions()
                                    .position(boundCoord)
                                    .title(markerTitle)
                                    .snippet(feature_class)
                                    .icon(BitmapDescriptorFactory.fromBitmap(bitmap)));

                            contentMarkerMap.put(markerNew.getId(), helper);
                        } else {
                            hwmMarkerContentHelper helper = new hwmMarkerContentHelper("ASSETS", desc, recsourceNo, feature_class, "", "", call_id_assign_to, feature_class_name, locality);
                            Marker markerNew = mMap.addMarker(new MarkerOptions()
                                    .position(boundCoord)
                                    .title(desc)
                                    .snippet(feature_class)
                                    .icon(BitmapDescriptorFactory.fromBitmap(bitmap)));
                            contentMarkerMap.put(markerNew.getId(), helper);
                        }
                        // skip the following entry if it repeats this feature class
                        bound_feature_class = feature_class;
                        builder.include(boundCoord);
                    }
                }
                // boundCoord stays null when no row produced a marker, and building an empty
                // LatLngBounds.Builder throws, so the camera moves only when at least one marker
                // was added. The bounds form with 70 px padding needs the map view to have been
                // laid out.
                if (boundCoord == null) {
                } else {
                    LatLngBounds bounds = builder.build();
                    mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 70));
                }
            } catch (JSONException e) {
                Log.e(TAG, "JSON parse error: " + e.toString());
            }
            mDialog.dismiss();
        }
    }

    private String opand = "";

    /**
     * Aims the camera at the given point at zoom 18. When loc reports accuracy under 50 m, the
     * camera simply zooms there. Otherwise it turns so its bearing runs from the old camera target
     * to the new point, with tilt 0: about 90 degrees when the point lies due east of the old
     * target.
     */
    private void gotoMyLocation(double lat, double lng, Location loc) {
        CameraPosition oldPos = mMap.getCameraPosition();
        float theta = bearingBetweenLatLngs(oldPos.target, new LatLng(lat, lng));
        CameraUpdate update = CameraUpdateFactory.newCameraPosition(
                new CameraPosition.Builder().bearing(theta).target(
                        new LatLng(lat, lng)).zoom(18).tilt(0).build());
        if (loc.getAccuracy() < 50) {
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 18));
        } else {
            mMap.animateCamera(update);
        }
    }

    /**
     * Location.bearingTo gives the initial bearing in degrees east of true north, in the range
     * -180 to 180.
     */
    private float bearingBetweenLatLngs(LatLng start, LatLng end) {
        Location beginL= convertLatLngToLocation(start);
        Location endL= convertLatLngToLocation(end);
        return beginL.bearingTo(endL);
    }

    /**
     * Wraps the coordinates in a Location only so bearingTo can be called; the provider name is
     * just a label.
     */
    private Location convertLatLngToLocation(LatLng latLng) {
        Location loc = new Location("someLoc");
        loc.setLatitude(latLng.latitude);
        loc.setLongitude(latLng.longitude);
        return loc;
    }

    /**
     * A null location gives null.
     */
    public static LatLng locationToLatLng(Location location) {
        return location != null ? new LatLng(location.getLatitude(), location.getLongitude()) : null;
    }


    @Override
    public void onInfoWindowClick(Marker marker) {
        markerID ="";
        sAssetDesc ="";
        sAssetCode ="";
        sAssetID ="";
        sFacility ="";
        sLocation ="";
        sSerialNo ="";
        sModelNo ="";
        sAssetClassID = "";
        hwmMarkerContentHelper helper = contentMarkerMap.get(marker.getId());
        if (helper != null) {
            sAssetDesc = helper.getAssetDesc();
            sAssetCode = helper.getAssetCode();
            sAssetID = helper.getAssetID();
            sFacility = helper.getFacility();
            sLocation = helper.getLocation();
            sSerialNo = helper.getSerialNo();
            sModelNo = helper.getModelNo();
            sAssetClassID = helper.getAssetClass();
            alertDialogAssetActions(mContext, "Actions | " + sAssetDesc, sAssetID, sAssetDesc, sAssetCode, sAssetClassID);
        }
    }

    /**
     * Builds the asset action dialog from popup_asset_actions, wiring one button per action and
     * hiding some by mode. Inside the listeners, sAssetID, sAssetDesc and sAssetClassID are this
     * method's final parameters, fixed when the dialog is built. sSerialNo, sLocation and
     * sAssetCode are fragment fields read at click time, and render updates them whenever an info
     * window is drawn.
     */
    public void alertDialogAssetActions(final Context context, final String msg, final String sAssetID, final String sAssetDesc, final String assetCode, final String sAssetClassID){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        SharedPreferences userDetails = getActivity().getSharedPreferences("login_data", Context.MODE_PRIVATE);
        String crew_id = userDetails.getString("crew_id", null);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View layout = inflater.inflate(R.layout.popup_asset_actions, null);
        Button btnInspection = (Button) layout.findViewById(R.id.btnInspection);
        Button btnTakeImage = (Button) layout.findViewById(R.id.btnTakeImage);
        Button btnWkDetail = (Button) layout.findViewById(R.id.btnWorkDetail);
        Button btnAssignAssetCoordinates = (Button) layout.findViewById(R.id.btnAssignCoord);
        Button btnHistory = (Button) layout.findViewById(R.id.btnHistory);
        Button btnPMChild = (Button) layout.findViewById(R.id.btnChildAssets);
        Button btnCreateWork = (Button) layout.findViewById(R.id.btnCreateWork);

        btnCreateWork.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), WorkOrder_New.class);
                Bundle b = new Bundle();
                b.putString("module", "ASSET");
                b.putString("asset_id", sAssetID);
                b.putString("asset_desc", sAssetDesc);
                i.putExtras(b);
                // Uses request code 4321, so onActivityResult reloads the markers only if the work
                // order screen returns RESULT_OK.
                startActivityForResult(i, 4321);
            }
        });

        // In PMS mode, work detail is shown while the coordinates, photo and create-work buttons
        // are hidden. In other modes, work detail is hidden. The child-assets button ends visible
        // in either mode because of the unconditional call after the if.
        btnHistory.setVisibility(View.GONE);
        if ("PMS".equals(sDashboardMode)) {
            btnWkDetail.setVisibility(View.VISIBLE);
            btnAssignAssetCoordinates.setVisibility(View.GONE);
            btnTakeImage.setVisibility(View.GONE);
            btnCreateWork.setVisibility(View.GONE);
        } else {
            btnWkDetail.setVisibility(View.GONE);
        }

        if ("PMS".equals(sDashboardMode)) {
            btnPMChild.setVisibility(View.VISIBLE);
        } else {
            btnPMChild.setVisibility(View.GONE);
        }
        btnPMChild.setVisibility(View.VISIBLE);
        btnPMChild.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String web_url_member = getActivity().getSharedPreferences("membership_data", Context.MODE_PRIVATE).getString("member_url", null);
                SharedPreferences userDetails = getActivity().getSharedPreferences("login_data", Context.MODE_PRIVATE);
                String UserCode = userDetails.getString("userCode", null);
                String MemberID = userDetails.getString("memberID", null);
                String EmployeeID = userDetails.getString("employeeID", null);
                String userName = userDetails.getString("userName", null);

                Intent i = new Intent(getActivity(),PMChildActivities.class);
                Bundle b = new Bundle();
                b.putString("dashboard_mode", "GIS");
                // Passes fragment fields under these keys: sSerialNo as task_id, sLocation as
                // wo_rec_id and sAssetCode as wo_id, all read when the button is pressed.
                b.putString("task_id", sSerialNo);
                b.putString("wo_rec_id", sLocation);
                b.putString("asset_id", sAssetID);
                b.putString("wo_id", sAssetCode);
                b.putString("crew_name", crew_id);
                i.putExtras(b);
                startActivity(i);
            }
        });

        btnInspection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String web_url_member = getActivity().getSharedPreferences("membership_data", Context.MODE_PRIVATE).getString("member_url", null);

                // Both branches open InspectionForm with LOG_INSPECTION, so the markers reload
                // afterwards. PMS mode passes the task and work-order keys from the fragment
                // fields; the other mode passes the asset module, the class id and empty task
                // keys.
                if ("PMS".equals(sDashboardMode)) {
                    Intent i = new Intent(getActivity(),InspectionForm.class);
                    Bundle b = new Bundle();
                    b.putString("dashboard_mode", "GIS");
                    b.putString("task_id", sSerialNo);
                    b.putString("wo_rec_id",sLocation);
                    b.putString("asset_id", sAssetID);
                    b.putString("wo_id", sAssetCode);
                    b.putString("crew_name", crew_id);
                    i.putExtras(b);
                    startActivityForResult(i , LOG_INSPECTION);
                } else {
                    Intent i = new Intent(getActivity(),InspectionForm.class);
                    Bundle b = new Bundle();
                    b.putString("dashboard_mode", "GIS");
                    b.putString("module", "ASSET");
                    b.putString("task_id","");
                    b.putString("wo_rec_id", "");
                    b.putString("wo_id", "");
                    b.putString("asset_id", sAssetID);
                    b.putString("crew_name", crew_id);
                    b.putString("asset_class_id", sAssetClassID);
                    i.putExtras(b);
                    startActivityForResult(i, LOG_INSPECTION);
                }
            }
        });

        btnWkDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String web_url_member = getActivity().getSharedPreferences("membership_data", Context.MODE_PRIVATE).getString("member_url", null);
                SharedPreferences userDetails = getActivity().getSharedPreferences("login_data", Context.MODE_PRIVATE);
                String UserCode = userDetails.getString("userCode", null);
                String MemberID = userDetails.getString("memberID", null);
                String EmployeeID = userDetails.getString("employeeID", null);
                String userName = userDetails.getString("userName", null);

                Intent i = new Intent(getActivity(),hwmPopupWebView.class);
                Bundle b = new Bundle();
                b.putString("dashboard_mode", "GIS");
                // The URL is the member's base URL with the work-order page path appended,
                // followed by sAssetCode as the wo query value, without encoding.
                b.putString("requested_job_cost_url",web_url_member +"hwmCMMS/hwm_wo_close.asp?mode=edit&wo="+sAssetCode);
                i.putExtras(b);
                startActivity(i);
            }
        });

        // Take Photo
        btnTakeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final Bundle b = new Bundle();
                Toast.makeText(getActivity(), sAssetID, Toast.LENGTH_SHORT).show();
                // The name is IMG_, the asset id and a local timestamp to the second, so asset 17
                // gives IMG_17_<yyyyMMdd_HHmmss>.jpg. The file goes in a folder under external
                // storage that is created if missing.
                SimpleDateFormat oSD = new SimpleDateFormat("yyyyMMdd_HHmmss");
                String oFileName = "IMG_" + sAssetID + "_" + oSD.format(new Date()) + ".jpg";
                File oXML_File =
                        new File(Environment.getExternalStorageDirectory() + "/HiperWeb Assets/");
                if (!oXML_File.isDirectory()) {
                    oXML_File.mkdirs();
                }

                File oImageFile = new File(oXML_File, oFileName);
                String oPath = oImageFile.getAbsolutePath();
                // The authority is the package name plus ".profileimage.fileprovider". It must
                // match a FileProvider declared in the manifest, or getUriForFile throws.
                imageUri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".profileimage.fileprovider", oImageFile);
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                b.putString("FileName", oFileName);
                b.putString("AssetID", sAssetID);
                cameraIntent.putExtras(b);
                MediaScannerConnection.scanFile(getActivity(),
                        new String[] { oPath }, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            public void onScanCompleted(String path, Uri uri) {
                            }
                        });
                // The file name is recorded on the server before the camera starts, with the asset
                // id as its parent.
                new saveFileName(getActivity()).execute(new String[] {sAssetID, oFileName, oFileName});
                Bundle bb = new Bundle();
                bb.putString("asset_id", sAssetID);
                // putExtras adds to the extras already on the intent, so the camera intent carries
                // FileName, AssetID and asset_id.
                cameraIntent.putExtras(bb);
                // TAKE_IMAGE results reload the markers only on RESULT_OK.
                startActivityForResult(cameraIntent, TAKE_IMAGE);
            }
        });
        btnAssignAssetCoordinates.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), hwmAssignAssetCoordinates.class);
                Bundle b = new Bundle();
                b.putString("asset_id", sAssetID);
                b.putString("asset_desc", sAssetDesc);
                i.putExtras(b);
                startActivity(i);

            }
        });

        Button photoGallery = (Button) layout.findViewById(R.id.btnPhotoGallery);

        photoGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), UploadActivity.class);
                Bundle b = new Bundle();
                // In PMS mode the gallery opens for the work-order code with module "WO";
                // otherwise it opens for the asset id with module "hpm_asset".
                if ("PMS".equals(sDashboardMode)) {
                    b.putString("wosoid", sAssetCode);
                    b.putString("module", "WO");
                } else {
                    b.putString("wosoid", sAssetID);
                    b.putString("module", "hpm_asset");
                }
                i.putExtras(b);
                startActivity(i);
            }
        });
        Button btnNameplate = (Button) layout.findViewById(R.id.btnNameplate);
        btnNameplate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), hwmNamePlateData.class);
                Bundle b = new Bundle();
                b.putString("asset_class_id", sAssetClassID);
                b.putString("asset_id", sAssetID);
                i.putExtras(b);
                startActivity(i);
            }
        });
        // The dialog is cancelable, and Cancel is its only dialog button. The action buttons live
        // in the inflated layout and leave the dialog open when they start their screens.
        alertDialogBuilder.setMessage(msg).setView(layout)
                .setCancelable(true)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        final AlertDialog alertDialog = alertDialogBuilder.create();
        // show it
        alertDialog.show();
    }

    /**
     * The preselected row is getMapType() - 1, so a normal map (type 1) preselects row 0 and a
     * satellite map (type 2) row 1. Picking a row sets the type and closes the dialog.
     */
    private void showMapTypeSelectorDialog() {
        // Prepare the dialog by setting up a Builder.
        final String fDialogTitle = "Select Map Type";
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(fDialogTitle);
        int oCurrentMapTypeIndex = mMap.getMapType() - 1;
        builder.setSingleChoiceItems(MAP_TYPE_ITEMS, oCurrentMapTypeIndex,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        switch(item) {
                            case 1: mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE); break;
                            case 2: mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID); break;
                            case 3: mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN); break;
                            default: mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        }
                        dialog.dismiss();
                    }
                }
        );

        // Create the dialog.
        AlertDialog mapTypeDialog = builder.create();
        mapTypeDialog.setCanceledOnTouchOutside(true);
        mapTypeDialog.show();
    }

    /**
     * Returning null from getInfoWindow keeps the map's default frame and fills it from
     * getInfoContents. One contents view, inflated once, is reused for every marker, so render
     * resets each field before filling it. The map draws the returned view as an image, so later
     * changes to the view do not update an open window.
     */
    class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
        private final View mContents;

        CustomInfoWindowAdapter() {
            mContents = getActivity().getLayoutInflater().inflate(R.layout.hwm_custom_info_contents, null);
        }
        @Override
        public View getInfoWindow(Marker marker) {
            return null;
        }

        @Override
        public View getInfoContents(Marker marker) {
            render(marker, mContents);
            return mContents;
        }

        private void render(Marker marker, View view) {
            // Besides filling the view, render overwrites the fragment's asset fields with the
            // marker's helper values, which the action dialog's buttons read later.
            String titleText = marker.getTitle();

            titleUi = ((TextView) view.findViewById(R.id.title));
            snippetUi = ((TextView) view.findViewById(R.id.snippet));
            snipAssetDesc = ((TextView) view.findViewById(R.id.snipAssetDesc));
            snipAssetCode = ((TextView) view.findViewById(R.id.snipAssetCode));
            snipAssetClass = ((TextView) view.findViewById(R.id.snipAssetClass));
            snipFacility = ((TextView) view.findViewById(R.id.snipFacility));
            snipLocation = ((TextView) view.findViewById(R.id.snipLocation));
            snipModelNo = ((TextView) view.findViewById(R.id.snipModelNo));
            snipSerialNo = ((TextView) view.findViewById(R.id.snipSerialNo));

            snippetUi.setText("");
            snipAssetDesc.setText("");
            snipAssetCode.setText("");
            snipAssetClass.setText("");
            snipFacility.setText("");
            snipLocation.setText("");
            snipModelNo.setText("");
            snipSerialNo.setText("");

            if (titleText != null) {
                titleUi.setText(titleText);
            } else {
                titleUi.setText("");
            }

            String snippet = marker.getSnippet();
            // The snippet row is hidden on every path, whatever the snippet holds.
            snippetUi.setVisibility(View.GONE);

            if ("".equals(snippet) || "null".equals(snippet)) {
                snippetUi.setText("");
                snippetUi.setVisibility(View.GONE);
            } else {
                snippetUi.setVisibility(View.GONE);
            }

            // The labelled rows are filled only for markers that have a helper, and each row is
            // hidden when its value is "". A null value is not treated as empty and shows as the
            // label followed by "null". A model number of X200 shows as "Model #: X200".
            hwmMarkerContentHelper helper = contentMarkerMap.get(marker.getId());
            if (helper != null) {
                sAssetDesc = helper.getAssetDesc();
                sAssetCode = helper.getAssetCode();
                sAssetID = helper.getAssetID();
                sSerialNo = helper.getSerialNo();
                sModelNo = helper.getModelNo();
                sFacility = helper.getFacility();
                sLocation = helper.getLocation();
                sAssetClass = helper.getAssetClass();

                if ("".equals(sAssetDesc)) {
                    snipAssetDesc.setText("");
                    snipAssetDesc.setVisibility(View.GONE);
                } else {
                    snipAssetDesc.setVisibility(View.VISIBLE);
                    snipAssetDesc.setText("Asset: " +  sAssetDesc);
                }

                if ("".equals(sAssetCode)) {
                    snipAssetCode.setText("");
                    snipAssetCode.setVisibility(View.GONE);
                } else {
                    snipAssetCode.setVisibility(View.VISIBLE);
                    snipAssetCode.setText("Code: " +  sAssetCode);
                }

                if ("".equals(sAssetClass)) {
                    snipAssetClass.setText("");
                    snipAssetClass.setVisibility(View.GONE);
                } else {
                    snipAssetClass.setVisibility(View.VISIBLE);
                    snipAssetClass.setText("Class: " +  sAssetClass);
                }

                if ("".equals(sFacility)) {
                    snipFacility.setText("");
                    snipFacility.setVisibility(View.GONE);
                } else {
                    snipFacility.setVisibility(View.VISIBLE);
                    snipFacility.setText("Facility: " +  sFacility);
                }

                if ("".equals(sLocation)) {
                    snipLocation.setText("");
                    snipLocation.setVisibility(View.GONE);
                } else {
                    snipLocation.setVisibility(View.VISIBLE);
                    snipLocation.setText("Location: " +  sLocation);
                }

                if ("".equals(sModelNo)) {
                    snipModelNo.setText("");
                    snipModelNo.setVisibility(View.GONE);
                } else {
                    snipModelNo.setVisibility(View.VISIBLE);
                    snipModelNo.setText("Model #: " +  sModelNo);
                }
                if ("".equals(sSerialNo)) {
                    snipSerialNo.setText("");
                    snipSerialNo.setVisibility(View.GONE);
                } else {
                    snipSerialNo.setVisibility(View.VISIBLE);
                    snipSerialNo.setText("Serial #: " +  sSerialNo);
                }
            }
        }
    }

    /**
     * Removes this listener's platform location updates once more on stop. Unlike in onPause, the
     * call is not wrapped in a SecurityException handler.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

}
