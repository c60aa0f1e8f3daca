package com.garladex.issmobile.cloud;

/**
 * Pairs a device's display name with its id; both fields are public and can be changed.
 */
public class CloudDevice {

	public String device_name;
	public String id;
	
	public CloudDevice(String name, String id) {
		this.device_name = name;
		this.id = id;
	}
}
