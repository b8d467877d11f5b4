/*
 * Callback that GetLibroWorkerTask invokes on its context when the request ends.
 */
package com.garriria.server.imaphotos;

public interface GetLibroInterface {
    void callbackGetLibro();
}
