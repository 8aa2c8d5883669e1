package com.galtenia.rotilaousku.anak.terbaru;

/**
 * Forwards a metadata result for one item to the activity.
 */
final class MetadataFetchCallback implements MetadataTask.LoadCallback {
    MetadataFetchCallback(Audio280406 activity_, AudioItem item_) {
		activity = activity_;
		item = item_;
    }
    
	@Override
	public final void onLoaded(final LoadResult result) {
    	activity.showTrackInfo(item, result);
	}
    
	/**
	 * Other error codes keep the previous lastBadUrl. Either way the dialog then shows the item
	 * without stream figures.
	 */
	@Override
	public final void onError(final String url, final int errorCode) {
		// keep the url for these error codes
		switch (errorCode) {
		case MetadataTask.ERROR_NO_STATUS_PAGE:
		case MetadataTask.ERROR_UNPARSABLE:
			activity.lastBadUrl = url;
			break;
		}
		activity.showTrackInfo(item, LoadResult.empty());
    }
	private final Audio280406 activity;
	private final AudioItem item;
}
