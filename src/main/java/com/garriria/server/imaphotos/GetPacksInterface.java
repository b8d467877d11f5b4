/*
 * Receives the Pack list that GetPacksWorkerTask parsed, only after a successful fetch.
 */
package com.garriria.server.imaphotos;

import com.garriria.imaphotos.Pack;

import java.util.List;

public interface GetPacksInterface {
    void callbackGetPacks(List<Pack> pack);
}
