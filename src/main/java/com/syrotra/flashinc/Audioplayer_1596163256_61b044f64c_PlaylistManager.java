/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread. The jobs are:
 * loading a playlist file and judging its age; expanding the shared current playlist with track
 * data from string-array resources; and saving a playlist back to a file. Each step records a
 * PlaylistStatus in a volatile field and in private SharedPreferences, so the static readStatus
 * helpers can report progress to other components, and each outcome goes out as a local broadcast.
 * The static currentPlaylist links the jobs: a load or an expansion sets it, and later expand and
 * save intents read it. Cancel intents are caught in onStartCommand on the main thread, which
 * flags the loader or expander the worker thread is using.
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

public class Audioplayer_1596163256_61b044f64c_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "com.syrotra.flashinc.Audioplayer_1596163256_61b044f64c.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.syrotra.flashinc.PlaylistManager.extra";
    private static final String STATUS_PREF = "com.syrotra.flashinc.Audioplayer_1596163256_61b044f64c.PlaylistManager";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX+".FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+".FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+".TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+".DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+".TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+".SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX+".STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+".PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+".MAX_AGE_MILLISECS";

    private static final String STATUS_KEY = "STATUS";

    /**
     * Mirrors the value last written by updateStatus. The error and not-loaded broadcasts copy it
     * into EXTRA_STATUS, so the status must be updated before such a broadcast is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread in onStartCommand and read on the worker thread, hence volatile.
     * Nothing sets it back to false, so one cancel applies for the rest of this service instance.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;

    /**
     * Static, so it outlives each service instance. Set after a successful load or expansion and
     * by setCurrentPlaylist, and read by the expand and save jobs.
     */
    private static Playlist currentPlaylist;

    /**
     * Held in fields so that onStartCommand and onDestroy can cancel the job running on the worker
     * thread. savePlaylist also reuses loader for writing.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Builds an explicit load intent aimed at this service, carrying the file name to read.
     */
    static Intent createLoadIntent(final Context context, final String filename) {

        final Intent loadPlaylistIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1596163256_61b044f64c_PlaylistManager.class);
        loadPlaylistIntent.putExtra(EXTRA_FILENAME, filename);

        // A maximum age of zero disables the staleness check
        loadPlaylistIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return loadPlaylistIntent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    public Audioplayer_1596163256_61b044f64c_PlaylistManager() {
        super("Audioplayer_1596163256_61b044f64c_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish: the loader is cancelled only when status is not
        // SAVING, because savePlaylist also keeps its writer in loader.
        if ((status != PlaylistStatus.SAVING) && (null != loader)) {
            if (loader.isRunning() || loader.isPending()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // Only an expander that is still running or pending is cancelled; a finished one is left
        // alone.
        if (null != expander) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel can reach a job already
     * running on the worker thread. The cancel intent is still passed to super, and onHandleIntent
     * ignores it when it arrives.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {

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
                // Asks the service to stop; onDestroy then repeats the cancellation for any job
                // still running or pending.
                this.stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Called on the single worker thread with one intent at a time, so load, expand and save jobs
     * never overlap one another.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Used only when the extra is absent: 1000*60*60*24 = 86,400,000 ms, one day.
                // createLoadIntent always sends 0, which turns the age check off.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);
                if ((filename != null) && ( ! "".equals(filename))) {

                    final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

                    // Cancellation is checked before the result, so a playlist read while a cancel
                    // arrived is reported as cancelled and never broadcast as loaded.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // broadcast result
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        // Here status holds whatever loadPlaylist last recorded, for example STALE
                        // or NOT_FOUND, and the broadcast passes it on.
                        broadcastPlaylistNotLoaded(filename);
                    }

                } else {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);

                // The static field is read once into a local, so this job works on one playlist
                // even if another thread replaces it meanwhile.
                final Playlist playlist = currentPlaylist;
                if (null != playlist) {
                    final String playlistId = playlist.id;
                    // Missing extras give id 0. Each id must name a string-array resource, because
                    // Resources.getStringArray throws for an id that doesn't exist.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a non-empty name. A null name passes this
                    // test, but savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = ! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    final Playlist expandedPlaylist;
                    // A cancel that came in before the job started skips the expansion entirely.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            final Resources resources = this.getResources();
                            if (null != resources) {
                                expandedPlaylist = expandPlaylist(playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    }
                    // The expander can be cancelled while it builds; that check takes precedence
                    // over any result it produced.
                    if ((null != expander) && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first, then listeners are notified, and only after
                        // both is the optional save run.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastPlaylistExpanded(expandedPlaylist);
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds now. A null playlist or an empty name ends
                // in ERROR_SAVING inside savePlaylist.
                updateStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // handled already in onStartCommand
            }

        }
    }

    /**
     * Reads the persisted status, so it works from any component without the service running. It
     * returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences statusPref = context.getSharedPreferences(STATUS_PREF, MODE_PRIVATE);
        if ((statusPref != null) && statusPref.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(statusPref.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audioplayer_1596163256_61b044f64c_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Keeps the field and the stored preference in step; all callers run on the worker thread.
     */
    private void updateStatus(final PlaylistStatus status) {
        this.status = status;
        writeStatus(STATUS_KEY, status);
    }

    private void writeStatus(final String statusKey, final PlaylistStatus status) {

        final SharedPreferences statusPref = this.getSharedPreferences(STATUS_PREF, MODE_PRIVATE);
        if (null != statusPref) {
            final SharedPreferences.Editor statusEditor = statusPref.edit();
            if (null != statusEditor) {
                statusEditor.putString(statusKey, status.name());
                // commit writes synchronously, so a readStatus call made right afterwards sees the
                // new value.
                statusEditor.commit();
            }
        }

    }

    /**
     * Besides broadcasting, this sets the loaded playlist as currentPlaylist, which later expand
     * and save intents depend on.
     */
    private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {

        if (null != playlist) {
            final Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(broadcast);
        }

    }

    /**
     * As with loading, the expanded playlist replaces currentPlaylist before the broadcast goes
     * out.
     */
    private void broadcastPlaylistExpanded(final Playlist playlist) {

        // broadcast result
        if (null != playlist) {
            final Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(broadcast);
        }

    }

    private void broadcastPlaylistSaved(final String filename) {

        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcast);

    }

    private void broadcastPlaylistNotLoaded(final String filename) {

        // Sent when no playlist could be loaded, carrying the current status
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcast);

    }

    /**
     * The file name and playlist id are added only when non-null, so receivers must expect either
     * or both to be missing. The status comes from the field at send time.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Builds the full playlist by copying metadata from the compact one and adding tracks from
     * four string-array resources. Returns null only when resources are unavailable. The expander
     * is stored in its field first so a cancel can reach it during the build.
     */
    private Playlist expandPlaylist(final Playlist compactPlaylist, final int filesResId,
                                    final int titlesResId, final int descriptionsResId,
                                    final int trackTypesResId) {

        Playlist playlist = null;

        final Resources resources = this.getResources();
        if (null != resources) {
            expander = new Playlist.PlaylistExpander(compactPlaylist.id, compactPlaylist.title);
            if (expander != null) {
                final String[] files = resources.getStringArray(filesResId);
                final String[] titles = resources.getStringArray(titlesResId);
                final String[] descriptions = resources.getStringArray(descriptionsResId);
                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                expander.category = compactPlaylist.category;
                expander.imagePath = compactPlaylist.imagePath;
                expander.description = compactPlaylist.description;
                expander.language = compactPlaylist.language;
                playlist = expander.addTracks(files, titles, descriptions, trackTypes)
                                    .build();
            }
        }
        return playlist;
    }

    /**
     * Opens the file with a new loader, which is stored in its field so it can be cancelled, and
     * records a status on every path. Returns the playlist only when it is fresh; otherwise it
     * returns null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist loadedPlaylist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before open, so the time spent opening does not count toward
                // the playlist's age.
                final long rightNow = System.currentTimeMillis();
                loader.open(this, filename);
                // A cancel without failure leaves status at LOADING; onHandleIntent then sees
                // loader.isCancelled() and records CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Cancelled or failed: nothing to read
                    if (loader.hasFailed()) {
                        updateStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms ago, the age
                    // exceeds the limit and gives STALE. A timestamp in the future gives a
                    // negative age, which also counts as STALE.
                    final long playlistAgeMilliSecs = rightNow - loader.timestamp;
                    if ((maxAgeMilliSecs > 0)
                        && ((playlistAgeMilliSecs < 0) || (playlistAgeMilliSecs > maxAgeMilliSecs))) {
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        loadedPlaylist = loader.getPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                }
            } catch (FileNotFoundException fileNotFoundException) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to report NOT_FOUND rather than ERROR_LOADING.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    /**
     * Writes the playlist through a loader built from it. Success returns early after SAVED and
     * its broadcast. Every other path, whether a null playlist, a null or empty name, or an
     * IOException, falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (null == loader) {
                return;
            }
            try {
                loader.save(this, filename);
                updateStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);

    }

}
