package com.galtenia.rotilaousku.anak.terbaru;

/**
 * Bound to one AudioItem. A loaded result is handed back to the owner together with that item.
 */
final class Audio280457_MetadataFetchCallback implements MetadataTask.LoadCallback {
    final Audio280457 owner;
    final AudioItem item;

    Audio280457_MetadataFetchCallback(Audio280457 audio280457, AudioItem audioItem) {
        this.owner = audio280457;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(LoadResult metadata) {
        this.owner.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String mediaUrl, int what) {
        // Only codes -3 and -1 record the reported mediaUrl on the owner. Either way the dialog
        // then shows the item without stream figures.
        switch (what) {
            case -3:
            case -1:
                this.owner.lastBadHtml = mediaUrl;
                break;
            default:
                break;
        }
        this.owner.showTrackInfo(this.item, LoadResult.empty());
    }
}
