package com.syrotra.flashinc;

import com.syrotra.flashinc.TrackInfoTask.TrackInfoListener;

/**
 * Receives track info results for one audio item and forwards them to the owning activity.
 */
final class Audioplayer_1596162837_88acc45882$16 implements TrackInfoListener {

	Audioplayer_1596162837_88acc45882$16(final Audioplayer this$0,
			final AudioItem audioItem) {
		this.this$0 = this$0;
		this.val$audioItem = audioItem;
	}

	/**
	 * For other codes the message is dropped, so trackInfoError keeps its previous value.
	 */
	@Override
	public final void onError(final String message, final int errorCode) {
		// the message is only kept for error codes -3 and -1
		if (errorCode == TrackInfoTask.ERROR_REFUSED || errorCode == TrackInfoTask.ERROR_UNREADABLE)
			this$0.trackInfoError = message;
	}

	@Override
	public final void onResult(final MediaResult result) {
		this$0.onMediaResult(val$audioItem, result);
	}

	final Audioplayer this$0;
	final AudioItem val$audioItem;
}
