package com.galtenia.rotilaousku.anak.terbaru;

import android.content.Intent;

/** The jobs of Audio280930, from AudioScreenTestBase. */
public class Audio280930Test extends AudioScreenTestBase {

    @Override
    String name() {
        return "Audio280930";
    }

    @Override
    Class<Audio280930> screenClass() {
        return Audio280930.class;
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio280930_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    void runManager(Intent request) {
        org.robolectric.Robolectric.setupService(Audio280930_PlaylistManager.class).onHandleIntent(request);
    }
}
