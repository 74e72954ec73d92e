package com.syrotra.flashinc;

/**
 * The result is forwarded to onMediaResult together with the item this listener was created for.
 */
final class TrackResultListener implements TrackInfoTask.TrackInfoListener
{
    final Audioplayer outer;
    final AudioItem item;

    TrackResultListener(Audioplayer audioplayer_1596163178_07178e349d, AudioItem audioitem)
    {
        outer = audioplayer_1596163178_07178e349d;
        item = audioitem;
    }

    @Override
    public final void onResult(MediaResult mediaresult)
    {
        outer.onMediaResult(item, mediaresult);
    }

    @Override
    public final void onError(String message, int errorCode)
    {
        // Only error codes -3 and -1 record their message in trackInfoError. Other codes are ignored.
        if(errorCode == TrackInfoTask.ERROR_REFUSED || errorCode == TrackInfoTask.ERROR_UNREADABLE)
            outer.trackInfoError = message;
    }
}
