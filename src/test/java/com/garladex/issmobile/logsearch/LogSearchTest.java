/*
 * Tests drive the log search conditions screen through its device list, time wheels and type
 * chooser, then press search and check the rows of the results screen or the toast that refuses.
 * Each test stores its devices first. pickDeviceAndWindow checks the first device and sets both
 * ends of the window. search presses the button, waits for the results activity and requires the
 * conditions screen to be finishing. Going back from the results starts a fresh conditions
 * activity, and that activity shows the earlier device, window and type.
 */
package com.garladex.issmobile.logsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.KeyEvent;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.garladex.issmobile.AppTestCase;
import com.garladex.issmobile.R;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * J40: log search on one device (SIMLOG0051 of the data file: logs on 2024-03-02 UTC, one on 2024-03-07) in a
 * time window and of one log type; the results list; its refusals.
 */
public class LogSearchTest extends AppTestCase {

	@Test
	public void searchListsTheWindowsLogsNewestFirst() {
		// checkGroup(…, 0) in pickDeviceAndWindow checks this device, the only one stored here.
		storeDevice("Log NVR", 0, "127.0.0.51", 5151, "admin", "", 16, "");
		LogSearchChannelActivity conditions = start(LogSearchChannelActivity.class);
		pickDeviceAndWindow(conditions);
		assertEquals(" 2024-03-01 00:00", text(conditions, R.id.remote_start_time));
		assertEquals(" 2024-03-04 00:00", text(conditions, R.id.remote_end_time));
		assertEquals("All", text(conditions, R.id.remote_recorder_type));

		click(conditions, R.id.playback_start_button); // tapped twice before the busy dialog shows
		// Together with the click above, this press makes a double tap; the next assertion shows
		// that only one results activity came of it.
		LogSearchActivity results = search(conditions);
		settle(200);
		assertNull(shadowOf(app).getNextStartedActivity());
		// Every dialog shown during the search, the busy dialog included, must be dismissed by the
		// time the results appear.
		for (Dialog shown : ShadowDialog.getShownDialogs()) assertFalse(shown.isShowing());
		assertEquals("Log NVR", text(results, R.id.title_center_title));
		ListView list = results.findViewById(R.id.log__list);
		// There are four logs in the window, listed newest first: each row's seconds value is 3600
		// below the one before it, for example 1709391600 − 1709388000 = 3600.
		assertEquals(4, list.getAdapter().getCount());
		assertRow(list, 0, "[Motion " + shown(1709391600) + " CH02]", "Motion");
		assertRow(list, 1, "[I/O alarm " + shown(1709388000) + " CH03]", "I/O alarm");
		assertRow(list, 2, "[Motion " + shown(1709384400) + " CH10]", "Motion");
		assertEquals("[Operation " + shown(1709380800) + " CH01]", cell(list, 3, R.id.log_item_name));
	}

	@Test
	public void typeChooserNamesTypesAndFiltersByTypeOrSaysNothingFound() {
		storeDevice("Log NVR", 0, "127.0.0.51", 5151, "admin", "", 16, "");
		LogSearchChannelActivity conditions = start(LogSearchChannelActivity.class);
		pickDeviceAndWindow(conditions);
		// Index 1 of the list that chooseType asserts is "Motion".
		chooseType(conditions, 1);
		assertEquals("Motion", text(conditions, R.id.remote_recorder_type));
		LogSearchActivity results = search(conditions);
		ListView list = results.findViewById(R.id.log__list);
		assertEquals(2, list.getAdapter().getCount());
		assertRow(list, 0, "[Motion " + shown(1709391600) + " CH02]", "Motion");
		assertRow(list, 1, "[Motion " + shown(1709384400) + " CH10]", "Motion");

		// back to the conditions: device, window and type are kept for the next search
		back(results);
		// back(results) leads to a newly started conditions activity, which next() fetches.
		conditions = next(LogSearchChannelActivity.class);
		assertEquals(" 2024-03-01 00:00", text(conditions, R.id.remote_start_time));
		assertEquals("Motion", text(conditions, R.id.remote_recorder_type));
		// Index 5 is "Operation", which keeps only the oldest of the four logs.
		chooseType(conditions, 5);
		list = search(conditions).findViewById(R.id.log__list);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("[Operation " + shown(1709380800) + " CH01]", cell(list, 0, R.id.log_item_name));
	}

