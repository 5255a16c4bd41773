/*
 * Runs playlist loading, expanding and saving as queued intents on the service's worker thread,
 * one at a time, and reports each outcome by local broadcast. A LOAD intent reads a playlist file
 * through Playlist.Loader, checks its age and stores the result in the shared static current
 * playlist. An EXPAND intent rebuilds that playlist with tracks from four string-array resources
 * and can then save it, and a SAVE intent writes the current playlist. Each action records a
 * LoadStatus both in a field and in private shared preferences, which the static helpers read so
 * other components can ask what the service is doing. A CANCEL intent takes effect as soon as it
 * arrives, by raising a flag and cancelling the live loader and expander.
 */
package com.mivorio.dev230101.app214462;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio20791_PlaylistManager extends IntentService {

    /**
     * Preference file holding the single STATUS key, so readers in other components see the latest
     * status.
     */
    private static final String PREFS_NAME = "com.mivorio.dev230101.app214462.Audio20791.PlaylistManager";
    /**
     * Actions for incoming intents and outgoing broadcasts are this prefix plus "action." or
     * "broadcast." and a name.
     */
    private static final String PREFIX = "com.mivorio.dev230101.app214462.Audio20791.PlaylistManager.";
    // Extras use a shorter prefix than actions and broadcasts
    private static final String EXTRA_PREFIX = "com.mivorio.dev230101.app214462.PlaylistManager.extra.";

    private LocalBroadcastManager broadcastManager;

    /**
     * Static so it outlives one service instance and can be read or replaced through the static
     * accessors; LOAD and EXPAND results overwrite it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy, on the
     * main thread, read them to cancel running work.
     */
    private volatile Playlist.Loader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * Set only from onStartCommand and never cleared in this class.
     */
    private volatile boolean cancelled;

    public Audio20791_PlaylistManager() {
        super("Audio20791_PlaylistManager");
    }

    /**
     * Returns the loaded playlist or null, and sets the status that explains the null except on
     * cancellation, where the caller's cancel check sets CANCELLED_LOADING. The time is taken
     * before loading. Example: with maxAgeMillis 86,400,000 and a file stamped two days earlier,
     * age is about 172,800,000, so the status becomes STALE; a stamp in the future gives a
     * negative age and is stale too; a maxAgeMillis of 0 skips the check.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.Loader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.state == Playlist.Loader.LoadState.FAILED) {
                    if (loader.state == Playlist.Loader.LoadState.FAILED) {
                        setStatus(LoadStatus.ERROR_LOADING);
                    }
                    return null;
                }
                long age = now - loader.timestamp;
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(LoadStatus.STALE);
                    return null;
                }
                Playlist playlist = new Playlist(loader, this);
                setStatus(LoadStatus.FRESH);
                // AudioService is told of the new playlist before the caller broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * The STATUS extra is the status field at call time, so callers set the failing status first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent result = new Intent();
        result.setAction(PREFIX + "broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_PREFIX + "STATUS", status.name());
        if (filename != null) {
            result.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        }
        if (playlistId != null) {
            result.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(result);
    }

    private void setStatus(LoadStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    /**
     * commit writes synchronously, so the new status is stored before any broadcast that follows
     * is sent.
     */
    private void putStatus(String key, LoadStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Lets receivers build the full broadcast action names.
     */
    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, unlike a LOAD intent with no
     * max-age extra, which gets one day (86,400,000 ms).
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent startIntent = new Intent(PREFIX + "action.LOAD", null, context, Audio20791_PlaylistManager.class);
        startIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        startIntent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", (long) 0);
        return startIntent;
    }

    /**
     * Returns UNKNOWN until a status has been stored; stored values are enum names written by
     * putStatus, which valueOf maps back.
     */
    static LoadStatus readStatus(ContextWrapper context) {
        LoadStatus status = LoadStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            status = LoadStatus.valueOf(settings.getString("STATUS", LoadStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isLoading(ContextWrapper context) {
        LoadStatus status = readStatus(context);
        // EXPANDING counts as loading here and also as saving in isSaving.
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        LoadStatus status = readStatus(context);
        return status == LoadStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        LoadStatus status = readStatus(context);
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }

    static boolean isSaved(ContextWrapper context) {
        LoadStatus status = readStatus(context);
        return status == LoadStatus.SAVED;
    }

    /**
     * True when the manager holds a playlist it is still loading or expanding, so the screen gets
     * it from the broadcast to come; a playlist it holds from before is loaded again.
     */
    static boolean hasPlaylist(ContextWrapper context) {
        return currentPlaylist != null && isLoading(context);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets callers supply the playlist that a later EXPAND or SAVE intent will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent result = new Intent();
        result.setAction(PREFIX + "broadcast.PLAYLIST_SAVED");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        broadcastManager.sendBroadcast(result);
    }

    /**
     * Wraps the playlist in a Loader kept in the loader field, so onDestroy and CANCEL can reach
     * it. A null playlist, a null or empty filename, or an IOException ends in ERROR_SAVING and an
     * error broadcast carrying the filename; success sends PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(LoadStatus.SAVING);
            loader = new Playlist.Loader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(LoadStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(LoadStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader still pending or running is marked cancelled unless a save is under way, so
        // destroying the service leaves a save's loader alone.
        if (status != LoadStatus.SAVING && loader != null && ((loader.state == Playlist.Loader.LoadState.PENDING) || (loader.state == Playlist.Loader.LoadState.RUNNING))) {
            loader.state = Playlist.Loader.LoadState.CANCELLED;
        }
        if (expander != null && ((expander.state == Playlist.PlaylistBuilder.ExpandState.PENDING) || (expander.state == Playlist.PlaylistBuilder.ExpandState.RUNNING))) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent){
        // Runs on the worker thread, one intent at a time in arrival order, so LOAD, EXPAND and
        // SAVE never overlap within this service.
        if (intent != null) {
            final String action = intent.getAction();
            if ((PREFIX + "action.LOAD").equals(action)) {
                // LOADING is stored first so isLoading reports true while the file is read.
                setStatus(LoadStatus.LOADING);
                Intent result;
                String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                long maxAgeMillis = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);
                Playlist playlist;
                if (filename == null || "".equals(filename)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Checked after loading because a CANCEL handled in onStartCommand can land
                    // while the load runs; it wins over any result, even a loaded playlist.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // The STATUS extra tells receivers why nothing was loaded, such as
                        // NOT_FOUND, STALE or ERROR_LOADING.
                        result = new Intent();
                        result.setAction(PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        result.putExtra(EXTRA_PREFIX + "STATUS", status.name());
                        result.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                        broadcastManager.sendBroadcast(result);
                    } else if (playlist != null) {
                        result = new Intent();
                        result.setAction(PREFIX + "broadcast.PLAYLIST_LOADED");
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before sending so receivers calling getCurrentPlaylist get the
                        // new playlist.
                        currentPlaylist = playlist;
                        result.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                        result.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(result);
                    }
                }
            } else if ((PREFIX + "action.EXPAND").equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                // EXPAND works on the playlist left by an earlier LOAD or setCurrentPlaylist; with
                // none it reports ERROR_EXPANDING with no filename or id.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = playlist.id;
                    // Each id defaults to 0, which names no resource, so getStringArray would
                    // throw Resources.NotFoundException; senders supply all four.
                    int audioFilesResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                    // An empty filename turns saving off; a null one keeps the flag, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = "".equals(filename) ? false :
                            intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);
                    Playlist expandedPlaylist = null;

                    if (cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The builder keeps the current playlist's id and name and gets
                                // its author, sort order, category and description before the
                                // resource tracks are added.
                                expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                                if (expander != null) {
                                    String[] audioFiles = resources.getStringArray(audioFilesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    expander.author = playlist.author;
                                    expander.sortOrder = playlist.sortOrder;
                                    expander.category = playlist.category;
                                    expander.description = playlist.description;
                                    expandedPlaylist = expander
                                            .withTracks(audioFiles, titles, descriptions, trackTypes)
                                            .build();
                                }
                            }
                        }
                    }

                    // A cancel during the build takes priority over any built result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist == null) {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // Order is status, AudioService, shared playlist, then broadcast, so
                        // receivers find the expanded playlist in place; an optional save follows
                        // and moves the status on to SAVED or ERROR_SAVING.
                        setStatus(LoadStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent result = new Intent();
                            result.setAction(PREFIX + "broadcast.PLAYLIST_EXPANDED");
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            result.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(result);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                }
            } else if ((PREFIX + "action.SAVE").equals(action)) {
                // Saves whatever playlist is current; if there is none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(LoadStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_PREFIX + "FILENAME"));
            } else if ((PREFIX + "action.CANCEL").equals(action)) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here on the main thread because onHandleIntent would reach a queued CANCEL only
        // after the running work ends. The worker sees the flag and the cancelled loader and
        // expander, stopSelf asks the service to stop, and the intent still goes to super, which
        // queues it for the empty CANCEL branch.
        if (intent != null && (PREFIX + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.Loader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
