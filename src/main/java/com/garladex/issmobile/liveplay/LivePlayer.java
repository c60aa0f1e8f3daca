/*
 * Holds the connection details and runtime state of one video window and sends each device command
 * to the NetApi singleton using those details. Most commands first call isReady, which needs a
 * positive slot and an active VideoItem. When it fails, they return -99 or do nothing.
 * startLivePlay stores the live handle that recording, snapshots and stopping use later.
 * resetSession hands the current talk and live handles to a PlayStopper thread, then clears them
 * and the flags so the window can be reused.
 */
package com.garladex.issmobile.liveplay;

import android.content.Context;
import android.widget.Toast;

import com.garladex.issmobile.MediaStorage;
import com.garladex.issmobile.NetApi;
import com.garladex.issmobile.R;
import com.garladex.issmobile.VideoItem;

public class LivePlayer {
	/**
	 * Taken once when the object is built; every device call in this class and in PlayStopper goes
	 * through this one instance.
	 */
	private NetApi netApi = NetApi.getInstance();

	public VideoItem videoItem; // 视频显示窗口

	// 登录信息
	// regtype:设备注册类型，为3时按二维码编号录像
	// deviceId:设备在数据库中的编号
	// livePlayHandle:播放句柄
	// port：设备端口
	// channelIndex:视频窗口序号
	// slot:在画面布局中的位置（从1起），大于0时可以播放
	public String address; // 地址
	public int regtype; // 设备注册类型
	public int deviceId; // 设备编号
	public String qrcodeId; // 二维码编号
	public int livePlayHandle; // 播放句柄
	public int port; // 端口
	public int streamPort; // 码流端口
	public String username; // 用户名
	public String password; // 密码
	public int channelIndex; // 视频窗口序号
	public int slot; // 画面位置
	public int talking; // 语音对讲状态，1表示当期啊正在语音对讲
	public int talkHandle; // 语音句柄
	public VoiceInfo voiceInfo; // 语音对讲信息
	public int fillState; // 点击填充视频标志；0：初始，1：填满

	public String recordPrefix; // 录像文件名前缀
	public int startMode; // 为1时隐藏视频窗口上的图标

	public int deviceType;
	public int streamType; // 码流类型：0主码流，1子码流

	public float zoomRatio; // 缩放大小，暂时没有用

	public int listening; // 监听（声音）开关，1表示打开

	public int left, top, right, bottom, width, height;

	/**
	 * Handles start at -1 so the >= 0 checks elsewhere treat the window as idle until
	 * startLivePlay or a talk call sets them. slot 0 keeps isReady false until a caller gives the
	 * window a layout position.
	 */
	public LivePlayer(Context context, int startMode, int streamType) {
		videoItem = new VideoItem(context);
		this.voiceInfo = new VoiceInfo();
		this.regtype = 0;
		this.deviceId = -1;
		this.address = null;
		this.qrcodeId = null;
		this.livePlayHandle = -1;
		this.port = 0;
		this.streamPort = 0;
		this.username = null;
		this.password = null;
		this.channelIndex = 0;
		this.streamType = streamType;
		this.recordPrefix = null;
		this.slot = 0;
		this.talkHandle = -1;
		this.fillState = 0;
		this.zoomRatio = 1f;
		this.startMode = startMode;
		videoItem.setFill(false);
		this.listening = 0;
		this.talking = 0;
		videoItem.setTalkbackStatus(false);
		videoItem.hideProgress();
		videoItem.setRecordStatus(false);
		videoItem.setSel(false);
		videoItem.setText("");
		if (startMode == 1) {
			videoItem.hideIcons();
		}
	}

	public int getDeviceId() {
		return deviceId;
	}

	public boolean hasChannel() {
		return slot > 0;
	}

	/**
	 * Returns -99 when the window is not ready, otherwise the NetApi result unchanged. syncTime,
	 * getAlarmOut, setAlarmOut and getAlarmOutNum follow the same pattern with their own NetApi
	 * call.
	 */
	public int controlPtz(int cType, int param) {
		if (!isReady()) {
			return -99;
		}

		return netApi.ControlPTZ2(regtype, qrcodeId, address, port,
				streamPort, this.username, this.password, this.channelIndex,
				cType, param);
	}

