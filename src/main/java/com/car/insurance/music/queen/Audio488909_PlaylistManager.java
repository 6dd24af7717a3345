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
 * Work runs one intent at a time on a worker thread, while onStartCommand runs on the main thread,
 * so fields read by both are volatile. Status is also written to shared preferences so other
 * components can read it through readStatus().
 */
public class Audio488909_PlaylistManager extends IntentService {
   public static final String ACTION_PREFIX
         = "com.car.insurance.music.queen.Audio488909.PlaylistManager.";

   /**
    * Prefix of all extras; differs from ACTION_PREFIX.
    */
   private static final String EXTRA_PREFIX = "com.car.insurance.music.queen.PlaylistManager.extra.";

   /* --------------------------------------------------
    * Actions
    * -------------------------------------------------- */
   /**
    * Load a playlist.
    *
    * Extras:
    *
    * - EXTRA_FILENAME: name of file to load from -- no path, just bare filename.
    * - EXTRA_MAX_AGE_MILLISECS: The default value is one day; pass a 0 to force a file to be
    *       loaded regardless of its age; pass in some other value to adjust.
    *
    * Behavior: Do the load; if the file/playlist could not be found or loaded, set the status
    * accordingly. Finally, broadcast either PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
    */
   public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

   /**
    * Expand the current playlist with tracks taken from string-array resources. Saves the
    * expanded playlist if asked to do so.
    *
    * Extras:
    *
    * - EXTRA_FILES_RES_ID, EXTRA_TITLES_RES_ID, EXTRA_DESCRIPTIONS_RES_ID, EXTRA_TRACK_TYPES_RES_ID:
    *       the resources holding the new tracks.
    * - EXTRA_SAVE_AFTER_EXPANDING and EXTRA_FILENAME: whether and where to save the result.
    *
    * Behavior: broadcast either PLAYLIST_EXPANDED or ERROR.
    */
   public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

   /**
    * Save the current playlist to the file named in EXTRA_FILENAME.
    */
   public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

   /**
    * Cancel loading or expanding.
    */
   public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

   /* --------------------------------------------------
    * Extras
    * -------------------------------------------------- */
   /**
    * The name of a saved playlist. Just a file in internal storage -- no path.
    */
   public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

   /**
    * The longest age a playlist file can be from when it's loaded before it's ignored.
    */
   public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

   /**
    * An ID referring to a string resource for a list of filenames
    * to use when expanding the playlist.
    */
   public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

   /**
    * An ID referring to a string resource for a list of titles
    * for each filename - values passed into EXTRA_FILES_RES_ID - when expanding
    * the playlist. Must should also pass in EXTRA_FILES_RES_ID
    */
   public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

   /**
    * An ID referring to a string resource for a list of descriptions
    * for each filename - values passed into EXTRA_FILES_RES_ID - when expanding
    * the playlist. Must should also pass in EXTRA_FILES_RES_ID
    */
   public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

   /**
    * An ID referring to a string resource for a list of track types
    * for each filename - values passed into EXTRA_FILES_RES_ID - when expanding
    * the playlist. Must should also pass in EXTRA_FILES_RES_ID
    */
   public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

   /**
    * A boolean to indicate whether the playlist should be saved to EXTRA_FILENAME immediately
    * after expanding it. Not used for LOAD.
    */
   public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

   /**
    * The id of a playlist
    */
   public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

   /* --------------------------------------------------
    * Broadcasts
    * -------------------------------------------------- */
   /**
    * Broadcast indicating that the manager tried to load a file, but was not able to do so. Carries
    * the status and the filename in extras.
    */
   private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

   /**
    * Broadcast indicating that the manager DID load a file successfully. The particular file
    * should be given in an extra.
    */
   private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

   /**
    * Broadcast indicating that the manager DID expand a playlist successfully. The id of the new
    * playlist is given in an extra.
    */
   private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

   /**
    * Broadcast indicating that the manager DID save a playlist successfully. The filename
    * should be given in an extra.
    */
   private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

   /**
    * Broadcast indicating that the manager tried to perform some action, but was not able to do so. Some status
    * information should also be broadcast, in some kind of extra in the intent.
    */
   static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

   /* --------------------------------------------------
    * Constants
    * -------------------------------------------------- */
   /**
    * Name of the shared preferences the status is persisted to.
    */
   private static final String PREFS_NAME = "com.car.insurance.music.queen.Audio488909.PlaylistManager";

   /**
    * Key of the status in the saved shared preferences.
    */
   private static final String PREFS_STATUS = "STATUS";

   /**
    * The status extra in an intent broadcast, containing the name of a PlaylistStatus
    */
   static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

