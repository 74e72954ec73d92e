package com.syrotra.flashinc;

/**
 * Fills the track fields from the fetched metadata and shows dialog 2.
 */
final class Audioplayer_1596162753_dd1100a1c5$17 implements TrackInfoCallback {
    final Audioplayer this$0;
    final AudioItem audioItem;

    Audioplayer_1596162753_dd1100a1c5$17(Audioplayer this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.finishTrackInfoRequest();
        this.this$0.infoTitle = this.audioItem.title;
        // A null trackInfo clears title, artist and album to empty strings, so the dialog never
        // shows stale values.
        if (trackInfo != null) {
            this.this$0.infoArtist = trackInfo.artist;
            this.this$0.infoAlbum = trackInfo.album;
            this.this$0.infoGenre = trackInfo.genre;
        } else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoGenre = "";
        }
        this.this$0.infoComment = "";
        this.this$0.infoUrl = this.audioItem.url;
        this.this$0.updateTrackInfo();
        // Set after updateTrackInfo and before the dialog is prepared and shown.
        this.this$0.trackInfoShown = true;
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}
