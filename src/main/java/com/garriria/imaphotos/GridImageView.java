/*
 * Shows grid thumbnails for local, Facebook and Instagram photos and builds the bitmaps they
 * display. The static get...ToSet methods return a plain thumbnail from a per-source cache or
 * load, falling back to a bundled drawable. The getSelected... variants center-crop that result to
 * the cell size and paint a grey wash, a border and a tick on it. The static load... methods start
 * a worker task on the shared thread pool only when the matching cancelPotentialWork call allows
 * it. They record a weak reference to that task in the cell's view, and each view keeps one such
 * reference per photo source.
 */
package com.garriria.imaphotos;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Thumbnails;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.garriria.fb.imaphotos.FacebookBitmapCache;
import com.garriria.fb.imaphotos.FacebookPhotoWorkerTask;
import com.garriria.instagram.imaphotos.InstagramBitmapCache;
import com.garriria.instagram.imaphotos.InstagramPhotoWorkerTask;
import com.garriria.instagram.imaphotos.InstagramSession;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;

public class GridImageView extends ImageView{
	private static String TAG = "GridImageView";
	
	//Reference for image displaying
	private WeakReference<BitmapWorkerTask> mBitmapWorkerTaskReference=null;
	//Reference for Facebook images displaying
	private WeakReference<FacebookPhotoWorkerTask> mFacebookPhotoWorkerTaskReference=null;
	//Reference for Instagram images displaying
	private WeakReference<InstagramPhotoWorkerTask> mInstagramPhotoWorkerTaskReference=null;
	
