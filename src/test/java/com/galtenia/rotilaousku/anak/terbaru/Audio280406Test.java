package com.galtenia.rotilaousku.anak.terbaru;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Audio280406: the shared jobs of AudioScreenTest, and the tags of a file.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio280406Test extends AudioScreenTest<Audio280406> {

    @Override
    Class<Audio280406> screenClass() {
        return Audio280406.class;
    }

    @Override
    String number() {
        return "280406";
    }

    @Override
    TrackInfoTask infoTask() {
        return screen.metadataTask;
    }

    @Override
    Class<?> managerClass() {
        return Audio280406_PlaylistManager.class;
    }

    @Override
    void runManager(Intent intent) {
        Robolectric.setupService(Audio280406_PlaylistManager.class).onHandleIntent(intent);
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio280406_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Test
    public void trackInfoOfAFileShowsItsTags() throws Exception {
        View info = fileTrackInfo();
        assertEquals("Second", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }
}
