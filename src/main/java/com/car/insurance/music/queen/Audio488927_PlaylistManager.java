/*
 * Runs playlist jobs one at a time on an IntentService worker thread and reports each result
 * through local broadcasts. onHandleIntent dispatches on the action suffix: LOAD reads a
 * PlaylistStore and checks its age, EXPAND builds a larger playlist from four string-array
 * resources, and SAVE writes the static loaded playlist back through a PlaylistStore. Status
 * changes go through setStatus, which keeps the volatile field and a private SharedPreferences
 * entry in step, so other components can poll the status with readStatus. CANCEL is caught in
 * onStartCommand on the main thread, where it flags the current store and expander so the worker's
 * checks see it.
 */
package com.car.insurance.music.queen;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio488927_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives any one service instance in the process. LOAD and EXPAND replace it,
     * and EXPAND and SAVE read it, so EXPAND or SAVE needs an earlier successful LOAD or EXPAND.
     */
    private static Playlist loadedPlaylist;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by CANCEL and read by the worker. It is never cleared, so it stays
     * true for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Holds the store of the latest load or save so that CANCEL and onDestroy, on another thread,
     * can mark it CANCELLED.
     */
    private volatile Playlist.PlaylistStore playlistStore;
    private volatile Playlist.PlaylistExpander expander;

    public Audio488927_PlaylistManager() {
        super("Audio488927_PlaylistManager");
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A store that is loading or saving is marked CANCELLED, except while status is SAVING,
        // when it is left as it is. The expander is cancelled if it has started or is still
        // running.
        if (status != PlaylistStatus.SAVING &&
                playlistStore != null &&
                (playlistStore.isLoading() || playlistStore.isSaving())) {
            playlistStore.state = Playlist.PlaylistStore.FileState.CANCELLED;
        }
        if (expander != null &&
                (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /** Cancel requests are handled here, before they reach the worker queue. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is still handed to super below, so a CANCEL is also queued and later reaches
        // the empty CANCEL branch of onHandleIntent. stopSelf asks the service to stop, which
        // leads to onDestroy.
        if (intent != null) {
            final String action = intent.getAction();
            if ((Audio488927_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistStore.FileState.CANCELLED;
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
            if ((Audio488927_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.car.insurance.music.queen.PlaylistManager.extra.FILENAME");
                // defaults to one day
                final long maxAgeMillis = intent.getLongExtra("com.car.insurance.music.queen.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A present filename with no max-age extra uses the one-day default;
                // createLoadIntent instead passes 0, which turns off the age check in
                // loadPlaylist.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after the load and wins even if a playlist came
                    // back: the result is then dropped, loadedPlaylist stays as it was, and an
                    // ERROR broadcast with CANCELLED_LOADING goes out instead.
                    if (cancelled ||
                            (playlistStore != null && playlistStore.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction(Audio488927_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast goes out, so a
                            // receiver that calls getLoadedPlaylist sees the new one.
                            setLoadedPlaylist(playlist);
                            loadedIntent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.FILENAME", filename);
                            loadedIntent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(Audio488927_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status says why nothing was loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        notLoadedIntent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
            } else if ((Audio488927_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expands whatever playlist the last LOAD or EXPAND left behind; with none, the
                // job ends with ERROR_EXPANDING and an ERROR broadcast that has neither filename
                // nor id.
                final Playlist playlist = getLoadedPlaylist();
                String playlistId = null;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    playlistId = playlist.id;
                    // Each of the four ids must name a string array; 0 is never a valid resource
                    // id, and Resources.getStringArray throws NotFoundException for an id it
                    // cannot find.
                    final int filesResId = intent.getIntExtra("com.car.insurance.music.queen.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.car.insurance.music.queen.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.car.insurance.music.queen.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.car.insurance.music.queen.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.car.insurance.music.queen.PlaylistManager.extra.FILENAME");
                    // The save flag is read only when filename is not the empty string. A null
                    // filename still reads it, and savePlaylist then rejects the null name with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra("com.car.insurance.music.queen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;
                    final Playlist playlistExpanded;
                    // A CANCEL that arrived before this job started ends it here, before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        playlistExpanded = null;
                        return;
                    } else if (playlist == null) {
                        playlistExpanded = null;
                    } else {
                        final Resources resources = getResources();
                        if (resources == null) {
                            playlistExpanded = null;
                        } else {
                            // Kept in the field before tracks are added so that a CANCEL arriving
                            // during addTracks or build can reach it.
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
                            if (this.expander == null) {
                                playlistExpanded = null;
                            } else {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Carries the loaded playlist's description, creator, link and
                                // artwork over to the expander before the tracks are added.
                                this.expander.description = playlist.description;
                                this.expander.creator = playlist.creator;
                                this.expander.link = playlist.link;
                                this.expander.artwork = playlist.artwork;
                                playlistExpanded = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // As with loading, a cancelled expander wins over a built result, which is
                    // then neither shared nor saved.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlistExpanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // This gets the expanded playlist, which also replaces the shared playlist
                        // just below.
                        AudioService.onPlaylistExpanded(playlistExpanded);
                        if (playlistExpanded != null) {
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction(Audio488927_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setLoadedPlaylist(playlistExpanded);
                            loadedIntent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.PLAYLIST_ID", playlistExpanded.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                        // Saving runs after the EXPANDED broadcast and moves status on to SAVING
                        // and then SAVED or ERROR_SAVING, with its own PLAYLIST_SAVED or ERROR
                        // broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(playlistExpanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if ((Audio488927_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {
                // Saves the shared playlist; if none is loaded or the filename is null or empty,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = getLoadedPlaylist();
                final String filename = intent.getStringExtra("com.car.insurance.music.queen.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ((Audio488927_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
                //Handled in service's onStartCommand()
            }
        }
    }

    /**
     * Returns a playlist only when the load succeeds and is fresh enough; stale, missing, failed,
     * errored and cancelled loads all return null, and the status tells them apart. A cancelled
     * load leaves status at LOADING, and the caller then sets CANCELLED_LOADING. A new store is
     * made on each call and kept in the field for cancellation.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        this.playlistStore = new Playlist.PlaylistStore();
        Playlist playlist = null;
        if (playlistStore != null) {
            try {
                // The time is read before the load, so the time spent loading is not counted in
                // the age.
                final long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
                    final long lastUpdatedDiff = now - playlistStore.timestamp;
                    // A max age of 0 or less skips the check. Otherwise, with the one-day default
                    // and a timestamp two days old, the difference is 172800000 ms, more than
                    // 86400000, so the file is STALE. A timestamp in the future gives a negative
                    // difference and is also STALE.
                    if (maxAgeMillis > 0 && (lastUpdatedDiff < 0 || lastUpdatedDiff > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistStore.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistStore.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Only a save that completes returns early; every other path, including a null playlist or
     * filename and an IOException, falls through to ERROR_SAVING and an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistStore(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the in-memory status and its persisted copy together, so that broadcasts from this
     * instance and readStatus callers elsewhere see the same value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus("STATUS", status);
    }

    private void persistStatus(String propertyName, PlaylistStatus status) {
        SharedPreferences statusPrefs = getSharedPreferences("com.car.insurance.music.queen.Audio488927.PlaylistManager", MODE_PRIVATE);
        if (statusPrefs != null) {
            SharedPreferences.Editor statusEditor = statusPrefs.edit();
            if (statusEditor != null) {
                statusEditor.putString(propertyName, status.name());
                // commit writes synchronously on the worker thread, so the stored status is
                // current before the next step of the job.
                statusEditor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored; a stored value must be a PlaylistStatus
     * name, or valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences statusPrefs = context.getSharedPreferences("com.car.insurance.music.queen.Audio488927.PlaylistManager", MODE_PRIVATE);
        if (statusPrefs != null) {
            if (statusPrefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(statusPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            } 
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * These helpers read the persisted status, not the field, so they work from any context
     * without a service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Passes a max age of 0, which disables the age check, so a load started from this intent
     * accepts a stored playlist of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(Audio488927_PlaylistManager.getActionPrefix() + "action.LOAD", null, context, Audio488927_PlaylistManager.class);
        intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private void broadcastSaved(String filename) {
        final Intent savedIntent = new Intent();
        savedIntent.setAction(Audio488927_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * Carries the current status name, so callers must set the status before calling; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(Audio488927_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errorIntent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Action strings are this prefix plus a suffix, for example
     * "com.car.insurance.music.queen.Audio488927.PlaylistManager.action.LOAD". Extra keys use a
     * different prefix, without Audio488927.
     */
    public static String getActionPrefix() {
        return "com.car.insurance.music.queen.Audio488927" + ".PlaylistManager.";
    }
}
