/*
 * Shows Audio280371's track info dialog for one item with no read tags: the progress dialog is
 * removed, the owner's clear helpers run, the title and description come from the item and all
 * other fields are blanked.
 */
package com.galtenia.rotilaousku.anak.terbaru;

final class Audio280371_TrackInfoFallbackRunnable implements Runnable {
    final Audio280371 activity;
    final AudioItem item;

    Audio280371_TrackInfoFallbackRunnable(Audio280371 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio280371.DIALOG_TRACK_INFO_PROGRESS);
        Audio280371.clearTrackInfoTask(this.activity);
        Audio280371.clearPendingTrackItem(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio280371.resetTrackInfoScroll(this.activity);
        // Raised before showDialog, which prepares the dialog inside the call.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio280371.DIALOG_TRACK_INFO);
    }
}
