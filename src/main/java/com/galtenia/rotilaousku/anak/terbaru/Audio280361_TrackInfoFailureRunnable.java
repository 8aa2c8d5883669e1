/*
 * Failure path of the Audio280361 track info fetch: the toast is all that is shown, and the
 * owner's track info fields stay as they were.
 */
package com.galtenia.rotilaousku.anak.terbaru;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the track info failure in a long toast.
 */
final class Audio280361_TrackInfoFailureRunnable
	implements Runnable
{

	Audio280361_TrackInfoFailureRunnable(Audio280361 outer)
	{
		this.outer = outer;
	}

	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio280361 outer;
}
