/*
 * An image view that can paint a stored bitmap at (left, top) on top of its normal image, and that
 * can offer a pick list of asset conditions. getConditionsHandler waits two seconds and then calls
 * getConditions, whose GetMemberDataA callback parses the returned JSON, fills the ID and
 * description lists and shows a dialog listing the descriptions. Tapping an entry runs
 * ListViewItemClickListener, which uses the tapped position to look up the matching return_code in
 * the shared ID list, appends it to conditions_list and closes the shared dialog field. onDraw
 * separately turns a pending ACTION_DOWN in MotionINT into conditionsAlreadyLoaded.
 */
package com.caltelor.assets.inspection;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.AppCompatImageView;

import com.caltelor.assets.R;
import com.caltelor.assets.tasks.GetMemberDataA;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DrawImageView extends AppCompatImageView {
	Context cxt;
	private Paint currentPaint;

	public float left;
	public float top;
	public float right;
	public float bottom;
	public String asset_code;
	/**
	 * While true, onDraw paints bm, so setBitmap must be called before this is set or drawBitmap
	 * receives null.
	 */
	public boolean drawRect = false;
	public Dialog dialog;
	/**
	 * onDraw compares this with MotionEvent.ACTION_DOWN and then resets it to -1, so a single down
	 * value sets conditionsAlreadyLoaded once.
	 */
	public int MotionINT;
	
	public Bitmap bm; 
	
	/**
	 * Holds the return_code values picked so far, joined by commas; qAnd supplies the separator
	 * and is empty only before the first pick.
	 */
	public String conditions_list = "";
	public String qAnd = "";
	public boolean conditionsAlreadyLoaded = false;

	public DrawImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		cxt=context;
		
		// onDraw passes this paint to drawBitmap.
		currentPaint = new Paint();
		currentPaint.setDither(true);
		currentPaint.setColor(0xFF00CC00);
		currentPaint.setStyle(Paint.Style.STROKE);
		currentPaint.setStrokeJoin(Paint.Join.ROUND);
		currentPaint.setStrokeCap(Paint.Cap.ROUND);
		currentPaint.setStrokeWidth(2);
        
	}
	
	public void setBitmap(Bitmap bitmap){
		bm=bitmap;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(drawRect){
			canvas.drawBitmap(bm, left, top, currentPaint);
			if(MotionINT == MotionEvent.ACTION_DOWN){
				conditionsAlreadyLoaded = true;
				MotionINT = -1;
			}
		}
	}
	
	private ArrayList<String> stringServiceTypeIDArrayList, stringServiceTypeCODEArrayList, stringServiceTypeArrayList;
	
	protected void getConditionsHandler(){
		// The no-argument Handler binds to the calling thread's Looper, so this must be called
		// from a thread that has one, normally the UI thread.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				getConditions();
			}
		}, 2000);
		
		
	}
	
	private EditText txtComments;
	private String sComments;

	private void getConditions(){
		new GetMemberDataA(cxt, "conditions_list", "FACILITY", "",new GetMemberDataA.FragmentCallback(){public void onTaskDone(String si){
				try {
					cxt.getSharedPreferences("login_data", 0).edit();
					JSONObject je = new JSONObject(si);
					JSONArray ja = je.getJSONArray("MemberDataList");
					// Sized to the response, and slot i gets the description of element i, so
					// adapter position i matches index i of the ID list.
					String[] result = new String[ja.length()];
					String return_code="";
					String return_description="";

					// Recreated on every call, so IDs from an earlier dialog cannot be read by a
					// later tap.
					stringServiceTypeIDArrayList = new ArrayList<String>();
					stringServiceTypeCODEArrayList = new ArrayList<String>();
					stringServiceTypeArrayList = new ArrayList<String>();

					dialog=null;
					AlertDialog.Builder builder = new AlertDialog.Builder(cxt);
					LayoutInflater inflater = (LayoutInflater)cxt.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View layout = inflater.inflate(R.layout.listview_checkbox_custom_comments, null);
					ListView myList=(ListView)layout.findViewById(R.id.listView1);
						txtComments=layout.findViewById(R.id.etComments);
					txtComments.setVisibility(View.GONE);
					builder.setView(layout);
					builder.setTitle("Select Asset Conditions");
					builder.setNegativeButton("Go Back.", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
					
					// For example, elements {A, "Good"} and {B, "Worn"} show "Good" and "Worn";
					// tapping "Worn" (position 1) selects ID B.
					for (int i = 0; i < ja.length(); i++) {
						return_code = ja.getJSONObject(i).getString("return_code");
						return_description = ja.getJSONObject(i).getString("return_description");
						
							stringServiceTypeIDArrayList.add(return_code);
							stringServiceTypeCODEArrayList.add(return_description);
							result[i] = return_description;
						}

					ListViewItemClickListener listener = new ListViewItemClickListener();
					myList.setOnItemClickListener(listener);

						ArrayAdapter<String> adapter = new ArrayAdapter<String>(cxt, android.R.layout.simple_list_item_1, android.R.id.text1, result);
						myList.setAdapter(adapter);

						dialog = builder.create();
						dialog.show();
				} catch (JSONException e) {
					e.printStackTrace();
				}
		}}).execute();
	}

	private class ListViewItemClickListener implements AdapterView.OnItemClickListener{
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			// Position indexes these arrays directly, which relies on the lists being filled in
			// the same order as the adapter's items.
			final String[] ids = stringServiceTypeIDArrayList.toArray(new String[stringServiceTypeIDArrayList.size()]);
			final String[] codes = stringServiceTypeCODEArrayList.toArray(new String[stringServiceTypeCODEArrayList.size()]);
			final String id_to_pass = ids[position];
			final String type_to_pass = codes[position];

			// Append the chosen condition code to the comma-separated list
			conditions_list+=qAnd+id_to_pass;
			// Tapping A and then, in a later dialog, B gives "A,B"; duplicates are not filtered,
			// so picking A twice gives "A,A".
			qAnd=",";
			// Closes the dialog after one pick, so each further condition needs another
			// getConditions call.
			dialog.cancel();
		}
	}
}
