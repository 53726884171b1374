/*
 * Opens the uploads database on construction and keeps one writable handle for every call until
 * close. Rows are added with the current time as text. Their comment can be changed later by row
 * id, and single rows are read back by id.
 */
package com.caltelor.assets.upload;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A local log of uploaded images (database "uploads", table "uploads"): URL, file, mime type,
 * thumbnail, comment and upload date.
 */
public class UploadsDbAdapter {

	private SQLiteOpenHelper mDbHelper;
	private SQLiteDatabase mDb;

	public UploadsDbAdapter(Context context) {
		mDbHelper = new SQLiteOpenHelper(context, "uploads", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE uploads (_id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT, filename TEXT, "
						+ "mimetype TEXT, thumbnail BLOB, comment TEXT, upload_date TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		// Opened in the constructor, so the open, and the table creation on first use, run on the
		// caller's thread.
		mDb = mDbHelper.getWritableDatabase();
	}

	public long createUpload(String url, String filePath, String mimeType, byte[] thumbnail, String comment) {
		ContentValues values = new ContentValues();
		values.put("url", url);
		values.put("filename", filePath);
		values.put("mimetype", mimeType);
		values.put("thumbnail", thumbnail);
		values.put("comment", comment);
		// The device's local time at the insert, stored as text.
		values.put("upload_date", new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(new Date()));
		// Returns the new _id, or -1 when the insert fails.
		return mDb.insert("uploads", null, values);
	}

	public void updateCommentOnUpload(long rowId, String comment) {
		ContentValues values = new ContentValues();
		values.put("comment", comment);
		// An id with no row updates nothing and reports nothing.
		mDb.update("uploads", values, "_id=?", new String[]{String.valueOf(rowId)});
	}

	/** The row, already moved to its first record. */
	public Cursor fetchUpload(long rowId) {
		Cursor cursor = mDb.query("uploads", null, "_id=?", new String[]{String.valueOf(rowId)},
				null, null, null);
		// With no matching row, moveToFirst returns false and the cursor is empty, so callers must
		// check before reading. The caller owns the cursor and must close it.
		cursor.moveToFirst();
		return cursor;
	}

	public void close() {
		mDbHelper.close();
	}
}
