/*
 * Turns a start intent naming a saved cache file into a loaded AudioCacheMap on the IntentService
 * worker thread, and registers the map only when the load ran to the end without being cancelled.
 * onDestroy runs on the main thread and reaches the running load only through the task token.
 */
package com.mivorio.dev230101.app214462;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a cache map file on a worker thread, registers the map with AudioCacheService under the
 * file's name and announces the outcome through a local LOADED, FILE_NOT_FOUND, CANCELLED or
 * ERROR broadcast carrying the FILENAME and MERGE_AND_DELETE extras.
 */
public class AudioCacheLoader extends IntentService {

    private static final String ACTION_BROADCAST_LOADED = "com.mivorio.dev230101.app214462.AudioCacheLoader.broadcast.LOADED";
    private static final String ACTION_BROADCAST_FILE_NOT_FOUND = "com.mivorio.dev230101.app214462.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String ACTION_BROADCAST_CANCELLED = "com.mivorio.dev230101.app214462.AudioCacheLoader.broadcast.CANCELLED";
    private static final String ACTION_BROADCAST_ERROR = "com.mivorio.dev230101.app214462.AudioCacheLoader.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev230101.app214462.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev230101.app214462.extra.MERGE_AND_DELETE";

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Volatile because onDestroy reads it on the main thread while the worker sets and clears it;
     * IntentService handles one intent at a time, so it holds at most one token.
     */
    private volatile CancelToken task;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancelling the token lets a load still running stop early when the service is torn
        // down.
        CancelToken token = task;
        if (token != null) {
            token.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent gets no broadcast.
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        // An empty or missing name still gets an ERROR broadcast, which carries the name as given.
        if (filename == null || filename.length() == 0) {
            sendBroadcast(ACTION_BROADCAST_ERROR, filename, mergeAndDelete);
            return;
        }
        // With no delete callback, files the map trims go unreported until deleteCallback is set.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        CancelToken token = new SimpleCancelToken();
        task = token;
        try {
            map.load(this, filename, token);
            // A cancelled load leaves the new map empty, so it is not registered.
            if (token.isCancelled()) {
                sendBroadcast(ACTION_BROADCAST_CANCELLED, filename, mergeAndDelete);
            } else {
                AudioCacheService.registerCache(filename, map);
                sendBroadcast(ACTION_BROADCAST_LOADED, filename, mergeAndDelete);
            }
        } catch (FileNotFoundException e) {
            // Caught before IOException, its superclass, so a missing file gets its own broadcast;
            // malformed JSON arrives as an IOException and ends in ERROR.
            sendBroadcast(ACTION_BROADCAST_FILE_NOT_FOUND, filename, mergeAndDelete);
        } catch (IOException e) {
            e.printStackTrace();
            sendBroadcast(ACTION_BROADCAST_ERROR, filename, mergeAndDelete);
        } finally {
            // Cleared so that a later onDestroy does not cancel the token of a load that has
            // finished.
            task = null;
        }
    }

    private void sendBroadcast(String action, String filename, boolean mergeAndDelete) {
        Intent broadcast = new Intent();
        broadcast.setAction(action);
        // A receiver's intent filter must list the default category to match; mergeAndDelete is
        // only echoed back to the receiver.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        localBroadcastManager.sendBroadcast(broadcast);
    }
}
