package com.car.insurance.music.queen;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles asynchronous reads and writes of playlist files.
 */
public class Audio488944_PlaylistManager extends IntentService {
  // the current playlist
  private static Playlist currentPlaylist = null;

  // current status
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  // if true, cancel load/expand operation
  private volatile boolean cancelled;

  // used for loading and saving operations
  private volatile Playlist.PlaylistStore loader;

  // used for expanding operations
  private volatile Playlist.PlaylistExpander expander;

  // used for broadcasting status update messages
  private LocalBroadcastManager broadcastManager;

  // persistent preferences registry
  private static final String REGISTRY_KEY = "com.car.insurance.music.queen.Audio488944.PlaylistManager";

  // values stored in registry
  private static final String STATUS_KEY = "STATUS";

  // prefix for actions directed to this service
  private static final String ACTION_PREFIX =
      "com.car.insurance.music.queen.Audio488944.PlaylistManager.";

  // actions directed to this service
  private static final String ACTION_LOAD =
      ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND =
      ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE =
      ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL =
      ACTION_PREFIX + "action.CANCEL";

  // action directed to listeners of broadcasts
  private static final String BROADCAST_ACTION_ERROR =
      ACTION_PREFIX + "broadcast.ERROR";
  private static final String BROADCAST_ACTION_PLAYLIST_LOADED =
      ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED =
      ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_ACTION_PLAYLIST_SAVED =
      ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED =
      ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

  // category of broadcast messages sent by this service
  private static final String BROADCAST_CATEGORY =
      "android.intent.category.DEFAULT";

  // extra data attached to service requests and broadcast messages
  private static final String EXTRA_FILENAME =
      "com.car.insurance.music.queen.PlaylistManager.extra.FILENAME";
  /**
   * Values are in milliseconds. 0 turns the age check off, and a missing extra falls back to one
   * day, 24 * 60 * 60 * 1000 = 86,400,000 ms.
   */
  private static final String EXTRA_MAX_AGE_MILLISECS =
      "com.car.insurance.music.queen.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS =
      "com.car.insurance.music.queen.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID =
      "com.car.insurance.music.queen.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID =
      "com.car.insurance.music.queen.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID =
      "com.car.insurance.music.queen.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID =
      "com.car.insurance.music.queen.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID =
      "com.car.insurance.music.queen.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  /**
   * This flag is honoured only when EXTRA_FILENAME is not the empty string.
   */
  private static final String EXTRA_SAVE_AFTER_EXPANDING =
      "com.car.insurance.music.queen.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * Set the playlist which is the result of a load or an expansion.
   *
   * @param playlist set to this
   */
  static void setCurrentPlaylist(Playlist playlist) {
    // The field is static, so the playlist outlives any one service instance and is shared with
    // every caller of these accessors.
    currentPlaylist = playlist;
  }

  /**
   * Return the current playlist.
   *
   * @return the current playlist
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Constructor creates a Service.
   */
  public Audio488944_PlaylistManager() {
    // The name is given to the worker thread, which handles the queued intents one at a time.
    super("Audio488944_PlaylistManager");
  }

  /**
   * Called when the service is created.  Performs one-time initialization
   * work.
   *
   * Called by the Android operating system.
   */
  @Override public void onCreate() {
    // This must run first, because IntentService sets up its worker thread here.
    super.onCreate();

    // get broadcast manager
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * Called before the service is destroyed.  Perform work required to cleanly
   * halt the service.
   *
   * Called by the Android operating system.
   */
  @Override public void onDestroy() {
    // halt any outstanding load processing
    if ((status != PlaylistStatus.SAVING) &&
        (loader != null) && (loader.isLoading() || loader.isSaving())) {
      // During a save the loader is left alone, so a write in progress is not cut off. Otherwise a
      // pending or running read is cancelled by setting its state directly.
      loader.state = Playlist.PlaylistStore.FileState.CANCELLED;
    }

    // halt any outstanding expand processing
    if ((expander != null) && (expander.isRunning() || expander.isStarted())) {
      expander.cancel();
    }

    // call default handler
    super.onDestroy();
  }

  /**
   * Called by the Android operating system when an intent is delivered.
   * Informs this application of what action should be taken.  This can
   * produce subsequent calls to onHandleIntent().
   *
   * @param intent delivered to this service
   * @param flags bitmap providing additional intent information
   * @param startId unique integer representing this specific request to
   *                  start
   *
   * @return the return value from the default handler
   *
   * Called by the Android operating system.
   */
  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // handle request to cancel processing
    if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
        // flag request to cancel
      cancelled = true;

      // tell loader to cancel
      if (loader != null) {
        // This runs on the main thread, so it reaches work already running on the worker thread.
        // The cancelled flag is never reset in this class, so it applies to every request this
        // instance handles after this point.
        loader.state = Playlist.PlaylistStore.FileState.CANCELLED;
      }

      // tell expander to cancel
      if (expander != null) {
        expander.cancel();
      }

      // stop the service itself
      stopSelf();
    }

