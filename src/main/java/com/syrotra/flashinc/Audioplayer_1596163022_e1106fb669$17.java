package com.syrotra.flashinc;

final class Audioplayer_1596163022_e1106fb669$17 implements TrackInfoCallback {
	final Audioplayer_1596163022_e1106fb669 outer;
	final AudioItem item;

	Audioplayer_1596163022_e1106fb669$17(Audioplayer_1596163022_e1106fb669 outer,AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		Audioplayer_1596163022_e1106fb669.access$5300(outer);
		outer.trackTitle=item.title;
		// With no info, artist, album and genre become empty strings instead of null. The comment
		// is always cleared.
		if (info != null) {
			outer.trackArtist=info.artist;
			outer.trackAlbum=info.album;
			outer.trackGenre=info.genre;
		}
		else {
			outer.trackArtist="";
			outer.trackAlbum="";
			outer.trackGenre="";
		}
		outer.trackComment="";
		outer.trackLocation=item.location;
		Audioplayer_1596163022_e1106fb669.access$5100(outer);
		// The fields are filled before the flag and showDialog(2), so the dialog shows this
		// track's values.
		outer.showTrackInfo=true;
		Audioplayer_1596163022_e1106fb669.access$5500(outer);
		outer.showDialog(2);
	}
}
