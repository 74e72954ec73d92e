/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one queued
 * intent at a time. The result is kept in the static currentPlaylist, which expand and save then
 * read. Each step records a PlaylistStatus in a volatile field and in private SharedPreferences
 * under "STATUS", so the static readStatus helpers can check progress from any context. Outcomes
 * go out as local broadcasts carrying the filename, playlist id or status name. A cancel intent
 * acts at once in onStartCommand; load and expand check the flags afterwards and report
 * cancellation instead of a result.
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

public class Audioplayer_1596162922_8ec9fb4e99_PlaylistManager extends IntentService {
	/**
	 * Prefix of every action string, also returned by getActionPrefix.
	 */
	private static final String ACTION_NAMESPACE =
		"com.syrotra.flashinc.Audioplayer_1596162922_8ec9fb4e99.PlaylistManager.";

	/**
	 * Preferences file holding the status; putStatus and readStatus must both use this name.
	 */
	private static final String PREFS_FILENAME =
		"com.syrotra.flashinc.Audioplayer_1596162922_8ec9fb4e99.PlaylistManager";

	/**
	 * Extras use this prefix, separate from the action and broadcast namespaces.
	 */
	private static final String EXTRA_NAMESPACE =
		"com.syrotra.flashinc.PlaylistManager.";

	private static final String EXTRA_FILENAME = EXTRA_NAMESPACE + "extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_NAMESPACE + "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_NAMESPACE + "extra.STATUS";

	private static final String ACTION_LOAD = ACTION_NAMESPACE + "action.LOAD";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_NAMESPACE + "extra.MAX_AGE_MILLISECS";

	private static final String ACTION_EXPAND = ACTION_NAMESPACE + "action.EXPAND";
	private static final String EXTRA_FILES_RES_ID = EXTRA_NAMESPACE + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_NAMESPACE + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_NAMESPACE + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_NAMESPACE + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_NAMESPACE + "extra.SAVE_AFTER_EXPANDING";
    
	private static final String ACTION_SAVE = ACTION_NAMESPACE + "action.SAVE";

	private static final String ACTION_CANCEL = ACTION_NAMESPACE + "action.CANCEL";

	private static final String BROADCAST_NAMESPACE =
		"com.syrotra.flashinc.Audioplayer_1596162922_8ec9fb4e99.PlaylistManager.broadcast.";

	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_NAMESPACE + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_NAMESPACE + "PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_NAMESPACE + "PLAYLIST_EXPANDED";

	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_NAMESPACE + "PLAYLIST_SAVED";

	private static final String BROADCAST_ERROR = BROADCAST_NAMESPACE + "ERROR";

