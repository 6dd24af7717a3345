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
 * Implements the adapter's item click and context menu callbacks so each row routes taps and long
 * presses back here, and the view click listener so one onClick serves all the control buttons.
 */
public class Audio488944 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

   private static boolean enabled = true;

   /**
    * Registered in onStart and unregistered in onStop for the two SetRingtoneService actions
    * compared below; neither branch does any work, so a ringtone result leaves the screen
    * unchanged.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.car.insurance.music.queen.SetRingtoneService.RINGTONE_SET".equals(action)) {
            ;
         } else if ("com.car.insurance.music.queen.SetRingtoneService.ERROR".equals(action)) {
            ;
         }
      }
   }

   private static final String EVENT_NAME_SUFFIX = "_event";
   private static final String ANALYTICS_ACTIVITY_TYPE = "Audio";
   /**
    * Derived once at class load: "Audio".toLowerCase() plus "_event" gives "audio_event".
    */
   private static final String ANALYTICS_EVENT_NAME = ANALYTICS_ACTIVITY_TYPE.toLowerCase()
           + EVENT_NAME_SUFFIX;

   // ********************************************************************************************************
   //
   // attributes
   //
   int appIconIndex = -1;

   /**
    * Obtained in onCreate before onStart runs, because all three receivers are registered and
    * unregistered through this in-process broadcast manager.
    */
   private LocalBroadcastManager localBroadcast;

   /**
    * Set from the binder in onServiceConnected and set to null in onDestroy; it stays null until
    * the first connection, so the code below tests it before each use.
    */
   private AudioService audioService;
   /**
    * Set when the cache service connects; while it is null, the cache actions fall back to sending
    * intents to AudioCacheService instead of calling it directly.
    */
   private AudioCacheService cacheService;

   /**
    * Each receiver field is null whenever that receiver is unregistered; the null tests in onStart
    * stop a receiver from being registered twice across repeated starts.
    */
   private AudioServiceReceiver audioReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;

   /**
    * Holds the cache resync started on each cache connection so onStop can cancel it before the
    * services are unbound underneath it.
    */
   private CacheSyncTask syncTask;

   /**
    * True while the track info dialog (id 2) is showing; its OK and cancel handlers clear it, and
    * onCreate reads the saved value to decide the maximum age of the playlist load.
    */
   boolean showingTrackInfo;
   /**
    * Inflated in onCreateDialog(2) and read by onPrepareDialog to fill the fields and by
    * onSaveInstanceState to capture the scroll offset.
    */
   private View trackInfoView;
   /**
    * Scroll offset of the track info text, saved across recreation and reapplied after layout in
    * onPrepareDialog; onTrackInfoLoaded resets it to 0 for a fresh result.
    */
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Item whose details are being fetched while the progress dialog (id 3) is up; saved as a
    * parcelable, and a non-null value on restore marks the track info as being restored.
    */
   AudioItem pendingItem;
   /**
    * The running metadata lookup, kept so the progress dialog's cancel handler and onDestroy can
    * cancel it.
    */
   MetadataTask metadataTask;
   /**
    * Saved and restored under its own bundle key; isNewTrackInfo compares a stream URL against it
    * to decide whether to fetch live stream details again.
    */
   volatile String lastHtml;

   /**
    * True when the resource arrays describe a playlist that the playlist manager must expand; then
    * the list comes from the manager, and onStop and onRestart save or reload it.
    */
   private boolean playlistExpandable;
   /**
    * When set, the next service connection or playlist view refresh starts playback at track 0 and
    * then clears it.
    */
   private boolean playlistRefreshPending;
   private int controlsColor;
   private int rotation = -1;

   /**
    * True from onRetainCustomNonConfigurationInstance until the next onPause, which resets it.
    */
   private boolean retainingConfig;

   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;

   /**
    * Null until onCreateOptionsMenu keeps the refresh action; startRefreshSpin records the request
    * in progressWhenReady while it is null.
    */
   private MenuItem refreshMenuItem;
   /**
    * Deferred spinner request: set when a spin is asked for before the menu exists, consumed by
    * onCreateOptionsMenu, and saved across recreation.
    */
   private boolean progressWhenReady;
   private String statusText;
   /**
    * Decides whether onCreateOptionsMenu keeps the refresh action; set for expandable playlists
    * and saved across recreation.
    */
   private boolean needRefreshAction;
   /**
    * Permission step in progress, -1 meaning none; 1, 2 and 3 are the ringtone, notification and
    * alarm menu groups, also used as permission request codes.
    */
   private int pendingPermType = -1;
   /**
    * List position of the item that the pending sound request applies to, -1 when none.
    */
   private int pendingPermCode = -1;

   // player controls
   private PlayerType streamMode = PlayerType.STREAM;
   /**
    * One reused Toast, so repeated shuffle or repeat taps replace its text instead of stacking new
    * toasts.
    */
   private Toast toast = null;

   /**
    * accentColor tints the play, pause, previous and next icons and the title and time texts;
    * defaultColor tints the shuffle and repeat icons when they are off. applyThemeColors replaces
    * both.
    */
   private int accentColor = -536870913;
   private int defaultColor = -536870913;

   /**
    * Null until built in onCreate or delivered by the playlist manager; onServiceConnected may
    * swap it for the service's own instance so both sides share one object.
    */
   private Playlist playlist;

   // state
   private boolean serviceBound = false;
   /**
    * Set only in onServiceConnected of the cache connection and cleared on disconnect or in
    * onStop; onStart binds the cache service again while it is false.
    */
   private boolean cacheBound;
   /**
    * Guards the window between bindService and onServiceConnected so onStart does not issue a
    * second player bind.
    */
   private boolean serviceBinding = false;
   private ActiveRequest pendingConnection;

   // ui: buttons
   private ImageButton playButton;
   /**
    * Play and pause share one slot: updatePlayButtons shows exactly one of them, hiding whichever
    * does not apply.
    */
   private ImageButton pauseButton;

   // ui: SeekBar and on-screen time counters
   private SeekBar seekBar;
   /**
    * These views are looked up lazily by the setters; seekBar and titleView are cleared in onStop
    * so they are found again, and a null titleView also lets refreshUi replace the title.
    */
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView titleView;

   // set by context menu
   private boolean ringtoneEnabled = false;
   /**
    * Each flag gates both adding its context menu entry and acting on that entry's selection; with
    * these initial values only the share entry passes its flag.
    */
   private boolean notificationEnabled = false;
   private boolean alarmEnabled = false;
   private boolean shareEnabled = true;
   /**
    * Decides in onCreateOptionsMenu whether the toolbar share action is kept and pinned as always
    * visible or removed.
    */
   private boolean showShareAction = true;

   /**
    * Static, so every instance of this activity shares one parent checker.
    */
   private static AndromoActivity.ParentChecker parentCheck = new AndromoActivity.ParentChecker();
   /**
    * Toggled on each blinker tick; the tick shows the current time when it is true and hides it
    * when false, then flips it.
    */
   private boolean blinkVisible = false;

   /**
    * Created with the activity on the main thread, so runnables posted to it from metadata
    * callbacks touch views on that thread.
    */
   private final Handler uiHandler = new Handler();

   private int autoPlayIndex = -1; // >= 0 means start playing when playlist loads

   // ********************************************************************************************************
   //
   // service connections
   //
   private ServiceConnection playerConnection = new ServiceConnection() {
      // Runs on connection: shows service state, then reconciles playlists. If the service holds a
      // playlist that isSameAs ours it is adopted; if the service holds none, ours is handed over;
      // a different non-empty service playlist is left alone.
      @Override
      public void onServiceConnected(ComponentName className, IBinder service) {
         // The binder carries a reference to the service; the cast assumes the service returns a
         // ServiceBinder, and get() can yield null, which the later null tests cover.
         audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
         serviceBound = true;

         // Called before the playlist reconciliation below, so the seek bar and buttons reflect
         // whatever the service was already doing.
         refreshUi();
         // A paused service that holds this playlist starts the blinking time display, matching
         // what the Paused broadcast does.
         if (audioService != null && isCurrentPlaylistPlaying()
                 && audioService.getState() == AudioService.PlayerState.Paused) {
            if (blinker != null) {
               blinker.start();
            }
         }

         // check to see if service has a playlist; give it ours if not
         if (playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
               // After this assignment the adapter, this activity and the service all share the
               // service's object, so index and shuffle changes made on either side are seen by
               // the other.
               if (playlist.isSameAs(servicePlaylist)) {
                  // adopt the service's copy of this playlist
                  playlist = servicePlaylist;
                  // Resetting the error count and turning auto play off appears at each point
                  // where this class hands or adopts a playlist.
                  audioService.errorCount = 0;
                  audioService.setAutoPlay(false);
                  PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.setPlaylist(playlist);
                  }
               }
            } else {
               // no playlist in service; copy the current playlist to the service
               audioService.setPlaylist(playlist);
               audioService.errorCount = 0;
               audioService.setAutoPlay(false);
            }

            // auto play handled here so it happens whether we or PlaylistManager loaded the playlist
            if (autoPlayIndex >= 0) {
               // autoPlayIndex comes from the launching intent's AutoPlayTrack extra; resetting it
               // to -1 stops a later reconnect from restarting the same track.
               playTrack(autoPlayIndex);
               autoPlayIndex = -1;
               playlistRefreshPending = false;
            } else if (playlistRefreshPending) {
               playTrack(0);
               playlistRefreshPending = false;
            }
         }

         // shuffle/repeat modes
         updateShuffleIcon(getShuffleMode());
         // The icons follow getShuffleMode and getRepeatMode, which read the stored preferences
         // before falling back to the playlist or the service.
         updateRepeatIcon(getRepeatMode());
      }

      @Override
      public void onServiceDisconnected(ComponentName arg0) {
         // Only the flag is cleared; audioService keeps its last reference until onDestroy.
         serviceBound = false;
      }
   };

   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service) {
         // The cache service is reached the same way as the player, through the binder's
         // reference.
         cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
         cacheBound = true;

         // Sets the shared cache file first and then merges this activity's own cache file into
         // it, so the sync task below sees both sets of entries.
         cacheService.setCurrentFile("audio_cache.dat");
         cacheService.loadAndMergeFile("Audio488944_cache.dat");
         // A new sync task runs on each cache connection; it reads the playlist and both services
         // through owner from a background thread and updates row icons when done.
         syncTask = new CacheSyncTask();
         syncTask.owner = Audio488944.this;
         syncTask.execute();
      }

      @Override
      public void onServiceDisconnected(ComponentName arg0) {
         cacheBound = false;
         // Cleared only when the cache service disconnects.
         pendingConnection = null;
      }
   };

   /**
    * Each tick flips the visibility of the current time view, which makes the paused position
    * flash; resetBlink stops the timer and leaves the view visible.
    */
   private BlinkTimer blinker = new BlinkTimer(new Runnable() {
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

   /**
    * Applies player broadcasts to the controls; each broadcast is dropped unless the service holds
    * this activity's playlist, so another list's playback never changes this screen.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         // ignore broadcasts that aren't relevant to the current playlist
         if (!isCurrentPlaylistPlaying()) {
            return;
         }

         if ("com.car.insurance.music.queen.broadcast.STATE_CHANGED".equals(action)) {
            // get state from intent
            String stateStr = intent.getStringExtra("com.car.insurance.music.queen.extra.STATE");
            intent.getIntExtra("com.car.insurance.music.queen.extra.PLAYER_TYPE", 0);
            // valueOf throws if the STATE extra is missing or names an unknown state, so the
            // sender must always include a valid state name.
            AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateStr);
            switch (state) {
               // Preparing already shows the pause button and resets the bar and time to zero, so
               // the controls look active while the track buffers.
               case Preparing:
                  if (audioService != null) {
                     setTrackTitle(audioService.getNowPlayingText());
                  }
                  updatePlayButtons(true); // true-> is playing
                  resetBlink();
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTime("0:00");
                  break;
               // On Stopped the title is blanked unless it already reads as the no-track text,
               // which stays shown.
               case Stopped:
                  // clear the time display
                  resetCurrentTimeDisplay();
                  updatePlayButtons(false);
                  resetBlink();
                  if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     setTrackTitle("");
                  }
                  break;
               // refreshUi re-reads duration and position from the service and restarts the
               // once-a-second progress updates.
               case Playing:
                  refreshUi();
                  updatePlayButtons(true); // true-> is playing
                  resetBlink();
                  break;
               // Paused keeps the last position and starts blinking it; Preparing, Stopped and
               // Playing each call resetBlink to stop the blinking.
               case Paused:
                  updatePlayButtons(false);
                  if (blinker != null) {
                     blinker.start();
                  }
                  break;
            }
            // Redraws every row after any state change so the icons show which track is playing or
            // paused.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else if ("com.car.insurance.music.queen.broadcast.POSITION_CHANGED".equals(action)) {
            if (seekBar != null) {
               // get the position and update the UI with it
               int pos = intent.getIntExtra("com.car.insurance.music.queen.extra.SEEK_POSITION", 0);
               seekBar.setProgress(pos);
               setCurrentTime(TimeFormatter.format(pos));
            }
         } else if ("com.car.insurance.music.queen.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            // An empty or missing now-playing text shows the no-track string; a non-empty text is
            // replaced by a blank while the service is stopped and a title other than no-track is
            // showing.
            String title = null;
            String nowPlayingText = intent.getStringExtra("com.car.insurance.music.queen.extra.NOW_PLAYING_TEXT");
            if (nowPlayingText != null && nowPlayingText.length() != 0) {
               title = nowPlayingText;
               if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                       && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                  title = "";
               }
            } else {
               title = getString(R.string.no_track);
            }
            setTrackTitle(title);
         } else if ("com.car.insurance.music.queen.broadcast.TRACK_CHANGED".equals(action)) {
            // nothing to do
         } else if ("com.car.insurance.music.queen.broadcast.ERROR".equals(action)) {
            // A missing error message leaves the current title unchanged.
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
      }
   }

   /**
    * Receives the playlist manager's results: a loaded or expanded playlist replaces the local
    * one, a missing file triggers an expansion, and an expansion error stops the refresh spinner.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if ("com.car.insurance.music.queen.Audio488944.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before the playlist field is replaced, so it compares the service's
            // playlist against the old local list: true when the service is bound and holds no
            // playlist or one that isSameAs ours.
            boolean noServicePlaylist =
                    audioService != null && (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSameAs(playlist));

            // The current modes are captured before the swap and copied onto the new playlist, so
            // loading does not change the user's shuffle and repeat choices.
            Playlist.RepeatMode oldRepeatMode = getRepeatMode();
            Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

            // The manager passes its result through a static current playlist rather than in the
            // broadcast, so this reads that shared slot.
            Playlist response = Audio488944_PlaylistManager.getCurrentPlaylist();
            if (response != null) {
               playlist = response;
               playlist.repeatMode = oldRepeatMode;
               playlist.shuffleMode = oldShuffleMode;

               // Runs before the service push below so the service's current track is carried over
               // into the new list where it can be found.
               applyPlaylist(playlist);

               refreshPlaylistView();

               updateShuffleIcon(getShuffleMode());
               updateRepeatIcon(getRepeatMode());

               // Writes the freshly loaded playlist back to the same JSON file through the
               // manager.
               savePlaylistFile();

               // if audioService does not have a playlist, we can safely set it to
               // the local playlist copied from the PlaylistManager
               if (noServicePlaylist) {
                  // noServicePlaylist already implies audioService was non-null when it was
                  // computed.
                  audioService.setPlaylist(playlist);
                  audioService.errorCount = 0;
               }

               refreshUi();
               // Same paused-state check as on service connection, so the blinking position
               // resumes after the list is reloaded.
               if (audioService != null && isCurrentPlaylistPlaying()
                       && audioService.getState() == AudioService.PlayerState.Paused) {
                  if (blinker != null) {
                     blinker.start();
                  }
               }
            }
         } else if ("com.car.insurance.music.queen.Audio488944.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // With no usable saved file, the playlist is rebuilt from the resource arrays by the
            // manager, which answers with PLAYLIST_EXPANDED or ERROR.
            expandPlaylist();
         } else if ("com.car.insurance.music.queen.Audio488944.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same handling as PLAYLIST_LOADED, except that it does not save here, since the
            // expand request asked the manager to save after expanding, and it stops the spinner
            // whether or not a playlist came back.
            boolean noServicePlaylist =
                    audioService != null && (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSameAs(playlist));

            Playlist.RepeatMode oldRepeatMode = getRepeatMode();
            Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

            Playlist response = Audio488944_PlaylistManager.getCurrentPlaylist();
            if (response != null) {
               playlist = response;
               playlist.repeatMode = oldRepeatMode;
               playlist.shuffleMode = oldShuffleMode;

               applyPlaylist(playlist);

               refreshPlaylistView();

               updateShuffleIcon(getShuffleMode());
               updateRepeatIcon(getRepeatMode());

               // if audioService does not have a playlist, we can safely set it to
               // the local playlist copied from the PlaylistManager
               if (noServicePlaylist) {
                  audioService.setPlaylist(playlist);
                  audioService.errorCount = 0;
               }
            }
            stopRefreshSpin();
         } else if ("com.car.insurance.music.queen.Audio488944.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
         } else if ("com.car.insurance.music.queen.Audio488944.PlaylistManager.broadcast.ERROR".equals(action)) {
            String status = intent.getStringExtra("com.car.insurance.music.queen.PlaylistManager.extra.STATUS");
            if (status != null) {
               // valueOf throws on an unknown status name; only ERROR_EXPANDING has an effect,
               // stopping the spinner, while save and load errors are ignored.
               PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
               switch (playlistStatus) {
                  case ERROR_SAVING:
                     break;
                  case ERROR_LOADING:
                     break;
                  case ERROR_EXPANDING:
                     stopRefreshSpin();
                     break;
               }
            }
         }
      }
   }

   /**
    * Reconciles cache records with storage and player state for every playlist item on a
    * background thread and returns a Boolean telling whether any record changed; onPostExecute
    * redraws the rows only when something did.
    */
   final class CacheSyncTask extends AsyncTask {
      Audio488944 owner;

      @Override
      protected Object doInBackground(Object[] params) {
         boolean changedCache = false;

         // Without both a playlist and a cache service there is nothing to reconcile, so false is
         // returned and the rows are not redrawn.
         if (owner.playlist == null || owner.cacheService == null) {
            if (owner.playlist != null) {
               AudioCacheService acs = owner.cacheService;
            }
            return changedCache;
         }

         // only do this when there's a Playlist and AudioCacheService to resync
         boolean cacheOnStorage = CacheSettings.isEnabled();
         // Both settings are read once per run; with storage caching off, every cached-file check
         // below counts as missing.
         boolean cacheWhileStreaming = CacheSettings.isAutoDownloadEnabled();
         int count = 0;

         CacheItem cacheItem;
         String url;

         // With a bound player the pass also corrects the playing, streaming and paused states;
         // without one, the else branch below only checks files on storage.
         if (owner.audioService != null) {
            // When the service holds another playlist, a placeholder from AudioItem.empty() is
            // compared instead of the service's current item, and the live state update at the end
            // of the loop is skipped.
            boolean service_active = owner.playlist.isSameAs(owner.audioService.getPlaylist());
            AudioItem serviceItem = (service_active ? owner.audioService.getCurrentItem() : AudioItem.empty());
            AudioItem item;
            boolean isCurrent;

            count = owner.playlist.size();
            // The loop checks isCancelled on each item, so onStop's cancel ends the pass early.
            for (int i = 0; i < count && !isCancelled(); ++i) {
               if ((item = owner.playlist.getItem(i)) == null) {
                  continue;
               }

               url = item.uri;
               isCurrent = item.matches(serviceItem);

               cacheItem = owner.cacheService.hasItem(url) ? owner.cacheService.getItem(url) : null;

               if (cacheItem != null) {
                  // A pinned entry is unpinned when its file is gone, which includes every pinned
                  // entry while storage caching is turned off.
                  if (cacheItem.pinned) {
                     // item is being held
                     boolean fileExists = (cacheOnStorage && owner.cachedFileExists(cacheItem.fileName));
                     if (!fileExists) {
                        // file not on storage
                        owner.cacheService.setPinned(url, false);
                        changedCache = true;
                     }
                  } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                     // check whether file exists
                     boolean fileExists = (cacheOnStorage && owner.cachedFileExists(cacheItem.fileName));
                     if (fileExists) {
                        owner.cacheService.setPinned(url, true);
                     } else {
                        // file is missing so the state should reset to NONE
                        owner.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                     }
                     changedCache = true;
                  }

                  // restart queued downloads when caching while streaming
                  CacheItem.CacheState qualifiedState = cacheItem.state;
                  // Queued downloads are restarted only when caching while streaming is on and the
                  // item is downloadable and not a live stream.
                  if (cacheWhileStreaming && qualifiedState == CacheItem.CacheState.QUEUED) {
                     if (item.isDownloadable() && !item.type.isLiveStream()) {
                        owner.cacheService.downloadFile(item.uri);
                     }
                  } else if ((qualifiedState == CacheItem.CacheState.PLAYING || qualifiedState == CacheItem.CacheState.STREAMING)
                          && (!service_active || !isCurrent)) {
                     // turn "playing" or "streaming" states off if no longer in effect
                     owner.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                     // A stale playing or streaming mark is set to STOPPED when the item is not
                     // the service's current track.
                     changedCache = true;
                  }
               }

               // The service's current track gets its live state written last: STREAMING or
               // PLAYING while playing, PAUSED while paused; any other state leaves the record as
               // it was.
               if (service_active && isCurrent) {
                  if (owner.audioService.isPlaying()) {
                     if (owner.audioService.isStreaming()) {
                        owner.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                     } else {
                        owner.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                     }
                     changedCache = true;
                  } else if (owner.audioService.isPaused()) {
                     owner.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                     changedCache = true;
                  }
               }
            }
         } else {
            // Without a player, only the pinned and downloaded file checks run, using the same
            // rules as the branch above.
            AudioItem item;
            count = owner.playlist.size();
            for (int i = 0; i < count && !isCancelled(); ++i) {
               item = owner.playlist.getItem(i);
               if (item == null) {
                  continue;
               }
               url = item.uri;
               if (owner.cacheService.hasItem(url)) {
                  cacheItem = owner.cacheService.getItem(url);
                  if (cacheItem.pinned) {
                     // check whether file exists if it's supposed to be on storage
                     boolean fileExists = (cacheOnStorage && owner.cachedFileExists(cacheItem.fileName));
                     if (!fileExists) {
                        owner.cacheService.setPinned(url, false);
                        changedCache = true;
                     }
                  } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                     // check whether file exists if it's supposed to be on storage
                     boolean fileExists = (cacheOnStorage && owner.cachedFileExists(cacheItem.fileName));
                     if (fileExists) {
                        owner.cacheService.setPinned(url, true);
                     } else {
                        // file is missing so the state should reset to NONE
                        owner.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                     }
                     changedCache = true;
                  }
               }
            }
         }
         return changedCache;
      }

      @Override
      protected void onPostExecute(Object result) {
         // The result is the Boolean returned by doInBackground, unboxed here.
         boolean changedCache = (boolean) result;

         // unless we were cancelled, update UI so icons reflect state
         if (!isCancelled() && changedCache && owner.recyclerView != null) {
            RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }

      @Override
      protected void onCancelled() {
      }
   }

   // ********************************************************************************************************
   //
   // abstract methods
   //
   @Override
   protected boolean isParentReachable() {
      return parentCheck.isReachable(this, "material");
   }

   @Override
   public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return ANALYTICS_ACTIVITY_TYPE;
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Audio488944_activity_title);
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
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   protected void setContentView() {
      // Gives the base activity the audio_main layout to use as its content.
      setContentView(R.layout.audio_main);

   }

   // ********************************************************************************************************
   //
   // lifecycle
   //
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Must be obtained here because onStart registers all three receivers through it.
      localBroadcast = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Audio488944_activity_title);

      // inflate music controls layout and set click listeners on the 6 buttons
      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
      // The controls bar is inflated from the stub once; with NO_ID as inflated id the inflated
      // root keeps the id from its own layout rather than taking the stub's.
      if (stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         stub.setInflatedId(View.NO_ID);
         View barLayout = stub.inflate();
         if (barLayout == null) {
            // if there was a problem inflating the layout, hide it
            stub.setVisibility(View.GONE);
         }
      }
      // Buttons may already have been found by updatePlayButtons, so they are looked up only while
      // still null; each button found gets this activity as its click listener.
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
      ImageButton button = (ImageButton) findViewById(R.id.prev);
      if (button != null) {
         button.setOnClickListener(this);
      }
      button = (ImageButton) findViewById(R.id.next);
      if (button != null) {
         button.setOnClickListener(this);
      }
      button = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (button != null) {
         button.setOnClickListener(this);
      }
      button = (ImageButton) findViewById(R.id.indicator_repeat);
      if (button != null) {
         button.setOnClickListener(this);
      }

      // The list view must exist in the layout; the code below and later list updates use it
      // without a null test.
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      if (appIconIndex == -1) {
         // Resolved once and used as the app name in the share text fallback.
         appIconIndex = AppInfo.getAppNameResId(this);
      }

      // restore saved state (if any)
      boolean restoringTrackInfo;
      // Restores what onSaveInstanceState wrote, using the same keys.
      if (savedInstanceState != null) {
         restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         showingTrackInfo = restoringTrackInfo;
         lastHtml = savedInstanceState.getString("LastBad7Html");
         pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
         // An interrupted lookup counts as restoring track info, which makes the playlist load
         // below pass 0 instead of a one-day maximum age.
         if (pendingItem != null) {
            restoringTrackInfo = true;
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
            // Shows the saved title right away, before the services reconnect.
            setTrackTitle(statusText);
         }
         progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      } else {
         restoringTrackInfo = false;
      }

      // handle Intents (auto play)
      Intent intent = getIntent();
      // Intent extras are read only on a fresh start, so recreating the activity after rotation
      // does not restart auto play.
      if (intent != null && savedInstanceState == null) {
         autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }

      playlistRefreshPending = false;
      // While the manager is not loading or expanding, the playlist is set up here. Otherwise
      // the manager's broadcast brings it, and only the spinner state is restored.
      boolean ppsPrefsExist = Audio488944_PlaylistManager.isLoadingOrExpanding(this);

      // Sets up the playlist only while the manager is neither loading nor expanding; otherwise
      // the manager's broadcast delivers it.
      if (!ppsPrefsExist) {
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio488944_track_types,
                 R.array.Audio488944_track_files);

         if (playlistExpandable) {
            needRefreshAction = true;
            // The maximum age is 86400000 ms, which is 24 hours, when no track info is shown or
            // being restored; otherwise 0 is passed. The manager answers with PLAYLIST_LOADED or
            // PLAYLIST_NOT_LOADED.
            loadPlaylistFile(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
         } else {
            // create the Playlist and associate it with the RecyclerView
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            // The folder is also used later to build asset paths for track info and is passed
            // along when setting a system sound.
            builder.folder = "Audio488944/playlist_12";
            builder = builder.withResources(this, R.array.Audio488944_track_files, R.array.Audio488944_track_titles, R.array.Audio488944_track_descriptions, R.array.Audio488944_track_types);
            builder.loadMode = Playlist.LoadMode.AUTOMATIC;
            builder.shuffleMode = getShuffleMode();
            builder.repeatMode = getRepeatMode();
            // The class name serves as the playlist id.
            builder.playlistId = getClass().getName();
            playlist = builder.build();

            // A fixed playlist is shown at once; the service gets it when it connects.
            refreshPlaylistView();
         }
      } else {
         if (savedInstanceState == null) {
            // On a fresh start with the manager busy there is no saved bundle, so expandability is
            // worked out again from the resource arrays.
            needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio488944_track_types, R.array.Audio488944_track_files);
         }
         // if the playlist is still being loaded, start the spinning refresh action
         if (Audio488944_PlaylistManager.isExpanding(this)) {
            startRefreshSpin();
         }
      }

      // The hardware volume keys then change the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

      WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
      Display display = wm.getDefaultDisplay();
      if (display != null) {
         rotation = display.getRotation();
      }

      // color at least up to roughly when onToolbarSwatchReady() will be called
      applyThemeColors(-1);
   }

   /**
    * Apply the most appropriate color to the interface
    *
    * @param themeColor the color to use, or -1 to use the toolbar theme's color
    */
   private void applyThemeColors(int themeColor) {
      // -1 means no palette yet; if the theme has no toolbar_theme attribute either, accentColor
      // keeps its previous value, which on the first call is its initial field value.
      if (themeColor == -1) {
         // no palette generated yet; use app-defined accent color
         int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
         if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeOverlay(this, toolbarTheme));
         }
      } else {
         // palette generated; use its accent color
         accentColor = themeColor;
      }

      int toolbarTheme;
      // defaultColor starts as the accent and is replaced by a swatch color derived from the
      // toolbar theme overlay when that theme exists.
      defaultColor = accentColor;
      toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
         defaultColor = ThemeUtils.getSwatchColor(ThemeUtils.getThemeOverlay(this, toolbarTheme), accentColor);
      }

      // time counters, track name, etc.
      ImageView iconView = (ImageView) findViewById(R.id.play);
      if (iconView != null) {
         iconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }
      iconView = (ImageView) findViewById(R.id.pause);
      if (iconView != null) {
         iconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }
      TextView textView = (TextView) findViewById(R.id.track_title);
      if (textView != null) {
         textView.setTextColor(accentColor);
      }
      textView = (TextView) findViewById(R.id.time_current);
      if (textView != null) {
         textView.setTextColor(accentColor);
      }
      iconView = (ImageView) findViewById(R.id.prev);
      if (iconView != null) {
         iconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }
      iconView = (ImageView) findViewById(R.id.next);
      if (iconView != null) {
         iconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }
      iconView = (ImageView) findViewById(R.id.indicator_shuffle);
      if (iconView != null) {
         iconView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
      }
      iconView = (ImageView) findViewById(R.id.indicator_repeat);
      if (iconView != null) {
         iconView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
      }
      textView = (TextView) findViewById(R.id.time_total);
      if (textView != null) {
         textView.setTextColor(accentColor);
      }

   }

   /**
    * @param swatchColor the swatch's suggested toolbar color
    * @param themeColor  either the SDK color or the generated color
    */
   @Override
   protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
      // -1 means no swatch, and the controls background is then left as it was; the theme colors
      // are applied either way.
      if (swatchColor != -1) {
         controlsColor = swatchColor;
         LinearLayout wrapper = (LinearLayout) findViewById(R.id.music_controls);
         if (wrapper != null) {
            wrapper.setBackgroundColor(controlsColor);
         }
      }

      applyThemeColors(themeColor);
   }

   private static String getEventName() {
      return ANALYTICS_EVENT_NAME;
   }

   // ********************************************************************************************************
   //
   // start and stop lifecycle actions
   //
   @Override
   public void onStart() {
      super.onStart();

      // Re-read on every start so a changed player type preference takes effect.
      streamMode = PodcastPreferences.getPlayerType(this);

      // bind to service, starting it if needed, but do not set serviceBound to true until onServiceConnected() happens
      if (!serviceBound && !serviceBinding) {
         // Set before bindService so a second onStart before the connection completes does not
         // bind again.
         serviceBinding = true;
         Intent playerIntent = null;
         playerIntent = new Intent("com.car.insurance.music.queen.audio.action.START", null, Audio488944.this,
                 AudioService.class);
         playerIntent.putExtra("com.car.insurance.music.queen.extra.PLAYER_TYPE", 0);
         // BIND_AUTO_CREATE creates the service if it is not running; serviceBound stays false
         // until onServiceConnected.
         bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
      }
      if (!cacheBound) {
         // Bound on each start until onServiceConnected sets cacheBound.
         bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
      }

      // create or reuse AudioServiceReceiver
      if (audioReceiver == null) {
         // Subscribes to the five player broadcasts that AudioServiceReceiver tests.
         IntentFilter filter = new IntentFilter("com.car.insurance.music.queen.broadcast.STATE_CHANGED");
         filter.addAction("com.car.insurance.music.queen.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.car.insurance.music.queen.broadcast.POSITION_CHANGED");
         filter.addAction("com.car.insurance.music.queen.broadcast.TRACK_CHANGED");
         filter.addAction("com.car.insurance.music.queen.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioReceiver = new AudioServiceReceiver();
         if (audioReceiver != null) {
            localBroadcast.registerReceiver(audioReceiver, filter);
         }
      }

      if (ringtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.car.insurance.music.queen.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.car.insurance.music.queen.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null) {
            localBroadcast.registerReceiver(ringtoneReceiver, filter);
         }
      }

      if (playlistReceiver == null) {
         // Subscribes to the five playlist manager broadcasts that PlaylistManagerReceiver tests.
         IntentFilter filter = new IntentFilter("com.car.insurance.music.queen.Audio488944.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.car.insurance.music.queen.Audio488944.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.car.insurance.music.queen.Audio488944.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.car.insurance.music.queen.Audio488944.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.car.insurance.music.queen.Audio488944.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null) {
            localBroadcast.registerReceiver(playlistReceiver, filter);
         }
      }

      // Before the player connects this shows the idle state: disabled bar, zero times and the
      // no-track title.
      refreshUi();
   }

   @Override
   protected void onRestart() {
      super.onRestart();
      // Only an expandable playlist is reloaded on return: status EXPANDED expands it again, SAVED
      // loads the file with a one-day maximum age, and any other status does nothing.
      if (playlistExpandable) {
         AdHelper.refresh();
         PlaylistStatus status = Audio488944_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         } else if (status == PlaylistStatus.SAVED) {
            loadPlaylistFile(86400000L);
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

      // remember where the user was in the list
      saveListPosition();

      retainingConfig = false;
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }

   @Override
   public void onStop() {
      super.onStop();

      // Skipped while the manager is already saving or expanding, so a second save does not start
      // on top of that work.
      if (playlistExpandable && !Audio488944_PlaylistManager.isSavingOrExpanding(this)) {
         savePlaylistFile();
      }

      // if a background sync task is still running, cancel it
      if (syncTask != null) {
         // Cancelled before the services are unbound, since the background pass reads both service
         // fields.
         syncTask.cancel(true);
         syncTask = null;
      }

      // Both player flags are reset together so the next onStart binds again.
      if (serviceBound) {
         unbindService(playerConnection);
         serviceBound = false;
         serviceBinding = false;
      }
      if (cacheBound) {
         unbindService(cacheConnection);
         cacheBound = false;
      }
      if (audioReceiver != null) {
         localBroadcast.unregisterReceiver(audioReceiver);
         audioReceiver = null;
      }

      if (ringtoneReceiver != null) {
         localBroadcast.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }
      if (playlistReceiver != null) {
         localBroadcast.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }

      // Clearing these makes the next refreshUi and setTrackTitle look the views up again, and a
      // null titleView lets refreshUi take the title from the service.
      titleView = null;

      seekBar = null;

      // The spinner is collapsed on stop; a later manager broadcast or onCreateOptionsMenu can
      // start it again.
      stopRefreshSpin();

   }

   @Override
   public void onDestroy() {
      // A running lookup is cancelled so it does not deliver into a destroyed activity.
      if (metadataTask != null) {
         metadataTask.cancel(true);
         metadataTask = null;
      }
      pendingItem = null;

      audioService = null;
      super.onDestroy();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      retainingConfig = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   // ********************************************************************************************************
   //
   // Save/Restore lifecycle actions
   //
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);

      // track info request in progress
      if (pendingItem != null) {
         // Saved only while a lookup is in progress; onCreate treats its presence as restoring
         // track info.
         outState.putParcelable("GettingTrackInfo", pendingItem);
      }

      // last page parsed
      outState.putString("LastBad7Html", lastHtml);
      // flag if track info was being displayed
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The scroll offset is read from the live dialog view only while it is showing; otherwise
      // the last stored value is saved.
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
      outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
      outState.putBoolean("NeedRefreshAction", needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);

   }

   /**
    * Asks the playlist manager to rebuild the playlist from the resource arrays named in the
    * extras and save it as JSON. It first seeds the manager's shared slot with an empty playlist
    * carrying this activity's folder, modes and id; the reply comes as PLAYLIST_EXPANDED or ERROR.
    */
   private void expandPlaylist() {
      Intent intent = new Intent("com.car.insurance.music.queen.Audio488944.PlaylistManager.action.EXPAND", null,
              getApplicationContext(), Audio488944_PlaylistManager.class);

      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
      builder.folder = "Audio488944/playlist_12";
      builder.loadMode = Playlist.LoadMode.AUTOMATIC;
      builder.shuffleMode = getShuffleMode();
      builder.repeatMode = getRepeatMode();
      builder.playlistId = getClass().getName();
      Audio488944_PlaylistManager.setCurrentPlaylist(builder.build());
      intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.FILES_RES_ID",
              R.array.Audio488944_track_files);
      intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.TITLES_RES_ID",
              R.array.Audio488944_track_titles);
      intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
              R.array.Audio488944_track_descriptions);
      intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.TRACK_TYPES_RES_ID",
              R.array.Audio488944_track_types);

      intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.FILENAME", "Audio488944_playlist.json");
      // With this flag the manager saves the result itself, which is why the PLAYLIST_EXPANDED
      // handler does not call savePlaylistFile.
      intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

      startService(intent);

      // Starts the spinner now, or marks it to start once the options menu exists.
      startRefreshSpin();
   }

   /**
    * The first call creates the adapter with this activity as its click and context menu listener;
    * later calls swap the playlist into the existing adapter.
    */
   private void refreshPlaylistView() {
      if (recyclerView == null) {
         return;
      }
      if (recyclerView.getAdapter() == null) {
         PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                 playlist, R.layout.audio_list_row_audio488944);
         recyclerView.setAdapter(adapter);
      } else {
         PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(playlist);
         }
      }

      // restore user's place in the list or start at 0 if none
      restoreListPosition();

      // Auto play, or a pending refresh, starts a track only when the service is stopped, or
      // paused on a different playlist. For example, with autoPlayIndex 2 and a stopped service,
      // track 2 plays; if the service is paused on this same list, nothing starts.
      if (playlist != null && audioService != null) {
         if (autoPlayIndex >= 0) {
            boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist) {
               playTrack(autoPlayIndex);
            }
            autoPlayIndex = -1;
         } else {
            // With no auto play and no refresh pending, the method ends here and leaves the flag
            // untouched.
            if (!playlistRefreshPending) {
               return;
            }
            boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist) {
               playTrack(0);
            }
         }
         playlistRefreshPending = false;
      }
   }

   // ********************************************************************************************************
   //
   // ItemClickListener
   //
   @Override
   public final void onItemClick(int position) {
      // A negative position, such as the RecyclerView's NO_POSITION of -1, is ignored.
      if (position < 0) {
         return;
      }
      // play the track at the clicked position
      playTrack(position);

      getEventName();
      getActivityTitleForAnalytics();
   }

   /**
    * Moves the local current index, then hands the playlist to the service and sends its play
    * action with the track index. If the adapter has no item at that index or no service is bound,
    * only the local index changes.
    */
   private void playTrack(int index) {
      if (playlist != null) {
         playlist.setCurrentIndex(index);
      }

      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      AudioItem item = null;
      if (adapter != null) {
         item = (AudioItem) adapter.getItem(index);
      }

      if (item != null && audioService != null) {
         audioService.setPlaylist(playlist);
         audioService.errorCount = 0;
         audioService.setAutoPlay(false);
         Intent intent = new Intent(audioService.getPlayAction(), null, Audio488944.this,
                 audioService.getClass());
         intent.putExtra("com.car.insurance.music.queen.extra.TRACK_INDEX", index);
         startService(intent);

         // Clearing titleView makes the next refreshUi take the now-playing text from the service.
         titleView = null;
         if (!serviceBound) {
            serviceBinding = true;
            // If the connection had dropped, binding again with the play intent brings the UI back
            // in sync through onServiceConnected.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
         } else {
            refreshUi();
         }
      }
   }

   private SharedPreferences getPrefs() {
      // Shuffle and repeat modes live in this named preference file, while the list position uses
      // the activity's own preferences.
      return getSharedPreferences("com.car.insurance.music.queen.AudioActivity", MODE_PRIVATE);
   }

   /**
    * Applies a repeat mode to the service, the local playlist and the icon, then stores it with
    * commit, which writes at once; the toast appears only for a non-empty message.
    */
   private void applyRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
      if (audioService != null) {
         audioService.setRepeatMode(mode);
      }
      if (playlist != null) {
         playlist.repeatMode = mode;
      }

      updateRepeatIcon(mode);

      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }

      if (toastMessage != null && toastMessage.length() > 0) {
         showToast(toastMessage);
      }
   }

   /**
    * Shuffles the local playlist, then the service's playlist only if hasSameOrder reports that it
    * differs from the local order, so a list whose order already matches is not reshuffled; the
    * mode is stored and the icon updated.
    */
   private void applyShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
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
            if (playlist != null) {
               if (!servicePlaylist.hasSameOrder(playlist)) {
                  servicePlaylist.shuffle();
               }
            } else {
               servicePlaylist.shuffle();
            }
         }
      }
      updateShuffleIcon(mode);

      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }

      if (toastMessage != null && toastMessage.length() > 0) {
         showToast(toastMessage);
      }
   }

   /**
    * The stored preference wins; since the lookup has a default of OFF it is non-null whenever the
    * preference file exists, and the playlist and service fallbacks apply only when it does not.
    */
   private Playlist.RepeatMode getRepeatMode() {
      Playlist.RepeatMode mode = loadRepeatPreference();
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

   /**
    * Same lookup order as getRepeatMode, with SEQUENTIAL as the stored default and the last
    * fallback.
    */
   private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode mode = loadShufflePreference();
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

   /**
    * valueOf throws if the stored string is not a RepeatMode name.
    */
   private Playlist.RepeatMode loadRepeatPreference() {
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         String val = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
         return Playlist.RepeatMode.valueOf(val);
      } else {
         return null;
      }
   }

   /**
    * valueOf throws if the stored string is not a ShuffleMode name.
    */
   private Playlist.ShuffleMode loadShufflePreference() {
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         String val = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
         return Playlist.ShuffleMode.valueOf(val);
      } else {
         return null;
      }
   }

   /**
    * Scrolls to the saved first visible row, or to row 0 when none was saved.
    */
   private void restoreListPosition() {
      SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
         int index = prefs.getInt("listIndex", 0);
         if (layoutManager != null) {
            layoutManager.scrollToPosition(index);
         }
      }
   }

   private void saveListPosition() {
      if (layoutManager != null) {
         // Records the first fully visible row; when none is fully visible, NO_POSITION is
         // replaced by 0.
         int firstPos = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (firstPos == RecyclerView.NO_POSITION) {
            firstPos = 0;
         }
         SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
               editor.putInt("listIndex", firstPos);
               if (playlist != null) {
                  editor.putString("playerState", playlist.playerState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }

   // ********************************************************************************************************
   //
   // action bar / menus
   //
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);

      // The share action is pinned as always visible with its icon, or removed from the menu.
      if (showShareAction) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareItem != null) {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

      // The refresh item is kept only when needed; a spin requested before the menu existed starts
      // here, once the item is available.
      if (needRefreshAction) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (progressWhenReady) {
            startRefreshSpin();
         }
      } else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      // checked item for Sequential vs. Shuffle
      MenuItem subItem = null;
      // Marks the radio items that match the current modes each time the menu opens.
      MenuItem item = menu.findItem(R.id.shuffle_mode);
      if (item != null) {
         SubMenu submenu = item.getSubMenu();
         if (submenu != null) {
            subItem = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (subItem != null) {
               subItem.setChecked(true);
            }
         }
      }

      // checked item for Repeat Off, Single, or Repeat All tracks
      subItem = null;
      item = menu.findItem(R.id.repeat_mode);
      if (item != null) {
         SubMenu submenu = item.getSubMenu();
         if (submenu != null) {
            switch (getRepeatMode()) {
               // An unknown repeat mode checks the Off item, since default falls through to OFF.
               default:
               case OFF:
                  subItem = submenu.findItem(R.id.repeat_mode_off);
                  break;
               case ONE_TRACK:
                  subItem = submenu.findItem(R.id.repeat_mode_single);
                  break;
               case ALL_TRACKS:
                  subItem = submenu.findItem(R.id.repeat_mode_all);
                  break;
            }
            if (subItem != null) {
               subItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = false;

      switch (item.getItemId()) {
         // Share text comes from the service's track when it has one: the listening text built
         // from the now-playing string, plus the URI if the item is shareable. Otherwise it is
         // built from the local current item, and when empty the app name is used.
         case R.id.share:
            String text = "";
            if (audioService != null && audioService.hasTrack()) {
               String str = audioService.getNowPlayingText();
               if (str != null && str.length() > 0 && !str.equals(getString(R.string.no_track))) {
                  text = getString(R.string.listening_to, str);
               }
               AudioItem streamItem = audioService.getCurrentItem();
               if (streamItem != null && streamItem.isShareable()) {
                  if (text.length() > 0) {
                     text += " ";
                  }
                  text += streamItem.uri;
               }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
               text = buildListeningText(playlist.getCurrentItem());
            }
            // if text is "" after the above, use the app's name
            if (text.length() == 0) {
               text = getString(R.string.listening_to, AppInfo.getAppName(this, appIconIndex));
            }

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(sendIntent);

            handled = true;
            break;

         // The shuffle choices leave handled false, so the selection is also passed to the
         // superclass.
         case R.id.shuffle_mode_off:
            applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
         case R.id.shuffle_mode_on:
            applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
         case R.id.repeat_mode_off:
            // Repeat choices are applied only when a playlist exists; otherwise they fall through
            // to the superclass.
            if (playlist != null) {
               applyRepeatMode(Playlist.RepeatMode.OFF, null);
               handled = true;
            }
            break;
         case R.id.repeat_mode_single:
            // repeat current track
            if (playlist != null) {
               applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               handled = true;
            }
            break;
         case R.id.repeat_mode_all:
            // repeat all tracks
            if (playlist != null) {
               applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
            }
            break;

         // This entry shows a message only and does not scroll the list.
         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

         case R.id.refresh:
            // The list position is saved first so restoreListPosition returns to the same row
            // after the expanded playlist arrives.
            saveListPosition();

            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
         case R.id.stop:
            // user chose to stop the player/service
            if (audioService != null) {
               // Stopping goes through the service's stop action intent rather than a direct call.
               startService(new Intent(audioService.getStopAction(), null, Audio488944.this,
                       audioService.getClass()));
            }
            handled = true;
            break;

      }
      if (handled) {
         return handled;
      }
      return super.onOptionsItemSelected(item);
   }

   // ********************************************************************************************************
   //
   // context menu
   //
   private boolean isCurrentPlaylistPlaying() {
      // True when the bound service holds a playlist that isSameAs this one, whether it is
      // playing, paused or stopped.
      return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
   }

   @Override
   public final void populateContextMenu(ContextMenu menu, int position) {
      // Each entry uses the row position as its item id and the action as its group id;
      // onContextItemSelected decodes them in that order.
      if (playlist == null || playlist.isValidIndex(position) == false) {
         return;
      }
      AudioItem item = playlist.getItem(position);
      if (item != null) {
         menu.setHeaderTitle(item.title);
         menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
         menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry also requires a phone-capable device, as decided by isPhoneDevice.
      if (ringtoneEnabled && isPhoneDevice()) {
         menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
         menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
         menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
         menu.add(4, position, 0, R.string.audio_context_menu_share);
      }

   }

   @Override
   public boolean onContextItemSelected(MenuItem item) {
      // The item id carries the row position; -1 marks entries that are not from this menu, which
      // go to the superclass.
      int position = item.getItemId();

      if (position == -1) {
         return super.onContextItemSelected(item);
      }

      int menuGroup = item.getGroupId();
      switch (menuGroup) {
         case 1: // ringtone
            // System sounds need two steps: write-settings access first on API 23 and later, then
            // the storage permission, after which setRingtoneFromItem runs.
            if (ringtoneEnabled) {
               if (canWriteSettings()) {
                  requestStoragePermission(1, position);
               } else {
                  requestWriteSettingsPermission(1, position);
               }
            }
            break;

         case 2: // notification sound
            if (notificationEnabled) {
               if (canWriteSettings()) {
                  requestStoragePermission(2, position);
               } else {
                  requestWriteSettingsPermission(2, position);
               }
            }
            break;

         case 3: // alarm sound
            if (alarmEnabled) {
               if (canWriteSettings()) {
                  requestStoragePermission(3, position);
               } else {
                  requestWriteSettingsPermission(3, position);
               }
            }
            break;

         case 4: // share
            if (shareEnabled) {
               Intent shareIntent = null;
               if (playlist != null) {
                  AudioItem shareItem = playlist.getItem(position);
                  if (shareItem != null) {
                     // The same text builder as the toolbar share, applied to the chosen row
                     // instead of the current track.
                     String text = buildListeningText(shareItem);
                     // if text is "" after the above, use the app's name
                     if (text.length() == 0) {
                        text = getString(R.string.listening_to, AppInfo.getAppName(this, appIconIndex));
                     }
                     shareIntent = new Intent(Intent.ACTION_SEND);
                     shareIntent.setType("text/plain");
                     shareIntent.putExtra(Intent.EXTRA_TEXT, text);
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

         case 6: // track info
            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(position);
               if (audioItem != null) {
                  // The item is recorded before showDialog(3), because onPrepareDialog for that
                  // dialog reads pendingItem to start the lookup.
                  pendingItem = audioItem;
                  showDialog(3);
               }
            }
            break;

         // Downloads the track and hands the cache service a pending intent that plays it once the
         // download is done; a second pending intent lets the player reload the playlist file.
         case 11: // download to cache and play
            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(position);

               // only if the AudioItem is downloadable and not a live stream
               if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                  // Each pending intent gets a fresh request code from RequestCodes.next, so the
                  // play and load intents are not treated as the same PendingIntent.
                  int playReqCode = RequestCodes.next();
                  Intent playIntent = new Intent("com.car.insurance.music.queen.audio.action.PLAY", null,
                          this, AudioService.class);
                  Playlist servicePlaylist = playlist;
                  String itemTitle = audioItem.title;

                  playIntent.putExtra("com.car.insurance.music.queen.extra.TRACK_INDEX", position);
                  playIntent.putExtra("com.car.insurance.music.queen.extra.PLAYER_TYPE", 0);
                  if (servicePlaylist != null) {
                     playIntent.putExtra("com.car.insurance.music.queen.extra.PLAYLIST_ID", servicePlaylist.id);
                  }
                  playIntent.putExtra("com.car.insurance.music.queen.extra.PLAYLIST_MANAGER_PREFIX",
                          Audio488944_PlaylistManager.getActionPrefix());
                  if (itemTitle != null && !itemTitle.isEmpty()) {
                     playIntent.putExtra("com.car.insurance.music.queen.extra.TITLE", itemTitle);
                  }

                  Intent loadIntent = Audio488944_PlaylistManager.createLoadIntent(this, "Audio488944_playlist.json");
                  playIntent.putExtra("com.car.insurance.music.queen.extra.PLAYLIST_LOAD_INTENT",
                          PendingIntent.getService(this,
                                  RequestCodes.next(), loadIntent,
                                  0));

                  PendingIntent autoPlayPendIntent = PendingIntent.getService(this, playReqCode,
                          playIntent, 0);
                  if (autoPlayPendIntent != null) {
                     // prefer using the service directly
                     if (cacheService != null) {
                        // With the cache service bound it is called directly; otherwise the same
                        // request goes out as a DOWNLOAD intent carrying the autoplay pending
                        // intent.
                        cacheService.startDownload(audioItem.uri, false, true, autoPlayPendIntent);
                     } else {
                        // start the service
                        Intent cacheIntent = new Intent("com.car.insurance.music.queen.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.car.insurance.music.queen.extra.FROM_URI", audioItem.uri);
                        cacheIntent.putExtra("com.car.insurance.music.queen.extra.AUTOPLAY", true);
                        cacheIntent.putExtra("com.car.insurance.music.queen.extra.AUTOPLAY_INTENT",
                                autoPlayPendIntent);
                        startService(cacheIntent);
                     }

                     getEventName();
                     getActivityTitleForAnalytics();
                  } else {
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  }
               }
            }
            break;

         case 12: // queue download
            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(position);

               // only if the AudioItem is downloadable and not a live stream
               if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                  // prefer using the service directly
                  if (cacheService != null) {
                     // Queues the download without auto play, directly or through a DOWNLOAD
                     // intent with AUTOPLAY false.
                     cacheService.downloadFile(audioItem.uri);
                  } else {
                     Intent cacheIntent = new Intent("com.car.insurance.music.queen.AudioCache.action.DOWNLOAD", null,
                             getApplicationContext(), AudioCacheService.class);
                     cacheIntent.putExtra("com.car.insurance.music.queen.extra.FROM_URI", audioItem.uri);
                     cacheIntent.putExtra("com.car.insurance.music.queen.extra.AUTOPLAY", false);
                     startService(cacheIntent);
                  }
               }
            }
            break;

         case 13: // remove from download queue
            if (playlist != null && cacheService != null) {
               AudioItem audioItem = playlist.getItem(position);
               if (audioItem != null) {
                  // Removing from the queue needs the bound cache service; without it, nothing
                  // happens.
                  cacheService.cancelDownload(audioItem.uri);
               }
            }
            break;

         case 14:
         case 15:
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
            break;

         case 16: // pause
            if (audioService != null && playlist != null) {
               // if the item is currently active in the service, pause it
               boolean service_active = playlist.isSameAs(audioService.getPlaylist());
               // Pause is sent only if the service holds this playlist and the row is its current
               // track.
               if (service_active && playlist.isCurrent(position)) {
                  audioService.errorCount = 0;
                  audioService.setAutoPlay(false);
                  startService(new Intent(audioService.getPauseAction(), null, Audio488944.this,
                          audioService.getClass()));
               }
            }
            break;

         case 17: // stop
            if (audioService != null && playlist != null) {
               // if the item is currently active in the service, stop it
               boolean service_active = playlist.isSameAs(audioService.getPlaylist());
               // Stop follows the same rule as pause: only the service's current track in this
               // playlist.
               if (service_active && playlist.isCurrent(position)) {
                  audioService.errorCount = 0;
                  audioService.setAutoPlay(false);
                  startService(new Intent(audioService.getStopAction(), null, Audio488944.this,
                          audioService.getClass()));
               }
            }
            break;

         case 18: // release the cached item
            // Releasing resets the saved progress to 0; for the track now playing it also seeks
            // the player back to 0. The rows are redrawn only if something changed.
            boolean changedCache = false;
            if (audioService != null && playlist != null) {
               boolean service_active = playlist.isSameAs(audioService.getPlaylist());
               if (service_active && playlist.isCurrent(position)) {
                  audioService.errorCount = 0;
                  audioService.setAutoPlay(false);
                  audioService.seekTo(0);
                  if (cacheService != null) {
                     cacheService.setProgress(playlist.getUri(position), 0);
                  }
                  changedCache = true;
               } else if (cacheService != null) {
                  cacheService.setProgress(playlist.getUri(position), 0);
                  changedCache = true;
               }
               if (changedCache) {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;

         case 19: // delete from cache
            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(position);

               if (audioItem != null) {
                  // prefer using the service directly
                  if (cacheService != null) {
                     // Deleting goes to the bound cache service, or to a DELETE intent when it is
                     // not bound.
                     cacheService.deleteCachedFile(audioItem.uri);
                  } else {
                     // start the service
                     Intent cacheIntent = new Intent("com.car.insurance.music.queen.AudioCache.action.DELETE", null,
                             getApplicationContext(), AudioCacheService.class);
                     cacheIntent.putExtra("com.car.insurance.music.queen.extra.FROM_URI", audioItem.uri);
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

   private void requestStoragePermission(int permType, int permCode) {
      // permType is also the request code; permCode is the item position
      int requestCode = permType;
      // set pending values so the callback can do the original action
      pendingPermType = permType;
      pendingPermCode = permCode;
      // With the permission already granted, the sound is set at once and the pending values
      // cleared; otherwise the request result arrives in onRequestPermissionsResult with permType
      // as its request code.
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
              != PackageManager.PERMISSION_GRANTED) {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                 Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // show an explanation before requesting the permission again
            showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(DialogInterface dialog, int which) {
                          switch (which) {
                             case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio488944.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermType);
                                break;
                             default:
                                // user clicked cancel, so clear pending values
                                pendingPermType = -1;
                                pendingPermCode = -1;
                                break;
                          }
                       }
                    }, new DialogInterface.OnCancelListener() {
                      @Override
                      public void onCancel(DialogInterface dialog) {
                         // user cancelled, so clear pending values
                         pendingPermType = -1;
                         pendingPermCode = -1;
                      }
                   }
            );
         } else {
            // no explanation needed, we can request the permission
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
         }
      } else {
         // no need to request, permission is granted
         switch (permType) {
            case 1:
               setRingtoneFromItem(permCode, RingtoneManager.TYPE_RINGTONE);
               break;
            case 2:
               setRingtoneFromItem(permCode, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case 3:
               setRingtoneFromItem(permCode, RingtoneManager.TYPE_ALARM);
               break;
         }
         // clear pending values
         pendingPermType = -1;
         pendingPermCode = -1;
      }
   }

   /**
    * The same listener serves OK and Cancel and tells them apart by the button id; dismissing with
    * back goes to the cancel listener instead.
    */
   private void showConfirmDialog(String message,
                                  DialogInterface.OnClickListener okListener,
                                  DialogInterface.OnCancelListener cancelListener) {
      new AlertDialog.Builder(this)
              .setMessage(message)
              .setPositiveButton(android.R.string.ok, okListener)
              .setNegativeButton(android.R.string.cancel, okListener)
              .setOnCancelListener(cancelListener)
              .create()
              .show();
   }

   @Override
   public void onRequestPermissionsResult(int requestCode,
                                          String[] permissions, int[] grantResults) {
      // The request code is the menu group: 1 ringtone, 2 notification, 3 alarm. A denial or an
      // empty result does nothing, and the pending values are cleared in every path.
      switch (requestCode) {
         case 1: {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtoneFromItem(pendingPermCode, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         }
         case 2: {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtoneFromItem(pendingPermCode, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         }
         case 3: {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtoneFromItem(pendingPermCode, RingtoneManager.TYPE_ALARM);
            }
            break;
         }
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }
      // clear pending values
      pendingPermType = -1;
      pendingPermCode = -1;
   }

   // asks the user to grant the write-settings permission in the system settings screen
   private void requestWriteSettingsPermission(int permType, int permCode) {
      // set pending values so the callback can do the original action
      pendingPermType = permType;
      pendingPermCode = permCode;

      // OK opens the system write-settings screen for this package with request code 50, and
      // onActivityResult continues from there; Cancel or dismiss clears the pending values.
      showConfirmDialog(getString(R.string.write_settings_permission_request),
                    new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(DialogInterface dialog, int which) {
                          switch (which) {
                             case DialogInterface.BUTTON_POSITIVE:
                                final Intent ringtoneIntent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                ringtoneIntent.setData(Uri.parse("package:com.car.insurance.music.queen"));
                                startActivityForResult(ringtoneIntent, 50);
                                break;
                             default:
                                // user clicked cancel, so clear pending values
                                pendingPermType = -1;
                                pendingPermCode = -1;
                                break;
                          }
                       }
                    }, new DialogInterface.OnCancelListener() {
                      @Override
                      public void onCancel(DialogInterface dialog) {
                         // user cancelled, so clear pending values
                         pendingPermType = -1;
                         pendingPermCode = -1;
                      }
                   }
            );
   }

   private boolean canWriteSettings() {
      // Before API 23 writing system settings needs no runtime grant, so this returns true.
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
              ? Settings.System.canWrite(this) : true;
   }

   // ********************************************************************************************************
   //
   // track info
   //
   void onTrackInfoLoaded(final AudioItem item, final StreamInfo info) {
      // May be called from a metadata callback off the main thread, so the fields are cleared here
      // and all view work is posted to uiHandler.
      metadataTask = null;
      pendingItem = null;
      if (uiHandler != null) {
         uiHandler.post(new Runnable() {
            @Override
            public void run() {
               removeDialog(3);
               String line_separator = System.getProperty("line.separator");
               // With stream details, the title becomes the item title, two line separators, then
               // the song; with no song it is the item title alone. A status of 0 reads as
               // offline.
               if (info != null && info != StreamInfo.empty()) {
                  // success
                  if (info.getSongTitle().length() > 0) {
                     trackInfoTitle = item.title + line_separator
                             + line_separator + info.getSongTitle();
                  } else {
                     trackInfoTitle = item.title;
                  }
                  trackInfoShoutcast = getString(info.status != 0
                          ? R.string.metadata_status_online : R.string.metadata_status_offline)
                          + line_separator + getString(R.string.metadata_current_listeners,
                          info.currentListeners, info.uniqueListeners)
                          + line_separator + getString(R.string.metadata_peak_listeners, info.peakListeners)
                          + line_separator + getString(R.string.metadata_max_listeners, info.maxListeners)
                          + line_separator + getString(R.string.metadata_bitrate, info.bitrate);
               } else {
                  // item had no metadata
                  trackInfoTitle = item.title;
                  trackInfoShoutcast = "";
               }
               // Artist, album and year are blanked, so onPrepareDialog hides those rows.
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;
               trackInfoScrollY = 0;

               showingTrackInfo = true;
               showDialog(2);
               isNewTrackInfo(item.uri);
            }
         });
      }
   }

   /**
    * True for a non-null URL that differs from lastHtml; while lastHtml is null, any non-null URL
    * counts as new.
    */
   private boolean isNewTrackInfo(String html) {
      return (html != null && (lastHtml == null || html.equals(lastHtml) == false));
   }

   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog = null;
      switch (id) {
         case 3: // waiting for track info
            ProgressDialog progressDlg = new ProgressDialog(Audio488944.this);
            dialog = progressDlg;
            progressDlg.setMessage(getString(R.string.getting_track_info));
            progressDlg.setIndeterminate(true);
            // Cancelling the progress dialog stops the lookup and removes the dialog only when a
            // task was running.
            progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialogInterface) {
                  if (metadataTask != null) {
                     metadataTask.cancel(true);
                     metadataTask = null;
                     pendingItem = null;
                     removeDialog(3);
                  }
               }
            });
            break;
         case 2: // track info
            // A new view is inflated whenever the dialog is created, and the OK and cancel
            // handlers both clear showingTrackInfo.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog
                    .Builder(Audio488944.this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
         default:
            dialog = super.onCreateDialog(id);
            break;
      }

      return dialog;

   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      switch (id) {
         case 2: // track info
            // Fills the dialog each time it shows; for each field that is empty, its heading,
            // divider line and text are hidden together.
            if (showingTrackInfo && trackInfoView != null) {
               // hide empty fields
               TextView textView = null;
               View headingView = null;
               View lineView = null;
               textView = (TextView) trackInfoView.findViewById(R.id.title_text);
               if (textView != null) {
                  if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                     textView.setText(trackInfoTitle);
                  } else {
                     // A missing or empty title shows the no-title text instead of leaving the
                     // field blank.
                     textView.setText(getString(R.string.track_has_no_title));
                  }
               }
               headingView = trackInfoView.findViewById(R.id.artist_heading);
               lineView = trackInfoView.findViewById(R.id.artist_line);
               textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
               if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
               textView = (TextView) trackInfoView.findViewById(R.id.album_text);
               if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
               textView = (TextView) trackInfoView.findViewById(R.id.year_text);
               if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
               textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
               if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
               textView = (TextView) trackInfoView.findViewById(R.id.description_text);
               if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                  if (headingView != null) {
                     headingView.setVisibility(View.VISIBLE);
                  }
                  if (lineView != null) {
                     lineView.setVisibility(View.VISIBLE);
                  }
                  if (textView != null) {
                     textView.setText(trackInfoDescription);
                     textView.setVisibility(View.VISIBLE);
                     // The scroll is posted so it runs after the text is laid out, restoring
                     // trackInfoScrollY.
                     ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                     if (scrollView != null) {
                        final View targetView = scrollView;
                        scrollView.post(new Runnable() {
                           @Override
                           public void run() {
                              targetView.scrollTo(0, trackInfoScrollY);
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
         case 3: // waiting for track info
            // Chooses the lookup: a live stream uses StreamInfoTask unless its URL matches
            // lastHtml, an asset uses AssetMetadataTask on its file descriptor, and anything else
            // uses RemoteMetadataTask.
            if (pendingItem != null) {
               final AudioItem item = pendingItem;
               if (item.type.isLiveStream()) {
                  final String url = item.uri;
                  if (isNewTrackInfo(url)) {
                     pendingItem = item;
                     Audio488944TrackLoadListener listener = new Audio488944TrackLoadListener(this, item);
                     StreamInfoTask metaTask = new StreamInfoTask(listener);
                     metadataTask = metaTask;
                     metaTask.execute(new String[]{url});
                  } else {
                     // always display track info, even if request failed
                     onTrackInfoLoaded(item, StreamInfo.empty());
                  }
               } else {
                  pendingItem = item;
                  Audio488944TrackInfoCallback listener = new Audio488944TrackInfoCallback(this, item);
                  if (item.isAsset()) {
                     AssetMetadataTask streamTask = new AssetMetadataTask(listener);
                     metadataTask = streamTask;
                     try {
                        String fileName = item.uri;
                        // Asset names are relative to the playlist folder: with folder
                        // "Audio488944/playlist_12" and file "song.mp3", the opened path is
                        // "Audio488944/playlist_12/song.mp3".
                        String assetPath = playlist != null ? playlist.folder : "Audio488944/playlist_12";
                        // Construct the fully qualified path to the asset
                        if (assetPath != null && !"".equals(assetPath)) {
                           fileName = assetPath + "/" + fileName;
                        }
                        AssetFileDescriptor fd = getAssets().openFd(fileName);
                        streamTask.execute(fd);
                     } catch (IOException ioe) {
                        ioe.printStackTrace();
                        metadataTask = null;
                        pendingItem = null;
                        if (uiHandler != null) {
                           uiHandler.post(new Runnable() {
                              @Override
                              public void run() {
                                 // always display track info, even if request failed
                                 onTrackInfoLoaded(item, StreamInfo.empty());
                              }
                           });
                        }
                     }
                  } else {
                     RemoteMetadataTask streamTask = new RemoteMetadataTask(listener);
                     metadataTask = streamTask;
                     streamTask.execute(new String[]{item.uri});
                  }
               }
            } else {
               // With nothing pending, the progress dialog is removed in a posted runnable rather
               // than from inside its own prepare call.
               if (uiHandler != null) {
                  uiHandler.post(new Runnable() {
                     @Override
                     public void run() {
                        // nothing to look up
                        removeDialog(3);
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
         case 50: // write settings
            // Request code 50 is the write-settings screen: if access is now granted and a request
            // is pending, the storage permission step follows; otherwise the pending values are
            // cleared.
            if (canWriteSettings()) {
               if (pendingPermType != -1 && pendingPermCode != -1) {
                  // continue with the storage permission
                  requestStoragePermission(pendingPermType, pendingPermCode);
               }
            } else {
               // user rejected and we need to clear pending values
               pendingPermType = -1;
               pendingPermCode = -1;
            }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   // ********************************************************************************************************
   //
   // ringtones
   //
   private boolean isPhoneDevice() {
      TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      // A missing TelephonyManager counts as a phone, so the ringtone entry stays available.
      return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * Checks mounted external storage, a playlist, a valid item and that it is not a live stream,
    * then sends the item, folder and type to SetRingtoneService; each failure shows a toast naming
    * the sound type.
    */
   private void setRingtoneFromItem(int pos, int ringtoneTypeCode) {
      if (isStorageMounted()) {
         if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(pos)) {
               item = playlist.getItem(pos);
            }
            if (item != null) {
               if (item.type.isLiveStream()) {
                  // a live stream can't be used as a sound
                  Toast.makeText(this,
                          getString(R.string.unable_to_set_live_stream,
                                  getRingtoneLabel(ringtoneTypeCode)), Toast.LENGTH_LONG)
                          .show();
               } else {
                  // A ringtone cannot be set on a device without phone service; notification and
                  // alarm sounds still can.
                  if (!isPhoneDevice() && ringtoneTypeCode == RingtoneManager.TYPE_RINGTONE) {
                     // no ringtone on a non-phone device
                     Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  } else {
                     Intent intent = new Intent(Audio488944.this, SetRingtoneService.class);
                     intent.putExtra("com.car.insurance.music.queen.SetRingtoneService.AUDIO_ITEM", item);
                     intent.putExtra("com.car.insurance.music.queen.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                     intent.putExtra("com.car.insurance.music.queen.SetRingtoneService.RINGTONE_TYPE", ringtoneTypeCode);
                     startService(intent);
                  }
               }
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                 getRingtoneLabel(ringtoneTypeCode)), Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Only the three RingtoneManager types used here have labels; any other value throws.
    */
   private String getRingtoneLabel(int typeCode) {
      switch (typeCode) {
         case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);
         case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);
         case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);
         default:
            throw new IllegalArgumentException("Invalid type: " + typeCode);
      }
   }

   private static boolean isStorageMounted() {
      return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
   }

   // constructs "<listening to>: <itemTitle> (<details>) <itemUrl>"
   private String buildListeningText(AudioItem item) {
      // Builds title plus details in brackets, then the URI if shareable. For example, title
      // "Song", artist "A", no album, year "1990" gives "Song (A, 1990)". With no title only the
      // URI is used, and the result is always formatted into the listening_to string.
      String text  = "", str;
      if (item != null) {
         str = item.title;
         if (str != null && str.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            final boolean hasArtist = artist != null && artist.length() > 0;
            final boolean hasAlbum = album != null && album.length() > 0;
            final boolean hasYear = year != null && year.length() > 0;
            // list all available, non-empty fields together
            if (hasArtist || hasAlbum || hasYear) {
               str += " (";
               if (hasArtist) {
                  str += artist;
                  if (hasAlbum) {
                     str += ", " + album;
                  }
                  if (hasYear) {
                     str += ", " + year;
                  }
               } else if (hasAlbum) {
                  str += album;
                  if (hasYear) {
                     str += ", " + year;
                  }
               } else if (hasYear) {
                  str += year;
               }
               str += ")";
            }
            if (item.isShareable()) {
               if (str.length() > 0) {
                  str += " ";
               }
               str += item.uri;
            }
            text = str;
         } else {
            str = item.uri;
            if (str != null && str.length() > 0) {
               text = item.uri;
            }
         }
      }
      return getString(R.string.listening_to, text);
   }

   // ********************************************************************************************************
   //
   // player controls
   //
   @Override
   public void onClick(View v) {
      if (v != null) {
         int viewId = v.getId();
         // Play hands the playlist to the service and starts the local current index, or 0 without
         // a playlist.
         if (viewId == R.id.play) {
            if (audioService != null) {
               audioService.setPlaylist(playlist);
               audioService.errorCount = 0;
               Intent intent = new Intent(audioService.getPlayAction(), null, Audio488944.this,
                       audioService.getClass());
               if (playlist != null) {
                  intent.putExtra("com.car.insurance.music.queen.extra.TRACK_INDEX", playlist.getCurrentIndex());
               } else {
                  intent.putExtra("com.car.insurance.music.queen.extra.TRACK_INDEX", 0);
               }
               intent.putExtra("com.car.insurance.music.queen.extra.PLAYER_TYPE", 0);
               startService(intent);
               getEventName();
               getActivityTitleForAnalytics();
            }
         } else if (viewId == R.id.pause) {
            if (audioService != null) {
               startService(new Intent(audioService.getPauseAction(), null, Audio488944.this,
                       audioService.getClass()));
            }
         } else if (viewId == R.id.stop) {
            // user chose to stop the player/service
            if (audioService != null) {
               startService(new Intent(audioService.getStopAction(), null, Audio488944.this,
                       audioService.getClass()));
            }
         } else if (viewId == R.id.prev) {
            // When the service holds this playlist, previous and next go to the service; otherwise
            // only the local index moves and the rows are redrawn.
            if (isCurrentPlaylistPlaying()) {
               startService(new Intent(audioService.getPreviousAction(), null, Audio488944.this,
                       audioService.getClass()));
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
         } else if (viewId == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
               startService(new Intent(audioService.getNextAction(), null, Audio488944.this,
                       audioService.getClass()));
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
         } else if (viewId == R.id.indicator_shuffle) {
            // Toggles between sequential and shuffle, announcing the new mode in a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
               applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
               applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
         } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            // Each tap moves the repeat mode one step: off, one track, all tracks, then back to
            // off.
            switch (mode) {
               case OFF:
                  applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                  break;
               case ONE_TRACK:
                  applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                  break;
               case ALL_TRACKS:
                  applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                  break;
            }

         }
      }
   }

   /**
    * Without the menu item yet, only the flag is set, and onCreateOptionsMenu starts the spin
    * later.
    */
   private void startRefreshSpin() {
      if (refreshMenuItem != null) {
         MenuItemCompat.expandActionView(refreshMenuItem);
         progressWhenReady = false;
      } else {
         progressWhenReady = true;
      }
   }

   private void stopRefreshSpin() {
      // Collapses the spinner if the item exists and always clears any deferred request.
      if (refreshMenuItem != null) {
         MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      progressWhenReady = false;
   }

   // update the UI based on the state of the service
   private void refreshUi() {
      // The bar is looked up again on each call, since onStop clears it.
      seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (seekBar != null) {
         if (audioService != null && isCurrentPlaylistPlaying()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
               seekBar.setMax(audioService.getDuration());
               // The title is replaced only when no title view is cached or the status is empty or
               // the no-track text, so messages already shown are kept.
               if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                  setTrackTitle(audioService.getNowPlayingText());
               }

               int pos = audioService.getPosition();
               // A position or duration of -1 is shown as 0:00.
               if (pos != -1) {
                  seekBar.setProgress(pos);
                  // update the display with the current position
                  setCurrentTime(TimeFormatter.format(pos));
               } else {
                  seekBar.setProgress(0);
                  setCurrentTime("0:00");
               }
               pos = audioService.getDuration();
               if (pos != -1) {
                  setTotalTime(TimeFormatter.format(pos));
               } else {
                  setTotalTime("0:00");
               }
               if (audioService.isPlaying()) {
                  // While playing, progressUpdater takes over and moves the bar once per second.
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            } else {
               seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                  // Only user drags seek, and only when the service holds this playlist; the time
                  // text follows the thumb either way.
                  if (fromUser && audioService != null) {
                     if (isCurrentPlaylistPlaying()) {
                        audioService.seekTo(progress);
                     }
                     // update the display with the current position
                     setCurrentTime(TimeFormatter.format(progress));
                  }
               }

               @Override
               public void onStartTrackingTouch(SeekBar seekBar) {
               }

               @Override
               public void onStopTrackingTouch(SeekBar seekBar) {
               }
            });

            updatePlayButtons(audioService.isPlaying());
         } else {
            // Idle state, used when the service is missing or holds another playlist.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }

   }

   /**
    * The manager replies with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED when the file is missing or
    * older than maxAge.
    */
   private void loadPlaylistFile(long maxAge) {
      Intent intent = new Intent("com.car.insurance.music.queen.Audio488944.PlaylistManager.action.LOAD", null, this,
              Audio488944_PlaylistManager.class);
      intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.FILENAME", "Audio488944_playlist.json");
      intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      startService(intent);
   }

   private void savePlaylistFile() {
      Intent intent = new Intent("com.car.insurance.music.queen.Audio488944.PlaylistManager.action.SAVE", null, this,
              Audio488944_PlaylistManager.class);
      intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.FILENAME", "Audio488944_playlist.json");
      // The intent carries only the file name, so the playlist is placed in the manager's shared
      // slot before the service starts.
      Audio488944_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   private void updatePlayButtons(boolean isPlaying) {
      // The pause button shows only while playing and the service holds this playlist; otherwise
      // play shows.
      boolean showPause = isPlaying && isCurrentPlaylistPlaying();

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
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         if (showPause) {
            pauseButton.setVisibility(View.VISIBLE);
         } else {
            pauseButton.setVisibility(View.GONE);
         }
      }

   }

   private void updateShuffleIcon(Playlist.ShuffleMode mode) {
      ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (imageButton != null) {
         // Shuffle keeps its drawable and changes only its tint; an unknown mode is drawn as
         // sequential.
         switch (mode) {
            default:
            case SEQUENTIAL:
               imageButton.setImageDrawable(
                       getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               imageButton.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
               break;
            case SHUFFLE:
               imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }

   }

   private void updateRepeatIcon(Playlist.RepeatMode mode) {
      ImageView ctrl = (ImageView) findViewById(R.id.indicator_repeat);
      if (ctrl != null) {
         // Off and all-tracks share one drawable and differ in tint; one-track has its own
         // drawable.
         switch (mode) {
            default:
            case OFF:
               ctrl.setImageDrawable(
                       getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               ctrl.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
               break;
            case ONE_TRACK:
               ctrl.setImageDrawable(
                       getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               ctrl.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
               break;
            case ALL_TRACKS:
               ctrl.setImageDrawable(
                       getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               ctrl.setColorFilter(ThemeUtils.resolveColor(this,
                       R.attr.colorPrimary));
               ctrl.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }

   }

   private void showToast(String s) {
      // A null or empty message shows nothing.
      if (s != null && s.length() > 0) {
         if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null) {
            toast.setText(s);
            toast.show();
         }
      }
   }

   private void setTotalTime(String time) {
      if (totalTimeView == null) {
         totalTimeView = (TextView) findViewById(R.id.time_total);
      }
      if (totalTimeView != null) {
         totalTimeView.setText(time);
      }
   }

   private void setCurrentTime(String time) {
      if (currentTimeView == null) {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }
      if (currentTimeView != null) {
         currentTimeView.setText(time);
      }
   }

   private void setTrackTitle(String title) {
      // statusText mirrors the shown title; it is saved across recreation and compared against the
      // no-track text elsewhere.
      statusText = title;
      if (titleView == null) {
         titleView = (TextView) findViewById(R.id.track_title);
      }
      if (titleView != null) {
         titleView.setText(title);
      }
   }

   private void resetCurrentTimeDisplay() {
      if (seekBar == null) {
         seekBar = (SeekBar) findViewById(R.id.seekbar);
      }
      if (seekBar != null) {
         seekBar.setProgress(0);
      }
      setCurrentTime("0:00");
   }

   private void resetBlink() {
      // Does nothing until the current time view has been looked up once.
      if (blinker != null && currentTimeView != null) {
         blinker.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   // whether the cache service has the given file on storage
   private boolean cachedFileExists(String path) {
      // A null or empty path counts as not cached; otherwise the cache service turns it into a
      // full path to check on storage.
      return cacheService != null && path != null && path.length() > 0
              && new File(cacheService.getFilePath(path)).exists();
   }

   private Runnable progressUpdater = new Runnable() {
      @Override
      public void run() {
         // Stops when the service or bar is gone; while playing it reposts itself every 1000 ms,
         // and pausing ends the cycle.
         if (audioService != null && seekBar != null) {
            // move the seek bar and update the display with the current position
            int pos = audioService.getPosition();
            if (pos != -1) {
               seekBar.setProgress(pos);
               setCurrentTime(TimeFormatter.format(pos));
            } else {
               // A -1 position is passed to the bar, which the ProgressBar range clamps to its
               // minimum of 0, and the time shows 0:00.
               seekBar.setProgress(pos);
               setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
               // update the progress again in a second
               seekBar.postDelayed(progressUpdater, 1000);
            }
         }
      }
   };

   // hand the new playlist to the service, keeping the service's current track
   private void applyPlaylist(Playlist newPlaylist) {
      // Acts only when a service is bound and a playlist is given; otherwise the service keeps
      // what it holds. Callers pass the playlist field itself, so the isEqualTo check below
      // compares the service's playlist with this same object.
      if (audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null) {

            // don't touch the service's playlist if it's the same playlist
            if (!servicePlaylist.isEqualTo(playlist)) {
               // Same playlist identity but changed content: the service's current track is looked
               // up in the new list, first as an item and then by URI. For example, a current
               // track moved from index 3 to index 5 makes 5 the new current index.
               if (servicePlaylist.isSameAs(newPlaylist)) {
                  int index = servicePlaylist.getCurrentIndex();
                  boolean sameCurrentTrack = index != -1 &&
                          AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem());
                  if (!sameCurrentTrack) {
                     AudioItem item = audioService.getCurrentItem();
                     if (item != null) {
                        // try to find the current item in the newPlaylist
                        index = newPlaylist.indexOf(item);
                        if (index == -1) {
                           // try again by uri
                           index = newPlaylist.indexOfUri(item.uri);
                        }
                     } else {
                        index = -1;
                     }
                  }
                  // If the track is not found, the index stays -1 and the new list keeps its own
                  // current index.
                  if (newPlaylist.isValidIndex(index)) {
                     newPlaylist.setCurrentIndex(index);
                  }
               } else {
                  // A different playlist in the service is left alone, and the service keeps
                  // playing its own list.
                  return;
               }
            }
            // The player state is copied so the new list shows the same playing or paused state as
            // the service.
            newPlaylist.playerState = audioService.getState();
         }
         audioService.setPlaylist(newPlaylist);
         audioService.errorCount = 0;
      }
   }

   @Override
   protected void onUserLeaveHint() {
   }

}
