package com.galtenia.rotilaousku.anak.terbaru;

final class Audio280411_TrackInfoFallbackRunnable implements Runnable {
    
    final Audio280411 outer;
    final AudioItem item;

    Audio280411_TrackInfoFallbackRunnable(final com.galtenia.rotilaousku.anak.terbaru.Audio280411 audio280411, final com.galtenia.rotilaousku.anak.terbaru.AudioItem itm)
    {
        super();
        outer = audio280411;
        item = itm;
    }

    /**
     * Same display as the track info callback, but only title and description are known, taken
     * from item. All other fields stay empty.
     */
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audio280411.clearTrackInfo(outer);
        Audio280411.prepareTrackInfo(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio280411.updateTrackInfoViews(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
