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
 * Audio player activity: shows the playlist, the playback controls and the
 * track info dialog, and talks to the audio, cache and playlist services.
 */
public class Audio488950 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabledByDefault = true;
    /**
     * One checker instance is held in a static field, so every instance of this activity asks the
     * same object whether its parent can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker
            = new AndromoActivity.ParentChecker();
    @Override
    protected boolean isParentReachable() {
        // The answer comes from the shared static checker, queried with the fixed key "material".
        return parentChecker.isReachable(this, "material");
    }
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Color theme tints and toolbar color tracking.
     */
    private int toolbarColor;
    /**
     * Tint for the play, pause, previous and next buttons, the title and both time labels.
     * applyColorTheme overwrites it from a palette color or from the toolbar theme; the initial
     * value stays only when neither is available.
     */
    private int accentColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators in their inactive state. applyColorTheme derives
     * it from the accent color blended with the toolbar theme; updateShuffleIcon and
     * updateRepeatIcon switch an active mode to accentColor.
     */
    private int defaultColor = -536870913;

    /**
     * Activity cycle tracking.
     */
    private boolean retainingInstance;

    /**
     * Theme index used for the share text fallback.
     */
    int themeIndex = -1;

    /**
     * Pending permission request: the sound type group and the track index.
     */
    private int permissionRequestType = -1;
    /**
     * Together with permissionRequestType this records the sound group (1 ringtone, 2
     * notification, 3 alarm) and the track index of a sound request that waits on a permission.
     * Both are -1 when nothing is pending. checkPermissionAndSetSound and requestWriteSettings set
     * them; onActivityResult and onRequestPermissionsResult read them back, and every outcome,
     * including a declined or cancelled dialog, resets both to -1.
     */
    private int permissionRequestArg = -1;

    /**
     * Activity interactions and related views.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast object that showToast creates on first use and then reuses, so a new message
     * replaces the text of the toast on screen instead of queueing a second toast behind it.
     */
    private Toast toast = null;

    /**
     * Local broadcast registration.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Visible views.
     */
    private SeekBar seekBar;
    /**
     * The time views are looked up lazily by setCurrentTime and setTotalTime the first time they
     * are needed, and are cached after that.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Cleared in playTrack and onStop. A null value makes setTrackTitle look the view up again,
     * and makes updatePlayerUi rewrite the title from the service's now-playing text.
     */
    private TextView titleView;
    /**
     * Only one of playButton and pauseButton is visible at a time; setPlayPauseVisible switches
     * them and looks each one up again if it is still null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Status text state to enable use when returning from background.
     */
    private String statusText;

    /**
     * Service connections and broadcast receivers.
     */
    private boolean serviceBound = false;
    /**
     * True from the moment onStart or playTrack calls bindService, so a second onStart before the
     * connection arrives does not bind twice. onStop resets it together with serviceBound after
     * unbinding.
     */
    private boolean serviceBinding = false;
    /**
     * Taken from the binder in onServiceConnected, and set to null only in onDestroy. Every use
     * first checks it for null, because it stays null until the first connection is made.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Taken from the binder in cacheConnection. Context-menu cache actions call it directly when
     * it is set, and otherwise send an explicit intent to AudioCacheService instead.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    /**
     * The cache reconciliation run started on each cache-service connection; onStop cancels it and
     * drops the reference, so the next connection starts a fresh run.
     */
    private CacheUpdateTask cacheTask;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Context menu and sharing options.
     */
    private boolean contextRingtoneEnabled = false;
    /**
     * These flags decide which context-menu groups populateContextMenu adds (1 ringtone, 2
     * notification, 3 alarm, 4 share), and onContextItemSelected checks the same flag again before
     * it acts. With these initial values, only sharing is offered.
     */
    private boolean contextNotificationEnabled = false;
    private boolean contextAlarmEnabled = false;
    private boolean contextShareEnabled = true;
    /**
     * When true, the share item of the options menu is shown as an action with an icon; when
     * false, onCreateOptionsMenu removes it.
     */
    private boolean showShareAction = true;

    /**
     * Playlist handling.
     */
    private Playlist playlist;
    /**
     * The list and its layout manager are created in onCreate. restoreListPosition and
     * savePlaybackState scroll and read the list through layoutManager.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the track resources mark the playlist as expandable. Such a playlist reaches the
     * activity through the playlist manager service and its broadcasts, instead of being built in
     * place from resource arrays. The value is kept in the saved-instance bundle and gates the
     * refresh action, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true and no explicit track is pending, bindPlaylistAdapter or onServiceConnected starts
     * track 0. onCreate clears it.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is
     * consumed by whichever of bindPlaylistAdapter and onServiceConnected first runs with both a
     * playlist and the service available.
     */
    private int autoPlayTrack = -1;

    /**
     * Track dialog handling.
     */
    private View trackInfoView;
    /**
     * Dropped when the cache service disconnects.
     */
    private ActiveRequest trackInfoTask;
    int trackInfoScrollY;
    /**
     * The texts shown in the track info dialog. They are written to the saved-instance bundle and
     * read back in onCreate, so the dialog can be refilled after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from the moment loadTrackInfo opens dialog 2 until its OK button or cancel clears it.
     * It is saved so that a recreated activity knows the dialog was open.
     */
    boolean showingTrackInfo;
    /**
     * The item whose details are being fetched. The "track info" context-menu group sets it before
     * showDialog(3), and onPrepareDialog reads it to start the fetch. loadTrackInfo, a cancelled
     * progress dialog and onDestroy clear it. It is parcelled into the bundle, so a fetch that was
     * in progress starts again after recreation.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task, kept so that onDestroy or cancelling the progress dialog can
     * cancel it.
     */
    MetadataTask loadTask;
    /**
     * URL that hasNewMetadata compares against; a live stream whose URL matches skips the metadata
     * fetch. Being volatile, a write made on any thread is visible to the thread that later reads
     * it.
     */
    volatile String lastBadHtml;
    /**
     * Set by showRefreshIcon when the refresh menu item does not exist yet. onCreateOptionsMenu
     * then shows the progress as soon as the item is created. The flag is saved across recreation.
     */
    private boolean startProgressWhenReady;

    /**
     * Refresh action in the options menu.
     */
    private boolean needRefreshAction;
    /**
     * The refresh item, held only while needRefreshAction is true. showRefreshIcon and
     * hideRefreshIcon expand and collapse its action view.
     */
    private MenuItem refreshItem;

    /**
     * Time-current updating visible on/off state.
     */
    private boolean blinkVisible = false;

    /**
     * Display rotation handling.
     */
    private int rotation = -1;

    /**
     * Timer for the time-current blink.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick shows the time if blinkVisible is true and hides it otherwise, then flips the
        // flag, so the label alternates between visible and invisible on every tick.
        @Override
        public void run() {
            // The label is found lazily by setCurrentTime, so ticks that come before the first
            // time update change nothing.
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
     * Updates the seek bar and the current time once a second while playing.
     */
    private Runnable progressUpdater = new Runnable() {
        // Refreshes the seek bar and the current-time label from the service, then posts itself
        // again after 1000 ms for as long as the service reports that it is playing. The chain
        // ends on the first tick after playback stops or pauses, or after onStop has set seekBar
        // to null.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    // A position of -1 means the service has no valid position, so the label shows
                    // "0:00" in place of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        // The seek bar keeps its progress within its own range, so -1 is held at
                        // the minimum.
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Posts work to the UI thread.
     */
    private final Handler handler = new Handler();

    @Override
    protected void setContentView() {
        // Called by the base activity to set the layout; audio_main provides the list, the control
        // stub and the ad container.
        setContentView(R.layout.audio_main);
    }

    // Set up the toolbar color.
    @Override
    protected void onToolbarSwatchReady(int darkVibrant, int vibrant) {
        // A darkVibrant value of -1 means no palette color was found, and the controls then keep
        // their background. applyColorTheme runs in both cases and falls back to the toolbar theme
        // when vibrant is also -1.
        if(darkVibrant != -1) {
            this.toolbarColor = darkVibrant;
            final LinearLayout controls = (LinearLayout)
                    findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(vibrant);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class must set up the layout and toolbar first, because every lookup below
        // needs the inflated views.
        super.onCreate(savedInstanceState);

        // Fetched before onStart, which registers the three receivers on this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio488950_activity_title);

        // The control bar starts as a ViewStub. It is inflated here, before any control button is
        // looked up.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the stub does not replace the id of the inflated root, so that root
            // keeps the id given in music_controls.
            stub.setInflatedId(ViewStub.NO_ID);
            // If inflation gives no view, the stub is hidden so that it takes no space.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Both buttons are cached here and reused by setPlayPauseVisible. Every control button
        // shares onClick, which tells them apart by view id.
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

        // Previous, next, shuffle and repeat are wired to the same onClick handler; any button
        // missing from the layout is simply skipped.
        ImageButton buttonPrevious = (ImageButton) findViewById(R.id.prev);
        if (buttonPrevious != null) {
            buttonPrevious.setOnClickListener(this);
        }

        ImageButton buttonNext = (ImageButton) findViewById(R.id.next);
        if (buttonNext != null) {
            buttonNext.setOnClickListener(this);
        }

        ImageButton buttonShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (buttonShuffle != null) {
            buttonShuffle.setOnClickListener(this);
        }

        ImageButton buttonRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (buttonRepeat != null) {
            buttonRepeat.setOnClickListener(this);
        }

        // The rest of onCreate uses the list without a null check, so the layout must contain the
        // recycler view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the list that changes to the adapter's contents do not change the list's own size,
        // so it does not have to measure itself again on every change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks a theme index that has not been resolved yet; once resolved, the index is used
        // by the share actions to look up the app name.
        if (themeIndex == -1) {
            themeIndex = AppInfo.getAppNameResId(this);
        }

        // Records whether the track info dialog was open, or a fetch was in progress, before
        // recreation; this changes the age limit passed to the playlist load below.
        boolean hasTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            hasTrackInfo = showingTrackInfo;
            // These keys must match the ones written in onSaveInstanceState, including the
            // spelling "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // The pending item comes back as a Parcelable; when it is present, onPrepareDialog(3)
            // starts the metadata fetch again.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                hasTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // A missing scroll key gives 0, which puts the dialog back at its top.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Shows the last title at once, before the service connects and updatePlayerUi
            // replaces it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Playlist and audio service handling.
        final Intent intent = getIntent();
        // The launch extras are read only on a fresh start, so a rotation does not replay an
        // autoplay request that has already been handled.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the manager service is already loading or expanding, the activity waits for its
        // broadcast; otherwise it decides here where the playlist comes from.
        if (! Audio488950_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio488950_track_types,
                    R.array.Audio488950_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The age limit passed to the manager is 0 when the track info dialog was being
                // restored, and 86,400,000 ms (24 hours) otherwise.
                long maxAge = 0L;
                if (showingTrackInfo || hasTrackInfo) {
                    maxAge = 0L;
                } else {
                    maxAge = 86400000L;
                }
                requestPlaylistLoad(maxAge);
            } else {
                // A playlist that is not expandable is built directly from the four resource
                // arrays, stored under the fixed folder and with the saved shuffle and repeat
                // modes. Because no broadcast will follow, the adapter is bound at once.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio488950/playlist_15";
                final Playlist.PlaylistBuilder trackBuilder = builder.withResources(this,
                        R.array.Audio488950_track_files,
                        R.array.Audio488950_track_titles,
                        R.array.Audio488950_track_descriptions,
                        R.array.Audio488950_track_types);
                trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                // The activity's class name serves as the playlist id.
                trackBuilder.playlistId = getClass().getName();
                playlist = trackBuilder.build();
                bindPlaylistAdapter();
            }
        } else {
            // Even while a load is running, a fresh start works out whether the playlist is
            // expandable, so the options menu still gets its refresh item.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio488950_track_types,
                        R.array.Audio488950_track_files);
            }
            // The menu does not exist yet at this point, so showRefreshIcon only sets
            // startProgressWhenReady, and onCreateOptionsMenu shows the progress later.
            if (Audio488950_PlaylistManager.isExpanding(this)) {
                showRefreshIcon();
            }
        }

        // Request that the volume controls always control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Loads a banner into the content ad container; onDelayedAdLoad repeats this call.
        AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The current display rotation is recorded at creation.
        final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Applies the theme colors at once; onToolbarSwatchReady calls this again with a palette
        // color when one arrives.
        applyColorTheme(-1);
    }

    /**
     * Applies appropriate color filters and style changes.
     *
     * @param vibrantColor the color obtained by Swatch, or -1 to use the toolbar theme.
     */
    private void applyColorTheme(int vibrantColor) {
        // Set up the theme accent color.
        if (vibrantColor == -1) {
            // A resolved theme resource of 0 means the attribute is not set, and the accent then
            // keeps its earlier value.
            final int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeOverlay(this, toolbarTheme));
            }
        } else {
            accentColor = vibrantColor;
        }

        // Shuffle and repeat indicators use a blend of the toolbar and accent colors.
        defaultColor = accentColor;
        // The inactive tint starts equal to the accent and becomes a blend of the toolbar overlay
        // and the accent whenever the toolbar theme resolves.
        final int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            final Context toolbarColor = ThemeUtils.getThemeOverlay(this, toolbarTheme);
            defaultColor = ThemeUtils.getSwatchColor(toolbarColor, accentColor);
        }

        // The main controls, the title and both time labels take the accent; the shuffle and
        // repeat indicators take the inactive tint until their icon updates mark an active mode.
        final ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(accentColor);
        }

        final TextView current = (TextView) findViewById(R.id.time_current);
        if (current != null) {
            current.setTextColor(accentColor);
        }

        final ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView total = (TextView) findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(accentColor);
        }
    }

    /**
     * Simply returns an event name.
     *
     * @return the event
     */
    private static String getEventName() {
        // Builds the name from three pieces: "Audio" lowercased, an underscore and "event", which
        // gives "audio_event".
        return "Audio".toLowerCase() + "_" + "event";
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
    public void onStart() {
        super.onStart();

        // The player type is read from preferences on every start, so a change made elsewhere
        // takes effect the next time the screen becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds the playback service with BIND_AUTO_CREATE, which creates the service if it is not
        // running. The START action and a player-type extra of 0 go with it. playerConnection
        // finishes the setup when the binder arrives.
        if ( ! serviceBound && ! serviceBinding) {
            serviceBinding = true;
            final Intent playerIntent = new Intent("com.car.insurance.music.queen.audio.action.START",
                    null, this, AudioService.class);
            playerIntent.putExtra("com.car.insurance.music.queen.extra.PLAYER_TYPE", 0);
            bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on each start in which it is not already bound;
        // cacheConnection loads its cache files and starts a reconciliation run.
        if ( ! cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null. onStop unregisters it and sets
        // the field back to null, so every start/stop pair registers each receiver once.
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.car.insurance.music.queen.broadcast.STATE_CHANGED");
            filter.addAction("com.car.insurance.music.queen.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.car.insurance.music.queen.broadcast.POSITION_CHANGED");
            filter.addAction("com.car.insurance.music.queen.broadcast.TRACK_CHANGED");
            filter.addAction("com.car.insurance.music.queen.broadcast.ERROR");
            // The default category is added to the filter, so broadcasts that carry that category
            // still match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.car.insurance.music.queen.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.car.insurance.music.queen.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.car.insurance.music.queen.Audio488950.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.car.insurance.music.queen.Audio488950.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.car.insurance.music.queen.Audio488950.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.car.insurance.music.queen.Audio488950.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.car.insurance.music.queen.Audio488950.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Set up the user interface.
        updatePlayerUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are revisited when the activity restarts. A status of EXPANDED
        // runs the expansion again, a status of SAVED reloads the saved file with the 24-hour
        // limit, and any other status leaves the playlist as it is.
        if (playlistExpandable) {
            AdHelper.refresh();
            final PlaylistStatus status = Audio488950_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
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
        // Saves the list scroll position and the playlist's player state and track on every pause.
        savePlaybackState();
        // Cleared on every pause and set again in onRetainCustomNonConfigurationInstance, which
        // the framework calls when the activity is being replaced after a configuration change.
        retainingInstance = false;
    }

    /**
     * Loads the banner again when the ad setup completes after the activity was created.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop, unless the manager is already saving or
        // expanding, so no second save overlaps a running one.
        if(playlistExpandable) {
            if ( !Audio488950_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancels the reconciliation task, interrupting its thread if needed; its loop also checks
        // isCancelled before each item.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both binding flags are reset, so the next onStart binds again. The audioService
        // reference itself is kept until onDestroy.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        // Unregistering here stops broadcasts from changing the views while the activity is not
        // visible; the fields go back to null so onStart registers fresh receivers.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing seekBar ends the progressUpdater chain at its next tick. Clearing titleView
        // makes updatePlayerUi rewrite the title when the screen returns.
        titleView = null;
        seekBar = null;
        // Also clears startProgressWhenReady, so a recreated menu does not show a stale refresh
        // progress.
        hideRefreshIcon();
    }

    @Override
    public void onDestroy() {
        // Stops a metadata fetch that is still running before the activity goes away. pendingItem
        // has already been written by onSaveInstanceState, so clearing it here does not lose a
        // restorable fetch.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        // Sets retainingInstance before returning what the superclass would return.
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The key is written only when a fetch is pending; on restore, a missing key gives null.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing. Otherwise no
        // key is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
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
     * Asks the playlist manager service to expand the playlist and save it afterwards.
     */
    private void expandPlaylist() {
        // The expand action goes to the playlist manager, which is given the four track resource
        // ids, the file name and a flag to save after expanding. PlaylistManagerReceiver reacts to
        // the PLAYLIST_EXPANDED and ERROR broadcasts that come back.
        final Intent intent = new Intent("com.car.insurance.music.queen.Audio488950.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio488950_PlaylistManager.class);

        // The settings of the playlist to expand (folder, load mode, saved modes, id) are built
        // here and placed in the manager's shared static slot before the service starts.
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio488950/playlist_15";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        Audio488950_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio488950_track_files);
        intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio488950_track_titles);
        intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio488950_track_descriptions);
        intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio488950_track_types);
        intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.FILENAME", "Audio488950_playlist.json");
        intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows the refresh progress now, or defers it until the menu item exists; the EXPANDED or
        // ERROR_EXPANDING broadcast hides it again.
        showRefreshIcon();
    }

    /**
     * Creates or updates the list adapter for the current playlist and starts any
     * pending automatic playback.
     */
    private void bindPlaylistAdapter() {
        // Returns without doing anything if onCreate has not set up the list yet.
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this activity as the click, context-menu and
        // context listener; later calls only hand the existing adapter the new playlist, so the
        // list's view state is kept.
        if (recyclerView.getAdapter() == null) {
            final int resId = R.layout.audio_list_row_audio488950;
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, resId));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls back to the position that savePlaybackState last stored.
        restoreListPosition();

        // Autoplay needs both the playlist and the service. If either is missing, autoPlayTrack
        // and autoPlayPending stay set for onServiceConnected.
        if (playlist != null && audioService != null) {
            // The requested track starts only if the service is stopped, or is paused on a
            // different playlist. For example, if the service is paused on this same playlist,
            // nothing starts, but autoPlayTrack is still reset to -1 so the request is not
            // retried.
            if (autoPlayTrack >= 0) {
                boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && ! sameAsService)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending autoplay the method ends here, and autoPlayPending stays
                // false.
                if (! autoPlayPending) {
                    return;
                }
                boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && ! sameAsService)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * When user taps an item in the playlist, this is called.
     *
     * @param position the position of the item
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a RecyclerView NO_POSITION of -1, are ignored.
        if (position < 0) return;
        playTrack(position);
        // These calls only produce the event name and title strings; their results are not used
        // here.
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Play a track. This maps it to the playlist and the service handles errors with the track.
     *
     * @param index the index of the item in the playlist
     */
    private void playTrack(int index) {
        // The playlist's current index is moved first, so the service, which is handed this
        // playlist below, knows the selected track.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        // The item is taken from the adapter at the same index; when there is no adapter, no item
        // is found and nothing is played.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        // Playback starts only with both an item and a service. The service takes the activity's
        // playlist, its error count is reset and autoplay is turned off. Then the play action
        // carrying the track index is sent through startService, which keeps the service started
        // even after this activity unbinds.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoPlay(false);
            final Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.car.insurance.music.queen.extra.TRACK_INDEX", index);
            startService(intent);

            // Nullify since it no longer applies.
            titleView = null;

            // If the service is not bound, the play intent is also used to bind;
            // onServiceConnected then refreshes the UI, so the early return skips updatePlayerUi.
            if (! serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    /**
     * Obtains the preferences used to save the repeat and shuffle modes.
     *
     * @return the shared preferences
     */
    private SharedPreferences getPrefs() {
        // Repeat and shuffle modes live in this named private preferences file, kept apart from
        // the activity preferences that hold the scroll position and player state.
        return getSharedPreferences("com.car.insurance.music.queen.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Sets the repeat mode of the current playlist and the audio service.
     *
     * @param repeatMode the repeat mode
     * @param toastMessage a message for the toast
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // The new mode is applied to the service, the activity's playlist and the indicator, and
        // then saved.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        // Save the state to preferences.
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Saved as the enum constant name, which getSavedRepeatMode turns back into a
                // value with valueOf; commit writes synchronously.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Options-menu choices pass null and so show no toast; the indicator button passes a
        // message.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the shuffling mode of the current playlist and the audio service.
     *
     * @param shuffleMode the shuffle mode
     * @param toastMessage a message for the toast
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // Choosing SHUFFLE reshuffles the activity's playlist at once; choosing SEQUENTIAL only
        // changes the mode.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // The service's playlist is reshuffled only when its order differs from the activity's
        // playlist, or when the activity has none. When both fields hold one shared object, for
        // example after onServiceConnected adopts the service's playlist, the list is shuffled
        // once, not twice.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null) || (! servicePlaylist.hasSameOrder(playlist))) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        // Save the state to preferences.
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Repeat mode handling. Uses the saved value, the playlist value or the service value.
     *
     * @return the repeat mode used
     */
    private Playlist.RepeatMode getRepeatMode() {
        // getSavedRepeatMode falls back to OFF when nothing was saved, so the later fallbacks
        // (playlist, service, OFF) run only if it returns null, which happens only when getPrefs
        // returns null.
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
     * Shuffle mode handling. Uses the saved value, the playlist value or the service value.
     *
     * @return the shuffle mode used
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // The same order as getRepeatMode: the saved preference, which defaults to SEQUENTIAL,
        // then the playlist, the service and finally SEQUENTIAL.
        Playlist.ShuffleMode mode = getSavedShuffleMode();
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

    /**
     * Reads the current repeating mode as an enumerated value from shared preferences.
     *
     * @return the saved repeat mode
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String mode = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            // valueOf needs the stored string to be exactly the name of a constant; a string that
            // is not throws IllegalArgumentException.
            repeatMode = Playlist.RepeatMode.valueOf(mode);
        }
        return repeatMode;
    }

    /**
     * Reads the current shuffling mode as an enumerated value from shared preferences.
     *
     * @return the saved shuffle mode
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String mode = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            // Reads the "PLAYLIST_MODE" key that setShuffleMode writes, with the same exact-name
            // rule for valueOf.
            shuffleMode = Playlist.ShuffleMode.valueOf(mode);
        }
        return shuffleMode;
    }

    /**
     * Restores the scrolling position.
     */
    private void restoreListPosition() {
        // The activity-private preferences hold "listIndex"; when none was saved, the list starts
        // at position 0.
        final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int pos = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
    }

    /**
     * Saves the scrolling position and the current state of the player. That's the current
     * item in the playlist and the current mode (playing, stopped, paused).
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }
        // NO_POSITION (-1) comes back when no row is fully visible, for example with an empty
        // list, and is stored as 0.
        int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (pos == RecyclerView.NO_POSITION) {
            pos = 0;
        }
        final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", pos);
                if (playlist != null) {
                    // The player state is stored by name and the current track index is stored
                    // next to the scroll position.
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * App bar / options menu support.
     *
     * @param  menu  the menu to inflate and work with
     * @return true if successful
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is on, the share item is always shown in the bar with the share icon; when
        // it is off, the item is removed from the menu.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. If an expansion started before
        // the menu existed, the deferred progress is shown now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshIcon();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Toggles the radio button to the right repeat/shuffle mode.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu shuffleModes = shuffle.getSubMenu();
            if (shuffleModes != null) {
                // SEQUENTIAL checks the "off" item; any other shuffle mode checks the "on" item.
                Playlist.ShuffleMode mode = getShuffleMode();
                final int id =
                        mode == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on;
                MenuItem currentMode = shuffleModes.findItem(id);
                if (currentMode != null) {
                    currentMode.setChecked(true);
                }
            }
        }

        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu repeatModes = repeat.getSubMenu();
            if (repeatModes != null) {
                final Playlist.RepeatMode mode = getRepeatMode();
                // Starts from the "off" item, and the switch moves the check to "single" for
                // ONE_TRACK or to "all" for ALL_TRACKS.
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem currentMode = repeatModes.findItem(id);
                if (currentMode != null) {
                    currentMode.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * App bar / options menu support.
     *
     * @param item the selected menu item
     * @return true if handled
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // This choice always shows the "no current track" toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position and state are saved before the playlist is expanded again.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Without a playlist the repeat choices are left unhandled and passed to the
                // superclass.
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
            case R.id.share:
                // The share text is built in order of preference. First the service's now-playing
                // text (unless it is the "no track" string), followed by the current item's URI
                // when that item may be shared. Failing that, the playlist's current item is
                // formatted by buildShareText. An empty result falls back to "listening to" with
                // the app name.
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    final String text = audioService.getNowPlayingText();
                    if ((text != null) && (text.length() > 0)
                            && (! text.equals(getString(R.string.no_track)))) {
                        message = getString(R.string.listening_to, text);
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isShareable()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildShareText(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));
                }

                final Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(share);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                // handled stays false for the shuffle choices, so after the mode change the item
                // is also passed to the superclass.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                // Stop goes through the service's own stop action as an explicit intent; with no
                // service, the choice is still reported as handled.
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when the service exists, the activity has a playlist, and the service's
        // playlist is the same one; the receivers and UI updates use this to ignore playback of
        // other playlists.
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        // Each item is added with the track position as its item id and the action as its group id
        // (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share), so onContextItemSelected can
        // recover both. An invalid position adds nothing.
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone item also requires a phone radio.
            if (contextRingtoneEnabled && isCellularPhone()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (contextNotificationEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (contextAlarmEnabled) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (contextShareEnabled) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Handles a context menu item. The group id selects the action and the item id is
     * the track index.
     *
     * @param item the context-menu menu item
     * @return true if handled
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index; -1 means the item was not added by
        // populateContextMenu, and it goes to the superclass.
        int index = item.getItemId();
        if (index == -1) {
           return super.onContextItemSelected(item);
        }
        int id = item.getGroupId();
        Intent intent = null;
        switch (id) {
            // The sound groups first need permission to write system settings, then storage
            // permission; each step stores the group and index so the chain can carry on after the
            // user answers.
            case 1:
                if (contextRingtoneEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetSound(1, index);
                    } else {
                        requestWriteSettings(1, index);
                    }
                }
                break;
            case 2:
                if (contextNotificationEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetSound(2, index);
                    } else {
                        requestWriteSettings(2, index);
                    }
                }
                break;
            case 3:
                if (contextAlarmEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetSound(3, index);
                    } else {
                        requestWriteSettings(3, index);
                    }
                }
                break;
            // The share text comes from buildShareText for the chosen track; an empty result falls
            // back to the app name, and a missing item or playlist shows an error toast instead.
            case 4:
                if (contextShareEnabled) {
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(index);
                        if (playlistItem != null) {
                            String message = buildShareText(playlistItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Stores the item and opens the progress dialog; onPrepareDialog(3) starts the
            // matching metadata task.
            case 6:
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(index);
                    if (playlistItem != null) {
                        pendingItem = playlistItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                // Download and play.
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(index);
                    // Only downloadable items that are not live streams can be downloaded and
                    // played.
                    if (playlistItem != null && playlistItem.isDownloadable() && (! playlistItem.type.isLiveStream())) {
                        // The play intent asks AudioService to play this index and carries the
                        // playlist id, the manager's action prefix, the title and a pending intent
                        // that reloads the saved playlist. Each PendingIntent gets its own request
                        // code from RequestCodes, so the two do not collapse into one.
                        final int requestId = RequestCodes.next();
                        final Playlist target = playlist;
                        final String title = playlistItem.title;
                        intent = new Intent("com.car.insurance.music.queen.audio.action.PLAY",
                                null, this, AudioService.class);
                        intent.putExtra("com.car.insurance.music.queen.extra.TRACK_INDEX", index);
                        intent.putExtra("com.car.insurance.music.queen.extra.PLAYER_TYPE", 0);
                        if (target != null) {
                            intent.putExtra("com.car.insurance.music.queen.extra.PLAYLIST_ID", target.id);
                        }
                        intent.putExtra("com.car.insurance.music.queen.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio488950_PlaylistManager.getActionPrefix());

                        if (title != null && ! title.isEmpty()) {
                            intent.putExtra("com.car.insurance.music.queen.extra.TITLE", title);
                        }
                        final Intent loadIntent = Audio488950_PlaylistManager.createLoadIntent(this, "Audio488950_playlist.json");
                        intent.putExtra("com.car.insurance.music.queen.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        final PendingIntent pendingIntent = PendingIntent.getService(
                                this, requestId, intent, 0);
                        // The wrapped play intent goes with the download: straight to the bound
                        // cache service, or, when it is not bound, in a DOWNLOAD intent with
                        // autoplay set.
                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(playlistItem.uri, false, true, pendingIntent);
                            } else {
                                intent = new Intent("com.car.insurance.music.queen.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.car.insurance.music.queen.extra.FROM_URI", playlistItem.uri);
                                intent.putExtra("com.car.insurance.music.queen.extra.AUTOPLAY", true);
                                intent.putExtra("com.car.insurance.music.queen.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Download only.
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(index);
                    // A plain download uses the same item checks but sends no play intent, and
                    // autoplay is false in the fallback intent.
                    if (playlistItem != null && playlistItem.isDownloadable() && (! playlistItem.type.isLiveStream())) {
                        if (cacheService != null) {
                            cacheService.downloadFile(playlistItem.uri);
                        } else {
                            intent = new Intent("com.car.insurance.music.queen.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.car.insurance.music.queen.extra.FROM_URI", playlistItem.uri);
                            intent.putExtra("com.car.insurance.music.queen.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                // Cancel download.
                if (playlist != null && cacheService != null) {
                    AudioItem playlistItem = playlist.getItem(index);
                    if (playlistItem != null) {
                        cacheService.cancelDownload(playlistItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause is sent only when the service is playing this playlist and the chosen
                // index is its current track, so a stale menu cannot pause a different track.
                if (audioService != null && playlist != null) {
                    boolean isValidRequest = playlist.isSameAs(
                            audioService.getPlaylist()) && playlist.isCurrent(index);
                    if (isValidRequest) {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass()));
                    }
                }
                break;
            case 17:
                // Stop follows the same rule as pause: same playlist and the chosen index is
                // current.
                if (audioService != null && playlist != null) {
                    boolean isValidRequest = playlist.isSameAs(
                            audioService.getPlaylist()) && playlist.isCurrent(index);
                    if (isValidRequest) {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass()));
                    }
                }
                break;
            case 18:
                // Reset the saved progress of the track.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // For the current track, playback also seeks to 0; for any other track, only
                    // the progress stored in the cache is reset. The list refreshes when either
                    // case applied.
                    boolean isValidRequest = playlist.isSameAs(
                            audioService.getPlaylist()) && playlist.isCurrent(index);
                    if (isValidRequest) {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete the cached file.
                if (playlist != null) {
                    final AudioItem item2 = playlist.getItem(index);
                    if (item2 != null) {
                        // The cached file is deleted through the bound service, or, when the
                        // service is not bound, through a DELETE intent.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(item2.uri);
                        } else {
                            intent = new Intent("com.car.insurance.music.queen.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.car.insurance.music.queen.extra.FROM_URI", item2.uri);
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
     * Checks the storage permission and sets the track as a sound when it is granted.
     *
     * @param requestCode the sound group (1 ringtone, 2 notification, 3 alarm)
     * @param index the track index
     */
    private void checkPermissionAndSetSound(int requestCode, int index) {
        // Records the request first, because the permission dialog and the system callback only
        // carry the group, not the track index.
        permissionRequestType = requestCode;
        permissionRequestArg = index;
        // Without storage permission, the request goes to the system, after an explanation dialog
        // if one should be shown; the result arrives in onRequestPermissionsResult with the group
        // as request code.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio488950.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestType);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        permissionRequestType = -1;
                                        permissionRequestArg = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                permissionRequestType = -1;
                                permissionRequestArg = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
            return;
        }

        // Maps the menu group to the sound type that setAsSound expects: 1 stays 1 (ringtone), 2
        // stays 2 (notification), and 3 becomes 4 (alarm).
        switch (requestCode) {
            case 1:
                setAsSound(index, 1);
                break;
            case 2:
                setAsSound(index, 2);
                break;
            case 3:
                setAsSound(index, 4);
                break;
            default:
                break;
        }

        permissionRequestType = -1;
        permissionRequestArg = -1;
    }

    /**
     * Shows a permission request dialog.
     *
     * @param message the message for the dialog
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener okListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which tells them apart by the button constant;
        // the cancel listener covers the back key and touches outside the dialog.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Result of the storage permission request.
     *
     * @param requestCode the request code
     * @param permissions the permissions String array
     * @param grantResults the grant results array
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // If the request is cancelled, the result arrays are empty.
        switch (requestCode) {
            // The request codes are the sound groups stored by checkPermissionAndSetSound, and the
            // track index comes from permissionRequestArg. An empty result array, as on a
            // cancelled request, sets nothing.
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionRequestArg, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionRequestArg, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Group 3 is set with sound type 4, the same mapping as in
                    // checkPermissionAndSetSound.
                    setAsSound(permissionRequestArg, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whatever the result.
        permissionRequestType = -1;
        permissionRequestArg = -1;
    }

    /**
     * Asks the user to allow writing system settings before setting a sound.
     *
     * @param requestCode the sound group
     * @param index the index of the track to set as a sound
     */
    private void requestWriteSettings(final int requestCode, final int index) {
        // Stores the group and index so that onActivityResult can continue the chain after the
        // user returns from the system screen.
        permissionRequestType = requestCode;
        permissionRequestArg = index;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                final Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.car.insurance.music.queen"));
                                // Request code 50 is the one onActivityResult checks when the user
                                // comes back from the settings screen.
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                permissionRequestType = -1;
                                permissionRequestArg = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestType = -1;
                        permissionRequestArg = -1;
                    }
                });
    }

    /**
     * Returns true if the (self) settings can be written.
     *
     * @return true if write settings is allowed
     */
    private boolean canWriteSettings() {
        // Writing system settings needs a runtime grant from API 23; on earlier versions it is
        // always allowed.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Fills in the track info from the item and the stream result and shows the
     * track info dialog.
     *
     * @param item the item
     * @param result the stream metadata result
     */
    void loadTrackInfo(final AudioItem item, final StreamInfo result) {
        // Task and pending item are cleared on the calling thread, and the dialog work is posted
        // to the UI thread through the handler.
        loadTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removes the progress dialog for good, so the next request builds a new one
                    // with a fresh cancel state.
                    removeDialog(3);
                    // The empty StreamInfo is compared by reference and counts as no result. When
                    // there is a song title, the dialog title becomes the item title, two line
                    // separators and the song; for example "Radio" and "Tune" give "Radio", a
                    // blank line, then "Tune".
                    if (result != null && result != StreamInfo.empty()) {
                        final String newLine = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine
                                    + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A nonzero status is shown as online and 0 as offline; the listener
                        // counts and bitrate follow, one per line.
                        final String status = getString(result.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);

                        trackInfoShoutcast = status + newLine
                                + getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners) + newLine
                                + getString(R.string.metadata_peak_listeners,
                                result.peakListeners) + newLine
                                + getString(R.string.metadata_max_listeners,
                                result.maxListeners) + newLine
                                + getString(R.string.metadata_bitrate,
                                result.bitrate);
                    } else {
                        // Without a result, the stream details are left empty, so onPrepareDialog
                        // hides that section.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blank from this path, so those sections
                    // stay hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog starts at its top; only a restored dialog uses the saved scroll
                    // offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewMetadata(item.uri);
                }
            });
        }
    }

    /**
     * Returns true if the url differs from the last one that gave bad metadata.
     *
     * @param htmlTemplate the url
     */
    private boolean hasNewMetadata(final String htmlTemplate) {
        // False for a null URL or for the URL recorded as giving bad metadata; for example, with
        // no bad URL recorded, any non-null URL gives true.
        return htmlTemplate != null && ! htmlTemplate.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The framework creates dialog 2 once and calls onPrepareDialog before each showing;
        // trackInfoView is kept so that onPrepareDialog and onSaveInstanceState can reach its
        // views.
        if (id == 2) {
            // Track info dialog.
            final LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // Closing with OK or cancelling clears the flag, so the saved state no
                            // longer marks the dialog as open.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
        } else if (id == 3) {
            // Progress dialog while the track info is loading.
            ProgressDialog dialog = new ProgressDialog(this);
            // An indeterminate progress dialog is shown while the metadata loads. Cancelling it
            // stops the task and removes the dialog, but only when a task is running.
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    if (loadTask != null) {
                        loadTask.cancel(true);
                        loadTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }
            });
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each section's heading, divider and text are shown or hidden together, depending on
        // whether its text is non-empty; the title alone falls back to a placeholder.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // The scroll position is restored by a posted runnable, so it runs after
                        // the dialog has laid out the new text.
                        final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null) {
                            scrollview.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollview.scrollTo(0, trackInfoScrollY);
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
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Starts the fetch for the pending item. A live stream uses StreamInfoTask unless its
            // URL is the one recorded as bad, in which case the dialog opens with empty stream
            // info. Other items use the asset task for bundled files and the remote task for
            // everything else.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (hasNewMetadata(item.uri)) {
                        pendingItem = item;
                        final Audio488950TrackLoadListener callback = new Audio488950TrackLoadListener(this, item);
                        final StreamInfoTask task = new StreamInfoTask(callback);
                        loadTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        loadTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    pendingItem = item;
                    final Audio488950TrackInfoCallback callback = new Audio488950TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        final AssetMetadataTask task = new AssetMetadataTask(callback);
                        loadTask = task;
                        try {
                            String url = item.uri;
                            // Before the playlist loads, its storage folder is used. Asset paths are relative to the
                            // playlist folder; for example, folder "audio" and url "a.mp3" open
                            // "audio/a.mp3". An empty or null folder uses the url as it is.
                            final String folder = playlist != null
                                    ? playlist.folder : "Audio488950/playlist_15";
                            if ((folder != null)
                                    && ! "".equals(folder)) {
                                url = folder + "/" + url;
                            }
                            // openFd works only on assets stored uncompressed; otherwise it throws
                            // a FileNotFoundException, which is an IOException and lands in the
                            // catch below.
                            final AssetFileDescriptor afd = getAssets().openFd(url);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (final IOException e) {
                            // When the asset cannot be opened, no task runs; the state is cleared
                            // and a runnable built from the item is posted to the UI thread.
                            e.printStackTrace();
                            loadTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio488950ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        final RemoteMetadataTask task = new RemoteMetadataTask(callback);
                        loadTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Audio488950TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Called when the user returns from the write settings screen.
     *
     * @param requestCode the request code
     * @param resultCode the request result code
     * @param data the data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings screen gives back no useful result code, so the permission is checked again
        // directly. If it was granted, the stored group and index continue to the storage check;
        // if not, the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((permissionRequestType != -1) && (permissionRequestArg != -1)) {
                    checkPermissionAndSetSound(permissionRequestType, permissionRequestArg);
                }
            } else {
                permissionRequestType = -1;
                permissionRequestArg = -1;
            }
        }
        // The superclass receives every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns true unless the device has no phone radio.
     */
    private boolean isCellularPhone() {
        // A missing telephony service counts as a phone; only PHONE_TYPE_NONE, for example on a
        // device with no phone radio, gives false.
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Asks the ringtone service to set the track as a sound.
     *
     * @param index the track index
     * @param soundType 1 ringtone, 2 notification, 4 alarm
     */
    private void setAsSound(int index, int soundType) {
        // Checks in this order, each with its own toast: external storage mounted, a playlist, a
        // valid index, not a live stream, and, for a ringtone (type 1), a phone radio. Only then
        // is the ringtone service started with the item, the playlist folder and the sound type.
        if (! isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist.isValidIndex(index)) {
            item = playlist.getItem(index);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (! isCellularPhone() && soundType == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        final Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.car.insurance.music.queen.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.car.insurance.music.queen.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.car.insurance.music.queen.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(intent);
    }

    /**
     * Returns the display name of a sound type.
     */
    private String getSoundTypeName(int soundType) {
        // Only types 1, 2 and 4 are valid; any other value throws. The callers here pass only
        // these three.
        switch (soundType) {
            case 4:
                return getString(R.string.alarm_sound);
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts, so storage that is mounted read-only fails the check.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds the "listening to" share text for an item.
     */
    private String buildShareText(AudioItem item) {
        // Details follow the title in parentheses, separated by ", ". For example, title "T" with
        // artist "A" and album "B" gives "T (A, B)", and album "B" with year "Y" and no artist
        // gives "T (B, Y)". A shareable item adds a space and its URI; an item without a title
        // uses the URI alone. The result is always wrapped in the "listening to" string.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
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
                if (item.isShareable()) {
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    text = title;
                }
            } else {
                final String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Copies playback broadcasts from the service into the controls, but returns at once unless
     * the service is playing this activity's playlist, so playback started from another screen
     * does not change these views.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (! isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.car.insurance.music.queen.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.car.insurance.music.queen.extra.STATE");
                intent.getIntExtra("com.car.insurance.music.queen.extra.PLAYER_TYPE", 0);
                // The state extra must be the exact name of a PlayerState constant, because
                // valueOf turns it back into the enum.
                final AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the new title and the pause button and resets the bar and
                    // time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        startTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // The seek bar may have been cleared in onStop, so it is looked up again. The
                    // title is blanked unless it already shows the "no track" text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayPauseVisible(false);
                        startTimeBlink();
                        if ((statusText != null)
                                && (! statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing runs a full UI refresh, which also restarts the once-a-second
                    // progress updates.
                    case Playing:
                        updatePlayerUi();
                        setPlayPauseVisible(true);
                        startTimeBlink();
                        break;
                    case Paused:
                        setPlayPauseVisible(false);
                        if (blinker != null) {
                            blinker.stop();
                        }
                        break;
                    default:
                        break;
                }
                // The list is refreshed after every state change, so the row indicators follow the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.car.insurance.music.queen.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek bar and time label jump to the position the service reports.
                    final int seekPosition = intent.getIntExtra("com.car.insurance.music.queen.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.car.insurance.music.queen.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String s = null;
                // An empty text shows "no track". When the service is stopped, the text is blanked
                // instead, unless the title already shows "no track".
                final String text = intent.getStringExtra("com.car.insurance.music.queen.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    s = text;
                    if ((audioService != null)
                            && (audioService.getState() == AudioService.PlayerState.Stopped)
                            && (statusText != null)
                            && (! statusText.equals(getString(R.string.no_track)))) {
                        s = "";
                    }
                } else {
                    s = getString(R.string.no_track);
                }
                setTrackTitle(s);
            } else if ("com.car.insurance.music.queen.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update.
            } else if ("com.car.insurance.music.queen.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message changes nothing.
                final String text = intent.getStringExtra("com.car.insurance.music.queen.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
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
     * Receives the results of the ringtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.car.insurance.music.queen.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.car.insurance.music.queen.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /*
     * Load and expand playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the manager's results. LOADED and EXPANDED swap in the manager's playlist,
         * NOT_LOADED starts an expansion, and ERROR with ERROR_EXPANDING hides the refresh
         * progress.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.car.insurance.music.queen.Audio488950.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced: true when the service exists and has
                // no playlist, or has one matching the old activity playlist. For example, a
                // service with no playlist gives true.
                boolean sameAsService = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                // The modes are read before the swap, so the saved preferences carry over to the
                // new playlist.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded playlist is read from the manager's shared static slot.
                final Playlist loadedPlaylist = Audio488950_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncs the service first, so the adapter and icons below show the service's
                    // current track and modes.
                    syncServicePlaylist(playlist);
                    bindPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The newly loaded playlist is saved back through the manager.
                    savePlaylist();
                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    updatePlayerUi();

                    // After the refresh, the time blinker is stopped if the service has this
                    // playlist paused.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinker != null) {
                            blinker.stop();
                        }
                    }
                }
            } else if ("com.car.insurance.music.queen.Audio488950.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resources by
                // expansion.
                expandPlaylist();
            } else if ("com.car.insurance.music.queen.Audio488950.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like LOADED, except that it does not save here (the expansion was asked
                // to save afterwards) and does not refresh the player UI.
                boolean sameAsService = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio488950_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    bindPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // The refresh progress is hidden even when the manager had no playlist to give.
                hideRefreshIcon();
            } else if ("com.car.insurance.music.queen.Audio488950.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do when the playlist has been saved.
            } else if ("com.car.insurance.music.queen.Audio488950.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must be a PlaylistStatus constant name; only ERROR_EXPANDING
                // changes the screen, by hiding the refresh progress.
                final String m = intent.getStringExtra("com.car.insurance.music.queen.PlaylistManager.extra.STATUS");
                if (m != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(m);
                    switch (status) {
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            hideRefreshIcon();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the current track
     * selected when the service plays the same playlist.
     *
     * @param newPlaylist the loaded playlist
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service has no playlist, it is simply given the new one. If its playlist is equal
        // to the activity's, only the player state is copied. A different playlist with another
        // identity is left untouched.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (! servicePlaylist.isEqualTo(playlist)) {
                    if (! servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's index when its item there matches the current item.
                    // Otherwise the current item is looked up in the new playlist, first as an
                    // item and then by URI. For example, index 3 with a mismatch and the URI found
                    // at 5 selects index 5.
                    int position = servicePlaylist.getCurrentIndex();
                    if (position == -1
                            || ! AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            position = newPlaylist.indexOf(currentItem);
                            if (position == -1) {
                                position = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // The new playlist takes on the service's player state before the service is
                // handed it.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Handles the player control buttons.
     *
     * @param v the clicked view
     */
    @Override
    public void onClick(View v) {
        // Every control button comes through here and is told apart by its view id.
        if (v == null) {
            return;
        }
        final int id = v.getId();
        // Play hands the service the activity's playlist and starts the current index, or 0 when
        // there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                final Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                int position = 0;
                if (playlist != null) {
                    position = playlist.getCurrentIndex();
                }
                intent.putExtra("com.car.insurance.music.queen.extra.TRACK_INDEX", position);
                intent.putExtra("com.car.insurance.music.queen.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // While the service is playing this playlist, previous is sent to it; otherwise only
            // the local selection moves back and the list is refreshed, so nothing starts playing.
            if (isPlayingCurrentPlaylist()) {
                final Intent intent = new Intent(audioService.getPreviousAction(),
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
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            // Next follows the same rule, moving the local selection forward with a MANUAL reason
            // when the service is not playing this playlist.
            if (isPlayingCurrentPlaylist()) {
                final Intent intent = new Intent(audioService.getNextAction(),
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
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE and shows the matching toast.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each press moves repeat through OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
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
                    break;
            }
        }
    }

    /**
     * Shows the refresh progress, or remembers to do so once the menu item exists.
     */
    private void showRefreshIcon() {
        // Expands the refresh item's action view when the item exists; otherwise it sets the flag
        // that onCreateOptionsMenu reads.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Hides the refresh progress.
     */
    private void hideRefreshIcon() {
        // Collapses the action view if there is one and always clears the deferred flag.
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Updates the seek bar, times, title and buttons from the audio service state.
     */
    private void updatePlayerUi() {
        // Set up the seek bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // Does nothing if the layout has no seek bar. It takes the active branch only when the
        // service is playing this playlist, and otherwise resets the controls to idle.
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's maximum is the track duration, so positions map straight onto
                    // progress.
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten from the service when the view was cleared, nothing
                    // was shown yet, or the title still reads "no track".
                    if (titleView == null
                            || (statusText == null)
                            || (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    final int position = audioService.getPosition();
                    // Position or duration of -1 means unknown and is shown as "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    final int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Starts the progress updater only while playing; the updater stops itself
                    // when playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the old one on each call. Only changes made by the user
                // seek, and only while this playlist is still the service's; the time label
                // follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar sb) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar sb) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }
                });
                setPlayPauseVisible(audioService.isPlaying());
            } else {
                // The idle state disables the bar, zeroes both times, shows "no track", starts the
                // time blink and refreshes the list.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                startTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist.
     *
     * @param maxAgeMillis the maximum age of the saved playlist
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        // Asks the manager to load the saved file if it is no older than the given age.
        // PlaylistManagerReceiver gets LOADED, or NOT_LOADED, which in turn starts an expansion.
        final Intent intent = new Intent("com.car.insurance.music.queen.Audio488950.PlaylistManager.action.LOAD",
                null, this, Audio488950_PlaylistManager.class);
        intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.FILENAME", "Audio488950_playlist.json");
        intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Asks the playlist manager service to save the current playlist.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.car.insurance.music.queen.Audio488950.PlaylistManager.action.SAVE",
                null, this, Audio488950_PlaylistManager.class);
        intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.FILENAME", "Audio488950_playlist.json");
        // The manager reads the playlist to save from its shared static slot, so the slot is set
        // before the service starts.
        Audio488950_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows either the play or the pause button.
     */
    private void setPlayPauseVisible(boolean playing) {
        // A playing state counts only when the service is playing this playlist, so exactly one
        // button shows. For example, playing=true while another playlist plays still shows the
        // play button.
        boolean isPlaying = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL, and any other unlisted mode, resets the shuffle drawable with the inactive tint;
     * SHUFFLE only changes the tint to the accent and keeps the drawable.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator;
        indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                default:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the repeat drawable with the inactive tint, ONE_TRACK shows the repeat-one
     * drawable with the accent, and ALL_TRACKS shows the repeat drawable, which ends up tinted
     * with the accent.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView indicator;
        indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                default:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Displays or replaces a toast on the screen.
     *
     * @param dataString the text of the toast
     */
    private void showToast(String dataString) {
        // Empty or null text shows nothing; otherwise the one shared toast gets the new text and
        // is shown.
        if (dataString == null || dataString.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(Audio488950.this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(dataString);
            toast.show();
        }
    }

    /**
     * Updates the displayed total time.
     */
    private void setTotalTime(String timeString) {
        // The view is looked up the first time it is needed; if it is missing, the text is
        // dropped.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Updates the displayed current time.
     */
    private void setCurrentTime(String timeString) {
        // The view is found here lazily, and once it is cached, the blink timer can toggle it.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Updates the displayed track title.
     */
    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, because onSaveInstanceState and the
        // receivers compare it with the "no track" string.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Starts blinking the current time.
     */
    private void startTimeBlink() {
        // The blink starts only once the time label has been found, and the label is made visible
        // as the blink begins.
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.start();
                currentTimeView.setVisibility(TextView.VISIBLE);
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // The type reported to analytics is the fixed string "Audio".
        return "Audio";
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        // The title reported to analytics is the activity title resource.
        return getString(R.string.Audio488950_activity_title);
    }

    /**
     * The empty body means nothing from the superclass runs when the user leaves the screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /*
     * Audio player service connection.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // A lost connection clears only serviceBound; audioService keeps its last reference.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service instance is obtained through the binder's serviceRef.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Refreshes the controls first, then stops the time blink if this playlist is paused.
            updatePlayerUi();
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinker != null) {
                    blinker.stop();
                }
            }

            // A service with no playlist, or an empty one, takes the activity's playlist. If the
            // service already has the same playlist, the activity adopts the service's instance,
            // so both share one object (index and order) and the adapter shows it.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                } else {
                    boolean sameAsService = playlist.isSameAs(servicePlaylist);
                    if (sameAsService) {
                        playlist = servicePlaylist;
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // Handles an autoplay request that bindPlaylistAdapter could not serve because the
                // service was not connected yet; an explicit track comes before track 0.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The icons are updated last, because the modes may now come from an adopted service
            // playlist.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Dropping the connection also drops trackInfoTask.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            trackInfoTask = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // On each connection the cache service loads its files, and a new reconciliation task
            // is started with a reference to this activity.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMergeFile("Audio488950_cache.dat");
            cacheTask = new CacheUpdateTask();
            cacheTask.activity = Audio488950.this;
            cacheTask.execute();
        }
    };

    /**
     * Brings the cache states of the playlist items up to date in the background.
     */
    final class CacheUpdateTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground reads the playlist and services
         * through it.
         */
        Audio488950 activity;
        @Override
        protected final Object doInBackground(Object[] voids) {
            // The result is a Boolean that tells onPostExecute whether any cache entry changed.
            boolean changed = false;
            final Playlist playlist = activity.playlist;
            // Without a playlist or a cache service, nothing is checked and false is returned.
            if (playlist == null || activity.cacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService cacheThread = activity.cacheService;
                }
                return changed;
            }
            // connected, from CacheSettings.isEnabled, gates the file-existence checks; when it is
            // false, pinned items are unpinned and downloaded items reset to NONE. cleanup, from
            // isAutoDownloadEnabled, gates starting downloads for queued items.
            final boolean connected = CacheSettings.isEnabled();
            final boolean cleanup = CacheSettings.isAutoDownloadEnabled();

            // With a service, the loop also corrects playing states. itemPlaying is the service's
            // current item only when the service is playing this playlist, and otherwise the empty
            // item, which matches nothing here.
            if (activity.audioService != null) {
                boolean sameAsService = activity.playlist.isSameAs(
                        activity.audioService.getPlaylist());
                final AudioItem itemPlaying = sameAsService
                        ? activity.audioService.getCurrentItem()
                        : AudioItem.empty();
                final int size = activity.playlist.size();
                for (int i=0; i < size; i++) {
                    // Cancellation is checked before each item, so the cancel in onStop ends the
                    // loop early.
                    if (isCancelled()) {
                        return changed;
                    }
                    final AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        final String url = item.uri;
                        boolean isPlayingThis = item.matches(itemPlaying);
                        if (activity.cacheService.hasItem(url)) {
                            final CacheItem audio = activity.cacheService.getItem(url);
                            // A pinned entry stays pinned only if its cached file still exists.
                            if (audio.pinned) {
                                // Pinned items must still have their cached file.
                                boolean isReallyCached = false;
                                if (connected
                                        && audio.fileName != null
                                        && audio.fileName.length() > 0
                                        && activity.cacheService != null) {
                                    final File file = new File(activity.cacheService.
                                            getFilePath(audio.fileName));
                                    isReallyCached = file.exists();
                                }
                                if (! isReallyCached) {
                                    activity.cacheService.setPinned(url, false);
                                    changed = true;
                                }
                            } else if (audio.state == CacheItem.CacheState.DOWNLOADED) {
                                // Downloaded items are pinned if the file exists, reset otherwise.
                                boolean isReallyCached = false;
                                if (connected
                                        && audio.fileName != null
                                        && audio.fileName.length() > 0
                                        && activity.cacheService != null) {
                                    final File file = new File(activity.cacheService.
                                            getFilePath(audio.fileName));
                                    isReallyCached = file.exists();
                                }
                                if (isReallyCached) {
                                    activity.cacheService.setPinned(url, true);
                                } else {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            final CacheItem.CacheState state = audio.state;
                            // With auto-download on, queued entries start downloading if the item
                            // is downloadable and not a live stream.
                            if (cleanup && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && ! item.type.isLiveStream()) {
                                    activity.cacheService.downloadFile(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING)
                                    && (! sameAsService || ! isPlayingThis)) {
                                // Items that are no longer playing show as stopped.
                                activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // Set the state of whatever is playing or paused.
                        if (sameAsService && isPlayingThis) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // Without a service, only the pin and downloaded checks run; queued downloads and
                // playing states are left as they are.
                final int size = playlist.size();
                for (int i=0; i < size; i++) {
                    if (isCancelled()) {
                        return changed;
                    }
                    final AudioItem audioItem = playlist.getItem(i);
                    if (audioItem != null) {
                        final String url = audioItem.uri;
                        if (activity.cacheService.hasItem(url)) {
                            final CacheItem audio = activity.cacheService.getItem(url);
                            if (audio.pinned) {
                                // Pinned items must still have their cached file.
                                boolean isReallyCached = false;
                                if (connected
                                        && audio.fileName != null
                                        && audio.fileName.length() > 0
                                        && activity.cacheService != null) {
                                    final File file = new File(activity.cacheService.
                                            getFilePath(audio.fileName));
                                    isReallyCached = file.exists();
                                }
                                if (! isReallyCached) {
                                    activity.cacheService.setPinned(url, false);
                                    changed = true;
                                }
                            } else if (audio.state == CacheItem.CacheState.DOWNLOADED) {
                                // Downloaded items are pinned if the file exists, reset otherwise.
                                boolean isReallyCached = false;
                                if (connected
                                        && audio.fileName != null
                                        && audio.fileName.length() > 0
                                        && activity.cacheService != null) {
                                    final File file = new File(activity.cacheService.
                                            getFilePath(audio.fileName));
                                    isReallyCached = file.exists();
                                }
                                if (isReallyCached) {
                                    activity.cacheService.setPinned(url, true);
                                } else {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }
        @Override
        protected final void onCancelled() { }
        @Override
        protected final void onPostExecute(Object result) {
            // The list is refreshed only when something changed and the task was not cancelled.
            final boolean changed = (Boolean) result;
            if (! isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
