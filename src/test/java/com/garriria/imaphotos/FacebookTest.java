package com.garriria.imaphotos;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.facebook.AccessToken;
import com.garriria.stubs.Device;
import com.garriria.stubs.GraphStub;
import com.garriria.stubs.StubServer;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class FacebookTest extends AppTest {

	/** Taps the row of the source list whose album is named name. */
	static Activity tap(Device device, Activity a, String name) {
		ListView list = (ListView) a.findViewById(R.id.list_view);
		shadowOf(list).populateItems();
		for (int i = 0; i < list.getCount(); i++)
			if (name.equals(((AlbumInfo) list.getAdapter().getItem(i)).getName())) {
				list.performItemClick(list.getChildAt(i), i, 0);
				return device.follow();
			}
		throw new AssertionError(name + " not in " + Device.describe(a));
	}

	/** Taps the grid's cells at the given positions, then goes back a screen if back is set. */
	static GridView pick(Device device, Activity grid, boolean back, int... cells) throws InterruptedException {
		GridView g = (GridView) grid.findViewById(R.id.gridView);
		for (int i : cells) {
			// The grid shows few rows on this small screen: cells are asked of its adapter, and
			// waited for (Instagram's image loader runs on its own threads)
			View cell = null;
			for (int t = 0; t < 60 && (cell == null || !((LoaderImageView) cell).isReady()); t++) {
				if (t % 20 == 0) cell = g.getAdapter().getView(i, null, g);
				device.follow();
				Thread.sleep(50);
			}
			g.performItemClick(cell, i, 0);
			device.follow();
		}
		if (back) device.back();
		return g;
	}

	static Activity dirs(Device device, AcInicial inicial) {
		inicial.findViewById(R.id.new_album_button).performClick();
		return device.follow();
	}

	@Test
	public void facebookAlbumPhotosGoIntoASavedBook() throws Exception {
		Activity dirs = dirs(device, start());
		pick(device, tap(device, dirs, "Camara"), true, 0, 1, 2, 3, 4);
		Activity fb = tap(device, dirs, "FACEBOOK");
		assertTrue(Device.describe(fb), Device.describe(fb).contains("[Fotos tuyas] [Vacaciones] [3 fotos] [Amigos] [2 fotos]"));
		GridView g = pick(device, tap(device, fb, "Vacaciones"), true, 0, 1, 2);
		assertEquals(3, g.getCount());
		Activity grid = tap(device, fb, "Amigos");
		pick(device, grid, false, 0, 1);
		assertEquals(10, app.getBkNum());
		assertEquals(10, app.countSelected());
		// The strip shows the picked photos: the last two from Facebook
		LinearLayout strip = (LinearLayout) grid.findViewById(R.id.scrollLinearLayout);
		assertNotNull(((BitmapDrawable) ((ImageView) strip.getChildAt(9)).getDrawable()).getBitmap());
		device.after(Duration.ofSeconds(4)); // AcGrid ignores taps within 3 s of the phone's start
		grid.findViewById(R.id.buttonRight).performClick();
		Activity book = device.follow();
		assertTrue(Device.describe(book), book instanceof AcBook);
		// A Facebook photo that comes as no image: the copy fails, says so and keeps no file of it
		Map<String, HttpHandler> hosts = StubServer.hosts();
		HttpHandler graph = hosts.get("graph.facebook.com");
		try {
			hosts.put("graph.facebook.com", x -> {
				x.sendResponseHeaders(200, 2);
				x.getResponseBody().write("{}".getBytes());
			});
			book.findViewById(R.id.buttonCenter).performClick();
			device.follow();
		} finally {
			hosts.put("graph.facebook.com", graph);
		}
		AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Error al guardar las imágenes.\n No se pudieron grabar todas.", shadowOf(error).getMessage().toString());
		error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		book.findViewById(R.id.buttonCenter).performClick();
		device.follow();
		// Facebook photos are saved as downloaded in their largest size: 6 is foto1 (600x400), 10 foto5 (800x450)
		File dir = app.getPedido().getAlbumDir();
		assertEquals(10, dir.list((d, n) -> n.endsWith(".jpg")).length);
		assertEquals("800x450", size(new File(dir, "10.jpg")));
		assertTrue(size(new File(dir, "6.jpg")).startsWith("600x"));
		// "No, más tarde", then saved again: the order's rows are updated, its Facebook photos among them
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		book.findViewById(R.id.buttonCenter).performClick();
		device.follow();
		Order saved = DBHelper.GetPedido(app, app.getPedido().getId());
		assertEquals(10, saved.getImages().size());
		for (SelectedImage s : saved.getImages()) assertEquals(s.getOrden() + ".jpg", s.getName());
	}

	/** A row still loading an album's cover, reused for "Fotos tuyas" (no cover), keeps the icon. */
	@Test
	public void reusedRowWithoutCoverKeepsTheIcon() throws Exception {
		ListView list = (ListView) tap(device, dirs(device, start()), "FACEBOOK").findViewById(R.id.list_view);
		View row = list.getAdapter().getView(1, null, list);
		list.getAdapter().getView(0, row, list);
		ImageView cover = (ImageView) row.findViewById(R.id.cover_photo);
		Drawable icon = cover.getDrawable();
		device.follow();
		assertSame(icon, cover.getDrawable());
	}

	/** A saved photo's width x height. */
	static String size(File f) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(f.getPath(), o);
		return o.outWidth + "x" + o.outHeight;
	}

	/** ImageAdapter keeps every photo of a Graph list given largest first, with its smallest, largest and book (< 400 high) sizes. */
	@Test
	public void facebookPhotosTakeSmallestLargestAndBookSizes() throws Exception {
		Activity grid = tap(device, tap(device, dirs(device, start()), "FACEBOOK"), "Fotos tuyas");
		GridView g = pick(device, grid, false, 1);
		assertEquals(5, g.getCount());
		String[] large = {"1001_400", "1002_600", "1003_480", "1004_480", "1005_450"};
		for (int i = 0; i < 5; i++) {
			GridHolder h = (GridHolder) ((LoaderImageView) g.getAdapter().getView(i, null, g)).getImageView().getTag();
			assertTrue(h.fbMaxSource, h.fbMaxSource.endsWith("/img/" + large[i] + ".jpg"));
			assertTrue(h.fbMinSource, h.fbMinSource.endsWith("/img/" + (1001 + i) + "_130.jpg"));
			assertTrue(h.fbBookSource, h.fbBookSource.endsWith("/img/" + (1001 + i) + "_320.jpg"));
		}
		// The strip's photo opens in AcFullSize at its book size (foto2 at 320 high)
		LinearLayout strip = (LinearLayout) grid.findViewById(R.id.scrollLinearLayout);
		strip.getChildAt(0).performClick();
		Activity full = device.follow();
		assertEquals(320, ((BitmapDrawable) ((ImageView) full.findViewById(R.id.imageView)).getDrawable()).getBitmap().getHeight());
		while (device.top() != null) device.back();
		assertNull(com.facebook.AccessToken.getCurrentAccessToken()); // leaving the start screen logs out
	}

	/** A photo given only in sizes 400 or more high is kept, its book size its smallest; an error answer leaves the grid empty. */
	@Test
	public void facebookPhotosWithoutSmallSizesOrWithAnErrorAnswer() throws Exception {
		Activity fb = tap(device, dirs(device, start()), "FACEBOOK");
		String[] albums = {"Vacaciones", "Fotos tuyas"};
		try {
			GraphStub.heights = new int[0]; // each photo in its own size only: 400 to 600 high
			for (int a = 0; a < 2; a++) {
				GridView g = tap(device, fb, albums[a]).findViewById(R.id.gridView);
				assertEquals(3 + 2 * a, g.getCount());
				GridHolder h = (GridHolder) ((LoaderImageView) g.getAdapter().getView(0, null, g)).getImageView().getTag();
				assertEquals(h.fbMaxSource, h.fbBookSource);
				device.back();
			}
			AccessToken.setCurrentAccessToken(new AccessToken("")); // a session the Graph refuses
			for (String album : albums) {
				assertEquals(0, ((GridView) tap(device, fb, album).findViewById(R.id.gridView)).getCount());
				device.back();
			}
		} finally {
			GraphStub.heights = new int[] {480, 320, 130};
			AccessToken.setCurrentAccessToken(null);
		}
	}
}
