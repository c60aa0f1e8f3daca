package com.garladex.issmobile.playback;

import java.io.File;

/**
 * One recorded segment. Times are in epoch seconds, size is in MB and channel is 0-based.
 * recordInfo holds the search record's fields 6 to 37; fileName and file are set for local
 * recordings.
 */
public class RecordSegment {
	public String address;
	public int port;
	public int startTime;
	public int endTime;
	public float size;
	public int channel;
	public int recordType;
	public int recordSubType;
	public int[] recordInfo = new int[32];
	public String fileName;
	public File file;
	public String deviceName;
	public int checked;

	public RecordSegment(String address, int port, int startTime, int endTime, float size, int channel, int recordType, int recordSubType) {
		this.address = address;
		this.port = port;
		this.startTime = startTime;
		this.endTime = endTime;
		this.size = size;
		this.channel = channel;
		this.recordType = recordType;
		this.recordSubType = recordSubType;
	}

	public void setFile(File file) {
		this.file = file;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public void setChecked(int checked) {
		this.checked = checked;
	}
}
