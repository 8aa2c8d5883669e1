/*
 * Ends a failed track-info request on the Audio280933 screen. Apart from removing the dialog,
 * nothing on the owner changes.
 */
package com.galtenia.rotilaousku.anak.terbaru;

import android.widget.Toast;

final class Audio280933_TrackInfoFailureRunnable implements Runnable
{
  final Audio280933 owner;
  
  Audio280933_TrackInfoFailureRunnable(Audio280933 owner)
  {
    this.owner = owner;
  }
  
  /**
   * Closes dialog 3 and shows the unable_to_get_track_info message. No info dialog opens.
   */
  @Override
  public final void run()
  {
    owner.removeDialog(3);
    
    // The owner is the Context for the long toast.
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
