/*
 * Sends an error report to the server's log endpoint on a background thread and tells the calling
 * Context whether it failed. The JSON body holds the order's external id, the device's ANDROID_ID,
 * and the mail and error text from the first LogHolder passed. Only a 200 status counts as
 * success, and any exception, caught broadly, also marks failure. onPostExecute passes that flag
 * to the Context, which must implement SendErrorInterface.
 */
package com.garriria.server.imaphotos;

import android.content.Context;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Log;

import com.garriria.imaphotos.DBHelper;
import com.garriria.imaphotos.LogHolder;
import com.garriria.imaphotos.Order;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONStringer;

public class SendErrorWorkerTask extends AsyncTask<LogHolder, Void, Void> {
	public static String TAG = "UploadErrorWorkerTask";
	
	private Context context;
	/**
	 * Written on the background thread and read in onPostExecute, which AsyncTask runs after
	 * doInBackground returns.
	 */
	private boolean errorExist = false;
	public static final int TIMEOUT = 30000;
	
	public SendErrorWorkerTask(Context c){
		context = c;
	}
	
	@Override
	protected Void doInBackground(LogHolder... params) {
		LogHolder lh = params[0];
		String clientId = "";
		try {
			try {
				// A NullPointerException here, such as one from a null context, is swallowed and
				// leaves clientId as the empty string.
				clientId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			} catch(NullPointerException ne) {}
			
			HttpClient httpclient = CreateHttpClient();
		    HttpPost httppost = new HttpPost("http://api.example/api/logAPI/PostError");
		    
		    httppost.addHeader("accept", "application/json");
			httppost.addHeader("content-type", "application/json");
			
			// Stays -1 when the order lookup yields null, because getIdExterno then throws a
			// NullPointerException that is caught; the report is still sent.
			int idExterno = -1;
			try {
				Order pedido = DBHelper.GetPedido(context, lh.pedidoId);
				idExterno = pedido.getIdExterno();
			} catch(NullPointerException ne) {}
			
			JSONStringer jStringer = new JSONStringer().object()
					.key("PedidoId").value(idExterno)
					.key("ClientId").value(clientId)
					.key("Mail").value(lh.mail)
					.key("Error").value(lh.error)
					.endObject();

			httppost.setEntity(new StringEntity(jStringer.toString(), "UTF-8"));
			
			Log.v(TAG, "httppost "+httppost.toString());
		     
		    // Execute HTTP Post Request
		    HttpResponse response = httpclient.execute(httppost);
		    
		    Log.v(TAG, "httpresponse "+response.toString());
		    
		    // Any other status, e.g. 201 or 500, counts as a failure.
		    if(response.getStatusLine().getStatusCode() == 200) // Llamada exitosa
				errorExist = false;
			else
				errorExist = true;
			httpclient.getConnectionManager().shutdown();
		} catch (Exception e) {
		    Log.v(TAG, e.toString());
		    
		    errorExist = true;
		}
	    
		return null;
	}	
	
	/**
	 * Configuro el HttpClient con el timeout de conexión y transferencia de datos
	 */
	private static DefaultHttpClient CreateHttpClient(){
	    // Set client timeout
	    HttpParams httpParameters = new BasicHttpParams();
	    HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT);
	    HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT);

	    // Create an HttpClient with the HttpParams
	    DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
	    
	    return httpclient;
	}
	
	@Override
	protected void onPostExecute(Void v) {
		if(context != null)
			((SendErrorInterface) context).callbackSendError(errorExist);
	}
}
