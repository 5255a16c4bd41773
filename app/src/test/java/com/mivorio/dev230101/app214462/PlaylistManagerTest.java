/*
 * Tests the playlist manager's jobs, each an intent started on Audio20791_PlaylistManager and
 * pumped through Device, by the local broadcasts they send and the status the manager stores. A
 * receiver registered in setUp turns each broadcast into a short event string: the last word of
 * the action plus any status and playlist id extras. expect compares those strings and the stored
 * status, then clears the list. dateSavedFile rewrites the timestamp in the saved file so the file
 * looks older. The last tests relaunch the screen on a fresh Device to observe its load, stale and
 * expand decisions, and check Playlist movement directly.
 */
package com.mivorio.dev230101.app214462;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.mivorio.dev230101.app214462.Playlist.AdvanceType.AUTOMATIC;
import static com.mivorio.dev230101.app214462.Playlist.AdvanceType.MANUAL;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String FILE = "Audio20791_playlist.json";
    /**
     * Prefix of every extra key the manager reads and writes; the receiver uses it to read the
     * status and playlist id of a broadcast.
     */
    private static final String X = "com.mivorio.dev230101.app214462.PlaylistManager.extra.";
    /**
     * One hour in milliseconds; jobs carry a maximum age of 24 of them, so a file dated 25 hours
     * back counts as stale.
     */
    private static final long HOUR = 3600000;

    private Device device;
    private Application app;
    /**
     * Event strings in arrival order, filled by the receiver registered in setUp.
     */
    private final List<String> events = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        // Clears LocalBroadcastManager's static singleton by reflection so that getInstance builds
        // a new one for this test's application, instead of reusing an instance that still holds
        // an earlier test's context and receivers.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        Audio20791_PlaylistManager.setCurrentPlaylist(null);
        device = new Device();
        app = device.app;
        IntentFilter filter = new IntentFilter();
        // A single filter covers the five broadcast actions, each formed from the manager's
        // prefix, then broadcast., then the name.
        for (String a : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(Audio20791_PlaylistManager.getPrefix() + "broadcast." + a);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Example: an action ending in .PLAYLIST_NOT_LOADED with status NOT_FOUND becomes
                // PLAYLIST_NOT_LOADED NOT_FOUND; STATUS is appended before PLAYLIST_ID, which
                // gives ERROR CANCELLED_EXPANDING p1 when both are present.
                String e = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                for (String key : new String[]{"STATUS", "PLAYLIST_ID"}) {
                    if (intent.hasExtra(X + key)) e += " " + intent.getStringExtra(X + key);
                }
                events.add(e);
            }
        }, filter);
    }

    private Intent job(String action, String filename) {
        Intent intent = new Intent(Audio20791_PlaylistManager.getPrefix() + "action." + action, null, app, Audio20791_PlaylistManager.class);
        // A null filename leaves the extra out entirely, which is how the save test checks a
        // missing filename; every job gets a maximum age of 24 hours.
        if (filename != null) intent.putExtra(X + "FILENAME", filename);
        intent.putExtra(X + "MAX_AGE_MILLISECS", 24 * HOUR);
        return intent;
    }

    private Intent expand() {
        // An expand job that names the four resource arrays the tracks come from and asks for the
        // result to be saved to FILE.
        return job("EXPAND", FILE).putExtra(X + "SAVE_AFTER_EXPANDING", true)
                .putExtra(X + "FILES_RES_ID", R.array.Audio20791_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audio20791_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio20791_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio20791_track_types);
    }

    private void run(Intent... jobs) {
        // Every job is started before the single pump, so Device delivers them in order;
        // runCancelled depends on this to put CANCEL right behind its job.
        for (Intent job : jobs) app.startService(job);
        device.pump();
    }

    /**
     * Checks the broadcasts and the stored status together, then clears the events so the next
     * step starts from an empty list.
     */
    private void expect(LoadStatus status, String... broadcasts) {
        assertEquals(Arrays.asList(broadcasts), events);
        assertEquals(status, Audio20791_PlaylistManager.readStatus(app));
        events.clear();
    }

    private Playlist clips(String id) {
        Resources r = app.getResources();
        return new Playlist.PlaylistBuilder(id, "Clips").withTracks(r.getStringArray(R.array.Audio20791_track_files),
                r.getStringArray(R.array.Audio20791_track_titles), r.getStringArray(R.array.Audio20791_track_descriptions),
                r.getStringArray(R.array.Audio20791_track_types)).build();
    }

    /**
     * Moves the saved timestamp millisBack earlier and returns the value it held before; with 0 it
     * only reads the value. Example: a file saved at T holds T - 90000000 after dateSavedFile(25 *
     * HOUR).
     */
    private long dateSavedFile(long millisBack) throws Exception {
        File file = new File(app.getFilesDir(), FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        long saved = json.getLong("timestamp");
        Files.write(file.toPath(), json.put("timestamp", saved - millisBack).toString().getBytes("UTF-8"));
        return saved;
    }

    @Test
    public void savedPlaylistLoadsBackTheSame() {
        Playlist saved = clips("p1");
        // Moves track 3 to the front and sets both modes, so the load must keep the saved order
        // and modes rather than rebuild them from the arrays.
        saved.items.add(0, saved.items.remove(3));
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Audio20791_PlaylistManager.setCurrentPlaylist(saved);
        run(job("SAVE", FILE));
        expect(LoadStatus.SAVED, "PLAYLIST_SAVED");

        Audio20791_PlaylistManager.setCurrentPlaylist(null);
        run(job("LOAD", FILE));
        // Loading a file that was just saved reports FRESH and names the playlist id.
        expect(LoadStatus.FRESH, "PLAYLIST_LOADED p1");
        Playlist loaded = Audio20791_PlaylistManager.getCurrentPlaylist();
        assertEquals(saved.items, loaded.items);
        assertEquals("p1", loaded.id);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
    }

    @Test
    public void loadReportsAbsentStaleAndBadFiles() throws Exception {
        run(job("LOAD", FILE));
        expect(LoadStatus.NOT_FOUND, "PLAYLIST_NOT_LOADED NOT_FOUND");
        // An empty filename is reported as an error, not as NOT_FOUND.
        run(job("LOAD", ""));
        expect(LoadStatus.ERROR_LOADING, "ERROR ERROR_LOADING");

        Audio20791_PlaylistManager.setCurrentPlaylist(clips("p1"));
        run(job("SAVE", FILE));
        // The save's own events are dropped; the file is then dated 25 hours back, past the
        // 24-hour maximum age.
        events.clear();
        dateSavedFile(25 * HOUR);
        run(job("LOAD", FILE));
        expect(LoadStatus.STALE, "PLAYLIST_NOT_LOADED STALE");
    }

    @Test
    public void expandBuildsTheCurrentPlaylistFromTheArraysAndSavesIt() {
        run(expand());
        // With no current playlist, the expand fails.
        expect(LoadStatus.ERROR_EXPANDING, "ERROR ERROR_EXPANDING");

        // An empty playlist with id p1 is enough for the expand, which fills it from the arrays.
        Audio20791_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("p1", "Clips").build());
        // A play for a playlist the player lacks asks for the expand and plays what it hands on.
        run(new Intent("com.mivorio.dev230101.app214462.audio.action.PLAY", null, app, AudioService.class)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, "p1")
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, 1, expand(), 0)));
        // The expand broadcasts first and the save second, and the AudioService ends up with the
        // same items as the manager's current playlist.
        expect(LoadStatus.SAVED, "PLAYLIST_EXPANDED p1", "PLAYLIST_SAVED");
        Playlist expanded = Audio20791_PlaylistManager.getCurrentPlaylist();
        assertEquals(expanded.items, device.service(AudioService.class).getPlaylist().items);
        assertEquals(clips("p1").items, expanded.items);
        assertEquals("Clips", expanded.name);
        assertTrue(new File(app.getFilesDir(), FILE).exists());
    }

    @Test
    public void saveNeedsAPlaylistAndAFilename() {
        // Saving fails without a current playlist and also without a filename.
        run(job("SAVE", FILE));
        expect(LoadStatus.ERROR_SAVING, "ERROR ERROR_SAVING");
        Audio20791_PlaylistManager.setCurrentPlaylist(clips("p1"));
        run(job("SAVE", null));
        expect(LoadStatus.ERROR_SAVING, "ERROR ERROR_SAVING");
    }

    @Test
    public void cancelStopsALoadOrAnExpand() throws Exception {
        Audio20791_PlaylistManager.setCurrentPlaylist(clips("p1"));
        runCancelled(job("LOAD", FILE));
        expect(LoadStatus.CANCELLED_LOADING, "ERROR CANCELLED_LOADING");
        // The first cancelled run leaves its manager's worker looper paused, so the second run
        // needs a fresh Device with its own manager service.
        device = new Device();
        runCancelled(expand());
        // A cancelled expand also reports the playlist id.
        expect(LoadStatus.CANCELLED_EXPANDING, "ERROR CANCELLED_EXPANDING p1");
    }

    /** The manager's worker is held until CANCEL has been handed to the manager. */
    private void runCancelled(Intent job) throws Exception {
        Field looper = IntentService.class.getDeclaredField("mServiceLooper");
        looper.setAccessible(true);
        // Pausing the worker looper stops it from running the job the moment it is queued;
        // Device.pump delivers every started intent before it idles the loopers, so the worker
        // runs only after CANCEL has reached the manager.
        shadowOf((Looper) looper.get(device.service(Audio20791_PlaylistManager.class))).pause();
        run(job, job("CANCEL", null));
    }

    private List<String> launch() {
        events.clear();
        // Each relaunch uses a fresh Device and no current playlist, so the screen decides again
        // from the saved file alone.
        Audio20791_PlaylistManager.setCurrentPlaylist(null);
        device = new Device();
        ActivityController<Audio20791> screen = device.launch();
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.get().findViewById(R.id.recycler)).getAdapter();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < adapter.getItemCount(); i++) rows.add(adapter.getItem(i).title);
        // Pumps again after pause and stop, so whatever they start has run before the caller reads
        // the events.
        screen.pause().stop();
        device.pump();
        return rows;
    }

    @Test
    public void screenLoadsTheSavedPlaylistForADayThenExpandsItAgain() throws Exception {
        List<String> titles = Arrays.asList(app.getResources().getStringArray(R.array.Audio20791_track_titles));
        // First launch: there is no file, so the load reports NOT_FOUND and the playlist is built
        // and saved.
        assertEquals(titles, launch());
        assertTrue(events.toString(), events.contains("PLAYLIST_NOT_LOADED NOT_FOUND") && events.contains("PLAYLIST_SAVED"));
        assertTrue(new File(app.getFilesDir(), FILE).exists());

        // A second launch within the day loads the file and never expands.
        assertEquals(titles, launch());
        assertTrue(events.toString(), events.contains("PLAYLIST_LOADED Audio20791/playlist_0") && !events.toString().contains("EXPANDED"));

        // Once dated 25 hours back, the file is stale and the screen expands again; the file then
        // holds a timestamp no older than the one it had before it was dated back.
        long saved = dateSavedFile(25 * HOUR);
        assertEquals(titles, launch());
        assertTrue(events.toString(), events.contains("PLAYLIST_NOT_LOADED STALE") && events.contains("PLAYLIST_EXPANDED Audio20791/playlist_0"));
        assertTrue(dateSavedFile(0) >= saved);
    }

    @Test
    public void playlistMovesByRepeatMode() {
        Playlist p = clips("p1");
        // Four clips at indexes 0 to 3; with the builder's repeat mode, neither kind of next moves
        // past 3 and previous does not move before 0.
        p.setCurrentIndex(3);
        assertFalse(p.next(MANUAL) || p.next(AUTOMATIC));
        p.setCurrentIndex(0);
        assertFalse(p.previous());
        // With one-track repeat, an automatic next stays on 0 while a manual next still moves to
        // 1, but a manual next from the last track fails.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.next(AUTOMATIC) && p.isCurrentIndex(0));
        assertTrue(p.next(MANUAL) && p.isCurrentIndex(1));
        p.setCurrentIndex(3);
        assertFalse(p.next(MANUAL));
        // With all-tracks repeat, movement wraps both ways: next goes from 3 to 0 and previous
        // from 0 to 3.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.next(AUTOMATIC) && p.isCurrentIndex(0));
        assertTrue(p.previous() && p.isCurrentIndex(3));
        assertTrue(p.next(MANUAL) && p.isCurrentIndex(0));
        // isSameAs is false for null and for a playlist with another id built from the same
        // arrays.
        assertFalse(p.isSameAs(null));
        assertTrue(p.isSameAs(clips("p1")) && !p.isSameAs(clips("p2")));
    }
}
