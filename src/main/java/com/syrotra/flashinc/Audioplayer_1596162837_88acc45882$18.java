/*
 * Runnable that removes dialog 3, ends the track-info request and shows dialog 2 with only the
 * item's title and URL, leaving the other fields empty.
 */
package com.syrotra.flashinc;

final class Audioplayer_1596162837_88acc45882$18 implements Runnable {

	Audioplayer_1596162837_88acc45882$18(final Audioplayer outer,
			final AudioItem audioItem) {
		this.outer = outer;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.finishTrackInfoRequest();		

		// Unlike the callback in $17, this calls prepareTrackInfoDialog before the fields are
		// filled.
		outer.prepareTrackInfoDialog();
		outer.infoTitle = audioItem.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoUrl = audioItem.url;
        outer.updateTrackInfo();
        
        outer.trackInfoShown = true;
        outer.showDialog(2);
		return;
	}

	final Audioplayer outer;
	final AudioItem audioItem;
}
