/*
 * Holds the track info state of one audio screen and shows it in two managed dialogs: a cancelable
 * progress dialog while a fetch runs, then an info dialog filled from string fields. Fetch
 * callbacks either call showTrackInfo, which moves to the UI thread and formats stream figures, or
 * write the fields themselves through the static helpers. The fields and showingTrackInfo must be
 * set before showDialog(DIALOG_TRACK_INFO), because onPrepareDialog copies them into the view
 * during that call.
 */
package com.galtenia.rotilaousku.anak.terbaru;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * The track info parts of this screen, the members that its helpers (the Audio280411_ classes)
 * call: the "getting track info" progress dialog (3) and the track info dialog (2) with the
 * fields they fill.
 */
public class Audio280411 extends AppCompatActivity {

    /**
     * Managed dialog ids for showDialog and removeDialog; onCreateDialog builds each one once and
     * it is reused until it is removed.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_INFO = 3;

    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the info dialog is meant to be up; its OK button and cancel clear it, and
     * onPrepareDialog fills nothing while it is false.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset applied to the dialog's ScrollView after layout; every path here that shows
     * the dialog sets it to 0, so a new item opens at the top.
     */
    int trackInfoScrollY;

    /** The url of a live stream whose server has no readable status page. */
    volatile String lastBadUrl;

    /** The fetch under way and its item, while dialog 3 shows. */
    TrackInfoTask trackInfoTask;
    AudioItem pendingTrackItem;

    /**
     * The inflated body of dialog 2, replaced each time the dialog is built; it is null until
     * then, which onPrepareDialog checks.
     */
    private View trackInfoView;

    /**
     * Shows the track info dialog with the item and the stream figures of result (or none, when
     * it is LoadResult.empty()).
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        // Cleared on the calling thread before the post, so the progress dialog's cancel listener
        // no longer sees a running fetch.
        trackInfoTask = null;
        pendingTrackItem = null;
        // runOnUiThread runs the block at once when already on the UI thread and posts it
        // otherwise, so callers on any thread may use this method.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_GETTING_INFO);
                setTrackInfo(item, result);
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
            }
        });
    }

    // The steps of showing track info that the TrackInfoReadyCallback and
    // TrackInfoFallbackRunnable helpers take one by one
    static void clearTrackInfoTask(Audio280411 activity) {
        activity.trackInfoTask = null;
    }

    static void resetTrackInfoScroll(Audio280411 activity) {
        activity.trackInfoScrollY = 0;
    }

    static void clearPendingTrackItem(Audio280411 activity) {
        activity.pendingTrackItem = null;
    }

    // A live stream's figures go below the title's stream title; artist, album and year stay empty.
    private void setTrackInfo(AudioItem item, LoadResult result) {
        trackInfoTitle = item.title;
        trackInfoShoutcast = "";
        // Compared by reference, so only null and the shared empty instance skip the stream
        // figures.
        if (result != null && result != LoadResult.empty()) {
            String newLine = System.getProperty("line.separator");
            if (result.getStreamTitle().length() > 0) {
                // For title "Radio" and stream title "Song", the title becomes "Radio", a blank
                // line, then "Song".
                trackInfoTitle = item.title + newLine + newLine + result.getStreamTitle();
            }
            // Five lines: online when streamStatus is non-zero and offline otherwise, then current
            // and unique listeners, peak, maximum and bitrate, each through its format string.
            trackInfoShoutcast = getString(result.streamStatus != 0
                    ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + newLine + getString(R.string.metadata_current_listeners,
                            result.currentListeners, result.uniqueListeners)
                    + newLine + getString(R.string.metadata_peak_listeners, result.peakListeners)
                    + newLine + getString(R.string.metadata_max_listeners, result.maxListeners)
                    + newLine + getString(R.string.metadata_bitrate, result.bitrate);
        }
        // Tags are never read on this path, so these three stay empty and their sections are
        // hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_GETTING_INFO) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            // Cancelling backs out of a running fetch.
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Only acts while a fetch is known; once showTrackInfo has cleared the task,
                    // cancelling just closes the dialog.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        removeDialog(DIALOG_GETTING_INFO);
                    }
                }
            });
            return progress;
        }
        if (id == DIALOG_TRACK_INFO) {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            DialogInterface.OnClickListener closed = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    // OK and cancel both clear the flag, so onPrepareDialog leaves the view alone
                    // until a new item raises it again.
                    showingTrackInfo = false;
                }
            };
            return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, closed)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
        }
        return super.onCreateDialog(id);
    }

    /**
     * Fills dialog 2 from the fields. An empty artist, album, year, shoutcast or description hides
     * its heading, line and text.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Skipped for dialog 3, and when no item has been set up or the view was never built.
        if (id != DIALOG_TRACK_INFO || !showingTrackInfo || trackInfoView == null) {
            return;
        }
        TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
        // A null or empty title shows the track_has_no_title text instead.
        title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                ? trackInfoTitle : getString(R.string.track_has_no_title));
        showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
        showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
        showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
        showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text,
                trackInfoShoutcast);
        showSection(R.id.description_heading, R.id.description_line, R.id.description_text,
                trackInfoDescription);
        final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
        // Posted, so that the offset is applied after layout.
        scrollview.post(new Runnable() {
            @Override
            public void run() {
                scrollview.scrollTo(0, trackInfoScrollY);
            }
        });
    }

    private void showSection(int headingId, int lineId, int textId, String text) {
        // Null counts as empty, so a null field hides its section.
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }
}
