/*
 * Shows the inspection results queued in the local survey_results_master table for the logged-in
 * member, and uploads them to the web service. onCreate reads the member ID from the login_data
 * preferences, wires the submit button and lists the queued rows by wo_rec_id. Pressing the button
 * starts one saveInspectionData task per stored row. Each task posts its row as JSON and, on a
 * non-error reply, calls deleteInspectionResultsRow for that row, raises a notification and
 * rebuilds the list. The list container LL and the context mContext are shared between the
 * activity and its tasks.
 */
package com.caltelor.assets;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.caltelor.assets.db.DatabaseHandler;
import com.caltelor.assets.util.RestClient;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.params.HttpConnectionParams;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PendingSubmissions extends AppCompatActivity {

	/**
	 * Member ID from the login_data preferences, used to filter the list built by getAllInQueue.
	 * It is null when none is stored.
	 */
	private String nMemberID;
	LinearLayout.LayoutParams LOparamsTask = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);	
	
	/**
	 * Scratch copies of the current row's columns. submitQueue resets and refills them for each
	 * row, so after its loop they hold the last row read.
	 */
	private String y_member_id = "", y_user_code = "", y_survey_inspection_id = "", y_asset_id = "", y_wo_rec_id = "", y_task_id = "", y_answer_id_array = "";
	
	/**
	 * Container from the layout that receives the list LL each time it is built.
	 */
	private LinearLayout rlInspectionLayout;
	/**
	 * Current list of queued work orders. getAllInQueue replaces it on each call, and a finished
	 * task detaches it from its parent before asking for a rebuild.
	 */
	private LinearLayout LL;
    private Button btnSaveInspection;
    /**
     * Set by each saveInspectionData constructor, then read by that task both in the background
     * and after it finishes.
     */
    Context mContext;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.inspection_form);
        
		ActionBar actionBar = getSupportActionBar();
        ActivityCompat.invalidateOptionsMenu(this);
        actionBar.setTitle("Queued Inspection Log");
		
        // Order matters: getAllInQueue needs nMemberID from initUserInformation and
        // rlInspectionLayout from findViews.
        initUserInformation();
        findViews();
        getAllInQueue();
    }
    
    private void initUserInformation()
    {
    	SharedPreferences loginSettings = getSharedPreferences("login_data", MODE_PRIVATE);
		nMemberID = loginSettings.getString("memberID", null);
    }
    
    private void findViews()
    {
    	rlInspectionLayout = (LinearLayout)findViewById(R.id.rlInspection);
    	
    	/*Save Inspection*/
        btnSaveInspection = (Button)findViewById(R.id.btnSave);
        
        btnSaveInspection.setText("Submit Queued Inspection Logs");
        
        btnSaveInspection.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	submitQueue();
            }
        });

    }
    
    private void submitQueue()
    {
    	DatabaseHandler db = new DatabaseHandler(this);
        SQLiteDatabase myDB = db.getWritableDatabase();
        // Reads every queued row, not only the logged-in member's rows, and sends each one in its
        // own task.
        String query = "SELECT  * FROM survey_results_master";
        Cursor cursor = myDB.rawQuery(query, null);
        
        if (cursor.moveToFirst()) {
            do {
            	// Reset first so that no value from the previous row can linger, even though each
            	// column is read again right after.
            	y_member_id = ""; y_user_code = ""; y_survey_inspection_id = ""; y_asset_id = ""; y_wo_rec_id = ""; y_task_id = ""; y_answer_id_array = "";
            	
            	y_member_id = cursor.getString(cursor.getColumnIndex("member_id"));
            	y_user_code = cursor.getString(cursor.getColumnIndex("user_code"));
            	y_survey_inspection_id = cursor.getString(cursor.getColumnIndex("survey_inspection_id"));
            	y_asset_id = cursor.getString(cursor.getColumnIndex("asset_id"));
            	y_wo_rec_id = cursor.getString(cursor.getColumnIndex("wo_rec_id"));
            	y_task_id = cursor.getString(cursor.getColumnIndex("task_id"));
            	y_answer_id_array = cursor.getString(cursor.getColumnIndex("answer_id_array"));
            	
            	// Member and user code travel with each row, since the fields are overwritten before the tasks run
            	new saveInspectionData(PendingSubmissions.this).execute(y_survey_inspection_id, y_asset_id, y_wo_rec_id, y_task_id, y_answer_id_array, y_member_id, y_user_code);
            	
            } while (cursor.moveToNext());
        }

    	
		// The tasks were handed the row values as strings, so closing the cursor here does not
		// affect them.
		myDB.close();
		cursor.close();
		db.close();
    }
    
    private void getAllInQueue()
    {
    	// The argument is bound to nMemberID. If none is stored, String.valueOf turns null into
    	// the text "null", and that text is the value matched.
    	String query = "SELECT  * FROM survey_results_master WHERE member_id = ?";
    	DatabaseHandler db = new DatabaseHandler(this);
    	SQLiteDatabase myDB = db.getWritableDatabase();
    	
    	Cursor cursor = myDB.rawQuery(query, new String[]{String.valueOf(nMemberID)});
    	RadioGroup rg = new RadioGroup(this);
		// One LayoutParams object is passed to every addView below and then to rlInspectionLayout,
		// and its bottomMargin keeps growing by 70 per row. It is 20 before the first label, 90
		// before the second and 160 before the third.
		RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		LL = new LinearLayout(getBaseContext());
		LL.setOrientation(LinearLayout.VERTICAL);
		
    	if(cursor.moveToFirst()) 
    	{
    		do{
    			String t_wo_rec_id = "", t_inspection_id = "";
    				
    			t_wo_rec_id = cursor.getString(cursor.getColumnIndex("wo_rec_id"));
    			t_inspection_id = cursor.getString(cursor.getColumnIndex("wo_rec_id"));
    				
    			TextView cLabelView = new TextView(this);
    			// Each queued row is shown by its wo_rec_id only.
    			cLabelView.setText(t_wo_rec_id);
    			cLabelView.setTextSize(22);
    			cLabelView.setTypeface(null, Typeface.BOLD);
    			cLabelView.setTextColor(Color.BLUE);
    			(lparams).bottomMargin = (lparams).bottomMargin + 20;
    			LL.addView(cLabelView, lparams);
    				
    			(lparams).bottomMargin = (lparams).bottomMargin + 50;
            } while (cursor.moveToNext());
    	}
    	else
    	{
    		// When the query finds no rows, a single message label takes the place of the row
    		// labels.
    		TextView cLabelView = new TextView(this);
    		cLabelView.setText("NO QUEUED INSPECTIONS EXIST");
        	cLabelView.setTextSize(22);
        	cLabelView.setTypeface(null, Typeface.BOLD);
        	cLabelView.setTextColor(Color.BLUE);
        	(lparams).bottomMargin = (lparams).bottomMargin + 20;
        	LL.addView(cLabelView, lparams);
        	
        	(lparams).bottomMargin = (lparams).bottomMargin + 50;
    	}
    	
    	myDB.close();
		cursor.close();
		db.close();
    	
    	// The list is attached only after all labels are added, using the margin reached by the
    	// loop.
    	rlInspectionLayout.addView(LL, lparams);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
        // The action bar's home button closes the activity; every other item goes to the
        // superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Uploads one queued row. The constructor stores the context in the outer mContext. The row's
     * fields are kept on the task so that onPostExecute can delete the matching row.
     */
    public class saveInspectionData extends AsyncTask<String, Void, String> 
    {
    	String l_survey_inspection_id, l_asset_id, l_wo_rec_id, l_task_id, l_answer_id_array;
    	String l_member_id, l_user_code;
    	
    	public saveInspectionData(Context context)
    	{
    		mContext = context;
    	}
    	
		@Override
			protected void onPreExecute() {
				super.onPreExecute();
		}
		
		@Override
		protected String doInBackground(String... args) {
			
			// Values follow the order submitQueue passes them: inspection, asset, work order,
			// task, answers, then member and user code.
			l_survey_inspection_id = args[0];
			l_asset_id = args[1];
			l_wo_rec_id = args[2];
			l_task_id = args[3];
			l_answer_id_array = args[4];
			// With five or fewer arguments, member and user code fall back to the outer fields,
			// which hold the last row read by submitQueue.
			l_member_id = args.length > 5 ? args[5] : y_member_id;
			l_user_code = args.length > 6 ? args[6] : y_user_code;
			
			String cMemberKey = "", cUserCode = "", cEmployeeID = "", cWebServicesURL = "";
			
			// The member key comes from the login preferences, while the user code sent is the
			// row's own.
			SharedPreferences loginSettings = mContext.getSharedPreferences("login_data", MODE_PRIVATE);
			cMemberKey = loginSettings.getString("memberKey", null);
			cUserCode = loginSettings.getString("userCode", null);
			cEmployeeID = loginSettings.getString("employeeID", null);
			
			SharedPreferences membershipSettings = mContext.getSharedPreferences("membership_data", MODE_PRIVATE);
			// Base of the service URL; the fixed service path is appended to it below.
			cWebServicesURL = membershipSettings.getString("member_url_web_services", null);
			
			String ProductsResult = "";
			ArrayList<NameValuePair> params = new ArrayList<>();
			params.add(new BasicNameValuePair("member_key", cMemberKey));			
			params.add(new BasicNameValuePair("user_code", l_user_code));
			params.add(new BasicNameValuePair("survey_inspection_id", l_survey_inspection_id));
			params.add(new BasicNameValuePair("asset_id", l_asset_id));
			params.add(new BasicNameValuePair("wo_rec_id", l_wo_rec_id));
			params.add(new BasicNameValuePair("task_id", l_task_id));
			params.add(new BasicNameValuePair("answer_id_array", l_answer_id_array));
			HttpClient httpClient = new DefaultHttpClient();
			// Only the connection timeout is set, at 15000 ms (15 s).
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 15000);
			JSONObject jsonObjSend = new JSONObject();
			
			try {
				String cURL = cWebServicesURL + "hwServices/CISService.svc/saveInspectionResults";
				HttpPost httpPostRequest = new HttpPost(cURL);
			
				// Each pair becomes a key of one flat JSON object. org.json drops a key whose
				// value is null, so a missing member key is left out of the body.
				for (NameValuePair nameValuePair : params)
		        {
		            jsonObjSend.put(nameValuePair.getName(), nameValuePair.getValue());
		        }
	            StringEntity se = new StringEntity(jsonObjSend.toString());
	
	            //Setting post request to server
	            httpPostRequest.setEntity(se);
	
	            httpPostRequest.setHeader("Accept", "application/json");
	            httpPostRequest.setHeader("Content-type", "application/json");
	
	            // Runs on the background thread; a network failure lands in the IOException
	            // handler.
	            HttpResponse httpResponse = httpClient.execute(httpPostRequest);
	
	            HttpEntity responseReader = httpResponse.getEntity();
	            
    		if (responseReader != null) {
    			ProductsResult = RestClient.convertStreamToString(responseReader.getContent());
    		}
			}
			catch (JSONException e) {
	        }
            catch (IOException e)
	        {
				// yes, eat it
	        }
			
			// The result is empty when the response has no entity or a JSON or I/O exception was
			// raised, and onPostExecute treats empty as nothing to do.
			return ProductsResult;
		}
		
		@Override
		protected void onPostExecute(String ProductsResult) {
			super.onPostExecute(ProductsResult);
			
			// An empty or "[null]" reply leaves the row queued and the list unchanged.
			if(ProductsResult != null)
			{
				if(!"".equals(ProductsResult)&&!"[null]".equals(ProductsResult.trim()))
				{
					try {
						// The reply is expected to be a JSON array, so it is wrapped as the value
						// of a key to be parsed as an object; org.json accepts the single quotes.
						// For example, [{"return_message":"OK","results_id":"7"}] yields a first
						// object with message OK and results_id 7.
						JSONObject obj = new JSONObject("{'SaveInspectionResults':"+ ProductsResult +"}");
						JSONArray MethodNameArray = obj.getJSONArray("SaveInspectionResults");

						JSONObject jsonProduct = MethodNameArray.getJSONObject(0);

						String return_message = jsonProduct.getString("return_message");
						
						// Any message other than "ERROR" counts as success, so the row is deleted
						// and the notification names the new results_id. On "ERROR" the row is
						// kept, but the list is still rebuilt.
						if(!"ERROR".equals(return_message))
		            	{
							DatabaseHandler db = new DatabaseHandler(mContext);
					    	SQLiteDatabase myDB = db.getWritableDatabase();
		            		db.deleteInspectionResultsRow(myDB, l_member_id, l_survey_inspection_id, l_wo_rec_id);
		            		myDB.close();
		            		db.close();
		            		
		            		// If results_id is missing, the JSONException skips the rebuild below,
		            		// although deleteInspectionResultsRow has already been called.
		            		DatabaseHandler.createNotification(mContext, jsonProduct.getString("results_id"));
		            	}
						
						// The old list must come off its parent, because getAllInQueue builds a
						// new LL and adds it; otherwise both lists would be attached.
						ViewGroup parent = (ViewGroup) LL.getParent();
	    	            if (parent != null)
	    	            {
	    	            	parent.removeView(LL); 
	    	            }
	    	            
	    	            getAllInQueue();
					}
					catch (JSONException e1)
					{
					}
				}
			}
		}
	}
}
