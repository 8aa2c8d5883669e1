/*
 * Hands a metadata fetch for one item back to Audio280357, calling showTrackInfo on success and,
 * after an error, showTrackInfo with LoadResult.empty() so the info dialog still opens.
 */
package com.galtenia.rotilaousku.anak.terbaru;

/**
 * Metadata load callback tied to one item. A successful load goes back to the outer activity
 * together with that item.
 */
final class Audio280357_MetadataFetchCallback implements MetadataTask.LoadCallback {


	Audio280357_MetadataFetchCallback(Audio280357 activity,
			AudioItem item) {
		outer = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadResult metadata) {
		// The loaded result is forwarded unchanged, together with the item fixed at construction.
		outer.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String url, int code) {

		// Only an unparsable page and a missing status page keep the returned URL. Every other
		// failure code is dropped silently.
		switch (code) {
		case MetadataTask.ERROR_UNPARSABLE:
		case MetadataTask.ERROR_NO_STATUS_PAGE:
			outer.lastBadUrl = url;
			break;
		}
		// As for a page that failed before: the dialog shows the item without stream figures.
		outer.showTrackInfo(item, LoadResult.empty());

	}
	
	final Audio280357 outer;
	final AudioItem item;
	
}
