/*
 * Runnable that drops the pending track-info task and item, then shows DIALOG_TRACK_INFO built
 * only from the item's own title and description. The artist, album, year and shoutcast fields are
 * blanked, and the scroll position is reset before the dialog opens.
 */
package com.galtenia.rotilaousku.anak.terbaru;

final class TrackInfoFallbackRunnable implements Runnable {
	@Override
	public final void run() {
		activity.removeDialog(Audio280406.DIALOG_ICY_TRACK_INFO);
		Audio280406.clearTrackInfoTask(activity);
		Audio280406.clearPendingTrackItem(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio280406.resetTrackInfoScroll(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(Audio280406.DIALOG_TRACK_INFO);
	}
	
	TrackInfoFallbackRunnable(Audio280406 activity_, AudioItem item_) {
		activity = activity_;
		item = item_;
	}
	private final Audio280406 activity;
	private final AudioItem item;
}
