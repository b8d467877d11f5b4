/*
 * Single callback that hands a list of PhotoSize objects to its implementer.
 */
package com.garriria.server.imaphotos;

import com.garriria.imaphotos.PhotoSize;

import java.util.List;

public interface GetSizesInterface {
    void callbackGetSizes(List<PhotoSize> listPS);
}
