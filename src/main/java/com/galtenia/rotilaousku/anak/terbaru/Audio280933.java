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

import com.galtenia.rotilaousku.anak.terbaru.Playlist.LoadMode;
import com.galtenia.rotilaousku.anak.terbaru.Playlist.RepeatMode;
import com.galtenia.rotilaousku.anak.terbaru.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Activity that lists and plays the tracks of the Audio280933 playlist.
 */
public class Audio280933 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ItemContextMenuListener {

    private static boolean firstLaunch = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the "material"
     * parent can be reached.
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
    /**
     * Set only when onToolbarSwatchReady receives a real swatch (not -1), and then used as the
     * background of the music controls bar.
     */
    private int toolbarColor;
    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing. It is saved as
     * "StatusText" and restored in onCreate, and the Stopped and now-playing handlers compare it
     * with the no_track string.
     */
    private String statusText;
    /**
     * -1 until onCreate looks up the app label resource; the share actions use it to name the app
     * when there is nothing else to share.
     */
    int appLabelRes = -1;
    /**
     * Which sound a pending request is for: 1 ringtone, 2 notification sound, 3 alarm sound, -1
     * none. Together with pendingItemIndex it survives the permission dialogs and the system
     * write-settings screen, so the choice can resume when the answer comes back.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Assigned from the podcast preferences on each onStart.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;
    /**
     * One Toast reused by showToast, so quick successive messages replace each other instead of
     * queueing.
     */
    private Toast toast = null;
    /**
     * Starting colors, used until applyColors sets them from the theme or the toolbar swatch;
     * inactiveColor tints the shuffle and repeat indicators when they are off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy. Most controls
     * test it for null, so before the first connection they do nothing.
     */
    private AudioService audioService;
    /**
     * serviceBound becomes true once the connection is made; bindRequested becomes true when
     * bindService is called. onStop unbinds if either is set, so a bind that has not connected yet
     * is released too.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These receivers are non-null only between their registration in onStart and their
     * unregistration in onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Gates the matching context-menu entries, both when the menu is built and when a choice is
     * handled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share action from the toolbar.
     */
    private boolean showShareAction = true;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Flipped on each blink tick and decides whether the next tick shows or hides the current-time
     * view.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread; background callbacks post through it so dialog
     * and view changes run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Bound in onStart through cacheConnection; cacheBound tells onStop whether to unbind it.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioCacheStore cacheStore;
    /**
     * Inflated when dialog 2 is first created; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Contents of the track info dialog. All of them are saved in onSaveInstanceState and restored
     * in onCreate, so the dialog can be shown again after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched, non-null from the context-menu choice until the result
     * is shown or the fetch is cancelled. It is saved as a parcelable, and its presence on restore
     * shortens the maximum playlist age to 0.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running fetch task; it is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Saved and restored under the same bundle key. The progress-dialog step compares each live
     * stream url with it and fetches stream data only when they differ.
     */
    volatile String lastBadUrl;
    /**
     * True when Playlist.isExpandable reports that the tracks can be expanded; it decides whether
     * the playlist is loaded and saved through the manager service or built from resources
     * directly.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshList and onServiceConnected start track 0 and then clear it; onCreate sets
     * it to false.
     */
    private boolean restorePending;
    /**
     * Started each time the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Set true when a non-configuration instance is kept and set back to false in onPause.
     */
    private boolean retainingInstance;
    /**
     * Display rotation read at the end of onCreate.
     */
    private int lastRotation = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu keeps the refresh action. While it is null,
     * startRefreshAnimation only sets progressPending, and the menu code starts the animation once
     * the item exists.
     */
    private MenuItem refreshItem;
    private boolean progressPending;
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should be shown; its OK button and cancel reset it, and it
     * is saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. It can be replaced by the service's own instance when both describe
     * the same playlist, so the list and the service then share one current index.
     */
    private Playlist playlist;
    /**
     * These views are looked up lazily and cached. onStop clears trackTitleView and seekBar so the
     * next lookup finds the views again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;    
    // Returns the text that should be displayed in the "Now Playing" text view
    private String nowPlayingText(AudioItem audioItem) {
        // A null item leaves the inner text empty, so the result is just the listening_to string
        // around "".
        String newText = "";
        if (audioItem != null) {
            newText = audioItem.title;
            if (newText != null && newText.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Extra details go in parentheses, joined by commas in the order album, artist,
                // year. For example title "Song", album "A", no artist and year "1999" gives "Song
                // (A, 1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    newText += " (";
                    if (hasAlbum) {
                        newText += album;
                        if (hasArtist) {
                            newText += ", " + artist;
                        }
                        if (hasYear) {
                            newText += ", " + year;
                        }
                    } else if (hasArtist) {
                        newText += artist;
                        if (hasYear) {
                            newText += ", " + year;
                        }
                    } else if (hasYear) {
                        newText += year;
                    }
                    newText += ")";
                }
                // A shareable uri follows the title after one space, e.g. "Song (A, 1999) http…".
                if (audioItem.hasShareableUri()) {
                    if (newText.length() > 0) newText += " ";
                    newText += audioItem.uri;
                }
            } else {
                // With no title, the uri alone stands for the track; with neither, the inner text
                // stays empty.
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    newText = audioItem.uri;
                } else {
                    newText = "";
                }
            }
        }
        // The text is always formatted through the listening_to resource, so what comes back is
        // that string with the track text filled in.
        return (getString(R.string.listening_to, newText));
    }

    // Sets one of the sounds to the designated item in the recycler view
    // This can require write external storage permission
    private void setSoundWithPermission(int requestCode, int itemIndex) {
        // The type and row are stored first, so that the rationale dialog, the system permission
        // result and onActivityResult can all resume the same request later.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        // Without storage permission the request is only started here, and
        // onRequestPermissionsResult completes it. A rationale dialog comes first when the
        // platform says one should be shown.
        if (ContextCompat.checkSelfPermission(Audio280933.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // pendingRequestCode still holds the code passed to this method, so
                            // the permission result arrives under that code.
                            ActivityCompat.requestPermissions(Audio280933.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // Declining clears the pending request, so a later permission callback
                            // has no row to act on.
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission is already held, so the sound is set right away. The request code maps to
            // the ringtone type, e.g. code 2 becomes TYPE_NOTIFICATION.
            switch (requestCode) {
            case 1:
                setSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setSound(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            // The pending request is cleared after a direct set, because no callback will follow.
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    // Sends an intent to PlaylistManager requesting that the playlist be loaded
    private void loadPlaylist(long maxAgeMilliSecs) {
        // The manager service replies with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
        // which PlaylistManagerReceiver handles. The max age goes along with the file name;
        // onCreate passes one day (86,400,000 ms) or 0.
        Intent intent = new Intent("com.galtenia.rotilaousku.anak.terbaru.Audio280933.PlaylistManager.action.LOAD", null, this, Audio280933_PlaylistManager.class);
        intent.putExtra("com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.FILENAME", "Audio280933_playlist.json");
        intent.putExtra("com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    // Displays the track info dialog on the UI thread
    void showTrackInfo(final AudioItem audioItem, final LoadResult result) {
        // The task and pending item are cleared before the post, because this is the end of a
        // fetch. A later progress dialog then starts a fresh one.
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            // Callers can be background task callbacks, so every dialog and field change is posted
            // to the main thread.
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    // Remove the progress dialog if it is showing
                    removeDialog(3);
                    String newline = System.getProperty("line.separator");
                    // Stream details are filled in only when there is a result that is not the
                    // object LoadResult.empty() returns; the check uses reference inequality.
                    if (result != null && result != LoadResult.empty()) {
                        // Get the appropriate track info title text, either just the item title
                        // or that item title plus the shoutcast information for the current track
                        if (result.getStreamTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + newline + newline + result.getStreamTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // Five lines of listener data: online or offline (any nonzero streamStatus
                        // counts as online), current and unique listeners, peak, maximum and
                        // bitrate.
                        trackInfoShoutcast = (result.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
                                newline + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
                                newline + getString(R.string.metadata_peak_listeners, result.peakListeners) +
                                newline + getString(R.string.metadata_max_listeners, result.maxListeners) +
                                newline + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those sections of the dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // Show the track info dialog
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog runs onPrepareDialog for dialog 2, which copies these fields into
                    // the views.
                    showDialog(2);
                    isNotLastBadUrl(audioItem.uri);
                }
            });
        }
    }

    // The steps of showing track info that the TrackInfoReadyCallback and
    // TrackInfoFallbackRunnable helpers take one by one
    static void clearTrackInfoTask(Audio280933 activity) {
        activity.trackInfoTask = null;
    }

    /**
     * Resets the scroll position a track info dialog will open at.
     */
    static void resetTrackInfoScroll(Audio280933 activity) {
        activity.trackInfoScrollY = 0;
    }

