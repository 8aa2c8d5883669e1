/*
 * Handles each request on the IntentService worker thread. It reads the audio item, the ringtone
 * type and the playlist folder from the intent extras, then streams the track into a public
 * folder. Next it inserts a media-store row flagged for that one type and points the system
 * default at the new row. Any IOException along the way becomes an ERROR broadcast carrying a
 * formatted message.
 */
package com.galtenia.rotilaousku.anak.terbaru;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm (RingtoneManager's TYPE_RINGTONE,
 * TYPE_NOTIFICATION, TYPE_ALARM): copies it to the matching public folder, registers it with the
 * media store, sets it as the default of that type and broadcasts RINGTONE_SET, or ERROR.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Every extra key and broadcast action is this prefix plus a suffix, so senders and receivers
     * must build the same strings.
     */
    private static final String PREFIX = "com.galtenia.rotilaousku.anak.terbaru.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        // A missing type falls back to TYPE_RINGTONE, and any type other than notification or
        // alarm also lands in the ringtones folder.
        final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        try {
            final File dir = Environment.getExternalStoragePublicDirectory(
                    type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                            : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                            : Environment.DIRECTORY_RINGTONES);
            // The result of mkdirs is ignored. If the folder is missing, the FileOutputStream in
            // copy fails with an IOException and the ERROR path runs.
            dir.mkdirs();
            // The file takes the last path segment of the item's URI: a URI ending in
            // /tones/bell.mp3 gives bell.mp3, and an existing file of that name is overwritten.
            final File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
            copy(open(item, intent.getStringExtra(PREFIX + "AUDIO_FOLDER")), file);

            final ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The MIME type is guessed from the file extension; an unknown extension gives null.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
            // For the three known types exactly one of these flags is true; for any other type all
            // three are false.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            final Uri uri = getContentResolver().insert(
                    MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            // A null row URI means the insert failed. It is turned into an IOException whose
            // message is the file path, which then appears in the error text.
            if (uri == null) {
                throw new IOException(file.getAbsolutePath());
            }
            // Reached only after a successful insert, so the default always points at the row just
            // created.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            sendBroadcast(new Intent(PREFIX + "RINGTONE_SET"));
        } catch (IOException e) {
            sendBroadcast(new Intent(PREFIX + "ERROR").putExtra(
                    "com.galtenia.rotilaousku.anak.terbaru.extra.ERROR_MESSAGE",
                    getString(R.string.unable_to_set_sound, e.getMessage())));
        }
    }

    /** The track's bytes: a bundled asset from the playlist's folder, a URL or a file. */
    private InputStream open(final AudioItem item, final String folder) throws IOException {
        // Assets are resolved under the playlist's folder through AudioService.getAssetPath, so
        // the folder extra matters only for asset items.
        if (item.isAsset()) {
            return getAssets().open(AudioService.getAssetPath(folder, item.uri));
        }
        // http and https URLs are opened as a network stream; anything else is treated as a local
        // file path.
        return URLUtil.isNetworkUrl(item.uri) ? new URL(item.uri).openStream() : new FileInputStream(item.uri);
    }

    /**
     * Moves the bytes in 8 KB chunks until read returns -1. The finally block closes the output
     * and then the input, even when reading or writing fails.
     */
    private static void copy(final InputStream in, final File file) throws IOException {
        final OutputStream out = new FileOutputStream(file);
        try {
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
            in.close();
        }
    }
}
