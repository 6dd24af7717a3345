/*
 * Loads a playlist file, fills in a loaded playlist's tracks from string-array resources, and
 * saves playlists, reporting each outcome as a local broadcast. As an IntentService it handles
 * LOAD, EXPAND and SAVE one at a time on a worker thread. LOAD puts its result in the static
 * loadedPlaylist, which EXPAND and SAVE then read, so running either before a successful LOAD ends
 * in an error broadcast. Each step records its status in a volatile field and in
 * SharedPreferences, where the static readers let other components check progress. CANCEL is
 * caught in onStartCommand so it can flag the store or expander while a request is still running.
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

public class Audio488930_PlaylistManager extends IntentService {

	public Audio488930_PlaylistManager() {
		super("Audio488930_PlaylistManager");
	}

	/**
	 * Holds the last value passed to updateStatus and starts as UNKNOWN. The NOT_LOADED and ERROR
	 * broadcasts copy it, so they carry the reason for the failure.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * onStartCommand sets this on the main thread and the worker reads it, hence volatile. Nothing
	 * clears it, so it stays true for the rest of this instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * Each load and each save replaces it. onDestroy and CANCEL write its state from the main
	 * thread while the worker may be using it.
	 */
	private volatile Playlist.PlaylistStore storage;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Playlist most recently loaded or expanded by this service.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		// The field is static, so the playlist outlives this service instance. EXPAND and SAVE
		// read it, and LOAD and EXPAND replace it on success.
		loadedPlaylist = playlist;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	private static Playlist loadedPlaylist;

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager. onCreate runs before any intent reaches
		// onHandleIntent, so it is never null there.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Attempt to abort loading or expanding if the service is destroyed when
	 * loading or expanding is in progress
	 */
	@Override
	public void onDestroy() {
		// Only abort loading and expanding - not saving
		if (status != PlaylistStatus.SAVING && storage != null && (storage.isLoading() || storage.isSaving()))
			storage.state = Playlist.PlaylistStore.FileState.CANCELLED;
		// The expander is cancelled whatever the status is, including during a save-after-expand.
		if (expander != null && (expander.isRunning() || expander.isStarted()))
			expander.cancel();
		super.onDestroy();
	}

	// CANCEL is handled here so it does not wait behind the intent being processed
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued. Setting the flags
		// here therefore reaches a request that is already running on the worker. The CANCEL
		// intent is still passed to super and queued, and onHandleIntent ignores it.
		if (intent != null && CANCEL_ACTION.equals(intent.getAction())) {
			cancelled = true;
			if (storage != null)
				storage.state = Playlist.PlaylistStore.FileState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Handles the LOAD, EXPAND and SAVE actions on the worker thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD_ACTION.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 24 hours. A value of 0 turns the age check off, and
				// createLoadIntent always sends 0.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				// A null or empty filename skips loading and reports ERROR_LOADING.
				if (filename != null && !("".equals(filename))) {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
					// This is checked before the null test because a cancelled load also returns
					// null. In the other order, a cancel would be reported as NOT_LOADED.
					if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					} else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_LOADED_ACTION);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The static field is set before the broadcast goes out, so receivers
							// that call getLoadedPlaylist see the new playlist.
							Audio488930_PlaylistManager.loadedPlaylist = loadedPlaylist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction(PLAYLIST_NOT_LOADED_ACTION);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}
			} else if (EXPAND_ACTION.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on whatever the last successful LOAD or EXPAND left here.
				Playlist playlist = Audio488930_PlaylistManager.loadedPlaylist;
				Playlist expandedPlaylist = null;
				if (playlist == null) {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
					return;
				}
				// The id is saved so the cancel and error broadcasts below can name the playlist.
				String loadedId = playlist.id;
				// A missing extra reads as 0, which is not a valid resource ID, so callers must
				// supply all four array IDs.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = false;
				// A null filename passes this test, because "".equals(null) is false. savePlaylist
				// then rejects the null with ERROR_SAVING.
				if (!"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
					saveAfterExpanding = true;
				if (cancelled) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlist.id);
					return;
				} else if (playlist != null) {
					// Expand the playlist synchronously from the string-array resources
					Resources res = getResources();
					if (res != null) {
						// The expander is kept in the field so CANCEL and onDestroy can reach it
						// while addTracks runs.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							expander.description = playlist.description;
							expander.artwork = playlist.artwork;
							expander.creator = playlist.creator;
							expander.link = playlist.link;
							// Building runs synchronously on the worker thread, so this request
							// blocks the queue until it finishes.
							expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Cancellation takes precedence over a built playlist, so a cancelled expansion is
				// never broadcast as EXPANDED.
				if (expander != null && expander.isCancelled()) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, loadedId);
					return;
				} else if (expandedPlaylist != null) {
					updateStatus(PlaylistStatus.EXPANDED);
					// AudioService is told about the expanded playlist before any broadcast
					// receiver is.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						// Send EXPANDED broadcast
						Intent broadcast = new Intent();
						broadcast.setAction(PLAYLIST_EXPANDED_ACTION);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						Audio488930_PlaylistManager.loadedPlaylist = expandedPlaylist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					// Saving sends its own second broadcast, SAVED or ERROR, after EXPANDED.
					if (saveAfterExpanding)
						savePlaylist(expandedPlaylist, saveFilename);
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, loadedId);
				}
			} else if (SAVE_ACTION.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves the static playlist from the last LOAD or EXPAND. If there is none, the
				// result is ERROR_SAVING.
				savePlaylist(loadedPlaylist, saveFilename);
			} else if (CANCEL_ACTION.equals(action)) {
				// Handled in onStartCommand()
			}
		}
	}

	/**
	 * Reads the playlist file and builds a Playlist from it unless it is
	 * older than maxAgeMillis
	 * @return Playlist or null
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		storage = new Playlist.PlaylistStore();
		if (storage != null) {
			try {
				// The time is taken before the read, so time spent loading does not count toward
				// the age.
				long now = System.currentTimeMillis();
				storage.load(this, filename);
				// A cancelled read returns null and leaves the status unchanged; a failed one sets
				// ERROR_LOADING.
				if (!storage.isCancelled() && !storage.isFailed()) {
					// For example, with maxAgeMillis 86,400,000 (24 h) and a file saved 25 h ago,
					// age is 90,000,000, which is greater, so the status is STALE and null is
					// returned. A timestamp in the future gives a negative age, which is also
					// stale.
					long age = now - storage.timestamp;
					if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
						// We signal a stale playlist with playlist == null
						updateStatus(PlaylistStatus.STALE);
					} else {
						playlist = storage.toPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (storage.isFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get NOT_FOUND rather than ERROR_LOADING.
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String saveFilename) {
		// A null playlist or a null or empty filename fails at once with ERROR_SAVING.
		if (playlist == null || saveFilename == null || "".equals(saveFilename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(saveFilename, null);
			return;
		}
		updateStatus(PlaylistStatus.SAVING);
		// This replaces the load store, so a later CANCEL writes its state on this save store.
		// onDestroy leaves it alone while the status is SAVING.
		storage = new Playlist.PlaylistStore(playlist);
		if (storage == null)
			return;
		try {
			storage.save(this, saveFilename);
			updateStatus(PlaylistStatus.SAVED);
			sendSavedBroadcast(saveFilename);
		} catch (IOException e) {
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(saveFilename, null);
		}
	}

	/**
	 * Updates both the in-memory field and the stored value. Callers that broadcast must call this
	 * first, because sendErrorBroadcast reads the field.
	 */
	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		String key = PREF_STATUS;
		persistStatus(key, status);
	}

	/**
	 * Persist PlaylistStatus to SharedPreferences via key
	 * @param key PREF_* of the specific persisted status
	 */
	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously. Most calls come from the worker thread.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN if no status was ever stored. The value persists across process restarts, so
	 * a process killed mid-load leaves LOADING stored. valueOf throws IllegalArgumentException if
	 * the stored string names no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				String statusStr = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusStr);
			}
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		// This reads the stored status, not the field, so it works from any component with a
		// Context.
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// True while a LOAD or EXPAND request is between its first and final status update.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// Both SAVE and a save-after-expand pass through SAVING, so this covers both.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static Intent createLoadIntent(Context context, String filename) {
		// The explicit component targets this service. The max age of 0 loads the file however old
		// it is.
		Intent intent = new Intent(LOAD_ACTION, null, context, Audio488930_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private void sendSavedBroadcast(String saveFilename) {
		Intent broadcast = new Intent();
		broadcast.setAction(PLAYLIST_SAVED_ACTION);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, saveFilename);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * The status is taken from the field, so it reflects the updateStatus call just before. Each
	 * caller makes one. The filename and id are added only when they are not null.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ERROR_ACTION);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * The SharedPreferences file name under which PREF_STATUS is stored.
	 */
	private static final String PREFS = "com.car.insurance.music.queen.Audio488930.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/* Intent extras */
	private static final String
			EXTRA_FILENAME = "com.car.insurance.music.queen.PlaylistManager.extra.FILENAME",
			EXTRA_MAX_AGE_MILLISECS = "com.car.insurance.music.queen.PlaylistManager.extra.MAX_AGE_MILLISECS",
			EXTRA_STATUS = "com.car.insurance.music.queen.PlaylistManager.extra.STATUS",
			EXTRA_PLAYLIST_ID = "com.car.insurance.music.queen.PlaylistManager.extra.PLAYLIST_ID",
			EXTRA_FILES_RES_ID = "com.car.insurance.music.queen.PlaylistManager.extra.FILES_RES_ID",
			EXTRA_TITLES_RES_ID = "com.car.insurance.music.queen.PlaylistManager.extra.TITLES_RES_ID",
			EXTRA_DESCRIPTIONS_RES_ID = "com.car.insurance.music.queen.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			EXTRA_TRACK_TYPES_RES_ID = "com.car.insurance.music.queen.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			EXTRA_SAVE_AFTER_EXPANDING = "com.car.insurance.music.queen.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/* Inbound actions */
	private static final String
			LOAD_ACTION = "com.car.insurance.music.queen.Audio488930.PlaylistManager.action.LOAD",
			EXPAND_ACTION = "com.car.insurance.music.queen.Audio488930.PlaylistManager.action.EXPAND",
			SAVE_ACTION = "com.car.insurance.music.queen.Audio488930.PlaylistManager.action.SAVE",
			CANCEL_ACTION = "com.car.insurance.music.queen.Audio488930.PlaylistManager.action.CANCEL";

	/* Internal constants */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;
	// Broadcast actions
	private static final String
			PLAYLIST_LOADED_ACTION = "com.car.insurance.music.queen.Audio488930.PlaylistManager.broadcast.PLAYLIST_LOADED",
			PLAYLIST_NOT_LOADED_ACTION = "com.car.insurance.music.queen.Audio488930.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
			PLAYLIST_EXPANDED_ACTION = "com.car.insurance.music.queen.Audio488930.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
			PLAYLIST_SAVED_ACTION = "com.car.insurance.music.queen.Audio488930.PlaylistManager.broadcast.PLAYLIST_SAVED",
			ERROR_ACTION = "com.car.insurance.music.queen.Audio488930.PlaylistManager.broadcast.ERROR";

	/**
	 * All inbound and broadcast action strings start with this prefix. The extra keys use a
	 * different prefix without the numbered segment.
	 */
	public static String getActionPrefix() {
		return "com.car.insurance.music.queen.Audio488930.PlaylistManager.";
	}
}
