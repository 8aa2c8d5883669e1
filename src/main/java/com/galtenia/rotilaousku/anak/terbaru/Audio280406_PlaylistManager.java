/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the job by intent action. Loading reads a file through a PlaylistLoader and keeps it
 * only if it is fresh enough. Expanding builds a larger playlist from string-array resources with
 * a PlaylistExpander, and saving writes the held playlist to a file. Results go into the static
 * currentPlaylist and are announced by broadcasts, while each step's status is written to shared
 * preferences so other components can query it through the static helpers. A CANCEL action is
 * caught in onStartCommand on the main thread and flags the running loader or expander.
 */
package com.galtenia.rotilaousku.anak.terbaru;

import static com.galtenia.rotilaousku.anak.terbaru.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.galtenia.rotilaousku.anak.terbaru.Playlist.PlaylistExpander;
import com.galtenia.rotilaousku.anak.terbaru.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio280406_PlaylistManager extends IntentService {
	
	/**
	 * Static so the playlist outlives this service instance; getCurrentPlaylist and setCurrentPlaylist share it
	 * with other components.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and reach into the job
	 * the worker thread is running.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent in onStartCommand; the load path checks it after loading and the
	 * expand path before building.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status; setStatus also persists it, and sendError and the
	 * not-loaded broadcast read it from here.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio280406_PlaylistManager() {
		super("Audio280406_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns the playlist only when the file opens cleanly and is fresh enough, otherwise null
	 * with the reason left in status (STALE, NOT_FOUND or ERROR_LOADING). If the loader was
	 * cancelled without failing, status stays LOADING and the caller's cancel check then sets
	 * CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		 
		 loader = new PlaylistLoader();
		 if (loader == null) return null;
		 Playlist loadedPlaylist = null;
		 
		 try {
			 
			 // Read before open, so time spent opening the file is not counted in the age.
			 long now = System.currentTimeMillis();
			 loader.open(this, filename);
			 
			 if ((!loader.isCancelled() && !loader.hasFailed())) {
				 
				 // A max age of zero or less accepts a playlist of any age.
				 long age = now - loader.timestamp;
				 // With the default maximum of DAY_IN_MILLIS (86,400,000) and a timestamp two
				 // hours old, age is 7,200,000, so the playlist is read and marked FRESH; a
				 // timestamp in the future gives a negative age and STALE.
				 if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
				 	 loadedPlaylist = loader.read(this);
					 setStatus(FRESH);
				 }
				 else {
				 	 setStatus(STALE);
				 }
			 }
			 else if (loader.hasFailed()) {
				 setStatus(ERROR_LOADING);
			 }
				 
		 } catch (FileNotFoundException e) {
			 setStatus(NOT_FOUND);
		 } catch (IOException e) {
			 e.printStackTrace();
			 setStatus(ERROR_LOADING);
		 } 
		 
		 return loadedPlaylist;
	}

	/**
	 * Reads the persisted status, so it works from any component; UNKNOWN if nothing was stored.
	 * Enum valueOf throws IllegalArgumentException if the stored name matches no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		
		PlaylistStatus status = UNKNOWN;
        SharedPreferences prefs =
            context.getSharedPreferences("com.galtenia.rotilaousku.anak.terbaru.Audio280406.PlaylistManager",
                    Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", UNKNOWN.name()));
		}
		
		return status;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * A null playlist or a null or empty filename falls through to ERROR_SAVING; success returns
	 * early after broadcasting PLAYLIST_SAVED, so the error tail runs only on rejection or
	 * IOException.
	 */
	private void savePlaylist(Playlist p, String filename) {

		if (p != null && filename != null && !"".equals(filename)) {

			setStatus(SAVING);
			loader = new PlaylistLoader(p);
			if (loader == null) {
				return;
			}
		 
			try {

				loader.save(this, filename);
				setStatus(SAVED);
		
				// Broadcast playlist has been saved.
				Intent intent = new Intent();
				intent.setAction("com.galtenia.rotilaousku.anak.terbaru.Audio280406.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(intent);
		
				return;

			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(ERROR_SAVING);
		sendError(filename, null);
	}

	/**
	 * commit writes synchronously, so getStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status; 
		SharedPreferences prefs = 
			getSharedPreferences("com.galtenia.rotilaousku.anak.terbaru.Audio280406.PlaylistManager", 
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name()); 
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts ERROR carrying the current status name, so callers set the status first; filename
	 * and playlist id are attached only when non-null.
	 */
	private void sendError(String filename, String playlistId) {

		Intent intent = new Intent();
		intent.setAction("com.galtenia.rotilaousku.anak.terbaru.Audio280406.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(intent);
	}

	/**
	 * These checks read the persisted status, which keeps LOADING, EXPANDING or SAVING until the
	 * job stores its result status.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus s = getStatus(context);
		return s == LOADING || s == EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus s = getStatus(context);
		return s == SAVING || s == EXPANDING;
	}
		 
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * A loader is left alone while status is SAVING so a save in progress is not marked cancelled;
	 * a pending or running expander is cancelled regardless.
	 */
	@Override
	public void onDestroy() {
		
		// Cancel any load or expand.
		if (status != SAVING && loader != null && (loader.isPending() || loader.isRunning())) 
			loader.state = PlaylistLoader.LoadState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
	}	
	
	@Override
	protected void onHandleIntent(Intent i) {
		
		String action;
		if (i != null && (action = i.getAction()) != null) {
			
			if ("com.galtenia.rotilaousku.anak.terbaru.Audio280406.PlaylistManager.action.LOAD".equals(action)) {
				
				setStatus(LOADING);
				String filename = i.getStringExtra("com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.FILENAME");
				// Defaults to one day when the extra is absent; zero or less turns off the age
				// check in loadPlaylist.
				long maxAge = i.getLongExtra("com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				Playlist p = null;
				if (filename != null && !"".equals(filename)) {
					p = loadPlaylist(filename, maxAge);
				}
				else {
					setStatus(ERROR_LOADING);
					sendError(filename, null);
					return;
				}
				
				// Checked after loading, so a CANCEL that arrived during the load reports
				// CANCELLED_LOADING even if a playlist was read. The expander field keeps the last
				// expander, so an earlier cancelled expand also lands here.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(CANCELLED_LOADING);
					sendError(filename, null);
				}
				else {
					if (p != null) {
						// Broadcast playlist loaded.
						if (p != null) {

							Intent intent = new Intent();
							intent.setAction("com.galtenia.rotilaousku.anak.terbaru.Audio280406.PlaylistManager.broadcast.PLAYLIST_LOADED");
							intent.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = p;
							
							intent.putExtra("com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(intent);
						}
					}
					else {
						// Reached when loading returned null without cancellation; the STATUS
						// extra carries the reason, such as STALE or NOT_FOUND.
						Intent intent = new Intent();
						intent.setAction("com.galtenia.rotilaousku.anak.terbaru.Audio280406.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra("com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.STATUS", status.name());
						intent.putExtra("com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(intent);
					}
				}
			}
			else if ("com.galtenia.rotilaousku.anak.terbaru.Audio280406.PlaylistManager.action.EXPAND".equals(action)) {

				setStatus(EXPANDING);

				Playlist playlist = null; 
				Playlist expanded = null;
				String playlistId = null;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				String filename = "";
				boolean save = false;
				
				// Expands whatever playlist the last load, expand or setCurrentPlaylist left; with
				// none it fails with ERROR_EXPANDING and no playlist id.
				if ((playlist = currentPlaylist) != null) {
					
					playlistId = playlist.id;
					filesResId = i.getIntExtra("com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResId = i.getIntExtra("com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResId = i.getIntExtra("com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesResId = i.getIntExtra("com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = i.getStringExtra("com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty check; savePlaylist then rejects it and
					// reports ERROR_SAVING.
					save = (!"".equals(filename) && i.getBooleanExtra("com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					if (cancelled) {
						setStatus(CANCELLED_EXPANDING);
						sendError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								// Each resource id defaults to 0 when its extra is missing; the
								// four arrays go to addTracks together.
								String[] 
								filenames = res.getStringArray(filesResId), 
								titles = res.getStringArray(titlesResId), 
								descriptions = res.getStringArray(descriptionsResId), 
								trackTypes = res.getStringArray(trackTypesResId);
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.category = playlist.category;
								expander.version = playlist.version;
								expanded = expander
									.addTracks(filenames, titles, descriptions, trackTypes)
						 			.build();
							}
						}
					}
					
					// Cancellation wins over a built result and leaves currentPlaylist unchanged.
					if (expander != null && expander.isCancelled()) {
						setStatus(CANCELLED_EXPANDING);
						sendError(null, playlistId);
					}
					else if (expanded != null) {
						
						setStatus(EXPANDED);
		
						// Broadcast playlist expanded.
						if (expanded != null) {
		
							Intent intent = new Intent();
							intent.setAction("com.galtenia.rotilaousku.anak.terbaru.Audio280406.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intent.addCategory(Intent.CATEGORY_DEFAULT);
		
							// Replaced before the broadcast, so a receiver calling
							// getCurrentPlaylist sees the expanded playlist.
							currentPlaylist = expanded;
							
							intent.putExtra("com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							sendBroadcast(intent);
						}
						
						// Saving follows the EXPANDED broadcast, so receivers get
						// PLAYLIST_EXPANDED first, then PLAYLIST_SAVED or ERROR for the same job.
						if (save) {
							savePlaylist(expanded, filename);
						}
					}
					else {
						setStatus(ERROR_EXPANDING);
						sendError(null, playlistId);
					}
				}
				else {
					setStatus(ERROR_EXPANDING);
					sendError(null, null);
					return;
				}
			}
			else if ("com.galtenia.rotilaousku.anak.terbaru.Audio280406.PlaylistManager.action.SAVE".equals(action)) {

				setStatus(SAVING);
				// Saves the shared current playlist; if no load, expand or setCurrentPlaylist has
				// set one, it is null and ERROR_SAVING is reported.
				savePlaylist(currentPlaylist, i.getStringExtra("com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.galtenia.rotilaousku.anak.terbaru.Audio280406.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, so CANCEL can reach a job the worker is
	 * still running. After stopSelf the intent still goes through super to onHandleIntent, which
	 * ignores CANCEL.
	 */
	@Override
	public int onStartCommand(Intent i, int flags, int startId) {

		String action;
		if (i != null && (action = i.getAction()) != null) {
			
			if ("com.galtenia.rotilaousku.anak.terbaru.Audio280406.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) loader.state = PlaylistLoader.LoadState.CANCELLED; // Cancel any load.
				if (expander != null) expander.cancel(); // Cancel any expand.
				stopSelf();
			}
		}
		
		return super.onStartCommand(i, flags, startId);
	}	
}
