package com.mivorio.dev230101.app214462;

/**
 * What the playlist manager is doing or last did; its name travels in the STATUS extra.
 */
public enum LoadStatus {
    /**
     * Each operation has a running state, a done state, and error or cancelled ends.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
