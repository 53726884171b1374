/*
 * Fills a scrolling list or grid with fixed-height image cells, one for each string in an array
 * passed to the constructor. getView builds an ImageView, or reuses a recycled one, and hands that
 * position's string, the view and the number 70 to ImageLoader.DisplayImage. The nested AsyncTask
 * decodes a bitmap from a URL on a background thread and sets it on its ImageView on the UI
 * thread.
 */
package com.caltelor.assets.upload;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.IOException;
import java.net.URL;

/**
 * @Description This class holds photo gallery adapter.
 */
public class PhotoGalleryAdapter extends BaseAdapter {
	private Context mContext;
	private int itemBackground;
	/**
	 * Must be non-null once the adapter is attached, because getCount reads its length.
	 */
	public String imageIDs[] = null;
	public com.caltelor.assets.upload.ImageLoader imageLoader;


	public PhotoGalleryAdapter(Context c, String ar[]) {

		mContext = c;
		imageIDs = ar;
		
		imageLoader=new com.caltelor.assets.upload.ImageLoader(c.getApplicationContext());
	}
	
	//---returns the number of images---
	public int getCount() {
		// With a length of 5, getView is asked for positions 0 to 4, each indexing this array.
		return imageIDs.length;
	}

	//---returns the item at a position (not used)---
	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		// Every item reports id 0.
		return 0;
	}

	//---returns an ImageView view---
	public View getView(int position, View convertView, ViewGroup parent) {

		ImageView imageView;
		// Width fills the parent and height is fixed at 220 pixels; these are converted to
		// AbsListView.LayoutParams, the type an AbsListView parent expects for its children.
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, 220);
		// Only new views are sized, padded and scaled, and recycled views keep those settings.
		if (convertView == null) {
			imageView = new ImageView(mContext);
			imageView.setLayoutParams(new AbsListView.LayoutParams(param));
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			imageView.setPadding(2, 2, 2, 2);
			imageView.setBackgroundResource(itemBackground);
		} else {
			imageView = (ImageView) convertView;
		}
		// recycled views must show the image for their new position
		imageLoader.DisplayImage(imageIDs[position], imageView,70);

		return imageView;
	}
	
	/**
	 * @Description Loads a bitmap from a URL into an ImageView.
	 */
	public  class  LoadImage extends AsyncTask<Object, Void, Bitmap> {
        
		private ImageView imageView;
        private URL url;
 
        public LoadImage(ImageView imageView, URL url) {
            this.imageView = imageView;
            this.url = url;
        }
 
        protected Bitmap doInBackground(Object... args) {
            Bitmap bitmap;
            try {
                // Runs off the UI thread and decodes the connection's input stream directly.
                bitmap = BitmapFactory.decodeStream(url.openConnection().getInputStream());
            } catch (IOException e) {
                e.printStackTrace();
                // A null result makes onPostExecute clear the view's image.
                bitmap = null;
            }
            return bitmap;
        }
 
        protected void onPostExecute(Bitmap bitmap) {
        	// Runs on the UI thread, where changing the view is allowed.
        	imageView.setImageBitmap(bitmap);
        }
    }



}
