package com.garladex.issmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garladex.issmobile.alarm.DeviceIdProvider;
import com.garladex.issmobile.alarm.PushDevice;
import com.garladex.issmobile.cloud.CloudUser;
import com.garladex.issmobile.cloud.SessionState;
import com.garladex.issmobile.configuration.ConfigSelection;
import com.garladex.issmobile.devicemanage.CurrentDevice;
import com.garladex.issmobile.logsearch.SearchCache;
import com.garladex.issmobile.playback.PlaybackManager;
import com.garladex.issmobile.playback.TimelineLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Base of the app's tests: a new install for each test (the process-wide holders emptied, permissions granted as an
 * install does), and the few steps a user's session needs: start a screen, let the background work run, follow the
 * screen it opens, read and fill what the screens show. The stand-in libNetAPI reads src/test/data/devices.txt
 * (NETAPI_DATA, set in the pom).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	protected Application app;
	private final List<ActivityController<?>> started = new ArrayList<>();

	@Before
	public void newInstall() throws Exception {
		DatabaseManager.instance = null;
		SearchCache.instance = null;
		ConfigSelection.instance = null;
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

	/** Starts a screen as the system would, after closing the screens that finished. */
	protected <T extends Activity> T start(Class<T> screen, Intent intent) {
		for (ActivityController<?> c : started)
			if (c.get().isFinishing() && !c.get().isDestroyed()) c.pause().stop().destroy();
		ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
		started.add(c);
		return c.get();
	}

	protected ActivityController<?> controller(Activity a) {
		for (ActivityController<?> c : started) if (c.get() == a) return c;
		return null;
	}

	/** Closes the screens a test left open, newest first, so their streams end in the stand-in that all tests share. */
	@After
	public void closeScreens() {
		for (int i = started.size() - 1; i >= 0; i--)
			if (!started.get(i).get().isDestroyed()) started.get(i).pause().stop().destroy();
		idle();
	}

	/** Runs the main looper for about the given milliseconds while the app's threads and the stand-in work. */
	protected void settle(long millis) {
		for (long t = 0; t <= millis; t += 50) {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			try { Thread.sleep(50); } catch (InterruptedException e) { throw new RuntimeException(e); }
		}
		idle();
	}

	/** Lets the app and the stand-in work until the condition holds, at most about maxMillis; whether it holds. */
	protected boolean settleUntil(BooleanSupplier done, long maxMillis) {
		for (long t = 0; t < maxMillis && !done.getAsBoolean(); t += 100) settle(50);
		return done.getAsBoolean();
	}

	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The screen the app asked to open next, started as the system would; null when none. */
	protected <T extends Activity> T next(Class<T> expected) {
		Intent i = shadowOf(app).getNextStartedActivity();
		if (i == null || !i.getComponent().getClassName().equals(expected.getName())) return null;
		return start(expected, i);
	}

	protected String toast() {
		return ShadowToast.getTextOfLatestToast() == null ? null : ShadowToast.getTextOfLatestToast().toString();
	}

	protected static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	protected PopupWindow popup() {
		return shadowOf(app).getLatestPopupWindow();
	}

	protected void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	/** Two fingers centred on (x, y) on the target, moved from span 'from' to span 'to' (pixels, horizontally), then lifted. */
	protected static void pinch(View target, float x, float y, float from, float to) {
		long t0 = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] pp = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		pp[0].id = 0; pp[1].id = 1;
		pp[0].toolType = pp[1].toolType = MotionEvent.TOOL_TYPE_FINGER;
		float[] spans = { from, from, (from + to) / 2, to, to };
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) };
		for (int i = 0; i <= actions.length; i++) {
			MotionEvent e;
			if (i == actions.length) e = MotionEvent.obtain(t0, t0 + 120, MotionEvent.ACTION_UP, x - to / 2, y, 0);
			else {
				MotionEvent.PointerCoords[] pc = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
				pc[0].x = x - spans[i] / 2; pc[1].x = x + spans[i] / 2; pc[0].y = pc[1].y = y;
				pc[0].pressure = pc[1].pressure = pc[0].size = pc[1].size = 1;
				e = MotionEvent.obtain(t0, t0 + i * 20, actions[i], i == 0 ? 1 : 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
			}
			target.dispatchTouchEvent(e);
			e.recycle();
		}
	}

	protected static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	protected static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The row a list's adapter makes for a position. */
	protected static View item(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/** The row at a list's flat position (groups and the children of expanded groups), scrolled into view. */
	protected View row(ListView list, int flat) {
		list.setSelection(flat);
		idle();
		return list.getChildAt(flat - list.getFirstVisiblePosition());
	}

	protected void tap(ListView list, int flat) {
		list.performItemClick(row(list, flat), flat, list.getItemIdAtPosition(flat));
		idle();
	}

	protected static View find(View v, Class<?> type) {
		if (type.isInstance(v)) return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), type);
				if (f != null) return f;
			}
		return null;
	}

	/** Turns the wheels of the time popup to the given moment (local time) and closes it. */
	protected void turnWheels(long millis) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis);
		View v = popup().getContentView();
		((WheelView) v.findViewById(R.id.timepicker_year)).setCurrentItem(c.get(Calendar.YEAR) - 2000);
		((WheelView) v.findViewById(R.id.timepicker_month)).setCurrentItem(c.get(Calendar.MONTH));
		((WheelView) v.findViewById(R.id.timepicker_day)).setCurrentItem(c.get(Calendar.DAY_OF_MONTH) - 1);
		((WheelView) v.findViewById(R.id.timepicker_hour)).setCurrentItem(c.get(Calendar.HOUR_OF_DAY));
		((WheelView) v.findViewById(R.id.timepicker_min)).setCurrentItem(c.get(Calendar.MINUTE));
		popup().dismiss();
		idle();
	}

	/**
	 * What a video cell's picture shows of the stand-in's frame: its size, the channel's count of white blocks and, for
	 * a playback picture, its white frame; null when the cell shows no picture.
	 */
	protected static String picture(View cell) {
		Drawable d = ((ImageView) cell.findViewById(R.id.surfaceview)).getDrawable();
		Bitmap b = d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
		if (b == null) return null;
		int blocks = 0;
		while (blocks < 10 && b.getPixel(10 + 15 * blocks, 10) == Color.WHITE) blocks++;
		return b.getWidth() + "x" + b.getHeight() + " " + blocks + (b.getPixel(0, 60) == Color.WHITE ? " framed" : "");
	}

	/** A playback screen (J33, J35) shows its pictures while its cursor passes the second; its play button pauses it. */
	protected TimelineLayout playsThenPauses(Activity play, int second, long maxMillis, String picture) {
		TimelineLayout timeline = play.findViewById(R.id.timebar_control);
		assertTrue(settleUntil(() -> timeline.getCurrentTime() / 1000 > second, maxMillis));
		assertEquals(picture, picture(play.findViewById(R.id.remote_videoitem)));
		assertEquals(1, PlaybackManager.getInstance().store.playStatus);
		click(play, R.id.remote_btn_play);
		idle();
		assertEquals(0, PlaybackManager.getInstance().store.playStatus);
		long paused = timeline.getCurrentTime();
		settle(600);
		assertEquals(paused, timeline.getCurrentTime());
		return timeline;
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

	/** The stored devices of a type; all of them for -1. */
	protected ArrayList<DeviceInfo> devices(int regtype) {
		ArrayList<DeviceInfo> list = new ArrayList<>();
		if (regtype < 0) db().loadAllDevices(list); else db().loadDevicesByType(list, regtype);
		return list;
	}

	/** The device's alarms pushed under the alarm id, as the alarm settings switch them on. */
	protected void pushing(DeviceInfo d, String alarmId) {
		db().updateAlarmId(d.id, alarmId);
		db().setAlarmFlag(d.id);
	}

	protected NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** The device's alarm notification id, with a notification showing under it. */
	protected void notified(DeviceInfo d, int id) {
		db().updateNotifyId(d.id, id);
		notifications().notify(id, new Notification.Builder(app, "t").setContentTitle(d.nickname).build());
	}

	/** Whether the stand-in's push server has this phone registered for the alarm id. */
	protected boolean registered(String alarmId) {
		ArrayList<PushDevice> list = new ArrayList<>();
		NetApi.getInstance().GetPushDevices(new DeviceIdProvider().getDeviceId(app), list, new PushDevice(0, 0, 0, 0, ""));
		for (PushDevice p : list) if (p.alarmId.equals(alarmId)) return true;
		return false;
	}

	protected static CloudUser cloudUser(String name, String password) {
		CloudUser u = new CloudUser();
		u.username = u.email = u.mobile = name;
		u.password = password;
		return u;
	}
}
