/*
 * Runnable that closes dialog 3, ends the request and shows dialog 2 with only the item's title
 * and URL, leaving the other info fields empty.
 */
package com.syrotra.flashinc;

final class Audioplayer_1596163022_e1106fb669$18 implements Runnable {
	final Audioplayer outer;
	final AudioItem item;

	Audioplayer_1596163022_e1106fb669$18(Audioplayer outer,AudioItem item) {
		this.outer=outer;
		this.item=item;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		this.outer.finishTrackInfoRequest();
		this.outer.prepareTrackInfoDialog();
		this.outer.infoTitle=item.title;		
		this.outer.infoArtist="";
		this.outer.infoAlbum="";
		this.outer.infoGenre="";
		this.outer.infoComment="";
		this.outer.infoUrl=item.url;
		this.outer.updateTrackInfo();
		this.outer.trackInfoShown=true;
		this.outer.showDialog(2);
	}
}
