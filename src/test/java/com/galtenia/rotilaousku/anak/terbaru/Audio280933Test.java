package com.galtenia.rotilaousku.anak.terbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The jobs of Audio280933, from AudioScreenTestBase. */
public class Audio280933Test extends AudioScreenTestBase {

    @Override
    String name() {
        return "Audio280933";
    }

    @Override
    Class<Audio280933> screenClass() {
        return Audio280933.class;
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio280933_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    void runManager(Intent request) {
        org.robolectric.Robolectric.setupService(Audio280933_PlaylistManager.class).onHandleIntent(request);
    }

    @Test
    public void assetErrorAndMissingTrackCloseTheProgress() {
        showPlaylist(new AudioItem("missing.wav", "Missing", "", AudioItem.TrackType.ASSET));
        rowMenu(0, R.string.audio_context_menu_track_info);
        assertFalse(progressOpen());
        assertEquals(screen.getString(R.string.asset_info_error, "Audio280933/missing.wav"), ShadowToast.getTextOfLatestToast());

        // Restored with nothing pending, as after a restart.
        screen.showDialog(3);
        idle();
        assertFalse(progressOpen());
        assertEquals(screen.getString(R.string.no_track), ShadowToast.getTextOfLatestToast());
    }
}
