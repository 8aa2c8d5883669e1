/*
 * Receives the read tags for one item and passes them to Audio280350 before showing its track info
 * dialog: title and description always come from the item, and artist, album and year come from
 * trackInfo when there is one.
 */
package com.galtenia.rotilaousku.anak.terbaru;

final class Audio280350_TrackInfoReadyCallback implements TrackInfoCallback
{
    final Audio280350 owner;
    final AudioItem item;

    Audio280350_TrackInfoReadyCallback(Audio280350 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Removed before the fields change, so the progress dialog is gone by the time the info
        // dialog is shown.
        owner.removeDialog(Audio280350.DIALOG_GETTING_INFO);
        Audio280350.clearTrackInfoTask(owner);
        owner.trackInfoTitle = item.title;
        // With no track info, artist, album and year are reset to empty, so values from an earlier
        // track are not shown.
        if(trackInfo != null)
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
        // The shoutcast field is always cleared for an item.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio280350.resetTrackInfoScroll(owner);
        // The flag and all fields are set before the track info dialog is shown.
        owner.showingTrackInfo = true;
        // Cleared only after the fields are written, whereas the fallback runnable clears it
        // first.
        Audio280350.clearPendingTrackItem(owner);
        owner.showDialog(Audio280350.DIALOG_TRACK_INFO);
    }
}
