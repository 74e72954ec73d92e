/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts whose actions start with ACTION_PREFIX. Every
 * step records a PlaylistStatus in the volatile field and in private SharedPreferences, so
 * activities can poll it through the static is… helpers without binding to the service. A loaded
 * or expanded playlist is kept in the static currentPlaylist, which ACTION_EXPAND and ACTION_SAVE
 * then work on, so a load or setCurrentPlaylist must come first. Cancellation arrives in
 * onStartCommand on the main thread, which flags cancelled and cancels the live loader or
 * expander; the worker checks those flags after its blocking work.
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

public class Audioplayer_1596162701_1e6a7a7e08_PlaylistManager extends IntentService {


	private static final String ACTION_PREFIX = "com.syrotra.flashinc.Audioplayer_1596162701_1e6a7a7e08.PlaylistManager.";
	/**
	 * Drops the trailing dot of ACTION_PREFIX, giving
	 * "com.syrotra.flashinc.Audioplayer_1596162701_1e6a7a7e08.PlaylistManager" as the preferences
	 * file name.
	 */
	private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1);

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.syrotra.flashinc.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.syrotra.flashinc.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_FILES_RES_ID = "com.syrotra.flashinc.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.syrotra.flashinc.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.syrotra.flashinc.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.syrotra.flashinc.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_STATUS = "com.syrotra.flashinc.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.syrotra.flashinc.PlaylistManager.extra.PLAYLIST_ID";

	private static final String EXTRA_MAX_AGE_MILLISECS = "com.syrotra.flashinc.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String SHAREDPREF_STATUS = "STATUS";

	/**
	 * These four are volatile because onStartCommand and onDestroy touch them on the main thread
	 * while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled = false;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Static so the playlist outlives the service instance, which can be destroyed between queued
	 * intents; expand and save read it from here.
	 */
	private static Playlist currentPlaylist;

	public Audioplayer_1596162701_1e6a7a7e08_PlaylistManager() {
		super("Audioplayer_1596162701_1e6a7a7e08_PlaylistManager");
	}


	// a max age of 0 disables the staleness check when loading
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1596162701_1e6a7a7e08_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	static public String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * These helpers read the persisted status, not the instance field, so they work from any
	 * context; the stored value stays until the next setStatus, even after the service stops.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.EXPANDING);
	}
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}


	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	@Override 
	public void onDestroy() {
		// The loader is also reused for saving, so it is left alone while SAVING; cancelling it
		// would mark the save as cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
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

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default is 86,400,000 ms and fits in an int; it applies only when
                // the extra is absent, since createLoadIntent always sets it.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24 * 1);
                // A null or empty filename skips loading and falls through to ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

                    // Cancellation is checked only after loadPlaylist returns, so a cancel during
                    // the load yields CANCELLED_LOADING and an error broadcast even when a
                    // playlist was read.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    	setStatus(PlaylistStatus.CANCELLED_LOADING);
                    	broadcastError(filename, null);
                    	return;
                    }
                    if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so that receivers calling
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;

							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcastManager.sendBroadcast(broadcast);
						}
                    }
                    else {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						// Carries the status left by loadPlaylist, such as STALE or NOT_FOUND, so
						// receivers can tell why nothing was loaded.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);

						broadcastManager.sendBroadcast(broadcast);
                    }
                	return;
                }
            	setStatus(PlaylistStatus.ERROR_LOADING);
            	broadcastError(filename, null);
            }
            else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);

            	Playlist playlist = null;
            	// Takes a local snapshot of the static playlist so that a concurrent
            	// setCurrentPlaylist cannot change which playlist this run expands.
            	Playlist playlistToExpand = currentPlaylist;

				if (playlistToExpand != null) {

					String playlistId = playlistToExpand.id;

					// check extras for arguments to expander
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					// All four resource ids are required in practice: a missing extra gives 0, and
					// getStringArray(0) throws Resources.NotFoundException.
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String playlistFilename = intent.getStringExtra(EXTRA_FILENAME); // arguments for optional saving after expanding
					// A null filename still passes this test; savePlaylist then rejects it and
					// reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(playlistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				// An early cancel is caught here, before any resources are read or an expander is
				// built.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, playlistToExpand.id);
            		return;
				}
				else if (playlistToExpand != null) {

					// init & run expander

					Resources r = this.getResources();
					if (r != null) {

						expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
						if (expander != null) {

							String[] filename_array = r.getStringArray(filesResId);
							String[] title_array = r.getStringArray(titlesResId);
							String[] description_array = r.getStringArray(descriptionsResId);
							String[] type_array = r.getStringArray(trackTypesResId);

							// Reads the volatile field once, so every following step uses the same
							// expander.
							Playlist.PlaylistExpander currentExpander = expander;
							currentExpander.description = playlistToExpand.description;
							currentExpander.category = playlistToExpand.category;
							currentExpander.imagePath = playlistToExpand.imagePath;
							currentExpander.language = playlistToExpand.language;

							playlist = currentExpander.addTracks(filename_array, title_array, description_array, type_array)
									   			.build();
						}
					}
				}
					// cancel() from onStartCommand or onDestroy may hit the expander while build()
					// runs, so the result is discarded if it was cancelled.
					if (expander != null && expander.isCancelled()) {
						// no need to create new playlist, if expander cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, playlistId);
						return;
					}

					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist.
						AudioService.onPlaylistExpanded(playlist);


						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;

							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcastManager.sendBroadcast(broadcast);
						}

						// The save runs after the EXPANDED broadcast, so receivers get a second
						// SAVED or ERROR broadcast for it.
						if (saveAfterExpanding) {
							savePlaylist(playlist, playlistFilename);
						}

						return;
					}

            	setStatus(PlaylistStatus.ERROR_EXPANDING);
            	broadcastError((String) null, playlistId);
            	return;
				}
            	// Reached only when there was no current playlist, so neither filename nor id can
            	// be reported.
            	setStatus(PlaylistStatus.ERROR_EXPANDING);
            	broadcastError((String) null, (String) null);
            }
            else if (ACTION_SAVE.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                setStatus(PlaylistStatus.SAVING);
                // A null currentPlaylist or an empty filename ends in ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
            	// cancelling is handled in onStartCommand()
            }
        }
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    if (intent != null) {
	        String action = intent.getAction();
	        // Cancel is handled here because IntentService queues intents, and in onHandleIntent
	        // it would run only after the job it should stop; super still queues it, where it does
	        // nothing.
	        if (ACTION_CANCEL.equals(action)) {
	            cancelled = true;

	            if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	            }
	            if (expander != null) {
					expander.cancel();
	            }

	            // IntentService's onDestroy quits its looper, so queued requests are dropped, and
	            // the onDestroy above cancels the loader and expander again.
	            stopSelf();
	        }
	    }

	    return super.onStartCommand(intent, flags, startId);
	}


	// report status of playlist to SharedPreferences so that activities can check the current state of the playlist
	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;

		saveStatus(SHAREDPREF_STATUS, playlistStatus);
	}
	private void saveStatus(String key, PlaylistStatus playlistStatus) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
		    if (editor != null) {
				editor.putString(key, playlistStatus.name());
				// commit() writes synchronously, so a readStatus right after setStatus sees the
				// new value; this runs on the worker thread, not the UI thread.
				editor.commit();
			}
		}
	}
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(SHAREDPREF_STATUS)) {
			// Stored strings are only ever written by saveStatus via name(), so valueOf maps them
			// back to the enum.
			status = PlaylistStatus.valueOf(settings.getString(SHAREDPREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}


	/**
	 * Returns the playlist only when it opened, was not cancelled or failed, and passes the age
	 * check; every other path returns null after setting the matching status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
    	loader = new Playlist.PlaylistLoader();
    	Playlist.PlaylistLoader newLoader = loader;
		Playlist playlist = null;

    	if (newLoader != null) {
    		PlaylistStatus err_status;

	    	try {
	    		long start_millisecs = System.currentTimeMillis();

				// A FileNotFoundException from open ends in NOT_FOUND below; other IOExceptions
				// end in ERROR_LOADING.
				loader.open(this, filename);
				// A cancelled load returns null and leaves status at LOADING; a failed one
				// returns null with ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
		            // Example: start at 10,000 with timestamp 4,000 gives an age of 6,000 ms,
		            // which is fresh against a one-day limit; a timestamp in the future gives a
		            // negative age and counts as stale.
		            long age_millisecs = start_millisecs - loader.timestamp;

					if ((maxAgeMilliSecs > 0) && (age_millisecs < 0 || age_millisecs > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;

			} catch (FileNotFoundException e) {
				err_status = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				err_status = PlaylistStatus.ERROR_LOADING;
			}

			setStatus(err_status);
    	}

        // Reached only after an exception or when the loader could not be created, and always
        // returns null.
        return playlist;
	}


	private void broadcastPlaylistSaved(String filename) {
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);

			broadcast.putExtra(EXTRA_FILENAME, filename);

	    	broadcastManager.sendBroadcast(broadcast);
	}


	/**
	 * Replaces the shared loader with one that wraps the playlist; because status is SAVING,
	 * onDestroy will not cancel it.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null) {
        	if (filename != null && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);

            	loader = new Playlist.PlaylistLoader(playlist);
            	if (loader == null) {
            		return;
            	}

            	try {
            		loader.save(this, filename);
                	setStatus(PlaylistStatus.SAVED);

                	broadcastPlaylistSaved(filename);

                	return; 
            	}
            	catch (IOException e) {
            		e.printStackTrace();
            	}
        	}
        }

    	// Reached for a null playlist, a null or empty filename, or an IOException; the broadcast
    	// carries the filename but no playlist id.
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, (String) null);
	}

    	
	private void broadcastError(String filename, String playlistId) {
	    	Intent broadcast = new Intent();

		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra comes from the field, so callers set the status before calling this.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(broadcast);
	}

}
