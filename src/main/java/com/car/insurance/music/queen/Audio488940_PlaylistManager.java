/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. LOAD reads a stored playlist, checks its age
 * and makes it the static current playlist. EXPAND builds a new playlist from that current one
 * plus four string-array resources, and can save it afterwards. SAVE writes the current playlist
 * to a file. Every step goes through setStatus, which keeps the status in a field and in shared
 * preferences, so static helpers can read it from any context and error broadcasts carry it.
 * CANCEL is caught in onStartCommand on the main thread, which flags the active store or expander
 * while the worker is busy.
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
public class Audio488940_PlaylistManager extends IntentService {

    /**
     * The currently active playlist.
     */
    private static Playlist currentPlaylist;

    /**
     * In-memory copy of the last status passed to setStatus. It is volatile because the worker
     * thread writes it while onDestroy reads it on the main thread, and the error and not-loaded
     * broadcasts copy its name.
     */
    private volatile PlaylistStatus status;

    /**
     * Set on the main thread by a CANCEL intent and read by the worker between the steps of LOAD
     * and EXPAND.
     */
    private volatile boolean cancelled;

    /**
     * Store of the most recent load or save. Each loadPlaylist and savePlaylist call replaces it,
     * so a cancel only reaches the operation started last.
     */
    private volatile Playlist.PlaylistStore fileHandler;

    /**
     * Expander of the most recent EXPAND request, kept so that CANCEL and onDestroy can stop it
     * from the main thread.
     */
    private volatile Playlist.PlaylistExpander fileExpander;

    /**
     * Broadcast manager for handling the results
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The name passed to IntentService names its worker thread.
     */
    public Audio488940_PlaylistManager() {
        super("Audio488940_PlaylistManager");
        // starts as unknown
        status = PlaylistStatus.UNKNOWN;
    }


