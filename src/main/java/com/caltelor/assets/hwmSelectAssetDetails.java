/*
 * Lets the user pick a facility, location, process, asset category and asset class from spinners
 * filled by the server, then opens the map screen in add-asset mode with the chosen codes. Inner
 * AsyncTasks post JSON requests to the member web service. On the main thread they fill each
 * spinner and a parallel code list whose index 0 is an empty code behind the prompt row; the
 * process list arrives through a GetMemberData callback instead. Selection listeners turn a
 * spinner position into a code, keep it in a field and in the login_data preferences, and chain
 * further loads: a facility fetches its locations, and a category fetches the classes again.
 */
package com.caltelor.assets;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.caltelor.assets.login.LoginActivity;
import com.caltelor.assets.map.ActivityMainMap;
import com.caltelor.assets.tasks.GetMemberData;
import com.caltelor.assets.util.RestClient;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.params.HttpConnectionParams;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The string fields hold the current selection codes: the spinner listeners and saved state write
 * them, and the Next button reads them. Each code list is replaced with a new list every time its
 * load finishes.
 */
public class hwmSelectAssetDetails extends AppCompatActivity {

    private static final String TAG = "HiperWeb";
    Context mContext = this;
    private boolean doubleBackToExitPressedOnce = false;
    private Menu mainMenu;
    ActionBar actionBar;
    /**
     * Code of the selected facility. It is "" when the prompt row is chosen, and it is sent as the
     * filter of the location request.
     */
    private String sFacilityID;
    private String sLocationCode;
    private String sClassCode;
    private String sCatCode;
    /**
     * Description of the selected class, taken from the same index as sClassCode and passed on as
     * asset_class_desc.
     */
    private String sCatDesc;
    /**
     * Code of the selected process. The process listener sets it, and the Next button forwards it
     * as process_id.
     */
    private String sProcessID;
    private String publicAssetID;

    private Button btnReadBarcode;
    private Button btnNext;

    private Spinner spinner_facilitylist;
    private Spinner spinner_location;
    private Spinner spinner_cat;
    private Spinner spinner_class;
    private Spinner spinner_process;

    public String tempTasks;
    ArrayList<String> stringArrayList;
    /**
     * Process codes in spinner order, with "" at index 0 for the prompt row, so spinner position i
     * maps to element i. The process callback fills it before it sets the adapter, so the listener
     * never reads it while it is still unset.
     */
    ArrayList<String> stringProcessArrayList;
    /**
     * Facility codes in spinner order, with "" at index 0 matching the "Select a Facility..." row.
     * The facility task fills it before it sets the adapter, so any selection event finds it
     * populated.
     */
    ArrayList<String> stringTownsCodeArrayList;
    /**
     * Category codes, laid out the same way as the facility codes, with "" at index 0.
     */
    ArrayList<String> stringCatArrayList;
    /**
     * Class codes, filled in step with stringCatDescArrayList, so one spinner position indexes
     * both lists.
     */
    ArrayList<String> stringClassArrayList;
    /**
     * Class descriptions, kept parallel to stringClassArrayList with "" at index 0.
     */
    ArrayList<String> stringCatDescArrayList;
    /**
     * Location codes for the current facility. A new list replaces this one each time a facility
     * with a non-empty code is chosen.
     */
    ArrayList<String> stringLocationArrayList;

    SubMenu subMenu1;

    private static final int RC_BARCODE_CAPTURE = 9001;
    private static final int TAKE_IMAGE = 1;