	public int syncTime(int hour, int minute, int second) {
		if (!isReady()) {
			return -99;
		}

		return netApi.SyncTime(regtype, qrcodeId, address, port, streamPort,
				username, password, hour, minute, second);
	}

	public int getAlarmOut(char[] output) {
		if (!isReady()) {
			return -99;
		}

		return netApi.GetAlarmOut2(regtype, qrcodeId, address, port, streamPort,
				username, password, output);
	}

	/**
	 * Has no readiness check, so after resetSession it passes handle -1.
	 */
	public void setLiveFlag(int flag) {
		netApi.SetLiveFlag(this.livePlayHandle, flag);
	}

	/**
	 * Starting needs the live handle from startLivePlay and a record directory from MediaStorage.
	 * Stopping ends recording on that handle and clears the window's record mark whatever
	 * LocalRecordEnd returns.
	 */
	public void toggleRecord(Context context) {
		if (!isReady()) {
			return;
		}

		if (!videoItem.getRecordStatus()) {
			MediaStorage storage = new MediaStorage(context);
			String path = storage.getRecordDir();
			if (path == null) {
				return;
			}
			int error = 0;
			// regtype 3 records by QR id with channel 0. Other types record by address with the
			// port as channel.
			if(regtype==3)
				error = netApi.LocalRecordStart(livePlayHandle, qrcodeId,
					recordPrefix, channelIndex, channelIndex, 0, path, context);
			else
			error = netApi.LocalRecordStart(livePlayHandle, address,
					recordPrefix, channelIndex, channelIndex, port, path,
					context);

			// -2 means the disk is short of space. Any other negative result leaves recording off
			// with no message.
			if (error == -2) {
				Toast.makeText(
						context,
						context.getResources().getString(
								R.string.DiskSpaceNotEnough), Toast.LENGTH_SHORT).show();
			} else if (error >= 0) {
				videoItem.setRecordStatus(true);
			}
		} else {
			netApi.LocalRecordEnd(livePlayHandle);
			videoItem.setRecordStatus(false);
		}
	}

	public void setSelected(boolean sel) {
		videoItem.setSel(sel);
	}

	/**
	 * Drops the data when no talk is open. The sample rate and encoding come from voiceInfo, which
	 * switchTalk fills through GetTalkType2 before starting a talk.
	 */
	public void sendTalkData(short[] data, int len) {
		if (talkHandle >= 0) {
			netApi.SendTalk(talkHandle, data, len, voiceInfo.sample,
					voiceInfo.encode_type);
		}
	}

	public int getChannelIndex() {
		return channelIndex;
	}

	public int setAlarmOut(char[] output) {
		if (!isReady()) {
			return -99;
		}

		return netApi.SetAlarmOut2(regtype, qrcodeId, address, port, streamPort,
				username, password, output);
	}

	/**
	 * The capture name joins recordPrefix and channelIndex, so prefix cam on channel 2 gives
	 * cam_2; count is passed to the VideoItem as is.
	 */
	public void saveSnapshot(int count) {
		if (isReady()) {
			String str = recordPrefix + "_" + channelIndex;
			videoItem.startCapture(str, count);
		}

	}

	/**
	 * Without a slot the handle becomes -1 and is returned without contacting the device. The
	 * assignment holds the same lock that resetSession takes while starting PlayStopper.
	 */
	public int startLivePlay() {
		if (slot > 0) {
			synchronized (this) {
				livePlayHandle = netApi.LivePlay2(regtype, qrcodeId, address,
						port, streamPort, username, password, channelIndex,
						streamType);
			}

			videoItem.setAddMark(false);
		} else {
			livePlayHandle = -1;
		}

		return livePlayHandle;
	}

	public void resetSession() {
		// Copies are taken first because the fields are cleared below while the stopper thread
		// still needs the old values.
		int talkH = talkHandle;
		int liveH = livePlayHandle;

		// The stop calls run on a separate thread, so this method does not wait for them. A talk
		// started on a window whose live play failed is stopped too.
		if (livePlayHandle >= 0 || talkHandle >= 0) {
			synchronized (this) {
				(new PlayStopper(talkH, liveH)).start();
			}
		}

		talkHandle = -1;
		livePlayHandle = -1;
		listening = 0;

		talking = 0;
		fillState = 0;
		videoItem.clearImage();
	}

