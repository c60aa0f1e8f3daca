/*
 * Stores two devices and three unread alarms on one of them, then walks the alarm list. It checks
 * device rows with unread counts, and the device's alarms listed newest first in red. It then
 * checks that the count clears and the text turns gray after leaving, and that deletion empties
 * the list. A second test checks that a type with no label is shown as its number. The helpers
 * open a device row and check one alarm row's index, time, text and colour.
 */
package com.garladex.issmobile.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garladex.issmobile.AppTestCase;
import com.garladex.issmobile.DeviceInfo;
import com.garladex.issmobile.R;
import com.garladex.issmobile.devicemanage.CurrentDevice;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

/** J44: the alarm list: devices with unread counts, one device's alarms, read on leaving, delete. */
public class AlarmListTest extends AppTestCase {

	@Test
	public void devicesShowUnreadCountsAndOneDevicesAlarmsNewestFirstReadOnLeavingThenDeleted() {
		DeviceInfo gate = storeDevice("Gate", 0, "127.0.0.51", 5151, "admin", "", 16, "");
		storeDevice("Yard", 0, "127.0.0.52", 5252, "admin", "", 2, "");
		db().updateAlarmId(gate.id, "SIMLOG0051");
		db().addAlarm(gate.id, 0, 1709380800, 1, 0);
		// Inserted out of time order (1709380800, then +7200, then +3600), so the list below must
		// sort by time rather than keep insertion order.
		db().addAlarm(gate.id, 2, 1709388000, 3, 0);
		db().addAlarm(gate.id, 1, 1709384400, 2, 0);
		AlarmQueryActivity query = start(AlarmQueryActivity.class);
		assertEquals("Alarm list", text(query, R.id.title_center_title));
		ListView devices = query.findViewById(R.id.device_list);
		assertEquals("Gate", cell(devices, 0, R.id.alarmDeviceName));
		assertEquals("3", cell(devices, 0, R.id.alarmNum));
		assertEquals("Yard", cell(devices, 1, R.id.alarmDeviceName));
		// A device with no alarms shows an empty count rather than "0".
		assertEquals("", cell(devices, 1, R.id.alarmNum));

		AlarmInfoActivity info = open(query, 0);
		assertEquals("Gate", text(info, R.id.title_center_title));
		// Opening the row also makes the device current, carrying the alarm id stored above.
		assertEquals("SIMLOG0051", CurrentDevice.getDevice().alarm_id);
		ListView alarms = info.findViewById(R.id.device_list);
		assertEquals(3, alarms.getAdapter().getCount());
		// Channels are shown one-based: stored channel 2 with type 3 appears as "CH3 PIR alarm".
		assertAlarm(alarms, 0, 1709388000, "CH3 PIR alarm", Color.RED);
		assertAlarm(alarms, 1, 1709384400, "CH2 I/O alarm", Color.RED);
		assertAlarm(alarms, 2, 1709380800, "CH1 Motion", Color.RED);

		// Leaving through the left title button marks the alarms read, so the device's count
		// clears and the same rows come back gray.
		click(info, R.id.title_left_button);
		query = next(AlarmQueryActivity.class);
		assertEquals("", cell(query.findViewById(R.id.device_list), 0, R.id.alarmNum));
		info = open(query, 0);
		int gray = app.getResources().getColor(R.color.gray);
		assertAlarm(info.findViewById(R.id.device_list), 0, 1709388000, "CH3 PIR alarm", gray);

		// The right title button empties this device's alarm list, checked by the adapter count
		// dropping to 0.
		click(info, R.id.title_right_button);
		assertEquals(0, ((ListView) info.findViewById(R.id.device_list)).getAdapter().getCount());
		assertEquals(0, db().getUnreadTotal());
	}

	@Test
	public void unknownAlarmTypeShowsItsNumber() {
		DeviceInfo gate = storeDevice("Gate", 0, "127.0.0.51", 5151, "admin", "", 16, "");
		db().addAlarm(gate.id, 0, 1709380800, 9, 0);
		AlarmInfoActivity info = open(start(AlarmQueryActivity.class), 0);
		// Type 9 has no label, so the row shows the raw number after the channel: channel 0 and
		// type 9 give "CH1 9".
		assertEquals("CH1 9", cell(info.findViewById(R.id.device_list), 0, R.id.alarm_item_info));
	}

	private AlarmInfoActivity open(AlarmQueryActivity query, int row) {
		ListView devices = query.findViewById(R.id.device_list);
		// Passes the row's real view, with position and id both equal to the row, so the listener
		// receives the click as a tap would deliver it.
		devices.performItemClick(item(devices, row), row, row);
		AlarmInfoActivity info = next(AlarmInfoActivity.class);
		assertNotNull(info);
		return info;
	}

	private static void assertAlarm(ListView list, int row, int time, String info, int color) {
		View v = item(list, row);
		// The index column counts from 1, so row 0 shows "1".
		assertEquals(String.valueOf(row + 1), text(v, R.id.alarm_info_id));
		// Times are stored in seconds; multiplying by 1000L keeps the product in long, because
		// 1709380800 * 1000 would overflow an int.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time * 1000L)), text(v, R.id.alarm_item_time));
		assertEquals(info, text(v, R.id.alarm_item_info));
		assertEquals(color, ((TextView) v.findViewById(R.id.alarm_item_info)).getCurrentTextColor());
	}

	private static String cell(ListView list, int row, int id) {
		return text(item(list, row), id);
	}
}
