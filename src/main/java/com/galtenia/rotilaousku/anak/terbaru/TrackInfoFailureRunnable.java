/*
 * Runnable that closes the DIALOG_ICY_TRACK_INFO dialog and shows a long toast saying track info
 * could not be fetched.
 */
package com.galtenia.rotilaousku.anak.terbaru;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
	@Override
	public final void run() {
		activity.removeDialog(Audio280406.DIALOG_ICY_TRACK_INFO);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	TrackInfoFailureRunnable(Audio280406 activity_) {
		activity = activity_;
	}
	private final Audio280406 activity;
}
