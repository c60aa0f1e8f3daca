/*
 * Broadcast receiver that holds a ReceiverCallback listener; onReceive does nothing with any
 * intent, and the callback interface declares no methods.
 */
package com.garladex.issmobile.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CallbackReceiver extends BroadcastReceiver {
	private ReceiverCallback listener;

	public void setListener(ReceiverCallback listener) {
		this.listener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
	}

	public interface ReceiverCallback {
	}
}
