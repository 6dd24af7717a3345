/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a stored playlist and keeps it
 * only if it is recent enough, EXPAND builds a fuller playlist from the current one plus
 * string-array resources, and SAVE writes the current playlist to a file. Each outcome goes out as
 * a local broadcast, and each status change is kept in a field and committed to shared preferences
 * for the static getStatus helpers. CANCEL is handled on the main thread in onStartCommand,
 * setting flags the worker checks after each step.
 */
package com.car.insurance.music.queen;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio488943_PlaylistManager extends IntentService
{
	/**
	 * Static, so the playlist set by a load or expand outlives this service instance and is shared
	 * with the package through the getter and setter.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	/**
	 * In-memory copy of the last status, read by onDestroy and put into broadcasts; setStatus also
	 * mirrors it to preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	/**
	 * Replaced by each load or save and read from the main thread by onDestroy and onStartCommand,
	 * hence volatile.
	 */
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistExpander expander;

	public Audio488943_PlaylistManager()
	{
		super("Audio488943_PlaylistManager");
	}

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
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs after the queue empties or after stopSelf.
	 */
	@Override
	public void onDestroy()
	{
		// Stop any unfinished work unless a save is in progress
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isLoading() || loader.isSaving()))
			loader.state = Playlist.PlaylistStore.FileState.CANCELLED;
		if ((expander != null) && (expander.isRunning() || expander.isStarted()))
			expander.cancel();
		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
	 * worker is still busy with an earlier intent. The cancelled flag is never cleared, so later
	 * intents handled by this instance also end as cancelled. The CANCEL intent is still passed to
	 * super and later reaches the empty branch in onHandleIntent.
	 */
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if ((intent != null) && "com.car.insurance.music.queen.Audio488943.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistStore.FileState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.car.insurance.music.queen.Audio488943.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.car.insurance.music.queen.PlaylistManager.extra.FILENAME");
				// Without the extra, a playlist older than 86400000 ms, which is 24 hours, counts
				// as stale.
				long maxAgeMillis = intent.getLongExtra("com.car.insurance.music.queen.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if ((filename == null) || (filename.equals("")))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation outranks a successful load. If the cancel arrives after
					// loadPlaylist has already passed the playlist to AudioService, the result is
					// still reported as CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
						if (playlist != null)
						{
							next(playlist, filename);
						}
						else
						{
							// The STATUS extra carries whatever loadPlaylist set, such as STALE,
							// NOT_FOUND or ERROR_LOADING.
							Intent i = new Intent();
							i.setAction("com.car.insurance.music.queen.Audio488943.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.STATUS", status.name());
							i.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.FILENAME", filename);

							broadcastManager.sendBroadcast(i);
						}
				}
			}
			else
				if ("com.car.insurance.music.queen.Audio488943.PlaylistManager.action.EXPAND".equals(action))
				{
					setStatus(PlaylistStatus.EXPANDING);
					Playlist playlist = null;
					Playlist unexpanded = getCurrentPlaylist();
					String unexpandedId;
					int resId, titlesId, descriptionsId, trackTypesId;
					String filename;
					boolean save = false;

					if (unexpanded == null)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
						return;
					}
					unexpandedId = unexpanded.id;

					// A missing extra leaves 0, which is not a valid resource id, so
					// getStringArray below would throw.
					resId = intent.getIntExtra("com.car.insurance.music.queen.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesId = intent.getIntExtra("com.car.insurance.music.queen.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsId = intent.getIntExtra("com.car.insurance.music.queen.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesId = intent.getIntExtra("com.car.insurance.music.queen.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.car.insurance.music.queen.PlaylistManager.extra.FILENAME");

					// A null filename also passes this test. savePlaylist then rejects it and
					// reports ERROR_SAVING.
					if (!"".equals(filename))
					{
						save = intent.getBooleanExtra("com.car.insurance.music.queen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}

					// Checked before any work, so a cancel already received means the expander is
					// never built.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpanded.id);
						return;
					}
					else
					{
						Resources res = this.getResources();
						if (res != null)
						{
							expander = new Playlist.PlaylistExpander(unexpanded.id, unexpanded.folder);
							if (expander != null)
							{
								String[] files = res.getStringArray(resId);
								String[] titles = res.getStringArray(titlesId);
								String[] descriptions = res.getStringArray(descriptionsId);
								String[] trackTypes = res.getStringArray(trackTypesId);

								expander.description = unexpanded.description;
								expander.artwork = unexpanded.artwork;
								expander.creator = unexpanded.creator;
								expander.link = unexpanded.link;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// The expander can be cancelled from the main thread while addTracks or build
					// runs, so this check follows the build.
					if ((expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedId);
					}
					else
						if (playlist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService gets the expanded playlist before the current
							// playlist is replaced.
							AudioService.onPlaylistExpanded(playlist);

							Intent i = new Intent();
							i.setAction("com.car.insurance.music.queen.Audio488943.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so receivers calling getCurrentPlaylist see
							// the expanded playlist.
							setCurrentPlaylist(playlist);
							i.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(i);

							if (save)
								savePlaylist(playlist, filename);
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, unexpandedId);
						}
				}
				else
					if ("com.car.insurance.music.queen.Audio488943.PlaylistManager.action.SAVE".equals(action))
					{
						setStatus(PlaylistStatus.SAVING);
						// Saves whatever playlist is current. A null playlist or missing filename
						// ends in ERROR_SAVING.
						savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.car.insurance.music.queen.PlaylistManager.extra.FILENAME"));
					}
					else
						if ("com.car.insurance.music.queen.Audio488943.PlaylistManager.action.CANCEL".equals(action))
						{
							// handled in onStartCommand
						}
		}
	}

	/**
	 * Returns null unless the file loads fully and is within maxAgeMillis. The status set here
	 * tells callers why. The timestamp is taken before load so time spent reading does not count
	 * toward age.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistStore();
		if (loader != null)
		{
			try
			{
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed())
				{
					// A max age of zero or less accepts a playlist of any age
					long age = now - loader.timestamp;
					// Example: now 1000, timestamp 400, max 500 gives age 600, so STALE. A
					// timestamp in the future gives a negative age, which is also STALE unless the
					// max is zero or less.
					if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis)))
					{
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
				else
					if (loader.isFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean ok = false;
		// Writing requires a playlist and a non-empty filename; otherwise the method falls
		// straight to the error branch.
		if ((playlist != null) && (filename != null) && (!"".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);
			// Stored in the loader field so onDestroy sees a save in progress and leaves it
			// running.
			loader = new Playlist.PlaylistStore(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					ok = true;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		if (ok)
		{
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus value)
	{
		status = value;
		putStatus("STATUS", value);
	}

	@SuppressLint("CommitPrefEdits")
	private void putStatus(String key, PlaylistStatus value)
	{
		// Same file and key that getStatus reads. Because commit is synchronous, a caller polling
		// right after sees the new value.
		SharedPreferences settings = getSharedPreferences("com.car.insurance.music.queen.Audio488943.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				editor.commit();
			}
		}
		return;
	}

	/**
	 * Returns UNKNOWN when no status has been written yet. A stored string that names no constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		String key = "STATUS";
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences("com.car.insurance.music.queen.Audio488943.PlaylistManager", Context.MODE_PRIVATE);
		if ((settings != null) && settings.contains(key))
		{
			status = PlaylistStatus.valueOf(settings.getString(key, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	static Intent createLoadIntent(final Context context, String filename)
	{
		// A max age of 0 makes loadPlaylist accept a stored playlist of any age.
		Intent m = new Intent("com.car.insurance.music.queen.Audio488943.PlaylistManager.action.LOAD", null, context, Audio488943_PlaylistManager.class);
		m.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.FILENAME", filename);
		m.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return m;
	}

	private void next(Playlist playlist, String filename)
	{
		if (playlist != null)
		{
			// The current playlist is replaced before the broadcast so receivers read the loaded
			// one.
			Intent i = new Intent();
			i.setAction("com.car.insurance.music.queen.Audio488943.PlaylistManager.broadcast.PLAYLIST_LOADED");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			i.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.FILENAME", filename);
			i.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(i);
		}
	}

	private void broadcastSaved(String filename)
	{
		Intent i = new Intent();
		i.setAction("com.car.insurance.music.queen.Audio488943.PlaylistManager.broadcast.PLAYLIST_SAVED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(i);
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent i = new Intent();
		i.setAction("com.car.insurance.music.queen.Audio488943.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the status set just before the call, such as ERROR_SAVING or
		// CANCELLED_EXPANDING. The filename and playlist id extras are added only when given.
		i.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.STATUS", status.name());

		if (filename != null)
			i.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			i.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.PLAYLIST_ID", playlistId);

		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Action and broadcast names start with this string; the extra keys use a different prefix.
	 */
	public static String getPrefix()
	{
		return "com.car.insurance.music.queen.Audio488943.PlaylistManager.";
	}
}
