/*
 * Shows one playlist of audio tracks in a list and sends play, pause, stop and skip requests to a
 * bound playback service as intents. It also handles cached downloads and setting a track as a
 * ringtone, notification or alarm sound. The playlist is either built here from four parallel
 * resource arrays, or loaded and expanded by a playlist manager service whose broadcasts replace
 * the playlist field and refresh the list. The two service connections fill in the audioService
 * and audioCacheService fields that most handlers check before acting. onStart binds the services
 * and registers the receivers, and onStop saves the playlist, unbinds and unregisters, so the two
 * must stay paired. Track info is a chain: a context action stores pendingTrackItem, shows a
 * loading dialog, onPrepareDialog starts a metadata task, and its callback fills the trackInfo
 * fields and shows the info dialog.
 */
package com.mivorio.dev230101.app214462;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click, item-click and item-context-menu listener. It passes itself three
 * times to the adapter built in refreshList, so button, row and long-press events all arrive in
 * methods of this class.
 */
public class Audio20791 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    private static boolean sAutoCacheEnabled = true;
    /**
     * Shared by all instances. isParentReachable asks it whether the "material" theme is enabled
     * for this activity.
     */
    private static MivorioActivity.ThemeHelper themeHelper = new MivorioActivity.ThemeHelper();
    /**
     * Stays -1 until onCreate finds this class in the activity_000_classes array. It is passed to
     * ActivityTitles.get for the fallback share text.
     */
    int activityIndex = -1;
    /**
     * Holds the last text given to setTrackTitle, even when no title view exists. It is saved
     * under "StatusText" and reapplied in onCreate.
     */
    private String statusText;
    /**
     * Holds the sound type (1 ringtone, 2 notification, 3 alarm) while a permission dialog or the
     * system settings screen is open. -1 means nothing is pending; every exit path of the
     * permission flow resets it.
     */
    private int pendingRequestCode = -1;
    /**
     * List position of the track to set as a sound, paired with pendingRequestCode. It is read
     * again when permission arrives asynchronously, and reset to -1 with it.
     */
    private int pendingItemPosition = -1;
    /**
     * Set only in serviceConnection.onServiceConnected and cleared in onDestroy. A disconnect
     * clears serviceBound but leaves this reference in place.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects. Handlers fall back to starting AudioCacheService with
     * an intent when this is null.
     */
    private AudioCacheService audioCacheService;

    /**
     * Obtained in onCreate. Used to register and unregister the three receivers in onStart and
     * onStop.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Non-null exactly while registered. onStart registers only when it is null, and onStop
     * unregisters it and nulls it, so repeated starts never register twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * True when the playlist comes through the playlist manager rather than straight from
     * resources. It drives saving in onStop and reloading in onRestart, and is kept across
     * recreation under "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to play once both a playlist and the service are present. It is set false
     * in onCreate and cleared after use in onServiceConnected and refreshList.
     */
    private boolean autoPlayFirstTrack;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause. While true,
     * onDestroy and onUserLeaveHint leave playback running.
     */
    private boolean retainingInstance;
    /**
     * The playlist shown in the list. It is replaced by broadcasts from the playlist manager, or
     * by the service's own copy in onServiceConnected when both describe the same playlist.
     */
    private Playlist playlist;
    private AudioCacheHelper cacheHelper;
    /**
     * When true, onCreateOptionsMenu keeps the refresh item; when false, it removes the item.
     */
    private boolean needRefreshAction;
    /**
     * Remembers that the refresh animation should start once the menu item exists.
     * startRefreshAnimation sets it when refreshMenuItem is still null, and onCreateOptionsMenu
     * acts on it.
     */
    private boolean startProgressWhenReady;
    /**
     * Non-null only while the menu holds a refresh item. Its action view is expanded to show
     * progress and collapsed when expansion ends.
     */
    private MenuItem refreshMenuItem;
    /**
     * These four flags decide which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationSoundAllowed = true;
    private boolean alarmSoundAllowed = true;
    private boolean shareAllowed = false;
    /**
     * Read only in onCreateOptionsMenu. While false, the share item is removed from the options
     * menu.
     */
    private boolean shareMenuVisible = false;
    /**
     * Flipped by the blinker runnable after each visibility change, so successive runs alternate
     * visible and invisible.
     */
    private boolean timeBlinkVisible = false;

    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, -1 for none. It takes precedence
     * over autoPlayFirstTrack and is reset to -1 once used, so the track starts at most once.
     */
    private int autoPlayTrack = -1;

    /**
     * Cleared in onStop. The progress runnable and the position receiver both skip their update
     * while it is null.
     */
    private SeekBar seekBar;
    /**
     * Looked up lazily by setCurrentTimeText and then reused by the blinker.
     */
    private TextView currentTimeView;

    /**
     * Looked up lazily by setTrackTitle. playTrack and onStop set it to null so the next call
     * finds the view again.
     */
    private TextView titleView;

    /**
     * Inflated in onCreateDialog for TRACK_INFO_DIALOG. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Updated from onToolbarSwatchReady whenever the swatch colour is not -1.
     */
    private int toolbarColor;

    private int pendingProgressA = -536870913;
    private int pendingProgressB = -536870913;

    /**
     * True between onServiceConnected and either a disconnect or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called, before the connection arrives. This keeps onStart from
     * binding a second time while a bind is outstanding, and lets onStop unbind even if the
     * connection never came.
     */
    private boolean serviceBindRequested = false;

    /**
     * Set true on connection and false on disconnect or in onStop.
     */
    private boolean cacheServiceBound;
    /**
     * The running reconciliation task. A new one starts on each cache-service connection and is
     * cancelled in onStop.
     */
    private Audio20791.CacheSyncTask cacheSyncTask;

    /**
     * Scroll offset of the track info dialog's scroll view. It is captured in onSaveInstanceState
     * and reapplied in onPrepareDialog after recreation.
     */
    int trackInfoScrollY;
    /**
     * True while the track info dialog should be visible. The dialog's OK button and cancel both
     * clear it, and onCreate chooses a zero max age for the playlist load when it is set.
     */
    boolean showingTrackInfo;
    /**
     * Written from the stream metadata callback when it reports a bad response, and compared in
     * isNewBadHtml. A later request for the same URI therefore skips the fetch. Saved under the
     * key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Text sections of the track info dialog, filled by showTrackInfo or the file metadata
     * callback. Empty or null sections are hidden by onPrepareDialog.
     */
    String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoDescription, trackInfoYear, trackInfoShoutcast;
    /**
     * The item whose metadata is being fetched. Non-null means a fetch is in progress; it is saved
     * as "GettingTrackInfo" so onCreate can tell a restore mid-fetch.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task, kept so that cancelling the loading dialog or destroying the
     * activity can cancel it.
     */
    MetadataTask pendingMetadataTask;

    /**
     * Ids for the managed dialogs, shared by showDialog, removeDialog, onCreateDialog and
     * onPrepareDialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int METADATA_LOADING = 3;

    /**
     * Reloaded from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is created lazily in setRepeatMode and reused, so quick repeat presses update the
     * same toast's text.
     */
    private Toast toast = null;
    /**
     * Created with the activity on its thread. Metadata callbacks post their dialog and field
     * updates through it.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate. onPause compares against it to decide whether to stop
     * playback.
     */
    private int initialRotation = -1;

    /**
     * Called when the playback service binds. It either adopts the service's copy of this playlist
     * or hands the service this playlist, then starts any requested autoplay.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to LocalBinder and its serviceRef is read. The result is checked
            // for null below before any use.
            audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with a non-empty playlist keeps it unless isSameAs matches this one.
                // An empty or missing service playlist is replaced by this activity's playlist.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Taking the service's instance keeps the activity, the adapter and the
                        // service working on one shared object, including its current index.
                        playlist = servicePlaylist;
                        // Every place in this class that hands its playlist to the service also
                        // sets playlistSource to 1 and, in most cases, turns auto advance off.
                        audioService.playlistSource = 1;
                        audioService.setAutoAdvance(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playlistSource = 1;
                    audioService.setAutoAdvance(false);
                }

                // A specific track requested by the launch intent wins over the first-track
                // request. Both flags are cleared and the early return skips the first-track
                // branch, so refreshList will not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirstTrack = false;
                    return;
                }

                if (autoPlayFirstTrack) {
                    playTrack(0);
                    autoPlayFirstTrack = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here. audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Called when the cache service binds. It makes sure the shared cache file "audio_cache.dat"
     * is the open cache, merges this activity's own cache file into it, then starts a
     * CacheSyncTask.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            if ("audio_cache.dat".length() > 0) {
                // With no cache map loaded yet, the shared cache is opened with false as the
                // second argument.
                if (audioCacheService.cacheMap != null) {
                    if (!"audio_cache.dat".equals(audioCacheService.currentFilename)) {
                        // An open cache under another name is saved before the shared
                        // cache is opened. With no name, the shared cache is opened with true for
                        // the second argument instead.
                        if (audioCacheService.currentFilename == null || audioCacheService.currentFilename.length() <= 0) {
                            audioCacheService.selectCache("audio_cache.dat", true);
                        } else {
                            audioCacheService.saveCurrent(audioCacheService.currentFilename);
                            audioCacheService.selectCache("audio_cache.dat", false);
                        }
                    }
                } else {
                    audioCacheService.selectCache("audio_cache.dat", false);
                }
            }

            // Merge this activity's own cache file into the shared cache.
            // The merge is started only once, when the per-activity file is not merged yet and is
            // not itself the open cache. MERGE_AND_DELETE asks the loader to remove the source
            // file afterwards.
            if ("Audio20791_cache.dat".length() > 0 && !AudioCacheService.isMarkedNotFound(audioCacheService, "Audio20791_cache.dat")
                    && !"Audio20791_cache.dat".equals(audioCacheService.currentFilename)) {
                // The merge request is sent to AudioCacheLoader and started from the cache
                // service's own context.
                Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev230101.app214462.extra.FILENAME", "Audio20791_cache.dat");
                intent.putExtra("com.mivorio.dev230101.app214462.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(intent);
            }

            // A fresh task per connection, because an AsyncTask can be executed only once. owner
            // must be set before execute, since doInBackground reads the playlist and the services
            // through it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Audio20791.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // audioCacheService is not cleared here, so code that checks it for null may still use
            // the disconnected instance.
            cacheServiceBound = false;
            cacheHelper = null;
        }
    };

    // Toggles the visibility of the current time display.
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Skipped until the time view has been found. Each run applies the current flag and
            // then inverts it.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Pulls the playback position from the service into the seek bar and time label. It reposts
     * itself on the seek bar every 1000 ms while the service reports playing, and the chain ends
     * on the first run that finds playback stopped or paused.
     */
    private Runnable updateProgressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 means the service has no position. The bar still gets -1 and the label
                    // shows "0:00" instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio20791.this.updateProgressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text from a track's tags, wrapped in the listening_to string. Example: title
     * "Song", album empty, artist "Band", year "1999" gives "Song (Band, 1999)". Empty text is
     * returned unwrapped so callers can fall back to the activity title.
     */
    private String formatNowPlaying(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                String album = audioItem.album, artist = audioItem.artist, year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                String title = audioItem.title;
                // Present tags go inside parentheses in the fixed order album, artist, year,
                // separated by ", ". Missing tags leave no empty separators.
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying = title + " (";
                    if (hasAlbum) {
                        nowPlaying += album;
                        if (hasArtist) {
                            nowPlaying += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlaying += artist;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                } else {
                    nowPlaying += title;
                }

                // The URI is appended, after a space, only when the item asks for it and only in
                // the titled branch.
                if (audioItem.shouldShareUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.uri;
                }
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                nowPlaying = audioItem.uri;
            }
        }

        // Only non-empty text is wrapped, so an item with neither title nor URI yields "" rather
        // than a bare prefix.
        if (nowPlaying.length() > 0) {
            nowPlaying = getString(R.string.listening_to, nowPlaying);
        }
        return nowPlaying;
    }

    /**
     * Sets track itemPosition as a sound of soundType (1 ringtone, 2 notification, 3 alarm) once
     * external storage write permission is present. Without it, the permission request uses
     * soundType as its request code, and onRequestPermissionsResult finishes the job using the
     * stored pendingItemPosition.
     */
    private void setAsSoundWithPermission(int soundType, int itemPosition) {
        pendingRequestCode = soundType;
        pendingItemPosition = itemPosition;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says an explanation is due, the request is made only after the user
            // confirms the dialog. Declining or dismissing it clears the pending state.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the stored sound type, so
                                        // onRequestPermissionsResult maps 1, 2 or 3 back to the
                                        // RingtoneManager type.
                                        ActivityCompat.requestPermissions(Audio20791.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemPosition = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            }
        } else {
            // Permission is already granted: the sound is set immediately. An unknown type does
            // nothing, but the pending state is still reset below.
            switch (soundType) {
                case 1:
                    setAsRingtone(itemPosition, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(itemPosition, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingItemPosition = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillis in
     * the MAX_AGE_MILLISECS extra. The outcome arrives later as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver. onCreate passes 0 when restoring
     * track info, and otherwise 24*60*60*1000 = 86,400,000 ms.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev230101.app214462.Audio20791.PlaylistManager.action.LOAD", null, this, Audio20791_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev230101.app214462.PlaylistManager.extra.FILENAME", "Audio20791_playlist.json");
        intent.putExtra("com.mivorio.dev230101.app214462.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Shows the track info dialog for a stream item. Pending fetch state is cleared at once, and
     * the UI work is posted to the handler so it runs on the handler's thread even when called
     * from a metadata callback.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        pendingMetadataTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Prevent the progress dialog from being shown if it was queued
                    removeDialog(METADATA_LOADING);
                    String shoutcastInfoText = "";
                    // A null info, or the object returned by ShoutcastInfo.empty() compared by
                    // reference, leaves the stream section empty and uses the plain item title.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String LS = System.getProperty("line.separator");
                        // A non-empty stream title is added below the item title after two line
                        // separators, for example "Radio" + LS + LS + "Now Live".
                        trackInfoTitle = (shoutcastInfo.getStreamTitle().length() > 0) ? item.title + LS + LS + shoutcastInfo.getStreamTitle() : item.title;
                        String status = getString(shoutcastInfo.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        // The stream section is five lines: online or offline status, current and
                        // unique listeners, peak, maximum, and bitrate.
                        shoutcastInfoText = status + LS + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + LS +
                                getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + LS + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) +
                                LS + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcastInfoText;
                    // Artist, album and year are cleared so values from an earlier file track do
                    // not show in a stream's dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * One listener serves both buttons, which callers tell apart through `which`. Dismissing by
     * back or outside touch goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * False when the cache service is not bound or the name is null or empty. Otherwise it checks
     * whether the file at the service's path exists. It is called from CacheSyncTask's background
     * thread.
     */
    private boolean isCachedFilePresent(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getFilePath(filename)).exists();
    }

    /**
     * True only for a non-null URI that differs from the last URI recorded as bad. A null URI
     * gives false, so onPrepareDialog then shows the dialog without fetching stream data.
     */
    private boolean isNewBadHtml(String html) {
        if (html != null && !html.equals(lastBadHtml)) {
            return true;
        }

        return false;
    }

    /**
     * statusText is stored before the view lookup, so the text survives recreation even when the
     * layout has no title view yet.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Shown when the app may not change system settings. OK opens the system screen for this
     * package with request code 50; onActivityResult picks up there and retries through
     * setAsSoundWithPermission. Declining or dismissing clears the pending state.
     */
    private void requestWriteSettingsAction(int soundType, int itemPosition) {
        pendingRequestCode = soundType;
        pendingItemPosition = itemPosition;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev230101.app214462"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemPosition = -1;
                    }
                });
    }

    /**
     * Hands newPlaylist to the service. If the service already has a different playlist instance
     * that isSameAs the new one, the service's current track is carried into the new playlist
     * first. If the service holds a different playlist altogether, the method returns without
     * touching the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                Playlist current = playlist;
                boolean equal;
                // Same instance means equal. A null current playlist fails the instanceof test and
                // counts as not equal.
                if (current == servicePlaylist) {
                    equal = true;
                } else if (current instanceof Playlist) {
                    // Ten fields are compared one by one, including the item list and owner class.
                    equal = FieldEquality.equal(servicePlaylist.creationType, current.creationType)
                            && FieldEquality.equal(servicePlaylist.id, current.id)
                            && FieldEquality.equal(servicePlaylist.title, current.title)
                            && FieldEquality.equal(servicePlaylist.audioFolder, current.audioFolder)
                            && FieldEquality.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                            && FieldEquality.equal(servicePlaylist.sourceUri, current.sourceUri)
                            && FieldEquality.equal(servicePlaylist.repeatMode, current.repeatMode)
                            && FieldEquality.equal(servicePlaylist.lastUpdated, current.lastUpdated)
                            && FieldEquality.equal(servicePlaylist.items, current.items)
                            && FieldEquality.equal(servicePlaylist.ownerClass, current.ownerClass);
                } else {
                    equal = false;
                }

                if (!equal) {
                    // The service is playing some other playlist: leave it alone.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Keep the service's current track selected in the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when the item at that index is the one
                    // the service reports as current; otherwise the item is searched for in the
                    // new playlist.
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        index = -1;
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                // The search tries equals first, then a case-insensitive URI
                                // match. Example: current URI "Track.MP3" matches an item
                                // "track.mp3" at position 4, giving index 4.
                                for (int i = 0, size = newPlaylist.items.size(); i < size; i++) {
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }

                            if (index == -1) {
                                String uri = currentItem.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    for (int i = 0, size = newPlaylist.items.size(); i < size; i++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // If no match was found (-1) or the index is out of range, the new playlist
                    // keeps its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The service's playlist position is copied whenever the service had a playlist,
                // whether or not the two were equal.
                newPlaylist.playlistPosition = audioService.getPlaylistPosition();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playlistSource = 1;
        }
    }

    /**
     * Marks index as current and asks the service to play it. This happens only when the adapter
     * has an item at that index and the service is connected. The play action is sent with
     * startService, and a bind with the same intent follows if the connection is not yet up.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            // The current index is updated even when the play request below is skipped, so the
            // list can still highlight the choice.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playlistSource = 1;
            audioService.setAutoAdvance(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev230101.app214462.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached view makes the next setTrackTitle look it up again.
            titleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Applies a repeat mode to the service and the playlist, and stores it in preferences so
     * getRepeatMode returns it later. A null or empty toastText skips the toast, which is how the
     * options menu calls it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // The preference file is named after SoundBoardActivity rather than this class.
        // loadSavedRepeatMode reads the same file and key, so both must change together.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev230101.app214462.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so a following getRepeatMode already sees the new
                // value.
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            if (toastText != null && toastText.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (toast != null) {
                    toast.setText(toastText);
                    toast.show();
                }
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Sets playlist item itemIndex as a ringtone, notification or alarm sound by starting
     * SetRingtoneService with the item, the audio folder and the type. Each failed check shows its
     * own toast instead: storage not mounted, no playlist, bad index, live stream, or a ringtone
     * on a device without telephony.
     */
    private void setAsRingtone(int itemIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(itemIndex)) {
                    selectedItem = playlist.getItem(itemIndex);
                }

                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Devices without telephony refuse only the ringtone type; notification and
                    // alarm sounds still go through.
                    if (!hasTelephony()) {
                        if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }

                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.mivorio.dev230101.app214462.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    setRingtoneIntent.putExtra("com.mivorio.dev230101.app214462.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                    setRingtoneIntent.putExtra("com.mivorio.dev230101.app214462.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(setRingtoneIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String soundType = getSoundTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundType), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any type other than ringtone, notification
     * or alarm throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int stringRes;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringRes = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringRes = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringRes = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(stringRes);
    }

    private static String getAnalyticsEventName() {
        // "Soundboard" lowercased plus "_event" gives "soundboard_event".
        return ("Soundboard".toLowerCase() + "_event");
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays and save it
     * afterwards. The empty playlist built here is handed over through setCurrentPlaylist before
     * the EXPAND intent is sent, and the manager reads it from there. The refresh animation runs
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void startPlaylistExpansion() {
        Intent startIntent = new Intent("com.mivorio.dev230101.app214462.Audio20791.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio20791_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // This id is also used when onCreate builds the playlist from resources, so both paths
        // produce playlists with the same id.
        builder.id = "Audio20791/playlist_0";
        builder.creationType = Playlist.CreationType.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = this.getClass().getName();

        Audio20791_PlaylistManager.setCurrentPlaylist(builder.build());
        startIntent.putExtra("com.mivorio.dev230101.app214462.PlaylistManager.extra.FILES_RES_ID", R.array.Audio20791_track_files);
        startIntent.putExtra("com.mivorio.dev230101.app214462.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio20791_track_titles);
        startIntent.putExtra("com.mivorio.dev230101.app214462.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio20791_track_descriptions);
        startIntent.putExtra("com.mivorio.dev230101.app214462.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio20791_track_types);
        startIntent.putExtra("com.mivorio.dev230101.app214462.PlaylistManager.extra.FILENAME", "Audio20791_playlist.json");
        startIntent.putExtra("com.mivorio.dev230101.app214462.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(startIntent);
        startRefreshAnimation();
    }

    /**
     * Binds the playlist to the list, creating the adapter on the first call and swapping its data
     * afterwards, and restores the saved scroll position. It then starts any pending autoplay, but
     * only if the service is stopped, or paused on a different playlist. Example: paused on this
     * same playlist, nothing restarts and the flags are simply cleared.
     */
    private void refreshList() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restoring here runs after every adapter update, so a reload or expansion scrolls back to
        // the position saved by saveListPosition.
        restoreListPosition();

        // Start playback if necessary.
        if (playlist != null && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (!autoPlayFirstTrack) {
                // No autoplay pending: the early return leaves autoPlayFirstTrack as it is,
                // already false.
                return;
            } else {
                boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
                    playTrack(0);
                }
            }

            autoPlayFirstTrack = false;
        }
    }

    /**
     * The saved preference wins. loadSavedRepeatMode defaults to OFF, so the playlist, service and
     * OFF fallbacks apply only when it returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Because the starting value is SEQUENTIAL, this returns SEQUENTIAL; the playlists built here
     * and the share dialogs' playlists get that mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Reads the "REPEAT_MODE" string written by setRepeatMode, defaulting to "OFF". valueOf throws
     * IllegalArgumentException if the stored text is not a RepeatMode name.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev230101.app214462.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return repeatMode;
    }

    /**
     * Scrolls to the index saved under "listIndex" in this activity's private preferences, or to 0
     * if none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row. When no row is fully visible, NO_POSITION is stored as 0.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int currentPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentPosition == RecyclerView.NO_POSITION) {
                currentPosition = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentPosition);
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service is bound and is playing a playlist that isSameAs this one. It routes
     * prev and next to the service and filters AudioServiceReceiver broadcasts.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * On API 23 and later the app needs the write-settings grant to change sounds. Earlier
     * versions report true.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }

        return canWriteSettings;
    }

    /**
     * A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE counts as
     * absent.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it sets
     * startProgressWhenReady so onCreateOptionsMenu starts the animation once the item is found.
     */
    private void startRefreshAnimation() {
        boolean ready = true;
        if (refreshMenuItem != null) {
            ready = false;

            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }

        startProgressWhenReady = ready;
    }

    /**
     * Also clears the deferred start, so a menu created later will not show progress.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Hands the current playlist to the playlist manager through setCurrentPlaylist and asks it to
     * save to "Audio20791_playlist.json". The PLAYLIST_SAVED broadcast is received but acts on
     * nothing.
     */
    private void savePlaylist() {
        Intent startIntent = new Intent("com.mivorio.dev230101.app214462.Audio20791.PlaylistManager.action.SAVE", null, this, Audio20791_PlaylistManager.class);
        startIntent.putExtra("com.mivorio.dev230101.app214462.PlaylistManager.extra.FILENAME", "Audio20791_playlist.json");

        Audio20791_PlaylistManager.setCurrentPlaylist(playlist);
        startService(startIntent);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio20791_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The same class-name array onCreate searches to find activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected boolean isParentReachable() {
        // Parent navigation is offered only while the "material" theme is enabled for this
        // activity.
        if (themeHelper.isThemeEnabled(this, "material")) {
            return true;
        }
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Request code 50 returns from the system write-settings screen. If the grant now exists and a
     * request is pending, the flow resumes, which may still ask for storage permission. Without
     * the grant the pending state is dropped. The super call always runs.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemPosition != -1) {
                    setAsSoundWithPermission(pendingRequestCode, pendingItemPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions come from rows with no adapter position and are ignored.
        if (position < 0) return;

        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Handles the player buttons. Play, pause and stop send the matching service action; prev and
     * next go to the service only when it plays this playlist and otherwise just move the
     * playlist's current index; the repeat indicator cycles the mode.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Without a bound service, pressing play does nothing. With one, the service
                // receives this playlist and the current index, or 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playlistSource = 1;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    if (playlist != null) {
                        playIntent.putExtra("com.mivorio.dev230101.app214462.extra.TRACK_INDEX", playlist.getCurrentIndex());
                    } else {
                        playIntent.putExtra("com.mivorio.dev230101.app214462.extra.TRACK_INDEX", 0);
                    }

                    playIntent.putExtra("com.mivorio.dev230101.app214462.extra.PLAYER_TYPE", 1);
                    startService(playIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is on another playlist, only the highlighted index moves and
                // the list is redrawn; nothing starts playing.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    String shuffleMsg = getString(R.string.audio_shuffle_is_on);
                } else {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    String shuffleMsg = getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // The cycle is OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, each step
                // with its own toast.
                Playlist.RepeatMode repeatMode = getRepeatMode(), nextRepeatMode = Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        nextRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(nextRepeatMode, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        nextRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(nextRepeatMode, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        nextRepeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(nextRepeatMode, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Sets up the list and then takes the playlist from one of three places: a saved playlist
     * through the manager (expandable), the resource arrays directly, or the manager's existing
     * playlist. The service is not bound yet at this point, so autoplay waits for
     * onServiceConnected or refreshList.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio20791_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip re-measuring itself when only the rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Array entries are class names relative to the package. Example: entries ["A",
        // "Audio20791"] give activityIndex 1 for this class.
        if (activityIndex == -1) {
            String[] activityClassNames = getResources().getStringArray(R.array.activity_000_classes);
            String myClassName = this.getClass().getName();
            String prefix = getPackageName() + ".";
            for (int i = 0, length = activityClassNames.length; i < length; i++) {
                if (myClassName.equals(prefix + activityClassNames[i])) {
                    activityIndex = i;
                    break;
                }
            }
        }

        // Set when the saved state held a track whose metadata was still being fetched. A fresh
        // load is then requested with a zero max age.
        boolean restoring = false;
        if (savedInstanceState != null) {
            // These keys must match the ones written in onSaveInstanceState.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoring = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored status text is put back into the title view straight away.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent launchIntent = this.getIntent();
        if (launchIntent != null) {
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirstTrack = false;
        // Without a playlist in the manager, an expandable playlist is loaded through the manager
        // and arrives later by broadcast. Otherwise one is built synchronously from the resource
        // arrays and shown at once.
        if (!Audio20791_PlaylistManager.hasPlaylist(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Zero while track info is showing or being fetched. Otherwise one day,
                // 24*60*60*1000 = 86,400,000 ms.
                long maxAgeMillis = 0;
                if (showingTrackInfo || restoring) {
                    maxAgeMillis = 0;
                }
                else {
                    maxAgeMillis = 24 * 60 * 60 * 1000;
                }

                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio20791/playlist_0";
                builder.source = Playlist.PlaylistBuilder.Source.RESOURCES;

                Resources res = getResources();
                String[] filesArray = res.getStringArray(R.array.Audio20791_track_files);
                String[] titlesArray = res.getStringArray(R.array.Audio20791_track_titles);
                String[] descriptionsArray = res.getStringArray(R.array.Audio20791_track_descriptions);
                String[] typesArray = res.getStringArray(R.array.Audio20791_track_types);
                // The four arrays are parallel; entry i of each describes track i.
                builder.withTracks(filesArray, titlesArray, descriptionsArray, typesArray);
                builder.creationType = Playlist.CreationType.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClass = this.getClass().getName();

                playlist = builder.build();

                refreshList();
            }
        } else {
            // On a fresh start the flags are recomputed; after recreation the values restored
            // above are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }

            // An expansion still running from before recreation gets its progress indicator back.
            if (Audio20791_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        ContentAdHelper.show(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Stored for onPause, which stops playback only if the rotation is unchanged.
            initialRotation = display.getRotation();
        }
    }

    /**
     * Builds each managed dialog once per id, until removeDialog discards it; onPrepareDialog
     * fills it every time it is shown. The track info view is kept in trackInfoView for that
     * purpose.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag on OK and on cancel stops onSaveInstanceState
                                // from carrying an open dialog into a recreated activity.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            case METADATA_LOADING:
                ProgressDialog metadataDialog = new ProgressDialog(this);
                dialog = metadataDialog;
                metadataDialog.setMessage(getString(R.string.getting_track_info));
                metadataDialog.setIndeterminate(true);
                // Cancelling stops the fetch, clears the pending item and removes the dialog, so
                // the next showDialog creates and prepares a new one. Nothing happens if no task
                // is pending.
                metadataDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingMetadataTask != null) {
                            pendingMetadataTask.cancel(true);
                            pendingMetadataTask = null;
                            pendingTrackItem = null;

                            removeDialog(METADATA_LOADING);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * The share item is kept only when shareMenuVisible is true. The refresh item is kept only
     * when needRefreshAction is true, and a deferred refresh animation starts now that the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.soundboard_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Goes to the base class's three-argument version.
        return super.onCreateOptionsMenu(mi, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        ContentAdHelper.show(this, contentAdLayout);
    }

    @Override
    public void onDestroy() {
        // Playback is stopped when the activity is destroyed for good. While retainingInstance is
        // set for a configuration change, the service keeps playing.
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }

        if (pendingMetadataTask != null) {
            pendingMetadataTask.cancel(true);
            pendingMetadataTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Long-press menu for row itemIndex. The group id encodes the action (1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id is the row. Example: ringtone on row 5
     * becomes group 1, id 5, which onContextItemSelected decodes.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem selectedItem = playlist.getItem(itemIndex);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs both the allow flag and telephony hardware.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundAllowed) {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundAllowed) {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes the group id as the action and the item id as the playlist position. Sound actions
     * first check the write-settings grant; group 4 shares; groups 6 and 11 to 19 cover track
     * info, download, cancel, play, pause, stop, progress reset and cache deletion. An item id of
     * -1, or an unknown group, goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        boolean trackEvent = false;
        int itemPosition = item.getItemId();
        if (itemPosition != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneAllowed) {
                        // With the settings grant the storage permission step follows; without it
                        // the user is first sent to the system settings screen.
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(1, itemPosition);
                        } else {
                            requestWriteSettingsAction(1, itemPosition);
                        }
                    }

                    break;

                case 2:
                    if (notificationSoundAllowed) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(2, itemPosition);
                        } else {
                            requestWriteSettingsAction(2, itemPosition);
                        }
                    }

                    break;

                case 3:
                    if (alarmSoundAllowed) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(3, itemPosition);
                        } else {
                            requestWriteSettingsAction(3, itemPosition);
                        }
                    }

                    break;

                case 4: {
                    Intent shareIntent;
                    if (shareAllowed) {
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(itemPosition);
                            int errorStringRes = 0;
                            shareIntent = null;
                            if (selectedItem != null) {
                                String nowPlaying = formatNowPlaying(selectedItem);
                                // With nothing to describe the track, the share text falls back to
                                // the activity's title.
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, ActivityTitles.get(this, activityIndex));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                errorStringRes = R.string.error_could_not_get_selected_item;
                            }

                            if (errorStringRes != 0) {
                                Toast.makeText(this, errorStringRes, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }

                    break;
                }

                // Download then play. A play intent for AudioService carrying index, player type,
                // playlist id, manager prefix and title is wrapped in a PendingIntent. The cache
                // service fires it once the download finishes. A second PendingIntent inside it
                // lets the receiver reload this playlist from its file.
                case 11: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemPosition);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from
                            // RequestCodes.next().
                            int autoplayRequestCode = RequestCodes.next();
                            String playlistId = null, itemTitle = null;
                            Playlist currentPlaylist = playlist;
                            itemTitle = selectedItem.title;

                            Intent playIntent = new Intent("com.mivorio.dev230101.app214462.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev230101.app214462.extra.TRACK_INDEX", itemPosition);
                            playIntent.putExtra("com.mivorio.dev230101.app214462.extra.PLAYER_TYPE", 1);
                            if (currentPlaylist != null) {
                                playlistId = currentPlaylist.id;
                                playIntent.putExtra("com.mivorio.dev230101.app214462.extra.PLAYLIST_ID", playlistId);
                            }

                            playIntent.putExtra("com.mivorio.dev230101.app214462.extra.PLAYLIST_MANAGER_PREFIX", Audio20791_PlaylistManager.getPrefix());

                            if (itemTitle != null && !itemTitle.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev230101.app214462.extra.TITLE", itemTitle);
                            }

                            Intent playlistLoadIntent = Audio20791_PlaylistManager.buildLoadIntent(this, "Audio20791_playlist.json");
                            playIntent.putExtra("com.mivorio.dev230101.app214462.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));

                            PendingIntent autoplayIntent = PendingIntent.getService(this, autoplayRequestCode, playIntent, 0);
                            if (autoplayIntent != null) {
                                // A bound cache service is called directly. Otherwise the same
                                // request goes out as a DOWNLOAD intent with AUTOPLAY true.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(selectedItem.uri, false, true, autoplayIntent);
                                } else {
                                    Intent startCacheIntent = new Intent("com.mivorio.dev230101.app214462.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    startCacheIntent.putExtra("com.mivorio.dev230101.app214462.extra.FROM_URI", selectedItem.uri);
                                    startCacheIntent.putExtra("com.mivorio.dev230101.app214462.extra.AUTOPLAY", true);
                                    startCacheIntent.putExtra("com.mivorio.dev230101.app214462.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(startCacheIntent);
                                }

                                trackEvent = true;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    break;
                }

                // Download only. Queued directly when the cache service is bound, otherwise
                // started by intent with AUTOPLAY false.
                case 12: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemPosition);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            Intent intent;
                            if (audioCacheService == null) {
                                intent = new Intent("com.mivorio.dev230101.app214462.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev230101.app214462.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.mivorio.dev230101.app214462.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.queueDownload(selectedItem.uri);
                            }
                        }
                    }

                    break;
                }

                // Cancels a download, and only when the cache status is QUEUED or DOWNLOADING. The
                // cancel intent goes to FileDownloader with the URI, the current time and the open
                // cache file name.
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(itemPosition);
                        if (selectedItem != null) {
                            String uri = selectedItem.uri;
                            if (audioCacheService.cacheMap != null && uri != null && uri.length() > 0) {
                                CacheItem.Status status = audioCacheService.cacheMap.getStatus(uri);
                                if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                                    Intent cancelIntent = new Intent("com.mivorio.dev230101.app214462.FileDownloader.action.CANCEL", null,
                                            audioCacheService.getApplicationContext(), FileDownloader.class);
                                    cancelIntent.putExtra("com.mivorio.dev230101.app214462.extra.FROM_URI", uri);
                                    cancelIntent.putExtra("com.mivorio.dev230101.app214462.extra.TIMESTAMP", System.currentTimeMillis());
                                    cancelIntent.putExtra("com.mivorio.dev230101.app214462.extra.AUDIO_CACHE_FILENAME", audioCacheService.currentFilename);
                                    audioCacheService.startService(cancelIntent);
                                }
                            }
                        }
                    }

                    break;
                }

                case 14:
                case 15:
                    playTrack(itemPosition);
                    trackEvent = true;
                    break;

                // Pause applies only when the service plays this playlist and the row is its
                // current track; otherwise nothing happens.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean handlePlayPause = false;
                        boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
                        if (playlistsMatch) {
                            handlePlayPause = playlist.isCurrentIndex(itemPosition);
                        }

                        if (handlePlayPause) {
                            audioService.playlistSource = 1;
                            audioService.setAutoAdvance(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }

                    break;

                case 17:
                    if (audioService != null && playlist != null) {
                        boolean handlePlayStop = false;
                        boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
                        if (playlistsMatch) {
                            handlePlayStop = playlist.isCurrentIndex(itemPosition);
                        }

                        if (handlePlayStop) {
                            audioService.playlistSource = 1;
                            audioService.setAutoAdvance(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }

                    break;

                // Resets saved progress to 0. For the current track of the playing playlist the
                // service position is reset as well. Other rows reset only the cache entry, which
                // needs a bound cache service. The list is redrawn after either change.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean handleResetProgress = false;
                        boolean needRefresh = false;
                        boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
                        if (playlistsMatch) {
                            handleResetProgress = playlist.isCurrentIndex(itemPosition);
                        }

                        if (handleResetProgress) {
                            audioService.playlistSource = 1;
                            audioService.setAutoAdvance(false);
                            audioService.resetPosition();

                            if (audioCacheService != null) {
                                String filename = playlist.getFilename(itemPosition);
                                audioCacheService.setItemProgress(filename, 0);
                            }

                            needRefresh = true;
                        } else if (audioCacheService != null) {
                            String filename = playlist.getFilename(itemPosition);
                            audioCacheService.setItemProgress(filename, 0);
                            needRefresh = true;
                        }

                        if (needRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;

                // Deletes the cached copy, through the bound cache service or by a DELETE intent
                // when it is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemPosition);
                        if (selectedItem != null) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev230101.app214462.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev230101.app214462.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteCacheItem(selectedItem.uri);
                            }
                        }
                    }

                    break;

                // Starts the track info chain: the item is stored and the loading dialog is shown,
                // and onPrepareDialog then starts the metadata fetch.
                case 6: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemPosition);
                        if (selectedItem != null) {
                            pendingTrackItem = selectedItem;
                            showDialog(METADATA_LOADING);
                        }
                    }

                    break;
                }

                default:
                    handled = false;
                    break;
            }

            if (trackEvent) {
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else {
            handled = false;
        }

        // Unhandled items go to the base class.
        return handled || super.onContextItemSelected(item);
    }

    /**
     * Refresh saves the scroll position and then expands the playlist again. The repeat items need
     * a playlist, and share and stop are handled here. Anything not handled goes to the base
     * class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                handled = true;

                saveListPosition();
                startPlaylistExpansion();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.goto_current_track:
                handled = true;
                // This item always answers with the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }

                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }

                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }

                break;

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }

            // Prefers the service's now-playing text unless it equals the no_track string, adding
            // the item URI when the item asks for it. Without a service track it describes the
            // playlist's current item, and as a last resort it uses the activity title.
            case R.id.share: {
                handled = true;
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0
                            && !nowPlayingText.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem metaAudioItem = audioService.getCurrentItem();
                    if (metaAudioItem != null && metaAudioItem.shouldShareUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }

                        nowPlaying += metaAudioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    nowPlaying = formatNowPlaying(audioItem);
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, ActivityTitles.get(this, activityIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

                startActivity(shareIntent);
                break;
            }

            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Stops playback on pause only when the display rotation still equals the one seen in
     * onCreate. Example: created at ROTATION_0 and paused at ROTATION_90, playback continues. The
     * list position is then saved and retainingInstance reset.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (audioService != null && audioService.isPlaying()) {
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                if (initialRotation == rotation) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
        }

        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Fills a managed dialog each time it is shown. For track info, every optional section
     * (artist, album, year, stream data, description) shows its heading, divider line and text
     * only when its text is non-empty; otherwise all three are set to GONE.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView nameTV = (TextView) trackInfoView.findViewById(R.id.title_text);
                    String nameText = trackInfoTitle;
                    // An empty or missing title is replaced by the track_has_no_title string.
                    if (nameText != null && nameText.length() > 0) {
                    } else {
                        nameText = getString(R.string.track_has_no_title);
                    }

                    if (nameTV != null) {
                        nameTV.setText(nameText);
                    }

                    View separator = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    String textString = trackInfoArtist;
                    if (textString != null && textString.length() > 0) {
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(textString);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    separator = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    textString = trackInfoAlbum;
                    if (textString != null && textString.length() > 0) {
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(textString);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    separator = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    textString = trackInfoYear;
                    if (textString != null && textString.length() > 0) {
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(textString);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    separator = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    textString = trackInfoShoutcast;
                    if (textString != null && textString.length() > 0) {
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(textString);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    separator = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    textString = trackInfoDescription;
                    if (textString != null && textString.length() > 0) {
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(textString);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the new description text has
                            // been laid out.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }

                break;

            // Starts the metadata fetch for pendingTrackItem. Live streams use StreamMetadataTask
            // unless the URI matches lastBadHtml, in which case the dialog opens at once without
            // stream data. Assets use AssetMetadataTask and other files FileMetadataTask. With no
            // item, the dialogs are closed and an error toast appears.
            case METADATA_LOADING:
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingTrackItem = item;
                            AudioService.MetadataCallback callback = new AudioService.MetadataCallback() {
                                @Override
                                public final void onGotAudioShortInfo(String uri, AudioShortInfo info) {
                                }

                                @Override
                                public final void onGotShoutcastInfo(String uri, ShoutcastInfo info, String badHtml) {
                                    // A reported bad response is remembered so that the next
                                    // request for this URI skips the fetch.
                                    if (badHtml != null) {
                                        lastBadHtml = badHtml;
                                    }

                                    // A null result becomes the empty info, so the dialog still
                                    // opens.
                                    showTrackInfo(item, info != null ? info : ShoutcastInfo.empty());
                                }
                            };

                            StreamMetadataTask task = new StreamMetadataTask(callback);
                            pendingMetadataTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        AudioService.MetadataCallback callback = new AudioService.MetadataCallback() {
                            @Override
                            public final void onGotAudioShortInfo(String uri, final AudioShortInfo info) {
                                // Clearing the pending state first means a recreation after this
                                // point will not restart the fetch.
                                pendingMetadataTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(METADATA_LOADING);
                                            // Tags read from the file fill the dialog. Without
                                            // them the item's title is used and the other sections
                                            // stay empty.
                                            if (info != null) {
                                                trackInfoTitle = info.getTitle();
                                                trackInfoAlbum = info.getAlbum();
                                                trackInfoArtist = info.getArtist();
                                                trackInfoYear = info.getYear();
                                            } else {
                                                trackInfoTitle = item.title;
                                                trackInfoAlbum = "";
                                                trackInfoArtist = "";
                                                trackInfoYear = "";
                                            }

                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(TRACK_INFO_DIALOG);
                                        }
                                    });
                                }
                            }

                            @Override
                            public final void onGotShoutcastInfo(String uri, ShoutcastInfo info, String badHtml) {
                            }
                        };

                        // Assets sit under the playlist's audio folder when one is set. Example:
                        // folder "sounds" and URI "a.mp3" open "sounds/a.mp3".
                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(callback);
                            pendingMetadataTask = task;
                            try {
                                String audioFilename = item.uri;
                                String audioFolder = playlist.audioFolder;
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    audioFilename = audioFolder + "/" + audioFilename;
                                }

                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(audioFilename)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingMetadataTask = null;
                                pendingTrackItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, ShoutcastInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            FileMetadataTask task = new FileMetadataTask(callback);
                            pendingMetadataTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(METADATA_LOADING);
                                showingTrackInfo = false;
                                removeDialog(TRACK_INFO_DIALOG);
                                Toast.makeText(Audio20791.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            default:
                break;
        }
    }

    /**
     * Checks the repeat submenu entry that matches getRepeatMode. OFF and any other value check
     * repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu submenu = repeatModeItem.getSubMenu();
            if (submenu != null) {
                int repeatModeItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatModeItemId = R.id.repeat_mode_all;
                        break;

                    case OFF:
                    default:
                        break;
                }

                MenuItem selectedItem = submenu.findItem(repeatModeItemId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound types used in setAsSoundWithPermission. On a grant the
     * sound is set for the stored position; a denial does nothing. The pending state is cleared
     * after every result, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingItemPosition = -1;
    }

    /**
     * Applies only to expandable playlists. The manager's saved status picks the action: EXPANDED
     * expands again, SAVED reloads with a one-day max age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            ContentAdHelper.refresh();

            LoadStatus status = Audio20791_PlaylistManager.readStatus(this);
            if (status == LoadStatus.EXPANDED) {
                startPlaylistExpansion();
            } else if (status == LoadStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change, so onDestroy leaves playback running; onPause resets the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The dialog's scroll offset is taken from the view only
     * while track info is showing, and "GettingTrackInfo" is written only while a fetch is
     * pending.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read on every start, so a preference change applies when the screen returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // The playback service is bound through a START intent for SoundboardService with player
        // type 1, and only when no bind is active or requested.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent startServiceIntent = new Intent("com.mivorio.dev230101.app214462.soundboard.action.START", null, this, SoundboardService.class);
            startServiceIntent.putExtra("com.mivorio.dev230101.app214462.extra.PLAYER_TYPE", 1);
            bindService(startServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound on every start and unbound on every stop, so the two calls
        // must stay paired.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Create a broadcast receiver for messages from the service.
        if (audioServiceReceiver == null) {
            // The service broadcasts are received through LocalBroadcastManager, so only
            // broadcasts sent inside this app reach AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev230101.app214462.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev230101.app214462.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev230101.app214462.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev230101.app214462.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev230101.app214462.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Create a broadcast receiver for messages from the SetRingtone service.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev230101.app214462.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev230101.app214462.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Create a broadcast receiver for messages from the PlaylistManager service.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev230101.app214462.Audio20791.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev230101.app214462.Audio20791.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev230101.app214462.Audio20791.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev230101.app214462.Audio20791.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev230101.app214462.Audio20791.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Saves an unsaved expandable playlist, cancels the cache sync, unbinds both services,
     * unregisters the receivers and drops cached views. Resetting the bind flags here lets the
     * next onStart bind again.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Saving happens only when the manager reports the current playlist as not yet saved.
        if (playlistExpandable && !Audio20791_PlaylistManager.isSaved(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding happens when bound or when a bind was asked for. Clearing serviceBindRequested
        // lets the next onStart bind again.
        if (serviceBound || serviceBindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        unbindService(cacheServiceConnection);
        cacheServiceBound = false;

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(final int statusBarSwatchColor, int swatchIndex) {
        // -1 means no colour, and the previous toolbarColor is kept.
        if (statusBarSwatchColor != -1) {
            toolbarColor = statusBarSwatchColor;
        }
    }

    /**
     * Called when the user leaves by choice, for example with the Home button. Playback stops
     * unless a configuration change is retaining the instance.
     */
    @Override
    protected void onUserLeaveHint() {
        if (audioService != null && (!retainingInstance && audioService.isPlaying())) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
    }

    /**
     * Brings the cache entries of this playlist's items in line with the files on storage and with
     * the playback state, on a background thread. It returns a Boolean that tells onPostExecute
     * whether any entry changed and the list needs redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio20791 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean itemChanged = false;
            if (owner.playlist != null && owner.audioCacheService != null) {
                String state = Environment.getExternalStorageState();
                boolean externalStorageAvailable = false;
                // Read-only storage also counts as available, since this task only checks whether
                // files exist.
                if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                    externalStorageAvailable = true;
                }

                // Gates whether queued items are handed to the download queue during this pass.
                boolean networkAllowed = NetworkChecker.isDownloadAllowed();
                AudioItem source = null;
                // With a service bound, the current track is taken from it only when it plays this
                // playlist. Otherwise an empty item is used, so no row matches as the playing
                // source.
                if (owner.audioService != null) {
                    boolean playlistsMatch = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    if (playlistsMatch) {
                        source = owner.audioService.getCurrentItem();
                    } else {
                        source = AudioItem.empty();
                    }

                    int itemCount = owner.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            // URIs are normalized and compared ignoring case, so the same track
                            // under two URI spellings still matches.
                            boolean isPlayingSource =
                                    (source != null && audioItem.uri != null && source.uri != null
                                            && AudioItem.normalizeUri(audioItem.uri).equalsIgnoreCase(AudioItem.normalizeUri(source.uri)));
                            boolean cacheItemLoaded = owner.audioCacheService.isItemLoaded(uri);
                            if (cacheItemLoaded) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                // A pinned entry whose file is gone is unpinned. A downloaded but
                                // unpinned entry is pinned if its file exists, otherwise reset to
                                // NONE. Both branches count as a change.
                                if (cacheItem.pinned) {
                                    boolean fileExists = externalStorageAvailable && owner.isCachedFilePresent(cacheItem.filename);

                                    if (!fileExists) {
                                        owner.audioCacheService.setItemPinned(uri, false);
                                        itemChanged = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    boolean fileExists = externalStorageAvailable && owner.isCachedFilePresent(cacheItem.filename);

                                    if (fileExists) {
                                        owner.audioCacheService.setItemPinned(uri, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                    itemChanged = true;
                                }

                                CacheItem.Status cacheItemStatus = cacheItem.status;
                                // Queued entries go to the download queue only when downloads are
                                // allowed, and only for downloadable items that are not live
                                // streams.
                                if (networkAllowed && cacheItemStatus == CacheItem.Status.QUEUED) {
                                    // Download pending: start download for this item.
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        owner.audioCacheService.queueDownload(audioItem.uri);
                                    }
                                } else if ((cacheItemStatus == CacheItem.Status.PLAYING || cacheItemStatus == CacheItem.Status.STREAMING)
                                        && (!playlistsMatch || !isPlayingSource)) {
                                    // Marked as playing, but it is not the current track.
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                    itemChanged = true;
                                }
                            }

                            // The current track gets STREAMING or PLAYING while the service plays,
                            // or PAUSED while paused. In any other state the loop moves on without
                            // a change.
                            if (playlistsMatch && isPlayingSource) {
                                CacheItem.Status playingStatus;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        playingStatus = CacheItem.Status.STREAMING;
                                    } else {
                                        playingStatus = CacheItem.Status.PLAYING;
                                    }
                                } else {
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    playingStatus = CacheItem.Status.PAUSED;
                                }

                                owner.audioCacheService.setItemStatus(uri, playingStatus);
                                itemChanged = true;
                            }
                        }
                    }
                } else {
                    // Same checks as above, without the playing track status.
                    int itemCount = owner.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean cacheItemLoaded = owner.audioCacheService.isItemLoaded(uri);
                            if (cacheItemLoaded) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    boolean fileExists = externalStorageAvailable && owner.isCachedFilePresent(cacheItem.filename);

                                    if (fileExists) {
                                        continue;
                                    }
                                    owner.audioCacheService.setItemPinned(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }

                                    boolean fileExists = externalStorageAvailable && owner.isCachedFilePresent(cacheItem.filename);

                                    if (fileExists) {
                                        owner.audioCacheService.setItemPinned(uri, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                }

                                itemChanged = true;
                            }
                        }
                    }
                }
            }

            // The boolean is boxed and reaches onPostExecute as the result object.
            return itemChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object res) {
            Boolean itemChanged = (Boolean) res;

            // A cancelled task never redraws. owner.recyclerView is checked because the view may
            // be gone by the time the result arrives.
            if (!isCancelled() && itemChanged && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev230101.app214462.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev230101.app214462.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles playlist manager broadcasts. A loaded or expanded playlist replaces the current one,
     * keeps the current repeat and shuffle modes and goes to the service and the list. NOT_LOADED
     * starts an expansion, and an ERROR_EXPANDING status stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev230101.app214462.Audio20791.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares the service with the
                // old playlist. A service with no playlist also counts as using this one.
                boolean serviceUsesThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio20791_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // A loaded playlist is saved back at once; the expanded branch skips this,
                    // since the expand request already asked for a save after expanding.
                    savePlaylist();
                    if (serviceUsesThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistSource = 1;
                    }
                }
            } else if ("com.mivorio.dev230101.app214462.Audio20791.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                startPlaylistExpansion();
            } else if ("com.mivorio.dev230101.app214462.Audio20791.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceUsesThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio20791_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (serviceUsesThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistSource = 1;
                    }
                }

                // Ends the refresh animation started by startPlaylistExpansion.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev230101.app214462.Audio20791.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev230101.app214462.Audio20791.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev230101.app214462.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException if the status extra is not a
                    // LoadStatus name.
                    LoadStatus status = LoadStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies playback service broadcasts to the screen, but only while the service plays this
     * playlist. STATE_CHANGED redraws the list, POSITION_CHANGED moves the seek bar and time
     * label, and ERROR shows its message as the track title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) return;

            if ("com.mivorio.dev230101.app214462.broadcast.STATE_CHANGED".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev230101.app214462.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the position.
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev230101.app214462.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev230101.app214462.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev230101.app214462.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev230101.app214462.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.mivorio.dev230101.app214462.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }
}
