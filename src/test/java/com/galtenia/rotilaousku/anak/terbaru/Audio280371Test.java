package com.galtenia.rotilaousku.anak.terbaru;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Audio280371: the shared jobs of AudioScreenTest, and its own way of showing a file's tags.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio280371Test extends AudioScreenTest<Audio280371> {

    @Override
    Class<Audio280371> screenClass() {
        return Audio280371.class;
    }

    @Override
    String number() {
        return "280371";
    }

    @Override
    TrackInfoTask infoTask() {
        return screen.pendingInfoTask;
    }

    @Override
    Class<?> managerClass() {
        return Audio280371_PlaylistManager.class;
    }

    @Override
    void runManager(Intent intent) {
        Robolectric.setupService(Audio280371_PlaylistManager.class).onHandleIntent(intent);
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio280371_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Test
    public void trackInfoOfAFileShowsItsTagsAndLength() throws Exception {
        View info = fileTrackInfo();
        assertEquals("Second", text(info, R.id.title_text));
        assertEquals(app.getString(R.string.metadata_total_time, "0:00"), text(info, R.id.shoutcast_text));
    }
}
