/*
 * Uploads the photos of locally stored orders to a web API as a background IntentService.
 * onHandleIntent picks either one order, named by the album id extra, or every stored order. It
 * checks storage, Wi-Fi and the album folder, then hands each order to doInBackground. That method
 * posts each photo as a multipart request, retrying with growing pauses, and records each success
 * through DBHelper. Progress, completion and cancellation all share one notification id, and a
 * local broadcast tells listeners when an order finishes or the service is stopped.
 */
package com.garriria.server.imaphotos;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.WindowManager;

import com.garriria.imaphotos.AcDatos;
import com.garriria.imaphotos.DBHelper;
import com.garriria.imaphotos.ImaPhotosApplication;
import com.garriria.imaphotos.Order;
import com.garriria.imaphotos.R;
import com.garriria.imaphotos.SelectedImage;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONStringer;

public class UploadPhotosService extends IntentService {
	
	private NotificationManager nm;	
    /**
     * Upper bound on attempts per photo; with the pauses in ProcessException, five failures cost
     * 10+20+30+40+50 = 150 seconds of sleeping.
     */
    private static final int MAXTRIES = 5;
    private final IBinder mBinder = new LocalBinder();  
    private String TAG = "UploadPhotosService";
    /**
     * Both flags are rewritten by updateExternalStorageState before each order is processed, and
     * read right after in onHandleIntent.
     */
    private boolean externalStorageAvailable = false;
    private boolean externalStorageWriteable = false;
    /**
     * A single id is reused for progress, completed and cancelled notifications, so each one
     * replaces the previous one rather than stacking.
     */
    private int notification_id = R.string.upload_notification;

	/**
	 * Used as both the connect timeout and the socket read timeout: 2 * 60 * 1000 = 120000 ms.
	 */
	private static final int SOTIMEOUT = 2 * 60 * 1000;//2 minutes

	public static final String PARAM_ALBUM_ID = "album_id";
	
	public UploadPhotosService() {		
		super("UploadPhotosService");
	}

