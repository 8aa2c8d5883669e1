/*
 * Tag callback for one item of Audio280357: artist, album and year come from trackInfo, title and
 * description always come from the item, and the shoutcast field is blanked.
 */
package com.galtenia.rotilaousku.anak.terbaru;

/**
 * Fills the outer activity's track info fields for one item, then replaces the progress dialog with
 * the track info dialog.
 */
final class Audio280357_TrackInfoReadyCallback implements TrackInfoCallback {


	Audio280357_TrackInfoReadyCallback(Audio280357 activity,
			AudioItem item) {
		outer = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Removed first so the progress dialog is gone before the info dialog opens.
		outer.removeDialog(Audio280357.DIALOG_GET_TRACK_INFO);
		Audio280357.clearTrackInfoTask(outer);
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
		Audio280357.resetTrackInfoScroll(outer);
		outer.showingTrackInfo = true;
		// The pending item is cleared after the fields are written and before the dialog is shown.
		Audio280357.clearPendingTrackItem(outer);
		outer.showDialog(Audio280357.DIALOG_SHOW_TRACK_INFO);
	}
	
	final Audio280357 outer;
	final AudioItem item;
	
}
