/*
 * Keeps one MediaPlayer per service instance and moves it through Stopped, Preparing, Playing and
 * Paused in response to start intents and the player's callbacks. Every state change goes through
 * setState, which copies the state into the playlist and broadcasts STATE_CHANGED; a new track
 * broadcasts TRACK_CHANGED and new text NOW_PLAYING_TEXT_CHANGED. A PLAY intent for a playlist the
 * service does not hold asks the playlist manager to load it, and the static onPlaylistLoaded
 * hands the result back on the main thread through the static instance. Bound clients reach the
 * getters and setters through LocalBinder.
 */
package net.velrefen.mp3.naruto;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the current item of its playlist with the framework MediaPlayer, driven by PLAY / PAUSE /
 * STOP / NEXT / PREVIOUS intents, and reports its state through local broadcasts.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State {Playing, Paused, Stopped, Preparing}

    private static final String ACTION_PREFIX = "net.velrefen.mp3.naruto.audio.action.";
    private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
    private static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
    private static final String EXTRA_PREFIX = "net.velrefen.mp3.naruto.extra.";
    private static final String BROADCAST_PREFIX = "net.velrefen.mp3.naruto.broadcast.";

    // The created instance, so the playlist manager can hand loaded playlists to it.
    private static AudioService instance;

    /**
     * Counts the calls to fail; nothing here resets it.
     */
    int errorCount;
    private MediaPlayer player;
    private Playlist playlist;
    private State state = State.Stopped;
    /**
     * True from onPrepared until the next reset; duration, position and seeks depend on it.
     */
    private boolean prepared;
    private boolean autoPlay;
    // The item loaded in the player; null while stopped.
    private AudioItem playingItem;
    // A PLAY request waiting for the playlist manager to load its playlist.
    private String pendingPlaylistId;
    /**
     * The index to select when the pending playlist arrives; -1 when no index could be given.
     */
    private int pendingTrackIndex = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Set last, so the static callbacks only see a service whose player is ready.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // The field is cleared only while it still points here, so a newer instance stays
        // registered.
        if (instance == this) {
            instance = null;
        }
        player.release();
        player = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent counts as no action.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            // PAUSE while stopped or already paused does nothing.
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            } else if (state == State.Preparing) {
                // onPrepared leaves the player paused
                setState(State.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if ((ACTION_NEXT.equals(action) || ACTION_PREVIOUS.equals(action)) && playlist != null) {
            // playMovedTrack compares the new index with this one and sends TRACK_CHANGED only
            // when it differs.
            int oldIndex = playlist.getCurrentIndex();
            boolean moved = ACTION_NEXT.equals(action) ? playlist.moveNext(Playlist.Advance.MANUAL) : playlist.movePrevious();
            if (moved && state == State.Stopped) {
                // Stopped, only the current track moves: stop() sends the state again, which
                // redraws the rows, and starts nothing.
                send(event("TRACK_CHANGED"));
                stop();
            } else if (moved) {
                playMovedTrack(oldIndex);
            }
        }
        // Not sticky: if the process is killed, the system does not recreate the service for this
        // start.
        return START_NOT_STICKY;
    }

    private void handlePlay(Intent intent) {
        // Without TRACK_INDEX the current index is used, or -1 when there is no playlist, and play
        // then returns at once.
        int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : -1);
        String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
        // Applies only when the request brings a load intent and an id and the playlist held now
        // has a different id; otherwise the track plays from the playlist held now.
        if (loadIntent != null && playlistId != null && (playlist == null || !playlistId.equals(playlist.playlistId))) {
            // Sent after a download while the activity is gone: the playlist manager loads the
            // saved playlist and hands it over through onPlaylistLoaded, which plays the track.
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled intent drops the pending request and nothing plays.
                pendingPlaylistId = null;
            }
            return;
        }
        play(index);
    }

    private void play(int index) {
        // No playlist or an invalid index leaves the state as it is.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // TRACK_CHANGED is sent only when the index actually changes.
        if (index != playlist.getCurrentIndex()) {
            playlist.setCurrentIndex(index);
            send(event("TRACK_CHANGED"));
        }
        // Tracks are matched with isSame on their uris, so a reloaded playlist with the same
        // current track does not restart it.
        if (state != State.Stopped && AudioItem.isSame(playlist.getCurrentItem(), playingItem)) {
            // The loaded track: resume it when paused, leave it playing or preparing otherwise
            if (state == State.Paused) {
                if (prepared) {
                    player.start();
                    setState(State.Playing);
                } else {
                    // Paused before onPrepared came: back to Preparing, so onPrepared starts the
                    // track when it arrives.
                    setState(State.Preparing);
                }
            }
            return;
        }
        playCurrent();
    }

    private void playMovedTrack(int oldIndex) {
        if (playlist.getCurrentIndex() != oldIndex) {
            send(event("TRACK_CHANGED"));
        }
        playCurrent();
    }

    private void playCurrent() {
        AudioItem item = playlist.getCurrentItem();
        // reset drops any loaded or preparing source and returns the player to the idle state that
        // setDataSource requires.
        player.reset();
        prepared = false;
        // Set before the text broadcast, so getNowPlayingText already names the new track.
        playingItem = item;
        setState(State.Preparing);
        send(event("NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText()));
        try {
            if (item.isAsset()) {
                // The path is the playlist's folder plus the item's uri; the descriptor may be
                // closed once setDataSource returns.
                try (AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                player.setDataSource(item.uri);
            }
            // prepareAsync returns at once; onPrepared or onError follows later.
            player.prepareAsync();
        } catch (IOException e) {
            // An asset that cannot be opened, or a source rejected with IOException, ends in fail.
            fail();
        }
    }

    private void stop() {
        player.reset();
        prepared = false;
        // With playingItem cleared, getCurrentItem falls back to the playlist's current item.
        playingItem = null;
        setState(State.Stopped);
        send(event("NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", ""));
    }

    // The track could not be opened or played: stop with a reset player and report it.
    private void fail() {
        errorCount++;
        // stop runs before the ERROR broadcast, so receivers see Stopped first.
        stop();
        send(event("ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.error_playing_track)));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Set even while paused, so a later PLAY resumes with start instead of preparing again.
        prepared = true;
        // A pause that came while preparing keeps the track paused
        if (state == State.Preparing) {
            mp.start();
            setState(State.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // When there is no playlist, or it cannot advance, playback stops.
        int oldIndex = playlist != null ? playlist.getCurrentIndex() : -1;
        if (playlist != null && playlist.moveNext(Playlist.Advance.AUTOMATIC)) {
            playMovedTrack(oldIndex);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true tells MediaPlayer the error was handled, so onCompletion is not called as
        // well.
        return true;
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // The state is copied into the playlist so that code reading the playlist sees the
            // same state.
            playlist.playerState = newState;
        }
        send(event("STATE_CHANGED")
                .putExtra(EXTRA_PREFIX + "STATE", newState.name())
                .putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0));
    }

    private static Intent event(String name) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        // A receiver's filter must list CATEGORY_DEFAULT for these intents to match it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    // Called by the playlist manager on its worker thread, so the work moves to the main thread.
    static void onPlaylistLoaded(final Playlist loaded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                AudioService service = instance;
                // If the service is gone before the post runs, or the playlist is null, the result
                // is dropped.
                if (service == null || loaded == null) {
                    return;
                }
                // A playlist matching the pending id selects the remembered track and plays it;
                // any other playlist is taken only while autoPlay is set.
                if (loaded.playlistId != null && loaded.playlistId.equals(service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                    loaded.setCurrentIndex(service.pendingTrackIndex);
                    service.autoPlay = true;
                    service.setPlaylist(loaded);
                } else if (service.autoPlay) {
                    service.setPlaylist(loaded);
                }
            }
        });
    }

    static void onPlaylistExpanded(final Playlist expanded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                AudioService service = instance;
                // Only a playlist that isSame with the held one takes over its current index; the
                // held playlist stays in use.
                if (service != null && expanded != null && expanded.isSame(service.playlist)) {
                    expanded.setCurrentIndex(service.playlist.getCurrentIndex());
                }
            }
        });
    }

    Playlist getPlaylist() {
        return playlist;
    }

    // A set auto-play starts the handed playlist's current track, once.
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // The state is copied directly, without setState, so no STATE_CHANGED is sent.
            playlist.playerState = state;
            if (autoPlay) {
                // The flag is cleared before play, so it is used up even when play does nothing.
                autoPlay = false;
                play(playlist.getCurrentIndex());
            }
        }
    }

    void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    // The loaded item, else the playlist's current one.
    AudioItem getCurrentItem() {
        if (playingItem != null) {
            return playingItem;
        }
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        if (item == null) {
            return "";
        }
        // Title "A" and artist "B" give "A - B"; no title gives "B"; no artist gives the title or
        // "".
        String text = item.title != null ? item.title : "";
        if (item.artist != null && item.artist.length() > 0) {
            text = text.length() > 0 ? text + " - " + item.artist : item.artist;
        }
        return text;
    }

    State getState() {
        return state;
    }

    boolean isPlaying() {
        return state == State.Playing;
    }

    boolean isPaused() {
        return state == State.Paused;
    }

    boolean isStopped() {
        return state == State.Stopped;
    }

    boolean isPrepared() {
        return prepared;
    }

    boolean isStreaming() {
        AudioItem item = getCurrentItem();
        return item != null && item.trackType.isStream();
    }

    int getDuration() {
        // -1 until preparation finishes.
        return prepared ? player.getDuration() : -1;
    }

    int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    void seekTo(int millis) {
        if (prepared) {
            // A seek before preparation is dropped and sends no broadcast.
            player.seekTo(millis);
            send(event("POSITION_CHANGED").putExtra(EXTRA_PREFIX + "SEEK_POSITION", millis));
        }
    }

    Playlist.ShuffleMode getShuffleMode() {
        // Defaults apply when no playlist is held.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /**
     * The action strings are exposed so clients can build the start intents that onStartCommand
     * accepts.
     */
    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }

    String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
