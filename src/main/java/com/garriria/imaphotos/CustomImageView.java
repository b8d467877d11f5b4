/*
 * Loads a phone photo from the media store by its numeric id and turns it upright using the
 * orientation the media store keeps for it. The single static method holds no state, so it can be
 * called from any thread.
 */
package com.garriria.imaphotos;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.InputStream;

/**
 * La foto a tamaño completo.
 */
public class CustomImageView {

	/**
	 * La foto local entera, derecha según su orientación; null si no se puede leer.
	 */
	public static Bitmap getFullSizeBitmap(int id, Context context) {
		Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id);
		try {
			InputStream is = context.getContentResolver().openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			is.close();
			// The orientation column is read in a separate query from the pixels. A null cursor or
			// an empty row leaves 0, and the bitmap goes back unrotated.
			Cursor cur = context.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.ORIENTATION }, null, null, null);
			int orientation = 0;
			if (cur != null) {
				if (cur.moveToFirst()) orientation = cur.getInt(0);
				cur.close();
			}
			if (bitmap != null && orientation != 0) {
				Matrix matrix = new Matrix();
				matrix.postRotate(orientation);
				// The orientation is in degrees. For example, a 4000x3000 image with orientation
				// 90 comes back as 3000x4000, and filter=true smooths the resampled pixels.
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			}
			return bitmap;
		} catch (Exception e) {
			// Any exception on the way is reported through sendError, whose constructor first
			// prepares a Looper on this thread if it has none.
			AcDatos data = new AcDatos();
			data.sendError(e.toString());
			return null;
		}
	}
}
