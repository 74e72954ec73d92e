/*
 * Plain holder; TrackInfoTask leaves any tag the file lacks null.
 */
package com.syrotra.flashinc;

/**
 * A track's tags, as read from its file or URL.
 */
class TrackInfo {
	String artist;
	String album;
	String genre;
}
