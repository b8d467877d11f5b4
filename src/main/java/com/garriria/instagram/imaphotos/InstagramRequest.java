/*
 * Makes one call to the Instagram v1 API. The caller's parameters and the access token all go into
 * the URL query string, whatever the method, and the body is read back whole as UTF-8 text.
 */
package com.garriria.instagram.imaphotos;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * Pedido a la API de Instagram con el access token de la sesión. Devuelve el cuerpo de la
 * respuesta, o "" si no hubo respuesta correcta.
 */
public class InstagramRequest {

	public static final String API_URL = "https://api.instagram.com/v1";

	private String mAccessToken;

	public InstagramRequest(String accessToken) {
		mAccessToken = accessToken;
	}

	public String createRequest(String method, String endpoint, List<NameValuePair> params) throws Exception {
		// Works on a copy, so adding the token leaves the caller's list unchanged.
		List<NameValuePair> all = new ArrayList<NameValuePair>(params);
		all.add(new BasicNameValuePair("access_token", mAccessToken));
		String query = URLEncodedUtils.format(all, "UTF-8");
		// For example, the endpoint "/users/self/media/recent/" with no parameters gives API_URL,
		// then that path, then "?access_token=" followed by the encoded token.
		HttpURLConnection conn = (HttpURLConnection) new URL(API_URL + endpoint + "?" + query).openConnection();
		conn.setRequestMethod(method);
		// A non-200 status gives "", which AcInstagram's JSON parse then rejects.
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			return "";
		}
		InputStream is = conn.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// Copies in 4096-byte chunks until read signals end of stream with -1.
		for (int n; (n = is.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		is.close();
		return out.toString("UTF-8");
	}
}
