package com.syrotra.flashinc;

final class Audioplayer_1596162837_88acc45882$18 implements Runnable {

	Audioplayer_1596162837_88acc45882$18(final Audioplayer this$0,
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
		this$0.finishTrackInfoRequest();		

		this$0.prepareTrackInfoDialog();
		this$0.infoTitle = val$audioItem.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoComment = "";
        this$0.infoUrl = val$audioItem.url;
        this$0.updateTrackInfo();
        
        // Set before showDialog(2), as in the result listener.
        this$0.trackInfoShown = true;
        this$0.showDialog(2);
		return;
	}

	final Audioplayer this$0;
	final AudioItem val$audioItem;
}
