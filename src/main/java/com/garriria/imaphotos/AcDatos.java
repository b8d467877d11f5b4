package com.garriria.imaphotos;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.garriria.mp.imaphotos.MPAccessTokenInterface;
import com.garriria.mp.imaphotos.MPAccessTokenWorkerTask;
import com.garriria.mp.imaphotos.MPProcessContainer;
import com.garriria.mp.imaphotos.MPProcessInterface;
import com.garriria.mp.imaphotos.MPProcessWorkerTask;
import com.garriria.server.imaphotos.AlbumLocalCopyService;
import com.garriria.server.imaphotos.GetLibroInterface;
import com.garriria.server.imaphotos.GetLibroWorkerTask;
import com.garriria.server.imaphotos.GetPacksInterface;
import com.garriria.server.imaphotos.GetPacksWorkerTask;
import com.garriria.server.imaphotos.SendErrorInterface;
import com.garriria.server.imaphotos.SendErrorWorkerTask;
import com.garriria.server.imaphotos.SendPedidoInterface;
import com.garriria.server.imaphotos.SendPedidoWorkerTask;
import com.garriria.server.imaphotos.UploadPhotosService;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Datos del comprador y pago del pedido. También envía los reportes de error: cualquier bloque
 * catch hace new AcDatos().sendError(texto), desde cualquier hilo.
 */
