/*
 * Connects a metadata load for one item to the Audio280933 screen. Success and failure both end in
 * showTrackInfo for that item, and a failure passes LoadResult.empty().
 */
package com.galtenia.rotilaousku.anak.terbaru;

/**
 * Passes load results for item to the owner. Only error codes ERROR_NO_STATUS_PAGE and
 * ERROR_UNPARSABLE record the url.
 */
final class Audio280933_MetadataFetchCallback implements MetadataTask.LoadCallback
{
  final Audio280933 owner;
  final AudioItem item;
  
  Audio280933_MetadataFetchCallback(Audio280933 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onLoaded(LoadResult result)
  {
    // The result is passed on unchanged. The callback keeps no state beyond its owner and item.
    owner.showTrackInfo(item, result);
  }
  
  @Override
  public final void onError(String url, int code)
  {
    switch (code)
    {
    case MetadataTask.ERROR_NO_STATUS_PAGE: 
    case MetadataTask.ERROR_UNPARSABLE: 
      // Any other code leaves lastBadUrl unchanged.
      owner.lastBadUrl = url;
      break;
    default: 
      break;
    }
    // Either way the dialog then shows the item without stream figures.
    owner.showTrackInfo(item, LoadResult.empty());
  }
}
