/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.syrotra.flashinc;

import android.widget.Toast;

final class Audioplayer_1596163022_e1106fb669$19 implements Runnable {
	final Audioplayer outer;

	Audioplayer_1596163022_e1106fb669$19(Audioplayer outer) {
		this.outer=outer;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(outer,R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
	}
}
