package com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * AudioService - Plays the tracks of a playlist with MediaPlayer; started with the play actions and
 * bound by the audio screens.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.";
    private static final String ACTION_START = PREFIX + "audio.action.START";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    /**
     * Failures in a row. A completed track resets it, and handleError compares it with the
     * playlist size to decide when to stop.
     */
    public int errorCount;

    private MediaPlayer player;
    private Playlist playlist;
    private State state = State.Stopped;
    // The item last handed to the player.
    private AudioItem currentItem;
    /**
     * When set, the next prepared track stops at Paused instead of starting. onPrepared clears it.
     */
    private boolean resumePending;
    /**
     * Reported only while no playlist is set. setPlaylist does not copy it into the playlist.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    // A remote track that the cache holds plays from its downloaded file.
    private AudioCacheService cacheService;
    private boolean playingFromFile;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Local binding: the binder hands over the cache service object itself.
            cacheService = (AudioCacheService) ((LocalServiceBinder) service).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Bound at creation so the cache can be asked whether a remote track is downloaded. Until
        // the connection arrives, cacheService is null and remote tracks stream.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a local binder, and clients call this service's methods directly.
        return new LocalServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_NOT_STICKY the system does not restart the service with a null intent.
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
        } else if (ACTION_PAUSE.equals(action)) {
            if (state == State.Playing) {
                // Pause acts only while playing; a pause during preparation is ignored.
                player.pause();
                setState(State.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // Nothing happens when the playlist has no track to move to.
            if (playlist != null && playlist.previous()) {
                playCurrent();
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.SkipReason.MANUAL)) {
                playCurrent();
            }
        }
        // ACTION_START only starts the service so that it outlives its bindings.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            // The field is nulled so nothing touches the released player.
            player.release();
            player = null;
        }
        // Pairs with the bind in onCreate.
        unbindService(cacheConnection);
        super.onDestroy();
    }

    // A paused track resumes when it is the one asked for (or no index is given); otherwise the
    // requested track of the playlist starts from the beginning.
    private void play(int index) {
        if (playlist == null) {
            // Play requests are ignored until a playlist is set.
            return;
        }
        // -1 means the intent named no track.
        if (index == -1) {
            if (state == State.Paused) {
                resume();
            } else {
                playCurrent();
            }
        } else if (state == State.Paused && playlist.isCurrentIndex(index)
                && AudioItem.areSame(playlist.getItem(index), currentItem)) {
            resume();
        } else {
            // Any other index starts that track from the beginning, even when playback was paused
            // elsewhere.
            playlist.setCurrentIndex(index);
            playCurrent();
        }
    }

    private void resume() {
        // Only reached in Paused, when the player is prepared.
        player.start();
        setState(State.Playing);
    }

    private void playCurrent() {
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            return;
        }
        // Compared before currentItem is replaced, so TRACK_CHANGED goes out only when a different
        // track starts, not on a restart of the same one.
        boolean trackChanged = !AudioItem.areSame(item, currentItem);
        currentItem = item;

        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        } else {
            // reset puts the reused player back into the idle state, which setDataSource requires.
            player.reset();
        }

        // Set before prepareAsync, because onPrepared ignores any state but Preparing.
        setState(State.Preparing);
        Intent textChanged = newBroadcast("NOW_PLAYING_TEXT_CHANGED");
        textChanged.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        sendBroadcast(textChanged);
        if (trackChanged) {
            sendBroadcast(newBroadcast("TRACK_CHANGED"));
        }

        // Assets always play from the assets. A remote track plays from its file only when the
        // cache service is bound and has it downloaded.
        playingFromFile = !item.isLocalAsset() && cacheService != null && cacheService.isItemCached(item.uri);
        try {
            if (playingFromFile) {
                player.setDataSource(cacheService.getItemPath(item.uri));
            } else if (item.isLocalAsset()) {
                // try-with-resources closes the descriptor once setDataSource has returned;
                // MediaPlayer does not need it open after that.
                try (AssetFileDescriptor afd = getAssets().openFd(Playlist.assetPath(playlist.folder, item.uri))) {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            } else {
                player.setDataSource(item.uri);
            }
            // The stream type must be set before prepare to take effect.
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Asynchronous so network sources do not block the main thread; onPrepared or onError
            // follows.
            player.prepareAsync();
        } catch (IOException e) {
            // An IOException counts as a failed track, the same as onError.
            handleError();
        }
    }

    private void stop() {
        if (player != null) {
            // reset rather than release keeps the player for the next track.
            player.reset();
        }
        setState(State.Stopped);
    }

    // Skips on until every track of the playlist has failed, then reports the failed track: the
    // report comes last so that the title line keeps it over the next track's or the stop's text.
    private void handleError() {
        // Example: with 3 tracks and no completion in between, failures 1 and 2 skip ahead, and
        // the third stops playback.
        errorCount++;
        // Read before skipping, since playCurrent replaces currentItem.
        String title = currentItem != null ? currentItem.title : "";

        if (playlist != null && errorCount < playlist.size() && playlist.next(Playlist.SkipReason.ERROR)) {
            playCurrent();
        } else {
            stop();
        }
        Intent error = newBroadcast("ERROR");
        error.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play_track, title));
        sendBroadcast(error);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A prepare that finishes when the service is no longer preparing, e.g. after a stop, is
        // dropped.
        if (state != State.Preparing) {
            return;
        }
        if (resumePending) {
            // One-shot: only the first track prepared after setResumePending(true) stays paused.
            resumePending = false;
            setState(State.Paused);
        } else {
            mp.start();
            setState(State.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // A track that played to its end breaks a run of failures (a failing source may still
        // prepare and start before it errors).
        errorCount = 0;
        // When the playlist gives no next track, playback stops.
        if (playlist != null && playlist.next(Playlist.SkipReason.COMPLETED)) {
            playCurrent();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        handleError();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // The playlist mirrors the state, so anything reading the playlist sees what the
            // broadcast said.
            playlist.playerState = newState;
        }
        Intent intent = newBroadcast("STATE_CHANGED");
        intent.putExtra(EXTRA_STATE, newState.name());
        sendBroadcast(intent);
    }

    private Intent newBroadcast(String name) {
        // The action is PREFIX + "broadcast." + name, e.g. "...broadcast.STATE_CHANGED".
        Intent intent = new Intent(PREFIX + "broadcast." + name);
        // Receivers' intent filters must list CATEGORY_DEFAULT to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    public State getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist p) {
        playlist = p;
    }

    public void setResumePending(boolean b) {
        resumePending = b;
    }

    // The track the player holds; before any track was played, the playlist's current one.
    public AudioItem getCurrentItem() {
        if (currentItem != null) {
            return currentItem;
        }
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        // A remote track that plays from its cached file does not count as streaming.
        return item != null && !item.isLocalAsset() && !playingFromFile;
    }

    public boolean isPrepared() {
        return state == State.Playing || state == State.Paused;
    }

    public int getPosition() {
        // -1 until a track is prepared; the player is queried only in Playing or Paused.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        return item != null ? item.title : "";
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

    public void seekTo(int ms) {
        // Seeks before preparation are ignored and send no POSITION_CHANGED.
        if (isPrepared()) {
            player.seekTo(ms);
            Intent intent = newBroadcast("POSITION_CHANGED");
            intent.putExtra(EXTRA_SEEK_POSITION, ms);
            sendBroadcast(intent);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode m) {
        repeatMode = m;
        if (playlist != null) {
            playlist.repeatMode = m;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL is reported while no playlist is set.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
