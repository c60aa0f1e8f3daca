/*
 * Turns an incoming alarm push into a stored alarm row and a status-bar notification for the
 * matching device. notifyAlarm reloads every device from the device database on each call, then
 * matches the pushed alarm_id against them. If no devices are stored, or the matched device has
 * pushing off, it unregisters this phone for that alarm id through NetApi.DelPushDevice. Otherwise
 * it records the alarm, posts a notification that opens AlarmQueryActivity, and broadcasts
 * "com.garladex.issmobile.alarm.NEW" with the device's notify_id. Only alarm_type 1 does any of
 * this.
 */
package com.garladex.issmobile.alarm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.garladex.issmobile.DeviceInfo;
import com.garladex.issmobile.NetApi;
import com.garladex.issmobile.R;
import com.garladex.issmobile.DeviceDatabase;
import com.garladex.issmobile.DatabaseManager;
import com.garladex.issmobile.logsearch.AlarmTypeFormatter;

import java.util.ArrayList;

public class AlarmNotifier {

	private Context context;
    private NotificationManager notificationManager;
	  
	private DeviceDatabase deviceDb;
	/**
	 * Refilled from the database by reloadDevices at the start of every notifyAlarm, so it holds
	 * the rows as they were at that call.
	 */
	private ArrayList<DeviceInfo> devices;
	private NetApi netApi = null;
	
	/**
	 * Clearing first means no rows from an earlier call remain alongside the fresh load.
	 */
	void reloadDevices() {
    	devices.clear();
    	deviceDb.loadAllDevices(devices);
	}
	
	/**
	 * The database manager is initialised with the context before the device database is fetched
	 * from it.
	 */
	public AlarmNotifier(Context c, NetApi api) {
		context = c;
		devices = new ArrayList<DeviceInfo>();
		DatabaseManager.getInstance().init(c);
		deviceDb = DatabaseManager.getInstance().getDeviceDatabase(c);
        notificationManager = (NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE);
        netApi = api;
	}
	
	/**
	 * alarm_id is matched against DeviceInfo.alarm_id; channel, time and alert_type go into the
	 * stored alarm row, and alert_type also picks the type name shown.
	 */
	public void notifyAlarm(int alarm_type, String alarm_id, int time, int channel, int alert_type) {
		reloadDevices();
		switch(alarm_type)
		{
		case 1:
			// With no devices stored, nothing can be notified, so this phone is unregistered for
			// the pushed alarm id.
			if(devices.size() == 0) 
			{
				DeviceIdProvider deviceIdProvider = new DeviceIdProvider();
			    String deviceId = deviceIdProvider.getDeviceId(context);
			    netApi.DelPushDevice(deviceId, alarm_id);
				break;
			}
			// i is declared outside the loop so that afterwards it holds the matched index, or
			// devices.size() when nothing matched; e.g. with 3 devices and a match at index 1, i
			// ends at 1, with no match it ends at 3.
			int i = 0;
			for(i = 0; i < devices.size(); i++)
			{
				if (devices.get(i).alarm_id.equals(alarm_id)) {
					// Alarm pushing is off for this device: unregister it on the server
					if (devices.get(i).alarm_flag != 1 && netApi != null) {
					    DeviceIdProvider deviceIdProvider = new DeviceIdProvider();
					    String deviceId = deviceIdProvider.getDeviceId(context);
					    netApi.DelPushDevice(deviceId, devices.get(i).alarm_id);
					    return;
					}
					break;
				}
			}
			// An alarm_id that matches no stored device is dropped without a row or notification.
			if (i != devices.size()) {
                DeviceInfo dev = devices.get(i);
                // The alarm row is written first, then getUnreadCount supplies the number shown as
                // the notification's content info.
                deviceDb.addAlarm(dev.id, channel, time, alert_type, 0);
                
                int alarmCount = deviceDb.getUnreadCount(dev.id);
                
                String alarmTypeStr = new AlarmTypeFormatter(context.getResources()).getTypeName(alert_type);

                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.setClass(context, AlarmQueryActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                // Request code 0 with FLAG_UPDATE_CURRENT makes every one of these notifications
                // share a single PendingIntent.
                PendingIntent pi = PendingIntent.getActivity(context, 0,
                        intent, PendingIntent.FLAG_UPDATE_CURRENT);
                Resources res = context.getResources();
                // Tapping opens the alarm list and removes the notification; DEFAULT_ALL adds the
                // default sound, vibration and lights.
                Notification notify = new NotificationCompat.Builder(context).setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.bg_product_image))
                        .setAutoCancel(true)
                        .setContentInfo(String.valueOf(alarmCount))
                        .setContentTitle(dev.nickname)
                        .setContentText(alarmTypeStr)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setSmallIcon(R.drawable.bg_product_image)
                        .setTicker(dev.nickname + " " + alarmTypeStr)
                        .setContentIntent(pi).getNotification();
                // notify_id is the notification id, so a newer alarm from the same device replaces
                // that device's earlier notification instead of adding another.
                notificationManager.notify(dev.notify_id, notify);
                Intent intent1 = new Intent("com.garladex.issmobile.alarm.NEW");
                intent1.putExtra("alarmid", dev.notify_id);
                context.getApplicationContext().sendBroadcast(intent1);
            }
			break;
		}
		
	}
	 
}
