/*
 * Tests the track info dialogs that the screen opens from a row's context menu. setUp saves a
 * two-track playlist, a bundled clip and a stream whose host is a local HttpServer, under the file
 * name the screen loads. For the clip, Robolectric's metadata retriever is given tags. For the
 * stream, the server's /7.html handler counts requests, waits on gate and returns the page field,
 * so a test sets the body and can hold the answer back. ask selects a row through
 * onContextItemSelected and returns the latest dialog, and text reads a view from it.
 */
package com.mivorio.dev230101.app214462;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private Device device;
    private HttpServer server;
    /**
     * Counts hits on the status page, so a test can check the page is fetched only once.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * volatile because these are set on the test thread and read on the server's handler thread; a
     * latch with a count of 0 lets every request through at once.
     */
    private volatile String page;
    private volatile CountDownLatch gate = new CountDownLatch(0);

    @Before
    public void setUp() throws Exception {
        device = new Device();
        Audio20791_PlaylistManager.setCurrentPlaylist(null);
        // Port 0 takes any free port; the port actually bound is read back below to build the
        // stream URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", x -> {
            requests.incrementAndGet();
            try {
                // Blocks this request until the test counts the latch down, so the app's
                // background fetch stays pending while the test acts on the screen.
                gate.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            byte[] body = page.getBytes("UTF-8");
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        // Row 0 is a bundled asset with a description; row 1 is a stream on this server with no
        // description.
        Playlist playlist = new Playlist.PlaylistBuilder("Audio20791/playlist_0", "Soundboard").withTracks(
                new String[]{"tone_low.wav", url + "/stream"},
                new String[]{"Low tone", "Radio"},
                new String[]{"A short tone at 220 Hz.", null},
                new String[]{"asset", "stream"}).build();
        // Saved just now under the name the screen loads, so launch finds a fresh playlist with
        // these two rows.
        new Playlist.Loader(playlist).save(device.app, "Audio20791_playlist.json");
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once and frees its port before the next test.
        server.stop(0);
    }

    @Test
    public void bundledClipShowsItsTagsAndDescription() {
        // Maps every file-descriptor data source to the key clip, so the metadata added below is
        // what the retriever returns for the asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "clip");
        ShadowMediaMetadataRetriever.addMetadata("clip", METADATA_KEY_TITLE, "Low");
        ShadowMediaMetadataRetriever.addMetadata("clip", METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata("clip", METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata("clip", METADATA_KEY_YEAR, "2023");
        Audio20791 screen = device.launch().get();

        // The loading dialog shows at once; the background read runs only when pumped, and then
        // the info dialog replaces it.
        Dialog loading = ask(screen, 0);
        assertTrue(loading instanceof ProgressDialog && loading.isShowing());
        device.pump();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        // Robolectric's removeDialog forgets the dialog (3: METADATA_LOADING) without dismissing it.
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals("Low", text(info, R.id.title_text));
        assertEquals("Tone Maker", text(info, R.id.artist_text));
        assertEquals("Tones", text(info, R.id.album_text));
        assertEquals("2023", text(info, R.id.year_text));
        assertEquals("A short tone at 220 Hz.", text(info, R.id.description_text));
        // A bundled clip has no status line, so that view is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void liveStreamShowsItsStatusPage() {
        // The assertions below read this line as listeners 12, a 1 shown as Online, peak 30, max
        // 100, unique 20 and bitrate 128; everything after the sixth comma is the song, commas
        // included.
        page = "<html><body>12,1,30,100,20,128,Song, with, commas</body></html>";
        Audio20791 screen = device.launch().get();

        ask(screen, 1);
        device.pump();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        // The title line is the row title, then a blank line, then the song.
        assertEquals("Radio\n\nSong, with, commas", text(info, R.id.title_text));
        assertEquals("Online\nListeners: 12 (20 unique)\nPeak listeners: 30\nMax listeners: 100\nBitrate: 128 kbps",
                text(info, R.id.shoutcast_text));
    }

    @Test
    public void pageThatIsNoStatusLineShowsTheTitleAloneAndIsNotFetchedAgain() {
        page = "<html><body>Not a status line</body></html>";
        Audio20791 screen = device.launch().get();

        ask(screen, 1);
        device.pump();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Radio", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.description_text).getVisibility());
        // After the dismiss, asking again shows the same dialog object and makes no second
        // request, so the first result is kept.
        info.dismiss();
        ask(screen, 1);
        device.pump();
        assertTrue(info.isShowing());
        assertEquals(1, requests.get());
    }

    @Test
    public void cancellingTheLoadingDialogCancelsTheTask() {
        page = "1,1,1,1,1,128,Song";
        // The closed gate holds the server's answer, so the task is still waiting on the fetch
        // when the loading dialog is cancelled; the gate opens only after that, and then no dialog
        // with id 2 may remain.
        gate = new CountDownLatch(1);
        Audio20791 screen = device.launch().get();

        Dialog loading = ask(screen, 1);
        loading.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        gate.countDown();
        device.pump();
        assertNull(shadowOf(screen).getDialogById(2));
    }

    private static Dialog ask(Audio20791 screen, int row) {
        // Builds a context menu item whose id is the row index and whose group id is 6, and hands
        // it to the screen as a selection.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        // Reads a TextView in the dialog by id.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