   /**
    * 24 × 60 × 60 × 1000 = 86,400,000 ms.
    */
   private static final long ONE_DAY_MILLISECS = 86400000L;

   /**
    * Default max age for LOAD when the intent carries no EXTRA_MAX_AGE_MILLISECS.
    * createLoadIntent() passes 0 instead, which skips the age check.
    */
   private static final long AUTO_EXPIRE_MILLISECS
         = ONE_DAY_MILLISECS;

   /**
    * Loads and saves playlist files; kept so a running operation can be cancelled.
    */
   private volatile Playlist.PlaylistStore store;

   /**
    * Expands playlists; kept so a running expansion can be cancelled.
    */
   private volatile Playlist.PlaylistExpander expander;

   /**
    * Broadcast messages are sent using this.
    */
   private LocalBroadcastManager broadcastManager;

   /**
    * Set once a cancel request has been received.
    */
   private volatile boolean cancelled;

   /**
    * Broadcasts send this field's value, so setStatus() must run before any broadcast that reports
    * it.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   public Audio488909_PlaylistManager() {
      super("Audio488909_PlaylistManager");
   }

   /**
    * Static, so it is shared across service instances. Apart from setCurrentPlaylist(), it is
    * replaced only after a successful load or expansion.
    */
   private static Playlist currentPlaylist;

   static void setCurrentPlaylist(Playlist pl) {
      currentPlaylist = pl;
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   @Override
   public void onCreate() {
      super.onCreate();

      // Every action path ends in a broadcast, so this must be set before onHandleIntent() runs.
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // A running save is never marked cancelled here; only a load or save started under another
      // status is.
      if (status != PlaylistStatus.SAVING) {
         if (store != null) {
            if (store.isLoading() || store.isSaving()) {
               store.state = Playlist.PlaylistStore.FileState.CANCELLED;
            }
         }
      }

      if (expander != null) {
         if (expander.isStarted() || expander.isRunning()) {
            expander.cancel();
         }
      }

      super.onDestroy();
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if (null != intent) {
         // Handled on the main thread because the worker thread may still be busy with the
         // operation being cancelled. The intent still goes to super, so it is also queued and
         // later reaches the empty CANCEL branch.
         if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (null != store)
               store.state = Playlist.PlaylistStore.FileState.CANCELLED;
            if (null != expander)
               expander.cancel();
            stopSelf();
         }
      }
      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if (null == intent) return;

      String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
         // LOADING is recorded first, even on the missing-filename path, which then moves to
         // ERROR_LOADING.
         setStatus(PlaylistStatus.LOADING);

         String filename = intent.getStringExtra(EXTRA_FILENAME);

         long maxAge = intent.getLongExtra(
               EXTRA_MAX_AGE_MILLISECS,
               AUTO_EXPIRE_MILLISECS);

         // A null or empty filename fails before any loader is created. A null filename adds no
         // filename extra to the error.
         if (null == filename || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
            return;
         }

         Playlist loadedPlaylist = loadPlaylist(filename, maxAge);

         // Any cancel signal overrides the result: the service flag, the loader, or an expander
         // left from an earlier EXPAND. A playlist that did load is then not broadcast, and
         // currentPlaylist keeps its old value.
         if (this.cancelled
               || (store != null && store.isCancelled())
               || (this.expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
         }

         // Null covers not found, stale and I/O failure. The status set in loadPlaylist() tells
         // which, and the NOT_LOADED broadcast carries it.
         if (loadedPlaylist != null) {
            broadcastPlaylistLoaded(loadedPlaylist, filename);
         } else {
            broadcastPlaylistNotLoaded(filename);
         }

      } else if (ACTION_EXPAND.equals(action)) {
         setStatus(PlaylistStatus.EXPANDING);

         /* Extract the playlist we're supposed to expand. */
         Playlist sourcePlaylist = currentPlaylist;
         // Expansion works on currentPlaylist, so a load or setCurrentPlaylist() must come first.
         // Otherwise the error carries neither a filename nor an id.
         if (sourcePlaylist == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
         }
         // Captured before expanding so the cancel and error broadcasts below can report it.
         String playlistId = sourcePlaylist.id;

         /* Extract the expansion data to pass to the builder. */
         int filesResId
               = intent.getIntExtra(
               EXTRA_FILES_RES_ID, 0);
         int titlesResId
               = intent.getIntExtra(
               EXTRA_TITLES_RES_ID, 0);
         int descriptionsResId
               = intent.getIntExtra(
               EXTRA_DESCRIPTIONS_RES_ID, 0);
         int trackTypesResId
               = intent.getIntExtra(
               EXTRA_TRACK_TYPES_RES_ID, 0);

         /* Save to a file if the caller asked to while creating the intent. */
         String filenameToSave
               = intent.getStringExtra(EXTRA_FILENAME);
         // An empty filename turns saving off here. A null one does not, and savePlaylist() then
         // reports ERROR_SAVING.
         boolean saveNewFile
               =  !"".equals(filenameToSave)
               && intent.getBooleanExtra(
               EXTRA_SAVE_AFTER_EXPANDING,
               false);

         Playlist expandedPlaylist = null;

         /* Does the client want to cancel the expansion process? */
         if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylist.id);
            return;
         }

