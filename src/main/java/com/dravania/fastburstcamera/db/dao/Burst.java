/*
 * Holds one burst record: its id, timestamp, picture count, reference count and cached thumbnail
 * bytes. Only the picture count has a setter. getThumb returns the stored array itself, which may
 * be null or empty when no thumbnail is cached.
 */
package com.dravania.fastburstcamera.db.dao;

public class Burst
{
    long id;
    byte[] thumb;
    long timestamp;
    long pictures;
    long references;

    public long getId()
    {
        return id;
    }

    public Burst(long id, long ts, long pic, long refs, byte[] aThumb)
    {
        this.id = id;
        this.timestamp = ts;
        this.pictures = pic;
        this.references = refs;
        this.thumb=aThumb;
    }

    public void setPictures(long p)
    {
        pictures = p;
    }

    public long getNumberOfPictures()
    {
        return pictures;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    public long getReferences()
    {
        return references;
    }

    public byte[] getThumb() {
        return thumb;
    }
}
