/*
 * Tests the background tasks that fetch track details: MetadataTask reading a stream server's
 * status page over HTTP, and FileTrackInfoTask reading a local file's tags. A local server answers
 * only /7.html, with the page field or a 404, while the stream URL's path is /;stream.mp3, so the
 * task must derive the status page address from the stream URL. Each task runs off the main
 * thread, the test waits on its future, then idles the main looper so the callback fires before
 * the asserts.
 */
package com.galtenia.rotilaousku.anak.terbaru;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    private HttpServer server;
    private String streamUrl;
    /** Served at /7.html; null answers 404. */
    private String page;
    /**
     * Collects what callbacks deliver, in delivery order, so asserts read them by index.
     */
    private final List<Object> results = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page == null ? new byte[0] : page.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer no body follows; 0 would mean a chunked body.
            exchange.sendResponseHeaders(page == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The port is known only after the server starts on a free one.
        streamUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Runs the task on its background thread, then delivers the result on the main looper. */
    private void run(TrackInfoTask task, Object param) throws Exception {
        // Waiting on the future covers the background work; the result is posted to the main
        // looper, so idling delivers it, and the timeout makes a hung request fail.
        task.execute(param).get(10, TimeUnit.SECONDS);
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void statusPageIsParsedIntoItsFigures() throws Exception {
        // The first six comma-separated numbers are current listeners, status, peak, max, unique
        // and bitrate; everything after the sixth comma is the title, so its own comma survives
        // and the entity is decoded.
        page = "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + "12,1,40,100,9,128,Artist - Song, Live &amp; Loud</body></html>";
        // The cast picks the constructor that takes a Listener.
        run(new MetadataTask((MetadataTask.Listener) results::add), streamUrl);

        LoadResult result = (LoadResult) results.get(0);
        assertEquals(12, result.currentListeners);
        assertEquals(1, result.streamStatus);
        assertEquals(40, result.peakListeners);
        assertEquals(100, result.maxListeners);
        assertEquals(9, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Artist - Song, Live & Loud", result.getStreamTitle());
    }

    @Test
    public void failuresComeBackWithTheStreamUrlAndTheirCode() throws Exception {
        MetadataTask.LoadCallback callback = new MetadataTask.LoadCallback() {
            @Override
            public void onLoaded(LoadResult result) {
                results.add(result);
            }

            @Override
            public void onError(String html, int code) {
                results.add(html + " " + code);
            }
        };
        page = "<html><body>Not a status page</body></html>";
        // A page that is not a status page fails with -1, a 404 with -3, and a stopped server with
        // -2, each reported with the stream URL as the first argument.
        run(new MetadataTask(callback), streamUrl);
        page = null;
        run(new MetadataTask(callback), streamUrl);
        server.stop(0);
        run(new MetadataTask(callback), streamUrl);
        // A screen's listener gets the empty result instead.
        run(new MetadataTask((MetadataTask.Listener) results::add), streamUrl);

        assertEquals(streamUrl + " -1", results.get(0));
        assertEquals(streamUrl + " -3", results.get(1));
        assertEquals(streamUrl + " -2", results.get(2));
        // A Listener gets an empty LoadResult instead of an error call.
        assertEquals(LoadResult.empty(), results.get(3));
    }

    @Test
    public void fileTagReaderReturnsTheTags() throws Exception {
        String path = "/sdcard/Music/song.mp3";
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        // Duration is given as a string of milliseconds, 185000 for three minutes five seconds.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "185000");

        run(new FileTrackInfoTask((TrackInfoCallback) results::add), path);
        // This Listener receives four strings in the order title, album, artist, year.
        run(new FileTrackInfoTask((TrackInfoTask.Listener) (title, album, artist, year) ->
                results.add(title + "/" + album + "/" + artist + "/" + year)), path);

        TrackInfo info = (TrackInfo) results.get(0);
        assertEquals("Song", info.getTitle());
        assertEquals("Artist", info.artist);
        assertEquals("Album", info.album);
        assertEquals("1999", info.year);
        // No text tag was given, so the text comes back empty.
        assertEquals("", info.getText());
        assertEquals(185000, info.getTotalMilliseconds());
        assertEquals("Song/Album/Artist/1999", results.get(1));
    }
}
