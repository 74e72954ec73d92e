/*
 * Runs the Audioplayer activity against a local HTTP server and checks its track grid, the
 * downloads into AudioCacheService, playback through AudioService and the track info dialogs.
 * setUp starts the server and the app host before each test. Each test then saves a playlist whose
 * URLs point at that server and starts the activity, waiting until the grid has laid out its
 * tiles. Tracks are driven by clicks and long-presses on their view holders. Results are read from
 * the cache, the service's MediaPlayer, the dialogs the activity keeps by id and the status line.
 */
package com.syrotra.flashinc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerTest {
    /**
     * The body for every path is 20000 zero bytes, so each download has a known size.
     */
    private static final byte[] AUDIO = new byte[20000];

    /**
     * Holds /slow.mp3 after its first 100 bytes; tearDown opens it so a held handler thread can
     * finish.
     */
    private final CountDownLatch slowGate = new CountDownLatch(1);
    private HttpServer server;
    private AppHost host;
    private AudioCacheService cache;
    private Audioplayer player;

    /** Serves audio of a known length, /live as a stream with none, /slow.mp3 held until slowGate, and 404 for /gone. */
    @Before
    public void setUp() throws Exception {
        // Binds to the loopback address with port 0, so the system picks a free port that url()
        // reads back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // With HttpServer a response length of 0 means chunked output, so /live comes with no
            // Content-Length; /gone still sends a body, but with status 404.
            exchange.sendResponseHeaders(path.equals("/gone") ? 404 : 200, path.equals("/live") ? 0 : AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.equals("/slow.mp3")) {
                    out.write(AUDIO, 0, 100);
                    out.flush();
                    // Waits at most 5 seconds, then sends the remaining 19900 bytes whether or not
                    // the gate opened.
                    slowGate.await(5, TimeUnit.SECONDS);
                }
                out.write(AUDIO, 0, path.equals("/slow.mp3") ? AUDIO.length - 100 : AUDIO.length);
            } catch (InterruptedException | java.io.IOException e) {
                // the client went away
            }
        });
        server.start();
        host = new AppHost();
        cache = host.service(AudioCacheService.class);
        // Gives every data source a 1000 ms duration, so whatever file or URL the app hands the
        // player can be prepared.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void tearDown() {
        slowGate.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Saves a playlist of the given paths, titled by them, as the app's playlist, and starts the app. */
    private void startWith(String... paths) throws Exception {
        Playlist playlist = new Playlist();
        playlist.id = "test";
        playlist.title = "Test playlist";
        for (String path : paths) {
            // Each track's title is its path and its URL points at the test server, with no
            // description and type music.
            playlist.tracks.add(new AudioItem(path, url(path), null, "music"));
        }
        // Written before the activity starts, so its first load reads this file.
        new Playlist.PlaylistLoader(playlist).save(host.app, Audioplayer.PLAYLIST_FILENAME);
        start();
    }

    private void start() throws Exception {
        player = Robolectric.buildActivity(Audioplayer.class).setup().get();
        // Waits for both the adapter's items and laid-out children, since track() needs view
        // holders that exist.
        host.runUntil(() -> grid().getAdapter().getItemCount() > 0 && grid().getChildCount() > 0);
    }

    private RecyclerView grid() {
        return player.findViewById(R.id.tracks);
    }

    private View track(int position) {
        // Positions not laid out have no view holder, so this throws a NullPointerException for
        // them.
        return grid().findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private String status() {
        return ((TextView) player.findViewById(R.id.status)).getText().toString();
    }

    private String cacheStatus(int position) throws Exception {
        // A pending layout may still show the old binding, so the status is read only after it has
        // run.
        host.runUntil(() -> !grid().isLayoutRequested());
        return text(track(position), R.id.cache_status);
    }

    /** Long-presses a track and picks the action of the given index from its menu. */
    private void longPress(int position, int action) {
        track(position).performLongClick();
        // The indices the tests use are 0 for track info, 1 to delete the cached file and 2 to
        // cancel a download.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(action);
    }

    private MediaPlayer playing() {
        return host.service(AudioService.class).player;
    }

    @Test
    public void startShowsSavedPlaylist() throws Exception {
        startWith("/one.mp3", "/two.mp3");
        assertEquals(2, grid().getAdapter().getItemCount());
        assertEquals("/one.mp3", text(track(0), R.id.title));
        assertEquals("Not cached", cacheStatus(1));
        assertEquals("Test playlist", status());
        assertTrue(grid().getLayoutManager() instanceof ColumnGridLayoutManager);
    }

    @Test
    public void startWithoutSavedPlaylistExpandsAndSavesSample() throws Exception {
        start();
        String[] titles = host.app.getResources().getStringArray(R.array.sample_playlist_titles);
        assertEquals(titles.length, grid().getAdapter().getItemCount());
        assertEquals(titles[0], text(track(0), R.id.title));
        assertEquals(Audioplayer.SAMPLE_PLAYLIST_ID, PlaylistManager.getCurrentPlaylist().id);
        assertTrue(host.app.getFileStreamPath(Audioplayer.PLAYLIST_FILENAME).exists());
    }

    @Test
    public void tapDownloadsUncachedTrackThenPlaysIt() throws Exception {
        startWith("/song.mp3");
        track(0).performClick();
        host.runUntil(() -> playing() != null);
        // The player must be given this local file, not the track's URL.
        String path = cache.getItemPath(url("/song.mp3"));
        assertTrue(new File(path).isFile());
        assertEquals(DataSource.toDataSource(path), shadowOf(playing()).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(playing()).getState());
        assertEquals("Cached", cacheStatus(0));

        // Releasing and clearing the player makes the next wait see a new one; the second tap on
        // the now cached track must play the same file.
        playing().release();
        host.service(AudioService.class).player = null;
        track(0).performClick();
        host.runUntil(() -> playing() != null);
        assertEquals(DataSource.toDataSource(path), shadowOf(playing()).getDataSource());
    }

    @Test
    public void longPressDeletesCachedFileAndCancelsDownload() throws Exception {
        startWith("/song.mp3", "/slow.mp3");
        track(0).performClick();
        host.runUntil(() -> cache.hasFile(url("/song.mp3")));
        String path = cache.getItemPath(url("/song.mp3"));
        longPress(0, 1);
        host.runUntil(() -> !cache.hasFile(url("/song.mp3")));
        assertFalse(new File(path).exists());
        assertEquals("Not cached", cacheStatus(0));

        track(1).performClick();
        // DOWNLOADING here means the first 100 bytes arrived and the server is held at slowGate.
        host.runUntil(() -> cache.getCacheItem(url("/slow.mp3")).status == CacheItem.Status.DOWNLOADING);
        longPress(1, 2);
        // A condition met at once, so the host gets one pass and the cancel is taken in before the
        // rest of the body is sent.
        host.runUntil(() -> true);
        slowGate.countDown();
        // Once the body finishes, the download must still end as CANCELLED and leave no file.
        host.runUntil(() -> cache.getCacheItem(url("/slow.mp3")).status == CacheItem.Status.CANCELLED);
        assertEquals("Cancelled", cacheStatus(1));
        assertFalse(cache.hasFile(url("/slow.mp3")));
    }

    /** Asks for a track's info and waits until dialog 3 is removed. */
    private void requestTrackInfo(int position) throws Exception {
        longPress(position, 0);
        // Dialog 3 is the progress dialog shown while the info is fetched; dialog 2 is the info
        // alert read by trackInfoShown.
        assertTrue(shadowOf(player).getDialogById(3) instanceof ProgressDialog);
        host.runUntil(() -> shadowOf(player).getDialogById(3) == null);
    }

    private String trackInfoShown() {
        AlertDialog info = (AlertDialog) shadowOf(player).getDialogById(2);
        assertTrue(info.isShowing());
        return shadowOf(info).getTitle() + "\n" + shadowOf(info).getMessage();
    }

    @Test
    public void trackInfoShowsTagsOfTrack() throws Exception {
        startWith("/tagged.mp3");
        // Tags are keyed by the URL with an empty header map, which must equal the source the app
        // gives the retriever.
        DataSource source = DataSource.toDataSource(url("/tagged.mp3"), new HashMap<>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Songs");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Folk");
        requestTrackInfo(0);
        assertEquals("/tagged.mp3\nArtist: Ann\nAlbum: Songs\nGenre: Folk\nURL: " + url("/tagged.mp3"), trackInfoShown());
    }

    @Test
    public void trackInfoOfStreamOrUntaggedTrackShowsTitleAndUrl() throws Exception {
        startWith("/live", "/plain.mp3");
        requestTrackInfo(0);
        assertEquals("/live\nURL: " + url("/live"), trackInfoShown());
        // A file without tags: an earlier track's tags don't stay.
        player.infoArtist = "Ann";
        requestTrackInfo(1);
        assertEquals("/plain.mp3\nURL: " + url("/plain.mp3"), trackInfoShown());
    }

    @Test
    public void failedTrackInfoRequestShowsToastAndMessage() throws Exception {
        startWith("/gone");
        requestTrackInfo(0);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        // The HTTP status of the failed request is shown in the status line.
        assertEquals("404 Not Found", status());
        assertNull(shadowOf(player).getDialogById(2));
    }
}
