/*
 * Hands a loaded metadata result for one item to Audio280930's showTrackInfo. On an error, only
 * ERROR_UNPARSABLE and ERROR_NO_STATUS_PAGE store the url, and any other code leaves the owner
 * unchanged.
 */
package com.galtenia.rotilaousku.anak.terbaru;

/**
 * Metadata load callback bound to one item.
 */
final class Audio280930_MetadataFetchCallback
	implements MetadataTask.LoadCallback
{
	final Audio280930 owner;
	final AudioItem item;
	
	Audio280930_MetadataFetchCallback(final Audio280930 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(final LoadResult loadResult) {
		this.owner.showTrackInfo(this.item, loadResult);
	}
	
	@Override
	public final void onError(final String url, final int errorCode) {
		switch (errorCode) {
		case MetadataTask.ERROR_UNPARSABLE:
		case MetadataTask.ERROR_NO_STATUS_PAGE:
			this.owner.lastBadUrl = url;
			break;
		}
	}
}
