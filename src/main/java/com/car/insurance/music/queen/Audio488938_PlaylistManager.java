/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread and reports each
 * outcome through local broadcasts. onHandleIntent dispatches on the intent action to
 * loadPlaylist, the inline expansion steps, or savePlaylist. These keep their PlaylistStore or
 * PlaylistExpander in fields so that onStartCommand and onDestroy, on the main thread, can cancel
 * them. setStatus writes each step's PlaylistStatus both to a field and to shared preferences, so
 * the static helpers can read it from other components. The static currentPlaylist is replaced by
 * loading and expansion and is read by expansion and saving, so a playlist must be loaded or set
 * before EXPAND or SAVE does anything useful.
 */
package com.car.insurance.music.queen;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.car.insurance.music.queen.Playlist.PlaylistExpander;
import com.car.insurance.music.queen.Playlist.PlaylistStore;
import com.car.insurance.music.queen.Playlist.PlaylistStore.FileState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio488938_PlaylistManager extends IntentService {
    
    /**
     * Name handed to IntentService for its worker thread.
     */
    static private final String NAME = "Audio488938_PlaylistManager";
    
    static public final String ACTION_PREFIX =
        "com.car.insurance.music.queen.Audio488938.PlaylistManager.";
    
    /**
     * Base for every extra key, separate from ACTION_PREFIX, which is used for actions and
     * broadcasts.
     */
    static private final String PLAYLIST_NAME_EXTRA =
        "com.car.insurance.music.queen.PlaylistManager";
    
    static public final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    static public final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static public final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static public final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    static public final String PLAYLIST_LOADED_ACTION =
        ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static public final String PLAYLIST_NOT_LOADED_ACTION =
        ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static public final String PLAYLIST_EXPANDED_ACTION =
        ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static public final String PLAYLIST_SAVED_ACTION =
        ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static public final String ERROR_ACTION =
        ACTION_PREFIX + "broadcast.ERROR";

    static public final String EXTRA_FILENAME =
        PLAYLIST_NAME_EXTRA + ".extra.FILENAME";

    static public final String EXTRA_MAX_AGE_MILLISECS =
        PLAYLIST_NAME_EXTRA + ".extra.MAX_AGE_MILLISECS";
    
    static public final String EXTRA_SAVE_AFTER_EXPANDING =
        PLAYLIST_NAME_EXTRA + ".extra.SAVE_AFTER_EXPANDING";

    static public final String EXTRA_FILES_RES_ID =
        PLAYLIST_NAME_EXTRA + ".extra.FILES_RES_ID";

    static public final String EXTRA_TITLES_RES_ID =
        PLAYLIST_NAME_EXTRA + ".extra.TITLES_RES_ID";

    static public final String EXTRA_DESCRIPTIONS_RES_ID =
        PLAYLIST_NAME_EXTRA + ".extra.DESCRIPTIONS_RES_ID";

    static public final String EXTRA_TRACK_TYPES_RES_ID =
        PLAYLIST_NAME_EXTRA + ".extra.TRACK_TYPES_RES_ID";

    static public final String EXTRA_STATUS =
        PLAYLIST_NAME_EXTRA + ".extra.STATUS";

    static public final String EXTRA_PLAYLIST_ID =
        PLAYLIST_NAME_EXTRA + ".extra.PLAYLIST_ID";


    
    /**
     * Preferences file and key under which setStatus stores the name of the latest status.
     */
    static private final String SHARED_PREF_NAME = "com.car.insurance.music.queen.Audio488938.PlaylistManager";
    static private final String SHARED_PREF_KEY_STATUS = "STATUS";
    
    private LocalBroadcastManager broadcaster;
    /**
     * These are volatile because the worker thread assigns them while onStartCommand and onDestroy
     * read or change them on the main thread.
     */
    private volatile PlaylistStore playlistLoader;
    private volatile PlaylistExpander playlistExpander;
    private volatile boolean cancelled;
    /**
     * Starts as UNKNOWN, and its name is sent as EXTRA_STATUS in not-loaded and error broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives the service instance, which stops itself once its queue is empty;
     * sendLoadedBroadcast and sendExpandedBroadcast replace it.
     */
    static private Playlist currentPlaylist;
    
    static void setCurrentPlaylist(Playlist playlist) {
        Audio488938_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    
    public Audio488938_PlaylistManager() {
        super(NAME);
    }

    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    
    @Override
    public void onDestroy() {
        
        // While the status is SAVING the store is left alone so the write can finish; otherwise an
        // active load or save is marked cancelled.
        if (status != PlaylistStatus.SAVING &&
                playlistLoader != null &&
                (playlistLoader.isLoading() || playlistLoader.isSaving()))
            playlistLoader.state = FileState.CANCELLED;
        
        if (playlistExpander != null &&
                (playlistExpander.isStarted() || playlistExpander.isRunning()))
            playlistExpander.cancel();
        
        super.onDestroy();
        
    }

    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        
        // This runs on the main thread before the intent is queued, so a CANCEL takes effect while
        // an earlier job is still being handled. Nothing in the class resets cancelled to false,
        // so later LOAD or EXPAND intents handled by this instance report cancellation. The intent
        // still goes to super and reaches the empty CANCEL branch.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null)
                playlistLoader.state = FileState.CANCELLED;
            if (playlistExpander != null)
                playlistExpander.cancel();
            stopSelf();
        }
        
        return super.onStartCommand(intent, flags, startId);
        
    }

    
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                
                setStatus(PlaylistStatus.LOADING);
                
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, the default is 24 hours, or 86,400,000 ms;
                // createLoadIntent passes 0, which turns off the age check in loadPlaylist.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L*60*60*1000);
                Playlist playlist = null;
                
                // A null or empty filename sets ERROR_LOADING and sends an error broadcast without
                // creating a store.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }
                
                // This check runs after the load, so cancellation from any source overrides the
                // result; playlistExpander may still hold an expander from an earlier EXPAND in
                // this instance.
                if(cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }
                
                // A null playlist covers the stale, not-found and failed cases, and the not-loaded
                // broadcast carries which one through EXTRA_STATUS.
                if (playlist != null)
                    sendLoadedBroadcast(filename, playlist);
                else
                    sendNotLoadedBroadcast(filename);
                
            }
            else if (ACTION_EXPAND.equals(action)) {
                
                setStatus(PlaylistStatus.EXPANDING);
                
                Playlist playlist = null;
                // Expansion always works on the current playlist; if there is none, the error
                // broadcast carries neither a filename nor an id.
                Playlist expandedPlaylist = Audio488938_PlaylistManager.currentPlaylist;
                if (expandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }
                String playlistId = expandedPlaylist.id;
                
                // 0 is not a valid resource id, so callers must supply all four array ids.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty-string test. With SAVE_AFTER_EXPANDING true,
                // savePlaylist is then called, rejects the null, and reports ERROR_SAVING after
                // the expanded broadcast has already been sent.
                boolean saveAfterExpanding = (!"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, expandedPlaylist.id);
                    return;
                }
                else if (expandedPlaylist != null) {
                    
                    Resources res = getResources();
                    if (res != null) {
                        // The builder gets the current playlist's id and folder plus its
                        // description, artwork, creator and link; the four resource arrays go to
                        // addTracks before build.
                        playlistExpander = new PlaylistExpander(
                            expandedPlaylist.id, expandedPlaylist.folder);
                        if (playlistExpander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            playlistExpander.description = expandedPlaylist.description;
                            playlistExpander.artwork = expandedPlaylist.artwork;
                            playlistExpander.creator = expandedPlaylist.creator;
                            playlistExpander.link = expandedPlaylist.link;
                            playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                
                }
                
                // If the expander was cancelled during addTracks or build, any built playlist is
                // discarded.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                    return;
                }
                
                if (playlist != null) {
                    
                    setStatus(PlaylistStatus.EXPANDED);
                    
                    // The order matters. AudioService is told about the playlist that was
                    // expanded, then the broadcast makes the new playlist current, and only then
                    // is the new playlist optionally saved.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    
                    sendExpandedBroadcast(expandedPlaylist, playlist);
                    
                    if (saveAfterExpanding)
                        savePlaylist(playlist, filename);
                    
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                }
                
            }
            else if (ACTION_SAVE.equals(action)) {
                
                // The current playlist is saved; savePlaylist sets SAVING again and reports
                // ERROR_SAVING for a null playlist or filename.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Audio488938_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
                ;
            }
            
        }
        
    }
    
    private void sendSavedBroadcast(String filename) {
        Intent saveNotify = new Intent();
        saveNotify.setAction(PLAYLIST_SAVED_ACTION);
        saveNotify.addCategory(Intent.CATEGORY_DEFAULT);
        saveNotify.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(saveNotify);
    }

    /**
     * Sets currentPlaylist before broadcasting, so receivers can fetch the loaded playlist through
     * getCurrentPlaylist; only its filename and id travel in the intent.
     */
    private void sendLoadedBroadcast(String filename, Playlist playlist) {
        Intent loadNotify = new Intent();
        loadNotify.setAction(PLAYLIST_LOADED_ACTION);
        loadNotify.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        loadNotify.putExtra(EXTRA_FILENAME, filename);
        loadNotify.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(loadNotify);
    }

    private void sendNotLoadedBroadcast(String filename) {
        Intent loadNotify = new Intent();
        loadNotify.setAction(PLAYLIST_NOT_LOADED_ACTION);
        loadNotify.addCategory(Intent.CATEGORY_DEFAULT);
        loadNotify.putExtra(EXTRA_STATUS, status.name());
        loadNotify.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(loadNotify);
    }

    /**
     * Makes the expanded playlist current before broadcasting its id; a null playlist sends
     * nothing, though onHandleIntent only calls this with a non-null one.
     */
    private void sendExpandedBroadcast(Playlist expandedPlaylist, Playlist playlist) {
        if (playlist != null) {
            Intent expandNotify = new Intent();
            expandNotify.setAction(PLAYLIST_EXPANDED_ACTION);
            expandNotify.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            expandNotify.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(expandNotify);
        }
    }

    /**
     * The status name tells receivers which step failed, such as CANCELLED_LOADING or
     * ERROR_SAVING; filename and playlist id are added only when they are non-null.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        
        Intent errorNotify = new Intent();
        errorNotify.setAction(ERROR_ACTION);
        errorNotify.addCategory(Intent.CATEGORY_DEFAULT);
        errorNotify.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            errorNotify.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            errorNotify.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(errorNotify);
        
    }

    /**
     * A new store replaces any earlier one so that cancellation reaches the current load. Returns
     * a playlist only when the load was neither cancelled nor failed and the saved timestamp is
     * young enough. For example, with a max age of 86,400,000 ms and a file stamped 90,000,000 ms
     * before now, the age exceeds the limit, so the status is STALE and null is returned. A
     * timestamp in the future gives a negative age, which also counts as STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        
        Playlist playlist = null;
        
        playlistLoader = new PlaylistStore();
        if (playlistLoader != null) {
            
            try {
                
                // The time is taken before loading, so the time spent loading does not add to the
                // age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A cancelled load that did not fail sets no status here, leaving LOADING until
                // the cancellation check in onHandleIntent.
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    long age = now - playlistLoader.timestamp;
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = playlistLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                        setStatus(PlaylistStatus.STALE);
                }
                else if (playlistLoader.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);

            } catch (FileNotFoundException fe) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to be reported as NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            
        }
        
        return playlist;
        
    }

    /**
     * Wraps the playlist in a fresh store held in playlistLoader, so onDestroy can see an active
     * save. A missing playlist, a null or empty filename, or an IOException all fall through to
     * ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new PlaylistStore(playlist);
            if (playlistLoader == null)
                return;
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(filename);
                // Returning here skips the error reporting below on success.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    /**
     * commit writes synchronously, so the status is stored before the worker continues and
     * getStatus in another component can already read it.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString(key, status.name());
                spe.commit();
            }
        }
    }
    
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(SHARED_PREF_KEY_STATUS, status);
    }
    
    /**
     * Returns UNKNOWN when no status has been stored; otherwise it maps the stored name back with
     * valueOf, which works because only setStatus writes this key, using enum names.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = cw.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(SHARED_PREF_KEY_STATUS))
            status = PlaylistStatus.valueOf(sp.getString(SHARED_PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }
    
    static boolean isExpanding(ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 makes loadPlaylist accept the file however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null,
            context, Audio488938_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    
}
