package com.syrotra.flashinc;

import android.widget.Toast;

/**
 * Failure path that closes dialog 3 and shows a message instead of details.
 */
final class Audioplayer_1596164347_796d3d4a0d$19
    implements Runnable
{

    final Audioplayer this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audioplayer_1596164347_796d3d4a0d$19(Audioplayer activity)
    {
        this$0 = activity;
    }
}
