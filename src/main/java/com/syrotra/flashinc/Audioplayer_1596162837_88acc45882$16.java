package com.syrotra.flashinc;

import com.syrotra.flashinc.TrackInfoTask.TrackInfoListener;

/**
 * Receives track info results for one audio item and forwards them to the owning activity.
 */
final class Audioplayer_1596162837_88acc45882$16 implements TrackInfoListener {

	Audioplayer_1596162837_88acc45882$16(final Audioplayer outer,
			final AudioItem audioItem) {
		this.outer = outer;
		this.audioItem = audioItem;
	}

	/**
	 * For other codes the message is dropped, so trackInfoError keeps its previous value.
	 */
	@Override
	public final void onError(final String message, final int errorCode) {
		// the message is only kept for error codes -3 and -1
		if (errorCode == TrackInfoTask.ERROR_REFUSED || errorCode == TrackInfoTask.ERROR_UNREADABLE)
			outer.trackInfoError = message;
	}

	@Override
	public final void onResult(final MediaResult result) {
		outer.onMediaResult(audioItem, result);
	}

	final Audioplayer outer;
	final AudioItem audioItem;
}
