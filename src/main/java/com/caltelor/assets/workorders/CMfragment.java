/*
 * Loads the signed-in user's corrective-maintenance work orders from the member's web service and
 * shows them as a filterable, swipe-to-refresh list. A load runs in two steps: syncCMData posts
 * the request and stores the raw JSON reply in the "login_data" preferences under CM_DASHBOARD.
 * syncToDoData then reads that reply back, turns each record into a JazzArtist row and installs a
 * JazzAdapter. Tapping an open row shows an actions dialog whose work order button opens the
 * close-out page in a web view. The shared field mContext is set by each AsyncTask constructor,
 * and the dialogs and preference reads below use it afterwards.
 */
package com.caltelor.assets.workorders;

import android.app.Activity;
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
import android.os.StrictMode;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.core.content.FileProvider;

import com.caltelor.assets.R;
import com.caltelor.assets.hwmPopupWebView;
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
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CMfragment extends ListFragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Rebuilt on every successful load. It stays null until the first load succeeds, so the search
     * watcher checks for null before filtering.
     */
    private JazzAdapter adapter;

    private static final String TAG = "HiperWeb";
    View v = null;
    SwipeRefreshLayout swipeLayout;
    /**
     * At construction the fragment is not attached, so getActivity() gives null here. getCMsOnly,
     * called from onActivityCreated, builds a syncCMData with the activity, and that constructor
     * overwrites this field before any dialog uses it.
     */
    Context mContext = this.getActivity();
    /**
     * Row models from the most recent parsed reply. They are handed to the adapter only when no
     * record has a "null" id.
     */
    private ArrayList<JazzArtist> mArtists;
    private Uri imageUri;

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult.
     */
    private static final int TAKE_IMAGE = 1; //Used for Intent
    private static final int LOG_INSPECTION = 2;
    private static final int CHILD_ASSETS = 3;

    ListView lv;
    private String nMemberID;
    private EditText inputSearch;

    ArrayList<String> stringArrayList;

    ArrayList<String> stringTownsCodeArrayList;
    SubMenu subMenu1;
    ArrayList<String> stringClassArrayList;
    ArrayList<String> stringLocationArrayList;
    ActionBar actionBar;
    TextView stextstatus;
    AlertDialog alertDialog;
    LinearLayout llStatusBar;
    public String tempTasks;
    private CheckBox cbShowNotInspected;
    /**
     * Set when the actions dialog opens. The TAKE_IMAGE branch of onActivityResult reads it, so
     * the follow-up picture prompt names the asset whose dialog was opened last.
     */
    private String publicAssetID;
    private String publicWOID;
    private int noofchildsinspected;

    /**
     * A swipe-down reloads the list. syncCMData turns the refresh spinner on before the request
     * and off after the reply is stored.
     */
    @Override
    public void onRefresh() {
        getCMsOnly();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // v is the root view inflated in onCreateView, which runs earlier in the fragment
        // lifecycle. That is why findViewById on it works here.
        lv = getListView();

        swipeLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorScheme(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);


        // Asks the host activity to rebuild its options menu now that this fragment is shown.
        ActivityCompat.invalidateOptionsMenu(getActivity());
        SharedPreferences prefs = getActivity().getSharedPreferences("login_data", Context.MODE_PRIVATE);
        // Read once here. It may be null if the preference was never written.
        nMemberID = prefs.getString("memberID", null);

        Spinner spinner = (Spinner) v.findViewById(R.id.layerSpinner);
        Spinner locSpinner = (Spinner) v.findViewById(R.id.locationSpinner);
        Spinner classSpinner = (Spinner) v.findViewById(R.id.classSpinner);

        Button btnMapView = (Button) v.findViewById(R.id.btn_mapview);
        Button btnPMList = (Button) v.findViewById(R.id.btn_pmlist);
        Button btnPMMap = (Button) v.findViewById(R.id.btn_pmmap);
        cbShowNotInspected = (CheckBox) v.findViewById(R.id.cbShowNotInspected);

        // The shared asset_list layout also carries map, PM and filter controls that this list
        // does not use, so they are hidden.
        cbShowNotInspected.setVisibility(View.GONE);
        btnPMMap.setVisibility(View.GONE);
        btnPMList.setVisibility(View.GONE);
        btnMapView.setVisibility(View.GONE);

        spinner.setVisibility(View.GONE);
        locSpinner.setVisibility(View.GONE);
        classSpinner.setVisibility(View.GONE);

        // Starts the first load as soon as the views are wired.
        getCMsOnly();

        //Item listener
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {

                // The position refers to the adapter's current, possibly filtered, contents, so
                // getItem returns the row the user actually tapped.
                String assetid = adapter.getItem(position).assetid;
                final String woid = adapter.getItem(position).woid;
                String assetdesc = adapter.getItem(position).assetdesc;
                String assetcode = adapter.getItem(position).assetcode;
                String taskid = adapter.getItem(position).taskid;
                String recid = adapter.getItem(position).recid;
                String crewname = adapter.getItem(position).crewname;
                final String sowostatus = adapter.getItem(position).sowostatus;
                final String problem = adapter.getItem(position).problem;

                SimpleDateFormat sdf = new SimpleDateFormat("MM/d/yyyy");

                // "CP" and "AC" are the two statuses treated as finished. The adapter draws a
                // check mark for the same pair, so a checked row only shows this message and never
                // the actions dialog.
                if ("CP".equals(sowostatus) || "AC".equals(sowostatus)) {
                    alertDialogMsg(getActivity(), "Work Completed", "Work order is completed. Please close from " +
                            "the desktop dashboard.");
                } else {
                    // In every row assetid holds the work order id (see syncToDoData), so the
                    // AssetID argument passed here is a work order id.
                    alertDialogAssetActions(getActivity(), "Actions | " + assetdesc, woid, assetdesc,
                            assetcode, taskid, recid, assetid, crewname, problem);
                }
            }
        });

        inputSearch = (EditText) v.findViewById(R.id.inputSearch);
        /**
         * Enabling Search Filter
         * */
        inputSearch.addTextChangedListener(new TextWatcher() {

            // ArrayAdapter's default filter matches the typed text against each item's toString().
            // JazzArtist returns assetdesc from toString(), so the search filters by description.
            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                // When user changed the Text
                if (CMfragment.this.adapter != null) {
                    CMfragment.this.adapter.getFilter().filter(cs);
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });

    }

    /**
     * The inflated root is kept in v because onActivityCreated and checkInternetConnection look up
     * their child views through it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.asset_list, container, false);

        return v;
    }

    /**
     * Sends the displayed rows' txtToDoID values to SaveSortOrderList as one comma-separated
     * id_list. It runs the HTTP call on the calling thread and reports the outcome with a toast or
     * a dialog.
     */
    public void SaveList(View v) {

        // Get Member Info
        SharedPreferences prefs = getActivity().getSharedPreferences("login_data", Context.MODE_PRIVATE);
        String nMemberKey = prefs.getString("memberKey", null);
        String nUserCode = prefs.getString("userCode", null);

        prefs = getActivity().getSharedPreferences("membership_data", Context.MODE_PRIVATE);
        String nWebServicesURL = prefs.getString("member_url_web_services", null);


        // The count comes from the list view, so it covers the adapter's current, possibly
        // filtered, items.
        int count = this.getListView().getCount();
        String nResultList = "";
        String divider = "";

        for (int i = 0; i < count; i++) {
            // Passing a null convertView makes the adapter build a new row view for every item.
            // That lets the row text be read even for items scrolled off screen.
            View listItem = this.getListAdapter().getView(i, null, null);
            View bandArea = listItem.findViewById(R.id.artist_albums_textview);
            // txtToDoID holds modelno, which is the work order id followed by "PM". For work
            // orders 12 and 15 the loop builds "12PM,15PM".
            nResultList += (divider + ((TextView) listItem.findViewById(R.id.txtToDoID)).getText().toString());
            divider = ",";
        }


        // Building Parameters
        List<NameValuePair> nvPairs = new ArrayList<NameValuePair>();

        nvPairs.add(new BasicNameValuePair("member_key", nMemberKey));
        // Only the member key and the joined id list are sent.
        nvPairs.add(new BasicNameValuePair("id_list", nResultList ));

        HttpClient httpclient = new DefaultHttpClient();
        // Connection timeout in milliseconds. It limits only connecting, not reading the reply.
        HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 15000);
        JSONObject jsonObj;

        try {
            // The service path is appended directly to the stored base URL, so that URL must
            // already end with a slash.
            HttpPost postMethod = new HttpPost( nWebServicesURL + "hwServices/CISService.svc/SaveSortOrderList");

            // The name/value pairs are flattened into one JSON object body, for example
            // {"member_key":"…","id_list":"12PM,15PM"}.
            JSONObject holder = new JSONObject();
            Iterator<NameValuePair> iterator = nvPairs.iterator();
            while (iterator.hasNext()) {
                NameValuePair next = iterator.next();
                holder.put(next.getName(), next.getValue());
            }

            StringEntity se = new StringEntity( holder.toString());

            postMethod.setEntity(se);

            postMethod.setHeader("Accept", "application/json");
            postMethod.setHeader("Content-type", "application/json");

            // Lifts StrictMode checks for the main thread, which calls this, so the network call below is allowed there.
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
            HttpResponse response = httpclient.execute(postMethod);
            HttpEntity entity = response.getEntity();

            // With no entity the method ends silently: no toast and no dialog.
            if (entity != null) {
                String responseValue = RestClient.convertStreamToString(entity.getContent());

                // The reply is expected to be a bare JSON array. Wrapping it as a property lets
                // getJSONArray pull it out, because org.json accepts the single-quoted key. An
                // empty or non-JSON reply throws JSONException, which is only logged.
                jsonObj = new JSONObject( "{'SortOrder':" + responseValue + "}");
                JSONArray resultsJSON = jsonObj.getJSONArray("SortOrder");
                // Only the first element's return_message is checked. The upper-casing makes
                // "success" and "Success" count as a match as well.
                if (!resultsJSON.getJSONObject(0).getString("return_message").toUpperCase().equals("SUCCESS")) {
                    Toast.makeText(getActivity(), "List did not save", Toast.LENGTH_SHORT).show();

                } else {
                    // The confirmation dialog is built from getActivity(), so the context argument
                    // passed here does not affect it.
                    alertDialogInvalidConfigurationTasks(mContext, "Saved Successfully", "Sort Order Saved Successfully. Proceed to your To Do List or return to sort more activities.");
                }
            }

        } catch (JSONException e) {
            Log.e(TAG, "JSON parse error: " + e.toString());
        } catch (UnsupportedEncodingException uee) {
        } catch (ClientProtocolException cpe) {
        } catch (IOException ioe) {
            Log.e(TAG, "HttpPost error: " + ioe.toString());
        }

    }

    /**
     * Shows a non-cancelable message whose only button, "Sort More", just dismisses it. The
     * mContext parameter is not used; the builder takes getActivity().
     */
    public void alertDialogInvalidConfigurationTasks(Context mContext, String title, String myMessage) {

        AlertDialog.Builder alertDialogBuilder;
        // On API 21 and later the Material light alert theme is applied explicitly. Older devices
        // get the default dialog theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            alertDialogBuilder = new AlertDialog.Builder(getActivity(),android.R.style.Theme_Material_Light_Dialog_Alert);
        }
        else {
            alertDialogBuilder = new AlertDialog.Builder(getActivity());
        }


        alertDialogBuilder.setTitle(title);

        // Add the buttons

        alertDialogBuilder.setMessage(myMessage)
                .setCancelable(false)

                .setNegativeButton("Sort More",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                    }
                });

        // Create and show the alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

    }

    /**
     * Same non-cancelable, single-button dialog pattern as above, with a "Go Back" button. It is
     * used for rows whose work order is already completed.
     */
    public void alertDialogMsg(Context mContext, String title, String myMessage) {

        AlertDialog.Builder alertDialogBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            alertDialogBuilder = new AlertDialog.Builder(getActivity(),android.R.style.Theme_Material_Light_Dialog_Alert);
        }
        else {
            alertDialogBuilder = new AlertDialog.Builder(getActivity());
        }

        alertDialogBuilder.setTitle(title);

        // Add the buttons

        alertDialogBuilder.setMessage(myMessage)
                .setCancelable(false)

                .setNegativeButton("Go Back",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                    }
                });

        // Create and show the alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

    }

    /**
     * Builds the actions popup for one open work order. Only the work order button is left
     * visible. The builder uses the mContext field, not the context parameter, and the result is
     * stored in the alertDialog field.
     */
    public void alertDialogAssetActions(Context context, String title, final String WOID,
                                        final String AssetDesc, final String AssetCode, final String TaskID,
                                        final String recID, final String AssetID, final String crewName, String reportedProblem) {

        final AlertDialog.Builder alertAssetActions;
        // Same API-21 theme split as the other dialogs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            alertAssetActions = new AlertDialog.Builder(mContext, android.R.style.Theme_Material_Light_Dialog_Alert);
        }
        else {
            alertAssetActions = new AlertDialog.Builder(mContext);
        }

        // These two fields outlive the dialog. onActivityResult reads publicAssetID later, when
        // the camera returns.
        publicWOID = WOID;
        publicAssetID = AssetID;

        LayoutInflater inflater = LayoutInflater.from(mContext);
        // Inflated with a null parent because the view is handed to the dialog through setView.
        View dialogView = inflater.inflate(R.layout.popup_inspection_actions, null);
        Button btnInspection = (Button) dialogView.findViewById(R.id.btnInspection);
        Button btnChildAssets = (Button) dialogView.findViewById(R.id.btnChildAssets);
        Button btnWorkOrder = (Button) dialogView.findViewById(R.id.btnWorkOrder);

        // Hide the inspection and child asset buttons
        btnInspection.setVisibility(View.GONE);
        btnChildAssets.setVisibility(View.GONE);

        // Opens the work order close-out page in hwmPopupWebView. It reads the member site URL
        // from the "membership_data" preferences and the user entries from "login_data".
        btnWorkOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Context context = mContext;

                SharedPreferences prefs = mContext.getSharedPreferences("membership_data", Context.MODE_PRIVATE);
                String nWebsite = prefs.getString("member_url", null);

                // nMemberKey is assigned three times and ends with the employeeID value. None of
                // these values is put into the intent.
                prefs = context.getSharedPreferences("login_data", Context.MODE_PRIVATE);
                String nMemberKey = prefs.getString("userCode", null);
                nMemberKey = prefs.getString("memberID", null);
                nMemberKey = prefs.getString("employeeID", null);
                String nEmployeeName = prefs.getString("userName", null);

                Intent intent = new Intent(mContext, hwmPopupWebView.class);
                Bundle extras = new Bundle();
                extras.putString("dashboard_mode","GIS");
                // The wo parameter carries AssetID, which for this list holds the work order id.
                // For work order 12 the URL ends in "hwm_wo_close.asp?mode=edit&wo=12".
                extras.putString("requested_job_cost_url", nWebsite + "hwmCMMS/hwm_wo_close.asp?mode=edit&wo=" + AssetID);

                intent.putExtras(extras);
                startActivity(intent);

            }
        });

        // Non-cancelable, so the back key does not close it. Only "Cancel" or leaving the screen
        // removes it.
        alertAssetActions.setMessage(title).setView(dialogView).setCancelable(false)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                        dialog.cancel();
                    }
                });

        alertDialog = alertAssetActions.create();
        alertDialog.show();

        return;

    }

    /**
     * Routes results by request code. A camera result offers another picture, an inspection result
     * reloads the list, and a child-asset result checks connectivity first.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A camera result other than RESULT_OK is ignored, so no prompt appears.
        if (requestCode == TAKE_IMAGE) {
            if (resultCode == Activity.RESULT_OK) {
                alertDialogJobSuccess(mContext, "Picture information sent successfully. Remember to unload all your" +
                        " images for this device taken to the specified folder.", publicAssetID);
            }
        } else if (requestCode == LOG_INSPECTION) {
            getCMsOnly();

        } else if (requestCode == CHILD_ASSETS) {
            // checkInternetConnection reloads the list only when the device is online.
            checkInternetConnection();
        }

    }

    /**
     * Offers to take another picture of the same asset. The "Take another Pic" path starts the
     * camera and, in the same click, posts the file name to the server.
     */
    public void alertDialogJobSuccess(Context context, String myMessage, final String AssetID) {

        AlertDialog.Builder alertAssetActions;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            alertAssetActions = new AlertDialog.Builder(mContext, android.R.style.Theme_Material_Light_Dialog_Alert);
        }
        else {
            alertAssetActions = new AlertDialog.Builder(mContext);
        }

        alertAssetActions.setMessage(myMessage)
                .setCancelable(false)
                .setPositiveButton("Take another Pic",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
                        // The name combines the asset id with a timestamp in the pattern
                        // yyyyMMdd_HHmmss. For asset 42 it becomes "IMG_42_" followed by that
                        // timestamp and ".jpg", so pictures of one asset taken in different
                        // seconds get different names.
                        String fileName = "IMG_" + AssetID + "_" + sdf.format(new Date()) + ".jpg";

                        // The folder sits at the root of external storage. It is created, along
                        // with any missing parents, on first use.
                        File file = new File(Environment.getExternalStorageDirectory() + "/HiperWeb Assets/");
                        if(!file.isDirectory())
                            file.mkdirs();

                        File imagePath = new File(file, fileName);
                        String filePhysicalPath = imagePath.getAbsolutePath();
                        // The camera app gets a content URI from FileProvider rather than a file
                        // path. The authority is the package name plus
                        // ".profileimage.fileprovider", so a provider with that authority has to
                        // be declared for this call to succeed.
                        imageUri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".profileimage.fileprovider", imagePath);

                        // EXTRA_OUTPUT tells the camera where to write the full-size image. The
                        // FileName and AssetID extras travel with the intent.
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                        intent.putExtra("FileName", fileName);
                        intent.putExtra("AssetID", AssetID);

                        // Asks the media scanner to index the target path. The completion callback
                        // does nothing.
                        MediaScannerConnection.scanFile(mContext, new String[]{filePhysicalPath}, null, new MediaScannerConnection.OnScanCompletedListener() {
                            public void onScanCompleted(String path, Uri uri) {
                            }
                        });

                        // The result returns to onActivityResult with TAKE_IMAGE. That branch uses
                        // publicAssetID, not the AssetID captured here.
                        startActivityForResult(intent, TAKE_IMAGE);

                        // Save the file name on the server for sync purposes
                        saveFileName sfnTemp = new saveFileName(mContext);
                        // This runs right after the camera is launched, so the file name is posted
                        // whether or not a photo is then saved. The third argument is not read by
                        // saveFileName.
                        sfnTemp.execute(AssetID, fileName, fileName);

                        return;

                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                        dialog.cancel();
                    }
                });

        AlertDialog alert11 = alertAssetActions.create();
        alert11.show();

        return;

    }

    /**
     * Each call starts a new syncCMData task that uses the current activity as its context.
     * Overlapping refreshes are not merged, so each finished task runs its own parse step.
     */
    protected void getCMsOnly() {
        syncCMData syncCMDataTemp = new syncCMData(getActivity());
        syncCMDataTemp.execute();

        return;
    }

    /**
     * Offline, a "No Connection Detected" banner slides down and stays visible. Online, the banner
     * slides up, is hidden, and the list is reloaded.
     */
    private void checkInternetConnection() {

        final Animation animslideDown = AnimationUtils.loadAnimation(mContext,
                R.anim.slidedown);
        final Animation animslideUp = AnimationUtils.loadAnimation(mContext,
                R.anim.slideup);

        // These views come from the fragment root v, so this method needs onCreateView to have
        // run.
        final LinearLayout llMessageBox = (LinearLayout) v.findViewById(R.id.llMessageBox);
        final TextView txtMessage = (TextView) v.findViewById(R.id.txtMessage);

        // Utils.isOnline decides which branch runs. getCMsOnly is called only in the online
        // branch.
        if (!Utils.isOnline(mContext)) {

            txtMessage.setText("No Connection Detected");
            llMessageBox.startAnimation(animslideDown);

        } else {

            llMessageBox.startAnimation(animslideUp);
            getCMsOnly();

        }

        // setFillAfter keeps the banner where the slide ends. The end listeners then set the
        // matching visibility, VISIBLE after sliding down and GONE after sliding up.
        animslideDown.setFillAfter(true);
        animslideDown.setAnimationListener(new Animation.AnimationListener() {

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

        animslideUp.setFillAfter(true);
        animslideUp.setAnimationListener(new Animation.AnimationListener() {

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
     * First step of a load. It posts the CM request, stores the raw reply in preferences, then
     * starts syncToDoData to parse it.
     */
    public class syncCMData extends AsyncTask<String, Void, String> {
        String results;

        /**
         * Overwrites the fragment's shared mContext, which the dialogs and the later tasks then
         * use.
         */
        public syncCMData(Context context) {
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the request, so a manual refresh and an automatic load
            // both show the spinner.
            swipeLayout.setRefreshing(true);

            return;

        }


        /**
         * Reads credentials and the base URL from preferences, then posts them as a JSON body to
         * MemberDataA. It returns the reply text, or "" when there is no entity or when any caught
         * exception occurs.
         */
        @Override
        protected String doInBackground(String... arg0) {

            // Get Member Info //
            SharedPreferences prefs = mContext.getSharedPreferences("login_data", Context.MODE_PRIVATE);
            String nMemberKey = prefs.getString("memberKey", null);
            String nUserCode = prefs.getString("userCode", null);

            prefs = mContext.getSharedPreferences("membership_data", Context.MODE_PRIVATE);
            String nWebServicesURL = prefs.getString("member_url_web_services", null);

            // This local hides the task's results field, so the field is never filled.
            String results = "";

            // Building Parameters
            List<NameValuePair> nvPairs = new ArrayList<NameValuePair>();

            // The body is
            // {"member_key":…,"member_request":"cm","user_code":…,"rec_source":"","town_code":""}.
            // The empty source and town values are sent as empty strings.
            nvPairs.add(new BasicNameValuePair("member_key", nMemberKey));
            nvPairs.add(new BasicNameValuePair("member_request", "cm"));
            nvPairs.add(new BasicNameValuePair("user_code", nUserCode));
            nvPairs.add(new BasicNameValuePair("rec_source", ""));
            nvPairs.add(new BasicNameValuePair("town_code", ""));

            HttpClient httpclient = new DefaultHttpClient();
            // Connection timeout in milliseconds, the same value as the other requests.
            HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 15000);


            try {
                // The service path is appended directly to the stored base URL, so that URL must
                // end with a slash.
                HttpPost postMethod = new HttpPost( nWebServicesURL + "hwServices/CISService.svc/MemberDataA");

                JSONObject holder = new JSONObject();
                Iterator<NameValuePair> iterator = nvPairs.iterator();
                while (iterator.hasNext()) {
                    NameValuePair next = iterator.next();
                    holder.put(next.getName(), next.getValue());
                }

                StringEntity se = new StringEntity( holder.toString());

                postMethod.setEntity(se);

                postMethod.setHeader("Accept", "application/json");
                postMethod.setHeader("Content-type", "application/json");

                HttpResponse response = httpclient.execute(postMethod);
                HttpEntity entity = response.getEntity();

                // A reply with no entity falls through and returns the initial empty string.
                if (entity != null) {
                    results = RestClient.convertStreamToString(entity.getContent());
                    return results;
                }

            } catch (JSONException e) {
                Log.e(TAG, "JSON parse error: " + e.toString());
            } catch (UnsupportedEncodingException uee) {
            } catch (ClientProtocolException cpe) {
            } catch (IOException ioe) {
                Log.e(TAG, "HttpPost error: " + ioe.toString());
            }


            // An empty string reaches onPostExecute and is stored as the cache. syncToDoData then
            // fails to parse it and shows the error toast.
            return results;
        }

        /**
         * Runs on the UI thread. It stores the reply, whatever it is, then chains the parse task
         * and stops the spinner.
         */
        @Override
        protected void onPostExecute(String result) {

            SharedPreferences prefs = mContext.getSharedPreferences("login_data", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            // commit() writes synchronously, so the value is on disk before syncToDoData reads it
            // back.
            editor.putString("CM_DASHBOARD", "");
            editor.commit();

            // A null result would be stored as a missing value. syncToDoData then reads null and
            // its parse fails with a toast.
            editor.putString("CM_DASHBOARD", result);
            editor.commit();

            // The parse task receives the context this task was built with.
            syncToDoData syncToDoDataTemp = new syncToDoData(mContext);
            syncToDoDataTemp.execute();
            swipeLayout.setRefreshing(false);
        }
    }

    /**
     * Second step of a load. It reads the cached CM_DASHBOARD reply off the UI thread, parses it
     * into rows and installs the adapter.
     */
    public class syncToDoData extends AsyncTask<String, Void, String> {
        ProgressDialog progressDialog;
        String results;

        /**
         * Like syncCMData, this constructor overwrites the fragment's mContext.
         */
        public syncToDoData(Context context) {
            mContext = context;

        }

        @Override
        protected void onPreExecute() {
        }


        @Override
        protected String doInBackground(String... arg0) {


            SharedPreferences prefs = mContext.getSharedPreferences("login_data", Context.MODE_PRIVATE);
            // Returns null if CM_DASHBOARD has never been stored.
            results = prefs.getString("CM_DASHBOARD", null);


            return results;

        }

        /**
         * Parses the cached reply and installs a new JazzAdapter. Rows are shown only if every
         * record parses and none has a "null" return_description.
         */
        @Override
        protected void onPostExecute( String result ) {

            // The screen was left while the load ran: there is no list to fill.
            if (getActivity() == null) {
                return;
            }

            JSONArray jsonMainNode;

            try {
                // The cached array is wrapped under a MyPm key so it can be read with
                // getJSONArray. A null cache becomes "{'MyPm':null}" and an empty one "{'MyPm':}";
                // both throw JSONException and end up in the toast.
                JSONObject jsonRootNode = new JSONObject( "{'MyPm':" + result + "}");
                jsonMainNode = jsonRootNode.getJSONArray("MyPm");
                // Rebuilt for each parse. A failed parse leaves the previous adapter in place.
                mArtists = new ArrayList<JazzArtist>();
                // Set when any record comes back without an id; the list is then not shown
                boolean hasNullRecord = false;

                // getString throws when a key is missing, so one incomplete record aborts the
                // whole list and shows the toast.
                for ( int i = 0; i < jsonMainNode.length(); i++ ) {

                    // org.json returns the text "null" for a JSON null value, which is why the
                    // check below compares against the string "null".
                    String assetid = jsonMainNode.getJSONObject(i).getString("return_description");
                    String woid = jsonMainNode.getJSONObject(i).getString("return_code");
                    String assetcode = jsonMainNode.getJSONObject(i).getString("return_description2");
                    String modelno = jsonMainNode.getJSONObject(i).getString("return_description6");
                    String pmScheduleID = jsonMainNode.getJSONObject(i).getString("service_type_code");
                    String lAssetDesc = jsonMainNode.getJSONObject(i).getString("return_description5");
                    String taskid = jsonMainNode.getJSONObject(i).getString("return_description7");
                    String leastinspectionid = jsonMainNode.getJSONObject(i).getString("return_description6");
                    String crewname = jsonMainNode.getJSONObject(i).getString("return_description4");
                    String sowostatus = jsonMainNode.getJSONObject(i).getString("completed");
                    String duedate = jsonMainNode.getJSONObject(i).getString("return_description8");
                    String problem = jsonMainNode.getJSONObject(i).getString("return_description9");
                    String fopcomments = jsonMainNode.getJSONObject(i).getString("return_description10");
                    String tasks = jsonMainNode.getJSONObject(i).getString("return_description11");
                    String requestdate = jsonMainNode.getJSONObject(i).getString("return_description12");

                    if ( lAssetDesc == null ) {
                        lAssetDesc = "N/A";
                    }

                    // The flag is set but parsing goes on. The rows are built and then discarded
                    // when the flag is checked after the loop.
                    if ("null".equals(assetid) || assetid == null) {
                        hasNullRecord = true;
                    }

                    JazzArtist mArtist = new JazzArtist();
                    // Both assetid and woid take the work order id. The actions dialog therefore
                    // receives the work order id in its AssetID parameter.
                    mArtist.assetid = woid;
                    mArtist.woid = woid;
                    mArtist.assetcode = assetcode;
                    mArtist.assetcodelabel = "Task: " + assetcode;
                    mArtist.assetdesc = lAssetDesc ;
                    mArtist.modelno = woid + "PM";
                    mArtist.taskid = taskid;
                    // recid holds return_description, the value the null check above tests.
                    mArtist.recid = assetid;
                    mArtist.crewname = crewname;
                    mArtist.sowostatus = sowostatus;
                    mArtist.duedate = duedate;
                    mArtist.fopcomments = fopcomments;
                    mArtist.problem = problem;
                    mArtist.requestdate = requestdate;

                    mArtists.add(mArtist);

                }

                // One "null" id keeps the whole new list off screen, and whatever adapter was set
                // before stays shown.
                if (!hasNullRecord) {
                    adapter = new JazzAdapter(mArtists);
                    setListAdapter(adapter);

                }
            } catch (JSONException e) {
                // Uses mContext rather than getActivity() for the toast. The null-activity check
                // at the top of this method has already passed by this point.
                Toast.makeText(mContext, "Result from HiperWeb was unexpected: " +
                        e.toString(), Toast.LENGTH_LONG).show();
            }

        }

        /**
         * Posts the given ids to GetAssets and returns the raw reply text, or "" when there is no
         * entity or when an exception is caught. The location_id field is filled from floor_id,
         * and the location_id argument itself is not sent.
         */
        public String getToDoData(String location_id, String facility_id, String floor_id, String asset_id) {

            SharedPreferences prefs = getActivity().getSharedPreferences("login_data", Context.MODE_PRIVATE);
            String nMemberKey = prefs.getString("memberKey", null);
            String nUserCode = prefs.getString("userCode", null);

            prefs = getActivity().getSharedPreferences("membership_data", Context.MODE_PRIVATE);
            String nWebServicesURL = prefs.getString("member_url_web_services", null);

            String results = "";

            // Building Parameters
            List<NameValuePair> nvPairs = new ArrayList<NameValuePair>();

            nvPairs.add(new BasicNameValuePair("member_key", nMemberKey));
            // The request carries floor_id under the location_id key.
            nvPairs.add(new BasicNameValuePair("location_id", floor_id));
            nvPairs.add(new BasicNameValuePair("facility_id", facility_id));
            nvPairs.add(new BasicNameValuePair("asset_class_id", asset_id));

            HttpClient httpclient = new DefaultHttpClient();
            HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 15000);

            try {
                // The service path is appended directly to the stored base URL, as in the other
                // requests.
                HttpPost postMethod = new HttpPost( nWebServicesURL + "hwServices/CISService.svc/GetAssets");

                JSONObject holder = new JSONObject();
                Iterator<NameValuePair> iterator = nvPairs.iterator();
                while (iterator.hasNext()) {
                    NameValuePair next = iterator.next();
                    holder.put(next.getName(), next.getValue());
                }

                StringEntity se = new StringEntity( holder.toString());

                postMethod.setEntity(se);

                postMethod.setHeader("Accept", "application/json");
                postMethod.setHeader("Content-type", "application/json");

                HttpResponse response = httpclient.execute(postMethod);
                HttpEntity entity = response.getEntity();

                if (entity != null) {
                    results = RestClient.convertStreamToString(entity.getContent());
                    return results;
                }

            } catch (JSONException e) {
            } catch (IOException ioe) {
            }


            return results;
        }
    }

    /**
     * One list row. The loader fills only some fields; the others stay null.
     */
    public class JazzArtist {
        public String assetid;
        public String woid;
        public String assetcode;
        public String assetdesc;
        public String assetcodelabel;
        public String modelno;
        public String lParentID;
        public String lParentAssetDesc;
        public String lParentAsseCode;
        public String lLastInspectedDate;
        public String lFacilityName;
        public String lAssetDesc;
        public String taskid;
        public String recid;
        public String crewname;
        public String sowostatus;
        public String duedate;
        public String problem;
        public String fopcomments;
        public String requestdate;

        @Override
        public String toString(){
            // ArrayAdapter writes this value into artist_name_textview and matches the search
            // filter against it, so both the visible title and the filter use assetdesc.
            return assetdesc;
        }
    }

    /**
     * Caches a row's child views in the row's tag so recycled rows skip findViewById.
     */
    public class ViewHolder {
        public TextView tasksView;
        public TextView todoidView;
        public TextView tvfacility;
        public TextView tvparentassetdesc;
        public TextView tvDueDate;
        public LinearLayout llStatusBar;
        public TextView stextstatus;
    }

    /**
     * Binds JazzArtist rows to the assets_list_item layout. The base adapter puts toString() into
     * artist_name_textview, and getView fills in the other fields.
     */
    public class JazzAdapter extends ArrayAdapter<JazzArtist> {

        public JazzAdapter(List<JazzArtist> artists) {
            // This constructor calls getActivity(), so the adapter must be built while the
            // fragment is attached. The onPostExecute null check before construction covers that.
            super(getActivity(), R.layout.assets_list_item, R.id.artist_name_textview, artists);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // The base call inflates a new row or reuses convertView and sets the title text.
            View v = super.getView(position, convertView, parent);
            ViewHolder holder;
            String assetcodelabel = getItem(position).assetcodelabel;
            String modelno = getItem(position).modelno;
            String sowostatus = getItem(position).sowostatus;
            String duedate = getItem(position).duedate;
            String problem = getItem(position).problem;
            String fopcomments = getItem(position).fopcomments;
            String lAssetDesc = getItem(position).lAssetDesc;
            String requestdate = getItem(position).requestdate;


            // A view that differs from convertView was newly inflated and has no tag yet. A reused
            // convertView already carries its holder from an earlier call.
            if (v != convertView && v != null) {

                holder = new ViewHolder();
                TextView tasksView = (TextView) v.findViewById(R.id.artist_albums_textview);
                TextView todoidView = (TextView) v.findViewById(R.id.txtToDoID);
                holder.tvfacility = (TextView) v.findViewById(R.id.txtfacilityname);
                holder.tvparentassetdesc = (TextView) v.findViewById(R.id.txtparentname);
                holder.tvDueDate = (TextView) v.findViewById(R.id.txtlastedinspecteddate);
                //llStatusBar
                holder.llStatusBar = (LinearLayout) v.findViewById(R.id.llStatus);
                holder.stextstatus = (TextView) v.findViewById(R.id.txtstatus);


                holder.tasksView = tasksView;
                holder.todoidView = todoidView;
                v.setTag(holder);

            }

            // From here every row, new or recycled, is re-bound through the holder. Each
            // visibility is set again on every call so recycled rows do not keep another row's
            // state.
            holder = (ViewHolder)v.getTag();

            holder.llStatusBar.setVisibility(View.GONE);

            holder.tvfacility.setVisibility(View.GONE);

            // Completed statuses "CP" and "AC" get a check icon on the right of the status text.
            // Every other status clears the icon, so a recycled row does not keep a stale check
            // mark.
            if ("CP".equals(sowostatus) || "AC".equals(sowostatus)) {
                holder.llStatusBar.setVisibility(View.VISIBLE);
                holder.stextstatus.setVisibility(View.VISIBLE);
                holder.stextstatus.setText("");
                holder.stextstatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check, 0);
                holder.stextstatus.setText("");
            } else {
                holder.llStatusBar.setVisibility(View.VISIBLE);
                holder.stextstatus.setVisibility(View.VISIBLE);
                holder.stextstatus.setText("");
                holder.stextstatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }

            // The due-date line is hidden when the value is empty or the literal "null". The text
            // is still set below, so a hidden line holds "Due Date: null".
            if ("".equals(duedate) || "null".equals(duedate)) {
                holder.tvDueDate.setVisibility(View.GONE);
            } else {
                holder.tvDueDate.setVisibility(View.VISIBLE);
            }

            holder.tvparentassetdesc.setVisibility(View.GONE);
            holder.tvDueDate.setText("Due Date: " + duedate);
            holder.tasksView.setText(assetcodelabel);
            // modelno is the work order id plus "PM", for example "12PM". SaveList reads this view
            // back when it builds its id list.
            holder.todoidView.setText(modelno);

            return v;

        }
    }

    /**
     * Posts a captured image's file name to SaveImageFilename as a record linked to an asset. It
     * returns the reply or "", and the reply is not used.
     */
    public class saveFileName extends AsyncTask<String, Void, String> {

        String results;


        public saveFileName(Context context) {

            mContext = context;
        }

        @Override
        protected String doInBackground(String... params) {

            // params[0] is the asset id. It is sent as parent_feature_id, with parent_feature
            // fixed to "hpm_asset".
            String mParentFeatureID = params[0];
            String mImageDesc = params[1];
            // Both the description and the file name come from params[1]. With the call in
            // alertDialogJobSuccess, both are the generated file name.
            String mFileName = params[1];

            SharedPreferences prefs = getActivity().getSharedPreferences("login_data", Context.MODE_PRIVATE);
            String nMemberKey = prefs.getString("memberKey", null);
            String nEmployeeKey = prefs.getString("employeeID", null);
            String nUserCode = prefs.getString("userCode", null);

            prefs = getActivity().getSharedPreferences("membership_data", Context.MODE_PRIVATE);
            String nWebServicesURL = prefs.getString("member_url_web_services", null);

            String results = "";

            List<NameValuePair> nvPairs = new ArrayList<NameValuePair>();

            nvPairs.add(new BasicNameValuePair("member_key", nMemberKey));
            nvPairs.add(new BasicNameValuePair("image_file", mFileName));
            nvPairs.add(new BasicNameValuePair("image_desc", mImageDesc));
            nvPairs.add(new BasicNameValuePair("parent_feature", "hpm_asset"));
            nvPairs.add(new BasicNameValuePair("parent_feature_id", mParentFeatureID));
            nvPairs.add(new BasicNameValuePair("employee_id", nEmployeeKey));

            HttpClient httpclient = new DefaultHttpClient();
            HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 15000);

            try {
                HttpPost postMethod = new HttpPost(nWebServicesURL + "hwServices/CISService.svc/SaveImageFilename");
                // Create JSON Object
                JSONObject holder = new JSONObject();
                Iterator<NameValuePair> iterator = nvPairs.iterator();
                while (iterator.hasNext()) {
                    NameValuePair next = iterator.next();
                    holder.put(next.getName(), next.getValue());
                }

                StringEntity se = new StringEntity(holder.toString());

                postMethod.setEntity(se);

                postMethod.setHeader("Accept", "application/json");
                postMethod.setHeader("Content-type", "application/json");

                HttpResponse response = httpclient.execute(postMethod);
                HttpEntity entity = response.getEntity();

                if (entity != null) {
                    results = RestClient.convertStreamToString(entity.getContent());
                    return results;
                }

            } catch (JSONException e) {
            } catch (IOException ioe) {
            }
            // Reached with "" when there is no entity or when an exception is caught. Exceptions
            // here are swallowed without logging.
            return results;
        }

        @Override
        protected void onPreExecute() {

            return;

        }

        /**
         * Does nothing with the reply, so the user gets no feedback about whether the file name
         * was saved.
         */
        @Override
        protected void onPostExecute(String result) {


            return;
        }


    }

}
