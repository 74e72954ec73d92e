package com.syrotra.flashinc;

/**
 * Fallback that shows dialog 2 with only the filename and description. Title, artist, album and
 * comment are cleared.
 */
final class Audioplayer_1596162753_dd1100a1c5$18 implements Runnable {
    final Audioplayer this$0;
    final AudioItem audioItem;

    Audioplayer_1596162753_dd1100a1c5$18(Audioplayer this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.finishTrackInfoRequest();
        this.this$0.prepareTrackInfoDialog();
        this.this$0.infoTitle = this.audioItem.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoGenre = "";
        this.this$0.infoComment = "";
        this.this$0.infoUrl = this.audioItem.url;
        this.this$0.updateTrackInfo();
        this.this$0.trackInfoShown = true;
        this.this$0.showDialog(2);
    }
}
