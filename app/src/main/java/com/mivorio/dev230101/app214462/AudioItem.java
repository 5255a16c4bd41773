/*
 * Holds one playlist clip as public mutable fields and passes it between components as a
 * Parcelable. Equality and hashing use only uri, title, description and type, so two items that
 * differ just in artist, album or year are equal. The parcel carries all seven fields in a fixed
 * order, and CREATOR reads them back in that same order.
 */
package com.mivorio.dev230101.app214462;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One clip of a playlist: a file in the app's assets, a remote file that can be downloaded, or a
 * live stream.
 */
public class AudioItem implements Parcelable {

    public enum Type {
        ASSET, DOWNLOAD, STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * Reads a word of the track types array: "asset", "download" or "stream".
         */
        public static Type fromString(String s) {
            // Trimmed and upper-cased in the US locale, so " stream " gives STREAM whatever the
            // device language; any other word makes valueOf throw IllegalArgumentException.
            return valueOf(s.trim().toUpperCase(java.util.Locale.US));
        }
    }

    /**
     * empty() hands out this one instance rather than a new item each time.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    public String uri, title, description, artist, album, year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isDownloadable() {
        return type == Type.DOWNLOAD;
    }

    /**
     * A remote clip's uri means something to others; an asset's path does not.
     */
    public boolean shouldShareUri() {
        return !isAsset();
    }

    public static boolean isSame(AudioItem a, AudioItem b) {
        return FieldEquality.equal(a, b);
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Null becomes the empty string and surrounding spaces are dropped, so " a.mp3 " becomes
     * "a.mp3".
     */
    public static String normalizeUri(String uri) {
        return uri == null ? "" : uri.trim();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AudioItem)) return false;
        AudioItem other = (AudioItem) o;
        return FieldEquality.equal(uri, other.uri) && FieldEquality.equal(title, other.title)
                && FieldEquality.equal(description, other.description) && type == other.type;
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal items get equal hash codes.
        return java.util.Arrays.hashCode(new Object[]{uri, title, description, type});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Type is passed as null and set after the three optional strings, because the parcel
            // holds it last.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