    /**
     * Uses the default back handling, which finishes this screen without starting the map screen.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    /**
     * The up arrow enabled in onCreate closes this screen and passes no selection on. Any other
     * item goes to the default handling.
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
     * Only the facility, location and class codes are saved here. The process and category
     * spinners instead get their values back by re-selection from preferences once their lists
     * reload.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putSerializable("facility_id", sFacilityID);
        savedInstanceState.putSerializable("location_code", sLocationCode);
        savedInstanceState.putSerializable("class_code", sClassCode);
    }

    /**
     * Runs after onCreate when there is saved state and assigns the same three fields again.
     * Unlike onCreate, it does not skip missing values, so a key that was absent sets its field to
     * null.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.v(TAG, "Inside of onRestoreInstanceState");
        sFacilityID = (String) savedInstanceState.getSerializable("facility_id");
        sLocationCode = (String) savedInstanceState.getSerializable("location_code");
        sClassCode = (String) savedInstanceState.getSerializable("class_code");
        // Restore UI state from the savedInstanceState.
        // This bundle has also been passed to onCreate.
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.asset_select_details);
        ActivityCompat.invalidateOptionsMenu(this);
        actionBar = getSupportActionBar();
        // Shows the up arrow, which onOptionsItemSelected turns into finish().
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        String layerTitle = " Select Asset Details";
        actionBar.setTitle(layerTitle);
        // A single listener instance dispatches clicks by view id. Only btnNext is attached to it.
        ButtonsClickListener buttonClickListener = new ButtonsClickListener();

        btnNext = (Button) findViewById(R.id.btnNext);
        btnNext.setOnClickListener(buttonClickListener);

        // On re-creation, takes back the codes stored by onSaveInstanceState. Any field whose key
        // is missing stays null.
        if (savedInstanceState != null) {
            if (savedInstanceState.getSerializable("facility_id") != null) {
                sFacilityID = (String) savedInstanceState.getSerializable("facility_id");
            }
            if (savedInstanceState.getSerializable("location_code") != null) {
                sLocationCode = (String) savedInstanceState.getSerializable("location_code");
            }
            if (savedInstanceState.getSerializable("class_code") != null) {
                sClassCode = (String) savedInstanceState.getSerializable("class_code");
            }
        }

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The three loads start before the spinner fields below are assigned. Each task's
        // onPreExecute runs now, so three progress dialogs open at once. Each onPostExecute runs
        // on the main thread and so cannot run before onCreate returns; by then
        // spinner_facilitylist, spinner_cat and spinner_class are set. The class request uses
        // whatever sCatCode holds, which on a fresh start becomes an empty filter.
        new getFacilityList_Spinner(getBaseContext()).execute();
        new getCat_Spinner(getBaseContext()).execute();
        new getClass_Spinner(getBaseContext()).execute();
        // the location spinner is not bound yet on a fresh create after restore
        if (!"".equals(sFacilityID) && sFacilityID!=null && spinner_location != null) {
            ArrayAdapter<String> myAdap = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item);
            int spinnerPosition = myAdap.getPosition(sFacilityID);
            spinner_location.setSelection(spinnerPosition);
        }
        spinner_facilitylist = (Spinner) findViewById(R.id.layerSpinner);
        spinner_facilitylist.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                // The spinner position indexes the code list directly. For example, with
                // facilities A and B from the server the adapter is [prompt, descA, descB] and the
                // codes are ["", A, B], so position 2 gives B and position 0 gives "".
                String[] variable = stringTownsCodeArrayList.toArray(new String[stringTownsCodeArrayList.size()]);
                sFacilityID = variable[position];
                // Only a real facility code triggers a location fetch filtered by that code.
                // Choosing the prompt row leaves the location spinner holding whatever list it
                // last had.
                if (!"".equals(sFacilityID) && sFacilityID!=null) {
                    new getLocation_Spinner(getBaseContext()).execute(sFacilityID);
                }else{
                    if ("".equals(sFacilityID)) {
                        sFacilityID = "";
                    }
                }
                // storing the facility town id into Sharedperference
                SharedPreferences prefs = getSharedPreferences("login_data", MODE_PRIVATE);
                SharedPreferences.Editor prefEditor = prefs.edit();

                prefEditor.putString("last_selection_facility_id", sFacilityID);

                // commit writes synchronously before the listener returns.
                prefEditor.commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spinner_process = (Spinner) findViewById(R.id.processSpinner);
        // Process data comes from GetMemberData with the request "process". Its callback gets a
        // JSON string whose root object holds MemberDataList. It builds the same prompt-plus-codes
        // pair as the other lists and then re-selects the saved process id.
        GetMemberData getProcessArray = new GetMemberData(this, "process", "", new GetMemberData.FragmentCallback() {
            @Override
            public void onTaskDone(String memberData) {
                // An empty string means no data came back; the process spinner is then left
                // without an adapter, so its listener never fires.
                if (!"".equals(memberData)) {
                    try {
                        JSONObject jsonRootObject = new JSONObject(memberData);
                        JSONArray jsonArray = jsonRootObject.getJSONArray("MemberDataList");
                        Spinner spinner = (Spinner) findViewById(R.id.processSpinner);
                        // Spinner Drop down elements
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item);

                        // Drop down layout style - list view with radio button
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        adapter.add("Select a Process...");
                        stringArrayList = new ArrayList<String>();
                        stringArrayList.add("");
                        stringProcessArrayList = new ArrayList<String>();
                        stringProcessArrayList.add("");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            // The code comes from return_code and the visible text from
                            // return_description2. Both are appended in the same pass, so adapter
                            // row i+1 and code i+1 describe the same entry.
                            stringProcessArrayList.add(jsonArray.getJSONObject(i).getString("return_code").toString());
                            String tempValueDesc = jsonArray.getJSONObject(i).getString("return_description2").toString();
                            adapter.add(tempValueDesc);
                            if (tempValueDesc == "null") {
                                break;
                            }
                        }
                        // add adapter to spinner
                        spinner.setAdapter(adapter);
                        // retrieve the last selection of the process_id
                        SharedPreferences rtSharedPrefs = getSharedPreferences("login_data", MODE_PRIVATE);
                        // This is null on first use. selectSpinnerProcessValue then finds no match
                        // and the spinner stays on the prompt row.
                        String vProcessID = rtSharedPrefs.getString("last_selection_process_id", null);
                        selectSpinnerProcessValue(spinner_process, vProcessID);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // Starts the request before the listener below is attached. The listener can only fire
        // after the callback has set an adapter, and by then stringProcessArrayList is filled.
        getProcessArray.execute();
        spinner_process.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                // Maps the position to a process code the same way as the facility listener;
                // position 0 gives "".
                String[] variable = stringProcessArrayList.toArray(new String[stringProcessArrayList.size()]);
                if (variable != null) {
                    sProcessID = variable[position];
                } else {
                    sProcessID = "";
                }
                // storing the last process id into Sharedperference
                SharedPreferences prefs = getSharedPreferences("login_data", MODE_PRIVATE);
                SharedPreferences.Editor prefEditor = prefs.edit();

                prefEditor.putString("last_selection_process_id", sProcessID);

                prefEditor.commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spinner_location = (Spinner) findViewById(R.id.locationSpinner);
        spinner_location.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                // The location code is kept only in this field and in the saved state, not in
                // preferences, so no earlier location is re-selected after a reload.
                String[] variable = stringLocationArrayList.toArray(new String[stringLocationArrayList.size()]);
                if (variable != null) {
                    sLocationCode = variable[position];
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spinner_cat = (Spinner) findViewById(R.id.categorySpinner);
        spinner_cat.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                // Every category change, including picking the prompt row, fetches the class list
                // again. getClass_Spinner reads sCatCode when it runs, so the new code has to be
                // stored in the field before execute is called.
                String[] variable = stringCatArrayList.toArray(new String[stringCatArrayList.size()]);
                if (variable != null) {
                    sCatCode = variable[position];
                    new getClass_Spinner(getBaseContext()).execute();
                } else {
                    sCatCode = "";
                }
                // storing the last category id into Sharedperference
                SharedPreferences prefs = getSharedPreferences("login_data", MODE_PRIVATE);
                SharedPreferences.Editor prefEditor = prefs.edit();

                prefEditor.putString("last_selection_category_id", sCatCode);

                prefEditor.commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spinner_class = (Spinner) findViewById(R.id.classSpinner);
        spinner_class.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                // Reads class codes and descriptions at the same position. Both lists begin with
                // "", so the prompt row yields "" for each, and the Next button rejects that.
                String[] vClassArray = stringClassArrayList.toArray(new String[stringClassArrayList.size()]);
                String[] vClassDescArray = stringCatDescArrayList.toArray(new String[stringCatDescArrayList.size()]);
                sCatDesc = vClassDescArray[position];
                sClassCode = vClassArray[position];
                // storing the last class id into Sharedperference
                SharedPreferences prefs = getSharedPreferences("login_data", MODE_PRIVATE);
                SharedPreferences.Editor prefEditor = prefs.edit();

                // Saved so that the class task can re-select this class after its next load.
                prefEditor.putString("last_selection_class_id", sClassCode);

                prefEditor.commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

    }

    /**
     * Searches the code list in order for the first exact match and moves the spinner to it. A
     * null or unknown value matches nothing and leaves the spinner where it is. A stored ""
     * matches index 0, which is the prompt row.
     */
    private void selectSpinnerFacilityValue(Spinner spinner, String myString) {
        String[] vFacilityTownArray = stringTownsCodeArrayList.toArray(new String[stringTownsCodeArrayList.size()]);
        for (int i = 0; i < vFacilityTownArray.length; i++) {
            if (vFacilityTownArray[i].equals(myString)) {
                spinner.setSelection(i);
                break;
            }
        }
    }

