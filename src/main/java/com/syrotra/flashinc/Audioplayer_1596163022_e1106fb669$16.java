package com.syrotra.flashinc;

final class Audioplayer_1596163022_e1106fb669$16 implements TrackInfoTask.TrackInfoListener {
	final Audioplayer outer;
	final AudioItem item;

	Audioplayer_1596163022_e1106fb669$16(Audioplayer outer,AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(MediaResult result) {
		this.outer.onMediaResult(item,result);
	}
	
	@Override
	public final void onError(String message,int errorCode) {
		// The message is kept only for error codes -3 and -1. Any other code leaves
		// trackInfoError unchanged.
		if (errorCode == TrackInfoTask.ERROR_REFUSED || errorCode == TrackInfoTask.ERROR_UNREADABLE) { 
			this.outer.trackInfoError = message;
		}
	}
}
