package com.syrotra.flashinc;

final class Audioplayer$17 implements TrackInfoCallback {

	final Audioplayer audioPlayer;
	final AudioItem	item;

	Audioplayer$17(Audioplayer audioplayer, AudioItem audioitem) {
		audioPlayer = audioplayer;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		// Dialog 3 is removed before dialog 2 is shown. A null trackinfo yields empty artist,
		// album and genre.
		audioPlayer.removeDialog(3);
		audioPlayer.finishTrackInfoRequest();
		audioPlayer.infoTitle = item.title;
		if (trackinfo != null) {
			audioPlayer.infoArtist = trackinfo.artist;
			audioPlayer.infoAlbum = trackinfo.album;
			audioPlayer.infoGenre = trackinfo.genre;
		} else {
			audioPlayer.infoArtist = "";
			audioPlayer.infoAlbum = "";
			audioPlayer.infoGenre = "";
		}
		// The comment is always empty here.
		audioPlayer.infoComment = "";
		audioPlayer.infoPath = item.path;
		audioPlayer.updateTrackInfo();
		// Fields are filled before updateTrackInfo, and dialog 2 is shown last.
		audioPlayer.trackInfoReady = true;
		audioPlayer.prepareTrackInfoDialog();
		audioPlayer.showDialog(2);
	}
}
