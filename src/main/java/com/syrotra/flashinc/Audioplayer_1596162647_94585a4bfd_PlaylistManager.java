/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, chosen by the
 * intent action, and reports each outcome through local broadcasts. Every status change goes both
 * to a volatile field and to private shared preferences. The static helpers can therefore report
 * the last status from any ContextWrapper without holding the service. The playlist that was
 * loaded or expanded is kept in a static field; expand and save read that field, so a successful
 * load or setCurrentPlaylist must come first. A cancel intent is caught in onStartCommand on the
 * main thread, and it flags the loader or expander that is running on the worker thread.
 */
package com.syrotra.flashinc;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1596162647_94585a4bfd_PlaylistManager extends IntentService {
	/**
	 * The prefix builds every action and broadcast name. The shared-preferences name is the same
	 * text without its trailing dot.
	 */
	private static final String ACTION_PREFIX = "com.syrotra.flashinc.Audioplayer_1596162647_94585a4bfd.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.syrotra.flashinc.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.syrotra.flashinc.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.syrotra.flashinc.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.syrotra.flashinc.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.syrotra.flashinc.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.syrotra.flashinc.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.syrotra.flashinc.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.syrotra.flashinc.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.syrotra.flashinc.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000, which fits in an int, so the constant arithmetic does not
	 * overflow. It applies only when a load intent carries no max-age extra.
	 */
	private static final long EXPANDED_FILE_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // default maximum age: one day
	private static final String SHARED_PREFERENCES_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	private static final String PLAYLIST_STATUS = "STATUS";

	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	/**
	 * The field is static, so the playlist outlives each service instance and is shared with
	 * callers through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Audioplayer_1596162647_94585a4bfd_PlaylistManager() {
		super("Audioplayer_1596162647_94585a4bfd_PlaylistManager");
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * These checks read the status stored in preferences, so they show the last setStatus even
	 * after the service has stopped, until the next setStatus overwrites it.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = (playlist);
	}

	/**
	 * The status returns UNKNOWN when no status has been stored yet. Otherwise the stored enum
	 * name, written by putStatus, is mapped back with valueOf.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(PLAYLIST_STATUS))
			status = PlaylistStatus.valueOf(sharedPreferences.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static Intent createLoadIntent(Context context, String filename) {
		// With a max age of 0, the check in loadPlaylist is skipped because it needs maxAgeMs > 0.
		// A file that opens is therefore returned whatever its timestamp.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1596162647_94585a4bfd_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // immediately reload, no matter what the age
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is marked cancelled only when the status is not SAVING, so a save in progress
		// is left to finish. The expander is cancelled in either case.
		if (status != PlaylistStatus.SAVING && playlistLoader != null &&
			(playlistLoader.isRunning() || playlistLoader.isPending()))
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (playlistExpander != null && (playlistExpander.isRunning() ||
		 playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is set before any work, so isLoadingOrExpanding is true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, EXPANDED_FILE_MAX_AGE_MILLISECS);
				// With a missing or empty filename, the error broadcast carries ERROR_LOADING. The
				// filename extra is left out only when the filename is null.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMs);
					// Cancellation is checked after the load returns and wins over the result.
					// Even a loaded playlist is then dropped, and currentPlaylist is left
					// unchanged.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist == null) {
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status was set by loadPlaylist: STALE, NOT_FOUND or
							// ERROR_LOADING.
							localIntent.putExtra(EXTRA_STATUS, status.name());
							localIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(localIntent);
						} else {
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only when a load succeeds and is not
							// cancelled.
							currentPlaylist = playlist;
							localIntent.putExtra(EXTRA_FILENAME, filename);
							localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(localIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				Playlist playlist = getCurrentPlaylist();
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					playlistId = playlist.id;
					// Resources.getStringArray throws NotFoundException for an id that does not
					// exist, so all four id extras must be supplied.
					final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a filename other than "". With a null filename and
					// the flag set, this is true, and savePlaylist then rejects the null and
					// reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// When cancelled is already set, the method returns before any expander is
					// built, and currentPlaylist stays as it was.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						Resources resources;
						if (playlist == null || (resources = getResources()) == null) {
							playlist = null;
						} else {
							// The expander starts from the current id and title. The fields below
							// are copied over, and build then yields a new playlist that replaces
							// the local one.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

							if (playlistExpander == null) {
								playlist = null;
							} else {
								String[] files = resources.getStringArray(filesResourceId);
								String[] titles = resources.getStringArray(titlesResourceId);
								String[] descriptions = resources.getStringArray(descriptionsResourceId);
								String[] trackTypeStrings = resources.getStringArray(trackTypesResourceId);

								playlistExpander.imagePath = playlist.imagePath;
								playlistExpander.category = playlist.category;

								playlistExpander.description = playlist.description;
								playlistExpander.language = playlist.language;

								playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypeStrings).build();
							}
						}
					}

					// The expander's cancel flag is checked before the built playlist, so a cancel
					// that arrives during addTracks wins over a successful build.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist. currentPlaylist is replaced
						// below.
						AudioService.onPlaylistExpanded(playlist);
						Intent localIntent = new Intent();
						localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is set before the broadcast, so receivers that call
						// getCurrentPlaylist get the expanded playlist.
						currentPlaylist = playlist;
						localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(localIntent);
						// The save comes after the EXPANDED broadcast. Receivers therefore see
						// EXPANDED, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null currentPlaylist, or a missing or empty filename, ends in ERROR_SAVING
				// inside savePlaylist.
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel is handled here because onHandleIntent runs queued intents one at a time and
			// would not see it until the current job ended. super.onStartCommand still queues the
			// cancel intent, but onHandleIntent does nothing with it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * On return, the status is ERROR_LOADING, STALE, NOT_FOUND or FRESH, and a playlist is
	 * returned only with FRESH. If the loader is cancelled without failing, null comes back with
	 * the status still LOADING, and onHandleIntent reports CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The current time is taken before open, so the time spent reading the file does
				// not count toward the age.
				long now = System.currentTimeMillis();
				playlistLoader.open(this, filename);
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					playlist = null;
					if (playlistLoader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					long ageMs = now - playlistLoader.timestamp;
					// Example: with a max age of 86,400,000 and a timestamp 25 hours old, ageMs is
					// 90,000,000, which is larger, so the status is STALE. A timestamp in the
					// future gives a negative age and is also STALE.
					if (maxAgeMs > 0L && (ageMs < 0L || ageMs > maxAgeMs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to be reported as NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The saving loader replaces the field, so onStartCommand and onDestroy act on the
			// saver rather than on an earlier loader.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Error
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field is what the broadcasts send as EXTRA_STATUS. The preferences copy is what
	 * getStatus reads.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(PLAYLIST_STATUS, status);
	}

	/**
	 * The status extra always comes from the current field, so each caller sets the status before
	 * calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			localIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(localIntent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(localIntent);
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the new status is stored before the broadcast
				// that follows it is sent.
				editor.commit();
			}
		}
	}
}