	/**
	 * Only the Context constructor exists, so the view is built in code; inflating it from a
	 * layout would need an AttributeSet constructor.
	 */
	public GridImageView(Context c){
		super(c);
	}
	//Keep a 4:3 aspect ratio based on the measured width
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    // Height follows width alone, whatever heightMeasureSpec asked for. A measured width of
	    // 400 gives 400*3/4 = 300, and integer division drops the fraction, so a width of 401 also
	    // gives 300.
	    setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth()*3/4); 
	}
	//Calculate Thumbnail for local images
	public static Bitmap getBitmapToSet(int pos, int id, Context cont, GridBitmapCache gridBitmapCache, int imWidth, int imHeight){
		Log.v(TAG, "getBitmapToSet "+pos);
		Bitmap bitmap = gridBitmapCache.getBitmapFromCache(pos);
		if(bitmap==null){
			BitmapFactory.Options options;
			options = new BitmapFactory.Options();
			// RGB_565 uses two bytes per pixel instead of four and has no alpha channel.
			options.inPreferredConfig = Bitmap.Config.RGB_565;

			// Content URI of the single image row, built by appending the numeric id to the
			// external images table.
			Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ""+id);
			Cursor cur = null;
			try {
				bitmap = Thumbnails.getThumbnail(cont.getContentResolver(), id, Thumbnails.MINI_KIND, options);
				String[] orientationColumn = {MediaStore.Images.Media.ORIENTATION};
				cur = cont.getContentResolver().query(uri, orientationColumn, null, null, MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
				// The boolean result is not checked: if no row exists, getString below throws and
				// the catch block takes over.
				cur.moveToFirst();
				String orientation = cur.getString(cur.getColumnIndex(MediaStore.Images.Media.ORIENTATION));
				Matrix matrix = new Matrix();
				Log.v(TAG,orientation);
				// Orientation is compared as text, so any value other than 90, 180 or 270, such as
				// 0, leaves the thumbnail unrotated. A null orientation makes equals throw, which
				// also lands in the catch block.
				if (orientation.equals("90")) {
				    matrix.postRotate(90);
				    // createBitmap with the rotation matrix returns a new bitmap whose sides are
				    // swapped for 90 and 270, so 512x384 becomes 384x512; filter=true smooths the
				    // resampling.
				    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
				}
				else if (orientation.equals("180")) {
				    matrix.postRotate(180);
				    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
				}
				else if (orientation.equals("270")) {
				    matrix.postRotate(270);
				    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
				}
				cur.close();
			} catch (Exception e) {
				// On any failure the cursor is closed if it was opened. The thumbnail is then
				// fetched again without rotation, and the error text is passed to
				// AcDatos.sendError.
				if(cur!=null)
					cur.close();
				Log.v(TAG,e.toString());
				bitmap = Thumbnails.getThumbnail(cont.getContentResolver(), id, Thumbnails.MINI_KIND, options);
				AcDatos data = new AcDatos();
				data.sendError(e.toString());
			}
			// Last resort when MediaStore gave no thumbnail: the bundled sample_0 drawable, so
			// callers get a placeholder instead of null.
			if(bitmap==null)
				bitmap = BitmapFactory.decodeResource(cont.getResources(), R.drawable.sample_0,options);
		}
		return bitmap;
	}
	//Calculate Thumbnail for selected local images
	public static Bitmap getSelectedBitmapToSet(int pos, int id,Context cont, GridBitmapCache gridBitmapCache, int imWidth, int imHeight){
		Bitmap tick = BitmapFactory.decodeResource(cont.getResources(), R.drawable.tick);
		// The drawing below goes onto the new bitmap returned by scaleCenterCrop, so the bitmap
		// held in gridBitmapCache stays unmarked.
		Bitmap newBitmap = getBitmapToSet(pos, id, cont, gridBitmapCache, imWidth, imHeight).copy(Bitmap.Config.RGB_565,true);
		newBitmap = scaleCenterCrop(newBitmap,imWidth, imHeight);
		int nbWidth = newBitmap.getWidth();
		int nbHeight = newBitmap.getHeight();
		Canvas canvas = new Canvas(newBitmap);
		// 0xa0666666 is ARGB: a mid grey at alpha 0xa0 (160 of 255), laid over the whole image as
		// a translucent wash.
		canvas.drawColor(0xa0666666);
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(0xff2dacbc);
		// The 7 pixel stroke is centered on the rectangle edge, so about half of it falls inside
		// the bitmap.
		paint.setStrokeWidth(7);
		canvas.drawRect(new Rect(0,0,nbWidth,nbHeight), paint);
		// The tick is a square whose side is 40% of the width, inset by a tenth of that side from
		// the right and bottom edges. For a 200x150 bitmap, size is 80 and the target rect runs
		// from (112, 62) to (192, 142).
		float size = nbWidth*0.4f;
		canvas.drawBitmap(tick, null, new RectF(nbWidth-size*1.1f,nbHeight-size*1.1f,nbWidth-size*0.1f,nbHeight-size*0.1f), null);
		return newBitmap;
	}
	//Calculate a Facebook image Thumbnail 
	public static Bitmap getFbBitmapToSet(int pos, String id, Context cont, FacebookBitmapCache fbBitmapCache, int imWidth, int imHeight, String source){
		InputStream is;
		Bitmap bitmap = fbBitmapCache.getBitmapFromCache(source);
		if(bitmap==null){
			BitmapFactory.Options options;
			options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.RGB_565;

			try {
				URL url = new URL(source);
				is = url.openConnection().getInputStream();
				// decodeStream returns null for data it cannot decode; such results are not cached
				// and fall through to the placeholder.
				bitmap = BitmapFactory.decodeStream(is, null, options);
				is.close();
				if (bitmap != null) {
					if(fbBitmapCache!=null)
						fbBitmapCache.addBitmapToMemoryCache(source, bitmap);
				}
			} catch (IOException e) {
				// Covers failed connections and reads as well as a malformed URL, since
				// MalformedURLException is an IOException; the text goes to AcDatos.sendError and
				// the placeholder is returned.
				bitmap=null;
				AcDatos data = new AcDatos();
				data.sendError(e.toString());
			}
			if(bitmap==null)
				bitmap = BitmapFactory.decodeResource(cont.getResources(), R.drawable.sample_0,options);
		}
		return bitmap;
	}
	//Calculate a selected Facebook image Thumbnail 
	public static Bitmap getSelectedFbBitmapToSet(int pos, String id,Context cont, FacebookBitmapCache fbBitmapCache, int imWidth, int imHeight, String source){
		BitmapFactory.Options options;
		options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		Bitmap tick = BitmapFactory.decodeResource(cont.getResources(), R.drawable.tick,options);
		Bitmap newBitmap = getFbBitmapToSet(pos, id, cont, fbBitmapCache, imWidth, imHeight,source).copy(Bitmap.Config.RGB_565,true);
		newBitmap = scaleCenterCrop(newBitmap,imWidth, imHeight);
		int nbWidth = newBitmap.getWidth();
		int nbHeight = newBitmap.getHeight();
		Canvas canvas = new Canvas(newBitmap);
		canvas.drawColor(0xa0666666);
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(0xff2dacbc);
		paint.setStrokeWidth(7);
		canvas.drawRect(new Rect(0,0,nbWidth,nbHeight), paint);
		float size = nbWidth*0.4f;
		canvas.drawBitmap(tick, null, new RectF(nbWidth-size*1.1f,nbHeight-size*1.1f,nbWidth-size*0.1f,nbHeight-size*0.1f), null);
		return newBitmap;
	}
	//Calculate an Instagram image Thumbnail 
	public static Bitmap getInstaBitmapToSet(int pos, String id, Context cont, InstagramBitmapCache instaBitmapCache, int imWidth, int imHeight, String source){
		Bitmap bitmap = instaBitmapCache.getBitmapFromCache(source);
		if(bitmap==null){
			BitmapFactory.Options options;
			options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			bitmap = BitmapFactory.decodeResource(cont.getResources(), R.drawable.instagram_icon,options);
			ImageLoadingListener ll = new ImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
				}
				
				@Override
				public void onLoadingFailed(String imageUri, View view,
						FailReason failReason) {
				}
				
				@Override
				public void onLoadingComplete(String imageUri, View view,
						Bitmap loadedImage) {
					// Null results are skipped, and a store happens only when the cache has no
					// entry for the URI the loader reports.
					if(instaBitmapCache!=null && loadedImage!=null){
						if(instaBitmapCache.getBitmapFromCache(imageUri)==null)
							instaBitmapCache.addBitmapToMemoryCache(source, loadedImage);
					}
				}
				
				@Override
				public void onLoadingCancelled(String imageUri, View view) {
				}
			};
			// loadImage returns immediately and the completion callback runs after the download;
			// the other callbacks do nothing.
			ImageLoader.getInstance().loadImage(source, ll);
		}
		return bitmap;
	}
	//Calculate a selected Instagram image Thumbnail 
	public static Bitmap getSelectedInstaBitmapToSet(int pos, String id, Context cont, InstagramBitmapCache instaBitmapCache, int imWidth, int imHeight, String source, Bitmap imageLoaded){
		BitmapFactory.Options options;
		options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		Bitmap tick = BitmapFactory.decodeResource(cont.getResources(), R.drawable.tick,options);
		Bitmap newBitmap = null;
		if(imageLoaded!=null)
			newBitmap=imageLoaded.copy(Bitmap.Config.RGB_565,true);
		else
			newBitmap = getInstaBitmapToSet(pos, id, cont, instaBitmapCache, imWidth, imHeight,source).copy(Bitmap.Config.RGB_565,true);
		newBitmap = scaleCenterCrop(newBitmap, imWidth, imHeight);
		int nbWidth = newBitmap.getWidth();
		int nbHeight = newBitmap.getHeight();
		Canvas canvas = new Canvas(newBitmap);
		canvas.drawColor(0xa0666666);
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(0xff2dacbc);
		paint.setStrokeWidth(7);
		canvas.drawRect(new Rect(0,0,nbWidth,nbHeight), paint);
		float size = nbWidth*0.4f;
		canvas.drawBitmap(tick, null, new RectF(nbWidth-size*1.1f,nbHeight-size*1.1f,nbWidth-size*0.1f,nbHeight-size*0.1f), null);
		return newBitmap;
	}
	/**
	 * Scales by the larger ratio so the image covers the whole target, centers it, and lets the
	 * excess fall outside the new bitmap. For a 100x50 source into 60x60: xScale 0.6, yScale 1.2,
	 * scale 1.2, scaled size 120x60, left -30, top 0, so 30 pixels are cut from each side.
	 */
	private static Bitmap scaleCenterCrop(Bitmap source, int newWidth, int newHeight) {
	    int sourceWidth = source.getWidth();
	    int sourceHeight = source.getHeight();

	    // Compute the scaling factors to fit the new height and width, respectively.
	    // To cover the final image, the final scaling will be the bigger of these two.
	    float xScale = (float) newWidth / sourceWidth;
	    float yScale = (float) newHeight / sourceHeight;
	    float scale = Math.max(xScale, yScale);

	    // Now get the size of the source bitmap when scaled
	    float scaledWidth = scale * sourceWidth;
	    float scaledHeight = scale * sourceHeight;

	    // Let's find out the upper left coordinates if the scaled bitmap
	    // should be centered in the new size give by the parameters
	    float left = (newWidth - scaledWidth) / 2;
	    float top = (newHeight - scaledHeight) / 2;

	    // The target rectangle for the new, scaled version of the source bitmap
	    RectF targetRect = new RectF(left, top, left + scaledWidth, top + scaledHeight);

	    // Finally, we create a new bitmap of the specified size and draw our new,
	    // scaled bitmap onto it.
	    Bitmap dest = Bitmap.createBitmap(newWidth, newHeight, source.getConfig());
	    Canvas canvas = new Canvas(dest);
	    canvas.drawBitmap(source, null, targetRect, null);

	    return dest;
	}
	/**
	 * Scales by the smaller ratio so the whole image fits, then centers it. For a 100x50 source
	 * into 60x60: scale 0.6, scaled size 60x30, top 15, so 15-pixel bands above and below keep the
	 * new bitmap's initial pixels.
	 */
	private static Bitmap scaleCenterInside(Bitmap source, int newWidth, int newHeight) {
	    int sourceWidth = source.getWidth();
	    int sourceHeight = source.getHeight();

	    // Compute the scaling factors to fit the new height and width, respectively.
	    // To fit inside the final image, the final scaling will be the smaller of these two.
	    float xScale = (float) newWidth / sourceWidth;
	    float yScale = (float) newHeight / sourceHeight;
	    float scale = Math.min(xScale, yScale);

	    // Now get the size of the source bitmap when scaled
	    float scaledWidth = scale * sourceWidth;
	    float scaledHeight = scale * sourceHeight;

	    // Let's find out the upper left coordinates if the scaled bitmap
	    // should be centered in the new size give by the parameters
	    float left = (newWidth - scaledWidth) / 2;
	    float top = (newHeight - scaledHeight) / 2;

	    // The target rectangle for the new, scaled version of the source bitmap
	    RectF targetRect = new RectF(left, top, left + scaledWidth, top + scaledHeight);

	    // Finally, we create a new bitmap of the specified size and draw our new,
	    // scaled bitmap onto it.
	    Bitmap dest = Bitmap.createBitmap(newWidth, newHeight, source.getConfig());
	    Canvas canvas = new Canvas(dest);
	    canvas.drawBitmap(source, null, targetRect, null);

	    return dest;
	}
	public BitmapWorkerTask getBitmapWorkerTask() {
		// Returns null both when no task was ever set and when the task has been garbage
		// collected, since only a weak reference is kept.
		return (mBitmapWorkerTaskReference != null) ? mBitmapWorkerTaskReference.get() : null;
	}
	public void setBitmapWorkerTask(WeakReference<BitmapWorkerTask> bitmapWorkerTask) {
		mBitmapWorkerTaskReference = bitmapWorkerTask;
	}
	/**
	 * Starts a BitmapWorkerTask for this cell only if BitmapWorkerTask.cancelPotentialWork returns
	 * true for the view. The weak reference is stored before execution so the view already points
	 * at the new task; arguments reach the task in the order id, pos, width, height, isSelect.
	 */
	public static void loadLocalBitmap(int id, int pos, int width, int height, int isSelect, LoaderImageView imageView, Context c, GridBitmapCache bitmapCache) {
		Log.v(TAG, "loadLocalBitmap "+pos);
		GridImageView mPhotoView = imageView.getImageView();
		if (BitmapWorkerTask.cancelPotentialWork(id, pos, width, height, isSelect ,mPhotoView)) {
		    final BitmapWorkerTask task = new BitmapWorkerTask(imageView, c, bitmapCache);
		    mPhotoView.setBitmapWorkerTask(new WeakReference<BitmapWorkerTask>(task));
		    // THREAD_POOL_EXECUTOR lets several cells load in parallel instead of queueing on
		    // AsyncTask's default serial executor.
		    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, id, pos, width, height, isSelect);
		}
	}
	public FacebookPhotoWorkerTask getFacebookPhotoWorkerTask() {
		return (mFacebookPhotoWorkerTaskReference != null) ? mFacebookPhotoWorkerTaskReference.get() : null;
	}
	public InstagramPhotoWorkerTask getInstagramPhotoWorkerTask() {
		return (mInstagramPhotoWorkerTaskReference != null) ? mInstagramPhotoWorkerTaskReference.get() : null;
	}
	public void setFacebookPhotoWorkerTask(WeakReference<FacebookPhotoWorkerTask> bitmapWorkerTask) {
		mFacebookPhotoWorkerTaskReference = bitmapWorkerTask;
	}
	public void setInstagramPhotoWorkerTask(WeakReference<InstagramPhotoWorkerTask> bitmapWorkerTask) {
		mInstagramPhotoWorkerTaskReference = bitmapWorkerTask;
	}
	/**
	 * Same pattern for Facebook photos, where id is used only by cancelPotentialWork. The task
	 * receives pos, width, height and isSelect both through setRequest and as execute arguments,
	 * and gets the progress dialog and totalPDF flag before it starts.
	 */
	public static void loadFbBitmap(String id, int pos, int width, int height, int isSelect, LoaderImageView imageView, Context c, FacebookBitmapCache bitmapCache, ProgressDialog progDialog, boolean totalPDF) {
		Log.v(TAG, "loadFbBitmap "+pos);
		if (FacebookPhotoWorkerTask.cancelPotentialWork(id, pos, width, height,isSelect, imageView.getImageView())) {
		    final FacebookPhotoWorkerTask task = new FacebookPhotoWorkerTask(imageView, c, bitmapCache);
		    imageView.getImageView().setFacebookPhotoWorkerTask(new WeakReference<FacebookPhotoWorkerTask>(task));
		    task.setProgDialog(progDialog, totalPDF);
		    task.setRequest(pos, width, height, isSelect);
		    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pos, width, height, isSelect);
		}
	}
	/**
	 * Instagram variant of the same pattern. Besides the progress dialog, the task gets the
	 * InstagramSession at construction and the ImageAdapter through setAdapter before execution.
	 */
	public static void loadInstaBitmap(String id, int pos, int width, int height, int isSelect, LoaderImageView imageView, Context c, InstagramBitmapCache bitmapCache, ProgressDialog progDialog, InstagramSession mInstagramSession, ImageAdapter ia) {
		Log.v(TAG, "loadInstaBitmap "+pos);
		if (InstagramPhotoWorkerTask.cancelPotentialWork(id, pos, width, height, isSelect, imageView.getImageView())) {
		    final InstagramPhotoWorkerTask task = new InstagramPhotoWorkerTask(imageView, c, bitmapCache, mInstagramSession);
		    imageView.getImageView().setInstagramPhotoWorkerTask(new WeakReference<InstagramPhotoWorkerTask>(task));
		    task.setProgDialog(progDialog);
		    task.setRequest(pos, width, height, isSelect);
		    task.setAdapter(ia);
		    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pos, width, height, isSelect);
		}
	}
}
