package com.garladex.issmobile.alarm;

/**
 * One stored alarm: time in seconds, channel 0-based, and a readFlag of 0 while unread.
 */
public class AlarmRecord {
	public int id;
	public int channel;
	public int time;
	public int type;
	public int readFlag;
}
