package com.syrotra.flashinc;

final class Audioplayer_1596163022_e1106fb669$16 implements TrackInfoTask.TrackInfoListener {
	final Audioplayer outer;
	final AudioItem item;

	Audioplayer_1596163022_e1106fb669$16(Audioplayer outer,AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(MediaResult vr) {
		this.outer.onMediaResult(item,vr);
	}
	
	@Override
	public final void onError(String preparedLocation,int offset) {
		// The location is kept only for offsets -3 and -1. Any other offset leaves
		// preparedLocation unchanged.
		if (offset == -3 || offset == -1) { 
			this.outer.trackInfoError = preparedLocation;
		}
	}
}
