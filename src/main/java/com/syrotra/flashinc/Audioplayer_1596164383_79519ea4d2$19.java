package com.syrotra.flashinc;

import android.widget.Toast;

final class Audioplayer_1596164383_79519ea4d2$19
  implements Runnable
{
  final Audioplayer outer;
  
  Audioplayer_1596164383_79519ea4d2$19(Audioplayer audioplayer)
  {
    this.outer = audioplayer;
  }
  
  @Override
  public final void run()
  {
    // Closes dialog 3 and shows a long toast in place of the info dialog.
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
