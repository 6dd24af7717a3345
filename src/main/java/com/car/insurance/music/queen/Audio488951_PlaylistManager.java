/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome through local broadcasts. Callers send intents with a load, expand, save or cancel
 * action. onHandleIntent takes them one at a time, while a cancel is also caught earlier in
 * onStartCommand so it can flag the loader or expander that is already running. The current
 * playlist lives in the static loadedPlaylist: a load fills it, an expand reads and replaces it,
 * and a save writes it out. Every status change goes through setStatus, which keeps it in a
 * volatile field and in shared preferences, so readStatus and the is... helpers can check progress
 * from other components.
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

public class Audio488951_PlaylistManager extends IntentService {
    /**
     * Assigned in onCreate. Every broadcast helper below relies on it, so none of them may run
     * before onCreate.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy change its state on the main thread while the
     * worker thread uses it. Each load and each save replaces it with a new store.
     */
    private volatile Playlist.PlaylistStore loader = null;
    /**
     * Replaced by a new expander on each expand, and cancelled from the main thread in the same
     * way as loader.
     */
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Set only by a cancel intent, and nothing in this class clears it. Any load or expand that
     * this instance handles afterwards is reported as cancelled.
     */
    private volatile boolean cancelled = false;
    
    /**
     * broadcastError and the not-loaded broadcast copy this field into EXTRA_STATUS, so setStatus
     * must run before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Static, so it outlives a single service instance and can be reached by package code through
     * the accessors. Access to it is not synchronized.
     */
    private static Playlist loadedPlaylist = null;
    
