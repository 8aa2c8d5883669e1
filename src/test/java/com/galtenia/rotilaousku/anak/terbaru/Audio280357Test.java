package com.galtenia.rotilaousku.anak.terbaru;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Audio280357: the shared jobs of AudioScreenTest, and the tags of a file.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio280357Test extends AudioScreenTest<Audio280357> {

    @Override
    Class<Audio280357> screenClass() {
        return Audio280357.class;
    }

    @Override
    String number() {
        return "280357";
    }

    @Override
    TrackInfoTask infoTask() {
        return screen.trackInfoTask;
    }

    @Override
    Class<?> managerClass() {
        return Audio280357_PlaylistManager.class;
    }

    @Override
    void runManager(Intent intent) {
        Robolectric.setupService(Audio280357_PlaylistManager.class).onHandleIntent(intent);
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio280357_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Test
    public void trackInfoOfAFileShowsItsTags() throws Exception {
        View info = fileTrackInfo();
        assertEquals("Second", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }
}
