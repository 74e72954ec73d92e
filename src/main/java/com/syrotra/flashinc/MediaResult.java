package com.syrotra.flashinc;

/**
 * What TrackInfoTask found out about a track.
 */
class MediaResult {
	/** A stream (a response with no length) has no tags to read. */
	boolean stream;
	/** The track's tags, null when it has none. */
	TrackInfo trackInfo;
}
