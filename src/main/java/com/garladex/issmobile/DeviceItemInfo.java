/*
 * Holds one channel of a device: its owning device id, its channel number and a live flag stored
 * as an int, the three values kept per channelinfo row.
 */
package com.garladex.issmobile;

public class DeviceItemInfo {
	private int deviceId;
	private int channelNo;
	private int isLive;
	
	public DeviceItemInfo()
	{
		this.deviceId = 0;
		this.channelNo = 0;
		this.isLive = 0;
	}
	
	public DeviceItemInfo(int devId,int channelNo,int isLive)
	{
		this.deviceId = devId;
		this.channelNo = channelNo;
		this.isLive = isLive;
	}
	
	public int getDeviceId(){
		return this.deviceId;
	}
	
	public void setChannelNo(int channelNo)
	{
		this.channelNo = channelNo;
	}
	
	/**
	 * Matches on device id and channel number only and ignores the live flag; a null argument
	 * throws NullPointerException.
	 */
	public boolean isSameChannel(DeviceItemInfo item)
	{
		return (this.deviceId == item.getDeviceId()) && (this.channelNo == item.getChannelNo());
	}
	
	public int getChannelNo() {
		return this.channelNo;
	}
	
	public int getIsLive() {
		return this.isLive;
	}
}