         /* Otherwise expand the playlist. */
         else {
            if (sourcePlaylist != null) {
               Resources res = getResources();
               if (res != null) {
                  // Kept in a field before it starts work so onStartCommand() and onDestroy() can
                  // cancel it mid-expansion.
                  expander =
                        new Playlist.PlaylistExpander(
                              sourcePlaylist.id, sourcePlaylist.folder);
                  if (expander != null) {
                     // Each of the four resource ids must name a string array. 0, the default when
                     // an extra is absent, never does.
                     String[] files = res.getStringArray(filesResId);
                     String[] titles = res.getStringArray(titlesResId);
                     String[] descriptions = res.getStringArray(descriptionsResId);
                     String[] trackTypes = res.getStringArray(trackTypesResId);

                     /* Use the source playlist as a template. */
                     expander.artwork = sourcePlaylist.artwork;
                     expander.creator = sourcePlaylist.creator;
                     expander.description = sourcePlaylist.description;
                     expander.link = sourcePlaylist.link;

                     /* Add new tracks from extra data - the resource ids of the lists to
                      * retrieve. */
                     expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                  }
               }
            }
         }

         /* If the client cancelled partway through the expanding process,
          * then let the client know that we cancelled rather than finished. */
         if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
         }

         /* If expansion was a success, broadcast and optionally save file. */
         if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);

            AudioService.onPlaylistExpanded(expandedPlaylist);

            if (expandedPlaylist != null) {
               Intent expandedIntent = new Intent();
               expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
               expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
               // Replaced before the broadcast, so receivers calling getCurrentPlaylist() see the
               // expanded playlist.
               currentPlaylist = expandedPlaylist;
               expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
               broadcastManager.sendBroadcast(expandedIntent);
            }

            /*
             * savePlaylist() reports an error if the filename is null or empty.
             */
            if (saveNewFile) {
               // This runs after the EXPANDED broadcast, so the final status is SAVED or
               // ERROR_SAVING. A failed save is reported as a separate ERROR broadcast.
               savePlaylist(expandedPlaylist, filenameToSave);
            }
         } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
         }
      } else if (ACTION_SAVE.equals(action)) {
         setStatus(PlaylistStatus.SAVING);

         /* Save the current playlist under the filename passed in on the intent. */
         String filenameToSave = intent.getStringExtra(EXTRA_FILENAME);
         // Saves whatever currentPlaylist holds; when it is null, this reports ERROR_SAVING.
         savePlaylist(currentPlaylist, filenameToSave);
      } else if (ACTION_CANCEL.equals(action)) {
         // Nothing to do here; cancelling is handled in onStartCommand().
      }
   }

   /**
    * Loads a playlist from the filename and sets PlaylistManager.status to
    * FRESH if the filename exists and was successfully read into a Playlist.
    * Returns the loaded playlist if successful, null otherwise.
    *
    * @param filename The name of the file to load, just a keyword for a file in
    *                 internal storage.
    * @param maxAge   The oldest a file may be; 0 or less accepts any age.
    * @return A loaded Playlist, or null if not successful.
    */
   private Playlist loadPlaylist(String filename, long maxAge) {
      // Stored in the field before loading so a cancel from onStartCommand() or onDestroy()
      // reaches it.
      store = new Playlist.PlaylistStore();
      Playlist playlist = null;
      if (store != null) {
         try {
            // Taken before loading, so time spent reading the file does not count toward the age.
            long now = System.currentTimeMillis();
            store.load(this, filename);

            if (store.isCancelled())
               return null;
            if (store.isFailed()) {
               setStatus(PlaylistStatus.ERROR_LOADING);
               return null;
            }

            // With the default maxAge of 86,400,000, a file stamped 90,000,000 ms ago is stale. A
            // negative age means the timestamp lies after now.
            long age = now - store.timestamp;

            /* A file older than maxAge (or dated in the future) is stale. */
            if (maxAge > 0 && (age < 0 || age > maxAge)) {
               setStatus(PlaylistStatus.STALE);

               return null;
            }

            /* Loading has succeeded. Build the playlist. */
            playlist = store.toPlaylist(this);

            // FRESH is set only after parse() returns. An IOException anywhere in this block
            // leaves playlist null.
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before the caller checks for cancellation, and before the
            // LOADED broadcast.
            AudioService.onPlaylistLoaded(playlist);
         } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // report NOT_FOUND separately.
            setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return playlist;
   }

   /**
    * Saves an incoming Playlist to the filename passed in as an argument. Sets PlaylistManager.status
    * to SAVED and broadcasts PLAYLIST_SAVED if the file was successfully written to, or sets
    * ERROR_SAVING and broadcasts ERROR if not.
    *
    * @param playlist The playlist to save.
    * @param filename The filename passed in, may be null.
    */
   private void savePlaylist(Playlist playlist, String filename) {
      // A null playlist, or a null or empty filename, goes straight to ERROR_SAVING.
      if (playlist != null && filename != null && !"".equals(filename)) {
         setStatus(PlaylistStatus.SAVING);

         // Replaces the loader field, so a later cancel targets this save.
         store = new Playlist.PlaylistStore(playlist);

         if (store == null)
            return;

         try {
            store.save(this, filename);

            // SAVED is set only when save() returns without throwing.
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);

            return;
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      /* If we reached here, it means that playlist store failed. */
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
   }

   /**
    * The field is updated before the preferences, so the broadcasts and readStatus() agree once
    * this returns.
    */
   private void setStatus(PlaylistStatus newStatus) {
      this.status = newStatus;

      persistStatus(PREFS_STATUS, newStatus);
   }

   private void persistStatus(String prefsStatus, PlaylistStatus newStatus) {
      SharedPreferences prefs =
            getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      if (prefs == null) return;

      SharedPreferences.Editor editor = prefs.edit();
      if (editor == null) return;

      editor.putString(prefsStatus, newStatus.name());
      // commit() writes before returning. Callers of setStatus() all run on the worker thread.
      editor.commit();
   }

   /**
    * Reads the persisted value, so it reflects the last status written by any instance, even one
    * already destroyed. Returns UNKNOWN when nothing is stored. valueOf() throws for a stored name
    * that PlaylistStatus lacks.
    */
   static PlaylistStatus readStatus(ContextWrapper context) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;

      SharedPreferences prefs =
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      if (prefs == null) return status;

      if (prefs.contains(PREFS_STATUS)) {
         status = PlaylistStatus.valueOf(
               prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
      }

      return status;
   }

   static boolean isExpanding(ContextWrapper c) {
      return PlaylistStatus.EXPANDING == readStatus(c);
   }

   static boolean isLoadingOrExpanding(ContextWrapper c) {
      PlaylistStatus status = readStatus(c);

      return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
   }

   static boolean isSavingOrExpanding(ContextWrapper c) {
      PlaylistStatus status = readStatus(c);

      return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
   }

   public static String getActionPrefix() {
      return ACTION_PREFIX;
   }

   /**
    * Causes the given filename to be loaded, regardless of the file's age.
    */
   static Intent createLoadIntent(Context context, String filename) {
      // An explicit component intent. A max age of 0 bypasses the staleness check in
      // loadPlaylist().
      Intent intent = new Intent(Audio488909_PlaylistManager.ACTION_LOAD, null,
            context, Audio488909_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return intent;
   }

   private void broadcastSaved(String filenameToSave) {
      Intent saveIntent = new Intent();
      saveIntent.setAction(ACTION_PLAYLIST_SAVED);
      saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
      saveIntent.putExtra(EXTRA_FILENAME, filenameToSave);
      broadcastManager.sendBroadcast(saveIntent);
   }

   private void broadcastError(String filename, String playlistId) {
      Intent intent = new Intent();
      intent.setAction(ACTION_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // Sends the current status field, so callers set the status before calling this.
      intent.putExtra(EXTRA_STATUS, status.name());

      if (filename != null)
         intent.putExtra(EXTRA_FILENAME, filename);
      if (playlistId != null)
         intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

      broadcastManager.sendBroadcast(intent);
   }

   private void broadcastPlaylistNotLoaded(String filename) {
      Intent notLoadedIntent = new Intent();
      notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
      notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
      notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
      notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(notLoadedIntent);
   }

   private void broadcastPlaylistLoaded(Playlist loadedPlaylist, String filename) {
      Intent loadedIntent = new Intent();
      loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
      loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // Replaced before the broadcast so receivers see the loaded playlist.
      currentPlaylist = loadedPlaylist;
      loadedIntent.putExtra(EXTRA_FILENAME, filename);
      loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
      broadcastManager.sendBroadcast(loadedIntent);
   }
}
