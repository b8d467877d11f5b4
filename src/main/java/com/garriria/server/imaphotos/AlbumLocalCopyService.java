/*
 * Copies the application's current order to a folder on external storage, shows its progress in a
 * notification, and then records the order in the database. onCreate reads the order from
 * ImaPhotosApplication and posts the start notification. onStartCommand checks storage, creates an
 * imaphotos folder and a subfolder named after the order id, and asks the media scanner to index
 * both. It then runs LocalCopyWorkerTask over the selected images, passing this service.
 * completedCopy saves database rows, broadcasts "finished" and stops the service. Storage or
 * folder errors show a system alert, broadcast "failed" and stop the service once the user
 * confirms. All notifications share one id, so each replaces the last.
 */
package com.garriria.server.imaphotos;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.WindowManager;

import com.garriria.imaphotos.DBHelper;
import com.garriria.imaphotos.ImaPhotosApplication;
import com.garriria.imaphotos.Order;
import com.garriria.imaphotos.R;
import com.garriria.imaphotos.SelectedImage;
import com.garriria.imaphotos.SelectedImageFacebook;
import com.garriria.imaphotos.SelectedImageLocal;
import com.garriria.mp.imaphotos.MyMediaScannerConnectionClient;

import java.io.File;

public class AlbumLocalCopyService extends Service {
	public static final String PARAM_MODE = "mode";

	private String TAG = "AlbumLocalCopyService";
	private ImaPhotosApplication app;
	private Order pedido;
	private NotificationManager nm;
	/**
	 * A string resource id used as the notification id. onDestroy cancels by this same id.
	 */
	private int notification_id = R.string.upload_notification;
	// Set once the copy completed: its notification then stays after the service stops.
	private boolean completed = false;
	
    // Flag indicating if we have external storage or not.
    private boolean externalStorageAvailable = false;
    /**
     * Both flags are recomputed by updateExternalStorageState on each start command; a read-only
     * mount sets only the first one.
     */
    private boolean externalStorageWriteable = false;
    
	@Override
	public void onCreate() {
        app = (ImaPhotosApplication) getApplication();
        // Without an application object, pedido stays null and onStartCommand copies nothing.
        if (app != null) 
        	pedido = app.getPedido(); 

        nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Posted before any order check, so it also appears when there is no order.
        showStartNotification();
	}	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

