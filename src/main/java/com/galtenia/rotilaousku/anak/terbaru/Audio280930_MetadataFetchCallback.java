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
	public final void onError(final String trackLoadFailuresHtml, final int trackLoadReason) {
		// Only reasons -1 and -3 keep the failure HTML; other failures are dropped.
		switch (trackLoadReason) {
		case -1:
		case -3:
			this.owner.lastBadHtml = trackLoadFailuresHtml;
			break;
		}
	}
}
