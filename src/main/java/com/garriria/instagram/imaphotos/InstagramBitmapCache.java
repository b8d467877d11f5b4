/*
 * An LRU cache of bitmaps keyed by string. Because sizeOf is not overridden, maxSize counts
 * entries rather than bytes.
 */
package com.garriria.instagram.imaphotos;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

public class InstagramBitmapCache extends LruCache<String, Bitmap>{

	public InstagramBitmapCache(int maxSize) {
		super(maxSize);
		
	}
	
		
    public Bitmap getBitmapFromCache(String key) {
        return get(key);
    }

    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        // Keeps an existing entry for the key instead of replacing it; the get call also marks
        // that entry as recently used.
        if (getBitmapFromCache(key) == null) {
            put(key, bitmap);
        }
    }

}
