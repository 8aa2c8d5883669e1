/*
 * An AsyncTask deletes the file in doInBackground and hands the result to the callback in
 * onPostExecute on the main thread.
 */
package com.galtenia.rotilaousku.anak.terbaru;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread and reports whether it went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface Callback {
        void onDeleteFinished(boolean succeeded);
    }

    private final Callback callback;

    public FileDeleteTask(final Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        // Only the first path is used; File.delete returns false for a missing file or a non-empty
        // directory.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(final Boolean succeeded) {
        callback.onDeleteFinished(succeeded);
    }
}
