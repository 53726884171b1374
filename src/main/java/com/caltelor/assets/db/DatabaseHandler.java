/*
 * Stores survey definitions, their questions and answer options, saved inspection results and
 * image records in a local SQLite database, and posts a notification when an inspection is saved.
 * SQLiteOpenHelper calls onCreate when the file is first made and onUpgrade when DATABASE_VERSION
 * rises, and createTables can be called directly to rebuild the schema. The add methods copy a
 * model object's fields into ContentValues and insert one row. The getAll methods rebuild model
 * objects by reading columns by position, so the CREATE TABLE column order and the setter order
 * must stay matched. Most methods open the helper's database and close it before returning, while
 * most delete methods close the database object the caller passes in.
 */
package com.caltelor.assets.db;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.caltelor.assets.R;
import com.caltelor.assets.login.LoginActivity;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHandler extends SQLiteOpenHelper {
	
	// Database Version
	private static final int DATABASE_VERSION = 1;

	// Database Name
	private static final String DATABASE_NAME = "HiperWeb";

	/**
	 * Only survey_master is reached through this constant. The other table names are written
	 * inline in the SQL and insert calls, so renaming a table means editing each of those strings.
	 */
	private static final String TABLE_SURVEY = "survey_master";

	// Survey Table Columns names
	private static final String KEY_SURVEY_ID = "survey_id";
	
	private static final String KEY_SURVEY_NAME = "survey_name";

	public DatabaseHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Runs when the database file does not exist yet, or when onUpgrade calls it. The DROP
	 * statements do nothing on a fresh file but clear the definition tables when reached from
	 * onUpgrade. survey_results_master uses IF NOT EXISTS and is not dropped here, so saved
	 * results survive, and this form has no integer key column.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

		db.execSQL("DROP TABLE IF EXISTS survey_master  ");
		// The column order here fixes the indexes 0 to 12 that getAllInspections reads; for
		// example, index 3 is survey_description, which fills the survey name.
		String TABLE_SURVEY_MASTER = "CREATE TABLE survey_master "
				+ "( member_id TEXT, "
				+ "survey_id_PK TEXT, " 
				+ " survey_code TEXT, "
				+ " survey_description TEXT, "
				+ " dept_id TEXT, "
				+ " intro_text TEXT, "
				+ " survey_header TEXT, "
				+ " survey_footer TEXT, "
				+ " thank_you TEXT, "
				+ " survey_style TEXT, "
				+ " survey_template TEXT, "
				+ " task_id TEXT, "
				+ " asset_class_id TEXT "
				+ " )";

		db.execSQL(TABLE_SURVEY_MASTER);
		
		
		db.execSQL("DROP TABLE IF EXISTS survey_questionnaire_def  ");		
		// The column order fixes the indexes used by getAllInspectionQuestions. Index 5,
		// survey_id_FK, links a question to survey_master.survey_id_PK by equal text only, since
		// no foreign key constraint is declared.
		String TABLE_SURVEY_QUESTIONNAIRE_DEF = "CREATE TABLE survey_questionnaire_def "
				+ "( member_id TEXT, "
				+ "survey_question_id_PK TEXT, " 
				+ " survey_question TEXT, "
				+ " survey_style TEXT, "
				+ " sort_order TEXT, "
				+ " survey_id_FK TEXT, "
				+ " question_type TEXT, "
				+ " comment_field_label TEXT, "
				+ " comment_field_enabled TEXT, "
				+ "require_answer_to_question TEXT, "
				+ " q_email_recepients TEXT "
				+ ")";

		db.execSQL(TABLE_SURVEY_QUESTIONNAIRE_DEF);
		
		
		db.execSQL("DROP TABLE IF EXISTS survey_answer_def  ");		
		// Each answer row points to its question through survey_question_id_FK. The eight columns
		// map in order to indexes 0 to 7 in getAllInspectionResponses.
		String TABLE_SURVEY_ANSWER_DEF = "CREATE TABLE survey_answer_def "
				+ "( member_id TEXT, "
				+ "survey_answer_item_id_PK TEXT, " 
				+ " survey_answer_description TEXT, "
				+ " survey_answer_response_style TEXT, "
				+ " list_value TEXT, "
				+ " survey_question_id_FK TEXT, "
				+ " answer_sort_order TEXT, "
				+ " DefaultValue TEXT "
				+ ")";

		db.execSQL(TABLE_SURVEY_ANSWER_DEF);
		
		
		// answer_id_array holds whatever single string the caller built, and the database stores
		// it unparsed.
		String TABLE_SURVEY_RESULTS_MASTER = " CREATE TABLE IF NOT EXISTS survey_results_master  "
				+ "( member_id TEXT, "
				+ "user_code TEXT, "
				+ " survey_inspection_id TEXT, "
				+ " asset_id TEXT, "
				+ " wo_rec_id TEXT, "
				+ " task_id TEXT, "
				+ " answer_id_array TEXT "
				+ ")";

		db.execSQL(TABLE_SURVEY_RESULTS_MASTER);
		
	}

	/**
	 * Only survey_master is dropped here; onCreate then rebuilds the question and answer tables
	 * and keeps survey_results_master and images as they are. A schema change to those two tables
	 * would therefore not reach existing databases through this path.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drop older table if existed
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_SURVEY);

		// Create tables again
		onCreate(db);

	}
	
	/**
	 * creates all the tables required
	 */
	public void createTables() {
		// Opening the writable database first runs onCreate if the file is new, after which the
		// statements below drop and rebuild the same tables again.
		SQLiteDatabase db = this.getWritableDatabase();
						
		db.execSQL("DROP TABLE IF EXISTS survey_master  ");
		String TABLE_SURVEY_MASTER = "CREATE TABLE survey_master "
				+ "( member_id TEXT, "
				+ "survey_id_PK TEXT, " 
				+ " survey_code TEXT, "
				+ " survey_description TEXT, "
				+ " dept_id TEXT, "
				+ " intro_text TEXT, "
				+ " survey_header TEXT, "
				+ " survey_footer TEXT, "
				+ " thank_you TEXT, "
				+ " survey_style TEXT, "
				+ " survey_template TEXT, "
				+ " task_id TEXT, "
				+ " asset_class_id TEXT "
				+ " )";

		db.execSQL(TABLE_SURVEY_MASTER);
		
		db.execSQL("DROP TABLE IF EXISTS survey_questionnaire_def  ");		
		String TABLE_SURVEY_QUESTIONNAIRE_DEF = "CREATE TABLE survey_questionnaire_def "
				+ "( member_id TEXT, "
				+ "survey_question_id_PK TEXT, " 
				+ " survey_question TEXT, "
				+ " survey_style TEXT, "
				+ " sort_order TEXT, "
				+ " survey_id_FK TEXT, "
				+ " question_type TEXT, "
				+ " comment_field_label TEXT, "
				+ " comment_field_enabled TEXT, "
				+ "require_answer_to_question TEXT, "
				+ " q_email_recepients TEXT "
				+ ")";

		db.execSQL(TABLE_SURVEY_QUESTIONNAIRE_DEF);
		
		
		db.execSQL("DROP TABLE IF EXISTS survey_answer_def  ");		
		String TABLE_SURVEY_ANSWER_DEF = "CREATE TABLE survey_answer_def "
				+ "( member_id TEXT, "
				+ "survey_answer_item_id_PK TEXT, " 
				+ " survey_answer_description TEXT, "
				+ " survey_answer_response_style TEXT, "
				+ " list_value TEXT, "
				+ " survey_question_id_FK TEXT, "
				+ " answer_sort_order TEXT, "
				+ " DefaultValue TEXT "
				+ ")";

		db.execSQL(TABLE_SURVEY_ANSWER_DEF);
		
		
		
		// Unlike onCreate, this drops survey_results_master, so calling createTables deletes every
		// saved inspection result. The new table gets survey_results_master_id INTEGER PRIMARY
		// KEY, which SQLite fills on insert.
		db.execSQL("DROP TABLE IF EXISTS survey_results_master  ");			
		String TABLE_SURVEY_RESULTS_MASTER = " CREATE TABLE IF NOT EXISTS survey_results_master  "
				+ "( survey_results_master_id INTEGER PRIMARY KEY, "
				+ " member_id TEXT, "
				+ "user_code TEXT, "
				+ " survey_inspection_id TEXT, "
				+ " asset_id TEXT, "
				+ " wo_rec_id TEXT, "
				+ " task_id TEXT, "
				+ " answer_id_array TEXT "
				+ ")";

		db.execSQL(TABLE_SURVEY_RESULTS_MASTER);
		
		// Closed before createImageTable, because that method opens and closes the helper's
		// database itself.
		db.close();
		
		// The images table is created only if it is missing, so existing image rows survive this
		// rebuild.
		createImageTable();
			
	}
	
	
	/**
	 * creates the images table if it does not exist
	 */
	public void createImageTable() {
		SQLiteDatabase db = this.getWritableDatabase();
						
		// image_id_PK INTEGER PRIMARY KEY is the SQLite rowid alias, so inserts that leave it out,
		// as addImageRow does, get the next id automatically.
		String TABLE_IMAGES_MASTER = " CREATE TABLE IF NOT EXISTS images  "
				+ "( image_id_PK INTEGER PRIMARY KEY, "
		 		+ " member_id TEXT, "
				+ "user_code TEXT, "
				+ " module_code TEXT, "
				+ " rec_id TEXT, "
				+ " file_name TEXT "
				+ ")";

		db.execSQL(TABLE_IMAGES_MASTER);
		
		db.close();
	}
	
	
	// Adding new entry
	public void addImageRow(ImageMaster images_master) {
		
		// The id column is left out so SQLite assigns it. insert returns that id, or -1 on
		// failure, and the value is discarded here, so the caller never learns the new image id.
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		
		values.put("member_id", images_master.get_member_id()); 
		values.put("user_code", images_master.get_user_code()); 
		values.put("rec_id", images_master.get_rec_id()); 
		values.put("module_code", images_master.get_module_code());
		values.put("file_name", images_master.get_file_name());
			
		db.insert("images", null, values);
		db.close();
	
	}
	
	
	// Deleting image
	public void deleteImage(SQLiteDatabase db, String memer_id, int image_id_PK) {

		// An id of zero or below does nothing and leaves the passed database open. Otherwise the
		// row is deleted and the caller's database is closed.
		if (image_id_PK > 0)
		{			
			// For image 17 the statement ends in "image_id_PK = 17". String.valueOf on a null
			// member id binds the text "null", which does not match a SQL NULL.
			db.execSQL("DELETE FROM  images WHERE member_id = ? AND image_id_PK = " + image_id_PK,
					new Object[] { String.valueOf(memer_id) });
			db.close();
		}
	}
	
	// Deleting All inspections
	public void deleteInspections(SQLiteDatabase db, String memer_id) {

		// Removes every survey of one member and closes the database the caller passed, so the
		// caller must open a new one before the next call. deleteQuestions and deleteResponses
		// follow the same rule.
		db.execSQL("DELETE FROM  survey_master WHERE member_id = ?", new Object[] { String.valueOf(memer_id) });
		db.close();
	}
	
	// Deleting All Questions
	public void deleteQuestions(SQLiteDatabase db, String memer_id) {

		db.execSQL("DELETE FROM  survey_questionnaire_def WHERE member_id = ?", new Object[] { String.valueOf(memer_id) });
		db.close();
	}
	
	// Deleting All responses
	public void deleteResponses(SQLiteDatabase db, String memer_id) {

		db.execSQL("DELETE FROM  survey_answer_def WHERE member_id = ?", new Object[] { String.valueOf(memer_id) });
		db.close();
	}
	
	// Deleting an inspection result
	public void deleteInspectionResultsRow(SQLiteDatabase db, String member_id, String survey_inspection_id, String wo_rec_id) {

		// A row is deleted only when all three values match. A null argument becomes the text
		// "null" through String.valueOf, so it matches only rows holding that literal text.
		db.execSQL("DELETE FROM  survey_results_master WHERE member_id = ?"
				+ " AND survey_inspection_id = ?"
				+ " AND  wo_rec_id =  ? ",
				new Object[] { String.valueOf(member_id), String.valueOf(survey_inspection_id), String.valueOf(wo_rec_id) });
		db.close();
	}
	

	// Deleting All inspections
	public void deleteAllRecords(SQLiteDatabase db,int survey_id, int task_id) {

		// Clears survey_master for every member and, unlike the other delete methods, leaves the
		// passed database open.
		db.execSQL("DELETE FROM survey_master");
	}
	
	
	
	// Adding new inspection
	public void addInspectionRow(InspectionMaster survey_master) {
		
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		
		values.put("member_id", survey_master.get_member_id()); 
		values.put("survey_id_PK", survey_master.get_survey_id()); 
		values.put("survey_code", survey_master.get_survey_code()); 
		// The survey name goes into survey_description, and getAllInspections reads that column
		// back into the name, so the two stay paired.
		values.put("survey_description", survey_master.get_survey_name());
		values.put("dept_id", survey_master.get_dept_id());
		values.put("intro_text", survey_master.get_intro_text());
		values.put("survey_header", survey_master.get_survey_header());
		values.put("survey_footer", survey_master.get_survey_footer());
		values.put("thank_you", survey_master.get_thank_you()); 
		values.put("survey_style", survey_master.get_survey_style()); 
		values.put("survey_template", survey_master.get_survey_template()); 
		values.put("task_id", survey_master.get_task_id());
		values.put("asset_class_id", survey_master.get_asset_class_id());
			
		// survey_id_PK has no uniqueness constraint, so adding the same survey twice stores two
		// rows.
		db.insert(TABLE_SURVEY, null, values);
		db.close();// Closing database connection
	
	}

	
	
	// Adding new inspection question
	public void addInspectionQuestionRow(InspectionQuestionMaster qstn_master) {
		
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		
		// Only eleven fields are written; the question code, comment type and the two internal
		// fields have no column and are dropped.
		values.put("member_id", qstn_master.getMemberID()); 
		values.put("survey_question_id_PK", qstn_master.getSurveyQuestionID()); 
		values.put("survey_question", qstn_master.getSurveyQuestionName()); 
		values.put("comment_field_label", qstn_master.get_comment_field_label());
		values.put("comment_field_enabled", qstn_master.get_comment_field_enabled());
		values.put("q_email_recepients", qstn_master.get_q_email_recepients());
		values.put("require_answer_to_question", qstn_master.get_require_answer_to_question());
		values.put("sort_order", qstn_master.getSurveyQuestionSortOrder());
		values.put("survey_style", qstn_master.getSurveyQuestionStyle());
		values.put("question_type", qstn_master.getSurveyQuestionType()); 
		values.put("survey_id_FK", qstn_master.get_survey_id()); 
		
		db.insert("survey_questionnaire_def", null, values);
		db.close();// Closing database connection
	
	}
	
	
	// Adding new inspection response
	public void addInspectionResponseRow(InspectionAnswerMaster response_master) {
		
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		
		values.put("member_id", response_master.get_member_id()); 
		// The answer id becomes the row key and get_survey_question_id the link to its question.
		// The condition code and the plain sort_order are not stored.
		values.put("survey_answer_item_id_PK", response_master.getSurveyResponseID()); 
		values.put("survey_answer_description", response_master.getSurveyResponseName()); 
		values.put("survey_answer_response_style", response_master.get_survey_answer_response_style());
		values.put("list_value", response_master.get_list_value());
		values.put("survey_question_id_FK", response_master.get_survey_question_id());
		values.put("answer_sort_order", response_master.get_answer_sort_order());
		values.put("DefaultValue", response_master.get_default_value()); 
		
		db.insert("survey_answer_def", null, values);
		db.close();// Closing database connection
	
	}
	
	
	// Adding new inspection results
		public void addInspectionResultsRow(InspectionResultsMaster results_master) {
			
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues values = new ContentValues();
			
			values.put("member_id", results_master.get_member_id()); 
			values.put("user_code", results_master.get_user_code()); 
			values.put("survey_inspection_id", results_master.get_survey_inspection_id()); 
			values.put("asset_id", results_master.get_asset_id());
			values.put("wo_rec_id", results_master.get_wo_rec_id());
			values.put("task_id", results_master.get_task_id());
			values.put("answer_id_array", results_master.get_answer_id_array());
			
			// With the createTables schema, survey_results_master_id is not supplied, so SQLite
			// assigns it.
			db.insert("survey_results_master", null, values);
			db.close();// Closing database connection
		
		}
	
	
	
	
	/**
	 * Looks up one cell by building SELECT column FROM table WHERE member_id = ? AND filter_column
	 * = ?, with only the two values bound. For example, table survey_master, filter survey_id_PK,
	 * value "12" and column survey_code give that survey's code. Table and column names go into
	 * the SQL unquoted, so they must be valid identifiers.
	 */
	public String getValueFromTable(
			String memer_id,
			String table_name,
			String filter_column,
			String filter_value,
			String column_to_return)
	{
		String selectQuery;
		Cursor cursor ;
		SQLiteDatabase db = this.getReadableDatabase();
		
		selectQuery = "SELECT  " + column_to_return + " FROM " + table_name +  " WHERE member_id =  ? AND " + filter_column + "= ?";
		
		cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(memer_id), String.valueOf(filter_value) });	
		// Stays "" when no row matches; when several match, only the first row's value is
		// returned.
		String column_value = "";
		if (cursor != null && cursor.moveToFirst()) { 
			
			column_value = cursor.getString(0);		
		} 			
		
		db.close();
		cursor.close();
		
		return column_value;		
	}
	
	
	
	// Getting All Inspections
		public List<InspectionMaster> getAllInspections() {
			// Returns the surveys of every member, not just one; an empty table gives an empty
			// list.
			List<InspectionMaster> contactList = new ArrayList<InspectionMaster>();
			// Select All Query
			String selectQuery = "SELECT  * FROM " + TABLE_SURVEY;

			SQLiteDatabase db = this.getWritableDatabase();
			Cursor cursor = db.rawQuery(selectQuery, null);

			// looping through all rows
			if (cursor.moveToFirst()) {
				do {
					InspectionMaster inspection = new InspectionMaster();
					// Index 0 is member_id and index 12 is asset_class_id, following the CREATE
					// order in onCreate.
					inspection.set_member_id(cursor.getString(0));
					inspection.set_survey_id(cursor.getString(1));
					inspection.set_survey_code(cursor.getString(2));
					inspection.set_survey_name(cursor.getString(3));
					inspection.set_dept_id(cursor.getString(4));
					inspection.set_intro_text(cursor.getString(5));
					inspection.set_survey_header(cursor.getString(6));
					inspection.set_survey_footer(cursor.getString(7));
					inspection.set_thank_you(cursor.getString(8));
					inspection.set_survey_style(cursor.getString(9));
					inspection.set_survey_template(cursor.getString(10));
					inspection.set_task_id(cursor.getString(11));
					inspection.set_asset_class_id(cursor.getString(12));
					contactList.add(inspection);
				} while (cursor.moveToNext());
			}

			// return contact list
			db.close();
			cursor.close();
			return contactList;
		}
	
	
	// Getting All Inspection Questions
	public List<InspectionQuestionMaster> getAllInspectionQuestions() {
		List<InspectionQuestionMaster> contactList = new ArrayList<InspectionQuestionMaster>();
		// Select All Query
		String selectQuery = "SELECT  * FROM survey_questionnaire_def";

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		// looping through all rows
		if (cursor.moveToFirst()) {
			do {
				InspectionQuestionMaster question = new InspectionQuestionMaster();
				// Index 3, survey_style, fills the question style, and index 5, survey_id_FK, goes
				// to set_survey_id, matching the CREATE order in onCreate.
				question.setMemberID(cursor.getString(0));
				question.setSurveyQuestionID(cursor.getString(1));
				question.setSurveyQuestionName(cursor.getString(2));
				question.setSurveyQuestionStyle(cursor.getString(3));
				question.setSurveyQuestionSortOrder(cursor.getString(4));
				question.set_survey_id(cursor.getString(5));
				question.setSurveyQuestionType(cursor.getString(6));
				question.set_comment_field_label(cursor.getString(7));
				question.set_comment_field_enabled(cursor.getString(8));
				question.set_require_answer_to_question(cursor.getString(9));
				question.set_q_email_recepients(cursor.getString(10));
				contactList.add(question);
			} while (cursor.moveToNext());
		}

		// return contact list
		db.close();
		cursor.close();
		return contactList;
	}
	
	// Getting All Inspection Responses
		public List<InspectionAnswerMaster> getAllInspectionResponses() {
			// Returns all members' answer options in the order SQLite yields them; an empty table
			// gives an empty list.
			List<InspectionAnswerMaster> contactList = new ArrayList<InspectionAnswerMaster>();
			// Select All Query
			String selectQuery = "SELECT  * FROM survey_answer_def";

			SQLiteDatabase db = this.getWritableDatabase();
			Cursor cursor = db.rawQuery(selectQuery, null);

			// looping through all rows
			if (cursor.moveToFirst()) {
				do {
					InspectionAnswerMaster response = new InspectionAnswerMaster();
					// Indexes 0 to 7 follow the survey_answer_def column order, with index 5
					// holding the question link.
					response.set_member_id(cursor.getString(0));
					response.setSurveyResponseID(cursor.getString(1));
					response.setSurveyResponseName(cursor.getString(2));
					response.set_survey_answer_response_style(cursor.getString(3));
					response.set_list_value(cursor.getString(4));
					response.set_survey_question_id(cursor.getString(5));
					response.set_answer_sort_order(cursor.getString(6));
					response.set_default_value(cursor.getString(7));
					contactList.add(response);
				} while (cursor.moveToNext());
			}

			// return contact list
			db.close();
			cursor.close();
			return contactList;
		}
	
	
	
	// Getting inspections Count
	public int getInspectionsCount() {
		// Counts by fetching every row and taking the cursor's size, so the result covers all
		// members.
		String countQuery = "SELECT  * FROM " + TABLE_SURVEY;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(countQuery, null);
		// read the count before the cursor is closed
		int count = cursor.getCount();
		db.close();
		cursor.close();

		// return count
		return count;
	}
	

	/**
	 * Opens its own helper instance, queries survey_results_master and closes the cursor, database
	 * and helper. It returns null whatever the table holds.
	 */
	public static String checkStoredData(Context c)
	{
		DatabaseHandler db_instance = new DatabaseHandler(c);
		SQLiteDatabase db_write = db_instance.getWritableDatabase();
		String query = "SELECT  * FROM  survey_results_master ";
		Cursor cursor = db_write.rawQuery(query, null);						
					
		cursor.moveToFirst();
		
		cursor.close();
		db_write.close();
		db_instance.close();
		
		return null;
	}
	
	

	
	/**
	 * Tapping the notification starts LoginActivity on top of its declared parent stack.
	 * inspection_id also becomes the notification id through Integer.parseInt: "42" posts
	 * notification 42 and a later save of 42 replaces it, while "A42" throws NumberFormatException
	 * before anything is shown.
	 */
	public static void createNotification(Context context, String inspection_id) {

	    // Prepare intent which is triggered if the
	    // notification is selected
	    Intent intent = new Intent(context, LoginActivity.class);

	    // Build notification
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)	        
	        
	        .setSmallIcon(R.drawable.ic_launcher)
	        .setContentTitle("HiperWeb")
	        .setContentText("Inspection " + inspection_id + " Saved Successfully.")
	        .setTicker("Inspection " + inspection_id + " Saved Successfully.");
	        
	    
	    //create the new back stack for back navigation
	    TaskStackBuilder stackBuilder = TaskStackBuilder.from(context);
	    
	    // Adds the back stack for the Intent (but not the Intent itself)
	    stackBuilder.addParentStack(LoginActivity.class);

	    // Adds the Intent that starts the Activity to the top of the stack
	    stackBuilder.addNextIntent(intent);

	    // Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse one PendingIntent, so all
	    // these notifications open the same screen.
	    PendingIntent resultPendingIntent =
	            stackBuilder.getPendingIntent(
	                0,
	                PendingIntent.FLAG_UPDATE_CURRENT
	            );

	    
	    builder.setContentIntent(resultPendingIntent);
	    
	    NotificationManager noti_manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
	    builder.getNotification();

	    noti_manager.notify(Integer.parseInt(inspection_id), builder.getNotification());

	  }
	
}
