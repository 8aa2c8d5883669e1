/*
 * Runs playlist work on a background worker. A load intent reads a playlist file and rejects it
 * when it is older than a maximum age. An expand intent builds a new playlist from the current one
 * plus tracks drawn from four string-array resources, and a save intent writes the current
 * playlist to a file. The static current playlist links these steps, so a load or
 * setCurrentPlaylist must come before an expand or a save. Each step records its status both in a
 * field and in shared preferences, which the static query methods read, and reports its outcome
 * through a broadcast.
 */
package com.galtenia.rotilaousku.anak.terbaru;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio280457_PlaylistManager extends IntentService {
	
	// The current playlist
	private static Playlist currentPlaylist;
	
	// Status of current load
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// For cancelling an ongoing load
	private volatile boolean cancelled = false;
	/**
	 * Set by the expand step and read by onDestroy and onStartCommand on another thread, hence
	 * volatile; it keeps the last expander after that expand ends.
	 */
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Holds either a load loader or the save loader from savePlaylist, so onDestroy uses the
	 * status to tell which one it is.
	 */
	private volatile Playlist.PlaylistLoader loader = null;

	public Audio280457_PlaylistManager() {
		// The name labels the single worker thread IntentService creates, so intents are handled
		// one at a time in arrival order.
		super("Audio280457_PlaylistManager");
	}
	
	// Overrides of IntentService
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// Stop the loader, unless a save is in progress.
		// This check is done before shutting down the expander.
		if (status != PlaylistStatus.SAVING) {
        	// While status is SAVING, the loader field holds the save loader, so it is left alone
        	// to let the file write finish.
        	if (loader != null && (loader.isPending() || loader.isRunning()))
        		loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
		
		// Stop the expander
		if (expander != null && (expander.isPending() || expander.isRunning()))
    		expander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE_MILLISECS);
				
				// An absent or empty filename fails at once with ERROR_LOADING, and the error
				// broadcast omits the filename when it is null.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					
					return;
				}
	            
				Playlist playlist = loadPlaylist(filename, maxAge);
	        	
	        	// Cancellation is checked after loading, so a cancel during the read wins over a
	        	// successful result. The cancelled flag is never reset, and an expander left
	        	// cancelled by an earlier expand also counts, so either marks a later load in this
	        	// service instance as cancelled.
	        	if (cancelled || (loader != null && loader.isCancelled()) ||
	        			(expander != null && expander.isCancelled())) {
	        		// Load or expand was cancelled
	        		setStatus(PlaylistStatus.CANCELLED_LOADING);
	        		broadcastError(filename, null);
	        	} else if (playlist != null) {
	        		// Playlist file was loaded successfully
	        		if (playlist != null) {
	        			Intent broadcast = new Intent();
						broadcast.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The loaded playlist becomes the shared base that later expand and save
						// intents read.
						Audio280457_PlaylistManager.setCurrentPlaylist(playlist);
						broadcast.putExtra(EXTRA_FILENAME, filename);
						
						sendBroadcast(broadcast);
	        		}
	        	} else {
	        		// Error occurred
	        		
	        		Intent broadcast = new Intent();
					broadcast.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// This is the status loadPlaylist last set (NOT_FOUND, STALE or
					// ERROR_LOADING).
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					
					sendBroadcast(broadcast);
	        	}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				final Playlist basePlaylist = Audio280457_PlaylistManager.getCurrentPlaylist();

				// Absent resource-ID extras default to 0, and each ID should name a string-array
				// resource.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Only an empty string turns saving off here; a null filename still passes, and
				// savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding =
					("".equals(filename) == false) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				Playlist expandedPlaylist = null;
				
				if (basePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				// The flag is checked before building, so an expand queued behind a cancel never
				// creates an expander.
				if (cancelled) {
					// Expansion was cancelled before it started. Expander
					// creation will not even be attempted.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.id);
					return;
				} else {
					Resources resources = getResources();
					
					if (resources != null) {
						// The expander is seeded with the base playlist's id and name, and the
						// lines below copy the rest of its metadata.
						expander = new Playlist.PlaylistExpander(
								basePlaylist.id,
								basePlaylist.name);
						
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId),
									titles = resources.getStringArray(titlesResId),
									descriptions = resources.getStringArray(descriptionsResId),
									trackTypes = resources.getStringArray(trackTypesResId);
							
							expander.description = basePlaylist.description;
					        expander.imageUrl = basePlaylist.imageUrl;
					        expander.author = basePlaylist.author;
					        expander.homepage = basePlaylist.homepage;
					        
							// A cancel from onStartCommand may arrive during this call, and the
							// isCancelled check below then takes priority over any returned
							// playlist.
							expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				if (expander != null && expander.isCancelled()) {
					// We aborted an expansion (stopped before it finished)
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.id);
				} else if (expandedPlaylist != null) {
					// We expanded successfully
					setStatus(PlaylistStatus.EXPANDED);
					
					if (expandedPlaylist != null) {
						// Playlist was successfully expanded
						final Intent broadcast = new Intent();
						broadcast.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						// Update the 'current playlist'.
						Audio280457_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
						
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						sendBroadcast(broadcast);
					}
					
					// Saving runs after the expanded broadcast, so receivers see EXPANDED before
					// the later SAVED or error broadcast.
					if (saveAfterExpanding)
						savePlaylist(expandedPlaylist, filename);
				} else {
					// An error occurred, thereby preventing
					// us from completing expansion
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, basePlaylist.id);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever playlist is current; if none has been loaded or expanded,
				// savePlaylist reports ERROR_SAVING.
				final Playlist playlist = Audio280457_PlaylistManager.getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing needs to be done here. OnStartCommand()
				// handles this action.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// reaches an in-progress load or expand at once instead of waiting behind it.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// stopSelf without a start ID stops the service whatever is still queued, which
				// leads to onDestroy.
				stopSelf();
			}
		}
		
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
    
    // Methods
    
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
    	
		// Load the playlist file
		loader = new Playlist.PlaylistLoader();
	        // The loader is stored in the field before opening, so onStartCommand and onDestroy
	        // can reach this load while it runs.
	        if (loader != null) {
	        	try {
	        		// The clock is read before open, so time spent opening does not count toward
	        		// the file's age.
	        		long now = System.currentTimeMillis();
	        		
	        		loader.open(this, filename);
	        		
	    			// A cancelled open returns null without setting a status, which leaves LOADING
	    			// for onHandleIntent to replace with CANCELLED_LOADING.
	    			if (loader.isCancelled() || loader.hasFailed()) {
	    				// Return without alerting anyone; a failed read is still a loading error
	    				if (loader.hasFailed()) {
	    					setStatus(PlaylistStatus.ERROR_LOADING);
	    				}
	                	return null;
	                }
	                long age = now - loader.timestamp;
	        		// Example with the default maxAge of 86,400,000: a file stamped 90,000,000 ms
	        		// ago is STALE. A timestamp ahead of now gives a negative age and is STALE
	        		// too, and a maxAge of 0 or less skips the check.
	        		if (maxAge > 0 && (age < 0 || age > maxAge)) {
	        			// Too old; give up
	        			setStatus(PlaylistStatus.STALE);
	        			
	        			return null;
	        		}
	        		
	        		playlist = loader.read(this);
	        		setStatus(PlaylistStatus.FRESH);
	    		} catch (FileNotFoundException fnfe) {
	    			// FileNotFoundException is caught before its parent IOException, so a missing
	    			// file reports NOT_FOUND rather than ERROR_LOADING.
	    			setStatus(PlaylistStatus.NOT_FOUND);
	    		}
	        	catch (IOException ioe) {
	        		ioe.printStackTrace();
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        	}
	        }
        
        	return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips straight to ERROR_SAVING below.
		if (playlist != null && filename != null && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			
			// The save loader replaces the field, which is why onDestroy checks for SAVING before
			// stopping it.
			loader = new Playlist.PlaylistLoader(playlist);
            
            if (loader != null) {
                try {
                	loader.save(this, filename);
                	
                	setStatus(PlaylistStatus.SAVED);
                	Intent broadcast = new Intent();
					broadcast.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					
					sendBroadcast(broadcast);
					
					// Returning here keeps a successful save from falling through to the error
					// path.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
            }
		}
		
		// Reached on invalid arguments or on an IOException from save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus newStatus) {
		// The field is written first because broadcastError reads it, so callers must set the
		// status before broadcasting.
		status = newStatus;
		
		// Keep the status in preferences storage
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				// commit writes synchronously, so a receiver that calls getStatus after the
				// following broadcast sees this value.
				editor.commit();
			}
		}
	}
    
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		// Filename and playlist ID are added only when known: expand errors pass an ID, and load
		// and save errors pass a filename.
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		sendBroadcast(broadcast);
	}
    
	// Static methods
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		// Static, so every service instance shares it and it outlives a destroyed service for as
		// long as the process lives.
		Audio280457_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	static PlaylistStatus getStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		// Returns UNKNOWN when no status was ever stored; stored strings come from setStatus via
		// name(), so valueOf maps them back.
		if (prefs != null && prefs.contains(PREF_STATUS))
			status = PlaylistStatus.valueOf(
					prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * These helpers read the persisted value, so any component with a context can query the status
	 * without binding to the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	// Local constants
	
	private static final String PREF_STATUS = "STATUS";
	/**
	 * Private preferences file where setStatus stores the status that getStatus reads.
	 */
	private static final String PREFS_NAME = "com.galtenia.rotilaousku.anak.terbaru.Audio280457.PlaylistManager";
	
	// Public constants
	
	public static final String ACTION_LOAD = "com.galtenia.rotilaousku.anak.terbaru.Audio280457.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.galtenia.rotilaousku.anak.terbaru.Audio280457.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.galtenia.rotilaousku.anak.terbaru.Audio280457.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.galtenia.rotilaousku.anak.terbaru.Audio280457.PlaylistManager.action.CANCEL";

	public static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.galtenia.rotilaousku.anak.terbaru.Audio280457.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.galtenia.rotilaousku.anak.terbaru.Audio280457.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.galtenia.rotilaousku.anak.terbaru.Audio280457.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.galtenia.rotilaousku.anak.terbaru.Audio280457.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_BROADCAST_ERROR = "com.galtenia.rotilaousku.anak.terbaru.Audio280457.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Extra keys use a shorter prefix than the action strings, so senders and receivers must use
	 * these constants as written.
	 */
	public static final String EXTRA_FILENAME = "com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * 3,600,000 ms per hour times 24 gives 86,400,000, which fits in an int before widening to
	 * long.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 3600000 * 24; // 24 hours
}
