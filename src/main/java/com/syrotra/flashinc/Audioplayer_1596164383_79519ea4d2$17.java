package com.syrotra.flashinc;

final class Audioplayer_1596164383_79519ea4d2$17
  implements TrackInfoCallback
{
  final Audioplayer this$0;
  final AudioItem item;
  
  Audioplayer_1596164383_79519ea4d2$17(Audioplayer paramAudioplayer_1596164383_79519ea4d2, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudioplayer_1596164383_79519ea4d2;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown. A null TrackInfo leaves artist, album and year
    // blank. The comment field is always cleared.
    this.this$0.removeDialog(3);
    this.this$0.finishTrackInfoRequest();
    this.this$0.infoTitle = this.item.title;
    if (paramTrackInfo != null)
    {
      this.this$0.infoArtist = paramTrackInfo.artist;
      this.this$0.infoAlbum = paramTrackInfo.album;
      this.this$0.infoGenre = paramTrackInfo.genre;
      this.this$0.infoComment = "";
    }
    else
    {
      this.this$0.infoArtist = "";
      this.this$0.infoAlbum = "";
      this.this$0.infoGenre = "";
      this.this$0.infoComment = "";
    }
    this.this$0.infoUrl = this.item.url;
    this.this$0.updateTrackInfo();
    // Set before showDialog(2) so the flag already holds when the dialog is created.
    this.this$0.trackInfoShown = true;
    this.this$0.prepareTrackInfoDialog();
    this.this$0.showDialog(2);
  }
}
