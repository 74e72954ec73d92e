package com.syrotra.flashinc;

final class Audioplayer_1596164419_6a23889334$18 implements Runnable {
	final Audioplayer_1596164419_6a23889334 outer;
	final AudioItem item;
	
	Audioplayer_1596164419_6a23889334$18(Audioplayer_1596164419_6a23889334 activity, AudioItem i) { outer = activity; item = i; }
	
	@Override
	public final void run() {	
		outer.removeDialog(3);
		Audioplayer_1596164419_6a23889334.access$5300(outer);
		Audioplayer_1596164419_6a23889334.access$5500(outer);
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoComment = "";
		outer.infoDescription = item.description;
		Audioplayer_1596164419_6a23889334.access$5100(outer);
		outer.showInfoDialog = true;
		outer.showDialog(2);
	}
	
}
