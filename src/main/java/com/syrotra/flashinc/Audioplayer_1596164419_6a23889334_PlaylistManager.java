/*
 * Runs playlist loading, expanding and saving as queued background jobs, and reports each outcome
 * through local broadcasts and a status name kept in shared preferences. onHandleIntent takes
 * load, expand and save intents one at a time on a worker thread. onStartCommand catches cancel
 * intents on the main thread before they are queued, then flags the service and cancels the
 * current loader or expander. A load stores its result in the static current playlist, which a
 * later expand reads, rebuilds with tracks from string-array resources and replaces, and can then
 * save to a file. Static helpers read the stored status so other components can tell whether work
 * is in progress.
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

public class Audioplayer_1596164419_6a23889334_PlaylistManager extends IntentService {

    // Extras use the short package prefix, actions and broadcasts the full manager prefix.
    private static final String PACKAGE_PREFIX = "com.syrotra.flashinc.";
    /**
     * Names the shared preferences file that holds the status, and begins every action and
     * broadcast name.
     */
    private static final String MANAGER_PREFIX = PACKAGE_PREFIX + "Audioplayer_1596164419_6a23889334.PlaylistManager";

    /**
     * Preference key under which setStatus stores the status enum's name and from which readStatus
     * reads it back.
     */
    private static final String KEY_PREFS_PLAYLIST_STATUS = "STATUS";
    private static final String KEY_PLAYLIST_ID = PACKAGE_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
    private static final String KEY_PLAYLIST_FILENAME = PACKAGE_PREFIX + "PlaylistManager.extra.FILENAME";
    private static final String KEY_PLAYLIST_MAX_AGE_MILLIS = PACKAGE_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String KEY_PLAYLIST_RAWFILES_RESID = PACKAGE_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
    private static final String KEY_PLAYLIST_RAWTITLES_RESID = PACKAGE_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
    private static final String KEY_PLAYLIST_RAWDESCRIPTIONS_RESID = PACKAGE_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String KEY_PLAYLIST_RAWTRACKTYPES_RESID = PACKAGE_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String KEY_PLAYLIST_SAVE_AFTER_EXPANDING = PACKAGE_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String ACTION_LOAD_PLAYLIST = MANAGER_PREFIX + ".action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = MANAGER_PREFIX + ".action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = MANAGER_PREFIX + ".action.SAVE";
    private static final String ACTION_CANCEL = MANAGER_PREFIX + ".action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = MANAGER_PREFIX + ".broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = MANAGER_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = MANAGER_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = MANAGER_PREFIX + ".broadcast.PLAYLIST_SAVED";
    private static final String KEY_BROADCAST_STATUS = PACKAGE_PREFIX + "PlaylistManager.extra.STATUS";
    public static final String BROADCAST_ERROR = MANAGER_PREFIX + ".broadcast.ERROR";

    /**
     * Set in onCreate; every broadcast sent here goes through it, so they stay inside the app
     * process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onHandleIntent assigns these on the worker thread, while onStartCommand and
     * onDestroy read them on the main thread to cancel work.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent in onStartCommand and never cleared, so it stays true for the
     * rest of this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Static so the playlist outlives one service instance: a load stores it, an expand reads and
     * replaces it, a save writes it out, and setCurrentPlaylist and getCurrentPlaylist share it
     * with other code.
     */
    private static Playlist loadedPlaylist;

    public Audioplayer_1596164419_6a23889334_PlaylistManager() {
        super("Audioplayer_1596164419_6a23889334_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist skip its age check, so the file loads however old it is;
     * without this extra, onHandleIntent would apply a one-day default.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audioplayer_1596164419_6a23889334_PlaylistManager.class);
        intent.putExtra(KEY_PLAYLIST_FILENAME, filename);
        intent.putExtra(KEY_PLAYLIST_MAX_AGE_MILLIS, 0L);
        return intent;
    }

    /**
     * Receivers can filter by this prefix, since all four actions and all five broadcasts start
     * with it.
     */
    public static String getActionPrefix() {
        return MANAGER_PREFIX + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Carries the status name at the moment of failure, such as CANCELLED_LOADING or ERROR_SAVING,
     * so receivers can tell which step failed; filename and id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(KEY_BROADCAST_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(KEY_PLAYLIST_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(KEY_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(KEY_PLAYLIST_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Expanding counts as loading, and isSavingOrExpanding also accepts EXPANDING, so an EXPANDING
     * status makes all three checks true.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns null on any failure after setting a status that explains it. The exception is
     * cancellation, where it returns without touching the status and onHandleIntent reports it.
     * The clock is read before open, so the time spent reading the file does not count toward the
     * age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                long currentTimeMillis = System.currentTimeMillis();
                this.loader.open(this, filename);
                if (this.loader.isCancelled()) {
                    return playlist;
                }
                if (this.loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }
                // Example: with a max age of 86400000 (one day) and a file stamped 90000000 ms
                // before now, the age exceeds the max, so the status becomes STALE and null is
                // returned; a stamp later than now gives a negative age and is also treated as
                // stale.
                if (maxAgeMillis > 0) {
                    long age = currentTimeMillis - this.loader.timestamp;
                    if (age < 0 || age > maxAgeMillis) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                }
                // Status becomes FRESH and AudioService gets the playlist before onHandleIntent
                // broadcasts it.
                playlist = this.loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e2) {
                e2.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * commit writes synchronously, so a readStatus call from another component right after
     * setStatus already sees the new value.
     */
    private void persistStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences(MANAGER_PREFIX, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(key, playlistStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * Gives UNKNOWN when nothing has been stored yet; otherwise it turns the stored name back into
     * a constant with valueOf, which expects a name written by setStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(MANAGER_PREFIX, Context.MODE_PRIVATE);
        return (sharedPreferences == null || !sharedPreferences.contains(KEY_PREFS_PLAYLIST_STATUS)) ? playlistStatus : PlaylistStatus.valueOf(sharedPreferences.getString(KEY_PREFS_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * A null playlist (nothing loaded yet) or an absent or empty filename fails with ERROR_SAVING
     * before any file work. Otherwise the status goes SAVING, then SAVED or ERROR_SAVING, each
     * with its own broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader != null) {
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Keeps the in-memory status used in broadcasts and the persisted copy read by readStatus in
     * step; every status change in this class goes through here.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        persistStatus(KEY_PREFS_PLAYLIST_STATUS, playlistStatus);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running load is marked cancelled on destroy, except while the status is
        // SAVING, so a save in progress is left alone; a pending or running expander is cancelled.
        if (!(this.status == PlaylistStatus.SAVING || this.loader == null || (!this.loader.isPending() && !this.loader.isRunning()))) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (!(this.expander == null || (!this.expander.isPending() && !this.expander.isRunning()))) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            Playlist playlist;
            Resources resources;
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String stringExtra = intent.getStringExtra(KEY_PLAYLIST_FILENAME);
                // When the extra is absent the default max age is 86400000 ms, one day;
                // buildLoadIntent always supplies 0 instead.
                long longExtra = intent.getLongExtra(KEY_PLAYLIST_MAX_AGE_MILLIS, 86400000);
                if (stringExtra == null || "".equals(stringExtra)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(stringExtra, null);
                    return;
                }
                playlist = loadPlaylist(stringExtra, longExtra);
                // Cancellation overrides a result: even if loadPlaylist returned a playlist, a set
                // flag or a cancelled loader reports CANCELLED_LOADING and leaves the current
                // playlist unchanged.
                if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(stringExtra, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent intent2 = new Intent();
                        intent2.setAction(BROADCAST_PLAYLIST_LOADED);
                        intent2.addCategory("android.intent.category.DEFAULT");
                        // Stored before the broadcast is sent, so receivers that call
                        // getCurrentPlaylist see the new playlist.
                        loadedPlaylist = playlist;
                        intent2.putExtra(KEY_PLAYLIST_FILENAME, stringExtra);
                        intent2.putExtra(KEY_PLAYLIST_ID, playlist.id);
                        this.broadcastManager.sendBroadcast(intent2);
                    }
                } else if (playlist == null) {
                    // NOT_LOADED carries the status loadPlaylist set, such as STALE, NOT_FOUND or
                    // ERROR_LOADING, so a receiver can tell a stale file from a missing one.
                    Intent intent3 = new Intent();
                    intent3.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    intent3.addCategory("android.intent.category.DEFAULT");
                    intent3.putExtra(KEY_BROADCAST_STATUS, this.status.name());
                    intent3.putExtra(KEY_PLAYLIST_FILENAME, stringExtra);
                    this.broadcastManager.sendBroadcast(intent3);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                // Expanding needs a playlist already loaded; without one it fails with
                // ERROR_EXPANDING and no id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist2 = loadedPlaylist;
                int intExtra;
                int intExtra2;
                int intExtra3;
                String stringExtra2;
                boolean booleanExtra;
                String[] stringArray;
                String[] stringArray2;
                String[] stringArray3;
                String[] stringArray4;
                if (playlist2 != null) {
                    String playlistId = playlist2.id;
                    // All four ids must name string-array resources, because getStringArray throws
                    // Resources.NotFoundException for id 0 or any other missing id.
                    intExtra = intent.getIntExtra(KEY_PLAYLIST_RAWFILES_RESID, 0);
                    intExtra2 = intent.getIntExtra(KEY_PLAYLIST_RAWTITLES_RESID, 0);
                    intExtra3 = intent.getIntExtra(KEY_PLAYLIST_RAWDESCRIPTIONS_RESID, 0);
                    int intExtra4 = intent.getIntExtra(KEY_PLAYLIST_RAWTRACKTYPES_RESID, 0);
                    stringExtra2 = intent.getStringExtra(KEY_PLAYLIST_FILENAME);
                    // Saving afterwards needs the flag set and a non-empty filename; a null
                    // filename still passes this test and is then rejected by savePlaylist with
                    // ERROR_SAVING.
                    booleanExtra = (!"".equals(stringExtra2) && intent.getBooleanExtra(KEY_PLAYLIST_SAVE_AFTER_EXPANDING, false)) ? true : false;
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist2.id);
                        return;
                    } else if (playlist2 != null) {
                        resources = getResources();
                        if (resources != null) {
                            // The expander starts from the loaded playlist's id, title, category,
                            // image, description and language, so the rebuilt playlist keeps that
                            // metadata while addTracks supplies tracks from the four parallel
                            // arrays.
                            this.expander = new Playlist.PlaylistExpander(playlist2.id, playlist2.title);
                            if (this.expander != null) {
                                stringArray = resources.getStringArray(intExtra);
                                stringArray2 = resources.getStringArray(intExtra2);
                                stringArray3 = resources.getStringArray(intExtra3);
                                stringArray4 = resources.getStringArray(intExtra4);
                                this.expander.category = playlist2.category;
                                this.expander.imagePath = playlist2.imagePath;
                                this.expander.description = playlist2.description;
                                this.expander.language = playlist2.language;
                                playlist = this.expander.addTracks(stringArray, stringArray2, stringArray3, stringArray4).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                    // A cancel that arrives during expansion cancels the expander from
                    // onStartCommand; the result is then dropped and CANCELLED_EXPANDING is
                    // reported with the original id.
                    if (this.expander == null || !this.expander.isCancelled()) {
                        if (playlist != null) {
                            // The expanded playlist replaces the current one and is announced to
                            // AudioService and to receivers before any save, so a failed save
                            // leaves the expansion in place.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                Intent intent4 = new Intent();
                                intent4.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                intent4.addCategory("android.intent.category.DEFAULT");
                                loadedPlaylist = playlist;
                                intent4.putExtra(KEY_PLAYLIST_ID, playlist.id);
                                this.broadcastManager.sendBroadcast(intent4);
                            }
                            if (booleanExtra) {
                                savePlaylist(playlist, stringExtra2);
                                return;
                            }
                            return;
                        }
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING when there is no loaded playlist
                // or no filename.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(KEY_PLAYLIST_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // After stopSelf, onDestroy repeats the cancellation for any loader or expander still
            // pending or running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
