/*
 * Drives the live view's snapshot and record buttons and checks the files they leave on a shadowed
 * external storage, whose free space each test sets first through storage(). Snapshot tests go
 * through the capture popup and return its toast. Recording tests read the cell's recording mark
 * and the record folder's file names, which carry address or QR id, port, zero-based channel, and
 * start and end times. The last test reads those names back through LocalRecord's full search and
 * its windowed search.
 */
package com.garladex.issmobile.liveplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.garladex.issmobile.LocalRecord;
import com.garladex.issmobile.R;
import com.garladex.issmobile.playback.RecordSegment;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** Snapshot, local recording; record file names, parsing and space clearing (LocalRecord). */
public class CaptureRecordTest extends LiveTestCase {

	@Test
	public void snapshotsOfAPlayingCellAreSavedAsJpegsAndOfACellWithoutPictureFail() {
		// 500,000 free blocks of 4 KB is about 2 GB, enough for every write in this test.
		File dir = new File(storage(500_000), "tempdata/snapImage");
		dvr("Shot", 1);
		// The wrong password keeps this one-channel device, stored in cell 2 (slot 1), from ever
		// sending a picture, so the later capture on it fails.
		device("Dark", 0, "127.0.0.2", 5000, "admin", "wrong", 1, 2);
		storedSplit(4);
		live(0);
		playing(0);
		// The popup item asks for three shots, and "3/3" says all three were saved.
		assertEquals("Capture saved(3/3)", snapshot());
		String[] names = dir.list();
		assertEquals(3, names.length);
		for (String n : names) {
			// Three shots can fall in the same second, so the pattern allows a "(n)" counter
			// before the extension.
			assertTrue(n, n.matches("Shot_0_\\d{8}T\\d{6}(\\(\\d\\))?\\.jpg"));
			Bitmap shot = BitmapFactory.decodeFile(new File(dir, n).getPath());
			assertEquals(160, shot.getWidth());
			assertEquals(120, shot.getHeight());
		}
		tap(cell(1));
		assertEquals("Capture failed", snapshot());
		// The failed capture adds no file to the three already there.
		assertEquals(3, dir.list().length);
	}

	/** Three snapshots of the selected cell; the message that tells how they went. */
	private String snapshot() {
		// The count is taken before the click, so the wait below ends on a new toast and not on an
		// older one.
		int shown = ShadowToast.shownToastCount();
		click(main, R.id.btn_capturepic);
		popup().getContentView().findViewById(R.id.liveview_capture_3).performClick();
		assertFalse(popup().isShowing());
		// Waits at most 3000 ms for the capture to report.
		settleUntil(() -> ShadowToast.shownToastCount() > shown, 3000);
		return toast();
	}

	@Test
	public void recordingShowsItsMarkAndLeavesARecFile() {
		// Channel 3 is stored in cell 1, and its file name below carries channel "2", the
		// zero-based number.
		File dir = new File(storage(500_000), "tempdata/record");
		dvr("Rec", 0, 0, 1);
		live(0);
		playing(0);
		click(main, R.id.btn_record);
		assertEquals(R.drawable.bg_channel_status_record_open, background(cell(0).findViewById(R.id.recording_img)));
		// Over a second passes between start and stop, so the name's end time must exceed its
		// start time.
		settle(1100);
		click(main, R.id.btn_record);
		assertEquals(R.drawable.bg_channel_status_record_shut, background(cell(0).findViewById(R.id.recording_img)));
		assertNull(toast());
		String[] names = dir.list();
		assertEquals(1, names.length);
		Matcher m = Pattern.compile("127\\.0\\.0\\.1-8000-2-(\\d+)-(\\d+)\\.rec").matcher(names[0]);
		assertTrue(names[0], m.matches());
		assertTrue(Long.parseLong(m.group(2)) > Long.parseLong(m.group(1)));
	}

