/*
 * Plays audio items through an AudioPlayer, driven by start-command intents whose action picks
 * play, pause, skip, stop, rewind, a single url or the conditional pause and play. Each state
 * change goes out as a local broadcast carrying the state name and player type, and starting,
 * resuming or pausing refreshes a foreground notification with the title. A PLAY that names a
 * playlist the service does not hold fires the supplied load PendingIntent and parks the intent.
 * The playlist manager's static callbacks then post the loaded playlist to every registered
 * service on the main thread, where the parked intent is replayed. Audio focus is requested before
 * preparing or resuming and abandoned on stop and destroy.
 */
package com.mivorio.dev230101.app214462;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the items of a playlist (or a single url) with a MediaPlayer, in the foreground while a
 * clip plays, and tells the screen about it through local broadcasts. SoundboardService extends it
 * with its own actions; AudioService answers the ...audio.action.* ones.
 */
public class AudioService extends Service {

    /**
     * Preparing lasts from prepareAsync until onPrepared; isPlaying, isPaused and isStopped test
     * only the other three values.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * Within this class requestFocus assigns only GAIN and abandonFocus assigns only LOST.
     */
    public enum AudioFocus { GAIN, LOST, LOST_TRANSIENT, LOST_TRANSIENT_CAN_DUCK }

    /**
     * FileMetadataTask calls onGotAudioShortInfo from its background method, with null info when
     * the tags could not be read, so an implementation runs off the main thread.
     */
    public interface MetadataCallback {
        void onGotAudioShortInfo(String uri, AudioShortInfo info);
        void onGotShoutcastInfo(String uri, ShoutcastInfo info, String badHtml);
    }

    /**
     * An action is this prefix plus a verb, for example ACTION_PREFIX + "PLAY", the same string
     * onStartCommand compares against.
     */
    static final String ACTION_PREFIX = "com.mivorio.dev230101.app214462.audio.action.";
    static final String BROADCAST_PREFIX = "com.mivorio.dev230101.app214462.broadcast.";
    static final String EXTRA_PREFIX = "com.mivorio.dev230101.app214462.extra.";

    static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    static final String EXTRA_URL = EXTRA_PREFIX + "URL";
    static final String EXTRA_TITLE = EXTRA_PREFIX + "TITLE";
    static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
    static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Used to create the channel on Android 8.0+ and given to every notification builder.
     */
    static final String NOTIFICATION_CHANNEL_ID = "audio_playback";
    /**
     * Name handed to AudioCacheService.getCache when looking up downloaded copies of items.
     */
    static final String CACHE_FILENAME = "audio_cache.dat";

    /** The running services, so the playlist manager's static calls reach them. */
    private static final List<AudioService> services = new ArrayList<AudioService>();

    /**
     * Changed through setPlaybackState, so that each change is also broadcast.
     */
    protected PlaybackState playbackState = PlaybackState.Stopped;
    /**
     * Created lazily by playItem, reset for each new item, and released and nulled by stop and
     * onDestroy.
     */
    protected AudioPlayer player;
    protected AudioFocus audioFocus = AudioFocus.LOST;
    /**
     * Also the focus-change listener of the request that getFocusRequest builds.
     */
    protected AudioFocusHelper focusHelper;
    /** Who set the playlist (the screen sets 1). */
    public int playlistSource;

    /** Set when a transient focus loss paused playback; the gain then resumes it. */
    boolean resumeOnFocusGain;

    /**
     * Bound to the main looper, so NowPlayingTextTask and the PlaylistDelivery posted from the
     * manager's worker thread both run on the main thread; onDestroy drops whatever is still
     * queued.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * With repeat OFF, this alone decides whether the end of a clip moves on to the next item.
     */
    private boolean autoAdvance = true;
    /**
     * Kept between intents: a PLAY or URL intent without PLAYER_TYPE reuses the last value, and
     * every STATE_CHANGED broadcast echoes it.
     */
    private int playerType;
    private String nowPlayingText;
    /** A PLAY waiting for the playlist manager to load the playlist it names. */
    private Intent pendingPlayIntent;
    private AudioAttributes audioAttributes;
    /**
     * Built once so the request handed to abandonAudioFocus is the same object that was requested.
     */
    private AudioFocusRequest audioFocusRequest;

