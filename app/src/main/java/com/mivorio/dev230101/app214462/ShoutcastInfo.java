package com.mivorio.dev230101.app214462;

/**
 * The status line of a SHOUTcast server (its 7.html page). The screen tells "no info" by identity
 * with {@link #empty()}.
 */
public class ShoutcastInfo {
    /**
     * The one "no info" instance. A newly built all-zero instance is not taken as empty.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    public final int serverStatus, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
    private final String streamTitle;

    public ShoutcastInfo(int serverStatus, int currentListeners, int uniqueListeners, int peakListeners,
                         int maxListeners, int bitrate, String streamTitle) {
        this.serverStatus = serverStatus;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        // Never null, so callers can use the title without a check.
        this.streamTitle = streamTitle != null ? streamTitle : "";
    }

    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    public String getStreamTitle() {
        return streamTitle;
    }
}
