/*
 * Holds one device's connection settings and alarm fields as a Serializable record, plus a list of
 * DeviceItemInfo entries with no repeated channel. Callers fill it through either constructor or
 * the setters, add items with addDeviceItem, and read the live list back through
 * getDeviceItemInfoVector.
 */
package com.garladex.issmobile;

import java.io.Serializable;
import java.util.Vector;

public class DeviceInfo implements Serializable{
	
	public int	 id;				//set the unique id
	public String  nickname;			//device nickname
	public int     regtype;			//device register type
	public String  address;			//device ip address
	public int	   port;				//device port
	public String  username;			//username to login the devicce
	public String  password;			//password to login the device
    public int     channelnum;		//the max channel number supported
    public int     stream_port;		//the stream port 
	public String  qrcode_id;	
	public int	   alarm_flag;
	public String  alarm_id;
	public int    notify_id;
	/**
	 * Both constructors create this list empty, so it is never null on a built object.
	 */
	private Vector<DeviceItemInfo> deviceItems;	// these device items could suit the same device id 
	public DeviceInfo()
	{
		// id starts at -1, and qrcode_id, alarm_id and password start as empty strings rather than
		// null.
		id=-1;
		nickname="Device";
		regtype=0;
		address="192.168.1.10";
		port=5000;	
		username="admin";
		password="";
		channelnum=0;
		stream_port=0;
		qrcode_id="";
	    alarm_flag=0;
		alarm_id="";		
		notify_id=0;
		deviceItems=new Vector<DeviceItemInfo>();
	}
	/**
	 * Copies the arguments into their fields; notify_id is not among them and keeps the int
	 * default 0.
	 */
	public DeviceInfo(int id,String nickname,int regtype,String address,int port,String username,String password,int maxchannels,int maxstreams,int stream_port,String qrcodeid,int alarmflag,String alarmid)
	{
		this.id=id;
		this.nickname=nickname;
		this.regtype=regtype;
		this.address=address;
		this.port=port;	
		this.username=username;
		this.password=password;
		this.channelnum=maxchannels;
		this.stream_port=stream_port;
		this.qrcode_id=qrcodeid;
	    this.alarm_flag=alarmflag;
		this.alarm_id=alarmid;
		deviceItems=new Vector<DeviceItemInfo>();
	}
	/**
	 * Adds the item unless an existing one reports isSameChannel for it. The result is true for
	 * any non-null item, whether it was added or already present, and false only for null. For
	 * example, adding the same channel twice leaves one entry and returns true both times.
	 */
	public boolean addDeviceItem(DeviceItemInfo deviceItem) {
		if (deviceItem != null) {
			boolean repeat = false;  // check if old data added
			for (DeviceItemInfo existed_info : deviceItems) {
				if(existed_info.isSameChannel(deviceItem)){
					repeat = true;
					break;
				}
			}
			if (!repeat) {
				deviceItems.add(deviceItem);
				return true;
			}
			return true;
		}
		return false;
	}
	
	public String getAddress() {
		return address;
	}
	public int getAlarmFlag() {
		return alarm_flag;
	}
	public String getAlarmId() {
		return alarm_id;
	}
	public int getChannelnum() {
		return channelnum;
	}
	/**
	 * Returns the field itself, not a copy, so changes the caller makes to it show up in this
	 * object.
	 */
	public Vector<DeviceItemInfo> getDeviceItemInfoVector() {
		return this.deviceItems;
	}
	public int getId() {
		return id;
	}
	public String getNickname() {
		return nickname;
	}
	public int getNotifyId() {
		return notify_id;
	}
	public String getPassword() {
		return password;
	}
	public int getPort() {
		return port;
	}
	public String getQrcodeId() {
		return qrcode_id;
	}
	public int getRegtype() {
		return regtype;
	}
	public int getStreamPort() {
		return stream_port;
	}
	public String getUsername() {
		return username;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public void setAlarmFlag(int alarmFlag) {
		this.alarm_flag = alarmFlag;
	}
	public void setAlarmId(String alarmId) {
		this.alarm_id = alarmId;
	}
	public void setChannelnum(int channelnum) {
		this.channelnum = channelnum;
	}
	public void setId(int id) {
		this.id = id;
	}
	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
	public void setNotifyId(int notifyId) {
		this.notify_id = notifyId;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public void setPort(int port) {
		this.port = port;
	}
	public void setQrcodeId(String qrcodeId) {
		this.qrcode_id = qrcodeId;
	}
	public void setRegtype(int regtype) {
		this.regtype = regtype;
	}
	public void setStreamPort(int streamPort) {
		this.stream_port = streamPort;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	
}
