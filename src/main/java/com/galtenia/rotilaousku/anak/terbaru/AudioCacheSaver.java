/*
 * Each request runs on the IntentService worker thread. The outcome is reported only by broadcast,
 * and the FILENAME extra is echoed back on both SAVED and ERROR.
 */
package com.galtenia.rotilaousku.anak.terbaru;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the AudioCacheMap in AUDIO_CACHE to the app file named in FILENAME and broadcasts SAVED,
 * or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA = "com.galtenia.rotilaousku.anak.terbaru.extra.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final AudioCacheMap map = intent.getParcelableExtra(EXTRA + "AUDIO_CACHE");
        final String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        final Intent result = new Intent("com.galtenia.rotilaousku.anak.terbaru.AudioCacheSaver.broadcast.SAVED");
        // MODE_PRIVATE replaces any earlier contents of the file.
        try (ObjectOutputStream out = new ObjectOutputStream(openFileOutput(fileName, MODE_PRIVATE))) {
            // Only the inner HashMap is written, which is the same form that AudioCacheLoader
            // reads back and casts.
            out.writeObject(map.items);
        } catch (IOException e) {
            result.setAction("com.galtenia.rotilaousku.anak.terbaru.AudioCacheSaver.broadcast.ERROR");
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA + "FILENAME", fileName);
        sendBroadcast(result);
    }
}
