package com.galtenia.rotilaousku.anak.terbaru;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Audio280361: the shared jobs of AudioScreenTest, and the tags of a file.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio280361Test extends AudioScreenTest<Audio280361> {

    @Override
    Class<Audio280361> screenClass() {
        return Audio280361.class;
    }

    @Override
    String number() {
        return "280361";
    }

    @Override
    TrackInfoTask infoTask() {
        return screen.trackInfoTask;
    }

    @Override
    Class<?> managerClass() {
        return Audio280361_PlaylistManager.class;
    }

    @Override
    void runManager(Intent intent) {
        Robolectric.setupService(Audio280361_PlaylistManager.class).onHandleIntent(intent);
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio280361_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Test
    public void trackInfoOfAFileShowsItsTags() throws Exception {
        View info = fileTrackInfo();
        assertEquals("Second", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }
}
