package com.syrotra.flashinc;

final class Audioplayer_1596163022_e1106fb669$16 implements MediaResolver.ResultCallback {
	final Audioplayer_1596163022_e1106fb669 outer;
	final AudioItem item;

	Audioplayer_1596163022_e1106fb669$16(Audioplayer_1596163022_e1106fb669 outer,AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResolved(MediaResult vr) {
		Audioplayer_1596163022_e1106fb669.access$3300(this.outer,item,vr);
	}
	
	@Override
	public final void onPrepared(String preparedLocation,int offset) {
		// The location is kept only for offsets -3 and -1. Any other offset leaves
		// preparedLocation unchanged.
		if (offset == -3 || offset == -1) { 
			this.outer.preparedLocation = preparedLocation;
		}
	}
}