	@Override
	public void onCreate() {		
		super.onCreate();
		// Fetched here so nm is ready before any notification method runs on the worker thread.
		nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	@Override
	public void onDestroy() {
		Log.v(TAG, "Completed. onDestroy.");		
		super.onDestroy();
	}
	
	@Override
	public boolean stopService(Intent name) {
		// Sends the refresh broadcast before delegating, so listeners hear about the stop even
		// when no upload finished.
		notifyAcPedidos();
		return super.stopService(name);
	}
	
    /**
     * Lets a component in the same process bind and get this service object directly through
     * getService.
     */
    public class LocalBinder extends Binder {
    	UploadPhotosService getService() {
            return UploadPhotosService.this;
        }
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
    	
    @Override
    protected void onHandleIntent(Intent intent) {
		String album_id = intent.getStringExtra(PARAM_ALBUM_ID);
    	
		List<Order> orders;
		// With an album id, only that order is handled, and it first gets a chance to move from
		// state 1 to paid; without one, every stored order is scanned.
		if (album_id != null) {
			orders = new ArrayList<Order>(); 
			Order pedido = DBHelper.GetPedido(this, album_id);
			setPayingStatus(pedido);
			orders.add(pedido);
		}
		else {
			orders = DBHelper.GetPedidos(this);
		}
    	
    	for(Order order : orders) {
    		
    		// Orders that report they cannot upload are skipped silently, with no dialog or
    		// notification.
    		if (!order.canUpload()) {
    			continue;
    		}
    		
   			updateExternalStorageState();
    		// A read-only mount also lands here, because writeable must be true as well.
    		if (!externalStorageAvailable || !externalStorageWriteable) {
    			showErrorDialog(order);
    			continue;
    		}
    		
    		// Losing Wi-Fi stops the whole run, not just this order; the remaining orders wait for
    		// the next intent.
    		if (!this.hayWifi()) {
    			break;
    		}
    		
    		File albumDir = order.getAlbumDir();
    		
    		if (!albumDir.exists()) {
    			showErrorDialog(order);
    			continue;
    		}
    		
    		doInBackground(order);
    	}
    }
    
	/**
	 * Only acts when the order is in state 1. It posts {"IDPedido": server id, "Estado": 2} and
	 * copies state 2 into the local database only after an HTTP 200. Any other status or any
	 * exception leaves the order in state 1, and exceptions are reported through AcDatos.
	 */
	private void setPayingStatus(Order pedido) {
		if (pedido.estaEnEstado(1)) {
			try
			{
				//******************************************
				//update the status of the pedido to 2: Paid
				//******************************************
				HttpClient httpClient = CreateHttpClient();
				HttpPost httppost = new HttpPost("http://upload-service.example/api/PedidosAPI/UpdatePedido");
				httppost.addHeader("content-type", "application/json");
	
				JSONStringer jStringer = 
				 new JSONStringer()
				.object()
					.key("IDPedido").value((long)pedido.getIdExterno()) //get the server pedido id
					.key("Estado").value(2)
				.endObject();
				
				StringEntity entity = new StringEntity(jStringer.toString(), "UTF-8");
				httppost.setEntity(entity);
				Log.v(TAG, "httppost " + httppost.toString());
				
				HttpResponse httpResponse;
				httpResponse = httpClient.execute(httppost);
				
				Log.v(TAG, "httpresponse " + httpResponse.toString());
				// The status line is already held in httpResponse, so the connection can be
				// released before the code is checked.
				httpClient.getConnectionManager().shutdown();
				
				if (httpResponse.getStatusLine().getStatusCode() == 200)
				{
					pedido.setEstado(2); //paid
					DBHelper.UpdatePedido(this, pedido.getId(), pedido.getEstado());
				}
			}
			catch (Exception ex) { 
				AcDatos ac = new AcDatos();
				ac.sendError(ex.toString());
			}
		}
	}
    
	/**
	 * Builds the "uploading order X, photo Y of Z" text and adds a retry suffix only when attempt
	 * > 0, so the first try (attempt 0) shows no suffix. The percent is rounded onto a 0–100 bar,
	 * so 42.6 shows as 43.
	 */
	@SuppressLint("NewApi")
	public void updateNotification(int idpedido, int orden, int cantFotos, int attempt, float percent) {
		CharSequence text = MessageFormat.format(this.getString(R.string.subiendo_pedido_X_foto_Y_de_Z), idpedido, orden, cantFotos);
		if (attempt > 0)
			text = MessageFormat.format(this.getString(R.string.X_reintento_Y), text, attempt);
		
		Notification.Builder notificationBuild =
			new Notification.Builder(this)
   			.setContentTitle(this.getString(R.string.imaPhotos))
   			.setContentText(text)
   			.setSmallIcon(R.drawable.ic_launcher)
   			.setProgress(100, Math.round(percent), false)
   			.setWhen(System.currentTimeMillis());
		
		// Notification.Builder.build() only exists from API 16 (Jelly Bean); older releases need
		// getNotification().
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {					
			nm.notify(this.notification_id, notificationBuild.getNotification());
		}
		else
		{
			nm.notify(this.notification_id, notificationBuild.build());
		}	
	}

	private void updateExternalStorageState() {
	    String state = Environment.getExternalStorageState();
	    // MEDIA_MOUNTED means readable and writable; MEDIA_MOUNTED_READ_ONLY sets only the
	    // available flag; any other state clears both.
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        externalStorageAvailable = externalStorageWriteable = true;
	    } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
	    	externalStorageAvailable = true;
	        externalStorageWriteable = false;
	    } else {
	        externalStorageAvailable = externalStorageWriteable = false;
	    }       
	}

	private void completedUpload(Order order) {
    	notifyAcPedidos();
    	showCompletedNotification(order);
	}

	private void cancelledUpload(Order order) {
    	notifyAcPedidos();
    	showCancelledNotification(order);
	}


	/**
	 * A local broadcast reaches only receivers in this app's process that are registered for this
	 * action.
	 */
	private void notifyAcPedidos() {
    	//notify AcPedidos
		Intent localIntent = new Intent("com.garriria.imaphotos.upload.BROADCAST");
    	LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
	}

	@SuppressLint("NewApi")
	private void showCompletedNotification(Order order) {

		CharSequence text = MessageFormat.format(this.getString(R.string.upload_pedido_X_completed), order.getIdExterno());
		
		Notification.Builder notificationBuild =			
				new Notification.Builder(this)
    			.setContentTitle(this.getString(R.string.imaPhotos))
    			.setContentText(text)
    			.setSmallIcon(R.drawable.ic_launcher)
    			.setWhen(System.currentTimeMillis());
    	
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {					
			nm.notify(this.notification_id, notificationBuild.getNotification());
		}
		else
		{
			nm.notify(this.notification_id, notificationBuild.build());
		}	
	}
	
