/*
 * Lists a member's assets from the web service and filters them by facility, location, class,
 * parent asset, keyword and a "not inspected" checkbox. Each filter change, typed keyword or
 * pull-to-refresh starts a syncToDoData task, which posts the filters to GetAssets and rebuilds
 * the list from the JSON reply. The filter values live in activity fields that listeners, tasks
 * and result handlers all read and write. The facility, class, location and parent spinners are
 * filled by their own tasks from MemberDataA, and each keeps a list of codes whose index matches
 * the spinner position. Tapping a row opens an action dialog whose buttons open other screens;
 * which buttons show depends on per-user feature flags loaded in the background in onCreate.
 */
package com.caltelor.assets;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.core.content.FileProvider;

import com.caltelor.assets.caltelor.CaltelorClassSearch;
import com.caltelor.assets.barcode.ScanNewBarcode;
import com.caltelor.assets.db.DatabaseHandler;
import com.caltelor.assets.gis.GisActivity;
import com.caltelor.assets.login.LoginActivity;
import com.caltelor.assets.map.ActivityMainMap;
import com.caltelor.assets.tasks.GetAssetData;
import com.caltelor.assets.tasks.GetInspectionQuestions;
import com.caltelor.assets.tasks.GetInspectionResponses;
import com.caltelor.assets.tasks.GetInspections;
import com.caltelor.assets.tasks.GetMapType;
import com.caltelor.assets.tasks.GetPMChildAssets;
import com.caltelor.assets.tasks.GetPMs;
import com.caltelor.assets.tasks.GetUserFeatureAccess;
import com.caltelor.assets.tasks.GetUserFeatureAccess_a;
import com.caltelor.assets.upload.UploadActivity;
import com.caltelor.assets.util.AssetAdapter;
import com.caltelor.assets.util.MyInterface;
import com.caltelor.assets.util.RestClient;
import com.caltelor.assets.util.RowItemGeneral;
import com.caltelor.assets.util.Utils;
import com.caltelor.assets.workorders.WorkOrderMaster;
import com.caltelor.assets.workorders.WorkOrder_New;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;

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
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself for clicks, swipe refresh, the adapter callback and the feature-access result,
 * so each of those interfaces calls back into this one activity instance and its shared filter
 * fields.
 */
