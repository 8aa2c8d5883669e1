/*
 * Builds, walks and stores playlists. PlaylistExpander turns four parallel resource arrays into
 * items, fetching each podcast feed over HTTP and flattening it into episodes, then builds a
 * Playlist. Playlist keeps the current index and moves it through list order or a shuffled
 * permutation under the repeat mode. PlaylistLoader writes a Playlist to a private JSON file and
 * reads it back. Expander and loader share the LoadState cycle PENDING, RUNNING, then DONE or
 * FAILED; CANCELLED may be set from another thread, and finish only replaces RUNNING, so a cancel
 * is never overwritten.
 */
package com.galtenia.rotilaousku.anak.terbaru;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * An ordered list of tracks with a current index and a play order. The id is the screen's marker,
 * "AudioNNN/playlist_…": its part before the last slash is the asset folder of the tracks.
 */
public class Playlist extends PlaylistInfo {

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum AdvanceReason {
        MANUAL
    }

    public enum LoadMode {
        AUTOMATIC
    }

    /**
     * May be null, as for a file saved without an id; then folder is null and isSamePlaylist is
     * false against every list.
     */
    public String id;
    public String folder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** The last playback state, which the screens save with the list position. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * The list given to the constructor, held rather than copied; build() passes the expander's
     * own list.
     */
    private final List<AudioItem> items;
    /** The play order in SHUFFLE mode: a permutation of the item indexes. */
    private int[] order;
    /**
     * Either -1 for no current track or a valid index; setCurrentIndex and move keep it so.
     */
    private int currentIndex = -1;

    Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.items = items;
        // "Audio12/playlist_a" gives folder "Audio12"; an id without a slash, or with its only
        // slash first, gives null.
        int slash = id == null ? -1 : id.lastIndexOf('/');
        this.folder = slash > 0 ? id.substring(0, slash) : null;
        // The identity order, so an unshuffled list walks the same way in both shuffle modes.
        this.order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /** True when a track type names a podcast feed, which the managers expand. */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesArrayRes);
        String[] files = res.getStringArray(filesArrayRes);
        // Stops at the shorter of the two arrays, so types beyond the file list are not checked.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (trackType(types[i]) == AudioItem.TrackType.PODCAST) {
                return true;
            }
        }
        return false;
    }

    /** Playlists hold no shared state, so there is nothing to check before they are compared. */
    public static void checkState() {
    }

    private static AudioItem.TrackType trackType(String name) {
        // Trims and upper-cases with Locale.US so " podcast" matches PODCAST on any device locale;
        // a name with no constant makes valueOf throw IllegalArgumentException.
        return AudioItem.TrackType.valueOf(name.trim().toUpperCase(Locale.US));
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return items.get(index);
    }

    /** The item's URI, which is also its key in the download cache. */
    public String getItemKey(int index) {
        return items.get(index).uri;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index clears the selection: with five items, setCurrentIndex(5) leaves
        // -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // Guards against -1, so isCurrentIndex(-1) is false even with no current track.
        return currentIndex != -1 && currentIndex == index;
    }

    /** Null when no track is current. */
    public AudioItem getCurrentItem() {
        return isValidIndex(currentIndex) ? items.get(currentIndex) : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // The first match wins when the list holds the same item twice.
            if (items.get(i).isSameItem(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first track with this URI; later duplicates are never found.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Same marker: both lists come from the same screen. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** Same list in the same play order, so shuffling one of them needs no second shuffle. */
    public boolean hasSameOrder(Playlist other) {
        // Two unshuffled lists with the same marker both have the identity order and compare
        // equal.
        return isSamePlaylist(other) && Arrays.equals(order, other.order);
    }

    public boolean isEqualTo(Object other) {
        // Identity only: two lists with the same id and items are not equal here.
        return this == other;
    }

    /** Draws a new play order; the list itself keeps its order. */
    public void shuffle() {
        List<Integer> indexes = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            indexes.add(i);
        }
        // Shuffles a fresh index list, then copies it into the existing order array, whose length
        // was fixed at construction.
        Collections.shuffle(indexes);
        for (int i = 0; i < order.length; i++) {
            order[i] = indexes.get(i);
        }
    }

    /**
     * Moves to the next track of the play order. ALL_TRACKS wraps around from the last track to
     * the first; otherwise the list ends there and no track is current.
     */
    public void advance(AdvanceReason reason) {
        move(1);
    }

    /** Moves to the previous track. ALL_TRACKS wraps around; otherwise the first track stays. */
    public void previous() {
        move(-1);
    }

    private void move(int step) {
        int count = items.size();
        if (count == 0) {
            return;
        }
        boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE;
        // The start slot for no current track: forward from -1 lands on slot 0, backward from
        // count lands on the last slot.
        int position = step > 0 ? -1 : count;
        // Finds the current track's slot in the play order. With order {2, 0, 1} and current index
        // 0 the slot is 1, so advancing goes to slot 2, track 1.
        for (int i = 0; i < count && currentIndex != -1; i++) {
            if ((shuffled ? order[i] : i) == currentIndex) {
                position = i;
            }
        }
        position += step;
        if (position < 0 || position >= count) {
            if (repeatMode == RepeatMode.ALL_TRACKS) {
                // Wraps: with three tracks, slot 3 becomes (3 + 3) % 3 = 0 and slot -1 becomes (-1
                // + 3) % 3 = 2.
                position = (position + count) % count;
            } else {
                // OFF and ONE_TRACK alike: stepping back from the first slot stays on it, stepping
                // past the last leaves no current track.
                position = position < 0 ? 0 : -1;
            }
        }
        // Maps the slot back to an item index; in SEQUENTIAL mode the slot is the index.
        currentIndex = position == -1 ? -1 : shuffled ? order[position] : position;
    }

    /**
     * Builds a playlist from the four parallel track arrays (files, titles, descriptions, types).
     * The screens build a fixed list with it; the managers, on their worker thread, expand a list
     * whose podcast feed entries are fetched over HTTP and replaced by their episodes.
     */
    public static class PlaylistExpander extends PlaylistInfo {
        /** Becomes the playlist id. */
        public String key;
        public LoadMode loadMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile so a cancel() from another thread stops the loops in addTracks and addEpisodes
         * at their next check.
         */
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

        /**
         * Leaves key null, so a playlist built from it has no id and no folder.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.key = id;
            this.name = name;
        }

        public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Only PENDING starts a run; once the state is DONE, FAILED or CANCELLED, the loop
            // below does not run and a second call adds nothing.
            if (state == PlaylistLoader.LoadState.PENDING) {
                state = PlaylistLoader.LoadState.RUNNING;
            }
            try {
                // The titles, descriptions and types arrays are read at each index of files, so
                // they must be at least as long.
                for (int i = 0; i < files.length && state == PlaylistLoader.LoadState.RUNNING; i++) {
                    AudioItem.TrackType type = trackType(types[i]);
                    if (type == AudioItem.TrackType.PODCAST) {
                        // The feed's own title and description entries are not used; its episodes
                        // take its place in the list.
                        addEpisodes(files[i]);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
                // finish keeps a cancel that came in during the loop.
                finish(PlaylistLoader.LoadState.DONE);
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                // Items added before the failure stay in the list, but build() returns null for
                // FAILED.
                finish(PlaylistLoader.LoadState.FAILED);
            }
            return this;
        }

        /** Reads an RSS feed: each item with an enclosure becomes a remote track. */
        private void addEpisodes(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            try {
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser detect it from the document.
                parser.setInput(connection.getInputStream(), null);
                AudioItem episode = null;
                int event = parser.getEventType();
                while (event != XmlPullParser.END_DOCUMENT && state == PlaylistLoader.LoadState.RUNNING) {
                    // Null for text and document events; the literal-first equals calls below
                    // handle that.
                    String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
                        episode = new AudioItem(null, "", "", AudioItem.TrackType.REMOTE);
                    } else if (event == XmlPullParser.START_TAG && episode != null && "title".equals(tag)) {
                        // nextText moves the parser to the closing tag, which the next() below
                        // steps over.
                        episode.title = parser.nextText();
                    } else if (event == XmlPullParser.START_TAG && episode != null && "description".equals(tag)) {
                        episode.description = parser.nextText();
                    } else if (event == XmlPullParser.START_TAG && episode != null && "enclosure".equals(tag)) {
                        episode.uri = parser.getAttributeValue(null, "url");
                    } else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                        // An item without an enclosure url is dropped.
                        if (episode != null && episode.uri != null) {
                            items.add(episode);
                        }
                        episode = null;
                    }
                    event = parser.next();
                }
            } finally {
                connection.disconnect();
            }
        }

        private void finish(PlaylistLoader.LoadState result) {
            if (state == PlaylistLoader.LoadState.RUNNING) {
                state = result;
            }
        }

        /** Null when the expansion was cancelled or a feed could not be read. */
        public Playlist build() {
            if (state == PlaylistLoader.LoadState.CANCELLED || state == PlaylistLoader.LoadState.FAILED) {
                return null;
            }
            // The new playlist shares this expander's item list and starts with no current track.
            Playlist playlist = new Playlist(key, items);
            copyInfoTo(playlist);
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            // The shuffled order is drawn once here, before any track is current.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }

        public void cancel() {
            state = PlaylistLoader.LoadState.CANCELLED;
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's private storage. The managers may set
     * the state to CANCELLED from another thread; a file that is no playlist leaves it FAILED.
     */
    public static class PlaylistLoader {

        public enum LoadState {
            PENDING, RUNNING, DONE, FAILED, CANCELLED
        }

        public volatile LoadState state = LoadState.PENDING;
        /** The file's modification time, in milliseconds. */
        public long timestamp;
        /**
         * Null after the no-argument constructor until open parses a file.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when there is no such file. */
        public void open(Context context, String fileName) throws IOException {
            // Opened before start(), so a missing file throws while the state is still PENDING.
            InputStream in = context.openFileInput(fileName);
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            try {
                start();
                // File.lastModified gives 0 when the file cannot be read.
                timestamp = context.getFileStreamPath(fileName).lastModified();
                byte[] buffer = new byte[8192];
                // The state is checked between reads, so a cancel stops the copy and the return
                // below skips parsing.
                for (int n = in.read(buffer); n != -1 && state == LoadState.RUNNING; n = in.read(buffer)) {
                    text.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            if (state != LoadState.RUNNING) {
                return;
            }
            try {
                // Assigned only after fromJson succeeds, so a broken file keeps the previous
                // playlist.
                Playlist read = fromJson(new JSONObject(text.toString("UTF-8")));
                playlist = read;
                finish(LoadState.DONE);
            } catch (JSONException e) {
                e.printStackTrace();
                finish(LoadState.FAILED);
            }
        }

        public Playlist read(Context context) {
            return playlist;
        }

        public void save(Context context, String fileName) throws IOException {
            start();
            try {
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(toJson(playlist).toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                finish(LoadState.DONE);
            } catch (JSONException e) {
                // A JSON error ends FAILED and reaches the caller as an IOException, the only
                // checked exception save declares.
                finish(LoadState.FAILED);
                throw new IOException(e);
            }
        }

        private void start() {
            if (state == LoadState.PENDING) {
                state = LoadState.RUNNING;
            }
        }

        private void finish(LoadState result) {
            if (state == LoadState.RUNNING) {
                state = result;
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            // The play order and current index are private to Playlist and not written, so a
            // reloaded list has the identity order and no current track.
            playlist.writeInfo(json);
            json.put("id", playlist.id);
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                // putOpt skips null values, and fromJson reads missing fields back as null through
                // optString with a null fallback.
                tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .putOpt("description", item.description).putOpt("artist", item.artist)
                        .putOpt("album", item.album).putOpt("year", item.year).put("type", item.type.name()));
            }
            return json.put("tracks", tracks);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            List<AudioItem> items = new ArrayList<AudioItem>();
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
                        track.optString("description", null), AudioItem.TrackType.valueOf(track.getString("type")));
                item.artist = track.optString("artist", null);
                item.album = track.optString("album", null);
                item.year = track.optString("year", null);
                items.add(item);
            }
            // A file without an id gives a playlist with null id and folder.
            Playlist playlist = new Playlist(json.optString("id", null), items);
            playlist.readInfo(json);
            return playlist;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }
    }
}
