/*
 * Keeps one CacheItem per audio URI. Writers go through entry(), which creates the item on first
 * use. Readers use getItem(), which leaves the map untouched and returns CacheItem.empty() for an
 * unknown URI. Only a status change reaches the listener; progress, path and existence updates are
 * silent.
 */
package com.galtenia.rotilaousku.anak.terbaru;

import android.os.Parcel;
import android.os.Parcelable;

import com.galtenia.rotilaousku.anak.terbaru.CacheItem.CacheState;

import java.io.File;
import java.util.HashMap;

/**
 * The audio cache as a map from audio URI to CacheItem. It crosses to AudioCacheSaver and back from
 * AudioCacheLoader as a Parcelable; the files hold the serialized map.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

    /** Stands for a map that was not created yet. */
    static final AudioCacheMap DEFAULT = new AudioCacheMap();

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        @SuppressWarnings("unchecked")
        public AudioCacheMap createFromParcel(final Parcel source) {
            // The map comes back as the deserialized HashMap itself. A parcel holding a different
            // object type fails here with ClassCastException.
            return new AudioCacheMap((HashMap<String, CacheItem>) source.readSerializable());
        }

        @Override
        public AudioCacheMap[] newArray(final int size) {
            return new AudioCacheMap[size];
        }
    };

    /**
     * Package-visible so that AudioCacheSaver can serialize it directly.
     */
    final HashMap<String, CacheItem> items;
    /**
     * Not written to the parcel, so a map rebuilt from a parcel has no listener until setListener
     * is called.
     */
    private Listener listener;

    public AudioCacheMap() {
        this(new HashMap<String, CacheItem>());
    }

    AudioCacheMap(final HashMap<String, CacheItem> items) {
        this.items = items;
    }

    /** The entry of uri, created when missing. */
    private CacheItem entry(final String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(final String uri) {
        final CacheItem item = items.get(uri);
        // An unknown URI gets CacheItem.empty() and is not added, so contains() stays false for it
        // after any number of reads.
        return item != null ? item : CacheItem.empty();
    }

    /** On Android java.io.tmpdir is the app's cache folder. */
    @Override
    public String getCachePath() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    @Override
    public void setListener(final Listener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(final String uri, final int progress) {
        // Creates the entry when it is missing, so setting progress alone is enough to make
        // contains() return true.
        entry(uri).progress = progress;
    }

    @Override
    public void setProgressStatus(final String uri, final int progress, final CacheState status) {
        // Progress is stored before the status, so a listener called from setStatus can already
        // read the new progress through getItem.
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    @Override
    public void setStatus(final String uri, final CacheState status) {
        entry(uri).state = status;
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    @Override
    public void setPath(final String uri, final String path) {
        entry(uri).path = path;
    }

    @Override
    public void setExists(final String uri, final boolean exists) {
        entry(uri).exists = exists;
    }

    @Override
    public boolean contains(final String uri) {
        return items.containsKey(uri);
    }

    @Override
    public boolean isCached(final String uri) {
        return getItem(uri).exists;
    }

    @Override
    public CacheState getStatus(final String uri) {
        return getItem(uri).state;
    }

    @Override
    public String getFilePath(final String uri) {
        return getItem(uri).path;
    }

    @Override
    public String getSourceUrl(final String uri) {
        // Returns the key itself for a known URI and "" otherwise. The map stores no separate
        // source.
        return contains(uri) ? uri : "";
    }

    @Override
    public String getTempPath(final String uri) {
        // The file name is the URI's hashCode as zero-padded lowercase hex. For example, a
        // hashCode of 255 gives "000000ff" and a hashCode of -1 gives "ffffffff".
        return new File(getCachePath(), String.format("%08x", uri.hashCode())).getPath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeSerializable(items);
    }
}
