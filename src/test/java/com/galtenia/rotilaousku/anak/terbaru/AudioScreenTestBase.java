package com.galtenia.rotilaousku.anak.terbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs of an audio screen, each through the screen as the app starts it: the player and the
 * cache service bound, the commands that the screen starts handed to the player, the broadcasts
 * delivered. Audio280930Test and Audio280933Test name the screen.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AudioScreenTestBase {

    static final String P = "com.galtenia.rotilaousku.anak.terbaru.";

    Application app;
    AudioService player;
    AudioCacheService cache;
    ActivityController<? extends AndromoActivity> controller;
    AndromoActivity screen;
    private HttpServer server;
    private String statusPage;
    private final AtomicInteger statusRequests = new AtomicInteger();

    /** The screen's name, such as "Audio280930". */
    abstract String name();

    abstract Class<? extends AndromoActivity> screenClass();

    /** The screen's playlist manager holds the playlist, as after loading it. */
    abstract void setManagerPlaylist(Playlist playlist);

    /** The screen's playlist manager handles the request on its worker thread. */
    abstract void runManager(Intent request);

    @Before
    public void startScreen() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The info tasks and the cache check finish within the call that starts them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        player = Robolectric.setupService(AudioService.class);
        cache = Robolectric.setupService(AudioCacheService.class);
        bind(new Intent(P + "audio.action.START", null, app, AudioService.class), player);
        bind(new Intent(app, AudioCacheService.class), cache);

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            statusRequests.incrementAndGet();
            byte[] body = statusPage == null ? new byte[0] : statusPage.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(statusPage == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();

        controller = Robolectric.buildActivity(screenClass()).setup();
        screen = controller.get();
        idle();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void bind(Intent intent, Service service) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the player the commands that the screen started; returns every service started. */
    List<Intent> deliver() {
        List<Intent> started = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(intent);
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                player.onStartCommand(intent, 0, 1);
                idle();
            }
        }
        return started;
    }

    void click(int id) {
        screen.findViewById(id).performClick();
        deliver();
    }

    void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        deliver();
    }

    View row(int index) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        return list.getChildAt(index);
    }

    /** Long-presses a row and picks the entry of its context menu that reads text. */
    void rowMenu(int index, int text) {
        row(index).performLongClick();
        idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter entries = menu.getListView().getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            if (((MenuItem) entries.getItem(i)).getTitle().toString().equals(screen.getString(text))) {
                shadowOf(menu.getListView()).performItemClick(i);
            }
        }
        idle();
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** A text of the dialog shown last, or null when it is hidden. */
    static String dialogText(int id) {
        TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Whether the "getting track info" dialog (id 3) is still the screen's. */
    boolean progressOpen() {
        return shadowOf(screen).getDialogById(3) != null;
    }

    String streamUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    /** Shows a playlist of the given items, delivered by the screen's manager as a load would. */
    void showPlaylist(AudioItem... items) {
        setManagerPlaylist(new Playlist(name() + "/test", Arrays.asList(items)));
        screen.sendBroadcast(new Intent(P + name() + ".PlaylistManager.broadcast.PLAYLIST_LOADED"));
        idle();
    }

    String sharedText() {
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void listsTheTracksOfItsArrays() {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals("Track One", ((TextView) row(0).findViewById(R.id.audio_title)).getText().toString());
        assertEquals("A voice says track two", ((TextView) row(1).findViewById(R.id.audio_description)).getText().toString());
        // The player, bound at the start, holds the same list.
        assertEquals(list.getAdapter().getItemCount(), player.getPlaylist().size());
        assertEquals("track_one.wav", player.getPlaylist().getItem(0).uri);
    }

    @Test
    public void tappedRowPlaysAndTheButtonsAndMenuPauseResumeAndStop() {
        row(1).performClick();
        deliver();
        assertTrue(player.isPlaying());
        assertEquals("track_two.wav", player.getCurrentItem().uri);
        assertEquals("Track Two", text(R.id.track_title));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        click(R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        click(R.id.play);
        assertTrue(player.isPlaying());
        assertEquals("track_two.wav", player.getCurrentItem().uri);

        menu(R.id.stop);
        assertTrue(player.isStopped());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void previousAndNextMoveThePlayerThroughTheList() {
        row(1).performClick();
        deliver();
        click(R.id.prev);
        assertEquals("track_one.wav", player.getCurrentItem().uri);
        click(R.id.next);
        assertEquals("track_two.wav", player.getCurrentItem().uri);
    }

    @Test
    public void seekBarSeeksAndTheTimeBlinksWhilePaused() {
        row(0).performClick();
        deliver();
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        assertEquals("0:05", text(R.id.time_total));
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2500, true);
        idle();
        assertEquals(2500, player.getPosition());
        assertEquals("0:02", text(R.id.time_current));

        click(R.id.pause);
        View time = screen.findViewById(R.id.time_current);
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());

        click(R.id.play);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenu() {
        SharedPreferences modes = screen.getSharedPreferences(P + "AudioActivity", 0);
        click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getPlaylist().shuffleMode);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());

        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());

        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", modes.getString("PLAYLIST_MODE", null));
        menu(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, player.getRepeatMode());
        assertEquals("OFF", modes.getString("REPEAT_MODE", null));
    }

    @Test
    public void sharesTheRowsTrackAndWhatIsPlaying() {
        rowMenu(0, R.string.audio_context_menu_share);
        assertEquals("Listening to Track One", sharedText());

        menu(R.id.share);
        assertEquals("Listening to " + screen.getString(R.string.app_name), sharedText());

        showPlaylist(new AudioItem(streamUrl(), "Radio", "A talk station", AudioItem.TrackType.STREAM));
        row(0).performClick();
        deliver();
        menu(R.id.share);
        assertEquals("Listening to " + player.getNowPlayingText() + " " + streamUrl(), sharedText());
    }

    @Test
    public void trackInfoOfAStreamShowsItsStatusPage() {
        statusPage = "<html><body>12,1,40,100,9,128,Some Song</body></html>";
        showPlaylist(new AudioItem(streamUrl(), "Radio", "A talk station", AudioItem.TrackType.STREAM));
        rowMenu(0, R.string.audio_context_menu_track_info);

        assertEquals("Radio\n\nSome Song", dialogText(R.id.title_text));
        assertTrue(dialogText(R.id.shoutcast_text).contains("Bitrate: 128 kbps"));
        assertEquals("A talk station", dialogText(R.id.description_text));
        assertNull(dialogText(R.id.artist_text));
    }

    @Test
    public void aStreamWithoutAStatusPageIsNotAskedAgain() {
        showPlaylist(new AudioItem(streamUrl(), "Radio", "A talk station", AudioItem.TrackType.STREAM));
        rowMenu(0, R.string.audio_context_menu_track_info);
        assertEquals("Radio", dialogText(R.id.title_text));
        ShadowDialog.getLatestDialog().dismiss();

        rowMenu(0, R.string.audio_context_menu_track_info);
        assertEquals("Radio", dialogText(R.id.title_text));
        assertEquals(1, statusRequests.get());
    }

    @Test
    public void trackInfoOfAnAssetClosesTheProgressAndShowsTheTrack() {
        rowMenu(0, R.string.audio_context_menu_track_info);
        assertEquals("A voice says track one", dialogText(R.id.description_text));
        assertFalse(progressOpen());
    }

    @Test
    public void trackInfoOfAFileShowsItsTags() {
        String path = "/sdcard/Music/song.mp3";
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        showPlaylist(new AudioItem(path, "Song", "A file", AudioItem.TrackType.FILE));
        rowMenu(0, R.string.audio_context_menu_track_info);

        assertEquals("Artist", dialogText(R.id.artist_text));
        assertEquals("Album", dialogText(R.id.album_text));
        assertEquals("1999", dialogText(R.id.year_text));
        assertNull(dialogText(R.id.shoutcast_text));
    }

    @Test
    public void setsATrackAsAlarmAfterTheWriteSettingsAndStoragePermissions() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        rowMenu(1, R.string.audio_context_menu_alarm_sound);

        // Write-settings access is asked for first, on the system's screen.
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);

        // Then the storage permission.
        String storage = "android.permission.WRITE_EXTERNAL_STORAGE";
        assertEquals(storage, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(storage);
        screen.onRequestPermissionsResult(3, new String[] {storage}, new int[] {PackageManager.PERMISSION_GRANTED});

        List<Intent> started = deliver();
        Intent set = started.get(started.size() - 1);
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(4, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("track_two.wav", ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).uri);
        assertEquals(name(), set.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
    }

    @Test
    public void refreshRebuildsTheListThroughItsManager() {
        showPlaylist(new AudioItem("/sdcard/Music/a.mp3", "A", "", AudioItem.TrackType.FILE));
        shadowOf(screen).clickMenuItem(R.id.refresh);
        for (Intent request : deliver()) {
            if (request.getAction() != null && request.getAction().endsWith(".PlaylistManager.action.EXPAND")) {
                runManager(request);
            }
        }
        idle();
        // The list is the one of the screen's track arrays again, and so is the player's.
        assertEquals("Track One", ((TextView) row(0).findViewById(R.id.audio_title)).getText().toString());
        assertEquals("track_one.wav", player.getPlaylist().getItem(0).uri);
    }

    @Test
    public void goToCurrentTrackSaysThatNoneIsPlaying() {
        menu(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void upGoesToTheParentScreen() {
        menu(android.R.id.home);
        assertEquals(screen.getParentClassNamesArray()[0], shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void cacheMarksAreCheckedWhenTheCacheServiceConnects() {
        cache.setPath("track_one.wav", "/sdcard/gone/track_one.wav");
        cache.setExists("track_one.wav", true);
        controller.pause().stop().restart().resume();
        idle();
        // The stored file is gone, so the entry no longer counts as cached.
        assertFalse(cache.getItem("track_one.wav").exists);
    }
}
