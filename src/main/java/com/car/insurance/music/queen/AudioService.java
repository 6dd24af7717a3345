/*
 * Drives one MediaPlayer over the current Playlist. onStartCommand turns intents into play,
 * resume, pause, stop and skip calls. play builds a fresh player for the chosen index and prepares
 * it asynchronously, and the prepared, completion and error callbacks carry playback on or end it.
 * setState is the single place the state changes: it mirrors the state into the playlist, drops
 * the foreground notification on stop and broadcasts both the state and the title. A playlist not
 * held yet is requested and started later through the static hooks.
 */
package com.car.insurance.music.queen;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the screens' playlists, one track at a time, in the foreground. The screens bind to it,
 * hand it their playlist and send it play, pause, stop, next and previous intents; it tells them
 * about its state, the track's title, seeks and errors through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlayerState {
        Stopped, Preparing, Playing, Paused
    }

    private static final String ACTION_PLAY = "com.car.insurance.music.queen.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.car.insurance.music.queen.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.car.insurance.music.queen.audio.action.STOP";
    private static final String ACTION_NEXT = "com.car.insurance.music.queen.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.car.insurance.music.queen.audio.action.PREVIOUS";

    private static final String BROADCAST_STATE_CHANGED = "com.car.insurance.music.queen.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.car.insurance.music.queen.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.car.insurance.music.queen.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.car.insurance.music.queen.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.car.insurance.music.queen.broadcast.ERROR";

    private static final String EXTRA_TRACK_INDEX = "com.car.insurance.music.queen.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.car.insurance.music.queen.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.car.insurance.music.queen.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.car.insurance.music.queen.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.car.insurance.music.queen.extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.car.insurance.music.queen.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = "com.car.insurance.music.queen.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.car.insurance.music.queen.extra.ERROR_MESSAGE";

    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, for the playlist managers' static notifications. */
    private static WeakReference<AudioService> running = new WeakReference<>(null);

    /**
     * Tracks that failed one after another; the screens reset it when they hand over a playlist.
     * Past a whole playlist of failures the service stops instead of skipping on.
     */
    public int errorCount;

    /**
     * play creates a new player for every track and releasePlayer releases it, so no player is
     * reused across tracks.
     */
    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    private Playlist playlist;
    private LocalBroadcastManager broadcaster;
    /** The playlist id and track that a finished download asked to play once that playlist loads. */
    private boolean autoPlay;
    private String autoPlayPlaylistId;
    private int autoPlayIndex = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Each create replaces the reference, so the static hooks reach the newest instance;
        // onDestroy clears it only while it still points here.
        running = new WeakReference<>(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and does nothing but return.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            // A playlist id other than the one held means that playlist is not here yet, so it is
            // requested and played later instead of now.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                requestPlaylist(playlistId, index, (PendingIntent) intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT));
            } else if (state == PlayerState.Paused && (index == -1 || playlist.isCurrent(index))) {
                resume();
            } else {
                // With no index the current track plays; with no playlist at all, play finds no
                // item and sets Stopped.
                play(index != -1 ? index : playlist != null ? playlist.getCurrentIndex() : -1);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                // play stops when the playlist has no item at the index returned by advance or
                // previous.
                play(playlist.advance(Playlist.AdvanceReason.MANUAL));
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                play(playlist.previous());
            }
        }
        // NOT_STICKY tells the system not to recreate the service after it is killed while no
        // start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // stop releases the player and broadcasts Stopped, so listeners hear of the shutdown.
        stop();
        if (running.get() == this) {
            running = new WeakReference<>(null);
        }
        super.onDestroy();
    }

    /** A playlist manager loaded a playlist: the one that a download asked to play plays now. */
    public static void onPlaylistLoaded(Playlist playlist) {
        AudioService service = running.get();
        if (service != null) {
            service.takeAutoPlayPlaylist(playlist);
        }
    }

    /**
     * A playlist manager expanded the playlist with this id; a download waiting to play it takes it
     * when it holds tracks.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        AudioService service = running.get();
        if (service != null) {
            service.takeAutoPlayPlaylist(playlist);
        }
    }

    private void requestPlaylist(String playlistId, int index, PendingIntent loadIntent) {
        // The request is recorded before the intent is sent, so the hooks find it when the
        // playlist comes back. A cancelled intent drops the request, while a null one leaves it
        // waiting for a later load.
        autoPlay = true;
        autoPlayPlaylistId = playlistId;
        autoPlayIndex = index;
        if (loadIntent != null) {
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                autoPlay = false;
            }
        }
    }

    private void takeAutoPlayPlaylist(final Playlist loaded) {
        // An empty playlist is ignored, so the request stays open for a later expansion that adds
        // tracks; a different id leaves it untouched.
        if (!autoPlay || loaded == null || loaded.size() == 0 || !loaded.id.equals(autoPlayPlaylistId)) {
            return;
        }
        // Clearing the flag on the caller's thread means a later hook call for the same playlist
        // does not post a second start.
        autoPlay = false;
        // the managers call from their worker thread; the player lives on the main thread
        new android.os.Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                setPlaylist(loaded);
                play(autoPlayIndex);
            }
        });
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // The new playlist is given the current player state at once, before any of its tracks
            // plays.
            playlist.playerState = state;
        }
    }

    public PlayerState getState() {
        return state;
    }

    public AudioItem getCurrentItem() {
        AudioItem item = playlist != null ? playlist.getCurrentItem() : null;
        return item != null ? item : AudioItem.empty();
    }

    /** The title of the track that plays or is paused, or the "no track" text. */
    public String getNowPlayingText() {
        // Preparing counts as no track, so the no_track text is shown until the player is ready.
        return hasTrack() ? getCurrentItem().title : getString(R.string.no_track);
    }

    public boolean hasTrack() {
        return state == PlayerState.Playing || state == PlayerState.Paused;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** Playing from the web rather than from the app's own files. */
    public boolean isStreaming() {
        // This is true for any uri that is not an asset while playing; paused or preparing tracks
        // give false.
        return isPlaying() && !getCurrentItem().isAsset();
    }

    /** The playback position in milliseconds, or -1 with no track. */
    public int getPosition() {
        // Both this value and getDuration come straight from the MediaPlayer in Playing or Paused;
        // Stopped and Preparing give -1.
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** The track's length in milliseconds, or -1 with no track or a live stream. */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        if (hasTrack()) {
            player.seekTo(millis);
            // Listeners get the requested millis, not a position read back from the player.
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, millis);
            broadcast(intent);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // With no playlist the defaults OFF and SEQUENTIAL are reported, and setRepeatMode has
        // nowhere to store a mode, so it drops it.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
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

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    private void play(int index) {
        // The old player is released first, so only one player exists, even when the new track
        // fails to start.
        releasePlayer();
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            setState(PlayerState.Stopped);
            return;
        }
        // The index becomes current before preparing, so getCurrentItem and the broadcasts below
        // already name the new track.
        playlist.setCurrentIndex(index);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Asset uris are relative to the playlist's folder: folder "rock" and uri "a.mp3"
                // open "rock/a.mp3", while a null or empty folder leaves the uri as it is.
                String path = playlist.folder != null && playlist.folder.length() > 0 ? playlist.folder + "/" + item.uri : item.uri;
                AssetFileDescriptor asset = getAssets().openFd(path);
                player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                // setDataSource takes its own reference to the descriptor, so the asset can be
                // closed right after the call.
                asset.close();
            } else {
                player.setDataSource(item.uri);
            }
            // prepareAsync returns at once; playback starts in onPrepared, and later failures
            // arrive in onError.
            player.prepareAsync();
        } catch (IOException | IllegalStateException | IllegalArgumentException e) {
            // fail may call play again for the next track, so returning here keeps the broadcasts
            // and notification below from running for the failed one.
            fail(getString(R.string.error_unable_to_play, item.title));
            return;
        }
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        setState(PlayerState.Preparing);
        // startForeground runs for every track that starts preparing, and because the id is the
        // same it replaces the notification with the new title.
        startForeground(NOTIFICATION_ID, buildNotification(item));
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        // Only a track that reaches prepared resets errorCount, so fail counts failures in a row,
        // not failures in total.
        errorCount = 0;
        setState(PlayerState.Playing);
    }

    private void resume() {
        // This expects a paused player; onStartCommand calls it only in the Paused state.
        player.start();
        setState(PlayerState.Playing);
    }

    private void pause() {
        if (isPlaying()) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlayerState.Stopped);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Only AUTOMATIC playlists move on by themselves. After a track finishes, any other load
        // mode stops, as does a -1 from advance.
        int next = playlist.loadMode == Playlist.LoadMode.AUTOMATIC ? playlist.advance(Playlist.AdvanceReason.COMPLETED) : -1;
        if (next == -1) {
            stop();
        } else {
            play(next);
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail(getString(R.string.error_unable_to_play, getCurrentItem().title));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /** Tells the screens, then skips to the next track unless every track has failed. */
    private void fail(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
        errorCount++;
        // Example: in a three-track playlist, the third failure in a row makes errorCount 3, which
        // is not below size 3, so playback stops instead of trying a fourth track.
        if (playlist != null && errorCount < playlist.size()) {
            play(playlist.advance(Playlist.AdvanceReason.MANUAL));
        } else {
            stop();
        }
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        if (newState == PlayerState.Stopped) {
            // Passing true removes the notification along with the foreground status.
            stopForeground(true);
        }
        Intent stateIntent = new Intent(BROADCAST_STATE_CHANGED);
        stateIntent.putExtra(EXTRA_STATE, newState.name());
        stateIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
        broadcast(stateIntent);
        Intent textIntent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        // Stopped clears the text to an empty string, not to the no_track string that
        // getNowPlayingText returns.
        textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, newState == PlayerState.Stopped ? "" : getCurrentItem().title);
        broadcast(textIntent);
    }

    private void broadcast(Intent intent) {
        // Every broadcast gets the DEFAULT category, so receivers whose filters list that category
        // match it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** The playing notification; a tap opens the screen whose playlist plays. */
    private android.app.Notification buildNotification(AudioItem item) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android O and later require a channel; creating one whose id already exists leaves
            // it as it is, so this can run before every notification.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.playback_channel), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_play_arrow_black_24dp)
                .setContentTitle(getString(R.string.now_playing))
                .setContentText(item.title)
                .setOngoing(true);
        if (playlist.id != null) {
            // The playlist id is used as an activity class name, so a tap opens that class with
            // the fromNotification extra set.
            Intent open = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, RequestCodes.next(), open, 0));
        }
        return builder.build();
    }
}
