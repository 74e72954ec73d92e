/*
 * Implemented by TrackInfoDialogCallback, which shows the tags in dialog 2.
 */
package com.syrotra.flashinc;

/**
 * Hears a track's tags; null when the track has none.
 */
interface TrackInfoCallback {
	void onTrackInfo(TrackInfo trackInfo);
}