	@Test
	public void aFullDiskRefusesRecordingWithDiskSpaceNotEnough() {
		// 1000 blocks of 4 KB is about 4 MB, too little to start a recording.
		File dir = new File(storage(1000), "tempdata/record");
		dvr("Full", 1);
		live(0);
		click(main, R.id.btn_record);
		assertEquals("Not enough storage space", toast());
		assertEquals(R.drawable.bg_channel_status_record_shut, background(cell(0).findViewById(R.id.recording_img)));
		String[] names = dir.list();
		// File.list() returns null when the folder was never made, which counts as no files.
		assertEquals(0, names == null ? 0 : names.length);
	}

	@Test
	public void startingARecordingDeletesTheOldestRecordingsOverTheSpaceLimit() throws Exception {
		File dir = new File(storage(500_000), "tempdata/record");
		dir.mkdirs();
		// A day in milliseconds: 86,400,000.
		long day = 24L * 3600 * 1000;
		// The name's times and the modification time both make this file the older of the two, so
		// the expectation holds whichever of them the clearing sorts by.
		File old = sparse(new File(dir, "127.0.0.1-8000-0-1600000000-1600000600.rec"), System.currentTimeMillis() - 40 * day);
		File recent = sparse(new File(dir, "127.0.0.1-8000-1-1700000000-1700000600.rec"), System.currentTimeMillis() - day);
		dvr("Space", 1);
		live(0);
		playing(0);
		click(main, R.id.btn_record);
		assertFalse(old.exists());
		assertTrue(recent.exists());
		// After the old file is cleared, the recording still starts.
		assertEquals(R.drawable.bg_channel_status_record_open, background(cell(0).findViewById(R.id.recording_img)));
	}

	@Test
	public void recordNamesCarryAddressOrQrIdPortAndChannelAndAreParsedBack() {
		storage(500_000);
		dvr("Name", 0, 1);
		// A QR-registered device with address "0" and port 0, its one channel stored in cell 2
		// (slot 1).
		device("Qr", 3, "0", 0, "admin", "", 1, "SIM-QR-T2", 2);
		storedSplit(4);
		live(0);
		playing(0);
		playing(1);
		// Cell 0 and then cell 1 start recording; both run across the 1.1 s wait before being
		// stopped.
		click(main, R.id.btn_record);
		tap(cell(1));
		click(main, R.id.btn_record);
		settle(1100);
		click(main, R.id.btn_record);
		tap(cell(0));
		click(main, R.id.btn_record);
		List<RecordSegment> found = new ArrayList<>();
		new LocalRecord(app).SearchLocalRecords(found);
		// '1' sorts before 'S', so the recorder's segment comes first.
		found.sort(Comparator.comparing(r -> r.address));
		assertEquals(2, found.size());
		assertSegment(found.get(0), "127.0.0.1", 8000, 1);
		assertSegment(found.get(1), "SIM-QR-T2", 0, 0);
		List<RecordSegment> window = new ArrayList<>();
		RecordSegment qr = found.get(1);
		// The window starts at the segment's own end time, and one hit shows that a segment
		// touching the window's start is returned.
		new LocalRecord(app).SearchLocalRecords("SIM-QR-T2", 0, 0, qr.endTime, qr.endTime + 60, window);
		assertEquals(1, window.size());
	}

	private static void assertSegment(RecordSegment r, String address, int port, int channel) {
		assertEquals(address, r.address);
		assertEquals(port, r.port);
		assertEquals(channel, r.channel);
		assertTrue(r.endTime > r.startTime);
	}

	/** External storage mounted, with this many free 4 KB blocks. */
	private static File storage(int freeBlocks) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File ext = Environment.getExternalStorageDirectory();
		// 2,000,000 blocks in all, with the free and available counts both set to freeBlocks.
		ShadowStatFs.registerStats(ext, 2_000_000, freeBlocks, freeBlocks);
		return ext;
	}

	/** A 700 MB recording that takes no disk (a sparse file), last written at the given time. */
	private static File sparse(File f, long modified) throws Exception {
		try (RandomAccessFile r = new RandomAccessFile(f, "rw")) {
			// 700L << 20 is 734,003,200 bytes; setLength extends the file without writing data.
			r.setLength(700L << 20);
		}
		// Set after the length, because changing the file would replace the modification time.
		f.setLastModified(modified);
		return f;
	}
}
