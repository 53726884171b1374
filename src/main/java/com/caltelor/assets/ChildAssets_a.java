/*
 * Shows the child assets of one parent asset in a pull-to-refresh list and offers actions for each
 * one. The parent comes from the launching intent's extras; if it is set, onCreate loads the list
 * at once. When the device is online, the connectivity check also runs a member-data request, and
 * once that request finishes it loads the list again through getChildAssets. The list load posts
 * to an asset service and keeps only entries whose parent_id matches the parent. Tapping a row
 * opens an action dialog whose buttons launch other screens. A count of rows showing today's
 * inspection date is kept while rows are bound and is returned to the caller when the screen is
 * left.
 */
package com.caltelor.assets;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.core.content.FileProvider;

import com.caltelor.assets.caltelor.CaltelorClassSearch;
import com.caltelor.assets.barcode.ScanNewBarcode;
import com.caltelor.assets.map.hwmMapActivity;
import com.caltelor.assets.upload.UploadActivity;
import com.caltelor.assets.util.RestClient;
import com.caltelor.assets.util.Utils;
import com.caltelor.assets.workorders.WorkOrder_New;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;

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
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own swipe listener, so a pull-to-refresh arrives in onRefresh. State shared by the
 * UI callbacks, the two inner AsyncTask classes and the adapter lives in the fields below.
 */
