/*
 * Checkout tests for a saved book and a print pack: AcDatos sends the order to the backend stub
 * and the payment to the MercadoPago stub, and the results are checked in the sent JSON, the saved
 * Order row and the dialogs. Hosts are replaced in StubServer.hosts() to give empty or failing
 * answers, and each original handler is put back in finally so later tests see the normal stubs.
 * The same pattern sets MercadoPagoStub.paid to approve payments and then resets it to refuse
 * them.
 */
package com.garriria.imaphotos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.garriria.stubs.BackendStub;
import com.garriria.stubs.Device;
import com.garriria.stubs.MercadoPagoStub;
import com.garriria.stubs.StubServer;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Map;

public class CheckoutTest extends AppTest {

	/**
	 * The start screen of savedBook, kept so a test can later choose a pack or open the order list
	 * from it.
	 */
	private AcInicial inicial;
	/**
	 * Id of the order savedBook saved, read before its dialog is confirmed.
	 */
	private String libro;

	/** Adds the first n photos to the order, as the grid does. */
	private void pick(int n) {
		Cursor c = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
		// Stops at n photos or when the store runs out of rows, whichever comes first, with orden
		// numbered from 1.
		for (int i = 1; i <= n && c.moveToNext(); i++) {
			SelectedImageLocal s = new SelectedImageLocal();
			s.putId(c.getInt(c.getColumnIndex(MediaStore.Images.Media._ID)));
			s.setOrden(i);
			app.addImage(s);
		}
		c.close();
	}

	/** A book picked from the phone, seen and saved in AcBook; "Sí" in its finished dialog opens AcDatos. */
	private AcDatos savedBook() throws Exception {
		inicial = start();
		Activity grid = FacebookTest.tap(device, FacebookTest.dirs(device, inicial), "Camara");
		// Ten cells, the book's full count. The grid stays on top so its Siguiente button can be
		// pressed.
		FacebookTest.pick(device, grid, false, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9);
		device.after(Duration.ofSeconds(4)); // AcGrid ignores taps within 3 s of the phone's start
		grid.findViewById(R.id.buttonRight).performClick();
		device.follow().findViewById(R.id.buttonCenter).performClick(); // Guardar
		device.follow();
		// Read after the save finishes and before Sí, which leaves AcBook.
		libro = app.getPedido().getId();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return (AcDatos) device.follow();
	}

	/**
	 * Reads the latest dialog without closing it.
	 */
	private String message() {
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
	}

	@Test
	public void savedBookIsSentWithBuyerDataAndStaysUnpaid() throws Exception {
		AcDatos datos = savedBook();
		((Spinner) datos.findViewById(R.id.datos_envio)).setSelection(1);
		Device.settle();
		assertEquals("Total a pagar: $ 570.50", ((TextView) datos.findViewById(R.id.datos_importe)).getText().toString());
		pay(datos, null);
		JSONObject o = BackendStub.orders().get(0);
		assertEquals("Ana", o.getString("Nombre"));
		assertEquals("ana@mail.example", o.getString("Mail"));
		assertEquals(2, o.getInt("IDMetodoEnvio"));
		// getInt drops the fraction, so this passes whether the backend got 570 or 570.5.
		assertEquals(570, o.getInt("Importe"));
		assertEquals(app.getBkNum(), o.getInt("CantFotos"));
		Order saved = DBHelper.GetPedido(app, libro);
		// Sent but refused by MercadoPago, the order is saved as estado 1, holding the backend's
		// PedidoId.
		assertEquals(1, saved.getEstado());
		assertEquals(o.getInt("PedidoId"), saved.getIdExterno());
		JSONObject p = MercadoPagoStub.payments().get(MercadoPagoStub.payments().size() - 1);
		assertEquals("rejected", p.getString("status"));
		assertEquals(570.5, p.getDouble("amount"), 0.001);
		// The payment refers to the order by the backend id, as text.
		assertEquals(String.valueOf(saved.getIdExterno()), p.getString("external_reference"));
		assertEquals(app.getString(R.string.pago_no_aprobado), message());
		assertTrue(BackendStub.uploads().isEmpty());
	}

	@Test
	public void paidPrintOrderIsSavedSentAndUploaded() throws Exception {
		MercadoPagoStub.paid = p -> true;
		try {
			Activity dirs = pack10(start());
			// Photos are added to the selection directly, without tapping through a grid.
			pick(10);
			dirs.findViewById(R.id.buttonRight).performClick();
			device.follow().findViewById(R.id.buttonRight).performClick();
			String id = app.getPedido().getId();
			Activity pedidos = pay(device.follow(), null);
			assertTrue(pedidos instanceof AcPedidos);
			assertEquals(app.getString(R.string.mensaje_pago_exitoso), message());
			device.rotate(); // turned, the screen reloads its orders without the message again
			assertEquals(app.getString(R.string.obteniendo_pedidos), message());
			Order saved = DBHelper.GetPedido(app, id);
			// Tipo producto 2 marks prints. A paid order ends with estado 2 or more and all 10
			// copies uploaded.
			assertEquals(2, saved.getTipoProducto());
			assertTrue(saved.getAlbumDir().list().length == 10);
			assertTrue(saved.getEstado() >= 2);
			assertEquals(10, BackendStub.uploads().size());
			// Sent with the copies the saved order counts and the price of its pack
			JSONObject o = BackendStub.orders().get(0);
			assertEquals(10, o.getInt("Cantidad"));
			// The pack's price, 150, is sent rather than a price per photo.
			assertEquals(150, o.getInt("Importe"));
		} finally {
			MercadoPagoStub.paid = p -> false;
		}
	}