        super.onStartCommand(intent, flags, startId);
        // With no order nothing is copied, and START_NOT_STICKY asks the system not to recreate
        // the service if its process is killed.
        if (pedido != null) {
	
	        Log.i("LocalService", "Received start id " + startId + ": " + intent);
	
	        // Rechecked on every start, since the card may have been unmounted after an earlier
	        // command.
	        updateExternalStorageState();
	        if (externalStorageAvailable && externalStorageWriteable) {
	        	File rootDir = Environment.getExternalStorageDirectory();
		        Log.v(TAG,rootDir.toString());
		     	// Paths are built by string concatenation. For order id 42, the album folder is
		     	// <storage root>/imaphotos/42.
		     	File imaPhotosDir = new File (rootDir + "/imaphotos");
		     	File nomediaFile = new File (imaPhotosDir + "/.nomedia");
		     	File albumDir = new File (imaPhotosDir + "/" + pedido.getId());
		     	
		     	boolean createdIP = true;
		     	// Both flags start true, so a directory that already exists counts as created. For
		     	// the album folder, only a failed mkdir sets it to false.
		     	boolean createdA = true;
		     	
		     	if (!imaPhotosDir.exists()) imaPhotosDir.mkdir();
		     	
		     	if (!createdIP) {
		        	Log.v(TAG, "No puede crear dir para IP");
		        	showErrorDialog( getString(R.string.error_creacion_carpeta_imaphotos) );		     		
		     	} else {
			     	// Passes a null MIME type. The client starts the scan once the scanner
			     	// connects and disconnects when the scan completes.
			     	new MyMediaScannerConnectionClient(getApplicationContext(), imaPhotosDir, null);
			     	// mkdir runs only when the folder is absent, and works because its parent was
			     	// made just above. A false return shows the folder error and skips the copy.
			     	if (!albumDir.exists()) createdA=albumDir.mkdir();
			     	
			     	if (!createdA) {
			        	Log.v(TAG, "No puede crear dir para Album");
			        	showErrorDialog( getString(R.string.error_guardado_imagenes_carpeta) );			     		
			     	} else {
				     	new MyMediaScannerConnectionClient(getApplicationContext(), albumDir, null);
				 		// The task receives the target folder and this service, and gets the
				 		// application's selected image list as its execute argument.
				 		LocalCopyWorkerTask task = new LocalCopyWorkerTask(albumDir, this);
						task.execute(app.getSelectedList());		     		
			     	}
		     	}
	        	
	        } else {
	        	// Reached when the card is read-only or missing; the dialog stops the service when
	        	// OK is pressed.
	        	showErrorDialog( getString(R.string.error_guardado_imagenes_memoria) );
	        }
		    
	        // Also returned after an error dialog. If the process is killed, the system recreates
	        // the service, onCreate rereads the order, and the copy can run again.
	        return START_STICKY;
	        
        } else {
        	return START_NOT_STICKY;
        }
	}

    /**
     * A mounted card makes both flags true. A read-only mount makes it available but not writable.
     * Any other state makes both false.
     */
    private void updateExternalStorageState() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            externalStorageAvailable = externalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            externalStorageAvailable = true;
            externalStorageWriteable = false;
        } else {
            externalStorageAvailable = externalStorageWriteable = false;
        }
    }
    	
    public void completedCopy() {  	
    	// Takes one of two paths. If pedido.estaEnEstadoCopiaLocal(Order.E_COPIA_GUARDADA) holds,
    	// existing photo rows are updated, each found by order id and position. Otherwise the
    	// order is inserted with its copy total, plus one new photo row per image.
    	if (pedido.estaEnEstadoCopiaLocal(Order.E_COPIA_GUARDADA)){
    		// Actualización del número de copias de las imagenes.
    		for (SelectedImage img : pedido.getImages()) {
    			// Any image type: its row is the one at its position in the order (only images read
    			// back from the database carry a row id). Null entries are skipped.
    			if (img != null) {
    	    		DBHelper.UpdateFoto(this, DBHelper.GetIdFoto(this, pedido.getId(), img.getOrden()), img.getEstado(), pedido.getId(), img.getName(), img.getOrden(), img.getOrdenPortada(), img.getNumCopies(), img.getOrientation(), img.getCrop());
    			}
    		}
    	} else {
    		// Sums copies over Facebook ('f'), Instagram ('i') and local ('l') images.
    		// Example: local images with 2 and 3 copies plus a Facebook image with 1 give 6.
    		int cantCopies = 0;
    		for (SelectedImage img : pedido.getImages()) {
    			// The type letter must match the class: 'f' is cast to SelectedImageFacebook and
    			// 'l' to SelectedImageLocal, so a mismatch throws ClassCastException. Any other
    			// letter adds nothing.
    			if (img.getType()=='f') {
    				SelectedImageFacebook imgf = (SelectedImageFacebook) img;
    				cantCopies+=imgf.getNumCopies();
    			} else if (img.getType()=='l') {
    				SelectedImageLocal imgl = (SelectedImageLocal) img;
    				cantCopies+=imgl.getNumCopies();
    			} else if (img.getType()=='i') {
    				cantCopies+=img.getNumCopies();
    			}    				
    		}
    		// The photo-size id falls back to 0 when the application has none. The photo count is
    		// the full list size, including images whose type added no copies.
    		DBHelper.SavePedido(this, pedido.getId(), "", 0, pedido.getTipoProducto(), pedido.getProducto(), pedido.getPaquete(), cantCopies, pedido.getImages().size(), (app.getPhotoSize()!=null) ? app.getPhotoSize().getId() : 0, 0);
    		for (SelectedImage img : pedido.getImages()) {
    			DBHelper.SaveFoto(this, 0, pedido.getId(), img.getName(), img.getOrden(), img.getOrdenPortada(), img.getNumCopies(), img.getOrientation(), img.getCrop());
    		}
    	}
		// Listeners on this action get status finished here, and failed from showErrorDialog.
		Intent localIntent = new Intent("com.garriria.imaphotos.local_copy.BROADCAST")
				.putExtra("status","finished");
		LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
		Log.v(TAG, "file://"+Environment.getExternalStorageDirectory());
		showCompletedNotification();
		completed = true;
		this.stopSelf();
    }
    
    /**
     * Only swaps the notification text; it neither broadcasts nor stops the service. Because
     * completed stays false, onDestroy later removes this notification.
     */
    public void cancelledCopy() {
		showCancelledNotification();    	
    }
    
  	@SuppressLint("NewApi")
	public void showStartNotification() {
		CharSequence text = getText(R.string.local_copy_started);
		Notification.Builder notificationBuild = new Notification.Builder(this)
			.setContentTitle("imaPhotos")
			.setContentText(text)
			.setSmallIcon(R.drawable.ic_launcher)
			.setWhen(System.currentTimeMillis())
			;
		// build() exists only from Jelly Bean on, so older releases use getNotification(). The
		// @SuppressLint on each of the three notification methods covers these newer calls.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) 
			nm.notify(notification_id, notificationBuild.getNotification());
		else
			nm.notify(notification_id, notificationBuild.build());
	}
  	
  	@SuppressLint("NewApi")
	public void showCompletedNotification() {
		CharSequence text = getText(R.string.local_copy_completed);
		Notification.Builder notificationBuild = new Notification.Builder(this)
			.setContentTitle("imaPhotos")
			.setContentText(text)
			.setSmallIcon(R.drawable.ic_launcher)
			.setWhen(System.currentTimeMillis())
			;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) 
			nm.notify(notification_id, notificationBuild.getNotification());
		else
			nm.notify(notification_id, notificationBuild.build());
	} 
  	
  	@SuppressLint("NewApi")
	public void showCancelledNotification() {
		CharSequence text = getText(R.string.local_copy_cancelled);
		Notification.Builder notificationBuild = new Notification.Builder(this)
			.setContentTitle("imaPhotos")
			.setContentText(text)
			.setSmallIcon(R.drawable.ic_launcher)
			.setWhen(System.currentTimeMillis())
			;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) 
			nm.notify(notification_id, notificationBuild.getNotification());
		else
			nm.notify(notification_id, notificationBuild.build());
	} 

  	/**
  	 * A service has no activity window, so the dialog uses the system alert type, which needs the
  	 * SYSTEM_ALERT_WINDOW permission. Pressing OK stops the service.
  	 */
  	public void showCompletedDialog() {
		AlertDialog.Builder dialogBuild = new AlertDialog.Builder(this);
		dialogBuild.setTitle("imaPhotos");
		dialogBuild.setMessage("Las fotos se guardaron exitosamente.");
		dialogBuild.setPositiveButton(getString(R.string.main_OK), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				stopSelf();
			}
		});
		AlertDialog dialog = dialogBuild.create();
		dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		dialog.show();
  	}
  	
    /**
     * The failed broadcast is sent as soon as the dialog shows, while stopSelf waits until the
     * user presses OK.
     */
    public void showErrorDialog(String msg){
		AlertDialog.Builder dialogBuild = new AlertDialog.Builder(this);
		dialogBuild.setTitle("imaPhotos");
		dialogBuild.setMessage(msg);
		dialogBuild.setPositiveButton(getString(R.string.main_OK), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				stopSelf();
			}
		});
		AlertDialog dialog = dialogBuild.create();
		dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		dialog.show();

		Intent localIntent = new Intent("com.garriria.imaphotos.local_copy.BROADCAST")
							.putExtra("status","failed");
		LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }    
	
    /**
     * Class used for the client Binder.  Because we know this service always
     * runs in the same process as its clients, we don't need to deal with IPC.
     */
    public class LocalBinder extends Binder {
    	/**
    	 * Package-private, so only code in this package can reach the service through the binder.
    	 */
    	AlbumLocalCopyService getService() {
            // Return this instance of LocalService so clients can call public methods
            return AlbumLocalCopyService.this;
        }
    }
    	
	@Override
	public void onDestroy() {
		// A cancelled or interrupted copy loses its notification here.
		if (!completed) nm.cancel(notification_id);
		Log.v(TAG, "Completed. onDestroy.");
	}
	
	/**
	 * Runs only when code calls stopService on this service's own context. A stop coming from
	 * elsewhere skips the cancelled notification and goes straight to onDestroy.
	 */
	@Override
	public boolean stopService(Intent name) {
		cancelledCopy();
		return super.stopService(name);
	}  	
	
	@Override
	public IBinder onBind(Intent intent) {
		// mBinder is created together with the instance, so it is ready as soon as a client binds.
		return mBinder;
	}
	
	// This is the object that receives interactions from clients.
	private final IBinder mBinder = new LocalBinder();

}
