/*
 * Runs an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * drives playback through a bound AudioService, while a bound AudioCacheService tracks downloaded
 * copies of tracks. Loading and expanding happen in Audio280930_PlaylistManager, which is started
 * by intents and returns its result through a static current playlist plus broadcasts that
 * PlaylistManagerReceiver handles. Playback changes come back as broadcasts too, and
 * AudioServiceReceiver applies them to the seek bar, time labels, title and play/pause buttons
 * only while the service holds this screen's playlist. Shuffle and repeat modes are kept in shared
 * preferences and pushed to both the local and the service playlist. Row context menus set
 * ringtones after a write-settings then storage permission chain, share text, show a track info
 * dialog filled by background tasks, or manage cached downloads. Services and receivers are bound
 * in onStart and released in onStop.
 */
package com.galtenia.rotilaousku.anak.terbaru;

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

public class Audio280930 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ItemContextMenuListener {
	private static boolean startupFlag = true;
	/**
	 * Static, so every instance of this screen shares one helper; isParentReachable asks it
	 * whether the parent screen can be reached under the "material" theme.
	 */
	private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
	private int toolbarColor;
	private String statusText;
	/**
	 * Set only in onServiceConnected and cleared in onDestroy. Binding is asynchronous, so most
	 * methods here check it for null before use.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	/**
	 * Set when the cache service connects. The cache sync task and the download, cancel, delete
	 * and progress actions use it, and the download and delete actions fall back to intents when
	 * it is null.
	 */
	private AudioCacheService cacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Started on each cache service connection and cancelled in onStop so its loop stops early.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Inflated in onCreateDialog for dialog 2. onPrepareDialog fills its sections, and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the description area, saved with the instance state and restored in a post
	 * after the dialog is prepared. A fresh info fetch resets it to 0.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are the sections of dialog 2. A null or empty string hides that
	 * section with its heading and divider, and all of them survive recreation through the saved
	 * instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while progress dialog 3 shows. It is parcelled into the
	 * saved state, so a recreated screen prepares dialog 3 again and restarts the fetch for it.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running info fetch. It is cancelled when dialog 3 is cancelled or the activity is
	 * destroyed, and cleared as soon as a result arrives.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Live stream URL whose last metadata fetch gave a null or empty result. A later info request
	 * for the same URL skips the fetch and shows the title-only dialog.
	 */
	volatile String lastBadUrl;
	/**
	 * True when the resource arrays describe a playlist that must be expanded. The playlist then
	 * arrives through PlaylistManager load or expand broadcasts, and onStop saves it back.
	 */
	private boolean playlistExpandable;
	/**
	 * Set false in onCreate. When true, the next service connection or setupList call starts track
	 * 0 and then clears it.
	 */
	private boolean pendingRefresh;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and null again when that item is
	 * removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a refresh spinner asked for before the menu existed, so onCreateOptionsMenu can
	 * start it later. It is saved with the instance state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the refresh item stays in the options menu. It is set when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 is open or about to be shown. OK or cancel clears it, and it is saved so
	 * a recreated screen shows the dialog again.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCacheStore cacheObserver;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means the app label has not been read yet. onCreate fills it from
	 * AppUtils.getAppLabelRes, and the share fallbacks pass it to AppUtils.getAppName.
	 */
	int appLabelRes = -1;
	/**
	 * Pending ringtone request across the asynchronous dialog, settings screen and permission
	 * callbacks: 1 ringtone, 2 notification sound, 3 alarm sound, and -1 for none.
	 * pendingItemIndex holds the row index for the same request.
	 */
	private int permissionRequestCode = -1;
	private int pendingItemIndex = -1;
	private PlayerMode playerMode = PlayerMode.STREAM;
	/**
	 * Created on first use and reused, so each showToast updates the text of one Toast instead of
	 * making a new one.
	 */
	private Toast toast = null;
	/**
	 * Overwritten by applyThemeColors. accentIconColor starts equal to it and may then take the
	 * toolbar theme's secondary color.
	 */
	private int iconColor = -536870913;
	private int accentIconColor = -536870913;
	/**
	 * audioServiceBinding is set while a bindService call is outstanding, so onStart does not bind
	 * twice. onStop unbinds when either flag is set.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceBinding = false;
	/**
	 * These flags gate both which context menu items are added and whether the matching actions
	 * run.
	 */
	private boolean allowRingtone = true;
	private boolean allowNotificationSound = true;
	private boolean allowAlarmSound = true;
	private boolean allowShare = true;
	private boolean showShareAction = true;
	private boolean blinkOn = false;
	/**
	 * Handler() binds to the looper of the creating thread, the main thread for an activity, so
	 * task callbacks post their dialog changes through it.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;

	/**
	 * On connect, reconciles this screen's playlist with whatever the service already holds, then
	 * refreshes the seek bar and the mode indicators.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// audioServiceBinding stays true here, and onStop resets both flags when it unbinds.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			audioServiceBound = true;
			// audioService must be assigned first, because setupSeekBar enables the bar only when
			// isPlayingPlaylist sees the service.
			setupSeekBar();
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			// Three cases: the service holds this same playlist, so its instance is adopted with
			// its current index and state; it holds another non-empty playlist, which is left
			// playing; or it holds none or an empty one, so this playlist is handed over without
			// autoplay.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoplay(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoplay(false);
				}

				// Runs after the playlist reconciliation so playTrackAt sees the adopted playlist.
				if (pendingRefresh) {
					playTrackAt(0);
					pendingRefresh = false;
				}
			}

			// The indicators read the modes from preferences, so they match what the user last
			// chose even if the service reported something else.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			audioServiceBound = false;
		}
	};

	/**
	 * On connect, asks for this screen's cache file and starts the sync task that reads
	 * cacheService.contains and getItem.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;
			cacheService.requestCache("Audio280930_cache.dat");
			// The rows' cache states are then brought in line with the files and the player.
			cacheSyncTask = new CacheSyncTask();
			// The activity is set before execute because doInBackground reads it on the worker
			// thread.
			cacheSyncTask.activity = Audio280930.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// Only the observer is dropped. cacheService keeps its last value.
			cacheObserver = null;
		}
	};

	// Toggles the current time label on and off while playback is paused.
	private BlinkRunnable blinkTimer = new BlinkRunnable(new Runnable() {
		@Override
		public final void run() {
			// View.INVISIBLE keeps the label's space so the layout does not shift between ticks.
			boolean hidden = false;
			// Trace: with blinkOn false the label goes INVISIBLE and blinkOn becomes true, and the
			// next tick shows it and sets blinkOn false. The tick timing belongs to BlinkRunnable.
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkOn = blinkOn ? hidden : true;
			}

		}
	});

	/**
	 * Keeps the seek bar and current time in step while playing. It reposts itself every 1000 ms
	 * and stops rescheduling once isPlaying is false.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// -1 means the service has no position. The label then reads 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						// The callback is posted on the seek bar, so it runs on the UI thread.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}

		}
	};

	private void startBlinking() {
		if (this.blinkTimer != null) {
			this.blinkTimer.start();
		}
	}

	/**
	 * Restores VISIBLE after stopping, so a stop that lands on a hidden tick does not leave the
	 * time label hidden.
	 */
	private void stopBlinking() {
		if (this.blinkTimer != null && this.currentTimeView != null) {
			this.blinkTimer.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Looks up the seek bar lazily, because onStop drops the cached reference.
	 */
	private void resetPosition() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		}

		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}

