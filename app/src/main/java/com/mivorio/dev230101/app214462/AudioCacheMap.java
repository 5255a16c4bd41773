package com.mivorio.dev230101.app214462;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * What is cached, keyed by url, oldest entry first. It is used from the main thread and from
 * IntentService workers, so every access to the entries holds the map's lock; the callbacks are
 * called outside it.
 *
 * An entry counts as cached (a file was downloaded for it) when it has a path and is pinned or
 * has the cached flag: AudioCacheService pins a finished download, AudioCacheUpdater sets the
 * flag. Unpinning clears the flag too, since every caller unpins an entry whose file is gone.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onDeleted(String key, String path, boolean success);
    }

    /** A shared placeholder for "no map"; nothing is attached to or stored in it. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Read once into a local before calling, so they can be set from any thread. Callbacks run on
     * whichever thread changed the map.
     */
    volatile AdBanner.StatusListener statusCallback;
    volatile DeleteCallback deleteCallback;

    // 0: no limit
    private final int maxItems;
    /**
     * Insertion order is age order. entry() adds new keys at the end, a put on an existing key
     * keeps its place, and trim() drops from the front.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap() {
        this(0, null);
    }

    public AudioCacheMap(int maxItems, DeleteCallback deleteCallback) {
        this.maxItems = maxItems;
        this.deleteCallback = deleteCallback;
    }

    /**
     * Replaces the entries with those of the app-private file. Throws FileNotFoundException when
     * there is no such file; when the token is cancelled the map is left as it was.
     */
    public void load(Context context, String filename, CancelToken token) throws IOException {
        StringBuilder text = new StringBuilder();
        // The whole file is read and parsed outside the lock. The entries are then swapped in one
        // locked step, so no reader sees a half-loaded map.
        InputStream in = context.openFileInput(filename);
        try {
            Reader reader = new InputStreamReader(in, "UTF-8");
            char[] buffer = new char[4096];
            int read;
            while ((read = reader.read(buffer)) != -1) {
                // Returning on cancel leaves the map unchanged and throws nothing, so the caller
                // has to check the token.
                if (token.isCancelled()) {
                    return;
                }
                text.append(buffer, 0, read);
            }
        } finally {
            in.close();
        }

        LinkedHashMap<String, CacheItem> loaded = new LinkedHashMap<>();
        try {
            JSONArray array = new JSONObject(text.toString()).getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                if (token.isCancelled()) {
                    return;
                }
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem(object.getString("filename"));
                item.path = object.optString("path", "");
                // A missing status becomes NONE, while an unknown name makes valueOf throw
                // IllegalArgumentException, turned into IOException below. A missing "filename"
                // throws JSONException. With a duplicate filename, the later entry wins but keeps
                // the first one's position.
                item.status = CacheItem.Status.valueOf(object.optString("status", CacheItem.Status.NONE.name()));
                item.pinned = object.optBoolean("pinned");
                item.cached = object.optBoolean("cached");
                item.progress = object.optInt("progress");
                loaded.put(item.filename, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Bad audio cache file " + filename, e);
        }
        if (token.isCancelled()) {
            return;
        }
        // No trim here: a loaded map may hold more than maxItems until its next change.
        synchronized (this) {
            items.clear();
            items.putAll(loaded);
        }
    }

    /**
     * Writes the entries to the app-private file as JSON; a cancelled token stops it before the
     * file is written.
     */
    public void save(Context context, String filename, CancelToken token) throws IOException {
        JSONObject root = new JSONObject();
        try {
            JSONArray array = new JSONArray();
            // The snapshot is built under the lock, and the file is written outside it.
            synchronized (this) {
                for (CacheItem item : items.values()) {
                    JSONObject object = new JSONObject();
                    object.put("filename", item.filename);
                    object.put("path", item.path);
                    object.put("status", item.status.name());
                    object.put("pinned", item.pinned);
                    object.put("cached", item.cached);
                    object.put("progress", item.progress);
                    array.put(object);
                }
            }
            root.put("items", array);
        } catch (JSONException e) {
            throw new IOException("Unable to write audio cache file " + filename, e);
        }
        // Cancel is checked only before the file is opened. Once openFileOutput has truncated the
        // file, the write runs to the end.
        if (token.isCancelled()) {
            return;
        }
        byte[] bytes = root.toString().getBytes("UTF-8");
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
    }

    /**
     * The folder downloads go to: "audio_cache" in the app's external files dir, or in its files
     * dir when there is no external storage.
     */
    public String getDirectory() {
        Context context = applicationContext();
        File dir = context.getExternalFilesDir("audio_cache");
        if (dir == null) {
            dir = new File(context.getFilesDir(), "audio_cache");
        }
        return dir.getAbsolutePath();
    }

    /**
     * A path in getDirectory() named after the url's file name, with "-1", "-2" ... before the
     * extension when that name is taken by an existing file or by another entry.
     */
    public String newPath(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        name = name.replace('/', '_');
        String base = name;
        String extension = "";
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a name like ".ogg" whole as the base. Example: "song.mp3" taken gives
        // "song-1.mp3", then "song-2.mp3".
        if (dot > 0) {
            base = name.substring(0, dot);
            extension = name.substring(dot);
        }
        File dir = new File(getDirectory());
        synchronized (this) {
            File file = new File(dir, name);
            // An existing file counts as taken even if it belongs to this url's own entry. Another
            // url's entry with the same path counts as taken even if no file exists yet.
            for (int n = 1; file.exists() || isPathTaken(url, file.getAbsolutePath()); n++) {
                file = new File(dir, base + "-" + n + extension);
            }
            return file.getAbsolutePath();
        }
    }

    /**
     * Call holding the lock.
     */
    private boolean isPathTaken(String url, String path) {
        for (CacheItem item : items.values()) {
            if (path.equals(item.path) && !item.filename.equals(url)) {
                return true;
            }
        }
        return false;
    }

    public void setPath(String key, String path) {
        if (key == null) return;
        synchronized (this) {
            // Null is stored as "", so the path.length() checks elsewhere never meet null.
            entry(key).path = path != null ? path : "";
        }
        // Any setter may add an entry, so each trims afterwards. This happens outside the lock
        // because trim deletes files and calls deleteCallback.
        trim();
    }

    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.path : "";
    }

    // the file name of the entry's path
    public String getName(String key) {
        String path = getPath(key);
        return path.length() > 0 ? new File(path).getName() : "";
    }

    public void setCached(String key, boolean cached) {
        if (key == null) return;
        synchronized (this) {
            entry(key).cached = cached;
        }
        trim();
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        // A flag alone is not enough: the entry also needs a non-empty path.
        return item != null && (item.cached || item.pinned) && item.path.length() > 0;
    }

    public void setStatus(String key, CacheItem.Status status) {
        if (key == null) return;
        boolean changed;
        synchronized (this) {
            CacheItem item = entry(key);
            // The status is reported only on a real change, and after the lock is released, so the
            // listener may call back into the map.
            changed = item.status != status;
            item.status = status;
        }
        trim();
        if (changed) {
            reportStatus(key, status);
        }
    }

    public synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    public void setProgress(String key, int progress) {
        if (key == null) return;
        synchronized (this) {
            entry(key).progress = progress;
        }
        trim();
    }

    public void setProgressStatus(String key, int progress, CacheItem.Status status) {
        if (key == null) return;
        boolean changed;
        synchronized (this) {
            CacheItem item = entry(key);
            item.progress = progress;
            changed = item.status != status;
            item.status = status;
        }
        trim();
        if (changed) {
            reportStatus(key, status);
        }
    }

    // A pinned entry is never dropped; unpinning also clears the cached flag (see the class comment).
    public void setPinned(String key, boolean pinned) {
        if (key == null) return;
        synchronized (this) {
            CacheItem item = entry(key);
            item.pinned = pinned;
            if (!pinned) {
                item.cached = false;
            }
        }
        // Unpinning can make an old entry droppable right away.
        trim();
    }

    // true when the map has an entry for the key
    public synchronized boolean isLoaded(String key) {
        return items.containsKey(key);
    }

    // a copy of the entry, or CacheItem.empty()
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A copy, so callers cannot change entries without the lock.
        return item != null ? copyOf(item) : CacheItem.empty();
    }

    /**
     * Copies other's entries into this map; other's entry wins, except that one without a path
     * keeps this map's path, cached flag and pin.
     */
    public void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this) return;
        List<CacheItem> copies = new ArrayList<>();
        // The two locks are never held together, so two maps merging into each other from
        // different threads cannot deadlock.
        synchronized (other) {
            for (CacheItem item : other.items.values()) {
                copies.add(copyOf(item));
            }
        }
        synchronized (this) {
            for (CacheItem copy : copies) {
                CacheItem existing = items.get(copy.filename);
                // Example: this map has "/d/a.mp3", pinned, and other's entry has no path. The
                // result keeps "/d/a.mp3", the pin and the cached flag, but takes other's status
                // and progress.
                if (existing != null && copy.path.length() == 0) {
                    copy.path = existing.path;
                    copy.cached = existing.cached;
                    copy.pinned = existing.pinned;
                }
                // An existing key keeps its age position; a new key goes to the end.
                items.put(copy.filename, copy);
            }
        }
        trim();
    }

    // the entry for key, added at the end when there is none; call holding the lock
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    private static CacheItem copyOf(CacheItem item) {
        CacheItem copy = new CacheItem(item.filename);
        copy.path = item.path;
        copy.status = item.status;
        copy.pinned = item.pinned;
        copy.cached = item.cached;
        copy.progress = item.progress;
        return copy;
    }

    private void reportStatus(String key, CacheItem.Status status) {
        AdBanner.StatusListener callback = statusCallback;
        if (callback != null) {
            callback.onStatusChanged(key, status);
        }
    }

    /**
     * Past maxItems, drops the oldest unpinned entries, deletes their files and reports each
     * deleted file to deleteCallback.
     */
    private void trim() {
        List<CacheItem> dropped = null;
        synchronized (this) {
            // Example: maxItems 2 with A (pinned), B, C, D leaves A and D. If too few entries are
            // unpinned, the map stays over the limit.
            if (maxItems > 0 && items.size() > maxItems) {
                dropped = new ArrayList<>();
                Iterator<CacheItem> iterator = items.values().iterator();
                while (items.size() > maxItems && iterator.hasNext()) {
                    CacheItem item = iterator.next();
                    if (!item.pinned) {
                        iterator.remove();
                        dropped.add(item);
                    }
                }
            }
        }
        if (dropped != null) {
            for (CacheItem item : dropped) {
                // Only entries whose file exists are deleted and reported. Other dropped entries
                // vanish silently.
                File file = new File(item.path);
                if (item.path.length() > 0 && file.exists()) {
                    boolean success = file.delete();
                    DeleteCallback callback = deleteCallback;
                    if (callback != null) {
                        callback.onDeleted(item.filename, item.path, success);
                    }
                }
            }
        }
    }

    /**
     * The map has no Context of its own (AudioCacheService makes one in a field initializer), so
     * getDirectory() asks for the running application.
     */
    private static Context applicationContext() {
        try {
            // Any reflection failure becomes IllegalStateException, which getDirectory and newPath
            // pass on to their callers.
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException("No application to find the audio cache folder", e);
        }
    }
}
