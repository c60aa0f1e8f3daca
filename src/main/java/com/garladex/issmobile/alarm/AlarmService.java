/*
 * Long-running background service that keeps this handset's push subscription in step with the
 * stored devices and hands incoming alarms to AlarmNotifier. On creation it reads a push key from
 * DeviceIdProvider, listens for the daemon keep-alive broadcast, installs the alarm listener,
 * starts push with a device sync and a connectivity receiver, and starts a heartbeat thread. The
 * heartbeat raises the static daemonCounter once a second and starts AlarmServiceDaemon when it
 * grows past twice the interval; resetCounter sets it back to 1.
 */
package com.garladex.issmobile.alarm;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.garladex.issmobile.DatabaseManager;
import com.garladex.issmobile.DeviceDatabase;
import com.garladex.issmobile.DeviceInfo;
import com.garladex.issmobile.NetApi;

import java.util.ArrayList;

public class AlarmService extends Service {
	private String logTag = "AlarmService";
	private NetApi netApi;
	private String pushKey;
	private ArrayList<DeviceInfo> devices;
	private DeviceDatabase alarmStore;
	private PowerManager.WakeLock wakeLock;
	private ConnectivityReceiver connectivityReceiver;
	private HeartbeatThread heartbeat;

	/**
	 * Static, so its value is shared by every instance of the service and survives the service
	 * object being recreated within the same process.
	 */
	private static int daemonCounter;
	private BroadcastReceiver daemonReceiver;

	public AlarmService() {
		netApi = NetApi.getInstance();
		devices = new ArrayList<DeviceInfo>();
		daemonReceiver = new AlarmServiceReceiver(this);
	}

	private void registerConnectivityReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(connectivityReceiver, filter);
	}

	private void unregisterConnectivityReceiver() {
		unregisterReceiver(connectivityReceiver);
	}

	private void releaseWakeLock() {
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed for memory.
		return START_STICKY;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.e(logTag, "onCreate ++++++");

		DeviceIdProvider deviceIdProvider = new DeviceIdProvider();
		pushKey = deviceIdProvider.getDeviceId(this);

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.garladex.issmobile.alarm.SERVICE_DAEMON_LIVE");
		registerReceiver(daemonReceiver, filter);
		daemonCounter = 1;

		registerAlarmListener();

		// the receiver must exist before startPush() registers it
		connectivityReceiver = new ConnectivityReceiver(this);

		startPush();

		heartbeat = new HeartbeatThread(5, true);
		heartbeat.start();
	}

	void startPush() {
		netApi.StartPush(pushKey);

		syncPushDevices();

		// add connection receiver
		registerConnectivityReceiver();
	}

	void stopPush() {
		netApi.StopPush(pushKey);

		// remove connection receiver
		unregisterConnectivityReceiver();
	}

	/**
	 * Pushes every stored device with alarm_flag 1 whose alarm_id is missing from the server's
	 * push list, and deletes the entries of devices with push off. With no stored devices, every
	 * server entry is deleted.
	 */
	void syncPushDevices() {
		alarmStore = DatabaseManager.getInstance().getDeviceDatabase(getApplicationContext());
		ArrayList<PushDevice> pushDevices = new ArrayList<PushDevice>();
		PushDevice device = new PushDevice(0, 0, 0, 0, "");
		netApi.GetPushDevices(pushKey, pushDevices, device);

		devices.clear();
		alarmStore.loadAllDevices(devices);
		if (this.devices.size() > 0) {
			for (DeviceInfo d : devices) {
				if (d.alarm_flag == 1) {
					if (pushDevices.size() == 0) {
						netApi.AddPushDevice(pushKey, d.alarm_id);
					} else {
						int i = 0;
						// The loop ends with i equal to the list size only when no server entry
						// has this device's alarm_id, and in that case the device is added.
						for (; i < pushDevices.size(); i++) {
							if (pushDevices.get(i).alarmId.equals(d.alarm_id)) {
								break;
							}
						}
						if (i == pushDevices.size()) {
							netApi.AddPushDevice(pushKey, d.alarm_id);
						}
					}

				} else {
					// A device with push off is taken off the server's list, unless a stored
					// device with push on shares its alarm_id.
					boolean pushedByAnother = false;
					for (DeviceInfo other : devices) {
						if (other.alarm_flag == 1 && other.alarm_id.equals(d.alarm_id)) {
							pushedByAnother = true;
						}
					}
					// Deletes at most one matching server entry, and none when another stored
					// device still pushes the same alarm_id.
					for (int i = 0; i < pushDevices.size() && !pushedByAnother; i++) {
						if (pushDevices.get(i).alarmId.equals(d.alarm_id)) {
							netApi.DelPushDevice(pushKey, d.alarm_id);
							break;
						}
					}
				}
			}
		} else {
			for (int i = 0; i < pushDevices.size(); i++) {
				PushDevice pd = pushDevices.get(i);
				netApi.DelPushDevice(pushKey, pd.alarmId);
			}
		}
	}

	void registerAlarmListener() {
		netApi.setShowAlarmListener(new NetApi.AlarmListener() {
			@Override
			public void onAlarm(int index, String id, int time, int channel,
					int type) {
				Context c = getApplicationContext();

				// Each alarm builds a fresh AlarmNotifier on the application context; the
				// listener's index argument is not passed on.
				new AlarmNotifier(c, netApi).notifyAlarm(1, id, time, channel, type);
			}
		});
	}

	public void resetCounter() {
		daemonCounter = 1;
	}

	class HeartbeatThread extends Thread {
		int interval;
		volatile boolean running;

		public HeartbeatThread(int inter, boolean running) {
			interval = inter;
			this.running = running;
		}

		public void setRunning(boolean s) {
			this.running = s;
		}

		@Override
		public void run() {
			super.run();

			// Each pass broadcasts SERVICE_LIVE, then sleeps interval seconds while adding 1 to
			// daemonCounter per second, then checks the counter. With interval 5 and no reset, the
			// counter goes 1, 6, 11; 11 exceeds 10, so the daemon service is started on the second
			// pass and on each pass after it until the counter is reset.
			while (running) {
				Intent intent = new Intent(
						"com.garladex.issmobile.alarm.SERVICE_LIVE");
				getApplicationContext().sendBroadcast(intent);

				for (int i = 0; i < interval; i++) {
					try {
						Thread.sleep(1000);
					} catch (Exception e) {
						e.printStackTrace();
					}
					daemonCounter++;
				}

				if (daemonCounter > (interval * 2)) {
					Intent daemonIntent = new Intent(getApplicationContext(),
							AlarmServiceDaemon.class);
					getApplicationContext().startService(daemonIntent);
				}

			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// stopPush unregisters the connectivity receiver that startPush registered.
		stopPush();
		// Clearing the flag only ends the loop at its next check, so the thread first finishes its
		// current pass, including a possible daemon start.
		heartbeat.setRunning(false);

		unregisterReceiver(daemonReceiver);
		releaseWakeLock();
	}

}
