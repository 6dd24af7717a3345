/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through in-process LocalBroadcastManager broadcasts. The last loaded or
 * expanded playlist sits in a static field shared with other classes, and every status change is
 * written to SharedPreferences so static helpers can query progress from any ContextWrapper. A
 * cancel intent is handled in onStartCommand on the main thread, setting volatile flags and
 * cancelling the current loader or expander, which the worker checks after its step. Expanding and
 * saving both work on the current playlist, so they depend on a prior load, expand or
 * setCurrentPlaylist call.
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

public class Audio488908_PlaylistManager extends IntentService
{

    /**
     * Every action and broadcast name below begins with this prefix; the extra keys use a
     * different one.
     */
    private static final String ACTION_PREFIX = "com.car.insurance.music.queen.Audio488908.PlaylistManager.";
    private static final String ACTION_LOAD = "com.car.insurance.music.queen.Audio488908.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.car.insurance.music.queen.Audio488908.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.car.insurance.music.queen.Audio488908.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.car.insurance.music.queen.Audio488908.PlaylistManager.action.EXPAND";

    private static final String BROADCAST_ERROR = "com.car.insurance.music.queen.Audio488908.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.car.insurance.music.queen.Audio488908.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.car.insurance.music.queen.Audio488908.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.car.insurance.music.queen.Audio488908.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.car.insurance.music.queen.Audio488908.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String EXTRA_FILENAME = "com.car.insurance.music.queen.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.car.insurance.music.queen.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.car.insurance.music.queen.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.car.insurance.music.queen.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.car.insurance.music.queen.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.car.insurance.music.queen.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.car.insurance.music.queen.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.car.insurance.music.queen.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.car.insurance.music.queen.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PREF_STATUS = "STATUS";

    /**
     * Playlist that EXPAND and SAVE read; successful LOAD and EXPAND requests replace it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Written on the worker thread and read on the main thread in onDestroy, hence volatile;
     * setStatus also mirrors it into preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Store and expander of the current request; onStartCommand and onDestroy reach into them from
     * the main thread to cancel work in progress.
     */
    private volatile Playlist.PlaylistStore playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a cancel intent and never cleared, so after a cancel this instance treats later
     * loads and expands as cancelled too.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    /**
     * Lets other classes set the playlist that EXPAND and SAVE work on.
     */
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio488908_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio488908_PlaylistManager() {
        super("Audio488908_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the store is left alone, so a save in progress is not marked
        // cancelled; the expander is cancelled only if it has started or is running.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
            playlistLoader.state = Playlist.PlaylistStore.FileState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isStarted() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistStore.FileState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to 24 hours (86400000 ms); a value of 0 or less turns off the age check in
            // loadPlaylist.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }
            final Playlist loaded = loadPlaylist(fileName, maxAgeMillis);
            // Any of three signals counts as cancellation, including an expander left over from an
            // earlier expand request on this instance.
            if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }
            if (loaded != null) {
                if (loaded != null) {
                    final Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    loadedIntent.addCategory("android.intent.category.DEFAULT");
                    Audio488908_PlaylistManager.currentPlaylist = loaded;
                    loadedIntent.putExtra(EXTRA_FILENAME, fileName);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
                    broadcaster.sendBroadcast(loadedIntent);
                }
                return;
            }
            // Reached when loadPlaylist returned null without cancellation; the status extra tells
            // receivers why, such as STALE, NOT_FOUND or ERROR_LOADING.
            final Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            notLoadedIntent.addCategory("android.intent.category.DEFAULT");
            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
            notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
            broadcaster.sendBroadcast(notLoadedIntent);
        } else {
            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = currentPlaylist.id;
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // An empty name disables saving; a null name passes this check, but savePlaylist
                // then rejects it and reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expanded;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    expanded = null;
                    return;
                }
                else if (currentPlaylist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The expander takes the current playlist's id and folder, copies its
                        // description, artwork, creator and link, then adds tracks from four
                        // string-array resources whose ids come from the intent extras.
                        playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.folder);
                        if (playlistExpander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            playlistExpander.description = currentPlaylist.description;
                            playlistExpander.artwork = currentPlaylist.artwork;
                            playlistExpander.creator = currentPlaylist.creator;
                            playlistExpander.link = currentPlaylist.link;
                            expanded = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                        else {
                            expanded = null;
                        }
                    }
                    else {
                        expanded = null;
                    }
                }
                else {
                    expanded = null;
                }
                // Checked after build because a cancel from the main thread can arrive while
                // tracks are being added.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before the static playlist is replaced and the
                    // broadcast goes out.
                    AudioService.onPlaylistExpanded(expanded);
                    if (expanded != null) {
                        final Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory("android.intent.category.DEFAULT");
                        Audio488908_PlaylistManager.currentPlaylist = expanded;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcaster.sendBroadcast(expandedIntent);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(expanded, fileName);
                        return;
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            }
            else {
                ACTION_CANCEL.equals(action);
            }
        }
    }

    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
        // Stored in the field before loading so a cancel from onStartCommand or onDestroy can
        // reach it.
        playlistLoader = new Playlist.PlaylistStore();
        Playlist playlist = null;
        if (playlistLoader != null) {
            try {
                final long currentTimeMillis = System.currentTimeMillis();
                playlistLoader.load(this, fileName);
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    // A negative age means the saved timestamp lies in the future and also counts
                    // as stale. Example: maxAge 86400000 and a file saved 90000000 ms ago give
                    // STALE and a null result.
                    final long age = currentTimeMillis - playlistLoader.timestamp;
                    if (maxAgeMillis > 0 && (age < 0L || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = playlistLoader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Ends in ERROR_SAVING with an error broadcast when the playlist is null, the name is null or
     * empty, or the write throws IOException.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistStore(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(fileName);
                return;
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        // commit writes synchronously, so readStatus sees the new value as soon as this returns.
        persistStatus(PREF_STATUS, status);
    }

    private void persistStatus(final String key, final PlaylistStatus playlistStatus) {
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.car.insurance.music.queen.Audio488908.PlaylistManager", 0);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(key, playlistStatus.name());
                edit.commit();
            }
        }
    }

    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.car.insurance.music.queen.Audio488908.PlaylistManager", 0);
        // Returns UNKNOWN when nothing is stored yet; a stored string that is not a PlaylistStatus
        // name makes valueOf throw IllegalArgumentException.
        return sharedPreferences != null && sharedPreferences.contains(PREF_STATUS)
                ? PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name())) : playlistStatus;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Like the neighbouring helpers, this reflects only the last persisted status, so it stays
     * true until the worker records the next one.
     */
    static boolean isBusyLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(final Context context, final String fileName) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio488908_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 means loads started through this intent skip the staleness check.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastSaved(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(final String fileName, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        // Carries the current status name so receivers can tell failures apart; the file name and
        // playlist id are added only when non-null.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

}
