/*
 * Plain holder filled by one of two constructors, each of which sets a different group of fields.
 * The getters for the other group return null.
 */
package com.caltelor.assets.util;

/**
 * One row of a list: an asset for AssetAdapter, or an asset class for CaltelorAdapter.
 */
public class RowItemGeneral {

	private String id, code;
	private String txt1, txt2, txt3, txt4, txt5, txt6, txt7, txt8, txt9;
	private String interface_asset_class_id, location;
	private String asset_class_id, asset_class_code, asset_class_name;

	/**
	 * Asset row: fills id, code, txt1 to txt9, interface_asset_class_id and location, and leaves
	 * the asset class fields null.
	 */
	public RowItemGeneral(String id, String code, int image, String txt1, String txt2, String txt3,
						  String txt4, String txt5, String txt6, String txt7, String txt8, String txt9,
						  String txt10, String txt11, String txt12, String txt13,
						  String interface_asset_class_id, String location) {
		this.id = id;
		this.code = code;
		this.txt1 = txt1;
		this.txt2 = txt2;
		this.txt3 = txt3;
		this.txt4 = txt4;
		this.txt5 = txt5;
		this.txt6 = txt6;
		this.txt7 = txt7;
		this.txt8 = txt8;
		this.txt9 = txt9;
		this.interface_asset_class_id = interface_asset_class_id;
		this.location = location;
	}

	/**
	 * Asset class row: only the three asset_class fields are set, so getID, getCode, getLocation
	 * and the txt getters return null.
	 */
	public RowItemGeneral(String asset_class_id, String asset_class_code, String asset_class_name) {
		this.asset_class_id = asset_class_id;
		this.asset_class_code = asset_class_code;
		this.asset_class_name = asset_class_name;
	}

	public String getID() { return id; }
	public String getCode() { return code; }
	public String getTxt1() { return txt1; }
	public String getTxt2() { return txt2; }
	public String getTxt3() { return txt3; }
	public String getTxt4() { return txt4; }
	public String getTxt5() { return txt5; }
	public String getTxt6() { return txt6; }
	public String getTxt7() { return txt7; }
	public String getTxt8() { return txt8; }
	public String getTxt9() { return txt9; }
	public String getInterface_asset_class_id() { return interface_asset_class_id; }
	public String getLocation() { return location; }

	public String getAsset_class_id() { return asset_class_id; }
	public String getAsset_class_code() { return asset_class_code; }
	public String getAsset_class_name() { return asset_class_name; }
}
