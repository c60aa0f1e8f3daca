/*
 * Drives the channel list: rows and group boxes check or uncheck channels, each checked row shows
 * its play order, and the start button reports the count. Start playing and back both reopen the
 * live view with the choice applied, giving the stored cells and a split sized to the number
 * checked. A toast refuses any check past 32 channels; a number freed by unchecking goes to the
 * next channel checked.
 */
package com.garladex.issmobile.liveplay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.ExpandableListView;

import com.garladex.issmobile.DeviceInfo;
import com.garladex.issmobile.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The channel list; the 32-channel limit. */
public class ChannelListTest extends LiveTestCase {

	@Test
	public void checkedChannelsPlayInNumberOrderAndBackKeepsTheChoice() {
		DeviceInfo hall = dvr("Hall");
		DeviceInfo door = device("Door", 0, "127.0.0.2", 5000, "admin", "1234", 1);
		live(0);
		// The right navigation button finishes the live view and opens the channel list.
		click(main, R.id.live_navigationbar_right);
		assertTrue(main.isFinishing());
		ChannelActivity channels = next(ChannelActivity.class);
		ExpandableListView list = (ExpandableListView) channels.findViewById(R.id.channel_expandablelistview);
		Button start = (Button) channels.findViewById(R.id.channel_preview_button);
		// Flat rows: 0 is Hall's group, 1–4 are Hall_1 to Hall_4, and 5 is Door's group.
		list.expandGroup(0);
		tap(list, 3);
		tap(list, 1);
		assertEquals("1", number(list, 3));
		assertEquals("2", number(list, 1));
		tap(list, 3);
		assertEquals("", number(list, 3));
		// Door_1 later plays first, so Door takes number 1, freed by Hall_3; Hall_1 keeps 2.
		tapGroupBox(list, 5);
		assertEquals("Start playing(2)", start.getText().toString());
		tap(list, 3);
		assertEquals("3", number(list, 3));
		click(channels, R.id.channel_preview_button);
		showing(next(MainActivity.class), 0);
		// Three channels need the four-cell split, which leaves cell 3 empty.
		assertEquals(4, grid.getScreen());
		assertShows(0, "Door_1");
		assertShows(1, "Hall_1");
		assertShows(2, "Hall_3");
		assertTrue(shown(cell(3), R.id.videoitem_add));

		click(main, R.id.live_navigationbar_right);
		channels = next(ChannelActivity.class);
		list = (ExpandableListView) channels.findViewById(R.id.channel_expandablelistview);
		// Hall's group box unchecks both checked Hall channels at once.
		tapGroupBox(list, 0);
		click(channels, R.id.channel_back_button);
		showing(next(MainActivity.class), 0);
		assertArrayEquals(new int[] { 0, 0, 0, 0 }, slots(hall));
		assertArrayEquals(new int[] { 1 }, slots(door));
		// Back applies the change: only Door's one channel is left, so the split drops to one
		// cell.
		assertEquals(1, grid.getScreen());
		assertShows(0, "Door_1");
	}

	@Test
	public void nineCheckedChannelsTakeTheNineCellSplit() {
		device("Nine", 0, "127.0.0.51", 5151, "admin", "", 16);
		ChannelActivity channels = start(ChannelActivity.class);
		ExpandableListView list = (ExpandableListView) channels.findViewById(R.id.channel_expandablelistview);
		// The group box checks all 16, then unchecking rows 10–16 (channels 10–16) leaves nine.
		tapGroupBox(list, 0);
		list.expandGroup(0);
		for (int flat = 10; flat <= 16; flat++) tap(list, flat);
		click(channels, R.id.channel_preview_button);
		assertEquals(9, screen());
		// The 16 written here is replaced when back rewrites the split from the nine checked
		// channels.
		storedSplit(16);
		click(start(ChannelActivity.class), R.id.channel_back_button);
		assertEquals(9, screen());
	}

	@Test
	public void noMoreThan32ChannelsCanBeChecked() {
		device("Big A", 0, "127.0.0.71", 7001, "admin", "", 16);
		device("Big B", 0, "127.0.0.72", 7002, "admin", "", 16);
		device("Small", 0, "127.0.0.73", 7003, "admin", "", 2);
		ChannelActivity channels = start(ChannelActivity.class);
		ExpandableListView list = (ExpandableListView) channels.findViewById(R.id.channel_expandablelistview);
		Button start = (Button) channels.findViewById(R.id.channel_preview_button);
		// Two 16-channel groups check exactly 32, the most allowed.
		tapGroupBox(list, 0);
		tapGroupBox(list, 1);
		assertEquals("Start playing(32)", start.getText().toString());
		tapGroupBox(list, 2);
		assertEquals("Too many channels selected", toast());
		list.expandGroup(2);
		// With only group 2 expanded, flat row 3 is Small's first channel; the check is refused
		// with a second toast.
		tap(list, 3);
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals("", number(list, 3));
		// After also expanding group 0, its channels take rows 1–16, group 1 is row 17, group 2
		// row 18, and Small's first channel moves to row 19.
		list.expandGroup(0);
		assertEquals("5", number(list, 5));
		// Unchecking Big A's channel 5 frees number 5, which Small's channel then takes, bringing
		// the count back to 32.
		tap(list, 5);
		tap(list, 19);
		assertEquals("5", number(list, 19));
		assertEquals("Start playing(32)", start.getText().toString());
	}
}
