/*
 * Run when track info cannot be read: it removes the owner's progress dialog and shows
 * unable_to_get_track_info as a long toast, leaving the track info fields as they were.
 */
package com.galtenia.rotilaousku.anak.terbaru;

import android.widget.Toast;

final class Audio280350_TrackInfoFailureRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        owner.removeDialog(Audio280350.DIALOG_GETTING_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio280350 owner;

    Audio280350_TrackInfoFailureRunnable(Audio280350 owner)
    {
        this.owner = owner;
    }
}
