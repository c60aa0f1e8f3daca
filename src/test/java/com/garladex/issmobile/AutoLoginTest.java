package com.garladex.issmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.garladex.issmobile.alarm.AlarmRecord;
import com.garladex.issmobile.liveplay.MainActivity;

import java.util.ArrayList;

import org.junit.Test;

/** J2: auto-login at start with a saved cloud login. */
public class AutoLoginTest extends SettingsCase {

	private ArrayList<DeviceInfo> devices(int regtype) {
		ArrayList<DeviceInfo> list = new ArrayList<>();
		db().loadDevicesByType(list, regtype);
		return list;
	}

	@Test
	public void savedLoginSyncsTheAccountsDevices() {
		SystemConfig config = new SystemConfig(app);
		config.setAutoLogin(1);
		config.setRemoteCredentials("t1cloud", "t1pass_01");
		start(LoadingActivity.class);
		settle(2500);
		assertEquals("Devices synchronized", toast());
		ArrayList<DeviceInfo> cloud = devices(4);
		assertEquals(1, cloud.size());
		assertEquals("T1 Garage", cloud.get(0).nickname);
		assertEquals("SIMQR0003", cloud.get(0).qrcode_id);
		assertNotNull(next(MainActivity.class));
	}

	@Test
	public void refusedLoginShowsTheErrorLogsOutAndRemovesCloudDevices() {
		SystemConfig config = new SystemConfig(app);
		config.setAutoLogin(1);
		config.setRemoteCredentials("t1cloud", "not_the_pw1");
		storeDevice("Shop", 1, "127.0.0.1", 8000, "admin", "", 4, "0");
		DeviceInfo nvr = storeDevice("T1 Garage", 4, "192.168.1.10", 5000, "t1cloud", "not_the_pw1", 1, "SIMQR0003");
		db().updateNotifyId(nvr.id, 40 + nvr.id);
		db().addAlarm(nvr.id, 1, 1700000000, 1, 0);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(40 + nvr.id, new Notification());

		start(LoadingActivity.class);
		settle(300);
		assertEquals("Operation failed (-10053)", toast());
		assertEquals(0, devices(4).size());
		assertEquals(1, devices(1).size());
		ArrayList<AlarmRecord> alarms = new ArrayList<>();
		db().loadAlarms(nvr.id, alarms);
		assertEquals(0, alarms.size());
		assertEquals(0, db().getUnreadTotal());
		assertEquals(0, shadowOf(nm).size());
		assertEquals(0, config.getAutoLogin());
		assertNotNull(next(MainActivity.class));
	}
}
