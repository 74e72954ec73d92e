/*
 * Shows dialog 2 for an item with only its title and URL and the other info fields blank.
 */
package com.syrotra.flashinc;

final class Audioplayer_1596164383_79519ea4d2$18
  implements Runnable
{
  final Audioplayer outer;
  final AudioItem item;
  
  Audioplayer_1596164383_79519ea4d2$18(Audioplayer audioplayer, AudioItem audioItem)
  {
    this.outer = audioplayer;
    this.item = audioItem;
  }
  
  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    this.outer.finishTrackInfoRequest();
    // Unlike the TrackInfo callback, this prepares the dialog before the info fields are filled
    // in.
    this.outer.prepareTrackInfoDialog();
    this.outer.infoTitle = this.item.title;
    this.outer.infoArtist = "";
    this.outer.infoAlbum = "";
    this.outer.infoGenre = "";
    this.outer.infoComment = "";
    this.outer.infoUrl = this.item.url;
    this.outer.updateTrackInfo();
    this.outer.trackInfoShown = true;
    this.outer.showDialog(2);
  }
}
