/*
 * Runnable that opens the info dialog for one AudioItem with only its title and URL, closing
 * dialog 3 and blanking the other info fields.
 */
package com.syrotra.flashinc;

final class Audioplayer_1596162753_dd1100a1c5$18 implements Runnable {
    final Audioplayer outer;
    final AudioItem audioItem;

    Audioplayer_1596162753_dd1100a1c5$18(Audioplayer outer, AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.finishTrackInfoRequest();
        this.outer.prepareTrackInfoDialog();
        this.outer.infoTitle = this.audioItem.title;
        // Blanked so that details from a previously shown track are not displayed.
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoGenre = "";
        this.outer.infoComment = "";
        this.outer.infoUrl = this.audioItem.url;
        this.outer.updateTrackInfo();
        this.outer.trackInfoShown = true;
        this.outer.showDialog(2);
    }
}
