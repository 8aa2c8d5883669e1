/*
 * Callback that takes a TrackInfo result, closes the DIALOG_ICY_TRACK_INFO dialog and fills the
 * activity's track-info fields before showing DIALOG_TRACK_INFO. The title and description always
 * come from the item. Artist, album and year come from info, or are empty strings when info is
 * null. The shoutcast field is always cleared.
 */
package com.galtenia.rotilaousku.anak.terbaru;

final class TrackInfoReadyCallback implements TrackInfoCallback {
    TrackInfoReadyCallback(Audio280406 activity_, AudioItem item_) {
		activity = activity_;
		item = item_;
    }
    
	@Override
	public final void onTrackInfo(final TrackInfo info) {
		activity.removeDialog(Audio280406.DIALOG_ICY_TRACK_INFO);
		Audio280406.clearTrackInfoTask(activity);
		activity.trackInfoTitle = item.title;
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum  = "";
			activity.trackInfoYear   = "";
		}
		activity.trackInfoShoutcast    = "";
		activity.trackInfoDescription  = item.description;
		Audio280406.resetTrackInfoScroll(activity);
		activity.showingTrackInfo = true;
		Audio280406.clearPendingTrackItem(activity);
		activity.showDialog(Audio280406.DIALOG_TRACK_INFO);
	}
	private final Audio280406 activity;
	private final AudioItem item;
}
