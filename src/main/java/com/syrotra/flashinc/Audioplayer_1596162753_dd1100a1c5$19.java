/*
 * Runnable that ends a failed track-info request for the player and tells the user with a toast.
 */
package com.syrotra.flashinc;

import android.widget.Toast;

final class Audioplayer_1596162753_dd1100a1c5$19 implements Runnable {
    final Audioplayer outer;

    Audioplayer_1596162753_dd1100a1c5$19(Audioplayer outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Dismisses dialog 3 and shows a long toast.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
