package com.garladex.issmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.garladex.issmobile.alarm.AlarmRecord;
import com.garladex.issmobile.cloud.LoginActivity;
import com.garladex.issmobile.configuration.ConfigurationActivity;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** J46 log in from the settings' account group, J50 log out; the login form's checks. */
public class CloudLoginTest extends SettingsCase {

	private ArrayList<DeviceInfo> devices(int regtype) {
		ArrayList<DeviceInfo> list = new ArrayList<>();
		db().loadDevicesByType(list, regtype);
		return list;
	}

	private String entry(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private LoginActivity loginScreen() {
		ExpandableListView l = list(start(ConfigurationActivity.class));
		tap(l, 4);
		tap(l, 5);
		return next(LoginActivity.class);
	}

	@Test
	public void logInSyncsTheAccountsDevices() {
		LoginActivity login = loginScreen();
		type(login, R.id.login_user, "t1cloud");
		type(login, R.id.login_password, "wrong_pw1");
		click(login, R.id.login_bn_login);
		settle(200);
		assertEquals("Operation failed (-10053)", toast());
		assertFalse(login.isFinishing());

		type(login, R.id.login_password, "t1pass_01");
		click(login, R.id.login_bn_login);
		settle(200);
		ArrayList<DeviceInfo> cloud = devices(4);
		assertEquals(1, cloud.size());
		assertEquals("T1 Garage", cloud.get(0).nickname);
		assertEquals("SIMQR0003", cloud.get(0).qrcode_id);
		assertEquals(1, new SystemConfig(app).getAutoLogin());
		ExpandableListView l = list(next(ConfigurationActivity.class));
		assertEquals("t1cloud", entry(row(l, 5), R.id.config_sub_text));
		assertEquals("Logout", entry(row(l, 5), R.id.config_sub_second_text));
	}

	@Test
	public void logOutRemovesTheAccountsDevicesAlarmsAndNotifications() {
		SystemConfig config = new SystemConfig(app);
		config.setAutoLogin(1);
		config.setRemoteCredentials("t1cloud", "t1pass_01");
		storeDevice("Shop", 1, "127.0.0.1", 8000, "admin", "", 4, "0");
		DeviceInfo nvr = storeDevice("T1 Garage", 4, "192.168.1.10", 5000, "t1cloud", "t1pass_01", 1, "SIMQR0003");
		db().updateNotifyId(nvr.id, 50 + nvr.id);
		db().addAlarm(nvr.id, 1, 1700000000, 2, 0);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(50 + nvr.id, new Notification());

		ExpandableListView l = list(start(ConfigurationActivity.class));
		tap(l, 4);
		row(l, 5).findViewById(R.id.config_sub_second_text).performClick();
		idle();
		assertEquals(0, devices(4).size());
		assertEquals(1, devices(1).size());
		ArrayList<AlarmRecord> alarms = new ArrayList<>();
		db().loadAlarms(nvr.id, alarms);
		assertEquals(0, alarms.size());
		assertEquals(0, db().getUnreadTotal());
		assertEquals(0, shadowOf(nm).size());
		assertEquals(0, config.getAutoLogin());
		assertEquals("Login", entry(row(l, 5), R.id.config_sub_text));
		assertEquals("", entry(row(l, 5), R.id.config_sub_second_text));
		assertFalse(l.getExpandableListAdapter().isChildSelectable(4, 1));
	}

	@Test
	public void syncRenamesAKnownCloudDeviceAndDropsOnesNoLongerListed() {
		DeviceInfo shop = storeDevice("Shop", 1, "127.0.0.1", 8000, "admin", "", 4, "0");
		DeviceInfo known = storeDevice("Old name", 4, "192.168.1.10", 5000, "t1cloud", "old_pw_01", 1, "SIMQR0003");
		storeDevice("Gone", 4, "192.168.1.10", 5000, "t1cloud", "t1pass_01", 1, "SIMGONE09");
		DeviceManager mgr = new DeviceManager(app);
		mgr.login("t1cloud", "t1pass_01");
		assertEquals(1, mgr.syncDevices("t1cloud", "t1pass_01"));
		mgr.logout();
		ArrayList<DeviceInfo> cloud = devices(4);
		assertEquals(1, cloud.size());
		assertEquals(known.id, cloud.get(0).id);
		assertEquals("T1 Garage", cloud.get(0).nickname);
		assertEquals("t1pass_01", cloud.get(0).password);
		assertEquals(shop.id, devices(1).get(0).id);
	}

	@Test
	public void loginFormRefusesBadUserNamesAndPasswords() {
		LoginActivity login = start(LoginActivity.class);
		String[][] refused = { { "abc", "t1pass_01", "Invalid user name" }, { "t1 cloud", "t1pass_01", "Invalid user name" },
				{ "t1cloud", "12345", "Invalid password" }, { "t1@example.com", "t1pass!01", "Invalid password" },
				{ "+86 139 0000 0000", "", "Invalid password" } };
		for (String[] r : refused) {
			type(login, R.id.login_user, r[0]);
			type(login, R.id.login_password, r[1]);
			click(login, R.id.login_bn_login);
			assertEquals(r[0], r[2], toast());
		}
		settle(100);
		assertEquals(refused.length, ShadowToast.shownToastCount());
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
