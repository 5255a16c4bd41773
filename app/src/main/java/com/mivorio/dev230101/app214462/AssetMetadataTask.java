package com.mivorio.dev230101.app214462;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled clip. A descriptor has no uri, so the callback gets null for it; a
 * clip that can't be read is answered with null info.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

    public AssetMetadataTask(AudioService.MetadataCallback callback) {
        super(callback);
    }

    @Override
    protected final Void doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params[0];
        AudioShortInfo info = null;
        // The retriever is released and the descriptor closed in finally, so both are freed even
        // when setDataSource or readTags throws.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            info = readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // A cancelled task sends no callback. A failed read still calls back, with null info.
        if (!isCancelled()) {
            callback.onGotAudioShortInfo(null, info);
        }

        return null;
    }
}