	@SuppressLint("NewApi")
	private void showCancelledNotification(Order order) {

		CharSequence text = MessageFormat.format(this.getString(R.string.upload_pedido_X_cancelled), order.getIdExterno());
		
		Notification.Builder notificationBuild =			
				new Notification.Builder(this)
    			.setContentTitle(this.getString(R.string.imaPhotos))
    			.setContentText(text)
    			.setSmallIcon(R.drawable.ic_launcher)
    			.setWhen(System.currentTimeMillis());
    	
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {					
			nm.notify(this.notification_id, notificationBuild.getNotification());
		}
		else
		{
			nm.notify(this.notification_id, notificationBuild.build());
		}
	}
	
	/**
	 * The service has no activity window, so the dialog is raised as a system alert window type.
	 * Showing it does not pause onHandleIntent, which moves on to the next order. Pressing OK
	 * dismisses the dialog and asks the service to stop.
	 */
	private void showErrorDialog(Order order) {
		
		CharSequence text = MessageFormat.format(this.getString(R.string.error_acceder_imagen_pedido_X_subida_cancelada), order.getIdExterno());
		AlertDialog.Builder dialogBuild = new AlertDialog.Builder(this);
		dialogBuild.setTitle(this.getString(R.string.imaPhotos));
		dialogBuild.setMessage(text);
		dialogBuild.setPositiveButton(R.string.main_OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				stopSelf();
			}
		});
		AlertDialog alertDlg = dialogBuild.create();
		alertDlg.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		alertDlg.show();
	}
	
	/**
	 * Marks the order as uploading (4) before sending anything. An order that ends cancelled keeps
	 * state 4 in the database, because only the completed branch writes 5.
	 */
	private void doInBackground(Order pedido) {
    	
    	DBHelper.UpdatePedido(this, pedido.getId(), 4);//uploading
    	
	    for (SelectedImage img : pedido.getImages()) {
	    	
	    	// Wi-Fi is checked again before every photo, so a dropped connection ends this order
	    	// partway through and leads to the cancelled branch, unless areAllUp still reports
	    	// every photo uploaded.
	    	if (!this.hayWifi()) {
	    		break;
	    	}
	    	
			boolean up = false;
			File albumDir = pedido.getAlbumDir();
			File f = new File(albumDir, img.getName());
			// Photos already marked uploaded are skipped, so a rerun of an interrupted order
			// resumes at the first unsent photo; a missing file is also skipped without any retry.
			if (f.exists() && !img.estaSubida()) {
				AcDatos envPed = new AcDatos();
				envPed.sendError("Enviando foto "+f.getName());
					
				int maxTries = MAXTRIES;
				int tries = 0;
				while (!up && tries < maxTries) {
					try
					{
						// A fresh client, entity and callback are built on each attempt, and the
						// attempt number goes into the callback so the notification can show the
						// retry count.
						DefaultHttpClient httpClient = CreateHttpClient();
						MultipartEntityBuilder multipartEntityBuilder = CreateMultipartEntityBuilder(pedido, f, img);
						PhotoUploadProgressCallback callback = new PhotoUploadProgressCallback(this, pedido.getIdExterno(), img.getOrden(), pedido.getCantFotos(), tries);
						HttpPost httppost = CreateHttpPost(multipartEntityBuilder, callback);
						
						HttpResponse httpResponse;
						httpResponse = httpClient.execute(httppost);
						
						int statusCode = httpResponse.getStatusLine().getStatusCode();
						httpClient.getConnectionManager().shutdown();
						
						Log.v(TAG, "httpresponse: " + httpResponse.toString() + "code: " + statusCode);
						
						// Only 200 counts as success. The photo's state is set to 1 in memory,
						// which areAllUp can see, and persisted through DBHelper; any other code
						// uses up one try, the same as an exception.
						if (statusCode == 200)
						{
							up = true;
							img.setEstado(1);
							DBHelper.UpdateFotoUploadStatus(this, pedido.getId(), img.getName());
						}
						else
						{
							up = false;
							tries = ProcessException(tries, null);
						}
					}
					catch (Exception ex) { 
						up = false;
						tries = ProcessException(tries, ex);
						AcDatos ac = new AcDatos();
						ac.sendError(ex.toString());
					}
				}				
			}	
	    }
	    
	    // The final state depends on areAllUp over the in-memory images, so photos uploaded in
	    // earlier runs must already be loaded as uploaded.
	    if (pedido.areAllUp()) {
	    	DBHelper.UpdatePedido(this, pedido.getId(), 5);//uploaded
	    	completedUpload(pedido);
	    }
	    else {
	    	cancelledUpload(pedido);
	    }
	}

	private boolean hayWifi() {
		return ((ImaPhotosApplication)this.getApplication()).hasWiFiConn() == true;
	}

	/**
	 * The built multipart entity is wrapped together with the callback in
	 * ProgressHttpEntityWrapper, so sending the request goes through that wrapper.
	 */
	private HttpPost CreateHttpPost(MultipartEntityBuilder multipartEntityBuilder, PhotoUploadProgressCallback callback) {
		
		HttpPost httppost = new HttpPost("http://upload-service.example/api/UploadAPI/PostFormData");
		ProgressHttpEntityWrapper entity;
				
		httppost.addHeader("Connection", "Keep-Alive");
		entity = new ProgressHttpEntityWrapper(multipartEntityBuilder.build(), callback);
		httppost.setEntity(entity);
		return httppost;
	}


	/**
	 * Product type 1 sends the book and cover positions and "0" copies; type 2 sends only the copy
	 * count. For example, type 2 with 3 copies yields OrdenLibro "0", OrdenPortada "0" and
	 * NumCopias "3". Any other type sends "0" for all three. The device's ANDROID_ID goes out as
	 * ClientID.
	 */
	private MultipartEntityBuilder CreateMultipartEntityBuilder(Order pedido, File file, SelectedImage img) throws IOException {
		 
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		 
		builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

		String android_id = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
		builder.addTextBody("ClientID", android_id);
		builder.addTextBody("IDPedido", ""+pedido.getIdExterno(), ContentType.TEXT_PLAIN);
		builder.addTextBody("OrdenLibro", pedido.getTipoProducto() == 1 ? ""+img.getOrden() : "0", ContentType.TEXT_PLAIN);
		builder.addTextBody("OrdenPortada", pedido.getTipoProducto() == 1 ? ""+img.getOrdenPortada() : "0", ContentType.TEXT_PLAIN);
		builder.addTextBody("NumCopias", pedido.getTipoProducto() == 2 ? ""+img.getNumCopies() : "0", ContentType.TEXT_PLAIN);
		builder.addTextBody("NombreFoto", img.getName(), ContentType.TEXT_PLAIN);
		builder.addTextBody("Orientacion", ""+img.getOrientation(), ContentType.TEXT_PLAIN);
		builder.addTextBody("Crop", ""+img.getCrop(), ContentType.TEXT_PLAIN);
	     
		// The photo is always labelled image/jpeg, whatever the file holds, and keeps its on-disk
		// file name.
		builder.addBinaryBody("fileContents", file, ContentType.create("image/jpeg"), file.getName());
		 
		return builder;
	}

	private DefaultHttpClient CreateHttpClient() {
		
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, SOTIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, SOTIMEOUT);
		DefaultHttpClient httpclient = new DefaultHttpClient(httpParams);
		return httpclient;
	}

	/**
	 * Increments the count and then sleeps tries × 10 s, so the sleep also follows the final
	 * failed attempt before the while loop sees tries == MAXTRIES and stops. An interrupted sleep
	 * is logged and reported, and the incremented count is still returned.
	 */
	private int ProcessException(int tries, Exception ex) {
		if (ex != null)
			Log.v(TAG, ex.getClass().getSimpleName() + ": " + ex.toString());
		tries++;			
		Log.v(TAG, "httpresponse: retry number: " + tries);
		// back off 10 seconds per attempt before retrying
		try { Thread.sleep(tries*10*1000);} catch (Exception e) { 
			Log.v(TAG, "httpresponse: " + e.toString());
			AcDatos acd = new AcDatos();
			acd.sendError(e.toString());
		}
		return tries;
	}

}
