package com.mivorio.dev230101.app214462;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a file, or of a remote file when the uri is an http(s) url. A clip that can't
 * be read is answered with null info.
 */
public class FileMetadataTask extends MetadataTask<String> {

    public FileMetadataTask(AudioService.MetadataCallback callback) {
        super(callback);
    }

    @Override
    protected final Void doInBackground(String... params) {
        String uri = params[0];
        AudioShortInfo info = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                // The http form of setDataSource takes request headers; the empty map adds none.
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }

            info = readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (!isCancelled()) {
            callback.onGotAudioShortInfo(uri, info);
        }

        return null;
    }
}
