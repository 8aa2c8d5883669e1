/*
 * Loads a playlist from a file, rebuilds it from four string-array resources, and saves it, all on
 * the IntentService worker thread. LOAD reads the file through Playlist.PlaylistLoader, rejects it
 * if it is too old, and publishes it as the static current playlist. EXPAND takes that current
 * playlist, builds a new one with Playlist.PlaylistExpander, replaces it, and can then save it.
 * SAVE writes the current playlist. CANCEL is caught on the main thread in onStartCommand, which
 * sets flags that the worker checks after loading or expanding.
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
 * Runs LOAD, EXPAND and SAVE intents one at a time on the IntentService worker thread. Each step
 * writes its status to shared preferences so other components can poll it through getStatus, and
 * each result goes out as a broadcast.
 */
public class Audio280930_PlaylistManager extends IntentService
{
	/**
	 * Only these three actions are handled in onHandleIntent; CANCEL is acted on in onStartCommand
	 * instead.
	 */
	private static final String ACTION_LOAD					= "com.galtenia.rotilaousku.anak.terbaru.Audio280930.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND				= "com.galtenia.rotilaousku.anak.terbaru.Audio280930.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE					= "com.galtenia.rotilaousku.anak.terbaru.Audio280930.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL				= "com.galtenia.rotilaousku.anak.terbaru.Audio280930.PlaylistManager.action.CANCEL";

	/**
	 * All broadcasts use CATEGORY_DEFAULT. LOADED and SAVED carry EXTRA_FILENAME, EXPANDED carries
	 * EXTRA_PLAYLIST_ID, and NOT_LOADED and ERROR carry EXTRA_STATUS as the enum name.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED	= "com.galtenia.rotilaousku.anak.terbaru.Audio280930.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED	= "com.galtenia.rotilaousku.anak.terbaru.Audio280930.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED= "com.galtenia.rotilaousku.anak.terbaru.Audio280930.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED		= "com.galtenia.rotilaousku.anak.terbaru.Audio280930.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR				= "com.galtenia.rotilaousku.anak.terbaru.Audio280930.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_STATUS					= "com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.STATUS";

	public static final String EXTRA_PLAYLIST_ID			= "com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILENAME				= "com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID			= "com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID			= "com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID	= "com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID		= "com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING	= "com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * A long in milliseconds. LOAD uses one day when it is absent, and a value of zero or less
	 * turns the age check off.
	 */
	public static final String EXTRA_MAX_AGE				= "com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Static, so it outlives each service instance and is shared by LOAD, EXPAND, SAVE and callers
	 * of getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist					= null;

	/**
	 * Volatile because onStartCommand and onDestroy write these fields on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader	loader		= null;
	private volatile Playlist.PlaylistExpander	expander	= null;
	private volatile PlaylistStatus				status		= PlaylistStatus.UNKNOWN;
	/**
	 * Nothing here resets this to false, so once it is set it applies to every later intent this
	 * instance handles.
	 */
	private volatile boolean					cancelled	= false;

	public Audio280930_PlaylistManager()
	{
		super("Audio280930_PlaylistManager");
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Returns null unless the file opens and is fresh enough, and records the outcome in status.
	 * For example, with maxAgeMillis 86400000 and a file stamped two days ago, fileAge is
	 * 172800000, which gives STALE without a read. A timestamp in the future gives a negative age
	 * and is also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist  plist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Read before open, so the time spent opening does not count toward the file's
				// age.
				long  currentSystemTime = System.currentTimeMillis();
				loader.open(this, filename);
				// If the loader was cancelled but did not fail, no status is set here, and the
				// caller's cancellation check decides the result.
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long  fileAge = currentSystemTime - loader.timestamp;
					if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis))
						setStatus(PlaylistStatus.STALE);
					else
					{
						plist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException ex)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return plist;
	}

	/**
	 * Reads the value setStatus persisted, so any component can poll it. It is UNKNOWN if nothing
	 * was ever written; valueOf throws if the stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences  prefs =  ctx.getSharedPreferences("com.galtenia.rotilaousku.anak.terbaru.Audio280930.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist plist)
	{
		currentPlaylist = plist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING. On success the
	 * status becomes SAVED and a SAVED broadcast is sent.
	 */
	private void savePlaylist(Playlist plist, String filename)
	{
		if (plist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(plist);
			if (loader == null)
				return ;
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(intent);
				return ;
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
		}
		// Reached on invalid arguments or an IOException. In the first case filename may be null,
		// and broadcastError then leaves out the extra.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so the stored status is already updated when the broadcast that
	 * follows goes out.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.galtenia.rotilaousku.anak.terbaru.Audio280930.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor  editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS comes from the status field at call time, so each caller sets the status before
	 * calling this.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper ctx)
	{
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**
	 * These helpers reflect the last persisted status, which may have been written by an earlier
	 * instance of the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// The loader is not cancelled during SAVING, so a save in progress is not cut short. A
		// pending or running expander is always cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String	action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is missing.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename))
				{
					Playlist plist = loadPlaylist(filename, maxAge);
					// Checked only after loading returns, since cancellation can arrive from the
					// main thread at any time. A cancel wins even if a playlist was read.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (plist != null)
					{
						if (plist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Published before the broadcast, so receivers can fetch it through
							// getCurrentPlaylist.
							currentPlaylist = plist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left, for example STALE when the file is
						// older than the max age, or NOT_FOUND.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist  plist = null;
				// A snapshot of the static, so a concurrent setCurrentPlaylist cannot change the
				// source partway through expanding.
				Playlist  src   = currentPlaylist;
				if (src != null)
				{
					String	   srcPlaylistId	 = src.id;
					// All four resource IDs must be supplied. The default of 0 is not a valid
					// resource, and getStringArray throws for it.
					int        filesResId        = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int        titlesResId       = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int        descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int        trackTypesResId   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String     filename          = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, so saving can be requested
					// with no name; savePlaylist then reports ERROR_SAVING.
					boolean    saveAfterExpanding= !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Returns early without touching the resources if a cancel was already
					// received.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, src.id);
						return;
					}
					else if (src != null)
					{
						Resources  resources = getResources();
						if (resources != null)
						{
							// The expander starts with the source's id and name and copies its
							// metadata, so the expanded playlist keeps the same identity while its
							// tracks come from the arrays.
							expander = new Playlist.PlaylistExpander(src.id, src.name);
							if (expander != null)
							{
								String[]  files        = resources.getStringArray(filesResId);
								String[]  titles       = resources.getStringArray(titlesResId);
								String[]  descriptions = resources.getStringArray(descriptionsResId);
								String[]  trackTypes   = resources.getStringArray(trackTypesResId);
								expander.author = src.author;
								expander.imageUrl = src.imageUrl;
								expander.description = src.description;
								expander.genre = src.genre;
								plist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, srcPlaylistId);
					}
					else if (plist != null)
					{
						// The status goes EXPANDED, then SAVING, then SAVED or ERROR_SAVING when
						// saving is chained.
						setStatus(PlaylistStatus.EXPANDED);
						if (plist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the source before the broadcast, so a SAVE sent afterwards
							// writes the expanded playlist.
							currentPlaylist = plist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, plist.id);
							sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding)
							savePlaylist(plist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, srcPlaylistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Set before the filename is read, and set again inside savePlaylist if the
				// arguments are valid.
				setStatus(PlaylistStatus.SAVING);
				String	filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, so CANCEL takes effect at once instead of
	 * waiting behind the job in progress. The super call still queues the CANCEL intent, and
	 * onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
