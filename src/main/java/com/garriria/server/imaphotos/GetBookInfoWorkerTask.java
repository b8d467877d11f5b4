/*
 * Fetches configuration JSON on a background thread, stores its page count and price in the
 * ImaPhotosApplication, and then notifies the launching context. doInBackground uses 30-second
 * connect and read timeouts and parses the first line of the reply. For each missing field it
 * writes a fallback (30 pages, price 0) and resets the last-request time to 0. onPostExecute runs
 * the callback whether or not the request succeeded, casting the context to GetBookInfoInterface,
 * so the context must implement it.
 */
package com.garriria.server.imaphotos;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.garriria.imaphotos.AcDatos;
import com.garriria.imaphotos.ImaPhotosApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GetBookInfoWorkerTask extends AsyncTask<String, Void, Void> {
	String TAG = "GetConfigWorkerTask";
	private Context context;
	private ImaPhotosApplication app;
	
	public GetBookInfoWorkerTask(Context context, ImaPhotosApplication app) {
		this.context = context;
		this.app = app;
	}


	@Override
	protected Void doInBackground(String... params) {
		HttpResponse response;
		HttpParams httpParameters = new BasicHttpParams();
		// Set the timeout in milliseconds until a connection is established.
		// The default value is zero, that means the timeout is not used.
	    int timeoutConnection = 30000;
	    HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
	    // Set the default socket timeout (SO_TIMEOUT)
	    // in milliseconds which is the timeout for waiting for data.
	    int timeoutSocket = 30000;
	    HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);		
		try {
			
			// A plain DefaultHttpClient built with the timeouts above.
			DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
			HttpGet httpget = new HttpGet("https://config-server.example/api/configAPI/getconfigs");
	        httpget.addHeader("accept", "application/json");
	        httpget.addHeader("content-type", "application/json");
	        
            Log.v(TAG, "httpget "+httpget.toString());
	        // A connect timeout raises ConnectTimeoutException, and a read timeout raises an
	        // IOException. Both are caught below and leave the application values unchanged.
	        response = httpclient.execute(httpget);
            Log.v(TAG, "httpresponse "+response.toString());

	        // When no response object is returned, every default is stored and the server is
	        // marked off; only this branch calls setServerOn.
	        if (response!=null) {
		        BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
		        // Only the first line is parsed, so the reply must be single-line JSON; a null
		        // line becomes "" and throws JSONException.
		        String json = reader.readLine();
		        reader.close();
		        httpclient.getConnectionManager().shutdown();
		        JSONTokener tokener = new JSONTokener(json == null ? "" : json);
		        JSONObject jObject = new JSONObject(tokener);
		        
		        // The timestamp is written first. Each field that fails to parse stores its
		        // fallback and resets the timestamp to 0, and the other field is still read.
		        // Example: {"paginas":24} gives 24 pages, price 0 and a last-request time of 0.
		        if ((app!=null) && (jObject!=null)){
			        // guardamos el momento del último chequeo
			        app.setLastConfigReq(System.currentTimeMillis()/10);	
			        
		        	// cantidad de páginas
		        	try {
		        		app.setBkNum(jObject.getInt("paginas"));
		        	} catch (JSONException e) {
		        		app.setBkNum(30);
		        		app.setLastConfigReq(0);
			    		AcDatos ac = new AcDatos();
			    		ac.sendError(e.toString());
		        	}
		        	
		        	// precio
		        	try {
		        		// getDouble also accepts a numeric string such as "12.5"; the result is
		        		// narrowed to float.
		        		app.setPrice((float) jObject.getDouble("precio"));
		        	} catch (JSONException e) {
		        		app.setPrice(0);
		        		app.setLastConfigReq(0);
			    		AcDatos ac = new AcDatos();
			    		ac.sendError(e.toString());
		        	}
		        }
	        } else {
	        	if (app!=null) {
	        		app.setLastConfigReq(0);
	        		app.setBkNum(30);
	        		app.setPrice(0);
	        		app.setServerOn(false);
	        	}
	        }
		} catch (ConnectTimeoutException e) {
			Log.v(TAG,e.toString());
    		AcDatos ac = new AcDatos();
    		ac.sendError(e.toString());			
		} catch (ClientProtocolException e) {
			Log.v(TAG,e.toString());
    		AcDatos ac = new AcDatos();
    		ac.sendError(e.toString());
		} catch (IOException e) {
			Log.v(TAG, e.toString());
    		AcDatos ac = new AcDatos();
    		ac.sendError(e.toString());
		} catch (IllegalStateException e) {
			e.printStackTrace();
    		AcDatos ac = new AcDatos();
    		ac.sendError(e.toString());
		} catch (JSONException e) {
			e.printStackTrace();
    		AcDatos ac = new AcDatos();
    		ac.sendError(e.toString());
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void res) {
		// Runs on the UI thread after any outcome. A context that does not implement
		// GetBookInfoInterface throws ClassCastException here.
		if (context!=null) {
			((GetBookInfoInterface)context).callbackGetBookInfo();
		}
	}	
}
