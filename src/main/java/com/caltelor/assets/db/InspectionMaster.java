/*
 * Holds one survey definition for DatabaseHandler: addInspectionRow copies it into a survey_master
 * row, and getAllInspections rebuilds it column by column. Thirteen fields have columns, and
 * _survey_name travels through the survey_description column. _skip_asset_edit_flag and
 * _sort_order are kept in memory only. Three constructors fill different subsets of the fields,
 * and the database reader uses the no-argument one plus setters.
 */
package com.caltelor.assets.db;

public class InspectionMaster {

	String _member_id;
	/**
	 * Written to survey_id_PK, a column with no uniqueness constraint.
	 */
	String _survey_id;
	/**
	 * Stored in and read back from the survey_description column.
	 */
	String _survey_name;
		
	String _survey_code;
	String _dept_id;
	String _intro_text;
	String _survey_header;
	String _survey_footer;
	String _thank_you;
	String _survey_style;
	String _survey_template;
	String _task_id;
	String _asset_class_id;
	/**
	 * Neither this field nor _sort_order has a survey_master column, so both are null on objects
	 * from getAllInspections.
	 */
	String _skip_asset_edit_flag;
	String _sort_order;

		
		
	public InspectionMaster(){
		
	}
	
	/**
	 * Sets only the member, id and name and leaves every other field null, so addInspectionRow
	 * would write SQL NULLs for the rest.
	 */
	public InspectionMaster(
			String member_id,String survey_id, String survey_name) {

			this._member_id = member_id;
			this._survey_id = survey_id;
			this._survey_name = survey_name;

		}
	
	/**
	 * All parameters are Strings, so the compiler tells this form from the fourteen-argument one
	 * only by their count. Leaving out survey_id turns a call into the other overload, with every
	 * later value shifted one field.
	 */
	public InspectionMaster(
							String member_id,
							String survey_id, 
							String survey_code, 
							String survey_name,
							String dept_id, 
							String intro_text,
							String survey_header,
							String survey_footer,
							String thank_you,
							String survey_style,
							String survey_template,
							String task_id,
							String asset_class_id,
							String skip_asset_edit_flag,
							String sort_order) {

			this._member_id = member_id;
			this._survey_id = survey_id;
			this._survey_code = survey_code;
			this._survey_name = survey_name;
			this._dept_id = dept_id;
			this._intro_text = intro_text;
			this._survey_header = survey_header;
			this._survey_footer = survey_footer;
			this._thank_you = thank_you;
			this._survey_style = survey_style;
			this._survey_template = survey_template;
			this._task_id = task_id;
			this._asset_class_id = asset_class_id;
			this._skip_asset_edit_flag = skip_asset_edit_flag;
			this._sort_order = sort_order;

		}

	/**
	 * Same as the fifteen-argument form but without survey_id, which stays null, so a row added
	 * from this object has a NULL survey_id_PK.
	 */
	public InspectionMaster(
			String member_id,
			String survey_code, 
			String survey_name, 
			String dept_id, 
			String intro_text,
			String survey_header,
			String survey_footer,
			String thank_you,
			String survey_style,
			String survey_template,
			String task_id,
			String asset_class_id,
			String skip_asset_edit_flag,
			String sort_order) {

			this._member_id = member_id;
			this._survey_code = survey_code;
			this._survey_name = survey_name;
			this._dept_id = dept_id;
			this._intro_text = intro_text;
			this._survey_header = survey_header;
			this._survey_footer = survey_footer;
			this._thank_you = thank_you;
			this._survey_style = survey_style;
			this._survey_template = survey_template;
			this._task_id = task_id;
			this._asset_class_id = asset_class_id;
			this._skip_asset_edit_flag = skip_asset_edit_flag;
			this._sort_order = sort_order;

		}


	public String get_member_id() {
		return _member_id;
	}

	public void set_member_id(String member_id) {
		this._member_id = member_id;
	}
	
	public String get_survey_id() {
		return _survey_id;
	}

	public void set_survey_id(String survey_id) {
		this._survey_id = survey_id;
	}

	public String get_survey_code() {
		return _survey_code;
	}

	public void set_survey_code(String survey_code) {
		this._survey_code = survey_code;
	}

	public String get_survey_name() {
		return _survey_name;
	}

	public void set_survey_name(String survey_name) {
		this._survey_name = survey_name;
	}

	public String get_dept_id() {
		return _dept_id;
	}

	public void set_dept_id(String dept_id) {
		this._dept_id = dept_id;
	}

	public String get_intro_text() {
		return _intro_text;
	}

	public void set_intro_text(String intro_text) {
		this._intro_text = intro_text;
	}

	public String get_survey_header() {
		return _survey_header;
	}

	public void set_survey_header(String survey_header) {
		this._survey_header = survey_header;
	}

	public String get_survey_footer() {
		return _survey_footer;
	}

	public void set_survey_footer(String survey_footer) {
		this._survey_footer = survey_footer;
	}

	public String get_thank_you() {
		return _thank_you;
	}

	public void set_thank_you(String thank_you) {
		this._thank_you = thank_you;
	}

	public String get_survey_style() {
		return _survey_style;
	}

	public void set_survey_style(String survey_style) {
		this._survey_style = survey_style;
	}

	public String get_survey_template() {
		return _survey_template;
	}

	public void set_survey_template(String survey_template) {
		this._survey_template = survey_template;
	}

	public String get_task_id() {
		return _task_id;
	}

	public void set_task_id(String task_id) {
		this._task_id = task_id;
	}

	public String get_asset_class_id() {
		return _asset_class_id;
	}

	public void set_asset_class_id(String asset_class_id) {
		this._asset_class_id = asset_class_id;
	}

	/**
	 * Has no column, so a value set here is not kept in the database.
	 */
	public String get_skip_asset_edit_flag() {
		return _skip_asset_edit_flag;
	}

	public void set_skip_asset_edit_flag(String skip_asset_edit_flag) {
		this._skip_asset_edit_flag = skip_asset_edit_flag;
	}

	public String get_sort_order() {
		return _sort_order;
	}

	public void set_sort_order(String sort_order) {
		this._sort_order = sort_order;
	}	
	
}
