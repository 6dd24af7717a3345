/*
 * Runs playlist loading, expanding and saving as queued background jobs, each chosen by the intent
 * action, and reports the outcome of each through local broadcasts. LOAD reads a stored playlist
 * and checks its age. EXPAND rebuilds the shared current playlist with tracks from four
 * string-array resources and can save it afterwards. SAVE writes the current playlist to a file.
 * The static current playlist passes work between these jobs and other classes, and each status
 * change is also written to shared preferences so the static readers can check progress from any
 * context.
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
 * As an IntentService, jobs run one at a time on a single worker thread, while onStartCommand and
 * onDestroy run on the main thread.
 */
public class Audio488950_PlaylistManager extends IntentService {

    /**
     * Set in onCreate; every broadcast goes through it, so results reach only receivers registered
     * in this app process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Holds the last value passed to setStatus; volatile because the worker writes it and the main
     * thread reads it in onDestroy. broadcastError copies its name into the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Store and expander of the job now running, replaced by each load, save or expansion; the
     * main thread reads them to cancel that job.
     */
    private volatile Playlist.PlaylistStore playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Raised only by a CANCEL intent; the LOAD and EXPAND paths check it and report a cancelled
     * status instead of a result.
     */
    private volatile boolean cancelled;

    /**
     * Static, so one playlist is shared by every instance of this service and by other classes in
     * the package through the two accessors below.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio488950_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio488950_PlaylistManager() {
        super("Audio488950_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // While a save is in progress the store is left alone, so destroying the service does not
        // mark that save cancelled; otherwise a running load or save is flagged through its state.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null) {
                if (playlistStore.isLoading() || playlistStore.isSaving()) {
                    playlistStore.state = Playlist.PlaylistStore.FileState.CANCELLED;
                }
            }
        }

        // An expansion that has started or is running is cancelled whatever the status.
        if (playlistExpander != null) {
            if (playlistExpander.isStarted() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is acted on here, on the main thread and ahead of the queue, because
            // onHandleIntent would see it only after the running job ends; the fields it sets are
            // volatile so the worker sees them.
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistStore.FileState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still passed on and queued; onHandleIntent does
        // nothing with a queued CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.car.insurance.music.queen.PlaylistManager.extra.FILENAME");
                // The default age limit is 24 * 60 * 60 * 1,000 = 86,400,000 ms, one day; the
                // product fits in an int and widens to long.
                final long maxAgeInMillis = intent.getLongExtra("com.car.insurance.music.queen.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1_000);
                Playlist playlist = null;

                // A null or empty filename skips loading and ends in ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {

                    playlist = loadPlaylist(filename, maxAgeInMillis);

                    // Any of the three cancel signals outranks a loaded result, so a playlist read
                    // just before CANCEL is dropped and only an error broadcast with
                    // CANCELLED_LOADING goes out.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {

                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced before the broadcast, so a
                                // receiver calling getCurrentPlaylist gets the playlist whose id
                                // is in the PLAYLIST_ID extra.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.FILENAME", filename);
                                broadcastIntent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // STATUS here tells why: STALE, NOT_FOUND or ERROR_LOADING. It is
                            // still LOADING if the header read was cancelled without an exception.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // Expansion works on the shared playlist, so a LOAD or setCurrentPlaylist must
                // come first; with none, the job ends in ERROR_EXPANDING with no id in the
                // broadcast.
                Playlist original = getCurrentPlaylist();
                if (original != null) {
                    final String playlistId = original.id;
                    // All four ids default to 0; Resources.getStringArray throws NotFoundException
                    // for an id that does not exist, so callers pass all four.
                    final int filesResId = intent.getIntExtra("com.car.insurance.music.queen.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.car.insurance.music.queen.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.car.insurance.music.queen.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.car.insurance.music.queen.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.car.insurance.music.queen.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag and a filename other than empty; a null filename
                    // passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.car.insurance.music.queen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A CANCEL that arrived before this job started stops it before any resource
                    // is read.
                    if (cancelled) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        return;
                    } else {

                        if (original != null) {

                            final Resources resources = getResources();
                            if (resources != null) {

                                // The expander keeps the original id and folder, and the next
                                // lines copy description, artwork, creator and link, so only the
                                // tracks come from the resource arrays.
                                playlistExpander = new Playlist.PlaylistExpander(original.id, original.folder);
                                if (playlistExpander != null) {

                                    final String[] filesArray = resources.getStringArray(filesResId);
                                    final String[] titlesArray = resources.getStringArray(titlesResId);
                                    final String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypesArray = resources.getStringArray(trackTypesResId);

                                    playlistExpander.description = original.description;
                                    playlistExpander.artwork = original.artwork;
                                    playlistExpander.creator = original.creator;
                                    playlistExpander.link = original.link;
                                    playlist = playlistExpander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                                }
                            }
                        }
                    }

                    // Cancellation is checked before the result, so a cancelled expansion reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (playlist != null) {

                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told before the shared playlist is replaced and the
                        // broadcast sent.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // The save runs in this same worker call, after the EXPANDED broadcast,
                        // and moves the status on to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {

                            savePlaylist(playlist, filename);
                        }
                        return;
                    } else {

                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                } else {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                // Saves whatever the shared playlist is now; if none is set, savePlaylist reports
                // ERROR_SAVING.
                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra("com.car.insurance.music.queen.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
                return;
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {

                // handled in onStartCommand
            }
        }
    }

    /**
     * Reads the file into a new store and returns a playlist only when it is found, read without
     * failure or cancel, and fresh; every other case returns null with the reason left in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillis) {

        playlistStore = new Playlist.PlaylistStore();
        Playlist playlist = null;

        if (playlistStore != null) {
            boolean fresh = false;
            try {
                // The time is taken before reading, so the time spent loading is not counted in
                // the age.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
                    long ageInMillis = now - playlistStore.timestamp;
                    // A limit of zero or less accepts any age, as createLoadIntent uses. Otherwise
                    // the age must lie in 0..limit: with the one-day default, a timestamp two
                    // hours old gives 7,200,000 ms and is fresh, while a timestamp in the future
                    // gives a negative age and counts as stale.
                    if (maxAgeInMillis <= 0 || ((ageInMillis >= 0) && (ageInMillis <= maxAgeInMillis))) {
                        fresh = true;
                        playlist = playlistStore.toPlaylist(this);
                    }

                    if (fresh) {
                        setStatus(PlaylistStatus.FRESH);
                        // Only a fresh playlist is converted and passed to AudioService; a stale
                        // one ends with STALE and null.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistStore.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Success returns early after the SAVED broadcast; a null playlist, a null or empty filename,
     * or an IOException all fall through to ERROR_SAVING and an error broadcast carrying the
     * filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);
            // The store is kept in the field so onDestroy and CANCEL can reach it while it writes.
            playlistStore = new Playlist.PlaylistStore(playlist);
            if (playlistStore != null) {
                try {

                    playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus playlistStatus) {

        this.status = playlistStatus;

        // Each change is persisted as well as held in memory, so readStatus sees it from any
        // context.
        storeStatus("STATUS", playlistStatus);
    }

    private void storeStatus(String key, PlaylistStatus value) {

        // Mode 0 is MODE_PRIVATE; commit writes synchronously, so the value is stored and visible
        // to readStatus once this returns.
        SharedPreferences sharedPreferences = getSharedPreferences("com.car.insurance.music.queen.Audio488950.PlaylistManager", 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise the stored enum name is turned
     * back into its constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.car.insurance.music.queen.Audio488950.PlaylistManager", 0);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return playlistStatus;
    }

    /**
     * These helpers read the persisted status rather than the field, so they need no reference to
     * a running service; each checks only which state was stored last.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    static Intent createLoadIntent(Context context, String filename) {

        // Builds an explicit LOAD intent for this service; the age limit of 0 makes loadPlaylist
        // accept a stored playlist of any age.
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio488950_PlaylistManager.class);
        intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Each action and broadcast name is this prefix plus a suffix such as action.LOAD; the extra
     * keys use their own fixed prefix.
     */
    public static String getActionPrefix() {
        return "com.car.insurance.music.queen.Audio488950.PlaylistManager.";
    }

    /**
     * Sent only after save returns without an exception.
     */
    private void broadcastSaved(String filename) {

        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * STATUS carries the current status name, which tells receivers why the job failed; the
     * filename and id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {

        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
