/*
 * Lets the user edit an existing asset and send the changes to the server. onCreate requests
 * storage and then camera permission, and reads the asset's ID and code from the intent. It then
 * loads the asset's details with GetAssetData_a, fills the text fields, and runs getClass_Spinner
 * to fetch the class list. That task builds two ID and description lists that line up with the
 * spinner positions, then preselects the asset's class. The user can pick a manufacturer from the
 * auto-complete, add a new one through a popup, and scan a parent barcode with either the Vision
 * capture screen or ZXing. saveAsset checks the description and class, then posts everything with
 * SaveAsset_A and shows the server's message.
 */
package com.caltelor.assets.assets;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.caltelor.assets.R;
import com.caltelor.assets.barcode.BarcodeCaptureActivity;
import com.caltelor.assets.tasks.GetAssetData_a;
import com.caltelor.assets.tasks.GetMemberDataA;
import com.caltelor.assets.tasks.SaveAsset_A;
import com.caltelor.assets.tasks.SaveVendor;
import com.caltelor.assets.util.HWAutoCompleteAdapter;
import com.caltelor.assets.util.HWDelayAutoCompleteTextView;
import com.caltelor.assets.util.RestClient;
import com.caltelor.assets.util.VendorListData;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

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

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @usage user can edit an asset
 */

public class AssetEditEntry extends AppCompatActivity implements View.OnClickListener

{
    public static String member_url_web_services;
    public static String memberKey;
    public static String usercode;
    /**
     * Request code passed to startActivityForResult for BarcodeCaptureActivity; onActivityResult
     * matches it to read the "Barcode" extra.
     */
    private static final int RC_BARCODE_CAPTURE = 9001;
    /**
     * Log tag used by the Log calls in this activity.
     */
    private static final String TAG = "HiperWeb";
    //Class
    private String sClassID;
    private String sClassDesc;
    /**
     * Asset class ID read from the server's asset data; kept so the class spinner can be
     * preselected once the class list has loaded.
     */
    private String lAssetClassID;
    /**
     * Parallel lists that line up with the spinner adapter by index; index 0 holds "" to match the
     * "Select a Class..." entry. Both stay null until getClass_Spinner's onPostExecute builds
     * them.
     */
    ArrayList<String> stringClassIDArrayList;
    ArrayList<String> stringClassDescArrayList;

    private Button btnSave;
    private Button btnReadBarcode, btnNewMFG;
    private ActionBar actionBar;
    /**
     * The new-manufacturer fields belong to the popup view and are looked up again each time the
     * popup is built.
     */
    private EditText edMfgName, edNewMfgName, edNewMfgCode;
    private EditText edSerialNumber, edModelNumber, edParentBarcodeValue;
    private EditText edAssetDesc;
    private LinearLayout llPartInfoSection;
    private Spinner sClass;
    /**
     * Found by the same R.id.edMfgName as edMfgName, so both fields refer to one view, typed here
     * as the delayed auto-complete.
     */
    private HWDelayAutoCompleteTextView MfgNameInput;

    /**
     * Request code for the storage permission request; onRequestPermissionsResult switches on it.
     */
    private static final int MY_PERMISSIONS_REQUEST_READ_STORAGE = 34;
    private String caller = "";
    /**
     * Vendor ID taken from the auto-complete row the user picks; it stays "" until a suggestion is
     * chosen, and saveAsset sends it as it is.
     */
    private String s_mfg_id = "";

    /**
     * Filled from the intent extras: asset_id decides whether loading happens, asset_code is the
     * key sent to GetAssetData_a, and both are passed to SaveAsset_A.
     */
    private String asset_id;
    private String asset_desc;
    private String asset_code;

    //if back button press...exit without save
    @Override
    public void onBackPressed() {
        // The up button in onOptionsItemSelected sets the same result code 2, so the caller sees
        // one code for both ways out.
        setResult(2);
        finish();
    }

