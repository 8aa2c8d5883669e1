package com.galtenia.rotilaousku.anak.terbaru;

import android.widget.Toast;

final class Audio280350_TrackInfoFailureRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio280350 owner;

    Audio280350_TrackInfoFailureRunnable(Audio280350 owner)
    {
        this.owner = owner;
    }
}
