/*
 * Does the lookup in doInBackground. A source that is not an existing file is first probed over
 * HTTP, which can end the work with an error or mark the track as a stream. Otherwise
 * MediaMetadataRetriever reads the tags. Error details wait in fields until onPostExecute, so the
 * listener only ever runs on the main thread.
 */
package com.syrotra.flashinc;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * Looks a track up off the main thread: a cached file's tags, or for a URL whether the server has
 * it, whether it is a stream, and its tags. On the main thread the listener then hears onResult,
 * or onError followed by onResult(null) when the track could not be looked up.
 */
class TrackInfoTask extends AsyncTask<Void, Void, MediaResult> {
	/** The track could not be read. */
	static final int ERROR_UNREADABLE = -1;
	/** The server refused the track. */
	static final int ERROR_REFUSED = -3;

	interface TrackInfoListener {
		void onResult(MediaResult result);

		void onError(String message, int errorCode);
	}

	private final String source;
	private final TrackInfoListener listener;
	private String errorMessage;
	private int errorCode;

	/**
	 * The source is a file path or a URL.
	 */
	TrackInfoTask(String source, TrackInfoListener listener) {
		this.source = source;
		this.listener = listener;
	}

	@Override
	protected MediaResult doInBackground(Void... none) {
		MediaResult result = new MediaResult();
		// Anything that is not an existing regular file is taken for a URL; a malformed one throws
		// MalformedURLException and ends as ERROR_UNREADABLE.
		boolean isFile = new File(source).isFile();
		try {
			if (!isFile) {
				HttpURLConnection connection = (HttpURLConnection) new URL(source).openConnection();
				try {
					// Any status of 400 or above refuses the track; a 404 gives a message of 404
					// followed by the server's reason phrase.
					if (connection.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
						errorCode = ERROR_REFUSED;
						errorMessage = connection.getResponseCode() + " " + connection.getResponseMessage();
						return null;
					}
					// A missing Content-Length gives -1, which marks the track a stream and skips
					// the tag read.
					result.stream = connection.getContentLengthLong() < 0;
				} finally {
					connection.disconnect();
				}
			}
			if (!result.stream) {
				result.trackInfo = readTags(isFile);
			}
			return result;
		} catch (IOException | RuntimeException e) {
			// RuntimeException is caught as well, since setDataSource reports a source it cannot
			// read with IllegalArgumentException.
			errorCode = ERROR_UNREADABLE;
			errorMessage = e.toString();
			return null;
		}
	}

	private TrackInfo readTags(boolean isFile) throws IOException {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if (isFile) {
				retriever.setDataSource(source);
			} else {
				retriever.setDataSource(source, new HashMap<String, String>());
			}
			TrackInfo info = new TrackInfo();
			info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
			// When all three tags are missing the result is null, so a file without tags looks the
			// same to the listener as no lookup at all.
			return (info.artist == null && info.album == null && info.genre == null) ? null : info;
		} finally {
			retriever.release();
		}
	}

	@Override
	protected void onPostExecute(MediaResult result) {
		if (result == null) {
			// onError comes first so its message is recorded before onResult(null) runs.
			listener.onError(errorMessage, errorCode);
		}
		listener.onResult(result);
	}
}