		this.setCurrentTimeText("0:00");
	}

	/**
	 * True only when the cache service is bound, the URL is non-empty, and a file exists at the
	 * path getFilePath maps the URL to.
	 */
	private boolean isCachedFileAvailable(String url) {
		return this.cacheService != null && url != null && url.length() > 0 && new File(this.cacheService.getFilePath(url)).exists();
	}

	/**
	 * Builds the share text for one item. Example: title "Song", artist "A", year "1999" and no
	 * album gives "Song (A, 1999)", and a shareable URI appends " " plus the URI. With no title it
	 * uses the URI alone or "", and the result is always wrapped in R.string.listening_to.
	 */
	private String getListeningText(AudioItem item) {
		String text;
		if (item != null) {
			text = item.title;
			if (text != null && text.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = false;
				if (artist != null && artist.length() > 0) {
					hasArtist = true;
				}

				boolean hasAlbum = false;
				if (album != null && album.length() > 0) {
					hasAlbum = true;
				}

				boolean hasYear = false;
				if (year != null && year.length() > 0) {
					hasYear = true;
				}

				// Details are comma-joined in artist, album, year order, and the parentheses
				// appear only when at least one detail exists.
				if (hasArtist || hasAlbum || hasYear) {
					String details = text + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}

						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasAlbum) {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasYear) {
						details = details + year;
					}

					text = details + ")";
				}

				if (item.hasShareableUri()) {
					if (text.length() > 0) {
						text = text + " ";
					}

					text = text + item.uri;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					text = item.uri;
				} else {
					text = "";
				}
			}
		} else {
			text = "";
		}

		return this.getString(R.string.listening_to, text);
	}

	/**
	 * The code and index are stored first, because the rationale dialog and
	 * onRequestPermissionsResult read them later. When the permission is already granted, the
	 * ringtone is set at once and the pending request cleared.
	 */
	private void requestStoragePermission(int requestCode, int itemIndex) {
		this.permissionRequestCode = requestCode;
		this.pendingItemIndex = itemIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				this.showChoiceDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// Only the positive button keeps the pending code and index alive for
						// onRequestPermissionsResult.
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							Audio280930.this.permissionRequestCode = -1;
							Audio280930.this.pendingItemIndex = -1;
							return;
						case DialogInterface.BUTTON_POSITIVE:
							// Passes the stored field as the request code, so
							// onRequestPermissionsResult gets the same 1, 2 or 3 and maps it to a
							// ringtone type.
							ActivityCompat.requestPermissions(Audio280930.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio280930.this.permissionRequestCode);
							return;
						default:
							Audio280930.this.permissionRequestCode = -1;
							Audio280930.this.pendingItemIndex = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Audio280930.this.permissionRequestCode = -1;
						Audio280930.this.pendingItemIndex = -1;
					}
				});
			} else {
				// With no rationale to show, the system prompt appears directly, and the answer
				// arrives in onRequestPermissionsResult under requestCode.
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			}
		} else {
			// Codes 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. This is the
			// same mapping the context menu groups and onRequestPermissionsResult use.
			switch (requestCode) {
			case 1:
				this.setRingtoneForItem(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				this.setRingtoneForItem(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				this.setRingtoneForItem(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}

			this.permissionRequestCode = -1;
			this.pendingItemIndex = -1;
		}

	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist. The answer comes back as
	 * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers expandPlaylist. onCreate passes 0
	 * while track info is being restored and one day in milliseconds otherwise.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.galtenia.rotilaousku.anak.terbaru.Audio280930.PlaylistManager.action.LOAD", null, this, Audio280930_PlaylistManager.class);
		intent.putExtra("com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.FILENAME", "Audio280930_playlist.json");
		intent.putExtra("com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		this.startService(intent);
	}

	/**
	 * Reached from the metadata listener or a failed asset open. The fetch state is cleared at
	 * once, and the dialog work is posted to the main thread through the handler.
	 */
	void showTrackInfo(final AudioItem item, final LoadResult result) {
		this.trackInfoTask = null;
		this.pendingTrackInfoItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					Audio280930.this.removeDialog(3);
					// The comparison is by reference, so only the LoadResult.empty() instance
					// counts as empty. A null or empty result gives a title-only dialog with no
					// station section.
					if (result != null && result != LoadResult.empty()) {
						String separator = System.getProperty("line.separator");
						// Example: title "Radio" and stream title "Song" give "Radio", two line
						// separators, then "Song".
						if (result.getStreamTitle().length() > 0) {
							Audio280930.this.trackInfoTitle = item.title + separator + separator + result.getStreamTitle();
						} else {
							Audio280930.this.trackInfoTitle = item.title;
						}

						// Five lines joined by the line separator: online when streamStatus is
						// nonzero and offline otherwise, then current and unique listeners, peak,
						// maximum and bitrate.
						Audio280930.this.trackInfoShoutcast = (result.streamStatus != 0 ? Audio280930.this.getString(R.string.metadata_status_online) : Audio280930.this.getString(R.string.metadata_status_offline)) + separator + Audio280930.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)}) + separator + Audio280930.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(result.peakListeners)}) + separator + Audio280930.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(result.maxListeners)}) + separator + Audio280930.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(result.bitrate)});
					} else {
						Audio280930.this.trackInfoTitle = item.title;
						Audio280930.this.trackInfoShoutcast = "";
					}

					// Artist, album and year are blanked, so those sections stay hidden for live
					// streams.
					Audio280930.this.trackInfoArtist = "";
					Audio280930.this.trackInfoAlbum = "";
					Audio280930.this.trackInfoYear = "";
					Audio280930.this.trackInfoDescription = item.description;
					Audio280930.this.trackInfoScrollY = 0;
					Audio280930.this.showingTrackInfo = true;
					// Dialog 3 is removed first, so the progress dialog is replaced by the info
					// dialog.
					Audio280930.this.showDialog(2);
					Audio280930.this.isNotLastBadUrl(item.uri);
				}
			});
		}

	}

	// The steps of showing track info that the TrackInfoReadyCallback and
	// TrackInfoFallbackRunnable helpers take one by one.
	static void clearTrackInfoTask(Audio280930 activity) {
		activity.trackInfoTask = null;
	}

	static void resetTrackInfoScroll(Audio280930 activity) {
		activity.trackInfoScrollY = 0;
	}

	static void clearPendingTrackItem(Audio280930 activity) {
		activity.pendingTrackInfoItem = null;
	}

	/**
	 * Shuffle off, and any other value, resets the icon and tints it with the accent color.
	 * Shuffle on tints the current icon with the main icon color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (mode) {
			case SEQUENTIAL:
				button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(this.accentIconColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				button.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(this.accentIconColor, PorterDuff.Mode.SRC_IN);
			}

		}
	}

	/**
	 * Applies the mode to the local playlist, then to the service playlist, then stores it. The
	 * local playlist reshuffles whenever SHUFFLE is chosen.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}

		Playlist servicePlaylist;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// The service playlist is reshuffled only when there is no local playlist or
			// hasSameOrder reports a different order from the local one.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}

		this.updateShuffleIndicator(mode);
		// Stored by enum name under PLAYLIST_MODE in the shared "AudioActivity" file that
		// getShuffleMode reads back with valueOf. commit writes synchronously.
		SharedPreferences preferences = this.getSharedPreferences("com.galtenia.rotilaousku.anak.terbaru.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		// Menu paths pass null, so they change the mode without a toast.
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}

	}

	/**
	 * OFF shows the repeat icon in the accent color, ONE_TRACK shows the repeat-one icon in the
	 * main color, and ALL_TRACKS shows the repeat icon in the main color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView view = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch (mode) {
			case OFF:
				view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(this.accentIconColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				view.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
				view.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(this.accentIconColor, PorterDuff.Mode.SRC_IN);
			}

		}
	}

	/**
	 * Updates the service, then the local playlist, then the indicator, then stores the name under
	 * REPEAT_MODE for getRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}

		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}

		this.updateRepeatIndicator(mode);
		SharedPreferences preferences = this.getSharedPreferences("com.galtenia.rotilaousku.anak.terbaru.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			this.showToast(message);
		}

	}

	/**
	 * OK and Cancel share one click listener, which tells them apart by BUTTON_POSITIVE and
	 * BUTTON_NEGATIVE. Back or a touch outside goes to the cancel listener.
	 */
	private void showChoiceDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		(new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The pause button shows only while this activity's playlist is playing. View.GONE makes
	 * the two buttons swap places.
	 */
	private void updatePlayControls(boolean playing) {
		boolean showPause;
		if (playing && this.isPlayingPlaylist()) {
			showPause = true;
		} else {
			showPause = false;
		}

		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}

		if (this.playButton != null) {
			if (showPause) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			if (showPause) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * A null URL gives false, so a live item without a URI goes straight to the title-only dialog
	 * and is never fetched.
	 */
	private boolean isNotLastBadUrl(String url) {
		return url != null && !url.equals(this.lastBadUrl);
	}

	/**
	 * On OK, opens the system write-settings screen for this package with request code 50.
	 * onActivityResult then checks canWriteSettings and continues into requestStoragePermission
	 * with the stored code and index.
	 */
	private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
		this.permissionRequestCode = requestCode;
		this.pendingItemIndex = itemIndex;
		this.showChoiceDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_NEGATIVE:
					Audio280930.this.permissionRequestCode = -1;
					Audio280930.this.pendingItemIndex = -1;
					return;
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:com.galtenia.rotilaousku.anak.terbaru"));
					Audio280930.this.startActivityForResult(intent, 50);
					return;
				default:
					Audio280930.this.permissionRequestCode = -1;
					Audio280930.this.pendingItemIndex = -1;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				Audio280930.this.permissionRequestCode = -1;
				Audio280930.this.pendingItemIndex = -1;
			}
		});
	}

	// Moves the service's playlist over to the newly loaded one, keeping the current track where possible.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service has no playlist, it simply adopts the new one. When it holds a
		// different playlist that isSamePlaylist rejects, the method returns without touching the
		// service, so that playback goes on.
		if (this.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				if (!servicePlaylist.isEqualTo(this.playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// The service's own index is kept when it still points at the service's
					// current item. Otherwise the current item is looked up in the new list.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							// Example: if the playing track moved from row 3 to row 5 in the
							// reloaded list, indexOf finds 5. If no equal item exists, a match on
							// the URI alone is tried.
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The new playlist takes the service's live state, which savePosition later stores
				// as playerState.
				newPlaylist.playbackState = this.audioService.getState();
			}

			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startIndex = 0;
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}

	}

	/**
	 * -1 means use the primary color of the toolbar theme. If no such theme exists, iconColor
	 * keeps its previous value. onCreate passes -1 and onToolbarSwatchReady passes the swatch
	 * foreground.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int themeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				this.iconColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
			}
		} else {
			this.iconColor = color;
		}

		this.accentIconColor = this.iconColor;
		int toolbarThemeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			// The secondary color of the toolbar theme, with iconColor passed as its fallback
			// argument.
			this.accentIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), this.iconColor);
		}

		ImageView imageView = (ImageView) this.findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) this.findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) this.findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.iconColor);
		}

		textView = (TextView) this.findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.iconColor);
		}

		imageView = (ImageView) this.findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) this.findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}

		// Only shuffle and repeat take the accent here. updateShuffleIndicator and
		// updateRepeatIndicator later retint them by mode.
		imageView = (ImageView) this.findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(this.accentIconColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(this.accentIconColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) this.findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(this.iconColor);
		}

	}

	/**
	 * Checks run in order: external storage mounted, a playlist present, a valid row with an item,
	 * not a live stream, and for ringtones only a phone-capable device. Each failure shows its own
	 * toast. Success hands the item, folder and type to SetRingtoneService.
	 */
	private void setRingtoneForItem(int itemIndex, int ringtoneType) {
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (this.playlist != null) {
				AudioItem item = null;
				if (this.playlist.isValidIndex(itemIndex)) {
					item = this.playlist.getItem(itemIndex);
				}

				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
					} else if (this.isCellular() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.galtenia.rotilaousku.anak.terbaru.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.galtenia.rotilaousku.anak.terbaru.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						intent.putExtra("com.galtenia.rotilaousku.anak.terbaru.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						this.startService(intent);
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
		}

	}

	private void setTotalTimeText(String text) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}

		if (this.totalTimeView != null) {
			this.totalTimeView.setText(text);
		}

	}

	/**
	 * Sets the local current index, then plays only when the adapter returns an item and the
	 * service is known. The play intent doubles as the bind intent when the service is not yet
	 * bound.
	 */
	private void playTrackAt(int index) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}

		AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(index);
		}

		if (item != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startIndex = 0;
			this.audioService.setAutoplay(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.galtenia.rotilaousku.anak.terbaru.extra.TRACK_INDEX", index);
			this.startService(intent);
			// setupSeekBar refreshes the title only while trackTitleView is null, so clearing it
			// makes the new track's title appear.
			this.trackTitleView = null;
			if (!this.audioServiceBound) {
				this.audioServiceBinding = true;
				this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				this.setupSeekBar();
			}
		}

	}

	private void setCurrentTimeText(String text) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}

		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}

	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Gives the localized name used in the ringtone error toasts, and throws for any value other
	 * than the three RingtoneManager types the callers pass.
	 */
	private String getTypeName(int ringtoneType) {
		String name;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			name = this.getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = this.getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			name = this.getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return name;
	}

	private void setTrackTitle(String text) {
		// Kept for onSaveInstanceState and for the checks that compare the shown title with
		// R.string.no_track.
		this.statusText = text;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
		}

		if (this.trackTitleView != null) {
			this.trackTitleView.setText(text);
		}

	}

	/**
	 * Seeds the manager's current playlist with an expander that holds only the key, modes and
	 * owner class, then starts EXPAND with the resource array ids. SAVE_AFTER_EXPANDING asks for
	 * the result to be saved as well. The refresh spinner runs until PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.galtenia.rotilaousku.anak.terbaru.Audio280930.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio280930_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio280930/playlist_765826_688754_280930";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		// Set before startService, so the current playlist already holds this seed when the expand
		// request is sent.
		Audio280930_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.FILES_RES_ID", R.array.Audio280930_track_files);
		intent.putExtra("com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio280930_track_titles);
		intent.putExtra("com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio280930_track_descriptions);
		intent.putExtra("com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio280930_track_types);
		intent.putExtra("com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.FILENAME", "Audio280930_playlist.json");
		intent.putExtra("com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.startRefreshing();
	}

	/**
	 * Creates the adapter the first time and afterwards only swaps its playlist. It then restores
	 * the scroll position that savePosition wrote under "listIndex".
	 */
	private void setupList() {
		if (this.recyclerView != null) {
			if (this.recyclerView.getAdapter() == null) {
				this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio280930));
			} else {
				AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(this.playlist);
				}
			}

			SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				int listIndex = preferences.getInt("listIndex", 0);
				if (this.layoutManager != null) {
					this.layoutManager.scrollToPosition(listIndex);
				}
			}

			if (this.pendingRefresh && this.playlist != null && this.audioService != null) {
				boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				// Reads as isStopped() || (isPaused() && !samePlaylist). A paused track from this
				// same playlist is left alone.
				if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
					this.playTrackAt(0);
				}

				this.pendingRefresh = false;
			}
		}

	}

	/**
	 * Preferences win, with OFF when nothing is stored. Enum.valueOf throws on a stored name that
	 * is not a RepeatMode. The playlist, service and OFF fallbacks apply only if no preferences
	 * object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences preferences = this.getSharedPreferences("com.galtenia.rotilaousku.anak.terbaru.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				mode = this.audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Same order as getRepeatMode: the PLAYLIST_MODE preference with SEQUENTIAL as default, then
	 * the playlist, then the service.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences preferences = this.getSharedPreferences("com.galtenia.rotilaousku.anak.terbaru.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				mode = this.audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible (-1), plus the
	 * playlist's state name and current index. getPreferences writes to this activity's own file,
	 * not the shared "AudioActivity" file.
	 */
	private void savePosition() {
		if (this.layoutManager != null) {
			int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}

			SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playbackState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}

	}

	/**
	 * The gate used by the receivers and controls: true only when the service holds a playlist
	 * that isSamePlaylist with this one.
	 */
	private boolean isPlayingPlaylist() {
		return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}

	/**
	 * Before API 23 there is no runtime check, so writing settings counts as allowed.
	 */
	private boolean canWriteSettings() {
		boolean canWrite;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		} else {
			canWrite = true;
		}

		return canWrite;
	}

	/**
	 * A missing TelephonyManager counts as a phone, so the ringtone option stays available then.
	 */
	private boolean isCellular() {
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Shows the progress layout in the refresh item. When the menu is not built yet, it only sets
	 * the flag, and onCreateOptionsMenu calls back here.
	 */
	private void startRefreshing() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
			this.startProgressWhenReady = false;
		} else {
			this.startProgressWhenReady = true;
		}

	}

	private void stopRefreshing() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.setActionView(this.refreshMenuItem, null);
		}

		this.startProgressWhenReady = false;
	}

	/**
	 * Re-finds the seek bar on each call, because onStop clears it. The bar is enabled only when
	 * the service plays this playlist. The position and total labels fall back to 0:00 when the
	 * service reports -1.
	 */
	private void setupSeekBar() {
		this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.audioService != null && this.isPlayingPlaylist()) {
				this.seekBar.setEnabled(true);
				if (this.audioService.hasTrack()) {
					this.seekBar.setMax(this.audioService.getDuration());
					if (this.trackTitleView == null) {
						this.setTrackTitle(this.audioService.getNowPlayingText());
					}

					int position = this.audioService.getPosition();
					if (position != -1) {
						this.seekBar.setProgress(position);
						this.setCurrentTimeText(TimeFormatter.format(position));
					} else {
						this.seekBar.setProgress(0);
						this.setCurrentTimeText("0:00");
					}

					int duration = this.audioService.getDuration();
					if (duration != -1) {
						this.setTotalTimeText(TimeFormatter.format(duration));
					} else {
						this.setTotalTimeText("0:00");
					}

					if (this.audioService.isPlaying()) {
						// The first progress tick comes one second later, and progressUpdater
						// keeps rescheduling itself while playing.
						this.seekBar.postDelayed(this.progressUpdater, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
				}

				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// fromUser skips the setProgress calls from progressUpdater and the
						// position broadcasts, so only drags seek. A drag while another playlist
						// plays moves only the label.
						if (fromUser && Audio280930.this.audioService != null) {
							if (Audio280930.this.isPlayingPlaylist()) {
								Audio280930.this.audioService.seekTo(progress);
							}

							Audio280930.this.setCurrentTimeText(TimeFormatter.format(progress));
						}

					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					}
				});
				this.updatePlayControls(this.audioService.isPlaying());
			} else {
				this.seekBar.setEnabled(false);
			}
		}

	}

	/**
	 * Hands this.playlist to the manager through its static setter before starting SAVE. The
	 * PLAYLIST_SAVED broadcast needs no handling.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.galtenia.rotilaousku.anak.terbaru.Audio280930.PlaylistManager.action.SAVE", null, this, Audio280930_PlaylistManager.class);
		intent.putExtra("com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.FILENAME", "Audio280930_playlist.json");
		Audio280930_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	@Override
	public final void onItemClick(int index) {
		// A negative index is ignored. getEventName and getActivityTitleForAnalytics run but their
		// results are not kept.
		if (index >= 0) {
			this.playTrackAt(index);
			getEventName();
			this.getActivityTitleForAnalytics();
		}

	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (this.playlist != null && this.playlist.isValidIndex(index)) {
			AudioItem item = this.playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (this.allowRingtone && this.isCellular()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}

			if (this.allowNotificationSound) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}

			if (this.allowAlarmSound) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (this.allowShare) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}

	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio280930_activity_title);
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
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 is the return from the write-settings screen opened by
		// requestWriteSettingsPermission. If writing is now allowed, the stored request continues
		// into the storage permission step; otherwise it is dropped.
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (this.permissionRequestCode != -1 && this.pendingItemIndex != -1) {
					this.requestStoragePermission(this.permissionRequestCode, this.pendingItemIndex);
				}
			} else {
				this.permissionRequestCode = -1;
				this.pendingItemIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play hands the local playlist to the service and starts its current index, or 0
			// without a playlist. Nothing happens until the service has connected.
			if (id == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.startIndex = 0;
					Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					intent.putExtra("com.galtenia.rotilaousku.anak.terbaru.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					intent.putExtra("com.galtenia.rotilaousku.anak.terbaru.extra.PLAYER_TYPE", 0);
					this.startService(intent);
					getEventName();
					this.getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the service plays this playlist, prev and next go to it. Otherwise only the
				// local current index moves and the rows are redrawn to show it.
				if (this.isPlayingPlaylist()) {
					this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (this.isPlayingPlaylist()) {
					this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles OFF to ONE_TRACK
				// to ALL_TRACKS and back to OFF, each with a toast.
				if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				} else {
					this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = this.getRepeatMode();
				switch (mode) {
				case OFF:
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}

	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The item id is the row index, and -1 goes to super. The group id selects the action.
		int itemIndex = menuItem.getItemId();
		boolean handled = true;
		if (itemIndex != -1) {
			switch (menuItem.getGroupId()) {
			case 1:
				if (this.allowRingtone) {
					// When settings are already writable, the request goes straight to the storage
					// permission step; otherwise the write-settings screen comes first. Both carry
					// the code and row index.
					if (this.canWriteSettings()) {
						this.requestStoragePermission(1, itemIndex);
					} else {
						this.requestWriteSettingsPermission(1, itemIndex);
					}
				}
				break;
			case 2:
				if (this.allowNotificationSound) {
					if (this.canWriteSettings()) {
						this.requestStoragePermission(2, itemIndex);
					} else {
						this.requestWriteSettingsPermission(2, itemIndex);
					}
				}
				break;
			case 3:
				if (this.allowAlarmSound) {
					if (this.canWriteSettings()) {
						this.requestStoragePermission(3, itemIndex);
					} else {
						this.requestWriteSettingsPermission(3, itemIndex);
					}
				}
				break;
			case 4:
				if (this.allowShare) {
					Intent shareIntent = null;
					if (this.playlist != null) {
						AudioItem item = this.playlist.getItem(itemIndex);
						if (item != null) {
							String listeningText = this.getListeningText(item);
							// Falls back to "listening to" plus the app name when the item text
							// comes out empty.
							String shareText = listeningText.length() == 0 ? this.getString(R.string.listening_to, AppUtils.getAppName(this, this.appLabelRes)) : listeningText;
							shareIntent = new Intent("android.intent.action.SEND");
							shareIntent.setType("text/plain");
							shareIntent.putExtra("android.intent.extra.TEXT", shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						this.startActivity(shareIntent);
					}
				}
				break;
			case 6:
				if (this.playlist != null) {
					AudioItem item = this.playlist.getItem(itemIndex);
					if (item != null) {
						item.type.isLiveStream();
						// Only the item is recorded here. onPrepareDialog for dialog 3 starts the
						// fetch that fills the info dialog.
						this.pendingTrackInfoItem = item;
						this.showDialog(3);
					}
				}
				break;
			case 11:
				if (this.playlist != null) {
					AudioItem item = this.playlist.getItem(itemIndex);
					// Downloads only cacheable, non-live items. Without a bound cache service the
					// same request goes out as a DOWNLOAD intent with AUTOPLAY true, and group 12
					// differs only in passing false.
					if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
						if (this.cacheService != null) {
							this.cacheService.download(item.uri, false, true);
						} else {
							Intent intent = new Intent("com.galtenia.rotilaousku.anak.terbaru.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.galtenia.rotilaousku.anak.terbaru.extra.FROM_URI", item.uri);
							intent.putExtra("com.galtenia.rotilaousku.anak.terbaru.extra.AUTOPLAY", true);
							this.startService(intent);
						}

						getEventName();
						this.getActivityTitleForAnalytics();
					}
				}
				break;
			case 12:
				if (this.playlist != null) {
					AudioItem item = this.playlist.getItem(itemIndex);
					if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
						if (this.cacheService != null) {
							this.cacheService.download(item.uri, false, false);
						} else {
							Intent intent = new Intent("com.galtenia.rotilaousku.anak.terbaru.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.galtenia.rotilaousku.anak.terbaru.extra.FROM_URI", item.uri);
							intent.putExtra("com.galtenia.rotilaousku.anak.terbaru.extra.AUTOPLAY", false);
							this.startService(intent);
						}
					}
				}
				break;
			case 13:
				if (this.playlist != null && this.cacheService != null) {
					AudioItem item = this.playlist.getItem(itemIndex);
					if (item != null) {
						this.cacheService.cancelDownload(item.uri);
					}
				}
				break;
			case 14:
				this.playTrackAt(itemIndex);
				getEventName();
				this.getActivityTitleForAnalytics();
				break;
			case 15:
				this.playTrackAt(itemIndex);
				getEventName();
				this.getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause, stop and restart act only when the service plays this playlist and the
				// row is playable. startIndex and autoplay are reset before the command is sent.
				if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemIndex)) {
					this.audioService.startIndex = 0;
					this.audioService.setAutoplay(false);
					this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
				break;
			case 17:
				if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemIndex)) {
					this.audioService.startIndex = 0;
					this.audioService.setAutoplay(false);
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				break;
			case 18:
				if (this.audioService != null && this.playlist != null) {
					boolean changed;
					// If the row is the service's current track, playback seeks to 0 and the saved
					// progress resets. Otherwise only the saved progress resets, and only when the
					// cache service is bound. Rows are redrawn when anything changed.
					if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemIndex)) {
						this.audioService.startIndex = 0;
						this.audioService.setAutoplay(false);
						this.audioService.seekTo(0);
						if (this.cacheService != null) {
							this.cacheService.setProgress(this.playlist.getItemKey(itemIndex), 0);
						}

						changed = true;
					} else if (this.cacheService != null) {
						this.cacheService.setProgress(this.playlist.getItemKey(itemIndex), 0);
						changed = true;
					} else {
						changed = false;
					}

					if (changed) {
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (this.playlist != null) {
					AudioItem item = this.playlist.getItem(itemIndex);
					if (item != null) {
						if (this.cacheService != null) {
							// Deletes the cached copy through the bound service, or through a
							// DELETE intent when it is not bound.
							this.cacheService.deleteAudio(item.uri);
						} else {
							Intent intent = new Intent("com.galtenia.rotilaousku.anak.terbaru.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.galtenia.rotilaousku.anak.terbaru.extra.FROM_URI", item.uri);
							this.startService(intent);
						}
					}
				}
				break;
			default:
				handled = super.onContextItemSelected(menuItem);
			}
		} else {
			handled = super.onContextItemSelected(menuItem);
		}

		return handled;
	}

	/**
	 * The steps run in order: inflate the controls, wire the buttons, set up the list, restore the
	 * saved state, then choose the playlist source. When the manager is idle, an expandable list
	 * is loaded from JSON and a fixed one is built from resources and shown at once. When it is
	 * busy, its broadcasts deliver the list.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setToolbarTitle(R.string.Audio280930_activity_title);
		// The controls must be inflated before the buttons below are looked up. View.NO_ID is used,
		// so the inflated root keeps the id from its own layout.
		ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}

		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton) this.findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) this.findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) this.findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		// setHasFixedSize tells RecyclerView that content changes do not alter its own size, so it
		// can skip relayout of itself.
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (this.appLabelRes == -1) {
			this.appLabelRes = AppUtils.getAppLabelRes(this);
		}

		boolean restoringTrackInfo = false;
		if (savedInstanceState != null) {
			// Restores the track info state, and the row that was being fetched marks a restore in
			// progress.
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
			this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingTrackInfoItem != null || this.showingTrackInfo) {
				restoringTrackInfo = true;
			}

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}

			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		this.pendingRefresh = false;
		if (!Audio280930_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio280930_track_types, R.array.Audio280930_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				long maxAgeMillis = 0L;
				// A max age of 0 is passed while track info is showing or being restored, and one
				// day in milliseconds otherwise.
				if (!this.showingTrackInfo && !restoringTrackInfo) {
					maxAgeMillis = 86400000L;
				}

				this.loadPlaylist(maxAgeMillis);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio280930/playlist_765826_688754_280930";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio280930_track_files, R.array.Audio280930_track_titles, R.array.Audio280930_track_descriptions, R.array.Audio280930_track_types);
				resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = this.getClass().getName();
				this.playlist = resourceExpander.build();
				this.setupList();
			}
		} else {
			// Only a fresh start recomputes these. A recreated screen keeps the restored values.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio280930_track_types, R.array.Audio280930_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}

			if (Audio280930_PlaylistManager.isExpanding(this)) {
				this.startRefreshing();
			}
		}

		// The volume keys change media volume on this screen.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}

		// Tints the controls from the toolbar theme until onToolbarSwatchReady supplies colors.
		this.applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 2:
			this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = (new AlertDialog.Builder(this)).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialogInterface, int which) {
					// Clearing the flag keeps a closed dialog from being reshown after recreation.
					Audio280930.this.showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialogInterface) {
					Audio280930.this.showingTrackInfo = false;
				}
			}).create();
			break;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(this.getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialogInterface) {
					// Cancelling the progress dialog cancels the fetch with interruption and
					// forgets the pending item, so it is not restarted.
					if (Audio280930.this.trackInfoTask != null) {
						Audio280930.this.trackInfoTask.cancel(true);
						Audio280930.this.trackInfoTask = null;
						Audio280930.this.pendingTrackInfoItem = null;
						Audio280930.this.removeDialog(3);
					}

				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// When showShareAction is true, share always shows as an action with its icon; otherwise
		// it is removed.
		if (this.showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists, and a spinner requested earlier
		// is started now.
		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady) {
				this.startRefreshing();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels the running fetch and drops the pending item and the service reference with the
		// activity.
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}

		this.pendingTrackInfoItem = null;
		this.audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled;
		switch (menuItem.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			// Saves the scroll position, then expands the playlist from resources again.
			this.savePosition();
			this.expandPlaylist();
			getEventName();
			this.getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.repeat_mode_all:
			if (this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_off:
			if (this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_single:
			if (this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.share:
			String listeningText = "";
			// Share text comes from the service when it has a track: its now-playing text unless
			// empty or the no-track string, plus a shareable URI. Without a track it comes from
			// the local current item, and an empty result falls back to the app name.
			if (this.audioService != null && this.audioService.hasTrack()) {
				String nowPlaying = this.audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
					listeningText = this.getString(R.string.listening_to, nowPlaying);
				}

				AudioItem currentItem = this.audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasShareableUri()) {
					if (listeningText.length() > 0) {
						listeningText = listeningText + " ";
					}

					listeningText = listeningText + currentItem.uri;
				}
			} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
				listeningText = this.getListeningText(this.playlist.getCurrentItem());
			}

			String shareText = listeningText.length() == 0 ? this.getString(R.string.listening_to, AppUtils.getAppName(this, this.appLabelRes)) : listeningText;
			Intent shareIntent = new Intent("android.intent.action.SEND");
			shareIntent.setType("text/plain");
			shareIntent.putExtra("android.intent.extra.TEXT", shareText);
			this.startActivity(shareIntent);
			handled = true;
			break;
		case R.id.shuffle_mode_off:
			this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.stop:
			if (this.audioService != null) {
				this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
			}
			handled = true;
			break;
		default:
			handled = false;
		}

		// super sees only the items not handled here.
		return handled || super.onOptionsItemSelected(menuItem);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saved on every pause, so setupList can restore the list position.
		this.savePosition();
		this.retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Each section is shown only with non-empty text. Otherwise it is set to View.GONE
			// together with its heading and divider.
			if (this.showingTrackInfo && this.trackInfoView != null) {
				// The title section always shows, using R.string.track_has_no_title for an empty
				// title.
				TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
						titleView.setText(this.trackInfoTitle);
					} else {
						titleView.setText(this.getString(R.string.track_has_no_title));
					}
				}

				View heading = this.trackInfoView.findViewById(R.id.artist_heading);
				View line = this.trackInfoView.findViewById(R.id.artist_line);
				TextView text = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (text != null) {
						text.setText(this.trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = this.trackInfoView.findViewById(R.id.album_heading);
				line = this.trackInfoView.findViewById(R.id.album_line);
				text = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (text != null) {
						text.setText(this.trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = this.trackInfoView.findViewById(R.id.year_heading);
				line = this.trackInfoView.findViewById(R.id.year_line);
				text = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (text != null) {
						text.setText(this.trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				line = this.trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (text != null) {
						text.setText(this.trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = this.trackInfoView.findViewById(R.id.description_heading);
				line = this.trackInfoView.findViewById(R.id.description_line);
				text = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (text != null) {
						text.setText(this.trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the dialog lays out the new text.
							// trackInfoScrollY is 0 for a fresh fetch and the saved offset after
							// recreation.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, Audio280930.this.trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Live streams use MetadataTask unless the URL last failed. Assets use AssetInfoTask
			// with a descriptor opened here, and other items use FileTrackInfoTask with the URI.
			// With no pending item, the progress dialog is removed.
			final AudioItem item = this.pendingTrackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (this.isNotLastBadUrl(item.uri)) {
						this.pendingTrackInfoItem = item;
						MetadataTask.Listener metadataListener = new MetadataTask.Listener() {
							@Override
							public void onMetadataLoaded(LoadResult result) {
								// A null or empty result records the URL as bad, so the next
								// request shows the title-only dialog without fetching.
								if (result == null || result == LoadResult.empty()) {
									Audio280930.this.lastBadUrl = item.uri;
								}

								Audio280930.this.showTrackInfo(item, result);
							}
						};
						MetadataTask metadataTask = new MetadataTask(metadataListener);
						this.trackInfoTask = metadataTask;
						metadataTask.execute(new String[]{item.uri});
					} else {
						this.showTrackInfo(item, LoadResult.empty());
					}
				} else {
					this.pendingTrackInfoItem = item;
					TrackInfoTask.Listener infoListener = new TrackInfoTask.Listener() {
						@Override
						public void onTrackInfoLoaded(String title, String album, String artist, String year) {
							// Stores the fields, then posts the switch from the progress dialog to
							// the info dialog to the main thread.
							Audio280930.this.trackInfoTask = null;
							Audio280930.this.pendingTrackInfoItem = null;
							Audio280930.this.trackInfoTitle = title;
							Audio280930.this.trackInfoAlbum = album;
							Audio280930.this.trackInfoArtist = artist;
							Audio280930.this.trackInfoYear = year;
							Audio280930.this.trackInfoShoutcast = "";
							Audio280930.this.trackInfoDescription = item.description;
							if (Audio280930.this.handler != null) {
								Audio280930.this.handler.post(new Runnable() {
									@Override
									public final void run() {
										Audio280930.this.removeDialog(3);
										Audio280930.this.trackInfoScrollY = 0;
										Audio280930.this.showingTrackInfo = true;
										Audio280930.this.showDialog(2);
									}
								});
							}
						}
					};
					// Asset paths need a descriptor from AssetManager.openFd, which can throw, so
					// it is opened before execute.
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(infoListener);
						this.trackInfoTask = assetTask;

						try {
							String url = item.uri;
							String folder = this.playlist != null ? this.playlist.folder : null;
							// Example: folder "audio" and URL "a.mp3" give "audio/a.mp3"; a null
							// or empty folder, or a list still reloading after a rotation, uses
							// the URL alone.
							String assetPath = folder != null && !"".equals(folder) ? folder + "/" + url : url;
							assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
						} catch (IOException e) {
							// On a failed open the fetch is dropped, and showTrackInfo with
							// null shows the title-only dialog.
							e.printStackTrace();
							this.trackInfoTask = null;
							this.pendingTrackInfoItem = null;
							if (this.handler != null) {
								this.handler.post(new Runnable() {
									@Override
									public final void run() {
										Audio280930.this.removeDialog(3);
										Audio280930.this.showTrackInfo(item, null);
									}
								});
							}
						}
					} else {
						FileTrackInfoTask fileTask = new FileTrackInfoTask(infoListener);
						this.trackInfoTask = fileTask;
						fileTask.execute(new String[]{item.uri});
					}
				}
			} else if (this.handler != null) {
				this.handler.post(new Runnable() {
					@Override
					public final void run() {
						Audio280930.this.removeDialog(3);
					}
				});
			}
		}

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the stored shuffle and repeat modes each time the
		// menu is shown.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = this.getRepeatMode();
				int itemId;
				switch (mode) {
				case OFF:
					itemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				default:
					itemId = R.id.repeat_mode_off;
				}

				MenuItem checkedItem = subMenu.findItem(itemId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * An empty result array, as for an interrupted request, counts as
	 * denied. The pending request is cleared for every code, including codes passed on to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			// The stored row index is used here. For every code the pending request is cleared
			// after this switch.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setRingtoneForItem(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setRingtoneForItem(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setRingtoneForItem(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		this.permissionRequestCode = -1;
		this.pendingItemIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists react. An EXPANDED status expands again, SAVED reloads with a
		// one-day max age, and other statuses do nothing.
		if (this.playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio280930_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				this.loadPlaylist(86400000L);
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
		// Marks the instance as retained across a configuration change. onPause clears the flag.
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The pending item is parcelled only while a fetch is in flight, and onCreate uses it to
		// detect a restore.
		if (this.pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
		}

		outState.putString("LastBad7Html", this.lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog shows. Otherwise the
		// last saved or reset value is kept.
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		this.playerMode = PodcastPreferences.getDefaultPlayMode(this);
		// Binds with a START action intent and marks the bind as outstanding. onServiceConnected
		// then fills in the playlist and seek bar.
		if (!this.audioServiceBound && !this.audioServiceBinding) {
			this.audioServiceBinding = true;
			Intent intent = new Intent("com.galtenia.rotilaousku.anak.terbaru.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.galtenia.rotilaousku.anak.terbaru.extra.PLAYER_TYPE", 0);
			this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is bound with it.
		if (!this.cacheServiceBound) {
			this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		IntentFilter filter;
		// Each receiver is registered once per start behind a null check, and onStop unregisters
		// it and sets it back to null.
		if (this.audioServiceReceiver == null) {
			filter = new IntentFilter("com.galtenia.rotilaousku.anak.terbaru.broadcast.STATE_CHANGED");
			filter.addAction("com.galtenia.rotilaousku.anak.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.galtenia.rotilaousku.anak.terbaru.broadcast.POSITION_CHANGED");
			filter.addAction("com.galtenia.rotilaousku.anak.terbaru.broadcast.TRACK_CHANGED");
			filter.addAction("com.galtenia.rotilaousku.anak.terbaru.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.registerReceiver(this.audioServiceReceiver, filter);
			}
		}

		if (this.setRingtoneReceiver == null) {
			filter = new IntentFilter("com.galtenia.rotilaousku.anak.terbaru.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.galtenia.rotilaousku.anak.terbaru.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.registerReceiver(this.setRingtoneReceiver, filter);
			}
		}

		if (this.playlistManagerReceiver == null) {
			filter = new IntentFilter("com.galtenia.rotilaousku.anak.terbaru.Audio280930.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.galtenia.rotilaousku.anak.terbaru.Audio280930.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.galtenia.rotilaousku.anak.terbaru.Audio280930.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.galtenia.rotilaousku.anak.terbaru.Audio280930.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.galtenia.rotilaousku.anak.terbaru.Audio280930.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.registerReceiver(this.playlistManagerReceiver, filter);
			}
		}

		// Runs before the service connects, so the bar usually stays disabled until
		// onServiceConnected calls setupSeekBar again.
		this.setupSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Saves the playlist unless the manager is already saving or expanding.
		if (this.playlistExpandable && !Audio280930_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}

		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		if (this.audioServiceBound || this.audioServiceBinding) {
			this.unbindService(this.audioServiceConnection);
			this.audioServiceBound = false;
			this.audioServiceBinding = false;
		}

		if (this.cacheServiceBound) {
			this.unbindService(this.cacheServiceConnection);
			this.cacheServiceBound = false;
		}

		if (this.audioServiceReceiver != null) {
			this.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.setRingtoneReceiver != null) {
			this.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}

		if (this.playlistManagerReceiver != null) {
			this.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		// Cached views are dropped, and the lazy lookups find them again after a restart.
		this.trackTitleView = null;
		this.seekBar = null;
		this.stopRefreshing();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		// A background of -1 leaves the controls' background as is. The foreground goes to
		// applyThemeColors, where -1 means the theme default.
		if (backgroundColor != -1) {
			this.toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.toolbarColor);
			}
		}

		this.applyThemeColors(foregroundColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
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
	 * Handles playlist manager results. LOADED and EXPANDED swap in the manager's current playlist
	 * with the stored modes and sync it to the service. NOT_LOADED starts an expansion, an ERROR
	 * with ERROR_EXPANDING stops the spinner, and SAVED is ignored.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.galtenia.rotilaousku.anak.terbaru.Audio280930.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean adoptPlaylist = true;
				// Reads as audioService == null || (getPlaylist() != null && !isSamePlaylist). It
				// is evaluated against the old local playlist, before the swap.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					adoptPlaylist = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Audio280930_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded list is saved back straight away. The EXPANDED branch does not do
					// this.
					savePlaylist();
					if (adoptPlaylist) {
						// Safe to dereference: adoptPlaylist is false whenever audioService is
						// null.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					setupSeekBar();
					if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.galtenia.rotilaousku.anak.terbaru.Audio280930.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.galtenia.rotilaousku.anak.terbaru.Audio280930.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean adoptPlaylist = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					adoptPlaylist = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expanded = Audio280930_PlaylistManager.getCurrentPlaylist();
				if (expanded != null) {
					playlist = expanded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (adoptPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// The spinner stops even when the manager returned no playlist.
				stopRefreshing();
			} else if (!"com.galtenia.rotilaousku.anak.terbaru.Audio280930.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.galtenia.rotilaousku.anak.terbaru.Audio280930.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.galtenia.rotilaousku.anak.terbaru.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshing();
						break;
					default:
						break;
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

	/**
	 * Ignores every broadcast unless the service plays this playlist. The STATE extra must hold a
	 * PlaybackState name, because Enum.valueOf throws on anything else, null included.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingPlaylist()) {
				if ("com.galtenia.rotilaousku.anak.terbaru.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.galtenia.rotilaousku.anak.terbaru.extra.STATE");
					intent.getIntExtra("com.galtenia.rotilaousku.anak.terbaru.extra.PLAYER_TYPE", 0);
					switch (AudioService.PlaybackState.valueOf(stateName)) {
					// Preparing shows the pause button and the new title and resets the bar.
					// Stopped resets the bar and clears the title unless it is the no-track text.
					// Playing restarts the seek bar updates, and Paused starts the blink.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayControls(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetPosition();
						updatePlayControls(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						setupSeekBar();
						updatePlayControls(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayControls(false);
						startBlinking();
						break;
					default:
						break;
					}

					// Rows are redrawn after every state change so their play state indicators
					// update.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.galtenia.rotilaousku.anak.terbaru.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra("com.galtenia.rotilaousku.anak.terbaru.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				} else if ("com.galtenia.rotilaousku.anak.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlaying = intent.getStringExtra("com.galtenia.rotilaousku.anak.terbaru.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no-track string. Non-empty text is blanked while the
					// service is stopped and the shown title is not already the no-track text.
					if (nowPlaying != null && nowPlaying.length() != 0) {
						if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlaying = "";
						}
					} else {
						nowPlaying = getString(R.string.no_track);
					}

					setTrackTitle(nowPlaying);
				} else if (!"com.galtenia.rotilaousku.anak.terbaru.broadcast.TRACK_CHANGED".equals(action)
						&& "com.galtenia.rotilaousku.anak.terbaru.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.galtenia.rotilaousku.anak.terbaru.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}

		}
	}

	// Brings the cache states of the playlist items in line with the files on disk and the player.
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute, because doInBackground reads the activity's fields from the
		 * worker thread.
		 */
		Audio280930 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean cacheAvailable = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean playingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, isCurrent is compared against an
					// empty item.
					AudioItem currentItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					// isCancelled is checked each row, so onStop's cancel ends the loop early.
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String url = item.uri;
							boolean isCurrent = item.isSameItem(currentItem);
							if (activity.cacheService.contains(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								// Example: with caching disabled, every entry still flagged as
								// existing is marked missing, even if its file is on disk.
								if (cacheItem.exists && !(cacheAvailable && activity.isCachedFileAvailable(url))) {
									activity.cacheService.setExists(url, false);
									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.uri, false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThis || !isCurrent)) {
									activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current item's entry is then set to STREAMING, PLAYING or PAUSED
							// from the service state.
							if (playingThis && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					int count = activity.playlist.size();
					changed = false;
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String url = item.uri;
							if (activity.cacheService.contains(url) && activity.cacheService.getItem(url).exists && !(cacheAvailable && activity.isCachedFileAvailable(url))) {
								activity.cacheService.setExists(url, false);
								changed = true;
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService service = activity.cacheService;
				}

				changed = false;
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// Rows are redrawn only for a finished, uncancelled run that changed at least one
			// entry.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