public class ChildAssets_a extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = "HiperWeb";
    /**
     * Starts as this activity but is replaced by the base context whenever either inner task is
     * constructed. Later uses, such as the parse-error Toast and the map Intent, therefore run
     * against the base context, while the dialog builders use this activity directly.
     */
    Context mContext = this;

    private JazzAdapter adapter;
    ListView lv;

    private EditText inputSearch;
    /**
     * Rebuilt from scratch by each successful syncToDoData completion and wrapped by a new adapter
     * each time.
     */
    private ArrayList<JazzArtist> mArtists;

    /**
     * Target of the most recent camera capture, set just before the capture intent is started.
     */
    private Uri imageUri;

    /**
     * Reset to zero in onCreate and onRefresh and raised by the adapter while it binds rows. The
     * caller receives it as a decimal string in the childs_inspected extra.
     */
    private int noofchildsinspected;

    private Button btnAddComponent;

    private String lTaskID, lWOID, lRecID, lCrewName;
    private String memberKey, nMemberID, employeeid;
    /**
     * Read from the launching intent's extras. parent_id must be non-null and non-empty for a list
     * load to start, and it is the value that fetched entries are matched against.
     */
    private String parent_id, asset_class_id, asset_id, interface_asset_class_id, asset_desc;
    /**
     * publicAssetID remembers the asset of the last action dialog, so a camera result arriving
     * later can be tied back to it.
     */
    private String publicWOID, publicAssetID;

    /**
     * Request code whose result triggers a new connectivity check and, when online, a list reload.
     */
    private static final int LOG_INSPECTION = 2;

    ActionBar actionBar;

    AlertDialog alertDialog;

    LinearLayout llStatusBar;

    TextView stextstatus;

    SubMenu subMenu1;

    public String tempTasks;

    private GoogleApiClient client2;

    /**
     * Request code for camera captures. An OK result under this code reopens the picture dialog
     * for publicAssetID.
     */
    private static final int TAKE_IMAGE = 1;


    SwipeRefreshLayout swipeLayout;

    @Override
    public void onRefresh() {
        // The spinner stops at once rather than when the reload ends. The count restarts at zero
        // because the reload rebinds the rows, and binding counts them again.
        swipeLayout.setRefreshing(false);
        noofchildsinspected = 0;
        checkInternetConnection();
    }

    @Override
    public void onBackPressed() {

        // Hands the inspected-row count back as a string extra with RESULT_OK. The home button in
        // onOptionsItemSelected does the same, so both ways out return identical data.
        Intent data = new Intent();
        data.putExtra("childs_inspected", Integer.toString(noofchildsinspected));
        setResult(RESULT_OK, data);

        finish();
    }

    /**
     * Starts a list load only when the parent id is set. This is the last step of every
     * pm_child_asset_sync, so each online refresh ends here.
     */
    private void getChildAssets(){

        if (!"".equals(this.parent_id) && this.parent_id != null) {

            new syncToDoData(getBaseContext()).execute();

        }

    }

    /**
     * Order matters: the layout has to be in place before checkInternetConnection looks up the
     * message box views. A pm_child_asset_sync started by that check reports back on the main
     * thread after onCreate returns, by which time parent_id has been read from the extras.
     */
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.child_asset_list);

        noofchildsinspected = 0;

        checkInternetConnection();

        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorScheme(android.R.color.holo_green_light,
                android.R.color.holo_blue_bright,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        ActivityCompat.invalidateOptionsMenu(this);

        // These login values are kept in fields. Both background tasks read the same preferences
        // file again on their own when they run.
        SharedPreferences settings = getSharedPreferences("login_data", 0);
        nMemberID = settings.getString("memberID", null);
        memberKey = settings.getString("memberKey", null);
        employeeid = settings.getString("employeeID", null);

        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        Bundle extras = getIntent().getExtras();

        if (extras != null) {

            this.parent_id = extras.getString("parent_asset_id");
            this.asset_class_id = extras.getString("asset_class_id");
            this.asset_id = extras.getString("asset_id");
            this.interface_asset_class_id = extras.getString("interface_asset_class_id");

            this.asset_desc = extras.getString("asset_desc");

            // With a parent id present, the list loads right away, whether or not the connectivity
            // check above found a connection.
            if (!"".equals(this.parent_id) && this.parent_id != null) {

                new syncToDoData(getBaseContext()).execute();

            }

        }

        // Without extras, asset_desc stays null and the title reads "Parent Asset: null", because
        // Java string concatenation turns null into that text.
        actionBar.setTitle("Parent Asset: " + this.asset_desc);

        btnAddComponent = (Button) findViewById(R.id.btnAddComponent);

        // Opens the class search to add a component under the current parent. The parent id is
        // sent as both parent_asset_id and asset_id.
        btnAddComponent.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                String member_url = getSharedPreferences("membership_data", 0).getString("member_url", null);
                String crew_id = getSharedPreferences("login_data", 0).getString("crew_id", null);

                Intent myIntent = new Intent(ChildAssets_a.this, CaltelorClassSearch.class);

                Bundle bundle = new Bundle();
                bundle.putString("asset_class_id", asset_class_id);
                bundle.putString("interface_asset_class_id", interface_asset_class_id);
                bundle.putString("parent_asset_id", parent_id);
                bundle.putString("asset_id", parent_id);
                bundle.putString("asset_desc", asset_desc);

                myIntent.putExtras(bundle);
                startActivity(myIntent);

            }
        });

        // The layout's list view has the framework id android.R.id.list.
        lv = (ListView) findViewById(android.R.id.list);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int position, long arg3)
            {

                    // Values are read from the current adapter at the tapped position. Rows exist
                    // only after a load has set an adapter, so the adapter is present whenever
                    // this runs.
                    final String _childAssetID = adapter.getItem(position).assetid;

                    final String _assetDesc = adapter.getItem(position).assetdesc;
                    final String _assetCode = adapter.getItem(position).assetcode;
                    final String _assetClassID = adapter.getItem(position).assetclassid;
                    final String _InterfaceAssetClassID = adapter.getItem(position).interfaceassetclassid;

                    String alertMsg = "Actions | " + _assetDesc;

                    alertDialogAssetActions(mContext, alertMsg, lWOID , _assetDesc, _assetCode, lTaskID, lRecID, _childAssetID, lCrewName, _assetClassID, _InterfaceAssetClassID);

            }

        });

        // Client used only for the app-indexing calls in onStart and onStop.
        client2 = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();

    }

    /**
     * Describes this screen as a completed view action for the app-indexing API. A new Action is
     * built on each call, for both start and end.
     */
    public Action getIndexApiAction() {
        Thing object = new Thing.Builder()
                .setName("ChildAssets_a Page")
                .setUrl(Uri.parse("http://[ENTER-YOUR-URL-HERE]"))
                .build();
        return new Action.Builder(Action.TYPE_VIEW)
                .setObject(object)
                .setActionStatus(Action.STATUS_TYPE_COMPLETED)
                .build();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The client is connected before the indexing view starts, and in onStop the view is ended
        // before the client disconnects.
        client2.connect();
        AppIndex.AppIndexApi.start(client2, getIndexApiAction());

    }

    @Override
    public void onStop() {
        super.onStop();
        AppIndex.AppIndexApi.end(client2, getIndexApiAction());

        client2.disconnect();

    }

    /**
     * Shows a non-cancelable dialog whose only button closes it. The context argument is not used:
     * the builder is bound to this activity and uses the Material light alert theme on API 21 and
     * above.
     */
    public void alertDialogInvalidConfigurationTasks(Context context, String strAlertTitle, String message){

        AlertDialog.Builder alertDialogBuilder;

        if (Build.VERSION.SDK_INT >= 21) { alertDialogBuilder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert); } else { alertDialogBuilder = new AlertDialog.Builder(this); }

        alertDialogBuilder.setTitle(strAlertTitle);

        alertDialogBuilder
                .setMessage(message)
                .setCancelable(false)
                .setNegativeButton("Sort More",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {

                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it

        alertDialog.show();

    }

    /**
     * Same form as alertDialogInvalidConfigurationTasks, with the closing button labelled "Go
     * Back".
     */
    public void alertDialogMsg(Context context, String strAlertTitle, String message){

        AlertDialog.Builder alertDialogBuilder;

        if (Build.VERSION.SDK_INT >= 21) { alertDialogBuilder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert); } else { alertDialogBuilder = new AlertDialog.Builder(this); }

        alertDialogBuilder.setTitle(strAlertTitle);

        alertDialogBuilder
                .setMessage(message)
                .setCancelable(false)
                .setNegativeButton("Go Back",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {

                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it

        alertDialog.show();

    }

    /**
     * Builds the action dialog for one asset from popup_asset_actions. Every listener captures the
     * final parameters, so each button acts on the tapped asset even if the list is reloaded while
     * the dialog is open.
     */
    public void alertDialogAssetActions(final Context context, String strAlertTitle, String strJobID, final String strAssetDesc, final String strAssetCode, final String strTaskID, final String strRecID, final String strAssetID, String strCrewName, final String strAssetClassID, final String strInterfaceAssetClassID){

        AlertDialog.Builder alertDialogBuilder;

        if (Build.VERSION.SDK_INT >= 21) { alertDialogBuilder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert); } else { alertDialogBuilder = new AlertDialog.Builder(this); }

        // set page layout

        publicAssetID = strAssetID;

        LayoutInflater li = LayoutInflater.from(ChildAssets_a.this);
        View promptsView = li.inflate(R.layout.popup_asset_actions, null);

        // The btnChildAssets view is held as btnJobCost and hidden right away. btnTakeImage is
        // hidden further down, so neither button can be tapped on this screen.
        final Button btnJobCost = (Button) promptsView.findViewById(R.id.btnChildAssets);
        final Button btnInspection = (Button) promptsView.findViewById(R.id.btnInspection);
        final Button btnCreateWork = (Button) promptsView.findViewById(R.id.btnCreateWork);
        final Button btnHistory = (Button) promptsView.findViewById(R.id.btnHistory);
        final Button btnTakeImage = (Button) promptsView.findViewById(R.id.btnTakeImage);
        final Button btnUpdateCoords = (Button) promptsView.findViewById(R.id.btnAssignCoord);
        final Button btnPhotoGallery = (Button) promptsView.findViewById(R.id.btnPhotoGallery);
        final Button btnNamePlate = (Button) promptsView.findViewById(R.id.btnNameplate);
        final Button btnAssignBarcode = (Button) promptsView.findViewById(R.id.btnAssignBarcode);
        final Button btnViewChild  = (Button) promptsView.findViewById(R.id.btnViewChild);
        final Button btnAddChild  = (Button) promptsView.findViewById(R.id.btnAddChild);

        btnJobCost.setVisibility(View.GONE);

        btnInspection.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                String member_url = getSharedPreferences("membership_data", 0).getString("member_url", null);
                String crew_id = getSharedPreferences("login_data", 0).getString("crew_id", null);

                Intent myIntent = new Intent(ChildAssets_a.this, hwmPopupWebView.class);

                Bundle bundle = new Bundle();
                bundle.putString("dashboard_mode", "CHILD");
                // The page address is the member_url preference, then the page path, then the
                // asset code appended as is without URL encoding. member_url must therefore end
                // with a separator for the path to join correctly.
                bundle.putString("requested_job_cost_url", member_url + "hwmCMMS/asset_inspection.asp?assetcode=" + strAssetCode);

                myIntent.putExtras(bundle);

                // Request code 4321 matches neither branch of onActivityResult, so returning from
                // this page starts no reload.
                startActivityForResult(myIntent, 4321);

            }

        });

        btnHistory.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                String member_url = getSharedPreferences("membership_data", 0).getString("member_url", null);
                SharedPreferences login_data_settings = getSharedPreferences("login_data", 0);
                String strUserCode = login_data_settings.getString("userCode", null);
                String strMemberID = login_data_settings.getString("memberID", null);
                String strEmployeeID = login_data_settings.getString("employeeID", null);
                String strUserName = login_data_settings.getString("userName", null);

                Intent myIntent = new Intent(getApplicationContext(), hwmPopupAssetWebView.class);

                Bundle bundle = new Bundle();
                bundle.putString("dashboard_mode", "GIS");
                bundle.putString("asset_id", strAssetID);
                bundle.putString("asset_code", strAssetCode);
                bundle.putString("asset_desc", strAssetDesc);
                // Member id and employee id are read from preferences on each tap and sent with
                // the asset code as query parameters.
                bundle.putString("requested_job_cost_url", member_url + "hwmAsset/hwm_asset_view.asp?mbrID=" + strMemberID + "&empID=" + strEmployeeID + "&assetcode=" + strAssetCode);

                myIntent.putExtras(bundle);

                startActivity(myIntent);

            }

        });

        btnCreateWork.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent myIntent = new Intent(getApplicationContext(), WorkOrder_New.class);

                Bundle bundle = new Bundle();
                bundle.putString("module", "ASSET");
                bundle.putString("asset_id", strAssetID);
                bundle.putString("asset_code", strAssetCode);
                bundle.putString("asset_desc", strAssetDesc);

                myIntent.putExtras(bundle);

                // Uses request code 4321 too, so finishing the new work order leaves the list as
                // it is.
                startActivityForResult(myIntent, 4321);

            }

        });

        // The capture path is still reachable: alertDialogJobSuccess starts the camera, but only
        // from that dialog's own button.
        btnTakeImage.setVisibility(View.GONE);

        btnUpdateCoords.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Intent myIntent = new Intent(ChildAssets_a.this, hwmAssignAssetCoordinates.class);

                Bundle bundle = new Bundle();
                bundle.putString("asset_id", strAssetID);
                bundle.putString("asset_desc", strAssetDesc);
                myIntent.putExtras(bundle);

                startActivity(myIntent);

            }

        });

        btnPhotoGallery.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Gallery uploads are keyed by the asset id, passed under the wosoid extra with
                // module hpm_asset.
                Intent myIntent = new Intent(ChildAssets_a.this, UploadActivity.class);
                Bundle b = new Bundle();
                b.putString("wosoid", strAssetID);
                b.putString("module", "hpm_asset");
                myIntent.putExtras(b);
                startActivity(myIntent);

            }
        });

        btnNamePlate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Intent myIntent = new Intent(ChildAssets_a.this, hwmNamePlateData.class);

                Bundle bundle = new Bundle();
                bundle.putString("asset_class_id", strAssetClassID);
                bundle.putString("asset_id", strAssetID);
                myIntent.putExtras(bundle);

                startActivity(myIntent);

            }
        });

        btnAssignBarcode.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Intent myIntent = new Intent(ChildAssets_a.this, ScanNewBarcode.class);

                Bundle bundle = new Bundle();
                bundle.putString("asset_class_id", strAssetClassID);
                bundle.putString("asset_id", strAssetID);
                bundle.putString("asset_desc", strAssetDesc);
                myIntent.putExtras(bundle);

                startActivity(myIntent);

            }
        });

        btnViewChild.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Opens another instance of this same activity with the tapped asset as its
                // parent, so the hierarchy is walked down one level per screen.
                Intent myIntent = new Intent(ChildAssets_a.this, ChildAssets_a.class);

                Bundle bundle = new Bundle();
                bundle.putString("asset_class_id", strAssetClassID);
                bundle.putString("asset_id", strAssetID);
                bundle.putString("asset_desc", strAssetDesc);
                bundle.putString("interface_asset_class_id", strInterfaceAssetClassID);
                bundle.putString("parent_asset_id", strAssetID);
                bundle.putString("action", "ASSETS");
                myIntent.putExtras(bundle);

                // Started with startActivity, so the child screen's childs_inspected result is not
                // delivered back here.
                startActivity(myIntent);

            }
        });

        btnAddChild.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Intent myIntent = new Intent(ChildAssets_a.this, CaltelorClassSearch.class);

                Bundle bundle = new Bundle();
                bundle.putString("asset_class_id", strAssetClassID);
                bundle.putString("interface_asset_class_id", strInterfaceAssetClassID);
                bundle.putString("parent_asset_id", strAssetID);
                bundle.putString("asset_id", strAssetID);
                bundle.putString("asset_desc", strAssetDesc);
                myIntent.putExtras(bundle);

                startActivity(myIntent);

            }
        });

        // Add Child is offered only when the asset has an interface class id; a null or empty id
        // hides it.
        if ("".equals(strInterfaceAssetClassID) || strInterfaceAssetClassID == null) {

            btnAddChild.setVisibility(View.GONE);

        } else {

            btnAddChild.setVisibility(View.VISIBLE);

        }

        // The dialog cannot be closed by back or an outside touch. The action buttons don't
        // dismiss it either, so it is still open when the user returns from a launched screen, and
        // Cancel is the way to close it.
        alertDialogBuilder
                .setMessage(strAlertTitle)
                .setView(promptsView)
                .setCancelable(false)
                .setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {

                        dialog.cancel();

                    }

                });

        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it

        alertDialog.show();

    }

    /**
     * Acts only on TAKE_IMAGE and LOG_INSPECTION; any other request code, including 4321, has no
     * effect. The superclass method is not called.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == TAKE_IMAGE) {

            if (resultCode == RESULT_OK) {

                // Each OK capture reopens the picture dialog for the same asset, so pictures can
                // be taken one after another until Cancel is chosen.
                alertDialogJobSuccess(mContext, "Picture information sent successfully. Remember to unload all your images for this device taken to the specified folder." , publicAssetID);

            }

        }

        // A returning LOG_INSPECTION result goes through the same connectivity check as a swipe
        // refresh, but without resetting the count.
        if(requestCode == LOG_INSPECTION) {

            checkInternetConnection();

        }

    }

    /**
     * Asks whether to take another picture of AssetID. Choosing yes names a new file, gets a
     * content URI for it and starts the camera under TAKE_IMAGE, so a successful capture comes
     * back to this dialog.
     */
    public void alertDialogJobSuccess(Context context, String message, final String AssetID){

        AlertDialog.Builder alertDialogBuilder;

        if (Build.VERSION.SDK_INT >= 21) { alertDialogBuilder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert); } else { alertDialogBuilder = new AlertDialog.Builder(this); }

        alertDialogBuilder
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Take another Pic",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {

                        DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");

                        // The name is IMG_, the asset id, an underscore, the local time as
                        // yyyyMMdd_HHmmss, then .jpg. For asset 57 it starts IMG_57_. Two shots of
                        // one asset within the same second get the same name.
                        String fileName = "IMG_" + AssetID + "_" + dateFormat.format(new Date()) + ".jpg";

                        // Pictures go into a HiperWeb Assets folder at the root of external
                        // storage.
                        File rootFolder = new File(Environment.getExternalStorageDirectory()  + "/HiperWeb Assets/");

                        // The folder and any missing parents are created on first use; the result
                        // of mkdirs is not checked.
                        if(!rootFolder.isDirectory()) {
                            rootFolder.mkdirs();
                        }

                        File imageFile = new File(rootFolder,fileName);
                        String filePath = imageFile.getAbsolutePath();

                        // The camera receives a content URI from the FileProvider whose authority
                        // is the package name plus .profileimage.fileprovider, not a raw path.
                        // getUriForFile throws IllegalArgumentException if that provider's
                        // configured paths don't cover the folder.
                        imageUri = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".profileimage.fileprovider", imageFile);

                        Intent imageCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                        imageCaptureIntent.putExtra("FileName", fileName);
                        imageCaptureIntent.putExtra("AssetID", AssetID);

                        // Asks the media scanner to index the path now, before the camera has
                        // written the file; the completion callback does nothing.
                        MediaScannerConnection.scanFile(getBaseContext(), new String[]{filePath}, null,
                                new MediaScannerConnection.OnScanCompletedListener() {
                                    public void onScanCompleted(String path, Uri uri) {

                                    }
                                });

                        // The capture result returns to onActivityResult under TAKE_IMAGE, which
                        // reopens this dialog on RESULT_OK.
                        startActivityForResult(imageCaptureIntent, TAKE_IMAGE);

                    }

                })
                .setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {

                        dialog.cancel();

                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it

        alertDialog.show();

    }

    // ---------------------------------------------------------

    public void getMapView(View view) {
        // Opens the map screen with no extras.
        Intent intent = new Intent(mContext, hwmMapActivity.class);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Items handled here return true; all others are passed to the superclass.
        Boolean returnValue = false;
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:

                // Home behaves exactly like back: the count goes back as a string extra with
                // RESULT_OK and the screen finishes.
                Intent data = new Intent();
                data.putExtra("childs_inspected", Integer.toString(noofchildsinspected));
                setResult(RESULT_OK, data);

                finish();

                returnValue = true;
                break;
            case R.id.addasset:

                // The addasset menu item opens the pending submissions screen.
                Intent toiOfflineSubmission = new Intent(mContext, PendingSubmissions.class);
                startActivity(toiOfflineSubmission);

                returnValue = true;
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return returnValue;
    }

    // ---------------------------------------------------------

    private void checkInternetConnection() {
        Animation slideDown = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slidedown);
        Animation slideUp = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slideup);
        final LinearLayout llMessageBox = (LinearLayout) findViewById(R.id.llMessageBox);
        TextView mMessageTextView =  (TextView) findViewById(R.id.txtMessage);
        // Connectivity decides whether the refresh runs. Offline, only the message box slides into
        // view and nothing is requested. Online, the box slides away and pm_child_asset_sync
        // starts; its completion reloads the list.
        if (!Utils.isOnline(mContext)) {
            mMessageTextView.setText("No Connection Detected");
            llMessageBox.startAnimation(slideDown);
        } else {

            llMessageBox.startAnimation(slideUp);

            new pm_child_asset_sync(this.getBaseContext()).execute();

        }

        // setFillAfter keeps each animation's last frame, and the end listeners set the box's
        // visibility. As a result, the box stays shown after sliding down and is gone after
        // sliding up.
        slideDown.setFillAfter(true);
        slideDown.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}
            @Override
            public void onAnimationRepeat(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
                llMessageBox.setVisibility(View.VISIBLE);
            }
        });

        slideUp.setFillAfter(true);
        slideUp.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}
            @Override
            public void onAnimationRepeat(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {llMessageBox.setVisibility(View.GONE);}
        });
    }

    /**
     * Posts the parent id to the GetAssets service and rebuilds the list from the reply. A modal
     * spinner covers the screen from onPreExecute until onPostExecute has finished.
     */
    public class syncToDoData extends AsyncTask<String, Void, String> {
        String results;
        ProgressDialog mProgressDialog;

        public syncToDoData(Context mContext) {
            // Replaces the activity's mContext with the given context; the task keeps no reference
            // of its own.
            ChildAssets_a.this.mContext = mContext;
        }

        @Override
        protected void onPreExecute() {mProgressDialog = ProgressDialog.show(ChildAssets_a.this, "", "", true, false);
        }

        @Override
        protected String doInBackground(String... params) {

            // The member key, employee id and host are read from preferences on the background
            // thread at run time, not from the fields set in onCreate.
            SharedPreferences settings = getSharedPreferences("login_data", 0);
            String _memberKey = settings.getString("memberKey", null);
            String _employeeID = settings.getString("employeeID", null);
            SharedPreferences membership_settings = getSharedPreferences("membership_data", 0);
            String host = membership_settings.getString("member_url_web_services", null);

            String response = "";
            ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

            nameValuePairs.add(new BasicNameValuePair("member_key", _memberKey));
            nameValuePairs.add(new BasicNameValuePair("parent_id", parent_id));
            // Mode PARENTANDASSET is sent along with the parent id. onPostExecute filters the
            // reply by parent id again before listing it.
            nameValuePairs.add(new BasicNameValuePair("mode", "PARENTANDASSET"));
            nameValuePairs.add(new BasicNameValuePair("employee_id", _employeeID));

            HttpClient client = new DefaultHttpClient();
            // Only the connection timeout is set, to 15000 ms.
            HttpConnectionParams.setConnectionTimeout(client.getParams(), 15000); //Timeout Limit

            JSONObject holder = new JSONObject();

            try {

                // The service path is appended straight onto the host preference, so that value
                // must end with a slash.
                HttpPost post = new HttpPost(host + "hwServices/CISService.svc/GetAssets");

                // The name/value list is only a staging list: each pair is copied into one flat
                // JSON object, which becomes the request body.
                for (NameValuePair nameValuePair : nameValuePairs) {

                    holder.put(nameValuePair.getName(), nameValuePair.getValue());

                }

                StringEntity se;
                se = new StringEntity(holder.toString());

                post.setEntity(se);
                post.setHeader("Accept", "application/json");
                post.setHeader("Content-type", "application/json");

                // The body is read whatever the HTTP status, so an error page is passed on as the
                // response text and fails later at parsing.
                HttpResponse response1 = client.execute(post);
                HttpEntity entity = response1.getEntity();
                if (entity != null) {
                    InputStream instream = entity.getContent();
                    response = RestClient.convertStreamToString(instream);
                }

            } catch (JSONException e) {

                String msg = "JSON parse error: " + e.toString();
                Log.e(TAG, msg);

            } catch (UnsupportedEncodingException e) {



            } catch (ClientProtocolException e) {

            } catch (IOException e) {

                String msg = "HttpPost error: " + e.toString();
                Log.e(TAG, msg);

            }

            // Any caught failure leaves the response as the empty string, which onPostExecute
            // cannot parse.
            return response;
        }

        @Override
        protected void onPostExecute(String response) {

            // The reply is expected to be a bare JSON array. Wrapping it as the value of MyPm lets
            // JSONObject parse it, since org.json accepts the single-quoted key. An empty response
            // becomes {'MyPm':}, throws JSONException, shows the Toast below and leaves the old
            // list on screen.
            try {

                // Create a JSON object hierarchy from the results

                JSONObject jTasks = new JSONObject("{'MyPm':" + response + "}");
                // Create an array
                JSONArray jAsset = jTasks.getJSONArray("MyPm");

                // A fresh list replaces the old one on each successful parse. A new adapter is
                // created rather than the old one being updated.
                mArtists = new ArrayList<JazzArtist>();

                // Loop through the array items and populate the ListView

                for (int i = 0; i < jAsset.length(); i++) {

                    // These six keys are required: getString throws JSONException if any is
                    // missing, and that ends the whole load with the Toast.
                    String _assetDesc = jAsset.getJSONObject(i).getString("asset_desc");
                    String _assetID = jAsset.getJSONObject(i).getString("asset_id");
                    String _assetCode = jAsset.getJSONObject(i).getString("asset_code");
                    String _assetClassID = jAsset.getJSONObject(i).getString("asset_class_id");
                    String _parentID = jAsset.getJSONObject(i).getString("parent_id");
                    String _parentAssetDesc = jAsset.getJSONObject(i).getString("parent_asset_desc");
                    String _interfaceAssetClassID = "";
                    String _location = "";

                    // interface_asset_class_id and location are optional and stay empty when
                    // absent.
                    if (jAsset.getJSONObject(i).has("interface_asset_class_id")) { _interfaceAssetClassID = jAsset.getJSONObject(i).getString("interface_asset_class_id"); }
                    if (jAsset.getJSONObject(i).has("location")) { _location  = jAsset.getJSONObject(i).getString("location"); }


                    // Only entries whose parent_id equals this screen's parent are listed.
                    // parent_id cannot be null here, because this task starts only after a check
                    // that it is set.
                    if(parent_id.equals(_parentID)){

                        JazzArtist temp = new JazzArtist();

                        temp.assetid = _assetID;
                        temp.assetcode = _assetCode;
                        temp.assetdesc = _assetDesc;
                        // Class name and last-inspected date are left empty. With an empty date,
                        // the adapter hides the date row and takes the branch without a check
                        // mark.
                        temp.assetclass = "";
                        temp.assetclassid = _assetClassID;
                        temp.parentassetid = _parentID;
                        temp.lastinspecteddate = "";
                        temp.parentassetdesc = _parentAssetDesc;
                        temp.interfaceassetclassid = _interfaceAssetClassID;
                        temp.location = _location;

                        mArtists.add(temp);

                    }

                }

                adapter = new JazzAdapter(mArtists);
                // Setting the adapter rebinds every visible row, which runs getView and its
                // counting again.
                lv.setAdapter(adapter);

            } catch (JSONException e) {

                Toast.makeText(mContext, "Result from HiperWeb was unexpected: " + e.toString(), Toast.LENGTH_LONG).show();

            }

            // Dismissal comes after the try block, so the spinner closes both on success and on a
            // parse failure.
            mProgressDialog.dismiss();

        }
    }

    /**
     * Data for one list row. toString returns the description, which ArrayAdapter writes into
     * artist_name_textview.
     */
    public class JazzArtist {

        public String assetdesc;
        public String assetid;
        public String assetcode;
        public String assetclass;
        public String assetclassid;
        public String parentassetid;
        public String lastinspecteddate;
        public String parentassetdesc;
        public String interfaceassetclassid;
        public String location;

        @Override
        public String toString() {
            return assetdesc;
        }

    }

    /**
     * Caches a row's subviews in the row's tag, so recycled rows don't repeat the findViewById
     * lookups.
     */
    public class ViewHolder {

        public TextView tasksView;
        public TextView todoidView;
        public TextView tvLocation;
        public TextView tvfacility;
        public TextView tvLastInspectedDate;
        public TextView tvparentassetdesc;
        public TextView stextstatus;
        public LinearLayout llStatusBar;

    }

    public class JazzAdapter extends ArrayAdapter<JazzArtist> {

        public JazzAdapter(List<JazzArtist> artists) {
            // ArrayAdapter inflates assets_list_item for each row and sets artist_name_textview to
            // the item's toString, which is the asset description. getView then fills in the other
            // fields.
            super(ChildAssets_a.this, R.layout.assets_list_item, R.id.artist_name_textview, artists);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);

            final String _interfaceassetclassid = getItem(position).interfaceassetclassid;
            final String _assetcode = getItem(position).assetcode;
            final String _assetID = getItem(position).assetid;
            final String _lastinspecteddate = getItem(position).lastinspecteddate;
            final String _parentassetdesc = getItem(position).parentassetdesc;
            final String _location = getItem(position).location;

            DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
            Date date = new Date();

            // A holder is made only when the superclass inflated a new row, that is, when v
            // differs from convertView. A recycled row already carries its holder, which assumes
            // every convertView came from this adapter.
            if (v != convertView && v != null) {
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.tasksView = (TextView) v.findViewById(R.id.artist_albums_textview);
                viewHolder.todoidView = (TextView) v.findViewById(R.id.txtToDoID);

                // The id text view is filled with the asset id below but is always kept hidden.
                viewHolder.todoidView.setVisibility(View.GONE);

                viewHolder.tvLocation = (TextView) v.findViewById(R.id.txtlocationname);
                viewHolder.tvfacility = (TextView) v.findViewById(R.id.txtfacilityname);
                viewHolder.tvparentassetdesc = (TextView) v.findViewById(R.id.txtparentname);
                viewHolder.tvLastInspectedDate = (TextView) v.findViewById(R.id.txtlastedinspecteddate);
                viewHolder.llStatusBar = (LinearLayout) v.findViewById(R.id.llStatus);
                viewHolder.stextstatus = (TextView) v.findViewById(R.id.txtstatus);

                v.setTag(viewHolder);
            }

            ViewHolder holder = (ViewHolder) v.getTag();

            holder.tvfacility.setVisibility(View.GONE);

            holder.tasksView.setText("Asset Code: " + _assetcode);

            if(!"".equals(_assetID)) { holder.todoidView.setText(_assetID); }
            holder.todoidView.setVisibility(View.GONE);


            if("".equals(_parentassetdesc)) { holder.tvparentassetdesc.setVisibility(View.GONE); } else { holder.tvparentassetdesc.setVisibility(View.VISIBLE); }



            // The date row is hidden for an empty date or for the literal text null; any other
            // value shows it.
            if("".equals(_lastinspecteddate) || "null".equals(_lastinspecteddate)){ holder.tvLastInspectedDate.setVisibility(View.GONE); } else { holder.tvLastInspectedDate.setVisibility(View.VISIBLE); }

            holder.tvparentassetdesc.setText("Parent: " + _parentassetdesc);
            holder.tvLocation.setText("Location: " + _location);
            holder.tvLastInspectedDate.setText("Last Inspected: "  + _lastinspecteddate);
            holder.tvLocation.setVisibility(View.VISIBLE);

            // A row counts as inspected when its date text equals today formatted as MM/dd/yyyy; a
            // date in any other format never matches. A matching row gets the status bar with a
            // check icon, and the count rises by one each time the row is bound.
            if(dateFormat.format(date).equals(_lastinspecteddate)) {

                holder.llStatusBar.setVisibility(View.VISIBLE);
                holder.stextstatus.setVisibility(View.VISIBLE);

                holder.stextstatus.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.ic_check,0);

                noofchildsinspected = noofchildsinspected + 1;

            } else {

                holder.llStatusBar.setVisibility(View.GONE);
                holder.stextstatus.setVisibility(View.GONE);

                // The icon is cleared because a recycled row may still carry the check mark from
                // an earlier item.
                holder.stextstatus.setCompoundDrawablesWithIntrinsicBounds(0,0, 0,0);

            }

            return v;
        }

    }

    /**
     * Requests pm_child_assets data from the MemberDataA service using the member key and user
     * code. A non-empty reply is cached in login_data under PM_CHILD_ASSETS, and the list is then
     * reloaded. Unlike syncToDoData, this task shows no progress dialog.
     */
    public class pm_child_asset_sync extends AsyncTask<String, Void, String> {
        String results;

        public pm_child_asset_sync(Context mContext) {
            // Like syncToDoData, this task overwrites the activity's mContext with the context it
            // is given.
            ChildAssets_a.this.mContext = mContext;
        }

        protected String doInBackground(String... params) {

            SharedPreferences settings = getSharedPreferences("login_data", 0);
            final String member_key = settings.getString("memberKey", null);
            final String user_code = settings.getString("userCode", null);
            SharedPreferences membership_settings = getSharedPreferences("membership_data", 0);
            // The host comes from the same member_url_web_services preference that syncToDoData
            // uses, so the same trailing-slash rule applies.
            String host = membership_settings.getString("member_url_web_services", null);

            String response = "";
            ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

            nameValuePairs.add(new BasicNameValuePair("member_key", member_key));
            // rec_source and town_code are sent as empty strings.
            nameValuePairs.add(new BasicNameValuePair("member_request", "pm_child_assets"));
            nameValuePairs.add(new BasicNameValuePair("user_code", user_code));
            nameValuePairs.add(new BasicNameValuePair("rec_source", ""));
            nameValuePairs.add(new BasicNameValuePair("town_code", ""));

            HttpClient client = new DefaultHttpClient();
            HttpConnectionParams.setConnectionTimeout(client.getParams(), 15000); //Timeout Limit

            JSONObject holder = new JSONObject();

            try {

                HttpPost post = new HttpPost(host + "hwServices/CISService.svc/MemberDataA");

                for (NameValuePair nameValuePair : nameValuePairs) {

                    holder.put(nameValuePair.getName(), nameValuePair.getValue());

                }

                StringEntity se;
                se = new StringEntity(holder.toString());

                post.setEntity(se);
                post.setHeader("Accept", "application/json");
                post.setHeader("Content-type", "application/json");

                HttpResponse response1 = client.execute(post);
                HttpEntity entity = response1.getEntity();
                if (entity != null) {
                    InputStream instream = entity.getContent();
                    response = RestClient.convertStreamToString(instream);
                }

            } catch (JSONException e) {

                String msg = "JSON parse error: " + e.toString();
                Log.e(TAG, msg);

            } catch (UnsupportedEncodingException e) {

            } catch (ClientProtocolException e) {

            } catch (IOException e) {

                String msg = "HttpPost error: " + e.toString();
                Log.e(TAG, msg);

            }

            return response;

        }

        /**
         * Nothing is shown while this request runs; only syncToDoData blocks the screen with a
         * spinner.
         */
        protected void onPreExecute() {

        }

        protected void onPostExecute(String response) {

            SharedPreferences settings = getSharedPreferences("login_data", 0);
            SharedPreferences.Editor editor = settings.edit();

            // The old value is removed and committed before the new one is stored and committed,
            // so this takes two synchronous disk writes. A failed request gives "" and keeps the
            // earlier value.
            if (!"".equals(response)) {
                editor.remove("PM_CHILD_ASSETS");
                editor.commit();
                editor.putString("PM_CHILD_ASSETS", response);
                editor.commit();
            }

            // Runs whether or not the request succeeded, so even after a failed fetch the list is
            // reloaded from the GetAssets service.
            getChildAssets();

        }

    }

}
