/*
 * A ChannelItem for favorite groups whose getName returns the title given here, while
 * getDeviceName returns the channel name held by ChannelItem.
 */
package com.garladex.issmobile.liveplay;

public class FavoriteChannelEntry extends ChannelItem {
	private int index;
	private String name;

	public FavoriteChannelEntry(int index, int deviceId, int deviceType,
                                int channelNo, String channelName, String title, int checkedNumber) {
		super(deviceId, deviceType, channelNo, channelName, checkedNumber);
		this.index = index;
		this.name = title;
	}

	public String getName() {
		return this.name;
	}

	public String getDeviceName() {
		return super.getName();
	}
}
