/*
 * Runnable for one AudioItem that closes dialog 3 and ends the request. It opens dialog 2 showing
 * only the item's title and URL, with every other info field empty. Unlike the callback above, it
 * prepares the dialog before filling the fields.
 */
package com.syrotra.flashinc;

final class Audioplayer_1596164347_796d3d4a0d$18
    implements Runnable
{

    final Audioplayer outer;
    final AudioItem item;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.finishTrackInfoRequest();
        outer.prepareTrackInfoDialog();
        outer.infoTitle = item.title;
        outer.infoGenre = "";
        outer.infoAlbum = "";
        outer.infoArtist = "";
        outer.infoComment = "";
        outer.infoUrl = item.url;
        outer.updateTrackInfo();
        outer.trackInfoShown = true;
        outer.showDialog(2);
    }

    Audioplayer_1596164347_796d3d4a0d$18(Audioplayer activity, AudioItem item)
    {
        outer = activity;
        this.item = item;
    }
}
