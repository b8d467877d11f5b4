package com.garriria.instagram.imaphotos;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.garriria.imaphotos.AcDatos;
import com.garriria.imaphotos.GridHolder;
import com.garriria.imaphotos.GridImageView;
import com.garriria.imaphotos.ImageAdapter;
import com.garriria.imaphotos.LoaderImageView;
import com.garriria.imaphotos.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Fetches the user's recent media, takes the standard-resolution URL at the given position and
 * shows it in one grid cell. The result is "" when no URL was found.
 */
public class InstagramPhotoWorkerTask extends AsyncTask<Integer, Void, String> {

	private InstagramSession mInstagramSession;
	private int mPosition;
	ArrayList<String> photoList;

	private int mWidth;
	private int mHeight;
	private int mSelected;

	private ImageLoader mImageLoader;
	// Adapter
	private ImageAdapter adapter;

	private String id;

	private Context context;
	/**
	 * Weak references let the cell views be collected if the grid drops them while the request is
	 * still running.
	 */
	private final WeakReference<LoaderImageView> loaderViewReference;
	private final WeakReference<ImageView> imageViewReference;
	private InstagramBitmapCache cache;

	private ProgressDialog progD;

	public InstagramPhotoWorkerTask(LoaderImageView loaderImageView, Context context, InstagramBitmapCache cache,
			InstagramSession instagramSession) {

		loaderViewReference = new WeakReference<LoaderImageView>(loaderImageView);
		imageViewReference = new WeakReference<ImageView>(loaderImageView.getImageView());
		this.context = context;
		mInstagramSession = instagramSession;
		this.cache = cache;
		// The image view must already carry a GridHolder tag when the task is constructed.
		id = ((GridHolder) loaderImageView.getImageView().getTag()).instagram_id;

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

	public void setProgDialog(ProgressDialog progD) {
		this.progD = progD;
	}

	/**
	 * Permite añadir el adapter que carga las imagenes
	 * 
	 * @param adapter
	 */
	public void setAdapter(ImageAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	protected String doInBackground(Integer... request) {
		// Expects position, width, height and a selected flag in that order, with 1 meaning
		// selected. Fewer values throw ArrayIndexOutOfBoundsException before the try block.
		mPosition = request[0];
		mWidth = request[1];
		mHeight = request[2];
		mSelected = request[3];
		String url = "";
		JSONObject obj;
		JSONArray data;
		JSONTokener tokener;

		try {

			List<NameValuePair> params = new ArrayList<NameValuePair>(1);
			InstagramRequest requestInstagram = new InstagramRequest(mInstagramSession.getAccessToken());
			// The whole recent-media list is requested on every call, and the position indexes
			// into it.
			String result = requestInstagram.createRequest("GET", "/users/self/media/recent/", params);

			if (!result.equals("")) {

				tokener = new JSONTokener(result);
				obj = (JSONObject) tokener.nextValue();
				data = obj.getJSONArray("data");
				int length = data.length();
				// A position past the end of the returned list leaves the URL empty, which
				// onPostExecute treats as nothing to show.
				if (length > 0 && mPosition < length) {
					JSONObject object = data.getJSONObject(mPosition);
					// Saca la imagen standard
					JSONObject images = object.getJSONObject("images");
					JSONObject standard = images.getJSONObject("standard_resolution");
					url = standard.getString("url");

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			AcDatos gSender = new AcDatos();
			gSender.sendError(e.toString());
		}
		return url;
	}

	@Override
	protected void onPostExecute(final String url) {

		// With no URL, the spinner stops and the progress dialog closes, and the image is left
		// unchanged.
		if (url == null || url.isEmpty()) {
			LoaderImageView loaderImageView = loaderViewReference.get();
			if (loaderImageView != null) {
				loaderImageView.ready();
			}
			if (progD != null) {
				progD.cancel();
			}
			return;
		}

		if (loaderViewReference != null && imageViewReference != null) {
			final ImageView imageView = imageViewReference.get();
			final LoaderImageView loaderImageView = loaderViewReference.get();

			if (imageView != null && loaderImageView != null) {

				// Shows the Instagram icon while loading, on an empty URI and on failure. Images
				// are cached in memory only, never on disk.
				DisplayImageOptions options = new DisplayImageOptions.Builder()
						.showImageOnLoading(R.drawable.instagram_icon).showImageForEmptyUri(R.drawable.instagram_icon)
						.showImageOnFail(R.drawable.instagram_icon).cacheInMemory(true).cacheOnDisc(false)
						.considerExifParams(true).build();

				ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(context)
						.writeDebugLogs().defaultDisplayImageOptions(options).build();

				// Get singleton instance of ImageLoader
				mImageLoader = ImageLoader.getInstance();
				// Initiate ImageLoader with the configuration
				mImageLoader.init(configuration);

				// Load and display image asynchronously
				ImageLoadingListener imageListener = new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						Log.v("WORKER TASK", "Failed load image ==> " + mPosition);
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						Bitmap bmp = null;

						// Caching under the URL lets a later task for the same URL skip the
						// download.
						if (cache != null)
							if (cache.getBitmapFromCache(url) == null)
								cache.addBitmapToMemoryCache(url, loadedImage);
						// Selected cells show the bitmap built by GridImageView instead of the raw
						// download.
						if (1 == mSelected)
							bmp = GridImageView.getSelectedInstaBitmapToSet(mPosition, id, context, cache, mWidth,
									mHeight, url, loadedImage);
						else
							bmp = loadedImage;

						if (bmp != null)
							imageView.setImageBitmap(bmp);
						if (loaderImageView != null)
							loaderImageView.ready();

						if (progD != null) {
							progD.cancel();
						}

					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
						Log.v("WORKER TASK", "Cancel load image ==> " + mPosition);
					}
				};

				// A download starts when there is no cache or it has no entry for the URL. On a
				// hit the bitmap is drawn at once, and a selected cell's helper gets null instead
				// of a downloaded bitmap.
				if (cache == null || cache.getBitmapFromCache(url) == null) {
					mImageLoader.loadImage(url, imageListener);

				} else {

					Bitmap bmp = null;
					if (1 == mSelected)
						bmp = GridImageView.getSelectedInstaBitmapToSet(mPosition, id, context, cache, mWidth,
								mHeight, url, null);
					else
						bmp = cache.getBitmapFromCache(url);

					if (bmp != null)
						imageView.setImageBitmap(bmp);
					if (loaderImageView != null)
						loaderImageView.ready();
					if (progD != null) {
						progD.cancel();
					}

				}
			}
		}
	}

	/**
	 * Estudia si tiene que cancelar la descarga de la imagen porque ya no la
	 * necesita.
	 * 
	 * @param id
	 * @param position
	 * @param width
	 * @param height
	 * @param selected
	 * @param imageView
	 * @return
	 */
	public static boolean cancelPotentialWork(String id, int position, int width, int height, int selected,
			GridImageView imageView) {
		final InstagramPhotoWorkerTask bitmapWorkerTask = getInstagramPhotoWorkerTask(imageView);

		if (bitmapWorkerTask != null) {
			// If the id, position, size or selection differ, the running task is for other
			// content: it is cancelled, and the caller starts a new one even if it had finished.
			if (selected != bitmapWorkerTask.mSelected || !id.equals(bitmapWorkerTask.id)
					|| position != bitmapWorkerTask.mPosition || width != bitmapWorkerTask.mWidth
					|| height != bitmapWorkerTask.mHeight) {
				bitmapWorkerTask.cancel(true);
			} else {
				// bitmapData is same as we're currently fetching
				return false;
			}
		}

		// No task is attached to the view, so the caller may start one.
		return true;
	}

	/**
	 * Sacar la descarga de la imagen con la que haya que trabajar.
	 * 
	 * @param imageView
	 * @return
	 */
	public static InstagramPhotoWorkerTask getInstagramPhotoWorkerTask(GridImageView imageView) {
		// A null view has no task.
		if (imageView != null) {
			return imageView.getInstagramPhotoWorkerTask();
		}

		return null;
	}

}
