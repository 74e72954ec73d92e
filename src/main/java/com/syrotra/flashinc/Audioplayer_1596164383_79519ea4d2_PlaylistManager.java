/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a playlist file, EXPAND builds
 * a larger playlist from the current one plus track arrays stored in resources, and SAVE writes
 * the current playlist to a file. Each step records a PlaylistStatus both in a field and in
 * private SharedPreferences, so the static query methods can report progress to other components.
 * Outcomes go out as local broadcasts carrying the filename, the playlist id or the status. A
 * CANCEL intent is handled in onStartCommand on the main thread, which sets flags that the worker
 * checks; the static currentPlaylist is shared by LOAD, EXPAND and SAVE.
 */
package com.syrotra.flashinc;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1596164383_79519ea4d2_PlaylistManager extends IntentService {

	public static final String TAG = "com.syrotra.flashinc.Audioplayer_1596164383_79519ea4d2.PlaylistManager";
	public static final String KEY_PREFIX = "com.syrotra.flashinc.Audioplayer_1596164383_79519ea4d2.PlaylistManager."; 
	private static final String KEY_STATUS = "STATUS"; 
	
	private static final String ACTION_LOAD = "com.syrotra.flashinc.Audioplayer_1596164383_79519ea4d2.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.syrotra.flashinc.Audioplayer_1596164383_79519ea4d2.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.syrotra.flashinc.Audioplayer_1596164383_79519ea4d2.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.syrotra.flashinc.Audioplayer_1596164383_79519ea4d2.PlaylistManager.action.CANCEL";
	
	private static final String BROADCAST_ERROR = "com.syrotra.flashinc.Audioplayer_1596164383_79519ea4d2.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.syrotra.flashinc.Audioplayer_1596164383_79519ea4d2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.syrotra.flashinc.Audioplayer_1596164383_79519ea4d2.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.syrotra.flashinc.Audioplayer_1596164383_79519ea4d2.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.syrotra.flashinc.Audioplayer_1596164383_79519ea4d2.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	private static final String EXTRA_FILENAME = "com.syrotra.flashinc.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.syrotra.flashinc.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.syrotra.flashinc.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_FILES_RES_ID = "com.syrotra.flashinc.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.syrotra.flashinc.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.syrotra.flashinc.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.syrotra.flashinc.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = "com.syrotra.flashinc.PlaylistManager.extra.STATUS";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.syrotra.flashinc.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Set on the main thread in onStartCommand and read on the worker thread, hence volatile. LOAD
	 * checks it after loading and EXPAND checks it before building.
	 */
	private volatile boolean cancelled; 
	/**
	 * In-memory copy of the last status set by setStatus. broadcastError and the not-loaded
	 * broadcast send its name, and onDestroy reads it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Holds the loader of the latest LOAD or SAVE, so onStartCommand and onDestroy on the main
	 * thread can mark it CANCELLED while the worker is using it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Holds the expander of the latest EXPAND, so the main thread can cancel it in the same way.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so the playlist outlives each service instance. LOAD and EXPAND replace it, and
	 * EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	
	public Audioplayer_1596164383_79519ea4d2_PlaylistManager() {
		super("Audioplayer_1596164383_79519ea4d2_PlaylistManager");  
	}
	
	/**
	 * Builds a LOAD intent. A max age of 0 turns off the staleness check in loadPlaylist, so a
	 * loaded file is accepted however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1596164383_79519ea4d2_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
 		return intent;
	}
	
	/**
	 * Returns null when the playlist is stale, not found or fails with IOException, each with its
	 * own status. A cancelled open also returns null but leaves the status unchanged; a failed one
	 * returns null with ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long max_age_millisecs) {
		Context context = this;
		Playlist playlist = null;
		if(context != null) {
			loader = new Playlist.PlaylistLoader();
			if(loader != null) {
				try {
					// The time is taken before open, so the file's age is measured from when
					// loading began.
					long currentTime = System.currentTimeMillis();
					loader.open(context, filename);
					if(!(loader.isCancelled() || loader.hasFailed())) {
						boolean error = false;
						long delta = currentTime - loader.timestamp;
						// Example: with a max age of 86400000 and a timestamp 90000000 ms before
						// now, delta is over the limit and the file is STALE. A negative delta,
						// meaning a timestamp in the future, is also STALE.
						if(max_age_millisecs > 0 && (delta < 0 || delta > max_age_millisecs)) { 
							error = true;
							setStatus(PlaylistStatus.STALE);
						}
						if(!error) {
							playlist = loader.getPlaylist(context);
							setStatus(PlaylistStatus.FRESH);
							// AudioService is told only when a load ends FRESH.
							AudioService.onPlaylistLoaded(playlist);
						}
					}
					else if(loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				catch (FileNotFoundException e) {
					setStatus(PlaylistStatus.NOT_FOUND);
				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		}
		return playlist;
	}

	/**
	 * Reads the status that putStatus persisted, so it works from any ContextWrapper even when the
	 * service is not running. It returns UNKNOWN if no status has been written yet.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		if(sharedPreferences != null && sharedPreferences.contains(KEY_STATUS)) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getKeyPrefix() {
		return KEY_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an
		// error broadcast.
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Wraps the playlist in a loader to write it. Storing it in the field makes it visible
			// to onDestroy, which leaves it alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here keeps a successful save from falling through to the error path
				// below.
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(KEY_STATUS, status);
	}
	
	private void broadcastPlaylistSaved(final String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);  
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
		
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPreferences = getSharedPreferences(TAG, Context.MODE_PRIVATE);
		if(sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if(editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a getStatus call made right after setStatus
				// already sees the new value.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(final String filename, final String playlistID) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);  
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status set just before the call, so receivers can tell a load, expand, save or
		// cancel failure apart.
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistID != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return(getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// The loader field may hold a save in progress, so the loader is marked cancelled only
		// when the service is not saving.
		if(status != PlaylistStatus.SAVING) {
			if(loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if(expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent; createLoadIntent
				// always supplies 0.
				final long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
				
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Intent broadcastIntent;
					Playlist playlist = loadPlaylist(filename, max_age_millisecs);
					// Checked after loadPlaylist returns, so a CANCEL that arrived during loading
					// overrides any result and the loaded playlist is not published.
					if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if(playlist != null) {
							if(playlist != null) {
								broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before the broadcast, so receivers that call
								// getCurrentPlaylist get this playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
						else {
							broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the reason for the failure: STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			} 
			else {
				if (ACTION_EXPAND.equals(action)) {
					setStatus(PlaylistStatus.EXPANDING);
					// EXPAND needs a playlist set earlier by LOAD or setCurrentPlaylist; with none
					// it fails at once.
					final Playlist seed = Audioplayer_1596164383_79519ea4d2_PlaylistManager.getCurrentPlaylist(); 
					if(seed == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
					}
					else {
						String seedID = seed.id;
						// Resource ids of four parallel string arrays, which are read and passed
						// to addTracks together.
						final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
						final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
						final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
						final int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
						final String filename = intent.getStringExtra(EXTRA_FILENAME);
						// Saving after expanding needs the flag to be set and a filename that is
						// not empty.
						boolean save_after_expanding = (!("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
						Playlist expanded = null;
						// A CANCEL received before this point stops the expand before any
						// resources are read.
						if(cancelled) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, seed.id);
							return;
						}
						else if(seed == null) { /* Do Nothing - Error Has Already Been Reported */ }
						else {
							Resources resources = getResources();
							if(resources != null) {
								if((expander = new Playlist.PlaylistExpander(seed.id, seed.title)) != null) {
									final String[] files = resources.getStringArray(files_res_id);
									final String[] titles = resources.getStringArray(titles_res_id);
									final String[] descriptions = resources.getStringArray(descriptions_res_id);
									final String[] track_types = resources.getStringArray(track_types_res_id);
									
									expander.description = seed.description;
									expander.category = seed.category;
									expander.language = seed.language;
									expander.imagePath = seed.imagePath;
									expanded = expander.addTracks(files, titles, descriptions, track_types).build(); 
								}
							}
						}
						// An expander cancelled while building discards its result and reports the
						// cancellation instead.
						if(expander != null && expander.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, seedID);
							return;
						}
						if(expanded != null) {
							setStatus(PlaylistStatus.EXPANDED);	
							AudioService.onPlaylistExpanded(expanded);
							if(expanded != null) {						
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);  
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before the broadcast, so receivers read the expanded
								// playlist.
								currentPlaylist = expanded;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);	
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							// The save runs after the broadcast and moves the status through
							// SAVING to SAVED or ERROR_SAVING, replacing EXPANDED.
							if(save_after_expanding) {
								savePlaylist(expanded, filename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, seedID);
						}
					}
				} 
				else {
					if (ACTION_SAVE.equals(action)) {
						setStatus(PlaylistStatus.SAVING);
						savePlaylist(Audioplayer_1596164383_79519ea4d2_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
					}
					else {
						if (ACTION_CANCEL.equals(action)) {
							// cancellation is handled in onStartCommand
						}
					}
				}
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startID) {
		// Runs on the main thread as each intent arrives, before the intent is queued for
		// onHandleIntent, so a CANCEL can reach work already running on the worker thread.
		if (intent != null) { 
			final String action = intent.getAction();
			if ("com.syrotra.flashinc.Audioplayer_1596164383_79519ea4d2.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
    	// A CANCEL intent is still passed on and queued; onHandleIntent does nothing with it.
    	return super.onStartCommand(intent, flags, startID);
	}
}
