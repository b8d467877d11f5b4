/*
 * Callback that receives SendErrorWorkerTask's outcome; true means the report was not delivered.
 */
package com.garriria.server.imaphotos;

public interface SendErrorInterface {
	public void callbackSendError(boolean errorExist);
}
