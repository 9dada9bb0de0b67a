/*
 * Loads an image file from the app's external files directory on a background thread and puts the
 * decoded bitmap into the given ImageView on the main thread.
 */
package com.melretor.copd_congress.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.melretor.copd_congress.ApplicationContextFactory;

import java.io.File;

public class AsyncImageSetter extends AsyncTask<Void, Void, Void> {
	
	private ImageView img;
	private String imgFile;
	private Bitmap bmp;

	public AsyncImageSetter(ImageView img, String imgFile){
		this.img = img;
		this.imgFile = imgFile;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		File bitmapFile = new File(ApplicationContextFactory.getAppContext().getExternalFilesDir(null), this.imgFile);
		// BitmapFactory returns null when the file is absent or cannot be decoded, which then
		// clears the view's image.
		bmp = BitmapFactory.decodeFile(bitmapFile.getAbsolutePath());
		return null;
	}
	 
    @Override
    protected void onPostExecute(Void result) {
    	img.setImageBitmap(bmp);
    	
    	//clean up the bitmap reference
    	bmp = null;
    	
        super.onPostExecute(result);
    }

}
