package com.galtenia.rotilaousku.anak.terbaru;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The app's player (issue 5 fills it in).
 */
public class AudioService extends Service {

    /** Broadcast by name in STATE_CHANGED, so the constants keep this case. */
    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }
}
