/*
 * Robolectric tests that drive album making on the simulated device: picking phone photos folder
 * by folder, deleting one from the full-size view, building the book's pages, saving copies and
 * rows through DBHelper, and reopening the saved order. Other tests turn the screen and retry a
 * save that failed for lack of storage, or call the selection, Order and DBHelper methods and Book
 * directly. The helpers below act on the device and app fields that come from AppTest. Each click
 * is followed by device.follow() so the screen it opens is on top before the next step.
 */
package com.garriria.imaphotos;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import com.garriria.stubs.Device;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The photobook from the phone's folders (the book has 10 pages in stubs/data/catalogo.json). */
public class BookTest extends AppTest {

	/**
	 * Checks only the rows the list has laid out (getChildCount) and clicks each one whose album
	 * name equals name. It then returns whatever screen the click opened.
	 */
	private Activity folder(Activity dirs, String name) {
		ListView list = dirs.findViewById(R.id.list_view);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (name.equals(((LocalSourceAdapter) list.getAdapter()).getItemAlbumInfo(i).getName())) list.performItemClick(list.getChildAt(i), i, 0);
		}
		return device.follow();
	}

	/**
	 * Cells are tapped in the given order and a position may repeat. Following after each tap lets
	 * the selection change land before the next tap, which the toggle and 10-photo-limit checks
	 * depend on.
	 */
	private void tap(Activity grid, int... cells) {
		GridView gv = grid.findViewById(R.id.gridView);
		for (int i : cells) {
			gv.performItemClick(gv.getChildAt(i), i, 0);
			device.follow();
		}
	}

	/**
	 * Reads the message before pressing the positive button, so callers can check which dialog
	 * they confirmed.
	 */
	private String dialogYes() {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		String msg = shadowOf(d).getMessage().toString();
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		device.follow();
		return msg;
	}

	/**
	 * Reads the DATA column, the file path, of one MediaStore image by id. The id is assumed to
	 * exist, since moveToFirst's result is not checked.
	 */
	private static String path(int mediaId) {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + mediaId), null, null, null, null);
		c.moveToFirst();
		String p = c.getString(c.getColumnIndex(MediaStore.Images.Media.DATA));
		c.close();
		return p;
	}

	/**
	 * Reads Book's private pages list by reflection from the view with id book, so the tests can
	 * count pages and inspect their bitmaps.
	 */
	@SuppressWarnings("unchecked")
	private static List<Page> pages(Activity book) throws Exception {
		Field f = Book.class.getDeclaredField("pages");
		f.setAccessible(true);
		return (List<Page>) f.get(book.findViewById(R.id.book));
	}

	/**
	 * A zero getOrdenPortada means the photo is not on the grid page, so it is skipped. The set
	 * must then equal exactly 1 to 9: every cell used and no other number.
	 */
	private static void assertCoverGrid(List<SelectedImage> images) {
		Set<Integer> cells = new HashSet<>();
		for (SelectedImage img : images) if (img.getOrdenPortada() != 0) cells.add(img.getOrdenPortada());
		assertEquals(Set.of(1, 2, 3, 4, 5, 6, 7, 8, 9), cells); // each cell once: 9 of the 10 photos
	}

	@Test
	public void newAlbumFromTwoFoldersIsSavedWithItsCopies() throws Exception {
		device.after(Duration.ofSeconds(60)); // the phone has been on a while (AcGrid ignores taps in its first 3 s)
		start().findViewById(R.id.new_album_button).performClick();
		Activity dirs = device.follow();
		String text = Device.describe(dirs);
		assertTrue(text, text.contains("[Elegí 10 fotos]") && text.contains("[Camara] [12 fotos]") && text.contains("[Vacaciones] [8 fotos]") && text.contains("[FACEBOOK]"));

		// Camara cells 0–6 give 7 photos, and the repeated 6 drops one, so the strip shows 6.
		Activity grid = folder(dirs, "Camara");
		tap(grid, 0, 1, 2, 3, 4, 5, 6, 6); // the second tap on 6 unselects it
		ViewGroup strip = grid.findViewById(R.id.scrollLinearLayout);
		assertEquals(6, strip.getChildCount());
		grid = folder(device.back(), "Vacaciones");
		// Six from Camara plus three here make 9, one short of 10, so Siguiente is still hidden.
		tap(grid, 0, 1, 2);
		assertEquals(View.GONE, grid.findViewById(R.id.buttonRight).getVisibility());
		tap(grid, 3, 4); // the 11th tap does nothing
		assertEquals(10, app.countSelected());
		assertEquals(View.VISIBLE, grid.findViewById(R.id.buttonRight).getVisibility());

		// The strip opens the first photo full size; deleting it renumbers the rest.
		int first = ((SelectedImageLocal) app.getSelectedImage(0)).getId();
		strip = grid.findViewById(R.id.scrollLinearLayout);
		strip.getChildAt(0).performClick();
		Activity full = device.follow();
		assertTrue(full instanceof AcFullSize);
		assertNotNull(((android.widget.ImageView) full.findViewById(R.id.imageView)).getDrawable());
		full.findViewById(R.id.delete_button).performClick();
		dialogYes();
		assertSame(grid, device.top());
		// With the first of 10 gone, the other 9 are renumbered 1 to 9 with no gap, and the strip
		// shrinks to match.
		assertEquals(9, app.countSelected());
		assertFalse(app.isSelected('l', first, "", ""));
		assertEquals(1, app.getSelectedImage(0).getOrden());
		assertEquals(9, app.getSelectedImage(8).getOrden());
		assertEquals(9, ((ViewGroup) grid.findViewById(R.id.scrollLinearLayout)).getChildCount());
		// Cell 4 of Vacaciones was the refused 11th tap, so tapping it now brings the count back
		// to 10.
		tap(grid, 4);

		grid.findViewById(R.id.buttonRight).performClick();
		Activity book = device.follow();
		assertTrue(book instanceof AcBook);
		List<Page> pages = pages(book);
		assertEquals(16, pages.size()); // cover, blank, grid, 10 photos, logo, blank, back cover
		// subList(3, 13) is exclusive at the end, so it covers the ten photo pages after cover,
		// blank and grid.
		for (Page p : pages.subList(3, 13)) assertTrue(p.isBitmap());
		assertCoverGrid(app.getSelectedList());
		Bitmap before = pages.get(2).getBitmap();
		// Editar builds a new grid bitmap, a new object in place of the old one, and must still
		// place every cell once.
		book.findViewById(R.id.buttonLeft).performClick(); // Editar
		assertNotSame(before, pages.get(2).getBitmap());
		assertCoverGrid(app.getSelectedList());

		// The id is read before saving so the database row and the copies folder can be found by
		// it.
		String id = app.getPedido().getId();
		book.findViewById(R.id.buttonCenter).performClick(); // Guardar
		device.follow();
		assertTrue(dialogYes().startsWith("Las fotos se guardaron"));
		Activity datos = device.top();
		assertTrue(datos instanceof AcDatos);
		assertEquals(id, datos.getIntent().getStringExtra(AcBook.PARAM_ALBUM_ID));

		Order saved = DBHelper.GetPedido(app, id);
		assertEquals(10, saved.getImages().size());
		File dir = new File(Environment.getExternalStorageDirectory(), "imaphotos/" + id);
		// Copies are named by place: 1.jpg to 10.jpg, each non-empty.
		for (int i = 1; i <= 10; i++) assertTrue(new File(dir, i + ".jpg").length() > 0);
		assertCoverGrid(saved.getImages());

		// Reopened from the database, the book is read from the copies, cover grid as saved.
		book = device.start(new Intent(app, AcBook.class).putExtra(AcBook.PARAM_ALBUM_ID, id));
		assertEquals(16, pages(book).size());
		for (SelectedImage img : app.getSelectedList()) {
			// Each photo's MediaStore path now points at its copy, named after its orden.
			assertEquals(new File(dir, img.getOrden() + ".jpg").getAbsolutePath(), path(((SelectedImageLocal) img).getId()));
		}
		assertEquals(saved.getImages().get(4).getOrdenPortada(), app.getSelectedImage(4).getOrdenPortada());
	}

	@Test
	public void turnedBookKeepsItsOrderAndAFailedSaveCanBeRetried() throws Exception {
		device.after(Duration.ofSeconds(60));
		Activity grid = folder(FacebookTest.dirs(device, start()), "Camara");
		// 7 Camara photos plus 3 from Vacaciones reach the 10 the book needs.
		tap(grid, 0, 1, 2, 3, 4, 5, 6);
		tap(folder(device.back(), "Vacaciones"), 0, 1, 2);
		device.top().findViewById(R.id.buttonRight).performClick();
		device.follow();
		String id = app.getPedido().getId();
		Activity book = device.rotate(); // made anew from its saved state: same order, buttons set
		assertEquals(16, pages(book).size());
		assertEquals(id, app.getPedido().getId());

		// No memory to save to: the service says so, the progress closes and Guardar tries again
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		book.findViewById(R.id.buttonCenter).performClick();
		device.follow();
		assertEquals(app.getString(R.string.error_guardado_imagenes_memoria), dialogYes());
		// After the failure no progress dialog may stay open, or it would block the retry.
		for (android.app.Dialog d : ShadowDialog.getShownDialogs()) assertFalse(d instanceof android.app.ProgressDialog && d.isShowing());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Counting the dialogs first lets the retry be checked for exactly two new ones.
		int shown = ShadowDialog.getShownDialogs().size();
		book.findViewById(R.id.buttonCenter).performClick();
		device.follow();
		assertEquals(shown + 2, ShadowDialog.getShownDialogs().size()); // progress and saved, on the turned screen alone
		assertTrue(dialogYes().startsWith("Las fotos se guardaron"));
		assertEquals(10, DBHelper.GetPedido(app, id).getImages().size());
	}

	/**
	 * Only the id and orden are set, enough for the selection and Order methods under test.
	 */
	private static SelectedImageLocal local(int id, int orden) {
		SelectedImageLocal img = new SelectedImageLocal();
		img.putId(id);
		img.setOrden(orden);
		return img;
	}

	@Test
	public void selectionRenumbersAndOrderStatesDecideUploadAndVisibility() {
		app.setPedido(new Order());
		// Ids 11 to 14 take orden 1 to 4. Removing 12 leaves 11, 13 and 14 renumbered 1 to 3, so
		// 14 sits at index 2 with orden 3.
		for (int i = 1; i <= 4; i++) app.addImage(local(10 + i, i));
		app.removeImage('l', 12, "", "");
		app.removeImage(7); // no such place: nothing changes
		assertEquals(3, app.countSelected());
		assertEquals(2, app.getIndexOf('l', 14, "", ""));
		assertEquals(3, app.getSelectedImage(2).getOrden());
		// Removing index 0 drops 11, so 13 moves to the front with orden 1 and 14 has orden 2.
		app.removeImageAt(0);
		assertFalse(app.isSelected('l', 11, "", ""));
		assertEquals(13, (int) ((SelectedImageLocal) app.getSelectedImage(0)).getId());
		assertEquals(1, app.getSelectedImage(0).getOrden());
		assertEquals(2, app.getSelectedImage(1).getOrden());

		Order o = new Order();
		assertTrue(o.areAllUp()); // no photos: nothing left to upload
		o.getImages().add(local(1, 1));
		assertFalse(o.areAllUp());
		// An order counts as all up only once every photo has estado 1.
		o.getImages().get(0).setEstado(1);
		assertTrue(o.areAllUp());
		// Estado 0 to 9, each tried while not deleted and then deleted. Only 2 to 4 may upload,
		// and only while not deleted. A deleted order stays visible only for 1 to 8.
		for (int estado = 0; estado <= 9; estado++) {
			o.setEstado(estado);
			o.setBorrado(0);
			assertEquals("estado " + estado, estado >= 2 && estado <= 4, o.canUpload());
			assertTrue(o.esVisible());
			assertTrue(o.estaEnEstado(8, estado) && !o.estaEnEstado(estado + 1, estado - 1));
			o.setBorrado(1);
			assertFalse(o.canUpload());
			assertEquals("estado " + estado, estado != 0 && estado != 9, o.esVisible());
		}
	}

	@Test
	public void saveFotoUpdatesItsPlaceAndGetPedidoReadsTheOrderBack() {
		assertNull(DBHelper.GetPedido(app, "none"));
		// Order p1 is saved with tipo producto 1. The p2 photo added below must not appear in p1.
		DBHelper.SavePedido(app, "p1", "", 0, 1, 1, 0, 0, 3, 0, 0);
		DBHelper.SaveFoto(app, 0, "p1", "2.jpg", 2, 5, 1, 0, false);
		DBHelper.SaveFoto(app, 0, "p1", "1.jpg", 1, 0, 1, 90, false);
		DBHelper.SaveFoto(app, 1, "p1", "2.jpg", 2, 3, 1, 0, true); // same place: updated
		DBHelper.SaveFoto(app, 0, "p2", "1.jpg", 1, 0, 1, 0, false); // another order
		Order o = DBHelper.GetPedido(app, "p1");
		assertEquals(1, o.getTipoProducto());
		assertTrue(o.estaEnEstadoCopiaLocal(2));
		assertEquals(2, o.getImages().size());
		SelectedImage a = o.getImages().get(0), b = o.getImages().get(1);
		// Rows come back sorted by orden, not in the order they were saved: 1.jpg with its 90°
		// orientation comes first. The 2.jpg row holds the values of its second save.
		assertEquals("1.jpg", a.getName());
		assertEquals(90, a.getOrientation());
		assertEquals(2, b.getOrden());
		assertEquals(3, b.getOrdenPortada());
		assertEquals(1, b.getEstado());
		assertTrue(b.getCrop());
	}

	/** Book as SavedBookWorkerTask builds it: a cover grid of fewer photos than cells; a background from a file or content address. */
	@Test
	public void bookGridOfFewPhotosAndBackgroundFromAnAddress() throws Exception {
		// Built directly, without an activity, as the background worker builds it.
		Book book = new Book(app);
		List<SelectedImage> few = new ArrayList<>();
		book.setSelectedList(few);
		// With no photos the grid is filled on the test thread, so this call must return.
		book.addGrid(-1, 3, 3, 2);
		// The list is filled after being passed to the book, and addGrid is expected to see these
		// three photos.
		for (int i = 1; i <= 3; i++) few.add(local(i, i));
		// Run on a worker with a 20 s join, so a grid fill that never ends fails the assert
		// instead of hanging the run.
		Thread worker = new Thread(() -> book.addGrid(-1, 3, 3, 2));
		worker.start();
		worker.join(20000);
		assertFalse("the grid is never done", worker.isAlive());
		Set<Integer> cells = new HashSet<>();
		for (SelectedImage img : few) cells.add(img.getOrdenPortada());
		// Three photos on a 3×3 grid take cells 1, 2 and 3.
		assertEquals(Set.of(1, 2, 3), cells);

		Field bg = Book.class.getDeclaredField("background");
		bg.setAccessible(true);
		Cursor c = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {"_id"}, null, null, null);
		c.moveToFirst();
		Uri content = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + c.getInt(0));
		c.close();
		// The same first image is tried once by content address and once by file address. The
		// field is cleared each time so a value left from before cannot pass the check.
		for (Uri address : new Uri[] {content, Uri.fromFile(new File(path(Integer.parseInt(content.getLastPathSegment()))))}) {
			bg.set(book, null);
			book.setBackground(address);
			assertNotNull(address.toString(), bg.get(book));
		}
	}
}
