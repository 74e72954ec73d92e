/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched; it changes none
 * of the track fields.
 */
package com.syrotra.flashinc;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{

    final Audioplayer outer;

    TrackInfoErrorRunnable(Audioplayer audioplayer_1596163178_07178e349d)
    {
        outer = audioplayer_1596163178_07178e349d;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
