/*
 * Bridges the app to the native NetAPI library, where most methods are native declarations for
 * cloud accounts, cloud and push devices, live play, talk, local recording, playback and device
 * queries. One shared instance is built lazily by getInstance, which also runs the native Init.
 * Media and events flow the other way through the show methods. Each show method forwards its
 * arguments to the listener registered for that kind of data and drops the call when none is set.
 * Status events go to both the live and the playback listener.
 */
package com.garladex.issmobile;

import android.content.Context;

import com.garladex.issmobile.alarm.PushDevice;
import com.garladex.issmobile.cloud.CloudDevice;
import com.garladex.issmobile.cloud.CloudUser;
import com.garladex.issmobile.devicemanage.SearchDeviceInfo;
import com.garladex.issmobile.liveplay.VoiceInfo;

import java.util.ArrayList;

public class NetApi {

	/**
	 * Null until the first getInstance call, which assigns it and then runs Init; afterwards
	 * getInstance returns this same object.
	 */
	public static NetApi gNetApi = null;
	/**
	 * Each listener field holds a single listener: calling its setter again replaces the previous
	 * one, and passing null stops delivery of that kind of event.
	 */
	private DataListener dataListener;
	private AlarmListener alarmListener;
	private PlayBackListener playBackListener;

	//////////////////////////////////////////Callback
	public interface DataListener {
		
		/**
		 * DataListener receives live video, audio, talk and status data, PlayBackListener receives
		 * playback data and status, and AlarmListener receives alarms, each through the matching
		 * show method below.
		 */
		public void onVideo(int index,byte[] data,int width,
				int height,int speed,int frameRate,int status);
		public void onAudio(int index,byte[] data,int length,int rate);
		public void onTalk(int index,byte[] data,int length,int rate);
		public void onStatus(int index,int type,int data,int param); 
	}

	public interface AlarmListener {
		public void onAlarm(int index, String alarmId,int time,int channel,int type);
	}

	public interface PlayBackListener {
		public void onPlayBackVideo(int index,byte[] data,int width,
				int height,int speed,int frameRate,int sec,int usec,int status);
		public void onPlayBackAudio(int index,byte[] data,int length,int rate);
		public void onPlayBackStatus(int index,int type,int data,int param); 
	}

	/**
	 * Init runs only on the call that finds gNetApi null, right after the instance is created, so
	 * later calls skip native initialisation.
	 */
	public static NetApi getInstance() {
		if (gNetApi == null) {
			gNetApi = new NetApi();
			Init();
		}
		return gNetApi;
	}

	public void setShowDataListener(DataListener message) {
		this.dataListener = message;
	}

	public void setShowAlarmListener(AlarmListener alarm) {
		this.alarmListener = alarm;
	}

	public void setPlayBackDataListener(PlayBackListener playBack) {
		this.playBackListener = playBack;
	}

	/**
	 * Passes the frame through unchanged; when no DataListener is set the frame is dropped, as in
	 * the other show methods.
	 */
	public void showVideo(int index,byte[] data,int width,
			int height,int speed,int frameRate,int status) {
		if (dataListener != null) {			
			dataListener.onVideo(index, data, width, height, speed, frameRate, status);
		}
	}

	public void showAudio(int index,byte[] data,int length,int rate) {
		if (dataListener != null) {
			dataListener.onAudio(index,data, length, rate);
		}
	}
	
	public void showTalk(int index,byte[] data,int length,int rate) {
		if (dataListener != null) {
			dataListener.onTalk(index,data, length, rate);
		}
	}

	/**
	 * Unlike the other show methods, status goes to both listeners, so a screen registered only
	 * for playback still sees it; each listener is checked for null separately.
	 */
	public void showStatus(int index,int type,int data,int param) {
		if (dataListener != null) {
			dataListener.onStatus(index,type,data,param);
		}
		
		if (playBackListener != null) {
			playBackListener.onPlayBackStatus(index, type,data,param);
		}
	}

	public void showPlayBack(int index,byte[] data,int width,int height,
			int speed,int frameRate,int sec,int usec,int status) {
		if (playBackListener != null) {
			playBackListener.onPlayBackVideo(index, data, width, height, speed,
					frameRate,sec,usec,status);
		}
	}

	public void showPlayBackAudio(int index,byte[] data,int length,int rate) {
		if (playBackListener != null) {
			playBackListener.onPlayBackAudio(index, data, length, rate);
		}
	}

	/**
	 * The deviceID argument arrives at the listener as its index parameter.
	 */
	public void showAlarm(int deviceID, String alarmId, int time,int channel,int type) {
		if (alarmListener != null) {
			alarmListener.onAlarm(deviceID,alarmId,time,channel,type);
		}
	}

	public native int GetOnlineStatus(int id);

	/**
	 * Takes an ArrayList of CloudDevice together with a single CloudDevice object; GetPushDevices
	 * and SearchDevice follow the same list-plus-element shape.
	 */
	public native int GetDevicesList(CloudUser user, ArrayList<CloudDevice> list, CloudDevice device);

	public native int AddCloudDevice(CloudUser user, CloudDevice device);

	public native int DelCloudDevice(CloudUser user,CloudDevice device);

	public native int ResetPswd(CloudUser user,String pas);

