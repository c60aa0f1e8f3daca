/*
 * Plain record of one device found by a network search, also used to carry the search request's
 * parameters.
 */
package com.garladex.issmobile.devicemanage;

public class SearchDeviceInfo {
	public int devicetype;
	public String ip;
	public int port;
	public int streamport;
	public int channel;
	
	public SearchDeviceInfo(int type, String ip, int port,int streamport, int channel) {
		super();
		this.devicetype = type;
		this.ip = ip;
		this.port = port;
		this.streamport = streamport;
		this.channel = channel;
	}


	
}
