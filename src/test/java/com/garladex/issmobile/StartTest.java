package com.garladex.issmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.garladex.issmobile.alarm.AlarmService;
import com.garladex.issmobile.alarm.AlarmServiceDaemon;
import com.garladex.issmobile.liveplay.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** J1: start-up with and without the start password. */
public class StartTest extends AppTestCase {

	@Test
	public void withoutPasswordOpensLiveViewAndStartsAlarmServices() {
		LoadingActivity loading = start(LoadingActivity.class);
		assertEquals(AlarmService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(AlarmServiceDaemon.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		settle(2500);
		assertTrue(loading.isFinishing());
		assertNotNull(next(MainActivity.class));
	}

	@Test
	public void wrongPasswordShowsErrorThenRightPasswordStartsAll() {
		new SystemConfig(app).setPassword("4321");
		start(LoadingActivity.class);
		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		EditText input = first(prompt.getWindow().getDecorView());
		input.setText("1111");
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(error.isShowing());
		error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(prompt.isShowing());
		assertEquals("", input.getText().toString());
		input.setText("4321");
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(AlarmService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		settle(2500);
		assertNotNull(next(MainActivity.class));
	}

	private static EditText first(android.view.View v) {
		if (v instanceof EditText) return (EditText) v;
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				EditText e = first(((android.view.ViewGroup) v).getChildAt(i));
				if (e != null) return e;
			}
		return null;
	}
}
