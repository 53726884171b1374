/*
 * Feeds a ListView with asset classes, one row per RowItemGeneral, showing its id, code and name
 * in the three TextViews of the caltelor_list_item layout. setRowItems swaps in a new list. The
 * callback given through setCallback or the one-argument constructor is only stored and is never
 * called here.
 */
package com.caltelor.assets.caltelor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.caltelor.assets.R;
import com.caltelor.assets.util.MyInterface;
import com.caltelor.assets.util.RowItemGeneral;

import java.util.List;

public class CaltelorAdapter extends BaseAdapter {
 
    private Context context;
    List<RowItemGeneral> rowItem;

    	public String assetclasscode;
    	public String assetclassdesc;
    	public String assetclassid;
 
    /**
     * Builds the working form of the adapter; getCount, getItem and getView all read the list
     * passed here.
     */
    public CaltelorAdapter(Context context, List<RowItemGeneral> rowItem) {
        this.context = context;
        this.rowItem = rowItem;
    }
    
	private MyInterface listener;

	public void setCallback(MyInterface listener) { 
		this.listener = listener; 
	}
 
    @Override
    public int getCount() {
        return rowItem.size();
    }
 
    @Override
    public Object getItem(int position) {
        return rowItem.get(position);
    }
 
    @Override
    public long getItemId(int position) {
        // Uses the position itself as the id, so ids follow list order.
        return position;
    }
    public void setRowItems(List<RowItemGeneral> rowItems)
    {
    	this.rowItem = rowItems;
    }
    /**
     * Leaves both context and the list unset, so getView has to find a context through its parent.
     */
    public CaltelorAdapter(MyInterface listener) { 
		this.listener = listener; 
		}
	
 
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row keeps its inflated views, so only a new row is inflated.
        if (convertView == null) {
            // Falls back to the parent's context when the adapter was built without one.
            LayoutInflater mInflater = (LayoutInflater) (context != null ? context : parent.getContext())
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.caltelor_list_item, null);
        }
        
        RowItemGeneral row_pos = rowItem.get(position);

		TextView txtAssetClassCode = (TextView) convertView.findViewById(R.id.txtAssetClassCode);
		TextView txtAssetClassID = (TextView) convertView.findViewById(R.id.txtAssetClassID);
    	TextView txtAssetClassDesc = (TextView) convertView.findViewById(R.id.txtAssetClassDesc);
    	
    	String asset_class_id = row_pos.getAsset_class_id();
    	String asset_class_code = row_pos.getAsset_class_code();
    	String asset_class_desc = row_pos.getAsset_class_name();
    	
    	// The id is written into a TextView so that the activity's click handler can read it back
    	// from the row.
    	txtAssetClassID.setText(asset_class_id);
    	txtAssetClassCode.setText(asset_class_code);
    	txtAssetClassDesc.setText(asset_class_desc);
    	
        return convertView;
    }
    @Override
	public boolean hasStableIds() {
		return true;
	}

}
