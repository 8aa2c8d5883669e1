/*
 * Builds the Audio280930 track info dialog from one AudioItem without lookup data. Before that, it
 * removes dialog 3 and clears the owner's task and pending item through the static helpers.
 */
package com.galtenia.rotilaousku.anak.terbaru;

/**
 * Shows dialog 2 with only the item's title and description, clearing the other track-info fields.
 */
final class Audio280930_TrackInfoFallbackRunnable
	implements Runnable
{
	final Audio280930 owner;
	final AudioItem item;
	
	Audio280930_TrackInfoFallbackRunnable(final Audio280930 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Audio280930.clearTrackInfoTask(this.owner);
		Audio280930.clearPendingTrackItem(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Audio280930.resetTrackInfoScroll(this.owner);
		// The flag is set before showDialog(2), so it is already true when the dialog is shown.
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
