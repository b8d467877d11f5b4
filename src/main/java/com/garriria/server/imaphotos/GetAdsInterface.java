/*
 * Declares one callback that receives a Bitmap.
 */
package com.garriria.server.imaphotos;

import android.graphics.Bitmap;

public interface GetAdsInterface {
	public void callbackGetAds(Bitmap b);
}
