/*
 * Runs one photo upload on an AsyncTask worker thread and hands the reply from ImageUploader.post
 * to a callback on the main thread. The constructor captures every upload parameter, so execute
 * needs no arguments.
 */
package com.caltelor.assets.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.caltelor.assets.upload.ImageUploader;

import java.io.File;
import java.io.IOException;

/**
 * Same upload as UploadPhotoTask_a, but of the photo held in the given File (the path argument is
 * only the name the photo was listed under); the raw reply goes to the callback.
 */
public class UploadPhotoTask_c extends AsyncTask<String, Void, String> {

	Context context;
	File file;
	String sFileName, sModule, sRecID, comments;
	GetPhotoUploadDone callback;

	public interface GetPhotoUploadDone {
		void onPhotoUploadDone(String result);
	}

	public UploadPhotoTask_c(Context cnt, File file, String path, String name, String module,
							 String recid, String photo_comments, GetPhotoUploadDone cb) {
		this.context = cnt;
		this.file = file;
		this.sFileName = name;
		this.sModule = module;
		this.sRecID = recid;
		this.comments = photo_comments;
		this.callback = cb;
	}

	@Override
	protected String doInBackground(String... params) {
		try {
			// The type is always "SO". The uploader gets only the File's absolute path, and
			// sFileName becomes its FileName form field.
			return ImageUploader.post(context, file.getAbsolutePath(), sFileName, sModule, "SO", sRecID, comments);
		} catch (IOException e) {
			// null if nothing was sent, or an I/O error occurred.
			return null;
		}
	}

	@Override
	protected void onPostExecute(String response) {
		// Runs on the main thread, and the callback receives null, "" or the server's text as it
		// came back.
		callback.onPhotoUploadDone(response);
	}
}
