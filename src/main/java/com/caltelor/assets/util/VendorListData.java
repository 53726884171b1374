/*
 * Holds one vendor row's code and name; the address passed to the constructor is never stored.
 */
package com.caltelor.assets.util;

/**
 * One vendor_autocomplete row: return_code, return_description, return_description2. The code is
 * the vendor's id; an empty code marks the "Mfg not found" placeholder row.
 */
public class VendorListData {

	private String vendor_code, vendor_name;

	public VendorListData(String vendor_code, String vendor_name, String vendor_address) {
		this.vendor_code = vendor_code;
		this.vendor_name = vendor_name;
	}

	/**
	 * Returns the code, the same value that getVendor_code returns.
	 */
	public String getVendor_id() { return vendor_code; }
	public String getVendor_code() { return vendor_code; }
	public String getVendor_name() { return vendor_name; }
}
