package com.galtenia.rotilaousku.anak.terbaru;

/**
 * Shows track info using only the item's title and description. Dialog 3 is replaced by dialog 2.
 */
final class Audio280357_TrackInfoFallbackRunnable implements Runnable {

	Audio280357_TrackInfoFallbackRunnable(Audio280357 audio280357,
			AudioItem audioitem) {
		outer = audio280357;
		item = audioitem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio280357.clearTrackInfo(outer);
		Audio280357.prepareTrackInfo(outer);
		outer.trackInfoTitle = item.title;
		// All other fields are blanked so that values from an earlier item are not shown.
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio280357.updateTrackInfoViews(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);

	}
	
	final Audio280357 outer;
	final AudioItem item;
}
