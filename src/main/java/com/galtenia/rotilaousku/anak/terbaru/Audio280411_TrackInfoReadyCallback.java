package com.galtenia.rotilaousku.anak.terbaru;

final class Audio280411_TrackInfoReadyCallback implements TrackInfoCallback {

    final Audio280411 outer;
    final AudioItem item;

    Audio280411_TrackInfoReadyCallback(com.galtenia.rotilaousku.anak.terbaru.Audio280411 audio280411, com.galtenia.rotilaousku.anak.terbaru.AudioItem itm)
    {
        super();
        
        outer = audio280411;
        item = itm;
    }

    /**
     * Closes dialog 3, then fills the track info fields from item and trackInfo before showing
     * dialog 2. A null trackInfo leaves artist, album and year empty.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        outer.removeDialog(3);
        Audio280411.clearTrackInfo(outer);
        outer.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio280411.updateTrackInfoViews(outer);
        outer.showingTrackInfo = true;
        
        Audio280411.prepareTrackInfo(outer);
        outer.showDialog(2);
    }
}
