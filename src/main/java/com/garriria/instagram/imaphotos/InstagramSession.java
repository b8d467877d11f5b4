package com.garriria.instagram.imaphotos;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Sesión de Instagram: guarda el access token de la cuenta conectada en las preferencias.
 */
public class InstagramSession {

	private static final String SHARED = "Instagram_Preferences";
	private static final String API_ACCESS_TOKEN = "access_token";

	private SharedPreferences sharedPref;

	public InstagramSession(Context context) {
		sharedPref = context.getSharedPreferences(SHARED, Context.MODE_PRIVATE);
	}

	public void storeAccessToken(String accessToken) {
		sharedPref.edit().putString(API_ACCESS_TOKEN, accessToken).commit();
	}

	public String getAccessToken() {
		return sharedPref.getString(API_ACCESS_TOKEN, null);
	}
}
