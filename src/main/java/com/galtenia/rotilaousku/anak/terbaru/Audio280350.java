/*
 * Shows a list of audio tracks with playback controls and runs playback through a bound
 * AudioService, with downloads handled by a bound AudioCacheService. The list is built at once
 * from resource arrays, or, when it is expandable, by the Audio280350_PlaylistManager service;
 * that service loads a cached JSON file or expands the list and answers by broadcast, and
 * PlaylistManagerReceiver then installs the new Playlist and syncs it with the player. Player
 * changes reach the screen through AudioServiceReceiver broadcasts and a once-a-second position
 * poll, which update the seek bar, time texts, title and play/pause buttons. The per-track context
 * menu can set a sound through a chain of permission checks, share a track, download it, or show
 * track info in two managed dialogs. onStart binds the services and registers the receivers, and
 * onStop saves the list and releases them, so state built between those two calls does not outlive
 * a stop.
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
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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

/**
 * Listens to its own control buttons and to the adapter's item clicks and context menus, so
 * refreshList builds the adapter with this activity in each of those roles.
 */
public class Audio280350 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ItemContextMenuListener
{
    // create an action bar button
    private MenuItem refreshMenuItem;

    // Pending start of refresh animation.
    private boolean startProgressPending;
    /**
     * Whether the options menu keeps its refresh item. It is set when the playlist is expandable
     * and is saved across recreation, so the menu stays the same after a rotation.
     */
    private boolean needRefreshAction;

    // Need to expand playlist behavior.
    private boolean playlistExpandable;

    // Play the first track once the playlist is ready.
    private boolean refreshPending;

    /**
     * One instance shared by every activity of this class; only isParentReachable uses it.
     */
    private static ThemeHelper helper = new ThemeHelper();
    protected RecyclerView recyclerView;
    /**
     * Created in onCreate. saveListPosition reads the first fully visible row from it, and
     * refreshList scrolls it back to that row.
     */
    protected LinearLayoutManager layoutManager;
    private boolean retainingInstance;

    // Playlist to be loaded after data fetch.
    private Playlist playlist;

    /**
     * Resource id of the app label. The share actions use it for the fallback text when no track
     * can be described.
     */
    int appLabelRes = -1;

    /**
     * The last swatch color other than -1 from onToolbarSwatchReady, painted behind the control
     * strip.
     */
    private int toolbarColor;

    /**
     * Starting tint for the active controls. applyToolbarTheme, called at the end of onCreate,
     * replaces it with a theme color or the swatch text color.
     */
    private int iconColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators while their mode is off. applyToolbarTheme gives
     * it the theme's secondary color, or the same value as iconColor when the toolbar has no
     * theme.
     */
    private int inactiveIconColor = -536870913;
    /**
     * The blinker toggles this on every tick. The time view is shown when the value was true
     * before the flip, so it alternates shown, hidden, shown.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so the runnables posted to it
     * run on the UI thread, where dialogs and views may be changed.
     */
    private final Handler handler = new Handler();

