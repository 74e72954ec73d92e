package com.syrotra.flashinc;

/**
 * This is the fallback when no track info is available. It shows only the item's title and url,
 * with the other fields blanked.
 */
final class DefaultTrackInfoRunnable implements Runnable
{

    final Audioplayer_1596163178_07178e349d outer;

    final AudioItem item;

    DefaultTrackInfoRunnable(Audioplayer_1596163178_07178e349d audioplayer_1596163178_07178e349d, AudioItem audioitem)
    {
        outer = audioplayer_1596163178_07178e349d;

        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Unlike onTrackInfo, access$5500 runs here before the track fields are assigned.
        Audioplayer_1596163178_07178e349d.access$5300(outer);
        Audioplayer_1596163178_07178e349d.access$5500(outer);
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackGenre = "";
        outer.trackComment = "";
        outer.trackUrl = item.url;
        Audioplayer_1596163178_07178e349d.access$5100(outer);
        outer.showTrackInfo = true;
        outer.showDialog(2);
    }
}
