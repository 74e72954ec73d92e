/*
 * Tests PlaylistManager's LOAD, SAVE, EXPAND and CANCEL handling by calling onHandleIntent on a
 * service built by Robolectric and collecting every local broadcast it sends. The current playlist
 * and AudioService.playlist are static and are cleared before and after each test. saveAt writes
 * files in the app's own format, with a chosen save time in the header. HookedManager runs a
 * static hook as the manager opens a file or reads a string array, which lets a test send CANCEL
 * or read the shared status while work is under way. The loader and expander state machines are
 * also checked directly.
 */
package com.syrotra.flashinc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * One day, 86400000 ms: the max age the tests pass and, per loadChecksAgeOfFile, the default.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    /** A PlaylistManager whose hook runs as it opens a playlist file or reads an array: a CANCEL comes mid-way. */
    public static class HookedManager extends PlaylistManager {
        /**
         * Static so it can be set before the service instance exists; tearDown clears it.
         */
        static Runnable hook;

        @Override
        public FileInputStream openFileInput(String name) throws FileNotFoundException {
            // Runs before the file is opened, so a CANCEL sent here arrives after the LOAD began
            // but before anything is read.
            hook.run();
            return super.openFileInput(name);
        }

        @Override
        public Resources getResources() {
            Resources resources = super.getResources();
            // A copy sharing the real assets, metrics and configuration, so arrays read as usual
            // but each read runs the hook first.
            return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    hook.run();
                    return super.getStringArray(id);
                }
            };
        }
    }

    @Before
    public void setUp() {
        // Both are static, so a playlist left from another test would otherwise satisfy the
        // assertions here.
        PlaylistManager.setCurrentPlaylist(null);
        AudioService.playlist = null;
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {PlaylistManager.BROADCAST_PLAYLIST_LOADED, PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED,
                PlaylistManager.BROADCAST_PLAYLIST_SAVED, PlaylistManager.BROADCAST_PLAYLIST_EXPANDED, PlaylistManager.BROADCAST_ERROR}) {
            filter.addAction(action);
        }
        // An intent matches a filter only if the filter holds every category the intent carries,
        // so this lets broadcasts tagged with the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        PlaylistManager.setCurrentPlaylist(null);
        AudioService.playlist = null;
        HookedManager.hook = null;
    }

    private static Playlist sample() {
        Playlist playlist = new Playlist();
        playlist.id = "pl-1";
        playlist.title = "Road trip";
        playlist.description = "Songs for the road";
        playlist.imagePath = "/sdcard/road.png";
        playlist.category = "music";
        playlist.language = "en";
        AudioItem one = new AudioItem("One", "http://127.0.0.1:8080/one.mp3", "The first", "music");
        playlist.tracks.add(one);
        playlist.tracks.add(new AudioItem("Two", "http://127.0.0.1:8080/two.mp3", null, "speech"));
        return playlist;
    }

    /** Saves sample() as the app does, then sets the save time in its header. */
    private void saveAt(String filename, long timestamp) throws IOException {
        new Playlist.PlaylistLoader(sample()).save(app, filename);
        try (RandomAccessFile file = new RandomAccessFile(app.getFileStreamPath(filename), "rw")) {
            // RandomAccessFile starts at offset 0, so this overwrites the first 8 bytes, the
            // header's save time, with a big-endian long; loaderStates reads it back as
            // loader.timestamp.
            file.writeLong(timestamp);
        }
    }

    private <T extends PlaylistManager> T manager(Class<T> type) {
        // create() runs the service's onCreate, so the manager is set up as the system would set
        // it up before any intent.
        return Robolectric.buildService(type).create().get();
    }

    /** Handles the intent as the service's worker does and returns what it broadcast. */
    private List<Intent> run(PlaylistManager manager, Intent intent) {
        broadcasts.clear();
        // Called on the test thread, so the work is done when it returns; LocalBroadcastManager
        // delivers on the main looper, hence the idle.
        manager.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        // A copy, since the next run clears the shared list.
        return new ArrayList<>(broadcasts);
    }

    private List<Intent> run(Intent intent) {
        return run(manager(PlaylistManager.class), intent);
    }

    private Intent intent(String action, String filename) {
        return new Intent(action, null, app, PlaylistManager.class).putExtra(PlaylistManager.EXTRA_FILENAME, filename);
    }

    private Intent load(String filename, long maxAge) {
        return intent(PlaylistManager.ACTION_LOAD, filename).putExtra(PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge);
    }

    private Intent expand(String filename, boolean saveAfter) {
        // Four parallel arrays from the resources, read by index to build one track each.
        return intent(PlaylistManager.ACTION_EXPAND, filename)
                .putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.sample_playlist_files)
                .putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, R.array.sample_playlist_titles)
                .putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.sample_playlist_descriptions)
                .putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.sample_playlist_track_types)
                .putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, saveAfter);
    }

    private Intent cancel() {
        return new Intent(PlaylistManager.ACTION_CANCEL, null, app, PlaylistManager.class);
    }

    /** The only broadcast is the given action; for NOT_LOADED and ERROR, with the given status. */
    private static Intent only(List<Intent> broadcasts, String action, PlaylistStatus status) {
        assertEquals(1, broadcasts.size());
        Intent intent = broadcasts.get(0);
        assertEquals(action, intent.getAction());
        if (status != null) {
            assertEquals(status.name(), intent.getStringExtra(PlaylistManager.EXTRA_STATUS));
        }
        return intent;
    }

    @Test
    public void loadMakesSavedPlaylistCurrent() throws IOException {
        // Two days old, yet it loads: createLoadIntent must not apply the one-day default that
        // stops the 25-hour file in loadChecksAgeOfFile.
        saveAt("road", System.currentTimeMillis() - 2 * DAY);
        Intent loaded = only(run(PlaylistManager.createLoadIntent(app, "road")), PlaylistManager.BROADCAST_PLAYLIST_LOADED, null);
        assertEquals("road", loaded.getStringExtra(PlaylistManager.EXTRA_FILENAME));
        assertEquals("pl-1", loaded.getStringExtra(PlaylistManager.EXTRA_PLAYLIST_ID));
        assertEquals("Road trip", PlaylistManager.getCurrentPlaylist().title);
        // The same object, not a copy, is handed to AudioService.
        assertSame(PlaylistManager.getCurrentPlaylist(), AudioService.playlist);
    }

    @Test
    public void loadReportsMissingUnnamedAndUnreadableFiles() throws IOException {
        // A missing file is NOT_LOADED, an empty name is an ERROR broadcast, and a file with no
        // header is NOT_LOADED with ERROR_LOADING.
        only(run(load("none", DAY)), PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, PlaylistStatus.NOT_FOUND);
        only(run(load("", DAY)), PlaylistManager.BROADCAST_ERROR, PlaylistStatus.ERROR_LOADING);
        // A zero-byte file: it exists, but has no header to read.
        app.openFileOutput("empty", Context.MODE_PRIVATE).close();
        only(run(load("empty", DAY)), PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, PlaylistStatus.ERROR_LOADING);
        assertNull(PlaylistManager.getCurrentPlaylist());
        assertNull(AudioService.playlist);
    }

    /** A day by default; a file saved 25 hours ago or in the future is stale; a max age of 0 takes any age. */
    @Test
    public void loadChecksAgeOfFile() throws IOException {
        long now = System.currentTimeMillis();
        saveAt("old", now - 25 * 60 * 60 * 1000L);
        saveAt("future", now + 60 * 60 * 1000L);
        saveAt("recent", now - 60 * 1000L);
        // No max-age extra here, so the default applies.
        only(run(intent(PlaylistManager.ACTION_LOAD, "old")), PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, PlaylistStatus.STALE);
        only(run(load("future", DAY)), PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, PlaylistStatus.STALE);
        only(run(load("future", 0)), PlaylistManager.BROADCAST_PLAYLIST_LOADED, null);
        only(run(intent(PlaylistManager.ACTION_LOAD, "recent")), PlaylistManager.BROADCAST_PLAYLIST_LOADED, null);
    }

    @Test
    public void expandAddsTracksFromArraysAndSaves() throws IOException {
        Playlist source = sample();
        // Expansion works on the current playlist, whose own fields must survive it.
        PlaylistManager.setCurrentPlaylist(source);
        List<Intent> sent = run(expand("expanded", true));
        assertEquals(2, sent.size());
        assertEquals(PlaylistManager.BROADCAST_PLAYLIST_EXPANDED, sent.get(0).getAction());
        assertEquals("pl-1", sent.get(0).getStringExtra(PlaylistManager.EXTRA_PLAYLIST_ID));
        assertEquals(PlaylistManager.BROADCAST_PLAYLIST_SAVED, sent.get(1).getAction());
        assertEquals("expanded", sent.get(1).getStringExtra(PlaylistManager.EXTRA_FILENAME));

        Playlist expanded = PlaylistManager.getCurrentPlaylist();
        assertSame(expanded, AudioService.playlist);
        assertEquals(Arrays.asList("pl-1", "Road trip", "Songs for the road", "/sdcard/road.png", "music", "en"), fields(expanded));
        String[] files = app.getResources().getStringArray(R.array.sample_playlist_files);
        // The count equals the array length, not two more, so the sample's own tracks are not in
        // the result.
        assertEquals(files.length, expanded.tracks.size());
        AudioItem second = expanded.tracks.get(1);
        // The arrays are read at the same index for each track: files give the URL, and titles,
        // descriptions and track types give the rest.
        assertEquals(Arrays.asList(files[1], app.getResources().getStringArray(R.array.sample_playlist_titles)[1],
                app.getResources().getStringArray(R.array.sample_playlist_descriptions)[1],
                app.getResources().getStringArray(R.array.sample_playlist_track_types)[1]),
                Arrays.asList(second.url, second.title, second.description, second.type));

        // Reads the saved file back to show that SAVE_AFTER_EXPANDING wrote the expanded list.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(app, "expanded");
        assertEquals(files.length, loader.getPlaylist(app).tracks.size());
    }

    /** Each other version of the manager, as its own LOAD and EXPAND run, hands AudioService the expanded playlist. */
    @Test
    public void everyVersionHandsExpandedPlaylistToAudioService() throws Exception {
        // Saved now, so the one-day max age in load() accepts it.
        saveAt("road", System.currentTimeMillis());
        int tracks = app.getResources().getStringArray(R.array.sample_playlist_files).length;
        for (String version : new String[] {"Audioplayer_1596162837_88acc45882", "Audioplayer_1596162647_94585a4bfd",
                "Audioplayer_1596162701_1e6a7a7e08", "Audioplayer_1596162753_dd1100a1c5", "Audioplayer_1596162922_8ec9fb4e99",
                "Audioplayer_1596163022_e1106fb669", "Audioplayer_1596163256_61b044f64c", "Audioplayer_1596164347_796d3d4a0d",
                "Audioplayer_1596164383_79519ea4d2", "Audioplayer_1596164419_6a23889334"}) {
            // The entry checked by endsWith names a class without the suffix; every other entry's
            // class is its name plus _PlaylistManager.
            String name = version.endsWith("88acc45882") ? "AudioplayerPlaylistManager" : version + "_PlaylistManager";
            Class<? extends Service> type = Class.forName("com.syrotra.flashinc." + name).asSubclass(Service.class);
            Service manager = Robolectric.buildService(type).create().get();
            // Found by reflection, since the test knows each class only as a Service.
            Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
            // Each class gets actions under its own prefix, which replace the action of the test's
            // intents; the extras stay as load() and expand() set them.
            String prefix = "com.syrotra.flashinc." + version + ".PlaylistManager.action.";
            handle.invoke(manager, load("road", DAY).setAction(prefix + "LOAD"));
            // The class name is the failure message; 2 is sample()'s track count.
            assertEquals(name, 2, AudioService.playlist.tracks.size());
            // An empty file name with saving off, so only the expansion is checked: one track per
            // sample file.
            handle.invoke(manager, expand("", false).setAction(prefix + "EXPAND"));
            assertEquals(name, tracks, AudioService.playlist.tracks.size());
        }
    }

    @Test
    public void expandWithoutCurrentPlaylistIsAnError() {
        only(run(expand("expanded", true)), PlaylistManager.BROADCAST_ERROR, PlaylistStatus.ERROR_EXPANDING);
        // Nothing is written when the expansion fails.
        assertFalse(app.getFileStreamPath("expanded").exists());
    }

    private static List<String> fields(Playlist p) {
        return Arrays.asList(p.id, p.title, p.description, p.imagePath, p.category, p.language);
    }

    private static List<String> fields(AudioItem item) {
        return Arrays.asList(item.title, item.url, item.description, item.type);
    }

    @Test
    public void saveWritesCurrentPlaylistThatLoadsBackWhole() {
        Playlist saved = sample();
        PlaylistManager.setCurrentPlaylist(saved);
        Intent intent = only(run(intent(PlaylistManager.ACTION_SAVE, "road")), PlaylistManager.BROADCAST_PLAYLIST_SAVED, null);
        assertEquals("road", intent.getStringExtra(PlaylistManager.EXTRA_FILENAME));

        // Cleared so the fields compared next can only come from the file.
        PlaylistManager.setCurrentPlaylist(null);
        run(PlaylistManager.createLoadIntent(app, "road"));
        Playlist loaded = PlaylistManager.getCurrentPlaylist();
        assertEquals(fields(saved), fields(loaded));
        assertEquals(2, loaded.tracks.size());
        for (int i = 0; i < 2; i++) {
            assertEquals(fields(saved.tracks.get(i)), fields(loaded.tracks.get(i)));
        }
    }

    @Test
    public void saveWithoutPlaylistOrFileNameIsAnError() {
        only(run(intent(PlaylistManager.ACTION_SAVE, "road")), PlaylistManager.BROADCAST_ERROR, PlaylistStatus.ERROR_SAVING);
        PlaylistManager.setCurrentPlaylist(sample());
        // A current playlist alone is not enough: an empty file name also fails.
        only(run(intent(PlaylistManager.ACTION_SAVE, "")), PlaylistManager.BROADCAST_ERROR, PlaylistStatus.ERROR_SAVING);
    }

    @Test
    public void cancelStopsLoadOrExpansionUnderWay() throws IOException {
        saveAt("road", System.currentTimeMillis());
        HookedManager loading = manager(HookedManager.class);
        // Sent through onStartCommand, start id 2, while the LOAD is still inside onHandleIntent;
        // the load must then end as CANCELLED_LOADING.
        HookedManager.hook = () -> loading.onStartCommand(cancel(), 0, 2);
        only(run(loading, PlaylistManager.createLoadIntent(app, "road")), PlaylistManager.BROADCAST_ERROR, PlaylistStatus.CANCELLED_LOADING);
        // A cancelled load leaves both static playlists unset.
        assertNull(PlaylistManager.getCurrentPlaylist());
        assertNull(AudioService.playlist);

        Playlist source = sample();
        PlaylistManager.setCurrentPlaylist(source);
        HookedManager expanding = manager(HookedManager.class);
        HookedManager.hook = () -> expanding.onStartCommand(cancel(), 0, 2);
        // A null file name is accepted with saving off; the hook fires at an array read, and the
        // error still names the playlist's id.
        Intent error = only(run(expanding, expand(null, false)), PlaylistManager.BROADCAST_ERROR, PlaylistStatus.CANCELLED_EXPANDING);
        assertEquals("pl-1", error.getStringExtra(PlaylistManager.EXTRA_PLAYLIST_ID));
        assertSame(source, PlaylistManager.getCurrentPlaylist());
    }

    /** A CANCEL handled before the EXPAND behind it: the expansion ends cancelled, not as an error. */
    @Test
    public void cancelBeforeExpandEndsCancelled() {
        PlaylistManager.setCurrentPlaylist(sample());
        PlaylistManager manager = manager(PlaylistManager.class);
        // The CANCEL is handled before any EXPAND starts, yet it must still count against the next
        // one.
        manager.onStartCommand(cancel(), 0, 1);
        only(run(manager, expand(null, false)), PlaylistManager.BROADCAST_ERROR, PlaylistStatus.CANCELLED_EXPANDING);
        // readStatus then reports the cancellation, not an error.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, PlaylistManager.readStatus(manager));
    }

    @Test
    public void statusLastsForOtherInstances() throws IOException {
        PlaylistManager other = manager(PlaylistManager.class);
        // Read through a separate instance, so the status is not tied to the one doing the work;
        // before any job it reads UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, PlaylistManager.readStatus(other));
        Set<String> seen = new LinkedHashSet<>();
        // The hook may run several times per job; a LinkedHashSet keeps each distinct snapshot
        // once, in the order first seen.
        HookedManager.hook = () -> seen.add(PlaylistManager.readStatus(other) + " loading=" + PlaylistManager.isLoading(other)
                + " expanding=" + PlaylistManager.isExpanding(other) + " busy=" + PlaylistManager.isBusy(other));
        saveAt("road", System.currentTimeMillis());
        run(manager(HookedManager.class), PlaylistManager.createLoadIntent(app, "road"));
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(other));
        run(manager(HookedManager.class), expand(null, false));
        // busy is true only in the expanding snapshot, where loading also still reads true.
        assertEquals(Arrays.asList("LOADING loading=true expanding=false busy=false",
                "EXPANDING loading=true expanding=true busy=true"), new ArrayList<>(seen));
        assertEquals(PlaylistStatus.EXPANDED, PlaylistManager.readStatus(other));
        assertFalse(PlaylistManager.isLoading(other) || PlaylistManager.isExpanding(other) || PlaylistManager.isBusy(other));
    }

    @Test
    public void loaderStates() throws IOException {
        Playlist.PlaylistLoader missing = new Playlist.PlaylistLoader();
        assertTrue(missing.isPending());
        try {
            // Opening a missing file throws and moves the loader from pending to failed.
            missing.open(app, "none");
            fail();
        } catch (FileNotFoundException expected) {
            assertTrue(missing.hasFailed());
        }

        saveAt("road", 1000L);
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(app, "road");
        // The 1000 written by saveAt comes back from the header, and the loader stays running
        // until getPlaylist reads the body.
        assertEquals(1000L, loader.timestamp);
        assertTrue(loader.isRunning());
        loader.getPlaylist(app);
        // After getPlaylist the loader is in none of the four states checked.
        assertFalse(loader.isPending() || loader.isRunning() || loader.isCancelled() || loader.hasFailed());

        Playlist.PlaylistLoader cancelled = new Playlist.PlaylistLoader();
        // Set by hand before open: a cancelled loader stays cancelled through open and yields
        // null.
        cancelled.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        cancelled.open(app, "road");
        assertTrue(cancelled.isCancelled());
        assertNull(cancelled.getPlaylist(app));
    }

    @Test
    public void expanderStates() {
        String[] two = {"a", "b"};
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("pl-1", "Road trip");
        assertTrue(expander.isPending());
        // Adding tracks moves the expander from pending to running; build ends both.
        expander.addTracks(two, two, two, two);
        assertTrue(expander.isRunning() && !expander.isPending());
        assertEquals(2, expander.build().tracks.size());
        assertFalse(expander.isRunning() || expander.isPending() || expander.isCancelled());

        Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("pl-1", "Road trip");
        cancelled.cancel();
        assertTrue(cancelled.isCancelled() && !cancelled.isPending());
        // Cancelled before adding, the expander ignores the arrays and builds an empty track list;
        // addTracks returns the expander, so the calls chain.
        assertEquals(0, cancelled.addTracks(two, two, two, two).build().tracks.size());
        assertFalse(cancelled.isRunning());
    }
}
