/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to the app through local broadcasts. LOAD reads a saved copy through
 * Playlist.PlaylistStore, turns it down if it is older than the allowed age, and keeps the result
 * in the static current playlist. EXPAND builds a fuller playlist from four string-array resources
 * with Playlist.PlaylistExpander, replaces the current playlist, and can then save it; SAVE writes
 * the current playlist. Each stage is recorded as a PlaylistStatus, both in a field and in shared
 * preferences, and the static readStatus helpers read that back without binding to the service.
 * CANCEL is acted on in onStartCommand on the main thread, so it can stop a request that is still
 * running.
 */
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
 * An {@link IntentService} that loads, expands and saves playlists
 * on a background thread.
 */
public class Audio488953_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name below starts with this prefix, but they are written out in
     * full rather than built from it.
     */
    static final private String ACTIONS_PREFIX = "com.car.insurance.music.queen.Audio488953.PlaylistManager.";
    /**
     * Store the current playlist here, once 'expanded'
     */
    static private Playlist currentPlaylist;
    /**
     * A couple of static accessors:
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // The playlist is static, so it outlives each service instance; an EXPAND request works on
        // whatever the last LOAD or EXPAND stored here.
        currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * Set in onCreate, which runs before any intent is handled, so every broadcast below can use
     * it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread replaces it on each load or save, while onStartCommand
     * and onDestroy read it on the main thread to cancel it.
     */
    private volatile Playlist.PlaylistStore loader;
    /**
     * Replaced on each EXPAND and read from the main thread for cancelling, like the loader.
     */
    private volatile Playlist.PlaylistExpander expander;

    // Set once a cancel request has arrived.
    private volatile boolean cancelled;

    /**
     * Store the current status here, indicating what the service is doing.
     * It is also written to the shared preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The name passed to super names the worker thread.
     */
    public Audio488953_PlaylistManager() {
        super("Audio488953_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Setup common stuff:
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running load is marked cancelled, but a store in use while the status is SAVING is
        // left alone, so the save can finish.
        if ( status != PlaylistStatus.SAVING && loader != null &&
             (loader.isLoading() || loader.isSaving()) ) {
            loader.state = Playlist.PlaylistStore.FileState.CANCELLED;
        }
        // The expander is cancelled whether it is already running or has only been started.
        if ( expander != null && (expander.isRunning() || expander.isStarted()) ) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This runs on the main thread, so CANCEL acts at once instead of waiting behind the request
     * being handled. The intent is still passed to super, so it gets queued and later reaches the
     * empty CANCEL branch in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancelling has to happen here, not in the queue of onHandleIntent
        if ( intent != null &&
             "com.car.insurance.music.queen.Audio488953.PlaylistManager.action.CANCEL".equals(intent.getAction()) ) {
            // The flag stays set for the rest of this instance; it is checked after a load and
            // before an expand.
            cancelled = true;
            if ( loader != null ) {
                loader.state = Playlist.PlaylistStore.FileState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that's separate from the application's main thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent does nothing.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.car.insurance.music.queen.Audio488953.PlaylistManager.action.LOAD".equals(action)) {
                // STATUS:
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.car.insurance.music.queen.PlaylistManager.extra.FILENAME");
                // The default of 86,400,000 ms is 24 × 60 × 60 × 1000, which is one day.
                // createLoadIntent passes 0 instead, which means no age limit.
                final long maxAge = intent.getLongExtra(
                        "com.car.insurance.music.queen.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // Check we have a filename
                if ( filename == null || "".equals(filename) ) {
                    // STATUS:
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // Send the user msgs:
                    broadcastError(filename, null);
                    return;
                }

                // Returns null unless the saved copy was read and is fresh enough. On the way, the
                // status is set to STALE, NOT_FOUND or ERROR_LOADING.
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation can come from the flag, from the store, or from an expander left
                // over from an earlier EXPAND, and it wins over any loaded result.
                if ( cancelled || (loader!=null && loader.isCancelled()) ||
                         (expander!=null && expander.isCancelled()) ) {
                    // STATUS:
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    // Send the user msgs:
                    broadcastError(filename, null);
                    return;
                }
                // Check we loaded something:
                if ( playlist==null ) {
                    // The status name is included so receivers can tell a stale copy from a
                    // missing or unreadable file. For example, with the default age limit, a copy
                    // saved two days ago gives STALE.
                    Intent backIntent = new Intent();
                    backIntent.setAction("com.car.insurance.music.queen.Audio488953.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    backIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // We might need this info:
                    backIntent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.STATUS", status.name());
                    backIntent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.FILENAME", filename);

                    broadcastManager.sendBroadcast(backIntent);
                    return;
                }

                // Broadcast the loaded playlist
                if ( playlist!=null ) {
                    Intent backIntent = new Intent();
                    backIntent.setAction("com.car.insurance.music.queen.Audio488953.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    backIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // The playlist is stored before the broadcast, so receivers that call
                    // getCurrentPlaylist see the new one.
                    currentPlaylist = playlist;
                    backIntent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.FILENAME", filename);
                    backIntent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                    broadcastManager.sendBroadcast(backIntent);
                }

            } else if ("com.car.insurance.music.queen.Audio488953.PlaylistManager.action.EXPAND".equals(action)) {
                // Expand last loaded playlist:
                // STATUS:
                setStatus(PlaylistStatus.EXPANDING);

                // If no playlist has been loaded, this ends in ERROR_EXPANDING with neither a
                // filename nor an id in the error broadcast.
                Playlist playlist = currentPlaylist;
                if ( playlist != null ) {
                    // The id is kept for the error broadcasts after the build.
                    String playlistId = playlist.id;
                    // All four array ids must be supplied. With the default of 0, getStringArray
                    // throws Resources.NotFoundException, and nothing here catches it.
                    final int fileResId = intent.getIntExtra("com.car.insurance.music.queen.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titleResId = intent.getIntExtra("com.car.insurance.music.queen.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descResId = intent.getIntExtra("com.car.insurance.music.queen.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.car.insurance.music.queen.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.car.insurance.music.queen.PlaylistManager.extra.FILENAME");
                    // A save happens only when SAVE_AFTER_EXPANDING is true and the filename is
                    // not empty. A missing filename passes this test, but savePlaylist then turns
                    // it down with ERROR_SAVING.
                    final boolean store =
                            (
                             !"".equals(filename) &&
                             intent.getBooleanExtra(
                                    "com.car.insurance.music.queen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)
                            );
                    Playlist expanded;
                    // A CANCEL that came in before this request started stops it before any
                    // resources are read.
                    if ( cancelled ) {
                        // STATUS:
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Send the user msgs:
                        broadcastError(null, playlist.id);
                        expanded = null;
                        return;

                    } else {

                        Resources r = this.getResources();
                        if ( r != null ) {
                            // The expander goes into the field before building, so onStartCommand
                            // can cancel it partway through.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
                            if ( expander != null ) {
                                String[] fileList = r.getStringArray(fileResId);
                                String[] titles = r.getStringArray(titleResId);
                                String[] descs = r.getStringArray(descResId);
                                String[] playlistTrackTypes = r.getStringArray(trackTypesResId);
                                // These must be set before calling:
                                expander.link = playlist.link;
                                expander.description = playlist.description;
                                expander.creator = playlist.creator;
                                expander.artwork = playlist.artwork;

                                // The four arrays are passed side by side. A null result from
                                // build is reported below as ERROR_EXPANDING.
                                expanded = expander.addTracks(
                                    fileList,
                                    titles, descs, playlistTrackTypes
                                )
                                .build();
                            } else {
                                expanded = null;
                            }
                        } else {
                            expanded = null;
                        }
                    }
                    // A cancel during the build wins even if build returned a playlist, so that
                    // playlist is not broadcast or saved.
                    if ( expander != null && expander.isCancelled() ) {
                        // STATUS:
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Send the user msgs:
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expanded != null) {
                        // STATUS:
                        setStatus(PlaylistStatus.EXPANDED);

                        // Receives the expanded playlist, which then replaces currentPlaylist.
                        AudioService.onPlaylistExpanded(expanded);
                        if ( expanded!=null ) {
                            Intent backIntent = new Intent();
                            backIntent.setAction("com.car.insurance.music.queen.Audio488953.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            backIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before the EXPANDED broadcast, so
                            // receivers read the expanded version.
                            currentPlaylist = expanded;
                            backIntent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            // Broadcast to warn activities:
                            broadcastManager.sendBroadcast(backIntent);
                        }
                        // The save comes after the EXPANDED broadcast, so the status goes
                        // EXPANDED, then SAVING, then SAVED or ERROR_SAVING, each with its own
                        // broadcast.
                        if ( store ) {
                            // Save for future use:
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        // STATUS:
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        // Send the user msgs:
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Error:
                    // STATUS:
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Send the user msgs:
                    broadcastError(null, null);
                }

            } else if ("com.car.insurance.music.queen.Audio488953.PlaylistManager.action.SAVE".equals(action)) {
                // Save last expanded playlist
                // STATUS:
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever the last LOAD or EXPAND left in the current playlist; a null
                // playlist or filename gives ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra("com.car.insurance.music.queen.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);

            } else if ("com.car.insurance.music.queen.Audio488953.PlaylistManager.action.CANCEL".equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    /**
     * Always makes a new store and puts it in the field, so CANCEL can flag it. Only a fresh copy
     * is returned; every other outcome returns null and is told apart by the status it sets.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        loader = new Playlist.PlaylistStore();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // The clock is read before load, so the age is measured from when the request
                // began.
                long now = System.currentTimeMillis();
                // Load the previously saved copy:
                loader.load(this, filename);
                // A load that was cancelled but did not fail leaves the status at LOADING and
                // returns null; onHandleIntent then reports the cancellation.
                if ( !(loader.isCancelled() || loader.isFailed()) ) {

                    long collectedOn = loader.timestamp;
                    // Example: with maxAge 86,400,000 and a copy saved 90,000,000 ms ago, age is
                    // greater than maxAge, so the result is STALE and null. A timestamp in the
                    // future gives a negative age, which is also STALE.
                    long age = now - collectedOn;
                    // A maxAge of 0 or less means no age limit
                    if ( maxAge > 0L &&
                         ( age < 0L || age > maxAge ) ) {
                        // STATUS:
                        setStatus(PlaylistStatus.STALE);

                    } else {
                        // OK, get it:
                        playlist = loader.toPlaylist(this);
                        // STATUS:
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told about the playlist here, before onHandleIntent
                        // stores it and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);

                    }
                } else if ( loader.isFailed() ) {
                    // STATUS:
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // STATUS:
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                // FileNotFoundException is caught above, so this catch handles only other read
                // errors.
                e.printStackTrace();
                // STATUS:
                setStatus(PlaylistStatus.ERROR_LOADING);

            }
        }
        return playlist;
    }

    /**
     * Both callers run on the worker thread. An invalid playlist or filename is reported as an
     * error broadcast without touching storage.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ( playlist == null ||
             filename == null ||
             "".equals(filename) ) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // Send the user msgs:
            broadcastError(filename, null);
            return;

        }
        // STATUS:
        setStatus(PlaylistStatus.SAVING);

        // A new store wraps the playlist and is kept in the field; onDestroy leaves it alone
        // because the status is SAVING.
        loader = new Playlist.PlaylistStore(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                // STATUS:
                setStatus(PlaylistStatus.SAVED);

                // The SAVED broadcast goes out only after save returns without an exception.
                broadcastSaved(filename);

            } catch (IOException e) {
                e.printStackTrace();
                // STATUS:
                setStatus(PlaylistStatus.ERROR_SAVING);

                // Send the user msgs:
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The field feeds the error broadcasts, and the preference lets other components read the
     * status through readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref("STATUS", status);
    }

    /**
     * Store the status in the shared preferences
     * @param key
     * @param value
     */
    private void saveStatusPref (String key, PlaylistStatus value) {
        // Mode 0 is Context.MODE_PRIVATE. readStatus must use this same file name and the "STATUS"
        // key.
        SharedPreferences settings = getSharedPreferences(
                "com.car.insurance.music.queen.Audio488953.PlaylistManager",
                0
        );
        if ( settings != null ) {
            SharedPreferences.Editor editor = settings.edit();
            if ( editor != null ) {
                editor.putString(key, value.name());
                // commit writes at once and blocks the worker thread, so a readStatus right after
                // setStatus already sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Read the current status from Prefs
     * @param context
     * @return
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN is returned until the service has stored a status at least once.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings =
            context.getSharedPreferences("com.car.insurance.music.queen.Audio488953.PlaylistManager", 0);
        if ( settings != null && settings.contains("STATUS") ) {
            // The stored text is the enum name written by saveStatusPref, so valueOf turns it back
            // into the same constant.
            status =
            PlaylistStatus.valueOf(
                settings.getString("STATUS", PlaylistStatus.UNKNOWN.name())
            );
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        // Reads the stored preference, not the live field, so it works from any component while
        // the service runs or after it stops.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        // True while the most recent stored status is LOADING or EXPANDING.
        return ( status == PlaylistStatus.LOADING ||
                 status == PlaylistStatus.EXPANDING
        );
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        // True while the most recent stored status is SAVING or EXPANDING.
        return ( status == PlaylistStatus.SAVING ||
                 status == PlaylistStatus.EXPANDING
        );
    }

    /**
     * Helper method to create an Intent to load a custom playlist
     * @param context Android context to work with
     * @param filename Fully qualified filename of playlist
     * @return Intent to access service with
     */
    static Intent createLoadIntent(
            Context context,
            String filename
    ) {
        // An explicit component intent, so only this service receives the LOAD action.
        Intent requestIntent = new Intent(
                                    "com.car.insurance.music.queen.Audio488953.PlaylistManager.action.LOAD",
                                    null,
                                    context,
                                    Audio488953_PlaylistManager.class
                               );
        requestIntent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.FILENAME", filename);
        // No age limit:
        requestIntent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return requestIntent;
    }

    /**
     * Send the user msgs:
     *
     * @param filename
     */
    private void broadcastSaved(String filename) {
        // Sent only after a successful save, with the filename so receivers can match it to their
        // request.
        Intent backIntent = new Intent();
        backIntent.setAction("com.car.insurance.music.queen.Audio488953.PlaylistManager.broadcast.PLAYLIST_SAVED");
        backIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // We might need this info:
        backIntent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(backIntent);
    }

    /**
     * The current status name is always added. Filename and playlist id are added only when they
     * are not null, so receivers must check whether each one is there.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent backIntent = new Intent();
        backIntent.setAction("com.car.insurance.music.queen.Audio488953.PlaylistManager.broadcast.ERROR");
        backIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // We might need this info:
        backIntent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.STATUS", status.name());
        if ( filename != null ) {
            backIntent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.FILENAME", filename);
        }
        if ( playlistId != null ) {
            backIntent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(backIntent);
    }

    /**
     * Gives other classes the shared prefix of the action and broadcast names.
     */
    public static String getActionPrefix() {
        return ACTIONS_PREFIX;
    }
}
