package com.caltelor.assets.upload;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.caltelor.assets.tasks.UploadPhotoTask_a;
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
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;

/**
 * Uploads a photo file synchronously (call it off the main thread).
 */
public class ImageUploader {

	/**
	 * Posts the photo at filePath to WSUploadForm.aspx the way UploadPhotoTask does (about
	 * 1000x800, upright, JPEG, Base64 form field), with modulecode = serviceType, type = type and
	 * recid = jobCode. Returns the URL it was posted to when the server answers SUCCESS, null for
	 * any other answer. The two unnamed arguments are not used (callers pass "").
	 * Throws FileNotFoundException when the file cannot be decoded, MalformedURLException when no
	 * service URL is stored, and the client's IOExceptions.
	 */
	public static URL upload(Context context, String filePath, String serviceType, String s1, String s2,
							 String type, String jobCode) throws IOException {
		Bitmap bitmap = UploadPhotoTask_a.resizeBitMapImage1(filePath, 1000, 800);
		if (bitmap == null) {
			throw new FileNotFoundException(filePath);
		}

		SharedPreferences PUserInfo = context.getSharedPreferences("membership_data", Context.MODE_PRIVATE);
		String serviceURL_Photo = PUserInfo.getString("member_url_photo", "");
		if ("".equals(serviceURL_Photo) || "null".equals(serviceURL_Photo)) {
			serviceURL_Photo = PUserInfo.getString("member_url_web_services", null);
		}
		SharedPreferences userInfo = context.getSharedPreferences("login_data", Context.MODE_PRIVATE);
		String member_key = userInfo.getString("memberKey", null);
		String emp_code = userInfo.getString("userCode", null);

		if ("".equals(serviceType) || serviceType == null) {
			serviceType = "CM";
		}
		if (jobCode == null) {
			jobCode = "";
		}
		URL url = new URL(serviceURL_Photo + "hwServices/WSUploadForm.aspx/?memberkey=" + member_key
				+ "&empcode=" + emp_code + "&type=" + type + "&id=" + jobCode + "&filename=image001.jpg");

		Matrix mat = new Matrix();
		mat.postRotate(ImageProcessor.getCameraPhotoOrientation(context, filePath));
		Bitmap photobitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mat, true);
		ByteArrayOutputStream bai = new ByteArrayOutputStream();
		photobitmap.compress(Bitmap.CompressFormat.JPEG, 90, bai);

		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("image_data", Base64.encodeBytes(bai.toByteArray())));
		nameValuePairs.add(new BasicNameValuePair("FileName", new File(filePath).getName()));
		nameValuePairs.add(new BasicNameValuePair("memberkey", member_key));
		nameValuePairs.add(new BasicNameValuePair("empcode", emp_code));
		nameValuePairs.add(new BasicNameValuePair("modulecode", serviceType));
		nameValuePairs.add(new BasicNameValuePair("recid", jobCode));

		HttpClient httpClient = new DefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 15000);
		HttpPost httpPost = new HttpPost(url.toString());
		httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		HttpResponse response = httpClient.execute(httpPost);
		HttpEntity entity = response.getEntity();
		String result = entity == null ? "" : RestClient.convertStreamToString(entity.getContent());
		return "SUCCESS".equals(result.trim()) ? url : null;
	}
}
