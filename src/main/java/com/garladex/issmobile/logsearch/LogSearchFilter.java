package com.garladex.issmobile.logsearch;

/**
 * The log search conditions: the checked device's connection details, the log type (0 for all
 * types) and the time window in epoch seconds, plus the listing options reset with the results.
 */
public class LogSearchFilter {
    public int mode;
    public String title;
    public String deviceName;
    public int channelNo;
    public int pageSize;
    public int pageIndex;
    public String keyword;
    public String alarmName;
    public int sortOrder;

    public int regType;
    public String qrcodeId;
    public String address;
    public int port;
    public int streamPort;
    public String username;
    public String password;

    public int logType;
    public int startTime;
    public int endTime;
}
