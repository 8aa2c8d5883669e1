/*
 * Carries a track between the playlist, the list adapter and AudioService, including through
 * Intents as a Parcelable. Matching an item against the playing track uses type, uri and title
 * only, so artist, album, year and description never affect isSameItem.
 */
package com.galtenia.rotilaousku.anak.terbaru;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is an asset path (relative to the playlist folder), a file
 * path or a URL, depending on the type.
 */
public class AudioItem implements Parcelable {

    /**
     * The track type, written in lower case in the AudioNNN_track_types arrays: "asset" (a sound
     * bundled in the app's assets), "file" (a file on the device), "remote" (a file on a web
     * server, which can be downloaded to the cache), "stream" (a live stream) and "podcast" (an
     * RSS feed, which Playlist.PlaylistExpander replaces by its episodes).
     */
    public enum TrackType {
        ASSET, FILE, REMOTE, STREAM, PODCAST;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    /**
     * Artist, album and year start as null here and are set after construction, if at all.
     */
    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.ASSET);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** A remote file can be downloaded to the cache; a live stream cannot. */
    public boolean isCacheable() {
        return type == TrackType.REMOTE;
    }

    /** A web address, which can be shared with the track. */
    public boolean hasShareableUri() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isSameItem(AudioItem other) {
        // The comparisons accept null, so two items with a null uri and the same type and title
        // still count as the same item.
        return other != null && type == other.type && equal(uri, other.uri) && equal(title, other.title);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls are the same, but a null and a non-null item never are.
        return a == null ? b == null : a.isSameItem(b);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of these writes must match the reads in createFromParcel, so adding a field
        // means changing both.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        // The type travels by its enum name, and valueOf on the reading side needs exactly that
        // name.
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The type is passed as null and set a few lines later, after the three following
            // strings have been read in order.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
