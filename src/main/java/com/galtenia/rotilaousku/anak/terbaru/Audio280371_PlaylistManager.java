/*
 * Loads, expands and saves playlists on the IntentService worker thread, one request at a time.
 * Each request records its progress in a private SharedPreferences status key and broadcasts its
 * outcome. The playlist is handed between requests through the static loadedPlaylist: LOAD sets
 * it, EXPAND reads it and replaces it with the expanded copy, and SAVE writes it to a file. EXPAND
 * and SAVE therefore need a prior LOAD or a setCurrentPlaylist call. onStartCommand runs on the
 * main thread and can cancel the loader or expander while the worker is using it.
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
public class Audio280371_PlaylistManager extends IntentService {
	/**
	 * Loader for the load or save in progress, replaced on each call. It is volatile because
	 * onStartCommand and onDestroy mark it cancelled from another thread.
	 */
	private volatile Playlist.PlaylistLoader store;
	/**
	 * Expander for the current EXPAND request, also cancelled from outside the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by ACTION_CANCEL in onStartCommand on the main thread and read on the worker thread.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status written, which starts as UNKNOWN.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Playlist shared between requests and exposed to callers through getCurrentPlaylist and
	 * setCurrentPlaylist.
	 */
	private static Playlist loadedPlaylist;
	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.EXPANDING;
	}
	/**
	 * Reads the persisted status, so callers can ask without a running service. It returns UNKNOWN
	 * when the key is absent, and valueOf accepts only names that writeStatus stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (null != prefs && prefs.contains(PREF_KEY_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	@Override
	public void onCreate() {
		super.onCreate();
	}
	@Override
	public void onDestroy() {
		// A running save is left alone so the file write can finish. A pending or running load is
		// marked cancelled, and the expander is cancelled in every status.
		if (status != PlaylistStatus.SAVING) {
			if (null != store && (store.isRunning() || store.isPending()))
				store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (null != expander && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	public Audio280371_PlaylistManager() {
		super("Audio280371_PlaylistManager");
	}

	/**
	 * Returns null unless the file opens, is neither cancelled nor failed, and is young enough.
	 * The age is measured from now, which is taken before open. With the default one-day limit
	 * (86,400,000 ms) and a file saved 2 hours ago, lifetime is 7,200,000 ms, so the file is read
	 * and the status is FRESH. A timestamp in the future gives a negative lifetime and the status
	 * STALE. A limit of zero or less skips the age check.
	 */
	private Playlist loadPlaylist(String filename, long maxLifeTimeInMillis) {
		store = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (null != store) {
			try {
				long now = System.currentTimeMillis();
				store.open(this, filename);
				// A cancelled load that has not failed writes no status here; onHandleIntent
				// detects the cancellation and reports it.
				if (!store.isCancelled() && !store.hasFailed()) {
					long lifetime = now - store.timestamp;
					if (maxLifeTimeInMillis <= 0l || (lifetime >= 0l && lifetime <= maxLifeTimeInMillis)) {
						playlist = store.read(this);
						writeStatus(PlaylistStatus.FRESH);
					}
					else {
						writeStatus(PlaylistStatus.STALE);
					}
				}
				else if (store.hasFailed()) {
					writeStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException ex) {
				writeStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex) {
				ex.printStackTrace();
				writeStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	/**
	 * A null playlist, a null filename or an empty filename skips straight to ERROR_SAVING. An
	 * IOException from save falls through to the same path.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (null != playlist && null != filename && !"".equals(filename)) {
			writeStatus(PlaylistStatus.SAVING);
			store = new Playlist.PlaylistLoader(playlist);
			if (null != store) {
				try {
					store.save(this, filename);
					writeStatus(PlaylistStatus.SAVED);
					Intent msg = new Intent();
					msg.setAction(BROADCAST_PLAYLIST_SAVED);
					msg.addCategory(Intent.CATEGORY_DEFAULT);
					msg.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(msg);
					// Returning here keeps a successful save from reaching the error status and
					// broadcast below.
					return;
				}
				catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		writeStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	/**
	 * commit() rather than apply() so that getStatus sees the new value as soon as this returns.
	 * The field copy serves onDestroy and the broadcasts.
	 */
	private void writeStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor ed = prefs.edit();
			if (null != ed) {
				ed.putString(PREF_KEY_STATUS, status.name());
				ed.commit();
			}
		}
	}
	/**
	 * The status extra comes from the field, so each caller writes its status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent msg = new Intent();
		msg.setAction(BROADCAST_ERROR_PLAYLIST);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra(EXTRA_STATUS, status.name());
		if (null != filename)
			msg.putExtra(EXTRA_FILENAME, filename);
		if (null != playlistId)
			msg.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(msg);
	}
	private static final String PREF_KEY_STATUS = "STATUS";
	private static final String SHARED_PREFS_NAME = "com.galtenia.rotilaousku.anak.terbaru.Audio280371.PlaylistManager";
	private static final String EXTRA_PLAYLIST_ID = "com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.STATUS";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.galtenia.rotilaousku.anak.terbaru.Audio280371.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.galtenia.rotilaousku.anak.terbaru.Audio280371.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.galtenia.rotilaousku.anak.terbaru.Audio280371.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.galtenia.rotilaousku.anak.terbaru.Audio280371.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR_PLAYLIST = "com.galtenia.rotilaousku.anak.terbaru.Audio280371.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String ACTION_SAVE_PLAYLIST = "com.galtenia.rotilaousku.anak.terbaru.Audio280371.PlaylistManager.action.SAVE";
	private static final String ACTION_LOAD_PLAYLIST = "com.galtenia.rotilaousku.anak.terbaru.Audio280371.PlaylistManager.action.LOAD";
	private static final String ACTION_CANCEL = "com.galtenia.rotilaousku.anak.terbaru.Audio280371.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND_PLAYLIST = "com.galtenia.rotilaousku.anak.terbaru.Audio280371.PlaylistManager.action.EXPAND";
	private static final String EXTRA_FILES_RES_ID  = "com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * IntentService delivers intents here one by one on its worker thread, in the order they
	 * arrived.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				writeStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, cached playlists older than one day count as stale.
				final long maxLifeTime = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (null != filename && !"".equals(filename))	{
					Playlist playlist = loadPlaylist(filename, maxLifeTime);
					// Cancellation is checked after the load because onStartCommand can flip these
					// flags mid-load. CANCELLED_LOADING replaces whatever status loadPlaylist
					// wrote, and any playlist read is discarded.
					if (cancelled || (null != store && store.isCancelled()) || (null != expander && expander.isCancelled())) {
						writeStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (null != playlist) {
							loadedPlaylist = playlist;
							if (null != loadedPlaylist) {
								Intent msg = new Intent();
								msg.setAction(BROADCAST_PLAYLIST_LOADED);
								msg.addCategory(Intent.CATEGORY_DEFAULT);
								loadedPlaylist = playlist;
								msg.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(msg);
							}
						}
						else {
							// The status extra tells why: STALE, NOT_FOUND or ERROR_LOADING.
							Intent msg = new Intent();
							msg.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							msg.addCategory(Intent.CATEGORY_DEFAULT);
							msg.putExtra(EXTRA_STATUS, status.name());
							msg.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(msg);
						}
					}
				}
				else {
					writeStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else
			if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				writeStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				// Works on the shared playlist; without one the request ends in ERROR_EXPANDING
				// with no playlist id.
				Playlist playlist = loadedPlaylist;
				String playlistId = null;
				if (null != playlist) {
					playlistId = playlist.id;
					// These four ids default to 0 when absent; getStringArray throws
					// Resources.NotFoundException for an id that is not a string-array resource.
					int  files_id  = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titles_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptions_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int tracktypes_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving. A null filename still passes through, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpand = "".equals(filename)? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel that arrives before expansion starts ends the request without
					// touching the resources.
					if (cancelled) {
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else
					if (null != playlist) {
						Resources rsrc = getResources();
						if (null != rsrc) {
							// The expander keeps the id and name of the loaded playlist and copies
							// its description, author, category and language below.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (null != expander) {
								String[] files    = rsrc.getStringArray(files_id),
										  titles  = rsrc.getStringArray(titles_id),
										  description   = rsrc.getStringArray(descriptions_id),
										  tracktypes    = rsrc.getStringArray(tracktypes_id);
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.category = playlist.category;
								expander.language = playlist.language;

								expandedPlaylist = expander.addTracks(files, titles, description, tracktypes).build();
							}
						}
					}
					// A cancel during expansion takes precedence, and the built playlist is
					// dropped.
					if (null != expander && expander.isCancelled()) {
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					if (null != expandedPlaylist) {
						writeStatus(PlaylistStatus.EXPANDED);
						if (null != expandedPlaylist) {
							loadedPlaylist = expandedPlaylist;
							if (null != loadedPlaylist) {
								Intent msg = new Intent();
								msg.setAction(BROADCAST_PLAYLIST_EXPANDED);
								msg.addCategory(Intent.CATEGORY_DEFAULT);
								loadedPlaylist = expandedPlaylist;
								msg.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								sendBroadcast(msg);
							}
							// The save runs after the EXPANDED broadcast, so its SAVING and SAVED
							// or ERROR_SAVING statuses follow EXPANDED.
							if (saveAfterExpand)
								savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						writeStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					writeStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else
			if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// savePlaylist writes SAVING again when its inputs are valid, or ERROR_SAVING
				// otherwise.
				writeStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(loadedPlaylist, filename);
			}
			else
			if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	/**
	 * Runs on the main thread before the intent is queued. A cancel therefore reaches the running
	 * loader or expander at once instead of waiting behind the current request. stopSelf then
	 * leads to onDestroy.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (null != store)
				store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			if (null != expander)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
