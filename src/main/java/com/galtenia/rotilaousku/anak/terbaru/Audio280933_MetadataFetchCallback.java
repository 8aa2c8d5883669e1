package com.galtenia.rotilaousku.anak.terbaru;

/**
 * Passes load results for item to the owner. Only error indices -3 and -1 record the bad text.
 */
final class Audio280933_MetadataFetchCallback implements MetadataTask.LoadCallback
{
  final Audio280933 owner;
  final AudioItem item;
  
  Audio280933_MetadataFetchCallback(Audio280933 paramAudio280933, AudioItem paramAudioItem)
  {
    owner = paramAudio280933;
    item = paramAudioItem;
  }
  
  @Override
  public final void onLoaded(LoadResult result)
  {
    owner.showTrackInfo(item, result);
  }
  
  @Override
  public final void onError(String bad, int index)
  {
    switch (index)
    {
    case MetadataTask.ERROR_NO_STATUS_PAGE: 
    case MetadataTask.ERROR_UNPARSABLE: 
      // Any other index leaves lastBadHtml unchanged.
      owner.lastBadHtml = bad;
      break;
    default: 
      break;
    }
    // Either way the dialog then shows the item without stream figures.
    owner.showTrackInfo(item, LoadResult.empty());
  }
}
