/*
 * A plain serializable record of one cached audio file, with public fields that callers read and
 * write directly.
 */
package com.galtenia.rotilaousku.anak.terbaru;

import java.io.Serializable;

/**
 * One entry of the audio cache: where the downloaded file is, whether it exists, its download or
 * playback state and the position to resume from.
 */
public class CacheItem implements Serializable {

    /** Download states first (AudioCacheService), then the playback states the screens show. */
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public String path = "";
    public boolean exists;
    public CacheState state = CacheState.NONE;
    /** The resume position in ms. */
    public int progress;

    /**
     * A new instance on every call, so callers can change the returned item without affecting any
     * other.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
