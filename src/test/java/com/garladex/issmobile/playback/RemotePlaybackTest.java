/*
 * Tests drive the remote record search form and the playback screen it opens, against a simulated
 * NVR that is stored before each test. form starts the search form, sets the window on the time
 * wheels and picks the NVR's first channel; pickType chooses from the type dialog; search presses
 * start and returns the playback activity. The records found are read from the PlaybackManager
 * singleton. One test keeps the list it got after the first search and reads it again after later
 * searches, so each search must refill that same list. at builds the epoch seconds that the
 * windows and the expected record bounds use.
 */
package com.garladex.issmobile.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.widget.ExpandableListView;

import com.garladex.issmobile.AppTestCase;
import com.garladex.issmobile.MediaStorage;
import com.garladex.issmobile.R;
import com.garladex.issmobile.VideoItem;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * J32 remote record search and J33 remote playback, against the recordings of SIMPB0044 in the data file
 * (channel 1 on 2024-05-10 UTC: timer 10:00-12:00 and 12:00-14:00, motion 12:30-12:32, IO 13:00-13:05, manual 15:00-16:00).
 */
public class RemotePlaybackTest extends AppTestCase {
	/**
	 * One day in seconds, 86400, used to move the end of the window.
	 */
	private static final int DAY = 24 * 3600;

	@Before
	public void nvr() {
		// Stored in @Before, so every test starts with this NVR as the first group of the channel
		// tree.
		storeDevice("NVR", 3, "0", 0, "admin", "", 2, "SIMPB0044");
	}

	// J32
	@Test
	public void searchOfOneChannelAndTypeOpensPlaybackWithItsRecords() {
		// A window of 9:00–14:30 holds both timer segments unclipped.
		RemotePlaybackChannelActivity form = form(at(9, 0), at(14, 30));
		assertEquals(app.getString(R.string.RecTypeAll), text(form, R.id.remote_recorder_type));
		assertEquals(" " + shown(at(9, 0)), text(form, R.id.remote_start_time));
		assertEquals(" " + shown(at(14, 30)), text(form, R.id.remote_end_time));
		pickType(form, 1);
		assertEquals(app.getString(R.string.RecTypeTimer), text(form, R.id.remote_recorder_type));
		RemotePlayBackActivity play = search(form);
		// These are the records of the search just made, in start order; 12:00–14:00 is the second
		// one.
		List<RecordSegment> found = PlaybackManager.getInstance().records;
		assertEquals(2, found.size());
		assertEquals(at(10, 0), found.get(0).startTime);
		assertEquals(at(12, 0), found.get(1).startTime);
		assertEquals(at(14, 0), found.get(1).endTime);
		// Waits up to 3000 ms for the status text to end in "fps", which shows that frames are
		// arriving.
		settleUntil(() -> video(play).getText().endsWith("fps"), 3000);
		assertEquals("NVR_1: 150KB/s 4fps", video(play).getText());
	}

	// J32: the search form's checks: a channel is needed, the end follows the begin, a window of at most 7 days
	@Test
	public void searchFormCorrectsTheWindowAndNeedsAChannel() {
		// No channel is picked, so the first press is refused and no activity starts.
		RemotePlaybackChannelActivity form = start(RemotePlaybackChannelActivity.class);
		click(form, R.id.playback_start_button);
		settle(100);
		assertEquals(app.getString(R.string.SelectJustOneChannel), toast());
		assertNull(shadowOf(app).getNextStartedActivity());
		setTime(form, R.id.remote_channel_from, at(12, 0));
		// An end before the begin is refused: the end becomes begin + DAY, that is at(12, 0) +
		// 86400.
		setTime(form, R.id.remote_channel_to, at(11, 0));
		assertEquals(app.getString(R.string.BeginNeedLessThanEnd), toast());
		assertEquals(" " + shown(at(12, 0) + DAY), text(form, R.id.remote_end_time));
		// A window of 8 days is over the limit, so the end keeps begin + DAY.
		setTime(form, R.id.remote_channel_to, at(12, 0) + 8 * DAY);
		assertEquals(app.getString(R.string.TimeIntervalIsTooLong), toast());
		assertEquals(" " + shown(at(12, 0) + DAY), text(form, R.id.remote_end_time));
		// The new begin at(12, 0) + 3·DAY lies after the old end at(12, 0) + DAY, so the end moves
		// to the new begin + DAY, that is at(12, 0) + 4·DAY.
		setTime(form, R.id.remote_channel_from, at(12, 0) + 3 * DAY);
		assertEquals(" " + shown(at(12, 0) + 4 * DAY), text(form, R.id.remote_end_time));
	}

	// record filtering by window and type
	@Test
	public void searchKeepsTheChosenTypeAndClipsRecordsToTheWindow() {
		// With type All and a window of 11:59–13:02, four records are found, each clipped to the
		// window. The 10:00–12:00 timer segment becomes 11:59–12:00.
		RemotePlaybackChannelActivity form = form(at(11, 59), at(13, 2));
		RemotePlayBackActivity play = search(form);
		List<RecordSegment> found = PlaybackManager.getInstance().records;
		assertEquals(4, found.size());
		assertEquals(at(11, 59), found.get(0).startTime);
		assertEquals(at(12, 0), found.get(0).endTime);
		assertEquals(at(13, 2), found.get(1).endTime);
		assertEquals(at(12, 30), found.get(2).startTime);

		form = backToSearch(play);
		pickType(form, 4);
		play = search(form);
		// found is the list read after the first search, refilled by this one.
		assertEquals(1, found.size());
		// Only the 13:00–13:05 record remains, clipped to end at 13:02; it carries sub type 2.
		assertEquals(2, found.get(0).recordSubType);
		assertEquals(at(13, 0), found.get(0).startTime);
		assertEquals(at(13, 2), found.get(0).endTime);

		form = backToSearch(play);
		pickType(form, 2);
		play = search(form);
		assertTrue(found.isEmpty());
		// With nothing found, the video item shows the channel label followed by the not-found
		// text.
		assertEquals("NVR_1:" + app.getString(R.string.NotFoundRecord), video(play).getText());
	}

