/*
 * Checks digital zoom and the PTZ panel against the recorder's streams. In a single cell a pinch
 * scales the picture view, a drag moves it, and a double tap resets both without leaving the
 * single cell. Opening the PTZ panel switches to one cell, where a drag shows a direction arrow
 * only while the finger moves; the panel's zoom, preset and scan controls run through popups and a
 * busy dialog. Preset numbers outside 1..256 are refused and replaced by the nearest bound, and a
 * scan the camera refuses shows the result text and turns its button off.
 */
package com.garladex.issmobile.liveplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.garladex.issmobile.R;
import com.garladex.issmobile.VideoItem;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Digital zoom and pan, the PTZ panel; the preset range 1..256; a refused auto-scan. */
public class PtzZoomTest extends LiveTestCase {

	@Test
	public void pinchZoomsTheSingleCellDragPansAndDoubleTapResets() {
		dvr("Zoom", 1, 2);
		storedSplit(4);
		live(0);
		playing(0);
		// The double tap first brings the grid to one cell, where a pinch zooms instead of
		// changing the split.
		doubleTap(cell(0));
		assertEquals(1, grid.getScreen());
		View picture = cell(0).findViewById(R.id.surfaceview);
		pinch(cell(0), 180, 300);
		assertTrue(picture.getScaleX() > 1);
		assertEquals(1, grid.getScreen());
		drag(cell(0), 40, 0, false);
		assertTrue(picture.getTranslationX() > 0);
		settle(400);
		doubleTap(cell(0));
		assertEquals(1f, picture.getScaleX(), 0f);
		assertEquals(0f, picture.getTranslationX(), 0f);
		// Resetting the zoom leaves the grid in the single cell.
		assertEquals(1, grid.getScreen());
	}

	@Test
	public void ptzPanelMovesTheCameraByDragButtonsPresetsAndScan() {
		dvr("Ptz", 1, 2);
		storedSplit(4);
		live(0);
		playing(0);
		// Opening the PTZ panel switches the grid to a single cell.
		click(main, R.id.btn_ptz);
		PopupWindow window = popup();
		View panel = window.getContentView();
		assertEquals(1, grid.getScreen());
		VideoItem c = cell(0);
		// A 100 px move right in two steps shows the right arrow until the finger lifts.
		touch(MotionEvent.ACTION_DOWN, centreX(c), centreY(c), 0);
		touch(MotionEvent.ACTION_MOVE, centreX(c) + 50, centreY(c), 20);
		touch(MotionEvent.ACTION_MOVE, centreX(c) + 100, centreY(c), 40);
		assertTrue(shown(c, R.id.videoitem_ptz_right));
		touch(MotionEvent.ACTION_UP, centreX(c) + 100, centreY(c), 60);
		assertFalse(shown(c, R.id.videoitem_ptz_right));
		// A second drag, later in time, shows the arrow again, so each gesture gets its own.
		touch(MotionEvent.ACTION_DOWN, centreX(c), centreY(c), 100);
		touch(MotionEvent.ACTION_MOVE, centreX(c) + 50, centreY(c), 120);
		touch(MotionEvent.ACTION_MOVE, centreX(c) + 100, centreY(c), 140);
		assertTrue(shown(c, R.id.videoitem_ptz_right));
		touch(MotionEvent.ACTION_UP, centreX(c) + 100, centreY(c), 160);

		// The zoom button shows its on image while its popup is open and its off image once the
		// popup is dismissed.
		panel.findViewById(R.id.liveview_ptz_zoom).performClick();
		assertEquals(R.drawable.bn_ptz_ratio1, background(panel.findViewById(R.id.liveview_ptz_zoom)));
		press(popup().getContentView().findViewById(R.id.ptz_zoom_add));
		popup().dismiss();
		assertEquals(R.drawable.bn_ptz_ratio0, background(panel.findViewById(R.id.liveview_ptz_zoom)));

		panel.findViewById(R.id.liveview_ptz_preset).performClick();
		View presets = popup().getContentView();
		((EditText) presets.findViewById(R.id.ptz_preset_no)).setText("12");
		// Calling preset 12 shows a busy dialog that closes, and no error toast appears.
		presets.findViewById(R.id.ptz_preset_call).performClick();
		settle(300);
		assertBusyDialogClosed();
		assertNull(toast());

		panel.findViewById(R.id.liveview_ptz_auto).performClick();
		settle(300);
		assertEquals(R.drawable.bn_ptz_scan1, background(panel.findViewById(R.id.liveview_ptz_auto)));
		assertNull(toast());

		// Closing the panel dismisses it and restores the stored four-cell split.
		click(main, R.id.btn_ptz);
		assertFalse(window.isShowing());
		assertEquals(4, grid.getScreen());
	}

	@Test
	public void presetNumbersOutsideOneTo256AreRefusedAndCorrected() {
		dvr("Preset", 1);
		live(0);
		click(main, R.id.btn_ptz);
		popup().getContentView().findViewById(R.id.liveview_ptz_preset).performClick();
		View presets = popup().getContentView();
		EditText number = (EditText) presets.findViewById(R.id.ptz_preset_no);
		// With the field empty, the preset is refused before any number is checked.
		presets.findViewById(R.id.ptz_preset_set).performClick();
		assertEquals("Enter a preset number", toast());
		number.setText("0");
		presets.findViewById(R.id.ptz_preset_set).performClick();
		assertEquals("Preset must be at least 1", toast());
		// Zero is refused and replaced by 1, the lowest preset.
		assertEquals("1", number.getText().toString());
		number.setText("257");
		presets.findViewById(R.id.ptz_preset_call).performClick();
		assertEquals("Preset must be at most 256", toast());
		// 257 is refused and replaced by 256, for the call button as for the set button.
		assertEquals("256", number.getText().toString());
		presets.findViewById(R.id.ptz_preset_set).performClick();
		settle(300);
		// Setting 256 adds no fourth toast, so the command goes to the worker.
		assertEquals(3, ShadowToast.shownToastCount());
		assertBusyDialogClosed();
	}

	@Test
	public void anAutoScanTheCameraRefusesShowsWhyAndTurnsTheButtonOff() {
		device("Locked", 0, "127.0.0.2", 5000, "admin", "wrong", 1, 1);
		live(0);
		click(main, R.id.btn_ptz);
		View auto = popup().getContentView().findViewById(R.id.liveview_ptz_auto);
		auto.performClick();
		settle(300);
		// The refused scan shows the result table's text for -245 and puts the button back to off.
		assertEquals(resultText(-245), toast());
		assertEquals(R.drawable.bn_ptz_scan0, background(auto));
		drag(cell(0), 100, 0, false); // no picture came: the drag sends nothing
		assertFalse(shown(cell(0), R.id.videoitem_ptz_right));
	}

	/**
	 * Sends the press and release straight to the button at (5, 5), 50 ms apart, so its touch
	 * handling sees a full press rather than a click.
	 */
	private void press(View button) {
		MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0);
		MotionEvent up = MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 5, 5, 0);
		button.dispatchTouchEvent(down);
		button.dispatchTouchEvent(up);
		down.recycle();
		up.recycle();
	}
}
