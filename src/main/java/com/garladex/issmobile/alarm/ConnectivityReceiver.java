/*
 * On each broadcast it is registered for, looks up the active network and, when one exists and is
 * available, asks the AlarmService it was built with to sync push devices. The action, network
 * type and state are logged at error level.
 */
package com.garladex.issmobile.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class ConnectivityReceiver extends BroadcastReceiver {

	private AlarmService service;
	
	public ConnectivityReceiver(AlarmService c) {
		service = c;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.e("ConnectivityReceiver", "action = " + action);
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, so that case only logs and
        // no sync is attempted.
        if(networkInfo != null) {
            Log.e("ConnectivityReceiver", "Network Type  = " + networkInfo.getTypeName());
            Log.e("ConnectivityReceiver", "Network State = " + networkInfo.getState());
            if(networkInfo.isAvailable()) {
            	service.syncPushDevices();
            }
        }
        else {
            Log.e("ConnectivityReceiver", "networkInfo  = null");
        }
	}
}
