package com.garladex.issmobile.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garladex.issmobile.AppTestCase;
import com.garladex.issmobile.MediaStorage;
import com.garladex.issmobile.NetApi;
import com.garladex.issmobile.R;
import com.garladex.issmobile.VideoItem;
import com.garladex.issmobile.WheelView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * J32 remote record search and J33 remote playback, against the recordings of SIMPB0044 in the data file
 * (channel 1 on 2024-05-10 UTC: timer 10:00-12:00 and 12:00-14:00, motion 12:30-12:32, IO 13:00-13:05, manual 15:00-16:00).
 */
public class RemotePlaybackTest extends AppTestCase {
	private static final int DAY = 24 * 3600;
	private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

	@Before
	public void nvr() {
		storeDevice("NVR", 3, "0", 0, "admin", "", 2, "SIMPB0044");
	}

	@After
	public void closeScreens() {
		for (ActivityController<? extends Activity> c : screens) c.pause().stop().destroy();
		settle(300);
	}

	// J32
	@Test
	public void searchOfOneChannelAndTypeOpensPlaybackWithItsRecords() {
		RemotePlaybackChannelActivity form = open(RemotePlaybackChannelActivity.class, null);
		assertEquals(app.getString(R.string.RecTypeAll), text(form, R.id.remote_recorder_type));
		setTime(form, R.id.remote_channel_from, at(9, 0));
		setTime(form, R.id.remote_channel_to, at(14, 30));
		assertEquals(" " + shown(at(9, 0)), text(form, R.id.remote_start_time));
		assertEquals(" " + shown(at(14, 30)), text(form, R.id.remote_end_time));
		pickChannel(form, 0);
		pickType(form, 1);
		assertEquals(app.getString(R.string.RecTypeTimer), text(form, R.id.remote_recorder_type));
		RemotePlayBackActivity play = search(form);
		List<RecordSegment> found = PlaybackManager.getInstance().records;
		assertEquals(2, found.size());
		assertEquals(at(10, 0), found.get(0).startTime);
		assertEquals(at(12, 0), found.get(1).startTime);
		assertEquals(at(14, 0), found.get(1).endTime);
		assertEquals("NVR_1", video(play).getText());
	}

	// J32: the search form's checks: a channel is needed, the end follows the begin, a window of at most 7 days
	@Test
	public void searchFormCorrectsTheWindowAndNeedsAChannel() {
		RemotePlaybackChannelActivity form = open(RemotePlaybackChannelActivity.class, null);
		click(form, R.id.playback_start_button);
		settle(100);
		assertEquals(app.getString(R.string.SelectJustOneChannel), toast());
		assertNull(shadowOf(app).getNextStartedActivity());
		setTime(form, R.id.remote_channel_from, at(12, 0));
		setTime(form, R.id.remote_channel_to, at(11, 0));
		assertEquals(app.getString(R.string.BeginNeedLessThanEnd), toast());
		assertEquals(" " + shown(at(12, 0) + DAY), text(form, R.id.remote_end_time));
		setTime(form, R.id.remote_channel_to, at(12, 0) + 8 * DAY);
		assertEquals(app.getString(R.string.TimeIntervalIsTooLong), toast());
		assertEquals(" " + shown(at(12, 0) + DAY), text(form, R.id.remote_end_time));
		setTime(form, R.id.remote_channel_from, at(12, 0) + 3 * DAY);
		assertEquals(" " + shown(at(12, 0) + 4 * DAY), text(form, R.id.remote_end_time));
	}

	// record filtering by window and type
	@Test
	public void searchKeepsTheChosenTypeAndClipsRecordsToTheWindow() {
		RemotePlaybackChannelActivity form = open(RemotePlaybackChannelActivity.class, null);
		setTime(form, R.id.remote_channel_from, at(11, 59));
		setTime(form, R.id.remote_channel_to, at(13, 2));
		pickChannel(form, 0);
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
		assertEquals(1, found.size());
		assertEquals(2, found.get(0).recordSubType);
		assertEquals(at(13, 0), found.get(0).startTime);
		assertEquals(at(13, 2), found.get(0).endTime);

		form = backToSearch(play);
		pickType(form, 2);
		play = search(form);
		assertTrue(found.isEmpty());
		assertEquals("NVR_1:" + app.getString(R.string.NotFoundRecord), video(play).getText());
	}

	// record filtering by window for the Local type: the recordings on the phone, played from the record folder
	@Test
	public void localTypeFindsThePhonesRecordingsOfTheChannelInTheWindow() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File dir = new File(new MediaStorage(app).getRecordDir());
		String inWindow = "SIMPB0044-0-0-" + at(12, 0) + "-" + at(12, 10) + ".rec";
		for (String name : new String[] { inWindow, "SIMPB0044-0-1-" + at(12, 0) + "-" + at(12, 10) + ".rec",
				"SIMPB0044-0-0-" + at(15, 0) + "-" + at(15, 10) + ".rec" })
			new FileOutputStream(new File(dir, name)).close();
		RemotePlaybackChannelActivity form = open(RemotePlaybackChannelActivity.class, null);
		setTime(form, R.id.remote_channel_from, at(11, 59));
		setTime(form, R.id.remote_channel_to, at(13, 2));
		pickChannel(form, 0);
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
		RemotePlaybackChannelActivity form = open(RemotePlaybackChannelActivity.class, null);
		setTime(form, R.id.remote_channel_from, at(11, 59));
		setTime(form, R.id.remote_channel_to, at(14, 30));
		pickChannel(form, 0);
		pickType(form, 1);
		RemotePlayBackActivity play = search(form);
		TimelineLayout timeline = play.findViewById(R.id.timebar_control);
		waitFor(() -> timeline.getCurrentTime() / 1000 > at(11, 59), 1500);
		waitFor(() -> timeline.getCurrentTime() / 1000 >= at(12, 0), 8000);
		assertEquals(1, play.playState.playStatus);

