/*
 * Turns the result of a track-info lookup for one item into the Audio280933 screen's dialog
 * fields. It follows the same steps as the fallback runnable, but takes artist, album and year
 * from the result when one is given.
 */
package com.galtenia.rotilaousku.anak.terbaru;

final class Audio280933_TrackInfoReadyCallback implements TrackInfoCallback
{
  final Audio280933 owner;
  final AudioItem item;
  
  Audio280933_TrackInfoReadyCallback(Audio280933 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  /**
   * Title and description always come from item. A null trackInfo leaves artist, album and year
   * empty. Dialog 3 is removed and the fields are cleared before dialog 2 is shown.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    owner.removeDialog(3);
    Audio280933.clearTrackInfoTask(owner);
    owner.trackInfoTitle = item.title;
    if (trackInfo != null)
    {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    // Emptied on both branches, so a shoutcast value from an earlier track never remains.
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    Audio280933.resetTrackInfoScroll(owner);
    owner.showingTrackInfo = true;
    // The pending item is cleared after the fields are set, whereas the fallback runnable clears
    // it first.
    Audio280933.clearPendingTrackItem(owner);
    owner.showDialog(2);
  }
}
