/*
 * Runs a music-player screen that lists audio tracks, plays them through a bound playback service
 * and keeps the seek bar, time labels, play/pause buttons and shuffle/repeat icons in step with
 * that service. The playlist is either built at once from resource arrays or, when expandable,
 * loaded and expanded by a separate playlist manager service that reports back through local
 * broadcasts handled by PlaylistManagerReceiver. onStart binds the playback and cache services and
 * registers three receivers, and onStop saves the playlist, unbinds and unregisters, so every path
 * that touches audioService or audioCacheService must tolerate null between those calls. Row
 * context actions show a track-info dialog filled by background metadata tasks, walk a permission
 * chain before setting a ringtone, share text, and drive the audio cache.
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
 * Acts as click listener for the control buttons and as the adapter's item-click and context-menu
 * listener, so the adapter reports rows to onItemClick and populateContextMenu by position.
 */
public class Audio488908 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * -1 marks the value as unset; onCreate replaces it with AppInfo.getAppNameResId, and the
     * share fallbacks later pass it to AppInfo.getAppName.
     */
    int themeColor = -1;

	// activity type
	@Override
	protected String getActivityTypeForAnalytics() { return "Audio"; }

	// parent check
	private static boolean defaultEnabled = true;
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable asks
	 * it with the key "material".
	 */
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
	protected boolean getHandleCustomWindowColor() { return false; }
	@Override
	protected boolean isDetailActivity() { return false; }
	@Override
	protected boolean isToolbarEnabled() { return true; }
	
	// strings
	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Audio488908_activity_title); }
	
	// content view
	@Override
	protected void setContentView() { setContentView(R.layout.audio_main); }
	
	// pending permission request
	private int permissionRequestCode = -1;
	/**
	 * Together with permissionRequestCode, holds the pending sound type (1 ringtone, 2
	 * notification, 3 alarm) and the row position while the user passes through dialogs, the
	 * system settings screen and the permission prompt; -1 in either means nothing is pending.
	 */
	private int permissionResultArg = -1;

	// instance data
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * Last text given to setTrackTitle; it is saved and restored with the instance state and
	 * compared with the no_track string to decide whether the title may be overwritten.
	 */
	private String statusText;
	private Toast toast = null;
	/**
	 * Initial colors are replaced by applyColors during onCreate; toolbarColor tints the main
	 * controls and toolbarAccentColor the inactive shuffle and repeat icons.
	 */
	private int toolbarColor = -536870913;
	private int toolbarAccentColor = -536870913;
	private int toolbarSwatchColor;
	/**
	 * serviceBound is true between the connection callback and onStop; serviceBinding is set
	 * before bindService so onStart does not bind a second time while the first connection is
	 * still pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
    private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Set only while the cache service is connected; context actions fall back to starting
	 * AudioCacheService with intents when it is null.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	/**
	 * Feature switches for the context menu: populateContextMenu adds an entry only for a true
	 * switch and onContextItemSelected checks the switch again before acting.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * The list shown by the adapter; it is replaced by the service's instance when both describe
	 * the same playlist, and by the playlist manager's result after a load or expansion.
	 */
	private Playlist playlist;
	protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
	private boolean retainingConfiguration;
	private ActiveRequest cacheHandle;
	private CacheStatusTask cacheStatusTask;
	private MenuItem refreshMenuItem;
	/**
	 * Toggled on each BlinkTimer tick to alternate the current-time label between visible and
	 * invisible.
	 */
	private boolean blinkOn = false;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private ImageButton pauseButton;
	private ImageButton playButton;
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioService audioService;

    // save instance state
	boolean showingTrackInfo;
	/**
	 * Item whose track info is being fetched; it survives recreation through the saved state, is
	 * read by onPrepareDialog to start the fetch, and is cleared when info arrives or the progress
	 * dialog is cancelled.
	 */
	AudioItem gettingTrackInfoItem;
	MetadataTask trackInfoTask;
	/**
	 * Compared with an item's URI by isNewBadHtml; a live stream whose URI equals it skips the
	 * network fetch and shows empty stream info.
	 */
	volatile String lastBadHtml;
	/**
	 * Texts for the track-info dialog, filled by showTrackInfo and saved in the instance state so
	 * the dialog can be rebuilt after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the dialog's scroll view, captured in onSaveInstanceState and reapplied
	 * in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Remembers a refresh-animation request made before the options menu existed;
	 * onCreateOptionsMenu replays it once refreshMenuItem is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; it follows playlistExpandable because only
	 * expandable playlists can be refreshed.
	 */
	private boolean needRefreshAction;
	View trackInfoView;
	private boolean playlistExpandable;
	
	// static data
	private static final String TYPE = "Audio";
	/**
	 * Keys for the instance-state bundle written in onSaveInstanceState and read back in onCreate.
	 */
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String LAST_BAD7_HTML = "LastBad7Html";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
	private static final String STATUS_TEXT = "StatusText";
	/**
	 * File name given to the playlist manager for loading, saving and saving after expansion.
	 */
	private static final String PLAYLIST_FILE = "Audio488908_playlist.json";
	/**
	 * Request code matched in onActivityResult when returning from the system write-settings
	 * screen.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
	/**
	 * Managed dialog ids used with showDialog, onCreateDialog and onPrepareDialog.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_DATA_GET_PROGRESS = 3;
    /**
     * Created during construction on the main thread, so work posted to it from metadata callbacks
     * runs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; it is consumed
     * once a service connection or adapter refresh has both a playlist and a service.
     */
    private int autoPlayTrackIndex = -1;
	/**
	 * When true, track 0 is played once the service and playlist are both available; both autoplay
	 * paths clear it after use.
	 */
	private boolean autoPlayFirst;

	// service connections
	private ServiceConnection playerServiceConnection = new ServiceConnection()
	{
		// Runs on the main thread once bindService succeeds; it adopts or seeds the service
		// playlist, then runs any pending autoplay.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder exposes the service through serviceRef; the result may be null, which is
			// why the following steps check audioService again.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			updatePlayerState();

            // When the service is already paused on this playlist the time label must stop
            // blinking, since an earlier idle refresh may have started the blinker.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
            {
                if (progressBlinker != null) progressBlinker.stop();
            }
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist that isSameAs ours replaces ours so both share one
                // current index and state; a different non-empty one is left untouched; a null or
                // empty one receives ours.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        // same playlists
                        playlist = servicePlaylist;
                        // Clearing the error count and turning autoplay off precedes each
                        // hand-over of a playlist to the service in this class.
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
				else
				{
                    // service playlist is empty
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                }
                // A pending intent index takes precedence over autoPlayFirst; both are cleared so
                // a later reconnect after onStop and onStart does not start playback again.
                if (autoPlayTrackIndex >= 0)
                {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst)
                {
                    playTrack(0);
                    autoPlayFirst = false;
                }
			}
            // The icons follow the stored preferences, which getShuffleMode and getRepeatMode read
            // first.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * When the cache service connects, its cache files are set up and a CacheStatusTask reconciles
	 * each row's cache state with the files on disk and the player.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
        	// The current cache file is set before the per-activity file is merged, and the status
        	// task starts only afterwards so it sees the merged entries.
        	audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
        	cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMergeFile("Audio488908_cache.dat");
            cacheStatusTask = new CacheStatusTask();
            cacheStatusTask.activity = Audio488908.this;
            cacheStatusTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
        	cacheServiceBound = false;
        	cacheHandle = null;
        }
    };

	/**
	 * Each tick flips the current-time label, so it blinks while nothing is playing or a track is
	 * preparing; it is stopped when playback pauses.
	 */
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
		// blinks the current time display
		@Override
		public final void run() {
			if (timeCurrentView != null)
			{
				if (blinkOn)
				{
					timeCurrentView.setVisibility(View.VISIBLE);
				}
				else
				{
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Polls the service position once per second while it plays; each run reschedules itself on
	 * the seek bar, so the loop ends when playback stops or onStop nulls seekBar.
	 */
	private Runnable progressUpdater = new Runnable() 
	{
		@Override
		public final void run()
		{
			if (audioService != null && seekBar != null)
			{
				int position = audioService.getPosition();
				// -1 means the service has no position; the label then shows 0:00 and ProgressBar
				// clamps the negative progress to its minimum.
				if (position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				// Rescheduling only while playing keeps a paused or stopped player from being
				// polled.
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	// lifecycle
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The layout is set by the base class during super.onCreate, so the views looked up below
		// already exist.
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio488908_activity_title);

		// The controls come from a ViewStub; NO_ID keeps the inflated layout's own id, and a null
		// inflation hides the stub.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View controls = stub.inflate();
			if (controls == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		// The play and pause buttons are cached in fields because setPlayButtonsVisible toggles
		// them on every state change.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
		{
			shuffle.setOnClickListener(this);
		}
		ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeat != null)
		{
			repeat.setOnClickListener(this);
		}
		
		recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout of itself when row contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
		// Only the first creation of this instance fills themeColor; a later value is kept.
		if (themeColor == -1)
		{
			themeColor = AppInfo.getAppNameResId(this);
		}

		boolean refresh = false;
		// An info fetch interrupted by recreation (gettingTrackInfoItem restored) sets refresh,
		// which makes the playlist load below request a fresh copy.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);
			gettingTrackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			if (gettingTrackInfoItem != null)
			{
				refresh = true;
			}
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
		}

        // The autoplay extra is read only on a fresh start, so a rotation does not restart the
        // track.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

		// With autoRefresh the maximum age is 0 instead of 86,400,000 ms (24 hours); for example a
		// restored info fetch passes 0.
		boolean autoRefresh = showingTrackInfo || refresh;
		// While the manager is already loading or expanding, no new request is sent; its result
		// will arrive through PlaylistManagerReceiver, and only a running expansion shows the
		// refresh animation.
		if (Audio488908_PlaylistManager.isBusyLoadingOrExpanding(this))
		{
            if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio488908_track_types, R.array.Audio488908_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio488908_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}
		else
		{
			// Expandable playlists go through the manager asynchronously; others are built right
			// away from the resource arrays and shown.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio488908_track_types, R.array.Audio488908_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				loadPlaylist(autoRefresh ? 0L : 86400000L);
			}
			else
			{
				// The folder and playlistId set here match expandPlaylist, so isSameAs can match
				// this playlist against the one held by the service.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = "Audio488908/playlist_0";
				builder = builder.withResources(this,
					R.array.Audio488908_track_files,
					R.array.Audio488908_track_titles,
					R.array.Audio488908_track_descriptions,
					R.array.Audio488908_track_types);
				builder.loadMode = Playlist.LoadMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.playlistId = getClass().getName();
				playlist = builder.build();
				refreshAdapter();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdHelper.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		// The default display may be null, in which case lastRotation stays -1.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		applyColors(-1);
	}
	
	/**
	 * A color of -1 asks for the theme's toolbar primary color; any other value is used as given.
	 * The accent color starts as the main color and is replaced by the theme overlay's swatch
	 * color when the toolbar theme attribute resolves; controls get the main color and the shuffle
	 * and repeat indicators get the accent.
	 */
	private void applyColors(int color)
	{
		if (color == -1)
		{
			int theme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
			if (theme != 0)
			{
				toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeOverlay(this, theme));
			}
		}
		else
		{
			toolbarColor = color;
		}
		// The accent defaults to the main color so the indicators still get a color when the
		// toolbar theme attribute does not resolve.
		toolbarAccentColor = toolbarColor;
		int themeRes = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
		if (themeRes != 0)
		{
			toolbarAccentColor = ThemeUtils.getSwatchColor(ThemeUtils.getThemeOverlay(this, themeRes), toolbarColor);
		}
		ImageView button = (ImageView)findViewById(R.id.play);
		if (button != null)
		{
			button.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView)findViewById(R.id.pause);
		if (button != null)
		{
			button.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(toolbarColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(toolbarColor);
		}
		button = (ImageView)findViewById(R.id.prev);
		if (button != null)
		{
			button.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView)findViewById(R.id.next);
		if (button != null)
		{
			button.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView)findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			button.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView)findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			button.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(toolbarColor);
		}
	}
	
	/**
	 * A swatch of -1 means none is available and leaves the controls background alone; the toolbar
	 * color is always reapplied to the controls.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int toolbarColor)
	{
		if (swatchColor != -1)
		{
			toolbarSwatchColor = swatchColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyColors(toolbarColor);
	}
	
	/**
	 * Builds the analytics key from TYPE, for example "Audio" gives "audio_event".
	 */
	private static String getEventKey()
	{
		return TYPE.toLowerCase() + "_event";
	}
	
	/**
	 * Binding and receiver registration are guarded so that repeated onStart calls never bind or
	 * register twice; onStop clears the guards.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		streamType = PodcastPreferences.getPlayerType(this);

		// The START intent carries player type 0; the connection callback then synchronises the
		// playlist.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.car.insurance.music.queen.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.car.insurance.music.queen.extra.PLAYER_TYPE", 0);
			bindService(intent, playerServiceConnection, BIND_AUTO_CREATE);
		}
		// The cache binding does not use a pending flag, so only cacheServiceBound guards it.
		if (!cacheServiceBound)
		{
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
		}
		// Registers once for the service's five broadcast actions; onStop unregisters and nulls
		// the receiver so the next onStart registers again.
		if (audioServiceReceiver == null)
		{
	        IntentFilter filter = new IntentFilter("com.car.insurance.music.queen.broadcast.STATE_CHANGED");
	        filter.addAction("com.car.insurance.music.queen.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        filter.addAction("com.car.insurance.music.queen.broadcast.POSITION_CHANGED");
	        filter.addAction("com.car.insurance.music.queen.broadcast.TRACK_CHANGED");
	        filter.addAction("com.car.insurance.music.queen.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.car.insurance.music.queen.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.car.insurance.music.queen.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.car.insurance.music.queen.Audio488908.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.car.insurance.music.queen.Audio488908.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.car.insurance.music.queen.Audio488908.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.car.insurance.music.queen.Audio488908.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.car.insurance.music.queen.Audio488908.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // May run before the connection callback, so it shows whatever state the current
        // audioService reference allows; the callback refreshes it again.
        updatePlayerState();
	}
	
	/**
	 * Only expandable playlists are checked here: an EXPANDED manager status starts a new
	 * expansion and SAVED reloads the file with the 24-hour maximum age; other statuses do
	 * nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdHelper.refresh();
			PlaylistStatus status = Audio488908_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// The list position and playback state are stored on every pause, so restoreListPosition
		// can return to the same row later.
		savePlaybackState();
		retainingConfiguration = false;
	}

	@Override
	public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
	
	/**
	 * Stops everything tied to the visible screen; order matters only in that the playlist save is
	 * requested before services are unbound.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		
		// A save is skipped while the manager is saving or expanding, since an expansion started
		// with SAVE_AFTER_EXPANDING writes the file itself.
		if (playlistExpandable)
		{
			if (!Audio488908_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylistFile();
			}
		}
		// Cancelling the cache task stops its loop, which checks isCancelled on each row.
		if (cacheStatusTask != null)
		{
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}
		if (serviceBound)
		{
			unbindService(playerServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheServiceBound)
		{
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
		}
		// Nulling the cached title view makes the next updatePlayerState fetch the now-playing
		// text; nulling seekBar ends the progress polling loop.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}
	
	/**
	 * The metadata task is cancelled with interruption and the pending item and service reference
	 * are dropped before the activity is destroyed.
	 */
	@Override
	public void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}
	
	/**
	 * Marks that the activity is being recreated for a configuration change; onPause resets the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() 
	{
		retainingConfiguration = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * The item being fetched is stored only when present, so a restored null means no fetch to
	 * resume.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (gettingTrackInfoItem != null)
		{
			outState.putParcelable(GETTING_TRACK_INFO, gettingTrackInfoItem);
		}
		outState.putString(LAST_BAD7_HTML, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the live dialog view only while the info dialog shows;
		// otherwise the key is not written and onCreate reads the default 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null)
			{
				trackInfoScrollY = view.getScrollY();
				outState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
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
		outState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
		outState.putString(STATUS_TEXT, statusText);
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Starts an asynchronous expansion of the playlist from resource arrays by the manager
	 * service, which saves the result and broadcasts PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist()
	{
        Intent intent = new Intent("com.car.insurance.music.queen.Audio488908.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio488908_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio488908/playlist_0";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        // The playlist built here has folder, modes and id but no tracks; it is set as the
        // manager's current playlist before the EXPAND request so the result carries the same
        // identity.
        Playlist dummy = builder.build();
        Audio488908_PlaylistManager.setCurrentPlaylist(dummy);
        intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.FILES_RES_ID", R.array.Audio488908_track_files);
        intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio488908_track_titles);
        intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio488908_track_descriptions);
        intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio488908_track_types);
        intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        // SAVE_AFTER_EXPANDING asks the manager to write the expanded playlist to PLAYLIST_FILE.
        intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps in the current playlist,
	 * then scrolls to the saved position before any pending autoplay runs.
	 */
	private void refreshAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null)
		{
			adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio488908);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				((PlaylistAdapter)adapter).setPlaylist(playlist);
			}
		}
		// For example, with autoPlayTrackIndex 3 and the service paused on this same playlist,
		// nothing plays but the index is still reset to -1.
		restoreListPosition();

		// Auto-play starts only if the service is stopped, or is paused on a different playlist.
		// The index is cleared whether or not it played.
		if (playlist != null && audioService != null)
		{
            if (autoPlayTrackIndex >= 0)
            {
                boolean ok = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !ok))
                {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            else
            {
                if (!autoPlayFirst)
                {
                    return;
                }
                boolean ok = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !ok))
                {
                    playTrack(0);
                }
            }
			autoPlayFirst = false;
		}
	}
	
	// listeners
	
	@Override
	public final void onItemClick(int position)
	{
		// Negative positions are ignored, so a click reported without a valid row does nothing.
		if (position < 0)
			return;
		playTrack(position);
		getEventKey();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Moves the local cursor, then hands the whole playlist to the service and asks it to play the
	 * index; nothing is sent unless the adapter has an item at that index and the service is
	 * connected.
	 */
	private void playTrack(int position)
	{
		// tell the service to play
		int index = position;
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}
		// The item is taken from the adapter rather than the playlist, so both must hold the same
		// list for the index to agree.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
		if (item != null && audioService != null)
		{
	        audioService.setPlaylist(playlist);
	        audioService.errorCount = 0;
	        audioService.setAutoPlay(false);
	        Intent intent = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());
            intent.putExtra("com.car.insurance.music.queen.extra.TRACK_INDEX", index);
            startService(intent);
			// Nulling the cached title view makes updatePlayerState replace the title with the
			// service's now-playing text.
			trackTitleView = null;
			// If the service is not bound, binding with the same intent makes the connection
			// callback refresh the display; otherwise the refresh happens now.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, playerServiceConnection, BIND_AUTO_CREATE);
			}
			else
			{
				updatePlayerState();
			}
		}
	}
	
	/**
	 * Holds the REPEAT_MODE and PLAYLIST_MODE keys read by readRepeatPreference and
	 * readShufflePreference.
	 */
	private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences("com.car.insurance.music.queen.AudioActivity", Context.MODE_PRIVATE);
	}

    /**
     * Applies the mode to the service, the local playlist, the icon and the stored preference in
     * that order; commit writes synchronously so the next read sees the new mode; a null or empty
     * toast text shows nothing.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String toast)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0)
		{
			showToast(toast);
		}
	}

    /**
     * Applies the mode to the local and service playlists, updates the icon and stores the
     * preference; a null or empty toast text shows nothing.
     */
    private void applyShuffleMode(Playlist.ShuffleMode mode, String toast)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		// The service playlist is shuffled only when its order differs from the local one, which
		// keeps two playlists that already match from being shuffled separately.
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				boolean samePlaylist = false;
				if (playlist != null)
				{
					samePlaylist = servicePlaylist.hasSameOrder(playlist);
				}
				if (!samePlaylist)
				{
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0)
		{
			showToast(toast);
		}
	}

    /**
     * The stored preference wins; the fallbacks to the playlist, the service and OFF are reached
     * only when getAudioPreferences returns null, since a missing key already yields OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
	{
        Playlist.RepeatMode mode = readRepeatPreference();
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}
	
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = readShufflePreference();
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}
	
	private Playlist.RepeatMode readRepeatPreference()
	{
		SharedPreferences prefs = getAudioPreferences();
		Playlist.RepeatMode result = null;
		if (prefs != null)
		{
			String saved = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			// valueOf throws IllegalArgumentException if the stored string names no RepeatMode
			// constant.
			result = Playlist.RepeatMode.valueOf(saved);
		}
		return result;
	}
	
	private Playlist.ShuffleMode readShufflePreference()
	{
		SharedPreferences prefs = getAudioPreferences();
		Playlist.ShuffleMode result = null;
		if (prefs != null)
		{
			String saved = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			result = Playlist.ShuffleMode.valueOf(saved);
		}
		return result;
	}
	
	/**
	 * Scrolls to the row index saved by savePlaybackState, defaulting to row 0.
	 */
	private void restoreListPosition()
	{
		// getPreferences is this activity's own preference file, separate from the shared audio
		// preferences.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}
	}
	
	/**
	 * Stores the first fully visible row, the playlist's player state and its current index in the
	 * activity preferences.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, for example with an empty list, and is saved as
			// row 0.
			if (index == -1) index = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * Builds the options menu; the refresh item's reference is kept so the refresh animation can
	 * be started and stopped later.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// When sharing is enabled the share item is always shown in the action bar with its icon;
		// otherwise it is removed.
		if (shareMenuEnabled)
		{
			MenuItem share = menu.findItem(R.id.share);
			if (share != null)
			{
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null)
				{
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// A refresh requested before the menu existed is started here because refreshMenuItem is
		// now available.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Calls the base class's three-argument overload rather than the standard one.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	/**
	 * Marks the submenu entry matching the current mode each time the menu opens; for example
	 * ONE_TRACK checks repeat_mode_single, while OFF and any other value check repeat_mode_off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		SubMenu submenu;
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			submenu = item.getSubMenu();
			if (submenu != null)
			{
				int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = submenu.findItem(id);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			submenu = item.getSubMenu();
			if (submenu != null)
			{
				int id = R.id.repeat_mode_off;
				Playlist.RepeatMode mode = getRepeatMode();
				// The switch starts from repeat_mode_off so an unmatched mode still checks an
				// entry.
				switch (mode)
				{
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				item = submenu.findItem(id);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Returns true for handled items; anything left unhandled, including the shuffle choices, is
	 * passed to the base class as well.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
		// Always reports that there is no current track.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.shuffle_mode_off:
			applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				applyRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.refresh:
		{
			savePlaybackState();
			expandPlaylist();
			getEventKey();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		}
		// Builds the share text from the service's now-playing text and, for a shareable item, its
		// URI; without a service track it uses the local current item, and with no text at all it
		// falls back to the app name.
		case R.id.share:
		{
			String trackInfo = "";
			if (audioService != null && audioService.hasTrack())
			{
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0)
				{
					if (!title.equals(getString(R.string.no_track)))
					{
						trackInfo = getString(R.string.listening_to, title);
					}
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null)
				{
					if (currentItem.isShareable())
					{
						if (trackInfo.length() > 0)
						{
							trackInfo += " ";
						}
						trackInfo += currentItem.uri;
					}
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				trackInfo = formatListeningText(playlist.getCurrentItem());
			}
			// For example, a service title equal to the no_track string and an item that is not
			// shareable leave the text empty, so the app-name text is used.
			if (trackInfo.length() == 0)
			{
				trackInfo = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
			startActivity(intent);
			handled = true;
			break;
		}
		// Sends the service its stop action; the item counts as handled even when the service is
		// null.
		case R.id.stop:
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass());
                    startService(intent);
			}
			handled = true;
			break;
		default:
			break;
		}
		return (handled || super.onOptionsItemSelected(item));
	}

	/**
	 * False when either the service or the playlist is null.
	 */
	private boolean isPlayingThisPlaylist()
	{
		// return true if audioService is the same playlist
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Each entry's group id encodes the action and its item id carries the row position;
	 * onContextItemSelected decodes both, for example group 6 with id 2 requests track info for
	 * row 2.
	 */
	@Override
	public final void populateContextMenu(ContextMenu menu, int position)
	{
		// preconditions
		if (playlist == null || !playlist.isValidIndex(position))
		{
			return;
		}
		
		// items
		AudioItem item = playlist.getItem(position);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// Ringtone is offered only when the device reports a phone type, matching the check
		// setRingtone makes again.
		if (ringtoneEnabled && hasCellularPhone())
		{
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationSoundEnabled)
		{
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmSoundEnabled)
		{
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled)
		{
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}
	
	/**
	 * Dispatches on the group id, using the item id as row position; unknown groups and item id -1
	 * go to the base class, and every known group returns true even when its switch is off.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Item id -1 marks an entry that carries no row position.
		int pos = item.getItemId();
		if (pos == -1)
		{
			return super.onContextItemSelected(item);
		}
		int id = item.getGroupId();
		Intent intent;
		switch (id)
		{
		// Sound-setting groups first need the system write-settings permission; when it is
		// missing, the flow continues via the settings screen and onActivityResult before the
		// storage permission is asked.
		case 1:
			if (ringtoneEnabled)
			{
				if (canWriteSettings())
				{
					requestRingtonePermission(1, pos);
				}
				else
				{
					requestWriteSettingsPermission(1, pos);
				}
			}
			break;
		case 2:
			if (notificationSoundEnabled)
			{
				if (canWriteSettings())
				{
					requestRingtonePermission(2, pos);
				}
				else
				{
					requestWriteSettingsPermission(2, pos);
				}
			}
			break;
		case 3:
			if (alarmSoundEnabled)
			{
				if (canWriteSettings())
				{
					requestRingtonePermission(3, pos);
				}
				else
				{
					requestWriteSettingsPermission(3, pos);
				}
			}
			break;
		case 4:
			if (shareEnabled)
			{
				AudioItem selectedItem = null;
				intent = null;
				if (playlist != null)
				{
					selectedItem = playlist.getItem(pos);
					if (selectedItem != null)
					{
						String trackInfo = formatListeningText(selectedItem);
						if (trackInfo.length() == 0)
						{
							trackInfo = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
					}
					else
					{
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null)
				{
					startActivity(intent);
				}
			}
			break;
		// Stores the item and shows the progress dialog; the fetch itself starts in
		// onPrepareDialog for DIALOG_DATA_GET_PROGRESS.
		case 6:
			if (playlist != null)
			{
				AudioItem selectedItem = playlist.getItem(pos);
				if (selectedItem != null)
				{
					gettingTrackInfoItem = selectedItem;
					showDialog(DIALOG_DATA_GET_PROGRESS);
				}
			}
			break;
		// Downloads a non-live, downloadable item and gives the cache service a PendingIntent that
		// tells AudioService to play this row once the download is done.
		case 11:
			// download if not on device, then play
			if (playlist != null)
			{
				AudioItem selectedItem = playlist.getItem(pos);
				if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
				{
					// Two separate request codes keep the play and load PendingIntents distinct,
					// since PendingIntents that differ only in extras would otherwise be matched
					// as one.
					int requestId = RequestCodes.next();
					Playlist p = playlist;
					String title = selectedItem.title;

					Intent playIntent = new Intent("com.car.insurance.music.queen.audio.action.PLAY", null,
                        this, AudioService.class);
                    playIntent.putExtra("com.car.insurance.music.queen.extra.TRACK_INDEX", pos);
                    playIntent.putExtra("com.car.insurance.music.queen.extra.PLAYER_TYPE", 0);
                    if (p != null)
                    {
                        playIntent.putExtra("com.car.insurance.music.queen.extra.PLAYLIST_ID", p.id);
                    }
                    playIntent.putExtra("com.car.insurance.music.queen.extra.PLAYLIST_MANAGER_PREFIX", Audio488908_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty())
                    {
                        playIntent.putExtra("com.car.insurance.music.queen.extra.TITLE", title);
                    }
                    // The play intent carries a PendingIntent that starts the manager's load of
                    // PLAYLIST_FILE.
                    Intent loadPlaylistIntent = Audio488908_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
                    playIntent.putExtra("com.car.insurance.music.queen.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this,
                        RequestCodes.next(), loadPlaylistIntent, 0));
                    PendingIntent autoPlayIntent = PendingIntent.getService(this, requestId, playIntent, 0);

					// With a bound cache service the download starts directly; otherwise the same
					// data goes to AudioCacheService as a DOWNLOAD intent.
					if (autoPlayIntent != null)
					{
						// register for the auto play
						if (audioCacheService != null)
						{
                            audioCacheService.startDownload(selectedItem.uri,
                                false, true, autoPlayIntent);
						}
						else
						{
							intent = new Intent("com.car.insurance.music.queen.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.car.insurance.music.queen.extra.FROM_URI", selectedItem.uri);
							intent.putExtra("com.car.insurance.music.queen.extra.AUTOPLAY", true);
                            intent.putExtra("com.car.insurance.music.queen.extra.AUTOPLAY_INTENT", autoPlayIntent);
							startService(intent);
						}
						getEventKey();
						getActivityTitleForAnalytics();
					}
					else
					{
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		// Download only, with AUTOPLAY false on the intent path; live streams and non-downloadable
		// items are skipped.
		case 12:
			if (playlist != null)
			{
				AudioItem selectedItem = playlist.getItem(pos);
				if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
				{
					if (audioCacheService != null)
					{
						audioCacheService.downloadFile(selectedItem.uri);
					}
					else
					{
						intent = new Intent("com.car.insurance.music.queen.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.car.insurance.music.queen.extra.FROM_URI", selectedItem.uri);
						intent.putExtra("com.car.insurance.music.queen.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			break;
		// Cancelling needs a bound cache service; without one nothing happens.
		case 13:
			if (playlist != null && audioCacheService != null)
			{
				AudioItem selectedItem = playlist.getItem(pos);
				if (selectedItem != null)
				{
					audioCacheService.cancelDownload(selectedItem.uri);
				}
			}
			break;
		case 14:
			// replay audio
			playTrack(pos);
			getEventKey();
			getActivityTitleForAnalytics();
			break;
		case 15:
			// replay audio offline
			playTrack(pos);
			getEventKey();
			getActivityTitleForAnalytics();
			break;
		// Pause and stop act only when the service plays this playlist and the row is its current
		// item; other rows are ignored.
		case 16: // pause
			if (audioService != null && playlist != null)
			{
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(pos))
				{
					audioService.errorCount = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass()));
				}
			}
			break;
		case 17: // stop
	        if (audioService != null && playlist != null)
	        {
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(pos))
	        	{
		        	audioService.errorCount = 0;
		        	audioService.setAutoPlay(false);
	                startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
				}
			}
			break;
		// For the current row the service seeks to 0 and its cached progress is reset; for other
		// rows only the cached progress is reset, which needs a bound cache service.
		case 18: // start over
			if (audioService != null && playlist != null)
			{
                boolean playable = false;
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(pos))
				{
					// this is playing what we are, and it's playable now
                	audioService.errorCount = 0;
                	audioService.setAutoPlay(false);
                	audioService.seekTo(0);
					if (audioCacheService != null)
					{
                        audioCacheService.setProgress(playlist.getUri(pos), 0);
					}
					playable = true;
				}
				else
				{
					if (audioCacheService != null)
					{
                        audioCacheService.setProgress(playlist.getUri(pos), 0);
						playable = true;
					}
				}
				// Rows are redrawn only when something was reset, so their progress display
				// matches.
				if (playable)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		// Deletes the cached file directly or through a DELETE intent when the cache service is
		// not bound.
		case 19: // delete file
			if (playlist != null)
			{
				AudioItem selectedItem = playlist.getItem(pos);
				if (selectedItem != null)
				{
					if (audioCacheService != null)
					{
						audioCacheService.deleteCachedFile(selectedItem.uri);
					}
					else
					{
						intent = new Intent("com.car.insurance.music.queen.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.car.insurance.music.queen.extra.FROM_URI", selectedItem.uri);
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
	 * Second step of the sound-setting flow: checks external-storage write permission, asks for it
	 * if missing, and sets the sound at once if granted.
	 */
	private void requestRingtonePermission(int type, int position)
	{
		permissionRequestCode = type;
		permissionResultArg = position;

		// 0 is PackageManager.PERMISSION_GRANTED, so any other value means the permission is
		// missing.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
		{
			// When Android suggests a rationale, an explanation dialog comes first; OK requests
			// the permission using the stored code, and the other button or cancel clears the
			// pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener(){
					@Override
					public final void onClick(DialogInterface dialog, int whichButton)
					{
						switch (whichButton)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio488908.this,
									new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
										permissionRequestCode);
								break;
							default:
								permissionRequestCode = -1;
								permissionResultArg = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener(){
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						permissionRequestCode = -1;
						permissionResultArg = -1;
					}
				});
			}
			else
			{
				// The sound type is used as the request code, so onRequestPermissionsResult can
				// map 1, 2 or 3 back to a ringtone type.
				ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
					type);
			}
		}
		else
		{
			// Types other than 1 to 3 set nothing, but the pending request is still cleared.
			switch (type)
			{
			case 1:
				setRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
			}
			permissionRequestCode = -1;
			permissionResultArg = -1;
		}
	}
	
	/**
	 * The same listener serves both buttons and tells them apart by whichButton.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancel)
	{
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancel)
			.create()
			.show()
			;
	}
	
	/**
	 * Final step of the sound-setting flow; an empty result array, for example an interrupted
	 * request, counts as denied, and the pending request is cleared after any result.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
		case 1:
			// 0 is PERMISSION_GRANTED; the position comes from the field stored by
			// requestRingtonePermission.
			if (grantResults.length > 0 && grantResults[0] == 0)
			{
				setRingtone(permissionResultArg, RingtoneManager.TYPE_RINGTONE);
	        }
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == 0)
			{
				setRingtone(permissionResultArg, RingtoneManager.TYPE_NOTIFICATION);
	        }
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == 0)
			{
				setRingtone(permissionResultArg, RingtoneManager.TYPE_ALARM);
	        }
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// Clearing after every request code, including those passed to the base class, means a
		// stale position can never be applied to a later grant.
		permissionRequestCode = -1;
		permissionResultArg = -1;
	}
	
	/**
	 * Stores the pending request, then after OK opens the system screen where the user grants
	 * write-settings access; the answer is checked again in onActivityResult.
	 */
	private void requestWriteSettingsPermission(int type, int position)
	{
		permissionRequestCode = type;
		permissionResultArg = position;
		
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int whichButton)
			{
				switch (whichButton)
				{
				case DialogInterface.BUTTON_POSITIVE:

					// launch intent to settings screen where user grants permission
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					// The package URI opens the settings page for this app rather than a list of
					// all apps.
					intent.setData(Uri.parse("package:com.car.insurance.music.queen"));
					startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
					break;
				default:
					permissionRequestCode = -1;
					permissionResultArg = -1;
					break;
				}
			}
		},
		new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				permissionRequestCode = -1;
				permissionResultArg = -1;
			}
		});
	}
	
	/**
	 * Before Android M (API 23) there is no runtime check, so write access counts as granted.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Called from metadata callbacks, which may run off the UI thread; the task and item are
	 * cleared at once and the dialog work is posted to the main-thread handler.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo result)
    {
        trackInfoTask = null;
		gettingTrackInfoItem = null;
		if (handler != null)
		{
            handler.post(new Runnable() {
		        @Override
		        public final void run()
		        {
					removeDialog(DIALOG_DATA_GET_PROGRESS);
		        	// A null or empty result shows only the item title and leaves the stream
		        	// section empty, so onPrepareDialog hides it.
		        	if (result == null || result == StreamInfo.empty())
		        	{
						trackInfoTitle = item.title;
			        	trackInfoShoutcast = "";
		        	}
		        	else
		            {
		        		String newline = System.getProperty("line.separator");
		        		// A non-empty song title is appended after two line separators, for
		        		// example title "Radio" and song "Track" give "Radio", a blank line, then
		        		// "Track".
		        		if (result.getSongTitle().length() > 0)
		        		{
		        			trackInfoTitle = item.title + newline + newline + result.getSongTitle();
		        		}
		        		else
		        		{
		        			trackInfoTitle = item.title;
		        		}
					    // Five lines: online or offline from status (nonzero means online),
					    // current and unique listeners, peak, maximum and bitrate.
					    trackInfoShoutcast =
	        				getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
	        				+ newline
					    	+ getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
					    	+ newline
					    	+ getString(R.string.metadata_peak_listeners, result.peakListeners)
					    	+ newline
					    	+ getString(R.string.metadata_max_listeners, result.maxListeners)
					    	+ newline
					    	+ getString(R.string.metadata_bitrate, result.bitrate);
		            }
					// Artist, album and year are set empty so their sections are hidden; the
					// scroll resets to the top and showingTrackInfo lets the dialog survive
					// recreation.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
				    trackInfoScrollY = 0;
				    showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(item.uri);
		        }
            });
		}
	}
		
	/**
	 * True only for a non-null value different from lastBadHtml; null input gives false, and while
	 * lastBadHtml is null every non-null value counts as new.
	 */
	private boolean isNewBadHtml(String html)
	{
		boolean result = false;
		if (html != null)
		{
			result = !html.equals(lastBadHtml);
		}
		return result;
	}
	
	/**
	 * Creates the two managed dialogs; showDialog caches them until removeDialog, and
	 * onPrepareDialog fills them on every show.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		final Dialog dialog;
		switch (id)
		{
		case DIALOG_TRACK_INFO:
			// The inflated view is kept in a field because onPrepareDialog fills it and
			// onSaveInstanceState reads its scroll position.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
	        	.setTitle(R.string.track_info_dialog_title)
	        	.setView(trackInfoView)
	        	.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	        		@Override
	        		public final void onClick(DialogInterface dialog, int which) {
				    	showingTrackInfo = false;
	        		}
	        	})
	        	.setOnCancelListener(new DialogInterface.OnCancelListener() {
	        		@Override
	        		public final void onCancel(DialogInterface dialog)
	        		{
				    	showingTrackInfo = false;
	        		}
	        	})
	        	.create();
			break;
		case DIALOG_DATA_GET_PROGRESS:
			// Indeterminate progress shown while metadata loads; cancelling it stops the task.
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					// Cancel only acts while a task is running; removeDialog drops the cached
					// dialog so the next show builds a new one.
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						gettingTrackInfoItem = null;
						removeDialog(DIALOG_DATA_GET_PROGRESS);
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
	 * Fills the info dialog from the saved fields, or starts the metadata fetch when the progress
	 * dialog is about to show.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
		// The title always shows, with a placeholder when empty; each later section's heading,
		// divider and text are shown together only when its text is non-empty, and hidden together
		// otherwise.
		case DIALOG_TRACK_INFO:
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					if (trackInfoTitle == null || trackInfoTitle.length() == 0)
					{
						textView.setText(getString(R.string.track_has_no_title));
					}
					else
					{
						textView.setText(trackInfoTitle);
					}
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// scroll to saved position
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posted so the scroll runs after the dialog has laid out its content;
							// before layout the content height is unknown and the offset would be
							// clamped.
							scrollView.post(new Runnable() {
								@Override
								public final void run() 
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
			}
			break;
		// Because the fetch starts here, preparing this dialog again for a restored
		// gettingTrackInfoItem starts the fetch again from that item.
		case DIALOG_DATA_GET_PROGRESS:
			if (gettingTrackInfoItem != null)
			{
				final AudioItem item = gettingTrackInfoItem;
				// Live streams query stream info unless their URI equals lastBadHtml, in which
				// case empty info is shown without a request.
				if (item.type.isLiveStream())
				{
					if (isNewBadHtml(item.uri))
					{
						gettingTrackInfoItem = item;
						Audio488908TrackLoadListener processAudioResult = new Audio488908TrackLoadListener(this, item);
						StreamInfoTask task = new StreamInfoTask(processAudioResult);
						trackInfoTask = task;
						task.execute(item.uri);
					}
					else
					{
						showTrackInfo(item, StreamInfo.empty());
					}
				}
				else
				{
					gettingTrackInfoItem = item;
					Audio488908TrackInfoCallback processAudioLoadResult = new Audio488908TrackInfoCallback(this, item);
					// Assets are read from the app package and other items remotely, each task
					// reporting through the same callback object.
					if (item.isAsset())
					{
						AssetMetadataTask task = new AssetMetadataTask(processAudioLoadResult);
						trackInfoTask = task;
						try {
							String path = item.uri;
							// The playlist folder prefixes the asset path, for example folder
							// "Audio488908/playlist_0" and URI "a.mp3" give
							// "Audio488908/playlist_0/a.mp3"; a null or empty folder leaves the
							// URI alone.
							String folder = playlist != null ? playlist.folder : "Audio488908/playlist_0";
							if (folder != null && !"".equals(folder))
							{
								path = folder + "/" + path;
							}
							task.execute(getAssets().openFd(path));
						}
						catch (IOException e)
						{
							// If the asset cannot be opened, the task is dropped and a runnable
							// posted to show the dialog for the item without metadata.
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							if (handler != null)
							{
						        handler.post(new Audio488908ShowTrackInfoRunnable(this, item));
							}
						}
					}
					else
					{
						// Remote items pass their URI straight to the task.
						RemoteMetadataTask task = new RemoteMetadataTask(processAudioLoadResult);
						trackInfoTask = task;
						task.execute(item.uri);
					}
				}
			}
			else
			{
				// With no item to fetch, an error runnable is posted instead.
				if (handler != null)
				{
			        handler.post(new Audio488908TrackInfoErrorRunnable(this));
				}
			}
			break;
		}
	}
	
	/**
	 * The screen's result code is ignored; write access is checked again directly, since returning
	 * from settings reports no reliable result.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		switch (requestCode)
		{
		case REQUEST_CODE_WRITE_SETTINGS:
	        // With access granted and a request still pending, the flow moves on to the storage
	        // permission step.
	        if (canWriteSettings())
			{
		    	// we got WRITE_SETTINGS permission
				if (permissionRequestCode != -1 && permissionResultArg != -1)
				{
					requestRingtonePermission(permissionRequestCode, permissionResultArg);
				}
			}
			else
			{
				// user did not grant write permission
				permissionRequestCode = -1;
				permissionResultArg = -1;
			}
			break;
		}
		// Every request code is still passed to the base class after this handling.
		super.onActivityResult(requestCode, resultCode, intent);
	}

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE, as on a device without
     * telephony, gives false.
     */
    private boolean hasCellularPhone() {
        TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

	/**
	 * Checks, in order, mounted external storage, a playlist, a valid row, a non-live item and,
	 * for ringtones, a phone; each failure shows a toast and stops. On success SetRingtoneService
	 * receives the item, folder and type.
	 */
	private void setRingtone(int position, int type)
	{
		// are we mounted?
		if (!isStorageMounted())
		{
			Toast
				.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG)
				.show();
			return;
		}

		// get selection
		if (playlist != null)
		{
			AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					return;
				}
				// Notification and alarm sounds are allowed without telephony; only the ringtone
				// type needs a phone.
				if (!hasCellularPhone() && type == RingtoneManager.TYPE_RINGTONE)
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				// The folder is sent with the item so the service can find asset tracks inside it.
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.car.insurance.music.queen.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.car.insurance.music.queen.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.car.insurance.music.queen.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			}
			else
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
	        String action = intent.getAction();
			if ("com.car.insurance.music.queen.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.car.insurance.music.queen.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
		
	}
	
	/**
	 * Maps the three RingtoneManager types to display names for error toasts.
	 */
	private String getRingtoneTypeName(int type)
	{
		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		// Every caller passes one of the three constants, which are the only accepted values.
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}
	
	/**
	 * True only when the external storage state equals MEDIA_MOUNTED, so read-only storage counts
	 * as unavailable.
	 */
	private static boolean isStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	/**
	 * Builds a "listening to" line: the title with any non-empty album, artist and year in
	 * brackets, then the URI if shareable; without a title it uses the URI alone. The result
	 * always goes through the listening_to format string.
	 */
	private String formatListeningText(AudioItem item)
	{
		String result = "";
		if (item != null)
		{
			if (item.title != null && item.title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				// "listening to Title (album, artist, year)"
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				result = item.title;
				// For example title "T", album "A", no artist, year "Y" gives "T (A, Y)"; artist
				// "B" alone gives "T (B)"; with none of the three no brackets are added.
				if (hasAlbum || hasArtist || hasYear)
				{
					result += " (";
					if (hasAlbum)
					{
						result += album;
						if (hasArtist)
						{
							result += ", " + artist;
						}
						if (hasYear)
						{
							result += ", " + year;
						}
					}
					else if (hasArtist)
					{
						result += artist;
						if (hasYear)
						{
							result += ", " + year;
						}
					}
					else if (hasYear)
					{
						result += year;
					}
					result += ")";
				}
				// A shareable item's URI follows after a space, for example "T (B) " followed by
				// the URI.
				if (item.isShareable())
				{
					if (result.length() > 0)
					{
						result += " ";
					}
					result += item.uri;
				}
			}
			else if (item.uri != null && item.uri.length() > 0)
			{
				// Without a title the URI is used as is, whether or not the item is shareable.
				result = item.uri;
			}
		}
		// A null item or one with neither title nor URI passes an empty string to the format.
		return getString(R.string.listening_to, result);
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		public AudioCacheServiceReceiver()
		{
		}
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
	
	/**
	 * Mirrors service broadcasts on the controls while the service plays this playlist; broadcasts
	 * about other playlists are ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		public AudioServiceReceiver()
		{
		}
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Every action is dropped unless isPlayingThisPlaylist holds, so another screen's
			// playback never changes this display.
			String action = intent.getAction();
			// ignore if we are not playing
			if (!isPlayingThisPlaylist())
			{
				return;
			}
			if ("com.car.insurance.music.queen.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.car.insurance.music.queen.extra.STATE");
				intent.getIntExtra("com.car.insurance.music.queen.extra.PLAYER_TYPE", 0);
				// The state string must name a PlayerState constant; valueOf fails otherwise.
				AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);
				switch (playerState)
				{
				case Preparing:
					if (audioService != null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					setPlayButtonsVisible(true);
					startProgressBlink();
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				// seekBar is looked up again because onStop nulls it; the title is cleared unless
				// it already shows the no_track string.
				case Stopped:
					if (seekBar == null)
					{
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					setPlayButtonsVisible(false);
					startProgressBlink();
					// For example a title "Song A" is blanked on stop, while "no track" stays.
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle("");
					}
					break;
				case Playing:
					updatePlayerState();
					setPlayButtonsVisible(true);
					startProgressBlink();
					break;
				case Paused:
					setPlayButtonsVisible(false);
					if (progressBlinker != null)
					{
						progressBlinker.stop();
					}
					break;
				default:
					break;
				}
				// After any state change the rows are redrawn so each row's play state matches the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}
			else if ("com.car.insurance.music.queen.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position updates are applied only while a seek bar is cached, which is after
				// updatePlayerState found one.
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.car.insurance.music.queen.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.car.insurance.music.queen.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlaying = intent.getStringExtra("com.car.insurance.music.queen.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no_track string; a real text is blanked while the
				// service is stopped and the title is not already no_track.
				if (nowPlaying == null || nowPlaying.length() == 0)
				{
					nowPlaying = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped &&
					(statusText != null && !statusText.equals(getString(R.string.no_track))))
				{
					nowPlaying = "";
				}
				setTrackTitle(nowPlaying);
			}
			else if ("com.car.insurance.music.queen.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.car.insurance.music.queen.broadcast.ERROR".equals(action))
			{
				// An error message replaces the track title; a null message leaves the title
				// alone.
				String errorMessage = intent.getStringExtra("com.car.insurance.music.queen.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}
	
	/**
	 * Receives the playlist manager's results and installs loaded or expanded playlists on the
	 * screen and, when it plays this playlist, in the service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		public PlaylistManagerReceiver()
		{
		}
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The service is treated as playing this playlist when its playlist is null or
			// isSameAs ours; this is decided before ours is replaced.
			String action = intent.getAction();
			if ("com.car.insurance.music.queen.Audio488908.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
                boolean serviceIsPlayingThisPlaylist =
                    (audioService != null &&
                    		(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                // Display modes are read before the playlist is replaced, since the getters can
                // fall back to the current playlist.
                Playlist.RepeatMode displayRepeatMode = getRepeatMode();
                Playlist.ShuffleMode displayShuffleMode = getShuffleMode();

				Playlist currentPlaylist = Audio488908_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null)
				{
					playlist = currentPlaylist;
					playlist.repeatMode = displayRepeatMode;
					playlist.shuffleMode = displayShuffleMode;
                    syncPlaylist(playlist);
					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

                    // A freshly loaded playlist is written back at once through the manager.
                    savePlaylistFile();

					// The service gets the new playlist only if it was on this playlist before the
					// load.
					if (serviceIsPlayingThisPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
					updatePlayerState();

					if (audioService != null && isPlayingThisPlaylist() &&
						audioService.getState() == AudioService.PlayerState.Paused)
					{
						if (progressBlinker != null)
						{
							progressBlinker.stop();
						}
					}
				}
			}
			else if ("com.car.insurance.music.queen.Audio488908.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
                // A failed load falls back to expanding the playlist from resources.
                expandPlaylist();
			}
			else if ("com.car.insurance.music.queen.Audio488908.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
                // Same steps as after a load, except that no save is requested, because the
                // expansion was started with SAVE_AFTER_EXPANDING, and no player refresh is made.
                boolean serviceIsPlayingThisPlaylist =
                    (audioService != null &&
                    		(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode displayRepeatMode = getRepeatMode();
                Playlist.ShuffleMode displayShuffleMode = getShuffleMode();

                Playlist currentPlaylist = Audio488908_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null)
				{
					playlist = currentPlaylist;
					playlist.repeatMode = displayRepeatMode;
					playlist.shuffleMode = displayShuffleMode;
                    syncPlaylist(playlist);
					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
						
					if (serviceIsPlayingThisPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}
				// The refresh animation stops even when the manager returned no playlist.
				stopRefreshAnimation();
			}
			else if ("com.car.insurance.music.queen.Audio488908.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.car.insurance.music.queen.Audio488908.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.car.insurance.music.queen.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// Of the error statuses only ERROR_EXPANDING changes the screen, by stopping
					// the refresh animation.
					PlaylistStatus ps = PlaylistStatus.valueOf(status);
					switch(ps)
					{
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

	// hands a freshly loaded playlist to the service, keeping the current track
	private void syncPlaylist(Playlist newPlaylist)
	{
		// Without a service playlist the new playlist is handed over directly, without copying
		// state or index.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				// Compares with the playlist field, which both callers have already set to
				// newPlaylist.
				if (!servicePlaylist.isEqualTo(playlist))
				{
					// A service playing a different playlist is left alone and receives nothing.
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}
					// The service index is kept when it points at the service's current item;
					// otherwise the item is looked up in the new playlist by identity, then by
					// URI, and -1 results when neither matches.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					// An index not valid for the new playlist leaves its current index as loaded.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copying the player state keeps the rows' play indicators right after the
				// hand-over.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.errorCount = 0;
		}
	}

	/**
	 * False for a missing cache service or a null or empty path; otherwise checks the file at the
	 * path the cache service resolves.
	 */
	private boolean cachedFileExists(String path)
	{
		return audioCacheService != null && path != null && path.length() > 0
			&& new File(audioCacheService.getFilePath(path)).exists();
	}

	/**
	 * Handles the control buttons; null views are ignored.
	 */
	@Override
	public void onClick(View view) {

		if (view == null)
		{
			return;
		}
		int id = view.getId();
		// Play hands the local playlist to the service and plays its current index, or 0 when
		// there is no playlist.
		if (id == R.id.play)
		{
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
                // Player type 0 matches the value sent when binding in onStart.
                intent.putExtra("com.car.insurance.music.queen.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.car.insurance.music.queen.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventKey();
                getActivityTitleForAnalytics();
            }
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
                Intent intent = new Intent(audioService.getPauseAction(),
                    null, this, audioService.getClass());
                startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
                Intent intent = new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass());
                startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
            // When the service plays this playlist, previous and next go to the service; otherwise
            // only the local cursor moves and the rows redraw without starting playback.
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getPreviousAction(),
                    null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                // With no playlist at all a toast reports it instead.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
		}
		else if (id == R.id.next)
		{
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(),
                    null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
		}
        else if (id == R.id.indicator_shuffle)
		{
            // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                    getString(R.string.audio_shuffle_is_on));
			}
			else
			{
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                    getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, each step with a toast.
            Playlist.RepeatMode mode = getRepeatMode();
			switch (mode)
			{
			case OFF:
                applyRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                    getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
                applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                    getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
                applyRepeatMode(Playlist.RepeatMode.OFF,
                    getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Expands the refresh item's action view as the animation; without a menu item yet, the
	 * request is stored for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}
	
	/**
	 * Clears the stored request even when there is no menu item, so a later menu creation does not
	 * start the animation.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}
	
	/**
	 * Redraws the seek bar, times, title and buttons from the service; with no seek bar in the
	 * layout it does nothing.
	 */
	private void updatePlayerState()
	{
		// The seek bar is looked up on every call because onStop nulls the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null) return;

		// Full controls apply only when the service plays this playlist; any other case shows the
		// idle display.
		if (audioService != null && isPlayingThisPlaylist())
		{
			seekBar.setEnabled(true);
			
			// playing or paused state
			if (audioService.hasTrack())
			{
				seekBar.setMax(audioService.getDuration());
				// The title is taken from the service when the view has not been looked up yet, no
				// status is stored, or it shows the no_track string, so a custom status such as an
				// error message is kept.
				if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
				{
					String title = audioService.getNowPlayingText();
					setTrackTitle(title);
				}
				int pos = audioService.getPosition();
				// -1 from the service means unknown, shown as 0:00 for both position and duration.
				if (pos != -1)
				{
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				pos = audioService.getDuration();
				if (pos != -1)
				{
					setTotalTimeText(TimeFormatter.format(pos));
				}
				else
				{
					setTotalTimeText("0:00");
				}
				// Starts the one-second polling loop; each call while playing posts one more
				// update.
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
			else
			{
				seekBar.setProgress(0);
			}
			// Only user drags seek the service, and only while it still plays this playlist; the
			// time label follows the drag either way.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					// seek to the new position
					if (fromUser && audioService != null)
					{
	                    if (isPlayingThisPlaylist())
	                    {
	                    	audioService.seekTo(progress);
	                    }
	                    setCurrentTimeText(TimeFormatter.format(progress));
					}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar seekBar) {}
				@Override
				public final void onStopTrackingTouch(SeekBar seekBar) {}
			});
			
			setPlayButtonsVisible(audioService.isPlaying());
		}
		else
		{
			// start with a simple seekbar
			seekBar.setEnabled(false);
			// Idle display: disabled seek bar at 0, play button shown, both times 0:00, the
			// no_track title and a blinking time label, then rows redrawn.
			seekBar.setProgress(0);
	        setPlayButtonsVisible(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			startProgressBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	// save and load
	
	private void loadPlaylist(long maxAgeMillis)
	{
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the maximum age is
        // passed on as MAX_AGE_MILLISECS.
        Intent intent = new Intent("com.car.insurance.music.queen.Audio488908.PlaylistManager.action.LOAD", null,
            this, Audio488908_PlaylistManager.class);
        intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
	}
	
	/**
	 * Asks the manager to write the current playlist to PLAYLIST_FILE.
	 */
	private void savePlaylistFile()
	{
        Intent intent = new Intent("com.car.insurance.music.queen.Audio488908.PlaylistManager.action.SAVE", null,
            this, Audio488908_PlaylistManager.class);
        intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        // The playlist is placed in the manager before the service starts, since the SAVE request
        // names only the file.
        Audio488908_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
	}
	
	/**
	 * Exactly one of play and pause is shown: pause only when playing is true and the service
	 * plays this playlist, play otherwise; for example a service playing another playlist leaves
	 * play visible.
	 */
	private void setPlayButtonsVisible(boolean playing)
	{
		// preconditions
		boolean visible = playing && isPlayingThisPlaylist();
		
		// play
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			// GONE rather than INVISIBLE lets the other button take the same place.
			playButton.setVisibility(visible ? View.GONE : View.VISIBLE);
		}
		
		// pause
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (visible)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

    /**
     * SHUFFLE keeps the current drawable and uses the main color; SEQUENTIAL and any other mode
     * use the plain icon in the accent color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
		{
			switch (mode)
			{
			// SEQUENTIAL and the default branch are identical, so only SHUFFLE looks active.
			case SEQUENTIAL:
				shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffle.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffle.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffle.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
    /**
     * ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain icon, both in the main color;
     * OFF and other modes use the accent color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null)
		{
			switch (mode)
			{
			case OFF:
				repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeat.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeat.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				// The second color filter replaces the first, so ALL_TRACKS ends up tinted with
				// toolbarColor.
				repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				repeat.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeat.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Reuses a single Toast so quick successive taps update one message instead of queuing
	 * several; null or empty text shows nothing.
	 */
	private void showToast(String message)
	{
		if (message == null || message.length() == 0)
			return;
		// The toast is created empty once and its text replaced on each call.
		if (toast == null)
		{
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null)
		{
			toast.setText(message);
			toast.show();
		}
	}
	
	/**
	 * Views are looked up once and cached; only trackTitleView and seekBar are reset by onStop or
	 * playTrack.
	 */
	private void setTotalTimeText(String text)
	{
		if (timeTotalView == null)
		{
			timeTotalView = (TextView)findViewById(R.id.time_total);
		}
		if (timeTotalView != null)
		{
			timeTotalView.setText(text);
		}
	}
	
	private void setCurrentTimeText(String text)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(text);
		}
	}
	
	/**
	 * statusText is recorded even when the view is missing, so the text is still saved in the
	 * instance state and compared later.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}
	
	/**
	 * Does nothing until the time label has been looked up by setCurrentTimeText; the label starts
	 * visible when blinking begins.
	 */
	private void startProgressBlink()
	{
		if (progressBlinker != null && timeCurrentView != null)
		{
			progressBlinker.start();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

    // brings the cache states of the playlist items in line with the files and the player
    final class CacheStatusTask extends AsyncTask {

        /**
         * Set by the connection callback before execute; doInBackground reads the activity's
         * playlist and services through it from a background thread.
         */
        Audio488908 activity;

        /**
         * Runs on the main thread and redraws the rows only when a state changed and the task was
         * not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            // doInBackground always returns a Boolean, so this cast holds.
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Walks every row and corrects its cache state: pins are cleared when their file is gone
         * or caching is off, downloaded files are pinned or reset to NONE, and with a player the
         * current row gets PLAYING, STREAMING or PAUSED.
         */
        @Override
        protected final Object doInBackground(Object params[])
        {
            Playlist taskPlaylist = activity.playlist;
            boolean changed = false;
            // Needs both a playlist and a bound cache service; otherwise nothing changes and false
            // is returned.
            if (taskPlaylist != null && activity.audioCacheService != null)
            {
                // Caching disabled is treated like a missing file, so every pin is cleared.
                boolean storageReadable = CacheSettings.isEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    // When the service plays another playlist, isCurrent is computed against an
                    // empty item.
                    boolean playingThis = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            if (activity.audioCacheService.isCached(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A pinned item whose file is missing or unreadable loses its pin;
                                // for example a deleted cached file clears the pin and sets
                                // changed.
                                if (cacheItem.pinned)
                                {
                                    if (!(storageReadable && activity.cachedFileExists(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A downloaded item that is not pinned becomes pinned if its
                                    // file exists, or falls back to NONE.
                                    if (storageReadable && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setPinned(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items download now when auto-download is on, skipping
                                // live streams and items that cannot be downloaded.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThis || !isCurrent))
                                {
                                    // A row still marked PLAYING or STREAMING that is no longer
                                    // the service's current item is reset to STOPPED.
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row's state is copied from the service; a service
                            // neither playing nor paused leaves the row and changed untouched.
                            if (playingThis && isCurrent)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else
                                {
                                    // continue skips setting changed for a stopped or preparing
                                    // service.
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a player only the pin states are reconciled; no row gets a playback
                    // state.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (activity.audioCacheService.isCached(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // An intact pinned file continues without marking a change.
                                if (cacheItem.pinned)
                                {
                                    if (storageReadable && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setPinned(uri, false);
                                }
                                else
                                {
                                    // Rows in states other than DOWNLOADED are left alone here.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (storageReadable && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setPinned(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }
            // Autoboxed to Boolean for onPostExecute; true means at least one row state was
            // changed.
            return changed;
        }
    }
}
