/*
 * Runnable for Audio280361 that shows track info with no tags: it calls the owner's clear helpers
 * before writing the item's fields, then raises showingTrackInfo and shows the dialog.
 */
package com.galtenia.rotilaousku.anak.terbaru;

/**
 * Shows track info using only the item's title and description. Dialog 3 is replaced by dialog 2.
 */
final class Audio280361_TrackInfoFallbackRunnable implements Runnable {

	Audio280361_TrackInfoFallbackRunnable(Audio280361 outer,
			AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio280361.clearTrackInfoTask(outer);
		Audio280361.clearPendingTrackItem(outer);
		outer.trackInfoTitle = item.title;
		// All other fields are blanked so that values from an earlier item are not shown.
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio280361.resetTrackInfoScroll(outer);
		// Raised before showDialog(2), which prepares the dialog during the call.
		outer.showingTrackInfo = true;
		outer.showDialog(2);

	}
	
	final Audio280361 outer;
	final AudioItem item;
}
