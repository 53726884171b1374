/*
 * Carries the five text fields of one images row into addImageRow: member, user, module code,
 * record id and file name. It is built either with the five-argument constructor or with the empty
 * one plus setters. It has no image id, so the key SQLite assigns stays only in the database.
 */
package com.caltelor.assets.db;

public class ImageMaster {
	
		
	/**
	 * The fields are package-private, so classes in this package can read them without the
	 * getters.
	 */
	String _member_id;
	String _user_code;
	String _module_code;
	String _rec_id;
	String _file_name;
		
	public ImageMaster() {
		
	}
	
	public String get_user_code() {
		return _user_code;
	}

	public void set_user_code(String user_code) {
		this._user_code = user_code;
	}

	public String get_module_code() {
		return _module_code;
	}

	public void set_module_code(String module_code) {
		this._module_code = module_code;
	}

	public String get_rec_id() {
		return _rec_id;
	}

	public void set_rec_id(String rec_id) {
		this._rec_id = rec_id;
	}

	public String get_file_name() {
		return _file_name;
	}

	public void set_file_name(String file_name) {
		this._file_name = file_name;
	}
	
	
	public ImageMaster(			
			String member_id,
			String user_code,
			String module_code,
			String rec_id,
			String file_name) {
			
			this._member_id = member_id;
			this._user_code = user_code;
			this._module_code = module_code;
			this._rec_id = rec_id;
			this._file_name = file_name;
					
				
	}


	public String get_member_id() {
		return _member_id;
	}


	public void set_member_id(String member_id) {
		this._member_id = member_id;
	}
}
