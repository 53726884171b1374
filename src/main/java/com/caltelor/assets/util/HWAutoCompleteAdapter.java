/*
 * Supplies vendor suggestions to an auto-complete field from a remote lookup. The filter passes
 * the typed text through unchanged, and publishResults then calls findData. findData swaps in an
 * empty list at once and starts a GetMemberDataA request. When the request returns, its callback
 * parses the MemberDataList array into VendorListData items, adds them to that list and notifies
 * again. getView shows each item's vendor name and code in a two-line dropdown row.
 */
package com.caltelor.assets.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.caltelor.assets.R;
import com.caltelor.assets.tasks.GetMemberDataA;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HWAutoCompleteAdapter extends BaseAdapter implements Filterable {

	private static final int MAX_RESULTS = 10;
	private Context mContext;
	/**
	 * Replaced rather than cleared on each query, so a late callback from an older request fills a
	 * list the adapter no longer shows.
	 */
	private List<VendorListData> listData = new ArrayList<VendorListData>();

	public HWAutoCompleteAdapter(Context context) {
		mContext = context;
	}

	@Override
	public int getCount() {
		return listData.size();
	}

	@Override
	public VendorListData getItem(int position) {
		return listData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// IDs are just positions, so they change whenever the list is replaced.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Passing the parent with attachToRoot false gives the row the dropdown's layout
			// params without adding it to the parent.
			convertView = inflater.inflate(R.layout.simple_dropdown_item_2line, parent, false);
		}
		((TextView) convertView.findViewById(R.id.text1)).setText(getItem(position).getVendor_name());
		((TextView) convertView.findViewById(R.id.text2)).setText(getItem(position).getVendor_code());
		return convertView;
	}


	@Override
	public Filter getFilter() {
		Filter filter = new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults filterResults = new FilterResults();
				if (constraint != null) {
					// The request is started in publishResults, on the UI thread, so the list
					// is only replaced and filled there.
					filterResults.values = constraint.toString();
					// Count 1 only marks a non-null constraint so that publishResults starts a
					// lookup; a null constraint leaves count 0, and the list is invalidated.
					filterResults.count = 1;
				}
				return filterResults;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// Example: typing "ab" gives values "ab" and count 1, so findData("ab") runs and
				// the dropdown first redraws with the empty list it installs.
				if (results != null && results.count > 0) {
					findData(mContext, (String) results.values);
					notifyDataSetChanged();
				} else {
					notifyDataSetInvalidated();
				}
			}};
		return filter;
	}

	private void findData(Context context, final String query) {
		final List<VendorListData> queryData = new ArrayList<VendorListData>();
		listData = queryData;

		final String txt1 = query;
		final String txt2 = "";
		final Context mContext = context;

		// The query goes in as the first argument under the fixed lookup type vendor_autocomplete,
		// with an empty second argument.
		GetMemberDataA vendorLookup = new GetMemberDataA(context, "vendor_autocomplete", txt1, txt2, new GetMemberDataA.FragmentCallback() {

			@Override
			public void onTaskDone(String responseData) {

				JSONObject jsonResponse;
				try {
					mContext.getSharedPreferences("login_data",0).edit();

					jsonResponse = new JSONObject(responseData);
					JSONArray jArray = jsonResponse.getJSONArray("MemberDataList");

					List<String> VendorCodeList=new ArrayList<String>();
					List<String> VendorNameList=new ArrayList<String>();

					// Each element needs return_code, return_description and return_description2.
					// A missing key throws JSONException, which keeps the items already added but
					// skips the notify.
					for (int i = 0; i < jArray.length(); i++)
					{
						String VendorCode = jArray.getJSONObject(i).getString("return_code").toString();
						String VendorName = jArray.getJSONObject(i).getString("return_description").toString();
						String VendorAddress = jArray.getJSONObject(i).getString("return_description2").toString();

						// A description of the literal text "null" becomes a placeholder row with
						// empty code and name, and the not-found message as its address.
						if("null".equals(VendorName) || VendorName == null) {
							VendorAddress = "Mfg not found. You must add Mfg.";
							VendorCode="";
							VendorName="";

							VendorCodeList.add(VendorCode);
							VendorNameList.add(VendorAddress);

						}
						else
						{
							VendorCodeList.add(VendorCode);
							VendorNameList.add(VendorAddress);
						}

						VendorListData myData = new VendorListData(VendorCode, VendorName, VendorAddress);
						queryData.add(myData);

					}

					// This second notify follows the in-place fill; the first came from
					// publishResults while the list was still empty.
					notifyDataSetChanged();

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		});
		vendorLookup.execute();



	}
}
