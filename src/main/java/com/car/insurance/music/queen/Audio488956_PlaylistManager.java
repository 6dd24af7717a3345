/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while a cancel request is acted on at once from onStartCommand. A load reads a stored playlist
 * and accepts it only if it is recent enough; an expand builds a new playlist from the current one
 * plus string-array resources; a save writes the current or just-expanded playlist to a file.
 * Every step records a PlaylistStatus both in a field and in SharedPreferences, so other
 * components can query progress through the static is... helpers without a running instance.
 * Outcomes go out as local broadcasts, and successful loads and expansions replace the static
 * current playlist before their broadcast is sent.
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

// This is an "Intent Service," a background class that has its own thread and
// handles the Intents it receives one at a time in `onHandleIntent`.

/*
The current playlist is kept in a static field, so it persists over the start and run
of multiple PlaylistManager instances within the same process.
 */

public class Audio488956_PlaylistManager extends IntentService
{
    /**
     * Starts as UNKNOWN, the same value readStatus returns when nothing has been stored. It is
     * volatile because onDestroy reads it on the main thread while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the worker thread during EXPAND, but read and cancelled from the main thread in
     * onStartCommand and onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistExpander builder;
    /**
     * Replaced by each load or save, so a CANCEL or onDestroy acts on whichever store the worker
     * thread is using now.
     */
    private volatile Playlist.PlaylistStore playlistFile;
    /**
     * Written by CANCEL on the main thread and read by the worker thread before and after each
     * step.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Shared by all instances in the process and by the static accessors; LOAD and EXPAND replace
     * it only on success.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    public Audio488956_PlaylistManager()
    {
        super("Audio488956_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Stop any file access (unless saving) and any expansion still in progress.
        if (status != PlaylistStatus.SAVING
                && playlistFile != null
                && (playlistFile.isLoading() || playlistFile.isSaving()))
        {
            // The check uses the service status, not the store's own state, so a store created by
            // savePlaylist is left to finish while status is SAVING.
            playlistFile.state = Playlist.PlaylistStore.FileState.CANCELLED;
        }
        if (builder != null && (builder.isStarted() || builder.isRunning()))
        {
            builder.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // CANCEL is handled here, on the main thread, so it is not queued behind the running work.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            // The flag is set before the store and expander are told to stop, so a worker that
            // finishes just after this still takes a cancelled branch in onHandleIntent.
            cancelled = true;
            if (playlistFile != null)
            {
                playlistFile.state = Playlist.PlaylistStore.FileState.CANCELLED;
            }
            if (builder != null)
            {
                builder.cancel();
            }
            // Ending the service runs onDestroy, which repeats the cancellation on whatever store
            // or expander is still active.
            stopSelf();
        }
        // The CANCEL intent is still passed to the superclass; if it reaches onHandleIntent it
        // matches no action there and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null) return;

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action))
        {
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(Audio488956_PlaylistManager.EXTRA_FILENAME);

            // Default maximum age is one day.
            long maxAgeInMillis = intent.getLongExtra(Audio488956_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);

            // A null filename is left out of the error broadcast's extras; an empty one is
            // included.
            if (filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeInMillis);

            // Check whether LOAD was cancelled.
            if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (builder != null && builder.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
            else if (playlist == null)
            {
                // Playlist not loaded.
                Intent failIntent = new Intent();
                failIntent.setAction(Audio488956_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                failIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status explains the failure: NOT_FOUND, STALE or ERROR_LOADING.
                failIntent.putExtra(Audio488956_PlaylistManager.EXTRA_STATUS, status.name());
                failIntent.putExtra(Audio488956_PlaylistManager.EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(failIntent);
            }
            else
            {
                // Playlist loaded successfully

if (playlist != null)
{
    Intent successIntent = new Intent();
    successIntent.setAction(Audio488956_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
    successIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // The shared playlist is replaced before the broadcast, so a receiver that calls
    // getCurrentPlaylist sees the new one.
    currentPlaylist = playlist;
    successIntent.putExtra(Audio488956_PlaylistManager.EXTRA_FILENAME, filename);
    successIntent.putExtra(Audio488956_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
    broadcastManager.sendBroadcast(successIntent);
}
            }
        }
        else if (ACTION_EXPAND.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);

            // Snapshotting the static field keeps the source fixed even if setCurrentPlaylist is
            // called while expansion runs.
            Playlist sourcePlaylist = currentPlaylist;
            Playlist newPlaylist = null;
            if (sourcePlaylist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String sourcePlaylistId = sourcePlaylist.id;

            // Each of the four IDs is 0 when its extra is absent; the arrays read from them are
            // passed to addTracks in the same order.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing filename extra is null, which passes the empty-string test; savePlaylist
            // then refuses it and reports ERROR_SAVING.
            boolean saveAfterExpanding = (!"".equals(saveFilename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            // Check for cancellation before expanding.
            if (cancelled)
            {
                newPlaylist = null;
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylist.id);
                return;
            }
            else if (sourcePlaylist != null)
            {
                Resources resources = getResources();
                if (resources != null)
                {
                    // The new playlist keeps the source's id and folder, and the four assignments
                    // below copy its remaining metadata before tracks are added.
                    builder = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.folder);
                    if (builder != null)
                    {
                        String[] filenames = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        builder.description = sourcePlaylist.description;
                        builder.artwork = sourcePlaylist.artwork;
                        builder.creator = sourcePlaylist.creator;
                        builder.link = sourcePlaylist.link;
                        newPlaylist = builder.addTracks(filenames, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // Tested first so the result of an expander cancelled mid-build is discarded instead
            // of announced.
            if (builder != null && builder.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylist.id);
            }
            else if (newPlaylist != null)
            {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told before currentPlaylist is replaced and before the broadcast
                // goes out.
                AudioService.onPlaylistExpanded(newPlaylist);

if (newPlaylist != null)
{
    Intent successIntent = new Intent();
    successIntent.setAction(Audio488956_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
    successIntent.addCategory(Intent.CATEGORY_DEFAULT);
    currentPlaylist = newPlaylist;
    successIntent.putExtra(Audio488956_PlaylistManager.EXTRA_PLAYLIST_ID, newPlaylist.id);
    broadcastManager.sendBroadcast(successIntent);
}

                if (saveAfterExpanding)
                {
                    // Saving moves the status on from EXPANDED to SAVING and then to SAVED or
                    // ERROR_SAVING.
                    savePlaylist(newPlaylist, saveFilename);
                }
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, sourcePlaylistId);
            }
        }
        else if (ACTION_SAVE.equals(action))
        {
            setStatus(PlaylistStatus.SAVING);

            // Saves whatever playlist is current when this intent is handled; if there is none,
            // savePlaylist reports ERROR_SAVING.
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeInMillis)
    {
        Playlist playlist = null;
        // Assigning the field, not a local, lets CANCEL and onDestroy reach this store while load
        // blocks.
        playlistFile = new Playlist.PlaylistStore();
        if (playlistFile == null)
        {
            return null;
        }

        try
        {
            // The time is taken before loading, so the age is measured from when the request
            // began.
            long now = System.currentTimeMillis();

            playlistFile.load(this, filename);

            // If the store is cancelled without throwing, this returns null and the status stays
            // LOADING; a failed load sets ERROR_LOADING.
            if ( ! playlistFile.isCancelled() && ! playlistFile.isFailed())
            {
                // Example: now = 1,000,000, timestamp = 400,000 and maxAge = 500,000 give an age
                // of 600,000, which is STALE; a maxAge of 0 or less accepts any age, and a
                // timestamp later than now counts as STALE.
                long timeSinceLastUpdate = now - playlistFile.timestamp;
                if (maxAgeInMillis <= 0 || (timeSinceLastUpdate >= 0 && timeSinceLastUpdate <= maxAgeInMillis))
                {
                    playlist = playlistFile.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);

                }
                else
                {
                    setStatus(PlaylistStatus.STALE);
                }
            }
            else if (playlistFile.isFailed())
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        catch (FileNotFoundException e)
        {
            // A missing file is reported as NOT_FOUND, separately from other I/O failures.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist, or a null or empty filename, skips the write and falls through to the
        // ERROR_SAVING report below.
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);

            // The field is replaced so onDestroy sees a saving store and, with status SAVING,
            // leaves it running.
            playlistFile = new Playlist.PlaylistStore(playlist);
            if (playlistFile == null) return;

            try
            {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // Returning here keeps a successful save from also reaching the error report.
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

    // MARK: Playlist status methods

    private void setStatus(PlaylistStatus status)
    {
        // The field and the stored copy are set together, so in-process checks and readStatus
        // agree.
        this.status = status;
        saveStatus(PREF_STATUS_KEY, status);
    }

    private void saveStatus(String key, PlaylistStatus status)
    {
        // The same preference file name must be used in readStatus, or the stored status will not
        // be found.
        SharedPreferences sharedPreferences = getSharedPreferences("com.car.insurance.music.queen.Audio488956.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit writes synchronously; every setStatus call in this class comes from
                // onHandleIntent's worker thread, so the main thread is not blocked.
                editor.commit();
            }
        }
    }

    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.car.insurance.music.queen.Audio488956.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(PREF_STATUS_KEY))
        {
            // valueOf accepts only exact constant names, which saveStatus writes through name().
            status = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        // These helpers read the persisted status, not an instance field, so they work from any
        // context even when no instance of the service is running.
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    // MARK: Methods for starting the PlaylistManager service

    static Intent createLoadIntent(Context packageContext, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, packageContext, Audio488956_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 turns off the staleness check in loadPlaylist, so any stored playlist
        // that loads is accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    // MARK: Methods for reporting results

    private void broadcastSaved(String filename)
    {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is whatever setStatus last stored, which tells the receiver which step failed
        // or was cancelled.
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    // Intent action Strings

    public static String getActionPrefix()
    {
        // Every ACTION_ and BROADCAST_ constant below is built from this prefix when the class is
        // initialised.
        return "com.car.insurance.music.queen.Audio488956.PlaylistManager.";
    }
    public final static String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public final static String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public final static String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public final static String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    public final static String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public final static String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public final static String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public final static String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public final static String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    // Intent Extra keys (named Intent extras)

    public final static String EXTRA_MAX_AGE_MILLISECS = "com.car.insurance.music.queen.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * The extra keys use their own fixed prefix, separate from getActionPrefix.
     */
    public final static String EXTRA_PLAYLIST_ID = "com.car.insurance.music.queen.PlaylistManager.extra.PLAYLIST_ID";
    public final static String EXTRA_FILENAME = "com.car.insurance.music.queen.PlaylistManager.extra.FILENAME";
    public final static String EXTRA_FILES_RES_ID = "com.car.insurance.music.queen.PlaylistManager.extra.FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = "com.car.insurance.music.queen.PlaylistManager.extra.TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.car.insurance.music.queen.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = "com.car.insurance.music.queen.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.car.insurance.music.queen.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public final static String EXTRA_STATUS = "com.car.insurance.music.queen.PlaylistManager.extra.STATUS";

    // Keys used to store preferences

    public static final String PREF_STATUS_KEY = "STATUS";

}
