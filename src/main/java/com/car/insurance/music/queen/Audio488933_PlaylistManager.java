/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through in-process local broadcasts. A load reads a stored playlist,
 * checks its age and, if it is fresh, makes it the shared loaded playlist. An expand builds a new
 * playlist from that shared one plus four string-array resources, and may then save it. A save
 * writes the shared playlist to a file. Each step records a PlaylistStatus both in a volatile
 * field and in SharedPreferences, so other components can poll it through readStatus, while a
 * cancel intent handled on the main thread flags the current loader and expander.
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
 * Manages loading, expanding and saving of playlists.
 *
 * Loads a playlist, expands it with track metadata from string array resources and resaves it.
 */
public class Audio488933_PlaylistManager extends IntentService {
    /**
     * Also names the SharedPreferences file that holds the persisted status, and with a trailing
     * dot it prefixes every action and broadcast string.
     */
    private static final String PREFIX = "com.car.insurance.music.queen.Audio488933.PlaylistManager";
    private static final String EXTRA_PREFIX = "com.car.insurance.music.queen.PlaylistManager.";
    public static String getActionPrefix()
    {   return PREFIX + "."; }
    private static final String
            ACTION_LOAD = getActionPrefix() + "action.LOAD",
            ACTION_EXPAND = getActionPrefix() + "action.EXPAND",
            ACTION_SAVE = getActionPrefix() + "action.SAVE",
            ACTION_CANCEL = getActionPrefix() + "action.CANCEL",
            BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR",
            BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED",
            BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED",
            BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED",
            BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED",
            EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME",
            EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS",
            EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID",
            EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID",
            EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID",
            EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING",
            EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS",
            EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * Written by the worker thread and read by onDestroy on the main thread, hence volatile; its
     * name travels in the error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    public Audio488933_PlaylistManager() {
        super("Audio488933_PlaylistManager");
    }

    // Shared across service instances.
    private static Playlist loadedPlaylist;
    /**
     * In this class it is set by broadcastLoaded and broadcastExpanded; expand and save both read
     * it, so either one run before any successful load has no playlist to work on.
     */
    static void setLoadedPlaylist(Playlist p) { loadedPlaylist = p; }
    static Playlist getLoadedPlaylist() { return loadedPlaylist; }

