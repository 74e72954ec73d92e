package com.syrotra.flashinc;

final class Audioplayer_1596164419_6a23889334$16 implements TrackInfoTask.TrackInfoListener {
	final Audioplayer outer;
	final AudioItem item;
	
	Audioplayer_1596164419_6a23889334$16(Audioplayer activity, AudioItem i) { outer = activity; item = i; }
	
	@Override
	public final void onResult(MediaResult result) {
		outer.onMediaResult(item, result);
	}
	
	@Override
	public final void onError(String songID, int status) {
		// Only status codes -3 and -1 record the song as failed. Other codes are ignored.
		if(status == -3 || status == -1) {
			outer.trackInfoError = songID;
		}
	}
				
 }
