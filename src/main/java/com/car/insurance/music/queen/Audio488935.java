/*
 * Runs an audio playlist screen. It builds the playlist or requests it, shows it in a
 * RecyclerView, and forwards play, pause, seek, skip, shuffle and repeat choices to a bound
 * AudioService through start intents. onStart binds the playback and cache services and registers
 * local broadcast receivers. onStop saves the playlist, unbinds and unregisters, so code that
 * reaches audioService or cacheService checks for null. Playlist loading, expansion and saving go
 * through the playlist manager service, whose broadcasts replace the playlist and sync it with the
 * service. Context-menu actions fetch track info in background tasks, share tracks, manage cached
 * downloads, or set a track as a system sound after permission checks.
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
 * The activity is its own click listener, item-click listener and context-menu listener.
 * refreshPlaylistView passes it three times to the PlaylistAdapter constructor, so adapter rows
 * call back into onItemClick and populateContextMenu here.
 */
public class Audio488935 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Ids for the managed-dialog API. onCreateDialog builds each dialog once until removeDialog
     * drops it. onPrepareDialog runs on every show: it fills the info view, or starts a fetch for
     * the progress dialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Shown while a metadata task runs. Its prepare branch reads pendingTrack to choose and start
     * the right fetch, so pendingTrack must be set before showDialog is called with this id.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean sEnabled = true;
    /**
     * Static, so every instance of the screen shares it. isParentReachable asks it whether the
     * parent labelled "material" can be reached from this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    /**
     * Text last passed to setTrackTitle. It is saved under StatusText, and it is compared with the
     * no_track string to decide whether a stopped state or refresh may overwrite the title.
     */
    private String statusText;
    /**
     * Taken from the binder in playbackConnection and cleared only in onDestroy. It is null until
     * the first bind completes, so every use below is guarded.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Tracks whether cacheConnection is live, so onStart does not bind twice and onStop only
     * unbinds a real binding.
     */
    private boolean cacheBound;
    /**
     * Set when the cache service connects. When it is null, cache actions fall back to start
     * intents aimed at AudioCacheService.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcaster;
    /**
     * Background pass that lines cache entries up with the playlist. A new one starts on each
     * cache connection, and onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog. onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog. It is saved across recreation, reapplied after the
     * description is set, and reset to 0 whenever a fresh result arrives.
     */
    int trackInfoScrollY;
    /**
     * Strings shown by the track info dialog. applyTrackInfo fills them and they are saved in the
     * instance state; a null or empty string hides the matching heading, divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is saved as GettingTrackInfo so a recreated screen can
     * restart the fetch, and it is cleared once a result arrives or the fetch is cancelled.
     */
    AudioItem pendingTrack;
    /**
     * Running metadata task. The progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo clears it when a result arrives.
     */
    MetadataTask trackInfoTask;
    /**
     * isTrackInfoChanged compares each track's uri with this value. A live stream whose uri equals
     * it skips the network fetch and opens the dialog with only its own title and description.
     */
    volatile String lastBadHtml; // This is accessed from worker threads.
    /**
     * True when the track resources need the playlist manager to build the list. It drives the
     * refresh menu item, the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Asks to start track 0 once both the playlist and the service are ready. onServiceConnected
     * or refreshPlaylistView clears it once it has been handled.
     */
    private boolean autoPlayPending;
    /**
     * Set while a retained instance is handed over across a configuration change, and cleared
     * again in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item of the options menu. It is null before the menu exists or when needRefresh is
     * false; startRefreshAnimation and stopRefreshAnimation expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh animation was requested before the menu existed, so
     * onCreateOptionsMenu can start it. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is true only for manager-built playlists
     * and is saved across recreation.
     */
    private boolean needRefresh;
    /**
     * True while the info dialog is open. Both dialog buttons clear it. onSaveInstanceState uses
     * it to decide whether to record the scroll offset, and onPrepareDialog needs it before
     * filling the view.
     */
    boolean showingTrackInfo;
    /**
     * The screen's own playlist. The service may hold a separate object for the same list;
     * onServiceConnected adopts the service's object when isSameAs matches, so both then share the
     * current index.
     */
    private Playlist playlist;
    private ActiveRequest pendingLoader;
    /**
     * Views looked up lazily. onStop clears seekBar so the next refresh finds it again;
     * refreshPlayerState also looks it up afresh every time.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    /**
     * Cached title view. playTrack and onStop null it, and refreshPlayerState treats a null cache
     * as a cue to rewrite the title from the service.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Resource id from AppInfo.getAppNameResId, used to fetch the app name for fallback share
     * text. -1 means it has not been resolved yet.
     */
    int colorSource = -1;
    /**
     * Pending system-sound request: the type (1 ringtone, 2 notification, 3 alarm) and the
     * playlist position. They are kept across the settings and permission round trips and reset to
     * -1 when the flow ends.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionCode = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Reused by showToast, so a new message replaces the toast on screen instead of queuing behind
     * it.
     */
    private Toast toast = null;
    /**
     * Starting tint for the transport icons and time labels until applyColors derives one from the
     * toolbar theme or a swatch.
     */
    private int defaultColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators. applyColors sets it from defaultColor or the
     * theme swatch.
     */
    private int accentColor = -536870913;
    /**
     * serviceBound marks a live playback connection. serviceBinding stops onStart from sending a
     * second bindService while one is in flight; onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Gates for the context-menu entries and their actions. A false flag hides the entry in
     * populateContextMenu and also makes onContextItemSelected ignore that group.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    /**
     * Gates the per-track share entry in the context menu.
     */
    private boolean canShare = true;
    /**
     * Decides whether the toolbar share action stays in the menu, always shown as an action with
     * its share icon.
     */
    private boolean showShareAction = true;
    /**
     * Phase of the blink. The next tick shows the current time when this is true and hides it when
     * false, then flips it.
     */
    private boolean progressBlinkOn = false;
    /**
     * Main-thread handler created with the activity. Task callbacks use it to post dialog changes
     * back to the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate; -1 until it has been read.
     */
    private int rotation = -1;
    /**
     * Track index from the AutoPlayTrack launch extra; -1 means none. It is consumed the first
     * time it can be played, so later reconnects do not restart it.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Runs on each (re)connect to the playback service. It reconciles this screen's playlist with
     * the service's, then handles any pending autoplay and redraws the mode buttons.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // Unwraps the service instance carried by the ServiceBinder. From here until onStop or
            // a disconnect, calls on audioService reach the running player.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

            serviceBound = true;

            // Refreshing first makes the seek bar, buttons and title match the service before the
            // playlist is reconciled below.
            refreshPlayerState();
            traceMissingView();

            /* Make sure progress blinks if service is paused when we (re)connect */
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                startProgressBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // If the service already holds an equivalent list, its object replaces ours,
                    // so the service and the adapter advance the same current index and state.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;

                        // Clears the service's error counter and autoplay flag now that this
                        // screen controls playback.
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        traceCache();

                        // Points the adapter at the shared object, so highlighted rows follow the
                        // service's current index.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // The service has no list or an empty one, so it receives ours; play commands
                    // then act on this screen's tracks.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                }
                traceCache();
                // A specific launch index wins over the generic autoplay flag, which starts at
                // track 0. Both are cleared after use, so a later reconnect does not play again.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Shuffle and repeat indicators are redrawn from the stored preferences once the
            // service is available.
            updateModeButtons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only marks the binding as lost. audioService keeps its last value until onDestroy,
            // and onStart will bind again.
            serviceBound = false;
        }
    };

    /**
     * On connect it prepares the cache files and starts a CacheSyncTask. On disconnect it only
     * clears the flags.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Sets the active cache file, then merges this screen's own cache file into it, both
            // before the sync task reads cache entries.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMergeFile("Audio488935_cache.dat");
            // A fresh task for each connection. owner must be set before execute because
            // doInBackground reads every field through it.
            cacheTask = new CacheSyncTask();
            cacheTask.owner = Audio488935.this;
            cacheTask.execute();
            traceCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Drops any pending loader reference along with the lost connection.
            pendingLoader = null;
            traceCache();
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible while playback is
     * paused. stopProgressBlink stops the timer and forces the label visible.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Ticks before the label has been looked up do nothing, so the phase does not change
            // either.
            if (timeCurrentView != null) {
                if (progressBlinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                progressBlinkOn = !progressBlinkOn;
            }
        }
    });

    /**
     * Polls the service for its position and updates the bar and time label. It reschedules itself
     * every 1000 ms while the service plays; the loop ends when playback stops or the seek bar is
     * gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // -1 means the service has no position. The bar is still given the value, but
                    // the label shows 0:00 instead of a formatted time.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(formatTime(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }

                    // Reposting only while playing means a pause or stop ends the polling loop on
                    // its own.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                // With no seek bar the loop is not rescheduled; refreshPlayerState starts it again
                // later.
                traceMissingView();
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker, naming the "material" parent style.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String [] getParentClassNamesArray() {
        // Class names of the possible parent activities, read from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Title reported to analytics, the same string resource used for the toolbar.
        return getString(R.string.Audio488935_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Inflates the main audio layout. The control stub and recycler looked up in onCreate come
        // from it.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcaster = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio488935_activity_title);

        // Inflates the transport controls in place. -1 as the inflated id makes the inflated root
        // keep the id its own layout gives it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View stubView = stub.inflate();
            if (stubView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Play and pause are kept in fields so updatePlayPauseButtons can toggle them. The other
        // controls only need their click listener.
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
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter changes do not change its own size, which avoids
        // full relayouts when rows update.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolves the app-name resource once per instance.
        if (colorSource == -1) {
            colorSource = AppInfo.getAppNameResId(this);
        }

        // Set when a metadata fetch was running at save time. It forces maxAge 0 for the playlist
        // load below.
        boolean trackInfoDeferred = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key LastBad7Html must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null item means the progress dialog's fetch was interrupted. Restoring
            // pendingTrack lets its onPrepareDialog start the fetch again.
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                trackInfoDeferred = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Reapplies the last now-playing text before the service reconnects, so the title does
            // not flash back to empty.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady", false);
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction", false);
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = getIntent();
        // Read only on a fresh launch. After recreation savedInstanceState is non-null, so a
        // rotation does not replay the requested track.
        if (startIntent != null && savedInstanceState == null) {
            autoPlayTrackIndex = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the manager is idle, this decides between a manager-built list and one built straight
        // from resources. If the manager is busy, the flags are restored and the pending broadcast
        // delivers the list.
        if (!Audio488935_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio488935_track_types, R.array.Audio488935_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // maxAge is 0 while track info is open or pending, otherwise 86,400,000 ms (24
                // hours). It is passed to the manager as MAX_AGE_MILLISECS.
                long maxAge = (showingTrackInfo || trackInfoDeferred) ? 0 : 86400000;
                loadPlaylist(maxAge);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio488935/playlist_7";
                // Builds the list directly from the four resource arrays: files, titles,
                // descriptions and types. Shuffle and repeat come from the stored preferences and
                // the class name serves as the playlist id.
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Audio488935_track_files,
                        R.array.Audio488935_track_titles,
                        R.array.Audio488935_track_descriptions,
                        R.array.Audio488935_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.playlistId = getClass().getName();
                playlist = resourceBuilder.build();

                // Attaches the adapter and applies any pending autoplay at once, because no
                // manager broadcast will follow.
                refreshPlaylistView();
            }
        }
        else {
            // On recreation the saved flags are kept. On a fresh start they are recomputed from
            // the resources.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio488935_track_types, R.array.Audio488935_track_files);
                needRefresh = playlistExpandable;
            }
            // The spinner starts only for an expansion in progress, not for a plain load.
            boolean inProgress = Audio488935_PlaylistManager.isExpanding(this);
            if (inProgress) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Loads an ad into the content ad container. onDelayedAdLoad repeats this later.
        AdHelper.loadInto(this, adLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Captures the current display rotation for this instance.
            rotation = display.getRotation();
        }

        // -1 asks applyColors to derive the colors from the toolbar theme.
        applyColors(-1);
    }

    /**
     * -1 means the primary color of the toolbar theme overlay becomes defaultColor; any other
     * value is used as it is. If no toolbar theme resolves with -1, defaultColor keeps its
     * previous value. accentColor is then the theme swatch derived from defaultColor, or
     * defaultColor itself. Transport icons and time labels get defaultColor; the shuffle and
     * repeat indicators get accentColor.
     */
    private void applyColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                defaultColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeOverlay(this, toolbarTheme));
            }
        }
        else {
            defaultColor = color;
        }
        accentColor = defaultColor;
        int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getSwatchColor(ThemeUtils.getThemeOverlay(this, toolbarTheme), defaultColor);
        }
        ImageView imageView;
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN keeps each icon's shape and replaces its pixels with the tint color.
            imageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(defaultColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(defaultColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(defaultColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int activitySwatch, int statusSwatch) {
        if (activitySwatch != -1) {
            this.toolbarColor = activitySwatch;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(statusSwatch);
    }

    private static String getEventName() {
        // Lowercases the type label, so the result is always "audio_event".
        String eventName = "Audio".toLowerCase() + "_event";
        return eventName;
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        Intent serviceIntent;
        // serviceBinding blocks a second bindService between this call and onServiceConnected.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START action and player type 0 travel with the bind intent. BIND_AUTO_CREATE
            // creates the service if it is not already running.
            serviceIntent = new Intent("com.car.insurance.music.queen.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.car.insurance.music.queen.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playbackConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The cache service binds separately. Its connection starts the cache sync task.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // Playback broadcasts: state, now-playing text, position, track change and error.
            // AudioServiceReceiver handles them.
            IntentFilter audioFilter = new IntentFilter("com.car.insurance.music.queen.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.car.insurance.music.queen.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.car.insurance.music.queen.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.car.insurance.music.queen.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.car.insurance.music.queen.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                // Registered through LocalBroadcastManager, so only broadcasts sent inside this
                // app's process reach the receiver.
                localBroadcaster.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.car.insurance.music.queen.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.car.insurance.music.queen.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcaster.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            // Playlist manager outcomes: loaded, not loaded, saved, expanded and error, all
            // handled by PlaylistManagerReceiver.
            IntentFilter playlistFilter = new IntentFilter("com.car.insurance.music.queen.Audio488935.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.car.insurance.music.queen.Audio488935.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.car.insurance.music.queen.Audio488935.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.car.insurance.music.queen.Audio488935.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.car.insurance.music.queen.Audio488935.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcaster.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Updates the controls right away. With no service yet they show the idle state; after a
        // restart, the previously bound service reference is used until the new connection
        // arrives.
        refreshPlayerState();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio488935_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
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
        savePlaybackPosition();
        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadInto(this, adLayout);
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            boolean saving = Audio488935_PlaylistManager.isSavingOrExpanding(this);
            if (!saving) {
                savePlaylist();
            }
        }

        // Cancelled before unbinding, because its loop reads cacheService and audioService on
        // every step and stops once isCancelled is true.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // The flags are reset here because unbindService does not trigger onServiceDisconnected.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            localBroadcaster.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcaster.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcaster.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the cached views makes the next refresh look them up again, and a null title
        // view lets refreshPlayerState rewrite the title.
        trackTitleView = null;
        seekBar = null;
        // Collapses the refresh action view and clears the pending-start flag.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the hand-over of a retained instance during a configuration change; onPause clears
        // the mark again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null) {
            // Saved only while a fetch is pending. Its presence tells onCreate to reload the
            // playlist with maxAge 0.
            outState.putParcelable("GettingTrackInfo", pendingTrack);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    /**
     * Publishes a playlist shell (folder, modes, id) through setCurrentPlaylist, then starts the
     * manager with the four resource ids, the JSON file name and a save-after-expanding flag.
     * PlaylistManagerReceiver handles the resulting EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.car.insurance.music.queen.Audio488935.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio488935_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio488935/playlist_7";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        // The shell has to be in place before startService, because the manager picks it up from
        // its static slot rather than from the intent.
        Audio488935_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.FILES_RES_ID", R.array.Audio488935_track_files);
        intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio488935_track_titles);
        intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio488935_track_descriptions);
        intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio488935_track_types);
        intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.FILENAME", "Audio488935_playlist.json");
        intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // Starts the spinner, or defers it until the menu exists.
        startRefreshAnimation();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then restores the saved
     * scroll position. Pending autoplay starts only when the service is stopped, or paused on a
     * different list, so a paused track of this same list is not replaced. Either way the request
     * is consumed.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio488935));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        // Without a playlist or a service, the autoplay request stays pending for
        // onServiceConnected.
        if (playlist == null || audioService == null) return;
        if (autoPlayTrackIndex >= 0) {
            boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
                playTrack(autoPlayTrackIndex);
            }
            autoPlayTrackIndex = -1;
            autoPlayPending = false;
        }
        else if (autoPlayPending) {
            boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
                playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    @Override
    public final void onItemClick(int position) {
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Marks the index as current on our playlist, hands that playlist to the service, and sends
     * the service's play action with the index. Nothing is sent when the adapter has no item at
     * that index or the service is not bound. If the connection was lost, the same play intent is
     * used to bind again.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // Set before the checks below, so the highlighted row moves even when playback cannot
            // start.
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (track == null || audioService == null) return;
        audioService.setPlaylist(playlist);
        audioService.errorCount = 0;
        audioService.setAutoPlay(false);

        // Built from the service's own play action and class, so the command reaches the instance
        // that is already bound.
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.car.insurance.music.queen.extra.TRACK_INDEX", trackIndex);
        startService(intent);

        // Forces the next refreshPlayerState to take the new now-playing text from the service.
        trackTitleView = null;

        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, playbackConnection, BIND_AUTO_CREATE);
        }
        else {
            refreshPlayerState();
        }
    }

    /**
     * A named preferences file for the shuffle and repeat modes, separate from the per-activity
     * preferences used for the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.car.insurance.music.queen.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and to our playlist, redraws the indicator, stores the mode
     * name under REPEAT_MODE, and shows resultText when it is not empty. Menu choices pass null,
     * so they change the mode without a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String resultText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatButton(mode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes to disk before returning, so getRepeatMode sees the new value at
                // once.
                editor.commit();
            }
        }
        if (resultText != null && !resultText.isEmpty()) {
            showToast(resultText);
        }
    }

    /**
     * Our list is reshuffled on every SHUFFLE choice. The service's list is reshuffled only when
     * its order differs from ours or we have no list, so when both are the same object it is not
     * shuffled twice. SEQUENTIAL only changes the mode field.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String resultText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // A null playlist counts as a different order, so the service's list is still
                // shuffled.
                if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleButton(mode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (resultText != null && !resultText.isEmpty()) {
            showToast(resultText);
        }
    }

    /**
     * loadRepeatMode falls back to OFF itself, so the fallbacks below run only when the
     * preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // 1. loadRepeatMode() from saved prefs
        // 2. if loadRepeatMode() is null, get current playlist repeat mode
        // 3. if current playlist is null, get audioService repeat mode
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup order as getRepeatMode. Stored preferences default to SEQUENTIAL, so the later
     * fallbacks run only without a preferences object.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = loadPlaylistMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored name matches no RepeatMode
            // constant.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    private Playlist.ShuffleMode loadPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored name matches no ShuffleMode
            // constant.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * Reads listIndex from the per-activity preferences and scrolls there; with nothing stored it
     * scrolls to 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstVisibleItemIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(firstVisibleItemIndex);
            }
        }
    }

    /**
     * Stores the first completely visible row under listIndex, plus the playlist's player state
     * and current index. NO_POSITION, for example with an empty list, is stored as 0.
     */
    private void savePlaybackPosition() {
        if (layoutManager == null) return;

        int currentPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (currentPosition == RecyclerView.NO_POSITION) {
            currentPosition = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", currentPosition);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleSubmenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleSubmenuItem != null) {
            SubMenu shuffleMenu = shuffleSubmenuItem.getSubMenu();
            if (shuffleMenu != null) {
                // Anything other than SEQUENTIAL checks the shuffle-on item.
                MenuItem shuffleSubmenuOption =  shuffleMenu.findItem(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleSubmenuOption != null) {
                    shuffleSubmenuOption.setChecked(true);
                }
            }
        }
        MenuItem repeatSubmenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatSubmenuItem != null) {
            SubMenu repeatMenu = repeatSubmenuItem.getSubMenu();
            if (repeatMenu != null) {
                MenuItem repeatSubmenuOption;
                // OFF, and any other value, checks the repeat-off item.
                Playlist.RepeatMode mode = getRepeatMode();
                if (mode == Playlist.RepeatMode.ONE_TRACK) {
                    repeatSubmenuOption = repeatMenu.findItem(R.id.repeat_mode_single);
                }
                else if (mode == Playlist.RepeatMode.ALL_TRACKS) {
                    repeatSubmenuOption = repeatMenu.findItem(R.id.repeat_mode_all);
                }
                else {
                    repeatSubmenuOption = repeatMenu.findItem(R.id.repeat_mode_off);
                }
                if (repeatSubmenuOption != null) {
                    repeatSubmenuOption.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved first because the expansion result goes through
                // refreshPlaylistView, which scrolls back to the stored row.
                savePlaybackPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                // Uses the service's now-playing text, plus the item uri when the item is
                // shareable. Example: now playing "Song" with a shareable item gives the
                // listening_to text for "Song", a space, then the uri. Without a service track,
                // our current item is described instead.
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = getListeningToText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    /* Fall back to the app name as the share text */
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, colorSource));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_all:
                // Unlike the repeat indicator button, these menu items do nothing without a
                // playlist; handled then stays false and the superclass gets the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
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
            case R.id.stop:
                // Sends the service's stop action. The item counts as handled even without a
                // service.
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                // Only shows the no_current_track message; the list does not scroll.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    private boolean isPlayingThisPlaylist() {
        // True when the service holds a list that isSameAs ours. Most service-driven UI updates
        // are filtered through this check.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    public final void populateContextMenu(ContextMenu menu, int indexInfo) {
        if (playlist != null && playlist.isValidIndex(indexInfo)) {
            AudioItem selectedItem = playlist.getItem(indexInfo);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                // Group 6 opens the track info dialog for this row.
                menu.add(6, indexInfo, 0, R.string.audio_context_menu_track_info);
            }
            else {
                // Without an item the header falls back to a generic title and the info entry is
                // left out.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (canSetRingtone) {
                if (isPhoneDevice()) {
                    menu.add(1, indexInfo, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (canSetNotificationSound) {
                menu.add(2, indexInfo, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarmSound) {
                menu.add(3, indexInfo, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, indexInfo, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int position = item.getItemId();
        if (position == -1) return super.onContextItemSelected(item);
        switch (item.getGroupId()) {
            case 1:
                if (canSetRingtone) {
                    // Without write-settings access the flow detours through the settings screen,
                    // and onActivityResult then continues with the storage check.
                    if (canWriteSettings()) {
                        checkStoragePermission(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }
                break;
            case 2:
                if (canSetNotificationSound) {
                    if (canWriteSettings()) {
                        checkStoragePermission(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                }
                break;
            case 3:
                if (canSetAlarmSound) {
                    if (canWriteSettings()) {
                        checkStoragePermission(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                }
                break;
            case 4:
                // Shares the listening_to text for the chosen row; without a title or uri the text
                // is built from the app name. Failures show a toast instead.
                if (canShare) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            String shareText = getListeningToText(selectedItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, colorSource));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6:
                // pendingTrack must be set before showDialog, because onPrepareDialog reads it to
                // choose and start the fetch.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        pendingTrack = selectedItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case 11:
                // Download, then play. A play intent for this row, carrying a PendingIntent that
                // reloads the saved JSON playlist, is wrapped in a PendingIntent and given to the
                // cache service. Live streams and items that cannot be downloaded are skipped.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isDownloadable()) {
                        if (!selectedItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from
                            // RequestCodes.next(). Extras do not count when PendingIntents are
                            // matched, so a shared code could make one track's intent reuse
                            // another's.
                            int intentRequestCode = RequestCodes.next();
                            Playlist updatePlaylist = playlist;
                            String title = selectedItem.title;

                            Intent intent = new Intent("com.car.insurance.music.queen.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.car.insurance.music.queen.extra.TRACK_INDEX", position);
                            intent.putExtra("com.car.insurance.music.queen.extra.PLAYER_TYPE", 0);
                            if (updatePlaylist != null) {
                                intent.putExtra("com.car.insurance.music.queen.extra.PLAYLIST_ID", updatePlaylist.id);
                            }
                            intent.putExtra("com.car.insurance.music.queen.extra.PLAYLIST_MANAGER_PREFIX", Audio488935_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.car.insurance.music.queen.extra.TITLE", title);
                            }
                            Intent loadPlaylistIntent = Audio488935_PlaylistManager.createLoadIntent(this, "Audio488935_playlist.json");
                            intent.putExtra("com.car.insurance.music.queen.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));

                            PendingIntent resultIntent = PendingIntent.getService(this, intentRequestCode, intent, 0);

                            if (resultIntent != null) {
                                // With the cache service bound the call is direct; otherwise the
                                // same request goes out as a DOWNLOAD start intent, which also
                                // starts the service.
                                if (cacheService != null) {
                                    cacheService.startDownload(selectedItem.uri, false, true, resultIntent);
                                }
                                else {
                                    Intent cacheIntent = new Intent("com.car.insurance.music.queen.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.car.insurance.music.queen.extra.FROM_URI", selectedItem.uri);
                                    cacheIntent.putExtra("com.car.insurance.music.queen.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.car.insurance.music.queen.extra.AUTOPLAY_INTENT", resultIntent);
                                    startService(cacheIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            case 12:
                // Download only. It uses the bound service when available, otherwise a DOWNLOAD
                // intent with AUTOPLAY set to false.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isDownloadable()) {
                        if (!selectedItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(selectedItem.uri);
                            }
                            else {
                                Intent cacheIntent = new Intent("com.car.insurance.music.queen.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.car.insurance.music.queen.extra.FROM_URI", selectedItem.uri);
                                cacheIntent.putExtra("com.car.insurance.music.queen.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service. Without it nothing happens, but the
                // item still counts as handled.
                if (playlist != null && cacheService != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            case 14:
                // Groups 14 and 15 both start playback of the row.
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pauses only when the row is the current item of the list the service is playing;
                // otherwise nothing happens.
                if (audioService != null && playlist != null) {
                    boolean playingThis = isPlayingThisPlaylist();
                    if (playingThis && playlist.isCurrent(position)) {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case 17:
                // Stops under the same condition as the pause group above.
                if (audioService != null && playlist != null) {
                    boolean playingThis = isPlayingThisPlaylist();
                    if (playingThis && playlist.isCurrent(position)) {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            case 18:
                // Restart from 0. For the row currently playing, the service seeks to 0 and the
                // stored progress is cleared. For any other row only the stored progress is
                // cleared, and only with the cache bound. Rows are redrawn only when something
                // changed.
                if (audioService != null && playlist != null) {
                    boolean playingThis = isPlayingThisPlaylist();
                    if (playingThis && playlist.isCurrent(position)) {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);

                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        handled = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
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
            case 19:
                // Deletes the cached copy directly, or through a DELETE intent when the cache
                // service is not bound.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(selectedItem.uri);
                        }
                        else {
                            Intent cacheIntent = new Intent("com.car.insurance.music.queen.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.car.insurance.music.queen.extra.FROM_URI", selectedItem.uri);
                            startService(cacheIntent);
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
     * Defaults to true when no TelephonyManager is available. Only PHONE_TYPE_NONE, as on a device
     * without a cellular radio, counts as no phone.
     */
    private boolean isPhoneDevice() {
        boolean isPhone = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                isPhone = false;
            }
        }
        return isPhone;
    }

    /**
     * Stores the request so the asynchronous callbacks can finish it. If the permission is already
     * granted, the sound is set at once; otherwise the system is asked, with a rationale dialog
     * first when it suggests one. The type also serves as the permission request code that
     * onRequestPermissionsResult switches on.
     */
    private void checkStoragePermission(int type, int position) {
        pendingPermissionRequest = type;
        pendingPermissionCode = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored type, which was set from the type argument
                                // above.
                                ActivityCompat.requestPermissions(Audio488935.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            // Cancel or any other button ends the flow and clears the pending
                            // request.
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionCode = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionCode = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String []{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Maps types 1, 2 and 3 to the RingtoneManager ringtone, notification and alarm
            // constants.
            switch (type) {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionCode = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Back or an
     * outside tap goes to cancelListener.
     */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionCode = -1;
    }

    /**
     * On API 23 and later, writing system settings needs the user to grant it on a settings
     * screen. OK opens that screen for this app's package with request code 50, and
     * onActivityResult resumes the flow from the stored fields.
     */
    private void requestWriteSettings(int type, int position) {
        pendingPermissionRequest = type;
        pendingPermissionCode = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:{
                        Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        permissionIntent.setData(Uri.parse("package:com.car.insurance.music.queen"));
                        startActivityForResult(permissionIntent, 50);
                    }
                    break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionCode = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionCode = -1;
            }
        });
    }

    /**
     * Below API 23 (M) the permission is granted at install time, so no check is needed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Called with a fetch result. It clears the task and the pending item at once, then posts the
     * dialog work to the main thread: the progress dialog is replaced by the info dialog, with the
     * scroll reset to 0.
     */
    void showTrackInfo(final AudioItem trackItem, final StreamInfo result) {
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog rather than dismiss, so the next fetch builds a fresh progress
                    // dialog.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    applyTrackInfo(trackItem, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isTrackInfoChanged(trackItem.uri);
                }
            });
        }
    }

    /**
     * result is compared by identity with StreamInfo.empty(). With a result, the title becomes
     * the item title, a blank line, then the stream title, e.g. "Song", blank, "Live Show". A
     * status of 0 reads as offline and any other value as online. Artist, album and year are
     * always cleared, so their rows stay hidden.
     */
    private void applyTrackInfo(AudioItem trackItem, StreamInfo result) {
        if (result != null && result != StreamInfo.empty()) {
            String newline = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = trackItem.title + newline + newline + result.getSongTitle();
            }
            else {
                trackInfoTitle = trackItem.title;
            }
            // Builds five status lines (status, current and unique listeners, peak, max, bitrate)
            // joined by the platform line separator, with no break after the last one.
            String connectionStatus = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            String currentListeners = getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
            String peakListeners = getString(R.string.metadata_peak_listeners, result.peakListeners);
            String maxListeners = getString(R.string.metadata_max_listeners, result.maxListeners);
            String bitrate = getString(R.string.metadata_bitrate, result.bitrate);
            trackInfoShoutcast = "";
            trackInfoShoutcast += connectionStatus + newline;
            trackInfoShoutcast += currentListeners + newline;
            trackInfoShoutcast += peakListeners + newline;
            trackInfoShoutcast += maxListeners + newline;
            trackInfoShoutcast += bitrate;
        }
        else {
            // Without stream info only the item's own title and description remain, and the stream
            // section is hidden.
            trackInfoTitle = trackItem.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = trackItem.description;
    }

    /**
     * False for a null url or one equal to lastBadHtml. A live stream then skips its fetch.
     */
    private boolean isTrackInfoChanged(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        AlertDialog.Builder builder;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // Both ways out clear the flag, so onSaveInstanceState stops recording the
                        // scroll offset.
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog infoDialog = new ProgressDialog(this);
                dialog = infoDialog;
                infoDialog.setMessage(getString(R.string.getting_track_info));
                infoDialog.setIndeterminate(true);
                // Back cancels the running fetch, and removeDialog drops the dialog so it is
                // rebuilt next time. If no task is running, the cancel leaves the fields as they
                // are.
                infoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
        super.onPrepareDialog(id, dialog);
        TextView textView;
        View view;
        TextView contentView;
        View lineView;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each section's heading, divider and text become visible together, only when the
                // section's string is non-empty; otherwise all three are GONE.
                if (showingTrackInfo && trackInfoView != null) {
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // A missing or empty title shows the track_has_no_title string.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        }
                        else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    view = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    contentView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (view != null) view.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (contentView != null) {
                            contentView.setText(trackInfoArtist);
                            contentView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (view != null) view.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (contentView != null) {
                            contentView.setVisibility(View.GONE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    contentView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (view != null) view.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (contentView != null) {
                            contentView.setText(trackInfoAlbum);
                            contentView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (view != null) view.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (contentView != null) {
                            contentView.setVisibility(View.GONE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    contentView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (view != null) view.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (contentView != null) {
                            contentView.setText(trackInfoYear);
                            contentView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (view != null) view.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (contentView != null) {
                            contentView.setVisibility(View.GONE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    contentView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (view != null) view.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (contentView != null) {
                            contentView.setText(trackInfoShoutcast);
                            contentView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (view != null) view.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (contentView != null) {
                            contentView.setVisibility(View.GONE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    contentView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (view != null) view.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (contentView != null) {
                            contentView.setText(trackInfoDescription);
                            contentView.setVisibility(View.VISIBLE);
                            // Posting delays the scroll until the new text has been laid out.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (view != null) view.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (contentView != null) {
                            contentView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                // Chooses a fetch by item type. Live streams use StreamInfoTask unless the uri
                // equals lastBadHtml; assets read tags through an AssetFileDescriptor; anything
                // else uses RemoteMetadataTask on the uri. Each branch returns early, and results
                // come back through callbacks built with this activity.
                final AudioItem trackItem = pendingTrack;
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        if (isTrackInfoChanged(trackItem.uri)) {
                            pendingTrack = trackItem;
                            TrackLoaderListener callback = new TrackLoaderListener(this, trackItem);
                            StreamInfoTask shoutcastTask = new StreamInfoTask(callback);
                            trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{trackItem.uri});
                            return;
                        }
                        // Known bad stream: the network is skipped and the dialog shows the item's
                        // own title and description.
                        showTrackInfo(trackItem, StreamInfo.empty());
                        return;
                    }
                    pendingTrack = trackItem;
                    Audio488935TrackInfoCallback callback = new Audio488935TrackInfoCallback(this, trackItem);
                    if (trackItem.isAsset()) {
                        AssetMetadataTask assetInfoTask = new AssetMetadataTask(callback);
                        trackInfoTask = assetInfoTask;
                        try {
                            final String fileName = trackItem.uri;
                            // The asset path is folder/file, for example
                            // Audio488935/playlist_7/track.mp3, or just the file name when the
                            // folder is null or empty.
                            final String foldername = playlist != null ? playlist.folder : "Audio488935/playlist_7";
                            String assetName = (foldername != null && !"".equals(foldername) ?
                                    foldername + "/" + fileName :
                                    fileName);
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(trackItem, StreamInfo.empty());
                                    }
                                });
                            }
                            return;
                        }
                    }
                    RemoteMetadataTask metadataTask = new RemoteMetadataTask(callback);
                    trackInfoTask = metadataTask;
                    metadataTask.execute(new String[]{trackItem.uri});
                    return;
                }
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed on the next pass of the main loop.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingPermissionCode != -1) {
                        checkStoragePermission(pendingPermissionRequest, pendingPermissionCode);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionCode = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Refuses when external storage is not mounted, the index is invalid, the item is a live
     * stream, or a ringtone is requested on a device without telephony, showing a toast each time.
     * Otherwise it hands the item, the folder and the sound type to SetRingtoneService.
     */
    private void setAsSound(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.car.insurance.music.queen.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.car.insurance.music.queen.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.car.insurance.music.queen.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Alarm is checked first; ringtone and notification go through the switch. Any other type
     * throws IllegalArgumentException, e.g. 99 gives "Invalid type: 99".
     */
    private String getSoundTypeName(int type) {
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    return getString(R.string.ringtone);
                case RingtoneManager.TYPE_NOTIFICATION:
                    return getString(R.string.notification_sound);
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            }
        }
        return getString(R.string.alarm_sound);
    }

    private static boolean isExternalStorageMounted() {
        // True only in the MEDIA_MOUNTED state; read-only or removed storage counts as not
        // mounted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Formats "title (artist, album, year)" with only the parts that are present, then adds a
     * space and the uri for shareable items. Example: title "Song", artist "Band", album "Live"
     * and no year give "Song (Band, Live)". Without a title the uri alone is used, without an item
     * an empty string; the result is always wrapped in listening_to.
     */
    private String getListeningToText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // The title is non-empty in this branch, so shareable items always get a space
                // before the uri.
                text = item.isShareable() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * False without a bound cache service or a file name; otherwise checks that the path the cache
     * service reports exists on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    private static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    private void resetProgress() {
        // Looks the bar up again if onStop cleared it, then zeroes the bar and the label.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startProgressBlink() {
        // Starts the blink timer, which toggles the current-time label on each tick.
        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }

    // Hands the new playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service's list already equals ours, the new list only takes over the
                // player state and is then handed to the service.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service holding an unrelated list is left untouched.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Trusts the service list's current index while it still points at the item
                    // being played. Otherwise the new list is searched by item, then by uri. An
                    // invalid result leaves the new list's index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem servicePlayingItem = audioService.getCurrentItem();
                        if (servicePlayingItem != null) {
                            index = newPlaylist.indexOf(servicePlayingItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(servicePlayingItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            // Handing over the new list resets the service's error counter.
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    private void updateModeButtons() {
        // Redraws both indicators from the resolved modes: preferences first, then the playlist or
        // the service.
        updateShuffleButton(getPlaylistMode());
        updateRepeatButton(getRepeatMode());
    }

    private static boolean traceRefresh() {
        return true;
    }

    private static boolean traceMissingView() {
        return false;
    }

    private static boolean traceNowPlaying() {
        return true;
    }

    private static boolean traceCache() {
        return false;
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

    /**
     * LOADED and EXPANDED replace our playlist with the manager's current one while keeping the
     * current shuffle and repeat modes. NOT_LOADED falls back to an expansion, and ERROR_EXPANDING
     * stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.car.insurance.music.queen.Audio488935.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the swap. It is true when a service is bound and either has no
                // list or holds one that isSameAs the old playlist.
                boolean playingThis = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                // The modes are read before the swap, so the new list takes the current choices
                // instead of its own.
                Playlist.RepeatMode previousRepeatMode = getRepeatMode();
                Playlist.ShuffleMode previousShuffleMode = getPlaylistMode();
                Playlist newPlaylist = Audio488935_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = previousRepeatMode;
                    playlist.shuffleMode = previousShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeButtons();
                    // Writes the list back to the JSON file, now carrying the current modes.
                    savePlaylist();
                    if (playingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    traceRefresh();
                    refreshPlayerState();
                    traceMissingView();

                    // Resumes the blink if the service is paused on this list.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        startProgressBlink();
                    }
                    traceCache();
                }
            }
            else if ("com.car.insurance.music.queen.Audio488935.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A load that produced no playlist triggers a fresh expansion from the resources.
                expandPlaylist();
            }
            else if ("com.car.insurance.music.queen.Audio488935.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingThis = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Audio488935_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeButtons();
                    if (playingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    traceCache();
                }
                // The spinner stops even when the manager had no playlist to offer.
                stopRefreshAnimation();
                return;
            }
            else if ("com.car.insurance.music.queen.Audio488935.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.car.insurance.music.queen.Audio488935.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra holds a PlaylistStatus name. valueOf throws on any other
                // string.
                String message = intent.getStringExtra("com.car.insurance.music.queen.PlaylistManager.extra.STATUS");
                if (message != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(message);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            traceCache();
        }
    }

    /**
     * Ignores every broadcast while the service plays some other list, so this screen's controls
     * only follow its own playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) return;
            if ("com.car.insurance.music.queen.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.car.insurance.music.queen.extra.STATE");
                intent.getIntExtra("com.car.insurance.music.queen.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or names no PlayerState.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
                switch (state) {
                    // Shows the pause button and zeroes the bar before the new track reports a
                    // position.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopProgressBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Resets the bar and shows play. The title is blanked unless it already shows
                    // no_track.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopProgressBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // A full refresh reads the new duration and restarts the one-second
                    // progressUpdater.
                    case Playing:
                        traceRefresh();
                        refreshPlayerState();
                        updatePlayPauseButtons(true);
                        stopProgressBlink();
                        break;
                    // Shows play and starts blinking the time to mark the pause.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startProgressBlink();
                        break;
                }
                // Rows are redrawn on every state change so the playing row's marker follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.car.insurance.music.queen.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position comes from the SEEK_POSITION extra, defaulting to 0.
                    int pos = intent.getIntExtra("com.car.insurance.music.queen.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(formatTime(pos));
                    return;
                }
                traceMissingView();
            }
            else if ("com.car.insurance.music.queen.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                traceNowPlaying();
                String newStatus = intent.getStringExtra("com.car.insurance.music.queen.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. While stopped, a real title is blanked instead,
                // as in the Stopped branch.
                if (newStatus == null || newStatus.length() == 0) {
                    newStatus = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    newStatus = "";
                }
                setTrackTitle(newStatus);
            }
            else if ("com.car.insurance.music.queen.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.car.insurance.music.queen.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.car.insurance.music.queen.extra.ERROR_MESSAGE");
                // The service's error text replaces the track title.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    private void showToast(String message) {
        // Null or empty messages are ignored. A single Toast is reused, with only its text
        // changed.
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private TextView getTimeTotalView() {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        return timeTotalView;
    }

    private void setTotalTime(String text) {
        TextView view = getTimeTotalView();
        if (view != null) {
            view.setText(text);
        }
    }

    private TextView getTimeCurrentView() {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        return timeCurrentView;
    }

    private void setCurrentTime(String text) {
        TextView view = getTimeCurrentView();
        if (view != null) {
            view.setText(text);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text survives into
     * onSaveInstanceState.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        TextView view = getTrackTitleView();
        if (view != null) {
            view.setText(text);
        }
    }

    private TextView getTrackTitleView() {
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        return trackTitleView;
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service is on this list.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingThis = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThis) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThis) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleButton(Playlist.ShuffleMode mode) {
        // SEQUENTIAL, and any other value, draws the shuffle icon in accentColor. SHUFFLE keeps
        // the current image and switches to defaultColor.
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatButton(Playlist.RepeatMode mode) {
        // OFF shows the repeat icon in accentColor, ONE_TRACK the repeat-one icon in defaultColor,
        // and ALL_TRACKS the repeat icon in defaultColor.
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            switch (mode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int colorPrimary = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    button.setColorFilter(colorPrimary);
                    button.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Asks the manager to read the JSON playlist file, accepting one up to maxAgeMilliseconds old.
     * PlaylistManagerReceiver handles the LOADED or NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.car.insurance.music.queen.Audio488935.PlaylistManager.action.LOAD", null, this, Audio488935_PlaylistManager.class);
        intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.FILENAME", "Audio488935_playlist.json");
        intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * The playlist goes to the manager through its static current-playlist slot, not through the
     * intent, so it is set before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.car.insurance.music.queen.Audio488935.PlaylistManager.action.SAVE", null, this, Audio488935_PlaylistManager.class);
        intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.FILENAME", "Audio488935_playlist.json");
        Audio488935_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * With the menu item present its action view is expanded now. Otherwise the request is
     * remembered for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if the item exists and always clears the deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Rebuilds the control bar from the service. While the service plays this list, the bar is
     * enabled and gets the duration as its max, the position and total time are written, the title
     * is taken from the service when ours is missing or no_track, polling starts if playing, and a
     * seek listener is attached. Otherwise everything resets to the idle state.
     */
    private void refreshPlayerState() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    int max = audioService.getDuration();
                    seekBar.setMax(max);
                    // A null cached view also counts as missing, which is how playTrack and onStop
                    // force a title refresh.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }

                    int currentPos = audioService.getPosition();
                    // -1 from the service means no position, shown as 0 and 0:00.
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        String currentTime = TimeFormatter.format(currentPos);
                        setCurrentTime(currentTime);
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int totalTime = audioService.getDuration();
                    // An unknown duration (-1) is shown as 0:00.
                    if (totalTime != -1) {
                        String duration = TimeFormatter.format(totalTime);
                        setTotalTime(duration);
                    }
                    else {
                        setTotalTime("0:00");
                    }

                    // Starts the one-second polling loop while the service plays.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service is on this list. The
                        // time label follows the drag whenever a service is bound.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                String timeText = formatTime(progress);
                                setCurrentTime(timeText);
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

                // Play and pause follow the service's current playing state.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopProgressBlink();
                // Redraws the rows so no row stays marked as playing.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void stopProgressBlink() {
        // Also forces the time label back to visible, in case the blink stopped on its hidden
        // phase. With no label yet, the timer is left alone.
        if (progressBlinker != null && timeCurrentView != null) {
            progressBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Without a playlist index 0 is sent. getCurrentIndex can itself return -1 when no
                // track is current.
                int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.car.insurance.music.queen.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.car.insurance.music.queen.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (id == R.id.prev) {
            boolean playing = isPlayingThisPlaylist();
            if (playing) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            boolean playing = isPlayingThisPlaylist();
            if (playing) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for each
            // step.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Walks the playlist on a background thread and brings each cache entry's pinned flag and
     * state in line with the cache settings and what the service is doing. onPostExecute redraws
     * the rows when anything changed.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio488935 owner;

        @Override
        protected final Object doInBackground(Object[] paramsArray) {
            Playlist ownerPlaylist = owner.playlist;
            boolean changedCacheItems = false;

            // Does nothing without a playlist or a cache service, and returns false.
            if (ownerPlaylist != null && owner.cacheService != null) {
                boolean keepCachedFiles = CacheSettings.isEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    // True when the service's list isSameAs ours; only then can a row be the
                    // service's current item.
                    boolean forThisPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());

                    // With the service on another list, playing is AudioItem.empty(), which the
                    // loop compares each row against.
                    AudioItem playing = forThisPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int playlistSize = owner.playlist.size();
                    for (int index = 0; index < playlistSize && !isCancelled(); ++index) {
                        AudioItem item = owner.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            boolean currentItem = item.matches(playing);

                            if (owner.cacheService.hasItem(url)) {
                                CacheItem cacheItem = owner.cacheService.getItem(url);
                                // A pinned entry stays pinned only while caching is enabled and
                                // its file still exists; otherwise it is unpinned.
                                if (cacheItem.pinned) {
                                    if (!(keepCachedFiles && owner.cachedFileExists(cacheItem.fileName))) {
                                        owner.cacheService.setPinned(url, false);
                                        changedCacheItems = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCachedFiles && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.cacheService.setPinned(url, true);
                                    } else {
                                        owner.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changedCacheItems = true;
                                }

                                // Taken from the entry fetched at the top of this row, before the
                                // pin or status changes above.
                                CacheItem.CacheState state = cacheItem.state;
                                /* Handle QUEUED setting */
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && (!item.type.isLiveStream())) {
                                        owner.cacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!forThisPlaylist || !currentItem)) {
                                    /* Playing or streaming, but not the current item */
                                    owner.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changedCacheItems = true;
                                }
                            }

                            /* Handle UI Current Item setting */
                            if (forThisPlaylist && currentItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        owner.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else {
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    owner.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                }
                                changedCacheItems = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only pinning is reconciled, and no playback state is
                    // touched.
                    int playlistSize = owner.playlist.size();
                    for (int index = 0; index < playlistSize && !isCancelled(); ++index) {
                        AudioItem item = owner.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;

                            if (owner.cacheService.hasItem(url)) {
                                CacheItem cacheItem = owner.cacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    if (keepCachedFiles && owner.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.cacheService.setPinned(url, false);
                                } else {
                                    // Unpinned entries that are not DOWNLOADED are skipped and do
                                    // not count as a change.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCachedFiles && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.cacheService.setPinned(url, true);
                                    } else {
                                        owner.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changedCacheItems = true;
                            }
                        }
                    }
                }
            }
            // Boxed result; onPostExecute unboxes it to decide whether to redraw.
            return Boolean.valueOf(changedCacheItems);
        }

        @Override
        protected final void onPostExecute(Object result) {
            RecyclerView.Adapter adapter;
            Boolean params = (Boolean) result;
            boolean invalidate = params.booleanValue();
            if (!isCancelled() && invalidate && owner.recyclerView != null) {
                adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
