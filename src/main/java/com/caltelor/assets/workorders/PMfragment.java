/*
 * Shows a list of work-order rows built from JSON text cached in shared preferences, keeps that
 * cache fresh from a web service, and opens an action dialog for each tapped row. A refresh runs
 * syncPMData, which posts to MemberDataA, stores the reply under PM_DASHBOARD and starts
 * syncToDoData; that task parses the cached text into JazzArtist rows and installs a JazzAdapter.
 * A tap picks one of two dialogs from the row's status, child counts and dates. The dialog buttons
 * open the inspection form, the child-asset screen, a web page or a GIS query, and their results
 * come back through onActivityResult, which refreshes the list. A separate chain of tasks (list,
 * questions, answers) refills the local inspection tables after syncDataCompletely clears them.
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

import com.caltelor.assets.InspectionForm;
import com.caltelor.assets.PMChildActivities;
import com.caltelor.assets.R;
import com.caltelor.assets.db.DatabaseHandler;
import com.caltelor.assets.db.InspectionAnswerMaster;
import com.caltelor.assets.db.InspectionMaster;
import com.caltelor.assets.db.InspectionQuestionMaster;
import com.caltelor.assets.gis.GisActivityQuery2;
import com.caltelor.assets.hwmPopupWebView;
import com.caltelor.assets.map.hwmMapActivity;
import com.caltelor.assets.map.hwmMapQueryActivity;
import com.caltelor.assets.util.RestClient;
import com.caltelor.assets.util.Utils;

import cz.msebera.android.httpclient.HttpEntity;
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the swipe layout's refresh listener in onActivityCreated, so a pull-down gesture
 * lands in onRefresh.
 */
