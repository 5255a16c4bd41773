package com.mivorio.dev230101.app214462;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of clips with a current item, its repeat and shuffle modes, and where it came
 * from. It is saved to and loaded from an app-private JSON file through its Loader.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum CreationType { MANUAL }

    /**
     * MANUAL is a skip asked for by the user; AUTOMATIC is the end of a clip, where the repeat
     * mode decides what follows.
     */
    public enum AdvanceType { MANUAL, AUTOMATIC }

    /**
     * Any of these may be null; the loader reads absent keys as null.
     */
    public String id, name, title, author, category, description, audioFolder, sourceUri, ownerClass;
    public int sortOrder;
    public long lastUpdated;
    public CreationType creationType = CreationType.MANUAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** The playback position, in milliseconds, within the current item. */
    public int playlistPosition;
    public List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * -1 means no current item; the getters also treat an out-of-range index as -1.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * Builds the playlist that the loader read.
     */
    public Playlist(Loader loader, Context context) {
        JSONObject json = loader.json;
        id = json.optString("id", null);
        name = json.optString("name", null);
        title = json.optString("title", null);
        author = json.optString("author", null);
        category = json.optString("category", null);
        description = json.optString("description", null);
        audioFolder = json.optString("audioFolder", null);
        sourceUri = json.optString("sourceUri", null);
        ownerClass = json.optString("ownerClass", null);
        sortOrder = json.optInt("sortOrder");
        lastUpdated = json.optLong("lastUpdated");
        // valueOf throws IllegalArgumentException on a name the enum lacks.
        creationType = CreationType.valueOf(json.optString("creationType", CreationType.MANUAL.name()));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
        shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
        playlistPosition = json.optInt("playlistPosition");
        // Taken as saved; an index beyond the items reads as -1 through getCurrentIndex.
        currentIndex = json.optInt("currentIndex", -1);
        JSONArray array = json.optJSONArray("items");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            // A missing or unknown type makes valueOf throw.
            AudioItem audioItem = new AudioItem(item.optString("uri", null), item.optString("title", null),
                    item.optString("description", null), AudioItem.Type.valueOf(item.optString("type")));
            audioItem.artist = item.optString("artist", null);
            audioItem.album = item.optString("album", null);
            audioItem.year = item.optString("year", null);
            items.add(audioItem);
        }
    }

    /**
     * Nothing needs setting up before playlists are compared: their fields and enums are ready
     * once the class is loaded.
     */
    public static void ensureInitialized() {
    }

    /**
     * Whether the screen's playlist goes through the playlist manager (loaded, expanded from the
     * track arrays and saved) rather than being built from the arrays on the spot.
     */
    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    public int size() {
        // items is public and may be set to null; it then counts as empty.
        return items == null ? 0 : items.size();
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < size();
    }

    public AudioItem getItem(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    public int getCurrentIndex() {
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    public void setCurrentIndex(int i) {
        // No range check: an out-of-range value is kept and reads back as -1.
        currentIndex = i;
    }

    public boolean isCurrentIndex(int i) {
        return isValidIndex(i) && i == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * The key the audio cache keeps the item under: its uri.
     */
    public String getFilename(int i) {
        AudioItem item = getItem(i);
        return item != null ? item.uri : null;
    }

    /**
     * Moves to the previous item; from the first item it wraps to the last only when all tracks
     * repeat. Returns whether the current item changed.
     */
    public boolean previous() {
        int size = size();
        if (size == 0) return false;
        // With no current item, previous selects the first item.
        int index = getCurrentIndex();
        if (index > 0) {
            currentIndex = index - 1;
        } else if (index == -1) {
            currentIndex = 0;
        } else if (repeatMode == RepeatMode.ALL_TRACKS && size > 1) {
            // Wraps only with two or more items; a single item returns false.
            currentIndex = size - 1;
        } else {
            return false;
        }
        return true;
    }

    /**
     * Moves to the next item and returns true, or returns false at the end. At the end of a clip
     * (AUTOMATIC) one repeated track stays current; all repeated tracks wrap to the first, with
     * either advance type.
     */
    public boolean next(AdvanceType advanceType) {
        int size = size();
        if (size == 0) return false;
        int index = getCurrentIndex();
        // ONE_TRACK with no current item falls through and starts at index 0.
        if (advanceType == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && index != -1) {
            return true;
        }
        // From -1 this picks index 0. With 3 items at index 2, the next index is 0 only with
        // ALL_TRACKS.
        if (index + 1 < size) {
            currentIndex = index + 1;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
        } else {
            return false;
        }
        return true;
    }

    /**
     * Two playlists are the same playlist when they have the same id, whatever their contents.
     */
    public boolean isSameAs(Playlist other) {
        // Two playlists without an id count as the same.
        return other != null && FieldEquality.equal(id, other.id);
    }

    /**
     * Reads a playlist from, and writes one to, an app-private JSON file. The manager may set
     * state to CANCELLED from another thread while a load runs.
     */
    public static class Loader {
        public enum LoadState { PENDING, RUNNING, CANCELLED, FAILED, FINISHED }

        public volatile LoadState state = LoadState.PENDING;
        /** When the file was saved, in milliseconds since the epoch. */
        public long timestamp;
        private JSONObject json;
        private final Playlist playlist;

        public Loader() {
            this(null);
        }

        public Loader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public void load(Context context, String filename) throws IOException {
            // A loader cancelled before it starts reads nothing and stays CANCELLED.
            if (isCancelled()) return;
            state = LoadState.RUNNING;
            try {
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    // Cancellation is checked between reads. A cancelled load drops what it read
                    // and returns without an exception, leaving json unset.
                    for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                if (isCancelled()) return;
                // The file is parsed only after it has been read whole; a missing timestamp key
                // throws and fails the load.
                json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                state = LoadState.FINISHED;
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                // JSON errors are rethrown as IOException naming the file, so callers handle one
                // exception type.
                throw new IOException(filename + ": " + e.getMessage());
            }
        }

        public void save(Context context, String filename) throws IOException {
            // Saving does not check cancellation and overwrites a CANCELLED state.
            state = LoadState.RUNNING;
            try {
                JSONObject out = new JSONObject();
                // Stamped at save time, so it records the last save rather than any change to the
                // content.
                timestamp = System.currentTimeMillis();
                out.put("timestamp", timestamp);
                // JSONObject.put with a null value leaves the key out, and the loader reads it
                // back as null.
                out.put("id", playlist.id);
                out.put("name", playlist.name);
                out.put("title", playlist.title);
                out.put("author", playlist.author);
                out.put("category", playlist.category);
                out.put("description", playlist.description);
                out.put("audioFolder", playlist.audioFolder);
                out.put("sourceUri", playlist.sourceUri);
                out.put("ownerClass", playlist.ownerClass);
                out.put("sortOrder", playlist.sortOrder);
                out.put("lastUpdated", playlist.lastUpdated);
                out.put("creationType", playlist.creationType.name());
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("playlistPosition", playlist.playlistPosition);
                // The raw index is saved, even when it is out of range.
                out.put("currentIndex", playlist.currentIndex);
                JSONArray array = new JSONArray();
                for (AudioItem audioItem : playlist.items) {
                    JSONObject item = new JSONObject();
                    item.put("uri", audioItem.uri);
                    item.put("title", audioItem.title);
                    item.put("description", audioItem.description);
                    item.put("artist", audioItem.artist);
                    item.put("album", audioItem.album);
                    item.put("year", audioItem.year);
                    item.put("type", audioItem.type.name());
                    array.put(item);
                }
                out.put("items", array);
                // MODE_PRIVATE replaces any existing file of that name.
                OutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    stream.write(out.toString().getBytes("UTF-8"));
                } finally {
                    stream.close();
                }
                state = LoadState.FINISHED;
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(filename + ": " + e.getMessage());
            }
        }
    }

    /**
     * Builds a playlist from the track arrays: files, titles, descriptions and types, one entry
     * per clip. The manager may cancel a build from another thread.
     */
    public static class PlaylistBuilder {
        public enum Source { RESOURCES }

        public enum ExpandState { PENDING, RUNNING, CANCELLED, FINISHED }

        public String id, name, author, category, description, ownerClass;
        public int sortOrder;
        public CreationType creationType = CreationType.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public Source source = Source.RESOURCES;
        public volatile ExpandState state = ExpandState.PENDING;
        /**
         * files starts empty, so a builder given no tracks builds an empty playlist. The other
         * arrays must be at least as long as files.
         */
        private String[] files = new String[0], titles, descriptions, types;

        /**
         * The playlist is named after the app.
         */
        public PlaylistBuilder(Context context) {
            // The id is null and the name is the app's label.
            this(null, context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistBuilder withTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        /**
         * Returns the playlist, or null when the build was cancelled.
         */
        public Playlist build() {
            if (isCancelled()) return null;
            state = ExpandState.RUNNING;
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            // The title is taken from the name as well.
            playlist.title = name;
            playlist.author = author;
            playlist.sortOrder = sortOrder;
            playlist.category = category;
            playlist.description = description;
            playlist.creationType = creationType;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClass = ownerClass;
            playlist.lastUpdated = System.currentTimeMillis();
            for (int i = 0; i < files.length; i++) {
                // Checked before each item, so a cancel during a build returns null at the next
                // item.
                if (isCancelled()) return null;
                playlist.items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.fromString(types[i])));
            }
            state = ExpandState.FINISHED;
            return playlist;
        }

        public void cancel() {
            // May be called from another thread; state is volatile, so build sees the change.
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }
    }
}
