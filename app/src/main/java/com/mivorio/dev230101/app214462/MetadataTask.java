package com.mivorio.dev230101.app214462;

import android.media.MediaMetadataRetriever;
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

    /**
     * Each field is null when the clip lacks that tag; AudioShortInfo gets title, album, artist
     * and year in that order.
     */
    static AudioShortInfo readTags(MediaMetadataRetriever retriever) {
        return new AudioShortInfo(
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }
}
