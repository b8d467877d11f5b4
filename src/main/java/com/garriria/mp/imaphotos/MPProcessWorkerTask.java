/*
 * Sends a card payment to the MercadoLibre create_payment endpoint and reports the parsed JSON
 * reply to an MPProcessInterface. doInBackground builds the body from the MPProcessContainer and
 * posts it with the container's access token in the query. It buffers the reply so that
 * onPostExecute, on the UI thread, can read it without network access. A failure leaves the
 * response or the parsed object null, and the listener then receives null. Each caught exception
 * also goes to AcDatos.sendError.
 */
package com.garriria.mp.imaphotos;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.garriria.imaphotos.AcDatos;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;
import org.json.JSONTokener;

/**
 * Posts one payment built from an MPProcessContainer. The response body is read here and parsed
 * in onPostExecute.
 */
public class MPProcessWorkerTask extends AsyncTask<String, Void, HttpResponse> {
	String TAG = "MPProcessWorkerTask";
	private Context context;
	private MPProcessInterface mpProcess;
	private MPProcessContainer mpContainer;
	
	public MPProcessWorkerTask(Context context, MPProcessInterface mpP, MPProcessContainer mpC ) {
		this.context = context;
		this.mpProcess = mpP;	
		this.mpContainer = mpC;
	}

    /**
     * Returns true without checking any task.
     */
    static public boolean cancelPotentialWork()
    {
        return true;
    }

	@Override
	protected HttpResponse doInBackground(String... params) {
		HttpResponse response = null;
		try {
			DefaultHttpClient httpclient = new MPHttpClient(context);
			HttpPost httppost = new HttpPost("https://api.mercadolibre.com/checkout/custom/create_payment?access_token="+mpContainer.getAccessToken());
	        httppost.addHeader("accept", "application/json");
	        httppost.addHeader("content-type", "application/json");
	        
	        // value() throws JSONException for a NaN or infinite amount before any request is
	        // made, so the listener ends up with null. The int installments is written as a long.
	        JSONStringer jStringer = new JSONStringer()
	        		.object()
	        			.key("amount").value(mpContainer.getAmount())
	        			.key("reason").value(mpContainer.getDescription())
	        			.key("currency_id").value(mpContainer.getCurrency())
	        			.key("installments").value(mpContainer.getInstallments())
	        			.key("payment_method_id").value(mpContainer.getPaymentMethod())
	        			.key("card_token_id").value(mpContainer.getCardToken())
	        			.key("payer_email").value(mpContainer.getEmail())
	        			.key("external_reference").value(mpContainer.getReference())
	        		.endObject();
	        
	        // UTF-8 encoding keeps non-ASCII text in reason or payer_email intact.
	        httppost.setEntity(new StringEntity(jStringer.toString(), "UTF-8"));
            // The query string carries the access token, so only the path is logged.
            Log.v(TAG, "httppost "+httppost.getURI().getPath());
	        response = httpclient.execute(httppost);
	        // The body is read off the UI thread, and the connection released.
	        response.setEntity(new BufferedHttpEntity(response.getEntity()));
	        // Called only after the entity is buffered, because shutting down first would close
	        // the stream the buffer copies from.
	        httpclient.getConnectionManager().shutdown();
            Log.v(TAG, "httpresponse "+response.toString());
		} catch (ClientProtocolException e) {
			Log.v(TAG,e.toString());
			AcDatos ac = new AcDatos();
			ac.sendError(e.toString());
		} catch (JSONException e) {
			Log.v(TAG,e.toString());
			AcDatos ac = new AcDatos();
			ac.sendError(e.toString());
		} catch (IOException e) {
			// Also reached when buffering fails after execute returned, so a partly read response
			// is not passed on.
			response = null;
			Log.v(TAG,e.toString());
			AcDatos ac = new AcDatos();
			ac.sendError(e.toString());
		}
		return response;
	}

	@Override
	protected void onPostExecute(HttpResponse response) {
		JSONObject finalResult = null;
		// Any caught failure in doInBackground arrives here as null, so parsing is skipped and the
		// result stays null.
		if (response != null) {
			try {
				// The entity was read in doInBackground. Only its first line is parsed.
				BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
		        String json = reader.readLine();
		        reader.close();
		        // A null first line (empty body) becomes "", which JSONObject rejects with
		        // JSONException.
		        JSONTokener tokener = new JSONTokener((json != null)? json: "");
		        finalResult = new JSONObject(tokener);	        
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				AcDatos ac = new AcDatos();
				ac.sendError(e.toString());
			} catch (IllegalStateException e) {
				e.printStackTrace();
				AcDatos ac = new AcDatos();
				ac.sendError(e.toString());
			} catch (IOException e) {
				e.printStackTrace();
				AcDatos ac = new AcDatos();
				ac.sendError(e.toString());
			} catch (JSONException e) {
				e.printStackTrace();
				AcDatos ac = new AcDatos();
				ac.sendError(e.toString());
			}
		}
		// Called once in every case, with null when the request or parsing failed.
		if (mpProcess != null) mpProcess.callbackP(finalResult);
	}

}
