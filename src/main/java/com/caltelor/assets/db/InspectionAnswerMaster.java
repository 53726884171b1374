/*
 * Carries one answer option of an inspection question between DatabaseHandler and its callers.
 * addInspectionResponseRow writes eight of its fields to survey_answer_def, and
 * getAllInspectionResponses refills the same eight through the setters. The condition code and
 * plain sort order have no column, so they are null on objects read back from the database. Every
 * value, including ids and sort order, is kept as a String.
 */
package com.caltelor.assets.db;

public class InspectionAnswerMaster {

	String _member_id;
	String _survey_answer_id;
	String _survey_answer_name;
	String _survey_question_id;
	String _list_value;
	String _survey_answer_response_style;
	/**
	 * This field, not _sort_order, is the one stored in the answer_sort_order column.
	 */
	String _answer_sort_order;
	/**
	 * No survey_answer_def column holds this field or _sort_order, so a value set here is lost
	 * after a database round trip.
	 */
	String _condition_code;
	String _sort_order;
	/**
	 * Stored in and read from the DefaultValue column.
	 */
	String _defaultvalue;
		
		
	public InspectionAnswerMaster(){
		
	}
	
	/**
	 * The arguments are stored in the order listed. Since all are Strings, swapping two positions
	 * still compiles and puts the values into the wrong fields.
	 */
	public InspectionAnswerMaster(
								String member_id,
								String survey_answer_id, 
								String survey_response_name,
								String survey_question_id,
								String list_value,
								String survey_answer_response_style,
								String answer_sort_order,
								String condition_code,
								String sort_order,
								String defaultvalue) {

			this._member_id = member_id;
			this._survey_answer_id = survey_answer_id;
			this._survey_answer_name = survey_response_name;
			this._survey_question_id = survey_question_id;
			this._list_value = list_value;
			this._survey_answer_response_style = survey_answer_response_style;
			this._answer_sort_order = answer_sort_order;
			this._condition_code = condition_code;
			this._sort_order = sort_order;
			this._defaultvalue = defaultvalue;

		}

	
		
	
	/**
	 * The "Response" accessors read the answer fields; this one returns _survey_answer_id, which
	 * becomes survey_answer_item_id_PK.
	 */
	public String getSurveyResponseID() {
		return _survey_answer_id;
	}

	public void setSurveyResponseID(String survey_answer_id) {
		this._survey_answer_id = survey_answer_id;
	}

	public String getSurveyResponseName() {
		return _survey_answer_name;
	}

	public void setSurveyResponseName(String survey_response_name) {
		this._survey_answer_name = survey_response_name;
	}
	
	
	
	public String get_member_id() {
		return _member_id;
	}

	public void set_member_id(String member_id) {
		this._member_id = member_id;
	}
	
	
	public String get_survey_question_id() {
		return _survey_question_id;
	}

	public void set_survey_question_id(String survey_question_id) {
		this._survey_question_id = survey_question_id;
	}
	
	
	public String get_list_value() {
		return _list_value;
	}

	public void set_list_value(String list_value) {
		this._list_value = list_value;
	}
	
	public String get_survey_answer_response_style() {
		return _survey_answer_response_style;
	}

	public void set_survey_answer_response_style(String survey_answer_response_style) {
		this._survey_answer_response_style = survey_answer_response_style;
	}
	
	public String get_answer_sort_order() {
		return _answer_sort_order;
	}

	public void set_answer_sort_order(String answer_sort_order) {
		this._answer_sort_order = answer_sort_order;
	}
	
	public String get_condition_code() {
		return _condition_code;
	}

	public void set_condition_code(String condition_code) {
		this._condition_code = condition_code;
	}
	
	public String get_sort_order() {
		return _sort_order;
	}

	public void set_sort_order(String sort_order) {
		this._sort_order = sort_order;
	}
	
	public String get_default_value() {
		return _defaultvalue;
	}

	public void set_default_value(String defaultvalue) {
		this._defaultvalue = defaultvalue;
	}
	
	
	
}
