/*
 * Checks how live-view cells are filled and rearranged, comparing what each cell shows with each
 * channel's stored cell as read back through slots(). Tapping an empty cell opens the channel list
 * with the favourite bar hidden, and a pick there finishes the list and reopens the live view with
 * the channel in the tapped cell. Long-press drags swap two cells, or remove a channel when
 * dragged off the top.
 */
package com.garladex.issmobile.liveplay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ExpandableListView;

import com.garladex.issmobile.DeviceInfo;
import com.garladex.issmobile.R;

import org.junit.Test;

/** Fill an empty cell; select, swap and remove cells by drag. */
public class CellArrangeTest extends LiveTestCase {

	@Test
	public void thePickedChannelPlaysInTheEmptyCellThatWasTapped() {
		DeviceInfo d = dvr("Add", 1, 2, 3);
		storedSplit(6);
		live(0);
		assertTrue(shown(cell(4), R.id.videoitem_add));
		tap(cell(4));
		ChannelActivity picker = next(ChannelActivity.class);
		// The favourite bar is hidden when the list is opened from an empty cell.
		assertEquals(View.GONE, picker.findViewById(R.id.channel_favorite_bar).getVisibility());
		ExpandableListView list = (ExpandableListView) picker.findViewById(R.id.channel_expandablelistview);
		list.expandGroup(0);
		// With group 0 expanded, flat row 0 is the group and rows 1–4 are its channels, so row 4
		// is channel 4.
		tap(list, 4);
		assertTrue(picker.isFinishing());
		showing(next(MainActivity.class), 0);
		assertEquals(6, grid.getScreen());
		assertShows(4, "Add_4");
		assertShows(2, "Add_3");
		assertEquals("", cell(3).getText());
		// Channel 4 is stored as cell 5 (slot 4 plus one), and channels 1–3 keep their cells.
		assertArrayEquals(new int[] { 1, 2, 3, 5 }, slots(d));
	}

	@Test
	public void aGroupBoxInTheAddListAddsItsOneUncheckedChannel() {
		DeviceInfo d = dvr("Group", 1, 2, 3);
		storedSplit(4);
		live(0);
		tap(cell(3));
		ChannelActivity picker = next(ChannelActivity.class);
		// Three of the four channels are already stored, so the group box adds only channel 4.
		tapGroupBox((ExpandableListView) picker.findViewById(R.id.channel_expandablelistview), 0);
		assertTrue(picker.isFinishing());
		showing(next(MainActivity.class), 0);
		assertArrayEquals(new int[] { 1, 2, 3, 4 }, slots(d));
		assertShows(0, "Group_1");
		assertShows(3, "Group_4");
	}

	@Test
	public void aTappedCellIsSelectedAndALongPressDragSwapsOrRemovesCells() {
		DeviceInfo d = dvr("Drag", 1, 2, 3);
		storedSplit(4);
		live(0);
		tap(cell(1));
		assertTrue(cell(1).getSel());
		assertFalse(cell(0).getSel());
		settle(400);
		// Moving by the left-edge distance drops cell 0 onto cell 1, so channels 1 and 2 trade
		// cells.
		drag(cell(0), cell(1).getLeft() - cell(0).getLeft(), 0, true);
		assertShows(0, "Drag_2");
		assertShows(1, "Drag_1");
		assertArrayEquals(new int[] { 2, 1, 3, 0 }, slots(d));
		settle(400);
		// Dragging up by the cell's bottom takes it off the grid and removes channel 2; channel 3
		// moves up from cell 3 to cell 2.
		drag(cell(0), 0, -cell(0).getBottom(), true);
		assertShows(0, "Drag_1");
		assertShows(1, "Drag_3");
		assertEquals("", cell(2).getText());
		assertArrayEquals(new int[] { 1, 0, 2, 0 }, slots(d));
		// The delete mark is hidden again once the drag ends.
		assertEquals(View.INVISIBLE, main.findViewById(R.id.videolayout_deleted_img2).getVisibility());
	}
}
