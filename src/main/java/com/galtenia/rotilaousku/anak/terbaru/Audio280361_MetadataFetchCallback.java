package com.galtenia.rotilaousku.anak.terbaru;

/**
 * Metadata load callback tied to one item. A successful load goes back to the outer activity
 * together with that item.
 */
final class Audio280361_MetadataFetchCallback implements MetadataTask.LoadCallback {


	Audio280361_MetadataFetchCallback(Audio280361 audio280361,
			AudioItem audioitem) {
		outer = audio280361;
		item = audioitem;
	}

	@Override
	public final void onLoaded(LoadResult loadresult) {
		outer.showTrackInfo(item, loadresult);
	}

	@Override
	public final void onError(String html, int code) {

		// Only these two codes keep the returned HTML. Every other failure code is dropped
		// silently.
		switch (code) {
		case MetadataTask.ERROR_UNPARSABLE:
		case MetadataTask.ERROR_NO_STATUS_PAGE:
			outer.lastBadHtml = html;
			break;
		}
		// As for a page that failed before: the dialog shows the item without stream figures.
		outer.showTrackInfo(item, LoadResult.empty());

	}
	
	final Audio280361 outer;
	final AudioItem item;
	
}
