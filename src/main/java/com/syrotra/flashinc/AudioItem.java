/*
 * Holds one playlist track's title, source URL, description and type; the URL also serves as its
 * audio cache key.
 */
package com.syrotra.flashinc;

/**
 * A track of a playlist.
 */
class AudioItem {
	String title;
	String url;
	String description;
	/** One of the track types of the playlist's track-types array. */
	String type;

	AudioItem(String title, String url, String description, String type) {
		this.title = title;
		this.url = url;
		this.description = description;
		this.type = type;
	}
}
