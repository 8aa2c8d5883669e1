/*
 * Runs the shared AudioScreenTest suite against Audio280933. It extends the asset track-info test
 * with two further cases in which dialog 3 must close.
 */
package com.galtenia.rotilaousku.anak.terbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Audio280933: the shared jobs of AudioScreenTest; the progress also closes on an asset error. */
public class Audio280933Test extends AudioScreenTest<Audio280933> {

    public Audio280933Test() {
        super(Audio280933.class, Audio280933_PlaylistManager::setCurrentPlaylist,
                intent -> Robolectric.setupService(Audio280933_PlaylistManager.class).onHandleIntent(intent));
    }

    @Test
    @Override
    public void trackInfoOfAnAsset() throws Exception {
        super.trackInfoOfAnAsset();
        // An asset that can't be read, then a restore with nothing pending, close the progress too.
        handOver(new String[] {"missing.wav", "missing.wav"}, new String[] {"asset", "asset"});
        chooseFromRow(0, R.string.audio_context_menu_track_info);
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals(app.getString(R.string.asset_info_error, "Audio280933/missing.wav"), ShadowToast.getTextOfLatestToast());

        // Dialog 3 is shown with no lookup in progress. After idling, it is gone and the no-track
        // toast appears.
        screen.showDialog(3);
        idle();
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals(app.getString(R.string.no_track), ShadowToast.getTextOfLatestToast());
    }
}
