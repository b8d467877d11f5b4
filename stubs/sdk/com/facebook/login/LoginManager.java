// Stand-in for the Facebook SDK (a sign-in service that can't be reached here): signs in at once.
package com.facebook.login;

import android.app.Activity;

import com.facebook.AccessToken;

import java.util.Collection;
import java.util.UUID;

public class LoginManager {

	private static LoginManager instance;

	public static synchronized LoginManager getInstance() {
		if (instance == null) instance = new LoginManager();
		return instance;
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		AccessToken.setCurrentAccessToken(new AccessToken(UUID.randomUUID().toString()));
	}

	public void logOut() {
		AccessToken.setCurrentAccessToken(null);
	}
}
