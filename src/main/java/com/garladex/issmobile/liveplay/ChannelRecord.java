/*
 * Holds one stored favorite channel: its record id, device id, channel number, name, description
 * and checked number. The no-argument constructor gives record id -1 and empty strings, while the
 * five-argument one leaves description null. matchesChannel treats two records as the same channel
 * when device and channel agree, whatever their ids or numbers, and FavoriteGroup uses it to drop
 * duplicates.
 */
package com.garladex.issmobile.liveplay;

public class ChannelRecord {
    private int recordId;
    private int deviceId;
    private int channelNo;
    private String name;
    private String description;
    private int checkedNumber;

    public ChannelRecord() {
        this.recordId = -1;
        this.deviceId = 0;
        this.channelNo = 0;
        this.name = "";
        this.description = "";
        this.checkedNumber = 0;
    }

    public ChannelRecord(int recordId, int deviceId, int channel, String title, int checkedNumber) {
        this.recordId = recordId;
        this.deviceId = deviceId;
        this.channelNo = channel;
        this.name = title;
        this.checkedNumber = checkedNumber;
    }

    public int getRecordId() {
        return this.recordId;
    }

    public void setDeviceId(int devId) {
        this.deviceId = devId;
    }

    public boolean matchesChannel(ChannelRecord record) {
        return (this.deviceId == record.getDeviceId()) && (this.channelNo == record.getChannelNo());
    }

    public int getDeviceId() {
        return this.deviceId;
    }

    public void setChannelNo(int channelNo) {
        this.channelNo = channelNo;
    }

    public int getChannelNo() {
        return this.channelNo;
    }

    public void setCheckedNumber(int checkedNumber) {
        this.checkedNumber = checkedNumber;
    }

    public String getName() {
        return this.name;
    }

    public String getDescription() {
        return this.description;
    }

    public int getCheckedNumber() {
        return this.checkedNumber;
    }
}
