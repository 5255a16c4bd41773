/*
 * Drives playback end to end under Robolectric. Each test builds a fresh Device, which creates
 * services on demand and answers binds, then either launches the screen and taps rows and buttons
 * or sends play intents straight to a service. Every interaction is followed by Device.pump, so
 * started intents are delivered and loopers and background tasks run before any assertion. Every
 * clip lasts Device.CLIP_MILLIS, so clipEnd moves the main looper's clock by exactly one clip.
 * Assertions read service state, the text of the last foreground notification, and the focus calls
 * recorded by Robolectric's AudioManager shadow.
 */
package com.mivorio.dev230101.app214462;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Fresh for each test; its constructor installs the counting task executor and the fixed clip
     * length that pump and clipEnd rely on.
     */
    private Device device;
    private Audio20791 screen;
    /**
     * The instance the screen is bound to, because Device answers SoundboardService binds with
     * this service's binder.
     */
    private SoundboardService service;

    @Before
    public void setUp() {
        // Resets the manager's current playlist through its static setter, so one test's playlist
        // cannot reach the next; it runs before the Device and the screen are built.
        Audio20791_PlaylistManager.setCurrentPlaylist(null);
        device = new Device();
        // Device's constructor already created this service for its bind answer, so this returns
        // that cached instance.
        service = device.service(SoundboardService.class);
    }

    private void launch() {
        // Device.launch runs setup and then pumps, so the screen has bound and listed its rows
        // before any tap.
        screen = device.launch().get();
    }

    /**
     * Clicks the row's item view as a user would; findViewHolderForAdapterPosition gives null for
     * a row that has not been laid out.
     */
    private void tap(int row) {
        ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(row).itemView.performClick();
        device.pump();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        device.pump();
    }

    /**
     * String.valueOf turns a missing text into the string null instead of throwing, so a bad
     * notification fails the assertEquals.
     */
    private static String notificationText(Service s) {
        return String.valueOf(shadowOf(s).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /**
     * Playing means three things together: the service reports playing, its current item has the
     * title, and the notification shows the title followed by (Playing).
     */
    private void assertPlaying(AudioService s, String title) {
        assertTrue(s.isPlaying());
        assertEquals(title, s.getCurrentItem().title);
        assertEquals(title + " (Playing)", notificationText(s));
    }

    private void clipEnd() {
        // Device gives every data source a 400 ms duration, so advancing the clock by CLIP_MILLIS
        // reaches the end of whatever clip is playing; the pump then handles what the completion
        // posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Device.CLIP_MILLIS));
        device.pump();
    }

    private ShadowAudioManager audioManager() {
        return shadowOf((AudioManager) device.app.getSystemService(Context.AUDIO_SERVICE));
    }

    /**
     * Built from the app's own four resource arrays; the assertions rely on indexes 0 to 3 being
     * Low, Middle, High and Top tone, with Top tone last.
     */
    private Playlist tones(String id) {
        Resources r = device.app.getResources();
        return new Playlist.PlaylistBuilder(id, "Tones").withTracks(r.getStringArray(R.array.Audio20791_track_files),
                r.getStringArray(R.array.Audio20791_track_titles), r.getStringArray(R.array.Audio20791_track_descriptions),
                r.getStringArray(R.array.Audio20791_track_types)).build();
    }

    /**
     * Starts the service with its own play action and a track index; the pump then has Device hand
     * the intent to onStartCommand.
     */
    private void play(AudioService s, int index) {
        device.app.startService(new Intent(s.getPlayAction(), null, device.app, s.getClass())
                .putExtra(AudioService.EXTRA_TRACK_INDEX, index));
        device.pump();
    }

    @Test
    public void tapPlaysAndTapWhilePlayingRestarts() {
        launch();
        tap(0);
        assertPlaying(service, "Low tone");

        // Lets 200 ms of the 400 ms clip pass, so a restart has a nonzero position to go back
        // from.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // Robolectric's MediaPlayer restarts its clock on start() while started, so the seek tells, not the position.
        final List<Integer> seeks = new ArrayList<Integer>();
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_POSITION_CHANGED);
        // An IntentFilter rejects an intent carrying any category the filter does not list, so the
        // default category is added in case the broadcast carries it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(device.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seeks.add(intent.getIntExtra(AudioService.EXTRA_SEEK_POSITION, -1));
            }
        }, filter);
        // The second tap on the playing row must produce exactly one seek, to 0, caught by the
        // receiver registered after the first play.
        tap(0);
        assertPlaying(service, "Low tone");
        assertEquals(Arrays.asList(0), seeks);
    }

    @Test
    public void buttonsPauseStopAndMove() {
        launch();
        tap(0);
        // Pausing must change both the service state and the notification text.
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals("Low tone (Paused)", notificationText(service));

        // Next and previous each start playback even when the track they leave is paused.
        click(R.id.next);
        assertPlaying(service, "Middle tone");
        click(R.id.prev);
        assertPlaying(service, "Low tone");

        click(R.id.stop);
        assertTrue(service.isStopped());
        // Stopping must also take the service out of the foreground, which Robolectric's service
        // shadow records.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void clipThatFailsShowsErrorInTitleLine() {
        launch();
        // Row 1 becomes a stream at a loopback address, and Robolectric's MediaPlayer is set to
        // throw IOException for that data source, so the failure happens without any network.
        AudioItem item = service.getPlaylist().getItem(1);
        item.uri = "http://127.0.0.1/broken.mp3";
        item.type = AudioItem.Type.STREAM;
        ShadowMediaPlayer.addException(DataSource.toDataSource(item.uri), new IOException("bad clip"));
        tap(1);
        // After the failure the service stops and the screen's title line shows a message built
        // from the track title.
        assertTrue(service.isStopped());
        assertEquals("Unable to play Middle tone", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void focusIsAskedOnPlayAndGivenUpOnStop() {
        launch();
        tap(0);
        // assertSame: the exact request object the service keeps must be the one passed to
        // requestAudioFocus, and later the one abandoned.
        assertSame(service.getFocusRequest(), audioManager().getLastAudioFocusRequest().audioFocusRequest);
        click(R.id.stop);
        assertSame(service.getFocusRequest(), audioManager().getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void noisyAudioPauses() {
        launch();
        tap(0);
        // Sent as an ordinary broadcast rather than a local one, because becoming noisy is a
        // system broadcast.
        device.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        device.pump();
        assertTrue(service.isPaused());
    }

    @Test
    public void playAfterDownloadLoadsUnknownPlaylistThenPlays() throws Exception {
        // The playlist is saved to the file the load intent names; the play then asks for index 2
        // of a playlist id the new AudioService does not have, with a pending intent wrapping that
        // load.
        new Playlist.Loader(tones("Audio20791/playlist_0")).save(device.app, "Audio20791_playlist.json");
        Intent load = Audio20791_PlaylistManager.buildLoadIntent(device.app, "Audio20791_playlist.json");
        device.app.startService(new Intent("com.mivorio.dev230101.app214462.audio.action.PLAY", null, device.app, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 2)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, "Audio20791/playlist_0")
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(device.app, 1, load, 0)));
        device.pump();

        // Device created the AudioService when it delivered the play, so this returns the instance
        // that handled it.
        AudioService audio = device.service(AudioService.class);
        assertEquals("Audio20791/playlist_0", audio.getPlaylist().id);
        assertPlaying(audio, "High tone");
    }

    @Test
    public void clipEndFollowsRepeatMode() {
        AudioService audio = device.service(AudioService.class);
        Playlist playlist = tones("p");
        // Driven without the screen: the playlist and the auto-advance flag are set on the service
        // directly.
        audio.setPlaylist(playlist);
        audio.setAutoAdvance(true);
        // From High tone (2), the end of the clip moves to Top tone (3); at the end of Top tone,
        // with repeat off, there is no next track, so the service stops and the index stays at 3.
        play(audio, 2);
        clipEnd();
        assertPlaying(audio, "Top tone");
        clipEnd();
        assertTrue("repeat off with auto-advance stops at the end of the list", audio.isStopped());
        assertEquals(3, playlist.getCurrentIndex());

        audio.setAutoAdvance(false);
        audio.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With auto-advance off and repeat set to all tracks, the end of Top tone (3) wraps to Low
        // tone (0).
        play(audio, 3);
        clipEnd();
        assertPlaying(audio, "Low tone");
        audio.setRepeatMode(Playlist.RepeatMode.OFF);
        clipEnd();
        assertTrue("repeat off without auto-advance stops after the clip", audio.isStopped());

        // The last part goes through the screen: the clip on row 1 ends and Middle tone plays
        // again, which shows that one click on the repeat indicator sets a mode that repeats the
        // single track.
        launch();
        click(R.id.indicator_repeat);
        tap(1);
        clipEnd();
        assertPlaying(service, "Middle tone");
    }

    @Test
    public void focusLossPausesAndOnlyTransientLossResumesOnGain() {
        service.setPlaylist(tones("p"));
        play(service, 0);
        // The listener comes from the focus request the play made, so the calls to it below stand
        // in for the system's focus changes.
        AudioManager.OnAudioFocusChangeListener listener = audioManager().getLastAudioFocusRequest().listener;

        // A transient loss pauses, and a gain after it resumes the same track.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        device.pump();
        assertTrue(service.isPaused());
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        device.pump();
        assertPlaying(service, "Low tone");

        // A loss that allows ducking, followed by the user's own pause through the service's pause
        // action: the later gain must not resume playback.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        device.app.startService(new Intent(service.getPauseAction(), null, device.app, SoundboardService.class));
        device.pump();
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        device.pump();
        assertTrue("a pause the user asked for stays", service.isPaused());

        // A permanent loss pauses, and a gain after it leaves playback paused; both changes are
        // sent before a single pump.
        play(service, 0);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        device.pump();
        assertTrue(service.isPaused());
    }

    @Test
    public void seekOnlyInStatesThatAllowIt() {
        // A player built on the service but never prepared; the loop writes its state field
        // directly to check canPerform for every State value.
        AudioPlayer player = new AudioPlayer(service);
        EnumSet<AudioPlayer.State> seekable = EnumSet.of(AudioPlayer.State.PREPARED, AudioPlayer.State.STARTED,
                AudioPlayer.State.PAUSED, AudioPlayer.State.COMPLETED);
        for (AudioPlayer.State state : AudioPlayer.State.values()) {
            player.state = state;
            // The state's name is the failure message, so a mismatch names the state whose answer
            // for SEEK_TO differs from the expected set.
            assertEquals(state.name(), seekable.contains(state), player.canPerform(AudioPlayer.Action.SEEK_TO));
        }
    }
}
