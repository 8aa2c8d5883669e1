/*
 * Runs the same playlist scenarios against nine generated manager services, one per screen number,
 * loading each class by name and calling its methods by reflection. Intents go straight to
 * onHandleIntent on the test thread, and the broadcasts each one sends are read back from the
 * application's shadow. The current playlist and status live in static methods of the manager
 * class, so setUp clears the playlist before every test. The scenarios cover expand and save,
 * load, a stale, missing or unreadable file, and cancellation before a load or an expand.
 */
package com.galtenia.rotilaousku.anak.terbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Each of the nine managers, handed its intents as its worker thread would be. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Ends with a dot so class and action names can be appended directly.
     */
    private static final String PACKAGE = "com.galtenia.rotilaousku.anak.terbaru.";
    private static final String EXTRA = PACKAGE + "PlaylistManager.extra.";
    /**
     * Every intent names the same file, so a save and the following load meet in one file of the
     * app's files directory.
     */
    private static final String FILE = "test_playlist.json";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        // Each value is joined into Audio280<n>_PlaylistManager, so a manager runs here only when
        // its number is listed.
        return Arrays.asList(new Object[][]{{"350"}, {"357"}, {"361"}, {"371"}, {"406"}, {"411"}, {"457"}, {"930"}, {"933"}});
    }

    private final String screen;
    private Class<?> managerClass;
    private IntentService manager;
    private Application app;

    public PlaylistManagerTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        managerClass = Class.forName(PACKAGE + "Audio280" + screen + "_PlaylistManager");
        // create() runs onCreate, attaching the service to the application before any intent is
        // handled.
        manager = (IntentService) Robolectric.buildService((Class<IntentService>) managerClass).create().get();
        app = RuntimeEnvironment.getApplication();
        // The cast makes null the single argument instead of the varargs array itself.
        call("setCurrentPlaylist", new Class<?>[]{Playlist.class}, (Object) null);
    }

    private Object call(String name, Class<?>[] types, Object... args) throws Exception {
        Method method = managerClass.getDeclaredMethod(name, types);
        method.setAccessible(true);
        // Methods whose names start with on run on the service instance; the rest get a null
        // receiver, which works only because they are static.
        return method.invoke(method.getName().startsWith("on") ? manager : null, args);
    }

    private Intent intent(String action) {
        // For screen 350 and LOAD this builds
        // com.galtenia.rotilaousku.anak.terbaru.Audio280350.PlaylistManager.action.LOAD.
        return new Intent(PACKAGE + "Audio280" + screen + ".PlaylistManager.action." + action)
                .putExtra(EXTRA + "FILENAME", FILE);
    }

    /** Runs one intent and returns the broadcasts it sent. */
    private List<Intent> handle(Intent intent) throws Exception {
        // Clearing first leaves only this intent's broadcasts, so index 0 is always the first one
        // it sent.
        shadowOf(app).clearBroadcastIntents();
        call("onHandleIntent", new Class<?>[]{Intent.class}, intent);
        return shadowOf(app).getBroadcastIntents();
    }

    private PlaylistStatus status() throws Exception {
        // getStatus takes a ContextWrapper, and the service itself is passed as that context.
        return (PlaylistStatus) call("getStatus", new Class<?>[]{ContextWrapper.class}, manager);
    }

    private String action(Intent broadcast) {
        // Keeps what follows the last dot, so an action ending in .PLAYLIST_SAVED yields
        // PLAYLIST_SAVED.
        return broadcast.getAction().substring(broadcast.getAction().lastIndexOf('.') + 1);
    }

    /** Sets the seed playlist and returns an EXPAND request for the sample tracks. */
    private Intent expandIntent() throws Exception {
        // Every screen's manager expands the same seed id and the Audio280350 sample arrays, so
        // the asserted values are shared by all nine.
        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander("Audio280350/playlist_test", "Seed");
        call("setCurrentPlaylist", new Class<?>[]{Playlist.class}, seed.build());
        // SAVE_AFTER_EXPANDING asks for the save within this one intent, which is why two
        // broadcasts follow.
        return intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio280350_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio280350_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio280350_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio280350_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private void expandAndSave() throws Exception {
        List<Intent> sent = handle(expandIntent());
        // The expanded broadcast must come before the saved one, and nothing else may be sent.
        assertEquals("PLAYLIST_EXPANDED", action(sent.get(0)));
        assertEquals("Audio280350/playlist_test", sent.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("PLAYLIST_SAVED", action(sent.get(1)));
        assertEquals(2, sent.size());
        assertEquals(PlaylistStatus.SAVED, status());
    }

    @Test
    public void expandsSavesAndLoadsThePlaylist() throws Exception {
        expandAndSave();
        // Dropping the in-memory playlist forces the load to read the saved file.
        call("setCurrentPlaylist", new Class<?>[]{Playlist.class}, (Object) null);

        List<Intent> sent = handle(intent("LOAD"));

        assertEquals("PLAYLIST_LOADED", action(sent.get(0)));
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist loaded = (Playlist) call("getCurrentPlaylist", new Class<?>[0]);
        // The three tracks come from the sample arrays; name and folder come from the seed, the
        // folder being the id's part before the slash.
        assertEquals(3, loaded.size());
        assertEquals("Seed", loaded.name);
        assertEquals("Audio280350", loaded.folder);
        assertEquals("track_two.wav", loaded.getItem(1).uri);
    }

    @Test
    public void reportsStaleMissingAndUnreadableFiles() throws Exception {
        expandAndSave();
        File file = app.getFileStreamPath(FILE);
        // Two days in milliseconds, 2 × 86400000, puts the file past the age the manager accepts
        // as fresh.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 86400000L));

        List<Intent> sent = handle(intent("LOAD"));
        assertEquals("PLAYLIST_NOT_LOADED", action(sent.get(0)));
        assertEquals("STALE", sent.get(0).getStringExtra(EXTRA + "STATUS"));

        // With the file gone the same load reports NOT_FOUND instead of STALE.
        assertTrue(file.delete());
        sent = handle(intent("LOAD"));
        assertEquals("PLAYLIST_NOT_LOADED", action(sent.get(0)));
        assertEquals("NOT_FOUND", sent.get(0).getStringExtra(EXTRA + "STATUS"));

        // A file that is not a playlist fails without an exception; it is still a loading error.
        FileOutputStream out = new FileOutputStream(file);
        out.write("not a playlist".getBytes("UTF-8"));
        out.close();
        sent = handle(intent("LOAD"));
        assertEquals("PLAYLIST_NOT_LOADED", action(sent.get(0)));
        assertEquals("ERROR_LOADING", sent.get(0).getStringExtra(EXTRA + "STATUS"));
        // The failure shows both in the broadcast's STATUS extra and in the static status.
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
    }

    @Test
    public void cancelStopsTheNextLoadAndExpand() throws Exception {
        expandAndSave();
        call("setCurrentPlaylist", new Class<?>[]{Playlist.class}, (Object) null);
        // CANCEL reaches the service through onStartCommand, as the platform delivers it, and
        // stops the LOAD handled next.
        manager.onStartCommand(intent("CANCEL"), 0, 1);

        List<Intent> sent = handle(intent("LOAD"));

        assertEquals("ERROR", action(sent.get(0)));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        // The cancelled load leaves the cleared playlist null.
        assertNull(call("getCurrentPlaylist", new Class<?>[0]));

        // A cancelled expansion is reported once, and its status stays: here with the earlier
        // expander cancelled too, then on a new manager that has made no expander yet.
        for (int run = 0; run < 2; run++) {
            if (run == 1) {
                // setUp builds a new service instance and clears the playlist again before the
                // second CANCEL.
                setUp();
                manager.onStartCommand(intent("CANCEL"), 0, 1);
            }
            sent = handle(expandIntent());
            // Only the error is broadcast: no save follows even though the request asked for one.
            assertEquals(1, sent.size());
            assertEquals("ERROR", action(sent.get(0)));
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        }
    }
}
