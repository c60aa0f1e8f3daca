/*
 * Keeps the local device table in step with a cloud account. Cloud login and device listing go
 * through NetApi, login details come from SystemConfig, and local rows are read and written
 * through DeviceDatabase. syncDevices fetches the account's device list, then adds, updates or
 * deletes local devices of type 4 to match it. clearDevices and logoutAndClear remove those
 * devices together with their alarms and notifications. loggedIn is static, so a single login
 * covers every DeviceManager instance in the process.
 */
package com.garladex.issmobile;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

import com.garladex.issmobile.cloud.CloudDevice;
import com.garladex.issmobile.cloud.CloudUser;

import java.util.ArrayList;

public class DeviceManager {
	private NetApi netApi = null;
	private ArrayList<CloudDevice> cloudDevices = null;
	private CloudUser cloudUser = null;
	private ArrayList<DeviceInfo> deviceInfos = null;
	private DeviceDatabase deviceDao;
	private SystemConfig prefs;
	private Context context;
	/**
	 * Set to true by login and checked by autoLogin, so later instances skip the stored-credential
	 * login.
	 */
	private static boolean loggedIn;
	
	static {
		loggedIn = false;
	}
	public DeviceManager(Context context) {
		netApi = NetApi.getInstance();
		cloudDevices = new ArrayList<CloudDevice>();
		cloudUser = new CloudUser();
		deviceInfos = new ArrayList<DeviceInfo>();
				
		deviceDao = DatabaseManager.getInstance().getDeviceDatabase(context);
		prefs = new SystemConfig(context);
		this.context = context;
	}
	
	public void autoLogin() {
		if(!loggedIn) {
			// Stored credentials are used only when the auto_login preference is 1.
			if(prefs.getAutoLogin() == 1) 
				login(prefs.getRemoteUser(), prefs.getRemotePassword());
		} 
	}
	
	public void clearDevices(Activity activity) {
		NotificationManager notificationManager = null;
		
		deviceInfos.clear();
		// Type 4 is the regtype that syncDevices gives to devices coming from the cloud, so only
		// those devices are removed here.
		deviceDao.loadDevicesByType(deviceInfos, 4);
		for(int i = 0; i<deviceInfos.size(); i++) {
			DeviceInfo device = deviceInfos.get(i);
			notificationManager = (NotificationManager)activity.getSystemService(android.content.Context.NOTIFICATION_SERVICE);  
			notificationManager.cancel(device.notify_id);
			
			deviceDao.deleteAlarms(device.id);
			deviceDao.deleteDevice(device.id);
			
		}
	}
	
	public void login(String username, String password) {
		cloudUser.username = username;
        cloudUser.email = cloudUser.username;
        cloudUser.mobile = cloudUser.username;
        cloudUser.password = password;
        netApi.CloudUserLogin(cloudUser);
		
        loggedIn = true;
	}
	
	public int syncDevices(String username, String password) {
		cloudUser.username = username;
        cloudUser.email = cloudUser.username;
        cloudUser.mobile = cloudUser.username;
		cloudUser.password = password;
				
		// A negative ret means the list could not be fetched; in that case no local row changes
		// and ret is returned as it is.
		int ret = netApi.GetDevicesList(cloudUser, cloudDevices, new CloudDevice(null,null));
		
		if (ret>=0)
		{

	        //更新数据
			deviceInfos.clear();
			deviceDao.loadDevicesByType(deviceInfos, 4);
			for (int i = 0;i<cloudDevices.size(); i++){
				CloudDevice clouddevice = cloudDevices.get(i); 
				int ix = 0;
				// Devices are matched by qrcode_id against the cloud id. When the loop ends
				// without a break, ix equals the list size, which marks the cloud device as new.
				for ( ix = 0;ix<deviceInfos.size(); ix++) {
					DeviceInfo device = deviceInfos.get(ix);
					if(device.qrcode_id.equals(clouddevice.id)) {
						// Only a changed name or changed credentials cause a write; an unchanged
						// match skips the update.
						if(!device.nickname.equals(clouddevice.device_name) ||
							!device.username.equals(cloudUser.username) || 
							!device.password.equals(cloudUser.password)) {
							device.nickname = clouddevice.device_name;
							device.username = cloudUser.username;
							device.password = cloudUser.password;
							device.regtype = 4;
							
							deviceDao.updateDevice(device);
						}
						break;
					}
				}	
		
				if(ix == deviceInfos.size()) {
					DeviceInfo device = new DeviceInfo();
					device.setQrcodeId(clouddevice.id);
					device.setNickname(clouddevice.device_name);
					device.regtype = 4;
					device.username = cloudUser.username;
					device.password = cloudUser.password;
					device.alarm_id = clouddevice.id;
					
					// A new cloud device always gets exactly one channel, numbered 1.
					device.setChannelnum(1);
													
					device.getDeviceItemInfoVector().clear();
					int channelnum = 1;
					for(int j = 0; j < channelnum;j++) {
						DeviceItemInfo channel = new DeviceItemInfo();
						channel.setChannelNo(j+1);
						device.getDeviceItemInfoVector().add(channel);
					}	
					
					deviceDao.addDevice(device);
				}
			}
			
			//delete if netDevice is not contained in cloudDevice
			for(int k = 0;k<deviceInfos.size(); k++) {
				// deviceInfos still holds the rows loaded before this sync, so devices added just
				// above are never checked here. Example: cloud {A, B} against local {A, C} updates
				// A if it changed, adds B and deletes C.
				DeviceInfo device = deviceInfos.get(k);		
				
				int jx = 0;
				for(jx = 0; jx<cloudDevices.size(); jx++) {
					CloudDevice clouddevice = cloudDevices.get(jx); 
					if(device.qrcode_id.equals(clouddevice.id))
						break;
				}
				
				if(jx == cloudDevices.size()) {
					((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(device.notify_id);
					// The device's notification is cancelled first, then its alarms are deleted,
					// then the device row itself.
					deviceDao.deleteAlarms(device.id);
					deviceDao.deleteDevice(device.id);
				}
			}

						
		}
		
		return ret;
	}
	
	public void logout() {
		Log.e("111","LoginOut++++");
		netApi.CloudUserLogout();		
	}
	
	public void logoutAndClear(Activity activity) {
		// Local cloud devices are cleared first. Auto-login is then turned off so the next start
		// does not sign back in, and finally the cloud session ends.
		clearDevices(activity);
		
		prefs.setAutoLogin(0);
		
		logout();
	}
}
