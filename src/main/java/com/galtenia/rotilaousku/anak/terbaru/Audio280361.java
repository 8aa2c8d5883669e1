/*
 * Lists the tracks of one playlist in a RecyclerView and drives playback through a bound
 * AudioService, caching through a bound AudioCacheService and ringtone setting through
 * SetRingtoneService, reached by intents or direct calls. onCreate either builds the playlist
 * straight from four string-array resources or, for an expandable playlist, asks
 * Audio280361_PlaylistManager to load or expand it. The manager answers by broadcast to
 * PlaylistManagerReceiver, which installs the list, syncs the player and redraws the rows. onStart
 * binds both services and registers three receivers, and onStop unbinds and unregisters them, so
 * broadcasts reach this screen only between those calls. Shuffle and repeat modes live in a shared
 * preferences file read on every use, the scroll position in the activity's own preferences, and
 * the track-info dialog's contents in the saved instance state.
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
import android.text.format.DateUtils;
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
 * Main audio list activity. Shows a list of the configured audio tracks,
 * allowing the user to tap to play them.
 */
public class Audio280361 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ItemContextMenuListener {

    private static boolean firstLaunch = true;

    /**
     * One ThemeHelper is shared by every instance of this screen; isParentReachable asks it, with
     * the key "material", whether the parent screen can be reached.
     */
    private static AndromoActivity.ThemeHelper parentChecker = new AndromoActivity.ThemeHelper();

    /**
     * Starts at -1 so onCreate looks the label resource up once through AppUtils; the share paths
     * turn it into the app name for the fallback listening-to text.
     */
    int                 appLabelRes = -1;
    private int         toolbarColor;

    /**
     * Last text put in the track title label. setTrackTitle updates it even when the label is
     * missing, it is saved under "StatusText" and restored in onCreate, and the Stopped and
     * now-playing handlers compare it with the no_track string to decide whether to blank the
     * label.
     */
    private String                  statusText;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it still holds
     * the last service object after onStop unbinds. Nearly every caller tests it for null first,
     * and isPlayingCurrentPlaylist uses it to decide whether controls act on the player or only on
     * the local list.
     */
    private AudioService            audioService;
    private AudioCacheStore         cacheSession;
    /**
     * The bound cache service, or null before the first connection. Download and delete commands
     * fall back to startService intents when it is null, while cancelling a download and zeroing
     * stored progress need it.
     */
    private AudioCacheService       cacheService;
    /**
     * Each receiver is null while unregistered. onStart creates and registers one only when its
     * field is null, and onStop unregisters it and sets it back to null, so repeated start and
     * stop cycles never register the same receiver twice.
     */
    private AudioServiceReceiver    audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver     setRingtoneReceiver;
    /**
     * Background reconciliation started once the cache service connects; onStop cancels it and
     * drops the reference.
     */
    private CacheCheckTask          cacheCheckTask;
    /**
     * serviceBound follows the audio connection's callbacks, while serviceBindRequested is set as
     * soon as bindService is called. onStart binds only when both are false, and onStop unbinds
     * when either is true, so a bind still waiting for its callback is released too.
     */
    private boolean                 serviceBound = false;
    private boolean                 serviceBindRequested = false;
    /**
     * True from the cache connection's callback until its disconnect or onStop; onStop uses it to
     * decide whether to unbind.
     */
    private boolean                 cacheBound;
    /**
     * Whether the track resources describe a playlist that the playlist manager must load or
     * expand. When true, onStop saves the list, onRestart reloads it and the refresh menu item is
     * offered; it is saved under "PlaylistIsExpandable".
     */
    private boolean                 playlistExpandable;
    /**
     * When set, the next audio-service connection or refreshList call starts track 0 and clears it
     * again; onCreate resets it to false.
     */
    private boolean                 pendingRefresh;
    private PlayerMode              playerType = PlayerMode.STREAM;
    private Playlist                playlist;
    /**
     * A sound command and list position kept across permission prompts: 1 ringtone, 2
     * notification, 3 alarm, matching the context-menu groups. -1 means nothing pending; the
     * permission result, a refusal or a cancel each put both back to -1.
     */
    private int                     pendingRequestCode = -1;
    private int                     pendingRequestArg = -1;

    /**
     * Gate both the entries added in onCreateItemContextMenu and the matching commands in
     * onContextItemSelected.
     */
    private boolean     ringtoneMenuEnabled = true;
    private boolean     notificationMenuEnabled = true;
    private boolean     alarmMenuEnabled = true;
    private boolean     shareMenuEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar with its icon
     * or removed from the menu.
     */
    private boolean     shareActionVisible = true;
    private boolean     retainingInstance;
    /**
     * refreshAction keeps the refresh item in the menu; progressPending records that refresh
     * progress was asked for before the menu item existed, so onCreateOptionsMenu shows it once
     * built. Both are saved across recreation.
     */
    private boolean     refreshAction;
    private boolean     progressPending;
    /**
     * True while the track-info dialog (id 2) is up; its OK button and cancel clear it. It is
     * saved as "ShowingTrackInfo", and when restored it makes onCreate load the playlist with a
     * maximum age of 0.
     */
    boolean             showingTrackInfo;
    private boolean     blinkVisible = false;
    /**
     * The item whose info is being fetched while the progress dialog (id 3) shows. It is parcelled
     * into the saved state, and preparing dialog 3 reads it to start the fetch; completion,
     * failure and cancel set it back to null.
     */
    AudioItem           gettingTrackItem;
    /**
     * Vertical offset of the track-info scroll view, captured in onSaveInstanceState and reapplied
     * by a posted scrollTo when dialog 2 is prepared; every fresh fetch resets it to 0.
     */
    int                 trackInfoScrollY;
    /**
     * Texts shown by the track-info dialog, filled by the fetch callbacks and saved one by one, so
     * a recreated activity can show the dialog again without fetching. A null or empty value hides
     * its section, except the title, which falls back to track_has_no_title.
     */
    String              trackInfoTitle;
    String              trackInfoAlbum;
    String              trackInfoArtist;
    String              trackInfoYear;
    String              trackInfoShoutcast;
    String              trackInfoDescription;
    /**
     * The running fetch, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask       trackInfoTask;
    /**
     * Saved as "LastBad7Html" and restored in onCreate; isNotLastBadUrl compares candidate URIs
     * against it before a live-stream metadata fetch.
     */
    volatile String     lastBadUrl;
    /**
     * The refresh menu item while it exists, null when refresh is not offered; showRefreshAction
     * and hideRefreshAction swap its action view.
     */
    private MenuItem    refreshMenuItem;
    /**
     * Content view of dialog 2, inflated in onCreateDialog and reused by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View        trackInfoView;
    private Toast       toast = null;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView    trackTitleView;
    private TextView    currentTimeView;
    private TextView    totalTimeView;
    private SeekBar     seekBar;
    /**
     * Tints for active and inactive controls. Both start at the same value and applyThemeColors
     * replaces them once a toolbar theme resolves; the shuffle and repeat icons switch between the
     * two to show whether a mode is on.
     */
    private int         selectedColor = -536870913;
    private int         unselectedColor = -536870913;
    private int         displayRotation = -1;

