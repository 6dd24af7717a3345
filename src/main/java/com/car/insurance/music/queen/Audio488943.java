/*
 * Runs an audio playlist screen that builds or loads a playlist, binds to a playback service and a
 * download cache service, and mirrors their state in a seek bar, title, play and pause buttons and
 * list rows. onStart binds both services and registers three local broadcast receivers, and onStop
 * undoes all of that, so service references and receivers only carry live updates between those
 * two calls. Each service connection callback pushes the shared playlist into its service and, for
 * the cache, starts a background task that brings cached-file pins and playback states into line
 * with the list. Button clicks, list taps, options and context menu items become service intents,
 * preference writes or permission requests. Playlist loading, expanding and saving go through a
 * separate manager service whose results return as broadcasts and replace the playlist field.
 */
package com.car.insurance.music.queen;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
import android.support.v4.content.LocalBroadcastManager;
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

/**
 * Activity that owns the playlist screen; it is its own click listener for the transport buttons
 * and its own item-click and context-menu listener for the playlist adapter. Its playlist,
 * audioService and cacheService fields are shared by the inner receivers, the cache task and the
 * service connections, all of which read and write them directly.
 */
public class Audio488943 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass that walks the playlist and fixes up cache entries: pinning or unpinning
     * downloaded files, starting queued downloads and mapping the player's state onto the current
     * row. It reads its activity's fields from the worker thread, and the result tells
     * onPostExecute whether the list needs redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute, as the cache service connection does; doInBackground
         * dereferences it without a null check.
         */
        Audio488943 activity;

        @Override
        protected final void onPostExecute(Object obj) {
            // doInBackground returns an autoboxed boolean, so this cast and the unboxing below
            // always see a Boolean.
            Boolean needUpdate = ((Boolean) obj);
            // A cancelled run (onStop cancels the task) or a run that changed nothing leaves the
            // list alone; otherwise every row is rebound so cache and playback badges are redrawn.
            if (!isCancelled() && needUpdate && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] objArr) {
            // This local serves only the null check; the loops below read activity.playlist again
            // directly.
            Playlist activePlaylist = activity.playlist;
            boolean needUpdate = false;
            // Both a playlist and a bound cache service are needed; without either, no entry is
            // touched and the result is false.
            if (activePlaylist != null && activity.cacheService != null) {
                // Both settings are read once per run, so a change made while the loop is running
                // is only seen by the next run.
                boolean cacheEnabled = CacheSettings.isEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                // With the audio service bound, the loop also maps playback state onto rows; the
                // else branch only does the pin reconciliation.
                if (activity.audioService != null) {
                    // active is true only when the service holds this screen's playlist; when
                    // false, currentItem is AudioItem.empty() and the later active && sameTrack
                    // test fails on active alone.
                    boolean active = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = active ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numItems = activity.playlist.size();
                    needUpdate = false;
                    // isCancelled is checked before each item, so cancel(true) from onStop stops
                    // the walk between items rather than mid-item.
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean sameTrack = audioItem.matches(currentItem);
                            // Pin and state fixes apply only to URIs the cache service already
                            // tracks; unknown URIs skip straight to the playback mapping below.
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A pinned entry stays pinned only while caching is enabled and
                                // its file still exists on disk; otherwise it is unpinned and the
                                // row is flagged for redraw.
                                if (cacheItem.pinned) {
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setPinned(uri, false);
                                        needUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setPinned(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    needUpdate = true;
                                }
                                // The state is read from the CacheItem fetched at the top of this
                                // item, after any pin or status calls above.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, a queued item starts downloading only if
                                // it is downloadable and not a live stream; queued live streams
                                // stay queued.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!active || !sameTrack)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    needUpdate = true;
                                }
                            }
                            // Runs whether or not the cache service knew the URI. Playing maps to
                            // STREAMING or PLAYING depending on isStreaming, and paused maps to
                            // PAUSED.
                            if (active && sameTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    // Neither playing nor paused, for example stopped, leaves the
                                    // status as it is and skips needUpdate for this item.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                needUpdate = true;
                            }
                        }
                    }
                } else {
                    // Service not bound: only the pin reconciliation runs, and the continue
                    // statements skip entries that need no change so needUpdate is set only on an
                    // actual change.
                    int numItems = activity.playlist.size();
                    needUpdate = false;
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A pinned entry with caching on and its file present needs
                                // nothing; any other pinned entry is unpinned.
                                if (cacheItem.pinned) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setPinned(uri, false);
                                } else {
                                    // Only DOWNLOADED entries are pinned or reset here; entries in
                                    // any other state are left as they are.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setPinned(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                needUpdate = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            // Autoboxed to Boolean for onPostExecute.
            return needUpdate;
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Receives player broadcasts from the local broadcast manager; it is registered in onStart and
     * removed in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this screen's playlist, so playback
            // of another list does not drive these controls.
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.car.insurance.music.queen.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must be the exact name of a PlayerState constant: Enum.valueOf
                // throws IllegalArgumentException for an unknown name and NullPointerException
                // when the extra is missing.
                String stateName = intent.getStringExtra("com.car.insurance.music.queen.extra.STATE");
                intent.getIntExtra("com.car.insurance.music.queen.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlayerState.valueOf(stateName)) {
                    // A new track is starting: title from the service, pause button shown,
                    // blinking stopped and position reset to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // seekBar may have been cleared by onStop, so it is looked up again before
                    // being reset to zero.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = ((SeekBar) findViewById(R.id.seekbar));
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        setPlayPauseVisible(false);
                        stopBlinking();
                        // The title is blanked unless it already shows the no-track text, so no
                        // old track name remains after a stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // updatePlaybackUi refreshes duration, position and title, and restarts the
                    // one-second progress poll.
                    case Playing:
                        updatePlaybackUi();
                        setPlayPauseVisible(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and starts blinking the current time.
                    case Paused:
                        setPlayPauseVisible(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change rebinds all rows so the adapter can redraw the current
                // track's indicator; recyclerView is assumed set by onCreate.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The position extra goes straight to the seek bar, whose max comes from the service's
            // duration, and is formatted for the time label; it defaults to 0 when missing.
            if ("com.car.insurance.music.queen.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int i = intent.getIntExtra("com.car.insurance.music.queen.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(i);
                    setCurrentTimeText(TimeFormatter.format(i));
                }
                return;
            }
            // A missing or empty text becomes the no-track string; while the service is stopped, a
            // real text is replaced by an empty title unless the title already shows no-track.
            if ("com.car.insurance.music.queen.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.car.insurance.music.queen.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
                return;
            }
            // TRACK_CHANGED is registered but does nothing here; the combined test is true only
            // for ERROR, whose message replaces the title when present.
            if (!"com.car.insurance.music.queen.broadcast.TRACK_CHANGED".equals(action)
                    && "com.car.insurance.music.queen.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.car.insurance.music.queen.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles results from the playlist manager service: a loaded or expanded playlist replaces
     * the field, a failed load triggers expansion, and only expansion errors stop the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.car.insurance.music.queen.Audio488943.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is swapped because isSameAs compares against
                // the old playlist; the service is only handed the new list when it has none or
                // already plays this screen's list.
                boolean updateAudioService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateAudioService = false;
                }
                // Modes are read before the swap so the loaded playlist takes the user's repeat
                // and shuffle settings instead of what was stored with it.
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                // The manager passes its result through a static slot; a null there means nothing
                // is applied and the screen keeps its current playlist.
                Playlist managerPlaylist = Audio488943_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    // The order matters: syncServicePlaylist copies the service's current index
                    // and state into the new list before the adapter, icons and save request see
                    // it.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // savePlaylist also puts this playlist back in the manager's static slot
                    // before the SAVE request.
                    savePlaylist();
                    if (updateAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    updatePlaybackUi();
                    // Mirrors the Paused branch of the player receiver, since a paused service on
                    // this playlist should show a blinking time after the swap.
                    if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            // No stored playlist could be used, so the track list is rebuilt from resources
            // through the manager.
            if ("com.car.insurance.music.queen.Audio488943.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Same swap as PLAYLIST_LOADED, but without a save request here, since the expand
            // request asks the manager to save after expanding, and with the refresh spinner
            // stopped at the end.
            if ("com.car.insurance.music.queen.Audio488943.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceUpdate = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    serviceUpdate = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio488943_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (serviceUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            // Only ERROR broadcasts reach the switch; the status must name a PlaylistStatus
            // constant or valueOf throws, and only ERROR_EXPANDING stops the spinner.
            if (!"com.car.insurance.music.queen.Audio488943.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.car.insurance.music.queen.Audio488943.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.car.insurance.music.queen.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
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
            if (!"com.car.insurance.music.queen.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.car.insurance.music.queen.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent for the "material"
     * key can be reached from this activity.
     */
    private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();
    /**
     * Last toolbar swatch color, used as the music controls background.
     */
    private int swatchColor;
    /**
     * Copy of the last text given to setTrackTitle; compared with the no-track string to decide
     * whether to overwrite the title, and saved across recreation.
     */
    private String statusText;
    /**
     * Filled from the binder in onServiceConnected; cleared in onDestroy but not in onStop or on
     * disconnect.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * True between the cache connection callback and onStop or a disconnect; gates both binding
     * and unbinding.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * One sync run per cache connection; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * Content view of the track info dialog; kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold the text shown in the track info dialog and survive recreation
     * through the saved bundle.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog is up; saved as a parcelable so a
     * recreated activity resumes the fetch.
     */
    AudioItem pendingItem;
    /**
     * Running metadata fetch; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    MetadataTask pendingTask;
    /**
     * Compared with a live stream URI by hasLastHtmlChanged and saved across recreation; volatile
     * because it can be read off the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources must be expanded through the playlist manager; it turns on the
     * refresh action, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next service connection or playlist refresh plays track 0.
     */
    private boolean startPlayPending;
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item; null until the options menu is built, or when the refresh action is
     * removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the refresh item existed; onCreateOptionsMenu starts
     * the spinner and clears it.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be on screen; cleared by its OK button or
     * cancel.
     */
    boolean showingTrackInfo;
    /**
     * This screen's playlist; replaced by manager broadcasts, or by the service's own instance
     * when the two are the same playlist.
     */
    private Playlist playlist;
    private ActiveRequest loadingTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * String resource id of the app name, resolved in onCreate and used for the fallback share
     * text.
     */
    int themeId;
    /**
     * Pending sound request as a context group (1 ringtone, 2 notification, 3 alarm) plus playlist
     * index; both are -1 when nothing is pending and survive the settings-screen round trip.
     */
    private int permissionRequestCode;
    private int pendingItemId;
    /**
     * Player type read from preferences on each onStart.
     */
    private PlayerType streamType;
    /**
     * Single toast created on first use and reused by showToast, so each new message replaces the
     * previous text.
     */
    private Toast toast;
    /**
     * activeColor and inactiveColor start equal and are replaced by applyColors.
     */
    private int activeColor;
    private int inactiveColor;
    /**
     * serviceBound is set by the connection callback; bindPending stops a second bindService while
     * the first is still connecting. onStop resets both.
     */
    private boolean serviceBound;
    private boolean bindPending;
    /**
     * These flags decide which entries populateContextMenu adds and which groups
     * onContextItemSelected acts on; they are set in the constructor.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    private boolean showShareAction;
    /**
     * Flipped on every blink tick; decides whether the next tick shows or hides the current time.
     */
    private boolean blinkOn;
    /**
     * Created in the constructor on the thread that builds the activity, and used to post dialog
     * work from metadata callbacks onto that thread.
     */
    private final Handler handler;
    private int displayRotation;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1; consumed by the first
     * service connection or playlist refresh that can play it.
     */
    private int autoPlayTrackIndex;

    /**
     * Playback service connection; each connect refreshes the controls, reconciles the service's
     * playlist with this screen's and runs any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // serviceRef.get() can yield null, which is why audioService is checked again before
            // each use below.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // The service may already be paused on this playlist when the screen binds, so the
            // blinking is resumed here.
            if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }
            if (!(playlist == null || audioService == null)) {
                Playlist localPlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes this screen's playlist with
                // auto-play off.
                if (localPlaylist == null || localPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(localPlaylist)) {
                    playlist = localPlaylist;
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(localPlaylist);
                    }
                }
                // The intent's track index wins over startPlayPending, and both are cleared so
                // auto-play happens once per launch.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    startPlayPending = false;
                } else if (startPlayPending) {
                    playTrackAt(0);
                    startPlayPending = false;
                }
            }
            // Icons are refreshed even when no playlist was exchanged, since modes come from
            // preferences first.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps the old reference until the next
            // connection or onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Cache service connection; it selects and merges the cache data files before the sync task
     * runs, so the task sees merged entries.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            // setCurrentFile comes first so the merged entries from this screen's file go into the
            // shared cache file.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMergeFile("Audio488943_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio488943.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Clears cacheBound and the loadingTask reference only; cacheService keeps its
            // reference.
            cacheBound = false;
            loadingTask = null;
        }
    };
    // Toggles the current time display while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Visibility 0 is VISIBLE and 4 is INVISIBLE, which keeps the label's space in the
            // layout while it is hidden; the tick interval is set inside BlinkTimer.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(0);
                } else {
                    currentTimeView.setVisibility(4);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Polls the player position about once per second while playing and reposts itself after each
     * update; the chain ends once the service is not playing or the seek bar is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int streamPosition = audioService.getPosition();
                // A position of -1 is shown as 0:00, while the raw -1 is still given to the seek
                // bar.
                if (streamPosition != -1) {
                    seekBar.setProgress(streamPosition);
                    setCurrentTimeText(TimeFormatter.format(streamPosition));
                } else {
                    seekBar.setProgress(streamPosition);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        // Passes the "material" key to the shared checker for this activity.
        return themeChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio488943_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * -1 means "none" for the theme id, pending sound request, pending index, rotation and
     * auto-play index; share is allowed and the ringtone, notification and alarm entries start
     * disabled.
     */
    public Audio488943() {
        themeId = -1;
        permissionRequestCode = -1;
        pendingItemId = -1;
        streamType = PlayerType.STREAM;
        toast = null;
        activeColor = -536870913;
        inactiveColor = -536870913;
        serviceBound = false;
        bindPending = false;
        ringtoneAllowed = false;
        notificationAllowed = false;
        alarmAllowed = false;
        shareAllowed = true;
        showShareAction = true;
        blinkOn = false;
        handler = new Handler();
        displayRotation = -1;
        autoPlayTrackIndex = -1;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Obtained here because onStart registers all three receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio488943_activity_title);
        // The stub is replaced by the music controls layout; NO_ID leaves the inflated root's own
        // id as the layout defines it, and 8 is GONE.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(8);
            }
        }
        // Both buttons are cached in fields so setPlayPauseVisible can toggle them; every control
        // shares onClick, which branches on the view id.
        if (playButton == null) {
            playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = ((ImageButton) findViewById(R.id.pause));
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
        // Assumed present: several methods call recyclerView.getAdapter() without checking for
        // null.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeId == -1) {
            themeId = AppInfo.getAppNameResId(this);
        }
        boolean restoringTrackInfo;
        // restoringTrackInfo is true when the info dialog was showing or a fetch was in flight,
        // and then the stored playlist is loaded with a max age of 0 instead of a day.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            // The saved title is put back right away so the no-track checks in the player receiver
            // and updatePlaybackUi see it.
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        // Only a fresh launch reads the auto-play index; a recreated activity does not replay it.
        // The notification flag is read but not kept.
        if (intent != null && bundle == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.startPlayPending = false;
        // If the manager is idle, an expandable track list loads the stored JSON with a max age of
        // 86400000 ms (24 hours) or 0, while a plain list is built straight from the resource
        // arrays and shown.
        if (!Audio488943_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio488943_track_types, R.array.Audio488943_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.folder = "Audio488943/playlist_11";
                playlistBuilder = playlistBuilder.withResources(this, R.array.Audio488943_track_files, R.array.Audio488943_track_titles, R.array.Audio488943_track_descriptions, R.array.Audio488943_track_types);
                playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                // The playlist id is this class name, matching the id set on the shell playlist
                // built in expandPlaylist.
                playlistBuilder.playlistId = getClass().getName();
                this.playlist = playlistBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // If the manager is busy, its result arrives later through PlaylistManagerReceiver; a
            // fresh launch still works out the flags, and an expansion in progress shows the
            // spinner.
            if (bundle == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio488943_track_types, R.array.Audio488943_track_files);
            }
            if (Audio488943_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume while this screen
        // is visible.
        setVolumeControlStream(3);
        AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 tells applyColors to take colors from the toolbar theme.
        applyColors(-1);
    }

    /**
     * Sets activeColor from the argument, or from the toolbar theme's primary color when it is -1,
     * derives inactiveColor as a theme swatch of it, then tints the controls. Since -1 is also
     * opaque white as an ARGB int, a white argument takes the theme path.
     */
    private void applyColors(int toolbarColor) {
        int toolBarThemeId;
        if (toolbarColor == -1) {
            toolBarThemeId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (toolBarThemeId != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeOverlay(this, toolBarThemeId));
            }
        } else {
            activeColor = toolbarColor;
        }
        // inactiveColor falls back to activeColor when the theme attribute does not resolve.
        this.inactiveColor = this.activeColor;
        toolBarThemeId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (toolBarThemeId != 0) {
            inactiveColor = ThemeUtils.getSwatchColor(ThemeUtils.getThemeOverlay(this, toolBarThemeId), activeColor);
        }
        final ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(activeColor);
        }
        final TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }
        final ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start with the inactive tint; updateShuffleIcon and updateRepeatIcon
        // switch them to activeColor when their mode is on.
        final ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        // A swatch of -1 leaves the background as it is, while the text color is still passed on,
        // where -1 again means theme colors.
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(swatchColor);
            }
        }
        applyColors(textColor);
    }

    private static String getEventKey() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-read on every start, so a change made in preferences takes effect the next time the
        // screen is shown.
        streamType = PodcastPreferences.getPlayerType(this);
        // bindPending keeps a second bind from being issued while an earlier one is still
        // connecting.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            // Binding passes this intent, with its START action and player type, to the service's
            // onBind; it does not go through onStartCommand.
            Intent startIntent = new Intent("com.car.insurance.music.queen.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.car.insurance.music.queen.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are nulled in onStop, so each start registers fresh ones and no receiver is
        // registered twice.
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.car.insurance.music.queen.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.car.insurance.music.queen.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.car.insurance.music.queen.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.car.insurance.music.queen.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.car.insurance.music.queen.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.car.insurance.music.queen.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.car.insurance.music.queen.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.car.insurance.music.queen.Audio488943.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.car.insurance.music.queen.Audio488943.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.car.insurance.music.queen.Audio488943.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.car.insurance.music.queen.Audio488943.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.car.insurance.music.queen.Audio488943.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        // Runs before any new connection; since onStop does not clear audioService, a restarted
        // screen first uses the reference from its previous binding, and a first start shows the
        // idle state.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react: after an expansion the list is expanded again, after a
        // save it is reloaded with a 24-hour max age, and other statuses do nothing.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus playlistStatus = Audio488943_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        // List position and playback info go to the activity's preferences on every pause, so
        // onCreate and refreshPlaylistView can restore the scroll position.
        savePlaybackState();
        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();
        // No save while the manager is saving or expanding; that job writes the file itself.
        if (playlistExpandable && !Audio488943_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The sync task is cancelled before the cache service is unbound, so its loop stops at the
        // next item.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(this.audioServiceConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so the next setTrackTitle and updatePlaybackUi look them up
        // again in the current layout.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // A metadata fetch still running is cancelled so its callback finds no pending item.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flags a configuration change in progress; onPause clears it again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Puts a playlist shell with folder, modes and id into the manager's static slot, then asks
     * the manager to expand it from the track resource arrays and save it to the JSON file; the
     * result returns as PLAYLIST_EXPANDED or ERROR, and the spinner starts now.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.car.insurance.music.queen.Audio488943.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio488943_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.folder = "Audio488943/playlist_11";
        playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.playlistId = getClass().getName();
        Audio488943_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        expandIntent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.FILES_RES_ID", R.array.Audio488943_track_files);
        expandIntent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio488943_track_titles);
        expandIntent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio488943_track_descriptions);
        expandIntent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio488943_track_types);
        expandIntent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.FILENAME", "Audio488943_playlist.json");
        expandIntent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, with this activity as click and context listener, or gives
     * the existing one the current playlist, then restores the scroll position and runs any
     * pending auto-play.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            PlaylistAdapter playlistAdapter;
            if (recyclerView.getAdapter() == null) {
                playlistAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio488943);
                recyclerView.setAdapter(playlistAdapter);
            } else {
                playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            restoreScrollPosition();
            if (!(playlist == null || audioService == null)) {
                // Auto-play starts only when the service is stopped, or paused on a different
                // playlist. For example, index 2 while the service plays another list does
                // nothing, yet the index is still reset to -1.
                if (autoPlayTrackIndex >= 0) {
                    boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                        playTrackAt(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                } else if (startPlayPending) {
                    boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                        playTrackAt(0);
                    }
                } else {
                    // Nothing pending: return early so startPlayPending is left untouched.
                    return;
                }
                startPlayPending = false;
            }
        }
    }

    @Override
    public final void onItemClick(int clickedIndex) {
        // Negative indexes from the adapter are ignored.
        if (clickedIndex >= 0) {
            playTrackAt(clickedIndex);
            getEventKey();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Selects the track in this playlist, hands the playlist to the service with errors reset and
     * auto-play off, and sends a play intent carrying the track index. Nothing is sent when the
     * adapter has no item at that index or the service is not connected.
     */
    private void playTrackAt(int selectedAudioIndex) {
        AudioItem audioItem = null;
        if (playlist != null) {
            playlist.setCurrentIndex(selectedAudioIndex);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (playlistAdapter != null) {
            // The item is taken from the adapter, so the index must match the adapter's positions.
            audioItem = (AudioItem) playlistAdapter.getItem(selectedAudioIndex);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.car.insurance.music.queen.extra.TRACK_INDEX", selectedAudioIndex);
            startService(playIntent);
            // Clearing the cached title view makes updatePlaybackUi rewrite the title with the
            // service's now-playing text.
            trackTitleView = null;
            // When not bound, the play intent is also bound, and the UI refresh happens later in
            // onServiceConnected.
            if (!serviceBound) {
                bindPending = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private SharedPreferences getPrefs() {
        // Mode 0 is MODE_PRIVATE. This file holds REPEAT_MODE and PLAYLIST_MODE, separate from the
        // activity's own preferences used for list position.
        return getSharedPreferences("com.car.insurance.music.queen.AudioActivity", 0);
    }

    /**
     * Applies the mode to the service and the playlist, updates the icon, stores it with a
     * synchronous commit, and shows the toast text if any.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor prefsEditor = preferences.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Turning shuffle on reorders the local playlist and, when it differs, the service's copy;
     * turning it off only changes the mode without reordering.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service shares the local instance, or its order already matches, it is
                // not shuffled a second time; with no local playlist the service's copy is always
                // shuffled.
                if (playlist != null ? !audioPlaylist.hasSameOrder(playlist) : true) {
                    audioPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor prefsEditor = preferences.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Preferences come first; loadRepeatMode falls back to OFF whenever preferences exist, so the
     * playlist and service values are used only if getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode != null) {
            return repeatMode;
        }
        if (playlist != null) {
            return playlist.repeatMode;
        }
        if (audioService != null) {
            return audioService.getRepeatMode();
        }
        return Playlist.RepeatMode.OFF;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode != null) {
            return shuffleMode;
        }
        if (playlist != null) {
            return playlist.shuffleMode;
        }
        if (audioService != null) {
            return audioService.getShuffleMode();
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * An unknown stored name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            return Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * Falls back to SEQUENTIAL when nothing is stored; an unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            return Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    private void restoreScrollPosition() {
        // Reads the position saved by savePlaybackState from the activity's own preferences,
        // defaulting to the top of the list.
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int scrollPosition = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollPosition);
            }
        }
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is completely visible, which is stored as 0.
            if (firstCompletelyVisibleItemPosition == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor prefsEditor = preferences.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    if (playlist != null) {
                        // Player state and current index are stored only when a playlist exists;
                        // the list position is stored either way.
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                // 2 is SHOW_AS_ACTION_ALWAYS, so share is always in the toolbar.
                shareMenuItem.setShowAsAction(2);
            }
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(2);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists; a spinner requested earlier,
        // before the menu existed, is started here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleIndicator = menu.findItem(R.id.shuffle_mode);
        if (shuffleIndicator != null) {
            SubMenu shuffleSubMenu = shuffleIndicator.getSubMenu();
            if (shuffleSubMenu != null) {
                // Checks the entries matching the stored modes: ONE_TRACK checks single,
                // ALL_TRACKS checks all, and any other repeat mode checks off.
                MenuItem shuffleMenuItem = shuffleSubMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleMenuItem != null) {
                    shuffleMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatGroup = menu.findItem(R.id.repeat_mode);
        if (repeatGroup != null) {
            SubMenu repeatSubMenu = repeatGroup.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch ((repeatMode)) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatMenuItem = repeatSubMenu.findItem(menuId);
                if (repeatMenuItem != null) {
                    repeatMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // A non-null obj marks the item as handled; the shuffle entries leave it null, so they
        // also reach super.
        Object obj = null;
        switch (itemId) {
            case R.id.goto_current_track:
                obj = 1;
                Toast.makeText(this, R.string.no_current_track, 1).show();
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat entries count as handled only when a playlist exists.
                if (playlist != null) {
                    obj = 1;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                obj = null;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    obj = 1;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                obj = null;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    obj = 1;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                obj = null;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                obj = 1;
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                obj = 1;
                break;
            // Share text: with a service track it is the listening-to line for the now-playing
            // text, unless that is empty or no-track, plus the URI when shareable; otherwise the
            // playlist's current item; an empty result falls back to the app name.
            case R.id.share:
                String trackTitle = "";
                String shareText;
                if (audioService != null && audioService.hasTrack()) {
                    trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    } else {
                        shareText = "";
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareable()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + audioItem.uri;
                    }
                    trackTitle = shareText;
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackTitle = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (trackTitle.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                } else {
                    shareText = trackTitle;
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(shareIntent);
                obj = 1;
                break;
            default:
                break;
        }
        return obj != null || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Tells whether the service holds this screen's playlist, not whether audio is playing.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, as judged by hasTelephony.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent = null;
        int audioIndex = item.getItemId();
        if (audioIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // The sound groups need WRITE_SETTINGS first: if it is granted, the flow goes on to
            // the storage permission, otherwise the user is sent to the system settings screen.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        ensureStorageThenSetSound(1, audioIndex);
                        break;
                    }
                    requestWriteSettings(1, audioIndex);
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        ensureStorageThenSetSound(2, audioIndex);
                        break;
                    }
                    requestWriteSettings(2, audioIndex);
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        ensureStorageThenSetSound(3, audioIndex);
                        break;
                    }
                    requestWriteSettings(3, audioIndex);
                }
                break;
            case 4:
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(audioIndex);
                        if (audioItem != null) {
                            String listeningToText = buildNowPlayingText(audioItem);
                            if (listeningToText.length() == 0) {
                                listeningToText = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", listeningToText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Shows the progress dialog; onPrepareDialog(3) then starts the fetch for pendingItem.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(audioIndex);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Groups 11 to 19 are not added by populateContextMenu; they act only on items built
            // elsewhere with those group ids.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(audioIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own RequestCodes.next() value, so the play
                        // and load intents do not match and reuse existing PendingIntents.
                        int afterInt = RequestCodes.next();
                        Playlist refChild = playlist;
                        String refChildTitle = audioItem.title;
                        Intent afterPlayIntent = new Intent("com.car.insurance.music.queen.audio.action.PLAY", null, this, AudioService.class);
                        afterPlayIntent.putExtra("com.car.insurance.music.queen.extra.TRACK_INDEX", audioIndex);
                        afterPlayIntent.putExtra("com.car.insurance.music.queen.extra.PLAYER_TYPE", 0);
                        if (refChild != null) {
                            afterPlayIntent.putExtra("com.car.insurance.music.queen.extra.PLAYLIST_ID", refChild.id);
                        }
                        afterPlayIntent.putExtra("com.car.insurance.music.queen.extra.PLAYLIST_MANAGER_PREFIX", Audio488943_PlaylistManager.getPrefix());
                        if (refChildTitle != null && !refChildTitle.isEmpty()) {
                            afterPlayIntent.putExtra("com.car.insurance.music.queen.extra.TITLE", refChildTitle);
                        }
                        // The play request carries a nested PendingIntent that reloads the saved
                        // playlist JSON.
                        Intent loadIntent = Audio488943_PlaylistManager.createLoadIntent(this, "Audio488943_playlist.json");
                        afterPlayIntent.putExtra("com.car.insurance.music.queen.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent afterPlayIntentReceiver = PendingIntent.getService(this, afterInt, afterPlayIntent, 0);
                        if (afterPlayIntentReceiver != null) {
                            // With the cache bound the download starts directly; otherwise a
                            // DOWNLOAD intent with AUTOPLAY set carries the play PendingIntent to
                            // the cache service.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, afterPlayIntentReceiver);
                            } else {
                                Intent startCacheServiceIntent = new Intent("com.car.insurance.music.queen.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                startCacheServiceIntent.putExtra("com.car.insurance.music.queen.extra.FROM_URI", audioItem.uri);
                                startCacheServiceIntent.putExtra("com.car.insurance.music.queen.extra.AUTOPLAY", true);
                                startCacheServiceIntent.putExtra("com.car.insurance.music.queen.extra.AUTOPLAY_INTENT", afterPlayIntentReceiver);
                                startService(startCacheServiceIntent);
                            }
                            getEventKey();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                        }
                    }
                }
                break;
            // Download only, under the same downloadable and not-live checks as group 11.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(audioIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent downloadCacheServiceIntent = new Intent("com.car.insurance.music.queen.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadCacheServiceIntent.putExtra("com.car.insurance.music.queen.extra.FROM_URI", audioItem.uri);
                            downloadCacheServiceIntent.putExtra("com.car.insurance.music.queen.extra.AUTOPLAY", false);
                            startService(downloadCacheServiceIntent);
                        }
                    }
                }
                break;
            // Cancel needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(audioIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
                playTrackAt(audioIndex);
                getEventKey();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrackAt(audioIndex);
                getEventKey();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop are sent only when this row is the service's current track on this
            // playlist.
            case 16:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(audioIndex)) {
                        handled = true;
                    }
                    if (handled) {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(audioIndex)) {
                        handled = true;
                    }
                    if (handled) {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Restart: the current track seeks to 0 and its stored progress is cleared; other rows
            // only have stored progress cleared, which needs the cache service.
            case 18:
                if (audioService != null && playlist != null) {
                    handled = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(audioIndex)) {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(audioIndex), 0);
                        }
                        handled = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(audioIndex), 0);
                        handled = true;
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file directly, or through a DELETE intent when the cache service
            // is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(audioIndex);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                            break;
                        }
                        Intent deleteCacheServiceIntent = new Intent("com.car.insurance.music.queen.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteCacheServiceIntent.putExtra("com.car.insurance.music.queen.extra.FROM_URI", audioItem.uri);
                        startService(deleteCacheServiceIntent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Records the request, then asks for storage permission (with a rationale dialog when the
     * system says so) using the sound type as request code; with permission already granted it
     * sets the sound at once and clears the request.
     */
    private void ensureStorageThenSetSound(final int soundType, final int audioIndex) {
        permissionRequestCode = soundType;
        pendingItemId = audioIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case -1:
                                ActivityCompat.requestPermissions(Audio488943.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
                                return;
                            case -2:
                                permissionRequestCode = -1;
                                pendingItemId = -1;
                                return;
                            default:
                                permissionRequestCode = -1;
                                pendingItemId = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingItemId = -1;
                    }
                });
                return;
            }
            // The sound type doubles as the request code, so onRequestPermissionsResult can tell
            // which sound was requested.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, soundType);
            return;
        }
        // Context group 3 (alarm) maps to sound type 4, the alarm value getSoundTypeLabel accepts;
        // for example ensureStorageThenSetSound(3, 5) calls setSystemSound(5, 4).
        switch (soundType) {
            case 1:
                setSystemSound(audioIndex, soundType);
                break;
            case 2:
                setSystemSound(audioIndex, soundType);
                break;
            case 3:
                setSystemSound(audioIndex, 4);
                break;
            default:
                break;
        }
        permissionRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which value (-1 positive, -2
     * negative); the cancel listener covers back or outside dismissal.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onOkListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onOkListener).setNegativeButton(android.R.string.cancel, onOkListener).setOnCancelListener(onCancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setSystemSound(pendingItemId, requestCode);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setSystemSound(pendingItemId, requestCode);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setSystemSound(pendingItemId, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * Records the request and offers the system write-settings screen for this package with
     * request code 50; onActivityResult picks the request up again on return.
     */
    private void requestWriteSettings(final int soundType, final int audioIndex) {
        permissionRequestCode = soundType;
        pendingItemId = audioIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent;
                switch (which) {
                    case -1:
                        intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.car.insurance.music.queen"));
                        startActivityForResult(intent, 50);
                        return;
                    case -2:
                        permissionRequestCode = -1;
                        pendingItemId = -1;
                        return;
                    default:
                        permissionRequestCode = -1;
                        pendingItemId = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingItemId = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        // Before API 23 no runtime grant is needed to write system settings.
        return Build.VERSION.SDK_INT < 23 ? true : Settings.System.canWrite(this);
    }

    /**
     * May be called from a worker thread: it clears the pending fetch, then posts onto the handler
     * the work that swaps the progress dialog for the info dialog.
     */
    void onTrackInfoLoaded(final AudioItem item, final StreamInfo metadata) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // A missing result, or the exact StreamInfo.empty() instance (compared by
                    // reference), shows only the item title with no stream section.
                    if (metadata == null || metadata == StreamInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String divider = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            // The song title follows two line separators, for example "Radio X", a
                            // blank line, then "Tune".
                            trackInfoTitle = item.title + divider + divider + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status counts as online. The stats lines are joined by
                        // the line separator, and the last one has none after it.
                        String mainText = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfoShoutcast = mainText + divider;

                        mainText = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        trackInfoShoutcast += mainText + divider;

                        mainText = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        trackInfoShoutcast += mainText + divider;

                        mainText = getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        trackInfoShoutcast += mainText + divider;

                        mainText = getString(R.string.metadata_bitrate, metadata.bitrate);
                        trackInfoShoutcast += mainText;
                    }
                    // Artist, album and year are cleared, so those sections stay hidden in the
                    // dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasLastHtmlChanged(item.uri);
                }
            });
        }
    }

    private boolean hasLastHtmlChanged(String bad7Html) {
        // False for a null argument or one equal to lastBadHtml, true otherwise.
        return (bad7Html == null || bad7Html.equals(lastBadHtml)) ? false : true;
    }

    /**
     * Managed dialogs: 2 shows track info, 3 is the indeterminate progress dialog; other ids go to
     * super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // Kept in trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can
                // read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog, so the next showDialog(3)
                // builds a new one and prepares it again.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        TextView textView;
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        textView.setText(getString(R.string.track_has_no_title));
                    } else {
                        textView.setText(trackInfoTitle);
                    }
                }
                View header = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (header != null) {
                        header.setVisibility(8);
                    }
                    if (line != null) {
                        line.setVisibility(8);
                    }
                    if (trackInfoTextView != null) {
                        trackInfoTextView.setVisibility(8);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(0);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoTextView != null) {
                        trackInfoTextView.setText(trackInfoArtist);
                        trackInfoTextView.setVisibility(0);
                    }
                }
                header = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (header != null) {
                        header.setVisibility(8);
                    }
                    if (line != null) {
                        line.setVisibility(8);
                    }
                    if (trackInfoTextView != null) {
                        trackInfoTextView.setVisibility(8);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(0);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoTextView != null) {
                        trackInfoTextView.setText(trackInfoAlbum);
                        trackInfoTextView.setVisibility(0);
                    }
                }
                header = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (header != null) {
                        header.setVisibility(8);
                    }
                    if (line != null) {
                        line.setVisibility(8);
                    }
                    if (trackInfoTextView != null) {
                        trackInfoTextView.setVisibility(8);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(0);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoTextView != null) {
                        trackInfoTextView.setText(trackInfoYear);
                        trackInfoTextView.setVisibility(0);
                    }
                }
                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (header != null) {
                        header.setVisibility(8);
                    }
                    if (line != null) {
                        line.setVisibility(8);
                    }
                    if (trackInfoTextView != null) {
                        trackInfoTextView.setVisibility(8);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoTextView != null) {
                        trackInfoTextView.setText(trackInfoShoutcast);
                        trackInfoTextView.setVisibility(0);
                    }
                }
                header = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (header != null) {
                        header.setVisibility(8);
                    }
                    if (line != null) {
                        line.setVisibility(8);
                    }
                    if (trackInfoTextView != null) {
                        trackInfoTextView.setVisibility(8);
                        return;
                    }
                    return;
                }
                if (header != null) {
                    header.setVisibility(0);
                }
                if (line != null) {
                    line.setVisibility(0);
                }
                if (trackInfoTextView != null) {
                    trackInfoTextView.setText(trackInfoDescription);
                    trackInfoTextView.setVisibility(0);
                    // The scroll is posted so it runs after the new text is laid out; scrolling
                    // now would be limited by the old content height.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                        return;
                    }
                    return;
                }
                return;
            }
        } else if (id == 3) {
            // Without a pending item, such as a restored dialog with no fetch to resume, the
            // dialog is removed through a post so the removal runs after this method returns.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Live streams fetch stream info only when hasLastHtmlChanged says the URI
                    // differs; otherwise the dialog completes at once with empty info.
                    if (hasLastHtmlChanged(item.uri)) {
                        pendingItem = item;
                        Audio488943LoadListener streamCallback = new Audio488943LoadListener(this, item);
                        StreamInfoTask task = new StreamInfoTask(streamCallback);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    onTrackInfoLoaded(item, StreamInfo.empty());
                } else {
                    pendingItem = item;
                    Audio488943InfoListener cb = new Audio488943InfoListener(this, item);
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(cb);
                        pendingTask = task;
                        try {
                            String uri = item.uri;
                            // With no playlist the fixed asset folder is used; a null or empty
                            // folder leaves the URI alone. For example, folder
                            // "Audio488943/playlist_11" and URI "a.mp3" open
                            // "Audio488943/playlist_11/a.mp3".
                            String assetFolder = playlist != null ? playlist.folder : "Audio488943/playlist_11";
                            if (!(assetFolder == null || "".equals(assetFolder))) {
                                uri = assetFolder + "/" + uri;
                            }
                            // openFd throws an IOException for a missing asset or one stored
                            // compressed; the catch then shows the plain title and description.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        removeDialog(3);
                                        showDialog(2);
                                    }
                                });
                                return;
                            }
                            return;
                        }
                    }
                    // Non-asset items are read from their URI in the background.
                    RemoteMetadataTask task = new RemoteMetadataTask(cb);
                    pendingTask = task;
                    task.execute(new String[]{item.uri});
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code used by requestWriteSettings; if the grant is now in place, a pending
        // request continues to the storage step, otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(permissionRequestCode == -1 || pendingItemId == -1)) {
                    ensureStorageThenSetSound(permissionRequestCode, pendingItemId);
                }
            } else {
                permissionRequestCode = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony; otherwise a phone type other than 0
        // (PHONE_TYPE_NONE) is required.
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index and item, not a
     * live stream, and telephony for ringtones; each failure shows its own toast, and success
     * hands item, folder and type to SetRingtoneService.
     */
    private void setSystemSound(int audioIndex, int soundType) {
        if (isExternalStorageMounted()) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(audioIndex)) {
                    audioItem = playlist.getItem(audioIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType)), 1).show();
                        return;
                    } else if (hasTelephony() || soundType != 1) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.car.insurance.music.queen.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.car.insurance.music.queen.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.car.insurance.music.queen.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                        return;
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType)), 1).show();
    }

    private String getSoundTypeLabel(int type) {
        // Only 1, 2 and 4 are accepted and anything else throws, so alarm requests must be mapped
        // from group 3 to 4 before reaching here.
        switch (type) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Wraps a track description in the listening-to format: title plus any of artist, album and
     * year in parentheses, then the URI when shareable. A missing title uses the URI alone, and a
     * null item gives the format with empty text.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String itemText = "";
        if (audioItem != null) {
            String trackName = audioItem.title;
            if (trackName != null && trackName.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean showArtist = artist != null && artist.length() > 0;
                boolean showAlbum = album != null && album.length() > 0;
                boolean showYear = year != null && year.length() > 0;
                // For example title "T", artist "A", no album, year "Y" gives "T (A, Y)"; with
                // only an album "B" it gives "T (B)".
                if (showArtist || showAlbum || showYear) {
                    trackName = trackName + " (";
                    if (showArtist) {
                        trackName = trackName + artist;
                        if (showAlbum) {
                            trackName = trackName + ", " + album;
                        }
                        if (showYear) {
                            trackName = trackName + ", " + year;
                        }
                    } else if (showAlbum) {
                        trackName = trackName + album;
                        if (showYear) {
                            trackName = trackName + ", " + year;
                        }
                    } else if (showYear) {
                        trackName = trackName + year;
                    }
                    trackName = trackName + ")";
                }
                if (audioItem.isShareable()) {
                    if (trackName.length() > 0) {
                        trackName = trackName + " ";
                    }
                    trackName = trackName + audioItem.uri;
                }
                itemText = trackName;
            } else {
                String trackUri = audioItem.uri;
                if (trackUri != null && trackUri.length() > 0) {
                    itemText = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, itemText);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            RecyclerView.Adapter rvAdapter;
            Intent playPauseIntent;
            // Play hands the playlist to the service and sends a play intent for the current
            // index, or 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    playPauseIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playPauseIntent.putExtra("com.car.insurance.music.queen.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playPauseIntent.putExtra("com.car.insurance.music.queen.extra.PLAYER_TYPE", 0);
                    startService(playPauseIntent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // On the service's playlist, prev and next go through the service; otherwise only
                // the local selection moves and the list is redrawn, and with no playlist a toast
                // is shown.
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    rvAdapter = recyclerView.getAdapter();
                    if (rvAdapter != null) {
                        rvAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    rvAdapter = recyclerView.getAdapter();
                    if (rvAdapter != null) {
                        rvAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
                // toast for each step.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view if the menu exists; otherwise it records the request
     * for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
            return;
        }
        progressWhenReady = true;
    }

    /**
     * Collapses the spinner if shown and drops any request deferred until the menu exists.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Syncs the controls with the service when it holds this playlist: seek range, position,
     * times, title and play/pause, plus the poll and the drag listener. Otherwise everything goes
     * back to the idle no-track state.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean isPlaylistPlaying;
            if (audioService == null || !isPlaylistPlaying()) {
                isPlaylistPlaying = false;
            } else {
                isPlaylistPlaying = true;
            }
            if (isPlaylistPlaying) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten only when the view isn't cached or it shows nothing
                    // or no-track, so titles from broadcasts and error messages are not
                    // overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    // A value of -1 from getPosition or getDuration is shown as 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                SeekBar.OnSeekBarChangeListener changeListener = new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        // Only user drags seek, and only while the service plays this playlist;
                        // the time label follows the drag in either case.
                        if (fromTouch && audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                };
                seekBar.setOnSeekBarChangeListener(changeListener);
                setPlayPauseVisible(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayPauseVisible(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void loadPlaylist(long maxAgeMillis) {
        // The manager replies with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED when the stored file
        // cannot be used, which triggers expandPlaylist.
        Intent loadIntent = new Intent("com.car.insurance.music.queen.Audio488943.PlaylistManager.action.LOAD", null, this, Audio488943_PlaylistManager.class);
        loadIntent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.FILENAME", "Audio488943_playlist.json");
        loadIntent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.car.insurance.music.queen.Audio488943.PlaylistManager.action.SAVE", null, this, Audio488943_PlaylistManager.class);
        saveIntent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.FILENAME", "Audio488943_playlist.json");
        // The manager reads the playlist to save from its static slot, so it is set before the
        // SAVE request.
        Audio488943_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void setPlayPauseVisible(boolean isPlaying) {
        // The pause button shows only when the service both plays and holds this playlist; exactly
        // one of the two buttons is visible (8 is GONE).
        isPlaying = isPlaying && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(8);
            } else {
                playButton.setVisibility(0);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(8);
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            // SHUFFLE keeps the current drawable and only switches to the active tint.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    shuffleButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                // The second setColorFilter replaces the first, so the all-tracks icon ends up
                // with activeColor.
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * 0 is LENGTH_SHORT; empty or null text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", 0);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTrackTitle(String trackTitle) {
        // statusText is updated even when the view is missing, so the title still survives
        // recreation.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void stopBlinking() {
        // Only when the time view is cached; blinking can leave it INVISIBLE, so visibility is
        // restored after stopping.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private boolean isCachedFileAvailable(String fileName) {
        // Called from the sync task's worker thread; the file name must be non-empty and the path
        // the cache service builds must exist on disk.
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers assign playlist = newPlaylist first, so the isEqualTo test compares the service
        // playlist with the new one. A service playing an unrelated list is left untouched.
        // Otherwise the current index is carried over: the service's own index if it still points
        // at its current item, else a search by item then by URI. For example, index -1 with the
        // current item found at 5 in the new list selects 5.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The player state is copied even when no index was carried over.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }
}
