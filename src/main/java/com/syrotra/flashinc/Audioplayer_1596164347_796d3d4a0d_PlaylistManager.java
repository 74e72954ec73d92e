/*
 * Runs playlist loading, expanding and saving one request at a time on the worker thread of an
 * IntentService, and reports each outcome as a local broadcast. Every step records its progress
 * through setStatus, which also writes the value under "STATUS" in private SharedPreferences, so
 * the static getStatus and is...Expanding helpers can read it from other components. The loaded or
 * expanded playlist is kept in the static currentPlaylist, and expand and save work on whatever it
 * holds, so a load or setCurrentPlaylist must come first. Cancel requests are acted on in
 * onStartCommand on the main thread, which flags the running loader or expander while
 * onHandleIntent is still busy.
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

public class Audioplayer_1596164347_796d3d4a0d_PlaylistManager extends IntentService {

	private static final String BROADCAST_PREFIX = "com.syrotra.flashinc.Audioplayer_1596164347_796d3d4a0d.PlaylistManager.broadcast.";
	private static final String LOAD_INTENT = "com.syrotra.flashinc.Audioplayer_1596164347_796d3d4a0d.PlaylistManager.action.LOAD";
	private static final String EXPAND_INTENT = "com.syrotra.flashinc.Audioplayer_1596164347_796d3d4a0d.PlaylistManager.action.EXPAND";
	private static final String SAVE_INTENT = "com.syrotra.flashinc.Audioplayer_1596164347_796d3d4a0d.PlaylistManager.action.SAVE";
	private static final String CANCEL_INTENT = "com.syrotra.flashinc.Audioplayer_1596164347_796d3d4a0d.PlaylistManager.action.CANCEL";
	private static final String SHARED_PREFS = "com.syrotra.flashinc.Audioplayer_1596164347_796d3d4a0d.PlaylistManager";
	
	private static final String PARAM_FILES_RES_ID = "com.syrotra.flashinc.PlaylistManager.extra.FILES_RES_ID";
	private static final String PARAM_TITLES_RES_ID = "com.syrotra.flashinc.PlaylistManager.extra.TITLES_RES_ID";
	private static final String PARAM_DESCRIPTIONS_RES_ID = "com.syrotra.flashinc.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String PARAM_TRACK_TYPES_RES_ID = "com.syrotra.flashinc.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String PARAM_FILENAME = "com.syrotra.flashinc.PlaylistManager.extra.FILENAME";
	private static final String PARAM_MAX_AGE_MILLISECS = "com.syrotra.flashinc.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String PARAM_SAVE_AFTER_EXPANDING = "com.syrotra.flashinc.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String PARAM_STATUS = "com.syrotra.flashinc.PlaylistManager.extra.STATUS";
	private static final String PARAM_PLAYLIST_ID = "com.syrotra.flashinc.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Shared by all instances and callers; replaced only by a successful load or expand, or by
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * it is never cleared once set in this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value persisted by setStatus; the error and not-loaded broadcasts send its
	 * name as the reason.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Hold the most recent job so onStartCommand and onDestroy can cancel it from the main thread.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;

	public Audioplayer_1596164347_796d3d4a0d_PlaylistManager() {
		super("Audioplayer_1596164347_796d3d4a0d_PlaylistManager");
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(LOAD_INTENT, null, context, Audioplayer_1596164347_796d3d4a0d_PlaylistManager.class);
		result.putExtra(PARAM_FILENAME, filename);
		// A maximum age of 0 turns off the freshness check in loadPlaylist, which applies only a
		// positive threshold; without this extra the one-day default in onHandleIntent would
		// apply.
		result.putExtra(PARAM_MAX_AGE_MILLISECS, 0L);
		return result;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored string that is not a
	 * PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains("STATUS"))) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	public static String getActionPrefix() {
		return "com.syrotra.flashinc.Audioplayer_1596164347_796d3d4a0d.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}
	
	/**
	 * commit() writes synchronously, so getStatus in another component sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		saveStatus("STATUS", status);
	}
	
	private void saveStatus(String prefName, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
		if (prefs == null) return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) return;
		editor.putString(prefName, status.name());
		editor.commit();
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PARAM_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PREFIX + "ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PARAM_STATUS, status.name());
		if (filename != null) intent.putExtra(PARAM_FILENAME, filename);
		if (playlistId != null) intent.putExtra(PARAM_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These helpers read the persisted status rather than the instance field, so they work without
	 * a reference to a running service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// a save in progress is left to finish; loading and expanding are cancelled
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) loader.state = LoaderState.CANCELLED;
		// Unlike the loader, the expander is cancelled whatever the status.
		if ((expander != null) && (expander.isPending() || expander.isRunning())) expander.cancel();
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel must be acted on here because onHandleIntent may be blocked on an earlier job;
		// the intent is still passed to super, which queues it, and onHandleIntent then ignores
		// it.
		if (intent != null) {
			String action = intent.getAction();
			if (CANCEL_INTENT.equals(action)) {
				cancelled = true;
				if (loader != null) loader.state = LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Returns null when the file is missing, stale, failed or cancelled, leaving the reason in
	 * status; a cancelled load sets nothing here, so status stays LOADING until onHandleIntent
	 * records CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long freshnessThreshold) {
		Playlist result = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// The start time is taken before open, so age is measured from when loading began;
				// e.g. threshold 86400000 and timestamp 90000000 ms earlier gives age 90000000,
				// which is larger, so STALE.
				long executionStart = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					boolean loaded = true;
					long playlistAge = executionStart - loader.timestamp;
					// a positive threshold rejects playlists saved too long ago or in the future
					if ((freshnessThreshold > 0L) && ((playlistAge < 0L) || (playlistAge > freshnessThreshold))) {
						loaded = false;
						setStatus(PlaylistStatus.STALE);
					}
					if (loaded) {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before onHandleIntent makes it
						// current or broadcasts it.
						AudioService.onPlaylistLoaded(result);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * Replaces loader with one wrapping the playlist, so a later cancel reaches the save, while
	 * onDestroy spares it because status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if (LOAD_INTENT.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(PARAM_FILENAME);
			// defaults to one day
			long freshnessThreshold = intent.getLongExtra(PARAM_MAX_AGE_MILLISECS, 86400000L);
			Playlist playlist = null;
			// A null or empty filename skips loading and reports ERROR_LOADING.
			if ((filename != null) && !"".equals(filename)) {
				playlist = loadPlaylist(filename, freshnessThreshold);
				// Any of the three cancel signals, seen once loading returns, turns the outcome
				// into CANCELLED_LOADING and leaves currentPlaylist unchanged.
				if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
					if (playlist != null) {
						Intent resultIntent = new Intent();
						resultIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						resultIntent.putExtra(PARAM_FILENAME, filename);
						resultIntent.putExtra(PARAM_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(resultIntent);
					} else {
						Intent resultIntent = new Intent();
						resultIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Tells receivers why nothing was loaded, for example STALE or NOT_FOUND
						// as set by loadPlaylist.
						resultIntent.putExtra(PARAM_STATUS, status.name());
						resultIntent.putExtra(PARAM_FILENAME, filename);
						broadcastManager.sendBroadcast(resultIntent);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		} else if (EXPAND_INTENT.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Reads the shared playlist once, so a concurrent setCurrentPlaylist does not change
			// which playlist this run expands.
			Playlist playlist = currentPlaylist;
			Playlist newPlaylist = null;
			if (playlist != null) {
				String playlistId = playlist.id;
				// Missing resource extras fall back to id 0.
				int filesResId = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(PARAM_FILENAME);
				// Needs both the flag and a filename that is not empty; a null filename passes
				// this test and savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false));
				// A cancel that arrived before the work started ends the request here without
				// building anything.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources res = getResources();
					if (res != null) {
						// The expander keeps the current playlist's id, title and metadata and
						// appends tracks taken element by element from the four parallel resource
						// arrays.
						expander = new PlaylistExpander(playlist.id, playlist.title);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							expander.category = playlist.category;
							expander.language = playlist.language;
							expander.description = playlist.description;
							expander.imagePath = playlist.imagePath;
							newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancelled expander wins over a built result, so a playlist built after
				// cancellation is discarded.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(newPlaylist);
					Intent resultIntent = new Intent();
					resultIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = newPlaylist;
					resultIntent.putExtra(PARAM_PLAYLIST_ID, newPlaylist.id);
					broadcastManager.sendBroadcast(resultIntent);
					// The save runs after the expanded broadcast, so receivers see
					// PLAYLIST_EXPANDED before PLAYLIST_SAVED or ERROR.
					if (saveAfterExpanding) {
						savePlaylist(newPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (SAVE_INTENT.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// With no current playlist or no filename, savePlaylist reports ERROR_SAVING instead.
			savePlaylist(currentPlaylist, intent.getStringExtra(PARAM_FILENAME));
		} else if (CANCEL_INTENT.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

}
