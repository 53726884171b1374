/*
 * Loads bitmaps for ImageViews through two caches: an in-memory LRU keyed by source and size, and
 * a file cache for remote URLs. display checks memory on the caller's thread. Otherwise it decodes
 * on a shared background pool and posts the result back through a main-looper Handler, where the
 * view's tag decides whether the image is still wanted. download writes into a temporary file and
 * renames it, so an interrupted copy is not taken for a cached one.
 */
package com.caltelor.assets.upload;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads images into ImageViews off the main thread, downsampled to about the requested size.
 * Downloads are kept in the app's cache directory and decoded bitmaps in memory.
 */
public class ImageLoader {

	private Context context;
	/**
	 * LruCache with the default sizeOf counts entries, so this holds at most 40 bitmaps whatever
	 * their pixel size.
	 */
	private LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(40);
	private Handler handler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
		this.context = context;
	}

	/** Shows the image at url. */
	public void DisplayImage(String url, ImageView imageView, int size) {
		display(url, true, imageView, size);
	}

	/** Shows the image file at filePath. */
	public void DisplayImagePath(String filePath, ImageView imageView, int size) {
		display(filePath, false, imageView, size);
	}

	private void display(final String source, final boolean remote, final ImageView imageView, final int size) {
		// The tag tells a recycled view which image it should show now.
		imageView.setTag(source);
		// The size is part of the key, so the same image at another size is decoded and cached
		// separately, e.g. "a.jpg#100" and "a.jpg#200".
		final String key = source + "#" + size;
		Bitmap bitmap = memoryCache.get(key);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		// Clears the old picture so a recycled view does not show another row's image while this
		// one loads.
		imageView.setImageDrawable(null);
		// AsyncTask's shared pool, so no threads are left behind per loader.
		AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				try {
					// A failed download leaves bitmap null, and so does a file that BitmapFactory
					// cannot decode. A null result is still posted, which leaves the view empty.
					bitmap = decodeFile(remote ? download(source) : new File(source), size);
				} catch (IOException e) {
				}
				if (bitmap != null) {
					memoryCache.put(key, bitmap);
				}
				final Bitmap result = bitmap;
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Skips the update if the view has meanwhile been given another source.
						if (source.equals(imageView.getTag())) {
							imageView.setImageBitmap(result);
						}
					}
				});
			}
		});
	}

	/** The file in the cache directory that holds the download of url. */
	public File cachedFile(String url) {
		// The same url always maps to the same file, which download then reuses instead of
		// fetching again.
		return new File(context.getCacheDir(), "img" + url.hashCode());
	}

	private File download(String url) throws IOException {
		File file = cachedFile(url);
		if (file.exists()) {
			return file;
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(15000);
		// The temporary file sits next to the final one, so the cached name appears only after a
		// complete copy and rename.
		File part = File.createTempFile(file.getName(), ".part", file.getParentFile());
		InputStream is = conn.getInputStream();
		OutputStream os = new FileOutputStream(part);
		try {
			byte[] buffer = new byte[8192];
			int n;
			// read returns -1 at end of stream.
			while ((n = is.read(buffer)) > 0) {
				os.write(buffer, 0, n);
			}
		} finally {
			is.close();
			os.close();
			conn.disconnect();
		}
		part.renameTo(file);
		return file;
	}

	/** Decodes with the largest power-of-two sample size that keeps both sides at least size. */
	private Bitmap decodeFile(File file, int size) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), options);
		int scale = 1;
		// E.g. 4000x3000 with size 500: halving gives 2000x1500, then 1000x750, then 500x375,
		// which fails on height, so scale stops at 4 and decodes 1000x750. If the bounds cannot be
		// read, both sides are -1 and scale stays 1.
		while (options.outWidth / (scale * 2) >= size && options.outHeight / (scale * 2) >= size) {
			scale *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = scale;
		return BitmapFactory.decodeFile(file.getPath(), options);
	}
}
