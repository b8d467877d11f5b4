package com.garriria.imaphotos;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Looper;

import com.garriria.server.imaphotos.SendErrorInterface;
import com.garriria.server.imaphotos.SendErrorWorkerTask;

/**
 * Datos del comprador y pago del pedido. También envía los reportes de error: cualquier bloque
 * catch hace new AcDatos().sendError(texto), desde cualquier hilo.
 */
public class AcDatos extends Activity implements SendErrorInterface {

	public AcDatos() {
		this(prepareLooper());
	}

	private AcDatos(boolean prepared) {
		super();
	}

	/**
	 * El constructor de Activity crea un Handler, que necesita un Looper en el hilo actual: los
	 * hilos de trabajo que reportan errores no tienen uno.
	 */
	private static boolean prepareLooper() {
		if (Looper.myLooper() == null) {
			Looper.prepare();
		}
		return true;
	}

	public void sendError(String error) {
		LogHolder lh = new LogHolder();
		lh.error = error;
		new SendErrorWorkerTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, lh);
	}

	@Override
	public void callbackSendError(boolean errorExist) {
	}
}
