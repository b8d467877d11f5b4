/*
 * Runs one configuration refresh each time the service is started. onCreate caches the application
 * object, then onStartCommand either launches a GetConfigWorkerTask or, when there is no
 * connection, shows a warning dialog. The service passes itself to the task as its context, so the
 * task's completion arrives in callbackGetConfig, which stops the service. Pressing Ok on the
 * dialog stops it too.
 */
package com.garriria.server.imaphotos;

import android.app.AlertDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;
import android.view.WindowManager;

import com.garriria.imaphotos.ImaPhotosApplication;

@SuppressWarnings("ALL")
public class GetConfigService extends Service implements GetConfigInterface{

    /**
     * Set in onCreate and read by onStartCommand, so it relies on the system calling onCreate
     * before any start command.
     */
    private ImaPhotosApplication app;
    private final IBinder mBinder = new LocalBinder();

    private String TAG = "GetConfigService";

    //BINDER
    public class LocalBinder extends Binder {
        GetConfigService getService() {
            // Return this instance of the service so clients can call public methods
            return GetConfigService.this;
        }
    }

    @Override
    public void onCreate() {
        app = (ImaPhotosApplication) getApplication();
        Log.v(TAG, "create service");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        if(app.hasInternetConn()) {
            GetConfigWorkerTask task = new GetConfigWorkerTask(this, app);
            // execute() queues the task on AsyncTask's serial executor, so it waits behind other
            // tasks started the same way.
            task.execute();
        }else{
            showErrorDialog();
        }
        // START_STICKY asks the system to recreate the service after it is killed; the intent
        // parameter is not read here.
        return START_STICKY;
    }

    @Override
    public void callbackGetConfig(){
        this.stopSelf();
    }

    public void showErrorDialog(){
        AlertDialog.Builder dialogBuild = new AlertDialog.Builder(this);
        dialogBuild.setTitle("Imaphotos");
        dialogBuild.setMessage("No cuenta con una conexi\u00f3n a Internet.\nPuede que algunos servicios no funcionen correctamente.");
        dialogBuild.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                stopSelf();
            }
        });
        AlertDialog alert = dialogBuild.create();
        // A Service has no activity window, so the dialog needs a system alert window type, and
        // that requires the overlay permission.
        alert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        alert.show();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
