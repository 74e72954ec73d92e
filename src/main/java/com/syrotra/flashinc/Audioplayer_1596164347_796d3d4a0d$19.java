/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.syrotra.flashinc;

import android.widget.Toast;

final class Audioplayer_1596164347_796d3d4a0d$19
    implements Runnable
{

    final Audioplayer outer;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audioplayer_1596164347_796d3d4a0d$19(Audioplayer activity)
    {
        outer = activity;
    }
}
