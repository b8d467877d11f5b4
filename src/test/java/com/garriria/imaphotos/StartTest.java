/*
 * Checks the app's start: the launch fetches config and shipping methods, the splash shows an ad
 * and then gives way to the start screen, the start screen's text flipper and menu work, and an
 * error report sent from a worker thread reaches the backend stub's log.
 */
package com.garriria.imaphotos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.ViewFlipper;

import com.garriria.stubs.AdsStub;
import com.garriria.stubs.BackendStub;
import com.garriria.stubs.StubServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.time.Duration;

public class StartTest extends AppTest {

	@Test
	public void startFetchesConfigAndShippingThenOpensStartScreen() {
		start();
		assertTrue(app.getServerOn());
		assertEquals(2, app.getDelivery().size());
		// A size-2 list has no index 2, so get(2) here looks a method up by key, not by position.
		assertEquals("Correo a domicilio", app.getDelivery().get(2).name);
	}

	@Test
	public void adIsShownForThreeSecondsBeforeStartScreen() {
		// The ad stub serves the first file of this folder; the finally block puts the default
		// folder back for later tests.
		AdsStub.setDir(new File(StubServer.dir(), "photos"));
		try {
			AcSplashScreen splash = (AcSplashScreen) device.launch(AcSplashScreen.class);
			assertEquals(View.VISIBLE, splash.findViewById(R.id.imageViewFull).getVisibility());
			assertEquals(View.GONE, splash.findViewById(R.id.imageView).getVisibility());
			// After three seconds the splash gives way to the start screen.
			assertTrue(device.after(Duration.ofSeconds(3)) instanceof AcInicial);
		} finally {
			AdsStub.setDir(null);
		}
	}

	@Test
	public void startScreenFlipsAndMenuOpensFaq() {
		AcInicial inicial = start();
		ViewFlipper texts = inicial.findViewById(R.id.view_flipper_text);
		int shown = texts.getDisplayedChild();
		// The flipper has moved to another child after 3 s.
		device.after(Duration.ofSeconds(3));
		assertNotEquals(shown, texts.getDisplayedChild());

		inicial.findViewById(R.id.menu).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		MenuItem faq = popup.getMenu().getItem(0);
		assertEquals(inicial.getString(R.string.faq), faq.getTitle());
		// The listener is called directly with the FAQ item, as a tap on it would.
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(faq);
		Intent browser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(inicial.getString(R.string.faq_imaphotos), browser.getDataString());
	}

	@Test
	public void errorReportFromWorkerThreadReachesBackendLog() throws Exception {
		start(); // the app's database is open, as after any start
		Thread worker = new Thread(() -> new AcDatos().sendError("x"));
		// join waits for the worker; follow is then called so that any work the report left
		// pending runs before the log is read.
		worker.start();
		worker.join();
		device.follow();
		assertEquals("x", BackendStub.errors().get(0));
	}
}
