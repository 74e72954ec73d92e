package com.syrotra.flashinc;

final class TrackInfoLoadedCallback implements TrackInfoCallback
{

    final Audioplayer_1596163178_07178e349d outer;

    final AudioItem item;


    TrackInfoLoadedCallback(Audioplayer_1596163178_07178e349d audioplayer_1596163178_07178e349d, AudioItem audioitem)
    {
        outer = audioplayer_1596163178_07178e349d;

        item = audioitem;
    }


    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        outer.removeDialog(3);
        Audioplayer_1596163178_07178e349d.access$5300(outer);
        outer.trackTitle = item.title;
        // A null trackinfo blanks artist, album and genre, so values from a previously shown track
        // never remain.
        if (trackinfo != null) {
            outer.trackArtist = trackinfo.artist;
            outer.trackAlbum = trackinfo.album;
            outer.trackGenre = trackinfo.genre;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackGenre = "";
        }
        // The comment is always cleared, because TrackInfo supplies none here.
        outer.trackComment = "";
        outer.trackUrl = item.url;
        // All track fields are assigned before access$5100 and showDialog(2) run.
        Audioplayer_1596163178_07178e349d.access$5100(outer);
        outer.showTrackInfo = true;
        Audioplayer_1596163178_07178e349d.access$5500(outer);
        outer.showDialog(2);
    }
}
