/*
 * Plays a playlist as a started and bound service. Commands arrive as intents; bound clients query
 * state and seek. Loaded or expanded playlists arrive through static hooks, which are posted to
 * the handler and then either start a waiting PLAY or swap in a fresh copy of the playing
 * playlist. Each play builds a new player and prepares it asynchronously; onPrepared starts it,
 * and onCompletion and onError move on or stop. Every state change is mirrored into the playlist
 * and broadcast.
 */
package com.ralratra.orgen;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays a playlist with one MediaPlayer: a bundled file from the playlist's asset folder, the
 * cached copy of a remote file, or else the url itself. Each change is told through local
 * broadcasts; when a track ends the repeat mode picks what plays next.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    enum PlaybackState {Preparing, Playing, Paused, Stopped}

    private static final String ACTION = "com.ralratra.orgen.audio.action.";
    private static final String BROADCAST = "com.ralratra.orgen.broadcast.";
    private static final String EXTRA = "com.ralratra.orgen.extra.";
    /**
     * The running service, for the playlist manager's hooks, which run on its worker thread.
     */
    private static volatile AudioService instance;

    /**
     * The track played when a reloaded copy of the playing playlist arrives while playOnLoad is
     * set.
     */
    int startIndex;
    /**
     * Bound to the looper of the thread that builds the service, which is the main thread, so
     * posted playlist hooks run beside the player callbacks.
     */
    private final Handler handler = new Handler();
    private Playlist playlist;
    private boolean playOnLoad;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    /**
     * True when the source is the url itself, not an asset or a cached copy.
     */
    private boolean streaming;
    /**
     * The playlist a PLAY intent waits for while it loads, and the track to play then.
     */
    private String pendingPlaylistId;
    private int pendingIndex;

    static void onPlaylistLoaded(Playlist loaded) {
        offerPlaylist(loaded);
    }

    static void onPlaylistExpanded(Playlist expanded) {
        offerPlaylist(expanded);
    }

    private static void offerPlaylist(final Playlist offered) {
        final AudioService service = instance;
        if (service != null) {
            // Posting moves the hand-over from the caller's thread onto the handler's thread.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.onPlaylistReady(offered);
                }
            });
        }
    }

    /**
     * Plays the playlist a PLAY intent waited for, or takes a new copy of the one playing, keeping
     * its current track.
     */
    private void onPlaylistReady(Playlist ready) {
        // A playlist whose id matches the pending PLAY takes priority and is played from the index
        // that was waited for.
        if (ready.id != null && ready.id.equals(pendingPlaylistId)) {
            pendingPlaylistId = null;
            playlist = ready;
            play(pendingIndex);
        } else if (ready.matches(playlist)) {
            ready.setCurrentIndex(playlist.getCurrentIndex());
            ready.state = state;
            playlist = ready;
            // This is a one-shot flag. It is cleared before playing, so a later copy does not
            // restart playback.
            if (playOnLoad) {
                playOnLoad = false;
                play(startIndex);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here so playlist hooks can find this service; onDestroy clears it, so later hooks
        // are dropped.
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            // With a load intent and a different playlist, or none, playback waits. The id and
            // track are kept and the load is started, and onPlaylistReady plays the track when the
            // hook arrives.
            if (loadIntent != null && (playlist == null || !Utils.equal(playlist.id, playlistId))) {
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    sendError(e.toString());
                }
            } else if (state == PlaybackState.Paused && (index < 0 || index == playlist.getCurrentIndex())) {
                player.start();
                setState(PlaybackState.Playing);
            } else {
                // A negative index falls back to the first track.
                play(Math.max(index, 0));
            }
        } else if (getPauseAction().equals(action)) {
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action) && playlist != null) {
            playlist.previous();
            play(playlist.getCurrentIndex());
        } else if (getNextAction().equals(action) && playlist != null) {
            playNext();
        }
        return START_NOT_STICKY;
    }

    private void play(int index) {
        // When no item comes back for the index, nothing changes and the current player keeps
        // running.
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        // The old player is released before a new one is built, so only one holds audio resources
        // at a time.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // The cache is looked up for every item, but an asset is still opened from the assets even
        // when a cached copy exists.
        String cachedPath = AudioCacheMap.getCachedPath(item.url);
        streaming = false;
        try {
            if (item.isAsset()) {
                // An asset url is relative to the playlist's folder, so folder "pl1" and url
                // "a.mp3" open "pl1/a.mp3".
                AssetFileDescriptor asset = getAssets().openFd(playlist.folder + "/" + item.url);
                player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                asset.close();
            } else if (cachedPath != null) {
                player.setDataSource(cachedPath);
            } else {
                player.setDataSource(item.url);
                streaming = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
            // On a bad source, Stopped is broadcast before the error message.
            stop();
            sendError(getString(R.string.unable_to_play, getTitle()));
            return;
        }
        // Preparing is broadcast before prepareAsync, and onPrepared or onError follows it.
        setState(PlaybackState.Preparing);
        send(new Intent(BROADCAST + "TRACK_CHANGED"));
        send(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getTitle()));
        player.prepareAsync();
    }

    private void playNext() {
        // The playlist picks the next index, and that track is then played.
        playlist.advance(Playlist.Advance.MANUAL);
        play(playlist.getCurrentIndex());
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Mirrored into the playlist so that code holding the playlist sees the same state as
            // the service.
            playlist.state = newState;
        }
        send(new Intent(BROADCAST + "STATE_CHANGED")
                .putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", 0));
    }

    private void sendError(String message) {
        send(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void send(Intent intent) {
        Utils.sendLocalBroadcast(this, intent);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    /**
     * ONE_TRACK plays the track again, ALL_TRACKS goes on from the last track to the first, and
     * OFF stops after the last.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            play(playlist.getCurrentIndex());
        } else if (playlist.repeatMode == Playlist.RepeatMode.OFF && playlist.isLast()) {
            stop();
        } else {
            playNext();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        String title = getTitle();
        stop();
        sendError(getString(R.string.unable_to_play, title));
        // Returning true marks the error as handled, so the player does not also call
        // onCompletion.
        return true;
    }

    void seekTo(int millis) {
        // Seeking needs a prepared player; while Preparing or Stopped, the request is ignored and
        // nothing is broadcast.
        if (state == PlaybackState.Playing || state == PlaybackState.Paused) {
            player.seekTo(millis);
            send(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", millis));
        }
    }

    /**
     * In milliseconds, -1 while no track is ready.
     */
    int getDuration() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused ? player.getDuration() : -1;
    }

    /**
     * In milliseconds, -1 while no track is ready.
     */
    int getPosition() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused ? player.getCurrentPosition() : -1;
    }

    String getTitle() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        // A null or empty title falls back to the url.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.url;
    }

    PlaybackState getState() {
        return state;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    void setPlayOnLoad(boolean playOnLoad) {
        this.playOnLoad = playOnLoad;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    boolean hasTrack() {
        // currentItem stays set after stop, so the state test is what makes a stopped service
        // report no track.
        return currentItem != null && state != PlaybackState.Stopped;
    }

    /**
     * True once a playlist with tracks is set.
     */
    boolean isLoaded() {
        return playlist != null && playlist.size() > 0;
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    boolean isStreaming() {
        // streaming keeps its value after stop, and the state test hides it then.
        return streaming && state != PlaybackState.Stopped;
    }

    String getPlayAction() {
        return ACTION + "PLAY";
    }

    String getPauseAction() {
        return ACTION + "PAUSE";
    }

    String getStopAction() {
        return ACTION + "STOP";
    }

    String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    String getNextAction() {
        return ACTION + "NEXT";
    }
}
