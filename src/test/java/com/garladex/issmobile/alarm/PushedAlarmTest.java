package com.garladex.issmobile.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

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
		db().updateAlarmId(d.id, "SIMALM0052");
		db().setAlarmFlag(d.id);
		db().updateNotifyId(d.id, 5252);
		ServiceController<AlarmService> service = Robolectric.buildService(AlarmService.class).create().startCommand(0, 1);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (int i = 0; i < 40 && shadowOf(nm).getNotification(5252) == null; i++) settle(200);
		service.destroy();

		Notification n = shadowOf(nm).getNotification(5252);
		assertNotNull(n);
		assertEquals("Porch cam", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Motion", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("1", n.extras.getCharSequence(Notification.EXTRA_INFO_TEXT).toString());
		ArrayList<AlarmRecord> stored = new ArrayList<AlarmRecord>();
		db().loadAlarms(d.id, stored);
		assertEquals(1, stored.size());
		assertEquals(1, stored.get(0).channel);
		assertEquals(1, stored.get(0).type);
		assertTrue(Math.abs(System.currentTimeMillis() / 1000 - stored.get(0).time) < 60);

		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		AlarmQueryActivity list = start(AlarmQueryActivity.class, open);
		ListView devices = list.findViewById(R.id.device_list);
		assertEquals("1", ((TextView) devices.getAdapter().getView(0, null, devices).findViewById(R.id.alarmNum)).getText().toString());
		MenuPopup menu = new MenuPopup(list);
		assertEquals("1", ((TextView) menu.getContentView().findViewById(R.id.menubar_alarm_number)).getText().toString());
	}
}
