package com.galtenia.rotilaousku.anak.terbaru;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 The PlaylistManager can load a playlist from disk,
 or it can expand a playlist stored in memory into a
 full playlist and save it to disk.
 
 ACTION_LOAD takes the file name in EXTRA_FILENAME and can optionally
 be given EXTRA_MAX_AGE_MILLISECS; a DEFAULT_MAX_AGE of one day is
 supplied by this class. If the stored playlist is older than the
 maximum age, the status becomes STALE and ACTION_NOT_LOADED_BROADCAST
 is sent with that status.
 
 ACTION_EXPAND expands the current playlist, using the string array
 resources given by EXTRA_FILES_RESOURCE_ID, EXTRA_TITLES_RESOURCE_ID,
 EXTRA_DESCRIPTIONS_RESOURCE_ID and EXTRA_TRACK_TYPES_RESOURCE_ID.
 If EXTRA_SAVE_AFTER_EXPANDING is true and EXTRA_FILENAME is not an
 empty string, the expanded playlist is then saved under that name.
 
 ACTION_SAVE saves the current playlist under EXTRA_FILENAME.
 
 ACTION_CANCEL stops a running load or expansion.
 
 Errors are sent with ACTION_ERROR_BROADCAST, carrying the status
 in EXTRA_STATUS.
 */
public class Audio280411_PlaylistManager extends IntentService {
	public static final String ACTION_LOAD = "com.galtenia.rotilaousku.anak.terbaru.Audio280411.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.galtenia.rotilaousku.anak.terbaru.Audio280411.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.galtenia.rotilaousku.anak.terbaru.Audio280411.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.galtenia.rotilaousku.anak.terbaru.Audio280411.PlaylistManager.action.CANCEL";
	public static final String EXTRA_FILENAME = "com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RESOURCE_ID = "com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RESOURCE_ID = "com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = "com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RESOURCE_ID = "com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String ACTION_SAVED_BROADCAST = "com.galtenia.rotilaousku.anak.terbaru.Audio280411.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_EXPANDED_BROADCAST = "com.galtenia.rotilaousku.anak.terbaru.Audio280411.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_LOADED_BROADCAST = "com.galtenia.rotilaousku.anak.terbaru.Audio280411.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_NOT_LOADED_BROADCAST = "com.galtenia.rotilaousku.anak.terbaru.Audio280411.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_ERROR_BROADCAST = "com.galtenia.rotilaousku.anak.terbaru.Audio280411.PlaylistManager.broadcast.ERROR";
	/**
	 * 86,400,000 ms = 24 × 60 × 60 × 1000. ACTION_LOAD uses this when it carries no
	 * EXTRA_MAX_AGE_MILLISECS.
	 */
	public static final long DEFAULT_MAX_AGE = 86400000; // 24 hours
	private static final String PREFERENCES = "com.galtenia.rotilaousku.anak.terbaru.Audio280411.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	/**
	 * Static, so the playlist outlives each service instance. Load and expand results are
	 * published here through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the status. setStatus keeps it equal to the value stored in the shared
	 * preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio280411_PlaylistManager() {
		super("Audio280411_PlaylistManager");
	}
	
