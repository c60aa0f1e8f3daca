/*
 * Drives the start-up screen under Robolectric in two runs. With no start password, it checks that
 * both alarm services are started, that the loading screen finishes after the wait, and that the
 * live view follows. With a stored password, it checks the prompt, the error for a wrong entry,
 * the cleared field after the error, and the start once the right password is entered.
 */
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

/** J1: start-up with and without the start password. */
public class StartTest extends AppTestCase {

	@Test
	public void withoutPasswordOpensLiveViewAndStartsAlarmServices() {
		LoadingActivity loading = start(LoadingActivity.class);
		// Started services are taken from the queue in order, so AlarmService must be started
		// before AlarmServiceDaemon or these two checks swap and fail.
		assertEquals(AlarmService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(AlarmServiceDaemon.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// 2500 ms of simulated time lets the loading delay run out before finishing is checked.
		settle(2500);
		assertTrue(loading.isFinishing());
		assertNotNull(next(MainActivity.class));
	}

	@Test
	public void wrongPasswordShowsErrorThenRightPasswordStartsAll() {
		new SystemConfig(app).setPassword("4321");
		start(LoadingActivity.class);
		AlertDialog prompt = dialog();
		EditText input = (EditText) find(prompt.getWindow().getDecorView(), EditText.class);
		input.setText("1111");
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		AlertDialog error = dialog();
		assertTrue(error.isShowing());
		error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(prompt.isShowing());
		// Dismissing the error returns to the same prompt with its field emptied, so the retry
		// types the whole password again.
		assertEquals("", input.getText().toString());
		input.setText("4321");
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Only the first queued service is checked here, unlike the run without a password.
		assertEquals(AlarmService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		settle(2500);
		assertNotNull(next(MainActivity.class));
	}
}
