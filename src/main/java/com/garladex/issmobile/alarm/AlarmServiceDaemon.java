/*
 * Keeps AlarmService running. onCreate registers a DaemonReceiver for
 * "com.garladex.issmobile.alarm.SERVICE_LIVE", which resets liveTick to 1, and starts a
 * WatchdogThread. The thread broadcasts SERVICE_DAEMON_LIVE, counts liveTick up once a second and
 * starts AlarmService when no reset came in time. onDestroy unregisters the receiver and stops the
 * loop.
 */
package com.garladex.issmobile.alarm;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

public class AlarmServiceDaemon extends Service {

    boolean	enabled = true;
    /**
     * Static and shared: the watchdog thread increments it while the receiver resets it on the
     * main thread.
     */
    static int liveTick = 0;
    private BroadcastReceiver liveReceiver;
    private WatchdogThread   watchdogThread;

    public AlarmServiceDaemon() {
    	liveReceiver = new DaemonReceiver(this);
    }

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		IntentFilter liveFilter = new IntentFilter();
		liveFilter.addAction("com.garladex.issmobile.alarm.SERVICE_LIVE");
		this.registerReceiver(liveReceiver, liveFilter);
		
		liveTick = 1;
		// With limit 5, liveTick goes 1, then 6 after the first round, then 11 after the second,
		// and 11 > 10 triggers a restart; a reset in between starts the count over.
		watchdogThread = new WatchdogThread(5, true);
		watchdogThread.start();
	}
	
	public void resetLiveTick() {
		liveTick = 1;
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		this.unregisterReceiver(liveReceiver);
		// The loop checks running only at its head, so the thread ends after finishing its current
		// round.
		watchdogThread.setRunning(false);
	}
	
	// Pings the alarm service periodically and restarts it when it stops answering
	class WatchdogThread extends Thread {
		int tickLimit;
		/**
		 * volatile so the false written by onDestroy on the main thread is seen by the loop.
		 */
		volatile boolean running;
		
		public WatchdogThread(int limit, boolean yes) {
			tickLimit = limit;
			running = yes;
		}
		
		public void setRunning(boolean yes) {
			running = yes;
		}
		
		@Override
		public void run() {
			super.run();
			while (running) {
				Intent livePingIntent = new Intent("com.garladex.issmobile.alarm.SERVICE_DAEMON_LIVE");
				getApplicationContext().sendBroadcast(livePingIntent);
				for (int i = 0; i<tickLimit; i++) {
					try {
						Thread.sleep(1000);
					} catch (Exception e) {
						e.printStackTrace();
					}
					liveTick++;
				}
				if (liveTick > tickLimit * 2) {
					Intent intentAlarmService = new Intent(getApplicationContext(), AlarmService.class);
					getApplicationContext().startService(intentAlarmService);
					Log.e("AlarmServiceDaemon" , "AlarmServiceDaemon.mServiceLiveTick" + liveTick);
				}
			}
		}	
	}
}
