/*
 * Downloads an image from a URL on a background thread and turns it into an 80x80 Drawable. The
 * bitmap and drawable are kept on the instance, and the drawable is handed to onPostExecute, which
 * only logs. Any failure is caught and leaves the result null.
 */
package com.zenrorel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class ImageDrawable  extends AsyncTask<Void,Integer,Drawable>{
	Drawable drawable=null;
	Context context; 
	String url;
	static int TIMEOUT_MILLISEC = 10000;
	Bitmap bitmap;
	
	public ImageDrawable(Context context, String murl) {
		this.context = context;
		url=murl;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		LogMy.i("executed","Invoke onPreExecute()");
	}
	
	// Downloads the image and scales it to 80x80
	protected Drawable doInBackground(Void... params) {
		try {
			URL aURL = new URL(url);
			URLConnection conn = aURL.openConnection();
			// A URL that is not HTTP makes this cast throw, and the catch below turns that into a
			// null result.
			HttpURLConnection httpConn = (HttpURLConnection) conn;
			httpConn.connect();
			InputStream is = httpConn.getInputStream();
			bitmap = BitmapFactory.decodeStream(is);
			// If decoding fails, bitmap is null and createScaledBitmap throws, so drawable stays
			// null. Scaling to a fixed 80x80 ignores the original aspect ratio, and true turns on
			// filtering.
			drawable = new BitmapDrawable(context.getResources(),Bitmap.createScaledBitmap(bitmap, 80, 80, true));
		}
		catch(Exception e){
			Log.e("errorImage",e.toString());
		}
		return drawable;
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}

	protected void onPostExecute(Drawable result) {
		super.onPostExecute(result);
		LogMy.i("executed","Invoke onPostExecute()");
	}
}