	public native int ChangePswd(CloudUser user,String pas);

	public native int UserReg(CloudUser user,String code);

	public native int GetSmsPswd(CloudUser user);

	public native int GetSmsReg(CloudUser user);

	public native int CloudUserLogin(CloudUser user);

	public native int CloudUserLogout();

	public native int LivePlay2(int ID,String IP,String Port,int StreamType,int StreamLevel,
			String UserName,String PassWord,int Level0,int Level1);
	
	public native boolean StopLivePlay(int ID);
	
	public native int GetStreamStatus(int ID);
	public native int SetStreamLevel(int ID,int level);
	public native int SetLiveFlag(int ID,int level);

	public native int SendTalk(int ID, short[] data, int len, int rate,  int perframe);

	/**
	 * Native recording start with no cleanup step; the Context overload below calls it only after
	 * old recordings are cleared.
	 */
	public native int LocalRecordStart(int ID,String IP,String Port,
									   int StreamType,int StreamLevel,int channel,
									   String FileName);
	
	/**
	 * Takes the same arguments as the native LocalRecordStart plus a Context, which is used only
	 * for the cleanup step.
	 */
	public int LocalRecordStart(int ID,String IP,String Port,
			   int StreamType,int StreamLevel,int channel,
			   String FileName,Context context)
	{
		// 清理旧录像失败时返回-2
		LocalRecord localRecord = new LocalRecord(context);
		// Builds a new LocalRecord from the given Context on each call; when clearRecord fails the
		// native start below is never reached, so no new recording begins.
		int ret = localRecord.  clearRecord();
		if(ret < 0)
		{
			return -2;
		}
		
		return LocalRecordStart( ID, IP, Port,
								 StreamType, StreamLevel, channel, FileName);
	}
	
	public native int LocalRecordEnd(int ID);
	
	public native int LocalRecordPlay(String FileName,String IP,int port);

	public native int LocalRecordPlayEnd();

	public native int StopTalk(int id);

	public native int StartPush(String id);
	public native int StopPush(String id);
	public native int AddPushDevice(String appid,String devid);
	public native int DelPushDevice(String appid,String devid);

	/**
	 * SyncTime and many device calls after it share a leading run of ID, IP, Port, type, mode,
	 * UserName and PassWord before their own arguments.
	 */
	public native int SyncTime(int ID,String IP,String Port,int type,int mode,String UserName,String PassWord
			,int year,int month,int day);

	public native int SetBuffer(int id);
	
	public native int SetWorkMode(int ID,String IP,String Port,int type,int mode,String UserName,String PassWord,int workMode);
	
	public native int GetPushDevices(String id, ArrayList<PushDevice>list,PushDevice device);
	
	public native int GetWorkMode(int ID,String IP,String Port,int type,int mode,String UserName,String PassWord);
	
	public native int GetAbility(int ID,String IP,String Port,int type,int mode,String UserName,String PassWord,DeviceInfo info);
	
	public native int SearchDevice(ArrayList<SearchDeviceInfo>list,SearchDeviceInfo info);

	/**
	 * SearchRecords, StartPbs and both SearchLogs variants end with an int array, and GetAlarmOut2
	 * and SetAlarmOut2 with a char array, handed to the native side by reference.
	 */
	public native int SearchRecords(int ID,String IP,String Port,int type,int mode,
			String UserName,String PassWord,int StreamType,
			int startTimeYear,int startTimeMon,int startTimeDay,
			int recordType,
			int[]info);
	
	public native int StartPbs(int ID,String IP,String Port,int type,int mode,
			String UserName,String PassWord,
			int startTimeYear,int startTimeMon,int startTimeDay,
			int startTimeHour,int startTimeMin,int startTimeSec,int[]info);
	
	public native int StopPbs(int ID);
	
	public native int SearchLogs(int ID,String IP,String Port,int type,int mode,
			String UserName,String PassWord,int logType,int index,int[]info);
	public native int SearchLogs2(int ID,String IP,String Port,int type,int mode,
			String UserName,String PassWord,int logType,int index,int[]info);

	static {
		// Runs when the class is first initialised, before getInstance can call Init or any native
		// method, so the NetAPI library is loaded first.
		System.loadLibrary("NetAPI");
	}

	
	public static native boolean Init();

	public static native boolean Done();
	
	public native int GetAlarmOut2(int ID,String IP,String Port,int type,int mode,
			String UserName,String PassWord,char[] info);
	
	public native int SetAlarmOut2(int ID,String IP,String Port,int type,int mode,
			String UserName,String PassWord,char[] info);
	
	public native int GetChannelNum2(int ID,String IP,String Port,int type,int mode,
			String UserName,String PassWord);
	
	public native int GetAlarmOutNum2(int ID,String IP,String Port,int type,int mode,
			String UserName,String PassWord);
	
	public native int GetTalkType2(int ID,String IP,String Port,int type,int mode,
			String UserName,String PassWord,VoiceInfo info);
	public native int StartTalk2(int ID,String IP,String Port,int type,int mode,
			String UserName,String PassWord);
	public native int ControlPTZ2(int ID,String IP,String Port,int type,int mode,
			String UserName,String PassWord,
			int channel,int cmd,int speed);

	
}
