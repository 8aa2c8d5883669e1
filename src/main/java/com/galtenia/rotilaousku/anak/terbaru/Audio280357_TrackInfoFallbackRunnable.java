/*
 * Runnable form of the Audio280357 track info display for when no tags are at hand: it calls the
 * owner's clear helpers first, then writes the item's title and description and blanks the rest.
 */
package com.galtenia.rotilaousku.anak.terbaru;

/**
 * Shows track info using only the item's title and description. The progress dialog is replaced by
 * the track info dialog.
 */
final class Audio280357_TrackInfoFallbackRunnable implements Runnable {

	Audio280357_TrackInfoFallbackRunnable(Audio280357 activity,
			AudioItem item) {
		outer = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(Audio280357.DIALOG_GET_TRACK_INFO);
		Audio280357.clearTrackInfoTask(outer);
		Audio280357.clearPendingTrackItem(outer);
		outer.trackInfoTitle = item.title;
		// All other fields are blanked so that values from an earlier item are not shown.
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio280357.resetTrackInfoScroll(outer);
		// Raised before showDialog, which prepares the dialog within the call.
		outer.showingTrackInfo = true;
		outer.showDialog(Audio280357.DIALOG_SHOW_TRACK_INFO);

	}
	
	final Audio280357 outer;
	final AudioItem item;
}
