/*
 * Robolectric tests drive AudioCacheService end to end against a local HTTP server that serves a
 * song, an HTML page and a 404. Each test starts the service, sends it commands and then plays the
 * system's part: runStarted runs the service that the cache service started, synchronously, and
 * idles the main looper. The assertions then read the recorded broadcast actions and the service's
 * cache state. The delete tests poll, because FileDeleteTask runs on a real thread.
 */
package com.sylarel.sonarsounds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Eight known bytes; finding them unchanged on disk shows the download wrote the body as
     * served.
     */
    private static final byte[] SONG = {1, 2, 3, 4, 5, 6, 7, 8};

    private Application app;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, and base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/song.mp3", 200, "audio/mpeg", SONG);
        // An HTML page under an audio name, with a charset parameter on its type; its download is
        // expected to end in ERROR.
        serve("/page.mp3", 200, "text/html; charset=utf-8", "<html></html>".getBytes("UTF-8"));
        serve("/gone.mp3", 404, "text/plain", "gone".getBytes("UTF-8"));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void serve(String path, int code, String type, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // The exact body length is sent, so the response carries a fixed Content-Length.
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    private ServiceController<AudioCacheService> startCache() {
        // create runs only onCreate; each command is sent afterwards through command.
        return Robolectric.buildService(AudioCacheService.class).create();
    }

    private static void command(ServiceController<AudioCacheService> controller, Intent intent) {
        // Passes flags 0 and start id 1 to onStartCommand along with the intent.
        controller.withIntent(intent).startCommand(0, 1);
    }

    /** Plays the system's part: runs the service that the cache service started, then delivers its broadcasts. */
    private <T extends IntentService> void runStarted(Class<T> type) {
        // Robolectric records the started intent instead of running it, and the assert catches a
        // started service of the wrong class.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), started.getComponent().getClassName());
        // handleIntent calls onHandleIntent on this thread, so the work and its broadcasts are
        // done before destroy.
        Robolectric.buildIntentService(type, started).create().handleIntent().destroy();
        // Runs the work queued on the main looper, where the broadcasts are delivered, so the
        // asserts that follow see their effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> broadcasts() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Returns the most recent intent in send order; it throws when nothing has been sent.
        return sent.get(sent.size() - 1);
    }

    private static Intent download(String uri) {
        return new Intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
    }

    private static Intent named(String action, String filename) {
        return new Intent(action).putExtra(AudioCacheService.EXTRA_FILENAME, filename);
    }

    /** Lets the delete task's thread finish and its callback reach the main thread. */
    private void awaitBroadcast(String action) throws InterruptedException {
        // Polls up to 500 times, 10 ms apart, which is about five seconds, idling the main looper
        // each time; on timeout it just returns and the following asserts fail.
        for (int i = 0; i < 500 && !broadcasts().contains(action); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void boundClientSetsEntriesAndHearsStatusChanges() {
        // The binder hands back the service object itself, so the CacheStore calls below act on
        // the service's own state.
        AudioCacheService service = startCache().get();
        @SuppressWarnings("unchecked")
        LocalBinder<AudioCacheService> binder = (LocalBinder<AudioCacheService>) service.onBind(new Intent());
        CacheStore cache = binder.getService();
        assertSame(service, cache);

        List<String> heard = new ArrayList<>();
        // One setStatus is expected to reach both the listener and a STATUS broadcast carrying the
        // status name and the URI as FILE.
        cache.setListener((uri, status) -> heard.add(uri + " " + status));
        cache.setPath("http://host/a.mp3", "/music/a.mp3");
        cache.setStatus("http://host/a.mp3", CacheItem.CacheStatus.QUEUED);

        assertEquals("[http://host/a.mp3 QUEUED]", heard.toString());
        assertEquals("/music/a.mp3", cache.getPath("http://host/a.mp3"));
        assertEquals("a.mp3", cache.getDisplayName("http://host/a.mp3"));
        Intent status = lastBroadcast();
        assertEquals(AudioCacheService.STATUS, status.getAction());
        assertEquals("QUEUED", status.getStringExtra(AudioCacheService.EXTRA_STATUS));
        assertEquals("http://host/a.mp3", status.getStringExtra(AudioCacheService.EXTRA_FILE));
    }

    @Test
    public void downloadCachesTheServedFileThenDeleteRemovesIt() throws Exception {
        ServiceController<AudioCacheService> controller = startCache();
        AudioCacheService service = controller.get();
        String uri = base + "/song.mp3";
        command(controller, download(uri));
        // The command sets QUEUED at once; the download waits until runStarted runs
        // FileDownloader.
        assertEquals(CacheItem.CacheStatus.QUEUED, service.getStatus(uri));
        runStarted(FileDownloader.class);

        int downloading = broadcasts().indexOf(AudioCacheService.DOWNLOADING);
        // DOWNLOADING must be present and must come before DOWNLOADED in the recorded order.
        assertTrue(downloading >= 0 && downloading < broadcasts().indexOf(AudioCacheService.DOWNLOADED));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getStatus(uri));
        assertTrue(service.isCached(uri));
        File file = new File(service.getPath(uri));
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));

        // A second download of a cached URI must answer ALREADY_IN_CACHE with the cached path and
        // start no service.
        command(controller, download(uri));
        assertEquals(AudioCacheService.ALREADY_IN_CACHE, lastBroadcast().getAction());
        assertEquals(file.getPath(), lastBroadcast().getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertNull(shadowOf(app).peekNextStartedService());

        command(controller, new Intent(AudioCacheService.ACTION_DELETE).putExtra(AudioCacheService.EXTRA_FROM_URI, uri));
        // Deletion runs on FileDeleteTask's thread, so the test waits for DELETED before checking
        // the file.
        awaitBroadcast(AudioCacheService.DELETED);
        assertFalse(file.exists());
        assertEquals(AudioCacheService.DELETED, lastBroadcast().getAction());
        // After the delete the entry stays tracked with status READY and no longer counts as
        // cached.
        assertEquals(CacheItem.CacheStatus.READY, service.getStatus(uri));
        assertFalse(service.isCached(uri));
    }

    @Test
    public void downloadOfAMissingOrHtmlFileEndsInError() {
        ServiceController<AudioCacheService> controller = startCache();
        // gone.mp3 fails on its 404 status and page.mp3 on its text/html type; neither may leave a
        // file at the entry's path.
        for (String uri : new String[] {base + "/gone.mp3", base + "/page.mp3"}) {
            command(controller, download(uri));
            runStarted(FileDownloader.class);
            assertEquals(uri, CacheItem.CacheStatus.ERROR, controller.get().getStatus(uri));
            assertEquals(AudioCacheService.ERROR, lastBroadcast().getAction());
            assertFalse(new File(controller.get().getPath(uri)).exists());
        }
    }

    @Test
    public void failedDeleteReportsTheUnableToDeleteMessage() throws Exception {
        ServiceController<AudioCacheService> controller = startCache();
        AudioCacheService service = controller.get();
        // A folder that is not empty cannot be deleted as a file
        File folder = Files.createTempDirectory(app.getCacheDir().toPath(), "cached").toFile();
        // The file inside keeps the folder non-empty, so File.delete returns false for it.
        new File(folder, "inside").createNewFile();
        // The entry is set up directly as cached, with no download.
        service.setPath("http://host/b.mp3", folder.getPath());
        service.setDownloaded("http://host/b.mp3", true);

        command(controller, new Intent(AudioCacheService.ACTION_DELETE).putExtra(AudioCacheService.EXTRA_FROM_URI, "http://host/b.mp3"));
        awaitBroadcast(AudioCacheService.ERROR);
        assertEquals(AudioCacheService.ERROR, lastBroadcast().getAction());
        String message = lastBroadcast().getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
        // The message must be the unable_to_delete_file string formatted with the path.
        assertEquals(app.getString(R.string.unable_to_delete_file, folder.getPath()), message);
        assertTrue(message.contains(folder.getPath()));
        // A failed delete must leave the entry cached.
        assertTrue(service.isCached("http://host/b.mp3"));
    }

    @Test
    public void deleteFinishingAfterTheServiceIsDestroyedStillReportsDeleted() throws Exception {
        AudioCacheService service = startCache().get();
        // A real file, so the delete can succeed.
        File file = File.createTempFile("cached", ".mp3", app.getCacheDir());
        service.setPath("http://host/d.mp3", file.getPath());
        service.setDownloaded("http://host/d.mp3", true);

        // Called directly, so that the main looper runs the task's callback only after onDestroy
        service.onStartCommand(new Intent(AudioCacheService.ACTION_DELETE).putExtra(AudioCacheService.EXTRA_FROM_URI, "http://host/d.mp3"), 0, 1);
        service.onDestroy();
        // DELETED must still arrive and the file must be gone, although onDestroy has already run.
        awaitBroadcast(AudioCacheService.DELETED);
        assertFalse(file.exists());
        assertEquals(AudioCacheService.DELETED, lastBroadcast().getAction());
    }

    @Test
    public void savedCacheLoadsBackAndIsSavedAgainOnDestroy() {
        ServiceController<AudioCacheService> first = startCache();
        first.get().setPath("http://host/c.mp3", "/music/c.mp3");
        first.get().setDownloaded("http://host/c.mp3", true);
        // Path, downloaded flag, progress and status are all set, so the round trip checks every
        // parcel field.
        first.get().setProgressAndStatus("http://host/c.mp3", 100, CacheItem.CacheStatus.DOWNLOADED);
        command(first, named(AudioCacheService.ACTION_SAVE_CACHE, "cache.dat"));
        runStarted(AudioCacheSaver.class);
        assertEquals(AudioCacheService.SAVED, lastBroadcast().getAction());
        // An empty filename is expected to fall back to DEFAULT_CACHE, both in the broadcast and
        // on disk.
        command(first, named(AudioCacheService.ACTION_SAVE_CACHE, ""));
        runStarted(AudioCacheSaver.class);
        assertEquals(AudioCacheService.DEFAULT_CACHE, lastBroadcast().getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertTrue(app.getFileStreamPath(AudioCacheService.DEFAULT_CACHE).exists());

        // A new service starts with an empty cache, so its entries can only come from the file.
        ServiceController<AudioCacheService> second = startCache();
        command(second, named(AudioCacheService.ACTION_LOAD_CACHE, "cache.dat"));
        runStarted(AudioCacheLoader.class);
        assertEquals(AudioCacheService.LOADED, lastBroadcast().getAction());
        AudioCacheService loaded = second.get();
        assertTrue(loaded.isCached("http://host/c.mp3"));
        assertEquals("/music/c.mp3", loaded.getPath("http://host/c.mp3"));
        assertEquals(100, loaded.getItem("http://host/c.mp3").progress);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, loaded.getStatus("http://host/c.mp3"));

        // Destroying the service saves the cache to the file it loaded
        loaded.setStatus("http://host/c.mp3", CacheItem.CacheStatus.READY);
        // destroy is expected to start an AudioCacheSaver for cache.dat, which runStarted then
        // runs.
        second.destroy();
        runStarted(AudioCacheSaver.class);
        ServiceController<AudioCacheService> third = startCache();
        command(third, named(AudioCacheService.ACTION_LOAD_CACHE, "cache.dat"));
        runStarted(AudioCacheLoader.class);
        // Reading READY back shows that the save at destroy overwrote the file.
        assertEquals(CacheItem.CacheStatus.READY, third.get().getStatus("http://host/c.mp3"));
    }

    @Test
    public void loadOfAMissingFileEndsInError() {
        ServiceController<AudioCacheService> controller = startCache();
        // No such file exists, so opening it throws FileNotFoundException, an IOException, and the
        // loader broadcasts ERROR.
        command(controller, named(AudioCacheService.ACTION_LOAD_CACHE, "missing.dat"));
        runStarted(AudioCacheLoader.class);
        assertEquals(AudioCacheService.ERROR, lastBroadcast().getAction());
    }
}
