/*
 * Lists the child assets of one parent asset for a work order and lets the user open an inspection
 * page or take photos for each one. When online, checkInternetConnection starts
 * pm_child_asset_sync, which posts a JSON request to the member web service and caches the reply
 * in the login_data preferences under PM_CHILD_ASSETS. getChildAssets then runs syncToDoData,
 * which parses that cache, keeps the rows whose parent matches parent_id, counts those last
 * inspected today, and binds a JazzAdapter to the list. Tapping a row opens an actions dialog, and
 * the inspection web view it starts triggers a fresh sync when it returns. Back and home both hand
 * the count of rows inspected today to the caller as the "childs_inspected" extra.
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
 * As the SwipeRefreshLayout listener, a pull on the list calls onRefresh, which reruns the same
 * connection check and sync used at start-up.
 */
public class PMChildActivities extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener{
    /**
     * Log tag used by the error logging in pm_child_asset_sync.
     */
    private static final String TAG = "HiperWeb";
    /**
     * Starts as this activity, but the constructors of pm_child_asset_sync and syncToDoData
     * replace it with the context they are given, which every call here passes as
     * getBaseContext(). It is later used for toasts, Utils.isOnline and the map intent.
     */
    Context mContext = PMChildActivities.this;
    /**
     * lWOID, lTaskID, lRecID and lCrewName come from the launching intent's extras; lWOID also
     * appears in the action bar title, and all four are passed to the actions dialog for every
     * row.
     */
    private String lWOID;
    private String lTaskID;
    private String lRecID;
    private String lCrewName;
    LinearLayout llStatusBar;
    TextView stextstatus;

    private String memberKey, nMemberID, employeeid;
    ListView lv;
    /**
     * Id of the parent asset, from the "asset_id" extra; syncToDoData keeps only cached rows whose
     * return_description5 equals it, and the list is loaded only when it is neither null nor
     * empty.
     */
    private String parent_id;

    ArrayList<String> stringArrayList;
    ArrayList<String> stringClassArrayList;
    ArrayList<String> stringLocationArrayList;
    ArrayList<String> stringTownsCodeArrayList;

    public String tempTasks;

    /**
     * Rebuilt from scratch on each successful syncToDoData parse; adapter stays null until the
     * first bind, which is why the search watcher checks it.
     */
    private ArrayList<JazzArtist> mArtists;
    private JazzAdapter adapter;
    private EditText inputSearch;

    SwipeRefreshLayout swipeLayout;

    @Override
    public void onRefresh(){
        // The spinner is stopped at once rather than when the reload ends; the reload itself runs
        // in the background through checkInternetConnection.
        swipeLayout.setRefreshing(false);
        // syncToDoData counts the rows last inspected today when it rebuilds the list. The count
        // is reset here and in onCreate before the list is reloaded.
        noofchildsinspected = 0;
        checkInternetConnection();
    }


    @Override
    public void onBackPressed(){
        // super.onBackPressed is not called; the count is sent back as a string with RESULT_OK and
        // the activity finishes, exactly as the home button does.
        Intent returnInfo = new Intent();
        returnInfo.putExtra("childs_inspected", Integer.toString(noofchildsinspected));
        setResult(RESULT_OK,returnInfo);
        finish();
    }

    /**
     * Called from pm_child_asset_sync.onPostExecute once the cache has been updated, so the list
     * is redrawn from whatever PM_CHILD_ASSETS now holds.
     */
    private void getChildAssets(){
        if ((!"".equals(parent_id) && parent_id != null)) {
            new syncToDoData(getBaseContext()).execute();
        }
    }

