package com.garriria.imaphotos;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.lang.reflect.Field;

/**
 * Reemplaza una de las fuentes por defecto de la plataforma por una fuente de assets.
 */
public class TypefaceUtil {

	private static String TAG = "TypefaceUtil";

	/**
	 * defaultFontName es el nombre del campo estático de Typeface (por ejemplo "SERIF"). Si la
	 * plataforma no deja reemplazarlo, se registra en el log y se sigue con la fuente original.
	 */
	public static void overrideFont(Context context, String defaultFontName, String customFontFileNameInAssets) {
		try {
			final Typeface customFontTypeface = Typeface.createFromAsset(context.getAssets(), customFontFileNameInAssets);
			final Field defaultFontTypefaceField = Typeface.class.getDeclaredField(defaultFontName);
			defaultFontTypefaceField.setAccessible(true);
			defaultFontTypefaceField.set(null, customFontTypeface);
		} catch (Exception e) {
			Log.e(TAG, "Can not set custom font " + customFontFileNameInAssets + " instead of " + defaultFontName + ": " + e);
		}
	}
}
