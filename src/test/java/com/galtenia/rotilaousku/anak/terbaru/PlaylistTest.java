/*
 * Exercises the playlist model without the manager service: parcelling an AudioItem, moving
 * through tracks under the repeat and shuffle modes, and expanding a podcast track into a feed's
 * episodes. The feed test serves FEED from a local HTTP server on a free port, so the expander
 * fetches and parses real XML through the network stack; the server stops in finally so a failed
 * assert leaves no port open.
 */
package com.galtenia.rotilaousku.anak.terbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Two items carry an audio enclosure and one does not; only the two enclosures become tracks.
     */
    private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Show</title>"
            + "<item><title>Episode 1</title><description>First</description>"
            + "<enclosure url=\"http://example.org/1.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Episode 2</title><description>Second</description>"
            + "<enclosure url=\"http://example.org/2.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>No audio</title></item></channel></rss>";

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = new AudioItem("http://example.org/a.mp3", "A", "About A", AudioItem.TrackType.REMOTE);
        item.artist = "Artist";
        item.year = "2001";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinding to the start is needed before the creator can read back what was written.
        parcel.setDataPosition(0);

        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);

        // Artist and year are set after construction, so their checks show the parcel carries
        // those fields as well.
        assertTrue(copy.isSameItem(item));
        assertEquals("About A", copy.description);
        assertEquals("Artist", copy.artist);
        assertEquals("2001", copy.year);
        // A remote track counts as cacheable and shareable but not as an asset.
        assertTrue(copy.isCacheable() && copy.hasShareableUri() && !copy.isAsset());
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Context context = RuntimeEnvironment.getApplication();
        Playlist playlist = new Playlist.PlaylistExpander(context).fromResources(context, R.array.Audio280350_track_files,
                R.array.Audio280350_track_titles, R.array.Audio280350_track_descriptions, R.array.Audio280350_track_types).build();
        assertEquals(3, playlist.size());

        // A manual advance on a fresh playlist lands on the first track, and previous from the
        // first track stays there when nothing repeats.
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());
        playlist.setCurrentIndex(2);
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        // Advancing past the last of three tracks without repeat leaves no current track, shown as
        // -1.
        assertEquals(-1, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        // With ALL_TRACKS the index wraps both ways: 2 advances to 0, and 0 goes back to 2.
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        boolean[] seen = new boolean[3];
        for (int i = 0; i < 3; i++) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            seen[playlist.getCurrentIndex()] = true;
        }
        // Three advances over three shuffled tracks mark all three indexes, so each was visited
        // exactly once.
        assertTrue(seen[0] && seen[1] && seen[2]);
    }

    @Test
    public void expanderReplacesAFeedByItsEpisodes() throws Exception {
        // Port 0 lets the system choose a free port, read back below for the feed URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed.xml", exchange -> {
            byte[] body = FEED.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String feedUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/feed.xml";
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio280350/playlist_test", "Test");
            // The podcast entry is replaced by the feed's two episodes, giving intro, Episode 1,
            // Episode 2.
            Playlist playlist = expander.addTracks(new String[]{"intro.wav", feedUrl}, new String[]{"Intro", "Show"},
                    new String[]{"", ""}, new String[]{"asset", "podcast"}).build();

            assertEquals(3, playlist.size());
            assertTrue(playlist.getItem(0).isAsset());
            assertEquals("Episode 2", playlist.getItem(2).title);
            assertEquals("Second", playlist.getItem(2).description);
            // Episodes are found by their enclosure URL.
            assertEquals(2, playlist.indexOfUri("http://example.org/2.mp3"));
            assertFalse(expander.isRunning());

            Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("Audio280350/playlist_test", "Test");
            cancelled.cancel();
            // An expander cancelled before build returns null instead of a playlist.
            assertNull(cancelled.addTracks(new String[]{feedUrl}, new String[]{"Show"}, new String[]{""},
                    new String[]{"podcast"}).build());
        } finally {
            server.stop(0);
        }
    }
}
