/*
 * Holds one decoded log record: the record's first six ints in order, with time in Unix seconds,
 * plus the dotted address string and the 64-byte description text.
 */
package com.garladex.issmobile.logsearch;

public class SearchResult {
    public int time;
    public int logType;
    public int id;
    public int channel;
    public int size;
    public int alarmType;
    public String address;
    public String description;

    public SearchResult(int time, int logType, int id, int channel, int size, int alarmType, String address,
            String description) {
        this.time = time;
        this.logType = logType;
        this.id = id;
        this.channel = channel;
        this.size = size;
        this.alarmType = alarmType;
        this.address = address;
        this.description = description;
    }
}
