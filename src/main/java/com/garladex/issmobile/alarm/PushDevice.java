package com.garladex.issmobile.alarm;

/**
 * One entry of the server's push list. GetPushDevices is handed one as the template of the
 * entries it appends; the app reads only alarmId.
 */
public class PushDevice {
	public String alarmId;

	public PushDevice(int arg0, int arg1, int arg2, int arg3, String alarmId) {
		this.alarmId = alarmId;
	}
}
