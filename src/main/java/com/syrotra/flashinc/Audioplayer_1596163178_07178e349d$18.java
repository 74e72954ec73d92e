/*
 * Shows the track info dialog for an item with only its title and URL, after closing dialog 3 and
 * ending the pending request.
 */
package com.syrotra.flashinc;

final class DefaultTrackInfoRunnable implements Runnable
{

    final Audioplayer outer;

    final AudioItem item;

    DefaultTrackInfoRunnable(Audioplayer audioplayer_1596163178_07178e349d, AudioItem audioitem)
    {
        outer = audioplayer_1596163178_07178e349d;

        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Unlike onTrackInfo, prepareTrackInfoDialog runs here before the track fields are assigned.
        outer.finishTrackInfoRequest();
        outer.prepareTrackInfoDialog();
        outer.infoTitle = item.title;
        // Artist, album, genre and comment are overwritten with empty strings, so values from an
        // earlier item do not remain.
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoUrl = item.url;
        outer.updateTrackInfo();
        outer.trackInfoShown = true;
        outer.showDialog(2);
    }
}