    /**
     * Same lookup over the process codes, used by the process callback to bring back the saved
     * process.
     */
    private void selectSpinnerProcessValue(Spinner spinner, String myString) {
        String[] vProcessArray = stringProcessArrayList.toArray(new String[stringProcessArrayList.size()]);
        for (int i = 0; i < vProcessArray.length; i++) {
            if (vProcessArray[i].equals(myString)) {
                spinner.setSelection(i);
                break;
            }
        }
    }

    /**
     * Same lookup over the class codes; called after every class load.
     */
    private void selectSpinnerClassValue(Spinner spinner, String myString) {
        String[] vClassArray = stringClassArrayList.toArray(new String[stringClassArrayList.size()]);
        for (int i = 0; i < vClassArray.length; i++) {
            if (vClassArray[i].equals(myString)) {
                spinner.setSelection(i);
                break;
            }
        }
    }

    /**
     * Same lookup over the category codes. A match that changes the selection fires the category
     * listener, which loads the classes for that category.
     */
    private void selectSpinnerCategoryValue(Spinner spinner, String myString) {
        String[] vCatArray = stringCatArrayList.toArray(new String[stringCatArrayList.size()]);
        for (int i = 0; i < vCatArray.length; i++) {
            if (vCatArray[i].equals(myString)) {
                spinner.setSelection(i);
                break;
            }
        }
    }

