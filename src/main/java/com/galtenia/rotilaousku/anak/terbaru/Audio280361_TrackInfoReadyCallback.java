package com.galtenia.rotilaousku.anak.terbaru;

/**
 * Fills the outer activity's track info fields for one item, then replaces dialog 3 with dialog 2.
 */
final class Audio280361_TrackInfoReadyCallback implements TrackInfoCallback {


	Audio280361_TrackInfoReadyCallback(Audio280361 audio280361,
			AudioItem audioitem) {
		outer = audio280361;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		outer.removeDialog(3);
		Audio280361.clearTrackInfoTask(outer);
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
		Audio280361.resetTrackInfoScroll(outer);
		outer.showingTrackInfo = true;
		Audio280361.clearGettingTrackItem(outer);
		outer.showDialog(2);
	}
	
	final Audio280361 outer;
	final AudioItem item;
	
}
