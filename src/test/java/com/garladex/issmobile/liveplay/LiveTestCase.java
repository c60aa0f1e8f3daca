package com.garladex.issmobile.liveplay;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;

import com.garladex.issmobile.AppTestCase;
import com.garladex.issmobile.DeviceInfo;
import com.garladex.issmobile.DeviceItemInfo;
import com.garladex.issmobile.R;
import com.garladex.issmobile.SystemConfig;
import com.garladex.issmobile.VideoItem;
import com.garladex.issmobile.adapter.ResultMessages;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;

/** What the live-view tests share: a stored layout, the live view and its cells as the user sees them, finger gestures. */
public abstract class LiveTestCase extends AppTestCase {
	protected MainActivity main;
	protected VideoLayout grid;

	/** The cell an add from the live view left for the next live view (process-wide) is cleared before and after. */
	@Before
	@After
	public void noPendingAdd() {
		VideoLayout.pendingUnusedIndex = -1;
		VideoLayout.pendingSelectedIndex = -1;
	}

	/** The data file's 4-channel recorder (127.0.0.1:8000, admin, no password, 2 alarm outputs); slots[i] is channel i+1's stored cell (0 = none). */
	protected DeviceInfo dvr(String name, int... slots) {
		return device(name, 1, "127.0.0.1", 8000, "admin", "", 4, slots);
	}

	protected DeviceInfo device(String name, int regtype, String address, int port, String user, String password, int channels, int... slots) {
		return device(name, regtype, address, port, user, password, channels, "0", slots);
	}

	protected DeviceInfo device(String name, int regtype, String address, int port, String user, String password, int channels, String qr, int... slots) {
		DeviceInfo d = storeDevice(name, regtype, address, port, user, password, channels, qr);
		for (int ch = 0; ch < slots.length; ch++) if (slots[ch] > 0) db().updateLiveState(d.id, ch + 1, slots[ch]);
		return d;
	}

	/** The stored cell of each of the device's channels (IsLive), in channel order; null when the device is gone. */
	protected int[] slots(DeviceInfo device) {
		for (DeviceInfo d : devices(-1))
			if (d.id == device.id) {
				int[] s = new int[d.getDeviceItemInfoVector().size()];
				for (DeviceItemInfo c : d.getDeviceItemInfoVector()) s[c.getChannelNo() - 1] = c.getIsLive();
				return s;
			}
		return null;
	}

	/** The split the live view opens with, as the channel list leaves it. */
	protected void storedSplit(int screen) {
		new SystemConfig(app).saveLiveScreenInfo(screen, 0);
	}

	/** Opens the live view with the stored layout and lets the streams connect (first pictures come after about 1 s). */
	protected MainActivity live(long settleMillis) {
		return showing(start(MainActivity.class), settleMillis);
	}

	protected MainActivity showing(MainActivity screen, long settleMillis) {
		main = screen;
		grid = (VideoLayout) main.findViewById(R.id.liveview_videoLayout);
		settle(settleMillis);
		return main;
	}

	/** Until the cell's stream has started and sent its first picture (about 1 s after the start). */
	protected void playing(int slot) {
		settleUntil(() -> cell(slot).hasFrame(), 5000);
	}

	/** The cells in slot order (the layout's children, ordered by page, row, column). */
	protected List<VideoItem> cells() {
		List<VideoItem> list = new ArrayList<>();
		for (int i = 0; i < grid.getChildCount(); i++) list.add((VideoItem) grid.getChildAt(i));
		list.sort((a, b) -> a.getLeft() / grid.getWidth() != b.getLeft() / grid.getWidth()
				? a.getLeft() / grid.getWidth() - b.getLeft() / grid.getWidth()
				: a.getTop() != b.getTop() ? a.getTop() - b.getTop() : a.getLeft() - b.getLeft());
		return list;
	}

	protected VideoItem cell(int slot) {
		return cells().get(slot);
	}

	/** The cell shows the channel's name (with whatever its stream adds after it). */
	protected void assertShows(int slot, String channel) {
		assertTrue(cell(slot).getText(), cell(slot).getText().startsWith(channel));
	}

	/** Visible, and laid out with a size. */
	protected static boolean shown(View v, int id) {
		return v.findViewById(id).getVisibility() == View.VISIBLE && v.findViewById(id).getWidth() > 0;
	}

	protected static int background(View v) {
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	/** The drawable a button of the live view shows. */
	protected int button(int id) {
		return background(main.findViewById(id));
	}

	/** The worker took the command: its busy dialog came and went. */
	protected static void assertBusyDialogClosed() {
		assertNotNull(dialog());
		assertFalse(dialog().isShowing());
	}

	/** The result table's text for a code (its rule is ResultMessageTest's). */
	protected String resultText(int code) {
		return new ResultMessages(app, app.getResources()).getErrorMessage(code);
	}

	protected int screen() {
		return app.getSharedPreferences("liveScreenInfo", 0).getInt("screen", 1);
	}

	// ---- the channel list ----

	/** The check box at the right of a group row. */
	protected void tapGroupBox(ExpandableListView list, int flat) {
		row(list, flat).findViewById(R.id.channel_listitem_state_layout).performClick();
		idle();
	}

	protected String number(ExpandableListView list, int flat) {
		return text(row(list, flat), R.id.channel_listitem_number);
	}

	// ---- fingers on the grid (coordinates on the screen part of the layout) ----

	private long down;

	protected void touch(int action, float x, float y, long at) {
		if (action == MotionEvent.ACTION_DOWN) down = SystemClock.uptimeMillis() + at;
		MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis() + at, action, x, y, 0);
		grid.dispatchTouchEvent(e);
		e.recycle();
	}

	protected float centreX(VideoItem cell) {
		return cell.getLeft() + cell.getWidth() / 2f - grid.getScrollX();
	}

	protected float centreY(VideoItem cell) {
		return cell.getTop() + cell.getHeight() / 2f;
	}

	protected void tap(VideoItem cell) {
		touch(MotionEvent.ACTION_DOWN, centreX(cell), centreY(cell), 0);
		touch(MotionEvent.ACTION_UP, centreX(cell), centreY(cell), 50);
		idle();
	}

	protected void doubleTap(VideoItem cell) {
		float x = centreX(cell), y = centreY(cell);
		touch(MotionEvent.ACTION_DOWN, x, y, 0);
		touch(MotionEvent.ACTION_UP, x, y, 50);
		touch(MotionEvent.ACTION_DOWN, x, y, 150);
		touch(MotionEvent.ACTION_UP, x, y, 200);
		idle();
	}

	/** A drag from the cell's centre by (dx, dy) in a few steps; with hold the finger first rests for a long press. */
	protected void drag(VideoItem cell, float dx, float dy, boolean hold) {
		float x = centreX(cell), y = centreY(cell);
		touch(MotionEvent.ACTION_DOWN, x, y, 0);
		if (hold) settle(700);
		for (int i = 1; i <= 4; i++) touch(MotionEvent.ACTION_MOVE, x + dx * i / 4, y + dy * i / 4, i * 20);
		touch(MotionEvent.ACTION_UP, x + dx, y + dy, 100);
		idle();
	}

	/** Two fingers on the cell, moved from span 'from' to span 'to' (pixels, horizontally). */
	protected void pinch(VideoItem cell, float from, float to) {
		pinch(grid, centreX(cell), centreY(cell), from, to);
		idle();
	}
}
