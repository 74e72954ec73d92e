/*
 * Callback that closes dialog 3, ends the request, fills the player's info fields from the
 * TrackInfo (empty artist, album and genre when it is null) and then shows dialog 2.
 */
package com.syrotra.flashinc;

final class Audioplayer_1596163022_e1106fb669$17 implements TrackInfoCallback {
	final Audioplayer outer;
	final AudioItem item;

	Audioplayer_1596163022_e1106fb669$17(Audioplayer outer,AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		outer.finishTrackInfoRequest();
		outer.infoTitle=item.title;
		if (info != null) {
			outer.infoArtist=info.artist;
			outer.infoAlbum=info.album;
			outer.infoGenre=info.genre;
		}
		else {
			outer.infoArtist="";
			outer.infoAlbum="";
			outer.infoGenre="";
		}
		outer.infoComment="";
		outer.infoUrl=item.url;
		outer.updateTrackInfo();
		outer.trackInfoShown=true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}
}
