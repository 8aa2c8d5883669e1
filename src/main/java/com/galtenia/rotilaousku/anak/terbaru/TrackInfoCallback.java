/*
 * Its one method receives a finished TrackInfo, which may be the shared TrackInfo.empty() marker.
 */
package com.galtenia.rotilaousku.anak.terbaru;

/**
 * Gets the tags of a file or asset.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
