/*
 * Shows one audio playlist in a RecyclerView and drives a separate playback service with start
 * intents, while broadcasts from that service keep the seek bar, times, title and play/pause
 * buttons current. onCreate either builds the playlist straight from resource arrays or asks the
 * playlist manager service to load or expand it, and the result comes back through
 * PlaylistManagerReceiver. onStart binds the playback and cache services and registers the
 * broadcast receivers, and onStop saves, unbinds and unregisters them in turn. The playlist field
 * is shared by the adapter, the service and the receivers, so each place that replaces it also
 * re-points the adapter and the service. Context-menu actions can fetch metadata for a track-info
 * dialog, or set a track as a system sound after a two-step permission flow.
 */
package com.car.insurance.music.queen;

import android.Manifest;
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
 * The activity is its own click listener for the transport buttons, its own item-click listener
 * and its own context-menu listener for the playlist rows, so refreshAdapter passes this for all
 * three adapter callbacks.
 */
public class Audio488956 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean firstRun = true;

    private static final String ACTIVITY_TYPE = "Audio";

    /**
     * Name of the shared-preferences file that holds the repeat and shuffle modes across launches;
     * the list scroll position goes to the activity's own getPreferences file instead.
     */
    private static final String PREFS_APP_NAME = "com.car.insurance.music.queen.AudioActivity";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * These three codes are used as permission request codes and as pendingRequestType values, so
     * onRequestPermissionsResult can map a result back to the sound type; the value 50 is only
     * used for the system write-settings screen.
     */
    private static final int REQUEST_CODE_SET_RINGTONE = 1;
    private static final int REQUEST_CODE_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CODE_SET_ALARM_SOUND = 3;
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Ids passed to showDialog; onCreateDialog builds and onPrepareDialog fills the dialog for
     * each id, and the progress dialog starts the metadata fetch that later opens the info dialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static AndromoActivity.ParentChecker reachabilityHelper = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return reachabilityHelper.isReachable(this, "material");
    }
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Background color taken from the toolbar palette and applied to the music controls pane; it
     * is only set when a real swatch (not -1) arrives.
     */
    private int toolbarSwatchColor;
    private String statusText;

    /**
     * Reference to the bound playback service; onServiceDisconnected and onStop leave it in place,
     * and only onDestroy sets it to null, so checks against null do not by themselves show that
     * the service is bound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * True between a successful cache-service connection and its disconnect or onStop; it keeps
     * onStart from binding the cache service a second time.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    private ActiveRequest cacheObserver;
    private CacheUpdateTask cacheTask;

    /**
     * Feature switches for the row context menu; with the first three false, populateContextMenu
     * adds no ringtone, notification or alarm entries, and only track info and share are offered.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    private View trackInfoView;

    /**
     * True while the track-info dialog is open; it survives recreation through the saved state and
     * makes onPrepareDialog refill the dialog, and onCreate then loads the saved playlist with a
     * maximum age of 0.
     */
    boolean showingTrackInfo;

    /**
     * Item whose metadata is being fetched; a non-null value in the saved state tells onCreate
     * that a fetch was running, which it treats as a configuration change.
     */
    AudioItem pendingTrackItem;
    MetadataTask trackInfoTask;
    /**
     * Uri compared against a live stream's uri in isNotLastBadUrl; when they are equal
     * onPrepareDialog skips the stream-info request and shows empty info.
     */
    volatile String lastBadHtml;

    /**
     * Whether the track arrays need the playlist manager to expand them; it decides whether onStop
     * saves and onRestart reloads the playlist.
     */
    private boolean playlistIsExpandable;
    /**
     * When true, the first service connection or adapter refresh with both a playlist and a
     * service starts track 0; it is then cleared.
     */
    private boolean startPlaybackPending;

    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was asked for before the refresh menu item existed, so
     * onCreateOptionsMenu can start it once the item is created.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set when the playlist is expandable and
     * restored from saved state.
     */
    private boolean needRefreshAction;

    private Playlist playlist;

    private PlayerType playerType = PlayerType.STREAM;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private Toast toast;

    private int accentColor = -536870913, inactiveColor = -536870913;

    /**
     * serviceBound is true only while connected; serviceBinding marks a bind in flight so onStart
     * does not call bindService again before onServiceConnected runs; onStop clears both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private boolean blinkVisible = false;
    private final Handler handler = new Handler();

    private int lastRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, read only on a fresh start; -1
     * means nothing to play, and it is reset to -1 once used.
     */
    private int autoPlayTrackIndex = -1;

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to the shared ServiceBinder type and the service is read from its
            // serviceRef, which can yield null, so each later step checks audioService again.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // A service that is paused on this playlist resumes the blinking time display; the
            // receiver would otherwise only start it on a later Paused broadcast.
            if ((audioService != null) && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // When the service already holds the same playlist, the activity adopts the
                    // service's instance so both sides share one object with the service's current
                    // index and state, and the adapter is switched to it.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Every hand-off of a playlist to the service in this class resets
                        // errorCount to 0 and turns auto-play off; keep that pairing when adding
                        // another hand-off.
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A service with no playlist or an empty one receives this activity's playlist
                    // instead.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                }
                // An index from the launch intent takes priority over a plain pending start; for
                // example autoPlayTrackIndex 3 plays track 3 and clears both requests, while -1
                // with startPlaybackPending plays track 0.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }
            // Icons are refreshed from the saved modes after the possible playlist swap, because
            // getPlaylistMode and getRepeatMode fall back to the playlist field.
            updateShuffleIcon(getPlaylistMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared here; the service reference stays until onDestroy.
            serviceBound = false;
        }
    };

    private static final String AUDIO_CACHE_NAME = "audio_cache.dat";
    private static final String CACHE_NAME = "Audio488956_cache.dat";

    /**
     * The cache file names are set as soon as the cache service connects: CACHE_NAME for this
     * screen and AUDIO_CACHE_NAME through setCurrentFile.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // The cache file names must be set before the task below runs, since doInBackground
            // queries the cache service for each playlist item.
            audioCacheService.setCurrentFile(AUDIO_CACHE_NAME);
            audioCacheService.loadAndMergeFile(CACHE_NAME);
            // A new task is created on each connection because an AsyncTask runs only once; onStop
            // cancels it and drops the reference.
            cacheTask = new CacheUpdateTask();
            cacheTask.activity = Audio488956.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheObserver = null;
        }
    };

    // Toggles the current time view while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips visibility; blinkVisible starts false, so the first tick hides the
            // time, the next shows it, and so on, until resetBlink stops the timer and leaves the
            // view visible.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Schedules itself again every 1000 ms only while the service reports playing, so a pause or
     * stop ends the loop; updatePlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has no position, and the time text then
                    // shows "0:00" instead of a formatted value.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio488956.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * newColor -1 means use the toolbar theme's primary color, or keep the current accentColor if
     * that theme cannot be resolved; any other value is used directly as the accent.
     */
    private void applyThemeColor(int newColor) {
        if (newColor == -1) {
            int themeId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeOverlay(this, themeId));
            }
        } else {
            accentColor = newColor;
        }
        // inactiveColor starts equal to the accent and is replaced by a swatch derived from it
        // only when the toolbar theme resolves, so without a theme both modes draw in the same
        // color.
        inactiveColor = accentColor;
        int themeId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSwatchColor(ThemeUtils.getThemeOverlay(this, themeId), accentColor);
        }

        // Transport buttons, title and time texts use the accent color; the shuffle and repeat
        // indicators start in the inactive color until updateShuffleIcon and updateRepeatIcon tint
        // them by mode.
        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null) v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        v = (ImageView) findViewById(R.id.pause);
        if (v != null) v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) tv.setTextColor(accentColor);
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) tv.setTextColor(accentColor);

        v = (ImageView) findViewById(R.id.prev);
        if (v != null) v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        v = (ImageView) findViewById(R.id.next);
        if (v != null) v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        v = (ImageView) findViewById(R.id.indicator_shuffle);
        if (v != null) v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) tv.setTextColor(accentColor);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int newColor) {
        // A swatchColor of -1 leaves the controls background unchanged, but the button and text
        // colors are still applied.
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            final LinearLayout mediaPane = (LinearLayout) findViewById(R.id.music_controls);
            if (mediaPane != null) {
                mediaPane.setBackgroundColor(toolbarSwatchColor);
            }

        }
        applyThemeColor(newColor);
    }

    private static String getEventName() {
        // Lower-casing the constant gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Selects idx on the local playlist, hands the playlist to the service and asks it to play
     * that index; nothing happens when the adapter has no item at idx or the service is not yet
     * known.
     */
    private void playTrack(int idx) {
        if (playlist != null) {
            // The index is set before the hand-off so the service receives the playlist already
            // pointing at the chosen track.
            playlist.setCurrentIndex(idx);
        }
        AudioItem track = null;
        // The track is looked up through the adapter rather than the playlist, so before
        // refreshAdapter has installed an adapter this method plays nothing.
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            track = (AudioItem) adapter.getItem(idx);
        }
        if (track != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                audioService.setAutoPlay(false);

                // The play action and target class come from the service itself, so the intent
                // reaches whatever service class is bound.
                final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                playIntent.putExtra("com.car.insurance.music.queen.extra.TRACK_INDEX", idx);

                startService(playIntent);

                // Clearing the cached title view makes the next setTrackTitle look the view up
                // again and store the new status text.
                trackTitleView = null;

                // If the connection is not up yet, the same intent is used to bind;
                // onServiceConnected then runs updatePlaybackUi, so the direct update below is
                // skipped.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                    return;
                }

                updatePlaybackUi();
            }
        }
    }

    /**
     * Hands newPlaylist to the service while keeping the service's notion of the current track; if
     * the service is playing some other playlist, it is left alone.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service already holds a playlist equal to the old one, index remapping
                // is skipped, but the state is still copied and the new playlist is handed over
                // below.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service playlist that is not the same playlist as newPlaylist belongs to
                    // another screen, so the method returns without touching the service.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int serviceIdx = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it points at the item the service is
                    // actually playing; otherwise the item is searched in newPlaylist, first as an
                    // item, then by uri, so a reloaded list whose track moved from 2 to 5 gets
                    // index 5.
                    if ((serviceIdx == -1) || !AudioItem.areSame(servicePlaylist.getItem(serviceIdx), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            serviceIdx = newPlaylist.indexOf(item);
                            if (serviceIdx == -1) {
                                serviceIdx = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            serviceIdx = -1;
                        }
                    }

                    // An index of -1 or one out of range is ignored, and newPlaylist keeps its own
                    // current index.
                    if (newPlaylist.isValidIndex(serviceIdx)) {
                        newPlaylist.setCurrentIndex(serviceIdx);
                    }
                }
                // Copying the player state lets the list rows show playing or paused for the
                // current track.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.car.insurance.music.queen.Audio488956.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether to push the new playlist to the service is decided before the playlist
                // field is replaced, because isSameAs must compare the service's list with the old
                // one.
                boolean needToSyncService = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                // The modes are read before the swap and put on the loaded playlist, so a playlist
                // loaded from file cannot override the user's current shuffle and repeat choices.
                final Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode savedShuffleMode = getPlaylistMode();

                final Playlist newPlaylist = Audio488956_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());
                    // The merged playlist is written back through the manager, so the saved file
                    // carries the current modes.
                    savePlaylist();
                    if (needToSyncService) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    updatePlaybackUi();
                    if ((audioService != null) && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinker != null) blinker.start();
                    }

                }
            } else if ("com.car.insurance.music.queen.Audio488956.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, the playlist is rebuilt from the
                // resource arrays by expansion, and the answer comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.car.insurance.music.queen.Audio488956.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean needToSyncService = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                final Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode savedShuffleMode = getPlaylistMode();

                final Playlist newPlaylist = Audio488956_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());
                    if (needToSyncService) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                // The refresh spinner is stopped even if the manager returned no playlist, so a
                // failed expansion does not leave it running.
                stopRefreshing();
            } else if ("com.car.insurance.music.queen.Audio488956.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.car.insurance.music.queen.Audio488956.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.car.insurance.music.queen.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status extra must be a PlaylistStatus constant name, because valueOf
                    // throws IllegalArgumentException for any other string.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshing();
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.car.insurance.music.queen.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.car.insurance.music.queen.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // All playback broadcasts are ignored unless the service is playing this screen's
            // playlist, so another screen's playback does not drive these controls.
            if (!isPlayingThisPlaylist()) return;

            if ("com.car.insurance.music.queen.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString = intent.getStringExtra("com.car.insurance.music.queen.extra.STATE");
                intent.getIntExtra("com.car.insurance.music.queen.extra.PLAYER_TYPE", 0);
                // The state extra must be a PlayerState constant name for valueOf to succeed.
                final AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
                switch (state) {
                    case Stopped:
                        // The seek bar is looked up again because onStop clears the cached
                        // reference.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);

                        resetBlink();
                        // The title is blanked on stop unless it already shows the no-track text.
                        if ((statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                        } else {
                            setTrackTitle("");
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Playing:
                        // Playing runs the full UI update, which sets the seek bar maximum from
                        // the track duration and restarts the one-second progress loop.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);

                        resetBlink();
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }
                // Every state change refreshes all rows so the per-track playing or paused markers
                // follow the service.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.car.insurance.music.queen.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.car.insurance.music.queen.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.car.insurance.music.queen.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.car.insurance.music.queen.extra.NOW_PLAYING_TEXT");
                // Empty text falls back to the no-track string; non-empty text arriving while the
                // service is stopped is blanked unless the title already shows no-track.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlayerState.Stopped) {
                            if ((statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                            } else {
                                text = "";
                            }
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.car.insurance.music.queen.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.car.insurance.music.queen.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.car.insurance.music.queen.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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
     * Reconciles cache records with the playlist off the main thread and returns Boolean.TRUE when
     * any record changed, so onPostExecute can redraw the list; the activity field must be set
     * before execute.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio488956 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean needUpdate = (Boolean) result;

            // A cancelled task drops its result, since onStop may already have released the
            // services and views.
            if (isCancelled()) {
                return;
            }

            if (needUpdate) {
                if (activity.recyclerView != null) {
                    final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean needUpdate = false;

            if (activity.playlist != null) {
                if (activity.audioCacheService != null) {
                    // checkOnForceKeep gates keeping a file: it counts only when enabled and the
                    // cached file named in the record exists on disk.
                    final boolean checkOnForceKeep = CacheSettings.isEnabled();
                    final boolean downloadAll = CacheSettings.isAutoDownloadEnabled();

                    if (activity.audioService != null) {
                        // Without this playlist playing, currentTrack is the empty item, so
                        // isCurrentTrack is expected to be false for every row and no row is
                        // marked as playing.
                        final boolean isPlayingThisPlaylist = (activity.playlist.isSameAs(activity.audioService.getPlaylist()));
                        final AudioItem currentTrack = (isPlayingThisPlaylist? activity.audioService.getCurrentItem() : AudioItem.empty());
                        final int count = activity.playlist.size();
                        for (int i = 0; (i < count) && !isCancelled(); i++) {
                            AudioItem item = activity.playlist.getItem(i);
                            if (item != null) {
                                final String itemUrl = item.uri;
                                final boolean isCurrentTrack = item.matches(currentTrack);
                                if (activity.audioCacheService.hasItem(itemUrl)) {
                                    CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);
                                    // A pinned record whose file may not be kept is unpinned.
                                    if (cacheItem.pinned) {
                                        boolean keep = checkOnForceKeep && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                        if (!keep) {
                                            activity.audioCacheService.setPinned(itemUrl, false);
                                            needUpdate = true;
                                        }
                                    } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean keep = checkOnForceKeep && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                        if (keep) {
                                            activity.audioCacheService.setPinned(itemUrl, true);
                                        } else {
                                            activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
                                        }
                                        needUpdate = true;
                                    }
                                    final CacheItem.CacheState state = cacheItem.state;
                                    // With auto-download on, queued items start downloading, but
                                    // only downloadable ones that are not live streams.
                                    if (downloadAll && (state == CacheItem.CacheState.QUEUED)) {
                                        if (item.isDownloadable()) {
                                            if (!item.type.isLiveStream()) {
                                                activity.audioCacheService.downloadFile(item.uri);
                                            }
                                        }
                                    } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                        if (!isPlayingThisPlaylist || !isCurrentTrack) {
                                            activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                            needUpdate = true;
                                        }
                                    }
                                }
                                // The current track is marked STREAMING or PLAYING while playing
                                // and PAUSED while paused; this runs even when the cache has no
                                // record for it yet.
                                if (isPlayingThisPlaylist && isCurrentTrack) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.STREAMING);
                                        } else {
                                            activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.PLAYING);
                                        }
                                        needUpdate = true;
                                    } else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.PAUSED);
                                        needUpdate = true;
                                    }
                                }
                            }
                        }
                    } else {
                        // With no playback service known, only the pin and download reconciliation
                        // runs; the continue statements skip rows that did not change, so
                        // needUpdate is set only for real changes.
                        final int count = activity.playlist.size();
                        for (int i = 0; (i < count) && !isCancelled(); i++) {
                            AudioItem item = activity.playlist.getItem(i);
                            if (item != null) {
                                final String itemUrl = item.uri;
                                if (activity.audioCacheService.hasItem(itemUrl)) {
                                    CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);
                                    if (cacheItem.pinned) {
                                        boolean keep = checkOnForceKeep && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                        if (!keep) {
                                            activity.audioCacheService.setPinned(itemUrl, false);
                                        } else {
                                            continue;
                                        }
                                    } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean keep = checkOnForceKeep && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                        if (keep) {
                                            activity.audioCacheService.setPinned(itemUrl, true);
                                        } else {
                                            activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
                                        }
                                    } else {
                                        continue;
                                    }
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(needUpdate);
        }
    }

    /**
     * A missing telephony service is treated as having telephony, so only a device that reports
     * PHONE_TYPE_NONE is refused a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm == null) {
            return true;
        }
        final int phoneType = tm.getPhoneType();
        if (phoneType != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    /**
     * Checks run in order: external storage mounted, playlist present, index valid, not a live
     * stream, telephony for ringtones; each failure shows its own toast and nothing is started.
     */
    private void setTrackAsSound(final int index, final int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index)? playlist.getItem(index) : null;
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // Ringtones are only set on devices with telephony
                        if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                        // The ringtone service receives the item, the playlist folder and the
                        // sound type, and reports back with the RINGTONE_SET or ERROR broadcast.
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.car.insurance.music.queen.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.car.insurance.music.queen.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.car.insurance.music.queen.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used by this class are accepted; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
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

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean isPlayingThisPlaylist() {
        // True only when the service is known, a playlist exists and the service's playlist is the
        // same playlist by isSameAs.
        return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
    }

    private SharedPreferences getAppPrefs() {
        return getSharedPreferences(PREFS_APP_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the local playlist and the icon, then stores its name with
     * commit so getSavedRepeatMode returns it on the next read.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PREF_REPEAT_MODE, repeatMode.name());
                ed.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * The local playlist is reshuffled on every switch to SHUFFLE; the service's playlist is
     * reshuffled only when it is not the same playlist, so a shared list is not shuffled twice.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist playingPlaylist = audioService != null? audioService.getPlaylist() : null;
        if (playingPlaylist != null) {
            playingPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffleDiffers = (playlist != null)? !playingPlaylist.isSameAs(playlist) : true;
                if (shuffleDiffers) {
                    playingPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);

        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PREF_PLAYLIST_MODE, mode.name());
                ed.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * The saved preference wins; getSavedRepeatMode returns OFF as its default whenever
     * preferences exist, so the playlist and service fallbacks are only reached when preferences
     * are null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: saved preference, then playlist, then service, then SEQUENTIAL;
     * the saved lookup defaults to SEQUENTIAL whenever preferences exist.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = getSavedPlaylistMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    private Playlist.ShuffleMode getSavedPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * Scrolls to the index stored under "listIndex" by saveListPosition, or to 0 if none was
     * stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // When no row is fully visible the layout manager returns -1, which is stored as 0 so
            // restoring scrolls to the top.
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Publishes an empty playlist with this screen's folder, modes and id through the manager's
     * static setter, then asks the manager to fill it from the resource arrays and save it to the
     * JSON file; the result arrives as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.car.insurance.music.queen.Audio488956.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio488956_PlaylistManager.class);

        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio488956/playlist_18";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        final Playlist inputPlaylist = builder.build();
        Audio488956_PlaylistManager.setCurrentPlaylist(inputPlaylist);

        intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.FILES_RES_ID", R.array.Audio488956_track_files);
        intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio488956_track_titles);
        intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio488956_track_descriptions);
        intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio488956_track_types);
        intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.FILENAME", "Audio488956_playlist.json");
        intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The refresh spinner runs until stopRefreshing is called on PLAYLIST_EXPANDED, on
        // ERROR_EXPANDING or in onStop.
        startRefreshing();
    }

    /**
     * Creates the adapter on first use or points the existing one at the current playlist,
     * restores the scroll position, then consumes any pending playback request once both a
     * playlist and a service are present.
     */
    private void refreshAdapter() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    this.playlist,
                    R.layout.audio_list_row_audio488956));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        restoreListPosition();

        if ((playlist != null) && (audioService != null)){
            if (autoPlayTrackIndex >= 0) {
                boolean matches = playlist.isSameAs(audioService.getPlaylist());
                // Playback starts only if the service reports isStopped, or is paused on a
                // different playlist. A paused session of this playlist stays paused. The index
                // request is cleared either way.
                if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (startPlaybackPending) {
                boolean matches = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
                    playTrack(0);
                }
            } else {
                // With no playback request there is nothing to clear, so the method ends here.
                return;
            }
            startPlaybackPending = false;
        }
    }

    /**
     * Inflates the controls, wires the buttons and list, restores saved state, then obtains a
     * playlist either directly or through the playlist manager; theme colors are applied last so
     * the inflated controls exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio488956_activity_title);

        // The controls come from a ViewStub; NO_ID as the inflated id lets the inflated root keep
        // the id from its own layout, and a failed inflate hides the stub.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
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

        // The recycler is required: this and later calls use it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // defaultTheme holds the app-name resource id that the share actions use when a track
        // gives no text.
        if (defaultTheme == -1) {
            defaultTheme = AppInfo.getAppNameResId(this);
        }

        boolean configChanged = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a metadata fetch was interrupted, so the playlist load
            // below uses a maximum age of 0 instead of one day.
            configChanged = pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The restored status text is shown right away so the title does not flash empty
            // before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so rotating the screen does not start
        // the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.startPlaybackPending = false;

        // If the manager is idle: an expandable playlist is loaded from the saved file and
        // reported by broadcast, while a fixed one is built here from the resource arrays and
        // shown at once.
        if (!Audio488956_PlaylistManager.isLoadingOrExpanding(this)) {
            final boolean hasExpandablePlaylist = Playlist.isExpandable(this, R.array.Audio488956_track_types, R.array.Audio488956_track_files);
            playlistIsExpandable = hasExpandablePlaylist;
            if (hasExpandablePlaylist) {
                needRefreshAction = true;
                // saved playlist may be up to one day old
                loadPlaylist(showingTrackInfo || configChanged? 0L : 86400000L);
            } else {
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio488956/playlist_18";
                final Playlist.PlaylistBuilder trackBuilder = builder.withResources(this, R.array.Audio488956_track_files, R.array.Audio488956_track_titles, R.array.Audio488956_track_descriptions, R.array.Audio488956_track_types);
                trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackBuilder.shuffleMode = getPlaylistMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.playlistId = getClass().getName();
                playlist = trackBuilder.build();
                refreshAdapter();
            }
        } else {
            // If the manager is busy, its broadcast will deliver the playlist; the expandable
            // flags are recomputed only on a fresh start, since otherwise they were restored
            // above.
            if (savedInstanceState == null) {
                final boolean hasExpandablePlaylist = Playlist.isExpandable(this, R.array.Audio488956_track_types, R.array.Audio488956_track_files);
                playlistIsExpandable = hasExpandablePlaylist;
                needRefreshAction = hasExpandablePlaylist;
            }

            if (Audio488956_PlaylistManager.isSavingOrExpanding(this)) {
                startRefreshing();
            }
        }

        // Volume keys then control the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display d = wm.getDefaultDisplay();
        if (d != null) {
            lastRotation = d.getRotation();
        }

        applyThemeColor(-1);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding is set before bindService so a second onStart before the connection
        // arrives does not bind twice.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START action with player type 0 brings up the playback service; its playlist is
            // only handed over in onServiceConnected.
            final Intent startIntent = new Intent("com.car.insurance.music.queen.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.car.insurance.music.queen.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop unregisters it and
        // nulls the field, so registrations stay paired across start and stop.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.car.insurance.music.queen.broadcast.STATE_CHANGED");
            filter.addAction("com.car.insurance.music.queen.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.car.insurance.music.queen.broadcast.POSITION_CHANGED");
            filter.addAction("com.car.insurance.music.queen.broadcast.TRACK_CHANGED");
            filter.addAction("com.car.insurance.music.queen.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.car.insurance.music.queen.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.car.insurance.music.queen.SetRingtoneService.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.car.insurance.music.queen.Audio488956.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.car.insurance.music.queen.Audio488956.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.car.insurance.music.queen.Audio488956.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.car.insurance.music.queen.Audio488956.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.car.insurance.music.queen.Audio488956.PlaylistManager.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs with whatever service reference is held; if none is known, the controls show the
        // idle no-track state until the connection arrives.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On returning to the screen, an expandable playlist is refreshed according to the
        // manager's last status: EXPANDED expands again, SAVED reloads a saved file up to one day
        // old.
        if (playlistIsExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio488956_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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
        // The scroll position is saved on every pause so restoreListPosition can return to it
        // after the adapter is refreshed.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved on stop unless an expansion is still running, which saves its own
        // result.
        if (playlistIsExpandable) {
            if (!Audio488956_PlaylistManager.isExpanding(this)) {
                savePlaylist();
            }
        }

        // The cache task is cancelled before the services are unbound because its background loop
        // reads them.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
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

        // The cached views are cleared so the next lookup finds the current views, and the spinner
        // is stopped so it is not left running.
        trackTitleView = null;
        seekBar = null;
        stopRefreshing();
    }

    @Override
    public void onDestroy() {
        // The metadata task is cancelled so its callback does not open a dialog on a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The saved keys match the ones onCreate reads; note the key "LastBad7Html" is used in
        // both places and must stay identical.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is captured only while it is open, so onPrepareDialog can
        // scroll back after recreation.
        if (showingTrackInfo && (trackInfoView != null)) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing on, the share item is forced into the toolbar with its icon; otherwise it
        // is removed from the menu.
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists, and a spinner requested before
        // the menu existed is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // Any mode other than SEQUENTIAL checks the shuffle-on item.
                int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                // The default label shares the OFF branch, so an unknown repeat mode checks the
                // off item.
                switch (repeatMode) {
                    default:
                    case OFF:           itemId = R.id.repeat_mode_off; break;
                    case ONE_TRACK:     itemId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS:    itemId = R.id.repeat_mode_all; break;
                }
                MenuItem item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // The shuffle items leave handled false, so after the mode change the selection is
            // also passed to the superclass.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat items only change the mode when a playlist exists; otherwise the
                // selection falls through to the superclass.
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
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.share: {
                    String text = "";
                    String title = "";
                    // Share text prefers the service's now-playing text plus the item's uri when
                    // shareable, e.g. the listening_to text for the title, then a space, then the
                    // uri; without a service track it describes the playlist's current item.
                    if (audioService != null && audioService.hasTrack()) {
                        title = audioService.getNowPlayingText();
                        if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, title);
                        }
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.isShareable()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += currentItem.uri;
                        }
                    } else if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            text = getTrackDescription(currentItem);
                        }
                    }
                    // Empty text falls back to the listening_to message with the app name.
                    if (text.length() == 0) {
                        text = getString(R.string.listening_to, AppInfo.getAppName(this, defaultTheme));
                    }

                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.setType("text/plain");
                    i.putExtra(Intent.EXTRA_TEXT, text);
                    startActivity(i);

                    handled = true;
                }
                break;
            case R.id.refresh:
                // The scroll position is saved first so the list returns to the same row after the
                // expanded playlist replaces the adapter's data.
                saveListPosition();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public final void onItemClick(final int index) {
        // Negative indices from the adapter, such as a row no longer in the list, are ignored.
        if (index < 0) return;

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        // Rows get entries only for a valid position; the group id of each entry encodes the
        // action and the item id carries the row position, which onContextItemSelected reads back.
        if (playlist == null) return;
        if (!playlist.isValidIndex(position)) return;
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set in populateContextMenu; -1 is not a row and is
        // passed to the superclass.
        final int index = item.getItemId();
        if (index == -1) return super.onContextItemSelected(item);
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneEnabled) {
                    // Write-settings access is checked first; only after it is granted does the
                    // storage permission step run, and then the sound is set.
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_CODE_SET_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_SET_RINGTONE, index);
                    }
                }
                break;
            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_CODE_SET_NOTIFICATION_SOUND, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_SET_NOTIFICATION_SOUND, index);
                    }
                }
                break;
            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_CODE_SET_ALARM_SOUND, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_SET_ALARM_SOUND, index);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent i = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String text = getTrackDescription(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, defaultTheme));
                            }
                            i = new Intent(Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (i != null) {
                        startActivity(i);
                    }
                }
                break;
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Storing the item before showDialog is required: onPrepareDialog reads
                        // pendingTrackItem to start the matching metadata fetch.
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                }
                break;
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable()) {
                            if (!audioItem.type.isLiveStream()) {
                                // Two request codes from RequestCodes.next keep the playlist-load
                                // PendingIntent and the play PendingIntent distinct, so one does
                                // not replace the other.
                                final int requestCode = RequestCodes.next();
                                final Playlist itemPlaylist = playlist;
                                final String title = audioItem.title;
                                Intent playInIntent = new Intent("com.car.insurance.music.queen.audio.action.PLAY", null, this, AudioService.class);
                                playInIntent.putExtra("com.car.insurance.music.queen.extra.TRACK_INDEX", index);
                                playInIntent.putExtra("com.car.insurance.music.queen.extra.PLAYER_TYPE", 0);
                                if (itemPlaylist != null) {
                                    playInIntent.putExtra("com.car.insurance.music.queen.extra.PLAYLIST_ID", itemPlaylist.id);
                                }
                                playInIntent.putExtra("com.car.insurance.music.queen.extra.PLAYLIST_MANAGER_PREFIX", Audio488956_PlaylistManager.getActionPrefix());
                                if ((title != null) && !title.isEmpty()) {
                                    playInIntent.putExtra("com.car.insurance.music.queen.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio488956_PlaylistManager.createLoadIntent(this, "Audio488956_playlist.json");
                                playInIntent.putExtra("com.car.insurance.music.queen.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                                PendingIntent pendingAudioIntent = PendingIntent.getService(this, requestCode, playInIntent, 0);
                                if (pendingAudioIntent != null) {
                                    Intent downloadIntent;
                                    // With the cache service bound, the download is started
                                    // directly and given the play intent to fire when it finishes;
                                    // otherwise the same request is sent to the cache service as a
                                    // DOWNLOAD intent with auto-play set.
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(audioItem.uri, false, true, pendingAudioIntent);
                                    } else {
                                        downloadIntent = new Intent("com.car.insurance.music.queen.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.car.insurance.music.queen.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.car.insurance.music.queen.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.car.insurance.music.queen.extra.AUTOPLAY_INTENT", pendingAudioIntent);
                                        startService(downloadIntent);
                                    }

                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
                }
                break;
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable()) {
                            if (!audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.uri);
                                } else {
                                    Intent downloadIntent = new Intent("com.car.insurance.music.queen.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.car.insurance.music.queen.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.car.insurance.music.queen.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                }
                }
                break;
            case 13: {
                if (playlist != null) {
                    if (audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
            }
            case 14: {
                playTrack(index);

                getEventName();
                getActivityTitleForAnalytics();
                }
                break;
            case 15: {
                playTrack(index);

                getEventName();
                getActivityTitleForAnalytics();
                }
                break;
            case 16: {
                // Pause and stop act only if the row is the service's current track on this
                // playlist; each resets errorCount and turns auto-play off before sending the
                // action.
                boolean isCurrentTrack = ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())) && playlist.isCurrent(index));
                if (isCurrentTrack) {
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                    final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                }
                break;
            case 17: {
                boolean isCurrentTrack = ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())) && playlist.isCurrent(index));
                if (isCurrentTrack) {
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                }
                break;
            case 18: {
                if ((audioService != null) && (playlist != null)) {
                    boolean updated = false;
                    // For the current track, playback seeks to 0 and the cached progress is reset;
                    // for any other row only the cached progress is reset, which needs the cache
                    // service.
                    boolean isCurrentTrack = (playlist.isSameAs(audioService.getPlaylist())) && playlist.isCurrent(index);
                    if (isCurrentTrack) {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        updated = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            updated = true;
                        }
                    }

                    if (updated) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                }
                break;
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // With the cache service bound, the cached file is deleted directly;
                        // otherwise a DELETE intent for the item's uri goes to the cache service.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.car.insurance.music.queen.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.car.insurance.music.queen.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Request type and row index are kept in fields across permission dialogs and the system
     * settings screen, because those callbacks carry no row; -1 in both means nothing is pending.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    private void requestStoragePermission(final int requestType, final int index) {
        pendingRequestType = requestType;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestType doubles as the permission request
                                        // code, so the result arrives under the matching
                                        // REQUEST_CODE_SET_ case.
                                        ActivityCompat.requestPermissions(Audio488956.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        } else {
            // With storage permission already granted the sound is set at once and the pending
            // values are cleared.
            switch (requestType) {
                case REQUEST_CODE_SET_RINGTONE:
                    setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_SET_NOTIFICATION_SOUND:
                    setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_SET_ALARM_SOUND:
                    setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The same listener serves both buttons; it tells them apart by the which argument.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(Audio488956.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    private void requestWriteSettingsPermission(final int requestType, final int index) {
        pendingRequestType = requestType;
        pendingTrackIndex = index;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system screen for this package's write-settings
                                // access; onActivityResult re-checks canWriteSettings under
                                // REQUEST_CODE_WRITE_SETTINGS.
                                final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.car.insurance.music.queen"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before Android M write-settings access needs no runtime grant, so this returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Metadata callbacks call this; the dialog work is posted to the main handler, and clearing
     * the task and pending item first marks the fetch as finished.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before the info is stored and the info dialog
                    // shown, and the scroll offset resets to 0 for a new track.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNotLastBadUrl(item.uri);
                }
            });
        }
    }

    private boolean isNotLastBadUrl(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    private void setTrackInfo(AudioItem item, StreamInfo metadata) {
        // The comparison with StreamInfo.empty() is by reference, so only that exact object
        // counts as no metadata.
        if (metadata != null && metadata != StreamInfo.empty()) {
            String separator = System.getProperty("line.separator");
            // With metadata, the title becomes the item title, two line breaks and the song title,
            // e.g. "Radio", blank line, "Song"; a song title of length 0 leaves just the item
            // title.
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // The status text joins online or offline status, current and unique listeners, peak,
            // maximum and bitrate, one per line.
            trackInfoShoutcast = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always blank here, so their rows are hidden by showInfoRow.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The info view is inflated once per dialog creation and kept in trackInfoView,
                // where onPrepareDialog and onSaveInstanceState find its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running fetch and removes the dialog,
                // so a later request builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    // Shows a heading/line/text row of the track info dialog only when it has a value
    private boolean showInfoRow(int headingId, int lineId, int textId, String value) {
        // Returns true only when the value is non-empty and the text view exists; the caller uses
        // this to decide whether to restore the description's scroll.
        View heading = trackInfoView.findViewById(headingId);
        View line = trackInfoView.findViewById(lineId);
        TextView text = (TextView) trackInfoView.findViewById(textId);
        if ((value != null) && (value.length() > 0)) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
                text.setText(value);
                text.setVisibility(View.VISIBLE);
                return true;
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
        return false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // onPrepareDialog runs each time a dialog is shown, so the info dialog is refilled from
        // the trackInfo fields and a restored fetch starts again after recreation.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                showInfoRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                showInfoRow(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                showInfoRow(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                showInfoRow(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
                if (showInfoRow(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription)) {
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after layout; scrolling earlier would be
                        // limited to content that was not measured yet.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                // Live streams query stream info unless their uri equals lastBadHtml, in which
                // case empty info is shown at once through showTrackInfo.
                if (item.type.isLiveStream()) {
                    if (isNotLastBadUrl(item.uri)) {
                        this.pendingTrackItem = item;
                        AudioLoadListener listener = new AudioLoadListener(this, item);
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                this.pendingTrackItem = item;
                Audio488956TrackInfoCallback listener = new Audio488956TrackInfoCallback(this, item);
                // Assets are opened from the playlist folder: folder "Audio488956/playlist_18" and
                // uri "a.mp3" give "Audio488956/playlist_18/a.mp3"; an empty or null folder uses
                // the uri alone.
                if (item.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(listener);
                    trackInfoTask = task;
                    try {
                        String url = item.uri;
                        String folder = playlist != null ? playlist.folder : "Audio488956/playlist_18";
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new ShowTrackInfoTask(this, item));
                        }
                        return;
                    }
                }
                // Items that are neither live streams nor assets have their metadata read from
                // their uri.
                RemoteMetadataTask task = new RemoteMetadataTask(listener);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // With no pending item, the progress dialog is closed with a toast.
            if (handler != null) {
                handler.post(new TrackInfoErrorTask(this));
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // After the settings screen, the storage step is retried if a request is still
            // pending; a refusal clears it.
            case REQUEST_CODE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if ((pendingRequestType != -1) && (pendingTrackIndex != -1)) {
                        requestStoragePermission(pendingRequestType, pendingTrackIndex);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds share text as title, then artist, album and year in parentheses when present, then
     * the uri if shareable; for example "Song", "Band" and year "1999" give "Song (Band, 1999)",
     * wrapped in the listening_to string.
     */
    private String getTrackDescription(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = (artist != null) && (artist.length() > 0);
                final boolean hasAlbum = (album != null) && (album.length() > 0);
                final boolean hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details += ", " + album;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasAlbum) {
                        details += album;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }
                    title = details + ")";
                }
                text = item.isShareable() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                final String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * The manager loads the saved JSON file if it is no older than maxAge milliseconds and answers
     * with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.car.insurance.music.queen.Audio488956.PlaylistManager.action.LOAD", null, this, Audio488956_PlaylistManager.class);
        intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.FILENAME", "Audio488956_playlist.json");
        intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.car.insurance.music.queen.Audio488956.PlaylistManager.action.SAVE", null, this, Audio488956_PlaylistManager.class);
        intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.FILENAME", "Audio488956_playlist.json");
        // The playlist is handed through the manager's static setter before the SAVE intent is
        // sent, so the service saves this instance.
        Audio488956_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service; when the service is
     * not playing this playlist the controls show the idle no-track state.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when the view is not
                    // cached, no status is held or no-track is shown, so an error message set by a
                    // broadcast is kept.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTime(TimeFormatter.format(currentTime));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTime(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTime("0:00");
                    }
                    // The progress loop is started only while playing; progressUpdater keeps
                    // rescheduling itself until playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on each update; only user drags seek, and only while
                // this playlist is playing, though the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // A playing service counts only when it plays this playlist, so another screen's playback
        // shows the play button here.
        playing = (playing && isPlayingThisPlaylist());
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleModeValue) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            // SHUFFLE keeps the current drawable and tints it with the accent; other modes reset
            // the drawable and use the inactive tint.
            switch (shuffleModeValue) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatModeValue) {
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            // OFF and the default show the plain repeat icon in the inactive color; ONE_TRACK
            // switches to the repeat-one icon and ALL_TRACKS to the plain icon, both in the accent
            // color.
            switch (repeatModeValue) {
                case OFF:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));

                    repeatImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            // One Toast is reused so quick taps replace its text instead of queueing several
            // toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * These views are looked up lazily by the setters and cleared in onStop, so the next use finds
     * the views of the current layout.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    private void setTotalTime(String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTrackTitle(String title) {
        // The text is stored even when the view is missing, because statusText is saved with the
        // instance state and checked by the receivers.
        this.statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void resetBlink() {
        if (blinker != null) {
            // The timer is only stopped when the time view is known, leaving the view visible once
            // blinking ends.
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands the current playlist to the service and requests its current index,
                // or index 0 with no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    final int index = (playlist != null)? playlist.getCurrentIndex() : 0;

                    playIntent.putExtra("com.car.insurance.music.queen.extra.TRACK_INDEX", index);

                    playIntent.putExtra("com.car.insurance.music.queen.extra.PLAYER_TYPE", 0);

                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // While this playlist is playing, previous and next go to the service; otherwise
                // only the local current index moves and the rows are redrawn.
                if (isPlayingThisPlaylist()) {
                    final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast
                // naming the new state.
                if ((getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Each tap cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to
                // OFF, with a toast for each.
                switch (mode) {
                    case OFF:           setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));    break;
                    case ONE_TRACK:     setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));      break;
                    case ALL_TRACKS:    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));                   break;
                    default:            break;
                }
            }
        }
    }

    private void startRefreshing() {
        // If the refresh item is not created yet, the request is remembered in
        // startProgressWhenReady and onCreateOptionsMenu starts the spinner later.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshing() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio488956_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_TYPE;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * App-name resource id for share fallbacks, filled in onCreate when still -1.
     */
    int defaultTheme = -1;
    /**
     * Text for the track-info dialog, set by setTrackInfo, saved with the instance state and shown
     * by onPrepareDialog; trackInfoScrollY is the dialog's saved scroll offset.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
}
