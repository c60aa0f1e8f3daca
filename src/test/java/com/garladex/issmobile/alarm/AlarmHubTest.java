/*
 * Seeds one device with two alarms and opens the main menu from the settings screen. It follows
 * the menu's alarm item to the hub and checks that the count 2 appears on the menu badge, the
 * title badge and the hub's total. It also checks that each of the hub's two entries finishes the
 * hub and opens its own screen.
 */
package com.garladex.issmobile.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.garladex.issmobile.AppTestCase;
import com.garladex.issmobile.DeviceInfo;
import com.garladex.issmobile.R;
import com.garladex.issmobile.configuration.ConfigurationActivity;

import org.junit.Test;

/** J41: the alarm hub, opened from the main menu, with the unread counts and its two entries. */
public class AlarmHubTest extends AppTestCase {

	@Test
	public void menuItemOpensHubShowingUnreadCountAndLeadingToPushSettingsAndAlarmList() {
		DeviceInfo d = storeDevice("Hall DVR", 0, "127.0.0.51", 5151, "admin", "", 16, "");
		// These two stored alarms give the count 2 expected on every badge below.
		db().addAlarm(d.id, 0, 1709380800, 1, 0);
		db().addAlarm(d.id, 1, 1709384400, 2, 0);
		ConfigurationActivity settings = start(ConfigurationActivity.class);
		click(settings, R.id.configuration_navigationbar_left);
		View menu = popup().getContentView();
		assertEquals("2", text(menu, R.id.menubar_alarm_number));
		menu.findViewById(R.id.menu_alarm).performClick();

		AlarmConfigActivity hub = next(AlarmConfigActivity.class);
		assertEquals("Alarm management", text(hub, R.id.title_center_title));
		// The title badge is only checked for its text after it is confirmed visible.
		assertEquals(View.VISIBLE, hub.findViewById(R.id.title_alarm_number).getVisibility());
		assertEquals("2", text(hub, R.id.title_alarm_number));
		assertEquals("2", text(hub, R.id.alarm_total_unread_number));
		click(hub, R.id.alarm_set);
		assertTrue(hub.isFinishing());
		assertNotNull(next(AlarmSetActivity.class));

		// The hub finished on the first click, so a fresh instance is started to try the second
		// entry.
		hub = start(AlarmConfigActivity.class);
		click(hub, R.id.alarm_log);
		assertTrue(hub.isFinishing());
		assertNotNull(next(AlarmQueryActivity.class));
	}
}
