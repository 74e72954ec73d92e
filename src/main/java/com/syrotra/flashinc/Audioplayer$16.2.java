package com.syrotra.flashinc;

final class Audioplayer$16 implements MediaRequest.ResultCallback {

	final Audioplayer audioPlayer;
	final AudioItem	item;

	Audioplayer$16(Audioplayer audioplayer, AudioItem audioitem) {
		audioPlayer = audioplayer;
		item = audioitem;
	}

	@Override
	public final void onResult(MediaResult mediaresult) {
		audioPlayer.onMediaResult(item, mediaresult);
	}

	@Override
	public final void onError(String s, int i) {
		// Only codes -3 and -1 store the message. Other codes leave mediaErrorMessage unchanged.
		if (i == -3 || i == -1) {
			audioPlayer.mediaErrorMessage = s;
		}
	}
}
