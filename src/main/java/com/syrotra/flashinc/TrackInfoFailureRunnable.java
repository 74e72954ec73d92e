/*
 * Takes down dialog 3 and shows the unable_to_get_track_info message as a long toast; the info
 * fields and trackInfoShown are left exactly as they were.
 */
package com.syrotra.flashinc;

import android.widget.Toast;

/**
 * Failure path: the progress dialog is removed and a long toast is shown instead of the info
 * dialog.
 */
final class TrackInfoFailureRunnable implements Runnable
{
	final Audioplayer audioplayer;

	TrackInfoFailureRunnable(Audioplayer audioplayer)
	{
		super();
		this.audioplayer = audioplayer;
	}

	@Override
	public final void run()
	{
		// dialog 3: getting track info
		// Dialog 2 is not shown on this path.
		audioplayer.removeDialog(3);
		Toast.makeText(audioplayer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
