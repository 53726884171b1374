/*
 * Uploads one photo file to the member's upload form off the UI thread and reports the server's
 * raw reply to a listener. doInBackground first chooses the photo base URL from preferences. It
 * then shrinks the image with resizeBitMapImage1, rotates it by the angle ImageProcessor reports,
 * and re-encodes it as JPEG. The result is sent Base64-encoded in a URL-encoded form along with
 * the file name, member key, user code, module and record id. The listener must be set through
 * setOnSelectedListener before the task finishes, because onPostExecute calls it without a null
 * check.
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

public class UploadPhotoTask extends AsyncTask<String, Void, String> {

	Context context;
	String sFinalFileName;
	String sModule, sJobID;
	String sFileName;
	OnUploadPhotoCompleted1 listener;

	/**
	 * Must be called before the task completes; onPostExecute dereferences this listener directly.
	 */
	public void setOnSelectedListener(OnUploadPhotoCompleted1 listener) {
		this.listener = listener;
	}

	/**
	 * PhotoFileName is the local path that gets decoded. FinalFileName is only sent as the
	 * FileName form field. Module and JobID may be null or empty and get defaults in
	 * doInBackground.
	 */
	public UploadPhotoTask(Context cnt, String PhotoFileName,
			String FinalFileName, String Module, String JobID) {
		this.context = cnt;
		this.sFileName = PhotoFileName;
		this.sFinalFileName = FinalFileName;
		this.sModule = Module;
		this.sJobID = JobID;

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

			// Falls back to the general web service URL when no photo URL is stored or when it
			// holds the literal text "null".
			if ("".equals(serviceURL_Photo) || "null".equals(serviceURL_Photo)) {
				serviceURL_Photo = serviceURL;
			}

			// sJobID is placed into the query string as passed in; the defaulting further down
			// only affects the recid form field.
			String webservice_url = serviceURL_Photo
					+ "hwServices/WSUploadForm.aspx/?memberkey=" + member_key
					+ "&empcode=" + emp_code + "&type=SO" + "&id=" + sJobID
					+ "&filename=image001.jpg";

			// The image is scaled against a 1000x800 target. If decoding fails the result is null,
			// and the task returns null before making any network call.
			Bitmap bitmap = resizeBitMapImage1(sFileName, 1000, 800);
			if (bitmap == null) {
				return null;
			}
			// postRotate takes this value as degrees; with 0 the copied bitmap keeps its original
			// orientation.
			int rotate = ImageProcessor.getCameraPhotoOrientation(context,
					sFileName);

			Matrix mat = new Matrix();
			mat.postRotate(rotate);
			Bitmap photobitmap = Bitmap.createBitmap(bitmap, 0, 0,
					bitmap.getWidth(), bitmap.getHeight(), mat, true);
			ByteArrayOutputStream bai = new ByteArrayOutputStream();
			photobitmap.compress(Bitmap.CompressFormat.JPEG, 90, bai);
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			// The Base64 text is about four thirds the size of the JPEG bytes, and it is held
			// entirely in memory as a single form value.
			String Base64Image = Base64.encodeBytes(bai.toByteArray());
			nameValuePairs.add(new BasicNameValuePair("image_data", Base64Image));

			// An empty or null module becomes "CM". A null job id becomes the empty string, so
			// recid is never sent as null.
			if ("".equals(sModule) || sModule == null) {
				sModule = "CM";
			}
			if ("".equals(sJobID) || sJobID == null) {
				sJobID = "";
			}

			// The stream and rotated bitmap are released once their bytes have been copied into
			// the Base64 string.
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

			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(webservice_url);

			// Unlike the asset tasks, which send JSON, this endpoint receives a URL-encoded form
			// body.
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			HttpResponse response01 = httpClient.execute(httpPost);
			HttpEntity entity = response01.getEntity();
			if (entity != null) {
				response = RestClient.convertStreamToString(entity.getContent());
			}
		} catch (IOException e) {

		}
		
		// null when the photo cannot be decoded, the reply has no entity or an I/O error occurs.
		return response;

	}

	@Override
	protected void onPostExecute(String response) {

		// Runs on the UI thread. The response is the raw reply text, or null when decoding failed,
		// no entity came back or an IOException was caught.
		listener.OnUploadPhotoCompleted1(response);
	}

	/**
	 * Reads the image bounds first without decoding any pixels. It then picks a power-of-two
	 * inSampleSize from the side whose size is further from its target, using integer division.
	 * Example: a 4000x3000 file against 1000x800 has a height gap of 2200 and a width gap of 3000,
	 * so width decides; 4000/1000 = 4, floor(log2 4) = 2, giving a sample of 4 and roughly
	 * 1000x750 pixels. An image smaller than the target gives a ratio of 0 and a sample of 0,
	 * which BitmapFactory treats as 1. Returns null if the file cannot be decoded.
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
			// When the bounds fall below this threshold, the sample size stays 0 and the image
			// decodes at full size.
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
					// For example, a sample of 4 becomes 8, which halves each decoded side again.
					sampleSize = sampleSize * 2;
				}
			}
		} catch (Exception ex) {

		}
		return bitMapImage;
	}

}
