/*
 * Reads tags and duration with MediaMetadataRetriever on the AsyncTask's background thread and
 * delivers a TrackInfo on the main thread to whichever receiver the constructor chose. The public
 * constructors set exactly one of callback and tagListener.
 */
package com.galtenia.rotilaousku.anak.terbaru;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio file, run with its path.
 */
class FileTrackInfoTask extends TrackInfoTask {

    private final TrackInfoCallback callback;
    private final TrackInfoTask.Listener tagListener;

    FileTrackInfoTask(TrackInfoCallback callback) {
        this(callback, null);
    }

    FileTrackInfoTask(TrackInfoTask.Listener listener) {
        this(null, listener);
    }

    private FileTrackInfoTask(TrackInfoCallback callback, TrackInfoTask.Listener tagListener) {
        this.callback = callback;
        this.tagListener = tagListener;
    }

    /**
     * Not private, so a subclass can feed the retriever another kind of source; here the parameter
     * must be a String path.
     */
    void setDataSource(MediaMetadataRetriever retriever, Object source) throws IOException {
        retriever.setDataSource((String) source);
    }

    @Override
    protected Object doInBackground(Object... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setDataSource(retriever, params[0]);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // The duration tag is milliseconds as text; one that is not a whole number makes
            // parseInt throw NumberFormatException, which the catch below turns into
            // TrackInfo.empty().
            return new TrackInfo(tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_WRITER),
                    duration != null ? Integer.parseInt(duration) : 0);
        } catch (IOException | RuntimeException e) {
            // An unreadable source, or a path that is no media file.
            return TrackInfo.empty();
        } finally {
            // In finally, so the retriever is released whether reading succeeded or not.
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // Missing tags become empty strings, so the TrackInfo holds no null for them.
        return value != null ? value : "";
    }

    @Override
    protected void onPostExecute(Object result) {
        TrackInfo info = (TrackInfo) result;
        if (callback != null) {
            callback.onTrackInfo(info);
        } else {
            // The listener takes title, album, artist, year, an order that differs from the
            // TrackInfo constructor's title, artist, album.
            tagListener.onTrackInfoLoaded(info.title, info.album, info.artist, info.year);
        }
    }
}
