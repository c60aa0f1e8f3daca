/*
 * Checks the live view's navigation menu: its six entries and their labels, how each entry moves
 * between screens, and the unread-alarm badge on both the title bar and the menu. It also rotates
 * the live screen to landscape to check full-screen mode and a toolbar that hides after three
 * seconds without a touch. Back must first ask for confirmation. menu() clicks a screen's title
 * button, runs the main looper and returns the popup, which must be showing. badge() reads a count
 * view and gives null while it is not visible.
 */
package com.garladex.issmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garladex.issmobile.alarm.AlarmConfigActivity;
import com.garladex.issmobile.configuration.ConfigurationActivity;
import com.garladex.issmobile.devicemanage.DeviceManagerActivity;
import com.garladex.issmobile.liveplay.LiveTestCase;
import com.garladex.issmobile.liveplay.MainActivity;
import com.garladex.issmobile.logsearch.LogSearchActivity;
import com.garladex.issmobile.playback.RemotePlayBackActivity;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The main menu and the unread badge, landscape with the self-hiding toolbar, exit with confirmation
 * (its OK ends the process with System.exit, which a test inside this JVM cannot take). */
public class LiveMenuTest extends LiveTestCase {

	/**
	 * The menu entry ids in display order. The label array in menuLeadsFromScreenToScreen must
	 * keep the same order.
	 */
	private static final int[] ITEMS = { R.id.menu_preview, R.id.menu_e_playback, R.id.menu_log_search,
			R.id.menu_devicemanager, R.id.menu_alarm, R.id.menu_local_set };

	/** Opens the menu with the screen's title button. */
	private PopupWindow menu(Activity screen, int titleButton) {
		click(screen, titleButton);
		idle();
		PopupWindow menu = popup();
		assertTrue(menu.isShowing());
		return menu;
	}

	private static String badge(View v) {
		TextView t = (TextView) v;
		// Only a VISIBLE badge yields its text. INVISIBLE and GONE both give null, which stands
		// for zero unread in these checks.
		return t.getVisibility() == View.VISIBLE ? t.getText().toString() : null;
	}

	@Test
	public void menuLeadsFromScreenToScreen() {
		DeviceInfo d = dvr("Menu", 1);
		// Two unread alarms are stored before live() opens the screen, so both badges read 2.
		db().addAlarm(d.id, 1, 1700000000, 1, 0);
		db().addAlarm(d.id, 2, 1700000100, 2, 0);
		live(300);
		assertEquals("2", badge(main.findViewById(R.id.title_alarm_number)));
		PopupWindow menu = menu(main, R.id.live_navigationbar_left);
		View items = menu.getContentView();
		int[] names = { R.string.MenuPreview, R.string.MenuPlayback, R.string.MenuLogSearch, R.string.MenuDeviceManager,
				R.string.MenuAlarm, R.string.MenuLocalSet };
		for (int i = 0; i < ITEMS.length; i++) {
			assertEquals(View.VISIBLE, items.findViewById(ITEMS[i]).getVisibility());
			assertEquals(app.getString(names[i]), ((TextView) items.findViewById(ITEMS[i])).getText().toString());
		}
		assertEquals("2", badge(items.findViewById(R.id.menubar_alarm_number)));
		// While the menu is open the title badge is hidden, and only the menu's own badge shows
		// the count.
		assertEquals(null, badge(main.findViewById(R.id.title_alarm_number)));
		items.findViewById(R.id.menu_devicemanager).performClick();
		// Picking another screen finishes the live screen. Preview, in the next test, keeps it
		// instead.
		assertTrue(main.isFinishing());
		DeviceManagerActivity devices = next(DeviceManagerActivity.class);
		assertNotNull(devices);
		// Each screen opens the same menu from its own title button id, so the walk goes through
		// devices, playback and settings in turn.
		menu(devices, R.id.device_navigationbar_left).getContentView().findViewById(R.id.menu_e_playback).performClick();
		RemotePlayBackActivity playback = next(RemotePlayBackActivity.class);
		assertNotNull(playback);
		menu(playback, R.id.remote_left).getContentView().findViewById(R.id.menu_local_set).performClick();
		ConfigurationActivity settings = next(ConfigurationActivity.class);
		assertNotNull(settings);
		// Preview from settings finishes settings and starts the live screen again.
		menu(settings, R.id.configuration_navigationbar_left).getContentView().findViewById(R.id.menu_preview).performClick();
		assertTrue(settings.isFinishing());
		assertNotNull(next(MainActivity.class));
	}

