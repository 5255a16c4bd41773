/*
 * Exercises the audio cache service, its downloader and updater services, and the screen's cache
 * context menu against a local HTTP server under Robolectric. Setup resets the shared broadcast
 * manager, the static cache maps and the current playlist, runs background tasks inline, and
 * records chosen local broadcasts in log as "ACTION value" strings that has checks. The server
 * sends a 3000-byte body in two writes and runs midway between them when it is set, so a test can
 * cancel a download part way through. Tests start service intents or menu items, pump the device,
 * then check files, cache items, broadcasts and whether the foreground notification was stopped.
 */
package com.mivorio.dev230101.app214462;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static com.mivorio.dev230101.app214462.CacheItem.Status.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * P prefixes action names and E prefixes extra keys.
     */
    private static final String P = "com.mivorio.dev230101.app214462.", E = P + "extra.";
    /**
     * The server's response body, the expected content of each downloaded file, and the last
     * PROGRESS value, 3000.
     */
    private static final byte[] BODY = new byte[3000];
    private final List<String> log = new ArrayList<>();
    private Device device;
    private AudioCacheService cache;
    private HttpServer server;
    /**
     * Volatile because the test thread sets it and the server's handler thread reads it.
     */
    private volatile Runnable midway;

    @Before
    public void setUp() throws IOException {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Cache maps held statically by the service would otherwise carry over from earlier tests.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        Audio20791_PlaylistManager.setCurrentPlaylist(null);
        device = new Device();
        // Device.pump can return just before a finished task's result reaches the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        cache = device.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Listens for the six cache broadcasts plus the downloader's progress and cancel and the
        // updater's cancel.
        for (String a : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED"}) {
            filter.addAction(P + "AudioCache.broadcast." + a);
        }
        filter.addAction(P + "FileDownloader.broadcast.PROGRESS");
        filter.addAction(P + "FileDownloader.broadcast.CANCELLED");
        filter.addAction(P + "AudioCacheUpdater.broadcast.CANCELLED");
        LocalBroadcastManager.getInstance(device.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the first listed extra found is logged, with the action's last dotted
                // segment, so a download finish with FROM_URI logs "DOWNLOADED <url>"; an intent
                // with none of these extras is not logged.
                Bundle b = intent.getExtras();
                for (String k : new String[] {"PROGRESS_BYTES", "FROM_URI", "ERROR_MESSAGE", "FILE", "FILENAME", "KEY"}) {
                    if (b.containsKey(E + k)) {
                        log.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + " " + b.get(E + k));
                        return;
                    }
                }
            }
        }, filter);
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            // Paths ending in .html get text/html so the error test can see that type refused;
            // every other path gets audio/mpeg.
            x.getResponseHeaders().add("Content-Type", x.getRequestURI().getPath().endsWith(".html") ? "text/html" : "audio/mpeg");
            // The full length is declared up front, and the first 100 bytes are flushed so the
            // client has them before midway runs.
            x.sendResponseHeaders(200, BODY.length);
            OutputStream out = x.getResponseBody();
            out.write(BODY, 0, 100);
            out.flush();
            if (midway != null) midway.run();
            out.write(BODY, 100, BODY.length - 100);
            out.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /**
     * Checks that every entry is present in any order; a failure prints the whole log.
     */
    private void has(String... entries) {
        assertTrue(log.toString(), log.containsAll(Arrays.asList(entries)));
    }

    private void start(String action, String key, String value) {
        // Starts the cache service with one action and one string extra, then pumps so its work
        // finishes.
        device.app.startService(new Intent(P + "AudioCache.action." + action, null, device.app, AudioCacheService.class).putExtra(E + key, value));
        device.pump();
    }

    /**
     * Path, status, pinned, cached and progress in one string so whole items compare at once, such
     * as "<path> DOWNLOADED true false 0".
     */
    private static String show(CacheItem i) {
        return i.path + " " + i.status + " " + i.pinned + " " + i.cached + " " + i.progress;
    }

    private Audio20791 launch() throws IOException {
        String[] uris = {url("a.mp3"), url("b.mp3")};
        // Both tracks use the same server URL for all three string fields and the download kind,
        // saved as the screen's playlist before launching.
        new Playlist.Loader(new Playlist.PlaylistBuilder("p1", "P").withTracks(uris, uris, uris, new String[] {"download", "download"}).build())
                .save(device.app, "Audio20791_playlist.json");
        return device.launch().get();
    }

    private void select(Audio20791 screen, int group, int row) {
        // The item id is the row and the group the action, and the screen must report the item
        // handled; select does not pump, so its effects can be inspected first.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        assertTrue(screen.onContextItemSelected(item));
    }

    private void menu(Audio20791 screen, int group, int row) {
        select(screen, group, row);
        device.pump();
    }

    @Test
    public void downloadIntentCachesTheFileThenAlreadyInCacheThenDelete() throws IOException {
        String a = url("a.mp3");
        start("DOWNLOAD", "FROM_URI", a);
        File file = new File(cache.getFilePath(a));
        assertEquals(new File(cache.getCachePath(), "a.mp3"), file);
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        has("DOWNLOADING " + a, "PROGRESS " + BODY.length, "DOWNLOADED " + a);
        // After the download the item is pinned, not marked cached and at progress 0.
        assertEquals(file.getPath() + " DOWNLOADED true false 0", show(cache.getItem(a)));
        assertTrue(shadowOf(cache).isForegroundStopped());

        // Queuing an existing file still returns true but reports ALREADY_IN_CACHE and drops the
        // foreground notification again.
        assertTrue(cache.queueDownload(a));
        device.pump();
        has("ALREADY_IN_CACHE " + a);
        assertTrue(shadowOf(cache).isForegroundStopped());

        // Deleting removes the file and sets the item back to READY, unpinned.
        start("DELETE", "FROM_URI", a);
        assertFalse(file.exists());
        has("DELETED " + a);
        assertEquals(READY, cache.getItem(a).status);
        assertFalse(cache.getItem(a).pinned);
    }

    @Test
    public void foregroundNotificationGoesWhenTheLastDownloadEnds() {
        ShadowService shadow = shadowOf(cache);
        // Both calls start the foreground notification, but neither download runs until its
        // service intent is started.
        assertTrue(cache.startDownload(url("a.mp3"), false, false, null));
        assertTrue(cache.queueDownload(url("b.mp3")));
        assertNotNull(shadow.getLastForegroundNotification());
        ShadowApplication app = shadowOf(device.app);
        // The two queued intents are taken in order and run one at a time; the notification stays
        // while the second is pending and goes after it.
        Intent first = app.getNextStartedService(), second = app.getNextStartedService();
        device.app.startService(first);
        device.pump();
        has("DOWNLOADED " + url("a.mp3"));
        assertFalse(shadow.isForegroundStopped());
        device.app.startService(second);
        device.pump();
        has("DOWNLOADED " + url("b.mp3"));
        assertTrue(shadow.isForegroundStopped());
    }

    @Test
    public void htmlAnswerOrUnreachableUrlIsAnError() {
        // Port 1 on the local address is unreachable.
        String html = url("page.html"), dead = "http://127.0.0.1:1/a.mp3";
        cache.queueDownload(html);
        cache.queueDownload(dead);
        device.pump();
        assertEquals(ERROR, cache.getItem(html).status);
        assertEquals(ERROR, cache.getItem(dead).status);
        has("ERROR Unacceptable content type text/html: " + html);
        // Both failures log an ERROR with a non-empty message, one for each URL.
        assertEquals(log.toString(), 2, log.stream().filter(s -> s.startsWith("ERROR ") && s.length() > 6).count());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void downloadForAnotherCacheFileIsWrittenThereByTheUpdater() throws IOException {
        String a = url("a.mp3");
        // The download is queued while other.dat is selected and the selection is switched back
        // before it runs, so it must still be recorded in other.dat.
        cache.selectCache("other.dat", false);
        cache.queueDownload(a);
        cache.selectCache("audio_cache.dat", false);
        device.pump();
        has("DOWNLOADED " + a);
        assertFalse(cache.isItemLoaded(a));
        AudioCacheMap other = new AudioCacheMap();
        other.load(device.app, "other.dat", new SimpleCancelToken());
        assertTrue(other.isCached(a));
        assertEquals(DOWNLOADED, other.getStatus(a));
        assertTrue(new File(other.getPath(a)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void savedCacheLoadsBackTheSameAndAMissingFileIsAnError() {
        String a = url("a.mp3"), b = url("b.mp3");
        // Selecting a cache file that was never saved is reported with an ERROR broadcast.
        cache.selectCache("x.dat", false);
        device.pump();
        has("ERROR ");
        AudioCacheMap saved = cache.cacheMap;
        saved.setPath(a, "/cache/a.mp3");
        saved.setPinned(a, true);
        saved.setProgressStatus(a, 40, DOWNLOADED);
        saved.setStatus(b, ERROR);
        // After saving, y.dat is selected so loading x.dat must read the file back rather than
        // reuse the map in memory.
        start("SAVE_CACHE", "FILENAME", "x.dat");
        has("SAVED x.dat");
        cache.selectCache("y.dat", false);
        start("LOAD_CACHE", "FILENAME", "x.dat");
        AudioCacheMap loaded = AudioCacheService.getCache("x.dat");
        // The loaded map is a new object whose items match the saved ones field by field.
        assertNotSame(saved, loaded);
        assertEquals(show(saved.getItem(a)), show(loaded.getItem(a)));
        assertEquals(show(saved.getItem(b)), show(loaded.getItem(b)));
    }

    @Test
    public void screenMergesItsOwnCacheFileOnce() throws IOException {
        String a = url("a.mp3"), b = url("b.mp3");
        File own = device.app.getFileStreamPath("Audio20791_cache.dat");
        AudioCacheMap map = new AudioCacheMap();
        // The screen's own cache file holds one stopped item at progress 10.
        map.setProgressStatus(a, 10, STOPPED);
        map.save(device.app, own.getName(), new SimpleCancelToken());
        // Launching merges that file into the audio_cache.dat map and deletes it.
        device.launch();
        assertFalse(own.exists());
        assertSame(cache.cacheMap, AudioCacheService.getCache("audio_cache.dat"));
        assertEquals(show(map.getItem(a)), show(cache.getItem(a)));

        map.setStatus(b, STOPPED);
        map.save(device.app, own.getName(), new SimpleCancelToken());
        // A second launch neither deletes a new copy of the file nor loads its items, so the merge
        // happens once.
        device.launch();
        assertTrue(own.exists());
        assertFalse(cache.isItemLoaded(b));
    }

    @Test
    public void screenDownloadsDeletesAndDownloadsToPlay() throws IOException {
        Audio20791 screen = launch();
        String a = url("a.mp3");
        // Group 12 downloads row 0, 19 deletes it, and 11 downloads it and then plays it.
        menu(screen, 12, 0);
        File file = new File(cache.getFilePath(a));
        assertTrue(file.exists());
        assertEquals(DOWNLOADED, cache.getItem(a).status);
        menu(screen, 19, 0);
        assertFalse(file.exists());
        assertEquals(READY, cache.getItem(a).status);

        menu(screen, 11, 0);
        assertTrue(file.exists());
        AudioService player = device.service(AudioService.class);
        assertTrue(player.isPlaying());
        assertEquals(a, player.getCurrentItem().uri);
    }

    @Test
    public void screenCancelsADownload() throws IOException {
        Audio20791 screen = launch();
        String a = url("a.mp3");
        // Download then cancel are selected without pumping, so both service intents wait in the
        // queue.
        select(screen, 12, 0);
        select(screen, 13, 0);
        ShadowApplication app = shadowOf(device.app);
        Intent download = app.getNextStartedService(), cancel = app.getNextStartedService();
        assertEquals(P + "FileDownloader.action.CANCEL", cancel.getAction());
        FileDownloader downloader = device.service(FileDownloader.class);
        // The cancel reaches the downloader from the server thread after the first 100 bytes are
        // sent.
        midway = () -> downloader.onStartCommand(cancel, 0, 2);
        device.app.startService(download);
        device.pump();
        has("CANCELLED " + a);
        // A cancelled download never reports DOWNLOADED, ends CANCELLED and leaves no file behind.
        assertFalse(log.toString(), log.contains("DOWNLOADED " + a));
        assertEquals(CANCELLED, cache.getItem(a).status);
        assertFalse(new File(cache.getFilePath(a)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
        // Cancelling when nothing is downloading starts no service.
        select(screen, 13, 0);
        assertNull(app.peekNextStartedService());
        // A cancel with no extras stops any job.
        downloader.onStartCommand(new Intent(P + "FileDownloader.action.CANCEL"), 0, 3);
        device.pump();
    }

    /** An updater that a cancel reaches, as it does from the screen, as it opens its cache file. */
    public static class CancelledUpdater extends AudioCacheUpdater {
        /**
         * Static because the service instance is built by Robolectric; it picks whether the cancel
         * comes while loading or while saving.
         */
        static boolean onSave;

        @Override
        public FileInputStream openFileInput(String name) throws FileNotFoundException {
            // When loading, the cancel arrives as the cache file is opened for reading.
            if (!onSave) cancel();
            return super.openFileInput(name);
        }

        @Override
        public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
            // When saving, it arrives as the file is opened for writing.
            if (onSave) cancel();
            return super.openFileOutput(name, mode);
        }

        private void cancel() {
            // A cancel intent followed by onDestroy, as when the service is stopped.
            onStartCommand(new Intent(P + "AudioCacheUpdater.action.CANCEL"), 0, 2);
            onDestroy();
        }
    }

    @Test
    public void updaterCancelledWhileLoadingOrSavingReportsOnlyTheCancel() throws IOException {
        // An empty cache file is saved first so loading u.dat can succeed.
        new AudioCacheMap().save(device.app, "u.dat", new SimpleCancelToken());
        for (boolean onSave : new boolean[] {false, true}) {
            CancelledUpdater.onSave = onSave;
            log.clear();
            // Marks key k downloaded in u.dat; for both cancel points the log must hold only
            // "CANCELLED k", with no SAVED or ERROR.
            Robolectric.buildService(CancelledUpdater.class).create().get().onHandleIntent(new Intent(P + "AudioCacheUpdater.action.SET_DOWNLOADED")
                    .putExtra(E + "AUDIO_CACHE_FILENAME", "u.dat").putExtra(E + "KEY", "k").putExtra(E + "PATH", "/k.mp3"));
            device.pump();
            assertEquals(Arrays.asList("CANCELLED k"), log);
        }
    }

    @Test
    public void screenPlaysPausesStopsAndResetsTheCurrentRow() throws IOException {
        Audio20791 screen = launch();
        String a = url("a.mp3");
        SoundboardService player = device.service(SoundboardService.class);
        // Group 14 plays row 0, which becomes the current row.
        menu(screen, 14, 0);
        assertTrue(player.isPlaying());
        assertEquals(a, player.getCurrentItem().uri);
        shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
        // Group 16 on row 1, which is not current, leaves playback running; on row 0 it pauses.
        menu(screen, 16, 1);
        assertTrue(player.isPlaying());
        menu(screen, 16, 0);
        assertTrue(player.isPaused());
        // After progress 200 is stored, group 18 sets both the player position and the cached
        // progress back to 0.
        cache.setItemProgress(a, 200);
        menu(screen, 18, 0);
        assertEquals(0, player.getCurrentPosition());
        assertEquals(0, cache.getItem(a).progress);
        // Group 15 resumes playback and 17 stops it.
        menu(screen, 15, 0);
        assertTrue(player.isPlaying());
        menu(screen, 17, 0);
        assertTrue(player.isStopped());
    }
}
