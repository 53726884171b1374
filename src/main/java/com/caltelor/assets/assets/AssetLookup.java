/*
 * Looks up an asset from a barcode, either typed into a text field or read with a camera scanner,
 * and then offers actions on the asset it finds. On creation it asks for storage permission and
 * then camera permission, binds its views, and wires the Go and scan buttons. Tapping Go, or
 * returning from any activity started here while the barcode field holds text, runs getReading.
 * That method fetches the asset in the background, stores its id, code, description and class in
 * shared fields, and shows or hides the action buttons. The action listeners read those fields
 * when clicked, so they always act on the most recent lookup.
 */
package com.caltelor.assets.assets;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.caltelor.assets.InspectionForm;
import com.caltelor.assets.R;
import com.caltelor.assets.barcode.BarcodeCaptureActivity;
import com.caltelor.assets.hwmNamePlateData;
import com.caltelor.assets.hwmPopupWebView;
import com.caltelor.assets.tasks.GetAssetBarcode;
import com.caltelor.assets.upload.UploadActivity;
import com.caltelor.assets.workorders.WorkOrder_New;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles its own scan button through onClick. Each other button gets its own anonymous listener.
 */
public class AssetLookup extends AppCompatActivity
        implements View.OnClickListener {

    /**
     * Request code for the storage permission prompt. onRequestPermissionsResult switches on this
     * value to continue the permission chain.
     */
    private static final int MY_PERMISSIONS_REQUEST_READ_STORAGE = 34;
    private Button btnReadBarcode, btnHistory, btnEdit, btnNewWork, btnInspection, btnNamePlateData, btnUpload;
    /**
     * Overwritten by every lookup that parses successfully. The action listeners read these fields
     * only at click time, not when they are created.
     */
    private String asset_id, asset_code, asset_desc, asset_class_id;
    private LinearLayout llAssetActionContainer;
    private TextView txtBarCode, txtAssetDesc;
    private TextView barcode_value;
    private static final String TAG = "HiperWeb";

    private TextView barcodeValue;

    private ActionBar actionBar;

    /**
     * Request code passed when starting BarcodeCaptureActivity. onActivityResult compares against
     * it to pick out camera scan results.
     */
    private static final int RC_BARCODE_CAPTURE = 9001;

    public static String memberKey;
    public static String member_url_web_services;
    public static String usercode;
    String facility_id;
    String location_id;

    ArrayList<String> crewArrayList;
    ArrayList<String> leaksourceArrayList;
    ArrayList<String> stringArrayList;
    ArrayList<String> stringJobTypeArrayList;
    ArrayList<String> stringWarehouseArrayList;
    String sCrewFromSpinner;
    String sCrewID;
    String sJobTypeFromSpinner;
    String sTaskFromSpinner;
    String tempCrews;
    String tempTasks;
    private String sModule, sSoWoID, sWarehouseID;
    private Spinner spinner_job_types, spinner_tasks, spinner_warehouse;
    private LinearLayout llPartInfoSection;
    private Button submit_work;
    private EditText txtComments;

    private boolean flashStatus;

    @Override
    public void onBackPressed() {
            // Result code 2 is also returned by the action bar's up button, so the caller sees the
            // same result whichever way the user leaves.
            setResult(2);
            finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home id is the up arrow enabled in onCreate. Any other item falls through to the
        // default handling.
        if (item.getItemId() == android.R.id.home) {
            setResult(2);
            finish();

            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_asset_lookup);
        // Storage is requested first. Camera permission is only checked once storage is granted
        // or can no longer be requested, either here or in onRequestPermissionsResult.
        checkPermissionReadStorage(this, this);

        // getSupportActionBar returns the bar supplied by the activity theme. The calls below
        // assume the theme provides one.
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Asset Lookup");

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            // These extras seed the fields, but any later lookup replaces them with the server's
            // values.
            asset_id = extras.getString("asset_id");
            asset_desc= extras.getString("asset_desc");
        }

        // Only the scan and Go buttons are wired here. The action buttons stay unwired until a
        // lookup finds an asset.
        setUpBtns();
    }

    private void setUpBtns() {
        llAssetActionContainer = (LinearLayout) findViewById(R.id.llAssetActionContainer);
        txtAssetDesc = (TextView) findViewById(R.id.txtAssetDesc);
        barcode_value = (TextView) findViewById(R.id.barcode_value);
        txtBarCode = (TextView) findViewById(R.id.txtBarCode);
        btnReadBarcode = (Button) findViewById(R.id.read_barcode);
        btnHistory = (Button) findViewById(R.id.btnHistory);
        btnEdit = (Button) findViewById(R.id.btnEdit);
        btnNewWork = (Button) findViewById(R.id.btnNewWork);
        btnInspection = (Button) findViewById(R.id.btnInspection);
        btnNamePlateData = (Button)findViewById(R.id.btnNamePlateData);
        btnUpload = (Button)findViewById(R.id.btnUpload);

        // Routes the scan button to this activity's onClick, which checks the view id.
        btnReadBarcode.setOnClickListener(this);
        Button btnGo = (Button) findViewById(R.id.btnGo);
        // Go looks up exactly what is in the text field, with no trimming or emptiness check.
        btnGo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getReading();
            }
        });

    }

    /**
     * The callback runs on the thread that GetAssetBarcode delivers it to, and it updates views
     * directly.
     */
    private void getReading() {
        String barcode_input = txtBarCode.getText().toString();
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the keyboard's current state rather than forcing it hidden or
        // shown, so the result depends on whether it was already showing.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        new GetAssetBarcode(AssetLookup.this, barcode_input, new GetAssetBarcode.FragmentCallback()
        {
            @Override
            public void onTaskDone(String response)
            {
                try
                {
                    SharedPreferences.Editor prefs_edit = getSharedPreferences("login_data", MODE_PRIVATE).edit();
                    // The response is expected to be a JSON object with an "Asset" array. Only the
                    // first element is read. A missing key or an empty array throws JSONException,
                    // which the catch below handles.
                    JSONObject json_obj = new JSONObject(response);
                    JSONArray asset_array = json_obj.getJSONArray("Asset");

                    String return_code = asset_array.getJSONObject(0).getString("return_code");
                    // Fields are assigned one by one. If a later key is missing, the earlier
                    // fields keep their new values while the views stay as they were.
                    asset_id = asset_array.getJSONObject(0).getString("asset_id");
                    asset_code = asset_array.getJSONObject(0).getString("asset_code");
                    asset_desc = asset_array.getJSONObject(0).getString("asset_desc");
                    asset_class_id = asset_array.getJSONObject(0).getString("asset_class_id");

                    // The server may send a literal "null" string as well as an empty value. All
                    // three cases count as no asset: the action container is hidden so stale
                    // actions cannot run.
                    if (asset_desc == null || "null".equals(asset_desc) || "".equals(asset_desc))
                    {
                        txtAssetDesc.setText("Asset not found. Barcode not assigned.");
                        llAssetActionContainer.setVisibility(View.GONE);
                    } else {
                        llAssetActionContainer.setVisibility(View.VISIBLE);
                        txtAssetDesc.setText("Asset: " + asset_desc);

                        // Listeners are replaced on every successful lookup. Because each listener
                        // reads the outer fields, even an old listener would act on the latest
                        // asset.
                        btnHistory.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                SharedPreferences membership_data = getSharedPreferences("membership_data", MODE_PRIVATE);
                                String member_url = membership_data.getString("member_url", null);
                                SharedPreferences login_data = getSharedPreferences("login_data", MODE_PRIVATE);
                                String userCode = login_data.getString("userCode", null);
                                String memberID = login_data.getString("memberID", null);
                                String employeeID = login_data.getString("employeeID", null);
                                String userName = login_data.getString("userName", null);

                                Intent activity = new Intent(getApplicationContext(), hwmPopupWebView.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("dashboard_mode", "GIS");

                                // Builds the history page address from the stored member URL. The
                                // query carries the member and employee ids from login_data and
                                // the current asset_code, and the result is shown in the popup web
                                // view.
                                bundle.putString("requested_job_cost_url", member_url + "hwmAsset/hwm_asset_view.asp?mbrID=" + memberID + "&empID=" + employeeID + "&assetcode=" + asset_code);
                                activity.putExtras(bundle);
                                startActivity(activity);
                            }
                        });
                        // Opens the edit screen for the current asset, passing its id, code and
                        // description.
                        btnEdit.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(getApplicationContext(), AssetEditEntry.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("module", "ASSET");
                                bundle.putString("asset_id", asset_id);
                                bundle.putString("asset_code", asset_code);
                                bundle.putString("asset_desc", asset_desc);
                                intent.putExtras(bundle);
                                // Request code 4321 is not handled specially. onActivityResult
                                // passes it to super and then re-runs the lookup, so the
                                // description shown here reflects any edit. For example, after
                                // returning from editing, the stored barcode is fetched again and
                                // txtAssetDesc is refreshed.
                                startActivityForResult(intent, 4321);
                            }
                        });
                        btnNewWork.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Starts a new work order tied to the current asset. It uses the
                                // same request code as the edit screen, so the lookup is refreshed
                                // on return.
                                Intent intent = new Intent(getApplicationContext(), WorkOrder_New.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("module", "ASSET");
                                bundle.putString("asset_id", asset_id);
                                bundle.putString("asset_code", asset_code);
                                bundle.putString("asset_desc", asset_desc);
                                intent.putExtras(bundle);
                                startActivityForResult(intent, 4321);
                            }
                        });
                        btnInspection.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                SharedPreferences membership_data = getSharedPreferences("membership_data", MODE_PRIVATE);
                                String member_url = membership_data.getString("member_url", null);
                                SharedPreferences login_data = getSharedPreferences("login_data", MODE_PRIVATE);
                                // The crew id from login_data is passed under the key crew_name.
                                // Task and work order ids are sent empty because the inspection
                                // starts from an asset, not from a work order.
                                String crew_id = login_data.getString("crew_id", null);
                                Intent activity = new Intent(getApplicationContext(), InspectionForm.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("module", "ASSET");

                                bundle.putString("task_id", "");
                                bundle.putString("wo_rec_id", "");
                                bundle.putString("wo_id", "");
                                bundle.putString("asset_id", asset_id);
                                bundle.putString("asset_class_id", asset_class_id);
                                bundle.putString("crew_name", crew_id);

                                activity.putExtras(bundle);
                                startActivityForResult(activity, 4321);
                            }
                        });
                        btnUpload.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Opens the upload screen keyed by the asset id under "wosoid"
                                // with module "hpm_asset". It is started without a result, but
                                // onActivityResult is not involved, so no refresh follows.
                                Intent intent = new Intent(AssetLookup.this, UploadActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("wosoid", asset_id);
                                bundle.putString("module", "hpm_asset");
                                intent.putExtras(bundle);
                                startActivity(intent);
                            }
                        });
                        btnNamePlateData.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Passes the class id along with the asset id to the nameplate
                                // screen.
                                Intent intent = new Intent(AssetLookup.this, hwmNamePlateData.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("asset_class_id", asset_class_id);
                                bundle.putString("asset_id", asset_id);
                                intent.putExtras(bundle);
                                startActivity(intent);
                            }
                        });
                    }
                } catch (JSONException e)
                {
                    // On a parse failure the trace is printed and nothing on screen changes. The
                    // user is not told the lookup failed.
                    e.printStackTrace();
                }
            }
        }).execute();
    }

    @Override
    public void onClick(View v) {

        SharedPreferences membership_data = getSharedPreferences("membership_data", MODE_PRIVATE);
        String asset_barcode_type = membership_data.getString("DEF_BARCODE_READING", "");

        // Only the scan button reaches this method. Other ids fall through without doing anything.
        if (v.getId() == R.id.read_barcode)
        {
            // launch barcode activity.
            Intent intent = new Intent(this, BarcodeCaptureActivity.class);
            // Extras read by BarcodeCaptureActivity: autofocus on, flash off, auto-detect on.
            intent.putExtra("AutoFocus", true);
            intent.putExtra("UseFlash", false);
            intent.putExtra("AutoDetect", true);

            startActivityForResult(intent, RC_BARCODE_CAPTURE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The ZXing integrator returns a non-null result only for its own request code. Results
        // for RC_BARCODE_CAPTURE and 4321 get null here and go to the branches below.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);

        if (result != null)
        {
            // A cancelled ZXing scan leaves the text field as it was.
            if (result.getContents() == null)
            {
                Toast.makeText(this, "No Results found", Toast.LENGTH_LONG).show();
            } else
            {
                Toast.makeText(this, "Scanned: " + result.getContents(), Toast.LENGTH_LONG).show();
                String barcode_value = result.getContents();
                txtBarCode.setText(barcode_value);
            }

        } else if (requestCode == RC_BARCODE_CAPTURE)
        {
            // Failed or cancelled camera scans leave the field unchanged. Only a successful result
            // carrying data replaces it.
            if (resultCode == CommonStatusCodes.SUCCESS)
            {
                if (data != null)
                {
                    Barcode barcode = data.getParcelableExtra("Barcode");
                    Log.d(TAG, "Barcode read: " + barcode.displayValue);
                    // The raw value, not the display value that is logged, goes into the field and
                    // so is what gets looked up.
                    String barcode_value = barcode.rawValue;
                    txtBarCode.setText(barcode_value);
                } else
                {
                    Log.d(TAG, "No barcode captured, intent data is null");
                }
            }
        } else
        {
            super.onActivityResult(requestCode, resultCode, data);
        }

        // look up whatever barcode is now in the input field
        String scanResult = txtBarCode.getText().toString();
        // getText().toString() does not return null, so this check really tests for emptiness. It
        // runs after every branch, so a cancelled scan still repeats the lookup of text already in
        // the field.
        if (scanResult != null && !"".equals(scanResult))
        {
            getReading();
        }
    }



    /**
     * Builds a dialog that must be dismissed with its single Done button, which then runs the
     * lookup again.
     */
    private void alertDialogInvalidConfigurationTasks(Context OOView, String messageTitle, String message)
    {
        // The builder uses this activity as its context.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(messageTitle);
        builder.setMessage(message)
                .setCancelable(false)
                .setNegativeButton("Done", new DialogInterface.OnClickListener()
                {
                    // Dismissing with Done re-reads the current text field, so the lookup uses
                    // whatever barcode is there at that moment.
                    public void onClick(DialogInterface dialog, int id)
                    {
                        getReading();
                    }
                });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }


    /**
     * Entry point of the permission chain. The camera check runs only after storage is settled,
     * either here when storage is already granted or later in onRequestPermissionsResult.
     */
    public void checkPermissionReadStorage(Context context, Activity activity)
    {
        // The request is asynchronous. Its outcome arrives in onRequestPermissionsResult under
        // MY_PERMISSIONS_REQUEST_READ_STORAGE.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE))
            {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_READ_STORAGE);
            } else
            {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_READ_STORAGE);
            }
        } else
        {
            // Storage is already granted, so the chain moves straight on to the camera.
            checkCameraPermissions(this, this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Request codes not listed here are ignored.
        switch (requestCode)
        {
            case MY_PERMISSIONS_REQUEST_READ_STORAGE:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Storage granted: continue the chain with the camera.
                    checkCameraPermissions(this, this);
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE))
                {
                    // recurring while the user can still be asked
                    checkPermissionReadStorage(this, this);
                } else
                {
                    // storage can no longer be asked for: move on
                    checkCameraPermissions(this, this);
                }
                return;
            }

            // Must match the code used in checkCameraPermissions. A denial asks again while the
            // user can still be asked; a grant needs nothing further.
            case 123:
            {
                if ((grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)
                        && ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA))
                {
                    checkCameraPermissions(this, this);
                }

                return;
            }
        }
    }

    /**
     * Does nothing when the camera is already granted. Otherwise it requests it under code 123,
     * which onRequestPermissionsResult handles.
     */
    public void checkCameraPermissions(Context context, Activity activity)
    {
        // Scanning through BarcodeCaptureActivity relies on this permission, but onClick does not
        // check it before launching the scanner.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA))
            {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 123);
            } else
            {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 123);
            }
        }
    }

}
