package com.galtenia.rotilaousku.anak.terbaru;

import android.widget.Toast;

final class Audio280411_TrackInfoFailureRunnable implements Runnable {

    final Audio280411 outer;

    Audio280411_TrackInfoFailureRunnable(final com.galtenia.rotilaousku.anak.terbaru.Audio280411 audio280411)
    {
        super();
        outer = audio280411;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
