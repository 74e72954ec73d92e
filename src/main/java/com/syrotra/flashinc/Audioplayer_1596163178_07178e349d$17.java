/*
 * When track info arrives, closes dialog 3, ends the pending request, fills the outer player's
 * info fields from the item and the TrackInfo, and shows dialog 2.
 */
package com.syrotra.flashinc;

final class TrackInfoLoadedCallback implements TrackInfoCallback
{

    final Audioplayer outer;

    final AudioItem item;


    TrackInfoLoadedCallback(Audioplayer audioplayer_1596163178_07178e349d, AudioItem audioitem)
    {
        outer = audioplayer_1596163178_07178e349d;

        item = audioitem;
    }


    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        outer.finishTrackInfoRequest();
        outer.infoTitle = item.title;
        // A null trackinfo still shows the dialog, with artist, album and genre left empty.
        if (trackinfo != null) {
            outer.infoArtist = trackinfo.artist;
            outer.infoAlbum = trackinfo.album;
            outer.infoGenre = trackinfo.genre;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
        outer.infoUrl = item.url;
        // All track fields are assigned before updateTrackInfo and showDialog(2) run.
        outer.updateTrackInfo();
        outer.trackInfoShown = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
