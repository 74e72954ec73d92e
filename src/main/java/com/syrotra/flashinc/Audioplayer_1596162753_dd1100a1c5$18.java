package com.syrotra.flashinc;

/**
 * Fallback that shows dialog 2 with only the filename and description. Title, artist, album and
 * comment are cleared.
 */
final class Audioplayer_1596162753_dd1100a1c5$18 implements Runnable {
    final Audioplayer_1596162753_dd1100a1c5 this$0;
    final AudioItem audioItem;

    Audioplayer_1596162753_dd1100a1c5$18(Audioplayer_1596162753_dd1100a1c5 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.hideProgress();
        this.this$0.prepareTrackInfoDialog();
        this.this$0.trackFilename = this.audioItem.fileName;
        this.this$0.trackTitle = "";
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackComment = "";
        this.this$0.trackDescription = this.audioItem.description;
        this.this$0.updateTrackInfo();
        this.this$0.trackInfoLoaded = true;
        this.this$0.showDialog(2);
    }
}