    /**
     * Clears the WebView cookies and both preference files, then returns to the login screen. At
     * commit, Editor.clear() is applied before the removals, so each file is emptied completely,
     * including the last_selection_* keys this screen restores from.
     */
    public void logout() {
        SharedPreferences rtSharedPrefs = getSharedPreferences("login_data", MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = rtSharedPrefs.edit();
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
        cookieManager.removeAllCookie();
        prefEditor.remove("memberKey");
        prefEditor.remove("memberID");
        prefEditor.remove("employeeID");
        prefEditor.remove("userCode");
        prefEditor.remove("userName");
        prefEditor.remove("loginValid");
        prefEditor.clear();
        prefEditor.commit();
        // Clearing the membership data
        SharedPreferences rtmenuPrefs = getSharedPreferences("membership_data", MODE_PRIVATE);
        SharedPreferences.Editor prefmenuEditor = rtmenuPrefs.edit();
        prefmenuEditor.remove("member_url");
        prefmenuEditor.remove("member_url_inspections");
        prefmenuEditor.remove("member_url_executive");
        prefmenuEditor.remove("member_url_web_services");
        prefmenuEditor.remove("userName");
        prefmenuEditor.remove("membershipValid");
        prefmenuEditor.clear();
        prefmenuEditor.commit();
        logoutintent();
    }

    /**
     * CLEAR_TOP removes any activities above an existing login screen in the back stack, and
     * finish() takes this screen away as well, so back cannot return here.
     */
    public void logoutintent() {
        Intent i = new Intent(this, LoginActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        finish();

    }

    /**
     * Class that provides on click events for the buttons that exist on this view.
     */
    private final class ButtonsClickListener implements View.OnClickListener {
        public void onClick(View view) {
            Bundle extras;
            switch (view.getId()) {
                case R.id.btnNext:
                    // Proceeding requires only a class. The facility, location and process codes
                    // may still be null or "", and they are passed on as they are.
                    if (sClassCode != null && !"".equals(sClassCode)) {
                        Intent explicitIntent = new Intent(hwmSelectAssetDetails.this, ActivityMainMap.class);
                        extras = new Bundle();
                        // Starts the map screen in the ADDASSETS action with the selected codes.
                        // icon_map is always sent as "".
                        extras.putString("action", "ADDASSETS");
                        extras.putString("asset_class_id", sClassCode);
                        extras.putString("facility_id", sFacilityID);
                        extras.putString("location_code", sLocationCode);
                        extras.putString("process_id", sProcessID);
                        extras.putString("icon_map", "");
                        extras.putString("asset_class_desc",sCatDesc);
                        explicitIntent.putExtras(extras);
                        hwmSelectAssetDetails.this.startActivity(explicitIntent);
                        // Finishes this screen, so back from the map does not come back here.
                        hwmSelectAssetDetails.this.finish();
                    } else {
                        Toast.makeText(mContext, "You must select the options before proceeding.", Toast.LENGTH_SHORT).show();
                    }
            }
        }
    }

    /**
     * Loads the facility list. doInBackground posts the request and returns the wrapped reply, or
     * "" on failure. onPostExecute rebuilds the facility adapter and code list and then restores
     * the saved facility.
     */
    private class getFacilityList_Spinner extends AsyncTask<String, String, String> {

        /**
         * The base context from onCreate, used only to build the adapter. The progress dialog uses
         * the activity instead, because a dialog needs an activity window.
         */
        Context mContext;
        ProgressDialog progressDialog;

        public getFacilityList_Spinner(Context context) {
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            // An indeterminate dialog shown on the main thread before the request; both branches
            // of onPostExecute dismiss it.
            progressDialog = ProgressDialog.show(hwmSelectAssetDetails.this, "", "Retrieving Data", true);
        }

        @Override
        protected String doInBackground(String... params) {

            // Stays "" when the request throws or the reply has no entity. onPostExecute treats ""
            // as no data.
            String stringReturned = "";
            // Read the configuration data from the Shared Preferences
            SharedPreferences sPrefs = getSharedPreferences("login_data", MODE_PRIVATE);
            // The member key, user code and base URL are read from preferences. If a value is
            // missing it is null, and JSONObject.put with a null value drops that key, so the key
            // is left out of the request body.
            String vlogin_memberKey = sPrefs.getString("memberKey", null);
            String vlogin_userCode = sPrefs.getString("userCode", null);
            // Get the Sharedpref Connector
            SharedPreferences rtmenuPrefs = getSharedPreferences("membership_data", MODE_PRIVATE);
            String vmember_url_ws = rtmenuPrefs.getString("member_url_web_services", null);
            // Reading configuration data from server
            ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("member_key", vlogin_memberKey));
            nameValuePairs.add(new BasicNameValuePair("member_request", "facility"));
            nameValuePairs.add(new BasicNameValuePair("user_code", vlogin_userCode));
            // The facility request sends rec_source and town_code as empty strings.
            nameValuePairs.add(new BasicNameValuePair("rec_source", ""));
            nameValuePairs.add(new BasicNameValuePair("town_code", ""));
            JSONObject jsonObj = new JSONObject();
            HashMap<String, String> map = new HashMap<String, String>();
            HttpClient httpclient = new DefaultHttpClient();
            // Sets only a 15000 ms connection timeout. No read timeout is set here.
            HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 15000);

            try {
                // The service path is joined directly to the stored base URL, so that base must
                // end with a slash for the path to form.
                HttpPost httppost = new HttpPost(vmember_url_ws + "hwServices/CISService.svc/MemberDataA");
                // Add your data
                for (NameValuePair nameValuePair : nameValuePairs) {
                    // Turns each name/value pair into a key of the JSON body.
                    jsonObj.put(nameValuePair.getName(), nameValuePair.getValue());
                }
                StringEntity se = new StringEntity(jsonObj.toString());
                httppost.setEntity(se);
                httppost.setHeader("Accept", "application/json");
                httppost.setHeader("Content-type", "application/json");

                // Execute HTTP Post Request
                HttpEntity entity = httpclient.execute(httppost).getEntity();

                /* Checking response */
                if (entity != null) {
                    // Once we have an entity, we convert it to string
                    stringReturned = RestClient.convertStreamToString(entity.getContent());
                    // The service returns a bare array. Wrapping it gives org.json an object to
                    // parse, and org.json accepts the single-quoted key. For example, [{...}]
                    // becomes {'TownsList':[{...}]}.
                    stringReturned = "{'TownsList':" + stringReturned + "}";
                }
            } catch (org.json.JSONException e) {
                // In this block only jsonObj.put can throw JSONException. Parse errors in the
                // reply show up in onPostExecute instead.
                Log.e(TAG, "JSON parse error: " + e.toString());
            } catch (UnsupportedEncodingException e1) {
            } catch (ClientProtocolException e1) {
            } catch (IOException e) {
                Log.e(TAG, "HttpPost error: " + e.toString());
            }
            return stringReturned;
        }

        @Override
        protected void onPostExecute(String memberData) {
            super.onPostExecute(memberData);
            // A non-empty reply is parsed; an empty one only closes the dialog.
            if (!"".equals(memberData)) {
                try {
                    Log.i("Read from server", memberData);
                    // A reply that is not wrapped JSON, such as an error page, throws here. The
                    // catch prints the error, and the spinner keeps its previous adapter.
                    JSONObject jsonRootObject = new JSONObject(memberData);
                    JSONArray jsonArray = jsonRootObject.getJSONArray("TownsList");
                    Spinner spinner = (Spinner) findViewById(R.id.layerSpinner);
                    // Spinner Drop down elements
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item);

                    // Drop down layout style - list view with radio button
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    // The prompt row and the "" code are added first, so adapter index i and code
                    // index i always refer to the same entry.
                    adapter.add("Select a Facility...");
                    stringArrayList = new ArrayList<String>();
                    stringArrayList.add("");
                    stringTownsCodeArrayList = new ArrayList<String>();
                    stringTownsCodeArrayList.add("");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        stringTownsCodeArrayList.add(jsonArray.getJSONObject(i).getString("return_code").toString());
                        String tempValueDesc = jsonArray.getJSONObject(i).getString("return_description2").toString();
                        adapter.add(tempValueDesc);
                        if (tempValueDesc == "null") {
                            break;
                        }
                    }
                    // add adapter to spinner
                    spinner.setAdapter(adapter);
                    // retrieve the last selection of the facility_id
                    SharedPreferences rtSharedPrefs = getSharedPreferences("login_data", MODE_PRIVATE);
                    String vFacilityID = rtSharedPrefs.getString("last_selection_facility_id", null);
                    // Re-selects the facility the listener saved. If the selection changes, the
                    // listener runs again and fetches that facility's locations.
                    selectSpinnerFacilityValue(spinner_facilitylist, vFacilityID);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                progressDialog.dismiss();
            } else {
                // There was no memberData returned from the server
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Loads the category list with member_request asset_category and no filter. Descriptions come
     * from return_description rather than return_description2.
     */
    private class getCat_Spinner extends AsyncTask<String, String, String> {

        Context mContext;
        ProgressDialog progressDialog;

        public getCat_Spinner(Context context) {
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(hwmSelectAssetDetails.this, "", "Retrieving Data", true);
        }

        @Override
        protected String doInBackground(String... params) {

            String stringReturned = "";
            // Read the configuration data from the Shared Preferences
            SharedPreferences sPrefs = getSharedPreferences("login_data", MODE_PRIVATE);
            String vlogin_memberKey = sPrefs.getString("memberKey", null);
            String vlogin_userCode = sPrefs.getString("userCode", null);
            // Get the Sharedpref Connector
            SharedPreferences rtmenuPrefs = getSharedPreferences("membership_data", MODE_PRIVATE);
            String vmember_url_ws = rtmenuPrefs.getString("member_url_web_services", null);
            // Reading configuration data from server
            ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("member_key", vlogin_memberKey));
            nameValuePairs.add(new BasicNameValuePair("member_request", "asset_category"));
            nameValuePairs.add(new BasicNameValuePair("user_code", vlogin_userCode));
            JSONObject jsonObj = new JSONObject();
            HashMap<String, String> map = new HashMap<String, String>();
            HttpClient httpclient = new DefaultHttpClient();
            HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 15000);

            try {
                HttpPost httppost = new HttpPost(vmember_url_ws + "hwServices/CISService.svc/MemberDataA");
                // Add your data
                for (NameValuePair nameValuePair : nameValuePairs) {
                    jsonObj.put(nameValuePair.getName(), nameValuePair.getValue());
                }
                StringEntity se = new StringEntity(jsonObj.toString());
                httppost.setEntity(se);
                httppost.setHeader("Accept", "application/json");
                httppost.setHeader("Content-type", "application/json");

                // Execute HTTP Post Request
                HttpEntity entity = httpclient.execute(httppost).getEntity();

                /* Checking response */
                if (entity != null) {
                    // Once we have an entity, we convert it to string
                    stringReturned = RestClient.convertStreamToString(entity.getContent());
                    // Wraps the array under CatList, the key that onPostExecute reads.
                    stringReturned = "{'CatList':" + stringReturned + "}";
                }
            } catch (org.json.JSONException e) {
                Log.e(TAG, "JSON parse error: " + e.toString());
            } catch (UnsupportedEncodingException e1) {
            } catch (ClientProtocolException e1) {
            } catch (IOException e) {
                Log.e(TAG, "HttpPost error: " + e.toString());
            }
            return stringReturned;
        }

        @Override
        protected void onPostExecute(String memberData) {
            super.onPostExecute(memberData);
            if (!"".equals(memberData)) {
                try {
                    Log.i("Read from server", memberData);
                    JSONObject jsonRootObject = new JSONObject(memberData);
                    JSONArray jsonArray = jsonRootObject.getJSONArray("CatList");
                    Spinner spinner = (Spinner) findViewById(R.id.categorySpinner);
                    // Spinner Drop down elements
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item);

                    // Drop down layout style - list view with radio button
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    adapter.add("Select a Category...");
                    stringArrayList = new ArrayList<String>();
                    stringArrayList.add("");
                    stringCatArrayList = new ArrayList<String>();
                    stringCatArrayList.add("");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        stringCatArrayList.add(jsonArray.getJSONObject(i).getString("return_code").toString());
                        String tempValueDesc = jsonArray.getJSONObject(i).getString("return_description").toString();
                        adapter.add(tempValueDesc);
                        if (tempValueDesc == "null") {
                            break;
                        }
                    }
                    // add adapter to spinner
                    spinner.setAdapter(adapter);
                    // retrieve the last selection of the category_id
                    SharedPreferences rtSharedPrefs = getSharedPreferences("login_data", MODE_PRIVATE);
                    String vCategoryID = rtSharedPrefs.getString("last_selection_category_id", null);
                    // Restoring the saved category fires the category listener, which loads the
                    // classes filtered by that category.
                    selectSpinnerCategoryValue(spinner_cat, vCategoryID);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                progressDialog.dismiss();
            } else {
                // There was no memberData returned from the server
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Loads the class list filtered by the activity's sCatCode field. The field is read when
     * doInBackground runs on the worker thread, not passed in as a parameter.
     */
    private class getClass_Spinner extends AsyncTask<String, String, String> {

        Context mContext;
        ProgressDialog progressDialog;

        public getClass_Spinner(Context context) {
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(hwmSelectAssetDetails.this, "", "Retrieving Data", true);
        }

        @Override
        protected String doInBackground(String... params) {
            String stringReturned = "";
            // Sets a null category to "" in the shared field itself. The filter key is then always
            // put into the JSON body instead of being dropped as a null value.
            if (sCatCode == null || "".equals(sCatCode)) {
                sCatCode = "";
            }
            // Read the configuration data from the Shared Preferences
            SharedPreferences sPrefs = getSharedPreferences("login_data", MODE_PRIVATE);
            String vlogin_memberKey = sPrefs.getString("memberKey", null);
            String vlogin_userCode = sPrefs.getString("userCode", null);
            // Get the Sharedpref Connector
            SharedPreferences rtmenuPrefs = getSharedPreferences("membership_data", MODE_PRIVATE);
            String vmember_url_ws = rtmenuPrefs.getString("member_url_web_services", null);
            // Reading configuration data from server
            ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("member_key", vlogin_memberKey));
            nameValuePairs.add(new BasicNameValuePair("member_request", "asset_classes"));
            nameValuePairs.add(new BasicNameValuePair("member_request_filter", sCatCode));
            nameValuePairs.add(new BasicNameValuePair("user_code", vlogin_userCode));
            JSONObject jsonObj = new JSONObject();
            HashMap<String, String> map = new HashMap<String, String>();
            HttpClient httpclient = new DefaultHttpClient();
            HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 15000);

            try {
                HttpPost httppost = new HttpPost(vmember_url_ws + "hwServices/CISService.svc/MemberDataA");
                // Add your data
                for (NameValuePair nameValuePair : nameValuePairs) {
                    jsonObj.put(nameValuePair.getName(), nameValuePair.getValue());
                }
                StringEntity se = new StringEntity(jsonObj.toString());
                httppost.setEntity(se);
                httppost.setHeader("Accept", "application/json");
                httppost.setHeader("Content-type", "application/json");

                // Execute HTTP Post Request
                HttpEntity entity = httpclient.execute(httppost).getEntity();

                /* Checking response */
                if (entity != null) {
                    // Once we have an entity, we convert it to string
                    stringReturned = RestClient.convertStreamToString(entity.getContent());
                    // Wraps the array under ClassList, the key that onPostExecute reads.
                    stringReturned = "{'ClassList':" + stringReturned + "}";
                }
            } catch (org.json.JSONException e) {
                Log.e(TAG, "JSON parse error: " + e.toString());
            } catch (UnsupportedEncodingException e1) {
            } catch (ClientProtocolException e1) {
            } catch (IOException e) {
                Log.e(TAG, "HttpPost error: " + e.toString());
            }
            return stringReturned;
        }

        @Override
        protected void onPostExecute(String memberData) {
            super.onPostExecute(memberData);

            if (!"".equals(memberData)) {
                try {
                    Log.i("Read from server", memberData);
                    JSONObject jsonRootObject = new JSONObject(memberData);
                    JSONArray jsonArray = jsonRootObject.getJSONArray("ClassList");
                    Spinner spinner = (Spinner) findViewById(R.id.classSpinner);
                    // Spinner Drop down elements
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item);

                    // Drop down layout style - list view with radio button
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    adapter.add("Select a Class...");
                    stringArrayList = new ArrayList<String>();
                    stringArrayList.add("");
                    stringClassArrayList = new ArrayList<String>();
                    stringClassArrayList.add("");
                    // Descriptions are collected next to the codes, so the class listener can read
                    // both at one position.
                    stringCatDescArrayList = new ArrayList<String>();
                    stringCatDescArrayList.add("");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        stringClassArrayList.add(jsonArray.getJSONObject(i).getString("return_code").toString());
                        stringCatDescArrayList.add(jsonArray.getJSONObject(i).getString("return_description").toString());
                        String tempValueDesc = jsonArray.getJSONObject(i).getString("return_description").toString();
                        adapter.add(tempValueDesc);
                        if (tempValueDesc == "null") {
                            break;
                        }
                    }
                    // add adapter to spinner
                    spinner.setAdapter(adapter);
                    // retrieve the last selection of the class_id
                    SharedPreferences rtSharedPrefs = getSharedPreferences("login_data", MODE_PRIVATE);
                    String vClassID = rtSharedPrefs.getString("last_selection_class_id", null);
                    // Restores the last class saved by the class listener. If that class is not in
                    // the new filtered list, the spinner stays on the prompt row.
                    selectSpinnerClassValue(spinner_class, vClassID);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                progressDialog.dismiss();
            } else {
                // There was no memberData returned from the server
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Takes the facility code as its only parameter and requests that facility's locations. Unlike
     * the other loads, it re-selects no saved value.
     */
    private class getLocation_Spinner extends AsyncTask<String, String, String> {

        Context mContext;
        ProgressDialog progressDialog;

        public getLocation_Spinner(Context context) {
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(hwmSelectAssetDetails.this, "", "Retrieving Data", true);
        }

        @Override
        protected String doInBackground(String... params) {
            String stringReturned = "";
            // A null or literal "null" code becomes "". The filter key is therefore still sent,
            // because put would drop a null value.
            if ("null".equals(params[0]) || params[0] == null) {
                params[0] = "";
            }
            // Read the configuration data from the Shared Preferences
            SharedPreferences sPrefs = getSharedPreferences("login_data", MODE_PRIVATE);
            String vlogin_memberKey = sPrefs.getString("memberKey", null);
            String vlogin_userCode = sPrefs.getString("userCode", null);
            // Get the Sharedpref Connector
            SharedPreferences rtmenuPrefs = getSharedPreferences("membership_data", MODE_PRIVATE);
            String vmember_url_ws = rtmenuPrefs.getString("member_url_web_services", null);
            // Reading configuration data from server
            ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("member_key", vlogin_memberKey));
            nameValuePairs.add(new BasicNameValuePair("member_request", "location"));
            nameValuePairs.add(new BasicNameValuePair("user_code", vlogin_userCode));
            nameValuePairs.add(new BasicNameValuePair("member_request_filter", params[0]));
            JSONObject jsonObj = new JSONObject();
            HashMap<String, String> map = new HashMap<String, String>();
            HttpClient httpclient = new DefaultHttpClient();
            HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 15000);

            try {
                HttpPost httppost = new HttpPost(vmember_url_ws + "hwServices/CISService.svc/MemberDataA");
                // Add your data
                for (NameValuePair nameValuePair : nameValuePairs) {
                    jsonObj.put(nameValuePair.getName(), nameValuePair.getValue());
                }
                StringEntity se = new StringEntity(jsonObj.toString());
                httppost.setEntity(se);
                httppost.setHeader("Accept", "application/json");
                httppost.setHeader("Content-type", "application/json");

                // Execute HTTP Post Request
                HttpEntity entity = httpclient.execute(httppost).getEntity();

                /* Checking response */
                if (entity != null) {
                    // Once we have an entity, we convert it to string
                    stringReturned = RestClient.convertStreamToString(entity.getContent());
                    // Wraps the array under LocationList, the key that onPostExecute reads.
                    stringReturned = "{'LocationList':" + stringReturned + "}";
                }
            } catch (org.json.JSONException e) {
                Log.e(TAG, "JSON parse error: " + e.toString());
            } catch (UnsupportedEncodingException e1) {
            } catch (ClientProtocolException e1) {
            } catch (IOException e) {
                Log.e(TAG, "HttpPost error: " + e.toString());
            }
            return stringReturned;
        }

        @Override
        protected void onPostExecute(String memberData) {
            super.onPostExecute(memberData);

            if (!"".equals(memberData)) {
                try {
                    Log.i("Read from server", memberData);
                    JSONObject jsonRootObject = new JSONObject(memberData);
                    JSONArray jsonArray = jsonRootObject.getJSONArray("LocationList");
                    Spinner spinner = (Spinner) findViewById(R.id.locationSpinner);
                    // Spinner Drop down elements
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item);

                    // Drop down layout style - list view with radio button
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    // As with the other lists, the prompt row sits at index 0 with "" as its code,
                    // keeping positions aligned for the location listener.
                    adapter.add("Select a Location...");
                    stringArrayList = new ArrayList<String>();
                    stringArrayList.add("");
                    stringLocationArrayList = new ArrayList<String>();
                    stringLocationArrayList.add("");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        stringLocationArrayList.add(jsonArray.getJSONObject(i).getString("return_code").toString());
                        String tempValueDesc = jsonArray.getJSONObject(i).getString("return_description2").toString();
                        adapter.add(tempValueDesc);
                        if (tempValueDesc == "null") {
                            break;
                        }
                    }
                    // add adapter to spinner
                    spinner.setAdapter(adapter);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                progressDialog.dismiss();
            } else {
                // There was no memberData returned from the server
                progressDialog.dismiss();
            }
        }
    }

}
