package com.mivorio.dev230101.app214462;

public class SimpleCancelToken implements CancelToken {
    /**
     * Volatile so that a cancel from one thread is seen by another thread polling isCancelled. It
     * is never reset.
     */
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
