/*
 * On each broadcast it is registered for, resets the owning AlarmServiceDaemon's liveTick to 1,
 * which keeps its watchdog from restarting AlarmService.
 */
package com.garladex.issmobile.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DaemonReceiver extends BroadcastReceiver {

	private AlarmServiceDaemon daemon;

	
	public DaemonReceiver(AlarmServiceDaemon d) {
		daemon = d;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		daemon.resetLiveTick();
	}

}
