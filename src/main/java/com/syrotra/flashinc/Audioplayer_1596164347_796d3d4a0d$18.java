package com.syrotra.flashinc;

/**
 * Detail path with no track info. Title and URL come from the item, and the other fields are empty
 * strings, matching the null case in the result listener.
 */
final class Audioplayer_1596164347_796d3d4a0d$18
    implements Runnable
{

    final Audioplayer_1596164347_796d3d4a0d this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audioplayer_1596164347_796d3d4a0d.access$5300(this$0);
        Audioplayer_1596164347_796d3d4a0d.access$5500(this$0);
        this$0.detailTitle = val$item.title;
        this$0.detailGenre = "";
        this$0.detailAlbum = "";
        this$0.detailArtist = "";
        this$0.detailComment = "";
        this$0.detailUrl = val$item.url;
        Audioplayer_1596164347_796d3d4a0d.access$5100(this$0);
        // Set after all detail fields, as in the result listener.
        this$0.detailsReady = true;
        this$0.showDialog(2);
    }

    Audioplayer_1596164347_796d3d4a0d$18(Audioplayer_1596164347_796d3d4a0d activity, AudioItem item)
    {
        this$0 = activity;
        val$item = item;
    }
}
