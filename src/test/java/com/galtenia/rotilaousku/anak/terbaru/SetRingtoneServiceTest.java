/*
 * Runs SetRingtoneService once per test through Robolectric's intent service controller and reads
 * back the broadcasts it sent. MediaProvider answers the media authority: every insert gets row 7
 * and every uri is typed audio/mpeg. One test sets a notification sound from a real temporary file
 * and checks both the settings value and the copied file; the other passes a path that does not
 * exist and expects an error broadcast.
 */
package com.galtenia.rotilaousku.anak.terbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Prefix of the service's extra keys and of its broadcast actions.
     */
    private static final String P = "com.galtenia.rotilaousku.anak.terbaru.SetRingtoneService.";

    /** The device's media store: registers audio files and types them. */
    public static class MediaProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return "audio/mpeg"; }
        /**
         * Every insert answers with row 7, which is why the settings uri below must end in /7.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return ContentUris.withAppendedId(uri, 7); }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * The type is a RingtoneManager constant, and the track is given as a FILE item with an empty
     * folder.
     */
    private List<Intent> setSound(String uri, int type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetRingtoneService.class)
                .putExtra(P + "AUDIO_ITEM", new AudioItem(uri, "Chime", "", AudioItem.TrackType.FILE))
                .putExtra(P + "AUDIO_FOLDER", "")
                .putExtra(P + "RINGTONE_TYPE", type);
        // handleIntent runs the service's work synchronously on the test thread, so the broadcasts
        // exist when it returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        return shadowOf((Application) RuntimeEnvironment.getApplication()).getBroadcastIntents();
    }

    @Test
    public void notificationSoundBecomesTheDefault() throws Exception {
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        // Three bytes are written so the copy's length shows the content was copied, not just the
        // name.
        File track = File.createTempFile("chime", ".mp3");
        try (FileOutputStream out = new FileOutputStream(track)) {
            out.write(new byte[] {1, 2, 3});
        }
        List<Intent> sent = setSound(track.getPath(), RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(P + "RINGTONE_SET", sent.get(0).getAction());
        // The media store's own uri for the copy (its volume depends on the device's storage).
        assertTrue(Settings.System.getString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.System.NOTIFICATION_SOUND).matches("content://media/\\w+/audio/media/7"));
        // The copy keeps the temporary file's name inside the public notifications directory.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS),
                track.getName());
        assertEquals(3, copy.length());
    }

    @Test
    public void missingTrackBroadcastsError() {
        List<Intent> sent = setSound("/sdcard/none.mp3", RingtoneManager.TYPE_ALARM);
        assertEquals(P + "ERROR", sent.get(0).getAction());
        // The error message key uses the app-wide extra prefix rather than P.
        assertTrue(sent.get(0).hasExtra("com.galtenia.rotilaousku.anak.terbaru.extra.ERROR_MESSAGE"));
    }
}
