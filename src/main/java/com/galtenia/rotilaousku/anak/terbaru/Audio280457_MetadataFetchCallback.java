/*
 * Routes the outcome of a metadata load for one track back to the Audio280457 screen. Both success
 * and failure end in showTrackInfo for the same item.
 */
package com.galtenia.rotilaousku.anak.terbaru;

/**
 * Bound to one AudioItem. A loaded result is handed back to the owner together with that item.
 */
final class Audio280457_MetadataFetchCallback implements MetadataTask.LoadCallback {
    final Audio280457 owner;
    final AudioItem item;

    Audio280457_MetadataFetchCallback(Audio280457 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult metadata) {
        this.owner.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String mediaUrl, int code) {
        // Only a missing or unparsable status page records the reported mediaUrl on the owner.
        // Either way the dialog then shows the item without stream figures.
        switch (code) {
            case MetadataTask.ERROR_NO_STATUS_PAGE:
            case MetadataTask.ERROR_UNPARSABLE:
                this.owner.lastBadUrl = mediaUrl;
                break;
            default:
                break;
        }
        // This passes the same item as the success path does, so both outcomes reach the owner's
        // method for the same track.
        this.owner.showTrackInfo(this.item, LoadResult.empty());
    }
}
