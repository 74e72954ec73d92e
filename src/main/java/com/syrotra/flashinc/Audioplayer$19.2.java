package com.syrotra.flashinc;

import android.widget.Toast;

final class Audioplayer$19 implements Runnable {

	final Audioplayer audioPlayer;

	Audioplayer$19(Audioplayer audioplayer) {
		audioPlayer = audioplayer;
	}

	@Override
	public final void run() {
		// Toast duration 1 is Toast.LENGTH_LONG. Dialog 2 is not shown on this path.
		audioPlayer.removeDialog(3);
		Toast.makeText(audioPlayer, R.string.unable_to_get_track_info, 1).show();
	}
}
