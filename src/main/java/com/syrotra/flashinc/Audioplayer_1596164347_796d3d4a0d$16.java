package com.syrotra.flashinc;

/**
 * Track info callback bound to one activity and one item. The result is handed back to the
 * activity together with that item.
 */
final class Audioplayer_1596164347_796d3d4a0d$16 implements TrackInfoTask.TrackInfoListener
{

    final Audioplayer this$0;
    final AudioItem val$item;

    @Override
    public final void onResult(MediaResult result)
    {
        this$0.onMediaResult(val$item, result);
    }

    @Override
    public final void onError(String message, int errorCode)
    {
        // Only codes -3 and -1 keep the message in trackInfoError. Other codes are dropped.
        if (errorCode == TrackInfoTask.ERROR_REFUSED || errorCode == TrackInfoTask.ERROR_UNREADABLE)
        {
            this$0.trackInfoError = message;
        }
    }

    Audioplayer_1596164347_796d3d4a0d$16(Audioplayer activity, AudioItem item)
    {
        this$0 = activity;
        val$item = item;
    }
}
