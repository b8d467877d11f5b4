/*
 * Declares one no-argument callback, callbackGetConfig.
 */
package com.garriria.server.imaphotos;

public interface GetConfigInterface {
	public void callbackGetConfig();
}