public class ActivityAssetSearch extends AppCompatActivity
        implements View.OnClickListener,
        ActionBar.OnNavigationListener, SwipeRefreshLayout.OnRefreshListener, MyInterface,
            GetUserFeatureAccess.OnGetUserFeatureAccessComplete {
	
    /**
     * Log tag used by onActivityResult's barcode messages; most other log calls in this class pass
     * the same text as a literal.
     */
    private static final String TAG = "HiperWeb";
    /**
     * Request code that onActivityResult checks before any other; a result under this code only
     * logs the barcode's display value and never reloads the list.
     */
    private static final int RC_BARCODE_CAPTURE = 9001;
	/**
	 * Starts as the activity, but the constructors of saveFileName and syncToDoData assign this
	 * same field. Every call here passes getBaseContext(), so after the first search or photo the
	 * field holds the base context, not the activity. Dialog builders in this class use this
	 * instead.
	 */
	Context mContext =  this;
	private Menu mainMenu;
	/**
	 * Created empty in onCreate. syncToDoData replaces it with a new adapter after each successful
	 * search, while the reloads in onActivityResult update whatever adapter is current.
	 */
	AssetAdapter adapter;
    SwipeRefreshLayout swipeLayout;
    androidx.appcompat.app.ActionBar actionBar;
    /**
     * Filter spinners. Each one's listener turns the selected position into a code through its
     * parallel code list, stores the code in a filter field and usually starts a new search.
     */
    private Spinner spinner_townslist,spinner_class,spinner_location,spinner_parent;


	private ListView lv;
	private Uri imageUri;
	
	SubMenu subMenu1;
	/**
	 * Reset to a single empty entry by every spinner task when it fills a spinner.
	 */
	ArrayList<String> stringArrayList;
	/**
	 * Facility codes in spinner order. Index 0 is "" for the "Facility..." placeholder and index
	 * i+1 is the return_code of server row i, so the selected position indexes the code directly.
	 */
	ArrayList<String> stringTownsCodeArrayList;
	/**
	 * Current facility filter. It is saved in instance state and sent as facility_id by every
	 * search.
	 */
	private String sFacilityID;
	/**
	 * Current location filter. Several callers turn null into "" before searching, and picking a
	 * facility searches with "" instead of this value.
	 */
	private String sLocationCode;
	/**
	 * Current class filter; "" means the class placeholder is selected.
	 */
	private String sClassCode;
	/**
	 * Current parent-asset filter from the parent spinner. It is not saved in instance state, so
	 * it is null after the activity is recreated until the spinner reports a selection.
	 */
	private String sParentID;
	/**
	 * Id of the asset whose action dialog opened last. The TAKE_IMAGE result handler uses it to
	 * offer another photo for the same asset.
	 */
	private String publicAssetID;
    private Button btnReadBarcode;
    /**
     * The page avatar is shown in place of the list whenever a search yields no rows. The
     * parent-asset row stays hidden unless the "Parent Asset Filter" feature is granted.
     */
    private LinearLayout llPageAvatar,llParentAsset;
	
	private EditText inputSearch;
	/**
	 * Location codes aligned with the location spinner. Index 0 is "" for the "Location..."
	 * placeholder.
	 */
	ArrayList<String> stringLocationArrayList;
	/**
	 * Class codes aligned with the class spinner. Index 0 is "" for the "Class..." placeholder.
	 */
	ArrayList<String> stringClassArrayList;
	/**
	 * Parent-asset codes aligned with the parent spinner. Index 0 is "" for the "Parent Asset
	 * Filter" placeholder.
	 */
	ArrayList<String> stringParentArrayList;
	boolean bln = true;
    /**
     * Copy of the search text taken when a filter changes or an action runs. It can lag behind
     * what is currently in the field.
     */
    private String sKeyWordSearch;
    public String tempTasks;
    /**
     * Read on the UI thread by syncToDoData.onPreExecute and by onActivityResult, which turn it
     * into "1" or "" for the request.
     */
    private CheckBox cbShowNotInspected;


    /**
     * Rebuilt from scratch on every parse of a GetAssets reply; rows with an empty or "null" asset
     * id are left out.
     */
    private List<RowItemGeneral> rowItems;

	
	/**
	 * Activity-result code for the camera capture started from the action dialog and from the
	 * "Take another Pic" button.
	 */
	private static final int TAKE_IMAGE = 1;

    /**
     * Needs two back presses within two seconds to leave. The first only warns that coming back
     * will need a connection.
     */
    @Override
    public void onBackPressed()
    {

        // Second press inside the window: let the activity close normally.
        if (doubleBackToExitPressedOnce)
        {
            super.onBackPressed();
            return;
        }

        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, "Warning... Pressing back again will exit the app and require an internet connection when entering the app again.", Toast.LENGTH_LONG).show();
        // Clears the flag after 2000 ms, so a later press starts the warning cycle again.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                doubleBackToExitPressedOnce=false;
            }
        }, 2000);
    }

    /**
     * True only during the two seconds after a first back press.
     */
    private boolean doubleBackToExitPressedOnce = false;
    /**
     * Feature flags for the action dialog's buttons. Each starts false, so a button stays visible
     * until its lookup in getUserAccess returns TRUE. alertDialogAssetActions reads them every
     * time it builds the dialog.
     */
    private boolean blnHideInspection = false;
    private boolean blnHideWork = false;
    private boolean blnHideAssetView = false;
    private boolean blnHideBarcode = false;
    private boolean blnHideNameplate = false;
    private boolean blnHideChild = false;
    private boolean blnHideComponents = false;
    private boolean blnHideGallery = false;
    private boolean blnHideAssignImage = false;
    private boolean blnHideCoordinates = false;

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);

        // Only facility, location and class are kept. The parent filter and the keyword are
        // rebuilt from the widgets or from preferences.
        savedInstanceState.putSerializable("facility_id", sFacilityID);
        savedInstanceState.putSerializable("location_code", sLocationCode);
        savedInstanceState.putSerializable("class_code", sClassCode);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);

        Log.v(TAG, "Inside of onRestoreInstanceState");

        // Runs after onCreate, which already read the same three keys, so these assignments only
        // repeat values onCreate restored.
        sFacilityID = (String) savedInstanceState.getSerializable("facility_id");
        sLocationCode = (String) savedInstanceState.getSerializable("location_code");
        sClassCode = (String) savedInstanceState.getSerializable("class_code");
    }

    @Override
    public void onRefresh() {

        // Pull-to-refresh reruns the search with the current filters and whatever is typed now,
        // even text shorter than the four characters the text watcher needs.
        sKeyWordSearch = inputSearch.getText().toString();

        // A null location reaches the request as null, so it is turned into "" first.
        if (sLocationCode == null)
            sLocationCode = "";

        // Parameter order is fixed by syncToDoData.doInBackground: facility, location, class,
        // keyword, parent.
        new syncToDoData(getBaseContext()).execute(sFacilityID, sLocationCode, sClassCode, sKeyWordSearch, sParentID);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.asset_list);

        // May show the system location prompt; the answer arrives in onRequestPermissionsResult
        // under REQUEST_FINE_LOCATION.
        checkLocationPermissions();
        // Resets the button flags and starts their lookups in the background, so they may not be
        // done before the first row is tapped.
        getUserAccess();
		// Not attached to the list here; syncToDoData attaches its own adapter after a successful
		// search.
		adapter = new AssetAdapter(this);
		lv = (ListView) findViewById(android.R.id.list);
        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        llPageAvatar = (LinearLayout) findViewById(R.id.page_avatar);



        swipeLayout.setOnRefreshListener(ActivityAssetSearch.this);

        // The refresh indicator cycles through these four colours while a search runs.
        swipeLayout.setColorScheme(
                android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);


        // Asks for onCreateOptionsMenu to run again, which also re-checks permissions through
        // GetPermission.
        ActivityCompat.invalidateOptionsMenu(ActivityAssetSearch.this);
        actionBar = this.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setHomeButtonEnabled(false);
        actionBar.setTitle("  My Assets");

        // The saved facility, location and class are restored only when a saved value exists, so a
        // first start leaves them null.
        if (savedInstanceState != null && savedInstanceState.getSerializable("facility_id") != null)
            sFacilityID = (String) savedInstanceState.getSerializable("facility_id");

        if (savedInstanceState != null && savedInstanceState.getSerializable("location_code") != null)
            sLocationCode = (String) savedInstanceState.getSerializable("location_code");

        if (savedInstanceState != null && savedInstanceState.getSerializable("class_code") != null)
            sClassCode = (String) savedInstanceState.getSerializable("class_code");

        // Looks up the "Checklist Rollup" feature and stores the answer under inspection_type in
        // login_data, where other screens can read it.
        new GetUserFeatureAccess_a(this, "INSPECTION", "Mobile", "Checklist Rollup", new GetUserFeatureAccess_a.FragmentCallback() {
            @Override
            public void onTaskDone(String result) {

                SharedPreferences settings = getSharedPreferences("login_data", 0);
                SharedPreferences.Editor editor = settings.edit();

                // Any case of "true" selects ROLLUP; any other reply stores an empty type.
                if ("TRUE".equals(result.toUpperCase())) {
                    editor.putString("inspection_type", "ROLLUP");
                }
                else {
                    editor.putString("inspection_type", "");
                }
                // commit writes synchronously, so the type is stored before the callback returns.
                editor.commit();
            }
        }).execute();

		// Row taps read the asset's values back from the row's hidden TextViews instead of from
		// rowItems, so they reflect what the adapter bound into that row.
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
			
				String AssetID        = ((TextView)view.findViewById(R.id.txtAssetID)).getText().toString();
				String AssetDesc      = ((TextView)view.findViewById(R.id.artist_name_textview)).getText().toString();
				String AssetCode      = ((TextView)view.findViewById(R.id.txtAssetCode)).getText().toString();
                String AssetClassID   = ((TextView)view.findViewById(R.id.txtAssetClassID)).getText().toString();
                String parentAssetId  = ((TextView)view.findViewById(R.id.txtParentAssetID)).getText().toString();
                String interfaceAssetClassId  = ((TextView)view.findViewById(R.id.txtInterfaceAssetClassId)).getText().toString();

                // Also records the asset id and saves the keyword, both needed once a launched
                // screen returns.
                alertDialogAssetActions(mContext, "Actions", AssetID, AssetDesc, AssetCode, AssetClassID, parentAssetId, interfaceAssetClassId);
			}
		});
		
		// These tasks finish on the main thread after onCreate returns, so the spinner listeners
		// registered below are in place when the adapters arrive.
		new getTownsList_Spinner(getBaseContext()).execute();
		new getClass_Spinner(getBaseContext()).execute();
		
		// Shows the add section; its icon opens AddActivity with a fade transition.
		RelativeLayout myLayout = (RelativeLayout) findViewById(R.id.rlAddSection);
		myLayout.setVisibility(View.VISIBLE);
		
		ImageView iconAddButton = (ImageView) findViewById(R.id.iconAddButton);
		iconAddButton.setClickable(true);
		iconAddButton.setFocusable(true);
		iconAddButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
				Intent ToAdd = new Intent(ActivityAssetSearch.this, AddActivity.class);
                startActivity(ToAdd);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

            }
        });

        if (!"".equals(sFacilityID) && sFacilityID != null) {

            ArrayAdapter<String> myAdap = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item);
            if (myAdap.getPosition(sFacilityID) > 0) {
                int myIndex = myAdap.getPosition(sFacilityID);
                spinner_location.setSelection(myIndex);
            }
        }

		// Facility spinner. Setting its adapter reports position 0, the placeholder, which maps to
		// "" and starts nothing.
		spinner_townslist = (Spinner) findViewById(R.id.layerSpinner);
		spinner_townslist.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	    

			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				
				((TextView) parent.getChildAt(0)).setTextColor(Color.WHITE);
				
	    		// Taken now so the search started below uses the text currently in the field.
	    		sKeyWordSearch = inputSearch.getText().toString();

                // Position to code. For example, position 2 gives the return_code of the second
                // facility row, because index 0 holds the placeholder's "".
                String[] codeArray = stringTownsCodeArrayList.toArray(new String[stringTownsCodeArrayList.size()]);
                sFacilityID = codeArray[pos];
	    	
	    		// A real facility reloads the location and parent spinners for it and searches
	    		// with location "". The old location may not belong to the new facility.
	    		if (!"".equals(sFacilityID) && sFacilityID!=null) {

                   // refreshed on every change of Item
                   new getLocation_Spinner(getBaseContext()).execute(sFacilityID);
                   new getParentAssets_Spinner(getBaseContext()).execute(sFacilityID);

                   new syncToDoData(getBaseContext()).execute(sFacilityID, "", sClassCode, sKeyWordSearch, sParentID);
               }
	    		else if (!"".equals(sFacilityID))
	    			new syncToDoData(getBaseContext()).execute(sFacilityID, "", "", sKeyWordSearch, sParentID);

	    			
			}

			public void onNothingSelected(AdapterView<?> arg0) {
	
			}
	    });
		
		// Location spinner, filled per facility by getLocation_Spinner.
		spinner_location = (Spinner) findViewById(R.id.locationSpinner);
		spinner_location.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	    

			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				
				((TextView) parent.getChildAt(0)).setTextColor(Color.WHITE);

	    		sKeyWordSearch = inputSearch.getText().toString();
		    	
                // Same mapping as for facilities: position 0 gives "". Choosing the placeholder
                // therefore clears the location filter, but the list is not refreshed until the
                // next action.
                String[] codeArray = stringLocationArrayList.toArray(new String[stringLocationArrayList.size()]);
                sLocationCode = codeArray[pos];

                // sLocationCode goes by code in spinner
                // sFacilityID goes by code in spinner

                if (!"".equals(sLocationCode) && sLocationCode != null) {
                    // Searches only for a real location; the placeholder and null skip this.
                    new syncToDoData(getBaseContext()).execute(sFacilityID, sLocationCode, sClassCode, sKeyWordSearch, sParentID);

                }
			}

			public void onNothingSelected(AdapterView<?> arg0) {
	
			}
	    });		


		// Class spinner, filled once in onCreate by getClass_Spinner.
		spinner_class = (Spinner) findViewById(R.id.classSpinner);
        spinner_class.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {


            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                ((TextView) parent.getChildAt(0)).setTextColor(Color.WHITE);

                sKeyWordSearch = inputSearch.getText().toString();

                String[] codeArray = stringClassArrayList.toArray(new String[stringClassArrayList.size()]);
                sClassCode = codeArray[pos];

                // A real class searches. The placeholder hides the list and shows the avatar
                // without sending a request, which is also what happens when the adapter is first
                // set.
                if (!"".equals(sClassCode)) {
                    new syncToDoData(getBaseContext()).execute(sFacilityID, sLocationCode, sClassCode, sKeyWordSearch, sParentID);
                }
                else {
                    lv.setVisibility(View.GONE);
                    llPageAvatar.setVisibility(View.VISIBLE);
                }

            }

            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });


        // Live keyword search on the typed text.
        inputSearch = (EditText) findViewById(R.id.inputSearch);
        inputSearch.addTextChangedListener(new TextWatcher() {
        	
            @Override
            public void onTextChanged(CharSequence keyword, int start, int before, int count) {

            	if (sLocationCode==null)
            		sLocationCode="";
            	
            	// Searches with the text only once it is longer than three characters. Shorter
            	// text searches with an empty keyword, and exactly three characters starts
            	// nothing. Typing "pump": "pu" clears the keyword, "pum" does nothing, "pump"
            	// searches for "pump".
            	if (keyword.length()>3) {
               	    new syncToDoData(getBaseContext()).execute(sFacilityID, sLocationCode, sClassCode, keyword.toString(), sParentID);
            	}
            	else if (keyword.length()<3) {
               	    new syncToDoData(getBaseContext()).execute(sFacilityID, sLocationCode, sClassCode, "", sParentID);
            	}
            }

            @Override
            public void afterTextChanged(Editable arg0) {

            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1,
                    int arg2, int arg3) {

            }
        });

        // Toggling re-runs the current search; syncToDoData reads the new checked state in
        // onPreExecute.
        cbShowNotInspected = (CheckBox) findViewById(R.id.cbShowNotInspected);
        cbShowNotInspected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                sKeyWordSearch = inputSearch.getText().toString();

                if (sLocationCode==null)
                    sLocationCode="";

                new syncToDoData(getBaseContext()).execute(sFacilityID, sLocationCode, sClassCode, sKeyWordSearch, sParentID);
            }
        });

        // Hidden until OnGetUserFeatureAccessComplete reports the "Parent Asset Filter" feature as
        // TRUE.
        llParentAsset = (LinearLayout) findViewById(R.id.llParentAsset);
        llParentAsset.setVisibility(View.GONE);

        // The result comes back through OnGetUserFeatureAccessComplete on this activity.
        GetUserFeatureAccess getUserFeatureAccess = new GetUserFeatureAccess(this, "MOBILE", "My Asset","Parent Asset Filter");
        getUserFeatureAccess.setOnSelectedListener(ActivityAssetSearch.this);
        getUserFeatureAccess.execute();

        // Parent-asset spinner, refilled for each chosen facility by getParentAssets_Spinner.
        spinner_parent = (Spinner) findViewById(R.id.parentSpinner);
        spinner_parent.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {


            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                ((TextView) parent.getChildAt(0)).setTextColor(Color.WHITE);

                String[] codeArray = stringParentArrayList.toArray(new String[stringParentArrayList.size()]);
                sParentID = codeArray[pos];

                // The spinner is refilled, and reports its placeholder, on each facility pick: the
                // placeholder searches with no parent filter rather than hiding that facility's list.
                // sKeyWordSearch holds the text from the last filter change or action, which
                // may differ from the current field.
                new syncToDoData(getBaseContext()).execute(sFacilityID, sLocationCode, sClassCode, sKeyWordSearch, sParentID);
            }

            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });


        // Routes clicks to this activity's onClick, which switches on the view id.
        btnReadBarcode = (Button) findViewById(R.id.read_barcode);
        btnReadBarcode.setOnClickListener(this);
    }

    /**
     * Any case of "true" shows the parent-asset filter row; every other reply hides it.
     */
    @Override
    public void OnGetUserFeatureAccessComplete(Context context, String showFeature) {

        if ("TRUE".equals(showFeature.toUpperCase()))
            llParentAsset.setVisibility(View.VISIBLE);
        else
            llParentAsset.setVisibility(View.GONE);
    }

    /**
     * Sends the list's current row order to the server as a comma-separated id list. The network
     * call runs on the calling thread.
     */
    public void SaveList(View view) {


        SharedPreferences settings = getSharedPreferences("login_data", 0);
        String memberKey = settings.getString("memberKey", null);
        String userCode = settings.getString("userCode", null);

        SharedPreferences mySPrefs;
        mySPrefs = getSharedPreferences("membership_data", 0);
        String sWebServicesURL = mySPrefs.getString("member_url_web_services", null);

        String taskId = "";
        String sList = "";
        String sSeparator = "";

        // Counts the rows the adapter currently holds, not only the visible ones.
        int iCount = lv.getCount();

        for (int i=0; i<iCount; i++) {

            // Passing a null convertView makes the adapter build a fresh row for each position, so
            // the id can be read even for rows that are off screen.
            View myView = lv.getAdapter().getView(i, null, null);
            TextView txtArtist = (TextView)myView.findViewById(R.id.artist_albums_textview);
            TextView txtTaskID = (TextView)myView.findViewById(R.id.txtToDoID);

            taskId = txtTaskID.getText().toString();

            // comma-separated list of the ids in their current order
            sList = sList + sSeparator + taskId;
            // The separator becomes "," after the first id, so ids 12, 7 and 30 give "12,7,30"
            // with no leading comma.
            sSeparator = ",";
        }


        // parameters
        ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        // Each pair becomes one property of the JSON body, for example member_key and id_list.
        nameValuePairs.add(new BasicNameValuePair("member_key", memberKey));
        nameValuePairs.add(new BasicNameValuePair("id_list", sList));



        HttpResponse response = null;


        // Create new HTTP Client
        HttpClient httpClient = new DefaultHttpClient();

        // Bounds only the connection attempt, at 15 seconds.
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 15000);

        // Json object to hold the information which has to be sent to the server
        JSONObject jsonObject = new JSONObject();

        try {

            // Post Request to get the data from the server
            HttpPost httpPost = new HttpPost(sWebServicesURL + "hwServices/CISService.svc/SaveSortOrderList");

            // Create a StringEntity for the jsonObject data which we need to send to server in Json format.
            for(NameValuePair postData : nameValuePairs) {
                // Copies the pairs into the JSON object; a null value is left out of the body.
                jsonObject.put(postData.getName(), postData.getValue());
            }

            StringEntity stringEntity = new StringEntity(jsonObject.toString());
            httpPost.setEntity(stringEntity);

            // Setting the content type of our post
            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-type", "application/json");

            // Execute HTTP Post Request and get the HTTPResponse
            // Lifts StrictMode checks for the main thread, which calls this, so the network call below is allowed there.
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
            // Blocks the caller until the server answers or the connection attempt times out.
            response = httpClient.execute(httpPost);

            // get response from the server
            HttpEntity resEntity = response.getEntity();
            String result = null;

            if (resEntity != null) {

                // Assign the data received
                InputStream instream = resEntity.getContent();
                result = RestClient.convertStreamToString(instream);

                // The reply is a bare JSON array, so it is wrapped in an object to be read with
                // getJSONArray. org.json accepts the single-quoted key.
                result = "{'SortOrder':" + result +"}";
                JSONObject json = new JSONObject(result);
                JSONArray jArray2 = json.getJSONArray("SortOrder");

                // Only the first element's return_message counts, compared without regard to case.
                // An empty array throws JSONException, which is logged and shows no message.
                String strReturn = jArray2.getJSONObject(0).getString("return_message").toUpperCase();
                if (!strReturn.equals("SUCCESS"))  {
                    Toast.makeText(ActivityAssetSearch.this, "List did not save", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Success is confirmed in a dialog that cannot be dismissed by touching outside
                // it.
                alertDialogInvalidConfigurationTasks(mContext, "Saved Successfully", "Sort Order Saved Successfully. Proceed to your To Do List or return to sort more activities.");
            }

        } catch (JSONException ex) {

            // Encoding and protocol errors below are swallowed without a message; I/O errors are
            // only logged.
            Log.e("HiperWeb", "JSON parse error: " + ex.toString());

        } catch (UnsupportedEncodingException e) {

        } catch (ClientProtocolException e) {

        } catch (IOException e) {

            Log.e("HiperWeb", "HttpPost error: " + e.toString());
        }
    }

    /**
     * One-button notice dialog. "Sort More" just closes it. The passed context is not used; the
     * builder takes this activity.
     */
    public void alertDialogInvalidConfigurationTasks(Context myContext, String title, String message) {

        AlertDialog.Builder builder;

        // From Lollipop on, uses the platform Material light alert theme; older versions use the
        // default theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(this);
        }

        builder.setTitle(title);
        builder.setMessage(message).setCancelable(false)
                .setNegativeButton("Sort More", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Builds the per-asset action dialog. Each button starts another screen with the row's values
     * in a Bundle. Button visibility comes from the blnHide flags and from whether the row has an
     * interface class id.
     */
    public void alertDialogAssetActions(Context myContext, String title, final String AssetID, final String AssetDesc, final String AssetCode, final String AssetClassID, final String ParentAssetID, final String sInterfaceAssetClassId) {

        AlertDialog.Builder builder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            // Before Lollipop this dialog alone uses the app's AlertDialogTheme style.
            builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        }

        // Kept so the TAKE_IMAGE result can offer another photo of the same asset.
        publicAssetID = AssetID;

        // Stores the search text in preferences; the reloads in onActivityResult read it back when
        // a launched screen returns.
        saveKeywordSearch();

        LayoutInflater inflater = LayoutInflater.from(ActivityAssetSearch.this);
        // Inflated without a parent because the dialog builder supplies the container.
        View convertView = inflater.inflate(R.layout.popup_asset_actions, null);

        final Button btnChildAssets = (Button) convertView.findViewById(R.id.btnChildAssets);
        if ("".equals(ParentAssetID) || "null".equals(ParentAssetID)) {
            btnChildAssets.setVisibility(View.GONE);
        } else {
            btnChildAssets.setVisibility(View.GONE);
        }

        final Button btnInspection = (Button) convertView.findViewById(R.id.btnInspection);
        btnInspection.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                SharedPreferences mySPrefs = getSharedPreferences("membership_data", 0);
                String sWebInspectionURL = mySPrefs.getString("member_url", null);

                SharedPreferences settings = getSharedPreferences("login_data", 0);
                String crewName = settings.getString("crew_id", null);

                // Task and work-order ids are sent empty because the inspection starts from an
                // asset. Request code 4321 makes the return reload the list with the current
                // filters.
                Intent I = new Intent(getApplicationContext(), InspectionForm.class);
                Bundle b = new Bundle();
                b.putString("module", "ASSET");
                b.putString("task_id", "");
                b.putString("wo_rec_id", "");
                b.putString("wo_id", "");
                b.putString("asset_id", AssetID);
                b.putString("asset_code", AssetCode);
                b.putString("asset_desc", AssetDesc);
                b.putString("asset_class_id", AssetClassID);
                b.putString("crew_name", crewName);
                I.putExtras(b);
                startActivityForResult(I, 4321);
            }
        });

        final Button btnCreateWork = (Button) convertView.findViewById(R.id.btnCreateWork);
        btnCreateWork.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Shares request code 4321 with the inspection, so returning from a new work order
                // reloads the list the same way.
                Intent I = new Intent(getApplicationContext(), WorkOrder_New.class);
                Bundle b = new Bundle();
                b.putString("module", "ASSET");
                b.putString("asset_id", AssetID);
                b.putString("asset_code", AssetCode);
                b.putString("asset_desc", AssetDesc);
                I.putExtras(b);
                startActivityForResult(I, 4321);
            }
        });

        final Button btnHistory = (Button) convertView.findViewById(R.id.btnHistory);
        btnHistory.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                SharedPreferences mySPrefs = getSharedPreferences("membership_data", 0);
                String sWebInspectionURL = mySPrefs.getString("member_url", null);

                SharedPreferences settings = getSharedPreferences("login_data", 0);
                String userCode = settings.getString("userCode", null);
                String memberID = settings.getString("memberID", null);
                String employeeID = settings.getString("employeeID", null);
                String userName = settings.getString("userName", null);


                // Opens a web page about the asset in a popup web view, in GIS dashboard mode.
                Intent I = new Intent(getApplicationContext(), hwmPopupAssetWebView.class);
                Bundle b = new Bundle();
                b.putString("dashboard_mode", "GIS");
                b.putString("asset_id", AssetID);
                b.putString("asset_code", AssetCode);
                b.putString("asset_desc", AssetDesc);
                // The page address is member_url followed by the asset view path, with member id,
                // employee id and asset code appended as query parameters.
                b.putString("requested_job_cost_url", sWebInspectionURL + "hwmAsset/hwm_asset_view.asp?mbrID=" + memberID + "&empID=" + employeeID + "&assetcode=" + AssetCode);
                I.putExtras(b);
                startActivity(I);
            }
        });

        final Button btnTakeImage = (Button) convertView.findViewById(R.id.btnTakeImage);
        // Made visible here, but blnHideAssignImage below has the final say.
        btnTakeImage.setVisibility(View.VISIBLE);
        btnTakeImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Bundle b = new Bundle();
                Toast.makeText(getBaseContext(), AssetID, Toast.LENGTH_SHORT).show();

		        // Timestamp part of the file name, 15 characters: date, underscore, time.
		        final SimpleDateFormat dt = new SimpleDateFormat("yyyyMMdd_HHmmss");

                // For asset 512 the name is "IMG_512_", the 15-character timestamp, then ".jpg".
                // The asset id and the second-level time keep names from colliding.
                String now = "IMG_" + AssetID + "_" + dt.format(new Date()) + ".jpg";

                // Photos go to a "HiperWeb Assets" folder at the root of external storage, created
                // on first use together with any missing parents.
                File fileDir = new File(Environment.getExternalStorageDirectory()+"/HiperWeb Assets/");
                if (!fileDir.isDirectory())
                {
                    fileDir.mkdirs();
                }

                final File f = new File(fileDir, now);
                final String absolutePath = f.getAbsolutePath();
                // FileProvider only hands out URIs for files under paths declared for this
                // authority. A file outside them throws IllegalArgumentException.
                imageUri = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".profileimage.fileprovider", f);

                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // With EXTRA_OUTPUT the camera app writes the full image to that file, so the
                // image is found through the file, not through the result intent.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

                b.putString("FileName", now);
		        b.putString("AssetID", AssetID);
                intent.putExtras(b);

                // Asks the media scanner to index the path before the camera has written it.
                MediaScannerConnection.scanFile(getBaseContext(), new String[] { absolutePath }, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            public void onScanCompleted(String path, Uri uri) {
                            }
                        });

                // Sends the file name to the server as soon as the camera opens, before any result
                // comes back. The name is passed as both file name and description.
                new saveFileName(getBaseContext()).execute(AssetID, now, now);

		        Bundle e = new Bundle();
                e.putString("asset_id", AssetID);
		        // putExtras merges this bundle into the intent's extras, so asset_id is added next
		        // to FileName and AssetID.
		        intent.putExtras(e);

                // Result arrives under TAKE_IMAGE; RESULT_OK offers to take another picture.
                startActivityForResult(intent, TAKE_IMAGE);
            }
        });

        final Button btnAssignCoord = (Button) convertView.findViewById(R.id.btnAssignCoord);
        btnAssignCoord.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Opens the coordinate screen without a result, so returning does not reload the
                // list.
                Intent I = new Intent(ActivityAssetSearch.this, hwmAssignAssetCoordinates.class);
                Bundle b = new Bundle();
                b.putString("asset_id", AssetID);
                b.putString("asset_desc", AssetDesc);
                I.putExtras(b);
                startActivity(I);
            }
        });

        final Button btnPhotoGallery = (Button) convertView.findViewById(R.id.btnPhotoGallery);
        btnPhotoGallery.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent I = new Intent(ActivityAssetSearch.this, UploadActivity.class);
                Bundle b = new Bundle();
                // The gallery screen receives the asset id as wosoid, with module hpm_asset.
                b.putString("wosoid", AssetID);
                b.putString("module", "hpm_asset");
                I.putExtras(b);
                startActivity(I);
            }
        });

        final Button btnNameplate = (Button) convertView.findViewById(R.id.btnNameplate);
        btnNameplate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The nameplate screen needs the class id as well as the asset id.
                Intent I = new Intent(ActivityAssetSearch.this, hwmNamePlateData.class);
                Bundle b = new Bundle();
                b.putString("asset_class_id", AssetClassID);
                b.putString("asset_id", AssetID);
                I.putExtras(b);
                startActivity(I);
            }
        });

        final Button btnAssignBarcode = (Button) convertView.findViewById(R.id.btnAssignBarcode);
        btnAssignBarcode.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Opens the screen that assigns a new barcode to this asset.
                Intent I = new Intent(ActivityAssetSearch.this, ScanNewBarcode.class);
                Bundle b = new Bundle();
                b.putString("asset_class_id", AssetClassID);
                b.putString("asset_id", AssetID);
                b.putString("asset_desc", AssetDesc);
                I.putExtras(b);
                startActivity(I);
            }
        });

        final Button btnViewChild = (Button) convertView.findViewById(R.id.btnViewChild);
        // Child Assets opens the same list as View Components.
        View.OnClickListener viewChildren = new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Lists this asset's children: it is passed as parent_asset_id, with action
                // "ASSETS" and its interface class id.
                Intent I = new Intent(ActivityAssetSearch.this, ChildAssets_a.class);
                Bundle b = new Bundle();
                b.putString("asset_class_id", AssetClassID);
                b.putString("asset_id", AssetID);
                b.putString("asset_desc", AssetDesc);
                b.putString("interface_asset_class_id", sInterfaceAssetClassId);
                b.putString("parent_asset_id", AssetID);
                b.putString("action", "ASSETS");
                I.putExtras(b);
                startActivity(I);
            }
        };
        btnViewChild.setOnClickListener(viewChildren);
        btnChildAssets.setOnClickListener(viewChildren);

        final Button btnAddChild = (Button) convertView.findViewById(R.id.btnAddChild);
        btnAddChild.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Adding a child starts from a class search, with this asset as the parent.
                Intent I = new Intent(ActivityAssetSearch.this, CaltelorClassSearch.class);
                Bundle b = new Bundle();
                b.putString("asset_class_id", AssetClassID);
                b.putString("interface_asset_class_id", sInterfaceAssetClassId);
                b.putString("parent_asset_id", AssetID);
                b.putString("asset_id", AssetID);
                b.putString("asset_desc", AssetDesc);
                I.putExtras(b);
                startActivity(I);
            }
        });

        // Add Child is offered only for rows that carry an interface asset class id.
        if (!"".equals(sInterfaceAssetClassId) && sInterfaceAssetClassId!=null) {
            btnAddChild.setVisibility(View.VISIBLE);
        }
        else {
            btnAddChild.setVisibility(View.GONE);
        }

        // Each flag is read when the dialog is built. A flag whose lookup has not finished yet is
        // still false, so that button shows.
        if (blnHideInspection) btnInspection.setVisibility(View.GONE);
        else btnInspection.setVisibility(View.VISIBLE);

        if (blnHideWork) btnCreateWork.setVisibility(View.GONE);
        else btnCreateWork.setVisibility(View.VISIBLE);

        if (blnHideAssetView) btnHistory.setVisibility(View.GONE);
        else btnHistory.setVisibility(View.VISIBLE);

        if (blnHideBarcode) btnAssignBarcode.setVisibility(View.GONE);
        else btnAssignBarcode.setVisibility(View.VISIBLE);

        if (blnHideNameplate) btnNameplate.setVisibility(View.GONE);
        else btnNameplate.setVisibility(View.VISIBLE);

        // Sets the final visibility of the Child Assets button, whatever was set above.
        if (blnHideChild) btnChildAssets.setVisibility(View.GONE);
        else btnChildAssets.setVisibility(View.VISIBLE);

        // Hiding components removes both View Components and Add Child. Otherwise Add Child keeps
        // the visibility the interface class id gave it.
        if (blnHideComponents) {
            btnAddChild.setVisibility(View.GONE);
            btnViewChild.setVisibility(View.GONE);
        }
        else {
            btnViewChild.setVisibility(View.VISIBLE);
        }

        if (blnHideGallery) btnPhotoGallery.setVisibility(View.GONE);
        else btnPhotoGallery.setVisibility(View.VISIBLE);

        if (blnHideCoordinates) btnAssignCoord.setVisibility(View.GONE);
        else btnAssignCoord.setVisibility(View.VISIBLE);

        if (blnHideAssignImage) btnTakeImage.setVisibility(View.GONE);
        else btnTakeImage.setVisibility(View.VISIBLE);


        // The button handlers do not dismiss the dialog, so it is still showing when a launched
        // screen returns; only Cancel closes it.
        builder.setView(convertView).setCancelable(false)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Barcode results only log what was read; they never change the filters or the list.
        if (requestCode == RC_BARCODE_CAPTURE) {

            if (resultCode == CommonStatusCodes.SUCCESS) {
                if (data != null) {
                    // Reads the Barcode parcelable that the capture screen puts under "Barcode".
                    Barcode barcode = data.getParcelableExtra("Barcode");
                    Log.d(TAG, "Barcode read: " + barcode.displayValue);
                } else {
                    Log.d(TAG, "No barcode captured, intent data is null");
                }
            }
        }
        else {

            // The checkbox becomes "1" when checked and "" otherwise, as syncToDoData does.
            String strShowNotInspected = "";
            if (cbShowNotInspected.isChecked())
                strShowNotInspected = "1";

            if (requestCode == TAKE_IMAGE) {

                // Only RESULT_OK continues. A cancelled capture shows nothing, even though the
                // file name was already sent to the server.
                if (resultCode == RESULT_OK) {

                    // Offers another photo of the asset whose dialog opened last.
                    alertDialogJobSuccess(mContext, "Picture information sent successfully. Remember to unload all your images for this device taken to the specified folder.", publicAssetID);
                }

            } else if (requestCode == 4) {

                // keyword saved before leaving the list
                SharedPreferences settings = getSharedPreferences("login_data", 0);
                // Keyword stored by saveKeywordSearch; null if none was ever stored.
                String strKeywordSearch = settings.getString("keyword_search", null);

                // Returning from initAddAssetMap reloads with facility, location and class empty,
                // so only the keyword, the checkbox and the parent filter narrow the list.
                new GetAssetData(this, "", "", "", strKeywordSearch, strShowNotInspected, sParentID, new GetAssetData.FragmentCallback() {

                    @Override
                    public void onTaskDone(String result) {

                        // An empty reply counts as no results: hide the list, show the avatar and
                        // stop the refresh indicator.
                        if ("".equals(result)) {

                            lv.setVisibility(View.GONE);
                            llPageAvatar.setVisibility(View.VISIBLE);
                            swipeLayout.setRefreshing(false);
                        } else {

                            // Try to get the data array from the complete json string
                            try {

                                // Wraps the bare array so it can be read as MyAssets. A reply that
                                // is not an array throws JSONException and shows the error toast.
                                result = "{'MyAssets':" + result + "}";
                                JSONObject json = new JSONObject(result);
                                JSONArray jArray2 = json.getJSONArray("MyAssets");

                                rowItems = new ArrayList<RowItemGeneral>();

                                for (int i = 0; i < jArray2.length(); i++) {

                                    // These keys must be present in every row, or getString throws
                                    // and the rest of the reply is dropped.
                                    String sAssetID = jArray2.getJSONObject(i).getString("asset_id");
                                    String sAssetCode = jArray2.getJSONObject(i).getString("asset_code");
                                    String sSerialNumber = jArray2.getJSONObject(i).getString("serial_no");
                                    String sModelNumber = jArray2.getJSONObject(i).getString("model_no");
                                    String sAssetDescription = jArray2.getJSONObject(i).getString("asset_desc");
                                    String sAssetClassID = jArray2.getJSONObject(i).getString("asset_class_id");
                                    String sInterfaceAssetClassId = "";
                                    // interface_asset_class_id and location are optional and
                                    // default to "".
                                    if (jArray2.getJSONObject(i).has("interface_asset_class_id"))
                                        sInterfaceAssetClassId = jArray2.getJSONObject(i).getString("interface_asset_class_id");

                                    String sLastInspectedDate = jArray2.getJSONObject(i).getString("last_inspected_date");
                                    String sParentAssetId = jArray2.getJSONObject(i).getString("parent_id");
                                    String sParentAssetCode = jArray2.getJSONObject(i).getString("parent_asset_code");
                                    String sParentAssetDesc = jArray2.getJSONObject(i).getString("parent_asset_desc");
                                    String sFacilityName = jArray2.getJSONObject(i).getString("facility_name");

                                    String sLocationName = "";
                                    if (jArray2.getJSONObject(i).has("location"))
                                        sLocationName = jArray2.getJSONObject(i).getString("location");


                                    if (sParentAssetId == null) sParentAssetId = "";
                                    if (sParentAssetCode == null) sParentAssetCode = "";
                                    if (sParentAssetDesc == null) sParentAssetDesc = "";
                                    if (sLastInspectedDate == null) sLastInspectedDate = "";
                                    if (sFacilityName == null) sFacilityName = "";

                                    // A model number sent as the text "null" is shown as empty.
                                    if (sModelNumber == null || "".equals(sModelNumber) || "null".equals(sModelNumber)) {
                                        sModelNumber = "";
                                    }
                                    if (sAssetDescription == null) sAssetDescription = "N/A";
                                    if (sInterfaceAssetClassId == null) sInterfaceAssetClassId = "";

                                    // initializes rowItemsAssets
                                    RowItemGeneral rowItem = new RowItemGeneral(sAssetID, sAssetCode, 0,
                                            "Asset Code: " + sAssetCode,
                                            sAssetDescription,
                                            sModelNumber,
                                            sAssetClassID,
                                            sFacilityName,
                                            sParentAssetId, sParentAssetCode, sParentAssetDesc,
                                            sLastInspectedDate,
                                            "", "", "", "",
                                            sInterfaceAssetClassId, sLocationName);

                                    // Rows whose id is empty or the text "null" are skipped, so a
                                    // reply made only of such rows shows the avatar.
                                    if (!"".equals(sAssetID) && !"null".equals(sAssetID) && sAssetID != null)
                                        rowItems.add(rowItem);

                                }

                                if (rowItems.size() != 0) {
                                    lv.setVisibility(View.VISIBLE);
                                    llPageAvatar.setVisibility(View.GONE);
                                    // Updates the current adapter in place, unlike syncToDoData,
                                    // which builds a new adapter and sets it on the list.
                                    adapter.setRowItems(rowItems);
                                    adapter.notifyDataSetChanged();
                                } else {
                                    lv.setVisibility(View.GONE);
                                    llPageAvatar.setVisibility(View.VISIBLE);
                                }

                            } catch (JSONException e) {

                                Log.e("HiperWeb", "JSON parse error: " + e.toString());
                                Toast.makeText(mContext, "Result from HiperWeb was unexpected: " + e.toString(), Toast.LENGTH_LONG).show();
                            }

                            // Also runs after a parse error, so the indicator never keeps spinning
                            // after a reply.
                            swipeLayout.setRefreshing(false);
                        }
                    }

                }).execute();


            } else if (requestCode == 4321) {

                // Returning from an inspection or a new work order reloads with the current
                // filters; nulls become "".
                if (sFacilityID == null)
                    sFacilityID = "";

                if (sLocationCode == null)
                    sLocationCode = "";

                if (sClassCode == null)
                    sClassCode = "";

                // keyword saved before leaving the list
                SharedPreferences settings = getSharedPreferences("login_data", 0);
                String strKeywordSearch = settings.getString("keyword_search", null);

                // Same call as above, but with the facility, location and class filters kept.
                new GetAssetData(this, sFacilityID, sLocationCode, sClassCode, strKeywordSearch, strShowNotInspected, sParentID, new GetAssetData.FragmentCallback() {

                    @Override
                    public void onTaskDone(String result) {

                        if ("".equals(result)) {

                            lv.setVisibility(View.GONE);
                            llPageAvatar.setVisibility(View.VISIBLE);
                            swipeLayout.setRefreshing(false);
                        } else {
                            // Try to get the data array from the complete json string
                            try {

                                result = "{'MyAssets':" + result + "}";
                                JSONObject json = new JSONObject(result);
                                JSONArray jArray2 = json.getJSONArray("MyAssets");

                                rowItems = new ArrayList<RowItemGeneral>();

                                for (int i = 0; i < jArray2.length(); i++) {

                                    String sAssetID = jArray2.getJSONObject(i).getString("asset_id");
                                    String sAssetCode = jArray2.getJSONObject(i).getString("asset_code");
                                    String sSerialNumber = jArray2.getJSONObject(i).getString("serial_no");
                                    String sModelNumber = jArray2.getJSONObject(i).getString("model_no");
                                    String sAssetDescription = jArray2.getJSONObject(i).getString("asset_desc");
                                    String sAssetClassID = jArray2.getJSONObject(i).getString("asset_class_id");
                                    String sLastInspectedDate = jArray2.getJSONObject(i).getString("last_inspected_date");
                                    String sParentAssetId = jArray2.getJSONObject(i).getString("parent_id");
                                    String sParentAssetCode = jArray2.getJSONObject(i).getString("parent_asset_code");
                                    String sParentAssetDesc = jArray2.getJSONObject(i).getString("parent_asset_desc");
                                    String sFacilityName = jArray2.getJSONObject(i).getString("facility_name");

                                    String sLocationName = "";
                                    if (jArray2.getJSONObject(i).has("location"))
                                        sLocationName = jArray2.getJSONObject(i).getString("location");

                                    if (sParentAssetId == null) sParentAssetId = "";
                                    if (sParentAssetCode == null) sParentAssetCode = "";
                                    if (sParentAssetDesc == null) sParentAssetDesc = "";
                                    if (sLastInspectedDate == null) sLastInspectedDate = "";
                                    if (sFacilityName == null) sFacilityName = "";

                                    if (sModelNumber == null || "".equals(sModelNumber) || "null".equals(sModelNumber)) {
                                        sModelNumber = "";
                                    }
                                    if (sAssetDescription == null)
                                        sAssetDescription = "N/A";

                                    // initializes rowItemsAssets
                                    String sInterfaceAssetClassId = "";
                                    if (jArray2.getJSONObject(i).has("interface_asset_class_id"))
                                        sInterfaceAssetClassId = jArray2.getJSONObject(i).getString("interface_asset_class_id");
                                    // Same row mapping and filtering as in the branch above.
                                    RowItemGeneral rowItem = new RowItemGeneral(sAssetID, sAssetCode, 0,
                                            "Asset Code: " + sAssetCode,
                                            sAssetDescription,
                                            sModelNumber,
                                            sAssetClassID,
                                            sFacilityName,
                                            sParentAssetId, sParentAssetCode, sParentAssetDesc,
                                            sLastInspectedDate,
                                            "", "", "", "",
                                            sInterfaceAssetClassId, sLocationName);

                                    if (!"".equals(sAssetID) && !"null".equals(sAssetID) && sAssetID != null)
                                        rowItems.add(rowItem);

                                }

                                if (rowItems.size() != 0) {
                                    lv.setVisibility(View.VISIBLE);
                                    llPageAvatar.setVisibility(View.GONE);
                                    adapter.setRowItems(rowItems);
                                    adapter.notifyDataSetChanged();
                                } else {
                                    lv.setVisibility(View.GONE);
                                    llPageAvatar.setVisibility(View.VISIBLE);
                                }

                            } catch (JSONException e) {

                                Log.e("HiperWeb", "JSON parse error: " + e.toString());
                                Toast.makeText(mContext, "Result from HiperWeb was unexpected: " + e.toString(), Toast.LENGTH_LONG).show();
                            }

                            swipeLayout.setRefreshing(false);
                        }
                    }

                }).execute();


            }
        }
    }

    /**
     * Shown after a photo is saved. "Take another Pic" starts a new capture with a fresh timestamp
     * under TAKE_IMAGE, so each successful photo brings this dialog back until Cancel is pressed.
     */
    public void alertDialogJobSuccess(Context myContext, String message, final String AssetID) {

        AlertDialog.Builder builder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(this);
        }

        builder.setMessage(message).setCancelable(false)
                .setPositiveButton("Take another Pic", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

		        		final SimpleDateFormat dt = new SimpleDateFormat("yyyyMMdd_HHmmss");

                        // Same naming rule as the first capture: IMG_, asset id, timestamp, .jpg.
                        String now = "IMG_" + AssetID + "_" + dt.format(new Date()) + ".jpg";

                        File fileDir = new File(Environment.getExternalStorageDirectory()+"/HiperWeb Assets/");
                        if (!fileDir.isDirectory())
                        {
                            fileDir.mkdirs();
                        }

                        final File f = new File(fileDir, now);
                        final String absolutePath = f.getAbsolutePath();
                        // Replaces the URI kept by the first capture with the one for this new
                        // file.
                        imageUri = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".profileimage.fileprovider", f);

                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                        // Set as separate extras here instead of through a Bundle; the camera app
                        // reads only EXTRA_OUTPUT.
                        intent.putExtra("FileName", now);
                        intent.putExtra("AssetID", AssetID);

                        MediaScannerConnection.scanFile(getBaseContext(), new String[] { absolutePath }, null,
                                new MediaScannerConnection.OnScanCompletedListener() {
                                    public void onScanCompleted(String path, Uri uri) {
                                    }
                                });

                        // Here the camera is started before the file name is sent, the reverse of
                        // the order in the action dialog.
                        startActivityForResult(intent, TAKE_IMAGE);

                        new saveFileName(getBaseContext()).execute(AssetID, now, now);
                    }
                })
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
	 * Records a captured image's file name for an asset on the server in the background; the reply
	 * is kept in results.
	 */
	public class saveFileName extends AsyncTask<String, Void, String> {

		String results;
		
		public saveFileName(Context context) {
			
			// Assigns the activity's mContext field, since this class has no context field of its
			// own.
			mContext = context;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(String... params) {

			String parentFeatureID;
			String fileName;
            String fileDesc;


            // params[0] is the asset id and params[1] the file name, sent both as image_file and
            // as image_desc.
            parentFeatureID = params[0];
            fileName = params[1];
            fileDesc = params[1];


			SharedPreferences settings = getSharedPreferences("login_data", 0);
			String memberKey = settings.getString("memberKey",null);
			String employeeID = settings.getString("employeeID",null);
			String userCode = settings.getString("userCode",null);

			SharedPreferences mySPrefs;
			mySPrefs = getSharedPreferences("membership_data",0);
			String sWebServicesURL = mySPrefs.getString("member_url_web_services",null);
            // Defaults to "" so that a missing photo URL falls back to the general web-services
            // URL below.
            String sWebPhotoServicesURL = mySPrefs.getString("member_url_photo", "");

            // parameters
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();		
			nameValuePairs.add(new BasicNameValuePair("member_key",memberKey));
			nameValuePairs.add(new BasicNameValuePair("image_file",fileName));
			nameValuePairs.add(new BasicNameValuePair("image_desc",fileDesc));
			nameValuePairs.add(new BasicNameValuePair("parent_feature","hpm_asset"));			
			nameValuePairs.add(new BasicNameValuePair("parent_feature_id",parentFeatureID));
			nameValuePairs.add(new BasicNameValuePair("employee_id", employeeID));
			
			HttpResponse response=null;
	
			results = "";

            // Create new HTTP Client
			HttpClient httpClient = new DefaultHttpClient();

            HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 15000);
			
			// Json object to hold the information which has to be sent to the server
			JSONObject jsonObject = new JSONObject();
					
			try {

                // photo services URL if configured, otherwise the web services URL
                String sRequest = sWebPhotoServicesURL;
                // A photo URL that is empty or stored as the text "null" means none is configured.
                if ("".equals(sWebPhotoServicesURL) || "null".equals(sWebPhotoServicesURL))
                    sRequest = sWebServicesURL;


				// Post Request to get the data from the server
				HttpPost httpPost = new HttpPost(sRequest+"hwServices/CISService.svc/SaveImageFilename");						

				// Create a StringEntity for the jsonObject data which we need to send to server in Json format.
				for(NameValuePair postData : nameValuePairs) {
					jsonObject.put(postData.getName(), postData.getValue());
				}


				StringEntity stringEntity = new StringEntity(jsonObject.toString());
				httpPost.setEntity(stringEntity);
				
				// Setting the content type of our post
				httpPost.setHeader("Accept", "application/json");
				httpPost.setHeader("Content-type", "application/json");
				
				// Execute HTTP Post Request and get the HTTPResponse 
				response = httpClient.execute(httpPost);
				
				// get response from the server
				HttpEntity resEntity = response.getEntity();
				String result = null;
				
				if (resEntity != null) {
					
					// Assign the data received
					InputStream instream = resEntity.getContent();	
					result = RestClient.convertStreamToString(instream);
					results = result;								
				}
				
			} catch (JSONException ex) {
				Log.e("HiperWeb", "JSON parse error: " +ex.toString());

			} catch (UnsupportedEncodingException e) {
			
			} catch (ClientProtocolException e) {
				
			} catch (IOException e) {

				Log.e("HiperWeb", "HttpPost error: " +e.toString());
			}

			// Raw server reply, or "" if the request failed or the reply had no body.
			return results;
			
		}
		
		@Override
		protected void onPostExecute(String result) {
	
		}
	}	
	
	/**
	 * Runs one asset search. onPreExecute reads the checkbox on the UI thread, doInBackground
	 * posts the filters, and onPostExecute parses the reply and sets a new adapter.
	 */
	public class syncToDoData extends AsyncTask<String, Void, String> {

		String results;
		/**
		 * "1" when only assets not yet inspected are wanted, else "". It is set before
		 * doInBackground because views may only be read on the UI thread.
		 */
		String sShowNotInspected;
        ProgressDialog progressDialog;

        public syncToDoData(Context context) {
			
			mContext = context;
		}

		@Override
		protected void onPreExecute() {

            // Starts the pull-to-refresh indicator even when the search came from a spinner or the
            // keyword field.
            swipeLayout.setRefreshing(true);

            if (cbShowNotInspected.isChecked())
                sShowNotInspected = "1";
            else
                sShowNotInspected = "";

        }
		
		@Override
		protected String doInBackground(String... params) {

            // Parameter order matches every execute call: facility, location, class, keyword,
            // parent.
            String sFacilityID = params[0];
            String sLocationID = params[1];
            String sAssetClassID = params[2];
            String sKeyword = params[3];
            if (sKeyword == null || "".equals(sKeyword))
                sKeyword = "";

            String sParentAssetID = params[4];
            
            // With no facility, location, class or keyword, no request is sent and an empty result
            // shows the avatar. For example, ("", "", "", "", parent) sends nothing, but a null
            // facility is not "", so the request goes out.
            if ("".equals(sFacilityID) && "".equals(sLocationID) && "".equals(sAssetClassID) && "".equals(sKeyword))
				results = "";
            else {

                String listType = "current";

                // The list type is passed along but does not appear in the request that
                // getToDoData builds.
                results = getToDoData(listType, sFacilityID, sLocationID, sAssetClassID, sKeyword, sShowNotInspected, sParentAssetID);
            }

			return results;
			
		}
		
		@Override
		protected void onPostExecute(String result) {

            // "" covers both an unfiltered search and a failed request; both show the avatar.
            if ("".equals(result) ) {

                lv.setVisibility(View.GONE);
                llPageAvatar.setVisibility(View.VISIBLE);
                swipeLayout.setRefreshing(false);
            }
            else {

                // Try to get the data array from the complete json string
                try {

                    // Wraps the bare array from GetAssets so it can be read as MyAssets.
                    result = "{'MyAssets':" + result +"}";
                    JSONObject json = new JSONObject(result);
                    JSONArray jArray2 = json.getJSONArray("MyAssets");

                    rowItems = new ArrayList<RowItemGeneral>();

                    for (int i = 0; i < jArray2.length(); i++) {

                        String sAssetID = jArray2.getJSONObject(i).getString("asset_id");
                        String sAssetCode = jArray2.getJSONObject(i).getString("asset_code");
                        String sSerialNumber = jArray2.getJSONObject(i).getString("serial_no");
                        String sModelNumber = jArray2.getJSONObject(i).getString("model_no");
                        String sAssetDescription = jArray2.getJSONObject(i).getString("asset_desc");
                        String sAssetClassID = jArray2.getJSONObject(i).getString("asset_class_id");
                        String sInterfaceAssetClassId = "";
                        if (jArray2.getJSONObject(i).has("interface_asset_class_id"))
                            sInterfaceAssetClassId = jArray2.getJSONObject(i).getString("interface_asset_class_id");

                        String sLastInspectedDate = jArray2.getJSONObject(i).getString("last_inspected_date");
                        String sParentAssetId = jArray2.getJSONObject(i).getString("parent_id");
                        String sParentAssetCode = jArray2.getJSONObject(i).getString("parent_asset_code");
                        String sParentAssetDesc = jArray2.getJSONObject(i).getString("parent_asset_desc");
                        String sFacilityName = jArray2.getJSONObject(i).getString("facility_name");

                        String sLocationName = "";
                        if (jArray2.getJSONObject(i).has("location"))
                            sLocationName = jArray2.getJSONObject(i).getString("location");

                        if (sParentAssetId == null) sParentAssetId = "";
                        if (sParentAssetCode == null) sParentAssetCode = "";
                        if (sParentAssetDesc == null) sParentAssetDesc = "";
                        if (sLastInspectedDate == null) sLastInspectedDate = "";
                        if (sFacilityName == null) sFacilityName = "";

                        if (sModelNumber == null || "".equals(sModelNumber) || "null".equals(sModelNumber)) {
                            sModelNumber = "";
                        }
                        if (sAssetDescription == null)
                            sAssetDescription = "N/A";

                        if (sInterfaceAssetClassId == null) sInterfaceAssetClassId = "";

                        // initializes rowItemsAssets
                        RowItemGeneral rowItem = new RowItemGeneral(sAssetID, sAssetCode, 0,
                                "Asset Code: " +sAssetCode,
                                sAssetDescription,
                                sModelNumber,
                                sAssetClassID,
                                sFacilityName,
                                sParentAssetId, sParentAssetCode, sParentAssetDesc,
                                sLastInspectedDate,
                                "", "", "", "",
                                sInterfaceAssetClassId, sLocationName);

                        // Rows without a usable asset id are dropped, as in the onActivityResult
                        // reloads.
                        if (!"".equals(sAssetID) && !"null".equals(sAssetID) && sAssetID!=null)
                            rowItems.add(rowItem);
                    }
				
					if (rowItems.size() != 0) {
						lv.setVisibility(View.VISIBLE);
						llPageAvatar.setVisibility(View.GONE);

                        // A new adapter each time, with this activity as its callback, replaces
                        // the one the list held.
                        adapter = new AssetAdapter(mContext, rowItems);
                        adapter.setCallback(ActivityAssetSearch.this);
						lv.setAdapter(adapter);
					} else {
						lv.setVisibility(View.GONE);
						llPageAvatar.setVisibility(View.VISIBLE);
					}

				} catch (JSONException e) {

					Log.e("HiperWeb", "JSON parse error: " +e.toString());
					Toast.makeText(mContext, "Result from HiperWeb was unexpected: " + e.toString(), Toast.LENGTH_LONG).show();
				}

                // Reached after either a parse or a parse error; the empty-reply branch stops the
                // indicator itself.
                swipeLayout.setRefreshing(false);
			}
			
		}

		/**
		 * Posts the search to GetAssets and returns the raw reply, or "" on failure. The facility
		 * comes in as propertyID, the location as mbaLocationID and the class as projCode.
		 */
		public String getToDoData(String listType, String propertyID, String mbaLocationID, String projCode, String keyword, String showNotInspected, String parentAssetId) {
			String sReturnContent = "";
			
			// get credentials to log the user in
			SharedPreferences settings = getSharedPreferences("login_data", 0);
			String memberKey = settings.getString("memberKey",null);
			String employeeID = settings.getString("employeeID",null);

			SharedPreferences mySPrefs;
			mySPrefs = getSharedPreferences("membership_data", 0);
			String sWebServicesURL = mySPrefs.getString("member_url_web_services",null);

			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();		
			nameValuePairs.add(new BasicNameValuePair("member_key",memberKey));
			nameValuePairs.add(new BasicNameValuePair("location_id", mbaLocationID));
			nameValuePairs.add(new BasicNameValuePair("facility_id", propertyID));
			nameValuePairs.add(new BasicNameValuePair("employee_id", employeeID));
			nameValuePairs.add(new BasicNameValuePair("asset_class_id", projCode));		
			// The parent id is always sent; the mode below decides how the server uses it.
			nameValuePairs.add(new BasicNameValuePair("parent_asset_id", parentAssetId));


            // A keyword wins: mode KEYWORD sends it as asset_desc. Without one, a parent plus a
            // facility sends mode PARENTANDASSET. Otherwise no mode is sent. For example, keyword
            // "pump" with parent 40 sends KEYWORD; an empty keyword with parent 40 and facility 3
            // sends PARENTANDASSET.
            if (!"".equals(keyword) && keyword!=null) {
                nameValuePairs.add(new BasicNameValuePair("mode", "KEYWORD"));
                nameValuePairs.add(new BasicNameValuePair("asset_desc", keyword));
            }
            else if (!"".equals(parentAssetId) && parentAssetId!=null &&
                     !"".equals(propertyID) && propertyID!=null) {
                nameValuePairs.add(new BasicNameValuePair("mode", "PARENTANDASSET"));
                nameValuePairs.add(new BasicNameValuePair("parent_id", parentAssetId));
            }

            // Only a non-empty flag adds showNotInspected, always as "1".
            if (!"".equals(showNotInspected) && showNotInspected!=null)
                nameValuePairs.add(new BasicNameValuePair("showNotInspected", "1"));

			
			
			HttpResponse response=null;

			// Create new HTTP Client
			HttpClient httpClient = new DefaultHttpClient();

			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 15000);
			
			// Json object to hold the information which has to be sent to the server
			JSONObject jsonObject = new JSONObject();
					
			try {

				// Post Request to get the data from the server
				HttpPost httpPost = new HttpPost(sWebServicesURL+"hwServices/CISService.svc/GetAssets");						

				// Create a StringEntity for the jsonObject data which we need to send to server in Json format.
				for(NameValuePair postData : nameValuePairs) {
					jsonObject.put(postData.getName(), postData.getValue());
				}


				StringEntity stringEntity = new StringEntity(jsonObject.toString());
				httpPost.setEntity(stringEntity);
				
				// Setting the content type of our post
				httpPost.setHeader("Accept", "application/json");
				httpPost.setHeader("Content-type", "application/json");
				
				// Execute HTTP Post Request and get the HTTPResponse 
				response = httpClient.execute(httpPost);
				
				// get response from the server
				HttpEntity resEntity = response.getEntity();
				String result = null;

				if (resEntity != null) {

					// Assign the data received
					InputStream instream = resEntity.getContent();
					result = RestClient.convertStreamToString(instream);

					// Stays "" when the reply has no body or an exception is caught.
					sReturnContent = result;
				}
				
			} catch (JSONException ex) {
				
				Log.e("HiperWeb", "JSON parse error: " +ex.toString());
				
			} catch (UnsupportedEncodingException e) {
			
			} catch (ClientProtocolException e) {
				
			} catch (IOException e) {

				Log.e("HiperWeb", "HttpPost error: " +e.toString());
			}	
			
	        return sReturnContent;		
		}
	
	}	

	/**
	 * Fills the class spinner once in onCreate. Its own mContext field hides the activity's, so
	 * this constructor leaves the shared field alone.
	 */
	private class getClass_Spinner extends AsyncTask<String, String, String> {

		ProgressDialog progressDialog;
		Context mContext;

		public getClass_Spinner(Context context) {

			mContext = context;
		}

		@Override
		protected void onPreExecute() {

			// Indeterminate progress dialog over the activity while the list loads; it is
			// dismissed in onPostExecute.
			progressDialog = ProgressDialog.show(ActivityAssetSearch.this, "", "Retrieving Data", true);
		}

		@Override
		protected String doInBackground(String... params) {

			String sReturnContent = "";

			SharedPreferences settings = getSharedPreferences("login_data", 0);
			String memberKey = settings.getString("memberKey", null);
			String userCode = settings.getString("userCode", null);

			SharedPreferences mySPrefs = getSharedPreferences("membership_data", 0);
			String sWebServicesURL = mySPrefs.getString("member_url_web_services", null);

			// parameters
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("member_key", memberKey));
			// member_request chooses which list MemberDataA returns; here asset_classes for the
			// user.
			nameValuePairs.add(new BasicNameValuePair("member_request", "asset_classes"));
			nameValuePairs.add(new BasicNameValuePair("user_code", userCode));

			// Json object to hold the information which has to be sent to the server
			JSONObject jsonObject = new JSONObject();

			// Create new HTTP Client
			HttpClient httpClient = new DefaultHttpClient();

			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 15000);

			try {

				// Post Request to get the data from the server
				HttpPost httpPost = new HttpPost(sWebServicesURL + "hwServices/CISService.svc/MemberDataA");

				for (NameValuePair postData : nameValuePairs) {
					jsonObject.put(postData.getName(), postData.getValue());
				}

				StringEntity stringEntity = new StringEntity(jsonObject.toString());
				httpPost.setEntity(stringEntity);

				// Setting the content type of our post
				httpPost.setHeader("Accept", "application/json");
				httpPost.setHeader("Content-type", "application/json");

				HttpResponse response = httpClient.execute(httpPost);

				// get response from the server
				HttpEntity resEntity = response.getEntity();

				if (resEntity != null) {

					InputStream instream = resEntity.getContent();
					sReturnContent = RestClient.convertStreamToString(instream);
					// Wrapped here, in the background step, so onPostExecute can read ClassList;
					// on failure the result stays "".
					sReturnContent = "{'ClassList':" + sReturnContent + "}";
				}

			} catch (JSONException ex) {

				Log.e("HiperWeb", "JSON parse error: " + ex.toString());

			} catch (UnsupportedEncodingException e) {

			} catch (ClientProtocolException e) {

			} catch (IOException e) {

				Log.e("HiperWeb", "HttpPost error: " + e.toString());
			}

			return sReturnContent;
		}

		@Override
		protected void onPostExecute(String result) {

			super.onPostExecute(result);

			// An empty result leaves the spinner without an adapter; the progress dialog is still
			// dismissed.
			if (!"".equals(result)) {

				try {

					Log.i("Read from server", result);

					JSONObject json = new JSONObject(result);
					JSONArray jArray = json.getJSONArray("ClassList");

					Spinner spinnerClass = (Spinner) findViewById(R.id.classSpinner);

					// The placeholder takes position 0, matching the "" at index 0 of the code
					// list.
					ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item);
					spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					spinnerAdapter.add("Class...");

					stringArrayList = new ArrayList<String>();
					stringArrayList.add("");

					stringClassArrayList = new ArrayList<String>();
					stringClassArrayList.add("");

					for (int i = 0; i < jArray.length(); i++) {

						// Code and description are added in the same iteration, so spinner
						// position p always matches code index p.
						stringClassArrayList.add(jArray.getJSONObject(i).getString("return_code").toString());

						String sDescription = jArray.getJSONObject(i).getString("return_description").toString();
						spinnerAdapter.add(sDescription);

						if (sDescription == "null")
							break;
					}

					// Setting the adapter reports position 0 to the class listener, which hides
					// the list until a class is chosen.
					spinnerClass.setAdapter(spinnerAdapter);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// Reached on success, on an empty result and after a parse error, so the dialog always
			// closes.
			progressDialog.dismiss();
		}
	}

	/**
	 * Fills the parent-asset spinner for one facility. params[0] is the facility code, sent as
	 * member_request_filter.
	 */
	private class getParentAssets_Spinner extends AsyncTask<String, String, String> {

		ProgressDialog progressDialog;
		Context mContext;

		public getParentAssets_Spinner(Context context) {

			mContext = context;
		}

		@Override
		protected void onPreExecute() {

			progressDialog = ProgressDialog.show(ActivityAssetSearch.this, "", "Retrieving Data", true);
		}

		@Override
		protected String doInBackground(String... params) {

			String sReturnContent = "";

			SharedPreferences settings = getSharedPreferences("login_data", 0);
			String memberKey = settings.getString("memberKey", null);
			String userCode = settings.getString("userCode", null);

			SharedPreferences mySPrefs = getSharedPreferences("membership_data", 0);
			String sWebServicesURL = mySPrefs.getString("member_url_web_services", null);

			// parameters
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("member_key", memberKey));
			nameValuePairs.add(new BasicNameValuePair("member_request", "parent_assets"));
			nameValuePairs.add(new BasicNameValuePair("user_code", userCode));
			nameValuePairs.add(new BasicNameValuePair("member_request_filter", params[0]));

			// Json object to hold the information which has to be sent to the server
			JSONObject jsonObject = new JSONObject();

			// Create new HTTP Client
			HttpClient httpClient = new DefaultHttpClient();

			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 15000);

			try {

				// Post Request to get the data from the server
				HttpPost httpPost = new HttpPost(sWebServicesURL + "hwServices/CISService.svc/MemberDataA");

				for (NameValuePair postData : nameValuePairs) {
					jsonObject.put(postData.getName(), postData.getValue());
				}

				StringEntity stringEntity = new StringEntity(jsonObject.toString());
				httpPost.setEntity(stringEntity);

				// Setting the content type of our post
				httpPost.setHeader("Accept", "application/json");
				httpPost.setHeader("Content-type", "application/json");

				HttpResponse response = httpClient.execute(httpPost);

				// get response from the server
				HttpEntity resEntity = response.getEntity();

				if (resEntity != null) {

					InputStream instream = resEntity.getContent();
					sReturnContent = RestClient.convertStreamToString(instream);
					// Wrapped as ParentList for onPostExecute.
					sReturnContent = "{'ParentList':" + sReturnContent + "}";
				}

			} catch (JSONException ex) {

				Log.e("HiperWeb", "JSON parse error: " + ex.toString());

			} catch (UnsupportedEncodingException e) {

			} catch (ClientProtocolException e) {

			} catch (IOException e) {

				Log.e("HiperWeb", "HttpPost error: " + e.toString());
			}

			return sReturnContent;
		}

		@Override
		protected void onPostExecute(String result) {

			super.onPostExecute(result);

			if (!"".equals(result)) {

				try {

					Log.i("Read from server", result);

					JSONObject json = new JSONObject(result);
					JSONArray jArray = json.getJSONArray("ParentList");

					ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item);
					spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					// Placeholder at position 0; its code "" makes the parent listener search with
					// no parent filter.
					spinnerAdapter.add("Parent Asset Filter");

					stringArrayList = new ArrayList<String>();
					stringArrayList.add("");

					stringParentArrayList = new ArrayList<String>();
					stringParentArrayList.add("");

					for (int i = 0; i < jArray.length(); i++) {

						stringParentArrayList.add(jArray.getJSONObject(i).getString("return_code").toString());

						String sDescription = jArray.getJSONObject(i).getString("return_description").toString();
						spinnerAdapter.add(sDescription);

						if (sDescription == "null")
							break;
					}

					// Uses the spinner_parent field; the other tasks look their spinner up again
					// by id.
					spinner_parent.setAdapter(spinnerAdapter);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			progressDialog.dismiss();
		}
	}

	/**
	 * Fills the location spinner for one facility. params[0] is the facility code, sent as
	 * member_request_filter.
	 */
	private class getLocation_Spinner extends AsyncTask<String, String, String> {

		ProgressDialog progressDialog;
		Context mContext;

		public getLocation_Spinner(Context context) {

			mContext = context;
		}

		@Override
		protected void onPreExecute() {

			progressDialog = ProgressDialog.show(ActivityAssetSearch.this, "", "Retrieving Data", true);
		}

		@Override
		protected String doInBackground(String... params) {

			String sReturnContent = "";

			SharedPreferences settings = getSharedPreferences("login_data", 0);
			String memberKey = settings.getString("memberKey", null);
			String userCode = settings.getString("userCode", null);

			SharedPreferences mySPrefs = getSharedPreferences("membership_data", 0);
			String sWebServicesURL = mySPrefs.getString("member_url_web_services", null);

			// parameters
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("member_key", memberKey));
			nameValuePairs.add(new BasicNameValuePair("member_request", "location"));
			nameValuePairs.add(new BasicNameValuePair("user_code", userCode));
			nameValuePairs.add(new BasicNameValuePair("member_request_filter", params[0]));

			// Json object to hold the information which has to be sent to the server
			JSONObject jsonObject = new JSONObject();

			// Create new HTTP Client
			HttpClient httpClient = new DefaultHttpClient();

			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 15000);

			try {

				// Post Request to get the data from the server
				HttpPost httpPost = new HttpPost(sWebServicesURL + "hwServices/CISService.svc/MemberDataA");

				for (NameValuePair postData : nameValuePairs) {
					jsonObject.put(postData.getName(), postData.getValue());
				}

				StringEntity stringEntity = new StringEntity(jsonObject.toString());
				httpPost.setEntity(stringEntity);

				// Setting the content type of our post
				httpPost.setHeader("Accept", "application/json");
				httpPost.setHeader("Content-type", "application/json");

				HttpResponse response = httpClient.execute(httpPost);

				// get response from the server
				HttpEntity resEntity = response.getEntity();

				if (resEntity != null) {

					InputStream instream = resEntity.getContent();
					sReturnContent = RestClient.convertStreamToString(instream);
					// Wrapped as LocationList for onPostExecute.
					sReturnContent = "{'LocationList':" + sReturnContent + "}";
				}

			} catch (JSONException ex) {

				Log.e("HiperWeb", "JSON parse error: " + ex.toString());

			} catch (UnsupportedEncodingException e) {

			} catch (ClientProtocolException e) {

			} catch (IOException e) {

				Log.e("HiperWeb", "HttpPost error: " + e.toString());
			}

			return sReturnContent;
		}

		@Override
		protected void onPostExecute(String result) {

			super.onPostExecute(result);

			if (!"".equals(result)) {

				try {

					Log.i("Read from server", result);

					JSONObject json = new JSONObject(result);
					JSONArray jArray = json.getJSONArray("LocationList");

					Spinner spinnerLocation = (Spinner) findViewById(R.id.locationSpinner);

					ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item);
					spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					spinnerAdapter.add("Location...");

					stringArrayList = new ArrayList<String>();
					stringArrayList.add("");

					stringLocationArrayList = new ArrayList<String>();
					stringLocationArrayList.add("");

					for (int i = 0; i < jArray.length(); i++) {

						stringLocationArrayList.add(jArray.getJSONObject(i).getString("return_code").toString());

						// Location labels come from return_description2, not return_description as
						// in the class and parent lists.
						String sDescription = jArray.getJSONObject(i).getString("return_description2").toString();
						spinnerAdapter.add(sDescription);

						if (sDescription == "null")
							break;
					}

					spinnerLocation.setAdapter(spinnerAdapter);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			progressDialog.dismiss();
		}
	}

	/**
	 * Fills the facility spinner in onCreate; picking a facility then drives the location and
	 * parent tasks.
	 */
	private class getTownsList_Spinner extends AsyncTask<String, String, String> {

		ProgressDialog progressDialog;
		Context mContext;

		public getTownsList_Spinner(Context context) {

			mContext = context;
		}

		@Override
		protected void onPreExecute() {

			progressDialog = ProgressDialog.show(ActivityAssetSearch.this, "", "Retrieving Data", true);
		}

		@Override
		protected String doInBackground(String... params) {

			SharedPreferences settings = getSharedPreferences("login_data", 0);
			String memberKey = settings.getString("memberKey", null);
			String userCode = settings.getString("userCode", null);

			SharedPreferences mySPrefs = getSharedPreferences("membership_data", 0);
			String sWebServicesURL = mySPrefs.getString("member_url_web_services", null);

			// parameters
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("member_key", memberKey));
			nameValuePairs.add(new BasicNameValuePair("member_request", "facility"));
			nameValuePairs.add(new BasicNameValuePair("user_code", userCode));

			String sReturnContent = "";

			// Both are sent empty, so the facility list is not narrowed by source or town.
			nameValuePairs.add(new BasicNameValuePair("rec_source", ""));
			nameValuePairs.add(new BasicNameValuePair("town_code", ""));

			// Json object to hold the information which has to be sent to the server
			JSONObject jsonObject = new JSONObject();

			// Create new HTTP Client
			HttpClient httpClient = new DefaultHttpClient();

			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 15000);

			try {

				// Post Request to get the data from the server
				HttpPost httpPost = new HttpPost(sWebServicesURL + "hwServices/CISService.svc/MemberDataA");

				for (NameValuePair postData : nameValuePairs) {
					jsonObject.put(postData.getName(), postData.getValue());
				}

				StringEntity stringEntity = new StringEntity(jsonObject.toString());
				httpPost.setEntity(stringEntity);

				// Setting the content type of our post
				httpPost.setHeader("Accept", "application/json");
				httpPost.setHeader("Content-type", "application/json");

				HttpResponse response = httpClient.execute(httpPost);

				// get response from the server
				HttpEntity resEntity = response.getEntity();

				if (resEntity != null) {

					InputStream instream = resEntity.getContent();
					sReturnContent = RestClient.convertStreamToString(instream);
					// Wrapped as TownsList for onPostExecute.
					sReturnContent = "{'TownsList':" + sReturnContent + "}";
				}

			} catch (JSONException ex) {

				Log.e("HiperWeb", "JSON parse error: " + ex.toString());

			} catch (UnsupportedEncodingException e) {

			} catch (ClientProtocolException e) {

			} catch (IOException e) {

				Log.e("HiperWeb", "HttpPost error: " + e.toString());
			}

			return sReturnContent;
		}

		@Override
		protected void onPostExecute(String result) {

			super.onPostExecute(result);

			if (!"".equals(result)) {

				try {

					Log.i("Read from server", result);

					JSONObject json = new JSONObject(result);
					JSONArray jArray = json.getJSONArray("TownsList");

					Spinner spinnerTowns = (Spinner) findViewById(R.id.layerSpinner);

					ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item);
					spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					// Placeholder at position 0; its code "" means no facility is selected.
					spinnerAdapter.add("Facility...");

					stringArrayList = new ArrayList<String>();
					stringArrayList.add("");

					stringTownsCodeArrayList = new ArrayList<String>();
					stringTownsCodeArrayList.add("");

					for (int i = 0; i < jArray.length(); i++) {

						stringTownsCodeArrayList.add(jArray.getJSONObject(i).getString("return_code").toString());

						// Facility labels also come from return_description2.
						String sDescription = jArray.getJSONObject(i).getString("return_description2").toString();
						spinnerAdapter.add(sDescription);

						if (sDescription == "null")
							break;
					}

					spinnerTowns.setAdapter(spinnerAdapter);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			progressDialog.dismiss();
		}
	}

    /**
     * Signs the user out: clears web-view cookies, empties both preference files and returns to
     * the login screen.
     */
    public void logout() {
		SharedPreferences prefs = getSharedPreferences("login_data", 0);
		SharedPreferences.Editor editor = prefs.edit();
		
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager1 = CookieManager.getInstance();
		// Cookies are cleared so a web view opened after the next login does not reuse the old
		// session.
		cookieManager1.removeAllCookie();
		CookieManager cookieManager2 = CookieManager.getInstance();
		cookieManager2.removeAllCookie();
		
		editor.remove("memberKey");
		editor.remove("memberID");
		editor.remove("employeeID");
		editor.remove("userCode");
		editor.remove("userName");
		editor.remove("loginValid");
		editor.remove("PM_DASHBOARD");
		editor.remove("PM_CHILD_ASSETS");

		// clear() drops every key in login_data, including inspection_type and keyword_search, not
		// only the ones removed above.
		editor.clear();
		editor.commit();
		
		SharedPreferences sp = getSharedPreferences("membership_data", 0);
		SharedPreferences.Editor mem_editor = sp.edit();
		
		mem_editor.remove("member_url");
		mem_editor.remove("member_url_inspections");
		mem_editor.remove("member_url_executive");
		mem_editor.remove("member_url_web_services");
		mem_editor.remove("userName");
		mem_editor.remove("membershipValid");
	
		// Likewise empties membership_data, so every service URL must be set again after signing
		// in.
		mem_editor.clear();
		mem_editor.commit();

        logoutintent();
	}
	
	/**
	 * Starts the login screen in a new task and finishes this activity, so back does not return to
	 * the asset list.
	 */
	public void logoutintent()
	{
		Intent i = new Intent(ActivityAssetSearch.this, LoginActivity.class);
	 	i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	 	i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	 	startActivity(i);
	 	ActivityAssetSearch.this.finish();
	}	
	
	/**
	 * Picks an asset location from a map-based screen. Request code 4 makes the return reload the
	 * list by keyword only.
	 */
	public void initAddAssetMap()
	{
		Intent mapIntent = new Intent(getApplicationContext(), hwmSelectAssetDetails.class);
		startActivityForResult(mapIntent,4);	
	}

    /**
     * Handles the "Sync Data" item; the Logout item has its own click listener.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.addasset:

                    // Offline, it only explains that syncing needs a connection.
                    if (!Utils.isOnline(mContext)) {
                        alertDialogInvalidConfigurationTasks(this, "Connectivity", "You must be connected to the internet in order to synchronize your data.");
                    }
                    else {

                        GetInspectionResponses array = null;
                        GetPMs getPMs = null;
                        GetPMChildAssets pmChildAssets = null;
                        GetInspectionQuestions inspectionQuestions = null;
                        GetInspections inspectionvoid = null;

                        // Tables are created before any download task starts.
                        DatabaseHandler db = new DatabaseHandler(this);
                        db.createTables();


                        // Five download tasks are started in turn; none of them is awaited here.
                        array = new GetInspectionResponses(this);
                        array.execute();

                        getPMs = new GetPMs(this);
                        getPMs.execute();

                        pmChildAssets = new GetPMChildAssets(this);
                        pmChildAssets.execute();


                        inspectionvoid = new GetInspections(this);
                        inspectionvoid.execute();

                        inspectionQuestions = new GetInspectionQuestions(this);
                        inspectionQuestions.execute();
                    }

                // Falls through to return true, marking the item as handled.
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Checks the camera, location and storage permissions each time the menu is built.
        GetPermission();

        getMenuInflater();
        mainMenu = menu;

        // The "Sync Data" item uses the id R.id.addasset, which onOptionsItemSelected matches.
        mainMenu.add(0, R.id.addasset, 1, "Sync Data").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // A submenu with an empty title acts as a plain action item; its single item is titled
        // Logout.
        subMenu1 = menu.addSubMenu("");
        MenuItem subMenu1Item = subMenu1.getItem();
        subMenu1Item.setTitle("Logout");
        subMenu1Item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        subMenu1Item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                alertLogout();
                return true;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Asks before signing out; only "Yes" clears the stored data.
     */
    public void alertLogout() {

        AlertDialog.Builder builder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(this);
        }

        builder.setTitle("Logout");
        builder.setMessage("Are you sure you want to logout?").setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.cancel();

                        // logout starts the login screen and finishes this activity; the toast is
                        // still shown on the way out.
                        logout();
                        Toast.makeText(ActivityAssetSearch.this, "Logged out", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();

    }

	/**
	 * Saves the keyword, asks the server for the map type and opens the GIS screen for "ESRI" or
	 * the standard map screen otherwise.
	 */
	public void getMapView(View view) {

        SharedPreferences mySPrefs = getSharedPreferences("login_data",0);

        String memberKey = mySPrefs.getString("userCode", null);
        String memberID = mySPrefs.getString("memberID", null);

        saveKeywordSearch();


        new GetMapType(this, new GetMapType.FragmentCallback() {

            @Override
            public void onTaskDone(String result) {

                boolean blnESRIMap = false;

                // If the reply cannot be parsed, the flag stays false and the standard map screen
                // opens.
                try {
                    SharedPreferences mySPrefs = mContext.getSharedPreferences("login_data",0);
                    SharedPreferences.Editor mEditor = mySPrefs.edit();

                    String sReturnMessage;

                    JSONObject json = new JSONObject(result);
                    JSONArray jArrayContent = json.getJSONArray("MapType");

                    // Only the first element of MapType is read, and its map_type is compared
                    // without regard to case.
                    sReturnMessage = jArrayContent.getJSONObject(0).getString("return_message").toString();
                    String sMapType = jArrayContent.getJSONObject(0).getString("map_type").toString().toUpperCase();

                    if ("ESRI".equals(sMapType)) {
                        blnESRIMap = true;
                    }
                    else {
                        blnESRIMap = false;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }


                if (blnESRIMap) {
                    Intent intent = new Intent(mContext, GisActivity.class);
                    startActivity(intent);
                }
                else {
                    Intent intent = new Intent(mContext, ActivityMainMap.class);
                    startActivity(intent);
                }
            }

        }).execute();
	}
	
	/**
	 * Stores the search text in login_data and copies it into sKeyWordSearch. commit writes
	 * synchronously, so the value is stored before the next screen starts.
	 */
	private void saveKeywordSearch() {

        SharedPreferences mySPrefs = getSharedPreferences("login_data",0);
        sKeyWordSearch = inputSearch.getText().toString();

    	SharedPreferences.Editor mEditor = mySPrefs.edit();
    	mEditor.putString("keyword_search", sKeyWordSearch).commit();
	}


	/**
	 * Saves the keyword, then opens the work-order list.
	 */
	public void getPmView(View view) {

        saveKeywordSearch();

		Intent myIntent = null;

		myIntent = new Intent(mContext, WorkOrderMaster.class);
	    startActivity(myIntent);
	}

	/**
	 * Opens the map screen in "PMS" dashboard mode, saving the keyword first.
	 */
	public void getPmMap(View view) {

		saveKeywordSearch();

		Intent myIntent = new Intent(mContext, ActivityMainMap.class);
		Bundle b3 = new Bundle();
    	b3.putString("dashboard_mode", "PMS");
    	myIntent.putExtras(b3);			
    	startActivity(myIntent);
	}	

    /**
     * Returning false leaves navigation-list selections unhandled.
     */
    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {

        return false;
    }

    @Override
    public void startTracking() {

    }

    @Override
    public void stopTracking() {

    }

    /**
     * Permission request code for the location check; onRequestPermissionsResult matches it.
     */
    private static final int REQUEST_FINE_LOCATION = 11;

    //Check if permission to access GPS is granted
    private boolean checkPermissions() {
        // Returns true if fine location is already granted. Otherwise it asks for it and returns
        // false at once, before the user answers.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) {

            return true;
        }

        requestPermissions();
        return false;
    }

    /**
     * Same check as checkPermissions; onCreate and the permission result handler call this one.
     */
    private boolean checkLocationPermissions() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) {

            return true;
        }

        requestPermissions();
        return false;
    }

    /**
     * Requests fine location only; the answer comes back under REQUEST_FINE_LOCATION.
     */
    private void requestPermissions() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                REQUEST_FINE_LOCATION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {

            // Code 1 is the batch request from GetPermission, and its answer is ignored.
            case 1:
                break;


            // Handles the answer to the location request made by requestPermissions.
            case REQUEST_FINE_LOCATION:

                // A denial, or an empty result such as a dismissed prompt, shows the message and
                // asks again at once while the user can still be asked.
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {

                    Toast.makeText(this, "Location permission was NOT granted. Maps require location access.", Toast.LENGTH_LONG).show();

                    //Check again to make sure
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        // Asks again through checkLocationPermissions, which requests only if the
                        // permission is still missing.
                        checkLocationPermissions();
                    }
                }
                return;
        }
    }

    @Override
    public void onClick(View v) {

        // Dispatches clicks by view id; a read-barcode click takes no action here.
        switch (v.getId()) {

            case R.id.read_barcode:

                break;


        }
    }

    /**
     * Requests camera, fine location and both storage permissions together, under request code 1,
     * when any of them is missing.
     */
    @SuppressLint("NewApi")
    public void GetPermission () {
        String[] list = new String[] { Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };
        if (hasPermission(this, list) == false) {
            int requestCode = 1;
            ActivityCompat.requestPermissions(this, list, requestCode);
        }
    }

    /**
     * Returns false as soon as one listed permission is not granted. Before Android M, or with a
     * null context or list, it returns true without checking.
     */
    public static boolean hasPermission (Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Resets the ten button flags, then starts one lookup per flag. Each callback sets its flag to
     * true only when the reply is "TRUE" in any case. The lookups run in the background, so the
     * flags fill in over time.
     */
    private void getUserAccess() {

        // reset the feature flags before loading the user's access
        blnHideInspection = false;
        blnHideWork = false;
        blnHideAssetView = false;
        blnHideBarcode = false;
        blnHideNameplate = false;
        blnHideChild = false;
        blnHideComponents = false;
        blnHideGallery = false;
        blnHideAssignImage = false;
        blnHideCoordinates = false;

        // The app, screen and feature names identify which permission is being looked up; the
        // reply turns into one flag.
        new GetUserFeatureAccess_a(ActivityAssetSearch.this, "CMMS", "My Assets", "Hide Inspection", new GetUserFeatureAccess_a.FragmentCallback() {
            @Override
            public void onTaskDone(String result) {

                if ("TRUE".equals(result.toUpperCase())) {
                    blnHideInspection = true;
                } else {
                    blnHideInspection = false;
                }
            }
        }).execute();

        new GetUserFeatureAccess_a(ActivityAssetSearch.this, "CMMS", "My Assets", "Hide Create Work", new GetUserFeatureAccess_a.FragmentCallback() {
            @Override
            public void onTaskDone(String result) {

                if ("TRUE".equals(result.toUpperCase())) {
                    blnHideWork = true;
                }
                else {
                    blnHideWork = false;
                }
            }
        }).execute();

        new GetUserFeatureAccess_a(ActivityAssetSearch.this, "CMMS", "My Assets", "Hide View Info", new GetUserFeatureAccess_a.FragmentCallback() {
            @Override
            public void onTaskDone(String result) {

                if ("TRUE".equals(result.toUpperCase())) {
                    blnHideAssetView = true;
                }
                else {
                    blnHideAssetView = false;
                }
            }
        }).execute();


        new GetUserFeatureAccess_a(ActivityAssetSearch.this, "CMMS", "My Assets", "Hide Gallery", new GetUserFeatureAccess_a.FragmentCallback() {
            @Override
            public void onTaskDone(String result) {

                if ("TRUE".equals(result.toUpperCase())) {
                    blnHideGallery = true;
                }
                else {
                    blnHideGallery = false;
                }
            }
        }).execute();


        new GetUserFeatureAccess_a(ActivityAssetSearch.this, "CMMS", "My Assets", "Hide Components", new GetUserFeatureAccess_a.FragmentCallback() {
            @Override
            public void onTaskDone(String result) {

                if ("TRUE".equals(result.toUpperCase())) {
                    blnHideComponents = true;
                }
                else {
                    blnHideComponents = false;
                }
            }
        }).execute();


        new GetUserFeatureAccess_a(ActivityAssetSearch.this, "CMMS", "My Assets", "Hide Childs", new GetUserFeatureAccess_a.FragmentCallback() {
            @Override
            public void onTaskDone(String result) {

                if ("TRUE".equals(result.toUpperCase())) {
                    blnHideChild = true;
                }
                else {
                    blnHideChild = false;
                }
            }
        }).execute();


        new GetUserFeatureAccess_a(ActivityAssetSearch.this, "CMMS", "My Assets", "Hide Nameplate", new GetUserFeatureAccess_a.FragmentCallback() {
            @Override
            public void onTaskDone(String result) {

                if ("TRUE".equals(result.toUpperCase())) {
                    blnHideNameplate = true;
                }
                else {
                    blnHideNameplate = false;
                }
            }
        }).execute();


        new GetUserFeatureAccess_a(ActivityAssetSearch.this, "CMMS", "My Assets", "Hide Barcode", new GetUserFeatureAccess_a.FragmentCallback() {
            @Override
            public void onTaskDone(String result) {

                if ("TRUE".equals(result.toUpperCase())) {
                    blnHideBarcode = true;
                }
                else {
                    blnHideBarcode = false;
                }
            }
        }).execute();


        new GetUserFeatureAccess_a(ActivityAssetSearch.this, "CMMS", "My Assets", "Hide Assign Image", new GetUserFeatureAccess_a.FragmentCallback() {
            @Override
            public void onTaskDone(String result) {

                if ("TRUE".equals(result.toUpperCase())) {
                    blnHideAssignImage = true;
                }
                else {
                    blnHideAssignImage = false;
                }
            }
        }).execute();

        // The last lookup controls the Assign Coordinates button.
        new GetUserFeatureAccess_a(ActivityAssetSearch.this, "CMMS", "My Assets", "Hide Coordinates", new GetUserFeatureAccess_a.FragmentCallback() {
            @Override
            public void onTaskDone(String result) {

                if ("TRUE".equals(result.toUpperCase())) {
                    blnHideCoordinates = true;
                }
                else {
                    blnHideCoordinates = false;
                }
            }
        }).execute();
    }


}
