/*
 * Abstract Robolectric base that each audio screen test extends: startScreen creates the real
 * player and cache services, registers their binders so the screen's bind calls reach them, and
 * starts the screen. Commands the screen starts are only recorded, so deliver() pops them and
 * calls the player's onStartCommand, and click() and menu() always deliver after acting.
 * Subclasses pass their screen class and two callbacks into the screen's playlist manager;
 * handOver uses them to replace the list and then broadcasts PLAYLIST_LOADED. Stream tests start a
 * local server whose /7.html answer is set through page and counted in pageRequests, while
 * untaggedTitle and lengthLine give the expected info texts that a subclass may override.
 */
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
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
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
import java.util.function.Consumer;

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
 * The jobs that the audio screens share, each screen started with its player and cache services
 * bound as the app binds them. The player's commands, which the system would
 * deliver, are handed to the live AudioService. Each subclass names its screen, its playlist
 * manager's two entries and what differs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AudioScreenTest<T extends AndromoActivity> {

    /**
     * Prefix of the action, extra and preference names used throughout.
     */
    static final String P = "com.galtenia.rotilaousku.anak.terbaru.";

    Application app;
    AudioService player;
    AudioCacheService cache;
    ActivityController<T> controller;
    T screen;
    private HttpServer server;
    /** The status page that the stream's server answers at /7.html; null answers 404. */
    private String page;
    /**
     * Counts requests for /7.html, so a test can check that the status page is fetched only once.
     */
    private int pageRequests;

    private final Class<T> screenClass;
    /** The screen's playlist manager holds the playlist, as after loading it. */
    private final Consumer<Playlist> setManagerPlaylist;
    /** The screen's playlist manager as the system runs it, with one intent. */
    private final Consumer<Intent> runManager;

    AudioScreenTest(Class<T> screenClass, Consumer<Playlist> setManagerPlaylist, Consumer<Intent> runManager) {
        this.screenClass = screenClass;
        this.setManagerPlaylist = setManagerPlaylist;
        this.runManager = runManager;
    }

    /** The screen's number, as in its playlist id and its broadcasts. */
    String number() {
        // Strips the leading "Audio" from the class name, so a screen class named Audio280350
        // gives "280350"; a name without that prefix would still lose its first five characters.
        return screenClass.getSimpleName().substring("Audio".length());
    }

    @Before
    public void startScreen() {
        app = RuntimeEnvironment.getApplication();
        // Every media source reports 90000 ms with no preparation delay, which is why the total
        // time reads "1:30".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
        player = Robolectric.setupService(AudioService.class);
        cache = Robolectric.setupService(AudioCacheService.class);
        // The binders are registered for these exact intents, so they reach the screen only when
        // it binds with matching ones.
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

    private void bindable(Intent intent, IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
    }

    /**
     * With a bundle the screen is set up as if restored from that saved state; the idle afterwards
     * lets work posted during setup run before the test looks at it.
     */
    ActivityController<T> start(Bundle savedState) {
        ActivityController<T> started = Robolectric.buildActivity(screenClass);
        if (savedState == null) {
            started.setup();
        } else {
            started.setup(savedState);
        }
        idle();
        return started;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        // Advances the main looper's clock and runs the tasks that fall due, which drives timed
        // behaviour such as the blinking time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Hands every command the screen sent to the player, as the system does. */
    void deliver() {
        // Starts of any other service are popped and dropped here, so a test that needs one must
        // read it with nextStarted before anything delivers. Idling after each command lets the
        // player's broadcasts reach the screen before the next is handled.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                player.onStartCommand(intent, 0, 1);
            }
            idle();
        }
    }

    Intent nextStarted(String service) {
        // Starts before the match are consumed and lost; returns null when the queue runs out
        // without one.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(service)) {
                return intent;
            }
        }
        return null;
    }

    void click(int id) {
        screen.findViewById(id).performClick();
        deliver();
    }

    void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        deliver();
    }

    int visibility(int id) {
        return screen.findViewById(id).getVisibility();
    }

    String text(int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /** Long-presses a row and picks an entry of its context menu. */
    void chooseFromRow(int row, int titleRes) {
        // The long press opens the context menu as an AlertDialog whose entries are matched by
        // title text and clicked by position; no matching entry fails the test.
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

    /** Waits for the track info that the screen fetches, then returns its dialog. */
    View trackInfo(int row) throws Exception {
        chooseFromRow(row, R.string.audio_context_menu_track_info);
        // The info is fetched off the main thread, so this waits up to 200 rounds of 50 ms, about
        // ten seconds, idling each time so the result can be shown; if the view never appears the
        // lookup below returns null.
        for (int i = 0; i < 200 && ShadowDialog.getLatestDialog().findViewById(R.id.scrollview) == null; i++) {
            Thread.sleep(50);
            idle();
        }
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }

    /** The playlist manager hands the screen a list, as after loading it. */
    void handOver(String[] files, String[] types) {
        // The titles and descriptions are fixed at two each, so callers pass two files and two
        // types.
        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander("Audio" + number() + "/playlist_765826_688754_" + number(), "Audio");
        setManagerPlaylist.accept(expander.addTracks(files, new String[] {"First", "Second"},
                new String[] {"One", "Two"}, types).build());
        // Tells the screen its manager has a new list; the 100 ms let the screen's delayed work
        // run.
        app.sendBroadcast(new Intent(P + "Audio" + number() + ".PlaylistManager.broadcast.PLAYLIST_LOADED"));
        idleFor(100);
    }

    String startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only this path is served; the stream URL returned below points at the same server, so a
        // screen that reads the stream's status page hits this handler.
        server.createContext("/7.html", exchange -> {
            pageRequests++;
            byte[] body = page == null ? new byte[0] : page.getBytes(StandardCharsets.UTF_8);
            // With no page the answer is 404, and a length of -1 tells the server no body follows;
            // otherwise the length is the UTF-8 byte count of the page.
            exchange.sendResponseHeaders(page == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    String shared() {
        // Pops the next started activity, the share request, and reads its text.
        return shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The screen's own resource of that kind, named after its number. */
    int resource(String kind, String name) {
        // Looks a resource up by name, so kind "array" and name "track_files" give the screen's
        // array named "Audio" + number() + "_track_files"; a missing one yields 0.
        return app.getResources().getIdentifier("Audio" + number() + "_" + name, kind, app.getPackageName());
    }

    int trackCount() {
        return app.getResources().getStringArray(resource("array", "track_files")).length;
    }

    /** A text of the info dialog, or null when the screen hides it. */
    static String shown(View info, int id) {
        // Only GONE counts as hidden; an INVISIBLE view still returns its text.
        return info.findViewById(id).getVisibility() == View.GONE ? null : text(info, id);
    }

    /** The title that the info dialog shows for an item without a title tag. */
    String untaggedTitle(String itemTitle) {
        // By default the dialog shows the item's own title; a subclass overrides this where its
        // screen shows something else.
        return itemTitle;
    }

    /** The length line of the info dialog of a track without a length, where the screen shows one. */
    String lengthLine() {
        // By default no length line is expected, so the assertion expects the view to be GONE.
        return null;
    }

    @Test
    public void listsTheTracksUnderItsTitle() {
        assertEquals(app.getString(resource("string", "activity_title")), screen.getTitle().toString());
        assertEquals(trackCount(), list().getAdapter().getItemCount());
        assertEquals("Track One", text(list().getChildAt(0), R.id.audio_title));
        assertEquals("A voice says track two", text(list().getChildAt(1), R.id.audio_description));
        assertNotNull(screen.findViewById(R.id.contentAdLayout));
        // The player, bound at the start, holds the same list.
        assertEquals(trackCount(), player.getPlaylist().size());
        assertEquals("track_one.wav", player.getPlaylist().getItem(0).uri);
    }

    @Test
    public void playAndPauseWithTheTimeBlinkingWhilePaused() {
        click(R.id.play);
        assertTrue(player.isPlaying());
        assertEquals("Track One", text(R.id.track_title));
        assertEquals(View.GONE, visibility(R.id.play));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals("1:30", text(R.id.time_total));
        // After one and a half seconds of playing, the current time is showing.
        idleFor(1500);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));

        click(R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        // While paused the current time toggles every 500 ms: hidden right away, shown after 500,
        // hidden again after 1000.
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
        idleFor(500);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
        idleFor(500);
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));

        click(R.id.play);
        assertTrue(player.isPlaying());
        assertEquals("Track One", player.getCurrentItem().title);
        idleFor(1500);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
    }

    @Test
    public void stopFromTheMenu() {
        click(R.id.play);
        menu(R.id.stop);
        assertTrue(player.isStopped());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
    }

    @Test
    public void aTappedRowPlaysAndNextAndPreviousMoveThePlayer() {
        list().getChildAt(1).performClick();
        deliver();
        assertTrue(player.isPlaying());
        assertEquals("Track Two", text(R.id.track_title));
        assertEquals(View.GONE, visibility(R.id.play));
        click(R.id.prev);
        assertEquals("Track One", player.getCurrentItem().title);
        click(R.id.next);
        assertEquals("Track Two", player.getCurrentItem().title);
        assertEquals("Track Two", text(R.id.track_title));
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        click(R.id.play);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        // Reported as a user change; 65000 ms must both move the player and read "1:05".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 65000, true);
        idle();
        assertEquals(65000, player.getPosition());
        assertEquals("1:05", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenu() {
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getPlaylist().shuffleMode);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());

        menu(R.id.repeat_mode_all);
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        // Prepared explicitly so that the checked states reflect the modes just chosen.
        screen.onPrepareOptionsMenu(shadowOf(screen).getOptionsMenu());
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.shuffle_mode_off).isChecked());

        // The modes are kept for the next start.
        screen = start(null).get();
        // The new screen starts from the kept ALL_TRACKS, and the button cycles OFF, ONE_TRACK,
        // ALL_TRACKS, so one click gives OFF and two more return to ALL_TRACKS.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, player.getRepeatMode());
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
    }

    @Test
    public void shareFromTheMenuAndFromARow() throws Exception {
        menu(R.id.share);
        // With nothing played yet, the share text falls back to "Audio".
        assertEquals("Listening to Audio", shared());

        click(R.id.play);
        menu(R.id.share);
        assertEquals("Listening to Track One", shared());

        chooseFromRow(1, R.string.audio_context_menu_share);
        assertEquals("Listening to Track Two", shared());

        String url = startServer();
        // Both tracks are the same stream, so the player is streaming once a row is tapped.
        handOver(new String[] {url, url}, new String[] {"stream", "stream"});
        list().getChildAt(0).performClick();
        deliver();
        menu(R.id.share);
        // For a stream the share text is the now-playing text followed by the stream's URL.
        assertEquals("Listening to " + player.getNowPlayingText() + " " + url, shared());
    }

    @Test
    public void trackInfoOfAnAsset() throws Exception {
        View info = trackInfo(0);
        assertEquals(untaggedTitle("Track One"), text(info, R.id.title_text));
        assertEquals("A voice says track one", text(info, R.id.description_text));
        assertNull(shown(info, R.id.artist_text));
        assertEquals(lengthLine(), shown(info, R.id.shoutcast_text));
        // The dialog with id 3 is not left open once the info is shown.
        assertNull(shadowOf(screen).getDialogById(3));
    }

    @Test
    public void trackInfoOfAnAssetPendingAcrossARotationWhileTheListReloads() {
        // Marks the screen's playlist manager as still loading, as during a reload.
        app.getSharedPreferences(P + "Audio" + number() + ".PlaylistManager", Context.MODE_PRIVATE).edit()
                .putString("STATUS", "LOADING").commit();
        Bundle state = new Bundle();
        // Saved state as after a rotation while the info of the first item was being fetched.
        state.putParcelable("GettingTrackInfo", player.getPlaylist().getItem(0));
        controller = Robolectric.buildActivity(screenClass).create(state).start();
        screen = controller.get();
        // Android restores the progress dialog here and prepares it again, before the list is back.
        screen.showDialog(3);
        // The rest of the start runs after that dialog was shown; the screen must drop it and stay
        // open.
        controller.postCreate(state).resume().visible();
        idle();
        assertNull(shadowOf(screen).getDialogById(3));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void trackInfoOfAFileShowsItsTags() throws Exception {
        // Only the first file has an album tag and only the second has artist and year, so each
        // dialog shows just its own tags.
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/Music/first.mp3",
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/Music/second.mp3",
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/Music/second.mp3",
                MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        handOver(new String[] {"/sdcard/Music/first.mp3", "/sdcard/Music/second.mp3"}, new String[] {"file", "file"});
        assertEquals("The Album", shown(trackInfo(0), R.id.album_text));
        ShadowDialog.getLatestDialog().cancel();
        // Removing dialog 2 makes the next trackInfo create, and so prepare, the dialog again with
        // the other row's data.
        screen.removeDialog(2);

        View info = trackInfo(1);
        assertEquals(untaggedTitle("Second"), text(info, R.id.title_text));
        assertEquals("The Band", text(info, R.id.artist_text));
        assertEquals("1999", text(info, R.id.year_text));
        assertNull(shown(info, R.id.album_text));
        assertEquals(lengthLine(), shown(info, R.id.shoutcast_text));
    }

    @Test
    public void trackInfoOfAStreamShowsItsStatus() throws Exception {
        String url = startServer();
        // The page's fields appear in the expected texts: 12 listeners with 9 unique, 40 peak, 100
        // maximum, 128 kbps, and the last field added under the title.
        page = "<html><body>12,1,40,100,9,128,Artist - Song</body></html>";
        handOver(new String[] {url, url}, new String[] {"stream", "stream"});

        View info = trackInfo(0);
        // The screen joins its lines with the platform line separator, so the expected texts are
        // built with the same one.
        String line = System.getProperty("line.separator");
        assertEquals("First" + line + line + "Artist - Song", text(info, R.id.title_text));
        assertEquals(app.getString(R.string.metadata_status_online) + line + "Listeners: 12 (9 unique)" + line
                + "Peak listeners: 40" + line + "Maximum listeners: 100" + line + "Bitrate: 128 kbps",
                text(info, R.id.shoutcast_text));
        assertEquals("One", text(info, R.id.description_text));
        assertNull(shown(info, R.id.artist_text));
    }

    @Test
    public void aStreamWithoutAStatusPageIsNotAskedAgain() throws Exception {
        String url = startServer();
        handOver(new String[] {url, url}, new String[] {"stream", "stream"});

        assertEquals("First", text(trackInfo(0), R.id.title_text));
        ShadowDialog.getLatestDialog().cancel();
        // Robolectric prepares a dialog only when it creates it; Android prepares it at each show.
        screen.removeDialog(2);
        idle();
        assertEquals("Second", text(trackInfo(1), R.id.title_text));
        // The first request got a 404, so the second dialog, for the same stream, does not ask
        // again and the count stays 1.
        assertEquals(1, pageRequests);
    }

    @Test
    public void setAsNotificationAfterTheWriteSettingsAndStorageSteps() {
        String ringtones = SetRingtoneService.class.getName();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Write-settings starts out denied, so the first step sends the user to the system
        // settings screen.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);

        chooseFromRow(1, R.string.audio_context_menu_notification_sound);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(50, settings.requestCode);
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // Allowed on return, the screen moves on to asking for external storage with request code
        // 2.
        shadowOf(screen).receiveResult(settings.intent, 0, null);
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Once storage is granted the screen starts the ringtone service for the chosen row.
        screen.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        Intent set = nextStarted(ringtones);
        // The type codes follow the choice: notification 2, alarm 4 and ringtone 1, the same
        // values as RingtoneManager's TYPE constants.
        assertEquals(2, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("Track Two", ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
        assertEquals("Audio" + number(), set.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));

        // Both permissions are now held, so later choices start the service without the dialog and
        // permission steps.
        chooseFromRow(0, R.string.audio_context_menu_alarm_sound);
        assertEquals(4, nextStarted(ringtones).getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
        chooseFromRow(0, R.string.audio_context_menu_ringtone);
        assertEquals(1, nextStarted(ringtones).getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
    }

    @Test
    public void refreshExpandsAnExpandableList() {
        Bundle state = new Bundle();
        // Saved-state flags that make the screen offer a refresh action and treat its list as
        // expandable.
        state.putBoolean("NeedRefreshAction", true);
        state.putBoolean("PlaylistIsExpandable", true);
        screen = start(state).get();
        handOver(new String[] {"/sdcard/Music/first.mp3", "/sdcard/Music/second.mp3"}, new String[] {"file", "file"});
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        // Cleared so the next lookup finds only the start caused by the refresh.
        shadowOf(app).clearStartedServices();

        shadowOf(screen).clickMenuItem(R.id.refresh);
        Intent expand = nextStarted(screenClass.getName() + "_PlaylistManager");
        assertEquals(P + "Audio" + number() + ".PlaylistManager.action.EXPAND", expand.getAction());
        // The refresh item carries an action view while the expand is running, and loses it once
        // the manager has finished.
        assertNotNull(refresh.getActionView());

        // Runs the playlist manager with the expand intent, as the system would.
        runManager.accept(expand);
        idle();
        assertNull(refresh.getActionView());
        // The list is the one of the screen's track arrays again, and so is the player's.
        assertEquals(trackCount(), list().getAdapter().getItemCount());
        assertEquals("Track One", text(list().getChildAt(0), R.id.audio_title));
        assertEquals("Track One", player.getPlaylist().getItem(0).title);
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() {
        menu(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void upReturnsToTheLauncher() {
        // The home item is handled: the launcher is started and the screen finishes.
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(LauncherActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theCacheMarksFollowTheStoredFiles() throws Exception {
        // This uri is only marked as existing in the cache; no file is stored for it.
        String uri = "https://127.0.0.1:9/episode.mp3";
        cache.setExists(uri, true);
        handOver(new String[] {uri, uri}, new String[] {"remote", "remote"});
        assertTrue(cache.getItem(uri).exists);

        // The screen comes back and finds no stored file.
        controller.stop().start();
        // The check for stored files runs off the main thread, so this polls up to 100 rounds of
        // 50 ms, about five seconds, idling each round.
        for (int i = 0; i < 100 && cache.getItem(uri).exists; i++) {
            Thread.sleep(50);
            idle();
        }
        assertFalse(cache.getItem(uri).exists);
    }
}
