/*
 * Receives the track-info lookup for one AudioItem on the Audio280930 screen. The task is cleared
 * first and the pending item last, just before dialog 2 opens. The title and description come from
 * the item whatever the result holds.
 */
package com.galtenia.rotilaousku.anak.terbaru;

/**
 * Fills the owner's track-info fields from the loaded info, or with empty strings when it is null,
 * then shows dialog 2.
 */
final class Audio280930_TrackInfoReadyCallback
	implements TrackInfoCallback
{
	final Audio280930 owner;
	final AudioItem item;
	
	Audio280930_TrackInfoReadyCallback(final Audio280930 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.owner.removeDialog(3);
		Audio280930.clearTrackInfoTask(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		// A non-null result is copied field by field, so a null artist, album or year inside it
		// passes straight through to the owner.
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		}
		else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		// Always cleared on this path.
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Audio280930.resetTrackInfoScroll(this.owner);
		this.owner.showingTrackInfo = true;
		Audio280930.clearPendingTrackItem(this.owner);
		this.owner.showDialog(2);
	}
}
