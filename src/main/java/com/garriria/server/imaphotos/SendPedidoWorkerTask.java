/*
 * Uploads a locally stored order, with the buyer's shipping and contact data, to the server over
 * HTTPS on a background thread, and records the server's answer. doInBackground loads the order by
 * the DatosHolder's pedidoId, posts it as JSON, and reads the first line of the reply as a JSON
 * object. It compares that object's PedidoId with the order's external id to tell a new order from
 * a resent one or an error. Caught network and JSON failures set the error flag and go to
 * AcDatos.sendError, and onPostExecute hands the flag to the Context, which must implement
 * SendPedidoInterface.
 */
package com.garriria.server.imaphotos;

import android.content.Context;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Log;

import com.garriria.imaphotos.AcDatos;
import com.garriria.imaphotos.DBContract;
import com.garriria.imaphotos.DBHelper;
import com.garriria.imaphotos.DatosHolder;
import com.garriria.imaphotos.Order;
import com.garriria.mp.imaphotos.MPHttpClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;
import org.json.JSONTokener;

public class SendPedidoWorkerTask extends AsyncTask<DatosHolder, Void, Void> {
	String TAG = "UploadPedidoWorkerTask";
	
	private Context context;
	/**
	 * Only meaningful after doInBackground: false for a new or resent order, true for a mismatched
	 * id or a caught exception.
	 */
	private boolean errorExist = false;
	
	public SendPedidoWorkerTask(Context c){
		context = c;
	}
	
	@Override
	protected Void doInBackground(DatosHolder... params) {
		// Only the first DatosHolder is used; any further arguments are ignored.
		DatosHolder dh = params[0];
		
		try {
			String clientId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
			HttpConnectionParams.setSoTimeout(httpParameters, 30000);
	 
			// Los datos del comprador van por https: MPHttpClient registra ese esquema.
 			DefaultHttpClient httpclient = new MPHttpClient(context);
			// Applies 30-second connect and read timeouts, given in milliseconds, to the HTTPS
			// client.
			httpclient.setParams(httpParameters);
			
		    HttpPost httppost = new HttpPost("https://api.example/api/pedidosAPI/PostPedido");
		    
		    httppost.addHeader("accept", "application/json");
			httppost.addHeader("content-type", "application/json");
			
			Order pedido = DBHelper.GetPedido(context, dh.pedidoId);
			
			// Builds the body from the stored order and the DatosHolder; Importe is truncated to
			// an int, e.g. 149.99 is sent as 149.
			JSONStringer jStringer = new JSONStringer()
				.object()
				    .key("PedidoId").value(pedido.getIdExterno())
				    .key("ClientId").value(clientId)
				    .key("IDProducto").value(pedido.getProducto()) 
				    .key("IDPaquete").value(pedido.getPaquete())
					.key("IDTamanio").value(pedido.getTamaño()) 
					.key("CantFotos").value(pedido.getCantFotos())
					.key("IDMetodoEnvio").value(dh.idMetodoEnvio) 
					.key("Estado").value(pedido.getEstado())
					.key("Cantidad").value(dh.cantidad)
					.key("Importe").value((int)dh.importe)
					.key("Nombre").value(dh.nombre)
					.key("Apellido").value(dh.apellido)
					.key("Direccion").value(dh.direccion)
					.key("Localidad").value(dh.localidad)
					.key("Provincia").value(dh.provincia)
					.key("Pais").value(dh.pais)
					.key("CP").value(dh.cp)
					.key("Obs").value(dh.obs)
					.key("Telefono").value(dh.telefono)
					.key("Mail").value(dh.mail)
				.endObject();

			httppost.setEntity(new StringEntity(jStringer.toString(), "UTF-8"));
			
			Log.v(TAG, "httppost "+httppost.toString());
		     
		    // Execute HTTP Post Request
		    HttpResponse response = httpclient.execute(httppost);
		    
		    Log.v(TAG, "httpresponse "+response.toString());
		    
			InputStream data=response.getEntity().getContent();
			// Leo la primera linea de la respuesta
			String line = null;
			BufferedReader reader = new BufferedReader(new InputStreamReader(data, "UTF-8"));
			line = reader.readLine();
			reader.close();
			// The whole reply is expected on its first line; the client is shut down before
			// parsing, which uses only that saved line.
			httpclient.getConnectionManager().shutdown();
			
			// Get our response as a JSONObject
			JSONTokener tokener = new JSONTokener(line == null ? "" : line);
			// An empty reply reaches the tokener as an empty string, so this throws JSONException,
			// which is caught and reported.
			JSONObject finalResult = new JSONObject(tokener);
				    
			int idPedidoGenerado = finalResult.getInt("PedidoId");
			
			// For example, a local order with external id 0 that the server numbers 57 is new. A
			// local 57 answered with 57 was sent before. A local 0 answered with -1, or a 57
			// answered with 60, is an error.
			if(pedido.getIdExterno() == 0 && idPedidoGenerado > 0){	// pedido nuevo
				// actualizo el estado del pedido y el id externo
				String fechaPedido = finalResult.getString("FechaPedido");
				// Stores the server's id, the order date and state E_GUARDADO locally, so a later
				// send of the same order falls into the resend branch.
				DBHelper.UpdatePedido(context, dh.pedidoId, DBContract.Pedidos.E_GUARDADO, idPedidoGenerado, fechaPedido);
				
				errorExist = false;
			} else if(pedido.getIdExterno() == idPedidoGenerado){ // pedido reenviado
				// No hago nada porque ya está guardado en la base
				errorExist = false;
			} else { // hubo un error. se mostrará el error automáticamente.
				errorExist = true;	
			}
		} catch (ConnectTimeoutException e){
		    Log.v(TAG, e.toString());
		    errorExist = true;
		    AcDatos ac = new AcDatos();
		    ac.sendError(e.toString());
		} catch (ClientProtocolException e) {
			Log.v(TAG, e.toString());
			errorExist = true;
			AcDatos ac = new AcDatos();
			ac.sendError(e.toString());
		} catch (JSONException e) {
			Log.v(TAG, e.toString());
			errorExist = true;
			AcDatos ac = new AcDatos();
			ac.sendError(e.toString());
		} catch (IOException e) {
			Log.v(TAG, e.toString());
			errorExist = true;
			AcDatos ac = new AcDatos();
			ac.sendError(e.toString());
		} catch (IllegalStateException e) {
			e.printStackTrace();
			errorExist = true;
			AcDatos ac = new AcDatos();
			ac.sendError(e.toString());
		}
	    
		return null;
	}
	
	@Override
	protected void onPostExecute(Void v) {
		if(context != null)
			((SendPedidoInterface) context).callbackSendPedido(errorExist);
	}
}
