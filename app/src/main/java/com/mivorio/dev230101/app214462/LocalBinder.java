package com.mivorio.dev230101.app214462;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients in the same process; it holds its service weakly, so a client that
 * keeps the binder does not keep a destroyed service alive.
 */
public class LocalBinder<T> extends Binder {
    /**
     * get() returns null once the service has been collected, so check it before use.
     */
    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
