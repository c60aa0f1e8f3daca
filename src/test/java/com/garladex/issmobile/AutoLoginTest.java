/*
 * Checks the start screen's automatic cloud login. With the saved password it reports the device
 * sync and opens the main screen. With a refused password it shows the service's error code, ends
 * the login and still opens the main screen.
 */
package com.garladex.issmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.garladex.issmobile.liveplay.MainActivity;

import org.junit.Test;

/** J2: auto-login at start with a saved cloud login. */
public class AutoLoginTest extends SettingsCase {

	@Test
	public void savedLoginSyncsTheAccountsDevices() {
		savedLogin("t1cloud", "t1pass_01");
		start(LoadingActivity.class);
		settle(2500);
		assertEquals("Devices synchronized", toast());
		assertSynced();
		assertNotNull(next(MainActivity.class));
	}

	@Test
	public void refusedLoginShowsTheErrorLogsOutAndRemovesCloudDevices() {
		savedLogin("t1cloud", "not_the_pw1");
		DeviceInfo nvr = cloudDeviceWithAlarm("not_the_pw1");
		start(LoadingActivity.class);
		settle(300);
		assertEquals("Operation failed (-10053)", toast());
		assertLoggedOut(nvr);
		assertNotNull(next(MainActivity.class));
	}
}
