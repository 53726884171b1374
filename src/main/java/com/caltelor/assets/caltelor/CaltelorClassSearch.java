/*
 * Lets the user pick an asset class to add under a parent asset passed in the intent extras. Each
 * load takes two network steps. Caltelor_GetAssetClasses fetches the classes matching the search
 * text and the interface class id, and their ids are joined with commas. GetAssetClassesInterface
 * then fetches the rows shown for those ids and the parent asset. The first load, each text
 * change, each swipe refresh and each successful add start this chain. Tapping a row posts a
 * create request through SendTaskQuickNotification, while the button hands the stored ids to
 * ChildAssets_a.
 */
package com.caltelor.assets.caltelor;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.caltelor.assets.ChildAssets_a;
import com.caltelor.assets.R;
import com.caltelor.assets.tasks.GetAssetClassesInterface;
import com.caltelor.assets.tasks.GetUserFeatureAccess;
import com.caltelor.assets.util.MyInterface;
import com.caltelor.assets.util.RestClient;
import com.caltelor.assets.util.RowItemGeneral;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CaltelorClassSearch   extends  AppCompatActivity implements View.OnClickListener, ActionBar.OnNavigationListener, SwipeRefreshLayout.OnRefreshListener, MyInterface, GetUserFeatureAccess.OnGetUserFeatureAccessComplete{

	private static final String TAG = "HiperWeb";
    private EditText inputSearch;

    private static final int REQUEST_FINE_LOCATION = 11;
       
 	private GoogleApiClient client;
 	
    private ListView lv;
    
	private Menu mainMenu;
	SubMenu subMenu1;

	private List<RowItemGeneral> rowItems;
	ArrayList<String> stringArrayList;
	SwipeRefreshLayout swipeLayout;
	private Uri imageUri;
	
	// Photo
	private static final int TAKE_IMAGE = 1;
	
	/**
	 * Comes from the extras and feeds every class lookup.
	 */
	private String s_interface_asset_class_id;
	/**
	 * Serves as the parent for the second lookup and is also the asset id sent when a row is
	 * tapped.
	 */
	private String s_parent_asset_id;
	private String parent_asset_id;
    private String asset_id;
    private String asset_class_id;
    private String interface_asset_class_id;
    private String asset_desc;


	Context mContext = this;
	
	public String tempTasks;
	boolean bln = true;
	private boolean doubleBackToExitPressedOnce=false;
	
	private String sKeyWordSearch;
    private Button btnViewComponent;
    private String public_asset_id;
	
	/**
	 * Comma-joined ids built by the first lookup and handed to the second; reset to empty on each
	 * response.
	 */
	private String s_interface_asset_classes_string = "";
	private LinearLayout llPageAvatar;
	/**
	 * Replaced by a fresh adapter over the new rows after each second lookup that finds rows.
	 */
	CaltelorAdapter adapter;

 	/**
 	 * Separator for the join: empty before the first id, then a comma.
 	 */
 	private String qAnd = "";		



   @Override
    public void onBackPressed() {
	   finish();  
    }
 
    @Override
    protected void onSaveInstanceState (Bundle outState){
        super.onSaveInstanceState(outState);
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
      super.onRestoreInstanceState(savedInstanceState);
      Log.v (TAG, "Inside of onRestoreInstanceState");
    }

	/**
	 * Reuses the current search text, so a swipe repeats the shown search; the spinner is stopped
	 * in the second lookup's callback.
	 */
	@Override
	public void onRefresh() 
	{
		sKeyWordSearch = inputSearch.getText().toString();
		getCaltelorClasses(sKeyWordSearch, s_interface_asset_class_id);
		
	}
	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
	      return false;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    int id = item.getItemId();
	    switch (id)
	    {
			// The Up arrow enabled in onCreate closes this screen.
			case android.R.id.home:
				finish();
				return true;
			default:
	    	return super.onOptionsItemSelected(item);
	    }
	}

	androidx.appcompat.app.ActionBar actionBar;
 

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	       
      setContentView(R.layout.caltelor_search);
      
      // This adapter has no rows, and the list gets an adapter only once results arrive.
      adapter = new CaltelorAdapter(this);


      lv = (ListView) findViewById(android.R.id.list);
	      swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
	      llPageAvatar = (LinearLayout) findViewById(R.id.page_avatar);
      	
  		// Without extras, every id stays null.
  		Bundle extras = getIntent().getExtras();
  		if (extras != null)
  		{
  			s_interface_asset_class_id = extras.getString("interface_asset_class_id");
  			s_parent_asset_id = extras.getString("parent_asset_id");
			asset_class_id = extras.getString("asset_class_id");
			interface_asset_class_id = extras.getString("interface_asset_class_id");
			asset_desc = extras.getString("asset_desc");
			asset_id = extras.getString("asset_desc");

  		}

		  swipeLayout.setOnRefreshListener(this);
		  swipeLayout.setColorScheme(android.R.color.holo_blue_bright, 
	                android.R.color.holo_green_light, 
	                android.R.color.holo_orange_light, 
	                android.R.color.holo_red_light);

	    ActivityCompat.invalidateOptionsMenu(this);

	    
	    actionBar = getSupportActionBar();
	    actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
	    actionBar.setTitle("Caltelor Class Search");
	    
	    btnViewComponent  = (Button) findViewById(R.id.btnViewComponent);
		// Forwards the ids received in the extras, with the parent id also sent as asset_id. It
		// then finishes, so Back does not return here.
		btnViewComponent.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View btnView) {
    	  	   	SharedPreferences profile_membership = getSharedPreferences("membership_data", MODE_PRIVATE);
    	  		String memberURL = profile_membership.getString("member_url", null);	 		
    			
    	  		SharedPreferences profile_login = getSharedPreferences("login_data", MODE_PRIVATE);
    	  		String user_code = profile_login.getString("crew_id", null);	 			 		
    			
    	    	Intent intent = new Intent(CaltelorClassSearch.this, ChildAssets_a.class);


	    		Bundle b = new Bundle();
	    		b.putString("asset_class_id",asset_class_id); 
	    		b.putString("interface_asset_class_id", interface_asset_class_id);
	    		b.putString("parent_asset_id", s_parent_asset_id);
	    		b.putString("asset_id", s_parent_asset_id);
	    		b.putString("asset_desc", asset_desc);
	    		intent.putExtras(b);
	    		
	            startActivity(intent);  
	            finish();
	    		
    		}
    	});
	    

      // Reads the class id from the tapped row's TextView, where getView placed it, and creates an
      // asset of that class under the parent asset.
      lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          @Override
          public void onItemClick (AdapterView<?> parent, View view,
                                     int position, long id) {
        	 TextView tv_asset_class_id = (TextView) view
       		.findViewById(R.id.txtAssetClassID);
        	 
        	 TextView tv_asset_class_code = (TextView) view
        	    .findViewById(R.id.txtAssetClassCode);
        	 TextView tv_asset_class_desc = (TextView) view
	         .findViewById(R.id.txtAssetClassDesc);
        	 
        	 String s_asset_class_id = tv_asset_class_id.getText().toString();
        	 String s_asset_class_code = tv_asset_class_code.getText().toString();
        	 String s_asset_class_desc = tv_asset_class_desc.getText().toString();
        	 
        	 addAsset(s_asset_class_id, s_parent_asset_id);
        	}        
		});

		    // Passes an empty term directly, since inputSearch is only looked up below.
		    getCaltelorClasses("", s_interface_asset_class_id);
		    
		    inputSearch = (EditText) findViewById(R.id.inputSearch);

		    inputSearch.addTextChangedListener(new TextWatcher() 
		    {
				// Each change to the text starts a new two-step lookup with the full current text.
				@Override
				public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) 
				{
					// When user changed the Text in real time; every length searches
					getCaltelorClasses(cs.toString(), s_interface_asset_class_id);
											
				}
			
				
				@Override
				public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				}		
				@Override
				public void afterTextChanged(Editable arg0) {
				}
				
	   	 });			    

	    
	      // Built at the end of onCreate so that onStart, which follows, can connect it.
	      client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
	       	   
		  
	}
	
	
	/**
	 * Fires the first lookup. Its callback runs on the UI thread and goes on to the second lookup
	 * even after a parse error, passing whatever ids were joined before the error.
	 */
	private void getCaltelorClasses(String asset_class_name, String interface_asset_class_id)
	{
        
        Caltelor_GetAssetClasses asyncT = new Caltelor_GetAssetClasses(this, asset_class_name, interface_asset_class_id, new Caltelor_GetAssetClasses.FragmentCallback()
		{
			@Override
			public void onTaskDone(String resp)
			{
				JSONObject outputJson = null;
				JSONArray result = null;
				// Each search joins only its own ids.
				s_interface_asset_classes_string = "";
				qAnd = "";
				try
				{
					String json_string = resp;
		    		// The service answers with a bare array, and wrapping it as the value of a key
		    		// lets JSONObject parse it; org.json accepts the single quotes. An empty
		    		// response gives text that does not parse, so the join stays empty.
		    		resp = "{'Class':"+ json_string + "}";
					outputJson = new JSONObject(resp);
					result = outputJson.getJSONArray("Class");
					rowItems = new ArrayList<RowItemGeneral>();
										
					
					String asset_class_id = "";
					String asset_class_code = "";
					String asset_class_name = "";
					
					
					
					for (int i = 0; i < result.length(); i++)
					{
					    asset_class_id = result.getJSONObject(i).getString("asset_class_id").toString();
					    asset_class_code = result.getJSONObject(i).getString("asset_class_code").toString();
					    asset_class_name = result.getJSONObject(i).getString("asset_class_name").toString();
						
						// For ids 12 and 15, the string becomes "12" and then "12,15", because
						// qAnd is empty only for the first id.
						s_interface_asset_classes_string = s_interface_asset_classes_string + qAnd + asset_class_id;
						qAnd = ",";				    			
					}				
										
									
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
				// Return to Main UI to populate the result as a list
				
				getAssetClassesWithInterface(s_interface_asset_classes_string);
				
			}
		});

		asyncT.execute();	
   		
	}
	
	/**
	 * Fires the second lookup with the joined ids and the parent asset id, then fills the list
	 * from its answer.
	 */
	private void getAssetClassesWithInterface(String s_interface_asset_classes_string) 
	{

        
        GetAssetClassesInterface asyncT = new GetAssetClassesInterface(this, s_interface_asset_classes_string, s_parent_asset_id, new GetAssetClassesInterface.TaskGetAssetCallback()
        {
			@Override
			public void onTaskDone(String resp) 
			{
				JSONObject outputJson = null;
				JSONArray result = null;
				
				try
				{
					// Stopped before parsing, so the refresh spinner ends even when the answer
					// fails to parse.
					swipeLayout.setRefreshing(false);
		    		resp = "{'AssetClassInterface':"+ resp + "}";
					outputJson = new JSONObject(resp);
					result = outputJson.getJSONArray("AssetClassInterface");
					rowItems = new ArrayList<RowItemGeneral>();
										
					
					String asset_class_id = "";
					String asset_class_code = "";
					String asset_class_name = "";
					
					
					
					for (int i = 0; i < result.length(); i++)
					{
					    asset_class_id = result.getJSONObject(i).getString("asset_class_id");
					    asset_class_code = result.getJSONObject(i).getString("asset_class_code");
					    asset_class_name = result.getJSONObject(i).getString("asset_class_name");

						
						RowItemGeneral item = new RowItemGeneral(asset_class_id, asset_class_code,asset_class_name);
						
						// org.json returns the text "null" for a JSON null, so rows whose id is
						// null or empty are dropped.
						if (!"".equals(asset_class_id) && !"null".equals(asset_class_id) && asset_class_id != null)
						{
							rowItems.add(item);
						}
					}
					
					// Shows the list when any row survived; otherwise hides it and shows the
					// page_avatar layout.
					if (rowItems.size() != 0)
					{						
						lv.setVisibility(View.VISIBLE);
						llPageAvatar.setVisibility(View.GONE);
									    
						// Builds a new adapter on the new list rather than calling setRowItems on
						// the old one.
						adapter = new CaltelorAdapter(mContext, rowItems);
						adapter.setCallback(CaltelorClassSearch.this);
						lv.setAdapter(adapter);	
												
					} 
					else
					{
						lv.setVisibility(View.GONE);
						llPageAvatar.setVisibility(View.VISIBLE);						
					}
					
				} 
				catch (JSONException e)
				{
					// On a parse error, the list keeps what it showed before.
					e.printStackTrace();
				}						
				
				
			}
			
		});
		
        asyncT.execute();						
		
	}
	
	
	@Override
	  public void OnGetUserFeatureAccessComplete(Context context, String resp)
	  {
	  }
	  @Override
	  public void onClick(View view) {
	  }

	    
	    /**
	     * Describes this screen to App Indexing; onStart and onStop report it as viewed.
	     */
	    public Action getIndexApiAction() {
	        Thing object = new Thing.Builder()
	            .setName("CaltelorClassSearch Page")
	            .setUrl(Uri.parse("http://[ENTER-YOUR-URL-HERE]"))
	            .build();
	        return new Action.Builder(Action.TYPE_VIEW)
	            .setObject(object)
	            .setActionStatus(Action.STATUS_TYPE_COMPLETED)
	            .build();
	    }

	    /**
	     * The start call comes after connect and the end call before disconnect, so both run while
	     * the client is connected.
	     */
	    @Override
	    public void onStart() {
	        super.onStart();

	        client.connect();
	        AppIndex.AppIndexApi.start(client, getIndexApiAction());
	    }

	    @Override
	    public void onStop() {
	        super.onStop();

	        AppIndex.AppIndexApi.end(client, getIndexApiAction());
	        client.disconnect();
	    }
	   
		@Override
		public void startTracking() {
		}

		@Override
		public void stopTracking() {
		}
		/**
		 * Sends the class id and the parent asset id, in that order, as params[0] and params[1] of
		 * the task.
		 */
		private void addAsset(String asset_class_id, String asset_id) {
			SendTaskQuickNotification mapRequest = new SendTaskQuickNotification(this.getBaseContext()) ;  
			mapRequest.execute(asset_class_id, asset_id);		             
		}  
		
				

		  /**
		   * Posts a create request on a worker thread while a modal progress dialog is shown, then
		   * shows the answer as a toast.
		   */
		  private class SendTaskQuickNotification extends AsyncTask<String, Void, String> {
				ProgressDialog progressDialog;
				Context mContext;
				public SendTaskQuickNotification(Context context)
				{
					mContext = context;
				}

				@Override
				protected void onPreExecute() {
					// An indeterminate dialog owned by the activity; onPostExecute dismisses it.
					progressDialog = ProgressDialog.show(CaltelorClassSearch.this, "", "Creating Asset", true);
				}

				@Override
				protected String doInBackground(String... params) {
					
					String asset_class_id = params[0];
					String asset_id = params[1];
					
					// Reads the outer activity's preferences; the context passed in is used only
					// for the toast.
					SharedPreferences profile_membership = getSharedPreferences("membership_data", MODE_PRIVATE);
					String memberWebServices = profile_membership.getString("member_url_web_services", null);
					
					SharedPreferences profile_login = getSharedPreferences("login_data", MODE_PRIVATE);
					String member_key = profile_login.getString("memberKey", null);
					String member_id =  profile_login.getString("memberID", null);
					String user_code =  profile_login.getString("userCode", null);
					String crewId =  profile_login.getString("employeeID", null);
					String user_name =  profile_login.getString("userName", null);
					String logged_in = String.valueOf(profile_login.getBoolean("loginValid", true));				
				
						ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
				
						list.add(new BasicNameValuePair("member_key", member_key));
						list.add(new BasicNameValuePair("user_code", user_code));
						list.add(new BasicNameValuePair("asset_class_id", asset_class_id));
						list.add(new BasicNameValuePair("asset_id", asset_id));
						// Marks the record's source as a component.
						list.add(new BasicNameValuePair("rec_source", "COMPONENT"));
						
						
				
					// The service base comes from member_url_web_services in membership_data.
					String url = memberWebServices + "hwServices/CISService.svc/GPSTracker";
					RestClient client = RestClient.getInstance();
					String jsonTransact = client.sendJson(list, url);
			
					return jsonTransact;
				}


			
				@Override
				protected void onPostExecute(String resp) {
					super.onPostExecute(resp);
					progressDialog.dismiss();		
					
					JSONObject outputJson = null;

					// An empty answer closes the dialog and shows no message and no reload.
					if (!("".equals(resp)))
					{
							
						try
						{
							outputJson = new JSONObject(resp);
							
							String rec_id = outputJson.getString("rec_id");
							String return_message = outputJson.getString("return_message");
								
							// Shows the service's return_message, then reloads the list with an
							// empty search term, whatever the search box holds.
							Toast toast = Toast.makeText(mContext, return_message, Toast.LENGTH_LONG);
							toast.show();
							
							getCaltelorClasses("",s_interface_asset_class_id);
							
							
						} catch (JSONException e) 
						{
								e.printStackTrace();
						} 	
					}									
						
				} 
				
				
		  }
		  
}