    /**
     * Sets the active playlist.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        // Static, so the playlist outlives any one service instance; EXPAND and SAVE read it, and
        // a successful LOAD or EXPAND replaces it.
        currentPlaylist = playlist;
    }

    /**
     * Gets the active playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any broadcast, since every send path uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // a running save is left to finish
        if (status != PlaylistStatus.SAVING && fileHandler != null
                && (fileHandler.isLoading() || fileHandler.isSaving())) {
            fileHandler.state = Playlist.PlaylistStore.FileState.CANCELLED;
        }

        if (fileExpander != null) {
            // An expander that has started or is running is cancelled so that expansion does not
            // carry on after the service is destroyed.
            if (fileExpander.isRunning() || fileExpander.isStarted()) {
                fileExpander.cancel();
            }

        }
        super.onDestroy();
    }


    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is handled here on the main thread because IntentService queues intents, and
            // onHandleIntent would only reach it after the current request finished. Setting the
            // flag and the store state lets the running worker see the cancel.
            if ("com.car.insurance.music.queen.Audio488940.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (fileHandler != null) {
                    fileHandler.state = Playlist.PlaylistStore.FileState.CANCELLED;
                }
                if (fileExpander != null) {
                    fileExpander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Handles the load, expand and save actions.
     *
     * @param intent the intent to handle
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.car.insurance.music.queen.Audio488940.PlaylistManager.action.LOAD".equals(action)) {

                // Queue a load request
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.car.insurance.music.queen.PlaylistManager.extra.FILENAME");
                // Without the extra the limit is 86400000 ms, and a value of 0 or less turns the
                // age check off in loadPlaylist.
                final long maxAgeMillis = intent.getLongExtra(
                                "com.car.insurance.music.queen.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                86400000L);
                if (filename!=null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Checked after the load returns, because a CANCEL can arrive on the main
                    // thread while the worker is still inside loadPlaylist.
                    boolean bad = cancelled || (fileHandler!=null && fileHandler.isCancelled())
                        || (fileExpander!=null && fileExpander.isCancelled());
                    if (bad) {
                        // The status is set before the broadcast because sendErrorBroadcast copies
                        // the status field into the intent.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);

                    } else if (playlist == null) {
                        // The status is whatever loadPlaylist left: NOT_FOUND, STALE,
                        // ERROR_LOADING, or still LOADING if the store was cancelled without
                        // throwing.
                        final Intent localIntent = new Intent();
                        localIntent.setAction("com.car.insurance.music.queen.Audio488940.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        localIntent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.STATUS", status.name());
                        localIntent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(localIntent);

                    } else {
                        if (playlist != null) {
                            final Intent localIntent = new Intent();
                            localIntent.setAction("com.car.insurance.music.queen.Audio488940.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before sending, so a receiver that calls getCurrentPlaylist
                            // sees the new playlist.
                            currentPlaylist = playlist;

                            localIntent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.FILENAME", filename);
                            localIntent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(localIntent);
                        }
                    }
                } else {
                    // A null or empty filename ends here; when it was null, the error broadcast
                    // carries no filename extra.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }
            } else if ("com.car.insurance.music.queen.Audio488940.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local. EXPAND needs an earlier LOAD or setCurrentPlaylist, or
                // it falls through to the final ERROR_EXPANDING branch.
                final Playlist myPlaylist = currentPlaylist;
                if (myPlaylist != null) {
                    Playlist playlist = null;

                    final String playlistId = myPlaylist.id;

                    // All four ids default to 0, and each must name a string-array resource, since
                    // getStringArray throws Resources.NotFoundException for an id it cannot find.
                    final int arraysId =
                        intent.getIntExtra("com.car.insurance.music.queen.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesId =
                        intent.getIntExtra("com.car.insurance.music.queen.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptsId =
                        intent.getIntExtra("com.car.insurance.music.queen.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesId =
                        intent.getIntExtra("com.car.insurance.music.queen.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.car.insurance.music.queen.PlaylistManager.extra.FILENAME");

                    // Saving needs SAVE_AFTER_EXPANDING set to true and a filename other than "".
                    // A null filename passes this test and is then turned away by savePlaylist
                    // with ERROR_SAVING.
                    final boolean persist =  !"".equals(filename) && intent.getBooleanExtra(
                                    "com.car.insurance.music.queen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // This only catches a cancel that arrived before expansion; one that arrives
                    // during addTracks or build is seen below through fileExpander.isCancelled().
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, myPlaylist.id);
                        return;

                    } else if (myPlaylist != null) {
                        final Resources res = this.getResources();
                        if (res != null) {
                            fileExpander = new Playlist.PlaylistExpander(myPlaylist.id, myPlaylist.folder);
                            if (fileExpander != null) {
                                final String[] files = res.getStringArray(arraysId);
                                final String[] titles = res.getStringArray(titlesId);
                                final String[] desc = res.getStringArray(descriptsId);
                                final String[] trackTypes = res.getStringArray(trackTypesId);
                                final Playlist.PlaylistExpander expander = fileExpander;
                                // The expander takes the current playlist's details before the
                                // resource arrays are applied.
                                expander.artwork = myPlaylist.artwork;
                                expander.creator = myPlaylist.creator;
                                expander.description = myPlaylist.description;
                                expander.link = myPlaylist.link;
                                playlist = expander
                                        .addTracks(files, titles, desc, trackTypes)
                                        .build();
                            }
                        }
                    }

                    if (fileExpander!=null && fileExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);

                    } else {
                        if (playlist!=null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is given the expanded playlist, which becomes
                            // currentPlaylist below.
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                final Intent localIntent = new Intent();
                                localIntent.setAction("com.car.insurance.music.queen.Audio488940.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;

                                localIntent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(localIntent);
                            }

                            // The save runs after the EXPANDED broadcast, so the status moves on
                            // to SAVING and then to SAVED or ERROR_SAVING. A failed save does not
                            // undo the expansion.
                            if (persist) {
                                // handles its own exceptions
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            sendErrorBroadcast(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }

            } else if ("com.car.insurance.music.queen.Audio488940.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE always writes the static current playlist; a null playlist or an empty
                // filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.car.insurance.music.queen.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.car.insurance.music.queen.Audio488940.PlaylistManager.action.CANCEL".equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    private Playlist loadPlaylist(final String fname, final long maxAge) {

        // Each load gets a fresh store that replaces any earlier one, so cancel and onDestroy act
        // on this load.
        fileHandler = new Playlist.PlaylistStore();
        if (fileHandler==null) {
            return null;
        }

        Playlist p = null;
        try {

            // The time is taken before the load, so the age leaves out how long the read takes.
            // For example, loadTime 100,000,000 and timestamp 20,000,000 give an age of
            // 80,000,000, within the 86,400,000 default, so the playlist is FRESH; an age of
            // 90,000,000 would give STALE.
            final long loadTime = System.currentTimeMillis();
            fileHandler.load(this, fname);
            if (!fileHandler.isCancelled() && !fileHandler.isFailed()) {
                final long age = loadTime - fileHandler.timestamp;
                // A maxAge of 0 or less skips the age check. A timestamp later than loadTime makes
                // the age negative, which counts as STALE whenever a limit applies.
                if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                    p = fileHandler.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // Only a fresh playlist reaches AudioService and is returned; a stale one
                    // returns null after STALE is set.
                    AudioService.onPlaylistLoaded(p);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } else if (fileHandler.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        } catch (final FileNotFoundException e1) {
            // FileNotFoundException must be caught before IOException, its superclass, for the
            // result to be NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (final IOException e1) {
            e1.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return p;
    }

    private void savePlaylist(final Playlist p, final String fname) {
        if (p != null && fname!=null && !"".equals(fname)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces fileHandler so that a CANCEL during the save reaches this store, while
            // onDestroy leaves it alone as long as the status is SAVING.
            fileHandler = new Playlist.PlaylistStore(p);
            if (fileHandler==null) {
                return;
            }
            try {
                fileHandler.save(this, fname);

                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(fname);

                // Returning here skips the error lines below, which serve both invalid input and
                // an IOException.
                return;
            } catch (final IOException e1) {
                e1.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(fname, null);
    }


    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        // Every status change is written to preferences, so getStatus and the static checks see it
        // from other components, even after this instance is gone.
        persistStatus("STATUS", status);
    }


    /**
     * Saves the status into persistent storage.
     *
     * @param key a name to use as an index
     * @param value some data, expected to be a PlaylistStatus
     */
    private void persistStatus(final String key, final PlaylistStatus value) {
        final SharedPreferences sp =
                getSharedPreferences("com.car.insurance.music.queen.Audio488940.PlaylistManager", MODE_PRIVATE);
        if (sp != null) {
            final SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString(key, value.name());
                // commit writes synchronously on the worker thread, so the stored status is in
                // place before the broadcast that follows is sent.
                ed.commit();
            }
        }
    }


    static PlaylistStatus getStatus(final ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sp = cw.getSharedPreferences(
                "com.car.insurance.music.queen.Audio488940.PlaylistManager", MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains("STATUS")) {
                // valueOf needs the stored text to be the name of a PlaylistStatus constant, and
                // setStatus only writes name() values. A missing key leaves UNKNOWN.
                status = PlaylistStatus.valueOf(sp.getString(
                        "STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Checks to see if it is in the process of expanding.
     *
     * @param cw context, typically an activity
     * @return true if it is still expanding
     */
    static boolean isExpanding(final ContextWrapper cw) {
        final PlaylistStatus status = getStatus(cw);
        return status==PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper cw) {
        // These checks read the persisted status, so they report the last status any instance
        // wrote rather than testing for work in progress.
        final PlaylistStatus status = getStatus(cw);
        return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper cw) {
        final PlaylistStatus status = getStatus(cw);
        return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(final Context cw, final String fname) {
        final Intent intent = new Intent("com.car.insurance.music.queen.Audio488940.PlaylistManager.action.LOAD",
                null, cw, Audio488940_PlaylistManager.class);
        intent.putExtra(
                "com.car.insurance.music.queen.PlaylistManager.extra.FILENAME", fname);
        // A max age of 0 turns off the staleness check, so a load started from this intent is
        // FRESH whenever the file reads without failing or being cancelled.
        intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private void sendSavedBroadcast(final String filename) {
        final Intent localIntent = new Intent();
        localIntent.setAction("com.car.insurance.music.queen.Audio488940.PlaylistManager.broadcast.PLAYLIST_SAVED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(localIntent);
    }

    private void sendErrorBroadcast(final String filename, final String playlistId) {
        final Intent localIntent = new Intent();
        localIntent.setAction("com.car.insurance.music.queen.Audio488940.PlaylistManager.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.STATUS", status.name());
        // The filename and playlist id are added only when known, so receivers must treat either
        // extra as optional.
        if (filename != null) {
            localIntent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            localIntent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(localIntent);
    }


    public static String getActionPrefix() {
        // Every action and broadcast name used here starts with this text; the extra keys use a
        // different prefix.
        return "com.car.insurance.music.queen.Audio488940.PlaylistManager.";
    }

}
