/*
 * Drives the launcher list and the podcast preference screen under Robolectric. The first test
 * sets up the launcher, checks that the analytics session is active, then clicks every row and
 * matches each started intent against the class names in launcher_classes; the store entry opens a
 * view intent rather than a component. The second test lets the preference fragment attach, then
 * checks that the play mode summary, its stored value and the static reader agree on stream.
 */
package com.galtenia.rotilaousku.anak.terbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.preference.ListPreference;
import android.view.ViewGroup;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void launcherOpensEachListedScreenAndStartsTheAnalyticsSession() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertTrue(FlurryAgent.isSessionActive());
        // The list is taken as the first child of the content frame, so the launcher's content
        // must be the ListView itself.
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        String[] classes = launcher.getResources().getStringArray(R.array.launcher_classes);
        assertEquals(classes.length, list.getCount());
        for (int i = 0; i < classes.length; i++) {
            // A null view is enough for performItemClick to reach the item click listener with the
            // position and id.
            list.performItemClick(null, i, i);
            Intent started = shadowOf(launcher).getNextStartedActivity();
            // The store entry is matched by class name but starts a plain view intent with no
            // component, so only its action is compared.
            if (classes[i].equals(Market236414.class.getName())) {
                assertEquals(Intent.ACTION_VIEW, started.getAction());
            } else {
                assertEquals(classes[i], started.getComponent().getClassName());
            }
        }
    }

    @Test
    public void preferencesStoreThePlayModeAndShowItAsTheSummary() {
        PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        // Idling runs the pending fragment transaction; without it findFragmentById returns null.
        shadowOf(Looper.getMainLooper()).idle();
        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment)
                activity.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        // The summary shows the entry label while preferences hold the upper-case value, so both
        // are checked.
        assertEquals("Stream", playMode.getSummary().toString());
        assertEquals("STREAM", PreferenceManager.getDefaultSharedPreferences(activity)
                .getString("DEFAULT_PLAY_MODE", null));
        assertEquals(PlayerMode.STREAM, PodcastPreferences.getDefaultPlayMode(activity));
    }
}
