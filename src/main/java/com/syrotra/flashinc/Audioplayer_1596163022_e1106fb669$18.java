package com.syrotra.flashinc;

final class Audioplayer_1596163022_e1106fb669$18 implements Runnable {
	final Audioplayer_1596163022_e1106fb669 outer;
	final AudioItem item;

	Audioplayer_1596163022_e1106fb669$18(Audioplayer_1596163022_e1106fb669 outer,AudioItem item) {
		this.outer=outer;
		this.item=item;
	}

	@Override
	public final void run() {
		// Same as the track-info callback, but without info. Every field except title and location
		// is blanked before dialog 2 is shown.
		this.outer.removeDialog(3);
		Audioplayer_1596163022_e1106fb669.access$5300(this.outer);
		Audioplayer_1596163022_e1106fb669.access$5500(this.outer);
		this.outer.trackTitle=item.title;		
		this.outer.trackArtist="";
		this.outer.trackAlbum="";
		this.outer.trackGenre="";
		this.outer.trackComment="";
		this.outer.trackLocation=item.location;
		Audioplayer_1596163022_e1106fb669.access$5100(this.outer);
		this.outer.showTrackInfo=true;
		this.outer.showDialog(2);
	}
}
