/*
 * Runs an audio list screen: it builds or loads a Playlist, shows it in a RecyclerView, and sends
 * play, pause, stop, skip, seek, shuffle and repeat requests to a bound AudioService, through
 * intents and through direct calls. onStart binds the player and cache services and registers
 * three broadcast receivers. onStop saves an expandable playlist, cancels the cache status task,
 * unbinds the services and unregisters the receivers, so these bindings and receivers exist only
 * between the two calls. Loading and expanding the playlist happen in Audio280371_PlaylistManager,
 * whose broadcasts hand the new list back through getCurrentPlaylist; attachPlaylist then
 * reconciles it with the list the service already holds. Track info, ringtone assignment and
 * sharing start from context menus and dialogs, and keep their progress in pending fields across
 * the asynchronous steps. Shuffle and repeat modes live in a shared preferences file and are read
 * back on each query.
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

import com.galtenia.rotilaousku.anak.terbaru.AudioService.PlaybackState;
import com.galtenia.rotilaousku.anak.terbaru.Playlist.AdvanceReason;
import com.galtenia.rotilaousku.anak.terbaru.Playlist.RepeatMode;
import com.galtenia.rotilaousku.anak.terbaru.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio280371 extends AndromoActivity
	implements View.OnClickListener,
	AudioListAdapter.ItemClickListener,
	AudioListAdapter.ItemContextMenuListener {

	private static boolean firstRun = true;
	/**
	 * A single helper shared by every instance of the screen; isParentReachable asks it, under the
	 * "material" key, whether the parent screen can be navigated to.
	 */
	private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

	/*
	 * GUI Constants
	 */
	static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Ids for the managed dialogs. The progress dialog is shown first, and its onPrepareDialog
	 * pass starts the metadata load. The info dialog replaces it when showTrackInfo runs with the
	 * result.
	 */
	static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	/**
	 * Created once by showToast and then reused, so a new message replaces the text of the toast
	 * already on screen instead of queuing another toast behind it.
	 */
	private Toast toast;
	/**
	 * Base toolbar color from onToolbarSwatchReady, painted behind the music controls bar. It
	 * stays unset while the swatch reports -1.
	 */
	private int toolbarColor;
	/**
	 * Starting tint until applyThemeColors replaces it with the toolbar theme's primary color or a
	 * swatch color. It tints the play, pause and skip icons and the time and title texts.
	 */
	private int normalColor = -536870913;
	/**
	 * Derived in applyThemeColors from the toolbar theme's secondary color, with normalColor as
	 * the fallback. It tints the shuffle and repeat icons, and the indicators use it for their off
	 * state.
	 */
	private int activeColor = -536870913;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	/**
	 * Play and pause are looked up lazily here and in updatePlayButtons. updatePlayButtons keeps
	 * exactly one of the two visible at a time.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Set only while the options menu keeps its refresh item. showRefreshSpinner and
	 * hideRefreshSpinner swap its action view, and do nothing to the menu while it is null.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before the menu existed, so onCreateOptionsMenu can show the
	 * spinner once the item is there. It is saved in the instance state so a rotation keeps it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It becomes true whenever the
	 * track resources can be expanded, and it survives recreation through the saved bundle.
	 */
	private boolean needRefreshAction;
	/**
	 * The visibility that the next blink tick applies to the current time text. The blink runnable
	 * flips it after every tick.
	 */
	private boolean blinkOn = false;
	/**
	 * Created with the activity, so posted work runs on the main thread. Task callbacks post their
	 * dialog changes through it.
	 */
	final private Handler mainHandler = new Handler();
	/*
	 * State
	 */
	private Playlist playlist;
	/**
	 * True from onServiceConnected until the service disconnects or onStop unbinds it. Together
	 * with bindingRequested it guards against binding twice.
	 */
	private boolean playerBound;
	/**
	 * Set while the system retains the instance across a configuration change, and cleared again
	 * in every onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Read from PodcastPreferences on each onStart.
	 */
	private PlayerMode playerType = PlayerMode.STREAM;
	/**
	 * True when the track resources describe a playlist that the manager must expand. It controls
	 * saving in onStop, reloading in onRestart and the refresh menu item.
	 */
	private boolean playlistExpandable;
	/**
	 * Checked in onServiceConnected and refreshList. When set and both the list and the service
	 * are present, they play track 0 and clear the flag.
	 */
	private boolean pendingExpand;
	/**
	 * The last text passed to setTrackTitle. It is saved and restored so the title line survives
	 * recreation, and the stop handling compares it against the no_track string.
	 */
	private String statusText;
	// Track Info States
	boolean showingTrackInfo;
	/**
	 * The content view of the info dialog, inflated in onCreateDialog. onPrepareDialog fills it,
	 * and onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog, restored by a post after rotation. It is reset to 0
	 * whenever new info is shown, so fresh info opens at the top.
	 */
	int trackInfoScrollY;
	/**
	 * The section texts rendered by onPrepareDialog, written by setTrackInfo and saved across
	 * recreation. An empty or null value hides that section's heading, divider and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being loaded. It is saved as a Parcelable, so after recreation the
	 * progress dialog restarts the load for the same item; it is cleared once the info arrives or
	 * the load fails.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running metadata loader. It is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed, and cleared when the result is shown.
	 */
	TrackInfoTask pendingInfoTask;
	/**
	 * Volatile so that a write from the background metadata helper is seen on the main thread.
	 * isNewTrackInfo skips the query when a stream uri equals this value, and the value is saved
	 * across recreation.
	 */
	volatile String lastBadUrl;
	/*
	 * Services
	 */
	private AudioService audioService;
	/**
	 * Taken from the cache binder. When it is null, context actions fall back to starting
	 * AudioCacheService with an intent.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * Set when a bind is issued, before the connection callback fires. It keeps onStart from
	 * binding a second time, and it makes onStop unbind even if onServiceConnected never ran.
	 */
	private boolean bindingRequested = false;
	/**
	 * Dropped when the cache connection ends.
	 */
	private AudioCacheStore playlistAdapter;
	/*
	 * Intent Request Data
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestPosition = -1;
	/*
	 * Settings
	 */
	private boolean ringtoneEnabled = true;
	/**
	 * Like ringtoneEnabled, these switches decide which context menu entries are added and whether
	 * their actions run. shareMenuEnabled controls the toolbar share item instead.
	 */
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * -1 until onCreate resolves it. It names the app in the fallback share text.
	 */
	int appLabelRes = -1;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * The cache reconciliation pass started on each cache connection. onStop cancels it and clears
	 * this field.
	 */
	private CacheStatusTask cacheTask;
	/**
	 * Keeps the seek bar and the time text following playback. It reschedules itself once a
	 * second, and only while the service reports that it is playing, so a pause or stop ends the
	 * loop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 from the service means that none is known. The bar is
					// handed -1 as well, and the text shows "0:00" instead of a formatted time.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	/**
	 * Receives the player service. When it connects, the service and the activity come to share
	 * one playlist instance whenever the service is empty or already holds the same list.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries a reference to the service. get() yields the instance that every
			// later call in this activity goes through.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			playerBound = true;
			updateSeekBar();
			// A paused service blinks the time, as the receiver does for Paused.
			if (audioService.getState() == PlaybackState.Paused) {
				// Starts the time blinking when the service is already paused at connect time.
				if (blinkHandler != null) {
					blinkHandler.start();
				}
			}
			if (playlist != null) {
				if (audioService != null) {
					Playlist serviceList = audioService.getPlaylist();
					// An empty service takes this activity's list without autoplay. A service
					// already holding the same playlist keeps its own instance, and the activity
					// and adapter adopt it so that both share the current index and playback
					// state. A different list on the service is left alone.
					if (serviceList == null || serviceList.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoplay(false);
					} else if (playlist.isSamePlaylist(serviceList)) {
						playlist = serviceList;
						audioService.startIndex = 0;
						audioService.setAutoplay(false);
						AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
						if (listAdapter != null) {
							listAdapter.setPlaylist(serviceList);
						}
					}
					// First song
					if (pendingExpand) {
						// A list expansion that finished before the service connected starts its
						// first track now.
						playTrack(0);
						pendingExpand = false;
					}
				}
			}
			// The modes are read from the shared preferences, so the icons match the stored
			// settings whichever list the service holds.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			playerBound = false;
		}
	};
	/**
	 * When the cache service connects, it loads the named cache file and starts a CacheStatusTask
	 * that reconciles cache entries with the playlist.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			audioCacheService.requestCache("Audio280371_cache.dat");
			cacheTask = new CacheStatusTask();
			cacheTask.activity = Audio280371.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Dropped together with the cache connection.
			playlistAdapter = null;
		}
	};
	// Used for auto-blinking the current song time
	private BlinkRunnable blinkHandler = new BlinkRunnable(
		new Runnable() {
			@Override
			public void run() {
				// Each tick either shows the time (blinkOn true) or hides it (blinkOn false), then
				// flips the flag, so the time alternates while playback is paused.
				if (currentTimeView != null) {
					if (blinkOn) {
						currentTimeView.setVisibility(View.VISIBLE);
					} else {
						currentTimeView.setVisibility(View.INVISIBLE);
					}
					blinkOn = !blinkOn;
				}
			}
		});
	/**
	 * Display rotation captured in onCreate; -1 means it was not read.
	 */
	private int lastRotation = -1;

	@Override
	public void onItemClick(int position) {
		// Negative positions are ignored; only a position of 0 or more reaches playTrack.
		if (position >= 0) {
			playTrack(position);
			analyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Builds the share text for one track. For example, title "Song", artist "A", no album and
	 * year "1999" give "Song (A, 1999)", and the uri follows after a space when hasShareableUri
	 * holds. An item without a title falls back to its uri, with no details added, and a null item
	 * contributes an empty title.
	 */
	private String describeItem(AudioItem item) {
		String text = "";

		String title = "";
		if (item != null) {
			title = item.title;
			// The title-less branch skips the artist, album, year and uri details entirely.
			if (title == null || title.length() == 0) {
				title = item.uri;
				if (title == null || title.length() == 0) {
					title = "";
				}
			} else {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// The parentheses are added only when at least one detail exists. Inside them the
				// details are joined by ", " in the order artist, album, year.
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				if (item.hasShareableUri()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
			}
		}

		// The assembled title is placed into the listening_to format string.
		text = getString(R.string.listening_to, title);

		return text;
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, final int position) {
		// No menu is built for a position outside the playlist. Group ids name the action and item
		// ids carry the position, which onContextItemSelected reads back.
		if ((playlist != null && playlist.isValidIndex(position)) == true) {
			AudioItem trackItem = playlist.getItem(position);
			if (trackItem != null) {
				menu.setHeaderTitle(trackItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry is offered only when the device reports telephony.
			if ((ringtoneEnabled && hasTelephony())) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio280371_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources()
			.getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Maps a RingtoneManager type to its display label for toasts. Any other value throws
	 * IllegalArgumentException, so callers pass one of the three types.
	 */
	private String getTypeName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared helper with the "material" key whether the parent screen can be reached.
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Handles the return from the system write-settings screen, using the request code stored
	 * before the screen opened.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
																	Intent data) {

		switch (requestCode) {
			case RequestCode.WRITE_SETTINGS: {
				// Once writing settings is allowed, the flow continues to the storage permission
				// step with the saved code and position. If either value is -1, nothing follows.
				if (canWriteSettings() == true) {
					if (pendingRequestCode != -1 && pendingRequestPosition != -1) {
						requestStoragePermission(pendingRequestCode, pendingRequestPosition);
					}
				} else {
					// A denied write-settings request ends the whole ringtone flow.
					pendingRequestCode = -1;
					pendingRequestPosition = -1;
				}
				break;
			}
			default: {
				break;
			}
		}
		// The superclass sees every result, including WRITE_SETTINGS.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
				case R.id.play:
					if (audioService != null) {
						// Before starting, the service is handed this activity's list, so Play
						// always plays this screen's playlist from its current index. An empty
						// reference falls back to index 0.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						Intent playIntent = new Intent(audioService.getPlayAction(),
								null,
								this,
								audioService.getClass());
						int index = 0;
						if (playlist != null) {
							index = playlist.getCurrentIndex();
						}
						playIntent.putExtra("com.galtenia.rotilaousku.anak.terbaru.extra.TRACK_INDEX", index);
						// Player type 0 matches the extra that onStart binds with.
						playIntent.putExtra("com.galtenia.rotilaousku.anak.terbaru.extra.PLAYER_TYPE", 0);
						startService(playIntent);
						analyticsEventName();
						getActivityTitleForAnalytics();
					}
					break;
				case R.id.pause:
					if (audioService != null) {
						startService(new Intent(audioService.getPauseAction(),
							null,
							this,
							audioService.getClass()));
					}
					break;
				case R.id.stop:
					if (audioService != null) {
						startService(new Intent(audioService.getStopAction(),
							null,
							this,
							audioService.getClass()));
					}
					break;
				case R.id.prev:
					// When the service holds this list, skipping goes through the service.
					// Otherwise only the local current index moves, and the list redraws to show
					// the new selection. Next below works the same way with advance.
					if (isPlayingPlaylist()) {
						startService(new Intent(audioService.getPreviousAction(),
							null,
							this,
							audioService.getClass()));
					} else if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.next:
					if (isPlayingPlaylist()) {
						startService(new Intent(audioService.getNextAction(),
							null,
							this,
							audioService.getClass()));
					} else if (playlist != null) {
						playlist.advance(AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.indicator_shuffle:
					// A toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
					// Each change shows a toast.
					ShuffleMode shuffle = getShuffleMode();
					// Update Shuffle Icon
					switch (shuffle) {
						case SEQUENTIAL: // Turn shuffle on
							setShuffleMode(ShuffleMode.SHUFFLE,
								getString(R.string.audio_shuffle_is_on));
							break;
						case SHUFFLE: // Turn shuffle off
						default:
							setShuffleMode(ShuffleMode.SEQUENTIAL,
								getString(R.string.audio_shuffle_is_off));

							break;
					}
					break;
				case R.id.indicator_repeat:
					// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
					// step.
					RepeatMode repeat = getRepeatMode();
					switch (repeat) {
						case OFF: // Off -> On
							setRepeatMode(RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK: // On Single -> On All
							setRepeatMode(RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS: // On All -> Off
							setRepeatMode(RepeatMode.OFF,
								getString(R.string.repeat_is_off));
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

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result;
		// The item id is the playlist position set in onCreateItemContextMenu. An id of -1 goes to the
		// superclass.
		int position = item.getItemId();
		// Every handled group returns true, even when its guard skipped the action. Unknown group
		// ids fall through to the superclass.
		if (position != -1) {
			switch (item.getGroupId()) {
				case 1: // Ringtone
					if (ringtoneEnabled) {
						// From Android M on, changing system sounds needs the write-settings
						// grant. Without it the user goes to the settings screen first, and
						// onActivityResult then continues with the storage permission step.
						if (canWriteSettings()) {
							requestStoragePermission(RequestCode.RINGTONE, position);
						} else {
							requestWriteSettings(RequestCode.RINGTONE, position);
						}
					}
					break;

				case 2: // Notification Sound
					if (notificationSoundEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(RequestCode.NOTIFICATION, position);
						} else {
							requestWriteSettings(RequestCode.NOTIFICATION, position);
						}
					}
					break;

				case 3: // Alarm Sound
					if (alarmSoundEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(RequestCode.ALARM, position);
						} else {
							requestWriteSettings(RequestCode.ALARM, position);
						}
					}
					break;

				case 4: // Share
					// The share text comes from describeItem. An empty text is replaced by the
					// app-name form of listening_to.
					if (shareEnabled) {
						Intent intent;
						if (playlist != null) {
							AudioItem trackItem = playlist.getItem(position);
							if (trackItem != null) {
								String message = describeItem(trackItem);
								if (message.length() == 0) {
									message = getString(R.string.listening_to,
										AppUtils.getAppName(this, appLabelRes));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, message);
							} else {
								Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
								intent = null;
							}
						} else {
							Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
							intent = null;
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;

				// Opens the progress dialog; its onPrepareDialog pass chooses the loader for the
				// item's type.
				case 6: // Track Info
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(position);
						if (trackItem != null) {
							trackItem.type.isLiveStream();
							// The item must be stored before showDialog, because onPrepareDialog
							// reads pendingTrackInfoItem to start the load.
							pendingTrackInfoItem = trackItem;
							showDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
					break;

				case 11: // Download and Autoplay
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(position);
						// Only cacheable, non-live items are downloaded. With the cache service
						// bound the call is direct; otherwise an intent starts the service and
						// carries the uri and whether playback should follow the download.
						if (trackItem != null
							&& trackItem.isCacheable()
							&& !trackItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(trackItem.uri, false, true);
							} else {
								Intent intent = new Intent(
									"com.galtenia.rotilaousku.anak.terbaru.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
								intent.putExtra("com.galtenia.rotilaousku.anak.terbaru.extra.FROM_URI", trackItem.uri);
								intent.putExtra("com.galtenia.rotilaousku.anak.terbaru.extra.AUTOPLAY", true);
								startService(intent);
							}
							analyticsEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;

				case 12: // Download
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(position);
						if (trackItem != null
							&& trackItem.isCacheable()
							&& !trackItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(trackItem.uri, false, false);
							} else {
								Intent intent = new Intent(
									"com.galtenia.rotilaousku.anak.terbaru.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
								intent.putExtra("com.galtenia.rotilaousku.anak.terbaru.extra.FROM_URI", trackItem.uri);
								intent.putExtra("com.galtenia.rotilaousku.anak.terbaru.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;

				case 13: // Stop Download
					if (playlist != null
						&& audioCacheService != null) {
						AudioItem trackItem = playlist.getItem(position);
						if (trackItem != null) {
							// Cancelling needs the bound cache service; without it this item does
							// nothing.
							audioCacheService.cancelDownload(trackItem.uri);
						}
					}
					break;

				// Both play groups take the same path as a tap on the row.
				case 14: // Play
				case 15:
					playTrack(position);
					analyticsEventName();
					getActivityTitleForAnalytics();
					break;

				case 16: { // Pause
					if (audioService != null
						&& playlist != null) {
						// Pause and stop act only when the service holds this list and the
						// position is its current track. For any other row the item does nothing.
						boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position);
						if (isCurrent) {
							audioService.startIndex = 0;
							audioService.setAutoplay(false);
							startService(new Intent(audioService.getPauseAction(),
								null,
								this,
								audioService.getClass()));
						}
					}
					break;
				}

				case 17: { // Stop
					if (audioService != null
						&& playlist != null) {
						boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position);
						if (isCurrent) {
							audioService.startIndex = 0;
							audioService.setAutoplay(false);
							startService(new Intent(audioService.getStopAction(),
								null,
								this,
								audioService.getClass()));
						}
					}
					break;
				}

				case 18: // Set to 0:00
					if (audioService != null
						&& playlist != null) {
						boolean doRefresh = false;
						// For the current track, the live player is rewound and the stored
						// progress reset, keyed by getItemKey. For any other row, only the stored
						// progress is cleared, and only when the cache service is bound. The list
						// redraws only if something changed.
						boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position);
						if (isCurrent) {
							audioService.startIndex = 0;
							audioService.setAutoplay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getItemKey(position), 0);
							}
							doRefresh = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemKey(position), 0);
							doRefresh = true;
						}

						if (doRefresh) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				case 19: // Delete from Cache
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(position);
						if (trackItem != null) {
							// Deletes the cached copy directly, or through an intent to
							// AudioCacheService when it is not bound.
							if (audioCacheService != null) {
								audioCacheService.deleteAudio(trackItem.uri);
							} else {
								Intent intent = new Intent(
									"com.galtenia.rotilaousku.anak.terbaru.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
								intent.putExtra("com.galtenia.rotilaousku.anak.terbaru.extra.FROM_URI", trackItem.uri);
								startService(intent);
							}
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}
			result = true;
		} else {
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio280371_activity_title);

		// Swap in the music controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The music controls live in a stub, so the bar is inflated here into the screen layout. A
		// failed inflate hides the stub.
		if (stub != null) {
			// Specify the layout to inflate
			stub.setLayoutResource(R.layout.music_controls);
			// Set an ID for the inflated layout
			stub.setInflatedId(View.NO_ID);
			// Inflate the layout
			View controls = stub.inflate();
			if (controls == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The fields may already be set, so the views are looked up only when missing.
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

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// The recycler must exist in audio_main, since it is used here without a null check. Its
		// rows keep a fixed size, so adapter changes do not force a relayout of the view itself.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks appLabelRes as not yet resolved.
		if (appLabelRes == -1) {
			appLabelRes = AppUtils.getAppLabelRes(this);
		}

		boolean processedState = false;
		// Restores the state written by onSaveInstanceState under the same keys.
		if (savedInstanceState != null) {
			/*
			 * Restore saved state
			 */
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// Set when the info dialog was showing or loading at save time. It forces a reload
			// with a max age of 0 below.
			processedState = showingTrackInfo || pendingTrackInfoItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// Puts back the saved title text at once, so the bar is not blank while the service
			// reconnects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Copied into a final local for the load decision below.
		final boolean doState = processedState;
		pendingExpand = false;
		// When the manager is already loading or expanding, no new load starts. Its broadcast
		// later delivers the list, and the spinner shows if an expansion is running.
		if (!Audio280371_PlaylistManager.isLoadingOrExpanding(this)) {
			int resId = R.array.Audio280371_track_types;
			int resPlaylist = R.array.Audio280371_track_files;
			// Expandability is decided from the track type and file arrays.
			playlistExpandable = Playlist.isExpandable(this, resId, resPlaylist);
			if (playlistExpandable) {
				// A saved list up to a day old is reused. A max age of 0 forces a reload while track
				// info is being restored.
				needRefreshAction = true;
				// Reload immediately while restoring track info, otherwise only if older than a day
				loadPlaylist(!showingTrackInfo && !doState ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {

				// A list that needs no expansion is built at once from four string-array resources
				// under a fixed key, with modes taken from the preferences.
				Playlist.PlaylistExpander listLoader = new Playlist.PlaylistExpander(this);
				listLoader.key = "Audio280371/playlist_765826_688754_280371";
				Playlist.PlaylistExpander resourceLoader = listLoader.fromResources(this,
					R.array.Audio280371_track_files,
					R.array.Audio280371_track_titles,
					R.array.Audio280371_track_descriptions,
					R.array.Audio280371_track_types);

				resourceLoader.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceLoader.shuffleMode = getShuffleMode();
				resourceLoader.repeatMode = getRepeatMode();
				resourceLoader.ownerClassName = getClass().getName();
				playlist = resourceLoader.build();

				// Attaches the ready list to the recycler straight away.
				refreshList();
			}
		} else {
			// Only a fresh start recomputes the flags. After recreation, the values restored from
			// the bundle stand.
			if (savedInstanceState == null) {
				int resId = R.array.Audio280371_track_types;
				int resPlaylist = R.array.Audio280371_track_files;
				playlistExpandable = needRefreshAction = Playlist.isExpandable(this, resId, resPlaylist);
			}
			if (Audio280371_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}

		// Hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Records the rotation at creation time.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 makes applyThemeColors take the base color from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			// An indeterminate spinner shown while info loads; cancelling it with Back stops the
			// load.
			case DIALOG_TRACK_INFO_PROGRESS: {
				ProgressDialog progDialog = new ProgressDialog(this);
				dialog = progDialog;
				progDialog.setMessage(getString(R.string.getting_track_info));
				progDialog.setIndeterminate(true);
				progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling stops the loader and clears the pending item, so a later save
						// will not restart it. removeDialog discards the dialog, so the next show
						// builds a fresh one and runs onPrepareDialog again.
						if (pendingInfoTask != null) {
							pendingInfoTask.cancel(true);
							pendingInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}

				});
				break;
			}

			case DIALOG_TRACK_INFO:
				LayoutInflater factory = LayoutInflater.from(this);
				// Inflated without a parent as the dialog body, and kept in trackInfoView so that
				// onPrepareDialog and onSaveInstanceState can reach its children.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							// OK and cancel both clear the flag, so a rotation after closing does
							// not bring the dialog back.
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

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		/*
		 * Menu Items
		 */
		if (shareMenuEnabled) {
			// The share item is forced into the toolbar with its share icon.
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item stays only when a refresh can happen. A spinner requested before the
		// menu existed is shown now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Stops any metadata loader so its callback will not post to a finished activity.
		if (pendingInfoTask != null) {
			pendingInfoTask.cancel(true);
			pendingInfoTask = null;
		}
		pendingTrackInfoItem = null;

		audioService = null;
	}

	/**
	 * Any case that leaves result false falls through to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.refresh: { // Expand Playlist
				// The scroll position and playback state are stored before the expansion replaces
				// the list.
				savePlayerState();
				expandPlaylist();
				analyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}
			// Only shows a toast.
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
				} else {
					result = false;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
				} else {
					result = false;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
				} else {
					result = false;
				}
				break;
			}
			// Shuffle items also report false, so after the mode changes the item is still passed
			// on to the superclass.
			case R.id.shuffle_mode_on: {
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				result = false;
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				result = false;
				break;
			}
			case R.id.share: {
				String message;
				Intent intent;
				// The message starts empty. Each branch below may fill it, and the fallback at the
				// end covers every case that leaves it empty.
				message = "";
				if (audioService != null
					&& audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0
						&& !nowPlaying.equals(
						getString(
							R.string.no_track))) {
						message = getString(R.string.listening_to, nowPlaying);
					}
					// A shareable uri of the playing item is appended after a space, even when the
					// now-playing text was empty or equal to no_track.
					AudioItem nowPlayingItem = audioService.getCurrentItem();
					if (nowPlayingItem != null) {
						if (nowPlayingItem.hasShareableUri()) {
							if (message.length() > 0) {
								message += " ";
							}
							message += nowPlayingItem.uri;
						}
					}
				} else {
					// Without a loaded track in the service, the local list's current item is
					// described; an index of -1 leaves the message empty.
					if (playlist != null) {
						int index = playlist.getCurrentIndex();
						if (index != -1) {
							AudioItem currentItem = playlist.getCurrentItem();
							message = describeItem(currentItem);
						}
					}
				}
				if (message.length() == 0) {
					message = getString(R.string.listening_to,
						AppUtils.getAppName(this, appLabelRes));
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
				break;
			}
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
						null,
						this,
						audioService.getClass()));
				}
				break;

			default:
				result = false;
		}
		// Unhandled items, and those that reported false, go to the superclass.
		if (result == false) {
			return super.onOptionsItemSelected(item);
		} else {
			return result;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stores the list position and playback state each time the screen leaves the foreground,
		// and clears retainingInstance.
		savePlayerState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Runs on every show, including the automatic reshow after a rotation. It fills the info
		// view from the saved strings, or starts the load for the progress dialog.
		if ((id == DIALOG_TRACK_INFO)) {
			// Fills nothing unless the flag is set and the view exists.
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView;

				if ((trackInfoView != null) == true) {
					textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							textView.setText(trackInfoTitle);
						} else {
							textView.setText(getString(R.string.track_has_no_title));
						}
					}
					// Artist, album, year, shoutcast details and description each use a heading, a
					// divider line and a text. All three are shown only when the string is
					// non-empty, and all three are hidden otherwise.
					View artistHeading = (View) trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = (View) trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null && trackInfoArtist.length() > 0) == true) {
						{
							if ((artistHeading != null) == true) {
								artistHeading.setVisibility(View.VISIBLE);
							}
						}
						{
							if ((artistLine != null) == true) {
								artistLine.setVisibility(View.VISIBLE);
							}
						}
						{
							if ((artistText != null) == true) {
								artistText.setText(trackInfoArtist);
								artistText.setVisibility(View.VISIBLE);
							}
						}
					} else {
						{
							if ((artistHeading != null) == true) {
								artistHeading.setVisibility(View.GONE);
							}
						}
						{
							if ((artistLine != null) == true) {
								artistLine.setVisibility(View.GONE);
							}
						}
						{
							if ((artistText != null) == true) {
								artistText.setVisibility(View.GONE);
							}
						}
					}
					View albumHeading = (View) trackInfoView.findViewById(R.id.album_heading);
					View albumLine = (View) trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null && trackInfoAlbum.length() > 0) == true) {
						{
							if ((albumHeading != null) == true) {
								albumHeading.setVisibility(View.VISIBLE);
							}
						}
						{
							if ((albumLine != null) == true) {
								albumLine.setVisibility(View.VISIBLE);
							}
						}
						{
							if ((albumText != null) == true) {
								albumText.setText(trackInfoAlbum);
								albumText.setVisibility(View.VISIBLE);
							}
						}
					} else {
						{
							if ((albumHeading != null) == true) {
								albumHeading.setVisibility(View.GONE);
							}
						}
						{
							if ((albumLine != null) == true) {
								albumLine.setVisibility(View.GONE);
							}
						}
						{
							if ((albumText != null) == true) {
								albumText.setVisibility(View.GONE);
							}
						}
					}
					View yearHeading = (View) trackInfoView.findViewById(R.id.year_heading);
					View yearLine = (View) trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null && trackInfoYear.length() > 0) == true) {
						{
							if ((yearHeading != null) == true) {
								yearHeading.setVisibility(View.VISIBLE);
							}
						}
						{
							if ((yearLine != null) == true) {
								yearLine.setVisibility(View.VISIBLE);
							}
						}
						{
							if ((yearText != null) == true) {
								yearText.setText(trackInfoYear);
								yearText.setVisibility(View.VISIBLE);
							}
						}
					} else {
						{
							if ((yearHeading != null) == true) {
								yearHeading.setVisibility(View.GONE);
							}
						}
						{
							if ((yearLine != null) == true) {
								yearLine.setVisibility(View.GONE);
							}
						}
						{
							if ((yearText != null) == true) {
								yearText.setVisibility(View.GONE);
							}
						}
					}
					View shoutcastHeading = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = (View) trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					// For streams, this section holds the status and listener lines built by
					// setTrackInfo; for files, it holds the text and total time.
					if ((trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) == true) {
						{
							if ((shoutcastHeading != null) == true) {
								shoutcastHeading.setVisibility(View.VISIBLE);
							}
						}
						{
							if ((shoutcastLine != null) == true) {
								shoutcastLine.setVisibility(View.VISIBLE);
							}
						}
						{
							if ((shoutcastText != null) == true) {
								shoutcastText.setText(trackInfoShoutcast);
								shoutcastText.setVisibility(View.VISIBLE);
							}
						}
					} else {
						{
							if ((shoutcastHeading != null) == true) {
								shoutcastHeading.setVisibility(View.GONE);
							}
						}
						{
							if ((shoutcastLine != null) == true) {
								shoutcastLine.setVisibility(View.GONE);
							}
						}
						{
							if ((shoutcastText != null) == true) {
								shoutcastText.setVisibility(View.GONE);
							}
						}
					}
					View descriptionHeading = (View) trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = (View) trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null && trackInfoDescription.length() > 0) == true) {
						{
							if ((descriptionHeading != null) == true) {
								descriptionHeading.setVisibility(View.VISIBLE);
							}
						}
						{
							if ((descriptionLine != null) == true) {
								descriptionLine.setVisibility(View.VISIBLE);
							}
						}
						{
							if ((descriptionText != null) == true) {
								descriptionText.setText(trackInfoDescription);
								descriptionText.setVisibility(View.VISIBLE);
								// The restore is posted so the scroll runs after the view is laid
								// out with the new text; trackInfoScrollY is 0 unless a rotation
								// saved an offset.
								final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
								if (scrollview != null) {
									scrollview
										.post(new Runnable() {

											@Override
											public void run() {
												scrollview.scrollTo(0, trackInfoScrollY);
											}

										});
								}
							}
						}
					} else {
						{
							if ((descriptionHeading != null) == true) {
								descriptionHeading.setVisibility(View.GONE);
							}
						}
						{
							if ((descriptionLine != null) == true) {
								descriptionLine.setVisibility(View.GONE);
							}
						}
						{
							if ((descriptionText != null) == true) {
								descriptionText.setVisibility(View.GONE);
							}
						}
					}
				}
			}
		} else if ((id == DIALOG_TRACK_INFO_PROGRESS)) {
			// Preparing the progress dialog starts the load for the pending item.
			final AudioItem trackItem = pendingTrackInfoItem;
			if (trackItem != null) {
				// Live streams are queried over the network; other items read tags from an asset
				// or from a file.
				if (trackItem.type.isLiveStream()) {
					// A live stream is queried only when its uri differs from lastBadUrl. A
					// repeat of that uri shows the dialog at once with empty stream data.
					if (isNewTrackInfo(trackItem.uri)) {
						pendingTrackInfoItem = trackItem;
						MetadataTask.Listener callback =
							new MetadataTask.Listener() {

								@Override
								public void onMetadataLoaded(LoadResult metadata) {
									showTrackInfo(trackItem, metadata);
								}

							};
						// The helper shows it too, and also keeps the uri of a failed status
						// page in lastBadUrl.
						MetadataTask task = new MetadataTask(new Audio280371_MetadataFetchCallback(this, trackItem));
						pendingInfoTask = task;
						task.execute(trackItem.uri);
					} else {
						/*
						 * We've got the same url
						 */
						showTrackInfo(trackItem, LoadResult.empty());
					}
				} else {
					// Files and assets report through a TrackInfoCallback that calls showTrackInfo
					// with the tags.
					pendingTrackInfoItem = trackItem;
					TrackInfoCallback callback =
						new TrackInfoCallback() {
							@Override
							public void onTrackInfo(TrackInfo metadata) {
								showTrackInfo(trackItem, metadata);
							}

						};
					// Assets open through the AssetManager as a file descriptor; other uris go by
					// path to FileTrackInfoTask.
					if (trackItem.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						pendingInfoTask = task;
						try {
							// Asset paths are relative to the playlist folder: folder "audio" and
							// uri "a.mp3" open "audio/a.mp3". A null or empty folder, or a list
							// still reloading after a rotation, uses the uri as it is.
							String fileName = trackItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								fileName = folder + "/" + fileName;
							}
							AssetFileDescriptor fd = getAssets()
								.openFd(fileName);
							task.execute(fd);
						} catch (IOException e) {
							e.printStackTrace();
							pendingInfoTask = null;
							pendingTrackInfoItem = null;
							if (mainHandler != null) {
								mainHandler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_TRACK_INFO_PROGRESS);
										setTrackInfo(trackItem,
											TrackInfo.empty());
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					} else {
						FileTrackInfoTask task = new FileTrackInfoTask(callback);
						pendingInfoTask = task;

						task.execute(trackItem.uri);
					}
				}
			} else {
				// Without an item, for example after the load was cancelled, the spinner is
				// removed. The removal is posted, since the dialog is still being prepared.
				if (mainHandler != null) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item;
		item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				// The radio item matching the stored shuffle mode is checked: SEQUENTIAL selects
				// "off", any other mode selects "on".
				ShuffleMode shuffle = getShuffleMode();
				item = subMenu.findItem(
					shuffle == ShuffleMode.SEQUENTIAL
						?
						R.id.shuffle_mode_off
						:
						R.id.shuffle_mode_on
				);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		// Repeat works the same way: ONE_TRACK selects "single", ALL_TRACKS "all", and anything
		// else "off".
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int id;
				RepeatMode mode = getRepeatMode();
				switch (mode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;

					default:
					case OFF:
						id = R.id.repeat_mode_off;
						break;
				}
				item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
																				 String[] permissions,
																				 int[] grantResults) {
		switch (requestCode) {
			case RequestCode.RINGTONE:
				// Only the first grant result counts, since a single permission was requested. A
				// denial applies nothing.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsMedia(pendingRequestPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case RequestCode.NOTIFICATION:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsMedia(pendingRequestPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case RequestCode.ALARM:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsMedia(pendingRequestPosition, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				// The super may handle some other permission
				super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
				break;
		}
		// Both pending values return to -1 after every result, including those passed to the
		// superclass.
		pendingRequestCode = -1;
		pendingRequestPosition = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed here. An EXPANDED status starts a new expansion.
		// A SAVED one reloads from the file only when it is older than a day.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio280371_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// Only reload the playlist if expired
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

	/**
	 * Marks a configuration change; onPause clears the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The pending item is saved only while a load is in flight, so onCreate can restart it.
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadUrl);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is taken from the live view only while the dialog shows. Otherwise the
		// saved value is the last one recorded, or the one restored in onCreate.
		if (showingTrackInfo
			&& (trackInfoView != null) == true) {
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null) {
				trackInfoScrollY = scrollview.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The play mode is reread on every start, so preference changes made elsewhere take
		// effect.
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// Binds both services once per start. bindingRequested covers the gap before
		// onServiceConnected sets playerBound.
		if (playerBound == false
			&& bindingRequested == false) {
			bindingRequested = true;
			Intent playerIntent = new Intent("com.galtenia.rotilaousku.anak.terbaru.audio.action.START",
				null,
				Audio280371.this,
				AudioService.class);
			playerIntent.putExtra("com.galtenia.rotilaousku.anak.terbaru.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the player service if it is not running; the START action
			// and player type 0 travel in the binding intent.
			bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
			// The cache service binds together with the player.
			bindService(new Intent(this, AudioCacheService.class), cacheConnection,
				Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null; onStop unregisters it and
		// clears the field, so every start registers a fresh one.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.galtenia.rotilaousku.anak.terbaru.broadcast.STATE_CHANGED");
			filter.addAction("com.galtenia.rotilaousku.anak.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.galtenia.rotilaousku.anak.terbaru.broadcast.POSITION_CHANGED");
			filter.addAction("com.galtenia.rotilaousku.anak.terbaru.broadcast.TRACK_CHANGED");
			filter.addAction("com.galtenia.rotilaousku.anak.terbaru.broadcast.ERROR");

			// The filters add the default category.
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
				"com.galtenia.rotilaousku.anak.terbaru.Audio280371.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.galtenia.rotilaousku.anak.terbaru.Audio280371.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.galtenia.rotilaousku.anak.terbaru.Audio280371.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.galtenia.rotilaousku.anak.terbaru.Audio280371.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.galtenia.rotilaousku.anak.terbaru.Audio280371.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Until the player connects, this only disables the seek bar; onServiceConnected runs it
		// again.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable list is saved at each stop, unless the manager is already saving or
		// expanding.
		if (playlistExpandable) {
			if (!Audio280371_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		// The cache pass is cancelled, so it stops its loop early and skips its redraw.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinds once a bind was requested, whether or not onServiceConnected has run.
		if (playerBound || bindingRequested) {
			unbindService(playerConnection);
			playerBound = false;
			bindingRequested = false;
		}
		// The cache service unbinds only after it actually connected.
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

		// The views are dropped, so the next lookup finds them again. A null trackTitleView also
		// lets updateSeekBar set the title from the service.
		trackTitleView = null;
		seekBar = null;
		hideRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int base, int swatch) {
		// A base of -1 means no swatch color, so the bar keeps its current background.
		if (base != -1) {
			toolbarColor = base;
			LinearLayout controls =
				(LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		// A swatch of -1 makes applyThemeColors use the toolbar theme instead.
		applyThemeColors(swatch);
	}

	@Override
	protected void onUserLeaveHint() {

	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * A color of -1 takes the base color from the toolbar theme, and keeps the field's value when
	 * the attribute is unresolved. Any other color is used directly. activeColor
	 * blends the toolbar theme with normalColor and tints only the shuffle and repeat icons.
	 */
	private void applyThemeColors(int color) {
		// An unresolved theme attribute (resource id 0) leaves normalColor at its current value.
		if (color == -1) {
			int uiModeToolbarThemed = ThemeUtils.getThemeResourceId(Audio280371.this, R.attr.toolbar_theme);
			if (uiModeToolbarThemed != 0) {
				normalColor =
					ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(Audio280371.this, uiModeToolbarThemed));
			}
		} else {
			normalColor = color;
		}
		// activeColor starts as normalColor and changes only when the toolbar theme resolves.
		activeColor = normalColor;
		int uiModeToolbarThemed = ThemeUtils.getThemeResourceId(Audio280371.this, R.attr.toolbar_theme);
		if (uiModeToolbarThemed != 0) {
			activeColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(Audio280371.this, uiModeToolbarThemed), normalColor);
		}

		// Every control is looked up by id, and ids missing from the inflated bar are skipped.
		final ImageView playImageView = (ImageView) findViewById(R.id.play);
		if (playImageView != null) {
			playImageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
		if (pauseImageView != null) {
			pauseImageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView playingText = (TextView) findViewById(R.id.track_title);
		if (playingText != null) {
			playingText.setTextColor(normalColor);
		}
		final TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(normalColor);
		}
		final ImageView prevImageView = (ImageView) findViewById(R.id.prev);
		if (prevImageView != null) {
			prevImageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView nextImageView = (ImageView) findViewById(R.id.next);
		if (nextImageView != null) {
			nextImageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleImageView != null) {
			shuffleImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImageView != null) {
			repeatImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView timeTotalView = (TextView) findViewById(R.id.time_total);
		if (timeTotalView != null) {
			timeTotalView.setTextColor(normalColor);
		}
	}

	/**
	 * Before Android M there is no separate write-settings grant, so the answer is always true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Evaluates to "audio_event": the lowercased type name plus the "_event" suffix.
	 */
	private static String analyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Hands a freshly loaded list to the service while keeping the playing position. Callers
	 * assign playlist to newList first, so the equality test compares the service list with the
	 * new one. An equal list only takes over the service's playback state; a different playlist on
	 * the service is kept, and nothing is attached. A service without a list simply receives
	 * newList.
	 */
	private void attachPlaylist(Playlist newList) {
		if (audioService != null) {
			if (newList != null) {
				Playlist srvList = audioService.getPlaylist();
				if (srvList != null) {
					Playlist.checkState();
					// Same playlist with different contents: the new list takes the current index
					// from the service list. If that index no longer points at the playing item,
					// it looks for the item in the new list, first by item and then by uri.
					if (!srvList.isEqualTo(playlist)) {
						if (srvList.isSamePlaylist(newList)) {
							int index = srvList.getCurrentIndex();
							// For example, if the service list is at index 3 but its current item
							// now sits at index 5 of the new list, the index becomes 5. A new list
							// without that item gives -1, and its own index stays unchanged.
							if (index == -1
								|| !AudioItem.areSame(srvList.getItem(index), audioService.getCurrentItem())) {
								AudioItem newItem = audioService.getCurrentItem();
								if (newItem != null) {
									index = newList.indexOf(newItem);
									if (index == -1) {
										index = newList.indexOfUri(newItem.uri);
									}
								} else {
									index = -1;
								}
							}
							// An index outside the new list is not applied.
							if (newList.isValidIndex(index)) {
								newList.setCurrentIndex(index);
							}
						} else {
							// The service's playlist is completely different -> keep it
							return;
						}
					}
					// The playback state is copied whenever the service already had a list, so the
					// rows show the right play or pause status.
					newList.playbackState = audioService.getState();
				}
				// Reached when the service list is equal, the same playlist, or absent.
				audioService.setPlaylist(newList);
				audioService.startIndex = 0;
			}
		}
	}

	/**
	 * Starts a background expansion. The manager receives an empty list shell carrying the key and
	 * modes, plus the resource ids to expand; the result returns as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
			"com.galtenia.rotilaousku.anak.terbaru.Audio280371.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Audio280371_PlaylistManager.class);

		Playlist.PlaylistExpander listCreator = new Playlist.PlaylistExpander(this);
		listCreator.key = "Audio280371/playlist_765826_688754_280371";
		listCreator.loadMode = Playlist.LoadMode.AUTOMATIC;
		listCreator.shuffleMode = getShuffleMode();
		listCreator.repeatMode = getRepeatMode();
		listCreator.ownerClassName = getClass().getName();
		// The shell is published through the manager before the intent goes out, so the service
		// finds it when it handles EXPAND.
		Audio280371_PlaylistManager.setCurrentPlaylist(listCreator.build());

		intent.putExtra("com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio280371_track_files);
		intent.putExtra("com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio280371_track_titles);
		intent.putExtra("com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio280371_track_descriptions);
		intent.putExtra("com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio280371_track_types);
		intent.putExtra("com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.FILENAME", "Audio280371_playlist.json");
		// The manager writes the expanded list to the JSON file as soon as it finishes.
		intent.putExtra("com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		// The spinner stays up until the expansion broadcast or an ERROR_EXPANDING status hides
		// it.
		showRefreshSpinner();
	}

	/**
	 * The stored REPEAT_MODE wins, with OFF as the default. A stored name that is not a RepeatMode
	 * constant makes valueOf throw IllegalArgumentException. The playlist and service fallbacks
	 * are consulted only when no preferences object is returned.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode mode = null;

		SharedPreferences settings =
			getSharedPreferences("com.galtenia.rotilaousku.anak.terbaru.AudioActivity",
				Context.MODE_PRIVATE);
		if (settings != null) {
			mode = RepeatMode.valueOf(
				settings.getString("REPEAT_MODE",
					RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * The same lookup for PLAYLIST_MODE, with SEQUENTIAL as the default. It uses the same
	 * preferences file and the same fallback order.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode mode = null;

		SharedPreferences settings =
			getSharedPreferences("com.galtenia.rotilaousku.anak.terbaru.AudioActivity",
				Context.MODE_PRIVATE);
		if (settings != null) {
			mode = ShuffleMode.valueOf(
				settings.getString("PLAYLIST_MODE",
					ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * A missing TelephonyManager counts as telephony present. Only a PHONE_TYPE_NONE answer
	 * disables ringtone entries.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Also drops any queued spinner request, so a later menu creation will not show the spinner.
	 */
	private void hideRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}

	// True if the stream url differs from the last one that had no usable info
	private boolean isNewTrackInfo(String url) {
		return (url != null && !url.equals(lastBadUrl));
	}

	/**
	 * True when the service holds this same playlist, as isSamePlaylist reports. It decides
	 * whether controls go to the service and whether service broadcasts affect this screen.
	 */
	private boolean isPlayingPlaylist() {
		if (audioService != null
			&& playlist != null) {
			Playlist serviceList = audioService.getPlaylist();
			return playlist.isSamePlaylist(serviceList);
		} else {
			return false;
		}
	}

	/**
	 * Asks the manager to load the saved JSON list. A maxAge of 0 forces a reload, and
	 * DAY_IN_MILLIS (86,400,000 ms) reuses a file up to a day old. The result arrives as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent(
			"com.galtenia.rotilaousku.anak.terbaru.Audio280371.PlaylistManager.action.LOAD",
			null,
			this,
			Audio280371_PlaylistManager.class);
		intent.putExtra("com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.FILENAME", "Audio280371_playlist.json");
		intent.putExtra("com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void playTrack(int index) {

		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		// The item comes from the adapter, so nothing plays until refreshList has set the adapter
		// and the position exists there.
		AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem trackItem = null;
		if (listAdapter != null) {
			trackItem = listAdapter.getItem(index);
		}
		// Playback needs both a valid item and the service; without them only the local index has
		// moved.
		if (trackItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoplay(false);
				Intent playIntent = new Intent(audioService.getPlayAction(),
					null,
					Audio280371.this,
					audioService.getClass());
				playIntent.putExtra("com.galtenia.rotilaousku.anak.terbaru.extra.TRACK_INDEX", index);
				startService(playIntent);
				// Cleared so that updateSeekBar fetches the title from the service again.
				trackTitleView = null;
				// If the service is not bound, the play intent is also used to bind it, and
				// onServiceConnected updates the seek bar later. If it is bound, the seek bar is
				// updated now.
				if (playerBound == false) {
					bindingRequested = true;
					bindService(playIntent,
						playerConnection,
						Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * Sets or replaces the list shown by the recycler, restores the saved scroll position, and may
	 * start the first track after an expansion.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			// The adapter is created once; later calls only swap its playlist.
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new AudioListAdapter(Audio280371.this, this, this, playlist, R.layout.audio_list_row_audio280371));
			} else {
				AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
				if (listAdapter != null) {
					listAdapter.setPlaylist(playlist);
				}
			}

			// listIndex is the first fully visible row saved by savePlayerState, with 0 for a
			// screen that never saved one.
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {

				int listIndex = 0;
				listIndex = settings.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			if (pendingExpand) {
				if (playlist != null && audioService != null) {
					boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
					// The first track starts only when the service is stopped, or paused on
					// another list. && binds tighter than ||, so a stopped service always
					// qualifies.
					if (audioService.isStopped()
						|| audioService.isPaused() && !playing) {
						playTrack(0);
					}
					pendingExpand = false;
				}
			}
		}
	}

	/**
	 * Stores the request code and the playlist position, then asks for storage permission, or
	 * applies the track at once when permission is already granted. onRequestPermissionsResult
	 * reads pendingRequestPosition back. Both values return to -1 when the
	 * request ends, whatever the outcome.
	 */
	private void requestStoragePermission(final int requestCode, int itemIndex) {
		// Stored before any dialog, because the permission callbacks read the position back from
		// these fields.
		pendingRequestCode = requestCode;
		pendingRequestPosition = itemIndex;
		if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED) {
			// We don't have this Permission Already
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// After an earlier denial, the system allows a rationale; this confirm dialog
				// explains the request before asking again.
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dlg, int whichButton) {
							switch (whichButton) {
								case DialogInterface.BUTTON_POSITIVE:
									// Ask the user again in a more assertive fashion
									ActivityCompat.requestPermissions(Audio280371.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
								default:
									// Reset request
									pendingRequestCode = -1;
									pendingRequestPosition = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Reset request
							pendingRequestCode = -1;
							pendingRequestPosition = -1;
						}

					}
				);

			} else {

				ActivityCompat.requestPermissions(Audio280371.this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					pendingRequestCode);
			}
		} else {
			// We have this Permission Already!
			switch (pendingRequestCode) {
				// Already granted: the chosen type is applied at once, and the pending values are
				// cleared.
				case RequestCode.RINGTONE:
					setAsMedia(pendingRequestPosition, RingtoneManager.TYPE_RINGTONE);
					break;

				case RequestCode.NOTIFICATION:
					setAsMedia(pendingRequestPosition, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case RequestCode.ALARM:
					setAsMedia(pendingRequestPosition, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
			pendingRequestCode = -1;
			pendingRequestPosition = -1;
		}
	}

	/**
	 * Stores the request, then offers to open the system write-settings page for this package.
	 * onActivityResult picks the flow up under WRITE_SETTINGS.
	 */
	private void requestWriteSettings(int requestCode, int itemIndex) {
		pendingRequestCode = requestCode;
		pendingRequestPosition = itemIndex;
		// Cancel, or dismissing the dialog, resets both pending values and ends the flow.
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dlg, int whichButton) {
					switch (whichButton) {
						case DialogInterface.BUTTON_POSITIVE: {
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The settings screen opens for this package only.
							intent.setData(Uri.parse("package:com.galtenia.rotilaousku.anak.terbaru"));
							startActivityForResult(intent, RequestCode.WRITE_SETTINGS);
							break;
						}

						case DialogInterface.BUTTON_NEGATIVE:
						default: {
							pendingRequestCode = -1;
							pendingRequestPosition = -1;
							break;
						}
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingRequestPosition = -1;
				}

			}
		);
	}

	/**
	 * Saves the current list to the JSON file through the manager. The list is handed over through
	 * the manager's current-playlist slot, not the intent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
			"com.galtenia.rotilaousku.anak.terbaru.Audio280371.PlaylistManager.action.SAVE",
			null,
			this,
			Audio280371_PlaylistManager.class);
		intent.putExtra("com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.FILENAME", "Audio280371_playlist.json");
		// Set before startService, so the manager finds this list when it handles SAVE.
		Audio280371_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Persists, in the activity's own preferences, the scroll row, the playback state name and the
	 * current track index. refreshList reads listIndex back.
	 */
	private void savePlayerState() {
		if (layoutManager != null) {
			// Save the list position
			int firstVisibleItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible; 0 is stored instead.
			if (firstVisibleItemIndex == -1) {
				firstVisibleItemIndex = 0;
			}
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItemIndex);
					// Save the player state
					if (playlist != null) {
						// The playback state and track are written only when a list exists, so
						// older values stay otherwise.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Sends one track to SetRingtoneService as the given sound type. It first checks mounted
	 * external storage, a valid index and a non-live item, and requires telephony for ringtones;
	 * each refusal shows a toast naming the reason.
	 */
	private void setAsMedia(int index, int type) {
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					// A live stream has no file to install, so it is refused with the type named
					// in the toast.
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getTypeName(type)),
							Toast.LENGTH_LONG).show();
					} else {
						// Notification and alarm sounds work without telephony; only ringtones
						// need it.
						if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);

							intent.putExtra("com.galtenia.rotilaousku.anak.terbaru.SetRingtoneService.AUDIO_ITEM", item);

							// The folder goes along so the service can resolve a relative uri.
							intent.putExtra("com.galtenia.rotilaousku.anak.terbaru.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.galtenia.rotilaousku.anak.terbaru.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						} else {
							Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getTypeName(type)),
				Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView =
				(TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Applies the mode to the service, the local list, the icon and the preferences, in that
	 * order. A null or empty message shows no toast, which is how the menu items use it.
	 */
	private void setRepeatMode(RepeatMode mode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		// The icon follows the requested mode, even when no service or list exists yet.
		updateRepeatIndicator(mode);
		SharedPreferences settings =
			getSharedPreferences("com.galtenia.rotilaousku.anak.terbaru.AudioActivity",
				Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor knownSettings = settings.edit();
			if (knownSettings != null) {
				knownSettings.putString("REPEAT_MODE", mode.name());
				knownSettings.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * The activity list is reshuffled on every switch to SHUFFLE. The service list is reshuffled
	 * too, unless hasSameOrder reports it as the activity list that was just shuffled.
	 */
	private void setShuffleMode(ShuffleMode mode, String msg) {
		// Reshuffles the local list first, so the service check below can compare the two lists'
		// orders.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist srvList;
		if (audioService != null) {
			srvList = audioService.getPlaylist();
		} else {
			srvList = null;
		}
		if (srvList != null) {
			srvList.shuffleMode = mode;
			// A null local list counts as a different order, so the service list is shuffled too.
			if (mode == ShuffleMode.SHUFFLE
				&& (playlist == null || !srvList.hasSameOrder(playlist))) {
				srvList.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences settings =
			getSharedPreferences("com.galtenia.rotilaousku.anak.terbaru.AudioActivity",
				Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor knownSettings = settings.edit();
			if (knownSettings != null) {
				knownSettings.putString("PLAYLIST_MODE", mode.name());
				knownSettings.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Lazily finds the total time view, like setCurrentTime does.
	 */
	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView =
				(TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Builds the stream variant of the info texts. With a non-empty result, the title gains the
	 * stream title after a blank line, and the details hold five lines: online or offline status,
	 * current and unique listeners, peak, maximum and bitrate. Artist, album and year stay empty,
	 * so those sections hide.
	 */
	private void setTrackInfo(AudioItem item, LoadResult result) {
		String title = "";
		String artist = "";
		String album = "";
		String year = "";
		String details = "";

		// The shared empty result is compared by reference and treated like null: only the item's
		// title is shown.
		if (result != null && result != LoadResult.empty()) {

			String newLine = System.getProperty("line.separator");

			if (result.getStreamTitle().length() > 0) {
				title = item.title + newLine + newLine + result.getStreamTitle();
			} else {
				title = item.title;
			}
			// A streamStatus of 0 reads as offline, and any other value reads as online.
			details = ""
				+ (result.streamStatus != 0
				? getString(R.string.metadata_status_online)
				: getString(R.string.metadata_status_offline))
				+ newLine
				+ getString(R.string.metadata_current_listeners,
				result.currentListeners,
				result.uniqueListeners)
				+ newLine
				+ getString(R.string.metadata_peak_listeners,
				result.peakListeners)
				+ newLine
				+ getString(
				R.string.metadata_max_listeners,
				result.maxListeners)
				+ newLine
				+ getString(R.string.metadata_bitrate,
				result.bitrate);
		} else {
			title = item.title;
		}

		trackInfoTitle = title;
		trackInfoAlbum = album;
		trackInfoArtist = artist;
		trackInfoYear = year;
		trackInfoShoutcast = details;
		// The description always comes from the playlist item, not the result.
		trackInfoDescription = item.description;
	}

	/**
	 * Builds the file variant. Non-empty tags fill their sections, and the details hold the tag
	 * text, then a blank line, then the formatted total time. Without any text, the details hold
	 * only the total time, which is present whenever a non-empty result arrives.
	 */
	private void setTrackInfo(AudioItem item, TrackInfo result) {
		String title = "";
		String artist = "";
		String album = "";
		String year = "";
		String details = "";

		// As in the stream variant, the empty result is matched by identity.
		if (result != null && result != TrackInfo.empty()) {

			String newLine = System.getProperty("line.separator");

			if (result.getTitle().length() > 0) {
				title = item.title + newLine + newLine + result.getTitle();
			} else {
				title = item.title;
			}

			if (result.getArtist().length() > 0) {
				artist = result.getArtist();
			}
			if (result.getAlbum().length() > 0) {
				album = result.getAlbum();
			}
			if (result.getYear().length() > 0) {
				year = result.getYear();
			}
			// For example, a text "Live" with a total of 185000 ms gives "Live", two line breaks,
			// then metadata_total_time applied to the formatted 185000.
			if (result.getText().length() > 0) {
				details = result.getText() + newLine + newLine;
			}
			details += getString(R.string.metadata_total_time,
				TimeFormatter.format(result.getTotalMilliseconds()));
		} else {
			title = item.title;
		}

		trackInfoTitle = title;
		trackInfoAlbum = album;
		trackInfoArtist = artist;
		trackInfoYear = year;
		trackInfoShoutcast = details;
		trackInfoDescription = item.description;
	}

	/**
	 * One listener serves both buttons, and its callback tells them apart by the button value.
	 * Dismissing without a button goes to onCancelListener instead.
	 */
	private void showConfirmDialog(
		String message,
		DialogInterface.OnClickListener
			onClickListener,
		DialogInterface.OnCancelListener
			onCancelListener
	) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create()
			.show();
	}

	/**
	 * With the refresh item present, the spinner replaces its icon at once. Otherwise the request
	 * is remembered for onCreateOptionsMenu.
	 */
	private void showRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * The helpers' steps of showTrackInfo: the task is done, the dialog opens at the top, the item
	 * is no longer pending.
	 */
	static void clearTrackInfoTask(Audio280371 activity) {
		activity.pendingInfoTask = null;
	}

	static void resetTrackInfoScroll(Audio280371 activity) {
		activity.trackInfoScrollY = 0;
	}

	static void clearPendingTrackItem(Audio280371 activity) {
		activity.pendingTrackInfoItem = null;
	}

	/**
	 * Package-private so that the metadata helper can deliver stream results. Pending state is
	 * cleared at once, and the dialog swap is posted to the main thread through mainHandler.
	 */
	void showTrackInfo(final AudioItem item, final LoadResult result) {
		pendingInfoTask = null;
		pendingTrackInfoItem = null;
		if (mainHandler != null) {
			// The progress dialog is removed before the info dialog is shown, and trackInfoScrollY
			// is reset, so new info opens at the top.
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					setTrackInfo(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewTrackInfo(item.uri);
				}
			});
		}
	}

	/**
	 * The file and asset path of the same swap; it is reached from the TrackInfoCallback.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo result) {
		pendingInfoTask = null;
		pendingTrackInfoItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					setTrackInfo(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
				}
			});
		}
	}

	/**
	 * Null or empty text shows nothing. A visible toast has its text replaced instead of a new one
	 * being queued.
	 */
	private void showToast(String text) {
		if (text != null
			&& text.length() > 0) {
			// Created with empty text, since setText fills in each message.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Records the text in statusText even when the view cannot be found, so it is still saved for
	 * recreation.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView =
				(TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void updatePlayButtons(boolean playing) {
		// The pause button shows only while the service plays this screen's list; playback of
		// another list leaves Play visible.
		playing = playing && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * ONE_TRACK and ALL_TRACKS end up tinted with normalColor. OFF keeps the plain repeat icon in
	 * activeColor, so the state shows in the tint.
	 */
	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);
		if (icon != null) {
			switch (mode) {
				case ONE_TRACK:
					icon.setImageDrawable(
						getResources().getDrawable(
							R.drawable.ic_repeat_one_black_24dp
						)
					);
					icon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					icon.setImageDrawable(
						getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp
						)
					);
					icon.setColorFilter(
						ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					icon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;

				case OFF:
				default:
					icon.setImageDrawable(
						getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp
						)
					);
					icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Resyncs the seek bar with the service and starts the once-a-second updater while the service
	 * is playing. The bar is looked up on every call, since onStop drops it.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The bar works only while the service holds this list; otherwise it is disabled and
			// keeps its values.
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					// The bar's maximum is the track duration, so progress values are positions in
					// the same unit the service reports.
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when the view was dropped, for
					// example by playTrack or onStop.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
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
					if (audioService.isPlaying()) {
						// Update the seekbar/progress every second
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// The listener is replaced on each sync. Only user drags seek, and only while this
				// list is playing; the time text follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
																				boolean fromUser) {
						if ((fromUser == true) == true) {
							if ((audioService != null) == true) {
								if ((isPlayingPlaylist() == true)) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				// The buttons follow the service's playing state for this list.
				updatePlayButtons(audioService.isPlaying());
			} else {
				// A disabled bar keeps its last progress on screen.
				seekBar.setEnabled(false);
			}
		}
	}

	private void updateShuffleIndicator(ShuffleMode mode) {
		ImageButton icon =
			(ImageButton) findViewById(R.id.indicator_shuffle);
		if (icon != null) {
			switch (mode) {
				case SHUFFLE:
					// Shuffle-on keeps the current drawable and only tints it with normalColor.
					// Sequential resets the drawable and uses activeColor.
					icon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;

				case SEQUENTIAL:
				default:
					icon.setImageDrawable(
						getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp
						)
					);
					icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/*
	 * Child Classes
	 */
	final class CacheStatusTask extends AsyncTask<Void, Void, Boolean> {

		/**
		 * Set by cacheConnection before execute. The background pass reads the activity's playlist
		 * and both services through it.
		 */
		Audio280371 activity;

		/**
		 * Walks the playlist on a worker thread and reconciles each cache entry with reality, as
		 * described below. It returns true when any entry changed, so onPostExecute can redraw the
		 * list. The loop stops early when the task is cancelled.
		 */
		@Override
		protected final Boolean doInBackground(Void... params) {
			boolean result = false;

			// Nothing is checked without a list and a cache service, and the result stays false.
			if ((activity.playlist != null
				&& activity.audioCacheService != null) == true) {
				boolean isPlaying = false;
				boolean isItemCurrent;
				boolean exists;
				// Both settings are read once per pass.
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem current;
					// When the service plays another list, a placeholder empty item stands in, and
					// the per-track status updates below are skipped because isPlaying is false.
					if (isPlaying) {
						current = activity.audioService.getCurrentItem();
					} else {
						current = AudioItem.empty();
					}
					int size = activity.playlist.size();
					AudioItem item;
					String uri;
					for (int i = 0; i < size && !isCancelled(); ++i) {
						item = activity.playlist.getItem(i);
						if (item != null) {
							uri = item.uri;
							isItemCurrent = item.isSameItem(current);

							// Only items that already have a cache entry are checked.
							if ((activity.audioCacheService.contains(uri) == true) == true) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								exists = cacheItem.exists;

								// Entry exists in database but the file is gone or caching is off
								if (exists
									&& (!cacheEnabled
									|| activity.audioCacheService == null
									|| uri == null
									|| uri.length() == 0
									|| !(
									new File(activity.audioCacheService.getFilePath(uri)))
									.exists())) {
									activity.audioCacheService.setExists(uri, false);
									result = true;
								}

								// The state comes from the same snapshot that getItem returned.
								CacheItem.CacheState cacheState = cacheItem.state;

								// With auto-download on, a QUEUED entry starts downloading here,
								// as long as the item is cacheable and not a live stream.
								if (autoDownload
									&& cacheState == CacheItem.CacheState.QUEUED) {
									// Track was queued for download
									if (item.isCacheable()
										&& !item.type.isLiveStream()) {
										activity.audioCacheService.download(
											item.uri,
											false,
											false);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING
									|| cacheState == CacheItem.CacheState.STREAMING) {
									// An entry still marked PLAYING or STREAMING for a track that
									// is no longer current is reset to STOPPED.
									if (!isPlaying
										|| !isItemCurrent) {
										// Track is no longer playing
										activity.audioCacheService.setStatus(uri,
											CacheItem.CacheState.STOPPED);
										result = true;
									}
								}
							}
							// The current track's entry is set from the service: STREAMING or
							// PLAYING while it plays, PAUSED while it is paused. A stopped service
							// leaves the entry alone.
							if (isPlaying
								&& isItemCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										// Track is streaming
										activity.audioCacheService.setStatus(uri,
											CacheItem.CacheState.STREAMING);
										result = true;
									} else {
										// Track is playing locally
										activity.audioCacheService.setStatus(uri,
											CacheItem.CacheState.PLAYING);
										result = true;
									}
								} else if (activity.audioService.isPaused()) {
									// Track is paused
									activity.audioCacheService.setStatus(uri,
										CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				} else {
					// Only update the 'exists' flags,
					// as audioService is not yet bound
					int size = activity.playlist.size();
					AudioItem item;
					String uri;
					for (int i = 0; i < size && !isCancelled(); ++i) {
						item = activity.playlist.getItem(i);
						if (item != null) {
							uri = item.uri;
							if ((activity.audioCacheService.contains(uri) == true) == true) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								exists = cacheItem.exists;

								// Entry exists in database but the file is gone or caching is off
								if (exists
									&& (!cacheEnabled
									|| activity.audioCacheService == null
									|| uri == null
									|| uri.length() == 0
									|| !(new File(activity.audioCacheService.getFilePath(uri))).exists())) {
									activity.audioCacheService.setExists(uri, false);
									result = true;
								}
							}
						}
					}
				}
			}
			// Returns the boxed flag for onPostExecute.
			return new Boolean(result);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean result) {
			// The list redraws only when the pass finished uncancelled and changed something.
			if (!isCancelled() && result && (activity.recyclerView != null) == true) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

		}

	}

	/**
	 * Updates the controls from player broadcasts, and ignores every broadcast while the service
	 * holds another list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingPlaylist()) {
				if ("com.galtenia.rotilaousku.anak.terbaru.broadcast.STATE_CHANGED".equals(action)) {
					String stateName =
						intent.getStringExtra("com.galtenia.rotilaousku.anak.terbaru.extra.STATE");
					intent.getIntExtra("com.galtenia.rotilaousku.anak.terbaru.extra.PLAYER_TYPE", 0);
					// The STATE extra must hold a PlaybackState constant name; a missing or
					// unknown name makes valueOf throw.
					PlaybackState state = PlaybackState.valueOf(stateName);
					switch (state) {
						case Playing:
							updateSeekBar();
							updatePlayButtons(true);
							if (blinkHandler != null
								&& currentTimeView != null) {
								blinkHandler.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;

						case Paused:
							updatePlayButtons(false);
							if (blinkHandler != null) {
								blinkHandler.start();
							}
							break;

						case Stopped:
							// Stopped resets the bar and the time, shows Play, stops the blink,
							// and clears the title.
							if (seekBar == null) {
								seekBar =
									(SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");

							updatePlayButtons(false);

							if (blinkHandler != null
								&& currentTimeView != null) {
								blinkHandler.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							// A title that already reads no_track is left in place.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;

						// Preparing shows the new track's title, shows Pause and rewinds the time
						// display.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayButtons(true);
							if (blinkHandler != null
								&& currentTimeView != null) {
								blinkHandler.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;

						default:
							break;
					}
					// Every state change redraws the rows, so their play markers follow the
					// service.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.galtenia.rotilaousku.anak.terbaru.broadcast.POSITION_CHANGED".equals(action)) {
					// The seek bar follows position broadcasts only while it is attached.
					if (seekBar != null) {
						int position = intent.getIntExtra(
							"com.galtenia.rotilaousku.anak.terbaru.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
				} else if ("com.galtenia.rotilaousku.anak.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text =
						intent.getStringExtra("com.galtenia.rotilaousku.anak.terbaru.extra.NOW_PLAYING_TEXT");
					// An empty text becomes no_track. While the service is stopped, any other text
					// blanks the title, unless the title already reads no_track.
					if (text == null
						|| text.length() == 0) {
						text = getString(R.string.no_track);
					} else if (audioService != null
						&& audioService.getState() == PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
					setTrackTitle(text);
				} else if ("com.galtenia.rotilaousku.anak.terbaru.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.galtenia.rotilaousku.anak.terbaru.broadcast.ERROR".equals(action)) {
					// Service errors replace the title with their message.
					String message = intent.getStringExtra("com.galtenia.rotilaousku.anak.terbaru.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
					}
				}
			}
		}
	}

	/**
	 * Takes playlists from the manager. Loaded or expanded lists get the stored modes, are
	 * reconciled with the service and shown; a failed load falls back to an expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.galtenia.rotilaousku.anak.terbaru.Audio280371.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced. The service receives the new list below
				// only when its list matched the old one, or when it had none.
				boolean matches = true;
				if (audioService != null
					&& audioService.getPlaylist() != null) {
					matches = audioService.getPlaylist().isSamePlaylist(playlist);
				}
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				// The manager hands the loaded list over through its static slot.
				Playlist loadedPlaylist = Audio280371_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// attachPlaylist must run before the list is shown, so the new list carries
					// the service's current index and state.
					attachPlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Writes the adopted list, with its modes, back through the manager.
					savePlaylist();
					if (matches && audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					// The time blinks again when the service is paused on this list.
					if (audioService != null && isPlayingPlaylist() && audioService.getState() == PlaybackState.Paused) {
						if (blinkHandler != null) {
							blinkHandler.start();
						}
					}
				}
			} else if ("com.galtenia.rotilaousku.anak.terbaru.Audio280371.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Retry
				expandPlaylist();
			} else if ("com.galtenia.rotilaousku.anak.terbaru.Audio280371.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// The same adoption as for a load, except that nothing is saved here; the
				// expansion itself was sent with SAVE_AFTER_EXPANDING.
				boolean matches = true;
				if (audioService != null
					&& audioService.getPlaylist() != null) {
					matches = audioService.getPlaylist().isSamePlaylist(playlist);
				}
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio280371_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (matches && audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The spinner is hidden even when the manager delivered no list.
				hideRefreshSpinner();
			} else if ("com.galtenia.rotilaousku.anak.terbaru.Audio280371.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.galtenia.rotilaousku.anak.terbaru.Audio280371.PlaylistManager.broadcast.ERROR".equals(action)) {
				String text = intent.getStringExtra("com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.STATUS");
				if (text != null) {
					// The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
					// changes anything, by hiding the spinner.
					PlaylistStatus code = PlaylistStatus.valueOf(text);
					switch (code) {
						case ERROR_EXPANDING:
							hideRefreshSpinner();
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
			if ("com.galtenia.rotilaousku.anak.terbaru.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.galtenia.rotilaousku.anak.terbaru.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * RINGTONE, NOTIFICATION and ALARM serve as both the storage permission request codes and the
	 * pendingRequestCode values. WRITE_SETTINGS is the activity result code for the settings
	 * screen, kept distinct from all three.
	 */
	private static class RequestCode {
		static final int WRITE_SETTINGS = 50;
		static final int RINGTONE = 1;
		static final int NOTIFICATION = 2;
		static final int ALARM = 3;
	}
}