	/**
	 * Static, so the playlist outlives service instances between intents; it is set on a
	 * successful load or expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;

	/**
	 * These are volatile because onStartCommand and onDestroy read them on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader storage;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	public Audioplayer_1596162922_8ec9fb4e99_PlaylistManager() {
		super("Audioplayer_1596162922_8ec9fb4e99_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here because onStartCommand runs as soon as the intent arrives, while
		// onHandleIntent would see it only after every intent queued before it has finished.
		if (intent != null) { 
			String iAction = intent.getAction();
			if (ACTION_CANCEL.equals(iAction)) {
				cancelled = true;
				if (storage != null)
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent,flags,startId);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader in storage is the one writing the file, so it is not cancelled;
		// only a loading loader is.
		if (status != PlaylistStatus.SAVING) {
			if ((storage != null) && (storage.isPending() || storage.isRunning())) {
				storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) { 
			final String iAction = intent.getAction();

			if (ACTION_LOAD.equals(iAction)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is one day (24 × 60 × 60 × 1000 = 86400000 ms); createLoadIntent
				// passes 0, which turns the age check off.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,86400000L);
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
				}
				else {
					Playlist pl = loadPlaylist(filename,maxAgeMillisecs);
					// Cancellation is checked before the null result, so a cancelled load reports
					// CANCELLED_LOADING rather than "not loaded".
					if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename,null);
					}
					else if (pl == null) {
						// The status that loadPlaylist left, such as STALE or NOT_FOUND, tells
						// receivers why nothing was loaded.
						Intent intentNot = new Intent();
						intentNot.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						intentNot.addCategory(Intent.CATEGORY_DEFAULT);
						intentNot.putExtra(EXTRA_STATUS,status.name());
						intentNot.putExtra(EXTRA_FILENAME,filename);
						broadcaster.sendBroadcast(intentNot);
					}
					else {
						if (pl != null) {
							Intent intentLoaded = new Intent();
							intentLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
							intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = pl;
							intentLoaded.putExtra(EXTRA_FILENAME,filename);
							intentLoaded.putExtra(EXTRA_PLAYLIST_ID,pl.id);
							broadcaster.sendBroadcast(intentLoaded);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(iAction)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist plTemp = null;
				// Expanding needs a playlist already loaded or set; without one it ends in
				// ERROR_EXPANDING.
				Playlist pl = currentPlaylist;
				String id = null;
				if (pl != null) {
					id = pl.id;
					// An id left at 0 names no resource, so callers supply all four array ids.
					int resIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
					int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
					int resIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
					int resIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test here, but savePlaylist then
					// rejects it and reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false); 
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,pl.id);
						return;
					}
					else {
						if (pl != null) {
							Resources res = getResources();
							if (res != null) {
								expander = new Playlist.PlaylistExpander(pl.id,pl.title);
								if (expander != null) {
									String[] files = res.getStringArray(resIdFiles);
									String[] titles = res.getStringArray(resIdTitles);
									String[] descriptions = res.getStringArray(resIdDescriptions);
									String[] trackTypes = res.getStringArray(resIdTrackTypes);
									Playlist.PlaylistExpander currentExpander = expander;
									// The playlist's metadata is copied onto the expander so the
									// built playlist keeps it.
									currentExpander.description = pl.description;
									currentExpander.category = pl.category;
									currentExpander.language = pl.language;
									currentExpander.imagePath = pl.imagePath;
									// The four arrays are read in parallel, one entry per track.
									plTemp = currentExpander.addTracks(files,titles,descriptions,trackTypes).build();
								}
							}
						}
					}
					// As with loading, cancellation takes precedence over a null result.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,id);
					}
					else if (plTemp == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,id);
					}
					else {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before currentPlaylist is replaced and the
						// broadcast goes out.
						AudioService.onPlaylistExpanded(plTemp);
						if (plTemp != null) {
							Intent intentExpanded = new Intent();
							intentExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = plTemp;
							intentExpanded.putExtra(EXTRA_PLAYLIST_ID,plTemp.id);
							broadcaster.sendBroadcast(intentExpanded);
						}
						// The save runs on the same worker thread after the broadcast, moving the
						// status from EXPANDED to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(plTemp,filename);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
				}
			}
			else if (ACTION_SAVE.equals(iAction)) {
				setStatus(PlaylistStatus.SAVING);
				// The filename may be null or empty; savePlaylist turns that into an error
				// broadcast.
				savePlaylist(currentPlaylist,intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(iAction)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when the file opens, the loader is neither cancelled nor failed, and
	 * the data is fresh. For example, with a maxAge of 86400000 and a timestamp 25 hours old, diff
	 * is 90000000, which exceeds the limit, so the status becomes STALE and null is returned. A
	 * timestamp in the future makes diff negative and is also stale. A cancelled loader returns
	 * null and leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String filename,long maxAgeMillisecs) {
		Playlist v = null;
		storage = new Playlist.PlaylistLoader();
		if (storage != null) {
			try {
				// The clock is read before open, so the time spent opening the file does not count
				// toward the age.
				long currentTimeMillis = System.currentTimeMillis();
				storage.open(this,filename);
				if (!storage.isCancelled() && !storage.hasFailed()) {
					long diff = currentTimeMillis - storage.timestamp;
					if ((maxAgeMillisecs > 0) && ((diff < 0) || (diff > maxAgeMillisecs))) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						v = storage.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(v);
					}
				}
				else if (storage.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return v;
	}

	/**
	 * Any null or empty input, or an IOException from save, ends in ERROR_SAVING and an error
	 * broadcast naming the filename.
	 */
	private void savePlaylist(Playlist pl,String filename) {
		boolean error = true;
		if (pl != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// storage is replaced with a loader wrapping this playlist; onDestroy skips cancelling
			// it while the status is SAVING.
			storage = new Playlist.PlaylistLoader(pl);
			if (storage != null) {
				try {
					storage.save(this,filename);
					setStatus(PlaylistStatus.SAVED);
					error = false;
					broadcastPlaylistSaved(filename);
				}
				catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,null);
		}
	}

	public static String getActionPrefix() {
		return ACTION_NAMESPACE;
	}
	
	/**
	 * Lets other code supply the playlist that expand and save will use.
	 */
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * A max age of 0 means a file of any age is accepted.
	 */
	static Intent createLoadIntent(Context context,String file) {
		Intent loadIntent = new Intent(ACTION_LOAD,null,context,Audioplayer_1596162922_8ec9fb4e99_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME,file);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS,0L);
		return loadIntent;
	}

	/**
	 * These helpers read the stored status, so they reflect the last status written even when no
	 * service instance is running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * The status is kept in the field for broadcasts and in preferences for readStatus; commit
	 * writes synchronously, so a readStatus call right after sees the new value.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		putStatus("STATUS",s);
	}

	private void putStatus(String key,PlaylistStatus s) {
		SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME,Context.MODE_PRIVATE); 
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key,s.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus v = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILENAME,Context.MODE_PRIVATE); 
		if (prefs != null && prefs.contains("STATUS")) {
			v = PlaylistStatus.valueOf(prefs.getString("STATUS",PlaylistStatus.UNKNOWN.name()));
		}
		return v;
	}

	private void broadcastError(String filename,String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status name tells receivers which stage failed or was cancelled.
		intent.putExtra(EXTRA_STATUS,status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME,filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID,playlistId);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME,filename);
		broadcaster.sendBroadcast(intent);
	}
}
