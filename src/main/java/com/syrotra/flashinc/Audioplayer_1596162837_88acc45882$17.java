/*
 * Track-info callback: it removes dialog 3 and ends the request, fills the outer activity's info
 * fields from the TrackInfo (or empty strings when it is null), then shows dialog 2.
 */
package com.syrotra.flashinc;

final class Audioplayer_1596162837_88acc45882$17 implements TrackInfoCallback {

	Audioplayer_1596162837_88acc45882$17(final Audioplayer outer,
			final AudioItem audioItem) {
		this.outer = outer;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		outer.removeDialog(3);
		outer.finishTrackInfoRequest();
		
		outer.infoTitle = audioItem.title;
		if (info != null) {
	        outer.infoArtist = info.artist;
	        outer.infoAlbum = info.album;
	        outer.infoGenre = info.genre;
		} else {
	        outer.infoArtist = "";
	        outer.infoAlbum = "";
	        outer.infoGenre = "";
		}
        // Comment is always cleared, and the URL always comes from the audio item, whatever info
        // holds.
        outer.infoComment = "";
        outer.infoUrl = audioItem.url;
        outer.updateTrackInfo();

        outer.trackInfoShown = true;
        outer.prepareTrackInfoDialog();
		outer.showDialog(2);
		return;
	}

	final Audioplayer outer;
	final AudioItem audioItem;
}