    // back button and save button on action bar
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the up arrow enabled in onCreate; btnSaveAsset comes from
        // R.menu.main, inflated in onCreateOptionsMenu. Any other ID falls through to super.
        int id = item.getItemId();
        switch(id) {
            case android.R.id.home:
                setResult(2);
                finish();
                return true;
            case R.id.btnSaveAsset:
                saveAsset();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_asset);

        // Starts the permission chain: storage first, and the camera request follows either at
        // once (storage already granted) or from onRequestPermissionsResult.
        checkPermissionReadStorage(this, this);

        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Edit Asset");

        // Must run before the load below, so the EditTexts exist when the asynchronous callback
        // writes into them.
        setUpBtns();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            asset_id  = extras.getString("asset_id");
            asset_desc = extras.getString("asset_desc");
            asset_code = extras.getString("asset_code");
            caller = extras.getString("caller");

            // Loading only starts for a non-empty asset_id, even though the request itself is
            // keyed by asset_code. Without extras, or with an empty ID, the form stays blank and
            // no class list is fetched.
            if (!"".equals(asset_id) && asset_id != null) {
                new GetAssetData_a(this, asset_code,
                    new GetAssetData_a.FragmentCallback()
                    {
                        @Override
                        public void onTaskDone(String result) {
                            // The server returns a bare JSON array, which is wrapped under the key
                            // "MyAssets" so JSONObject can parse it (org.json accepts the single
                            // quotes). For example, "[{...}]" becomes "{'MyAssets':[{...}]}". Only
                            // element 0 is read.
                            if (!"".equals(result)) {
                                try {
                                    result = "{'MyAssets':" + result + "}";
                                    JSONObject json = new JSONObject(result);
                                    JSONArray json_result = json.getJSONArray("MyAssets");

                                    //ASSET DATA
                                    String result_asset_id = json_result.getJSONObject(0).getString("asset_id");
                                    String result_asset_code = json_result.getJSONObject(0).getString("asset_code");
                                    String result_serial_no = json_result.getJSONObject(0).getString("serial_no");
                                    String result_model_no = json_result.getJSONObject(0).getString("model_no");
                                    String result_asset_desc = json_result.getJSONObject(0).getString("asset_desc");
                                    // Stored before the remaining reads, so a later missing key
                                    // still leaves the class ID available for the spinner
                                    // preselection.
                                    lAssetClassID = json_result.getJSONObject(0).getString("asset_class_id");

                                    // interface_asset_class_id is optional, so has() is checked
                                    // first. Every other key is read with getString, which throws
                                    // JSONException when the key is missing, and then none of the
                                    // fields below get filled.
                                    String result_interface_asset_class_id = "";
                                    if (json_result.getJSONObject(0).has("interface_asset_class_id"))
                                        result_interface_asset_class_id = json_result.getJSONObject(0).getString("interface_asset_class_id");

                                    String result_last_inspected_date = json_result.getJSONObject(0).getString("last_inspected_date");
                                    String result_parent_id = json_result.getJSONObject(0).getString("parent_id");
                                    String result_parent_asset_code = json_result.getJSONObject(0).getString("parent_asset_code");
                                    String result_parent_asset_desc = json_result.getJSONObject(0).getString("parent_asset_desc");
                                    String result_facility_name = json_result.getJSONObject(0).getString("facility_name");
                                    String result_mfg_id = json_result.getJSONObject(0).getString("mfg_id");
                                    String result_mfg_name = json_result.getJSONObject(0).getString("mfg_name");

                                    edAssetDesc.setText(result_asset_desc);
                                    edModelNumber.setText(result_model_no);
                                    edSerialNumber.setText(result_serial_no);

                                    // The manufacturer name is only written when the server sent a
                                    // non-empty value.
                                    if (!"".equals(result_mfg_name) && result_mfg_name != null)
                                        edMfgName.setText(result_mfg_name);


                                } catch (JSONException e) {
                                    Log.e(TAG, "JSON parse error: " + e.toString());
                                }

                                // Sits outside the try, so the class list loads even if parsing
                                // failed. Starting it only after lAssetClassID is set lets its
                                // onPostExecute preselect the right class.
                                new getClass_Spinner(getBaseContext()).execute();
                            }
                        }
                    }).execute();
            }
        }
    }

    private void setUpBtns()
    {
        edAssetDesc = (EditText) findViewById(R.id.edAssetDesc);
        edMfgName = (EditText) findViewById(R.id.edMfgName);
        edModelNumber = (EditText) findViewById(R.id.edModelNumber);
        edSerialNumber = (EditText) findViewById(R.id.edSerialNumber);
        edParentBarcodeValue = (EditText) findViewById(R.id.edParentBarcodeValue);
        btnReadBarcode = (Button) findViewById(R.id.read_parent_barcode_value);
        btnNewMFG = (Button) findViewById(R.id.open_mfg_new);

        sClass = (Spinner) findViewById(R.id.classSpinner);
        sClass.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int arg2, long arg3) {
                // arg2 is the selected position; because the lists line up with the adapter,
                // position 0 (the placeholder) gives "" for both ID and description. Example: IDs
                // ["", "5", "7"] and position 2 give sClassID "7".
                String[] arrID = stringClassIDArrayList.toArray(new String[stringClassIDArrayList.size()]);
                String[] arrDesc = stringClassDescArrayList.toArray(new String[stringClassDescArrayList.size()]);

                sClassDesc = arrDesc[arg2];
                sClassID = arrID[arg2];
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        btnSave = (Button) findViewById(R.id.btnSave);
        // The in-layout save button is hidden, so saving goes through the action bar's
        // btnSaveAsset; the click listener below is still attached.
        btnSave.setVisibility(View.GONE);

        //listener
        btnReadBarcode.setOnClickListener(this);

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAsset();
            }
        });

        btnNewMFG.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {open_new_mfg();}});


        //MFG search and create new if not found
        MfgNameInput = (HWDelayAutoCompleteTextView) findViewById(R.id.edMfgName);
        // Suggestions start after two typed characters; the adapter supplies VendorListData rows,
        // and the progress bar shows while a lookup runs.
        MfgNameInput.setThreshold(2);
        MfgNameInput.setAdapter(new HWAutoCompleteAdapter(this));
        MfgNameInput.setLoadingIndicator(
                (ProgressBar) findViewById(R.id.pb_loading_indicator));
        // Choosing a suggestion stores its vendor ID for saveAsset. A row with an empty ID clears
        // the text, leaving s_mfg_id "".
        MfgNameInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                VendorListData vld = (VendorListData) parent.getItemAtPosition(position);

                s_mfg_id = vld.getVendor_id();

                if (!"".equals(s_mfg_id))
                    MfgNameInput.setText(vld.getVendor_name());
                else
                    MfgNameInput.setText("");
            }
        });
    }

    private void open_new_mfg()
    {
        //open alert popup to add a new Mfg
        alertDialogAssetActions();
    }

    /**
     * Builds the new-manufacturer popup from popup_mfg_new. Its OK button is a view inside the
     * layout, not a dialog button, so pressing it doesn't close the popup; only Cancel does, and
     * setCancelable(false) blocks the back key. The Material light alert theme is used on API 21
     * and above.
     */
    public void alertDialogAssetActions() {
        AlertDialog.Builder alertDialogBuilder;
        if (Build.VERSION.SDK_INT >= 21)
            alertDialogBuilder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
        else
            alertDialogBuilder = new AlertDialog.Builder(this);

        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.popup_mfg_new, null);

        edNewMfgName = (EditText)view.findViewById(R.id.edMfgName);
        edNewMfgCode = (EditText)view.findViewById(R.id.edMfgCode);

        Button btnOK = (Button)view.findViewById(R.id.btnSave);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mfg_name = edNewMfgName.getText().toString();
                String mfg_code = edNewMfgCode.getText().toString();

                // SaveVendor takes the code before the name. The reply's Results[0].return_message
                // is shown in a second dialog on top of the popup. The new vendor isn't put into
                // s_mfg_id, so it still has to be chosen through the auto-complete.
                new SaveVendor(AssetEditEntry.this, mfg_code, mfg_name,
                new SaveVendor.FragmentCallback() {
                    @Override
                    public void onTaskDone(String result) {
                        try
                        {
                            JSONObject json = new JSONObject(result);
                            JSONArray json_result = json.getJSONArray("Results");
                            String return_message = json_result.getJSONObject(0).getString("return_message").toString();

                            alertDialogInvalidConfigurationTasks(AssetEditEntry.this, "New Mfg", return_message);
                        }
                        catch (JSONException e)
                        {
                            // On a reply that can't be parsed, only a stack trace is printed and
                            // no message reaches the user.
                            e.printStackTrace();
                        }
                    }
                }).execute();
            }
        });

        // set dialog message
        alertDialogBuilder
                .setMessage("")
                .setView(view)
                .setCancelable(false)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // if this button is clicked, just close
                        // the dialog box and do nothing
                        dialog.cancel();
                    }
                });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    /**
     * Requests member data "conditions_list" with the filter "INSPECTION", and fills the given
     * field's adapter with one description per returned row.
     */
    private void populateMfgNameDropdown(final AutoCompleteTextView mfgNameTextfield)
    {
        new GetMemberDataA(this, "conditions_list", "", "INSPECTION",
                new GetMemberDataA.FragmentCallback()
                {
                    @Override
                    public void onTaskDone(String result)
                    {
                        try
                        {
                            SharedPreferences myPrefs = getSharedPreferences("login_data", MODE_PRIVATE);
                            SharedPreferences.Editor prefsEditor = myPrefs.edit();

                            //LOOK AT RESULT AND SEE IF WE ARE GOOD
                            JSONObject json = new JSONObject(result);
                            JSONArray json_result = json.getJSONArray("MemberDataList"); //get the MEMBER DATA..if val > 0 then we have data...if 0 then no members found

                            String return_description2 = "";
                            String return_code = "";

                            ArrayList<String> descs = new ArrayList<>();
                            ArrayList<String> codes = new ArrayList<>();

                            for (int i = 0; i < json_result.length(); i++) {
                                return_description2 = json_result.getJSONObject(i).getString("return_description2").toString();
                                return_code = json_result.getJSONObject(i).getString("return_code").toString();

                                // org.json's getString returns a JSON null as the text "null",
                                // which is why that string is checked. Such rows show a prompt to
                                // add a manufacturer, and their code becomes "".
                                if ("null".equals(return_code) || return_code == null)
                                {
                                    return_description2="Mfg not found. You must add Mfg.";
                                    return_code = "";
                                }

                                descs.add(return_description2);
                                codes.add(return_code);
                            }

                            ArrayAdapter<String> aConditionsAdapter = new ArrayAdapter<String>(AssetEditEntry.this, android.R.layout.simple_spinner_item, descs);
                            mfgNameTextfield.setAdapter(aConditionsAdapter);
                        }
                        catch (JSONException e1)
                        {
                            e1.printStackTrace();
                        }
                    }
                }).execute();
    }

    @Override
    public void onClick(View v) {
        // DEF_BARCODE_READING chooses the reader. "VISION" opens BarcodeCaptureActivity; any other
        // value, including the "" default when the preference is missing, uses the ZXing
        // IntentIntegrator scan.
        SharedPreferences myPrefs = getSharedPreferences("membership_data", MODE_PRIVATE); //Get info from shared prefs
        String def_barcode_reading = myPrefs.getString("DEF_BARCODE_READING", "");

        if(v.getId() == R.id.read_parent_barcode_value) {

            if ("VISION".equals(def_barcode_reading))
            {
                //use Vision to read Barcodes
                Intent intent = new Intent(this, BarcodeCaptureActivity.class);
                intent.putExtra("AutoFocus", true);
                intent.putExtra("UseFlash", false);
                intent.putExtra("AutoDetect", true);
                startActivityForResult(intent, RC_BARCODE_CAPTURE);
            }
            else
            {
                IntentIntegrator scanIntegrator = new IntentIntegrator(this);
                scanIntegrator.initiateScan();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        //retrieve scan result
        //check that it is the SCAN code being read
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

        if (scanningResult != null)
        {
            if (scanningResult.getContents() == null)
                Toast.makeText(this, "No Results found", Toast.LENGTH_LONG).show();
            else
            {
                //we have a result
                Toast.makeText(this, "Scanned: " + scanningResult.getContents(), Toast.LENGTH_LONG).show();
                edParentBarcodeValue.setText(scanningResult.getContents());
            }
        }
        else if(requestCode == RC_BARCODE_CAPTURE)
        {
            // Only a SUCCESS result is handled; a cancelled Vision scan is ignored silently. The
            // raw value goes into the field, while the display value is only logged.
            if (resultCode == CommonStatusCodes.SUCCESS) {
                if (intent != null) {
                    Barcode barcode = intent.getParcelableExtra("Barcode");
                    Log.d(TAG, "Barcode read: " + barcode.displayValue);
                    edParentBarcodeValue.setText(barcode.rawValue);
                } else {
                    Log.d(TAG, "No barcode captured, intent data is null");
                }
            }
        }
        else
        {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Shows a message dialog with a Done button that just closes it; setCancelable(false) means
     * the back key won't dismiss it.
     */
    private void alertDialogInvalidConfigurationTasks(Context context, String title, String return_message)
    {
        AlertDialog.Builder alertDialogBuilder;
        if (Build.VERSION.SDK_INT >= 21)
            alertDialogBuilder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
        else
            alertDialogBuilder = new AlertDialog.Builder(this);

        // set title & message
        alertDialogBuilder.setTitle(title);

        // set dialog message
        alertDialogBuilder
                .setMessage(return_message)
                .setCancelable(false)
                .setNegativeButton("Done",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        // the dialog closes itself
                    }
                });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    /**
     * Asks for storage permission with MY_PERMISSIONS_REQUEST_READ_STORAGE when it isn't granted;
     * both branches make the same request. If it is already granted, it goes straight on to the
     * camera check.
     */
    public void checkPermissionReadStorage(final Context context, final Activity activity)
    {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    Manifest.permission.READ_EXTERNAL_STORAGE))
            {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_READ_STORAGE);
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_READ_STORAGE);
            }
        }
        else{
            //storage permission already granted...check the camera permission
            checkCameraPermissions(this, this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // A grant moves on to the camera, and a denial asks for storage again while the system
            // still allows asking, else moves on.
            case MY_PERMISSIONS_REQUEST_READ_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // storage permission granted, go on with the camera permission
                    checkCameraPermissions(this, this);
                }
                else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    // storage permission denied, ask again
                    checkPermissionReadStorage(this, this);
                }
                else {
                    // Reached when storage is denied and the system no longer offers the
                    // rationale, for example after "don't ask again". Storage is given up and the
                    // camera is asked for. A plain denial takes the branch above and asks again,
                    // so the prompt can repeat.
                    checkCameraPermissions(this, this);
                }
            }
            break;

            // 123 is the request code used in checkCameraPermissions. A denial while the rationale
            // is still offered asks again; a grant or a final denial ends the chain.
            case 123: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length <= 0  || grantResults[0] != PackageManager.PERMISSION_GRANTED)
                        && ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                    // camera permission denied, ask again
                    checkCameraPermissions(this, this);
                }
                break;
            }
        }
    }

    /**
     * Requests the camera permission only when it isn't granted; both branches make the same
     * request, and the answer arrives in onRequestPermissionsResult under code 123.
     */
    public void checkCameraPermissions(final Context context, final Activity activity)
    {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    Manifest.permission.CAMERA)) {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.CAMERA}, 123);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.CAMERA}, 123);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // R.menu.main supplies the btnSaveAsset item handled in onOptionsItemSelected.
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * validates the input fields and sends the asset to the server
     */
    private void saveAsset() {
        //VALIDATE
        String fieldContents = edAssetDesc.getText().toString();
        // An empty description stops the save with a dialog, and nothing is sent.
        if ("".equals(fieldContents))
            alertDialogInvalidConfigurationTasks(this, "Invalid Asset Description", "You must enter a value.");
        else {

            //retrieve field values
            fieldContents = edAssetDesc.getText().toString();
            String asset_desc = fieldContents;

            fieldContents = s_mfg_id;
            // This local copy shadows the field of the same name; it holds the vendor picked in
            // the auto-complete.
            String s_mfg_id = fieldContents;

            fieldContents = edModelNumber.getText().toString();
            String mfg_model_number = fieldContents;

            fieldContents = edSerialNumber.getText().toString();
            String mfg_serial_number = fieldContents;

            fieldContents = edParentBarcodeValue.getText().toString();
            String parent_asset_code = fieldContents;

            // sClassID is "" while the "Select a Class..." placeholder is selected, so a save
            // can't go through until a real class is chosen.
            fieldContents = sClassID;
            if ("".equals(fieldContents))
                alertDialogInvalidConfigurationTasks(this, "Invalid Class", "You must select a value.");
            else
            {
                String s_class_id = fieldContents;

                // Argument order matters to SaveAsset_A: IDs, description, manufacturer, model,
                // serial, parent code, class. The activity stays open afterwards; the user leaves
                // through back or up, which both return result code 2.
                new SaveAsset_A(this, asset_id, asset_code, asset_desc, s_mfg_id, mfg_model_number, mfg_serial_number, parent_asset_code, s_class_id,
                        new SaveAsset_A.FragmentCallback()
                        {
                            @Override
                            public void onTaskDone(String result) {
                                String return_message = "";

                                try
                                {
                                    // Success and server-side errors alike arrive as
                                    // WorkOrder[0].return_message and are shown as they are; an
                                    // unreadable reply shows a fixed message instead.
                                    JSONObject json = new JSONObject(result);
                                    JSONArray json_result = json.getJSONArray("WorkOrder");

                                    return_message = json_result.getJSONObject(0).getString("return_message");

                                    alertDialogInvalidConfigurationTasks(AssetEditEntry.this, "Edit Asset", return_message);
                                }
                                catch (JSONException e)
                                {
                                    alertDialogInvalidConfigurationTasks(AssetEditEntry.this, "Edit Asset", "The save result could not be read.");
                                }
                            }
                        }).execute();
            }
        }
    }

    /**
     * Fetches the asset class list and fills the class spinner. onPreExecute shows a blocking
     * progress dialog on the UI thread; doInBackground posts the request and returns the wrapped
     * text, or "" on failure. onPostExecute rebuilds the spinner and the parallel ID and
     * description lists, preselects the asset's class and closes the dialog.
     */
    private class getClass_Spinner extends AsyncTask<String, String, String>
    {
        Context mContext;
        ProgressDialog pd;

        public getClass_Spinner(Context context)
        {
            this.mContext = context;
        }

        @Override
        protected void onPreExecute() {
            pd = ProgressDialog.show(AssetEditEntry.this, "", "Retrieving Data", true);
        }

        @Override
        protected String doInBackground(String... arg0)
        {
            // Credentials come from the "login_data" preferences and the service base URL from
            // "membership_data"; these locals shadow the static fields of the same names.
            SharedPreferences myPrefs = getSharedPreferences("login_data", MODE_PRIVATE); //Get info from shared prefs
            String memberKey = myPrefs.getString("memberKey", null);
            String usercode = myPrefs.getString("userCode", null);

            myPrefs = getSharedPreferences("membership_data", MODE_PRIVATE); //Get info from shared prefs
            String member_url_web_services = myPrefs.getString("member_url_web_services", null);

            ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("member_key", memberKey));
            nameValuePairs.add(new BasicNameValuePair("member_request", "asset_classes"));
            nameValuePairs.add(new BasicNameValuePair("member_request_filter", ""));
            nameValuePairs.add(new BasicNameValuePair("user_code", usercode));

            JSONObject json = new JSONObject();
            String result = "";

            HttpClient client = new DefaultHttpClient();
            // Sets a 15-second connect timeout in milliseconds; no read timeout is set here.
            HttpConnectionParams.setConnectionTimeout(client.getParams(), 15000);//Timeout Limit
            try {
                HttpPost httpPost = new HttpPost(member_url_web_services + "hwServices/CISService.svc/MemberDataA");

                // Convert pairs to Json
                for (NameValuePair nvp : nameValuePairs) {
                    // org.json's put removes the key when the value is null, so a missing
                    // memberKey or userCode leaves that key out of the body instead of sending
                    // null.
                    json.put(nvp.getName(), nvp.getValue());
                }

                StringEntity se = new StringEntity(json.toString());
                httpPost.setEntity(se);
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");

                HttpResponse response = client.execute(httpPost);
                HttpEntity entity = response.getEntity();

                if (entity != null) {
                    InputStream inputStream = entity.getContent();
                    result = RestClient.convertStreamToString(inputStream);
                    // Wraps the returned array under "ClassList" so onPostExecute can read it by
                    // key. With no entity, or when any exception is caught, result stays "".
                    result = "{'ClassList':" + result + "}";
                }

            } catch (JSONException e) {
                Log.e(TAG, "JSON parse error: " + e.toString());
            } catch (UnsupportedEncodingException e1) {
            } catch (ClientProtocolException e1) {
            } catch (IOException e1) {
                Log.e(TAG, "HttpPost error: " + e1.toString());
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);

            // An empty result skips the rebuild, but the preselection and the dismissal below
            // still run, so the progress dialog always closes.
            if (!"".equals(result))
            {
                try
                {
                    Log.i("Read from server", result);

                    //Convert to object to read
                    JSONObject json = new JSONObject(result);
                    //Get the instance of JSONArray that contains JSONObjects
                    JSONArray jsonArray = json.getJSONArray("ClassList");
                    sClass = (Spinner) findViewById(R.id.classSpinner);
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext,
                            android.R.layout.simple_spinner_item);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    // The placeholder takes position 0, and both lists start with "" so that
                    // indexes agree with the adapter. Example: classes A (code 5) and B (code 7)
                    // give the adapter ["Select a Class...", A, B] and the IDs ["", "5", "7"].
                    adapter.add("Select a Class...");

                    stringClassIDArrayList = new ArrayList<String>();
                    stringClassIDArrayList.add("");

                    stringClassDescArrayList = new ArrayList<String>();
                    stringClassDescArrayList.add("");

                    //fill the id and description lists and the spinner entries
                    for(int i=0;i < jsonArray.length();i++){
                        String return_code = jsonArray.getJSONObject(i).getString("return_code").toString();
                        String return_description = jsonArray.getJSONObject(i).getString("return_description").toString();

                        stringClassIDArrayList.add(return_code);

                        stringClassDescArrayList.add(return_description);

                        adapter.add(return_description);

                        if (return_description == "null") {
                            break;
                        }
                    }

                        sClass.setAdapter(adapter);
                }
                catch (JSONException e)
                {
                e.printStackTrace();
                }
            }

            //set the spinner with the class that is connected to the asset
            selectSpinnerClassValue(sClass, lAssetClassID);

            pd.dismiss();
        }
    }

    /**
     * Scans the class IDs in order and selects the first position whose ID equals myString. A null
     * or unmatched value leaves the selection unchanged.
     */
    private void selectSpinnerClassValue(Spinner spinner, String myString)
    {
        // class list not loaded, nothing to select
        if (stringClassIDArrayList == null)
            return;

        String arrID[] = stringClassIDArrayList.toArray(new String[stringClassIDArrayList.size()]);

        for (int i=0;i<arrID.length; i++)
        {
            if (arrID[i].equals(myString)) {
                spinner.setSelection(i);
                break;
            }
        }
    }
}
