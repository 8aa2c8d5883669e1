/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through broadcasts. The static currentPlaylist carries data between
 * requests: a successful load or expand replaces it, and expand and save read it. A load or
 * setCurrentPlaylist must therefore come before those two. Each step records its PlaylistStatus in
 * a field and in private SharedPreferences, which the static getStatus and is… helpers read from
 * other components. A CANCEL intent is caught in onStartCommand, which flags the loader and
 * expander so the worker reports cancellation.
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

public class Audio280350_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and by callers of the static accessors; it lives only in memory, so
     * a new process starts with null.
     */
    private static Playlist currentPlaylist;

    /**
     * These are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader fileHandler;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent and never reset. From then on, every later LOAD and EXPAND handled by
     * this service instance reports cancellation.
     */
    private volatile boolean cancelled;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null unless the file is fresh. The status becomes STALE, NOT_FOUND or ERROR_LOADING.
     * If the loader reports cancelled without throwing, the status stays as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist ret = null;
        fileHandler = new Playlist.PlaylistLoader();
        if (fileHandler != null) {
            try {
                long now = System.currentTimeMillis();
                fileHandler.open(this, filename);
                if (!fileHandler.isCancelled() && !fileHandler.hasFailed()) {
                    long lastModif = fileHandler.timestamp;
                    long age = now - lastModif;
                    // A maxAge of zero or less turns off the age check; a future timestamp gives a
                    // negative age and counts as stale. Example: a one-day maxAge and a file
                    // written two days ago gives STALE and null.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        // FRESH is set only after read returns, so a read that throws IOException
                        // ends as ERROR_LOADING instead.
                        ret = fileHandler.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (fileHandler.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException exc) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return ret;
    }

    /**
     * Returns the status last stored by setStatus, or UNKNOWN if none was stored; valueOf throws
     * IllegalArgumentException for a stored string that matches no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences("com.galtenia.rotilaousku.anak.terbaru.Audio280350.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            ret = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return ret;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty input is reported as ERROR_SAVING without touching any file; otherwise
        // PLAYLIST_SAVED carries the filename, and an IOException sends ERROR with that filename.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing fileHandler means CANCEL and onDestroy now reach this saver; onDestroy
            // leaves it alone while the status is SAVING.
            fileHandler = new Playlist.PlaylistLoader(playlist);
            try {
                fileHandler.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.galtenia.rotilaousku.anak.terbaru.Audio280350.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.FILENAME", filename);
                this.sendBroadcast(broadcastIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * commit() writes synchronously, so the stored status is current before any broadcast that
     * follows. The field copy is what broadcastError and the LOAD failure broadcast read.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.galtenia.rotilaousku.anak.terbaru.Audio280350.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Receivers get the current status name plus the filename and playlist id when they are
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.galtenia.rotilaousku.anak.terbaru.Audio280350.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.sendBroadcast(broadcastIntent);
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus current = getStatus(ctx);
        return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus current = getStatus(ctx);
        return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
    }

    public Audio280350_PlaylistManager() {
        super("Audio280350_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // The loader is flagged cancelled only when the status is not SAVING, so a save in
        // progress is left to finish; a running or pending expander is always cancelled.
        if (status != PlaylistStatus.SAVING && fileHandler != null && (fileHandler.isRunning() || fileHandler.isPending())) {
            fileHandler.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as soon as an intent arrives, while
        // onHandleIntent would see CANCEL only after the current request finishes. The intent
        // still goes to super, so it is queued and later reaches the empty CANCEL branch.
        if (intent != null && "com.galtenia.rotilaousku.anak.terbaru.Audio280350.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;

            if (fileHandler != null) {
                fileHandler.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.galtenia.rotilaousku.anak.terbaru.Audio280350.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.FILENAME");
                // A missing max age defaults to one day; zero or less turns off the staleness
                // check in loadPlaylist.
                long maxAgeMillis = intent.getLongExtra("com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after loading, so a CANCEL during the load reports
                    // CANCELLED_LOADING even if a playlist was read, and currentPlaylist is not
                    // replaced. An expander left from an earlier EXPAND also counts here.
                    if (!cancelled && (fileHandler == null || !fileHandler.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.galtenia.rotilaousku.anak.terbaru.Audio280350.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is set before the broadcast is sent, so a
                                // receiver calling getCurrentPlaylist sees the new playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra("com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.FILENAME", filename);
                                this.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // The status tells receivers why loading failed: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.galtenia.rotilaousku.anak.terbaru.Audio280350.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.FILENAME", filename);
                            this.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A missing or empty filename fails at once with ERROR_LOADING; a null name
                    // sends no filename extra.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if ("com.galtenia.rotilaousku.anak.terbaru.Audio280350.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Expands the playlist last loaded or set; if none is present, the request fails
                // with ERROR_EXPANDING and no playlist id.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    Playlist expandedPlaylist = null;
                    // All resource ids default to 0; getStringArray throws
                    // Resources.NotFoundException for an id that names no array.
                    int filesResId = intent.getIntExtra("com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descrResId = intent.getIntExtra("com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty check, so with the flag set the save still
                    // runs, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (!cancelled) {
                        if (playlist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // The expander takes id and name here and the metadata fields
                                // below, then builds a new playlist from the four resource arrays.
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                                if (expander != null) {
                                    String[] fileNames = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descrResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);

                                    expander.author = playlist.author;
                                    expander.category = playlist.category;
                                    expander.description = playlist.description;
                                    expander.imageUrl = playlist.imageUrl;
                                    expandedPlaylist = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }

                    // If the expander reports cancelled, any built result is discarded and
                    // currentPlaylist stays as it was.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.galtenia.rotilaousku.anak.terbaru.Audio280350.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast, and the save below
                            // writes this expanded playlist, not the one read at the start.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra("com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            this.sendBroadcast(broadcastIntent);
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

            } else if ("com.galtenia.rotilaousku.anak.terbaru.Audio280350.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes whatever currentPlaylist holds; if nothing was loaded, expanded or
                // set, savePlaylist reports ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra("com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);

            } else if ("com.galtenia.rotilaousku.anak.terbaru.Audio280350.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }
}
