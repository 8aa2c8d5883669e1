/*
 * Shows one playlist of audio tracks and controls playback by binding to AudioService and sending
 * it action intents through startService. The playlist is built directly from four array
 * resources, or, when Playlist.isExpandable says so, is loaded, expanded and saved by
 * Audio280357_PlaylistManager, which hands the result back through a static field plus a
 * broadcast. Broadcast receivers feed service state, position, now-playing text and errors back
 * into the seek bar, title and play/pause buttons, and a bound AudioCacheService supplies
 * per-track cache state that CacheSyncTask reconciles in the background. onStart binds the
 * services and registers the receivers, and onStop saves the playlist, unbinds and unregisters
 * them, so every service reference here may be null outside that window. Context-menu actions run
 * through a write-settings step and a storage-permission step before SetRingtoneService is
 * started, and track info runs from a progress dialog through a metadata task to an info dialog.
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

/**
 * Audio player activity that lists the playlist tracks and controls playback through the audio service.
 */
public class Audio280357 extends AndromoActivity
                         implements View.OnClickListener,
                                    AudioListAdapter.ItemClickListener,
                                    AudioListAdapter.ItemContextMenuListener
{
   // Maximum age that a retained copy of the playlist may be to be considered valid in milliseconds
   private static final long RETAINED_PLAYLIST_MAX_AGE = 24 * 60 * 60 * 1000;

   // Array resource IDs
   final static int FILES_RES_ID = R.array.Audio280357_track_files;
   /**
    * These three arrays and FILES_RES_ID are read in parallel: onCreate passes all four to
    * fromResources when the playlist is not expandable, and expandPlaylist passes their IDs to the
    * playlist manager service instead.
    */
   final static int TITLES_RES_ID = R.array.Audio280357_track_titles;
   final static int DESCRIPTIONS_RES_ID = R.array.Audio280357_track_descriptions;
   final static int TRACK_TYPES_RES_ID = R.array.Audio280357_track_types;

   /**
    * Name handed to audioCacheService.requestCache as soon as the cache service connects, before
    * CacheSyncTask starts reading cache entries.
    */
   private static final String PREF_AUDIOBOOK_CACHE_FILE = "Audio280357_cache.dat";
   /**
    * Key given to every playlist builder in this class, both for the resource-built playlist in
    * onCreate and for the one seeded in expandPlaylist.
    */
   private static final String PLAYLIST_NAME = "Audio280357/playlist_765826_688754_280357";
   /**
    * The playlist manager both reads this file on LOAD and writes it on SAVE and after an EXPAND,
    * so the three intents must agree on it.
    */
   private static final String PLAYLIST_FILENAME = "Audio280357_playlist.json";
   /**
    * Shared-preferences file holding REPEAT_MODE and PLAYLIST_MODE; the list scroll index and
    * playback state go to getPreferences instead, which is a separate per-activity file.
    */
   private static final String AUDIO_PREFERENCES = "com.galtenia.rotilaousku.anak.terbaru.AudioActivity";

   // Playlist manager actions, extras and broadcasts
   private static final String ACTION_PLAYLIST_LOAD = "com.galtenia.rotilaousku.anak.terbaru.Audio280357.PlaylistManager.action.LOAD";
   /**
    * The LOAD, EXPAND and SAVE actions each start Audio280357_PlaylistManager; its outcome comes
    * back only through the BROADCAST_PLAYLIST_ strings below, which PlaylistManagerReceiver
    * filters on.
    */
   private static final String ACTION_PLAYLIST_EXPAND = "com.galtenia.rotilaousku.anak.terbaru.Audio280357.PlaylistManager.action.EXPAND";
   private static final String ACTION_PLAYLIST_SAVE = "com.galtenia.rotilaousku.anak.terbaru.Audio280357.PlaylistManager.action.SAVE";
   private static final String EXTRA_FILENAME = "com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.FILENAME";
   private static final String EXTRA_MAX_AGE_MILLISECS = "com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS";
   private static final String EXTRA_FILES_RES_ID = "com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID = "com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID = "com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   /**
    * Carries a PlaylistStatus constant name on the error broadcast; PlaylistManagerReceiver turns
    * it back with valueOf, so only names of that enum may be sent.
    */
   private static final String EXTRA_STATUS = "com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.STATUS";
   /**
    * These five broadcasts make up the IntentFilter registered for PlaylistManagerReceiver in
    * onStart; a broadcast with any other action never reaches it.
    */
   private static final String BROADCAST_PLAYLIST_LOADED = "com.galtenia.rotilaousku.anak.terbaru.Audio280357.PlaylistManager.broadcast.PLAYLIST_LOADED";
   private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.galtenia.rotilaousku.anak.terbaru.Audio280357.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   private static final String BROADCAST_PLAYLIST_SAVED = "com.galtenia.rotilaousku.anak.terbaru.Audio280357.PlaylistManager.broadcast.PLAYLIST_SAVED";
   private static final String BROADCAST_PLAYLIST_EXPANDED = "com.galtenia.rotilaousku.anak.terbaru.Audio280357.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   private static final String BROADCAST_PLAYLIST_ERROR = "com.galtenia.rotilaousku.anak.terbaru.Audio280357.PlaylistManager.broadcast.ERROR";

   // Audio service actions, extras and broadcasts
   private static final String ACTION_START = "com.galtenia.rotilaousku.anak.terbaru.audio.action.START";
   /**
    * Index into the playlist handed to the service just before the play intent is sent; playTrack
    * sends the tapped row, onClick sends the playlist's current index or 0 when there is no
    * playlist.
    */
   private static final String EXTRA_TRACK_INDEX = "com.galtenia.rotilaousku.anak.terbaru.extra.TRACK_INDEX";
   /**
    * Every intent built in this class that carries this extra puts 0.
    */
   private static final String EXTRA_PLAYER_TYPE = "com.galtenia.rotilaousku.anak.terbaru.extra.PLAYER_TYPE";
   /**
    * Holds the name of an AudioService.PlaybackState constant; AudioServiceReceiver parses it with
    * valueOf.
    */
   private static final String EXTRA_STATE = "com.galtenia.rotilaousku.anak.terbaru.extra.STATE";
   /**
    * Position sent with POSITION_CHANGED; it is written straight to the seek bar and formatted as
    * the current time.
    */
   private static final String EXTRA_SEEK_POSITION = "com.galtenia.rotilaousku.anak.terbaru.extra.SEEK_POSITION";
   private static final String EXTRA_NOW_PLAYING_TEXT = "com.galtenia.rotilaousku.anak.terbaru.extra.NOW_PLAYING_TEXT";
   /**
    * Message text from BROADCAST_AUDIO_ERROR; when present it replaces the track title line.
    */
   private static final String EXTRA_ERROR_MESSAGE = "com.galtenia.rotilaousku.anak.terbaru.extra.ERROR_MESSAGE";
   private static final String BROADCAST_STATE_CHANGED = "com.galtenia.rotilaousku.anak.terbaru.broadcast.STATE_CHANGED";
   private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.galtenia.rotilaousku.anak.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED";
   private static final String BROADCAST_POSITION_CHANGED = "com.galtenia.rotilaousku.anak.terbaru.broadcast.POSITION_CHANGED";
   private static final String BROADCAST_TRACK_CHANGED = "com.galtenia.rotilaousku.anak.terbaru.broadcast.TRACK_CHANGED";
   private static final String BROADCAST_AUDIO_ERROR = "com.galtenia.rotilaousku.anak.terbaru.broadcast.ERROR";

   // Audio cache service actions and extras
   private static final String ACTION_CACHE_DOWNLOAD = "com.galtenia.rotilaousku.anak.terbaru.AudioCache.action.DOWNLOAD";
   /**
    * DOWNLOAD and DELETE are sent as intents only when the cache service is not bound; while it is
    * bound the same work is done by direct calls on audioCacheService.
    */
   private static final String ACTION_CACHE_DELETE = "com.galtenia.rotilaousku.anak.terbaru.AudioCache.action.DELETE";
   /**
    * Identifies the track by its uri, which is also the cache key CacheSyncTask uses.
    */
   private static final String EXTRA_FROM_URI = "com.galtenia.rotilaousku.anak.terbaru.extra.FROM_URI";
   private static final String EXTRA_AUTOPLAY = "com.galtenia.rotilaousku.anak.terbaru.extra.AUTOPLAY";

   // Set ringtone service actions and extras
   private static final String ACTION_RINGTONE_SET = "com.galtenia.rotilaousku.anak.terbaru.SetRingtoneService.RINGTONE_SET";
   private static final String ACTION_RINGTONE_ERROR = "com.galtenia.rotilaousku.anak.terbaru.SetRingtoneService.ERROR";
   /**
    * The whole AudioItem goes to SetRingtoneService as a parcelable extra, together with the
    * playlist folder and a RingtoneManager type.
    */
   private static final String EXTRA_AUDIO_ITEM = "com.galtenia.rotilaousku.anak.terbaru.SetRingtoneService.AUDIO_ITEM";
   /**
    * Playlist folder, which lets the service locate the file when the item's uri is relative to
    * that folder.
    */
   private static final String EXTRA_AUDIO_FOLDER = "com.galtenia.rotilaousku.anak.terbaru.SetRingtoneService.AUDIO_FOLDER";
   private static final String EXTRA_RINGTONE_TYPE = "com.galtenia.rotilaousku.anak.terbaru.SetRingtoneService.RINGTONE_TYPE";

   // Dialog IDs
   static final int DIALOG_SHOW_TRACK_INFO = 2;
   /**
    * Managed-dialog IDs: GET_TRACK_INFO is the progress dialog whose onPrepareDialog starts the
    * metadata fetch, and SHOW_TRACK_INFO is the result dialog that showTrackInfo opens when the
    * fetch ends.
    */
   static final int DIALOG_GET_TRACK_INFO = 3;

   // Permission request codes
   private static final int SETRINGTONE_PERMISSION_REQUEST_CODE = 1;
   /**
    * The three request codes double as pendingRequestCode values; requestStoragePermission and
    * onRequestPermissionsResult map each one to a RingtoneManager type.
    */
   private static final int SETNOTIFICATION_PERMISSION_REQUEST_CODE = 2;
   private static final int SETALARM_PERMISSION_REQUEST_CODE = 3;
   /**
    * Request code for the system write-settings screen; onActivityResult matches on it to resume
    * the pending ringtone action.
    */
   private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

   // Menu group IDs (used for context menu)
   private static final int AUDIO_CONTEXT_MENU_GROUP_SETRINGTONE = 1;
   /**
    * The group ID selects the action in onContextItemSelected, while the menu item ID carries the
    * list position of the row the menu was opened for.
    */
   private static final int AUDIO_CONTEXT_MENU_GROUP_SETNOTIFICATION = 2;
   private static final int AUDIO_CONTEXT_MENU_GROUP_SETALARM = 3;
   private static final int AUDIO_CONTEXT_MENU_GROUP_SHARE = 4;
   private static final int AUDIO_CONTEXT_MENU_GROUP_METADATA = 6;
   private static final int AUDIO_CONTEXT_MENU_GROUP_DOWNLOAD = 11;
   private static final int AUDIO_CONTEXT_MENU_GROUP_DOWNLOAD_NO_AUTOPLAY = 12;
   private static final int AUDIO_CONTEXT_MENU_GROUP_DOWNLOAD_CANCEL = 13;
   private static final int AUDIO_CONTEXT_MENU_GROUP_STREAM_MEDIA = 14;
   private static final int AUDIO_CONTEXT_MENU_GROUP_PLAY = 15;
   private static final int AUDIO_CONTEXT_MENU_GROUP_PAUSE = 16;
   private static final int AUDIO_CONTEXT_MENU_GROUP_STOP = 17;
   private static final int AUDIO_CONTEXT_MENU_GROUP_RESET_POSITION = 18;
   private static final int AUDIO_CONTEXT_MENU_GROUP_DELETE_AUDIO = 19;

   private static boolean musicControlsEnabled = true;
   /**
    * Static, so one helper is shared by every instance of this activity; isParentReachable asks it
    * with the "material" argument.
    */
   private static AndromoActivity.ThemeHelper parentChecker = new AndromoActivity.ThemeHelper();

   /**
    * Toolbar swatch color from onToolbarSwatchReady, also painted onto the music controls bar.
    */
   private int toolbarColor;
   /**
    * Last text passed to setTrackTitle; it survives recreation through the bundle and lets the
    * receiver tell a blank title from the no_track text.
    */
   private String statusText;

   // The audio service connection (controller reference)
   private AudioService audioService;
   /**
    * Registered once in onStart and unregistered and nulled in onStop, so the null check in
    * onStart prevents double registration.
    */
   private AudioServiceReceiver audioServiceReceiver;

   // Background cache service connection
   private boolean cacheBound;
   /**
    * Set in onServiceConnected; every cache call first checks it and falls back to an intent or
    * skips when it is null.
    */
   private AudioCacheService audioCacheService;

   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   /**
    * Started each time the cache service connects and cancelled in onStop so it does not keep
    * working against an activity that has stopped.
    */
   private CacheSyncTask cacheSyncTask;

   // Dialog that displays track info (e.g. metadata)
   private View trackInfoView;
   /**
    * Scroll offset of the info dialog, captured in onSaveInstanceState and reapplied by a posted
    * scrollTo once the dialog lays out again.
    */
   int trackInfoScrollY;
   /**
    * These six strings are filled by setTrackInfo, saved and restored with the instance state, and
    * read by onPrepareDialog; a null or empty value hides that section of the dialog.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;

   // The item for the track currently used to load metadata
   AudioItem pendingTrackItem;
   // Reads metadata and displays it
   TrackInfoTask trackInfoTask;
   // The URL of the most-recent Shoutcast status page that could not be parsed
   volatile String lastBadUrl;

   /**
    * True when Playlist.isExpandable reports it for the resource arrays; it decides whether the
    * playlist comes from the manager service, is saved in onStop and is reloaded in onRestart.
    */
   private boolean playlistExpandable;
   /**
    * When true, the next service connection or list refresh starts track 0 and clears the flag, so
    * it acts once.
    */
   private boolean refreshPending;
   private boolean retainingConfig;

   // The list used to display the playlist
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;

   // Reference to the refresh toolbar item
   private MenuItem refreshMenuItem;
   // True if the progress indicator should be shown as soon as the refresh menu item is ready
   private boolean progressWhenReady;
   // True if the menus should allow the user to refresh the playlist
   private boolean needRefresh;
   // True if the user is viewing info for a track, false if not
   boolean showingTrackInfo;

   // The current audio list
   private Playlist playlist;
   private AudioCacheStore cacheConnectionHandle;

   /**
    * View references looked up lazily with findViewById; onStop nulls seekBar and trackTitleView
    * so the next lookup finds the current views.
    */
   private SeekBar seekBar;
   private TextView timeCurrentView;
   private TextView timeTotalView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;

   /**
    * -1 means the app label resource has not been looked up yet. onCreate resolves it once.
    */
   int appLabelRes = -1;

   // Information for the selected item (used to process permissions choices)
   private int pendingRequestCode = -1;
   /**
    * -1 in both means no ringtone action is waiting; they keep the chosen action and row across
    * the permission dialog and the trip to the system settings screen, and every outcome resets
    * them to -1.
    */
   private int pendingIndex = -1;

   /**
    * Overwritten in onStart from PodcastPreferences each time the activity becomes visible.
    */
   private PlayerMode playerType = PlayerMode.STREAM;
   /**
    * One Toast is reused so a new message replaces the one on screen rather than queueing behind
    * it.
    */
   private Toast toast = null;

   // Colors
   private int activeColor = -536870913;
   /**
    * applyThemeColors overwrites both; inactiveColor is then derived from activeColor through the
    * toolbar theme's secondary color.
    */
   private int inactiveColor = -536870913;

   private boolean serviceBound = false;
   /**
    * serviceBinding is set when bindService is called and serviceBound when the connection
    * arrives; onStart binds only when both are false, and onStop unbinds when either is true and
    * then clears both.
    */
   private boolean serviceBinding = false;

   /**
    * These flags decide which context menu entries are offered and whether a selected entry is
    * acted upon.
    */
   private boolean ringtoneEnabled = true;
   private boolean notificationEnabled = true;
   private boolean alarmEnabled = true;
   private boolean shareEnabled = true;
   private boolean shareMenuEnabled = true;

   /**
    * Visibility the blinker applies on its next tick; it flips after each tick.
    */
   private boolean blinkVisible = false;
   /**
    * Created while the activity is constructed, so runnables posted to it run on that same thread,
    * the one that owns the views.
    */
   private final Handler handler = new Handler();

   // The last captured rotation value
   private int displayRotation = -1;

   // Audio service connection
   private ServiceConnection serviceConnection = new ServiceConnection()
   {
      // Receives the binder after bindService in onStart or playTrack and reconciles the
      // activity's playlist with the one the service already holds.
      @Override
      public final void onServiceConnected(ComponentName className, IBinder service)
      {
         // The binder is the app's own ServiceBinder, so the service object is reached directly
         // rather than through IPC.
         audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
         serviceBound = true;
         // Refreshing here covers playback that began before the activity bound, so the seek bar
         // and times appear without waiting for a broadcast.
         updateSeekBar();

         // A service left paused keeps the time blinking after the activity is recreated.
         if (audioService.getState() == AudioService.PlaybackState.Paused)
            startBlinking();

         // Reconciliation needs both sides; when the playlist is still being loaded the broadcast
         // handler calls syncServicePlaylist later instead.
         if ((playlist != null) && (audioService != null))
         {
            // If the service has its own copy of the playlist use it
            Playlist servicePlaylist = audioService.getPlaylist();
            // A non-empty service copy means the service already owns a playlist, possibly a
            // different one, which is then left untouched.
            if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
            {
               // Sharing the service's object means current index and playback state shown in the
               // list match what is actually playing.
               if (playlist.isSamePlaylist(servicePlaylist))
               {
                  // Use the service's copy of the playlist because it has the playback state
                  playlist = servicePlaylist;
                  // Same resets as in playTrack whenever the service is handed a playlist here.
                  audioService.startIndex = 0;
                  audioService.setAutoplay(false);

                  AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                  if (adapter != null)
                     adapter.setPlaylist(servicePlaylist);
               }
            }
            else
            {
               // The service had no playlist or an empty one, so it takes this activity's
               // playlist.
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               audioService.setAutoplay(false);
            }

            // A refresh that finished before the service connected asked for playback; track 0
            // starts now that the service exists.
            if (refreshPending)
            {
               playTrack(0);
               refreshPending = false;
            }
         }

         // Done last because the shuffle and repeat modes may fall back to the playlist or service
         // just assigned above.
         updateModeIndicators();
      }

      @Override
      public final void onServiceDisconnected(ComponentName className)
      {
         // Only the flag is cleared; audioService keeps its last reference until onDestroy nulls
         // it.
         serviceBound = false;
      }
   };

   private ServiceConnection cacheServiceConnection = new ServiceConnection()
   {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder service)
      {
         // Same direct-reference pattern as the audio connection.
         audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
         cacheBound = true;

         // The named cache is requested before CacheSyncTask runs, since that task reads entries
         // through contains and getItem.
         audioCacheService.requestCache(PREF_AUDIOBOOK_CACHE_FILE);

         // With the cache at hand, the rows' cache states are brought in line with the files and
         // the player.
         cacheSyncTask = new CacheSyncTask();
         cacheSyncTask.activity = Audio280357.this;
         cacheSyncTask.execute();
      }

      @Override
      public final void onServiceDisconnected(ComponentName className)
      {
         // cacheBound is cleared here as well as in onStop, so onStop does not unbind a connection
         // the system has already dropped.
         cacheBound = false;
         cacheConnectionHandle = null;
      }
   };

   // Blinks the current time while playback is paused
   private BlinkRunnable blinker = new BlinkRunnable(new Runnable()
   {
      @Override
      public final void run()
      {
         // Each tick flips the time's visibility. The tick interval is set by BlinkRunnable.
         if (timeCurrentView != null)
         {
            // The visibility is applied from the flag before it flips, so consecutive ticks
            // alternate shown and hidden.
            if (blinkVisible)
               timeCurrentView.setVisibility(View.VISIBLE);
            else
               timeCurrentView.setVisibility(View.INVISIBLE);

            blinkVisible = !blinkVisible;
         }
      }
   });

   // Updates the seek bar once a second while playing
   private Runnable seekBarUpdater = new Runnable()
   {
      @Override
      public final void run()
      {
         // Each run reads the service's current position and reposts itself one second later only
         // while the service reports playing, so the loop ends by itself on pause or stop.
         if (audioService != null)
         {
            if (seekBar != null)
            {
               int position = audioService.getPosition();
               // A position of -1 means the service has none yet, and the time label shows 0:00.
               if (position != -1)
               {
                  seekBar.setProgress(position);
                  setCurrentTime(TimeFormatter.format(position));
               }
               else
               {
                  seekBar.setProgress(position);
                  setCurrentTime("0:00");
               }

               if (audioService.isPlaying())
                  seekBar.postDelayed(Audio280357.this.seekBarUpdater, 1000L);
            }
         }
      }
   };

   /**
    * Builds share text for a row: the title followed by the non-empty artist, album and year in
    * parentheses, then the uri when it is shareable, all wrapped in the listening_to string. For
    * title "Song", artist "A", no album and year "2001" the inner text is "Song (A, 2001)". A
    * missing title falls back to the uri alone, or to "" when there is none.
    */
   private String buildItemTitle(AudioItem item)
   {
      String title;
      if (item != null)
      {
         title = item.title;
         if ((title != null) && (title.length() > 0))
         {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = (artist != null) && (artist.length() > 0);
            boolean hasAlbum = (album != null) && (album.length() > 0);
            boolean hasYear = (year != null) && (year.length() > 0);

            // The parenthesis is added only when at least one of the three fields is present, so a
            // bare title stays unadorned.
            if (hasArtist || hasAlbum || hasYear)
            {
               String text = title + " (";
               if (hasArtist)
               {
                  text = text + artist;
                  if (hasAlbum)
                     text = text + ", " + album;
                  if (hasYear)
                     text = text + ", " + year;
               }
               else if (hasAlbum)
               {
                  text = text + album;
                  if (hasYear)
                     text = text + ", " + year;
               }
               else if (hasYear)
                  text = text + year;

               // The chain keeps the order artist, album, year and puts ", " only between fields
               // that are present: album "B" with year "1999" gives " (B, 1999)".
               title = text + ")";
            }

            // The uri follows after one space, so "Song (A, 2001)" becomes "Song (A, 2001) " plus
            // the uri.
            if (item.hasShareableUri())
            {
               if (title.length() > 0)
                  title = title + " ";
               title = title + item.uri;
            }
         }
         else
         {
            // Without a title the uri is used as is, with no details in parentheses.
            String uri = item.uri;
            if ((uri != null) && (uri.length() > 0))
               title = item.uri;
            else
               title = "";
         }
      }
      else
         title = "";

      // The final text always goes through the listening_to format string, including the empty
      // case.
      return getString(R.string.listening_to, title);
   }

   /**
    * Second step of the ringtone flow: records the action and row, then asks for storage
    * permission, shows a rationale first when the platform asks for one, or acts immediately when
    * permission is already held.
    */
   private void requestStoragePermission(int requestCode, int index)
   {
      pendingRequestCode = requestCode;
      pendingIndex = index;

      // Asynchronous requests finish in onRequestPermissionsResult, which reads pendingIndex
      // because the callback carries only the request code.
      if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
      {
         // Rationale path: cancel and back both clear the pending values, and only OK goes on to
         // the real request.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            showPermissionDialog(getString(R.string.file_save_permission_request),
                                 new DialogInterface.OnClickListener()
                                 {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which)
                                    {
                                       switch (which)
                                       {
                                          case DialogInterface.BUTTON_NEGATIVE:
                                             pendingRequestCode = -1;
                                             pendingIndex = -1;
                                             break;

                                          // The request uses the stored code so
                                          // onRequestPermissionsResult can map it back to a
                                          // ringtone type.
                                          case DialogInterface.BUTTON_POSITIVE:
                                             ActivityCompat.requestPermissions(Audio280357.this,
                                                                               new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                               pendingRequestCode);
                                             break;

                                          default:
                                             pendingRequestCode = -1;
                                             pendingIndex = -1;
                                             break;
                                       }
                                    }
                                 },
                                 new DialogInterface.OnCancelListener()
                                 {
                                    @Override
                                    public final void onCancel(DialogInterface dialog)
                                    {
                                       pendingRequestCode = -1;
                                       pendingIndex = -1;
                                    }
                                 });
         }
         else
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      }
      else
      {
         // Already granted: the code maps straight to a RingtoneManager type, and any other code
         // does nothing.
         switch (requestCode)
         {
            case SETRINGTONE_PERMISSION_REQUEST_CODE:
               setMediaAsType(index, RingtoneManager.TYPE_RINGTONE);
               break;

            case SETNOTIFICATION_PERMISSION_REQUEST_CODE:
               setMediaAsType(index, RingtoneManager.TYPE_NOTIFICATION);
               break;

            case SETALARM_PERMISSION_REQUEST_CODE:
               setMediaAsType(index, RingtoneManager.TYPE_ALARM);
               break;

            default:
               break;
         }

         // Clearing here matches every other exit, so a stale row cannot be reused by a later
         // result.
         pendingRequestCode = -1;
         pendingIndex = -1;
      }
   }

   /**
    * Asks the playlist manager to read the retained playlist file; RETAINED_PLAYLIST_MAX_AGE is 24
    * * 60 * 60 * 1000 = 86,400,000 ms, and the outcome arrives as PLAYLIST_LOADED or
    * PLAYLIST_NOT_LOADED, the latter leading to expandPlaylist.
    */
   private void startPlaylistLoad(long maxAge)
   {
      Intent intent = new Intent(ACTION_PLAYLIST_LOAD, null, this, Audio280357_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
      // onCreate passes 0 here instead of the 24-hour limit when a track info dialog is being
      // restored.
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
      startService(intent);
   }

   /**
    * Fills the info-dialog fields from the item and an optional stream result; artist, album and
    * year end up empty on every path, so those sections stay hidden.
    */
   private void setTrackInfo(AudioItem item, LoadResult metadata)
   {
      // The empty check compares references, so only the very instance returned by
      // LoadResult.empty() counts as no metadata.
      if ((metadata != null) && (metadata != LoadResult.empty()))
      {
         String lineSeparator = System.getProperty("line.separator");
         // A non-empty stream title goes under the item title after a blank line, so "Radio" with
         // stream title "Live" gives "Radio", an empty line, then "Live".
         if (metadata.getStreamTitle().length() > 0)
            trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getStreamTitle();
         else
            trackInfoTitle = item.title;

         // Five lines of stream status: online when streamStatus is nonzero, otherwise offline,
         // then listener counts, peak, maximum and bitrate, each formatted by a string resource.
         trackInfoShoutcast = new StringBuilder()
               .append(metadata.streamStatus != 0
                       ? getString(R.string.metadata_status_online)
                       : getString(R.string.metadata_status_offline))
               .append(lineSeparator)
               .append(getString(R.string.metadata_current_listeners,
                                 Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
               .append(lineSeparator)
               .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
               .append(lineSeparator)
               .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
               .append(lineSeparator)
               .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
               .toString();
      }
      else
      {
         trackInfoTitle = item.title;
         trackInfoShoutcast = "";
      }

      // The description always comes from the item, whatever the metadata held.
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoDescription = item.description;
   }

   // The TrackInfoReadyCallback and TrackInfoFallbackRunnable helpers clear the task, reset the
   // scroll and clear the pending item through these, as the posted code in showTrackInfo does
   // inline.
   static void clearTrackInfoTask(Audio280357 activity)
   {
      activity.trackInfoTask = null;
   }

   static void resetTrackInfoScroll(Audio280357 activity)
   {
      activity.trackInfoScrollY = 0;
   }

   static void clearPendingTrackItem(Audio280357 activity)
   {
      activity.pendingTrackItem = null;
   }

   /**
    * Called when a fetch ends with its result; the task and pending item are cleared at once, and
    * the dialog swap is posted so it runs on the handler's thread.
    */
   void showTrackInfo(final AudioItem item, final LoadResult metadata)
   {
      // Clearing before the post means a configuration change in between saves no pending item, so
      // the fetch is not restarted.
      trackInfoTask = null;
      pendingTrackItem = null;

      if (handler != null)
      {
         // The posted code removes the progress dialog, stores the fields, resets the scroll to
         // the top and shows the info dialog, in that order so onPrepareDialog reads the new
         // fields.
         handler.post(new Runnable()
         {
            @Override
            public final void run()
            {
               removeDialog(DIALOG_GET_TRACK_INFO);
               setTrackInfo(item, metadata);
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(DIALOG_SHOW_TRACK_INFO);
               shouldRefreshTrackInfo(item.uri);
            }
         });
      }
   }

   /**
    * SHUFFLE only changes the tint and keeps the drawable already in place; the other modes reset
    * the shuffle icon and use the inactive tint.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
   {
      ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (button != null)
      {
         switch (shuffleMode)
         {
            case SEQUENTIAL:
               button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;

            case SHUFFLE:
               button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
               break;

            default:
               button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * Applies a mode to the local playlist, to the service's copy, to the indicator and to
    * preferences, then shows the message if one is given.
    */
   private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
   {
      if (playlist != null)
      {
         // Switching to SHUFFLE reorders the local playlist at once; SEQUENTIAL only records the
         // mode here.
         playlist.shuffleMode = shuffleMode;
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            playlist.shuffle();
      }

      Playlist servicePlaylist;
      if (audioService != null)
         servicePlaylist = audioService.getPlaylist();
      else
         servicePlaylist = null;

      if (servicePlaylist != null)
      {
         servicePlaylist.shuffleMode = shuffleMode;
         // When the service holds the same object as this activity, it already has the shuffled
         // order, so hasSameOrder prevents a second shuffle; with no local playlist the service
         // copy is always shuffled.
         if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && ((playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true))
            servicePlaylist.shuffle();
      }

      updateShuffleIndicator(shuffleMode);

      // commit writes synchronously, so the getShuffleMode call in the click handler sees the new
      // value right away.
      SharedPreferences sharedPreferences = getSharedPreferences(AUDIO_PREFERENCES, MODE_PRIVATE);
      if (sharedPreferences != null)
      {
         SharedPreferences.Editor editor = sharedPreferences.edit();
         if (editor != null)
         {
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            editor.commit();
         }
      }

      if ((message != null) && (message.length() > 0))
         showToast(message);
   }

   /**
    * ONE_TRACK switches to the repeat-one drawable, the other modes use the plain repeat drawable;
    * OFF and unknown values get the inactive tint.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
   {
      ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
      if (view != null)
      {
         switch (repeatMode)
         {
            case OFF:
               view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;

            // The drawable is replaced in every case, so returning from ONE_TRACK restores the
            // plain icon.
            case ONE_TRACK:
               view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
               break;

            case ALL_TRACKS:
               view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               view.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
               view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
               break;

            default:
               view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * Same pattern as setShuffleMode: service, local playlist, indicator, then the REPEAT_MODE
    * preference, with an optional toast.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
   {
      // The service is told directly, so the change takes effect for the track that is playing.
      if (audioService != null)
         audioService.setRepeatMode(repeatMode);

      if (playlist != null)
         playlist.repeatMode = repeatMode;

      updateRepeatIndicator(repeatMode);

      SharedPreferences sharedPreferences = getSharedPreferences(AUDIO_PREFERENCES, MODE_PRIVATE);
      if (sharedPreferences != null)
      {
         SharedPreferences.Editor editor = sharedPreferences.edit();
         if (editor != null)
         {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }

      if ((message != null) && (message.length() > 0))
         showToast(message);
   }

   /**
    * OK and Cancel share one click listener, which tells them apart by the which argument;
    * cancelling the dialog instead goes to the separate cancel listener.
    */
   private void showPermissionDialog(String message,
                                     DialogInterface.OnClickListener clickListener,
                                     DialogInterface.OnCancelListener cancelListener)
   {
      new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                                           .setPositiveButton(android.R.string.ok, clickListener)
                                           .setNegativeButton(android.R.string.cancel, clickListener)
                                           .setOnCancelListener(cancelListener)
                                           .create()
                                           .show();
   }

   /**
    * The pause button shows only while playing and while the service's playlist is this one;
    * otherwise the play button shows, so exactly one of the two is visible.
    */
   private void updatePlayPauseButtons(boolean playing)
   {
      // The isPlayingThisPlaylist check keeps another screen's playback from showing a pause
      // button here.
      boolean showPause = playing && isPlayingThisPlaylist();

      if (playButton == null)
         playButton = (ImageButton)findViewById(R.id.play);
      if (playButton != null)
      {
         if (showPause)
            playButton.setVisibility(View.GONE);
         else
            playButton.setVisibility(View.VISIBLE);
      }

      if (pauseButton == null)
         pauseButton = (ImageButton)findViewById(R.id.pause);
      if (pauseButton != null)
      {
         if (showPause)
            pauseButton.setVisibility(View.VISIBLE);
         else
            pauseButton.setVisibility(View.GONE);
      }
   }

   /**
    * True only when the cache service is bound, the key is non-empty and the file at the path the
    * cache service reports exists on disk.
    */
   private boolean cachedFileExists(String cacheKey)
   {
      return (audioCacheService != null)
             && (cacheKey != null)
             && (cacheKey.length() > 0)
             && new File(audioCacheService.getFilePath(cacheKey)).exists();
   }

   // False if the Shoutcast status page for this URL failed to parse last time
   private boolean shouldRefreshTrackInfo(String url)
   {
      return (url != null) && !url.equals(lastBadUrl);
   }

   /**
    * First step of the ringtone flow on devices that gate system settings: explains the need, and
    * on OK opens the system screen for this package; onActivityResult then continues with the
    * storage step.
    */
   private void requestWriteSettingsPermission(int requestCode, int index)
   {
      pendingRequestCode = requestCode;
      pendingIndex = index;

      showPermissionDialog(getString(R.string.write_settings_permission_request),
                           new DialogInterface.OnClickListener()
                           {
                              @Override
                              public final void onClick(DialogInterface dialog, int which)
                              {
                                 switch (which)
                                 {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                       pendingRequestCode = -1;
                                       pendingIndex = -1;
                                       break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                       // The action string is the platform's manage-write-settings
                                       // action, with a package URI so the screen opens for this
                                       // app.
                                       Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                       intent.setData(Uri.parse("package:com.galtenia.rotilaousku.anak.terbaru"));
                                       startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                                       break;
                                    }

                                    default:
                                       pendingRequestCode = -1;
                                       pendingIndex = -1;
                                       break;
                                 }
                              }
                           },
                           new DialogInterface.OnCancelListener()
                           {
                              @Override
                              public final void onCancel(DialogInterface dialog)
                              {
                                 pendingRequestCode = -1;
                                 pendingIndex = -1;
                              }
                           });
   }

   // Make sure the new playlist has the correct current track if the service is playing it
   private void syncServicePlaylist(Playlist newPlaylist)
   {
      // Both guards are needed: without a service there is nothing to sync, and the method only
      // ever hands over a non-null playlist.
      if ((audioService != null) && (newPlaylist != null))
      {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null)
         {
            Playlist.checkState();
            // When the service copy equals the current one, the index matching is skipped and only
            // the playback state is copied.
            if (!servicePlaylist.isEqualTo(playlist))
            {
               // The service is playing some other playlist, so nothing changes and the service
               // keeps it.
               if (!servicePlaylist.isSamePlaylist(newPlaylist))
                  return;

               // Starts from the service's current index and only searches again when that slot no
               // longer holds the item the service is playing.
               int index = servicePlaylist.getCurrentIndex();
               // A -1 index or a mismatch triggers the lookup by item identity, then by uri, in
               // the new playlist.
               if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
               {
                  AudioItem currentItem = audioService.getCurrentItem();
                  if (currentItem != null)
                  {
                     // For example, if the playing item now sits at row 5 of the new playlist, 5
                     // becomes its current index; if neither search finds it, index stays -1 and
                     // is rejected below.
                     index = newPlaylist.indexOf(currentItem);
                     if (index == -1)
                        index = newPlaylist.indexOfUri(currentItem.uri);
                  }
                  else
                     index = -1;
               }

               // isValidIndex filters out -1 and out-of-range indexes, so the new playlist keeps
               // its own current index in that case.
               if (newPlaylist.isValidIndex(index))
                  newPlaylist.setCurrentIndex(index);
            }

            // Copying the state lets the list show the correct playing or paused row right after
            // the swap.
            newPlaylist.playbackState = audioService.getState();
         }

         // Reached whenever audioService and newPlaylist are non-null, except on the early return
         // for a different playlist.
         audioService.setPlaylist(newPlaylist);
         audioService.startIndex = 0;
      }
   }

   /**
    * Ignores null and empty messages, so callers can pass null to mean no toast.
    */
   private void showToast(String message)
   {
      if ((message != null) && (message.length() > 0))
      {
         // The Toast is created once with empty text and then retargeted, so rapid mode changes
         // update one toast.
         if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

         if (toast != null)
         {
            toast.setText(message);
            toast.show();
         }
      }
   }

   /**
    * color -1 means derive the active color from the toolbar theme's primary color; any other
    * value is used as given. Both onCreate, with -1, and onToolbarSwatchReady call it.
    */
   private void applyThemeColors(int color)
   {
      // When the toolbar theme resource is 0 and color is -1, activeColor keeps its earlier value.
      if (color == -1)
      {
         int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
         if (toolbarTheme != 0)
            activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
      }
      else
         activeColor = color;

      // Starts equal to activeColor, then becomes the theme's secondary color when a toolbar theme
      // exists.
      inactiveColor = activeColor;
      int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0)
         inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);

      ImageView playView = (ImageView)findViewById(R.id.play);
      if (playView != null)
         playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

      ImageView pauseView = (ImageView)findViewById(R.id.pause);
      if (pauseView != null)
         pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

      TextView titleView = (TextView)findViewById(R.id.track_title);
      if (titleView != null)
         titleView.setTextColor(activeColor);

      TextView currentView = (TextView)findViewById(R.id.time_current);
      if (currentView != null)
         currentView.setTextColor(activeColor);

      ImageView prevView = (ImageView)findViewById(R.id.prev);
      if (prevView != null)
         prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

      ImageView nextView = (ImageView)findViewById(R.id.next);
      if (nextView != null)
         nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

      // Shuffle and repeat start tinted inactive; updateModeIndicators retints them to active when
      // the saved mode is on.
      ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
      if (shuffleView != null)
         shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

      ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
      if (repeatView != null)
         repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

      TextView totalView = (TextView)findViewById(R.id.time_total);
      if (totalView != null)
         totalView.setTextColor(activeColor);
   }

   /**
    * Checks in order that external storage is mounted, a playlist exists, the row is valid, the
    * item is not a live stream, and telephony exists for a ringtone, then starts
    * SetRingtoneService; the result comes back as a ringtone broadcast.
    */
   private void setMediaAsType(int index, int type)
   {
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
      {
         if (playlist != null)
         {
            AudioItem item;
            if (playlist.isValidIndex(index))
               item = playlist.getItem(index);
            else
               item = null;

            if (item != null)
            {
               // Live streams cannot be stored as a sound, and the toast names the requested type,
               // such as the alarm sound string.
               if (item.type.isLiveStream())
               {
                  Toast.makeText(this,
                                 getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                 Toast.LENGTH_LONG).show();
               }
               else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE))
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               else
               {
                  // Passing the whole item and folder lets the service work even after the
                  // activity has gone.
                  Intent intent = new Intent(this, SetRingtoneService.class);
                  intent.putExtra(EXTRA_AUDIO_ITEM, item);
                  intent.putExtra(EXTRA_AUDIO_FOLDER, playlist.folder);
                  intent.putExtra(EXTRA_RINGTONE_TYPE, type);
                  startService(intent);
               }
            }
            else
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
         }
         else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else
      {
         Toast.makeText(this,
                        getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                        Toast.LENGTH_LONG).show();
      }
   }

   private void setTotalTime(String text)
   {
      if (timeTotalView == null)
         timeTotalView = (TextView)findViewById(R.id.time_total);
      if (timeTotalView != null)
         timeTotalView.setText(text);
   }

   /**
    * Starts playback of a row: marks it current, hands the playlist to the service, sends the play
    * action with the index, and binds if not yet bound.
    */
   private void playTrack(int index)
   {
      if (playlist != null)
         playlist.setCurrentIndex(index);

      // Needs both an adapter item at that index and a service, otherwise only the current index
      // changes.
      AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
      if ((((adapter != null) ? adapter.getItem(index) : null) != null) && (audioService != null))
      {
         audioService.setPlaylist(playlist);
         audioService.startIndex = 0;
         audioService.setAutoplay(false);

         // The play action goes through startService, so playback continues after the activity
         // unbinds in onStop.
         Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra(EXTRA_TRACK_INDEX, index);
         startService(intent);

         // Nulling the view makes updateSeekBar treat the title as not yet shown and refill it
         // from the service's now-playing text.
         trackTitleView = null;
         // When not bound, binding brings onServiceConnected, which refreshes the seek bar itself.
         if (!serviceBound)
         {
            serviceBinding = true;
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
         }
         else
            updateSeekBar();
      }
   }

   private void setCurrentTime(String text)
   {
      if (timeCurrentView == null)
         timeCurrentView = (TextView)findViewById(R.id.time_current);
      if (timeCurrentView != null)
         timeCurrentView.setText(text);
   }

   /**
    * Always returns "audio_event".
    */
   private static String getAnalyticsEventName()
   {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Maps a RingtoneManager type to its display string and throws for any other value.
    */
   private String getRingtoneTypeName(int type)
   {
      String name;
      switch (type)
      {
         case RingtoneManager.TYPE_RINGTONE:
            name = getString(R.string.ringtone);
            break;

         case RingtoneManager.TYPE_NOTIFICATION:
            name = getString(R.string.notification_sound);
            break;

         case RingtoneManager.TYPE_ALARM:
            name = getString(R.string.alarm_sound);
            break;

         // Only the three types created by the permission flow reach here.
         default:
            throw new IllegalArgumentException("Invalid type: " + type);
      }

      return name;
   }

   /**
    * Records the text in statusText before touching the view, so it is saved even when the view is
    * missing.
    */
   private void setTrackTitle(String text)
   {
      // Read by AudioServiceReceiver and onSaveInstanceState.
      statusText = text;
      if (trackTitleView == null)
         trackTitleView = (TextView)findViewById(R.id.track_title);
      if (trackTitleView != null)
         trackTitleView.setText(text);
   }

   /**
    * Rebuilds the playlist in the manager service from the resources; the service saves it and
    * broadcasts EXPANDED, and the toolbar progress stays up until hideRefreshMenu runs on that
    * broadcast or on ERROR_EXPANDING.
    */
   private void expandPlaylist()
   {
      Intent intent = new Intent(ACTION_PLAYLIST_EXPAND, null, getApplicationContext(), Audio280357_PlaylistManager.class);

      // The builder carries the key, load mode and the saved shuffle and repeat modes into the
      // manager service.
      Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
      builder.key = PLAYLIST_NAME;
      builder.loadMode = Playlist.LoadMode.AUTOMATIC;
      builder.shuffleMode = getShuffleMode();
      builder.repeatMode = getRepeatMode();
      builder.ownerClassName = getClass().getName();
      // The service reads its starting playlist from this static field, so it must be set before
      // startService.
      Audio280357_PlaylistManager.setCurrentPlaylist(builder.build());

      intent.putExtra(EXTRA_FILES_RES_ID, FILES_RES_ID);
      intent.putExtra(EXTRA_TITLES_RES_ID, TITLES_RES_ID);
      intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, DESCRIPTIONS_RES_ID);
      intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, TRACK_TYPES_RES_ID);
      intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
      // The expanded playlist is written to PLAYLIST_FILENAME, so a later load can use it.
      intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
      startService(intent);

      // Shows the progress indicator now, or on the next options menu creation when the menu does
      // not exist yet.
      showRefreshMenu();
   }

   /**
    * Shows the current playlist: creates the adapter on first use, later only swaps its playlist,
    * then restores the scroll position saved by savePreferences.
    */
   private void refreshList()
   {
      if (recyclerView != null)
      {
         // The adapter receives this activity as its row-click and context-menu listener.
         if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio280357));
         else
         {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null)
               adapter.setPlaylist(playlist);
         }

         SharedPreferences preferences = getPreferences(MODE_PRIVATE);
         if (preferences != null)
         {
            // A missing "listIndex" scrolls to the top, row 0.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
               layoutManager.scrollToPosition(listIndex);
         }

         // Consumes refreshPending once; playback starts only when the service is stopped, or
         // paused on some other playlist.
         if (refreshPending && (playlist != null) && (audioService != null))
         {
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            // A pause on this same playlist is left alone, so refreshing does not restart a paused
            // track.
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
               playTrack(0);

            refreshPending = false;
         }
      }
   }

   /**
    * The stored REPEAT_MODE preference wins; a missing key parses the OFF default, and the
    * playlist or service are consulted only when no preferences object is returned.
    */
   private Playlist.RepeatMode getRepeatMode()
   {
      Playlist.RepeatMode repeatMode = null;
      SharedPreferences sharedPreferences = getSharedPreferences(AUDIO_PREFERENCES, MODE_PRIVATE);
      // valueOf needs the stored text to be an exact constant name, which setRepeatMode guarantees
      // by writing name().
      if (sharedPreferences != null)
         repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

      // When neither preferences nor playlist nor service gives a mode, OFF is used.
      if (repeatMode == null)
      {
         if (playlist != null)
            repeatMode = playlist.repeatMode;
         else if (audioService != null)
            repeatMode = audioService.getRepeatMode();
         else
            repeatMode = Playlist.RepeatMode.OFF;
      }

      return repeatMode;
   }

   /**
    * Mirrors getRepeatMode for the PLAYLIST_MODE key, with SEQUENTIAL as the default.
    */
   private Playlist.ShuffleMode getShuffleMode()
   {
      Playlist.ShuffleMode shuffleMode = null;
      SharedPreferences sharedPreferences = getSharedPreferences(AUDIO_PREFERENCES, MODE_PRIVATE);
      if (sharedPreferences != null)
         shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

      if (shuffleMode == null)
      {
         if (playlist != null)
            shuffleMode = playlist.shuffleMode;
         else if (audioService != null)
            shuffleMode = audioService.getShuffleMode();
         else
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }

      return shuffleMode;
   }

   /**
    * Stores the scroll index and, with a playlist, its playback state and current track in the
    * activity's own preferences; it writes nothing when the list manager does not exist.
    */
   private void savePreferences()
   {
      if (layoutManager != null)
      {
         // The first fully visible row is saved; -1, when no row is fully visible, becomes 0.
         int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (listIndex == -1)
            listIndex = 0;

         SharedPreferences preferences = getPreferences(MODE_PRIVATE);
         if (preferences != null)
         {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
               editor.putInt("listIndex", listIndex);
               if (playlist != null)
               {
                  // Saves the enum name, the same name form used for the modes.
                  editor.putString("playerState", playlist.playbackState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }

   /**
    * True whenever the service holds this playlist, whether playing, paused or stopped.
    */
   private boolean isPlayingThisPlaylist()
   {
      return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
   }

   /**
    * Before API 23 no runtime grant exists, so the settings step is skipped.
    */
   private boolean canWriteSettings()
   {
      return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
   }

   /**
    * Forces the time back to visible, since the blinker may have stopped on a hidden phase.
    */
   private void stopBlinking()
   {
      if ((blinker != null) && (timeCurrentView != null))
      {
         blinker.stop();
         // Done only when the view reference exists.
         timeCurrentView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * A missing telephony manager counts as telephony present, so the ringtone menu entry stays on
    * in that case.
    */
   private boolean hasTelephony()
   {
      TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      // Only PHONE_TYPE_NONE reports no telephony.
      return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
   }

   /**
    * With no menu item yet, sets progressWhenReady so onCreateOptionsMenu applies the progress
    * view later.
    */
   private void showRefreshMenu()
   {
      if (refreshMenuItem != null)
      {
         android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
         progressWhenReady = false;
      }
      else
         progressWhenReady = true;
   }

   /**
    * Clears the pending flag too, so a menu created later does not show stale progress.
    */
   private void hideRefreshMenu()
   {
      if (refreshMenuItem != null)
         android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);

      progressWhenReady = false;
   }

   /**
    * Used on Stopped: zero progress and a 0:00 label.
    */
   private void resetSeekBar()
   {
      if (seekBar == null)
         seekBar = (SeekBar)findViewById(R.id.seekbar);
      if (seekBar != null)
         seekBar.setProgress(0);

      setCurrentTime("0:00");
   }

   /**
    * Brings the seek bar in line with the service: enabled only for this playlist, max set to the
    * duration, position and times filled, then the once-a-second updater is started while playing.
    */
   private void updateSeekBar()
   {
      // Looked up on every call, because onStop nulls the reference.
      seekBar = (SeekBar)findViewById(R.id.seekbar);
      if (seekBar != null)
      {
         // A service on another playlist disables the bar so dragging cannot seek someone else's
         // track.
         if ((audioService != null) && isPlayingThisPlaylist())
         {
            seekBar.setEnabled(true);

            if (audioService.hasTrack())
            {
               seekBar.setMax(audioService.getDuration());

               // The title is filled from the service only when the view reference is null, which
               // playTrack and onStop arrange.
               if (trackTitleView == null)
                  setTrackTitle(audioService.getNowPlayingText());

               int position = audioService.getPosition();
               if (position != -1)
               {
                  seekBar.setProgress(position);
                  setCurrentTime(TimeFormatter.format(position));
               }
               else
               {
                  seekBar.setProgress(0);
                  setCurrentTime("0:00");
               }

               int duration = audioService.getDuration();
               // -1 means the service does not know the duration, and the total time shows 0:00.
               if (duration != -1)
                  setTotalTime(TimeFormatter.format(duration));
               else
                  setTotalTime("0:00");

               // Posting starts the seekBarUpdater loop, which stops by itself when playback
               // stops.
               if (audioService.isPlaying())
                  seekBar.postDelayed(seekBarUpdater, 1000L);
            }
            else
               seekBar.setProgress(0);

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
               @Override
               public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
               {
                  // Only user drags act; programmatic setProgress calls from the updater or
                  // receivers are ignored.
                  if (fromUser && (audioService != null))
                  {
                     // Rechecked on every change, since the service may switch playlists while the
                     // bar is enabled.
                     if (isPlayingThisPlaylist())
                        audioService.seekTo(progress);

                     setCurrentTime(TimeFormatter.format(progress));
                  }
               }

               @Override
               public final void onStartTrackingTouch(SeekBar bar)
               {
               }

               @Override
               public final void onStopTrackingTouch(SeekBar bar)
               {
               }
            });

            // The buttons are updated only on this branch, where the service exists and holds this
            // playlist.
            updatePlayPauseButtons(audioService.isPlaying());
         }
         else
            seekBar.setEnabled(false);
      }
   }

   /**
    * Hands the current playlist to the manager through its static field, then starts the SAVE
    * action, which writes PLAYLIST_FILENAME.
    */
   private void savePlaylist()
   {
      Intent intent = new Intent(ACTION_PLAYLIST_SAVE, null, this, Audio280357_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
      // Must come before startService, since the service reads the static field.
      Audio280357_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   private void startBlinking()
   {
      if (blinker != null)
         blinker.start();
   }

   /**
    * Both indicators use the preference-first lookups, so they show the saved modes even before a
    * playlist loads.
    */
   private void updateModeIndicators()
   {
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
   }

   // Implement AudioListAdapter.ItemClickListener
   @Override
   public final void onItemClick(int position)
   {
      // Negative positions are ignored; RecyclerView reports -1 for a row no longer bound.
      if (position >= 0)
      {
         playTrack(position);
         getAnalyticsEventName();
         getActivityTitleForAnalytics();
      }
   }

   // Implement AudioListAdapter.ItemContextMenuListener
   @Override
   public final void onCreateItemContextMenu(ContextMenu menu, int position)
   {
      // Every entry uses the row position as its item ID, which onContextItemSelected reads back.
      if ((playlist != null) && playlist.isValidIndex(position))
      {
         AudioItem item = playlist.getItem(position);
         if (item != null)
         {
            menu.setHeaderTitle(item.title);
            // The track info entry is added only when the row has an item; the others depend only
            // on the feature flags.
            menu.add(AUDIO_CONTEXT_MENU_GROUP_METADATA, position, Menu.NONE, R.string.audio_context_menu_track_info);
         }
         else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

         // The ringtone entry also needs telephony, matching the check in setMediaAsType.
         if (ringtoneEnabled && hasTelephony())
            menu.add(AUDIO_CONTEXT_MENU_GROUP_SETRINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);

         if (notificationEnabled)
            menu.add(AUDIO_CONTEXT_MENU_GROUP_SETNOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);

         if (alarmEnabled)
            menu.add(AUDIO_CONTEXT_MENU_GROUP_SETALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);

         if (shareEnabled)
            menu.add(AUDIO_CONTEXT_MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
      }
   }

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Audio280357_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Audio";
   }

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   @Override
   public String[] getParentClassNamesArray()
   {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }

   @Override
   protected boolean isParentReachable()
   {
      // Asks the shared static helper with the "material" argument.
      return parentChecker.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      // Return from the system write-settings screen; the result code is not used, the real grant
      // is checked instead.
      if (requestCode == WRITE_SETTINGS_REQUEST_CODE)
      {
         // Check to see if the user granted the permission
         if (canWriteSettings())
         {
            // Permission now granted: the storage step continues with the saved action and row.
            if ((pendingRequestCode != -1) && (pendingIndex != -1))
               requestStoragePermission(pendingRequestCode, pendingIndex);
         }
         else
         {
            pendingRequestCode = -1;
            pendingIndex = -1;
         }
      }

      // The base class still receives every result, including this one.
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   // Implement View.OnClickListener
   @Override
   public void onClick(View view)
   {
      // Dispatches on view ID for the six control buttons registered in onCreate.
      if (view != null)
      {
         int id = view.getId();

         if (id == R.id.play)
         {
            if (audioService != null)
            {
               // The service always gets this playlist before play, so the button plays this
               // screen's tracks even when another playlist was active.
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;

               Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               // Plays the playlist's current row, which prev and next may have moved while
               // nothing was playing.
               intent.putExtra(EXTRA_TRACK_INDEX, (playlist != null) ? playlist.getCurrentIndex() : 0);
               intent.putExtra(EXTRA_PLAYER_TYPE, 0);
               startService(intent);

               getAnalyticsEventName();
               getActivityTitleForAnalytics();
            }
         }
         else if (id == R.id.pause)
         {
            if (audioService != null)
               startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
         }
         else if (id == R.id.stop)
         {
            if (audioService != null)
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
         }
         else if (id == R.id.prev)
         {
            // When the service holds this playlist, previous and next go through it; otherwise
            // only the local selection moves and the list is redrawn.
            if (isPlayingThisPlaylist())
               startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            else if (playlist != null)
            {
               // With no playback, the button moves only the highlighted row.
               playlist.previous();
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
                  adapter.notifyDataSetChanged();
            }
            else
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
         else if (id == R.id.next)
         {
            if (isPlayingThisPlaylist())
               startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            else if (playlist != null)
            {
               playlist.advance(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
                  adapter.notifyDataSetChanged();
            }
            else
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
         else if (id == R.id.indicator_shuffle)
         {
            // Toggles between SEQUENTIAL and SHUFFLE based on the saved preference.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
               setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
               setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
         }
         else if (id == R.id.indicator_repeat)
         {
            // Get the current repeat mode
            Playlist.RepeatMode repeatMode = getRepeatMode();

            // Determine the new repeat mode
            switch (repeatMode)
            {
               // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again.
               case OFF:
                  setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                  break;

               case ONE_TRACK:
                  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                  break;

               case ALL_TRACKS:
                  setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                  break;

               default:
                  break;
            }
         }
      }
   }

   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      // Any group not handled below returns the base class result directly.
      boolean processed;

      // The item ID is the row position from onCreateItemContextMenu.
      int position = item.getItemId();
      // -1 means the item was not built by this activity's row menu, so the base class handles it.
      if (position != -1)
      {
         switch (item.getGroupId())
         {
            case AUDIO_CONTEXT_MENU_GROUP_SETRINGTONE:
               if (ringtoneEnabled)
               {
                  // The ringtone, notification and alarm entries share one flow: write-settings
                  // permission first when missing, otherwise straight to the storage step.
                  if (canWriteSettings())
                     requestStoragePermission(SETRINGTONE_PERMISSION_REQUEST_CODE, position);
                  else
                     requestWriteSettingsPermission(SETRINGTONE_PERMISSION_REQUEST_CODE, position);
               }
               break;

            case AUDIO_CONTEXT_MENU_GROUP_SETNOTIFICATION:
               if (notificationEnabled)
               {
                  if (canWriteSettings())
                     requestStoragePermission(SETNOTIFICATION_PERMISSION_REQUEST_CODE, position);
                  else
                     requestWriteSettingsPermission(SETNOTIFICATION_PERMISSION_REQUEST_CODE, position);
               }
               break;

            case AUDIO_CONTEXT_MENU_GROUP_SETALARM:
               if (alarmEnabled)
               {
                  if (canWriteSettings())
                     requestStoragePermission(SETALARM_PERMISSION_REQUEST_CODE, position);
                  else
                     requestWriteSettingsPermission(SETALARM_PERMISSION_REQUEST_CODE, position);
               }
               break;

            case AUDIO_CONTEXT_MENU_GROUP_SHARE:
               if (shareEnabled)
               {
                  Intent shareIntent;

                  if (playlist != null)
                  {
                     AudioItem audioItem = playlist.getItem(position);
                     if (audioItem != null)
                     {
                        // The item's share text; if empty, the app name is used in the
                        // listening_to text.
                        String title = buildItemTitle(audioItem);
                        String text = (title.length() == 0)
                                      ? getString(R.string.listening_to, AppUtils.getAppName(this, appLabelRes))
                                      : title;

                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                     }
                     else
                     {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        shareIntent = null;
                     }
                  }
                  else
                  {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                     shareIntent = null;
                  }

                  if (shareIntent != null)
                     startActivity(shareIntent);
               }
               break;

            case AUDIO_CONTEXT_MENU_GROUP_METADATA:
               if (playlist != null)
               {
                  AudioItem audioItem = playlist.getItem(position);
                  if (audioItem != null)
                  {
                     audioItem.type.isLiveStream();
                     // Only the item is stored here; onPrepareDialog for DIALOG_GET_TRACK_INFO
                     // reads it and starts the fetch.
                     pendingTrackItem = audioItem;
                     showDialog(DIALOG_GET_TRACK_INFO);
                  }
               }
               break;

            case AUDIO_CONTEXT_MENU_GROUP_DOWNLOAD:
               if (playlist != null)
               {
                  AudioItem audioItem = playlist.getItem(position);
                  // Only remote items that are not live streams can be downloaded
                  if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                  {
                     // Direct call while the cache service is bound, otherwise an intent starts it
                     // with the uri and autoplay extras.
                     if (audioCacheService != null)
                        audioCacheService.download(audioItem.uri, false, true);
                     else
                     {
                        // getApplicationContext is used, so the download does not depend on this
                        // activity.
                        Intent intent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                        intent.putExtra(EXTRA_AUTOPLAY, true);
                        startService(intent);
                     }

                     getAnalyticsEventName();
                     getActivityTitleForAnalytics();
                  }
               }
               break;

            case AUDIO_CONTEXT_MENU_GROUP_DOWNLOAD_NO_AUTOPLAY:
               if (playlist != null)
               {
                  AudioItem audioItem = playlist.getItem(position);
                  if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                  {
                     if (audioCacheService != null)
                        audioCacheService.download(audioItem.uri, false, false);
                     else
                     {
                        Intent intent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                        intent.putExtra(EXTRA_AUTOPLAY, false);
                        startService(intent);
                     }
                  }
               }
               break;

            case AUDIO_CONTEXT_MENU_GROUP_DOWNLOAD_CANCEL:
               if ((playlist != null) && (audioCacheService != null))
               {
                  AudioItem audioItem = playlist.getItem(position);
                  if (audioItem != null)
                     audioCacheService.cancelDownload(audioItem.uri);
               }
               break;

            case AUDIO_CONTEXT_MENU_GROUP_STREAM_MEDIA:
               playTrack(position);
               getAnalyticsEventName();
               getActivityTitleForAnalytics();
               break;

            case AUDIO_CONTEXT_MENU_GROUP_PLAY:
               playTrack(position);
               getAnalyticsEventName();
               getActivityTitleForAnalytics();
               break;

            case AUDIO_CONTEXT_MENU_GROUP_PAUSE:
               // Pause and stop act only on the row the service is currently playing from this
               // playlist.
               if ((audioService != null)
                   && (playlist != null)
                   && playlist.isSamePlaylist(audioService.getPlaylist())
                   && playlist.isCurrentIndex(position))
               {
                  audioService.startIndex = 0;
                  audioService.setAutoplay(false);
                  startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
               }
               break;

            case AUDIO_CONTEXT_MENU_GROUP_STOP:
               if ((audioService != null)
                   && (playlist != null)
                   && playlist.isSamePlaylist(audioService.getPlaylist())
                   && playlist.isCurrentIndex(position))
               {
                  audioService.startIndex = 0;
                  audioService.setAutoplay(false);
                  startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
               }
               break;

            case AUDIO_CONTEXT_MENU_GROUP_RESET_POSITION:
               if ((audioService != null) && (playlist != null))
               {
                  boolean refresh;

                  // Determine if the context menu is for the current track
                  if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                  {
                     // For the playing row the service also seeks to 0, so the reset takes effect
                     // at once.
                     audioService.startIndex = 0;
                     audioService.setAutoplay(false);
                     audioService.seekTo(0);

                     // Cache progress is keyed by getItemKey, and resetting it to 0 clears the
                     // saved position.
                     if (audioCacheService != null)
                        audioCacheService.setProgress(playlist.getItemKey(position), 0);

                     refresh = true;
                  }
                  else if (audioCacheService != null)
                  {
                     // For any other row only the stored progress is reset, which needs the cache
                     // service.
                     audioCacheService.setProgress(playlist.getItemKey(position), 0);
                     refresh = true;
                  }
                  else
                     refresh = false;

                  if (refresh)
                  {
                     // Refresh the list to update progress indicators
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();
                     if (adapter != null)
                        adapter.notifyDataSetChanged();
                  }
               }
               break;

            case AUDIO_CONTEXT_MENU_GROUP_DELETE_AUDIO:
               if (playlist != null)
               {
                  AudioItem audioItem = playlist.getItem(position);
                  if (audioItem != null)
                  {
                     // Direct delete while bound, otherwise a DELETE intent starts the cache
                     // service.
                     if (audioCacheService != null)
                        audioCacheService.deleteAudio(audioItem.uri);
                     else
                     {
                        Intent intent = new Intent(ACTION_CACHE_DELETE, null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                        startService(intent);
                     }
                  }
               }
               break;

            default:
               // Unhandled groups return the base result without marking processed.
               return super.onContextItemSelected(item);
         }

         processed = true;
      }
      else
         processed = super.onContextItemSelected(item);

      return processed;
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      // The base class sets the content view, so findViewById can be used below.
      super.onCreate(savedInstanceState);

      setToolbarTitle(R.string.Audio280357_activity_title);

      // Inflate the bottom toolbar
      ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
      // The controls layout is inflated into the stub, and if inflation returns nothing the stub
      // is hidden.
      if (stub != null)
      {
         stub.setLayoutResource(R.layout.music_controls);
         // The inflated controls keep the id given in their own layout.
         stub.setInflatedId(View.NO_ID);
         // NO_ID was set above, so the inflated root keeps the id from its own layout.
         if (stub.inflate() == null)
            stub.setVisibility(View.GONE);
      }

      if (playButton == null)
         playButton = (ImageButton)findViewById(R.id.play);
      if (playButton != null)
         playButton.setOnClickListener(this);

      if (pauseButton == null)
         pauseButton = (ImageButton)findViewById(R.id.pause);
      if (pauseButton != null)
         pauseButton.setOnClickListener(this);

      ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
      if (prevButton != null)
         prevButton.setOnClickListener(this);

      ImageButton nextButton = (ImageButton)findViewById(R.id.next);
      if (nextButton != null)
         nextButton.setOnClickListener(this);

      ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null)
         shuffleButton.setOnClickListener(this);

      ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
      if (repeatButton != null)
         repeatButton.setOnClickListener(this);

      // Get the list that will display the playlist tracks
      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      // Rows do not change the list's size, so fixed size avoids relayouts on updates.
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      // Looked up once, and later calls reuse the resolved ID.
      if (appLabelRes == -1)
         appLabelRes = AppUtils.getAppLabelRes(this);

      // Restore the earlier state, if any
      boolean gettingTrackInfo;
      // Restores dialog, title and menu state; a saved pendingTrackItem means a fetch was in
      // progress and is restarted by the managed dialog.
      if (savedInstanceState != null)
      {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         lastBadUrl = savedInstanceState.getString("LastBad7Html");

         pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
         // True when either a fetch or the info dialog was active, which changes the max age used
         // for loading.
         gettingTrackInfo = (pendingTrackItem != null) ? true : showingTrackInfo;

         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

         statusText = savedInstanceState.getString("StatusText");
         // Re-shows the last title without waiting for the service.
         if (statusText != null)
            setTrackTitle(statusText);

         progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      else
         gettingTrackInfo = false;

      // Always starts false; nothing restored or created here asks for playback.
      refreshPending = false;

      // Determine whether the playlist manager service is currently loading or expanding the playlist
      if (!Audio280357_PlaylistManager.isLoadingOrExpanding(this))
      {
         // The manager is idle, so the activity decides whether to load from the manager or build
         // from resources.
         playlistExpandable = Playlist.isExpandable(this, TRACK_TYPES_RES_ID, FILES_RES_ID);
         if (playlistExpandable)
         {
            needRefresh = true;

            // The load answers with LOADED or NOT_LOADED, and the latter triggers an expand.
            startPlaylistLoad((!showingTrackInfo && !gettingTrackInfo) ? RETAINED_PLAYLIST_MAX_AGE : 0L);
         }
         else
         {
            // Create the playlist from resources
            Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
            // Non-expandable playlists are built synchronously from the four arrays and shown at
            // once.
            builder.key = PLAYLIST_NAME;
            Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
                                                                             FILES_RES_ID,
                                                                             TITLES_RES_ID,
                                                                             DESCRIPTIONS_RES_ID,
                                                                             TRACK_TYPES_RES_ID);
            resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
            resourceBuilder.shuffleMode = getShuffleMode();
            resourceBuilder.repeatMode = getRepeatMode();
            resourceBuilder.ownerClassName = getClass().getName();
            // The saved modes are applied at build time, so the list and indicators agree from the
            // start.
            playlist = resourceBuilder.build();

            refreshList();
         }
      }
      else
      {
         // The manager is busy and will broadcast its result; only a fresh start recomputes the
         // flags, since a restored bundle already has them.
         if (savedInstanceState == null)
         {
            // needRefresh follows expandability, so the refresh action appears only for expandable
            // playlists.
            playlistExpandable = Playlist.isExpandable(this, TRACK_TYPES_RES_ID, FILES_RES_ID);
            needRefresh = playlistExpandable;
         }

         // Show the progress indicator if an expand is in progress
         if (Audio280357_PlaylistManager.isExpanding(this))
            showRefreshMenu();
      }

      // Hardware volume keys control the music stream while this screen is shown.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      // The banner goes into contentAdLayout.
      AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

      // Captures the current rotation into displayRotation.
      Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null)
         displayRotation = display.getRotation();

      // Set the initial colors
      applyThemeColors(-1);
   }

   @Override
   protected Dialog onCreateDialog(int id)
   {
      // Managed dialogs are built here once per ID and reused until removeDialog, while
      // onPrepareDialog runs before each show.
      Dialog result;

      switch (id)
      {
         case DIALOG_SHOW_TRACK_INFO:
            // Keeping the inflated view lets onPrepareDialog and onSaveInstanceState reach its
            // fields and scroll view.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            result = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                                                          .setView(trackInfoView)
                                                          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                                          {
                                                             @Override
                                                             public final void onClick(DialogInterface dialog, int which)
                                                             {
                                                                // OK and cancel both clear showingTrackInfo, so a
                                                                // later rotation does not bring the dialog back.
                                                                showingTrackInfo = false;
                                                             }
                                                          })
                                                          .setOnCancelListener(new DialogInterface.OnCancelListener()
                                                          {
                                                             @Override
                                                             public final void onCancel(DialogInterface dialog)
                                                             {
                                                                showingTrackInfo = false;
                                                             }
                                                          })
                                                          .create();
            break;

         case DIALOG_GET_TRACK_INFO:
         {
            // Indeterminate, since the fetch reports no progress.
            ProgressDialog progressDialog = new ProgressDialog(this);
            result = progressDialog;

            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public final void onCancel(DialogInterface dialog)
               {
                  // Cancelling stops the running fetch and discards the item, so no info dialog
                  // follows.
                  if (trackInfoTask != null)
                  {
                     // Cancel the metadata task
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     pendingTrackItem = null;

                     // Removal drops the cached dialog, and the next request builds a fresh one.
                     removeDialog(DIALOG_GET_TRACK_INFO);
                  }
               }
            });
            break;
         }

         default:
            result = super.onCreateDialog(id);
            break;
      }

      return result;
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();
      // Items are then removed or kept according to the flags.
      inflater.inflate(R.menu.audio_list_options_menu, menu);

      // With sharing on, the share action always shows in the toolbar with the share icon.
      if (shareMenuEnabled)
      {
         MenuItem shareMenuItem = menu.findItem(R.id.share);
         if (shareMenuItem != null)
         {
            shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareMenuItem != null)
            {
               shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else
         menu.removeItem(R.id.share);

      // Keep the refresh menu item (if it is enabled) so its progress indicator can be toggled
      if (needRefresh)
      {
         // The refresh item is kept so showRefreshMenu and hideRefreshMenu can swap its action
         // view.
         refreshMenuItem = menu.findItem(R.id.refresh);

         // Applies a progress request made before the menu existed, such as the one from onCreate
         // or a restored bundle.
         if (progressWhenReady)
            showRefreshMenu();
      }
      else
      {
         // Nulling the item makes later progress calls only set the flag.
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      // Calls the base class's three-argument overload with the inflater.
      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   protected void onDestroy()
   {
      // A running fetch is cancelled so it cannot show a dialog on a destroyed activity.
      super.onDestroy();

      if (trackInfoTask != null)
      {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }

      pendingTrackItem = null;
      // Unbinding is done in onStop; here only the reference is dropped.
      audioService = null;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean processed;

      // Handled items set processed; any false result still goes to the base class.
      switch (item.getItemId())
      {
         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            processed = true;
            break;

         case R.id.refresh:
            // The scroll position is saved first, so refreshList restores it after the expand.
            savePreferences();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            processed = true;
            break;

         case R.id.repeat_mode_all:
            // Repeat menu items act only when a playlist exists.
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               processed = true;
               break;
            }
            processed = false;
            break;

         case R.id.repeat_mode_off:
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               processed = true;
               break;
            }
            processed = false;
            break;

         case R.id.repeat_mode_single:
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               processed = true;
               break;
            }
            processed = false;
            break;

         case R.id.share:
         {
            String title = "";
            // With a service track, the share text comes from its now-playing text plus a
            // shareable uri; otherwise it comes from the local current row.
            if ((audioService != null) && audioService.hasTrack())
            {
               String nowPlaying = audioService.getNowPlayingText();
               // The no_track text is skipped, so it never ends up in a share.
               if ((nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track)))
                  title = getString(R.string.listening_to, nowPlaying);

               // The uri follows after one space, as in buildItemTitle.
               AudioItem audioItem = audioService.getCurrentItem();
               if ((audioItem != null) && audioItem.hasShareableUri())
               {
                  if (title.length() > 0)
                     title = title + " ";
                  title = title + audioItem.uri;
               }
            }
            else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
               title = buildItemTitle(playlist.getCurrentItem());

            // Do not allow an empty string as a share text
            String text = (title.length() == 0)
                          ? getString(R.string.listening_to, AppUtils.getAppName(this, appLabelRes))
                          : title;

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(shareIntent);
            processed = true;
            break;
         }

         case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            // processed stays false, so the base class still receives the shuffle item after the
            // mode is set.
            processed = false;
            break;

         case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            processed = false;
            break;

         case R.id.stop:
            if (audioService != null)
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            processed = true;
            break;

         default:
            processed = false;
            break;
      }

      // Falls back to the base class for anything not marked processed.
      return processed || super.onOptionsItemSelected(item);
   }

   @Override
   protected void onPause()
   {
      super.onPause();

      // Saving on pause keeps the scroll position and playback state even if the process is killed
      // later.
      savePreferences();

      // Cleared on every pause; onRetainCustomNonConfigurationInstance sets it again.
      retainingConfig = false;
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      // Runs before every show of a managed dialog, so the fields are refreshed each time.
      super.onPrepareDialog(id, dialog);

      // Update the UI with current state information
      switch (id)
      {
         case DIALOG_SHOW_TRACK_INFO:
            // Fills the info dialog only while it is meant to show and its view exists.
            if (showingTrackInfo && (trackInfoView != null))
            {
               TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
               if (textView != null)
               {
                  // An empty or missing title shows the track_has_no_title text.
                  if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                     textView.setText(trackInfoTitle);
                  else
                     textView.setText(getString(R.string.track_has_no_title));
               }

               View heading = trackInfoView.findViewById(R.id.artist_heading);
               View line = trackInfoView.findViewById(R.id.artist_line);
               TextView fieldText = (TextView)trackInfoView.findViewById(R.id.artist_text);
               // Each of the five sections shows heading, divider and text when its string is
               // non-empty, and hides all three otherwise.
               if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
               {
                  if (heading != null)
                     heading.setVisibility(View.VISIBLE);

                  if (line != null)
                     line.setVisibility(View.VISIBLE);

                  if (fieldText != null)
                  {
                     fieldText.setText(trackInfoArtist);
                     fieldText.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (heading != null)
                     heading.setVisibility(View.GONE);

                  if (line != null)
                     line.setVisibility(View.GONE);

                  if (fieldText != null)
                     fieldText.setVisibility(View.GONE);
               }

               heading = trackInfoView.findViewById(R.id.album_heading);
               line = trackInfoView.findViewById(R.id.album_line);
               fieldText = (TextView)trackInfoView.findViewById(R.id.album_text);
               if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
               {
                  if (heading != null)
                     heading.setVisibility(View.VISIBLE);

                  if (line != null)
                     line.setVisibility(View.VISIBLE);

                  if (fieldText != null)
                  {
                     fieldText.setText(trackInfoAlbum);
                     fieldText.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (heading != null)
                     heading.setVisibility(View.GONE);

                  if (line != null)
                     line.setVisibility(View.GONE);

                  if (fieldText != null)
                     fieldText.setVisibility(View.GONE);
               }

               heading = trackInfoView.findViewById(R.id.year_heading);
               line = trackInfoView.findViewById(R.id.year_line);
               fieldText = (TextView)trackInfoView.findViewById(R.id.year_text);
               if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
               {
                  if (heading != null)
                     heading.setVisibility(View.VISIBLE);

                  if (line != null)
                     line.setVisibility(View.VISIBLE);

                  if (fieldText != null)
                  {
                     fieldText.setText(trackInfoYear);
                     fieldText.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (heading != null)
                     heading.setVisibility(View.GONE);

                  if (line != null)
                     line.setVisibility(View.GONE);

                  if (fieldText != null)
                     fieldText.setVisibility(View.GONE);
               }

               heading = trackInfoView.findViewById(R.id.shoutcast_heading);
               line = trackInfoView.findViewById(R.id.shoutcast_line);
               fieldText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
               // The stream status section shows only when setTrackInfo had a stream result.
               if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
               {
                  if (heading != null)
                     heading.setVisibility(View.VISIBLE);

                  if (line != null)
                     line.setVisibility(View.VISIBLE);

                  if (fieldText != null)
                  {
                     fieldText.setText(trackInfoShoutcast);
                     fieldText.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (heading != null)
                     heading.setVisibility(View.GONE);

                  if (line != null)
                     line.setVisibility(View.GONE);

                  if (fieldText != null)
                     fieldText.setVisibility(View.GONE);
               }

               heading = trackInfoView.findViewById(R.id.description_heading);
               line = trackInfoView.findViewById(R.id.description_line);
               fieldText = (TextView)trackInfoView.findViewById(R.id.description_text);
               if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
               {
                  if (heading != null)
                     heading.setVisibility(View.VISIBLE);

                  if (line != null)
                     line.setVisibility(View.VISIBLE);

                  if (fieldText != null)
                  {
                     fieldText.setText(trackInfoDescription);
                     fieldText.setVisibility(View.VISIBLE);

                     // Scroll the track info window to the saved position
                     final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                     if (scrollView != null)
                     {
                        // Posted so the scroll runs after the description is laid out; scrolling
                        // now would be clamped to the old height.
                        scrollView.post(new Runnable()
                        {
                           @Override
                           public final void run()
                           {
                              scrollView.scrollTo(0, trackInfoScrollY);
                           }
                        });
                     }
                  }
               }
               else
               {
                  if (heading != null)
                     heading.setVisibility(View.GONE);

                  if (line != null)
                     line.setVisibility(View.GONE);

                  if (fieldText != null)
                     fieldText.setVisibility(View.GONE);
               }
            }
            break;

         case DIALOG_GET_TRACK_INFO:
         {
            // Chooses how to fetch info: live streams query the stream status page, assets read
            // the packaged file, and other items read their file or uri.
            final AudioItem trackItem = pendingTrackItem;
            if (trackItem != null)
            {
               // Live streams skip the network when their uri failed to parse last time and show
               // the item alone.
               if (trackItem.type.isLiveStream())
               {
                  // Only query the Shoutcast status page if it did not fail last time
                  if (shouldRefreshTrackInfo(trackItem.uri))
                  {
                     // Stored again so the item survives a rotation during the fetch.
                     pendingTrackItem = trackItem;
                     MetadataTask.Listener listener = new MetadataTask.Listener()
                     {
                        @Override
                        public void onMetadataLoaded(LoadResult metadata)
                        {
                           showTrackInfo(trackItem, metadata);
                        }
                     };
                     // The callback object receives the activity and item and completes the flow.
                     MetadataTask loader = new MetadataTask(new Audio280357_MetadataFetchCallback(this, trackItem));
                     trackInfoTask = loader;
                     loader.execute(new String[] {trackItem.uri});
                  }
                  else
                     showTrackInfo(trackItem, LoadResult.empty());
               }
               else
               {
                  pendingTrackItem = trackItem;
                  MetadataTask.Listener listener = new MetadataTask.Listener()
                  {
                     @Override
                     public void onMetadataLoaded(LoadResult metadata)
                     {
                        showTrackInfo(trackItem, metadata);
                     }
                  };

                  // Assets need a file descriptor from AssetManager before the task starts.
                  if (trackItem.isAsset())
                  {
                     // Stored so cancelling the progress dialog can stop this task.
                     AssetInfoTask task = new AssetInfoTask(new Audio280357_TrackInfoReadyCallback(this, trackItem));
                     trackInfoTask = task;

                     try
                     {
                        String fileName = trackItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The asset path is the playlist folder plus the file name, for example
                        // folder "songs" and uri "a.mp3" give "songs/a.mp3". An empty or null
                        // folder, or a list still reloading after a rotation, uses the bare file
                        // name.
                        String filePath = ((folder != null) && !"".equals(folder)) ? folder + "/" + fileName : fileName;
                        // openFd throws IOException when the asset path does not exist, which is
                        // handled below.
                        task.execute(new AssetFileDescriptor[] {getAssets().openFd(filePath)});
                     }
                     catch (IOException e)
                     {
                        // The failure path clears the task and item, then posts removal of the
                        // progress dialog and an error toast.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;

                        if (handler != null)
                        {
                           // Posted because the dialog is still being prepared when this code
                           // runs.
                           handler.post(new Runnable()
                           {
                              @Override
                              public final void run()
                              {
                                 removeDialog(DIALOG_GET_TRACK_INFO);
                                 Toast.makeText(Audio280357.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                              }
                           });
                        }
                     }
                  }
                  else
                  {
                     // Items that are neither live streams nor assets are read from their uri.
                     FileTrackInfoTask task = new FileTrackInfoTask(new Audio280357_TrackInfoReadyCallback(this, trackItem));
                     trackInfoTask = task;
                     task.execute(new String[] {trackItem.uri});
                  }
               }
            }
            else if (handler != null)
            {
               // No pending item, for example after a restore without one, closes the dialog with
               // an error toast.
               handler.post(new Runnable()
               {
                  @Override
                  public final void run()
                  {
                     removeDialog(DIALOG_GET_TRACK_INFO);
                     Toast.makeText(Audio280357.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               });
            }
            break;
         }
      }
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      // Check the current shuffle mode
      MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
      if (menuItem != null)
      {
         SubMenu subMenu = menuItem.getSubMenu();
         if (subMenu != null)
         {
            // Checks the submenu item matching the saved shuffle preference, so the menu reflects
            // it even before a playlist exists.
            MenuItem modeItem = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (modeItem != null)
               modeItem.setChecked(true);
         }
      }

      // Check the current repeat mode
      menuItem = menu.findItem(R.id.repeat_mode);
      if (menuItem != null)
      {
         SubMenu subMenu = menuItem.getSubMenu();
         if (subMenu != null)
         {
            int id;
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Unknown modes map to the off item.
            switch (repeatMode)
            {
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

            MenuItem modeItem = subMenu.findItem(id);
            if (modeItem != null)
               modeItem.setChecked(true);
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
   {
      // The row comes from pendingIndex, since the permission result carries only the code.
      switch (requestCode)
      {
         case SETRINGTONE_PERMISSION_REQUEST_CODE:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
               setMediaAsType(pendingIndex, RingtoneManager.TYPE_RINGTONE);
            break;

         case SETNOTIFICATION_PERMISSION_REQUEST_CODE:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
               setMediaAsType(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;

         case SETALARM_PERMISSION_REQUEST_CODE:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
               setMediaAsType(pendingIndex, RingtoneManager.TYPE_ALARM);
            break;

         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }

      // Cleared after any result, granted or not.
      pendingRequestCode = -1;
      pendingIndex = -1;
   }

   @Override
   protected void onRestart()
   {
      super.onRestart();

      // Only expandable playlists can change in the manager while the activity is stopped.
      if (playlistExpandable)
      {
         AdManager.refresh();

         // Check to see if the playlist was expanded or saved
         PlaylistStatus status = Audio280357_PlaylistManager.getStatus(this);
         // EXPANDED repeats the expand; SAVED reloads the saved file with the 24-hour limit.
         if (status == PlaylistStatus.EXPANDED)
            expandPlaylist();
         else if (status == PlaylistStatus.SAVED)
            startPlaylistLoad(RETAINED_PLAYLIST_MAX_AGE);
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   protected void onResume()
   {
      super.onResume();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      // Marks that a configuration change is recreating the activity.
      retainingConfig = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);

      // Saved only when a fetch is pending, so onCreate can restart it.
      if (pendingTrackItem != null)
         outState.putParcelable("GettingTrackInfo", pendingTrackItem);

      outState.putString("LastBad7Html", lastBadUrl);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The scroll position is captured only while the info dialog is showing; otherwise the last
      // value is saved.
      if (showingTrackInfo && (trackInfoView != null))
      {
         final View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null)
         {
            // Saved under "TrackInfoScrollY" and restored in onCreate.
            trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
      outState.putBoolean("NeedRefreshAction", needRefresh);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }

   @Override
   protected void onStart()
   {
      super.onStart();

      // Read each time the activity becomes visible, picking up changes made elsewhere.
      playerType = PodcastPreferences.getDefaultPlayMode(this);

      // The flags keep a second bind from happening; both services are bound together under this
      // one check.
      if (!serviceBound && !serviceBinding)
      {
         // Start the service
         serviceBinding = true;
         Intent playIntent = new Intent(ACTION_START, null, this, AudioService.class);
         playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
         // BIND_AUTO_CREATE creates the service if needed; onServiceConnected then reconciles the
         // playlist.
         bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
         // The cache connection starts CacheSyncTask once connected.
         bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
      }

      // Each receiver is registered only when its field is null, and onStop nulls the fields after
      // unregistering.
      if (audioServiceReceiver == null)
      {
         IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
         filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
         filter.addAction(BROADCAST_POSITION_CHANGED);
         filter.addAction(BROADCAST_TRACK_CHANGED);
         filter.addAction(BROADCAST_AUDIO_ERROR);
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         // Registered with the five audio service broadcasts; all are ignored unless the service
         // holds this playlist.
         if (audioServiceReceiver != null)
            registerReceiver(audioServiceReceiver, filter);
      }

      if (ringtoneReceiver == null)
      {
         IntentFilter filter = new IntentFilter(ACTION_RINGTONE_SET);
         filter.addAction(ACTION_RINGTONE_ERROR);
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null)
            registerReceiver(ringtoneReceiver, filter);
      }

      if (playlistReceiver == null)
      {
         IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
         filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
         filter.addAction(BROADCAST_PLAYLIST_SAVED);
         filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
         filter.addAction(BROADCAST_PLAYLIST_ERROR);
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null)
            registerReceiver(playlistReceiver, filter);
      }

      // Covers the case where the service is already bound and no connection callback will arrive.
      updateSeekBar();
   }

   @Override
   protected void onStop()
   {
      super.onStop();

      // Save the playlist if it is not already being saved or expanded
      if (playlistExpandable && !Audio280357_PlaylistManager.isSavingOrExpanding(this))
         savePlaylist();

      // The task reads activity fields, so it is cancelled before the services go.
      if (cacheSyncTask != null)
      {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }

      // Unbind from the service (it will stay running until it stops itself)
      if (serviceBound || serviceBinding)
      {
         // Unbinding while still binding cancels the pending connection too.
         unbindService(serviceConnection);
         serviceBound = false;
         serviceBinding = false;
      }

      if (cacheBound)
      {
         unbindService(cacheServiceConnection);
         cacheBound = false;
      }

      if (audioServiceReceiver != null)
      {
         unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }

      if (ringtoneReceiver != null)
      {
         unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }

      if (playlistReceiver != null)
      {
         unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }

      // Nulled so the next onStart looks them up again and updateSeekBar refreshes the title.
      trackTitleView = null;
      seekBar = null;

      // Clears any progress action and the pending flag.
      hideRefreshMenu();
   }

   @Override
   protected void onToolbarSwatchReady(int color, int controlColor)
   {
      // -1 means no swatch color; the music controls keep their background.
      if (color != -1)
      {
         toolbarColor = color;

         LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
         if (layout != null)
            layout.setBackgroundColor(toolbarColor);
      }

      // The control color, -1 included, goes to applyThemeColors.
      applyThemeColors(controlColor);
   }

   @Override
   protected void onUserLeaveHint()
   {
   }

   @Override
   protected void setContentView()
   {
      // Called by the base class to set the layout.
      setContentView(R.layout.audio_main);
   }

   /**
    * Handles notifications from the set ringtone service.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if (!ACTION_RINGTONE_SET.equals(action))
         {
            ACTION_RINGTONE_ERROR.equals(action);
         }
      }
   }

   /**
    * Handles notifications from the playlist manager service.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         // Each branch reads the playlist from the manager's static field, not from the intent.
         String action = intent.getAction();

         // A retained playlist was read: adopt it, apply the saved modes, sync with the service,
         // redraw and save.
         if (BROADCAST_PLAYLIST_LOADED.equals(action))
         {
            // Decided before the playlist is replaced, by comparing the service's playlist with
            // the old local one.
            boolean updateService = true;
            if ((audioService == null)
                || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist)))
               updateService = false;

            // Read before the swap, since the lookups can fall back to the current playlist.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            Playlist loadedPlaylist = Audio280357_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null)
            {
               // The saved modes override whatever the loaded file held.
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               // Gives the new playlist the service's current index and state before the list
               // draws it.
               syncServicePlaylist(playlist);
               refreshList();
               updateModeIndicators();
               // Saving immediately rewrites the retained file with the current modes.
               savePlaylist();

               // Hands the service the new object when it had no playlist or the same one.
               if (updateService)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }

               // The seek bar is refreshed after the swap, so isPlayingThisPlaylist sees the new
               // object.
               updateSeekBar();

               // Blink the current time if playback of this playlist is paused
               if ((audioService != null)
                   && isPlayingThisPlaylist()
                   && (audioService.getState() == AudioService.PlaybackState.Paused))
                  startBlinking();
            }
         }
         else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action))
         {
            // The retained playlist is stale or missing, so expand it instead
            expandPlaylist();
         }
         else if (BROADCAST_PLAYLIST_EXPANDED.equals(action))
         {
            // Same steps as LOADED but without saving, since the expand already saved with
            // SAVE_AFTER_EXPANDING.
            boolean updateService = true;
            if ((audioService == null)
                || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist)))
               updateService = false;

            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            Playlist expandedPlaylist = Audio280357_PlaylistManager.getCurrentPlaylist();
            if (expandedPlaylist != null)
            {
               playlist = expandedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               syncServicePlaylist(playlist);
               refreshList();
               updateModeIndicators();

               if (updateService)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
            }

            // Runs even when no playlist came back, so the progress indicator always ends.
            hideRefreshMenu();
         }
         else if (!BROADCAST_PLAYLIST_SAVED.equals(action) && BROADCAST_PLAYLIST_ERROR.equals(action))
         {
            // Only ERROR_EXPANDING acts, ending the progress indicator; other statuses are
            // ignored.
            String value = intent.getStringExtra(EXTRA_STATUS);
            if (value != null)
            {
               // valueOf requires the extra to be a PlaylistStatus name.
               PlaylistStatus status = PlaylistStatus.valueOf(value);
               switch (status)
               {
                  case ERROR_EXPANDING:
                     hideRefreshMenu();
                     break;

                  default:
                     break;
               }
            }
         }
      }
   }

   /**
    * Handles notifications from the audio cache service.
    */
   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
      }
   }

   /**
    * Handles notifications from the playback service.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         // Every action is handled only while the service holds this playlist.
         String action = intent.getAction();

         // Ignore notifications for other playlists
         if (isPlayingThisPlaylist())
         {
            if (BROADCAST_STATE_CHANGED.equals(action))
            {
               String value = intent.getStringExtra(EXTRA_STATE);
               intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

               // Maps each state to the title, buttons, blinking and seek bar, then redraws the
               // rows.
               switch (AudioService.PlaybackState.valueOf(value))
               {
                  // Preparing shows the pause button and resets the time to 0:00 before audio
                  // starts.
                  case Preparing:
                     if (audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());
                     updatePlayPauseButtons(true);
                     stopBlinking();
                     if (seekBar != null)
                        seekBar.setProgress(0);
                     setCurrentTime("0:00");
                     break;

                  // Stopped clears the title unless it already shows the no_track text.
                  case Stopped:
                     resetSeekBar();
                     updatePlayPauseButtons(false);
                     stopBlinking();
                     if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
                     break;

                  case Playing:
                     updateSeekBar();
                     updatePlayPauseButtons(true);
                     stopBlinking();
                     break;

                  // Paused keeps the position and blinks the time.
                  case Paused:
                     updatePlayPauseButtons(false);
                     startBlinking();
                     break;

                  default:
                     break;
               }

               // Update the audio rows
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               // Rows show per-track state, so every state change redraws the list.
               if (adapter != null)
                  adapter.notifyDataSetChanged();
            }
            else if (BROADCAST_POSITION_CHANGED.equals(action))
            {
               if (seekBar != null)
               {
                  // A missing position reads as 0.
                  int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                  seekBar.setProgress(position);
                  setCurrentTime(TimeFormatter.format(position));
               }
            }
            else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action))
            {
               String trackTitle = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
               // Empty text becomes the no_track text; non-empty text is blanked while the service
               // is stopped, unless the title already shows no_track.
               if ((trackTitle != null) && (trackTitle.length() != 0))
               {
                  // Keeps a late text update from refilling a title cleared by Stopped.
                  if ((audioService != null)
                      && (audioService.getState() == AudioService.PlaybackState.Stopped)
                      && (statusText != null)
                      && !statusText.equals(getString(R.string.no_track)))
                  {
                     trackTitle = "";
                  }
               }
               else
                  trackTitle = getString(R.string.no_track);

               setTrackTitle(trackTitle);
            }
            else if (!BROADCAST_TRACK_CHANGED.equals(action) && BROADCAST_AUDIO_ERROR.equals(action))
            {
               // Errors replace the title only when a message is present.
               String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
               if (message != null)
                  setTrackTitle(message);
            }
         }
      }
   }

   /**
    * Checks the cache status for all of the tracks in the playlist and updates any that are out of date.
    */
   final class CacheSyncTask extends AsyncTask
   {
      /**
       * Set by the creator before execute; all work reads the activity's fields through it.
       */
      Audio280357 activity;

      @Override
      protected final Object doInBackground(Object[] params)
      {
         boolean needUpdate;

         // Needs both a playlist and the cache service; otherwise the result is false and nothing
         // is redrawn.
         if ((activity.playlist != null) && (activity.audioCacheService != null))
         {
            // Read once per run, so changes during the run take effect on the next sync.
            boolean cacheEnabled = CacheSettings.isCacheEnabled();
            boolean downloadOnSelect = CacheSettings.isAutoDownloadEnabled();

            if (activity.audioService != null)
            {
               // Decides whether the current item counts; with another playlist playing, no row
               // gets a playing state.
               boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
               // When the service holds another playlist, AudioItem.empty() is compared in place
               // of its current item.
               AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

               int size = activity.playlist.size();
               needUpdate = false;
               // The loop checks isCancelled each row, so onStop stops it early.
               for (int i = 0; (i < size) && !isCancelled(); i++)
               {
                  AudioItem item = activity.playlist.getItem(i);
                  if (item != null)
                  {
                     String cacheKey = item.uri;
                     // Needed for both the stale-state check and the playing indicator below.
                     boolean isCurrentItem = item.isSameItem(currentItem);

                     // Only rows already in the cache get existence and state checks.
                     if (activity.audioCacheService.contains(cacheKey))
                     {
                        CacheItem cacheItem = activity.audioCacheService.getItem(cacheKey);

                        // Update the file existence information
                        if (cacheItem.exists && !(cacheEnabled && activity.cachedFileExists(cacheKey)))
                        {
                           activity.audioCacheService.setExists(cacheKey, false);
                           needUpdate = true;
                        }

                        CacheItem.CacheState cacheState = cacheItem.state;
                        // QUEUED rows start downloading when auto-download is on and the item is
                        // cacheable and not a live stream.
                        if (downloadOnSelect && (cacheState == CacheItem.CacheState.QUEUED))
                        {
                           if (item.isCacheable() && !item.type.isLiveStream())
                              activity.audioCacheService.download(item.uri, false, false);
                        }
                        else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
                                 && (!playingThisPlaylist || !isCurrentItem))
                        {
                           activity.audioCacheService.setStatus(cacheKey, CacheItem.CacheState.STOPPED);
                           needUpdate = true;
                        }
                     }

                     // Update the playing indicator of the current track
                     if (playingThisPlaylist && isCurrentItem)
                     {
                        // The current row gets STREAMING or PLAYING while playing, and PAUSED
                        // while paused.
                        if (activity.audioService.isPlaying())
                        {
                           if (activity.audioService.isStreaming())
                           {
                              activity.audioCacheService.setStatus(cacheKey, CacheItem.CacheState.STREAMING);
                              needUpdate = true;
                           }
                           else
                           {
                              activity.audioCacheService.setStatus(cacheKey, CacheItem.CacheState.PLAYING);
                              needUpdate = true;
                           }
                        }
                        else if (activity.audioService.isPaused())
                        {
                           activity.audioCacheService.setStatus(cacheKey, CacheItem.CacheState.PAUSED);
                           needUpdate = true;
                        }
                     }
                  }
               }
            }
            else
            {
               // Without the service only file existence is reconciled; playing states are left as
               // they are.
               int size = activity.playlist.size();
               needUpdate = false;
               for (int i = 0; (i < size) && !isCancelled(); i++)
               {
                  AudioItem item = activity.playlist.getItem(i);
                  if (item != null)
                  {
                     String cacheKey = item.uri;
                     // A row marked existing loses that mark when caching is off or its file is
                     // gone.
                     if (activity.audioCacheService.contains(cacheKey)
                         && activity.audioCacheService.getItem(cacheKey).exists
                         && !(cacheEnabled && activity.cachedFileExists(cacheKey)))
                     {
                        activity.audioCacheService.setExists(cacheKey, false);
                        needUpdate = true;
                     }
                  }
               }
            }
         }
         else
         {
            if (activity.playlist != null)
            {
               AudioCacheService cacheService = activity.audioCacheService;
            }
            // No playlist or no cache service: nothing changes.
            needUpdate = false;
         }

         // The boolean tells onPostExecute whether any cache entry changed.
         return new Boolean(needUpdate);
      }

      @Override
      protected final void onCancelled()
      {
      }

      @Override
      protected final void onPostExecute(Object objectResult)
      {
         Boolean result = (Boolean)objectResult;

         // Redraws only when not cancelled, something changed and the list exists.
         if (!isCancelled() && result && (activity.recyclerView != null))
         {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
      }
   }
}
