package com.syrotra.flashinc;

import android.widget.Toast;

final class Audioplayer_1596164383_79519ea4d2$19
  implements Runnable
{
  final Audioplayer this$0;
  
  Audioplayer_1596164383_79519ea4d2$19(Audioplayer paramAudioplayer_1596164383_79519ea4d2)
  {
    this.this$0 = paramAudioplayer_1596164383_79519ea4d2;
  }
  
  @Override
  public final void run()
  {
    // Closes dialog 3 and shows a long toast in place of the info dialog.
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