    /**
     * Created with the activity, so it posts to the main thread; the track-info callbacks post
     * their dialog work through it.
     */
    private final Handler               handler = new Handler();
    protected RecyclerView              recyclerView;
    protected LinearLayoutManager       layoutManager;

    /**
     * Connection for the audio service, bound in onStart and by playTrack; its callback reconciles
     * the player's playlist with the one listed here.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        // The binder's serviceReference yields the service object itself, so the activity calls it
        // directly. A player with no playlist is handed ours; a player holding the same playlist
        // keeps its instance and ours is replaced by it, so the rows show the player's current
        // index and state; a different playlist is left playing untouched.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Needs audioService set first; it enables the seek bar only when the player holds
            // this screen's playlist.
            bindSeekBar();

            // A player left paused resumes the blinking time label on reconnect.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist playerPlaylist = audioService.getPlaylist();
                if (playerPlaylist == null || playerPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // startIndex and the resume flag are reset each time a playlist is handed over
                    // or adopted.
                    audioService.startIndex = 0;
                    audioService.setAutoplay(false);
                } else {
                    if (playlist.isSamePlaylist(playerPlaylist)) {
                        playlist = playerPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoplay(false);

                        // The adapter must point at the adopted instance too, or the rows would
                        // keep reading the replaced object.
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(playerPlaylist);
                    }
                }

                // A refresh that was waiting for the service starts the first track now that the
                // player holds the playlist.
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            // Shuffle and repeat icons are redrawn from the stored modes once the player is
            // reachable.
            updateModeIcons();
        }

        // Only the flag is cleared; audioService keeps the old object, so callers that test it for
        // null still reach it.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service, bound in the same step as the audio service in onStart.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // Names this screen's cache file on the service before the check task queries cached
            // items.
            cacheService.requestCache("Audio280361_cache.dat");

            // With the cache at hand, the rows' cache states are brought in line with the files
            // and the player.
            cacheCheckTask = new CacheCheckTask();
            // The task reads the playlist and both services through owner, so owner must be set
            // before execute.
            cacheCheckTask.owner = Audio280361.this;
            cacheCheckTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // With cacheBound false, onStop will not unbind again; cacheService keeps its last
            // reference.
            cacheBound = false;
            cacheSession = null;
        }
    };

    // Toggles the current time label to make it blink while paused.
    private BlinkRunnable blinker = new BlinkRunnable(new Runnable() {
        // Each call flips the label: with blinkVisible false the first call hides it and sets the
        // flag true, so the next call shows it again. Nothing happens while the label has not been
        // looked up; startBlinking and stopBlinking drive the repetition through blinker.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the player position once a second and reschedules itself only while the player reports
     * playing, so the loop stops on its own after a pause or stop. A position of -1 means none is
     * known and the label reads 0:00. It needs both the service and the seek bar; onStop sets
     * seekBar to null, which ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        // The analytics title is the activity title string.
        return getString(R.string.Audio280361_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources()
                .getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The share item is either pinned to the toolbar with the share icon or removed, per
     * shareActionVisible. The refresh item is kept only when refreshAction is set; its reference
     * is remembered so progress can be shown in it, and a progress request that arrived before the
     * menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionVisible) {
            MenuItem item = menu.findItem( R.id.share );
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshAction) {
            refreshMenuItem = menu.findItem( R.id.refresh );
            if (progressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Ticks the current shuffle and repeat choices in their submenus each time the menu opens. Any
     * shuffle mode other than SEQUENTIAL ticks the on item, and an unknown repeat mode ticks off.
     */
    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {

        MenuItem menuItem = menu.findItem( R.id.shuffle_mode );
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final int id;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }

                final MenuItem selected = submenu.findItem(id);
                if (selected != null) {
                    selected.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem( R.id.repeat_mode );
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                final int id;
                switch (repeatMode) {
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

                final MenuItem selected = submenu.findItem(id);
                if (selected != null) {
                    selected.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Share text comes from the richest source at hand: the player's now-playing text,
            // unless empty or the no_track placeholder, followed by the current item's URI when
            // shareable; failing a player track, the list's current item through describeTrack;
            // failing both, listening_to with the app name. For now-playing text "Song" and a
            // shareable URI U the text is listening_to("Song"), a space, then U.
            case R.id.share: {
                String mediaText = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        mediaText = getString(R.string.listening_to, title);
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.hasShareableUri())
                    {
                        // The space goes in only when title text already precedes the URI.
                        if (mediaText.length() > 0)  mediaText += " ";
                        mediaText += trackItem.uri;
                    }
                } else if (playlist != null) {
                    int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1) {
                        mediaText = describeTrack(playlist.getCurrentItem());
                    }
                }

                if (mediaText.length() == 0) {
                    String appName = AppUtils.getAppName(this, appLabelRes);
                    mediaText = getString(R.string.listening_to, appName);
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, mediaText);

                handled = true;
                startActivity(sendIntent);
                break;
            }

