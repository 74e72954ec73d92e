/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.syrotra.flashinc;

import android.widget.Toast;

final class Audioplayer_1596162837_88acc45882$19 implements Runnable {

	Audioplayer_1596162837_88acc45882$19(final Audioplayer outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		return;
	}

	final Audioplayer outer;
}
