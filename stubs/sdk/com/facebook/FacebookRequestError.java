// Stand-in for the Facebook SDK (a sign-in service that can't be reached here): only what the app calls.
package com.facebook;

public class FacebookRequestError {

	private final String message;

	public FacebookRequestError(String message) {
		this.message = message;
	}

	@Override
	public String toString() {
		return message;
	}
}