	// record filtering by window for the Local type: the recordings on the phone, played from the record folder
	@Test
	public void localTypeFindsThePhonesRecordingsOfTheChannelInTheWindow() throws Exception {
		// The record folder is used only while external storage reads as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File dir = new File(new MediaStorage(app).getRecordDir());
		// Of the three files, only inWindow is found: the second name differs in its third
		// dash-separated field, and the third lies outside the window.
		String inWindow = "SIMPB0044-0-0-" + at(12, 0) + "-" + at(12, 10) + ".rec";
		for (String name : new String[] { inWindow, "SIMPB0044-0-1-" + at(12, 0) + "-" + at(12, 10) + ".rec",
				"SIMPB0044-0-0-" + at(15, 0) + "-" + at(15, 10) + ".rec" })
			new FileOutputStream(new File(dir, name)).close();
		RemotePlaybackChannelActivity form = form(at(11, 59), at(13, 2));
		// Index 7 of the type dialog is Local, as the next line checks.
		pickType(form, 7);
		assertEquals(app.getString(R.string.RecTypeLocal), text(form, R.id.remote_recorder_type));
		RemotePlayBackActivity play = search(form);
		List<RecordSegment> found = PlaybackManager.getInstance().records;
		assertEquals(1, found.size());
		assertEquals(inWindow, found.get(0).fileName);
		assertEquals(1, play.playState.playStatus);
	}

	// J33
	@Test
	public void playbackMovesTheCursorGoesOnToTheNextSegmentAndPauses() {
		RemotePlaybackChannelActivity form = form(at(11, 59), at(14, 30));
		pickType(form, 1);
		RemotePlayBackActivity play = search(form);
		// Two pause and resume cycles must leave the number of DataThread instances unchanged.
		long audioThreads = audioThreads();
		controller(play).pause().resume().pause().resume(); // covered and uncovered, as by a translucent dialog
		assertEquals(audioThreads, audioThreads());
		TimelineLayout timeline = play.findViewById(R.id.timebar_control);
		// getCurrentTime is in milliseconds, so it is divided by 1000 before being compared with
		// at(11, 59), which is in seconds.
		assertTrue(settleUntil(() -> timeline.getCurrentTime() / 1000 > at(11, 59), 1500));
		// at(12, 0) − 1 is the last second of the first timer segment in the window.
		playsThenPauses(play, at(12, 0) - 1, 8000, "160x120 1 framed");
		long paused = timeline.getCurrentTime();
		// Pressing play after the pause must set the status back and move the cursor past the
		// paused time within 1500 ms.
		click(play, R.id.remote_btn_play);
		assertEquals(1, play.playState.playStatus);
		assertTrue(settleUntil(() -> timeline.getCurrentTime() > paused, 1500));
	}

	private static long audioThreads() {
		// Counts live threads of the activity's DataThread class among all threads that have a
		// stack trace.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof RemotePlayBackActivity.DataThread).count();
	}

	/** Epoch seconds of 2024-05-10 h:m UTC. */
	private static int at(int h, int m) {
		// For example at(12, 0) = 1715299200 + 43200 = 1715342400.
		return 1715299200 + h * 3600 + m * 60;
	}

	private static String shown(int seconds) {
		// The multiplication is in long to avoid int overflow. The pattern has no seconds; callers
		// add the leading space that the form's labels show.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(seconds * 1000L);
	}

	/** The search form with the window set and the NVR's first channel picked. */
	private RemotePlaybackChannelActivity form(int from, int to) {
		RemotePlaybackChannelActivity form = start(RemotePlaybackChannelActivity.class);
		setTime(form, R.id.remote_channel_from, from);
		setTime(form, R.id.remote_channel_to, to);
		pickChannel(form, 0);
		return form;
	}

	private void setTime(Activity form, int field, int seconds) {
		// Clicking the field opens the wheel picker, and turnWheels then sets it to the given
		// milliseconds.
		click(form, field);
		turnWheels(seconds * 1000L);
	}

	private void pickChannel(RemotePlaybackChannelActivity form, int child) {
		ExpandableListView tree = form.findViewById(R.id.remote_channel_expandablelistview);
		// The group is expanded first so that its children have flat positions. The packed child
		// position is then turned into the flat position that performItemClick expects.
		tree.expandGroup(0);
		int flat = tree.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, child));
		tree.performItemClick(null, flat, 0);
	}

	private void pickType(Activity form, int item) {
		click(form, R.id.remote_channel_type);
		shadowOf(dialog()).clickOnItem(item);
	}

	private RemotePlayBackActivity search(Activity form) {
		click(form, R.id.playback_start_button);
		// Uses fixed waits of 300 ms and 100 ms rather than polling; by then the playback activity
		// must have been started.
		settle(300);
		RemotePlayBackActivity play = next(RemotePlayBackActivity.class);
		assertNotNull(play);
		settle(100);
		return play;
	}

	private RemotePlaybackChannelActivity backToSearch(RemotePlayBackActivity play) {
		// The config button on the playback screen starts a new search form, which next() fetches.
		click(play, R.id.remote_config_btn);
		RemotePlaybackChannelActivity form = next(RemotePlaybackChannelActivity.class);
		assertNotNull(form);
		return form;
	}

	private static VideoItem video(Activity a) {
		// The text of this VideoItem holds the channel status that the tests compare.
		return a.findViewById(R.id.remote_videoitem);
	}
}
