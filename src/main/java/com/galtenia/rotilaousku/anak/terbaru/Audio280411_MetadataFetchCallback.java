/*
 * Returns a metadata fetch for one item to Audio280411, whose showTrackInfo moves to the UI
 * thread, removes the progress dialog and formats the stream figures, or shows none for
 * LoadResult.empty().
 */
package com.galtenia.rotilaousku.anak.terbaru;

/**
 * Metadata callback for item. onLoaded shows its track info; onError keeps msg as lastBadUrl
 * only when the stream has no status page or an unparsable one, then shows the item's track info.
 */
final class Audio280411_MetadataFetchCallback implements MetadataTask.LoadCallback {
    final Audio280411 owner;
    final AudioItem item;

    Audio280411_MetadataFetchCallback(Audio280411 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult result)
    {
        // Whatever thread this runs on, showTrackInfo posts the dialog work to the UI thread.
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String msg, int status)
    {
        switch (status)
        {
        default:
            break;

        case MetadataTask.ERROR_NO_STATUS_PAGE: 
        case MetadataTask.ERROR_UNPARSABLE: 
            owner.lastBadUrl = msg;
            break;
        }
        // Either way the dialog then shows the item without stream figures.
        owner.showTrackInfo(item, LoadResult.empty());
    }
}
