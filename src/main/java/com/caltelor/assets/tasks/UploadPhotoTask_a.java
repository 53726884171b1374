/*
 * Uploads one photo, with a free-text comment, to the member's upload form off the UI thread and
 * hands the server's raw reply to a listener. doInBackground chooses the photo base URL from
 * preferences, shrinks the file with resizeBitMapImage1, rotates it by ImageProcessor's reported
 * angle, and re-encodes it as JPEG. It then posts that JPEG Base64-encoded in a URL-encoded form
 * with the file name, member key, user code, module, record id and comment. The listener has to be
 * set with setOnSelectedListener before completion, since onPostExecute calls it unchecked.
 */
package com.caltelor.assets.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONObject;

public class UploadPhotoTask_a extends AsyncTask<String, Void, String> {

	Context context;
	String sFinalFileName;
	String sModule, sJobID;
	String sFileName;
	/**
	 * Sent as the "comments" form field exactly as given to the constructor.
	 */
	String comments;
	OnUploadPhotoCompleted1 listener;

	/**
	 * Needed before the task finishes; onPostExecute calls this listener without checking for
	 * null.
	 */
	public void setOnSelectedListener(OnUploadPhotoCompleted1 listener) {
		this.listener = listener;
	}

	/**
	 * PhotoFileName is the path that gets decoded. FinalFileName and photo_comments are only
	 * passed through as form fields. Module and JobID get defaults later when they are null or
	 * empty.
	 */
	public UploadPhotoTask_a(Context cnt, String PhotoFileName,
							 String FinalFileName, String photo_comments, String Module, String JobID) {
		this.context = cnt;
		this.sFileName = PhotoFileName;
		this.sFinalFileName = FinalFileName;
		this.sModule = Module;
		this.sJobID = JobID;
		this.comments = photo_comments;
	}

	public interface OnUploadPhotoCompleted1 {
		void OnUploadPhotoCompleted1(String results);
	}

	@Override
	protected void onPreExecute() {

	}

	@Override
	protected String doInBackground(String... params) {
		HttpClient client = new DefaultHttpClient();
		// This client, with its 15000 ms connection limit, is the one that sends the upload below.
		HttpConnectionParams.setConnectionTimeout(client.getParams(), 15000);
		JSONObject json = new JSONObject();
		String response = null;

		try {

			SharedPreferences PUserInfo = context.getSharedPreferences(
					"membership_data", Context.MODE_PRIVATE);
			String serviceURL = PUserInfo.getString(
					"member_url_web_services", null);
			String serviceURL_Photo = PUserInfo.getString(
					"member_url_photo", "");

			SharedPreferences userInfo = context.getSharedPreferences(
					"login_data", Context.MODE_PRIVATE);
			String member_key = userInfo.getString("memberKey", null);
			String emp_code = userInfo.getString("userCode", null);
			String user_name = userInfo.getString("userName", null);

			// An empty or literal "null" photo URL falls back to the general web service URL.
			if ("".equals(serviceURL_Photo) || "null".equals(serviceURL_Photo)) {
				serviceURL_Photo = serviceURL;
			}

			// The query string uses sJobID as passed in, before the defaulting below changes a
			// null into an empty string.
			String webservice_url = serviceURL_Photo
					+ "hwServices/WSUploadForm.aspx/?memberkey=" + member_key
					+ "&empcode=" + emp_code + "&type=SO" + "&id=" + sJobID
					+ "&filename=image001.jpg";

			// A decode failure returns the still-null response, so the listener receives null and
			// no request is made.
			Bitmap bitmap = resizeBitMapImage1(sFileName, 1000, 800);
			if (bitmap == null) {
				return response;
			}
			// The angle is applied as degrees by postRotate; 0 leaves the pixels as decoded.
			int rotate = ImageProcessor.getCameraPhotoOrientation(context,
					sFileName);

			Matrix mat = new Matrix();
			mat.postRotate(rotate);
			Bitmap photobitmap = Bitmap.createBitmap(bitmap, 0, 0,
					bitmap.getWidth(), bitmap.getHeight(), mat, true);
			ByteArrayOutputStream bai = new ByteArrayOutputStream();
			photobitmap.compress(Bitmap.CompressFormat.JPEG, 90, bai);
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			String Base64Image = Base64.encodeBytes(bai.toByteArray());
			nameValuePairs.add(new BasicNameValuePair("image_data", Base64Image));

			// The module defaults to "CM" when empty or null, and a null job id becomes "", so
			// neither form field is sent as null.
			if ("".equals(sModule) || sModule == null) {
				sModule = "CM";
			}
			if ("".equals(sJobID) || sJobID == null) {
				sJobID = "";
			}

			// The stream and the rotated bitmap are freed once the Base64 string holds the image
			// bytes.
			bai.flush();
			bai.close();
			photobitmap.recycle();
			nameValuePairs.add(new BasicNameValuePair("FileName",
					sFinalFileName));
			nameValuePairs
					.add(new BasicNameValuePair("memberkey", member_key));
			nameValuePairs.add(new BasicNameValuePair("empcode", emp_code));
			nameValuePairs.add(new BasicNameValuePair("modulecode", sModule));
			nameValuePairs.add(new BasicNameValuePair("recid", sJobID));
			nameValuePairs.add(new BasicNameValuePair("comments", comments));

			HttpPost httpPost = new HttpPost(webservice_url);
			// The body is a URL-encoded form, not the JSON the asset tasks send.
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			HttpResponse response01 = client.execute(httpPost);
			HttpEntity entity = response01.getEntity();
			if (entity != null) {
				response = RestClient.convertStreamToString(entity.getContent());

			}
		} catch (IOException e) {

		}
		
		return response;

	}

