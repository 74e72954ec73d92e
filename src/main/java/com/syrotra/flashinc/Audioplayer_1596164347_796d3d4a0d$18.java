package com.syrotra.flashinc;

/**
 * Detail path with no track info. Title and URL come from the item, and the other fields are empty
 * strings, matching the null case in the result listener.
 */
final class Audioplayer_1596164347_796d3d4a0d$18
    implements Runnable
{

    final Audioplayer this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.finishTrackInfoRequest();
        this$0.prepareTrackInfoDialog();
        this$0.infoTitle = val$item.title;
        this$0.infoGenre = "";
        this$0.infoAlbum = "";
        this$0.infoArtist = "";
        this$0.infoComment = "";
        this$0.infoUrl = val$item.url;
        this$0.updateTrackInfo();
        // Set after all detail fields, as in the result listener.
        this$0.trackInfoShown = true;
        this$0.showDialog(2);
    }

    Audioplayer_1596164347_796d3d4a0d$18(Audioplayer activity, AudioItem item)
    {
        this$0 = activity;
        val$item = item;
    }
}
