/*
 * Used on the Audio280930 screen. The track-info fields, the lookup task and the pending item are
 * all left as they were.
 */
package com.galtenia.rotilaousku.anak.terbaru;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports in a long toast that track info was unavailable.
 */
final class Audio280930_TrackInfoFailureRunnable
	implements Runnable
{
	final Audio280930 owner;
	
	Audio280930_TrackInfoFailureRunnable(final Audio280930 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		this.owner.removeDialog(3);
		
		// The owner is the Context for the toast.
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
