/*
 * Tests of Instagram as a photo source: its entry opens a grid of recent photos directly, picks
 * toggle in the shared selection, the full-size view downloads the photo, and saved or paid orders
 * hold a file for every photo. Images load on background threads, so the tests poll, running the
 * device's pending work and sleeping 50 ms between checks.
 */
package com.garriria.imaphotos;

import static org.junit.Assert.*;

import android.app.Activity;
import android.os.AsyncTask;
import android.graphics.drawable.BitmapDrawable;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garriria.instagram.imaphotos.InstagramPhotoWorkerTask;
import com.garriria.instagram.imaphotos.InstagramSession;
import com.garriria.stubs.BackendStub;
import com.garriria.stubs.MercadoPagoStub;

import java.io.File;
import java.time.Duration;

import org.junit.Test;

public class InstagramTest extends AppTest {

	@Test
	public void instagramEntryShowsRecentPhotosToPick() throws Exception {
		// Unlike the folders, the Instagram entry goes straight to AcGrid, with no album list.
		Activity grid = FacebookTest.tap(device, FacebookTest.dirs(device, start()), "INSTAGRAM");
		assertTrue(grid instanceof AcGrid);
		// Picks the newest (foto5) and the third (foto3), then drops the newest
		GridView g = FacebookTest.pick(device, grid, false, 0, 2, 0);
		assertEquals(5, g.getCount());
		assertEquals(1, app.countSelected());
		// Of the two picks only the third cell stays, and its id is "2".
		assertEquals("2", ((SelectedImageInstagram) app.getSelectedImage(0)).getId());
		// The strip's photo opens in AcFullSize at standard resolution: foto3, 640x480 at 640 wide
		LinearLayout strip = (LinearLayout) grid.findViewById(R.id.scrollLinearLayout);
		assertEquals(1, strip.getChildCount());
		strip.getChildAt(0).performClick();
		ImageView full = device.follow().findViewById(R.id.imageView);
		for (int t = 0; t < 100 && !(full.getDrawable() instanceof BitmapDrawable); t++) { // downloaded off the screen's thread
			Thread.sleep(50);
			device.follow();
		}
		assertEquals(480, ((BitmapDrawable) full.getDrawable()).getBitmap().getHeight());

		// With 9 phone photos the book is saved: a file for every photo, the Instagram one as downloaded
		device.back();
		device.back();
		grid = FacebookTest.tap(device, device.top(), "Camara");
		// Nine phone photos after the Instagram one make 10. The Instagram photo, picked first, is
		// saved as 1.jpg.
		FacebookTest.pick(device, grid, false, 0, 1, 2, 3, 4, 5, 6, 7, 8);
		device.after(Duration.ofSeconds(4)); // AcGrid ignores taps within 3 s of the phone's start
		grid.findViewById(R.id.buttonRight).performClick();
		device.follow().findViewById(R.id.buttonCenter).performClick(); // Guardar
		device.follow();
		File dir = app.getPedido().getAlbumDir();
		assertEquals(10, dir.list((d, n) -> n.endsWith(".jpg")).length);
		assertEquals("640x480", FacebookTest.size(new File(dir, "1.jpg")));
	}

	/** A grid cell reused for another photo shows it, and so does a task given no cache. */
	@Test
	public void reusedCellAndTaskWithoutCacheShowTheirPhoto() throws Exception {
		Activity grid = FacebookTest.tap(device, FacebookTest.dirs(device, start()), "INSTAGRAM");
		GridView g = (GridView) grid.findViewById(R.id.gridView);
		// A cell made for position 0 and then reused for position 3 must become ready again with
		// the new photo.
		LoaderImageView cell = (LoaderImageView) g.getAdapter().getView(0, null, g);
		waitReady(cell);
		g.getAdapter().getView(3, cell, g);
		waitReady(cell);
		cell.loading();
		// The task is given a null cache and must still make the cell ready.
		new InstagramPhotoWorkerTask(cell, grid, null, new InstagramSession(grid)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 3, 100, 100, 0);
		waitReady(cell);
	}

	/**
	 * Polls up to 60 times, 50 ms apart, about 3 s, running posted work on each poll, then fails
	 * if the cell is still not ready.
	 */
	private void waitReady(LoaderImageView cell) throws InterruptedException {
		for (int t = 0; t < 60 && !cell.isReady(); t++) {
			device.follow();
			Thread.sleep(50);
		}
		assertTrue(cell.isReady());
	}

	@Test
	public void paidPrintOrderWithInstagramPhotosCountsAndUploadsThemAll() throws Exception {
		MercadoPagoStub.paid = p -> true;
		try {
			Activity dirs = pack10(start());
			// Five phone photos and five Instagram photos, with back after each grid, make the
			// pack's 10.
			FacebookTest.pick(device, FacebookTest.tap(device, dirs, "Camara"), true, 0, 1, 2, 3, 4);
			FacebookTest.pick(device, FacebookTest.tap(device, dirs, "INSTAGRAM"), true, 0, 1, 2, 3, 4);
			dirs.findViewById(R.id.buttonRight).performClick();
			device.follow().findViewById(R.id.buttonRight).performClick(); // Comprar
			String id = app.getPedido().getId();
			pay(device.follow(), null);
			Order saved = DBHelper.GetPedido(app, id);
			// Every photo, Instagram ones included, is copied, counted, sent as Cantidad 10 and
			// uploaded. The paid order ends at estado 5.
			assertEquals(10, saved.getAlbumDir().list().length);
			assertEquals(10, saved.getCopias());
			assertEquals(10, BackendStub.orders().get(0).getInt("Cantidad"));
			assertEquals(10, BackendStub.uploads().size());
			assertEquals(5, saved.getEstado());
		} finally {
			MercadoPagoStub.paid = p -> false;
		}
	}
}
