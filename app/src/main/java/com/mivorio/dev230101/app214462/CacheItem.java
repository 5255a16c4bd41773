package com.mivorio.dev230101.app214462;

/**
 * One entry of an AudioCacheMap: the state of a cached (or to be cached) audio file, keyed by its
 * url, which filename holds.
 */
public class CacheItem {

    public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    public String filename;
    public String path = "";
    public Status status = Status.NONE;
    public boolean pinned;
    public boolean cached;
    public int progress;

    public CacheItem(String filename) {
        this.filename = filename;
    }

    /**
     * Each call returns a new item, so a caller can change it without affecting other empty items.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
