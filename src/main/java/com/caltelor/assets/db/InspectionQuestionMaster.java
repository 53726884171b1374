/*
 * Holds one inspection question for DatabaseHandler: addInspectionQuestionRow writes eleven of its
 * fields to survey_questionnaire_def, and getAllInspectionQuestions reads the same eleven back by
 * column position. The question code, the two internal fields and the comment type have no column,
 * so they live only as long as the object. Accessors mix camel-case and underscore names, and
 * several of those names differ from the fields and columns they serve.
 */
package com.caltelor.assets.db;

public class InspectionQuestionMaster {
	
		
	String _member_id;
	String _survey_question_id;
	/**
	 * No column stores this code, so questions read from the database leave it null.
	 */
	String _survey_question_code;	
	/**
	 * Exposed as getSurveyQuestionName and stored in the survey_question column.
	 */
	String _survey_question;
	/**
	 * Exposed as getSurveyQuestionStyle and stored in this table's own survey_style column,
	 * separate from the one in survey_master.
	 */
	String _survey_style;
	/**
	 * Exposed as getSurveyQuestionSortOrder and stored as TEXT in sort_order.
	 */
	String _sort_order;
	String _question_type;
	String _comment_field_label;
	/**
	 * This field, _internal_numeric_field and _comment_type are held only in memory; none of them
	 * has a column.
	 */
	String _internal_text_field;
	String _internal_numeric_field;
	String _require_answer_to_question;
	/**
	 * Stored as one string in q_email_recepients; the key used on insert must match that column
	 * name exactly.
	 */
	String _q_email_recepients;
	String _comment_field_enabled;		
	String _comment_type;
	/**
	 * Reached through get_survey_id and set_survey_id, and written to the survey_id_FK column.
	 */
	String _survey_id_FK;
		
	public InspectionQuestionMaster() {
		
	}
	
	/**
	 * Takes fifteen String parameters in field order. Because they all share one type, a swapped
	 * pair still compiles and stores values under the wrong fields.
	 */
	public InspectionQuestionMaster(			
			String member_id,
			String survey_question_id, 
			String survey_question_code,
			String survey_question, 
			String survey_style,
			String sort_order,
			String question_type,
			String comment_field_label,
			String internal_text_field,
			String internal_numeric_field,
			String require_answer_to_question,
			String q_email_recepients,
			String comment_field_enabled,
			String comment_type,
			String survey_id_FK) {
			
			this._member_id = member_id;
			this._survey_question_id = survey_question_id;
			this._survey_question_code = survey_question_code;
			this._survey_question = survey_question;
			this._survey_style = survey_style;
			this._sort_order = sort_order;
			this._question_type = question_type;
			this._comment_field_label = comment_field_label;
			this._internal_text_field = internal_text_field;
			this._internal_numeric_field = internal_numeric_field;
			this._require_answer_to_question = require_answer_to_question;
			this._q_email_recepients = q_email_recepients;
			this._comment_field_enabled = comment_field_enabled;
			this._comment_type = comment_type;
			this._survey_id_FK = survey_id_FK;
				
	}
	
	public String getMemberID() {
		return _member_id;
	}

	public void setMemberID(String member_id) {
		this._member_id = member_id;
	}
		
	
	public String getSurveyQuestionID() {
		return _survey_question_id;
	}

	/**
	 * Its value fills survey_question_id_PK on insert and comes back from index 1 on read.
	 */
	public void setSurveyQuestionID(String survey_question_ID) {
		this._survey_question_id = survey_question_ID;
	}

	public String getSurveyQuestionName() {
		return _survey_question;
	}

	public void setSurveyQuestionName(String survey_question) {
		this._survey_question = survey_question;
	}
	
	public String getSurveyQuestionCode() {
		return _survey_question_code;
	}

	public void setSurveyQuestionCode(String survey_question_code) {
		this._survey_question_code = survey_question_code;
	}
	
	public String getSurveyQuestionStyle() {
		return _survey_style;
	}

	public void setSurveyQuestionStyle(String survey_style) {
		this._survey_style = survey_style;
	}
	
	public String getSurveyQuestionSortOrder() {
		return _sort_order;
	}

	public void setSurveyQuestionSortOrder(String sort_order) {
		this._sort_order = sort_order;
	}

	public String getSurveyQuestionType() {
		return _question_type;
		
	}

	public void setSurveyQuestionType(String question_type) {
		this._question_type = question_type;
	}
	
	public String get_comment_field_label() {
		return _comment_field_label;
		
	}

	public void set_comment_field_label(String comment_field_label) {
		this._comment_field_label = comment_field_label;
	}
	
	
	public String get_internal_text_field() {
		return _internal_text_field;		
	}

	public void set_internal_text_field(String internal_text_field) {
		this._internal_text_field = internal_text_field;
	}
	
	public String get_internal_numeric_field() {
		return _internal_numeric_field;		
	}

	public void set_internal_numeric_field(String internal_numeric_field) {
		this._internal_numeric_field = internal_numeric_field;
	}
	
	public String get_require_answer_to_question() {
		return _require_answer_to_question;		
	}

	public void set_require_answer_to_question(String require_answer_to_question) {
		this._require_answer_to_question = require_answer_to_question;
	}
	
	public String get_q_email_recepients() {
		return _q_email_recepients;		
	}

	public void set_q_email_recepients(String email_recepients) {
		this._q_email_recepients = email_recepients;
	}
	
	
	public String get_comment_field_enabled() {
		return _comment_field_enabled;		
	}

	public void set_comment_field_enabled(String comment_field_enabled) {
		this._comment_field_enabled = comment_field_enabled;
	}
	
	public String get_comment_type() {
		return _comment_type;		
	}

	public void set_comment_type(String comment_type) {
		this._comment_type = comment_type;
	}
	
	public String get_survey_id() {
		return _survey_id_FK;		
	}

	public void set_survey_id(String survey_id_FK) {
		this._survey_id_FK= survey_id_FK;
	}
	
	
}
