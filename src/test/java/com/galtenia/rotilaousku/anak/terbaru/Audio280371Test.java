/*
 * Runs the shared AudioScreenTest suite against Audio280371, with manager intents handled
 * synchronously through a Robolectric-built service.
 */
package com.galtenia.rotilaousku.anak.terbaru;

import org.robolectric.Robolectric;

/** Audio280371: the shared jobs of AudioScreenTest; its track info also shows the length. */
public class Audio280371Test extends AudioScreenTest<Audio280371> {

    public Audio280371Test() {
        super(Audio280371.class, Audio280371_PlaylistManager::setCurrentPlaylist,
                intent -> Robolectric.setupService(Audio280371_PlaylistManager.class).onHandleIntent(intent));
    }

    @Override
    String lengthLine() {
        return app.getString(R.string.metadata_total_time, "0:00");
    }
}