	/**
	 * Stops everything on the calling thread and, unlike resetSession, leaves the handle fields
	 * and flags as they were.
	 */
	public void stopStreams() {
		if (talkHandle >= 0) {
			netApi.StopTalk(talkHandle);
		}
		netApi.LocalRecordEnd(livePlayHandle);
		netApi.StopLivePlay(livePlayHandle);
	}

	/**
	 * Sets talkHandle only. talking is not changed, so switchTalk does not see this talk as
	 * active.
	 */
	public void startTalk() {
		talkHandle = netApi.StartTalk2(regtype, qrcodeId, address, port,
				streamPort, username, password);
	}

	/**
	 * talking stays 1 after the stop, while talkHandle goes back to -1.
	 */
	public void stopTalkIfTalking() {
		if (talking == 1) {
			netApi.StopTalk(talkHandle);
			talkHandle = -1;
		}
	}

	/**
	 * fillState only flips between 0 and 1; any other value is left alone. toggleFillItem does the
	 * same through setFillItem.
	 */
	public void toggleFill() {
		if (!isReady()) {
			return;
		}

		if (fillState == 0) {
			fillState = 1;
			videoItem.setFill(true);
		} else if (fillState == 1) {
			fillState = 0;
			videoItem.setFill(false);
		}
	}

	public void toggleFillItem() {
		if (!isReady()) {
			return;
		}

		if (fillState == 0) {
			fillState = 1;
			videoItem.setFillItem(true);
		} else if (fillState == 1) {
			fillState = 0;
			videoItem.setFillItem(false);
		}
	}

	public int getAlarmOutNum() {
		if (!isReady()) {
			return -99;
		}

		return netApi.GetAlarmOutNum2(regtype, qrcodeId, address, port, streamPort,
				username, password);
	}

	/**
	 * Only flips the flag; no NetApi call is made here.
	 */
	public void toggleListening() {
		if (!isReady()) {
			return;
		}

		if (listening == 0) {
			listening = 1;
		} else if (listening == 1) {
			listening = 0;
		}
	}

	public int getListening() {
		return listening;
	}

	/**
	 * Returns 1 when a talk starts and 0 when an active talk is stopped. It returns -1 when
	 * GetTalkType2 returns 0 or StartTalk2 gives a negative handle, and -99 when the window is not
	 * ready.
	 */
	public int switchTalk() {
		int result = 0;
		if (!isReady()) {
			result = -99;
		} else if (talking == 1) {
			talking = 0;
			netApi.StopTalk(talkHandle);
			talkHandle = -1;
		} else if (netApi.GetTalkType2(regtype, qrcodeId, address, port, streamPort,
				username, password, voiceInfo) == 0) {
			result = -1;
		} else {
			talkHandle = netApi.StartTalk2(regtype, qrcodeId, address, port,
					streamPort, username, password);
			if (talkHandle >= 0) {
				talking = 1;
				result = 1;
			} else {
				result = -1;
			}
		}
		return result;
	}

	/**
	 * True only when the window has a layout slot and its VideoItem reports itself active.
	 */
	public boolean isReady() {
		boolean result = true;
		if (slot > 0 && videoItem.isActive()) {
		} else {
			result = false;
		}
		return result;
	}

	public boolean isSelected() {
		return videoItem.getSel();
	}

	// 在后台线程中停止对讲、录像和播放
	class PlayStopper extends Thread {
		/**
		 * Copies of the outer handles, so clearing the outer fields after start does not change
		 * what this thread stops.
		 */
		int talkHandle;
		int liveHandle;

		public PlayStopper(int talkHandle, int liveHandle) {
			this.talkHandle = talkHandle;
			this.liveHandle = liveHandle;
		}

		@Override
		public void run() {
			super.run();

			if (talkHandle >= 0) {
				netApi.StopTalk(talkHandle);
			}
			// Recording on the handle is ended before its live play is stopped, the same order as
			// stopStreams.
			netApi.LocalRecordEnd(liveHandle);
			netApi.StopLivePlay(liveHandle);
		}

	}

}
