/*
 * An IntentService that loads, expands and saves one playlist on its worker thread and reports
 * each outcome by local broadcast. Every step records a PlaylistStatus both in a field and in
 * shared preferences, so the static checks can read progress from other components. Load reads a
 * file through PlaylistStore into the static current playlist. Expand builds a new playlist from
 * four resource string arrays through PlaylistExpander, replaces the current one and can then save
 * it. Cancel is handled on the main thread by flagging the loader and expander that the worker is
 * using, and the worker checks those flags after each step.
 */
package com.car.insurance.music.queen;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.car.insurance.music.queen.Playlist.PlaylistExpander;
import com.car.insurance.music.queen.Playlist.PlaylistStore;
import com.car.insurance.music.queen.Playlist.PlaylistStore.FileState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio488939_PlaylistManager
        extends
        IntentService
{
	// Constants
	private static final String ACTION_PREFIX = "com.car.insurance.music.queen.Audio488939.PlaylistManager.";
	/**
	 * The request actions are private, so another class can only build a load request through
	 * createLoadIntent. getActionPrefix returns the prefix they all share.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	/**
	 * These are sent through LocalBroadcastManager, so only receivers in the same process get
	 * them.
	 */
	public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	private static final String EXTRA_PREFIX = "com.car.insurance.music.queen.PlaylistManager.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	/**
	 * Carries a PlaylistStatus constant name as a string, which PlaylistStatus.valueOf turns back
	 * into the enum.
	 */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	/**
	 * The shared-preferences file that holds the last status under the STATUS key.
	 */
	private static final String MANAGER_PREFS = "com.car.insurance.music.queen.Audio488939.PlaylistManager";
	private static final String STATUS = "STATUS";

	/**
	 * 24 hours, which is 86,400,000 ms. It applies only when a load intent carries no max-age
	 * extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;
	// Playlist manager fields
	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because onStartCommand reads these on the main thread while onHandleIntent writes
	 * them on the worker thread.
	 */
	private volatile PlaylistStore loader;
	private volatile PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives the service instance between requests and
	 * getCurrentPlaylist can reach it from other code.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Returns UNKNOWN when no status was ever stored. valueOf throws IllegalArgumentException if
	 * the stored name is not a constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences playlistManagerState =
				context.getSharedPreferences(MANAGER_PREFS, 0);
		if (playlistManagerState != null && playlistManagerState.contains(STATUS))
		{
			String statusName =
					playlistManagerState.getString(STATUS, PlaylistStatus.UNKNOWN.name());
			playlistStatus = PlaylistStatus.valueOf(statusName);
		}
		return playlistStatus;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus == PlaylistStatus.LOADING
				|| playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus == PlaylistStatus.SAVING
				|| playlistStatus == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A max age of 0 makes loadPlaylist accept a file of any age, so a load started this way never
	 * ends STALE.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent loadIntent =
				new Intent(ACTION_LOAD, null, context, Audio488939_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish, but a load or expand is flagged as cancelled when
		// the service is destroyed.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null)
			{
				if (loader.isLoading() || loader.isSaving())
				{
					loader.state = FileState.CANCELLED;
				}
			}
		}
		if (expander != null)
		{
			if (expander.isStarted() || expander.isRunning())
			{
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread as soon as the intent arrives, so a cancel takes effect
		// while an earlier intent is still running on the worker. The cancel intent still reaches
		// super and is queued, and onHandleIntent then ignores it.
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				// Nothing here resets this flag, so it stays true for the rest of this service
				// instance.
				cancelled = true;
				if (loader != null)
				{
					loader.state = FileState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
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
				// Set first, so isLoadingOrExpanding returns true while the file is read.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked after the load returns, so a playlist that was read
					// in full is still discarded and the FRESH status is overwritten.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent
							.setAction(ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast, so receivers that call
							// getCurrentPlaylist already see the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent
						.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status comes from loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				String loadedPlaylistId = playlist != null ? playlist.id : null;
				if (playlist != null)
				{
					// A missing extra gives 0, and that value goes straight to getStringArray.
					int descriptionsResId =
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId =
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					int filesResId =
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId =
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// With filename "" this is false. With a null filename the first test is true,
					// and savePlaylist later rejects the null name and reports ERROR_SAVING.
					boolean saveAfterExpanding =
							!"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else
					{
						if (playlist != null)
						{
							Resources resources = getResources();
							if (resources != null)
							{
								// Stored in the field so onStartCommand and onDestroy can cancel
								// it while addTracks runs.
								expander =
										new PlaylistExpander(playlist.id,
												playlist.folder);
								if (expander != null)
								{
									String[] files =
											resources.getStringArray(filesResId);
									String[] titles =
											resources.getStringArray(titlesResId);
									String[] descriptions =
											resources.getStringArray(descriptionsResId);
									String[] trackTypes =
											resources.getStringArray(trackTypesResId);
									// The title-level metadata comes from the loaded playlist. The
									// tracks come only from the four arrays, passed as files,
									// titles, descriptions and track types.
									expander.description = playlist.description;
									expander.link = playlist.link;
									expander.creator = playlist.creator;
									expander.artwork = playlist.artwork;
									expandedPlaylist =
											expander.addTracks(files, titles, descriptions, trackTypes)
											.build();
								}
							}
						}
					}
					// A cancel that arrived during the build wins over a playlist that was built.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent
							.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent
							.putExtra(EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						// Runs on the same worker thread after the broadcast, so the EXPANDED
						// status is then replaced by SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
						{
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, loadedPlaylistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, loadedPlaylistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// This saves whatever playlist the last load or expand left, and it ends in
				// ERROR_SAVING if there is none.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				/*
				 * Ignore because the overridden onStartCommand() method
				 * already handles this action.
				 */
			}
		}
	}

	/**
	 * Returns a playlist only for the FRESH case and null otherwise. The reason for a null is left
	 * in the status field.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist ret = null;
		loader = new PlaylistStore();
		if (loader != null)
		{
			try
			{
				// Taken before the read, so the time spent loading does not count toward the
				// file's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.isFailed())
				{
					// Nothing was read, so no playlist is returned
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else
				{
					long age = now - loader.timestamp;
					// With maxAge 86,400,000 and a timestamp two hours old, age is 7,200,000,
					// which gives FRESH. At 25 hours the result is STALE. A timestamp in the
					// future gives a negative age, which is STALE unless maxAge is 0 or less.
					if (maxAge <= 0
							|| (age >= 0 && age <= maxAge))
					{
						ret = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(ret);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException fnfe)
			{
				// This catch comes before IOException because FileNotFoundException is its
				// subclass and would otherwise be caught there.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return ret;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replacing loader lets onDestroy see this store, though onDestroy skips it while the
			// status is SAVING.
			loader = new PlaylistStore(playlist);
			if (loader == null)
			{
				return;
			}
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				// Returns early to skip the error path. A null playlist, a null or empty filename
				// or an IOException all fall through to ERROR_SAVING.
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

	@SuppressWarnings( "synthetic-access" )
	private void setStatus(PlaylistStatus newStatus)
	{
		// The field feeds this instance's broadcasts, and the stored copy feeds readStatus in
		// other components.
		status = newStatus;
		storeStatus(STATUS, newStatus);
	}

	@SuppressWarnings( "synthetic-access" )
	private void storeStatus(String key, PlaylistStatus newStatus)
	{
		SharedPreferences playlistManagerState =
				getSharedPreferences(MANAGER_PREFS, 0);
		if (playlistManagerState != null)
		{
			SharedPreferences.Editor editor = playlistManagerState.edit();
			if (editor != null)
			{
				editor.putString(key, newStatus.name());
				// commit writes synchronously, so the stored status is updated before the
				// broadcast that follows it is sent.
				editor.commit();
			}
		}
	}

	public Audio488939_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audio488939_PlaylistManager.class.getSimpleName());
    }

	private void broadcastSaved(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	@SuppressWarnings( "synthetic-access" )
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read from the field, so each caller sets the error status before calling
		// this.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
}
