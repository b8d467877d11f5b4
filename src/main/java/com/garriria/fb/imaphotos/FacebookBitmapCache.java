package com.garriria.fb.imaphotos;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

public class FacebookBitmapCache extends LruCache<String, Bitmap>{
	
	public FacebookBitmapCache(int maxSize){
		
		super(maxSize);
	}

	/**
	 * Devuelve un Bitmap del caché 
	 * @param key
	 * @return Bitmap
	 */
	public Bitmap getBitmapFromCache(String key) {
		
	    return get(key);
	}
	
	/**
	 * Agrega un Bitmap al caché.
	 * @param key
	 * @param bitmap
	 */
	public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		
	    // An existing entry is never replaced, so the first bitmap stored under a key is kept.
	    if (getBitmapFromCache(key) == null) {
	        put(key, bitmap);
	    }
	}
}
