package com.garriria.imaphotos;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;
import android.widget.ListView;

import com.garriria.stubs.BackendStub;
import com.garriria.stubs.Device;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
		// a new phone: new orders database and local broadcasts (both kept in static fields)
		for (Field f : new Field[] {DBHelper.class.getDeclaredField("instance"), LocalBroadcastManager.class.getDeclaredField("mInstance")}) {
			f.setAccessible(true);
			f.set(null, null);
		}
		BackendStub.reset();
		Device.addPhotos("DCIM/Camara", 12);
		Device.addPhotos("Pictures/Vacaciones", 8);
	}

	@After
	public void tearDown() {
		device.close();
	}

	/** Fills the buyer's data on AcDatos (the postal code as given, if given) and presses "Pagar". */
	protected Activity pay(Activity datos, String cp) {
		for (int id : new int[] {R.id.datos_nombre, R.id.datos_apellido, R.id.datos_direccion, R.id.datos_localidad,
				R.id.datos_provincia, R.id.datos_pais, R.id.datos_cp, R.id.datos_telefono, R.id.datos_mail}) {
			((EditText) datos.findViewById(id)).setText(id == R.id.datos_mail ? "ana@mail.example" : "Ana");
		}
		if (cp != null) ((EditText) datos.findViewById(R.id.datos_cp)).setText(cp);
		datos.findViewById(R.id.datos_pagar).performClick();
		return device.follow();
	}

	/** From the start screen, a print order of "Pack 10 copias": its folder list. */
	protected Activity pack10(AcInicial inicial) {
		inicial.findViewById(R.id.new_print_button).performClick();
		ListView packs = (ListView) device.follow().findViewById(R.id.list_view);
		shadowOf(packs).populateItems();
		packs.getChildAt(1).findViewById(R.id.button).performClick();
		return device.follow();
	}

	/** From the launcher to the start screen. */
	protected AcInicial start() {
		return (AcInicial) device.launch(AcSplashScreen.class);
	}
}
