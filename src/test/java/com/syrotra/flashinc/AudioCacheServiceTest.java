/*
 * Exercises AudioCacheService under Robolectric against a loopback HTTP server. Each test starts
 * the service, then runs the intents it starts, such as FileDownloader and AudioCacheSaver, by
 * calling their onHandleIntent directly on the test thread. It then checks item statuses, files on
 * disk, notifications and the local broadcasts collected in heard. Downloader results can also be
 * faked, and /slow.mp3 with two latches pauses a download halfway.
 */
package com.syrotra.flashinc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Extra names are EXTRA plus a name, and cache actions are CACHE plus action. or broadcast.
     * plus a name, as cacheIntent and setUp build them.
     */
    private static final String EXTRA = "com.syrotra.flashinc.extra.";
    private static final String CACHE = "com.syrotra.flashinc.AudioCache.";
    /**
     * Static, and filled with 7 in each setUp; the server sends its 40000 bytes in two halves of
     * 20000.
     */
    private static final byte[] BODY = new byte[40000];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every cache broadcast in the order received; tests that check only later broadcasts clear it
     * first.
     */
    private final List<Intent> heard = new ArrayList<>();
    /**
     * slowStarted opens once /slow has flushed its first half; slowGate holds back the second half
     * until a test or tearDown opens it, or 5 seconds pass.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    private final CountDownLatch slowGate = new CountDownLatch(1);
    private HttpServer server;

    /** Serves audio for *.mp3, a page for *.html, 404 for /404*, and /slow.mp3 in two halves around slowGate. */
    @Before
    public void setUp() throws Exception {
        // The support library's instance outlives a test, and with it the receivers of earlier services.
        java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        Arrays.fill(BODY, (byte) 7);
        // Port 0 lets the system pick a free loopback port, which url reads back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The length header is always 40000, so a 404 still carries a body and only the status
            // or the content type marks an error.
            exchange.sendResponseHeaders(path.startsWith("/404") ? 404 : 200, BODY.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(BODY, 0, BODY.length / 2);
                if (path.startsWith("/slow")) {
                    out.flush();
                    slowStarted.countDown();
                    slowGate.await(5, TimeUnit.SECONDS);
                }
                out.write(BODY, BODY.length / 2, BODY.length / 2);
            } catch (InterruptedException | java.io.IOException e) {
                // the client went away
            }
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        // Records all nine cache broadcasts; the filter lists CATEGORY_DEFAULT so that intents
        // carrying that category still match.
        for (String action : new String[] {"ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "DELETED", "LOADED", "SAVED", "CANCELLED", "ERROR", "STATUS_CHANGE"}) {
            filter.addAction(CACHE + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Opens the gate first so a handler still waiting on it returns; stop(0) does not wait for
        // that handler.
        slowGate.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : heard) {
            // Strips the shared prefix, so a broadcast ending in broadcast.DOWNLOADED gives
            // DOWNLOADED.
            actions.add(intent.getAction().substring((CACHE + "broadcast.").length()));
        }
        return actions;
    }

    private static Intent cacheIntent(String action, String extra, String value) {
        return new Intent(CACHE + "action." + action).putExtra(EXTRA + extra, value);
    }

    private static AudioCacheService start(Intent intent) {
        // Uses start id 1; tests that send further commands to the same instance use 2 and 3.
        return Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, 1).get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times at 10 ms, idling the main looper each time so posted work and
        // broadcasts run, and fails if done never holds.
        for (int i = 0; (i < 500) && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Runs the work of the services the cache started, in order, as their worker thread would. */
    private void runStarted() throws Exception {
        idle();
        // Handles one intent at a time with an idle after each, so the broadcasts and starts it
        // causes are processed before the next intent.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; idle()) {
            handle(next, null);
        }
    }

    private static void handle(Intent intent, Service service) throws Exception {
        // Calls the protected onHandleIntent on the calling thread; the method must be declared by
        // the intent's own target class, and a fresh instance is built unless one is passed in.
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        if (service == null) {
            service = Robolectric.buildService(type.asSubclass(Service.class), intent).create().get();
        }
        Method work = type.getDeclaredMethod("onHandleIntent", Intent.class);
        work.setAccessible(true);
        work.invoke(service, intent);
    }

    private static IntentFilter downloaderFilter(String result) {
        IntentFilter filter = new IntentFilter("com.syrotra.flashinc.FileDownloader.broadcast." + result);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void sendDownloaderResult(String result, String cacheFile, String from) {
        // Fakes a FileDownloader result for a cache file and URI, then idles so the service's
        // receiver handles it at once.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.syrotra.flashinc.FileDownloader.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "AUDIO_CACHE_FILENAME", cacheFile).putExtra(EXTRA + "FROM_URI", from));
        idle();
    }

    @Test
    public void downloadIntentFetchesTrackIntoCache() throws Exception {
        String uri = url("/music/song.mp3");
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        Intent download = cacheIntent("DOWNLOAD", "FROM_URI", uri).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay);
        AudioCacheService service = start(download);
        List<Integer> progressShown = new ArrayList<>();
        // Registered after the start, this receiver samples the download notification on each
        // progress broadcast.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Notification shown = shadowOf(notifications()).getNotification(R.id.audio_download_notification);
                progressShown.add(shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            }
        }, downloaderFilter("PROGRESS"));
        runStarted();

        File file = new File(service.getItemPath(uri));
        assertEquals(new File(service.getCacheDirectory(), "song.mp3"), file);
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(uri).status);
        assertTrue(service.hasFile(uri));
        assertTrue(actions().containsAll(Arrays.asList("STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED")));
        // The notification's maximum equals the server's Content-Length.
        assertEquals(BODY.length, (int) progressShown.get(0));
        // The notification is gone once the download ends.
        assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
        // The autoplay PendingIntent was sent once the track was cached.
        assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());

        heard.clear();
        // The same intent again, as start id 2, finds the file already in the cache.
        service.onStartCommand(download, 0, 2);
        runStarted();
        assertTrue(actions().contains("ALREADY_IN_CACHE"));
        // An empty URI is refused outright.
        assertFalse(service.downloadItem(""));
        // Neither started a download, so neither shows one.
        assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void httpErrorAndHtmlPageEndInError() throws Exception {
        // START with an empty URI only starts the service, which the test then calls directly.
        AudioCacheService service = start(cacheIntent("START", "FROM_URI", ""));
        String missing = url("/404.mp3");
        String page = url("/page.html");
        // true only means the request was taken; both requests fail once their downloads run.
        assertTrue(service.downloadItem(missing));
        assertTrue(service.downloadItem(page));
        runStarted();

        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(missing).status);
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(page).status);
        // The rejected page leaves no file behind.
        assertFalse(new File(service.getItemPath(page)).exists());
        List<String> messages = new ArrayList<>();
        for (Intent intent : heard) {
            if (intent.getAction().endsWith("ERROR")) {
                messages.add(intent.getStringExtra(EXTRA + "ERROR_MESSAGE"));
            }
        }
        // Messages arrive in download order because runStarted handles one intent at a time: the
        // 404 comes first, then the page served with status 200 as text/html.
        assertEquals(2, messages.size());
        assertTrue(messages.get(0).startsWith("HTTP 404"));
        assertTrue(messages.get(1).contains("text/html"));
    }

    @Test
    public void cancelDownloadStopsRunningDownload() throws Exception {
        String uri = url("/slow.mp3");
        AudioCacheService service = start(cacheIntent("DOWNLOAD", "FROM_URI", uri));
        // The FileDownloader intent is taken off the queue and its instance built here, so the
        // later cancel intent can reach that same instance.
        Intent request = shadowOf(app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, request).create().get();
        // A worker thread runs the download, which blocks halfway in the server while the test
        // thread stays free to cancel.
        Thread worker = new Thread(() -> {
            try {
                handle(request, downloader);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        worker.start();
        // Waits until 20000 bytes are out, so the download is really running when it is cancelled.
        assertTrue(slowStarted.await(5, TimeUnit.SECONDS));

        // cancelDownload starts a cancel intent for FileDownloader, which is handed to the busy
        // instance's onStartCommand as start id 2, as the platform would while onHandleIntent
        // still runs.
        service.cancelDownload(uri);
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // Releases the second half so the worker's download can end; join waits at most 5 seconds.
        slowGate.countDown();
        worker.join(5000);
        runStarted();

        assertEquals(CacheItem.Status.CANCELLED, service.getCacheItem(uri).status);
        assertFalse(new File(service.getItemPath(uri)).exists());
        // Neither the finished file nor its .part file is left after a cancel.
        assertFalse(new File(service.getItemPath(uri) + ".part").exists());
        // With no download running, the service leaves the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteIntentRemovesCachedFile() throws Exception {
        String uri = url("/delete.mp3");
        AudioCacheService service = start(cacheIntent("DOWNLOAD", "FROM_URI", uri));
        runStarted();
        File file = new File(service.getItemPath(uri));
        assertTrue(file.exists());

        // DELETE reaches the running instance as start id 2; await polls because DELETED can come
        // only after further looper rounds.
        service.onStartCommand(cacheIntent("DELETE", "FROM_URI", uri), 0, 2);
        await(() -> actions().contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(service.hasFile(uri));
        // The item stays in the map, back at READY and without a file.
        assertEquals(CacheItem.Status.READY, service.getCacheItem(uri).status);
    }

    /** The table of maps outlives a service, so a map is dropped from it to be read from its file. */
    @Test
    public void cacheIsKeptInItsFile() throws Exception {
        String uri = url("/kept.mp3");
        AudioCacheService first = start(cacheIntent("START", "FROM_URI", ""));
        // Chooses a file that has nothing saved yet; runStarted runs whatever work that choice
        // starts.
        first.setCurrentFile("keep-a");
        runStarted();
        first.setItemStatus(uri, CacheItem.Status.DOWNLOADED);
        // Switching away from keep-a saves it, which writes its file and broadcasts SAVED.
        first.setCurrentFile("keep-b");
        runStarted();
        assertTrue(app.getFileStreamPath("keep-a").exists());
        assertTrue(actions().contains("SAVED"));

        // Dropping keep-a from the static table forces the second service to read it from its
        // file, which is why LOADED is heard.
        AudioCacheService.putCacheMap("keep-a", null);
        AudioCacheService second = start(cacheIntent("START", "FROM_URI", ""));
        second.setCurrentFile("keep-a");
        runStarted();
        assertTrue(actions().contains("LOADED"));
        assertEquals(CacheItem.Status.DOWNLOADED, second.getCacheItem(uri).status);

        // Loading counts as a change: saved once, and not again while nothing changes.
        Intent save = cacheIntent("SAVE_CACHE", "FILENAME", "").putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        second.onStartCommand(save, 0, 2);
        runStarted();
        second.onStartCommand(save, 0, 3);
        // No started intent means the second request saved nothing.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void mergeAndDeleteFoldsAnotherFileIn() throws Exception {
        // Writes merge-old directly, holding a single DOWNLOADED entry.
        AudioCacheMap other = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        other.setStatus("old-track", CacheItem.Status.DOWNLOADED);
        AudioCacheSaver.write(other, app.getFileStreamPath("merge-old"));
        AudioCacheService service = start(cacheIntent("START", "FROM_URI", ""));
        service.setCurrentFile("merge-new");
        runStarted();
        service.setItemStatus("new-track", CacheItem.Status.QUEUED);

        service.mergeAndDelete("merge-old");
        // merge-missing has no file on disk.
        service.mergeAndDelete("merge-missing");
        runStarted();
        // The merged file can be deleted only after more looper rounds, so its absence is polled
        // for.
        await(() -> !app.getFileStreamPath("merge-old").exists());
        assertTrue(actions().contains("LOADED"));
        assertTrue(service.containsItem("old-track") && service.containsItem("new-track"));
        // The merged entries live in the current map under merge-new, and merge-old has no entry
        // left in the table.
        assertTrue(AudioCacheService.getCacheMap("merge-new").contains("old-track"));
        assertNull(AudioCacheService.getCacheMap("merge-old"));

        // Neither the merged name nor the one found missing is asked for again.
        service.mergeAndDelete("merge-old");
        service.mergeAndDelete("merge-missing");
        // Both repeat calls therefore start nothing.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadEndingAfterSwitchIsStoredInItsFile() throws Exception {
        String uri = url("/switch.mp3");
        AudioCacheService service = start(cacheIntent("START", "FROM_URI", ""));
        service.setCurrentFile("switch-a");
        runStarted();
        // The download is queued under switch-a, then the current file changes to switch-b before
        // runStarted runs both the downloader and the work of the switch.
        service.downloadItem(uri);
        service.setCurrentFile("switch-b");
        runStarted();

        // switch-b never gets the URI, yet the download completes and the service leaves the
        // foreground.
        assertFalse(service.containsItem(uri));
        assertTrue(actions().contains("DOWNLOADED"));
        assertTrue(shadowOf(service).isForegroundStopped());
        // Reading switch-a back from its file shows that the finished download was stored there.
        AudioCacheService.putCacheMap("switch-a", null);
        service.setCurrentFile("switch-a");
        runStarted();
        assertTrue(service.hasFile(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(uri).status);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundClientWorksOnCurrentCache() throws Exception {
        AudioCacheService created = Robolectric.buildService(AudioCacheService.class).create().get();
        // Built without a start command and reached only through its binder, which returns the
        // same instance.
        AudioCacheService service = ((ServiceBinder<AudioCacheService>) created.onBind(new Intent())).getService();
        service.setCurrentFile("bound");
        runStarted();
        String uri = url("/bound.mp3");
        service.downloadItem(uri);
        runStarted();

        // The cache directory is a flashinc folder under the public Music directory, and an item
        // is named by the last path segment of its URI.
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "flashinc").getPath(), service.getCacheDirectory());
        assertEquals("bound.mp3", service.getItemName(uri));
        assertEquals(new File(service.getCacheDirectory(), "bound.mp3").getPath(), service.getItemPath(uri));
        service.setItemProgressStatus(uri, 40, CacheItem.Status.DOWNLOADING);
        service.setItemProgress(uri, 50);
        service.setItemPlayable(uri, false);
        // The setters write through to the map that the static table holds for the current file.
        AudioCacheMap current = AudioCacheService.getCacheMap("bound");
        assertEquals(CacheItem.Status.DOWNLOADING, current.getStatus(uri));
        assertEquals(50, service.getCacheItem(uri).progress);
        // After setItemPlayable(uri, false), neither the map nor the service reports a file,
        // although the download ran.
        assertFalse(current.hasFile(uri) || service.hasFile(uri));
        idle();
        // Idling first lets earlier broadcasts arrive, so after clearing only the ERROR change is
        // heard.
        heard.clear();
        service.setItemStatus(uri, CacheItem.Status.ERROR);
        idle();
        // A STATUS_CHANGE carries the URI in FILE and the status name in STATUS.
        assertEquals(uri, heard.get(0).getStringExtra(EXTRA + "FILE"));
        assertEquals("ERROR", heard.get(0).getStringExtra(EXTRA + "STATUS"));
        assertTrue(service.containsItem(uri));
        assertFalse(service.containsItem(url("/other.mp3")));
    }

    /** Past its capacity the map drops its least recently used item and deletes that item's file. */
    @Test
    public void fullCacheDropsLeastRecentlyUsed() throws Exception {
        File dir = new File(app.getCacheDir(), "full");
        File file = new File(dir, "dropped.mp3");
        File undeletable = new File(dir, "kept");
        // kept is a directory holding child, so deleting it fails; dropped.mp3 is an empty file
        // that can be deleted.
        assertTrue(new File(undeletable, "child").mkdirs() && file.createNewFile());
        // Capacity 2, so adding a third item evicts one.
        AudioCacheMap full = new AudioCacheMap(2, null);
        full.setPath("a", undeletable.getPath());
        full.setHasFile("a", true);
        full.setPath("b", file.getPath());
        full.setHasFile("b", true);
        // Reading a makes it the most recent, which leaves b as the least recently used.
        full.getItem("a");
        AudioCacheService.putCacheMap("full", full);
        AudioCacheService service = start(cacheIntent("START", "FROM_URI", ""));
        service.setCurrentFile("full");

        // A third item evicts b and deletes dropped.mp3, which is broadcast as DELETED.
        service.setItemStatus("c", CacheItem.Status.QUEUED);
        await(() -> actions().contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(service.containsItem("b"));
        assertTrue(service.containsItem("a") && service.containsItem("c"));

        // Now a is the least recent and is evicted; its directory cannot be deleted, so ERROR
        // carries unable_to_delete_file with the path, yet a is still dropped from the map.
        service.setItemStatus("d", CacheItem.Status.QUEUED);
        await(() -> actions().contains("ERROR"));
        assertEquals(app.getString(R.string.unable_to_delete_file, undeletable.getPath()), heard.get(heard.size() - 1).getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertFalse(service.containsItem("a"));
    }

    /** What a client sets before the first file and while it loads is merged over the loaded entries. */
    @Test
    public void loadMergesEntriesSetWhileLoading() throws Exception {
        AudioCacheMap saved = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        saved.setStatus("only-saved", CacheItem.Status.DOWNLOADED);
        saved.setStatus("both", CacheItem.Status.DOWNLOADED);
        AudioCacheSaver.write(saved, app.getFileStreamPath("merge-load"));
        AudioCacheService service = start(cacheIntent("START", "FROM_URI", ""));
        // Set before any file is chosen.
        service.setItemStatus("before-file", CacheItem.Status.DOWNLOADED);
        service.setCurrentFile("merge-load");
        // Set after setCurrentFile but before runStarted runs the load.
        service.setItemStatus("both", CacheItem.Status.ERROR);
        service.setItemStatus("only-new", CacheItem.Status.QUEUED);
        runStarted();

        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem("only-saved").status);
        // both was DOWNLOADED in the file and ERROR in memory, and the in-memory ERROR wins;
        // only-saved comes from the file alone.
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem("both").status);
        assertEquals(CacheItem.Status.QUEUED, service.getCacheItem("only-new").status);
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem("before-file").status);
    }

    /**
     * A downloader result counts down the running downloads only when it belongs to the current
     * file or to a pending URI; one for an unknown URI of another file is ignored.
     */
    @Test
    public void downloaderResultsCountOnlyCurrentOrPending() throws Exception {
        AudioCacheService service = start(cacheIntent("START", "FROM_URI", ""));
        service.setCurrentFile("count");
        runStarted();
        String first = url("/first.mp3");
        String second = url("/second.mp3");
        assertTrue(service.downloadItem(first));
        assertTrue(service.downloadItem(second));
        // A second request for a URI already queued starts nothing new, so only two intents are
        // queued.
        assertTrue(service.downloadItem(first));
        // Discarding both intents means neither download runs; the results below are faked.
        shadowOf(app).getNextStartedService();
        shadowOf(app).getNextStartedService();
        assertNull(shadowOf(app).getNextStartedService());

        sendDownloaderResult("ERROR", "elsewhere", url("/unknown.mp3"));
        // first is pending, so its result counts even though it names another file; one download
        // is still running, so the service stays in the foreground.
        sendDownloaderResult("CANCELLED", "elsewhere", first);
        assertEquals(CacheItem.Status.CANCELLED, service.getCacheItem(first).status);
        assertFalse(shadowOf(service).isForegroundStopped());

        // The last running download ends for the current file, so the service leaves the
        // foreground and starts AudioCacheSaver.
        sendDownloaderResult("ERROR", "count", second);
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(second).status);
        assertTrue(actions().contains("ERROR"));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(AudioCacheSaver.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
