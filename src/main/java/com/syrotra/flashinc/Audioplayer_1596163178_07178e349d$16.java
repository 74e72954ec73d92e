package com.syrotra.flashinc;

/**
 * The result is forwarded to access$3300 together with the item this listener was created for.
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
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 record their message in lastError. Other codes are ignored.
        if(i == -3 || i == -1)
            outer.trackInfoError = s;
    }
}
