package com.syrotra.flashinc;

import android.widget.Toast;

/**
 * Only dialog 3 is closed. The track fields are left unchanged, so earlier info is not
 * overwritten.
 */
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
        // The duration argument 1 equals Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
