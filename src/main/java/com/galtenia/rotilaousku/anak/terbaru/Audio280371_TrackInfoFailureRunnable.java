package com.galtenia.rotilaousku.anak.terbaru;

import android.widget.Toast;

final class Audio280371_TrackInfoFailureRunnable implements Runnable {
    final Audio280371 this$0;

    Audio280371_TrackInfoFailureRunnable(Audio280371 audio280371) {
        this.this$0 = audio280371;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the long toast (duration 1) reports the failure.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
