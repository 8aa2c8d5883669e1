/*
 * Drives an audio playlist screen: it gets a playlist from bundled resource arrays, either built
 * directly or loaded and expanded by a separate playlist-manager service, and mirrors the player
 * service's state in a seek bar, time labels, play/pause buttons and shuffle and repeat
 * indicators. onStart binds the player and cache services and registers three broadcast receivers,
 * and onStop undoes all of it. Loaded lists reach the player through syncPlaylistIntoService, and
 * a background task reconciles cache entries with files on disk. Repeat and shuffle choices
 * persist in shared preferences. A row's context menu can set a track as a system sound after
 * permission steps, share it, or open a track-info dialog fed by metadata tasks.
 */
package com.galtenia.rotilaousku.anak.terbaru;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio280406 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ItemContextMenuListener
{
	/**
	 * Evaluates to "audio_event"; getEventName returns it, and the click and menu handlers call
	 * that next to getActivityTitleForAnalytics.
	 */
	private static final String EVENT_NAME = "Audio".toLowerCase() + "_event";

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it and then
	 * continues with the storage-permission step.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * These three codes serve as runtime-permission request codes and also record which sound type
	 * is pending; checkStoragePermissionAndSet and onRequestPermissionsResult map each one back to
	 * a RingtoneManager type.
	 */
	private static final int REQUEST_RINGTONE_STORAGE = 1;
	private static final int REQUEST_NOTIFICATION_STORAGE = 2;
	private static final int REQUEST_ALARM_STORAGE = 3;
	/**
	 * Name handed to the cache service's requestCache once cacheConnection connects.
	 */
	static final String CACHE_FILENAME = "Audio280406_cache.dat";
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms. It is the maximum age passed to the playlist-manager
	 * LOAD request from onCreate and onRestart; onCreate passes 0 instead when track info is
	 * showing or being restored.
	 */
	static final long CACHE_FILE_EXPIRATION_TIME = 24 * 60 * 60 * 1000L; // 1 day
	/**
	 * File name sent with every LOAD, SAVE and EXPAND request, so all three operations work on the
	 * same saved playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Audio280406_playlist.json";
	/**
	 * Key given to each PlaylistExpander this class builds, both in expandPlaylist and in the
	 * non-expandable path of onCreate.
	 */
	private static final String PLAYLIST_ID = "Audio280406/playlist_765826_688754_280406";
	/**
	 * Extras key under which PLAYLIST_FILENAME travels to the playlist-manager service.
	 */
	private static final String EXTRA_FILENAME = "com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.FILENAME";
	/**
	 * Keys in the shared preferences file; each mode is stored as its enum name() and read back
	 * with valueOf by getRepeatMode and getShuffleMode.
	 */
	private static final String OPTION_REPEAT_MODE = "REPEAT_MODE";
	private static final String OPTION_PLAYLIST_MODE = "PLAYLIST_MODE";

	/**
	 * Group ids for the row context menu. onContextItemSelected switches on the group id, and the
	 * item id carries the row position. onCreateItemContextMenu adds groups 1–4 and 6;
	 * onContextItemSelected also handles the remaining groups.
	 */
	private static final int CTXMENU_RINGTONE = 1;
	private static final int CTXMENU_NOTIFICATION = 2;
	private static final int CTXMENU_ALARM = 3;
	private static final int CTXMENU_SHARE = 4;
	private static final int CTXMENU_SHOW_TRACK_INFO = 6;
	private static final int CTXMENU_DOWNLOAD = 11;
	private static final int CTXMENU_DOWNLOAD_NOPLAY = 12;
	private static final int CTXMENU_STOP_DOWNLOADING = 13;
	private static final int CTXMENU_PLAY = 14;
	private static final int CTXMENU_PLAY_NOQUEUE = 15;
	private static final int CTXMENU_PAUSE = 16;
	private static final int CTXMENU_STOP = 17;
	private static final int CTXMENU_REWIND = 18;
	private static final int CTXMENU_DELETE = 19;
	/**
	 * Dialog ids for showDialog. DIALOG_ICY_TRACK_INFO is the indeterminate progress dialog whose
	 * prepare step starts the metadata fetch, and DIALOG_TRACK_INFO shows the result once
	 * showTrackInfo has filled the fields.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_ICY_TRACK_INFO = 3;
	/**
	 * Intent extras keys shared with the player and cache services; EXTRA_TRACK_INDEX tells the
	 * play action which row to start.
	 */
	private static final String EXTRA_SEEK_POSITION = "com.galtenia.rotilaousku.anak.terbaru.extra.SEEK_POSITION";
	private static final String EXTRA_PLAYER_TYPE = "com.galtenia.rotilaousku.anak.terbaru.extra.PLAYER_TYPE";
	private static final String EXTRA_TRACK_INDEX = "com.galtenia.rotilaousku.anak.terbaru.extra.TRACK_INDEX";
	private static final String EXTRA_FROM_URI = "com.galtenia.rotilaousku.anak.terbaru.extra.FROM_URI";
	private static final String EXTRA_AUTOPLAY = "com.galtenia.rotilaousku.anak.terbaru.extra.AUTOPLAY";
	/**
	 * Keys in the activity-private preferences (getPreferences) written by savePlaylistState;
	 * refreshPlaylistView reads back only the scroll index.
	 */
	private static final String PREF_PLAYLIST_INDEX = "listIndex";
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_CURRENT_TRACK = "currentTrack";
	/**
	 * Bundle keys used by onSaveInstanceState and read back in onCreate so the title, refresh
	 * state and track-info dialog survive a configuration change.
	 */
	private static final String KEY_STATUS_TEXT = "StatusText";
	private static final String KEY_STARTPROGRESS = "StartProgressWhenActionReady";
	private static final String KEY_NEED_REFRESH = "NeedRefreshAction";
	private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String KEY_TRACK_INFO_SHOWING = "ShowingTrackInfo";
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String KEY_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
	/**
	 * Bundle key for lastBadUrl.
	 */
	private static final String KEY_LAST_BAD_URL = "LastBad7Html";

	private static boolean sFirstRun = true;
	/**
	 * Shared helper that isParentReachable asks whether the parent screen can be reached.
	 */
	private static AndromoActivity.ThemeHelper sMaterialChecker = new AndromoActivity.ThemeHelper();
	/**
	 * Background color last received in onToolbarSwatchReady for the music controls bar.
	 */
	private int toolbarColor;
	/**
	 * Last text given to setTrackTitle. It is saved across rotation and compared with the no_track
	 * string to decide whether a stopped player should blank the title.
	 */
	private String statusText;
	private AudioService playerService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True between the cache service connecting and onStop unbinding it; cacheService keeps the
	 * bound instance and is read directly by the sync task and the download, rewind and delete
	 * menu items.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Started each time the cache service connects and cancelled in onStop, so it never outlives
	 * the visible activity.
	 */
	private PlaylistCacheSyncTask cacheSyncTask;
	/**
	 * Root of the inflated track-info layout created in onCreateDialog; onPrepareDialog fills it
	 * and onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Fields filled by setTrackInfo and displayed by onPrepareDialog; they go into the saved-state
	 * bundle so a recreated dialog shows the same text and scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose track info is being fetched. A non-null value means the progress dialog is
	 * pending; it is saved as a parcelable so onCreate can treat the dialog as being restored.
	 */
	AudioItem gettingTrackItem;
	/**
	 * Running fetch task for the track-info dialog; cancelled when the progress dialog is
	 * cancelled or in onDestroy.
	 */
	TrackInfoTask metadataTask;
	/**
	 * volatile so that a write made on another thread is visible to the UI thread that calls
	 * isNotLastBadUrl.
	 */
	volatile String lastBadUrl;
	/**
	 * True when the resource arrays describe a playlist the manager service must load or expand;
	 * decides whether onCreate builds the list locally or asks the service, and whether onStop and
	 * onRestart save or reload it.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the first track starts as soon as both the list and the player service are
	 * available; onServiceConnected and refreshPlaylistView each clear it after acting on it.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Set in onRetainCustomNonConfigurationInstance just before a configuration change and cleared
	 * in every onPause.
	 */
	private boolean returningFromConfigChange;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh action item, found in onCreateOptionsMenu; null while the menu isn't built yet
	 * or when the refresh action was removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers that the refresh spinner was requested before the menu existed;
	 * onCreateOptionsMenu shows it once the item is available.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh action stays in the options menu; true for expandable playlists and kept
	 * across rotation.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track-info dialog is open; the dialog's OK and cancel listeners clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * This screen's own list. It can be a different object from the player service's list until
	 * onServiceConnected adopts the service's copy of the same playlist.
	 */
	private Playlist playlist;
	private AudioCacheStore cacheServiceRef;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means not read yet; onCreate fills it with the app's label resource.
	 */
	int appLabelRes = -1;
	/**
	 * Sound type and row waiting on a permission answer, -1 when nothing is pending; they carry
	 * the request across the rationale dialog, the runtime prompt and the write-settings screen.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Overwritten from PodcastPreferences in every onStart.
	 */
	private PlayerMode playerType = PlayerMode.STREAM;
	/**
	 * One Toast reused by showToast so rapid taps replace the message instead of stacking toasts.
	 */
	private Toast toast = null;
	/**
	 * Tints for controls and indicators; applyToolbarColors replaces both defaults from the theme
	 * or toolbar swatch.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	/**
	 * serviceBound is set only once the connection arrives. serviceStartRequested is set as soon
	 * as bindService is called, so onStop unbinds even if the connection never arrived, and
	 * onStart doesn't bind twice.
	 */
	private boolean serviceBound = false;
	private boolean serviceStartRequested = false;
	/**
	 * Feature switches for the context and options menus; each is checked both when building the
	 * menu and again when an item is chosen.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Visibility to apply on the next blink tick; flipped after each tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so posted runnables run on the thread that constructed it;
	 * showTrackInfo and the asset error path use it to reach that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Rotation read from the default display in onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * Binds the UI to the player service: it stores the service, refreshes the controls, and
	 * reconciles which playlist the service plays.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected( ComponentName className, IBinder service )
		{
			// The binder is expected to be a ServiceBinder; the service instance is read out of
			// its reference.
			playerService = (AudioService) ( (ServiceBinder) service ).serviceReference.get();
			serviceBound = true;
			// Runs before the playlist checks, so the controls reflect the service as it was
			// found, even if it was playing another list.
			syncPlayerUi();

			// A paused service starts the time blinker right away, since no state-change broadcast
			// will arrive to start it.
			if ( playerService.getState() == AudioService.PlaybackState.Paused ) {
				if ( progressBlinker != null )
					progressBlinker.start();
			}

			// An idle service with no tracks gets this screen's list; a service already playing
			// the same playlist is adopted instead, so activity, adapter and service share one
			// object and its current index.
			if ( playlist != null ) {
				if ( playerService != null ) {
					Playlist serviceList = playerService.getPlaylist();
					if ( serviceList == null || serviceList.size() == 0 ) {
						playerService.setPlaylist( playlist );
						playerService.startIndex = 0;
						playerService.setAutoplay( false );
					}
					else if ( playlist.isSamePlaylist( serviceList ) ) {
						playlist = serviceList;
						playerService.startIndex = 0;
						playerService.setAutoplay( false );
						AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
						if ( adapter != null )
							adapter.setPlaylist( serviceList );
					}

					// Autoplay waits until both the list and the service exist; this branch
					// handles the service arriving second, refreshPlaylistView the list arriving
					// second.
					if ( pendingAutoPlay ) {
						playTrackAt( 0 );
						pendingAutoPlay = false;
					}
				}
			}

			// Indicators come from stored preferences, not from the service, so they show the
			// user's last choice.
			updateShuffleIndicator( getShuffleMode() );
			updateRepeatIndicator( getRepeatMode() );
		}

		@Override
		public final void onServiceDisconnected( ComponentName className )
		{
			// Only the flag is cleared; playerService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Once the cache service connects it is asked to load its cache file, then a
	 * PlaylistCacheSyncTask checks every playlist entry against it in the background.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected( ComponentName className, IBinder service )
		{
			cacheService = (AudioCacheService) ( (ServiceBinder) service ).serviceReference.get();
			cacheServiceBound = true;
			cacheService.requestCache( CACHE_FILENAME );
			// The task reaches back through its activity field for the playlist, services and list
			// view.
			cacheSyncTask = new PlaylistCacheSyncTask();
			cacheSyncTask.activity = Audio280406.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected( ComponentName className )
		{
			cacheServiceBound = false;
			cacheServiceRef = null;
		}
	};

	/**
	 * Each tick toggles the current-time label between visible and invisible; it runs while
	 * playback is paused and stopProgressBlink makes the label visible again.
	 */
	private BlinkRunnable progressBlinker = new BlinkRunnable( new Runnable()
	{
		@Override
		public void run() {
			// blink the current time
			if ( currentTimeView != null ) {
				if ( blinkVisible )
					currentTimeView.setVisibility( View.VISIBLE );
				else
					currentTimeView.setVisibility( View.INVISIBLE );

				blinkVisible = ! blinkVisible;
			}
		}
	} );

	/**
	 * Reads the service position once and reposts itself every 1000 ms only while the service
	 * reports playing, so the loop ends by itself on pause or stop.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if ( playerService == null )
				return;

			if ( seekBar != null ) {
				int position = playerService.getPosition();
				// The service reports -1 when it has no position, which is shown as "0:00".
				if ( position != -1 ) {
					seekBar.setProgress( position );
					setCurrentTimeText( TimeFormatter.format( position ) );
				}
				else {
					seekBar.setProgress( position );
					setCurrentTimeText( "0:00" );
				}

				if ( playerService.isPlaying() )
					seekBar.postDelayed( progressUpdater, 1000 );
			}
		}
	};

	/**
	 * Maps a RingtoneManager type to its label for error toasts; any other value throws
	 * IllegalArgumentException, so callers pass only those three types.
	 */
	private String getSoundTypeName( int type )
	{
		switch ( type ) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString( R.string.ringtone );
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString( R.string.notification_sound );
		case RingtoneManager.TYPE_ALARM:
			return getString( R.string.alarm_sound );
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	private static String getEventName()
	{
		return EVENT_NAME;
	}

	/**
	 * True only for a non-null url that differs from lastBadUrl; for example, with lastBadUrl null
	 * any non-null url passes, while a null url always fails.
	 */
	private boolean isNotLastBadUrl( String url )
	{
		if ( url != null && ! url.equals( lastBadUrl ) ) {
			return true;
		}
		return false;
	}

	/**
	 * From API 23 writing system settings needs a special grant checked with
	 * Settings.System.canWrite; on older versions it is granted at install, so the method returns
	 * true.
	 */
	private boolean canWriteSettings()
	{
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
			return Settings.System.canWrite( this );
		return true;
	}

	/**
	 * Second permission step before setting a system sound: it makes sure external storage can be
	 * written, then calls setAsSound.
	 */
	private void checkStoragePermissionAndSet( int type, int trackIndex )
	{
		// Stored first because the answer may arrive later, through the rationale dialog or
		// onRequestPermissionsResult, which both read these fields.
		pendingPermissionRequest = type;
		pendingTrackIndex = trackIndex;

		if ( ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE )
			!= PackageManager.PERMISSION_GRANTED ) {
			// When Android suggests a rationale, a confirm dialog explains it first; OK requests
			// the permission using the stored type as request code, and Cancel or back clears the
			// pending request.
			if ( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick( DialogInterface dialog, int which )
					{
						switch ( which ) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions( Audio280406.this,
								new String [] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
								pendingPermissionRequest );
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionRequest = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				};

				showConfirmDialog(
					getString( R.string.file_save_permission_request ),
					listener,
					new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel( DialogInterface dialogInterface )
					{
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				} );
			}
			else
				ActivityCompat.requestPermissions( this,
					new String [] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type );
		}
		else {
			// Permission already held: the matching sound type is set at once and the pending
			// fields are cleared, since no callback will come.
			switch ( type ) {
			case REQUEST_RINGTONE_STORAGE:
				setAsSound( trackIndex, RingtoneManager.TYPE_RINGTONE );
				break;
			case REQUEST_NOTIFICATION_STORAGE:
				setAsSound( trackIndex, RingtoneManager.TYPE_NOTIFICATION );
				break;
			case REQUEST_ALARM_STORAGE:
				setAsSound( trackIndex, RingtoneManager.TYPE_ALARM );
				break;
			default:
				break;
			}
			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Builds the share text for an item. Example: title "Song", artist "A", album "B" gives "Song
	 * (A, B)", followed by a space and the uri when it is shareable. With no title, the bare uri
	 * (or nothing) is used and the metadata is skipped.
	 */
	private String getNowPlayingText( AudioItem item )
	{
		String nowPlayingText = "";
		if ( item != null ) {
			nowPlayingText = item.title;
			if ( nowPlayingText == null || nowPlayingText.length() <= 0 ) {
				if ( item.uri != null && item.uri.length() > 0 )
					nowPlayingText = item.uri;
				else
					nowPlayingText = "";
			}
			else {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = ( artist != null && artist.length() > 0 );
				boolean hasAlbum = ( album != null && album.length() > 0 );
				boolean hasYear = ( year != null && year.length() > 0 );
				// The parentheses are added only when at least one of artist, album or year is
				// present, and the pieces are joined with ", " in that order.
				boolean hasMetaData = ( hasArtist || hasAlbum || hasYear );
				if ( hasMetaData ) {
					nowPlayingText += " (";
					if ( hasArtist ) {
						nowPlayingText += artist;
						if ( hasAlbum )
							nowPlayingText += ", " + album;
						if ( hasYear )
							nowPlayingText += ", " + year;
					}
					else if ( hasAlbum ) {
						nowPlayingText += album;
						if ( hasYear )
							nowPlayingText += ", " + year;
					}
					else if ( hasYear ) {
						nowPlayingText += year;
					}
					nowPlayingText += ")";
				}
				if ( item.hasShareableUri() ) {
					if ( nowPlayingText.length() > 0 )
						nowPlayingText += " ";
					nowPlayingText += item.uri;
				}
			}
		}

		// The composed text is always wrapped in the listening_to format string.
		return getString( R.string.listening_to, nowPlayingText );
	}

	/**
	 * Records the text in statusText even when the title view isn't found yet, so
	 * onSaveInstanceState and the state receiver still see it.
	 */
	private void setTrackTitle( String title )
	{
		statusText = title;
		if ( titleView == null )
			titleView = (TextView) findViewById( R.id.track_title );

		if ( titleView != null )
			titleView.setText( title );
	}

	/**
	 * Asks the playlist-manager service to load the saved playlist file if it is no older than
	 * maxAgeMillis; the reply comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
	 * PlaylistManagerReceiver.
	 */
	private void startPlaylistLoad( long maxAgeMillis )
	{
		Intent intent = new Intent( "com.galtenia.rotilaousku.anak.terbaru.Audio280406.PlaylistManager.action.LOAD", null,
			this, Audio280406_PlaylistManager.class );
		intent.putExtra( EXTRA_FILENAME, PLAYLIST_FILENAME );
		intent.putExtra( "com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis );
		startService( intent );
	}

	/**
	 * The refresh spinner lives in the action bar item; before the menu exists the request is only
	 * recorded, and onCreateOptionsMenu calls this again.
	 */
	private void showRefreshIndicator()
	{
		if ( refreshMenuItem != null ) {
			MenuItemCompat.setActionView( refreshMenuItem, R.layout.refresh_progress );
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clears the deferred flag as well, so a menu built later doesn't restart a spinner that was
	 * already hidden.
	 */
	private void hideRefreshIndicator()
	{
		if ( refreshMenuItem != null )
			MenuItemCompat.setActionView( refreshMenuItem, null );

		startProgressWhenReady = false;
	}

	/**
	 * Gives the current playlist to the list view, creating the adapter on first use, then scrolls
	 * back to the row index saved by savePlaylistState.
	 */
	private void refreshPlaylistView()
	{
		if ( playlistView != null ) {
			if ( playlistView.getAdapter() == null ) {
				playlistView.setAdapter( new AudioListAdapter( this, this, this,
					playlist, R.layout.audio_list_row_audio280406 ) );
			}
			else {
				AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
				if ( adapter != null )
					adapter.setPlaylist( playlist );
			}

			// restore the previous state
			SharedPreferences prefs = getPreferences( MODE_PRIVATE );
			if ( prefs != null ) {
				// Defaults to row 0 when nothing has been saved yet.
				int listIndex = prefs.getInt( PREF_PLAYLIST_INDEX, 0 );
				if ( layoutManager != null )
					layoutManager.scrollToPosition( listIndex );
			}

			if ( pendingAutoPlay && playlist != null && playerService != null ) {
				boolean alreadyPlaying = playlist.isSamePlaylist( playerService.getPlaylist() );
				// By Java precedence this reads stopped OR (paused AND not this list), so a list
				// paused mid-track on this same playlist is not restarted from track 0.
				if ( playerService.isStopped() || playerService.isPaused() && ! alreadyPlaying ) {
					playTrackAt( 0 );
				}

				pendingAutoPlay = false;
			}
		}
	}

	/**
	 * Applies a repeat mode everywhere it lives: the service, the local list, the indicator and
	 * the preference that getRepeatMode reads first.
	 */
	private void setRepeatMode( Playlist.RepeatMode mode, String playbackText )
	{
		if ( playerService != null )
			playerService.setRepeatMode( mode );

		if ( playlist != null )
			playlist.repeatMode = mode;

		updateRepeatIndicator( mode );
		SharedPreferences prefs = getSharedPreferences( "com.galtenia.rotilaousku.anak.terbaru.AudioActivity",
			Context.MODE_PRIVATE );

		if ( prefs != null ) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if ( prefsEditor != null ) {
				prefsEditor.putString( OPTION_REPEAT_MODE, mode.name() );
				// commit writes synchronously, so a getRepeatMode call right after sees the new
				// value.
				prefsEditor.commit();
			}
		}

		// Menu callers pass null and get no toast; the indicator button passes a message.
		if ( playbackText != null && playbackText.length() > 0 )
			showToast( playbackText );
	}

	/**
	 * Sets shuffle mode on the local list and the service's list, reshuffling when SHUFFLE is
	 * chosen, then updates the indicator and stored preference.
	 */
	private void setShuffleMode( Playlist.ShuffleMode mode, String playbackText )
	{
		if ( playlist != null ) {
			playlist.shuffleMode = mode;
			if ( mode == Playlist.ShuffleMode.SHUFFLE )
				playlist.shuffle();
		}

		Playlist currentList = null;
		if ( playerService != null )
			currentList = playerService.getPlaylist();
		if ( currentList != null ) {
			currentList.shuffleMode = mode;
			// The service list is reshuffled only when there is no local list or, per
			// hasSameOrder, its order differs from the freshly shuffled local list.
			if ( mode == Playlist.ShuffleMode.SHUFFLE
				&& ( ( playlist != null && ! currentList.hasSameOrder( playlist ) )
					|| playlist == null ) ) {
				currentList.shuffle();
			}
		}

		updateShuffleIndicator( mode );
		SharedPreferences prefs = getSharedPreferences( "com.galtenia.rotilaousku.anak.terbaru.AudioActivity",
			Context.MODE_PRIVATE );

		if ( prefs != null ) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if ( prefsEditor != null ) {
				prefsEditor.putString( OPTION_PLAYLIST_MODE, mode.name() );
				prefsEditor.commit();
			}
		}

		if ( playbackText != null && playbackText.length() > 0 )
			showToast( playbackText );
	}

	/**
	 * The stored preference wins, with OFF as the default name. The fallbacks below apply only if
	 * no preferences object is returned. A stored name that matches no constant makes valueOf
	 * throw.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences( "com.galtenia.rotilaousku.anak.terbaru.AudioActivity",
			Context.MODE_PRIVATE );

		if ( prefs != null ) {
			String modeName = prefs.getString( OPTION_REPEAT_MODE, Playlist.RepeatMode.OFF.name() );
			mode = Playlist.RepeatMode.valueOf( modeName );
		}

		if ( mode == null ) {
			if ( playlist != null )
				mode = playlist.repeatMode;
			else if ( playerService != null )
				mode = playerService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}

		return mode;
	}

	/**
	 * Same lookup as getRepeatMode, with SEQUENTIAL as the default name.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getSharedPreferences( "com.galtenia.rotilaousku.anak.terbaru.AudioActivity",
			Context.MODE_PRIVATE );

		if ( prefs != null ) {
			String modeName = prefs.getString( OPTION_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name() );
			mode = Playlist.ShuffleMode.valueOf( modeName );
		}

		if ( mode == null ) {
			if ( playlist != null )
				mode = playlist.shuffleMode;
			else if ( playerService != null )
				mode = playerService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	/**
	 * Saves the scroll row and, when a list exists, its playback state and current index; onPause
	 * calls it and the refresh action calls it before expanding.
	 */
	private void savePlaylistState()
	{
		if ( layoutManager != null ) {
			// NO_POSITION (no row fully visible, for example an empty list) is stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if ( listIndex == RecyclerView.NO_POSITION )
				listIndex = 0;

			SharedPreferences prefs = getPreferences( MODE_PRIVATE );
			if ( prefs != null ) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if ( prefsEditor != null ) {
					prefsEditor.putInt( PREF_PLAYLIST_INDEX, listIndex );
					if ( playlist != null ) {
						prefsEditor.putString( PREF_PLAYER_STATE, playlist.playbackState.name() );
						prefsEditor.putInt( PREF_CURRENT_TRACK, playlist.getCurrentIndex() );
					}
					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * Asks the manager service to write the current playlist to PLAYLIST_FILENAME.
	 */
	private void savePlaylistFile()
	{
		Intent intent = new Intent( "com.galtenia.rotilaousku.anak.terbaru.Audio280406.PlaylistManager.action.SAVE",
			null, this, Audio280406_PlaylistManager.class );
		intent.putExtra( EXTRA_FILENAME, PLAYLIST_FILENAME );
		// The list goes through the manager's static holder and is set before startService, so it
		// is in place when the service handles the SAVE intent.
		Audio280406_PlaylistManager.setCurrentPlaylist( playlist );
		startService( intent );
	}

	/**
	 * Has the manager rebuild the playlist from the four resource arrays, saving it afterwards;
	 * the reply is PLAYLIST_EXPANDED or ERROR, both of which hide the spinner shown here.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent( "com.galtenia.rotilaousku.anak.terbaru.Audio280406.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio280406_PlaylistManager.class );
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander( this );
		// The seed playlist carries key, load mode, stored modes and owner class, so the expanded
		// result can be recognised as this screen's playlist.
		builder.key = PLAYLIST_ID;
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();

		Audio280406_PlaylistManager.setCurrentPlaylist( builder.build() );
		intent.putExtra( "com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.FILES_RES_ID", R.array.Audio280406_track_files );
		intent.putExtra( "com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio280406_track_titles );
		intent.putExtra( "com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio280406_track_descriptions );
		intent.putExtra( "com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio280406_track_types );
		intent.putExtra( EXTRA_FILENAME, PLAYLIST_FILENAME );
		intent.putExtra( "com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
		startService( intent );
		showRefreshIndicator();
	}

	// hands the freshly loaded playlist to the player service, keeping the playing track selected
	private void syncPlaylistIntoService( Playlist newList )
	{
		// When the service holds a different playlist the method returns without touching it.
		// Otherwise it keeps the playing track selected, copies the service's playback state into
		// the new list, and hands the list over. A service with no list gets newList directly.
		if ( playerService != null && newList != null ) {
			Playlist currentList = playerService.getPlaylist();
			if ( currentList != null ) {
				Playlist.checkState();
				if ( ! currentList.isEqualTo( playlist ) ) {
					if ( ! currentList.isSamePlaylist( newList ) )
						return;

					// The service list's own index is trusted only if it still points at the
					// service's current item; otherwise the item is searched in the new list,
					// first as an item and then by uri, and -1 leaves the new list's index
					// unchanged.
					int index = currentList.getCurrentIndex();
					if ( index == -1 || ! AudioItem.areSame( currentList.getItem( index ), playerService.getCurrentItem() ) ) {
						AudioItem currentItem = playerService.getCurrentItem();
						if ( currentItem != null ) {
							index = newList.indexOf( currentItem );
							if ( index == -1 )
								index = newList.indexOfUri( currentItem.uri );
						}
						else {
							index = -1;
						}
					}
					if ( newList.isValidIndex( index ) )
						newList.setCurrentIndex( index );
				}
				newList.playbackState = playerService.getState();
			}
			// startIndex is reset to 0 on every handover, as everywhere else in this class.
			playerService.setPlaylist( newList );
			playerService.startIndex = 0;
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Looks up the seek bar again each time, since onStop drops the reference. It enables seeking
	 * only when the service plays this playlist, and otherwise leaves the bar disabled.
	 */
	private void syncPlayerUi()
	{
		seekBar = (SeekBar) findViewById( R.id.seekbar );
		if ( seekBar != null ) {
			if ( playerService != null && isPlayingThisPlaylist() ) {
				seekBar.setEnabled( true );

				// The bar's maximum is the track duration, so positions from getPosition and
				// POSITION_CHANGED map straight onto it.
				if ( playerService.hasTrack() ) {
					seekBar.setMax( playerService.getDuration() );
					// The title is filled from the service only when the view reference was
					// dropped (onStop or playTrackAt), so a title set by a broadcast isn't
					// overwritten.
					if ( titleView == null )
						setTrackTitle( playerService.getNowPlayingText() );

					int position = playerService.getPosition();
					if ( position != -1 ) {
						seekBar.setProgress( position );
						setCurrentTimeText( TimeFormatter.format( position ) );
					}
					else {
						seekBar.setProgress( 0 );
						setCurrentTimeText( "0:00" );
					}

					int duration = playerService.getDuration();
					if ( duration != -1 ) {
						setTotalTimeText( TimeFormatter.format( duration ) );
					}
					else {
						setTotalTimeText( "0:00" );
					}

					if ( playerService.isPlaying() )
						seekBar.postDelayed( progressUpdater, 1000 );
				}
				else {
					seekBar.setProgress( 0 );
				}

				// Only user drags seek the service, and only for this playlist; programmatic
				// setProgress calls arrive with fromUser false and are ignored.
				seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onStartTrackingTouch( SeekBar seekBar )
					{
					}

					@Override
					public void onStopTrackingTouch( SeekBar seekBar )
					{
					}

					@Override
					public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
					{
						if ( fromUser && playerService != null ) {
							if ( isPlayingThisPlaylist() )
								playerService.seekTo( progress );

							setCurrentTimeText( TimeFormatter.format( progress ) );
						}
					}
				} );

				// Buttons are updated only in the enabled branch; otherwise they stay as they
				// were.
				updatePlayPauseButtons( playerService.isPlaying() );
			}
			else {
				seekBar.setEnabled( false );
			}
		}
	}

	/**
	 * True when the service's list is the same playlist as this screen's, whether it is playing,
	 * paused or stopped.
	 */
	private boolean isPlayingThisPlaylist()
	{
		boolean playing = false;
		if ( playerService != null && playlist != null ) {
			Playlist currentPlaylist = playerService.getPlaylist();
			if ( playlist.isSamePlaylist( currentPlaylist ) )
				playing = true;
		}

		return playing;
	}

	/**
	 * Exactly one of play and pause is visible, and pause shows only when the service plays this
	 * screen's playlist.
	 */
	private void updatePlayPauseButtons( boolean playing )
	{
		playing = playing && isPlayingThisPlaylist();
		if ( playButton == null )
			playButton = (ImageButton) findViewById( R.id.play );
		if ( playButton != null ) {
			if ( playing )
				playButton.setVisibility( View.GONE );
			else
				playButton.setVisibility( View.VISIBLE );
		}

		if ( pauseButton == null )
			pauseButton = (ImageButton) findViewById( R.id.pause );
		if ( pauseButton != null ) {
			if ( playing )
				pauseButton.setVisibility( View.VISIBLE );
			else
				pauseButton.setVisibility( View.GONE );
		}
	}

	/**
	 * SHUFFLE only changes the tint and keeps the current drawable; the other cases reset the
	 * drawable and tint it inactive.
	 */
	private void updateShuffleIndicator( Playlist.ShuffleMode mode )
	{
		ImageButton indicator = (ImageButton) findViewById( R.id.indicator_shuffle );
		if ( indicator != null ) {
			switch ( mode ) {
			case SEQUENTIAL:
				indicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
				indicator.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
				break;
			case SHUFFLE:
				indicator.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
				break;
			default:
				indicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
				indicator.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
				break;
			}
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one drawable, ALL_TRACKS uses the plain repeat drawable
	 * tinted active, and OFF uses it tinted inactive.
	 */
	private void updateRepeatIndicator( Playlist.RepeatMode mode )
	{
		ImageView indicator = (ImageView) findViewById( R.id.indicator_repeat );
		if ( indicator != null ) {
			switch ( mode ) {
			case OFF:
				indicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
				indicator.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
				break;
			case ONE_TRACK:
				indicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
				indicator.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
				break;
			case ALL_TRACKS:
				indicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
				indicator.setColorFilter( ThemeUtils.getThemeColor( this, R.attr.colorPrimary ) );
				indicator.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
				break;
			default:
				indicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
				indicator.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
				break;
			}
		}
	}

	private void startProgressBlink()
	{
		if ( progressBlinker != null )
			progressBlinker.start();
	}

	/**
	 * Forces the label visible after stopping, because the blinker may have stopped while the
	 * label was hidden.
	 */
	private void stopProgressBlink()
	{
		if ( progressBlinker != null && currentTimeView != null ) {
			progressBlinker.stop();
			currentTimeView.setVisibility( View.VISIBLE );
		}
	}

	/**
	 * Used when playback stops so the bar and time label show the start of the track.
	 */
	private void resetProgress()
	{
		if ( seekBar == null )
			seekBar = (SeekBar) findViewById( R.id.seekbar );
		if ( seekBar != null )
			seekBar.setProgress( 0 );
		setCurrentTimeText( "0:00" );
	}

	// fills the track info dialog fields from the item and its stream metadata
	private void setTrackInfo( AudioItem item, LoadResult metadata )
	{
		// LoadResult.empty() is treated like null, so only the item's own title and
		// description are shown.
		if ( metadata != null && metadata != LoadResult.empty() ) {
			// The platform line separator builds the multi-line title and status text. Example:
			// item title "Station" with stream title "Live" becomes "Station", a blank line, then
			// "Live".
			String lineSeparator = System.getProperty( "line.separator" );
			if ( metadata.getStreamTitle().length() > 0 )
				trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getStreamTitle();
			else
				trackInfoTitle = item.title;

			// Any nonzero streamStatus counts as online; listener counts, peak, maximum and
			// bitrate each go on their own line.
			trackInfoShoutcast = new StringBuilder()
				.append( metadata.streamStatus != 0
					? getString( R.string.metadata_status_online )
					: getString( R.string.metadata_status_offline ) )
				.append( lineSeparator )
				.append( getString( R.string.metadata_current_listeners,
					Integer.valueOf( metadata.currentListeners ), Integer.valueOf( metadata.uniqueListeners ) ) )
				.append( lineSeparator )
				.append( getString( R.string.metadata_peak_listeners, Integer.valueOf( metadata.peakListeners ) ) )
				.append( lineSeparator )
				.append( getString( R.string.metadata_max_listeners, Integer.valueOf( metadata.maxListeners ) ) )
				.append( lineSeparator )
				.append( getString( R.string.metadata_bitrate, Integer.valueOf( metadata.bitrate ) ) )
				.toString();
		}
		else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are cleared here on every call and filled only by the tag helper
		// path.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * The helpers' steps of showTrackInfo: the task is done, the dialog opens at the top, the item
	 * is no longer pending.
	 */
	static void clearTrackInfoTask( Audio280406 activity )
	{
		activity.metadataTask = null;
	}

	static void resetTrackInfoScroll( Audio280406 activity )
	{
		activity.trackInfoScrollY = 0;
	}

	static void clearPendingTrackItem( Audio280406 activity )
	{
		activity.gettingTrackItem = null;
	}

	/**
	 * Reached from task callbacks; it clears the task and pending item immediately, then posts the
	 * dialog work to the handler so it runs on the handler's thread.
	 */
	void showTrackInfo( final AudioItem item, final LoadResult metadata )
	{
		metadataTask = null;
		gettingTrackItem = null;
		if ( handler != null ) {
			handler.post( new Runnable()
			{
				@Override
				public void run()
				{
					// The progress dialog is removed rather than dismissed so the next request
					// recreates it and onPrepareDialog runs again.
					removeDialog( DIALOG_ICY_TRACK_INFO );
					setTrackInfo( item, metadata );
					// A fresh dialog always opens scrolled to the top; only a restored dialog
					// keeps its saved offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog( DIALOG_TRACK_INFO );
					isNotLastBadUrl( item.uri );
				}
			} );
		}
	}

	/**
	 * Handles the options menu; each branch sets handled, and unhandled items fall through to the
	 * base class.
	 */
	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		boolean handled;
		switch ( item.getItemId() ) {
		case R.id.goto_current_track:
			// This item only shows a toast.
			Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
			handled = true;
			break;
		case R.id.refresh:
			// dump the current view state so we can restore it later
			savePlaylistState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.repeat_mode_all:
			// Repeat items need a playlist; without one they fall through to the base class.
			if ( playlist != null ) {
				setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_off:
			if ( playlist != null ) {
				setRepeatMode( Playlist.RepeatMode.OFF, null );
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_single:
			if ( playlist != null ) {
				setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.share:
			{
				// share the current track
				String nowPlayingText = "";
				// The service's title is used unless it is empty or equals the no_track text, and
				// a shareable uri is appended. Without a service track, the local list's current
				// item is described instead.
				if ( playerService != null && playerService.hasTrack() ) {
					String title = playerService.getNowPlayingText();
					if ( title != null && title.length() > 0 && ! title.equals( getString( R.string.no_track ) ) )
						nowPlayingText = getString( R.string.listening_to, title );

					AudioItem audioItem = playerService.getCurrentItem();
					if ( audioItem != null && audioItem.hasShareableUri() ) {
						if ( nowPlayingText.length() > 0 )
							nowPlayingText += " ";
						nowPlayingText += audioItem.uri;
					}
				}
				else if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
					// Reached only when there is no service track and the local list has a current
					// index.
					nowPlayingText = getNowPlayingText( playlist.getCurrentItem() );
				}
				// When neither source gives text, the app's name is used.
				if ( nowPlayingText.length() == 0 )
					nowPlayingText = getString( R.string.listening_to, AppUtils.getAppName( this, appLabelRes ) );

				// Sent as plain text with ACTION_SEND and started directly, without a chooser.
				Intent shareIntent = new Intent( Intent.ACTION_SEND );
				shareIntent.setType( "text/plain" );
				shareIntent.putExtra( Intent.EXTRA_TEXT, nowPlayingText );
				startActivity( shareIntent );
				handled = true;
				break;
			}
		case R.id.shuffle_mode_off:
			setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
			// Shuffle items return false after applying, so the base class also sees them.
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
			handled = false;
			break;
		case R.id.stop:
			// stop playback
			if ( playerService != null )
				startService( new Intent( playerService.getStopAction(), null, this, playerService.getClass() ) );

			handled = true;
			break;
		default:
			handled = false;
			break;
		}

		// Short-circuit: super is called only when nothing here handled the item.
		return handled || super.onOptionsItemSelected( item );
	}

	/**
	 * Background check run after the cache service connects. It marks cache entries missing when
	 * their files are gone, and when the player service is present it also queues pending
	 * downloads and corrects playing, streaming and paused states. It returns whether any entry
	 * changed.
	 */
	final class PlaylistCacheSyncTask extends AsyncTask
	{
		Audio280406 activity;

		@Override
		protected final Object doInBackground( Object [] params )
		{
			boolean dataChanged = false;

			// Without a list or cache service there is nothing to check, and the result is false.
			if ( activity.playlist == null || activity.cacheService == null )
				return new Boolean( dataChanged );

			// Cache settings are read once so one run uses the same values for every item.
			final boolean cacheAudioFiles = CacheSettings.isCacheEnabled();
			final boolean queueAudioFiles = CacheSettings.isAutoDownloadEnabled();

			// No player service: only file existence is checked.
			if ( activity.playerService == null ) {
				int count = activity.playlist.size();
				for ( int i = 0; i < count; i++ ) {
					if ( isCancelled() )
						break;

					AudioItem item = activity.playlist.getItem( i );
					if ( item == null )
						continue;

					String uri = item.uri;
					// Only uris the cache already knows are examined; other items are skipped.
					if ( ! activity.cacheService.contains( uri ) )
						continue;

					CacheItem cacheItem = activity.cacheService.getItem( uri );
					if ( cacheItem.exists ) {
						boolean exists = false;
						// With caching disabled, exists stays false, so an entry marked existing
						// is reset; for example, an entry marked existing whose file was deleted
						// is set to not existing and dataChanged becomes true.
						if ( cacheAudioFiles && activity.cacheService != null
							&& uri != null && uri.length() > 0 ) {
							File file = new File( activity.cacheService.getFilePath( uri ) );
							exists = file.exists();
						}
						if ( ! exists ) {
							activity.cacheService.setExists( uri, exists );
							dataChanged = true;
						}
					}
				}
			}
			else { // player service exists
				// When the service plays another list, AudioItem.empty() is used as the current
				// item for the isSameItem test.
				boolean isCurrent = activity.playlist.isSamePlaylist( activity.playerService.getPlaylist() );
				AudioItem currentItem = ( isCurrent )
					? activity.playerService.getCurrentItem()
					: AudioItem.empty();

				int count = activity.playlist.size();
				for ( int i = 0; i < count; i++ ) {
					if ( isCancelled() )
						break;

					AudioItem item = activity.playlist.getItem( i );
					if ( item == null )
						continue;

					String uri = item.uri;
					boolean isCurrentItem = item.isSameItem( currentItem );

					if ( activity.cacheService.contains( uri ) ) {
						CacheItem cacheItem = activity.cacheService.getItem( uri );
						if ( cacheItem.exists ) {
							boolean exists = false;
							if ( cacheAudioFiles && activity.cacheService != null
								&& uri != null && uri.length() > 0 ) {
								File file = new File( activity.cacheService.getFilePath( uri ) );
								exists = file.exists();
							}
							if ( ! exists ) {
								activity.cacheService.setExists( uri, exists );
								dataChanged = true;
							}
						}
						// The state was read before setExists, so setExists doesn't change the
						// branch taken below.
						CacheItem.CacheState cacheState = cacheItem.state;

						// Queued entries are downloaded only when auto-download is on and the item
						// is cacheable and not a live stream; the two false flags match
						// CTXMENU_DOWNLOAD_NOPLAY.
						if ( queueAudioFiles && cacheState == CacheItem.CacheState.QUEUED ) {
							if ( item.isCacheable() && ! item.type.isLiveStream() ) {
								// queue the item
								activity.cacheService.download( item.uri, false, false );
							}
						}
						else if ( cacheState == CacheItem.CacheState.PLAYING
							|| cacheState == CacheItem.CacheState.STREAMING ) {
							// A playing or streaming state on anything other than the service's
							// current item of this list is left over, so it is reset to STOPPED.
							if ( ! isCurrent || ! isCurrentItem ) {
								// reset the audio cache state
								activity.cacheService.setStatus( uri, CacheItem.CacheState.STOPPED );
								dataChanged = true;
							}
						}
					}

					// The current item's cache state is set from the service: streaming, playing
					// or paused.
					if ( isCurrent && isCurrentItem ) {
						if ( activity.playerService.isPlaying() ) {
							// set the audio cache state
							if ( activity.playerService.isStreaming() ) {
								activity.cacheService.setStatus( uri, CacheItem.CacheState.STREAMING );
								dataChanged = true;
							}
							else {
								activity.cacheService.setStatus( uri, CacheItem.CacheState.PLAYING );
								dataChanged = true;
							}
						}
						else if ( activity.playerService.isPaused() ) {
							activity.cacheService.setStatus( uri, CacheItem.CacheState.PAUSED );
							dataChanged = true;
						}
					}
				}
			}

			return new Boolean( dataChanged );
		}

		@Override
		protected final void onPostExecute( Object result )
		{
			// The adapter is refreshed only for an uncancelled run that changed something.
			Boolean dataChanged = (Boolean) result;
			if ( ! isCancelled() && dataChanged && activity.playlistView != null ) {
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if ( adapter != null )
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}

	/**
	 * Handles the playlist-manager replies: loaded and expanded lists replace the local one and
	 * are pushed to the player, a missing saved list triggers an expand, and an expand error hides
	 * the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String intentAction = intent.getAction();
			if ( "com.galtenia.rotilaousku.anak.terbaru.Audio280406.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( intentAction ) ) {
				// Decided against the old list, before the field is replaced: the player takes the
				// new list only if it has none or already plays this playlist.
				boolean startPlayer = false;
				if ( playerService != null ) {
					Playlist servicePlaylist = playerService.getPlaylist();
					if ( servicePlaylist == null || servicePlaylist.isSamePlaylist( playlist ) )
						startPlayer = true;
				}
				// Stored modes are read first and override whatever modes the loaded file held.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio280406_PlaylistManager.getCurrentPlaylist();
				if ( loadedPlaylist != null ) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistIntoService( playlist );
					refreshPlaylistView();
					updateShuffleIndicator( getShuffleMode() );
					updateRepeatIndicator( getRepeatMode() );
					// The loaded list is saved back; the expanded path skips this because its
					// EXPAND request already asked the manager to save.
					savePlaylistFile();

					// startPlayer is true only when playerService was non-null above, so the
					// dereference is covered.
					if ( startPlayer ) {
						playerService.setPlaylist( playlist );
						playerService.startIndex = 0;
					}

					syncPlayerUi();
					if ( playerService != null && isPlayingThisPlaylist() ) {
						if ( playerService.getState() == AudioService.PlaybackState.Paused ) {
							if ( progressBlinker != null )
								progressBlinker.start();
						}
					}
				}
			}
			else if ( "com.galtenia.rotilaousku.anak.terbaru.Audio280406.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( intentAction ) ) {
				// No usable saved list, so the playlist is rebuilt from resources, which ends with
				// PLAYLIST_EXPANDED.
				expandPlaylist();
			}
			else if ( "com.galtenia.rotilaousku.anak.terbaru.Audio280406.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( intentAction ) ) {
				boolean startPlayer = false;
				if ( playerService != null ) {
					Playlist servicePlaylist = playerService.getPlaylist();
					if ( servicePlaylist == null || servicePlaylist.isSamePlaylist( playlist ) )
						startPlayer = true;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio280406_PlaylistManager.getCurrentPlaylist();
				if ( loadedPlaylist != null ) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistIntoService( playlist );
					refreshPlaylistView();
					updateShuffleIndicator( getShuffleMode() );
					updateRepeatIndicator( getRepeatMode() );
					if ( startPlayer ) {
						playerService.setPlaylist( playlist );
						playerService.startIndex = 0;
					}
				}
				// The spinner is hidden even when the manager returned no list.
				hideRefreshIndicator();
			}
			else if ( "com.galtenia.rotilaousku.anak.terbaru.Audio280406.PlaylistManager.broadcast.ERROR".equals( intentAction ) ) {
				String statusString = intent.getStringExtra( "com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.STATUS" );
				if ( statusString != null ) {
					// The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
					// changes the UI.
					PlaylistStatus status = PlaylistStatus.valueOf( statusString );
					switch ( status ) {
					case ERROR_EXPANDING:
						hideRefreshIndicator();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
		}
	}

	/**
	 * Mirrors player broadcasts in the controls; anything arriving while the service plays another
	 * playlist is ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String intentAction = intent.getAction();
			if ( ! isPlayingThisPlaylist() )
				return;

			if ( "com.galtenia.rotilaousku.anak.terbaru.broadcast.STATE_CHANGED".equals( intentAction ) ) {
				String stateString = intent.getStringExtra( "com.galtenia.rotilaousku.anak.terbaru.extra.STATE" );
				intent.getIntExtra( EXTRA_PLAYER_TYPE, 0 );
				// The state extra must name a PlaybackState constant; valueOf throws otherwise.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf( stateString );
				switch ( state ) {
				case Preparing:
					if ( playerService != null )
						setTrackTitle( playerService.getNowPlayingText() );
					updatePlayPauseButtons( true );
					stopProgressBlink();
					if ( seekBar != null )
						seekBar.setProgress( 0 );
					setCurrentTimeText( "0:00" );
					break;
				case Stopped:
					resetProgress();
					updatePlayPauseButtons( false );
					stopProgressBlink();
					// Stopped blanks the title, unless it already shows the no_track text.
					if ( statusText != null && ! statusText.equals( getString( R.string.no_track ) ) )
						setTrackTitle( "" );
					break;
				case Playing:
					syncPlayerUi();
					updatePlayPauseButtons( true );
					stopProgressBlink();
					break;
				case Paused:
					updatePlayPauseButtons( false );
					startProgressBlink();
					break;
				default:
					break;
				}

				// Every state change refreshes all rows so the playing-row marker follows the
				// service.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if ( adapter != null )
					adapter.notifyDataSetChanged();
			}
			else if ( "com.galtenia.rotilaousku.anak.terbaru.broadcast.POSITION_CHANGED".equals( intentAction ) ) {
				if ( seekBar != null ) {
					int msec = intent.getIntExtra( EXTRA_SEEK_POSITION, 0 );
					seekBar.setProgress( msec );
					setCurrentTimeText( TimeFormatter.format( msec ) );
				}
			}
			// set the now playing text
			else if ( "com.galtenia.rotilaousku.anak.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( intentAction ) ) {
				String nowPlayingText = intent.getStringExtra( "com.galtenia.rotilaousku.anak.terbaru.extra.NOW_PLAYING_TEXT" );
				// Empty text becomes no_track. Non-empty text while stopped becomes blank, unless
				// the title currently shows no_track; for example, after a stop, "Song" arriving
				// while the title is "Song" is shown as "".
				if ( nowPlayingText == null || nowPlayingText.length() == 0 ) {
					nowPlayingText = getString( R.string.no_track );
				}
				else {
					if ( playerService != null && playerService.getState() == AudioService.PlaybackState.Stopped ) {
						if ( statusText != null && ! statusText.equals( getString( R.string.no_track ) ) )
							nowPlayingText = "";
					}
				}
				setTrackTitle( nowPlayingText );
			}
			else if ( "com.galtenia.rotilaousku.anak.terbaru.broadcast.ERROR".equals( intentAction ) ) {
				// Playback errors replace the title text; a missing message leaves it unchanged.
				String errorMessage = intent.getStringExtra( "com.galtenia.rotilaousku.anak.terbaru.extra.ERROR_MESSAGE" );
				if ( errorMessage != null )
					setTrackTitle( errorMessage );
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String intentAction = intent.getAction();
			if ( ! "com.galtenia.rotilaousku.anak.terbaru.SetRingtoneService.RINGTONE_SET".equals( intentAction ) ) {
				"com.galtenia.rotilaousku.anak.terbaru.SetRingtoneService.ERROR".equals( intentAction );
			}
		}
	}

	/**
	 * Both time setters look up their view lazily and skip the update when the layout has no such
	 * view.
	 */
	private void setTotalTimeText( String timeText )
	{
		if ( totalTimeView == null )
			totalTimeView = (TextView) findViewById( R.id.time_total );
		if ( totalTimeView != null )
			totalTimeView.setText( timeText );
	}

	private void setCurrentTimeText( String timeText )
	{
		if ( currentTimeView == null )
			currentTimeView = (TextView) findViewById( R.id.time_current );
		if ( currentTimeView != null )
			currentTimeView.setText( timeText );
	}

	/**
	 * Checks, in order, mounted external storage, a playlist, a valid row, a non-stream item and
	 * telephony for ringtones, with a toast for each failure, then hands the item, playlist folder
	 * and sound type to SetRingtoneService.
	 */
	private void setAsSound( int which, int soundType )
	{
		String storageState = Environment.getExternalStorageState();
		if ( ! Environment.MEDIA_MOUNTED.equals( storageState ) ) {
			String errorMessage = getString( R.string.unable_to_set_no_external_storage, getSoundTypeName( soundType ) );
			Toast.makeText( this, errorMessage, Toast.LENGTH_LONG ).show();
		}
		else if ( playlist != null ) {
			AudioItem audioFile = null;
			if ( playlist.isValidIndex( which ) )
				audioFile = playlist.getItem( which );

			if ( audioFile != null ) {
				if ( audioFile.type.isLiveStream() ) { // streams can't be set as sounds
					String errorMessage = getString( R.string.unable_to_set_live_stream, getSoundTypeName( soundType ) );
					Toast.makeText( this, errorMessage, Toast.LENGTH_LONG ).show();
				}
				else if ( ! hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE ) {
					Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
				}
				else {
					Intent intent = new Intent( this, SetRingtoneService.class );
					intent.putExtra( "com.galtenia.rotilaousku.anak.terbaru.SetRingtoneService.AUDIO_ITEM", audioFile );
					intent.putExtra( "com.galtenia.rotilaousku.anak.terbaru.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
					intent.putExtra( "com.galtenia.rotilaousku.anak.terbaru.SetRingtoneService.RINGTONE_TYPE", soundType );
					startService( intent );
				}
			}
			else {
				Toast.makeText( this, R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG ).show();
			}
		}
		else {
			Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
		}
	}

	/**
	 * A missing telephony service counts as telephony present; only a reported PHONE_TYPE_NONE
	 * hides and blocks the ringtone option.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager) this.getSystemService( Context.TELEPHONY_SERVICE );
		return ( tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE );
	}

	/**
	 * Selects the row in the local list, then starts it on the service with the row index; nothing
	 * starts unless the adapter has an item there and the service is bound.
	 */
	private void playTrackAt( int trackIndex )
	{
		if ( playlist != null ) {
			playlist.setCurrentIndex( trackIndex );
		}
		// The item is taken from the adapter, so the row must exist in what the list view shows.
		AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
		AudioItem item = null;
		if ( adapter != null ) {
			item = adapter.getItem( trackIndex );
		}
		if ( item != null && playerService != null ) {
			playerService.setPlaylist( playlist );
			playerService.startIndex = 0;
			playerService.setAutoplay( false );

			Intent intent = new Intent( playerService.getPlayAction(), null,
				this, playerService.getClass() );
			intent.putExtra( EXTRA_TRACK_INDEX, trackIndex );
			startService( intent );

			// Dropping the title view makes the next syncPlayerUi refill the title from the
			// service.
			titleView = null;
			if ( ! serviceBound ) {
				serviceStartRequested = true;
				bindService( intent, playerConnection, Context.BIND_AUTO_CREATE );
			}
			else {
				syncPlayerUi();
			}
		}
	}

	/**
	 * A value of -1 means no swatch color: the active color then comes from the toolbar theme's
	 * primary color, and the inactive color from its secondary color, falling back to the active
	 * color.
	 */
	private void applyToolbarColors( int toolbarColor )
	{
		if ( toolbarColor == -1 ) {
			int themeId = ThemeUtils.getThemeResourceId( this, R.attr.toolbar_theme );
			if ( themeId != 0 ) {
				// read the text color appearance
				activeColor = ThemeUtils.getPrimaryColor( ThemeUtils.getThemedContext( this, themeId ) );
			}
		}
		else {
			activeColor = toolbarColor;
		}

		inactiveColor = activeColor;
		int themeId = ThemeUtils.getThemeResourceId( this, R.attr.toolbar_theme );
		if ( themeId != 0 ) {
			inactiveColor = ThemeUtils.getSecondaryColor( ThemeUtils.getThemedContext( this, themeId ), activeColor );
		}

		// set play/pause button icon color
		ImageView playButton = (ImageView) findViewById( R.id.play );
		if ( playButton != null )
			playButton.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );

		ImageView pauseButton = (ImageView) findViewById( R.id.pause );
		if ( pauseButton != null )
			pauseButton.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );

		// set the text color
		TextView text= (TextView) findViewById( R.id.track_title );
		if ( text != null )
			text.setTextColor( activeColor );

		TextView timeText = (TextView) findViewById( R.id.time_current );
		if ( timeText != null )
			timeText.setTextColor( activeColor );

		timeText = (TextView) findViewById( R.id.time_total );
		if ( timeText != null )
			timeText.setTextColor( activeColor );

		// set previous track button icon color
		ImageView skipPrevious = (ImageView) findViewById( R.id.prev );
		if ( skipPrevious != null )
			skipPrevious.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );

		// set next track button icon color
		ImageView skipNext = (ImageView) findViewById( R.id.next );
		if ( skipNext != null )
			skipNext.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );

		// set the indicators
		ImageView indicator = (ImageView) findViewById( R.id.indicator_shuffle );
		if ( indicator != null ) {
			indicator.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
		}

		indicator = (ImageView) findViewById( R.id.indicator_repeat );
		if ( indicator != null ) {
			indicator.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
		}
	}

//---------------------------------
// Overrides
//---------------------------------
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString( R.string.Audio280406_activity_title );
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	public String [] getParentClassNamesArray()
	{
		return getResources().getStringArray( R.array.activity_000_classes );
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		return sMaterialChecker.isReachable( this, "material" );
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * A swatch of -1 leaves the controls background unchanged; colors are applied either way.
	 */
	@Override
	protected void onToolbarSwatchReady( int swatchColor, int selectedColor )
	{
		// set controls background color
		if ( swatchColor != -1 ) {
			toolbarColor = swatchColor;
			LinearLayout controls = (LinearLayout) findViewById( R.id.music_controls );
			if ( controls != null )
				controls.setBackgroundColor( toolbarColor );
		}
		applyToolbarColors( selectedColor );
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView( R.layout.audio_main );
	}

	/**
	 * Sets up the controls and list, restores saved dialog and refresh state, then gets a playlist
	 * either locally or from the manager service.
	 */
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setToolbarTitle( R.string.Audio280406_activity_title );

		// The stub's inflated view keeps the id from its own layout because NO_ID is given as the
		// inflated id.
		ViewStub stub = (ViewStub) findViewById( R.id.music_controls );
		if ( stub != null ) {
			stub.setLayoutResource( R.layout.music_controls );
			stub.setInflatedId( View.NO_ID );
			if ( stub.inflate() == null )
				stub.setVisibility( View.GONE );
		}

		if ( playButton == null )
			playButton = (ImageButton) findViewById( R.id.play );
		if ( playButton != null )
			playButton.setOnClickListener( this );

		if ( pauseButton == null )
			pauseButton = (ImageButton) findViewById( R.id.pause );
		if ( pauseButton != null )
			pauseButton.setOnClickListener( this );

		ImageButton prevButton = (ImageButton) findViewById( R.id.prev );
		if ( prevButton != null )
			prevButton.setOnClickListener( this );

		ImageButton nextButton = (ImageButton) findViewById( R.id.next );
		if ( nextButton != null )
			nextButton.setOnClickListener( this );

		ImageButton shuffleButton = (ImageButton) findViewById( R.id.indicator_shuffle );
		if ( shuffleButton != null )
			shuffleButton.setOnClickListener( this );

		ImageButton repeatButton = (ImageButton) findViewById( R.id.indicator_repeat );
		if ( repeatButton != null )
			repeatButton.setOnClickListener( this );

		playlistView = (RecyclerView) findViewById( R.id.recycler );
		playlistView.setHasFixedSize( true );
		layoutManager = new LinearLayoutManager( this );
		playlistView.setLayoutManager( layoutManager );

		if ( appLabelRes == -1 )
			appLabelRes = AppUtils.getAppLabelRes( this );

		boolean restoringTrackInfo;
		if ( savedInstanceState != null ) {
			boolean wasShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean( KEY_TRACK_INFO_SHOWING );
			lastBadUrl = savedInstanceState.getString( KEY_LAST_BAD_URL );
			gettingTrackItem = (AudioItem) savedInstanceState.getParcelable( KEY_GETTING_TRACK_INFO );
			// Track info counts as being restored when an item was still being fetched or the
			// dialog was open.
			restoringTrackInfo = gettingTrackItem != null ? true : wasShowingTrackInfo;
			trackInfoTitle = savedInstanceState.getString( KEY_TRACK_INFO_TITLE );
			trackInfoAlbum = savedInstanceState.getString( KEY_TRACK_INFO_ALBUM );
			trackInfoArtist = savedInstanceState.getString( KEY_TRACK_INFO_ARTIST );
			trackInfoYear = savedInstanceState.getString( KEY_TRACK_INFO_YEAR );
			trackInfoShoutcast = savedInstanceState.getString( KEY_TRACK_INFO_SHOUTCAST );
			trackInfoDescription = savedInstanceState.getString( KEY_TRACK_INFO_DESCRIPTION );
			trackInfoScrollY = savedInstanceState.getInt( KEY_TRACK_INFO_SCROLLY, 0 );
			statusText = savedInstanceState.getString( KEY_STATUS_TEXT );
			if ( statusText != null )
				setTrackTitle( statusText );
			startProgressWhenReady = savedInstanceState.getBoolean( KEY_STARTPROGRESS );
			needRefreshAction = savedInstanceState.getBoolean( KEY_NEED_REFRESH );
			playlistExpandable = savedInstanceState.getBoolean( KEY_PLAYLIST_EXPANDABLE );
		}
		else {
			restoringTrackInfo = false;
		}

		pendingAutoPlay = false;
		// Only when the manager is idle: an expandable list is loaded from the saved file (max age
		// 0 when track info is showing or being restored), otherwise the list is built
		// synchronously from the resource arrays.
		if ( ! Audio280406_PlaylistManager.isLoadingOrExpanding( this ) ) {
			playlistExpandable = Playlist.isExpandable( this, R.array.Audio280406_track_types,
				R.array.Audio280406_track_files );
			if ( playlistExpandable ) {
				needRefreshAction = true;
				startPlaylistLoad( ! showingTrackInfo && ! restoringTrackInfo ? CACHE_FILE_EXPIRATION_TIME : 0L );
			}
			else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander( this );
				builder.key = PLAYLIST_ID;
				Playlist.PlaylistExpander tracksBuilder = builder.fromResources( this,
					R.array.Audio280406_track_files,
					R.array.Audio280406_track_titles,
					R.array.Audio280406_track_descriptions,
					R.array.Audio280406_track_types );
				tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.ownerClassName = getClass().getName();
				playlist = tracksBuilder.build();
				refreshPlaylistView();
			}
		}
		else {
			// The manager is busy, so its result will arrive by broadcast once onStart registers
			// the receiver; here only the flags are set on a fresh start and the spinner is shown
			// during expansion.
			if ( savedInstanceState == null ) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable( this,
					R.array.Audio280406_track_types, R.array.Audio280406_track_files );
			}
			if ( Audio280406_PlaylistManager.isExpanding( this ) )
				showRefreshIndicator();
		}

		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream( AudioManager.STREAM_MUSIC );
		AdManager.loadBanner( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );

		Display display = ( (WindowManager) getSystemService( Context.WINDOW_SERVICE ) ).getDefaultDisplay();
		if ( display != null )
			displayRotation = display.getRotation();

		// Initial tint from the theme; onToolbarSwatchReady may override it later.
		applyToolbarColors( -1 );
	}

	/**
	 * Transport buttons: play, pause and stop go to the service as intents. Previous and next do
	 * the same when the service plays this list, and otherwise only move the local list's cursor.
	 */
	@Override
	public void onClick( View view )
	{
		if ( view == null )
			return;

		int id = view.getId();
		if ( id == R.id.play ) {
			if ( playerService != null ) {
				playerService.setPlaylist( playlist );
				playerService.startIndex = 0;
				Intent intent = new Intent( playerService.getPlayAction(), null, this, playerService.getClass() );
				// Play resumes the list's current index, or 0 without a list.
				intent.putExtra( EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0 );
				intent.putExtra( EXTRA_PLAYER_TYPE, 0 );
				startService( intent );
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if ( id == R.id.pause ) {
			if ( playerService != null )
				startService( new Intent( playerService.getPauseAction(), null, this, playerService.getClass() ) );
		}
		else if ( id == R.id.stop ) {
			if ( playerService != null )
				startService( new Intent( playerService.getStopAction(), null, this, playerService.getClass() ) );
		}
		else if ( id == R.id.prev ) {
			if ( isPlayingThisPlaylist() ) {
				startService( new Intent( playerService.getPreviousAction(), null, this, playerService.getClass() ) );
			}
			else if ( playlist != null ) {
				playlist.previous();
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if ( adapter != null )
					adapter.notifyDataSetChanged();
			}
			else {
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
		}
		else if ( id == R.id.next ) {
			if ( isPlayingThisPlaylist() ) {
				startService( new Intent( playerService.getNextAction(), null, this, playerService.getClass() ) );
			}
			else if ( playlist != null ) {
				playlist.advance( Playlist.AdvanceReason.MANUAL );
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if ( adapter != null )
					adapter.notifyDataSetChanged();
			}
			else {
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
		}
		else if ( id == R.id.indicator_shuffle ) {
			// Toggles between the two shuffle modes with a confirming toast.
			if ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL )
				setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
			else
				setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
		}
		else if ( id == R.id.indicator_repeat ) {
			// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, toasting each new mode.
			switch ( getRepeatMode() ) {
			case OFF:
				setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
				break;
			case ONE_TRACK:
				setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
				break;
			case ALL_TRACKS:
				setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
				break;
			default:
				break;
			}
		}
	}

//---------------------------------
// Service Methods
//---------------------------------
	@Override
	protected void onStart()
	{
		// Binds both services only once per start cycle, because serviceStartRequested stays set
		// until onStop, then registers the three receivers and refreshes the controls.
		super.onStart();
		playerType = PodcastPreferences.getDefaultPlayMode( this );
		if ( ! serviceBound && ! serviceStartRequested ) {
			serviceStartRequested = true;
			Intent playIntent = new Intent( "com.galtenia.rotilaousku.anak.terbaru.audio.action.START", null,
				this, AudioService.class );
			playIntent.putExtra( EXTRA_PLAYER_TYPE, 0 );
			bindService( playIntent, playerConnection, Context.BIND_AUTO_CREATE );
			bindService( new Intent( this, AudioCacheService.class ), cacheConnection, Context.BIND_AUTO_CREATE );
		}

		// Each receiver is registered only when its field is null, and onStop nulls it after
		// unregistering, so registrations stay paired.
		if ( audioServiceReceiver == null ) {
			IntentFilter intentFilter = new IntentFilter( "com.galtenia.rotilaousku.anak.terbaru.broadcast.STATE_CHANGED" );
			intentFilter.addAction( "com.galtenia.rotilaousku.anak.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			intentFilter.addAction( "com.galtenia.rotilaousku.anak.terbaru.broadcast.POSITION_CHANGED" );
			intentFilter.addAction( "com.galtenia.rotilaousku.anak.terbaru.broadcast.TRACK_CHANGED" );
			intentFilter.addAction( "com.galtenia.rotilaousku.anak.terbaru.broadcast.ERROR" );
			intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
			audioServiceReceiver = new AudioServiceReceiver();
			if ( audioServiceReceiver != null )
				registerReceiver( audioServiceReceiver, intentFilter );
		}

		if ( setRingtoneReceiver == null ) {
			IntentFilter intentFilter = new IntentFilter( "com.galtenia.rotilaousku.anak.terbaru.SetRingtoneService.RINGTONE_SET" );
			intentFilter.addAction( "com.galtenia.rotilaousku.anak.terbaru.SetRingtoneService.ERROR" );
			intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
			setRingtoneReceiver = new SetRingtoneReceiver();
			if ( setRingtoneReceiver != null )
				registerReceiver( setRingtoneReceiver, intentFilter );
		}

		if ( playlistManagerReceiver == null ) {
			IntentFilter intentFilter = new IntentFilter( "com.galtenia.rotilaousku.anak.terbaru.Audio280406.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			intentFilter.addAction( "com.galtenia.rotilaousku.anak.terbaru.Audio280406.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			intentFilter.addAction( "com.galtenia.rotilaousku.anak.terbaru.Audio280406.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			intentFilter.addAction( "com.galtenia.rotilaousku.anak.terbaru.Audio280406.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			intentFilter.addAction( "com.galtenia.rotilaousku.anak.terbaru.Audio280406.PlaylistManager.broadcast.ERROR" );
			intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if ( playlistManagerReceiver != null )
				registerReceiver( playlistManagerReceiver, intentFilter );
		}

		syncPlayerUi();
	}

	@Override
	protected void onStop()
	{
		// Reverses onStart: saves an expandable list when the manager is idle, cancels the cache
		// sync, unbinds both services, unregisters the receivers and drops cached view references.
		super.onStop();

		// save the current playlist state
		if ( playlistExpandable && ! Audio280406_PlaylistManager.isSavingOrExpanding( this ) ) {
			savePlaylistFile();
		}

		if ( cacheSyncTask != null ) {
			cacheSyncTask.cancel( true );
			cacheSyncTask = null;
		}

		// Unbinds even when only the bind request was made, which releases a binding whose
		// connection had not yet arrived.
		if ( serviceBound || serviceStartRequested ) {
			unbindService( playerConnection );
			serviceBound = false;
			serviceStartRequested = false;
		}

		if ( cacheServiceBound ) {
			unbindService( cacheConnection );
			cacheServiceBound = false;
		}

		if ( audioServiceReceiver != null ) {
			unregisterReceiver( audioServiceReceiver );
			audioServiceReceiver = null;
		}

		if ( setRingtoneReceiver != null ) {
			unregisterReceiver( setRingtoneReceiver );
			setRingtoneReceiver = null;
		}

		if ( playlistManagerReceiver != null ) {
			unregisterReceiver( playlistManagerReceiver );
			playlistManagerReceiver = null;
		}

		// These views are looked up again after restart, which also makes syncPlayerUi refill the
		// title.
		titleView = null;
		seekBar = null;
		hideRefreshIndicator();
	}

//--------------------------------
// Context menu
//--------------------------------
	@Override
	public void onItemClick( int position )
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if ( position >= 0 ) {
			playTrackAt( position );
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Builds the row menu with the row position as each item's id; the ringtone entry appears only
	 * on devices with telephony.
	 */
	@Override
	public void onCreateItemContextMenu( ContextMenu menu, int position )
	{
		if ( playlist != null && playlist.isValidIndex( position ) ) {
			AudioItem audioFile = playlist.getItem( position );
			if ( audioFile != null ) {
				menu.setHeaderTitle( audioFile.title );
				menu.add( CTXMENU_SHOW_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info );
			}
			else {
				menu.setHeaderTitle( R.string.audio_context_menu_title );
			}
			if ( ringtoneMenuEnabled && hasTelephony() ) {
				menu.add( CTXMENU_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone );
			}
			if ( notificationMenuEnabled ) {
				menu.add( CTXMENU_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound );
			}
			if ( alarmMenuEnabled ) {
				menu.add( CTXMENU_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound );
			}
			if ( shareMenuEnabled ) {
				menu.add( CTXMENU_SHARE, position, Menu.NONE, R.string.audio_context_menu_share );
			}
		}
	}

	/**
	 * Empty or null messages are skipped; the single Toast is created once and retexted for each
	 * message.
	 */
	private void showToast( String message )
	{
		if ( message != null && message.length() > 0 ) {
			if ( toast == null )
				toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );

			if ( toast != null ) {
				toast.setText( message );
				toast.show();
			}
		}
	}

	/**
	 * The position comes from the item id; -1 or an unknown group goes to the base class, and
	 * every handled group returns true.
	 */
	@Override
	public boolean onContextItemSelected( MenuItem item )
	{
		int position = item.getItemId();
		boolean result;
		if ( position != -1 ) {
			switch ( item.getGroupId() ) {
			case CTXMENU_RINGTONE:
				if ( ringtoneMenuEnabled ) {
					// Setting a sound needs two grants: write-settings first, then storage through
					// checkStoragePermissionAndSet, which onActivityResult resumes when returning
					// from settings.
					if ( canWriteSettings() )
						checkStoragePermissionAndSet( REQUEST_RINGTONE_STORAGE, position );
					else
						requestWriteSettingsPermission( REQUEST_RINGTONE_STORAGE, position );
				}
				break;
			case CTXMENU_NOTIFICATION:
				if ( notificationMenuEnabled ) {
					if ( canWriteSettings() )
						checkStoragePermissionAndSet( REQUEST_NOTIFICATION_STORAGE, position );
					else
						requestWriteSettingsPermission( REQUEST_NOTIFICATION_STORAGE, position );
				}
				break;
			case CTXMENU_ALARM:
				if ( alarmMenuEnabled ) {
					if ( canWriteSettings() )
						checkStoragePermissionAndSet( REQUEST_ALARM_STORAGE, position );
					else
						requestWriteSettingsPermission( REQUEST_ALARM_STORAGE, position );
				}
				break;
			case CTXMENU_SHARE:
				if ( shareMenuEnabled ) {
					// share a particular item in the playlist
					Intent intent = null;
					if ( playlist != null ) {
						AudioItem audioFile = playlist.getItem( position );
						if ( audioFile != null ) {
							String nowPlayingText = getNowPlayingText( audioFile );
							if ( nowPlayingText.length() == 0 ) {
								nowPlayingText = getString( R.string.listening_to, AppUtils.getAppName( this, appLabelRes ) );
							}

							intent = new Intent( Intent.ACTION_SEND );
							intent.setType( "text/plain" );
							intent.putExtra( Intent.EXTRA_TEXT, nowPlayingText );
						}
						else {
							Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
						}
					}
					else {
						Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
					}
					if ( intent != null )
						startActivity( intent );
				}
				break;
			case CTXMENU_SHOW_TRACK_INFO:
				if ( playlist != null ) {
					AudioItem audioFile = playlist.getItem( position );
					if ( audioFile != null ) {
						audioFile.type.isLiveStream();
						// Only records the item and shows the progress dialog; onPrepareDialog
						// starts the actual fetch.
						gettingTrackItem = audioFile;
						showDialog( DIALOG_ICY_TRACK_INFO );
					}
				}
				break;
			case CTXMENU_DOWNLOAD:
				if ( playlist != null ) {
					AudioItem audioFile = playlist.getItem( position );
					if ( audioFile != null
						&& audioFile.isCacheable()
						&& ! audioFile.type.isLiveStream() ) {
						// Uses the bound cache service when present, otherwise starts it with a
						// DOWNLOAD intent; this item asks for autoplay and CTXMENU_DOWNLOAD_NOPLAY
						// doesn't.
						if ( cacheService != null ) {
							cacheService.download( audioFile.uri, false, true );
						}
						else {
							Intent intent = new Intent( "com.galtenia.rotilaousku.anak.terbaru.AudioCache.action.DOWNLOAD", null,
								this.getApplicationContext(), AudioCacheService.class );
							intent.putExtra( EXTRA_FROM_URI, audioFile.uri );
							intent.putExtra( EXTRA_AUTOPLAY, true );
							startService( intent );
						}

						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			case CTXMENU_DOWNLOAD_NOPLAY:
				if ( playlist != null ) {
					AudioItem audioFile = playlist.getItem( position );
					if ( audioFile != null
						&& audioFile.isCacheable()
						&& ! audioFile.type.isLiveStream() ) {
						if ( cacheService != null ) {
							cacheService.download( audioFile.uri, false, false );
						}
						else {
							Intent intent = new Intent( "com.galtenia.rotilaousku.anak.terbaru.AudioCache.action.DOWNLOAD", null,
								this.getApplicationContext(), AudioCacheService.class );
							intent.putExtra( EXTRA_FROM_URI, audioFile.uri );
							intent.putExtra( EXTRA_AUTOPLAY, false );
							startService( intent );
						}
					}
				}
				break;
			case CTXMENU_STOP_DOWNLOADING:
				if ( playlist != null && cacheService != null ) {
					AudioItem audioFile = playlist.getItem( position );
					if ( audioFile != null ) {
						cacheService.cancelDownload( audioFile.uri );
					}
				}
				break;
			case CTXMENU_PLAY:
				playTrackAt( position );
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case CTXMENU_PLAY_NOQUEUE:
				playTrackAt( position );
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case CTXMENU_PAUSE:
				// Pause and stop act only when the row is the current track of the playlist the
				// service is playing.
				if ( playerService != null && playlist != null
					&& playlist.isSamePlaylist( playerService.getPlaylist() ) && playlist.isCurrentIndex( position ) ) {
					playerService.startIndex = 0;
					playerService.setAutoplay( false );
					startService( new Intent( playerService.getPauseAction(), null, this,
						playerService.getClass() ) );
				}
				break;
			case CTXMENU_STOP:
				if ( playerService != null && playlist != null
					&& playlist.isSamePlaylist( playerService.getPlaylist() ) && playlist.isCurrentIndex( position ) ) {
					playerService.startIndex = 0;
					playerService.setAutoplay( false );
					startService( new Intent( playerService.getStopAction(), null, this,
						playerService.getClass() ) );
				}
				break;
			case CTXMENU_REWIND:
				if ( playerService != null && playlist != null ) {
					boolean rewound;
					// For the playing row the service seeks to 0 and stored progress is reset; any
					// other row needs the cache service and only has its stored progress reset.
					if ( playlist.isSamePlaylist( playerService.getPlaylist() ) && playlist.isCurrentIndex( position ) ) {
						playerService.startIndex = 0;
						playerService.setAutoplay( false );
						playerService.seekTo( 0 );
						if ( cacheService != null )
							cacheService.setProgress( playlist.getItemKey( position ), 0 );
						rewound = true;
					}
					else if ( cacheService != null ) {
						cacheService.setProgress( playlist.getItemKey( position ), 0 );
						rewound = true;
					}
					else {
						rewound = false;
					}

					if ( rewound ) {
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if ( adapter != null )
							adapter.notifyDataSetChanged();
					}
				}
				break;
			// Deletes the cached audio through the bound service, or through a DELETE intent when
			// not bound.
			case CTXMENU_DELETE:
				if ( playlist != null ) {
					AudioItem audioFile = playlist.getItem( position );
					if ( audioFile != null ) {
						if ( cacheService != null ) {
							cacheService.deleteAudio( audioFile.uri );
						}
						else {
							Intent intent = new Intent( "com.galtenia.rotilaousku.anak.terbaru.AudioCache.action.DELETE", null,
								this.getApplicationContext(), AudioCacheService.class );
							intent.putExtra( EXTRA_FROM_URI, audioFile.uri );
							startService( intent );
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected( item );
			}
			result = true;
		}
		else {
			result = super.onContextItemSelected( item );
		}

		return result;
	}

	/**
	 * Records the pending request, then asks for confirmation; OK opens the system write-settings
	 * screen for this package and the answer returns in onActivityResult under
	 * REQUEST_WRITE_SETTINGS.
	 */
	private void requestWriteSettingsPermission( int type, int trackIndex )
	{
		pendingPermissionRequest = type;
		pendingTrackIndex = trackIndex;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick( DialogInterface dialog, int which )
			{
				switch ( which ) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
					intent.setData( Uri.parse( "package:com.galtenia.rotilaousku.anak.terbaru" ) );
					startActivityForResult( intent, REQUEST_WRITE_SETTINGS );
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingPermissionRequest = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		};

		showConfirmDialog(
			getString( R.string.write_settings_permission_request ),
			listener,
			new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel( DialogInterface dialogInterface )
			{
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		} );
	}

	/**
	 * The same listener serves both buttons, telling them apart by the which argument; back or
	 * outside-touch goes to cancelListener.
	 */
	private void showConfirmDialog( String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener )
	{
		new AlertDialog.Builder( this )
			.setMessage( message )
			.setPositiveButton( android.R.string.ok, listener )
			.setNegativeButton( android.R.string.cancel, listener )
			.setOnCancelListener( cancelListener )
			.create()
			.show();
	}

	/**
	 * A granted result for one of the three codes sets the pending row as that sound; the pending
	 * fields are cleared afterwards in every case, including other codes.
	 */
	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int [] grantResults )
	{
		switch ( requestCode ) {
		case REQUEST_RINGTONE_STORAGE:
			if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
				setAsSound( pendingTrackIndex, RingtoneManager.TYPE_RINGTONE );
			}
			break;
		case REQUEST_NOTIFICATION_STORAGE:
			if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
				setAsSound( pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
			}
			break;
		case REQUEST_ALARM_STORAGE:
			if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
				setAsSound( pendingTrackIndex, RingtoneManager.TYPE_ALARM );
			}
			break;
		default:
			super.onRequestPermissionsResult( requestCode, permissions, grantResults );
			break;
		}

		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		if ( requestCode == REQUEST_WRITE_SETTINGS ) {
			// Settings grant obtained: continue with the storage step for the remembered request;
			// a refusal drops it.
			if ( canWriteSettings() ) {
				if ( pendingPermissionRequest != -1 && pendingTrackIndex != -1 ) {
					checkStoragePermissionAndSet( pendingPermissionRequest, pendingTrackIndex );
				}
			}
			else {
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult( requestCode, resultCode, data );
	}

	/**
	 * Refreshes the two dialogs each time they are shown: the track-info dialog is filled from the
	 * saved fields, and the progress dialog starts the fetch for gettingTrackItem.
	 */
	@Override
	protected void onPrepareDialog( int id, Dialog dialog )
	{
		super.onPrepareDialog( id, dialog );
		if ( id == DIALOG_TRACK_INFO ) {
			if ( showingTrackInfo && trackInfoView != null ) {
				// get track title
				TextView titleView = (TextView) trackInfoView.findViewById( R.id.title_text );
				if ( titleView != null ) {
					// An empty title shows track_has_no_title; each section below hides its
					// heading, divider and text together when its field is empty.
					if ( trackInfoTitle == null || trackInfoTitle.length() <= 0 )
						titleView.setText( getString( R.string.track_has_no_title ) );
					else
						titleView.setText( trackInfoTitle );
				}
				// get track artist
				View headingView = trackInfoView.findViewById( R.id.artist_heading );
				View dividerView = trackInfoView.findViewById( R.id.artist_line );
				TextView textView = (TextView) trackInfoView.findViewById( R.id.artist_text );
				if ( trackInfoArtist == null || trackInfoArtist.length() <= 0 ) {
					if ( headingView != null ) {
						headingView.setVisibility( View.GONE );
					}
					if ( dividerView != null ) {
						dividerView.setVisibility( View.GONE );
					}
					if ( textView != null ) {
						textView.setVisibility( View.GONE );
					}
				}
				else {
					if ( headingView != null )
						headingView.setVisibility( View.VISIBLE );
					if ( dividerView != null )
						dividerView.setVisibility( View.VISIBLE );
					if ( textView != null ) {
						textView.setText( trackInfoArtist );
						textView.setVisibility( View.VISIBLE );
					}
				}
				// get track album
				headingView = trackInfoView.findViewById( R.id.album_heading );
				dividerView = trackInfoView.findViewById( R.id.album_line );
				textView = (TextView) trackInfoView.findViewById( R.id.album_text );
				if ( trackInfoAlbum == null || trackInfoAlbum.length() <= 0 ) {
					if ( headingView != null )
						headingView.setVisibility( View.GONE );
					if ( dividerView != null )
						dividerView.setVisibility( View.GONE );
					if ( textView != null )
						textView.setVisibility( View.GONE );
				}
				else {
					if ( headingView != null )
						headingView.setVisibility( View.VISIBLE );
					if ( dividerView != null )
						dividerView.setVisibility( View.VISIBLE );
					if ( textView != null ) {
						textView.setText( trackInfoAlbum );
						textView.setVisibility( View.VISIBLE );
					}
				}
				// get track year
				headingView = trackInfoView.findViewById( R.id.year_heading );
				dividerView = trackInfoView.findViewById( R.id.year_line );
				textView = (TextView) trackInfoView.findViewById( R.id.year_text );
				if ( trackInfoYear == null || trackInfoYear.length() <= 0 ) {
					if ( headingView != null )
						headingView.setVisibility( View.GONE );
					if ( dividerView != null )
						dividerView.setVisibility( View.GONE );
					if ( textView != null )
						textView.setVisibility( View.GONE );
				}
				else {
					if ( headingView != null )
						headingView.setVisibility( View.VISIBLE );
					if ( dividerView != null )
						dividerView.setVisibility( View.VISIBLE );
					if ( textView != null ) {
						textView.setText( trackInfoYear );
						textView.setVisibility( View.VISIBLE );
					}
				}
				// get ICY metadata
				headingView = trackInfoView.findViewById( R.id.shoutcast_heading );
				dividerView = trackInfoView.findViewById( R.id.shoutcast_line );
				textView = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
				if ( trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0 ) {
					if ( headingView != null )
						headingView.setVisibility( View.GONE );
					if ( dividerView != null )
						dividerView.setVisibility( View.GONE );
					if ( textView != null )
						textView.setVisibility( View.GONE );
				}
				else {
					if ( headingView != null )
						headingView.setVisibility( View.VISIBLE );
					if ( dividerView != null )
						dividerView.setVisibility( View.VISIBLE );
					if ( textView != null ) {
						textView.setText( trackInfoShoutcast );
						textView.setVisibility( View.VISIBLE );
					}
				}
				// get the track description
				headingView = trackInfoView.findViewById( R.id.description_heading );
				dividerView = trackInfoView.findViewById( R.id.description_line );
				textView = (TextView) trackInfoView.findViewById( R.id.description_text );
				if ( trackInfoDescription == null || trackInfoDescription.length() <= 0 ) {
					if ( headingView != null )
						headingView.setVisibility( View.GONE );
					if ( dividerView != null )
						dividerView.setVisibility( View.GONE );
					if ( textView != null )
						textView.setVisibility( View.GONE );
				}
				else {
					if ( headingView != null )
						headingView.setVisibility( View.VISIBLE );
					if ( dividerView != null )
						dividerView.setVisibility( View.VISIBLE );
					if ( textView != null ) {
						textView.setText( trackInfoDescription );
						textView.setVisibility( View.VISIBLE );

						// The scroll offset is restored only when a description is shown, and is
						// posted to the scroll view so it runs after the new text has been set.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById( R.id.scrollview );
						if ( scrollView != null ) {
							scrollView.post( new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo( 0, trackInfoScrollY );
								}
							} );
						}
					}
				}
			}
		}
		else if ( id == DIALOG_ICY_TRACK_INFO ) {
			// Live streams are queried as a stream; other items have their tags read from an asset
			// or a file. With no pending item, the progress dialog is removed on the handler.
			final AudioItem item = gettingTrackItem;
			if ( item != null ) {
				if ( item.type.isLiveStream() ) {
					// Streams are queried with MetadataTask only when isNotLastBadUrl passes;
					// otherwise the dialog opens with empty metadata.
					if ( isNotLastBadUrl( item.uri ) ) {
						gettingTrackItem = item;
						MetadataTask.Listener listener
							= new MetadataTask.Listener()
						{
							@Override
							public void onMetadataLoaded( LoadResult metadata )
							{
								showTrackInfo( item, metadata );
							}
						};

						// The helper shows it too, and also keeps the uri of a failed status
						// page in lastBadUrl.
						MetadataTask loader = new MetadataTask( new MetadataFetchCallback( this, item ) );
						// Stored so the progress dialog's cancel listener and onDestroy can cancel
						// it.
						metadataTask = loader;
						loader.execute( new String [] { item.uri } );
					}
					else {
						showTrackInfo( item, LoadResult.empty() );
					}
				}
				else {
					gettingTrackItem = item;
					MetadataTask.Listener listener
						= new MetadataTask.Listener()
					{
						@Override
						public void onMetadataLoaded( LoadResult metadata )
						{
							showTrackInfo( item, metadata );
						}
					};

					// The helper shows it too, and also fills in the file's artist, album and year.
					TrackInfoCallback tagListener = new TrackInfoReadyCallback( this, item );

					if ( item.isAsset() ) {
						AssetInfoTask fileInfoTask = new AssetInfoTask( tagListener );
						metadataTask = fileInfoTask;
						try {
							String fileName = item.uri;

							// prefix the asset folder when there is one (none while the list
							// reloads after a rotation)
							String folder = playlist != null ? playlist.folder : null;
							// An empty folder string counts as no folder.
							if ( folder != null && ! "".equals( folder ) )
								fileName = folder + "/" + fileName;
							// openFd throws for a missing or unopenable asset; the catch below
							// then shows the dialog without metadata.
							AssetFileDescriptor assetFileDescriptor = getAssets().openFd( fileName );
							fileInfoTask.execute( new AssetFileDescriptor [] { assetFileDescriptor } );
						}
						catch ( IOException e ) {
							e.printStackTrace();
							metadataTask = null;
							gettingTrackItem = null;
							if ( handler != null ) {
								handler.post( new Runnable()
								{
									@Override
									public void run()
									{
										showTrackInfo( item, LoadResult.empty() );
									}
								} );
							}
						}
					}
					else {
						FileTrackInfoTask fileInfoTask = new FileTrackInfoTask( tagListener );
						metadataTask = fileInfoTask;
						fileInfoTask.execute( new String [] { item.uri } );
					}
				}
			}
			else if ( handler != null ) {
				// Posted rather than run directly because this is still inside onPrepareDialog for
				// the same dialog.
				handler.post( new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog( DIALOG_ICY_TRACK_INFO );
					}
				} );
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Any fetch still running is cancelled and the references dropped along with the activity.
		if ( metadataTask != null ) {
			metadataTask.cancel( true );
			metadataTask = null;
		}
		gettingTrackItem = null;
		playerService = null;
	}

	/**
	 * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
	 * is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu( Menu menu )
	{
		MenuItem item = menu.findItem( R.id.shuffle_mode );
		if ( item != null ) {
			SubMenu subMenu = item.getSubMenu();
			if ( subMenu != null ) {
				MenuItem modeItem = subMenu.findItem(
					( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL )
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on
				);
				if ( modeItem != null )
					modeItem.setChecked( true );
			}
		}

		item = menu.findItem( R.id.repeat_mode );
		if ( item != null ) {
			SubMenu subMenu = item.getSubMenu();
			if ( subMenu != null ) {
				Playlist.RepeatMode mode = getRepeatMode();
				int id;

				switch ( mode ) {
				case OFF:
					id = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					id = R.id.repeat_mode_off;
					break;
				}
				MenuItem modeItem = subMenu.findItem( id );
				if ( modeItem != null )
					modeItem.setChecked( true );
			}
		}

		return super.onPrepareOptionsMenu( menu );
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.audio_list_options_menu, menu );

		// The share entry is forced to always show as an action with the share icon; with sharing
		// disabled it is removed.
		if ( shareActionEnabled ) {
			MenuItem shareItem = menu.findItem( R.id.share );
			if ( shareItem != null ) {
				shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				if ( shareItem != null ) {
					shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
					shareItem.setIcon( R.drawable.ic_share_black_24dp );
				}
			}
		}
		else {
			menu.removeItem( R.id.share );
		}

		// The refresh item is kept only for expandable playlists; finding it here lets a spinner
		// requested earlier appear now.
		if ( needRefreshAction ) {
			refreshMenuItem = menu.findItem( R.id.refresh );
			if ( startProgressWhenReady )
				showRefreshIndicator();
		}
		else {
			refreshMenuItem = null;
			menu.removeItem( R.id.refresh );
		}

		return super.onCreateOptionsMenu( inflater, menu, false );
	}

	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );
		// The scroll offset is written only while the dialog is showing, so otherwise onCreate
		// restores 0.
		if ( gettingTrackItem != null ) {
			outState.putParcelable( KEY_GETTING_TRACK_INFO, gettingTrackItem );
		}
		outState.putString( KEY_LAST_BAD_URL, lastBadUrl );
		outState.putBoolean( KEY_TRACK_INFO_SHOWING, showingTrackInfo );
		if ( showingTrackInfo && trackInfoView != null ) {
			View scrollView = trackInfoView.findViewById( R.id.scrollview );
			if ( scrollView != null ) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt( KEY_TRACK_INFO_SCROLLY, trackInfoScrollY );
			}
		}
		outState.putString( KEY_TRACK_INFO_TITLE, trackInfoTitle );
		outState.putString( KEY_TRACK_INFO_ALBUM, trackInfoAlbum );
		outState.putString( KEY_TRACK_INFO_ARTIST, trackInfoArtist );
		outState.putString( KEY_TRACK_INFO_YEAR, trackInfoYear );
		outState.putString( KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast );
		outState.putString( KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription );
		outState.putBoolean( KEY_STARTPROGRESS, startProgressWhenReady );
		outState.putBoolean( KEY_NEED_REFRESH, needRefreshAction );
		outState.putBoolean( KEY_PLAYLIST_EXPANDABLE, playlistExpandable );
		outState.putString( KEY_STATUS_TEXT, statusText );
	}

	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState )
	{
		super.onRestoreInstanceState( savedInstanceState );
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saves the scroll row and playback state on every pause.
		savePlaylistState();
		returningFromConfigChange = false;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only for expandable lists: an EXPANDED status triggers a fresh expand, and SAVED reloads
		// the file with the one-day limit.
		if ( playlistExpandable ) {
			AdManager.refresh();

			PlaylistStatus status = Audio280406_PlaylistManager.getStatus( this );
			if ( status == PlaylistStatus.EXPANDED ) {
				expandPlaylist();
			}
			else if ( status == PlaylistStatus.SAVED ) {
				startPlaylistLoad( CACHE_FILE_EXPIRATION_TIME );
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the mark.
		returningFromConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected Dialog onCreateDialog( int id )
	{
		Dialog dialog;
		switch ( id ) {
		case DIALOG_TRACK_INFO:
			// The view is kept in trackInfoView for onPrepareDialog; OK and cancel both clear
			// showingTrackInfo.
			trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );
			dialog = new AlertDialog.Builder( this )
				.setCancelable( true )
				.setView( trackInfoView )
				.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick( DialogInterface dialog, int which )
					{
						showingTrackInfo = false;
					}
				} )
				.setOnCancelListener( new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel( DialogInterface dialog )
					{
						showingTrackInfo = false;
					}
				} )
				.create();
			break;
		case DIALOG_ICY_TRACK_INFO:
			// Cancelling the progress dialog stops a running fetch and removes the dialog; with no
			// task running, cancel does nothing here.
			ProgressDialog progress = new ProgressDialog( this );
			dialog = progress;
			progress.setMessage( getString( R.string.getting_track_info ) );
			progress.setIndeterminate( true );
			progress.setOnCancelListener( new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel( DialogInterface dialog )
				{
					if ( metadataTask != null ) {
						metadataTask.cancel( true );
						metadataTask = null;
						gettingTrackItem = null;
						removeDialog( DIALOG_ICY_TRACK_INFO );
					}
				}

			} );
			break;
		default:
			dialog = super.onCreateDialog( id );
			break;
		}

		return dialog;
	}
}