	@Override
	protected void onPostExecute(String response) {

		// Runs on the UI thread and receives the raw reply, or null after a decode failure, a
		// reply with no entity or a caught IOException.
		listener.OnUploadPhotoCompleted1(response);
	}

	/**
	 * Measures the file first without decoding pixels. The side further from its target decides a
	 * power-of-two sample size, using integer division. Example: 3300x2400 against 1000x800 gives
	 * gaps of 1600 for height and 2300 for width, so width wins; 3300/1000 = 3, floor(log2 3) = 1,
	 * giving a sample of 2 and about 1650x1200 pixels. If the decided side is below its target the
	 * ratio is 0, and BitmapFactory treats a sample of 0 as 1. Returns null when the file cannot
	 * be decoded.
	 */
	public static Bitmap resizeBitMapImage1(String filePath, int targetWidth,
			int targetHeight) {
		Bitmap bitMapImage = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filePath, options);
			double sampleSize = 0;
			Boolean scaleByHeight = Math.abs(options.outHeight - targetHeight) >= Math
					.abs(options.outWidth - targetWidth);
			// Below this size threshold the sample stays 0, so the file decodes at full
			// resolution.
			if (options.outHeight * options.outWidth * 2 >= 1638) {
				sampleSize = scaleByHeight ? options.outHeight / targetHeight
						: options.outWidth / targetWidth;
				sampleSize = (int) Math.pow(2d,
						Math.floor(Math.log(sampleSize) / Math.log(2d)));
			}
			options.inJustDecodeBounds = false;
			options.inTempStorage = new byte[128];
			// Retry with a doubled sample size until decoding succeeds
			while (true) {
				try {
					options.inSampleSize = (int) sampleSize;
					bitMapImage = BitmapFactory.decodeFile(filePath, options);
					break;
				} catch (Exception ex) {
					// For example, 2 becomes 4, which halves each side of the next attempt.
					sampleSize = sampleSize * 2;
				}
			}
		} catch (Exception ex) {

		}
		return bitMapImage;
	}

}
