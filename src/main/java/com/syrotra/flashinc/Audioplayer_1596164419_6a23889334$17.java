package com.syrotra.flashinc;

final class Audioplayer_1596164419_6a23889334$17 implements TrackInfoCallback {
	final Audioplayer_1596164419_6a23889334 outer;
	final AudioItem item;
	
	Audioplayer_1596164419_6a23889334$17(Audioplayer_1596164419_6a23889334 activity, AudioItem i) { outer = activity; item = i; }
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		outer.removeDialog(3);
		Audioplayer_1596164419_6a23889334.access$5300(outer);
		// The title and description always come from item, whether or not trackInfo loaded.
		outer.infoTitle = item.title; 
		// A null trackInfo blanks artist, album and genre, so values left from an earlier track
		// are not shown.
		if(trackInfo != null) {
			outer.infoArtist = trackInfo.artist;
			outer.infoAlbum = trackInfo.album;
			outer.infoGenre = trackInfo.genre;
		}
		else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
		}
		outer.infoComment = "";
		outer.infoDescription = item.description;
		Audioplayer_1596164419_6a23889334.access$5100(outer);
		outer.showInfoDialog = true;
		Audioplayer_1596164419_6a23889334.access$5500(outer);
		outer.showDialog(2);
	}
				
 }
