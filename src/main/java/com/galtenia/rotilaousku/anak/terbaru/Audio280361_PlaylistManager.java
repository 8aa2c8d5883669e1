/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread: LOAD reads a stored
 * playlist if it is young enough, EXPAND adds tracks from string-array resources to the current
 * playlist, and SAVE writes it out. The loaded or expanded playlist is kept in a static field that
 * other classes reach through the static getter and setter. Each step writes a PlaylistStatus both
 * to a field and to SharedPreferences, so other components can poll it with the static status
 * helpers. Results go out as broadcasts; failures use one ERROR broadcast that carries the status
 * name. CANCEL is caught in onStartCommand on the main thread, which is why the fields touched
 * from both threads are volatile.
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

public class Audio280361_PlaylistManager extends IntentService {
    /**
     * Shared by all service instances; set by a successful LOAD or EXPAND and read by EXPAND and
     * SAVE.
     */
    private static Playlist currentPlaylist;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load and save, so CANCEL and onDestroy can mark the job in progress as
     * cancelled.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistBuilder;
    /**
     * Set from the main thread by CANCEL and checked by the worker thread between steps.
     */
    private volatile boolean cancelled;

    public Audio280361_PlaylistManager() {
        super("Audio280361_PlaylistManager");
    }

    /**
     * Returns null on any failure, having already set the reason as status. A maxAgeMillis of zero
     * or less turns off the age check. For example, a store written 2 hours ago has an age of
     * 7,200,000 ms, under the one-day default of 86,400,000, so it is read and marked FRESH. A
     * negative age, from a timestamp after the current time, counts as STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist;
        this.playlistStore = new Playlist.PlaylistLoader();
        if (this.playlistStore == null) {
            playlist = null;
        } else {
            try {
                // The time is taken before opening, so the time the open takes is not added to the
                // age.
                long currentTimeMillis = System.currentTimeMillis();
                this.playlistStore.open(this, filename);
                // A cancelled load returns null without a status change; onHandleIntent reports it
                // as CANCELLED_LOADING.
                if (this.playlistStore.isCancelled() || this.playlistStore.hasFailed()) {
                    playlist = null;
                    if (this.playlistStore.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    long age = currentTimeMillis - this.playlistStore.timestamp;
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = this.playlistStore.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                playlist = null;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                playlist = null;
            }
        }
        return playlist;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean saveAfterExpanding;
        if (intent != null) {
            String action = intent.getAction();
            if ("com.galtenia.rotilaousku.anak.terbaru.Audio280361.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.FILENAME");
                // Stores older than one day are rejected when the caller gives no max age.
                long maxAgeMillis = intent.getLongExtra("com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked first, so a cancelled load is reported as cancelled
                    // even if a playlist was read.
                    if (this.cancelled || (this.playlistStore != null && this.playlistStore.isCancelled()) || (this.playlistBuilder != null && this.playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.galtenia.rotilaousku.anak.terbaru.Audio280361.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    } else if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.galtenia.rotilaousku.anak.terbaru.Audio280361.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced only on success, so a failed load keeps
                        // the previous one.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A missing or empty filename fails at once, before any file is touched.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.galtenia.rotilaousku.anak.terbaru.Audio280361.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works only on a playlist already set by an earlier LOAD or by
                // setCurrentPlaylist.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // Each of the four ids must name a string-array resource; missing extras give
                    // 0.
                    int filesResId = intent.getIntExtra("com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.FILENAME");
                    // Saving needs both the flag and a non-empty filename. A null filename with
                    // the flag set still leads to savePlaylist, which reports ERROR_SAVING.
                    if ("".equals(filename) || !intent.getBooleanExtra("com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                        saveAfterExpanding = false;
                    } else {
                        saveAfterExpanding = true;
                    }
                    Playlist expandedPlaylist = null;
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder keeps the source id and name; the other metadata fields
                            // are copied below before the tracks are added.
                            this.playlistBuilder = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (this.playlistBuilder != null) {
                                String[] fileNames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander expander = this.playlistBuilder;
                                expander.description = playlist.description;
                                expander.imageUrl = playlist.imageUrl;
                                expander.author = playlist.author;
                                expander.category = playlist.category;
                                expandedPlaylist = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after build, so an expansion cancelled while building is thrown away
                    // even if it produced a playlist.
                    if (this.playlistBuilder != null && this.playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // EXPANDED is set before the save, which then moves the status on to
                        // SAVING and SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.galtenia.rotilaousku.anak.terbaru.Audio280361.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra("com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.galtenia.rotilaousku.anak.terbaru.Audio280361.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static playlist holds now; null or an empty filename ends as
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.FILENAME"));
            } else if ("com.galtenia.rotilaousku.anak.terbaru.Audio280361.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.galtenia.rotilaousku.anak.terbaru.Audio280361.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistStore != null) {
                // The store is cancelled by setting its state directly, while the builder has its
                // own cancel method.
                this.playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.playlistBuilder != null) {
                this.playlistBuilder.cancel();
            }
            // Stopping the service leads to onDestroy, which cancels anything still pending or
            // running.
            stopSelf();
        }
        // The CANCEL intent is still queued, and its branch in onHandleIntent does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the stored status, so callers see the last step even from a different service
     * instance. If no status has been written yet, the result is UNKNOWN. Only setStatus writes
     * this key, and it always writes an enum name, so valueOf can parse it.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.galtenia.rotilaousku.anak.terbaru.Audio280361.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * Uses commit rather than apply, so the status is on disk before the next step or broadcast.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences sharedPreferences = getSharedPreferences("com.galtenia.rotilaousku.anak.terbaru.Audio280361.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Both checks read the stored status, not the field, since they are static and have no service
     * instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A null playlist or a missing filename fails before any store is created. Otherwise a new
     * loader wraps the playlist and takes over playlistStore, and a successful save sends
     * PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        this.playlistStore = new Playlist.PlaylistLoader(playlist);
        if (this.playlistStore == null) {
            return;
        }
        try {
            this.playlistStore.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.galtenia.rotilaousku.anak.terbaru.Audio280361.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sends the status current at the time of the call, so callers set the failure status first.
     * The filename and playlist id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.galtenia.rotilaousku.anak.terbaru.Audio280361.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A running or pending store is cancelled unless a save is under way, so a write in
        // progress is left to finish.
        if (!(this.status == PlaylistStatus.SAVING || this.playlistStore == null || (!this.playlistStore.isRunning() && !this.playlistStore.isPending()))) {
            this.playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        // The builder is cancelled only while it is pending or running.
        if (this.playlistBuilder != null && (this.playlistBuilder.isPending() || this.playlistBuilder.isRunning())) {
            this.playlistBuilder.cancel();
        }
        super.onDestroy();
    }
}
