/*
 * Holds one picture row: its id, file path, the id of the burst it belongs to and its timestamp.
 * BurstDatabaseHelper fills it from columns 0, 3, 2 and 1, in the constructor's order.
 */
package com.dravania.fastburstcamera.db.dao;

public class Picture {
    private long id;
    private long burstId;
    private long timestamp;
    private String path;

    public Picture(long id, String path, long burstId, long timestamp) {
        this.id = id;
        this.path = path;
        this.burstId = burstId;
        this.timestamp = timestamp;
    }

    public long getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    public long getBurstId() {
        return burstId;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
