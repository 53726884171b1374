/*
 * Holds seven String values (member id, user code, survey inspection id, asset id, wo_rec id, task
 * id, answer id array) with one getter and setter each. Callers fill it through the seven-argument
 * constructor, or through the setters after the empty constructor. Nothing is validated or
 * converted.
 */
package com.caltelor.assets.db;

public class InspectionResultsMaster {
    /**
     * The fields are package-private, so classes in this package can read or change them without
     * going through the accessors.
     */
    String _member_id;
    String _user_code;
    String _survey_inspection_id;
    String _asset_id;
    String _wo_rec_id;
    String _task_id;
    /**
     * Stored as one String, not an array; this class never splits or parses it.
     */
    String _answer_id_array;



    /**
     * Every field stays null until a setter assigns it.
     */
    public InspectionResultsMaster(){

    }


    /**
     * All seven parameters are Strings taken by position, so a swapped argument still compiles;
     * the order must match the declared field order.
     */
    public InspectionResultsMaster(String _member_id, String _user_code, String _survey_inspection_id, String _asset_id, String _wo_rec_id, String _task_id, String _answer_id_array) {
        this._member_id = _member_id;
        this._user_code = _user_code;
        this._survey_inspection_id = _survey_inspection_id;
        this._asset_id = _asset_id;
        this._wo_rec_id = _wo_rec_id;
        this._task_id = _task_id;
        this._answer_id_array = _answer_id_array;
    }

    public String get_member_id() {
        return _member_id;
    }

    public void set_member_id(String _member_id) {
        this._member_id = _member_id;
    }

    public String get_user_code() {
        return _user_code;
    }

    public void set_user_code(String _user_code) {
        this._user_code = _user_code;
    }

    public String get_survey_inspection_id() {
        return _survey_inspection_id;
    }

    public void set_survey_inspection_id(String _survey_inspection_id) {
        this._survey_inspection_id = _survey_inspection_id;
    }

    public String get_asset_id() {
        return _asset_id;
    }

    public void set_asset_id(String _asset_id) {
        this._asset_id = _asset_id;
    }

    public String get_wo_rec_id() {
        return _wo_rec_id;
    }

    public void set_wo_rec_id(String _wo_rec_id) {
        this._wo_rec_id = _wo_rec_id;
    }

    public String get_task_id() {
        return _task_id;
    }

    public void set_task_id(String _task_id) {
        this._task_id = _task_id;
    }


    public String get_answer_id_array() {
        return _answer_id_array;
    }

    public void set_answer_id_array(String _answer_id_array) {
        this._answer_id_array = _answer_id_array;
    }
}
