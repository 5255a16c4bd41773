package com.mivorio.dev230101.app214462;

/**
 * Lets one thread ask a load or save running on another to stop.
 */
public interface CancelToken {
    /**
     * May be called from a thread other than the one doing the work.
     */
    void cancel();

    boolean isCancelled();
}
