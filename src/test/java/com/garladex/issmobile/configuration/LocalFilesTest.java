/*
 * Creates recording files of chosen sizes in the record folder of mounted storage and checks the
 * local file list and its player. File names carry an address or QR id, port, channel, start and
 * end time. The list shows the matching device's name with port and one-based channel, plus start
 * time and size. The first test walks the three sort keys, selection and deletion. The others
 * cover an empty folder, an address containing "rec", playing a tapped file, and player screens
 * opened without a file or torn down at once.
 */
package com.garladex.issmobile.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ListView;

import com.garladex.issmobile.AppTestCase;
import com.garladex.issmobile.CheckBoxImageView;
import com.garladex.issmobile.MediaStorage;
import com.garladex.issmobile.R;
import com.garladex.issmobile.VideoItem;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

/** J34 the local files list and J35 playing one of them; recordings are named as LocalRecord parses them. */
public class LocalFilesTest extends AppTestCase {
	private static final String F1 = "127.0.0.1-8000-0-1700003600-1700007200.rec";
	private static final String F2 = "127.0.0.1-8000-2-1700000000-1700000600.rec";
	/**
	 * Named by QR id with port 0, so it is matched to the QR device Garage and shows as "Garage:0
	 * CH02".
	 */
	private static final String F3 = "SIMQR0003-0-1-1700010000-1700010300.rec";
	private File dir;

	@Before
	public void recordDir() {
		// Storage is marked mounted before the record folder path is taken from MediaStorage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		dir = new File(new MediaStorage(app).getRecordDir());
		// Both devices are stored so file names can be matched to a device name in the rows.
		storeDevice("Hall DVR", 1, "127.0.0.1", 8000, "admin", "", 4, "0");
		storeDevice("Garage", 3, "0", 0, "admin", "123456", 2, "SIMQR0003");
	}

