/*
 * Robolectric tests of downloads through AudioCacheService against an HttpServer started on a free
 * local port for each test. The handler counts requests per path in hits and answers with "audio "
 * plus the path, or 200000 zero bytes for /slow.mp3. It writes the body in two halves and holds
 * /slow.mp3 between them until release is counted down. The tests start downloads by direct calls
 * or commands, run the helper services with RunService.host or hostNext, and then check the cache,
 * the files and the broadcasts in heard.
 */
package ar.pelnovia.rais.quran.mawa3id;

import static ar.pelnovia.rais.quran.mawa3id.AudioCacheService.AUDIOCACHE_EXTRA_ERROR_MESSAGE;
import static ar.pelnovia.rais.quran.mawa3id.AudioCacheService.AUDIOCACHE_EXTRA_FILE;
import static ar.pelnovia.rais.quran.mawa3id.AudioCacheService.AUDIOCACHE_EXTRA_FROM_URI;
import static ar.pelnovia.rais.quran.mawa3id.AudioCacheService.AUDIOCACHE_EXTRA_OVERWRITE;
import static ar.pelnovia.rais.quran.mawa3id.RunService.BCAST_PREFIX;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import ar.pelnovia.rais.quran.mawa3id.CacheItem.CacheStatus;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Downloads from a server on 127.0.0.1: "/slow.mp3" sends half its bytes, then waits for
 * release; "/page.html" is text/html; "/missing.mp3" is 404.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Counts requests per path, so a test can tell a real fetch from an answer given without one.
     */
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();
    /**
     * Counted down in tearDown too, so no handler thread is left waiting after a test.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private List<Intent> heard;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which uri reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            hits.merge(path, 1, Integer::sum);
            // Example: /1.mp3 gets the 12-byte body "audio /1.mp3", 6 bytes for "audio " and 6 for
            // the path.
            byte[] body = path.equals("/slow.mp3") ? new byte[200_000] : ("audio " + path).getBytes();
            exchange.getResponseHeaders().set("Content-Type",
                    path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The length is sent up front, so FileDownloader's getContentLength equals the body
            // size; /missing.mp3 sends its body along with the 404.
            exchange.sendResponseHeaders(path.equals("/missing.mp3") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, 0, body.length / 2);
                // The flush makes the first half reach the client before the handler waits, which
                // lets the slow test see a partial file.
                out.flush();
                if (path.equals("/slow.mp3")) {
                    // await gives up after 10 seconds, so the handler finishes even if release is
                    // never counted down.
                    release.await(10, TimeUnit.SECONDS);
                }
                out.write(body, body.length / 2, body.length - body.length / 2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        heard = RunService.listen();
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
        RunService.reset();
    }

    private String uri(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Returns the last heard broadcast whose action is BCAST_PREFIX plus name, or null if there is
     * none.
     */
    private Intent last(String name) {
        Intent found = null;
        for (Intent intent : heard) {
            if (intent.getAction().equals(BCAST_PREFIX + name)) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void twoDownloadsLandWithProgressThenTheForegroundNotificationGoes() throws Exception {
        assertTrue(service.download(uri("/1.mp3")));
        assertTrue(service.download(uri("/2.mp3")));

        RunService.hostNext();
        Notification progress = shadowOf(context.getSystemService(NotificationManager.class))
                .getNotification(R.id.audio_download_notification);
        // 12 is the byte count of "audio /1.mp3", so the first file is complete while the second
        // download keeps the service in the foreground.
        assertEquals(12, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(12, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertFalse(shadowOf(service).isForegroundStopped());

        RunService.host();
        for (String path : new String[] {"/1.mp3", "/2.mp3"}) {
            String file = service.getPath(uri(path));
            assertEquals("audio " + path, new String(Files.readAllBytes(new File(file).toPath())));
            assertTrue(service.isCached(uri(path)));
            assertEquals(CacheStatus.DOWNLOADED, service.getItem(uri(path)).status);
        }
        assertEquals(service.getPath(uri("/2.mp3")),
                last("DOWNLOADED").getStringExtra(AudioCacheService.AUDIOCACHE_EXTRA_TO_PATH));
        // Foreground ends only after both downloads have landed.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aCachedFileIsAlreadyInCacheUnlessOverwriteFetchesItAgain() throws Exception {
        Intent download = new Intent(AudioCacheService.AUDIOCACHE_ACTION_DOWNLOAD)
                .putExtra(AUDIOCACHE_EXTRA_FROM_URI, uri("/1.mp3"));
        controller.withIntent(download).startCommand(0, 1);
        RunService.host();
        controller.withIntent(download).startCommand(0, 2);
        RunService.host();
        assertNotNull(last("ALREADY_IN_CACHE"));
        // The second request is answered with ALREADY_IN_CACHE without reaching the server, so the
        // hit count stays at 1.
        assertEquals(1, (int) hits.get("/1.mp3"));

        heard.clear();
        // OVERWRITE makes FileDownloader fetch again although the file exists, so the server sees
        // a second hit.
        controller.withIntent(download.putExtra(AUDIOCACHE_EXTRA_OVERWRITE, true)).startCommand(0, 3);
        RunService.host();
        assertEquals(2, (int) hits.get("/1.mp3"));
        assertNotNull(last("DOWNLOADED"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void autoplaySendsThePendingIntentOnceTheFileIsThere() throws Exception {
        PendingIntent play = PendingIntent.getBroadcast(context, 0, new Intent("play"),
                PendingIntent.FLAG_IMMUTABLE);
        service.startDownload(uri("/1.mp3"), false, true, play);
        // Nothing has been broadcast before the helpers run, so the "play" intent can only come
        // after the download.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
        RunService.host();
        assertTrue(new File(service.getPath(uri("/1.mp3"))).exists());
        assertEquals("play",
                shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void htmlMissingAndUnreachableDownloadsSendErrorAndLeaveNoFile() throws Exception {
        int closed;
        // Binding port 0 and then closing the socket yields a port with no listener, which gives a
        // refused connection.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        // The three keys cover a rejected MIME type, an HTTP 404 and a refused connection; each
        // must end in ERROR with a message and leave no file.
        for (String key : new String[] {uri("/page.html"), uri("/missing.mp3"),
                "http://127.0.0.1:" + closed + "/1.mp3"}) {
            heard.clear();
            service.download(key);
            RunService.host();
            assertEquals(key, last("ERROR").getStringExtra(AUDIOCACHE_EXTRA_FILE));
            assertFalse(last("ERROR").getStringExtra(AUDIOCACHE_EXTRA_ERROR_MESSAGE).isEmpty());
            assertEquals(CacheStatus.ERROR, service.getItem(key).status);
            assertFalse(new File(service.getPath(key)).exists());
        }
    }

    @Test
    public void noConnectionStartsNothing() {
        // With no active network, download returns false without going foreground or starting any
        // service.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(service.download(uri("/1.mp3")));
        assertNull(shadowOf(service).getLastForegroundNotification());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void aDownloadForAFileNoLongerCurrentIsRecordedInThatFile() throws Exception {
        // a.cache becomes the current file; switching to b.cache before the helpers run leaves the
        // download belonging to a file that is no longer current.
        service.selectFile("a.cache", false);
        RunService.host();
        service.download(uri("/1.mp3"));
        service.selectFile("b.cache", false);
        heard.clear();
        RunService.host();

        assertEquals(uri("/1.mp3"), last("DOWNLOADED").getStringExtra(AUDIOCACHE_EXTRA_FROM_URI));
        // a.cache is read back from disk to show that the key was recorded there, while the
        // current b.cache map does not have it cached.
        CacheItem saved = AudioCacheLoader.read(context, "a.cache").getItem(uri("/1.mp3"));
        assertTrue(saved.flag);
        assertEquals(CacheStatus.DOWNLOADED, saved.status);
        assertFalse(service.isCached(uri("/1.mp3")));
    }

    @Test
    public void stoppingTheDownloaderCancelsAndRemovesThePartialFile() throws Exception {
        String key = uri("/slow.mp3");
        service.download(key);
        File file = new File(service.getPath(key));
        // The downloader is started by hand so the test holds its controller and can destroy it
        // mid-transfer.
        ServiceController<? extends Service> downloader = RunService.start(
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        // A non-empty file means the first half of /slow.mp3 has arrived and the handler is
        // waiting on release.
        RunService.waitFor(() -> file.length() > 0);

        // destroy sets stopped; counting down release lets the blocked read return, so fetch sees
        // stopped, returns false, and the partial file is deleted.
        downloader.destroy();
        release.countDown();
        RunService.waitFor(() -> service.getItem(key).status == CacheStatus.CANCELLED);
        assertEquals(CacheStatus.CANCELLED, service.getItem(key).status);
        assertFalse(file.exists());
    }
}
