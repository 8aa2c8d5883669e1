/*
 * Each request is handled on the IntentService worker thread, one at a time. The answer comes only
 * as a broadcast, so callers must listen for the LOADED or ERROR action. FILENAME is echoed back
 * in both cases, which lets a listener tell the replies for different files apart.
 */
package com.galtenia.rotilaousku.anak.terbaru;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashMap;

/**
 * Reads the AudioCacheMap from the app file named in FILENAME and broadcasts LOADED with it, or
 * ERROR. A file that does not exist yet loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA = "com.galtenia.rotilaousku.anak.terbaru.extra.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onHandleIntent(final Intent intent) {
        final String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        final Intent result = new Intent("com.galtenia.rotilaousku.anak.terbaru.AudioCacheLoader.broadcast.LOADED");
        // The map starts empty and is replaced only after a successful read and cast. Both the
        // missing-file case and the error case therefore still send an empty map.
        AudioCacheMap map = new AudioCacheMap();
        try (ObjectInputStream in = new ObjectInputStream(openFileInput(fileName))) {
            map = new AudioCacheMap((HashMap<String, CacheItem>) in.readObject());
        } catch (FileNotFoundException e) {
            // nothing saved yet
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            // On failure only the action changes, and the reply still carries the file name and
            // the map.
            result.setAction("com.galtenia.rotilaousku.anak.terbaru.AudioCacheLoader.broadcast.ERROR");
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA + "FILENAME", fileName);
        result.putExtra(EXTRA + "AUDIO_CACHE", map);
        sendBroadcast(result);
    }
}
