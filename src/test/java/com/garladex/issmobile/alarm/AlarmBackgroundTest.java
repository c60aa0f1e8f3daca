/*
 * Exercises the alarm push service from outside in two tests. The first forces a stale heartbeat
 * count, waits for the daemon to start AlarmService, then builds that service from the captured
 * intent and checks the count is reset. The second seeds a server registration for SIMLOG0051 and
 * toggles the shadow network between none and Wi-Fi with connectivity broadcasts. After each
 * broadcast it checks whether the registration exists, against whether a device with push on is
 * stored and the network is up.
 */
package com.garladex.issmobile.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.garladex.issmobile.AppTestCase;
import com.garladex.issmobile.DeviceInfo;
import com.garladex.issmobile.NetApi;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

/** J45: the push service and its watchdog; push registrations reconciled (SIMLOG0051, no pending alarm). */
public class AlarmBackgroundTest extends AppTestCase {

	@Test
	public void watchdogRestartsASilentServiceWhoseHeartbeatThenReachesIt() {
		ServiceController<AlarmServiceDaemon> daemon = Robolectric.buildService(AlarmServiceDaemon.class).create();
		AlarmServiceDaemon.liveTick = 11; // the service has not answered for two rounds
		// Polls for up to 10000 ms of simulated time until a service start is queued, instead of
		// relying on a fixed delay.
		settleUntil(() -> shadowOf(app).peekNextStartedService() != null, 10000);
		Intent restart = shadowOf(app).getNextStartedService();
		assertNotNull(restart);
		assertEquals(AlarmService.class.getName(), restart.getComponent().getClassName());

		// Building the service from the daemon's own intent shows that this intent alone is enough
		// to start it.
		ServiceController<AlarmService> service = Robolectric.buildService(AlarmService.class, restart).create();
		settle(100);
		// The heartbeat reaching the daemon shows as the static counter going from 11 back to 1
		// within 100 ms.
		assertEquals(1, AlarmServiceDaemon.liveTick);
		service.destroy();
		daemon.destroy();
	}

	@Test
	public void registrationsAreReconciledAtStartAndWhenTheNetworkComesBack() {
		NetApi.getInstance().AddPushDevice(new DeviceIdProvider().getDeviceId(app), "SIMLOG0051"); // left on the server by an earlier install
		ServiceController<AlarmService> service = Robolectric.buildService(AlarmService.class).create();
		assertFalse(registered("SIMLOG0051")); // no device stored: every entry removed

		DeviceInfo d = storeDevice("Log NVR", 0, "127.0.0.51", 5151, "admin", "", 16, "");
		pushing(d, "SIMLOG0051");
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		// A null active network means no connection; the broadcast makes the running service
		// recheck, and it must not register even though the device has push on.
		shadowOf(cm).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertFalse(registered("SIMLOG0051"));

		// Bringing Wi-Fi back connected with the same broadcast must register the pushing device
		// again.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertTrue(registered("SIMLOG0051"));

		// Only the local flag is cleared, so removing the server entry is left to the next
		// reconcile.
		db().clearAlarmFlag(d.id); // push turned off while the server still lists the device
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertFalse(registered("SIMLOG0051"));
		service.destroy();
	}
}
