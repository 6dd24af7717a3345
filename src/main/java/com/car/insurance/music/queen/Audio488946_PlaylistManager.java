/*
 * Loads, expands and saves a playlist on the IntentService worker thread, keeping the current
 * playlist in a static field so later requests and other components can reach it. onHandleIntent
 * dispatches on the action: a load reads a stored playlist through a store object and checks its
 * age, an expand builds a larger playlist from string-array resources plus the loaded one, and a
 * save writes the loaded playlist. Each step records a status in a volatile field and in private
 * shared preferences, which the static readers query without binding. Results go out as local
 * broadcasts, while a cancel intent is acted on in onStartCommand on the main thread, flagging the
 * tasks that the worker checks after each step.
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

public class Audio488946_PlaylistManager extends IntentService {
	/**
	 * Every action and broadcast name shares this prefix, which getActionPrefix returns.
	 */
	private static final String INTENT_PREFIX = "com.car.insurance.music.queen.Audio488946.PlaylistManager.";
	private static final String ACTION_LOAD = INTENT_PREFIX.concat("action.LOAD");
	private static final String BROADCAST_LOADED = INTENT_PREFIX.concat("broadcast.PLAYLIST_LOADED");
	private static final String BROADCAST_NOT_LOADED = INTENT_PREFIX.concat("broadcast.PLAYLIST_NOT_LOADED");
	
	private static final String ACTION_SAVE = INTENT_PREFIX.concat("action.SAVE");
	private static final String BROADCAST_SAVED = INTENT_PREFIX.concat("broadcast.PLAYLIST_SAVED");
	
	private static final String ACTION_EXPAND = INTENT_PREFIX.concat("action.EXPAND");
	private static final String BROADCAST_EXPANDED = INTENT_PREFIX.concat("broadcast.PLAYLIST_EXPANDED");
	
	private static final String BROADCAST_ERROR = INTENT_PREFIX.concat("broadcast.ERROR");
	
	private static final String ACTION_CANCEL = INTENT_PREFIX.concat("action.CANCEL");
	
	/**
	 * The extra keys use a shorter prefix of their own and are not built from INTENT_PREFIX.
	 */
	private static final String EXTRA_FILENAME = "com.car.insurance.music.queen.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.car.insurance.music.queen.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.car.insurance.music.queen.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.car.insurance.music.queen.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.car.insurance.music.queen.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.car.insurance.music.queen.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.car.insurance.music.queen.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.car.insurance.music.queen.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.car.insurance.music.queen.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, used only when a load intent has no max-age extra;
	 * createLoadIntent always passes 0.
	 */
	private static final long DEFAULT_MAX_AGE_IN_MILLISECS = 1000L * 60L * 60L * 24L;	// 1 day
	
	/**
	 * Drops the trailing period of the prefix to form the preferences file name.
	 */
	private static final String SHARED_PREFS_NAME = INTENT_PREFIX.substring(0, INTENT_PREFIX.length() - 1);
	private static final String SHARED_PREFS_KEY_STATUS = "STATUS";
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the store of the latest load or save; each loadPlaylist or savePlaylist call replaces
	 * it, so a cancel reaches only the most recent one.
	 */
	private volatile Playlist.PlaylistStore loadTask;
	private volatile Playlist.PlaylistExpander expandTask;
	/**
	 * Set only by a cancel intent; a new service instance starts with it false.
	 */
	private volatile boolean cancelled;
	
	// The loaded playlist is kept in a static field so it outlives
	// individual service instances.
	private static Playlist loadedPlaylist;
	/**
	 * Written after a successful load or expand, and read by the expand and save paths.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	public Audio488946_PlaylistManager() {
		// The simple class name becomes the name of the IntentService worker thread.
		super(Audio488946_PlaylistManager.class.getSimpleName());
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// The service's context is attached by the time onCreate runs, so the broadcast manager is
		// obtained here.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; otherwise an active load or save store is marked
		// cancelled so the worker's later checks see it.
		if(status != PlaylistStatus.SAVING) {
			if(loadTask != null && (loadTask.isLoading() || loadTask.isSaving())) {
				loadTask.state = Playlist.PlaylistStore.FileState.CANCELLED;
			}
		}
		// An expander that reports running or already cancelled gets cancel called before the
		// service goes away.
		if(expandTask != null && (expandTask.isCancelled() || expandTask.isRunning())) {
			expandTask.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while the
		// worker is still busy with an earlier intent; the cancel intent itself is still handed to
		// super below, and onHandleIntent ignores it.
		if(intent != null) {
			String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(loadTask != null) {
					loadTask.state = Playlist.PlaylistStore.FileState.CANCELLED;
				}
				if(expandTask != null) {
					expandTask.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				// LOADING is persisted before the file name is checked, so isLoadingOrExpanding
				// reports true from here on.
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_IN_MILLISECS);
				if(fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
					// Cancellation is checked only after loadPlaylist returns, so a cancel
					// arriving mid-load discards even a successfully loaded playlist and
					// broadcasts CANCELLED_LOADING.
					if(cancelled || (loadTask != null && loadTask.isCancelled()) ||
							(expandTask != null && expandTask.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if(playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored statically before the broadcast so receivers can fetch it with
						// getLoadedPlaylist; only the id travels in the intent.
						Audio488946_PlaylistManager.setLoadedPlaylist(playlist);
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the reason loadPlaylist set: STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on whatever playlist the last load or expand stored; with none,
				// ERROR_EXPANDING is broadcast with neither file name nor id.
				Playlist sourcePlaylist = Audio488946_PlaylistManager.getLoadedPlaylist();
				if(sourcePlaylist != null) {
					String sourcePlaylistId = sourcePlaylist.id;
					Playlist expandedPlaylist = null;
					// Each resource id defaults to 0 when the extra is absent.
					final int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackYpesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name counts as not empty here; with saveAfterExpanding set,
					// savePlaylist then receives null and reports ERROR_SAVING.
					final boolean notEmptyFileName = !"".equals(fileName);
					final boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Check for cancel/null first, then for error conditions.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else {
						if(sourcePlaylist != null) {
							Resources resources = getResources();
							if(resources != null) {
								// Seeded with the source id and folder, then given the source's
								// artwork, description, creator and link, so the expanded playlist
								// keeps that metadata; the arrays go in the order files, titles,
								// descriptions, track types.
								expandTask = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.folder);
								if(expandTask != null) {
									String[] filesArray = resources.getStringArray(filesArrayId);
									String[] titlesArray = resources.getStringArray(titlesArrayId);
									String[] descriptionsArray = resources.getStringArray(descriptionsArrayId);
									String[] trackTypesArray = resources.getStringArray(trackYpesArrayId);
									expandTask.artwork = sourcePlaylist.artwork;
									expandTask.description = sourcePlaylist.description;
									expandTask.creator = sourcePlaylist.creator;
									expandTask.link = sourcePlaylist.link;
									expandedPlaylist = expandTask.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
								}
							}
						}
					}
					// Checked after build returns, so a cancel delivered while addTracks ran
					// yields CANCELLED_EXPANDING even when a playlist was built.
					if(expandTask != null && expandTask.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
						return;
					}
					if(expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the broadcast is sent and before the static
						// playlist is replaced.
						AudioService.onPlaylistExpanded(expandedPlaylist);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
					if(expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replacing the loaded playlist means a later ACTION_SAVE writes the
						// expanded version.
						Audio488946_PlaylistManager.setLoadedPlaylist(expandedPlaylist);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// Runs on the same worker thread right after the expanded broadcast, so the
					// status goes EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
					if(expandedPlaylist != null && notEmptyFileName && saveAfterExpanding) {
						savePlaylist(expandedPlaylist, fileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// With no playlist loaded or no file name, savePlaylist reports ERROR_SAVING.
				savePlaylist(Audio488946_PlaylistManager.getLoadedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if(ACTION_CANCEL.equals(action)) {
				// Intentionally empty.
			}
		}
	}
	
	/**
	 * Attempts to load a playlist using the name given.
	 * @param fileName The name of the file to load.
	 * @param maxAgeMillis The maximum age in milliseconds of the file's last edit
	 * compared to the current time. If less than or equal to zero, then no file age
	 * check is made.
	 * @return The loaded playlist, or null if the playlist not found,
	 * could not be read, or was older than <code>maxAgeMillis</code>.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
		loadTask = new Playlist.PlaylistStore();
		if(loadTask != null) {
			try {
				// now is taken before reading, so reading time does not add to the age; a file
				// stamped 1,000 ms before now passes a 86,400,000 ms limit, while a stamp in the
				// future gives a negative age and counts as STALE.
				long now = System.currentTimeMillis();
				loadTask.load(this, fileName);
				// A cancelled load returns null without changing status, leaving LOADING until
				// onHandleIntent sees the cancelled store and sets CANCELLED_LOADING.
				if(loadTask.isCancelled() || loadTask.isFailed()) {
					playlist = null;
					if(loadTask.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					long ageMillis = now - loadTask.timestamp;
					if(maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loadTask.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before the LOADED broadcast and
						// before it is stored statically.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch(FileNotFoundException fnfe) {
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException ioe) {
				ioe.printStackTrace();
				playlist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} else {
			playlist = null;
		}
		return playlist;
	}
	
	/**
	 * Attempts to save the supplied playlist to the file name given.
	 * @param playlist The playlist to save.
	 * @param fileName The name of the file to write.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		// Only a successful write broadcasts SAVED; each failure broadcasts ERROR with the status
		// and file name.
		boolean saved = false;
		if(playlist == null || fileName == null || "".equals(fileName)) {
			saved = false;
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The store is kept in loadTask, so a cancel intent during the save marks it
			// cancelled, whereas onDestroy leaves it alone while status is SAVING.
			loadTask = new Playlist.PlaylistStore(playlist);
			if(loadTask != null) {
				try {
					loadTask.save(this, fileName);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
				} catch(IOException ioe) {
					ioe.printStackTrace();
					saved = false;
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			} else {
				saved = false;
			}
		}
		if(saved) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		// commit writes synchronously, so a readStatus call elsewhere sees the new value as soon
		// as this returns; on the onHandleIntent paths this blocks only the worker thread.
		this.status = status;
		persistStatus(SHARED_PREFS_KEY_STATUS, status);
	}
	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if(sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if(editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	/**
	 * Returns UNKNOWN when no status was ever written; valueOf throws IllegalArgumentException for
	 * a stored name that matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if(sharedPrefs != null && sharedPrefs.contains(SHARED_PREFS_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(
					sharedPrefs.getString(SHARED_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * These helpers read the persisted status, so they report the last status written even after
	 * the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(Audio488946_PlaylistManager.ACTION_LOAD,
				null, context, Audio488946_PlaylistManager.class);
		intent.putExtra(Audio488946_PlaylistManager.EXTRA_FILENAME, fileName);
		// A max age of 0 disables the age check, so a load started with this intent never yields
		// STALE.
		intent.putExtra(Audio488946_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * The status extra reflects the status at call time, so callers set the status first; file
	 * name and playlist id are added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(fileName != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if(playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	public static String getActionPrefix() {
		return INTENT_PREFIX;
	}
	
}