    // call default handler
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Called by the Android operating system.  Processes the intent passed
   * to this service.
   *
   * @param intent to be processed
   */
  @Override protected void onHandleIntent(Intent intent) {
    // A null intent is ignored. A cancel request is also queued and arrives here after
    // onStartCommand has acted on it, and the empty branch below absorbs it.
    if (intent != null) {
      // parse intent
      final String action = intent.getAction();

      // handle request to load a playlist
      if (ACTION_LOAD.equals(action)) {
        // set status while processing happens
        setStatus(PlaylistStatus.LOADING);

        // get parameters
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // With no extra the limit is one day (86,400,000 ms). createLoadIntent always passes 0, so
        // loads started through it accept a file of any age.
        long maxAge = intent.getLongExtra(
            EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);

        // make sure parameters exist
        if ((filename == null) || "".equals(filename)) {
          // The status must be set before broadcastError, because the error broadcast attaches the
          // status field as it stands.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          // load the playlist, will take a while
          Playlist playlist = loadPlaylist(filename, maxAge);

          // finished loading
          if (!cancelled && ((loader == null) || !loader.isCancelled()) &&
              ((expander == null) || !expander.isCancelled())) {
            // broadcast whether a playlist was loaded
            if (playlist != null) {
              if (playlist != null) {
                // create a broadcast
                Intent i = new Intent();
                i.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                i.addCategory(BROADCAST_CATEGORY);

                // set global
                currentPlaylist = playlist;

                // attach data
                i.putExtra(EXTRA_FILENAME, filename);
                // Receivers get only the filename and the ID. The playlist itself is read through
                // getCurrentPlaylist(), which was set just above.
                i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                // broadcast
                broadcastManager.sendBroadcast(i);
              }
            } else {
              // create a broadcast
              Intent i = new Intent();
              // The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
              i.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
              i.addCategory(BROADCAST_CATEGORY);

              // attach data
              i.putExtra(EXTRA_STATUS, status.name());
              i.putExtra(EXTRA_FILENAME, filename);

              // broadcast
              broadcastManager.sendBroadcast(i);
            }
          } else {
            // update status
            setStatus(PlaylistStatus.CANCELLED_LOADING);

            // broadcast the fact that it was cancelled
            broadcastError(filename, null);
          }
        }
      }

      // handle request to expand the current playlist
      else if (ACTION_EXPAND.equals(action)) {
        // set status while processing happens
        setStatus(PlaylistStatus.EXPANDING);

        // get parameters
        Playlist currentPlaylist = Audio488944_PlaylistManager.currentPlaylist;

        // there is no playlist to expand
        if (currentPlaylist == null) {
          // Expansion needs an existing playlist. The status is set first so that the error
          // broadcast carries it.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }

        // The ID is captured before any work so that the error broadcasts below name the playlist
        // being expanded.
        String playlistID = currentPlaylist.id;
        // All four resource extras are required. 0 is not a valid resource ID, and getStringArray
        // throws Resources.NotFoundException for it.
        int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionsRes =
          intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A missing filename is null and passes this test. savePlaylist then rejects it and
        // reports ERROR_SAVING.
        boolean saveAfterExpanding =
          (!"".equals(filename) &&
           intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

        // handle cancelled expansion
        Playlist newPlaylist = null;
        // A cancel that arrived before this request started skips building.
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, currentPlaylist.id);
          return;
        }

        // there is a current playlist
        else if (currentPlaylist != null) {
          // get container for Android resources
          Resources resources = getResources();

          // have container
          if (resources != null) {
            // create new playlist expander
            expander = new Playlist.PlaylistExpander(
              currentPlaylist.id, currentPlaylist.folder);

            // have expander
            if (expander != null) {
              // load sources
              String[] files = resources.getStringArray(filesRes);
              String[] titles = resources.getStringArray(titlesRes);
              String[] descriptions = resources.getStringArray(descriptionsRes);
              String[] trackTypes = resources.getStringArray(trackTypesRes);

              // copy playlist properties, then translate sources
              Playlist.PlaylistExpander builder = expander;
              // The playlist-level properties are copied from the current playlist, so only the
              // track list comes from the resource arrays.
              builder.artwork = currentPlaylist.artwork;
              builder.creator = currentPlaylist.creator;
              builder.link = currentPlaylist.link;
              builder.description = currentPlaylist.description;
              newPlaylist = builder.addTracks(
                files, titles, descriptions, trackTypes).build();
            }
          }
        }

        // expansion was cancelled
        if ((expander != null) && expander.isCancelled()) {
          // A cancel during building takes precedence over a built result, and the current
          // playlist stays unchanged.
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistID);
        }

        // expanded sucessfully
        else if (newPlaylist != null) {
          // update status
          setStatus(PlaylistStatus.EXPANDED);

          // notify the audio service before the current playlist is replaced
          AudioService.onPlaylistExpanded(newPlaylist);

          // broadcast expanded
          if (newPlaylist != null) {
            // create a broadcast
            Intent i = new Intent();
            i.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
            i.addCategory(BROADCAST_CATEGORY);

            // set global
            Audio488944_PlaylistManager.currentPlaylist = newPlaylist;

            // attach data
            i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

            // broadcast
            broadcastManager.sendBroadcast(i);
          }

          // save if requested
          if (saveAfterExpanding) {
            // newPlaylist is already the current playlist here. savePlaylist overwrites the stored
            // status with SAVING, then SAVED or ERROR_SAVING, so EXPANDED does not persist.
            savePlaylist(newPlaylist, filename);
          }
        }

        // expansion failed
        else {
          // Reached when the resources were unavailable or the builder produced no playlist.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistID);
        }
      }

      // handle request to save the current playlist
      else if (ACTION_SAVE.equals(action)) {
        // set status while processing happens
        setStatus(PlaylistStatus.SAVING);

        // save playlist
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // This saves the static current playlist. If there is none, savePlaylist reports
        // ERROR_SAVING.
        savePlaylist(currentPlaylist, filename);
      }

      // cancel requests are handled in onStartCommand()
      else if (ACTION_CANCEL.equals(action)) {
      }
    }
  }

  /**
   * Load a playlist from the specified file, unless the file does not exist
   * or is older than the specified number of milliseconds.
   *
   * @param filename file to read
   * @param maxAge of acceptable file in milliseconds, 0 indicates unlimited
   *
   * @return playlist, null if failed to read
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
    // create object to read file
    loader = new Playlist.PlaylistStore();

    // read the file
    Playlist playlist = null;
    if (loader != null) {
      // Age is measured from the moment reading began, so a slow read does not make a file stale.
      // With maxAge 86,400,000, a file modified 90,000,000 ms before the start is STALE, and so is
      // one with a modification time after the start. A cancelled or invalid read leaves the
      // status untouched.
      try {
        // record the system time when reading starts
        long startTime = System.currentTimeMillis();

        // load file
        loader.load(this, filename);

        // reading may have been cancelled or failed
        if (!loader.isCancelled() && !loader.isFailed()) {
          // age of the file when reading started
          long timeDiff = startTime - loader.timestamp;

          // file is too old, or its time lies in the future
          if ((maxAge > 0) && ((timeDiff < 0) || (timeDiff > maxAge))) {
            // update status
            setStatus(PlaylistStatus.STALE);
          } else {
            // create playlist from loader
            playlist = loader.toPlaylist(this);

            // update status
            setStatus(PlaylistStatus.FRESH);

            // notify the audio service of the loaded playlist
            AudioService.onPlaylistLoaded(playlist);
          }
        } else if (loader.isFailed()) {
          // update status
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        // update status
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        // display error
        e.printStackTrace();

        // update status to indicate that there was an error
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    // return loaded playlist
    return playlist;
  }

  /**
   * Save the current playlist to the specified file.
   *
   * @param playlist to be saved
   * @param filename to save to
   */
  private void savePlaylist(Playlist playlist, String filename) {
    // playlist and file name must exist
    if ((playlist != null) && (filename != null) && !"".equals(filename)) {
      // set status while processing happens
      setStatus(PlaylistStatus.SAVING);

      // create object to write the playlist
      loader = new Playlist.PlaylistStore(playlist);

      // write the file
      if (loader == null) {
        return;
      }
      try {
        // save file
        loader.save(this, filename);

        // update status
        setStatus(PlaylistStatus.SAVED);

        // broadcast
        broadcastPlaylistSaved(filename);
        // Returning here skips the error status and the error broadcast below.
        return;
      } catch (IOException e) {
        // flag an error happened
        e.printStackTrace();
      }
    }

    // an error occured
    setStatus(PlaylistStatus.ERROR_SAVING);

    // broadcast
    broadcastError(filename, null);
  }

  /**
   * Set then persist a new status.
   *
   * @param status value
   */
  private void setStatus(PlaylistStatus status) {
    // The field is updated first, because broadcastError reads it rather than the stored value.
    this.status = status;
    // commit() writes synchronously, so readStatus sees the new value once this returns.
    persistStatus(STATUS_KEY, status);
  }

  /**
   * Persist a status value in the registry.
   *
   * @param key for stored value
   * @param value to be stored
   */
  private void persistStatus(String key, PlaylistStatus value) {
    // use named registry so the status can be read later
    SharedPreferences registry =
      getSharedPreferences(REGISTRY_KEY, MODE_PRIVATE);

    // save status
    if (registry != null) {
      // open registry for editing
      SharedPreferences.Editor editor = registry.edit();

      // add values to be saved
      if (editor != null) {
        // set values to be saved
        editor.putString(key, value.name());

        // flush values to registry file
        editor.commit();
      }
    }
  }

  /**
   * Reads the current status of the Playlist Manager service.
   *
   * @param context to use for access
   *
   * @return status
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    // default result
    PlaylistStatus result = PlaylistStatus.UNKNOWN;

    // use named registry where the status is stored
    SharedPreferences registry =
      context.getSharedPreferences(REGISTRY_KEY, MODE_PRIVATE);

    // get existing status, if available
    if ((registry != null) && registry.contains(STATUS_KEY)) {
      // valueOf throws IllegalArgumentException if the stored string no longer names a
      // PlaylistStatus constant.
      result =
        PlaylistStatus.valueOf(
          registry.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    }

    // return the saved status
    return result;
  }

  /**
   * Whether the playlist manager is currently expanding a playlist.
   *
   * @param context to use for access
   *
   * @return true or false
   */
  static boolean isExpanding(ContextWrapper context) {
    // This reads the stored status, not the field, so it works without a service instance. A
    // process stopped mid-expansion leaves EXPANDING stored until the next setStatus.
    return (readStatus(context) ==
      PlaylistStatus.EXPANDING);
  }

  /**
   * Whether the playlist manager is currently loading or expanding a playlist.
   *
   * @param context to use for access
   *
   * @return true or false
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return ((status == PlaylistStatus.LOADING) ||
            (status == PlaylistStatus.EXPANDING));
  }

  /**
   * Whether the playlist manager is currently saving or expanding a playlist.
   *
   * @param context to use for access
   *
   * @return true or false
   */
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return ((status == PlaylistStatus.SAVING) ||
            (status == PlaylistStatus.EXPANDING));
  }

  /**
   * Create an intent which causes PlaylistManager to load a playlist.
   *
   * @param context to create for
   * @param filename to load from
   *
   * @return created intent
   */
  static Intent createLoadIntent(Context context, String filename) {
    // create intent pointing to this service
    Intent intent = new Intent(
      Audio488944_PlaylistManager.ACTION_LOAD, null, context,
        Audio488944_PlaylistManager.class);

    // attach arguments
    intent.putExtra(Audio488944_PlaylistManager.EXTRA_FILENAME, filename);
    // 0 disables the age check in loadPlaylist.
    intent.putExtra(Audio488944_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

    // return intent
    return intent;
  }

  /**
   * Broadcast that a playlist has been saved.
   *
   * @param filename that was saved
   */
  private void broadcastPlaylistSaved(String filename) {
    // create a broadcast
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
    intent.addCategory(BROADCAST_CATEGORY);

    // attach data
    intent.putExtra(EXTRA_FILENAME, filename);

    // broadcast
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Broadcast an error message.
   *
   * @param filename file operation happened on
   * @param playlistID that caused this error
   */
  private void broadcastError(String filename, String playlistID) {
    // create a broadcast
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ACTION_ERROR);
    intent.addCategory(BROADCAST_CATEGORY);

    // attach data
    intent.putExtra(EXTRA_STATUS, status.name());
    // The status is always attached. The filename and the playlist ID are attached only when
    // present, so receivers must test for them.
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistID != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
    }

    // broadcast
    broadcastManager.sendBroadcast(intent);
  }

  /****
   ** STATICS
   ****/

  /**
   * Returns a prefix which can be used to test actions.
   */
  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }
}
