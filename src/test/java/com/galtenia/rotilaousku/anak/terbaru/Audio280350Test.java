/*
 * Runs the shared AudioScreenTest suite against Audio280350. The suite gets the screen class, the
 * playlist manager's setCurrentPlaylist, and a way to run the manager's intents synchronously.
 * Overridden tests call the inherited checks and add their own. The config shadows FlurryAgent, so
 * analytics events land in ShadowFlurryAgent.events for inspection.
 */
package com.galtenia.rotilaousku.anak.terbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.ActionBar;
import android.view.View;

import com.flurry.android.FlurryAgent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio280350: the shared jobs of AudioScreenTest, and its own: page views, the preferences item,
 * the controls in the toolbar's colour, Up shown, and no live stream set as a sound.
 */
@Config(shadows = ShadowFlurryAgent.class, instrumentedPackages = "com.flurry.android")
public class Audio280350Test extends AudioScreenTest<Audio280350> {

    /**
     * The lambda builds the manager service under Robolectric and calls onHandleIntent directly,
     * so intent handling finishes before the test goes on.
     */
    public Audio280350Test() {
        super(Audio280350.class, Audio280350_PlaylistManager::setCurrentPlaylist,
                intent -> Robolectric.setupService(Audio280350_PlaylistManager.class).onHandleIntent(intent));
    }

    /**
     * Every track-info lookup in the inherited tests must also leave screen.showingTrackInfo set.
     */
    @Override
    View trackInfo(int row) throws Exception {
        View info = super.trackInfo(row);
        assertTrue(screen.showingTrackInfo);
        return info;
    }

    @Test
    @Override
    public void listsTheTracksUnderItsTitle() {
        super.listsTheTracksUnderItsTitle();
        // The controls take the toolbar's colour.
        assertEquals(0xFF1565C0, ((ColorDrawable) screen.findViewById(R.id.music_controls).getBackground()).getColor());
    }

    @Test
    @Override
    public void setAsNotificationAfterTheWriteSettingsAndStorageSteps() {
        super.setAsNotificationAfterTheWriteSettingsAndStorageSteps();
        // A live stream is not set as a sound.
        handOver(new String[] {"http://127.0.0.1:9/a", "http://127.0.0.1:9/b"}, new String[] {"stream", "stream"});
        chooseFromRow(0, R.string.audio_context_menu_alarm_sound);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        // No SetRingtoneService start is queued, so the refusal happens on the screen before any
        // copy.
        assertNull(nextStarted(SetRingtoneService.class.getName()));
    }

    @Test
    public void eachStartIsAPageViewAndThePreferencesOpenFromTheMenu() {
        // Building the agent initialises it. The events are then cleared, so index 0 is the event
        // logged by the restart below.
        new FlurryAgent.Builder().build(app, "test");
        ShadowFlurryAgent.events.clear();
        // The restart must log a page view first, tagged with activity type Audio.
        controller.stop().start();
        assertEquals("page_view", ShadowFlurryAgent.events.get(0).getKey());
        assertEquals("Audio", ShadowFlurryAgent.events.get(0).getValue().get("activity_type"));

        shadowOf(screen).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @Override
    public void upReturnsToTheLauncher() {
        // Checks the Up flag before the inherited test presses Up.
        assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        super.upReturnsToTheLauncher();
    }
}
