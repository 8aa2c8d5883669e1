/*
 * Failure path of the Audio280411 track info fetch: it removes dialog 3 and shows a long toast,
 * leaving trackInfoTask, pendingTrackItem and the fields as they are.
 */
package com.galtenia.rotilaousku.anak.terbaru;

import android.widget.Toast;

final class Audio280411_TrackInfoFailureRunnable implements Runnable {

    final Audio280411 owner;

    Audio280411_TrackInfoFailureRunnable(Audio280411 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(Audio280411.DIALOG_GETTING_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
