package com.syrotra.flashinc;

/**
 * Fills the activity's detail fields from the track info, then closes dialog 3 and shows dialog 2.
 */
final class Audioplayer_1596164347_796d3d4a0d$17 implements TrackInfoCallback
{

    final Audioplayer this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.finishTrackInfoRequest();
        this$0.infoTitle = val$item.title;
        // A null trackinfo leaves artist, album and genre as empty strings rather than null. The
        // comment is always cleared.
        if (trackinfo != null)
        {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
            this$0.infoGenre = trackinfo.genre;
        } else
        {
            this$0.infoGenre = "";
            this$0.infoAlbum = "";
            this$0.infoArtist = "";
        }
        this$0.infoComment = "";
        this$0.infoUrl = val$item.url;
        this$0.updateTrackInfo();
        // detailsReady is set only after every detail field has been assigned.
        this$0.trackInfoShown = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }

    Audioplayer_1596164347_796d3d4a0d$17(Audioplayer activity, AudioItem item)
    {
        this$0 = activity;
        val$item = item;
    }
}
