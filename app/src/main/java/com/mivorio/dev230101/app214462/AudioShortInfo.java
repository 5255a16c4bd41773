package com.mivorio.dev230101.app214462;

/**
 * The tags of a clip shown in the track-info dialog; any of them may be null.
 */
public class AudioShortInfo {
    private final String title, album, artist, year;

    /**
     * The argument order is title, album, artist, year, with album before artist.
     */
    public AudioShortInfo(String title, String album, String artist, String year) {
        this.title = title;
        this.album = album;
        this.artist = artist;
        this.year = year;
    }

    public String getTitle() {
        return title;
    }

    public String getAlbum() {
        return album;
    }

    public String getArtist() {
        return artist;
    }

    public String getYear() {
        return year;
    }
}
