/*
 * Tests the player service on its own: setUp creates it from a START intent and reaches it through
 * the binder's serviceReference, as the screens do. Each test sets a playlist and sends actions
 * through command(), which idles the main looper so the resulting broadcasts are recorded.
 * broadcasts() returns and clears everything recorded, mapping STATE_CHANGED to its state name, so
 * a test can assert the exact sequence sent since the previous call.
 */
package com.galtenia.rotilaousku.anak.terbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String P = "com.galtenia.rotilaousku.anak.terbaru.";

    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void setUp() {
        // Every source reports 5000 ms with no preparation delay, which the duration assertion
        // checks.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        Intent bind = new Intent(P + "audio.action.START").putExtra(P + "extra.PLAYER_TYPE", 0);
        controller = Robolectric.buildService(AudioService.class, bind).create();
        // The screens reach the service through the binder it hands them.
        service = (AudioService) ((ServiceBinder<?>) controller.get().onBind(bind)).serviceReference.get();
    }

    private static Playlist playlist(String... uris) {
        List<AudioItem> items = new ArrayList<>();
        for (String uri : uris) {
            items.add(new AudioItem(uri, "", "", uri.startsWith("/") ? AudioItem.TrackType.FILE : AudioItem.TrackType.STREAM));
        }
        return new Playlist("Audio280350/playlist_test", items);
    }

    private void command(String action, int trackIndex) {
        // A track index of -1 is passed for actions that do not pick a track.
        controller.withIntent(new Intent(action).putExtra(P + "extra.TRACK_INDEX", trackIndex)).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> broadcasts() {
        List<String> sent = new ArrayList<>();
        for (Intent intent : shadowOf((Application) RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            String action = intent.getAction().substring(P.length());
            // The prefix is cut off, so a state change reads as its state, for example "Playing",
            // and other actions as, for example, "broadcast.TRACK_CHANGED".
            sent.add(action.equals("broadcast.STATE_CHANGED") ? intent.getStringExtra(P + "extra.STATE") : action);
        }
        // Cleared so each call sees only what was sent after the previous one.
        shadowOf((Application) RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        return sent;
    }

    @Test
    public void playsPausesAndResumesWithBroadcasts() {
        // The first screen's bundled tracks, from its asset folder.
        Playlist playlist = new Playlist.PlaylistExpander("Audio280350/playlist_765826_688754_350", "")
                .fromResources(RuntimeEnvironment.getApplication(), R.array.Audio280350_track_files,
                        R.array.Audio280350_track_titles, R.array.Audio280350_track_descriptions,
                        R.array.Audio280350_track_types).build();
        service.setPlaylist(playlist);
        command(service.getPlayAction(), 1);
        assertEquals(Arrays.asList("broadcast.TRACK_CHANGED", "Preparing", "broadcast.NOW_PLAYING_TEXT_CHANGED", "Playing"),
                broadcasts());
        assertTrue(service.isPlaying());
        assertEquals(playlist.getItem(1), service.getCurrentItem());
        assertEquals(5000, service.getDuration());

        command(service.getPauseAction(), -1);
        assertEquals(Arrays.asList("Paused"), broadcasts());
        // A seek while paused sends one POSITION_CHANGED and keeps the position.
        service.seekTo(1200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("broadcast.POSITION_CHANGED"), broadcasts());
        assertEquals(1200, service.getPosition());

        // Play for the paused current track resumes it: only "Playing" is sent and the 1200 ms
        // position is kept.
        command(service.getPlayAction(), 1);
        assertEquals(Arrays.asList("Playing"), broadcasts());
        assertEquals(1200, service.getPosition());
    }

    @Test
    public void nextWithRepeatAllWrapsToTheFirstTrack() {
        service.setPlaylist(playlist("/sdcard/a.mp3", "/sdcard/b.mp3"));
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        command(service.getPlayAction(), 1);
        // Drops the first play's broadcasts so only those of the next move are checked.
        broadcasts();
        // From the last track, index 1, next wraps to index 0 under ALL_TRACKS and prepares it as
        // a new track.
        command(service.getNextAction(), -1);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals("/sdcard/a.mp3", service.getCurrentItem().uri);
        assertEquals(Arrays.asList("broadcast.TRACK_CHANGED", "Preparing", "broadcast.NOW_PLAYING_TEXT_CHANGED", "Playing"),
                broadcasts());
    }

    @Test
    public void onlyANetworkSourceIsStreamed() {
        service.setPlaylist(playlist("/sdcard/a.mp3", "http://127.0.0.1/live"));
        command(service.getPlayAction(), 0);
        assertFalse(service.isStreaming());
        command(service.getPlayAction(), 1);
        assertTrue(service.isStreaming());
    }

    @Test
    public void unplayableSourceEndsInError() {
        // The shadow player throws for this source, which leaves the service stopped and sends an
        // error.
        ShadowMediaPlayer.addException(DataSource.toDataSource("/sdcard/gone.mp3"), new FileNotFoundException());
        service.setPlaylist(playlist("/sdcard/gone.mp3"));
        command(service.getPlayAction(), 0);
        assertEquals(Arrays.asList("Stopped", "broadcast.ERROR"), broadcasts());
        assertTrue(service.isStopped());
    }
}
