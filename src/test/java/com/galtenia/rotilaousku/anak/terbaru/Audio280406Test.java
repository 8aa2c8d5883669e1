/*
 * Runs the whole AudioScreenTest suite unchanged against Audio280406, with its playlist manager's
 * intents handled synchronously through a Robolectric-built service.
 */
package com.galtenia.rotilaousku.anak.terbaru;

import org.robolectric.Robolectric;

/** Audio280406: the shared jobs of AudioScreenTest. */
public class Audio280406Test extends AudioScreenTest<Audio280406> {

    public Audio280406Test() {
        super(Audio280406.class, Audio280406_PlaylistManager::setCurrentPlaylist,
                intent -> Robolectric.setupService(Audio280406_PlaylistManager.class).onHandleIntent(intent));
    }
}
