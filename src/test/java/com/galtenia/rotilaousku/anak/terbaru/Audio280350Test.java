package com.galtenia.rotilaousku.anak.terbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * The first audio screen, started with its player and cache services bound as the app binds them.
 * The player's commands, which the system would deliver, are handed to the live AudioService.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio280350Test {

    private static final String P = "com.galtenia.rotilaousku.anak.terbaru.";

    private Application app;
    private AudioService player;
    private AudioCacheService cache;
    private ActivityController<Audio280350> controller;
    private Audio280350 screen;
    private HttpServer server;
    /** The status page that the stream's server answers at /7.html; null answers 404. */
    private String page;
    private int pageRequests;

    @Before
    public void startScreen() {
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
        player = Robolectric.setupService(AudioService.class);
        cache = Robolectric.setupService(AudioCacheService.class);
        bindable(new Intent(P + "audio.action.START", null, app, AudioService.class), player.onBind(null));
        bindable(new Intent(app, AudioCacheService.class), cache.onBind(null));
        controller = start(null);
        screen = controller.get();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    private void bindable(Intent intent, android.os.IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
    }

    private ActivityController<Audio280350> start(Bundle savedState) {
        ActivityController<Audio280350> controller = Robolectric.buildActivity(Audio280350.class);
        if (savedState == null) {
            controller.setup();
        } else {
            controller.setup(savedState);
        }
        idle();
        return controller;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands every command the screen sent to the player, as the system does. */
    private void deliver() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                player.onStartCommand(intent, 0, 1);
            }
            idle();
        }
    }

    private Intent nextStarted(Class<?> service) {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(service.getName())) {
                return intent;
            }
        }
        return null;
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        deliver();
    }

    private int visibility(int id) {
        return screen.findViewById(id).getVisibility();
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /** Long-presses a row and picks an entry of its context menu. */
    private void chooseFromRow(int row, int titleRes) {
        list().getChildAt(row).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView entries = menu.getListView();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            if (((MenuItem) entries.getAdapter().getItem(i)).getTitle().equals(app.getString(titleRes))) {
                shadowOf(menu).clickOnItem(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no entry " + app.getString(titleRes));
    }

    /** Waits for the track info task that the screen started, then shows its dialog. */
    private View trackInfo(int row) throws Exception {
        chooseFromRow(row, R.string.audio_context_menu_track_info);
        if (screen.trackInfoTask != null) {
            screen.trackInfoTask.get(10, TimeUnit.SECONDS);
        }
        idle();
        idle();
        assertTrue(screen.showingTrackInfo);
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }

    /** The playlist manager hands the screen a list, as after loading it. */
    private void handOver(String[] files, String[] types) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio280350/playlist_765826_688754_280350", "Audio");
        String[] titles = {"First", "Second"};
        Audio280350_PlaylistManager.setCurrentPlaylist(
                expander.addTracks(files, titles, new String[] {"One", "Two"}, types).build());
        app.sendBroadcast(new Intent(P + "Audio280350.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private String startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            pageRequests++;
            byte[] body = page == null ? new byte[0] : page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(page == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    private String shared() {
        return shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void listsTheTracksUnderItsTitle() {
        assertEquals(app.getString(R.string.Audio280350_activity_title), screen.getTitle().toString());
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals("Track One", text(list().getChildAt(0), R.id.audio_title));
        assertEquals("A voice says track two", text(list().getChildAt(1), R.id.audio_description));
        assertNotNull(screen.findViewById(R.id.contentAdLayout));
        // The controls take the toolbar's colour.
        assertEquals(0xFF1565C0, ((ColorDrawable) screen.findViewById(R.id.music_controls).getBackground()).getColor());
    }

    @Test
    public void playAndPauseWithTheTimeBlinkingWhilePaused() {
        click(R.id.play);
        assertTrue(player.isPlaying());
        assertEquals("Track One", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.GONE, visibility(R.id.play));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals("1:30", text(screen.getWindow().getDecorView(), R.id.time_total));

        click(R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));

        click(R.id.play);
        assertTrue(player.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
    }

    @Test
    public void stopFromTheMenu() {
        click(R.id.play);
        shadowOf(screen).clickMenuItem(R.id.stop);
        deliver();
        assertTrue(player.isStopped());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals("0:00", text(screen.getWindow().getDecorView(), R.id.time_current));
    }

    @Test
    public void nextAndPreviousMoveThePlayer() {
        click(R.id.play);
        click(R.id.next);
        assertEquals("Track Two", player.getCurrentItem().title);
        assertEquals("Track Two", text(screen.getWindow().getDecorView(), R.id.track_title));
        click(R.id.prev);
        assertEquals("Track One", player.getCurrentItem().title);
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        click(R.id.play);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 65000, true);
        idle();
        assertEquals(65000, player.getPosition());
        assertEquals("1:05", text(screen.getWindow().getDecorView(), R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenu() {
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        screen.onPrepareOptionsMenu(shadowOf(screen).getOptionsMenu());
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.shuffle_mode_off).isChecked());

        // The modes are kept for the next start.
        screen = start(null).get();
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, player.getRepeatMode());
    }

    @Test
    public void shareFromTheMenuAndFromARow() {
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Audio", shared());

        click(R.id.play);
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Track One", shared());

        chooseFromRow(1, R.string.audio_context_menu_share);
        assertEquals("Listening to Track Two", shared());
    }

    @Test
    public void trackInfoOfAnAsset() throws Exception {
        View info = trackInfo(0);
        assertEquals("Track One", text(info, R.id.title_text));
        assertEquals("A voice says track one", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoOfAFileShowsItsTags() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/Music/second.mp3",
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        handOver(new String[] {"/sdcard/Music/first.mp3", "/sdcard/Music/second.mp3"}, new String[] {"file", "file"});

        View info = trackInfo(1);
        assertEquals("Second", text(info, R.id.title_text));
        assertEquals("The Band", text(info, R.id.artist_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
    }

    @Test
    public void trackInfoOfAStreamShowsItsStatus() throws Exception {
        String url = startServer();
        page = "<html><body>12,1,40,100,9,128,Artist - Song</body></html>";
        handOver(new String[] {url, url}, new String[] {"stream", "stream"});

        View info = trackInfo(0);
        String line = System.getProperty("line.separator");
        assertEquals("First" + line + line + "Artist - Song", text(info, R.id.title_text));
        assertEquals(app.getString(R.string.metadata_status_online) + line + "Listeners: 12 (9 unique)" + line
                + "Peak listeners: 40" + line + "Maximum listeners: 100" + line + "Bitrate: 128 kbps",
                text(info, R.id.shoutcast_text));
    }

    @Test
    public void aStreamWithoutAStatusPageIsNotAskedAgain() throws Exception {
        String url = startServer();
        handOver(new String[] {url, url}, new String[] {"stream", "stream"});

        assertEquals("First", text(trackInfo(0), R.id.title_text));
        ShadowDialog.getLatestDialog().cancel();
        // Robolectric prepares a dialog only when it creates it, so the texts are read here.
        trackInfo(1);
        assertEquals("Second", screen.trackInfoTitle);
        assertEquals(1, pageRequests);
    }

    @Test
    public void setAsNotificationAfterTheWriteSettingsAndStorageSteps() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);

        chooseFromRow(1, R.string.audio_context_menu_notification_sound);
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((android.support.v7.app.AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(50, settings.requestCode);

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, 0, null);
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        Intent set = nextStarted(SetRingtoneService.class);
        assertEquals(2, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("Track Two", ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);

        // The permission codes for the ringtone and the alarm are RingtoneManager's types 1 and 4.
        chooseFromRow(0, R.string.audio_context_menu_alarm_sound);
        assertEquals(4, nextStarted(SetRingtoneService.class).getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
        chooseFromRow(0, R.string.audio_context_menu_ringtone);
        assertEquals(1, nextStarted(SetRingtoneService.class).getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
    }

    @Test
    public void aLiveStreamIsNotSetAsASound() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        handOver(new String[] {"http://127.0.0.1:9/a", "http://127.0.0.1:9/b"}, new String[] {"stream", "stream"});

        chooseFromRow(0, R.string.audio_context_menu_alarm_sound);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(SetRingtoneService.class));
    }

    @Test
    public void refreshExpandsAnExpandableList() {
        Bundle state = new Bundle();
        state.putBoolean("NeedRefreshAction", true);
        state.putBoolean("PlaylistIsExpandable", true);
        screen = start(state).get();
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(app).clearStartedServices();

        shadowOf(screen).clickMenuItem(R.id.refresh);
        Intent expand = nextStarted(Audio280350_PlaylistManager.class);
        assertEquals(P + "Audio280350.PlaylistManager.action.EXPAND", expand.getAction());
        assertNotNull(refresh.getActionView());

        Audio280350_PlaylistManager manager = Robolectric.setupService(Audio280350_PlaylistManager.class);
        manager.onHandleIntent(expand);
        idle();
        assertNull(refresh.getActionView());
        assertEquals(3, list().getAdapter().getItemCount());
    }

    @Test
    public void eachStartIsAPageViewAndThePreferencesOpenFromTheMenu() {
        com.flurry.android.a.a(app, new AppLaunchListener());
        com.flurry.android.a.events.clear();
        controller.stop().start();
        com.flurry.android.a.b();
        assertEquals("page_view", com.flurry.android.a.events.get(0).getKey());
        assertEquals("Audio", com.flurry.android.a.events.get(0).getValue().get("activity_type"));

        shadowOf(screen).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() {
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void upReturnsToTheLauncher() {
        assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(LauncherActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theCacheMarksFollowTheStoredFiles() throws Exception {
        String uri = "https://127.0.0.1:9/episode.mp3";
        cache.setExists(uri, true);
        handOver(new String[] {uri, uri}, new String[] {"remote", "remote"});
        assertTrue(cache.getItem(uri).exists);

        // The screen comes back and finds no stored file.
        controller.stop().start();
        for (int i = 0; i < 100 && cache.getItem(uri).exists; i++) {
            Thread.sleep(50);
            idle();
        }
        assertFalse(cache.getItem(uri).exists);
    }
}