    // ---- hooks for subclasses ------------------------------------------------------------------

    int getFlagsId() {
        return 0;
    }

    int getModeId() {
        return 0;
    }

    /**
     * Called after player.start in beginPlayback.
     */
    protected void onStartPlayback() {
    }

    /**
     * Called after the state is Paused and the notification is updated.
     */
    protected void onPausePlayback() {
    }

    /**
     * Called after the player is released and Stopped has been broadcast.
     */
    protected void onStopPlayback() {
    }

    /**
     * Called after POSITION_CHANGED has gone out.
     */
    protected void onSeekComplete() {
    }

    /**
     * Receives the now-playing text after NOW_PLAYING_TEXT_CHANGED has gone out.
     */
    protected void onMessage(final String message) {
    }

    protected void onTrackInfo(final String artistName, final long trackId) {
    }

    // ---- actions -------------------------------------------------------------------------------

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getSkipAction() {
        return ACTION_PREFIX + "SKIP";
    }

    public String getRewindAction() {
        return ACTION_PREFIX + "REWIND";
    }

    /**
     * Next and previous reuse the skip and rewind actions, so overriding those getters changes
     * these too.
     */
    public String getNextAction() {
        return getSkipAction();
    }

    public String getPreviousAction() {
        return getRewindAction();
    }