    /**
     * Rows in the current list whose last inspected date equals today's date as MM/dd/yyyy; zero
     * until the first list build.
     */
    private int noofchildsinspected;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.asset_list);

        noofchildsinspected = 0;
        // This must follow setContentView, because checkInternetConnection looks up the message
        // box views. The sync it starts finishes on the main thread only after onCreate returns,
        // so parent_id has been read from the extras by the time getChildAssets checks it.
        checkInternetConnection();

        swipeLayout = (SwipeRefreshLayout)findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        // The refresh indicator cycles through these four colours while it is shown.
        swipeLayout.setColorScheme(android.R.color.holo_green_light,
                android.R.color.holo_blue_bright,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        ActivityCompat.invalidateOptionsMenu(this);

        SharedPreferences membershipSharedPreferences = getSharedPreferences("login_data", Context.MODE_PRIVATE);

        nMemberID = membershipSharedPreferences.getString("memberID", null);
        memberKey = membershipSharedPreferences.getString("memberKey", null);
        employeeid = membershipSharedPreferences.getString("employeeID", null);

        // getSupportActionBar returns null when the activity's theme provides no action bar, so
        // the two calls below need a theme that has one.
        actionBar = getSupportActionBar();

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        final Spinner layerSpinner    = (Spinner) findViewById(R.id.layerSpinner);

        final Spinner locationSpinner      = (Spinner) findViewById(R.id.locationSpinner);
        final Spinner classSpinner  = (Spinner) findViewById(R.id.classSpinner);

       Button mapButton    = (Button) findViewById(R.id.btn_mapview);
       Button listViewButton    = (Button) findViewById(R.id.btn_pmlist);
        Button gisMapButton = (Button) findViewById(R.id.btn_pmmap);

         // The asset_list layout carries map buttons and filter spinners; all are hidden here so
         // only the search box and the list remain.
         gisMapButton.setVisibility(View.GONE);
         listViewButton.setVisibility(View.GONE);

        mapButton.setVisibility(View.GONE);


        layerSpinner.setVisibility(View.GONE);
        locationSpinner.setVisibility(View.GONE);
        classSpinner.setVisibility(View.GONE);

        Bundle extras = getIntent().getExtras();

        // Without extras parent_id stays null, no list is ever loaded, and the title below shows
        // "null" after "WO#: ".
        if (extras != null) {
            parent_id = extras.getString("asset_id");
            lWOID = extras.getString("wo_id");
            lTaskID = extras.getString("task_id");
            lRecID = extras.getString("wo_rec_id");
            lCrewName = extras.getString("crew_name");
            if (!"".equals(parent_id) && parent_id != null) {
                // Draws the list from the cached PM_CHILD_ASSETS straight away; it is drawn again
                // when the server sync started above completes.
                new syncToDoData(getBaseContext()).execute();
            }
        }

        actionBar.setTitle("   Child Assets WO#: "+ lWOID);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        lv = (ListView) findViewById(android.R.id.list);

        // adapter.getItem works on the adapter's current, possibly filtered, contents, so after a
        // search the tapped position still maps to the asset shown in that row.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View vw, int position, long id)
            {
                String tempAssetID = adapter.getItem(position).assetid;
                String tempTitle = adapter.getItem(position).assetdesc;
                String tempAssetCode = adapter.getItem(position).assetcode;
                String tempAssetClassID = adapter.getItem(position).assetclassid;

                String alertTitle = "Actions | "+ tempTitle;

                // Work order, task, record and crew values are those of the whole screen, while
                // the title, code, id and class come from the tapped row.
                alertDialogAssetActions(mContext, alertTitle, lWOID,tempTitle,tempAssetCode,lTaskID,lRecID,tempAssetID,lCrewName,tempAssetClassID);
            }
        });


        inputSearch = (EditText) findViewById(R.id.inputSearch);

        // ArrayAdapter's filter matches against each item's toString, which is the asset
        // description, keeping items whose text or any space-separated word starts with the typed
        // text, ignoring case.
        inputSearch.addTextChangedListener(new TextWatcher(){

            @Override
            public void afterTextChanged(Editable arg0) {
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                          int arg3) {

            }

            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2,
                                      int arg3) {
                // Typing before the first list is bound does nothing, since no adapter exists yet.
                if (adapter != null) {
                    adapter.getFilter().filter(cs);
                }
            }

        });

    }

    /**
     * The dialog is built on this activity rather than on the passed context; it cannot be
     * cancelled, and its only button closes it.
     */
    public void alertDialogInvalidConfigurationTasks(Context mContext, String alertTitle, String alertMessage){
        AlertDialog.Builder  builder = new AlertDialog.Builder(this);

        builder.setTitle(alertTitle);
        builder.setMessage(alertMessage)
                .setCancelable(false)
                .setNegativeButton("Sort More", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Same form as alertDialogInvalidConfigurationTasks, with a "Go Back" button that only closes
     * the dialog.
     */
    public void alertDialogMsg(Context mContext, String alertTitle, String alertMessage){
        AlertDialog.Builder  builder = new AlertDialog.Builder(this);

        builder.setTitle(alertTitle);
        builder.setMessage(alertMessage)
                .setCancelable(false)
                .setNegativeButton("Go Back", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Set each time the actions dialog opens; publicAssetID is what the photo flow uses to name
     * the next picture after a TAKE_IMAGE result.
     */
    private String publicWOID;
    private String publicAssetID;
    /**
     * Holds the most recent actions dialog so the Inspection button's listener can dismiss it.
     */
    AlertDialog alertDialog;

    /**
     * Inflates the shared inspection-actions popup, hides its child-assets and work-order buttons,
     * and leaves Inspection and Cancel as the choices.
     */
    public void alertDialogAssetActions(Context mContext, String alertTitle, String woid, String description, String assetcode,
                                        String taskid, String recid, String assetid, String crewname, String assetClass){
        AlertDialog.Builder  builder = new AlertDialog.Builder(this);

        publicWOID = woid;
        publicAssetID = assetid;

        LayoutInflater inflater = LayoutInflater.from(this);
        View viewPopup = inflater.inflate(R.layout.popup_inspection_actions, null);

        Button txtTaskNo = (Button) viewPopup.findViewById(R.id.btnChildAssets);
        txtTaskNo.setVisibility(View.GONE);

        Button txtwoid = (Button) viewPopup.findViewById(R.id.btnWorkOrder);

        txtwoid.setVisibility(View.GONE);

        Button btnInspection = (Button) viewPopup.findViewById(R.id.btnInspection);

        btnInspection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // member_url comes from membership_data, while the login values are read from
                // login_data; only memberurl and assetcode go into the request below.
                SharedPreferences membershipSharedPreferences = getSharedPreferences("membership_data", Context.MODE_PRIVATE);
                String memberurl = membershipSharedPreferences.getString("member_url", null);

                SharedPreferences loginSharedPreferences = getSharedPreferences("login_data", Context.MODE_PRIVATE);
                String nUserCode = loginSharedPreferences.getString("userCode", null);
                String nUserMemberID = loginSharedPreferences.getString("memberID", null);
                String nMemberUserID = loginSharedPreferences.getString("employeeID", null);
                String nUserPersonName = loginSharedPreferences.getString("userName", null);

                Intent msg_work_order = new Intent(getApplicationContext(), hwmPopupWebView.class);

                Bundle b = new Bundle();
                b.putString("dashboard_mode", "CHILD");
                // The web view gets the mode "CHILD" and the asset_inspection.asp page address for
                // the tapped asset code, appended directly to the member URL.
                b.putString("requested_job_cost_url",  memberurl + "hwmCMMS/asset_inspection.asp?assetcode=" + assetcode );
                msg_work_order.putExtras(b);

                // Started for LOG_INSPECTION so that onActivityResult resyncs the list when the
                // web view closes, picking up new inspection dates and the count.
                startActivityForResult(msg_work_order, LOG_INSPECTION);
                alertDialog.dismiss();
            }
        });

        builder.setMessage(alertTitle)
                .setView(viewPopup)
                .setCancelable(false)
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                dialog.cancel();
                            }
                        });
        alertDialog = builder.create();
        alertDialog.show();
    }


    /**
     * Request codes that onActivityResult switches on; imageUri keeps the content URI of the file
     * handed to the camera last.
     */
    private static final int TAKE_IMAGE = 1;
    private static final int LOG_INSPECTION = 2;
    private Uri imageUri;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case TAKE_IMAGE:
                if (resultCode == RESULT_OK) {
                    alertDialogJobSuccess(mContext, "Picture information sent successfully. Remember to unload all your images for this device taken to the specified folder.",publicAssetID);
                }
                break;

            case LOG_INSPECTION:
                checkInternetConnection();
                break;
        }
    }

    /**
     * Each "Take another Pic" tap starts the camera with TAKE_IMAGE, and a successful return shows
     * this dialog again, so photos can be taken one after another until Cancel.
     */
    public void alertDialogJobSuccess(Context mContext, String alertMessage, final String AssetID){
        AlertDialog.Builder  builder = new AlertDialog.Builder(this);

        builder.setMessage(alertMessage)
                .setCancelable(false)
                .setPositiveButton("Take another Pic", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
                        String timeStamp = simpleDateFormat.format(new Date());
                        // For asset id "A17" at 14:05:09 the name is "IMG_A17_" followed by the
                        // yyyyMMdd date and "_140509.jpg", so two shots in the same second would
                        // share a name.
                        String imageFileName = "IMG_" + AssetID + "_" + timeStamp + ".jpg";
                        // Photos go into the "HiperWeb Assets" folder at the root of external
                        // storage, created first if it is not already a directory.
                        File assetImageFolder = new File(Environment.getExternalStorageDirectory() + "/HiperWeb Assets/");
                        if (!assetImageFolder.isDirectory()) {
                            assetImageFolder.mkdirs();
                        }
                        File imageFileWithPath = new File(assetImageFolder, imageFileName);
                        String imageURL = imageFileWithPath.getAbsolutePath();
                        // FileProvider.getUriForFile throws IllegalArgumentException unless this
                        // authority belongs to a declared provider whose paths cover the folder
                        // above.
                        imageUri = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".profileimage.fileprovider", imageFileWithPath);

                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // EXTRA_OUTPUT tells the camera app to write the full image to imageUri;
                        // FileName and AssetID are extra keys set alongside it.
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                        intent.putExtra("FileName",imageFileName);
                        intent.putExtra("AssetID",AssetID);

                        MediaScannerConnection.scanFile(getBaseContext(), new String[] {imageURL}, null,
                                new MediaScannerConnection.OnScanCompletedListener()
                                {
                                    public void onScanCompleted(String path, Uri uri) {

                                    }
                                });

                        // The result comes back to onActivityResult under TAKE_IMAGE.
                        startActivityForResult(intent, TAKE_IMAGE);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    public void getMapView(View v){
        // Opens hwmMapActivity without passing it any extras.
        startActivity(new Intent(mContext, hwmMapActivity.class));
    }

    ActionBar actionBar;

    SubMenu subMenu1;

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        Boolean larefresh = false;
        // Handle item selection
        switch (item.getItemId())
        {
            case R.id.addasset:
                // The addasset item opens the PendingSubmissions screen.
                Intent pendingSubmission = new Intent(mContext, PendingSubmissions.class);

                startActivity(pendingSubmission);
                return true;

            case android.R.id.home:
                // Matches onBackPressed so the caller gets the count whichever way the user
                // leaves.
                Intent returnInfo = new Intent();
                returnInfo.putExtra("childs_inspected", Integer.toString(noofchildsinspected));
                setResult(RESULT_OK,returnInfo);
                finish();

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Offline, the message box slides down with "No Connection Detected" and no request is made,
     * so the current list stays. Online, the box slides up out of view and pm_child_asset_sync
     * starts.
     */
    private void checkInternetConnection(){
                    /**************** message Box Animation ************/
        Animation slideDownAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slidedown);
        Animation slideUpAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slideup);

        final LinearLayout llMessageBox = (LinearLayout) findViewById(R.id.llMessageBox);
        TextView messageText  = (TextView)findViewById(R.id.txtMessage);

        if(!Utils.isOnline(mContext)) {
            messageText.setText("No Connection Detected");
            llMessageBox.startAnimation(slideDownAnimation);
        }else{
            llMessageBox.startAnimation(slideUpAnimation);
            new pm_child_asset_sync(getBaseContext()).execute();
        }



        // Fill-after and the listeners are set after startAnimation, which is still in time
        // because the animation only begins on the next drawn frame of this same main thread. On
        // end, the box is left visible after sliding down and gone after sliding up.
        slideDownAnimation.setFillAfter(true);
        slideDownAnimation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                llMessageBox.setVisibility(View.VISIBLE);
            }
        });


        slideUpAnimation.setFillAfter(true);
        slideUpAnimation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                llMessageBox.setVisibility(View.GONE);
            }
        });

    }

    /**
     * Fetches the child asset list from the member web service and caches it; doInBackground
     * returns the raw response body, or "" when nothing was read.
     */
    public class pm_child_asset_sync extends AsyncTask<String, Void, String> {

        String results;


        public pm_child_asset_sync(Context mContext) {
            // Note assignment
            PMChildActivities.this.mContext = mContext;

        }

        @Override
        protected void onPreExecute() {


        }

        @Override
        protected String doInBackground(String... args) {

            SharedPreferences membershipSharedPreferences = getSharedPreferences("login_data", Context.MODE_PRIVATE);

            String memberkey =  membershipSharedPreferences.getString("memberKey", null);
            String nUserCode = membershipSharedPreferences.getString("userCode", null);

            SharedPreferences get_membership_url = PMChildActivities.this.getSharedPreferences("membership_data", Context.MODE_PRIVATE);
            String  memberurl = get_membership_url.getString("member_url_web_services", null);

            // Sent as a flat JSON object with member_request "pm_child_assets" and empty
            // rec_source and town_code. org.json's put removes a key whose value is null, so a
            // missing memberKey or userCode is left out of the body entirely.
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("member_key", memberkey));
            params.add(new BasicNameValuePair("member_request", "pm_child_assets"));
            params.add(new BasicNameValuePair("user_code", nUserCode));
            params.add(new BasicNameValuePair("rec_source", ""));
            params.add(new BasicNameValuePair("town_code", ""));

            String data = "";

            HttpClient httpclient;
            HttpPost httppost;

            httpclient = new DefaultHttpClient();
            // The 15000 ms limit applies to opening the connection.
            HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 15000); //Timeout Limit
            HttpResponse response;

            JSONObject json = new JSONObject();

            try {
                // The endpoint is member_url_web_services from membership_data followed by the
                // service path.
                httppost = new HttpPost(memberurl + "hwServices/CISService.svc/MemberDataA");

                for (NameValuePair nameValuePair : params)
                {
                    json.put(nameValuePair.getName(), nameValuePair.getValue());
                }

                httppost.setEntity( new StringEntity( json.toString(  ) ) );
                httppost.setHeader("Accept", "application/json");
                httppost.setHeader("Content-type", "application/json");

                response = httpclient.execute(httppost);
                HttpEntity entity = response.getEntity();
                // Without an entity, and in each catch below, data stays "", which onPostExecute
                // treats as a failed request.
                if (entity != null) {
                    InputStream instream = entity.getContent();
                    data = RestClient.convertStreamToString(instream);


                }
            } catch (JSONException e) {
                Log.e(TAG, "JSON parse error: " + e.toString());

            } catch (UnsupportedEncodingException e) {
            } catch (ClientProtocolException e) {
            } catch (IOException e) {

                Log.e(TAG, "HttpPost error: " + e.toString());
            }

            return data;


        }

        @Override
        protected void onPostExecute(String result) {
            SharedPreferences loginData = getSharedPreferences("login_data", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = loginData.edit();
            // The old cache is dropped and the new response written under the same key in
            // login_data. After a failed request the response is "", so the previous cache is
            // kept and the list is rebuilt from it.
            if (!"".equals(result)) {
                editor.remove("PM_CHILD_ASSETS");
                editor.commit();

                editor.putString("PM_CHILD_ASSETS", result);
                editor.commit();
            }

            // Runs whether or not the request succeeded, so the list is always rebuilt from the
            // cache, old or new.
            getChildAssets();

        }

    }

    /**
     * Reads the cached PM_CHILD_ASSETS on a background thread, then parses it and rebuilds the
     * list on the main thread.
     */
    public class syncToDoData extends AsyncTask<String, Void, String> {

        String results;

        ProgressDialog progressDialog;

        public syncToDoData(Context mContext) {
            // Note assignment
            PMChildActivities.this.mContext = mContext;

        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... args) {

            SharedPreferences transactionRequest = getSharedPreferences("login_data", Context.MODE_PRIVATE);
            // Null when nothing has ever been cached; onPostExecute then parses {'MyPm':null},
            // getJSONArray throws, and the error toast is shown.
            results = transactionRequest.getString("PM_CHILD_ASSETS", null);



            return results;
        }

        @Override
        protected void onPostExecute(String result) {
            try {

                // The cached text must be a JSON array; wrapping it under the key MyPm lets it be
                // parsed as an object and read back as one array.
                JSONObject json = new JSONObject("{'MyPm':" + result + "}");

                JSONArray itemArrays = json.getJSONArray("MyPm");

                mArtists = new ArrayList<JazzArtist>();

                String assetID;
                String assetCode;
                String assetDesc;
                String assetClass;
                String assetClassID;
                String parentAssetID;
                String lastInspectedDate;
                String parentAssetDesc;

                noofchildsinspected = 0;
                // A row counts as inspected today only when return_description6 equals this text
                // exactly, so a value with a time part or without leading zeros never matches.
                String toDate = new SimpleDateFormat("MM/dd/yyyy").format(new Date());

                // getString throws if any row lacks one of these keys. The loop then stops, the
                // list view keeps its previous adapter, and noofchildsinspected keeps the partial
                // count reached so far.
                for (int i = 0; i < itemArrays.length() ; i++) {
                    assetDesc = itemArrays.getJSONObject(i).getString("return_description");
                    assetID = itemArrays.getJSONObject(i).getString("return_code");
                    assetCode = itemArrays.getJSONObject(i).getString("return_description2");
                    assetClass = itemArrays.getJSONObject(i).getString("return_description3");
                    assetClassID = itemArrays.getJSONObject(i).getString("return_description4");
                    parentAssetID = itemArrays.getJSONObject(i).getString("return_description5");
                    lastInspectedDate = itemArrays.getJSONObject(i).getString("return_description6");
                    parentAssetDesc = itemArrays.getJSONObject(i).getString("return_description7");

                    // For parent_id "500", a row whose return_description5 is "500" is listed and
                    // one with "501" is skipped.
                    if(parent_id.equals(parentAssetID)) {
                        JazzArtist myArtist = new JazzArtist();

                        myArtist.assetid = assetID;
                        myArtist.assetcode = assetCode;
                        myArtist.assetdesc = assetDesc;
                        myArtist.assetclass = assetClass;
                        myArtist.assetclassid = assetClassID;
                        myArtist.parentassetid = parentAssetID;
                        myArtist.lastinspecteddate = lastInspectedDate;
                        myArtist.parentassetdesc = parentAssetDesc;

                        mArtists.add(myArtist);

                        // This is the same date test getView uses for the check mark, so the count
                        // equals the number of checked rows in the unfiltered list.
                        if (toDate.equals(lastInspectedDate)) {
                            noofchildsinspected = noofchildsinspected + 1;
                        }
                    }
                }

                // Bind to our new adapter
                adapter = new JazzAdapter(mArtists);

                lv.setAdapter(adapter);


            } catch (JSONException e) {
                Toast.makeText(mContext, "Result from HiperWeb was unexpected: " + e.toString(), Toast.LENGTH_LONG).show();

            }


        }

    }

    /**
     * One row of the list, filled from the return_* fields of a cached row; toString supplies the
     * description that ArrayAdapter shows in artist_name_textview and that the search filter
     * matches.
     */
    public class JazzArtist {
        public String assetcode;
        public String assetdesc;
        public String assetclass;
        public String assetclassid;
        public String assetid;
        public String parentassetid;
        public String lastinspecteddate;
        public String parentassetdesc;

        @Override
        public String toString() {
            return assetdesc;
        }

    }

    public class JazzAdapter extends ArrayAdapter<JazzArtist> {

        public JazzAdapter(List<JazzArtist> jazzArtistList) {
            // The superclass inflates assets_list_item and sets each item's description into
            // artist_name_textview; getView then fills the remaining fields.
            super(PMChildActivities.this, R.layout.assets_list_item, R.id.artist_name_textview, jazzArtistList);
        }

        @SuppressWarnings("unused")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // super.getView inflates a new row when convertView is null and otherwise returns
            // convertView, so vw differing from convertView marks a fresh row, which gets its
            // holder created once and stored as its tag.
            View vw = super.getView(position, convertView, parent);
            String assetcode = getItem(position).assetcode;
            String assetid = getItem(position).assetid;
            String lastinspecteddate = getItem(position).lastinspecteddate;
            String parentassetdesc = getItem(position).parentassetdesc;

            SimpleDateFormat dfDate  = new SimpleDateFormat("MM/dd/yyyy");

            String toDate = dfDate.format(new Date());

            if (vw != convertView) {
                if (vw != null) {
                    ViewHolder viewHolder = new ViewHolder();
                    viewHolder.tasksView = (TextView) vw.findViewById(R.id.artist_albums_textview);
                    viewHolder.todoidView = (TextView) vw.findViewById(R.id.txtToDoID);

                    if("".equals(assetid)) {
                        viewHolder.todoidView.setVisibility(View.GONE);
                    }else{
                        viewHolder.todoidView.setVisibility(View.VISIBLE);
                    }

                    viewHolder.tvfacility = (TextView) vw.findViewById(R.id.txtfacilityname);
                    viewHolder.tvparentassetdesc = (TextView) vw.findViewById(R.id.txtparentname);
                    viewHolder.tvLastInspectedDate = (TextView) vw.findViewById(R.id.txtlastedinspecteddate);
                    viewHolder.llStatusBar = (LinearLayout) vw.findViewById(R.id.llStatus);
                    viewHolder.stextstatus = (TextView) vw.findViewById(R.id.txtstatus);
                    vw.setTag(viewHolder);
                }


            }

            // Recycled rows already carry the holder set when they were first inflated.
            ViewHolder holder = (ViewHolder) vw.getTag();

            // The facility line is hidden on every row of this screen.
            holder.tvfacility.setVisibility(View.GONE);


            holder.tasksView.setText(assetcode);

            // The id text is only set when the asset id is non-empty.
            if(!"".equals(assetid)) {
                holder.todoidView.setText(assetid);
            }

            if("".equals(parentassetdesc)) {
                holder.tvparentassetdesc.setVisibility(View.GONE);
            }else{
                holder.tvparentassetdesc.setVisibility(View.VISIBLE);
            }

            // org.json's getString returns the text "null" for a JSON null, so both that text and
            // an empty string hide the last-inspected line.
            if("".equals(lastinspecteddate)  || "null".equals(lastinspecteddate)) {
                holder.tvLastInspectedDate.setVisibility(View.GONE);
            }else{
                holder.tvLastInspectedDate.setVisibility(View.VISIBLE);
            }

            holder.tvparentassetdesc.setText("Parent: " + parentassetdesc);
            holder.tvLastInspectedDate.setText("Last Inspected: " + lastinspecteddate);

            // Rows last inspected today show the status bar with a check icon on the right; other
            // rows hide it and clear the icon, so a recycled row never keeps a stale check.
            if(toDate.equals(lastinspecteddate))
            {
                holder.llStatusBar.setVisibility(View.VISIBLE);
                holder.stextstatus.setVisibility(View.VISIBLE);
                holder.stextstatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check, 0);
            }
            else{
                holder.llStatusBar.setVisibility(View.GONE);
                holder.stextstatus.setVisibility(View.GONE);
                holder.stextstatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }

            return (vw);
        }



    }

    /**
     * Caches a row's child views after inflation, so reused rows skip the findViewById lookups.
     */
    public class ViewHolder {
        public TextView todoidView;
        public TextView tasksView;
        public TextView tvfacility;
        public TextView tvparentassetdesc;
        public TextView tvLastInspectedDate;
        public LinearLayout llStatusBar;
        public TextView stextstatus;
    }
}
