/*
 * Shows the Audio280457 track info dialog built from one AudioItem alone, with no lookup result.
 * The title and description come from the item, and artist, album, year and shoutcast are emptied.
 */
package com.galtenia.rotilaousku.anak.terbaru;

final class Audio280457_TrackInfoFallbackRunnable implements Runnable {
    final Audio280457 owner;
    final AudioItem item;

    Audio280457_TrackInfoFallbackRunnable(Audio280457 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Audio280457.DIALOG_GETTING_INFO);
        Audio280457.clearTrackInfoTask(this.owner);
        // Here the pending item is cleared before the fields are filled. The ready callback clears
        // it only after filling them.
        Audio280457.clearPendingTrackItem(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio280457.resetTrackInfoScroll(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(Audio280457.DIALOG_TRACK_INFO);
    }
}
