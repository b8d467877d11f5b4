/*
 * Drives the orders screen and the photo upload end to end against the backend stub. Books are
 * saved through AlbumLocalCopyService, checked out on AcDatos, then listed, deleted, reopened or
 * uploaded. The helpers are used in order: saveBook stores an order and its local photo copies,
 * send checks a saved book out and gives the backend's id, and openOrders reaches AcPedidos from
 * the top screen. show flattens a row into a string so assertions compare text. State is shared
 * through app (current order and selection), the local database read with DBHelper, and the
 * in-memory BackendStub, whose Estado a test may set directly and then broadcast so the screen
 * refreshes.
 */
package com.garriria.imaphotos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TableRow;
import android.widget.TextView;

import com.garriria.server.imaphotos.AlbumLocalCopyService;
import com.garriria.server.imaphotos.UploadPhotosService;
import com.garriria.stubs.BackendStub;
import com.garriria.stubs.Device;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

/** My orders (AcPedidos) and the upload of paid orders (UploadPhotosService, NetworkReceiver). */
public class OrdersTest extends AppTest {

	/**
	 * Static so it keeps counting across the separate instance JUnit creates for each test, giving
	 * every saved book in a run its own id.
	 */
	private static int seq;

	/** A book of n phone photos saved as AcBook saves it: AlbumLocalCopyService copies them and stores the order. */
	private String saveBook(int n) {
		Order o = new Order();
		o.setId(Device.ANDROID_ID + "-" + (++seq));
		o.setTipoProducto(1);
		o.setProducto(1);
		// Takes the photo ids in the order the device's media store lists them; the loop also
		// stops when the cursor runs out, so fewer than n photos are added when the device holds
		// fewer.
		Cursor c = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {"_id"}, null, null, null);
		for (int i = 1; i <= n && c.moveToNext(); i++) {
			SelectedImageLocal img = new SelectedImageLocal();
			img.putId(c.getInt(0));
			// Order counts from 1; the second photo is the one later uploaded with OrdenLibro 2.
			img.setOrden(i);
			o.getImages().add(img);
		}
		c.close();
		// The service intent carries no extra, so the order goes on the app before the service
		// starts; follow then lets it copy the photos and store the order.
		o.setEstadoCopiaLocal(1);
		app.setPedido(o);
		app.startService(new Intent(app, AlbumLocalCopyService.class));
		device.follow();
		return o.getId();
	}

	/** Checks the saved order out on AcDatos (opened as the orders screen's pay does); gives its external id. */
	private int send(String id) {
		pay(device.start(new Intent(app, AcDatos.class).putExtra(AcBook.PARAM_ALBUM_ID, id).putExtra("FROM", "LIST")), null);
		device.back(); // unpaid: back to where the user was
		// The backend's PedidoId, kept in the local order once checkout has posted it.
		return DBHelper.GetPedido(app, id).getIdExterno();
	}

	private AcPedidos openOrders() {
		// Needs a top screen with other_button, as the start screen has after start(); the cast
		// below fails if another screen opens.
		device.top().findViewById(R.id.other_button).performClick();
		return (AcPedidos) device.follow();
	}

	private static TableRow row(AcPedidos p, String id) {
		// Rows are tagged with the order id, so the row of a deleted order gives null.
		return (TableRow) p.findViewById(R.id.table_layout).findViewWithTag(id);
	}

	/** Product, id, state and the visible pay (P), delete (D) and reload (R) buttons of a row. */
	private static String show(TableRow r) {
		String s = "";
		// A book never sent gives "Fotolibro|-|Creado|PD-": no external id yet, pay and delete
		// shown, reload hidden.
		for (int id : new int[] {R.id.product, R.id.order_id, R.id.order_state}) s += ((TextView) r.findViewById(id)).getText() + "|";
		int[] buttons = {R.id.pay_button, R.id.delete_button, R.id.reload_button};
		for (int i = 0; i < 3; i++) s += r.findViewById(buttons[i]).getVisibility() == View.VISIBLE ? "PDR".charAt(i) : '-';
		return s;
	}

	private void answer(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		device.follow();
	}

	private String notified() {
		List<Notification> l = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		// Text of the last notification posted; with none this throws, and a notification without
		// text gives "null".
		return String.valueOf(l.get(l.size() - 1).extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	private static File dir(String id) {
		// A throwaway order holding only the id, which the tests use to find the album folder of
		// the real order.
		Order o = new Order();
		o.setId(id);
		return o.getAlbumDir();
	}

	@Test
	public void ordersScreenShowsStatesFromBackendAndDeletesCreatedOrder() {
		start();
		// One order stays local with 3 photos; the other, with 10, is checked out so it gets an
		// external id.
		String created = saveBook(3), sent = saveBook(10);
		int ext = send(sent);
		AcPedidos p = openOrders();
		assertEquals("Fotolibro|-|Creado|PD-", show(row(p, created)));
		assertEquals("Fotolibro|" + ext + "|Guardado|P--", show(row(p, sent)));

		row(p, created).findViewById(R.id.delete_button).performClick();
		// Deleting a created order removes its row and album folder but keeps the database record,
		// marked as deleted.
		answer(AlertDialog.BUTTON_POSITIVE);
		assertNull(row(p, created));
		assertFalse(dir(created).exists());
		assertEquals(1, DBHelper.GetPedido(app, created).getBorrado());

		row(p, sent).findViewById(R.id.pay_button).performClick();
		// Pay only starts AcDatos with the album id, so the started intent is read back rather
		// than followed.
		Intent pay = shadowOf(app).getNextStartedActivity();
		assertEquals(AcDatos.class.getName(), pay.getComponent().getClassName());
		assertEquals(sent, pay.getStringExtra(AcPedidos.PARAM_ALBUM_ID));

		device.after(Duration.ofSeconds(4)); // the book button ignores taps within 3 s of the phone's start
		row(p, sent).findViewById(R.id.book_button).performClick();
		Activity book = device.follow();
		assertEquals(sent, ((AcBook) book).getIntent().getStringExtra(AcBook.PARAM_ALBUM_ID));
		assertEquals(10, app.countSelected()); // the saved book, rebuilt from the database
	}

	@Test
	public void paidOrderUploadsWhenThePhoneJoinsWifi() throws Exception {
		start();
		String id = saveBook(3);
		int ext = send(id);
		// With Wi-Fi off the started upload sends nothing, and the order stays at 2, which the
		// orders screen shows as En proceso de pago.
		device.setWifi(false);
		// after the payment the upload of that order starts (over mobile data it waits)
		app.startService(new Intent(app, UploadPhotosService.class).putExtra(UploadPhotosService.PARAM_ALBUM_ID, id));
		device.follow();
		assertEquals(2, BackendStub.order(ext).getInt("Estado"));
		assertTrue(BackendStub.uploads().isEmpty());
		// nor on a phone with no Wi-Fi radio
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		app.startService(new Intent(app, UploadPhotosService.class).putExtra(UploadPhotosService.PARAM_ALBUM_ID, id));
		device.follow();
		assertTrue(BackendStub.uploads().isEmpty());

		device.setWifi(true);
		// The connectivity broadcast is sent by hand after Wi-Fi comes back, so the app's receiver
		// sees the change.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		device.follow();
		List<BackendStub.Upload> up = BackendStub.uploads();
		// Three photos give three uploads in order; the second carries the backend id, the device
		// id, its order 2 and the same bytes as 2.jpg in the album folder.
		assertEquals(3, up.size());
		assertEquals("" + ext, up.get(1).fields().get("IDPedido"));
		assertEquals(Device.ANDROID_ID, up.get(1).fields().get("ClientID"));
		assertEquals("2", up.get(1).fields().get("OrdenLibro"));
		assertEquals("2.jpg", up.get(1).fields().get("NombreFoto"));
		assertTrue(java.util.Arrays.equals(Files.readAllBytes(new File(dir(id), "2.jpg").toPath()), up.get(1).data()));
		// The stub moves the order to 5 once the distinct photos it holds reach the order's count,
		// and the local order follows it.
		assertEquals(5, BackendStub.order(ext).getInt("Estado"));
		Order o = DBHelper.GetPedido(app, id);
		assertEquals(5, o.getEstado());
		assertTrue(o.areAllUp());
		assertTrue(notified(), notified().startsWith("Se subieron todas las fotos del pedido"));
	}

	@Test
	public void rowsFollowBackendStatesAndOnlyFinishedOrdersDelete() throws Exception {
		start();
		openOrders();
		// With no saved order the screen shows a dialog instead of a list; accepting it returns to
		// the start screen.
		assertEquals(app.getString(R.string.no_hay_ningun_pedido_guardado), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
		answer(AlertDialog.BUTTON_POSITIVE);
		assertTrue(device.top() instanceof AcInicial);
		// Counted before the broadcast, so any dialog the broadcast raised would change the total.
		int shown = ShadowDialog.getShownDialogs().size();
		android.support.v4.content.LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.garriria.imaphotos.upload.BROADCAST"));
		device.follow();
		assertEquals(shown, ShadowDialog.getShownDialogs().size()); // the closed screen follows uploads no more
		String local = saveBook(2), sent = saveBook(2);
		int ext = send(sent);
		AcPedidos p = openOrders();
		// The index is the backend Estado. For example, 4 shows Enviando fotos with only reload,
		// and 9 shows Entregado with only delete.
		String[] rows = {"Creado|PD-", "Guardado|P--", "En proceso de pago|---", "Pagado|--R", "Enviando fotos|--R",
				"Fotos enviadas|---", "Fotos enviadas|---", "Fotos enviadas|---", "Enviado|---", "Entregado|-D-"};
		for (int s = 0; s < rows.length; s++) {
			// The stub's state is changed directly; the local upload broadcast then makes the open
			// screen fetch the orders again.
			BackendStub.order(ext).put("Estado", s);
			android.support.v4.content.LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.garriria.imaphotos.upload.BROADCAST"));
			device.follow();
			assertEquals("Fotolibro|" + ext + "|" + rows[s], show(row(p, sent)));
			// The local order has no backend record, so it stays Creado whatever the backend says.
			assertEquals("Fotolibro|-|Creado|PD-", show(row(p, local)));
			Order o = DBHelper.GetPedido(app, sent);
			assertEquals(s, o.getEstado());
			// For states 1 to 8 a delete is refused: the record stays undeleted and the photos
			// remain. State 9 is deleted through the screen after the loop.
			if (s > 0 && s < 9) {
				o.delete(app);
				assertEquals(0, DBHelper.GetPedido(app, sent).getBorrado());
				assertTrue(new File(dir(sent), "1.jpg").exists());
			}
		}
		// The loop ends at 9, Entregado, whose row shows delete.
		row(p, sent).findViewById(R.id.delete_button).performClick();
		answer(AlertDialog.BUTTON_POSITIVE);
		assertNull(row(p, sent));
		assertFalse(dir(sent).exists());
	}

	@Test
	public void reloadUploadsOnlyThePhotosNotUpYet() throws Exception {
		start();
		String id = saveBook(3);
		int ext = send(id);
		// The second photo is removed before the upload and its bytes kept, so only two of three
		// photos reach the stub. The order stays at 4 locally, and the notification says the
		// upload was cancelled.
		File second = new File(dir(id), "2.jpg");
		byte[] kept = Files.readAllBytes(second.toPath());
		second.delete();
		app.startService(new Intent(app, UploadPhotosService.class).putExtra(UploadPhotosService.PARAM_ALBUM_ID, id));
		device.follow();
		assertEquals(2, BackendStub.uploads().size());
		assertEquals(4, DBHelper.GetPedido(app, id).getEstado());
		assertTrue(notified(), notified().startsWith("Se canceló la subida"));

		AcPedidos p = openOrders();
		assertEquals("Fotolibro|" + ext + "|Enviando fotos|--R", show(row(p, id)));
		// With the bytes back, reload sends just 2.jpg, the one photo missing. With all three in,
		// the stub moves the order to 5, and the row shows Fotos enviadas with no buttons.
		Files.write(second.toPath(), kept);
		row(p, id).findViewById(R.id.reload_button).performClick();
		answer(AlertDialog.BUTTON_POSITIVE);
		List<BackendStub.Upload> up = BackendStub.uploads();
		assertEquals(3, up.size());
		assertEquals("2.jpg", up.get(2).fields().get("NombreFoto"));
		assertEquals("Fotolibro|" + ext + "|Fotos enviadas|---", show(row(p, id)));
		assertEquals(5, BackendStub.order(ext).getInt("Estado"));
	}
}
