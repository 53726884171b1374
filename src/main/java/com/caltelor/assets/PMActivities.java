/*
 * Shows the logged-in member's preventive-maintenance work list, which is cached as a raw JSON
 * string under PM_DASHBOARD in the login_data preferences. syncPMData posts to the MemberDataA
 * service and stores any non-empty reply, then starts syncToDoData, which parses the cache into
 * JazzArtist rows and binds them to the ListView through JazzAdapter. onCreate renders only from
 * the cache, while swipe-to-refresh, the return from the inspection or map query screens, and a
 * reconnect after the child-asset screen all fetch again through getPMsOnly. Tapping a row opens
 * one of two action dialogs, chosen by status, remaining children and dates, and those dialogs
 * launch the inspection form, the child-asset list, a work-order page or a map query. The SYNC
 * menu item empties the local inspection, question and response tables and refills them through
 * three tasks, each started from the previous one's onPostExecute.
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
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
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

import com.caltelor.assets.db.DatabaseHandler;
import com.caltelor.assets.db.InspectionAnswerMaster;
import com.caltelor.assets.db.InspectionMaster;
import com.caltelor.assets.db.InspectionQuestionMaster;
import com.caltelor.assets.gis.GisActivityQuery2;
import com.caltelor.assets.login.LoginActivity;
import com.caltelor.assets.map.hwmMapActivity;
import com.caltelor.assets.map.hwmMapQueryActivity;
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
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PMActivities extends AppCompatActivity implements
        SwipeRefreshLayout.OnRefreshListener {

	/**
	 * Member ID read once in onCreate from login_data; syncDataCompletely uses it to pick which
	 * local inspection rows to delete. Stays null when no member is stored.
	 */
	private String nMemberID;
	/**
	 * Starts as the activity itself, but the constructors of saveFileName, syncPMData,
	 * build_ParentChildAssetCodesList and syncToDoData overwrite it with the context they are
	 * given, which is the base context at every call site here. Later toasts, intents and database
	 * handlers built from mContext therefore use that base context.
	 */
	Context mContext = this;
	ArrayList<String> stringArrayList;
	ArrayList<String> stringClassArrayList;
	ArrayList<String> stringTownsCodeArrayList;
	ArrayList<String> stringLocationArrayList;
	LinearLayout llStatusBar;
	TextView stextstatus;

	private static final String TAG = "HiperWeb";
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult. The map query screens
	 * are started with the literal 5, so a new code here must not take that value.
	 */
	private static final int TAKE_IMAGE = 1;
	private static final int LOG_INSPECTION = 2;
	private static final int CHILD_ASSETS = 3;

	/**
	 * FileProvider URI most recently handed to the camera as its output target by the "Take
	 * another Pic" button.
	 */
	private Uri imageUri;

	ListView lv;
	private EditText inputSearch;
	/**
	 * Set each time either action dialog opens, so it always holds the work order of the last
	 * dialog shown.
	 */
	private String publicWOID;
	/**
	 * Set together with publicWOID when a dialog opens; onActivityResult reads it after a
	 * successful photo to name the next picture for the same asset.
	 */
	private String publicAssetID;
	/**
	 * Comma-separated return_code values of the child rows matching the tapped parent.
	 * build_ParentChildAssetCodesList resets and fills it on its worker thread and reads it back
	 * in its onPostExecute.
	 */
	String parent_asset_id_list;
	private int noofchildsinspected;

	/**
	 * Most recent action dialog; its buttons dismiss it through this field after launching another
	 * screen. Opening a new dialog replaces the reference.
	 */
	AlertDialog alertDialog;
	/**
	 * Rows built by the last render; each syncToDoData run replaces the list with a new one.
	 */
	private ArrayList<JazzArtist> mArtists;
	ActionBar actionBar;
	public String tempTasks;
	/**
	 * Null until the first render succeeds, which is why the search listener checks it. Row clicks
	 * read from it, so they see the filtered rows.
	 */
	private JazzAdapter adapter;
	SubMenu subMenu1;
	/**
	 * Pull-to-refresh container; syncPMData turns its spinner on before the fetch and off after
	 * queueing the render.
	 */
	SwipeRefreshLayout swipeLayout;

	/**
	 * A swipe always goes to the server, unlike onCreate, which only renders the cached list.
	 */
	@Override
	public void onRefresh() {
		getPMsOnly();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.asset_list);

		// The activity registers itself as the refresh listener, so a swipe lands in onRefresh.
		swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		swipeLayout.setOnRefreshListener(this);

		swipeLayout.setColorScheme(android.R.color.holo_blue_bright,
				android.R.color.holo_green_light,
				android.R.color.holo_orange_light,
				android.R.color.holo_red_light);

		// Asks the framework to rebuild the options menu, which runs onCreateOptionsMenu.
		ActivityCompat.invalidateOptionsMenu(this);

		// Preferences mode 0 is MODE_PRIVATE; login_data holds the session values and the cached
		// PM lists read across this class.
		SharedPreferences loginSp = this.getSharedPreferences("login_data", 0);
		nMemberID = loginSp.getString("memberID", null);

		actionBar = this.getSupportActionBar();
		// The home arrow is handled in onOptionsItemSelected, where it finishes this activity.
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true); 
		actionBar.setTitle("   PM Schedule Work");

		// Layer Spinner
		Spinner layerSpinner = (Spinner) findViewById(R.id.layerSpinner);
		Spinner locationSpinner = (Spinner) findViewById(R.id.locationSpinner);
		Spinner classSpinner = (Spinner) findViewById(R.id.classSpinner);
		Button button1 = (Button) findViewById(R.id.btn_mapview);  
		Button button2 = (Button) findViewById(R.id.btn_pmlist);
		Button button3 = (Button) findViewById(R.id.btn_pmmap);

		// The shared asset_list layout carries map and list buttons and three filter spinners; all
		// are hidden here, leaving just the search box and the list.
		button3.setVisibility(View.GONE); 
		button2.setVisibility(View.GONE); 
		button1.setVisibility(View.GONE);
		layerSpinner.setVisibility(View.GONE); 
		locationSpinner.setVisibility(View.GONE); 
		classSpinner.setVisibility(View.GONE);

		// Locks the screen to portrait, so the activity is not recreated by rotation.
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		lv = (ListView) findViewById(android.R.id.list);

		// First render comes straight from the PM_DASHBOARD cache without a network call; if
		// nothing is cached yet, the parse fails and a toast appears.
		new syncToDoData(this.getBaseContext())
				.execute(new String[0]);

		// Each row's fields are read from the adapter by position; because the adapter filters, a
		// position refers to the visible, filtered rows.
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) { 
				String assetclassid = adapter.getItem(position).assetclassid;
				String assetid = adapter.getItem(position).assetid;
				String woid = adapter.getItem(position).woid;
				String assetdesc = adapter.getItem(position).assetdesc;
				String assetcode = adapter.getItem(position).assetcode;
				String taskid = adapter.getItem(position).taskid;
				String recid = adapter.getItem(position).recid;
				String crewname = adapter.getItem(position).crewname;
				String sowostatus = adapter.getItem(position).sowostatus;
				String childno = adapter.getItem(position).childno;
				String childnoleft = adapter.getItem(position).childnoleft;
				String lastinspecteddate = adapter.getItem(position).lastinspecteddate;
				String requestdate = adapter.getItem(position).requestdate;

				// Date makeup
				DateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");

				// Remaining children are childno minus childnoleft; for example "5" and "2" give
				// 3. The count stays 0 when either is empty, null or the text "null"; any other
				// non-numeric text makes Integer.parseInt throw NumberFormatException, which this
				// handler does not catch.
				int nochildsremain = 0;
				Date lDueDate;
				Date lReqDate;

				// The null checks come after equals calls, which is fine because "".equals(null)
				// and "null".equals(null) return false rather than throwing.
				if (!"".equals(childno) && childno != null && !"".equals(childnoleft) && childnoleft != null
						&& !"null".equals(childno) && !"null".equals(childnoleft)) {
					nochildsremain = Integer.parseInt(childno) - Integer.parseInt(childnoleft);
				}

				// Any status other than CP or AC always opens the full actions dialog. For CP or
				// AC, the work-order-only dialog is shown when no children remain and either date
				// is missing or unparsable, or when the last inspection is on or after the request date.
				// Otherwise the full actions dialog is shown.
				if (!"CP".equals(sowostatus) && !"AC".equals(sowostatus)) {
					alertDialogAssetActions(mContext, "Actions | " + assetdesc,
							woid, assetdesc, assetcode, taskid, recid, assetid,
							crewname, nochildsremain, assetclassid);

				} else {
					// A positive count (or a negative one, when childnoleft exceeds childno) skips
					// the date test and goes to the full actions dialog.
					if (nochildsremain == 0) {
						if (!"".equals(lastinspecteddate) && lastinspecteddate != null && !"".equals(requestdate) && requestdate != null) {
							try {
								// Both dates are parsed as MM/dd/yyyy; for example, a last
								// inspection two days after the request date leads to the
								// work-order-only dialog, while one a day before it leads to the
								// full actions.
								lDueDate = formatter.parse(lastinspecteddate);
								lReqDate = formatter.parse(requestdate);

								// Equal dates count as done, so an inspection on the request day
								// itself opens only the work-order dialog.
								if (lDueDate.after(lReqDate) || lDueDate.equals(lReqDate)) {
									alertDialogWorkOrderOnly(mContext,
											"Work Completed.",
											woid,
											assetdesc,
											assetcode,
											taskid, recid, assetid, crewname, nochildsremain, assetclassid);
								} else {
									alertDialogAssetActions(mContext,
											"Actions | " + assetdesc,
											woid, assetdesc, assetcode, taskid,
											recid, assetid, crewname, nochildsremain, assetclassid);
								}
							} catch (ParseException e) {
								e.printStackTrace();
								// An unparsable date counts as a missing one: work order only.
								alertDialogWorkOrderOnly(mContext, "Work Completed.", woid, assetdesc, assetcode,
										taskid, recid, assetid, crewname, nochildsremain, assetclassid);
							}
							
						} else {
							alertDialogWorkOrderOnly(mContext,
									"Work Completed.",
									woid,
									assetdesc,
									assetcode,
									taskid, recid, assetid, crewname, nochildsremain, assetclassid);
						}
					} else {
						alertDialogAssetActions(mContext,
								"Actions | " + assetdesc,
								woid, assetdesc, assetcode, taskid,
								recid, assetid, crewname, nochildsremain, assetclassid);
					}
				}
			}
		});

		// Typing filters the list through the ArrayAdapter filter, which matches on each row's
		// toString, that is, the asset description.
		inputSearch = (EditText) findViewById(R.id.inputSearch);

		inputSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence cs, int arg1, int arg2,
					int arg3) {
				// Text can be typed before the first render creates the adapter, so a null adapter
				// means the keystroke is ignored.
				if (adapter != null) {
					adapter.getFilter().filter(cs);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable arg0) {
			}

		});
	}

	/**
	 * Sends the current row order to the SaveSortOrderList service as one comma-separated id_list.
	 * For rows showing "12PM" and "15PM" the list is "12PM,15PM". It runs its network call on the
	 * calling thread and blocks it for up to the 15-second connect timeout.
	 */
	public void SaveList(View view) {

		// The member key and the web-services base URL both come from preferences; a missing URL
		// makes the request path start with "null".
		SharedPreferences loginSp = this.getSharedPreferences("login_data", 0);
		String memberKey = loginSp.getString("memberKey", null);
		String nUserCode = loginSp.getString("userCode", null);

		SharedPreferences membershipSp = this.getSharedPreferences(
				"membership_data", 0);
		String nOracleServices = membershipSp.getString(
				"member_url_web_services", null);
		// getCount counts the adapter's current rows, so a search filter in effect limits the
		// saved list to the filtered rows.
		int cnt = lv.getCount();
		String separator = "";
		String mRecIDs = "";

		for (int i = 0; i < cnt; i++) {

			TextView recId;
			// Builds a fresh row view for each position by calling the adapter's getView with no
			// recycled view; this binds the data and works for rows scrolled off screen, at the
			// cost of inflating one view per row.
			View v = lv.getAdapter().getView(i, null, null);
			recId = (TextView) v.findViewById(R.id.artist_albums_textview);

			mRecIDs += separator + ((TextView) v.findViewById(R.id.txtToDoID))
					.getText().toString();

			// Setting the separator after the first append keeps the list free of a leading comma.
			separator = ",";
		}

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("member_key", memberKey));
		params.add(new BasicNameValuePair("id_list", mRecIDs));

		HttpClient client = new DefaultHttpClient();

		// Applies to connecting only; reading the reply has no timeout set here.
		HttpConnectionParams.setConnectionTimeout(client.getParams(), 15000); // Timeout
																				// Limit
		HttpResponse response;

		JSONObject holder = new JSONObject();

		try {
			HttpPost post;
			post = new HttpPost(nOracleServices
					+ "hwServices/CISService.svc/SaveSortOrderList");

			// The pairs are copied into a JSON object, so the body is JSON text rather than form
			// fields.
			for (NameValuePair n : params) {
				holder.put(n.getName(), n.getValue());
			}

			StringEntity se = new StringEntity(holder.toString());
			post.setEntity(se);

			post.setHeader("Accept", "application/json");
			post.setHeader("Content-type", "application/json");

			// Lifts StrictMode checks for the main thread, which calls this, so the network call below is allowed there.
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
			response = client.execute(post);
			HttpEntity entity = response.getEntity();

			String text = null;

			if (entity != null) {
				text = RestClient.convertStreamToString(entity.getContent());

				// The service returns a bare JSON array; wrapping it under a key lets JSONObject
				// parse it, and the org.json parser accepts the single quotes. An empty array
				// makes getJSONObject(0) throw, which ends up in the JSONException log.
				JSONObject json = new JSONObject("{'SortOrder':" + text + "}");
				JSONArray jArray = json.getJSONArray("SortOrder");

				// Success is decided only by the first element's return_message, compared after
				// upper-casing, so "success" and "Success" both pass.
				if (jArray.getJSONObject(0).getString("return_message")
						.toUpperCase().equals("SUCCESS")) {

					alertDialogInvalidConfigurationTasks(mContext,
							"Saved Successfully",
							"Sort Order Saved Successfully. Proceed to your To Do List or return to sort more activities.");

				} else {
					// A reply with no entity shows neither the toast nor the dialog.
					Toast.makeText(this, "List did not save", Toast.LENGTH_SHORT).show();
				}
			}
		} catch (JSONException e) {
			// Only JSON and general IO errors are logged; encoding and protocol exceptions are
			// caught by their own empty clauses and nothing is shown to the user.
			Log.e(TAG, "JSON parse error: " + e.toString());
		} catch (UnsupportedEncodingException e) {
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
			Log.e(TAG, "HttpPost error: " + e.toString());
		}

	}

    /**
     * Information dialog that cannot be dismissed by back or an outside tap; its single "Sort
     * More" button closes it and leaves the user on this list.
     */
    public void alertDialogInvalidConfigurationTasks(final Context context,
                                                     String title,
                                                     String message) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message)
				.setCancelable(false)
				.setNegativeButton("Sort More",
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									final int id) {
							}
						});
		final AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Same pattern as the sort-order dialog, with a "Go Back" button that only closes it.
	 */
	public void alertDialogMsg(final Context context, String title, String message) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message)
				.setCancelable(false)
				.setNegativeButton("Go Back",
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									final int id) {
							}
						});
		final AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Reduced action popup for finished work: it hides the GIS query and child-asset buttons of
	 * popup_inspection_actions, leaving the inspection and work-order buttons. The description,
	 * code, crew name and child count are accepted for symmetry with alertDialogAssetActions but
	 * are not read in this method.
	 */
	public void alertDialogWorkOrderOnly(final Context context,
			String message, final String WOID, String assetDesc,
			String AssetCode, final String TaskID, final String RecID,
			final String AssetID, final String crewName, final int noofchildremaining, final String AssetClassID) {

		final SharedPreferences membershipSp = this.getSharedPreferences(
				"membership_data", 0);
		// Read once when the dialog opens and captured by the inspection button; the work-order
		// button reads it again at click time.
		String nOracleURL = membershipSp.getString("member_url", null);
		
		SharedPreferences loginSp = this.getSharedPreferences("login_data", 0);
		// The crew_id value, not the crewName argument, is sent to the inspection form under the
		// crew_name key.
		final String nCrewID = loginSp.getString("crew_id", null);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// These shared fields are written before the dialog is shown, so onActivityResult later
		// sees this row's IDs.
		publicWOID = WOID;
		publicAssetID = AssetID;

		LayoutInflater factory = LayoutInflater.from(this);
		View view = factory.inflate(R.layout.popup_inspection_actions, null);

		Button btnHelp = (Button) view.findViewById(R.id.btnQueryGIS);
		btnHelp.setVisibility(View.GONE);

		Button btnExisitng = (Button) view.findViewById(R.id.btnChildAssets);
		btnExisitng.setVisibility(View.GONE);
		
		// LOG INSPECTION
		Button btnInspect = (Button) view.findViewById(R.id.btnInspection);
		btnInspect.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The inspection form is started for LOG_INSPECTION, so the list refreshes from
				// the server when it returns, whatever its result.
				final Intent intent = new Intent(
						getApplicationContext(),
						InspectionForm.class);
				final Bundle bundle = new Bundle();
				bundle.putString("dashboard_mode", "GIS");
				bundle.putString("task_id", TaskID);
				bundle.putString("wo_rec_id", RecID);
				bundle.putString("asset_id", AssetID);
				bundle.putString("wo_id", WOID);
				bundle.putString("crew_name", nCrewID);
				// The uReq parameter is the URL-encoded label plus the work order; for WOID 123 it
				// ends "uReq=W.O.%20Number:123", where %20 is a space.
				bundle.putString(
						"requested_job_cost_url",
						nOracleURL
								+ "hwmdashboard/woUpdate.asp?src=POP&action=INSPECTION&uReq="
								+ "W.O.%20Number:" + WOID);

				intent.putExtras(bundle);

				startActivityForResult(intent, LOG_INSPECTION);

				// The dialog is dismissed only after the form is launched, through the shared
				// field holding this dialog.
				alertDialog.dismiss();
			}
		});

		// WORK ORDER
		Button btnOpenWO = (Button) view.findViewById(R.id.btnWorkOrder);
		// Opens the close-out page for this work order in the in-app web view. It is started
		// without a result, so nothing refreshes on return, and the dialog stays open behind it.
		btnOpenWO.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				// Get Shared Preferences
				final SharedPreferences membershipSp = getSharedPreferences(
						"membership_data", 0);
				String nOracleURL = membershipSp.getString("member_url", null);

				final SharedPreferences loginSp = getSharedPreferences(
						"login_data", 0);
				String mUserCode = loginSp.getString("userCode", null);
				String mMemberID = loginSp.getString("memberID", null);
				String mEmployeeID = loginSp.getString("employeeID", null);
				String nEmployeeName = loginSp.getString("userName", null);
				
				final Intent intent = new Intent(
						getApplicationContext(),
						hwmPopupWebView.class);
				final Bundle bundle = new Bundle();
				
				bundle.putString("dashboard_mode", "GIS");
				bundle.putString("requested_job_cost_url", nOracleURL + "hwmCMMS/hwm_wo_close.asp?mode=edit&wo="
						+ WOID);

				intent.putExtras(bundle);

				startActivity(intent);
			}
		});

		// With setCancelable(false), the Cancel button is the only way to close the dialog besides
		// the launch buttons.
		builder.setMessage(message)
				.setView(view)
				.setCancelable(false)
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									final int id) {
								dialog.cancel();
							}
						});

		// Replaces any earlier dialog reference so the button handlers dismiss this one.
		alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Full action popup with four buttons: GIS query of child assets, log inspection, child-asset
	 * list (hidden when the count is 0) and work order. It stores the row's IDs in the shared
	 * fields the same way the reduced popup does.
	 */
	public void alertDialogAssetActions(final Context context,
			String message, final String WOID, String assetDesc,
			String AssetCode, final String TaskID, final String RecID,
			final String AssetID, final String crewName, final int noofchildremaining, final String AssetClassID) {

		final SharedPreferences membershipSp = this.getSharedPreferences(
				"membership_data", 0);
		String nOracleURL = membershipSp.getString("member_url", null);
		
		SharedPreferences loginSp = this.getSharedPreferences("login_data", 0);
		final String nCrewID = loginSp.getString("crew_id", null);

		

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		publicWOID = WOID;
		publicAssetID = AssetID;

		LayoutInflater factory = LayoutInflater.from(this);
		View view = factory.inflate(R.layout.popup_inspection_actions, null);

		Button btnHelp = (Button) view.findViewById(R.id.btnQueryGIS);
		btnHelp.setVisibility(View.VISIBLE);
		// Starts build_ParentChildAssetCodesList with seven values in the order its doInBackground
		// reads them: asset code, work order, crew id, asset id, rec id, task id and class id.
		// Changing this order requires changing that method too.
		btnHelp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new build_ParentChildAssetCodesList(getBaseContext())
						.execute(AssetCode, WOID, nCrewID, AssetID, RecID, TaskID, AssetClassID);
			}
		});

		// LOG INSPECTION
		Button btnInspect = (Button) view.findViewById(R.id.btnInspection);
		btnInspect.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Same launch as in the reduced popup: the form is opened for LOG_INSPECTION,
				// which triggers a server refresh on return.
				final Intent intent = new Intent(
						getApplicationContext(),
						InspectionForm.class);
				final Bundle bundle = new Bundle();
				bundle.putString("dashboard_mode", "GIS");
				bundle.putString("task_id", TaskID);
				bundle.putString("wo_rec_id", RecID);
				bundle.putString("asset_id", AssetID);
				bundle.putString("wo_id", WOID);
				bundle.putString("crew_name", nCrewID);
				bundle.putString(
						"requested_job_cost_url",
						nOracleURL
								+ "hwmdashboard/woUpdate.asp?src=POP&action=INSPECTION&uReq="
								+ "W.O.%20Number:" + WOID);

				intent.putExtras(bundle);

				startActivityForResult(intent, LOG_INSPECTION);

				alertDialog.dismiss();
			}
		});

		Button btnExisitng = (Button) view.findViewById(R.id.btnChildAssets);
		
		// Any nonzero count shows the child-asset button, including a negative count produced when
		// childnoleft exceeds childno.
		if (noofchildremaining == 0) {
			btnExisitng.setVisibility(View.GONE);
		} else { 
			btnExisitng.setVisibility(View.VISIBLE);
		}
		btnExisitng.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The child list is started for CHILD_ASSETS; on return onActivityResult checks
				// connectivity first and refetches only when online.
				final Intent intent = new Intent(getApplicationContext(),
						PMChildActivities.class);
				final Bundle bundle = new Bundle();

				// Get Shared Preferences
				final SharedPreferences membershipSp = getSharedPreferences(
						"membership_data", 0);
				String nOracleURL = membershipSp.getString("member_url", null);

				final SharedPreferences loginSp = getSharedPreferences(
						"login_data", 0);
				String mUserCode = loginSp.getString("userCode", null);
				String mMemberID = loginSp.getString("memberID", null);
				String mEmployeeID = loginSp.getString("employeeID", null);
				String nEmployeeName = loginSp.getString("userName", null);
				// Re-reads crew_id at click time; this local shadows the nCrewID captured when the
				// dialog was built.
				String nCrewID = loginSp.getString("crew_id", null);

				bundle.putString("dashboard_mode", "GIS");
				bundle.putString("task_id", TaskID);
				bundle.putString("wo_rec_id", RecID);
				bundle.putString("asset_id", AssetID);
				bundle.putString("wo_id", WOID);
				bundle.putString("crew_name", nCrewID);

				intent.putExtras(bundle);

				startActivityForResult(intent, CHILD_ASSETS);

				alertDialog.dismiss();
			}
		});

		// WORK ORDER
		Button btnOpenWO = (Button) view.findViewById(R.id.btnWorkOrder);
		// Identical to the work-order button in the reduced popup: edit-mode close page in the web
		// view, no result, dialog left open.
		btnOpenWO.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Get Shared Preferences
				final SharedPreferences membershipSp = getSharedPreferences(
						"membership_data", 0);
				String nOracleURL = membershipSp.getString("member_url", null);

				final SharedPreferences loginSp = getSharedPreferences(
						"login_data", 0);
				String mUserCode = loginSp.getString("userCode", null);
				String mMemberID = loginSp.getString("memberID", null);
				String mEmployeeID = loginSp.getString("employeeID", null);
				String nEmployeeName = loginSp.getString("userName", null);

				final Intent intent = new Intent(
						getApplicationContext(),
						hwmPopupWebView.class);
				final Bundle bundle = new Bundle();
				bundle.putString("dashboard_mode", "GIS");
				bundle.putString("requested_job_cost_url", nOracleURL + "hwmCMMS/hwm_wo_close.asp?mode=edit&wo="
						+ WOID);
				intent.putExtras(bundle);

				startActivity(intent);
			}
		});

		builder.setMessage(message)
				.setView(view)
				.setCancelable(false)
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									final int id) {
								dialog.cancel();
							}
						});

		// Replaces the shared dialog reference so the inspection and child buttons dismiss this
		// popup.
		alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Only the camera branch checks RESULT_OK; inspection, child-asset and map query returns
	 * refresh regardless of how those screens ended.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (requestCode == TAKE_IMAGE) { // Camera Intent
			if (resultCode == RESULT_OK) {
				// After each saved photo this offers another one for publicAssetID, so photos
				// continue in a loop until the user picks Cancel.
				alertDialogJobSuccess(mContext,
						"Picture information sent successfully. Remember to unload all your images for this device taken to the specified folder.",
						publicAssetID);
			}

		} else if (requestCode == LOG_INSPECTION) { // Inspection Form
			getPMsOnly();
		} else if (requestCode == CHILD_ASSETS) { // Child Assets
			checkInternetConnection();
		} else if (requestCode == 5) { // Query Map
			getPMsOnly();
		}

	}

	/**
	 * Offers another photo for one asset. "Take another Pic" names the file IMG_, the asset ID, an
	 * underscore and a yyyyMMdd_HHmmss timestamp plus .jpg, so asset 42 gives "IMG_42_" followed
	 * by the timestamp and ".jpg". It creates the folder under external storage if needed, starts
	 * the camera for TAKE_IMAGE and posts the filename to the server.
	 */
	public void alertDialogJobSuccess(Context context, String message,
			final String AssetID) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setCancelable(false)
				.setPositiveButton("Take another Pic",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface d, int id) {
								SimpleDateFormat newDateFormat = new SimpleDateFormat(
										"yyyyMMdd_HHmmss");
								String currentDateTime = newDateFormat
										.format(new Date());
								String mFilename = "IMG_" + AssetID + "_"
										+ currentDateTime + ".jpg";

								// Directory creation is attempted only when the path is not
								// already a directory; the result of mkdirs is not checked.
								File root = new File(Environment
										.getExternalStorageDirectory()
										+ "/HiperWeb Assets/");

								// Check to see if the directory already exists
								if (!root.isDirectory()) {
									root.mkdirs();
								}

								File image = new File(root, mFilename);
								final String thumbnailPath = image
										.getAbsolutePath();

								// FileProvider.getUriForFile throws IllegalArgumentException when
								// no provider with this package-based authority is declared or the
								// path is outside its configured roots.
								imageUri = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".profileimage.fileprovider", image);

								Intent intent = new Intent(
										MediaStore.ACTION_IMAGE_CAPTURE);
								intent.putExtra(MediaStore.EXTRA_OUTPUT,
										imageUri);
								intent.putExtra("FileName", mFilename);
								intent.putExtra("AssetID", AssetID);

								// Requests a media scan of the target path at this point, before
								// the camera activity has returned; the completion callback does
								// nothing.
								MediaScannerConnection.scanFile(
										getBaseContext(),
										new String[] { thumbnailPath }, null,
										new MediaScannerConnection.OnScanCompletedListener() {
											public void onScanCompleted(
													String path, Uri uri) {
												// Image Scan Completed
											}
										});

								// Because this is TAKE_IMAGE, a successful shot brings control
								// back to onActivityResult, which shows this dialog again.
								startActivityForResult(intent, TAKE_IMAGE);

								// The filename is posted right after the camera starts, without
								// waiting for the photo; the name is passed as both the file and
								// description arguments.
								new saveFileName(getBaseContext()).execute(
										AssetID, mFilename, mFilename);
							}
						})
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									final int id) {
								dialog.cancel();
							}
						});
		final AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Ends the session: it clears web view cookies, empties both preference files and goes to the
	 * login screen. Because editor.clear() runs before commit, the whole login_data file is
	 * emptied, including the cached PM_DASHBOARD and PM_CHILD_ASSETS lists; commit writes
	 * synchronously.
	 */
	public void logout() {
		SharedPreferences s = this.getSharedPreferences("login_data", 0);
		SharedPreferences.Editor editor = s.edit();

		// log out from websites
		// Make sure we log out of the website
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
		cookieManager.removeAllCookie();

		editor.remove("memberKey");
		editor.remove("memberID");
		editor.remove("employeeID");
		editor.remove("userCode");
		editor.remove("userName");
		editor.remove("loginValid");

		editor.clear();
		editor.commit();

		// membership_data is emptied the same way, removing every stored base URL, so services
		// called after this point build their paths from null.
		SharedPreferences membership = this.getSharedPreferences(
				"membership_data", 0);
		SharedPreferences.Editor mEditor = membership.edit();

		mEditor.remove("member_url");
		mEditor.remove("member_url_inspections");
		mEditor.remove("member_url_executive");
		mEditor.remove("member_url_web_services");
		mEditor.remove("userName");
		mEditor.remove("membershipValid");

		mEditor.clear();
		mEditor.commit();

		logoutintent();
	}

	/**
	 * Starts the login screen and finishes this activity so back does not return to the work list.
	 */
	public void logoutintent() {
		Intent intent = new Intent(this, LoginActivity.class);

		// Closing all the Activities
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// Add new Flag to start new Activity
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// Staring Login Activity
		startActivity(intent);
		finish();
	}

	/**
	 * Adds two action-bar entries beside the inflated menu_main: a QUEUED ITEMS item, whose id
	 * addasset is handled in onOptionsItemSelected, and an empty-titled submenu renamed SYNC with
	 * its own click listener.
	 */
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Inflate the menu;
		getMenuInflater().inflate(R.menu.menu_main, menu);

		subMenu1 = menu.addSubMenu("");

		MenuItem addShapeItem = menu.add(0, R.id.addasset, 2,
				"QUEUED ITEMS");

		// 2 is MenuItem.SHOW_AS_ACTION_ALWAYS.
		addShapeItem.setShowAsAction(2);
		addShapeItem.setTitle("QUEUED ITEMS");

		MenuItem subMItem1 = subMenu1.getItem();
		subMItem1.setTitle("SYNC");
		// 6 combines SHOW_AS_ACTION_ALWAYS (2) with SHOW_AS_ACTION_WITH_TEXT (4), so the SYNC
		// title shows as text in the bar.
		subMItem1.setShowAsAction(6);

		subMItem1
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						// Returning true marks the click as handled, so onOptionsItemSelected is
						// not called for SYNC.
						syncDataCompletely();
						return true;
					}
				});

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Empties this member's local inspections, questions and responses, then starts the three-step
	 * inspection reload and a PM list fetch. If the first inspection fetch fails or its reply does
	 * not parse, the chain stops and the tables stay empty until the next successful SYNC.
	 */
	protected void syncDataCompletely() {
		DatabaseHandler db = new DatabaseHandler(mContext);

		// Each delete asks for the writable database again; the handler is closed before the
		// reload tasks open their own handlers.
		db.deleteInspections(db.getWritableDatabase(), nMemberID);
		db.deleteQuestions(db.getWritableDatabase(), nMemberID);
		db.deleteResponses(db.getWritableDatabase(), nMemberID);

		db.close();

		new getInspectionsList(getBaseContext()).execute(new String[0]);
		new syncPMData(getBaseContext())
				.execute(new String[0]);
	}

	/**
	 * Fetches the PM list from the server, caches it and re-renders; every refresh path in this
	 * class comes through here.
	 */
	protected void getPMsOnly() {
		new syncPMData(getBaseContext())
				.execute(new String[0]);
	}

	/**
	 * Opens the full map screen; no result is expected.
	 */
	public void getMapView(View view) { 
		final Intent intent = new Intent(mContext, hwmMapActivity.class);

		startActivity(intent);
	}

	/**
	 * QUEUED ITEMS opens the pending-submissions screen, and the home arrow finishes this
	 * activity; anything else goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		Boolean saveSuccess = false;

		switch (item.getItemId()) {
		case R.id.addasset:
			final Intent sh = new Intent(mContext, PendingSubmissions.class);
			startActivity(sh);
			return true;
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Posts one image filename to SaveImageFilename, linked to an asset through parent_feature
	 * hpm_asset and the asset ID. It reads params[0] as the asset ID and params[1] as both
	 * image_file and image_desc; params[2] is not read. Every failure and the reply itself are
	 * ignored.
	 */
	public class saveFileName extends AsyncTask<String, Void, String> {
		String results;

		public saveFileName(Context mContext) {
			// Overwrites the outer activity's mContext, like the constructors of the other inner
			// tasks.
			PMActivities.this.mContext = mContext;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... params) {
			String mAssetID = params[0];
			String mFilePath = params[1];
			String mFileDesc = params[1];
			String mMemberKey = null;
			String mEmployeeID = null;
			String mUserCode = null;
			String nOracleServices;

			SharedPreferences userSp = PMActivities.this
					.getSharedPreferences("login_data", 0);
			mMemberKey = userSp.getString("memberKey", null);
			mEmployeeID = userSp.getString("employeeID", null);
			mUserCode = userSp.getString("userCode", null);

			SharedPreferences memberSp = PMActivities.this
					.getSharedPreferences("membership_data", 0);
			nOracleServices = memberSp.getString("member_url_web_services",
					null);

			String text = "";
			ArrayList<NameValuePair> params1 = new ArrayList<NameValuePair>();

			params1.add(new BasicNameValuePair("member_key", mMemberKey));
			// The body carries only the filename; the image bytes are not sent by this task.
			params1.add(new BasicNameValuePair("image_file", mFilePath));
			params1.add(new BasicNameValuePair("image_desc", mFileDesc));
			params1.add(new BasicNameValuePair("parent_feature", "hpm_asset"));
			params1.add(new BasicNameValuePair("parent_feature_id", mAssetID));
			params1.add(new BasicNameValuePair("employee_id", mEmployeeID));

			HttpClient client = new DefaultHttpClient();
			HttpResponse response;

			HttpConnectionParams.setConnectionTimeout(client.getParams(), 15000); // Timeout
																					// Limit
			JSONObject holder = new JSONObject();
			try {
				HttpPost post;
				post = new HttpPost(nOracleServices
						+ "hwServices/CISService.svc/SaveImageFilename");
				for (NameValuePair n : params1) {
					holder.put(n.getName(), n.getValue());
				}
				StringEntity se = new StringEntity(holder.toString());
				post.setEntity(se);

				post.setHeader("Accept", "application/json");
				post.setHeader("Content-type", "application/json");

				response = client.execute(post);
				HttpEntity entity = response.getEntity();

				if (entity != null) {
					text = RestClient.convertStreamToString(entity.getContent());
				}

			} catch (JSONException e) {
			} catch (UnsupportedEncodingException e) {
			} catch (ClientProtocolException e) {
			} catch (IOException e) {
			}

			return text;
		}

		@Override
		protected void onPostExecute(String jsonResult) {
		}
	}

	/**
	 * Fetches the PM list with member_request "pms" and an empty rec_source and town_code, caches
	 * the raw reply, then always triggers a render from the cache. A failed request, a missing
	 * entity or an empty body all return "", which keeps the old cache.
	 */
	public class syncPMData extends AsyncTask<String, Void, String> {
		String results;

		public syncPMData(Context mContext) {
			PMActivities.this.mContext = mContext;
		}

		@Override
		protected void onPreExecute() {
			// The spinner is turned on here even when the fetch was not started by a swipe, for
			// example after SYNC or a return from another screen.
			swipeLayout.setRefreshing(true);
		}

		@Override
		protected String doInBackground(String... params) {
			SharedPreferences loginSp = PMActivities.this.getSharedPreferences(
					"login_data", 0);
			String memberKey = loginSp.getString("memberKey", null);
			String nUserCode = loginSp.getString("userCode", null);

			SharedPreferences membershipSp = PMActivities.this
					.getSharedPreferences("membership_data", 0);
			String nOracleServices = membershipSp.getString(
					"member_url_web_services", null);

			// Starts as "" so every failure path falls through to the same empty result that
			// onPostExecute treats as no update.
			String text = "";
			ArrayList<NameValuePair> params1 = new ArrayList<NameValuePair>();

			params1.add(new BasicNameValuePair("member_key", memberKey));
			params1.add(new BasicNameValuePair("member_request", "pms"));
			params1.add(new BasicNameValuePair("user_code", nUserCode));
			params1.add(new BasicNameValuePair("rec_source", ""));
			params1.add(new BasicNameValuePair("town_code", ""));

			HttpClient client = new DefaultHttpClient();

			HttpConnectionParams.setConnectionTimeout(client.getParams(), 15000); // Timeout
																					// Limit
			HttpResponse response;
			JSONObject holder = new JSONObject();

			try {
				HttpPost post;
				post = new HttpPost(nOracleServices
						+ "hwServices/CISService.svc/MemberDataA");

				for (NameValuePair n : params1) {
					holder.put(n.getName(), n.getValue());
				}
				StringEntity se = new StringEntity(holder.toString());
				post.setEntity(se);

				post.setHeader("Accept", "application/json");
				post.setHeader("Content-type", "application/json");

				response = client.execute(post);

				HttpEntity entity = response.getEntity();

				if (entity != null) {
					text = RestClient.convertStreamToString(entity.getContent());
				}
			} catch (JSONException e) {
				Log.e(TAG, "JSON parse error: " + e.toString());
			} catch (UnsupportedEncodingException e) {
			} catch (ClientProtocolException e) {
			} catch (IOException e) {
				Log.e(TAG, "HttpPost error: " + e.toString());
			}

			return text;
		}

		/**
		 * A failed fetch returns "", which leaves the cached PM_DASHBOARD in place. The render
		 * that follows then redraws the cached list.
		 */
		@Override
		protected void onPostExecute(String jsonResult) {
			SharedPreferences loginSp = PMActivities.this.getSharedPreferences(
					"login_data", 0);
			SharedPreferences.Editor e = loginSp.edit();

			// The reply is stored raw, without a wrapper; syncToDoData adds the {'MyPm': ...}
			// wrapper when it parses it.
			if (!"".equals(jsonResult)) {
				e.putString("PM_DASHBOARD", "");
				e.commit();
				e.putString("PM_DASHBOARD", jsonResult);
				e.commit();
			}

			// The render runs after a failed fetch as well, redrawing whatever was cached before.
			new syncToDoData(
					PMActivities.this.getBaseContext()).execute(new String[0]);

			// Stops the spinner as soon as the render task is queued, not when it finishes.
			swipeLayout.setRefreshing(false);
		}
	}

	/**
	 * Collects the cached child rows of one parent asset and opens a map query screen for them.
	 * The seven execute arguments are copied into fields so onPostExecute can put them into the
	 * launch bundle.
	 */
	public class build_ParentChildAssetCodesList extends
			AsyncTask<String, Void, String> {
		String results;
		ProgressDialog progressDialog;
		String sWoId = "";
		String sCrewId = "";
		String lParentAssetCode = "";
		String sAssetID = "";
		String sRecID = "";
		String sTaskID = "";
		String sAssetClassID = "";

		public build_ParentChildAssetCodesList(Context mContext) {
			PMActivities.this.mContext = mContext;
		}

		@Override
		protected String doInBackground(String... params) {
			// Parameter order is fixed by the caller in alertDialogAssetActions: asset code, work
			// order, crew, asset, rec, task, class; a call with fewer than seven values throws
			// ArrayIndexOutOfBoundsException here.
			String mParentAssetCode = params[0];

			sWoId = params[1];
			sCrewId = params[2];
			sAssetID = params[3];
			sRecID = params[4];
			sTaskID = params[5];
			sAssetClassID = params[6];

			// Cleared before parsing so ids from an earlier query never leak into this one.
			parent_asset_id_list = "";

			// The returned list starts with the parent asset code itself
			String lParentAssetDesc = mParentAssetCode;
			lParentAssetCode = mParentAssetCode;
			SharedPreferences loginSp = PMActivities.this.getSharedPreferences(
					"login_data", 0);
			
			// Null when no child list has been cached; the wrapped text then holds a JSON null,
			// getJSONArray throws, a toast appears and only the parent code is returned.
			results = loginSp.getString("PM_CHILD_ASSETS", null);

			String separator = "";
			JSONArray jArray;
			try {

				// Builds the text handed to the query screen from the cached PM_CHILD_ASSETS list,
				// which this class reads but never writes. Only rows whose return_description8
				// equals the tapped parent code count. Their return_description2 values are
				// appended to the parent code, and their return_code values go into
				// parent_asset_id_list. Each description follows a comma, while the id list's
				// separator is empty before the first match. So for parent "P1" with matching
				// rows "Pump"/10 and "Valve"/11, the result is "P1,Pump,Valve" and the id list
				// is "10,11".
				JSONObject json = new JSONObject("{'ParentChildList':"
						+ results + "}");
				jArray = json.getJSONArray("ParentChildList");

				for (int j = 0; j < jArray.length(); j++) {
					// getString throws when any of these nine keys is missing from a row, so every
					// row must carry all of them even though only three are used; a missing key
					// ends the loop with the matches found so far.
					String lParentAsset = jArray.getJSONObject(j).getString(
							"return_description");
					String lParentAssetID = jArray.getJSONObject(j).getString(
							"return_code");
					String lChildAssetDesc = jArray.getJSONObject(j).getString(
							"return_description2");
					String lChildAssetCode = jArray.getJSONObject(j).getString(
							"return_description3");
					String lFacilityName = jArray.getJSONObject(j).getString(
							"return_description4");
					String lParentID = jArray.getJSONObject(j).getString(
							"return_description5");
					String lParentAsseCode = jArray.getJSONObject(j).getString(
							"return_description6");
					String lLastInspectedDate = jArray.getJSONObject(j)
							.getString("return_description7");
					String lParentAssetCode2 = jArray.getJSONObject(j)
							.getString("return_description8");

					if (mParentAssetCode.equals(lParentAssetCode2)) {
						lParentAssetDesc += "," + lChildAssetDesc;
						parent_asset_id_list += separator + lParentAssetID;
						separator = ",";
					}
				}
			} catch (final JSONException e) {
				// Toasts must be shown from the UI thread
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(mContext,
								"Result from HiperWeb was unexpected: " + e.toString(),
								Toast.LENGTH_LONG).show();
					}
				});
			}

			return lParentAssetDesc;
		}

		@Override
		protected void onPreExecute() {
			
		}

		@Override
		protected void onPostExecute(String jsonResult) {
			SharedPreferences membershipSp = PMActivities.this
					.getSharedPreferences("login_data", 0);
			String mMemberID = membershipSp.getString("memberID", null);

			// For one particular member ID the id list goes to hwmMapQueryActivity in QUERY mode;
			// for every other member GisActivityQuery2 receives the text built in doInBackground,
			// the parent code followed by child descriptions, as query_ids. With the example
			// parent in doInBackground, the first screen gets "10,11" and the second
			// "P1,Pump,Valve".
			if ("96".equals(mMemberID)) {
				final Intent intent = new Intent(mContext,
						hwmMapQueryActivity.class);
				final Bundle bundle = new Bundle();

				bundle.putString("dashboard_mode", "QUERY");
				bundle.putString("module", "CHILD");
				bundle.putString("parent_asset_code", lParentAssetCode);
				bundle.putString("query_ids", parent_asset_id_list);
				bundle.putString("wo_id", sWoId);
				bundle.putString("crew_name", sCrewId);
				bundle.putString("task_id", sTaskID);
				bundle.putString("wo_rec_id", sRecID);
				bundle.putString("asset_id", sAssetID);
				bundle.putString("asset_class_id", sAssetClassID);
				intent.putExtras(bundle);

				// Both branches use request code 5, which onActivityResult answers with a fresh PM
				// fetch.
				startActivityForResult(intent, 5);
			} else {
				final Intent intent = new Intent(mContext,
						GisActivityQuery2.class);
				final Bundle bundle = new Bundle();

				bundle.putString("module", "CHILD");
				bundle.putString("parent_asset_code", lParentAssetCode);
				bundle.putString("query_ids", jsonResult);
				bundle.putString("wo_id", sWoId);
				bundle.putString("crew_name", sCrewId);
				bundle.putString("task_id", sTaskID);
				bundle.putString("wo_rec_id", sRecID);
				bundle.putString("asset_id", sAssetID);
				bundle.putString("asset_class_id", sAssetClassID);
				intent.putExtras(bundle);

				startActivityForResult(intent, 5);
			}
		}

	}

	/**
	 * Renders the cached PM_DASHBOARD string into list rows. The background step only reads
	 * preferences; all parsing and adapter work happen in onPostExecute on the UI thread.
	 */
	public class syncToDoData extends AsyncTask<String, Void, String> {
		String results;
		ProgressDialog progressDialog;

		public syncToDoData(Context mContext) {
			PMActivities.this.mContext = mContext;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(String... params) {

			SharedPreferences loginSp = PMActivities.this.getSharedPreferences(
					"login_data", 0);
			// Null when no fetch has ever succeeded; the wrapped text then holds a JSON null,
			// getJSONArray throws and the error toast is shown.
			results = loginSp.getString("PM_DASHBOARD", null);

			return results;
		}

		@Override
		protected void onPostExecute(String jsonResult) {
			try {
				// Wraps the cached bare array under MyPm so JSONObject can parse it, the same
				// wrapping used for other service replies here.
				JSONObject json = new JSONObject("{'MyPm':" + jsonResult + "}");

				JSONArray jArray = json.getJSONArray("MyPm");

				Boolean blanks = false;
				String lFacilityName = "";

				mArtists = new ArrayList<JazzArtist>();

				for (int j = 0; j < jArray.length(); j++) {
					// Android's org.json getString throws for a missing key and returns the text
					// "null" for a JSON null. A row missing any of these keys aborts the whole
					// render with a toast and leaves the previous adapter in place.
					String RecID = jArray.getJSONObject(j).getString("return_description");
					String WOID = jArray.getJSONObject(j).getString("return_code");
					String TaskDescription = jArray.getJSONObject(j).getString("return_description2");
					String ServiceCategory = jArray.getJSONObject(j).getString("return_description6");
					String ServiceTypeID = jArray.getJSONObject(j).getString("service_type_code");
					String AssetDescription = jArray.getJSONObject(j).getString("return_description5");
					String TaskID = jArray.getJSONObject(j).getString("return_description7");
					// Asset ID and service category both come from return_description6.
					String AssetID = jArray.getJSONObject(j).getString("return_description6");
					String CrewName = jArray.getJSONObject(j).getString("return_description4");
					String sowoStatus = jArray.getJSONObject(j).
							getString("completed");
					String AssetCode = "";
					String DueDate = jArray.getJSONObject(j).getString("return_description8");
					String sChildNo = jArray.getJSONObject(j).getString("return_description9");
					String sChildNoLeft = jArray.getJSONObject(j).getString("return_description10");
					String sLastInspectedDate = jArray.getJSONObject(j).getString("return_description11");
					String sRequestDate = jArray.getJSONObject(j).getString("return_description12");
					AssetCode = jArray.getJSONObject(j).
							getString("return_description13");
					String sAssetClassID = jArray.getJSONObject(j).
							getString("return_description14");

					if (AssetDescription == null) {
						AssetDescription = "N/A";
					}

					// A row whose rec ID is the text "null" marks the whole batch as unusable;
					// parsing continues, but the list is not replaced.
					if ("null".equals(RecID) || RecID == null) {
						blanks = true;
					}

					JazzArtist artist = new JazzArtist();

					// Allow the setting of the variable for the adapter
					artist.assetid = AssetID;
					artist.assetclassid = sAssetClassID;
					artist.woid = WOID;
					artist.assetcode = AssetCode;
					artist.taskdesc = TaskDescription;
					artist.taskdesclabel = "Task: " + TaskDescription;
					artist.assetdesc = AssetDescription;
					// The list shows the work order with a "PM" suffix, so work order 123 appears
					// as "123PM"; SaveList collects this same text.
					artist.modelno = WOID + "PM";
					artist.taskid = TaskID;
					artist.recid = RecID;
					artist.crewname = CrewName;
					artist.sowostatus = sowoStatus;
					artist.duedate = DueDate;
					artist.childno = sChildNo;
					artist.childnoleft = sChildNoLeft;
					artist.lastinspecteddate = sLastInspectedDate;
					artist.requestdate = sRequestDate;

					mArtists.add(artist);
				}

				// On success a new adapter replaces the old one; when blanks was set the old
				// adapter stays, and on a first load the list stays empty.
				if (blanks == false) {
					adapter = new JazzAdapter(mArtists);
					lv.setAdapter(adapter);
				}

			} catch (JSONException e) {
				// mContext here is whatever context the last inner task constructor stored, which
				// is the base context at every call site shown.
				Toast.makeText(mContext,
						"Result from HiperWeb was unexpected: " + e.toString(),
						Toast.LENGTH_LONG).show();
			}
		}

		/**
		 * Posts member key, location, facility and class IDs to GetAssets and returns the raw
		 * reply text, or "" on any failure or empty entity. The jsonResult argument is not read,
		 * and the call blocks the calling thread.
		 */
		public String getToDoData(String jsonResult, String facility_id,
				String location_id, String classid) {
			SharedPreferences loginSp = PMActivities.this.getSharedPreferences(
					"login_data", 0);
			String memberKey = loginSp.getString("memberKey", null);
			String nUserCode = loginSp.getString("userCode", null);

			SharedPreferences membershipSp = PMActivities.this
					.getSharedPreferences("membership_data", 0);
			String nOracleServices = membershipSp.getString(
					"member_url_web_services", null);

			String text = "";
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

			params.add(new BasicNameValuePair("member_key", memberKey));
			params.add(new BasicNameValuePair("location_id", location_id));
			params.add(new BasicNameValuePair("facility_id", facility_id));
			params.add(new BasicNameValuePair("asset_class_id", classid));

			HttpClient client = new DefaultHttpClient();
			HttpResponse response;

			HttpConnectionParams.setConnectionTimeout(client.getParams(), 15000); // Timeout
																					// Limit
			JSONObject holder = new JSONObject();
			try {
				HttpPost post;
				post = new HttpPost(nOracleServices
						+ "hwServices/CISService.svc/GetAssets");

				for (NameValuePair n : params) {
					holder.put(n.getName(), n.getValue());
				}
				StringEntity se = new StringEntity(holder.toString());
				post.setEntity(se);

				post.setHeader("Accept", "application/json");
				post.setHeader("Content-type", "application/json");

				response = client.execute(post);

				HttpEntity entity = response.getEntity();

				if (entity != null) {
					text = RestClient.convertStreamToString(entity.getContent());
				}
			} catch (JSONException e) {
			} catch (UnsupportedEncodingException e) {
			} catch (ClientProtocolException e) {
			} catch (IOException e) {
			}

			return text;
		}
	}

	/**
	 * Row adapter over assets_list_item. The base ArrayAdapter fills artist_name_textview with
	 * each row's toString, the asset description, and also filters on it; getView then fills the
	 * other fields and the status badge.
	 */
	public class JazzAdapter extends ArrayAdapter<JazzArtist> {
		public JazzAdapter(final List<JazzArtist> artists) {
			super(PMActivities.this, R.layout.assets_list_item, R.id.artist_name_textview,
					artists);
		}

		// Override getView for custom behavior
		public View getView(final int position, final View convertView,
				final ViewGroup parent) {
			// ArrayAdapter returns the recycled view when one is passed in and inflates a new one
			// otherwise, so a result different from convertView means a freshly inflated row.
			final View rootView = super.getView(position, convertView, parent);

			// Set content for each text field for this ListView item
			final String assetnamehead = getItem(position).taskdesclabel;
			final String modelnumber = getItem(position).modelno;
			final String childno = getItem(position).childno;
			final String sowostatus = getItem(position).sowostatus;
			String childnoleft = getItem(position).childnoleft;
			final String duedate = getItem(position).duedate;
			final String lastinspecteddate = getItem(position).lastinspecteddate;
			final String requestdate = getItem(position).requestdate;

			// Date makeup
			DateFormat formatter = new SimpleDateFormat("MM/d/yyyy");

			// The holder is built and attached only for new rows; recycled rows already carry
			// their tag from an earlier call.
			if (rootView != convertView && rootView != null) {
				final View listItem = rootView;
				final TextView artistNameTextView = (TextView) listItem
						.findViewById(R.id.artist_albums_textview);

				final TextView modelNumberTextView = (TextView) listItem
						.findViewById(R.id.txtToDoID);

				final TextView txtDueDate = (TextView) listItem
						.findViewById(R.id.txtfacilityname);

				final TextView txtAssetName = (TextView) listItem
						.findViewById(R.id.txtparentname);

				final TextView txtDate = (TextView) listItem
						.findViewById(R.id.txtlastedinspecteddate);

				final LinearLayout llStatusBar = (LinearLayout) listItem.findViewById(R.id.llStatus);
				final TextView stextstatus = (TextView) listItem.findViewById(R.id.txtstatus);

				final ViewHolder artistListView = new ViewHolder();
				artistListView.tvfacility = txtDueDate;
				artistListView.tvparentassetdesc = txtAssetName;
				artistListView.tvDueDate = txtDate;
				artistListView.llStatusBar = llStatusBar;
				artistListView.stextstatus = stextstatus;
				artistListView.tasksView = artistNameTextView;
				artistListView.todoidView = modelNumberTextView;

				listItem.setTag(artistListView);
			}

			// Every row reaching this point has a tag, either set just above or on an earlier
			// call.
			final ViewHolder vh = (ViewHolder) rootView.getTag();

			// Both are hidden first because rows are recycled; the branches below turn the status
			// bar back on for every row.
			vh.llStatusBar.setVisibility(View.GONE);
			vh.tvfacility.setVisibility(View.GONE);

			Date lDueDate;
			Date lReqDate;
            int remainingChildren;

            // Same count as the click handler, so with childno "4" and childnoleft "1" the badge
            // shows "3".
            if (!"".equals(childno) && childno != null && !"".equals(childnoleft) && childnoleft != null
                    && !"null".equals(childno) && !"null".equals(childnoleft)) {
                remainingChildren = Integer.parseInt(childno) - Integer.parseInt(childnoleft);
            } else {
                remainingChildren = 0;
            }

            // Open statuses show the remaining-children count, or a blank badge when it is 0. CP
            // and AC rows show a check icon only when no children remain and the last inspection
            // is on or after the request date.
            if (!"CP".equals(sowostatus) && !"AC".equals(sowostatus)) {
                if (remainingChildren == 0) {
                    vh.llStatusBar.setVisibility(View.VISIBLE);
                    vh.stextstatus.setVisibility(View.VISIBLE);
                    vh.stextstatus.setText("");
                    // The drawable is reset in every branch because a recycled row may still carry
                    // the check icon from a completed item.
                    vh.stextstatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                } else {
                    vh.llStatusBar.setVisibility(View.VISIBLE);
                    vh.stextstatus.setVisibility(View.VISIBLE);
                    vh.stextstatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    vh.stextstatus.setText(Integer.toString(remainingChildren));
                }
            } else {
                vh.llStatusBar.setVisibility(View.VISIBLE);
                vh.stextstatus.setVisibility(View.VISIBLE);
                vh.stextstatus.setText("");

                // Unlike the count above, this test does not reject the text "null", but such rows
                // already have a count of 0 and fall through to the date test.
                if (!"".equals(childno) && childno != null && !"".equals(childnoleft) && childnoleft != null) {
                    if (remainingChildren == 0) {
                        if (!"".equals(lastinspecteddate) && lastinspecteddate != null && !"".equals(requestdate) && requestdate != null) {
                            try {
                                lDueDate = formatter.parse(lastinspecteddate);
                                lReqDate = formatter.parse(requestdate);

                                if (lDueDate.after(lReqDate) || lDueDate.equals(lReqDate)) {
                                    // The check is drawn in the right-hand slot of the status
                                    // text, because the four arguments are left, top, right and
                                    // bottom.
                                    vh.stextstatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check, 0);
                                    vh.stextstatus.setText("");
                                } else {
                                    vh.stextstatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                                    vh.stextstatus.setText("");
                                }
                            } catch (ParseException e) {
                                vh.stextstatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                                vh.stextstatus.setText("");
                            }
                        } else {
                            vh.stextstatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                            vh.stextstatus.setText("");
                        }
                    } else {
                        vh.stextstatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        vh.stextstatus.setText(Integer.toString(remainingChildren));
                    }
                } else {
                    vh.stextstatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    vh.stextstatus.setText("");
                }
            }

			// The due-date line is hidden for an empty value or JSON null; its text is still set
			// below, which does not matter while it is hidden.
			if ("".equals(duedate) || "null".equals(duedate)) {
				vh.tvDueDate.setVisibility(View.GONE);
			} else {
				vh.tvDueDate.setVisibility(View.VISIBLE);
			}

			// The parent-asset line is always hidden in this list.
			vh.tvparentassetdesc.setVisibility(View.GONE);
			vh.tvDueDate.setText("Due Date: " + duedate);
			vh.tasksView.setText(assetnamehead);
			vh.todoidView.setText(modelnumber);

			return rootView;
		}
	}

	/**
	 * Holds the row's child views in the view tag, so recycled rows are updated without
	 * findViewById.
	 */
	public class ViewHolder {
		public TextView tasksView;
		public TextView todoidView;
		public TextView tvfacility;
		public TextView tvDueDate;
		public TextView tvparentassetdesc;
		public LinearLayout llStatusBar;
		public TextView stextstatus;
	}

	/**
	 * One PM row built by syncToDoData. Fields are plain strings exactly as the service sent them,
	 * including the text "null" for JSON nulls, and are read directly by the adapter and the click
	 * handler.
	 */
	public class JazzArtist {
		public String modelno;
		public String assetdesc;
		public String crewname;
		public String assetcodelabel;
		public String assetcode;
		public String assetid;
		public String assetclassid;
		public String woid;
		public String taskdesclabel;
		public String taskdesc;
		public String taskid;
		public String recid;
		public String sowostatus;
		public String duedate;
		public String childno;
		public String childnoleft;
		public String lastinspecteddate;
		public String requestdate;
		public String lFacilityName;
		public String lParentAssetDesc;
		public String lLastInspectedDate;
		public String lParentAsseCode;
		public String lParentID;

		/**
		 * ArrayAdapter uses this for the row's main text and for search filtering, so both work on
		 * the asset description.
		 */
		@Override
		public String toString() {
			return assetdesc;
		}
	}

	/**
	 * Called after the child-asset screen returns. When offline it slides a "No Connection
	 * Detected" box down; when online it slides the box up and refetches the PM list.
	 */
	private void checkInternetConnection() {
		// Load Animations
		Animation slidedown_anim = AnimationUtils.loadAnimation(getApplicationContext(), com.caltelor.assets.R.anim.slidedown);
		Animation slideup_anim = AnimationUtils.loadAnimation(getApplicationContext(), com.caltelor.assets.R.anim.slideup);

		final LinearLayout llMessageBox = (LinearLayout) findViewById(R.id.llMessageBox);
		TextView txtMessage = (TextView) findViewById(R.id.txtMessage);

		// Only the online branch refreshes, so returning from the child screen while offline
		// leaves the list as it was.
		if (!Utils.isOnline(mContext)) {
			// Set Text
			txtMessage.setText("No Connection Detected");

			// Show the message box
			llMessageBox.startAnimation(slidedown_anim);
		} else {
			// Close the Layout
			llMessageBox.startAnimation(slideup_anim);

			getPMsOnly();
		}

		// Listener for Animation
		slidedown_anim.setFillAfter(true);
		// Visibility is changed in onAnimationEnd, so the message box appears or disappears only
		// once its slide has finished; fill-after keeps the final slide position.
		slidedown_anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation arg0) {
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				llMessageBox.setVisibility(View.VISIBLE);
			}
		});

		slideup_anim.setFillAfter(true);
		slideup_anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				llMessageBox.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * First step of the SYNC reload: it fetches every survey for the member and inserts one local
	 * inspection row per entry, then starts the question fetch. Its own mContext field shadows the
	 * activity's, so constructing it leaves the outer mContext unchanged.
	 */
	private class getInspectionsList extends AsyncTask<String, String, String> {
		Context mContext;
		String memberID;

		public getInspectionsList(Context mContext) {
			this.mContext = mContext;
		}

		@Override
		protected void onPreExecute() {
		}

		protected String doInBackground(String... params) {
			SharedPreferences loginSp = PMActivities.this.getSharedPreferences(
					"login_data", 0);
			String memberKey = loginSp.getString("memberKey", null);
			String nUserCode = loginSp.getString("userCode", null);
			// The member ID is read on the worker thread and kept in a field so onPostExecute can
			// tag each inserted row with it.
			memberID = loginSp.getString("memberID", null);

			SharedPreferences membershipSp = PMActivities.this
					.getSharedPreferences("membership_data", 0);
			String nOracleServices = membershipSp.getString(
					"member_url_web_services", null);

			String response = "";

			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

			nameValuePairs.add(new BasicNameValuePair("member_key", memberKey));
			// Empty survey and department IDs ask for all surveys; the filter values are left
			// blank here.
			nameValuePairs.add(new BasicNameValuePair("survey_id", ""));
			nameValuePairs.add(new BasicNameValuePair("dept_id", ""));
			nameValuePairs.add(new BasicNameValuePair("user_code", nUserCode));

			HttpResponse resp;
			JSONObject jOb = new JSONObject();
			Map<String, String> nl = new HashMap<String, String>();
			HttpClient httpclient = new DefaultHttpClient();
			HttpConnectionParams
					.setConnectionTimeout(httpclient.getParams(), 15000);

			try {
				HttpPost httppost = new HttpPost(nOracleServices
						+ "hwServices/CISService.svc/getInspections");

				for (NameValuePair n : nameValuePairs) {
					jOb.put(n.getName(), n.getValue());
				}
				StringEntity se = new StringEntity(jOb.toString());
				httppost.setEntity(se);
				httppost.setHeader("Accept", "application/json");
				httppost.setHeader("Content-type", "application/json");
				resp = httpclient.execute(httppost);

				HttpEntity entity = resp.getEntity();
				if (entity != null) {
					response = RestClient.convertStreamToString(entity
							.getContent());
					// The wrapper is added here as soon as a reply arrives, so "" reaches
					// onPostExecute only when the request failed or had no entity.
					response = "{'InspectionList':" + response + "}";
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
		protected void onPostExecute(String response) {
			super.onPostExecute(response);

			// An empty result ends the SYNC chain here, leaving the tables that syncDataCompletely
			// emptied with no rows.
			if (!"".equals(response)) {
				JSONObject jObj;
				try {
					Log.i("Read from server", response);
					jObj = new JSONObject(response);
					JSONArray jArray = jObj.getJSONArray("InspectionList");

					// Each entry must carry all twelve keys; a missing one throws JSONException,
					// which stops the loop, keeps the rows already inserted and does not start the
					// question step.
					for (int i = 0; i < jArray.length(); i++) {
						String mSurveyID = jArray.getJSONObject(i)
								.getString("survey_id").toString();
						String mSurveyCode = jArray.getJSONObject(i)
								.getString("survey_code").toString();
						String mSurveyName = jArray.getJSONObject(i)
								.getString("survey_name").toString();
						String mDeptID = jArray.getJSONObject(i)
								.getString("dept_id").toString();
						String mIntroText = jArray.getJSONObject(i)
								.getString("intro_text").toString();
						String mSurveyHeader = jArray.getJSONObject(i)
								.getString("survey_header").toString();
						String mSurveyFooter = jArray.getJSONObject(i)
								.getString("survey_footer").toString();
						String mSurveyStyle = jArray.getJSONObject(i)
								.getString("survey_style").toString();
						String mSurveyTemplate = jArray.getJSONObject(i)
								.getString("survey_template").toString();
						String mTaskID = jArray.getJSONObject(i)
								.getString("task_id").toString();
						String mAssetClassID = jArray.getJSONObject(i)
								.getString("asset_class_id").toString();
						String mSkipAssetEditFlag = jArray.getJSONObject(i)
								.getString("skip_asset_edit_flag").toString();

						// Write to database
						InspectionMaster inspectionMaster;
						DatabaseHandler db = new DatabaseHandler(mContext);

						// The member ID goes first, and two columns receive "" because the reply
						// does not carry them.
						inspectionMaster = new InspectionMaster(memberID,
								mSurveyID, mSurveyCode, mSurveyName, mDeptID,
								mIntroText, mSurveyHeader, mSurveyFooter, "",
								mSurveyStyle, mSurveyTemplate, mTaskID,
								mAssetClassID, mSkipAssetEditFlag, "");

						// -------- Inserting Row--------
						db.addInspectionRow(inspectionMaster);
					}

					// The next step starts only after every inspection row has been inserted,
					// which keeps the three tables filled in order.
					new getInspectionQuestions(getBaseContext()).execute(new String[0]);

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}
	}

	/**
	 * Second step of the SYNC reload: it fetches every survey question for the member, stores one
	 * local row per entry and then starts the answer fetch. Like the first step, it keeps its own
	 * context instead of touching the activity's mContext.
	 */
	private class getInspectionQuestions extends
			AsyncTask<String, String, String> {
		Context mContext;
		String memberID;

		public getInspectionQuestions(Context mContext) {
			this.mContext = mContext;
		}

		@Override
		protected void onPreExecute() {
		}

		protected String doInBackground(String... params) {
			SharedPreferences loginSp = PMActivities.this.getSharedPreferences(
					"login_data", 0);
			String memberKey = loginSp.getString("memberKey", null);
			String nUserCode = loginSp.getString("userCode", null);
			memberID = loginSp.getString("memberID", null);

			SharedPreferences membershipSp = PMActivities.this
					.getSharedPreferences("membership_data", 0);
			String nOracleServices = membershipSp.getString(
					"member_url_web_services", null);

			String response = "";

			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

			nameValuePairs.add(new BasicNameValuePair("member_key", memberKey));
			// Blank question and survey IDs ask for every question rather than one survey's.
			nameValuePairs.add(new BasicNameValuePair("survey_question_id", ""));
			nameValuePairs.add(new BasicNameValuePair("survey_id", ""));
			nameValuePairs.add(new BasicNameValuePair("user_code", nUserCode));

			HttpResponse resp;
			JSONObject jOb = new JSONObject();
			Map<String, String> nl = new HashMap<String, String>();
			HttpClient httpclient = new DefaultHttpClient();
			HttpConnectionParams
					.setConnectionTimeout(httpclient.getParams(), 15000);

			try {
				HttpPost httppost = new HttpPost(nOracleServices
						+ "hwServices/CISService.svc/getInspectionQuestions");

				for (NameValuePair n : nameValuePairs) {
					jOb.put(n.getName(), n.getValue());
				}
				StringEntity se = new StringEntity(jOb.toString());
				httppost.setEntity(se);
				httppost.setHeader("Accept", "application/json");
				httppost.setHeader("Content-type", "application/json");
				resp = httpclient.execute(httppost);

				HttpEntity entity = resp.getEntity();
				if (entity != null) {
					response = RestClient.convertStreamToString(entity
							.getContent());
					// Wrapped under InspectionQuestions so the bare array parses as an object.
					response = "{'InspectionQuestions':" + response + "}";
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
		protected void onPostExecute(String response) {
			super.onPostExecute(response);

			if (!"".equals(response)) {
				JSONObject jObj;
				try {
					Log.i("Read from server", response);
					jObj = new JSONObject(response);
					JSONArray jArray = jObj.getJSONArray("InspectionQuestions");

					// All twelve keys, including survey_id_FK, which links a question to its
					// inspection, must be present in every entry or the loop stops and the answer
					// step never starts.
					for (int i = 0; i < jArray.length(); i++) {
						String mQuestionID = jArray.getJSONObject(i)
								.getString("survey_question_id").toString();
						String mQuestionCode = jArray.getJSONObject(i)
								.getString("survey_question_code").toString();
						String mQuestion = jArray.getJSONObject(i)
								.getString("survey_question").toString();
						String mSurveyStyle = jArray.getJSONObject(i)
								.getString("survey_style").toString();
						String mSortOrder = jArray.getJSONObject(i)
								.getString("sort_order").toString();
						String mQuestionType = jArray.getJSONObject(i)
								.getString("question_type").toString();
						String mCommentFieldLabel = jArray.getJSONObject(i)
								.getString("comment_field_label").toString();
						String mInternalNumericField = jArray.getJSONObject(i)
								.getString("internal_numeric_field").toString();
						String mRequireAnswerToQuestion = jArray
								.getJSONObject(i)
								.getString("require_answer_to_question")
								.toString();
						String mQEmailRecepients = jArray.getJSONObject(i)
								.getString("q_email_recepients").toString();
						String mCommentFieldEnabled = jArray.getJSONObject(i)
								.getString("comment_field_enabled").toString();
						String mSurveyIDFK = jArray.getJSONObject(i)
								.getString("survey_id_FK").toString();

						// Write to database
						InspectionQuestionMaster inspectionQuestionMaster;
						DatabaseHandler db = new DatabaseHandler(mContext);

						// Two columns receive "" because the reply does not carry them; the member
						// ID again goes first.
						inspectionQuestionMaster = new InspectionQuestionMaster(
								memberID, mQuestionID, mQuestionCode, mQuestion,
								mSurveyStyle, mSortOrder, mQuestionType,
								mCommentFieldLabel, "", mInternalNumericField,
								mRequireAnswerToQuestion, mQEmailRecepients,
								mCommentFieldEnabled, "", mSurveyIDFK);

						// -------- Inserting Row--------
						db.addInspectionQuestionRow(inspectionQuestionMaster);
					}

					// Started only after every question is stored, so answer rows are inserted
					// after their questions.
					new getInspectionAnswers(getBaseContext()).execute(new String[0]);

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}
	}

	/**
	 * Last step of the SYNC reload: it fetches every answer choice for the member and stores one
	 * local row per entry, with nothing started after it.
	 */
	private class getInspectionAnswers extends
			AsyncTask<String, String, String> {
		Context mContext;
		String memberID;

		public getInspectionAnswers(Context mContext) {
			this.mContext = mContext;
		}

		@Override
		protected void onPreExecute() {
		}

		protected String doInBackground(String... params) {
			SharedPreferences loginSp = PMActivities.this.getSharedPreferences(
					"login_data", 0);
			String memberKey = loginSp.getString("memberKey", null);
			String nUserCode = loginSp.getString("userCode", null);
			memberID = loginSp.getString("memberID", null);

			SharedPreferences membershipSp = PMActivities.this
					.getSharedPreferences("membership_data", 0);
			String nOracleServices = membershipSp.getString(
					"member_url_web_services", null);

			String response = "";

			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

			nameValuePairs.add(new BasicNameValuePair("member_key", memberKey));
			// Blank answer and question IDs ask for every answer instead of one question's.
			nameValuePairs.add(new BasicNameValuePair("survey_answer_id", ""));
			nameValuePairs.add(new BasicNameValuePair("survey_question_id", ""));
			nameValuePairs.add(new BasicNameValuePair("user_code", nUserCode));

			HttpResponse resp;
			JSONObject jOb = new JSONObject();
			Map<String, String> nl = new HashMap<String, String>();
			HttpClient httpclient = new DefaultHttpClient();
			HttpConnectionParams
					.setConnectionTimeout(httpclient.getParams(), 15000);

			try {
				HttpPost httppost = new HttpPost(nOracleServices
						+ "hwServices/CISService.svc/getInspectionResponses");

				for (NameValuePair n : nameValuePairs) {
					jOb.put(n.getName(), n.getValue());
				}
				StringEntity se = new StringEntity(jOb.toString());
				httppost.setEntity(se);
				httppost.setHeader("Accept", "application/json");
				httppost.setHeader("Content-type", "application/json");
				resp = httpclient.execute(httppost);

				HttpEntity entity = resp.getEntity();
				if (entity != null) {
					response = RestClient.convertStreamToString(entity
							.getContent());
					// Wrapped under InspectionResponses so the bare array can be parsed as an
					// object.
					response = "{'InspectionResponses':" + response + "}";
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
		protected void onPostExecute(String response) {
			super.onPostExecute(response);

			if (!"".equals(response)) {
				JSONObject jObj;
				try {
					Log.i("Read from server", response);
					jObj = new JSONObject(response);
					JSONArray jArray = jObj.getJSONArray("InspectionResponses");

					// Each answer carries its question's ID in survey_question_id; a missing key
					// in any entry stops the loop with the earlier rows kept.
					for (int i = 0; i < jArray.length(); i++) {
						String mAnswerID = jArray.getJSONObject(i)
								.getString("survey_answer_id").toString();
						String mAnswerName = jArray.getJSONObject(i)
								.getString("survey_answer_name").toString();
						String mQuestionID = jArray.getJSONObject(i)
								.getString("survey_question_id").toString();
						String mListValue = jArray.getJSONObject(i)
								.getString("list_value").toString();
						String mAnswerResponseStyle = jArray.getJSONObject(i)
								.getString("survey_answer_response_style")
								.toString();
						String mAnswerSortOrder = jArray.getJSONObject(i)
								.getString("answer_sort_order").toString();
						String mConditionCode = jArray.getJSONObject(i)
								.getString("condition_code").toString();

						// Write to database
						InspectionAnswerMaster inspectionAnswerMaster;
						DatabaseHandler db = new DatabaseHandler(mContext);

						// The last two columns receive "" because the reply does not supply them.
						inspectionAnswerMaster = new InspectionAnswerMaster(
								memberID, mAnswerID, mAnswerName, mQuestionID,
								mListValue, mAnswerResponseStyle,
								mAnswerSortOrder, mConditionCode, "", "");

						// -------- Inserting Row --------
						db.addInspectionResponseRow(inspectionAnswerMaster);
					}

					// Runs only after the loop finished without a JSON error, reading the stored
					// responses back through a new handler.
					DatabaseHandler db = new DatabaseHandler(mContext);
					db.getAllInspectionResponses();

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}
	}
}
