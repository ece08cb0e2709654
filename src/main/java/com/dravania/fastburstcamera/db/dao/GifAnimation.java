/*
 * Holds one gif table row as BurstDatabaseHelper reads it: id, timestamp, file path and thumbnail
 * bytes, all set once by the constructor and then only read. getThumb returns the stored array
 * itself.
 */
package com.dravania.fastburstcamera.db.dao;

public class GifAnimation {
    private long id;
    private long timestamp;

    public GifAnimation(long id, long timestamp, String path, byte[] thumb) {
        this.id = id;
        this.timestamp = timestamp;
        this.path = path;
        this.thumb = thumb;
    }

    private String path;
    private byte[] thumb;

    public long getTimestamp() {
        return timestamp;
    }

    public long getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    public byte[] getThumb() {
        return thumb;
    }
}
