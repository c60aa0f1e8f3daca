/*
 * Checks the live view as it opens from a stored layout: which cells play, the text and picture
 * each cell shows, and how split buttons, pinch and double tap change the grid. The chosen split
 * is stored and comes back after a rotation and a reopen. Also checks that swiping turns pages
 * with the dot bar and selection following, that a finger stops a moving page, and that the sound
 * button follows the selected cell.
 */
package com.garladex.issmobile.liveplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.garladex.issmobile.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Live view of the stored layout, split, pages, listen. */
public class LiveViewTest extends LiveTestCase {

	@Test
	public void storedChannelsPlayInTheirCellsAndStreamErrorsShowInTheCell() {
		dvr("Yard", 1, 2);
		// The wrong password makes this channel, stored in cell 3, fail to log in.
		device("Gate", 0, "127.0.0.2", 5000, "admin", "wrong", 1, 3);
		storedSplit(4);
		live(0);
		// Waits up to 5 s for the two good streams to report a rate and the third to report its
		// failure.
		settleUntil(() -> cell(0).getText().endsWith("fps") && cell(1).getText().endsWith("fps") && cell(2).getText().endsWith("failed"), 5000);
		assertEquals(4, grid.getScreen());
		assertEquals("Yard_1: 150KB/s 4fps", cell(0).getText());
		assertEquals("160x120 1", picture(cell(0)));
		assertEquals("Yard_2: 150KB/s 4fps", cell(1).getText());
		assertEquals("160x120 2", picture(cell(1)));
		assertEquals("Gate_1: Authentication failed", cell(2).getText());
		// After a failure the progress bar is hidden and no picture is kept.
		assertFalse(shown(cell(2), R.id.videoitem_progressbar));
		assertFalse(cell(2).hasFrame());
		assertNull(picture(cell(2)));
		assertEquals("", cell(3).getText());
		assertTrue(shown(cell(3), R.id.videoitem_add));
	}

	@Test
	public void splitButtonsPinchAndDoubleTapChangeTheGridAndTheChoiceIsKept() {
		dvr("Split", 1, 2, 3, 4);
		storedSplit(4);
		live(0);
		int w = grid.getWidth();
		click(main, R.id.liveview_spiltscreen9);
		// In the nine-cell split each cell is a third of the grid's width.
		assertEquals(w / 3, cell(0).getWidth());
		assertEquals(9, screen());
		// Spreading the fingers moves to the six-cell split, whose first cell is two thirds wide.
		pinch(cell(0), 180, 300);
		assertEquals(w / 3 * 2, cell(0).getWidth());
		assertEquals(6, screen());
		pinch(cell(0), 300, 180);
		assertEquals(w / 3, cell(0).getWidth());
		settle(400);
		// A double tap fills the grid with that one cell; a second double tap returns to the
		// nine-cell split.
		doubleTap(cell(1));
		assertEquals(1, grid.getScreen());
		assertEquals(w, cell(1).getWidth());
		settle(400);
		doubleTap(cell(1));
		assertEquals(9, grid.getScreen());
		// In landscape this split button gives sixteen cells, and the choice survives closing and
		// reopening the live view.
		RuntimeEnvironment.setQualifiers("+land");
		controller(main).configurationChange();
		click(main, R.id.btn_spiltscreen1);
		assertEquals(16, grid.getScreen());
		controller(main).pause().stop().destroy();
		live(0);
		assertEquals(16, grid.getScreen());
	}

	@Test
	public void swipingTurnsThePageAndTheDotsFollow() {
		dvr("Page", 1, 2, 5);
		storedSplit(4);
		live(0);
		assertDots(0);
		// A 200 px swipe to the left turns to page 1 and selects its first cell, slot 4, where
		// channel 3 is stored.
		drag(cell(1), -200, 0, false);
		assertDots(1);
		assertTrue(cell(4).getSel());
		assertShows(4, "Page_3");
		int at = grid.getScrollX();
		float x = cell(4).getWidth() / 2f; // the new page's first cell, where the page is to stop
		touch(MotionEvent.ACTION_DOWN, x, centreY(cell(4)), 0); // the finger lands while the page still moves
		settle(200);
		// Runs one scroll step by hand; an unchanged scroll offset shows the landed finger stopped
		// the page.
		grid.computeScroll();
		assertEquals(at, grid.getScrollX());
		touch(MotionEvent.ACTION_UP, x, centreY(cell(4)), 50);
		settle(400);
		// Swiping right goes back to page 0 and selects its first cell.
		drag(cell(4), 150, 0, false);
		assertDots(0);
		assertTrue(cell(0).getSel());
	}

	@Test
	public void soundIsSwitchedForTheSelectedCell() {
		dvr("Ear", 1, 2);
		storedSplit(4);
		live(0);
		// Sound is turned on for the selected cell 0 only: tapping cell 1 shows it off, and
		// returning to cell 0 shows it on again.
		click(main, R.id.btn_sound);
		idle();
		assertEquals(R.drawable.liveview_sound_on_selector, button(R.id.btn_sound));
		tap(cell(1));
		assertEquals(R.drawable.liveview_sound_off_selector, button(R.id.btn_sound));
		settle(400);
		tap(cell(0));
		assertEquals(R.drawable.liveview_sound_on_selector, button(R.id.btn_sound));
		click(main, R.id.btn_sound);
		idle();
		assertEquals(R.drawable.liveview_sound_off_selector, button(R.id.btn_sound));
		// The second sound button follows the same state.
		assertEquals(R.drawable.liveview_sound_off_selector, button(R.id.btn_sound1));
	}

	/**
	 * Two pages give two dots, and only the current page's dot is bright.
	 */
	private void assertDots(int bright) {
		LinearLayout dots = (LinearLayout) main.findViewById(R.id.indicate_dot_bar);
		assertEquals(2, dots.getChildCount());
		for (int i = 0; i < 2; i++)
			assertEquals(i == bright ? R.drawable.liveview_videolayout_indicator_bright : R.drawable.liveview_videolayout_indicator_dark,
					background(dots.getChildAt(i)));
	}
}
