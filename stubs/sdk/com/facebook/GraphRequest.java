// Stand-in for the Facebook SDK (a sign-in service that can't be reached here): asks the Graph
// stand-in over HTTP on a worker thread and calls back on the main thread.
package com.facebook;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class GraphRequest {

	/**
	 * This stub calls plain http with no API version in the path, whereas the SDK sends its
	 * requests over https.
	 */
	public static final String GRAPH_URL = "http://graph.facebook.com";

	public interface Callback {
		void onCompleted(GraphResponse response);
	}

	private final AccessToken accessToken;
	private final String graphPath;
	private Bundle parameters;
	private final HttpMethod httpMethod;
	private final Callback callback;

	public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.accessToken = accessToken;
		this.graphPath = graphPath.startsWith("/") ? graphPath : "/" + graphPath;
		this.parameters = parameters != null ? parameters : new Bundle();
		this.httpMethod = httpMethod != null ? httpMethod : HttpMethod.GET;
		this.callback = callback;
	}

	public Bundle getParameters() {
		return parameters;
	}

	public void setParameters(Bundle parameters) {
		this.parameters = parameters;
	}

	/**
	 * In this stub executeAsync returns nothing, whereas the SDK's executeAsync returns a
	 * GraphRequestAsyncTask for the running request.
	 */
	public void executeAsync() {
		final Handler main = new Handler(Looper.getMainLooper());
		AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			public void run() {
				final GraphResponse response = execute();
				main.post(new Runnable() {
					public void run() {
						if (callback != null) callback.onCompleted(response);
					}
				});
			}
		});
	}

	GraphResponse execute() {
		try {
			Uri.Builder uri = Uri.parse(GRAPH_URL + graphPath).buildUpon();
			for (String key : parameters.keySet()) {
				uri.appendQueryParameter(key, String.valueOf(parameters.get(key)));
			}
			if (accessToken != null) uri.appendQueryParameter("access_token", accessToken.getToken());
			HttpURLConnection conn = (HttpURLConnection) new URL(uri.build().toString()).openConnection();
			conn.setRequestMethod(httpMethod.name());
			InputStream is = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; is != null && (n = is.read(buffer)) > 0; ) out.write(buffer, 0, n);
			JSONObject body = new JSONObject(out.toString("UTF-8"));
			if (conn.getResponseCode() >= 400) {
				return new GraphResponse(null, new FacebookRequestError(body.optJSONObject("error") != null ? body.getJSONObject("error").optString("message") : body.toString()));
			}
			return new GraphResponse(body, null);
		} catch (Exception e) {
			return new GraphResponse(null, new FacebookRequestError(e.toString()));
		}
	}
}
