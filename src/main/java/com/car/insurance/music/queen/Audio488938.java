/*
 * Runs a screen that lists an audio playlist, controls playback through a bound AudioService and
 * manages per-track downloads through a bound AudioCacheService. The playlist is either built at
 * once from resource arrays or, when expandable, obtained from Audio488938_PlaylistManager, which
 * loads, expands and saves a JSON copy and answers with local broadcasts; PlaylistManagerReceiver
 * then installs the new playlist in the adapter and hands it to the service through
 * syncServicePlaylist. onStart binds both services and registers every receiver, and onStop
 * unbinds, unregisters and saves an expandable playlist, so the two must stay symmetric. Shuffle
 * and repeat choices are persisted in shared preferences and applied to both the activity's and
 * the service's playlist. A per-track context menu leads to sharing, cache actions, a track info
 * dialog filled by background metadata tasks, and a permission flow for setting a track as
 * ringtone, notification or alarm sound.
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

import static android.text.format.DateUtils.DAY_IN_MILLIS;

/**
 * Serves as the click listener for its own control buttons and as the row click and long-press
 * menu listener for PlaylistAdapter. Most state lives in instance fields declared further down,
 * shared between lifecycle callbacks, both service connections, the broadcast receivers and the
 * background cache task.
 */
public class Audio488938
	extends AndromoActivity
	implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{
	private static boolean staticFlag = true;

	/**
	 * Holds the last real swatch color from onToolbarSwatchReady; it is written only when that
	 * color is not the -1 sentinel.
	 */
	private int swatchColor;

	/**
	 * Static, so one checker is shared by every instance of this activity, including instances
	 * created on recreation.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// The candidate parent classes come from a string array resource rather than code, so
		// changing the navigation parents means editing that resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		// The analytics title uses the same string resource as the toolbar title set in onCreate,
		// so the two stay in step.
		return getString(R.string.Audio488938_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * The empty body replaces the inherited behavior entirely; no superclass call is made when the
	 * user leaves the activity.
	 */
	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		// Supplies the audio_main layout to the base class, which calls this hook itself; the
		// music control stub and the RecyclerView looked up in onCreate must exist in this layout.
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The superclass runs first so the layout and toolbar are in place before any findViewById
		// call below.
		super.onCreate(savedInstanceState);

		// Local Broadcast Manager
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		// The broadcast manager fetched just above must be set here, because onStart, which always
		// follows onCreate, registers all three receivers with it.
		setToolbarTitle(R.string.Audio488938_activity_title);

		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		// The control bar is inflated from its ViewStub before the play, pause, prev, next and
		// indicator buttons are looked up, so any of those views that come from music_controls can
		// be found. If the stub is absent, the lookups below return null and every use is
		// null-checked.
		if (musicControlsStub != null)
		{
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(-1); // Must remove or else Inflated view takes on the ID of the stub

			View view = musicControlsStub.inflate();
			if (view == null)
			{
				// A null inflation result hides the stub so it takes no space.
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		// Play and pause are cached in fields because updatePlayPauseButtons toggles their
		// visibility on every state change; the null check keeps an existing reference.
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

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            // The shuffle and repeat indicators act as buttons: onClick toggles shuffle and cycles
            // the repeat mode when they are tapped.
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            repeatIndicator.setOnClickListener(this);
        }

        // Recycler View
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The RecyclerView is assumed to be in the layout, since this call is not null-checked.
        // Fixed size tells it that adapter changes do not alter its own dimensions, which keeps
        // the many notifyDataSetChanged calls in this class from forcing a relayout of the parent.
        recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks a value not yet resolved; the result later selects the app name used as the
		// fallback share text.
		if (themeIndex == -1)
		{
			themeIndex = AppInfo.getAppNameResId(this);
		}

        // Restore state
        boolean restoredShowingTrackInfo = false;
		// Only a recreation carries a bundle. The keys read here must match those written in
		// onSaveInstanceState exactly, including the "LastBad7Html" spelling.
		// restoredShowingTrackInfo also turns true when a metadata fetch was in flight, so the
		// playlist load below treats that case like an open info dialog.
		if (savedInstanceState != null)
		{
		    restoredShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            showingTrackInfo = restoredShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null item means the progress dialog was waiting on a metadata fetch when the
            // old instance went away; onPrepareDialog reads gettingTrackInfo to start the fetch
            // when dialog 3 is shown.
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null)
            {
                restoredShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// setTrackTitle stores statusText again and also puts it on screen, so the title shown
			// before recreation reappears without waiting for the service.
			if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // A refresh animation requested before the options menu existed is carried over and
            // started in onCreateOptionsMenu.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent data = getIntent();
		// The auto-play request is read only on a fresh launch, so after a rotation the track is
		// not started a second time. -1 means no auto-play; a non-negative index is consumed by
		// setupAdapter or onServiceConnected.
		if (data != null && savedInstanceState == null)
        {
            autoPlayTrackIndex = data.getIntExtra("AutoPlayTrack", -1);
            data.getBooleanExtra("fromNotification", false);
        }

		// Ensure playlist consistency
		playFirstPending = false;

		// When the manager is already loading or expanding, no new request is sent; its result
		// arrives as a broadcast that PlaylistManagerReceiver handles once onStart registers it.
		if (!Audio488938_PlaylistManager.isLoadingOrExpanding(this))
		{
            // The track types and files arrays decide whether the playlist must be expanded by the
            // manager service or can be built here synchronously.
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio488938_track_types, R.array.Audio488938_track_files);

            //-- STATIC PLAYLIST --//

            if (!playlistIsExpandable)
            {
                // Static case: the playlist is built entirely from resource arrays, with its
                // assets under the given folder, and the adapter is set up at once. Shuffle and
                // repeat come from getShuffleMode and getRepeatMode, which prefer the persisted
                // values, and the class name serves as the playlist id.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio488938/playlist_8";
                builder = builder.withResources(this, R.array.Audio488938_track_files
                    , R.array.Audio488938_track_titles
                    , R.array.Audio488938_track_descriptions
                    , R.array.Audio488938_track_types
                );
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.playlistId = getClass().getName();
                playlist = builder.build();
                setupAdapter();
            }

            //-- EXPANDABLE PLAYLIST --//

            else
            {
                // Expandable case: the refresh menu action is enabled and a saved copy is
                // requested from the manager. Normally the maximum age passed is DAY_IN_MILLIS,
                // that is 86,400,000 ms; when the info dialog was open or being fetched before
                // recreation, 0 is passed instead.
                needRefreshAction = true;
                long maxAge = DAY_IN_MILLIS;
                if (showingTrackInfo || restoredShowingTrackInfo)
                {
                    maxAge = 0L;
                }

                loadPlaylist(maxAge);
            }
        }
		else
		{
			// Manager busy: on a fresh launch the expandable flag is recomputed and also decides
			// the refresh action, while after recreation the restored flag is kept. If an
			// expansion is running, the animation is requested; with no menu yet this only sets
			// startProgressWhenReady.
			if (savedInstanceState == null)
			{
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio488938_track_types, R.array.Audio488938_track_files);
			}
			if (Audio488938_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front, even when
		// nothing plays.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadInto(this, adLayout);

        // determine the rotation
        final WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        // getDefaultDisplay can return null, which leaves displayRotation at -1.
        final Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

		// -1 asks for theme-derived colors; onToolbarSwatchReady later repeats the call with a
		// real text color.
		applyToolbarColors(-1);
	} // onCreate()

	/**
	 * Passing -1 resolves toolbarColor from the primary color of the toolbar_theme overlay, and
	 * any other value is used directly; because opaque white is also -1 as an int, passing white
	 * takes the theme path. If the theme attribute resolves to 0, toolbarColor keeps its earlier
	 * value. The accent is derived from the same overlay relative to toolbarColor, or equals
	 * toolbarColor without that attribute. Transport icons, title and time texts get toolbarColor,
	 * and shuffle and repeat start with the accent.
	 */
	private void applyToolbarColors(int swatchTextColor)
	{
		//// If a text color hasn't yet been calculated, choose the toolbar color

		if (swatchTextColor == -1)
		{
			int attr = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
			if (attr != 0)
			{
				toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeOverlay(this, attr));
			}
		}
		else
		{
			toolbarColor = swatchTextColor;
		}

		//// Find accent color

		toolbarAccentColor = toolbarColor;
		int attr = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
		if (attr != 0)
		{
			toolbarAccentColor = ThemeUtils.getSwatchColor(ThemeUtils.getThemeOverlay(this, attr), toolbarColor);
		}

		//// Update colors

		// Music controls

		ImageView playIcon = (ImageView)findViewById(R.id.play);
		if (playIcon != null)
		{
			// SRC_IN keeps the icon's shape and replaces its pixels with the given color, so the
			// drawable's own color does not matter.
			playIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
		if (pauseIcon != null)
		{
			pauseIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(toolbarColor);
        }

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null)
        {
            currentTime.setTextColor(toolbarColor);
        }

        ImageView prevIcon = (ImageView)findViewById(R.id.prev);
        if (prevIcon != null)
        {
            prevIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

		ImageView nextIcon = (ImageView)findViewById(R.id.next);
		if (nextIcon != null)
		{
			nextIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
		{
			// The indicators start with the accent tint; updateShuffleIndicator and
			// updateRepeatIndicator switch them to toolbarColor when their mode is active.
			shuffle.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null)
		{
			repeat.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null)
		{
			totalTime.setTextColor(toolbarColor);
		}
	}


	@Override
	protected void onToolbarSwatchReady(int color, int bodyTextColor)
	{
		// -1 means no swatch was found, so the control bar background stays as it was; the text
		// color is still applied below, and a -1 text color falls back to the theme color.
		if (color != -1)
		{
			swatchColor = color;
			LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControlsLayout != null)
			{
				int colorFilter = swatchColor;
				musicControlsLayout.setBackgroundColor(colorFilter);
			}
		}
		applyToolbarColors(bodyTextColor);
	}

	private static String getEventName()
	{
		// Evaluates to "audio_event" on every call, since the lowercase conversion runs on a
		// constant.
		return "Audio".toLowerCase() + "_event";
	}

    // Lifecycle events

	@Override
	public void onStart()
	{
		// Runs on every return to the foreground, and everything bound or registered here is
		// released in onStop. The player type is re-read because it can change while the activity
		// is stopped. The final updatePlaybackUi call shows the idle state until a service is
		// attached, or the live state if the service reference is already set.
		super.onStart();

		// Set the player type in case the user changed it in Settings
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding happens only when the service is neither bound nor in the middle of binding, so
        // a second onStart before the connection callback does not bind twice. The PLAYER_TYPE
        // extra is 0, as in onClick and the download-then-play intent.
        if (!serviceBound && !bindingInProgress)
		{
			bindingInProgress = true;
			Intent serviceStart = new Intent("com.car.insurance.music.queen.audio.action.START", null, this, AudioService.class);
            serviceStart.putExtra("com.car.insurance.music.queen.extra.PLAYER_TYPE", 0);
			bindService(serviceStart, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound whenever cacheBound is false; cacheBound only turns true in
		// its onServiceConnected, which also starts PlaylistCacheTask.
		if (!cacheBound)
		{
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Audio Service
		if (audioServiceReceiver == null)
		{
			// Each receiver is created and registered only while its field is null; onStop
			// unregisters it and sets the field back to null, so each start and stop pair
			// registers it once.
			final IntentFilter audioServiceFilter = new IntentFilter("com.car.insurance.music.queen.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.car.insurance.music.queen.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.car.insurance.music.queen.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.car.insurance.music.queen.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.car.insurance.music.queen.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}

		// Set Ringtone Service
        if (setRingtoneReceiver == null)
        {
            // SetRingtoneService reports its outcome on these two actions.
            final IntentFilter setRingtoneFilter = new IntentFilter("com.car.insurance.music.queen.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.car.insurance.music.queen.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

		// Playlist Manager
		if (playlistManagerReceiver == null)
		{
			// These five actions cover the outcomes of the load, save and expand requests sent by
			// loadPlaylist, savePlaylist and expandPlaylist.
			final IntentFilter playlistManagerFilter = new IntentFilter("com.car.insurance.music.queen.Audio488938.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.car.insurance.music.queen.Audio488938.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.car.insurance.music.queen.Audio488938.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.car.insurance.music.queen.Audio488938.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.car.insurance.music.queen.Audio488938.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
			}
		}

		// UI
		updatePlaybackUi();
	}

	@Override
	protected void onRestart()
	{
		// Only expandable playlists are refreshed on return, since a playlist built from resources
		// cannot change. A manager status of EXPANDED triggers a new expansion, SAVED loads the
		// saved copy with a one-day maximum age, and any other status does nothing.
		super.onRestart();

		if (playlistIsExpandable)
		{
			AdHelper.refresh();

			PlaylistStatus playlistStatus = Audio488938_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED)
			{
				long maxAge = DAY_IN_MILLIS;
				loadPlaylist(maxAge);
			}
		}
	} // onRestart()

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Remember scroll position
		saveListPosition();

		// Just above, saveListPosition writes the first fully visible row and the player state to
		// this activity's private preferences each time it leaves the foreground.
		// retainingInstance is cleared here and set again only in
		// onRetainCustomNonConfigurationInstance.
		retainingInstance = false;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout   adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadInto(this, adLayout);
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// An expandable playlist is saved on each stop, unless the manager is already saving or
		// expanding, in which case a second request is not queued behind it.
		if (playlistIsExpandable)
		{
			boolean savingOrExpanding = Audio488938_PlaylistManager.isSavingOrExpanding(this);
			if (!savingOrExpanding)
			{
				savePlaylist();
			}
		}

		if (cacheTask != null)
		{
			// Cancelling with interruption ends the reconcile loop at its next isCancelled check
			// and keeps onPostExecute from redrawing the list.
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound)
		{
			// Unbinding clears both flags so the next onStart binds again; audioService itself is
			// kept until onDestroy.
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindingInProgress = false;
		}
		if (cacheBound)
		{
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}

		// Audio Service
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Set Ringtone Service
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		// Playlist Manager
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		// The cached title view, just above, and the seek bar are dropped so the next start finds
		// them again; setTrackTitle and updatePlaybackUi re-find them on demand.
		seekBar = null;

		// Collapses the refresh action view and clears startProgressWhenReady, so a recreated menu
		// does not restart the animation.
		stopRefreshAnimation();
	}

	@Override
	public void onDestroy()
	{
		// The metadata fetch is cancelled and its item cleared before the superclass runs, so
		// nothing from it carries over from this instance.
		if (metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}
		gettingTrackInfo = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Called when a configuration change keeps a non-configuration instance; the flag records
		// this until the next onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Writes the keys onCreate reads back. The item being fetched is stored only when
		// non-null, and an absent key reads back as null. The scroll offset is captured only while
		// the info dialog is shown and its view exists; otherwise the key is absent and onCreate
		// restores 0.
		super.onSaveInstanceState(outState);

		if (gettingTrackInfo != null)
		{
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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

        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// All restoring is done in onCreate from the same bundle; this override only calls
		// through.
		super.onRestoreInstanceState(savedInstanceState);
	}


	private void expandPlaylist()
	{
		// The manager is started through the application context with the resource ids of files,
		// titles, descriptions and track types, the target file name and SAVE_AFTER_EXPANDING. The
		// builder here is given no tracks, only folder, modes and id, and it reaches the manager
		// through the static setCurrentPlaylist before the service starts. The outcome returns
		// through the PLAYLIST_EXPANDED or ERROR broadcasts that PlaylistManagerReceiver listens
		// for.
		Intent intent = new Intent("com.car.insurance.music.queen.Audio488938.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio488938_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Audio488938/playlist_8";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.playlistId = getClass().getName();
		Audio488938_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.FILES_RES_ID", R.array.Audio488938_track_files);
		intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio488938_track_titles);
		intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio488938_track_descriptions);
		intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio488938_track_types);
		intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.FILENAME", USER_PLAYLIST_FILENAME);
		intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Starts the refresh animation, or defers it until the menu exists; PLAYLIST_EXPANDED or
		// ERROR_EXPANDING stops it.
		startRefreshAnimation();
	}

	private void setupAdapter()
	{
        // Without the list view there is nothing to bind, and the auto-play step below is skipped
        // as well.
        if (recyclerView == null)
        {
            return;
        }

		// Ensure that there is an adapter
		if (recyclerView.getAdapter() == null)
		{
			// The adapter is created once, with this activity as both click and context menu
			// listener; later calls only hand it the new playlist through setPlaylist.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio488938));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// Restore the scroll position
		restoreListPosition();

		// Auto-play?
		if (playlist != null && audioService != null)
		{
			// Auto-play needs both a playlist and a bound service; if the service is not bound
			// yet, nothing happens here and onServiceConnected plays the pending index later. A
			// requested index is consumed whether or not it played, so it is tried at most once
			// here.
			if (autoPlayTrackIndex >= 0)
			{
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Auto-play interrupts the service only while it is stopped or paused on
				// another playlist. Audio that is playing, or a paused copy of this playlist, is
				// left alone.
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			}
			else if (playFirstPending)
			{
				// playFirstPending starts track 0 under the same rule as an auto-play index: only
				// a stopped service, or one paused on another playlist, is interrupted.
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(0);
				}
			}
			else
            {
                // With nothing pending the method ends here, leaving playFirstPending untouched.
                return;
            }
			playFirstPending = false;
		}
	}

	// PlaylistAdapter.ItemClickListener
	@Override
	public final void onItemClick(int trackIndex)
	{
		// Is the position valid?
		if (trackIndex < 0)
		{
			// Negative indices, including RecyclerView.NO_POSITION (-1), are ignored.
			return;
		}

		playTrack(trackIndex);
		getEventName();
		getActivityTitleForAnalytics();
	}

	private void playTrack(int trackIndex)
	{
		if (playlist != null)
		{
			// The activity's cursor moves even without a bound service, so a later Play press,
			// which sends getCurrentIndex(), starts from this track.
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // Playback starts only when the adapter has an item at that index and the service is
        // bound. The service gets this playlist, a reset error count and auto-play turned off,
        // then receives the index through its own play action; without an adapter nothing plays.
        if ((adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoPlay(false);

            Intent playTrackIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playTrackIntent.putExtra("com.car.insurance.music.queen.extra.TRACK_INDEX", trackIndex);
            startService(playTrackIntent);

			// Force recreation of the track title view
			trackTitleView = null;

			// If the binding was lost while audioService is still set, the same play intent is
			// used to bind again and the UI refreshes in onServiceConnected; otherwise it
			// refreshes right away.
			if (!serviceBound)
			{
				bindingInProgress = true;
				bindService(playTrackIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else updatePlaybackUi();
        }
	}

	private SharedPreferences getActivityPreferences()
	{
		// Mode 0 is Context.MODE_PRIVATE. This file holds the shuffle and repeat choices and is
		// separate from getPreferences, which holds the list position.
		return getSharedPreferences("com.car.insurance.music.queen.AudioActivity", 0);
	}

	/**
	 * Applies the mode to the service and the activity's playlist, redraws the indicator and
	 * persists the enum name under REPEAT_MODE so getSavedRepeatMode can parse it back. A null or
	 * empty message shows no toast, which is how the options menu changes modes silently.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, final String messageText)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		// Save setting to shared preferences
		SharedPreferences prefs = getActivityPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit(); // Must commit to synchronize to disk
			}
		}

		// Show message as toast
		if (messageText != null && (messageText != null && messageText.length() > 0))
		{
			showToast(messageText);
		}
	}

	/**
	 * The activity playlist is reshuffled whenever SHUFFLE is chosen, even if it was already
	 * shuffled. The service's playlist gets the same mode but is shuffled separately only when
	 * there is no activity playlist or its order differs from the activity's. When both fields
	 * point to one Playlist object, as onServiceConnected can arrange, the first shuffle has
	 * already reordered it.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode mode, final String messageText)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			Playlist activityPlaylist = playlist;
			if (mode == Playlist.ShuffleMode.SHUFFLE && (activityPlaylist == null || !servicePlaylist.hasSameOrder(activityPlaylist)))
			{
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		// Save setting to shared preferences
		SharedPreferences prefs = getActivityPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// The key is PLAYLIST_MODE; getSavedShuffleMode reads the same key.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit(); // Must commit to synchronize to disk
			}
		}

		// Show message as toast
		if (messageText != null && (messageText != null && messageText.length() > 0))
		{
			showToast(messageText);
		}
	}

	/**
	 * The persisted choice wins. Because getSavedRepeatMode supplies OFF when nothing is stored,
	 * it returns null only when no preferences object is available, and only then are the
	 * playlist's and the service's modes consulted, ending at OFF. Example: on a first run, with a
	 * playlist whose repeatMode is ALL_TRACKS, this still returns OFF until the user picks a mode.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		// Has the user set a persisted value?
		Playlist.RepeatMode mode = getSavedRepeatMode();
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else
			{
				mode = audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same precedence as getRepeatMode: the stored value, defaulting to SEQUENTIAL, normally
	 * decides, and the playlist or service is consulted only when preferences are unavailable.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		// Has the user set a persisted value?
		Playlist.ShuffleMode mode = getSavedShuffleMode();
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else
			{
				mode = audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private Playlist.RepeatMode getSavedRepeatMode()
	{
		Playlist.RepeatMode mode = null;

		SharedPreferences prefs = getActivityPreferences();
		if (prefs != null)
		{
			// Enum.valueOf throws IllegalArgumentException if the stored string is not the name of
			// a RepeatMode constant; setRepeatMode always stores mode.name().
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return mode;
	}

	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		Playlist.ShuffleMode mode = null;

		SharedPreferences prefs = getActivityPreferences();
		if (prefs != null)
		{
			// Same parsing rule; setShuffleMode stores mode.name() under this key.
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return mode;
	}


	private void restoreListPosition()
	{
		// getPreferences uses a file private to this activity, separate from
		// getActivityPreferences. With no saved value the list scrolls to row 0.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}


	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			// The first completely visible row is stored, not a partly scrolled one; when no row
			// is fully visible, for example in an empty list, NO_POSITION (-1) is replaced by 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
			{
				index = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);
					if (playlist != null)
					{
						// The playlist's player state name and current index are stored alongside
						// the scroll index in the same commit.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// showShareMenu decides whether the share action sits on the toolbar with its icon or is
		// removed from the menu.
		if (showShareMenu)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh action exists only for expandable playlists; its MenuItem is kept so
		// startRefreshAnimation and stopRefreshAnimation can expand and collapse it. An animation
		// requested before the menu existed is started here.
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

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null)
		{
			SubMenu shuffleSubmenu = shuffleMenuItem.getSubMenu();
			if (shuffleSubmenu != null)
			{
				// Checks the submenu item for the current shuffle mode: SEQUENTIAL checks "off",
				// anything else "on". Because getShuffleMode prefers the stored value, the check
				// mark agrees with the indicator.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				MenuItem shuffleModeItem = shuffleSubmenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleModeItem != null)
                {
                    shuffleModeItem.setChecked(true);
                }
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null)
		{
			SubMenu repeatSubmenu = repeatMenuItem.getSubMenu();
			if (repeatSubmenu != null)
			{
				Playlist.RepeatMode repeatModeId;
				repeatModeId = getRepeatMode();
				int repeatModeMenuId = R.id.repeat_mode_off;
				// A mode without a case keeps the initial repeat_mode_off id.
				switch (repeatModeId)
				{
				case OFF:
					repeatModeMenuId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					repeatModeMenuId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					repeatModeMenuId = R.id.repeat_mode_all;
					break;
				}
				MenuItem repeatModeItem = repeatSubmenu.findItem(repeatModeMenuId);
				if (repeatModeItem != null)
                {
                    repeatModeItem.setChecked(true);
                }
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
		// With a current service track, the now-playing title, unless it is the no_track text, is
		// wrapped in listening_to, and a shareable item's URI follows after a space; an empty
		// title shares the URI alone. Without a service track, the playlist's current item goes
		// through buildShareText. Text that is still empty falls back to listening_to with the app
		// name.
		case R.id.share:
			{
				String activityName = "";
				if (audioService != null && audioService.hasTrack())
				{
					final String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						activityName = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isShareable())
					{
						// Separate the URL from the text with a space
						if (activityName.length() > 0)
						{
							activityName += " ";
						}
						activityName += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					activityName = buildShareText(playlist.getCurrentItem());
				}

				if (activityName.length() == 0)
				{
					activityName = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));
				}
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(Intent.EXTRA_TEXT, activityName);
				startActivity(sharingIntent);
				handled = true;
			}
			break;
		case R.id.stop:
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
		// The shuffle cases leave handled false, so after the mode changes the item is also passed
		// to the superclass.
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
        // The repeat cases count as handled only with a playlist; without one the mode is not
        // changed and the superclass receives the item.
        case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
            break;
        case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
            break;
        case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
            break;
		case R.id.refresh:
            // The scroll position is saved first so setupAdapter can restore it when the expanded
            // playlist arrives.
            saveListPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
        // This action always reports that there is no current track; it does not scroll the list.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
		}
		return handled ? true : super.onOptionsItemSelected(item);
	}

	/**
	 * True only when the bound service's playlist is the same playlist as this activity's, as
	 * judged by isSameAs; many UI paths use it to ignore a service that plays another playlist.
	 */
	private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

	// Context Menu

    // PlaylistAdapter.ContextMenuListener
	@Override
	public final void populateContextMenu(ContextMenu menu, int trackIndex)
	{
		// Each item carries the track index as its item id and the action as its group id: 6 track
		// info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share. onContextItemSelected
		// decodes both, so the numbers must stay in step. An invalid index yields an empty menu,
		// and the info entry needs an existing item.
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			//// Menu title is the track title
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			//// Track actions

			// Must have Telephony service mode (i.e. GSM or CDMA) to set Ringtone
			if (canSetRingtone && hasPhoneService())
            {
                // The ringtone entry is also withheld on devices without phone service.
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
			if (canSetNotificationSound)
            {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
			if (canSetAlarmSound)
            {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
			if (canShareFromMenu)
            {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
		}
	}

    /**
     * These three codes serve as the storage permission request codes and also select the sound to
     * set; they map to ringtone types 1, 2 and 4 in setAsRingtoneOrSound, so the alarm code is 3
     * but its type is 4.
     */
    private static final int REQUESTED_PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
    private static final int REQUESTED_PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND = 2;
    private static final int REQUESTED_PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND = 3;

    /**
     * Activity-result code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUESTED_PERMISSION_REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Pending permission state: the request code and, in pendingRingtoneType, the track index
     * waiting for a grant; -1 in either means nothing is pending. The deny, cancel and completion
     * paths below reset both.
     */
    private int permissionRequestCode = -1;
    private int pendingRingtoneType = -1;

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = false;

        // The item id is the track index set in populateContextMenu; -1 marks an item not built
        // there and goes to the superclass.
        final int trackIndex = item.getItemId();
        if (trackIndex == -1)
        {
            return super.onContextItemSelected(item);
        }

        // Groups without a case go to the superclass; every listed group returns true, even when
        // its flag or state made it do nothing.
        switch (item.getGroupId())
        {
        //// Track actions
        case 1:
            if (canSetRingtone)
            {
                // Two-step flow: with WRITE_SETTINGS already allowed, go straight to the storage
                // permission; otherwise the write-settings screen opens first and onActivityResult
                // continues with the storage step.
                if (canWriteSettings())
                {
                    requestStoragePermission(REQUESTED_PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, trackIndex);
                }
                else
                {
                    requestWriteSettings(REQUESTED_PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, trackIndex);
                }
            }
            break;
        case 2:
            if (canSetNotificationSound)
            {
                if (canWriteSettings())
                {
                    requestStoragePermission(REQUESTED_PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND, trackIndex);
                }
                else
                {
                    requestWriteSettings(REQUESTED_PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND, trackIndex);
                }
            }
            break;
        case 3:
            if (canSetAlarmSound)
            {
                if (canWriteSettings())
                {
                    requestStoragePermission(REQUESTED_PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND, trackIndex);
                }
                else
                {
                    requestWriteSettings(REQUESTED_PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND, trackIndex);
                }
            }
            break;
        case 4:
            if (canShareFromMenu)
            {
                // Shares one chosen row via buildShareText; without a playlist or item a toast is
                // shown and no share activity starts.
                Intent sharingIntent = null;
                if (playlist != null)
                {
                    AudioItem clickedItem = playlist.getItem(trackIndex);
                    if (clickedItem != null)
                    {
                        String shareActivityText = buildShareText(clickedItem);

                        if (shareActivityText.length() == 0)
                        {
                            shareActivityText = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));
                        }
                        sharingIntent = new Intent(Intent.ACTION_SEND);
                        sharingIntent.setType("text/plain");
                        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareActivityText);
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
                if (sharingIntent != null)
                {
                    startActivity(sharingIntent);
                }
            }
            break;

        //// Cacheable download actions
        case 11:
            {
                if (playlist != null)
                {
                    AudioItem clickedItem = playlist.getItem(trackIndex);
                    // Download-then-play applies only to downloadable, non-live items; other items
                    // are skipped without a message.
                    if (clickedItem != null && clickedItem.isDownloadable() && !clickedItem.type.isLiveStream())
                    {
                        // Create a callback into the service so that it can immediately start the selected
                        // item after caching is done.  Make sure the requestCode is not reused and
                        // causes an intent to match a prior can-only-be-used-once-intent.
                        final int requestCode = RequestCodes.next();
                        final Playlist clickedPlaylist = playlist;
                        final String clickedItemTitle = clickedItem.title;

                        // The play intent names AudioService directly, since audioService may be
                        // null here. It carries the track index, player type 0, this playlist's
                        // id, the manager's action prefix, the title when non-empty, and a
                        // PendingIntent for loading USER_PLAYLIST_FILENAME.
                        Intent trackIntent = new Intent("com.car.insurance.music.queen.audio.action.PLAY", null, this, AudioService.class);
                        trackIntent.putExtra("com.car.insurance.music.queen.extra.TRACK_INDEX", trackIndex);
                        trackIntent.putExtra("com.car.insurance.music.queen.extra.PLAYER_TYPE", 0);
                        if (clickedPlaylist != null)
                        {
                            trackIntent.putExtra("com.car.insurance.music.queen.extra.PLAYLIST_ID", clickedPlaylist.id);
                        }
                        trackIntent.putExtra("com.car.insurance.music.queen.extra.PLAYLIST_MANAGER_PREFIX", Audio488938_PlaylistManager.getActionPrefix());

                        if (clickedItemTitle != null && !clickedItemTitle.isEmpty())
                        {
                            trackIntent.putExtra("com.car.insurance.music.queen.extra.TITLE", clickedItemTitle);
                        }
                        Intent payloadIntent = Audio488938_PlaylistManager.createLoadIntent(this, USER_PLAYLIST_FILENAME);
                        PendingIntent payloadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), payloadIntent, 0);
                        trackIntent.putExtra("com.car.insurance.music.queen.extra.PLAYLIST_LOAD_INTENT", payloadPendingIntent);

                        // PendingIntent matching ignores extras, so the fresh request code from
                        // RequestCodes.next() is what keeps two downloads with different track
                        // indices from sharing one PendingIntent.
                        PendingIntent autoplayPendingIntent = PendingIntent.getService(this, requestCode, trackIntent, 0);

                        if (autoplayPendingIntent != null)
                        {
                            // Start downloading.  After it is complete, the 'done' handler will run the pending intent
                            // and cause audio to play.
                            if (audioCacheService != null)
                            {
                                // A bound cache service takes the URI and pending intent directly;
                                // when it is unbound, the same request goes out as a DOWNLOAD
                                // intent with AUTOPLAY true.
                                audioCacheService.startDownload(clickedItem.uri, false, true, autoplayPendingIntent);
                            }
                            else // Service not bound --> fire-and-forget
                            {
                                Intent cacheIntent = new Intent("com.car.insurance.music.queen.AudioCache.action.DOWNLOAD");
                                cacheIntent.setClass(getApplicationContext(), AudioCacheService.class);

                                cacheIntent.putExtra("com.car.insurance.music.queen.extra.FROM_URI", clickedItem.uri);
                                cacheIntent.putExtra("com.car.insurance.music.queen.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.car.insurance.music.queen.extra.AUTOPLAY_INTENT", autoplayPendingIntent);

                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;
        // Queues a download without playback, again only for downloadable, non-live items,
        // directly or by intent depending on whether the cache service is bound.
        case 12:
            {
                if (playlist != null)
                {
                    AudioItem clickedItem = playlist.getItem(trackIndex);
                    if (clickedItem != null)
                    {
                        if (clickedItem.isDownloadable() && !clickedItem.type.isLiveStream())
                        {
                            // Queue track for downloading
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadFile(clickedItem.uri);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.car.insurance.music.queen.AudioCache.action.DOWNLOAD");
                                downloadIntent.setClass(getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.car.insurance.music.queen.extra.FROM_URI", clickedItem.uri);
                                downloadIntent.putExtra("com.car.insurance.music.queen.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                }
            }
            break;

        // Cancelling goes only through a bound cache service; with it unbound nothing happens.
        case 13:
            if (playlist != null)
            {
                if (audioCacheService != null)
                {
                    AudioItem clickedItem = playlist.getItem(trackIndex);
                    if (clickedItem != null)
                    {
                        audioCacheService.cancelDownload(clickedItem.uri);
                    }
                }
            }
            break;

        //// Cache manager actions

        case 14:
            // Groups 14 and 15 both play the chosen track through playTrack.
            playTrack(trackIndex);
            getEventName();
            getActivityTitleForAnalytics();
            break;
        case 15:
            playTrack(trackIndex);
            getEventName();
            getActivityTitleForAnalytics();
            break;
        // Pauses only when the service is playing this playlist and the chosen row is its current
        // track; the error count and auto-play flag are reset as in playTrack.
        case 16:
            {
                boolean isPlayingTrackInThisPlaylist = playlist != null && isPlayingThisPlaylist();
                if (audioService != null && isPlayingTrackInThisPlaylist && playlist != null)
                {
                    boolean isPlayable = playlist.isCurrent(trackIndex);
                    if (isPlayable)
                    {
                        // Stop autoplay
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);

                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
            }
            break;
        // Same guard as group 16, but sends the stop action.
        case 17:
            {
                boolean isPlayingTrackInThisPlaylist = playlist != null && isPlayingThisPlaylist();
                if (audioService != null && isPlayingTrackInThisPlaylist && playlist != null)
                {
                    boolean isPlayable = playlist.isCurrent(trackIndex);
                    if (isPlayable)
                    {
                        // Stop autoplay
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);

                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
            }
            break;
        // Resets a track's stored progress to 0. For the current track of this playlist the
        // service also seeks to 0; for other rows only the cache service's progress is reset, and
        // only if it is bound. The list redraws when either happened.
        case 18:
            {
				boolean isPlayingTrackInThisPlaylist = playlist != null && isPlayingThisPlaylist();
                if (audioService != null && playlist != null)
                {
	                boolean isPlayable = playlist.isCurrent(trackIndex);
					if (isPlayingTrackInThisPlaylist && isPlayable)
					{
	                    // Stop autoplay
	                    audioService.errorCount = 0;
	                    audioService.setAutoPlay(false);
	                    audioService.seekTo(0);
	                    handled = true;

	                    if (audioCacheService != null)
	                    {
	                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
	                        handled = true;
	                    }
	                }
	                else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        handled = true;
                    }

                    if (handled)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;
        case 19:
            // Cancel downloading and delete downloaded file
            if (playlist != null)
            {
                AudioItem clickedItem = playlist.getItem(trackIndex);
                if (clickedItem != null)
                {
                    // A bound cache service deletes the file directly; otherwise a DELETE intent
                    // is started on AudioCacheService.
                    if (audioCacheService != null)
                    {
                        audioCacheService.deleteCachedFile(clickedItem.uri);
                    }
                    else // Service not bound --> fire-and-forget
                    {
                        Intent cacheIntent = new Intent("com.car.insurance.music.queen.AudioCache.action.DELETE");
                        cacheIntent.setClass(getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.car.insurance.music.queen.extra.FROM_URI", clickedItem.uri);
                        startService(cacheIntent);
                    }
                }
            }
            break;

        case 6:
            if (playlist != null)
            {
                AudioItem clickedItem = playlist.getItem(trackIndex);
                if (clickedItem != null)
                {
                    // The item is parked in gettingTrackInfo before the progress dialog opens,
                    // because onPrepareDialog for id 3 reads it there to start the metadata fetch.
                    gettingTrackInfo = clickedItem;
                    showDialog(3);
                }
            }
            break;

        default:
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Stores the request code and track index first so the asynchronous callbacks can resume. If
     * WRITE_EXTERNAL_STORAGE is already granted, the sound is set at once, code 1 as type 1, code
     * 2 as type 2 and code 3 as type 4, and the pending state is cleared. Otherwise a rationale
     * dialog comes first or the permission is requested directly, and onRequestPermissionsResult
     * finishes the job.
     */
    private void requestStoragePermission(final int permissionRequestCode, final int trackIndex)
    {
        // Save the parameters in case the permission is requested and the
        // activity is recreated.
        this.permissionRequestCode = permissionRequestCode;
        pendingRingtoneType = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                DialogInterface.OnClickListener yesNoDialogHandler = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The listener reads the request code from the field rather than
                                // the parameter; both hold the same value unless another request
                                // replaced it while the dialog was open.
                                ActivityCompat.requestPermissions(Audio488938.this, new String[]{
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio488938.this.permissionRequestCode
                                );
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining, like cancelling below, drops the pending request.
                                Audio488938.this.permissionRequestCode = -1;
                                Audio488938.this.pendingRingtoneType = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelDialogHandler = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        Audio488938.this.permissionRequestCode = -1;
                        Audio488938.this.pendingRingtoneType = -1;
                    }
                };

                // Show the explanation
                String infoText = getString(R.string.file_save_permission_request);
                showConfirmDialog(infoText, yesNoDialogHandler, cancelDialogHandler);
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode
                );
            }
        }
        else
        {
            switch (permissionRequestCode)
		    {
                case REQUESTED_PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
		            setAsRingtoneOrSound(trackIndex, 1);
			        break;
		        case REQUESTED_PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND:
			        setAsRingtoneOrSound(trackIndex, 2);
			        break;
		        case REQUESTED_PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND:
			        setAsRingtoneOrSound(trackIndex, 4);
			        break;
		    }
            this.permissionRequestCode = -1;
            this.pendingRingtoneType = -1;
        }
    }

    /**
     * One listener serves both buttons and switches on which was pressed; pressing back goes to
     * the cancel listener instead.
     */
    private void showConfirmDialog(String info, final DialogInterface.OnClickListener yesNoDialogHandler, final DialogInterface.OnCancelListener cancelDialogHandler)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(info)
            .setPositiveButton(android.R.string.ok, yesNoDialogHandler)
            .setNegativeButton(android.R.string.cancel, yesNoDialogHandler)
            .setOnCancelListener(cancelDialogHandler)
            .create()
            .show();
    }

    /**
     * Results for codes 1 to 3 set the sound for the track index kept in pendingRingtoneType. An
     * empty grantResults array, which Android delivers when the request is interrupted, or a
     * denial does nothing. The pending state is cleared in all cases, including codes passed to
     * the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUESTED_PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtoneOrSound(pendingRingtoneType, 1);
                }
                break;
            case REQUESTED_PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtoneOrSound(pendingRingtoneType, 2);
                }
                break;
            case REQUESTED_PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtoneOrSound(pendingRingtoneType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        pendingRingtoneType = -1;
    }

    private void requestWriteSettings(final int permissionRequestCode, final int trackIndex)
    {
        // Save the parameters in case the permission is requested and the
        // activity is recreated.
        this.permissionRequestCode = permissionRequestCode;
        pendingRingtoneType = trackIndex;

        DialogInterface.OnClickListener yesNoDialogHandler = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                case DialogInterface.BUTTON_POSITIVE:
                    // Opens the system screen where the user allows this app to modify system
                    // settings; the package URI must name this app's package. The result arrives
                    // in onActivityResult under code 50.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.car.insurance.music.queen"));
                    startActivityForResult(intent, REQUESTED_PERMISSION_REQUEST_CODE_WRITE_SETTINGS);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    Audio488938.this.permissionRequestCode = -1;
                    Audio488938.this.pendingRingtoneType = -1;
                    break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelDialogHandler = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                Audio488938.this.permissionRequestCode = -1;
                Audio488938.this.pendingRingtoneType = -1;
            }
        };

        // Show the explanation
        String infoText = getString(R.string.write_settings_permission_request);
        showConfirmDialog(infoText, yesNoDialogHandler, cancelDialogHandler);
    }

    private boolean canWriteSettings()
    {
        // Settings.System.canWrite exists from API 23 (M); on older versions the permission is
        // treated as already held.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Text shown in the track info dialog; showTrackInfo fills these and onSaveInstanceState
     * stores them, so an open dialog survives recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog, reset to 0 for each new item and restored after the dialog
     * is laid out.
     */
    int trackInfoScrollY;

    /**
     * The item whose metadata is being fetched: set from the context menu, cleared when the fetch
     * finishes, fails or is cancelled, and saved across recreation.
     */
    AudioItem gettingTrackInfo;

    /**
     * The running metadata task, kept so the progress dialog's cancel listener and onDestroy can
     * stop it.
     */
    MetadataTask metadataTask;
    /**
     * Compared with an item's URI by isNewMetadataUrl; a live stream whose URI matches is shown
     * with empty stream info instead of being fetched again. It is volatile so a write on one
     * thread is visible to others.
     */
    volatile String lastBadHtml;

    /**
     * Receives the result of a metadata fetch. The task fields are cleared at once on the calling
     * thread, and the dialog swap then runs through the main-thread handler: the progress dialog
     * is removed and the info dialog shown with the text composed below.
     */
    void showTrackInfo(final AudioItem clickedItem, final StreamInfo streamInfo)
    {
        // Done with it now
        metadataTask = null;
        gettingTrackInfo = null;

        // To get around IllegalStateException, run in UI thread
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);

                    // Get updated fields
                    if (streamInfo != null && streamInfo != StreamInfo.empty())
                    {
                        String divider = System.getProperty("line.separator");
                        // Example: for item title "Radio" and song title "Tune", the dialog title
                        // is "Radio", two line separators, then "Tune"; an empty song title leaves
                        // just "Radio".
                        if (streamInfo.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = clickedItem.title + divider + divider + streamInfo.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = clickedItem.title;
                        }
                        // The stream summary has five lines: online or offline, current and unique
                        // listeners, peak, maximum, and bitrate, each followed by the line
                        // separator except the last.
                        StringBuilder summary = new StringBuilder();

                        // Any non-zero status counts as online.
                        String status = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        summary.append(status).append(divider);

                        summary.append(getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners)).append(divider);
                        summary.append(getString(R.string.metadata_peak_listeners, streamInfo.peakListeners)).append(divider);
                        summary.append(getString(R.string.metadata_max_listeners, streamInfo.maxListeners)).append(divider);
                        summary.append(getString(R.string.metadata_bitrate, streamInfo.bitrate));

                        trackInfoShoutcast = summary.toString();
                    }
                    else
                    {
                        trackInfoTitle = clickedItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared for every item, so onPrepareDialog hides
                    // those sections and only title, stream summary and description can appear.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = clickedItem.description;

                    // A new item always opens scrolled to the top.
                    trackInfoScrollY = 0;

                    // showingTrackInfo must be set before showDialog(2), because onPrepareDialog
                    // fills the view only while it is true.
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewMetadataUrl(clickedItem.uri);
                }
            });
        }
    }

    // Returns true if the given URL is not the last one that returned bad HTML
    private boolean isNewMetadataUrl(String html)
    {
        // Returns false for null and for the URI stored in lastBadHtml, true for any other value.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * True while the info dialog is visible; cleared by its OK button or by cancelling, and saved
     * across recreation.
     */
    boolean showingTrackInfo;
    /**
     * The info dialog's content view, inflated once when dialog 2 is created and refilled by
     * onPrepareDialog on every show.
     */
    private View trackInfoView;

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        // Managed dialogs: each id is created once and reused until removeDialog, while
        // onPrepareDialog runs on every showDialog. Id 2 is the track info dialog and id 3 the
        // progress dialog shown while metadata loads.
        switch (id)
        {
        case 2: // Track info
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // Both the OK button and cancelling clear showingTrackInfo, so a closed dialog is
                // neither refilled nor treated as open by the next save.
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    showingTrackInfo = false;
                }
            }
            ).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        showingTrackInfo = false;
                    }
                }
                ).create();
            }
            break;
        case 3:
            {
                // Indeterminate, since the fetch reports no progress; cancelling this dialog is
                // the way to abort the fetch from the screen.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancelling stops the fetch and removes the dialog, so the next
                        // showDialog(3) builds it fresh; with no task running, cancelling only
                        // dismisses it.
                        if (metadataTask != null)
                        {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
            }
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        TextView textView;
        View headingTextView;
        View divider;

        // Dialog 2 is filled from the trackInfo fields, and showing dialog 3 starts the metadata
        // fetch for gettingTrackInfo.
        switch (id)
        {
        case 2: // Track info
            // Each section below follows one rule: a non-empty value shows heading, divider and
            // text, while an empty or null value hides all three with GONE so no blank space
            // remains.
            if (showingTrackInfo && trackInfoView != null)
            {
                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    // An empty title shows the track_has_no_title text instead of a blank line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        textView.setText(trackInfoTitle);
                    }
                    else
                    {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                headingTextView = trackInfoView.findViewById(R.id.artist_heading);
                divider = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (headingTextView != null) headingTextView.setVisibility(View.VISIBLE);
                    if (divider != null) divider.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingTextView != null) headingTextView.setVisibility(View.GONE);
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                headingTextView = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (headingTextView != null) headingTextView.setVisibility(View.VISIBLE);
                    if (divider != null) divider.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingTextView != null) headingTextView.setVisibility(View.GONE);
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                headingTextView = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (headingTextView != null) headingTextView.setVisibility(View.VISIBLE);
                    if (divider != null) divider.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingTextView != null) headingTextView.setVisibility(View.GONE);
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                headingTextView = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (headingTextView != null) headingTextView.setVisibility(View.VISIBLE);
                    if (divider != null) divider.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingTextView != null) headingTextView.setVisibility(View.GONE);
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                headingTextView = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (headingTextView != null) headingTextView.setVisibility(View.VISIBLE);
                    if (divider != null) divider.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        // Without a description text view the method returns before posting the
                        // scroll restore.
                        return;
                    }

                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                    {
                        // Posted so the scroll runs after the dialog has laid out its content;
                        // before layout there is no content height to scroll within.
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
                else
                {
                    if (headingTextView != null) headingTextView.setVisibility(View.GONE);
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }
            break;
        case 3:
            final AudioItem clickedItem = gettingTrackInfo;
            if (clickedItem != null)
            {
                // Live streams are queried for stream info, unless their URI equals lastBadHtml,
                // in which case the dialog opens at once with empty info. Other items have their
                // tags read remotely or, for app assets, from the asset file.
                if (clickedItem.type.isLiveStream())
                {
                    if (isNewMetadataUrl(clickedItem.uri))
                    {
                        gettingTrackInfo = clickedItem;

                        Audio488938TrackLoadListener listener = new Audio488938TrackLoadListener(this, clickedItem);
                        StreamInfoTask task = new StreamInfoTask(listener);
                        metadataTask = task;
                        task.execute(clickedItem.uri);
                    }
                    else
                    {
                        showTrackInfo(clickedItem, StreamInfo.empty());
                    }
                }
                else
                {
                    gettingTrackInfo = clickedItem;

                    PlaylistInfoListener listener = new PlaylistInfoListener(this, clickedItem);
                    if (!clickedItem.isAsset())
                    {
                        RemoteMetadataTask remoteMetadataTask = new RemoteMetadataTask(listener);
                        metadataTask = remoteMetadataTask;
                        remoteMetadataTask.execute(clickedItem.uri);
                    }
                    else
                    {
                        AssetMetadataTask assetMetadataTask = new AssetMetadataTask(listener);
                        metadataTask = assetMetadataTask;
                        try
                        {
                            String filename = clickedItem.uri;
                            // Asset names are relative to the playlist folder, and without a
                            // playlist the same folder literal used by the builders applies.
                            // Example: folder "Audio488938/playlist_8" and uri "a.mp3" open
                            // "Audio488938/playlist_8/a.mp3".
                            String folder = playlist != null ? playlist.folder : "Audio488938/playlist_8";
                            if (folder != null && !"".equals(folder))
                            {
                                filename = folder + "/" + filename;
                            }
                            // AssetManager.openFd throws an IOException when the asset cannot be
                            // opened; the catch clears the fetch state and posts
                            // TrackSelectionRunnable on the main thread.
                            assetMetadataTask.execute(getAssets().openFd(filename));
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            metadataTask = null;
                            gettingTrackInfo = null;

                            if (handler != null)
                            {
                                Runnable runnable = new TrackSelectionRunnable(this, clickedItem);
                                handler.post(runnable);
                            }
                        }
                    }
                }
            }
            else
            {
                // Showing dialog 3 with no item queued posts Audio488938TrackInfoErrorRunnable on
                // the main thread.
                if (handler != null)
                {
                    Runnable runnable = new Audio488938TrackInfoErrorRunnable(this);
                    handler.post(runnable);
                }
            }
            break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
        // Only the write-settings screen result is handled. resultCode is not consulted because
        // canWriteSettings reads the actual setting.
        case REQUESTED_PERMISSION_REQUEST_CODE_WRITE_SETTINGS:
            if (canWriteSettings())
            {
                // If the permission is now held and a request is still pending, the flow continues
                // with the storage permission step; otherwise the pending state is dropped.
                if (permissionRequestCode != -1 && pendingRingtoneType != -1)
                {
                    requestStoragePermission(permissionRequestCode, pendingRingtoneType);
                }
            }
            else
            {
                permissionRequestCode = -1;
                pendingRingtoneType = -1;
            }
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    ///// Audio Service /////

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * serviceBound turns true in onServiceConnected and false on unbind or disconnect.
     * bindingInProgress is set when a bind is requested and cleared only in onStop, which keeps
     * onStart from binding again in between.
     */
    private boolean serviceBound = false;
    /**
     * Kept after unbinding or disconnection and cleared only in onDestroy, so a non-null value
     * alone does not mean the service is bound.
     */
    private AudioService audioService;
    private boolean bindingInProgress = false;
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The returned binder is cast to ServiceBinder and the service instance is taken from
            // its serviceRef.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

			if (audioService != null)
			{
				// If the service is paused on this playlist, the current time starts blinking at
				// once instead of waiting for the next state broadcast.
				if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
				{
					if (blinker != null)
					{
						blinker.start();
					}
				}
			}

            // Playlist reconciliation: a service with no tracks gets this activity's playlist; a
            // service holding the same playlist replaces the activity's copy, so from here both
            // share one object with its current index and order, and the adapter shows it. A
            // service playing a different playlist is left alone.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(servicePlaylist))
                {
                    playlist = servicePlaylist;
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Pending auto-play runs here without the stopped-or-paused check that
                // setupAdapter applies.
                if (autoPlayTrackIndex >= 0)
                {
					playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    playFirstPending = false;
                }
                else if (playFirstPending)
                {
                    playTrack(0);
                    playFirstPending = false;
                }
            }

            // Initialize the indicators
            updateShuffleIndicator(getShuffleMode());
            // The indicators are redrawn from the persisted modes now that the service and its
            // playlist are settled.
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    ///// Audio Caching Service /////

    private boolean cacheBound = false;
    /**
     * The bound cache service; while it is null, cache actions fall back to intents started on
     * AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    private ActiveRequest activeRequest;
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // setCurrentFile runs before loadAndMergeFile, and PlaylistCacheTask starts only after
            // both, so it reads the records they produce.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMergeFile("Audio488938_cache.dat");
            // The task reaches into this activity through owner, which must be set before execute;
            // onStop cancels it.
            cacheTask = new PlaylistCacheTask();
            cacheTask.owner = Audio488938.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            activeRequest = null;
        }
    };

    ///// Track Info /////

    // Blinks the current time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                // blinkVisible starts false, so the first tick hides the time, the next shows it,
                // and so on; showTimeIndicator stops the timer and forces the time visible.
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Returning without rescheduling ends the polling loop; updatePlaybackUi starts it
            // again.
            if (audioService == null)
            {
                return;
            }

            if (seekBar != null)
            {
                // getPosition returns -1 when no position is available; the bar then gets -1,
                // which ProgressBar clamps to 0, and the time reads "0:00".
                int position = audioService.getPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    String currentTimeText = TimeFormatter.format(position);
                    setCurrentTimeText(currentTimeText);
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying())
                {
                    // Reschedules itself once per second through the seek bar's message queue
                    // while the service reports playing, so pausing or stopping ends the loop
                    // after one more run.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Asks the manager to load USER_PLAYLIST_FILENAME, passing maxAgeMillis as its maximum age.
     * PLAYLIST_LOADED installs the result, and PLAYLIST_NOT_LOADED makes the receiver expand the
     * playlist from resources instead.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.car.insurance.music.queen.Audio488938.PlaylistManager.action.LOAD", null, this, Audio488938_PlaylistManager.class);
        intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.FILENAME", USER_PLAYLIST_FILENAME);
        intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.car.insurance.music.queen.Audio488938.PlaylistManager.action.SAVE", null, this, Audio488938_PlaylistManager.class);
        intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.FILENAME", USER_PLAYLIST_FILENAME);
        // The playlist travels through the manager's static setCurrentPlaylist rather than the
        // intent, so it must be set before the service starts; the intent carries only the file
        // name.
        Audio488938_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


	/**
	 * Applies the playlist manager's results. LocalBroadcastManager delivers on the main thread,
	 * so these branches can touch views and fields directly.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.car.insurance.music.queen.Audio488938.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before playlist is replaced, because it compares the service with the
				// old playlist: a service with no playlist or with this playlist is updated below,
				// while one playing another playlist is left alone.
				boolean syncService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				// The modes are read before the swap and written onto the new object, so the
				// user's stored choices override whatever the loaded playlist carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio488938_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// syncServicePlaylist carries the service's current track over to the new
					// object before the adapter shows it.
					syncServicePlaylist(playlist);
					setupAdapter();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// The newly loaded playlist is saved back through the manager.
					savePlaylist();

					if (syncService)
					{
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
					updatePlaybackUi();

					if (audioService != null)
					{
						if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
						{
							if (blinker != null)
							{
								blinker.start();
							}
						}
					}
				}
			}
			else if ("com.car.insurance.music.queen.Audio488938.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved copy: rebuild from resources through an expansion.
				expandPlaylist();
			}
			else if ("com.car.insurance.music.queen.Audio488938.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same handover as PLAYLIST_LOADED, except that nothing is saved and the playback
				// UI is not refreshed; the refresh animation stops whether or not a playlist
				// arrived.
				boolean syncService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio488938_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					setupAdapter();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (syncService)
					{
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}
				stopRefreshAnimation();
			}
			else if ("com.car.insurance.music.queen.Audio488938.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.car.insurance.music.queen.Audio488938.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusText = intent.getStringExtra("com.car.insurance.music.queen.PlaylistManager.extra.STATUS");
				if (statusText != null)
				{
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant. Only a failed expansion stops the refresh
					// animation.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status)
					{
					case ERROR_LOADING: break;
					case ERROR_SAVING: break;
					case ERROR_EXPANDING: stopRefreshAnimation(); break;
					}
				}
			}
		}
	}

	//// Audio Cache Service

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	} // AudioCacheServiceReceiver

	//// Audio Service

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Playback broadcasts from AudioService. Every action is ignored unless the service is
		 * playing this activity's playlist, so playback started elsewhere does not change these
		 * controls.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingThisPlaylist())
			{
				return;
			}

			if ("com.car.insurance.music.queen.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.car.insurance.music.queen.extra.STATE");
				intent.getIntExtra("com.car.insurance.music.queen.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws NullPointerException when the STATE extra is absent.
				switch (AudioService.PlayerState.valueOf(state))
				{
				// Preparing shows the pause button early, stops any blinking and resets the time
				// to "0:00".
				case Preparing:
					if (audioService != null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					showTimeIndicator();
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				// Stopped re-finds the seek bar if onStop cleared it, resets it and shows Play. A
				// real title is blanked, while the no_track text is kept.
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
					updatePlayPauseButtons(false);
					showTimeIndicator();
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle("");
					}
					break;
				// Playing reruns the full refresh, which also sets the bar maximum and restarts
				// the per-second updater.
				case Playing:
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					showTimeIndicator();
					break;
				// Paused blinks the current time until a later state change calls
				// showTimeIndicator.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null)
					{
						blinker.start();
					}
					break;
				default:
					break;
				}

				// The list is redrawn after any state change so its rows can reflect the new
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.car.insurance.music.queen.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// An absent extra reads as 0.
					int position = intent.getIntExtra("com.car.insurance.music.queen.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.car.insurance.music.queen.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// An empty or absent text shows the no_track string. A non-empty text that arrives
				// while stopped is blanked, unless the current title is unset or already reads
				// no_track.
				String nowPlayingText = intent.getStringExtra("com.car.insurance.music.queen.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText != null && nowPlayingText.length() != 0)
				{
					if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						nowPlayingText = "";
					}
				}
				else
				{
					nowPlayingText = getString(R.string.no_track);
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.car.insurance.music.queen.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.car.insurance.music.queen.broadcast.ERROR".equals(action))
			{
				// An error message replaces the title; without one the title stays.
				String errorMessage = intent.getStringExtra("com.car.insurance.music.queen.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	} // AudioServiceReceiver

    //// Ringtone Support ////

	public class SetRingtoneReceiver extends BroadcastReceiver
    {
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

	private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * These flags gate both the context menu entries and their handlers, so populateContextMenu
     * and onContextItemSelected must change together.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShareFromMenu = true;
    /**
     * Controls the toolbar share action in onCreateOptionsMenu, separately from the per-track
     * share entry controlled by canShareFromMenu.
     */
    private boolean showShareMenu = true;

    private boolean hasPhoneService()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Any phone type other than PHONE_TYPE_NONE counts as phone service, and so does an absent
        // TelephonyManager; only a device reporting PHONE_TYPE_NONE returns false.
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
        {
            return true;
        }
        return false;
    }

	/**
	 * ringtoneType is 1 for ringtone, 2 for notification and 4 for alarm, matching
	 * getRingtoneTypeName. Checks run in order: external storage mounted, playlist present, valid
	 * index, not a live stream, and for type 1 phone service, each failure showing a toast. The
	 * work itself is handed to SetRingtoneService with the item, the playlist folder and the type.
	 */
	private void setAsRingtoneOrSound(int trackIndex, final int ringtoneType)
	{
		if (isStorageMounted())
		{
			if (playlist != null)
			{
				// Only a single track item can be set as a ringtone
				AudioItem item = null;
				// An invalid index leaves item null and leads to the could-not-get-item toast.
				if (playlist.isValidIndex(trackIndex))
				{
					item = playlist.getItem(trackIndex);
				}

				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasPhoneService() && ringtoneType == 1)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					// Start service and it does the rest
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.car.insurance.music.queen.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.car.insurance.music.queen.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.car.insurance.music.queen.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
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
		else
		{
			String typeText = getRingtoneTypeName(ringtoneType);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeText), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Any type other than 1, 2 or 4 throws IllegalArgumentException, so callers must pass one of
	 * those three.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		String typeText;
		switch (ringtoneType)
        {
        case 1:
            typeText =  getString(R.string.ringtone);
            break;
        case 2:
            typeText = getString(R.string.notification_sound);
            break;
        case 4:
            typeText = getString(R.string.alarm_sound);
            break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
		return typeText;
	}

	private static boolean isStorageMounted()
	{
		// Only MEDIA_MOUNTED counts; read-only media, reported as MEDIA_MOUNTED_READ_ONLY, and
		// removed media both return false.
		boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		return mounted;
	}

    /**
     * Builds "title (album, artist, year)" with empty parts skipped, appends a space and the URI
     * when the item is shareable, and wraps the result in listening_to. Example: title "Intro", no
     * album, artist "Band" and no year give "Intro (Band)". Without a title the URI alone is used,
     * shareable or not, and a null item gives listening_to with an empty string.
     */
    private String buildShareText(AudioItem item)
    {
        String shareText = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                shareText = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of album, artist or year is
                // non-empty, so a bare title gets none.
                if (hasAlbum || hasArtist || hasYear)
                {
                    shareText += " (";
                    if (hasAlbum)
                    {
                        shareText += album;
                        if (hasArtist)
                        {
                            shareText += ", " + artist;
                        }
                        if (hasYear)
                        {
                            shareText += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        shareText += artist;
                        if (hasYear)
                        {
                            shareText += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        shareText += year;
                    }
                    shareText += ")";
                }

                if (item.isShareable())
                {
                    // Separate the URL from the text with a space
                    if (shareText.length() > 0)
                    {
                        shareText += " ";
                    }
                    shareText += item.uri;
                }
            }
            else
            {
                String url = item.uri;
                if (url != null && url.length() > 0)
                {
                    shareText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, shareText);
    }

	@Override
	public void onClick(View view)
	{
		if (view == null) return;

		switch (view.getId())
		{
		// Play hands this playlist to the service and starts at the playlist's current index, or 0
		// without a playlist. There is no isPlayingThisPlaylist check, so a service playing
		// another playlist is switched to this one.
		case R.id.play:
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.errorCount = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.car.insurance.music.queen.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.car.insurance.music.queen.extra.PLAYER_TYPE", 0);
				startService(intent);

				// Analytics
				getEventName();
				getActivityTitleForAnalytics();
			}
			break;
		case R.id.pause:
			if (audioService != null)
			{
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;
		case R.id.stop:
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
		case R.id.prev:
			// When the service plays this playlist it changes the track; otherwise only the
			// activity's cursor moves and the list redraws, so the next Play starts from the new
			// position.
			if (isPlayingThisPlaylist())
			{
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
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
			break;
		case R.id.next:
			if (isPlayingThisPlaylist())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				// Same rule as prev; the local advance is marked MANUAL.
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
			break;

		// Shuffle: Off <--> On
		case R.id.indicator_shuffle:
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			break;

		// Repeat: Off --> 1 --> All
		case R.id.indicator_repeat:
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
			// the new mode each time.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode)
			{
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			}
			break;
		}
	} // onClick()

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise records
	 * startProgressWhenReady, which onCreateOptionsMenu acts on and onSaveInstanceState preserves.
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
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared in both cases so a later menu creation does not restart the animation.
        startProgressWhenReady = false;
	}

	private void updatePlaybackUi()
	{
		// The seek bar is looked up on every call because onStop clears the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// Idle view when no service is attached or it plays another playlist: bar disabled and
			// at 0, Play shown, both times "0:00" and the title set to no_track.
			if (audioService == null || !isPlayingThisPlaylist())
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));

				showTimeIndicator();

				// Update selected state
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if (audioService != null && isPlayingThisPlaylist())
			{
				// Active view: the bar's maximum is the track duration, so progress, position
				// broadcasts and touches all use the service's position units.
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					// The title is taken from the service only when no title view is cached, no
					// title has been set, or it reads no_track, so a text set by a
					// NOW_PLAYING_TEXT broadcast is not overwritten here.
					if (trackTitleView == null || (statusText == null || statusText.equals(getString(R.string.no_track))))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

					// Update seek bar position
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						String currentTimeText = TimeFormatter.format(position);
						setCurrentTimeText(currentTimeText);
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1)
					{
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTimeText("0:00");
					}

					// Start seek position timer if playing
					if (audioService.isPlaying())
					{
						// Each call while playing posts one more updater run, which then keeps
						// rescheduling itself while playback continues.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// Listen for seek bar touches
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch)
					{
						// Only user drags seek; programmatic setProgress calls arrive with
						// fromTouch false and are ignored. The time text follows a drag even if
						// this playlist stopped being the one playing, but then no seek is made.
						if (fromTouch && audioService != null)
						{
							if (isPlayingThisPlaylist())
							{
								audioService.seekTo(progress);
							}
							String currentTimeText = TimeFormatter.format(progress);
							setCurrentTimeText(currentTimeText);
						}
					}
				});

				// Update play/pause buttons based on playback state
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

    /**
     * True when a refresh animation was requested before the menu item existed; saved across
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh action; set true only for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * Set in onCreateOptionsMenu only when the refresh action is kept, null otherwise.
     */
    private MenuItem refreshMenuItem;

	/**
	 * Whether the playlist comes from the manager service rather than straight from resources; it
	 * decides the reload in onRestart and the save in onStop.
	 */
	private boolean playlistIsExpandable;

	/**
	 * Track to play once playback is possible; -1 means none.
	 */
	private int autoPlayTrackIndex = -1;

    int themeIndex = -1;

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Pause shows only when playing and the service holds this playlist, otherwise Play; when
		// both buttons exist exactly one is visible.
		isPlaying = isPlaying && isPlayingThisPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (isPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
            {
                pauseButton.setVisibility(View.GONE);
            }
		}
	} // updatePlayPauseButtons()

    private void updateShuffleIndicator(final Playlist.ShuffleMode mode)
	{
		ImageButton shuffleView = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleView != null)
		{
			// The tint signals the mode: SEQUENTIAL, and any other value through default, uses the
			// accent color, SHUFFLE the main toolbar color. Only the sequential branch sets the
			// drawable, and it sets the same shuffle icon.
			switch (mode)
            {
            default:
            case SEQUENTIAL:
				shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleView.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
				shuffleView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                break;
            }
		}
	}

	/**
	 * OFF and any other value use the plain repeat icon with the accent tint; ONE_TRACK switches
	 * to the repeat-one icon and ALL_TRACKS keeps the plain icon, both in the main toolbar color.
	 */
	private void updateRepeatIndicator(final Playlist.RepeatMode mode)
	{
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null)
		{
			switch (mode)
			{
			case OFF:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				repeatView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * One Toast is reused, so rapid toggles replace the shown text instead of queuing several
	 * toasts; null or empty text is ignored.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	// TimeIndicator
    private TextView currentTimeView;
    /**
     * Cached views found lazily by the setters below; trackTitleView is cleared in onStop and
     * playTrack so the next title update looks it up again.
     */
    private TextView totalTimeView;
    private TextView trackTitleView;

	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;

    /**
     * Finds the view on first use and ignores the call if the layout has no such view.
     */
    private void setTotalTimeText(String totalTimeString)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(totalTimeString);
        }
    } // setTotalTimeText()

    /**
     * Caches the view that the blinker and showTimeIndicator also use; until it is found, blinking
     * has no effect.
     */
    private void setCurrentTimeText(String currentTimeString)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(currentTimeString);
        }
    } // setCurrentTimeText()

    private void setTrackTitle(String trackTitle)
    {
		// statusText is updated even when the view cannot be found, so comparisons against
		// no_track and the saved state see the latest title.
		statusText = trackTitle;

		if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(trackTitle);
        }
    } // setTrackTitle()

    /**
     * Acts only once the current time view is cached, which the first setCurrentTimeText call
     * does.
     */
    private void showTimeIndicator()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Created with the no-argument constructor while the activity is constructed on the main
     * thread, so it uses the main looper and posted runnables can touch views.
     */
    private final Handler handler = new Handler();

	// Playlist seamlessness
	private boolean playFirstPending = false;

	// Display orientation changed status
	private int displayRotation = -1;

	/**
	 * The reconcile task started when the cache service connects; cancelled and cleared in onStop.
	 */
	private PlaylistCacheTask cacheTask;

    /**
     * Initial tints, used until applyToolbarColors replaces them, which onCreate does before any
     * indicator is drawn.
     */
    private int toolbarColor = 0xDFFFFFFF;
    private int toolbarAccentColor = 0xDFFFFFFF;

    /**
     * The file this activity's playlist is loaded from, saved to and expanded into by the manager.
     */
    private static final String USER_PLAYLIST_FILENAME = "Audio488938_playlist.json";

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;

    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Cleared in onStop and found again by updatePlaybackUi or the Stopped broadcast.
     */
    private SeekBar seekBar;
    /**
     * The text last passed to setTrackTitle, compared with the no_track string in several places
     * and saved across recreation.
     */
    private String statusText;
    /**
     * The visibility the blinker applies on its next tick.
     */
    private boolean blinkVisible = false;

	private LocalBroadcastManager localBroadcastManager;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

    /**
     * The playlist shown by the adapter; after onServiceConnected it can be the very object the
     * service plays.
     */
    private Playlist playlist;

    /**
     * True only with a bound cache service, a non-empty key and an existing file at the path the
     * service reports; called from the cache task's background thread.
     */
    private boolean isCachedFileExisting(String fileKey)
    {
        return audioCacheService != null && fileKey != null && fileKey.length() > 0 && new File(audioCacheService.getFilePath(fileKey)).exists();
    }

    // Hands the new playlist to the service, keeping the current track position
    private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Without a service or a new playlist nothing happens. If the service holds a playlist not
		// equal to the activity's but the same playlist as the new one, its current track is
		// located in the new object. Both callers assign playlist = newPlaylist first, so the
		// isEqualTo check compares the service's playlist with the new object. A service playing a
		// different playlist returns early and keeps its own playlist.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				if (!servicePlaylist.isEqualTo(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's own index is used when it still points at the item being
					// played. Otherwise the new playlist is searched, first for an equal item,
					// then for an item with the same URI; a -1 result, or no current item, leaves
					// the new playlist's index unchanged.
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
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's player state is copied onto the new object whenever the service
				// has a playlist, before the hand-over below.
				newPlaylist.playerState = audioService.getState();
			}
			// Reached when the service had no playlist or the checks above passed; each hand-over
			// resets the error count.
			audioService.setPlaylist(newPlaylist);
			audioService.errorCount = 0;
		}
	}

	/**
	 * Runs on a background thread to reconcile the cache service's records with this playlist,
	 * reading the owner's fields directly. It returns whether any record changed, and
	 * onPostExecute redraws the list only then.
	 */
	final class PlaylistCacheTask extends AsyncTask<Object, Void, Boolean>
	{
		Audio488938 owner;

		@Override
		protected Boolean doInBackground(Object... params)
		{
			boolean dirty = false;

			// Without a playlist or a bound cache service nothing is checked and false is
			// returned.
			Playlist ownerPlaylist = owner.playlist;
			if (ownerPlaylist != null && owner.audioCacheService != null)
			{
				boolean cacheEnabled = CacheSettings.isEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (owner.audioService != null)
				{
					// With the audio service attached, playback states are reconciled as well;
					// servicePlaylistCurrentItem is AudioItem.empty() when another playlist plays,
					// so matches() receives a placeholder instead of null.
					boolean isPlayingTrackInThisPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					AudioItem servicePlaylistCurrentItem = isPlayingTrackInThisPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

					final int trackCount = owner.playlist.size();
					// The loop stops early once onStop cancels the task.
					for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++)
					{
						AudioItem playlistItem = owner.playlist.getItem(trackIndex);
						if (playlistItem != null)
						{
							String url = playlistItem.uri;
							boolean isPlayingPlaylistItem = playlistItem.matches(servicePlaylistCurrentItem);

							// For each cached track: a pinned record keeps its pin only while
							// caching is enabled and its file exists; an unpinned DOWNLOADED
							// record becomes pinned when its file exists and otherwise falls back
							// to NONE.
							if (owner.audioCacheService.hasItem(url))
							{
								CacheItem cacheItem = owner.audioCacheService.getItem(url);
								if (cacheItem.pinned)
								{
									// Make sure file exists
									boolean ok = cacheEnabled && owner.isCachedFileExisting(cacheItem.fileName);
									if (!ok)
									{
										owner.audioCacheService.setPinned(url, false);
										dirty = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
	                            {
	                                boolean ok = cacheEnabled && owner.isCachedFileExisting(cacheItem.fileName);
	                                if (ok)
									{
										owner.audioCacheService.setPinned(url, true);
									}
									else
									{
										owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
	                                dirty = true;
	                            }

								CacheItem.CacheState oldState = cacheItem.state;
								// A QUEUED record starts downloading when auto-download is on and
								// the item is downloadable and not live; a PLAYING or STREAMING
								// record for any track other than the one now playing from this
								// playlist becomes STOPPED.
								if (autoDownload && oldState == CacheItem.CacheState.QUEUED)
	                            {
	                                if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream())
	                                {
	                                    owner.audioCacheService.downloadFile(playlistItem.uri);
	                                }
	                            }
								else if ((oldState == CacheItem.CacheState.PLAYING || oldState == CacheItem.CacheState.STREAMING)
									&& (!isPlayingTrackInThisPlaylist || !isPlayingPlaylistItem))
	                            {
	                                owner.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
	                                dirty = true;
	                            }
							}

							// The track the service is on gets STREAMING or PLAYING while it
							// plays, or PAUSED when paused, whether or not the cache already had a
							// record for it; any other state leaves its record unchanged.
							if (isPlayingTrackInThisPlaylist && isPlayingPlaylistItem)
							{
								// Update playback status
								if (owner.audioService.isPlaying())
								{
									if (owner.audioService.isStreaming())
									{
										owner.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
									}
									else
									{
										owner.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
									}
									dirty = true;
								}
								else if (owner.audioService.isPaused())
								{
									owner.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									dirty = true;
								}
							}
						}
					} // for
				}
				else
				{
					// Without the audio service only the pin and downloaded-file checks run.
					final int trackCount = owner.playlist.size();
					for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++)
					{
						AudioItem playlistItem = owner.playlist.getItem(trackIndex);
						if (playlistItem != null)
						{
							String url = playlistItem.uri;
							if (owner.audioCacheService.hasItem(url))
							{
								CacheItem cacheItem = owner.audioCacheService.getItem(url);
								if (cacheItem.pinned)
								{
									boolean ok = cacheEnabled && owner.isCachedFileExisting(cacheItem.fileName);
									if (!ok)
									{
										owner.audioCacheService.setPinned(url, false);
										dirty = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean ok = cacheEnabled && owner.isCachedFileExisting(cacheItem.fileName);
									if (ok)
									{
										owner.audioCacheService.setPinned(url, true);
									}
									else
									{
										owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									dirty = true;
								}
							}
						}
					} // for
				}
			}
			else if (owner.playlist != null)
			{
				AudioCacheService cacheService = owner.audioCacheService;
			}
			return dirty;
		} // doInBackground()

		@Override
		protected void onPostExecute(Boolean dirty)
		{
			// A cancelled task, or one that changed nothing, leaves the list as it is.
			if (!isCancelled() && dirty)
			{
				if (owner.recyclerView != null)
				{
					RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	} // PlaylistCacheTask
}
