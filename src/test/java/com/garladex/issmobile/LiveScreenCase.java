package com.garladex.issmobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garladex.issmobile.liveplay.MainActivity;
import com.garladex.issmobile.liveplay.VideoLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The live-view screens of J14-J24: a stored layout, the screens opened with their controllers so that each test
 * ends them (their streams and talk are stopped in the stand-in, which all tests share).
 */
public abstract class LiveScreenCase extends AppTestCase {
	private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();
	protected MainActivity main;
	protected VideoLayout grid;

	/** A device of the data file; slots[i] is channel i+1's stored cell (0 = none). */
	protected DeviceInfo device(String name, int regtype, String address, int port, String user, String password,
			int channels, String qr, int... slots) {
		DeviceInfo d = storeDevice(name, regtype, address, port, user, password, channels, qr);
		for (int ch = 0; ch < slots.length; ch++) if (slots[ch] > 0) db().updateLiveState(d.id, ch + 1, slots[ch]);
		return d;
	}

	/** The data file's 4-channel recorder with 2 alarm outputs. */
	protected DeviceInfo dvr(String name, int... slots) {
		return device(name, 1, "127.0.0.1", 8000, "admin", "", 4, "0", slots);
	}

	protected <T extends Activity> T open(Class<T> screen, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
		opened.add(c);
		return c.get();
	}

	protected <T extends Activity> T open(Class<T> screen) {
		return open(screen, new Intent(app, screen));
	}

	/** The screen the app asked to open next, opened as the system would; null when it is another one. */
	protected <T extends Activity> T opened(Class<T> expected) {
		Intent i = shadowOf(app).getNextStartedActivity();
		return i == null || !i.getComponent().getClassName().equals(expected.getName()) ? null : open(expected, i);
	}

	protected ActivityController<? extends Activity> controller(Activity a) {
		for (ActivityController<? extends Activity> c : opened) if (c.get() == a) return c;
		return null;
	}

	/** Opens the live view with the stored layout; the first pictures come about 1 s after the start. */
	protected MainActivity live(long settleMillis) {
		main = open(MainActivity.class);
		grid = (VideoLayout) main.findViewById(R.id.liveview_videoLayout);
		settle(settleMillis);
		return main;
	}

	@After
	public void closeScreens() {
		for (int i = opened.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> c = opened.get(i);
			if (!c.get().isDestroyed()) c.pause().stop().destroy();
		}
		idle();
	}

	protected VideoItem cell(int slot) {
		return (VideoItem) grid.getChildAt(slot);
	}

	protected static String text(View cell) {
		return ((TextView) cell.findViewById(R.id.videoitem_information_text)).getText().toString();
	}

	protected static int background(View v) {
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	protected PopupWindow popup() {
		return shadowOf(app).getLatestPopupWindow();
	}

	protected static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	/** Types the name into the latest dialog's text field and presses OK. */
	protected void answer(String name) {
		AlertDialog d = dialog();
		((EditText) find(d.getWindow().getDecorView(), EditText.class)).setText(name);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	protected static View find(View v, Class<?> type) {
		if (type.isInstance(v)) return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), type);
				if (f != null) return f;
			}
		return null;
	}
}
