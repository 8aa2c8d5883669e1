package com.galtenia.rotilaousku.anak.terbaru;

final class Audio280350_TrackInfoFallbackRunnable
    implements Runnable
{

    /**
     * Shows dialog 2 using only the item's title and description. All other track fields are
     * cleared.
     */
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audio280350.clearTrackInfo(owner);
        Audio280350.prepareTrackInfo(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio280350.updateTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio280350 owner;
    final AudioItem item;

    Audio280350_TrackInfoFallbackRunnable(Audio280350 owner, AudioItem audioitem)
    {
        this.owner = owner;
        item = audioitem;
    }
}
