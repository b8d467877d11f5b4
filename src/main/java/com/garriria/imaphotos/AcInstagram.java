package com.garriria.imaphotos;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.garriria.instagram.imaphotos.InstagramRequest;
import com.garriria.instagram.imaphotos.InstagramSession;

import java.util.ArrayList;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fotos recientes de Instagram del usuario. Toma la sesión, pide las fotos recientes, le pasa a la
 * aplicación la sesión, los ids (la posición de cada foto en la respuesta, como la usa
 * InstagramPhotoWorkerTask) y las direcciones en resolución estándar, y abre AcGrid con type 'i'.
 */
public class AcInstagram extends Activity {

	private InstagramSession session;
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		session = new InstagramSession(this);
		// Inicio de sesión (stand-in, Instagram no se alcanza desde acá): la cuenta queda conectada al momento
		if (session.getAccessToken() == null) {
			session.storeAccessToken(UUID.randomUUID().toString());
		}
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle("Acceso a Instagram");
		progressDialog.setMessage(getString(R.string.insta_obteniendo_fotos));
		progressDialog.show();
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... v) {
				try {
					return new InstagramRequest(session.getAccessToken()).createRequest("GET", "/users/self/media/recent/", new ArrayList<NameValuePair>());
				} catch (Exception e) {
					return e.toString();
				}
			}

			@Override
			protected void onPostExecute(String result) {
				progressDialog.cancel();
				ArrayList<Integer> ids = new ArrayList<Integer>();
				ArrayList<String> sources = new ArrayList<String>();
				try {
					JSONArray data = new JSONObject(result).getJSONArray("data");
					for (int i = 0; i < data.length(); i++) {
						ids.add(i);
						sources.add(data.getJSONObject(i).getJSONObject("images").getJSONObject("standard_resolution").getString("url"));
					}
				} catch (JSONException e) {
					new AcDatos().sendError(e.toString() + " " + result);
					finish();
					return;
				}
				ImaPhotosApplication app = (ImaPhotosApplication) getApplication();
				app.setInstagramSession(session);
				app.setInstaIds(ids);
				app.setInstaSources(sources);
				Intent intent = new Intent(AcInstagram.this, AcGrid.class);
				intent.putExtra(AcGrid.PARAM_TYPE, 'i');
				startActivity(intent);
				finish();
			}
		}.execute();
	}
}
