// Stand-in for the phone: Robolectric is the host, and this adds what it lacks. The state the app
// reads (ANDROID_ID, Wi-Fi, external storage), a MediaStore images provider over the photo folders
// of the stand-in external storage, and the launcher's part: it launches each activity the app
// starts, with its intent, runs each service it starts, and brings back the one below when the
// top one finishes.
package com.garriria.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

public class Device {

	public static final String ANDROID_ID = "stub-device-1";

	private final Application app;
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();

	/**
	 * Starts the stand-in servers and sets the phone up: Wi-Fi on, storage mounted, the photo
	 * folders copied from stubs/photos into the external storage and the media provider.
	 */
	public Device(Application app) {
		this.app = app;
		StubServer.start();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		setWifi(true);
		// An installed app is signed: the phone lists the certificate of its signature.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] { new Signature(app.getPackageName().getBytes()) };
		Robolectric.buildContentProvider(MediaProvider.class).create("media");
	}

	public void setWifi(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		if (on) shadowOf(cm).setActiveNetworkInfo(wifi);
		else shadowOf(cm).setActiveNetworkInfo(cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE));
	}

	/** Copies photos into a folder of the external storage, as a camera or a download would. */
	public static void addPhotos(String folder, int count) throws Exception {
		File[] photos = new File(System.getProperty("stubs.dir", "stubs"), "photos").listFiles();
		java.util.Arrays.sort(photos);
		File dir = new File(Environment.getExternalStorageDirectory(), folder);
		dir.mkdirs();
		for (int i = 0; i < count; i++) {
			File source = photos[i % photos.length];
			Files.copy(source.toPath(), new File(dir, String.format("IMG_%03d_%s", i + 1, source.getName())).toPath());
		}
	}

	/** Opens the app from the launcher, as a user would, and follows it. */
	public Activity launch(Class<? extends Activity> launcher) {
		Intent intent = new Intent(Intent.ACTION_MAIN).setClass(app, launcher);
		return start(intent);
	}

	/** Launches an intent that the app did not start itself (e.g. a screen opened by a test). */
	public Activity start(Intent intent) {
		open(intent);
		return follow();
	}

	/**
	 * Lets the app run until it is quiet: background tasks, loopers, services and activities it
	 * started, and activities that finished. Returns the activity on top.
	 */
	public Activity follow() {
		for (int round = 0; round < 200; round++) {
			settle();
			Intent next = shadowOf(app).getNextStartedService();
			if (next != null) {
				runService(next);
				continue;
			}
			next = shadowOf(app).getNextStartedActivity();
			if (next != null) {
				open(next);
				continue;
			}
			if (closeFinished()) continue;
			break;
		}
		return top();
	}

	/** Moves the clock on (for postDelayed work such as the splash's wait), then follows. */
	public Activity after(Duration time) {
		shadowOf(Looper.getMainLooper()).idleFor(time);
		return follow();
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/** Turns the phone: the top activity is made anew from its saved state, as a configuration change does. */
	public Activity rotate() {
		stack.get(stack.size() - 1).recreate();
		return follow();
	}

	/** Presses back on the top activity. */
	public Activity back() {
		top().onBackPressed();
		return follow();
	}

	/** Ends every activity and service, as leaving the app for good would. */
	public void close() {
		while (!stack.isEmpty()) {
			stack.remove(stack.size() - 1).pause().stop().destroy();
		}
		for (ServiceController<? extends Service> c : services.values()) c.destroy();
		services.clear();
		settle();
	}

	private void open(Intent intent) {
		if (intent.getComponent() == null) {
			return; // a browser, mail or chooser: not this app's; the test reads it from the intent
		}
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
			if (below != null && !below.get().isFinishing()) below.pause();
			stack.add(Robolectric.buildActivity(cls, intent).setup());
			if (below != null && !below.get().isFinishing()) below.stop().get().getWindow().getDecorView().dispatchWindowVisibilityChanged(View.GONE); // hidden, as the window manager tells a stopped activity (its flippers stop)
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private boolean closeFinished() {
		boolean closed = false;
		for (int i = stack.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> c = stack.get(i);
			if (c.get().isFinishing()) {
				boolean wasTop = i == stack.size() - 1;
				stack.remove(i);
				if (wasTop) c.pause();
				c.stop().destroy();
				if (wasTop && !stack.isEmpty() && !top().isFinishing()) {
					stack.get(stack.size() - 1).restart().start().resume().get().getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
				}
				closed = true;
			}
		}
		return closed;
	}

	@SuppressWarnings("unchecked")
	private void runService(Intent intent) {
		try {
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			ServiceController<? extends Service> c = services.get(cls);
			// a service that stopped itself is gone: the next start creates it anew
			if (c != null && (shadowOf(c.get()).isStoppedBySelf() || shadowOf(c.get()).getStopSelfId() > 0)) {
				c.destroy();
				c = null;
			}
			if (c == null) {
				c = Robolectric.buildService(cls, intent).create();
				services.put(cls, c);
			}
			c.withIntent(intent).startCommand(0, 1);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Waits until no AsyncTask runs and every looper is idle; fails when the app never quiets. */
	public static void settle() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		int quiet = 0;
		String busy = "";
		long end = System.currentTimeMillis() + 60000;
		while (quiet < 3) {
			if (System.currentTimeMillis() > end) throw new IllegalStateException("the app does not settle: " + busy);
			shadowOf(Looper.getMainLooper()).idle();
			busy = "";
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				// a worker thread that only prepared a looper (new AcDatos() reporting an error) never runs it
				boolean looping = false;
				for (StackTraceElement e : looper.getThread().getStackTrace()) looping |= e.getClassName().equals("android.os.Looper") && e.getMethodName().equals("loop");
				if (looper != Looper.getMainLooper() && looper.getThread().isAlive() && looping) {
					shadowOf(looper).idle();
					// idle() may come back while the looper's thread still runs a message (an
					// IntentService on the network): a looper that waits for work polls its queue.
					boolean polling = false;
					for (StackTraceElement e : looper.getThread().getStackTrace()) polling |= e.getMethodName().equals("nativePollOnce");
					if (!polling || !looper.getQueue().isIdle()) busy += looper.getThread().getName() + " ";
				}
			}
			if (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) busy += "AsyncTask ";
			if (!shadowOf(Looper.getMainLooper()).isIdle()) busy += "main ";
			// a new pool thread is neither queued nor active until it starts its task: quiet counts only apart in time
			quiet = busy.isEmpty() ? quiet + 1 : 0;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/** The screen as a user reads it: the activity's name and its visible texts, in order. */
	public static String describe(Activity activity) {
		StringBuilder out = new StringBuilder(activity.getClass().getSimpleName() + ":");
		texts(activity.getWindow().getDecorView(), out);
		return out.toString();
	}

	private static void texts(View view, StringBuilder out) {
		if (!view.isShown()) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(" [").append(((TextView) view).getText()).append(']');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
		}
	}

	/** Draws the activity's window into a PNG file. */
	public static void screenshot(Activity activity, File png) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		png.getParentFile().mkdirs();
		try (OutputStream os = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
	}

	/**
	 * MediaStore's images provider: one row per image file under the external storage, found
	 * anew at each query as the phone's media scanner would; the bucket is the file's folder.
	 */
	public static class MediaProvider extends ContentProvider {

		private SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE, _display_name TEXT,"
					+ " bucket_id TEXT, bucket_display_name TEXT, orientation INTEGER, mime_type TEXT, date_added INTEGER)");
			return true;
		}

		private synchronized void scan() {
			List<File> files = new ArrayList<>();
			collect(Environment.getExternalStorageDirectory(), files);
			Cursor c = db.rawQuery("SELECT _data FROM images", null);
			while (c.moveToNext()) {
				if (!new File(c.getString(0)).exists()) db.delete("images", "_data = ?", new String[] { c.getString(0) });
			}
			c.close();
			for (File f : files) {
				if (DatabaseUtils.queryNumEntries(db, "images", "_data = ?", new String[] { f.getAbsolutePath() }) > 0) continue;
				ContentValues v = new ContentValues();
				v.put("_data", f.getAbsolutePath());
				v.put("_display_name", f.getName());
				v.put("bucket_id", String.valueOf(f.getParentFile().getAbsolutePath().toLowerCase().hashCode()));
				v.put("bucket_display_name", f.getParentFile().getName());
				v.put("orientation", orientation(f));
				v.put("mime_type", "image/jpeg");
				v.put("date_added", f.lastModified() / 1000);
				db.insert("images", null, v);
			}
		}

		private static void collect(File dir, List<File> out) {
			File[] list = dir.listFiles();
			if (list == null) return;
			java.util.Arrays.sort(list);
			for (File f : list) {
				if (f.isDirectory()) collect(f, out);
				else if (f.getName().toLowerCase().matches(".*\\.(jpe?g|png)")) out.add(f);
			}
		}

		private static int orientation(File f) {
			// From a stream: given a path, ExifInterface asks this provider for the file (endless).
			try (java.io.InputStream in = new java.io.FileInputStream(f)) {
				switch (new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
				case ExifInterface.ORIENTATION_ROTATE_90: return 90;
				case ExifInterface.ORIENTATION_ROTATE_180: return 180;
				case ExifInterface.ORIENTATION_ROTATE_270: return 270;
				default: return 0;
				}
			} catch (Exception e) {
				return 0;
			}
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			scan();
			String id = uri.getLastPathSegment();
			if (id != null && id.matches("\\d+")) {
				return db.query("images", projection, "_id = ?", new String[] { id }, null, null, null);
			}
			return db.query("images", projection, selection, selectionArgs, null, null, sortOrder);
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// By id: ids come from a query, which has scanned already.
			Cursor c = db.query("images", new String[] { "_data" }, "_id = ?", new String[] { uri.getLastPathSegment() }, null, null, null);
			try {
				if (!c.moveToFirst()) throw new FileNotFoundException(uri.toString());
				return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
			} finally {
				c.close();
			}
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}
}
