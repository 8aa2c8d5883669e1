/*
 * Holds one MediaPlayer at a time. Every track start releases the old player and builds a new one,
 * which prepares asynchronously and starts in onPrepared. The state goes from Stopped through
 * Preparing to Playing, switches between Playing and Paused, and returns to Stopped. Each change
 * is copied into the playlist and broadcast with the current item. Nothing plays until setPlaylist
 * has supplied a playlist, because without one playItem always ends in Stopped.
 */
package com.galtenia.rotilaousku.anak.terbaru;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.webkit.URLUtil;

import java.io.IOException;

/**
 * The app's player. The screens bind it, hand it their playlist and command it with startService
 * and the actions its getters return; it tells them what happens by broadcast.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** Broadcast by name in STATE_CHANGED, so the constants keep this case. */
    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    private static final String PREFIX = "com.galtenia.rotilaousku.anak.terbaru.";

    /** The track played when a play request names no valid track. */
    public int startIndex;

    /**
     * Shared with the screens that hand it over. The previous and next actions and track
     * completion all move its current index.
     */
    private Playlist playlist;
    private MediaPlayer player;
    /**
     * The item the current player was built for. play() compares it with the playlist's current
     * item to decide whether a paused track can be resumed.
     */
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;

    @Override
    public IBinder onBind(final Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A null intent leaves action null, which matches no branch.
        final String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // The index is -1 when the extra is missing, and play() then either resumes or falls
            // back to startIndex.
            play(intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1));
        } else if (getPauseAction().equals(action)) {
            // Pause acts only while Playing. During Preparing the request is dropped.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action) && playlist != null) {
            playlist.previous();
            playItem(playlist.getCurrentIndex());
        } else if (getNextAction().equals(action) && playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            playItem(playlist.getCurrentIndex());
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    /** Resumes a paused track when it is the one asked for; otherwise starts the track. */
    private void play(final int index) {
        // Resuming needs all four conditions: the track is paused, a playlist exists, the index is
        // -1 or the current one, and the playlist's current item is still the one that was loaded.
        // For example, when paused on index 2, a request for 2 or -1 resumes, but a request for 3
        // starts track 3.
        if (state == PlaybackState.Paused && playlist != null && (index == -1 || index == playlist.getCurrentIndex())
                && AudioItem.areSame(currentItem, playlist.getCurrentItem())) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            // An invalid index, such as -1 while stopped, plays startIndex. Without a playlist,
            // playItem ends in Stopped.
            playItem(playlist != null && playlist.isValidIndex(index) ? index : startIndex);
        }
    }

    private void playItem(final int index) {
        // The old player is released first on every path, including the invalid-index one, so at
        // most one player exists at a time.
        releasePlayer();
        // With nothing valid to play, the service reports Stopped and an empty now-playing text,
        // because currentItem is null.
        if (playlist == null || !playlist.isValidIndex(index)) {
            currentItem = null;
            setState(PlaybackState.Stopped);
            broadcastNowPlayingText();
            return;
        }
        playlist.setCurrentIndex(index);
        currentItem = playlist.getCurrentItem();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                // Assets are opened by file descriptor with an offset and length because they sit
                // inside the APK, and the uri is resolved against the playlist folder.
                final AssetFileDescriptor fd = getAssets().openFd(getAssetPath(playlist.folder, currentItem.uri));
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // The descriptor is closed as soon as setDataSource returns or throws.
                    fd.close();
                }
            } else {
                player.setDataSource(currentItem.uri);
            }
            sendBroadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
            setState(PlaybackState.Preparing);
            broadcastNowPlayingText();
            player.prepareAsync();
        } catch (IOException e) {
            fail();
        }
    }

    /** An asset's path: the uri inside the playlist's folder, when it has one. */
    static String getAssetPath(final String folder, final String uri) {
        // For example, folder "sounds" and uri "a.mp3" give "sounds/a.mp3", while a null or empty
        // folder leaves "a.mp3".
        return folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            // Set to null so that hasTrack() turns false and the getters stop using the released
            // player.
            player = null;
        }
    }

    private void fail() {
        // ERROR carries unable_to_play formatted with the now-playing text. The state goes to
        // Stopped before this is broadcast.
        final String message = getString(R.string.unable_to_play, getNowPlayingText());
        stop();
        sendBroadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
    }

    private void setState(final PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        sendBroadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED")
                .putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(PREFIX + "extra.CURRENT_ITEM", currentItem));
    }

    private void broadcastNowPlayingText() {
        sendBroadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
    }

    @Override
    public void onPrepared(final MediaPlayer mp) {
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** The same track again for ONE_TRACK; otherwise the playlist's next one, or the end. */
    @Override
    public void onCompletion(final MediaPlayer mp) {
        // Under ONE_TRACK the index is left alone, and playItem builds a fresh player for the same
        // track. Otherwise advance is called with the MANUAL reason, as the next action does.
        if (playlist != null && getRepeatMode() != Playlist.RepeatMode.ONE_TRACK) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
        }
        // Without a playlist, -1 is passed, which leads to Stopped.
        playItem(playlist != null ? playlist.getCurrentIndex() : -1);
    }

    @Override
    public boolean onError(final MediaPlayer mp, final int what, final int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    public PlaybackState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
    }

    /** Plays the playlist's current track (or startIndex) when asked to and nothing is loaded. */
    public void setAutoplay(final boolean autoplay) {
        if (autoplay && state == PlaybackState.Stopped && playlist != null) {
            play(playlist.getCurrentIndex());
        }
    }

    public int getPosition() {
        // Returns -1 when there is no player or while it is still preparing, because a preparing
        // player is not queried.
        return hasTrack() && state != PlaybackState.Preparing ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return hasTrack() && state != PlaybackState.Preparing ? player.getDuration() : -1;
    }

    public void seekTo(final int position) {
        if (hasTrack() && state != PlaybackState.Preparing) {
            player.seekTo(position);
            sendBroadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", position));
        }
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True while the current track comes from the network. */
    public boolean isStreaming() {
        // Decided by the uri's scheme, not by the track type, so a REMOTE file played over http
        // also counts as streaming.
        return hasTrack() && URLUtil.isNetworkUrl(currentItem.uri);
    }

    public boolean hasTrack() {
        return player != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        // Falls back to the uri when the title is null or empty. For example, title "" and uri
        // "a.mp3" give "a.mp3".
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    public void setRepeatMode(final Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        // These action strings are what callers put into the startService Intent, and
        // onStartCommand compares against the same getters.
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getPreviousAction() {
        return PREFIX + "audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return PREFIX + "audio.action.NEXT";
    }
}
