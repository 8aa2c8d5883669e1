/*
 * Runs the whole AudioScreenTest suite unchanged against Audio280361, with its playlist manager's
 * intents handled synchronously through a Robolectric-built service.
 */
package com.galtenia.rotilaousku.anak.terbaru;

import org.robolectric.Robolectric;

/** Audio280361: the shared jobs of AudioScreenTest. */
public class Audio280361Test extends AudioScreenTest<Audio280361> {

    public Audio280361Test() {
        super(Audio280361.class, Audio280361_PlaylistManager::setCurrentPlaylist,
                intent -> Robolectric.setupService(Audio280361_PlaylistManager.class).onHandleIntent(intent));
    }
}
