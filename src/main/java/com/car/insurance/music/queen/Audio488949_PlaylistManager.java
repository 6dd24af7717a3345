/*
 * Runs playlist load, expand and save requests one at a time on a worker thread and reports each
 * outcome by local broadcast. Callers build intents from the action and extra constants, and
 * onHandleIntent dispatches on the action. A load reads a stored playlist and keeps it in a static
 * field. An expand builds a fuller playlist around that stored one from string-array resources,
 * and a save writes a playlist to a file. Every step records its status in a volatile field and in
 * shared preferences, so the static helpers can query progress from any context, while a cancel is
 * acted on at once from the main thread through flags the worker checks.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio488949_PlaylistManager extends IntentService {

    /**
     * Written from the worker thread through setStatus and read by broadcastError and by onDestroy
     * on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Store for whichever load or save ran last; loadPlaylist and savePlaylist each replace it,
     * and the main thread may mark it cancelled.
     */
    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set from the main thread by a cancel request; the worker thread checks it after a load and
     * before an expansion starts.
     */
    private volatile boolean cancelled;

    /**
     * Obtained in onCreate, so all broadcasts stay inside this app's process.
     */
    private LocalBroadcastManager broadcaster;

    private static final String PREFIX = "com.car.insurance.music.queen.Audio488949.PlaylistManager.";

    private static final String ACTION_PREFIX = PREFIX + "action.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    private static final String IN_PREFIX = "com.car.insurance.music.queen.PlaylistManager.extra.";

    public static final String IN_EXTRA_FILENAME = IN_PREFIX + "FILENAME";
    public static final String IN_EXTRA_MAX_AGE_MILLISECS = IN_PREFIX + "MAX_AGE_MILLISECS";
    public static final String IN_EXTRA_TITLES_RES_ID = IN_PREFIX + "TITLES_RES_ID";
    public static final String IN_EXTRA_FILES_RES_ID = IN_PREFIX + "FILES_RES_ID";
    public static final String IN_EXTRA_DESCRIPTIONS_RES_ID = IN_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String IN_EXTRA_TRACK_TYPES_RES_ID = IN_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String IN_EXTRA_SAVE_AFTER_EXPANDING = IN_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String OUT_PREFIX = "com.car.insurance.music.queen.PlaylistManager.extra.";

    public static final String OUT_EXTRA_PLAYLIST_ID = OUT_PREFIX + "PLAYLIST_ID";
    public static final String OUT_EXTRA_STATUS = OUT_PREFIX + "STATUS";
    public static final String OUT_EXTRA_FILENAME = OUT_PREFIX + "FILENAME";

    private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED
            = BROADCAST_PREFIX + "PLAYLIST_LOADED"; //Filename, PlaylistId
    public static final String BROADCAST_PLAYLIST_NOT_LOADED
            = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED"; //Status, Filename
    public static final String BROADCAST_PLAYLIST_EXPANDED
            = BROADCAST_PREFIX + "PLAYLIST_EXPANDED"; //PlaylistId
    public static final String BROADCAST_SAVED
            = BROADCAST_PREFIX + "PLAYLIST_SAVED"; //Filename
    public static final String BROADCAST_ERROR
            = BROADCAST_PREFIX + "ERROR"; //Status, optionally PlaylistId or Filename, or both

    /**
     * Last loaded or expanded playlist, shared by every instance of the service for as long as the
     * process lives; expand and save requests both work on it.
     */
    private static Playlist loadedPlaylist;

    public Audio488949_PlaylistManager() {
        super("Audio488949_PlaylistManager");
    }

    /**
     * Lets other classes in the package supply the playlist that the next expand or save request
     * works on.
     */
    static void setLoadedPlaylist(Playlist _loadedPlaylist) {
        loadedPlaylist = _loadedPlaylist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the store is left alone, so destroying the service does not
        // mark the save cancelled; a load or save under any other status is flagged CANCELLED.
        if ((status != PlaylistStatus.SAVING) && (loader != null)) {
            if (loader.isLoading() || loader.isSaving()) {
                loader.state = Playlist.PlaylistStore.FileState.CANCELLED;
            }
        }

        if ((expander != null) && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistStore.FileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(IN_EXTRA_FILENAME);
                // The default of 86,400,000 ms is 24 hours, used when the intent carries no max
                // age.
                final long maxAgeMillisecs = intent
                        .getLongExtra(IN_EXTRA_MAX_AGE_MILLISECS,
                                86400000L);
                // A null or empty filename skips the load and reports ERROR_LOADING with no
                // filename extra.
                if ((filename != null) && (!"".equals(filename))) {
                    final Playlist loadedPlaylist
                            = loadPlaylist(filename, maxAgeMillisecs);

                    // A cancelled service, loader or expander reports an error
                    // instead of a result:
                    if (cancelled || ((loader != null) && loader.isCancelled())
                            || ((expander != null) && expander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is set before broadcasting, so a receiver that
                            // calls getLoadedPlaylist sees this playlist.
                            Audio488949_PlaylistManager.loadedPlaylist = loadedPlaylist;
                            loadedIntent.putExtra(IN_EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(
                                    OUT_EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcaster.sendBroadcast(loadedIntent);
                        }

                    } else {
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // This is whatever loadPlaylist left. It is STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        notLoadedIntent.putExtra(OUT_EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(IN_EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(notLoadedIntent);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Works on the playlist from the last load or from setLoadedPlaylist; with none,
                // ERROR_EXPANDING is broadcast without an id.
                final Playlist unexpanded = loadedPlaylist;
                final String unexpandedId;
                if (unexpanded != null) {
                    unexpandedId = unexpanded.id;

                    // A missing extra gives 0, which is not a valid resource id, so callers must
                    // pass all four array ids.
                    final int filesResId
                            = intent.getIntExtra(IN_EXTRA_FILES_RES_ID, 0);
                    final int titlesResId
                            = intent.getIntExtra(IN_EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId
                            = intent.getIntExtra(IN_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId
                            = intent.getIntExtra(IN_EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(IN_EXTRA_FILENAME);
                    // A null filename still passes this test; savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    final boolean shouldSave
                            = (!"".equals(filename))
                            && intent.getBooleanExtra(IN_EXTRA_SAVE_AFTER_EXPANDING, false);

                    final Playlist expanded;
                    // A cancel that arrived before expansion began stops here without building
                    // anything.
                    if (cancelled) {
                        expanded = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpanded.id);
                        return;

                    } else if (unexpanded != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(unexpanded.id, unexpanded.folder);
                            if (expander != null) {
                                final String[] trackFiles
                                        = res.getStringArray(filesResId);
                                final String[] trackTitles
                                        = res.getStringArray(titlesResId);
                                final String[] trackDescriptions
                                        = res.getStringArray(descriptionsResId);
                                final String[] trackTypes
                                        = res.getStringArray(trackTypesResId);

                                // The constructor takes only id and folder, so the other metadata
                                // is copied across by hand.
                                expander.description = unexpanded.description;
                                expander.creator = unexpanded.creator;
                                expander.link = unexpanded.link;
                                expander.artwork = unexpanded.artwork;

                                expanded = expander.addTracks(trackFiles, trackTitles,
                                        trackDescriptions, trackTypes).build();
                            } else {
                                expanded = null;
                            }
                        } else {
                            expanded = null;
                        }
                    } else {
                        expanded = null;
                    }

                    // Cancellation is checked first, so a playlist the expander built before
                    // noticing the cancel is dropped and an error is reported instead.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedId);

                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told with the expanded playlist, before the static
                        // field is replaced below.
                        AudioService.onPlaylistExpanded(expanded);

                        if (expanded != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction(
                                    BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(
                                    Intent.CATEGORY_DEFAULT);
                            // Replaced before broadcasting, so receivers read the expanded
                            // playlist through getLoadedPlaylist.
                            loadedPlaylist = expanded;
                            expandedIntent.putExtra(
                                    OUT_EXTRA_PLAYLIST_ID, expanded.id);
                            broadcaster.sendBroadcast(expandedIntent);
                        }

                        // The save runs after the EXPANDED broadcast, so listeners hear of the
                        // expansion even if the save then fails.
                        if (shouldSave) {
                            savePlaylist(expanded, filename);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, unexpandedId);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static field holds; a null playlist or a missing filename
                // ends in ERROR_SAVING.
                savePlaylist(
                        loadedPlaylist,
                        intent.getStringExtra(IN_EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Returns the stored playlist only when it loaded fully and is fresh; otherwise it returns
     * null and leaves the reason in status. A cancelled load leaves status at LOADING, and the
     * caller turns that into CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;

        loader = new Playlist.PlaylistStore();

        if (loader != null) {
            try {
                // The time is taken before reading, so the age measures the stored timestamp
                // against the moment the request started.
                final long now
                        = System.currentTimeMillis();

                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.isFailed()) {
                    // skipped when cancelled or when reading failed
                    final long ageMillisecs
                            = now - loader.timestamp;
                    if (maxAgeMillisecs <= 0) {
                        // A max age of zero or less never expires the stored playlist:
                        result = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist before the LOADED broadcast goes out.
                        AudioService.onPlaylistLoaded(result);
                    } else if ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Writes the playlist through a new store and broadcasts SAVED or ERROR; the new store
     * replaces loader, so a later cancel or onDestroy acts on this save.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistStore(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);

                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Each status change is persisted at once; broadcastError reads the field, so the status must
     * be set before any error broadcast.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs
                = getSharedPreferences("com.car.insurance.music.queen.Audio488949.PlaylistManager",
                Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor
                    = prefs.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                // commit finishes the write before returning, so readStatus from another component
                // sees the new status as soon as this call ends.
                editor.commit();
            }
        }
    }

    /**
     * Reads the status persisted by saveStatus, giving UNKNOWN if none was ever written; it works
     * through any context, so callers need no reference to the running service.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper
                .getSharedPreferences("com.car.insurance.music.queen.Audio488949.PlaylistManager",
                        Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper)
                == PlaylistStatus.EXPANDING);
    }

    /**
     * True while a load or an expansion is recorded as in progress, judged only from the persisted
     * status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus curStatus
                = readStatus(contextWrapper);
        return (curStatus == PlaylistStatus.LOADING)
                || (curStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * True while a save or an expansion is recorded as in progress, judged only from the persisted
     * status.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus curStatus
                = readStatus(contextWrapper);
        return (curStatus == PlaylistStatus.SAVING)
                || (curStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Builds a load request with max age 0, which loadPlaylist treats as never expired, so any
     * readable stored playlist is returned.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context,
                Audio488949_PlaylistManager.class);
        result.putExtra(IN_EXTRA_FILENAME, filename);
        result.putExtra(IN_EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    private void broadcastSaved(String filename) {
        final Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(IN_EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(savedIntent);
    }

    /**
     * Always carries the current status; filename and id are added only when non-null, so
     * receivers must check for their presence.
     */
    private void broadcastError(String filename, String id) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(OUT_EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(IN_EXTRA_FILENAME, filename);
        }
        if (id != null) {
            errorIntent.putExtra(OUT_EXTRA_PLAYLIST_ID, id);
        }
        broadcaster.sendBroadcast(errorIntent);
    }

    /**
     * Returns the shared base that the action and broadcast names both start with.
     */
    public static String getActionPrefix() {
        return PREFIX;
    }
}
