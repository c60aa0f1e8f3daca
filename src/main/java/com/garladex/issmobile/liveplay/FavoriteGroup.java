/*
 * A named favorite with its channel records; the id is -1 until the database assigns one through
 * setId. addChannel keeps one record per device and channel and returns true when the record is
 * present afterwards, whether newly added or already held, and false only for null. getChannels
 * returns the field's own Vector, not a copy.
 */
package com.garladex.issmobile.liveplay;

import java.util.Vector;

public class FavoriteGroup {
    private int id;
    private String name;
    private Vector<ChannelRecord> channels;

    public FavoriteGroup() {
        this.id = -1;
        this.name = "";
        this.channels = new Vector<>();
    }

    public FavoriteGroup(int id, String name) {
        this.id = id;
        this.name = name;
        this.channels = new Vector<>();
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean addChannel(ChannelRecord record) {
        boolean isContained = false;
        if (record != null) {
            for (ChannelRecord chl : this.channels) {
                if (chl.matchesChannel(record)) {
                    isContained = true;
                    break;
                }
            }
            if (!isContained) {
                this.channels.add(record);
                isContained = true;
            }
        }

        return isContained;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return this.id;
    }

    public Vector<ChannelRecord> getChannels() {
        return this.channels;
    }
}
