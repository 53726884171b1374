/*
 * Builds and sends the photo upload form. post reads the photo, rotates it upright and encodes it
 * as Base64 JPEG. It sends that with the login keys from "login_data" as form fields, while url
 * builds the target address from "membership_data" and the same keys. upload wraps post and turns
 * its reply into the address it posted to, or throws when nothing was sent.
 */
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
		// The file's own name becomes FileName, and no comments field is sent.
		String result = post(context, filePath, new File(filePath).getName(), serviceType, type, jobCode, null);
		if (result == null) {
			throw new FileNotFoundException(filePath);
		}
		// The URL is rebuilt from the same preferences, with a null jobCode turned into "", so it
		// matches the address post used.
		return "SUCCESS".equals(result.trim()) ? new URL(url(context, type, jobCode == null ? "" : jobCode)) : null;
	}

	/**
	 * Posts the photo at filePath under fileName (module "CM" when none is given) and returns the
	 * reply text ("" without a body), or null when the file decodes to nothing, as a photo that was
	 * never taken does: nothing is sent then.
	 */
	public static String post(Context context, String filePath, String fileName, String module, String type,
							  String recId, String comments) throws IOException {
		// A null bitmap stops here, before any preference or network access.
		Bitmap bitmap = UploadPhotoTask_a.resizeBitMapImage1(filePath, 1000, 800);
		if (bitmap == null) {
			return null;
		}
		SharedPreferences userInfo = context.getSharedPreferences("login_data", Context.MODE_PRIVATE);
		// Both "" and null select the default module, since equals on the literal already handles
		// null.
		if ("".equals(module) || module == null) {
			module = "CM";
		}
		if (recId == null) {
			recId = "";
		}

		Matrix mat = new Matrix();
		// The rotation goes into the pixels, because Bitmap.compress writes no EXIF orientation
		// into the new JPEG.
		mat.postRotate(ImageProcessor.getCameraPhotoOrientation(context, filePath));
		Bitmap photobitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mat, true);
		ByteArrayOutputStream bai = new ByteArrayOutputStream();
		// Quality is fixed at 90 here, unlike the thumbnail, which uses RestClient's setting.
		photobitmap.compress(Bitmap.CompressFormat.JPEG, 90, bai);

		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("image_data", Base64.encodeBytes(bai.toByteArray())));
		nameValuePairs.add(new BasicNameValuePair("FileName", fileName));
		// memberkey and empcode are sent both as form fields and in the query string that url
		// builds.
		nameValuePairs.add(new BasicNameValuePair("memberkey", userInfo.getString("memberKey", null)));
		nameValuePairs.add(new BasicNameValuePair("empcode", userInfo.getString("userCode", null)));
		nameValuePairs.add(new BasicNameValuePair("modulecode", module));
		nameValuePairs.add(new BasicNameValuePair("recid", recId));
		// When comments is null the field is left out entirely, not sent empty.
		if (comments != null) {
			nameValuePairs.add(new BasicNameValuePair("comments", comments));
		}

		HttpClient httpClient = new DefaultHttpClient();
		// Only the connection timeout is set, so reads wait as long as the client's default
		// allows.
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 15000);
		HttpPost httpPost = new HttpPost(url(context, type, recId));
		httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		HttpResponse response = httpClient.execute(httpPost);
		HttpEntity entity = response.getEntity();
		// The body comes back untrimmed, and upload trims it before comparing it to SUCCESS.
		return entity == null ? "" : RestClient.convertStreamToString(entity.getContent());
	}

	/** The upload form's URL under member_url_photo, or member_url_web_services when that is empty. */
	private static String url(Context context, String type, String recId) {
		SharedPreferences PUserInfo = context.getSharedPreferences("membership_data", Context.MODE_PRIVATE);
		String serviceURL_Photo = PUserInfo.getString("member_url_photo", "");
		// The literal text "null" counts as unset just like "", and either falls back to
		// member_url_web_services.
		if ("".equals(serviceURL_Photo) || "null".equals(serviceURL_Photo)) {
			serviceURL_Photo = PUserInfo.getString("member_url_web_services", null);
		}
		SharedPreferences userInfo = context.getSharedPreferences("login_data", Context.MODE_PRIVATE);
		// The stored root is used as is, so it must end with a slash. The query's filename is
		// always image001.jpg, whatever FileName the form carries.
		return serviceURL_Photo + "hwServices/WSUploadForm.aspx/?memberkey=" + userInfo.getString("memberKey", null)
				+ "&empcode=" + userInfo.getString("userCode", null) + "&type=" + type + "&id=" + recId
				+ "&filename=image001.jpg";
	}
}
