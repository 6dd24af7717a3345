/*
 * Shows a playlist of audio tracks in a RecyclerView with play, pause, previous, next, shuffle and
 * repeat controls, and drives a bound AudioService through intents while mirroring its state from
 * local broadcasts. onStart binds the audio and cache services and registers three receivers, and
 * onStop unbinds and unregisters them, so service broadcasts only reach this screen between those
 * two calls. The playlist is either built straight from resource arrays or loaded and expanded by
 * Audio488933_PlaylistManager, which answers with PLAYLIST_* broadcasts; each result is merged
 * with the list the service holds. Once the cache service connects, a background CacheUpdateTask
 * brings each track's cache entry in line with the cache settings and the service's current track.
 * Shuffle and repeat modes live in shared preferences, and context-menu actions for sounds,
 * sharing, track info and the cache run through permission prompts, dialogs and services.
 */
package com.car.insurance.music.queen;

import android.Manifest;
import android.app.AlertDialog;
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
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
 * Acts as its own button click listener, row click listener and context menu listener;
 * refreshAdapter passes this instance to the PlaylistAdapter in all three roles, so row taps
 * arrive in onItemClick and long-press menus are built by populateContextMenu.
 */
public class Audio488933 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean BuildConfig_DEBUG = true;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns the playlist manager's replies into UI changes: a loaded or expanded playlist replaces
     * the current one but keeps the current repeat and shuffle modes, a not-loaded reply starts an
     * expansion from resources, and an expansion error ends the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.car.insurance.music.queen.Audio488933.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist pl;
                // Computed before the playlist field is replaced, because it compares the
                // service's list with the old list. The new list goes to the service only when the
                // service had no list or was holding the same list as this screen, so a service
                // playing some other playlist is not switched over.
                boolean bufferPlaylist =
                        (audioService != null && (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist)));
                // Read before the swap so the loaded list takes the modes the user has now, not
                // the ones stored with it. Both getters read shared preferences first and only
                // fall back to the playlist field when no preferences object is returned.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager passes its result through a static holder instead of through the
                // intent. When that holder is empty nothing on screen changes.
                pl = Audio488933_PlaylistManager.getLoadedPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // mergePlaylist copies the service's current index and player state into the
                    // new list before refreshAdapter binds it, so the highlighted row matches what
                    // is actually playing.
                    mergePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Only the loaded branch writes the list back here; the expanded branch relies
                    // on the SAVE_AFTER_EXPANDING extra that expandPlaylist puts on its request.
                    savePlaylist();
                    if (bufferPlaylist) {
                        audioService.setPlaylist(playlist);
                        // Resetting errorCount gives the service a fresh count of playback errors
                        // for the new list.
                        audioService.errorCount = 0;
                    }
                    updatePlayerUi();
                    // A paused track on this playlist should keep its current time blinking after
                    // the list has been reloaded, so the blinker is started again here.
                    if (audioService != null && isCurrentPlaylistPlaying() &&
                            audioService.getState() == AudioService.PlayerState.Paused) {
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }
            } else if ("com.car.insurance.music.queen.Audio488933.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // PLAYLIST_NOT_LOADED means the manager had no usable saved copy, for example one
                // older than the max age passed by loadPlaylist, so the list is rebuilt from the
                // resource arrays.
                expandPlaylist();
            } else if ("com.car.insurance.music.queen.Audio488933.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist pl;
                boolean bufferPlaylist =
                        (audioService != null && (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                pl = Audio488933_PlaylistManager.getLoadedPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (bufferPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // Runs whether or not an expanded list came back, so the spinner started by
                // expandPlaylist always stops when an EXPANDED broadcast arrives.
                stopRefreshAnimation();
            } else if ("com.car.insurance.music.queen.Audio488933.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.car.insurance.music.queen.Audio488933.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra holds the name of a PlaylistStatus constant. valueOf throws for
                // a name that is not a constant, and only ERROR_EXPANDING changes the UI, by
                // ending the refresh animation.
                String statusStr = intent.getStringExtra("com.car.insurance.music.queen.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.car.insurance.music.queen.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.car.insurance.music.queen.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Mirrors the service's player broadcasts (state, position, now-playing text, error) onto the
     * controls. Everything is ignored while the service holds a different playlist, so another
     * screen's playback never shows up in this player bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // isCurrentPlaylistPlaying compares playlists only; it is true for a paused or stopped
            // service too, as long as the service holds this screen's list.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.car.insurance.music.queen.broadcast.STATE_CHANGED".equals(action)) {
                final String stateStr = intent.getStringExtra("com.car.insurance.music.queen.extra.STATE");
                final int playerType = intent.getIntExtra("com.car.insurance.music.queen.extra.PLAYER_TYPE", 0);
                // The STATE extra must carry a PlayerState name; a missing or unknown value makes
                // valueOf throw.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateStr);
                switch (state) {
                    // While a track prepares, the title comes straight from the service, the pause
                    // button is shown, any blinking stops and the seek position and time label are
                    // reset to the start.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisibility(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // updatePlayerUi also reads duration and position and schedules
                    // progressUpdater, which keeps the seek bar moving every second while playback
                    // lasts.
                    case Playing:
                        updatePlayerUi();
                        setPlayPauseVisibility(true);
                        stopTimeBlink();
                        break;
                    // Paused shows the play button and makes the current time blink through
                    // timeBlinker.
                    case Paused:
                        setPlayPauseVisibility(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;
                    // onStop sets seekBar to null, so a Stopped broadcast may find it empty and
                    // has to look the view up again.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayPauseVisibility(false);
                        stopTimeBlink();
                        // Blanks the title only when it is not already the no-track text, so that
                        // placeholder stays visible after a stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the adapter can show the new state.
                // recyclerView is set in onCreate, before any receiver is registered.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.car.insurance.music.queen.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra uses the same units as the seek bar's max, which
                    // updatePlayerUi sets from getDuration, and TimeFormatter turns it into the
                    // label text.
                    final int pos = intent.getIntExtra("com.car.insurance.music.queen.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            } else if ("com.car.insurance.music.queen.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.car.insurance.music.queen.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no-track string. If the service has
                // stopped, a real title is replaced by an empty string unless the label already
                // shows no-track; for example, stopped with the label showing a song name gives an
                // empty title.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            } else if ("com.car.insurance.music.queen.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            } else if ("com.car.insurance.music.queen.broadcast.ERROR".equals(action)) {
                // Error text from the service goes into the title line; a missing message leaves
                // the title as it is.
                String errMsg = intent.getStringExtra("com.car.insurance.music.queen.extra.ERROR_MESSAGE");
                if (errMsg != null) {
                    setTrackTitle(errMsg);
                }
            }
        }
    }

    /**
     * Background task that brings each playlist item's cache entry in line with the cache
     * settings, the files on disk and what the service is playing. The activity field must be set
     * before execute, as cacheConnection does, and the returned Boolean tells onPostExecute
     * whether the rows must be redrawn.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio488933 activity;

        final protected void onCancelled() {
        }
        final protected void onPostExecute(Object obj) {
            Boolean changed = (Boolean) obj;
            // onStop cancels the task, so a cancelled run must not touch the adapter of a stopped
            // screen.
            if (isCancelled())
                return;
            if (changed && activity.recyclerView != null) {
                PlaylistAdapter adapter = (PlaylistAdapter) activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        final protected Object doInBackground(Object[] params) {
            String uriStr;
            AudioItem item;
            boolean changed = false;
            // With no playlist or no cache service there is nothing to compare, and the task
            // reports no change.
            if (activity.playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService acs = activity.audioCacheService;
                }
                return changed;
            }
            // keep says whether cached files may be kept; download says whether queued items
            // should start downloading on their own.
            boolean keep = CacheSettings.isEnabled();
            boolean download = CacheSettings.isAutoDownloadEnabled();
            // With a service bound, the loop also sets play states for the service's current item
            // and stops stale ones; without one, only the pinned and downloaded reconciliation
            // below runs.
            if (activity.audioService != null) {
                boolean playlistMatches = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                // With another list in the service, current is AudioItem.empty(). playlistMatches
                // also gates every later use of sameItem.
                AudioItem current = playlistMatches ? activity.audioService.getCurrentItem() : AudioItem.empty();
                final int count = activity.playlist.size();
                for (int i = 0; i < count; i++) {
                    // Checking for cancellation on each item lets a cancel from onStop end a long
                    // loop early instead of after the whole list.
                    if (isCancelled())
                        break;
                    item = activity.playlist.getItem(i);
                    // Null items are skipped instead of stopping the pass, so one bad entry does
                    // not block the rest of the list.
                    if (item == null)
                        continue;
                    uriStr = item.uri;
                    boolean sameItem = item.matches(current);
                    if (activity.audioCacheService.hasItem(uriStr)) {
                        CacheItem ci = activity.audioCacheService.getItem(uriStr);
                        // A pinned entry stays pinned only while caching is enabled and its file
                        // name is non-empty and points to an existing file; otherwise it is
                        // unpinned and the rows are marked for redraw.
                        if (ci.pinned) {
                            if (! keep || activity.audioCacheService == null ||
                                    ci.fileName == null || ci.fileName.length() <= 0 ||
                                    ! new File(activity.audioCacheService.getFilePath(ci.fileName)).exists()) {
                                activity.audioCacheService.setPinned(uriStr, false);
                                changed = true;
                            }
                        } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                            if (! keep || activity.audioCacheService == null ||
                                    ci.fileName == null || ci.fileName.length() <= 0 ||
                                    ! new File(activity.audioCacheService.getFilePath(ci.fileName)).exists()) {
                                activity.audioCacheService.setStatus(uriStr, CacheItem.CacheState.NONE);
                            } else {
                                activity.audioCacheService.setPinned(uriStr, true);
                            }
                            changed = true;
                        }
                        CacheItem.CacheState itemState = ci.state;
                        // Queued items only start downloading when auto-download is on and the
                        // item can be downloaded and is not a live stream; live streams have no
                        // file to fetch.
                        if (download && itemState == CacheItem.CacheState.QUEUED) {
                            if (item.isDownloadable() && ! item.type.isLiveStream()) {
                                activity.audioCacheService.downloadFile(item.uri);
                            }
                        } else if ((itemState == CacheItem.CacheState.PLAYING ||
                                itemState == CacheItem.CacheState.STREAMING) &&
                                (! playlistMatches || ! sameItem)) {
                            activity.audioCacheService.setStatus(uriStr, CacheItem.CacheState.STOPPED);
                            changed = true;
                        }
                    }
                    // The service's current item gets STREAMING or PLAYING while it plays and
                    // PAUSED while paused; in any other service state its entry is left as it is.
                    if (playlistMatches && sameItem) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.audioCacheService.setStatus(uriStr, CacheItem.CacheState.STREAMING);
                            } else {
                                activity.audioCacheService.setStatus(uriStr, CacheItem.CacheState.PLAYING);
                            }
                            changed = true;
                        } else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.setStatus(uriStr, CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            } else {
                final int count = activity.playlist.size();
                for (int i = 0; i < count; i++) {
                    if (isCancelled())
                        break;
                    item = activity.playlist.getItem(i);
                    if (item == null)
                        continue;
                    uriStr = item.uri;
                    if (activity.audioCacheService.hasItem(uriStr)) {
                        CacheItem ci = activity.audioCacheService.getItem(uriStr);
                        // The second loop collects per-item changes in a local flag and folds them
                        // into the overall result at the end of each item.
                        boolean changed_ = false;
                        if (ci.pinned) {
                            if (keep && activity.audioCacheService != null &&
                                    ci.fileName != null && ci.fileName.length() > 0 &&
                                    new File(activity.audioCacheService.getFilePath(ci.fileName)).exists()) {
                            } else {
                                activity.audioCacheService.setPinned(uriStr, false);
                                changed_ = true;
                            }
                        } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                            if (keep && activity.audioCacheService != null &&
                                    ci.fileName != null && ci.fileName.length() > 0 &&
                                    new File(activity.audioCacheService.getFilePath(ci.fileName)).exists()) {
                                activity.audioCacheService.setPinned(uriStr, true);
                            } else {
                                activity.audioCacheService.setStatus(uriStr, CacheItem.CacheState.NONE);
                            }
                            changed_ = true;
                        }
                        if (changed_) {
                            changed = true;
                        }
                    }
                }
            }
            return changed;
        }
    }

    /**
     * Receivers are created in onStart and set back to null in onStop; the null checks there keep
     * each one from being registered twice.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Filled in by audioConnection. It is not cleared on disconnect, only in onDestroy, so most
     * uses check it for null rather than relying on serviceBound.
     */
    private AudioService audioService;

    private boolean serviceBound = false;

    /**
     * Set as soon as a bind is asked for, so onStart does not bind a second time before
     * onServiceConnected has set serviceBound.
     */
    private boolean bindRequested = false;

    /**
     * On connect the service is taken from the binder's reference, which can give null, so the
     * steps below check audioService before use. The UI is refreshed first, then the two playlists
     * are reconciled, then any pending auto-play runs.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updatePlayerUi();

            if (audioService != null && isCurrentPlaylistPlaying() &&
                    audioService.getState() == AudioService.PlayerState.Paused) {
                if (timeBlinker != null) {
                    timeBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();

                // A service with no list or an empty list takes this screen's list without
                // auto-play. A service holding the same list hands its own instance back, so the
                // screen and the service share one current index and state. A service playing a
                // different list is left alone.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(serviceList)) {
                    playlist = serviceList;
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);

                    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // An AutoPlayTrack index from the launching intent can only be played once the
                // service exists, so it waits until here; setting it to -1 keeps it from playing
                // twice, and it takes priority over playFirstPending.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its last value until onDestroy.
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private CacheUpdateTask cacheTask;

    private AudioCacheService audioCacheService;

    private boolean cacheBound;

    /**
     * On connect the cache service first gets its current file and then merges this screen's own
     * cache file, and only then does CacheUpdateTask start, so the task sees the merged entries.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMergeFile("Audio488933_cache.dat");
            cacheTask = new CacheUpdateTask();
            cacheTask.activity = Audio488933.this;
            cacheTask.execute();
        }
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            dialogTask = null;
        }
    };

    private LocalBroadcastManager localBroadcastManager;

    private int toolbarColor;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Each tick of the blink timer toggles the current-time label between visible and invisible;
     * flipping blinkVisible makes the next tick do the opposite.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = ! blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and time label to the service's position and posts itself again one
     * second later (1000 ms) as long as the service is playing, so the updates stop by themselves
     * once playback ends. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private ActiveRequest dialogTask;

    private View trackInfoView;

    /**
     * refreshPending records that the refresh animation was asked for before the menu item
     * existed; needRefresh decides whether the refresh menu item is kept at all. Both are saved
     * across recreation.
     */
    private boolean refreshPending, needRefresh;

    private MenuItem refreshMenuItem;

    /**
     * True while the track info dialog is shown; it makes onCreate skip the one-day cache age and
     * makes onSaveInstanceState store the dialog's scroll position.
     */
    boolean showingTrackInfo;
    private boolean playFirstPending;
    private boolean playlistExpandable;

    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * -1 means not yet resolved; onCreate fills it with the app name resource used in the fallback
     * share text.
     */
    int shareSourceId = -1;

    /**
     * The item whose details are being fetched. It is saved under GettingTrackInfo, and in
     * onCreate a restored value counts as a dialog in progress.
     */
    AudioItem pendingItem;
    MetadataTask currentTask;
    /**
     * A uri held here makes isNewTrackInfo return false for that uri, so onPrepareDialog shows
     * basic info instead of starting a stream query.
     */
    volatile String lastBadHtml;

    /**
     * pendingPermissionRequest holds the context-menu group (1 ringtone, 2 notification, 3 alarm),
     * which is also the permission request code, and pendingPermissionCode holds the track
     * position; -1 in both means no request is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionCode = -1;

    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;
    /**
     * Starting value for both colors; applyColors in onCreate replaces it with the theme or swatch
     * colors when the toolbar theme attribute resolves.
     */
    private int accentColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * These flags decide which entries populateContextMenu adds and which group cases
     * onContextItemSelected acts on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    private Playlist playlist;
    private SeekBar seekBar;
    private boolean blinkVisible = false;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private String statusText;
    private final Handler handler = new Handler();
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One checker shared by all instances, asked in isParentReachable with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int /* default: -1 */ displayRotation = -1;
    /**
     * Track index to play as soon as the service and adapter are ready; -1 means none.
     */
    private int autoPlayTrack = -1;

    /**
     * Delegates to the shared checker with this activity and the "material" key.
     */
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Loads the delayed ad into the contentAdLayout container after the base class has done its
     * part.
     */
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio488933_activity_title);
    }

    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected void onUserLeaveHint() {
    }

    /**
     * Builds the screen in a set order: inflate the controls stub, wire the buttons, set up the
     * list, restore saved state, pick or request a playlist, then apply colors. Services and
     * receivers are attached later, in onStart.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio488933_activity_title);

        ViewStub tmpStub = (ViewStub) findViewById(R.id.music_controls);
        if (tmpStub != null) {
            tmpStub.setLayoutResource(R.layout.music_controls);
            // An inflated id of -1 (View.NO_ID) makes the inflated controls keep the id from their
            // own layout.
            tmpStub.setInflatedId(-1);
            final View inflated = tmpStub.inflate();
            if (inflated == null) {
                tmpStub.setVisibility(View.GONE);
            }
        }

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

        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's size does not depend on its contents, which lets RecyclerView skip
        // re-measuring itself when rows change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (shareSourceId == -1) {
            shareSourceId = AppInfo.getAppNameResId(this);
        }

        boolean handleDialogs = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pendingItem means a track info fetch was running, which later makes the
            // playlist load with a max age of 0.
            handleDialogs = (pendingItem != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restores the last title shown so the bar does not fall back to empty before the
            // service connects.
            if (statusText != null)
                setTrackTitle(statusText);

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        // Only read on a fresh launch, not on recreation, so a rotation does not restart the
        // requested track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstPending = false;
        // When the manager is idle: an expandable list is loaded from its saved copy with a max
        // age of one day (24 * 60 * 60 * 1000 = 86,400,000 ms), or 0 while track info is shown or
        // pending; a fixed list is built here from the four resource arrays and bound right away.
        if (! Audio488933_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio488933_track_types, R.array.Audio488933_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                loadPlaylist((! showingTrackInfo && ! handleDialogs) ? 24 * 60 * 60 * 1000L : 0);
            } else {
                Playlist.PlaylistBuilder plb = new Playlist.PlaylistBuilder(this);
                plb.folder = "Audio488933/playlist_6";
                plb = plb.withResources(this, R.array.Audio488933_track_files, R.array.Audio488933_track_titles, R.array.Audio488933_track_descriptions, R.array.Audio488933_track_types);
                plb.loadMode = Playlist.LoadMode.AUTOMATIC;
                plb.shuffleMode = getShuffleMode();
                plb.repeatMode = getRepeatMode();
                plb.playlistId = this.getClass().getName();
                playlist = plb.build();
                refreshAdapter();
            }
        } else {
            // When the manager is already loading or expanding, no new request is sent; the answer
            // arrives later as a broadcast. needRefresh is only recomputed on a fresh start, since
            // recreation restored it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio488933_track_types, R.array.Audio488933_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio488933_PlaylistManager.isExpanding(this)) {
                // The spinner is resumed for an expansion already running; if the menu is not
                // built yet, refreshPending keeps the request until onCreateOptionsMenu.
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadInto(this,  (LinearLayout) findViewById(R.id.contentAdLayout));

        Display tmpDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (tmpDisplay != null) {
            displayRotation = tmpDisplay.getRotation();
        }

        // Color.WHITE is the marker that tells applyColors to take its colors from the toolbar
        // theme.
        applyColors(Color.WHITE);
    }

    /**
     * Color.WHITE means "use the theme": the accent becomes the toolbar theme's primary color, and
     * any other value is used as is, so a real swatch equal to white cannot be told apart from the
     * marker. The inactive color is a swatch of the accent. Play, pause, previous, next, title and
     * time texts get the accent; shuffle and repeat start inactive until their update methods
     * color an active mode.
     */
    private void applyColors(int swatchColor) {
        if (swatchColor == Color.WHITE) {
            int themeRes = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeOverlay(this, themeRes));
            }
        } else {
            accentColor = swatchColor;
        }
        inactiveColor = accentColor;
        int themeRes = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            inactiveColor = ThemeUtils.getSwatchColor(ThemeUtils.getThemeOverlay(this, themeRes), accentColor);
        }
        ImageView imgView = (ImageView) findViewById(R.id.play);
        if (imgView != null) {
            imgView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imgView = (ImageView) findViewById(R.id.pause);
        if (imgView != null) {
            imgView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(accentColor);
        }
        final TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(accentColor);
        }
        imgView = (ImageView) findViewById(R.id.prev);
        if (imgView != null) {
            imgView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imgView = (ImageView) findViewById(R.id.next);
        if (imgView != null) {
            imgView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imgView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imgView != null) {
            imgView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imgView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imgView != null) {
            imgView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(accentColor);
        }
    }

    /**
     * A white swatch leaves the controls background unchanged; any other swatch becomes the
     * controls background, and the dark accent is then passed to applyColors.
     */
    protected void onToolbarSwatchReady(int swatchColor, int darkAccent) {
        if (swatchColor != Color.WHITE) {
            toolbarColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(darkAccent);
    }

    /**
     * Gives "audio_event".
     */
    private static String getAudioEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the audio service with a START action only when it is neither bound nor already
     * requested, binds the cache service if needed, and registers the three local receivers.
     * updatePlayerUi runs before the connection completes, so the bar shows no-track until
     * onServiceConnected refreshes it.
     */
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if ((! serviceBound) && (! bindRequested)) {
            bindRequested = true;

            Intent startIntent = new Intent("com.car.insurance.music.queen.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.car.insurance.music.queen.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (! cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // The CATEGORY_DEFAULT added to each filter means only broadcasts with no categories
            // or that category will match.
            IntentFilter activeFilter = new IntentFilter("com.car.insurance.music.queen.broadcast.STATE_CHANGED");
            activeFilter.addAction("com.car.insurance.music.queen.broadcast.NOW_PLAYING_TEXT_CHANGED");
            activeFilter.addAction("com.car.insurance.music.queen.broadcast.POSITION_CHANGED");
            activeFilter.addAction("com.car.insurance.music.queen.broadcast.TRACK_CHANGED");
            activeFilter.addAction("com.car.insurance.music.queen.broadcast.ERROR");
            activeFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, activeFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter setIntentFilter = new IntentFilter("com.car.insurance.music.queen.SetRingtoneService.RINGTONE_SET");
            setIntentFilter.addAction("com.car.insurance.music.queen.SetRingtoneService.ERROR");
            setIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setIntentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter managerIntentFilter = new IntentFilter("com.car.insurance.music.queen.Audio488933.PlaylistManager.broadcast.PLAYLIST_LOADED");
            managerIntentFilter.addAction("com.car.insurance.music.queen.Audio488933.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            managerIntentFilter.addAction("com.car.insurance.music.queen.Audio488933.PlaylistManager.broadcast.PLAYLIST_SAVED");
            managerIntentFilter.addAction("com.car.insurance.music.queen.Audio488933.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            managerIntentFilter.addAction("com.car.insurance.music.queen.Audio488933.PlaylistManager.broadcast.ERROR");
            managerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, managerIntentFilter);
            }
        }

        updatePlayerUi();
	}

    /**
     * Coming back from a stop, an expandable list is brought up to date from the manager's last
     * status: EXPANDED triggers a new expansion, SAVED reloads the saved copy with a one-day max
     * age, and other statuses change nothing.
     */
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio488933_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    public void onResume() {
        super.onResume();
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Remembers the list scroll position and playback position whenever the screen leaves the
     * foreground.
     */
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

	/**
	 * Saves an expandable list unless the manager is already saving or expanding it, cancels the
	 * cache task, unbinds both services and unregisters the receivers. It then drops the cached
	 * title and seek bar views so they are looked up fresh, and stops the refresh animation.
	 */
	public void onStop() {
        super.onStop();

        if (playlistExpandable && ! Audio488933_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            // bindRequested is cleared along with serviceBound so the next onStart binds again.
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
	}

    /**
     * Cancels a running metadata fetch so its callback does not show a dialog on a destroyed
     * screen, and drops the service reference; unbinding already happened in onStop.
     */
    public void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    private boolean retainingConfig;

    /**
     * Marks that a configuration change is keeping state; onPause sets the flag back to false.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys written here must match those read in onCreate. The dialog's scroll position is only
     * taken while track info is shown and its view exists; otherwise the earlier trackInfoScrollY
     * is not saved.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
	}

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Seeds the manager's static holder with an empty playlist built only with this screen's
     * folder, modes and id, then asks the manager to expand it from the resource arrays passed as
     * extras and save the result. The reply is a PLAYLIST_EXPANDED or ERROR broadcast, both of
     * which stop the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.car.insurance.music.queen.Audio488933.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio488933_PlaylistManager.class);

        Playlist.PlaylistBuilder bld = new Playlist.PlaylistBuilder(this);
        bld.folder = "Audio488933/playlist_6";
        bld.loadMode = Playlist.LoadMode.AUTOMATIC;
        bld.shuffleMode = getShuffleMode();
        bld.repeatMode = getRepeatMode();
        bld.playlistId = getClass().getName();
        Audio488933_PlaylistManager.setLoadedPlaylist(bld.build());

        intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.FILES_RES_ID", R.array.Audio488933_track_files);
        intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio488933_track_titles);
        intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio488933_track_descriptions);
        intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio488933_track_types);
        intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.FILENAME", "Audio488933_playlist.json");
        intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current list, then restores the
     * scroll position. A pending auto-play then starts only if the service is stopped, or paused
     * on another list; for example, a service paused on this same list is left paused and the
     * request is dropped.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio488933));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist != null && audioService != null) {
            boolean playing = false;
            if (autoPlayTrack >= 0) {
                playing = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! playing)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (! playFirstPending) {
                // With no pending track and no play-first request there is nothing to start, so
                // the method returns without touching playFirstPending.
                return;
            } else {
                playing = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! playing)) {
                    playTrack(0);
                }
            }
            playFirstPending = false;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // A negative position, such as a row with no adapter position, is ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        final String EVENT_NAME = getAudioEventName();
        final String ACTIVITY_NAME = getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist's current index first, then takes the item from the adapter; a missing
     * item stops there. With a service it hands over this list, sends a play intent with the
     * index, and clears titleView so the next title update looks the view up again. With no
     * service only the index changes.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if (item == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.car.insurance.music.queen.extra.TRACK_INDEX", position);
            startService(intent);

            titleView = null;

            // A bound-but-disconnected case is rebound with the same play intent; otherwise the
            // bar is refreshed at once.
            if (! serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Holds the shuffle and repeat modes in a file shared by name. The list position uses
     * getPreferences instead, a file private to this activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.car.insurance.music.queen.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the playlist and the icon, then stores its name with
     * commit, which writes synchronously. A null or empty text, as the menu passes, shows no
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Shuffles this screen's list, then the service's list unless hasSameOrder reports that it
     * already matches this one, so the two do not end up in different orders. The mode is stored
     * under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String text) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist svcPlaylist = null;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }

        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffle = true;
                if (playlist != null) {
                    shuffle = ! svcPlaylist.hasSameOrder(playlist);
                }
                if (shuffle) {
                    svcPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Preferences win: when getPrefs returns a value, a missing key gives OFF even if the playlist
     * says otherwise. The playlist and service are only asked when no preferences object is
     * returned. A stored name that is not a RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: the stored PLAYLIST_MODE first with SEQUENTIAL as the default,
     * then the playlist, then the service.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode ret = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            ret = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return ret;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode ret = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            ret = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return ret;
    }

    /**
     * Scrolls to the saved listIndex, or to the top when none is stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int currentTrack = prefs.getInt("listIndex", 0);
           if (layoutManager != null) {
               layoutManager.scrollToPosition(currentTrack);
           }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible (NO_POSITION is -1),
     * along with the playlist's player state and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstCompletelyVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisible == RecyclerView.NO_POSITION) {
                firstCompletelyVisible = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstCompletelyVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The share action is always shown in the toolbar when shareVisible holds; otherwise it is
     * removed. The refresh item is kept only when needRefresh is set, and an animation asked for
     * before the menu existed is started now.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareVisible) {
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

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Ticks the radio entries in the shuffle and repeat submenus to match the stored modes each
     * time the menu opens.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            SubMenu subMenu = modeItem.getSubMenu();
            if (subMenu != null) {
                MenuItem subItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            SubMenu subMenu = modeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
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
                }
                MenuItem subItem = subMenu.findItem(itemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for handled items and otherwise defers to the base class. The shuffle cases
     * leave handled false, so the base class also sees them. Repeat items need a playlist.
     */
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;

        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                handled = true;
                saveListPosition();
                // The scroll position is saved before expanding so refreshAdapter can restore it
                // once the new list arrives.
                expandPlaylist();
                String eventName = null;
                eventName = getAudioEventName();
                String activityTitle = null;
                activityTitle = getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.share:
                handled = true;
                String text = "";
                // Share text prefers the service's current track: the now-playing text wrapped in
                // the listening_to string, then the item's uri when it may be shared. Without a
                // service track it uses buildShareText on the playlist's current item, and an
                // empty text falls back to the app name.
                if (audioService != null && audioService.hasTrack()) {
                    final String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            ! nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem svcItem = audioService.getCurrentItem();
                    if (svcItem != null && svcItem.isShareable()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += svcItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildShareText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, shareSourceId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * True whenever the service holds the same list as this screen, whatever its play state.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Group ids encode the action (6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
     * each item id carries the row position, which onContextItemSelected reads back. Invalid
     * positions get no entries.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled) {
                // A ringtone entry is only offered on devices with a phone radio.
                if (hasPhone()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the row position and the group id the action; -1 is left to the base class.
     * Groups 1 to 3 first need write-settings access, then storage permission, and end in
     * setAsSound.
     */
    public boolean onContextItemSelected(MenuItem menuItem) {
        final int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId()) {
            case 1:
                if (ringtoneEnabled) {
                    if (! canWriteSettings()) {
                        requestWriteSettings(menuItem.getGroupId(), position);
                    } else {
                        requestStoragePermission(menuItem.getGroupId(), position);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (! canWriteSettings()) {
                        requestWriteSettings(menuItem.getGroupId(), position);
                    } else {
                        requestStoragePermission(menuItem.getGroupId(), position);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (! canWriteSettings()) {
                        requestWriteSettings(menuItem.getGroupId(), position);
                    } else {
                        requestStoragePermission(menuItem.getGroupId(), position);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            String text = buildShareText(selectedItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, shareSourceId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        // Shows the progress dialog; its preparation in onPrepareDialog starts the
                        // fetch for pendingItem.
                        pendingItem = item;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(position);
                    // Live streams and items that cannot be downloaded have no file to fetch, so
                    // they are skipped.
                    if (item == null || ! item.isDownloadable() || item.type.isLiveStream()) {
                        break;
                    }
                    // Each PendingIntent gets its own code from RequestCodes.next(), so the play
                    // intent and the nested reload intent do not overwrite each other.
                    final int requestId = RequestCodes.next();
                    Playlist playlistCopy = playlist;
                    final String title = item.title;
                    Intent itemIntent = new Intent("com.car.insurance.music.queen.audio.action.PLAY", null, this, AudioService.class);
                    itemIntent.putExtra("com.car.insurance.music.queen.extra.TRACK_INDEX", position);
                    itemIntent.putExtra("com.car.insurance.music.queen.extra.PLAYER_TYPE", 0);
                    if (playlistCopy != null) {
                        itemIntent.putExtra("com.car.insurance.music.queen.extra.PLAYLIST_ID", playlistCopy.id);
                    }
                    itemIntent.putExtra("com.car.insurance.music.queen.extra.PLAYLIST_MANAGER_PREFIX", Audio488933_PlaylistManager.getActionPrefix());
                    if (title != null && ! title.isEmpty()) {
                        itemIntent.putExtra("com.car.insurance.music.queen.extra.TITLE", title);
                    }
                    // The play intent also carries a PendingIntent that reloads the saved
                    // playlist, so playback can start even if the service has lost this list by
                    // the time the download ends.
                    Intent loadIntent = Audio488933_PlaylistManager.getLoadIntent(this, "Audio488933_playlist.json");
                    itemIntent.putExtra("com.car.insurance.music.queen.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                    PendingIntent pendingIntent = PendingIntent.getService(this, requestId, itemIntent, 0);
                    if (pendingIntent != null) {
                        // The bound cache service is called directly; otherwise a DOWNLOAD intent
                        // with AUTOPLAY true and the same play intent asks the service to start
                        // itself.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(item.uri, false, true, pendingIntent);
                        } else {
                            final Intent downloadIntent = new Intent("com.car.insurance.music.queen.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.car.insurance.music.queen.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.car.insurance.music.queen.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.car.insurance.music.queen.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(downloadIntent);
                        }
                        final String EVENT_NAME = getAudioEventName();
                        final String ACTIVITY_NAME = getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item == null || ! item.isDownloadable() || item.type.isLiveStream()) {
                        break;
                    }
                    if (audioCacheService != null) {
                        audioCacheService.downloadFile(item.uri);
                    } else {
                        final Intent downloadIntent = new Intent("com.car.insurance.music.queen.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.car.insurance.music.queen.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.car.insurance.music.queen.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
                break;
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case 14:
                playTrack(position);
                String EVENT_NAME = getAudioEventName();
                String ACTIVITY_NAME = getActivityTitleForAnalytics();
                break;
            case 15:
                playTrack(position);
                EVENT_NAME = getAudioEventName();
                ACTIVITY_NAME = getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause, stop and restart only act when the row is the current item of the list
                // the service holds; other rows are ignored.
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // For the service's current track, playback seeks to the start and the saved
                // progress is cleared; for any other row only the cache service's saved progress
                // goes back to 0. Rows are redrawn when either happened.
                boolean updateUi = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        updateUi = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        updateUi = true;
                    }
                }
                if (updateUi) {
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (audioCacheService != null) {
                            // The bound cache service deletes the file directly; otherwise a
                            // DELETE intent with the item's uri starts the service to do it.
                            audioCacheService.deleteCachedFile(item.uri);
                        } else {
                            final Intent deleteIntent = new Intent("com.car.insurance.music.queen.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.car.insurance.music.queen.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Play sends the playlist's current index, or 0 with no playlist. Previous and next go through
     * the service when it holds this list; otherwise they only move the local index and redraw
     * rows. Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast each time.
     */
    public void onClick(View view) {
        String text;
        if (view == null)
            return;

        final int viewId = view.getId();

        if (viewId == R.id.play) {
            if (audioService != null) {
                // The service is given this screen's list before the play intent, so the index
                // refers to these tracks.
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.car.insurance.music.queen.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.car.insurance.music.queen.extra.PLAYER_TYPE", 0);
                startService(intent);

                String EVENT_NAME = getAudioEventName();
                String ACTIVITY_NAME = getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (viewId == R.id.prev) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Toggles between sequential and shuffle based on the stored mode and shows which one
            // is now active.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                text = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, text);
            } else {
                text = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, text);
            }
        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode oldMode = getRepeatMode();
            switch (oldMode) {
                case OFF:
                    text = getString(R.string.repeating_current_song);
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, text);
                    break;
                case ONE_TRACK:
                    text = getString(R.string.repeating_all_songs);
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, text);
                    break;
                case ALL_TRACKS:
                    text = getString(R.string.repeat_is_off);
                    setRepeatMode(Playlist.RepeatMode.OFF, text);
                    break;
            }
        }
    }

    /**
     * Records the pending group and position, then either asks for storage permission (after a
     * rationale dialog when the system wants one) or, if already granted, sets the sound at once.
     * The group id doubles as the request code, which onRequestPermissionsResult maps back to a
     * sound type.
     */
    private void requestStoragePermission(int dialogId, int position) {
        pendingPermissionRequest = dialogId;
        pendingPermissionCode = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case AlertDialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio488933.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case AlertDialog.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionCode = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionCode = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, dialogId);
            }
        } else {
            // Group 1 is the ringtone, 2 the notification sound and 3 the alarm sound; the pending
            // values are cleared after use.
            switch (dialogId) {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionCode = -1;
        }
    }

    /**
     * Both buttons share one listener that switches on the button pressed; cancelling through back
     * or an outside touch goes to the cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).
                setMessage(message).setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Request codes 1 to 3 are context-menu groups; a grant sets the sound for the saved position.
     * The pending values are cleared on every result, granted or not.
     */
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionCode = -1;
    }

    /**
     * OK opens the system write-settings screen for this package with request code 50;
     * onActivityResult picks up from there. Negative or cancel drops the request.
     */
    private void requestWriteSettings(int dialogId, int position) {
        pendingPermissionRequest = dialogId;
        pendingPermissionCode = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case AlertDialog.BUTTON_POSITIVE:
                                Intent writeIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                writeIntent.setData(Uri.parse("package:com.car.insurance.music.queen"));
                                startActivityForResult(writeIntent, 50);
                                break;
                            case AlertDialog.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionCode = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionCode = -1;
            }
        });
    }

    /**
     * Before API 23 write-settings access is granted at install time, so only newer systems are
     * asked.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Can be called from a background callback, so the work is posted to the main handler. The
     * progress dialog is removed and the title and stream details are built; for example, item "A"
     * with song "B" gives "A", two line breaks, then "B". StreamInfo.empty() is compared by
     * identity.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo result) {
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    removeDialog(3);

                    if (result == null || result == StreamInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        final String newLine = System.getProperty("line.separator");
                        StringBuilder builder = new StringBuilder();
                        final String nowPlaying = result.getSongTitle();
                        if (nowPlaying.length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        builder.append(getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        builder.append(newLine);
                        builder.append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners));
                        builder.append(newLine);
                        builder.append(getString(R.string.metadata_peak_listeners, result.peakListeners));
                        builder.append(newLine);
                        builder.append(getString(R.string.metadata_max_listeners, result.maxListeners));
                        builder.append(newLine);
                        builder.append(getString(R.string.metadata_bitrate, result.bitrate));
                        trackInfoShoutcast = builder.toString();
                    }

                    // Artist, album and year are cleared so onPrepareDialog hides those sections
                    // for this item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

    /**
     * False for a null uri, and for the uri held in lastBadHtml; any other uri gives true.
     */
    private boolean isNewTrackInfo(String uri) {
        if (uri == null)
            return false;
        return ! uri.equals(lastBadHtml);
    }

    /**
     * Id 2 is the track info dialog; its inflated view is kept in trackInfoView for
     * onPrepareDialog and onSaveInstanceState. Id 3 is the progress dialog; cancelling it stops
     * the fetch and removes the dialog so the next request builds a new one.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int button) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog getting = new ProgressDialog(this);
                dialog = getting;
                getting.setMessage(getString(R.string.getting_track_info));
                getting.setIndeterminate(true);
                getting.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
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

    /**
     * Id 2 fills each section (heading, divider, text) only when its text is non-empty and hides
     * it otherwise. Id 3 starts the fetch: a live stream queries stream info, an asset is read
     * from the APK's assets, and any other item is fetched remotely.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTV = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTV != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        titleTV.setText(trackInfoTitle);
                    else
                        titleTV.setText(getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTV = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (artistTV != null) {
                        artistTV.setText(trackInfoArtist);
                        artistTV.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (artistTV != null) {
                        artistTV.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                TextView albumTV = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (albumTV != null) {
                        albumTV.setText(trackInfoAlbum);
                        albumTV.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (albumTV != null) {
                        albumTV.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                TextView yearTV = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (yearTV != null) {
                        yearTV.setText(trackInfoYear);
                        yearTV.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (yearTV != null) {
                        yearTV.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTV = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTV != null) {
                        shoutcastTV.setText(trackInfoShoutcast);
                        shoutcastTV.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (shoutcastTV != null) {
                        shoutcastTV.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                final TextView descTV = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (descTV != null) {
                        descTV.setText(trackInfoDescription);
                        descTV.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text is laid out; run
                            // now, it would scroll within the old height.
                            scrollView.post(new Runnable() {
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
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
                    if (descTV != null) {
                        descTV.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem current = pendingItem;
            // With no pending item, as after a cancel, a runnable that reports the error is posted
            // and no fetch starts.
            if (current == null) {
                if (handler != null) {
                    handler.post(new Audio488933TrackInfoErrorRunnable(this));
                }
                return;
            }
            // A live stream whose uri is in lastBadHtml is not queried again; an empty StreamInfo
            // shows just its title and description.
            if (current.type.isLiveStream()) {
                if (isNewTrackInfo(current.uri)) {
                    pendingItem = current;
                    final Audio488933TrackLoadListener callback = new Audio488933TrackLoadListener(this, current);
                    final StreamInfoTask task = new StreamInfoTask(callback);
                    currentTask = task;
                    task.execute(new String[] { current.uri });
                    return;
                }
                showTrackInfo(current, StreamInfo.empty());
            } else {
                pendingItem = current;
                final Audio488933TrackInfoCallback callback = new Audio488933TrackInfoCallback(this, current);
                if (current.isAsset()) {
                    AssetMetadataTask loadAssetTask = new AssetMetadataTask(callback);
                    currentTask = loadAssetTask;
                    try {
                        // Assets live under the playlist's folder; for example, folder
                        // "Audio488933/playlist_6" and uri "a.mp3" open
                        // "Audio488933/playlist_6/a.mp3". A blank folder leaves the uri as the
                        // path.
                        String path = current.uri;
                        final String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && ! "".equals(folder)) {
                            path = folder + "/" + path;
                        }
                        loadAssetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // When the asset cannot be opened, the fetch is dropped and the dialog is
                    // filled with what the item itself holds.
                    currentTask = null;
                    pendingItem = null;
                    if (handler != null) {
                        handler.post(new Audio488933ShowTrackInfoRunnable(this, current));
                    }
                    return;
                }
                MetadataTask getTask = new RemoteMetadataTask(callback);
                currentTask = getTask;
                getTask.execute(new String[] { current.uri });
            }
        }
    }

    /**
     * Request code 50 comes back from the write-settings screen. If access is now granted and a
     * request is pending, the storage step follows; otherwise the pending values are cleared.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingPermissionCode != -1) {
                        requestStoragePermission(pendingPermissionRequest, pendingPermissionCode);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionCode = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A device counts as a phone unless TelephonyManager reports PHONE_TYPE_NONE; with no manager
     * at all it still counts as one.
     */
    private boolean hasPhone() {
        boolean ret = true;
        TelephonyManager telman = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telman != null) {
            int phoneType = telman.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                ret = false;
            }
        }
        return ret;
    }

    /**
     * Checks run in order: mounted external storage, a playlist, a valid item, not a live stream,
     * and a phone for ringtones. Only then does SetRingtoneService get the item, folder and type;
     * it answers with RINGTONE_SET or ERROR broadcasts.
     */
    private void setAsSound(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else if (item.type.isLiveStream()) {
                    String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                } else if (! hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.car.insurance.music.queen.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.car.insurance.music.queen.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.car.insurance.music.queen.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Names the sound type for the toasts; only the ringtone, notification and alarm constants are
     * accepted, and any other value throws.
     */
    private String getRingtoneTypeName(int type) {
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

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds "title (artist, album, year)" with only the parts present, then appends the uri when
     * the item is shareable. For example, title "T", artist "Ar", year "1999" gives "T (Ar,
     * 1999)". With no title the uri is used alone, and a null item gives an empty name; the result
     * is always wrapped in listening_to.
     */
    private String buildShareText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                nowPlaying = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying += " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlaying += album;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }
                if (item.isShareable()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                nowPlaying = item.uri;
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * If the refresh menu item is not created yet, the request is stored in refreshPending and
     * onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Clears refreshPending even without a menu item, so a later menu creation does not start a
     * stale animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    /**
     * Looks up the seek bar again on each call, since onStop clears it. When the service does not
     * hold this list the bar is disabled and reset to no-track. Otherwise the max, position, total
     * time and title come from the service, and progressUpdater is scheduled while playing.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || ! isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisibility(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopTimeBlink();

                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title is taken only when none has been set or the label still
                    // shows the placeholder, so a title set by a broadcast is not overwritten.
                    if (titleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        String nowPlaying = audioService.getNowPlayingText();
                        setTrackTitle(nowPlaying);
                    }

                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int total = audioService.getDuration();
                    if (total != -1) {
                        setTotalTime(TimeFormatter.format(total));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on each call. User drags seek the service only while it
                // holds this list, but the time label follows the thumb in any case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                setPlayPauseVisibility(audioService.isPlaying());
            }
        }
    }

    /**
     * Asks the manager to load the saved JSON copy; maxAge limits how old that copy may be. The
     * manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.car.insurance.music.queen.Audio488933.PlaylistManager.action.LOAD",
                null, this, Audio488933_PlaylistManager.class);
        intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.FILENAME", "Audio488933_playlist.json");
        intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The playlist goes through the manager's static holder before the SAVE request, so the
     * manager writes this instance.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.car.insurance.music.queen.Audio488933.PlaylistManager.action.SAVE",
                null, this, Audio488933_PlaylistManager.class);
        intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.FILENAME", "Audio488933_playlist.json");
        Audio488933_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    // Carries the service's current track and player state over to a freshly loaded playlist.
    private void mergePlaylist(Playlist newPlaylist) {
        // When the service's list is not equal to the current one, the new list must be the same
        // as the service's list, or the service is left untouched. The index comes from the
        // service's list, checked against its current item; if it does not match, the item is
        // looked up in the new list, then by uri. For example, a current item found at 5 in the
        // new list sets index 5.
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                if (! svcPlaylist.isEqualTo(playlist)) {
                    if (! svcPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = svcPlaylist.getCurrentIndex();
                    if (index == -1 || ! AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Player state is copied whenever the service had a list, and the service then
                // takes the new list even when it had none.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * The pause button shows only when playing is passed in and the service holds this list; in
     * every other case the play button shows.
     */
    private void setPlayPauseVisibility(boolean playing) {
        boolean currentPlaying = false;
        if (playing && isCurrentPlaylistPlaying()) {
            currentPlaying = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (currentPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (currentPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shuffle on keeps the current drawable and uses the accent color; sequential and any other
     * mode restore the shuffle drawable in the inactive color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; ONE_TRACK and ALL_TRACKS end up in the accent
     * color, while OFF and other modes use the inactive color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    final int primaryColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatIcon.setColorFilter(primaryColor);
                    repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast is reused, so quick repeated taps replace its text instead of queuing several
     * toasts.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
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
     * The view is looked up once and cached; it is never reset, so later calls reuse the same
     * view.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText mirrors the label, is saved in instance state and is compared with the no-track
     * string elsewhere, so every title change goes through here. titleView is cleared in playTrack
     * and onStop to force a fresh lookup.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Stopping the blinker can leave the label hidden at the last toggle, so it is made visible
     * again.
     */
    private void stopTimeBlink() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
}
