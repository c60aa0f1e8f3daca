/*
 * Drives the cloud account through the settings list and DeviceManager. Tapping flat position 4
 * expands the account group, so its children follow at 5 and 6: row 5 opens the login form, or
 * holds the logout text when logged in. The tests log in (a wrong password first, then the right
 * one), log out a saved login, and sync stored devices against the account's list. They also feed
 * the login form inputs that its own checks refuse, so no screen opens.
 */
package com.garladex.issmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ExpandableListView;

import com.garladex.issmobile.cloud.LoginActivity;
import com.garladex.issmobile.configuration.ConfigurationActivity;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** J46 log in from the settings' account group, J50 log out; the login form's checks. */
public class CloudLoginTest extends SettingsCase {

	/**
	 * Expands the account group at flat position 4 so that its first child lands at 5; tapping
	 * that child while logged out asks for the login screen.
	 */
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
		// The refused attempt comes first so the same screen is reused for the accepted one; the
		// service's refusal reaches the toast as its numeric code.
		assertRefused(login, R.id.login_bn_login, "Operation failed (-10053)");
		type(login, R.id.login_password, "t1pass_01");
		submit(login, R.id.login_bn_login);
		assertSynced();
		assertEquals(1, new SystemConfig(app).getAutoLogin());
		ExpandableListView l = list(next(ConfigurationActivity.class));
		assertEquals("t1cloud", text(row(l, 5), R.id.config_sub_text));
		assertEquals("Logout", text(row(l, 5), R.id.config_sub_second_text));
	}

	@Test
	public void logOutRemovesTheAccountsDevicesAlarmsAndNotifications() {
		savedLogin("t1cloud", "t1pass_01");
		DeviceInfo nvr = cloudDeviceWithAlarm("t1pass_01");
		ExpandableListView l = list(start(ConfigurationActivity.class));
		tap(l, 4);
		// Clicks the row's second text directly, since that text, not the row, carries the logout
		// action.
		row(l, 5).findViewById(R.id.config_sub_second_text).performClick();
		idle();
		assertLoggedOut(nvr);
		assertEquals("Login", text(row(l, 5), R.id.config_sub_text));
		assertEquals("", text(row(l, 5), R.id.config_sub_second_text));
		assertFalse(l.getExpandableListAdapter().isChildSelectable(4, 1));
	}

	@Test
	public void syncRenamesAKnownCloudDeviceAndDropsOnesNoLongerListed() {
		DeviceInfo shop = storeDevice("Shop", 1, "127.0.0.1", 8000, "admin", "", 4, "0");
		DeviceInfo known = storeDevice("Old name", 4, "192.168.1.10", 5000, "t1cloud", "old_pw_01", 1, "SIMQR0003");
		storeDevice("Gone", 4, "192.168.1.10", 5000, "t1cloud", "t1pass_01", 1, "SIMGONE09");
		DeviceManager mgr = new DeviceManager(app);
		mgr.login("t1cloud", "t1pass_01");
		// The account lists one device, and it matches the stored one by its QR code: that device
		// keeps its id and takes the account's name and password. SIMGONE09 is dropped, and the
		// type-1 device is untouched.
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
			// Each refusal is a toast, labelled by the input in the failure message; the toast
			// count must equal the rows, and no screen may be started.
			assertEquals(r[0], r[2], toast());
		}
		settle(100);
		assertEquals(refused.length, ShadowToast.shownToastCount());
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
