/*
 * Lazily creates and holds the one DeviceInfo that device screens share, plus a modified marker.
 */
package com.garladex.issmobile.devicemanage;

import com.garladex.issmobile.DeviceInfo;

public class CurrentDevice {
	public static DeviceInfo device;
	public static int modified;

	public static DeviceInfo getDevice()
	{
		if (device == null)
		{
			device = new DeviceInfo();
		}
		return device;
	}
}
