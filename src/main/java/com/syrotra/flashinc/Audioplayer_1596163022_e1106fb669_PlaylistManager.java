/*
 * Runs playlist work one intent at a time on the IntentService worker thread. A load reads a saved
 * playlist and checks its age. An expand builds a larger playlist from the current one's metadata
 * plus four string-array resources. A save writes the current or newly expanded playlist to a
 * file. Successful results go to AudioService and the static currentPlaylist, and every outcome is
 * sent as a local broadcast. Status is kept in memory and also persisted by setStatus so the
 * static helpers can read it. Cancellation arrives through onStartCommand on the main thread and
 * flags the in-flight loader or expander.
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
 * An {@link IntentService} that loads, expands and saves playlists on a worker
 * thread and reports the results through local broadcasts.
 */
public class Audioplayer_1596163022_e1106fb669_PlaylistManager extends IntentService {

    /**
     * Assigned in onCreate, which runs before any intent reaches onHandleIntent, so every
     * broadcast helper can rely on it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Each ACTION_ and BROADCAST_ string begins with the value returned by getActionPrefix; the
     * EXTRA_ keys use a different prefix.
     */
    private static final String ACTION_LOAD = "com.syrotra.flashinc.Audioplayer_1596163022_e1106fb669.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.syrotra.flashinc.Audioplayer_1596163022_e1106fb669.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.syrotra.flashinc.Audioplayer_1596163022_e1106fb669.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.syrotra.flashinc.Audioplayer_1596163022_e1106fb669.PlaylistManager.action.CANCEL";
    /**
     * Sent only through LocalBroadcastManager, so only receivers in this app process get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.syrotra.flashinc.Audioplayer_1596163022_e1106fb669.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.syrotra.flashinc.Audioplayer_1596163022_e1106fb669.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.syrotra.flashinc.Audioplayer_1596163022_e1106fb669.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * The four resource-ID extras must name string-array resources; a missing extra is read as 0.
     */
    public static final String EXTRA_FILES_RES_ID = "com.syrotra.flashinc.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.syrotra.flashinc.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.syrotra.flashinc.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.syrotra.flashinc.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.syrotra.flashinc.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILENAME = "com.syrotra.flashinc.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.syrotra.flashinc.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Milliseconds. onHandleIntent uses 86400000 (24 hours) when the extra is absent, while
     * createLoadIntent puts 0, which makes loadPlaylist accept any age.
     */
    public static final String EXTRA_MAX_AGE = "com.syrotra.flashinc.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.syrotra.flashinc.PlaylistManager.extra.STATUS";

    private static final String BROADCAST_PLAYLIST_SAVED = "com.syrotra.flashinc.Audioplayer_1596163022_e1106fb669.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.syrotra.flashinc.Audioplayer_1596163022_e1106fb669.PlaylistManager.broadcast.ERROR";

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
     * cancel them on the main thread; loader is reassigned by both loading and saving.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so the loaded or expanded playlist outlives this service instance and is shared with
     * other classes through the accessors below.
     */
    private static Playlist currentPlaylist;

    /**
     * In-memory copy of the status; setStatus updates this field and the persisted value together.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by ACTION_CANCEL and not cleared in this class, so it stays true for the rest of
     * this instance's life.
     */
    private volatile boolean cancelled;

