/*
 * Tests downloads from start to end against a local HTTP server. For .mp3 paths the server sends
 * 30000 bytes generated from the path, and for other paths an HTML page; /missing.mp3 gets a 404.
 * Every body is sent in two halves. For /slow.mp3 the server waits on gate between the halves, so
 * a test can check the notification at the halfway point or switch caches during the download.
 * After each test, stop releases the gate and shuts the server down.
 */
package com.selrolia.ananazelyaso3ad;

import static com.selrolia.ananazelyaso3ad.Host.P;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private final Host host = new Host("AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.DOWNLOADED",
            "AudioCache.broadcast.ERROR", "AudioCache.broadcast.ALREADY_IN_CACHE");
    // Holds the second half of /slow.mp3 back until it is counted down
    private final CountDownLatch gate = new CountDownLatch(1);
    private HttpServer server;
    private AudioCacheService service;

    /**
     * Seeding Random with the path's hash gives the same bytes for the same path on every call, so
     * the server and assertDownloaded agree without storing the body.
     */
    private static byte[] audio(String path) {
        byte[] body = new byte[30000];
        new Random(path.hashCode()).nextBytes(body);
        return body;
    }

    @Before
    public void serve() throws Exception {
        // Port 0 takes any free port, and url() reads back the one that was given.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean mp3 = path.endsWith(".mp3");
            byte[] body = mp3 ? audio(path) : "<html></html>".getBytes();
            exchange.getResponseHeaders().set("Content-Type", mp3 ? "audio/mpeg" : "text/html; charset=utf-8");
            // The 404 for /missing.mp3 still sends the audio body, so only the status code marks
            // it as failed.
            exchange.sendResponseHeaders(path.equals("/missing.mp3") ? 404 : 200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body, 0, body.length / 2);
            out.flush();
            try {
                // Other paths wait zero seconds, which returns at once. /slow.mp3 blocks until the
                // gate opens or ten seconds pass, and stop counts the gate down so no handler is
                // left waiting.
                gate.await(path.equals("/slow.mp3") ? 10 : 0, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            out.write(body, body.length / 2, body.length - body.length / 2);
            exchange.close();
        });
        // A cached pool lets a request that is held at the gate run alongside later requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        service = host.bind(AudioCacheService.class);
    }

    @After
    public void stop() {
        gate.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent download(String url) {
        return new Intent(P + "AudioCache.action.DOWNLOAD").setClass(host.app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", url);
    }

    /**
     * Checks the two broadcasts in order, that the file lies in the cache folder with exactly the
     * served bytes, and that the item is DOWNLOADED and in the cache.
     */
    private void assertDownloaded(String url) throws Exception {
        assertEquals(url, host.await("AudioCache.broadcast.DOWNLOADING").getStringExtra(P + "extra.FROM_URI"));
        assertEquals(url, host.await("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
        File file = new File(service.getItemPath(url));
        assertEquals(service.getCacheDirectory(), file.getParent());
        assertArrayEquals(audio(new java.net.URL(url).getPath()), Files.readAllBytes(file.toPath()));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url).status);
        assertTrue(service.isInCache(url));
    }

    @Test
    public void downloadsEachUrlIntoTheCache() throws Exception {
        host.start(download(url("/a.mp3")));
        assertDownloaded(url("/a.mp3"));

        PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        // With AUTOPLAY set, the intent passed along is expected to be sent once the download
        // ends; that is checked through its action, test.PLAY.
        host.start(download(url("/slow.mp3")).putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", play));
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first half has come
        host.until(() -> shadowOf(manager).getNotification(R.id.audio_download_notification)
                .extras.getInt(Notification.EXTRA_PROGRESS) == 15000);
        // Progress 15000 is half of 30000, the bytes sent before the gate; the maximum is the
        // whole body length.
        Notification shown = shadowOf(manager).getNotification(R.id.audio_download_notification);
        assertEquals(30000, shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(service.getItemFileName(url("/slow.mp3")), shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The service is in the foreground only while the download runs.
        assertFalse(shadowOf(service).isForegroundStopped());
        gate.countDown();
        assertDownloaded(url("/slow.mp3"));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals("test.PLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());

        // A second DOWNLOAD for a url that is already cached answers ALREADY_IN_CACHE and fetches
        // nothing.
        host.start(download(url("/a.mp3")));
        assertEquals(url("/a.mp3"), host.await("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.FROM_URI"));
        // Nothing to fetch: the service is not left in the foreground
        assertFalse(service.downloadOnly(""));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aWebPageOrAnHttpErrorEndsInError() {
        // /page answers with HTML and a 200, and /missing.mp3 with a 404. Each ends with an ERROR
        // broadcast, the item in ERROR status and no file at its path.
        for (String path : new String[] { "/page", "/missing.mp3" }) {
            host.start(download(url(path)));
            host.await("AudioCache.broadcast.ERROR");
            assertEquals(CacheItem.Status.ERROR, service.getItem(url(path)).status);
            assertFalse(new File(service.getItemPath(url(path))).exists());
        }
    }

    @Test
    public void aDownloadForAnOldCacheIsWrittenToItsFile() throws Exception {
        service.switchCache("old", false);
        host.start(download(url("/slow.mp3")));
        host.await("AudioCache.broadcast.DOWNLOADING");
        // The switch happens while the body is held halfway, so the download belongs to the old
        // cache.
        service.switchCache("new", false);
        gate.countDown();

        assertEquals(url("/slow.mp3"), host.await("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
        // The new cache never sees the item; the old cache's file holds it as downloaded and in
        // the cache.
        assertFalse(service.hasItem(url("/slow.mp3")));
        AudioCacheMap old = new AudioCacheMap(10, null);
        try (FileInputStream in = host.app.openFileInput("old")) {
            old.read(in);
        }
        assertEquals(CacheItem.Status.DOWNLOADED, old.getItem(url("/slow.mp3")).status);
        assertTrue(old.isInCache(url("/slow.mp3")));
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