    /**
     * Set by a cancel intent on the main thread and never reset in this class, so later loads and
     * expands handled by the same instance end as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load and each save, so a cancel or onDestroy acts on whichever store ran
     * last.
     */
    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.PlaylistExpander expander;

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the store is left alone so the write can finish; otherwise a load or save
        // still in progress is marked cancelled, and the expander is cancelled whatever the
        // status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) { // Only saving needs to be completed before this method returns.
                if (loader.isLoading() || loader.isSaving())
                    loader.state = Playlist.PlaylistStore.FileState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isStarted() || expander.isRunning())
                expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // onHandleIntent is still busy with an earlier request; the cancel intent itself still
        // goes to super and later reaches onHandleIntent, where no branch matches it.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistStore.FileState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf(); // Results in onDestroy being called.
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) { // Load the playlist.

                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day (24*60*60*1000 = 86,400,000 ms) when the extra is absent;
                // getLoadIntent passes 0, which turns the age check off.
                long maxAgeInMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);

                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeInMilliSecs);
                    // Cancellation is tested before the result, so a playlist read just before a
                    // cancel is reported as CANCELLED_LOADING and never broadcast as loaded.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastLoaded(playlist, filename);
                    } else {
                        // Status here can be STALE, NOT_FOUND or ERROR_LOADING.
                        Intent bIntent = new Intent();
                        bIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        bIntent.putExtra(EXTRA_STATUS, status.name());
                        bIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(bIntent);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) { // Expand a loaded playlist

                updateStatus(PlaylistStatus.EXPANDING);
                // Expanding starts from the shared loaded playlist, so a load must have succeeded
                // first; otherwise ERROR_EXPANDING is sent with neither filename nor id.
                Playlist p = getLoadedPlaylist();
                if (p == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Kept so the closing broadcasts can name the playlist even when expanding fails.
                String playlistId = p.id;

                // Missing resource-id extras fall back to 0.
                final int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
                        titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
                        descripsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
                        typesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty-string test, so a save can still be requested;
                // savePlaylist then reports ERROR_SAVING.
                final boolean saveLocally = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                final Playlist expanded;
                if (cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, p.id);
                    expanded = null;
                    return;
                } else if (p != null) {
                    Resources res = getResources();
                    if (res != null) {
                        this.expander =
                                new Playlist.PlaylistExpander( p.id, p.folder );
                        if (this.expander != null) {
                            String[]
                                    files = res.getStringArray(filesArrayId),
                                    titles = res.getStringArray(titlesArrayId),
                                    descripts = res.getStringArray(descripsArrayId),
                                    types = res.getStringArray(typesArrayId);

                            // The expander gets id and folder through its constructor; the other
                            // playlist-level fields are copied here before the tracks are added
                            // and the playlist is built.
                            this.expander.artwork = p.artwork;
                            this.expander.creator = p.creator;
                            this.expander.description = p.description;
                            this.expander.link = p.link;
                            expanded = this.expander.addTracks( files, titles, descripts, types ).build();
                        } else
                            expanded = null;
                    } else
                        expanded = null;
                } else
                    expanded = null;
                // A cancelled expander takes precedence over any result, so a cancel during
                // addTracks or build is reported as CANCELLED_EXPANDING even if a playlist came
                // back.
                if ((expander != null && expander.isCancelled())) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expanded == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    // AudioService hears first, then broadcastExpanded replaces the shared
                    // playlist and notifies receivers, and only then does the optional save run
                    // and send its own SAVED or error broadcast.
                    updateStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expanded);
                    broadcastExpanded(expanded); // sets loadedPlaylist
                    if (saveLocally)
                        savePlaylist(expanded, filename);
                }

            } else if (ACTION_SAVE.equals(action)) { // Resave the current playlist.
                updateStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is currently shared; if none has been loaded or
                // expanded, savePlaylist receives null and reports ERROR_SAVING.
                savePlaylist(getLoadedPlaylist(), filename);
            }
        }
    }

    /**
     * Returns a playlist only when the store read it without failing or being cancelled and it is
     * fresh enough; every other path returns null, leaving STALE, NOT_FOUND or ERROR_LOADING in
     * status, or LOADING when the store was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliSecs) {
        Playlist p = null;
        loader = new Playlist.PlaylistStore();
        if (loader != null) {
            try {
                // The clock is read before loading, so the time spent reading the file is not
                // counted in the age.
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long ageInMilliSecs = currentTime - loader.timestamp;

                    // A timestamp in the future gives a negative age and also counts as stale.
                    // Example: with the 86,400,000 ms default, a file stamped 90,000,000 ms ago is
                    // STALE and one stamped 3,600,000 ms ago is FRESH; with a limit of 0, any age
                    // is accepted.
                    if ((maxAgeInMilliSecs > 0) && (ageInMilliSecs < 0 || ageInMilliSecs > maxAgeInMilliSecs)) {
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        p = loader.toPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(p);
                    }
                } else if (loader.isFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // for NOT_FOUND to be reported instead of ERROR_LOADING.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * On success it ends at SAVED and sends the saved broadcast; a null playlist, a null or empty
     * filename or an IOException leaves ERROR_SAVING, and the final check sends a single error
     * broadcast for any of those.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename))
            updateStatus(PlaylistStatus.ERROR_SAVING);
        else {
            updateStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistStore(playlist);
            if (loader == null)
                updateStatus(PlaylistStatus.ERROR_SAVING);
            else
                try {
                    loader.save(this, filename);
                    updateStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    updateStatus(PlaylistStatus.ERROR_SAVING);
                }
        }
        if (status != PlaylistStatus.SAVED) {
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change passes through here, so the field and the persisted copy stay in step.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        status = newStatus;
        persistStatus("STATUS", status);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFIX, 0);
        if (prefs == null)
            return;
        SharedPreferences.Editor ed = prefs.edit();
        if (ed == null) {
            return;
        }

        ed.putString(key, status.name());

        // Blocking here runs on the worker thread and means readStatus sees the new value as soon
        // as updateStatus returns.
        ed.commit(); // Synchronous
    }

    /**
     * Returns UNKNOWN when nothing is stored; the stored text is mapped back with valueOf, so it
     * has to be a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences
                prefs = context.getSharedPreferences(PREFIX, 0);
        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING );
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING );
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING );
    }
    
    /**
     * Builds an explicit load request whose max age of 0 accepts a stored playlist however old it
     * is.
     */
    static Intent getLoadIntent(Context context, String filename){
        Intent intent = new Intent(Audio488933_PlaylistManager.ACTION_LOAD, null, context, Audio488933_PlaylistManager.class);
        intent.putExtra(Audio488933_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio488933_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastLoaded(Playlist p, String filename) {
        Intent bIntent = new Intent();
        bIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The shared playlist is set before sending, so receivers that call getLoadedPlaylist
        // already see the new one.
        setLoadedPlaylist(p);
        bIntent.putExtra(EXTRA_FILENAME, filename);
        if (p != null) {
            bIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
        }

        broadcastManager.sendBroadcast(bIntent);
    }

    private void broadcastSaved(String filename) {
        Intent bIntent = new Intent();
        bIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(bIntent);
    }

    private void broadcastExpanded(Playlist p) {
        Intent bIntent = new Intent();
        bIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
        setLoadedPlaylist(p);
        if (p != null) {
            bIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
        }

        broadcastManager.sendBroadcast(bIntent);
    }

    /**
     * Receivers get the status name to tell which step failed or was cancelled; filename and id
     * are added only when the caller knows them.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent bIntent = new Intent();
        bIntent.setAction(BROADCAST_ERROR);
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            bIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            bIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(bIntent);
    }
}
