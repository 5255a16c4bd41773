package com.mivorio.dev230101.app214462;

/**
 * An ad type in name only: it holds the StatusListener callback type that AudioCacheService and
 * AudioCacheMap use for cache item status changes.
 */
public interface AdBanner {

    /**
     * Receives the cache file name and its new status.
     */
    interface StatusListener {
        void onStatusChanged(String filename, CacheItem.Status status);
    }
}
