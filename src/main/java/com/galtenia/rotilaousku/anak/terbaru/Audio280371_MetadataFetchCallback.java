package com.galtenia.rotilaousku.anak.terbaru;

/**
 * Forwards a page load to the outer activity's track-info display.
 */
final class Audio280371_MetadataFetchCallback implements MetadataTask.LoadCallback {
    final Audio280371 this$0;
    final AudioItem val$item;

    Audio280371_MetadataFetchCallback(Audio280371 audio280371, AudioItem audioItem) {
        this.this$0 = audio280371;
        this.val$item = audioItem;
    }

    @Override
    public final void onLoaded(LoadResult loadResult) {
        this.this$0.showTrackInfo(this.val$item, loadResult);
    }

    /**
     * Only an unparsable or missing status page keeps the returned html in lastBadHtml, so that
     * page is not asked for again. Either way the dialog then shows the item without stream
     * figures.
     */
    @Override
    public final void onError(String html, int i) {
        switch (i) {
            case MetadataTask.ERROR_NO_STATUS_PAGE:
            case MetadataTask.ERROR_UNPARSABLE:
                this.this$0.lastBadHtml = html;
                break;
            default:
                break;
        }
        this.this$0.showTrackInfo(this.val$item, LoadResult.empty());
    }
}
