/*
 * Listener tied to one AudioItem that passes a track-info result back to the activity. It keeps
 * the error message only for the refused and unreadable codes and ignores every other code.
 */
package com.syrotra.flashinc;

final class Audioplayer_1596164347_796d3d4a0d$16 implements TrackInfoTask.TrackInfoListener
{

    final Audioplayer outer;
    final AudioItem item;

    @Override
    public final void onResult(MediaResult result)
    {
        outer.onMediaResult(item, result);
    }

    @Override
    public final void onError(String message, int code)
    {
        if (code == TrackInfoTask.ERROR_REFUSED || code == TrackInfoTask.ERROR_UNREADABLE)
        {
            outer.trackInfoError = message;
        }
    }

    Audioplayer_1596164347_796d3d4a0d$16(Audioplayer activity, AudioItem item)
    {
        outer = activity;
        this.item = item;
    }
}
