// The start command's host: runs the app under Robolectric on the stand-ins, from the launcher
// to its start screen, printing each screen reached and writing a PNG of it to target/screens.
package com.garriria.stubs;

import android.app.Activity;

import org.robolectric.RuntimeEnvironment;

import com.garriria.imaphotos.AcInicial;
import com.garriria.imaphotos.AcSplashScreen;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(AppLauncher.class);
		for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		Device device = new Device(RuntimeEnvironment.getApplication());
		Device.addPhotos("DCIM/Camara", 12);
		Device.addPhotos("Pictures/Vacaciones", 8);
		Activity screen = device.launch(AcSplashScreen.class);
		show(screen, 1);
		if (!(screen instanceof AcInicial)) {
			screen = device.after(Duration.ofSeconds(3));
			show(screen, 2);
		}
	}

	private static void show(Activity screen, int n) throws Exception {
		File png = new File("target/screens/" + n + "-" + screen.getClass().getSimpleName() + ".png");
		Device.screenshot(screen, png);
		System.out.println(Device.describe(screen) + "  -> " + png);
	}
}
