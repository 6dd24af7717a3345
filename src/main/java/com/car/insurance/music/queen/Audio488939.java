/*
 * Shows an audio playlist screen whose list, transport buttons, seek bar and menus drive a bound
 * AudioService, while a bound AudioCacheService and the Audio488939_PlaylistManager service handle
 * downloads and playlist loading. onStart binds both services and registers three local broadcast
 * receivers, and onStop undoes all of it, so results and state changes arrive only while the
 * activity is started. The playlist field is the shared state: it is built from resource arrays or
 * received from the playlist manager, and when it matches the service's playlist it is replaced by
 * the object the service returns. Shuffle and repeat modes are stored in preferences and applied
 * to both this playlist and the service's. Setting a track as a system sound runs through a chain
 * of permission steps whose pending action and track index are kept in fields between callbacks.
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
 * The PlaylistAdapter callbacks route row taps to playTrack and long-press menus to
 * populateContextMenu and onContextItemSelected, since updatePlaylistAdapter passes this activity
 * as both listeners. View.OnClickListener serves the transport and mode buttons wired in onCreate.
 */
public class Audio488939 extends AndromoActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    private static boolean defaultsEnabled = true;

    /**
     * -1 marks the app name resource as not yet looked up. onCreate resolves it once through
     * AppInfo, and both share paths pass it to AppInfo.getAppName when they have no other text.
     */
    int appNameId = -1;
    /**
     * This field and pendingSoundType carry the chosen sound action (1 ringtone, 2 notification, 3
     * alarm) and the track index across the asynchronous permission steps. -1 in either means
     * nothing is pending, and onActivityResult resumes only when both are set.
     */
    private int permissionRequestCode = -1;
    private int pendingSoundType = -1;

    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isToolbarEnabled() { return true; }
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }
    /**
     * A primaryColor of -1 leaves the controls bar background unchanged. applyThemeColors still
     * runs, and a primaryColorLight of -1 makes it fall back to the toolbar theme's primary color.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int primaryColorLight) {
        // callback received from base class whenever a default swatch has been set
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(primaryColorLight);
    }
    @Override
    protected void onUserLeaveHint () {
        // Note: there is no call to super.onUserLeaveHint()
        // so if you want to add code to this method, you will need
        // to add the super call.
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio488939_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private int toolbarColor;
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Holds the text last passed to setTrackTitle. It is saved across recreation and compared with
     * the no_track string to decide whether a title may be overwritten or cleared.
     */
    private String statusText;
    /**
     * The list shown in the RecyclerView. When the service connects holding an equal playlist,
     * this field takes the object returned by audioService.getPlaylist(), so later index and mode
     * changes go to that object.
     */
    private Playlist playlist;
    private AudioCacheService cacheService;
    /**
     * Only cacheConnection sets this field. onStart binds the cache service whenever it is false,
     * and onStop unbinds only when it is true.
     */
    private boolean cacheBound;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * A new task is started on every cache connection and cancelled in onStop. Its background pass
     * reads this activity's fields directly from the worker thread.
     */
    private CacheSyncTask cacheSyncTask;
    private ActiveRequest cacheTask;

    // track info dialog fields
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingItem;
    MetadataTask metadataTask;
    /**
     * isNewUrl compares stream urls against this value to decide whether live stream info must be
     * fetched again. volatile makes a write on one thread visible to other threads. The value is
     * saved and restored with the instance state.
     */
    volatile String lastLoadedUrl;

    // playlist manager fields
    private boolean playlistExpandable;
    private boolean autoPlayOnLoad;
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Stays null until onCreateOptionsMenu finds the refresh entry, and is set back to null when
     * the playlist has nothing to expand. startRefreshAnimation and stopRefreshAnimation check it
     * before touching the action view.
     */
    private MenuItem refreshItem;

    /**
     * Records a refresh spinner that was requested before the menu existed. onCreateOptionsMenu
     * starts the spinner once refreshItem is set, and the flag is carried through saved state.
     */
    private boolean startProgressWhenReady;

    /**
     * Set only for an expandable playlist. It decides whether onCreateOptionsMenu keeps or removes
     * the refresh entry.
     */
    private boolean needRefreshAction;

    private boolean showShareAction = true;

    /**
     * True while the track info dialog (id 2) should be filled. It is saved so a recreated
     * activity still fills the dialog in onPrepareDialog, and the dialog's OK and cancel handlers
     * clear it.
     */
    boolean showingTrackInfo;

    // UI config
    private int accentColor = 0xdfffffff; // almost white
    private int inactiveColor = 0xdfffffff; // almost white

    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * serviceBinding is raised as soon as bindService is requested, and serviceBound is raised
     * once onServiceConnected runs. onStart binds only when both are false, so a second onStart
     * before the connection arrives does not bind again.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;

    /**
     * Flips on every blinker tick. A tick makes the current time label visible when this is true
     * and invisible when it is false, so the elapsed time flashes while playback is paused.
     */
    private boolean blinkVisible = false;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The Handler is created together with the activity on the main thread. Runnables that
     * loadTrackInfo and onPrepareDialog post to it therefore touch dialogs and fields on the UI
     * thread.
     */
    private final Handler mainHandler = new Handler();

    private int lastRotation = -1;
    /**
     * Read from the launching intent's AutoPlayTrack extra only on a fresh start. The first of
     * serviceConnection and updatePlaylistAdapter to run with both a playlist and a service
     * consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1; // index of a track to play once the playlist is ready

    /**
     * For an expandable playlist, asks the playlist manager for its stored status when the
     * activity comes back from being stopped. EXPANDED triggers a new expansion. SAVED reloads the
     * saved file with a maximum age of 86,400,000 ms, which is 24 hours. Any other status leaves
     * the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio488939_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Builds the screen in a fixed order: inflate the controls, wire the buttons, set up the list,
     * restore saved state, then obtain a playlist. The playlist comes either from a request to the
     * playlist manager (expandable tracks) or from the resource arrays directly.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio488939_activity_title);

        // The controls come from a ViewStub. An inflated id of -1 (View.NO_ID) leaves the inflated
        // root with the id from its own layout. If inflation yields no view, the stub is hidden.
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(com.car.insurance.music.queen.R.layout.music_controls);
            vs.setInflatedId(-1);
            View v = vs.inflate();
            if (v == null) {
                vs.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields and looked up only when null, the same
        // way updatePlayPauseButtons does, so either path may run first.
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        // The lookup runs once. The resolved id is kept for the life of this activity instance.
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameResId(this);
        }

        // Set when a track info request was under way at recreation. Together with
        // showingTrackInfo, it makes the playlist load below pass a maximum age of 0 instead of 24
        // hours.
        boolean startProgress = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Every key read here must match the key written in onSaveInstanceState. A missing key
            // yields null, false or the given default.
            lastLoadedUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                startProgress = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Puts the saved title back on screen immediately. updatePlayerUi may replace it
                // once the service connects.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();

        // Intent extras are read only on a fresh start, so a recreated activity does not repeat
        // the auto-play request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayOnLoad = false;

        // If the playlist manager is already loading or expanding, no new request is sent. The
        // result later reaches PlaylistManagerReceiver, which sets the playlist.
        if (Audio488939_PlaylistManager.isLoadingOrExpanding(this) == false) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio488939_track_types,
                    R.array.Audio488939_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // On a fresh start with no dialog pending, this passes 86,400,000 ms (24 hours) as
                // the maximum age. A recreation while track info was showing or being fetched
                // passes 0.
                long cacheMaxAgeMillis = (showingTrackInfo || startProgress)
                        ? 0L : 86400000L;
                loadPlaylist(cacheMaxAgeMillis);
            } else {
                // playlist does not contain expandable tracks - create it now
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio488939/playlist_9";
                Playlist.PlaylistBuilder trackBuilder = builder.withResources(this, R.array.Audio488939_track_files,
                        R.array.Audio488939_track_titles,
                        R.array.Audio488939_track_descriptions,
                        R.array.Audio488939_track_types);
                trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackBuilder.shuffleMode = getEffectiveShuffleMode();
                trackBuilder.repeatMode = getEffectiveRepeatMode();
                trackBuilder.playlistId = getClass().getName();
                playlist = trackBuilder.build();
                updatePlaylistAdapter();
            }
        } else {
            // A recreation keeps the saved flags. A fresh start while the manager is busy
            // recomputes expandability so the refresh action still appears.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio488939_track_types,
                        R.array.Audio488939_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The menu does not exist yet during onCreate, so startRefreshAnimation only records
            // the spinner request in startProgressWhenReady.
            if (Audio488939_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // While this screen is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Tints the controls from the toolbar theme until onToolbarSwatchReady delivers a swatch
        // color.
        applyThemeColors(-1);
    }

    /**
     * A color of -1 means use the primary color of the toolbar theme overlay; any other value
     * becomes the accent directly. inactiveColor starts equal to the accent and is replaced by a
     * swatch color derived from it when a toolbar theme resolves. Play, pause, previous, next, the
     * title and both time labels get the accent; shuffle and repeat get the inactive color until
     * their update methods run.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeOverlay(this, toolbarThemeId));
            }
        } else {
            accentColor = color;
        }
        inactiveColor = accentColor;
        int toolbarThemeId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.getSwatchColor(ThemeUtils.getThemeOverlay(this, toolbarThemeId),
                    accentColor);
        }
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(accentColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(accentColor,
                    PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleText = (TextView) findViewById(R.id.track_title);
        if (trackTitleText != null) {
            trackTitleText.setTextColor(accentColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(accentColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(accentColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(accentColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveColor,
                    PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(accentColor);
        }
    }

    /**
     * Lower-cases the type name and appends a suffix: "Audio" becomes "audio_event".
     */
    private static String getAnalyticsEventName() {
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * Connection to AudioService, whose binder exposes the service through serviceRef. On connect
     * it refreshes the controls and then reconciles the playlists: a service with no playlist or
     * an empty one receives this playlist; an equal one replaces this activity's reference; a
     * different one keeps playing untouched.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            updatePlayerUi();
            if (audioService != null && isCurrentPlaylistPlaying()) {
                AudioService.PlayerState playerState = audioService.getState();
                // A paused track on this playlist restarts the blinking time label, matching what
                // a Paused broadcast would do.
                if (playerState == AudioService.PlayerState.Paused && blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSameAs(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        // The adapter is pointed at the adopted object as well, so the rows render
                        // the same instance the service updates.
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(currentPlaylist);
                        }
                    }
                }
                // A pending auto-play index wins over autoPlayOnLoad. Both are reset after use so
                // a later reconnection does not restart a track.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnLoad = false;
                } else if (autoPlayOnLoad) {
                    playTrack(0);
                    autoPlayOnLoad = false;
                }
            }
            // The indicators are redrawn here so they show the effective modes with the current
            // tint colors once the service is known.
            updateShuffleIcon(getEffectiveShuffleMode());
            updateRepeatIcon(getEffectiveRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * On connect, selects the shared cache file, merges in the file kept for this activity, then
     * starts a CacheSyncTask that brings the playlist's cache states up to date. Disconnection
     * lowers cacheBound and clears cacheTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMergeFile(("Audio488939" + "_cache.dat"));
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio488939.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheTask = null;
        }
    };

    /**
     * BlinkTimer runs this runnable on each tick, and every run flips the current time label
     * between visible and invisible. stopTitleBlink stops the timer and leaves the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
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
     * Binds the audio and cache services and registers three local receivers. onStop undoes each
     * step, so all of them are active only between onStart and onStop. updatePlayerUi runs last so
     * the controls show the best known state before any connection arrives.
     */
    @Override
    public void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The bind intent carries the START action and player type 0. BIND_AUTO_CREATE creates
            // the service if it is not already running.
            Intent playIntent = new Intent("com.car.insurance.music.queen.audio.action.START", null,
                    this, AudioService.class);
            playIntent.putExtra("com.car.insurance.music.queen.extra.PLAYER_TYPE", 0);
            bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null, and onStop clears the field
        // after unregistering, so the shown code cannot register one twice.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.car.insurance.music.queen.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.car.insurance.music.queen.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.car.insurance.music.queen.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.car.insurance.music.queen.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.car.insurance.music.queen.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.car.insurance.music.queen.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.car.insurance.music.queen.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.car.insurance.music.queen.Audio488939.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.car.insurance.music.queen.Audio488939.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.car.insurance.music.queen.Audio488939.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.car.insurance.music.queen.Audio488939.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.car.insurance.music.queen.Audio488939.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        updatePlayerUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Each time the activity leaves the foreground, saveListState stores the scroll position,
     * player state and current track.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * For an expandable playlist, hands it to the playlist manager for saving unless the manager
     * is already saving or expanding. Then cancels the sync task, unbinds both services,
     * unregisters the receivers and drops cached views. Clearing seekBar also ends the
     * progressUpdater loop, which reposts itself only while it finds a seek bar.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && Audio488939_PlaylistManager.isSavingOrExpanding(this) == false) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // serviceBinding is lowered together with serviceBound so the next onStart binds again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // view references are set to null to avoid memory leak
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Cancels any running metadata fetch and drops the pending item and the service reference
     * before the base class finishes destruction.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance () {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The dialog's scroll offset is taken from the live
     * scroll view only while the dialog is showing. Otherwise the key is absent, and onCreate
     * restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastLoadedUrl);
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks Audio488939_PlaylistManager to expand the resource tracks into a full playlist.
     * setCurrentPlaylist receives a builder result with the folder, load mode, effective modes and
     * id. The intent carries the four resource array ids, the file name and SAVE_AFTER_EXPANDING
     * set to true. The spinner keeps running until PlaylistManagerReceiver sees PLAYLIST_EXPANDED
     * or an expansion error.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.car.insurance.music.queen.Audio488939.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio488939_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio488939/playlist_9";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getEffectiveShuffleMode();
        builder.repeatMode = getEffectiveRepeatMode();
        builder.playlistId = getClass().getName();
        Audio488939_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio488939_track_files);
        intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio488939_track_titles);
        intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio488939_track_descriptions);
        intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio488939_track_types);
        intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.FILENAME", "Audio488939_playlist.json");
        intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * On first use, creates the PlaylistAdapter with this activity as click and context-menu
     * listener; later calls point the existing adapter at the current playlist. Then restores the
     * saved scroll position. A pending auto-play starts only when the service is stopped, or
     * paused on a different playlist. In every other case, such as the service playing anything,
     * the request is dropped.
     */
    private void updatePlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio488939));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist currentPlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(currentPlaylist);
                if (audioService.isStopped()
                        || (audioService.isPaused() && samePlaylist == false)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayOnLoad = false;
            } else if (autoPlayOnLoad) {
                Playlist currentPlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(currentPlaylist);
                if (audioService.isStopped()
                        || (audioService.isPaused() && samePlaylist == false)) {
                    playTrack(0);
                }
                autoPlayOnLoad = false;
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) return;
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Marks the index as current in the playlist. If the adapter has an item at that index and the
     * service is connected, hands the playlist to the service and sends its play action with
     * TRACK_INDEX. titleView is cleared so the next updatePlayerUi writes the new title. When the
     * service is not yet bound, binding with the same intent makes updatePlayerUi run on
     * connection.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = playlistAdapter != null ?
                (AudioItem) playlistAdapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.car.insurance.music.queen.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Applies the mode to the service and to this playlist, then updates the icon. The mode is
     * persisted under REPEAT_MODE with a synchronous commit, and a non-empty message is shown as a
     * toast. Menu choices pass null, so only the repeat button produces a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // store and apply repeat mode
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        // save repeat mode to preferences
        SharedPreferences settings = getActivityPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                String pref = repeatMode.name();
                editor.putString("REPEAT_MODE", pref);
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Uses a fixed file name rather than getPreferences, so the stored shuffle and repeat modes do
     * not depend on this class's name. The scroll position, by contrast, goes through
     * getPreferences.
     */
    private SharedPreferences getActivityPreferences() {
        return getSharedPreferences("com.car.insurance.music.queen.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Switching to SHUFFLE shuffles this playlist. The service's playlist is shuffled too only
     * when this one is null or the two orders differ. Example: after the first shuffle both have
     * the same order, so (true && false) || false is false and the service list is left as it is.
     * The mode is then persisted under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // store and apply shuffle mode
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null && !servicePlaylist.hasSameOrder(playlist) || playlist == null) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        // save shuffle mode to preferences
        SharedPreferences settings = getActivityPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                String pref = shuffleMode.name();
                editor.putString("PLAYLIST_MODE", pref);
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * getStoredRepeatMode supplies OFF as a default whenever a preferences object exists. The
     * playlist, service and OFF fallbacks therefore apply only when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode repeatMode = getStoredRepeatMode();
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

    /**
     * As with repeat, the stored value defaults to SEQUENTIAL, so the fallbacks apply only without
     * a preferences object.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getStoredShuffleMode();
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

    /**
     * The stored string goes through RepeatMode.valueOf, which throws IllegalArgumentException for
     * a name that matches no constant. In this code only setRepeatMode writes the key, and it
     * always writes a constant's name().
     */
    private Playlist.RepeatMode getStoredRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getActivityPreferences();
        if (settings != null) {
            String repeatModeName = settings.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()); // off is default
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        return repeatMode;
    }

    /**
     * ShuffleMode.valueOf throws for an unknown name. Only setShuffleMode writes PLAYLIST_MODE
     * here, and it stores name().
     */
    private Playlist.ShuffleMode getStoredShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getActivityPreferences();
        if (settings != null) {
            String shuffleModeName = settings.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()); // sequential is default
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the index stored by saveListState, or to the top when none is stored.
     */
    private void restoreListPosition() {
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int index = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Uses the first fully visible row. -1, which the layout manager returns when no row is fully
     * visible, is stored as 0. When a playlist exists, its player state name and current index are
     * written in the same commit.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * When showShareAction is true, the share entry is forced into the toolbar with its icon. The
     * refresh entry is kept only when needRefreshAction is set; keeping it fills refreshItem and
     * starts any spinner requested earlier through startProgressWhenReady.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the effective modes.
     * SEQUENTIAL checks shuffle off, and any other mode checks shuffle on. ALL_TRACKS and
     * ONE_TRACK check their own entries, and every other repeat mode checks repeat off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // update shuffle mode
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu shuffleModeMenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleModeMenu != null) {
                int shuffleItemId = getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleItem = shuffleModeMenu.findItem(shuffleItemId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        // update repeat mode
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatModeMenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode mode = getEffectiveRepeatMode();
                int repeatItemId;
                switch (mode) {
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    default:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatModeItem = repeatModeMenu.findItem(repeatItemId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * handled stays false for both shuffle entries and for repeat entries when there is no
     * playlist, so those items are still passed to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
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
            // The scroll position is saved first so the rebuilt list returns to it through
            // updatePlaylistAdapter.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // When the service has a track, the share text is its now-playing text wrapped in
            // listening_to, unless that text is the no_track placeholder. The item's uri is
            // appended when the item is shareable. Without a service track, the playlist's current
            // item is described through getListeningText.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                        && title.equals(Audio488939.this.getString(R.string.no_track)) == false) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getListeningText(playlist.getCurrentItem());
                }
                // Neither source produced text, so the share falls back to the app name.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }
                // create the intent from the item...
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);

                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }
        return handled ? handled : super.onOptionsItemSelected(item);
    }

    /**
     * True when the service is connected and its playlist isSameAs this one, whatever the player
     * state. Receivers and controls use it to decide whether service events concern this screen.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean playing = false;
        if (audioService != null
            && playlist != null
            && playlist.isSameAs(audioService.getPlaylist())) {
            playing = true;
        }
        return playing;
    }

    /**
     * Each entry stores the track index as its item id and uses its group to select the action: 6
     * info, 1 ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected reads both back.
     * The ringtone entry also needs telephony, and an invalid index produces an empty menu.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (canSetRingtone && hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotification) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarm) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Item id -1 and unknown groups are passed to the base class. Every handled group returns
     * true, even when its action was skipped.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();
        switch (group) {
            // On API 23 and later, setting a system sound first needs the write-settings grant.
            // Without it, requestWriteSettingsPermission asks the user and onActivityResult
            // resumes the flow. Earlier versions go straight to the storage permission check.
            case 1:
                if (canSetRingtone) {
                    if (Build.VERSION.SDK_INT >= 23) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    } else {
                        setSoundWithPermission(1, index);
                    }
                }
                break;
            case 2:
                if (canSetNotification) {
                    if (Build.VERSION.SDK_INT >= 23) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    } else {
                        setSoundWithPermission(2, index);
                    }
                }
                break;
            case 3:
                if (canSetAlarm) {
                    if (Build.VERSION.SDK_INT >= 23) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    } else {
                        setSoundWithPermission(3, index);
                    }
                }
                break;
            case 4:
                if (canShare) {
                    Intent sendIntent = null;
                    // Sharing a row describes that row's item through getListeningText rather than
                    // the playing track. A missing playlist or item shows a toast and sends
                    // nothing.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            String text = getListeningText(selectedItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                            }

                            // create the intent from the item...
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            // Stores the item and shows the progress dialog (id 3). onPrepareDialog reads
            // pendingItem and starts the metadata fetch.
            case 6:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null) {
                        pendingItem = item2;
                        showDialog(3);
                    }
                }
                break;
            // Downloads a non-live, downloadable track and plays it when done. The play intent
            // names the track, playlist id, manager prefix and title, and carries a PendingIntent
            // that reloads the saved playlist. Each PendingIntent gets its own code from
            // RequestCodes.next(): with flags 0, an existing PendingIntent with the same code and
            // an equal intent would be returned with its older extras.
            case 11:
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(index);
                    if (downloadItem != null && downloadItem.isDownloadable()
                            && !downloadItem.type.isLiveStream()) {
                        int nextRequestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = downloadItem.title;
                        Intent intent = new Intent("com.car.insurance.music.queen.audio.action.PLAY", null,
                                this, AudioService.class);
                        intent.putExtra("com.car.insurance.music.queen.extra.TRACK_INDEX", index);
                        intent.putExtra("com.car.insurance.music.queen.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.car.insurance.music.queen.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("com.car.insurance.music.queen.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio488939_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.car.insurance.music.queen.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio488939_PlaylistManager.createLoadIntent(this, "Audio488939_playlist.json");
                        int requestCode = RequestCodes.next();
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, requestCode, loadIntent, 0);
                        intent.putExtra("com.car.insurance.music.queen.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        PendingIntent pendingIntent = PendingIntent.getService(
                                this, nextRequestCode,
                                intent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service takes the download directly. Otherwise the
                            // same request goes to AudioCacheService as a DOWNLOAD intent with
                            // AUTOPLAY and the play PendingIntent.
                            if (cacheService != null) {
                                cacheService.startDownload(downloadItem.uri, false, true, pendingIntent);
                            } else {
                                Intent serviceIntent = new Intent("com.car.insurance.music.queen.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.car.insurance.music.queen.extra.FROM_URI", downloadItem.uri);
                                serviceIntent.putExtra("com.car.insurance.music.queen.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.car.insurance.music.queen.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(serviceIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Queues the same download without auto-play, again excluding live streams.
            case 12:
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(index);
                    if (downloadItem != null && downloadItem.isDownloadable()
                            && !downloadItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(downloadItem.uri);
                        } else {
                            Intent serviceIntent = new Intent("com.car.insurance.music.queen.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.car.insurance.music.queen.extra.FROM_URI", downloadItem.uri);
                            serviceIntent.putExtra("com.car.insurance.music.queen.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; when none is bound, nothing is sent.
            case 13:
                if (playlist != null) {
                    if (cacheService != null) {
                        AudioItem removeFromQueueItem = playlist.getItem(index);
                        if (removeFromQueueItem != null) {
                            cacheService.cancelDownload(removeFromQueueItem.uri);
                        }
                    }
                }
                break;
            case 14:
                playTrack(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrack(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause here and stop in group 17 are sent only when this row is the service's current
            // track in the same playlist. Rows of any other list do nothing.
            case 16:
                if (audioService != null) {
                    if (playlist != null) {
                        Playlist currentPlaylist = audioService.getPlaylist();
                        boolean isSamePlaylist = playlist.isSameAs(currentPlaylist);
                        if (isSamePlaylist && playlist.isCurrent(index)) {
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
            case 17:
                if (audioService != null) {
                    if (playlist != null) {
                        Playlist currentPlaylist = audioService.getPlaylist();
                        boolean isSamePlaylist = playlist.isSameAs(currentPlaylist);
                        if (isSamePlaylist && playlist.isCurrent(index)) {
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
            // Resets the track's saved progress to 0. For the playing track the service also seeks
            // to 0, and that counts as a reset even without the cache service. Other rows need the
            // cache service for the reset. The rows are redrawn only if a reset happened.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean tracksDeleted = false;
                    if (isSamePlaylist && playlist.isCurrent(index)) {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }
                        tracksDeleted = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            tracksDeleted = true;
                        }
                    }
                    if (tracksDeleted) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem item3 = playlist.getItem(index);
                    if (item3 != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(item3.uri);
                        } else {
                            Intent intent = new Intent("com.car.insurance.music.queen.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.car.insurance.music.queen.extra.FROM_URI", item3.uri);
                            startService(intent);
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
     * Settings.System.canWrite exists from API 23. Older versions have no runtime check, so true
     * is returned.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * One listener serves both OK and Cancel and tells them apart by its which argument. The
     * cancel listener covers dismissal without a button, such as the back key.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Stores the action and the track index, then asks the user to confirm. OK opens the system
     * write-settings screen with request code 50, which onActivityResult watches. Cancel or
     * dismissal clears both pending values.
     */
    private void requestWriteSettingsPermission(int permissionRequestCode, final int index) {
        this.permissionRequestCode = permissionRequestCode;
        pendingSoundType = index;
            showConfirmDialog(getString(R.string.write_settings_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // ACTION_MANAGE_WRITE_SETTINGS with a package: uri opens the
                                    // setting for this app only.
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                    intent.setData(Uri.parse("package:com.car.insurance.music.queen"));
                                    startActivityForResult(intent, 50);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    Audio488939.this.permissionRequestCode = -1;
                                    pendingSoundType = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Audio488939.this.permissionRequestCode = -1;
                            pendingSoundType = -1;
                        }
                    });
    }

    /**
     * The second gate, after write settings, is the external storage write permission. If it is
     * missing, the method either explains first or requests directly, using the action code 1 to 3
     * as request code. It then returns with the pending values kept for
     * onRequestPermissionsResult. With the permission granted, action 3 maps to sound type 4, the
     * other actions keep their number, and the pending values are cleared.
     */
    private void setSoundWithPermission(final int requestId, final int index) {
        permissionRequestCode = requestId; // remember to handle onRequestPermissionResult
        pendingSoundType = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // shouldShowRequestPermissionRationale is true after an earlier denial. In that case a
            // confirmation is shown, and only its OK button requests the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        pendingSoundType = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio488939.this,
                                                new String[] {
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                permissionRequestCode);
                                        break;
                                    default:
                                        permissionRequestCode = -1;
                                        pendingSoundType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingSoundType = -1;
                            }
                        });
                return;
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        }, requestId);
                return;
            }
        }
        switch (requestId) {
            case 1:
                setTrackAsSound(index, 1);
                break;
            case 2:
                setTrackAsSound(index, 2);
                break;
            case 3:
                setTrackAsSound(index, 4);
                break;
        }
        permissionRequestCode = -1;
        pendingSoundType = -1;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Request codes 1, 2 and 3 come from setSoundWithPermission. A grant sets the pending
        // track as sound type 1, 2 or 4 respectively. The pending values are cleared after every
        // result, granted or not, including codes passed to the base class.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingSoundType, 1);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingSoundType, 2);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingSoundType, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        permissionRequestCode = -1;
        pendingSoundType = -1;
    }

    /**
     * After request 50, the write-settings grant is checked again with canWriteSettings. If it is
     * granted and both pending values are set, the flow re-enters setSoundWithPermission, which
     * may still request storage access. If it is not granted, the pending values are dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingSoundType != -1) {
                    setSoundWithPermission(permissionRequestCode, pendingSoundType);
                }
            } else {
                permissionRequestCode = -1;
                pendingSoundType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Managed dialogs. Id 2 shows track info inside trackInfoView and is refilled by
     * onPrepareDialog each time it is shown. Id 3 is an indeterminate progress dialog shown while
     * metadata loads. If a fetch is running, cancelling it stops the task and removes the dialog,
     * so the next showDialog(3) builds it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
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
     * Runs before every showDialog. For id 2, copies the trackInfo strings into the view and hides
     * the heading, divider and text of each empty field. For id 3, starts the fetch for
     * pendingItem through the callback objects built here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView;
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title still shows the track_has_no_title text, whereas the other
                    // fields are hidden when empty.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied through post so it runs after the
                        // newly set text has been laid out.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams are fetched only when their url differs from lastLoadedUrl. For the
                // same url, the dialog is completed with StreamInfo.empty(), which loadTrackInfo
                // treats as no stream data.
                if (item.type.isLiveStream()) {
                    if (isNewUrl(item.uri)) {
                        pendingItem = item;
                        Audio488939TrackLoadListener callback = new Audio488939TrackLoadListener(this, item);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                        metadataTask = streamInfoTask;
                        streamInfoTask.execute(new String[] {
                                item.uri
                        });
                    } else {
                        loadTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    pendingItem = item;
                    Audio488939TrackInfoCallback callback = new Audio488939TrackInfoCallback(this, item);
                    // Asset tracks are opened relative to the playlist folder. Example: folder
                    // Audio488939/playlist_9 and uri intro.mp3 give
                    // Audio488939/playlist_9/intro.mp3. A null or empty folder leaves the uri
                    // unchanged.
                    if (item.isAsset()) {
                        AssetMetadataTask assetMetadataTask = new AssetMetadataTask(callback);
                        metadataTask = assetMetadataTask;
                        try {
                            AssetFileDescriptor assetFileDescriptor;
                            String filename = item.uri;
                            String assetFolder = playlist != null ? playlist.folder : "Audio488939/playlist_9";
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                filename = assetFolder + "/" + filename;
                            }
                            assetFileDescriptor = getAssets().openFd(filename);
                            assetMetadataTask.execute(new AssetFileDescriptor[] {assetFileDescriptor});
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(3);
                                        trackInfoTitle = item.title;
                                        trackInfoDescription = item.description;
                                        trackInfoShoutcast = "";
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                        isNewUrl(item.uri);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteMetadataTask remoteMetadataTask = new RemoteMetadataTask(callback);
                        metadataTask = remoteMetadataTask;
                        remoteMetadataTask.execute(new String[] {
                                item.uri
                        });
                    }
                }
            } else {
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed on a later pass of the main message loop.
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Clears the task and pending item immediately, then posts the UI work to the main thread. The
     * posted step removes the progress dialog, fills every trackInfo field, resets the scroll
     * offset to 0 and shows dialog 2.
     */
    void loadTrackInfo(final AudioItem item, final StreamInfo info) {
        metadataTask = null;
        pendingItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    // The comparison is by reference, so only the exact instance returned by
                    // StreamInfo.empty() counts as no data. The status block has five lines:
                    // online or offline, current and unique listeners, peak listeners, maximum
                    // listeners, and bitrate.
                    if (info != null && info != StreamInfo.empty()) {
                        String newLine = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // The song title goes under the item title after two line separators,
                            // e.g. "Station", a blank line, then "Song". A non-zero status
                            // shows the online text.
                            trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + newLine
                            + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                            + newLine
                            + getString(R.string.metadata_peak_listeners, info.peakListeners)
                            + newLine
                            + getString(R.string.metadata_max_listeners, info.maxListeners)
                            + newLine
                            + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * A null url is never new. While lastLoadedUrl is still null, any non-null url is new.
     */
    private boolean isNewUrl(String url) {
        return (url != null && !url.equals(lastLoadedUrl));
    }

    /**
     * Returns false when no cache service is bound or the name is null or empty. Otherwise it
     * checks for a file at the path the service maps the name to.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    // Moves a freshly loaded playlist onto the audio service, keeping the track it is playing selected.
    private void replacePlaylist(Playlist newPlaylist) {
        // Does nothing without both a service and a new playlist. If the service holds a playlist
        // that is neither equal to the old one nor the same as the new one, another list is
        // playing, and the method returns without touching the service.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                if (!currentPlaylist.isEqualTo(playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Carries the selection over. The service's current index is kept when the
                    // item at that index is the item being played. Otherwise the played item is
                    // searched for in the new list, first by item and then by uri. An index that
                    // is not valid in the new list leaves the new list's selection unchanged.
                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's player state is copied onto the new list so its rows reflect what
                // the service is doing.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the service broadcasts registered in onStart, and ignores every broadcast while the
     * service plays another playlist. STATE_CHANGED resets or refreshes the controls for the new
     * state and redraws the rows. POSITION_CHANGED moves the seek bar. NOW_PLAYING_TEXT_CHANGED
     * and ERROR replace the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.car.insurance.music.queen.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent
                        .getStringExtra("com.car.insurance.music.queen.extra.STATE");
                intent.getIntExtra("com.car.insurance.music.queen.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or names no PlayerState, so every
                // STATE_CHANGED broadcast must carry a valid name.
                AudioService.PlayerState state = AudioService.PlayerState
                        .valueOf(stateName);
                switch (state) {
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // A stop clears the title unless it already shows the no_track
                        // placeholder.
                        if (statusText != null
                            && !statusText.equals(Audio488939.this
                            .getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.car.insurance.music.queen.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.car.insurance.music.queen.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.car.insurance.music.queen.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) { // Shoutcast
                String nowPlayingText = intent
                        .getStringExtra("com.car.insurance.music.queen.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track placeholder. A non-empty text is blanked
                // while the service is stopped and the current title is not the placeholder.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Audio488939.this.getString(R.string.no_track);
                } else if (audioService != null
                    && audioService.getState() == AudioService.PlayerState.Stopped
                    && statusText != null
                    && statusText.equals(Audio488939.this.getString(R.string.no_track)) == false) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.car.insurance.music.queen.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.car.insurance.music.queen.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.car.insurance.music.queen.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.car.insurance.music.queen.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.car.insurance.music.queen.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED adopt the manager's current
     * playlist with the effective modes and push it to the service. NOT_LOADED starts an expansion
     * instead. SAVED needs no action, and ERROR stops the spinner only for a failed expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.car.insurance.music.queen.Audio488939.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced: true when the service has no playlist or
                // plays the old one. In either case the service is switched to the new list below.
                boolean keepItMoving = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(Audio488939.this.playlist)));
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist playlist = Audio488939_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio488939.this.playlist = playlist;
                    Audio488939.this.playlist.repeatMode = repeatMode;
                    Audio488939.this.playlist.shuffleMode = shuffleMode;
                    replacePlaylist(Audio488939.this.playlist);
                    updatePlaylistAdapter();
                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());
                    // A loaded playlist is saved back right after adoption. The expanded branch
                    // skips this step because expandPlaylist asked the manager to save after
                    // expanding.
                    savePlaylist();
                    if (keepItMoving) {
                        audioService.setPlaylist(Audio488939.this.playlist);
                        audioService.errorCount = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        AudioService.PlayerState playerState = audioService.getState();
                        if (playerState == AudioService.PlayerState.Paused) {
                            if (Audio488939.this.blinker != null) {
                                Audio488939.this.blinker.start();
                            }
                        }
                    }
                }
                return;
            }
            if ("com.car.insurance.music.queen.Audio488939.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.car.insurance.music.queen.Audio488939.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean keepItMoving = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(Audio488939.this.playlist)));
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist playlist = Audio488939_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio488939.this.playlist = playlist;
                    Audio488939.this.playlist.repeatMode = repeatMode;
                    Audio488939.this.playlist.shuffleMode = shuffleMode;
                    replacePlaylist(Audio488939.this.playlist);
                    updatePlaylistAdapter();
                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());
                    if (keepItMoving) {
                        audioService.setPlaylist(Audio488939.this.playlist);
                        audioService.errorCount = 0;
                    }
                }
                // The spinner stops whether or not a playlist came back.
                stopRefreshAnimation();
                return;
            }
            if ("com.car.insurance.music.queen.Audio488939.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }
            if ("com.car.insurance.music.queen.Audio488939.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusCode = intent.getStringExtra("com.car.insurance.music.queen.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    // valueOf throws if STATUS names no PlaylistStatus. Of the listed statuses,
                    // only ERROR_EXPANDING changes the UI.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusCode);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
                return;
            }
        }
    }

    /**
     * Expanding the refresh item's action view shows the spinner. Before the menu exists, the
     * request is remembered in startProgressWhenReady.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Always clears the pending request, even when the menu has not been built.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Rebuilds the controls from the service. The seek bar is looked up on every call because
     * onStop clears it. When this playlist is the service's, the bar is enabled with its max set
     * to the duration, position and times are filled (-1 shows 0:00), polling starts if playing,
     * and a listener seeks on user drags. Otherwise every control is reset to the no_track state
     * and the rows are redrawn.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no title view is cached, no
                    // title is stored, or the placeholder is shown. A title already set by a
                    // broadcast therefore stays.
                    if (titleView == null
                            || statusText == null
                            || statusText.equals(Audio488939.this.getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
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
                        // Starts the one-second polling done by progressUpdater.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {
                        // Only user drags seek, and only on this playlist. Programmatic
                        // setProgress calls from broadcasts also arrive here, but with fromUser
                        // false.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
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
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Polls the service position every 1000 ms while it is playing. The loop ends when playback
     * stops, the service reference is cleared in onDestroy, or onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Sends a LOAD request for Audio488939_playlist.json with maxAgeMillis as MAX_AGE_MILLISECS.
     * The outcome arrives through PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.car.insurance.music.queen.Audio488939.PlaylistManager.action.LOAD",
                null, this, Audio488939_PlaylistManager.class);
        intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.FILENAME",
                "Audio488939_playlist.json");
        intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * The list itself travels through Audio488939_PlaylistManager.setCurrentPlaylist, and the
     * intent carries only the file name. The static is set before startService so it is in place
     * when the request is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.car.insurance.music.queen.Audio488939.PlaylistManager.action.SAVE",
                null, this, Audio488939_PlaylistManager.class);
        intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.FILENAME",
                "Audio488939_playlist.json");
        Audio488939_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when isPlaying is true and the
     * service's playlist is this one.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPauseButton = false;
        if (isPlaying && isCurrentPlaylistPlaying()) {
            showPauseButton = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the accent. SEQUENTIAL and any other
     * mode restore the plain shuffle drawable in the inactive color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF uses the plain repeat drawable in the inactive color. ONE_TRACK uses the repeat-one
     * drawable in the accent, and ALL_TRACKS the plain drawable in the accent.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            switch (repeatMode) {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    image.setColorFilter(accentColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int colorId = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    image.setColorFilter(colorId);
                    image.setColorFilter(accentColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * showToast reuses this single Toast, so a new message replaces the text of the previous one.
     */
    private Toast toast = null;

    private void showToast(String message) {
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

    /**
     * Both time setters look up their view on first use and cache it. A missing view turns the
     * call into a no-op.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the title view is missing, so saved state and the no_track
     * comparisons follow the intended title.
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
     * Leaves the time label visible, so stopping during the invisible half of a blink does not
     * hide it. Nothing happens before the label has been looked up.
     */
    private void stopTitleBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only a TelephonyManager reporting PHONE_TYPE_NONE counts as no phone. A missing manager is
     * treated as a phone.
     */
    private boolean hasPhoneService() {
        boolean hasService = false;
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            hasService = true;
        }
        return hasService;
    }

    /**
     * type is a RingtoneManager type: 1 ringtone, 2 notification, 4 alarm. The checks run in
     * order: external storage mounted, a playlist, a valid index, not a live stream, and a phone
     * for ringtones; each failure shows a toast. On success, SetRingtoneService receives the item,
     * the playlist folder and the type.
     */
    private void setTrackAsSound(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (!hasPhoneService() && type == 1) { // 1 is the ringtone type
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.car.insurance.music.queen.SetRingtoneService.AUDIO_ITEM", item);
                            ringtoneIntent.putExtra("com.car.insurance.music.queen.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            ringtoneIntent.putExtra("com.car.insurance.music.queen.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                            this.startService(ringtoneIntent);
                        }
                    } else {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only 1, 2 and 4 are accepted. Any other type throws IllegalArgumentException, which
     * propagates out of setTrackAsSound.
     */
    private String getSoundTypeName(int type) {
        String name;
        switch (type) {
            case 1: // RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case 2: // RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case 4: // RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return name;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Joins the non-empty artist, album and year in parentheses after the title, separated by
     * commas, and appends the uri for shareable items. Example: title Intro, artist Band, album
     * Live and no year give Intro (Band, Live). Without a title, only the uri is used; a null item
     * gives empty text. The result is always wrapped in the listening_to string.
     */
    private String getListeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackSubtitle = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;
                boolean addSubtitle = (trackSubtitle != null && trackSubtitle.length() > 0);
                boolean addAlbum = (trackAlbum != null && trackAlbum.length() > 0);
                boolean addYear = (trackYear != null && trackYear.length() > 0);
                if (addSubtitle || addAlbum || addYear) {
                    trackTitle += " (";
                    if (addSubtitle) {
                        trackTitle += trackSubtitle;
                        if (addAlbum) {
                            trackTitle += ", " + trackAlbum;
                        }
                        if (addYear) {
                            trackTitle += ", " + trackYear;
                        }
                    } else if (addAlbum) {
                        trackTitle += trackAlbum;
                        if (addYear) {
                            trackTitle += ", " + trackYear;
                        }
                    } else if (addYear) {
                        trackTitle += trackYear;
                    }
                    trackTitle += ")";
                }
                text = trackTitle;
                if (item.isShareable()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                String trackUrl = item.uri;
                if (trackUrl != null && trackUrl.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Play hands this playlist to the service at its current index, or 0 without a playlist.
     * Previous and next go to the service while it plays this playlist. Otherwise they only move
     * the selection in the local list and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.car.insurance.music.queen.extra.TRACK_INDEX", index);
                    intent.putExtra("com.car.insurance.music.queen.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getEffectiveShuffleMode();
                switch (mode) {
                    case SEQUENTIAL:
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                        break;
                    default:
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                        break;
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getEffectiveRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                }
            }
        }
    }

    // Brings the cache state of every playlist item in line with the cached files and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Assigned before execute. doInBackground reads this activity's playlist and both services
         * from the worker thread.
         */
        Audio488939 activity;

        /**
         * Redraws the rows on the UI thread only when the pass changed some state and was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Walks every playlist item the cache service knows. A pinned entry loses its pin when
         * caching is off or its file is gone. A DOWNLOADED entry is pinned when its file exists
         * and otherwise reset to NONE. With the audio service connected, queued items are
         * downloaded when auto download is on, stale PLAYING or STREAMING marks become STOPPED,
         * and the current track is marked STREAMING, PLAYING or PAUSED. isCancelled is checked
         * between items.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                boolean cacheAvailable = CacheSettings.isEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // For another playlist, AudioItem.empty() is used as the current item, and the
                    // samePlaylist checks below skip the current-track marking.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (!(cacheAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setPinned(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (samePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    // A current track that is neither playing nor paused keeps its
                                    // cache state and is not counted as a change.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service, only pins and the DOWNLOADED state are
                    // reconciled.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (cacheAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setPinned(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setPinned(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {}
    }
}
