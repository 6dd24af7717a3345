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
 * Acts as its own click listener for the control buttons and as item-click and context-menu
 * listener for PlaylistAdapter; audioService and cacheService stay null until the matching
 * ServiceConnection callback runs, so every use of them is guarded.
 */
public class Audio488951
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Managed-dialog ids for showDialog, onCreateDialog and onPrepareDialog: DIALOG_TRACK_INFO
     * displays gathered metadata, while preparing DIALOG_GETTING_TRACK_INFO is what starts the
     * metadata fetch.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Internal codes for the three sound targets; they double as permission request codes in
     * ActivityCompat.requestPermissions and are routed back in onRequestPermissionsResult, where
     * each maps to a RingtoneManager type.
     */
    private static final int TYPE_RINGTONE = 1;
    private static final int TYPE_NOTIFICATION = 2;
    private static final int TYPE_ALARM = 3;

    /**
     * Request code for the system write-settings screen; it differs from the three TYPE_ codes so
     * onActivityResult can tell this result apart.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;

    /**
     * Stored in the per-activity preferences from getPreferences, together with KEY_CURRENT_TRACK
     * and KEY_PLAYER_STATE, by saveListPosition.
     */
    private static final String KEY_LIST_INDEX = "listIndex";

    /**
     * Repeat and shuffle mode keys go to the named preferences file from getAudioPreferences, not
     * the per-activity one; the values are enum names read back with valueOf.
     */
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";

    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";

    private static final String KEY_CURRENT_TRACK = "currentTrack";

    private final static String KEY_PLAYER_STATE = "playerState";

    /**
     * Keys for the saved-instance bundle, written in onSaveInstanceState and read in onCreate;
     * STATE_GETTING_TRACK_INFO holds the pending AudioItem parcelable rather than a flag.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_LAST_BAD7_HTML = "LastBad7Html";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y_OFFSET = "TrackInfoScrollY";
    private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";

    /**
     * The first three actions are commands sent to the playlist manager with startService; the
     * rest are its replies, registered for in onStart and handled by PlaylistManagerReceiver.
     */
    private static final String ACTION_LOAD_PLAYLIST = "com.car.insurance.music.queen.Audio488951.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE_PLAYLIST = "com.car.insurance.music.queen.Audio488951.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND_PLAYLIST = "com.car.insurance.music.queen.Audio488951.PlaylistManager.action.EXPAND";
    private static final String ACTION_PLAYLIST_LOADED = "com.car.insurance.music.queen.Audio488951.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.car.insurance.music.queen.Audio488951.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = "com.car.insurance.music.queen.Audio488951.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.car.insurance.music.queen.Audio488951.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR = "com.car.insurance.music.queen.Audio488951.PlaylistManager.broadcast.ERROR";

    /**
     * MAIN_FILE names the playlist file the manager loads and saves; CACHE_FILE is merged into the
     * cache service each time it connects.
     */
    private static final String MAIN_FILE = "Audio488951_playlist.json";
    private static final String CACHE_FILE = "Audio488951_cache.dat";

    /**
     * Fallbacks used by loadShuffleModePref and loadRepeatModePref when nothing is stored yet;
     * enum names so valueOf can parse them back.
     */
    private static final String DEFAULT_SHUFFLE_MODE = Playlist.ShuffleMode.SEQUENTIAL.name();
    private static final String DEFAULT_REPEAT_MODE = Playlist.RepeatMode.OFF.name();

    /**
     * Lowercased once at class load, so getEventName yields "audio_event".
     */
    private static final String APP_NAME = "Audio".toLowerCase();
    private static final String ACTIVITY_TYPE = "Audio";
    /**
     * Filled from AppInfo.getAppNameResId in onCreate when still -1, then passed to
     * AppInfo.getAppName to build the fallback share text.
     */
    int audioStyleIndex = -1;

    private static boolean enabled = true;

    /**
     * Static, so a single checker serves every instance; isParentReachable queries it with the
     * "material" key.
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

    private int toolbarBackgroundColor;

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    /**
     * Last text put into the title label by setTrackTitle; kept even when the label view is
     * missing so it survives in the saved bundle and is compared with the no_track placeholder.
     */
    private String statusText;

    /**
     * Set in onServiceConnected and cleared only in onDestroy, so after onStop it can still point
     * at the service although the binding is gone.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Kept so onStop can cancel the background reconciliation started when the cache service
     * connects.
     */
    private CacheSyncTask loadTask;
    private boolean cacheServiceBound;
    /**
     * Track type and track index carried across the asynchronous permission dialogs and screens;
     * both return to -1 once the request completes or is refused.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionRequest = -1;

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio488951_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_TYPE;
    }

    /**
     * True only with a bound service whose playlist is the same as the one shown here; the
     * controls and the service receiver act on the service only in this case.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Track-info dialog state, saved and restored through the bundle so the dialog can be refilled
     * after recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose metadata is being fetched; set before showDialog(DIALOG_GETTING_TRACK_INFO), read
     * by onPrepareDialog, and cleared when the fetch finishes, fails or is cancelled.
     */
    AudioItem pendingTrackItem;

    /**
     * Running metadata task, cancelled by onDestroy or by cancelling the progress dialog;
     * lastBadHtml is compared against live-stream URIs to decide whether to query the stream at
     * all.
     */
    MetadataTask pendingTask;
    volatile String lastBadHtml;

    private Toast toast = null;

    /**
     * Chooses the playlist source: true means the manager service loads, expands and saves it,
     * false means it is built directly from resource arrays in onCreate.
     */
    private boolean playlistIsExpandable;

    /**
     * Requests playback of track 0 once the service and playlist are both ready;
     * autoPlayTrackIndex, when 0 or more, takes precedence.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Starting tint values, replaced by applyColorTheme in onCreate; primaryColor marks active
     * controls and secondaryColor the inactive shuffle and repeat indicators.
     */
    private int primaryColor = -536870913;

    private int secondaryColor = -536870913;

    /**
     * serviceBinding is raised before bindService returns so a repeated onStart does not bind a
     * second time before the connection callback arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh animation was asked for before the refresh menu item existed;
     * onCreateOptionsMenu replays it.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set when the playlist is expandable.
     */
    private boolean needRefreshAction;

    /**
     * With ringtone, notification and alarm disabled, populateContextMenu omits those entries and
     * groups 1 to 3 in onContextItemSelected do nothing.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareActionVisible = true;

    /**
     * Flipped on each BlinkTimer tick to alternate the current-time label between hidden and
     * shown.
     */
    private boolean timerTick = false;
    /**
     * A no-argument Handler binds to the looper of the thread creating the activity, which is the
     * main thread, so posted runnables may touch views.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none, and it is reset
     * to -1 after one use.
     */
    private int autoPlayTrackIndex = -1;
    private Playlist playlist;
    private ActiveRequest playlistTaskHolder;
    /**
     * Display rotation captured in onCreate.
     */
    private int rotation = -1;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentName,
                                             IBinder iBinder) {
            // The binder exposes the service through serviceRef; the result can be null, which the
            // null checks below allow for.
            ServiceBinder serviceBinder = (ServiceBinder) iBinder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;

            // Refreshes the seek bar, times and buttons from the service state before the playlist
            // is reconciled.
            updatePlaybackUi();
            seekBarDebugFlag();

            // A paused service on the same playlist resumes the blinking time label that onStop
            // left off.
            if (audioService != null && isPlaylistActive()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }

            // An empty or missing service playlist gets ours; a service already on the same
            // playlist is adopted instead, so activity and service then share one instance with
            // one current index and state. A service playing a different playlist is left
            // untouched.
            if (playlist != null && audioService != null) {
                Playlist aspl = audioService.getPlaylist();
                if (aspl == null || aspl.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(cacheDebugFlag());
                } else {
                    if (playlist.isSameAs(aspl)) {
                        playlist = aspl;
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(cacheDebugFlag());

                        cacheDebugFlag();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(aspl);
                        }
                    }
                }

                cacheDebugFlag();

                // One-shot autoplay: an explicit index from the intent wins over the pending start
                // at track 0, and both markers are cleared so a reconnect does not replay.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentName,
                                             IBinder iBinder) {
            // Runs each time the cache service binds, which happens from onStart.
            ServiceBinder serviceBinder = (ServiceBinder) iBinder;
            cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheServiceBound = true;

            // Points the cache service at its working file, then merges this playlist's own cache
            // file into it.
            cacheService.setCurrentFile("audio_cache.dat");

            cacheService.loadAndMergeFile(CACHE_FILE);

            // A fresh task per connection, since an AsyncTask can run only once; it reconciles
            // cache entries with the playlist and redraws rows if anything changed.
            loadTask = new CacheSyncTask();
            loadTask.activity = Audio488951.this;
            loadTask.execute();

            cacheDebugFlag();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Clearing cacheServiceBound lets the next onStart bind again.
            cacheServiceBound = false;
            playlistTaskHolder = null;
            cacheDebugFlag();
        }
    };

    // Blinks the current time label while playback is paused.
    private BlinkTimer progressTimer = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            // timerTick starts false, so the first tick hides the label and the next shows it.
            if (currentTimeView != null) {
                if (timerTick) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timerTick = !timerTick;
            }
        }
    });

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate runs first and calls setContentView, so all findViewById calls below
        // see the inflated layout.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio488951_activity_title);

        // The control bar lives in a stub; NO_ID lets the inflated root keep the id from its own
        // layout, which onToolbarSwatchReady looks up later.
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The buttons exist only after the stub is inflated; play and pause are cached for
        // setPlayPauseVisibility, which swaps their visibility.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The list keeps a fixed size so adapter changes do not re-measure the RecyclerView.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (audioStyleIndex == -1) {
            audioStyleIndex = AppInfo.getAppNameResId(this);
        }

        // True when a metadata fetch was still running at save time; it forces a fresh playlist
        // load below.
        boolean trackInfoLoaded = false;
        if (savedInstanceState != null) {
            // Restores track-info state; a saved status text goes straight back into the title
            // label.
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);

            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD7_HTML);

            pendingTrackItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            trackInfoLoaded = (pendingTrackItem != null);

            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y_OFFSET, 0);

            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistIsExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        // The autoplay extra is honoured only on a fresh launch, not on recreation, so rotating
        // does not restart a track.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on every create; only refreshPlaylistAdapter and onServiceConnected consume it.
        autoPlayPending = false;

        // When the manager is already busy (for instance during recreation) no new request is
        // sent; expandability is recomputed only on a fresh start, and the spinner resumes if an
        // expand is running.
        if (Audio488951_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio488951_track_types, R.array.Audio488951_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            if (Audio488951_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            // Expandable playlists are loaded from MAIN_FILE with a maximum age of 0 while a
            // track-info dialog was showing or fetching, and 24 hours otherwise: 1000 * 60 * 60 *
            // 24 = 86,400,000 ms.
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio488951_track_types, R.array.Audio488951_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                int maxAgeMillisecs;
                if (showingTrackInfo || trackInfoLoaded) {
                    maxAgeMillisecs = 0;
                } else {
                    maxAgeMillisecs = 1000 * 60 * 60 * 24;
                }
                loadPlaylist(maxAgeMillisecs);
            } else {
                // Otherwise the playlist is built synchronously from the resource arrays with the
                // stored shuffle and repeat modes and the class name as its id, then shown at
                // once.
                Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
                expander.folder = "Audio488951/playlist_16";
                Playlist.PlaylistBuilder resourceExpander = expander.withResources(this, R.array.Audio488951_track_files, R.array.Audio488951_track_titles, R.array.Audio488951_track_descriptions, R.array.Audio488951_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.playlistId = getClass().getName();
                playlist = resourceExpander.build();

                refreshPlaylistAdapter();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout container = findViewById(R.id.contentAdLayout);
        // The ad container is filled now and again from onDelayedAdLoad.
        AdHelper.loadInto(this, container);

        Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            rotation = d.getRotation();
        }

        // -1 asks applyColorTheme to take its color from the toolbar theme.
        applyColorTheme(-1);
    }

    // A color of -1 means: take the text color from the toolbar theme.
    private void applyColorTheme(int color) {
        // If the theme attribute does not resolve, primaryColor keeps its earlier value.
        if (color == -1) {
            int themeResId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeOverlay(this, themeResId));
            }
        } else {
            primaryColor = color;
        }

        // secondaryColor defaults to primaryColor and is replaced by a theme swatch derived from
        // it when the toolbar theme resolves.
        secondaryColor = primaryColor;

        int themeResId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryColor = ThemeUtils.getSwatchColor(ThemeUtils.getThemeOverlay(this, themeResId), primaryColor);
        }

        // Play, pause, previous, next and both time labels and the title take primaryColor; the
        // two mode indicators start with secondaryColor until updateModeIndicators recolors the
        // active one.
        View view = findViewById(R.id.play);
        if (view != null) {
            ((ImageView)view).setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.pause);
        if (view != null) {
            ((ImageView)view).setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.track_title);
        if (view != null) {
            ((TextView)view).setTextColor(primaryColor);
        }

        view = findViewById(R.id.time_current);
        if (view != null) {
            ((TextView)view).setTextColor(primaryColor);
        }

        view = findViewById(R.id.prev);
        if (view != null) {
            ((ImageView)view).setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.next);
        if (view != null) {
            ((ImageView)view).setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.indicator_shuffle);
        if (view != null) {
            ((ImageView)view).setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            ((ImageView)view).setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.time_total);
        if (view != null) {
            ((TextView)view).setTextColor(primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int contentColor) {
        if (swatchColor != -1) {
            toolbarBackgroundColor = swatchColor;

            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarBackgroundColor);
            }
        }

        applyColorTheme(contentColor);
    }

    /**
     * Builds the analytics event name from APP_NAME.
     */
    private static String getEventName() {
        return APP_NAME + "_" + "event";
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent serviceIntent = new Intent("com.car.insurance.music.queen.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.car.insurance.music.queen.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Binds the cache service; its connection merges cache data and starts CacheSyncTask.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop unregisters and nulls
        // it, so each start and stop pair registers once. LocalBroadcastManager keeps the
        // broadcasts inside this process.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.car.insurance.music.queen.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.car.insurance.music.queen.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.car.insurance.music.queen.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.car.insurance.music.queen.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.car.insurance.music.queen.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.car.insurance.music.queen.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.car.insurance.music.queen.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(ACTION_PLAYLIST_LOADED);
            intentFilter.addAction(ACTION_PLAYLIST_NOT_LOADED);
            intentFilter.addAction(ACTION_PLAYLIST_SAVED);
            intentFilter.addAction(ACTION_PLAYLIST_EXPANDED);
            intentFilter.addAction(ACTION_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Before the service connects this shows the idle state: disabled seek bar, zero times and
        // the no_track title.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistIsExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio488951_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                int maxAge = 1000 * 60 * 60 * 24;
                loadPlaylist(maxAge);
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
        // Stores the list position, player state and current index each time the activity leaves
        // the foreground.
        super.onPause();

        saveListPosition();

        // Cleared here after onRetainCustomNonConfigurationInstance may have set it during a
        // configuration change.
        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout container = findViewById(R.id.contentAdLayout);
        AdHelper.loadInto(this, container);
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistIsExpandable && !Audio488951_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The reconciliation task reads activity fields from its background thread, so it is
        // cancelled before the services are unbound.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        // Unbinding resets both binding flags so the next onStart binds afresh.
        if (serviceBound) {
            unbindService(serviceConnection);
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

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping the cached title and seek bar views makes updatePlaybackUi look them up again
        // and treat the title as needing a refresh; progressUpdater also stops rescheduling itself
        // once seekBar is null.
        trackTitleView = null;

        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // The metadata task is cancelled before the base class tears the activity down.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackItem);
        }

        outState.putString(STATE_LAST_BAD7_HTML, lastBadHtml);

        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read from the live dialog only while it shows; otherwise the key is
        // absent and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y_OFFSET, trackInfoScrollY);
            }
        }

        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistIsExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void expandPlaylist() {
        // Asks the manager to rebuild the playlist from the resource arrays.
        Intent intent = new Intent(ACTION_EXPAND_PLAYLIST, null, getApplicationContext(), Audio488951_PlaylistManager.class);

        // Seeds the manager with an empty playlist carrying the folder, current modes and
        // class-name id; the manager fills it and replies with PLAYLIST_EXPANDED.
        Playlist.PlaylistBuilder activeExpander = new Playlist.PlaylistBuilder(this);
        activeExpander.folder = "Audio488951/playlist_16";
        activeExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        activeExpander.shuffleMode = getShuffleMode();
        activeExpander.repeatMode = getRepeatMode();
        activeExpander.playlistId = getClass().getName();
        Audio488951_PlaylistManager.setLoadedPlaylist(activeExpander.build());

        intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.FILES_RES_ID", R.array.Audio488951_track_files);
        intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio488951_track_titles);
        intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio488951_track_descriptions);
        intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio488951_track_types);
        intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.FILENAME", MAIN_FILE);
        // Makes the manager save the expanded playlist to MAIN_FILE itself, which is why the
        // EXPANDED handler does not call savePlaylist.
        intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Shows the refresh animation, or defers it until the menu exists; the EXPANDED or
        // expand-error broadcast stops it.
        startRefreshAnimation();
    }

    private void refreshPlaylistAdapter() {
        // Creates the adapter on first use with this activity as all three listeners, later only
        // swaps its playlist, then scrolls back to the saved position.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio488951));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Autoplay needs both a playlist and a connected service; otherwise the markers stay set
        // for onServiceConnected.
        if (playlist == null || audioService == null) {
            return;
        }

        // Autoplay starts only when the service is stopped, or paused on a different playlist; a
        // service paused on this same playlist keeps its position, but the index is cleared either
        // way.
        if (autoPlayTrackIndex >= 0) {
            boolean playlistChanged = !playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && playlistChanged)) {
                playTrack(autoPlayTrackIndex);
            }
            autoPlayTrackIndex = -1;
        } else if (autoPlayPending) {
            boolean playlistChanged = !playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && playlistChanged)) {
                playTrack(0);
            }
        } else {
            // Without any autoplay request nothing else changes, so autoPlayPending is not
            // touched.
            return;
        }

        autoPlayPending = false;
    }

    @Override
    public final void onItemClick(int trackIndex) {
        // Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    private void playTrack(int trackIndex) {
        // Moves the shown playlist's cursor first so the row highlight follows even if playback
        // cannot start.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // Playback needs both an adapter item at the index and a connected service; otherwise only
        // the cursor moved.
        PlaylistAdapter recyclerViewAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = recyclerViewAdapter != null ? (AudioItem) recyclerViewAdapter.getItem(trackIndex) : null;
        if (selectedItem != null && audioService != null) {
            // The service receives the whole playlist with its error count reset and automatic
            // play disabled, then a play command for the index.
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoPlay(false);

            Intent playTrackIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playTrackIntent.putExtra("com.car.insurance.music.queen.extra.TRACK_INDEX", trackIndex);

            startService(playTrackIntent);

            // Forces updatePlaybackUi to rewrite the title for the new track.
            trackTitleView = null;

            // Without a live binding the play intent itself is used to bind, and
            // onServiceConnected refreshes the UI once connected.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playTrackIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private SharedPreferences getAudioPreferences() {
        // Private named preferences file holding the shuffle and repeat modes.
        return getSharedPreferences("com.car.insurance.music.queen.AudioActivity", Context.MODE_PRIVATE);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // The mode is applied to the service, the shown playlist, the indicator and the stored
        // preference in that order; commit writes synchronously.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor settingsEditor = settings.edit();
            if (settingsEditor != null) {
                settingsEditor.putString(KEY_REPEAT_MODE, repeatMode.name());
                settingsEditor.commit();
            }
        }

        // Menu selections pass null and stay silent; the indicator button passes a message and
        // shows a toast.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // Shuffling the shown playlist reorders it at once; switching back to SEQUENTIAL only
        // changes the mode field here.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service's playlist is reshuffled only when its order differs from ours: if
        // onServiceConnected made both the same object, the shuffle above already reordered it and
        // hasSameOrder prevents a second shuffle.
        Playlist aspl = audioService != null ? audioService.getPlaylist() : null;
        if (aspl != null) {
            aspl.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null ? !aspl.hasSameOrder(playlist) : true) {
                    aspl.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor settingsEditor = settings.edit();
            if (settingsEditor != null) {
                settingsEditor.putString(KEY_PLAYLIST_MODE, shuffleMode.name());
                settingsEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The stored preference wins; since loadRepeatModePref supplies a default whenever the
        // preferences object exists, the playlist, service and OFF fallbacks apply only when it
        // returns null.
        Playlist.RepeatMode repeatMode = loadRepeatModePref();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode: stored preference, then playlist, then service, then
        // SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = loadShuffleModePref();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatModePref() {
        // A stored name that is not an enum constant makes valueOf throw IllegalArgumentException.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            String modeName = settings.getString(KEY_REPEAT_MODE, DEFAULT_REPEAT_MODE);
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleModePref() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            String modeName = settings.getString(KEY_PLAYLIST_MODE, DEFAULT_SHUFFLE_MODE);
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return shuffleMode;
    }

    private void restoreListPosition() {
        // Scrolls to the saved first visible row, or row 0 if none was saved.
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        // Uses the first fully visible row; NO_POSITION, as on an empty list, is stored as 0.
        int listIndex = 0;
        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor settingsEditor = settings.edit();
                if (settingsEditor != null) {
                    settingsEditor.putInt(KEY_LIST_INDEX, listIndex);
                    // Player state and current index are stored alongside only when a playlist
                    // exists.
                    if (playlist != null) {
                        settingsEditor.putString(KEY_PLAYER_STATE, playlist.playerState.name());
                        settingsEditor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    settingsEditor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // A visible share action is pinned to the toolbar with its icon; otherwise the item is
        // removed from the menu.
        if (shareActionVisible) {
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

        // The refresh item is kept only for expandable playlists and its reference stored for the
        // animation calls; a spinner requested earlier starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Any mode other than SEQUENTIAL checks the "on" entry of the shuffle submenu.
        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenu != null) {
            SubMenu shuffleModeSubMenu = shuffleModeMenu.getSubMenu();
            if (shuffleModeSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int menuID = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeMenuItem = shuffleModeSubMenu.findItem(menuID);
                if (modeMenuItem != null) {
                    modeMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null) {
            SubMenu repeatModeSubMenu = repeatModeMenu.getSubMenu();
            if (repeatModeSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int idToCheck;
                // Unknown repeat modes check "off", the same as OFF.
                switch (repeatMode) {
                    case OFF:
                    default:
                        idToCheck = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        idToCheck = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        idToCheck = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatMenuItem = repeatModeSubMenu.findItem(idToCheck);
                if (repeatMenuItem != null) {
                    repeatMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled stays false for unmatched items and for the shuffle entries, so their result
        // comes from the superclass.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Refresh stores the list position before the playlist is rebuilt, so the list can
                // return there afterwards.
                saveListPosition();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat entries count as handled only when a playlist exists to apply them to.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.share:
                // Share text: the service's now-playing text wrapped in listening_to unless it is
                // the no_track placeholder, plus the item URI when shareable, e.g. text T and URI
                // U give listening_to(T) + " " + U.
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            message = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildShareText(playlist.getCurrentItem());
                }

                if (message.length() == 0) {
                    String name = AppInfo.getAppName(this, audioStyleIndex);
                    message = getString(R.string.listening_to, name);
                }

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sharingIntent);

                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public final void populateContextMenu(final ContextMenu menu, final int trackIndex) {
        // Group ids encode the action and item ids carry the track index; onContextItemSelected
        // switches on the group and reads the index from the id.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The track-info entry appears only when the index resolves to an item; the
                // ringtone entry also needs telephony.
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int id = menuItem.getItemId();
        // An item id of -1 carries no track index and goes to the superclass.
        if (id == -1) {
            return super.onContextItemSelected(menuItem);
        }

        final int group = menuItem.getGroupId();

        switch (group) {
            // Groups 1 to 3: when system settings are writable the flow goes straight to the
            // storage permission, otherwise the write-settings screen comes first and
            // onActivityResult resumes it.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(TYPE_RINGTONE, id);
                    } else {
                        requestWriteSettingsPermission(TYPE_RINGTONE, id);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(TYPE_NOTIFICATION, id);
                    } else {
                        requestWriteSettingsPermission(TYPE_NOTIFICATION, id);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(TYPE_ALARM, id);
                    } else {
                        requestWriteSettingsPermission(TYPE_ALARM, id);
                    }
                }
                break;
            case 4:
                // Group 4 shares the chosen track's buildShareText, falling back to the app name
                // when that text is empty.
                if (shareMenuEnabled) {
                    Intent sharingIntent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(id);
                        if (selectedItem != null) {
                            String text = buildShareText(selectedItem);
                            if (text.length() == 0) {
                                String name = AppInfo.getAppName(this, audioStyleIndex);
                                text = getString(R.string.listening_to, name);
                            }
                            sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sharingIntent != null) {
                        startActivity(sharingIntent);
                    }
                }
                break;
            case 6:
                // Group 6 stores the item and shows the progress dialog; onPrepareDialog starts
                // the matching metadata task.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(id);
                    if (selectedItem != null) {
                        pendingTrackItem = selectedItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case 11:
                // Group 11 downloads a non-live, downloadable track and plays it afterwards: a
                // play intent for this index, playlist id, manager action prefix, title and a
                // playlist-reload PendingIntent is wrapped in a PendingIntent for the cache
                // service to fire.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(id);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own code from RequestCodes.next, so the load
                        // and play intents do not replace one another.
                        int requestCode = RequestCodes.next();
                        Playlist currentList = playlist;
                        String title = selectedItem.title;
                        Intent playIntent = new Intent("com.car.insurance.music.queen.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.car.insurance.music.queen.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.car.insurance.music.queen.extra.PLAYER_TYPE", 0);
                        if (currentList != null) {
                            playIntent.putExtra("com.car.insurance.music.queen.extra.PLAYLIST_ID", currentList.id);
                        }
                        String actionPrefix = Audio488951_PlaylistManager.getActionPrefix();
                        playIntent.putExtra("com.car.insurance.music.queen.extra.PLAYLIST_MANAGER_PREFIX", actionPrefix);
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.car.insurance.music.queen.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio488951_PlaylistManager.createLoadIntent(this, Audio488951.MAIN_FILE);
                        PendingIntent loadPlaylistIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                        playIntent.putExtra("com.car.insurance.music.queen.extra.PLAYLIST_LOAD_INTENT", loadPlaylistIntent);
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // With the cache service bound the download is started directly;
                            // otherwise the same request is sent to AudioCacheService as a
                            // DOWNLOAD intent with AUTOPLAY set.
                            if (cacheService != null) {
                                cacheService.startDownload(selectedItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.car.insurance.music.queen.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.car.insurance.music.queen.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.car.insurance.music.queen.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.car.insurance.music.queen.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Group 12 downloads without playing, again by direct call or by DOWNLOAD intent
                // with AUTOPLAY false.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(id);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(selectedItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.car.insurance.music.queen.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.car.insurance.music.queen.extra.FROM_URI", selectedItem.uri);
                            downloadIntent.putExtra("com.car.insurance.music.queen.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case 13:
                // Group 13 cancels a download, which needs the bound cache service.
                if (playlist != null && cacheService != null) {
                    AudioItem selectedItem = playlist.getItem(id);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            case 14:
                // Groups 14 and 15 both play the chosen track.
                playTrack(id);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrack(id);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Groups 16 and 17 pause or stop only when the chosen track is the service's
                // current item on this same playlist.
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(id)) {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(id)) {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            case 18:
                // Group 18 restarts the track: the current track is also seeked to 0, and any
                // track has its cached progress set to 0 when the cache service is bound; rows are
                // redrawn if something changed.
                boolean refreshList = false;

                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(id)) {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);

                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(id), 0);
                        }
                        refreshList = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(id), 0);
                            refreshList = true;
                        }
                    }

                    if (refreshList) {
                        RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                        if (recyclerViewAdapter != null) {
                            recyclerViewAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Group 19 deletes the cached copy directly or through a DELETE intent.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(id);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(item.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.car.insurance.music.queen.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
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

    private void requestRingtonePermission(final int permissionType, int trackIndex) {
        // The type and index are stored first because the dialog, the permission request and the
        // settings screen all return asynchronously.
        pendingPermissionType = permissionType;
        pendingPermissionRequest = trackIndex;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // After an earlier refusal a rationale dialog comes first; its positive button
            // requests the permission with the stored type as request code, and refusing or
            // cancelling clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String rationale = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                ActivityCompat.requestPermissions(Audio488951.this, permissions, pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionRequest = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionRequest = -1;
                    }
                };
                showPermissionDialog(rationale, onClickListener, onCancelListener);
            } else {
                String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                // The type doubles as request code so onRequestPermissionsResult knows which sound
                // to set.
                ActivityCompat.requestPermissions(this, permissions, permissionType);
            }
        } else {
            // With storage permission already granted the sound is set at once, using the index
            // just stored, and the pending pair is cleared.
            switch (permissionType) {
                case TYPE_RINGTONE: {
                    setAsRingtone(pendingPermissionRequest, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case TYPE_NOTIFICATION: {
                    setAsRingtone(pendingPermissionRequest, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case TYPE_ALARM: {
                    setAsRingtone(pendingPermissionRequest, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }
            pendingPermissionType = -1;
            pendingPermissionRequest = -1;
        }
    }

    private void showPermissionDialog(String rationale, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // One click listener serves both buttons and tells them apart by whichButton; cancelling
        // through back or outside touch goes to the cancel listener.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(rationale)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case TYPE_RINGTONE: {
                // An empty grant array, as for an interrupted request, sets nothing.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionRequest, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case TYPE_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionRequest, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case TYPE_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionRequest, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending pair is cleared whatever the outcome, including for codes passed to the
        // superclass.
        pendingPermissionType = -1;
        pendingPermissionRequest = -1;
    }

    private void requestWriteSettingsPermission(final int permissionType, int trackIndex) {
        // Stores the pending pair, then explains why the system write-settings screen is needed
        // before opening it.
        pendingPermissionType = permissionType;
        pendingPermissionRequest = trackIndex;
        String rationale = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens this package's write-settings page; onActivityResult checks the
                        // result under PERMISSIONS_REQUEST_WRITE_SETTINGS.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.car.insurance.music.queen"));
                        startActivityForResult(intent, PERMISSIONS_REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionRequest = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionRequest = -1;
            }
        };
        showPermissionDialog(rationale, onClickListener, onCancelListener);
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;

        // Before API 23 there is no runtime write-settings grant, so writing counts as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    void loadTrackInfo(final AudioItem item, final StreamInfo info) {
        // Clears the pending state at once, then posts the dialog work to the main thread through
        // uiHandler.
        pendingTask = null;
        pendingTrackItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // Drops the progress dialog so a later request creates and prepares it anew,
                    // then fills the fields and shows the info dialog from the top.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isLastBadHtmlChanged(item.uri);
                }
            });
        }
    }

    private void setTrackInfo(AudioItem item, StreamInfo info) {
        // StreamInfo.empty() is compared by identity; an empty or missing result leaves only the
        // item title and no stream section.
        if (info != null && info != StreamInfo.empty()) {
            String newLine = System.getProperty("line.separator");
            // A non-empty stream song title goes below the item title after two line separators.
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // A nonzero status reads as online; the stream block lists status, current and unique
            // listeners, peak, maximum and bitrate, one per line.
            String status = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            trackInfoShoutcast = status + newLine
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine
                    + getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine
                    + getString(R.string.metadata_max_listeners, info.maxListeners) + newLine
                    + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are blanked, which hides their sections in onPrepareDialog; the
        // description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private boolean isLastBadHtmlChanged(final String html) {
        // True only for a non-null value that differs from lastBadHtml; null always yields false.
        boolean changed = (html != null) && (!html.equals(lastBadHtml));

        return changed;
    }

    @Override
    protected Dialog onCreateDialog(int dialogType) {
        Dialog dialog;

        switch (dialogType) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Both OK and cancel clear showingTrackInfo so the dialog is not
                            // restored after recreation.
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops a running fetch and removes the dialog so the next request
                // rebuilds it; with no task running the dialog is simply dismissed.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(dialogType);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int dialogType, Dialog dialog) {
        super.onPrepareDialog(dialogType, dialog);

        TextView textView;
        View divider;

        switch (dialogType) {
            case DIALOG_TRACK_INFO:
                // Filled only while showingTrackInfo is set and the view exists; an empty title
                // shows the track_has_no_title text instead.
                if (showingTrackInfo && trackInfoView != null) {
                    View heading, line;
                    textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    // Each section's heading, line and text are shown together when the text is
                    // non-empty and hidden together otherwise, so empty metadata leaves no blank
                    // headings.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    divider = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied in a posted runnable, after the
                            // text has been laid out, since scrolling earlier would be clamped to
                            // the old height.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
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
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Preparing the progress dialog starts the fetch for the pending item.
                AudioItem pendingItem = pendingTrackItem;
                if (pendingItem != null) {
                    // Live streams are queried by StreamInfoTask unless their URI equals
                    // lastBadHtml, in which case empty info is shown straight away.
                    boolean gettingOnlineInfo = pendingItem.type.isLiveStream();
                    if (gettingOnlineInfo) {
                        boolean changed = isLastBadHtmlChanged(pendingItem.uri);
                        if (changed) {
                            pendingTrackItem = pendingItem;
                            Audio488951TrackLoadListener remoteInfoCallback = new Audio488951TrackLoadListener(this, pendingItem);
                            StreamInfoTask task = new StreamInfoTask(remoteInfoCallback);
                            pendingTask = task;
                            task.execute(pendingItem.uri);
                        } else {
                            loadTrackInfo(pendingItem, StreamInfo.empty());
                        }
                    } else {
                        pendingTrackItem = pendingItem;
                        Audio488951TrackInfoCallback localInfoCallback = new Audio488951TrackInfoCallback(this, pendingItem);
                        // Asset tracks are opened under the playlist folder: URI a.mp3 with folder
                        // Audio488951/playlist_16 opens Audio488951/playlist_16/a.mp3; a null or
                        // empty folder uses the URI alone.
                        if (pendingItem.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(localInfoCallback);
                            pendingTask = task;
                            try {
                                String subdir = pendingItem.uri;
                                String audioFolder = playlist != null ? playlist.folder : null;
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    subdir = audioFolder + "/" + subdir;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(subdir);
                                task.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();

                                pendingTask = null;
                                pendingTrackItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Audio488951ShowTrackInfoRunnable(this, pendingItem));
                                }
                            }
                        } else {
                            // Other non-live tracks are read by RemoteMetadataTask from their URI.
                            RemoteMetadataTask task = new RemoteMetadataTask(localInfoCallback);
                            pendingTask = task;
                            task.execute(pendingItem.uri);
                        }
                    }
                } else {
                    // Without a pending item, as when the dialog is prepared with nothing to
                    // fetch, an error runnable is posted instead.
                    if (uiHandler != null) {
                        uiHandler.post(new Audio488951TrackInfoErrorRunnable(this));
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the settings screen returns, a granted write permission continues to the
        // storage-permission step for the stored type and track; otherwise the pending pair is
        // dropped.
        if (requestCode == PERMISSIONS_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionRequest != -1) {
                    requestRingtonePermission(pendingPermissionType, pendingPermissionRequest);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionRequest = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE means no
        // telephony.
        boolean hasPhone = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasPhone;
    }

    private void setAsRingtone(int trackIndex, int typeIndex) {
        // Requires mounted external storage, a playlist and a valid index; live streams, and
        // ringtones on devices without telephony, are refused with a toast.
        boolean canSet = isExternalStorageMounted();
        if (canSet) {
            AudioItem selectedItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    selectedItem = playlist.getItem(trackIndex);
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(typeIndex)),
                                Toast.LENGTH_LONG
                        ).show();
                    } else if (!hasTelephony() && typeIndex == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The item, playlist folder and sound type go to SetRingtoneService, whose
                        // result comes back as a local broadcast to SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.car.insurance.music.queen.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.car.insurance.music.queen.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.car.insurance.music.queen.SetRingtoneService.RINGTONE_TYPE", typeIndex);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(typeIndex)), Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int typeIndex) {
        String typeName;
        // Every call site passes one of these three RingtoneManager types; any other value throws.
        switch (typeIndex) {
            case RingtoneManager.TYPE_RINGTONE: {
                typeName = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                typeName = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                typeName = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + typeIndex);
            }
        }
        return typeName;
    }

    private static boolean isExternalStorageMounted() {
        // True only when the external storage state is exactly MEDIA_MOUNTED, which excludes
        // read-only media.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private String buildShareText(AudioItem item) {
        String message = "";
        // Title with details in brackets: title T, album A, no artist, year Y gives "T (A, Y)";
        // with no details just "T". A shareable item appends " " + URI.
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    message = title + " (";
                    if (hasAlbum) {
                        message += album;
                        if (hasArtist) {
                            message += ", " + artist;
                        }
                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasArtist) {
                        message += artist;
                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasYear) {
                        message += year;
                    }
                    message += ")";
                } else {
                    message = title;
                }
                if (item.isShareable()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    message = item.uri;
                }
            }
        }
        // The result is always wrapped in the listening_to format.
        return getString(R.string.listening_to, message);
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        if (id == R.id.play) {
            // Play hands the shown playlist to the service and plays its current index, or 0 when
            // there is no playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.car.insurance.music.queen.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.car.insurance.music.queen.extra.PLAYER_TYPE", 0);

                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // Previous and next go to the service when it is playing this playlist; otherwise they
            // only move the shown playlist's cursor and redraw the rows.
            if (isPlaylistActive()) {
                Intent skipPrevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(skipPrevIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                if (recyclerViewAdapter != null) {
                    recyclerViewAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlaylistActive()) {
                Intent skipNextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(skipNextIntent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                if (recyclerViewAdapter != null) {
                    recyclerViewAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE and announces the new
            // mode.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing each
            // step.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                default:
                    break;
            }
        }
    }

    private void startRefreshAnimation() {
        // Expands the refresh item's action view while a refresh runs; with no menu item yet the
        // request is remembered for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        // Collapses the action view if present and drops any deferred request.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void updatePlaybackUi() {
        // Looked up on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The seek bar is live only while the service plays this playlist; its maximum is the
            // track duration in the same units as getPosition.
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten only when the label was reset, nothing was shown, or
                    // it still shows the no_track placeholder, so a longer now-playing text is not
                    // overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekPosition = audioService.getPosition();
                    // A position or duration of -1 shows as 0:00.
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

                    // While playing, progressUpdater ticks the bar once a second.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000l);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek the service, and only when its playlist is ours; the time
                // label follows the drag either way.
                SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(
                            SeekBar seekBar,
                            int progress,
                            boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistActive()) {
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
                seekBar.setOnSeekBarChangeListener(listener);

                boolean isPlaying = audioService.isPlaying();
                setPlayPauseVisibility(isPlaying);
            } else {
                // Idle state: bar disabled and zeroed, play button shown, zero times, no_track
                // title, blinking stopped and rows redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisibility(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                if (recyclerViewAdapter != null) {
                    recyclerViewAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void loadPlaylist(long maxAgeMillisecs) {
        // The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which
        // PlaylistManagerReceiver turns into an expand.
        Intent loadIntent = new Intent(ACTION_LOAD_PLAYLIST, null, this, Audio488951_PlaylistManager.class);
        loadIntent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.FILENAME", MAIN_FILE);
        loadIntent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(loadIntent);
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent(ACTION_SAVE_PLAYLIST, null, this, Audio488951_PlaylistManager.class);
        saveIntent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.FILENAME", MAIN_FILE);
        // The SAVE intent carries only the file name, so the playlist is placed in the manager's
        // static slot before the service starts.
        Audio488951_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    private void setPlayPauseVisibility(boolean isPlaying) {
        boolean showPause;
        // The pause button shows only while the service plays this playlist; exactly one of the
        // two buttons is visible at a time.
        if (isPlaying && isPlaylistActive()) {
            showPause = true;
        } else {
            showPause = false;
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            // SHUFFLE keeps the current drawable and tints it primaryColor; SEQUENTIAL and other
            // modes show the shuffle icon in secondaryColor.
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton
                            .setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                // ONE_TRACK has its own icon; ALL_TRACKS shares the OFF icon and is distinguished
                // only by primaryColor, the second setColorFilter replacing the first.
                case OFF: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void updateModeIndicators() {
        // Reads modes through the preference-first getters, so indicators match what the menus
        // show.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void showToast(String message) {
        // One Toast is reused, so quick repeated taps replace its text instead of queueing toasts.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String timeString) {
        // Views are found lazily and cached; a missing view makes the call do nothing.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTrackTitle(String trackTitle) {
        // statusText is stored before the view lookup so it is kept and saved even when the label
        // is absent.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void startBlinking() {
        // Starts the ticks that toggle the current-time label.
        if (progressTimer != null) {
            progressTimer.start();
        }
    }

    private void stopBlinking() {
        // Stopping also forces the label visible so it is not left hidden halfway through a blink;
        // with no label yet the timer keeps running.
        if (progressTimer != null && currentTimeView != null) {
            progressTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private boolean cacheFileExists(String path) {
        // False when the cache service is unbound or the path is null or empty; otherwise checks
        // the file at the path the cache service resolves.
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
    }

    // Hands a newly loaded playlist to the service, keeping the current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service playlist the new one is handed over as is; a service on a different
        // playlist is left alone.
        if (audioService != null && newPlaylist != null) {
            Playlist aspl = audioService.getPlaylist();
            if (aspl != null) {
                // When the service still holds our previous playlist the index is kept; otherwise
                // the service's playing item is located in the new playlist.
                if (!aspl.isEqualTo((Object) playlist)) {
                    if (!aspl.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = aspl.getCurrentIndex();
                    // If the service's cursor does not point at the item it is playing, the item
                    // is looked up by identity, then by URI; e.g. playing item at index 3 that
                    // sits at index 5 in the new list moves the cursor to 5.
                    if (index == -1 || !AudioItem.areSame(aspl.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found stays -1 and leaves the new playlist's cursor untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's player state before it replaces the
                // service's playlist.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    // Fixed flags; callers mostly ignore the result.
    private static boolean playbackDebugFlag() {
        return true;
    }

    private static boolean seekBarDebugFlag() {
        return false;
    }

    private static boolean nowPlayingDebugFlag() {
        return true;
    }

    private static boolean cacheDebugFlag() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private Runnable progressUpdater = new Runnable() {
        // Reschedules itself every 1000 ms while the service is playing; the chain ends when
        // playback stops or onStop nulls seekBar.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // A position of -1 shows 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }

                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        seekBar.postDelayed(progressUpdater, 1000l);
                    }
                    return;
                }
                seekBarDebugFlag();
            }
        }
    };

    /**
     * Handles AudioService broadcasts registered in onStart, ignoring all of them while the
     * service is on another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistActive()) {
                return;
            }

            if ("com.car.insurance.music.queen.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.car.insurance.music.queen.extra.STATE");
                intent.getIntExtra("com.car.insurance.music.queen.extra.PLAYER_TYPE", 0);
                // The state arrives as an enum name and is parsed with valueOf.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the pause button at once and resets the bar and time before
                    // the track starts.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisibility(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // Stopped resets bar and buttons and blanks the title unless it already shows
                    // the no_track placeholder.
                    case Stopped: {
                        resetSeekBar();
                        setPlayPauseVisibility(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Playing refreshes everything, which also restarts the once-a-second progress
                    // updates.
                    case Playing: {
                        playbackDebugFlag();
                        updatePlaybackUi();
                        setPlayPauseVisibility(true);
                        stopBlinking();
                        break;
                    }
                    // Paused shows the play button and blinks the time label.
                    case Paused: {
                        setPlayPauseVisibility(false);
                        startBlinking();
                        break;
                    }
                    default:
                        break;
                }

                // Rows are redrawn after every state change so their per-track indicators follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.car.insurance.music.queen.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the bar and label only while the seek bar is known.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.car.insurance.music.queen.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    seekBarDebugFlag();
                }
            } else if ("com.car.insurance.music.queen.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                nowPlayingDebugFlag();

                String nowPlayingText = intent.getStringExtra("com.car.insurance.music.queen.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder; a stopped service with a real title
                // already shown blanks it instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlayerState state = audioService.getState();
                        if (state == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if (!"com.car.insurance.music.queen.broadcast.TRACK_CHANGED".equals(action)
                    && "com.car.insurance.music.queen.broadcast.ERROR".equals(action)) {
                // Error broadcasts show their message in the title label; TRACK_CHANGED needs no
                // action here.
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
            cacheDebugFlag();
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.car.insurance.music.queen.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.car.insurance.music.queen.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's replies to the activity and to the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (ACTION_PLAYLIST_LOADED.equals(action)) {
                // Computed before the playlist field is replaced: true when the service has no
                // playlist or holds the one shown until now; false without a service, so the later
                // setPlaylist call always has a service.
                boolean playlistAlreadyLoaded;
                if (audioService != null) {
                    Playlist aspl = audioService.getPlaylist();
                    playlistAlreadyLoaded = aspl == null || aspl.isSameAs(playlist);
                } else {
                    playlistAlreadyLoaded = false;
                }

                // The modes are read before the swap and put back onto the loaded playlist, so
                // preferences win over whatever the file held.
                Playlist.RepeatMode prevRepeatMode = getRepeatMode();
                Playlist.ShuffleMode prevShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio488951_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = prevRepeatMode;
                    playlist.shuffleMode = prevShuffleMode;

                    // The service is reconciled first, then the list, indicators and the saved
                    // file are updated from the new playlist.
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateModeIndicators();

                    savePlaylist();

                    if (playlistAlreadyLoaded) {
                        audioService.setPlaylist(playlist);

                        audioService.errorCount = 0;
                    }

                    playbackDebugFlag();

                    updatePlaybackUi();

                    seekBarDebugFlag();

                    if (audioService != null && isPlaylistActive()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }

                    cacheDebugFlag();
                }
            } else if (ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
                // A playlist that could not be loaded is rebuilt from the resource arrays.
                expandPlaylist();
            } else if (ACTION_PLAYLIST_EXPANDED.equals(action)) {
                // Same handling as a load, minus the save, since the expand request asked the
                // manager to save itself; the spinner stops whether or not a playlist arrived.
                boolean playlistAlreadyLoaded;
                if (audioService != null) {
                    Playlist aspl = audioService.getPlaylist();
                    playlistAlreadyLoaded = aspl == null || aspl.isSameAs(playlist);
                } else {
                    playlistAlreadyLoaded = false;
                }

                Playlist.RepeatMode prevRepeatMode = getRepeatMode();
                Playlist.ShuffleMode prevShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio488951_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = prevRepeatMode;
                    playlist.shuffleMode = prevShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateModeIndicators();

                    if (playlistAlreadyLoaded) {
                        audioService.setPlaylist(playlist);

                        audioService.errorCount = 0;
                    }

                    cacheDebugFlag();
                }

                stopRefreshAnimation();
            } else if (ACTION_PLAYLIST_SAVED.equals(action)) {
            } else if (ACTION_ERROR.equals(action)) {
                // The failure status arrives as an enum name; only an expand failure needs the
                // spinner stopped.
                String stateName = intent.getStringExtra("com.car.insurance.music.queen.PlaylistManager.extra.STATUS");
                if (stateName != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(stateName);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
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

    /**
     * Reconciles cache entries with the playlist off the main thread, reading the activity's
     * fields through activity, and reports whether any entry changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        Audio488951 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Reconciliation needs both a playlist and a bound cache service; otherwise the result
            // is false.
            Playlist playlist = activity.playlist;
            boolean playlistChanged = false;
            if (playlist != null && activity.cacheService != null) {
                // With caching disabled every cached file counts as missing, so pinned entries
                // lose their pin and downloaded ones fall back to NONE.
                boolean cacheEnabled = CacheSettings.isEnabled();
                boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playlistMatches = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in for the
                    // current item, and currentItemIsCurrent is only consulted when the playlists
                    // match.
                    AudioItem currentItem = playlistMatches ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numItems = activity.playlist.size();
                    for (int index = 0; index < numItems; ++index) {
                        // Cancellation is checked before each item so onStop can stop the loop
                        // between items.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean currentItemIsCurrent = item.matches(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A pinned entry whose file is gone is unpinned; a DOWNLOADED
                                // entry is pinned if its file exists and reset to NONE otherwise.
                                if (cacheItem.pinned) {
                                    boolean cacheFileExists = cacheEnabled && activity.cacheFileExists(cacheItem.fileName);
                                    if (!cacheFileExists) {
                                        activity.cacheService.setPinned(uri, false);
                                        playlistChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheFileExists = cacheEnabled && activity.cacheFileExists(cacheItem.fileName);
                                    if (cacheFileExists) {
                                        activity.cacheService.setPinned(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    playlistChanged = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued entries start downloading when automatic download is on
                                // and the track is downloadable and not live.
                                if (queueEnabled && status == CacheItem.CacheState.QUEUED) {
                                    boolean canDownload = item.isDownloadable() && !item.type.isLiveStream();
                                    if (canDownload) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    boolean isCurrentItem = playlistMatches && currentItemIsCurrent;
                                    if (!isCurrentItem) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        playlistChanged = true;
                                    }
                                }
                            }
                            if (playlistMatches) {
                                // The service's current track gets STREAMING, PLAYING or PAUSED
                                // from the live service state; a stopped service leaves its entry
                                // as is.
                                if (currentItemIsCurrent) {
                                    boolean needNotify = true;
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        } else {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        }
                                    } else if (activity.audioService.isPaused()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    } else {
                                        needNotify = false;
                                    }
                                    if (needNotify) {
                                        playlistChanged = true;
                                        continue;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the pin and DOWNLOADED checks run.
                    int numItems = activity.playlist.size();
                    for (int index = 0; index < numItems; ++index) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    boolean cacheFileExists = cacheEnabled && activity.cacheFileExists(cacheItem.fileName);
                                    if (!cacheFileExists) {
                                        activity.cacheService.setPinned(uri, false);
                                        playlistChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheFileExists = cacheEnabled && activity.cacheFileExists(cacheItem.fileName);
                                    if (cacheFileExists) {
                                        activity.cacheService.setPinned(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService audioCacheService = activity.cacheService;
                }
            }
            return playlistChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so the cast holds; a cancelled task leaves
            // the list alone.
            boolean playlistChanged = (Boolean) result;
            if (!isCancelled()) {
                // Rows are redrawn only when an entry changed and the list still exists.
                if (playlistChanged && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
