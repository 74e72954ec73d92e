package com.syrotra.flashinc;

import android.widget.Toast;

final class Audioplayer_1596162753_dd1100a1c5$19 implements Runnable {
    final Audioplayer this$0;

    Audioplayer_1596162753_dd1100a1c5$19(Audioplayer this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Dismisses dialog 3 and shows a long toast.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
