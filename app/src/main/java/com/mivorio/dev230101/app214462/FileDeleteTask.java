package com.mivorio.dev230101.app214462;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path in the background and reports on the main thread whether it
 * was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface Callback {
        void onDeleted(boolean success);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected final Boolean doInBackground(String... paths) {
        // No paths counts as failure. Otherwise every file must be deleted for success, and each
        // one is still tried after another fails.
        boolean success = paths.length > 0;
        for (String path : paths) {
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected final void onPostExecute(Boolean success) {
        callback.onDeleted(success);
    }
}
