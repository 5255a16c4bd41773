package com.mivorio.dev230101.app214462;

import android.os.AsyncTask;

/**
 * The common type of the track-info tasks: each reads one clip's metadata in the background and
 * answers its callback from there. A cancelled task does not answer.
 */
public abstract class MetadataTask<P> extends AsyncTask<P, Void, Void> {
    protected final AudioService.MetadataCallback callback;

    protected MetadataTask(AudioService.MetadataCallback callback) {
        this.callback = callback;
    }
}
