/*
 * Item-bound callback for a metadata fetch in Audio280371: a loaded result and a failure both
 * reach showTrackInfo with the same item, a failure as LoadResult.empty() so the info dialog still
 * opens.
 */
package com.galtenia.rotilaousku.anak.terbaru;

/**
 * Forwards a page load to the outer activity's track-info display.
 */
final class Audio280371_MetadataFetchCallback implements MetadataTask.LoadCallback {
    final Audio280371 activity;
    /**
     * Fixed at construction, so each fetch needs its own callback.
     */
    final AudioItem item;

    Audio280371_MetadataFetchCallback(Audio280371 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult loadResult) {
        // The result is forwarded unchanged.
        this.activity.showTrackInfo(this.item, loadResult);
    }

    /**
     * Only an unparsable or missing status page keeps the returned url in lastBadUrl, so that
     * page is not asked for again. Either way the dialog then shows the item without stream
     * figures.
     */
    @Override
    public final void onError(String url, int code) {
        switch (code) {
            case MetadataTask.ERROR_NO_STATUS_PAGE:
            case MetadataTask.ERROR_UNPARSABLE:
                this.activity.lastBadUrl = url;
                break;
            default:
                break;
        }
        this.activity.showTrackInfo(this.item, LoadResult.empty());
    }
}
