package com.syrotra.flashinc;

final class Audioplayer_1596162837_88acc45882$18 implements Runnable {

	Audioplayer_1596162837_88acc45882$18(final Audioplayer_1596162837_88acc45882 this$0,
			final AudioItem audioItem) {
		this.this$0 = this$0;
		this.val$audioItem = audioItem;
	}

	/**
	 * Used when no track info is available. It fills the same fields as the result listener, but
	 * artist, album and genre are always empty.
	 */
	@Override
	public final void run() {
		this$0.removeDialog(3);
		Audioplayer_1596162837_88acc45882.access$5300(this$0);		

		Audioplayer_1596162837_88acc45882.access$5500(this$0);
		this$0.trackTitle = val$audioItem.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackGenre = "";
        this$0.trackUrl = "";
        this$0.trackPath = val$audioItem.path;
        Audioplayer_1596162837_88acc45882.access$5100(this$0);
        
        // Set before showDialog(2), as in the result listener.
        this$0.trackInfoShown = true;
        this$0.showDialog(2);
		return;
	}

	final Audioplayer_1596162837_88acc45882 this$0;
	final AudioItem val$audioItem;
}
