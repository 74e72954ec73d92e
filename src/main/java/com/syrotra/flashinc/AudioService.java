/*
 * Plays audio as a started service. A play intent releases any current MediaPlayer, builds a new
 * one on the intent's path and starts it once asynchronous preparation ends. A stop intent
 * releases the player and stops the service. The static playlist field is read only to name the
 * playlist in the log.
 */
package com.syrotra.flashinc;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;

/**
 * Plays one track, from the file path or URL of its play intent, until its stop intent.
 */
public class AudioService extends Service {
	static final String ACTION_PLAY = "com.syrotra.flashinc.AudioService.action.PLAY";
	static final String ACTION_STOP = "com.syrotra.flashinc.AudioService.action.STOP";
	static final String EXTRA_PATH = "com.syrotra.flashinc.AudioService.extra.PATH";
	private static final String TAG = "AudioService";

	/** The playlist PlaylistManager last loaded or expanded: its title names what is playing. */
	static volatile Playlist playlist;
	/**
	 * Non-null only between play and the next release, so at most one player exists at a time.
	 */
	MediaPlayer player;

	static Intent createPlayIntent(Context context, String path) {
		Intent intent = new Intent(ACTION_PLAY, null, context, AudioService.class);
		intent.putExtra(EXTRA_PATH, path);
		return intent;
	}

	static Intent createStopIntent(Context context) {
		return new Intent(ACTION_STOP, null, context, AudioService.class);
	}

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent is skipped and leaves the service running as it was.
		if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
			play(intent.getStringExtra(EXTRA_PATH));
		} else if (intent != null && ACTION_STOP.equals(intent.getAction())) {
			release();
			stopSelf();
		}
		// START_NOT_STICKY: if the process is killed, the service is not recreated, so playback
		// does not resume by itself.
		return START_NOT_STICKY;
	}

	private void play(String path) {
		release();
		Playlist current = playlist;
		// Reads the volatile field once, so the null check and the title come from the same
		// playlist.
		Log.i(TAG, "Playing " + path + (current != null ? " of " + current.title : ""));
		player = new MediaPlayer();
		// prepareAsync returns at once; the player starts only when this listener fires after
		// preparation.
		player.setOnPreparedListener(MediaPlayer::start);
		try {
			player.setDataSource(path);
			player.prepareAsync();
		} catch (IOException e) {
			// An unreadable source makes setDataSource throw; the half-built player is released
			// and the service stops.
			Log.e(TAG, "Cannot play " + path, e);
			release();
			stopSelf();
		}
	}

	private void release() {
		if (player != null) {
			// stop is called only while playing; release frees the player in either case.
			if (player.isPlaying()) {
				player.stop();
			}
			player.release();
			player = null;
		}
	}

	@Override
	public void onDestroy() {
		release();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
