/*
 * Tests the helper callbacks of Audio280411 and Audio280457 directly, without the screens' fetch
 * tasks. Each test opens a screen, shows dialog 3 as a fetch would, and calls a callback or
 * runnable by hand. It then idles the main looper and reads the fields of dialog 2. One item is
 * used throughout, so its title and description can be checked on every path. The cases cover
 * stream results, file tags, the no-tag fallback, and failures that end in a toast.
 */
package com.galtenia.rotilaousku.anak.terbaru;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The helpers of both screens close the "getting track info" dialog (3) and show the track info
 * dialog (2) with the item's fields, or a toast.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio280411And457Test {

    /**
     * A FILE item whose title Song and description are expected in dialog 2 on every successful
     * path below.
     */
    private final AudioItem item =
            new AudioItem("song.mp3", "Song", "About the song", AudioItem.TrackType.FILE);

    /** A screen that shows dialog 3, as while a fetch runs. */
    private static <T extends Audio280411> T gettingInfo(Class<T> screen) {
        // setup() takes the activity through create, start and resume. Audio280457 is also passed
        // here, since the bound requires a subclass of Audio280411.
        T activity = Robolectric.buildActivity(screen).setup().get();
        activity.showDialog(3);
        assertTrue(shadowOf(activity).getDialogById(3).isShowing());
        return activity;
    }

    /** Dialog 3 is removed (its Robolectric shadow only forgets it) and dialog 2 shows. */
    private static Dialog trackInfoShown(Audio280411 activity) {
        // Idles the main looper first, so any posted dialog work has run before the checks.
        shadowOf(getMainLooper()).idle();
        assertNull(shadowOf(activity).getDialogById(3));
        Dialog dialog = shadowOf(activity).getDialogById(2);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // Returns null for a hidden view, so assertNull means the line is not shown, not that it
        // is empty.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void streamFiguresShowAndBadStatusPagesAreKept() {
        Audio280411 a411 = gettingInfo(Audio280411.class);
        // Of the seven values, 3, 40, 100, 9 and 128 appear in the stream lines below, and Live is
        // appended to the title after a blank line.
        new Audio280411_MetadataFetchCallback(a411, item).onLoaded(new LoadResult(3, 1, 40, 100, 9, 128, "Live"));
        Dialog dialog = trackInfoShown(a411);
        assertEquals("Song\n\nLive", text(dialog, R.id.title_text));
        assertEquals("The stream is online\nListeners: 3 (9 unique)\nPeak listeners: 40\n"
                + "Maximum listeners: 100\nBitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
        // The stream result fills no artist, so that line is hidden.
        assertNull(text(dialog, R.id.artist_text));
        assertEquals("About the song", text(dialog, R.id.description_text));

        Audio280457 a457 = gettingInfo(Audio280457.class);
        // An empty LoadResult shows the plain title and hides the stream lines.
        new Audio280457_MetadataFetchCallback(a457, item).onLoaded(LoadResult.empty());
        dialog = trackInfoShown(a457);
        assertEquals("Song", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));

        // A failed fetch also closes the progress and shows the item without stream figures.
        a411.showDialog(3);
        a457.showDialog(3);
        // With code -2 the progress closes and dialog 2 shows, but no URL is recorded, and
        // trackInfoShoutcast ends up as an empty string.
        new Audio280411_MetadataFetchCallback(a411, item).onError("http://a/", -2);
        new Audio280457_MetadataFetchCallback(a457, item).onError("http://b/", -2);
        trackInfoShown(a411);
        trackInfoShown(a457);
        assertEquals("", a411.trackInfoShoutcast);
        assertNull(a411.lastBadUrl);
        assertNull(a457.lastBadUrl);
        // Codes -3 and -1 do record the failing URL in lastBadUrl on each screen.
        new Audio280411_MetadataFetchCallback(a411, item).onError("http://a/", -3);
        new Audio280457_MetadataFetchCallback(a457, item).onError("http://b/", -1);
        assertEquals("http://a/", a411.lastBadUrl);
        assertEquals("http://b/", a457.lastBadUrl);
    }

    @Test
    public void fileTagsShowWithTheItem() {
        // The tag title t is not shown on Audio280411; dialog 2 keeps the item's title Song.
        TrackInfo tags = new TrackInfo("t", "Artist", "Album", "1999", "", 0);
        Audio280411 a411 = gettingInfo(Audio280411.class);
        new Audio280411_TrackInfoReadyCallback(a411, item).onTrackInfo(tags);
        Dialog dialog = trackInfoShown(a411);
        assertEquals("Song", text(dialog, R.id.title_text));
        assertEquals("Artist", text(dialog, R.id.artist_text));
        assertEquals("Album", text(dialog, R.id.album_text));
        assertEquals("1999", text(dialog, R.id.year_text));
        assertEquals("About the song", text(dialog, R.id.description_text));

        Audio280457 a457 = gettingInfo(Audio280457.class);
        new Audio280457_TrackInfoReadyCallback(a457, item).onTrackInfo(tags);
        dialog = trackInfoShown(a457);
        assertEquals("Artist", text(dialog, R.id.artist_text));
        assertEquals("1999", text(dialog, R.id.year_text));
        assertEquals("About the song", text(dialog, R.id.description_text));
    }

    @Test
    public void withoutTagsOnlyTitleAndDescriptionShow() {
        Audio280411 a411 = gettingInfo(Audio280411.class);
        // The fallback runnable shows only the item's own fields, while tag lines such as album
        // and year stay hidden.
        new Audio280411_TrackInfoFallbackRunnable(a411, item).run();
        Dialog dialog = trackInfoShown(a411);
        assertEquals("Song", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.album_text));
        assertEquals("About the song", text(dialog, R.id.description_text));

        Audio280457 a457 = gettingInfo(Audio280457.class);
        new Audio280457_TrackInfoFallbackRunnable(a457, item).run();
        dialog = trackInfoShown(a457);
        assertEquals("Song", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.year_text));
        assertEquals("About the song", text(dialog, R.id.description_text));
    }

    @Test
    public void failureClosesTheProgressWithAToast() {
        Audio280411 a411 = gettingInfo(Audio280411.class);
        // A failure removes dialog 3 and toasts without showing dialog 2.
        new Audio280411_TrackInfoFailureRunnable(a411).run();
        assertNull(shadowOf(a411).getDialogById(3));
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());

        Audio280457 a457 = gettingInfo(Audio280457.class);
        new Audio280457_TrackInfoFailureRunnable(a457).run();
        assertNull(shadowOf(a457).getDialogById(3));
        // Two toasts in all means Audio280457 toasted as well, though its text is not checked.
        assertEquals(2, ShadowToast.shownToastCount());
    }
}
