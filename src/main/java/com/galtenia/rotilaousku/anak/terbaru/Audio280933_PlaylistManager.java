/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast. A loaded or expanded playlist is kept in a static
 * field, which receivers read through getCurrentPlaylist once PLAYLIST_LOADED or PLAYLIST_EXPANDED
 * arrives. Every step records a PlaylistStatus both in a field and in private shared preferences,
 * so the static helpers can query progress with only a context. A cancel request is handled on the
 * main thread in onStartCommand: it sets a flag and marks the active loader or expander as
 * cancelled, and the worker checks these after each long step. EXPAND and SAVE work on the stored
 * playlist, so a LOAD must have succeeded first, or they end in ERROR_EXPANDING or ERROR_SAVING.
 */
package com.galtenia.rotilaousku.anak.terbaru;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio280933_PlaylistManager extends IntentService {
    /**
     * Request actions for onHandleIntent. CANCEL is acted on in onStartCommand, and its queued
     * copy is ignored.
     */
    public static final String ACTION_LOAD = "com.galtenia.rotilaousku.anak.terbaru.Audio280933.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.galtenia.rotilaousku.anak.terbaru.Audio280933.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.galtenia.rotilaousku.anak.terbaru.Audio280933.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.galtenia.rotilaousku.anak.terbaru.Audio280933.PlaylistManager.action.CANCEL";


    /**
     * Extra keys. FILENAME is read from requests and also put on the loaded, not-loaded, saved and
     * error broadcasts.
     */
    public static final String EXTRA_FILENAME = "com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = "com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Broadcasts sent by this service, each with CATEGORY_DEFAULT added.
     */
    public static final String BROADCAST_ERROR = "com.galtenia.rotilaousku.anak.terbaru.Audio280933.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.galtenia.rotilaousku.anak.terbaru.Audio280933.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.galtenia.rotilaousku.anak.terbaru.Audio280933.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.galtenia.rotilaousku.anak.terbaru.Audio280933.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.galtenia.rotilaousku.anak.terbaru.Audio280933.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Name of the private preferences file and the key under which status.name() is stored.
     */
    private static final String PLAYLIST_MANAGER_SHARED_PREFS = "com.galtenia.rotilaousku.anak.terbaru.Audio280933.PlaylistManager";
    private static final String PLAYLIST_MANAGER_SHARED_PREFS_STATUS = "STATUS";

    /**
     * Volatile because the worker thread assigns it and onStartCommand and onDestroy read it on
     * the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so a playlist loaded by one service instance is still there after the IntentService
     * stops itself and a new instance handles the next request.
     */
    private static Playlist loadedPlaylist;
    /**
     * Only ever set to true, in onStartCommand. For the rest of this instance's life, any later
     * queued LOAD or EXPAND is therefore reported as cancelled.
     */
    private volatile boolean cancelled;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio280933_PlaylistManager() {
        super("Audio280933_PlaylistManager");
    }

    /**
     * Returns null until a load or expand succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() { // use this to get the loaded playlist after receiving broadcast PLAYLIST_LOADED
        return loadedPlaylist;
    }

    /**
     * Returns the playlist only when open succeeds and the file is young enough; every other path
     * returns null with the status explaining why. Example with the one-day default of 86,400,000
     * ms: a file two hours old has an age of 7,200,000, which is within range, so it is read and
     * the status is FRESH. A file 25 hours old is STALE. A negative age, meaning a timestamp after
     * now, is STALE too. A maxAgeMillis of zero or less skips the age check.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) { // load the playlist file
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // The time is taken before open, so age is measured from the start of the load.
                long now = System.currentTimeMillis();
                playlistStore.open(this, filename);
                // If the load was cancelled without an exception, no status is set here and the
                // status stays LOADING. A failed read is ERROR_LOADING.
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    long playlistFileAge = now - playlistStore.timestamp;
                    if (maxAgeMillis <= 0 || (playlistFileAge >= 0 && playlistFileAge <= maxAgeMillis)) {
                        playlist = playlistStore.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Replaces the shared playlist for every component of the process.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * On success it broadcasts PLAYLIST_SAVED with the filename and returns early. A null
     * playlist, a null or empty filename, or a failed write all fall through to ERROR_SAVING and
     * an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) { // save the playlist file
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader is stored in the field so that onStartCommand can mark it cancelled, and
            // so that onDestroy sees the SAVING status and leaves it alone.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent finishedIntent = new Intent();
                finishedIntent.setAction(Audio280933_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                finishedIntent.putExtra(Audio280933_PlaylistManager.EXTRA_FILENAME, filename);
                sendBroadcast(finishedIntent);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
                // drop to general error.
            }
        }
        // When filename is null, broadcastError leaves the filename extra off.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets both the field and the stored copy. The field feeds the STATUS extra of broadcasts, and
     * the stored copy feeds the static getters.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Use shared preferences to persist the playlist manager status.
        SharedPreferences playlistManagerPrefs = getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS, Context.MODE_PRIVATE);
        if (playlistManagerPrefs != null) {
            SharedPreferences.Editor editor = playlistManagerPrefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MANAGER_SHARED_PREFS_STATUS, status.name());
                // commit writes synchronously, so getStatus called from another component sees
                // the new value at once. The status also stays stored after the service is
                // destroyed.
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is read from the field, so every caller sets the status first. The filename
     * and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String triedFilename, String triedPlaylistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(Audio280933_PlaylistManager.BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(Audio280933_PlaylistManager.EXTRA_STATUS, status.name());
        if (triedFilename != null) {
            errorIntent.putExtra(Audio280933_PlaylistManager.EXTRA_FILENAME, triedFilename);
        }
        if (triedPlaylistId != null) {
            errorIntent.putExtra(Audio280933_PlaylistManager.EXTRA_PLAYLIST_ID, triedPlaylistId);
        }
        sendBroadcast(errorIntent);
        return;
    }

    /**
     * Reads the stored status, so it works from any component, including while this service is not
     * running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a load or an expansion is in progress, judged from the last status written.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * True between a SAVING or EXPANDING write and the next status change.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when no status has ever been stored. The stored string is always written
     * from status.name(), so valueOf maps it back to the same constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences playlistManagerPrefs = context.getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS, Context.MODE_PRIVATE);
        if (playlistManagerPrefs != null && playlistManagerPrefs.contains(Audio280933_PlaylistManager.PLAYLIST_MANAGER_SHARED_PREFS_STATUS)) {
            status = PlaylistStatus.valueOf(playlistManagerPrefs.getString(Audio280933_PlaylistManager.PLAYLIST_MANAGER_SHARED_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is not marked cancelled, so a write in progress can finish.
        // Pending or running loads and expansions are cancelled.
        if (status != PlaylistStatus.SAVING && playlistStore != null) {
            if (playlistStore.isPending() || playlistStore.isRunning()) {
                playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs LOAD, EXPAND and SAVE requests off the UI thread.
        if (intent != null) {
            String action = intent.getAction();
            // LOADING is stored before the filename is checked, so even a request without a
            // filename passes through LOADING before ERROR_LOADING.
            if (ACTION_LOAD.equals(action)) { // does not cancel before starting the load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // How old a cached playlist file may be and still be used.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancel can arrive while loadPlaylist runs, so the flag and both cancel
                    // states are checked afterwards. A cancelled load leaves the status at LOADING
                    // inside loadPlaylist, and CANCELLED_LOADING is set in the else branch.
                    if (!cancelled && (playlistStore == null || !playlistStore.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) { // file was loaded ok
                            if (playlist != null) {
                                Intent finishedIntent = new Intent();
                                finishedIntent.setAction(Audio280933_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                                finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is stored before the broadcast is sent, so a
                                // receiver that calls getCurrentPlaylist on PLAYLIST_LOADED already
                                // sees it.
                                Audio280933_PlaylistManager.setCurrentPlaylist(playlist);
                                finishedIntent.putExtra(Audio280933_PlaylistManager.EXTRA_FILENAME, filename);
                                sendBroadcast(finishedIntent);
                            }
                        }
                        else { // file load might have failed
                            // A null playlist here means STALE, NOT_FOUND or ERROR_LOADING. The
                            // status extra tells which one.
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(Audio280933_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra(Audio280933_PlaylistManager.EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(Audio280933_PlaylistManager.EXTRA_FILENAME, filename);
                            sendBroadcast(notLoadedIntent);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    // Reached when the filename extra is missing or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // Expands whichever playlist is currently stored, loaded or previously expanded.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = Audio280933_PlaylistManager.getCurrentPlaylist(); // which may be null
                Playlist expandedPlaylist = null;
                String playlistId = null;
                // Zero and null are defaults that stay unused when there is no stored playlist.
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                String[] files = null;
                String[] titles = null;
                String[] descriptions = null;
                String expandedPlaylistFilename = null;
                int trackTypesResId = 0;
                String[] trackTypes = null;
                boolean savePlaylistAfterExpanding = false;
                if (playlist != null) {
                    playlistId = playlist.id;
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    expandedPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still passes this test. In that case savePlaylist later
                    // rejects it and reports ERROR_SAVING after the expansion succeeds.
                    if (!"".equals(expandedPlaylistFilename)) {
                        savePlaylistAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // Checked before any resources are read, so a cancel that arrived earlier
                    // skips the expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else {
                        if (playlist != null) {
                            // Build a new playlist from the loaded one plus the tracks in the given resource arrays
                            Resources resources = getResources();
                            if (resources != null) {
                                // Assigned to the field before addTracks runs, so a CANCEL
                                // arriving during the expansion can reach it.
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                                if (expander != null) {
                                    // The four arrays are passed to addTracks in this order.
                                    files = resources.getStringArray(filesResId);
                                    titles = resources.getStringArray(titlesResId);
                                    descriptions = resources.getStringArray(descriptionsResId);
                                    trackTypes = resources.getStringArray(trackTypesResId);
                                    // These copied fields keep the loaded playlist's album art,
                                    // thumbnails, metadata and image URL on the expanded one.
                                    expander.albumArt = playlist.albumArt;
                                    expander.thumbnailFileNames = playlist.thumbnailFileNames;
                                    expander.metadata = playlist.metadata;
                                    expander.imageUrl = playlist.imageUrl;
                                    expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // The cancel check comes before the result is used, so a cancelled expansion
                    // is never stored or broadcast.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent finishedIntent = new Intent();
                            finishedIntent.setAction(Audio280933_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast, so receivers that call
                            // getCurrentPlaylist get the expanded playlist.
                            Audio280933_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
                            finishedIntent.putExtra(Audio280933_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(finishedIntent);
                        }
                        // Saving happens after PLAYLIST_EXPANDED is sent, and the status moves on
                        // from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                        if (savePlaylistAfterExpanding) {
                            savePlaylist(expandedPlaylist, expandedPlaylistFilename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // No stored playlist, so the error broadcast carries neither a filename nor a
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Stored before the inputs are checked. savePlaylist sets SAVING again for valid
                // input, and sets ERROR_SAVING when the playlist is null or the filename is
                // missing.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(Audio280933_PlaylistManager.getCurrentPlaylist(), filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }
}
