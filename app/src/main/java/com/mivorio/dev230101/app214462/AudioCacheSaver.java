package com.mivorio.dev230101.app214462;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the cache map registered with AudioCacheService under the FILENAME extra to that file on
 * a worker thread, as a foreground service, and announces the outcome through a local SAVED,
 * CANCELLED or ERROR broadcast carrying FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    private static final String ACTION_BROADCAST_SAVED = "com.mivorio.dev230101.app214462.AudioCacheSaver.broadcast.SAVED";
    private static final String ACTION_BROADCAST_CANCELLED = "com.mivorio.dev230101.app214462.AudioCacheSaver.broadcast.CANCELLED";
    private static final String ACTION_BROADCAST_ERROR = "com.mivorio.dev230101.app214462.AudioCacheSaver.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev230101.app214462.extra.FILENAME";

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Volatile because onDestroy runs on the main thread while onHandleIntent runs on the worker.
     */
    private volatile CancelToken task;
    /**
     * Pairs stopForeground with a startForeground that actually ran.
     */
    private boolean foregroundStarted;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // The notification channel is made here, before any onStartCommand calls
        // startSavingForeground.
        AudioCacheUpdater.createChannel(this);
    }

    @Override
    public void onDestroy() {
        // Cancelling the token lets a save still running stop early when the service is torn
        // down.
        CancelToken token = task;
        if (token != null) {
            token.cancel();
        }
        if (foregroundStarted) {
            stopForeground(true);
            foregroundStarted = false;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // If no map is registered under the name, ERROR is sent and nothing is written.
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                sendBroadcast(ACTION_BROADCAST_ERROR, filename);
            } else {
                CancelToken token = new SimpleCancelToken();
                task = token;
                try {
                    map.save(this, filename, token);
                    // save returns normally when cancelled. A cancel that lands after the file was
                    // written still reports CANCELLED.
                    sendBroadcast(token.isCancelled() ? ACTION_BROADCAST_CANCELLED : ACTION_BROADCAST_SAVED, filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    sendBroadcast(ACTION_BROADCAST_ERROR, filename);
                } finally {
                    task = null;
                }
            }
        }
        // Leaves foreground after each handled intent, whether it saved, failed or found no map.
        if (foregroundStarted) {
            stopForeground(true);
            foregroundStarted = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService: on Android O and later it must call startForeground
        // soon after the start.
        if (intent != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            foregroundStarted = true;
            AudioCacheUpdater.startSavingForeground(this);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void sendBroadcast(String action, String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }
}
