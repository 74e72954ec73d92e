/*
 * Shows the info dialog for one item without track details. It closes dialog 3, ends the request,
 * takes the title and URL from the item with the other fields empty, and shows dialog 2.
 */
package com.syrotra.flashinc;

final class Audioplayer_1596164419_6a23889334$18 implements Runnable {
	final Audioplayer outer;
	final AudioItem item;
	
	Audioplayer_1596164419_6a23889334$18(Audioplayer activity, AudioItem i) { outer = activity; item = i; }
	
	@Override
	public final void run() {	
		outer.removeDialog(3);
		outer.finishTrackInfoRequest();
		outer.prepareTrackInfoDialog();
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoComment = "";
		outer.infoUrl = item.url;
		outer.updateTrackInfo();
		outer.trackInfoShown = true;
		outer.showDialog(2);
	}
	
}
