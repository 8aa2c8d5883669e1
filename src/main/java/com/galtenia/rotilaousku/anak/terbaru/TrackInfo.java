/*
 * An immutable holder filled once by its constructor and read through the getters. The shared
 * EMPTY instance marks an unreadable source, so callers test for it by identity rather than by
 * comparing fields.
 */
package com.galtenia.rotilaousku.anak.terbaru;

/**
 * The tags of a file or asset. A missing tag is "", a missing duration 0.
 */
class TrackInfo {

    /**
     * A TrackInfo built elsewhere with the same empty values is still not EMPTY under ==; only
     * empty() returns the marker.
     */
    private static final TrackInfo EMPTY = new TrackInfo("", "", "", "", "", 0);

    final String title;
    final String artist;
    final String album;
    final String year;
    /** The lyricist or text writer (the ID3 TEXT frame). */
    final String text;
    /**
     * Length in milliseconds, 0 when unknown, matching the EMPTY marker's value.
     */
    final int totalMilliseconds;

    TrackInfo(String title, String artist, String album, String year, String text,
            int totalMilliseconds) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.text = text;
        this.totalMilliseconds = totalMilliseconds;
    }

    /**
     * The result of a source that could not be read, compared with ==.
     */
    static TrackInfo empty() {
        return EMPTY;
    }

    String getTitle() {
        return title;
    }

    String getArtist() {
        return artist;
    }

    String getAlbum() {
        return album;
    }

    String getYear() {
        return year;
    }

    String getText() {
        return text;
    }

    int getTotalMilliseconds() {
        return totalMilliseconds;
    }
}
