package com.syrotra.flashinc;

/**
 * Fills the track fields from the fetched metadata and shows dialog 2.
 */
final class Audioplayer_1596162753_dd1100a1c5$17 implements TrackInfoCallback {
    final Audioplayer_1596162753_dd1100a1c5 this$0;
    final AudioItem audioItem;

    Audioplayer_1596162753_dd1100a1c5$17(Audioplayer_1596162753_dd1100a1c5 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.hideProgress();
        this.this$0.trackFilename = this.audioItem.fileName;
        // A null trackInfo clears title, artist and album to empty strings, so the dialog never
        // shows stale values.
        if (trackInfo != null) {
            this.this$0.trackTitle = trackInfo.title;
            this.this$0.trackArtist = trackInfo.artist;
            this.this$0.trackAlbum = trackInfo.album;
        } else {
            this.this$0.trackTitle = "";
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
        }
        this.this$0.trackComment = "";
        this.this$0.trackDescription = this.audioItem.description;
        this.this$0.updateTrackInfo();
        // Set after updateTrackInfo and before the dialog is prepared and shown.
        this.this$0.trackInfoLoaded = true;
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}
