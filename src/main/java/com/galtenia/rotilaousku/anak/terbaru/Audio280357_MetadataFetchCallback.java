package com.galtenia.rotilaousku.anak.terbaru;

/**
 * Metadata load callback tied to one item. A successful load goes back to the outer activity
 * together with that item.
 */
final class Audio280357_MetadataFetchCallback implements MetadataTask.LoadCallback {


	Audio280357_MetadataFetchCallback(Audio280357 audio280357,
			AudioItem audioitem) {
		outer = audio280357;
		item = audioitem;
	}

	@Override
	public final void onLoaded(LoadResult loadresult) {
		outer.showTrackInfo(item, loadresult);
	}

	@Override
	public final void onError(String html, int code) {

		// Only codes -1 and -3 keep the returned HTML. Every other failure code is dropped
		// silently.
		switch (code) {
		case -1:
		case -3:
			outer.lastBadHtml = html;
			break;
		}
		// As for a page that failed before: the dialog shows the item without stream figures.
		outer.showTrackInfo(item, LoadResult.empty());

	}
	
	final Audio280357 outer;
	final AudioItem item;
	
}
