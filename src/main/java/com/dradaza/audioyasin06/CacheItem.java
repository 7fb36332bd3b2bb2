/*
 * Holds one download-cache entry's state, progress, file path and downloaded flag, plus a shared
 * empty entry for lookups that find nothing.
 */
package com.dradaza.audioyasin06;

/**
 * One entry of the download cache.
 */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    public CacheState state = CacheState.NONE;
    public int progress;
    public String path = "";
    public boolean downloaded;

    /** The one entry that stands for no entry. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
