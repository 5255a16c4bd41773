/*
 * Keeps a cache map from audio URLs to local files and hands the slow work to other services.
 * FileDownloader fetches files. AudioCacheSaver and AudioCacheLoader are started with a cache
 * filename and answer with SAVED or LOADED events. AudioCacheUpdater takes downloads tagged with a
 * cache file other than the current one. Requests come as start intents through onStartCommand or
 * as calls on a bound instance, and results return as local broadcasts to four inner receivers,
 * which update cacheMap and send AudioCache events of their own. Maps are shared through the
 * static cacheMaps registry keyed by cache filename, and a counter of open downloads holds a
 * foreground notification that, on reaching zero, saves the map if it changed since the last
 * confirmed save.
 */
package com.mivorio.dev230101.app214462;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AdBanner {

    /**
     * Runs on each item status change in a map it is attached to. Stamping lastChangeTime makes
     * hasChanged() true, so the next saveIfChanged writes the map. The change then goes out as a
     * STATUS_CHANGE broadcast carrying the enum name and the key, and on to listener when one is
     * set. It uses broadcastManager, which is only assigned in onCreate.
     */
    private AdBanner.StatusListener statusCallback = new AdBanner.StatusListener() {
        public void onStatusChanged(String filename, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev230101.app214462.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev230101.app214462.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev230101.app214462.extra.FILE", filename);
            broadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(filename, status);
            }
        }
    };

    /**
     * Registry of cache maps keyed by cache filename, static so it outlives any single service
     * instance. registerCache creates it lazily, so it stays null until the first registration,
     * and getCache treats null as having no map.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Receivers for the four helper services' broadcasts, registered in onCreate and unregistered
     * and nulled in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    LocalBroadcastManager broadcastManager;

    /**
     * Filename of the save started by startSaving and not yet answered. Saver events for any other
     * name are ignored, and a second save of this same name is skipped until the field is cleared.
     * It is empty after onCreate.
     */
    private String savingFilename;
    /**
     * Filename of the load started by loadCache and not yet answered; it blocks a repeat load of
     * the same name and filters stale loader events.
     */
    private String loadingFilename;
    /**
     * Name of the cache file whose map is cacheMap. It is sent with each download, so the
     * receivers can tell whether a result belongs to this cache. When it is empty, saveIfChanged
     * saves nothing.
     */
    String currentFilename = "";
    /**
     * A non-empty value is loaded as soon as the running save is answered, whether that save
     * succeeded, was cancelled or failed; loadCache clears it when it starts that file.
     */
    private String pendingLoadFilename = "";
    /**
     * Millisecond times compared by hasChanged. Example: a save starts at 100, a status changes at
     * 150 and SAVED arrives at 200. lastSaveTime becomes 100, which is below 150, so the map still
     * counts as changed.
     */
    private long lastSaveTime;
    private long savingStartTime;
    private long lastChangeTime;

    /**
     * Counts foreground-notification requests that have not yet been closed. Each startDownload
     * call adds one before any early return; decrementActiveDownloads runs from terminal download
     * or updater events, and from the returns of startDownload that hand nothing on.
     */
    private int activeDownloads;

    /**
     * URLs whose download is still open for this instance. The set is replaced by null whenever it
     * empties, so isPending can short-circuit.
     */
    private Set<String> pendingUrls;
    /**
     * Given to each map as its delete hook. Success becomes a DELETED broadcast; failure becomes
     * an ERROR broadcast with the key as FILE and a formatted message naming the path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        public void onDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Built during construction, before onCreate. deleteCallback is declared above this line, so
     * it is already set when this initializer runs; the status callback is attached only in
     * onCreate.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
    /**
     * Receives every status change after the STATUS_CHANGE broadcast has been sent; null means no
     * forwarding.
     */
    private StatusListener listener;

    /**
     * Capacity argument passed to each AudioCacheMap this class constructs.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Each call adds one to activeDownloads and must be balanced by one decrementActiveDownloads.
     * Because the notification id is fixed, later calls replace the notification on screen instead
     * of adding another.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Stores map under filename, or removes the entry when map is null; a null or empty filename
     * is ignored. Entries are replaced, not merged, so the last map registered for a name wins.
     */
    public static void registerCache(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Saves cacheMap under the given name, which may differ from currentFilename; startSaving also
     * registers the map under that name.
     */
    final void saveCurrent(String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * This setter and the others like it forward to the current map and do nothing once onDestroy
     * has cleared it.
     */
    public final void setItemProgress(String filename, int progress) {
        if (cacheMap != null) cacheMap.setProgress(filename, progress);
    }

    public final void setItemProgressStatus(String filename, int progress, CacheItem.Status status) {
        if (cacheMap != null) cacheMap.setProgressStatus(filename, progress, status);
    }

    public final void setItemStatus(String filename, CacheItem.Status status) {
        if (cacheMap != null) cacheMap.setStatus(filename, status);
    }

    final void broadcastDownloaded(String fromUrl, String toPath) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev230101.app214462.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev230101.app214462.extra.FROM_URI", fromUrl);
        i.putExtra("com.mivorio.dev230101.app214462.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(i);
    }

    public final void setItemPinned(String filename, boolean pinned) {
        if (cacheMap != null) cacheMap.setPinned(filename, pinned);
    }

    /**
     * Sends an ERROR broadcast with an empty FILE and no ERROR_MESSAGE extra, for failures with no
     * item or message to report.
     */
    final void broadcastError() {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev230101.app214462.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev230101.app214462.extra.FILE", "");
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastErrorMessage(String file, String message) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev230101.app214462.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev230101.app214462.extra.ERROR_MESSAGE", message);
        i.putExtra("com.mivorio.dev230101.app214462.extra.FILE", file);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastAlreadyInCache(String fromUrl, String toPath) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev230101.app214462.AudioCache.broadcast.ALREADY_IN_CACHE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev230101.app214462.extra.FROM_URI", fromUrl);
        i.putExtra("com.mivorio.dev230101.app214462.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Null-safe: returns false when nothing is pending (pendingUrls is null) or when url is null.
     */
    final boolean isPending(String url) {
        return (pendingUrls != null && url != null && pendingUrls.contains(url));
    }

    /**
     * Makes the map for filename current. With no registered map, a fresh empty map is registered
     * and a load is started; the previous map is not merged in. With a registered map, that map
     * takes over this service's callbacks, and when reset is true the outgoing map's entries are
     * merged into it first. Load results arrive later as broadcasts that are matched against
     * currentFilename, which is set at the end.
     */
    final void selectCache(final String filename, boolean reset) {
        AudioCacheMap map = getCache(filename);
        if (map == null) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
            cacheMap.statusCallback = statusCallback;
            registerCache(filename, cacheMap);
            loadCache(filename);
        } else {
            map.deleteCallback = deleteCallback;
            map.statusCallback = statusCallback;
            // The identity check keeps a map from merging into itself.
            if (reset && cacheMap != null && map != cacheMap) {
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }
        currentFilename = filename;
    }

    /**
     * Returns true when the URL is already pending, already cached on disk, or handed to
     * FileDownloader. Returns false when there is no map, the URL is empty, or the network is
     * down. The foreground notification and its counter increment happen before those checks,
     * except on the pending-URL shortcut, and are undone when nothing is handed to FileDownloader.
     */
    public final boolean startDownload(final String fromUrl, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent) {
        // A URL that is already in flight is not counted a second time, which keeps the
        // notification counter balanced.
        if (isPending(fromUrl)) {
            return true;
        }

        // Clears the content text only; progress set by earlier PROGRESS events stays on the
        // shared builder.
        showForegroundNotification(getNotificationBuilder().setContentText("").build());

        if (cacheMap != null && fromUrl != null && fromUrl.length() > 0) {
            // A cached entry whose file is gone from disk falls through and is downloaded again to
            // a new path.
            if (!overwrite && cacheMap.isCached(fromUrl)) {
                String path = cacheMap.getPath(fromUrl);
                if (new File(path).exists()) {
                    cacheMap.setStatus(fromUrl, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUrl, path);
                    decrementActiveDownloads();
                    return true;
                }
            }

            // The entry is queued and given a fresh path before the download service starts, so
            // the map already names the target file.
            if (NetworkChecker.isConnected()) {
                cacheMap.setStatus(fromUrl, CacheItem.Status.QUEUED);

                new File(cacheMap.getDirectory()).mkdirs();
                final String toPath = cacheMap.newPath(fromUrl);
                cacheMap.setPath(fromUrl, toPath);

                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.mivorio.dev230101.app214462.extra.FROM_URI", fromUrl);
                downloadIntent.putExtra("com.mivorio.dev230101.app214462.extra.TO_PATH", cacheMap.getPath(fromUrl));
                downloadIntent.putExtra("com.mivorio.dev230101.app214462.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.mivorio.dev230101.app214462.extra.AUTOPLAY", autoplay);
                // Tags the download with the current cache file. The receiver compares this tag
                // with currentFilename when results arrive, because the selected cache may change
                // in the meantime.
                downloadIntent.putExtra("com.mivorio.dev230101.app214462.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloadIntent.putExtra("com.mivorio.dev230101.app214462.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.mivorio.dev230101.app214462.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                downloadIntent.putExtra("com.mivorio.dev230101.app214462.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                // The downloader is told to reject text/html responses.
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.mivorio.dev230101.app214462.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(downloadIntent);
                // Added after startService. The downloader's broadcasts are delivered later on the
                // main thread, so the URL is pending before any result is handled.
                addPendingUrl(fromUrl);
                return true;
            }
        }
        // No map, an empty URL or no network: the count taken above is undone.
        decrementActiveDownloads();
        return false;
    }

    /**
     * Dropping the set when it empties keeps null as the single state for nothing pending.
     */
    private void removePendingUrl(final String url) {
        if (pendingUrls != null) {
            pendingUrls.remove(url);
            if (pendingUrls.isEmpty()) {
                pendingUrls = null;
            }
        }
    }

    /**
     * Clamping at zero absorbs extra decrements. Example: two downloads raise the count to 2. The
     * first DOWNLOADED leaves 1, and the notification stays. The second reaches 0, starts a save
     * if the map changed, and removes the notification.
     */
    private void decrementActiveDownloads() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    public final String getCachePath() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    /**
     * A repeat request for the file already loading is dropped; the loader receiver clears
     * loadingFilename when that load is answered. Null or empty names are ignored.
     */
    final void loadCache(final String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            final Intent i = new Intent(this, AudioCacheLoader.class);
            i.putExtra("com.mivorio.dev230101.app214462.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(i);
            if (filename.equals(pendingLoadFilename)) {
                pendingLoadFilename = "";
            }
        }
    }

    final void broadcastDeleted(String fromUrl, String toPath) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev230101.app214462.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev230101.app214462.extra.FROM_URI", fromUrl);
        i.putExtra("com.mivorio.dev230101.app214462.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Records in private preferences, under the key notfound_ followed by the name, that filename
     * was not found; apply() writes the change asynchronously. Null or empty names are ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * filename must not be null, because length() is called on it; an empty name is reported as
     * not marked.
     */
    static boolean isMarkedNotFound(Context context, String filename) {
        boolean notFound = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return notFound;
    }

    final void broadcastLoaded(String filename) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev230101.app214462.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev230101.app214462.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Used for cancelled saves and cancelled loads alike.
     */
    final void broadcastCancelled(String filename) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev230101.app214462.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev230101.app214462.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(i);
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Each bind gets a new LocalBinder wrapping this instance.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must come first, because every broadcast and every receiver registration below uses
        // broadcastManager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // From Android O, notifications need a channel whose id matches the one in
        // getNotificationBuilder. This channel has low importance, no badge, lights or vibration,
        // and is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the shared EMPTY map, so the status callback set next is not
        // attached to EMPTY.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
        }
        cacheMap.statusCallback = statusCallback;

        // Each receiver is registered only while its field is null, so an active registration is
        // not repeated.
        if (downloaderReceiver == null) {
            // Covers the downloader's five events, which FileDownloaderReceiver handles.
            final IntentFilter downloadFileFilter = new IntentFilter("com.mivorio.dev230101.app214462.FileDownloader.broadcast.DOWNLOADED");
            downloadFileFilter.addAction("com.mivorio.dev230101.app214462.FileDownloader.broadcast.DOWNLOADING");
            downloadFileFilter.addAction("com.mivorio.dev230101.app214462.FileDownloader.broadcast.PROGRESS");
            downloadFileFilter.addAction("com.mivorio.dev230101.app214462.FileDownloader.broadcast.CANCELLED");
            downloadFileFilter.addAction("com.mivorio.dev230101.app214462.FileDownloader.broadcast.ERROR");
            downloadFileFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloadFileFilter);
            }
        }

        if (saverReceiver == null) {
            final IntentFilter saveFileFilter = new IntentFilter("com.mivorio.dev230101.app214462.AudioCacheSaver.broadcast.SAVED");
            saveFileFilter.addAction("com.mivorio.dev230101.app214462.AudioCacheSaver.broadcast.CANCELLED");
            saveFileFilter.addAction("com.mivorio.dev230101.app214462.AudioCacheSaver.broadcast.ERROR");
            saveFileFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saveFileFilter);
                // Starting the guard at empty means no save is in progress; the loader guard below
                // is set the same way.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            final IntentFilter loadFileFilter = new IntentFilter("com.mivorio.dev230101.app214462.AudioCacheLoader.broadcast.LOADED");
            loadFileFilter.addAction("com.mivorio.dev230101.app214462.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loadFileFilter.addAction("com.mivorio.dev230101.app214462.AudioCacheLoader.broadcast.CANCELLED");
            loadFileFilter.addAction("com.mivorio.dev230101.app214462.AudioCacheLoader.broadcast.ERROR");
            loadFileFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loadFileFilter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            final IntentFilter updateFileFilter = new IntentFilter("com.mivorio.dev230101.app214462.AudioCacheUpdater.broadcast.SAVED");
            updateFileFilter.addAction("com.mivorio.dev230101.app214462.AudioCacheUpdater.broadcast.CANCELLED");
            updateFileFilter.addAction("com.mivorio.dev230101.app214462.AudioCacheUpdater.broadcast.ERROR");
            updateFileFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updateFileFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs while cacheMap is still set, so startSaving has a map to save. The saver receiver
        // is already unregistered, so this instance gets no SAVED answer for this save.
        saveIfChanged();

        // The map can stay in the static registry after this service ends, so its callbacks into
        // this instance are removed.
        if (cacheMap != null) {
            cacheMap.statusCallback = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Saves under currentFilename; startSaving ignores an empty name.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSaving(currentFilename, cacheMap);
        }
    }

    // true when the cache changed after the last successful save
    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Each start intent must carry an action. START and SET_ITEM only make sure the service is
        // running.
        final String action = intent.getAction();
        if (action.equals("com.mivorio.dev230101.app214462.AudioCache.action.START")) {
        } else if (action.equals("com.mivorio.dev230101.app214462.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev230101.app214462.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current cache file.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED, the save is skipped when nothing changed since the last
            // confirmed save; without it, a save is requested whatever the state.
            if (!intent.getBooleanExtra("com.mivorio.dev230101.app214462.extra.ONLY_IF_CHANGED", false) || hasChanged()) {
                saveCurrent(filename);
            }
        } else if (action.equals("com.mivorio.dev230101.app214462.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev230101.app214462.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            loadCache(filename);
        } else if (action.equals("com.mivorio.dev230101.app214462.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.mivorio.dev230101.app214462.AudioCache.action.DOWNLOAD")) {
            // Missing OVERWRITE and AUTOPLAY extras read as false, and AUTOPLAY_INTENT may be
            // null.
            startDownload(intent.getStringExtra("com.mivorio.dev230101.app214462.extra.FROM_URI"),
                    intent.getBooleanExtra("com.mivorio.dev230101.app214462.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.mivorio.dev230101.app214462.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.mivorio.dev230101.app214462.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.mivorio.dev230101.app214462.AudioCache.action.DELETE")) {
            deleteCacheItem(intent.getStringExtra("com.mivorio.dev230101.app214462.extra.FROM_URI"));
        }
        // The system is not asked to recreate the service after killing it.
        return android.app.Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Built once and reused, so each notification starts from whatever the last update left on the
     * builder, such as content text and progress.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true once a cached item with a non-empty path is found, even though the file
     * deletion itself finishes later and asynchronously. If the file is already gone, the item is
     * simply unpinned and reset to READY, with no DELETED broadcast.
     */
    public final boolean deleteCacheItem(final String filename) {
        if (cacheMap != null && filename != null && filename.length() > 0
                && cacheMap.isCached(filename)) {
            final String path = cacheMap.getPath(filename);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    // The task deletes the file in the background; its callback uses cacheMap as
                    // it is when the deletion finishes.
                    new FileDeleteTask(new FileDeleteTask.Callback() {
                        public void onDeleted(boolean success) {
                            if (success) {
                                cacheMap.setPinned(filename, false);
                                cacheMap.setStatus(filename, CacheItem.Status.READY);
                                broadcastDeleted(filename, path);
                            } else {
                                broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                } else {
                    cacheMap.setPinned(filename, false);
                    cacheMap.setStatus(filename, CacheItem.Status.READY);
                }
            }
            // Also reached for a cached item with a null or empty path, which is left unchanged.
            return true;
        }
        return false;
    }

    /**
     * Does nothing for an empty name, a null map, or a name whose save is still open. Starting a
     * different file replaces savingFilename, so the answer to the earlier save is then ignored.
     * The map is registered under the name first, because the saver receives only the filename.
     */
    private void startSaving(final String filename, final AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (map != null && !filename.equals(savingFilename)) {
                Intent i = new Intent(this, AudioCacheSaver.class);
                registerCache(filename, map);
                i.putExtra("com.mivorio.dev230101.app214462.extra.FILENAME", filename);
                savingFilename = filename;
                // The start time, not the finish time, becomes lastSaveTime on success.
                savingStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, i);
            }
        }
    }

    /**
     * Starts a download with no overwrite and no autoplay.
     */
    public final boolean queueDownload(final String url) {
        return startDownload(url, false, false, null);
    }

    /**
     * CacheItem.empty() is returned when there is no map.
     */
    public final CacheItem getItem(final String filename) {
        if (cacheMap != null) {
            return cacheMap.getItem(filename);
        } else {
            return CacheItem.empty();
        }
    }

    public final boolean isItemLoaded(final String filename) {
        if (cacheMap != null) {
            return cacheMap.isLoaded(filename);
        }
        return false;
    }

    /**
     * Returns null for an empty name, a registry not yet created, or a name that is not
     * registered.
     */
    public final static AudioCacheMap getCache(final String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Merges the current map into the registered map of another cache file and then retires that
     * file. Example: the current file is a, and b loads with MERGE_AND_DELETE. b's map takes a's
     * entries, becomes cacheMap and is registered as a. b's file is then deleted in the
     * background, notfound_b is recorded, and b is unregistered. Returns false, changing nothing,
     * for an empty name, the current name, or a name with no registered map.
     */
    private boolean mergeAndDelete(final String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
            AudioCacheMap fileMap = getCache(filename);
            if (fileMap != null) {
                if (fileMap != null) {
                    fileMap.deleteCallback = deleteCallback;
                    fileMap.statusCallback = statusCallback;
                    if (fileMap != cacheMap && cacheMap != null) {
                        fileMap.mergeFrom(cacheMap);
                    }
                    cacheMap = fileMap;
                    registerCache(currentFilename, cacheMap);
                }
                // getFileStreamPath resolves the name inside the app's private files directory.
                File file = getFileStreamPath(filename);
                final String path = file.getAbsolutePath();
                if (file.exists()) {
                    new FileDeleteTask(new FileDeleteTask.Callback() {
                        public void onDeleted(boolean success) {
                            if (!success) {
                                broadcastErrorMessage(path, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                }
                // The file is marked and unregistered whether or not the background deletion later
                // succeeds.
                markNotFound(this, filename);
                registerCache(filename, null);
                return true;
            }
        }
        return false;
    }

    public final boolean hasCachedFile(final String url) {
        if (cacheMap != null) {
            return cacheMap.isCached(url);
        }
        return false;
    }

    public final String getFilePath(final String url) {
        if (cacheMap != null) {
            return cacheMap.getPath(url);
        }
        return "";
    }

    public final String getFileName(final String url) {
        if (cacheMap != null) {
            return cacheMap.getName(url);
        }
        return "";
    }

    /**
     * Returns the text after the last slash, or after the last backslash only when the path has no
     * slash. Examples: dir/a.mp3 gives a.mp3, a backslash-separated path gives its last segment, a
     * name with neither separator comes back whole, and null gives an empty string.
     */
    private static String baseName(String path) {
        if (path == null) {
            return "";
        }
        int n = path.lastIndexOf('/');
        if (n < 0) {
            n = path.lastIndexOf('\\');
        }
        if (n >= 0) {
            return path.substring(n + 1);
        } else {
            return path;
        }
    }

    /**
     * Created on demand, because removePendingUrl replaces an empty set with null.
     */
    private void addPendingUrl(String url) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(url);
    }

    /**
     * Handles results from FileDownloader. An event is applied to cacheMap when it is tagged with
     * the current cache file, or when the current map already holds the URL. cacheMap is non-null
     * here because onDestroy unregisters this receiver before it clears the map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final String audioCacheFilename = intent.getStringExtra("com.mivorio.dev230101.app214462.extra.AUDIO_CACHE_FILENAME");
            // true when the download belongs to the currently selected cache
            final boolean isCurrentCache = audioCacheFilename != null && audioCacheFilename.equals(currentFilename);
            if ("com.mivorio.dev230101.app214462.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUrl = intent.getStringExtra("com.mivorio.dev230101.app214462.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (isCurrentCache || cacheMap.isLoaded(fromUrl)) {
                        final String toPath = intent.getStringExtra("com.mivorio.dev230101.app214462.extra.TO_PATH");
                        cacheMap.setStatus(fromUrl, CacheItem.Status.DOWNLOADING);
                        // Marks the URL as pending, so isPending reports it while the download
                        // runs.
                        addPendingUrl(fromUrl);
                        Intent i = new Intent();
                        i.setAction("com.mivorio.dev230101.app214462.AudioCache.broadcast.DOWNLOADING");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.mivorio.dev230101.app214462.extra.FROM_URI", fromUrl);
                        i.putExtra("com.mivorio.dev230101.app214462.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(i);
                    }
                }
            } else if ("com.mivorio.dev230101.app214462.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.mivorio.dev230101.app214462.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (isCurrentCache || cacheMap.isLoaded(fromUrl)) {
                        final String toPath = intent.getStringExtra("com.mivorio.dev230101.app214462.extra.TO_PATH");
                        // A finished download is pinned and marked DOWNLOADED; an autoplay
                        // PendingIntent that was cancelled is skipped.
                        cacheMap.setPinned(fromUrl, true);
                        cacheMap.setStatus(fromUrl, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.mivorio.dev230101.app214462.extra.AUTOPLAY", false)) {
                            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev230101.app214462.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // continue
                                }
                            }
                        }
                        // Read before removePendingUrl runs, because removing the URL would make
                        // isPending false.
                        boolean removePending = isCurrentCache || isPending(fromUrl);
                        removePendingUrl(fromUrl);
                        broadcastDownloaded(fromUrl, toPath);
                        if (removePending) {
                            decrementActiveDownloads();
                        }
                    }
                    // A download tagged with another cache file may already have updated the
                    // current map above; in that case the URL is no longer pending, and the
                    // updater's SAVED answer only broadcasts DOWNLOADED again. If the current map
                    // did not hold the URL, the URL that startDownload left pending is still
                    // there, and the updater's answer closes it.
                    if (!isCurrentCache) {
                        // the download belongs to another cache file: let the updater store it there
                        final String toPath = intent.getStringExtra("com.mivorio.dev230101.app214462.extra.TO_PATH");
                        if (!(audioCacheFilename == null || audioCacheFilename.isEmpty())
                                && !(fromUrl == null || fromUrl.isEmpty())
                                && !(toPath == null || toPath.isEmpty())) {
                            // Carries the original extras, including AUTOPLAY and AUTOPLAY_INTENT,
                            // plus KEY, PATH and the target cache filename.
                            final Intent i = new Intent("com.mivorio.dev230101.app214462.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);

                            if (intent != null) {
                                i.putExtras(intent.getExtras());
                            }
                            i.putExtra("com.mivorio.dev230101.app214462.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            i.putExtra("com.mivorio.dev230101.app214462.extra.KEY", fromUrl);
                            i.putExtra("com.mivorio.dev230101.app214462.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, i);
                        }
                    }
                }
            } else if ("com.mivorio.dev230101.app214462.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUrl = intent.getStringExtra("com.mivorio.dev230101.app214462.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (isCurrentCache || cacheMap.isLoaded(fromUrl)) {
                        long progressBytes = intent.getLongExtra("com.mivorio.dev230101.app214462.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev230101.app214462.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.mivorio.dev230101.app214462.extra.TO_PATH");
                        // The notification shows the file name without its directories.
                        String text = toPath != null ? baseName(toPath) : "";
                        // The byte counts are cast to int for the progress bar, so counts above
                        // Integer.MAX_VALUE do not fit; missing extras read as 0.
                        final Notification notification = getNotificationBuilder()
                                .setContentText(text)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Uses the same id as startForeground, so this updates the foreground
                        // notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.mivorio.dev230101.app214462.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.mivorio.dev230101.app214462.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (isCurrentCache || cacheMap.isLoaded(fromUrl)) {
                        cacheMap.setStatus(fromUrl, CacheItem.Status.CANCELLED);
                        // The counter is closed only for downloads tagged with the current cache
                        // or still tracked as pending.
                        if (isCurrentCache || isPending(fromUrl)) {
                            removePendingUrl(fromUrl);
                            decrementActiveDownloads();
                        }
                    }
                }
            } else if ("com.mivorio.dev230101.app214462.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUrl = intent.getStringExtra("com.mivorio.dev230101.app214462.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (isCurrentCache || cacheMap.isLoaded(fromUrl)) {
                        cacheMap.setStatus(fromUrl, CacheItem.Status.ERROR);
                        // With a message, the error names the URL as FILE; without one, a bare
                        // ERROR broadcast is sent.
                        String message = intent.getStringExtra("com.mivorio.dev230101.app214462.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            broadcastErrorMessage(fromUrl, message);
                        } else {
                            broadcastError();
                        }
                        if (isCurrentCache || isPending(fromUrl)) {
                            removePendingUrl(fromUrl);
                            decrementActiveDownloads();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles answers from AudioCacheUpdater, keyed by the KEY extra. Any answer for a pending URL
     * removes it and closes one count; cancellations and errors broadcast nothing.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev230101.app214462.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.mivorio.dev230101.app214462.extra.KEY");
                if (fromUrl != null && fromUrl.length() > 0) {
                    String toPath =intent.getStringExtra("com.mivorio.dev230101.app214462.extra.PATH");
                    // The autoplay extras are read from the updater's answer, not from the
                    // original download event.
                    if (intent.getBooleanExtra("com.mivorio.dev230101.app214462.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev230101.app214462.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // continue
                            }
                        }
                    }
                    // DOWNLOADED is broadcast in both branches; only a pending URL also closes a
                    // count.
                    if (isPending(fromUrl)) {
                        removePendingUrl(fromUrl);
                        broadcastDownloaded(fromUrl, toPath);
                        decrementActiveDownloads();
                    } else {
                        broadcastDownloaded(fromUrl, toPath);
                    }
                }
            } else if ("com.mivorio.dev230101.app214462.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.mivorio.dev230101.app214462.extra.KEY");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (isPending(fromUrl)) {
                        removePendingUrl(fromUrl);
                        decrementActiveDownloads();
                    }
                }
            } else if ("com.mivorio.dev230101.app214462.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUrl = intent.getStringExtra("com.mivorio.dev230101.app214462.extra.KEY");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (isPending(fromUrl)) {
                        removePendingUrl(fromUrl);
                        decrementActiveDownloads();
                    }
                }
            }
        }
    }

    /**
     * Handles answers from AudioCacheSaver, each acted on only if it names the save in progress.
     * Every such answer clears savingFilename and then starts any deferred load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev230101.app214462.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev230101.app214462.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Only a confirmed save advances lastSaveTime, to the time the save started,
                    // so edits made while it ran still count. A cancelled or failed save leaves
                    // hasChanged() true.
                    lastSaveTime = savingStartTime;
                    Intent i = new Intent();
                    i.setAction("com.mivorio.dev230101.app214462.AudioCache.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.mivorio.dev230101.app214462.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(i);
                    // Cleared so the same file can be saved again.
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.mivorio.dev230101.app214462.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev230101.app214462.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.mivorio.dev230101.app214462.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev230101.app214462.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // The failure is broadcast without a filename.
                    broadcastError();
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * A loaded file with MERGE_AND_DELETE set is folded into the current map. Otherwise, the
     * loaded file becomes current only when its name still equals currentFilename, so loads that
     * have since been superseded are dropped; a load of another file only clears loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev230101.app214462.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev230101.app214462.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.mivorio.dev230101.app214462.extra.MERGE_AND_DELETE", false)) {
                        // Only a successful merge counts as a change and is broadcast as LOADED.
                        if (mergeAndDelete(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // selectCache runs while loadingFilename still names this file. If no map
                        // was registered, its loadCache call is therefore skipped as a repeat
                        // instead of starting the load again. With reset set, the outgoing map is
                        // merged into the loaded one.
                        selectCache(filename, true);
                        if (filename.equals(pendingLoadFilename)) {
                            pendingLoadFilename = "";
                        }
                        // Stamped so the merged map is saved later.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    } else if (filename.equals(loadingFilename)) {
                        // The loader has registered the map of a file that is not current.
                        loadingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev230101.app214462.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev230101.app214462.extra.FILENAME");
                // Cancellations for any file other than the one loading are ignored.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.mivorio.dev230101.app214462.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev230101.app214462.extra.FILENAME");
                // For a merge-and-delete load, a missing file is only recorded in preferences, and
                // no error is broadcast.
                if (intent.getBooleanExtra("com.mivorio.dev230101.app214462.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.mivorio.dev230101.app214462.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev230101.app214462.extra.FILENAME");
                // Errors from merge-and-delete loads are not reported.
                if (!intent.getBooleanExtra("com.mivorio.dev230101.app214462.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }
}