	/* Returns the current Playlist, or null if none has been created yet. */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/* Returns the specified playlist, or null if it is stale, not found, or an IOException occurs */
	private Playlist loadPlaylist(String filePath, long maxAge) {
		Playlist playlist = null;
		store = new Playlist.PlaylistLoader();
		if (store != null) {
			// load playlist from specified file
			try {
				long age;
				// now is read before load, so the time the load itself takes is not counted in the
				// playlist's age.
				long now = System.currentTimeMillis();
				store.open(this, filePath);
				// No playlist is returned. A failed read is ERROR_LOADING; after a cancel the status
				// stays as the caller set it (LOADING). The caller's broadcast carries that status.
				if (store.isCancelled() || store.hasFailed()) {
					if (store.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else { // check the age
					age = now - store.timestamp;
					// A negative age means the timestamp lies in the future. It is treated as
					// stale, like an expired file.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = store.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				
			}
			catch (FileNotFoundException e) {
				// file not found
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
	 * Gets the status of the PlaylistManager last stored in the shared preferences,
	 * or UNKNOWN if none is stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Only the name of a constant is ever stored, so valueOf parses what setStatus wrote.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * If you wish to set the current playlist to something other than the result
	 * of a Service started for load or expand, use this method.
	 */
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	/**
	 * A null playlist, or a null or empty path, gives ERROR_SAVING and an error broadcast. A
	 * failed IOException does the same. Only a successful save sends ACTION_SAVED_BROADCAST.
	 */
	private void savePlaylist(Playlist playlist, String filePath) {
		boolean saved = false;
		if (playlist != null && filePath != null && !"".equals(filePath)) {
			setStatus(PlaylistStatus.SAVING);
			store = new Playlist.PlaylistLoader(playlist);
			if (store != null) {
				try {
					store.save(this, filePath);
					setStatus(PlaylistStatus.SAVED);
					saved = true;
					// broadcast the result
					Intent i = new Intent();
					i.setAction(Audio280411_PlaylistManager.ACTION_SAVED_BROADCAST);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(Audio280411_PlaylistManager.EXTRA_FILENAME, filePath);
					sendBroadcast(i);
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
			else {
				return;
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filePath, null);
		}
	}
	
	/**
	 * commit() writes synchronously. The static is* checks, which read the preferences, therefore
	 * see the new status as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The broadcast carries the current status, so callers must call setStatus before this.
	 */
	private void broadcastError(String filePath, String playlistId) {
		Intent i = new Intent();
		i.setAction(Audio280411_PlaylistManager.ACTION_ERROR_BROADCAST);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(Audio280411_PlaylistManager.EXTRA_STATUS, status.name());
		if (filePath != null) {
			i.putExtra(Audio280411_PlaylistManager.EXTRA_FILENAME, filePath);
		}
		if (playlistId != null) {
			i.putExtra(Audio280411_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(i);
	}
	
	/**
	 * Whether an EXPAND is in progress
	 * @param context used to read the status from the shared preferences
	 */
	static boolean isExpanding(ContextWrapper context) {
		// These checks read the stored status, not the instance field, so they work without a
		// reference to the service.
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Whether an EXPAND or LOAD is in progress
	 * @param context used to read the status from the shared preferences
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Whether a SAVE or EXPAND action is in progress
	 * @param context used to read the status from the shared preferences
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// abort a load or expansion that is still running
		if (status != PlaylistStatus.SAVING && store != null && (store.isRunning() || store.isPending())) {
			store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Intents queued here run one at a time. CANCEL is acted on in onStartCommand, so it can reach
	 * the job that is running instead of waiting behind it.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService runs this method on its own thread
		if (intent != null) {
			final String action = intent.getAction();
			if (Audio280411_PlaylistManager.ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filePath = intent.getStringExtra(Audio280411_PlaylistManager.EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(Audio280411_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, Audio280411_PlaylistManager.DEFAULT_MAX_AGE);
				// A missing or empty file name gives ERROR_LOADING without trying to load.
				if (filePath != null && !"".equals(filePath)) {
					Playlist p = this.loadPlaylist(filePath, maxAge);
					// Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING
					// even if a playlist came back.
					if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
						// was cancelled by user
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filePath, null);
					}
					else if (p != null) {
						if (p != null) {
							// done
							Intent newIntent = new Intent();
							newIntent.setAction(Audio280411_PlaylistManager.ACTION_LOADED_BROADCAST);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is published before the broadcast, so receivers that
							// call getCurrentPlaylist see the new one.
							Audio280411_PlaylistManager.setCurrentPlaylist(p);
							newIntent.putExtra(Audio280411_PlaylistManager.EXTRA_FILENAME, filePath);
							sendBroadcast(newIntent);
						}
					}
					else {
						// not loaded; the status tells why
						Intent newIntent = new Intent();
						newIntent.setAction(Audio280411_PlaylistManager.ACTION_NOT_LOADED_BROADCAST);
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND or ERROR_LOADING.
						newIntent.putExtra(Audio280411_PlaylistManager.EXTRA_STATUS, status.name());
						newIntent.putExtra(Audio280411_PlaylistManager.EXTRA_FILENAME, filePath);
						sendBroadcast(newIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filePath, null);
				}
			}
			else if (Audio280411_PlaylistManager.ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist p = Audio280411_PlaylistManager.currentPlaylist;
				if (p != null) {
					final String playlistId = p.id;
					// A missing extra defaults to 0. That is not a valid resource id, so
					// getStringArray throws Resources.NotFoundException for it.
					final int filesResId = intent.getIntExtra(Audio280411_PlaylistManager.EXTRA_FILES_RESOURCE_ID, 0);
					final int titlesResId = intent.getIntExtra(Audio280411_PlaylistManager.EXTRA_TITLES_RESOURCE_ID, 0);
					final int descriptionsResId = intent.getIntExtra(Audio280411_PlaylistManager.EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
					final int trackTypesResId = intent.getIntExtra(Audio280411_PlaylistManager.EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
					final boolean filePathSupplied;
					final String filePath = intent.getStringExtra(Audio280411_PlaylistManager.EXTRA_FILENAME);
					// A missing EXTRA_FILENAME (null) counts as supplied. If saving is requested,
					// savePlaylist then rejects it with ERROR_SAVING.
					if ("".equals(filePath)) {
						filePathSupplied = false;
					}
					else {
						filePathSupplied = true;
					}
					final boolean save;
					if (filePathSupplied && intent.getBooleanExtra(
							Audio280411_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false)) {
						save = true;
					}
					else {
						save = false;
					}
					final Playlist expandedPlaylist;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
						expandedPlaylist = null;
						return;
					} else if (p != null) {
						final Resources r = this.getResources();
						if (r != null) {
							expander = new Playlist.PlaylistExpander(p.id, p.name);
							if (expander != null) {
								String[] fileNames = r.getStringArray(filesResId);
								String[] names = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] types = r.getStringArray(trackTypesResId);
								// The source playlist's metadata is copied onto the expander
								// before build, so the expanded playlist keeps it.
								expander.description = p.description;
								expander.author = p.author;
								expander.category = p.category;
								expander.imageUrl = p.imageUrl;
								expandedPlaylist = expander.addTracks(fileNames, names, descriptions, types).build();
							}
							else {
								expandedPlaylist = null;
							}
						}
						else {
							expandedPlaylist = null;
						}
					}
					else {
						expandedPlaylist = null;
					}
					// Cancellation takes precedence over a built result.
					if (expander != null && expander.isCancelled()) {
						// was cancelled by user
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							// done
							Intent newIntent = new Intent();
							newIntent.setAction(Audio280411_PlaylistManager.ACTION_EXPANDED_BROADCAST);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is published before the broadcast, so receivers that
							// call getCurrentPlaylist see the expanded one.
							Audio280411_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
							newIntent.putExtra(Audio280411_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(newIntent);
						}
						// Saving happens after the expanded broadcast. The status then moves from
						// EXPANDED to SAVING, then SAVED or ERROR_SAVING.
						if (save) {
							this.savePlaylist(expandedPlaylist, filePath);
						}
					}
					else {
						// expansion did not produce a playlist
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (Audio280411_PlaylistManager.ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filePath = intent.getStringExtra(Audio280411_PlaylistManager.EXTRA_FILENAME);
				// If no playlist is current, savePlaylist reports ERROR_SAVING.
				savePlaylist(Audio280411_PlaylistManager.currentPlaylist, filePath);
			}
			else if (Audio280411_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread, so cancellation takes effect while onHandleIntent is still
		// busy. The intent is still passed to super and later reaches onHandleIntent, where it
		// does nothing.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// stop any running load or expansion
			cancelled = true;
			if (store != null) {
				store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf() with no start id stops the service whatever intents are still queued.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
