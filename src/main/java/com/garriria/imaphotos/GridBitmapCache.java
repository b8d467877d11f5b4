/*
 * LRU cache of bitmaps keyed by integer. sizeOf is not overridden, so maxSize counts entries.
 * Adding never replaces a bitmap already stored under the same key.
 */
package com.garriria.imaphotos;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

public class GridBitmapCache  extends LruCache<Integer, Bitmap> {

    public GridBitmapCache(int maxSize) {
        super(maxSize);
    }

    public Bitmap getBitmapFromCache(int key) {
        return get(key);
    }

    public void addBitmapToMemoryCache(int key, Bitmap bitmap) {
        // The get also marks an existing entry as most recently used.
        if (getBitmapFromCache(key) == null) {
            put(key, bitmap);
        }
    }
}
