package com.garladex.issmobile.logsearch;

/**
 * One log record; fields follow offsets 0..5 of each 23-int record in order.
 */
public class SearchResult {
    /**
     * Epoch seconds, compared against the filter's start and end times.
     */
    public int time;
    public int recorderType;
    public int id;
    public int flags;
    public int size;
    public int duration;
    public String address;
    public String description;

    public SearchResult(int time, int recorderType, int id, int flags, int size, int duration, String address,
            String description) {
        this.time = time;
        this.recorderType = recorderType;
        this.id = id;
        this.flags = flags;
        this.size = size;
        this.duration = duration;
        this.address = address;
        this.description = description;
    }
}
