/*
 * Fetches the status page on the AsyncTask's background thread and turns it into a LoadResult or a
 * negative error code, carried as a boxed Integer in the Object result. onPostExecute then reports
 * on the main thread through whichever receiver the constructor set. A Listener gets
 * LoadResult.empty() for every failure, while a LoadCallback gets the code along with the stream
 * url.
 */
package com.galtenia.rotilaousku.anak.terbaru;

import android.text.Html;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status page (/7.html) of a live stream's SHOUTcast server, run with the stream's
 * url. The page holds one line of comma-separated figures: current listeners, stream status,
 * peak listeners, max listeners, unique listeners, bitrate and song title.
 */
class MetadataTask extends TrackInfoTask {

    /** The server sent a page without the figures. */
    static final int ERROR_UNPARSABLE = -1;
    /** The server could not be reached or the page broke off: worth asking again. */
    static final int ERROR_CONNECTION = -2;
    /** The server answered with an HTTP error: it has no status page. */
    static final int ERROR_NO_STATUS_PAGE = -3;

    /**
     * Gets the figures, or LoadResult.empty() when there are none.
     */
    interface Listener {
        void onMetadataLoaded(LoadResult result);
    }

    /**
     * Gets the figures, or the stream's url with one of the negative codes above. Codes -1 and -3
     * mean that the server has no readable status page, so the screen keeps the url and does not
     * ask again.
     */
    interface LoadCallback {
        void onLoaded(LoadResult result);

        void onError(String url, int code);
    }

    private final MetadataTask.Listener listener;
    private final MetadataTask.LoadCallback callback;
    /**
     * Set in doInBackground and read in onPostExecute, so onError can name the url that failed.
     */
    private String url;

    MetadataTask(MetadataTask.Listener listener) {
        this.listener = listener;
        this.callback = null;
    }

    MetadataTask(MetadataTask.LoadCallback callback) {
        this.listener = null;
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(Object... params) {
        url = (String) params[0];
        try {
            HttpURLConnection connection =
                    (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            // The server sends its pages to browsers only; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                // Any status but 200, e.g. 404, ends here without reading the body.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return ERROR_NO_STATUS_PAGE;
                }
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), "UTF-8"));
                StringBuilder page = new StringBuilder();
                for (String line; (line = reader.readLine()) != null; ) {
                    // Lines are joined without separators; the figures fit on one line.
                    page.append(line);
                }
                reader.close();
                return parse(page.toString());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // MalformedURLException is an IOException, so a bad url also reports ERROR_CONNECTION.
            return ERROR_CONNECTION;
        }
    }

    /**
     * The figures of the page's text, or ERROR_UNPARSABLE. The song title may hold commas.
     */
    private static Object parse(String page) {
        // fromHtml drops the page's markup and decodes entities; the limit 7 leaves later commas
        // in the title: "3,1,9,100,5,128,A, B" gives title "A, B".
        String[] figures = Html.fromHtml(page).toString().trim().split(",", 7);
        // E.g. a body of "3,1,9" has three fields.
        if (figures.length < 7) {
            return ERROR_UNPARSABLE;
        }
        try {
            return new LoadResult(Integer.parseInt(figures[0]), Integer.parseInt(figures[1]),
                    Integer.parseInt(figures[2]), Integer.parseInt(figures[3]),
                    Integer.parseInt(figures[4]), Integer.parseInt(figures[5]), figures[6]);
        } catch (NumberFormatException e) {
            // A figure that is not an integer, e.g. "128k", fails here.
            return ERROR_UNPARSABLE;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof LoadResult) {
            if (listener != null) {
                listener.onMetadataLoaded((LoadResult) result);
            } else {
                callback.onLoaded((LoadResult) result);
            }
        } else if (listener != null) {
            // The Listener cannot tell error codes apart: it only gets the shared empty instance.
            listener.onMetadataLoaded(LoadResult.empty());
        } else {
            // Unboxes the Integer code from doInBackground.
            callback.onError(url, (Integer) result);
        }
    }
}
