/*
 * Plays one playlist at a time with a single MediaPlayer, driven by start intents and by bound
 * screens. A play request for a playlist the service does not hold records awaitedPlaylistId and
 * fires the load PendingIntent. The loading manager calls onPlaylistLoaded or onPlaylistExpanded
 * on its own thread, and handOver moves the playlist to the main thread through the static running
 * field. Every track change goes through prepare, which discards the old player first.
 * releasePlayer resets prepared and streaming, so both always describe the current player.
 */
package com.torlelin.lagumarawismerdump3;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plays the tracks of a playlist with a MediaPlayer and reports its state through local
 * broadcasts. Started with the actions below; bound by the playlist screens.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing covers a track that is loading and a resume requested before loading finished;
     * onPrepared starts playback only in this state.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.torlelin.lagumarawismerdump3.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    /**
     * Absent, the index reads as -1; play then falls back to the playlist's current index, or 0,
     * whenever isValidIndex rejects it.
     */
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    // The running instance, for the hand-over from the playlist managers' worker threads.
    private static volatile AudioService running;

    /** Track a playlist hand-over starts at when autoStart is set. */
    public int startIndex;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private boolean prepared;
    private boolean streaming;
    private boolean autoStart;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    // Id of the playlist an autoplay request waits for, until a manager hands it over.
    private String awaitedPlaylistId;

    /** Called on a manager's worker thread when it has loaded a playlist. */
    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /** Called on a manager's worker thread with the playlist it has expanded. */
    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    private static void handOver(final Playlist loaded) {
        final AudioService service = running;
        // A hand-over with no running service or no playlist is dropped.
        if (service != null && loaded != null) {
            service.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Runs on the main thread, so the playlist, state and player are changed only
                    // from there.
                    service.receivePlaylist(loaded);
                }
            });
        }
    }

    private void receivePlaylist(Playlist loaded) {
        // A playlist nobody is waiting for, or one with a different id, is ignored, so a late
        // arrival cannot replace the current playlist.
        if (awaitedPlaylistId != null && awaitedPlaylistId.equals(loaded.id)) {
            awaitedPlaylistId = null;
            setPlaylist(loaded);
            if (autoStart) {
                // Cleared before play so that a second hand-over cannot start playback again.
                autoStart = false;
                play(startIndex);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Published for handOver; onDestroy clears it first so no new hand-overs are posted.
        running = this;
    }

    @Override
    public void onDestroy() {
        running = null;
        // Drops hand-overs already posted, so receivePlaylist never runs after the player is
        // released.
        mainHandler.removeCallbacksAndMessages(null);
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder around this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action, so the start does nothing.
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
            playlist.previous();
            // previous() moves the playlist's index and prepare loads the new current item, even
            // if playback was paused.
            prepare(playlist.getCurrentItem());
        } else if (ACTION_NEXT.equals(action) && playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            prepare(playlist.getCurrentItem());
        }
        // The service is not recreated after being killed; playback starts again only on a new
        // request.
        return START_NOT_STICKY;
    }

    private void handlePlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // A load starts only when the request names a playlist, carries a load intent and that id
        // differs from the one held; otherwise the held playlist plays at once.
        if (playlistId != null && loadIntent != null
                && (playlist == null || !playlistId.equals(playlist.id))) {
            // Another playlist is wanted: have it loaded, and play once it is handed over.
            awaitedPlaylistId = playlistId;
            startIndex = index;
            autoStart = true;
            try {
                // The manager loads the playlist; receivePlaylist later uses the index and
                // autoStart set above when this id arrives.
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                awaitedPlaylistId = null;
                broadcastError(e.toString());
            }
            return;
        }
        // A direct play cancels any pending hand-over, so a late playlist cannot restart playback.
        awaitedPlaylistId = null;
        play(index);
    }

    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        // An index isValidIndex rejects keeps the playlist's current track if that one is valid,
        // and otherwise starts at 0.
        if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
        } else if (!playlist.isValidIndex(playlist.getCurrentIndex())) {
            playlist.setCurrentIndex(0);
        }
        AudioItem item = playlist.getCurrentItem();
        // Play on the paused track resumes from its position instead of reloading it.
        if (state == PlaybackState.Paused && AudioItem.isSameTrack(currentItem, item)) {
            resume();
        } else {
            prepare(item);
        }
    }

    private void prepare(AudioItem item) {
        // Always releases the old player first, which also resets prepared and streaming for the
        // new track.
        releasePlayer();
        if (item == null) {
            setState(PlaybackState.Stopped);
            return;
        }
        currentItem = item;
        // Sent before the data source is set, so listeners learn of the change even if loading
        // then fails.
        send(new Intent(BROADCAST_TRACK_CHANGED));
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isLocalAsset()) {
                String folder = playlist.folder;
                // Asset URLs are relative to the playlist's folder: folder "songs" and url "a.mp3"
                // open "songs/a.mp3".
                String path = (folder == null || folder.isEmpty()) ? item.url : folder + "/" + item.url;
                AssetFileDescriptor fd = getAssets().openFd(path);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // The descriptor can be closed once setDataSource has returned; the player has
                    // taken what it needs.
                    fd.close();
                }
            } else {
                // A downloaded copy in the cache list is used before the network, and only the
                // network case sets streaming.
                String cached = AudioCacheMap.cachedPath(item.url);
                if (cached != null) {
                    player.setDataSource(cached);
                } else {
                    streaming = true;
                    player.setDataSource(item.url);
                }
            }
            // Preparing is set before prepareAsync, because onPrepared starts playback only in
            // that state.
            setState(PlaybackState.Preparing);
            Intent text = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            text.putExtra(EXTRA_NOW_PLAYING_TEXT, getTrackTitle());
            send(text);
            player.prepareAsync();
        } catch (Exception e) {
            // Any failure here, such as a missing asset, stops playback and broadcasts a message
            // that names the track.
            fail("Unable to play " + getTrackTitle() + ": " + e.getMessage());
        }
    }

    private void resume() {
        if (prepared) {
            // prepared becomes true only in onPrepared, so start() is never called on a player
            // that is still loading.
            player.start();
            setState(PlaybackState.Playing);
        } else {
            // Paused while still preparing: onPrepared starts it.
            setState(PlaybackState.Preparing);
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void fail(String message) {
        // stop releases the player and broadcasts Stopped before the error goes out.
        stop();
        broadcastError(message);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Reset even when no player exists, so getDuration, getPosition and seekTo report nothing
        // until the next onPrepared.
        prepared = false;
        streaming = false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (state == PlaybackState.Preparing) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // When advance reports no next track, playback stops and the player is released.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            prepare(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("Unable to play " + getTrackTitle() + " (error " + what + ", " + extra + ")");
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Mirrored into the playlist, so code that holds only the playlist sees the same
            // state.
            playlist.state = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        send(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        send(intent);
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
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

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /** The track in the player, or else the playlist's current track; null when there is none. */
    public AudioItem getCurrentItem() {
        // prepare sets currentItem and nothing clears it while a player exists, so a stopped
        // service still reports its last track.
        if (currentItem != null) {
            return currentItem;
        }
        return (playlist != null) ? playlist.getCurrentItem() : null;
    }

    public boolean hasTrack() {
        return getCurrentItem() != null;
    }

    public String getTrackTitle() {
        AudioItem item = getCurrentItem();
        if (item == null) {
            return getString(R.string.no_track);
        }
        // A null or empty title falls back to the URL.
        return (item.title != null && item.title.length() > 0) ? item.title : item.url;
    }

    /** Length of the track in ms, or -1 when unknown. */
    public int getDuration() {
        // -1 covers a player that is loading, stopped or failed.
        return prepared ? player.getDuration() : -1;
    }

    /** Playing position in ms, or -1 when unknown. */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int millis) {
        if (prepared) {
            // The broadcast carries the requested position; before preparation the seek is dropped
            // and nothing is broadcast.
            player.seekTo(millis);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, millis);
            send(intent);
        }
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    /** True when the track plays from its URL rather than from an asset or the cache. */
    public boolean isStreaming() {
        return streaming;
    }

    public PlaybackState getState() {
        return state;
    }

    /** When false, a playlist handed over by a manager is taken without starting playback. */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // While a player exists the old currentItem is kept, so the loaded track is still reported
        // until the next prepare.
        if (player == null) {
            // Nothing is loaded, so the current track is the new playlist's.
            currentItem = null;
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            // Stored on the playlist, so a new playlist brings its own mode, and the call is
            // ignored when no playlist is held.
            playlist.repeat = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Defaults reported when no playlist is held.
        return (playlist != null) ? playlist.repeat : Playlist.RepeatMode.OFF;
    }

    public Playlist.PlaybackOrder getShuffleMode() {
        return (playlist != null) ? playlist.order : Playlist.PlaybackOrder.SEQUENTIAL;
    }
}
