/*
 * Checks the per-device push toggle in two tests. On a reachable device, switching it on registers
 * SIMLOG0051 and stores flag 1, the alarm id and a notify id; switching it off removes the
 * registration and the flag. The second test checks that enabling a device whose alarm id another
 * device already pushes is refused with a conflict toast and leaves the server state as it was. It
 * also checks that a device that cannot be reached is refused with an error code.
 */
package com.garladex.issmobile.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ToggleButton;

import com.garladex.issmobile.AppTestCase;
import com.garladex.issmobile.DeviceInfo;
import com.garladex.issmobile.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** J42: alarm push per device (SIMLOG0051 of the data file, which has no pending alarm); the alarm-id conflict rule. */
public class AlarmPushTest extends AppTestCase {

	@Test
	public void toggleRegistersAndUnregistersTheDeviceForPushedAlarms() {
		DeviceInfo d = storeDevice("Log NVR", 0, "127.0.0.51", 5151, "admin", "", 16, "");
		AlarmSetActivity screen = start(AlarmSetActivity.class);
		ToggleButton toggle = toggle(screen, 0);
		assertFalse(toggle.isChecked());

		toggle.performClick();
		settle(300);
		// The latest dialog, shown during the operation, must be closed once 300 ms have passed.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(toggle.isChecked());
		assertTrue(registered("SIMLOG0051"));
		DeviceInfo stored = load(d.id);
		assertEquals(1, stored.alarm_flag);
		assertEquals("SIMLOG0051", stored.alarm_id);
		// Any nonzero notify id is accepted; the test does not fix its value.
		assertNotEquals(0, stored.notify_id);

		toggle.performClick();
		settle(300);
		assertFalse(toggle.isChecked());
		assertFalse(registered("SIMLOG0051"));
		assertEquals(0, load(d.id).alarm_flag);
	}

	@Test
	public void enablingIsRefusedOnAnAlarmIdConflictOrWhenTheDeviceCannotBeReached() {
		DeviceInfo front = storeDevice("Front NVR", 0, "127.0.0.51", 5151, "admin", "", 16, "");
		pushing(front, "SIMLOG0051");
		DeviceInfo copy = storeDevice("Front copy", 0, "127.0.0.51", 5151, "admin", "", 16, "");
		db().updateAlarmId(copy.id, "SIMLOG0051");
		storeDevice("Gone cam", 0, "127.0.0.99", 9999, "admin", "", 1, "");
		// The registration state is recorded before the attempt, so the refusal can be shown to
		// leave it unchanged, whatever it was.
		boolean registeredBefore = registered("SIMLOG0051");
		AlarmSetActivity screen = start(AlarmSetActivity.class);
		assertTrue(toggle(screen, 0).isChecked());

		ToggleButton toggle = toggle(screen, 1);
		toggle.performClick();
		settle(300);
		// The message names the device being enabled first, then the one already holding the id.
		assertEquals("Alarm ID conflict between devices:'Front copy' 'Front NVR'", toast());
		assertFalse(toggle.isChecked());
		// The refused device's flag stays 0 in storage as well as on the switch.
		assertEquals(0, load(copy.id).alarm_flag);
		assertEquals(registeredBefore, registered("SIMLOG0051"));

		toggle = toggle(screen, 2);
		toggle.performClick();
		settle(300);
		assertEquals("Operation failed (-242)", toast());
		assertFalse(toggle.isChecked());
	}

	private static ToggleButton toggle(AlarmSetActivity screen, int row) {
		return item(screen.findViewById(R.id.device_list), row).findViewById(R.id.alarmToggleBtn);
	}

	private DeviceInfo load(int id) {
		// loadDevice fills a fresh DeviceInfo in place from the stored row with this id.
		DeviceInfo d = new DeviceInfo();
		db().loadDevice(id, d);
		return d;
	}
}
