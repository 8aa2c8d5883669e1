/*
 * Ends a failed track-info request on the Audio280457 screen with a long toast and opens no
 * dialog.
 */
package com.galtenia.rotilaousku.anak.terbaru;

import android.widget.Toast;

final class Audio280457_TrackInfoFailureRunnable implements Runnable {
    final Audio280457 owner;

    Audio280457_TrackInfoFailureRunnable(Audio280457 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the toast. The track fields are left untouched.
        this.owner.removeDialog(Audio280457.DIALOG_GETTING_INFO);
        // The owner is the Context for the toast.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
