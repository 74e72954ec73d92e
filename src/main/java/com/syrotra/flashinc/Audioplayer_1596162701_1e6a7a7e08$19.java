package com.syrotra.flashinc;

import android.widget.Toast;

final class Audioplayer_1596162701_1e6a7a7e08$19 implements Runnable
{

	final Audioplayer outer;

	Audioplayer_1596162701_1e6a7a7e08$19(Audioplayer audioplayer)
	{
		outer = audioplayer;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		// Dialog 3 is removed first, as on the other paths.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
