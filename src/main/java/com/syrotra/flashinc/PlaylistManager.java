/*
 * Runs playlist work on the IntentService worker thread: a load reads a named file through
 * Playlist.PlaylistLoader, an expand builds a larger playlist from string-array resources through
 * Playlist.PlaylistExpander, and a save writes the current playlist to a file. Each step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so other components
 * can poll it through the static readStatus helpers. Each step also ends with a local broadcast
 * whose extras carry the filename, the playlist id or the status name. A loaded or expanded
 * playlist becomes the static current playlist, which later expand and save requests read. Cancel
 * requests are acted on in onStartCommand, which sets flags that the worker checks after each long
 * step.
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

/**
 * Background service that loads, expands and saves the current playlist and
 * reports the outcome through local broadcasts.
 */
public class PlaylistManager extends IntentService {
	/**
	 * Written by the worker thread and read by onDestroy and the broadcast helpers, so it is
	 * volatile; broadcastNotLoaded and broadcastError send its name as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Held in a field so that onStartCommand and onDestroy can mark it cancelled while
	 * onHandleIntent is still using it; each load and each save replaces it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Kept after an expand finishes, so the load path's cancel check also looks at the expander
	 * left by an earlier expand in the same service instance.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Once a cancel request sets it, it stays true for this instance, so every later load or
	 * expand queued on the same instance reports cancellation.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Static, so it outlives each service instance and is shared with any caller of
	 * getCurrentPlaylist in the process.
	 */
	private static Playlist currentPlaylist;
	
	public static final String ACTION_LOAD = "com.syrotra.flashinc.Audioplayer_1596163178_07178e349d.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.syrotra.flashinc.Audioplayer_1596163178_07178e349d.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.syrotra.flashinc.Audioplayer_1596163178_07178e349d.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.syrotra.flashinc.Audioplayer_1596163178_07178e349d.PlaylistManager.action.CANCEL";
	
	public static final String EXTRA_FILENAME = "com.syrotra.flashinc.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.syrotra.flashinc.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.syrotra.flashinc.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.syrotra.flashinc.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.syrotra.flashinc.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.syrotra.flashinc.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.syrotra.flashinc.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.syrotra.flashinc.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.syrotra.flashinc.PlaylistManager.extra.STATUS";

	public static final String BROADCAST_PLAYLIST_LOADED = "com.syrotra.flashinc.Audioplayer_1596163178_07178e349d.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.syrotra.flashinc.Audioplayer_1596163178_07178e349d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.syrotra.flashinc.Audioplayer_1596163178_07178e349d.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.syrotra.flashinc.Audioplayer_1596163178_07178e349d.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = "com.syrotra.flashinc.Audioplayer_1596163178_07178e349d.PlaylistManager.broadcast.ERROR";

