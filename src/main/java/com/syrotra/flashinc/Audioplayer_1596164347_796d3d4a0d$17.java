package com.syrotra.flashinc;

/**
 * Fills the activity's detail fields from the track info, then closes dialog 3 and shows dialog 2.
 */
final class Audioplayer_1596164347_796d3d4a0d$17 implements ResultListener
{

    final Audioplayer_1596164347_796d3d4a0d this$0;
    final AudioItem val$item;

    @Override
    public final void onResult(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Audioplayer_1596164347_796d3d4a0d.access$5300(this$0);
        this$0.detailTitle = val$item.title;
        // A null trackinfo leaves artist, album and genre as empty strings rather than null. The
        // comment is always cleared.
        if (trackinfo != null)
        {
            this$0.detailArtist = trackinfo.artist;
            this$0.detailAlbum = trackinfo.album;
            this$0.detailGenre = trackinfo.genre;
        } else
        {
            this$0.detailGenre = "";
            this$0.detailAlbum = "";
            this$0.detailArtist = "";
        }
        this$0.detailComment = "";
        this$0.detailUrl = val$item.url;
        Audioplayer_1596164347_796d3d4a0d.access$5100(this$0);
        // detailsReady is set only after every detail field has been assigned.
        this$0.detailsReady = true;
        Audioplayer_1596164347_796d3d4a0d.access$5500(this$0);
        this$0.showDialog(2);
    }

    Audioplayer_1596164347_796d3d4a0d$17(Audioplayer_1596164347_796d3d4a0d activity, AudioItem item)
    {
        this$0 = activity;
        val$item = item;
    }
}
