/*
 * Callback that GetEnviosWorkerTask invokes on its context after its fetch finishes.
 */
package com.garriria.server.imaphotos;

public interface GetEnviosInterface {
    void callbackGetEnvios();
}
