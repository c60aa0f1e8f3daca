package com.garladex.issmobile.logsearch;

import android.content.res.Resources;

import com.garladex.issmobile.R;

/**
 * Names alarm and log types. Type 0 means all types, so the log type chooser lists codes 0 to
 * typeCount - 1. An unknown code is shown as its number.
 */
public class AlarmTypeFormatter {
    private final int TYPE_ALL = 0;
    private final int TYPE_MOTION = 1;
    private final int TYPE_IO_ALARM = 2;
    private final int TYPE_PIR_ALARM = 3;
    private final int TYPE_OVERLAY = 4;
    private final int TYPE_OPERATION = 5;

    public int typeCount = 6;
    private Resources resources;

    public AlarmTypeFormatter(Resources res) {
        this.resources = res;
    }

    public String getTypeName(int type) {
        switch (type) {
            case TYPE_ALL:
                return resources.getString(R.string.RecTypeAll);
            case TYPE_OPERATION:
                return resources.getString(R.string.LogTypeOperation);
            default:
                return formatAlarmType(type);
        }
    }

    /**
     * The type of a log entry, the code the chooser's index is matched against.
     */
    public String formatLogType(int type) {
        return getTypeName(type);
    }

    /**
     * The sub-type of a log entry: the kind of alarm it records.
     */
    public String formatAlarmType(int type) {
        switch (type) {
            case TYPE_MOTION:
                return resources.getString(R.string.RecTypeMotion);
            case TYPE_IO_ALARM:
                return resources.getString(R.string.RecTypeIOAlarm);
            case TYPE_PIR_ALARM:
                return resources.getString(R.string.RecTypePIRAlarm);
            case TYPE_OVERLAY:
                return resources.getString(R.string.RecTypeOverlay);
            default:
                return String.valueOf(type);
        }
    }
}
