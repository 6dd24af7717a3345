/*
 * Presents one fixed audio playlist as a tappable list under a transport bar, and drives playback
 * through a bound AudioService and file caching through a bound AudioCacheService. The playlist is
 * built at once from resource arrays unless Playlist.isExpandable says otherwise. In that case
 * Audio488930_PlaylistManager loads, expands and saves it, returning each result through
 * getLoadedPlaylist plus a local broadcast that PlaylistManagerReceiver handles. onStart binds
 * both services and registers three receivers, and onStop saves, cancels, unbinds and unregisters
 * the same set, so the two must stay paired. Service events reach the screen through
 * AudioServiceReceiver and a once-a-second progressTicker, while row context menus open track-info
 * dialogs, system-sound setting behind permission prompts, sharing and cache downloads. Shuffle
 * and repeat choices persist in a private preferences file and are pushed to both the local and
 * the service playlist.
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
 * Acts as the click listener of its own transport buttons and passes itself three times to the
 * PlaylistAdapter constructor in refreshPlaylistView. Row taps come back through onItemClick and
 * context menu building through populateContextMenu.
 */
public class Audio488930
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Playlist shown in the list. It is null until onCreate builds it or a PlaylistManager
     * broadcast supplies it. onServiceConnected may replace it with the service's own instance
     * when isSameAs matches, after which changes made here and in the service touch the same
     * object.
     */
    private Playlist                        playlist;
    protected RecyclerView                  recyclerView;
    protected LinearLayoutManager           layoutManager;
    /**
     * -1 means not yet resolved. onCreate fills it from AppInfo.getAppNameResId, and both share
     * paths pass it to AppInfo.getAppName for their fallback text.
     */
    int                                     themeIndex = -1;
    private SeekBar                         seekBar;
    private TextView                        currentTimeView;
    private TextView                        totalTimeView;
    private TextView                        titleView;
    private ImageButton                     playButton;
    private ImageButton                     pauseButton;
    /**
     * Keeps the refresh entry in the options menu. It is set only for expandable playlists and is
     * carried across recreation in the saved state.
     */
    private boolean                         needRefreshAction;
    private MenuItem                        refreshMenuItem;
    /**
     * Set when startRefreshAnimation runs before the options menu exists. onCreateOptionsMenu
     * starts the animation once it has the refresh item, and stopRefreshAnimation clears the flag.
     */
    private boolean                         startProgressPending;
    /**
     * Player service reference set by playerConnection. It stays set after onStop unbinds and is
     * cleared only in onDestroy, so each use checks it for null instead of relying on
     * serviceBound.
     */
    private AudioService                    audioService;
    /**
     * Context menu group and row index parked while a permission prompt or the system settings
     * screen is open. -1 in either means nothing is pending, and the permission callbacks reset
     * both once the flow ends.
     */
    private int                             pendingType = -1;
    private int                             pendingIndex = -1;

    private PlayerType                      playerType = PlayerType.STREAM;
    private Toast                           toast = null;
    /**
     * Tint for the main transport icons and labels. applyThemeColors replaces this starting value
     * once the toolbar theme or swatch is known.
     */
    private int                             toolbarTint = 0xdfffffff;
    /**
     * Swatch colour last handed to onToolbarSwatchReady, used as the background of the transport
     * bar.
     */
    private int                             toolbarSwatchColor;
    /**
     * Tint for the shuffle and repeat indicators in their inactive look. applyThemeColors derives
     * it from toolbarTint and the toolbar theme.
     */
    private int                             controlTint = 0xdfffffff;
    /**
     * serviceBound is true between onServiceConnected and unbinding. serviceBinding is raised
     * before bindService so that a second onStart does not bind again while a connection is still
     * pending, and both drop together in onStop.
     */
    private boolean                         serviceBound = false;
    private boolean                         serviceBinding = false;

    /**
     * Cache service set by cacheConnection. Cache actions call it directly when it is present and
     * otherwise fall back to startService intents carrying the same request.
     */
    private AudioCacheService               audioCacheService;
    private ActiveRequest                   cacheLoader;
    /**
     * Started on every cache-service connection and cancelled in onStop. It brings row cache flags
     * in line with files on disk and with playback.
     */
    private CacheSyncTask                   cacheSyncTask;
    /**
     * The three receivers are created and registered in onStart, then unregistered and set back to
     * null in onStop. The null checks keep a second onStart from registering any of them twice.
     */
    private PlaylistManagerReceiver         playlistManagerReceiver;
    private AudioServiceReceiver            audioServiceReceiver;
    private SetRingtoneReceiver             ringtoneReceiver;
    /**
     * True when the playlist goes through Audio488930_PlaylistManager. It decides whether onStop
     * saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean                         playlistExpandable;
    /**
     * When true, track 0 is played the first time both the playlist and the service are available.
     * The flag is cleared once handled and reset to false in onCreate.
     */
    private boolean                         playlistPending;
    /**
     * Gate the ringtone, notification and alarm entries of the row context menu and their
     * handlers. False leaves the entries out and makes the handlers do nothing.
     */
    private boolean                         canSetRingtone = false;
    private boolean                         canSetNotification = false;
    private boolean                         canSetAlarm = false;
    /**
     * canShare gates the per-row share entry, while showShareOption decides whether the toolbar
     * share item stays in the options menu.
     */
    private boolean                         canShare = true;
    private boolean                         showShareOption = true;
    /**
     * Flipped on each blinker tick so the current-time label alternates between visible and
     * invisible.
     */
    private boolean                         progressBlink = false;
    /**
     * Bound to the thread that constructs the activity. loadTrackInfo and the dialog-removal paths
     * post through it, so their dialog changes run there whatever thread calls them.
     */
    private final Handler                   handler = new Handler();
    private int                             displayRotation = -1;
    private boolean                         retainingInstance;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start,
     * with -1 meaning none. It is consumed once, by refreshPlaylistView or onServiceConnected,
     * whichever first sees both the playlist and the service.
     */
    private int                             autoPlayTrack = -1;
    /**
     * Inflated content of dialog 2. onPrepareDialog fills it, and onSaveInstanceState reads its
     * scroll offset back.
     */
    private View                            trackInfoView;
    /**
     * Offset and text fields shown by the track info dialog. loadTrackInfo fills them, and they
     * are saved and restored with the instance state so an open dialog survives recreation.
     */
    int                                     trackInfoScrollY;
    String                                  trackInfoTitle;
    String                                  trackInfoAlbum;
    String                                  trackInfoArtist;
    String                                  trackInfoYear;
    String                                  trackInfoShoutcast;
    String                                  trackInfoDescription;
    /**
     * True while dialog 2 is up. Its OK button or a cancel clears it.
     */
    boolean                                 showingTrackInfo;
    /**
     * Running metadata fetch for dialog 3. The progress dialog's cancel and onDestroy both cancel
     * it.
     */
    MetadataTask                            metadataTask;
    /**
     * Row item whose info is being fetched. It is saved as a Parcelable, and finding it on restore
     * makes onCreate load the playlist without the age limit.
     */
    AudioItem                               pendingItem;
    private LocalBroadcastManager           localBroadcastManager;
    //Store the path of the last bad html page sent to us
    //so we won't keep analyzing the same page over and over
    volatile String                         lastBadHtml;
    /**
     * Last text passed to setTrackTitle, kept even when no title view exists. It is compared with
     * R.string.no_track to decide when the title may be overwritten, and it is saved with the
     * instance state.
     */
    private String                          statusText;

    /**
     * ACTION_PREFIX builds the START and PLAY actions sent to AudioService.
     */
    private static final String APPLICATION_NAME = "com.car.insurance.music.queen.audio";
    private static final String ACTION_PREFIX = APPLICATION_NAME + ".action";

    private static boolean enabled = true;
    /**
     * Shared by all instances of the activity; isParentReachable queries it with the key material.
     */
    private static ParentChecker parentChecker = new ParentChecker();


    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Empty override: the superclass version is never called, so nothing happens here when the
     * user leaves the screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Inflates the transport bar, wires its buttons, sets up the list and restores saved fields.
     * It then takes one of three playlist paths: build from resources now, ask the manager to
     * load, or wait for a load or expansion the manager is already running. Theme tints are
     * applied last, after every control they colour has been inflated.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Receivers registered through this manager hear only broadcasts sent through the same
        // LocalBroadcastManager, within this process.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio488930_activity_title);

        // Initialize music controls.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The stub may be absent from the layout. -1 as the inflated id leaves the inflated root
        // with whatever id its own layout gives it, and a null inflate result hides the stub.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                //Failed to inflate music controls, so hide the stub
                stub.setVisibility(View.GONE);
            }
        }

        // Lazy lookup guarded by null, the same pattern updatePlayPauseButtons uses, so whichever
        // of the two runs first caches the view.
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

        // The shuffle and repeat indicators double as buttons; onClick cycles their modes and
        // shows a toast.
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // No null check here: audio_main must contain the recycler, and later code such as
        // playTrackAt and the receivers dereference it too.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);


        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeIndex == -1) {
            themeIndex = AppInfo.getAppNameResId(this);
        }

        // Becomes true when an in-progress track info request was saved. In that case the playlist
        // is reloaded below with no age limit.
        boolean pauseExpanding = false;
        // The keys read here mirror those written in onSaveInstanceState, so a change to a key on
        // one side must be made on the other.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                pauseExpanding = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved status text back on the title label before any service update
            // arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // Only a fresh launch honours AutoPlayTrack, so rotating the screen does not restart the
        // requested track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playlistPending = false;
        // When the manager is already loading or expanding, no new request is sent. Its
        // PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast will deliver the playlist to
        // PlaylistManagerReceiver.
        boolean isLoadingOrExpanding = Audio488930_PlaylistManager.isLoadingOrExpanding(this);
        if (!isLoadingOrExpanding) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio488930_track_types, R.array.Audio488930_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                //A fresh instance accepts a saved playlist up to a day old;
                //otherwise the saved playlist is reloaded regardless of its age.
                long maxAgeMillisecs = 0L;
                // Worked value: 24 × 60 × 60 × 1000 = 86,400,000 ms. Either an open info dialog or
                // a pending info request keeps the limit at 0.
                if (!showingTrackInfo && !pauseExpanding) {
                    maxAgeMillisecs = 86400000L;
                }
                loadPlaylistAsync(maxAgeMillisecs);
            }
            else {
                // Non-expandable path: the playlist is built synchronously from the four resource
                // arrays, so no broadcast is involved and the list can be shown at once. The
                // folder string is reused as the asset prefix in onPrepareDialog and sent as
                // AUDIO_FOLDER to SetRingtoneService. playlistId is the class name.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio488930/playlist_5";
                builder = builder.withResources(
                        this,
                        R.array.Audio488930_track_files,
                        R.array.Audio488930_track_titles,
                        R.array.Audio488930_track_descriptions,
                        R.array.Audio488930_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                // playlist is still null at this point, so the modes come from preferences.
                // readSaved* supply a default for a missing key, so the later fallbacks in
                // resolve* apply only if getPlayerPreferences gives null.
                builder.shuffleMode = resolvePlaylistMode();
                builder.repeatMode = resolveRepeatMode();
                builder.playlistId = this.getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        }
        else {
            // Manager is busy. On a fresh start expandability is recomputed; after recreation the
            // flags restored from the bundle above are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio488930_track_types,
                        R.array.Audio488930_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Resumes the spinner for an expansion still running. startRefreshAnimation defers it
            // until the menu exists.
            if (Audio488930_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // AdHelper fills the content ad container; onDelayedAdLoad repeats the same call later.
        AdHelper.loadInto(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        Display d = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            displayRotation = d.getRotation();
        }

        // -1 means no seed, so the tint is taken from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Sets toolbarTint and controlTint, then paints the transport views. seedColor -1 stands for
     * no seed; as an int colour -1 is also opaque white, so that exact colour can never act as a
     * seed. With no seed and no toolbar_theme attribute, toolbarTint keeps its previous value. The
     * local view variables shadow same-named fields, which this method leaves untouched.
     */
    private void applyThemeColors(int seedColor) {
        //With no seed color, the main tint is taken from the toolbar theme.
        if (seedColor == -1) {
            int toolbarThemeRef = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (toolbarThemeRef != 0) {
                toolbarTint = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeOverlay(this, toolbarThemeRef));
            }
        }
        else {
            toolbarTint = seedColor;
        }
        // controlTint starts as toolbarTint and becomes the theme's swatch colour whenever a
        // toolbar theme exists, with toolbarTint passed to getSwatchColor.
        controlTint = toolbarTint;
        int toolbarThemeRef = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (toolbarThemeRef != 0) {
            controlTint = ThemeUtils.getSwatchColor(ThemeUtils.getThemeOverlay(this, toolbarThemeRef), toolbarTint);
        }

        // Main buttons and time and title text take toolbarTint. Shuffle and repeat take
        // controlTint below, and the indicator updaters switch active modes to toolbarTint.
        ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) this.findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(toolbarTint);
        }

        TextView currentTimeView = (TextView) this.findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(toolbarTint);
        }

        ImageView prevView = (ImageView) this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) this.findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(toolbarTint);
        }
    }

    /**
     * Called with the toolbar's swatch and text colour. A swatch of -1 leaves the bar background
     * unchanged, while the text colour is always reapplied as the seed, so a text colour of -1
     * falls back to the theme path.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarTextColor) {
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            // findViewById gives null unless a view with this id exists, and the cast requires
            // that view to be a LinearLayout.
            LinearLayout musicControlGroup = (LinearLayout)findViewById(R.id.music_controls);
            if(musicControlGroup!=null){
                musicControlGroup.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyThemeColors(toolbarTextColor);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the player and cache services and registers the three receivers, each step guarded so
     * repeated starts add nothing, then paints the controls. On a first start audioService is
     * still null, so refreshPlaybackUi shows the idle state until onServiceConnected runs it
     * again. After a stop and restart the old reference is still set, so the controls reflect it
     * at once.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            // Raised before bindService and cleared only in onStop, never in onServiceConnected.
            serviceBinding = true;
            // Binds with a START intent that carries player type 0. BIND_AUTO_CREATE creates the
            // service if it is not already running.
            Intent startIntent = new Intent(
                    ACTION_PREFIX + ".START",
                    null/*Uri*/,
                    this,
                    AudioService.class);
            startIntent.putExtra("com.car.insurance.music.queen.extra.PLAYER_TYPE", 0);
            bindService(
                    startIntent,
                    playerConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // Cache binding. cacheConnection sets cacheServiceBound on connect and starts a
        // CacheSyncTask.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // AudioServiceReceiver acts on STATE_CHANGED, POSITION_CHANGED,
            // NOW_PLAYING_TEXT_CHANGED and ERROR from this filter.
            IntentFilter filter = new IntentFilter("com.car.insurance.music.queen.broadcast.STATE_CHANGED");
            filter.addAction("com.car.insurance.music.queen.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.car.insurance.music.queen.broadcast.POSITION_CHANGED");
            filter.addAction("com.car.insurance.music.queen.broadcast.TRACK_CHANGED");
            filter.addAction("com.car.insurance.music.queen.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.car.insurance.music.queen.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.car.insurance.music.queen.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Results of the LOAD, EXPAND and SAVE requests sent to Audio488930_PlaylistManager.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.car.insurance.music.queen.Audio488930.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.car.insurance.music.queen.Audio488930.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.car.insurance.music.queen.Audio488930.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.car.insurance.music.queen.Audio488930.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.car.insurance.music.queen.Audio488930.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Only for manager-backed playlists. An EXPANDED status triggers a fresh expansion, and a
     * SAVED status reloads the saved file if it is under a day old. Other statuses do nothing
     * here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus playlistStatus = Audio488930_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistAsync(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Persists the list scroll position and the playlist cursor while the activity can still be
     * killed in the background.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();

        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadInto(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Undoes onStart in full: queues a save of a manager-backed playlist, cancels the cache sync,
     * unbinds both services and unregisters the three receivers. titleView and seekBar are
     * dropped, so the next refreshPlaybackUi looks both up again and retakes the title from the
     * service.
     */
    @Override
    public void onStop() {
        super.onStop();

        // The save is skipped while the manager is already saving or expanding, so no second
        // request is queued behind it.
        if (playlistExpandable && !Audio488930_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistAsync();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceBinding is cleared together with serviceBound so the next onStart binds again.
        // audioService itself stays set until onDestroy.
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

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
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
     * Cancels a running metadata fetch and drops the item and service references before the
     * superclass tears down.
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
     * Marks that the instance is being retained across a configuration change; onPause lowers the
     * flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The scroll offset is stored only while dialog 2 is
     * showing with its view in place; otherwise onCreate reads the default 0. pendingItem is
     * stored only while a fetch is running.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    // Read from the live ScrollView so the description reopens at the same place
                    // after recreation.
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save it to
     * Audio488930_playlist.json. A seed built without withResources, carrying folder, modes and
     * id, is stored through setLoadedPlaylist before startService sends EXPAND. The result returns
     * as PLAYLIST_EXPANDED, and the spinner started here stops there or on ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.car.insurance.music.queen.Audio488930.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio488930_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio488930/playlist_5";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = resolvePlaylistMode();
        builder.repeatMode = resolveRepeatMode();
        builder.playlistId = this.getClass().getName();
        Audio488930_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra(
                "com.car.insurance.music.queen.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio488930_track_files);
        intent.putExtra(
                "com.car.insurance.music.queen.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio488930_track_titles);
        intent.putExtra(
                "com.car.insurance.music.queen.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio488930_track_descriptions);
        intent.putExtra(
                "com.car.insurance.music.queen.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio488930_track_types);
        intent.putExtra(
                "com.car.insurance.music.queen.PlaylistManager.extra.FILENAME",
                "Audio488930_playlist.json");
        intent.putExtra(
                "com.car.insurance.music.queen.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Shows playlist in the list and, once both it and the service exist, consumes any pending
     * autoplay. The adapter is created on first use and afterwards only given the new playlist, so
     * the RecyclerView keeps its adapter. The scroll position saved in onPause is then reapplied.
     */
    private void refreshPlaylistView() {

        if (recyclerView == null) {
            return;
        }

        // specify an adapter
        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio488930);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if (playlist != null && audioService != null) {
            // A pending track plays only if audioService.isStopped() is true, or if the service is
            // paused on a playlist isSameAs does not match. Either way the request is consumed.
            // Example: AutoPlayTrack 2 while the service plays another playlist starts nothing,
            // and autoPlayTrack becomes -1.
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isSameAs = playlist.isSameAs(servicePlaylist);
                boolean serviceActive = audioService.isStopped();
                if (serviceActive || (audioService.isPaused() && !isSameAs)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playlistPending = false;
            }
            else if (playlistPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isSameAs = playlist.isSameAs(servicePlaylist);
                boolean serviceActive = audioService.isStopped();
                if (serviceActive || (audioService.isPaused() && !isSameAs)) {
                    playTrackAt(0);
                }
                playlistPending = false;
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other tapped row
     * starts playing.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist cursor first. Then, only if the adapter has an item at that position and
     * the service is connected, hands the playlist to the service and sends its play action with
     * TRACK_INDEX. With no service only the cursor moves.
     */
    private void playTrackAt(int position) {

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem singleAudio = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (singleAudio != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                // errorCount is reset and autoplay turned off before the request, as at the other
                // places that hand the service a playlist.
                audioService.errorCount = 0;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                playIntent.putExtra("com.car.insurance.music.queen.extra.TRACK_INDEX", position);
                startService(playIntent);
                // Clearing titleView makes the next refreshPlaybackUi replace the title with the
                // service's now-playing text.
                titleView = null;
                // When not bound, binding with the play intent connects the service and
                // onServiceConnected refreshes the screen. When already bound, the screen is
                // refreshed now.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(
                            playIntent,
                            playerConnection,
                            Context.BIND_AUTO_CREATE);
                }
                else {
                    refreshPlaybackUi();
                }

            }
        }
    }

    /**
     * Private preferences holding REPEAT_MODE and PLAYLIST_MODE. They are kept apart from
     * getPreferences, which holds listIndex, playerState and currentTrack.
     */
    private SharedPreferences getPlayerPreferences() {
        return this.getSharedPreferences(
                "com.car.insurance.music.queen.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Applies newMode to the service, the local playlist, the indicator and preferences, in that
     * order. message is shown only when non-empty, and the menu passes null so its changes stay
     * silent. commit writes the file before returning.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        updateRepeatIndicator(newMode);
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToastMessage(message);
        }
    }

    /**
     * Switches shuffle mode on the local and the service playlist, shuffling each on SHUFFLE. The
     * service copy is shuffled only when hasSameOrder reports it differs from the local one;
     * otherwise it keeps the order just produced locally.
     */
    private void setPlaylistMode(Playlist.ShuffleMode newMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(newMode);
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToastMessage(message);
        }
    }

    /**
     * Order of preference: saved REPEAT_MODE, then the local playlist, then the service, then OFF.
     * readSavedRepeatMode yields OFF for a missing key, so the later fallbacks are reached only if
     * getPlayerPreferences returns null.
     */
    private Playlist.RepeatMode resolveRepeatMode() {
        Playlist.RepeatMode repeatMode = readSavedRepeatMode();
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
     * Same order for shuffle: saved PLAYLIST_MODE, then the local playlist, then the service, then
     * SEQUENTIAL, with the same null-only reach for the fallbacks.
     */
    private Playlist.ShuffleMode resolvePlaylistMode() {
        Playlist.ShuffleMode playlistMode = readSavedPlaylistMode();
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Stored names come from RepeatMode.name(), so valueOf reads them back. A stored string that
     * is not a constant name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * Same round trip as readSavedRepeatMode, with SEQUENTIAL as the default for a missing key.
     */
    private Playlist.ShuffleMode readSavedPlaylistMode() {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            playlistMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return playlistMode;
    }


    /**
     * Scrolls to the listIndex saved by saveListState, or to the top when none is stored.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row. NO_POSITION, for example with an empty list or a row
     * taller than the view, becomes 0. With a playlist present, its playerState name and cursor
     * are saved alongside.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        //Save playlist state
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Keeps or removes the share and refresh items according to their flags. It also remembers the
     * refresh item for the spinner and starts a spinner that was requested before the menu
     * existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareOption) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                startRefreshAnimation();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the submenu entry that matches the current mode each time the menu opens. Any shuffle
     * mode other than SEQUENTIAL checks the on entry, and an unrecognised repeat mode checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu submenu = shuffleModeItem.getSubMenu();
            if (submenu != null) {
                //Select the currently set mode
                Playlist.ShuffleMode mode = resolvePlaylistMode();
                MenuItem modeEntry = null;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    modeEntry = submenu.findItem(R.id.shuffle_mode_off);
                }
                else {
                    modeEntry = submenu.findItem(R.id.shuffle_mode_on);
                }
                if (modeEntry != null) {
                    modeEntry.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu submenu = repeatModeItem.getSubMenu();
            if (submenu != null) {
                //Select the currently set mode
                Playlist.RepeatMode mode = resolveRepeatMode();
                MenuItem modeEntry = null;
                switch (mode) {
                    case OFF:
                        modeEntry = submenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        modeEntry = submenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        modeEntry = submenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        modeEntry = submenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (modeEntry != null) {
                    modeEntry.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Options menu commands. The shuffle entries do not set used, so their return value comes from
     * the superclass. The repeat entries act only when a playlist exists, and refresh saves the
     * list position before expansion replaces the list.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean used = false;
        switch (menuItem.getItemId()) {
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    used = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    used = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    used = true;
                }
                break;
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                used = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getStopAction(),
                            null/*Uri*/,
                            this,
                            audioService.getClass()));
                }
                used = true;
                break;
            }
            case R.id.refresh:
                saveListState();
                expandPlaylist();

                getEventKey();
                getActivityTitleForAnalytics();
                used = true;
                break;
            case R.id.share: {
                // With a current service track the text is listening_to around the now-playing
                // text, unless that equals no_track, plus a space and the item's uri when
                // shareable. Without one it is the text for the local current item. Empty text
                // falls back to listening_to around the app name.
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();

                    if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track)))) {
                        message = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem audio = audioService.getCurrentItem();
                    if (audio != null && audio.isShareable()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += audio.uri;
                    }
                }
                else {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            message = this.buildListeningToText(playlist.getCurrentItem());
                        }
                    }
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                used = true;
                break;
            }
        }
        return used || super.onOptionsItemSelected(menuItem);
    }

    /**
     * True only when a service is connected and isSameAs matches the local playlist with the
     * service's, whatever the play state. prev and next, the receivers and the play/pause buttons
     * all rely on it.
     */
    private boolean isPlaylistPlaying() {
        boolean playlistIsPlaying = false;
        if (audioService != null) {
            if (playlist != null) {
                playlistIsPlaying = playlist.isSameAs(audioService.getPlaylist());
            }
        }
        return playlistIsPlaying;
    }

    /**
     * Adds entries only for a valid row. The group id encodes the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id carries the row position, which
     * onContextItemSelected reads back through getItemId. Ringtone also requires isPhoneCapable.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (canSetRingtone) {
                if (isPhoneCapable()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }

            if (canSetNotification) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (canSetAlarm) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (canShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches by group id, with the row position taken from the item id. An id of -1 or an
     * unknown group goes to the superclass, and every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuItemIndex = item.getItemId();
        if (menuItemIndex != -1) {
            int groupId = item.getGroupId();
            // pendingItem is set before showDialog(3) because onPrepareDialog reads it to start
            // the fetch.
            if (groupId == 6) {
                //Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItemIndex);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            }
            switch (groupId) {
                case 1:
                    if (canSetRingtone) {
                        // Setting a system sound needs WRITE_SETTINGS first. When it is missing,
                        // the settings screen is visited and onActivityResult resumes with the
                        // storage check.
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(1, menuItemIndex);
                        }
                        else {
                            checkWriteSettingsPermission(1, menuItemIndex);
                        }
                    }
                    break;
                case 2:
                    if (canSetNotification) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(2, menuItemIndex);
                        }
                        else {
                            checkWriteSettingsPermission(2, menuItemIndex);
                        }
                    }
                    break;
                case 3:
                    if (canSetAlarm) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(3, menuItemIndex);
                        }
                        else {
                            checkWriteSettingsPermission(3, menuItemIndex);
                        }
                    }
                    break;
                case 4:
                    if (canShare) {
                        // Per-row share uses buildListeningToText. A missing item or missing
                        // playlist shows an error toast instead, and nothing is shared.
                        Intent shareIntent = null;
                        String message = "";
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(menuItemIndex);
                            if (audioItem != null) {
                                message = buildListeningToText(audioItem);

                                if (message.length() == 0) {
                                    message = this.getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(
                                    this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;
                // Download then play: builds a PLAY intent for AudioService naming the row, player
                // type 0, playlist id, manager prefix and title, plus a PendingIntent that reloads
                // Audio488930_playlist.json. This is wrapped in a PendingIntent and handed to the
                // cache service, directly when bound or through a DOWNLOAD intent. Live streams
                // and non-downloadable items are skipped.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuItemIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code. Otherwise a later
                            // request for another row could match an earlier PendingIntent built
                            // from an equal intent, which with flags 0 keeps the earlier extras.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;

                            Intent autoplayIntent = new Intent(
                                    ACTION_PREFIX + ".PLAY",
                                    null/*Uri*/,
                                    this,
                                    AudioService.class);
                            autoplayIntent.putExtra("com.car.insurance.music.queen.extra.TRACK_INDEX", menuItemIndex);
                            autoplayIntent.putExtra("com.car.insurance.music.queen.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                autoplayIntent.putExtra("com.car.insurance.music.queen.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            autoplayIntent.putExtra("com.car.insurance.music.queen.extra.PLAYLIST_MANAGER_PREFIX", Audio488930_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                autoplayIntent.putExtra("com.car.insurance.music.queen.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio488930_PlaylistManager.createLoadIntent(
                                    this,
                                    "Audio488930_playlist.json");
                            autoplayIntent.putExtra(
                                    "com.car.insurance.music.queen.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(
                                            this,
                                            RequestCodes.next(),
                                            loadIntent,
                                            0));

                            PendingIntent autoplayPendingIntent = PendingIntent.getService(
                                    this,
                                    requestCode,
                                    autoplayIntent,
                                    0);
                            if (autoplayPendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, autoplayPendingIntent);
                                } else {
                                    Intent intent = new Intent(
                                            "com.car.insurance.music.queen.AudioCache.action.DOWNLOAD",
                                            null/*Uri*/,
                                            this.getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.car.insurance.music.queen.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.car.insurance.music.queen.extra.AUTOPLAY", true);
                                    intent.putExtra("com.car.insurance.music.queen.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
                                    this.startService(intent);
                                }
                                getEventKey();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(
                                        this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Download without autoplay, with the same skip rules as group 11.
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuItemIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.car.insurance.music.queen.AudioCache.action.DOWNLOAD",
                                        null/*Uri*/,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.car.insurance.music.queen.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.car.insurance.music.queen.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                    }
                    break;
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(menuItemIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    }
                    break;
                // Groups 14 and 15 both play the row.
                case 14:
                    playTrackAt(menuItemIndex);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt(menuItemIndex);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                // Pause applies only when the row is the current track of the playlist the service
                // holds.
                case 16:
                    //Pause
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean isCurrentTrack = isPlaylistPlaying() && playlist.isCurrent(menuItemIndex);
                            if (isCurrentTrack) {
                                audioService.errorCount = 0;
                                audioService.setAutoPlay(false);
                                startService(new Intent(
                                        audioService.getPauseAction(),
                                        null/*Uri*/,
                                        this,
                                        audioService.getClass()));
                            }
                        }
                    }
                    break;
                case 17:
                    //Stop
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean isCurrentTrack = isPlaylistPlaying() && playlist.isCurrent(menuItemIndex);
                            if (isCurrentTrack) {
                                audioService.errorCount = 0;
                                audioService.setAutoPlay(false);
                                startService(new Intent(
                                        audioService.getStopAction(),
                                        null/*Uri*/,
                                        this,
                                        audioService.getClass()));
                            }
                        }
                    }
                    break;
                // Restart: the current track seeks to 0 and has its cached progress reset. Any
                // other row only has its cached progress reset, which needs the cache service. The
                // rows are repainted when something changed.
                case 18: {
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean needRefresh = false;
                            boolean isCurrentTrack = isPlaylistPlaying() && playlist.isCurrent(menuItemIndex);
                            if (isCurrentTrack) {
                                audioService.errorCount = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getUri(menuItemIndex), 0);
                                }
                                needRefresh = true;
                            } else {
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getUri(menuItemIndex), 0);
                                    needRefresh = true;
                                }
                            }
                            if (needRefresh) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                }
                // Deletes the row's cached file, directly or through a DELETE intent when the
                // cache service is not bound.
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuItemIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.car.insurance.music.queen.AudioCache.action.DELETE",
                                        null/*Uri*/,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.car.insurance.music.queen.extra.FROM_URI", audioItem.uri);
                                this.startService(intent);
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
        else {
            return super.onContextItemSelected(item);
        }
    }
    /**
     * Type values sent to SetRingtoneService and read by getTypeLabel. They differ from the menu
     * groups, so group 3 (alarm) maps to ALARM, which is 4.
     */
    private static final int RINGTONE = 1;
    private static final int NOTIFICATION = 2;
    private static final int ALARM = 4;

    //The request code is the context menu group: 1 ringtone, 2 notification, 3 alarm
    private void checkStoragePermissionAndSet(int requestCode, int index) {
        // requestCode doubles as the permission request code, so onRequestPermissionsResult can
        // map the answer back to a type. The row waits in pendingIndex meanwhile.
        pendingType = requestCode;
        pendingIndex = index;

            // Without storage permission, a rationale is shown first when Android suggests one;
            // otherwise permission is requested straight away, and the answer arrives in
            // onRequestPermissionsResult. With permission, the sound is set now and the pending
            // pair cleared.
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED)
            {
                if (ActivityCompat.shouldShowRequestPermissionRationale(
                        this,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
                {
                    showPermissionDialog(
                            getString(R.string.file_save_permission_request),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int which) {
                                    switch (which){
                                        case DialogInterface.BUTTON_POSITIVE:

                                            // The code used when OK is pressed is pendingType,
                                            // which was set at the top of this method.
                                            ActivityCompat.requestPermissions(Audio488930.this,
                                                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                    pendingType);
                                            break;

                                        case DialogInterface.BUTTON_NEGATIVE:
                                        default:
                                            // The negative button, and any other button value,
                                            // abandons the pending request.
                                            pendingType = -1;
                                            pendingIndex = -1;
                                            break;
                                    }
                                }
                            },
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public final void onCancel(DialogInterface dialog) {
                                    pendingType = -1;
                                    pendingIndex = -1;
                                }
                            });
                }
                else {
                    ActivityCompat.requestPermissions(
                            this,
                            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            requestCode);
                }
            }
            else {
                // Group to type: 1 to RINGTONE, 2 to NOTIFICATION, 3 to ALARM (4). Other values
                // set nothing.
                switch (requestCode) {
                    case 1:
                        setAudioAs(index, RINGTONE);
                        break;
                    case 2:
                        setAudioAs(index, NOTIFICATION);
                        break;
                    case 3:
                        setAudioAs(index, ALARM);
                        break;
                    default:
                        break;
                }
                pendingType = -1;
                pendingIndex = -1;
            }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument. Back or an
     * outside touch goes to onCancelListener instead.
     */
    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener){

        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Request codes 1 to 3 are the menu groups used by checkStoragePermissionAndSet. An empty
     * grantResults, as when the request is interrupted, sets nothing. The pending pair is cleared
     * for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingIndex, RINGTONE);
                }
            }
                break;
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingIndex, NOTIFICATION);
                }
            }
                break;
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingIndex, ALARM);
                }
            }
                break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }
    /**
     * Request code for the write-settings screen, matched again in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION_CODE = 50;

    /**
     * Parks the request, explains why it is needed, and on OK opens the system screen where the
     * user can grant WRITE_SETTINGS to this package. That screen returns no grant result, so
     * onActivityResult checks canWriteSettings afterwards.
     */
    private void checkWriteSettingsPermission(int requestCode, int index) {

        pendingType = requestCode;
        pendingIndex = index;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:

                                // Open the Manage Writing System Settings screen to allow user to turn this permission on
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // package: plus the application id targets this app's entry on
                                // that screen.
                                intent.setData(Uri.parse("package:" + "com.car.insurance.music.queen"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION_CODE);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * Before M the permission is granted at install, so the method returns true. From M on,
     * Settings.System.canWrite reports the user's choice.
     */
    private boolean canWriteSettings() {

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Completion path for a metadata fetch. The task and pendingItem are cleared at once, while
     * the dialog swap and field updates are posted to handler.
     */
    void loadTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    Audio488930.this.removeDialog(3);
                    // A null StreamInfo, or the StreamInfo.empty() instance (compared by
                    // reference), gives just the item title and an empty stream section, which
                    // onPrepareDialog then hides.
                    if (streamInfo == null || streamInfo == StreamInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        String newLine = System.getProperty("line.separator");
                        // Example: item title Radio and song title Tune give Radio, a blank line,
                        // then Tune.
                        if (streamInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + streamInfo.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status counts as online. Each stream figure goes on its
                        // own line using the platform line separator.
                        trackInfoShoutcast = getString(streamInfo.status != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)
                                + newLine + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners)
                                + newLine + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners)
                                + newLine + getString(R.string.metadata_max_listeners, streamInfo.maxListeners)
                                + newLine + getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    }
                    // Artist, album and year are cleared so their sections are hidden. Only the
                    // item's description is kept, and the dialog opens scrolled to the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Dialog 3 was removed before dialog 2 is shown, both on the handler's thread.
                    Audio488930.this.showDialog(2);
                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

    /**
     * True when filePath is non-null and differs from lastBadHtml; null gives false.
     * onPrepareDialog uses it to skip the stream fetch for the uri stored in lastBadHtml.
     */
    private boolean isNewTrackInfo(String filePath) {
        boolean newMetadataOk = false;
        if (filePath != null) {
            if (!filePath.equals(lastBadHtml)) {
                newMetadataOk = true;
            }
        }
        return newMetadataOk;
    }

    /**
     * Managed dialogs: 2 shows track info and 3 is the progress dialog while info loads. Each is
     * created once and reused until removeDialog, and onPrepareDialog fills it before every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
                // text fields and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                Audio488930.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Back during loading cancels the fetch and removes the dialog, so the next
                // showDialog(3) builds a new one and starts a new fetch. With no task running,
                // cancel only dismisses it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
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
     * Runs before each show. For dialog 2 it copies the track info fields into the view; for
     * dialog 3 it starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        View headingView;
        View lineView;
        TextView textView;
        switch (id) {
            case 2:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleView != null) {
                            // An empty title falls back to track_has_no_title. Each section below
                            // shows heading, line and text only when its text is non-empty;
                            // otherwise all three are GONE.
                            if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                                titleView.setText(trackInfoTitle);
                            }
                            else {
                                titleView.setText(getString(R.string.track_has_no_title));
                            }
                        }

                        //Artist
                        headingView = trackInfoView.findViewById(R.id.artist_heading);
                        lineView = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        //Album
                        headingView = trackInfoView.findViewById(R.id.album_heading);
                        lineView = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        //Year
                        headingView = trackInfoView.findViewById(R.id.year_heading);
                        lineView = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        //Shoutcast
                        headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        //Description
                        headingView = trackInfoView.findViewById(R.id.description_heading);
                        lineView = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);
                                // Scrolling is posted so it runs after layout, when the ScrollView
                                // knows its content height; ScrollView limits scrollTo to that
                                // height, so an immediate scroll could land short.
                                final ScrollView scrollView2 = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView2 != null) {
                                    scrollView2.post(new Runnable() {
                                        public void run() {
                                            scrollView2.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case 3:
                // Live streams use StreamInfoTask unless isNewTrackInfo rejects the uri, in which
                // case the dialog opens with just the title. Other items use AssetMetadataTask or
                // RemoteMetadataTask. The listener objects built with this activity and the item
                // receive the results.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        boolean isNewTrackInfo = isNewTrackInfo(item.uri);
                        if (isNewTrackInfo) {
                            pendingItem = item;
                            StreamInfoTask.DownloadListener streamInfoCallback = new Audio488930TrackLoadListener(this, item);
                            StreamInfoTask task = new StreamInfoTask(streamInfoCallback);
                            metadataTask = task;
                            task.execute(new String[]{item.uri});
                        }
                        else {
                            loadTrackInfo(item, StreamInfo.empty());
                        }
                    }
                    else {
                        pendingItem = item;
                        InfoCallback metadataCallback = new Audio488930TrackInfoCallback(this, item);
                        // Asset items are opened from the APK, prefixed with the playlist folder
                        // when that is non-empty. Before the playlist is set, the builders' folder is used.
                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(metadataCallback);
                            metadataTask = task;
                            try {
                                String url = item.uri;
                                // Example: folder Audio488930/playlist_5 and uri track1.mp3 open
                                // Audio488930/playlist_5/track1.mp3.
                                String folder = playlist != null ? playlist.folder : "Audio488930/playlist_5";
                                if (folder != null && !"".equals(folder)) {
                                    url = folder + "/" + url;
                                }
                                AssetFileDescriptor fd = Audio488930.this.getAssets().openFd(url);
                                task.execute(new AssetFileDescriptor[]{fd});
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            Audio488930.this.removeDialog(3);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            RemoteMetadataTask task = new RemoteMetadataTask(metadataCallback);
                            metadataTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    // No item means nothing to fetch, so the progress dialog is removed through a
                    // posted message rather than during preparation.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                Audio488930.this.removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Return from the write-settings screen. If the permission is now on and a request is parked,
     * the storage check continues; without the permission the request is dropped. The superclass
     * is called for every code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION_CODE){
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    checkStoragePermissionAndSet(pendingType, pendingIndex);
                }
            }
            else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only PHONE_TYPE_NONE counts as not capable; a missing TelephonyManager is treated as
     * capable.
     */
    private boolean isPhoneCapable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasTelephony = (tm == null)
                || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return hasTelephony;
    }

    /**
     * Refuses with a toast when external storage is not mounted, the row is invalid, the item is a
     * live stream, or a ringtone is asked for on a device without telephony. Otherwise
     * SetRingtoneService does the work, receiving the item, the playlist folder and the type.
     */
    private void setAudioAs(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!isPhoneCapable() && type == RINGTONE) {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.car.insurance.music.queen.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.car.insurance.music.queen.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.car.insurance.music.queen.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three type constants; any other value throws IllegalArgumentException, so
     * callers pass RINGTONE, NOTIFICATION or ALARM.
     */
    private String getTypeLabel(int type) {
        switch (type) {
            case RINGTONE:
                return getString(R.string.ringtone);
            case NOTIFICATION:
                return getString(R.string.notification_sound);
            case ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private static boolean isExternalStorageMounted() {
        // mounted is the value of Environment.MEDIA_MOUNTED. Read-only media reports a different
        // state and fails this test.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Builds the title, then a bracket of whichever of artist, album and year exist, then a space
     * and the uri when the item is shareable. Example: title Song, artist Band and album Live give
     * Song (Band, Live); title Song with only album Live gives Song (Live). With no title the uri
     * alone is used. The text always passes through listening_to, even for a null item.
     */
    private String buildListeningToText(AudioItem singleAudio) {
        String listeningToText = "";
        if (singleAudio != null) {
            String title = singleAudio.title;
            if (title != null && title.length() > 0) {
                listeningToText = title;
                String artist = singleAudio.artist;
                String album = singleAudio.album;
                String year = singleAudio.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    listeningToText += " (";
                    if (hasArtist) {
                        listeningToText += artist;
                        if (hasAlbum) {
                            listeningToText += ", " + album;
                        }
                        if (hasYear) {
                            listeningToText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        listeningToText += album;
                        if (hasYear) {
                            listeningToText += ", " + year;
                        }
                    } else if (hasYear) {
                        listeningToText += year;
                    }
                    listeningToText += ")";
                }
                if (singleAudio.isShareable()) {
                    if (listeningToText.length() > 0) {
                        listeningToText += " ";
                    }
                    listeningToText += singleAudio.uri;
                }
            }
            else {
                String url = singleAudio.uri;
                if ((url != null) && (url.length() > 0)) {
                    listeningToText = singleAudio.uri;
                }
            }
        }
        listeningToText = getString(R.string.listening_to, listeningToText);
        return listeningToText;
    }


    /**
     * Transport bar clicks. Play hands the local playlist to the service and plays its current
     * index, or 0 without a playlist. Prev and next go to the service only when it holds this
     * playlist.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    Intent playIntent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    // TRACK_INDEX is the local cursor, so play resumes from wherever prev, next or
                    // a row tap last left it.
                    playIntent.putExtra("com.car.insurance.music.queen.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.car.insurance.music.queen.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(
                            audioService.getPauseAction(),
                            null/*Uri*/,
                            this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getStopAction(),
                            null/*Uri*/,
                            this,
                            audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // The service holds this playlist, so it moves its own cursor and broadcasts the
                // change.
                if (isPlaylistPlaying()) {
                    Intent prevIntent = new Intent(
                                audioService.getPreviousAction(),
                                null/*Uri*/,
                                this,
                                audioService.getClass());
                    startService(prevIntent);
                }
                else {
                    // Local only: the cursor moves and the rows are repainted, while playback is
                    // untouched.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent nextIntent = new Intent(
                                audioService.getNextAction(),
                                null/*Uri*/,
                                this,
                                audioService.getClass());
                    startService(nextIntent);
                }
                else {
                    if (playlist != null) {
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
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new state.
                Playlist.ShuffleMode currentMode = resolvePlaylistMode();
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }

            else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                Playlist.RepeatMode currentRepeatMode = resolveRepeatMode();
                switch (currentRepeatMode) {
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
    }

    /**
     * With no refresh item yet, the request is remembered in startProgressPending and honoured by
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        }
        else {
            startProgressPending = true;
        }
    }

    /**
     * Clearing the pending flag stops a later menu creation from starting the spinner again.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the service. The
     * controls are live only when the service holds this playlist; otherwise they go idle with the
     * no_track title and the rows are repainted.
     */
    private void refreshPlaybackUi() {
        // Looked up on every call, since onStop clears seekBar.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                this.seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    this.seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when titleView was cleared, no status is stored,
                    // or the status reads no_track. An error message or other status set by the
                    // receiver therefore survives a refresh.
                    if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    // -1 from the service counts as no position and shows 0:00.
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }
                    // Starts the once-a-second ticker only while playing; the ticker stops
                    // rescheduling itself when playback ends.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                // A new listener is set on each refresh. User drags seek only when the service
                // holds this playlist, while the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                startTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Connects the player service. After refreshing the controls it reconciles playlists: a
     * service without tracks gets the local playlist, and one that isSameAs matches is adopted so
     * the list and the service share one object. Otherwise each keeps its own.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(
                ComponentName name,
                IBinder binder) {

            // The binder must be a ServiceBinder. serviceRef.get() may yield null, which the
            // checks below allow for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null) {
                if (isPlaylistPlaying()) {
                    if (audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinker != null) {
                            blinker.stop();
                        }
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // Consumes autoplay as refreshPlaylistView does but without its stopped or paused
                // test, so here the requested track always plays.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playlistPending = false;
                }
                else if (playlistPending) {
                    playTrackAt(0);
                    playlistPending = false;
                }
            }
            // Indicators are refreshed last, after the service's modes have become reachable.
            updateShuffleIndicator(resolvePlaylistMode());
            updateRepeatIndicator(resolveRepeatMode());
        }

        // Only serviceBound drops. audioService keeps its old reference, and serviceBinding stays
        // raised until onStop.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /*****************
     * AudioCacheService
     ********************/
    private boolean cacheServiceBound;
    /**
     * On connect, names the cache data file, merges this screen's Audio488930_cache.dat into it
     * and starts a fresh CacheSyncTask, which onStop cancels. A disconnect only lowers
     * cacheServiceBound and drops cacheLoader.
     */
    private ServiceConnection cacheConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder)binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMergeFile("Audio488930_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio488930.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheLoader = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Each tick flips the visibility of currentTimeView. With progressBlink false the label
     * becomes INVISIBLE and the flag turns true; the next tick makes it VISIBLE again. Nothing
     * happens until setCurrentTimeText has looked the view up.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (progressBlink) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                progressBlink = !progressBlink;
            }
        }
    });

    /**
     * Applies player broadcasts to the controls. Every broadcast is ignored unless the service
     * holds this playlist, so playback of any other playlist leaves these controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.car.insurance.music.queen.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.car.insurance.music.queen.extra.STATE");
                intent.getIntExtra("com.car.insurance.music.queen.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is not a PlayerState name. Preparing shows
                // pause and resets progress, Playing does a full refresh, Paused shows play and
                // stops the blinking, and Stopped resets and blanks the title unless it already
                // reads no_track.
                switch (AudioService.PlayerState.valueOf(stateString)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.stop();
                        }
                        break;
                    case Stopped:
                        // onStop may have cleared seekBar, so it is looked up again before the
                        // reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) Audio488930.this.findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        if ((statusText != null) && (statusText.equals(getString(R.string.no_track)) == false)) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every handled state change repaints the rows, so their indicators follow the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.car.insurance.music.queen.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates need seekBar, which onStop clears and refreshPlaybackUi
                // restores.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.car.insurance.music.queen.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.car.insurance.music.queen.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String message = intent.getStringExtra("com.car.insurance.music.queen.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A non-empty text that arrives while the service
                // is stopped is blanked, unless the title already reads no_track.
                if ((message == null) || (message.length() == 0)) {
                    message = getString(R.string.no_track);
                }
                else if ((audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped)) {
                    if ((statusText != null) && (statusText.equals(getString(R.string.no_track)) == false)) {
                        message = "";
                    }
                }
                setTrackTitle(message);
            }
            else if ("com.car.insurance.music.queen.broadcast.ERROR".equals(action)) {
                // The error replaces the title. Since it is not no_track, refreshPlaybackUi keeps
                // it until titleView is cleared.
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
            if (!"com.car.insurance.music.queen.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.car.insurance.music.queen.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Pause shows only when playing is true and the service holds this playlist; otherwise play
     * shows. When both buttons exist, exactly one of them is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean play = (playing && isPlaylistPlaying());
        if (this.playButton == null) {
            this.playButton = (ImageButton)findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (play) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (play) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and takes toolbarTint as its active look. SEQUENTIAL and
     * any other mode reset the drawable and use controlTint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(this.toolbarTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

                    shuffleIndicator.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable. ONE_TRACK and ALL_TRACKS end tinted with
     * toolbarTint, while OFF and any other mode use controlTint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(this.toolbarTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(this.toolbarTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast is reused, so quick taps on shuffle or repeat replace its text rather than
     * queueing separate messages.
     */
    private void showToastMessage(String message) {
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

    private void setTotalTimeText(String text) {
        // Lazy lookup caches the label on first use. onStop does not clear this view or the
        // current-time view.
        if (totalTimeView == null) {
            totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view is missing, so saved state and the no_track checks
     * stay correct.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Runs only once currentTimeView has been looked up, and the label starts out visible.
     */
    private void startTitleBlink() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Polls the position once a second and reschedules itself only while isPlaying. A position of
     * -1 goes to the SeekBar unchanged while the label shows 0:00, and polling stops when the
     * service or seekBar is gone.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Asks the manager to load Audio488930_playlist.json within maxAgeMillisecs. The answer
     * arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts an expansion.
     */
    private void loadPlaylistAsync(long maxAgeMillisecs) {
        Intent intent = new Intent(
                "com.car.insurance.music.queen.Audio488930.PlaylistManager.action.LOAD",
                null,
                this,
                Audio488930_PlaylistManager.class);
        intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.FILENAME", "Audio488930_playlist.json");
        intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    //Hands the new playlist to the service, carrying over the service's current track and state
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without both a service and a new playlist. Callers assign playlist =
        // newPlaylist first, so the isEqualTo test compares the service's playlist with the new
        // one.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service playlist that is neither equal to the new one nor matched by
                    // isSameAs is left in place, and nothing is handed over.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own cursor is kept when it points at the item the service
                    // reports as current. Otherwise that item is searched in the new playlist,
                    // first as an item and then by uri. Example: service cursor -1, indexOf gives
                    // -1 but indexOfUri finds the uri at 5, so the new cursor becomes 5.
                    int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
                    if ((servicePlaylistIndex == -1) || !AudioItem.areSame(
                            servicePlaylist.getItem(servicePlaylistIndex),
                            audioService.getCurrentItem()))
                    {
                        //Try to find the service's current item in the new playlist.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            servicePlaylistIndex = newPlaylist.indexOf(currentItem);
                            if (servicePlaylistIndex == -1) {
                                servicePlaylistIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            servicePlaylistIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(servicePlaylistIndex)) {
                        newPlaylist.setCurrentIndex(servicePlaylistIndex);
                    }
                }
                // The new playlist takes the service's state whenever the service already had a
                // playlist.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Handles the manager's results. LOADED and EXPANDED both install the new playlist with the
     * user's preferred modes, sync the service and repaint; LOADED also saves and refreshes
     * playback, while EXPANDED stops the spinner. NOT_LOADED falls back to expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.car.insurance.music.queen.Audio488930.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before it is replaced. It is true when a
                // service exists and holds either no playlist or one isSameAs matches, and false
                // with no service, which keeps the audioService use below off a null reference.
                boolean playlistMatchesService = true;
                if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist))) {
                    playlistMatchesService = false;
                }
                // Modes are resolved before the swap, so the loaded playlist's own modes are
                // overwritten with the preferred ones.
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolvePlaylistMode();
                Playlist newPlaylist = Audio488930_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(resolvePlaylistMode());
                    updateRepeatIndicator(resolveRepeatMode());
                    savePlaylistAsync();
                    if (playlistMatchesService) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null) {
                        if (isPlaylistPlaying()) {
                            if (audioService.getState() == AudioService.PlayerState.Paused) {
                                if (blinker != null) {
                                    blinker.stop();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.car.insurance.music.queen.Audio488930.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.car.insurance.music.queen.Audio488930.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistMatchesService = true;
                if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist))) {
                    playlistMatchesService = false;
                }
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolvePlaylistMode();
                Playlist newPlaylist = Audio488930_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(resolvePlaylistMode());
                    updateRepeatIndicator(resolveRepeatMode());
                    if (playlistMatchesService) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.car.insurance.music.queen.Audio488930.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.car.insurance.music.queen.Audio488930.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A status that is not a PlaylistStatus name makes valueOf throw. Only
                // ERROR_EXPANDING has an effect, stopping the spinner.
                String statusString = intent.getStringExtra("com.car.insurance.music.queen.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status  = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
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

    /**
     * Passes the current playlist to setLoadedPlaylist, then sends SAVE for
     * Audio488930_playlist.json. PLAYLIST_SAVED or ERROR_SAVING reports back, and neither changes
     * this screen.
     */
    private void savePlaylistAsync() {

        Intent intent = new Intent(
                "com.car.insurance.music.queen.Audio488930.PlaylistManager.action.SAVE",
                null,
                this,
                Audio488930_PlaylistManager.class);
        intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.FILENAME", "Audio488930_playlist.json");
        Audio488930_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * False without a bound cache service or for a null or empty name. Otherwise checks whether a
     * file exists at the path the cache service gives for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null
                && fileName != null
                && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    //Brings the cache states of the playlist items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, which cacheConnection does. The background thread reads the
         * activity's playlist and service fields through it directly.
         */
        Audio488930 activity;

        /**
         * Repaints the rows only if the task was not cancelled and the background pass changed
         * something.
         */
        @Override
        protected final void onPostExecute(Object object) {
            Boolean repaint = (Boolean) object;
            if (!isCancelled() && repaint && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Walks every playlist row, stopping early once cancelled, and returns Boolean true if any
         * row changed. Pinned entries lose their pin unless caching is enabled and the file
         * exists; unpinned DOWNLOADED entries are pinned when both hold, and reset to NONE
         * otherwise.
         */
        @Override
        protected final Object doInBackground(Object[] values) {
            Playlist currentPlaylist = activity.playlist;
            boolean repaint = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean keepCached = CacheSettings.isEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // With a player service, the current song is the service's current item only
                    // when the service holds this playlist, and AudioItem.empty() otherwise.
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentSong = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    repaint = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem songInfo = activity.playlist.getItem(index);
                        if (songInfo != null) {
                            String key = songInfo.uri;
                            boolean isCurrentSong = songInfo.matches(currentSong);
                            if (activity.audioCacheService.hasItem(key)) {
                                CacheItem songCacheInfo = activity.audioCacheService.getItem(key);
                                if (songCacheInfo.pinned) {
                                    if (!(keepCached && activity.cachedFileExists(songCacheInfo.fileName))) {
                                        activity.audioCacheService.setPinned(key, false);
                                        repaint = true;
                                    }
                                }
                                else if (songCacheInfo.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && activity.cachedFileExists(songCacheInfo.fileName)) {
                                        activity.audioCacheService.setPinned(key, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    repaint = true;
                                }
                                CacheItem.CacheState songCacheState = songCacheInfo.state;
                                // Auto-download starts QUEUED entries that are downloadable and
                                // not live. PLAYING or STREAMING entries that are not the current
                                // song of this playlist are marked STOPPED.
                                if (autoDownload && songCacheState == CacheItem.CacheState.QUEUED) {
                                    if (songInfo.isDownloadable() && !songInfo.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(songInfo.uri);
                                    }
                                }
                                else if ((songCacheState == CacheItem.CacheState.PLAYING || songCacheState == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentSong)) {
                                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                    repaint = true;
                                }
                            }
                            // The current song's entry follows playback: STREAMING or PLAYING
                            // while playing, PAUSED when paused. When it is neither, the row is
                            // skipped without marking repaint.
                            if (isCurrentPlaylist && isCurrentSong) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                }
                                repaint = true;
                            }
                        }
                    }
                }
                else {
                    // Without a player service only the pin and DOWNLOADED rules apply, and rows
                    // that need no change continue without marking repaint.
                    int count = activity.playlist.size();
                    repaint = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem songInfo = activity.playlist.getItem(index);
                        if (songInfo != null) {
                            String key = songInfo.uri;
                            if (activity.audioCacheService.hasItem(key)) {
                                CacheItem songCacheInfo = activity.audioCacheService.getItem(key);
                                if (songCacheInfo.pinned) {
                                    if (keepCached && activity.cachedFileExists(songCacheInfo.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setPinned(key, false);
                                }
                                else {
                                    if (songCacheInfo.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCached && activity.cachedFileExists(songCacheInfo.fileName)) {
                                        activity.audioCacheService.setPinned(key, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                }
                                repaint = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return repaint;
        }

        @Override
        protected final void onCancelled() {}
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio488930_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }
}
