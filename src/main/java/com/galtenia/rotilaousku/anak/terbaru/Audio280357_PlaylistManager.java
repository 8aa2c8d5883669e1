/*
 * Loads, expands and saves a playlist on the IntentService worker thread, reporting each outcome
 * as a broadcast and recording progress as a status in private SharedPreferences. onHandleIntent
 * dispatches on the intent action. A load reads a file through Playlist.PlaylistLoader and rejects
 * it when older than a max age. An expand rebuilds the static currentPlaylist from four
 * string-array resources through Playlist.PlaylistExpander, optionally saving it afterwards, and a
 * save writes currentPlaylist. A cancel is caught in onStartCommand on the main thread, which sets
 * a flag and cancels the active loader or expander that the worker checks afterwards.
 */
package com.galtenia.rotilaousku.anak.terbaru;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio280357_PlaylistManager extends IntentService {

	/**
	 * BROADCASTS
	 */
	private static final String BROADCAST_NAMESPACE = "com.galtenia.rotilaousku.anak.terbaru.Audio280357.PlaylistManager.broadcast";
	
	/*
	 * Broadcast actions
	 */
	private static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_NAMESPACE + ".PLAYLIST_LOADED";
	/**
	 * Sent when a load ends without a playlist and without cancellation; its STATUS extra carries
	 * the reason, such as STALE or NOT_FOUND.
	 */
	private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_NAMESPACE + ".PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_NAMESPACE + ".PLAYLIST_EXPANDED";
	private static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_NAMESPACE + ".PLAYLIST_SAVED";
	/**
	 * Sent by broadcastError with the current status name, plus a filename or playlist id when
	 * known.
	 */
	private static final String BROADCAST_ACTION_ERROR = BROADCAST_NAMESPACE + ".ERROR";
	
	
	/**
	 * INTENT ACTIONS
	 */
	
	private static final String INTENT_ACTION_PREFIX = "com.galtenia.rotilaousku.anak.terbaru.Audio280357.PlaylistManager.action";

	/**
	 * Starts this service to perform action Load a playlist into memory.  If
	 * the service is already performing a task this action will be queued.
	 *
	 * @see IntentService
	 */
	public static final String INTENT_ACTION_LOAD = INTENT_ACTION_PREFIX + ".LOAD";
	
	/**
	 * Expand a playlist.
	 */
	public static final String INTENT_ACTION_EXPAND = INTENT_ACTION_PREFIX + ".EXPAND";
	
	/**
	 * Write a playlist to file.
	 */
	public static final String INTENT_ACTION_SAVE = INTENT_ACTION_PREFIX + ".SAVE";
	
	/**
	 * Cancel this service immediately.
	 */
	public static final String INTENT_ACTION_CANCEL = INTENT_ACTION_PREFIX + ".CANCEL";
	
	/**
	 * INTENT EXTRAS
	 * Keys to get and set values in Intents and Bundles.
	 */
	
	private static final String INTENT_EXTRAS_PREFIX = "com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra";
	
	/**
	 * The file name.
	 */
	protected static final String INTENT_EXTRA_FILENAME = INTENT_EXTRAS_PREFIX + ".FILENAME";
	
	/**
	 * The current status name.
	 */
	protected static final String INTENT_EXTRA_STATUS = INTENT_EXTRAS_PREFIX + ".STATUS";
	
	/**
	 * The playlist ID.
	 */
	protected static final String INTENT_EXTRA_PLAYLIST_ID = INTENT_EXTRAS_PREFIX + ".PLAYLIST_ID";
	
	/**
	 * Resource ID of the list of track files.
	 */
	protected static final String INTENT_EXTRA_FILES_RES_ID = INTENT_EXTRAS_PREFIX + ".FILES_RES_ID";
	
	/**
	 * Resource ID of the list of track titles.
	 */
	protected static final String INTENT_EXTRA_TITLES_RES_ID = INTENT_EXTRAS_PREFIX + ".TITLES_RES_ID";
	
	/**
	 * Resource ID of the list of track descriptions.
	 */
	protected static final String INTENT_EXTRA_DESCRIPTIONS_RES_ID = INTENT_EXTRAS_PREFIX + ".DESCRIPTIONS_RES_ID";
	
	/**
	 * Resource ID of the list of track types.
	 */
	protected static final String INTENT_EXTRA_TRACK_TYPES_RES_ID = INTENT_EXTRAS_PREFIX + ".TRACK_TYPES_RES_ID";
	
	/**
	 * The largest age in milliseconds before a loaded playlist
	 * is considered stale. Default is 24 hr (86400000 milliseconds).
	 */
	protected static final String INTENT_EXTRA_MAX_AGE_MILLISECS = INTENT_EXTRAS_PREFIX + ".MAX_AGE_MILLISECS";
	
	/**
	 * Boolean flag whether to save the playlist
	 * immediately after expanding. False by default.
	 */
	protected static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING = INTENT_EXTRAS_PREFIX + ".SAVE_AFTER_EXPANDING";
	
	
	/**
	 * DEFAULT VALUES
	 */
	
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000;
	
	
	/**
	 * PROPERTIES
	 */
	
	/**
	 * Name of private SharedPrefs
	 */
	private static final String STORE_NAME = "com.galtenia.rotilaousku.anak.terbaru.Audio280357.PlaylistManager";
	
	/**
	 * Current status, also stored in SharedPrefs
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * SharedPrefs key
	 */
	private static final String STORE_KEY_STATUS = "STATUS";
	
	/**
	 * One field serves both loading and saving, since savePlaylist replaces it. It is volatile
	 * because onStartCommand and onDestroy change its state on the main thread while the worker
	 * uses it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true, so after one cancel every later load reports CANCELLED_LOADING and
	 * every later expand stops early for this service instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so the playlist outlives a single service instance; other components read it through
	 * getCurrentPlaylist after a LOADED or EXPANDED broadcast.
	 */
	private static Playlist currentPlaylist;
	

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio280357_PlaylistManager() {
		super("Audio280357_PlaylistManager");
		
	}
	
	/**
	 * Reads the committed preference rather than the instance field, so callers outside the
	 * service see the last status the worker wrote. valueOf throws IllegalArgumentException if the
	 * stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(STORE_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STORE_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(STORE_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		return (getStatus(ctx) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist p) {
		Audio280357_PlaylistManager.currentPlaylist = p;
	}
	
	/**
	 * commit writes synchronously, so the stored status is in place before the caller sends any
	 * broadcast that follows.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(STORE_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(STORE_KEY_STATUS, status.name());
				edit.commit();
			}
		}
	}
	
	/**
	 * Returns a playlist only in the FRESH case; otherwise returns null with status STALE,
	 * NOT_FOUND or ERROR_LOADING. If the loader is cancelled without failing, the status is left
	 * as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long max_age) {
		Playlist p = null;
		loader = new Playlist.PlaylistLoader(); 
		
		if (loader != null) {
		
			try {

				long now = System.currentTimeMillis();
				loader.open(this, filename);
				
				if (!loader.isCancelled() && !loader.hasFailed() ) {
					
					long last_load_time = loader.timestamp;
					long time_elapsed = now - last_load_time;
					
					// A max_age of zero or less turns the age check off. Example: with max_age
					// 86400000 and a timestamp 25 hours old, time_elapsed is 90000000, which
					// exceeds it, so the result is STALE and null. A timestamp in the future gives
					// a negative elapsed time and is also STALE.
					if (max_age > 0 && (time_elapsed < 0 || time_elapsed > max_age)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						p = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}
	
	/**
	 * A null playlist or a null or empty filename skips the write, so saved stays false and the
	 * method ends in ERROR_SAVING with an error broadcast. An IOException from save ends the same
	 * way.
	 */
	private void savePlaylist(Playlist p, String filename) {
		boolean saved = false;
		if (p != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			Intent broadcast;
			// While the status is SAVING, onDestroy leaves this loader alone, so closing the
			// service does not mark a save in progress as cancelled.
			loader = new Playlist.PlaylistLoader(p);
			if (loader != null) {
				try {
					loader.save(this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					
					broadcast = new Intent();
					broadcast.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(INTENT_EXTRA_FILENAME, filename);
					sendBroadcast(broadcast);
					
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				return;
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	

	/**
	 * Reports the status field, so callers set the failure status before calling this.
	 */
	private void broadcastError(String filename, String playlist_id) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(INTENT_EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(INTENT_EXTRA_FILENAME, filename);
		}
		if (playlist_id != null) {
			broadcast.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlist_id);
		}
		sendBroadcast(broadcast);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		
		// The loader is cancelled only outside a save, but the expander is cancelled whatever the
		// status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (INTENT_ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so a missing or empty filename
				// moves straight to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
				final long max_age = intent.getLongExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				
				if (filename != null && !"".equals(filename)) {
	
					Playlist p = loadPlaylist(filename, max_age);
					/*
					 * If loading or expanding was cancelled,
					 * we don't broadcast our result.
					 */
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						// Cancellation overrides whatever loadPlaylist stored, even FRESH, and the
						// loaded playlist is dropped without replacing currentPlaylist.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (p != null) {
							if (p != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The broadcast carries only the filename; receivers read the
								// playlist itself from the static field set here.
								currentPlaylist = p;
								broadcast.putExtra(INTENT_EXTRA_FILENAME, filename);
								sendBroadcast(broadcast);
							}
	
						} else {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Here status is what loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcast.putExtra(INTENT_EXTRA_STATUS, status.name());
							broadcast.putExtra(INTENT_EXTRA_FILENAME, filename);
	
							sendBroadcast(broadcast);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (INTENT_ACTION_EXPAND.equals(action)) {
				Playlist p = null;
				String playlist_id;
				int array_resource_id_files, array_resource_id_titles,
					array_resource_id_descriptions, array_resource_id_track_types;
				String filename;
				boolean write = false;
				
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion works on the playlist from an earlier load or setCurrentPlaylist; with
				// none, it ends as ERROR_EXPANDING with no ids in the broadcast.
				p = currentPlaylist;
				if (p != null) {
					playlist_id = p.id;
					// A missing resource extra yields 0, and getStringArray rejects id 0 with
					// Resources.NotFoundException.
					array_resource_id_files = intent.getIntExtra(INTENT_EXTRA_FILES_RES_ID, 0);
					array_resource_id_titles = intent.getIntExtra(INTENT_EXTRA_TITLES_RES_ID, 0);
					array_resource_id_descriptions = intent.getIntExtra(INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
					array_resource_id_track_types = intent.getIntExtra(INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
					// "".equals(null) is false, so a null filename with the save flag still sets
					// write; savePlaylist then rejects it and reports ERROR_SAVING.
					write = (!"".equals(filename) && intent.getBooleanExtra(INTENT_EXTRA_SAVE_AFTER_EXPANDING, false));
				
					// The flag is checked once before building, and the early return skips every
					// later broadcast.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
						p = null;
						return;

					} else {
						
						if (p != null) {
							Resources r = getResources();
							if (r != null) {
								// The expander takes only the id and name, so the fields below are
								// copied from the loaded playlist; the tracks come from the four
								// resource arrays, matched by position.
								expander = new Playlist.PlaylistExpander(p.id, p.name);
								
								if (expander != null) {
									String[] files = r.getStringArray(array_resource_id_files);
									String[] names = r.getStringArray(array_resource_id_titles);
									String[] descriptions = r.getStringArray(array_resource_id_descriptions);
									String[] types = r.getStringArray(array_resource_id_track_types);
									
									/*
									 * Push invariant values from loaded playlist.
									 */
									expander.description = p.description;
									expander.version = p.version;
									expander.author = p.author;
									expander.homepage = p.homepage;
									
									p = expander.addTracks(files, names, descriptions, types).build();
								} else {
									p = null;
								}
							} else {
								p = null;
							}	
						}
					}
					
					
					// Checked after building, because onStartCommand can cancel the expander while
					// addTracks or build is running on the worker.
					if (expander != null && expander.isCancelled()) {
						// We've previously cancelled this expansion.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist_id);
					} else if (p != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						if (p != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one before the broadcast,
							// so receivers that call getCurrentPlaylist get the new tracks.
							currentPlaylist = p;
							broadcast.putExtra(INTENT_EXTRA_PLAYLIST_ID, p.id);

							sendBroadcast(broadcast);
						}

						// The save runs after the EXPANDED broadcast, so listeners then see the
						// status move on to SAVING and then SAVED or ERROR_SAVING.
						if (write) {
							savePlaylist(p, filename);
						}
						
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist_id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (INTENT_ACTION_SAVE.equals(action)) {
				// savePlaylist stores SAVING again itself, and with no current playlist it ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				final String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);

				savePlaylist(currentPlaylist, filename);
				
			} else if (INTENT_ACTION_CANCEL.equals(action)) {
				
			}	
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before the intent is queued. This lets a
	 * cancel reach a loader or expander that an earlier intent is still running on the worker.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			final String action = intent.getAction();
			if (INTENT_ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still passed to super and queued, so it later reaches
		// onHandleIntent, where its branch takes no action.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
