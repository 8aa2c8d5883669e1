/*
 * Returns a metadata fetch for one item to Audio280361; success and failure both end in
 * showTrackInfo, the failure with LoadResult.empty().
 */
package com.galtenia.rotilaousku.anak.terbaru;

/**
 * Metadata load callback tied to one item. A successful load goes back to the outer activity
 * together with that item.
 */
final class Audio280361_MetadataFetchCallback implements MetadataTask.LoadCallback {


	Audio280361_MetadataFetchCallback(Audio280361 outer,
			AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadResult result) {
		// The result passes through unchanged.
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int code) {

		// Only these two codes keep the url. Every other failure code is dropped
		// silently.
		switch (code) {
		case MetadataTask.ERROR_UNPARSABLE:
		case MetadataTask.ERROR_NO_STATUS_PAGE:
			outer.lastBadUrl = url;
			break;
		}
		// As for a page that failed before: the dialog shows the item without stream figures.
		outer.showTrackInfo(item, LoadResult.empty());

	}
	
	/**
	 * Fixed at construction, so each fetch needs its own callback for its item.
	 */
	final Audio280361 outer;
	final AudioItem item;
	
}
