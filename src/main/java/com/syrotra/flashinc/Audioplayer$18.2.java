package com.syrotra.flashinc;

final class Audioplayer$18 implements Runnable {

	final Audioplayer audioPlayer;
	final AudioItem	item;

	Audioplayer$18(Audioplayer audioplayer, AudioItem audioitem) {
		audioPlayer = audioplayer;
		item = audioitem;
	}

	@Override
	public final void run() {
		// Shows dialog 2 with only title and path. prepareTrackInfoDialog runs here before the
		// fields are set.
		audioPlayer.removeDialog(3);
		audioPlayer.finishTrackInfoRequest();
		audioPlayer.prepareTrackInfoDialog();
		audioPlayer.infoTitle = item.title;
		audioPlayer.infoArtist = "";
		audioPlayer.infoAlbum = "";
		audioPlayer.infoGenre = "";
		audioPlayer.infoComment = "";
		audioPlayer.infoPath = item.path;
		audioPlayer.updateTrackInfo();
		audioPlayer.trackInfoReady = true;
		audioPlayer.showDialog(2);
	}
}
