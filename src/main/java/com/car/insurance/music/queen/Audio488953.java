/*
 * Shows a playlist of audio tracks, drives a bound playback service and a bound cache service, and
 * offers track info, sharing, ringtone setting and download actions on each row. onCreate either
 * builds the playlist straight from resource arrays or asks the playlist manager service to load
 * or expand it, and the result arrives as a local broadcast that PlaylistManagerReceiver uses to
 * swap in the new playlist and sync it to the player. onStart binds both services and registers
 * three local receivers, and onStop undoes every one of them, so bindings and registrations only
 * live between those two calls. The seek bar, time labels, title and play/pause buttons are
 * redrawn from the service on connect and on each state broadcast, and a runnable reposts itself
 * every second while a track plays. Track info goes through a progress dialog whose
 * onPrepareDialog starts an async metadata task, and the results reach the info dialog through the
 * trackTitle…trackDescription fields.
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
 * Listens for the control buttons, row taps and row context menus of PlaylistAdapter; all three
 * interfaces are served by this same instance.
 */
public class Audio488953 extends AndromoActivity implements View.OnClickListener,
	PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean DEBUG=true;
	/**
	 * Dialog ids for the managed dialog API: showDialog picks the id, onCreateDialog builds the
	 * dialog once, and onPrepareDialog refills it on each showing.
	 */
	static final int DIALOG_SHOW_TRACKINFO=2;
	static final int DIALOG_TRACKINFO_PROGRESS=3;


	@Override protected boolean isParentReachable()
	{ return sharedHelper.isReachable(this, "material"); }
	@Override public String[] getParentClassNamesArray()
	{ return getResources().getStringArray(R.array.activity_000_classes); }
	@Override protected String getActivityTitleForAnalytics()
	{ return getString(R.string.Audio488953_activity_title); }
	@Override protected boolean isToolbarEnabled() { return true; }
	@Override protected boolean getHandleCustomWindowColor() { return false; }
	@Override protected boolean isDetailActivity() { return false; }
	@Override protected String getActivityTypeForAnalytics() { return "Audio"; }

	@Override protected void setContentView()
	{ setContentView(R.layout.audio_main); }

	/**
	 * A primary swatch of -1 means none was found, so the controls bar keeps its background; the
	 * complement color is applied in every case, and when it is -1 applyToolbarColors reads the
	 * color from the theme instead.
	 */
	@Override protected void onToolbarSwatchReady(int primarySwatchColor, int complementColor) {
		if (primarySwatchColor != -1) {
			swatchColor=primarySwatchColor;
			LinearLayout controls=(LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(swatchColor);
		}
		applyToolbarColors(complementColor);
	}

	/**
	 * Static, so one ParentChecker is shared by every instance of this activity.
	 */
	private static AndromoActivity.ParentChecker sharedHelper=new AndromoActivity.ParentChecker();
	/**
	 * Lowercases the literal, so the result is always "audio_event".
	 */
	private static String getEventName()
	{ return "Audio".toLowerCase()+"_event"; }
	/**
	 * -1 marks it unset; onCreate fills it once from AppInfo and the share paths pass it to
	 * AppInfo.getAppName for the fallback share text.
	 */
	int themeIndex=-1;

	private int swatchColor;
	/**
	 * Request code of a ringtone action waiting on a permission: 1 ringtone, 2 notification sound,
	 * 3 alarm sound, -1 nothing pending.
	 */
	private int pendingPermissionRequest=-1;
	/**
	 * Despite the name this holds the playlist position of the track to use, not a RingtoneManager
	 * type; it is set and cleared together with pendingPermissionRequest.
	 */
	private int pendingRingtoneType=-1;
	private PlayerType playerType=PlayerType.STREAM;
	/**
	 * These track info fields are filled by showDialog(AudioItem, StreamInfo), written into the
	 * dialog by onPrepareDialog, and carried across recreation through the saved bundle.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	private Toast toast=null;
	/**
	 * ARGB tints for the controls; applyToolbarColors overwrites both, and shuffle and repeat
	 * switch between them to show whether a mode is on.
	 */
	private int activeColor=0xDFFFFFFF;
	private int inactiveColor=0xDFFFFFFF;
	/**
	 * serviceBinding is set as soon as bindService is called and serviceBound only when the
	 * connection arrives, so onStart does not bind twice while a bind is still in flight.
	 */
	private boolean serviceBound=false;
	private boolean serviceBinding=false;
	/**
	 * Feature switches for the row context menu; populateContextMenu checks them when adding items
	 * and onContextItemSelected checks them again before acting.
	 */
	private boolean ringtoneEnabled=false;
	private boolean notificationEnabled=false;
	private boolean alarmEnabled=false;
	private boolean shareEnabled=true;
	/**
	 * Last text passed to setTrackTitle; it is saved in the bundle and compared against the
	 * no_track string to decide whether a newer title may replace it.
	 */
	private String statusText;
	private boolean shareMenuEnabled=true;
	int trackInfoScrollY;
	/**
	 * When true, the next refreshPlaylistView or service connection starts track 0 once and clears
	 * it; onCreate always starts it as false.
	 */
	private boolean autoPlayPending;

	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * Flipped on every blink tick so successive ticks alternate visible and invisible.
	 */
	private boolean timeVisible=false;
	/**
	 * Created while the activity is constructed, so it posts to the main thread looper;
	 * showDialog(AudioItem, StreamInfo) relies on this to touch dialogs and views.
	 */
	private final Handler handler=new Handler();
	// Toggles the current time display while playback is paused.
	private BlinkTimer blinker=new BlinkTimer(new Runnable() {
		// The visibility set comes from the flag before it is flipped, so ticks show, hide, show
		// and so on; nothing happens until setCurrentTime has looked up timeCurrentView.
		@Override public final void run() {
			if (timeCurrentView != null) {
				if (timeVisible)
					timeCurrentView.setVisibility(View.VISIBLE);
				else
					timeCurrentView.setVisibility(View.INVISIBLE);
				timeVisible=!timeVisible;
			}
		}
	});
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none, and it is
	 * reset to -1 as soon as one play attempt has been made.
	 */
	private int autoPlayTrackIndex=-1;
	private int lastRotation=-1;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Started on each cache service connection and cancelled in onStop, so at most one
	 * reconciliation pass runs while the activity is started.
	 */
	private CacheUpdateTask cacheUpdateTask;
	/**
	 * Non-null only while the options menu holds a refresh item, which is only when needRefresh
	 * was true at menu creation.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a startRefresh call made before the menu existed; onCreateOptionsMenu replays it
	 * once the refresh item is available.
	 */
	private boolean startProgressPending;
	private boolean needRefresh;
	private boolean playlistExpandable;
	/**
	 * Set true when the activity is retaining state across a configuration change and cleared
	 * again on every pause.
	 */
	private boolean retainingConfiguration;
	/**
	 * Item whose info is being fetched; onPrepareDialog reads it to start the fetch, and it is
	 * parcelled so a fetch interrupted by recreation can start again.
	 */
	AudioItem gettingTrackInfo;
	MetadataTask trackInfoTask;
	/**
	 * Url compared by hasNewMetadata; it is restored from and saved under the "LastBad7Html" key,
	 * and volatile makes writes from any thread visible to readers on others.
	 */
	volatile String lastBadHtml;
	boolean showingTrackInfo;
	View trackInfoView;

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be set before onStart, which registers every receiver through it.
		localBroadcastManager=LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio488953_activity_title);
		// Swaps in the controls layout; an inflated id of -1 is View.NO_ID, so the inflated root
		// keeps whatever id its own layout gives it.
		ViewStub stub=(ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			View inflatedControls=stub.inflate();
			if (inflatedControls == null)
				stub.setVisibility(View.GONE);
		}
		// The buttons may already be cached from an earlier lookup; this activity's onClick
		// handles all six controls by view id.
		if (playButton == null)
			playButton=(ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton=(ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton=(ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton=(ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffle=(ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
			shuffle.setOnClickListener(this);
		ImageButton repeat=(ImageButton)findViewById(R.id.indicator_repeat);
		if (repeat != null)
			repeat.setOnClickListener(this);
		// The layout must contain this list, because later methods call playlistView.getAdapter()
		// without a null check.
		playlistView=(RecyclerView)findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager=new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);
		if (themeIndex == -1)
			themeIndex=AppInfo.getAppNameResId(this);
		// True when the info dialog was showing or an info fetch was interrupted, which decides
		// how old a saved playlist may be when it is reloaded.
		boolean trackInfoPending;
		if (savedInstanceState != null) {
			trackInfoPending=savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo=trackInfoPending;
			// Each key read here must match the key written in onSaveInstanceState, including the
			// odd "LastBad7Html" spelling.
			lastBadHtml=savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo=(AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfo != null)
				trackInfoPending=true;
			trackTitle=savedInstanceState.getString("TrackInfoTitle");
			trackAlbum=savedInstanceState.getString("TrackInfoAlbum");
			trackArtist=savedInstanceState.getString("TrackInfoArtist");
			trackYear=savedInstanceState.getString("TrackInfoYear");
			trackShoutcast=savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription=savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY=savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText=savedInstanceState.getString("StatusText");
			// Restores the title view text from the saved status before the service connects and
			// replaces it.
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressPending=savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh=savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable=savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else
			trackInfoPending=false;

		Intent intent=getIntent();
		// Extras are read only on a fresh launch, so a rotation does not replay the autoplay
		// request.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrackIndex=intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending=false;

		// If the manager service is already loading or expanding, for example across a rotation,
		// no second request is sent; its broadcast will deliver the playlist.
		boolean managerStarted=Audio488953_PlaylistManager.isLoadingOrExpanding(this);
		if (!managerStarted) {
			playlistExpandable=Playlist.isExpandable(this, R.array.Audio488953_track_types, R.array.Audio488953_track_files);
			if (playlistExpandable) {
				// An expandable playlist shows the refresh menu item so the user can expand it
				// again later.
				needRefresh=true;
				// A track info dialog being restored forces a fresh load.
				long maxAgeMilliseconds=!showingTrackInfo && !trackInfoPending ? 86400000L : 0L;
				loadPlaylist(maxAgeMilliseconds);
			} else {
				// Build the playlist from the bundled resources.
				Playlist.PlaylistBuilder builder=new Playlist.PlaylistBuilder(this);
				// Folder under the assets where bundled tracks live; onPrepareDialog and the
				// ringtone service both resolve asset uris against it.
				builder.folder="Audio488953/playlist_17";
				Playlist.PlaylistBuilder tracksBuilder=builder.withResources(this, R.array.Audio488953_track_files, R.array.Audio488953_track_titles,
					R.array.Audio488953_track_descriptions, R.array.Audio488953_track_types);
				tracksBuilder.loadMode=Playlist.LoadMode.AUTOMATIC;
				// Shuffle and repeat come from the saved preferences, so a rebuilt playlist keeps
				// the user's last choice.
				tracksBuilder.shuffleMode=getShuffleMode();
				tracksBuilder.repeatMode=getRepeatMode();
				// Uses the class name as id, the same id that expandPlaylist gives the playlist it
				// hands to the manager.
				tracksBuilder.playlistId=getClass().getName();
				playlist=tracksBuilder.build();
				refreshPlaylistView();
			}
		} else {
			// On a restore the flags were already read from the bundle, so they are only
			// recomputed on a fresh launch.
			if (savedInstanceState == null)
				needRefresh=playlistExpandable=Playlist.isExpandable(this,
					R.array.Audio488953_track_types, R.array.Audio488953_track_files);

			// Brings the refresh spinner back if an expand was still running when the activity was
			// recreated.
			if (Audio488953_PlaylistManager.isExpanding(this))
				startRefresh();
		}

		// Makes the hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// The display may be absent, in which case lastRotation stays -1.
		Display display=((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation=display.getRotation();

		// -1 asks applyToolbarColors to take the active color from the toolbar theme.
		applyToolbarColors(-1);
	}

	/**
	 * With -1 the active color is the primary color of the toolbar theme overlay, otherwise the
	 * given color; the inactive color starts equal to it and is replaced by a swatch derived from
	 * it when the theme resolves. If the theme does not resolve and -1 was passed, the active
	 * color keeps its previous value. Transport controls, title and times get the active tint;
	 * shuffle and repeat get the inactive one until updateShuffleIcon and updateRepeatIcon tint
	 * them by mode.
	 */
	private void applyToolbarColors(int toolbarColor) {
		if (toolbarColor == -1) {
			int theme=ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
			if (theme != 0)
				activeColor=ThemeUtils.getPrimaryColor(ThemeUtils.getThemeOverlay(this, theme));
		} else
			activeColor=toolbarColor;
		inactiveColor=activeColor;
		int theme=ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
		if (theme != 0)
			inactiveColor=ThemeUtils.getSwatchColor(ThemeUtils.getThemeOverlay(this, theme), activeColor);
		ImageView playIcon=(ImageView)findViewById(R.id.play);
		if (playIcon != null)
			playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseIcon=(ImageView)findViewById(R.id.pause);
		if (pauseIcon != null)
			pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		TextView title=(TextView)findViewById(R.id.track_title);
		if (title != null)
			title.setTextColor(activeColor);
		TextView position=(TextView)findViewById(R.id.time_current);
		if (position != null)
			position.setTextColor(activeColor);
		ImageView prevIcon=(ImageView)findViewById(R.id.prev);
		if (prevIcon != null)
			prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView nextIcon=(ImageView)findViewById(R.id.next);
		if (nextIcon != null)
			nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView shuffle=(ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		ImageView repeat=(ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null)
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		TextView duration=(TextView)findViewById(R.id.time_total);
		if (duration != null)
			duration.setTextColor(activeColor);
	}

	@Override public void onStart() {
		super.onStart();
		// Read on every start, so a preference change made elsewhere is picked up when the user
		// comes back.
		playerType=PodcastPreferences.getPlayerType(this);
		// Bind to AudioService
		if (!serviceBound && !serviceBinding) {
			serviceBinding=true;
			// The player service is bound with BIND_AUTO_CREATE, so it is created if needed;
			// playerConnection fills audioService when the bind completes.
			Intent playerIntent=new Intent("com.car.insurance.music.queen.audio.action.START", null, this, AudioService.class);
			playerIntent.putExtra("com.car.insurance.music.queen.extra.PLAYER_TYPE", 0);
			bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// cacheConnection starts a CacheUpdateTask each time this bind completes.
		if (!cacheBound)
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		// Each receiver is created only when null and onStop nulls it after unregistering, so
		// every start registers each receiver exactly once.
		if (audioServiceReceiver == null) {
			IntentFilter filter=new IntentFilter("com.car.insurance.music.queen.broadcast.STATE_CHANGED");
			filter.addAction("com.car.insurance.music.queen.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.car.insurance.music.queen.broadcast.POSITION_CHANGED");
			filter.addAction("com.car.insurance.music.queen.broadcast.TRACK_CHANGED");
			filter.addAction("com.car.insurance.music.queen.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver=new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter=new IntentFilter("com.car.insurance.music.queen.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.car.insurance.music.queen.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver=new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		if (playlistReceiver == null) {
			IntentFilter filter=new IntentFilter("com.car.insurance.music.queen.Audio488953.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.car.insurance.music.queen.Audio488953.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.car.insurance.music.queen.Audio488953.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.car.insurance.music.queen.Audio488953.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.car.insurance.music.queen.Audio488953.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver=new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
		}
		// Runs before the bind completes, so it draws from whatever audioService holds at this
		// moment (null on the first start); onServiceConnected redraws once the service arrives.
		updatePlaybackUi();
	}

	@Override protected void onRestart() {
		super.onRestart();
		// Only an expandable playlist is refreshed here: an EXPANDED status starts a fresh expand,
		// a SAVED status reloads the saved copy with the 24-hour age limit, and any other status
		// does nothing.
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status=Audio488953_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAgeMilliseconds=86400000L;
				loadPlaylist(maxAgeMilliseconds);
			}
		}
	}

	@Override public void onResume() {
		super.onResume();
	}

	@Override public void onBackPressed() {
		super.onBackPressed();
	}

	@Override public void onPause() {
		super.onPause();
		// Saved on every pause so the list scroll survives both recreation and a later launch.
		saveListPosition();
		retainingConfiguration=false;
	}

	@Override public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override public void onStop() {
		super.onStop();
		// The playlist is saved on stop unless the manager is already saving or expanding, which
		// would otherwise race with this save.
		if (playlistExpandable)
			if (!Audio488953_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		if (cacheUpdateTask != null) {
			cacheUpdateTask.cancel(true);
			cacheUpdateTask=null;
		}
		// Both flags are cleared together so the next onStart binds again.
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound=false;
			serviceBinding=false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound=false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver=null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver=null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver=null;
		}
		// Dropping these cached views forces setTrackTitle and updatePlaybackUi to look them up
		// again on the next start.
		trackTitleView=null;
		seekBar=null;
		// Collapses any spinner and clears a pending start, so a spinner is not replayed after the
		// activity comes back.
		stopRefresh();
	}

	@Override public void onDestroy() {
		// A running info task is cancelled so its result cannot arrive after the activity is gone.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask=null;
		}
		gettingTrackInfo=null;
		audioService=null;
		super.onDestroy();
	}

	@Override public Object onRetainCustomNonConfigurationInstance() {
		retainingConfiguration=true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// The item is only written while a fetch is in progress, so onCreate sees null otherwise.
		if (gettingTrackInfo != null)
			bundle.putParcelable("GettingTrackInfo", gettingTrackInfo);
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the live dialog only while it is showing; otherwise no
		// scroll key is written and onCreate falls back to 0.
		if (showingTrackInfo)
			if (trackInfoView != null) {
				View scrollView=trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY=scrollView.getScrollY();
					bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		bundle.putString("TrackInfoTitle", trackTitle);
		bundle.putString("TrackInfoAlbum", trackAlbum);
		bundle.putString("TrackInfoArtist", trackArtist);
		bundle.putString("TrackInfoYear", trackYear);
		bundle.putString("TrackInfoShoutcast", trackShoutcast);
		bundle.putString("TrackInfoDescription", trackDescription);
		bundle.putBoolean("StartProgressWhenActionReady", startProgressPending);
		bundle.putBoolean("NeedRefreshAction", needRefresh);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	@Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	private ActiveRequest infoLoadTask;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	private ImageButton playButton, pauseButton;

	/**
	 * Mode 0 is MODE_PRIVATE; this named file holds the repeat and shuffle modes and is separate
	 * from getPreferences(0), which holds the list position.
	 */
	private SharedPreferences getPrefs()
	{ return getSharedPreferences("com.car.insurance.music.queen.AudioActivity", 0); }
	/**
	 * Applies the mode to the service, the local playlist and the icon, then persists its enum
	 * name with a synchronous commit, so getRepeatMode reads the new value straight away; the
	 * toast is only shown for non-empty text.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode=mode;
		updateRepeatIcon(mode);
		SharedPreferences prefs=getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor=prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	/**
	 * The local playlist is reshuffled when SHUFFLE is chosen, and the service's playlist is
	 * reshuffled only when hasSameOrder reports that its order differs from the local one. The
	 * icon and the persisted mode are updated either way, and the toast only appears for non-empty
	 * text.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
		if (playlist != null) {
			playlist.shuffleMode=shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist current=null;
		if (audioService != null)
			current=audioService.getPlaylist();
		if (current != null) {
			current.shuffleMode=shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean isDifferent=true;
				if (playlist != null)
					isDifferent=!current.hasSameOrder(playlist);
				if (isDifferent)
					current.shuffle();
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs=getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor=prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0)
			showToast(toast);
	}

	/**
	 * Missing key defaults to OFF; an unknown stored name makes valueOf throw
	 * IllegalArgumentException. Returns null only when no preferences object is available.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode mode=null;
		SharedPreferences prefs=getPrefs();
		if (prefs != null) {
			String modeName=prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode=Playlist.RepeatMode.valueOf(modeName);
		}
		return mode;
	}

	/**
	 * Missing key defaults to SEQUENTIAL; an unknown stored name makes valueOf throw
	 * IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode mode=null;
		SharedPreferences prefs=getPrefs();
		if (prefs != null) {
			String modeName=prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode=Playlist.ShuffleMode.valueOf(modeName);
		}
		return mode;
	}

	/**
	 * The saved preference wins; the playlist, then the service, then OFF are consulted only when
	 * getSavedRepeatMode returned null, which happens only without a preferences object.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode=getSavedRepeatMode();
		if (repeatMode == null)
			if (playlist != null) {
				repeatMode=playlist.repeatMode;
			} else if (audioService != null)
				repeatMode=audioService.getRepeatMode();
			else
				repeatMode=Playlist.RepeatMode.OFF;
		return repeatMode;
	}

	/**
	 * Same order as getRepeatMode: saved preference first, then the playlist, the service, and
	 * finally SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode=getSavedShuffleMode();
		if (shuffleMode == null)
			if (playlist != null) {
				shuffleMode=playlist.shuffleMode;
			} else if (audioService != null)
				shuffleMode=audioService.getShuffleMode();
			else
				shuffleMode=Playlist.ShuffleMode.SEQUENTIAL;
		return shuffleMode;
	}

	@Override public final void onItemClick(int position) {
		// A negative position such as RecyclerView.NO_POSITION (-1) is ignored.
		if (position < 0)
			return;
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The local index always moves, but playback starts only when the adapter yields an item and
	 * the service is bound. The service gets this playlist, its error count is reset and autoplay
	 * turned off before the play action is sent with the index. trackTitleView is nulled so the
	 * next updatePlaybackUi rereads the title from the service; without a bound service a bind is
	 * started instead of an immediate redraw.
	 */
	private void playTrack(int position) {
		if (playlist != null)
			playlist.setCurrentIndex(position);
		PlaylistAdapter adapter=(PlaylistAdapter)playlistView.getAdapter();
		AudioItem track=null;
		if (adapter != null)
			track=(AudioItem)adapter.getItem(position);
		if (track != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.errorCount=0;
			audioService.setAutoPlay(false);
			Intent playerIntent=new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playerIntent.putExtra("com.car.insurance.music.queen.extra.TRACK_INDEX", position);
			startService(playerIntent);
			trackTitleView=null;
			if (!serviceBound) {
				serviceBinding=true;
				bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else
				updatePlaybackUi();
		}
	}

	private void restoreListPosition() {
		// Reads from the activity's own preferences; with no saved entry the list scrolls to
		// position 0.
		SharedPreferences prefs=getPreferences(0);
		if (prefs != null) {
			int listIndex=prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// Returns -1 when no row is fully visible, which is stored as 0.
			int firstVisible=layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1)
				firstVisible=0;
			SharedPreferences prefs=getPreferences(0);
			if (prefs != null) {
				SharedPreferences.Editor editor=prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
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
	 * The adapter is created on the first call and afterwards only given the new playlist, so the
	 * list keeps its adapter instance. Autoplay runs only once both a playlist and a service are
	 * present: the requested index, or track 0 when autoPlayPending, starts when the service is
	 * stopped, or paused on a different playlist. Either way the request is then cleared, so a
	 * busy service is never interrupted and the attempt is not repeated.
	 */
	private void refreshPlaylistView() {
		if (playlistView == null)
			return;
		if (playlistView.getAdapter() == null)
			playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio488953));
		else {
			PlaylistAdapter adapter=(PlaylistAdapter)playlistView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean isSamePlaylist=playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()) {
					playTrack(autoPlayTrackIndex);
				} else if (audioService.isPaused() && !isSamePlaylist)
					playTrack(autoPlayTrackIndex);
				autoPlayTrackIndex=-1;
				autoPlayPending=false;
			} else if (autoPlayPending) {
				boolean isSamePlaylist=playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()) {
					playTrack(0);
				} else if (audioService.isPaused() && !isSamePlaylist)
					playTrack(0);
				autoPlayPending=false;
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		// True only when the service is bound and its playlist isSameAs the one shown here; most
		// controls use this to decide whether to talk to the service.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * The refresh item's action view is collapsed to end the spinner, and any pending start is
	 * dropped.
	 */
	private void stopRefresh() {
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressPending=false;
	}

	/**
	 * Expands the refresh item's action view as a spinner; if the menu does not exist yet, the
	 * request is remembered for onCreateOptionsMenu.
	 */
	private void startRefresh() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressPending=false;
		} else
			startProgressPending=true;
	}

	/**
	 * Before API 23 (M) writing system settings needs no runtime grant, so the answer is true.
	 */
	private boolean canWriteSettings() {
		boolean can=true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			can=Settings.System.canWrite(this);
		return can;
	}

	/**
	 * The request code and position are parked in the pending fields; OK opens the system
	 * write-settings screen for this package with request code 50, and onActivityResult then
	 * carries on with the storage permission step. Cancel, back and any other button clear the
	 * pending fields.
	 */
	private void requestWriteSettingsPermission(final int setType, final int position) {
		pendingPermissionRequest=setType;
		pendingRingtoneType=position;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override public final void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermissionRequest=-1;
						pendingRingtoneType=-1;
						break;

					case DialogInterface.BUTTON_POSITIVE:
						Intent intent=new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.car.insurance.music.queen"));
						startActivityForResult(intent, 50);
						break;

					default:
						pendingPermissionRequest=-1;
						pendingRingtoneType=-1;
						break;
					}
				}
			}, new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					pendingPermissionRequest=-1;
					pendingRingtoneType=-1;
				}
			});
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and tells them apart by the which argument.
		AlertDialog.Builder dialogBuilder=new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener);
		AlertDialog dialog=dialogBuilder.create();
		dialog.show();
	}

	/**
	 * Request codes 1, 2 and 3 map to the ringtone, notification and alarm types, and the parked
	 * position says which track to use. The pending fields are cleared after every result, granted
	 * or not, and also for codes handled by the superclass.
	 */
	@Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
			break;

		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
			break;

		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingPermissionRequest=-1;
		pendingRingtoneType=-1;
	}

	/**
	 * Needs storage permission before handing a track to the ringtone service. Without it, a
	 * rationale dialog leads to the request, using the parked code, or the request is made
	 * directly, and the answer arrives in onRequestPermissionsResult. With it, the sound is set at
	 * once: code 2 with position 5 becomes setRingtone(5, TYPE_NOTIFICATION), and the pending
	 * fields are cleared.
	 */
	private void requestRingtonePermission(final int requestCode, final int position) {
		pendingPermissionRequest=requestCode;
		pendingRingtoneType=position;
		String[] permissions={Manifest.permission.WRITE_EXTERNAL_STORAGE};
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener=new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermissionRequest=-1;
							pendingRingtoneType=-1;
							break;

						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio488953.this,
								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
							break;

						default:
							pendingPermissionRequest=-1;
							pendingRingtoneType=-1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener=new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionRequest=-1;
						pendingRingtoneType=-1;
					}
				};
				showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			} else
				ActivityCompat.requestPermissions(this, permissions, requestCode);
		} else {
			// Any code other than 1, 2 or 3 sets nothing but still clears the pending fields.
			switch (requestCode) {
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
			pendingPermissionRequest=-1;
			pendingRingtoneType=-1;
		}
	}

	private boolean hasTelephony() {
		// Without a telephony manager the device is assumed to have telephony; it is reported
		// missing only for PHONE_TYPE_NONE.
		TelephonyManager manager=(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		boolean available=true;
		if (manager != null)
			available=(manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		return available;
	}

	/**
	 * Only the alarm, notification and ringtone constants are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String typeName;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_ALARM:
			typeName=getString(R.string.alarm_sound);
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			typeName=getString(R.string.notification_sound);
			break;

		case RingtoneManager.TYPE_RINGTONE:
			typeName=getString(R.string.ringtone);
			break;

		default:
			throw new IllegalArgumentException("Invalid type: "+ringtoneType);
		}
		return typeName;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Checks run in order: storage mounted, playlist present, valid index, not a live stream, and
	 * telephony present when a ringtone is wanted; each failure shows a long toast and stops. Only
	 * when all pass does SetRingtoneService start with the item, the playlist folder and the
	 * ringtone type.
	 */
	private void setRingtone(int position, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item=null;
				if (playlist.isValidIndex(position))
					item=playlist.getItem(position);
				if (item != null) {
					if (item.type.isLiveStream()) {
						String typeName=getRingtoneTypeName(type);
						String toastText=getString(R.string.unable_to_set_live_stream, typeName);
						Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
					} else {
						if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
							String toastText=getString(R.string.unable_to_set_ringtone_on_wifi);
							Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
						} else {
							Intent intent=new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.car.insurance.music.queen.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.car.insurance.music.queen.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.car.insurance.music.queen.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					String toastText=getString(R.string.error_could_not_get_selected_item);
					Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
				}
			} else {
				String toastText=getString(R.string.error_no_playlist);
				Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
			}
		} else {
			String typeName=getRingtoneTypeName(type);
			String toastText=getString(R.string.unable_to_set_no_external_storage, typeName);
			Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Builds the share line from title, album, artist and year. Title "Song", album "A", artist
	 * "", year "1999" gives "Song (A, 1999)"; with no metadata it is just "Song". A shareable
	 * track then gets " " and its uri appended, and an untitled track uses its uri alone. The
	 * result is always wrapped in the listening_to string, even when empty or when the track is
	 * null.
	 */
	private String buildShareText(AudioItem track) {
		String trackText="";
		if (track != null) {
			String title=track.title;
			if (title != null && title.length() > 0) {
				String albumTitle=track.album;
				String artistName=track.artist;
				String year=track.year;
				boolean hasAlbum=(albumTitle != null && albumTitle.length() > 0);
				boolean hasArtist=(artistName != null && artistName.length() > 0);
				boolean hasYear=(year != null && year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					trackText+=title+" ";
					trackText+="(";
					if (hasAlbum) {
						trackText+=albumTitle;
						if (hasArtist) {
							trackText+=", ";
							trackText+=artistName;
						}
						if (hasYear) {
							trackText+=", ";
							trackText+=year;
						}
					} else {
						if (hasArtist) {
							trackText+=artistName;
							if (hasYear) {
								trackText+=", ";
								trackText+=year;
							}
						} else if (hasYear) {
							trackText+=year;
						}
					}
					trackText+=")";
				} else
					trackText=title;
				if (track.isShareable())
					trackText+=(trackText.length()>0?" ":"")+track.uri;
			} else {
				title=track.uri;
				if (title != null && title.length() > 0)
					trackText=track.uri;
			}
		}
		trackText=getString(R.string.listening_to, trackText);
		return trackText;
	}

	/**
	 * Hands the manager a skeleton playlist carrying the folder, modes and id, then sends EXPAND
	 * with the resource array ids and the playlist file name, asking it to save after expanding.
	 * The spinner starts now and is stopped by the PLAYLIST_EXPANDED broadcast or by an
	 * ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		Intent intent=new Intent("com.car.insurance.music.queen.Audio488953.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio488953_PlaylistManager.class);
		Playlist.PlaylistBuilder builder=new Playlist.PlaylistBuilder(this);
		builder.folder="Audio488953/playlist_17";
		builder.loadMode=Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode=getShuffleMode();
		builder.repeatMode=getRepeatMode();
		builder.playlistId=getClass().getName();
		Audio488953_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.FILES_RES_ID", R.array.Audio488953_track_files);
		intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio488953_track_titles);
		intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio488953_track_descriptions);
		intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio488953_track_types);
		intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.FILENAME", "Audio488953_playlist.json");
		intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefresh();
	}

	@Override public boolean onCreateOptionsMenu(Menu on) {
		MenuInflater inflater=getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, on);
		MenuItem share;
		// Share is pinned to the action bar with its icon when enabled, otherwise removed from the
		// menu.
		if (shareMenuEnabled) {
			share=on.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
			on.removeItem(R.id.share);
		// The refresh item is kept only when the playlist can be refreshed, and a spinner
		// requested before the menu existed is started now.
		if (needRefresh) {
			refreshMenuItem=on.findItem(R.id.refresh);
			if (startProgressPending)
				startRefresh();
		} else {
			refreshMenuItem=null;
			on.removeItem(R.id.refresh);
		}
		boolean result=super.onCreateOptionsMenu(inflater, on, false);
		return result;
	}

	/**
	 * Checks the radio item that matches the current mode each time the menu opens; any repeat
	 * mode other than ONE_TRACK or ALL_TRACKS checks the off item.
	 */
	@Override public boolean onPrepareOptionsMenu(Menu on) {
		MenuItem shuffle=on.findItem(R.id.shuffle_mode);
		if (shuffle != null) {
			SubMenu sub=shuffle.getSubMenu();
			if (sub != null) {
				Playlist.ShuffleMode shuffleMode=getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					MenuItem shuffleOff=sub.findItem(R.id.shuffle_mode_off);
					if (shuffleOff != null)
						shuffleOff.setChecked(true);
				} else {
					MenuItem shuffleOn=sub.findItem(R.id.shuffle_mode_on);
					if (shuffleOn != null)
						shuffleOn.setChecked(true);
				}
			}
		}
		MenuItem repeat=on.findItem(R.id.repeat_mode);
		if (repeat != null) {
			SubMenu sub=repeat.getSubMenu();
			if (sub != null) {
				Playlist.RepeatMode repeatMode=getRepeatMode();
				int repeatModeMenuId=R.id.repeat_mode_off;
				switch (repeatMode) {
				case ONE_TRACK:
					repeatModeMenuId=R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					repeatModeMenuId=R.id.repeat_mode_all;
					break;

				default:
					break;
				}
				MenuItem selectedMode=sub.findItem(repeatModeMenuId);
				if (selectedMode != null)
					selectedMode.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(on);
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled=true;
			break;

		// The list position is saved before expanding, so the rebuilt list can scroll back to the
		// same rows.
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled=true;
			break;

		// The repeat items report handled only when a playlist exists; otherwise the superclass
		// gets the event.
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled=true;
			} else
				handled=false;
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled=true;
			} else
				handled=false;
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled=true;
			} else
				handled=false;
			break;

		// Prefers the service's now-playing text, unless it equals the no_track string, followed
		// by the current item's uri when shareable. Otherwise the local current track is described
		// through buildShareText. When both yield nothing, the listening_to text with the app name
		// is shared.
		case R.id.share: {
			String trackText="";
			if (audioService != null && audioService.hasTrack()) {
				String nowPlaying=audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
					trackText=getString(R.string.listening_to, nowPlaying);
				AudioItem current=audioService.getCurrentItem();
				if (current != null && current.isShareable()) {
					if (trackText.length() > 0)
						trackText+=" ";
					trackText+=current.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1)
				trackText=buildShareText(playlist.getCurrentItem());
			String shareText=trackText.length() == 0
				? getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex)) : trackText;
			Intent shareIntent=new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(shareIntent);
			handled=true;
			break;
		}

		// The shuffle items apply the mode but report not handled, so the superclass also receives
		// them.
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled=false;
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled=false;
			break;

		case R.id.stop:
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			handled=true;
			break;

		default:
			handled=false;
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Each added item encodes the action in its group id and the track position in its item id;
	 * onContextItemSelected decodes both. The info item is added only when the track exists, and a
	 * ringtone item also needs telephony.
	 */
	@Override public final void populateContextMenu(ContextMenu contextMenu, int position) {
		if (playlist != null)
			if (playlist.isValidIndex(position)) {
				AudioItem track=playlist.getItem(position);
				if (track != null) {
					contextMenu.setHeaderTitle(track.title);
					contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
				} else
					contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
				if (ringtoneEnabled && hasTelephony())
					contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				if (notificationEnabled)
					contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				if (alarmEnabled)
					contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				if (shareEnabled)
					contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
			}
	}

	@Override public boolean onContextItemSelected(MenuItem item) {
		int index=item.getItemId();
		// An item id of -1 carries no position and goes to the superclass.
		if (index == -1)
			return super.onContextItemSelected(item);
		int type=item.getGroupId();
		switch (type) {
		case 6:
			// Track info
			if (playlist != null) {
				AudioItem track=playlist.getItem(index);
				if (track != null) {
					// Set before showDialog, because onPrepareDialog reads it to start the fetch;
					// with no track the progress dialog is never shown.
					gettingTrackInfo=track;
					showDialog(DIALOG_TRACKINFO_PROGRESS);
				}
			}
			break;

		case 1:
			// Each sound type first needs write-settings permission when missing and then storage
			// permission; the chain resumes through onActivityResult and
			// onRequestPermissionsResult.
			if (ringtoneEnabled)
				if (canWriteSettings())
					requestRingtonePermission(1, index);
				else
					requestWriteSettingsPermission(1, index);
			break;

		case 2:
			if (notificationEnabled)
				if (canWriteSettings())
					requestRingtonePermission(2, index);
				else
					requestWriteSettingsPermission(2, index);
			break;

		case 3:
			if (alarmEnabled) {
				if (canWriteSettings())
					requestRingtonePermission(3, index);
				else
					requestWriteSettingsPermission(3, index);
			}
			break;

		// If the built text is empty the app name is shared instead; a missing track or playlist
		// shows an error toast and no share sheet opens.
		case 4:
			if (shareEnabled) {
				Intent shareIntent=null;
				if (playlist != null) {
					AudioItem track=playlist.getItem(index);
					if (track != null) {
						int resId=R.string.listening_to;
						String trackText=buildShareText(track);
						if (trackText.length() == 0)
							trackText=getString(resId, AppInfo.getAppName(this, themeIndex));
						shareIntent=new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
					} else {
						String toastText=getString(R.string.error_could_not_get_selected_item);
						Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
					}
				} else {
					String toastText=getString(R.string.error_no_playlist);
					Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null)
					startActivity(shareIntent);
			}
			break;

		// A PLAY intent for the track, carrying its index, player type, playlist id, manager
		// action prefix, title and a nested PendingIntent that loads the saved playlist file, is
		// wrapped in a PendingIntent and handed to the cache with the download. Each PendingIntent
		// gets its own code from RequestCodes.next(). The bound cache service is called directly;
		// otherwise the cache service is started with a DOWNLOAD intent carrying the same data.
		case 11:
			// Download, then play automatically
			if (playlist != null) {
				AudioItem track=playlist.getItem(index);
				if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
					int requestCode=RequestCodes.next();
					Playlist currentPlaylist=playlist;
					String audioTitle=track.title;
					Intent intent=new Intent("com.car.insurance.music.queen.audio.action.PLAY", null, this, AudioService.class);
					intent.putExtra("com.car.insurance.music.queen.extra.TRACK_INDEX", index);
					intent.putExtra("com.car.insurance.music.queen.extra.PLAYER_TYPE", 0);
					if (currentPlaylist != null)
						intent.putExtra("com.car.insurance.music.queen.extra.PLAYLIST_ID", currentPlaylist.id);
					intent.putExtra("com.car.insurance.music.queen.extra.PLAYLIST_MANAGER_PREFIX", Audio488953_PlaylistManager.getActionPrefix());
					if (audioTitle != null && !audioTitle.isEmpty())
						intent.putExtra("com.car.insurance.music.queen.extra.TITLE", audioTitle);
					Intent playlistLoadIntent=Audio488953_PlaylistManager.createLoadIntent(this, "Audio488953_playlist.json");
					intent.putExtra("com.car.insurance.music.queen.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
					PendingIntent autoplayIntent=PendingIntent.getService(this, requestCode, intent, 0);
					if (autoplayIntent != null) {
						if (audioCacheService != null)
							audioCacheService.startDownload(track.uri, false, true, autoplayIntent);
						else {
							Intent startService=new Intent("com.car.insurance.music.queen.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							startService.putExtra("com.car.insurance.music.queen.extra.FROM_URI", track.uri);
							startService.putExtra("com.car.insurance.music.queen.extra.AUTOPLAY", true);
							startService.putExtra("com.car.insurance.music.queen.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(startService);
						}
						getEventName();
						getActivityTitleForAnalytics();
					} else {
						String toastText=getString(
							R.string.error_unable_to_start_audio_service);
						Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;

		// Downloads without autoplay; live streams and tracks that are not downloadable are
		// skipped, as in the autoplay case.
		case 12:
			// Download only
			if (playlist != null) {
				AudioItem track=playlist.getItem(index);
				if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
					if (audioCacheService != null)
						audioCacheService.downloadFile(track.uri);
					else {
						Intent startService=new Intent("com.car.insurance.music.queen.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
						startService.putExtra("com.car.insurance.music.queen.extra.FROM_URI", track.uri);
						startService.putExtra("com.car.insurance.music.queen.extra.AUTOPLAY", false);
						startService(startService);
					}
				}
			}
			break;

		case 13:
			// Cancelling needs the bound cache service; there is no intent fallback here.
			if (playlist != null && audioCacheService != null) {
				AudioItem track=playlist.getItem(index);
				if (track != null)
					audioCacheService.cancelDownload(track.uri);
			}
			break;

		case 14:
		case 15:
			playTrack(index);
			getEventName();
			getActivityTitleForAnalytics();
			break;

		case 16:
			// Pause the current track
			if (audioService != null && playlist != null) {
				boolean isThis=playlist.isSameAs(audioService.getPlaylist());
				if (isThis && playlist.isCurrent(index)) {
					audioService.errorCount=0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			break;

		case 17:
			// Stop the current track
			if (audioService != null && playlist != null) {
				boolean isThis=playlist.isSameAs(audioService.getPlaylist());
				if (isThis && playlist.isCurrent(index)) {
					audioService.errorCount=0;
					audioService.setAutoPlay(false);
					Intent intent=new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;

		case 18:
			// Rewind the track to its start
			if (audioService != null && playlist != null) {
				boolean rewound=false;
				boolean isThis=playlist.isSameAs(audioService.getPlaylist());
				if (isThis && playlist.isCurrent(index)) {
					audioService.errorCount=0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (audioCacheService != null)
						audioCacheService.setProgress(playlist.getUri(index), 0);
					rewound=true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.getUri(index), 0);
					rewound=true;
				}
				if (rewound) {
					RecyclerView.Adapter adapter=playlistView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			break;

		case 19:
			// Delete the cached file
			if (playlist != null) {
				// Deletes through the bound cache service when available, otherwise through a
				// DELETE intent to the cache service.
				AudioItem track=playlist.getItem(index);
				if (track != null) {
					if (audioCacheService != null)
						audioCacheService.deleteCachedFile(track.uri);
					else {
						Intent startService=new Intent("com.car.insurance.music.queen.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
						startService.putExtra("com.car.insurance.music.queen.extra.FROM_URI", track.uri);
						startService(startService);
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
	 * Reconciles cache entries with the playlist on a background thread. A pinned entry is
	 * unpinned unless keeping files is enabled and its file exists; a DOWNLOADED entry is pinned
	 * under the same test, otherwise reset to NONE. With a player bound it also downloads QUEUED
	 * entries when auto-download is on, sets PLAYING or STREAMING entries that are not the
	 * player's current track to STOPPED, and marks that track STREAMING, PLAYING or PAUSED. It
	 * returns whether anything changed, and onPostExecute redraws the rows unless cancelled.
	 */
	final class CacheUpdateTask extends AsyncTask {
		/**
		 * Must be set before execute, as cacheConnection does; the background work reads the
		 * activity's fields through it.
		 */
		Audio488953 activity;

		@Override protected final void onPostExecute(Object updated) {
			// doInBackground returns an autoboxed boolean, so the cast yields Boolean.
			if (!isCancelled() && (Boolean)updated)
				if (activity.playlistView != null) {
					RecyclerView.Adapter adapter=activity.playlistView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
		}

		@Override protected final void onCancelled() {
		}

		@Override protected final Object doInBackground(Object[] params) {
			boolean updated=false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean keepCachedAfterPlaying=CacheSettings.isEnabled();
				boolean autoDownload=CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isSamePlaylist=activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// With a different playlist the player's item cannot match, so an empty item
					// is compared instead; the current-track marking below also requires the same
					// playlist.
					AudioItem item=isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int playlistSize=activity.playlist.size();
					// isCancelled is checked on every step, so onStop's cancel ends the loop
					// early.
					for (int i=0; i<playlistSize && !isCancelled(); i++) {
						AudioItem track=activity.playlist.getItem(i);
						if (track != null) {
							String uri=track.uri;
							boolean isTrackMatch=track.matches(item);
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem ci=activity.audioCacheService.getItem(uri);
								if (ci.pinned) {
									boolean valid=false;
									if (keepCachedAfterPlaying)
										valid=(activity.audioCacheService != null && ci.fileName != null && ci.fileName.length()>0
											&& new File(activity.audioCacheService.getFilePath(ci.fileName)).exists());
									if (!valid) {
										activity.audioCacheService.setPinned(uri, false);
										updated=true;
									}
								} else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
									boolean valid=false;
									if (keepCachedAfterPlaying)
										valid=(activity.audioCacheService != null && ci.fileName != null && ci.fileName.length()>0
											&& new File(activity.audioCacheService.getFilePath(ci.fileName)).exists());
									// Example: with keeping disabled a DOWNLOADED entry fails the
									// check, becomes NONE and marks the pass as changed.
									if (valid)
										activity.audioCacheService.setPinned(uri, true);
									else
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									updated=true;
								}
								CacheItem.CacheState status=ci.state;
								if (autoDownload && status == CacheItem.CacheState.QUEUED) {
									if (track.isDownloadable() && !track.type.isLiveStream())
										activity.audioCacheService.downloadFile(track.uri);
								} else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
									// A playing or streaming mark is dropped for every entry that
									// is not the player's current track on this playlist.
									if (!isSamePlaylist || !isTrackMatch) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										updated=true;
									}
								}
							}
							// Only the player's current track on this playlist is marked; a
							// stopped player leaves its status and the changed flag alone.
							if (isSamePlaylist && isTrackMatch) {
								boolean actionTaken=true;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									} else
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
								} else if (activity.audioService.isPaused())
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								else
									actionTaken=false;
								if (actionTaken)
									updated=true;
							}
						}
					}
				} else {
					// Without a player only the pin and downloaded states are reconciled.
					int playlistSize=activity.playlist.size();
					for (int i=0; i<playlistSize && !isCancelled(); i++) {
						AudioItem track=activity.playlist.getItem(i);
						if (track != null) {
							String uri=track.uri;
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem ci=activity.audioCacheService.getItem(uri);
								if (ci.pinned) {
									boolean valid=false;
									if (keepCachedAfterPlaying)
										valid=(activity.audioCacheService != null && ci.fileName != null && ci.fileName.length()>0
											&& new File(activity.audioCacheService.getFilePath(ci.fileName)).exists());
									if (!valid) {
										activity.audioCacheService.setPinned(uri, false);
										updated=true;
									}
								} else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
									boolean valid=false;
									if (keepCachedAfterPlaying)
										valid=(activity.audioCacheService != null && ci.fileName != null && ci.fileName.length()>0
											&& new File(activity.audioCacheService.getFilePath(ci.fileName)).exists());
									if (valid)
										activity.audioCacheService.setPinned(uri, true);
									else
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									updated=true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService=activity.audioCacheService;
			}
			return updated;
		}
	}

	@Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 returns from the write-settings screen; the result code is not consulted, the
		// grant is checked again, and the parked ringtone action resumes at the storage permission
		// step or is dropped.
		if (requestCode == 50)
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingRingtoneType != -1)
					requestRingtonePermission(pendingPermissionRequest, pendingRingtoneType);
			} else {
				pendingPermissionRequest=-1;
				pendingRingtoneType=-1;
			}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * One Toast is created and reused, so each new message replaces the text of the same toast
	 * instead of queueing another one.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast=Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	@Override protected void onUserLeaveHint() {
	}

	@Override public void onClick(View v) {
		if (v != null) {
			int id=v.getId();
			// Play sends the local current index, or 0 without a playlist, after handing the
			// playlist to the service.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.errorCount=0;
					Intent intent=new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.car.insurance.music.queen.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.car.insurance.music.queen.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent=new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent=new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent intent=new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter=playlistView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent=new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter=playlistView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode mode=getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
				// step.
				Playlist.RepeatMode mode=getRepeatMode();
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

				default:
					break;
				}
			}
		}
	}

	/**
	 * Clears the fetch state at once, then posts the rest to the main thread so it may run after a
	 * background callback. With stream data the title becomes the item title, two line separators
	 * and the song title, for example "Radio", blank line, "Tune", and the stream section lists
	 * status, listeners, peaks, maximum and bitrate. Artist, album and year are emptied, the
	 * scroll resets to the top, and the info dialog is shown.
	 */
	void showDialog(final AudioItem item, final StreamInfo info) {
		trackInfoTask=null;
		gettingTrackInfo=null;
		if (handler != null)
			handler.post(new Runnable() {
					@Override public final void run() {
						removeDialog(DIALOG_TRACKINFO_PROGRESS);
						// StreamInfo.empty() is compared by identity as the "no stream data"
						// marker. Either case shows only the item title and empties the stream
						// section.
						if (info == null || info == StreamInfo.empty()) {
							trackTitle=item.title;
							trackShoutcast="";
						} else {
							String eol=System.getProperty("line.separator");
							if (info.getSongTitle().length() > 0)
								trackTitle=item.title+eol+eol+info.getSongTitle();
							else
								trackTitle=item.title;
							trackShoutcast=getString(info.status != 0
								? R.string.metadata_status_online : R.string.metadata_status_offline)+eol;
							trackShoutcast+=getString(R.string.metadata_current_listeners,
								info.currentListeners, info.uniqueListeners)+eol;
							trackShoutcast+=(getString(R.string.metadata_peak_listeners, info.peakListeners)+eol);
							trackShoutcast+=(getString(R.string.metadata_max_listeners, info.maxListeners)+eol);
							trackShoutcast+=getString(R.string.metadata_bitrate, info.bitrate);
						}
						trackArtist="";
						trackAlbum="";
						trackYear="";
						trackDescription=item.description;
						trackInfoScrollY=0;
						showingTrackInfo=true;
						showDialog(DIALOG_SHOW_TRACKINFO);
						hasNewMetadata(item.uri);
					}
				});
	}

	/**
	 * True for any non-null url except the one held in lastBadHtml. A live stream whose url equals
	 * lastBadHtml skips the stream lookup and gets its dialog without stream data.
	 */
	private boolean hasNewMetadata(String url) {
		boolean newData=false;
		if (url != null)
			if (!url.equals(lastBadHtml))
				newData=true;
		return newData;
	}

	/**
	 * The info dialog's view is inflated once and kept in trackInfoView, because managed dialogs
	 * are reused and onPrepareDialog refills that view on each showing. OK and cancel both clear
	 * showingTrackInfo, so a later save does not restore the dialog.
	 */
	@Override protected Dialog onCreateDialog(int id) {
		Dialog dialog=null;
		switch (id) {
		case DIALOG_SHOW_TRACKINFO:
			LayoutInflater factory=LayoutInflater.from(this);
			trackInfoView=factory.inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder dialogBuilder=new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title);
			dialogBuilder.setView(trackInfoView);
			dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override public final void onClick(DialogInterface dlg, int whichButton) {
						showingTrackInfo=false;
					}
				});
			dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override public final void onCancel(DialogInterface dialog) {
						showingTrackInfo=false;
					}
				});
			AlertDialog trackInfoDialog=dialogBuilder.create();
			dialog=trackInfoDialog;
			break;

		case DIALOG_TRACKINFO_PROGRESS:
			ProgressDialog pd=new ProgressDialog(this);
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			// Cancelling the progress dialog cancels the fetch and removes the dialog so a fresh
			// one is built next time; with no task running, the cancel does nothing else.
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask=null;
							gettingTrackInfo=null;
							removeDialog(DIALOG_TRACKINFO_PROGRESS);
						}
					}
				});
			dialog=pd;
			break;

		default:
			dialog=super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * For the info dialog each section, with its heading and divider, is shown with its text or
	 * hidden when the text is empty; an empty title shows a placeholder. The saved scroll offset
	 * is posted so it applies after layout, and only when a description is shown.
	 */
	@Override protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_SHOW_TRACKINFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText=(TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackTitle != null && trackTitle.length() > 0)
						titleText.setText(trackTitle);
					else
						titleText.setText(getString(R.string.track_has_no_title));
				}
				View artistHeading=trackInfoView.findViewById(R.id.artist_heading);
				View artistLine=trackInfoView.findViewById(R.id.artist_line);
				TextView artistText=(TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}
				View albumHeading=trackInfoView.findViewById(R.id.album_heading);
				View albumLine=trackInfoView.findViewById(R.id.album_line);
				TextView albumText=(TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}
				View yearHeading=trackInfoView.findViewById(R.id.year_heading);
				View yearLine=trackInfoView.findViewById(R.id.year_line);
				TextView yearText=(TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}
				View shoutcastHeading=trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine=trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText=(TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}
				View descriptionHeading=trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine=trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText=(TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView=(ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
							scrollView.post(new Runnable() {
									@Override public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
					}
				} else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		} else if (id == DIALOG_TRACKINFO_PROGRESS) {
			// With no pending item, the progress dialog is removed with a toast.
			final AudioItem item=gettingTrackInfo;
			// Live streams use StreamInfoTask unless their url equals lastBadHtml, in which case
			// the dialog opens with no stream data; other tracks read metadata from assets or from
			// their remote uri.
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (hasNewMetadata(item.uri)) {
						gettingTrackInfo=item;
						Audio488953TrackLoadListener callback=new Audio488953TrackLoadListener(this, item);
						StreamInfoTask task=new StreamInfoTask(callback);
						trackInfoTask=task;
						task.execute(item.uri);
					} else
						showDialog(item, StreamInfo.empty());
				} else {
					gettingTrackInfo=item;
					Audio488953TrackInfoCallback callback=new Audio488953TrackInfoCallback(this, item);
					// Asset tracks are read from the playlist folder: uri "x.mp3" with folder
					// "Audio488953/playlist_17" opens "Audio488953/playlist_17/x.mp3". openFd
					// throws for compressed assets, which ends in the catch below and shows the
					// title and description.
					if (item.isAsset()) {
						AssetMetadataTask task=new AssetMetadataTask(callback);
						trackInfoTask=task;
						try {
							String path=item.uri;
							// Without a playlist the folder falls back to the same literal that
							// onCreate uses.
							String folder=playlist != null ? playlist.folder : "Audio488953/playlist_17";
							if (folder != null && !"".equals(folder))
								path=folder+"/"+path;
							AssetFileDescriptor fd=getAssets().openFd(path);
							task.execute(fd);
						} catch (final IOException ex) {
							ex.printStackTrace();
							// The fetch state is cleared before posting, so the fallback dialog is
							// not mistaken for a running fetch.
							trackInfoTask=null;
							gettingTrackInfo=null;
							if (handler != null) {
								handler.post(new Audio488953ShowTrackInfoRunnable(this, item));
							}
						}
					} else {
						RemoteMetadataTask task=new RemoteMetadataTask(callback);
						trackInfoTask=task;
						task.execute(item.uri);
					}
				}
			} else if (handler != null) {
				handler.post(new Audio488953TrackInfoErrorRunnable(this));
			}
		}
	}

	/**
	 * The seek bar is looked up on every call, since onStop drops it; without one nothing is
	 * redrawn. When the service is absent or on another playlist, everything resets to an idle "no
	 * track" state. Otherwise the bar gets the track's duration as maximum and its position, -1
	 * being shown as 0:00. The title is only replaced when no title view is cached or the status
	 * is empty or no_track, so an error message set by the receiver survives.
	 */
	private void updatePlaybackUi() {
		seekBar=(SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingThisPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				showTimeIndicator();
				RecyclerView.Adapter adapter=playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null || statusText == null
						|| statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());
					int position=audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration=audioService.getDuration();
					if (duration != -1)
						setTotalTime(TimeFormatter.format(duration));
					else
						setTotalTime("0:00");
					// Starts the once-a-second progress loop only while playing.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				} else
					seekBar.setProgress(0);
				// A new listener is installed on every call; user drags always update the time
				// label but seek only when the service plays this playlist.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override public final void onStartTrackingTouch(SeekBar seekbar) { }
					@Override public final void onStopTrackingTouch(SeekBar seekbar) { }
					@Override public final void onProgressChanged(SeekBar seekbar, int seek,
						boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingThisPlaylist())
									audioService.seekTo(seek);
								setCurrentTime(TimeFormatter.format(seek));
							}
						}
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Stops the paused-state blinking and leaves the time visible; it does nothing until
	 * timeCurrentView has been looked up.
	 */
	private void showTimeIndicator() {
		if (blinker != null)
			if (timeCurrentView != null) {
				blinker.stop();
				timeCurrentView.setVisibility(View.VISIBLE);
			}
	}

	/**
	 * Reposts itself every 1000 ms while the service is playing and stops once it is not, or once
	 * onStop has nulled the seek bar.
	 */
	private Runnable progressUpdater=new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int ms=audioService.getPosition();
					if (ms != -1) {
						seekBar.setProgress(ms);
						setCurrentTime(TimeFormatter.format(ms));
					} else {
						seekBar.setProgress(ms);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button is shown only while playing this playlist; in every other case the play
		// button shows.
		boolean displayPauseIndicator=isPlaying && isPlayingThisPlaylist();
		if (playButton == null)
			playButton=(ImageButton)findViewById(R.id.play);
		if (playButton != null)
			if (displayPauseIndicator)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		if (pauseButton == null)
			pauseButton=(ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			if (displayPauseIndicator)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
	}

	/**
	 * SHUFFLE gets the active tint; SEQUENTIAL and any other mode reset the icon and use the
	 * inactive tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton sh=(ImageButton)findViewById(R.id.indicator_shuffle);
		if (sh != null)
			switch (shuffleMode) {
			case SEQUENTIAL:
				sh.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				sh.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;

			case SHUFFLE:
				sh.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				sh.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				sh.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon; ALL_TRACKS keeps the plain icon, and its second
	 * setColorFilter call replaces the first, leaving the active tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView rp=(ImageView)findViewById(R.id.indicator_repeat);
		if (rp != null)
			switch (repeatMode) {
			case OFF:
				rp.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				rp.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				rp.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				rp.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				rp.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				rp.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				rp.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				rp.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				rp.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
	}

	/**
	 * The views are looked up lazily and cached; without a view the call is ignored.
	 */
	private void setTotalTime(String time) {
		if (timeTotalView == null)
			timeTotalView=(TextView)findViewById(R.id.time_total);
		if (timeTotalView != null)
			timeTotalView.setText(time);
	}

	private void setCurrentTime(String time) {
		if (timeCurrentView == null)
			timeCurrentView=(TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(time);
	}

	/**
	 * statusText is recorded even when the view is missing, so the text still reaches the saved
	 * bundle.
	 */
	private void setTrackTitle(String title) {
		statusText=title;
		if (trackTitleView == null)
			trackTitleView=(TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * Sends LOAD with the playlist file name and maximum age; the manager answers with
	 * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent intent=new Intent("com.car.insurance.music.queen.Audio488953.PlaylistManager.action.LOAD", null, this, Audio488953_PlaylistManager.class);
		intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.FILENAME", "Audio488953_playlist.json");
		intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	/**
	 * The playlist is handed over through the manager's static slot before SAVE is sent, so the
	 * service finds it when handling the intent.
	 */
	private void savePlaylist() {
		Intent intent=new Intent("com.car.insurance.music.queen.Audio488953.PlaylistManager.action.SAVE", null, this, Audio488953_PlaylistManager.class);
		intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.FILENAME", "Audio488953_playlist.json");
		Audio488953_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Hands a newly loaded playlist to the service, keeping the track it is on.
	private void syncServicePlaylist(Playlist updated) {
		// If the service's playlist differs from the local one and is not the same list as the
		// update, the service is left untouched. If it differs but matches the update, the
		// update's current index is carried over: the service's index is kept when its item still
		// equals the playing item, otherwise the playing item is searched for in the update by
		// item, then by uri. Example: service index -1 while playing X, and X sits at 4 in the
		// update, gives index 4.
		if (audioService != null && updated != null) {
			Playlist activePlaylist=audioService.getPlaylist();
			if (activePlaylist != null) {
				if (!activePlaylist.isEqualTo((Object)playlist)) {
					if (!activePlaylist.isSameAs(updated))
						return;
					int activeItemIndex=activePlaylist.getCurrentIndex();
					if (activeItemIndex == -1 || !AudioItem.areSame(activePlaylist.getItem(activeItemIndex),
						audioService.getCurrentItem())) {
						AudioItem selectedTrack=audioService.getCurrentItem();
						if (selectedTrack != null) {
							activeItemIndex=updated.indexOf(selectedTrack);
							if (activeItemIndex == -1)
								activeItemIndex=updated.indexOfUri(selectedTrack.uri);
						} else
							activeItemIndex=-1;
					}
					// An index that was not found stays -1 and is not applied.
					if (updated.isValidIndex(activeItemIndex))
						updated.setCurrentIndex(activeItemIndex);
				}
				// The player state is copied whenever the service has a playlist, before the
				// service is given the update.
				updated.playerState=audioService.getState();
			}
			audioService.setPlaylist(updated);
			audioService.errorCount=0;
		}
	}

	private ServiceConnection playerConnection=new ServiceConnection() {
		@Override public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is expected to be a ServiceBinder; the service instance is read from its
			// serviceRef.
			audioService=(AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound=true;
			updatePlaybackUi();
			// Resumes the paused blink if the service was already paused on this playlist.
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getState() == AudioService.PlayerState.Paused)
					if (blinker != null)
						blinker.start();
			}
			if (playlist != null && audioService != null) {
				Playlist activePlaylist=audioService.getPlaylist();
				// An empty or missing service playlist is replaced by the local one; a matching
				// one is adopted locally, so activity, adapter and service share the same object.
				if (activePlaylist == null || activePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.errorCount=0;
					audioService.setAutoPlay(false);
				} else {
					if (playlist.isSameAs(activePlaylist)) {
						playlist=activePlaylist;
						audioService.errorCount=0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter=(PlaylistAdapter)playlistView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(activePlaylist);
					}
				}
				// A pending autoplay runs here, once the service exists, and is then cleared.
				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex=-1;
					autoPlayPending=false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending=false;
				}
			}
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override public void onServiceDisconnected(ComponentName name)
		{ serviceBound=false; }
	};

	private ServiceConnection cacheConnection=new ServiceConnection() {
		@Override public void onServiceConnected(ComponentName name, IBinder binder) {
			// The shared cache file is selected before this activity's own cache file is merged
			// in, and only then does the reconciliation task start.
			audioCacheService=(AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound=true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadAndMergeFile("Audio488953_cache.dat");
			cacheUpdateTask=new CacheUpdateTask();
			cacheUpdateTask.activity=Audio488953.this;
			cacheUpdateTask.execute();
		}

		@Override public void onServiceDisconnected(ComponentName name) {
			cacheBound=false;
			infoLoadTask=null;
		}
	};

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action=intent.getAction();
			// Every broadcast is ignored unless the service is playing this playlist, so another
			// list's playback does not change this screen.
			if (!isPlayingThisPlaylist())
				return;
			if ("com.car.insurance.music.queen.broadcast.STATE_CHANGED".equals(action)) {
				String stateName=intent.getStringExtra("com.car.insurance.music.queen.extra.STATE");
				intent.getIntExtra("com.car.insurance.music.queen.extra.PLAYER_TYPE", 0);
				// valueOf throws on a missing or unknown state name.
				AudioService.PlayerState state=AudioService.PlayerState.valueOf(stateName);
				switch (state) {
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					showTimeIndicator();
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTime("0:00");
					break;

				// On stop the title is blanked unless it already shows no_track.
				case Stopped:
					if (seekBar == null)
						seekBar=(SeekBar)findViewById(R.id.seekbar);
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					showTimeIndicator();
					if (statusText != null)
						if (!statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
					break;

				case Playing:
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					showTimeIndicator();
					break;

				case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null)
						blinker.start();
					break;

				default:
					break;
				}
				// The rows are redrawn after every state change so per-row indicators follow the
				// player.
				RecyclerView.Adapter adapter=playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.car.insurance.music.queen.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition=intent.getIntExtra("com.car.insurance.music.queen.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			} else if ("com.car.insurance.music.queen.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackTitle=intent.getStringExtra("com.car.insurance.music.queen.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track; with the player stopped and a title already shown,
				// the title is blanked instead.
				if (trackTitle == null || trackTitle.length() == 0)
					trackTitle=getString(R.string.no_track);
				else if (audioService != null)
					if (audioService.getState() == AudioService.PlayerState.Stopped)
						if (statusText != null)
							if (!statusText.equals(getString(R.string.no_track)))
								trackTitle="";
				setTrackTitle(trackTitle);
			} else if ("com.car.insurance.music.queen.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.car.insurance.music.queen.broadcast.ERROR".equals(action)) {
				String errorMessage=intent.getStringExtra("com.car.insurance.music.queen.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Swaps in the playlist the manager produced and syncs it to the player.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action=intent.getAction();
			if ("com.car.insurance.music.queen.Audio488953.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the local playlist is replaced, because it compares the service's
				// list with the old local one.
				boolean updateService=true;
				if (audioService == null
					|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
					updateService=false;
				// The modes are read before the swap so the new playlist keeps the user's current
				// shuffle and repeat.
				Playlist.RepeatMode repeatMode=getRepeatMode();
				Playlist.ShuffleMode shuffleMode=getShuffleMode();
				Playlist updated=Audio488953_PlaylistManager.getCurrentPlaylist();
				if (updated != null) {
					playlist=updated;
					playlist.repeatMode=repeatMode;
					playlist.shuffleMode=shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// A freshly loaded playlist is written back through the manager straight away.
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.errorCount=0;
					}
					updatePlaybackUi();
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlayerState.Paused)
							if (blinker != null)
								blinker.start();
					}
				}
			} else if ("com.car.insurance.music.queen.Audio488953.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved copy, so the playlist is rebuilt by expanding it.
				expandPlaylist();
			} else if ("com.car.insurance.music.queen.Audio488953.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService=true;
				if (audioService == null
					|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
					updateService=false;
				Playlist.RepeatMode repeatMode=getRepeatMode();
				Playlist.ShuffleMode shuffleMode=getShuffleMode();
				Playlist updated=Audio488953_PlaylistManager.getCurrentPlaylist();
				if (updated != null) {
					playlist=updated;
					playlist.repeatMode=repeatMode;
					playlist.shuffleMode=shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.errorCount=0;
					}
				}
				// The spinner stops whether or not an expanded playlist was delivered.
				stopRefresh();
			} else if ("com.car.insurance.music.queen.Audio488953.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.car.insurance.music.queen.Audio488953.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status=intent.getStringExtra("com.car.insurance.music.queen.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws on an unknown status name; only ERROR_EXPANDING changes the
					// screen, by stopping the spinner.
					PlaylistStatus state=PlaylistStatus.valueOf(status);
					switch (state) {
					case ERROR_SAVING:
						break;

					case ERROR_LOADING:
						break;

					case ERROR_EXPANDING:
						stopRefresh();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action=intent.getAction();
			if (!"com.car.insurance.music.queen.SetRingtoneService.RINGTONE_SET".equals(action))
				"com.car.insurance.music.queen.SetRingtoneService.ERROR".equals(action);
		}
	}
}
