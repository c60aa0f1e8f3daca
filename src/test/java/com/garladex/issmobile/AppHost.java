/*
 * Runs the app as an interactive session inside one JUnit test, which main runs through JUnitCore.
 * session grants the permissions the manifest requests and starts LoadingActivity. It then loops
 * over input lines: run acts on the top window, settle lets looper and real time pass, follow
 * opens screens and services that were started and drops finished ones, and print lists the
 * visible views. The activity stack and the built services are the state these steps share.
 * closeAll tears both down at quit or restart.
 */
package com.garladex.issmobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start in the Robolectric host (Robolectric stands in for the phone): starts LoadingActivity as the launcher
 * would, then reads one command a line from standard input and prints the screen after each. See README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

	/**
	 * Failures print their stack traces to standard error, and the exit code is 0 only when the
	 * test passed.
	 */
	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(AppHost.class);
		result.getFailures().forEach(f -> System.err.println(f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/**
	 * Controllers of the open screens, bottom first; the last one is the top screen that commands
	 * act on.
	 */
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	/**
	 * Services built by follow, at most one per class, destroyed by closeAll.
	 */
	private final List<Service> services = new ArrayList<>();

	@Test
	public void session() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String[] permissions = app.getPackageManager()
				.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
		// Granting every requested permission up front keeps permission prompts out of the
		// session.
		shadowOf(app).grantPermissions(permissions);
		// A fixed secure ANDROID_ID is stored before any screen starts, so code that reads it
		// finds a value.
		android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
		// External storage is mounted, with the real free space of its folder, as a phone reports its own.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File ext = Environment.getExternalStorageDirectory();
		ext.mkdirs();
		ShadowStatFs.registerStats(ext, (int) (ext.getTotalSpace() / ShadowStatFs.BLOCK_SIZE),
				(int) (ext.getFreeSpace() / ShadowStatFs.BLOCK_SIZE), (int) (ext.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));
		// setup creates, starts and resumes the screen in one call, and it becomes the bottom of
		// the stack.
		stack.add(Robolectric.buildActivity(LoadingActivity.class).setup());
		settle(1);
		print();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		// Blank lines are skipped and quit ends the loop; every other line is echoed after "> " so
		// the output shows which command led to the screen listed next.
		while ((line = in.readLine()) != null) {
			line = line.trim();
			if (line.isEmpty()) continue;
			if (line.equals("quit")) break;
			System.out.println("> " + line);
			try {
				// The first run of spaces splits the command word from its argument, and a line
				// without a space passes an empty argument. An exception is printed after "! " and
				// the session goes on.
				run(line.split(" +", 2)[0], line.contains(" ") ? line.substring(line.indexOf(' ') + 1) : "");
			} catch (Exception e) {
				System.out.println("! " + e);
			}
			// A wait command has already settled for its own time, so only one more pass follows
			// it; any other command gets one second.
			settle(line.startsWith("wait") ? 0 : 1);
			print();
		}
		closeAll();
	}

	/** Closes every screen, dialog and service, and drops starts not yet followed. */
	private void closeAll() {
		// Screens are torn down from the top of the stack, and afterwards every pending activity
		// or service start is drained so nothing started earlier is followed later.
		Application app = RuntimeEnvironment.getApplication();
		while (!stack.isEmpty()) stack.remove(stack.size() - 1).pause().stop().destroy();
		for (Service s : services) s.onDestroy();
		services.clear();
		for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) d.dismiss();
		// Only the latest popup is checked, and it is dismissed only while it is showing.
		PopupWindow p = shadowOf(app).getLatestPopupWindow();
		if (p != null && p.isShowing()) p.dismiss();
		while (shadowOf(app).getNextStartedActivity() != null || shadowOf(app).getNextStartedService() != null) ;
	}

	/**
	 * Throws IndexOutOfBoundsException when no screen is open.
	 */
	private Activity top() {
		return stack.get(stack.size() - 1).get();
	}

	/**
	 * Numeric arguments are pixels in the top window, matching the centres that print reports
	 * after "@"; a text argument names a view through find.
	 */
	private void run(String cmd, String arg) throws Exception {
		switch (cmd) {
		case "show": return;
		case "tap": {
			// The content intent of the notification with the latest post time is sent; with none
			// posted, get throws and the error is printed.
			if (arg.equals("notification")) {
				NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
				shadowOf(nm).getAllNotifications().stream().max(Comparator.comparingLong(n -> n.when)).get().contentIntent.send();
			} else if (arg.matches("[0-9.]+ [0-9.]+")) {
				float[] p = numbers(arg);
				touch(window(), p[0], p[1], p[0], p[1], 0, 4);
			} else click(find(arg), false);
			return;
		}
		// Each touch idles the looper 150 ms after its up, and that is the gap between the two
		// taps.
		case "doubletap": {
			float[] p = numbers(arg);
			touch(window(), p[0], p[1], p[0], p[1], 0, 4);
			touch(window(), p[0], p[1], p[0], p[1], 0, 4);
			return;
		}
		// The finger rests 700 ms at the first point, then moves in four steps to the second.
		case "drag": {
			float[] p = numbers(arg);
			touch(window(), p[0], p[1], p[2], p[3], 700, 4);
			return;
		}
		case "pinch": {
			float[] p = numbers(arg);
			// The first finger goes down at the given point and the second beside it, past the window's side maybe (it
			// then goes to the view that holds the first). The smaller span stays above the least span that the scale
			// detector takes; a pinch-in starts no wider than the window.
			View root = window();
			float least = android.view.ViewConfiguration.get(top()).getScaledMinimumScalingSpan() * 1.1f, w = root.getWidth() - 1;
			// With least as L, a factor of 2 opens the span from L to 2L; a factor of 0.5 closes
			// it from 2L, capped at the window width less one, down to L.
			float from = p[2] >= 1 ? least : Math.min(least / p[2], w), to = p[2] >= 1 ? least * p[2] : least;
			AppTestCase.pinch(root, p[0] + from / 2, p[1], from, to);
			ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
			return;
		}
		case "restart": {
			// The session starts again with no screens, dialogs or services left open; static
			// state inside the process is not reset.
			closeAll();
			stack.add(Robolectric.buildActivity(LoadingActivity.class).setup());
			return;
		}
		case "longtap": click(find(arg), true); return;
		case "type": {
			// A "|" separates a key that contains spaces from the text; otherwise the first space
			// does. With no text after the key the field is cleared.
			String[] a = arg.contains("|") ? arg.split("\\|", 2) : arg.split(" ", 2);
			((EditText) find(a[0])).setText(a.length > 1 ? a[1] : "");
			return;
		}
		// The four numbers are in the named view's own coordinates, since the events go straight
		// to that view rather than to the window; the move takes ten steps with no hold.
		case "swipe": {
			String[] a = arg.split(" +");
			float[] p = numbers(arg.substring(a[0].length()));
			touch(find(a[0]), p[0], p[1], p[2], p[3], 0, 10);
			return;
		}
		case "back": {
			View root = window();
			// The key goes to the top window, so a showing dialog or popup gets it before the
			// screen does.
			root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			return;
		}
		case "rotate": {
			// The qualifiers are switched so resources load for the new orientation, and
			// configurationChange delivers it to the top screen only.
			Configuration c = new Configuration(top().getResources().getConfiguration());
			boolean land = c.orientation == Configuration.ORIENTATION_LANDSCAPE;
			RuntimeEnvironment.setQualifiers(land ? "port" : "land");
			c.orientation = land ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
			stack.get(stack.size() - 1).configurationChange(c);
			return;
		}
		// The argument is seconds and may be fractional, such as 2.5.
		case "wait": settle(Double.parseDouble(arg)); return;
		case "shot": {
			// The argument is the output path; the top window is saved as a PNG.
			try (FileOutputStream out = new FileOutputStream(arg)) { draw().compress(Bitmap.CompressFormat.PNG, 100, out); }
			return;
		}
		default: System.out.println("! unknown command " + cmd);
		}
	}

	/** A picture of the top window, drawn as the screen draws it: scrolls and view animations move on. */
	private Bitmap draw() {
		// A window that is not laid out still gives a 1 by 1 bitmap, since createBitmap rejects a
		// zero size.
		View root = window();
		Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		return b;
	}

	/** The root view of the top window: a popup, else a showing dialog, else the activity. */
	private View window() {
		// A dismissed popup or dialog stays the latest one, so each counts only while it is
		// showing.
		PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		if (p != null && p.isShowing()) return p.getContentView().getRootView();
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing()) return d.getWindow().getDecorView();
		return top().getWindow().getDecorView();
	}

	/**
	 * Leading spaces are trimmed: " 10 20" gives {10, 20}. A word that is not a number throws
	 * NumberFormatException.
	 */
	private static float[] numbers(String arg) {
		String[] a = arg.trim().split(" +");
		float[] f = new float[a.length];
		for (int i = 0; i < a.length; i++) f[i] = Float.parseFloat(a[i]);
		return f;
	}

	/** One finger on the target: down at (x1, y1), held for holdMs, moved in 20 ms steps to (x2, y2), up. */
	private static void touch(View target, float x1, float y1, float x2, float y2, long holdMs, int steps) {
		// Every event shares the down time t; move times count from m, taken after the hold, in 20
		// ms steps.
		long t = SystemClock.uptimeMillis();
		dispatch(target, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
		if (holdMs > 0) ShadowLooper.idleMainLooper(holdMs, java.util.concurrent.TimeUnit.MILLISECONDS);
		long m = SystemClock.uptimeMillis();
		// Moves are sent only when the end differs from the start. Four steps from (0,0) to
		// (100,40) send moves at (25,10), (50,20), (75,30) and (100,40).
		if (x1 != x2 || y1 != y2)
			for (int i = 1; i <= steps; i++) dispatch(target, MotionEvent.obtain(t, m + 20 * i, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / steps, y1 + (y2 - y1) * i / steps, 0));
		dispatch(target, MotionEvent.obtain(t, m + 20 * (steps + 1), MotionEvent.ACTION_UP, x2, y2, 0));
		// The looper then runs for 150 ms so work the view posted on the up can run.
		ShadowLooper.idleMainLooper(150, java.util.concurrent.TimeUnit.MILLISECONDS);
	}

	private static void dispatch(View root, MotionEvent e) {
		root.dispatchTouchEvent(e);
		// Each event is recycled right after dispatch, so no view may keep it.
		e.recycle();
	}

	/**
	 * Id names win over texts and texts over hints. Each kind is searched through the visible
	 * views in depth-first order, and the first match is taken.
	 */
	private View find(String key) {
		List<View> views = new ArrayList<>();
		collect(window(), views);
		for (View v : views) if (key.equals(idName(v))) return v;
		for (View v : views) if (v instanceof TextView && key.contentEquals(((TextView) v).getText())) return v;
		for (View v : views) if (v instanceof EditText && ((EditText) v).getHint() != null && key.contentEquals(((EditText) v).getHint())) return v;
		throw new IllegalArgumentException("no view " + key);
	}

	private void click(View v, boolean longClick) {
		// Inside an AdapterView the row holding the view gets an item click, or the item
		// long-click listener when there is one; otherwise the walk goes on upward, and the view
		// itself or a clickable ancestor that handles the click ends it.
		for (View row = v; row.getParent() instanceof View; row = (View) row.getParent()) {
			if (row.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) row.getParent();
				int pos = list.getPositionForView(row);
				if (!longClick) { list.performItemClick(row, pos, list.getItemIdAtPosition(pos)); return; }
				if (list.getOnItemLongClickListener() != null) {
					list.getOnItemLongClickListener().onItemLongClick(list, row, pos, list.getItemIdAtPosition(pos));
					return;
				}
			}
			if (row.isClickable() || row.isLongClickable() || row == v) {
				if (longClick ? row.performLongClick() : row.performClick()) return;
			}
		}
	}

	/**
	 * Runs the main looper for the given seconds of real time while background threads work, draws the top window
	 * each 20 ms frame as a phone's screen does, and follows started screens.
	 */
	private void settle(double seconds) throws InterruptedException {
		// Each pass runs five 20 ms frames of looper time, follows new starts and sleeps 50 ms so
		// worker threads progress. Passes repeat until the clock passes the end, and at least one
		// runs even for zero seconds.
		long end = System.currentTimeMillis() + (long) (seconds * 1000);
		do {
			for (int frame = 0; frame < 5; frame++) {
				ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
				draw();
			}
			follow();
			Thread.sleep(50);
		} while (System.currentTimeMillis() < end);
		// A last full idle runs every task already due before the final follow.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		follow();
		draw();
	}

	@SuppressWarnings("unchecked")
	private void follow() {
		Application app = RuntimeEnvironment.getApplication();
		boolean changed = true;
		// Rounds repeat until one changes nothing; each round builds services, opens at most one
		// new screen and removes finished ones.
		while (changed) {
			changed = false;
			Intent i;
			while ((i = shadowOf(app).getNextStartedService()) != null) {
				try {
					Class<? extends Service> c = (Class<? extends Service>) Class.forName(i.getComponent().getClassName());
					boolean running = false;
					// The start intent of a service whose class already runs is dropped without a
					// new start command.
					for (Service s : services) running |= s.getClass() == c;
					if (!running) services.add(Robolectric.buildService(c, i).create().startCommand(0, 0).get());
				} catch (ClassNotFoundException e) { System.out.println("! " + e); }
			}
			if ((i = shadowOf(app).getNextStartedActivity()) != null) {
				try {
					Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
					// The screen beneath is only paused when another opens over it.
					if (!stack.isEmpty()) stack.get(stack.size() - 1).pause();
					stack.add(Robolectric.buildActivity(c, i).setup());
				} catch (ClassNotFoundException e) { System.out.println("! " + e); }
				changed = true;
			}
			for (int n = stack.size() - 1; n >= 0; n--) {
				ActivityController<? extends Activity> a = stack.get(n);
				if (a.get().isFinishing()) {
					stack.remove(n);
					a.pause().stop().destroy();
					// Only when the removed screen was the top one is the screen beneath restarted
					// and resumed.
					if (n == stack.size() && n > 0) stack.get(n - 1).restart().resume();
					changed = true;
				}
			}
			// With no screen left and none waiting to start, the process exits with code 0.
			if (stack.isEmpty() && shadowOf(app).peekNextStartedActivity() == null) { System.out.println("(the app has ended)"); System.exit(0); }
		}
	}

	private static String idName(View v) {
		// A view without an id, or whose id has no resource name, gets an empty name.
		try { return v.getId() == View.NO_ID ? "" : v.getResources().getResourceEntryName(v.getId()); }
		catch (Exception e) { return ""; }
	}

	private void collect(View v, List<View> out) {
		// A view that is not visible is left out together with its whole subtree.
		if (v.getVisibility() != View.VISIBLE) return;
		out.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
	}

	private void print() {
		// Each listed view prints its id name, class, quoted text or hint, checked and selected
		// marks, and its centre after "@". Views with no id, text or hint are skipped unless they
		// are checkable.
		System.out.println("== " + top().getClass().getName());
		View root = window();
		if (root != top().getWindow().getDecorView()) System.out.println("   (on top: " + (ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().isShowing() ? "dialog" : "popup") + ")");
		List<View> views = new ArrayList<>();
		collect(root, views);
		for (View v : views) {
			String id = idName(v);
			String text = v instanceof TextView ? ((TextView) v).getText().toString().replace('\n', ' ') : "";
			String hint = text.isEmpty() && v instanceof EditText && ((EditText) v).getHint() != null ? " hint \"" + ((EditText) v).getHint() + "\"" : "";
			// A WebView shows the last URL it loaded in place of text.
			if (v instanceof WebView && shadowOf((WebView) v).getLastLoadedUrl() != null) text = shadowOf((WebView) v).getLastLoadedUrl();
			if (id.isEmpty() && text.isEmpty() && hint.isEmpty() && !(v instanceof Checkable)) continue;
			int[] at = new int[2];
			v.getLocationInWindow(at);
			System.out.println("   " + id + " " + v.getClass().getSimpleName() + (text.isEmpty() ? "" : " \"" + text + "\"") + hint
					+ (v instanceof Checkable && ((Checkable) v).isChecked() ? " [checked]" : "") + (v.isSelected() ? " [selected]" : "")
					+ " @" + (at[0] + v.getWidth() / 2) + "," + (at[1] + v.getHeight() / 2));
		}
		// Only the latest toast is printed.
		if (ShadowToast.getLatestToast() != null) System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// Every notification posted is printed with its title and text.
		for (Notification n : shadowOf(nm).getAllNotifications())
			System.out.println("   notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
	}
}
