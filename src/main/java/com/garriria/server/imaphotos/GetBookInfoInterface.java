/*
 * GetBookInfoWorkerTask casts its context to this type and calls it once done.
 */
package com.garriria.server.imaphotos;

public interface GetBookInfoInterface {
	public void callbackGetBookInfo();
}