	// J34
	@Test
	public void filesAreListedSortedSelectedAndDeleted() throws Exception {
		// Sizes of 2560 KiB, 300 KiB and 1536 KiB give a distinct volume order; 2560 * 1024 bytes
		// shows as "2.5M" and 300 * 1024 as "300.0K".
		record(F1, 2560 * 1024);
		record(F2, 300 * 1024);
		record(F3, 1536 * 1024);
		FilesActivity files = start(FilesActivity.class);
		settle(300);
		assertRows(files, "Hall DVR:8000 CH01", "Hall DVR:8000 CH03", "Garage:0 CH02");
		assertEquals(shown(1700003600) + " 2.5M", row(files, 0, R.id.file_item_info));
		assertEquals(shown(1700000000) + " 300.0K", row(files, 1, R.id.file_item_info));
		// The first time click sorts by start ascending (1700000000 for CH03, 1700003600 for CH01,
		// 1700010000 for Garage); the second click reverses it.
		click(files, R.id.sort_time_layout);
		assertRows(files, "Hall DVR:8000 CH03", "Hall DVR:8000 CH01", "Garage:0 CH02");
		click(files, R.id.sort_time_layout);
		assertRows(files, "Garage:0 CH02", "Hall DVR:8000 CH01", "Hall DVR:8000 CH03");
		// The first volume click sorts largest first (2.5M, 1.5M, 300K); the second reverses it.
		click(files, R.id.sort_volume_layout);
		assertRows(files, "Hall DVR:8000 CH01", "Garage:0 CH02", "Hall DVR:8000 CH03");
		click(files, R.id.sort_volume_layout);
		assertRows(files, "Hall DVR:8000 CH03", "Garage:0 CH02", "Hall DVR:8000 CH01");
		// After two clicks the order is by file name descending: F3's "SIM..." name first, then F2
		// (channel 2) before F1 (channel 0). The order after the first click is not checked.
		click(files, R.id.sort_name_layout);
		click(files, R.id.sort_name_layout);
		assertRows(files, "Garage:0 CH02", "Hall DVR:8000 CH03", "Hall DVR:8000 CH01");

		// With nothing selected, delete only shows a toast.
		click(files, R.id.file_manager_del_btn);
		assertEquals(app.getString(R.string.SeleceDeleteFile), toast());
		// Select-all toggles: the first click checks every row and the second clears them,
		// observed on the last row.
		click(files, R.id.chose_all_imageview);
		assertEquals(CheckBoxImageView.CheckedType.ALL_CHECKED, check(files, 2).getCheckedType());
		click(files, R.id.chose_all_imageview);
		assertEquals(CheckBoxImageView.CheckedType.NO_CHECKED, check(files, 2).getCheckedType());
		// Only row 1 is checked, which in the current order is F2, the file expected to be gone
		// while F1 stays.
		check(files, 1).performClick();
		click(files, R.id.file_manager_del_btn);
		assertEquals(app.getString(R.string.ConfirmDelete) + "?", shadowOf(dialog()).getMessage().toString());
		idle();
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs just the OK click's task so the test can act while the reload is still in flight.
		shadowOf(Looper.getMainLooper()).runOneTask(); // OK's click: the files go and the reload starts
		// a tap on the list once the reload has refilled the records, before its message 2
		for (int t = 0; t < 300 && files.records.size() != 2; t++) Thread.sleep(10);
		ListView list = files.findViewById(R.id.file_list);
		// A raw down and up pair at (20, 20) taps the list as a finger would, rather than through
		// performItemClick.
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 20, 20, 0));
		settle(300);
		assertFalse(new File(dir, F2).exists());
		assertTrue(new File(dir, F1).exists());
		// The two remaining rows keep the name-descending order.
		assertRows(files, "Garage:0 CH02", "Hall DVR:8000 CH01");
	}

	// J34: nothing recorded
	@Test
	public void emptyFolderSaysNotFound() {
		FilesActivity files = start(FilesActivity.class);
		settle(300);
		assertEquals(app.getString(R.string.NotFoundFile), toast());
		assertEquals(0, ((ListView) files.findViewById(R.id.file_list)).getAdapter().getCount());
	}

	// J34: a device address that holds "rec" before the name's end
	@Test
	public void recordingOfADomainNameDeviceIsListed() throws Exception {
		storeDevice("Shop", 0, "cam.direct.lan", 8000, "admin", "", 1, "0");
		// The name holds "rec" inside "direct" as well as in the extension; the row must still
		// resolve to the device Shop.
		record("cam.direct.lan-8000-0-1700003600-1700007200.rec", 1024 * 1024);
		FilesActivity files = start(FilesActivity.class);
		settle(300);
		assertRows(files, "Shop:8000 CH01");
	}

	// J35
	@Test
	public void tappedRecordingPlaysWithItsNameAndPauses() throws Exception {
		record(F1, 1024 * 1024);
		FilesActivity files = start(FilesActivity.class);
		settle(300);
		((ListView) files.findViewById(R.id.file_list)).performItemClick(null, 0, 0);
		FilePlayBackActivity play = next(FilePlayBackActivity.class);
		playsThenPauses(play, 1700003600, 3000, "160x120 1 framed");
		// The video item is titled with the device name and the one-based channel: channel 0 of
		// Hall DVR gives "Hall DVR_1".
		assertEquals("Hall DVR_1", ((VideoItem) play.findViewById(R.id.remote_videoitem)).getText());
	}

	// J35: a player opened with nothing to play, and one paused as soon as it shows
	@Test
	public void playerWithNoRecordingOrPausedAtOnceKeepsRunning() throws Exception {
		// A player started with no intent extras must come up without failing the test.
		start(FilePlayBackActivity.class);
		record(F1, 1024 * 1024);
		FilesActivity files = start(FilesActivity.class);
		settle(300);
		((ListView) files.findViewById(R.id.file_list)).performItemClick(null, 0, 0);
		// The player launched by the tap is driven through its whole lifecycle in one chain,
		// pausing right after it resumes.
		Robolectric.buildActivity(FilePlayBackActivity.class, shadowOf(app).getNextStartedActivity()).create().start().resume()
				.pause().stop().destroy();
	}

	private void record(String name, int bytes) throws Exception {
		// setLength sizes the file exactly without writing content, which is all the list reads
		// for the size column.
		try (RandomAccessFile f = new RandomAccessFile(new File(dir, name), "rw")) { f.setLength(bytes); }
	}

	private static String shown(int seconds) {
		// seconds * 1000L keeps the product in long; 1700003600 * 1000 would overflow an int.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(seconds * 1000L);
	}

	private static String row(Activity files, int position, int id) {
		return text(item(files.findViewById(R.id.file_list), position), id);
	}

	private static CheckBoxImageView check(Activity files, int position) {
		return item(files.findViewById(R.id.file_list), position).findViewById(R.id.chose_imageview);
	}

	private static void assertRows(Activity files, String... names) {
		List<String> shown = new ArrayList<>();
		ListView list = files.findViewById(R.id.file_list);
		// Reads every row's name in adapter order, so the whole order is compared, not just which
		// rows are present.
		for (int p = 0; p < list.getAdapter().getCount(); p++) shown.add(row(files, p, R.id.file_item_name));
		assertEquals(Arrays.asList(names), shown);
	}
}
