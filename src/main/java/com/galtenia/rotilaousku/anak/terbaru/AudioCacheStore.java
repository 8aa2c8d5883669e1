/*
 * Callers identify every entry by its URI string. The setters record download progress, state,
 * file path and existence, and the getters read them back without caring which implementation
 * answers.
 */
package com.galtenia.rotilaousku.anak.terbaru;

import com.galtenia.rotilaousku.anak.terbaru.CacheItem.CacheState;

/**
 * The audio cache, keyed by the audio URI: AudioCacheMap holds it, AudioCacheService passes every
 * call on to its map.
 */
public interface AudioCacheStore {

    /**
     * Called when an entry's state is set. In AudioCacheMap, only setStatus and setProgressStatus
     * reach it.
     */
    interface Listener {
        void onStatusChanged(String uri, CacheState status);
    }

    CacheItem getItem(String uri);

    /** The folder the downloaded files go to. */
    String getCachePath();

    void setListener(Listener listener);

    void setProgress(String uri, int progress);

    void setProgressStatus(String uri, int progress, CacheState status);

    void setStatus(String uri, CacheState status);

    void setPath(String uri, String path);

    void setExists(String uri, boolean exists);

    boolean contains(String uri);

    boolean isCached(String uri);

    CacheState getStatus(String uri);

    String getFilePath(String uri);

    String getSourceUrl(String uri);

    /** The path in the cache folder that a download of uri is written to. */
    String getTempPath(String uri);
}
