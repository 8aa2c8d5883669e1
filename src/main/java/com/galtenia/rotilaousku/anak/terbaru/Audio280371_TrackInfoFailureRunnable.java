/*
 * Failure path of the Audio280371 track info fetch: it removes the progress dialog and shows
 * unable_to_get_track_info as a long toast, leaving the track info fields unchanged.
 */
package com.galtenia.rotilaousku.anak.terbaru;

import android.widget.Toast;

final class Audio280371_TrackInfoFailureRunnable implements Runnable {
    final Audio280371 activity;

    Audio280371_TrackInfoFailureRunnable(Audio280371 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio280371.DIALOG_TRACK_INFO_PROGRESS);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
