/*
 * Holds the mutable state of one cache entry in public fields that callers write directly. A new
 * item starts with state NONE, an empty file name, size zero and not pinned.
 */
package com.lantavel.popularyoungthugbestsong;

/**
 * One entry of the audio download cache: its state, the name of its file in the cache directory,
 * the size or playback progress stored for it, and whether it is kept offline.
 */
public class CacheItem
{
    public enum CacheState
    {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public CacheState state    = CacheState.NONE;
    public String     fileName = "";
    /**
     * Size in bytes or stored playback progress, as set by setItemSize and setItemState.
     */
    public int        size;
    /**
     * True while the downloaded file is kept offline.
     */
    public boolean    pinned;

    /**
     * @return a new item with state NONE and no file
     */
    public static CacheItem empty()
    {
        // Each call returns a fresh instance, so callers may change the result without touching
        // any other item.
        return (new CacheItem());
    }
}
