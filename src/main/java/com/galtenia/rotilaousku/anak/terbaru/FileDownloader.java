/*
 * An IntentService that works through download requests on one worker thread, one at a time. A
 * CANCEL is seen twice. First, onStartCommand runs on the main thread when the CANCEL arrives and
 * adds its URI to the shared cancelled set, which the running copy loop and every queued request
 * for that URI check. Later, when the CANCEL's own turn in the queue comes, onHandleIntent removes
 * the URI again. Every outcome is reported by a broadcast that carries the original request's
 * extras.
 */
package com.galtenia.rotilaousku.anak.terbaru;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI to the file TO_PATH over HTTP, one request after the other, and broadcasts
 * DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR (with ERROR_MESSAGE), each with the request's
 * extras. The action CANCEL with FROM_URI stops that download, whether running or still queued.
 */
public class FileDownloader extends IntentService {

    /**
     * Prefix of every extra name, e.g. EXTRA + "FROM_URI".
     */
    private static final String EXTRA = "com.galtenia.rotilaousku.anak.terbaru.extra.";
    private static final String CANCEL = "com.galtenia.rotilaousku.anak.terbaru.FileDownloader.action.CANCEL";

    /** URIs whose CANCEL came in; each stays until that CANCEL's own turn in the queue. */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on arrival, before queuing, so a download already in progress sees the cancel at
        // its next read.
        if (CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String from = intent.getStringExtra(EXTRA + "FROM_URI");
        if (CANCEL.equals(intent.getAction())) {
            // Every request queued before this CANCEL has already run, so dropping the URI lets
            // later requests for it download again.
            cancelled.remove(from);
            return;
        }
        if (cancelled.contains(from)) {
            broadcast("CANCELLED", intent, null);
            return;
        }
        final File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        // An existing file counts as downloaded without any connection unless OVERWRITE is set.
        if (file.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            broadcast("DOWNLOADED", intent, null);
            return;
        }
        try {
            final HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
            try {
                final String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                // Integer division accepts every 2xx code: 206 / 100 is 2, while 304 / 100 is 3
                // and ends in ERROR.
                if (connection.getResponseCode() / 100 != 2) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
                }
                // String.valueOf makes a missing content type the text "null", so the prefix
                // checks below never see null.
                final String type = String.valueOf(connection.getContentType());
                final ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                for (final String mimeType : unacceptable != null ? unacceptable : new ArrayList<String>()) {
                    // A prefix match: an entry "text/" rejects "text/html; charset=utf-8".
                    if (type.startsWith(mimeType)) {
                        throw new IOException("Unacceptable content type " + type);
                    }
                }
                broadcast("DOWNLOADING", intent, null);
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    final byte[] buffer = new byte[8192];
                    // The cancelled set is checked before each read, so a cancelled download stops
                    // within one 8192-byte buffer.
                    for (int n; !cancelled.contains(from) && (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                }
            } finally {
                connection.disconnect();
            }
            if (cancelled.contains(from)) {
                file.delete();
                broadcast("CANCELLED", intent, null);
            } else {
                broadcast("DOWNLOADED", intent, null);
            }
        } catch (IOException e) {
            // Any failure, including a bad status or content type, removes the target file, which
            // with OVERWRITE also removes the earlier copy.
            file.delete();
            broadcast("ERROR", intent, e.toString());
        }
    }

    private void broadcast(final String result, final Intent request, final String errorMessage) {
        final Intent intent = new Intent("com.galtenia.rotilaousku.anak.terbaru.FileDownloader.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver identifies the download through the copied request extras; ERROR_MESSAGE is
        // null except for ERROR.
        intent.putExtras(request);
        intent.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
        sendBroadcast(intent);
    }
}
