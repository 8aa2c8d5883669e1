/*
 * Shows the Audio280933 track info dialog using only the item's own title and description, without
 * any lookup result.
 */
package com.galtenia.rotilaousku.anak.terbaru;

final class Audio280933_TrackInfoFallbackRunnable implements Runnable
{
  final Audio280933 owner;
  final AudioItem item;
  
  Audio280933_TrackInfoFallbackRunnable(Audio280933 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  /**
   * Fills the track info from item alone, leaving artist, album, year and shoutcast empty, then
   * shows dialog 2 in place of dialog 3.
   */
  @Override
  public final void run()
  {
    owner.removeDialog(3);
    // The task and the pending item are both cleared before any field is written, so the owner
    // holds neither while dialog 2 is being built.
    Audio280933.clearTrackInfoTask(owner);
    Audio280933.clearPendingTrackItem(owner);
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    Audio280933.resetTrackInfoScroll(owner);
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
