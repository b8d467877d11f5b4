package com.garriria.imaphotos;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Hilo segundario que arma la miniatura de una foto del teléfono y la asigna a su ImageView.
 */
public class BitmapWorkerTask extends AsyncTask<Integer, Void, Bitmap> {

	private final WeakReference<LoaderImageView> loaderViewReference;
	private final WeakReference<ImageView> imageViewReference;
	private Context context;
	private GridBitmapCache cache;
	private int mId;
	private int mPosition;
	private int mWidth;
	private int mHeight;
	private int mSelected;
	String TAG = "BitmapWorkerTask";

	public BitmapWorkerTask(LoaderImageView v, Context c, GridBitmapCache bc) {
		loaderViewReference = new WeakReference<LoaderImageView>(v);
		imageViewReference = new WeakReference<ImageView>(v.getImageView());
		context = c;
		cache = bc;
	}

	/**
	 * Recibe id, posición, ancho, alto y seleccionada (1) en ese orden.
	 */
	protected Bitmap doInBackground(Integer... params) {
		mId = params[0];
		mPosition = params[1];
		mWidth = params[2];
		mHeight = params[3];
		mSelected = params[4];

		// La miniatura sin marca queda en el caché por posición, como la busca getBitmapToSet.
		Bitmap bitmap = GridImageView.getBitmapToSet(mPosition, mId, context, cache, mWidth, mHeight);
		if (bitmap != null && cache != null) cache.addBitmapToMemoryCache(mPosition, bitmap);
		if (isCancelled()) return null;

		return (1 == mSelected) ?
				GridImageView.getSelectedBitmapToSet(mPosition, mId, context, cache, mWidth, mHeight) :
				bitmap;
	}

	protected void onPostExecute(Bitmap result) {
		ImageView imageView = imageViewReference.get();
		LoaderImageView loaderView = loaderViewReference.get();
		if (imageView != null && loaderView != null && result != null) {
			imageView.setImageBitmap(result);
			loaderView.ready();
		}
	}

	/**
	 * Devuelve true cuando hay que empezar una tarea nueva. Un cambio de id, posición, tamaño o
	 * selección cancela la tarea en curso.
	 */
	public static boolean cancelPotentialWork(int id, int newPosition, int newWidth, int newHeight, int selected, GridImageView imageView) {
		boolean cancel = true;
		BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
		if (bitmapWorkerTask != null) {
			if (selected != bitmapWorkerTask.mSelected ||
				id != bitmapWorkerTask.mId ||
				newPosition != bitmapWorkerTask.mPosition ||
				newWidth != bitmapWorkerTask.mWidth ||
				newHeight != bitmapWorkerTask.mHeight) bitmapWorkerTask.cancel(true);
			else cancel = false;
		}
		return cancel;
	}

	public static BitmapWorkerTask getBitmapWorkerTask(GridImageView gridImageView) {
		return (gridImageView != null) ? gridImageView.getBitmapWorkerTask() : null;
	}
}
