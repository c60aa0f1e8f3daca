/*
 * Exercises the live view's toolbar against devices set up with dvr() or device() and opened with
 * live(). The buttons covered are two-way talk, stream quality, picture fill, alarm output
 * switches, clock sync, and stop and resume all. press() clicks a button, waits 300 ms and returns
 * the latest toast, so null means no message was shown. The talk test feeds the shadow microphone
 * a counting signal and listens on the shadow audio track. An echoed frame that keeps counting
 * shows the audio went out and came back in order.
 */
package com.garladex.issmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garladex.issmobile.liveplay.LiveTestCase;
import com.garladex.issmobile.liveplay.LivePlayer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

/** Two-way talk, stream quality, fill, alarm outputs, time sync, stop/resume all. */
public class LiveToolbarTest extends LiveTestCase {

	/**
	 * The talk state of a cell, read as the drawable id behind its talkbacking image.
	 */
	private int mark(int slot) {
		return background(cell(slot).findViewById(R.id.talkbacking_img));
	}

	/** A toolbar button pressed and its work done; the latest message. */
	private String press(int button) {
		click(main, button);
		settle(300);
		return toast();
	}

	@Test
	public void talkTurnsOnAndOffWithTheMicrophoneMark() {
		dvr("Talk", 1);
		live(300);
		// The microphone gives at most 100 samples a read, counting up; the recorder echoes each talk frame it gets.
		int[] next = { 1 };
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				// Samples count up across reads, so any run of consecutive output samples rises by
				// one at each step.
				int n = Math.min(size, 100);
				for (int i = 0; i < n; i++) data[offset + i] = (short) next[0]++;
				return n;
			}
		});
		List<short[]> echoed = new CopyOnWriteArrayList<>();
		ShadowAudioTrack.OnAudioDataWrittenListener heard = (track, data, format) -> {
			// Only 640-byte writes, which hold 320 16-bit samples, are taken as talk frames. Other
			// writes to the track are ignored.
			if (data.length != 640) return;
			short[] frame = new short[320];
			// The bytes are read in native byte order into the 320 shorts of one frame.
			ByteBuffer.wrap(data).order(ByteOrder.nativeOrder()).asShortBuffer().get(frame);
			echoed.add(frame);
		};
		ShadowAudioTrack.addAudioDataListener(heard);
		press(R.id.btn_voicetalk);
		assertEquals(R.drawable.bg_channel_status_microphone_open, mark(0));
		assertEquals(R.drawable.liveview_voicetalk_on_selector, button(R.id.btn_voicetalk));
		// The list is copy-on-write and settleUntil polls for up to 3000 ms until a frame has been
		// heard.
		assertTrue(settleUntil(() -> !echoed.isEmpty(), 3000));
		// The frame must be one unbroken counting run, so no sample was dropped or reordered. For
		// example, a frame starting at 101 must end at 420.
		for (int i = 1; i < 320; i++) assertEquals(echoed.get(0)[0] + i, echoed.get(0)[i]);
		// The listener and source are removed before talk stops, so they do not carry into later
		// tests.
		ShadowAudioTrack.removeAudioDataListener(heard);
		ShadowAudioRecord.clearSource();
		// Turning talk off shows no message.
		assertNull(press(R.id.btn_voicetalk));
		assertEquals(R.drawable.bg_channel_status_microphone_shut, mark(0));
		assertEquals(R.drawable.liveview_voicetalk_off_selector, button(R.id.btn_voicetalk));
	}

	@Test
	public void qualityHighAndLowReconnectTheSelectedCell() {
		dvr("Quality", 1);
		live(300);
		// The same LivePlayer object stays selected and only its handle changes, so a new handle
		// shows that the cell reconnected.
		LivePlayer selected = grid.getSelectedCell();
		int before = selected.livePlayHandle;
		click(main, R.id.btn_quality);
		popup().getContentView().findViewById(R.id.liveview_quality_high).performClick();
		settle(300);
		assertFalse(popup().isShowing());
		int high = selected.livePlayHandle;
		assertNotEquals(before, high);
		// High selects streamType 0, and Low selects 1.
		assertEquals(0, selected.streamType);
		// 1200 ms more lets the cell title show rate and frame figures, for example Quality_1:
		// 120KB/s 25fps.
		settle(1200);
		assertTrue(cell(0).getText().matches("Quality_1: \\d+KB/s \\d+fps"));
		click(main, R.id.btn_quality);
		popup().getContentView().findViewById(R.id.liveview_quality_low).performClick();
		settle(300);
		assertNotEquals(high, selected.livePlayHandle);
		assertEquals(1, selected.streamType);
	}

	@Test
	public void fillTogglesStretchedAndLetterboxedPicture() {
		dvr("Fill", 1);
		live(300);
		ImageView picture = (ImageView) cell(0).findViewById(R.id.surfaceview);
		click(main, R.id.btn_fill);
		idle();
		// The first press stretches the picture to the cell. The second press returns to a fit
		// that keeps the aspect ratio.
		assertEquals(ImageView.ScaleType.FIT_XY, picture.getScaleType());
		assertEquals(R.drawable.liveview_fillopen_selector, button(R.id.btn_fill));
		click(main, R.id.btn_fill);
		idle();
		assertEquals(ImageView.ScaleType.FIT_CENTER, picture.getScaleType());
		assertEquals(R.drawable.liveview_fillclose_selector, button(R.id.btn_fill));
	}

	private LinearLayout alarmOutputs() {
		press(R.id.btn_alarm);
		return (LinearLayout) popup().getContentView().findViewById(R.id.liveview_alarmout_l);
	}

	private static CheckBox box(LinearLayout outputs, int i) {
		// Each output row is a LinearLayout whose first child is its CheckBox.
		return (CheckBox) ((LinearLayout) outputs.getChildAt(i)).getChildAt(0);
	}

	@Test
	public void alarmOutputsShowTheDeviceStateAndWriteChangesOnClose() {
		dvr("Outs", 1);
		live(300);
		LinearLayout outputs = alarmOutputs();
		// The test device reports two alarm outputs.
		assertEquals(2, outputs.getChildCount());
		boolean first = box(outputs, 0).isChecked(), second = box(outputs, 1).isChecked();
		box(outputs, 0).setChecked(!first);
		// Changes are written when the popup closes. No toast means the write gave no error, and
		// reopening shows the stored state.
		popup().dismiss();
		settle(300);
		assertNull(toast());
		outputs = alarmOutputs();
		assertEquals(!first, box(outputs, 0).isChecked());
		assertEquals(second, box(outputs, 1).isChecked());
		// The first output is set back, so the device ends as it started.
		box(outputs, 0).setChecked(first);
		popup().dismiss();
		settle(300);
		assertEquals(first, box(alarmOutputs(), 0).isChecked());
		popup().dismiss();
		settle(300);
	}

	@Test
	public void aDeviceWithoutAlarmOutputsSaysSo() {
		device("Garage", 3, "0", 0, "admin", "123456", 2, "SIMQR0003", 1);
		live(300);
		// When the device has no outputs, pressing Alarm yields only this message and no switches.
		assertEquals(app.getString(R.string.FoundNoAlarmOut), press(R.id.btn_alarm));
	}

	@Test
	public void timeSyncRunsWithTheBusyDialogAndNoErrorMessage() {
		dvr("Clock", 1);
		live(300);
		// Sync shows no toast on success. The busy dialog it opens must be closed again
		// afterwards.
		assertNull(press(R.id.btn_sync));
		assertBusyDialogClosed();
	}

	@Test
	public void aRefusingDeviceShowsTheResultText() {
		// A device given the wrong password refuses the requests.
		device("Gate", 0, "127.0.0.2", 5000, "admin", "wrong", 1, 1);
		live(300);
		// Each button shows the result text for the code it got: -245 for sync and alarm, and -1
		// for talk. The microphone mark stays shut.
		assertEquals(resultText(-245), press(R.id.btn_sync));
		assertEquals(resultText(-245), press(R.id.btn_alarm));
		assertEquals(resultText(-1), press(R.id.btn_voicetalk));
		assertEquals(R.drawable.bg_channel_status_microphone_shut, mark(0));
	}

	@Test
	public void stopAllBlanksTheCellsAndResumeAllReconnects() {
		dvr("Stop", 1, 2);
		live(1200);
		assertTrue(cell(0).getText().matches("Stop_1: \\d+KB/s \\d+fps"));
		click(main, R.id.btn_stopall);
		// Both stop buttons switch to their play look, and after 600 ms more the cell titles drop
		// the rate figures.
		settle(1300);
		assertEquals(R.drawable.liveview_play_selector, button(R.id.btn_stop));
		assertEquals(R.drawable.liveview_stopall_play_selector, button(R.id.btn_stopall));
		settle(600);
		assertEquals("Stop_1", cell(0).getText());
		assertEquals("Stop_2", cell(1).getText());
		// A second press on stop-all reconnects every cell, and both titles show rate and frames
		// again.
		click(main, R.id.btn_stopall);
		settle(1200);
		assertEquals(R.drawable.liveview_stop_selector, button(R.id.btn_stop));
		assertEquals(R.drawable.liveview_stopall_stop_selector, button(R.id.btn_stopall));
		assertTrue(cell(0).getText().matches("Stop_1: \\d+KB/s \\d+fps"));
		assertTrue(cell(1).getText().matches("Stop_2: \\d+KB/s \\d+fps"));
	}

	@Test
	public void afterStopAllAPauseAndResumeShowBothStopButtonsAsPlaying() {
		dvr("Pause", 1);
		live(300);
		click(main, R.id.btn_stopall);
		settle(1300);
		// A pause followed by a resume returns both stop buttons to their playing look, even
		// though everything was stopped before.
		controller(main).pause().resume();
		settle(300);
		assertEquals(R.drawable.liveview_stop_selector, button(R.id.btn_stop));
		assertEquals(R.drawable.liveview_stopall_stop_selector, button(R.id.btn_stopall));
	}
}
