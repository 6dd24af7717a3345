/*
 * Shows a list of audio tracks with play, pause, previous, next, shuffle, repeat and a seek bar,
 * and drives playback through a bound AudioService while a bound AudioCacheService tracks
 * downloads. The playlist comes from one of two places. It is built at once from four resource
 * arrays, or, when those arrays need expanding, it comes from the Audio488927_PlaylistManager
 * service, whose local broadcasts PlaylistManagerReceiver turns into a new playlist that
 * syncServicePlaylist hands to the audio service. onStart binds both services and registers three
 * receivers; onStop unregisters, unbinds and clears them. Shuffle and repeat modes are kept in
 * shared preferences and mirrored into both the activity's playlist and the service's. Track info
 * and ringtone actions run as multi-step flows across dialogs, permission callbacks and activity
 * results, carrying their state in fields.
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
 * Acts as its own click listener for the control buttons and as the item-click and context-menu
 * listener of PlaylistAdapter, which is built with this activity in all three roles. Most state
 * lives in fields because binding, broadcasts, dialogs and permission results each arrive as
 * separate callbacks.
 */
public class Audio488927 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean debug = true;

	/**
	 * -1 means not yet resolved; onCreate fills it once from AppInfo, and the share actions use it
	 * to name the app when a track yields no share text.
	 */
	int appNameIndex = -1;  // from AppInfo

	/**
	 * Static, so one checker is shared by every instance of the activity.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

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
		return getString(R.string.Audio488927_activity_title);
	}
	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}


	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Set only by onToolbarSwatchReady when it gets a real color; the music controls bar is
	 * painted with it.
	 */
	private int toolbarColor;
	/**
	 * Tint for the play, pause, previous and next icons, the title and time labels, and for
	 * shuffle and repeat while they are on; applyColors replaces it before the screen is first
	 * shown.
	 */
	private int primaryColor = 0xdfffffff;
	/**
	 * Tint for shuffle and repeat while they are off; applyColors derives it from primaryColor
	 * through the toolbar theme's swatch.
	 */
	private int secondaryColor = 0xdfffffff;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The list the screen shows. After onServiceConnected or a manager broadcast it can be the
	 * same object as the audio service's list, and then changes to its modes or current index
	 * reach both.
	 */
	private Playlist playlist;

	/**
	 * Last text put in the title by setTrackTitle; kept across configuration changes and compared
	 * with the no_track string to decide whether a title may be overwritten or cleared.
	 */
	private String statusText;
	/**
	 * When true, track 0 is played once both the playlist and the service are present;
	 * refreshPlaylistView and onServiceConnected clear it after acting.
	 */
	private boolean pendingFirstTrack;
	private boolean retainingInstance;
	private int lastRotation = -1;

    private boolean cacheBound;
    private AudioCacheService cacheService;
	private ActiveRequest cacheRequest;

	/**
	 * True when the track resource arrays must be expanded by the playlist manager. It chooses
	 * between loading a saved file and building in place, and it makes onStop save and onRestart
	 * reload.
	 */
	private boolean playlistExpandable;
    /**
     * The refresh menu item, or null when the menu is not built yet or the action was removed;
     * startRefreshAnimation and stopRefreshAnimation act on it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh animation was asked for before refreshMenuItem existed;
     * onCreateOptionsMenu starts the animation once the item is there.
     */
    private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
	 * playlists and survives configuration changes.
	 */
	private boolean needRefreshAction;

	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private TextView currentTimeView, totalTimeView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	
	private ImageButton playButton, pauseButton;

	/**
	 * Ringtone flow state: the context menu group (1 ringtone, 2 notification sound, 3 alarm
	 * sound) and the track index waiting on a permission dialog, the settings screen or a
	 * permission result. -1 in both means nothing is pending, and each way out of the flow resets
	 * them.
	 */
	private int pendingRequestType = -1;
	private int pendingItemIndex = -1;

	/**
	 * Reloaded from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * One Toast reused by showToast, so quick taps on shuffle or repeat replace the message
	 * instead of stacking several toasts.
	 */
	private Toast statusToast = null;

    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	/**
	 * Each tick shows or hides the current-time label according to blinkVisible and then flips the
	 * flag, so successive ticks alternate between visible and invisible. BlinkTimer schedules the
	 * ticks; startBlinking starts it, and a paused state of this playlist stops it.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				// set up for next blink
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 when absent. It is used at
	 * most once. Whichever of refreshPlaylistView and onServiceConnected first has both a playlist
	 * and a service acts on it and resets it to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Polls the service once a second while it plays, moving the seek bar and the time label. It
	 * reposts itself only while isPlaying is true, so a pause or stop ends the chain. After onStop
	 * nulls seekBar it does nothing and does not repost. A position of -1 shows as 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if ((audioService != null) && (seekBar != null)) {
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
	};

	/**
	 * Builds the views, restores saved state, reads the auto-play extra and starts obtaining the
	 * playlist. The services are bound later in onStart, so audioService is usually null here and
	 * any auto-play waits for the connection.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // keep a reference to the broadcast manager to unregister on shutdown
        broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio488927_activity_title);

		// Inflates the music controls in place of the stub; NO_ID keeps whatever id the inflated
		// layout's root declares instead of assigning a new one.
		ViewStub vs = (ViewStub)findViewById(R.id.music_controls);
		if (vs != null) {
			vs.setLayoutResource(R.layout.music_controls);
			vs.setInflatedId(View.NO_ID);
			View v = vs.inflate();
			if (v == null) {
				vs.setVisibility(View.GONE);
			}
		}

		// Play and pause are kept in fields because updatePlayButtons swaps their visibility; the
		// other buttons only need a listener. Each button is optional in the layout, hence the
		// null checks.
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

		// The recycler view is used here and in several methods without a null check, so the
		// layout must provide R.id.recycler.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

        if (appNameIndex == -1) {
            appNameIndex = AppInfo.getAppNameResId(this);
        }

		// Becomes true when a track-info fetch was in progress at save time. Together with
		// showingTrackInfo it makes the playlist load below ask for age 0 instead of one day.
		boolean showingTrack = false;
		// Keys match those written in onSaveInstanceState. Restoring statusText also puts it back
		// in the title view at once.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                showingTrack = true;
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
				setTrackTitle(statusText);
			}
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		final Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingFirstTrack = false;

		// Only one playlist manager request runs at a time. When the manager is idle, an
		// expandable playlist is requested from the saved file and arrives later through
		// PlaylistManagerReceiver. Otherwise the playlist is built here from the resource arrays
		// and shown at once.
		if (!Audio488927_PlaylistManager.isLoadingOrExpanding(this)) {
			// see if we have internal playlist to load
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio488927_track_types, R.array.Audio488927_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// One day is 24 × 60 × 60 × 1000 = 86,400,000 ms; 0 is passed instead when a
				// track-info dialog was showing or being fetched.
				loadPlaylistFile(!showingTrackInfo && !showingTrack ? 24 * 60 * 60 * 1000L : 0L);
			} else {
				final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// The folder is also prefixed to asset paths when track info is read, so it must
				// match where the tracks sit under assets.
				builder.folder = "Audio488927/playlist_2";
				final Playlist.PlaylistBuilder trackBuilder = builder.withResources(this, R.array.Audio488927_track_files, R.array.Audio488927_track_titles, R.array.Audio488927_track_descriptions, R.array.Audio488927_track_types);
				trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.playlistId = this.getClass().getName();
				playlist = trackBuilder.build();
				refreshPlaylistView();
			}
		} else {
			// The manager is already busy, so no new request is sent. On a fresh start the
			// expandable flag is worked out here; after a configuration change it was restored
			// above. If the manager is expanding, the refresh animation resumes so that
			// PLAYLIST_EXPANDED or an expansion error can stop it.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio488927_track_types, R.array.Audio488927_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio488927_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

        // -1 asks applyColors to take its colors from the toolbar theme; onToolbarSwatchReady may
        // apply other colors later.
        applyColors(-1);
	}

	/**
	 * Apply the color for the playback controls.
	 *
	 * @param color	The color for the controls, or -1 if the color of the
	 * 				toolbar theme should be used.
	 */
    private void applyColors(final int color) {
        // With color -1 the primary color comes from the toolbar theme overlay, and if that theme
        // attribute does not resolve (0) primaryColor keeps its current value. -1 is also the int
        // value of opaque white 0xFFFFFFFF, so that color takes the theme path too.
        int textColor = color;
        if (textColor == -1) {
            final int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeOverlay(this, toolbarTheme));
            }
        } else {
            primaryColor = textColor;
        }

        // Secondary defaults to the primary color and is replaced by the theme's swatch color for
        // it when a toolbar theme exists.
        secondaryColor = primaryColor;
        final int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSwatchColor(ThemeUtils.getThemeOverlay(this, toolbarTheme), primaryColor);
        }

        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }

        ImageView prevIcon = (ImageView)findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView)findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        // updateShuffleButton and updateRepeatButton overwrite these tints, choosing primary or
        // secondary by the current mode.
        ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
	}

	/**
	 * Handle notification that the toolbar swatch is ready so the music
	 * controls can take its colors.
	 *
	 * @param color			The background color for the music controls, or -1
	 *						to keep the current background.
	 * @param textColor		The color to use for the controls.
	 */
	@Override
	protected void onToolbarSwatchReady(final int color, final int textColor) {
		// A color of -1 leaves the controls bar background as it is, but textColor is always
		// reapplied, and -1 there again means theme colors.
		if (color != -1) {
			toolbarColor = color;
			LinearLayout musicControlsToolbar = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControlsToolbar != null) {
				musicControlsToolbar.setBackgroundColor(toolbarColor);
			}
		}

		applyColors(textColor);
	}

    /**
     * Get the event name to log for analytics
     *
     * @return  The event name for analytics logging
     */
    private static String getEventName() {
        // Yields "audio_event", built from the activity type.
        return "Audio".toLowerCase() + "_event";
    }

	@Override
	public void onStart() {
		super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

		// The service is bound only when it is neither bound nor binding. serviceBinding stops a
		// second bindService while the first connection is pending. BIND_AUTO_CREATE creates the
		// service if needed.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.car.insurance.music.queen.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.car.insurance.music.queen.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// When it connects, cacheConnection loads the cache data and starts a CacheUpdateTask.
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only when its field is null, and onStop unregisters and
		// nulls it, so each start and stop pair registers every receiver exactly once.
		// LocalBroadcastManager keeps these broadcasts inside the app process.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.car.insurance.music.queen.broadcast.STATE_CHANGED");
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
			IntentFilter filter = new IntentFilter("com.car.insurance.music.queen.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.car.insurance.music.queen.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.car.insurance.music.queen.Audio488927.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.car.insurance.music.queen.Audio488927.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.car.insurance.music.queen.Audio488927.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.car.insurance.music.queen.Audio488927.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.car.insurance.music.queen.Audio488927.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
		}

		// Before the service connects this shows the idle state, with a disabled seek bar and the
		// no_track title; onServiceConnected calls it again.
		updatePlaybackUi();
	}

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return from the stopped state, an expandable playlist is refreshed from the manager's
        // last recorded status. EXPANDED triggers another expansion, SAVED a reload of the file
        // with a one-day limit, and any other status nothing.
        if (playlistExpandable) {
            AdHelper.refresh();
            final PlaylistStatus status = Audio488927_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(24 * 60 * 60 * 1000L);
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
		// Saves the scroll position and player state while the views still exist.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onStop() {
		super.onStop();

		// Skipped while the manager is saving or expanding; an expansion started by expandPlaylist
		// already saves when it finishes.
		if (playlistExpandable && !Audio488927_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

        // The cache task reads activity fields from a background thread, so it is cancelled before
        // the services are released.
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

		// serviceBinding is reset along with serviceBound so the next onStart binds again;
		// audioService itself stays set until onDestroy.
		if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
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

		// Nulling these makes later calls look the views up again; progressUpdater then sees a
		// null seekBar and stops reposting.
		trackTitleView = null;
		seekBar = null;

        stopRefreshAnimation();
	}

	@Override
	public void onDestroy() {
		// A running metadata task would otherwise call back into this activity after it is
		// destroyed.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}

        trackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Saved only while a fetch is in progress; on restore, its presence marks that the
		// track-info fetch was interrupted.
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastFailedUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// key is left out and restore falls back to 0.
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
    }

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Asks the playlist manager to build the full playlist from the four resource arrays. The
	 * builder's empty playlist carries folder, modes and id to the manager through
	 * setLoadedPlaylist before the service starts. SAVE_AFTER_EXPANDING makes the manager write
	 * the result to the same JSON file that loadPlaylistFile reads. The reply comes as
	 * PLAYLIST_EXPANDED or an ERROR broadcast, and both stop the refresh animation started here.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.car.insurance.music.queen.Audio488927.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio488927_PlaylistManager.class);
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Audio488927/playlist_2";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.playlistId = this.getClass().getName();
		Audio488927_PlaylistManager.setLoadedPlaylist(builder.build());
		intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.FILES_RES_ID", R.array.Audio488927_track_files);
		intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio488927_track_titles);
		intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio488927_track_descriptions);
		intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio488927_track_types);
		intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.FILENAME", "Audio488927_playlist.json");
		intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	private void refreshPlaylistView() {

        // Returns without touching the playlist or auto-play when there is no recycler view.
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once and later only given the new playlist, so the rows are
        // rebound without replacing the adapter.
        if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio488927));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Auto-play needs both the playlist and the service; if the service is not bound yet,
        // onServiceConnected runs the same check later. A track starts only when the service is
        // stopped, or paused on a different playlist, so playback already running or paused in
        // this list is left alone. The request is cleared either way, so it runs at most once.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean playSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playSame)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingFirstTrack = false;
            } else if (pendingFirstTrack) {
                boolean playSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playSame)) {
                    playTrackAt(0);
                }
                pendingFirstTrack = false;
            }
        }
    }

	/**
	 * Handle notification that the user clicked on a track.
	 *
	 * @param position  The track position that was clicked
	 */
	@Override
	public final void onItemClick(final int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) { return; }

		playTrackAt(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Sets the current index of the activity's playlist. Only if the adapter has an item there and
	 * the service exists does it hand this playlist to the service, reset its error count and
	 * auto-play, and start it with TRACK_INDEX. Nulling trackTitleView makes updatePlaybackUi
	 * treat the title as unset and rewrite it with the service's now-playing text. If the service
	 * is not bound yet, the same intent binds it and the connection callback refreshes the UI.
	 */
	private void playTrackAt(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.car.insurance.music.queen.extra.TRACK_INDEX", position);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
        }
	}

    /**
     * Shuffle and repeat modes live in this named preferences file, while the list position uses
     * getPreferences, which is private to this activity class.
     */
    private SharedPreferences getPrefs() {
		return getSharedPreferences("com.car.insurance.music.queen.AudioActivity", Context.MODE_PRIVATE);
    }

	/**
	 * Sets the mode on the service, the activity's playlist and the button, then persists it with
	 * commit, which writes synchronously. A toast appears only for a non-empty message; menu
	 * choices pass null and stay silent.
	 */
	private void applyRepeatMode(final Playlist.RepeatMode repeatMode, final String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatButton(repeatMode);

		SharedPreferences pref = getPrefs();
		if (pref != null) {
			SharedPreferences.Editor prefEditor = pref.edit();
			if (prefEditor != null) {
				prefEditor.putString("REPEAT_MODE", repeatMode.name());
				prefEditor.commit();
			}
		}

		if ((toastMsg != null) && (toastMsg.length() > 0)) {
			showToast(toastMsg);
		}
    }

	/**
	 * The activity's playlist is reshuffled when shuffle is turned on. The service's list is
	 * reshuffled only if its order differs from the activity's, so when both fields point to one
	 * playlist it is not shuffled twice.
	 */
	private void applyShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
        }
		Playlist aplaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (aplaylist != null) {
			aplaylist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !aplaylist.hasSameOrder(playlist)) {
					aplaylist.shuffle();
				}
			}
		}

        updateShuffleButton(shuffleMode);

		SharedPreferences pref = getPrefs();
		if (pref != null) {
			SharedPreferences.Editor prefEditor = pref.edit();
			if (prefEditor != null) {
				prefEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				prefEditor.commit();
			}
		}

		if ((toastMsg != null) && (toastMsg.length() > 0)) {
			showToast(toastMsg);
		}
    }

	/**
	 * The stored value wins. Because the preference read defaults to OFF, the playlist and service
	 * fallbacks are used only when getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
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

	private Playlist.ShuffleMode getShuffleMode() {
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
	 * valueOf throws IllegalArgumentException if the stored string is not the name of a RepeatMode
	 * constant.
	 */
	private Playlist.RepeatMode getStoredRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences pref = getPrefs();
		if (pref != null) {
			repeatMode = Playlist.RepeatMode.valueOf(pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return repeatMode;
	}

	/**
	 * Works like getStoredRepeatMode, but reads the PLAYLIST_MODE key and defaults to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getStoredShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences pref = getPrefs();
		if (pref != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(pref.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return shuffleMode;
	}

    /**
     * Defaults to the top row (index 0) when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        if (pref != null) {
            int index = pref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (NO_POSITION), for
     * example with an empty list. When there is a playlist, its player state name and current
     * track index are saved too.
     */
    private void saveListPosition() {
		int index = 0;
        if (layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) index = 0;

			SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
			if (pref != null) {
				SharedPreferences.Editor prefEditor = pref.edit();
				if (prefEditor != null) {
					prefEditor.putInt("listIndex", index);
					if (playlist != null) {
						prefEditor.putString("playerState", playlist.playerState.name());
						prefEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefEditor.commit();
				}
			}
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
		MenuItem menuItem = null;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is on, the share item is forced into the toolbar with the share icon;
        // otherwise it is removed from the menu.
        if (shareMenuEnabled) {
            menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefreshAction is set. Keeping a reference to it
        // lets a deferred animation (startProgressWhenReady) start now that the item exists.
        if (needRefreshAction) {
            menuItem = menu.findItem(R.id.refresh);
            refreshMenuItem = menuItem;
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
    public boolean onPrepareOptionsMenu(final Menu menu) {

		// Runs each time the menu opens and checks the sub-menu entry that matches the current
		// mode; any shuffle mode other than SEQUENTIAL checks the "on" entry.
		MenuItem shuffleSubItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleSubItem != null) {
			SubMenu shuffleSubMenu = shuffleSubItem.getSubMenu();
			if (shuffleSubMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				MenuItem item = shuffleSubMenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		MenuItem repeatSubItem = menu.findItem(R.id.repeat_mode);
		if (repeatSubItem != null) {
			SubMenu repeatSubMenu = repeatSubItem.getSubMenu();
			if (repeatSubMenu != null) {
				int id;
				// The default label falls through to OFF, so an unexpected repeat mode shows as
				// off.
				switch (getRepeatMode()) {
					default:
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}
				MenuItem item = repeatSubMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

		boolean completed = false;

        // Handled cases set completed; anything left false goes on to the superclass. The two
        // shuffle cases never set it, so after changing the mode they also call the superclass and
        // return its result.
        switch (item.getItemId()) {
            case R.id.refresh:
                {
                    // The scroll position is saved first because the expanded list replaces the
                    // adapter's playlist, and refreshPlaylistView restores the position.
                    saveListPosition();
                    expandPlaylist();

                    getEventName();
                    getActivityTitleForAnalytics();

                    completed = true;
                }
                break;

			case R.id.goto_current_track:
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					completed = true;
				}
				break;

			case R.id.repeat_mode_off:
				// Repeat choices are handled only when a playlist exists; without one the item
				// falls through to the superclass.
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					String toastMsg = null;
					applyRepeatMode(repeatMode, toastMsg);
					completed = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					String toastMsg = null;
					applyRepeatMode(repeatMode, toastMsg);
					completed = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					String toastMsg = null;
					applyRepeatMode(repeatMode, toastMsg);
					completed = true;
				}
				break;

			case R.id.shuffle_mode_off:
				{
					Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					String toastMsg = null;
					applyShuffleMode(shuffleMode, toastMsg);
				}
				break;

			case R.id.shuffle_mode_on:
				{
					Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					String toastMsg = null;
					applyShuffleMode(shuffleMode, toastMsg);
				}
				break;

			case R.id.share:
				{
					// When the service has a track, the message is built from it: the listening_to
					// text with the now-playing title, unless that title is the no_track text,
					// plus the item's URI when it is shareable. For example, title "Song" on a
					// shareable item gives listening_to("Song") + " " + uri. Without a service
					// track the playlist's current item is described, and an empty result falls
					// back to the app name.
					String shareMsg = "";
					String trackTitle = null, trackUrl = null;
					if ((audioService != null) && audioService.hasTrack()) {
						trackTitle = audioService.getNowPlayingText();
						if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
							shareMsg = getString(R.string.listening_to, trackTitle);
						}
						AudioItem currentItem = audioService.getCurrentItem();
						if ((currentItem != null) && currentItem.isShareable()) {
							trackUrl = currentItem.uri;
							String separator = "";
							if (shareMsg.length() > 0) {
								separator = " ";
							}
							shareMsg = shareMsg + separator + trackUrl;
						}
					} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
						shareMsg = describeTrack(playlist.getCurrentItem());
					}
					if (shareMsg.length() == 0) {
						shareMsg = getString(R.string.listening_to, AppInfo.getAppName(this, appNameIndex));
					}
					Intent sendIntent = new Intent();
					sendIntent.setAction(Intent.ACTION_SEND);
					sendIntent.setType("text/plain");
					sendIntent.putExtra(Intent.EXTRA_TEXT, shareMsg);
					startActivity(sendIntent);

                    completed = true;
				}
				break;

			// Sends the stop action to the service; the item counts as handled even when no
			// service is bound.
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				completed = true;
				break;
        }

        if (!completed) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * True only when the bound service plays a list that isSameAs the activity's. Receivers,
     * seeking, the pause button and prev/next use it to decide whether the service state concerns
     * this screen.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    // context menu groups: 1 ringtone, 2 notification sound, 3 alarm sound, 4 share, 6 track info
    @Override
    public final void populateContextMenu(final ContextMenu contextMenu, final int index) {
        // Set the header to title of selected item.
        if ((playlist != null) && playlist.isValidIndex(index)) {
            // Menu item ids carry the track index and group ids select the action, so
            // onContextItemSelected recovers both from the chosen item. Track info is offered only
            // when the item exists, and the ringtone entry also needs a phone radio.
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
				contextMenu.add(6,
						index, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhoneRadio()) {
                contextMenu.add(1,
                        index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(2,
                        index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(3,
                        index, 0, R.string.audio_context_menu_alarm_sound);
            }
			if (shareEnabled) {
                contextMenu.add(4,
                        index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {

		// An id of -1 carries no track index, so the superclass handles it.
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			// Stores the item and opens the progress dialog; preparing dialog 3 in onPrepareDialog
			// starts the metadata fetch.
			case 6: // track info
				if (playlist != null) {
					AudioItem playlistItem = playlist.getItem(index);
					if (playlistItem != null) {
						trackInfoItem = playlistItem;
						showDialog(3);
					}
				}
				break;

			case 4: // share
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem playlistItem = playlist.getItem(index);
						if (playlistItem != null) {
							String shareMsg = describeTrack(playlistItem);
							if (shareMsg.length() == 0) {
								shareMsg = getString(R.string.listening_to, AppInfo.getAppName(this, appNameIndex));
							}
							intent = new Intent();
							intent.setAction(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareMsg);
						} else {
							Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
							toast.show();
						}
					} else {
						Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
						toast.show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;

			// When system settings can already be written, the flow goes straight to the storage
			// permission. Otherwise the settings screen opens first, and onActivityResult with
			// code 50 continues to the storage permission.
			case 1: // ringtone
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(1, index);
					} else {
						requestWriteSettingsPermission(1, index);
					}
				}
				break;

			case 2: // notification sound
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(2, index);
					} else {
						requestWriteSettingsPermission(2, index);
					}
				}
				break;

			case 3: // alarm sound
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(3, index);
					} else {
						requestWriteSettingsPermission(3, index);
					}
				}
				break;

			case 13: // cancel download
				if ((playlist != null) && (cacheService != null)) {
					AudioItem playlistItem = playlist.getItem(index);
					if (playlistItem != null) {
						cacheService.cancelDownload(playlistItem.uri);
					}
				}
				break;

			// Only downloadable, non-live items are downloaded. A bound cache service is called
			// directly; otherwise the same request goes out as a DOWNLOAD intent with AUTOPLAY
			// false.
			case 12: // download
				if (playlist != null) {
					String fromUrl = null;
					AudioItem playlistItem = playlist.getItem(index);
					if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
						fromUrl = playlistItem.uri;
						if (cacheService != null) {
							cacheService.downloadFile(fromUrl);
						} else {
							Intent intent = new Intent("com.car.insurance.music.queen.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.car.insurance.music.queen.extra.FROM_URI", fromUrl);
							intent.putExtra("com.car.insurance.music.queen.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;

			// Downloads the file and plays it once it is ready. The play PendingIntent targets
			// AudioService with the track index, playlist id and manager prefix. It nests a second
			// PendingIntent that loads the saved playlist file, so the service can rebuild the
			// playlist when it fires. Each PendingIntent gets its own code from
			// RequestCodes.next(), so the two do not resolve to the same PendingIntent.
			case 11: // download and play
				if (playlist != null) {
					String fromUrl = null;
					final AudioItem playlistItem = playlist.getItem(index);
					if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
						fromUrl = playlistItem.uri;
						final int requestCode = RequestCodes.next();
						final Playlist aplaylist = playlist;
						final String title = playlistItem.title;
						Intent playIntent = new Intent("com.car.insurance.music.queen.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.car.insurance.music.queen.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.car.insurance.music.queen.extra.PLAYER_TYPE", 0);
						if (aplaylist != null) {
							playIntent.putExtra("com.car.insurance.music.queen.extra.PLAYLIST_ID", aplaylist.id);
						}
						playIntent.putExtra("com.car.insurance.music.queen.extra.PLAYLIST_MANAGER_PREFIX", Audio488927_PlaylistManager.getActionPrefix());
						if ((title != null) && !title.isEmpty()) {
							playIntent.putExtra("com.car.insurance.music.queen.extra.TITLE", title);
						}
						final Intent loadIntent = Audio488927_PlaylistManager.createLoadIntent(this, "Audio488927_playlist.json");
						playIntent.putExtra("com.car.insurance.music.queen.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingIntent != null) {
							if (cacheService != null) {
								cacheService.startDownload(fromUrl, false, true, pendingIntent);
							} else {
								Intent intent = new Intent("com.car.insurance.music.queen.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.car.insurance.music.queen.extra.FROM_URI", fromUrl);
								intent.putExtra("com.car.insurance.music.queen.extra.AUTOPLAY", true);
								intent.putExtra("com.car.insurance.music.queen.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(intent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
							toast.show();
						}
					}
				}
				break;

			case 14: // play
			case 15:
				playTrackAt(index);

				getEventName();
				getActivityTitleForAnalytics();
				break;

			// Pause and stop act only when the selected row is the current track of the list the
			// service is playing.
			case 16: // pause
				if (audioService != null) {
					if ((playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(index)) {
						audioService.errorCount = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			case 17: // stop
				if (audioService != null) {
					if ((playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(index)) {
						audioService.errorCount = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			// For the track the service is on, playback seeks to 0 and its cached progress is
			// cleared. For any other track only the cached progress is cleared, which needs the
			// cache service. Rows are rebound only when something was reset.
			case 18: // resume from beginning
				if ((audioService != null) && (playlist != null)) {
					boolean positionReset = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(index)) {
						audioService.errorCount = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(index), 0);
						}
						positionReset = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(index), 0);
						positionReset = true;
					}
					if (positionReset) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// Like download, this calls the bound cache service directly or falls back to a DELETE
			// intent.
			case 19: // delete from cache
				if (playlist != null) {
					AudioItem playlistItem = playlist.getItem(index);
					if (playlistItem != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(playlistItem.uri);
						} else {
							Intent intent = new Intent("com.car.insurance.music.queen.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.car.insurance.music.queen.extra.FROM_URI", playlistItem.uri);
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
     * Records the pending action, then checks the storage permission. If it is missing, it either
     * explains the need first (OK requests it, cancel or dismissal clears the pending state) or
     * requests it at once. The request code equals the context menu group (1, 2 or 3) so
     * onRequestPermissionsResult can map it back. If the permission is already granted, the
     * ringtone service starts immediately.
     */
    private void requestStoragePermission(final int requestCode, final int index) {
        pendingRequestType = requestCode;
        pendingItemIndex = index;
        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio488927.this, new String[]{permission}, pendingRequestType);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestType = -1;
                                    pendingItemIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override public void onCancel(final DialogInterface dialogInterface) {
                            pendingRequestType = -1;
                            pendingItemIndex = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    startRingtoneService(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startRingtoneService(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startRingtoneService(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestType = -1;
            pendingItemIndex = -1;
        }
    }

    private void showConfirmDialog(final String msg,
                                   final DialogInterface.OnClickListener okListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by which; dismissing the dialog
        // goes to cancelListener instead.
        new AlertDialog.Builder(this)
            .setMessage(msg)
            .setPositiveButton(android.R.string.ok, okListener)
            .setNegativeButton(android.R.string.cancel, okListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Codes 1 to 3 map to the ringtone, notification and alarm types, and the track comes from
        // pendingItemIndex set before the request. A denied or empty result starts nothing, and
        // the pending state is cleared for every code.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startRingtoneService(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startRingtoneService(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startRingtoneService(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    private void requestWriteSettingsPermission(final int requestCode, final int index) {
        pendingRequestType = requestCode;
        pendingItemIndex = index;
        // OK opens the system write-settings screen for this package with request code 50, which
        // onActivityResult handles; cancel or dismissal clears the pending action.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.car.insurance.music.queen"));
                            startActivityForResult(intent, 50);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestType = -1;
                            pendingItemIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override public void onCancel(final DialogInterface dialogInterface) {
                    pendingRequestType = -1;
                    pendingItemIndex = -1;
                }
            });
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23), writing system settings needs no runtime grant, so it
        // counts as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Contents of the track-info dialog, filled by showTrackInfo or by the fallback paths of
     * onPrepareDialog, and saved across configuration changes. trackInfoItem is non-null only
     * while a fetch for it is in progress.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist;
	String trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    int trackInfoScrollY;
	AudioItem trackInfoItem;
    private View trackInfoView;
	boolean showingTrackInfo;
    volatile String lastFailedUrl;

	/**
	 * Takes fetched stream info for an item. It clears the task and the pending item at once, then
	 * posts the dialog work to the main thread through the handler. There the progress dialog is
	 * removed, the fields are filled and dialog 2 is shown. When there is info, the title becomes
	 * the item title, a blank line and the song title, and the stream text lists status,
	 * listeners, peak, max and bitrate on five lines.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
		metadataTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					// StreamInfo.empty() is compared by reference, so only that exact object
					// counts as empty.
					if ((streamInfo == null) || (streamInfo == StreamInfo.empty())) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						String newLine = System.getProperty("line.separator");
						if (streamInfo.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newLine + newLine + streamInfo.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// status 0 shows offline, and any other value shows online.
						int statusText = streamInfo.status != 0 ?
								R.string.metadata_status_online : R.string.metadata_status_offline;
						trackInfoShoutcast =
								  getString(statusText)
								+ newLine
								+ getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners)
								+ newLine
								+ getString(R.string.metadata_peak_listeners, streamInfo.peakListeners)
								+ newLine
								+ getString(R.string.metadata_max_listeners, streamInfo.maxListeners)
								+ newLine
								+ getString(R.string.metadata_bitrate, streamInfo.bitrate);

					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewFailedUrl(item.uri);
				}
			});
		}
	}

	/**
	 * Returns false for a null URL or one equal to lastFailedUrl; onPrepareDialog then skips the
	 * stream query and shows the item without stream info.
	 */
	private boolean isNewFailedUrl(final String url) {
		boolean isGood = true;
		if (url == null || url.equals(lastFailedUrl)) {
			isGood = false;
		}
		return isGood;
	}

    // dialog 2 shows the track info, dialog 3 the progress while the track info is fetched
    @Override
    protected Dialog onCreateDialog(final int id) {
        // removeDialog discards a dialog so that the next showDialog calls this again; the
        // progress dialog relies on this to be rebuilt for each fetch.
        Dialog dialog = null;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // trackInfoView is kept so onPrepareDialog can fill it and onSaveInstanceState can
                // read its scroll offset. Closing with OK or cancel clears showingTrackInfo, which
                // both of those methods test.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialogInterface, final int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(final DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
                break;

			case 3:
				// Cancelling stops the running metadata task, forgets the item and removes the
				// dialog; with no task running, the cancel does nothing more.
				ProgressDialog pdialog = new ProgressDialog(this);
				dialog = pdialog;
				pdialog.setMessage(getString(R.string.getting_track_info));
				pdialog.setIndeterminate(true);
				pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override public void onCancel(final DialogInterface dialogInterface) {
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							trackInfoItem = null;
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

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

		TextView textView;
		View headingView, lineView;

		switch (id) {
			case 2:
				// Each section (artist, album, year, stream text, description) shows with its
				// heading and divider only when its text is non-empty, and is hidden entirely
				// otherwise. The title always shows, with a placeholder when it is empty.
				if (showingTrackInfo && (trackInfoView != null)) {
					textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
							textView.setText(trackInfoTitle);
						} else {
							textView.setText(getString(R.string.track_has_no_title));
						}
					}

					headingView = trackInfoView.findViewById(R.id.artist_heading);
					lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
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
					} else {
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

					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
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
					} else {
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

					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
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
					} else {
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

					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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
					} else {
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

					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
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
							// The saved scroll offset is applied in a post so it runs after the
							// new text is laid out; it is restored only when a description is
							// shown.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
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
				break;

			case 3:
				// The fetch starts when the progress dialog is prepared, so every showDialog(3)
				// runs a new lookup. Live streams are queried by URL unless the URL matches
				// lastFailedUrl; other items read their metadata from an asset file descriptor or
				// from a remote URL. Results come back through listener objects built with this
				// activity and the item.
				final AudioItem item = trackInfoItem;

				if (item != null) {
					if (item.type.isLiveStream()) {
						if (isNewFailedUrl(item.uri)) {
							trackInfoItem = item;
							StreamInfoTask task = new StreamInfoTask(new Audio488927TrackLoadListener(this, item));
							metadataTask = task;
							task.execute(new String[]{item.uri});
						} else {
							showTrackInfo(item, StreamInfo.empty());
						}
					} else {
						trackInfoItem = item;
						final InfoCallback doneListener = new Audio488927TrackInfoCallback(this, item);
						if (item.isAsset()) {
							AssetMetadataTask atask = new AssetMetadataTask(doneListener);
							metadataTask = atask;
							try {
								String assetPath = item.uri;
								// Assets sit under the playlist's folder. For example, folder
								// "Audio488927/playlist_2" and URI "a.mp3" open
								// "Audio488927/playlist_2/a.mp3"; an empty folder uses the URI as
								// it is.
								if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
									assetPath = playlist.folder + "/" + assetPath;
								}
								atask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
							} catch (IOException ie) {
								// openFd throws IOException when the asset cannot be opened, for
								// example if it is missing; the dialog then shows only the item's
								// title and description.
								ie.printStackTrace();
								metadataTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override public void run() {
											removeDialog(3);
											trackInfoTitle = item.title;
											trackInfoAlbum = "";
											trackInfoArtist = "";
											trackInfoYear = "";
											trackInfoShoutcast = "";
											trackInfoDescription = item.description;
											showingTrackInfo = true;
											showDialog(2);
										}
									});
								}
							}

						} else {
							final RemoteMetadataTask task = new RemoteMetadataTask(doneListener);
							metadataTask = task;
							task.execute(new String[]{item.uri});
						}
					}
				} else {
					// There is no item to query, so an empty info dialog replaces the progress
					// dialog.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override public void run() {
								removeDialog(3);
								trackInfoTitle = "";
								trackInfoAlbum = "";
								trackInfoArtist = "";
								trackInfoYear = "";
								trackInfoShoutcast = "";
								trackInfoDescription = "";
								showingTrackInfo = true;
								showDialog(2);
							}
						});
					}
				}
				break;
		}
    }

	MetadataTask metadataTask;

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            // On return from the write-settings screen, if the grant was given and an action is
            // still pending, the flow moves on to the storage permission; otherwise the pending
            // action is dropped.
            case 50: // write settings request
                if (canWriteSettings()) {
					if (pendingRequestType != -1 && pendingItemIndex != -1) {
						requestStoragePermission(pendingRequestType, pendingItemIndex);
					}
                } else {
                    pendingRequestType = -1;
                    pendingItemIndex = -1;
                }
                break;

			default:
		}
        super.onActivityResult(requestCode, resultCode, data);
    }


	private boolean hasPhoneRadio() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a radio; only a reported PHONE_TYPE_NONE
		// means none.
		boolean hasRadio = ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
		return hasRadio;
	}

	private void startRingtoneService(final int index, final int ringtoneType) {
		// Checks run in order: storage mounted, playlist present, valid item, not a live stream,
		// and a radio when setting a ringtone. A toast is shown for the first check that fails.
		// SetRingtoneService gets the item, the playlist folder and the type.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						String msg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
						Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
						toast.show();
					} else {
						// don't try to set a ringtone on devices without a phone radio
						if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
							toast.show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.car.insurance.music.queen.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.car.insurance.music.queen.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.car.insurance.music.queen.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				} else {
					Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
					toast.show();
				}
			} else {
				Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
				toast.show();
			}
		} else {
			String msg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
			Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
			toast.show();
		}
	}

	private String getRingtoneTypeName(final int ringtoneType) {
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				// Callers pass only the three ringtone types; any other value throws.
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Builds a share line from a track: the title, with any of album, artist and year in
	 * parentheses, comma-separated in that order, then the URI if the item is shareable. For
	 * example, title "T", album "A", no artist, year "Y" on a shareable item give "T (A, Y) " +
	 * uri. Without a title only the URI is used. The result is always wrapped in listening_to, so
	 * a null item gives listening_to("").
	 */
	private String describeTrack(final AudioItem item) {
		String shareMsg = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				final boolean hasAlbum = (album != null) && (album.length() > 0);
				final boolean hasArtist = (artist != null) && (artist.length() > 0);
				final boolean hasYear = (year != null) && (year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					title = title + " (";

					if (hasAlbum) {
						title = title + album;

						if (hasArtist) {
							title = title + ", " + artist;
						}
						if (hasYear) {
							title = title + ", " + year;
						}

					} else if (hasArtist) {
						title = title + artist;
						if (hasYear) {
							title = title + ", " + year;
						}

					} else if (hasYear) {
						title = title + year;
					}

					title = title + ")";
				}
				shareMsg = title;
				if (item.isShareable()) {
					String trackUrl = item.uri;
					String separator = "";
					if (shareMsg.length() > 0) {
						separator = " ";
					}
					shareMsg = shareMsg + separator + trackUrl;
				}
			} else {
				String trackUrl = item.uri;
				if ((trackUrl != null) && (trackUrl.length() > 0)) {
					shareMsg = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, shareMsg);
	}

    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
			// Play hands the activity's playlist to the service each time and starts at the
			// playlist's current index, or at 0 without a playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.car.insurance.music.queen.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.car.insurance.music.queen.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service plays this list, the service changes the track. Otherwise only
				// the playlist's current index moves and the rows are rebound, without starting
				// playback.
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);

				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
						toast.show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
						toast.show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE and announces the new state in a toast.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					String toastMsg = getString(R.string.audio_shuffle_is_on);
					applyShuffleMode(shuffleMode, toastMsg);
				} else {
					Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					String toastMsg = getString(R.string.audio_shuffle_is_off);
					applyShuffleMode(shuffleMode, toastMsg);
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						String toastMsg = getString(R.string.repeating_current_song);
						applyRepeatMode(repeatMode, toastMsg);
						break;

					case ONE_TRACK:
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						toastMsg = getString(R.string.repeating_all_songs);
						applyRepeatMode(repeatMode, toastMsg);
						break;

					case ALL_TRACKS:
						repeatMode = Playlist.RepeatMode.OFF;
						toastMsg = getString(R.string.repeat_is_off);
						applyRepeatMode(repeatMode, toastMsg);
						break;

					default:
				}
			}
        }
    }

	private AudioService audioService;
	private boolean serviceBound, serviceBinding;

	/**
	 * The binder exposes the service through serviceRef. After the UI refresh the two playlists
	 * are reconciled. If the service holds a non-empty list that isSameAs ours, the activity and
	 * adapter adopt the service's object, so both share one playlist; otherwise the service is
	 * given ours. Pending auto-play is then handled as in refreshPlaylistView, except that
	 * pendingFirstTrack plays track 0 without checking the service state.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;

			updatePlaybackUi();

			// A paused track of this playlist stops the blinker.
			if ((audioService != null) && isPlayingPlaylist() && (audioService.getState() == AudioService.PlayerState.Paused)) {
				if (blinker != null) {
					blinker.stop();
				}
			}

			if ((playlist != null) && (audioService != null)) {
				Playlist serviceList = audioService.getPlaylist();
				if ((serviceList != null) && (serviceList.size() != 0)) {
					if (playlist.isSameAs(serviceList)) {
						playlist = serviceList;
						audioService.errorCount = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					audioService.setAutoPlay(false);
				}

				if (autoPlayTrack >= 0) {
					boolean playSame = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !playSame)) {
						playTrackAt(autoPlayTrack);
					}
                    autoPlayTrack = -1;
                    pendingFirstTrack = false;
                } else if (pendingFirstTrack) {
					playTrackAt(0);
                    pendingFirstTrack = false;
                }
            }

            // The buttons are refreshed after the playlists are reconciled, since the modes come
            // from the stored preferences, the playlist or the service.
            updateShuffleButton(getShuffleMode());
            updateRepeatButton(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            serviceBound = false;
        }
    };

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder service) {
			// Points the cache service at a shared cache file and merges this activity's own cache
			// data into it. It then starts a CacheUpdateTask to reconcile the playlist with the
			// cache. Each connection starts a new task, and onStop cancels it.
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadAndMergeFile("Audio488927_cache.dat");
			cacheUpdateTask = new CacheUpdateTask();
			cacheUpdateTask.activity = Audio488927.this;
			cacheUpdateTask.execute();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			cacheBound = false;
			cacheRequest = null;
		}
	};

	/**
	 * True only when a cache service is bound, the key is non-empty and a file exists at the
	 * service's path for that key.
	 */
	private boolean hasCachedFile(final String fileKey) {
		return (cacheService != null) && (fileKey != null) && (fileKey.length() > 0)
				&& new File(cacheService.getFilePath(fileKey)).exists();
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Hand a newly loaded playlist to the audio service, keeping the current
	 * track of the service's list where possible.
	 */
	private void syncServicePlaylist(final Playlist newPlaylist) {
		// If the service's list equals the old activity list, the new list is handed over
		// directly. If the service's list is neither equal to the old list nor isSameAs the new
		// one, the service keeps its own list and nothing changes. Otherwise the current index is
		// carried over. When the service's index is -1 or no longer points at the item it plays,
		// that item is looked up in the new list, first as an item and then by URI. For example,
		// an item at index 4 before expansion and at 6 after makes 6 the new current index.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				if (!serviceList.isEqualTo(playlist)) {
					if (!serviceList.isSameAs(newPlaylist)) {
						return;
					}

					// make sure we don't lose reference to currently playing item
					int serviceIndex = serviceList.getCurrentIndex();
					if ((serviceIndex == -1) || !AudioItem.areSame(serviceList.getItem(serviceIndex), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							serviceIndex = newPlaylist.indexOf(item);
							if (serviceIndex == -1) {
								serviceIndex = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							serviceIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(serviceIndex)) {
						newPlaylist.setCurrentIndex(serviceIndex);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.errorCount = 0;
		}
	}

    /**
     * Background pass that brings the cache entries in line with the playlist and the service.
     * Pinned entries are unpinned when file keeping is off or the file is gone. Downloaded entries
     * are pinned when the file is kept and present, and reset to NONE otherwise. With a service,
     * the pass also downloads queued items when auto-download is on, resets PLAYING or STREAMING
     * to STOPPED on items that are not current, and sets the current item's state from the
     * service.
     */
    final class CacheUpdateTask extends AsyncTask {

        /**
         * Set before execute; doInBackground reads this activity's playlist and services from the
         * worker thread.
         */
        Audio488927 activity;

        @Override
        protected final Object doInBackground(final Object... cacheUtilArg) {
            boolean changed = false;

            if ((activity.playlist != null) && (activity.cacheService != null)) {
                final boolean keepFiles = CacheSettings.isEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playlistTheSame = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, the empty item is compared instead, and
                    // every use of itemIsCurrent below also requires playlistTheSame.
                    AudioItem currentItem = playlistTheSame ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();

                    for (int index = 0; (index < size) && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
							String key = item.uri;
							boolean itemIsCurrent = item.matches(currentItem);
							if (activity.cacheService.hasItem(key)) {
								CacheItem cacheItem = activity.cacheService.getItem(key);
								if (cacheItem.pinned) {
									if (!(keepFiles && activity.hasCachedFile(cacheItem.fileName))) {
										// we're not keeping files, or the file can't be found
										activity.cacheService.setPinned(key, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (keepFiles && activity.hasCachedFile(cacheItem.fileName)) {
										// keepFiles is true and there's a file for this item
										activity.cacheService.setPinned(key, true);
									} else {
										// not keeping files, or the file is gone; reset so it can be downloaded again
										activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								// if autoDownload is on and item is queued, download it
								CacheItem.CacheState cacheState = cacheItem.state;
								if (autoDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.downloadFile(item.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING)
										|| (cacheState == CacheItem.CacheState.STREAMING)) {
									// reset to stopped if the item is not the one the audio service plays
									if (!playlistTheSame || !itemIsCurrent) {
										activity.cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The service's actual state overrides the cache state for the current
							// track: STREAMING or PLAYING while it plays, PAUSED while paused, and
							// no change while stopped.
							if (playlistTheSame && itemIsCurrent) {
								// set state of the current item in sync with actual state
								// of the audio service
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(key, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setStatus(key, CacheItem.CacheState.PLAYING);
									}
									changed = true;

								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(key, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
                        }
                    }
                } else {
                    // Without a service only the pinned and downloaded entries are reconciled, and
                    // no play states are touched.
                    int size = activity.playlist.size();
                    for (int index = 0; (index < size) && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.cacheService.hasItem(key)) {
                                CacheItem cacheItem = activity.cacheService.getItem(key);
                                if (cacheItem.pinned) {
                                    if (keepFiles && activity.hasCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setPinned(key, false);
                                    changed = true;
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepFiles && activity.hasCachedFile(cacheItem.fileName)) {
                                        // keepFiles is true and there's a file for this item
                                        activity.cacheService.setPinned(key, true);
                                    } else {
										// not keeping files, or the file is gone
										activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object cacheUtilArg) {
            // doInBackground returns a Boolean; rows are rebound only when the task was not
            // cancelled and made changes.
            boolean changed = (Boolean) cacheUtilArg;
            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private CacheUpdateTask cacheUpdateTask;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

			// Broadcasts are ignored unless the service plays this screen's playlist, so another
			// list's playback does not move these controls.
			if (!isPlayingPlaylist()) {
				// return if message is not for the current playlist
				return;
			}

			if ("com.car.insurance.music.queen.broadcast.STATE_CHANGED".equals(action)) {
				final String s = intent.getStringExtra("com.car.insurance.music.queen.extra.STATE");
				intent.getIntExtra("com.car.insurance.music.queen.extra.PLAYER_TYPE", 0);
				// valueOf needs the STATE extra to name a PlayerState constant.
				final AudioService.PlayerState state = AudioService.PlayerState.valueOf(s);

				// Preparing and Playing show the pause button and blink the time. Paused shows
				// play and stops blinking. Stopped resets the seek bar, shows play, blinks, and
				// clears the title unless it shows no_track. Rows are rebound after every state
				// change.
				switch (state) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						startBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					case Playing:
						{
							updatePlaybackUi();
							updatePlayButtons(true);
							startBlinking();
						}
						break;

					case Paused:
						updatePlayButtons(false);
						if (blinker != null) {
							blinker.stop();
						}
						break;

					case Stopped:
						resetSeekBar();
						updatePlayButtons(false);
						startBlinking();
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					default:
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
                }

            } else if ("com.car.insurance.music.queen.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.car.insurance.music.queen.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }

            } else if ("com.car.insurance.music.queen.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A missing or empty text becomes no_track. While the service is stopped, a real
                // text is blanked if the title shows something other than no_track.
                String text = intent.getStringExtra("com.car.insurance.music.queen.extra.NOW_PLAYING_TEXT");
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlayerState.Stopped)) {
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);

            } else if ("com.car.insurance.music.queen.broadcast.ERROR".equals(action)) {
                // Error messages replace the track title; no separate error view exists.
                String errorMsg = intent.getStringExtra("com.car.insurance.music.queen.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if ("com.car.insurance.music.queen.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.car.insurance.music.queen.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			// shouldSyncService is decided before the playlist field is replaced, by comparing the
			// service's list with the old one. The modes are read first so the user's stored
			// choices override any the loaded list carries. After syncing, the view and buttons
			// are refreshed and the list is saved back to the file. A service whose list is absent
			// or the same as ours also gets the new list.
			if ("com.car.insurance.music.queen.Audio488927.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean shouldSyncService = (audioService != null)
						&& ((audioService.getPlaylist() == null)
								|| audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist aplaylist = Audio488927_PlaylistManager.getLoadedPlaylist();
				if (aplaylist != null) {
					playlist = aplaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleButton(getShuffleMode());
					updateRepeatButton(getRepeatMode());
					savePlaylist();

					if (shouldSyncService) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}

					updatePlaybackUi();

					if (audioService != null) {
						if (isPlayingPlaylist() && (audioService.getState() == AudioService.PlayerState.Paused)) {
							if (blinker != null) {
								blinker.stop();
							}
						}
					}
				}
			} else if ("com.car.insurance.music.queen.Audio488927.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// There is no usable saved file, so the playlist is expanded from the resource
				// arrays.
				expandPlaylist();

			} else if ("com.car.insurance.music.queen.Audio488927.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.car.insurance.music.queen.Audio488927.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Handled like PLAYLIST_LOADED but without saving, since the manager saves after
				// expanding; the refresh animation stops even when no playlist was produced.
				boolean shouldSyncService = (audioService != null)
						&& ((audioService.getPlaylist() == null)
						|| audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist aplaylist = Audio488927_PlaylistManager.getLoadedPlaylist();
				if (aplaylist != null) {
					playlist = aplaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleButton(getShuffleMode());
					updateRepeatButton(getRepeatMode());

					if (shouldSyncService) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}
				stopRefreshAnimation();

			} else if ("com.car.insurance.music.queen.Audio488927.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only an expansion error stops the refresh animation; save and load errors change
				// nothing here. The status extra must name a PlaylistStatus constant.
				final String status = intent.getStringExtra("com.car.insurance.music.queen.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_SAVING:
							break;

						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
					}
				}
			}
        }
    }

    /**
     * The animation is the refresh item's expanded action view. When the menu is not built yet,
     * the request is kept in startProgressWhenReady and carried out in onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the deferred flag, so a menu built later does not start the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up on every call. When the service plays this playlist, seeking is
     * enabled, the range is set to the track duration, position and total time are shown, and the
     * once-a-second progressUpdater starts while playing. Otherwise the controls return to an idle
     * state with the no_track title.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when it is unset or still shows
                    // no_track, so an error message or other text already shown stays.
                    if ((trackTitleView == null)
                            || (statusText == null)
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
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

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                // User drags move the service only while it plays this list; the time label
                // follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override public void onStartTrackingTouch(final SeekBar seekBar) {
                    }
                    @Override public void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                    @Override public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser && (audioService != null)) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayButtons(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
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

    /**
     * Asks the playlist manager to load the saved JSON file, passing ageMillisecs as the maximum
     * age. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads
     * to an expansion.
     */
    private void loadPlaylistFile(final long ageMillisecs) {
        Intent intent = new Intent("com.car.insurance.music.queen.Audio488927.PlaylistManager.action.LOAD", null, this, Audio488927_PlaylistManager.class);
        intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.FILENAME", "Audio488927_playlist.json");
        intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMillisecs);
        startService(intent);
    }

    /**
     * The intent only names the file, so the playlist is handed over through the manager's static
     * setLoadedPlaylist before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.car.insurance.music.queen.Audio488927.PlaylistManager.action.SAVE", null, this, Audio488927_PlaylistManager.class);
        intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.FILENAME", "Audio488927_playlist.json");
        Audio488927_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

	private void updatePlayButtons(final boolean isPlaying) {
		// The pause button shows only while a track of this playlist is playing, and play shows
		// otherwise, so exactly one of the two is visible.
		boolean showPause = isPlaying && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

    private void updateShuffleButton(final Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            // SHUFFLE keeps the current drawable and only takes the primary tint; SEQUENTIAL and
            // any other mode reset the icon with the secondary tint.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatButton(final Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            // OFF uses the secondary tint. ONE_TRACK switches to the repeat-one icon and
            // ALL_TRACKS to the plain repeat icon, both tinted primary.
            switch (repeatMode) {
                default:
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(final String msg) {
        if ((msg != null) && (msg.length() > 0)) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(msg);
                statusToast.show();
            }
        }
    }

    private void setTotalTime(final String timeStr) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeStr);
        }
    }

    private void setCurrentTime(final String timeStr) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeStr);
        }
    }

    /**
     * statusText is updated even when the view is missing, because it is saved and compared
     * elsewhere.
     */
    private void setTrackTitle(final String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Starts only once the current-time view has been found, and makes the label visible at once
     * so blinking begins from a shown state.
     */
    private void startBlinking() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

	@Override
	protected void onUserLeaveHint() {}

}