    // Toggles the current time while playback is paused
    private BlinkRunnable blinker = new BlinkRunnable(new Runnable()
    {
        @Override
        public void run()
        {
            // The time view is found lazily by setCurrentTimeText, so a tick that comes before any
            // time text has been set does nothing.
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
     * Views are cached lazily by their setters. onStop and playTrackAt set titleView, and onStop
     * sets seekBar, back to null so the next use looks them up again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private SeekBar seekBar;

    // Whether the audio service is bound
    private boolean serviceBound = false;
    /**
     * Set before bindService and cleared in onStop. With serviceBound it keeps onStart and
     * playTrackAt from binding twice, and it lets onStop unbind a connection that has not called
     * back yet.
     */
    private boolean serviceBinding = false;
    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy, so after a
     * disconnect it can still point at the old service object.
     */
    private AudioService audioService;

    /**
     * Switches for the context menu actions. onCreateItemContextMenu checks them when it adds
     * items, and onContextItemSelected checks them again when an item is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    // Specify whether the share action is visible in the menu
    private boolean shareActionVisible = true;

    // Tracks the receiver for service notifications
    private AudioServiceReceiver audioReceiver;
    // Tracks the receiver for ringtone manager notifications
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Receives the results of playlist loads and expansions. It is registered in onStart and set
     * back to null in onStop so the next start registers a new one.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Polls the service position once a second. It posts itself again only while isPlaying is
     * true, so after a pause or stop the chain ends until updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Without a service nothing is read and nothing is posted again, so the poll stops.
            if (audioService != null) {

                // Send message to refresh progress bar
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    // The service reports -1 when it has no position. In that case the text shows
                    // 0:00 instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Posting on the seek bar ties the next tick to that view, which onStop
                        // drops, and updateSeekBar posts again when playback is running.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // Updates current position display
    private void setCurrentTimeText(String s)
    {
        // The view may not exist yet, for example before the control stub is inflated, so every
        // write checks again.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    /**
     * Records the text in statusText before it looks up the view. The text therefore survives in
     * saved state even if the view is missing, and the Stopped and now-playing branches compare
     * against it.
     */
    private void setTrackTitleText(String s)
    {
        statusText = s;

        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(s);
        }
    }

    private void setTotalTimeText(String s)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    /**
     * Called once binding completes. It takes the service object, draws the seek bar, and
     * reconciles this activity's playlist with whatever the service is already playing.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast expects the binder to be the service's own ServiceBinder object, whose
            // reference points at the running service.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Runs after audioService is set, because updateSeekBar disables the bar when the
            // service is null.
            updateSeekBar();

            // If the service is paused, the current time should be blinking
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Nothing is reconciled until this activity has a playlist. An expandable list may
            // still be loading, and PlaylistManagerReceiver reconciles it when it arrives.
            if (playlist != null && audioService != null) {

                Playlist servicePlaylist = audioService.getPlaylist();

                // Get the playlist we're currently playing
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service plays the same list, this activity adopts the service's
                    // instance, so the current index and playback state follow the player. When a
                    // different non-empty list is playing, both are left alone.
                    boolean markerSame = playlist.isSamePlaylist(servicePlaylist);
                    if (markerSame) {
                        // Should make our playlist the same as the service
                        playlist = servicePlaylist;

                        // Start index 0 and autoplay off keep the service from starting a track on
                        // its own; playback begins only through an explicit play intent.
                        audioService.startIndex = 0;
                        audioService.setAutoplay(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // No other playlist, so use ours
                    audioService.setPlaylist(playlist);

                    // An empty or missing service list is replaced by this one, with the same
                    // start index and autoplay settings as the shared-list case.
                    audioService.startIndex = 0;
                    audioService.setAutoplay(false);
                }

                // A play request that was waiting for the list starts the first track here, and
                // clearing the flag makes sure it fires only once.
                if (refreshPending) {
                    // Loaded and not already played, so play now
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // Update shuffle and repeat icons
            updateShuffleIcon(getShuffleMode());
            // The icons are redrawn from the stored modes, which getShuffleMode and getRepeatMode
            // read from preferences before any service value.
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps the last reference until onDestroy.
            serviceBound = false;
        }
    };

    // Updates the state of the shuffle icon
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        // Looked up on every call rather than cached, so it keeps working when the control stub is
        // missing and the view is absent.
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffle != null) {

            // Set colors for current mode
            switch (mode) {
                // Sequential mode restores the plain drawable and dims it with the inactive tint.
                // SHUFFLE keeps whatever drawable is set and tints it with the active color.
                case SEQUENTIAL:
                {
                    Resources res = getResources();

                    Drawable normal = res.getDrawable(R.drawable.ic_shuffle_black_24dp);

                    shuffle.setImageDrawable(normal);
                    shuffle.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                } break;

                case SHUFFLE:
                {
                    shuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                } break;
                // Any other mode gets the same look as SEQUENTIAL.
                default:
                {
                    Resources res = getResources();

                    Drawable normal = res.getDrawable(R.drawable.ic_shuffle_black_24dp);

                    shuffle.setImageDrawable(normal);
                    shuffle.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                } break;
            }
        }
    }

    // Changes shuffle mode
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
    {
        // Sets the mode on this activity's list first. A new permutation is drawn only when
        // switching to SHUFFLE; sequential order needs none.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Generate order permutation
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service may hold its own Playlist object, so it gets the mode as well; otherwise the
        // player would keep the old order.
        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // Generate order permutation
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                // The service list is reshuffled only when it lacks this list's order, or when
                // this activity has no list to compare against.
                servicePlaylist.shuffle();
            }
        }

        // Update the button
        updateShuffleIcon(mode);

        // Remember as default
        SharedPreferences sp = getSharedPreferences("com.galtenia.rotilaousku.anak.terbaru.AudioActivity",
                Context.MODE_PRIVATE);

        // The mode goes to the shared preferences file under PLAYLIST_MODE. getShuffleMode reads
        // it back ahead of any playlist or service value, so it holds across restarts.
        if (sp != null) {
            SharedPreferences.Editor spEditor = sp.edit();

            if (spEditor != null) {
                spEditor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously on this thread and returns whether it succeeded;
                // that result is not checked.
                spEditor.commit();
            }
        }

        // Menu selections pass null and get no toast. The indicator button passes text so a tap is
        // confirmed on screen.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    // Updates the state of the repeat icon
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        // Found on every call, like the shuffle indicator.
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeat != null) {

            // Set colors for current mode
            switch (mode) {
                // OFF shows the plain repeat drawable with the inactive tint.
                case OFF:
                {
                    Resources res = getResources();

                    Drawable normal = res.getDrawable(R.drawable.ic_repeat_black_24dp);

                    repeat.setImageDrawable(normal);
                    repeat.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                } break;

                // ONE_TRACK swaps in the repeat-one drawable with the active tint, so it can be
                // told apart from ALL_TRACKS.
                case ONE_TRACK:
                {
                    Resources res = getResources();

                    Drawable single = res.getDrawable(R.drawable.ic_repeat_one_black_24dp);

                    repeat.setImageDrawable(single);
                    repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                } break;
                // The last setColorFilter call is the one that takes effect, so ALL_TRACKS ends up
                // with the plain drawable in the active iconColor tint.
                case ALL_TRACKS:
                {
                    Resources res = getResources();

                    Drawable normal = res.getDrawable(R.drawable.ic_repeat_black_24dp);

                    repeat.setImageDrawable(normal);
                    repeat.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                } break;
                default:
                {
                    Resources res = getResources();

                    Drawable normal = res.getDrawable(R.drawable.ic_repeat_black_24dp);

                    repeat.setImageDrawable(normal);
                    repeat.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                } break;
            }
        }
    }

    // Changes repeat mode
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        // The service gets the mode first so the running track follows it, then the local list,
        // the icon and the stored preference under REPEAT_MODE.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Update the button
        updateRepeatIcon(mode);

        // Remember as default
        SharedPreferences sp = getSharedPreferences("com.galtenia.rotilaousku.anak.terbaru.AudioActivity",
                Context.MODE_PRIVATE);

        if (sp != null) {
            SharedPreferences.Editor spEditor = sp.edit();

            if (spEditor != null) {
                spEditor.putString("REPEAT_MODE", mode.name());
                spEditor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Compared with a live stream's uri by isNotLastBadUrl, and saved and restored with the instance
     * state.
     */
    volatile String lastBadUrl;

    // Shows the track info dialog with the given result
    void showTrackInfo(final AudioItem item, final LoadResult result)
    {
        // May be called from a task callback. Clearing trackInfoTask and pendingTrackItem marks
        // the load as finished, so saved state no longer restarts it and cancelling the progress
        // dialog has nothing to undo.
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            // The dialog changes are posted because managed dialogs are handled on the UI thread,
            // and posting lets the calling callback return first.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // removeDialog discards the managed progress dialog, so the next showDialog
                    // builds a new one and onPrepareDialog starts a new load.
                    removeDialog(DIALOG_GETTING_INFO);
                    setTrackInfo(item, result);
                    // New info opens at its top. showingTrackInfo must be true before showDialog,
                    // because onPrepareDialog fills the rows only while it is set.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNotLastBadUrl(item.uri);
                }
            });
        }
    }

    // The steps of showing track info that the TrackInfoReadyCallback and
    // TrackInfoFallbackRunnable helpers take one by one
    static void clearTrackInfoTask(Audio280350 activity)
    {
        // Lets helper classes in this package undo the same state that showTrackInfo clears, when
        // they finish a load on the activity's behalf.
        activity.trackInfoTask = null;
    }

    static void resetTrackInfoScroll(Audio280350 activity)
    {
        // Zero makes the next info dialog open at the top of its scroll view.
        activity.trackInfoScrollY = 0;
    }

    static void clearPendingTrackItem(Audio280350 activity)
    {
        // Once this is null, onSaveInstanceState stops storing the item, so a recreated activity
        // does not start the load again.
        activity.pendingTrackItem = null;
    }

    // Fills the track info texts from the item and the stream metadata
    private void setTrackInfo(AudioItem item, LoadResult result)
    {
        // The test uses reference comparison, so only a result that is the same object as the one
        // empty() returns skips the status block.
        if (result != null && result != LoadResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");

            // With a stream title, the dialog title becomes the item title, a blank line, then the
            // stream title. For example, "Radio" and "Song" give "Radio", an empty line, and
            // "Song".
            if (result.getStreamTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getStreamTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // Builds the stream status text: online when streamStatus is non-zero and offline
            // otherwise, then current and unique listeners, peak, maximum and bitrate, each on its
            // own line separated by the platform line separator.
            trackInfoShoutcast = new StringBuilder()
                    .append(result.streamStatus != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate)))
                    .toString();
        } else {
            // Without usable metadata, only the item's own title and description are shown, and
            // the empty status text hides that row.
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year are always blanked here, so onPrepareDialog hides those three
        // rows for every item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void showConfirmDialog(String msg,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons report to clickListener, which tells them apart by the which argument. A
        // back press or a touch outside the dialog goes to cancelListener instead.
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);

        builder.setMessage(msg)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener);

        // Show a dialog
        builder.create().show();
    }

    private void updatePlayButtons(boolean playing)
    {
        // Pause shows only while playing and while the service plays this activity's list. For
        // example, playing=true with another list playing still shows the play button.
        boolean show = playing && isPlayingPlaylist();

        if (playButton == null) {
            // Looked up lazily, like the text views, so this works before or after onCreate has
            // cached the buttons.
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Pending actions after an external activity returns
    private int pendingRequestCode = -1;
    /**
     * -1 in both fields means nothing is pending. The permission paths reset both on every exit,
     * so a stale index is never replayed.
     */
    private int pendingTrackIndex = -1;

    /**
     * True for a non-null uri that differs from lastBadUrl. A null uri counts as bad, and while
     * lastBadUrl is null every non-null uri passes.
     */
    private boolean isNotLastBadUrl(String uri)
    {
        return (uri != null && !uri.equals(lastBadUrl));
    }

    // Scroll location restored when showing track info.
    int trackInfoScrollY;

    // Text for last retrieved track information.
    String trackInfoTitle;
    /**
     * All of these fields are saved and restored with the instance state, so the info dialog shows
     * the same text after a rotation.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Inflated when the managed info dialog is created. onPrepareDialog fills its rows, and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    // Item whose track info is being loaded
    AudioItem pendingTrackItem;

    /**
     * The controls come from a ViewStub, so they must be inflated before any button lookup;
     * findViewById returns null for them until then.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio280350_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated root's own id instead of giving it the stub's id.
            stub.setInflatedId(View.NO_ID);

            View inflatedView = stub.inflate();

            if (inflatedView == null) {
                // Try to hide it
                stub.setVisibility(View.GONE);
            }
        }

        // Each listener is attached only when its view exists, so a layout without some controls
        // still works.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prev = (ImageButton)findViewById(R.id.prev);

        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton)findViewById(R.id.next);

        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);

        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // A fixed size lets RecyclerView skip measuring itself again each time the adapter's
        // contents change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        // The layout manager has to be attached before refreshList sets an adapter and scrolls to
        // the saved row.
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the label as not yet read, so it is fetched only once per instance.
        if (appLabelRes == -1) {
            appLabelRes = AppUtils.getAppLabelRes(this);
        }

        // True when a track info load was running before recreation. The cached playlist is then
        // loaded with no age limit, so the list stays the same.
        boolean needToExpand = false;

        // Restore saved state
        if (savedInstanceState != null) {
            // These keys must match the ones written in onSaveInstanceState; a missing key gives
            // false, null or the default passed in.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key is written under the same odd name in onSaveInstanceState, so the two must
            // change together.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                needToExpand = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");

            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The title is restored right away so the control strip is not blank while the service
            // binds.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            // Restoring these keeps the refresh item and its spinner consistent with a load that
            // is still running in the manager.
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Default to no refresh
        refreshPending = false;

        // Try to load the playlist in the background
        if (!Audio280350_PlaylistManager.isLoadingOrExpanding(this)) {
            // A new load starts only when the manager is idle. After a rotation during a load, the
            // result arrives through the receiver registered in onStart.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio280350_track_types, R.array.Audio280350_track_files);

            if (playlistExpandable) {
                // The age limit passed below is 24*60*60*1000 = 86,400,000 ms. If the manager
                // answers PLAYLIST_NOT_LOADED, the receiver expands the list instead.
                needRefreshAction = true;
                // Load the previous playlist and continue. If we're returning from track info, we
                // don't care if it's old, otherwise we want a recent playlist expanded.
                loadPlaylist(!showingTrackInfo && !needToExpand ? 24 * 60 * 60 * 1000 : 0);
            } else {
                // A list that cannot be expanded is built synchronously from the resource arrays
                // and shown at once, with no manager involved.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // This key must match the one in expandPlaylist, because isSamePlaylist and the
                // stored list are tied to the same playlist.
                expander.key = "Audio280350/playlist_765826_688754_280350";
                Playlist.PlaylistExpander updatedExpander = expander.fromResources(this, R.array.Audio280350_track_files, R.array.Audio280350_track_titles,
                        R.array.Audio280350_track_descriptions, R.array.Audio280350_track_types);
                updatedExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                // The modes come from the stored preferences, so a new list starts with the user's
                // last shuffle and repeat choice.
                updatedExpander.shuffleMode = getShuffleMode();
                updatedExpander.repeatMode = getRepeatMode();
                updatedExpander.ownerClassName = getClass().getName();
                playlist = updatedExpander.build();
                refreshList();
            }
        } else {
            // With no saved state these flags were never set, so they are computed. After
            // recreation, the restored values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio280350_track_types, R.array.Audio280350_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The spinner is requested again for a running expansion; startRefreshAnimation waits
            // until the menu exists.
            if (Audio280350_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Allow menu control for volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show ads if appropriate
        AdManager.loadBanner(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));

        // Get display rotation
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The rotation is stored once per creation in displayRotation.
        Display display = windowManager.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no swatch color yet, so the icon tints come from the toolbar theme.
        // onToolbarSwatchReady calls this again with the swatch text color.
        applyToolbarTheme(-1);
    }

    /**
     * The layout must contain the music_controls stub and the recycler, because onCreate looks
     * both up right after.
     */
    @Override
    protected void setContentView()
    {
        // Inflate our UI from its XML layout description.
        setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        // Items are removed after inflation rather than hidden, so onPrepareOptionsMenu and
        // onOptionsItemSelected never see absent ones.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show or hide the share action
        if (shareActionVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable lists. Keeping its reference lets
        // startRefreshAnimation and stopRefreshAnimation swap its action view.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Start the refresh animation requested before the menu existed
            if (startProgressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            // Clearing the reference makes later animation requests wait in startProgressPending
            // instead of touching a removed item.
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The shuffle items leave handled false, so those selections also reach the base class.
        // The repeat items count as handled only when a list exists.
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
            {
                // This item only ever shows a toast; it never scrolls to a track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            } break;

            case R.id.refresh:
            {
                // The list position is saved before the expansion, so refreshList can scroll back
                // to it when the new list arrives.
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
            } break;

            case R.id.share:
            {
                // Share text rules: with no service track, the local current item is described if
                // one is selected; otherwise "listening to" the player's text, then a space and
                // the uri when it can be shared, falling back to the app name.
                String fancyText = "";

                if (audioService == null || !audioService.hasTrack()) {
                    if (playlist != null) {
                        // getCurrentIndex returns -1 when no track is selected, and then nothing
                        // is described.
                        if (playlist.getCurrentIndex() != -1) {
                            fancyText = describeTrack(playlist.getCurrentItem());
                        }
                    }
                } else {
                    String mainText = audioService.getNowPlayingText();

                    // Empty text and the no-track text are skipped. For example, the text "Song A"
                    // with a shareable uri gives listening_to formatted with "Song A", followed by
                    // a space and the uri.
                    if (mainText != null && mainText.length() > 0
                            && !mainText.equals(getString(R.string.no_track))) {
                        fancyText = getString(R.string.listening_to, mainText);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null) {
                        if (currentItem.hasShareableUri()) {
                            if (fancyText.length() > 0) {
                                fancyText += " ";
                            }

                            fancyText += currentItem.uri;
                        }
                    }
                }

                // Even with no track at all, the share sheet gets a sentence built from the app
                // name.
                if (fancyText.length() == 0) {
                    fancyText = getString(R.string.listening_to, AppUtils.getAppName(this,
                            appLabelRes));
                }

                // Offer to share the current text with someone else
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, fancyText);

                startActivity(shareIntent);

                handled = true;
            } break;

            case R.id.stop:
            {
                if (audioService != null) {
                    // Stop goes through startService with the service's own stop action and class
                    // rather than through a direct method call.
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;
            } break;

            // setShuffleMode also stores the mode, so onPrepareOptionsMenu checks the right item
            // the next time the menu opens.
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            } break;

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            } break;

            case R.id.repeat_mode_off:
            {
                // Without a list these selections are ignored here and passed to the base class as
                // unhandled.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
            } break;
            case R.id.repeat_mode_single:
            {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            } break;
            case R.id.repeat_mode_all:
            {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            } break;
        }

        // Anything this activity does not handle, including the home button, goes to the base
        // class.
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Managed dialogs are created once per id and reused, while onPrepareDialog fills them
        // each time they are shown.
        Dialog dialog;

        switch (id) {
        default:
            dialog = super.onCreateDialog(id);
            break;

        case DIALOG_TRACK_INFO:
            LayoutInflater trackInfoInflater = LayoutInflater.from(this);
            // Inflated with no parent because the AlertDialog becomes its container.
            trackInfoView = trackInfoInflater.inflate(R.layout.audio_track_info, null);

            // OK and cancel both clear the flag, so onSaveInstanceState stores false and the info
            // is not refilled after recreation.
            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    // Mark message as shown
                    showingTrackInfo = false;
                }
            };

            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // Mark message as shown
                    showingTrackInfo = false;
                }
            };

            dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, clickListener).setOnCancelListener(cancelListener).create();
            break;

        // The progress dialog is indeterminate and can be cancelled while the load runs in the
        // background.
        case DIALOG_GETTING_INFO:
        {
            // Keep it loading in the background, with a chance to cancel
            ProgressDialog progress = new ProgressDialog(this);

            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // Cancelling aborts the running task, drops the pending item and removes the
                    // dialog so it is built fresh next time. If the task already finished, the
                    // field is null and nothing is undone.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;

                        // Back out
                        pendingTrackItem = null;
                        removeDialog(DIALOG_GETTING_INFO);
                    }
                }
            });

            dialog = progress;
        } break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs before every showing of a managed dialog, including the ones the platform shows
        // again after recreation.
        super.onPrepareDialog(id, dialog);

        switch (id) {
        default:
            break;

        case DIALOG_TRACK_INFO:
            // Rows are filled only while showingTrackInfo is set. Each optional row has a heading,
            // a divider line and a text, shown together only when the text is non-empty.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {
                    // A missing or empty title falls back to the track_has_no_title string instead
                    // of hiding the row.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeadingView;
                View artistLineView;

                artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                artistLineView = trackInfoView.findViewById(R.id.artist_line);

                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // The heading, line and text are toggled together, so no heading is left above a
                // missing value.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }

                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView;
                View albumLineView;

                albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                albumLineView = trackInfoView.findViewById(R.id.album_line);

                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                // Album follows the same show-or-hide rule as artist.
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }

                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView;
                View yearLineView;

                yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                yearLineView = trackInfoView.findViewById(R.id.year_line);

                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                // Year follows the same rule. setTrackInfo always blanks it, so this row stays
                // hidden unless other code fills trackInfoYear.
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }

                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView;
                View shoutcastLineView;

                shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);

                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                // The stream status block shows only when setTrackInfo built one from stream
                // metadata.
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }

                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView;
                View descriptionLineView;

                descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                descriptionLineView = trackInfoView.findViewById(R.id.description_line);

                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                // The description is the only row that restores the scroll, because it is the part
                // that can overflow the dialog.
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog has laid out the new
                            // text; scrolling earlier would be clamped to the old height.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }

                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
            break;

        // Picks the loader for the pending item. A live stream whose uri differs from lastBadUrl
        // is fetched with MetadataTask, and one equal to lastBadUrl gets the empty result. An
        // asset is opened with AssetInfoTask. Anything else is read with FileTrackInfoTask. Each
        // path ends in the track info dialog.
        case DIALOG_GETTING_INFO:
        {
            // Read once into a final local, so the callbacks below keep this item even after the
            // field is cleared.
            final AudioItem pending = pendingTrackItem;

            if (pending != null) {
                // Live streams get stream metadata; everything else gets tag data read from an
                // asset or a file.
                if (pending.type.isLiveStream()) {
                    if (isNotLastBadUrl(pending.uri)) {
                        pendingTrackItem = pending;

                        // Shows the stream metadata once it is fetched
                        MetadataTask.Listener callback = new MetadataTask.Listener()
                        {
                            @Override
                            public void onMetadataLoaded(LoadResult result)
                            {
                                showTrackInfo(pending, result);
                            }
                        };

                        // The helper shows it too, and also records a status page that failed
                        MetadataTask metadataTask = new MetadataTask(new Audio280350_MetadataFetchCallback(this, pending));
                        // Stored so that cancelling the progress dialog, or onDestroy, can cancel
                        // the running task.
                        trackInfoTask = metadataTask;

                        // The task is given the stream uri as its only parameter.
                        metadataTask.execute(new String[]{pending.uri});
                    } else {
                        // A stream equal to lastBadUrl is not fetched again, and the dialog opens
                        // at once with only the item's own title and description.
                        showTrackInfo(pending, LoadResult.empty());
                    }
                } else {
                    pendingTrackItem = pending;

                    // Shows the track tags once they are read
                    MetadataTask.Listener callback = new MetadataTask.Listener()
                    {
                        @Override
                        public void onMetadataLoaded(LoadResult result)
                        {
                            showTrackInfo(pending, result);
                        }
                    };

                    // The helper shows them too, and also fills in the tags
                    TrackInfoCallback tagCallback = new Audio280350_TrackInfoReadyCallback(this, pending);

                    if (pending.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(tagCallback);
                        trackInfoTask = assetTask;

                        try {
                            String assetName = pending.uri;
                            // Asset paths are relative to the playlist folder when it is set. For
                            // example, folder "audio" and uri "a.mp3" open "audio/a.mp3". A list
                            // still reloading after a rotation gives no folder.
                            String assetFolder = playlist != null ? playlist.folder : null;

                            if (assetFolder != null && !"".equals(assetFolder)) {
                                assetName = assetFolder + "/" + assetName;
                            }

                            // openFd works only for assets stored uncompressed in the package. A
                            // compressed or missing asset throws an IOException, handled below.
                            AssetFileDescriptor assetFd = getAssets().openFd(assetName);

                            assetTask.execute(new AssetFileDescriptor[]{assetFd});
                        } catch (IOException ex) {
                            // On failure the task never runs, so state is cleared here and the
                            // dialog still opens with the item's title and description.
                            ex.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        showTrackInfo(pending, LoadResult.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Tracks that are neither live streams nor assets are read as files from
                        // their uri.
                        FileTrackInfoTask fileTask = new FileTrackInfoTask(tagCallback);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{pending.uri});
                    }
                }
            } else {
                // With no item, the dialog is simply removed. This happens when the platform shows
                // the managed dialog again after recreation but no item was saved.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            // Just back out
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    });
                }
            }
        } break;
        }
    }

    /**
     * Ids for showDialog and removeDialog. onCreateDialog and onPrepareDialog switch on them, so
     * the two must stay distinct.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_INFO = 3;

    /**
     * Saved and restored with the instance state. True from showTrackInfo until OK or cancel
     * closes the info dialog.
     */
    boolean showingTrackInfo;
    /**
     * -1 until onCreate reads the display rotation.
     */
    private int displayRotation = -1;

    // Saves scroll position and other transient state
    private void saveListPosition()
    {
        // Saved in the activity's own preferences from getPreferences, which are separate from the
        // mode file, and refreshList reads listIndex back.
        if (layoutManager != null) {
            // Find the first visible view
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION comes back when no row is fully visible, for example a row taller than
            // the screen, and the index falls back to 0.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            // Find our preferences
            SharedPreferences sp = getPreferences(MODE_PRIVATE);

            // Save the list position
            if (sp != null) {
                SharedPreferences.Editor spEditor = sp.edit();

                if (spEditor != null) {
                    // Store the current list index
                    spEditor.putInt("listIndex", index);

                    // Remember where we are and what we're doing
                    if (playlist != null) {
                        // The playback state name and current index are stored with the position,
                        // but only when a list exists.
                        spEditor.putString("playerState", playlist.playbackState.name());
                        spEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    spEditor.commit();
                }
            }
        }
    }

    @Override
    protected void onPause()
    {
        // The position is saved on every pause, so a later refreshList in a new instance can
        // scroll back to it.
        super.onPause();

        // Remember where the list is
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    private void applyToolbarTheme(int color)
    {
        // -1 means no swatch color. The theme's primary color is used when the toolbar has a
        // theme; otherwise iconColor keeps its value. Any other value is used directly.
        if (color == -1) {
            int themeResourceId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);

            if (themeResourceId != 0) {
                // Check current theme for best alternative
                iconColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResourceId));
            }
        } else {
            // Use an icon color to match the swatch
            iconColor = color;
        }

        // Without a toolbar theme, the inactive tint equals the active one, so the off indicators
        // look the same as the on ones.
        inactiveIconColor = iconColor;

        int themeResourceId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);

        if (themeResourceId != 0) {
            // Check current theme for best alternative
            inactiveIconColor =
                    ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResourceId), iconColor);
        }

        // These locals shadow the cached fields of the same name, and the cached fields are not
        // changed here.
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(iconColor);
        }

        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(iconColor);
        }

        ImageView previousView = (ImageView)findViewById(R.id.prev);
        if (previousView != null) {
            previousView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        // The indicators start with the inactive tint, and updateShuffleIcon and updateRepeatIcon
        // tint them again when a mode is on.
        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(iconColor);
        }
    }
    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        // -1 means the swatch has no color, and the control background is then left as it is.
        if (color != -1) {
            // Remember for resume operations
            toolbarColor = color;

            // Use the color of the fancy background for the area behind the controls
            LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);

            // Found by the stub's id. Because the stub is inflated with NO_ID, this finds
            // something only if the inflated root carries that same id.
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }

        // The text color is applied even when the background color is -1, and a text color of -1
        // falls back to the theme colors.
        applyToolbarTheme(textColor);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        // Reported to the base class as the screen type for analytics.
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio280350_activity_title);
    }

    private static String getEventName()
    {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    // Returns the text for the given sound type
    private String getSoundTypeName(int type)
    {
        String typeName;

        // Callers pass one of three RingtoneManager types. Any other value throws, so the request
        // codes must map only to these three.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    }

    /**
     * The last text given to setTrackTitleText. It is saved across recreation and compared with
     * the no-track string when playback stops.
     */
    private String statusText;

    private void setItemAsSound(int trackIndex, int type)
    {
        // Checks run in order: external storage mounted, a list present, a valid index, not a live
        // stream, and for ringtones a phone radio. Only then is the job handed to
        // SetRingtoneService.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    // A live stream has no file that could be installed as a sound, so it is
                    // refused with a message that names the sound type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() &&
                            type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The item, the list's asset folder and the type travel as extras. The
                        // service reports back with RINGTONE_SET or ERROR to SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        // Save the pending item
                        intent.putExtra("com.galtenia.rotilaousku.anak.terbaru.SetRingtoneService.AUDIO_ITEM", item);

                        // Save the pending folder
                        intent.putExtra("com.galtenia.rotilaousku.anak.terbaru.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);

                        // Save the pending action
                        intent.putExtra("com.galtenia.rotilaousku.anak.terbaru.SetRingtoneService.RINGTONE_TYPE",
                                type);

                        // Send the Intent to the service
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void requestStorageAccess(int requestCode, int trackIndex)
    {
        // The code and index are stored first, so the permission callback or the rationale dialog
        // can finish the action later.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        int permissionCheck = ContextCompat.
                checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the user denied before, a rationale dialog explains the request, and the
            // request itself is made only after OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            // Uses the stored pendingRequestCode, because the dialog outlives this
                            // call.
                            case DialogInterface.BUTTON_POSITIVE:
                                // Finish the command
                                ActivityCompat.
                                        requestPermissions(Audio280350.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                            break;

                            // Declining, or any other button, drops the pending action so it
                            // cannot run later.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // Ask for permission and wait for callback
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Try the current action again
            switch (requestCode) {
                case 1:
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Before Android M (API 23), writing system settings needs no runtime grant, so the result is
     * true. From M on, the special canWrite grant is checked.
     */
    private boolean canWriteSettings()
    {
        // Need permission to access MediaStore, too
        boolean hasPermission = true;

        // System settings are special in M
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Check if we have write permission
            hasPermission = Settings.System.canWrite(this);
        }

        return hasPermission;
    }

    /**
     * Explains first, then opens the system screen for this package. The answer comes to
     * onActivityResult under request code 50, which then goes on to the storage step.
     */
    private void requestWriteSettings(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Finish the command
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package: uri selects this app's own entry on the settings screen.
                        intent.setData(Uri.parse("package:com.galtenia.rotilaousku.anak.terbaru"));
                        // 50 must match the case in onActivityResult, which is the only place that
                        // reads it.
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Defaults to true, so a missing TelephonyManager still allows ringtones. PHONE_TYPE_NONE, as
     * on a Wi-Fi-only tablet, turns it off.
     */
    private boolean hasTelephony()
    {
        // Assume we have telephony if we can't check
        boolean hasTelephony = true;

        // Check for telephony hardware
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }

        return hasTelephony;
    }

    // Attempts to expand the playlist in the background
    private void expandPlaylist()
    {
        // Ask for a background playlist expansion
        Intent intent = new Intent("com.galtenia.rotilaousku.anak.terbaru.Audio280350.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio280350_PlaylistManager.class);

        // Builds an empty playlist carrying the key, the modes and the owner class, and publishes
        // it through the manager's static slot before the service starts.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio280350/playlist_765826_688754_280350";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        // Must happen before startService, because the manager and the receiver both go through
        // this shared slot.
        Audio280350_PlaylistManager.setCurrentPlaylist(expander.build());

        // The service gets the resource array ids rather than the arrays, plus the JSON file name
        // to save into after expanding.
        intent.putExtra("com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio280350_track_files);
        intent.putExtra("com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio280350_track_titles);
        intent.putExtra("com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio280350_track_descriptions);
        intent.putExtra("com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio280350_track_types);

        intent.putExtra("com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.FILENAME",
                "Audio280350_playlist.json");

        // Let service cache the playlist
        intent.putExtra("com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        // Start animating the refresh icon while working
        startRefreshAnimation();
    }

    // Loads a locally cached playlist in the background
    private void loadPlaylist(long maxAgeMillisecs)
    {
        // Ask for a background playlist load
        Intent intent = new Intent("com.galtenia.rotilaousku.anak.terbaru.Audio280350.PlaylistManager.action.LOAD",
                null, this, Audio280350_PlaylistManager.class);

        intent.putExtra("com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.FILENAME",
                "Audio280350_playlist.json");

        // Pass the maximum age (if 0, don't check)
        intent.putExtra("com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);

        // Start the service with the given intent
        startService(intent);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable lists are refreshed here. An expansion finished while stopped triggers
        // expandPlaylist again, and a saved file is reloaded with the one-day limit of 86,400,000
        // ms.
        if (playlistExpandable) {
            AdManager.refresh();

            // See if an expanded playlist is available
            PlaylistStatus status = Audio280350_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    // Checks whether the cached file for the given URI exists on storage
    private boolean isCachedFilePresent(String uri)
    {
        // False without a cache service or for a null or empty uri; otherwise it checks that the
        // file the cache service maps the uri to exists.
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    /* Task to update cache icons */

    final class CacheRefreshTask extends AsyncTask
    {
        /**
         * Set by cacheConnection before execute, because doInBackground reads it right away.
         */
        Audio280350 activity;

        @Override
        protected Object doInBackground(Object... params)
        {
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // Read once per run, so every track in this pass is judged by the same settings.
                boolean useStorageCache = CacheSettings.isCacheEnabled();
                boolean useCacheQueue = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // A current track exists only when the service plays this same list; otherwise
                    // the item from AudioItem.empty() is used as current.
                    boolean playingPlaylist =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // Find out current track if playing
                    AudioItem current = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();

                    // Visit all the tracks in the playlist
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem next = activity.playlist.getItem(i);

                        if (next != null) {
                            // Find out if it is the current track
                            String nextId = next.uri;
                            boolean currentTrack = next.isSameItem(current);

                            // Check if cache file still exists, but only if we have it
                            if (activity.cacheService.contains(nextId)) {
                                CacheItem cacheItem =
                                        activity.cacheService.getItem(nextId);

                                // A record marked as existing is cleared when storage caching is
                                // off or its file is gone. For example, with caching on and the
                                // file deleted, isCachedFilePresent is false and setExists(false)
                                // runs.
                                if (cacheItem.exists
                                        && !(useStorageCache && activity.isCachedFilePresent(nextId))) {
                                    activity.cacheService.setExists(nextId, false);
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // With auto-download on, queued tracks that are cacheable and not
                                // live start downloading. Playing or streaming marks on any track
                                // other than the current one of this list become STOPPED.
                                if (useCacheQueue && state == CacheItem.CacheState.QUEUED) {
                                    if (next.isCacheable() && !next.type.isLiveStream()) {
                                        activity.cacheService.download(next.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingPlaylist || !currentTrack)) {
                                    activity.cacheService.setStatus(nextId, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's mark follows the player: STREAMING or PLAYING
                            // while it plays, and PAUSED while it is paused.
                            if (playingPlaylist && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(nextId, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(nextId, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(nextId, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service there is no current track, so only the stored files are
                    // checked.
                    int count = activity.playlist.size();

                    // Without the service there is no current track, so only check stored files
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem next =
                                activity.playlist.getItem(i);

                        if (next != null) {
                            String nextId = next.uri;

                            if (activity.cacheService.contains(nextId)
                                    && activity.cacheService.getItem(nextId).exists
                                    && !(useStorageCache && activity.isCachedFilePresent(nextId))) {
                                activity.cacheService.setExists(nextId, false);
                                changed = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;

            // Refresh with current state
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    /**
     * Every action is ignored unless the service plays this activity's list, so broadcasts about
     * another list leave these controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (isPlayingPlaylist()) {
                if ("com.galtenia.rotilaousku.anak.terbaru.broadcast.STATE_CHANGED".equals(action)) {
                    // Get new state of service
                    String newState = intent.getStringExtra("com.galtenia.rotilaousku.anak.terbaru.extra.STATE");
                    intent.getIntExtra("com.galtenia.rotilaousku.anak.terbaru.extra.PLAYER_TYPE", 0);

                    // Enum valueOf throws IllegalArgumentException for an unknown name and
                    // NullPointerException for a missing extra.
                    AudioService.PlaybackState pbState = AudioService.PlaybackState.valueOf(newState);

                    switch (pbState) {
                        // Preparing resets the bar and time to zero, shows the pause button and
                        // stops any blink, so a new track starts clean.
                        case Preparing:
                        {
                            if (audioService != null) {
                                String text = audioService.getNowPlayingText();

                                setTrackTitleText(text);
                            }

                            updatePlayButtons(true);

                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                        } break;

                        // updateSeekBar reads the new duration and starts the once-a-second poll
                        // again.
                        case Playing:
                        {
                            updateSeekBar();
                            updatePlayButtons(true);

                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        } break;

                        // Paused shows the play button and blinks the time until playback resumes
                        // or stops.
                        case Paused:
                        {
                            updatePlayButtons(false);

                            // Blink the current time while paused
                            if (blinker != null) {
                                blinker.start();
                            }
                        } break;

                        case Stopped:
                        {
                            // Back to zero position
                            if (seekBar == null) {
                                // The bar may have been dropped in onStop, so it is looked up
                                // again before it is reset.
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayButtons(false);

                            // Make current time visible if stopped playing
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // Clear the track title if it isn't currently set for "No Track"
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitleText("");
                            }
                        } break;

                        default:
                            break;
                    }

                    // Refresh playlist data (cache status)
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.galtenia.rotilaousku.anak.terbaru.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int playbackPosition =
                                intent.getIntExtra("com.galtenia.rotilaousku.anak.terbaru.extra.SEEK_POSITION", 0);
                        // Positions come as an extra on the broadcast, in the same unit the poll
                        // reads from getPosition.
                        seekBar.setProgress(playbackPosition);
                        setCurrentTimeText(TimeFormatter.format(playbackPosition));
                    }
                } else if ("com.galtenia.rotilaousku.anak.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Uses "No Track" once to indicate there are no other
                    // tracks. If this is stopped and we're already showing
                    // that, then blank the text so we don't show misleading
                    // information.
                    String newText = intent.getStringExtra("com.galtenia.rotilaousku.anak.terbaru.extra.NOW_PLAYING_TEXT");
                    // For example, with the player stopped and statusText "Song A", the text "Song
                    // B" shows as blank. If statusText is already the no-track string, "Song B" is
                    // shown.
                    if (newText == null || newText.length() == 0) {
                        newText = getString(R.string.no_track);
                    } else if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped &&
                                statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            // Immediately change to empty string
                            newText = "";
                        }
                    }

                    setTrackTitleText(newText);
                } else if ("com.galtenia.rotilaousku.anak.terbaru.broadcast.TRACK_CHANGED".equals(action)) {
                    // Do nothing for this type
                } else if ("com.galtenia.rotilaousku.anak.terbaru.broadcast.ERROR".equals(action)) {
                    // The error message replaces the title, and it stays until the next state or
                    // text broadcast.
                    String errorText = intent.getStringExtra("com.galtenia.rotilaousku.anak.terbaru.extra.ERROR_MESSAGE");
                    if (errorText != null) {
                        setTrackTitleText(errorText);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.galtenia.rotilaousku.anak.terbaru.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.galtenia.rotilaousku.anak.terbaru.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * For example, title "Song", artist "Ann" and album "Live" give "Song (Ann, Live)", then a
     * space and the uri if it can be shared, all wrapped in listening_to. With no title, only the
     * uri is used.
     */
    private String describeTrack(AudioItem item)
    {
        String fancyDescription = "";

        if (item != null) {
            String nowPlaying = item.title;

            if (nowPlaying != null && nowPlaying.length() > 0) {
                fancyDescription = nowPlaying;

                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;

                boolean hasArtist = (trackArtist != null) && (trackArtist.length() > 0);
                boolean hasAlbum = (trackAlbum != null) && (trackAlbum.length() > 0);
                boolean hasYear = (trackYear != null) && (trackYear.length() > 0);

                // The parentheses appear only if at least one of artist, album or year is present,
                // and commas go only between present parts.
                if (hasArtist || hasAlbum || hasYear) {
                    fancyDescription += " (";

                    if (hasArtist) {
                        fancyDescription += trackArtist;
                        if (hasAlbum) {
                            fancyDescription += ", " + trackAlbum;
                        }
                        if (hasYear) {
                            fancyDescription += ", " + trackYear;
                        }
                    } else if (hasAlbum) {
                        fancyDescription += trackAlbum;
                        if (hasYear) {
                            fancyDescription += ", " + trackYear;
                        }
                    } else if (hasYear) {
                        fancyDescription += trackYear;
                    }

                    fancyDescription += ")";
                }

                if (item.hasShareableUri()) {
                    if (fancyDescription.length() > 0) {
                        fancyDescription += " ";
                    }

                    fancyDescription += item.uri;
                }
            } else {
                String url = item.uri;

                if (url != null && url.length() > 0) {
                    fancyDescription = item.uri;
                }
            }
        }

        // Always formatted, so even a null item gives listening_to wrapped around an empty string.
        fancyDescription = getString(R.string.listening_to, fancyDescription);

        return fancyDescription;
    }

    /**
     * True only when both the service and this list exist and the service's list counts as the
     * same playlist.
     */
    private boolean isPlayingPlaylist()
    {
        boolean isPlaying;

        if (audioService != null && playlist != null) {
            isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
        } else {
            isPlaying = false;
        }

        return isPlaying;
    }

    private void startRefreshAnimation()
    {
        // Before the menu exists, the request is kept in startProgressPending, which
        // onCreateOptionsMenu replays and onSaveInstanceState keeps.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);

            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    private void stopRefreshAnimation()
    {
        // Clearing the action view brings back the plain refresh icon; the pending flag is cleared
        // either way.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        startProgressPending = false;
    }

    @Override
    public void onItemClick(int track)
    {
        // Negative positions, as the adapter may send for no row, are ignored.
        if (track >= 0) {
            playTrackAt(track);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Sets this list's current index, takes the item at that position from the adapter, hands the
     * whole list to the service and sends a play intent with the index. Without a service or an
     * item nothing is played.
     */
    private void playTrackAt(int index)
    {
        AudioItem item = null;

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter ourAdapter = (AudioListAdapter) recyclerView.getAdapter();

        if (ourAdapter != null) {
            item = ourAdapter.getItem(index);
        }

        if (item != null) {
            if (audioService != null) {
                // Replaces the service playlist (does not truncate)
                audioService.setPlaylist(playlist);

                audioService.startIndex = 0;
                audioService.setAutoplay(false);

                Intent playIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                playIntent.putExtra("com.galtenia.rotilaousku.anak.terbaru.extra.TRACK_INDEX", index);
                // The play intent starts the service before any bind, so the bind below attaches
                // to a running service.
                startService(playIntent);

                // Cleared so updateSeekBar reads the new title from the service instead of keeping
                // the old one.
                titleView = null;

                // Binds when no connection exists yet. With one already bound, the bar is
                // refreshed straight away.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private void updateSeekBar()
    {
        // Always found again, because onStop drops the cached bar.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            // Disabled when there is no service or another list is playing, so a drag cannot seek
            // someone else's track.
            if (audioService == null || !isPlayingPlaylist()) {
                // No service at all to talk to
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The maximum and the progress use the unit the service reports for duration
                    // and position.
                    seekBar.setMax(audioService.getDuration());

                    // A null titleView means the title has not been set since the last stop or
                    // track start, so it is read from the service.
                    if (titleView == null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // The variable is reused for the duration, and -1 shows as 0:00.
                    position = audioService.getDuration();

                    if (position != -1) {
                        setTotalTimeText(TimeFormatter.format(position));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on each call. Only drags by the user seek, and only while
                // this list is playing, although the time text follows any drag.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser) {
                            // Send the seek to the service
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                // The buttons follow the live playing state, which updatePlayButtons checks
                // against this list again.
                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state)
    {
        // The keys below must match the ones onCreate reads, including the odd lastBadUrl key.
        super.onSaveInstanceState(state);

        if (pendingTrackItem != null) {
            state.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        state.putString("LastBad7Html", lastBadUrl);

        state.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is taken from the live dialog, so the restored dialog opens at the
        // same place.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);

        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", startProgressPending);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        state.putString("StatusText", statusText);
    }

    /**
     * One toast object is reused by showToast, so repeated mode taps change its text instead of
     * building new ones.
     */
    private Toast toast = null;

    private void showToast(String toastString)
    {
        // Null or empty text shows nothing, which lets menu paths pass null.
        if (toastString != null && toastString.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(toastString);
                toast.show();
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Items carry the track position as their id and the action as their group.
        // onCreateItemContextMenu adds groups 1 to 4 and 6, while groups 11 to 19 act on downloads
        // and playback of that position.
        boolean handled;

        int position = item.getItemId();

        // An id of -1 carries no track, so the item goes straight to the base class.
        if (position != -1) {
            handled = true;

            switch (item.getGroupId()) {
                default:
                {
                    handled = super.onContextItemSelected(item);
                } break;

                case 1:
                {
                    // The write-settings grant is sought first, then storage, and then the sound
                    // is set, each step continuing into the next.
                    if (ringtoneEnabled) {
                        boolean haveWriteAccess = canWriteSettings();

                        if (haveWriteAccess) {
                            requestStorageAccess(1, position);
                        } else {
                            requestWriteSettings(1, position);
                        }
                    }
                } break;

                case 2:
                {
                    if (notificationEnabled) {
                        boolean haveWriteAccess = canWriteSettings();

                        if (haveWriteAccess) {
                            requestStorageAccess(2, position);
                        } else {
                            requestWriteSettings(2, position);
                        }
                    }
                } break;

                case 3:
                {
                    if (alarmEnabled) {
                        boolean haveWriteAccess = canWriteSettings();

                        if (haveWriteAccess) {
                            requestStorageAccess(3, position);
                        } else {
                            requestWriteSettings(3, position);
                        }
                    }
                } break;

                case 4:
                {
                    // The share text comes from describeTrack for the chosen row rather than from
                    // the current track.
                    if (shareEnabled) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(position);

                            if (shareItem != null) {
                                // Offer to share the current text with someone else
                                String shareText = describeTrack(shareItem);

                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            AppUtils.getAppName(this, appLabelRes));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                } break;

                // pendingTrackItem must be set before showDialog, because onPrepareDialog reads it
                // to choose the loader.
                case 6:
                {
                    if (playlist != null) {
                        AudioItem dlgItem = playlist.getItem(position);

                        if (dlgItem != null) {
                            dlgItem.type.isLiveStream();

                            pendingTrackItem = dlgItem;
                            showDialog(DIALOG_GETTING_INFO);
                        }
                    }
                } break;

                // Group 11 downloads and asks for autoplay. Without a bound cache service, an
                // intent starts the service with the uri.
                case 11:
                {
                    if (playlist != null) {
                        AudioItem dlItem = playlist.getItem(position);

                        if (dlItem != null) {
                            // Download it
                            if (dlItem.isCacheable() && !dlItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(dlItem.uri, false, true);
                                } else {
                                    // Start up the service
                                    Intent intent = new Intent("com.galtenia.rotilaousku.anak.terbaru.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);

                                    intent.putExtra("com.galtenia.rotilaousku.anak.terbaru.extra.FROM_URI", dlItem.uri);
                                    intent.putExtra("com.galtenia.rotilaousku.anak.terbaru.extra.AUTOPLAY", true);
                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                } break;

                // Group 12 is the same download without autoplay.
                case 12:
                {
                    if (playlist != null) {
                        AudioItem dlItem = playlist.getItem(position);

                        if (dlItem != null) {
                            // Download it
                            if (dlItem.isCacheable() && !dlItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(dlItem.uri, false, false);
                                } else {
                                    // Start up the service
                                    Intent intent = new Intent("com.galtenia.rotilaousku.anak.terbaru.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);

                                    intent.putExtra("com.galtenia.rotilaousku.anak.terbaru.extra.FROM_URI", dlItem.uri);
                                    intent.putExtra("com.galtenia.rotilaousku.anak.terbaru.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                } break;

                // Group 13 cancels only through a bound cache service; without one the request is
                // dropped.
                case 13:
                {
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem dlItem = playlist.getItem(position);

                            if (dlItem != null) {
                                cacheService.cancelDownload(dlItem.uri);
                            }
                        }
                    }
                } break;

                // Groups 14 and 15 both play the chosen row.
                case 14:
                {
                    playTrackAt(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                } break;

                case 15:
                {
                    playTrackAt(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                } break;

                // Pause applies only when the row is the current track of the list the service is
                // playing.
                case 16:
                {
                    if (audioService != null && playlist != null) {
                        boolean markerSame = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position);

                        // If we are playing the current track from this playlist...
                        if (markerSame) {
                            audioService.startIndex = 0;
                            audioService.setAutoplay(false);

                            Intent pauseIntent =
                                    new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                } break;

                // Stop uses the same check as pause.
                case 17:
                {
                    if (audioService != null && playlist != null) {
                        boolean markerSame = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position);

                        // If we are playing the current track from this playlist...
                        if (markerSame) {
                            audioService.startIndex = 0;
                            audioService.setAutoplay(false);

                            Intent stopIntent =
                                    new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                } break;

                // Restart seeks to 0 when the row is current, and it always clears the saved
                // progress for the item's key when the cache service is bound. The list is then
                // redrawn.
                case 18:
                {
                    if (audioService != null && playlist != null) {
                        boolean markerSame = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position);

                        boolean updating = false;

                        // If we are playing the current track from this playlist...
                        if (markerSame) {
                            audioService.startIndex = 0;
                            audioService.setAutoplay(false);

                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemKey(position), 0);
                            }

                            updating = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemKey(position), 0);
                                updating = true;
                            }
                        }

                        if (updating) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                } break;

                // Group 19 deletes the cached audio directly, or through a DELETE intent when the
                // cache service is not bound.
                case 19:
                {
                    if (playlist != null) {
                        AudioItem dlItem =
                                playlist.getItem(position);

                        if (dlItem != null) {
                            // Remove its entry permanently
                            if (cacheService != null) {
                                cacheService.deleteAudio(dlItem.uri);
                            } else {
                                // Start up the service
                                Intent intent = new Intent("com.galtenia.rotilaousku.anak.terbaru.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.galtenia.rotilaousku.anak.terbaru.extra.FROM_URI", dlItem.uri);
                                startService(intent);
                            }
                        }
                    }
                } break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Passes the fixed string "material" to the shared helper.
        return helper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().
                getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onClick(View v)
    {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:

                    // Play resends this whole list and starts at its current index, or 0 without a
                    // list; the share code treats -1 as no current track.
                    if (audioService != null) {
                        // Replaces the service playlist (does not truncate)
                        audioService.setPlaylist(playlist);

                        audioService.startIndex = 0;

                        Intent playIntent = new Intent(audioService.getPlayAction(), null,
                                this, audioService.getClass());

                        int trackIndex = 0;

                        if (playlist != null) {
                            trackIndex = playlist.getCurrentIndex();
                        }

                        playIntent.putExtra("com.galtenia.rotilaousku.anak.terbaru.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.galtenia.rotilaousku.anak.terbaru.extra.PLAYER_TYPE", 0);
                        startService(playIntent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;

                // When the service plays this list, the previous action goes to it. Otherwise only
                // the local current index moves and the list is redrawn.
                case R.id.prev:
                    if (isPlayingPlaylist()) {
                        Intent prevIntent = new Intent(audioService.getPreviousAction(),
                                null, this, audioService.getClass());

                        startService(prevIntent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                // Next mirrors previous, using a MANUAL advance on the local list.
                case R.id.next:
                    if (isPlayingPlaylist()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(),
                                null, this, audioService.getClass());

                        startService(nextIntent);
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.indicator_shuffle:
                    // Change the shuffle mode
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    // Change the repeat mode
                    Playlist.RepeatMode mode = getRepeatMode();

                    // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for
                    // the new mode.
                    switch (mode) {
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
                    break;

                default:
                    break;
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // The stored preference wins and defaults to SEQUENTIAL, so the fallbacks run only when no
        // preferences object is returned. valueOf throws if a stored name is not a constant.
        Playlist.ShuffleMode mode = null;

        // Load the mode we set explicitly
        SharedPreferences sp = getSharedPreferences("com.galtenia.rotilaousku.anak.terbaru.AudioActivity",
                Context.MODE_PRIVATE);

        if (sp != null) {
            String modeName = sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode =
                    Playlist.ShuffleMode.valueOf(modeName);
        }

        if (mode == null) {
            // No mode set, so try from service
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // Same rule as getShuffleMode, with OFF as the default repeat mode.
        Playlist.RepeatMode mode = null;

        // Load the mode we set explicitly
        SharedPreferences sp = getSharedPreferences("com.galtenia.rotilaousku.anak.terbaru.AudioActivity",
                Context.MODE_PRIVATE);

        if (sp != null) {
            String modeName = sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }

        if (mode == null) {
            // No mode set, so try from service
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    // Hands a freshly loaded playlist to the service, keeping the playing track
    private void syncServicePlaylist(Playlist freshPlaylist)
    {
        // Example: the service plays an older copy of this list at index 3, and that item sits at
        // index 4 in the fresh list. indexOf finds 4, and the fresh list marks it as current.
        if (audioService != null && freshPlaylist != null) {
            // Service may be playing another list, so check
            Playlist markedList = audioService.getPlaylist();

            if (markedList != null) {
                Playlist.checkState();

                // A service list equal to this activity's list skips the index search, and only
                // the playback state is copied.
                if (!markedList.isEqualTo(playlist)) {
                    // Don't touch the service if it is not playing our list
                    if (!markedList.isSamePlaylist(freshPlaylist)) {
                        return;
                    }

                    // Played track index may be different, so verify it
                    int playedIndex = markedList.getCurrentIndex();
                    // The played index is searched for again when it is -1 or no longer points at
                    // the service's current item. The search tries the item first, then its uri.
                    if (playedIndex == -1 ||
                            !AudioItem.areSame(markedList.getItem(playedIndex), audioService.getCurrentItem())) {

                        AudioItem newItem = audioService.getCurrentItem();
                        if (newItem != null) {
                            // Find now playing in updated list
                            playedIndex = freshPlaylist.indexOf(newItem);
                            if (playedIndex == -1) {
                                playedIndex = freshPlaylist.indexOfUri(newItem.uri);
                            }
                        } else {
                            playedIndex = -1;
                        }
                    }

                    // If valid, pretend we're playing it
                    if (freshPlaylist.isValidIndex(playedIndex)) {
                        freshPlaylist.setCurrentIndex(playedIndex);
                    }
                }

                // The fresh list takes the player's state, so later saves record what is actually
                // playing.
                freshPlaylist.playbackState = audioService.getState();
            }

            // Copy state to service
            audioService.setPlaylist(freshPlaylist);

            // The player gets the fresh list, which keeps the playing track, with start index 0 so
            // no jump is queued.
            audioService.startIndex = 0;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.galtenia.rotilaousku.anak.terbaru.Audio280350.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isPlaying is true when the service plays this list or has none, and only then is
                // the service handed the new list at the end.
                boolean isPlaying = false;

                if (audioService != null) {
                    Playlist markedList = audioService.getPlaylist();

                    if (markedList != null) {
                        boolean markerSame = markedList.isSamePlaylist(playlist);
                        if (markerSame) {
                            isPlaying = true;
                        }
                    } else {
                        isPlaying = true;
                    }
                }

                // Modes are read before the list is replaced, so the new list keeps the user's
                // stored choices.
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                // The manager returns its result through the same static slot that expandPlaylist
                // and savePlaylist fill.
                Playlist freshPlaylist = Audio280350_PlaylistManager.getCurrentPlaylist();

                if (freshPlaylist != null) {
                    // Remember the playlist if we stay (and for the future on orientation change)
                    playlist = freshPlaylist;

                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    // Synced before the redraw, so rows show the index of the track being played.
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded list is written back at once, so the saved file reflects the
                    // modes and state merged in here.
                    savePlaylist();

                    if (isPlaying) {
                        // Replaces the service playlist (does not truncate)
                        audioService.setPlaylist(playlist);

                        audioService.startIndex = 0;
                    }

                    // A newly loaded list may be the one playing, so the bar and the paused blink
                    // are brought up to date.
                    updateSeekBar();

                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.galtenia.rotilaousku.anak.terbaru.Audio280350.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable cached file, the list is expanded from its sources instead.
                expandPlaylist();
            } else if ("com.galtenia.rotilaousku.anak.terbaru.Audio280350.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = false;

                if (audioService != null) {
                    Playlist markedList = audioService.getPlaylist();

                    if (markedList != null) {
                        boolean markerSame = markedList.isSamePlaylist(playlist);
                        if (markerSame) {
                            isPlaying = true;
                        }
                    } else {
                        isPlaying = true;
                    }
                }

                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                Playlist freshPlaylist = Audio280350_PlaylistManager.getCurrentPlaylist();

                if (freshPlaylist != null) {
                    // Remember the playlist if we stay (and for the future on orientation change)
                    playlist = freshPlaylist;

                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isPlaying) {
                        // Replaces the service playlist (does not truncate)
                        audioService.setPlaylist(playlist);

                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops whether or not a list came back.
                stopRefreshAnimation();
            } else if ("com.galtenia.rotilaousku.anak.terbaru.Audio280350.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to show
            } else if ("com.galtenia.rotilaousku.anak.terbaru.Audio280350.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    // Only ERROR_EXPANDING ends the spinner; other statuses are ignored. valueOf
                    // throws for an unknown name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        default:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    // Create a recycler adapter to handle loading the list data.
    protected void refreshList()
    {
        // The adapter is created once and later only given the new list, so scroll state and
        // listeners stay in place.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this,
                        this, playlist, R.layout.audio_list_row_audio280350));
            } else {
                AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore scroll position
            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                // Scrolls back to the row that saveListPosition stored, or to 0 when none was
                // saved.
                int listIndex = sp.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (refreshPending && playlist != null && audioService != null) {
                // Check if currently playing our playlist
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean markerSame = playlist.isSamePlaylist(servicePlaylist);

                // Auto-play starts when the player is stopped, or paused on another list, so a
                // paused track from this list is not restarted.
                if (audioService.isStopped() || (audioService.isPaused() && !markerSame)) {
                    // Loaded and not already played, so play now
                    playTrackAt(0);
                }
                // Don't check this again
                refreshPending = false;
            }
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Ask for the associated item
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem ctxItem = playlist.getItem(position);

                if (ctxItem != null) {
                    // Use current name as a nice title
                    menu.setHeaderTitle(ctxItem.title);
                    // Track info is offered only when the row has an item to describe.
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // Add menu items for current context item
                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationEnabled) {
                    menu.add(2, position, 0,
                            R.string.audio_context_menu_notification_sound);
                }

                if (alarmEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The default play mode is read from preferences on every start.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Launch our media service
        if (!serviceBound && !serviceBinding) {
            // Binding is asynchronous, so audioService keeps its earlier value, or null, until
            // onServiceConnected runs.
            serviceBinding = true;

            Intent playIntent = new Intent("com.galtenia.rotilaousku.anak.terbaru.audio.action.START",
                    null, this, AudioService.class);
            playIntent.putExtra("com.galtenia.rotilaousku.anak.terbaru.extra.PLAYER_TYPE", 0);

            bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound with it
        if (!cacheBound) {
            // The cache service is bound each start and opens the cache file once connected.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register broadcast receiver
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galtenia.rotilaousku.anak.terbaru.broadcast.STATE_CHANGED");
            filter.addAction("com.galtenia.rotilaousku.anak.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galtenia.rotilaousku.anak.terbaru.broadcast.POSITION_CHANGED");
            filter.addAction("com.galtenia.rotilaousku.anak.terbaru.broadcast.TRACK_CHANGED");
            filter.addAction("com.galtenia.rotilaousku.anak.terbaru.broadcast.ERROR");
            // The default category is added to each filter. A broadcast with no categories still
            // matches, because an intent without categories passes any filter's category test.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                // Registered on every start and unregistered in onStop, so broadcasts are handled
                // only while the activity is started.
                registerReceiver(audioReceiver, filter);
            }
        }

        // Register ringtone receiver
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galtenia.rotilaousku.anak.terbaru.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galtenia.rotilaousku.anak.terbaru.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galtenia.rotilaousku.anak.terbaru.Audio280350.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galtenia.rotilaousku.anak.terbaru.Audio280350.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galtenia.rotilaousku.anak.terbaru.Audio280350.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galtenia.rotilaousku.anak.terbaru.Audio280350.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galtenia.rotilaousku.anak.terbaru.Audio280350.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Always update the seek bar when we return
        updateSeekBar();
    }

    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioCacheStore serviceCallback;
    private PlayerMode playerType = PlayerMode.STREAM;
    /**
     * Held so onStop can cancel a pass that is still running.
     */
    private CacheRefreshTask cacheTask;

    /**
     * The cache file is opened as soon as the cache service connects, and the cache marks of the
     * list are then refreshed.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;

            // The cache file is requested before the refresh task runs, so the task sees its
            // records.
            cacheService.requestCache("Audio280350_cache.dat");

            // Bring the cache marks of the list in line with the stored files and the player
            cacheTask = new CacheRefreshTask();
            cacheTask.activity = Audio280350.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // cacheService keeps its last reference after a disconnect; cacheBound false lets
            // onStart bind again.
            cacheBound = false;
            serviceCallback = null;
        }
    };

    private void savePlaylist()
    {
        // Ask for a background playlist save
        Intent intent = new Intent("com.galtenia.rotilaousku.anak.terbaru.Audio280350.PlaylistManager.action.SAVE",
                null, this, Audio280350_PlaylistManager.class);

        intent.putExtra("com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.FILENAME",
                "Audio280350_playlist.json");

        // The list is published in the manager's slot before startService, so the save writes this
        // list.
        Audio280350_PlaylistManager.setCurrentPlaylist(playlist);

        // Save the current status
        startService(intent);
    }

    /**
     * The running track info load. It is cancelled from the progress dialog and in onDestroy, and
     * cleared once results are shown.
     */
    TrackInfoTask trackInfoTask;

    @Override
    protected void onStop()
    {
        super.onStop();

        // Only expandable lists are saved, and never while the manager is itself saving or
        // expanding.
        if (playlistExpandable) {
            // Save the playlist, unless we're loading or saving
            if (!Audio280350_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Dispose of service connection
        if (serviceBound || serviceBinding) {
            // A connection still being set up is unbound as well, matching the bindService call
            // already made.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister player state change reporting
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // Unregister ringtone setting
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views are dropped so the next start looks them up fresh.
        titleView = null;
        seekBar = null;

        // The spinner is cleared, so a stopped activity does not keep a pending animation request.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // A load still running when the activity is destroyed is cancelled, so its callback finds
        // no pending item.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The checked sub-items are set from the stored modes each time the menu is shown.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();

            if (subMenu != null) {
                int itemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;

                MenuItem checkable = subMenu.findItem(itemId);

                if (checkable != null) {
                    checkable.setChecked(true);
                }
            }
        }

        MenuItem modeItem = menu.findItem(R.id.repeat_mode);

        if (modeItem != null) {
            SubMenu subMenu = modeItem.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int itemId;

                // Any mode other than ONE_TRACK and ALL_TRACKS falls through to the off item.
                switch (repeatMode) {
                    default:
                    case OFF:
                    {
                        itemId = R.id.repeat_mode_off;
                    } break;

                    case ONE_TRACK:
                    {
                        itemId = R.id.repeat_mode_single;
                    } break;

                    case ALL_TRACKS:
                    {
                        itemId = R.id.repeat_mode_all;
                    } break;
                }

                MenuItem checkable = subMenu.findItem(itemId);

                if (checkable != null) {
                    checkable.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
            case 50:
                // Check if state changed or cancelled
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        // Try immediately
                        requestStorageAccess(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Codes 1 to 3 map to ringtone, notification and alarm. An empty result, as when the
        // request is interrupted, or a denial does nothing.
        switch (requestCode) {
            case 1:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, so resume the audio operation
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            } break;

            case 2:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, so resume the audio operation
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            } break;

            case 3:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, so resume the audio operation
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            } break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending action is cleared after every result, whether granted, denied or handled by
        // the base class.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }
}