	@Test
	public void noDeviceCheckedEmptyWindowOrUnreachableDeviceGiveTheirText() {
		storeDevice("Log NVR", 0, "127.0.0.51", 5151, "admin", "", 16, "");
		storeDevice("Gone NVR", 0, "127.0.0.99", 9999, "admin", "", 4, "");
		LogSearchChannelActivity conditions = start(LogSearchChannelActivity.class);
		// Nothing is checked yet, so the press is refused with a toast and no activity starts.
		click(conditions, R.id.playback_start_button);
		settle(200);
		assertEquals("Please select a device", toast());
		assertNull(shadowOf(app).getNextStartedActivity());

		checkGroup(conditions, 0); // today's window: this device has no log in it
		LogSearchActivity results = search(conditions);
		assertEquals(0, ((ListView) results.findViewById(R.id.log__list)).getAdapter().getCount());
		assertEquals("No logs found", toast());

		back(results);
		conditions = next(LogSearchChannelActivity.class);
		// Group 1 is the second stored device. Its search still opens the results screen, but with
		// an empty list and a failure toast that carries the error code.
		checkGroup(conditions, 1);
		results = search(conditions);
		assertEquals(0, ((ListView) results.findViewById(R.id.log__list)).getAdapter().getCount());
		assertEquals("Operation failed (-242)", toast());
	}

	/**
	 * The key-down event goes straight to onKeyDown; no key-up follows it.
	 */
	private static void back(LogSearchActivity results) {
		results.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	private void pickDeviceAndWindow(LogSearchChannelActivity a) {
		checkGroup(a, 0);
		click(a, R.id.remote_channel_from);
		// GregorianCalendar months count from zero, so 2 is the third month. The time is taken in
		// the default zone, like the labels checked in the first test.
		turnWheels(new GregorianCalendar(2024, 2, 1).getTimeInMillis());
		click(a, R.id.remote_channel_to);
		turnWheels(new GregorianCalendar(2024, 2, 4).getTimeInMillis());
	}

	private void checkGroup(LogSearchChannelActivity a, int group) {
		ExpandableListView groups = a.findViewById(R.id.remote_channel_expandablelistview);
		// The groups are collapsed, so a group's flat position equals its index, and that index
		// serves as both position and id.
		groups.performItemClick(groups.getChildAt(group), group, group);
	}

	private void chooseType(LogSearchChannelActivity a, int index) {
		click(a, R.id.remote_channel_type);
		AlertDialog types = dialog();
		// The full list is checked on every call, which fixes the indexes the tests pass: 1
		// Motion, 5 Operation.
		assertEquals(Arrays.asList("All", "Motion", "I/O alarm", "PIR alarm", "Overlay", "Operation"),
				Arrays.asList(shadowOf(types).getItems()));
		shadowOf(types).clickOnItem(index);
	}

	private LogSearchActivity search(LogSearchChannelActivity a) {
		click(a, R.id.playback_start_button);
		// Waits up to 4000 ms for an activity to be started, then 100 ms more so the results
		// screen can fill its list.
		settleUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 4000);
		settle(100);
		assertTrue(a.isFinishing());
		LogSearchActivity results = next(LogSearchActivity.class);
		assertNotNull(results);
		return results;
	}

	private static String shown(int seconds) {
		// The multiplication is in long because 1709391600 × 1000 exceeds Integer.MAX_VALUE
		// (2147483647).
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(seconds * 1000L));
	}

	private static String cell(ListView list, int row, int id) {
		return text(item(list, row), id);
	}

	private static void assertRow(ListView list, int row, String name, String info) {
		// The id column numbers rows from 1, so row 0 shows "1".
		assertEquals(String.valueOf(row + 1), cell(list, row, R.id.log_item_id));
		assertEquals(name, cell(list, row, R.id.log_item_name));
		assertEquals(info, cell(list, row, R.id.log_item_info));
	}
}
