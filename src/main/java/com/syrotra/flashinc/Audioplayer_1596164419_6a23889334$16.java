/*
 * Passes the results of a track info task for one item to the Audioplayer. A result goes to
 * onMediaResult, and on error the message is kept in trackInfoError only for refused or unreadable
 * errors.
 */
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
	public final void onError(String message, int errorCode) {
		// Only error codes -3 and -1 record the message. Other codes are ignored.
		if(errorCode == TrackInfoTask.ERROR_REFUSED || errorCode == TrackInfoTask.ERROR_UNREADABLE) {
			outer.trackInfoError = message;
		}
	}
				
 }
