/*
 * Tag callback for one item of Audio280361: artist, album and year come from trackInfo when it is
 * given, title and description come from the item, and the shoutcast field is always blanked.
 */
package com.galtenia.rotilaousku.anak.terbaru;

/**
 * Fills the outer activity's track info fields for one item, then replaces dialog 3 with dialog 2.
 */
final class Audio280361_TrackInfoReadyCallback implements TrackInfoCallback {


	Audio280361_TrackInfoReadyCallback(Audio280361 outer,
			AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 goes first, so it is gone before dialog 2 opens at the end.
		outer.removeDialog(3);
		Audio280361.clearTrackInfoTask(outer);
		outer.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year left blank.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio280361.resetTrackInfoScroll(outer);
		outer.showingTrackInfo = true;
		// Cleared after the fields are written, just before the dialog is shown.
		Audio280361.clearPendingTrackItem(outer);
		outer.showDialog(2);
	}
	
	final Audio280361 outer;
	final AudioItem item;
	
}
