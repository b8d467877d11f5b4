/*
 * Downloads an album cover in the background and shows it on a FacebookCoverImageView. It first
 * looks the URL up in the shared FacebookBitmapCache, and on a miss it downloads, decodes and
 * caches the image, all in doInBackground. onPostExecute then runs on the UI thread and sets the
 * image. The view is held weakly, so a task that outlives its row does not keep the row alive.
 * Before starting a task, the adapter calls cancelPotentialWork to decide whether the row's
 * current task can stay.
 */
package com.garriria.fb.imaphotos;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.garriria.imaphotos.AcDatos;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;

class FacebookCoverPhotoWorkerTask extends AsyncTask<Integer, Void, Bitmap>{

	private final WeakReference<FacebookCoverImageView> fcViewReference;
	private Context context;
	private String source;
	private FacebookBitmapCache cache;
	String TAG = "FacebookPhotoWorkerTask";
	
	/**
	 * Constructor.
	 * @param FacebookCoverImageView fcView
	 * @param String src
	 * @param FacebookBitmapCache bc
	 */
	public FacebookCoverPhotoWorkerTask(FacebookCoverImageView fcView, String src, FacebookBitmapCache bc) {
		
		fcViewReference = new WeakReference<FacebookCoverImageView>(fcView);
		cache = bc;
		source = src;
	}
	
	/**
	 * The varargs are ignored. The result is null when the source or cache is null, when decoding
	 * yields nothing, or on an IOException.
	 */
	protected Bitmap doInBackground(Integer... whatever){
		
		Bitmap bitmap = null;
		
		if(source != null && cache != null){
			
			Log.v("Source", "s: "+source);
			
			bitmap = cache.getBitmapFromCache(source);
			
			if(bitmap==null){
				
				try {
					URL url = new URL(source);
					InputStream is = url.openConnection().getInputStream();
					bitmap = BitmapFactory.decodeStream(is);
					is.close();
					
					// addBitmapToMemoryCache stores only when the key is absent, so when two tasks
					// download the same URL, the first stored bitmap is kept.
					if(bitmap!=null && cache!=null) cache.addBitmapToMemoryCache(source, bitmap);
				
				}catch (IOException e) {
					
					bitmap = null;
					AcDatos ac = new AcDatos();
					ac.sendError(e.toString());
				}
			}
		}
		
		return bitmap;
	}
	
	protected void onPostExecute(Bitmap result){
	
		if(fcViewReference!=null){
			
			FacebookCoverImageView fcView = fcViewReference.get();
			
			if(fcView!=null){
				
				// On a null result the view keeps whatever image it already showed.
				if(result !=null) fcView.view.setImageBitmap(result);
			
			}
		}
	}
	
	/**
	 * Returns true when the caller should start a new task. A task for another source (or for a
	 * null src) is cancelled; one for the same source is kept and false returned, unless it was
	 * already cancelled.
	 */
	public static boolean cancelPotentialWork(String src, FacebookCoverImageView fcView){
		
		boolean cancel = true;
		
		FacebookCoverPhotoWorkerTask coverWorkerTask = getFbCoverWorkerTask(fcView);
		
		if(coverWorkerTask!=null){
			
			if(coverWorkerTask.isCancelled() || !coverWorkerTask.source.equals(src)) coverWorkerTask.cancel(true);
			else cancel =  false;
		}
		
		return cancel;
	}
	
	private static FacebookCoverPhotoWorkerTask getFbCoverWorkerTask(FacebookCoverImageView fcView){
		
		return (fcView != null)? fcView.getFbCoverWorkerTask(): null;
	}
}