    /* package */ static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }
    
    /* package */ static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
    
    /**
     * Lets other code build action and broadcast names that match the constants below.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    public Audio488951_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio488951_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // LocalBroadcastManager keeps every broadcast from this service inside the app's own
        // process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    
    @Override
    public void onDestroy() {
        // If the status is not SAVING then abort any in-progress operations
        if((status != PlaylistStatus.SAVING) && (loader != null)) {
            if(loader.isLoading() || loader.isSaving()) {
                // Currently loading or saving the playlist. Abort operation
                loader.state = Playlist.PlaylistStore.FileState.CANCELLED;
            }
        }
        // An expander is cancelled whether it has only started or is already running.
        if((expander != null) && (expander.isStarted() || expander.isRunning())) {
            // Currently expanding the playlist. Abort operation
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // onHandleIntent is still busy with an earlier intent.
        if(intent != null) {
            if(ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if(loader != null) {
                    loader.state = Playlist.PlaylistStore.FileState.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                // stopSelf asks the service to stop, which leads to onDestroy and its own
                // cancellation checks.
                this.stopSelf();
            }
        }
        // The cancel intent is still handed to super and queued, and onHandleIntent later ignores
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // IntentService calls this on its single worker thread, one queued intent at a time.
        if(intent != null) {
            final String action = intent.getAction();
            if(ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 24 × 3600 × 1000 = 86,400,000 ms, which fits in an int before it widens to long.
                // It applies only when the intent has no max-age extra, and createLoadIntent
                // always sets one.
                final long maxAgeMillisecsDefaultValue = 24 * 3600 * 1000; // 24 hours
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillisecsDefaultValue);
                // A null or empty filename skips the load and is reported as ERROR_LOADING.
                if((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    
                    // Don't use the loaded playlist if the service, the loader or the expander was cancelled
                    if(cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if(playlist != null) {
                        // If we loaded the playlist successfully then notify the UI
                        if(playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is set before the broadcast goes out, so a receiver
                            // that calls getLoadedPlaylist sees the new playlist.
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        // The playlist was not loaded. Report the current status.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if(ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local snapshot, so a call to setLoadedPlaylist during expansion cannot change
                // which playlist is expanded.
                final Playlist playlistToExpand = loadedPlaylist;
                String playlistId = null;
                if(playlistToExpand != null) {
                    playlistId = playlistToExpand.id;
                    
                    // A missing extra leaves resource id 0, which is not a valid resource.
                    // getStringArray then throws Resources.NotFoundException, so callers must
                    // supply all four ids.
                    final int defaultResId = 0;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, defaultResId);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, defaultResId);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, defaultResId);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, defaultResId);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    final boolean defaultSaveAfterExpanding = false;
                    // Saving is requested only when the flag is set and the filename is not empty.
                    // A null filename passes this test ("".equals(null) is false), but
                    // savePlaylist then refuses it and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = ("".equals(filename) == false) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, defaultSaveAfterExpanding);

                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before expansion started gives up at once and reports
                    // the id of the playlist that was to be expanded.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    }
                    else if(playlistToExpand != null) {
                        final Resources resources = this.getResources();
                        if(resources != null) {
                            // The expander starts from the source playlist's id and folder. Its
                            // creator, link, description and artwork are copied over before the
                            // tracks are added and build produces the new playlist.
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.folder);
                            if(expander != null) {
                                final String[] items = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.creator = playlistToExpand.creator;
                                expander.link = playlistToExpand.link;
                                expander.description = playlistToExpand.description;
                                expander.artwork = playlistToExpand.artwork;
                                // addTracks receives the files, titles, descriptions and track
                                // types together, in that order.
                                expandedPlaylist = expander.addTracks(items, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    
                    // Cancellation is tested before the result, so a cancelled expansion is
                    // reported as cancelled even if build returned a playlist.
                    if((expander != null) && expander.isCancelled()) {
                        // Playlist expansion was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if(expandedPlaylist != null) {
                        // The playlist was expanded
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the new playlist before loadedPlaylist is
                        // replaced and before the UI broadcast.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        
                        // Set the loaded playlist
                        if(expandedPlaylist != null) {
                            // Notify the UI that the playlist was expanded
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // The save runs after the expanded broadcast, so its SAVED or error
                        // broadcast follows it.
                        if(saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        // The operation failed
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // With no loaded playlist, playlistId is still null, so the error broadcast
                    // carries no playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if(ACTION_SAVE.equals(action)) {
                // Setting SAVING here stops onDestroy from cancelling the loader. savePlaylist
                // sets SAVING again only when its inputs are valid.
                setStatus(PlaylistStatus.SAVING);
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When nothing has been loaded, loadedPlaylist is null and savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            }
            else if(ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }
    
    /**
     * Returns null on every failure and leaves the reason in status: CANCELLED_LOADING,
     * ERROR_LOADING, STALE or NOT_FOUND. FRESH is set only when a playlist is returned. The new
     * store goes into the field before load runs, so a cancel can reach it.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistStore();
        if(loader != null) {
            try {
                // The time is read before the file, so the time spent reading does not add to the
                // playlist's age.
                final long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if(loader.isCancelled() || loader.isFailed()) {
                    // Reading was cancelled or failed. Leave the playlist unloaded.
                    setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                } else {
                    final long playlistAgeMillisecs = currentTimeMillis - loader.timestamp;
                    // A max age of zero or less turns the check off. For example, with a max of
                    // 86,400,000 and a timestamp 90,000,000 ms old, the age exceeds the max and
                    // the result is STALE. A timestamp in the future gives a negative age, which
                    // also counts as stale.
                    if((maxAgeMillisecs > 0) && ((playlistAgeMillisecs < 0) || (playlistAgeMillisecs > maxAgeMillisecs))) {
                        // The playlist is older than the allowed maximum age.
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // Our loader object is now set up. Load the playlist.
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // This notification runs before onHandleIntent's cancellation check, so
                        // AudioService hears of the playlist even if the load is then reported as
                        // cancelled.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch(FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Needs a non-null playlist and a non-empty filename. Anything else, and any IOException from
     * save, sets ERROR_SAVING and broadcasts an error that carries the filename when there is one.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean success = false;
        if((playlist != null) && (filename != null) && ("".equals(filename) == false)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces loader with a store built from the playlist, so onDestroy's checks now
            // apply to this save.
            loader = new Playlist.PlaylistStore(playlist);
            if(loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // The saved broadcast goes out only after save returns without an exception.
                broadcastPlaylistSaved(filename);
                success = true;
            }
            catch(IOException e) {
                e.printStackTrace();
            }
        }
        if(success == false) {
            // The playlist wasn't saved properly
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * Field first, then preferences, so this instance's broadcasts and readers in other components
     * see the same value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        persistStatus(STATUS, status);
    }
    
    private void persistStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if(editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the new status is stored
                // before the next step runs.
                editor.commit();
            }
        }
    }
    
    /* package */ static PlaylistStatus readStatus(final ContextWrapper context) {
        // UNKNOWN is returned when no status has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(sharedPreferences != null) {
            if(sharedPreferences.contains(STATUS)) {
                // valueOf throws IllegalArgumentException for a string that is not a constant
                // name. The stored value comes only from persistStatus, which writes
                // status.name().
                status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /* package */ static boolean isExpanding(final ContextWrapper context) {
        // Reads the stored status, so it works from any component with a ContextWrapper, even
        // while this service is not running.
        return Audio488951_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /* package */ static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /* package */ static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /* package */ static Intent createLoadIntent(final Context context, final String filename) {
        // The explicit component sends the intent to this service and no other.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio488951_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        final long defaultMaxAge = 0;
        // A max age of 0 turns off the staleness check in loadPlaylist, so loads started from this
        // intent are never reported STALE.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, defaultMaxAge);
        return intent;
    }
    
    private void broadcastPlaylistSaved(final String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    /**
     * Always carries the current status. The filename and playlist id are added only when they are
     * non-null, so receivers must allow either one to be missing.
     */
    private void broadcastError(final String filename, final String playlist) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlist != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    /**
     * Both the action and broadcast names build on this prefix, and senders and receivers must use
     * these exact strings.
     */
    private static final String ACTION_PREFIX = "com.car.insurance.music.queen.Audio488951.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    
    /**
     * Extra keys use their own prefix, separate from the action and broadcast names.
     */
    private static final String EXTRA_PREFIX = "com.car.insurance.music.queen.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Names the preferences file that persistStatus writes and readStatus reads, and both use the
     * STATUS key below.
     */
    private static final String PREFS_NAME = "com.car.insurance.music.queen.Audio488951.PlaylistManager";
    private static final String STATUS = "STATUS";
}