	@Test
	public void liveViewMenuOpensLogSearchAndAlarmAndStaysForLiveView() {
		live(300);
		menu(main, R.id.live_navigationbar_left).getContentView().findViewById(R.id.menu_preview).performClick();
		idle();
		// Preview chosen while already on live view only closes the popup and leaves the screen
		// running.
		assertFalse(main.isFinishing());
		assertFalse(popup().isShowing());
		menu(main, R.id.live_navigationbar_left).getContentView().findViewById(R.id.menu_log_search).performClick();
		assertNotNull(next(LogSearchActivity.class));
		live(300);
		menu(main, R.id.live_navigationbar_left).getContentView().findViewById(R.id.menu_alarm).performClick();
		assertNotNull(next(AlarmConfigActivity.class));
	}

	@Test
	public void unreadBadgeShowsOneTo99ThenCapsAndHidesAtZero() {
		DeviceInfo d = dvr("Badge");
		live(0);
		// Additions are cumulative: 0, then 1, then 98 more for 99 in all, then one more for 100,
		// which is shown as 99+.
		int[] add = { 0, 1, 98, 1 };
		String[] shown = { null, "1", "99", "99+" };
		for (int i = 0; i < add.length; i++) {
			for (int k = 0; k < add[i]; k++) db().addAlarm(d.id, 1, 1700000000 + k, 1, 0);
			PopupWindow menu = menu(main, R.id.live_navigationbar_left);
			assertEquals(shown[i], badge(menu.getContentView().findViewById(R.id.menubar_alarm_number)));
			// The popup is closed before the title badge is read, because the title badge is
			// hidden while the menu is open.
			menu.dismiss();
			assertEquals(shown[i], badge(main.findViewById(R.id.title_alarm_number)));
		}
	}

	private void rotate(boolean land) {
		// The qualifier switches resources to the land or port variants. The matching orientation
		// is then delivered to the running activity.
		RuntimeEnvironment.setQualifiers(land ? "land" : "port");
		Configuration c = new Configuration(main.getResources().getConfiguration());
		c.orientation = land ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
		controller(main).configurationChange(c);
	}

	@Test
	public void landscapeIsFullScreenWithAToolbarThatHidesAfterThreeSeconds() {
		dvr("Land", 1);
		live(300);
		rotate(true);
		// The same instance is still current after the change, so the screen handles the rotation
		// itself and is not recreated.
		assertTrue(main == controller(main).get() && !main.isFinishing());
		assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertEquals(View.GONE, main.findViewById(R.id.live_navigationbar).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.toolscroll_bar).getVisibility());
		View bar = main.findViewById(R.id.toolscroll_bar1);
		assertEquals(View.VISIBLE, bar.getVisibility());
		// 2900 ms is just short of three seconds and leaves the toolbar up. 200 ms more passes
		// 3000 ms and hides it.
		ShadowLooper.idleMainLooper(2900, TimeUnit.MILLISECONDS);
		assertEquals(View.VISIBLE, bar.getVisibility());
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		assertEquals(View.INVISIBLE, bar.getVisibility());
		// A tap on the grid, down and up at the same point 50 ms apart, brings the toolbar back.
		// It hides again once 3100 ms have passed.
		grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		grid.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, 10, 0));
		assertEquals(View.VISIBLE, bar.getVisibility());
		ShadowLooper.idleMainLooper(3100, TimeUnit.MILLISECONDS);
		assertEquals(View.INVISIBLE, bar.getVisibility());
		// Returning to portrait restores both bars and clears FLAG_FULLSCREEN.
		rotate(false);
		assertEquals(View.VISIBLE, main.findViewById(R.id.live_navigationbar).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.toolscroll_bar).getVisibility());
		assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	@Test
	public void backAsksBeforeExitingAndCancelStays() {
		live(0);
		// Back is sent as a down and up pair. The screen answers with an Exit? dialog instead of
		// finishing.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
		assertFalse(main.isFinishing());
		assertTrue(dialog().isShowing());
		assertEquals(app.getString(R.string.Exit) + "?", shadowOf(dialog()).getMessage().toString());
		// The negative button closes the dialog and leaves the screen running.
		dialog().getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(dialog().isShowing());
		assertFalse(main.isFinishing());
	}
}