	/**
	 * 24*60*60*1000 = 86,400,000 ms; it is used only when a load intent has no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24*60*60*1000L; // 1 day
	private static final String PREFERENCE_FILE_KEY = "com.syrotra.flashinc.Audioplayer_1596163178_07178e349d.PlaylistManager";
	private static final String PREFERENCE_STATUS_KEY = "STATUS";

	public PlaylistManager() {
		super("Audioplayer_1596163178_07178e349d_PlaylistManager");
	}

	/**
	 * If the key is missing, the result is UNKNOWN. Only setStatus writes this key, and it stores
	 * enum names, so valueOf gets a valid constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = wrapper.getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);
		if ((preferences != null) && preferences.contains(PREFERENCE_STATUS_KEY)) {
			status = PlaylistStatus.valueOf(preferences.getString(PREFERENCE_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * commit() writes synchronously, so the new value is stored before any broadcast sent after
	 * setStatus returns.
	 */
	private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);
        if (preferences != null) {
	       	SharedPreferences.Editor editor = preferences.edit();
	        if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
	        }
		}
	}

	private void setStatus(PlaylistStatus s) {
		status = s;
		persistStatus(PREFERENCE_STATUS_KEY, status);
	}

	/**
	 * EXPANDING counts as loading here as well.
	 */
	static boolean isLoading(ContextWrapper wrapper) {
		PlaylistStatus s = readStatus(wrapper);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * LOADING does not count as busy; only saving and expanding do.
	 */
	static boolean isBusy(ContextWrapper wrapper) {
		PlaylistStatus s = readStatus(wrapper);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so the file loads whatever its
	 * timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
            	if (null != loader) {
	       			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
            	if (null != expander) {
	       			expander.cancel();
            	}
            	stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// A missing extra means one day; createLoadIntent always sends 0.
            	final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            	// This check fails before any loader is created, so EXTRA_FILENAME is left out of
            	// the error broadcast when the name is null.
            	if (null == filename || "".equals(filename)) {
		           	setStatus(PlaylistStatus.ERROR_LOADING);
	            	broadcastError(filename, null);
            	} else {
	            	Playlist playlist = loadPlaylist(filename, maxAgeMillis);
	            	// The return skips the loaded broadcast even when a playlist was read;
	            	// loadPlaylist may already have set FRESH and passed the playlist to
	            	// AudioService.
	            	if (cancelled || (null != loader && loader.isCancelled()) || (null != expander && expander.isCancelled())) {
	        	       	setStatus(PlaylistStatus.CANCELLED_LOADING);
	            		broadcastError(filename, null);
	        	       	return;
	            	}
	            	// A null playlist means STALE, NOT_FOUND or ERROR_LOADING (also for a failed
	            	// header read). broadcastNotLoaded carries that status.
	            	if (null != playlist) {
	            		broadcastLoaded(playlist, filename);
		        	} else {
		        		broadcastNotLoaded(filename);
		        	}
	        	}
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
		       	Playlist expanded, playlist = getCurrentPlaylist();
		       	String playlistId = null;
		       	if (null != playlist) {
			       	playlistId = playlist.id;
		       		final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		       		final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		       		final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		       		final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		       		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		       		// An empty filename forces saveAfter to false. A null filename with the extra
		       		// set to true keeps it true, and savePlaylist then reports ERROR_SAVING.
		       		boolean saveAfter = (!"".equals(filename)) ? 
			       		intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

		       		// Checked before the resource arrays are read, so a cancel that came in
		       		// earlier skips the expansion entirely.
		       		if (cancelled) {
		       		    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	broadcastError(null, playlist.id);
		        	    return;	
		       		} else {
			        	expanded = playlist != null ? expandPlaylist(playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId) : null;
		       		}
		       		// The expander may be cancelled from onStartCommand during addTracks(). In that
		       		// case neither EXPANDED nor an error for the expansion itself is set.
		       		if (null != expander && expander.isCancelled()) {
		       		    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	broadcastError(null, playlistId);
		        	    return;
		       		}
			        if (expanded != null) {
		           		setStatus(PlaylistStatus.EXPANDED);
			        	// AudioService receives the expanded playlist. broadcastExpanded then makes
			        	// it current.
			        	AudioService.onPlaylistExpanded(expanded);
			        	broadcastExpanded(expanded);
				       	// Saving happens after the expanded broadcast, so the status goes
				       	// EXPANDED, SAVING, then SAVED or ERROR_SAVING, and a second broadcast
				       	// follows.
				       	if (saveAfter) {
				           	savePlaylist(expanded, filename);
				       	}
		        	} else {
			        	setStatus(PlaylistStatus.ERROR_EXPANDING);
		            	broadcastError(null, playlistId);
		        	}
            	} else {
           	        // With no current playlist, the error broadcast carries neither a filename nor
           	        // a playlist id.
           	        setStatus(PlaylistStatus.ERROR_EXPANDING);
	            	broadcastError(null, null);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	// Set here as well, because savePlaylist sets SAVING only for valid input; for
            	// invalid input the status goes from SAVING to ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
	           	savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Operation cancelled by onStartCommand 
            }
        }
    }

	@Override
	public void onDestroy() {
		// While a save is under way the loader field holds the saving loader, so this check leaves
		// it alone.
		if (status != PlaylistStatus.SAVING && null != loader && (loader.isPending() || loader.isRunning())) {
	   		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (null != expander && (expander.isRunning() || expander.isPending())) {
	   		expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Returns a playlist only when the file opened, its header passed and its age is within
	 * maxAge; every other path returns null after setting STALE, NOT_FOUND or ERROR_LOADING, or
	 * leaves LOADING when the loader was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (null != loader) {
			try {
				// now is taken before open(), so the age is measured from the start of the load.
				long now = System.currentTimeMillis(); 
				loader.open(this, filename);
		         if (!loader.isCancelled() && !loader.hasFailed()) {
			        long age = 0;
					age = now - loader.timestamp;
					// Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now,
					// the age exceeds maxAge and the result is STALE. A future timestamp gives a
					// negative age, which is also treated as stale. With a maxAge of 0 the check
					// is skipped.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
				       	setStatus(PlaylistStatus.STALE);
				       	return playlist;
					} 
			        playlist = loader.getPlaylist(this);
			       	setStatus(PlaylistStatus.FRESH);
	            	AudioService.onPlaylistLoaded(playlist);
	   	        } else if (loader.hasFailed()) {
	   	        	setStatus(PlaylistStatus.ERROR_LOADING);
	   	        }
			} catch (FileNotFoundException e) {
	           	// This catch comes before the IOException catch because FileNotFoundException is a
	           	// subclass of it; otherwise a missing file would be reported as ERROR_LOADING.
	           	setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
	           	setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * A null playlist, a null or empty filename and an IOException all fall through to the shared
	 * ERROR_SAVING tail; only a completed save returns early.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
        if ((null != playlist && null != filename && !"".equals(filename))) {
           	setStatus(PlaylistStatus.SAVING);
        	// Wraps the playlist in a new loader that replaces the field, which is why onDestroy
        	// skips cancelling the loader while the status is SAVING.
        	loader = new Playlist.PlaylistLoader(playlist);
        	if (loader != null) {
	  			try {
	          		loader.save(this, filename);
		           	setStatus(PlaylistStatus.SAVED);
		            broadcastSaved(filename);
		            return;
	  			} catch (IOException e) {
	  				e.printStackTrace();
	        	}
        	}
	    } 
       	setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
	}
	
	/**
	 * Passes the four arrays to addTracks together and copies the source playlist's id, title,
	 * description, image path, category and language into the expander.
	 */
	private Playlist expandPlaylist(Playlist playlist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
		Resources resources = getResources();
		if (resources != null) {
			Playlist expanded = null;
	        // Stored in the field before addTracks() runs, so onStartCommand can cancel it mid-way.
	        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
	        if (null != expander) {
		        String[] files = resources.getStringArray(filesResId);
		        String[] titles = resources.getStringArray(titlesResId);
		        String[] descriptions = resources.getStringArray(descriptionsResId);
		        String[] trackTypes = resources.getStringArray(trackTypesResId);
		        expander.description = playlist.description;
		        expander.imagePath = playlist.imagePath;
		        expander.category = playlist.category;
		        expander.language = playlist.language;
				expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
	        } 
	        return expanded;
		}
		return null;
	}
 
	private void broadcastLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
        	Intent intent = new Intent();
        	intent.setAction(BROADCAST_PLAYLIST_LOADED);
        	intent.addCategory(Intent.CATEGORY_DEFAULT);
        	// Sets the current playlist before sending, so a receiver that calls
        	// getCurrentPlaylist sees the new playlist.
        	setCurrentPlaylist(playlist);
        	intent.putExtra(EXTRA_FILENAME, filename);
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        	broadcaster.sendBroadcast(intent);
        }
	}

	private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
        	Intent intent = new Intent();
        	intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        	intent.addCategory(Intent.CATEGORY_DEFAULT);
        	// Sets the current playlist before sending, for the same reason as the loaded
        	// broadcast.
        	setCurrentPlaylist(playlist);
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        	broadcaster.sendBroadcast(intent);
        }
	}

	/**
	 * Leaves the current playlist unchanged and carries only the filename.
	 */
	private void broadcastSaved(String filename) {
        	Intent intent = new Intent();
        	intent.setAction(BROADCAST_PLAYLIST_SAVED);
        	intent.addCategory(Intent.CATEGORY_DEFAULT);
        	intent.putExtra(EXTRA_FILENAME, filename);
        	broadcaster.sendBroadcast(intent);
	}

	private void broadcastNotLoaded(String filename) {
       	Intent intent = new Intent();
       	intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
       	intent.addCategory(Intent.CATEGORY_DEFAULT);
       	// Sends the status field as it stands, so this must run after loadPlaylist's last
       	// setStatus.
       	intent.putExtra(EXTRA_STATUS, status.name());
       	intent.putExtra(EXTRA_FILENAME, filename);
       	broadcaster.sendBroadcast(intent);
	}

	/**
	 * The filename and playlist id extras are added only when they are non-null, so receivers must
	 * treat both as optional; EXTRA_STATUS tells a cancellation apart from an error.
	 */
	private void broadcastError(String filename, String playlistId) {
       	Intent intent = new Intent();
       	intent.setAction(BROADCAST_ERROR);
       	intent.addCategory(Intent.CATEGORY_DEFAULT);
       	intent.putExtra(EXTRA_STATUS, status.name());
       	if (filename != null) {
       		intent.putExtra(EXTRA_FILENAME, filename);
       	}
       	if (playlistId != null) {
       		intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
       	}
       	broadcaster.sendBroadcast(intent);
	}

	/**
	 * Returns null until a playlist has been set.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		PlaylistManager.currentPlaylist = playlist;
	} 
	
	/**
	 * This prefix is shared by the ACTION_ and BROADCAST_ strings but not by the EXTRA_ keys,
	 * which use a shorter prefix.
	 */
	public static String actionPrefix() {
		return "com.syrotra.flashinc.Audioplayer_1596163178_07178e349d.PlaylistManager.";
	}
	
}
