package com.galtenia.rotilaousku.anak.terbaru;

/**
 * Metadata callback for item. onLoaded shows its track info; onError keeps msg as lastBadHtml
 * only for statuses -3 and -1, then shows the item's track info.
 */
final class Audio280411_MetadataFetchCallback implements MetadataTask.LoadCallback {
    final Audio280411 outer;
    final AudioItem item;

    Audio280411_MetadataFetchCallback(com.galtenia.rotilaousku.anak.terbaru.Audio280411 $outer, com.galtenia.rotilaousku.anak.terbaru.AudioItem audioitem)
    {
        super();
        
        outer = $outer;
        item = audioitem;
    }

    @Override
    public final void onLoaded(LoadResult result)
    {
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String msg, int status)
    {
        switch (status)
        {
        default:
            break;

        case -3: 
        case -1: 
            outer.lastBadHtml = msg;
            break;
        }
        // Either way the dialog then shows the item without stream figures.
        outer.showTrackInfo(item, LoadResult.empty());
    }
}
