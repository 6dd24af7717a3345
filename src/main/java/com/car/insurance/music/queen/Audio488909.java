/*
 * An Android activity that lists one audio playlist in a RecyclerView and controls playback
 * through a bound AudioService, with a second bound AudioCacheService that tracks download and
 * cache state. onCreate either builds the playlist straight from resource arrays or asks the
 * Audio488909_PlaylistManager service to load or expand it; the result comes back as a local
 * broadcast to PlaylistManagerReceiver, which installs the playlist and syncs it with the player
 * service. onStart binds both services and registers three local receivers, and onStop saves,
 * cancels the cache task, unbinds and unregisters them, so broadcasts reach this screen only
 * between those two calls. Player broadcasts drive the seek bar, time texts, title and play/pause
 * buttons, but only while the service is playing this screen's playlist. Row context menus share,
 * show a track info dialog, control or download single tracks, or set a track as a ringtone after
 * write-settings and storage permissions are granted.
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
 * Listens for taps on the transport buttons (onClick) and for row taps and row context menus from
 * PlaylistAdapter; refreshPlaylistView passes this activity to the adapter in those listener
 * roles.
 */
public class Audio488909 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Background colour of the music controls bar, set only when onToolbarSwatchReady receives a
     * swatch other than -1.
     */
    private int swatchColor;
    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo.getAppNameResId, and the share
     * paths use it to name the app when there is no track text to share.
     */
    int accentResId = -1;
    /**
     * Created with the activity, so it posts to the thread that built the activity; openTrackInfo
     * and onPrepareDialog use it to open, fill and remove dialogs later rather than inside the
     * current call.
     */
    private final Handler handler = new Handler();
    private AudioService audioService;
    /**
     * serviceBound turns true in onServiceConnected and false in onStop or on disconnect;
     * serviceBinding stops onStart from calling bindService again while a bind is already pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * When the player service connects, this refreshes the playback UI, hands over or adopts a
     * playlist, consumes any pending autoplay request and then repaints the shuffle and repeat
     * buttons.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries the service in serviceRef; if get() yields null, audioService
            // stays null and every service step below is skipped.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Runs before the playlist handover so the seek bar, times and title reflect whatever
            // the service is already doing.
            refreshPlaybackUi();
            isSeekLoggingEnabled();
            if (audioService != null) {
                // Reconnecting while this playlist is paused restarts the blinking current-time
                // text that the Paused broadcast would otherwise have started.
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            // playlist can still be null here when an expandable playlist is being loaded;
            // PlaylistManagerReceiver then does the handover once the manager reports back.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A service with no playlist or an empty one simply receives this activity's
                    // playlist.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(isCacheEnabled());
                    } else {
                        // When the service already holds a list with the same contents, the
                        // activity adopts the service's instance so both share one current index
                        // and player state, and the adapter is pointed at that same instance.
                        boolean equalContents = playlist.isSameAs(servicePlaylist);
                        if (equalContents) {
                            playlist = servicePlaylist;
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(isCacheEnabled());
                            isCacheEnabled();
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    isCacheEnabled();
                    // autoPlayIndex comes from the "AutoPlayTrack" intent extra; it is reset to -1
                    // after use so refreshPlaylistView does not start the same track a second
                    // time.
                    if (autoPlayIndex >= 0) {
                        playTrack(autoPlayIndex);
                        autoPlayIndex = -1;
                        playOnConnect = false;
                    } else {
                        if (playOnConnect) {
                            playTrack(0);
                            playOnConnect = false;
                        }
                    }
                }
            }
            // Both buttons are repainted from getShuffleMode and getRepeatMode, which read the
            // saved preferences first, so they match what the user last chose.
            updateShuffleButton(getShuffleMode());
            updateRepeatButton(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is cleared here; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * When the cache service connects, this points it at its cache file, merges this activity's
     * own cache file into it, then starts a PlaylistCacheTask to reconcile each track's cache
     * state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // cacheService must be assigned before the task starts, because
            // PlaylistCacheTask.doInBackground reads activity.cacheService and skips all work when
            // it is null.
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMergeFile("Audio488909_cache.dat");
            // A fresh task is made on every connection, since an AsyncTask can execute only once;
            // onStop cancels it and drops the reference.
            cacheTask = new PlaylistCacheTask();
            cacheTask.activity = Audio488909.this;
            cacheTask.execute();
            isCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            loader = null;
            isCacheEnabled();
        }
    };

    /**
     * Created and registered in onStart and unregistered and nulled in onStop, so a null value
     * means no registration is active.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Receives STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED and ERROR
     * from the player service and mirrors them in the controls bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is dropped unless the service's playlist is the same as this
            // screen's, so playback of another list never moves this screen's seek bar or title.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.car.insurance.music.queen.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.car.insurance.music.queen.extra.STATE");
                intent.getIntExtra("com.car.insurance.music.queen.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the exact name of a PlayerState constant; Enum.valueOf
                // throws on a null or unknown string.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the pause button, stops any blinking and resets progress to
                    // 0 and the text to "0:00" while the new track loads.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop nulls seekBar, so a Stopped broadcast after a restart looks the
                        // view up again before resetting it.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        showTimeBlink();
                        // The title is blanked on stop unless it already shows the no_track text,
                        // which is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // refreshPlaybackUi re-reads duration and position from the service and,
                        // while playing, schedules progressUpdater for the running time.
                        isPlaybackLoggingEnabled();
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        showTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused leaves the last position on screen and starts blinkTimer, which
                        // toggles the current time text on and off.
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change repaints all rows, so the adapter can mark the current
                // track's state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                if ("com.car.insurance.music.queen.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position extra defaults to 0 when absent, which resets the bar and
                        // shows the 0 position text.
                        int newPosition = intent.getIntExtra("com.car.insurance.music.queen.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(newPosition);
                        setCurrentTimeText(formatTime(newPosition));
                    } else {
                        isSeekLoggingEnabled();
                    }
                } else {
                    if ("com.car.insurance.music.queen.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        isNowPlayingLoggingEnabled();
                        String newTitle = intent.getStringExtra("com.car.insurance.music.queen.extra.NOW_PLAYING_TEXT");
                        // An empty or missing text shows no_track; a non-empty text is replaced by
                        // "" when the service is stopped and the title is not already no_track,
                        // matching the Stopped case above.
                        if (newTitle == null || newTitle.length() == 0) {
                            newTitle = getString(R.string.no_track);
                        } else {
                            if (audioService != null) {
                                if (audioService.getState() == AudioService.PlayerState.Stopped) {
                                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                        newTitle = "";
                                    }
                                }
                            }
                        }
                        setTrackTitle(newTitle);
                    } else {
                        // TRACK_CHANGED takes no branch here; an ERROR broadcast with a message
                        // puts that message in the title line.
                        if (!"com.car.insurance.music.queen.broadcast.TRACK_CHANGED".equals(action)) {
                            if ("com.car.insurance.music.queen.broadcast.ERROR".equals(action)) {
                                String errorMessage = intent.getStringExtra("com.car.insurance.music.queen.extra.ERROR_MESSAGE");
                                if (errorMessage != null) {
                                    setTrackTitle(errorMessage);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private static boolean defaultEnabled = true;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio488909_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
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
    protected boolean isDetailActivity() {
        return false;
    }

    private LocalBroadcastManager broadcastManager;
    /**
     * The playlist shown and played by this screen; null until built in onCreate or delivered by
     * PlaylistManagerReceiver, and it may be swapped for the service's own instance in
     * onServiceConnected.
     */
    private Playlist playlist;
    /**
     * Set from Playlist.isExpandable over the track types and files arrays; when true the playlist
     * goes through the manager's load, expand and save steps and the refresh menu item is kept.
     */
    private boolean playlistExpandable;
    /**
     * Records that the refresh spinner was requested before the menu existed; onCreateOptionsMenu
     * starts the spin once refreshItem is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; saved in the instance state so
     * it survives recreation.
     */
    private boolean needRefreshAction;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * LIST_INDEX, PLAYER_STATE and CURRENT_TRACK go to the activity's own getPreferences file,
     * while REPEAT_MODE and PLAYLIST_MODE go to the shared file named PREF_NAME that getPrefs
     * opens.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String PREF_NAME = "com.car.insurance.music.queen.AudioActivity";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * The file name the playlist manager reads and writes for this activity's expanded playlist,
     * passed with every load, expand and save request.
     */
    private static final String PLAYLIST_FILENAME = "Audio488909_playlist.json";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String PLAYER_STATE = "playerState";
    private MenuItem refreshItem;
    /**
     * Set true when a non-configuration instance is retained and cleared again in onPause.
     */
    private boolean retainingConfig;

    private ActiveRequest loader;

    /**
     * True while the track info dialog is open; it and the trackInfo fields below are saved in
     * onSaveInstanceState so the dialog can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    private boolean playOnConnect;
    private boolean colonVisible = false;
    /**
     * Feature switches for the row context menu: populateContextMenu adds an entry only when its
     * switch is true, and the ringtone entry also needs a phone radio.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean ringtoneEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share item instead of showing it as an action.
     */
    private boolean shareMenuVisible = true;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    private View trackInfoView;
    /**
     * The row whose track info is being fetched; saved as a Parcelable so a fetch in progress is
     * restarted after recreation, and cleared when the dialog opens or the fetch is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task for the info dialog; cancelled in onDestroy and when the progress
     * dialog is cancelled.
     */
    MetadataTask infoTask;
    private String statusText;
    /**
     * isNewTrackUrl compares a live stream's uri with this value; a match skips the StreamInfoTask
     * and opens the dialog with empty stream info.
     */
    volatile String lastFailedUrl;
    private PlaylistCacheTask cacheTask;
    /**
     * Replaced in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tints applied by applyColors; primaryTint marks active controls and secondaryTint inactive
     * shuffle and repeat indicators.
     */
    private int primaryTint = 0xdfffffff;
    private int secondaryTint = 0xdfffffff;
    private int displayRotation = -1;
    /**
     * Track index to start once both the service and the playlist are available; -1 means no
     * autoplay is pending.
     */
    private int autoPlayIndex = -1;

    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATUS_TEXT = "StatusText";
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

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
        // Saves the list scroll position and, when a playlist exists, its player state and current
        // index before the screen leaves the foreground.
        saveListState();
        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancelling the info task with interruption stops a metadata fetch that would otherwise
        // call back into a destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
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
        // pendingItem is saved only when a fetch is in progress; onCreate treats its presence as a
        // sign to restore the info dialog.
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(LAST_BAD_7_HTML, lastFailedUrl);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll position is taken from the live dialog view only while it is showing;
        // otherwise the last stored trackInfoScrollY is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restoring happens in onCreate, which reads the same keys from savedInstanceState.
        super.onRestoreInstanceState(savedInstanceState);
    }

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Toggles the current time text on and off while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (colonVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                colonVisible = !colonVisible;
            }
        }
    });

    /**
     * Returns "audio_event", built from the lowercased word "Audio".
     */
    private static String getAudioEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Copies the service position into the seek bar and current time text, then reposts itself
     * 1000 ms later while the service is playing, so the chain ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // The service reports -1 when it has no position; that value goes straight to
                    // the bar and the text shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                // With no seek bar the chain stops here, since nothing is reposted.
                isSeekLoggingEnabled();
            }
        }
    };

    /**
     * Asks the playlist manager service to expand the playlist from the resource arrays and then
     * save it; the result arrives as PLAYLIST_EXPANDED or ERROR to PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.car.insurance.music.queen.Audio488909.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio488909_PlaylistManager.class);
        // The builder carries no resource arrays; it only passes folder, modes and id through
        // setCurrentPlaylist, while the arrays themselves travel as intent extras.
        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        // The same folder as the playlist built in onCreate.
        expander.folder = "Audio488909/playlist_1";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        // The class name is used as the playlist id here and in onCreate, so both build paths give
        // the same id.
        expander.playlistId = getClass().getName();
        Audio488909_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio488909_track_files);
        expandIntent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio488909_track_titles);
        expandIntent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio488909_track_descriptions);
        expandIntent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio488909_track_types);
        expandIntent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Because the manager is told to save after expanding, the PLAYLIST_EXPANDED branch of the
        // receiver does not call savePlaylist itself.
        expandIntent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The spinner shows until stopRefreshSpin runs on PLAYLIST_EXPANDED, an ERROR_EXPANDING
        // status, or onStop.
        startRefreshSpin();
    }

    /**
     * Asks the manager to load the saved playlist file if it is no older than the given age; it
     * answers PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which the receiver answers with
     * expandPlaylist.
     */
    private void loadPlaylist(long maxIntervalMillisec) {
        Intent loadIntent = new Intent("com.car.insurance.music.queen.Audio488909.PlaylistManager.action.LOAD",
                null, this, Audio488909_PlaylistManager.class);
        loadIntent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.MAX_AGE_MILLISECS", maxIntervalMillisec);
        startService(loadIntent);
    }

    /**
     * The playlist is handed over through setCurrentPlaylist before the service starts, since the
     * intent carries only the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.car.insurance.music.queen.Audio488909.PlaylistManager.action.SAVE",
                null, this, Audio488909_PlaylistManager.class);
        saveIntent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio488909_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private static final String ACTION_START = "com.car.insurance.music.queen.audio.action.START";

    @Override
    public void onStart() {
        super.onStart();
        // Refreshed on each start so changes made on another screen take effect.
        playerType = PodcastPreferences.getPlayerType(this);
        // Bound at most once per start cycle; the flags are reset in onStop after unbinding.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent(ACTION_START,
                    null, this, AudioService.class);
            intent.putExtra("com.car.insurance.music.queen.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is made only when its field is null, so repeated onStart calls never
        // register the same receiver twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.car.insurance.music.queen.broadcast.STATE_CHANGED");
            filter.addAction("com.car.insurance.music.queen.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.car.insurance.music.queen.broadcast.POSITION_CHANGED");
            filter.addAction("com.car.insurance.music.queen.broadcast.TRACK_CHANGED");
            filter.addAction("com.car.insurance.music.queen.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter(RINGTONE_SET_BROADCAST);
            filter.addAction(SET_RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Listens for the manager's loaded, not-loaded, saved, expanded and error broadcasts so a
        // load started in onCreate or onRestart can report back.
        if (playlistReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.car.insurance.music.queen.Audio488909.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.car.insurance.music.queen.Audio488909.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.car.insurance.music.queen.Audio488909.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.car.insurance.music.queen.Audio488909.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.car.insurance.music.queen.Audio488909.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Runs before the service connects; if audioService is null at this point it shows the
        // idle state with a disabled bar and the no_track title.
        refreshPlaybackUi();
    }

    /**
     * These request codes double as the kind of sound being set; requestRingtonePermission and
     * onRequestPermissionsResult switch on them.
     */
    private static final int RINGTONE_PERMISSION = 1;
    private static final int NOTIFICATION_SOUND_PERMISSION = 2;
    private static final int ALARM_SOUND_PERMISSION = 3;
    /**
     * The pending kind of sound and row index carried across the rationale dialog, the permission
     * prompt and the write-settings screen; -1 means nothing pending.
     */
    private int pendingPermissionType = -1;
    private int pendingItemIndex = -1;

    private void restoreListScroll() {
        // Scrolls to the row saved by saveListState, or to row 0 when none was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        int listIndex = 0;
        if (prefs != null) {
            listIndex = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // Uses the first fully visible row; NO_POSITION, as with an empty list, is stored as
            // 0.
            int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPosition == RecyclerView.NO_POSITION) {
                firstPosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt(LIST_INDEX, firstPosition);
                    if (playlist != null) {
                        prefsEditor.putString(PLAYER_STATE, playlist.playerState.name());
                        prefsEditor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Called when a metadata fetch finishes: it clears the fetch state, then on the handler
     * removes the progress dialog, fills the info fields, resets the scroll to the top and shows
     * the info dialog.
     */
    void openTrackInfo(final AudioItem item, final StreamInfo info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewTrackUrl(item.uri);
                }
            });
        }
    }

    private void fillTrackInfo(AudioItem item, StreamInfo info) {
        // The comparison with StreamInfo.empty() is by reference, so only that exact object or
        // null takes the else branch with just title and description.
        if (info != null && info != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                // For a title "Song A" and a stream song title "Live", the dialog title becomes
                // "Song A", two line separators, then "Live".
                trackInfoTitle = item.title + lineSeparator + lineSeparator +
                        info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Builds five lines: online or offline from a non-zero status, current and unique
            // listeners, peak listeners, max listeners and bitrate, each from a formatted string
            // resource.
            trackInfoShoutcast =
                    getString((info.status != 0) ? (R.string.metadata_status_online) :
                            (R.string.metadata_status_offline)) + lineSeparator +
                            getString(R.string.metadata_current_listeners,
                                    info.currentListeners, info.uniqueListeners) +
                            lineSeparator +
                            getString(R.string.metadata_peak_listeners,
                                    info.peakListeners) + lineSeparator +
                            getString(R.string.metadata_max_listeners, info.maxListeners) +
                            lineSeparator +
                            getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always emptied here, so onPrepareDialog hides those sections
        // for every track opened through this path.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private boolean isNewTrackUrl(String url) {
        // A null url counts as not new; otherwise any url other than lastFailedUrl is new.
        return (url != null) && !url.equals(lastFailedUrl);
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREF_NAME, MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service and the playlist, repaints the button, stores the mode
     * name under REPEAT_MODE and shows msg as a toast when it is not empty.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatButton(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (msg != null) {
            if (msg.length() > 0) {
                showToast(msg);
            }
        }
    }

    /**
     * Applies a shuffle mode to both the local and the service playlist, repaints the button,
     * stores the mode name under PLAYLIST_MODE and shows msg when it is not empty.
     */
    private void applyShuffleMode(Playlist.ShuffleMode playlistMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                // Turning shuffle on reorders the local playlist at once.
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // The service list is reshuffled only when its order differs from the local
                    // list, as when both names refer to one object that the line above already
                    // shuffled, so the same list is not shuffled twice.
                    boolean identical = servicePlaylist.hasSameOrder(playlist);
                    if (!identical) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleButton(playlistMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, playlistMode.name());
                editor.commit();
            }
        }
        if (msg != null) {
            if (msg.length() > 0) {
                showToast(msg);
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // getSavedRepeatMode returns OFF when nothing is stored, so the playlist and service
        // fallbacks run only when getPrefs returns null.
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // As with repeat mode, the saved value wins and defaults to SEQUENTIAL, so the other
        // sources are used only without a preferences object.
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        // valueOf throws if the stored string is not the name of a RepeatMode constant.
        return (prefs != null) ? (Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE,
                Playlist.RepeatMode.OFF.name()))) : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return (prefs != null) ? (Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE,
                Playlist.ShuffleMode.SEQUENTIAL.name()))) : null;
    }

    private void applyColors(int navigationBarPrimary) {
        // -1 means no navigation bar colour was given, so the primary tint comes from the
        // toolbar_theme attribute's overlay; a theme result of 0 keeps the previous primaryTint.
        if (navigationBarPrimary == -1) {
            int theme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (theme != 0) {
                primaryTint = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeOverlay(this, theme));
            }
        } else {
            primaryTint = navigationBarPrimary;
        }

        // secondaryTint starts equal to primaryTint and becomes the swatch colour derived from it
        // when the toolbar theme resolves.
        secondaryTint = primaryTint;

        int theme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryTint = ThemeUtils.getSwatchColor(ThemeUtils.getThemeOverlay(this, theme),
                    primaryTint);
        }

        // Play, pause, previous, next and the time and title texts take primaryTint; the shuffle
        // and repeat indicators take secondaryTint until updateShuffleButton and
        // updateRepeatButton recolour them for an active mode.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryTint);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryTint);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryTint);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchPrimary, int navigationBarPrimary) {
        // A swatch of -1 leaves the controls background unchanged, but the tints are still
        // recomputed from the navigation bar colour.
        if (swatchPrimary != -1) {
            swatchColor = swatchPrimary;
            LinearLayout musicControls =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }
        }
        applyColors(navigationBarPrimary);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers every receiver through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio488909_activity_title);

        // Inflates the music controls into the stub; setInflatedId(-1) leaves the inflated view
        // with the id from its own layout.
        ViewStub musicControls =
                (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(-1);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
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

        // The layout must contain R.id.recycler, as the next line uses the view without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentResId == -1) {
            accentResId = AppInfo.getAppNameResId(this);
        }

        // True when the info dialog was showing or a fetch was pending, which makes the playlist
        // load below use a max age of 0.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastFailedUrl = savedInstanceState.getString(LAST_BAD_7_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // Puts back the last title, including an error message, before any service broadcast
            // arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady =
                    savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction =
                    savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable =
                    savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        // Intent extras are read only on a fresh start, so a rotation does not start the autoplay
        // track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playOnConnect = false;

        // When the manager is idle, the playlist is either loaded from its saved file or, when not
        // expandable, built from the resource arrays and shown at once.
        if (!Audio488909_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio488909_track_types,
                            R.array.Audio488909_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Passes a max age of 0 when restoring track info and 86400000 otherwise.
                loadPlaylist((showingTrackInfo || restoringTrackInfo) ? 0L : 86400000L);
            } else {
                Playlist.PlaylistBuilder expander =
                        new Playlist.PlaylistBuilder(this);
                expander.folder = "Audio488909/playlist_1";
                expander = expander.withResources(this,
                        R.array.Audio488909_track_files,
                        R.array.Audio488909_track_titles,
                        R.array.Audio488909_track_descriptions,
                        R.array.Audio488909_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.playlistId = getClass().getName();
                // The locally built playlist is shown right away; no manager broadcast is needed
                // for it.
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is still busy from an earlier instance, no new request is made;
            // the expandable flags are recomputed only on a fresh start, and a running expansion
            // shows the spinner.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio488909_track_types,
                                R.array.Audio488909_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio488909_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }
        }

        // Lets the hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)
                getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Gives theme-based tints before the toolbar swatch arrives in onToolbarSwatchReady.
        applyColors(-1);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves an expandable playlist only when the manager is not already saving or expanding.
        if (playlistExpandable &&
                !Audio488909_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling here stops the reconcile loop, which checks isCancelled between tracks.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding resets both flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Each receiver is unregistered and nulled so onStart registers a new one.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing the cached views makes setTrackTitle, refreshPlaybackUi and the Stopped case
        // look them up again after a restart.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpin();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // After returning to an expandable playlist, the manager status decides the step: EXPANDED
        // expands again, SAVED reloads with a max age of 86400000, and any other status does
        // nothing.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status =
                    Audio488909_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    loadPlaylist(86400000L);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is either shown as an action with the share icon or removed from the
        // menu.
        if (shareMenuVisible) {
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
        // refreshItem is kept only with the refresh action; a spin asked for earlier by
        // startRefreshSpin begins now that the item exists.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpin();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Passes the inflater and menu to the base class's three-argument overload.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // Checks the radio entry matching the current modes; for example, repeat
                // ALL_TRACKS checks repeat_mode_all, and any mode not listed leaves
                // repeat_mode_off checked.
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saves the scroll position first, so the rebuilt list scrolls back to the same row
            // after expansion.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getAudioEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat changes from the menu need a playlist; without one the item falls through
                // to the base class.
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Share text comes first from the service's now-playing text plus the current item's
            // uri when shareable, then from the local current item, and finally a listening_to
            // line naming the app.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildListeningText(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, accentResId)) : text;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            // Shuffle items report not handled after applying the mode, so the base class also
            // receives them.
            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Stopping goes through the service's own stop action intent rather than a
                    // direct call.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // Anything not handled here is passed to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    private void startRefreshSpin() {
        // Without the menu item yet, only the request is stored; onCreateOptionsMenu starts the
        // spin once the item exists.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void showToast(String msg) {
        if (msg != null) {
            if (msg.length() > 0) {
                // One Toast is reused, so quick repeated taps replace the shown text instead of
                // queueing several toasts.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(msg);
                    toast.show();
                }
            }
        }
    }

    private void updateRepeatButton(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            // OFF and unknown values show the plain repeat icon in secondaryTint; ONE_TRACK shows
            // the repeat-one icon and ALL_TRACKS the plain icon, both ending in primaryTint.
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    repeatButton.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateShuffleButton(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            // SHUFFLE only changes the tint to primaryTint and keeps whatever drawable is already
            // shown.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setTotalTimeText(String timeText) {
        // The view is looked up on first use and cached; onStop does not clear this cache.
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
        // statusText is stored even when the view is missing, so onSaveInstanceState keeps the
        // title and other code can compare it with no_track.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void refreshPlaybackUi() {
        // The seek bar is always looked up again here because onStop clears it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The full display runs only when the service plays this playlist; otherwise the idle
            // state is shown.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when none is shown or it reads
                    // no_track, so an error message or restored title stays.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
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
                    // Starts the one-second progressUpdater chain while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the previous one on each refresh; only user drags seek,
                // and only when the service plays this playlist.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int position,
                                                        boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(position);
                                }
                                setCurrentTimeText(formatTime(position));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Idle state: disabled bar at 0, "0:00" for both times, play button shown,
                // no_track title and repainted rows.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                showTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void showTimeBlink() {
        if (blinkTimer != null) {
            // Only acts once currentTimeView has been cached by setCurrentTimeText; it stops
            // blinking and leaves the text visible.
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when the service is playing and it is this playlist, so
        // exactly one of play or pause is visible.
        boolean showPlaying = (isPlaying && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void stopRefreshSpin() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        // Clears the deferred request even without a menu item, so a later menu creation does not
        // start spinning.
        startProgressWhenReady = false;
    }

    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            // The first call creates the adapter with this activity as its listeners; later calls
            // just swap in the current playlist.
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio488909);
            recyclerView.setAdapter(playlistAdapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        if (playlist == null) {
            return;
        }
        if (audioService == null) {
            return;
        }
        // Autoplay starts only when the service is stopped, or paused on a different list; &&
        // binds tighter than ||. When another list is playing, nothing starts, but the request is
        // still cleared.
        if (autoPlayIndex >= 0) {
            boolean equalPlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !equalPlaylist) {
                playTrack(autoPlayIndex);
            }
            autoPlayIndex = -1;
            playOnConnect = false;
        } else {
            if (playOnConnect) {
                boolean equalPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !equalPlaylist) {
                    playTrack(0);
                }
                playOnConnect = false;
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as an unknown adapter position, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAudioEventName();
        getActivityTitleForAnalytics();
    }

    private void playTrack(int position) {
        if (playlist != null) {
            // The playlist index is moved even when the service or adapter item is missing below.
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Playback starts only when the adapter has an item at the position and the service is
        // connected.
        if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            // Autoplay is switched off before the play intent.
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.car.insurance.music.queen.extra.TRACK_INDEX", position);
            startService(intent);
            // Nulling the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            // If the service is not bound, the play intent is also used to bind;
            // onServiceConnected then refreshes the UI.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private boolean isPlayingThisPlaylist() {
        // False when either side is missing; otherwise Playlist.isSameAs decides.
        if (audioService != null && playlist != null) {
            return playlist.isSameAs(audioService.getPlaylist());
        }
        return false;
    }

    /**
     * Context menu group ids; each entry's item id is the row position, which
     * onContextItemSelected reads back with getItemId.
     */
    private static final int RINGTONE_PROMPT = 1;
    private static final int NOTIFICATION_SOUND_PROMPT = 2;
    private static final int ALARM_SOUND_PROMPT = 3;
    private static final int SHARE_PROMPT = 4;
    private static final int TRACK_INFO_PROMPT = 6;

    @Override
    public final void populateContextMenu(ContextMenu menu, int posn) {
        // Entries are added only for a valid row; a row without an item gets the generic title and
        // no track info entry.
        if (playlist != null && playlist.isValidIndex(posn)) {
            AudioItem item = playlist.getItem(posn);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_PROMPT, posn, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                // A ringtone entry needs a phone radio, as reported by hasPhoneService.
                if (hasPhoneService()) {
                    menu.add(RINGTONE_PROMPT, posn, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled)
                menu.add(NOTIFICATION_SOUND_PROMPT, posn, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(ALARM_SOUND_PROMPT, posn, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(SHARE_PROMPT, posn, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Further group ids that onContextItemSelected handles for per-track download and playback
     * control.
     */
    private static final int DOWNLOAD_AND_PLAY_CONTEXT = 11;
    private static final int DOWNLOAD_CONTEXT = 12;
    private static final int CANCEL_DOWNLOAD_CONTEXT = 13;
    private static final int PLAY_CONTEXT = 14;
    private static final int PLAY_PLAYLIST_CONTEXT = 15;
    private static final int PAUSE_CONTEXT = 16;
    private static final int STOP_CONTEXT = 17;
    private static final int RESET_CONTEXT = 18;
    private static final int DELETE_CONTEXT = 19;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem selectedItem;
        int position = item.getItemId();
        // An item id of -1 has no row position, so the base class handles it.
        if (position == -1) {
            return super.onContextItemSelected(item);
        } else {
            switch (item.getGroupId()) {
                case RINGTONE_PROMPT:
                    if (ringtoneEnabled) {
                        // Write-settings access is requested first; once granted, the storage
                        // permission path follows.
                        if (canWriteSettings()) {
                            requestRingtonePermission(RINGTONE_PERMISSION, position);
                        } else {
                            requestWriteSettings(RINGTONE_PERMISSION, position);
                        }
                    }
                    break;
                case NOTIFICATION_SOUND_PROMPT:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(NOTIFICATION_SOUND_PERMISSION,
                                    position);
                        } else {
                            requestWriteSettings(NOTIFICATION_SOUND_PERMISSION, position);
                        }
                    }
                    break;
                case ALARM_SOUND_PROMPT:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(ALARM_SOUND_PERMISSION, position);
                        } else {
                            requestWriteSettings(ALARM_SOUND_PERMISSION, position);
                        }
                    }
                    break;
                // The fetch itself starts in onPrepareDialog when the progress dialog appears, so
                // pendingItem must be set before showDialog.
                case TRACK_INFO_PROMPT:
                    if (playlist != null) {
                        selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            pendingItem = selectedItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case SHARE_PROMPT:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem selectedItem2 = playlist.getItem(position);
                            if (selectedItem2 != null) {
                                String text = buildListeningText(selectedItem2);
                                // buildListeningText wraps even an empty title in the listening_to
                                // format, so the app-name fallback applies only when that result
                                // is empty.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppInfo.getAppName(this,
                                            accentResId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Only a downloadable, non-live item is queued; the play intent is wrapped in a
                // PendingIntent that the cache service can fire when the download finishes.
                case DOWNLOAD_AND_PLAY_CONTEXT:
                    if (playlist != null) {
                        AudioItem selectedItem2 = playlist.getItem(position);
                        if (selectedItem2 != null && selectedItem2.isDownloadable() &&
                                !selectedItem2.type.isLiveStream()) {
                            // Fresh request codes keep these PendingIntents apart from earlier
                            // ones, since getService with flags 0 returns an existing
                            // PendingIntent whose code and intent match, without replacing its
                            // extras.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = selectedItem2.title;
                            Intent playIntent = new Intent("com.car.insurance.music.queen.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.car.insurance.music.queen.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.car.insurance.music.queen.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.car.insurance.music.queen.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("com.car.insurance.music.queen.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio488909_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.car.insurance.music.queen.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio488909_PlaylistManager.createLoadIntent(this,
                                    PLAYLIST_FILENAME);
                            // The play intent carries a PendingIntent for a manager load of this
                            // playlist file, along with the playlist id and action prefix.
                            playIntent.putExtra("com.car.insurance.music.queen.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntent != null) {
                                // With the cache service bound the download starts by direct call;
                                // otherwise the same request goes out as a DOWNLOAD intent with
                                // the autoplay PendingIntent.
                                if (cacheService != null) {
                                    cacheService.startDownload(selectedItem2.uri, false,
                                            true, autoplayIntent);
                                } else {
                                    Intent serviceIntent =
                                            new Intent("com.car.insurance.music.queen.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(),
                                                    AudioCacheService.class);
                                    serviceIntent.putExtra("com.car.insurance.music.queen.extra.FROM_URI",
                                            selectedItem2.uri);
                                    serviceIntent.putExtra("com.car.insurance.music.queen.extra.AUTOPLAY",
                                            true);
                                    serviceIntent.putExtra("com.car.insurance.music.queen.extra.AUTOPLAY_INTENT",
                                            autoplayIntent);
                                    startService(serviceIntent);
                                }
                                getAudioEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case DOWNLOAD_CONTEXT:
                    if (playlist != null) {
                        AudioItem selectedItem2 = playlist.getItem(position);
                        // Plain downloads follow the same eligibility rules but without autoplay.
                        if (selectedItem2 != null && selectedItem2.isDownloadable() &&
                                !selectedItem2.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(selectedItem2.uri);
                            } else {
                                Intent serviceIntent =
                                        new Intent("com.car.insurance.music.queen.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                                serviceIntent.putExtra("com.car.insurance.music.queen.extra.FROM_URI",
                                        selectedItem2.uri);
                                serviceIntent.putExtra("com.car.insurance.music.queen.extra.AUTOPLAY",
                                        false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                case CANCEL_DOWNLOAD_CONTEXT:
                    // Cancelling needs a bound cache service; otherwise nothing happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem selectedItem2 = playlist.getItem(position);
                        if (selectedItem2 != null) {
                            cacheService.cancelDownload(selectedItem2.uri);
                        }
                    }
                    break;
                case PLAY_CONTEXT:
                    playTrack(position);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                    break;
                case PLAY_PLAYLIST_CONTEXT:
                    playTrack(position);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                    break;
                case PAUSE_CONTEXT:
                    // Pause and stop act only when the row is the current track of the list the
                    // service is playing.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass()));
                    }
                    break;
                case STOP_CONTEXT:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass()));
                    }
                    break;
                case RESET_CONTEXT:
                    if (audioService != null && playlist != null) {
                        boolean reset = false;
                        // For the current track the player seeks to 0 and the cached progress is
                        // cleared; for any other row only the cached progress is cleared, and only
                        // with a bound cache service.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            reset = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            reset = true;
                        }
                        // Rows are repainted only when something was reset.
                        if (reset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case DELETE_CONTEXT:
                    if (playlist != null) {
                        AudioItem selectedItem2 = playlist.getItem(position);
                        if (selectedItem2 != null) {
                            // With the cache service unbound, the delete goes out as a DELETE
                            // intent.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(selectedItem2.uri);
                            } else {
                                Intent serviceIntent =
                                        new Intent("com.car.insurance.music.queen.AudioCache.action.DELETE",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                                serviceIntent.putExtra("com.car.insurance.music.queen.extra.FROM_URI",
                                        selectedItem2.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            // Every handled group returns true, even when its conditions stopped any action.
            return true;
        }
    }

    private String buildListeningText(AudioItem audioItem) {
        // Uses the title text when the title is non-empty, else the uri, else an empty string, and
        // always returns it through the listening_to format.
        String listeningText = "";
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                listeningText = buildTitleAndInstrumentArtistTextAsListeningText(audioItem);
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                listeningText = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, listeningText);
    }

    private String buildTitleAndInstrumentArtistTextAsListeningText(AudioItem audioItem) {
        String listeningText;
        // For title "Song", artist "A", no album and year "1999", this builds "Song (A, 1999)"; a
        // shareable item then gets a space and its uri appended.
        listeningText = audioItem.title;
        String artist = audioItem.artist;
        String album = audioItem.album;
        String year = audioItem.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        if (hasArtist || hasAlbum || hasYear) {
            listeningText += " (";
            if (hasArtist) {
                listeningText += artist;
                if (hasAlbum) {
                    listeningText += (", " + album);
                }
                if (hasYear) {
                    listeningText += (", " + year);
                }
            } else {
                if (hasAlbum) {
                    listeningText += album;
                    if (hasYear) {
                        listeningText += (", " + year);
                    }
                } else {
                    if (hasYear) {
                        listeningText += year;
                    }
                }
            }
            listeningText += ")";
        }
        if (audioItem.isShareable()) {
            if (listeningText.length() > 0) {
                listeningText += " ";
            }
            listeningText += audioItem.uri;
        }
        return listeningText;
    }

    private boolean hasPhoneService() {
        // Without a TelephonyManager the device is assumed to have a phone; otherwise
        // PHONE_TYPE_NONE means no phone.
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm == null) {
            return true;
        }
        return (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static final int PERMISSIONS_REQUEST_WRITE_SETTINGS_ACTION = 50;

    private void requestRingtonePermission(int type, int position) {
        // The type and row are stored first so the dialog and permission callbacks can finish the
        // request later.
        pendingPermissionType = type;
        pendingItemIndex = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, a confirm dialog runs before the
            // prompt; OK requests the permission using the pending type as request code, Cancel or
            // dismiss clears the pending fields.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String text = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio488909.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                showConfirmDialog(text, buttonListener, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(Audio488909.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // With storage permission already granted, the sound is set at once and the pending
            // fields are cleared.
            switch (type) {
                case RINGTONE_PERMISSION:
                    applyRingtoneColors(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_SOUND_PERMISSION:
                    applyRingtoneColors(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_SOUND_PERMISSION:
                    applyRingtoneColors(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingItemIndex = -1;
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener
                                           cancelListener) {
        // OK and Cancel share one listener that tells them apart by the which argument; back or
        // outside dismissal goes to cancelListener.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The result is applied to pendingItemIndex; an empty grant array from a cancelled request
        // applies nothing.
        switch (requestCode) {
            case RINGTONE_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyRingtoneColors(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case NOTIFICATION_SOUND_PERMISSION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyRingtoneColors(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case ALARM_SOUND_PERMISSION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyRingtoneColors(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // The pending fields are cleared for every request code, including ones passed to the base
        // class.
        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

    private void requestWriteSettings(int promptType, int position) {
        // Stores the request, then asks the user to open the system write-settings page; the
        // answer comes back in onActivityResult.
        pendingPermissionType = promptType;
        pendingItemIndex = position;
        String text = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The settings page is opened for the package named in this uri.
                        intent.setData(Uri.parse("package:com.car.insurance.music.queen"));
                        startActivityForResult(intent, PERMISSIONS_REQUEST_WRITE_SETTINGS_ACTION);
                    }
                    break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        showConfirmDialog(text, buttonListener, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        // Before API 23 (M) write access needs no runtime grant, so it counts as allowed.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
                (Settings.System.canWrite(this))
                :
                true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // The info dialog keeps its inflated view in trackInfoView for onPrepareDialog and
            // onSaveInstanceState; OK and cancel both clear showingTrackInfo.
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running metadata task and removes the
                // dialog so it is built fresh next time.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section is shown only when its text is non-empty, with heading, line and text
        // switched together.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll position is put back only in this branch, where a description
                        // is present.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the dialog has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Chooses the fetch: live streams use StreamInfoTask unless their uri matches
            // lastFailedUrl, assets use AssetMetadataTask and other items RemoteMetadataTask; each
            // reports back through a listener that leads to openTrackInfo.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewTrackUrl(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new Audio488909TrackLoadListener(this, item));
                        infoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                        return;
                    }
                    // A live stream whose uri matches lastFailedUrl opens straight away with empty
                    // stream info.
                    openTrackInfo(item, StreamInfo.empty());
                    return;
                }
                pendingItem = item;
                InfoCallback metadataListener = new Audio488909TrackInfoCallback(this, item);
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
                    infoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : "Audio488909/playlist_1";
                        // The asset path joins folder and uri, so folder "Audio488909/playlist_1"
                        // and uri "a.mp3" give "Audio488909/playlist_1/a.mp3"; an empty folder
                        // leaves just the uri.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    openTrackInfo(item, null);
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteMetadataTask urlTask = new RemoteMetadataTask(metadataListener);
                infoTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }
            // Without a pending item the progress dialog is removed on the next handler turn.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PERMISSIONS_REQUEST_WRITE_SETTINGS_ACTION) {
            // When the user returns from the settings page with write access, the request goes on
            // to the storage permission step; otherwise the pending fields are cleared.
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingItemIndex != -1) {
                    requestRingtonePermission(pendingPermissionType, pendingItemIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets the track at position as ringtone, notification or alarm sound by starting
     * SetRingtoneService, after checking storage is mounted, a playlist and item exist, the item
     * is not a live stream and, for ringtones, a phone is present.
     */
    private void applyRingtoneColors(int position, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String text =
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type));
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    } else {
                        boolean hasPhoneService = hasPhoneService();
                        // Notification and alarm sounds are allowed without a phone; only
                        // TYPE_RINGTONE needs one.
                        if (hasPhoneService || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent =
                                    new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.car.insurance.music.queen.SetRingtoneService.AUDIO_ITEM",
                                    item);
                            intent.putExtra("com.car.insurance.music.queen.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.car.insurance.music.queen.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String ringtoneType = getRingtoneTypeName(type);
            String text =
                    getString(R.string.unable_to_set_no_external_storage,
                            ringtoneType);
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                // Only the three RingtoneManager types are named; any other value throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the current playlist to the service and starts the current index,
                    // or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.car.insurance.music.queen.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.car.insurance.music.queen.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAudioEventName();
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
                // When the service plays this playlist, previous and next go to the service;
                // otherwise only the local cursor moves and the rows repaint, without starting
                // playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE with a toast
                // stating the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast for each step.
                switch (repeatMode) {
                    case OFF:
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private boolean cacheFileExists(String fileName) {
        // False without a bound cache service or with a null or empty name; otherwise the
        // service's path for the name is checked on disk.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    private static String formatTime(int millis) {
        // Used for the current time text; refreshPlaybackUi calls TimeFormatter.format directly
        // for the same purpose.
        return TimeFormatter.format(millis);
    }

    private static boolean isPlaybackLoggingEnabled() {
        return true;
    }

    private static boolean isSeekLoggingEnabled() {
        return false;
    }

    private static boolean isNowPlayingLoggingEnabled() {
        return true;
    }

    /**
     * Always false, so every setAutoPlay call in this class passes false.
     */
    private static boolean isCacheEnabled() {
        return false;
    }

    /**
     * Background pass that brings each track's cache entry in line with the cache setting, the
     * files on disk and, when the player is bound, what it is playing; onPostExecute repaints the
     * rows if any entry changed.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio488909 activity;

        boolean doInBackground() {
            Playlist currentPlaylist = activity.playlist;
            boolean modifiedItem = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // Read once per run, so a setting changed mid-run takes effect on the next pass.
                boolean cacheAvailable = CacheSettings.isEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playlistMatch = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() is used as the current
                    // item, so the match checks below come out false for this playlist's tracks.
                    AudioItem currentItem = playlistMatch ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; (i < size) && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean urisEqual = item.matches(currentItem);
                            if (activity.cacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A pinned entry whose file is gone, or any pinned entry while
                                // caching is disabled, is unpinned.
                                if (cacheItem.pinned) {
                                    if (!(cacheAvailable && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setPinned(uri, false);
                                        modifiedItem = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setPinned(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    modifiedItem = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Reads the state captured before the updates above. Queued
                                // entries start downloading only with auto-download on; a PLAYING
                                // or STREAMING entry that is no longer the current track is marked
                                // STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!playlistMatch || !urisEqual)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    modifiedItem = true;
                                }
                            }
                            // The current track's entry gets STREAMING, PLAYING or PAUSED from the
                            // service; when it is neither playing nor paused the loop moves on
                            // without marking a change.
                            if (playlistMatch && urisEqual) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                modifiedItem = true;
                            }
                        }
                    }
                } else {
                    // Without a player service only the pinned and downloaded reconciliation runs.
                    int size = activity.playlist.size();
                    for (int i = 0; (i < size) && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (cacheAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setPinned(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setPinned(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                modifiedItem = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return modifiedItem;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean returned by doInBackground; rows repaint only when it is
            // true, the task was not cancelled and the list view exists.
            Boolean modified = (Boolean) result;
            if (!isCancelled() && modified && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            return doInBackground();
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }
    }

    private static final String SET_RINGTONE_ERROR = "com.car.insurance.music.queen.SetRingtoneService.ERROR";
    private static final String RINGTONE_SET_BROADCAST = "com.car.insurance.music.queen.SetRingtoneService.RINGTONE_SET";

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Registered in onStart for the ringtone set and error broadcasts; it reads the action and
     * compares it with both.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!RINGTONE_SET_BROADCAST.equals(action)) {
                SET_RINGTONE_ERROR.equals(action);
            }
        }
    }

    private Audio488909.PlaylistManagerReceiver playlistReceiver;

    /**
     * Installs a playlist that the manager has loaded or expanded, starts an expansion when
     * loading failed, and stops the spinner on expansion errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist loadedPlaylist;
            Playlist.ShuffleMode shuffleMode;
            Playlist.RepeatMode repeatMode;
            String action = intent.getAction();
            if ("com.car.insurance.music.queen.Audio488909.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(
                    action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // old playlist; it can only become true when audioService is non-null.
                boolean autoPlaybackAdjusted = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null) {
                        autoPlaybackAdjusted = servicePlaylist.isSameAs(playlist);
                    } else {
                        autoPlaybackAdjusted = true;
                    }
                }
                // The saved modes are read before the new playlist is installed, so the loaded
                // list takes the user's choice rather than whatever modes its file holds.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                loadedPlaylist = Audio488909_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist carries over the service's current track and player
                    // state into the new list before the rows are built.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());
                    // A loaded playlist is saved back through the manager right away.
                    savePlaylist();
                    if (autoPlaybackAdjusted) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    isPlaybackLoggingEnabled();
                    refreshPlaybackUi();
                    isSeekLoggingEnabled();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlayerState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                    isCacheEnabled();
                }
            } else {
                if ("com.car.insurance.music.queen.Audio488909.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
                        action)) {
                    // A missing or outdated saved file leads to a full expansion from the
                    // resources.
                    expandPlaylist();
                } else {
                    if ("com.car.insurance.music.queen.Audio488909.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(
                            action)) {
                        // Same rule as the loaded case: true only with a connected service whose
                        // list matches the old playlist or that has none.
                        boolean needsSync = false;
                        if (audioService != null) {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            if (servicePlaylist != null) {
                                needsSync = servicePlaylist.isSameAs(playlist);
                            } else {
                                needsSync = true;
                            }
                        }
                        repeatMode = getRepeatMode();
                        shuffleMode = getShuffleMode();
                        loadedPlaylist = Audio488909_PlaylistManager.getCurrentPlaylist();
                        if (loadedPlaylist != null) {
                            playlist = loadedPlaylist;
                            playlist.repeatMode = repeatMode;
                            playlist.shuffleMode = shuffleMode;
                            syncServicePlaylist(playlist);
                            refreshPlaylistView();
                            updateShuffleButton(getShuffleMode());
                            updateRepeatButton(getRepeatMode());
                            if (needsSync) {
                                audioService.setPlaylist(playlist);
                                audioService.errorCount = 0;
                            }
                            isCacheEnabled();
                        }
                        // The spinner stops even when the manager returned no playlist.
                        stopRefreshSpin();
                    } else {
                        if (!"com.car.insurance.music.queen.Audio488909.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(
                                action)) {
                            if ("com.car.insurance.music.queen.Audio488909.PlaylistManager.broadcast.ERROR".equals(
                                    action)) {
                                String statusString = intent.getStringExtra(
                                        "com.car.insurance.music.queen.PlaylistManager.extra.STATUS");
                                if (statusString != null) {
                                    // valueOf throws if the STATUS extra is not the exact name of
                                    // a PlaylistStatus constant.
                                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                                    switch (status) {
                                        case ERROR_EXPANDING:
                                            stopRefreshSpin();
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
                }
            }
        }
    }

    // Hands the given playlist to the audio service, keeping the service's current track if it plays the same list.
    private void syncServicePlaylist(Playlist activityPlaylist) {
        // Checks isEqualTo against the field playlist, which callers pass as the argument. A
        // service list that is equal needs no index fix; one that is not the same list at all ends
        // the method without handing anything over; a service with no playlist just receives the
        // new one.
        if (audioService != null && activityPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(activityPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only when it points at the item the service
                    // is playing; otherwise that item is looked up in the new list by item, then
                    // by uri.
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    if (serviceIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceIndex),
                            audioService.getCurrentItem())) {
                        AudioItem testItem = audioService.getCurrentItem();
                        if (testItem != null) {
                            serviceIndex = activityPlaylist.indexOf(testItem);
                            if (serviceIndex == -1) {
                                serviceIndex = activityPlaylist.indexOfUri(testItem.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }
                    // For example, if the playing item sits at index 4 of the new list, that index
                    // becomes current; if it is not found, the new list's index is left unchanged.
                    if (activityPlaylist.isValidIndex(serviceIndex)) {
                        activityPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                // The new list takes over the service's player state, which saveListState later
                // stores.
                activityPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(activityPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Empty override; no super call is made.
     */
    @Override
    protected void onUserLeaveHint() {
    }

}
