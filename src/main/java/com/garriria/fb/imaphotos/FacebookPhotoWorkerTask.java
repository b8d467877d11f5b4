/*
 * Loads one grid thumbnail in the background. If the thumbnail URL is not in the shared cache, it
 * is downloaded and decoded, then stored there. Position, id, size and selection are then passed
 * to GridImageView, which builds the bitmap actually returned. onPostExecute shows that bitmap, or
 * the Facebook icon when it is null, marks the LoaderImageView ready and may close a progress
 * dialog. cancelPotentialWork compares a new request with the task attached to a GridImageView,
 * using the values recorded by setRequest.
 */
package com.garriria.fb.imaphotos;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.garriria.imaphotos.AcDatos;
import com.garriria.imaphotos.GridHolder;
import com.garriria.imaphotos.GridImageView;
import com.garriria.imaphotos.LoaderImageView;
import com.garriria.imaphotos.R;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;

/**
 * Hilo segundario que descarga y carga un Bitmap red y lo reasigna a su ImageView.
 */
public class FacebookPhotoWorkerTask extends AsyncTask<Integer, Void, Bitmap>{

	private final WeakReference<LoaderImageView> loaderViewReference;
	private final WeakReference<ImageView> imageViewReference;
	private Context context;
	private FacebookBitmapCache cache;
	private int mPosition;
	private int mWidth;
	private int mHeight;
	private int mSelected;
	private String id;
	private String source;
	private ProgressDialog progD;
	private boolean flagProgDF;
	String TAG = "FacebookPhotoWorkerTask";

	/**
	 * Constructor.
	 * @param LoaderImageView v
	 * @param Context c
	 * @param FacebookBitmapCache bc
	 */
	public FacebookPhotoWorkerTask(LoaderImageView v, Context c, FacebookBitmapCache bc) {
		
		loaderViewReference = new WeakReference<LoaderImageView>(v);
		imageViewReference = new WeakReference<ImageView>(v.getImageView());
		context = c;
		cache = bc;
		// The ImageView's tag must be a GridHolder. The id and source are read once here, so later
		// changes to the tag do not affect this task.
		id = ((GridHolder)v.getImageView().getTag()).fb_id;
		source = ((GridHolder)v.getImageView().getTag()).fbMinSource;
		
		progD = null;
	}

	/**
	 * Records the request before the task runs, so cancelPotentialWork compares a new request
	 * with it even while it still waits to start.
	 */
	public void setRequest(int position, int width, int height, int selected) {
		mPosition = position;
		mWidth = width;
		mHeight = height;
		mSelected = selected;
	}

	/**
	 * Assigna el dialogo 
	 * @param p Dialog
	 * @param b Boolean
	 */
	public void setProgDialog(ProgressDialog p, boolean b){
		
		// Passing true as the flag stops onPostExecute from closing this dialog.
		progD = p;
		flagProgDF = b;
	}

	protected Bitmap doInBackground(Integer... request){

		Bitmap bitmap = null;

		// The caller must pass at least four values: position, width, height, and selected, the
		// same that setRequest recorded for cancelPotentialWork.
		mPosition = request[0];
		mWidth = request[1];
		mHeight = request[2];
		mSelected = request[3];

		// This download only fills the cache; the local bitmap is replaced by the GridImageView
		// result below whether or not it succeeded.
		if(source != null && cache != null){

			bitmap = cache.getBitmapFromCache(source);

			if(bitmap==null){

				try {
					URL url = new URL(source);
					InputStream is = url.openConnection().getInputStream();
					bitmap = BitmapFactory.decodeStream(is);
					is.close();

					if(bitmap!=null && cache!=null) cache.addBitmapToMemoryCache(source, bitmap);

				}catch (IOException e) {
					
					// A failed download is reported, but the method still goes on to ask
					// GridImageView for a bitmap.
					AcDatos ac = new AcDatos();
					ac.sendError(e.toString());
				}
			}
		}
		
		// Only the value 1 selects the selected variant; for example, 0 or 2 both use
		// getFbBitmapToSet.
		bitmap = (1 == mSelected)?
				GridImageView.getSelectedFbBitmapToSet(mPosition, id, context, cache, mWidth, mHeight, source):
				GridImageView.getFbBitmapToSet(mPosition, id, context, cache, mWidth, mHeight, source);

		return bitmap;
	}
	
	protected void onPostExecute(Bitmap result){

		if(loaderViewReference!=null && imageViewReference!=null){
			
			ImageView imageView = imageViewReference.get();
			LoaderImageView loaderView = loaderViewReference.get();

			if(imageView!=null && loaderView!=null){
				
				if(result !=null) 
					imageView.setImageBitmap(result);
				else{
					// A null result shows the Facebook icon instead of leaving the previous image.
					imageView.setImageResource(R.drawable.facebook_icon);
				}
				loaderView.ready();
			}

			// This check sits outside the view check, so the dialog is closed even when the views
			// have been collected. Setting the flag makes sure the same task closes it at most
			// once.
			if(progD!=null && !flagProgDF){
				
				flagProgDF = true;
				progD.cancel();
			}
		}
	}

	/**
	 * The id must not be null. Returns true when the caller should start a new task, and false
	 * when the attached task already covers this exact request.
	 */
	public static boolean cancelPotentialWork(String id, int newPosition, int newWidth, int newHeight, int selected, GridImageView imageView){

		boolean cancel = true;

		FacebookPhotoWorkerTask facebookPhotoWorkerTask = getFacebookPhotoWorkerTask(imageView);

		if(facebookPhotoWorkerTask!=null) {

			// The request matches only if all five values are equal. For example, with the same
			// id, selection, position 3 and width 100, a height of 120 against a recorded 100
			// cancels the old task and returns true.
			if( selected != facebookPhotoWorkerTask.mSelected ||  
				!id.equals(facebookPhotoWorkerTask.id) ||
				newPosition != facebookPhotoWorkerTask.mPosition ||
				newWidth != facebookPhotoWorkerTask.mWidth || 
				newHeight != facebookPhotoWorkerTask.mHeight) facebookPhotoWorkerTask.cancel(true);
			else cancel =  false;
		}

		return cancel;
	}

	public static FacebookPhotoWorkerTask getFacebookPhotoWorkerTask(GridImageView gridImageView){

		return (gridImageView != null)? gridImageView.getFacebookPhotoWorkerTask(): null;
	}
}
