/*
 * Runs the shared AudioScreenTest suite against Audio280930, with manager intents handled
 * synchronously through a Robolectric-built service.
 */
package com.galtenia.rotilaousku.anak.terbaru;

import org.robolectric.Robolectric;

/** Audio280930: the shared jobs of AudioScreenTest; its track info takes the title from the tags. */
public class Audio280930Test extends AudioScreenTest<Audio280930> {

    public Audio280930Test() {
        super(Audio280930.class, Audio280930_PlaylistManager::setCurrentPlaylist,
                intent -> Robolectric.setupService(Audio280930_PlaylistManager.class).onHandleIntent(intent));
    }

    @Override
    String untaggedTitle(String itemTitle) {
        return app.getString(R.string.track_has_no_title);
    }
}
