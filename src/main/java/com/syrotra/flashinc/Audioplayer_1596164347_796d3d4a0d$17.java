/*
 * Callback for one AudioItem. It closes dialog 3, ends the pending request and fills the
 * activity's info fields from the result, using empty strings when the result is null. It then
 * marks the info as shown and opens dialog 2.
 */
package com.syrotra.flashinc;

final class Audioplayer_1596164347_796d3d4a0d$17 implements TrackInfoCallback
{

    final Audioplayer outer;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        outer.finishTrackInfoRequest();
        outer.infoTitle = item.title;
        if (trackinfo != null)
        {
            outer.infoArtist = trackinfo.artist;
            outer.infoAlbum = trackinfo.album;
            outer.infoGenre = trackinfo.genre;
        } else
        {
            outer.infoGenre = "";
            outer.infoAlbum = "";
            outer.infoArtist = "";
        }
        outer.infoComment = "";
        outer.infoUrl = item.url;
        outer.updateTrackInfo();
        outer.trackInfoShown = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }

    Audioplayer_1596164347_796d3d4a0d$17(Audioplayer activity, AudioItem item)
    {
        outer = activity;
        this.item = item;
    }
}
