/*
 * Runs playlist jobs one at a time on the IntentService worker thread. LOAD reads a stored
 * playlist through Playlist.PlaylistStore and checks its age. EXPAND builds a new playlist from
 * the current one plus four string-array resources through Playlist.PlaylistExpander. SAVE writes
 * the current playlist back to a file. Each job reports through a local broadcast, through
 * AudioService, and through a PlaylistStatus kept in private SharedPreferences that the static
 * getStatus helpers read. The static currentPlaylist links the jobs, so a LOAD (or
 * setCurrentPlaylist) must come before EXPAND or SAVE.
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

public class Audio488935_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX =
            "com.car.insurance.music.queen.Audio488935.PlaylistManager.";

    private static final String EXTRA_PREFIX =
            "com.car.insurance.music.queen.PlaylistManager.extra.";

    /**
     * Every broadcast action sent here starts with this prefix, followed by one of the names
     * below.
     */
    public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    public static final String ACTION_LOAD =
        ACTION_PREFIX + "action.LOAD";

    public static final String ACTION_EXPAND =
        ACTION_PREFIX + "action.EXPAND";

    public static final String ACTION_SAVE =
        ACTION_PREFIX + "action.SAVE";

    public static final String ACTION_CANCEL =
        ACTION_PREFIX + "action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED =
        BROADCAST_PREFIX + "PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED =
        BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_SAVED =
        BROADCAST_PREFIX + "PLAYLIST_SAVED";

    public static final String BROADCAST_ERROR =
        BROADCAST_PREFIX + "ERROR";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
        BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    public static final String EXTRA_PLAYLIST_ID =
        EXTRA_PREFIX + "PLAYLIST_ID";

    public static final String EXTRA_FILENAME =
        EXTRA_PREFIX + "FILENAME";

    public static final String EXTRA_STATUS =
        EXTRA_PREFIX + "STATUS";

    public static final String EXTRA_MAX_AGE_MILLISECS =
        EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    public static final String EXTRA_SAVE_AFTER_EXPANDING =
        EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * EXPAND reads these four extras as string-array resources and passes them together to
     * addTracks. All four must be given, because a missing one defaults to 0, which is not a valid
     * resource ID, and getStringArray then throws Resources.NotFoundException.
     */
    public static final String EXTRA_FILES_RES_ID =
        EXTRA_PREFIX + "FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID =
        EXTRA_PREFIX + "TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID =
        EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID =
        EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * This is written on the worker thread while EXPAND runs and read on the main thread by
     * onStartCommand and onDestroy, hence volatile. It stays null until the first EXPAND.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Each load and each save replaces this with a new store, so cancel and onDestroy act on the
     * store of the latest load or save.
     */
    private volatile Playlist.PlaylistStore loader;

    /**
     * Being static, this outlives a single service instance. LOAD and EXPAND replace it, while
     * EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist currentPlaylist)
    {
        Audio488935_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * This is the in-memory copy of the last status. setStatus also persists it, and both
     * broadcast helpers copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * ACTION_CANCEL sets this on the main thread, and the LOAD and EXPAND branches poll it on the
     * worker thread.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Audio488935_PlaylistManager()
    {
        super("Audio488935_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every job reports through this manager, and onCreate runs before any intent reaches
        // onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A running load is marked cancelled. The store is left untouched while status is SAVING,
        // so an in-progress save is not marked cancelled here.
        if (status != PlaylistStatus.SAVING && loader != null &&
            (loader.isLoading() || loader.isSaving()))
        {
            loader.state = Playlist.PlaylistStore.FileState.CANCELLED;
        }

        if (expander != null && (expander.isStarted() || expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            // This runs on the main thread before the intent is queued. A cancel therefore reaches
            // the loader and expander while an earlier job is still inside onHandleIntent, instead
            // of waiting behind it.
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;

                if (loader != null)
                {
                    loader.state = Playlist.PlaylistStore.FileState.CANCELLED;
                }

                if (expander != null)
                {
                    expander.cancel();
                }

                // Stopping leads to onDestroy, which applies its own cancellation checks to
                // whatever loader and expander remain.
                stopSelf();
            }
        }

        // The cancel intent is still queued, but onHandleIntent matches none of its actions, so
        // nothing happens for it there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                final String filename =
                    intent.getStringExtra(EXTRA_FILENAME);

                // The default is 86400000 ms (24 hours). Zero or a negative value turns the
                // staleness check off, which is what createLoadIntent sends.
                final long maxAge =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAge);

                // This is checked only after the load returns, so a cancel that arrives mid-load
                // discards whatever was read. The expander flag counts too, because one cancel
                // stops both.
                if (cancelled ||
                    (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null)
                {
                    if (playlist != null)
                    {
                        final Intent broadCast = new Intent();
                        broadCast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadCast.addCategory(Intent.CATEGORY_DEFAULT);

                        // currentPlaylist is set before the broadcast goes out, so a receiver that
                        // reacts by starting EXPAND or SAVE finds the new playlist.
                        currentPlaylist = playlist;

                        broadCast.putExtra(EXTRA_FILENAME, filename);
                        broadCast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(broadCast);
                    }
                }
                else
                {
                    final Intent broadCast = new Intent();
                    broadCast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadCast.addCategory(Intent.CATEGORY_DEFAULT);

                    // The status set by loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING,
                    // tells receivers why nothing was loaded.
                    broadCast.putExtra(EXTRA_STATUS, status.name());
                    broadCast.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(broadCast);
                }

                return;
            }

            if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;

                // Expanding needs a playlist already in currentPlaylist, from an earlier
                // successful LOAD or from setCurrentPlaylist.
                if (playlist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String playlistId = playlist.id;

                final int filesResId =
                    intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

                final int titlesResId =
                    intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

                final int descriptionsResId =
                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

                final int typesResId =
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String filename =
                    intent.getStringExtra(EXTRA_FILENAME);

                // An empty filename turns saving off. A null filename passes this test, so with
                // the boolean extra true, savePlaylist then reports ERROR_SAVING.
                final boolean mustSave =
                    !"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                final Playlist expanded;

                final Resources resources;

                // This catches a cancel that arrived before the expander was created.
                if (cancelled)
                {
                    expanded = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else if (playlist != null &&
                    (resources = getResources()) != null &&
                    (expander = new Playlist.PlaylistExpander(playlist.id,
                        playlist.folder)) != null)
                {
                    // The condition above assigns expander to the field before any track work
                    // starts, so a cancel from the main thread can reach it during addTracks and
                    // build.
                    final String[] files =
                        resources.getStringArray(filesResId);

                    final String[] titles =
                        resources.getStringArray(titlesResId);

                    final String[] descriptions =
                        resources.getStringArray(descriptionsResId);

                    final String[] types =
                        resources.getStringArray(typesResId);

                    // Header fields carry over from the current playlist, and only the tracks come
                    // from the resource arrays.
                    expander.creator = playlist.creator;
                    expander.description = playlist.description;
                    expander.link = playlist.link;
                    expander.artwork = playlist.artwork;

                    expanded = expander.addTracks(files, titles, descriptions,
                        types).build();
                }
                else
                {
                    expanded = null;
                }

                // This catches a cancel that arrived while tracks were being added or built, and
                // drops the result.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if  (expanded != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist, which also becomes
                    // currentPlaylist.
                    AudioService.onPlaylistExpanded(expanded);

                    if (expanded != null)
                    {
                        final Intent broadCast = new Intent();
                        broadCast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadCast.addCategory(Intent.CATEGORY_DEFAULT);

                        // As with LOAD, currentPlaylist is replaced before the broadcast, so a
                        // receiver sees the expanded playlist.
                        currentPlaylist = expanded;

                        broadCast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

                        broadcastManager.sendBroadcast(broadCast);
                    }

                    // Saving runs after the EXPANDED broadcast and sends its own SAVED or error
                    // broadcast. Status moves from EXPANDED to SAVING, then to SAVED or
                    // ERROR_SAVING.
                    if (mustSave)
                    {
                        savePlaylist(expanded, filename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

                return;
            }

            if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                // This saves whatever currentPlaylist holds. When it is null, savePlaylist reports
                // ERROR_SAVING.
                final Playlist playlist = currentPlaylist;

                final String filename =
                    intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);

                return;
            }
        }
    }

    /**
     * The load goes through a new store kept in loader so that a cancel can mark it. On a stale
     * result or a missing file the method returns null, leaving a matching status. On success it
     * sets FRESH and passes the playlist to AudioService before returning it.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        final Playlist playlist;
        long now;

        loader = new Playlist.PlaylistStore();

        if (loader != null)
        {
            try
            {
                // The time is taken before loading, so the time spent reading does not count
                // toward the playlist's age.
                now = System.currentTimeMillis();
                loader.load(this, filename);

                // A failed load sets ERROR_LOADING. A cancelled load returns null without
                // setting a status, and the caller reports the cancellation.
                if (loader.isCancelled() || loader.isFailed())
                {
                    if (!loader.isCancelled())
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }

                // Example: with maxAge 86400000 and a timestamp 90000000 ms before now, age is
                // 90000000, which exceeds maxAge, giving STALE. A timestamp later than now gives a
                // negative age, which is also treated as stale.
                final long age = now - loader.timestamp;

                // A non-positive maxAge disables the staleness check
                if (maxAge > 0 && (age < 0 || age > maxAge))
                {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = loader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
            catch (FileNotFoundException e)
            {
                // This catch must come before the IOException one, since FileNotFoundException is
                // a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return null;
    }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING with an error
     * broadcast. An IOException during the save ends the same way, after its stack trace is
     * printed.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // The save store replaces loader, so ACTION_CANCEL can mark it cancelled. onDestroy
            // leaves it alone because status is now SAVING.
            loader = new Playlist.PlaylistStore(playlist);

            if (loader == null)
            {
                return;
            }

            try
            {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        // The status is persisted so that components outside this service can read it through
        // getStatus.
        writeStatusPreference("STATUS", status);
    }

    private void writeStatusPreference(String key, PlaylistStatus status)
    {
        // The file name is ACTION_PREFIX without its trailing dot,
        // "com.car.insurance.music.queen.Audio488935.PlaylistManager", and getStatus must use the
        // same name.
        final SharedPreferences prefs =
            getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1),
                MODE_PRIVATE);

        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is readable as soon as setStatus
                // returns.
                editor.commit();
            }
        }
    }

    /**
     * This returns UNKNOWN when no status has been stored. Values are written only as
     * status.name(), so valueOf maps them back to the constant.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs =
            wrapper.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1),
                MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS"))
        {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper wrapper)
    {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * These helpers read the persisted status, which reflects the last setStatus call and not
     * whether a job is running right now.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper)
    {
        final PlaylistStatus status = getStatus(wrapper);

        return status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper)
    {
        final PlaylistStatus status = getStatus(wrapper);

        return status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String path)
    {
        final Intent intent =
            new Intent(Audio488935_PlaylistManager.ACTION_LOAD, null,
                context, Audio488935_PlaylistManager.class);

        intent.putExtra(Audio488935_PlaylistManager.EXTRA_FILENAME, path);
        // A max age of 0 turns the staleness check off, so this load accepts a playlist of any
        // age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    private void broadcastSaved(String filename)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The current status name is always attached. The filename and playlist ID are added only when
     * non-null, so receivers must handle either extra being absent.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
        {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null)
        {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcast);
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }
}
