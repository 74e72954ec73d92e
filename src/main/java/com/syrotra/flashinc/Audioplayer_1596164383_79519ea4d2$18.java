package com.syrotra.flashinc;

final class Audioplayer_1596164383_79519ea4d2$18
  implements Runnable
{
  final Audioplayer this$0;
  final AudioItem item;
  
  Audioplayer_1596164383_79519ea4d2$18(Audioplayer paramAudioplayer_1596164383_79519ea4d2, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudioplayer_1596164383_79519ea4d2;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    // Shows the info dialog with only the item's title and URL, and every other field blank.
    // Dialog 3 is removed first.
    this.this$0.removeDialog(3);
    this.this$0.finishTrackInfoRequest();
    this.this$0.prepareTrackInfoDialog();
    this.this$0.infoTitle = this.item.title;
    this.this$0.infoArtist = "";
    this.this$0.infoAlbum = "";
    this.this$0.infoGenre = "";
    this.this$0.infoComment = "";
    this.this$0.infoUrl = this.item.url;
    this.this$0.updateTrackInfo();
    this.this$0.trackInfoShown = true;
    this.this$0.showDialog(2);
  }
}
