package com.mivorio.dev230101.app214462;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, distinct within the process so that they don't replace each
 * other.
 */
public class RequestCodes {
    private static final AtomicInteger nextCode = new AtomicInteger();

    public static int next() {
        // Starts at 1. The count starts again in each new process.
        return nextCode.incrementAndGet();
    }
}
