/*
 * Turns a track-info lookup result for one item into the owning Audio280457's dialog fields and
 * opens DIALOG_TRACK_INFO. The steps match the fallback runnable, except that artist, album and
 * year come from the result when it is not null.
 */
package com.galtenia.rotilaousku.anak.terbaru;

final class Audio280457_TrackInfoReadyCallback implements TrackInfoCallback {
    final Audio280457 owner;
    final AudioItem item;

    Audio280457_TrackInfoReadyCallback(Audio280457 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.owner.removeDialog(Audio280457.DIALOG_GETTING_INFO);
        Audio280457.clearTrackInfoTask(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        // A null info is handled like the fallback case: all three fields become empty strings.
        if (info != null) {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // Emptied on both branches, so no earlier shoutcast value survives.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio280457.resetTrackInfoScroll(this.owner);
        this.owner.showingTrackInfo = true;
        Audio280457.clearPendingTrackItem(this.owner);
        this.owner.showDialog(Audio280457.DIALOG_TRACK_INFO);
    }
}