		click(play, R.id.remote_btn_play);
		idle();
		assertEquals(0, play.playState.playStatus);
		long paused = timeline.getCurrentTime();
		settle(600);
		assertEquals(paused, timeline.getCurrentTime());
		click(play, R.id.remote_btn_play);
		assertEquals(1, play.playState.playStatus);
		waitFor(() -> timeline.getCurrentTime() > paused, 1500);
	}

	/**
	 * Robolectric's default (legacy) Bitmap cannot take the stand-in's RGB_565 pixels: copyPixelsFromBuffer throws inside
	 * the app's frame callback, before the part that moves the cursor. So the playback listener the screen set is wrapped:
	 * each frame reaches it with width 0, which VideoItem.drawFrame skips as an empty frame; all else is as the stand-in sent it.
	 */
	public static void framesWithoutPictures() {
		try {
			Field f = NetApi.class.getDeclaredField("playBackListener");
			f.setAccessible(true);
			final NetApi.PlayBackListener screen = (NetApi.PlayBackListener) f.get(NetApi.getInstance());
			NetApi.getInstance().setPlayBackDataListener(new NetApi.PlayBackListener() {
				public void onPlayBackVideo(int h, byte[] data, int w, int ht, int rate, int fps, int sec, int usec, int status) {
					screen.onPlayBackVideo(h, data, 0, ht, rate, fps, sec, usec, status);
				}
				public void onPlayBackAudio(int h, byte[] data, int len, int rate) { screen.onPlayBackAudio(h, data, len, rate); }
				public void onPlayBackStatus(int h, int type, int data, int param) { screen.onPlayBackStatus(h, type, data, param); }
			});
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Lets the app and the stand-in work until the condition holds, at most the given milliseconds. */
	private void waitFor(BooleanSupplier condition, long millis) {
		for (long t = 0; t < millis && !condition.getAsBoolean(); t += 100) settle(100);
		assertTrue(condition.getAsBoolean());
	}

	/** Epoch seconds of 2024-05-10 h:m UTC. */
	private static int at(int h, int m) {
		return 1715299200 + h * 3600 + m * 60;
	}

	private static String shown(int seconds) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(seconds * 1000L);
	}

	/** Turns the wheels of the time popup to the given moment and closes it. */
	private void setTime(Activity form, int field, int seconds) {
		click(form, field);
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(seconds * 1000L);
		View v = popup.getContentView();
		((WheelView) v.findViewById(R.id.timepicker_year)).setCurrentItem(c.get(Calendar.YEAR) - 2000);
		((WheelView) v.findViewById(R.id.timepicker_month)).setCurrentItem(c.get(Calendar.MONTH));
		((WheelView) v.findViewById(R.id.timepicker_day)).setCurrentItem(c.get(Calendar.DAY_OF_MONTH) - 1);
		((WheelView) v.findViewById(R.id.timepicker_hour)).setCurrentItem(c.get(Calendar.HOUR_OF_DAY));
		((WheelView) v.findViewById(R.id.timepicker_min)).setCurrentItem(c.get(Calendar.MINUTE));
		popup.dismiss();
		idle();
	}

	private void pickChannel(RemotePlaybackChannelActivity form, int child) {
		ExpandableListView tree = form.findViewById(R.id.remote_channel_expandablelistview);
		tree.expandGroup(0);
		int flat = tree.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, child));
		tree.performItemClick(null, flat, 0);
	}

	private void pickType(Activity form, int item) {
		click(form, R.id.remote_channel_type);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
	}

	private RemotePlayBackActivity search(Activity form) {
		click(form, R.id.playback_start_button);
		settle(300);
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals(RemotePlayBackActivity.class.getName(), i.getComponent().getClassName());
		RemotePlayBackActivity play = open(RemotePlayBackActivity.class, i);
		framesWithoutPictures();
		settle(100);
		return play;
	}

	private RemotePlaybackChannelActivity backToSearch(RemotePlayBackActivity play) {
		click(play, R.id.remote_config_btn);
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals(RemotePlaybackChannelActivity.class.getName(), i.getComponent().getClassName());
		return open(RemotePlaybackChannelActivity.class, i);
	}

	/** Starts a screen as the system would, after stopping the screens that finished. */
	private <T extends Activity> T open(Class<T> screen, Intent intent) {
		for (ActivityController<? extends Activity> c : new ArrayList<>(screens))
			if (c.get().isFinishing()) {
				c.pause().stop().destroy();
				screens.remove(c);
			}
		ActivityController<T> c = Robolectric.buildActivity(screen, intent == null ? new Intent(app, screen) : intent).setup();
		screens.add(c);
		return c.get();
	}

	private static VideoItem video(Activity a) {
		return a.findViewById(R.id.remote_videoitem);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
