/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.syrotra.flashinc;

import android.widget.Toast;

final class Audioplayer_1596164419_6a23889334$19 implements Runnable {
	final Audioplayer outer;
	
	Audioplayer_1596164419_6a23889334$19(Audioplayer activity) { outer = activity; }
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
