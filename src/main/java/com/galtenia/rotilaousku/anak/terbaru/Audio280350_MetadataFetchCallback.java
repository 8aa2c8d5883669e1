/*
 * Carries one item from a metadata fetch back to Audio280350: a loaded result goes to
 * showTrackInfo with that item, and any error still ends in showTrackInfo with LoadResult.empty(),
 * so the dialog opens either way.
 */
package com.galtenia.rotilaousku.anak.terbaru;

final class Audio280350_MetadataFetchCallback implements MetadataTask.LoadCallback
{
    final Audio280350 owner;
    final AudioItem item;

    Audio280350_MetadataFetchCallback(Audio280350 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult result)
    {
        // The result is passed on unchanged; the owner decides how to show it.
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only the two codes below keep the url, as the owner's lastBadUrl, so that page is not
        // asked for again. Either way the dialog then shows the item without stream figures.
        switch (code) {
            case MetadataTask.ERROR_NO_STATUS_PAGE:
            case MetadataTask.ERROR_UNPARSABLE:
                owner.lastBadUrl = url;
                break;
            default:
                break;
        }
        owner.showTrackInfo(item, LoadResult.empty());
    }
}
