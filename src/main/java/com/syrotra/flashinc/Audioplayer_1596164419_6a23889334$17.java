/*
 * Handles track info for one item. It closes dialog 3, ends the pending request and fills the info
 * fields from the item and the TrackInfo, using empty strings when TrackInfo is null. It then
 * refreshes the fields and shows dialog 2.
 */
package com.syrotra.flashinc;

final class Audioplayer_1596164419_6a23889334$17 implements TrackInfoCallback {
	final Audioplayer outer;
	final AudioItem item;
	
	Audioplayer_1596164419_6a23889334$17(Audioplayer activity, AudioItem i) { outer = activity; item = i; }
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.finishTrackInfoRequest();
		outer.infoTitle = item.title; 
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
		outer.infoUrl = item.url;
		outer.updateTrackInfo();
		outer.trackInfoShown = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}
				
 }
