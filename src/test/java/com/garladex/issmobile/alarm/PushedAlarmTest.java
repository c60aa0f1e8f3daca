/*
 * Lets AlarmService receive the one pending alarm of SIMALM0052 for a pushing device with notify
 * id 5252. It then checks the notification posted under that id, the stored alarm record, and the
 * intent the notification opens. The alarm list opened from that intent and a newly built main
 * menu must both show one unread alarm.
 */
package com.garladex.issmobile.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.ListView;

import com.garladex.issmobile.AppTestCase;
import com.garladex.issmobile.DeviceInfo;
import com.garladex.issmobile.MenuPopup;
import com.garladex.issmobile.R;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/** J43: a pushed alarm (the one pending alarm of SIMALM0052 in the data file: channel 2, motion). */
public class PushedAlarmTest extends AppTestCase {

	@Test
	public void pushedAlarmIsStoredNotifiedCountedAndItsNotificationOpensTheAlarmList() {
		DeviceInfo d = storeDevice("Porch cam", 0, "127.0.0.52", 5252, "admin", "", 2, "");
		pushing(d, "SIMALM0052");
		// The notify id set here is the key the notification is posted and looked up under below.
		db().updateNotifyId(d.id, 5252);
		ServiceController<AlarmService> service = Robolectric.buildService(AlarmService.class).create().startCommand(0, 1);
		NotificationManager nm = notifications();
		// Waits up to 10000 ms for the notification, because the alarm arrives asynchronously; the
		// service is destroyed only after it appears or the wait ends.
		settleUntil(() -> shadowOf(nm).getNotification(5252) != null, 10000);
		service.destroy();

		Notification n = shadowOf(nm).getNotification(5252);
		assertNotNull(n);
		assertEquals("Porch cam", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Motion", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("1", n.extras.getCharSequence(Notification.EXTRA_INFO_TEXT).toString());
		ArrayList<AlarmRecord> stored = new ArrayList<AlarmRecord>();
		db().loadAlarms(d.id, stored);
		assertEquals(1, stored.size());
		// The stored channel and type are both 1; the notification shows type 1 as "Motion".
		assertEquals(1, stored.get(0).channel);
		assertEquals(1, stored.get(0).type);
		// The record's time is in seconds and must lie within 60 seconds of the current time.
		assertTrue(Math.abs(System.currentTimeMillis() / 1000 - stored.get(0).time) < 60);

		// The intent saved in the notification's pending intent is used to start the list, so the
		// list's handling of that exact intent is what gets checked.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		AlarmQueryActivity list = start(AlarmQueryActivity.class, open);
		ListView devices = list.findViewById(R.id.device_list);
		assertEquals("1", text(item(devices, 0), R.id.alarmNum));
		MenuPopup menu = new MenuPopup(list);
		assertEquals("1", text(menu.getContentView(), R.id.menubar_alarm_number));
	}
}
