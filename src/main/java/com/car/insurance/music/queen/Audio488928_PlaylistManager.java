/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * selected by the LOAD, EXPAND and SAVE actions. Results go out as local broadcasts, and the
 * current playlist is kept in a static field that LOAD and EXPAND replace and that EXPAND and SAVE
 * read. Each status change is also written to private shared preferences, so other components can
 * read progress through the static helpers without binding. CANCEL is handled in onStartCommand on
 * the main thread: it flags the current store and expander, and the worker checks those flags
 * after each step. EXPAND works only after a successful LOAD, because it starts from the loaded
 * playlist.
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

public class Audio488928_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives each service instance. It is set only after a fresh load or a
	 * successful expansion.
	 */
	private static Playlist      loadedPlaylist = null;

	private android.support.v4.content.LocalBroadcastManager  broadcastManager;

	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 * setStatus keeps the persisted copy in step.
	 */
	private volatile PlaylistStatus    status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by CANCEL and never cleared, so it affects every intent this instance handles
	 * afterwards.
	 */
	private volatile boolean           cancelled;
	/**
	 * The store of the latest load or save. Each loadPlaylist or savePlaylist call replaces it, so
	 * a cancel reaches whichever of the two ran last.
	 */
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistExpander expander;

	public Audio488928_PlaylistManager()
	{
		super("Audio488928_PlaylistManager");
	}

	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	/**
	 * The action strings compared in onHandleIntent are written out in full, but each equals this
	 * prefix plus "action.X".
	 */
	static public String getActionPrefix()
	{
		String s;

		s = "com.car.insurance.music.queen.Audio488928.PlaylistManager.";
		return s;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		if (this.status != PlaylistStatus.SAVING)
		{	//	cancel a running load, but never an ongoing save:
			if ((this.loader != null) && (this.loader.isLoading() || this.loader.isSaving()))
				this.loader.state = Playlist.PlaylistStore.FileState.CANCELLED;
		}
		// Unlike the store, a running expansion is cancelled whatever the status is.
		if ((this.expander != null) && (this.expander.isRunning() || this.expander.isStarted()))
			this.expander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread before the intent is queued, so CANCEL takes effect while
		// the worker is busy. The intent is still passed on, and onHandleIntent treats it as a
		// no-op.
		if (intent != null)
			if (("com.car.insurance.music.queen.Audio488928" + ".PlaylistManager.action.CANCEL").equals(intent.getAction()))
			{
				this.cancelled = true;
				if (this.loader != null)
					this.loader.state = Playlist.PlaylistStore.FileState.CANCELLED;
				if (this.expander != null)
					this.expander.cancel();
				stopSelf();
			}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (("com.car.insurance.music.queen.Audio488928" + ".PlaylistManager.action.LOAD").equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String 	filename          = intent.getStringExtra("com.car.insurance.music.queen" + ".PlaylistManager.extra.FILENAME");
				// The default is 86,400,000 ms (one day). createLoadIntent passes 0 instead, which
				// turns off the age check in loadPlaylist.
				final long 		maxAgeMillisecs   = intent.getLongExtra ("com.car.insurance.music.queen" + ".PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);

				if ((filename == null) || ("").equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}
				Playlist p = loadPlaylist(filename, maxAgeMillisecs);
				// Checked after the load returns, so a cancel that lands during the load discards
				// even a playlist that loaded successfully.
				if (cancelled ||
					((this.loader != null) && this.loader.isCancelled()) ||
					((this.expander != null) && this.expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}
				if (p != null)
				{
					if (p != null)
					{
						Intent i = new Intent();
						i.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast, so receivers can fetch it with
						// getLoadedPlaylist.
						setLoadedPlaylist(p);
						i.putExtra("com.car.insurance.music.queen" + ".PlaylistManager.extra.FILENAME", filename);
						i.putExtra("com.car.insurance.music.queen" + ".PlaylistManager.extra.PLAYLIST_ID", p.id);
						this.broadcastManager.sendBroadcast(i);
					}
				}
				else
				{
					// STATUS carries the reason set by loadPlaylist, such as STALE or NOT_FOUND.
					Intent i = new Intent();
					i.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.car.insurance.music.queen" + ".PlaylistManager.extra.STATUS", this.status.name());
					i.putExtra("com.car.insurance.music.queen" + ".PlaylistManager.extra.FILENAME", filename);
					this.broadcastManager.sendBroadcast(i);
				}
			}
			else if (("com.car.insurance.music.queen.Audio488928" + ".PlaylistManager.action.EXPAND").equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the playlist kept by the last LOAD or EXPAND. Without one,
				// the error broadcast has no filename or id.
				final Playlist p = getLoadedPlaylist();
				if (p == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
					return;
				}
				String playlistId = p.id;
				// Each of the four ids is fetched with getStringArray, so every one must name a
				// string-array resource.
				final int 		filesResId        = intent.getIntExtra    ("com.car.insurance.music.queen" + ".PlaylistManager.extra.FILES_RES_ID",        0);
				final int 		titlesResId       = intent.getIntExtra    ("com.car.insurance.music.queen" + ".PlaylistManager.extra.TITLES_RES_ID",       0);
				final int 		descriptionsResId = intent.getIntExtra    ("com.car.insurance.music.queen" + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int 		trackTypesResId   = intent.getIntExtra    ("com.car.insurance.music.queen" + ".PlaylistManager.extra.TRACK_TYPES_RES_ID",   0);
				final String 	filename          = intent.getStringExtra ("com.car.insurance.music.queen" + ".PlaylistManager.extra.FILENAME");
				// A missing filename (null) passes this test. savePlaylist then rejects it and
				// reports ERROR_SAVING.
				final boolean 	save              = !("").equals(filename) &&
													intent.getBooleanExtra("com.car.insurance.music.queen" + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				Playlist expanded = null;
				if (this.cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, p.id);
					return;
				}
				else if (p != null)
				{
					Resources res = getResources();

					if (res != null)
					{
						// Kept in a field so that CANCEL or onDestroy can stop the build. It
						// copies the id, folder and metadata of the loaded playlist.
						this.expander = new Playlist.PlaylistExpander(p.id, p.folder);
						if (this.expander != null)
						{
							String[] filenames  = res.getStringArray(filesResId);
							String[] titles     = res.getStringArray(titlesResId);
							String[] artists    = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							this.expander.artwork = p.artwork;
							this.expander.creator = p.creator;
							this.expander.description = p.description;
							this.expander.link = p.link;
							expanded = this.expander.addTracks(filenames, titles, artists, trackTypes).build();
						}
					}
				}
				// A cancel during build discards the expanded playlist even when one was produced.
				if ((this.expander != null) && this.expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlistId);
					return;
				}
				if (expanded != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// Notified with the expanded playlist, before it replaces the loaded one below.
					AudioService.onPlaylistExpanded(expanded);
					if (expanded != null)
					{
						Intent i = new Intent();
						i.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						setLoadedPlaylist(expanded);
						i.putExtra("com.car.insurance.music.queen" + ".PlaylistManager.extra.PLAYLIST_ID", expanded.id);
						this.broadcastManager.sendBroadcast(i);
					}
					// Runs after the broadcast, so the status moves from EXPANDED to SAVING and
					// then to SAVED or ERROR_SAVING.
					if (save)
						savePlaylist(expanded, filename);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, playlistId);
				}

			}
			else if (("com.car.insurance.music.queen.Audio488928" + ".PlaylistManager.action.SAVE").equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is currently loaded. If none is loaded, or the filename
				// is null or empty, the result is ERROR_SAVING.
				final Playlist p = getLoadedPlaylist();
				final String filename = intent.getStringExtra("com.car.insurance.music.queen" + ".PlaylistManager.extra.FILENAME");
				savePlaylist(p, filename);
			}
			else if (("com.car.insurance.music.queen.Audio488928" + ".PlaylistManager.action.CANCEL").equals(action))
			{
			}
		}
	}

	/**
	 * Returns a playlist only when the stored copy is fresh, and otherwise null with the status
	 * showing why. Example: the store timestamp is 1,000 ms before now and the max age is 500, so
	 * the age of 1,000 exceeds 500 and the status becomes STALE. A timestamp in the future, which
	 * gives a negative age, is also treated as stale. A max age of 0 or less accepts any age. A
	 * cancelled load leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist	p            = null;
		long		ageMillisecs = 0;
		long		now;

		this.loader = new Playlist.PlaylistStore();
		if (this.loader != null)
		{
			try
			{
				// Taken before the load, so time spent reading the file does not count toward the
				// age.
				now = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (!this.loader.isCancelled() && !this.loader.isFailed())
				{
					ageMillisecs = now - this.loader.timestamp;
					if ((maxAgeMillisecs > 0) && ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs)))
						this.setStatus(PlaylistStatus.STALE);
					else
					{
						p = this.loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears only about fresh loads, and it hears before the
						// broadcast that onHandleIntent sends.
						AudioService.onPlaylistLoaded(p);
					}
				}
				else if (this.loader.isFailed())
					this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException e)
			{
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	/**
	 * Success sets SAVED and sends the saved broadcast. Invalid input or an IOException falls
	 * through to ERROR_SAVING and an error broadcast. While the status is SAVING, onDestroy leaves
	 * this store alone.
	 */
	private void savePlaylist(Playlist p, String filename)
	{
		if ((p != null) && (filename != null) && !("").equals(filename))
		{
			this.setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistStore(p);
			if (this.loader == null)
				return;
			try
			{
				this.loader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				sendSavedBroadcast(filename);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}

	/**
	 * Updates the field and the preference together. commit() writes synchronously on the calling
	 * thread.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		putStatus("STATUS", this.status);
	}

	private void putStatus(String key, PlaylistStatus status)
	{
		SharedPreferences               prefs;
		SharedPreferences.Editor        ed;

		prefs = getSharedPreferences("com.car.insurance.music.queen.Audio488928.PlaylistManager", MODE_PRIVATE);
		if (prefs != null)
		{
			ed = prefs.edit();
			if (ed != null)
			{
				ed.putString(key, status.name());
				ed.commit();
			}
		}
	}

	/**
	 * Usable from any context, including while the service is not running. It returns UNKNOWN if
	 * no status was ever written. The value persists after the service stops, so it reflects the
	 * last job.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.car.insurance.music.queen.Audio488928.PlaylistManager", MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
				result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * The max age of 0 disables the staleness check, so any stored playlist is accepted. The
	 * caller still has to start the service with this intent.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent serviceIntent;

		serviceIntent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio488928_PlaylistManager.class);
		serviceIntent.putExtra("com.car.insurance.music.queen" + ".PlaylistManager.extra.FILENAME", filename);
		serviceIntent.putExtra("com.car.insurance.music.queen" + ".PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);

		return serviceIntent;
	}

	private void sendSavedBroadcast(String filename)
	{
		Intent i = new Intent();
		i.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.car.insurance.music.queen" + ".PlaylistManager.extra.FILENAME", filename);
		this.broadcastManager.sendBroadcast(i);
	}

	/**
	 * STATUS comes from the current field, so call setStatus first. The filename and id extras are
	 * added only when they are non-null.
	 */
	private void sendErrorBroadcast(String filename, String playlistId)
	{
		Intent i = new Intent();
		i.setAction(getActionPrefix() + "broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.car.insurance.music.queen" + ".PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null)
			i.putExtra("com.car.insurance.music.queen" + ".PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			i.putExtra("com.car.insurance.music.queen" + ".PlaylistManager.extra.PLAYLIST_ID", playlistId);
		this.broadcastManager.sendBroadcast(i);
	}
}