public class AcDatos extends Activity implements SendErrorInterface, SendPedidoInterface, MPAccessTokenInterface, MPProcessInterface,
		GetLibroInterface, GetPacksInterface {

	// Campos obligatorios; las observaciones pueden quedar vacías.
	private static final int[] OBLIGATORIOS = {R.id.datos_nombre, R.id.datos_apellido, R.id.datos_direccion, R.id.datos_localidad,
			R.id.datos_provincia, R.id.datos_pais, R.id.datos_cp, R.id.datos_telefono, R.id.datos_mail};

	private ImaPhotosApplication app;
	private Order pedido;
	private final List<DeliveryHolder> envios = new ArrayList<DeliveryHolder>();
	private DatosHolder dh;
	private float precio;
	private ProgressDialog progressDialog;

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

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_datos);
		app = (ImaPhotosApplication) getApplication();

		// Las copias llegan sin guardar (están en la aplicación); un fotolibro o un pedido de la
		// lista ya está en la base.
		if ("IMG_SELECTED".equals(getIntent().getStringExtra("FROM")))
			pedido = app.getPedido();
		else
			pedido = DBHelper.GetPedido(this, getIntent().getStringExtra(AcBook.PARAM_ALBUM_ID));

		// Métodos de envío cargados al inicio por GetEnviosService, cada uno con su costo.
		List<String> nombres = new ArrayList<String>();
		for (DeliveryHolder d : app.getDelivery().values()) {
			envios.add(d);
			nombres.add(getString(R.string.datos_envio_item, d.name, d.cost));
		}
		Spinner envio = (Spinner) findViewById(R.id.datos_envio);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, nombres);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		envio.setAdapter(adapter);
		envio.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				mostrarImporte();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		mostrarImporte();

		// El precio es el del producto del pedido según el backend: el del fotolibro o el del pack
		// con que se armó. Mientras llega no se puede pagar; volver cierra la pantalla.
		progreso(pedido.getTipoProducto() == 1 ? R.string.obteniendo_info_libro : R.string.obteniendo_paquetes);
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		if (pedido.getTipoProducto() == 1)
			new GetLibroWorkerTask(this, app).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			new GetPacksWorkerTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		findViewById(R.id.datos_pagar).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pagar();
			}
		});
	}

	private DeliveryHolder envioElegido() {
		int i = ((Spinner) findViewById(R.id.datos_envio)).getSelectedItemPosition();
		return i >= 0 && i < envios.size() ? envios.get(i) : null;
	}

	// Precio del producto (el del fotolibro o el del pack) más el costo del envío elegido.
	private float importe() {
		DeliveryHolder d = envioElegido();
		return precio + (d != null ? d.cost : 0);
	}

	@Override
	public void callbackGetLibro() {
		precio = app.getPrice();
		mostrarImporte();
		progressDialog.dismiss();
	}

	@Override
	public void callbackGetPacks(List<Pack> packs) {
		for (Pack p : packs)
			if (p.getId() == pedido.getPaquete())
				precio = p.getPrice();
		mostrarImporte();
		progressDialog.dismiss();
	}

	private void mostrarImporte() {
		((TextView) findViewById(R.id.datos_importe)).setText(getString(R.string.datos_importe, importe()));
	}

	private String texto(int id) {
		return ((EditText) findViewById(id)).getText().toString().trim();
	}

	private void pagar() {
		for (int id : OBLIGATORIOS) {
			if (texto(id).isEmpty()) {
				mensaje(getString(R.string.completa_el_campo, ((EditText) findViewById(id)).getHint()));
				return;
			}
		}
		DeliveryHolder d = envioElegido();
		dh = new DatosHolder();
		dh.nombre = texto(R.id.datos_nombre);
		dh.apellido = texto(R.id.datos_apellido);
		dh.direccion = texto(R.id.datos_direccion);
		dh.localidad = texto(R.id.datos_localidad);
		dh.provincia = texto(R.id.datos_provincia);
		dh.pais = texto(R.id.datos_pais);
		dh.cp = texto(R.id.datos_cp);
		dh.telefono = texto(R.id.datos_telefono);
		dh.mail = texto(R.id.datos_mail);
		dh.obs = texto(R.id.datos_obs);
		dh.pedidoId = pedido.getId();
		dh.cantidad = pedido.getCopias();
		dh.idMetodoEnvio = d != null ? d.id : 0;
		dh.importe = importe();

		if (pedido.estaEnEstadoCopiaLocal(Order.E_GUARDANDO_COPIA)) {
			progreso(R.string.guardando_fotos);
		} else if (pedido.estaEnEstadoCopiaLocal(Order.E_INICIAL)) {
			// Pedido sin guardar: se guarda como AcBook guarda un fotolibro, y se envía cuando el
			// servicio avisa que terminó.
			pedido.setEstadoCopiaLocal(Order.E_GUARDANDO_COPIA);
			progreso(R.string.guardando_fotos);
			LocalBroadcastManager.getInstance(this).registerReceiver(new ResponseReceiver(),
					new IntentFilter("com.garriria.imaphotos.local_copy.BROADCAST"));
			startService(new Intent(this, AlbumLocalCopyService.class));
		} else {
			enviarPedido();
		}
	}

	private void enviarPedido() {
		progreso(R.string.enviando_pedido);
		new SendPedidoWorkerTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dh);
	}

	@Override
	public void callbackSendPedido(boolean pedidoError) {
		if (pedidoError) {
			mensaje(getString(R.string.error_envio_pedido));
			return;
		}
		// Ahora el pedido tiene su id externo (estado 1).
		pedido = DBHelper.GetPedido(this, dh.pedidoId);
		progreso(R.string.procesando_pago);
		new MPAccessTokenWorkerTask(this, getString(R.string.mp_client_id), getString(R.string.mp_client_secret), this)
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void callbackAT(String token, long time) {
		if (token.isEmpty()) {
			mensaje(getString(R.string.pago_no_aprobado));
			return;
		}
		MPProcessContainer mpc = new MPProcessContainer();
		mpc.setAccessToken(token);
		mpc.setAmount(dh.importe);
		mpc.setDescription(getString(R.string.mp_descripcion, pedido.getIdExterno()));
		mpc.setCurrency(getString(R.string.mp_moneda));
		mpc.setInstallments(1);
		mpc.setPaymentMethod(getString(R.string.mp_medio_pago));
		mpc.setEmail(dh.mail);
		mpc.setReference(String.valueOf(pedido.getIdExterno()));
		new MPProcessWorkerTask(this, this, mpc).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void callbackP(JSONObject res) {
		if (res == null || !"approved".equals(res.optString("status"))) {
			// Sin pagar: el pedido queda guardado en estado 1, se paga después desde AcPedidos.
			mensaje(getString(R.string.pago_no_aprobado));
			return;
		}
		if (progressDialog != null) progressDialog.dismiss();
		Intent upload = new Intent(this, UploadPhotosService.class);
		upload.putExtra(UploadPhotosService.PARAM_ALBUM_ID, pedido.getId());
		startService(upload);
		Intent intent = new Intent(this, AcPedidos.class);
		intent.putExtra(AcPedidos.PARAM_PAYMENT_SUCCESS, true);
		startActivity(intent);
		finish();
	}

	private void progreso(int msg) {
		if (progressDialog != null) progressDialog.dismiss();
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(msg));
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	private void mensaje(String msg) {
		if (progressDialog != null) progressDialog.dismiss();
		if (!isFinishing())
			new AlertDialog.Builder(this).setTitle(R.string.imaPhotos).setMessage(msg).setPositiveButton(R.string.main_OK, null).show();
	}

	/**
	 * Escucha al servicio que guarda las fotos de un pedido de copias todavía no guardado.
	 */
	private class ResponseReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			LocalBroadcastManager.getInstance(AcDatos.this).unregisterReceiver(this);
			if ("finished".equals(intent.getStringExtra(AcBook.PARAM_STATUS))) {
				pedido.setEstadoCopiaLocal(Order.E_COPIA_GUARDADA);
				// Las copias recién contadas por el servicio
				dh.cantidad = DBHelper.GetPedido(AcDatos.this, dh.pedidoId).getCopias();
				enviarPedido();
			} else {
				// El servicio ya mostró su error; se puede volver a intentar.
				pedido.setEstadoCopiaLocal(Order.E_INICIAL);
				progressDialog.dismiss();
			}
		}
	}

	public void sendError(String error) {
		LogHolder lh = new LogHolder();
		// Sin pedido: no hay fila con id "", y el reporte va con PedidoId -1.
		lh.pedidoId = "";
		lh.error = error;
		new SendErrorWorkerTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, lh);
	}

	@Override
	public void callbackSendError(boolean errorExist) {
	}
}
