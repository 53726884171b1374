package com.caltelor.assets.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;

import com.caltelor.assets.upload.ImageProcessor;
import com.caltelor.assets.util.Base64;
import com.caltelor.assets.util.RestClient;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.params.HttpConnectionParams;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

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
		String response = null;
		try {
			SharedPreferences PUserInfo = context.getSharedPreferences("membership_data", Context.MODE_PRIVATE);
			String serviceURL_Photo = PUserInfo.getString("member_url_photo", "");
			if ("".equals(serviceURL_Photo) || "null".equals(serviceURL_Photo)) {
				serviceURL_Photo = PUserInfo.getString("member_url_web_services", null);
			}
			SharedPreferences userInfo = context.getSharedPreferences("login_data", Context.MODE_PRIVATE);
			String member_key = userInfo.getString("memberKey", null);
			String emp_code = userInfo.getString("userCode", null);

			if ("".equals(sModule) || sModule == null) {
				sModule = "CM";
			}
			if (sRecID == null) {
				sRecID = "";
			}
			String webservice_url = serviceURL_Photo
					+ "hwServices/WSUploadForm.aspx/?memberkey=" + member_key
					+ "&empcode=" + emp_code + "&type=SO" + "&id=" + sRecID
					+ "&filename=image001.jpg";

			// A photo that was never taken leaves an empty file, which decodes to null: nothing
			// is sent then.
			Bitmap bitmap = UploadPhotoTask_a.resizeBitMapImage1(file.getAbsolutePath(), 1000, 800);
			if (bitmap == null) {
				return null;
			}
			Matrix mat = new Matrix();
			mat.postRotate(ImageProcessor.getCameraPhotoOrientation(context, file.getAbsolutePath()));
			Bitmap photobitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mat, true);
			ByteArrayOutputStream bai = new ByteArrayOutputStream();
			photobitmap.compress(Bitmap.CompressFormat.JPEG, 90, bai);

			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("image_data", Base64.encodeBytes(bai.toByteArray())));
			nameValuePairs.add(new BasicNameValuePair("FileName", sFileName));
			nameValuePairs.add(new BasicNameValuePair("memberkey", member_key));
			nameValuePairs.add(new BasicNameValuePair("empcode", emp_code));
			nameValuePairs.add(new BasicNameValuePair("modulecode", sModule));
			nameValuePairs.add(new BasicNameValuePair("recid", sRecID));
			nameValuePairs.add(new BasicNameValuePair("comments", comments));

			HttpClient httpClient = new DefaultHttpClient();
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 15000);
			HttpPost httpPost = new HttpPost(webservice_url);
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse response01 = httpClient.execute(httpPost);
			HttpEntity entity = response01.getEntity();
			if (entity != null) {
				response = RestClient.convertStreamToString(entity.getContent());
			}
		} catch (IOException e) {
		}
		// null if nothing was sent, no entity arrived or an I/O error occurred.
		return response;
	}

	@Override
	protected void onPostExecute(String response) {
		callback.onPhotoUploadDone(response);
	}
}
