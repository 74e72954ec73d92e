/*
 * Forwards one item's track-info result to the player's onMediaResult, and stores the error
 * message only for refused or unreadable errors; other error codes are ignored.
 */
package com.syrotra.flashinc;

import com.syrotra.flashinc.TrackInfoTask.TrackInfoListener;

final class Audioplayer_1596164383_79519ea4d2$16
  implements TrackInfoListener
{
  final Audioplayer outer;
  final AudioItem item;
  
  Audioplayer_1596164383_79519ea4d2$16(Audioplayer audioplayer, AudioItem audioItem)
  {
    this.outer = audioplayer;
    this.item = audioItem;
  }
  
  @Override
  public final void onError(String message, int errorCode)
  {
    if ((errorCode == TrackInfoTask.ERROR_REFUSED) || (errorCode == TrackInfoTask.ERROR_UNREADABLE)) {
      this.outer.trackInfoError = message;
    }
  }
  
  @Override
  public final void onResult(MediaResult result)
  {
    this.outer.onMediaResult(this.item, result);
  }
}
