package com.garriria.imaphotos;

import android.app.Activity;

/**
 * Fotos recientes de Instagram del usuario.
 */
public class AcInstagram extends Activity {
}
