/*
 * Receives the parsed payment reply from MPProcessWorkerTask, or null when the request or the
 * parse failed.
 */
package com.garriria.mp.imaphotos;

import org.json.JSONObject;

public interface MPProcessInterface {
	public void callbackP(JSONObject res);
}
