/*
 * Failure path of the Audio280357 track info fetch: the toast is all that is shown, and the
 * owner's track info fields are left as they were.
 */
package com.galtenia.rotilaousku.anak.terbaru;

import android.widget.Toast;

/**
 * Closes the progress dialog and reports the track info failure in a long toast.
 */
final class Audio280357_TrackInfoFailureRunnable
	implements Runnable
{

	Audio280357_TrackInfoFailureRunnable(Audio280357 activity)
	{
		outer = activity;
	}

	public final void run()
	{
		outer.removeDialog(Audio280357.DIALOG_GET_TRACK_INFO);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio280357 outer;
}