            // Saves scroll and playback state, then asks the manager to expand the playlist again;
            // progress shows in this item until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast
            // hides it.
            case R.id.refresh: {
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.stop: {
                // Commands reach the player as startService intents carrying the action the
                // service names, addressed to the service's own class.
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;
                break;
            }

            case R.id.shuffle_mode_off: {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                }
                break;

            case R.id.shuffle_mode_on: {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                }
                break;

            case R.id.repeat_mode_off: {
                // Repeat changes need a list; without one the selection falls through to the base
                // activity.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.goto_current_track: {
                // Always shows the no-current-track message and consumes the selection.
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // Dispatches the music control buttons by view id; a null view is ignored.
        if (v != null) {
            int buttonId = v.getId();

            if (buttonId == R.id.play) {
                // Play hands the player our playlist and starts the list's current index, or 0
                // with no list, with player type 0; nothing happens until the service object
                // exists.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent startIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());

                    startIntent.putExtra("com.galtenia.rotilaousku.anak.terbaru.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);

                    startIntent.putExtra("com.galtenia.rotilaousku.anak.terbaru.extra.PLAYER_TYPE", 0);
                    startService(startIntent);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (buttonId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (buttonId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (buttonId == R.id.prev) {
                // When the player holds our playlist, the player moves to the previous track.
                // Otherwise only the list's selection moves back and the rows redraw; nothing
                // starts playing.
                if (isPlayingCurrentPlaylist()) {

                    Intent backIntent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(backIntent);
                } else if (playlist != null) {

                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (buttonId == R.id.next) {
                // Same split as previous: the player advances, or the list advances its own
                // selection with reason MANUAL.
                if (isPlayingCurrentPlaylist()) {

                    Intent nextIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {

                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (buttonId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and confirms the new state with a toast.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (buttonId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
                // new mode.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the first visible row and playback state on every pause, so refreshList can scroll
        // back there on the next build.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels a running track-info fetch and drops the item and service references; unbinding
        // has already happened in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys written here are read back by onCreate under the same names. The scroll offset is
        // read from the live dialog only while it shows; otherwise no offset is stored and
        // onCreate falls back to 0.
        super.onSaveInstanceState(outState);

        if (gettingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);

        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if ((showingTrackInfo) && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Coming back from stopped, an expandable playlist follows the manager's status: EXPANDED
        // expands again, SAVED reloads the saved file if under a day old, and any other status
        // leaves the list as it is. Ads refresh first.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio280361_PlaylistManager
                                   .getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reads the default play mode, then binds and registers what onStop released.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound) {
            if (!serviceBindRequested) {
                // The bind uses the START action with player type 0, and the cache service is
                // bound in the same step, so both sit behind the one request flag.
                serviceBindRequested = true;
                Intent startIntent = new
                        Intent("com.galtenia.rotilaousku.anak.terbaru.audio.action.START",
                                null, this, AudioService.class);
                startIntent.putExtra("com.galtenia.rotilaousku.anak.terbaru.extra.PLAYER_TYPE", 0);

                bindService(startIntent, audioConnection,
                        Context.BIND_AUTO_CREATE);
                bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                        Context.BIND_AUTO_CREATE);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter;
            // All five player broadcasts share one receiver; the default category is added to each
            // filter.
            filter = new IntentFilter("com.galtenia.rotilaousku.anak.terbaru.broadcast.STATE_CHANGED");
            filter.addAction("com.galtenia.rotilaousku.anak.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galtenia.rotilaousku.anak.terbaru.broadcast.POSITION_CHANGED");
            filter.addAction("com.galtenia.rotilaousku.anak.terbaru.broadcast.TRACK_CHANGED");
            filter.addAction("com.galtenia.rotilaousku.anak.terbaru.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                  "com.galtenia.rotilaousku.anak.terbaru.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galtenia.rotilaousku.anak.terbaru.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.galtenia.rotilaousku.anak.terbaru.Audio280361.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                "com.galtenia.rotilaousku.anak.terbaru.Audio280361.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                "com.galtenia.rotilaousku.anak.terbaru.Audio280361.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                "com.galtenia.rotilaousku.anak.terbaru.Audio280361.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                "com.galtenia.rotilaousku.anak.terbaru.Audio280361.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs before the rebind completes; since audioService keeps its last object after onStop,
        // the controls can be filled from it at once and are filled again when the connection
        // returns.
        bindSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved first unless the manager is already saving or expanding.
        if (playlistExpandable) {
            if (!Audio280361_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheCheckTask != null) {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }

        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these makes them be looked up again after restart, and a null seekBar also
        // stops progressUpdater from rescheduling.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The order is fixed: controls, list, restored state, then the playlist, so refreshList
        // finds the RecyclerView and layout manager already set.
        setToolbarTitle(R.string.Audio280361_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With an inflated id of NO_ID the inflated root keeps the id from its layout file.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // The layout must contain the recycler; it is used without a null check here and in later
        // list updates.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks appLabelRes as not yet set.
        if (appLabelRes == -1) {
            appLabelRes = AppUtils.getAppLabelRes(this);
        }

        // Becomes true when a track-info dialog or fetch is being restored; loadPlaylist then gets
        // a maximum age of 0 instead of one day.
        boolean needUpdateList = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState
                                  .getBoolean("ShowingTrackInfo");

            lastBadUrl = savedInstanceState
                            .getString("LastBad7Html");

            needUpdateList = showingTrackInfo;
            gettingTrackItem = savedInstanceState
                                 .getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                needUpdateList = true;
            }

            trackInfoTitle = savedInstanceState
                               .getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState
                               .getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState
                                .getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState
                              .getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState
                                   .getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                                     .getString("TrackInfoDescription");
            trackInfoScrollY =
                        savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A restored title goes back into the label straight away.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending =
                savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState
                                   .getBoolean("PlaylistIsExpandable");
        }

        pendingRefresh = false;

        // If the manager is not already loading or expanding, decide how to get the playlist; if
        // it is, a request from before recreation is still running and its broadcast will deliver
        // the list.
        if (!Audio280361_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio280361_track_types,
                R.array.Audio280361_track_files);

            if (playlistExpandable) {
                refreshAction = true;

                // Accept a day-old saved playlist unless track info is being restored.
                long maxAge = 0L;
                if (!showingTrackInfo && !needUpdateList) {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }

                loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built in place from the files, titles, descriptions
                // and types arrays under a fixed key, with the stored shuffle and repeat modes,
                // and listed at once.
                Playlist.PlaylistExpander expander =
                    new Playlist.PlaylistExpander(this);
                expander.key = "Audio280361/playlist_765826_688754_280361";

                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio280361_track_files,
                        R.array.Audio280361_track_titles,
                        R.array.Audio280361_track_descriptions,
                        R.array.Audio280361_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();

                refreshList();
            }
        } else {
            // A fresh launch that finds the manager busy still works out expandability, and offers
            // refresh whenever the playlist is expandable.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio280361_track_types,
                    R.array.Audio280361_track_files);
                refreshAction = playlistExpandable;
            }
            // An expansion in progress shows in the refresh item now, or once the menu is built.
            if (Audio280361_PlaylistManager
                  .isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)
            findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        WindowManager windowMgr =
            (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowMgr.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the colours from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * color -1 means derive: the toolbar theme's primary colour becomes selectedColor and the
     * secondary colour derived from it becomes unselectedColor. Any other value is used as
     * selectedColor directly. When the theme attribute resolves to 0, unselectedColor simply
     * copies selectedColor. Play, pause, previous, next and the labels take selectedColor; shuffle
     * and repeat take unselectedColor until their update methods retint them.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getThemeResourceId(this,
                R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryColor(
                  ThemeUtils.getThemedContext(this,
                          toolbarTheme));
                selectedColor = color;
            }
        } else {
            selectedColor = color;
        }

        unselectedColor = selectedColor;

        int toolbarTheme = ThemeUtils.getThemeResourceId(this,
            R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            color = ThemeUtils.getSecondaryColor(
              ThemeUtils.getThemedContext(this,
                toolbarTheme), selectedColor);
            unselectedColor = color;
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(selectedColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(selectedColor);
        }
        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(selectedColor);
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as none,
     * which hides the ringtone entry and refuses the ringtone command.
     */
    private boolean hasTelephony() {
        TelephonyManager tm =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Context items carry the row position as item id and the command as group id. Groups 1 to 3
     * set the row as ringtone, notification or alarm sound after the permission steps; 4 shares; 6
     * shows track info; 11 and 12 download; 13 cancels a download; 14 and 15 play; 16 and 17 pause
     * and stop the current row; 18 rewinds it; 19 deletes its cached audio. Unknown groups and
     * position -1 go to the base activity.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        boolean handled = false;

        if (position != -1) {

            switch (item.getGroupId()) {
                case 1: {
                    if (ringtoneMenuEnabled) {
                        // Write-settings access is checked first; without it the system settings
                        // page opens, and onActivityResult continues to the storage step.
                        if (canWriteSettings()) {
                            requestStoragePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    handled = true;
                    break;
                }
                case 2: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    handled = true;
                    break;
                }
                case 3: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    handled = true;
                    break;
                }
                case 4: {
                    // Share text comes from describeTrack for the chosen row rather than from the
                    // player.
                    if (shareMenuEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String mediaText = describeTrack(audioItem);
                                if (mediaText.length() == 0) {
                                    String appName = AppUtils.getAppName(this, appLabelRes);
                                    mediaText =
                                    getString(R.string.listening_to, appName);
                                }

                                sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, mediaText);

                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    handled = true;
                    break;
                }
                case 6: {
                    // Stores the row's item and shows progress dialog 3; preparing that dialog
                    // starts the fetch.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            gettingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    handled = true;
                    break;
                }
                case 11: {
                    // Only cacheable, non-live items are downloaded. With the cache service bound
                    // the call is direct with true as its last argument; otherwise a DOWNLOAD
                    // intent carries the URI and AUTOPLAY true.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isCacheable() &&
                                !(audioItem.type.isLiveStream())) {

                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true);
                                } else {
                                    Intent dlIntent = new Intent(
                                    "com.galtenia.rotilaousku.anak.terbaru.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                    dlIntent.putExtra(
                                        "com.galtenia.rotilaousku.anak.terbaru.extra.FROM_URI", audioItem.uri);
                                    dlIntent.putExtra(
                                        "com.galtenia.rotilaousku.anak.terbaru.extra.AUTOPLAY", true);
                                    startService(dlIntent);
                                }

                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                case 12: {
                    // As group 11, but the last argument and AUTOPLAY are false.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isCacheable() &&
                                !(audioItem.type.isLiveStream())) {

                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, false);
                                } else {
                                    Intent dlIntent = new Intent(
                                    "com.galtenia.rotilaousku.anak.terbaru.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                    dlIntent.putExtra(
                                        "com.galtenia.rotilaousku.anak.terbaru.extra.FROM_URI", audioItem.uri);
                                    dlIntent.putExtra(
                                        "com.galtenia.rotilaousku.anak.terbaru.extra.AUTOPLAY", false);
                                    startService(dlIntent);
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                case 13: {
                    // Cancelling needs the bound service; without a binding the command is
                    // dropped.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    handled = true;
                    break;
                }
                case 14: {
                    // Groups 14 and 15 both play the row.
                    playTrack(position);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                }
                case 15: {
                    playTrack(position);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                }
                case 16: {
                    // Pause acts only when the row is the current track of the playlist the player
                    // holds; startIndex and autoplay are reset first. Stop below follows the same
                    // rule.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoplay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(pauseIntent);
                    }

                    handled = true;
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoplay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(stopIntent);
                    }

                    handled = true;
                    break;
                }
                case 18: {
                    // Rewind: for the player's current row the player seeks to 0 and the stored
                    // progress is zeroed; for any other row only the stored progress is zeroed,
                    // which needs the cache service. Rows redraw only when one of these ran.
                    if (audioService != null && playlist != null) {
                        boolean needNotify = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoplay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                final String fromUri = playlist.getItemKey(position);
                                cacheService.setProgress(fromUri, 0);
                            }
                            needNotify = true;
                        } else if (cacheService != null) {
                            final String fromUri = playlist.getItemKey(position);
                            cacheService.setProgress(fromUri, 0);
                            needNotify = true;
                        }

                        if (needNotify) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                case 19: {
                    // Deletes the row's cached audio directly, or through a DELETE intent when the
                    // cache service is not bound.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteAudio(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent(
                                "com.galtenia.rotilaousku.anak.terbaru.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra(
                                    "com.galtenia.rotilaousku.anak.terbaru.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                default:
                    break;
            }

            if (!handled) {
                handled = super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // The request code is the sound command given to requestPermissions, and the position
        // comes from pendingRequestArg. A refusal or empty result does nothing, and both pending
        // values are cleared afterwards in every case.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super
                  .onRequestPermissionsResult(requestCode, permissions,
                  grantResults);
            }
        }

        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * Second permission step. With storage already granted the sound is set at once. Otherwise, if
     * the platform asks for a rationale, a confirm dialog comes first and OK requests the
     * permission with the stored command as request code, while Cancel or back clears the pending
     * values; without a rationale the permission is requested directly. The answer returns in
     * onRequestPermissionsResult.
     */
    private void requestStoragePermission(int cmd, final int pos) {
        pendingRequestCode = cmd;
        pendingRequestArg = pos;

        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                  getString(R.string.file_save_permission_request),
                  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int choice) {
                        switch (choice) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio280361.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                            }
                        }
                    }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingRequestArg = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(Audio280361.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        cmd);
            }
        } else {
            switch (cmd) {
                case 1: {
                    setAsSound(pos, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsSound(pos, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsSound(pos, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /**
     * The order of checks is fixed: external storage must be mounted, the playlist must exist, the
     * position must be valid, the track must not be a live stream, and type 1 is refused when
     * hasTelephony() is false. Only then is the work handed to SetRingtoneService with the
     * item, the playlist folder and the type.
     */
    private void setAsSound(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                // An out-of-range position yields no item and the could-not-get-item message.
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.galtenia.rotilaousku.anak.terbaru.SetRingtoneService.AUDIO_ITEM",
                                item);
                        intent.putExtra("com.galtenia.rotilaousku.anak.terbaru.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.galtenia.rotilaousku.anak.terbaru.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Nothing is added for an invalid position or when there is no playlist. The track-info entry
     * appears only when the item exists. The ringtone entry also needs hasTelephony() to be
     * true.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && (playlist.isValidIndex(position))) {

            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);

                // Each entry's group id is the command and its item id the row position, which
                // onContextItemSelected decodes.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled) {
                if (hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds "audio_event" from the lower-cased type name.
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to display names for messages; any other type throws
     * IllegalArgumentException, and setAsSound only passes the three.
     */
    private String getSoundTypeName(int type) {
        String name = "";
        switch( type ) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException(
                    "Invalid type: " + type);
        }
        return name;
    }

    /**
     * Builds share text for one item, wrapped in listening_to. With a title, the non-empty album,
     * artist and year follow in brackets in that order, comma-separated, and a shareable URI is
     * appended after a space: title "Rain", no album, artist "Ann", year "1999" gives "Rain (Ann,
     * 1999)". Without a title the URI alone is used.
     */
    private String describeTrack(AudioItem item) {
        String description = "";

        if ((item != null) && (item.title != null) && (item.title.length() > 0)) {

            String title = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = ((album != null) && (album.length() > 0));
            boolean hasArtist = ((artist != null) && (artist.length() > 0));
            boolean hasYear = ((year != null) && (year.length() > 0));

            if (hasAlbum || hasArtist || hasYear) {
                description = title + " (";
                if (hasAlbum) {
                    description += album;
                    if (hasArtist) description += ", " + artist;
                    if (hasYear) description += ", " + year;
                } else if (hasArtist) {
                    description += artist;
                    if (hasYear) description += ", " + year;
                } else if (hasYear) {
                    description += year;
                }
                description += ")";
            } else {
                description = title;
            }

            if (item.hasShareableUri()) {
                if (description.length() > 0) {
                    description += " ";
                }
                description += item.uri;
            }

        } else if ((item != null) && (item.uri != null) &&
                   (item.uri.length() > 0)) {
            description = item.uri;
        }

        return getString(R.string.listening_to, description);
    }

    private void setTrackTitle(String title) {
        // The text is stored first so it is saved and restored even when the label is not in the
        // layout; the label is looked up lazily because onStop and playTrack clear the reference.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String time) {
        // Looked up lazily; the blinker and stopBlinking use the same reference.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void showToast(String message) {
        // Null or empty messages are ignored. One Toast object is reused, so a new message
        // replaces the text of the one on screen.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private boolean canWriteSettings() {
        // Before API level M writing system settings needs no runtime grant, so the result there
        // is always true.
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * First permission step. Confirming opens the system write-settings page for this package with
     * request code 50; declining or cancelling clears the pending command.
     */
    private void requestWriteSettingsPermission(int cmd, final int pos) {

        pendingRequestCode = cmd;
        pendingRequestArg = pos;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int choice) {
                    switch (choice) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse(
                                "package:com.galtenia.rotilaousku.anak.terbaru"));
                            startActivityForResult(intent, 50);
                            break;
                        }
                        default: {
                            pendingRequestCode = -1;
                            pendingRequestArg = -1;
                            break;
                        }
                    }
                }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                }
        );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Return from the write-settings page. If access is now granted and a command is still
        // pending, the flow moves to the storage step; otherwise the pending command is dropped.
        if (requestCode == 50) {

            if (canWriteSettings()) {

                if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                    requestStoragePermission(pendingRequestCode,
                            pendingRequestArg);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the button constant;
        // cancelling the dialog goes to the cancel listener.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * The manager reuses the saved JSON file only if it is no older than maxAgeMillis. onCreate
     * passes 0 when restoring track info and DAY_IN_MILLIS (one day) otherwise.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an
        // expansion.
        Intent loadIntent = new Intent(
            "com.galtenia.rotilaousku.anak.terbaru.Audio280361.PlaylistManager.action.LOAD",
            null, this, Audio280361_PlaylistManager.class);
        loadIntent.putExtra("com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.FILENAME",
            "Audio280361_playlist.json");
        loadIntent.putExtra("com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis);
        startService(loadIntent);
    }

    private void expandPlaylist() {
        // Puts a new playlist with this screen's key and current modes into the manager before
        // starting it, then passes the four resource ids and the file name and asks the manager to
        // save after expanding. PLAYLIST_EXPANDED then delivers the filled list to
        // PlaylistManagerReceiver.
        Intent expandIntent = new Intent(
            "com.galtenia.rotilaousku.anak.terbaru.Audio280361.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio280361_PlaylistManager.class);

        Playlist.PlaylistExpander expander =
            new Playlist.PlaylistExpander(this);
        expander.key = "Audio280361/playlist_765826_688754_280361";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio280361_PlaylistManager.setCurrentPlaylist(
            expander.build());

        expandIntent.putExtra("com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio280361_track_files);
        expandIntent.putExtra("com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio280361_track_titles);
        expandIntent.putExtra("com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio280361_track_descriptions);
        expandIntent.putExtra("com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio280361_track_types);
        expandIntent.putExtra("com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.FILENAME",
            "Audio280361_playlist.json");
        expandIntent.putExtra("com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
        startService(expandIntent);

        showRefreshAction();
    }

    private void refreshList() {
        // Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to
        // the row saved as listIndex, 0 when none. A pending refresh is honoured only when both
        // the list and the service exist.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(
                        this, this, this, playlist,
                        R.layout.audio_list_row_audio280361));
            } else {
                AudioListAdapter adapter = (AudioListAdapter)
                        recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int position = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(position);
                }
            }

            if (pendingRefresh && playlist != null &&
                    audioService != null) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // && binds tighter than ||, so the first track starts when the player is stopped,
                // or when it is paused on another playlist; pendingRefresh is cleared either way.
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }

    private void savePlaylist() {
        // The manager takes the playlist from its static slot, so it is set there before the SAVE
        // intent is sent.
        Intent saveIntent = new Intent(
            "com.galtenia.rotilaousku.anak.terbaru.Audio280361.PlaylistManager.action.SAVE",
                null, this, Audio280361_PlaylistManager.class);
        saveIntent.putExtra("com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.FILENAME",
            "Audio280361_playlist.json");
        Audio280361_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    // Shows the refresh progress now, or once the menu item exists.
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void hideRefreshAction() {
        // progressPending is cleared too, so a menu built later will not show progress.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressPending = false;
    }

    /**
     * Looks the seek bar up afresh each time. It is enabled only when the player holds this
     * screen's playlist; then, with a track loaded, maximum, position and both time labels come
     * from the player, -1 showing as 0:00, and polling starts if playing. The title is filled only
     * when its label reference was cleared, as after onStop or playTrack. Finally play and pause
     * are swapped to match.
     */
    private void bindSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(
                            TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(
                            TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar,
                            int progress, boolean fromUser) {
                            // Dragging seeks only while the player still holds this playlist, but
                            // the time label follows the thumb either way.
                            if (fromUser && audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(
                                    TimeFormatter.format(progress));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });

                updateControlButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void resetProgress() {
        // Zeroes the bar and the time label, looking the bar up again if onStop dropped it.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void stopBlinking() {
        // The label is forced visible after stopping so it cannot stay hidden mid-blink; nothing
        // happens until the label has been looked up.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * True only for a non-null value that differs from lastBadUrl. A null never counts as new.
     */
    private boolean isNotLastBadUrl(String url) {
        boolean isNewError = false;

        if (url != null) {
            if (!url.equals(lastBadUrl)) {
                isNewError = true;
            }
        }

        return isNewError;
    }

    private boolean cachedFileExists(String uri) {
        // True only with a bound cache service, a non-empty URI and an existing file at the path
        // the service gives for that URI.
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    // Hands the service our playlist, keeping its current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // A player with no playlist is simply handed ours. If its playlist equals ours, only the
        // playback state is copied; if it is a different playlist altogether, the method returns
        // without handing anything over. Otherwise the current index carries over: the player's
        // own index while it still points at the player's current item, else that item's position
        // in the new list, found by item and then by URI. If that item sits at index 2 in the new
        // list, 2 becomes current.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    // The TrackInfoReadyCallback and TrackInfoFallbackRunnable helpers clear the task, reset the
    // scroll and clear the pending item through these, as the posted code in showTrackInfo does
    // inline.
    static void clearTrackInfoTask(Audio280361 activity) {
        activity.trackInfoTask = null;
    }

    static void resetTrackInfoScroll(Audio280361 activity) {
        activity.trackInfoScrollY = 0;
    }

    static void clearPendingTrackItem(Audio280361 activity) {
        activity.gettingTrackItem = null;
    }

    /**
     * Called when a live-stream metadata fetch ends. The task and item are cleared at once and the
     * dialog work is posted to the handler: the progress dialog goes, the title and status text
     * are built, and dialog 2 opens with artist, album and year empty and the item's description.
     * A null result, or the object LoadResult.empty() returns, leaves only the item title and no
     * status text.
     */
    void showTrackInfo(final AudioItem item,
            final LoadResult info) {
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    if (info != null && info != LoadResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // Item title "Radio" with stream title "Song" gives "Radio", a blank line,
                        // then "Song".
                        if (info.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info
                                .getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // streamStatus 0 reads as offline and any other value as online, followed
                        // by listener counts, peak, maximum and bitrate, one per line.
                        trackInfoShoutcast =
                                (info.streamStatus != 0 ? getString(
                                        R.string.metadata_status_online
                                ) : getString(
                                        R.string.metadata_status_offline
                                )) +
                                lineSeparator +
                                getString(
                                        R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) +
                                lineSeparator +
                                getString(
                                        R.string.metadata_peak_listeners,
                                        info.peakListeners) +
                                lineSeparator +
                                getString(
                                        R.string.metadata_max_listeners,
                                        info.maxListeners) +
                                lineSeparator +
                                getString(
                                        R.string.metadata_bitrate,
                                        info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNotLastBadUrl(item.uri);
                }
            });
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain icon, both in
        // selectedColor; OFF and anything else show the plain icon in unselectedColor.
        ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            switch( repeatMode ) {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(unselectedColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));
                    image.setColorFilter(selectedColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.getThemeColor(this,
                        R.attr.colorPrimary));
                    image.setColorFilter(selectedColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(unselectedColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            playTrack(position);
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Selects the row in the list, then starts it only when the adapter has an item there and the
     * service object exists. The play intent carries the index, and the label reference is cleared
     * so bindSeekBar fills the title again. Without a live binding the same intent is used to bind
     * and the request flag is set so onStop will unbind; with one, the controls refresh now.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (listAdapter != null) {
            item = listAdapter.getItem(trackIndex);
        }

        if (item != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoplay(false);

            Intent startIntent = new Intent(audioService.getPlayAction(),
                    null, this,
                    audioService.getClass());
            startIntent.putExtra("com.galtenia.rotilaousku.anak.terbaru.extra.TRACK_INDEX", trackIndex);
            startService(startIntent);
            trackTitleView = null;

            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(startIntent, audioConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                bindSeekBar();
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means no toolbar colour, and the controls keep their background. textColor is passed
        // on, so -1 there means theme colours.
        if (color != -1) {
            toolbarColor = color;
            // The controls bar takes the toolbar colour as its background.
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void setContentView() {
        // Supplies the layout holding the list, controls stub and ad area that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    /**
     * Managed dialogs are prepared each time they are shown, including after recreation. Dialog 2
     * fills title, artist, album, year, status and description from the stored fields; every
     * section but the title shows its heading, divider and text only when the text is non-empty.
     * Dialog 3 starts the fetch for gettingTrackItem, or removes itself when there is none.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch(id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {

                    TextView title = (TextView) trackInfoView.findViewById(
                        R.id.title_text);
                    if (title != null) {
                        if (trackInfoTitle != null &&
                                trackInfoTitle.length() > 0) {
                            title.setText(trackInfoTitle);
                        } else {
                            title.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View heading = trackInfoView.findViewById(
                        R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView text = (TextView) trackInfoView.findViewById(
                        R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(
                        R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(
                        R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(
                        R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(
                        R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(
                        R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(
                        R.id.shoutcast_text);
                    if (trackInfoShoutcast != null &&
                            trackInfoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(
                        R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(
                        R.id.description_text);
                    if (trackInfoDescription != null &&
                            trackInfoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            // Scrolling is posted so it runs after the new text is laid out.
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView
                                            .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView
                                                .scrollTo(0,
                                                        trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                }
                break;

            case 3: {
                // Live streams get stream metadata; other items get tag info through AssetInfoTask
                // or FileTrackInfoTask. Each path ends by opening dialog 2 with what it found.
                final AudioItem item = gettingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Stream metadata is fetched only when isNotLastBadUrl accepts the URI.
                        // Otherwise the dialog shows the title with no stream details.
                        if (isNotLastBadUrl(item.uri)) {
                            gettingTrackItem = item;
                            MetadataTask.Listener listener =
                                new MetadataTask.Listener() {
                                    @Override
                                    public void onMetadataLoaded(LoadResult info) {
                                        showTrackInfo(item, info);
                                    }
                                };
                            MetadataTask loader = new MetadataTask(new Audio280361_MetadataFetchCallback(this, item));
                            trackInfoTask = loader;
                            loader.execute(new String[]{ item.uri });
                        } else {
                            // A URI that isNotLastBadUrl rejects opens the dialog at once with the
                            // title only.
                            showTrackInfo(item, LoadResult.empty());
                        }
                    } else {
                        gettingTrackItem = item;
                        TrackInfoCallback callback =
                            new TrackInfoCallback() {
                                @Override
                                public void onTrackInfo(final TrackInfo metadata) {
                                    trackInfoTask = null;
                                    gettingTrackItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(3);
                                                trackInfoTitle = item.title;
                                                trackInfoShoutcast = "";
                                                if (metadata != null) {
                                                    trackInfoArtist = metadata.artist;
                                                    trackInfoAlbum = metadata.album;
                                                    trackInfoYear = metadata.year;
                                                } else {
                                                    trackInfoArtist = "";
                                                    trackInfoAlbum = "";
                                                    trackInfoYear = "";
                                                }
                                                trackInfoDescription = item.description;
                                                trackInfoScrollY = 0;
                                                showingTrackInfo = true;
                                                showDialog(2);
                                            }
                                        });
                                    }
                                }
                            };

                        // Asset files are opened by descriptor and read by AssetInfoTask.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask =
                                new AssetInfoTask(callback);
                            trackInfoTask = assetTask;

                            try {
                                String uri = item.uri;

                                // A non-empty folder is put in front, e.g. folder "sounds" and uri
                                // "a.mp3" give "sounds/a.mp3". A list still reloading after a
                                // rotation gives none.
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }
                                AssetFileDescriptor afd =
                                    getAssets().openFd(uri);

                                assetTask.execute(
                                  new AssetFileDescriptor[]{ afd });
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            trackInfoTitle = item.title;
                                            trackInfoShoutcast = "";
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Other items are read by FileTrackInfoTask from their URI.
                            FileTrackInfoTask fileTask =
                                new FileTrackInfoTask(callback);
                            trackInfoTask = fileTask;
                            fileTask.execute(new String[]{ item.uri });
                        }
                    }
                } else if (handler != null) {
                    // With no item to fetch, the progress dialog is removed.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 inflates trackInfoView once and keeps it for onPrepareDialog and
        // onSaveInstanceState; OK and cancel both clear showingTrackInfo. Dialog 3 is an
        // indeterminate progress dialog whose cancel stops the running fetch and removes the
        // dialog, so the next request builds it anew.
        Dialog dialog = null;
        switch(id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(
                    R.layout.audio_track_info,
                    null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3: {
                ProgressDialog progDialog = new ProgressDialog(this);
                dialog = progDialog;
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    private void savePlaylistState() {
        // Stores the first fully visible row, 0 when none is, and with a playlist its playback
        // state name and current index, in the activity's own preferences; commit writes
        // synchronously.
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) position = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", position);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // SHUFFLE only retints the current drawable in selectedColor; SEQUENTIAL and anything else
        // set the shuffle icon in unselectedColor.
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch( shuffleMode ) {
                case SEQUENTIAL: {
                    button.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(unselectedColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                        button.setColorFilter(selectedColor,
                            PorterDuff.Mode.SRC_IN);
                }
                break;
                default: {
                    button.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(unselectedColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void updateControlButtons(boolean playing) {
        // Pause shows only when playing is true and the player holds this screen's playlist;
        // otherwise play shows, so a player busy with another playlist leaves play visible here.
        boolean isPlaying = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById( R.id.pause );
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Applies the mode to the player and the list, redraws the icon, stores the mode name under
     * REPEAT_MODE in the shared audio preferences and toasts the message when one is given; the
     * menu passes null and stays silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getSharedPreferences(
                "com.galtenia.rotilaousku.anak.terbaru.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE reshuffles this screen's list. The player's list takes the same mode and is shuffled
     * only when its order differs from ours, so a list already in our order is not shuffled again.
     * The mode name goes to PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        Playlist servicePlaylist = null;

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean match = false;
                if (playlist != null) {
                    match = (servicePlaylist.hasSameOrder(playlist));
                }
                if (!match) servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getSharedPreferences(
                "com.galtenia.rotilaousku.anak.terbaru.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF. Enum.valueOf throws IllegalArgumentException for a
     * stored name that is not a RepeatMode. The list, service and OFF fallbacks apply only when no
     * preferences object comes back.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(
                "com.galtenia.rotilaousku.anak.terbaru.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                prefs.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences(
                "com.galtenia.rotilaousku.anak.terbaru.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                prefs.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private boolean isPlayingCurrentPlaylist() {
        // The central test for whether controls and broadcasts concern this screen: true only when
        // both objects exist and the player's playlist is the same as ours.
        return audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Reconciles each row's cache record with the files and the player, in the background. A
     * record marked as existing is reset when caching is disabled or its file is gone. With
     * auto-download on, QUEUED rows are downloaded again if cacheable and not live. Rows marked
     * PLAYING or STREAMING that are not the player's current track become STOPPED, and the current
     * track takes STREAMING, PLAYING or PAUSED from the player. Without the player only the
     * existence check runs.
     */
    final class CacheCheckTask extends AsyncTask {
        Audio280361 owner;

        @Override
        protected final Object doInBackground(Object[] args) {

            boolean hasChanged = false;

            if ((owner.playlist != null) &&
                (owner.cacheService != null)) {

                boolean willBeCached = CacheSettings.isCacheEnabled();

                boolean willBeQueued = CacheSettings.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    boolean isCurrentPlaylist =
                        owner.playlist.isSamePlaylist(
                            owner.audioService.getPlaylist());
                    // With the player on another list, isCurrentPlaylist is false, so playing rows
                    // become STOPPED and the current-track branch below never runs for this list.
                    AudioItem currentTrackItem = isCurrentPlaylist ?
                                                 owner.audioService.getCurrentItem() :
                                                 AudioItem.empty();
                    int count = owner.playlist.size();
                    // Cancellation is checked before each row, so onStop's cancel ends the scan
                    // early.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            boolean isCurrentTrack =
                                item.isSameItem(currentTrackItem);

                            if (owner.cacheService.contains(uri)) {
                                CacheItem cacheItem =
                                    owner.cacheService.getItem(uri);
                                if (cacheItem.exists) {
                                    if (!willBeCached ||
                                        !owner.cachedFileExists(uri)) {
                                        owner.cacheService.setExists(uri, false);
                                        hasChanged = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // With auto-download off, a QUEUED row matches neither branch and
                                // is left as it is.
                                if (willBeQueued &&
                                        (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && !(item.type.isLiveStream())) {
                                        owner.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING) ||
                                           (cacheState == CacheItem.CacheState.STREAMING)) {
                                    if (!isCurrentPlaylist || !isCurrentTrack) {
                                        owner.cacheService.setStatus(uri,
                                            CacheItem.CacheState.STOPPED);
                                        hasChanged = true;
                                    }
                                }
                            }

                            // The player's state overrides the record for its current track; a
                            // stopped player leaves the record unchanged here.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setStatus(uri,
                                            CacheItem.CacheState.STREAMING);
                                        hasChanged = true;
                                    } else {
                                        owner.cacheService.setStatus(uri,
                                            CacheItem.CacheState.PLAYING);
                                        hasChanged = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setStatus(uri,
                                        CacheItem.CacheState.PAUSED);
                                    hasChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (owner.cacheService.contains(uri)) {
                                CacheItem cacheItem =
                                    owner.cacheService.getItem(uri);
                                if (cacheItem.exists) {
                                    if (!willBeCached ||
                                        !owner.cachedFileExists(uri)) {
                                        owner.cacheService.setExists(uri, false);
                                        hasChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(hasChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the rows only when something changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean hasChanged = (Boolean) result;
            if (!isCancelled()) {
                if ((hasChanged.booleanValue()) &&
                    (owner.recyclerView != null)) {
                    RecyclerView.Adapter adapter =
                    owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Handles the manager's answers. LOADED and EXPANDED install the delivered playlist with the
     * stored modes, sync the player and redraw; LOADED also writes the list back through the
     * manager, rebinds the seek bar and resumes blinking for a paused player. NOT_LOADED starts an
     * expansion. ERROR with status ERROR_EXPANDING hides refresh progress; SAVED is ignored.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galtenia.rotilaousku.anak.terbaru.Audio280361.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decided before playlist is replaced. && binds tighter than ||, so it is false
                // when there is no service, or when the service holds a playlist that is not the
                // same as ours; a service with no playlist is updated.
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist =
                    Audio280361_PlaylistManager
                        .getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateModeIcons();
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    bindSeekBar();
                    if (audioService != null &&
                        isPlayingCurrentPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.galtenia.rotilaousku.anak.terbaru.Audio280361.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                          .equals(action)) {
                expandPlaylist();

            } else if ("com.galtenia.rotilaousku.anak.terbaru.Audio280361.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                          .equals(action)) {
                // Same decision as for LOADED; the list is not written back here, since the
                // expansion was asked to save.
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist =
                    Audio280361_PlaylistManager
                        .getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateModeIcons();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Progress hides even when no playlist was delivered.
                hideRefreshAction();
            } else if (!"com.galtenia.rotilaousku.anak.terbaru.Audio280361.PlaylistManager.broadcast.PLAYLIST_SAVED"
                          .equals(action)
                    && "com.galtenia.rotilaousku.anak.terbaru.Audio280361.PlaylistManager.broadcast.ERROR"
                          .equals(action)) {
                // PlaylistStatus.valueOf throws for a status string that is not one of its names.
                String statusCode =
                    intent.getStringExtra("com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    PlaylistStatus status =
                           PlaylistStatus.valueOf(statusCode);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.galtenia.rotilaousku.anak.terbaru.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.galtenia.rotilaousku.anak.terbaru.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Every player broadcast is ignored unless the player holds this screen's playlist.
     * STATE_CHANGED updates title, buttons, blinking and progress and then redraws all rows;
     * POSITION_CHANGED moves the bar and label; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR
     * shows its message in the title label.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingCurrentPlaylist()) {
                if ("com.galtenia.rotilaousku.anak.terbaru.broadcast.STATE_CHANGED".equals(action)) {

                    String stateString =
                        intent.getStringExtra("com.galtenia.rotilaousku.anak.terbaru.extra.STATE");

                    intent.getIntExtra("com.galtenia.rotilaousku.anak.terbaru.extra.PLAYER_TYPE", 0);

                    // valueOf throws when the STATE extra is missing or not a PlaybackState name.
                    AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateString);
                    switch(state) {
                        // Preparing shows pause, stops blinking and zeroes the progress for the
                        // coming track.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updateControlButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                        }
                        break;

                        // Stopped resets progress, shows play and blanks the title unless it shows
                        // the no_track placeholder.
                        case Stopped: {
                            resetProgress();
                            updateControlButtons(false);
                            stopBlinking();

                            String title = statusText;
                            if (title != null) {
                                if (!title.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }
                        }
                        break;

                        // Playing rebinds the seek bar, which restarts position polling.
                        case Playing: {
                            bindSeekBar();
                            updateControlButtons(true);
                            stopBlinking();
                        }
                        break;

                        case Paused: {
                            updateControlButtons(false);
                            startBlinking();
                        }
                        break;

                        default: {
                        }
                        break;
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.galtenia.rotilaousku.anak.terbaru.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra(
                            "com.galtenia.rotilaousku.anak.terbaru.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.galtenia.rotilaousku.anak.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED"
                        .equals(action)) {
                    String text = intent.getStringExtra(
                        "com.galtenia.rotilaousku.anak.terbaru.extra.NOW_PLAYING_TEXT");
                    // Empty text shows the no_track placeholder. Non-empty text arriving while the
                    // player is stopped becomes an empty title unless the label currently shows
                    // the placeholder: stopped after "Song" gives an empty title, stopped after
                    // no_track gives the new text.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            if (audioService.getState() ==
                                AudioService.PlaybackState.Stopped) {
                                String oldTitle = statusText;
                                if (oldTitle != null) {
                                    if (!oldTitle.equals(getString(R.string.no_track))) {
                                        text = "";
                                    }
                                }
                            }
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.galtenia.rotilaousku.anak.terbaru.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra(
                        "com.galtenia.rotilaousku.anak.terbaru.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
