/*
 * Runs the whole AudioScreenTest suite unchanged against Audio280357, with its playlist manager's
 * intents handled synchronously through a Robolectric-built service.
 */
package com.galtenia.rotilaousku.anak.terbaru;

import org.robolectric.Robolectric;

/** Audio280357: the shared jobs of AudioScreenTest. */
public class Audio280357Test extends AudioScreenTest<Audio280357> {

    public Audio280357Test() {
        super(Audio280357.class, Audio280357_PlaylistManager::setCurrentPlaylist,
                intent -> Robolectric.setupService(Audio280357_PlaylistManager.class).onHandleIntent(intent));
    }
}
