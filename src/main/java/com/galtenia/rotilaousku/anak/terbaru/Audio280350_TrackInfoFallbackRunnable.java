/*
 * Shows the owner's track info dialog for one item without any read tags: it removes the progress
 * dialog, calls the owner's clear helpers, writes the item's fields and raises showingTrackInfo
 * before showDialog.
 */
package com.galtenia.rotilaousku.anak.terbaru;

final class Audio280350_TrackInfoFallbackRunnable
    implements Runnable
{

    /**
     * Shows the info dialog using only the item's title and description. All other track fields are
     * cleared.
     */
    @Override
    public final void run()
    {
        owner.removeDialog(Audio280350.DIALOG_GETTING_INFO);
        Audio280350.clearTrackInfoTask(owner);
        Audio280350.clearPendingTrackItem(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio280350.resetTrackInfoScroll(owner);
        // Set before showDialog, which prepares the dialog during the call.
        owner.showingTrackInfo = true;
        owner.showDialog(Audio280350.DIALOG_TRACK_INFO);
    }

    final Audio280350 owner;
    final AudioItem item;

    Audio280350_TrackInfoFallbackRunnable(Audio280350 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
}
