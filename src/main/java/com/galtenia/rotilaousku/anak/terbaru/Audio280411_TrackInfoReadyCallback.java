/*
 * Receives the track-info lookup result for one AudioItem on the Audio280411 screen and turns it
 * into the fields that the track info dialog reads. The item always supplies the title and
 * description. The result can supply only artist, album and year.
 */
package com.galtenia.rotilaousku.anak.terbaru;

final class Audio280411_TrackInfoReadyCallback implements TrackInfoCallback {

    final Audio280411 owner;
    final AudioItem item;

    Audio280411_TrackInfoReadyCallback(Audio280411 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Closes dialog 3, then fills the track info fields from item and trackInfo before showing
     * dialog 2. A null trackInfo leaves artist, album and year empty.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(Audio280411.DIALOG_GETTING_INFO);
        Audio280411.clearTrackInfoTask(owner);
        owner.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Shoutcast is emptied on both branches, so a value left over from an earlier track is
        // always overwritten before the dialog opens.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio280411.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        
        Audio280411.clearPendingTrackItem(owner);
        owner.showDialog(Audio280411.DIALOG_TRACK_INFO);
    }
}
