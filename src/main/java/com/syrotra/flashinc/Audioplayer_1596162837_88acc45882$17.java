package com.syrotra.flashinc;

final class Audioplayer_1596162837_88acc45882$17 implements ResultListener {

	Audioplayer_1596162837_88acc45882$17(final Audioplayer_1596162837_88acc45882 this$0,
			final AudioItem audioItem) {
		this.this$0 = this$0;
		this.val$audioItem = audioItem;
	}

	@Override
	public final void onResult(final TrackInfo info) {
		this$0.removeDialog(3);
		Audioplayer_1596162837_88acc45882.access$5300(this$0);
		
		this$0.trackTitle = val$audioItem.title;
		// Without info, artist, album and genre are cleared so values from a previous track are
		// not shown.
		if (info != null) {
	        this$0.trackArtist = info.artist;
	        this$0.trackAlbum = info.album;
	        this$0.trackGenre = info.genre;
		} else {
	        this$0.trackArtist = "";
	        this$0.trackAlbum = "";
	        this$0.trackGenre = "";
		}
        // The URL is always empty here, and the path always comes from the audio item.
        this$0.trackUrl = "";
        this$0.trackPath = val$audioItem.path;
        Audioplayer_1596162837_88acc45882.access$5100(this$0);

        // Set before showDialog(2) so the dialog is built with the flag already on.
        this$0.trackInfoShown = true;
        Audioplayer_1596162837_88acc45882.access$5500(this$0);
		this$0.showDialog(2);
		return;
	}

	final Audioplayer_1596162837_88acc45882 this$0;
	final AudioItem val$audioItem;
}
