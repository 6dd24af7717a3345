/*
 * Runs a playlist screen. It builds or loads a Playlist, shows it in a RecyclerView through
 * PlaylistAdapter, and passes play, pause, skip, shuffle, repeat and seek actions to a bound
 * AudioService, mostly by starting that service with action intents. A second bound
 * AudioCacheService is matched against the playlist by a background CacheSyncTask. Local
 * broadcasts from the audio service, the playlist manager service and the ringtone service drive
 * the UI. The receivers are registered in onStart and removed in onStop, and both service bindings
 * are released there too. Shuffle and repeat modes persist in shared preferences, list scroll in
 * activity preferences, and track-info dialog state in the saved instance Bundle.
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

public class Audio488946 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * A single checker shared by every instance of this activity; isParentReachable only delegates
     * to it.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
    @Override
    protected boolean isParentReachable() {
        // Passes this activity and the fixed key "material" to the shared checker; the checker
        // decides what reachable means.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string-array resource, so they can change without
        // touching this code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    /**
     * Created during construction, so it posts to the thread that built the activity, the main
     * thread. showTrackInfo and onPrepareDialog use it to run dialog work there.
     */
    private final Handler handler = new Handler();
    /**
     * Each receiver is null while unregistered. onStart creates and registers only the null ones,
     * and onStop unregisters and nulls them, so every start/stop cycle registers each receiver
     * exactly once.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Cleared in onStop and looked up again on every updatePlaybackUi call, so it always refers to
     * a view in the current layout.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;


    private TextView titleView;

    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo.getAppNameResId. Share fallback
     * text later passes it to AppInfo.getAppName.
     */
    int themeIndex = -1;
    /**
     * Vertical scroll offset of the track-info dialog's scroll view. onSaveInstanceState captures
     * it live and onPrepareDialog scrolls back to it after layout.
     */
    int trackInfoScrollY;

    /**
     * Text for the track-info dialog. showTrackInfo fills these fields and they round-trip through
     * the Bundle, so the dialog can be refilled after recreation without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from showTrackInfo until the dialog's OK button or cancel clears it. It gates both
     * onPrepareDialog filling the view and onSaveInstanceState reading the scroll offset.
     */
    boolean showingTrackInfo;

    /**
     * Track whose metadata the progress dialog is fetching; non-null while a fetch is in flight.
     * It is saved as a Parcelable, and onCreate treats its presence as track info being pending.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task, if any. It is cancelled in onDestroy and when the user cancels
     * the progress dialog.
     */
    MetadataTask trackInfoTask;

    /**
     * isNewHtml compares track URIs with this value. A live stream whose URI equals it skips the
     * network fetch and shows empty stream info. It round-trips through the Bundle under its own
     * key.
     */
    volatile String lastErrorHtml;

    private boolean cacheBound;

    private Playlist playlist;
    /**
     * serviceBound becomes true only once the connection callback fires. bindingPending covers the
     * gap between bindService and that callback, so onStart does not bind twice. onStop resets
     * both.
     */
    private boolean serviceBound;
    private boolean bindingPending = false;

    private AudioService audioService;

    private AudioCacheService audioCacheService;
    private ActiveRequest cacheWatcher;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;
    /**
     * Created when the cache service connects and cancelled in onStop, before the services it
     * reads are unbound.
     */
    private CacheSyncTask cacheTask;

    /**
     * When true and the service and playlist are both available, track 0 starts. Each consumer
     * resets it to false so playback starts at most once per request.
     */
    private boolean startPlaybackPending;

    /**
     * Last text passed to setTrackTitle, even when no title view existed. It is saved in the
     * Bundle, and several places compare it with R.string.no_track to decide whether to overwrite
     * the title.
     */
    private String statusText;

    /**
     * Root of the track-info dialog layout, inflated once in onCreateDialog and read by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * Context-menu group code (1 ringtone, 2 notification, 3 alarm) and playlist position waiting
     * for permission dialogs to finish; -1 in both means nothing is pending. The code also doubles
     * as the runtime permission request code.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    private Toast toast = null;

    /**
     * Default tint for the controls until applyToolbarColors replaces it, either from the toolbar
     * theme or from a toolbar swatch.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    private int toolbarColor;

    /**
     * populateContextMenu adds an entry for each flag only when it is true; the ringtone entry
     * also needs a device with telephony.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;

    private boolean showShareOption = true;
    /**
     * Decides whether the refresh menu item survives onCreateOptionsMenu; it is true for
     * expandable playlists and saved in the Bundle.
     */
    private boolean needRefresh;
    /**
     * Set when the refresh animation is requested before the menu exists; onCreateOptionsMenu
     * starts the animation once refreshItem is known.
     */
    private boolean startProgressPending;

    /**
     * The refresh menu item, or null when the menu has not been built or refresh was removed from
     * it.
     */
    private MenuItem refreshItem;
    /**
     * True when the track resources call for an expanded playlist. It selects the loader path in
     * onCreate and the save and reload steps in onStop and onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    private int lastRotation = -1;
    /**
     * Updates the seek bar and time label, then reposts itself every 1000 ms while the service
     * reports playing.
     */
    private Runnable progressRunnable;
    /**
     * Built in an instance initializer below, so it exists before onCreate runs.
     */
    private BlinkTimer blinker;

    /**
     * Ids for the managed dialogs shown with showDialog and built in onCreateDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_PROGRESS = 3;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio488946_activity_title);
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every broadcast this screen listens to is local to the app, so one LocalBroadcastManager
        // serves all three receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio488946_activity_title);
        // Swaps the controls layout into the stub. Passing -1 as the inflated id (View.NO_ID)
        // keeps whatever id the layout root declares instead of overriding it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are cached in fields because setPlayPauseVisible toggles them
        // often. Every control routes its clicks to this activity's onClick, which dispatches by
        // view id.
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
        // Fixed size lets RecyclerView skip measuring itself again when only adapter contents
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once, since the field starts at -1 and is never reset.
        if (themeIndex == -1) {
            themeIndex = AppInfo.getAppNameResId(this);
        }


        // Set when track info was showing or being fetched before the restart
        boolean trackInfoPending = false;
        // Restores everything onSaveInstanceState wrote. A track-info dialog that was open or
        // still loading marks trackInfoPending, which later forces the zero max-age load.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts back the last shown title so the controls do not flash the default text after
            // rotation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Only a fresh launch reads the auto-play extra. After recreation the index was either
        // already consumed or is dropped, so rotation never restarts playback. An AutoPlayTrack of
        // 3 makes track 3 start once the service is available.
        if (intent != null && savedInstanceState == null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Decides how the playlist is obtained, unless the playlist manager is already loading or
        // expanding, whose broadcast will deliver the playlist instead.
        startPlaybackPending = false;
        if (!Audio488946_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio488946_track_types, R.array.Audio488946_track_files);

            // Expandable playlists come from the manager's JSON file. The max age is MAX_AGE_NEVER
            // (0) when track info was showing or pending, otherwise MAX_AGE_DEFAULT, one day (24 ×
            // 60 × 60 × 1000 = 86,400,000 ms). The result arrives later as a PLAYLIST_LOADED or
            // PLAYLIST_NOT_LOADED broadcast.
            if (playlistExpandable) {
                needRefresh = true;
                loadPlaylistFile(showingTrackInfo || trackInfoPending ? MAX_AGE_NEVER : MAX_AGE_DEFAULT);
            } else {
                // Plain playlists are built right away from the four parallel resource arrays,
                // with assets under Audio488946/playlist_13. Shuffle and repeat come from saved
                // preferences, and the id is this class's full name, the same id expandPlaylist
                // uses.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio488946/playlist_13";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this,
                        R.array.Audio488946_track_files,
                        R.array.Audio488946_track_titles,
                        R.array.Audio488946_track_descriptions,
                        R.array.Audio488946_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = currentShuffleMode();
                resourceBuilder.repeatMode = currentRepeatMode();
                resourceBuilder.playlistId = getClass().getName();
                playlist = resourceBuilder.build();
                setupPlaylistView();
            }
        } else {
            // While the manager is busy, only a fresh launch computes expandability here; a
            // recreated activity already restored it from the Bundle. An expansion in progress
            // starts the refresh animation, which waits for the menu if needed.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio488946_track_types, R.array.Audio488946_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio488946_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads an ad into the content ad container; onDelayedAdLoad repeats this call later.
        AdHelper.loadInto(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the display rotation at creation.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take colors from the toolbar theme instead of a swatch.
        applyToolbarColors(-1);
    }
    private void applyToolbarColors(int tintColor) {
        // -1 means read primaryColor from the toolbar theme overlay; if the theme attribute does
        // not resolve, the previous primaryColor stays. Because -1 is also the int value of opaque
        // white, a caller cannot request pure white through this parameter.
        if(tintColor == -1) {
            int tbt = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (tbt != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeOverlay(this, tbt));
            }
        } else {
            primaryColor = tintColor;
        }
        // secondaryColor equals primaryColor unless the toolbar theme resolves, in which case it
        // becomes a swatch derived from primaryColor under that overlay.
        secondaryColor = primaryColor;
        int tt = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (tt != 0) {
            secondaryColor = ThemeUtils.getSwatchColor(ThemeUtils.getThemeOverlay(this, tt), primaryColor);
        }

        // Transport buttons, title and time labels take the primary color with SRC_IN, so only the
        // icon shapes are recolored. Shuffle and repeat take the secondary color, and
        // updateShuffleIcon and updateRepeatIcon later recolor those two by mode.
        ImageView imgPlayBtn = (ImageView) findViewById(R.id.play);
        if (imgPlayBtn != null) {
            imgPlayBtn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imgPauseBtn = (ImageView) findViewById(R.id.pause);
        if (imgPauseBtn != null) {
            imgPauseBtn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tvTitle = (TextView) findViewById(R.id.track_title);
        if (tvTitle != null) {
            tvTitle.setTextColor(primaryColor);
        }
        TextView tvCurrentTime = (TextView) findViewById(R.id.time_current);
        if (tvCurrentTime != null) {
            tvCurrentTime.setTextColor(primaryColor);
        }

        ImageView imgPrevButton = (ImageView) findViewById(R.id.prev);
        if (imgPrevButton != null) {
            imgPrevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imgNextButton = (ImageView) findViewById(R.id.next);
        if (imgNextButton != null) {
            imgNextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView imgShuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imgShuffleButton != null) {
            imgShuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imgRepeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (imgRepeatButton != null) {
            imgRepeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tvTotalTime = (TextView) findViewById(R.id.time_total);
        if (tvTotalTime != null) {
            tvTotalTime.setTextColor(primaryColor);
        }
    }
    @Override
    protected void onToolbarSwatchReady(int tintColor, int tintColorSecondary) {
        // A -1 tint leaves the controls background untouched; any other value paints it. In both
        // cases the secondary swatch is reused as the new primary color for the control icons.
        if(tintColor != -1) {
            toolbarColor = tintColor;
            LinearLayout l = (LinearLayout) findViewById(R.id.music_controls);
            if(l != null) {
                l.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(tintColorSecondary);
    }


    private static String getAudioEventKey() {
        // Always yields "audio_event"; the callers below discard the value.
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type is read again on each start so a preference change takes effect without
        // recreating the activity.
        playerMode = PodcastPreferences.getPlayerType(this);

        // BIND_AUTO_CREATE creates the service if needed. The START action and PLAYER_TYPE 0
        // travel in the bind intent, and bindingPending blocks a second bind while this one is in
        // flight.
        if (!serviceBound && !bindingPending) {
            bindingPending = true;
            Intent intent = new Intent("com.car.insurance.music.queen.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.car.insurance.music.queen.extra.PLAYER_TYPE", 0);

            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service has no pending flag; cacheBound turns true only in its connection
        // callback.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Listens for player state, now-playing text, seek position, track change and error
        // broadcasts. AudioServiceReceiver ignores all of them unless the service is playing this
        // screen's playlist.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.car.insurance.music.queen.broadcast.STATE_CHANGED");
            filter.addAction("com.car.insurance.music.queen.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.car.insurance.music.queen.broadcast.POSITION_CHANGED");
            filter.addAction("com.car.insurance.music.queen.broadcast.TRACK_CHANGED");
            filter.addAction("com.car.insurance.music.queen.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.car.insurance.music.queen.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.car.insurance.music.queen.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver =  new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            // The playlist manager reports load, non-load, save, expansion and error results
            // through these actions; PlaylistManagerReceiver dispatches on the action string.
            IntentFilter filter = new IntentFilter("com.car.insurance.music.queen.Audio488946.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.car.insurance.music.queen.Audio488946.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.car.insurance.music.queen.Audio488946.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.car.insurance.music.queen.Audio488946.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.car.insurance.music.queen.Audio488946.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver =  new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }


        // Refreshes controls from whatever service reference is currently held; onServiceConnected
        // refreshes again once the binding completes.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists react to a restart. The manager's stored status chooses the
        // step: EXPANDED starts a fresh expansion, SAVED reloads the file with the one-day max
        // age, and any other status does nothing.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio488946_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(MAX_AGE_DEFAULT);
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
        // Saving here, before onStop, keeps the scroll position and player state even if the
        // process is killed after leaving the screen.
        saveListPosition();
        retainingInstance = false;
    }
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadInto(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    @Override
    public void onStop() {
        super.onStop();
        // Writes the playlist to its JSON file unless the manager is already saving or expanding,
        // so two writes of the same file are not queued.
        if (playlistExpandable) {
            if (!Audio488946_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }
        // The sync task reads the services through the activity, so it is cancelled before they
        // are unbound.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Both flags reset so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingPending = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }


        // Each receiver is nulled after unregistering so the null checks in onStart register it
        // again.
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


        // Dropping these forces fresh lookups on the next start instead of holding views across
        // stop.
        titleView = null;
        seekBar = null;

        // Also clears startProgressPending, so a stopped screen never resumes an old animation.
        stopRefreshAnimation();
    }
    @Override
    public void onDestroy() {
        // Stops any metadata fetch so its callback cannot post dialog work to a destroyed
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
        // Marks that the activity is being torn down for a configuration change; onPause clears
        // the flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }



    /**
     * Connection for the audio service. Once connected it matches the service's playlist with the
     * local one and then consumes any pending auto-play request.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            // The binder carries a reference to the service; the cast assumes the service returns
            // a ServiceBinder.
            audioService = (AudioService) ((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinker != null) {
                    blinker.stop();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, gets the local playlist without
                // autoplay. If the service already holds the same playlist, its instance is
                // adopted so the list shows the service's current track and state. A service busy
                // with a different playlist is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit auto-play index wins over startPlaybackPending, and both are cleared
                // after use. For example AutoPlayTrack 3 plays track 3 once, and a later reconnect
                // finds -1 and plays nothing.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }
            // Icons follow the saved preferences, which normally take precedence over the playlist
            // or service modes.
            updateShuffleIcon(currentShuffleMode());
            updateRepeatIcon(currentRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; the audioService reference stays until onDestroy clears it.
            serviceBound = false;
        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the keys that onCreate reads back. The dialog scroll offset is captured only
        // while the track-info dialog is showing; otherwise the key is absent and onCreate
        // restores 0.
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }


    private void expandPlaylist() {
        // Starts a background expansion of the track resources in the playlist manager, which
        // answers with a PLAYLIST_EXPANDED or ERROR broadcast.
        Intent expanderIntent = new Intent("com.car.insurance.music.queen.Audio488946.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio488946_PlaylistManager.class);
        // Before starting, a playlist built without the resource arrays is placed in the manager's
        // static slot. It carries the folder, modes and id the expanded result should have.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio488946/playlist_13";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = currentRepeatMode();
        builder.playlistId = this.getClass().getName();
        Audio488946_PlaylistManager.setLoadedPlaylist(builder.build());

        // The manager receives resource ids rather than strings, plus the JSON file name and a
        // request to save after expanding, so the expanded list is persisted without a separate
        // save call here.
        expanderIntent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio488946_track_files);
        expanderIntent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio488946_track_titles);
        expanderIntent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio488946_track_descriptions);
        expanderIntent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio488946_track_types);

        expanderIntent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.FILENAME", "Audio488946_playlist.json");
        expanderIntent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expanderIntent);

        // Stopped again when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        startRefreshAnimation();
    }


    private void setupPlaylistView() {
        // Without a list view nothing can be bound; this guards calls made before the views exist.
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this activity as both item-click and
        // context-menu listener. Later calls swap in the new playlist on the existing adapter,
        // which keeps the view's state.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                    this, this,
                    playlist,
                    R.layout.audio_list_row_audio488946);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls to the row saved by saveListPosition; with nothing saved it stays at row 0.
        restoreListPosition();

        // Pending playback starts only when audioService.isStopped() is true, or when the service
        // is paused on a different playlist. autoPlayIndex is cleared either way. With no service
        // yet, both pending flags stay set for onServiceConnected.
        if (playlist != null && audioService != null) {
            // Example: autoPlayIndex 2 while the service is paused on another playlist plays track
            // 2. Paused on this same playlist it plays nothing, so a paused track is not
            // restarted. A playing service is never interrupted.
            if (autoPlayIndex >= 0) {
                boolean serviceHasPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceHasPlaylist)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else if (startPlaybackPending) {
                boolean serviceHasPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceHasPlaylist)) {
                    playTrack(0);
                }
            } else {
                // Neither request is pending, so there is nothing to reset.
                return;
            }
            startPlaybackPending = false;
        }
    }


    /**
     * -1 means no auto-play request. onCreate sets it from the launch intent and setupPlaylistView
     * and onServiceConnected consume it.
     */
    private int autoPlayIndex = -1;

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's -1 for a row no longer in the adapter, are
        // ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        getAudioEventKey();
        getActivityTitleForAnalytics();
    }


    private void playTrack(final int position) {
        // The playlist cursor moves first so the playlist handed to the service already points at
        // the chosen track. The cursor moves even when the adapter lookup below fails.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item comes through the adapter, so a missing adapter or an out-of-range position
        // ends the call silently.
        AudioItem item = adapter == null ? null : (AudioItem) adapter.getItem(position);
        if (item == null) {
            return;
        }
        // Nothing is sent until the service is connected; a tap before connection only moves the
        // cursor.
        if (audioService != null) {
            // The whole local playlist replaces the service's playlist, with the error count reset
            // and autoplay off. The play intent then names the track index explicitly.
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.car.insurance.music.queen.extra.TRACK_INDEX", position);
            startService(intent);

            // Cleared so setTrackTitle looks the view up again on the next title change.
            titleView = null;
            // If the binding was lost, the same play intent is used to bind again and
            // onServiceConnected refreshes the UI. Otherwise the UI is refreshed now.
            if (!serviceBound) {
                bindingPending = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * A preferences file shared by name, separate from the per-activity preferences used for the
     * list position.
     */
    private static final String SHARED_PREFS_NAME = "com.car.insurance.music.queen.AudioActivity";

    /**
     * Both keys store enum constant names, which savedShuffleMode and savedRepeatMode turn back
     * into enums with valueOf.
     */
    private static final String ID_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String ID_REPEAT_MODE = "REPEAT_MODE";

    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    }
    /**
     * Applies the mode to the service, the local playlist, the icon and preferences in that order.
     * commit writes the preference synchronously. A null or empty message, as the menu path
     * passes, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        updateRepeatIcon(newMode);
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(ID_REPEAT_MODE, newMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }
    private void setShuffleMode(Playlist.ShuffleMode newMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            // Choosing SHUFFLE reshuffles the local playlist each time, even if it was already
            // shuffled.
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service's playlist gets the same mode, and is shuffled only when its order differs
        // from the local playlist, or when no local playlist exists.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(newMode);
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(ID_SHUFFLE_MODE, newMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }
    private Playlist.RepeatMode currentRepeatMode() {
        // The saved preference wins. savedRepeatMode returns OFF by default and null only when no
        // preferences object exists, so the playlist, service and OFF fallbacks apply only in that
        // case.
        Playlist.RepeatMode mode = savedRepeatMode();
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
    private Playlist.ShuffleMode currentShuffleMode() {
        // Same order as currentRepeatMode: saved preference first (default SEQUENTIAL), then
        // playlist, then service, then SEQUENTIAL.
        Playlist.ShuffleMode mode = savedShuffleMode();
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
    private Playlist.RepeatMode savedRepeatMode() {
        SharedPreferences prefs = getAudioPrefs();
        // valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
        // constant name.
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(ID_REPEAT_MODE,
                Playlist.RepeatMode.OFF.name())) : null;
    }
    private Playlist.ShuffleMode savedShuffleMode() {
        SharedPreferences prefs = getAudioPrefs();
        // valueOf throws IllegalArgumentException if the stored string is not a ShuffleMode
        // constant name.
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString(ID_SHUFFLE_MODE,
                Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private void restoreListPosition() {
        // getPreferences gives a file private to this activity class, so the saved row index does
        // not clash with other screens.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }
    private void saveListPosition() {
        if (layoutManager != null) {
            // Returns -1 when no row is completely visible, for example with an empty list or a
            // row taller than the view; that is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // The player state name and current track index are stored alongside the
                    // scroll row when a playlist exists.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is forced into the toolbar as an always-visible icon when enabled and removed from
        // the menu otherwise.
        if(showShareOption) {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needRefresh is set. It is cached so the refresh
        // animation can run, and a request made before the menu existed starts now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu opens, checking the submenu entry that matches the current mode.
        // Example: ALL_TRACKS checks repeat_mode_all, and SEQUENTIAL checks shuffle_mode_off.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode m = currentShuffleMode();

                int itemId = (m == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem itemOn = shuffleMenu.findItem(itemId);
                if (itemOn != null) {
                    itemOn.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                int itemId = R.id.repeat_mode_off;
                Playlist.RepeatMode m = currentRepeatMode();
                switch (m) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        break;
                }
                MenuItem itemOn = repeatMenu.findItem(itemId);
                if (itemOn != null) {
                    itemOn.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {

            // Stop goes to the service as a stop-action intent; with no service the item is still
            // treated as handled.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.share: {
                // Share text prefers the service's current track. It becomes the listening_to
                // string around the now-playing text, unless that text is empty or equals
                // no_track, followed by the item URI when the item is shareable.
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (shareText.length() > 0) {
                            shareText += ' ';
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildShareText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            // The parent entries only open their submenus. The shuffle entries leave handled
            // false, so after changing the mode they also reach the superclass.
            case R.id.shuffle_mode:
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode:
                break;
            case R.id.repeat_mode_single:
                // Repeat changes count as handled only when a playlist exists; without one the
                // mode is not changed and the selection reaches the superclass.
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
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Refresh stores the scroll row and rebuilds the playlist from its resources; the
                // updated list arrives through PLAYLIST_EXPANDED.
                saveListPosition();
                expandPlaylist();

                getAudioEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            default:
                break;
        }
        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }



    private boolean isPlayingThisPlaylist() {
        // True only when both the service and a local playlist exist and the service's playlist is
        // the same playlist as the local one. Several UI paths use it to ignore a service busy
        // with another screen's list.
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        // Each entry's group id encodes the action and its item id encodes the row position;
        // onContextItemSelected decodes both. Invalid positions produce no menu.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs telephony, which hasTelephony treats as present when no
        // TelephonyManager is available.
        if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set in populateContextMenu; -1 marks entries that do not
        // belong to this menu.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1: {
                // Groups 1 to 3 first make sure system settings may be written. If not, the
                // settings screen is requested and onActivityResult resumes the same request.
                // Otherwise the storage permission step follows.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            }
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                // Shares one row using buildShareText, with the app-name text as fallback. Errors
                // show a long toast instead of a share sheet.
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String subjectText = buildShareText(audioItem);
                            if (subjectText.length() == 0) {
                                subjectText = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, subjectText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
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
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Storing the item before showDialog matters: onPrepareDialog of the
                        // progress dialog reads pendingTrackItem to start the fetch.
                        pendingTrackItem = audioItem;

                        showDialog(DIALOG_PROGRESS);

                    }
                }
                break;
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Downloading only applies to downloadable items that are not live streams. A
                    // bound cache service is called directly; otherwise the cache service is
                    // started with a DOWNLOAD intent and autoplay off.
                    if (audioItem != null && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.car.insurance.music.queen.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.car.insurance.music.queen.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.car.insurance.music.queen.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {

                        // Download-then-play. A PLAY intent for the audio service is prepared with
                        // the track index, playlist id, manager prefix, title and a PendingIntent
                        // that reloads the playlist file. It is wrapped in a PendingIntent that
                        // the cache service receives as its autoplay intent.
                        final int downloadRequest = RequestCodes.next();

                        final int trackIndex = position;
                        final Playlist autoplaylist = playlist;
                        final String autoplayTitle = audioItem.title;

                        Intent playAudioIntent = new Intent("com.car.insurance.music.queen.audio.action.PLAY", null,
                                Audio488946.this, AudioService.class);
                        playAudioIntent.putExtra("com.car.insurance.music.queen.extra.TRACK_INDEX", trackIndex);
                        playAudioIntent.putExtra("com.car.insurance.music.queen.extra.PLAYER_TYPE", 0);
                        if (autoplaylist != null) {
                            playAudioIntent.putExtra("com.car.insurance.music.queen.extra.PLAYLIST_ID",
                                    autoplaylist.id);
                        }
                        playAudioIntent.putExtra("com.car.insurance.music.queen.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio488946_PlaylistManager.getActionPrefix());

                        if (autoplayTitle != null && !autoplayTitle.isEmpty()) {
                            playAudioIntent.putExtra("com.car.insurance.music.queen.extra.TITLE", autoplayTitle);
                        }

                        Intent loadIntent = Audio488946_PlaylistManager.createLoadIntent(
                                Audio488946.this,
                                "Audio488946_playlist.json");
                        // Each PendingIntent gets a new request code from RequestCodes.next,
                        // because PendingIntents that differ only in extras are otherwise matched
                        // to one existing PendingIntent.
                        playAudioIntent.putExtra("com.car.insurance.music.queen.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(Audio488946.this,
                                        RequestCodes.next(), loadIntent,
                                        0));

                        final PendingIntent autoplayIntent = PendingIntent.getService(
                                Audio488946.this, downloadRequest, playAudioIntent, 0);
                        if (autoplayIntent != null) {

                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri,
                                        false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.car.insurance.music.queen.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.car.insurance.music.queen.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.car.insurance.music.queen.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.car.insurance.music.queen.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            getAudioEventKey();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(Audio488946.this,
                                    R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 13: {
                // Cancelling a download needs a bound cache service; without one this entry does
                // nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Deleting a cached file goes directly to the bound service, or else
                        // through a DELETE intent that starts the cache service.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.car.insurance.music.queen.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.car.insurance.music.queen.extra.FROM_URI", audioItem.uri);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            case 14: {
                // Both play entries start the chosen row like a normal tap.
                playTrack(position);

                getAudioEventKey();
                getActivityTitleForAnalytics();
                break;
            }
            case 15: {
                playTrack(position);

                getAudioEventKey();
                getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the row is the current track of the service's
                    // playlist and that playlist is this one; other rows are ignored.
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrent(position)) {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrent(position)) {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(stopIntent);

                    }
                }
                break;
            }
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    // Resetting progress on the service's current track also seeks playback to 0.
                    // For any other row only the cached progress is cleared, which needs a bound
                    // cache service. The list is redrawn when something was reset.
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrent(position)) {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);

                        audioService.seekTo(0);
                        reset = true;
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            reset = true;
                        }
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Unknown groups go to the superclass; every recognised group reports handled even
            // when its checks left it doing nothing.
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    private void requestSoundPermission(int requestCode, int position) {
        // The request is recorded first so the rationale dialog and onRequestPermissionsResult
        // know which sound type and row to apply.
        pendingRequestCode = requestCode;
        pendingRequestArg = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the user sees it first. Only the
            // positive button then requests the permission, using pendingRequestCode as the
            // request code; negative or cancel clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio488946.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestArg = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                            }
                        }
                );

            } else {
                // The request code equals the context-menu group (1, 2 or 3), so
                // onRequestPermissionsResult can map it back to a sound type.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // With storage already granted the sound is set immediately. Example: group 2 sets the
            // row as the notification sound.
            switch (requestCode) {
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
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        // One click listener serves both buttons and tells them apart by the which argument.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        // The row comes from pendingRequestArg rather than the callback, so it must still hold the
        // position recorded by requestSoundPermission. A denied or empty result only clears the
        // pending request.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Cleared for every request code, including ones passed to the superclass.
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingRequestArg = position;

        // The positive button opens the system screen for changing this package's write-settings
        // permission, with request code 50. That screen exists from Android 6.0, and
        // canWriteSettings returns true on older versions, so this path is only reached there.
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.car.insurance.music.queen"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                }
        );

    }
    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23) the write-settings permission is granted at install, so only
        // newer versions query Settings.System.canWrite.
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    void showTrackInfo(final AudioItem item, final StreamInfo info) {

        // Called with fetched stream or file metadata. The pending fetch is cleared at once, and
        // all dialog work is posted to the main-thread handler.
        pendingTrackItem = null;
        trackInfoTask = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed so the next showDialog
                    // builds it again.
                    removeDialog(DIALOG_PROGRESS);
                    // StreamInfo is compared by reference with StreamInfo.empty(). Real stream
                    // info extends the title with two line separators and the song title, for
                    // example "Station", blank line, "Song". It also fills a status block with
                    // online state, listener counts and bitrate.
                    if (info != null && info != StreamInfo.empty()) {
                        String sep = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + sep + sep + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline) + sep +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + sep +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + sep +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + sep +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blank on this path, so onPrepareDialog
                    // hides those three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // New info starts at the top rather than a stale saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }



    private boolean isNewHtml(String html) {
        // A null URI is never new. A null lastErrorHtml makes every non-null URI new.
        return html != null && (!html.equals(lastErrorHtml));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:

                // The view is inflated once per dialog creation and kept in trackInfoView, because
                // onPrepareDialog fills it on every show.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                               // Both closing paths clear showingTrackInfo, so onSaveInstanceState
                               // stops recording the dialog as visible.
                               @Override
                               public void onClick(DialogInterface dialog, int which) {
                                   showingTrackInfo = false;
                               }
                           }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                               @Override
                               public void onCancel(DialogInterface dialog) {
                                   showingTrackInfo = false;
                               }
                           }
                        )
                        .create();
                break;
            case DIALOG_PROGRESS:
                // An indeterminate dialog that stays up while a metadata task runs. Cancelling it
                // cancels the task and removes the dialog; with no task running, cancel just
                // closes it.
                ProgressDialog progDialog = new ProgressDialog(this);
                dialog = progDialog;
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_PROGRESS);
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
        switch(id) {
            case DIALOG_TRACK_INFO:
                // Runs each time the track-info dialog is shown, filling it from the cached fields
                // rather than from the item, so a recreated dialog shows the same text.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv;
                    View heading;
                    View line;

                    tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // A null or empty title shows the track_has_no_title string instead.
                        if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                            tv.setText(getString(R.string.track_has_no_title));
                        } else {
                            tv.setText(trackInfoTitle);
                        }
                    }

                    // Artist, album, year, stream status and description each have a heading, a
                    // divider line and a text view. All three are shown only when the matching
                    // string is non-empty and hidden with GONE otherwise, so empty sections take
                    // no space.
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // The scroll is restored in a posted runnable so it runs after the
                            // newly set text is laid out; scrolling earlier would be limited by
                            // the old content height.
                            final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                sv.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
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
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_PROGRESS:
                // Showing the progress dialog starts the fetch that matches the item. Live streams
                // use StreamInfoTask, assets use AssetMetadataTask on an opened file descriptor,
                // and anything else uses RemoteMetadataTask.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {

                        // A live stream whose URI equals lastErrorHtml is not fetched again; it
                        // shows at once with empty stream info.
                        if (isNewHtml(item.uri)) {
                            pendingTrackItem = item;
                            Audio488946TrackLoadListener taskOwner = new Audio488946TrackLoadListener(this, item);
                            StreamInfoTask streamInfoTask = new StreamInfoTask(taskOwner);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(item.uri);
                        } else {

                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {

                        pendingTrackItem = item;
                        Audio488946TrackInfoCallback taskOwner = new Audio488946TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(taskOwner);
                            trackInfoTask = assetTask;
                            try {
                                final String fileUri = item.uri;
                                // Asset path joins the folder and the item URI. Example: folder
                                // "Audio488946/playlist_13" with URI "song.mp3" opens
                                // "Audio488946/playlist_13/song.mp3"; a null or empty folder uses
                                // the URI alone.
                                final String audioFolder = playlist != null ? playlist.folder : "Audio488946/playlist_13";
                                String path;
                                if (audioFolder == null || "".equals(audioFolder)) {
                                    path = fileUri;
                                } else {
                                    path = audioFolder + '/' + fileUri;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Audio488946ShowTrackInfoRunnable(this, item));
                                }

                            }
                        } else {
                            RemoteMetadataTask remoteTask = new RemoteMetadataTask(taskOwner);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(item.uri);
                        }
                    }
                } else {
                    // With no pending item there is nothing to fetch. Removal is posted so it runs
                    // after this prepare call returns rather than while the dialog is being shown.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_PROGRESS);
                            }
                        });
                    }
                }
                break;
        }

    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Code 50 returns from the write-settings screen. The result code is ignored and the
            // permission is checked directly; if granted, the recorded request continues to the
            // storage permission step, otherwise it is dropped.
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 &&
                            pendingRequestArg != -1) {
                        requestSoundPermission(pendingRequestCode, pendingRequestArg);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRequestArg = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony being present; only a phone type of NONE
        // returns false.
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void setAsSound(int position, int type) {
        // Checks in order: external storage mounted, a playlist, a valid row, not a live stream,
        // and telephony when setting a ringtone. Each failure shows its own long toast and sends
        // nothing to the service.
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {

                        Toast.makeText(Audio488946.this, getString(
                                        R.string.unable_to_set_live_stream,
                                        getSoundLabel(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio488946.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService receives the item, the asset folder and the
                        // RingtoneManager type, and reports back through the RINGTONE_SET or ERROR
                        // broadcasts that SetRingtoneReceiver listens for.
                        Intent intent = new Intent(Audio488946.this,
                                SetRingtoneService.class);
                        intent.putExtra("com.car.insurance.music.queen.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.car.insurance.music.queen.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.car.insurance.music.queen.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Audio488946.this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio488946.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(Audio488946.this, getString(
                            R.string.unable_to_set_no_external_storage,
                            getSoundLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }
    private String getSoundLabel(int type) {
        // Accepts only the ringtone, notification and alarm types and throws
        // IllegalArgumentException for any other value.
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
        // True only when external storage is mounted read-write; read-only media reports a
        // different state.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private String buildShareText(AudioItem item) {
        // Builds the share text from a title and any non-empty album, artist and year in
        // parentheses. Example: title "Song", no album, artist "Band", year "1990" gives "Song
        // (Band, 1990)", followed by a space and the URI when the item is shareable.
        String title = "";
        if (item != null) {
            String uri;
            title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            title += artist;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }
                if (item.isShareable()) {
                    if (title.length() > 0) {
                        title += ' ';
                    }
                    title += item.uri;
                }
            } else {
                // Without a title the URI alone is used, whether or not the item is shareable; a
                // null item leaves the title empty.
                title = "";
                uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    title = item.uri;
                }
            }
        }
        // The result always passes through the listening_to format string.
        return getString(R.string.listening_to, title);
    }

    private boolean isCachedFile(String fileName) {
        // True only with a bound cache service, a non-empty file name and an existing file at the
        // path the service maps it to.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Carries the current track over from the service's playlist and hands the new playlist to the service
    private void syncWithService(Playlist newPlaylist) {
        // If the service's playlist equals the local one, the index is not remapped and only the
        // player state is copied. If it is a different playlist from the new one, nothing is
        // handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept only if it still points at the item the service
                    // is playing. Otherwise the new playlist is searched for that item, first by
                    // item and then by URI. An index of -1 leaves the new playlist's cursor
                    // unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                newPlaylist.playerState = audioService.getState();
            }
            // A service with no playlist gets the new one directly. In every handover the error
            // count resets.
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Reconciles the cache service's entries with the playlist on a background thread.
     * doInBackground returns true when any entry changed, and onPostExecute then redraws the list
     * on the main thread unless the task was cancelled. onStop cancels it, and the loops check
     * isCancelled before each item.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        Audio488946 activity;

        @Override
        protected void onCancelled() {
        }
        @Override
        protected void onPostExecute(Boolean result) {
            if (!isCancelled() && result) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected Boolean doInBackground(Object[] params) {
            boolean result = false;

            // Both the playlist and a bound cache service are needed; otherwise the result stays
            // false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                result = false;

                boolean autocacheAvailable = CacheSettings.isEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                boolean isServicePlaying = false;
                AudioItem currentItem = null;

                // With a service, the current item is the service's item only when it plays this
                // playlist, else a placeholder from AudioItem.empty(), so isCurrentItem is false
                // for every row.
                if (activity.audioService != null) {
                    isServicePlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    currentItem = isServicePlaying ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isCurrentItem = item.matches(currentItem);
                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            // A pinned entry whose file is gone, or any pinned entry while caching
                            // is disabled, is unpinned. A downloaded, unpinned entry is pinned if
                            // its file exists and reset to NONE if not.
                            if (cacheItem.pinned) {
                                boolean fileExists = autocacheAvailable && activity.isCachedFile(cacheItem.fileName);
                                if (!fileExists) {
                                    activity.audioCacheService.setPinned(uri, false);
                                    result = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = autocacheAvailable && activity.isCachedFile(cacheItem.fileName);
                                if (fileExists) {
                                    activity.audioCacheService.setPinned(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri,
                                            CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Entries left queued are downloaded when auto-download is on and the
                            // item is downloadable and not live.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)) {
                                if (!isServicePlaying || !isCurrentItem) {
                                    activity.audioCacheService.setStatus(uri,
                                            CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                        }
                        // The service's current track gets STREAMING, PLAYING or PAUSED to match
                        // the service. Any other service state skips the row without marking a
                        // change.
                        if (isServicePlaying && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(uri,
                                            CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(uri,
                                            CacheItem.CacheState.PLAYING);
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(uri,
                                        CacheItem.CacheState.PAUSED);
                            } else {
                                continue;
                            }
                            result = true;
                        }
                    }
                } else {
                    // Without an audio service only the pinned and downloaded checks run; playback
                    // states are left as they are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.pinned) {
                                boolean fileExists = autocacheAvailable && activity.isCachedFile(cacheItem.fileName);
                                if (fileExists) {
                                    continue;
                                }
                                activity.audioCacheService.setPinned(uri, false);
                                result = true;
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = autocacheAvailable && activity.isCachedFile(cacheItem.fileName);
                                if (fileExists) {
                                    activity.audioCacheService.setPinned(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri,
                                            CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return result;
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    /**
     * Connection for the cache service. On connect it selects the shared cache file, merges this
     * screen's cache file into it, and then starts the sync task, so the task sees the merged
     * entries.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMergeFile("Audio488946_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio488946.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bookkeeping is cleared; audioCacheService keeps its reference.
            cacheBound = false;
            cacheWatcher = null;
        }
    };
    @Override
    public void onClick(View view) {

        // Dispatches control clicks by view id; any other id is ignored.
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            // Play hands the local playlist to the service even if the service was playing another
            // one. The index is whatever getCurrentIndex returns, including -1, or 0 with no
            // playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;

                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.car.insurance.music.queen.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.car.insurance.music.queen.extra.PLAYER_TYPE", 0);
                startService(intent);

                getAudioEventKey();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service plays this playlist it moves to the previous or next track itself.
            // Otherwise only the local cursor moves and the list is redrawn, without starting
            // playback.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {

                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast naming
            // the new state.
            if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each
            // step.
            Playlist.RepeatMode rm = currentRepeatMode();
            switch (rm) {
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
            }
        }
    }
    private void startRefreshAnimation() {
        // Before the menu exists the request is kept in startProgressPending and carried out in
        // onCreateOptionsMenu.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }
    private void stopRefreshAnimation() {
        // The pending flag is cleared even when the menu item does not exist yet.
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressPending = false;
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Receives the playlist manager's results. Loaded or expanded playlists are taken from the
     * manager's static slot, given the current shuffle and repeat modes, matched with the service
     * and bound to the list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();


            if ("com.car.insurance.music.queen.Audio488946.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Decided before the playlist field is replaced: true when the service has no
                // playlist or holds the same playlist as the current local one, so the new list
                // may replace it.
                boolean playlistMatches = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode currentRepeat = currentRepeatMode();
                Playlist.ShuffleMode currentShuffle = currentShuffleMode();

                // A null loaded playlist leaves the screen unchanged.
                Playlist newList = Audio488946_PlaylistManager.getLoadedPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = currentRepeat;
                    playlist.shuffleMode = currentShuffle;

                    // syncWithService runs before setupPlaylistView, so any pending auto-play sees
                    // the service already holding the matched playlist.
                    syncWithService(playlist);

                    setupPlaylistView();
                    updateShuffleIcon(currentShuffleMode());
                    updateRepeatIcon(currentRepeatMode());
                    // A freshly loaded list is saved back to its file right away.
                    savePlaylistFile();

                    if (playlistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    updatePlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinker != null) {
                            blinker.stop();
                        }
                    }
                }
            } else if ("com.car.insurance.music.queen.Audio488946.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the file could not be loaded, the playlist is rebuilt from resources
                // instead.
                expandPlaylist();
            } else if ("com.car.insurance.music.queen.Audio488946.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, except no save is requested here: expandPlaylist
                // already asked the manager to save after expanding. The refresh animation stops
                // even when no playlist arrived.
                boolean playlistMatches = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode currentRepeat = currentRepeatMode();
                Playlist.ShuffleMode currentShuffle = currentShuffleMode();

                Playlist newList = Audio488946_PlaylistManager.getLoadedPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = currentRepeat;
                    playlist.shuffleMode = currentShuffle;

                    syncWithService(playlist);

                    setupPlaylistView();
                    updateShuffleIcon(currentShuffleMode());
                    updateRepeatIcon(currentRepeatMode());

                    if (playlistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.car.insurance.music.queen.Audio488946.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.car.insurance.music.queen.Audio488946.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING acts, by stopping the refresh animation. valueOf throws if
                // the status string is not a PlaylistStatus constant name.
                String statusString = intent.getStringExtra("com.car.insurance.music.queen.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:

                            break;
                        case ERROR_SAVING:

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


    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every player broadcast is ignored unless the service is bound and playing this
            // screen's playlist.
            if (!isPlayingThisPlaylist()) {
                return;
            }


            if ("com.car.insurance.music.queen.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.car.insurance.music.queen.extra.STATE");
                intent.getIntExtra("com.car.insurance.music.queen.extra.PLAYER_TYPE", 0);

                // valueOf throws when the STATE extra is missing or is not a PlayerState constant
                // name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the new title and the pause button, starts the time label
                    // blinking, and resets progress to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        startBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        updatePlaybackUi();
                        setPlayPauseVisible(true);
                        startBlinking();
                        break;

                    // Paused shows the play button and stops blinking, so the label stays steady.
                    case Paused:
                        setPlayPauseVisible(false);
                        if (blinker != null) {
                            blinker.stop();
                        }
                        break;

                    // Stopped resets progress to 0:00, shows the play button and starts blinking.
                    // It clears the title unless the title is null or already the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayPauseVisible(false);
                        startBlinking();
                        if (statusText == null || statusText.equals(getString(R.string.no_track))) {

                        } else {
                            setTrackTitle("");
                        }
                        break;
                }
                // Every state change redraws the list so row indicators follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.car.insurance.music.queen.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions only update a seek bar already fetched; after onStop it stays null
                // until updatePlaybackUi looks it up again.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.car.insurance.music.queen.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.car.insurance.music.queen.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.car.insurance.music.queen.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. While stopped, a title showing anything
                // other than no_track is blanked instead. Example: stopped with the title "Song",
                // new text "Other" shows "".
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlayerState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            }
            else if ("com.car.insurance.music.queen.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.car.insurance.music.queen.broadcast.ERROR".equals(action)) {
                // Error messages replace the title; a broadcast without a message changes nothing.
                String text = intent.getStringExtra("com.car.insurance.music.queen.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.car.insurance.music.queen.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if ("com.car.insurance.music.queen.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }


    /**
     * One day in milliseconds (24 × 60 × 60 × 1000 = 86,400,000), the usual file max age;
     * MAX_AGE_NEVER passes 0.
     */
    private static final long MAX_AGE_DEFAULT = 86400000L;
    private static final long MAX_AGE_NEVER = 0L;

    private void loadPlaylistFile(long maxAgeMillis) {
        // Asks the manager to load the JSON file within the given max age. The answer arrives as
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent loaderIntent = new Intent("com.car.insurance.music.queen.Audio488946.PlaylistManager.action.LOAD", null,
                this, Audio488946_PlaylistManager.class);
        loaderIntent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.FILENAME", "Audio488946_playlist.json");
        loaderIntent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loaderIntent);
    }

    private void savePlaylistFile() {
        Intent saveIntent = new Intent("com.car.insurance.music.queen.Audio488946.PlaylistManager.action.SAVE", null,
                this, Audio488946_PlaylistManager.class);
        saveIntent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.FILENAME", "Audio488946_playlist.json");
        // The playlist travels through the manager's static slot, not the intent, so it is set
        // before the SAVE intent is started.
        Audio488946_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    private void setPlayPauseVisible(boolean visible) {
        // The argument means playing; it is forced to false unless the service plays this
        // playlist. True shows pause and hides play, false does the opposite.
        visible = visible && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // SHUFFLE only recolors the current image with the primary color. SEQUENTIAL restores the
        // plain shuffle drawable and uses the secondary color.
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // ONE_TRACK and ALL_TRACKS use distinct drawables with the primary color; OFF uses the
        // plain repeat drawable with the secondary color.
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The SRC_IN filter on the next line replaces this one, so primaryColor is
                    // what shows.
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String text) {
        // One Toast is reused, so quick taps replace its text instead of queueing several toasts.
        // Null or empty text shows nothing.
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
    private void setTotalTime(String text) {
        // The view is looked up lazily and cached; a layout without it just ignores the text.
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }
    private void setCurrentTime(String text) {
        // Cached here, and startBlinking needs this cache: blinking cannot begin until this method
        // has found the view.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }


    private void setTrackTitle(String text) {
        // Stored before the view lookup, so saves and no_track comparisons see the text even when
        // no title view exists.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void startBlinking() {
        // Requires both the timer and a cached time view. The label is made visible at once so
        // blinking starts from a shown state.
        if (blinker != null && currentTimeView != null) {
            blinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Instance initializers run during construction, before onCreate, so blinker always exists.
     * Each timer tick flips the time label between visible and invisible.
     */
    private boolean blinkVisible = false;
    {
        blinker = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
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
    }
    {
        progressRunnable = new Runnable() {
            @Override
            public void run() {
                // A position of -1 means none. The label then shows 0:00, and the -1 passed to
                // setProgress is clamped by SeekBar to its minimum.
                if (audioService != null) {
                    if (seekBar != null) {
                        int progress = audioService.getPosition();
                        if (progress != -1) {
                            seekBar.setProgress(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        } else {
                            seekBar.setProgress(progress);
                            setCurrentTime("0:00");
                        }
                        // Reposts every 1000 ms only while playing, so the loop ends by itself on
                        // pause or stop.
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressRunnable, 1000L);
                        }
                    }
                }
            }
        };
    }


    private void updatePlaybackUi() {
        // The seek bar is fetched again on every call, since onStop drops the cached one.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {

            // When the service plays this playlist with a track loaded, the bar's maximum is the
            // track duration and positions use the same units. The title is kept unless it is
            // missing or shows no_track. A -1 position or duration shows 0:00.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {

                    seekBar.setMax(audioService.getDuration());

                    if (titleView != null && statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {

                    } else {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Starts the one-second progress loop only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only when the service plays this playlist; otherwise
                // the time label still follows the drag.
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

                setPlayPauseVisible(audioService.isPlaying());

            } else {

                // Any other case shows an idle player: disabled bar, zero times, the no_track
                // title, a blinking label and a redrawn list.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                setPlayPauseVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));

                startBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }
}
