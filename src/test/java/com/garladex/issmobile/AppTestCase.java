package com.garladex.issmobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.garladex.issmobile.cloud.SessionState;
import com.garladex.issmobile.configuration.IndexRange;
import com.garladex.issmobile.devicemanage.CurrentDevice;
import com.garladex.issmobile.logsearch.SearchCache;
import com.garladex.issmobile.playback.PlaybackManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Base of the app's tests: a new install for each test (the process-wide holders emptied, permissions granted as an
 * install does), and the few steps a user's session needs: start a screen, let the background work run, follow the
 * screen it opens. The stand-in libNetAPI reads src/test/data/devices.txt (NETAPI_DATA, set in the pom).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	protected Application app;
	private final List<ActivityController<?>> started = new ArrayList<>();

	@Before
	public void newInstall() throws Exception {
		DatabaseManager.instance = null;
		SearchCache.instance = null;
		IndexRange.instance = null;
		PlaybackManager.instance = null;
		SessionState.instance = null;
		CurrentDevice.device = null;
		CurrentDevice.modified = 0;
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(app.getPackageManager()
				.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
	}

	protected <T extends Activity> T start(Class<T> screen) {
		return start(screen, new Intent(app, screen));
	}

	protected <T extends Activity> T start(Class<T> screen, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
		started.add(c);
		return c.get();
	}

	/** Closes the screens a test left open, so their streams end in the stand-in that all tests share. */
	@After
	public void closeScreens() {
		for (ActivityController<?> c : started) {
			try { c.pause().stop().destroy(); } catch (RuntimeException e) { /* already closed by the test */ }
		}
	}

	/** Runs the main looper for about the given milliseconds while the app's threads and the stand-in work. */
	protected void settle(long millis) {
		for (long t = 0; t <= millis; t += 50) {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			try { Thread.sleep(50); } catch (InterruptedException e) { throw new RuntimeException(e); }
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The screen the app asked to open next, started as the system would; null when none. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T next(Class<T> expected) {
		Intent i = shadowOf(app).getNextStartedActivity();
		if (i == null || !i.getComponent().getClassName().equals(expected.getName())) return null;
		return start(expected, i);
	}

	protected String toast() {
		return ShadowToast.getTextOfLatestToast() == null ? null : ShadowToast.getTextOfLatestToast().toString();
	}

	protected void click(Activity a, int id) {
		View v = a.findViewById(id);
		v.performClick();
	}

	protected DeviceDatabase db() {
		return DatabaseManager.getInstance().getDeviceDatabase(app);
	}

	/** A device of the data file, stored as the add form stores it. */
	protected DeviceInfo storeDevice(String name, int regtype, String address, int port, String user, String password, int channels, String qrcode) {
		DeviceInfo d = new DeviceInfo(-1, name, regtype, address, port, user, password, channels, 0, 0, qrcode, 0, "");
		for (int ch = 0; ch < channels; ch++) d.addDeviceItem(new DeviceItemInfo(0, ch + 1, 0));
		d.id = db().addDevice(d);
		return d;
	}
}
