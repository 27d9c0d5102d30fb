/*
 * Tests AudioCacheService through intents and its public methods, using Host to start it and to
 * run whatever it starts in turn. Host keeps one controller per service class, so the instance
 * returned by an early start, even a START request, is the same one that later DOWNLOAD, DELETE
 * and cache-file requests reach. Tests therefore seed its state directly, then check broadcasts
 * and statuses. Downloads run against a local HTTP server, and the actual fetching is left to a
 * FileDownloader service that the cache starts.
 */
package com.dratano;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.dratano.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Shared prefix of the service's action and broadcast names; request and last append action.
     * or broadcast. to it.
     */
    private static final String CACHE = "com.dratano.AudioCache.";
    private static final String FROM_URI = "com.dratano.extra.FROM_URI";
    private static final String FILENAME = "com.dratano.extra.FILENAME";
    private final Host host = new Host();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        server = Host.server();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private Intent request(String action) {
        return new Intent(host.app, AudioCacheService.class).setAction(CACHE + "action." + action);
    }

    /**
     * The newest broadcast with that action; if none was sent, get throws and the test fails.
     */
    private Intent last(String broadcast) {
        List<Intent> found = host.broadcasts(CACHE + "broadcast." + broadcast);
        return found.get(found.size() - 1);
    }

    /**
     * The statuses of STATUS_CHANGE broadcasts whose FILE extra names this uri, in the order sent;
     * changes for other items are skipped.
     */
    private List<String> statusChanges(String uri) {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : host.broadcasts(CACHE + "broadcast.STATUS_CHANGE")) {
            if (uri.equals(intent.getStringExtra("com.dratano.extra.FILE"))) {
                statuses.add(intent.getStringExtra("com.dratano.extra.STATUS"));
            }
        }
        return statuses;
    }

    /** A file of the given bytes in the app's cache folder, recorded in the cache as downloaded. */
    private File cached(AudioCacheService cache, String uri, String name, byte[] bytes) throws Exception {
        File file = new File(host.app.getCacheDir(), name);
        Files.write(file.toPath(), bytes);
        // Seeds the item without any download, so a test can start from a cached state without the
        // network.
        cache.setFilePath(uri, file.getPath());
        cache.setDownloaded(uri, true);
        return file;
    }

    @Test
    public void downloadFetchesTheFileIntoTheCache() throws Exception {
        byte[] audio = {1, 2, 3, 4, 5};
        String url = Host.serve(server, "/song.mp3", 200, "audio/mpeg", audio);

        // AUTOPLAY is only passed through; the test expects it echoed on the DOWNLOADED broadcast.
        AudioCacheService cache = host.start(request("DOWNLOAD").putExtra(FROM_URI, url).putExtra("com.dratano.extra.AUTOPLAY", true));
        // Runs the FileDownloader that the cache started, then anything that one starts, until the
        // queue is empty.
        host.runServices();

        Intent downloaded = last("DOWNLOADED");
        assertEquals(url, downloaded.getStringExtra(FROM_URI));
        assertTrue(downloaded.getBooleanExtra("com.dratano.extra.AUTOPLAY", false));
        assertEquals(1, host.broadcasts(CACHE + "broadcast.DOWNLOADING").size());
        assertArrayEquals(audio, Files.readAllBytes(new File(downloaded.getStringExtra("com.dratano.extra.TO_PATH")).toPath()));
        assertTrue(cache.isCached(url));
        // The exact order of status changes; an extra change, such as a second DOWNLOADING, would
        // fail this.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statusChanges(url));
    }

    @Test
    public void downloadOfACachedFileFetchesNothingWhileItsFileIsThere() throws Exception {
        // Port 1 is expected to refuse connections, so this test only checks whether a fetch is
        // started, never its result.
        String uri = "http://127.0.0.1:1/kept.mp3";
        AudioCacheService cache = host.start(request("START"));
        File file = cached(cache, uri, "kept.mp3", new byte[] {7});

        // Host reuses the instance from the START request, so this request reaches the cache
        // seeded above.
        host.start(request("DOWNLOAD").putExtra(FROM_URI, uri));
        assertEquals(file.getPath(), last("ALREADY_IN_CACHE").getStringExtra("com.dratano.extra.TO_PATH"));
        assertEquals(CacheStatus.READY, cache.getStatus(uri));
        // No service was queued: a cached item whose file exists needs no FileDownloader.
        assertNull(shadowOf(host.app).getNextStartedService());

        // With the file gone, the same request must queue a download again, although the item is
        // still marked downloaded.
        file.delete();
        host.start(request("DOWNLOAD").putExtra(FROM_URI, uri));
        assertEquals(FileDownloader.class.getName(), shadowOf(host.app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void pagesErrorStatusesAndNoNetworkAreNotCached() {
        String page = Host.serve(server, "/page", 200, "text/html; charset=utf-8", "<html></html>".getBytes());
        // An empty body makes serve send a length of 0, which HttpServer takes as chunked; the
        // response still ends when the exchange closes.
        String gone = Host.serve(server, "/gone", 404, "audio/mpeg", new byte[0]);

        AudioCacheService cache = host.start(request("DOWNLOAD").putExtra(FROM_URI, page));
        host.start(request("DOWNLOAD").putExtra(FROM_URI, gone));
        host.runServices();

        // Neither an HTML page served with 200 nor an audio 404 may be cached; both end in ERROR,
        // with one ERROR broadcast each.
        assertEquals(CacheStatus.ERROR, cache.getStatus(page));
        assertEquals(CacheStatus.ERROR, cache.getStatus(gone));
        assertEquals(2, host.broadcasts(CACHE + "broadcast.ERROR").size());
        // Whatever path the page was given must not hold a file afterwards.
        assertFalse(cache.isCached(page) || new File(cache.getFilePath(page)).exists());

        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network stands for no connection; it is set after the downloads ran, so it
        // only affects the next call.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        String other = "http://127.0.0.1:1/other.mp3";
        // startDownload refuses at once and must leave no item behind.
        assertFalse(cache.startDownload(other, false, false));
        assertFalse(cache.hasItem(other));
    }

    @Test
    public void downloaderCancelsWhenDestroyedMidway() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // Sends 100 bytes, then holds the response open until the latch is released, which keeps
        // the download stuck halfway.
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A length of 0 makes HttpServer use chunked encoding, so the body can go out in parts
            // with no total length.
            exchange.sendResponseHeaders(200, 0);
            OutputStream body = exchange.getResponseBody();
            body.write(new byte[100]);
            body.flush();
            try {
                release.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag, then still writes the rest of the body.
                Thread.currentThread().interrupt();
            }
            body.write(new byte[100]);
            exchange.close();
        });
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/slow.mp3";
        AudioCacheService cache = host.start(request("DOWNLOAD").putExtra(FROM_URI, url));
        // Built here instead of through Host, so the test holds the controller and can destroy the
        // downloader itself.
        ServiceController<FileDownloader> downloader = Robolectric
                .buildService(FileDownloader.class, shadowOf(host.app).getNextStartedService()).create().startCommand(0, 1);

        // Waits until the cache reports DOWNLOADING before destroying anything.
        host.await(() -> cache.getStatus(url) == CacheStatus.DOWNLOADING);
        downloader.destroy();
        // Released only after the destroy, so the downloader's stalled read resumes after it has
        // been destroyed.
        release.countDown();

        host.await(() -> cache.getStatus(url) == CacheStatus.CANCELLED);
        // A cancelled download must leave neither the final file nor the partial one.
        assertFalse(new File(cache.getFilePath(url)).exists() || new File(cache.getPartialPath(url)).exists());
    }

    @Test
    public void deleteRemovesTheFileOrReportsWhyNot() throws Exception {
        String uri = "http://127.0.0.1:1/a.mp3";
        AudioCacheService cache = host.start(request("START"));
        File file = cached(cache, uri, "a.mp3", new byte[] {1});

        // Deletion is awaited, because its outcome arrives later as a broadcast.
        host.start(request("DELETE").putExtra(FROM_URI, uri));
        host.await(() -> !host.broadcasts(CACHE + "broadcast.DELETED").isEmpty());
        assertFalse(file.exists());
        // Deleting keeps the item with status READY but clears its cached flag.
        assertEquals(CacheStatus.READY, cache.getStatus(uri));
        assertFalse(cache.isCached(uri));

        // A folder that holds a file can't be deleted
        File folder = new File(host.app.getCacheDir(), "folder");
        new File(folder, "inside").mkdirs();
        // Points the item at the non-empty folder, so the delete fails.
        cache.setFilePath(uri, folder.getPath());
        cache.setDownloaded(uri, true);
        host.start(request("DELETE").putExtra(FROM_URI, uri));
        host.await(() -> !host.broadcasts(CACHE + "broadcast.ERROR").isEmpty());
        // The error message is unable_to_delete_file formatted with the folder's path, and the
        // item stays cached.
        assertEquals(host.app.getString(R.string.unable_to_delete_file, folder.getPath()),
                last("ERROR").getStringExtra("com.dratano.extra.ERROR_MESSAGE"));
        assertTrue(cache.isCached(uri));
    }

    @Test
    public void savedCacheLoadsBackInPlaceOfTheCurrentOne() {
        AudioCacheService cache = host.start(request("START"));
        // Snapshot content: item 1 downloading at progress 40 with a path, and item 2 only marked
        // as downloaded.
        cache.updateItem("http://a/1", 40, CacheStatus.DOWNLOADING);
        cache.setFilePath("http://a/1", "/cache/1");
        cache.setDownloaded("http://a/2", true);
        host.start(request("SAVE_CACHE").putExtra(FILENAME, "c.dat"));
        host.runServices();
        assertEquals("c.dat", last("SAVED").getStringExtra(FILENAME));

        // Changes made after the save that the load must undo: item 1 set to ERROR and a new item
        // 3.
        cache.setStatus("http://a/1", CacheStatus.ERROR);
        cache.setStatus("http://a/3", CacheStatus.QUEUED);
        host.start(request("LOAD_CACHE").putExtra(FILENAME, "c.dat"));
        host.runServices();

        assertEquals("c.dat", last("LOADED").getStringExtra(FILENAME));
        // Loading replaces the whole map: item 1 is back to DOWNLOADING at 40 with its path, and
        // item 3 is gone.
        assertEquals(CacheStatus.DOWNLOADING, cache.getStatus("http://a/1"));
        assertEquals("/cache/1 40", cache.getFilePath("http://a/1") + " " + cache.getItem("http://a/1").progress);
        assertTrue(cache.isCached("http://a/2"));
        assertFalse(cache.hasItem("http://a/3"));
        cache.setStatus("http://a/2", CacheStatus.READY);
        // Only the READY set here shows up, since neither setDownloaded nor the load sent a
        // STATUS_CHANGE for item 2.
        assertEquals(List.of("READY"), statusChanges("http://a/2"));

        // Without FILENAME, the cache is saved to com.dratano_cache.dat in the app's files.
        host.start(request("SAVE_CACHE"));
        host.runServices();
        assertTrue(host.app.getFileStreamPath("com.dratano_cache.dat").exists());
        host.start(request("LOAD_CACHE").putExtra(FILENAME, "none.dat"));
        host.runServices();
        // Loading a missing file sends ERROR, and its FILE extra is expected to be empty.
        assertEquals("", last("ERROR").getStringExtra("com.dratano.extra.FILE"));
    }

    @Test
    public void destroyAfterALoadSavesTheMapAgain() {
        // Both requests reach the same service instance before any worker it started has run.
        host.start(request("SAVE_CACHE").putExtra(FILENAME, "d.dat"));
        host.start(request("LOAD_CACHE").putExtra(FILENAME, "d.dat"));
        // The load waits for the save to end
        assertEquals(1, shadowOf(host.app).getAllStartedServices().size());
        host.runServices();
        // With the saved file deleted, only a save during destroy can bring it back.
        host.app.deleteFile("d.dat");

        // Destroys the one cache instance that Host kept; the save this starts is run next.
        host.services.get(AudioCacheService.class.getName()).destroy();
        host.runServices();

        // The destroy wrote to d.dat, the name of the last load, not to the default file.
        assertTrue(host.app.getFileStreamPath("d.dat").exists());
    }

    @Test
    public void aBoundClientGetsTheServiceAndHearsStatusChanges() {
        // Created without Host, so no start command runs and only the bind is exercised.
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        @SuppressWarnings("unchecked")
        AudioCacheStore store = ((ServiceBinder<AudioCacheService>) service.onBind(request("START"))).getService();
        List<CacheStatus> heard = new ArrayList<>();
        store.setListener((uri, status) -> heard.add(status));

        store.setStatus("http://a/1", CacheStatus.QUEUED);

        // The listener hears the change at once, and a STATUS_CHANGE broadcast is sent as well.
        assertEquals(List.of(CacheStatus.QUEUED), heard);
        assertEquals(List.of("QUEUED"), statusChanges("http://a/1"));
    }
}
