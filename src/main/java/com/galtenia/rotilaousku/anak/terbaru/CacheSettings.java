/*
 * Both switches are constant true, so any check of caching or automatic download always passes.
 */
package com.galtenia.rotilaousku.anak.terbaru;

/**
 * Whether audio is kept in the download cache, and whether queued items start downloading.
 */
public final class CacheSettings {

    private CacheSettings() {
    }

    public static boolean isCacheEnabled() {
        return true;
    }

    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
