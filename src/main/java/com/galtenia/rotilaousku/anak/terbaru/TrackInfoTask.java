/*
 * Fixes the AsyncTask types to Object parameters, no progress and an Object result, so each
 * subclass casts its own inputs and output.
 */
package com.galtenia.rotilaousku.anak.terbaru;

import android.os.AsyncTask;

/**
 * Base of the track-info tasks (stream status, asset tags, file tags), so a screen keeps any of
 * them in one field and cancels it.
 */
abstract class TrackInfoTask extends AsyncTask<Object, Void, Object> {

    /**
     * Gets the tags of a file or asset; a missing tag is "".
     */
    interface Listener {
        /**
         * Arguments come in title, album, artist, year order, which differs from TrackInfo's
         * constructor order.
         */
        void onTrackInfoLoaded(String title, String album, String artist, String year);
    }
}
