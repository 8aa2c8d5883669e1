/*
 * Tests the audio cache service under Robolectric against a local HTTP server that answers every
 * path with the same five bytes, typed as audio unless the path ends in .html. Robolectric only
 * records the services a service starts, so each test sends an action intent, runs the recorded
 * helper service (downloader, saver or loader) by hand, and then polls the main looper until the
 * expected broadcast appears. Requests to paths starting with /slow block on a shared future until
 * the test or tearDown completes it, which holds a download in the queued state.
 */
package com.galtenia.rotilaousku.anak.terbaru;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.galtenia.rotilaousku.anak.terbaru.CacheItem.CacheState;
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
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String PACKAGE = "com.galtenia.rotilaousku.anak.terbaru.";
    /**
     * The whole body the server sends for every request, so a cached file can be compared with it
     * byte for byte.
     */
    private static final byte[] AUDIO = {1, 2, 3, 4, 5};

    /**
     * Completed by the cancel test or by tearDown; until then a /slow request waits in join on the
     * server's thread.
     */
    private final CompletableFuture<Void> release = new CompletableFuture<>();
    private HttpServer server;
    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which url() reads back; a backlog of 0 leaves
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            final boolean html = exchange.getRequestURI().getPath().endsWith(".html");
            if (exchange.getRequestURI().getPath().startsWith("/slow")) {
                // Blocks this exchange until release completes, so the download cannot finish
                // before the test allows it.
                release.join();
            }
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            // The declared length is always AUDIO.length, 5, matching the bytes written below.
            exchange.sendResponseHeaders(200, AUDIO.length);
            exchange.getResponseBody().write(AUDIO);
            exchange.close();
        });
        server.start();
        app = RuntimeEnvironment.getApplication();
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        // Completed before stopping so that no handler is left blocked in join after the test
        // ends.
        release.complete(null);
        server.stop(0);
    }

    private String url(final String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Action and extra names are PACKAGE plus fixed suffixes, so "DOWNLOAD" becomes PACKAGE +
     * "AudioCache.action.DOWNLOAD"; the filename is always test_cache.dat, the same name
     * theCacheMapSurvivesASaveAndALoad later loads. A null uri is passed through as a null extra.
     */
    private void command(final String action, final String uri) {
        controller.withIntent(new Intent(PACKAGE + "AudioCache.action." + action)
                .putExtra(PACKAGE + "extra.FROM_URI", uri)
                .putExtra(PACKAGE + "extra.FILENAME", "test_cache.dat")).startCommand(0, 1);
    }

    /** Runs the service that the code under test started last. */
    private <T extends Service> ServiceController<T> runStarted(final Class<T> type) {
        // getNextStartedService pops the oldest recorded start, so calls must follow the order in
        // which the service started them.
        final Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    /**
     * Broadcasts are recorded for the whole test, so this returns the first match even if it was
     * sent long before, or null when none was sent.
     */
    private Intent sent(final String action) {
        for (final Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getAction().equals(PACKAGE + action)) {
                return intent;
            }
        }
        return null;
    }

    /**
     * At most 1000 rounds of 10 ms, about ten seconds; each round first runs pending main-looper
     * tasks so work posted back from other threads is delivered before the condition is checked.
     */
    private void await(final BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    @Test
    public void downloadLandsInTheCacheIsFoundThereAndDeleteRemovesIt() throws Exception {
        final String uri = url("/track.mp3");
        command("DOWNLOAD", uri);
        runStarted(FileDownloader.class);
        await(() -> sent("AudioCache.broadcast.DOWNLOADED") != null);
        final File file = new File(service.getFilePath(uri));
        assertEquals(CacheState.DOWNLOADED, service.getStatus(uri));
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));

        // A second DOWNLOAD of a stored uri answers from the cache: status READY, an
        // ALREADY_IN_CACHE broadcast and no new downloader start.
        command("DOWNLOAD", uri);
        assertEquals(CacheState.READY, service.getStatus(uri));
        assertTrue(sent("AudioCache.broadcast.ALREADY_IN_CACHE") != null);
        assertNull(shadowOf(app).getNextStartedService());

        command("DELETE", uri);
        await(() -> sent("AudioCache.broadcast.DELETED") != null);
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
    }

    @Test
    public void aDeleteThatEndsAfterTheServiceStopsIsStillReported() throws Exception {
        final String uri = "http://example.org/b.mp3";
        final File file = new File(app.getCacheDir(), "b.mp3");
        Files.write(file.toPath(), AUDIO);
        service.setPath(uri, file.getPath());
        service.setExists(uri, true);
        assertTrue(service.deleteAudio(uri));
        // The service is destroyed right after the delete is requested; the DELETED broadcast must
        // still arrive afterwards.
        controller.destroy();
        await(() -> sent("AudioCache.broadcast.DELETED") != null);
        assertFalse(file.exists());
    }

    @Test
    public void anHtmlAnswerIsRefused() throws Exception {
        final String uri = url("/error.html");
        command("DOWNLOAD", uri);
        runStarted(FileDownloader.class);
        await(() -> sent("AudioCache.broadcast.ERROR") != null);
        assertEquals(CacheState.ERROR, service.getStatus(uri));
        // The error text carries the content type the server sent for the .html path.
        assertTrue(sent("AudioCache.broadcast.ERROR").getStringExtra(PACKAGE + "extra.ERROR_MESSAGE").contains("text/html"));
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void cancelStopsAQueuedDownload() throws Exception {
        final String uri = url("/slow.mp3");
        command("DOWNLOAD", uri);
        // Kept so that the cancel request can be handed to this same downloader instance.
        final ServiceController<FileDownloader> downloader = runStarted(FileDownloader.class);
        assertEquals(CacheState.QUEUED, service.getStatus(uri));
        service.cancelDownload(uri);
        // cancelDownload records a start of the downloader; this delivers it to the running
        // instance as start id 2.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // Released only after the cancel was delivered, so the blocked request returns into a
        // download that is already cancelled.
        release.complete(null);
        await(() -> service.getStatus(uri) == CacheState.CANCELLED);
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void theCacheMapSurvivesASaveAndALoad() throws Exception {
        // Progress 1234 and PAUSED are distinct values that the reloaded service must reproduce.
        service.setProgressStatus("http://example.org/a.mp3", 1234, CacheState.PAUSED);
        command("SAVE_CACHE", null);
        runStarted(AudioCacheSaver.class);
        await(() -> sent("AudioCache.broadcast.SAVED") != null);

        // A fresh service instance, so its state can only come from the file the saver wrote.
        final AudioCacheService loaded = Robolectric.buildService(AudioCacheService.class).create().get();
        loaded.requestCache("test_cache.dat");
        runStarted(AudioCacheLoader.class);
        await(() -> sent("AudioCache.broadcast.LOADED") != null);
        assertEquals(CacheState.PAUSED, loaded.getStatus("http://example.org/a.mp3"));
        assertEquals(1234, loaded.getItem("http://example.org/a.mp3").progress);
    }
}
