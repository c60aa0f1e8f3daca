package com.garladex.issmobile.playback;

import java.util.Calendar;
import java.util.List;

/**
 * The searched device, channel, record type and time window, and the state of the current play.
 * Times are epoch seconds and channelNo is 1-based. It starts empty as resetPlayState leaves it:
 * recordType 0xff (all types) and playHandle -1 (no play).
 */
public class PlaybackState {
	public int regType;
	public String qrcodeId;
	public String address;
	public int port;
	public int streamPort;
	public String username;
	public String password;
	public int channelNo;
	public String deviceName;
	public int recordType = 0xff;
	public int recordSubType;
	public int startTime;
	public int endTime;

	public int playStatus;
	public int playHandle = -1;
	public Calendar playTime;
	public int playSpeed;
	public int playPosition;

	// Cleared by FilesActivity along with the fields above.
	public int mode;
	public int fileCount;
	public String device;
	public int duration;
	public int offset;
	public int selectedIndex = -1;
	public String currentFile;
	public List<RecordSegment> fileList;
	public int streamType;
}
