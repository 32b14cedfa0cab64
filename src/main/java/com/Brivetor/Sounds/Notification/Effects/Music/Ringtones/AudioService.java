/*
 * Plays a playlist as a started and bound service on the main thread. Start commands map to play,
 * pause, stop, previous and next; play releases the old player, builds a new MediaPlayer for the
 * track and prepares it asynchronously, onPrepared starts it, and onCompletion advances through
 * the playlist. Each state change, track change, seek and error goes out as a local broadcast. A
 * play request for a playlist not yet held fires its load intent and waits for the playlist to be
 * handed over through the static instance.
 */
package com.Brivetor.Sounds.Notification.Effects.Music.Ringtones;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer, bound by the screen and started with the play, pause, stop,
 * previous and next actions. Every change is broadcast locally for the screen to follow.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private static final String PREFIX = "com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.";
    static final String ACTION_START = PREFIX + "audio.action.START";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

    static final String STATE_CHANGED_ACTION = PREFIX + "broadcast.STATE_CHANGED";
    static final String TRACK_CHANGED_ACTION = PREFIX + "broadcast.TRACK_CHANGED";
    static final String POSITION_CHANGED_ACTION = PREFIX + "broadcast.POSITION_CHANGED";
    static final String NOW_PLAYING_TEXT_CHANGED_ACTION = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String ERROR_ACTION = PREFIX + "broadcast.ERROR";

    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    /** The running service, which a playlist loaded by the playlist manager is handed to. */
    private static AudioService instance;

    /** Where the next track starts, in milliseconds. */
    public int startPosition;

    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * True only between onPrepared and the next release; it guards every call that needs a
     * prepared player.
     */
    private boolean prepared;
    private AudioItem currentItem;
    private LocalBroadcastManager broadcastManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** A play request waiting for the playlist manager to load its playlist. */
    private String waitingPlaylistId;
    /**
     * The track to play once the awaited playlist arrives.
     */
    private int waitingTrackIndex;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Only one instance is kept, and onDestroy clears it only if it still points at this
        // service.
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action falls through and changes nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // Loading is requested only when both the id and the load intent are given and no
            // playlist is held or it has another id; otherwise the index applies to the playlist
            // already held.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                waitingPlaylistId = playlistId;
                waitingTrackIndex = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // If the load intent was cancelled, the wait is dropped and nothing plays.
                    waitingPlaylistId = null;
                }
            } else if (state == PlaybackState.Paused && playlist != null && playlist.isCurrentIndex(index)) {
                resume();
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // Previous and next play only when the playlist reports that it moved.
            if (playlist != null && playlist.moveToPrevious()) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        // Not sticky: if the process is killed, the system does not restart the service on its
        // own.
        return START_NOT_STICKY;
    }

    static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /** Plays a loaded playlist that a waiting play request asked for; called from any thread. */
    private static void handOver(final Playlist loaded) {
        final AudioService service = instance;
        if (service != null && loaded != null) {
            // The swap and play are posted to the main thread, where start commands and player
            // callbacks also run, so waitingPlaylistId is read and cleared on one thread.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Only the awaited playlist is taken: with b awaited, a loaded playlist a is
                    // ignored, and clearing the id makes a second delivery of b do nothing.
                    if (loaded.id != null && loaded.id.equals(service.waitingPlaylistId)) {
                        service.waitingPlaylistId = null;
                        service.setPlaylist(loaded);
                        service.play(service.waitingTrackIndex);
                    }
                }
            });
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** Rebuilds the queue from the playlist, with a new shuffle order when asked and shuffling. */
    public void resetQueue(boolean reshuffle) {
        if (playlist != null && reshuffle && playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public PlaybackState getState() {
        return state;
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

    public boolean isPrepared() {
        return prepared;
    }

    /** Whether the current track comes over the network rather than from the app's assets. */
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        // Falls back to the no_track string when there is no item or it has no title.
        return currentItem != null && currentItem.title != null ? currentItem.title : getString(R.string.no_track);
    }

    /** -1 when no track is prepared. */
    public int getCurrentPosition() {
        // The prepared check keeps calls away from a missing or unprepared player.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** -1 when no track is prepared. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        // Seeks before preparation are dropped; onPrepared uses startPosition instead.
        if (prepared) {
            player.seekTo(millis);
            Intent intent = broadcast(POSITION_CHANGED_ACTION);
            // The broadcast carries the requested position, not one read back from the player.
            intent.putExtra(EXTRA_SEEK_POSITION, millis);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // An out-of-range index falls back to the first track rather than failing.
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        // The old player is released first, so position and duration read -1 until the new track
        // is prepared.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                // Example: folder sounds and url bell.mp3 open sounds/bell.mp3; without a folder
                // the url itself is the asset name.
                String filename = playlist.folder != null && playlist.folder.length() > 0
                        ? playlist.folder + "/" + currentItem.url : currentItem.url;
                // The descriptor may be closed once setDataSource returns, so try-with-resources
                // closes it right away.
                try (AssetFileDescriptor asset = getAssets().openFd(filename)) {
                    player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                }
            } else {
                player.setDataSource(currentItem.url);
            }
        } catch (IOException e) {
            // A source that cannot be set stops playback with an error broadcast, and no
            // track-changed broadcast is sent.
            fail(e.toString());
            return;
        }
        // Listeners hear Preparing, then the track change and the new title, before preparation
        // begins.
        setState(PlaybackState.Preparing);
        broadcastManager.sendBroadcast(broadcast(TRACK_CHANGED_ACTION));
        Intent text = broadcast(NOW_PLAYING_TEXT_CHANGED_ACTION);
        text.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcastManager.sendBroadcast(text);
        player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        // startPosition applies to one track only and is reset so later tracks start at the
        // beginning.
        if (startPosition > 0) {
            mediaPlayer.seekTo(startPosition);
            startPosition = 0;
        }
        resume();
    }

    private void resume() {
        // Does nothing before preparation; playback then starts from onPrepared.
        if (prepared) {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    private void pause() {
        // Only a playing track can pause, so a repeated pause sends no extra broadcast.
        if (prepared && state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The playlist decides whether an ended track has a successor; if not, playback stops.
        if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.TRACK_ENDED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail("Playback error " + what + "/" + extra);
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion,
        // which would advance to the next track.
        return true;
    }

    private void fail(String message) {
        releasePlayer();
        setState(PlaybackState.Stopped);
        Intent intent = broadcast(ERROR_ACTION);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    private void releasePlayer() {
        // prepared is cleared before release so the getters never touch a released player.
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        // Every call broadcasts, even when the state is unchanged, and the playlist keeps a copy
        // of the state.
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = broadcast(STATE_CHANGED_ACTION);
        intent.putExtra(EXTRA_STATE, newState.name());
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent broadcast(String action) {
        Intent intent = new Intent(action);
        // Each broadcast carries CATEGORY_DEFAULT, so receiver filters must include that category
        // to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
