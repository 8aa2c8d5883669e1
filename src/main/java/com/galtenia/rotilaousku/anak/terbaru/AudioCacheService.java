/*
 * Keeps a map from audio URIs to cache entries inside an Android service, and drives
 * FileDownloader, AudioCacheSaver and AudioCacheLoader by starting them with intents and listening
 * for their broadcasts. Bound clients use the binder from onBind, and other callers send intents
 * to onStartCommand; both paths reach the same methods. Loads and saves are keyed by file name:
 * loadingFileName and savingFileName mark the operation in progress, and a reply whose file name
 * doesn't match is ignored. requestCache chains the two by saving the current file first and
 * loading pendingFileName when that save reports back. Status changes from the map are sent out as
 * STATUS_CHANGE broadcasts and to the single bound listener.
 */
package com.galtenia.rotilaousku.anak.terbaru;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.galtenia.rotilaousku.anak.terbaru.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Service side of AudioCacheStore. Every query or update is passed to the current cache map, and every
 * status change is sent out both as a STATUS_CHANGE broadcast and to the bound listener.
 */
public class AudioCacheService
extends Service
implements AudioCacheStore
{
	/**
	 * The single outside listener. It may be null, and setListener replaces it. The map listeners
	 * installed in onCreate and on LOADED call it after sending the broadcast.
	 */
	private AudioCacheStore.Listener listener;
	/**
	 * The current map. It is replaced as a whole when a load finishes and set to null in
	 * onDestroy. While it is null, every delegating method below returns its fallback or does
	 * nothing.
	 */
	private AudioCacheStore cache = new AudioCacheMap();
	private final Handler handler = new Handler();

	/**
	 * Name of the file the current map was loaded from. It stays empty until the first LOADED
	 * reply, and requestCache reads empty as "nothing loaded yet". onDestroy saves back under this
	 * name.
	 */
	private String cacheFileName = "";
	private String pendingFileName = ""; // when set it will automatically be loaded after save

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;

	/**
	 * savingFileName and loadingFileName are the in-flight guards. A start request with the same
	 * name is dropped, and the receivers act only on replies carrying exactly these names.
	 */
	private boolean saving = false;
	private String savingFileName;
	private boolean loading = false;
	private String loadingFileName;

	@Override
	public IBinder onBind( Intent intent )
	{
		// The binder is given this service, so bound clients call the AudioCacheStore methods
		// directly.
		return new ServiceBinder<>( this );
	}

	@Override
	public boolean onUnbind( Intent intent )
	{
		return true; // allow rebinding
	}

	@Override
	public void onCreate()
	{
		if ( cache == null || cache == AudioCacheMap.DEFAULT )
			{ // not created. (set to the default singleton instance)
			cache = new AudioCacheMap();

			}
		// This listener broadcasts each status change first and then notifies the bound listener.
		// The same listener is attached again to every map that arrives on LOADED.
		cache.setListener(new AudioCacheStore.Listener()
		{
			@Override
			public void onStatusChanged( String uri, CacheState status )
				{
				sendStatus( uri, status );
				if ( listener != null )
					{
					listener.onStatusChanged( uri, status );

					}
				}

		});

		// Each receiver is registered only while its field is null. onDestroy unregisters it and
		// clears the field again.
		if ( downloaderReceiver == null )
			{
			// These are the four outcomes FileDownloader reports; FileDownloaderReceiver turns
			// them into cache statuses.
			IntentFilter intentFilter = new IntentFilter( "com.galtenia.rotilaousku.anak.terbaru.FileDownloader.broadcast.DOWNLOADED" );
			intentFilter.addAction( "com.galtenia.rotilaousku.anak.terbaru.FileDownloader.broadcast.DOWNLOADING" );
			intentFilter.addAction( "com.galtenia.rotilaousku.anak.terbaru.FileDownloader.broadcast.CANCELLED" );
			intentFilter.addAction( "com.galtenia.rotilaousku.anak.terbaru.FileDownloader.broadcast.ERROR" );
			// An incoming intent matches only if every category it carries is in the filter.
			// Adding CATEGORY_DEFAULT therefore lets broadcasts that carry it through.
			intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
			downloaderReceiver = new FileDownloaderReceiver();
			registerAppReceiver( downloaderReceiver, intentFilter );

			}

		if ( saverReceiver == null )
			{
			  IntentFilter intentFilter = new IntentFilter( "com.galtenia.rotilaousku.anak.terbaru.AudioCacheSaver.broadcast.SAVED" );
			  intentFilter.addAction( "com.galtenia.rotilaousku.anak.terbaru.AudioCacheSaver.broadcast.CANCELLED" );
			  intentFilter.addAction( "com.galtenia.rotilaousku.anak.terbaru.AudioCacheSaver.broadcast.ERROR" );
			  intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
			  saverReceiver = new AudioCacheSaverReceiver();
			  registerAppReceiver( saverReceiver, intentFilter );
			  // Resetting the name means only saves started after this point can match an incoming
			  // reply.
			  saving = false;
			  savingFileName = "";

			}

		if ( loaderReceiver == null )
			{
			  IntentFilter intentFilter = new IntentFilter( "com.galtenia.rotilaousku.anak.terbaru.AudioCacheLoader.broadcast.LOADED" );
			  intentFilter.addAction( "com.galtenia.rotilaousku.anak.terbaru.AudioCacheLoader.broadcast.CANCELLED" );
			  intentFilter.addAction( "com.galtenia.rotilaousku.anak.terbaru.AudioCacheLoader.broadcast.ERROR" );
			  intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
			  loaderReceiver = new AudioCacheLoaderReceiver();
			  registerAppReceiver( loaderReceiver, intentFilter );
			  loading = false;
			  loadingFileName = "";
			}

		}

	private void registerAppReceiver( BroadcastReceiver receiver, IntentFilter intentFilter )
		{
		// The three-argument form with a flag exists from API 33. RECEIVER_NOT_EXPORTED keeps
		// other apps from delivering to these receivers. Older versions use the plain form.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU )
			{
			registerReceiver( receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED );

			}
		else
			{
			registerReceiver( receiver, intentFilter );

			}

		}

	@Override
	public void onDestroy()
	{
		if ( downloaderReceiver != null )
			{
			unregisterReceiver( downloaderReceiver );
			downloaderReceiver = null;

			}

		if ( saverReceiver != null )
			{
			unregisterReceiver( saverReceiver );
			saverReceiver = null;
			saving = false;
			savingFileName = "";

			}

		if ( loaderReceiver != null )
			{
			unregisterReceiver( loaderReceiver );
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";

			}

		// This runs after savingFileName was reset above, so the name guard in startSaving can't
		// skip it. It also runs before cache is set to null, since startSaving does nothing
		// without a map. When no file was ever loaded, cacheFileName is empty and nothing is
		// saved.
		startSaving( cacheFileName );

		if ( cache != null )
			{
			// Detaching the listener stops the old map from calling back into this service.
			cache.setListener( null );

			}
		cache = null;

		}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		// Dispatch is on the action string. SET_ITEM is accepted and does nothing. An unknown
		// action also falls through to the return.
		String action = intent.getAction();
		if ( action.equals( "com.galtenia.rotilaousku.anak.terbaru.AudioCache.action.START" ))
			{// start the service only

			}
		else if ( action.equals( "com.galtenia.rotilaousku.anak.terbaru.AudioCache.action.SAVE_CACHE" ))
			{
			// Example: a SAVE_CACHE intent whose FILENAME extra is missing or "" saves under this
			// default name. LOAD_CACHE uses the same fallback.
			String defaultFileName = "com.galtenia.rotilaousku.anak.terbaru_cache.dat";

			String fileName = intent.getStringExtra( "com.galtenia.rotilaousku.anak.terbaru.extra.FILENAME" );
			if ( fileName == null || fileName.length() == 0 )
				{// default file name
				fileName = defaultFileName;

				}

			// If this name is already being saved, startSaving drops the request.
			startSaving( fileName );

			}
		else if ( action.equals( "com.galtenia.rotilaousku.anak.terbaru.AudioCache.action.LOAD_CACHE" ))
			{
			String defaultFileName = "com.galtenia.rotilaousku.anak.terbaru_cache.dat";

			String fileName = intent.getStringExtra( "com.galtenia.rotilaousku.anak.terbaru.extra.FILENAME" );
			if ( fileName == null || fileName.length() == 0 )
				{// default file name
				fileName = defaultFileName;

				}

			// Unlike requestCache, this path does not save the current map first. The map is
			// replaced once LOADED arrives.
			loadCache( fileName );

			}
	    else if ( action.equals( "com.galtenia.rotilaousku.anak.terbaru.AudioCache.action.SET_ITEM" ))
			{
			}
	    else if ( action.equals( "com.galtenia.rotilaousku.anak.terbaru.AudioCache.action.DOWNLOAD" ))
	    	{
			String from = intent.getStringExtra( "com.galtenia.rotilaousku.anak.terbaru.extra.FROM_URI" );
			// OVERWRITE reaches download as its replace argument. Missing boolean extras default
			// to false.
			boolean overwrite = intent.getBooleanExtra( "com.galtenia.rotilaousku.anak.terbaru.extra.OVERWRITE", false );
			boolean autoplay = intent.getBooleanExtra( "com.galtenia.rotilaousku.anak.terbaru.extra.AUTOPLAY", false );
			download( from, overwrite, autoplay );
	        }
	    else if ( action.equals( "com.galtenia.rotilaousku.anak.terbaru.AudioCache.action.DELETE" ))
			{
			final String from = intent.getStringExtra( "com.galtenia.rotilaousku.anak.terbaru.extra.FROM_URI" );
			deleteAudio( from );

			}

		// START_NOT_STICKY: after the system kills the process, the service is not restarted just
		// to redeliver a null intent.
		return Service.START_NOT_STICKY;

		}

	@Override
	public final CacheItem getItem( String uri )
		{
		// The query and setter methods below all follow one pattern. They forward to cache while
		// it exists; otherwise they return a fixed value ("" , false, NONE or CacheItem.empty())
		// or do nothing. Calls made after onDestroy therefore have no effect.
		if ( cache != null )
			{
			return cache.getItem( uri );

			}

		return CacheItem.empty();

		}

	@Override
	public final String getCachePath()
		{
		if ( cache != null )
			{
			return cache.getCachePath();

			}

		return "";

		}

	@Override
	public final void setListener( AudioCacheStore.Listener listener )
		{
		// Only one listener is kept; a later call replaces it, and null removes it.
		this.listener = listener;

		}

	@Override
	public final void setProgress( String uri, int progress )
		{
		if ( cache != null )
			{
			cache.setProgress( uri, progress );

			}

		}

	@Override
	public final void setProgressStatus(String uri, int progress, CacheState status)
		{
		if ( cache != null )
			{
			cache.setProgressStatus( uri, progress, status );

			}

		}

	@Override
	public final void setStatus(String uri, CacheState status)
		{
		if ( cache != null )
			{
			cache.setStatus( uri, status );

			}

		}

	@Override
	public final void setPath( String uri, String path )
		{
		if ( cache != null )
			{
			cache.setPath( uri, path );

			}

		}

	@Override
	public final void setExists( String uri, boolean exists )
		{
		if ( cache != null )
			{
			cache.setExists( uri, exists );

			}

		}

	@Override
	public final boolean contains( String uri )
		{
		if ( cache != null )
			{
			return cache.contains( uri );

			}

		return false;

		}

	@Override
	public final boolean isCached( String uri )
		{
		if ( cache != null )
			{
			return cache.isCached( uri );

			}

		return false;

		}

	@Override
	public final CacheState getStatus( String uri )
		{
		if ( cache != null )
			{
			return cache.getStatus( uri );

			}

		return CacheState.NONE;

		}

	@Override
	public final String getFilePath( String uri )
		{
		if ( cache != null )
			{
			return cache.getFilePath( uri );

			}

		return "";

		}

	@Override
	public final String getSourceUrl( String uri )
		{
		if ( cache != null )
			{
			return cache.getSourceUrl( uri );

			}

		return "";

		}

	@Override
	public final String getTempPath( String uri )
		{
		if ( cache != null )
			{
			return cache.getTempPath( uri );

			}

		return "";

		}

	/**
	 * An empty name does nothing. Example: with "a.dat" loaded, a request for "b.dat" sets pending
	 * to "b.dat" and saves "a.dat". When the saver replies for "a.dat", with success, cancel or
	 * error, the receiver loads "b.dat". A request for "a.dat" only clears pending. With nothing
	 * loaded, the file is loaded at once.
	 */
	public final void requestCache( String fileName )
		{
		if ( fileName.length() > 0 )
			{
			String currentFileName;
			if ( cacheFileName == null || cacheFileName.length() == 0 )
				// currently not loaded
				{// start loading now
				loadCache( fileName );

				}
			else
				{// set the pending file name to save the current file first
				currentFileName = cacheFileName;
				if ( fileName.equals( currentFileName ))
					// already loaded
					{
					pendingFileName = "";

					}
				else
					// load file name. save the current cache to be replaced
					{
					pendingFileName = fileName;
					// If a save of currentFileName is already running, startSaving skips it. The
					// reply of the running save still triggers the pending load.
					startSaving( currentFileName );

					}

				}

			}

		}

	/**
	 * This starts AudioCacheLoader for the file and drops a request for the name already loading.
	 * The map itself is swapped only when AudioCacheLoaderReceiver gets LOADED. Nothing happens
	 * once cache is null.
	 */
	final void loadCache( String fileName )
		{
		if ( fileName == null || fileName.length() == 0 || cache == null )
			{
			return;

			}

		if ( !fileName.equals( loadingFileName ))
			{
			Intent intent = new Intent( this, AudioCacheLoader.class );
			intent.putExtra( "com.galtenia.rotilaousku.anak.terbaru.extra.FILENAME", fileName );
			loading = true;
			loadingFileName = fileName;
			startService( intent );
			// The load just started fulfils the pending request, so it must not be started a
			// second time after the next save.
			if ( fileName.equals( pendingFileName ))
				{// clear the pending file
				pendingFileName = "";

				}

			}

		}

	/**
	 * The whole current map is sent to AudioCacheSaver as a Parcelable extra. The cast requires
	 * cache to be an AudioCacheMap.
	 */
	private void startSaving( String fileName )
		{
		if ( fileName != null && fileName.length() > 0 && cache != null )
			{
	        // A different name starts a second save, and savingFileName then tracks only the
	        // newest one. Replies for the older name no longer match and are ignored.
	        if ( !fileName.equals( savingFileName ))
				{
		        Intent intent = new Intent( this, AudioCacheSaver.class );
		        intent.putExtra( "com.galtenia.rotilaousku.anak.terbaru.extra.AUDIO_CACHE", (AudioCacheMap)cache );
		        intent.putExtra( "com.galtenia.rotilaousku.anak.terbaru.extra.FILENAME", fileName );
		        saving = true;
		        savingFileName = fileName;
		        startService( intent );

				}

			}

		}

	/**
	 * Returns true when the file is already present or a download was started. Returns false when
	 * there is no map, the URL is null or empty, or caching is disabled.
	 */
	public final boolean download( String url, boolean replace, boolean autoplay )
		{
		if ( cache == null )
			{
			return false;

			}

		if ( url != null && url.length() > 0 )
			{
	   		// With replace true this check is skipped and a new download always starts. If the
	   		// entry says cached but its file is gone, control falls through to a fresh download.
	   		if ( !replace && cache.isCached( url ))
	     		{
	     		final String path = cache.getFilePath( url );
	     		final File f = new File( path );
				if ( f.exists() )
					// already in cache
	         		{
	    	 		cache.setStatus( url, CacheState.READY );
	    	 		final Intent broadcast = new Intent();
	    	 		broadcast.setAction( "com.galtenia.rotilaousku.anak.terbaru.AudioCache.broadcast.ALREADY_IN_CACHE" );
	    	 		broadcast.addCategory( Intent.CATEGORY_DEFAULT );
	    	 		broadcast.putExtra( "com.galtenia.rotilaousku.anak.terbaru.extra.FROM_URI", url );
	    	 		broadcast.putExtra( "com.galtenia.rotilaousku.anak.terbaru.extra.TO_PATH", path );
	    	 		broadcast.putExtra( "com.galtenia.rotilaousku.anak.terbaru.extra.AUTOPLAY", autoplay );
					sendBroadcast( broadcast );
	    	 		return true;
	    	 		}

	     		}

	   		if ( CacheSettings.isCacheEnabled())
	   			{// caching supported
	   			// QUEUED is set before FileDownloader starts, so cancelDownload can already act on
	   			// this URL.
	   			cache.setStatus( url, CacheState.QUEUED );
	   	     	// The cache directory is created before the download because the target path lies
	   	     	// under it.
	   	     	File dir = new File( cache.getCachePath() );
	   	     	dir.mkdirs(); // doesn't harm if already existing
	      		// The temp path is stored for the URL first, and TO_PATH is then read back with
	      		// getFilePath after this update.
	      		final String path = cache.getTempPath( url );
	      		cache.setPath( url, path );

	      		Intent intent = new Intent( this, FileDownloader.class );
	            intent.putExtra( "com.galtenia.rotilaousku.anak.terbaru.extra.FROM_URI", url );
	            intent.putExtra( "com.galtenia.rotilaousku.anak.terbaru.extra.TO_PATH", cache.getFilePath( url ));
	            intent.putExtra( "com.galtenia.rotilaousku.anak.terbaru.extra.ACCEPT_HEADER", "audio/*" );
	            intent.putExtra( "com.galtenia.rotilaousku.anak.terbaru.extra.AUTOPLAY", autoplay );
	            // The downloader always receives OVERWRITE false here, whatever replace was.
	            intent.putExtra( "com.galtenia.rotilaousku.anak.terbaru.extra.OVERWRITE", false );
	            ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
	            unacceptableMimeTypes.add( "text/html" );
	            intent.putStringArrayListExtra( "com.galtenia.rotilaousku.anak.terbaru.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes );
	            startService( intent );

	            return true;
	            }

			}

		return false;

		}

    /**
     * Used for cancelled saves and cancelled loads alike; receivers can tell them apart only by
     * FILENAME.
     */
    final void sendCancelled( String file )
		{
    	final Intent intent = new Intent();
		intent.setAction( "com.galtenia.rotilaousku.anak.terbaru.AudioCache.broadcast.CANCELLED" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.galtenia.rotilaousku.anak.terbaru.extra.FILENAME", file );
        sendBroadcast( intent );

		}

    /**
     * This form carries an empty FILE and no ERROR_MESSAGE. deleteAudio and the downloader
     * receiver send the fuller form, with both extras set, when they have a message.
     */
    final void sendError()
		{
    	final Intent intent = new Intent();
		intent.setAction( "com.galtenia.rotilaousku.anak.terbaru.AudioCache.broadcast.ERROR" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.galtenia.rotilaousku.anak.terbaru.extra.FILE", "" );
        sendBroadcast( intent );

		}

    /**
     * The status travels as the enum name, for example "DOWNLOADING", so a receiver can turn it
     * back with CacheState.valueOf.
     */
    final void sendStatus( String uri, CacheState status )
		{
		final Intent intent = new Intent();
	    intent.setAction( "com.galtenia.rotilaousku.anak.terbaru.AudioCache.broadcast.STATUS_CHANGE" );
	    intent.addCategory( Intent.CATEGORY_DEFAULT );
	    intent.putExtra( "com.galtenia.rotilaousku.anak.terbaru.extra.STATUS", status.name() );
	    intent.putExtra( "com.galtenia.rotilaousku.anak.terbaru.extra.FILE", uri );
		sendBroadcast( intent );

		}

    /**
     * This only asks FileDownloader to stop and does not change the status itself. CANCELLED is
     * set when the downloader's CANCELLED broadcast arrives. For any status other than QUEUED or
     * DOWNLOADING, nothing is sent.
     */
    public final void cancelDownload( String uri )
    	{
    	if ( cache != null && uri != null && uri.length() > 0 )
    		{
    		CacheState status = cache.getStatus( uri );
    		// A download is cancelled while it is QUEUED or DOWNLOADING.
    		if ( status == CacheState.QUEUED || status == CacheState.DOWNLOADING )
    			{
    			// The intent names FileDownloader explicitly and carries the CANCEL action,
    			// together with the URI to stop.
    			Intent intent = new Intent( "com.galtenia.rotilaousku.anak.terbaru.FileDownloader.action.CANCEL",
    					null, getApplicationContext(), FileDownloader.class );
    			intent.putExtra( "com.galtenia.rotilaousku.anak.terbaru.extra.FROM_URI", uri );
    			startService( intent );

    			}

    		}

    	}

    /**
     * Returns false when there is nothing to delete: no map, an empty URI, caching disabled or an
     * uncached entry. Otherwise it returns true, even before the delete task finishes. The real
     * outcome arrives later as a DELETED or ERROR broadcast.
     */
    public final boolean deleteAudio( final String uri )
    	{
    	if ( cache == null || uri == null || uri.length() == 0 ||
    			!CacheSettings.isCacheEnabled() || !cache.isCached( uri ))
    		{
    		return false;

    		}
    	final String path = cache.getFilePath( uri );
    	// An entry without a path counts as done and is left unchanged.
    	if ( path == null || path.length() == 0 )
    		{
    		return true;

    		}
		final File f = new File( path );
		if ( f.exists() )
			{
			// uri and path are final so the callback can use them when the task reports back.
			new FileDeleteTask( new FileDeleteTask.Callback()
				{

				@Override
				public void onDeleteFinished( boolean succeeded )
					{
		    		if ( succeeded )
		        		{
		        		// The entry stays in the map, marked as not existing, with status READY. Once
		        		// the service has stopped, these setters do nothing.
		        		setExists( uri, false );
		        		setStatus( uri, CacheState.READY );
		        		final Intent intent = new Intent();
		        		intent.setAction( "com.galtenia.rotilaousku.anak.terbaru.AudioCache.broadcast.DELETED" );
		        		intent.addCategory( Intent.CATEGORY_DEFAULT );
		        		intent.putExtra( "com.galtenia.rotilaousku.anak.terbaru.extra.FROM_URI", uri );
		        		intent.putExtra( "com.galtenia.rotilaousku.anak.terbaru.extra.TO_PATH", path );
		        		sendBroadcast( intent );
			            }
		        	else
		        		{
		        		// The message is built from a string resource with the path filled in. It
		        		// goes out with the URI in FILE.
		        		String errorMessage = getString( R.string.unable_to_delete_file, path );
		        		final Intent intent = new Intent();
		        		intent.setAction( "com.galtenia.rotilaousku.anak.terbaru.AudioCache.broadcast.ERROR" );
		        		intent.addCategory( Intent.CATEGORY_DEFAULT );
		        		intent.putExtra( "com.galtenia.rotilaousku.anak.terbaru.extra.ERROR_MESSAGE", errorMessage );
		        		intent.putExtra( "com.galtenia.rotilaousku.anak.terbaru.extra.FILE", uri );
		        		sendBroadcast( intent );

		        		}
					}

				} ).execute( path );

			}
		else
			{
    		// If the file is already gone, the entry is marked the same way as after a successful
    		// delete, but no DELETED broadcast is sent.
    		cache.setExists( uri, false );
    		cache.setStatus( uri, CacheState.READY );
    		return true;

			}

		return true;

    	}

	/**
	 * Each of the three outcomes for the save in progress does the same bookkeeping: report it,
	 * clear savingFileName, then load the pending file. The pending load also runs after a cancel
	 * or an error, so the switch requested through requestCache still happens.
	 */
	public class AudioCacheSaverReceiver
	extends BroadcastReceiver
	{

		@Override
		public void onReceive( Context context, Intent intent )
			{
			// saved file name
			String action = intent.getAction();
			if ( "com.galtenia.rotilaousku.anak.terbaru.AudioCacheSaver.broadcast.SAVED".equals( action ))
				{
				String fileName = intent.getStringExtra( "com.galtenia.rotilaousku.anak.terbaru.extra.FILENAME" );
				if ( fileName != null && fileName.equals( savingFileName ))
					{// file name in progress
					Intent broadcast = new Intent();
		    	 	broadcast.setAction( "com.galtenia.rotilaousku.anak.terbaru.AudioCache.broadcast.SAVED" );
		    	 	broadcast.addCategory( Intent.CATEGORY_DEFAULT );
		    	 	broadcast.putExtra( "com.galtenia.rotilaousku.anak.terbaru.extra.FILENAME", fileName );
					sendBroadcast( broadcast );
					saving = false;
					savingFileName = "";
					// loadCache already clears pendingFileName when the names match; clearing it
					// here covers the case where loadCache returned early.
					if ( pendingFileName != null && pendingFileName.length() > 0 )
						{
						loadCache( pendingFileName );
						pendingFileName = "";

						}

					}

				}
			else if ( "com.galtenia.rotilaousku.anak.terbaru.AudioCacheSaver.broadcast.CANCELLED".equals( action ))
				{
				String fileName = intent.getStringExtra( "com.galtenia.rotilaousku.anak.terbaru.extra.FILENAME" );
				if ( fileName != null && fileName.equals( savingFileName ))
					{// file name in progress
					sendCancelled( fileName );
					saving = false;
					savingFileName = "";
					if ( pendingFileName != null && pendingFileName.length() > 0 )
						{
						loadCache( pendingFileName );
						pendingFileName = "";

						}

					}

				}
			else if ( "com.galtenia.rotilaousku.anak.terbaru.AudioCacheSaver.broadcast.ERROR".equals( action ))
				{
				String fileName = intent.getStringExtra( "com.galtenia.rotilaousku.anak.terbaru.extra.FILENAME" );
				if ( fileName != null && fileName.equals( savingFileName ))
					{// file name in progress
					sendError();
					saving = false;
					savingFileName = "";
					if ( pendingFileName != null && pendingFileName.length() > 0 )
						{
						loadCache( pendingFileName );
						pendingFileName = "";

						}

					}

				}

 			}

		}

	/**
	 * Only LOADED swaps the map. CANCELLED and ERROR leave the current map and cacheFileName
	 * untouched.
	 */
	public class AudioCacheLoaderReceiver
	extends BroadcastReceiver
	{

		@Override
		public void onReceive( Context context, Intent intent )
			{
			// loaded file name
			String action = intent.getAction();
			if ( "com.galtenia.rotilaousku.anak.terbaru.AudioCacheLoader.broadcast.LOADED".equals( action ))
				{
				String fileName = intent.getStringExtra( "com.galtenia.rotilaousku.anak.terbaru.extra.FILENAME" );
				if ( fileName != null && fileName.equals( loadingFileName ))
					{// file name in progress
					// cacheFileName is set together with the map, so later requestCache calls and
					// onDestroy save back to this file.
					cacheFileName = fileName;
					cache = (AudioCacheMap) intent.getParcelableExtra( "com.galtenia.rotilaousku.anak.terbaru.extra.AUDIO_CACHE" );
					if ( fileName.equals( pendingFileName ))
						{// clear the pending file
						pendingFileName = "";

						}
					// The new map gets the same forwarding listener that onCreate installed.
					// Without it, its status changes would reach neither the broadcasts nor the
					// bound listener.
					cache.setListener( new AudioCacheStore.Listener() {

						@Override
						public void onStatusChanged( String uri, CacheState status )
							{
							sendStatus( uri, status );
							if ( listener != null )
								{
								listener.onStatusChanged( uri, status );

								}
							}

					});

					Intent broadcast = new Intent();
		    	 	broadcast.setAction( "com.galtenia.rotilaousku.anak.terbaru.AudioCache.broadcast.LOADED" );
		    	 	broadcast.addCategory( Intent.CATEGORY_DEFAULT );
		    	 	broadcast.putExtra( "com.galtenia.rotilaousku.anak.terbaru.extra.FILENAME", fileName );
					sendBroadcast( broadcast );
					loading = false;
					loadingFileName = "";

					}

				}
			else if ( "com.galtenia.rotilaousku.anak.terbaru.AudioCacheLoader.broadcast.CANCELLED".equals( action ))
				{
				String fileName = intent.getStringExtra( "com.galtenia.rotilaousku.anak.terbaru.extra.FILENAME" );
				if ( fileName != null && fileName.equals( loadingFileName ))
					{// file name in progress
					sendCancelled( fileName );
					loading = false;
					loadingFileName = "";

					}

				}
			else if ( "com.galtenia.rotilaousku.anak.terbaru.AudioCacheLoader.broadcast.ERROR".equals( action ))
				{
				String fileName = intent.getStringExtra( "com.galtenia.rotilaousku.anak.terbaru.extra.FILENAME" );
				if ( fileName != null && fileName.equals( loadingFileName ))
					{// file name in progress
					sendError();
					loading = false;
					loadingFileName = "";

					}

				}

 			}

		}

	/**
	 * Maps downloader broadcasts to statuses: DOWNLOADING and DOWNLOADED are set and sent out
	 * again under the AudioCache action names, while CANCELLED and ERROR set their statuses. ERROR
	 * also sends an error broadcast. A URI not in the current map is ignored.
	 */
	public class FileDownloaderReceiver
	extends BroadcastReceiver
    {
		@Override
	    public void onReceive(Context context, Intent intent)
    		{
    		String action = intent.getAction();
    		if ( "com.galtenia.rotilaousku.anak.terbaru.FileDownloader.broadcast.DOWNLOADING".equals( action ))
	    		{
        		String from = intent.getStringExtra( "com.galtenia.rotilaousku.anak.terbaru.extra.FROM_URI" );
        		if ( from != null && from.length() > 0 )
            		{
        			// The contains check skips broadcasts for URIs missing from the current map,
        			// for example after a load replaced it.
        			if ( cache.contains( from ))
        				{
		        		String to = intent.getStringExtra( "com.galtenia.rotilaousku.anak.terbaru.extra.TO_PATH" );
		        		cache.setStatus( from, CacheState.DOWNLOADING );
		        		Intent broadcast = new Intent();
		        		broadcast.setAction( "com.galtenia.rotilaousku.anak.terbaru.AudioCache.broadcast.DOWNLOADING" );
		        		broadcast.addCategory( Intent.CATEGORY_DEFAULT );
		        		broadcast.putExtra( "com.galtenia.rotilaousku.anak.terbaru.extra.FROM_URI", from );
		        		broadcast.putExtra( "com.galtenia.rotilaousku.anak.terbaru.extra.TO_PATH", to );
		        		sendBroadcast( broadcast );

				        }

            	}

            }
    		if (  "com.galtenia.rotilaousku.anak.terbaru.FileDownloader.broadcast.DOWNLOADED".equals( action ))
	    		{
        		String from = intent.getStringExtra( "com.galtenia.rotilaousku.anak.terbaru.extra.FROM_URI" );
        		if ( from != null && from.length() > 0 )
            		{
        			if ( cache.contains( from ))
        				{
		        		String to = intent.getStringExtra( "com.galtenia.rotilaousku.anak.terbaru.extra.TO_PATH" );
		        		// The entry is marked existing before its status becomes DOWNLOADED.
		        		cache.setExists( from, true );
						cache.setStatus( from, CacheState.DOWNLOADED );
		        		// AUTOPLAY is read from the downloader's broadcast and passed on with the
		        		// DOWNLOADED broadcast.
		        		boolean autoplay = intent.getBooleanExtra( "com.galtenia.rotilaousku.anak.terbaru.extra.AUTOPLAY", false );
		        		Intent broadcast = new Intent();
		        		broadcast.setAction( "com.galtenia.rotilaousku.anak.terbaru.AudioCache.broadcast.DOWNLOADED" );
		        		broadcast.addCategory( Intent.CATEGORY_DEFAULT );
		        		broadcast.putExtra( "com.galtenia.rotilaousku.anak.terbaru.extra.FROM_URI", from );
		        		broadcast.putExtra( "com.galtenia.rotilaousku.anak.terbaru.extra.TO_PATH", to );
		        		broadcast.putExtra( "com.galtenia.rotilaousku.anak.terbaru.extra.AUTOPLAY", autoplay );
		        		sendBroadcast( broadcast );

				        }

	           	}

    		}
    		else if ( "com.galtenia.rotilaousku.anak.terbaru.FileDownloader.broadcast.CANCELLED".equals( action ))
    			{
        		String from = intent.getStringExtra( "com.galtenia.rotilaousku.anak.terbaru.extra.FROM_URI" );
        		if ( from != null && from.length() > 0 )
            		{
        			if ( cache.contains( from ))
        				{
        				// Only the status changes here; no AudioCache broadcast of its own is sent
        				// for a cancelled download.
        				cache.setStatus( from, CacheState.CANCELLED );

				        }

            		}

    			}
    		else if ( "com.galtenia.rotilaousku.anak.terbaru.FileDownloader.broadcast.ERROR".equals( action ))
    			{
        		String from = intent.getStringExtra( "com.galtenia.rotilaousku.anak.terbaru.extra.FROM_URI" );
        		if ( from != null && from.length() > 0 )
            		{
        			if ( cache.contains( from ))
        				{
        				cache.setStatus( from, CacheState.ERROR );
	        			String errorMessage = intent.getStringExtra( "com.galtenia.rotilaousku.anak.terbaru.extra.ERROR_MESSAGE" );
	        			// The downloader's message is passed on in ERROR_MESSAGE, with the URI in
	        			// FILE. Without a message, sendError sends an empty FILE.
	        			if ( errorMessage != null && errorMessage.length() > 0 )
							{
							Intent broadcast = new Intent();
							broadcast.setAction( "com.galtenia.rotilaousku.anak.terbaru.AudioCache.broadcast.ERROR" );
							broadcast.addCategory( Intent.CATEGORY_DEFAULT );
							broadcast.putExtra( "com.galtenia.rotilaousku.anak.terbaru.extra.ERROR_MESSAGE", errorMessage );
							broadcast.putExtra( "com.galtenia.rotilaousku.anak.terbaru.extra.FILE", from );
							sendBroadcast( broadcast );

							}
	        			else
	        				{
	        				sendError();

	        				}

				        }

            		}

    			}

	    	}

    	}

}
