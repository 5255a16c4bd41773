/*
 * Records a finished download in an audio cache map kept in a file, on the IntentService worker
 * thread, and reports the outcome with local broadcasts. onHandleIntent loads the map from the
 * named file, marks the key as cached and DOWNLOADED at the given path, saves the map back, then
 * sends a saved, error or cancelled broadcast. onStartCommand runs on the main thread before an
 * intent is queued. On Android O and later it puts the service in the foreground for each start
 * request, and for a CANCEL action it cancels the token held in the volatile task field and stops
 * the service. onDestroy and the end of onHandleIntent both cancel or stop foreground as needed.
 */
package com.mivorio.dev230101.app214462;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {

    /**
     * Accepted actions: SET_DOWNLOADED is handled on the worker thread, while CANCEL is acted on
     * in onStartCommand.
     */
    private static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev230101.app214462.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String ACTION_CANCEL = "com.mivorio.dev230101.app214462.AudioCacheUpdater.action.CANCEL";

    /**
     * Broadcast actions go through LocalBroadcastManager, so only receivers in this process get
     * them; each one carries the request's extras so a receiver can tell which key it concerns.
     */
    private static final String ACTION_BROADCAST_SAVED = "com.mivorio.dev230101.app214462.AudioCacheUpdater.broadcast.SAVED";
    private static final String ACTION_BROADCAST_ERROR = "com.mivorio.dev230101.app214462.AudioCacheUpdater.broadcast.ERROR";
    private static final String ACTION_BROADCAST_CANCELLED = "com.mivorio.dev230101.app214462.AudioCacheUpdater.broadcast.CANCELLED";

    /**
     * All three extras must be non-empty strings, otherwise SET_DOWNLOADED ends in an error
     * broadcast.
     */
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev230101.app214462.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.mivorio.dev230101.app214462.extra.KEY";
    private static final String EXTRA_PATH = "com.mivorio.dev230101.app214462.extra.PATH";

    /**
     * Shared by createChannel and startSavingForeground so the notification is posted on the
     * channel that was created.
     */
    private static String channelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Token for the load or save now running, or null when neither runs; volatile because the
     * worker thread writes it while onStartCommand and onDestroy read and cancel it on the main
     * thread.
     */
    private volatile CancelToken task;
    /**
     * Set only in onStartCommand on Android O and later, and cleared wherever foreground is
     * stopped.
     */
    private boolean foregroundStarted;

    /**
     * The name is used for the IntentService worker thread.
     */
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Copies the request's extras (filename, key, path) onto the broadcast; with a null intent or
     * no extras the broadcast carries none.
     */
    private void sendCancelledBroadcast(Intent intent) {
        Intent cancelledBroadcast = new Intent();
        cancelledBroadcast.setAction(ACTION_BROADCAST_CANCELLED);
        cancelledBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                cancelledBroadcast.putExtras(bundle);
            }
        }
        localBroadcastManager.sendBroadcast(cancelledBroadcast);
    }

    /**
     * Sent when an extra is missing, loading throws an IOException other than
     * FileNotFoundException, or saving fails.
     */
    private void sendErrorBroadcast(Intent intent) {
        Intent errorBroadcast = new Intent();
        errorBroadcast.setAction(ACTION_BROADCAST_ERROR);
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                errorBroadcast.putExtras(bundle);
            }
        }
        localBroadcastManager.sendBroadcast(errorBroadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set here because onCreate runs before any intent reaches onHandleIntent, which sends all
        // the broadcasts.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        createChannel(this);
    }

    /**
     * On Android O and later the channel must exist before onStartCommand posts the foreground
     * notification on it; low importance, no badge, lights or vibration keep the saving notice
     * quiet. AudioCacheSaver shares it.
     */
    static void createChannel(Service service) {
        NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(channelId, service.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * Posts the saving notice and puts the service in the foreground; AudioCacheSaver shares it.
     */
    static void startSavingForeground(Service service) {
        Notification notification = new NotificationCompat.Builder(service.getApplicationContext(), channelId)
                .setContentTitle(service.getString(R.string.audio_notification_saving))
                .setContentText("")
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(R.drawable.ic_save_white_24dp)
                .setShowWhen(false)
                .build();
        service.startForeground(notificationId, notification);
    }

    @Override
    public void onDestroy() {
        // Reads the volatile field once, so the check and the cancel act on the same token even if
        // the worker clears task meanwhile.
        CancelToken token = task;
        if (token != null) {
            token.cancel();
            task = null;
        }
        if (foregroundStarted) {
            stopForeground(true);
            foregroundStarted = false;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Labeled block: each SET_DOWNLOADED outcome sends one broadcast and breaks out, so the
        // foreground cleanup after it runs on every path.
        handling: {
            if (intent != null) {
                final String action = intent.getAction();
                if (ACTION_SET_DOWNLOADED.equals(action)) {
                    String downloadFile = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
                    if (downloadFile != null && downloadFile.length() > 0) {
                        String downloadKey = intent.getStringExtra(EXTRA_KEY);
                        if (downloadKey != null && downloadKey.length() > 0) {
                            String downloadPath = intent.getStringExtra(EXTRA_PATH);
                            if (downloadPath != null && downloadPath.length() > 0) {
                                AudioCacheMap audioCacheMap = new AudioCacheMap();
                                // Published in task before loading so a CANCEL handled in
                                // onStartCommand can reach this token.
                                CancelToken token = task = new SimpleCancelToken();
                                try {
                                    audioCacheMap.load(this, downloadFile, token);
                                    // The token may have been cancelled from onStartCommand or
                                    // onDestroy while loading; the change is then never saved.
                                    if (token.isCancelled()) {
                                        sendCancelledBroadcast(intent);
                                        task = null;
                                        break handling;
                                    }
                                    task = null;
                                } catch (FileNotFoundException fnfe) {
                                    // no existing cache file; continue with an empty map
                                } catch (IOException ioe) {
                                    ioe.printStackTrace();
                                    sendErrorBroadcast(intent);
                                    task = null;
                                    break handling;
                                }
                                // When no cache file existed these entries go into an empty map,
                                // which the save below then writes.
                                audioCacheMap.setPath(downloadKey, downloadPath);
                                audioCacheMap.setCached(downloadKey, true);
                                audioCacheMap.setStatus(downloadKey, CacheItem.Status.DOWNLOADED);
                                if (downloadFile != null && downloadFile.length() > 0) {
                                    // A fresh token is registered in task so a cancel during the
                                    // save reaches it.
                                    token = task = new SimpleCancelToken();
                                    try {
                                        audioCacheMap.save(this, downloadFile, token);
                                        if (token.isCancelled()) {
                                            sendCancelledBroadcast(intent);
                                            break handling;
                                        }
                                        task = null;
                                        Intent savedBroadcast = new Intent();
                                        savedBroadcast.setAction(ACTION_BROADCAST_SAVED);
                                        savedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                        if (intent != null) {
                                            Bundle bundle = intent.getExtras();
                                            if (bundle != null) {
                                                savedBroadcast.putExtras(bundle);
                                            }
                                        }
                                        localBroadcastManager.sendBroadcast(savedBroadcast);
                                        // Breaking here skips the error broadcast below.
                                        break handling;
                                    } catch (IOException ioe) {
                                        // A failed save falls through to the error broadcast.
                                        ioe.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                    // Reached when any extra is missing or empty, or when the save threw.
                    sendErrorBroadcast(intent);
                } else if (ACTION_CANCEL.equals(action)) {
                }
            }
        }
        if (foregroundStarted) {
            stopForeground(true);
            foregroundStarted = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Happens before the intent is queued, so the saving notice is up while the worker
            // runs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                foregroundStarted = true;
                startSavingForeground(this);
            }
            String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_CANCEL)) {
                    // Same single read of task as in onDestroy; if nothing is running, only the
                    // stop below takes effect.
                    CancelToken token = task;
                    if (token != null) {
                        token.cancel();
                    }
                    stopForeground(true);
                    foregroundStarted = false;
                    // stopSelf without a start id stops the service even if other start requests
                    // are still queued.
                    stopSelf();
                }
            }
        }
        // IntentService queues the intent, CANCEL included, for onHandleIntent and returns
        // START_NOT_STICKY unless intent redelivery was turned on.
        return super.onStartCommand(intent, flags, startId);
    }
}
