/*
 * Walks the prints flow from the pack list through folders, photo grid and photo list to checkout
 * on AcDatos, and checks the copy limits the photo list enforces. photoList skips the earlier
 * screens: it sets an order, photo size and selection on app and starts AcPhotoList directly,
 * while the other tests reach each screen by clicking and following. Rows are taken through row,
 * which scrolls and lays out the list first so buttons inside them can be clicked. alert reads the
 * latest alert dialog's message, which is how refusals are checked.
 */
package com.garriria.imaphotos;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garriria.stubs.Device;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Prints: pack, size, photos, copies, crop, min and max. */
public class PrintsTest extends AppTest {

	/** The list's row at pos, scrolled into view as a user would. */
	private static View row(ListView list, int pos) {
		// getChildAt counts from the first visible row, so pos is shifted by
		// getFirstVisiblePosition; a row not laid out gives null.
		list.setSelection(pos);
		shadowOf(list).populateItems();
		return list.getChildAt(pos - list.getFirstVisiblePosition());
	}

	private static String alert() {
		// Throws if no alert has been shown yet in the test.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private ListView packs() {
		// start() gives the start screen, and its new print button opens the pack list.
		start().findViewById(R.id.new_print_button).performClick();
		return device.follow().findViewById(R.id.list_view);
	}

	@Test
	public void newPrintWithFixedPackReachesCheckout() {
		ListView packs = packs();
		// Row 1 leads to the 10-copy pack that is item 0, and row 3 to item 2, so list positions
		// run one ahead of the wrapped adapter's items.
		PackAdapter pa = (PackAdapter) ((HeaderViewListAdapter) packs.getAdapter()).getWrappedAdapter();
		// IDProducto 2 and 3 are fixed packs, 5 is not
		assertEquals("ffv", "" + pa.getItemInfo(0).getType() + pa.getItemInfo(1).getType() + pa.getItemInfo(2).getType());
		row(packs, 1).findViewById(R.id.button).performClick();
		Activity dirs = device.follow();
		assertTrue(Device.describe(dirs).contains("[Elegí hasta 10 fotos]"));
		ListView folders = dirs.findViewById(R.id.list_view);
		folders.performItemClick(row(folders, 0), 0, 0);
		Activity grid = device.follow();
		View ver = grid.findViewById(R.id.buttonRight);
		// Ver stays hidden until a photo is picked.
		assertFalse(ver.isShown());
		GridView gv = grid.findViewById(R.id.gridView);
		shadowOf(gv).populateItems();
		device.follow();
		// Picks the first three photos of the folder.
		for (int i = 0; i < 3; i++) gv.performItemClick(gv.getChildAt(i), i, 0);
		device.follow();
		assertTrue(ver.isShown());
		ver.performClick();
		Activity list = device.follow();
		View r = row((ListView) list.findViewById(R.id.list_view), 0);
		// Three photos at one copy each make 3. Seven taps bring the first photo to 8 and the
		// total to the pack's 10, so the eighth tap is refused with the alert and the count stays
		// 8.
		for (int i = 0; i < 8; i++) r.findViewById(R.id.plus_button).performClick();
		assertTrue(alert().startsWith("Alcanzaste la cantidad de fotos permitidas (máximo 10)"));
		assertEquals("8", ((TextView) r.findViewById(R.id.quantity_edit_text)).getText().toString());
		list.findViewById(R.id.buttonRight).performClick();
		Activity datos = device.follow();
		assertTrue(datos instanceof AcDatos);
		assertEquals("IMG_SELECTED", datos.getIntent().getStringExtra("FROM"));
		// $ 150 is the price of the 10-copy pack, as reusedRowsShowAndTakeTheirOwnItem names it.
		assertEquals("Total a pagar: $ 150.00", ((TextView) datos.findViewById(R.id.datos_importe)).getText().toString());
		int[] copies = app.getSelectedList().stream().mapToInt(SelectedImage::getNumCopies).toArray();
		assertArrayEquals(new int[] { 8, 1, 1 }, copies);
	}

	@Test
	public void packWithoutCountGoesThroughSizes() {
		row(packs(), 3).findViewById(R.id.button).performClick();
		Activity sizes = device.follow();
		assertTrue(Device.describe(sizes).contains("[Clásica] [10x15] [Elegir] [Grande] [13x18]"));
		ListView list = sizes.findViewById(R.id.list_view);
		assertEquals("10.5x10.5", ((TextView) row(list, 2).findViewById(R.id.desc_text_view)).getText().toString());
		row(list, 1).findViewById(R.id.button).performClick();
		Activity dirs = device.follow();
		assertTrue(dirs instanceof AcDirs);
		assertEquals(2, app.getPhotoSize().getId());
		assertEquals(3, app.getPedido().getPaquete()); // the pack AcDatos takes the price of
		assertEquals(100, app.getPedido().getCantFotos());
	}

