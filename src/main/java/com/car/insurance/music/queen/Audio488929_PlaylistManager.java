/*
 * Runs playlist work on a background worker. Intents asking to load a playlist file, to expand the
 * current playlist from string-array resources, or to save it are handled one at a time in
 * onHandleIntent. Each outcome is reported as a local broadcast carrying the filename, the
 * playlist id or the status. A cancel intent is intercepted in onStartCommand on the main thread,
 * where it flags the instance and cancels the active store or expander, so the worker sees it when
 * its step returns. The latest loaded or expanded playlist sits in a static field that load and
 * expand replace and save reads, so a save needs an earlier successful load or expand. Every
 * status change is written both to a field and to private SharedPreferences, which lets the static
 * query methods report progress from any context.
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

public class Audio488929_PlaylistManager extends IntentService
{
    /**
     * The static initialisers call getActionPrefix and getExtraPrefix while the class is being
     * initialised. Senders and receivers should use these constants rather than rebuild the
     * strings.
     */
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * LOADED carries the filename and playlist id, and EXPANDED carries only the id. SAVED carries
     * the filename, and NOT_LOADED the status name and filename. ERROR always carries the status
     * name, plus the filename or id when known.
     */
    public static final String PLAYLIST_LOADED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String ERROR_BROADCAST = getActionPrefix() + "broadcast.ERROR";

    /**
     * MAX_AGE is read as a long, and a value of zero or below turns off the staleness check in
     * loadPlaylist. The four RES_ID extras are int ids of string-array resources, read only by
     * EXPAND.
     */
    public static final String EXTRA_FILENAME = getExtraPrefix() + "extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = getExtraPrefix() + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = getExtraPrefix() + "extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = getExtraPrefix() + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = getExtraPrefix() + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = getExtraPrefix() + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = getExtraPrefix() + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = getExtraPrefix() + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = getExtraPrefix() + "extra.STATUS";

    // Key of the status in SharedPreferences
    public static final String STATUS = "STATUS";

    /**
     * Static, so it outlives one service instance. An IntentService stops itself once its queue is
     * empty, but the playlist stays reachable through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager = null;
    /**
     * These volatile fields are written on the worker thread in onHandleIntent and read or changed
     * on the main thread by onStartCommand and onDestroy. status always holds the last value
     * passed to setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistStore loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    private volatile boolean cancelled = false;

    public Audio488929_PlaylistManager()
    {
        super("Audio488929_PlaylistManager");
    }

    /**
     * Package access lets other classes here install or read the shared playlist without sending
     * an intent.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Broadcasts stay inside the app process. Every later send relies on this field, which is
        // set before any intent is delivered.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Interrupt the store if it's running, unless the status is SAVING
        if (status != PlaylistStatus.SAVING)
            if (loader != null && (loader.isLoading() || loader.isSaving()))
                loader.state = Playlist.PlaylistStore.FileState.CANCELLED;

        // The expander is cancelled whenever it has started or is running, whatever the status, so
        // this check does not spare a save.
        if (expander != null && (expander.isStarted() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The cancel action is handled here, on the main thread, rather than in the intent queue.
        if (intent != null)
        {
            final String action = intent.getAction();

            // IntentService runs queued intents one after another, so a cancel waiting in that
            // queue would only be seen after the current job ended. Once set, cancelled stays true
            // for this instance, so a LOAD or EXPAND still queued behind it also ends as
            // cancelled.
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;

                if (loader != null)
                    loader.state = Playlist.PlaylistStore.FileState.CANCELLED;
                if (expander != null)
                    expander.cancel();

                stopSelf();
            }
        }

        // The cancel intent is still passed on and queued, so it later reaches onHandleIntent,
        // whose cancel branch does nothing.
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
                // LOADING is stored before any check, so isLoadingOrExpanding reports true from
                // here until a final status replaces it.
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist = null;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default max age is 24*60*60*1000 = 86,400,000 ms, one day. createLoadIntent
                // overrides it with 0.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                // setStatus must come before broadcastError, because the broadcast reads the
                // status field for EXTRA_STATUS.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                else
                {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // The cancel may come from the flag set in onStartCommand or from the store or
                    // expander itself. In each case any playlist just read is dropped and the
                    // shared field is left unchanged.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                }

                if (playlist != null) {
                    // Broadcast that we've loaded the playlist.
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(Audio488929_PlaylistManager.PLAYLIST_LOADED_BROADCAST);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // Replacing the shared playlist here is what lets a later EXPAND or SAVE
                        // work on it.
                        currentPlaylist = playlist;

                        broadcast.putExtra(Audio488929_PlaylistManager.EXTRA_FILENAME, filename);
                        broadcast.putExtra(Audio488929_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // Broadcast callback to let the receiver know the playlist was not loaded
                    Intent broadcast = new Intent();
                    // EXTRA_STATUS says why: STALE, NOT_FOUND or ERROR_LOADING.
                    broadcast.setAction(Audio488929_PlaylistManager.PLAYLIST_NOT_LOADED_BROADCAST);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcast.putExtra(Audio488929_PlaylistManager.EXTRA_STATUS, status.name());
                    broadcast.putExtra(Audio488929_PlaylistManager.EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                boolean allOK = false;
                // This local hides the static field of the same name. Further down, the static is
                // reached only through the class name.
                Playlist currentPlaylist = getCurrentPlaylist();
                String id = currentPlaylist != null ? currentPlaylist.id : null;

                if (currentPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else
                {
                    // Each id defaults to 0 when the extra is missing. getStringArray throws
                    // Resources.NotFoundException for an id with no string-array resource, and
                    // nothing here catches it.
                    int files = intent.getIntExtra(Audio488929_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    int titles = intent.getIntExtra(Audio488929_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    int descriptions = intent.getIntExtra(Audio488929_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypes = intent.getIntExtra(Audio488929_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(Audio488929_PlaylistManager.EXTRA_FILENAME);
                    // Only an empty string blocks saving. A missing filename gives null, which
                    // leaves allOK true; with EXTRA_SAVE_AFTER_EXPANDING set, the save is then
                    // attempted and savePlaylist reports ERROR_SAVING.
                    allOK = !"".equals(filename);
                    boolean save = allOK && intent.getBooleanExtra(Audio488929_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Checked before the expander exists, so a cancel received earlier skips the
                    // build entirely.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else
                    {
                        if (currentPlaylist != null)
                        {
                            Resources res = getResources();
                            if (res != null)
                            {
                                // Assigning the field before building lets onStartCommand and
                                // onDestroy cancel this expansion while addTracks and build run.
                                expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.folder);
                                if (expander != null)
                                {
                                    String[] fileIds = res.getStringArray(files);
                                    String[] titleIds = res.getStringArray(titles);
                                    String[] descriptionIds = res.getStringArray(descriptions);
                                    String[] trackTypeIds = res.getStringArray(trackTypes);

                                    // Copy the playlist details into the expander
                                    expander.description = currentPlaylist.description;
                                    expander.link = currentPlaylist.link;
                                    expander.artwork = currentPlaylist.artwork;
                                    expander.creator = currentPlaylist.creator;

                                    playlist = expander.addTracks
                                            (
                                                    fileIds,
                                                    titleIds,
                                                    descriptionIds,
                                                    trackTypeIds
                                            ).build();
                                }
                            }
                        }
                    }

                    // Checked after build returns, because a cancel that arrives during addTracks
                    // or build shows up only on the expander. The id captured earlier is used
                    // because playlist may be null here.
                    if (this.expander != null && this.expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                        return;
                    }

                    if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        // This runs before the static field is replaced, so AudioService is given
                        // the newly built playlist directly.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            // Broadcast that we've expanded the playlist.
                            Intent broadcast = new Intent();
                            broadcast.setAction(Audio488929_PlaylistManager.PLAYLIST_EXPANDED_BROADCAST);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // Qualified with the class name because the local currentPlaylist
                            // hides the static. After this, a SAVE or a later EXPAND works on the
                            // expanded playlist.
                            Audio488929_PlaylistManager.currentPlaylist = playlist;

                            broadcast.putExtra(Audio488929_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // The save runs on the same worker thread after the broadcast, so
                        // receivers get EXPANDED before SAVED or a save error. The status moves
                        // from EXPANDED to SAVING.
                        if (save)
                            savePlaylist(playlist, filename);
                    } else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                }
            } else if (ACTION_SAVE.equals(action))
            {
                // With the status at SAVING, onDestroy leaves the store alone, so a save started
                // by this intent is not interrupted when the service is destroyed.
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist the last load or expand left in the static field. If
                // there is none, savePlaylist reports ERROR_SAVING.
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(Audio488929_PlaylistManager.EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            } else if (Audio488929_PlaylistManager.ACTION_CANCEL.equals(action))
            {
                // Already handled in onStartCommand.
            }
        }
    }

    /**
     * Returns a playlist only when the file loaded, was not cancelled and is fresh; every other
     * path returns null. A failure or stale file leaves its reason in status, while a cancel
     * leaves LOADING for the caller to replace.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;

        // Stored in the field before load, so onStartCommand and onDestroy can mark it CANCELLED
        // while it runs.
        loader = new Playlist.PlaylistStore();

        if (loader != null)
        {
            try
            {
                // now is taken before load, so the time spent reading the file does not count
                // toward the age.
                long now = System.currentTimeMillis();

                loader.load(this, filename);
                if (loader.isCancelled() || loader.isFailed())
                {
                    // Nothing to return when loading was stopped or failed
                    if (loader.isFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                } else
                {
                    long age = now - loader.timestamp;

                    // Worked example with the default 86,400,000 ms: a file stamped 90,000,000 ms
                    // before now is STALE. One stamped 1,000 ms after now gives a negative age and
                    // is also STALE. With maxAgeMillisecs 0, as createLoadIntent sends, any age
                    // passes.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
                        setStatus(PlaylistStatus.STALE);
                    else
                    {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told only about fresh playlists. A stale one is neither
                        // converted nor passed on.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so its catch must come first
                // to give NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Each failure ends with an ERROR broadcast and success with a SAVED broadcast, both carrying
     * the filename when there is one.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            // The new store replaces loader, so a later cancel targets the save, while onDestroy
            // skips it as long as status is SAVING.
            loader = new Playlist.PlaylistStore(playlist);
            if (loader == null)
                return;
            else
            {
                try
                {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Every status change goes through here, so the field and the stored copy stay in step.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        storeStatus(STATUS, status);
    }

    private void storeStatus(String prefKey, PlaylistStatus status)
    {
        SharedPreferences settings = getSharedPreferences("com.car.insurance.music.queen.Audio488929.PlaylistManager",
                Context.MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString(prefKey, status.name());
                // commit writes synchronously, so a component calling readStatus right after a
                // broadcast already sees the new status.
                editor.commit();
            }
        }
    }
    /**
     * Returns UNKNOWN when nothing has been stored yet. PlaylistStatus.valueOf throws
     * IllegalArgumentException if the stored name matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper cw)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // The preferences name must match the one in storeStatus, or every read returns UNKNOWN.
        SharedPreferences settings = cw.getSharedPreferences("com.car.insurance.music.queen.Audio488929.PlaylistManager",
                Context.MODE_PRIVATE);
        if (settings != null)
        {
            if (settings.contains(STATUS))
            {
                String statusName = settings.getString(STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper cw)
    {
        PlaylistStatus status = readStatus(cw);
        boolean expanding = status == PlaylistStatus.EXPANDING;

        return expanding;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSavingOrExpanding, so both answer true
     * during an expansion.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw)
    {
        PlaylistStatus status = readStatus(cw);
        boolean loading = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;

        return loading;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw)
    {
        PlaylistStatus status = readStatus(cw);
        boolean saving = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;

        return saving;
    }

    /**
     * A max age of 0 turns off the staleness check, so a load from this intent returns the
     * playlist however old its file is.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent loadPlaylistIntent = new Intent(ACTION_LOAD, null, context, Audio488929_PlaylistManager.class);
        loadPlaylistIntent.putExtra(EXTRA_FILENAME, filename);
        loadPlaylistIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return loadPlaylistIntent;
    }

    private void broadcastSaved(String filename)
    {
        Intent broadcast = new Intent();// Broadcast that we've saved the playlist ok.
        broadcast.setAction(Audio488929_PlaylistManager.PLAYLIST_SAVED_BROADCAST);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(Audio488929_PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Filename and id are added only when non-null, so receivers must allow either to be absent.
     */
    private void broadcastError(String filename, String playlistID)
    {
        Intent broadcast = new Intent();// Broadcast callback to let the receiver know about an error.
        broadcast.setAction(Audio488929_PlaylistManager.ERROR_BROADCAST);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(Audio488929_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(Audio488929_PlaylistManager.EXTRA_FILENAME, filename);
        if (playlistID != null)
            broadcast.putExtra(Audio488929_PlaylistManager.EXTRA_PLAYLIST_ID, playlistID);
        broadcastManager.sendBroadcast(broadcast);
    }

    // Prefix of the extra keys
    private static String getExtraPrefix()
    {
        return "com.car.insurance.music.queen.PlaylistManager.";
    }

    /**
     * Concatenates literals only and reads no static state, so the static initialisers above get
     * the complete prefix during class initialisation.
     */
    static public String getActionPrefix() // Getter for use from outside this class
    {
        return "com." +"c"+"a"+"r"+"."+ "i"+"n"+"s"+"u"+"r"+"a"+"n"+"c"+"e"+"."+ "m"+"u"+"s"+"i"+"c"+"."+ "q"+"u"+"e"+"e"+"n"+"."
                +"A"+"u"+"d"+"i"+"o"+"4"+"8"+"8"+"9"+"2"+"9"
                +".Playlist"+"Manager.";
    }
}
