package com.galtenia.rotilaousku.anak.terbaru;

/**
 * Fills the outer activity's track info fields for one item, then replaces dialog 3 with dialog 2.
 */
final class Audio280357_TrackInfoReadyCallback implements TrackInfoCallback {


	Audio280357_TrackInfoReadyCallback(Audio280357 audio280357,
			AudioItem audioitem) {
		outer = audio280357;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		outer.removeDialog(3);
		Audio280357.clearTrackInfo(outer);
		outer.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year left blank.
		if (trackinfo != null) {
			outer.trackInfoArtist = trackinfo.artist;
			outer.trackInfoAlbum = trackinfo.album;
			outer.trackInfoYear = trackinfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio280357.updateTrackInfoViews(outer);
		outer.showingTrackInfo = true;
		Audio280357.prepareTrackInfo(outer);
		outer.showDialog(2);
	}
	
	final Audio280357 outer;
	final AudioItem item;
	
}
