package com.syrotra.flashinc;

final class Audioplayer_1596162837_88acc45882$17 implements TrackInfoCallback {

	Audioplayer_1596162837_88acc45882$17(final Audioplayer this$0,
			final AudioItem audioItem) {
		this.this$0 = this$0;
		this.val$audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		this$0.removeDialog(3);
		this$0.finishTrackInfoRequest();
		
		this$0.infoTitle = val$audioItem.title;
		// Without info, artist, album and genre are cleared so values from a previous track are
		// not shown.
		if (info != null) {
	        this$0.infoArtist = info.artist;
	        this$0.infoAlbum = info.album;
	        this$0.infoGenre = info.genre;
		} else {
	        this$0.infoArtist = "";
	        this$0.infoAlbum = "";
	        this$0.infoGenre = "";
		}
        // The URL is always empty here, and the path always comes from the audio item.
        this$0.infoComment = "";
        this$0.infoUrl = val$audioItem.url;
        this$0.updateTrackInfo();

        // Set before showDialog(2) so the dialog is built with the flag already on.
        this$0.trackInfoShown = true;
        this$0.prepareTrackInfoDialog();
		this$0.showDialog(2);
		return;
	}

	final Audioplayer this$0;
	final AudioItem val$audioItem;
}
