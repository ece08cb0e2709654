/*
 * Holds one collage row as BurstDatabaseHelper reads it: id, timestamp, file path and thumbnail
 * bytes, all set once in the constructor and then only read. getThumb returns the stored array
 * itself.
 */
package com.dravania.fastburstcamera.db.dao;

public class Collage {
    private long id;
    private long timestamp;
    private String path;
    private byte[] thumb;


    public Collage(long id, long timestamp, String path, byte[] thumb) {
        this.id = id;
        this.timestamp = timestamp;
        this.path = path;
        this.thumb = thumb;
    }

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