	/** The photo list of a pack of up to 24 copies (minimum 20), or of a chosen size. */
	private AcPhotoList photoList(int size, int... copies) {
		// A prints order of type 2 with 20 to 24 copies. Size 0 keeps these limits in force, while
		// size 2 skips them, as the last check of comprarChecksMinimumAndMaximum shows.
		Order o = new Order();
		o.setTipoProducto(2);
		o.setCantFotos(24);
		o.setCantFotosMinima(20);
		app.setPedido(o);
		app.setPhotoSize(new PhotoSize(size));
		// Each value adds one selected photo with that many copies, so the arguments sum to the
		// total being checked.
		for (int c : copies) {
			SelectedImageLocal s = new SelectedImageLocal();
			s.setNumCopies(c);
			app.addImage(s);
		}
		return (AcPhotoList) device.start(new Intent(app, AcPhotoList.class));
	}

	private Activity comprar(AcPhotoList list) {
		// Gives the screen left on top, which is AcPhotoList when the purchase is refused.
		list.findViewById(R.id.buttonRight).performClick();
		return device.follow();
	}

	@Test
	public void comprarChecksMinimumAndMaximum() {
		// Totals against 20 to 24: 5+14=19 is under the minimum; 20+5=25 is over the maximum and
		// gets its own message; 21 passes with a warning about the maximum, and accepting it goes
		// on to AcDatos; 24 passes straight.
		assertTrue(comprar(photoList(0, 5, 14)) instanceof AcPhotoList);
		assertTrue(alert().contains("(mínimo 20)"));
		assertTrue(comprar(photoList(0, 20, 5)) instanceof AcPhotoList);
		assertEquals(app.getString(R.string.excede_cantidad_copias), alert());
		assertTrue(comprar(photoList(0, 21)) instanceof AcPhotoList);
		assertTrue(alert().contains("(máximo 24)"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(device.follow() instanceof AcDatos);
		assertTrue(comprar(photoList(0, 24)) instanceof AcDatos);
		// a chosen size has no pack to check against
		assertTrue(comprar(photoList(2, 1)) instanceof AcDatos);
	}

	@Test
	public void copiesStayBetweenOneAndTheOrderCount() {
		// A photo stored with 0 copies shows 1, and minus never takes it below 1.
		ListView rows = photoList(0, 0, 23).findViewById(R.id.list_view);
		View first = row(rows, 0);
		TextView num = first.findViewById(R.id.quantity_edit_text);
		assertEquals("1", num.getText().toString());
		first.findViewById(R.id.minus_button).performClick();
		// The shown 1 plus 23 makes 24, the maximum, so plus is refused.
		first.findViewById(R.id.plus_button).performClick();
		assertEquals("1", num.getText().toString());
		assertTrue(alert().contains("(máximo 24)"));
		// Taking one copy from the second photo (23 to 22) frees room for the first to reach 2.
		row(rows, 1).findViewById(R.id.minus_button).performClick();
		row(rows, 0).findViewById(R.id.plus_button).performClick();
		assertEquals(2, app.getSelectedImage(0).getNumCopies());
		// Ticking crop sets it on the photo and explains it in an alert.
		row(rows, 0).findViewById(R.id.check_box).performClick();
		assertTrue(app.getSelectedImage(0).getCrop());
		assertEquals(app.getString(R.string.mensaje_crop), alert());
		// Deleting the first row leaves the former second photo, still at 22.
		row(rows, 0).findViewById(R.id.delete_button).performClick();
		assertEquals(1, app.countSelected());
		assertEquals(22, app.getSelectedImage(0).getNumCopies());
	}

	/** A row reused for another pack, size or photo shows that one's price and crop, and takes its size. */
	@Test
	public void reusedRowsShowAndTakeTheirOwnItem() {
		ListView packs = packs();
		PackAdapter pa = (PackAdapter) ((HeaderViewListAdapter) packs.getAdapter()).getWrappedAdapter();
		View r = pa.getView(2, pa.getView(0, null, packs), packs); // "Pack 10 copias" ($ 150) reused for "Copias sueltas"
		assertEquals("", ((TextView) r.findViewById(R.id.price_text_view)).getText().toString());
		row(packs, 3).findViewById(R.id.button).performClick();
		ListView sizes = device.follow().findViewById(R.id.list_view);
		// Item 2's view is built on item 0's reused view, and its button must still pick item 2's
		// size, id 3.
		sizes.getAdapter().getView(2, sizes.getAdapter().getView(0, null, sizes), sizes).findViewById(R.id.button).performClick();
		device.follow();
		assertEquals(3, app.getPhotoSize().getId());

		ListView rows = photoList(0, 1, 1).findViewById(R.id.list_view);
		row(rows, 0).findViewById(R.id.check_box).performClick();
		// Binding item 1 onto row 0's ticked view shows item 1's unticked crop and changes neither
		// photo's stored value.
		r = rows.getAdapter().getView(1, row(rows, 0), rows);
		assertFalse(((CheckBox) r.findViewById(R.id.check_box)).isChecked());
		assertTrue(app.getSelectedImage(0).getCrop());
		assertFalse(app.getSelectedImage(1).getCrop());
	}
}
