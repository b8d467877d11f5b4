/*
 * Receives the token and expires_in value from MPAccessTokenWorkerTask; on failure these are empty
 * and 0.
 */
package com.garriria.mp.imaphotos;

public interface MPAccessTokenInterface {
	public void callbackAT(String token, long time);
}
