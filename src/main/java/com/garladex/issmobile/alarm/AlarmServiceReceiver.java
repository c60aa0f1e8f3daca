/*
 * On every broadcast it is registered for, calls resetCounter on the AlarmService it was
 * constructed with.
 */
package com.garladex.issmobile.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmServiceReceiver extends BroadcastReceiver {
	
	private AlarmService service;
	
	public AlarmServiceReceiver(AlarmService c) {
		service = c;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		service.resetCounter();
	}
}
