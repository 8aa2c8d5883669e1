/*
 * Shows Audio280411's track info dialog for one item without tags or stream figures: it nulls
 * trackInfoTask and pendingTrackItem through the static helpers, so the progress dialog's cancel
 * listener finds no fetch, then fills the fields.
 */
package com.galtenia.rotilaousku.anak.terbaru;

final class Audio280411_TrackInfoFallbackRunnable implements Runnable {
    
    final Audio280411 owner;
    final AudioItem item;

    Audio280411_TrackInfoFallbackRunnable(Audio280411 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Same display as the track info callback, but only title and description are known, taken
     * from item. All other fields stay empty.
     */
    @Override
    public final void run()
    {
        owner.removeDialog(Audio280411.DIALOG_GETTING_INFO);
        Audio280411.clearTrackInfoTask(owner);
        Audio280411.clearPendingTrackItem(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Reset to 0 so the dialog opens scrolled to the top.
        Audio280411.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(Audio280411.DIALOG_TRACK_INFO);
    }
}
