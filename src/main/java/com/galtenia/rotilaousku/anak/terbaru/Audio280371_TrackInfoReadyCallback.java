/*
 * Receives the read tags for one item of Audio280371 and shows its track info dialog, with artist,
 * album and year from trackInfo and the title and description from the item.
 */
package com.galtenia.rotilaousku.anak.terbaru;

final class Audio280371_TrackInfoReadyCallback implements TrackInfoCallback {
    /**
     * Fixed at construction, so a late callback still writes to the screen that started the fetch.
     */
    final Audio280371 activity;
    final AudioItem item;

    Audio280371_TrackInfoReadyCallback(Audio280371 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * The progress dialog is removed and old fields are cleared before new values go in. All fields
     * are set before the track info dialog is shown.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(Audio280371.DIALOG_TRACK_INFO_PROGRESS);
        Audio280371.clearTrackInfoTask(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // A null result still shows the dialog, with the title and description from the item and
        // the other fields empty.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Blanked whether or not tags were read, so an earlier value does not remain.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio280371.resetTrackInfoScroll(this.activity);
        this.activity.showingTrackInfo = true;
        // The pending item is cleared only after the fields are written, just before showDialog.
        Audio280371.clearPendingTrackItem(this.activity);
        this.activity.showDialog(Audio280371.DIALOG_TRACK_INFO);
    }
}
