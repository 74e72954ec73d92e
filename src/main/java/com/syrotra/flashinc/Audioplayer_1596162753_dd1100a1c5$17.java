/*
 * Callback that turns received track info into the player's info fields for one AudioItem, closes
 * dialog 3, and opens dialog 2 with those values.
 */
package com.syrotra.flashinc;

final class Audioplayer_1596162753_dd1100a1c5$17 implements TrackInfoCallback {
    final Audioplayer outer;
    final AudioItem audioItem;

    Audioplayer_1596162753_dd1100a1c5$17(Audioplayer outer, AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.finishTrackInfoRequest();
        this.outer.infoTitle = this.audioItem.title;
        // A null result blanks artist, album and genre, so values from a previously shown track do
        // not remain.
        if (trackInfo != null) {
            this.outer.infoArtist = trackInfo.artist;
            this.outer.infoAlbum = trackInfo.album;
            this.outer.infoGenre = trackInfo.genre;
        } else {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoGenre = "";
        }
        this.outer.infoComment = "";
        this.outer.infoUrl = this.audioItem.url;
        // The fields are filled and updateTrackInfo runs before the dialog is prepared and shown,
        // so the dialog opens with the new values.
        this.outer.updateTrackInfo();
        this.outer.trackInfoShown = true;
        this.outer.prepareTrackInfoDialog();
        this.outer.showDialog(2);
    }
}
