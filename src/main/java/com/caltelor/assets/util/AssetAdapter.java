/*
 * Shows a list of RowItemGeneral records as asset rows. getCount and getItem read straight from
 * the held list. getView inflates a row or reuses one, then fills it from the record: IDs, code,
 * description and class IDs, plus optional facility, location, parent, to-do and last-inspection
 * lines. It also shows a check status when the inspection text equals today's date. setRowItems
 * swaps the list without notifying, so the rows only redraw after a later notify call.
 */
package com.caltelor.assets.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caltelor.assets.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class AssetAdapter extends BaseAdapter {

	/**
	 * Source of the layout inflater in getView; only the two-argument constructor sets it.
	 */
	private Context context;

	/**
	 * Holds the caller's own list, not a copy, so outside changes appear after the next notify.
	 */
	List<RowItemGeneral> rowItem;
	private MyInterface listener;


	public AssetAdapter(Context context, List<RowItemGeneral> rowItem) {
		this.context = context;
		this.rowItem = rowItem;

	}
	
	public void setCallback(MyInterface listener){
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
		return rowItem.indexOf(position);
	}


	@Override
	public boolean hasStableIds() {
		return true;
	}


	/**
	 * Replaces the backing list by reference only; it does not call notifyDataSetChanged itself.
	 */
	public void setRowItems(List<RowItemGeneral> rowItem) {
		this.rowItem = rowItem;

	}
	
	/**
	 * Sets only the listener, leaving context and rowItem unset.
	 */
	public AssetAdapter(MyInterface l){
		listener = l;
	}

	public String assetcode;
	public String assetcodelabel;
	public String assetid;
	public String assetclassid;
	public String modelno;
	public String lParentAssetDesc;
	public String assetdesc;
	public String lFacilityName;
	public String lLastInspectedDate;
	public String lParentID;
	public String lParentAsseCode;


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;

		// Rows are recycled, so every view below is set for each position, including the hidden or
		// shown state left by an earlier item.
		if(convertView == null)
		{
			// inflate the layout
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.assets_list_item, null);
		}


		// object item based on the position
		RowItemGeneral rowPos = rowItem.get(position);

		// get the TextViews and then fill them from the item
		TextView txtTitle = (TextView) row.findViewById(R.id.artist_name_textview);
		TextView txtAssetCode = (TextView) row.findViewById(R.id.txtAssetCode);
		TextView txtAssetID = (TextView) row.findViewById(R.id.txtAssetID);
		TextView txtAssetClassID = (TextView) row.findViewById(R.id.txtAssetClassID);
		TextView txtFacilityName = (TextView) row.findViewById(R.id.txtfacilityname);
		TextView txtLocationName = (TextView) row.findViewById(R.id.txtlocationname);
		TextView txtLastInspected = (TextView) row.findViewById(R.id.txtlastedinspecteddate);
		LinearLayout llStatus = (LinearLayout) row.findViewById(R.id.llStatus);
		TextView txtStatus = (TextView) row.findViewById(R.id.txtstatus);
		TextView txtParentName = (TextView) row.findViewById(R.id.txtparentname);
		TextView txtAssetCodeTag = (TextView) row.findViewById(R.id.artist_albums_textview);
		TextView txtToDoID = (TextView) row.findViewById(R.id.txtToDoID);
		TextView txtParentAssetID = (TextView) row.findViewById(R.id.txtParentAssetID);
		TextView txtInterfaceAssetClassID = (TextView) row.findViewById(R.id.txtInterfaceAssetClassId);

		// Records use generic txt slots, and this order fixes which slot feeds which view: txt2 is
		// the description, txt3 the to-do ID, txt4 the class ID, txt5 the facility, txt6 the
		// parent ID, txt8 the parent description and txt9 the last-inspected date.
		String assetid = rowPos.getID();
		String assetcode =	rowPos.getCode();
		rowPos.getTxt1();
		String assetdesc =	rowPos.getTxt2();
		String todoid = rowPos.getTxt3();
		String assetClassI = rowPos.getTxt4();
		String facilityname = rowPos.getTxt5();
		String parentAssetID = rowPos.getTxt6();
		rowPos.getTxt7();
		String parentAssetDesc = rowPos.getTxt8();
		String lastinspecteddate = rowPos.getTxt9();
		String interfaceassetclassid = rowPos.getInterface_asset_class_id();
		String locationname = rowPos.getLocation();

		// Today is formatted as zero-padded MM/dd/yyyy in the device's default time zone, so the
		// check below matches only when txt9 uses exactly that form.
		DateFormat dateformat2 = new SimpleDateFormat("MM/dd/yyyy");
		Date now = new Date();
		String today = dateformat2.format(now);

		txtAssetID.setText(assetid);
		txtAssetCode.setText(assetcode);
		txtTitle.setText(assetdesc);
		txtParentAssetID.setText(parentAssetID);
		txtAssetClassID.setText(assetClassI);
		txtInterfaceAssetClassID.setText(interfaceassetclassid);
		txtAssetCodeTag.setText("Asset Code: " + assetcode);


		// Only an exact empty string hides a line; a null value counts as present and keeps the
		// view visible.
		if("".equals(todoid)) {
			txtToDoID.setVisibility(View.GONE);
		}
		else
		{
			txtToDoID.setVisibility(View.VISIBLE);
			txtToDoID.setText(todoid);
		}

		if("".equals(parentAssetDesc)) {
			txtParentName.setVisibility(View.GONE);
		}
		else
		{
			txtParentName.setVisibility(View.VISIBLE);
			// String concatenation turns a null description into the text "Parent: null".
			txtParentName.setText("Parent: " + parentAssetDesc);
		}

		if("".equals(lastinspecteddate)) {
			txtLastInspected.setVisibility(View.GONE);
		}
		else {
			txtLastInspected.setVisibility(View.VISIBLE);
			txtLastInspected.setText("Last Inspected: " + lastinspecteddate);
		}

		if("".equals(facilityname)) {
			txtFacilityName.setVisibility(View.GONE);
		}
		else {
			txtFacilityName.setVisibility(View.VISIBLE);
			txtFacilityName.setText("Facility: " + facilityname);
		}

		if("".equals(locationname)) {
			txtLocationName.setVisibility(View.GONE);
		}
		else {
			txtLocationName.setVisibility(View.VISIBLE);
			txtLocationName.setText("Location: " + locationname);
		}


		// mark items inspected today with a check
		if(today.equals(lastinspecteddate)) {
			llStatus.setVisibility(View.VISIBLE);
			txtStatus.setVisibility(View.VISIBLE);
			txtStatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check, 0);
		}
		else
		{
			llStatus.setVisibility(View.GONE);
			txtStatus.setVisibility(View.GONE);
			txtStatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}

		return row;

	}

}