    public Audioplayer_1596163022_e1106fb669_PlaylistManager() {
        super("Audioplayer_1596163022_e1106fb669_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent for this service with maxAge 0, so the saved playlist is
     * accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1596163022_e1106fb669_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        long maxAge = 0;
        intent.putExtra(EXTRA_MAX_AGE, maxAge);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, loader holds the playlist being written, so it is left alone here; an
        // expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Carries the current status name so receivers can tell which phase failed; the filename and
     * playlist id are added only when not null.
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
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Loads the saved playlist; returns null when it is missing, unreadable,
     * cancelled or older than maxAge (a maxAge of 0 or less accepts any age).
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {

            try {
                // The time is taken before opening, so the age is measured from the start of the
                // load.
                long currentTimeMillis = System.currentTimeMillis();

                loader.open(this, filename);
                // A cancelled load returns null without setting a status, so the status stays
                // LOADING as set by the caller; a failed one returns null with ERROR_LOADING.
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (loader.isCancelled() || loader.hasFailed()) return playlist;

                long pdTime = loader.timestamp;
                // Example: a timestamp 1000 ms before now with maxAge 86400000 gives age 1000,
                // which is in range, so FRESH; a timestamp in the future gives a negative age and
                // STALE.
                long age = currentTimeMillis - pdTime;
                if (maxAge > 0) {
                    if (age >= 0 && age <= maxAge) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }
        return playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status, so callers without a service instance see the last value any
     * instance wrote, or UNKNOWN if none was written. The preferences name and the "STATUS" key
     * must match saveStatus, and valueOf throws IllegalArgumentException for a string that is not
     * a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences("com.syrotra.flashinc.Audioplayer_1596163022_e1106fb669.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Matches the start of every action and broadcast string above, so a receiver can test any of
     * them with this prefix.
     */
    public static String getActionPrefix() {
        return "com.syrotra.flashinc.Audioplayer_1596163022_e1106fb669.PlaylistManager.";

    }


    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);

    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus s = getStatus(cw);
        return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);

    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus s = getStatus(cw);
        return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so observers see the load
                // has started even when it fails at once.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);

                // A null or empty filename fails without opening anything; the error broadcast
                // then carries no filename extra when it was null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAge);

                // Cancellation takes priority over the result. An expander from an earlier expand
                // in this instance that was cancelled also makes this load report
                // CANCELLED_LOADING.
                if (cancelled || ((loader != null && loader.isCancelled())) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {

                    //broadcast success
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only on success; a failed or cancelled load
                        // leaves the previous playlist in place.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is NOT_FOUND, STALE or ERROR_LOADING.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }


            } else if (ACTION_EXPAND.equals(action)) {
                Playlist expandedPlaylist = null;
                setStatus(PlaylistStatus.EXPANDING);

                // Takes a snapshot so this run keeps working on the same playlist even if
                // currentPlaylist is replaced elsewhere meanwhile.
                Playlist p = currentPlaylist;
                String playlistId = null;

                if (p != null) {
                    Playlist playlist = p;

                    playlistId = playlist.id;
                    final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String savePlaylistFileName = intent.getStringExtra(EXTRA_FILENAME);
                    boolean shouldSavePlaylist = false;
                    // A null filename passes this test, so with SAVE_AFTER_EXPANDING set, the
                    // later savePlaylist call rejects the null name and reports ERROR_SAVING.
                    if (!"".equals(savePlaylistFileName)) {
                        shouldSavePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // Checked only once before the expansion starts; a cancel that arrives during
                    // the build is caught through expander.isCancelled below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {


                        Resources resources = getResources();
                        if (resources != null) {

                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] tempFiles = resources.getStringArray(filesResID);
                                String[] tempTitles = resources.getStringArray(titlesResID);
                                String[] tempDescriptions = resources.getStringArray(descriptionsResID);
                                String[] tempTrackTypes = resources.getStringArray(trackTypesResID);
                                // The source playlist's metadata is copied so the expanded
                                // playlist keeps it alongside the id and title passed to the
                                // constructor.
                                expander.description = playlist.description;
                                expander.category = playlist.category;
                                expander.imagePath = playlist.imagePath;
                                expander.language = playlist.language;
                                expandedPlaylist = expander.addTracks(tempFiles, tempTitles, tempDescriptions, tempTrackTypes).build();
                            }
                        }
                    }

                    // Cancellation is checked before the result, so a cancelled expander reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, which also replaces
                        // currentPlaylist just below.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // Saving runs after the EXPANDED broadcast, so receivers get the expanded
                        // playlist before the saved or error broadcast, and the final status
                        // becomes SAVED or ERROR_SAVING.
                        if (shouldSavePlaylist) {
                            savePlaylist(expandedPlaylist, savePlaylistFileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand; playlistId is still
                    // null, so the error broadcast carries no id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; savePlaylist handles a null playlist or
                // filename by reporting ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Success returns early after SAVED and its broadcast. A null playlist, a null or empty
     * filename and an IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String savePlaylistFileName) {
        if (playlist != null && savePlaylistFileName != null && !"".equals(savePlaylistFileName)) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces loader with one wrapping this playlist; the SAVING status set just above is
            // what makes onDestroy leave it uncancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, savePlaylistFileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(savePlaylistFileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(savePlaylistFileName, null);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Requests that the service stop, which leads to onDestroy and its own cancel checks.
            stopSelf();
        }
        // The intent is still passed on, so ACTION_CANCEL is also queued and reaches
        // onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit writes synchronously, so once setStatus returns, getStatus called from another
        // component returns this value.
        saveStatus("STATUS", status);
    }

    private void saveStatus(String statusKey, PlaylistStatus status) {
        // The preferences name and the "STATUS" key passed in must match what getStatus reads.
        SharedPreferences prefs = getSharedPreferences("com.syrotra.flashinc.Audioplayer_1596163022_e1106fb669.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(statusKey, status.name());
                editor.commit();
            }
        }
    }

}
