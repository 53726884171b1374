/*
 * Turns a photo file into an upright, size-limited JPEG. thumbnail first decodes with a
 * power-of-two sample size. It then scales the decoded bitmap to an exact fit and rotates it by
 * the angle that getCameraPhotoOrientation reads from EXIF, both through one Matrix.
 */
package com.caltelor.assets.upload;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import com.caltelor.assets.util.RestClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Photo helpers: EXIF rotation and JPEG thumbnails.
 */
public class ImageProcessor {

	/**
	 * Degrees (0, 90, 180 or 270) to rotate the photo by so that it shows upright, read from its
	 * EXIF orientation. 0 when the file has no orientation or cannot be read.
	 */
	public static int getCameraPhotoOrientation(Context context, String imagePath) {
		int rotate = 0;
		try {
			ExifInterface exif = new ExifInterface(imagePath);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			// Other orientation values, such as the mirrored ones, leave 0.
			switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_270:
					rotate = 270;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					rotate = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_90:
					rotate = 90;
					break;
			}
		} catch (IOException e) {
		}
		return rotate;
	}

	/**
	 * JPEG bytes of the photo scaled to fit a dpi x dpi square and turned upright, or null when
	 * the file cannot be decoded.
	 */
	public static byte[] thumbnail(String path, int dpi) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sampleSize = 1;
		// Sampling keeps both sides at least dpi, and the matrix below does the exact fit.
		while (options.outWidth / (sampleSize * 2) >= dpi && options.outHeight / (sampleSize * 2) >= dpi) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null) {
			return null;
		}
		// Never scales up. E.g. 4000x3000 with dpi 200 samples by 8 to 500x375, giving scale 0.4
		// and a 200x150 result, while a 150x100 image keeps scale 1.
		float scale = Math.min(1f, (float) dpi / Math.max(bitmap.getWidth(), bitmap.getHeight()));
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);
		// getCameraPhotoOrientation does not read its context, so null is passed.
		matrix.postRotate(getCameraPhotoOrientation(null, path));
		Bitmap thumb = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		thumb.compress(Bitmap.CompressFormat.JPEG, RestClient.IMAGE_JPEG_COMPRESSION_QUALITY, bos);
		return bos.toByteArray();
	}
}
