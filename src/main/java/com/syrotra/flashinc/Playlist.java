/*
 * Holds a playlist and two helpers that make one. PlaylistLoader stores a playlist in a private
 * app file and reads it back in two steps: open reads only the save time, so a caller can judge
 * freshness first, and getPlaylist then reopens the same file for the rest. PlaylistExpander
 * builds a playlist from parallel arrays. Both publish progress through volatile fields that other
 * threads poll, and both stop between tracks once cancelled.
 */
package com.syrotra.flashinc;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, title, metadata and tracks.
 */
class Playlist {
	String id;
	String title;
	String description;
	String imagePath;
	String category;
	String language;
	/**
	 * Final and created with the playlist, so tracks is never null; the loaders only append to it.
	 */
	final List<AudioItem> tracks = new ArrayList<>();

	/**
	 * Reads a playlist saved in the app's files, first the header with the time it was saved, then
	 * the playlist; or writes one. The file holds the save time, the playlist's strings and its tracks.
	 */
	static class PlaylistLoader {
		/**
		 * start moves PENDING to RUNNING and finish moves RUNNING to DONE; any IOException sets
		 * FAILED, and no method here sets CANCELLED, only a write to state does.
		 */
		enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		volatile LoaderState state = LoaderState.PENDING;
		/** When the playlist was saved, in milliseconds since the epoch. */
		long timestamp;
		private final Playlist playlist;
		private String filename;

		/** A loader that reads. */
		PlaylistLoader() {
			this(null);
		}

		/** A loader that writes the given playlist. */
		PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the header. A missing file is a FileNotFoundException.
		 */
		void open(Context context, String filename) throws IOException {
			this.filename = filename;
			// open never calls finish, so a successful open leaves the loader RUNNING until
			// getPlaylist ends it.
			start();
			try (DataInputStream in = input(context)) {
				// A loader cancelled before open still opens the file, so a missing file still
				// throws and sets FAILED, but timestamp is left unread.
				if (!isCancelled()) {
					timestamp = in.readLong();
				}
			} catch (IOException e) {
				// This overwrites any state, a cancel included.
				state = LoaderState.FAILED;
				throw e;
			}
		}

		/**
		 * Reads the playlist of the file that open read the header of; null if cancelled.
		 */
		Playlist getPlaylist(Context context) throws IOException {
			if (isCancelled()) {
				return null;
			}
			try (DataInputStream in = input(context)) {
				// Skips the save time that open already read, because the file is read again from
				// its start.
				in.readLong();
				Playlist read = new Playlist();
				read.id = readString(in);
				read.title = readString(in);
				read.description = readString(in);
				read.imagePath = readString(in);
				read.category = readString(in);
				read.language = readString(in);
				// Each track is four strings in the order save writes them, and arguments are
				// evaluated left to right, so the reads land on title, url, description and type.
				// A cancel stops the loop between tracks: with a count of 3 and a cancel after the
				// first track, the loop ends and null is returned.
				for (int count = in.readInt(); count > 0 && !isCancelled(); count--) {
					read.tracks.add(new AudioItem(readString(in), readString(in), readString(in), readString(in)));
				}
				finish();
				return isCancelled() ? null : read;
			} catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			}
		}

		/**
		 * Writes the playlist with the current time as its save time.
		 */
		void save(Context context, String filename) throws IOException {
			start();
			timestamp = System.currentTimeMillis();
			try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
					context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
				out.writeLong(timestamp);
				writeString(out, playlist.id);
				writeString(out, playlist.title);
				writeString(out, playlist.description);
				writeString(out, playlist.imagePath);
				writeString(out, playlist.category);
				writeString(out, playlist.language);
				out.writeInt(playlist.tracks.size());
				for (AudioItem item : playlist.tracks) {
					writeString(out, item.title);
					writeString(out, item.url);
					writeString(out, item.description);
					writeString(out, item.type);
				}
			} catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			}
			// Reached only when the stream also closed without error; a failing close is caught
			// above and leaves FAILED.
			finish();
		}

		boolean isPending() {
			return state == LoaderState.PENDING;
		}

		boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		/** A cancel that came first stays. */
		private void start() {
			if (state == LoaderState.PENDING) {
				state = LoaderState.RUNNING;
			}
		}

		private void finish() {
			if (state == LoaderState.RUNNING) {
				state = LoaderState.DONE;
			}
		}

		private DataInputStream input(Context context) throws IOException {
			return new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
		}

		private static String readString(DataInputStream in) throws IOException {
			return in.readBoolean() ? in.readUTF() : null;
		}

		private static void writeString(DataOutputStream out, String s) throws IOException {
			// Each string is a presence flag followed, when true, by modified UTF-8; writeUTF
			// rejects a string over 65535 encoded bytes with an IOException, which save turns into
			// FAILED.
			out.writeBoolean(s != null);
			if (s != null) {
				out.writeUTF(s);
			}
		}
	}

	/**
	 * Builds a playlist of the given id, title and metadata whose tracks come from four arrays.
	 */
	static class PlaylistExpander {
		String description;
		String imagePath;
		String category;
		String language;
		private final String id;
		private final String title;
		private final List<AudioItem> tracks = new ArrayList<>();
		private volatile boolean started;
		private volatile boolean built;
		private volatile boolean cancelled;

		PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		/**
		 * Adds one track per file, the other arrays giving its title, description and type, until
		 * cancelled.
		 */
		PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			started = true;
			// files sets the count, so each other array must be at least as long or the indexing
			// throws.
			for (int i = 0; i < files.length && !cancelled; i++) {
				tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
			}
			return this;
		}

		Playlist build() {
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.title = title;
			playlist.description = description;
			playlist.imagePath = imagePath;
			playlist.category = category;
			playlist.language = language;
			// Copies the tracks, so tracks added after build do not reach the returned playlist;
			// build also works after a cancel, with the tracks added so far.
			playlist.tracks.addAll(tracks);
			built = true;
			return playlist;
		}

		void cancel() {
			cancelled = true;
		}

		boolean isCancelled() {
			return cancelled;
		}

		boolean isPending() {
			// A cancel before addTracks leaves the expander neither pending nor running.
			return !started && !cancelled;
		}

		boolean isRunning() {
			return started && !built && !cancelled;
		}
	}
}
