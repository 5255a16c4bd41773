package com.mivorio.dev230101.app214462;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Copies a clip (an asset under the playlist's audio folder, or a file) into the public
 * Ringtones, Notifications or Alarms folder, adds it to the media store and makes it the default
 * sound of that type. Announces RINGTONE_SET, or ERROR when anything fails, as a local broadcast.
 */
public class SetRingtoneService extends IntentService {

    /**
     * The intent extras that callers fill in: the clip, its asset folder and one of
     * RingtoneManager's TYPE_ constants.
     */
    private static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev230101.app214462.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev230101.app214462.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev230101.app214462.SetRingtoneService.RINGTONE_TYPE";

    private static final String ACTION_RINGTONE_SET = "com.mivorio.dev230101.app214462.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_ERROR = "com.mivorio.dev230101.app214462.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean set = false;
        // Any exception, runtime ones included, ends as an ERROR broadcast, so each intent yields
        // exactly one broadcast.
        try {
            set = setRingtone(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Intent broadcast = new Intent(set ? ACTION_RINGTONE_SET : ACTION_ERROR);
        // LocalBroadcastManager delivers only to filters that contain every category of the
        // intent, so receivers must list CATEGORY_DEFAULT.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private boolean setRingtone(Intent intent) throws IOException {
        if (intent == null) {
            return false;
        }

        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String audioFolder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type counts as a ringtone.
        int ringtoneType = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        if (item == null || item.uri == null || item.uri.length() == 0) {
            return false;
        }

        String directory;
        String typeColumn;
        if (ringtoneType == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            typeColumn = MediaStore.Audio.Media.IS_NOTIFICATION;
        } else if (ringtoneType == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
            typeColumn = MediaStore.Audio.Media.IS_ALARM;
        } else {
            directory = Environment.DIRECTORY_RINGTONES;
            typeColumn = MediaStore.Audio.Media.IS_RINGTONE;
        }

        InputStream in;
        if (item.isAsset()) {
            String assetPath = item.uri;
            if (audioFolder != null && audioFolder.length() > 0) {
                // For example, folder "clips" and uri "bell.ogg" open the asset "clips/bell.ogg".
                assetPath = audioFolder + "/" + assetPath;
            }
            in = getAssets().open(assetPath);
        } else {
            String path = item.uri.startsWith("file:") ? Uri.parse(item.uri).getPath() : item.uri;
            in = new FileInputStream(path);
        }

        // The last path segment, as in "clips/bell.ogg" to "bell.ogg". Without a '/', lastIndexOf
        // gives -1 and the whole uri is kept. A file of the same name in the folder is
        // overwritten.
        String filename = item.uri.substring(item.uri.lastIndexOf('/') + 1);
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        dir.mkdirs();
        File copy = new File(dir, filename);
        // The input stream is closed even when the output file cannot be opened. The output stream
        // is closed before it.
        try {
            OutputStream out = new FileOutputStream(copy);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, copy.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : filename);
        values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(filename));
        // Exactly one of the three flags is true, the one that matches typeColumn.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_RINGTONE.equals(typeColumn));
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_NOTIFICATION.equals(typeColumn));
        values.put(MediaStore.Audio.Media.IS_ALARM, MediaStore.Audio.Media.IS_ALARM.equals(typeColumn));
        Uri uri = null;
        try {
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        } catch (IllegalArgumentException e) {
            // The media store of Android 10 and later may refuse the _data column.
        }
        // A null result from insert also falls back to the plain file uri.
        if (uri == null) {
            uri = Uri.fromFile(copy);
        }

        RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, uri);
        return true;
    }

    /**
     * The type for the file's extension, or "audio/*" when it has none the platform knows.
     */
    private static String getMimeType(String filename) {
        int dot = filename.lastIndexOf('.');
        String mimeType = null;
        if (dot >= 0) {
            // Lowercased with Locale.US so that locale case rules cannot change the extension.
            // "Bell.MP3" is looked up as "mp3".
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(filename.substring(dot + 1).toLowerCase(Locale.US));
        }

        return mimeType != null ? mimeType : "audio/*";
    }
}