    static void clearPendingTrackItem(Audio280933 activity) {
        activity.gettingTrackInfo = null;
    }

    // Updates the shuffle indicator to match the requested shuffle mode
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        // When the layout has no shuffle button, nothing changes.
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            // SHUFFLE only changes the tint and keeps whatever drawable is already set. Every
            // other mode resets the drawable and uses the inactive tint.
            case SHUFFLE:
                shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    // Sets the shuffle mode for the current playlist and audio service
    private void setShuffleMode(ShuffleMode shuffleMode, String toastText) {
        // The local playlist gets the mode, and it is reshuffled each time SHUFFLE is chosen.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service's playlist can be a separate object. It is reshuffled only when there is no
        // local playlist or hasSameOrder reports a different order from the local one, so its
        // order is not changed twice when the two already match.
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        // Stored under PLAYLIST_MODE with a synchronous commit; getShuffleMode reads it back, so
        // the choice outlasts the activity.
        SharedPreferences prefs = getSharedPreferences("com.galtenia.rotilaousku.anak.terbaru.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Menu choices pass null and get no toast; the indicator button passes a message.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    // Updates the repeat indicator to match the requested repeat mode
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        // Each mode has a fixed drawable and tint: OFF and unknown modes use the plain repeat icon
        // in the inactive color, ONE_TRACK uses the repeat-one icon in the active color, and
        // ALL_TRACKS uses the plain icon in the active color.
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
           switch (repeatMode) {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }
    
    // Sets the repeat mode for the current playlist and audio service
    private void setRepeatMode(RepeatMode repeatMode, String toastText) {
        // The service is told first, then the local playlist, so both follow the new mode even
        // when they are separate objects.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        // Stored under REPEAT_MODE and read back by getRepeatMode.
        SharedPreferences prefs = getSharedPreferences("com.galtenia.rotilaousku.anak.terbaru.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    // Displays the requested permission dialog
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which switches on the button id. Back or a touch
        // outside goes to the cancel listener instead.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    // Shows the pause button while the current playlist is playing, otherwise the play button
    private void updatePlayPauseButtons(boolean playerIsPlaying) {
        // Pause shows only while the service plays this activity's playlist. If the service is
        // playing some other playlist, the play button stays visible, and exactly one of the two
        // buttons is shown either way.
        boolean showPause = (playerIsPlaying && isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Returns true if the given url differs from the one that was used previously
    private boolean isNotLastBadUrl(String url)
    {
        // True only for a non-null url that differs from lastBadUrl. A null url counts as not new.
        return (url != null && !url.equals(lastBadUrl));
    }

    // Prompts for write_settings permission
    private void requestWriteSettings(int requestCode, int itemIndex) {
        // The type and row are stored so onActivityResult can resume once the user returns from
        // the system screen.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // Opens the system write-settings page for this package under request code 50.
                    // onActivityResult checks canWriteSettings again when the user comes back.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.galtenia.rotilaousku.anak.terbaru"));
                    startActivityForResult(intent, 50);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                    break;
                }
            }
        },
        new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    // Creates a toast if necessary and displays its text
    private void showToast(String text) {
        // Null or empty text shows nothing, and a Toast is created only on the first call.
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    // Sets the colors of widgets in the activity
    private void applyColors(int swatch) {
        // A swatch of -1 means "use the theme". The active color then becomes the primary color of
        // the toolbar theme, or stays as it was when no toolbar theme is set.
        int themeResource = 0;
        if (swatch == -1) {
            themeResource = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (themeResource != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResource));
            }
        } else {
            activeColor = swatch;
        }
        // The inactive color starts equal to the active one and becomes the theme's secondary
        // color only when a toolbar theme exists. Without one, the on and off indicator states
        // look the same.
        inactiveColor = activeColor;
        themeResource = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (themeResource != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResource), activeColor);
        }
        // Play, pause, previous and next and the time texts take the active color; the shuffle and
        // repeat indicators start in the inactive color until their update methods retint them.
        ImageView i = (ImageView)findViewById(R.id.play);
        if (i != null) {
            i.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        i = (ImageView)findViewById(R.id.pause);
        if (i != null) {
            i.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView t = (TextView)findViewById(R.id.track_title);
        if (t != null) {
            t.setTextColor(activeColor);
        }
        t = (TextView)findViewById(R.id.time_current);
        if (t != null) {
            t.setTextColor(activeColor);
        }
        i = (ImageView)findViewById(R.id.prev);
        if (i != null) {
            i.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        i = (ImageView)findViewById(R.id.next);
        if (i != null) {
            i.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        i = (ImageView)findViewById(R.id.indicator_shuffle);
        if (i != null) {
            i.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        i = (ImageView)findViewById(R.id.indicator_repeat);
        if (i != null) {
            i.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        t = (TextView)findViewById(R.id.time_total);
        if (t != null) {
            t.setTextColor(activeColor);
        }
    }

    // Sets the indicated file as the current ringtone, notification sound, or alarm sound
    private void setSound(int index, int ringtoneType) {
        // External storage must be mounted, because the sound is written there; otherwise a toast
        // names the type that could not be set.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem audioItem = null;
            if (playlist != null) {
                // An invalid index leaves audioItem null, which produces the "could not get item"
                // toast.
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    // The item, the playlist folder and the ringtone type go to
                    // SetRingtoneService, whose outcome comes back as a RINGTONE_SET or ERROR
                    // broadcast.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.galtenia.rotilaousku.anak.terbaru.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.galtenia.rotilaousku.anak.terbaru.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.galtenia.rotilaousku.anak.terbaru.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    // Sets the total time text view
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    // Hands the playlist to the audio service and starts playing the track at the given index
    private void playTrack(int index) {
        // The local current index moves even when nothing can be played, so the list highlight
        // follows the tap.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The item comes from the adapter. With no adapter or no connected service, nothing is
        // sent.
        AudioItem audioItem = (adapter != null ? ((AudioListAdapter)adapter).getItem(index) : null);
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            // Autoplay is turned off and startIndex is reset before the play intent, which carries
            // the row as TRACK_INDEX.
            audioService.startIndex = 0;
            audioService.setAutoplay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.galtenia.rotilaousku.anak.terbaru.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackUi look it up again and set the
            // title from the service's now-playing text.
            trackTitleView = null;
            // If the connection was lost, the same intent is used to bind again, and the
            // connection callback refreshes the UI. Otherwise the UI is refreshed now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    // Returns the name of the analytics event for this activity type
    private static String getEventName() {
        // Gives "audio_event".
        return ("Audio".toLowerCase() + "_event");
    }

    // Returns the type name that corresponds to the requested ringtone type
    private String getTypeName(int ringtoneType) {
        String s = "";
        // Only the three RingtoneManager types have names; any other value throws
        // IllegalArgumentException.
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            s = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            s = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            s = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return (s);
    }

    private void setTrackTitle(String s) {
        // statusText is updated first, so the text is saved in instance state even when the view
        // is not there.
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    // Expands the playlist from the track arrays in resources
    private void expandPlaylist() {
        // The intent is built on the application context, and the manager service does the
        // expansion from the four resource arrays.
        Intent intent = new Intent("com.galtenia.rotilaousku.anak.terbaru.Audio280933.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio280933_PlaylistManager.class);
        // A playlist with the same key, the stored modes and this class as owner is built and set
        // as the manager's current playlist before the expand intent goes out.
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.key = "Audio280933/playlist_765826_688754_280933";
        playlistBuilder.loadMode = LoadMode.AUTOMATIC;
        playlistBuilder.shuffleMode = this.getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        Audio280933_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.FILES_RES_ID", R.array.Audio280933_track_files);
        intent.putExtra("com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio280933_track_titles);
        intent.putExtra("com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio280933_track_descriptions);
        intent.putExtra("com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio280933_track_types);
        intent.putExtra("com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.FILENAME", "Audio280933_playlist.json");
        // The manager is asked to save the expanded playlist itself. The PLAYLIST_EXPANDED handler
        // therefore does not save, while the PLAYLIST_LOADED handler does.
        intent.putExtra("com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status stops
        // it.
        startRefreshAnimation();
    }

    // Refreshes the list of tracks from the playlist, which should not be null
    private void refreshList() {
        if (recyclerView != null) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The adapter is created once and later only given the new playlist, so the RecyclerView
        // keeps its adapter across reloads.
        if (adapter == null) {
            adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio280933);
            recyclerView.setAdapter(adapter);
        } else {
            ((AudioListAdapter)adapter).setPlaylist(playlist);
        }
        // Scrolls to the row savePreferences stored as "listIndex" in the activity's own
        // preferences, which is a different store from the one holding the shuffle and repeat
        // modes.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int top = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(top);
            }
        }

        // When a restore is pending: a stopped service starts track 0, a service paused on another
        // playlist also starts track 0, and a service that is playing or paused on this playlist
        // is left alone. The flag is cleared in each of these cases.
        if (restorePending && playlist != null && audioService != null) {
            boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped()) {
                playTrack(0);
            } else if (audioService.isPaused() && !sameList) {
                playTrack(0);
            }
            restorePending = false;
        }
        }
    }
    

    // Returns the ShuffleMode that has been saved in the shared preferences file
    // If no shuffle mode is saved there, it attempts to retrieve it from the
    // playlist and audio service
    private ShuffleMode getShuffleMode()
    {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.galtenia.rotilaousku.anak.terbaru.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            // A missing key reads as SEQUENTIAL, so the fallbacks below run only when the
            // preferences object itself is null. valueOf throws IllegalArgumentException for a
            // stored name that is not a ShuffleMode.
            String sPlaylistMode = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            shuffleMode = ShuffleMode.valueOf(sPlaylistMode);
        }
        if (shuffleMode == null) {
            // The fallback order is the local playlist, then the service, then SEQUENTIAL.
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return (shuffleMode);
    }

    // Returns the RepeatMode that has been saved in the shared preferences file
    // If no repeat mode is saved there, it attempts to retrieve it from the
    // playlist and audio service
    private RepeatMode getRepeatMode()
    {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.galtenia.rotilaousku.anak.terbaru.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            // A missing key reads as OFF; as with shuffle, the fallbacks matter only when the
            // preferences object is null.
            String sRepeatMode = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(sRepeatMode);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return (repeatMode);
    }

    // Saves user interface preferences and the state of the current track to be used if the activity
    // is restarted
    private void savePreferences() {
        int firstVisibleIndex = 0;
        if (layoutManager != null) {
            // A value of -1 means no row is fully visible and is stored as 0. Nothing is written
            // when the layout manager does not exist yet.
            firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == -1) {
                firstVisibleIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleIndex);
                    // Playback state and current track are written only when a playlist is loaded,
                    // next to the list position that refreshList restores.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Returns true if the audio service is playing the current playlist
    private boolean isPlayingCurrentPlaylist() {
        // All three must hold: a connected service, a local playlist, and isSamePlaylist matching
        // the local playlist with the one the service plays.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    // Returns true if write_settings permission has been granted
    private boolean canWriteSettings() {
        // Before Android M no special grant exists, so the answer is true.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true);
    }

    // Returns true if this device has telephony capabilities (i.e., it isn't wifi only)
    private boolean hasTelephony() {
        // A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE marks a
        // device as wifi-only.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void startRefreshAnimation() {
        // Before the options menu exists, the request is remembered in progressPending, and
        // onCreateOptionsMenu starts the spinner later.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            // The pending flag is cleared too, so a menu built later does not show a spinner.
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressPending = false;
    }

    // Updates the seek bar and time text views to match the audio service, if possible
    private void updatePlaybackUi() {
        // The seek bar is looked up on every call rather than taken from the cache.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is enabled only while the service plays this activity's playlist; in every
            // other case it is disabled and left as it is.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title comes from the service only when the cached title view was
                    // cleared, as playTrack and onStop do.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    // A position or duration of -1 means unknown and shows as "0:00"; otherwise
                    // the value is in the same units the seek bar maximum uses.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Start the runnable that updates the seek bar and the current time
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Set a seek bar listener that updates the current position in the audio
                // service and the current time displayed on the screen
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    // Saves the playlist to the file that will be used to retrieve it
    private void savePlaylistToFile() {
        // The manager answers with PLAYLIST_SAVED, and no branch of PlaylistManagerReceiver acts
        // on that action.
        Intent intent = new Intent("com.galtenia.rotilaousku.anak.terbaru.Audio280933.PlaylistManager.action.SAVE", null, this, Audio280933_PlaylistManager.class);
        intent.putExtra("com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.FILENAME", "Audio280933_playlist.json");
   
        // The playlist is handed over through setCurrentPlaylist before the save service is
        // started.
        Audio280933_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Runs about once a second: it copies the service position into the seek bar and time text,
     * and posts itself again only while the service is playing. A pause or a cleared seekBar ends
     * the chain.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };
    
    // Blinks the current time text view while playback is paused
    private BlinkRunnable blinkRunnable = new BlinkRunnable(new Runnable() {

        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = (!blinkVisible ? true : false);
            }
        }
    });

    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is a ServiceBinder whose reference yields the service object.
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            // A service that is already paused makes the time view blink at once.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkRunnable != null) {
                    blinkRunnable.start();
                }
            }
            // If the service has no playlist, give it the one loaded by this activity
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one takes this activity's playlist, with
                // autoplay off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoplay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoplay(false);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        ((AudioListAdapter)adapter).setPlaylist(servicePlaylist);
                    }
                }
                if (restorePending) {
                    playTrack(0);
                    restorePending = false;
                }
            }
            // The indicators are drawn from the stored modes, not from the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache service loads its records from the named cache file before the sync task
            // reads them.
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheBound = true;
            cacheService.requestCache("Audio280933_cache.dat");
            // Bring the cache states of the rows in line with the stored files and the player
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio280933.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Disconnection clears the cache references, but cacheService keeps its last value.
            cacheStore = null;
        }
    };
    
    @Override
    public final void onItemClick(int index) {
        // Negative indexes are ignored.
        if (index >= 0) {
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // The group id carries the action and the item id carries the row, so
        // onContextItemSelected gets both from the chosen item. For example, "alarm sound" on row
        // 4 is group 3 with id 4.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Track info is offered only for a row whose item exists.
                menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                // name for context menu
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs telephony; a wifi-only device never sees it.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if(shareEnabled) {
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return (getString(R.string.Audio280933_activity_title));
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ("Audio");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return (false);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return (false);
    }

    @Override
    protected boolean isParentReachable() {
        // The answer comes from the shared theme helper for the "material" style.
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return (true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes back from the write-settings screen. If the grant is now present,
        // the pending request continues through setSoundWithPermission, which may still ask for
        // storage; if it is absent, the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        int viewId;
        if (v != null) {
            viewId = v.getId();
            if (viewId == R.id.play) {
                // Play hands the local playlist to the service and starts at the playlist's
                // current index, or 0 without a playlist. Without a connected service the tap does
                // nothing.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.galtenia.rotilaousku.anak.terbaru.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.galtenia.rotilaousku.anak.terbaru.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // Previous and next go to the service only while it plays this playlist. Otherwise
                // only the local cursor moves and the rows are redrawn, so the highlight changes
                // without any playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The toggle reads the stored mode, so it flips whatever was last saved rather
                // than what the button shows.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                RepeatMode mode = getRepeatMode();
                // Taps cycle the mode: OFF becomes ONE_TRACK, ONE_TRACK becomes ALL_TRACKS, and
                // ALL_TRACKS becomes OFF.
                switch (mode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
       }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        AudioItem audioItem = null;
        // The item id is the row index; an id of -1 means the item did not come from a row menu
        // and goes to the superclass.
        int index = item.getItemId();

        if (index != -1) {
            switch (item.getGroupId()) {
            case 1: // Ringtone
                if (ringtoneEnabled) {
                    // Setting a sound takes two grants in order: first the write-settings grant
                    // (through the system screen if it is missing), then storage permission in
                    // setSoundWithPermission.
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, index);
                    } else {
                        requestWriteSettings(1, index);
                    }
                }
                break;
            case 2: // Notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, index);
                    } else {
                        requestWriteSettings(2, index);
                    }
                }
                break;
            case 3: // Alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, index);
                    } else {
                        requestWriteSettings(3, index);
                    }
                }
                break;
            case 4: // Share
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // The share text is built like the list text, with the same fallback
                            // to the app name as the toolbar share action.
                            String sMessage = nowPlayingText(audioItem);
                            if (sMessage.length() == 0) {
                                sMessage = getString(R.string.listening_to, AppUtils.getAppName(this, appLabelRes));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, sMessage);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6: // Track info
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // The track info is requested when the progress dialog is prepared
                        gettingTrackInfo = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11: // Start download
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    // Downloads apply only to cacheable items that are not live streams. With the
                    // cache service bound, it is called directly; otherwise an intent starts the
                    // service with autoplay on.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, true);
                        } else {
                            Intent downloadIntent = new Intent("com.galtenia.rotilaousku.anak.terbaru.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.galtenia.rotilaousku.anak.terbaru.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.galtenia.rotilaousku.anak.terbaru.extra.AUTOPLAY", true);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            // This is the same as the previous case but with autoplay off, so the download
            // finishes without playback.
            case 12: // Start background download
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, false);
                        } else {
                            Intent downloadIntent = new Intent("com.galtenia.rotilaousku.anak.terbaru.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.galtenia.rotilaousku.anak.terbaru.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.galtenia.rotilaousku.anak.terbaru.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case 13: // Cancel download
                // Cancelling needs a bound cache service; there is no intent fallback for it.
                if (playlist != null && cacheService != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 19: // Delete download
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Deleting falls back to a DELETE intent when the cache service is not
                        // bound.
                        if (cacheService != null) {
                            cacheService.deleteAudio(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.galtenia.rotilaousku.anak.terbaru.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.galtenia.rotilaousku.anak.terbaru.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            // Both choices play the row through playTrack; which copy the service uses is left to
            // the service.
            case 14: // Play from cache
            case 15: // Start streaming
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16: // Pause
                // If this track is playing from the current playlist, pause the audio
                if (audioService != null && playlist != null) {
                    // Pause, stop and reset act on the playback service only when the row is the
                    // current track of the playlist the service is playing. For any other row,
                    // pause and stop do nothing.
                    boolean playingCurrentTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
                    if (playingCurrentTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoplay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case 17: // Stop
                // If this track is playing from the current playlist, stop the audio service
                if (audioService != null && playlist != null) {
                    boolean playingCurrentTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
                    if (playingCurrentTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoplay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            case 18: // Reset progress
                if (audioService != null && playlist != null) {
                    boolean playingCurrentTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
                    boolean updated = false;
                    // If this track is playing from the current playlist, move the audio service
                    // back to the beginning of the track and reset its saved progress
                    if (playingCurrentTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoplay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemKey(index), 0);
                        }
                        updated = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getItemKey(index), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            default:
                // An unknown group returns the superclass result directly, without setting
                // handled.
                return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return (handled);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Activity Title for Audio280933
        setToolbarTitle(R.string.Audio280933_activity_title);
        // The controls bar is inflated from a stub. With NO_ID as the inflated id, the inflated
        // root keeps the id from its own layout, and that id is what later lookups of
        // R.id.music_controls find.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Click handlers are attached only to buttons the layout has; onClick tells them apart by
        // view id.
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
        ImageButton b = (ImageButton)findViewById(R.id.prev);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton)findViewById(R.id.next);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton)findViewById(R.id.indicator_repeat);
        if (b != null) {
            b.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The label is looked up once, on the first onCreate of this instance.
        if (appLabelRes == -1) {
            appLabelRes = AppUtils.getAppLabelRes(this);
        }
        
        boolean isLoadingTrackInfo = false;
        // State saved by onSaveInstanceState is read back here under the same keys. A saved item
        // still waiting for info marks that a fetch was in progress.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                isLoadingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // No automatic restart of track 0 is requested on creation.
        restorePending = false;

        // See if a load or expand is in progress
        if (!Audio280933_PlaylistManager.isLoadingOrExpanding(this)) {
            // Load the saved playlist if the tracks can be expanded, otherwise build it from resources
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio280933_track_types, R.array.Audio280933_track_files);
            // For an expandable playlist, the saved file is requested with a maximum age of one
            // day, or 0 when the track info dialog or its fetch is being restored. The refresh
            // action is shown.
            if (playlistExpandable) {
                needRefreshAction = true;
                // Maximum age of the saved playlist
                long millis = (showingTrackInfo || isLoadingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
                loadPlaylist(millis);
            } else {
                // Otherwise the playlist is built straight from the four resource arrays and the
                // list is filled at once, without a trip through the manager service.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio280933/playlist_765826_688754_280933";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio280933_track_files, R.array.Audio280933_track_titles, R.array.Audio280933_track_descriptions, R.array.Audio280933_track_types);
                resourceExpander.loadMode = LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // While the manager is busy loading or expanding, no new request goes out. A fresh
            // start works out whether the refresh action is needed, and a running expansion gets
            // its spinner back.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio280933_track_types, R.array.Audio280933_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio280933_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The hardware volume keys change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);
        
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Theme colors apply until onToolbarSwatchReady delivers a swatch.
        applyColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int dialogNumber) {
        Dialog dialog;
        switch (dialogNumber) {
        // Dialog 2 is the track info view; OK and cancel both clear showingTrackInfo so it is not
        // shown again after recreation.
        case 2:
            LayoutInflater factory = LayoutInflater.from(this);
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }
            ).setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            }).create();
            break;
        // Dialog 3 is the indeterminate progress dialog. Cancelling it stops a running fetch and
        // removes the dialog, so the next showDialog(3) builds and prepares it from scratch.
        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface d) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        gettingTrackInfo = null;
                        // Remove the progress dialog if it is showing
                        removeDialog(3);
                    }
                }
            });
            break;
        default:
            dialog = super.onCreateDialog(dialogNumber);
            break;
        }
        
        return (dialog);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Show share action if enabled
        if (showShareAction) {
            // The share action is pinned to the toolbar with the share icon whenever
            // showShareAction is set.
            MenuItem item = menu.findItem(R.id.share);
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
        
        // The refresh item is kept only when the playlist can be refreshed. A spinner requested
        // before the menu existed is started now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return (super.onCreateOptionsMenu(inflater, menu, false));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A running fetch is cancelled so it cannot call back into this destroyed activity, and
        // the service reference is dropped.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        String sMessage = "";
        switch (item.getItemId()) {
        // Repeat choices count as handled only when a playlist is loaded; otherwise the superclass
        // gets the item.
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        // The shuffle cases leave handled false, so the superclass is still asked after the mode
        // changes.
        case R.id.shuffle_mode_on:
            setShuffleMode(ShuffleMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.share:
            // While the service has a track, its now-playing text is used unless it equals the
            // no_track string, followed by a shareable uri. Otherwise the local current item is
            // used, and as a last resort the app name.
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    sMessage = getString(R.string.listening_to, title);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.hasShareableUri()) {
                    if (sMessage.length() > 0) sMessage += " ";
                    sMessage += audioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem audioItem = playlist.getCurrentItem();
                sMessage = nowPlayingText(audioItem);
            }
            if (sMessage.length() == 0) {
                sMessage = getString(R.string.listening_to, AppUtils.getAppName(this, appLabelRes));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, sMessage);
            startActivity(shareIntent);
            handled = true;
            break;
        case R.id.refresh:
            // The scroll position is saved before expanding, so refreshList can restore it when
            // the expanded list arrives.
            savePreferences();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.goto_current_track:
            // This choice only shows the "no current track" toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;
        default:
            break;
        }
        return (handled || super.onOptionsItemSelected(item));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and playback state are saved every time the activity pauses.
        savePreferences();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int dialogNumber, Dialog dialog) {
        super.onPrepareDialog(dialogNumber, dialog);
        switch (dialogNumber) {
        case 2:
            // Each section of the info dialog (artist, album, year, stream data, description) is
            // shown with its heading and divider only when its text is non-empty, and hidden
            // completely otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }

                View hr_artist = trackInfoView.findViewById(R.id.artist_heading);
                View vr_artist = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (hr_artist != null) hr_artist.setVisibility(View.VISIBLE);
                    if (vr_artist != null) vr_artist.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (hr_artist != null) hr_artist.setVisibility(View.GONE);
                    if (vr_artist != null) vr_artist.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
                View hr_album = trackInfoView.findViewById(R.id.album_heading);
                View vr_album = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (hr_album != null) hr_album.setVisibility(View.VISIBLE);
                    if (vr_album != null) vr_album.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (hr_album != null) hr_album.setVisibility(View.GONE);
                    if (vr_album != null) vr_album.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
                View hr_year = trackInfoView.findViewById(R.id.year_heading);
                View vr_year = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (hr_year != null) hr_year.setVisibility(View.VISIBLE);
                    if (vr_year != null) vr_year.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (hr_year != null) hr_year.setVisibility(View.GONE);
                    if (vr_year != null) vr_year.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                View hr_shoutcast = trackInfoView.findViewById(R.id.shoutcast_heading);
                View vr_shoutcast = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (hr_shoutcast != null) hr_shoutcast.setVisibility(View.VISIBLE);
                    if (vr_shoutcast != null) vr_shoutcast.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (hr_shoutcast != null) hr_shoutcast.setVisibility(View.GONE);
                    if (vr_shoutcast != null) vr_shoutcast.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                View hr_description = trackInfoView.findViewById(R.id.description_heading);
                View vr_description = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (hr_description != null) hr_description.setVisibility(View.VISIBLE);
                    if (vr_description != null) vr_description.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // Scrolling is posted so it runs after the dialog lays out the
                        // description; a saved position then restores where the user was reading.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (hr_description != null) hr_description.setVisibility(View.GONE);
                    if (vr_description != null) vr_description.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
            }
            break;
        
        // Dialog 3 is prepared each time it is shown, so this is where a fetch for
        // gettingTrackInfo starts. The result reaches showTrackInfo through a callback.
        case 3:
            AudioItem audioItem = gettingTrackInfo;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // A live source is read with MetadataTask only when its url differs from
                    // lastBadUrl. Otherwise the dialog is shown at once with an empty result, so the
                    // listener section stays hidden.
                    if (isNotLastBadUrl(audioItem.uri)) {
                        gettingTrackInfo = audioItem;
                        // Start the task that gets the track info from the given url; a status
                        // page that failed is recorded in lastBadUrl
                        MetadataTask mediaLoader = new MetadataTask(new Audio280933_MetadataFetchCallback(this, audioItem));
                        trackInfoTask = mediaLoader;
                        mediaLoader.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, LoadResult.empty());
                    }
                } else {
                    gettingTrackInfo = audioItem;
                    // Shows the track's tags once they are read
                    TrackInfoCallback listener = new Audio280933_TrackInfoReadyCallback(this, audioItem);
                    // Assets are read through a file descriptor from the asset manager; other
                    // items go to a task that takes the uri.
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        trackInfoTask = assetInfoTask;
                        try {
                            // Assets are opened relative to the playlist folder. For example,
                            // folder "tracks" and url "a.mp3" open "tracks/a.mp3", and an empty or
                            // null folder, or a list still reloading after a rotation, opens "a.mp3"
                            // as is.
                            String url = audioItem.uri;
                            String playlistFolder = playlist != null ? playlist.folder : null;
                            if (playlistFolder != null && !"".equals(playlistFolder)) {
                                url = playlistFolder + "/" + url;
                            }
                            AssetFileDescriptor fileDescriptor = getAssets().openFd(url);
                            assetInfoTask.execute(new AssetFileDescriptor[]{fileDescriptor});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new AssetErrorRunnable(this, audioItem));
                            }
                        }
                    } else {
                        FileTrackInfoTask fileTrackInfoTask = new FileTrackInfoTask(listener);
                        trackInfoTask = fileTrackInfoTask;
                        fileTrackInfoTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // With no pending item, the progress dialog is closed from a posted runnable,
                // since it is not yet showing while it is being prepared.
                if (handler != null) {
                    handler.post(new NoTrackRunnable(this));
                }
            }
            break;
        
        default:
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the menu items that match the current shuffle and repeat modes
        int id;
        ShuffleMode shuffleMode;
        RepeatMode repeatMode;
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                shuffleMode = getShuffleMode();
                // The submenu item that matches the stored shuffle mode is checked, and any mode
                // other than SEQUENTIAL checks "on".
                id = (shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                repeatMode = getRepeatMode();
                // The stored repeat mode picks the checked item, and unknown values count as off.
                switch (repeatMode) {
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                case OFF:
                default:
                    id = R.id.repeat_mode_off;
                    break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return (super.onPrepareOptionsMenu(menu));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        switch (requestCode) {
        case 1:
            // Codes 1 to 3 match the sound type stored earlier, and the row comes from
            // pendingItemIndex. An empty result array (an interrupted request) or a denial sets
            // nothing.
            if ((results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED)) {
                setSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if ((results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED)) {
                setSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if ((results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED)) {
                setSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, results);
            break;
        }
        // The pending request is cleared after any result, including codes passed to the
        // superclass.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }


    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are reloaded on restart. EXPANDED status expands again, SAVED
        // loads the file with a one-day maximum age, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            // Expand or reload the playlist depending on its saved status
            PlaylistStatus playlistStatus = Audio280933_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flags that this activity is being recreated with a kept instance; onPause clears the
        // flag again.
        retainingInstance = true;
        return (super.onRetainCustomNonConfigurationInstance());
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        
        // The pending item is saved only while a fetch is outstanding, because its presence is
        // what onCreate checks.
        if (gettingTrackInfo != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        savedInstanceState.putString("LastBad7Html", lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog only while it is showing; otherwise the
        // last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);

        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getDefaultPlayMode(this);
        // Bind to the audio service
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.galtenia.rotilaousku.anak.terbaru.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.galtenia.rotilaousku.anak.terbaru.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playbackConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound with it
        if (!cacheBound) {
            // The cache service is bound on each start unless it is still connected.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when null. onStop unregisters it and sets
        // it back to null, so every start registers it exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.galtenia.rotilaousku.anak.terbaru.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.galtenia.rotilaousku.anak.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.galtenia.rotilaousku.anak.terbaru.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.galtenia.rotilaousku.anak.terbaru.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.galtenia.rotilaousku.anak.terbaru.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.galtenia.rotilaousku.anak.terbaru.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.galtenia.rotilaousku.anak.terbaru.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.galtenia.rotilaousku.anak.terbaru.Audio280933.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.galtenia.rotilaousku.anak.terbaru.Audio280933.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.galtenia.rotilaousku.anak.terbaru.Audio280933.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.galtenia.rotilaousku.anak.terbaru.Audio280933.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.galtenia.rotilaousku.anak.terbaru.Audio280933.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // The playback UI is refreshed from whatever service reference is held now; the connection
        // callback refreshes it again once binding completes.
        updatePlaybackUi();
    }


    
    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved on stop unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio280933_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding covers both a finished bind and one still pending.
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The cached views are cleared so they are looked up again after restart, and clearing
        // seekBar also ends the progress tick chain.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int headerSwatch) {
        // The controls bar takes the toolbar swatch only when a real one (not -1) arrives;
        // applyColors handles a header swatch of -1 by falling back to the theme.
        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(headerSwatch);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies the layout that the superclass's onCreate installs.
        setContentView(R.layout.audio_main);
    }

    // =================================================================================================================

    final class CacheSyncTask extends AsyncTask {

        /**
         * Set before execute; the background work reads the activity's playlist and services
         * through it directly.
         */
        Audio280933 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            int i, count;
            CacheItem.CacheState state;
            String url;
            AudioItem plItem;
            AudioItem currentItem;
            boolean changed = false;
            boolean keepCache;
            boolean autoDownload;
            boolean samePlaylist;
            boolean isCurrentTrack;
            boolean fileExists;

            // Without a playlist or a cache service, nothing is checked and the result is false.
            if (activity.playlist == null || activity.cacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.cacheService;
                }
            } else {
                // keepCache and autoDownload are read once per run.
                keepCache = CacheSettings.isCacheEnabled();
                autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // Rows are matched against the service's current item only when the service
                    // plays this playlist; otherwise an empty item stands in, and no row counts as
                    // current.
                    samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    currentItem = (samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    count = activity.playlist.size();
                    for (i = 0; i < count; i++) {
                        // Cancellation is checked before each row, so onStop can stop a long scan.
                        if (isCancelled()) {
                            break;
                        }
                        plItem = activity.playlist.getItem(i);
                        if (plItem != null) {
                            url = plItem.uri;
                            isCurrentTrack = plItem.isSameItem(currentItem);
                            // If the item is cached, check that its file still exists and that its
                            // state matches the audio service playback state
                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                fileExists = cacheItem.exists;
                                if (fileExists) {
                                    // A record marked as existing keeps that mark only if caching
                                    // is enabled and its file is still on disk. When caching is
                                    // disabled, every existing mark is cleared.
                                    if (keepCache && activity.cacheService != null && url != null && url.length() > 0) {
                                        fileExists = new File(activity.cacheService.getFilePath(url)).exists();
                                    } else {
                                        fileExists = false;
                                    }
                                    if (!fileExists) {
                                        activity.cacheService.setExists(url, false);
                                        changed = true;
                                    }
                                }
                                state = cacheItem.state;
                                // If the item is queued and automatic downloads are enabled, add the
                                // item to the download queue
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (plItem.isCacheable() && !plItem.type.isLiveStream()) {
                                        activity.cacheService.download(plItem.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!samePlaylist || !isCurrentTrack) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // If this is the current item, make sure its state is updated
                            if (samePlaylist) {
                                if (isCurrentTrack) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        } else {
                                            activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        }
                                        changed = true;
                                    } else if (activity.audioService.isPaused()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Check that the files of the cached items of the playlist still exist
                    count = activity.playlist.size();
                    for (i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        plItem = activity.playlist.getItem(i);
                        if (plItem != null) {
                            url = plItem.uri;
                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                fileExists = cacheItem.exists;
                                if (fileExists) {
                                    if (keepCache && activity.cacheService != null && url != null && url.length() > 0) {
                                        fileExists = new File(activity.cacheService.getFilePath(url)).exists();
                                    } else {
                                        fileExists = false;
                                    }
                                    if (!fileExists) {
                                        activity.cacheService.setExists(url, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }                        
            }
            return (new Boolean(changed));
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = ((Boolean)result).booleanValue();
            // The rows are redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }

    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A loaded playlist replaces the local one and takes the stored shuffle and repeat
            // modes. samePlaylist is worked out beforehand, against the old local playlist.
            if ("com.galtenia.rotilaousku.anak.terbaru.Audio280933.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean samePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio280933_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    if (audioService != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean otherPlaylist = false;
                        if (servicePlaylist != null) {
                            Playlist.checkState();
                            if (!servicePlaylist.isEqualTo(playlist)) {
                                // When the service plays the same playlist in a different form,
                                // the current track is carried over. The service's own index is
                                // kept unless it is -1 or points at a different item than the
                                // service's current item; in that case the loaded list is searched
                                // by item and then by uri. For example, if the service is on index
                                // 3 but playing an item found at index 5 of the loaded list, index
                                // 5 becomes current.
                                if (servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                                    int currentTrack = servicePlaylist.getCurrentIndex();
                                    if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                                        AudioItem currentItem = audioService.getCurrentItem();
                                        if (currentItem != null) {
                                            currentTrack = loadedPlaylist.indexOf(currentItem);
                                            if (currentTrack == -1) {
                                                currentTrack = loadedPlaylist.indexOfUri(currentItem.uri);
                                            }
                                        } else {
                                            currentTrack = -1;
                                        }
                                    }
                                    if (loadedPlaylist.isValidIndex(currentTrack)) {
                                        loadedPlaylist.setCurrentIndex(currentTrack);
                                    }
                                } else {
                                    // A service on a different playlist is marked so that its
                                    // playlist and state are left untouched.
                                    otherPlaylist = true;
                                }
                            }
                            if (!otherPlaylist) {
                                // Otherwise the loaded playlist takes the service's playback state
                                // and is handed to the service.
                                loadedPlaylist.playbackState = audioService.getState();
                            }
                        }
                        // Leave the service alone if it is playing a different playlist
                        if (!otherPlaylist) {
                            audioService.setPlaylist(loadedPlaylist);
                            audioService.startIndex = 0;
                        }
                    }
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded playlist is written back to its file, then the UI is synced with
                    // the service and the time view blinks if playback is paused.
                    savePlaylistToFile();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
						AudioService.PlaybackState playbackState = audioService.getState();
						if (playbackState == AudioService.PlaybackState.Paused) {
                            if (blinkRunnable != null) {
                                blinkRunnable.start();
                            }
                        }
                    }
                }
            } else if ("com.galtenia.rotilaousku.anak.terbaru.Audio280933.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.galtenia.rotilaousku.anak.terbaru.Audio280933.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // An expanded playlist is merged the same way as a loaded one. It is not saved
                // here, because the expand request asked the manager to save it, and the spinner
                // stops afterwards.
                boolean samePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio280933_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    if (audioService != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean otherPlaylist = false;
                        if (servicePlaylist != null) {
                            Playlist.checkState();
                            if (!servicePlaylist.isEqualTo(playlist)) {
                                if (servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                                    int currentTrack = servicePlaylist.getCurrentIndex();
                                    if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                                        AudioItem currentItem = audioService.getCurrentItem();
                                        if (currentItem != null) {
                                            currentTrack = loadedPlaylist.indexOf(currentItem);
                                            if (currentTrack == -1) {
                                                currentTrack = loadedPlaylist.indexOfUri(currentItem.uri);
                                            }
                                        } else {
                                            currentTrack = -1;
                                        }
                                    }
                                    if (loadedPlaylist.isValidIndex(currentTrack)) {
                                        loadedPlaylist.setCurrentIndex(currentTrack);
                                    }
                                } else {
                                    otherPlaylist = true;
                                }
                            }
                            if (!otherPlaylist) {
                                loadedPlaylist.playbackState = audioService.getState();
                            }
                        }
                        // Leave the service alone if it is playing a different playlist
                        if (!otherPlaylist) {
                            audioService.setPlaylist(loadedPlaylist);
                            audioService.startIndex = 0;
                        }
                    }
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if (!"com.galtenia.rotilaousku.anak.terbaru.Audio280933.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.galtenia.rotilaousku.anak.terbaru.Audio280933.PlaylistManager.broadcast.ERROR".equals(action)) {
                String sStatus = intent.getStringExtra("com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.STATUS");
                if (sStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(sStatus);
                    switch (status) {
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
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

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service is playing this activity's playlist.
            if (isPlayingCurrentPlaylist()) {
                if ("com.galtenia.rotilaousku.anak.terbaru.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.galtenia.rotilaousku.anak.terbaru.extra.STATE");
                    intent.getIntExtra("com.galtenia.rotilaousku.anak.terbaru.extra.PLAYER_TYPE", 0);
                    // The state name must match an AudioService.PlaybackState constant, because
                    // valueOf throws for any other name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                    // Playing refreshes the seek bar and times, shows pause and ends blinking with
                    // the time view visible.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkRunnable != null && currentTimeView != null) {
                            blinkRunnable.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Stopped resets the bar and time to zero, shows play and ends blinking. The
                    // title is blanked unless it is null or already reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkRunnable != null && currentTimeView != null) {
                            blinkRunnable.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                        } else {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the upcoming title and the pause button before playback
                    // begins, and resets the position display.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkRunnable != null && currentTimeView != null) {
                            blinkRunnable.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Paused shows play and starts the blinking time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkRunnable != null) {
                            blinkRunnable.start();
                        }
                        break;
                    }
                    // The rows are redrawn after each state change so their per-track state
                    // follows the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.galtenia.rotilaousku.anak.terbaru.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates apply only while the seek bar is cached; after onStop they
                    // are dropped until updatePlaybackUi finds the bar again.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.galtenia.rotilaousku.anak.terbaru.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.galtenia.rotilaousku.anak.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.galtenia.rotilaousku.anak.terbaru.extra.NOW_PLAYING_TEXT");
                    // In case now playing text has changed after stop, it should be ignored
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                            } else {
                                nowPlayingText = "";
                            }
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if (!"com.galtenia.rotilaousku.anak.terbaru.broadcast.TRACK_CHANGED".equals(action)
                        && "com.galtenia.rotilaousku.anak.terbaru.broadcast.ERROR".equals(action)) {
                    // An error message from the service replaces the title; a missing message
                    // changes nothing.
                    String errorMessage = intent.getStringExtra("com.galtenia.rotilaousku.anak.terbaru.extra.ERROR_MESSAGE");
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



    final class AssetErrorRunnable implements Runnable {

        String message;
        Audio280933 activity;
    
        /**
         * The message is built at construction with the same folder joining as the asset open. For
         * example, folder "tracks" and uri "a.mp3" give "tracks/a.mp3", so the toast names the
         * path that failed.
         */
        public AssetErrorRunnable(Audio280933 activity, AudioItem audioItem) {
            this.activity = activity;
            // Reads the outer activity's playlist, which has no folder while it reloads.
            String playlistFolder = playlist != null ? playlist.folder : null;
            String filePath = audioItem.uri;
            if (playlistFolder != null && !"".equals(playlistFolder)) {
                filePath = playlistFolder + "/" + audioItem.uri;
            }
            message = activity.getString(R.string.asset_info_error, filePath);
        }
    
        @Override
        public void run() {
            // The progress dialog is removed before the error toast, so the next track info
            // request builds it again.
            activity.removeDialog(3);
            Toast toast = Toast.makeText(activity, message, Toast.LENGTH_LONG);
            if (toast != null) {
                toast.show();
            }
        }
    }
    
    final class NoTrackRunnable implements Runnable {
    
        Audio280933 activity;
    
        public NoTrackRunnable(Audio280933 activity) {
            this.activity = activity;
        }
    
        @Override
        public final void run() {
            // Closes the progress dialog and reports that there is no track to describe.
            activity.removeDialog(3);
            Toast toast = Toast.makeText(activity, getString(R.string.no_track), Toast.LENGTH_LONG);
            if (toast != null) {
                toast.show();
            }
        }
    }
    
    // Shows the track info read from a file or asset
    final class TrackInfoListener implements MetadataTask.Listener {
    
        AudioItem item;
        Audio280933 activity;
    
        public TrackInfoListener(Audio280933 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }
    
        @Override
        public void onMetadataLoaded(LoadResult result) {
            // showTrackInfo posts its work to the main thread, so this callback can run on any
            // thread.
            activity.showTrackInfo(item, result);
        }
    }
    
    // Shows the track info read from a live stream
    final class MetadataListener implements MetadataTask.Listener {
    
        Audio280933 activity;
        AudioItem audioItem;
    
        public MetadataListener(Audio280933 activity, AudioItem audioItem) {
            this.activity = activity;
            this.audioItem = audioItem;
        }
    
        @Override
        public void onMetadataLoaded(LoadResult result) {
            // Delivers the stream result the same way; an empty result leaves the listener section
            // hidden.
            activity.showTrackInfo(audioItem, result);
        }
    }

}
