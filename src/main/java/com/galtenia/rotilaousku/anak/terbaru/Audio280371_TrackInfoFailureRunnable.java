package com.galtenia.rotilaousku.anak.terbaru;

import android.widget.Toast;

final class Audio280371_TrackInfoFailureRunnable implements Runnable {
    final Audio280371 this$0;

    Audio280371_TrackInfoFailureRunnable(Audio280371 audio280371) {
        this.this$0 = audio280371;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(Audio280371.DIALOG_TRACK_INFO_PROGRESS);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