public class PMfragment extends ListFragment implements
		SwipeRefreshLayout.OnRefreshListener {

	/**
	 * Null until syncToDoData finishes its first parse with no row error. Each later successful
	 * parse replaces it, so the text watcher and the click handler always read the adapter
	 * currently on screen.
	 */
	private JazzAdapter adapter;
	/**
	 * Rebuilt from scratch on every syncToDoData run, so rows never pile up across refreshes.
	 */
	private ArrayList<JazzArtist> mArtists;
	/**
	 * Shared by the fragment and its tasks. The constructors of syncToDoData, syncPMData,
	 * saveFileName and build_ParentChildAssetCodesList assign this field, because those classes
	 * declare no context of their own. Once onActivityCreated starts syncToDoData, it holds the
	 * activity passed in, and later dialogs, refreshes and intents read it from here.
	 */
	Context mContext = getActivity();

	ActionBar actionBar;
    /**
     * Holds the most recently built action dialog. The button listeners dismiss the dialog through
     * this field, so it always refers to the last one shown.
     */
    AlertDialog alertDialog;

    /**
     * Written by build_ParentChildAssetCodesList in the background and read in its onPostExecute
     * as the query_ids extra for the map screen.
     */
    String parent_asset_id_list;

    private static final String TAG = "HiperWeb";

	/**
	 * Set each time an action dialog is built. publicAssetID is read again in onActivityResult
	 * when a photo comes back, so it names the asset of the last dialog opened.
	 */
	private String publicWOID;
	private String publicAssetID;
	
	// Activity request codes (used for onActivityResult)
    private static final int TAKE_IMAGE = 1;
    /**
     * Request codes that onActivityResult switches on. The GIS query and map screens use the
     * literal 5 instead of a named constant.
     */
    private static final int LOG_INSPECTION = 2;
    private static final int CHILD_ASSETS = 3;
    private Uri imageUri;
    private String nMemberID;
    private int noofchildsinspected;
    SwipeRefreshLayout swipeLayout;
    // UI references.
    ListView lv;
	
	ArrayList<String> stringTownsCodeArrayList = null;
    ArrayList<String> stringArrayList = null;
    ArrayList<String> stringLocationArrayList = null;
    ArrayList<String> stringClassArrayList = null;
    private EditText inputSearch;
    
    SubMenu subMenu1;
    public String tempTasks;
    
   LinearLayout llStatusBar;
   TextView stextstatus;
	
	@Override
    public void onRefresh() {
        // fetching new data from web service
        getPMsOnly();
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	      super.onCreate(savedInstanceState);
	   }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	      super.onActivityCreated(savedInstanceState);
	      lv =  getListView();
	      
	        // rootView is set in onCreateView, which the fragment lifecycle runs before
	        // onActivityCreated, so every lookup here finds the inflated asset_list layout.
	        swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
	        swipeLayout.setOnRefreshListener(this);
	        // Scheme colors for animation
	        swipeLayout.setColorScheme(android.R.color.holo_blue_bright,
	                android.R.color.holo_green_light,
	                android.R.color.holo_orange_light,
	                android.R.color.holo_red_light);

        // Asks the host activity to rebuild its options menu now that this fragment is showing.
        ActivityCompat.invalidateOptionsMenu(getActivity());

	        
	        // Kept for syncDataCompletely, which deletes the local inspection rows belonging to
	        // this member.
	        nMemberID = getActivity().getSharedPreferences("login_data", 0).getString("memberID", null);
	        
	        Spinner mSpinner = (Spinner) rootView.findViewById(R.id.layerSpinner);
	        Spinner mLocationSpinner = (Spinner) rootView.findViewById(R.id.locationSpinner);
	        Spinner mClassSpinner = (Spinner) rootView.findViewById(R.id.classSpinner);
	        Button btnMapView = (Button) rootView.findViewById(R.id.btn_mapview);
	        Button btnShowPMs = (Button) rootView.findViewById(R.id.btn_pmlist);
	        Button btnShowPMsMap = (Button) rootView.findViewById(R.id.btn_pmmap);
	        CheckBox cbShowNotInspected = (CheckBox) rootView.findViewById(R.id.cbShowNotInspected);
	        // The layout's filter controls, map buttons and spinners are all hidden, so on this
	        // screen only the search box and the list stay visible.
	        cbShowNotInspected.setVisibility(View.GONE);
	        	
	        	btnShowPMsMap.setVisibility(View.GONE);

				btnShowPMs.setVisibility(View.GONE);

				btnMapView.setVisibility(View.GONE);

				mSpinner.setVisibility(View.GONE);

				mLocationSpinner.setVisibility(View.GONE);

				mClassSpinner.setVisibility(View.GONE);
	        
	        // First fill comes from the cached PM_DASHBOARD text with no network call.
	        // Constructing this task also assigns mContext, which the click handler below passes
	        // to the dialogs.
	        new syncToDoData(getActivity()).execute();
	        
			// Chooses a dialog from the tapped row. A status of "CP" or "AC" with no child count
			// goes on to the dates. Any other status, or a nonzero count, gives the full action
			// dialog.
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	        		
	    		   // Every value comes from the JazzArtist at this position of the adapter's
	    		   // current, possibly filtered, list. That list can differ from mArtists while a
	    		   // search is active.
	    		   String sAssetClassID = adapter.getItem(position).assetclassid;
	    		   String sAssetID =  adapter.getItem(position).assetid;
	    		   String sWoID = adapter.getItem(position).woid;
	    		   String sAssetDesc = adapter.getItem(position).assetdesc;
	    		   String sAssetCode = adapter.getItem(position).assetcode;
	    		   String sTaskID = adapter.getItem(position).taskid;
	    		   String sRecID = adapter.getItem(position).recid;
	    		   String sCrewName = adapter.getItem(position).crewname;
	    		   String sWOStatus = adapter.getItem(position).sowostatus;
	    		   String sNoOfChilds = adapter.getItem(position).childno;
	    		   String sNoOfChildsLeft = adapter.getItem(position).childnoleft;
	    		   String sLastInspectedDate = adapter.getItem(position).lastinspecteddate;
	    		   String sRequestDate = adapter.getItem(position).requestdate;
	    		   // When parsing, SimpleDateFormat accepts one- or two-digit months and days, so
	    		   // this pattern reads the same text as the "MM/d/yyyy" pattern in JazzAdapter.
	    		   SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");

	    		   int nAssets = 0;
	    		   // The count is childno minus childnoleft, so "5" and "2" give 3. Both values
	    		   // must be integer text; other text makes parseInt throw NumberFormatException. A
	    		   // null, empty or "null" value (org.json's text for a JSON null) leaves the count
	    		   // at 0.
	    		   if ((sNoOfChilds != null && "".equals(sNoOfChilds) == false) && (sNoOfChildsLeft != null && "".equals(sNoOfChildsLeft) == false)
	    				   && !"null".equals(sNoOfChilds) && !"null".equals(sNoOfChildsLeft)) {
	    			   nAssets = Integer.parseInt(sNoOfChilds) - Integer.parseInt(sNoOfChildsLeft);
	    		   }

	    		   // Exact, case-sensitive match, so "cp" or a status with spaces around it counts
	    		   // as not complete.
	    		   if ("CP".equals(sWOStatus) || "AC".equals(sWOStatus)) {
	    			  //WO is complete/accepted
	    			  
	    			  if (nAssets == 0) {

	    		 		  //No Child Assets and WO is complete
	    		    	  
		    			   Date sLastInspectedDateDate = null;
		    			   Date sRequestDateDate = null;
		    	              
		    	           // Both dates must be non-empty. If either is missing, the
		    	           // work-order-only dialog is shown.
		    	           if (("".equals(sLastInspectedDate) == false && sLastInspectedDate != null) && ("".equals(sRequestDate) == false && sRequestDate != null)) {
		    		          try {
		    				   sLastInspectedDateDate = sdf.parse(sLastInspectedDate);
		    				   sRequestDateDate = sdf.parse(sRequestDate);
		    				 
		    				   // A same-day inspection counts as done, because equals is tested
		    				   // alongside after. For example, a row inspected and requested on
		    				   // the same day gets "Work Completed." and the reduced dialog.
		    				   if (sLastInspectedDateDate.after(sRequestDateDate) || sLastInspectedDateDate.equals(sRequestDateDate)) {
		    		    		 //Last inspected on or after the request date so Work Completed
		    					   alertDialogWorkOrderOnly(mContext, "Work Completed.", sWoID, sAssetDesc, sAssetCode, sTaskID, sRecID,sAssetID, sCrewName, nAssets, sAssetClassID);
		   		           } else { 
		    		    	   
		    		    	 //Request date is AFTER last inspected so show the full actions
		    		     	   alertDialogAssetActions(mContext, "Actions | " + sAssetDesc, sWoID, sAssetDesc, sAssetCode, sTaskID, sRecID,sAssetID, sCrewName, nAssets, sAssetClassID);
		    		         } 
		    				  
		    		          } catch (ParseException ex) {
		    		     	      ex.printStackTrace();
		    		     	      // A date that fails to parse counts as missing: work order only.
		    		     	      alertDialogWorkOrderOnly(mContext, "Work Completed.", sWoID, sAssetDesc, sAssetCode, sTaskID, sRecID,sAssetID, sCrewName, nAssets, sAssetClassID);
		    			      }
		    	           }
		    	           else
		    	           {
		    	        	   //Dates missing so work order only
			    		   		alertDialogWorkOrderOnly(mContext, "Work Completed.", sWoID, sAssetDesc, sAssetCode, sTaskID, sRecID,sAssetID, sCrewName, nAssets, sAssetClassID);
		   
		    	           }
	    		   
	    			  } else {
	    		    	//WO is complete and NO of childs > 0 so display work order and inspect 
	    		     	alertDialogAssetActions(mContext, "Actions | " + sAssetDesc, sWoID, sAssetDesc, sAssetCode, sTaskID, sRecID,sAssetID, sCrewName, nAssets, sAssetClassID);
	    			  }
	    			  
	    			  
	    		   }
	    		   else
	    		   {
	    			   // WO NOT complete
	    			   // proceed with actions only
	    			   alertDialogAssetActions(mContext, "Actions | " + sAssetDesc, sWoID, sAssetDesc, sAssetCode, sTaskID, sRecID,sAssetID, sCrewName, nAssets, sAssetClassID);
	    		   }
	    		   
				}
	        	
				
		 });
			// Looked up after the click listener is set. Typing filters whatever adapter is
			// current at that moment.
			inputSearch = (EditText) rootView.findViewById(R.id.inputSearch);

	        /**
	         * Enabling Search Filter
	         * */
	        inputSearch.addTextChangedListener(new TextWatcher() {

	            @Override
	            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
	                // When user changed the Text
	            	if (adapter != null) {
	            		// ArrayAdapter's filter matches each item's toString(), which JazzArtist
	            		// returns as assetdesc. Typing therefore filters on the asset description,
	            		// by prefix of the whole text or of any word in it, ignoring case.
	            		adapter.getFilter().filter(cs);
	            	}
	            }

	            @Override
	            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
	                    int arg3) {
	            }

	            @Override
	            public void afterTextChanged(Editable arg0) {
	            }
	        });


	        }

	/**
	 * Builds and shows the full action dialog for one row. It offers GIS query, inspection, child
	 * assets (only when nAssets is nonzero) and the work-order page. The URL and crew ID are read
	 * once here and captured by the listeners. crew_id from preferences, not the crewName
	 * parameter, becomes the crew_name extra.
	 */
	public void alertDialogAssetActions(final Context context, 
    		String msg,
    		final String WOID,
    		final String AssetDesc,
    		final String AssetCode,
    		final String TaskID,
    		final String RecID,
    		final String AssetID,
    		final String crewName, final int nAssets, final String AssetClassID) {
			String member_url;
			Context mcontext2 = getActivity();
			// A key that was never stored yields null here. String concatenation then puts the
			// text "null" at the front of the inspection URL.
			SharedPreferences settings = mcontext2.getSharedPreferences("membership_data", 0);
			member_url = settings.getString("member_url", null);

			SharedPreferences settings2 = getActivity().getSharedPreferences("login_data", 0);
			String crew_id = settings2.getString("crew_id", null);

    	AlertDialog.Builder builder;
        // API 21 and above get the Material light alert theme. Older devices fall back to the
        // default dialog theme.
        if (Build.VERSION.SDK_INT >= 21) {
            builder = new AlertDialog.Builder(getActivity() , android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(getActivity());
        }
        
        		// Recorded before the dialog shows, so onActivityResult can later name this asset
        		// even after the dialog is gone.
        		publicWOID = WOID;
        		publicAssetID = AssetID;
        		
        		// Get the layout inflater
        	    LayoutInflater inflater = LayoutInflater.from(getActivity());

        	    // The same popup_inspection_actions layout serves all three dialog builders. Each
        	    // one shows or hides buttons to suit its case.
        	    View view = inflater.inflate(R.layout.popup_inspection_actions, null); 

        	    Button btnGIS = (Button) view.findViewById(R.id.btnQueryGIS);
        	    btnGIS.setVisibility(View.VISIBLE);
        	    // Unlike the other buttons, this one leaves the dialog open when it launches its
        	    // screen.
        	    btnGIS.setOnClickListener(new View.OnClickListener() {
					 public void onClick(View view) {

							 String nMemberID = getActivity().getSharedPreferences("login_data", 0).getString("memberID", null);

							 // Compares the stored memberID as text. A match routes through
							 // build_ParentChildAssetCodesList, which collects child codes from
							 // cache before picking a screen. Any other member goes straight to
							 // GisActivityQuery2 with empty query_ids.
							 if ("96".equals(nMemberID)) {
								 // The order of these seven arguments is fixed: the task reads
								 // them back by index 0 to 6 as parent code, work order, crew,
								 // asset, record, task and asset class.
								 new build_ParentChildAssetCodesList(getActivity()).execute(AssetCode, WOID, crew_id, AssetID, RecID, TaskID, AssetClassID);
							 }
							 else {
								 // Starting Query Activity
								 Intent iQueryActivity = new Intent(mContext, GisActivityQuery2.class);
								 // The same extra keys that build_ParentChildAssetCodesList sends,
								 // except that query_ids is left empty here.
								 Bundle extras = new Bundle();
								 extras.putString("module", "CHILD");
								 extras.putString("parent_asset_code", AssetCode);
								 extras.putString("query_ids", "");
								 extras.putString("wo_id", WOID);
								 extras.putString("crew_name", crew_id);
								 extras.putString("task_id", TaskID);
								 extras.putString("wo_rec_id", RecID);
								 extras.putString("asset_id", AssetID);
								 extras.putString("asset_class_id", AssetClassID);
								 iQueryActivity.putExtras(extras);
								 // Request code 5 makes onActivityResult reload the list from the
								 // server when the query screen closes.
								 startActivityForResult(iQueryActivity, 5);
							 }
					 }
				 });
        	    
        	    Button btnInspection = (Button) view.findViewById(R.id.btnInspection);
        	    btnInspection.setOnClickListener(new View.OnClickListener() {
					 public void onClick(View view) {
						    
							 // Launched for a result with LOG_INSPECTION, so returning from the
							 // form triggers getPMsOnly and the row's counts and dates refresh.
							 Intent myIntent = new Intent(getActivity(), InspectionForm.class);
				        		
				        myIntent.putExtra("dashboard_mode", "GIS");
						myIntent.putExtra("task_id", TaskID);
						myIntent.putExtra("wo_rec_id", RecID);
						myIntent.putExtra("asset_id", AssetID);
						myIntent.putExtra("wo_id", WOID);
						myIntent.putExtra("crew_name", crew_id);
						// The work-order ID is appended raw to the URL, and "%20" is already
						// encoded in the fixed part.
						myIntent.putExtra("requested_job_cost_url", member_url + "hwmdashboard/woUpdate.asp?src=POP&action=INSPECTION&uReq=W.O.%20Number:" + WOID);
				        startActivityForResult(myIntent, LOG_INSPECTION);
	                    	
	                    
                    	// Dismisses through the field, which at this point holds the dialog built
                    	// by this call.
                    	alertDialog.dismiss();
					 }
				 });
        	    
        	    Button btnChilds = (Button) view.findViewById(R.id.btnChildAssets);
        	    // nAssets is childno minus childnoleft, as worked out by the caller. With "5" and
        	    // "5" it is 0 and the button is hidden. With "5" and "2" it is 3 and the button is
        	    // shown.
        	    if (nAssets == 0) {
        	    	btnChilds.setVisibility(View.GONE);
        	    } else {
					btnChilds.setVisibility(View.VISIBLE);
				}
        	    btnChilds.setOnClickListener(new View.OnClickListener() {
					 public void onClick(View view) {
	                	SharedPreferences settings = getActivity().getSharedPreferences("membership_data", 0);
	        		    String member_url = settings.getString("member_url", null);
	        		    SharedPreferences settings2 = getActivity().getSharedPreferences("login_data", 0);
	        		    String user_code = settings2.getString("userCode", null);
	        		    String member_id = settings2.getString("memberID", null);
	        		    String employee_id = settings2.getString("employeeID", null);
	        		    String member_name = settings2.getString("userName", null);
	        		    String crew_id = settings2.getString("crew_id", null);
	        		    
	        		    // Returning from this screen runs checkInternetConnection, which reloads
	        		    // only when online.
	        		    Intent myIntent = new Intent(getActivity(), PMChildActivities.class); 
						myIntent.putExtra("dashboard_mode", "GIS");
						myIntent.putExtra("task_id", TaskID);
						myIntent.putExtra("wo_rec_id", RecID);
						myIntent.putExtra("asset_id", AssetID);
						myIntent.putExtra("wo_id", WOID);
						myIntent.putExtra("crew_name", crew_id);

	        		    startActivityForResult(myIntent, CHILD_ASSETS); 
	                    	
	                    
                    	alertDialog.dismiss();
					 }
				 });
        	    
        	    // Opens the work-order page with startActivity, with no result and no dismiss. The
        	    // dialog is still on screen when the user comes back.
        	    Button btnWorkOrder = (Button) view.findViewById(R.id.btnWorkOrder);
				
        	    btnWorkOrder.setOnClickListener(new View.OnClickListener() {
				 public void onClick(View view) {
				    
					 						String member_url;
											SharedPreferences settings = getActivity().getSharedPreferences("membership_data", 0);
											member_url = settings.getString("member_url", null);

											SharedPreferences settings2 = getActivity().getSharedPreferences("login_data", 0);
											String user_code = settings2.getString("userCode", null);
											String member_id = settings2.getString("memberID", null);
											String employee_id = settings2.getString("employeeID", null);
											String member_name = settings2.getString("userName", null);

											Intent myIntent = new Intent(getActivity(), hwmPopupWebView.class);
			        		
											myIntent.putExtra("dashboard_mode", "GIS");
											// The work-order ID is appended to the edit page path
											// as the wo query value.
											myIntent.putExtra("requested_job_cost_url", member_url + "hwmCMMS/hwm_wo_close.asp?mode=edit&wo=" + WOID);
											startActivity(myIntent);
						 }
				 });
				
	        // With setCancelable(false), back presses and outside taps do nothing. Only Cancel or
	        // a button that calls dismiss closes the dialog.
	        builder.setMessage(msg)
	        .setView(view)
	        .setCancelable(false)
	        .setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	                dialog.cancel();
	            }
	        }); 
        // Assigned before show so that the listeners above, which read the field when clicked,
        // find this dialog.
        alertDialog = builder.create();
        
        alertDialog.show();

   
    }
	
	/**
	 * A reduced dialog for a completed order with nothing left to inspect. It offers only
	 * inspection and the work-order page. The GIS and child-asset buttons are hidden, and the
	 * asset-class parameter is not used.
	 */
	public void alertDialogWorkOrderOnly(final Context context, 
    		String msg,
    		final String WOID,
    		final String AssetDesc,
    		final String AssetCode,
    		final String TaskID,
    		final String RecID,
    		final String AssetID,
    		final String crewName, final int nAssets, final String FK_AssetClassID_RefID_R) {


		String member_url;
		Context mcontext2 = getActivity();
		SharedPreferences settings = mcontext2.getSharedPreferences("membership_data", 0);
		member_url = settings.getString("member_url", null);

		SharedPreferences settings2 = getActivity().getSharedPreferences("login_data", 0);
		String crew_id = settings2.getString("crew_id", null);

		AlertDialog.Builder builder;
		if (Build.VERSION.SDK_INT >= 21) {
			builder = new AlertDialog.Builder(getActivity() , android.R.style.Theme_Material_Light_Dialog_Alert);
		} else {
			builder = new AlertDialog.Builder(getActivity());
		}

		publicWOID = WOID;
		publicAssetID = AssetID;

		// Get the layout inflater
		LayoutInflater inflater = LayoutInflater.from(getActivity());

		View view = inflater.inflate(R.layout.popup_inspection_actions, null);

		Button btnGIS = (Button) view.findViewById(R.id.btnQueryGIS);
		// Hidden first because this dialog inflates the same layout as the full action dialog.
		btnGIS.setVisibility(View.GONE);

		Button btnChilds = (Button) view.findViewById(R.id.btnChildAssets);
		btnChilds.setVisibility(View.GONE);
        	    
        	    Button btnInspection = (Button) view.findViewById(R.id.btnInspection);
        	    btnInspection.setOnClickListener(new View.OnClickListener() {
					 public void onClick(View view) {
						    
	                    	Intent myIntent = new Intent(getActivity(), InspectionForm.class);
		        		
	                    myIntent.putExtra("dashboard_mode", "GIS");
						myIntent.putExtra("task_id", TaskID);
						myIntent.putExtra("wo_rec_id", RecID);
						myIntent.putExtra("asset_id", AssetID);
						myIntent.putExtra("wo_id", WOID);
						myIntent.putExtra("crew_name", crew_id);
						myIntent.putExtra("requested_job_cost_url", member_url + "hwmdashboard/woUpdate.asp?src=POP&action=INSPECTION&uReq=W.O.%20Number:" + WOID);
	                    startActivityForResult(myIntent, LOG_INSPECTION);
	                    	
	                    
                    	alertDialog.dismiss();
					 }
				 });
        	    
        	 
			//For inspection only (work completed)
			Button btnWorkOrder = (Button) view.findViewById(R.id.btnWorkOrder);

			// Same behaviour as the full dialog's work-order button: the preferences are read when
			// clicked, and the dialog stays open.
			btnWorkOrder.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {

					String member_url;
					SharedPreferences settings = getActivity().getSharedPreferences("membership_data", 0);
					member_url = settings.getString("member_url", null);

					SharedPreferences settings2 = getActivity().getSharedPreferences("login_data", 0);
					String user_code = settings2.getString("userCode", null);
					String member_id = settings2.getString("memberID", null);
					String employee_id = settings2.getString("employeeID", null);
					String member_name = settings2.getString("userName", null);

					Intent myIntent = new Intent(getActivity(), hwmPopupWebView.class);

					myIntent.putExtra("dashboard_mode", "GIS");
					myIntent.putExtra("requested_job_cost_url", member_url + "hwmCMMS/hwm_wo_close.asp?mode=edit&wo=" + WOID);
					startActivity(myIntent);
				}
			});
        	    
	        builder.setMessage(msg)
	        .setView(view)
	        .setCancelable(false)
	        .setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	                dialog.cancel();
	            }
	        }); 
        alertDialog = builder.create();
        
        alertDialog.show();

   
    }
	
	 /**
	  * Sends the on-screen order of rows to SaveSortOrderList as one comma-joined text of row IDs.
	  * It runs the network call on the calling thread. A reply whose first return_message is not
	  * SUCCESS, ignoring case, shows a toast. Any other reply shows the confirmation dialog.
	  */
	 public void SaveList(View view) {
	    	SharedPreferences settings = getActivity().getSharedPreferences("login_data", 0);
	      
	    	String memberKey = settings.getString("memberKey", null);
	    		String userCode = settings.getString("userCode", null);

			    	
	    		SharedPreferences settings2 = getActivity().getSharedPreferences("membership_data", 0);
	    		String member_url_web_services = settings2.getString("member_url_web_services", null);
	    		
	    		// Counts the rows the ListView's adapter holds, which includes rows scrolled off
	    		// screen.
	    		int nCount = getListView().getCount();

	    		String myList = "";
	    		String separator = "";
	    		
	    		for (int i=0; i<nCount; i++){
	    	        // Asks the adapter for a fresh row with no recycled view and no parent.
	    	        // JazzAdapter therefore binds every item, including off-screen ones, and
	    	        // txtToDoID carries that row's modelno.
	    	        View currentView = (View) getListAdapter().getView(i, null, null);
	    	        TextView textView = (TextView) currentView.findViewById(R.id.artist_albums_textview);
	    	    	
	    	        TextView tempToDoID = (TextView) currentView.findViewById(R.id.txtToDoID);
	    	        String tempID = tempToDoID.getText().toString();
	    	        // The separator is empty before the first ID, so rows "1234PM" and "5678PM"
	    	        // give "1234PM,5678PM". An empty list sends "".
	    	        myList += separator + tempID;
	    	    	separator = ",";
	    	     }  		    	
	    		
	    		ArrayList<NameValuePair> pairList = new ArrayList<NameValuePair>();
		    	pairList.add(new BasicNameValuePair("member_key", memberKey));
		    	pairList.add(new BasicNameValuePair("id_list", myList));
		    	
		    	HttpClient httpclient = new DefaultHttpClient();
	      			HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 15000);
	      		
	      			JSONObject holder = new JSONObject();
	      			
	      			String line = "";
	      			try {
	      				// The service address is the stored base text with the path appended. A
	      				// missing base gives a request the client cannot resolve, and that error
	      				// is caught below.
	      				HttpPost httppost = new HttpPost(member_url_web_services +  "hwServices/CISService.svc/SaveSortOrderList");
	      				// Add value pairs to JSON object
	      				for (NameValuePair nvp : pairList) {
	      					holder.put(nvp.getName(), nvp.getValue());
	      				}
	      				
			      
			      		StringEntity se;
			      		se = new StringEntity(holder.toString());

					    // sets the post request as the resulting string
					    httppost.setEntity(se);
					    // sets a request header so the page receving the request
					    // will know what to do with it
					    httppost.setHeader("Accept", "application/json");
					    httppost.setHeader("Content-type", "application/json");
					    
					    // Lifts StrictMode checks for the main thread, which calls this, so the network call below is allowed there.
					    StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
					    HttpEntity entity = httpclient.execute(httppost).getEntity();
					    if (entity != null) {
				    			line = RestClient.convertStreamToString(entity.getContent());
	
				    			// Wraps the reply so a bare JSON array becomes the SortOrder
				    			// field. org.json accepts the single-quoted key. A reply that is
				    			// not an array throws JSONException, which is caught below.
				    			line = "{'SortOrder':" + line + "}";
				    		            JSONObject jsonObjectAll = new JSONObject(line);
				    		            JSONArray jsonTaskList = jsonObjectAll.getJSONArray("SortOrder");
				    		            
			    		            	// Only the first element decides the outcome. An empty
			    		            	// array throws JSONException at index 0, which is only
			    		            	// logged.
			    		            	String taskFriendly = jsonTaskList.getJSONObject(0).getString("return_message");
			    		            	if (taskFriendly.toUpperCase().equals("SUCCESS") == false) {
				    		            	Toast.makeText(getActivity(), "List did not save", Toast.LENGTH_SHORT).show();
				    		            	return;
			    		            	}
			    		            	// Called only after a success reply. The dialog's one
			    		            	// button closes it with no further action.
			    		            	alertDialogInvalidConfigurationTasks(mContext, "Saved Successfully","Sort Order Saved Successfully. Proceed to your To Do List or return to sort more activities." );
					    }
				    
			      		} catch (JSONException e) {
			      		      // JSON and I/O failures are only logged. Encoding and protocol
			      		      // errors end the method silently. In every failure case the user
			      		      // sees no message.
			      		      Log.e(TAG, "JSON parse error: " + e.toString());
			      		} catch (UnsupportedEncodingException e) {
			      		} catch (ClientProtocolException e) {
			      		} catch (IOException e) {
			      		      Log.e(TAG, "HttpPost error: " + e.toString());
			      		}   	

	   
	   }
	
	 
	 /**
	  * Shows a titled message whose only button, "Sort More", just closes it. An AlertDialog
	  * button dismisses the dialog after its empty handler runs. The context parameter is not
	  * used; the builder takes getActivity().
	  */
	 public void alertDialogInvalidConfigurationTasks(final Context mContext, 
	    		String title,
	    		String msg) {

			AlertDialog.Builder builder;
			if (Build.VERSION.SDK_INT >= 21) {
				builder = new AlertDialog.Builder(getActivity() , android.R.style.Theme_Material_Light_Dialog_Alert);
			} else {
				builder = new AlertDialog.Builder(getActivity());
			}
			builder.setTitle(title);
		        builder.setMessage(msg)
		        .setCancelable(false)
		        .setNegativeButton("Sort More",new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
		           
		            }
		        });
		        builder.create().show();
	   
	 }
	 
	 /**
	  * Same shape as the dialog above with a "Go Back" button, for plain messages that need no
	  * follow-up action.
	  */
	 public void alertDialogMsg(final Context mContext, 
	    		String title,
	    		String msg) {

			AlertDialog.Builder builder;
			if (Build.VERSION.SDK_INT >= 21) {
				builder = new AlertDialog.Builder(getActivity() , android.R.style.Theme_Material_Light_Dialog_Alert);
			} else {
				builder = new AlertDialog.Builder(getActivity());
			}
			builder.setTitle(title);
		        builder.setMessage(msg)
		        .setCancelable(false)
		        .setNegativeButton("Go Back",new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
		           
		            }
		        });
		        builder.create().show();
	   
	 }

	/**
	 * A ten-argument form with no asset-class parameter. It builds the dialog on the context given
	 * but inflates with the shared mContext. Its listeners read preferences at click time, and it
	 * adds no listener to the GIS button.
	 */
	public void alertDialogAssetActions(final Context context,
			String msg,
			final String WOID,
			final String AssetDesc,
			final String AssetCode,
			final String TaskID,
			final String RecID,
			final String AssetID,
			final String crewName, final int nAssets) {


		AlertDialog.Builder builder;
		if (Build.VERSION.SDK_INT >= 21) {
			builder = new AlertDialog.Builder(context , android.R.style.Theme_Material_Light_Dialog_Alert);
		} else {
			builder = new AlertDialog.Builder(context);
		}

		publicWOID = WOID;
		publicAssetID = AssetID;

		// Get the layout inflater
		LayoutInflater inflater = LayoutInflater.from(mContext);

		// The GIS button in this layout keeps whatever visibility the layout gives it, because
		// this form never touches it.
		View view = inflater.inflate(R.layout.popup_inspection_actions, null);

		Button btnInspection = (Button) view.findViewById(R.id.btnInspection);
		btnInspection.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Reads the URL and crew on each click rather than when the dialog is built, so a
				// login change between the two is picked up.
				Context mcontext2 = mContext;
				SharedPreferences settings = mcontext2.getSharedPreferences("membership_data", 0);
				String member_url = settings.getString("member_url", null);

				SharedPreferences settings2 = mContext.getSharedPreferences("login_data", 0);
				String user_code = settings2.getString("userCode", null);
				String member_id = settings2.getString("memberID", null);
				String employee_id = settings2.getString("employeeID", null);
				String member_name = settings2.getString("userName", null);
				String crew_id = settings2.getString("crew_id", null);



				Intent myIntent = new Intent(mContext, InspectionForm.class);

				myIntent.putExtra("dashboard_mode", "GIS");
				myIntent.putExtra("task_id", TaskID);
				myIntent.putExtra("wo_rec_id", RecID);
				myIntent.putExtra("asset_id", AssetID);
				myIntent.putExtra("wo_id", WOID);
				myIntent.putExtra("crew_name", crew_id);
				myIntent.putExtra("requested_job_cost_url", member_url + "hwmdashboard/woUpdate.asp?src=POP&action=INSPECTION&uReq=W.O.%20Number:" + WOID);
				startActivityForResult(myIntent, LOG_INSPECTION);


				alertDialog.dismiss();
			}
		});

		Button btnChilds = (Button) view.findViewById(R.id.btnChildAssets);
		// Same rule as the other dialog: the child-assets button appears only for a nonzero
		// remaining count.
		if (nAssets == 0) {
			btnChilds.setVisibility(View.GONE);
		} else {
			btnChilds.setVisibility(View.VISIBLE);
		}
		btnChilds.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				Context mcontext2 = mContext;
				SharedPreferences settings = mcontext2.getSharedPreferences("membership_data", 0);
				String member_url = settings.getString("member_url", null);

				SharedPreferences settings2 = mContext.getSharedPreferences("login_data", 0);
				String user_code = settings2.getString("userCode", null);
				String member_id = settings2.getString("memberID", null);
				String employee_id = settings2.getString("employeeID", null);
				String member_name = settings2.getString("userName", null);
				String crew_id = settings2.getString("crew_id", null);

				Intent myIntent = new Intent(mContext, PMChildActivities.class);
				myIntent.putExtra("dashboard_mode", "GIS");
				myIntent.putExtra("task_id", TaskID);
				myIntent.putExtra("wo_rec_id", RecID);
				myIntent.putExtra("asset_id", AssetID);
				myIntent.putExtra("wo_id", WOID);
				myIntent.putExtra("crew_name", crew_id);
				startActivityForResult(myIntent, CHILD_ASSETS);


				alertDialog.dismiss();
			}
		});

		Button btnWorkOrder = (Button) view.findViewById(R.id.btnWorkOrder);

		// Opens the work-order close page without dismissing, matching the other two dialog
		// builders.
		btnWorkOrder.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				Context mcontext2 = mContext;
				SharedPreferences settings = mcontext2.getSharedPreferences("membership_data", 0);
				String member_url = settings.getString("member_url", null);

				SharedPreferences settings2 = mContext.getSharedPreferences("login_data", 0);
				String user_code = settings2.getString("userCode", null);
				String member_id = settings2.getString("memberID", null);
				String employee_id = settings2.getString("employeeID", null);
				String member_name = settings2.getString("userName", null);

				Intent myIntent = new Intent(mContext, hwmPopupWebView.class);

				myIntent.putExtra("dashboard_mode", "GIS");
				myIntent.putExtra("requested_job_cost_url", member_url + "hwmCMMS/hwm_wo_close.asp?mode=edit&wo=" + WOID);
				startActivity(myIntent);

			}
		});


		builder.setMessage(msg)
				.setView(view)
				.setCancelable(false)
				.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		// Stored in the shared field before show, for the dismiss calls in the listeners above.
		alertDialog = builder.create();

		alertDialog.show();


	}
	 
	/**
	 * Set once in onCreateView and used by onActivityCreated and checkInternetConnection to find
	 * views.
	 */
	View rootView = null;
		 
	 @Override
	    public View onCreateView(
	            LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
	        // attachToRoot is false because the fragment manager adds the returned view to the
	        // parent itself.
	        rootView = inflater.inflate(R.layout.asset_list, parent, false);

	        return rootView;

	    }
		
		/**
		 * Fetches every inspection question for the member and inserts each one into the local
		 * database. On success it starts getInspectionAnswers, so the answers load only after the
		 * questions. It keeps its own context and memberID fields rather than the fragment's.
		 */
		private class getInspectionQuestions extends AsyncTask<String, String, String> {
			Context mContext;
			String memberID;

			public getInspectionQuestions(Context context) {
				mContext = context;
			}


			@Override
			protected void onPreExecute() {

			}

			@Override
			protected String doInBackground(String... params) {
				// Read on the background thread. memberID is kept in a field so onPostExecute can
				// stamp the same member on every row.
				SharedPreferences settings = mContext.getSharedPreferences("login_data", 0);
				String memberKey = settings.getString("memberKey", null);
				String userCode = settings.getString("userCode", null);
				memberID = settings.getString("memberID", null);

				String member_url_web_services = mContext.getSharedPreferences("membership_data", 0).getString("member_url_web_services", null);

				ArrayList<NameValuePair> pairList = new ArrayList<NameValuePair>();

				pairList.add(new BasicNameValuePair("member_key", memberKey));
				// Empty IDs are sent as filters, asking for all questions and all surveys for this
				// member key.
				pairList.add(new BasicNameValuePair("survey_question_id", ""));
				pairList.add(new BasicNameValuePair("survey_id", ""));
				pairList.add(new BasicNameValuePair("user_code", userCode));

				String line = "";

				JSONObject holder = new JSONObject();

				new HashMap<String, String>();

				// defines a DefaultHttpClient instance.
				// then creates a new HttpPost passing in the url.
				HttpClient httpClient = new DefaultHttpClient();
				HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 15000);
				try {
					HttpPost httppost = new HttpPost(member_url_web_services + "hwServices/CISService.svc/getInspectionQuestions");

					// Add value pairs to JSON object
					for (NameValuePair nvp : pairList) {
						holder.put(nvp.getName(), nvp.getValue());
					}

					StringEntity se;
					se = new StringEntity(holder.toString());

					httppost.setEntity(se);
					// sets a request header so the page receving the request
					// will know what to do with it
					httppost.setHeader("Accept", "application/json");
					httppost.setHeader("Content-type", "application/json");

					HttpEntity entity = httpClient.execute(httppost).getEntity();
					if (entity != null) {

						line = RestClient.convertStreamToString(entity.getContent());
						// Wraps the reply array under InspectionQuestions for parsing in
						// onPostExecute. The text stays "" if there was no entity or the request
						// failed.
						line = "{'InspectionQuestions':" + line + "}";
					}
				} catch (JSONException e) {
					Log.e(TAG, "JSON parse error: " + e.toString());
				} catch (UnsupportedEncodingException e) {
				} catch (ClientProtocolException e) {
				} catch (IOException e) {
					Log.e(TAG, "HttpPost error: " + e.toString());
				}

				// Returns "" on any failure, which onPostExecute treats as nothing to store.
				return line;
			}



			@Override
			protected void onPostExecute(String line) {
				super.onPostExecute(line);
				// An empty reply skips parsing and the next task in the chain, so a failed fetch
				// ends the chain here.
				if (!"".equals(line)) {
					try {
						Log.i("Read from server", line);
						JSONObject jsonObjectAll = new JSONObject(line);
						JSONArray jsonTaskList = jsonObjectAll.getJSONArray("InspectionQuestions");
						String surveyQuestionID = "NONE";
						String surveyQuestionCode = "";
						String surveyQuestionName = "";
						String surveyStyle = "";
						String sortOrder = "";
						String questionType = "";
						String commentFieldLabel = "";
						String commentFieldValue = "";
						String internalNumericField = "";
						String internalQuestionRequiresAnswer = "";
						String questionEmailRecepients = "";
						String commentFieldEnabled = "";
						String commentFieldMax = "";
						String surveyIdFK = "";


						// getString throws JSONException when a key is absent. A row missing any
						// field stops the loop, keeps the rows already inserted and skips the
						// answers fetch. commentFieldValue and commentFieldMax are never read from
						// JSON and are stored as "".
						for (int i = 0; i < jsonTaskList.length(); i++) {
							surveyQuestionID = jsonTaskList.getJSONObject(i).getString("survey_question_id").toString();
							surveyQuestionCode = jsonTaskList.getJSONObject(i).getString("survey_question_code").toString();
							surveyQuestionName = jsonTaskList.getJSONObject(i).getString("survey_question").toString();
							surveyStyle = jsonTaskList.getJSONObject(i).getString("survey_style").toString();
							sortOrder = jsonTaskList.getJSONObject(i).getString("sort_order").toString();
							questionType = jsonTaskList.getJSONObject(i).getString("question_type").toString();
							commentFieldLabel = jsonTaskList.getJSONObject(i).getString("comment_field_label").toString();
							internalNumericField = jsonTaskList.getJSONObject(i).getString("internal_numeric_field").toString();
							internalQuestionRequiresAnswer = jsonTaskList.getJSONObject(i).getString("require_answer_to_question").toString();
							questionEmailRecepients = jsonTaskList.getJSONObject(i).getString("q_email_recepients").toString();
							commentFieldEnabled = jsonTaskList.getJSONObject(i).getString("comment_field_enabled").toString();
							surveyIdFK = jsonTaskList.getJSONObject(i).getString("survey_id_FK").toString();


							// A new DatabaseHandler is created for every row, and each insert goes
							// through its own handler.
							DatabaseHandler db = new DatabaseHandler(mContext);

							db.addInspectionQuestionRow(new InspectionQuestionMaster(memberID, surveyQuestionID, surveyQuestionCode, surveyQuestionName, surveyStyle, sortOrder, questionType, commentFieldLabel, commentFieldValue, internalNumericField, internalQuestionRequiresAnswer, questionEmailRecepients, commentFieldEnabled, commentFieldMax, surveyIdFK ));
						}

						// Chained from here so the answers run only after every question row has
						// been inserted.
						new getInspectionAnswers(mContext).execute();


					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

		}

		/**
		 * Last step of the inspection chain. It fetches all answer choices for the member and
		 * inserts each one into the local database. pinFlag and targetedReplyAction are never
		 * filled from JSON and are stored as "".
		 */
		private class getInspectionAnswers extends AsyncTask<String, String, String> {
			Context mContext;
			String memberID;

			public getInspectionAnswers(Context context) {
				mContext = context;
			}


			@Override
			protected void onPreExecute() {

			}

			@Override
			protected String doInBackground(String... params) {
				SharedPreferences settings = mContext.getSharedPreferences("login_data", 0);
				String memberKey = settings.getString("memberKey", null);
				String userCode = settings.getString("userCode", null);
				memberID = settings.getString("memberID", null);

				String member_url_web_services = mContext.getSharedPreferences("membership_data", 0).getString("member_url_web_services", null);

				ArrayList<NameValuePair> pairList = new ArrayList<NameValuePair>();

				pairList.add(new BasicNameValuePair("member_key", memberKey));
				pairList.add(new BasicNameValuePair("survey_answer_id", ""));
				pairList.add(new BasicNameValuePair("survey_question_id", ""));
				pairList.add(new BasicNameValuePair("user_code", userCode));

				String line = "";

				JSONObject holder = new JSONObject();

				new HashMap<String, String>();

				HttpClient httpClient = new DefaultHttpClient();
				HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 15000);
				try {
					HttpPost httppost = new HttpPost(member_url_web_services + "hwServices/CISService.svc/getInspectionResponses");

					// Add value pairs to JSON object
					for (NameValuePair nvp : pairList) {
						holder.put(nvp.getName(), nvp.getValue());
					}

					StringEntity se;
					se = new StringEntity(holder.toString());

					httppost.setEntity(se);
					// sets a request header so the page receving the request
					// will know what to do with it
					httppost.setHeader("Accept", "application/json");
					httppost.setHeader("Content-type", "application/json");

					HttpEntity entity = httpClient.execute(httppost).getEntity();
					if (entity != null) {

						line = RestClient.convertStreamToString(entity.getContent());
						line = "{'InspectionResponses':" + line + "}";
					}
				} catch (JSONException e) {
					Log.e(TAG, "JSON parse error: " + e.toString());
				} catch (UnsupportedEncodingException e) {
				} catch (ClientProtocolException e) {

				} catch (IOException e) {
					Log.e(TAG, "HttpPost error: " + e.toString());
				}

				return line;
			}



			@Override
			protected void onPostExecute(String line) {
				super.onPostExecute(line);
				// Same failure rule as the questions task: an empty reply inserts nothing.
				if (!"".equals(line)) {
					try {
						Log.i("Read from server", line);
						JSONObject jsonObjectAll = new JSONObject(line);
						JSONArray jsonTaskList = jsonObjectAll.getJSONArray("InspectionResponses");

						String surveyAnswerID = "";
						String surveyAnswerName = "";
						String surveyQuestionFK = "";
						String listValue = "";
						String surveyAnswerResponseSyle = "";
						String answerSortOrder = "";
						String conditionCode = "";
						String pinFlag = "";
						String targetedReplyAction = "";

						// Each answer's survey_question_id is stored as its question link, which
						// ties it to the rows the previous task inserted.
						for (int i = 0; i < jsonTaskList.length(); i++) {
							surveyAnswerID = jsonTaskList.getJSONObject(i).getString("survey_answer_id").toString();
							surveyAnswerName = jsonTaskList.getJSONObject(i).getString("survey_answer_name").toString();
							surveyQuestionFK = jsonTaskList.getJSONObject(i).getString("survey_question_id").toString();
							listValue = jsonTaskList.getJSONObject(i).getString("list_value").toString();
							surveyAnswerResponseSyle = jsonTaskList.getJSONObject(i).getString("survey_answer_response_style").toString();
							answerSortOrder = jsonTaskList.getJSONObject(i).getString("answer_sort_order").toString();
							conditionCode = jsonTaskList.getJSONObject(i).getString("condition_code").toString();


							DatabaseHandler db = new DatabaseHandler(mContext);

							db.addInspectionResponseRow(new InspectionAnswerMaster(memberID, surveyAnswerID, surveyAnswerName, surveyQuestionFK, listValue, surveyAnswerResponseSyle, answerSortOrder, conditionCode, pinFlag, targetedReplyAction));
						}

						DatabaseHandler db = new DatabaseHandler(mContext);

						db.getAllInspectionResponses();

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

		}
		
		
		
		/**
		 * First step of the inspection chain. It fetches the member's inspection definitions,
		 * inserts one row each, then starts getInspectionQuestions from onPostExecute.
		 */
		private class getInspectionsList extends AsyncTask<String, String, String> {
			Context mContext;
			String memberID;

			public getInspectionsList(Context context) {
				mContext = context;
			}


			@Override
			protected void onPreExecute() {

			}

			@Override
			protected String doInBackground(String... params) {
				SharedPreferences settings = mContext.getSharedPreferences("login_data", 0);
				String memberKey = settings.getString("memberKey", null);
				String userCode = settings.getString("userCode", null);
				memberID = settings.getString("memberID", null);

				String member_url_web_services = mContext.getSharedPreferences("membership_data", 0).getString("member_url_web_services", null);

				ArrayList<NameValuePair> pairList = new ArrayList<NameValuePair>();

				pairList.add(new BasicNameValuePair("member_key", memberKey));
				pairList.add(new BasicNameValuePair("survey_id", ""));
				pairList.add(new BasicNameValuePair("dept_id", ""));
				pairList.add(new BasicNameValuePair("user_code", userCode));

				String line = "";

				JSONObject holder = new JSONObject();

				new HashMap<String, String>();

				// defines a DefaultHttpClient instance.
				// then creates a new HttpPost passing in the url.
				HttpClient httpClient = new DefaultHttpClient();
				HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 15000);
				try {
					// The empty survey_id and dept_id filters above ask the service for every
					// inspection.
					HttpPost httppost = new HttpPost(member_url_web_services + "hwServices/CISService.svc/getInspections");

					// Add value pairs to JSON object
					for (NameValuePair nvp : pairList) {
						holder.put(nvp.getName(), nvp.getValue());
					}

					StringEntity se;
					se = new StringEntity(holder.toString());

					httppost.setEntity(se);
					// sets a request header so the page receving the request
					// will know what to do with it
					httppost.setHeader("Accept", "application/json");
					httppost.setHeader("Content-type", "application/json");

					HttpEntity entity = httpClient.execute(httppost).getEntity();
					if (entity != null) {

						line = RestClient.convertStreamToString(entity.getContent());
						line = "{'InspectionList':" + line + "}";
					}
				} catch (JSONException e) {
					Log.e(TAG, "JSON parse error: " + e.toString());
				} catch (UnsupportedEncodingException e) {
				} catch (ClientProtocolException e) {
				} catch (IOException e) {
					Log.e(TAG, "HttpPost error: " + e.toString());
				}

				return line;
			}



			@Override
			protected void onPostExecute(String line) {
				super.onPostExecute(line);
				if (!"".equals(line)) {
					try {
						Log.i("Read from server", line);
						JSONObject jsonObjectAll = new JSONObject(line);
						JSONArray jsonTaskList = jsonObjectAll.getJSONArray("InspectionList");
						String inspectionID = "NONE";
						String surveyCode = "";
						String surveyName = "";
						String deptID = "";
						String surveyIntro = "";
						String surveyHeader = "";
						String surveyFooter = "";
						String surveyStyle = "";
						String surveyTemplate = "";
						String taskID = "";
					    String assetClassID = "";
					    String skipAssetEditFlag = "";
					    String dateCreated = "";


						// dateCreated stays "" for every row, and the final constructor argument
						// is also "". Only the listed JSON fields come from the server.
						for (int i = 0; i < jsonTaskList.length(); i++) {
							inspectionID = jsonTaskList.getJSONObject(i).getString("survey_id").toString();
							surveyCode = jsonTaskList.getJSONObject(i).getString("survey_code").toString();
							surveyName = jsonTaskList.getJSONObject(i).getString("survey_name").toString();
							deptID = jsonTaskList.getJSONObject(i).getString("dept_id").toString();
							surveyIntro = jsonTaskList.getJSONObject(i).getString("intro_text").toString();
							surveyHeader = jsonTaskList.getJSONObject(i).getString("survey_header").toString();
							surveyFooter = jsonTaskList.getJSONObject(i).getString("survey_footer").toString();
							surveyStyle = jsonTaskList.getJSONObject(i).getString("survey_style").toString();
							surveyTemplate = jsonTaskList.getJSONObject(i).getString("survey_template").toString();
							taskID = jsonTaskList.getJSONObject(i).getString("task_id").toString();
							assetClassID = jsonTaskList.getJSONObject(i).getString("asset_class_id").toString();
							skipAssetEditFlag = jsonTaskList.getJSONObject(i).getString("skip_asset_edit_flag").toString();


							DatabaseHandler db = new DatabaseHandler(mContext);

							// Inserted with the memberID read in doInBackground.
							// syncDataCompletely deleted rows for nMemberID before this chain
							// began, so the two values must name the same member for the refill to
							// replace the old rows.
							db.addInspectionRow(new InspectionMaster(memberID, inspectionID, surveyCode, surveyName, deptID, surveyIntro, surveyHeader, surveyFooter, dateCreated, surveyStyle, surveyTemplate, taskID, assetClassID, skipAssetEditFlag, ""));
						}

						// Starts the questions fetch only after every inspection row parsed. A
						// JSONException above skips it.
						new getInspectionQuestions(mContext).execute();


					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

		}
		
		
		/**
		 * Rebuilds the list from the cached PM_DASHBOARD text with no network call. Its
		 * constructor stores the context in the fragment's shared mContext. syncPMData starts it
		 * after every server reply, and onActivityCreated starts it at startup.
		 */
		public class syncToDoData extends AsyncTask<String, Void, String>{

		    ProgressDialog progressDialog;
	
	    	String results;
	    	
	    	public syncToDoData(Context context){
	
	            mContext = context;
	        }

	    	@Override
	        protected void onPreExecute() {
		
	    	}
	
	    	@Override
		    protected String doInBackground(String... Str) {

                // Null when nothing has been cached yet for this login.
                results = mContext.getSharedPreferences("login_data", 0).getString("PM_DASHBOARD", null);

	    		return results;
		    }
	
		    @Override
		    protected void onPostExecute(String results) {

		        // The screen was left while the load ran: there is no list to fill.
		        if (getActivity() == null) {
		            return;
		        }
	    		
		        try {
		            // A null cache becomes "{'MyPm':null}", and getJSONArray then throws, which
		            // ends in the toast below rather than an empty list.
		            JSONObject jsonObjectAll = new JSONObject("{'MyPm':" + results + "}");
		            JSONArray jsonFacilityList = jsonObjectAll.getJSONArray("MyPm");

		            String mainTaskID = "";
		            String mainWOID = "";
		            String mainTaskDesc = "";
		            String mainAssetLabel = "";
		            String mainAssetDesc = "";
		            String mainAssetCode = "";
		            String mainAssetID = "";
		            String mainRecID = "";
		            String mainCrewName = "";
		            String mainSOWOStatus ="";
		            String mainDueDate = "";
		            String mainAssets = "";
		            String mainAssetsLeft = "";
		            String mainLastInspectedDate = "";
		            String mRequestDate = "";

		            // Set when any row has no record ID. The whole new list is then discarded and
		            // the previous adapter stays on screen.
		            Boolean bError = false;
		           
					// Replaced before parsing. If a row fails to parse, the toast is shown but
					// mArtists holds only the rows read so far, while the screen keeps the old
					// adapter.
					mArtists = new ArrayList<JazzArtist>();
		            
		            for (int i = 0; i < jsonFacilityList.length(); i++) {
		            	
		            	// Maps the service's generic return_* keys to row fields. For example,
		            	// return_code is the work-order ID, return_description is the record ID
		            	// and completed is the status compared against "CP" and "AC".
		            	mainRecID = jsonFacilityList.getJSONObject(i).getString("return_description");
		            	mainWOID = jsonFacilityList.getJSONObject(i).getString("return_code");
		            	mainTaskDesc = jsonFacilityList.getJSONObject(i).getString("return_description2");
		            	
		            	// Both the label and the asset ID are read from return_description6. The
		            	// label is never placed on the row; the row's visible task label is built
		            	// from return_description2.
		            	mainAssetLabel = jsonFacilityList.getJSONObject(i).getString("return_description6");
		            	String mainService_Type = jsonFacilityList.getJSONObject(i).getString("service_type_code");
		            	mainAssetDesc = jsonFacilityList.getJSONObject(i).getString("return_description5");
		            	mainTaskID = jsonFacilityList.getJSONObject(i).getString("return_description7");
		            	mainAssetID = jsonFacilityList.getJSONObject(i).getString("return_description6");
		            	mainCrewName = jsonFacilityList.getJSONObject(i).getString("return_description4");
		            	mainSOWOStatus = jsonFacilityList.getJSONObject(i).getString("completed");
		            	mainDueDate = jsonFacilityList.getJSONObject(i).getString("return_description8");
		            	mainAssets = jsonFacilityList.getJSONObject(i).getString("return_description9");
		            	mainAssetsLeft = jsonFacilityList.getJSONObject(i).getString("return_description10");
		            	mainLastInspectedDate = jsonFacilityList.getJSONObject(i).getString("return_description11");
		            	mRequestDate = jsonFacilityList.getJSONObject(i).getString("return_description12");
		            	mainAssetCode = jsonFacilityList.getJSONObject(i).getString("return_description13");
		                
		            	if (mainAssetDesc == null) {
		            		mainAssetDesc = "N/A";
		            	}
		            	
		            	// org.json gives the text "null" for a JSON null, so a null record ID in
		            	// any row marks the whole load as failed.
		            	if ("null".equals(mainRecID) || mainRecID == null) {
		            		bError = true;
		            	}
		            	
						//Set Values
						JazzArtist artist = new JazzArtist();
						artist.assetid = mainAssetID;
						artist.woid = mainWOID;
						artist.assetcode = mainAssetCode;
						artist.assetcodelabel = "Task: " + mainTaskDesc;
						artist.assetdesc = mainAssetDesc;
						// The work-order ID with "PM" appended, e.g. "1234" gives "1234PM".
						// JazzAdapter shows it in txtToDoID, and SaveList sends it back as the
						// row's ID.
						artist.modelno = mainWOID + "PM";
						artist.taskid = mainTaskID;
						artist.recid = mainRecID;
						artist.crewname = mainCrewName;
						artist.sowostatus = mainSOWOStatus;
						artist.duedate = mainDueDate;
						artist.childno = mainAssets;
						artist.childnoleft = mainAssetsLeft;
						artist.lastinspecteddate = mainLastInspectedDate;
						artist.requestdate = mRequestDate;

						mArtists.add(artist);
		            }

		            // Only a fully valid list replaces the adapter. setListAdapter also swaps the
		            // ListView's adapter, so the search filter and taps use the new rows.
		            if (bError == false) {
		            	
				            adapter = new JazzAdapter(mArtists);
		            	
					      setListAdapter(adapter);

						}
		        } catch (JSONException e){
		                // Shown for a missing cache, a reply that is not an array, or a row
		                // missing any key read above.
		                Toast.makeText(mContext, "Result from HiperWeb was unexpected: " + e.toString(), Toast.LENGTH_LONG).show();
		        }
		    }
	    	
	    	/**
	    	 * Posts the three filter codes to GetAssets on the calling thread and returns the raw
	    	 * reply text, or "" on any JSON or I/O error. It needs the fragment attached, because
	    	 * it reads preferences through getActivity().
	    	 */
	    	public String getToDoData(String Search_name, String FacilityCode, String LocationCode, String AssetClassCode){
	        	SharedPreferences settings = getActivity().getSharedPreferences("login_data", 0);

		    	String memberKey = settings.getString("memberKey", null);
					String userCode = settings.getString("userCode", null);

				  	SharedPreferences settings2 = getActivity().getSharedPreferences("membership_data", 0);
		    	String member_url_web_services = settings2.getString("member_url_web_services", null);
		    	  	String line = "";

			    	ArrayList<NameValuePair> pairList = new ArrayList<NameValuePair>();
			    	pairList.add(new BasicNameValuePair("member_key", memberKey));
			    	pairList.add(new BasicNameValuePair("location_id", LocationCode));
			    	pairList.add(new BasicNameValuePair("facility_id", FacilityCode));
			    	pairList.add(new BasicNameValuePair("asset_class_id", AssetClassCode));

					 // defines a DefaultHttpClient instance.
					// then creates a new HttpPost passing in the url.
					HttpClient httpClient = new DefaultHttpClient();
					HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 15000);
			    	JSONObject holder = new JSONObject();
			      	try {
			      			HttpPost httppost = new HttpPost(member_url_web_services +  "hwServices/CISService.svc/GetAssets");
			      			// Add value pairs to JSON object
			      			for (NameValuePair nvp : pairList) {
			      				holder.put(nvp.getName(), nvp.getValue());
			      			}
	
						    StringEntity requestMessageBody = new StringEntity(holder.toString());
						    
						    httppost.setEntity(requestMessageBody);
						    httppost.setHeader("Accept", "application/json");
						    httppost.setHeader("Content-type", "application/json");
						    
						    HttpEntity entity = httpClient.execute(httppost).getEntity();
						    if (entity != null) {
					    			line = RestClient.convertStreamToString(entity.getContent());
						    }
					    
				      		} catch (JSONException | IOException ex) {
			      		}   	
			    
		    	// The raw text, not wrapped, so a caller must add its own named field before
		    	// parsing it as an object.
		    	return line;
		    }
		    
		}
		
		/**
		 * One list row. syncToDoData fills its fields from the cached JSON. The click handler and
		 * JazzAdapter read the status, counts and dates from it to pick dialogs and status marks.
		 */
		public class JazzArtist {
        	public String assetid;
        	public String childnoleft;
        	public String childno;
        	public String lLastInspectedDate;
			public String modelno;
			public String assetcode;
       	 	public String lFacilityName;
			public String sowostatus;
			public String assetdesc;
			public String duedate;
			public String lParentAsseCode;
			public String recid;
			public String assetcodelabel;
			public String lParentAssetDesc;
			public String taskid;
			public String lParentID;
			public String lastinspecteddate;
			public String crewname;
			public String requestdate;
			public String woid;
			public String assetclassid;
			
			@Override
		    public String toString() {
		        // ArrayAdapter both writes this into artist_name_textview and matches search text
		        // against it, so the description drives both the display and the filter.
		        return assetdesc;
		    }
		}
		
	    /**
	     * Caches a row's views in its tag so that binding a recycled row skips the findViewById
	     * lookups.
	     */
	    public class ViewHolder {
	        public TextView tvfacility;
	        public TextView tvparentassetdesc;
	        public TextView tasksView;
	        public TextView tvDueDate;
	        public TextView todoidView;
			public LinearLayout llStatusBar;
			public TextView stextstatus;
	    }
	    	    
	    /**
	     * Fetches the member's work-order list from MemberDataA, writes a non-empty reply into the
	     * PM_DASHBOARD cache, then starts syncToDoData to redraw from that cache. It drives the
	     * swipe spinner on both ends of the run.
	     */
	    public class syncPMData extends AsyncTask<String, Void, String>{
	
	    	String results;
	    	
	    	public syncPMData(Context context){
	
	            // Stores into the fragment's shared mContext, the same field the other tasks and
	            // dialogs read.
	            mContext = context;
	        }

	    	@Override
	        protected void onPreExecute() {
				// Runs on the main thread before the request, so a programmatic refresh also shows
				// the spinner.
				swipeLayout.setRefreshing(true);
		
	    	}
	
	    	@Override
		    protected String doInBackground(String... Str) {
	    		
	    		SharedPreferences settings = mContext.getSharedPreferences("login_data", 0);
	    		String memberKey = settings.getString("memberKey", null);
					String userCode = settings.getString("userCode", null);
			  	SharedPreferences settings2 = mContext.getSharedPreferences("membership_data", 0);

	    	String member_url_web_services = settings2.getString("member_url_web_services", null);
	    	  	String line = "";

		    	ArrayList<NameValuePair> pairList = new ArrayList<NameValuePair>();
		    	pairList.add(new BasicNameValuePair("member_key", memberKey));
		    	// The request type the service uses to return work-order rows. The empty
		    	// rec_source and town_code send no filter.
		    	pairList.add(new BasicNameValuePair("member_request", "pms"));
		    	pairList.add(new BasicNameValuePair("user_code", userCode));
		    	pairList.add(new BasicNameValuePair("rec_source", ""));
		    	pairList.add(new BasicNameValuePair("town_code", ""));

		    	HttpClient httpClient = new DefaultHttpClient();
	      			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 15000);
	      		
	      			JSONObject holder = new JSONObject();
	      			
	      			try {
	      				// Runs on the background thread, so the network call needs no StrictMode
	      				// change. A failure returns "", and onPostExecute then keeps the old
	      				// cache.
	      				HttpPost httppost = new HttpPost(member_url_web_services +  "hwServices/CISService.svc/MemberDataA");
	      				// Add value pairs to JSON object
	      				for (NameValuePair nvp : pairList) {
	      					holder.put(nvp.getName(), nvp.getValue());
	      				}

			      
			      		StringEntity se;
			      		se = new StringEntity(holder.toString());

					    // sets the post request as the resulting string
					    httppost.setEntity(se);
					    // sets a request header so the page receving the request
					    // will know what to do with it
					    httppost.setHeader("Accept", "application/json");
					    httppost.setHeader("Content-type", "application/json");
					    
					    HttpEntity entity = httpClient.execute(httppost).getEntity();
					    if (entity != null) {
				    			line = RestClient.convertStreamToString(entity.getContent());
						    }
					    
				      		} catch (JSONException e) {
				      		      Log.e(TAG, "JSON parse error: " + e.toString());
				      		} catch (UnsupportedEncodingException e) {
				      		} catch (ClientProtocolException e) {
				      		} catch (IOException e) {
				      		      Log.e(TAG, "HttpPost error: " + e.toString());
				      		}   	


	    		// Either the raw reply array text or "" on failure, with no wrapping. syncToDoData
	    		// adds the MyPm wrapper when it reads the cache back.
	    		return line;
		    }
	
		    @Override
		    protected void onPostExecute(String results) {


				Context mcontext3 = mContext;
		    	
			      SharedPreferences settings2a = mcontext3.getSharedPreferences("login_data", 0);
					    SharedPreferences.Editor editor2 = settings2a.edit();

					    // The cache is cleared and then written, with two synchronous commits, so
					    // the stored value ends as the reply. A failed request returns "", which
					    // leaves the cached list in place for the reload that follows.
					    if (!"".equals(results)) {
					    	editor2.putString("PM_DASHBOARD", "");
					    	editor2.commit();
					    	editor2.putString("PM_DASHBOARD", results);
					    	editor2.commit();
					    }
					    
					 		    // Started even after a failed request, so the list is redrawn from
					 		    // whatever the cache holds.
					 		    new syncToDoData(mContext).execute();

							// Stops the spinner as soon as the redraw task is started. The quick
							// cache parse then runs on its own.
							swipeLayout.setRefreshing(false);

		    }
	    	
	    }
	    
	     /**
	      * Binds JazzArtist rows to assets_list_item. ArrayAdapter fills the name text, and this
	      * class fills the task label, row ID, due date and a status area. The status shows a
	      * check mark, a remaining-child count, or nothing.
	      */
	     public class JazzAdapter extends ArrayAdapter<JazzArtist>{
	        public JazzAdapter(List<JazzArtist> items) {
	            // ArrayAdapter writes each item's toString() into artist_name_textview inside
	            // assets_list_item.
	            super(getActivity(), R.layout.assets_list_item, R.id.artist_name_textview, items);
	        }

	        @Override
	        public View getView(int position, View convertView, ViewGroup parent) {
	            // Inflates a new row or reuses convertView, and has already set the description
	            // text by the time it returns.
	            View row = super.getView(position, convertView, parent);
		    	
		    	String mAssetCodeLabel = getItem(position).assetcodelabel;
		    	String mModelNo = getItem(position).modelno;
		    	String sSOWOStatus = getItem(position).sowostatus;
				String sDueDate = getItem(position).duedate;
				String sNoOfChilds = getItem(position).childno;
				String sNoOfChildsLeft = getItem(position).childnoleft;
				String sLastInspectedDate = getItem(position).lastinspecteddate;
				String sRequestDate = getItem(position).requestdate;
				// Parses with a one-letter day. Parsing still accepts two-digit days, so it reads
				// the same text as the click handler's "MM/dd/yyyy".
				SimpleDateFormat sdf = new SimpleDateFormat("MM/d/yyyy");

	            //Row not recycled: save a ViewHolder on it
	            if (row != convertView && row != null){
	        		
	            	TextView tasksTextView = (TextView)row.findViewById(R.id.artist_albums_textview);
	                TextView idTextView = (TextView)row.findViewById(R.id.txtToDoID);
	        		TextView facilityView = (TextView)row.findViewById(R.id.txtfacilityname);
					TextView statusView = (TextView)row.findViewById(R.id.txtparentname);
					TextView dueDateView = (TextView)row.findViewById(R.id.txtlastedinspecteddate);
					LinearLayout llStatus = (LinearLayout)row.findViewById(R.id.llStatus);
					TextView stxtstatus = (TextView) row.findViewById(R.id.txtstatus);
        		
	                //Save ViewHolder
	                ViewHolder holder = new ViewHolder();
	                holder.tvfacility = facilityView;
					holder.tvparentassetdesc = statusView;
					holder.tvDueDate = dueDateView;
					holder.llStatusBar = llStatus;
					holder.stextstatus = stxtstatus;
	                holder.tasksView = tasksTextView;
	                holder.todoidView = idTextView;
	                // Only new rows get a holder. A recycled row keeps the holder from its first
	                // bind, which is why every view below is reset on each call.
	                row.setTag(holder);

	            }
	            
	            //ViewHolder Pattern
				ViewHolder holder = (ViewHolder) row.getTag();
				// Hidden first and shown again only by a status branch, so a recycled row never
				// keeps the previous row's status bar.
				holder.llStatusBar.setVisibility(View.GONE);
				holder.tvfacility.setVisibility(View.GONE);


				// The same childno minus childnoleft count the click handler uses, so the badge
				// and the dialog agree. "5" and "2" show 3.
				int nAssets = 0;
				if (("".equals(sNoOfChilds) == false && sNoOfChilds != null) && ("".equals(sNoOfChildsLeft) == false && sNoOfChildsLeft != null)
						&& !"null".equals(sNoOfChilds) && !"null".equals(sNoOfChildsLeft)) {
					nAssets = Integer.parseInt(sNoOfChilds) - Integer.parseInt(sNoOfChildsLeft);
				}

				// A completed or accepted order first gets a blank status text with no icon, then
				// the branches below add a mark or a count.
				if ("CP".equals(sSOWOStatus) || "AC".equals(sSOWOStatus)) {
					holder.llStatusBar.setVisibility(View.VISIBLE);
					holder.stextstatus.setVisibility(View.VISIBLE);
					holder.stextstatus.setText("");
					// Cleared first, since a recycled row keeps its last drawable; only an inspected order gets the check mark below.
					holder.stextstatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);


					// Unlike the count check above, this test lets the text "null" through. Such a
					// row reaches the date check with nAssets at 0.
					if (("".equals(sNoOfChilds) == false && sNoOfChilds != null) && ("".equals(sNoOfChildsLeft) == false && sNoOfChildsLeft != null)) {

						// A zero remaining count defers to the dates, as the click handler does. A
						// nonzero count shows the number.
						if (nAssets == 0) {
							//Checkmark only if last inspected on or after the request date

							Date sLastInspectedDateDate = null;
							Date sRequestDateDate = null;

							if (("".equals(sLastInspectedDate) == false && sLastInspectedDate != null) && ("".equals(sRequestDate) == false && sRequestDate != null)) {
								try {
									sLastInspectedDateDate = sdf.parse(sLastInspectedDate);
									sRequestDateDate = sdf.parse(sRequestDate);

									// A same-day or later inspection earns the check mark,
									// matching the rule that opens the "Work Completed." dialog.
									if (sLastInspectedDateDate.after(sRequestDateDate) || sLastInspectedDateDate.equals(sRequestDateDate)) {


										holder.stextstatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check, 0);
										holder.stextstatus.setText("");
									} else {
										holder.stextstatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
										holder.stextstatus.setText("");
									}
								} catch (ParseException e) {
									// An unparsable date leaves the status blank, because the icon
									// and text were cleared before the try.
									e.printStackTrace();
								}
							}


						} else {
							//Show the remaining count
							holder.stextstatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
							// The number of children still counted for this order, e.g. "3".
							holder.stextstatus.setText(Integer.toString(nAssets));
						}

					}


				} else {
					//Work Order is still active so just return how many needed with out checkmark
					if (nAssets == 0) {

						// An open order with nothing counted shows an empty status bar, with no
						// mark and no number.
						holder.llStatusBar.setVisibility(View.VISIBLE);
						holder.stextstatus.setVisibility(View.VISIBLE);
						holder.stextstatus.setText("");
						holder.stextstatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);


					} else {
						holder.llStatusBar.setVisibility(View.VISIBLE);
						holder.stextstatus.setVisibility(View.VISIBLE);
						holder.stextstatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
						holder.stextstatus.setText(Integer.toString(nAssets));
					}
				}



				// The due-date line is hidden for "" or the text "null". Its text is still set
				// below on every bind.
				if (("".equals(sDueDate) == false) && ("null".equals(sDueDate) == false)) {
					holder.tvDueDate.setVisibility(View.VISIBLE);
				} else {
					holder.tvDueDate.setVisibility(View.GONE);
				}

				holder.tvparentassetdesc.setVisibility(View.GONE);

				//Set Values
				holder.tvDueDate.setText("Due Date: " + sDueDate);
	                // The row ID view shows modelno, which SaveList later reads back from freshly
	                // built rows.
	                holder.tasksView.setText(mAssetCodeLabel);
	                holder.todoidView.setText(mModelNo);
	            
	            return row; 
	        }
	                 
	    }  

	    /**
	     * Deletes this member's inspections, questions and responses synchronously, then starts
	     * the inspection chain and a list refresh. AsyncTask's default executor runs tasks one at
	     * a time, so syncPMData and the chained question and answer tasks queue in start order.
	     */
	    protected void syncDataCompletely() {
	    	DatabaseHandler db = new DatabaseHandler(mContext);
	    	// The deletes finish before any task starts, so the chain's inserts never meet old
	    	// rows for this member.
	    	db.deleteInspections(db.getWritableDatabase(), nMemberID);
	    	db.deleteQuestions(db.getWritableDatabase(), nMemberID);
	    	db.deleteResponses(db.getWritableDatabase(), nMemberID);
	    	db.close();

	    	// Later steps are started from each task's onPostExecute, not from here, so only the
	    	// first step is queued now.
	    	new getInspectionsList(mContext).execute();
	    	new syncPMData(mContext).execute();
	    }

	    /**
	     * The refresh used by the swipe gesture and by onActivityResult. It reloads the server
	     * list but leaves the inspection tables untouched.
	     */
	    protected void getPMsOnly() {
	    	new syncPMData(mContext).execute();
	    }
	    
	    /**
	     * Opens the map screen with no extras and no result handling.
	     */
	    public void getMapView(View v){
	           Intent iMapActivity = new Intent(mContext, hwmMapActivity.class);
	        
	           // Starting Map Activity
    	        startActivity(iMapActivity);
	    }
	    
	    /**
	     * Slides the message box down with "No Connection Detected" when Utils.isOnline reports
	     * false. Otherwise it slides the box away and reloads the list. Both animations keep their
	     * end state, and their listeners set the box's final visibility.
	     */
	    private void checkInternetConnection() {
			Animation slideUpAnimation = AnimationUtils.loadAnimation(mContext,
					R.anim.slidedown);
			Animation slideDownAnimation = AnimationUtils.loadAnimation(mContext,
					R.anim.slideup);
			LinearLayout myMessagebox = (LinearLayout) rootView.findViewById(R.id.llMessageBox);
			
			TextView mytxtMessage = (TextView) rootView.findViewById(R.id.txtMessage);
					
			// Only the online branch calls getPMsOnly. Returning from the child-asset screen while
			// offline leaves the list as it was.
			boolean check = Utils.isOnline(mContext);
			if (check == false) {
				
				mytxtMessage.setText("No Connection Detected");
				myMessagebox.startAnimation(slideUpAnimation);
			} else {
				myMessagebox.startAnimation(slideDownAnimation);
				getPMsOnly();
			}
			// Fill-after keeps the box at the animation's end position, and the listener then sets
			// visibility to match.
			slideUpAnimation.setFillAfter(true);
		    slideUpAnimation.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				myMessagebox.setVisibility(View.VISIBLE);
			}

			public void onAnimationRepeat(Animation animation) {
			}
		    });
			slideDownAnimation.setFillAfter(true);
			slideDownAnimation.setAnimationListener(new Animation.AnimationListener() {

				public void onAnimationStart(Animation animation) {
				}

				public void onAnimationEnd(Animation animation) {
					myMessagebox.setVisibility(View.GONE);
				}

				public void onAnimationRepeat(Animation animation) {
				}
			});			
		}
	    
	    /**
	     * Routes each returning screen to a follow-up. A finished photo re-offers the camera. The
	     * inspection form and the query screens reload from the server. The child-asset screen
	     * reloads only when the connection check passes.
	     */
	    @Override
	    public void onActivityResult(int requestCode, int resultCode, Intent data) {
	        // if the result is capturing Image
	        super.onActivityResult(requestCode, resultCode, data);
	        if (requestCode == TAKE_IMAGE) {
	            if (resultCode == Activity.RESULT_OK) {
	                // successfully captured the image
	            	alertDialogJobSuccess(mContext, "Picture information sent successfully. Remember to unload all your images for this device taken to the specified folder.", publicAssetID);
	            }
	        } else if (requestCode == LOG_INSPECTION) {
	        		// Any result code reloads, so even a cancelled inspection refreshes the list.
	        		getPMsOnly();
	        } else if (requestCode == CHILD_ASSETS) {
				// Goes through the connection check, which shows the offline banner instead of
				// trying a reload that would fail.
				checkInternetConnection();
	        } else if (requestCode == 5) {
				// Code 5 comes from both GisActivityQuery2 and hwmMapQueryActivity, whichever the
				// GIS button opened.
				getPMsOnly();
			}
	    }

	 	/**
	 	 * Reports a successful photo and offers another. Each "Take another Pic" launches the
	 	 * camera with TAKE_IMAGE, and a good result comes back here through onActivityResult, so
	 	 * the user can loop until Cancel.
	 	 */
	 	public void alertDialogJobSuccess(final Context context, 
	        		String msg,
	        		final String AssetID) {
	    			
	    			AlertDialog.Builder builder;
	    			if (Build.VERSION.SDK_INT >= 21) {
	    				builder = new AlertDialog.Builder(context , android.R.style.Theme_Material_Light_Dialog_Alert);
	    			} else {
	    				builder = new AlertDialog.Builder(context);
	    			}
	    	        builder.setMessage(msg)
	    	        .setCancelable(false)
	    	        .setPositiveButton("Take another Pic",new DialogInterface.OnClickListener() {
	    	            public void onClick(DialogInterface dialog, int id) {
	    	    	    	// A new timestamp on every tap keeps file names for the same asset
	    	    	    	// apart, at a resolution of one second.
	    	    	    	SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
	    	            	String mDate = mDateFormat.format(new Date());

	    	    	        		 Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

	    	    	        		 String mImageName="";
	    	    	        		// Named "IMG_" + asset ID + "_" + the timestamp + ".jpg". Two
	    	    	        		// shots of the same asset within one second get the same name.
	    	    	        		mImageName = "IMG_" + AssetID +  "_" + mDate + ".jpg";

	    	    	        	    // Created once under the external storage root. Later taps
	    	    	        	    // find the directory and skip mkdirs.
	    	    	        	    File mkFile = new File(Environment.getExternalStorageDirectory() + "/HiperWeb Assets/");
	    	    	        	    if (!mkFile.isDirectory()) {
	    	    	        	    	mkFile.mkdirs();
	    	    	        	    }
	    	    	        	    
	    	    	        		 File file = new File(mkFile, mImageName);
	    	    	        	    
	    	    	        		 String path = file.getAbsolutePath();
	    	    	        		 // FileProvider throws IllegalArgumentException unless this
	    	    	        		 // authority and the directory are declared for the app's
	    	    	        		 // provider. imageUri is then handed to the camera as its
	    	    	        		 // output.
	    	    	        		 imageUri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".profileimage.fileprovider", file); 

	    	    	        		// create parameters for Intent with Source and Destination
	    	    	        		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
	    	    	        		intent.putExtra("FileName", mImageName);
	    	    	        		intent.putExtra("AssetID", AssetID);


	    	    	        	    // Run the media scanner
	    	    	        		MediaScannerConnection.scanFile(mContext, new String[] {path },
	    	    	        	                null,
	    	    	        	                new MediaScannerConnection.OnScanCompletedListener() {
	    	    	        	                    public void onScanCompleted(String path, Uri uri) {

	    	    	        	                    }
	    	    	        	                });
	    	    	        		 
	    	    	        		// The file name is sent to the server right after the camera
	    	    	        		// is launched, not when its result arrives.
	    	    	        		startActivityForResult(intent, TAKE_IMAGE);   
	    	    	        		
	    	    	        		//Save the file name to the database
	   	    	        		 	new saveFileName(mContext).execute(AssetID, mImageName, mImageName);
	    	            }
	    	        })
	    	        .setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
	    	            public void onClick(DialogInterface dialog, int id) {
	    	                dialog.cancel();
	    	            }
	    	        });
	    	        builder.create().show();
	    	   
	    	 }

		 	/**
		 	 * Posts one image record to SaveImageFilename, linking the file name to an asset. It
		 	 * takes three arguments in order: asset ID, file name and description. The task stores
		 	 * its context in the fragment's shared mContext.
		 	 */
		 	public class saveFileName extends AsyncTask<String, Void, String>{
		    	String results;
		    	
		    	public saveFileName(Context context){
		
		            mContext = context;
		        }

		    	@Override
		        protected void onPreExecute() {
		    	}
		
		    	@Override
			    protected String doInBackground(String... params) {
			   		// The first argument is the asset ID from alertDialogJobSuccess, sent below as
			   		// parent_feature_id.
			   		String TaskID = params[0];
			   		String FileName = params[1];
			   		// Both the image_file and image_desc values come from the second argument, so
			   		// the description sent always equals the file name.
			   		String VisitNote = params[1];

			    		SharedPreferences settings = getActivity().getSharedPreferences("login_data", 0);
				    	String memberKey = settings.getString("memberKey", null);
     				String employeeID = settings.getString("employeeID", null);
     				String userCode = settings.getString("userCode", null);
				    		String member_url_web_services = getActivity().getSharedPreferences("membership_data", 0).getString("member_url_web_services", null);
				    	String line = "";

				    	ArrayList<NameValuePair> pairList = new ArrayList<NameValuePair>();
				    	pairList.add(new BasicNameValuePair("member_key", memberKey));
				    	pairList.add(new BasicNameValuePair("image_file", FileName));
				    	pairList.add(new BasicNameValuePair("image_desc", VisitNote));
				    	// Fixed feature type. Together with parent_feature_id it tells the service
				    	// which record the image belongs to.
				    	pairList.add(new BasicNameValuePair("parent_feature", "hpm_asset"));
				    	pairList.add(new BasicNameValuePair("parent_feature_id", TaskID));
				    	pairList.add(new BasicNameValuePair("employee_id", employeeID));
				    	
				    	HttpClient httpClient = new DefaultHttpClient();
			      			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 15000);

				    	JSONObject holder = new JSONObject();

			      			try {
			      				HttpPost httppost = new HttpPost(member_url_web_services +  "hwServices/CISService.svc/SaveImageFilename");

			      				// Add value pairs to JSON object
			      				for (NameValuePair nvp : pairList) {
			      					holder.put(nvp.getName(), nvp.getValue());
			      				}

					      
					      		StringEntity se;
					      		se = new StringEntity(holder.toString());

							    // sets the post request as the resulting string
							    httppost.setEntity(se);
							    // sets a request header so the page receving the request
							    // will know what to do with it
							    httppost.setHeader("Accept", "application/json");
							    httppost.setHeader("Content-type", "application/json");
							    
							    HttpEntity entity = httpClient.execute(httppost).getEntity();
							    if (entity != null) {
							    		line = RestClient.convertStreamToString(entity.getContent());
							    }
							    
					      		} catch (JSONException | IOException e) {
					      		}   	


			    		// The reply text is returned but onPostExecute does nothing with it, so a
			    		// failed save is not shown to the user.
			    		return line;
			    }
		
			    @Override
			    protected void onPostExecute(String str) {
			    }
			    
			}
		 	
		 	/**
		 	 * Collects child codes for a parent asset from the cached PM_CHILD_ASSETS text, then
		 	 * opens a query screen. One stored memberID gets the map screen with the matched row
		 	 * IDs; any other gets the GIS query screen with the parent code followed by child
		 	 * codes.
		 	 */
		 	public class build_ParentChildAssetCodesList extends AsyncTask<String, Void, String> {
		 		ProgressDialog progressDialog;
		 		String results;
		 		String lParentAssetCode = "";
		 		String sWoId = "";
		 		String sCrewId = "";
		 		String sAssetID = "";
		 		String sRecID = "";
		 		String sTaskID = "";
		 		String sAssetClassID = "";



		 		public build_ParentChildAssetCodesList(Context context) {
		 			mContext = context;
		 		}


		 		@Override
		 		protected void onPreExecute() {
		 		}

		 		@Override
		 		protected String doInBackground(String... params) {
		 			String separator = "";
		 			// Cleared first, because the fragment field keeps the previous run's list.
		 			parent_asset_id_list = "";

		 			String parent_asset_code = params[0];
		 			sWoId = params[1];
		 			sCrewId = params[2];
		 			sAssetID = params[3];
		 			sRecID = params[4];
		 			sTaskID = params[5];
		 			sAssetClassID = params[6];

		 			lParentAssetCode = parent_asset_code;
		 			SharedPreferences settings = getActivity().getSharedPreferences("login_data", 0);
		 			// Null when nothing is cached, which makes the JSON parse throw and leaves
		 			// only the parent code in the result.
		 			results = settings.getString("PM_CHILD_ASSETS", null);

		 			// Starts with the parent code; matching child codes are appended to it
		 			String str1 = parent_asset_code;

		 			try {
		 				JSONObject jsonObjectAll = new JSONObject("{'ParentChildList':" + results + "}");

		 				JSONArray jsonFacilityList = jsonObjectAll.getJSONArray("ParentChildList");

		 				// getString throws for a missing key, so each entry must carry
		 				// return_description through return_description8. The values read without
		 				// assignment serve only that check.
		 				for (int i = 0; i < jsonFacilityList.length(); i++) {

		 					jsonFacilityList.getJSONObject(i).getString("return_description");
		 					String return_code = jsonFacilityList.getJSONObject(i).getString("return_code");
		 					String return_description2 = jsonFacilityList.getJSONObject(i).getString("return_description2");
		 					jsonFacilityList.getJSONObject(i).getString("return_description3");
		 					jsonFacilityList.getJSONObject(i).getString("return_description4");
		 					jsonFacilityList.getJSONObject(i).getString("return_description5");
		 					jsonFacilityList.getJSONObject(i).getString("return_description6");
		 					jsonFacilityList.getJSONObject(i).getString("return_description7");
		 					String return_description8 = jsonFacilityList.getJSONObject(i).getString("return_description8");

		 					// A child is an entry whose return_description8 equals the parent
		 					// code. For parent "P1" with entries (10, "C1", "P1"), (11, "C2", "X")
		 					// and (12, "C3", "P1"), str1 becomes "P1,C1,C3" and the ID list
		 					// becomes "10,12".
		 					if (parent_asset_code.equals(return_description8)) {

		 						str1 = str1 + "," + return_description2;
		 						parent_asset_id_list = parent_asset_id_list + separator + return_code;
		 						separator = ",";
		 					}
		 				}

		 			} catch (JSONException e) {
		 				// A toast must be shown on the main thread, hence runOnUiThread from
		 				// doInBackground. A parse failure partway keeps the matches found so far.
		 				final String message = "Result from HiperWeb was unexpected: " + e.toString();
		 				getActivity().runOnUiThread(new Runnable() {
		 					@Override
		 					public void run() {
		 						Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
		 					}
		 				});
		 			}

		 			// Handed to onPostExecute as the comma list of parent and child codes.
		 			return str1;
		 		}

		 		@Override
		 		protected void onPostExecute(String result) {

		 			// Read again here instead of passed in, so the same stored memberID test as
		 			// the GIS button chooses the screen.
		 			String nMemberID = getActivity().getSharedPreferences("login_data", 0).getString("memberID", null);

		 			if ("96".equals(nMemberID)) {
		 				//START MAP VIEW
		 				Intent iMapActivity = new Intent(mContext, hwmMapQueryActivity.class);

		 				Bundle extras = new Bundle();
		 				extras.putString("dashboard_mode", "QUERY");
		 				extras.putString("module", "CHILD");
		 				extras.putString("parent_asset_code", lParentAssetCode);
		 				// The map screen gets row IDs from return_code, not the codes list
		 				// returned by doInBackground.
		 				extras.putString("query_ids", parent_asset_id_list);
		 				extras.putString("wo_id", sWoId);
		 				extras.putString("crew_name", sCrewId);
		 				extras.putString("task_id", sTaskID);
		 				extras.putString("wo_rec_id", sRecID);
		 				extras.putString("asset_id", sAssetID);
		 				extras.putString("asset_class_id", sAssetClassID);
		 				iMapActivity.putExtras(extras);
		 				// Starting Map Activity
		 				startActivityForResult(iMapActivity, 5);
		 			}
		 			else {
		 				// Starting Query Activity
		 				Intent iQueryActivity = new Intent(mContext, GisActivityQuery2.class);
		 				Bundle extras = new Bundle();
		 				extras.putString("module", "CHILD");
		 				extras.putString("parent_asset_code", lParentAssetCode);
		 				// The query screen gets the code list, with the parent code first, e.g.
		 				// "P1,C1,C3".
		 				extras.putString("query_ids", result);
		 				extras.putString("wo_id", sWoId);
		 				extras.putString("crew_name", sCrewId);
		 				extras.putString("task_id", sTaskID);
		 				extras.putString("wo_rec_id", sRecID);
		 				extras.putString("asset_id", sAssetID);
		 				extras.putString("asset_class_id", sAssetClassID);
		 				iQueryActivity.putExtras(extras);
		 				startActivityForResult(iQueryActivity, 5);
		 			}
		 		}



		 	}
		 	
	}
