package com.garladex.issmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ExpandableListView;

import com.garladex.issmobile.alarm.AlarmRecord;
import com.garladex.issmobile.cloud.CloudUser;
import com.garladex.issmobile.configuration.ConfigurationActivity;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

/**
 * Steps of the settings and cloud-account screens (J2, J36-J39, J46-J50): the settings list, the saved cloud login and
 * what logging in and out leave, and the SMS codes the stand-in writes to $NETAPI_SMS_FILE.
 */
public abstract class SettingsCase extends AppTestCase {
	private static int serial;

	protected ExpandableListView list(ConfigurationActivity a) {
		return (ExpandableListView) a.findViewById(R.id.configuration_expandablelistview);
	}

	/** The newest SMS code the stand-in sent to this user or phone. */
	protected String smsCode(String to) throws Exception {
		String code = null;
		for (String s : Files.readAllLines(Paths.get(System.getenv("NETAPI_SMS_FILE"))))
			if (s.startsWith("SMS to " + to + ":")) code = s.substring(s.length() - 6);
		return code;
	}

	/** A name no other test uses: {user, phone}. */
	protected static String[] unique() {
		String n = String.format("%08d", (System.currentTimeMillis() / 10 + 7 * ++serial) % 100000000L);
		return new String[] { "t1u" + n, "139" + n };
	}

	/** A new cloud account made with an SMS code, as the register screen makes one: {user, phone, password}. */
	protected String[] newAccount() throws Exception {
		String[] n = unique();
		CloudUser u = cloudUser(n[0], "first_pw1");
		u.mobile = n[1];
		u.email = n[0] + "@example.com";
		NetApi.getInstance().GetSmsReg(u);
		if (NetApi.getInstance().UserReg(u, smsCode(n[1])) != 0) throw new IllegalStateException("no account");
		return new String[] { n[0], n[1], u.password };
	}

	protected int cloudLogin(String user, String password) {
		int r = NetApi.getInstance().CloudUserLogin(cloudUser(user, password));
		NetApi.getInstance().CloudUserLogout();
		return r;
	}

	/** The form's button pressed and the server's answer waited for. */
	protected void submit(Activity form, int button) {
		click(form, button);
		settle(200);
	}

	/** The server refused the form: its message shows and the form stays. */
	protected void assertRefused(Activity form, int button, String message) {
		submit(form, button);
		assertEquals(message, toast());
		assertFalse(form.isFinishing());
	}

	/**
	 * Fills the form a field at a time ({field id name, text, message}; {message} types nothing) and presses the button
	 * after each: the form's checks answer in this order.
	 */
	protected void assertChecks(Activity form, int button, String[][] steps) {
		for (String[] s : steps) {
			if (s.length == 3) type(form, app.getResources().getIdentifier(s[0], "id", app.getPackageName()), s[1]);
			click(form, button);
			assertEquals(s[s.length - 1], toast());
		}
	}

	/** A cloud login saved with auto-login on, as a login leaves it. */
	protected SystemConfig savedLogin(String user, String password) {
		SystemConfig config = new SystemConfig(app);
		config.setAutoLogin(1);
		config.setRemoteCredentials(user, password);
		return config;
	}

	/** A recorder, and the cloud device of t1cloud (stored with the password) with an unread alarm and its notification. */
	protected DeviceInfo cloudDeviceWithAlarm(String password) {
		storeDevice("Shop", 1, "127.0.0.1", 8000, "admin", "", 4, "0");
		DeviceInfo nvr = storeDevice("T1 Garage", 4, "192.168.1.10", 5000, "t1cloud", password, 1, "SIMQR0003");
		notified(nvr, 40 + nvr.id);
		db().addAlarm(nvr.id, 1, 1700000000, 1, 0);
		return nvr;
	}

	/** What a log-out leaves: the cloud devices with their alarms and notifications gone, the recorder kept, no auto-login. */
	protected void assertLoggedOut(DeviceInfo nvr) {
		assertEquals(0, devices(4).size());
		assertEquals(1, devices(1).size());
		ArrayList<AlarmRecord> alarms = new ArrayList<>();
		db().loadAlarms(nvr.id, alarms);
		assertEquals(0, alarms.size());
		assertEquals(0, db().getUnreadTotal());
		assertEquals(0, shadowOf(notifications()).size());
		assertEquals(0, new SystemConfig(app).getAutoLogin());
	}

	/** What a log-in of t1cloud leaves: the account's one device in the list. */
	protected void assertSynced() {
		ArrayList<DeviceInfo> cloud = devices(4);
		assertEquals(1, cloud.size());
		assertEquals("T1 Garage", cloud.get(0).nickname);
		assertEquals("SIMQR0003", cloud.get(0).qrcode_id);
	}
}
