/*
 * Drives the soundboard screen under Robolectric through its toolbar, buttons, options menu and
 * row context menus, and checks the list, toasts, shared text, the playback service and the system
 * default sounds. Before each test the shared local broadcast manager and the current playlist are
 * reset, external storage write permission is granted and storage is mounted, so no earlier test
 * leaves screens or a playlist behind. Most helpers pair a user action with a device pump so the
 * assertions see the settled result, and row lookups idle the main looper first so the list has
 * bound its rows. Tests that need another playlist write it to the screen's playlist file before
 * launching.
 */
package com.mivorio.dev230101.app214462;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Audio20791Test {
    /**
     * Private file name the screen keeps its playlist under; the refresh test deletes it and
     * expects it written again, and the refusal test saves its own playlist there before launch.
     */
    private static final String JSON = "Audio20791_playlist.json";
    private Device device;
    /**
     * Kept so a test can pause, stop and destroy the screen and then launch it again.
     */
    private ActivityController<Audio20791> controller;
    private Audio20791 screen;

    @Before
    public void setUp() {
        // Screens of earlier tests stay registered on the shared LocalBroadcastManager.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Clearing the current playlist keeps one from an earlier test from being current when the
        // screen starts.
        Audio20791_PlaylistManager.setCurrentPlaylist(null);
        device = new Device();
        // With the permission granted, setting a default sound copies the clip without asking; the
        // permission test denies it again.
        shadowOf(device.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Mounted storage lets clips be copied into the public sound folders; the refusal test
        // switches it to removed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private void launch() {
        controller = device.launch();
        screen = controller.get();
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private PlaylistAdapter adapter() {
        return (PlaylistAdapter) list().getAdapter();
    }

    /**
     * Idles the main looper for 20 ms first so the list has laid out and bound rows after a data
     * or selection change; findViewHolderForAdapterPosition returns null for a position with no
     * bound holder, and reading itemView would then throw.
     */
    private View row(int position) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private void click(View view) {
        view.performClick();
        device.pump();
    }

    private void click(int id) {
        click(screen.findViewById(id));
    }

    /**
     * The shadow dispatches the options item as if the user picked it.
     */
    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        device.pump();
    }

    private Menu optionsMenu() {
        // The menu is read from the toolbar, and onPrepareOptionsMenu is called by hand so checked
        // states match the screen's current repeat mode before they are read.
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private SoundboardService service() {
        return device.service(SoundboardService.class);
    }

    /**
     * Share must start an ACTION_SEND activity; its text extra is returned for comparison with
     * "Listening to ...".
     */
    private String share() {
        menu(R.id.share);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private ContextMenu contextMenu(int position) {
        // A fresh ContextMenuBuilder is filled by the row view itself, so the items are exactly
        // those offered for that row.
        ContextMenu menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        return menu;
    }

    /**
     * Each title is followed by ";", so items "A" and "B" give "A;B;" and one equality check
     * covers both the items and their order; an empty menu gives "".
     */
    private String titles(Menu menu) {
        String titles = "";
        for (int i = 0; i < menu.size(); i++) {
            titles += menu.getItem(i).getTitle() + ";";
        }
        return titles;
    }

    private void choose(MenuItem item) {
        screen.onContextItemSelected(item);
        device.pump();
    }

    /**
     * Sets the write-settings app op for this app's uid and package, which decides whether the
     * screen may change system default sounds without sending the user to settings.
     */
    private void writeSettings(int mode) {
        AppOpsManager ops = (AppOpsManager) device.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), device.app.getPackageName(), mode);
    }

    /**
     * The copy in the public folder must have the asset's byte length, and the system default for
     * the type must be the file URI of that copy; the descriptor is closed once its length is
     * read.
     */
    private void assertDefault(int type, String folder, String clip) throws IOException {
        File copy = new File(Environment.getExternalStoragePublicDirectory(folder), clip);
        AssetFileDescriptor asset = device.app.getAssets().openFd(clip);
        assertEquals(asset.getLength(), copy.length());
        asset.close();
        assertEquals(Uri.fromFile(copy), RingtoneManager.getActualDefaultRingtoneUri(device.app, type));
    }

    @Test
    public void launchShowsTheTitleAndTheClipsAndATapPlaysOne() {
        launch();
        assertEquals("Soundboard", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        // The default playlist holds four clips, "Low tone" first and "Top tone" last.
        assertEquals(4, adapter().getItemCount());
        assertEquals("Low tone", ((TextView) row(0)).getText().toString());
        assertEquals("Top tone", adapter().getItem(3).title);
        // Tapping row 1 plays "Middle tone" and marks that row selected.
        click(row(1));
        assertTrue(service().isPlaying());
        assertEquals("Middle tone", service().getCurrentItem().title);
        assertTrue(row(1).isSelected());
    }

    @Test
    public void previousAndNextMoveTheCurrentRowOrSayThereIsNoPlaylist() {
        // Built directly and clicked without a pump, so the first next arrives before a playlist
        // is available and only shows the toast.
        screen = Robolectric.buildActivity(Audio20791.class).setup().get();
        screen.findViewById(R.id.next).performClick();
        assertEquals("There is no playlist", toast());
        // After the pump the playlist is in place and next selects row 0.
        device.pump();
        click(R.id.next);
        assertTrue(row(0).isSelected());
        // With the service's playlist cleared, next, next, previous still steps through the rows:
        // from row 0 that is +1, +1, -1, ending on row 1 with row 0 no longer selected.
        service().setPlaylist(null);
        click(R.id.next);
        click(R.id.next);
        click(R.id.prev);
        assertTrue(row(1).isSelected());
        assertFalse(row(0).isSelected());
    }

    @Test
    public void repeatGoesOffOneAllOffWithToastsAndIsKeptAfterARelaunch() {
        launch();
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        int[] items = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        // Three clicks on the repeat indicator cycle off to one, one to all, all to off, each with
        // its own toast, service mode and checked menu item.
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], toast());
            assertEquals(modes[i], service().getRepeatMode());
            assertTrue(optionsMenu().findItem(items[i]).isChecked());
        }
        // Repeat-all chosen from the menu must survive destroying the screen and launching it
        // again.
        menu(R.id.repeat_mode_all);
        controller.pause().stop().destroy();
        launch();
        assertEquals(4, adapter().getItemCount());
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        // From repeat-all the next click turns repeat off.
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", toast());
    }

    @Test
    public void refreshExpandsAndSavesTheListShowingProgressUntilDone() {
        launch();
        MenuItem refresh = optionsMenu().findItem(R.id.refresh);
        AudioItem before = adapter().getItem(0);
        // Deleting the saved playlist first shows that refresh writes it again.
        device.app.deleteFile(JSON);
        // Clicked without a pump, so the refresh action view is still expanded while the refresh
        // runs and collapses once it is pumped.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(MenuItemCompat.isActionViewExpanded(refresh));
        device.pump();
        assertFalse(MenuItemCompat.isActionViewExpanded(refresh));
        // Refresh replaces the items with new objects that carry the same titles.
        assertNotSame(before, adapter().getItem(0));
        assertEquals("Low tone", adapter().getItem(0).title);
        assertTrue(device.app.getFileStreamPath(JSON).exists());
        // After a refresh no track is current.
        menu(R.id.goto_current_track);
        assertEquals("There is no current track", toast());
    }

    @Test
    public void shareTellsTheClipPlayingOrTheCurrentRowOrTheTitleAndStopStops() {
        launch();
        // With nothing playing and no row current, the playlist title is shared.
        assertEquals("Listening to Soundboard", share());
        // Next makes row 0 current, so its clip is shared although nothing plays yet.
        click(R.id.next);
        assertEquals("Listening to Low tone", share());
        click(row(1));
        assertEquals("Listening to Middle tone", share());
        menu(R.id.stop);
        assertTrue(service().isStopped());
    }

    @Test
    public void longPressSetsTheClipAsRingtoneOrNotificationSound() throws IOException {
        launch();
        ContextMenu menu = contextMenu(1);
        // Row 1 offers ringtone, notification sound and alarm sound, in that order.
        assertEquals("Set as ringtone;Set as notification sound;Set as alarm sound;", titles(menu));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(device.app, RingtoneManager.TYPE_RINGTONE));
        // Each choice copies row 1's clip into the matching public folder and makes it the default
        // of that type.
        choose(menu.getItem(0));
        assertDefault(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "tone_middle.wav");
        choose(menu.getItem(1));
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "tone_middle.wav");
    }

    @Test
    public void withoutPermissionsTheDialogOpensTheSettingsAndOnReturnTheSoundIsSet() throws IOException {
        // With write settings left at the default mode and storage permission denied, choosing the
        // alarm sound for row 2 opens the permission dialog instead.
        writeSettings(AppOpsManager.MODE_DEFAULT);
        shadowOf(device.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launch();
        choose(contextMenu(2).getItem(2));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The positive button opens the write-settings screen for result with request code 50.
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(50, settings.requestCode);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // Write settings is allowed before the result comes back, so the screen moves on to ask
        // for storage permission.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        screen.onActivityResult(50, 0, null);
        ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
        // Once storage permission is granted and reported as granted, the copy goes ahead and row
        // 2's clip becomes the alarm sound.
        shadowOf(device.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        device.pump();
        assertDefault(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "tone_high.wav");
    }

    @Test
    public void aLiveStreamNoTelephonyOrNoStorageIsRefusedWithAToast() throws IOException {
        // Two tracks: a stream at an unreachable local address and an asset clip; the last array
        // gives each track's kind.
        new Playlist.Loader(new Playlist.PlaylistBuilder("Audio20791/playlist_0", "Soundboard")
                .withTracks(new String[]{"http://127.0.0.1:1/live", "tone_low.wav"}, new String[]{"Live", "Low tone"},
                        new String[]{"", ""}, new String[]{"stream", "asset"}).build()).save(device.app, JSON);
        launch();
        // Row 0 is the live stream, which cannot become the notification sound.
        choose(contextMenu(0).getItem(1));
        assertEquals("A live stream cannot be set as the notification sound", toast());
        // With no phone type the device cannot make calls, so row 1's menu drops the ringtone
        // item.
        shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        ContextMenu menu = contextMenu(1);
        assertEquals("Set as notification sound;Set as alarm sound;", titles(menu));
        // A hand-built item with id 1 and group 1 still asks for the ringtone on row 1, so the
        // handler itself must refuse it.
        RoboMenuItem ringtone = new RoboMenuItem(1);
        ringtone.setGroupId(1);
        choose(ringtone);
        assertEquals("This device cannot make calls, so it has no ringtone", toast());
        // With storage removed, the notification sound for row 1 is refused with a toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(menu.getItem(0));
        assertEquals("Unable to set the notification sound: there is no external storage", toast());
    }
}
