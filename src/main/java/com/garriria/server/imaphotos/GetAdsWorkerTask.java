/*
 * Fetches one image over HTTP in the background. The client is built per call with both timeouts
 * set. The body is decoded only when the status is 200 and an entity is present, and exceptions
 * are logged instead of thrown, so the result is either a decoded Bitmap or null.
 */
package com.garriria.server.imaphotos;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Descarga la imagen de publicidad de la URL dada. Al terminar despierta a quien espera sobre
 * la tarea (AcSplashScreen) y siempre llama al callback, con null si no hay publicidad.
 */
public class GetAdsWorkerTask extends AsyncTask<String, Integer, Bitmap> {
	private String TAG = "GetAdsWorkerTask";
	public static final int TIMEOUT = 3000;

	private GetAdsInterface callback;

	public GetAdsWorkerTask(GetAdsInterface callback){
		this.callback = callback;
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		Bitmap ad = null;
		try {
			HttpParams httpParameters = new BasicHttpParams();
			// TIMEOUT is 3000 ms, used for the connection and for each socket read, so a stalled
			// server cannot hold the waiting thread indefinitely.
			HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT);
			HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT);
			HttpClient httpclient = new DefaultHttpClient(httpParameters);
			HttpResponse response = httpclient.execute(new HttpGet(params[0]));
			HttpEntity entity = response.getEntity();
			if(response.getStatusLine().getStatusCode() == 200 && entity != null){
				byte[] data = EntityUtils.toByteArray(entity);
				// decodeByteArray returns null for bytes that are not an image, so a 200 response
				// with other content also yields no ad.
				ad = BitmapFactory.decodeByteArray(data, 0, data.length);
			}
			httpclient.getConnectionManager().shutdown();
		} catch (Exception e) {
			Log.v(TAG, e.toString());
		}
		// notifyAll needs the task's own monitor, hence the synchronized block. It runs after the
		// try, so a waiter wakes even when the download failed.
		synchronized (this) {
			notifyAll();
		}
		return ad;
	}

	@Override
	protected void onPostExecute(Bitmap ad) {
		callback.callbackGetAds(ad);
	}
}