    // ---- service lifecycle ---------------------------------------------------------------------

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before anything broadcasts, since every state change goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        focusHelper = new AudioFocusHelper(this);
        // Channels exist only from Android 8.0; IMPORTANCE_LOW keeps the ongoing notification from
        // making a sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // Registration lets the static deliverPlaylist reach this instance; the lock matters
        // because deliverPlaylist walks the list from a worker thread.
        synchronized (services) {
            services.add(this);
        }
    }

    @Override
    public void onDestroy() {
        // Removed first so no further playlist deliveries are posted here; those already queued
        // are dropped just below.
        synchronized (services) {
            services.remove(this);
        }
        handler.removeCallbacksAndMessages(null);
        if (player != null) {
            player.release();
            player = null;
        }
        abandonFocus();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that holds the service only weakly.
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Unknown actions are ignored; the comparisons use ACTION_PREFIX directly rather than the
        // overridable getters.
        if (intent != null) {
            String action = intent.getAction();

            if ((ACTION_PREFIX + "PLAY").equals(action)) {
                play(intent);
            } else if ((ACTION_PREFIX + "PAUSE").equals(action)) {
                // A PAUSE intent counts as user-requested, so a later focus gain will not resume
                // it.
                pause(true);
            } else if ((ACTION_PREFIX + "SKIP").equals(action)) {
                skip();
            } else if ((ACTION_PREFIX + "STOP").equals(action)) {
                stop();
            } else if ((ACTION_PREFIX + "REWIND").equals(action)) {
                rewind();
            } else if ((ACTION_PREFIX + "URL").equals(action)) {
                playUrl(intent);
            } else if ((ACTION_PREFIX + "PAUSE_IF_PLAYING").equals(action)) {
                pauseIfPlaying();
            } else if ((ACTION_PREFIX + "PLAY_IF_PAUSED").equals(action)) {
                playIfPaused(intent);
            }
        }

        // If the process is killed, the system does not recreate the service to redeliver an
        // intent.
        return START_NOT_STICKY;
    }

    // ---- playback ------------------------------------------------------------------------------

    /**
     * Plays TRACK_INDEX of the playlist (the current item when the extra is missing or invalid).
     * The item that is already playing or paused just goes on. A PLAYLIST_ID this service does not
     * hold sends PLAYLIST_LOAD_INTENT and waits for onPlaylistLoaded/onPlaylistExpanded.
     */
    void play(Intent intent) {
        // Without the extra the previous player type is kept.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);

        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // Only an absent or different playlist triggers loading; the same id goes on with the held
        // playlist.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                // Parked before send so onPlaylistArrived finds it whenever the loaded playlist is
                // posted back; a newer PLAY with another id replaces it.
                pendingPlayIntent = intent;
                try {
                    loadIntent.send();
                    return;
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled PendingIntent unparks the intent and falls through to the error
                    // broadcast.
                    pendingPlayIntent = null;
                }
            }
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }

        // A missing extra gives -1; when isValidIndex rejects it but accepts a current index of 2,
        // item 2 plays, and when it rejects both, item 0 is used.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        if (playlist != null && !playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        AudioItem item = playlist != null ? playlist.getItem(index) : null;

        // A resolved item equal to currentItem, or no item at all, resumes the loaded source
        // instead of restarting it; with no playlist, a paused player simply resumes.
        if (player != null && (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused)
                && (item == null || item.equals(currentItem))) {
            resume();
            return;
        }

        // Reached when there is no playlist or getItem returned null; the error text tells which.
        if (item == null) {
            broadcastError(getString(playlist == null ? R.string.error_no_playlist : R.string.no_current_track));
            return;
        }

        // Set before playing so skip and rewind move on from this item.
        playlist.setCurrentIndex(index);
        playItem(item);
    }

    /** Plays the url in the URL extra (TITLE names it). */
    void playUrl(Intent intent) {
        String url = intent.getStringExtra(EXTRA_URL);
        // A missing or empty URL only broadcasts an error; the state is left as it was.
        if (url == null || url.length() == 0) {
            broadcastError(getString(R.string.error_invalid_parameters));
            return;
        }

        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        String title = intent.getStringExtra(EXTRA_TITLE);
        // An untitled url is shown by the url itself.
        playItem(new AudioItem(url, title != null ? title : url, null, AudioItem.Type.STREAM));
    }

    /**
     * @param userRequested true for a pause the user asked for, which a later focus gain must not
     *                      undo
     */
    void pause(boolean userRequested) {
        // Only user pauses clear the flag; a focus-loss pause passes false and leaves it set so
        // the gain can resume.
        if (userRequested) {
            resumeOnFocusGain = false;
        }

        // Acts only from Playing; in Preparing, Paused or Stopped nothing happens and nothing is
        // broadcast.
        if (playbackState == PlaybackState.Playing && player != null && player.canPerform(AudioPlayer.Action.PAUSE)) {
            player.pause();
            setPlaybackState(PlaybackState.Paused);
            // The notification stays in the foreground while paused, now labelled as paused.
            updateNotification(getTitle() + " (" + getString(R.string.audio_notification_paused) + ")");
            onPausePlayback();
        }
    }

    void pauseIfPlaying() {
        if (isPlaying()) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (isPaused()) {
            play(intent);
        }
    }

    void stop() {
        // Cleared so a focus gain after a stop does not restart playback.
        resumeOnFocusGain = false;
        if (player != null) {
            player.release();
            player = null;
        }
        abandonFocus();
        // true also removes the notification.
        stopForeground(true);
        setPlaybackState(PlaybackState.Stopped);
        onStopPlayback();
    }

    /** Moves to the next item; plays it unless playback is stopped. */
    void skip() {
        // When stopped, the index still moves and TRACK_CHANGED goes out, but nothing plays.
        if (playlist != null && playlist.next(Playlist.AdvanceType.MANUAL)) {
            changeTrack();
        }
    }

    /** Moves to the previous item; plays it unless playback is stopped. */
    void rewind() {
        if (playlist != null && playlist.previous()) {
            changeTrack();
        }
    }

    private void changeTrack() {
        // Paused and Preparing count as not stopped: paused on item 3, a SKIP prepares item 4 and
        // plays it from the start.
        if (playbackState != PlaybackState.Stopped) {
            playItem(playlist.getCurrentItem());
        } else {
            // Stopped is broadcast again so listeners refresh along with the track change.
            setPlaybackState(PlaybackState.Stopped);
            broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        }
    }

    private void resume() {
        // Focus is asked for again because a stop or a loss may have dropped it; the prepared
        // source is started without preparing again.
        requestFocus();
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        beginPlayback();
    }

    /** Starts preparing the item: an asset, the cache's downloaded file, else its uri. */
    private void playItem(AudioItem item) {
        // A refused request does not block playback; audioFocus just stays as it was.
        requestFocus();
        if (player == null) {
            player = new AudioPlayer(this);
        } else {
            // reset lets one player be reused for each new source.
            player.reset();
        }

        currentItem = item;
        // TRACK_CHANGED goes out before preparing, so listeners already see the new item while it
        // is Preparing.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        handler.post(new NowPlayingTextTask(this, getTitle()));

        try {
            if (item.isAsset()) {
                String path = item.uri;
                // With audioFolder "sounds" and uri "a.mp3" the asset path is "sounds/a.mp3"; a
                // null or empty folder leaves the bare uri.
                if (playlist != null && playlist.audioFolder != null && playlist.audioFolder.length() > 0) {
                    path = playlist.audioFolder + "/" + item.uri;
                }
                AssetFileDescriptor afd = getAssets().openFd(path);
                // The descriptor is closed in finally, even when setDataSource throws.
                try {
                    player.setDataSource(afd);
                } finally {
                    afd.close();
                }
            } else {
                player.setDataSource(getCachedPath(item));
            }
            // Set before prepareAsync; onPrepared moves it to Playing.
            setPlaybackState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (Exception e) {
            // setDataSource throws IOException, and IllegalArgumentException or
            // IllegalStateException for a source it cannot take.
            onPlayerError();
        }
    }

    /** The file the cache downloaded for a downloadable item when it exists, else the item's uri. */
    private static String getCachedPath(AudioItem item) {
        // A null map, an item that is not downloadable or a url with no cache entry all fall back
        // to the uri.
        AudioCacheMap map = AudioCacheService.getCache(CACHE_FILENAME);
        if (map != null && item.isDownloadable() && map.isCached(item.uri)) {
            String path = map.getPath(item.uri);
            // An entry whose file has been removed is ignored, so the uri is played instead.
            if (path != null && new File(path).exists()) {
                return path;
            }
        }
        return item.uri;
    }

    public void onPrepared(MediaPlayer mp) {
        // Reached once prepareAsync completes: Playing is broadcast, the notification updated, and
        // the player started.
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        beginPlayback();
    }

    void beginPlayback() {
        if (player != null && player.canPerform(AudioPlayer.Action.START)) {
            player.start();
            onStartPlayback();
        }
    }

    /** The end of a clip: the repeat mode picks the next item; with repeat off, only auto-advance goes on. */
    void onPlayerCompletion() {
        // Plays on when auto-advance is on or repeat is not OFF and next(AUTOMATIC) moves; for
        // example, with auto-advance off and repeat OFF, playback stops after this clip even when
        // items remain.
        if ((autoAdvance || getRepeatMode() != Playlist.RepeatMode.OFF) && playlist != null
                && playlist.next(Playlist.AdvanceType.AUTOMATIC)) {
            playItem(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    void onPlayerError() {
        // The title is read first so the error message names the item that failed.
        String title = getTitle();
        stop();
        broadcastError(getString(R.string.audio_error_playing, title));
    }

    void onPlayerSeekComplete() {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        // Clamped to 0 because getCurrentPosition answers -1 when there is no position.
        intent.putExtra(EXTRA_SEEK_POSITION, Math.max(getCurrentPosition(), 0));
        broadcast(intent);
        onSeekComplete();
    }

    /** The now-playing text, posted to the main thread by NowPlayingTextTask. */
    void updateNowPlayingText(String text) {
        // Stored because the broadcast carries no text; receivers read it back through
        // getNowPlayingText.
        nowPlayingText = text;
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
        onMessage(text);
    }

    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        // Carries the enum name, for example "Paused", together with the player type.
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    void updateNotification(String text) {
        Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true)
                .build();
        // Repeated calls with the same id replace the one notification instead of adding more.
        startForeground(R.id.audio_playback_notification, notification);
    }

    String getTitle() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        // A null or empty title falls back to the uri.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    private void broadcast(Intent intent) {
        // Intent-filter matching requires every category of the intent to be in the filter, so
        // receivers must list CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    // ---- audio focus ---------------------------------------------------------------------------

    void requestFocus() {
        // Skipped while focus is already held, so repeated plays do not stack requests.
        if (audioFocus != AudioFocus.GAIN && focusHelper != null) {
            // Android 8.0+ uses the shared AudioFocusRequest; older versions request focus for
            // STREAM_MUSIC.
            boolean granted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? focusHelper.requestAudioFocus(getFocusRequest())
                    : focusHelper.requestLegacyAudioFocus(AudioManager.STREAM_MUSIC);
            if (granted) {
                audioFocus = AudioFocus.GAIN;
            }
        }
    }

    void abandonFocus() {
        if (audioFocus == AudioFocus.GAIN && focusHelper != null) {
            boolean abandoned = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? focusHelper.abandonAudioFocus(getFocusRequest())
                    : focusHelper.abandonLegacyAudioFocus();
            // Only a successful abandon moves to LOST; otherwise GAIN remains and the next
            // requestFocus is skipped.
            if (abandoned) {
                audioFocus = AudioFocus.LOST;
            }
        }
    }

    // Android 8.0+ only
    AudioFocusRequest getFocusRequest() {
        if (audioFocusRequest == null) {
            // AUDIOFOCUS_GAIN requests focus for an unknown duration.
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(focusHelper)
                    .build();
        }
        return audioFocusRequest;
    }

    AudioAttributes getAudioAttributes() {
        if (audioAttributes == null) {
            audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
        }
        return audioAttributes;
    }

    // ---- playlist ------------------------------------------------------------------------------

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoAdvance(boolean autoAdvance) {
        this.autoAdvance = autoAdvance;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // A missing playlist or unset mode reads as OFF.
        return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // With no playlist the mode is not stored anywhere.
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // A missing playlist or unset mode reads as SEQUENTIAL.
        return playlist != null && playlist.shuffleMode != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Called from the playlist manager's worker thread when it has loaded a playlist. */
    public static void onPlaylistLoaded(Playlist playlist) {
        deliverPlaylist(playlist);
    }

    /** Called from the playlist manager's worker thread when it has expanded a playlist. */
    public static void onPlaylistExpanded(Playlist playlist) {
        deliverPlaylist(playlist);
    }

    private static void deliverPlaylist(Playlist playlist) {
        if (playlist == null) {
            return;
        }
        synchronized (services) {
            // Every registered service receives the playlist; each keeps it only if its parked
            // PLAY names the same id.
            for (AudioService service : services) {
                service.handler.post(new PlaylistDelivery(service, playlist));
            }
        }
    }

    /** On the main thread: a waiting PLAY for this playlist's id takes the playlist and plays. */
    private void onPlaylistArrived(Playlist loaded) {
        Intent waiting = pendingPlayIntent;
        // For example, a parked PLAY for id "x" ignores an arriving playlist "y" and keeps
        // waiting.
        if (waiting != null && loaded.id != null && loaded.id.equals(waiting.getStringExtra(EXTRA_PLAYLIST_ID))) {
            // Cleared before replaying; play then finds matching ids and continues with this
            // playlist instead of loading again.
            pendingPlayIntent = null;
            setPlaylist(loaded);
            play(waiting);
        }
    }

    private static final class PlaylistDelivery implements Runnable {
        private final AudioService service;
        private final Playlist playlist;

        PlaylistDelivery(AudioService service, Playlist playlist) {
            this.service = service;
            this.playlist = playlist;
        }

        @Override
        public void run() {
            service.onPlaylistArrived(playlist);
        }
    }

    // ---- state ---------------------------------------------------------------------------------

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** True when the current item is a live stream. */
    public boolean isStreaming() {
        // A null item or type counts as not streaming.
        return currentItem != null && currentItem.type != null && currentItem.type.isLiveStream();
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public String getNowPlayingText() {
        return nowPlayingText != null ? nowPlayingText : getString(R.string.no_track);
    }

    /** The player's position in ms, -1 when there is none. */
    public int getCurrentPosition() {
        // -1 when there is no player or it cannot report a position yet.
        if (player != null && player.canPerform(AudioPlayer.Action.GET_POSITION)) {
            return player.getCurrentPosition();
        }
        return -1;
    }

    /** The position in ms within the current item; the playlist's own when nothing is loaded. */
    public int getPlaylistPosition() {
        int position = getCurrentPosition();
        // With no player, the playlist's stored position is used, or 0 when there is no playlist.
        if (position != -1) {
            return position;
        }
        return playlist != null ? playlist.playlistPosition : 0;
    }

    public void resetPosition() {
        if (player != null && player.canPerform(AudioPlayer.Action.SEEK_TO)) {
            // The seek happens only when the player allows it, but the playlist's stored position
            // is zeroed either way.
            player.seekTo(0);
        }
        if (playlist != null) {
            playlist.playlistPosition = 0;
        }
    }
}