	/** Empty answers from MercadoPago (token, then payment) leave the order unpaid; the mail goes as typed. */
	@Test
	public void emptyPaymentAnswersLeaveItUnpaidAndTheMailGoesAsTyped() throws Exception {
		AcDatos datos = savedBook();
		Map<String, HttpHandler> hosts = StubServer.hosts();
		HttpHandler mp = hosts.get("api.mercadolibre.com");
		try {
			// Length -1 sends a 200 with no body, so every MercadoPago request gets an empty
			// answer.
			hosts.put("api.mercadolibre.com", x -> x.sendResponseHeaders(200, -1));
			pay(datos, null);
			assertEquals(app.getString(R.string.pago_no_aprobado), message());
			// Now the token request reaches the normal stub and only the payment answer is empty.
			hosts.put("api.mercadolibre.com", x -> {
				if (x.getRequestURI().getPath().equals("/oauth/token")) mp.handle(x);
				else x.sendResponseHeaders(200, -1);
			});
			pay(datos, null);
			assertEquals(app.getString(R.string.pago_no_aprobado), message());
		} finally {
			hosts.put("api.mercadolibre.com", mp);
		}
		((EditText) datos.findViewById(R.id.datos_mail)).setText("mu\u00f1oz@mail.example");
		datos.findViewById(R.id.datos_pagar).performClick();
		device.follow();
		JSONObject p = MercadoPagoStub.payments().get(MercadoPagoStub.payments().size() - 1);
		assertEquals("mu\u00f1oz@mail.example", p.getString("payer_email"));
		assertEquals(app.getString(R.string.pago_no_aprobado), message());
	}

	@Test
	public void emptyFieldOrFailedSendStopsAndResendKeepsTheId() throws Exception {
		AcDatos datos = savedBook();
		// A blank value must stop the send with the postal code message before anything is sent to
		// the backend.
		pay(datos, " ");
		assertEquals(app.getString(R.string.completa_el_campo, app.getString(R.string.datos_cp)), message());
		assertTrue(BackendStub.orders().isEmpty());

		Map<String, HttpHandler> hosts = StubServer.hosts();
		HttpHandler backend = hosts.get("api.example");
		int payments = MercadoPagoStub.payments().size();
		try {
			// A PedidoId of -1 must be treated as a failed send.
			hosts.put("api.example", x -> {
				byte[] b = "{\"PedidoId\":-1}".getBytes();
				x.sendResponseHeaders(200, b.length);
				x.getResponseBody().write(b);
			});
			pay(datos, null);
			assertEquals(app.getString(R.string.error_envio_pedido), message());
			// An empty answer fails the same way; the buyer's data went encrypted
			int[] port = {0};
			hosts.put("api.example", x -> {
				if (x.getRequestURI().getPath().endsWith("PostPedido")) port[0] = x.getLocalAddress().getPort();
				x.sendResponseHeaders(200, -1);
			});
			pay(datos, null);
			assertEquals(443, port[0]);
		} finally {
			hosts.put("api.example", backend);
		}
		assertEquals(app.getString(R.string.error_envio_pedido), message());
		// After the failed sends the order stays at estado 0 and no payment was attempted.
		assertEquals(0, DBHelper.GetPedido(app, libro).getEstado());
		assertEquals(payments, MercadoPagoStub.payments().size());

		// A pack chosen since, or a new start of the app, leaves the book at its own price.
		pack10(inicial);
		// Resets the price as a fresh start of the app would, so the list must get the book's
		// price from the order itself.
		app.setPrice(0);
		// From the list: sent as a new order, then again under the same id.
		inicial.findViewById(R.id.other_button).performClick();
		device.follow().findViewById(R.id.table_layout).findViewWithTag(libro)
				.findViewById(R.id.pay_button).performClick();
		Activity lista = device.follow();
		// 450.00 is the book's own total, not the pack's price chosen above.
		assertEquals("Total a pagar: $ 450.00", ((TextView) lista.findViewById(R.id.datos_importe)).getText().toString());
		pay(lista, null);
		int id = BackendStub.orders().get(0).getInt("PedidoId");
		pay(lista, null);
		// The second payment reuses the backend id, so the stub still holds a single order with
		// the same PedidoId.
		assertEquals(1, BackendStub.orders().size());
		assertEquals(450, BackendStub.orders().get(0).getInt("Importe"));
		Order saved = DBHelper.GetPedido(app, libro);
		assertEquals(1, saved.getEstado());
		assertEquals(id, saved.getIdExterno());
		assertEquals(app.getString(R.string.pago_no_aprobado), message());
	}
}
