/*
 * Requests an OAuth client-credentials token from the MercadoLibre API on a background thread and
 * hands it to an MPAccessTokenInterface on the UI thread. doInBackground fills the token and time
 * fields. onPostExecute then passes them on, so the listener gets an empty token and 0 when any
 * step fails. Every caught failure is logged and reported through AcDatos.sendError.
 */
package com.garriria.mp.imaphotos;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.garriria.imaphotos.AcDatos;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MPAccessTokenWorkerTask extends AsyncTask<String, Void, Void> {
	String TAG = "MPAccessTokenWorkerTask";
	private Context context;
	private String client_id;
	private String client_secret;
	private MPAccessTokenInterface mpToken;
	/**
	 * These defaults survive any failure. If access_token parses but expires_in is missing, the
	 * token is set and time stays 0.
	 */
	String token = "";
	long time = 0;
	
	public MPAccessTokenWorkerTask(Context context, String c_id, String c_secret, MPAccessTokenInterface mpToken) {
		this.context = context;
		this.client_id = c_id;
		this.client_secret = c_secret;		
		this.mpToken = mpToken;
	}

    /**
     * Returns true without checking any running task.
     */
    static public boolean cancelPotentialWork()
    {
        return true;
    }

	@Override
	protected Void doInBackground(String... params) {
		HttpResponse response;
		try {
			DefaultHttpClient httpclient = new MPHttpClient(context);
			HttpPost httppost = new HttpPost("https://api.mercadolibre.com/oauth/token");
			httppost.addHeader("accept", "application/json");
			httppost.addHeader("content-type", "application/x-www-form-urlencoded");

	        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
            nameValuePairs.add(new BasicNameValuePair("grant_type", "client_credentials"));
	        nameValuePairs.add(new BasicNameValuePair("client_id", client_id));
	        nameValuePairs.add(new BasicNameValuePair("client_secret", client_secret));
	        // The three pairs are sent URL-encoded in the body, matching the content-type header
	        // set above.
	        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            Log.v(TAG, httppost.toString());
	        response = httpclient.execute(httppost);

	        BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
	        // Only the first line of the body is parsed, so JSON spread over several lines fails
	        // with JSONException. An empty body gives null, which becomes "" and also throws.
	        String json = reader.readLine();
	        reader.close();
	        httpclient.getConnectionManager().shutdown();
	        JSONTokener tokener = new JSONTokener((json != null)? json: "");
	        JSONObject finalResult = new JSONObject(tokener);

	        token = finalResult.getString("access_token");
	        time = finalResult.getLong("expires_in");

		} catch (ClientProtocolException e) {
			Log.v(TAG, e.toString());
			AcDatos ac = new AcDatos();
			ac.sendError(e.toString());
		} catch (IOException e) {
			Log.v(TAG, e.toString());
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
	protected void onPostExecute(Void result) {
		// Runs on the UI thread after doInBackground, so the fields are already filled. With a
		// null listener the result is dropped.
		if (mpToken != null) mpToken.callbackAT(token, time);
	}

}
