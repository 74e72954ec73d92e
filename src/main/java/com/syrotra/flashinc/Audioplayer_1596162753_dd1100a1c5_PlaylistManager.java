/*
 * Background service that loads, expands and saves playlists, handling one intent at a time on its
 * worker thread and reporting each outcome through local broadcasts. Each step writes a status to
 * a volatile field and also to shared preferences under the key "STATUS", so the static helpers
 * such as isBusyLoading can read it from other components without a service instance. A loaded or
 * expanded playlist is kept in the static currentPlaylist, and EXPAND and SAVE read it from there,
 * so a LOAD or a setCurrentPlaylist call must come first. A CANCEL intent is acted on in
 * onStartCommand, which sets flags that the worker checks after loading or expanding.
 */
package com.syrotra.flashinc;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.syrotra.flashinc.Playlist.PlaylistExpander;
import com.syrotra.flashinc.Playlist.PlaylistLoader;
import com.syrotra.flashinc.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1596162753_dd1100a1c5_PlaylistManager extends IntentService {

	// broadcast actions
	private static final String BROADCAST = "broadcast.";
	/**
	 * Each broadcast action is built as getActionPrefix() + BROADCAST + one of these names, for
	 * example "...PlaylistManager.broadcast.PLAYLIST_LOADED".
	 */
	private static final String PLAYLIST_SAVED = "PLAYLIST_SAVED";
	private static final String PLAYLIST_LOADED = "PLAYLIST_LOADED";
	private static final String PLAYLIST_EXPANDED = "PLAYLIST_EXPANDED";
	private static final String PLAYLIST_NOT_LOADED = "PLAYLIST_NOT_LOADED";
	private static final String ERROR = "ERROR";
	
	// intent actions
	private static final String LOAD = "action.LOAD";
	/**
	 * Intent actions are likewise prefixed with getActionPrefix(), and onHandleIntent compares
	 * against the full string.
	 */
	private static final String EXPAND = "action.EXPAND";
	private static final String SAVE = "action.SAVE";
	private static final String CANCEL = "action.CANCEL";
	
	// intent extras
	private static final String EXTRA_PREFIX = "com.syrotra.flashinc.PlaylistManager.extra.";
	/**
	 * Extra keys are always read and written with EXTRA_PREFIX prepended.
	 */
	private static final String EXTRA_PLAYLIST_ID = "PLAYLIST_ID";
	private static final String EXTRA_FILENAME = "FILENAME";
	private static final String EXTRA_FILES_RES_ID = "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "SAVE_AFTER_EXPANDING";
	/**
	 * The status stored in preferences uses the bare literal "STATUS" as its key, not EXTRA_PREFIX
	 * + EXTRA_STATUS.
	 */
	private static final String EXTRA_STATUS = "STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "MAX_AGE_MILLISECS";
	
	// shared preferences file holding the current status
	private static final String PREFERENCES_NAME = "com.syrotra.flashinc.Audioplayer_1596162753_dd1100a1c5.PlaylistManager";
	
	/**
	 * These fields are written on the worker thread and read or cancelled from onStartCommand and
	 * onDestroy, so they are volatile.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Broadcasts report status.name(), so this must hold the value set just before each broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only the CANCEL branch of onStartCommand sets this, and nothing in this class clears it.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives a single service instance. broadcastLoaded, broadcastExpandedAndSave
	 * and setCurrentPlaylist all assign it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Assigned in onCreate, which must run before any broadcast helper.
	 */
	private LocalBroadcastManager broadcaster;
	
	// prefix for intent action and broadcast strings
	public static String getActionPrefix() {
		return "com.syrotra.flashinc.Audioplayer_1596162753_dd1100a1c5.PlaylistManager.";
	}

	// creates an intent that requests loading a playlist file
	static Intent createLoadIntent(Context context, String filename) {
		// The explicit class component sends this intent to this service, with an action of prefix
		// + LOAD.
		Intent intent = new Intent(getActionPrefix() + LOAD, null, context, Audioplayer_1596162753_dd1100a1c5_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + EXTRA_FILENAME, filename);
		// a max age of 0 disables the age check
		intent.putExtra(EXTRA_PREFIX + EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Reads the status persisted in preferences, not the instance field.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as busy loading as well as LOADING.
	 */
	static boolean isBusyLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING also counts as saving, since an expand can end in a save.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status has been written yet. Otherwise it returns the stored name
	 * parsed back into the enum.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS"))
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	/**
	 * Keeps the field and the preferences in step. The field feeds broadcasts; the preferences
	 * feed getStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	/**
	 * The name passed to super becomes the name of the worker thread.
	 */
	public Audioplayer_1596162753_dd1100a1c5_PlaylistManager() {
		super(Audioplayer_1596162753_dd1100a1c5_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before onHandleIntent sends anything.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// a pending save is left to finish
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = LoaderState.CANCELLED;
		// The loader is cancelled by writing its state field, while the expander has its own
		// cancel().
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// required for use of IntentService class

		if (intent == null)
			return;
		
		// The action is matched against LOAD, EXPAND, SAVE and CANCEL in turn, and any other
		// action does nothing.
		final String action = intent.getAction();
		if ((getActionPrefix() + LOAD).equals(action)) { // LOAD intent message requested
			String filename = null;
			// The default is one day, 24*60*60*1000 = 86,400,000 ms, used only when the extra is
			// absent. createLoadIntent always puts 0, which turns the age check off.
			long maxAgeMilliseconds = 24 * 60 * 60 * 1000;

			setStatus(PlaylistStatus.LOADING);
			filename = intent.getStringExtra(EXTRA_PREFIX + EXTRA_FILENAME);
			maxAgeMilliseconds = intent.getLongExtra(EXTRA_PREFIX + EXTRA_MAX_AGE_MILLISECS, maxAgeMilliseconds);
			
			// A null or empty filename gives ERROR_LOADING and an error broadcast without a
			// filename extra.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				Playlist pl = loadPlaylist(filename, maxAgeMilliseconds);
				// Cancellation is checked only after loadPlaylist returns. A cancel during the
				// load is therefore reported as CANCELLED_LOADING even if a playlist came back,
				// but AudioService.onPlaylistLoaded may already have been called.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					// A null result carries the status that loadPlaylist left behind, for example
					// STALE or NOT_FOUND, in the PLAYLIST_NOT_LOADED broadcast.
					if (pl != null)
						broadcastLoaded(pl, filename);
					else {
						// report that the playlist could not be loaded
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + BROADCAST + PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_PREFIX + EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_PREFIX + EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			}
		} else if ((getActionPrefix() + EXPAND).equals(action)) { // EXPAND intent message requested
			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist playlist;
			Playlist pl = currentPlaylist;
			String playlistId = null;
			
			// Expanding needs the current playlist. Without one the error broadcast carries
			// neither a filename nor an id.
			if (pl != null)
				playlistId = pl.id;
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			// Each id defaults to 0 when its extra is missing, and getStringArray throws
			// Resources.NotFoundException for an id that names no array. So all four extras must
			// name string-array resources.
			int filesResId = 0, titlesResId = 0, descriptionsResId = 0, trackTypesResId = 0;
			filesResId = intent.getIntExtra(EXTRA_PREFIX + EXTRA_FILES_RES_ID, filesResId);
			titlesResId = intent.getIntExtra(EXTRA_PREFIX + EXTRA_TITLES_RES_ID, titlesResId);
			descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
			trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);

			String filename = intent.getStringExtra(EXTRA_PREFIX + EXTRA_FILENAME);
			boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_PREFIX + EXTRA_SAVE_AFTER_EXPANDING, false);
			// An empty filename turns saving off. A null filename leaves the flag as it is, and
			// savePlaylist then reports ERROR_SAVING.
			if ("".equals(filename))
				saveAfterExpanding = false;
			
			Resources res = this.getResources();
			// This catches a cancel that arrived before expansion started.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, pl.id);
				return;
			} else if (pl != null && res != null) {
				expander = new PlaylistExpander(pl.id, pl.title);
				if (expander != null) {
					// The four arrays are passed to addTracks in this order: files, titles,
					// descriptions, track types.
					String[] files = res.getStringArray(filesResId);
					String[] titles = res.getStringArray(titlesResId);
					String[] descriptions = res.getStringArray(descriptionsResId);
					String[] trackTypes = res.getStringArray(trackTypesResId);
					// carry the playlist's properties over to the expanded playlist
					expander.category = pl.category;
					expander.description = pl.description;
					expander.imagePath = pl.imagePath;
					expander.language = pl.language;
					playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
				} else
					playlist = null;
			} else
				playlist = null;
			
			// A cancel during addTracks or build wins over a built playlist.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (playlist != null) {
				// EXPANDED is set before AudioService is notified. If saving follows, the status
				// then moves on to SAVING and then SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
				broadcastExpandedAndSave(playlist, filename, saveAfterExpanding);
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			} 
		} else if ((getActionPrefix() + SAVE).equals(action)) {// SAVE intent message requested
			// SAVE writes the static currentPlaylist; the intent supplies only the filename.
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_PREFIX + EXTRA_FILENAME);
			savePlaylist(currentPlaylist, filename);
		} else if ((getActionPrefix() + CANCEL).equals(action)) {
			// cancellation is handled in onStartCommand
		}
	}
	
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		// if intent contains CANCEL action, then notify loader or expander
		if (intent != null && (getActionPrefix() + CANCEL).equals(intent.getAction()) ) {
			cancelled = true;
			if (loader != null)
				loader.state = LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			// will call onDestroy
			stopSelf();
		}
		// super queues the intent for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Returns the playlist only on success, after notifying AudioService. A stale file, a missing
	 * file, an IOException, a failed load or a cancelled load each yield null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist ret = null;
		loader = new PlaylistLoader();
		if (loader == null)
			return null;
		try {
			// The time is taken before open. Example: a timestamp 90,000,000 ms old with a limit
			// of 86,400,000 ms gives STALE. A timestamp in the future (age < 0) is also STALE.
			long millisecs = System.currentTimeMillis();
			loader.open(this, filename);
			if (!loader.isCancelled() && !loader.hasFailed()) {
				long age = millisecs - loader.timestamp;
				if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				ret = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(ret);
			} else if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			return null;
		}
		return ret;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		// A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the loader field, so onDestroy then sees the saving loader.
			loader = new PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				// SAVED is set only after save returns without an IOException. Otherwise success
				// stays false and the error path below runs.
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);

				success = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	// stores the status name under the given preference key
	private void saveStatus(String key, PlaylistStatus value) {
		Context context = this;
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so getStatus in another component sees the new
				// value at once.
				editor.commit();
			}
		}
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + BROADCAST + PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PREFIX + EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastLoaded(Playlist playlist, String filename) {
		if (playlist == null)
			return;

		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + BROADCAST + PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Assigned before sending, so receivers that call getCurrentPlaylist get this playlist.
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_PREFIX + EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PREFIX + EXTRA_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastExpandedAndSave(Playlist playlist, String filename, boolean save) {
		if (playlist == null)
			return;

		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + BROADCAST + PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_PREFIX + EXTRA_PLAYLIST_ID, playlist.id);
		// The expanded broadcast goes out before the save. The save's outcome follows as a
		// separate PLAYLIST_SAVED or ERROR broadcast.
		broadcaster.sendBroadcast(intent);
		if (save)
			savePlaylist(playlist, filename);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent errIntent = new Intent();
		errIntent.setAction(getActionPrefix() + BROADCAST + ERROR);
		errIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Filename and playlist id are added only when they are non-null.
		errIntent.putExtra(EXTRA_PREFIX + EXTRA_STATUS, status.name());
		if (filename != null)
			errIntent.putExtra(EXTRA_PREFIX + EXTRA_FILENAME, filename);
		if (playlistId != null)
			errIntent.putExtra(EXTRA_PREFIX + EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(errIntent);
	}
}
