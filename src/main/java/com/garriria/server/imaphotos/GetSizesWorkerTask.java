/*
 * Fetches the list of printable photo sizes from the server on a background thread and hands it to
 * the caller on the UI thread. doInBackground sends a JSON GET request, parses the first line of
 * the reply as an object holding a "Tamanios" array, and turns each entry into a PhotoSize. Any
 * caught network or parsing exception is logged, passed to AcDatos.sendError and makes the result
 * null. onPostExecute delivers only a non-null list, to the Context given at construction.
 */
package com.garriria.server.imaphotos;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.garriria.imaphotos.AcDatos;
import com.garriria.imaphotos.PhotoSize;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GetSizesWorkerTask extends AsyncTask<String, Void, List<PhotoSize>> {
	String TAG = "GetSizesWorkerTask";
	
	/**
	 * Receives the result in onPostExecute, where it is cast to GetSizesInterface, so a Context
	 * that does not implement that interface throws ClassCastException there.
	 */
	private Context context;
	
	public GetSizesWorkerTask(Context c){
		context = c;
	}
	
	@Override
	protected List<PhotoSize> doInBackground(String... params) {
		HttpParams httpParameters = new BasicHttpParams();
		// Both limits are in milliseconds: 30 seconds to connect, and 30 seconds without data
		// while reading, before the call fails with an exception.
		HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
		HttpConnectionParams.setSoTimeout(httpParameters, 30000);
 
		// Each task builds its own client, and the finally block shuts down its connection manager
		// on every exit path, whether the call succeeds or throws.
		DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
		HttpGet httpget = new HttpGet("http://api.example/api/tamanioAPI/GetTamanios");
  
		httpget.addHeader("accept", "application/json");
		httpget.addHeader("content-type", "application/json");
		
	    // Execute HTTP Get Request
	    HttpResponse response;
		try {
			response = httpclient.execute(httpget);
		
			List<PhotoSize> sizesList = new ArrayList<PhotoSize>();

			if(response != null){
				InputStream data=response.getEntity().getContent();
				// Leo la primera linea de la respuesta
				String line = null;
				BufferedReader reader = new BufferedReader(new InputStreamReader(data, "UTF-8"));
				line = reader.readLine();
				reader.close();
				
				// Get our response as a JSONObject
				JSONTokener tokener = new JSONTokener(line == null ? "" : line);
				// An empty body leaves line as null, so the tokener gets an empty string and this
				// constructor throws JSONException, which is handled below like the other
				// failures.
				JSONObject finalResult = new JSONObject(tokener);
				if (finalResult!=null) {	
					// Get the array
					JSONArray jArray = finalResult.getJSONArray("Tamanios");

					// Each element must carry IDTamanio as an int plus Descripcion, Width and
					// Height; a missing key throws JSONException and discards the whole list.
					// Width and Height are read as doubles and narrowed to float.
					for(int i = 0; i < jArray.length(); i++){
						JSONObject obj = (JSONObject) jArray.get(i);
						PhotoSize ps = new PhotoSize(obj.getInt("IDTamanio"));
						ps.setDesc(obj.getString("Descripcion"));
						ps.setWidth((float) obj.getDouble("Width"));
						ps.setHeight((float) obj.getDouble("Height"));
					    sizesList.add(ps);
					}
					
					return sizesList;
			    }
			}
		} catch (ConnectTimeoutException e){
		    Log.v(TAG, e.toString());
		    AcDatos ac = new AcDatos();
		    ac.sendError(e.toString());
		} catch (ClientProtocolException e) {
			Log.v(TAG, e.toString());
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
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
  
		// Reached after any caught exception; onPostExecute ignores null, so the caller gets no
		// callback in that case.
		return null;
	}

	@Override
	protected void onPostExecute(List<PhotoSize> feed) {
		// update the UI (this is executed on UI thread)
		if(context != null && feed != null)
        	((GetSizesInterface) context).callbackGetSizes(feed);
	}
	
	private List<PhotoSize> createPSExamples() {
		List<PhotoSize> sizesList = new ArrayList<PhotoSize>();
		
		PhotoSize p1 = new PhotoSize(1);
		p1.setDesc("Instacopia");
		p1.setWidth(18);
		p1.setHeight(13);
		
		PhotoSize p2 = new PhotoSize(2);
		p2.setDesc("Clásico");
		p2.setWidth(18);
		p2.setHeight(13);
		
		PhotoSize p3 = new PhotoSize(3);
		p3.setDesc("Grande");
		p3.setWidth(15);
		p3.setHeight(10);
		
		sizesList.add(p1);
		sizesList.add(p2);
		sizesList.add(p3);
		
		return sizesList;
	}
}
