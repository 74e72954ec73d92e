/*
 * Fills the player's info fields from the returned TrackInfo, or blanks them when it is null,
 * always taking title and URL from the item.
 */
package com.syrotra.flashinc;

final class Audioplayer_1596164383_79519ea4d2$17
  implements TrackInfoCallback
{
  final Audioplayer outer;
  final AudioItem item;
  
  Audioplayer_1596164383_79519ea4d2$17(Audioplayer audioplayer, AudioItem audioItem)
  {
    this.outer = audioplayer;
    this.item = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed and the pending request finished before dialog 2 is shown.
    this.outer.removeDialog(3);
    this.outer.finishTrackInfoRequest();
    this.outer.infoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.outer.infoArtist = trackInfo.artist;
      this.outer.infoAlbum = trackInfo.album;
      this.outer.infoGenre = trackInfo.genre;
      this.outer.infoComment = "";
    }
    else
    {
      this.outer.infoArtist = "";
      this.outer.infoAlbum = "";
      this.outer.infoGenre = "";
      this.outer.infoComment = "";
    }
    this.outer.infoUrl = this.item.url;
    this.outer.updateTrackInfo();
    this.outer.trackInfoShown = true;
    // The dialog is prepared only after the info fields are updated and trackInfoShown is set.
    this.outer.prepareTrackInfoDialog();
    this.outer.showDialog(2);
  }
}
