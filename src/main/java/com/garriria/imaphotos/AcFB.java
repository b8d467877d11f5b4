package com.garriria.imaphotos;

import android.app.Activity;

/**
 * Álbumes de Facebook del usuario.
 */
public class AcFB extends Activity {
}
