/*
 * Holds one channel row of a channel group: the owning device's id and type, the channel number
 * and its name, all fixed at construction, and the selection number, which alone can change
 * afterwards.
 */
package com.garladex.issmobile.liveplay;

/**
 * One channel row of a ChannelGroup. checkedNumber is its selection number, 0 when unchecked.
 */
public class ChannelItem {
	private int deviceId;
	private int deviceType;
	private int channelNo;
	private String name;
	private int checkedNumber;

	public ChannelItem(int deviceId, int deviceType, int channelNo, String name, int checkedNumber) {
		this.deviceId = deviceId;
		this.deviceType = deviceType;
		this.channelNo = channelNo;
		this.name = name;
		this.checkedNumber = checkedNumber;
	}

	public int getDeviceId() {
		return this.deviceId;
	}

	public int getChannelNo() {
		return this.channelNo;
	}

	public String getName() {
		return this.name;
	}

	public int getCheckedNumber() {
		return this.checkedNumber;
	}

	public void setCheckedNumber(int checkedNumber) {
		this.checkedNumber = checkedNumber;
	}
}
