package com.garriria.imaphotos;

import com.garriria.stubs.BackendStub;
import com.garriria.stubs.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * The phone and the servers for every test: a device with two photo folders, the stand-ins
 * emptied, the app opened from its launcher up to the start screen.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected Device device;
	protected ImaPhotosApplication app;

	@Before
	public void setUpDevice() throws Exception {
		app = (ImaPhotosApplication) RuntimeEnvironment.getApplication();
		device = new Device(app);
		BackendStub.reset();
		// A new phone: the app's process-wide database helper starts again with this test's files.
		Field db = DBHelper.class.getDeclaredField("instance");
		db.setAccessible(true);
		db.set(null, null);
		Device.addPhotos("DCIM/Camara", 12);
		Device.addPhotos("Pictures/Vacaciones", 8);
	}

	@After
	public void tearDown() {
		device.close();
	}

	/** From the launcher to the start screen. */
	protected AcInicial start() {
		return (AcInicial) device.launch(AcSplashScreen.class);
	}
}
