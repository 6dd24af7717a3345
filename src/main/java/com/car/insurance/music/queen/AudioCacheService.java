/*
 * Keeps an in-memory cache map of audio items keyed by URL for one current cache file, and hands
 * the slow work to other services. Those services are FileDownloader, AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater, started by intent. Their results come back as local
 * broadcasts; inner receivers update the map and re-announce them as AudioCache.broadcast.*
 * events. The handlers share several pieces of state: the current map and filename, the saving and
 * loading filenames that guard work in flight, and the pending URL set with a counter that
 * together decide when the service leaves the foreground. A static registry of maps by filename
 * passes whole maps to and from the saver and loader, and two timestamps decide whether unsaved
 * changes exist.
 */
package com.car.insurance.music.queen;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves both started commands through onStartCommand and bound clients through the public final
 * methods below, which mostly delegate to the current map.
 */
public class AudioCacheService extends Service implements ActiveRequest {

	/**
	 * Capacity given to every map this service creates itself, and returned by getDefaultCapacity.
	 */
	private static final int DEFAULT_CAPACITY = 1024;

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * An empty string means no cache file is selected; SAVE_CACHE and LOAD_CACHE fall back to this
	 * name when their intent carries none.
	 */
	private String currentFilename = "";
	/**
	 * Name of a file to load once the save in flight ends; the saver receiver loads it and then
	 * clears it, and loadFile clears it when it starts that same load.
	 */
	private String pendingFilename = "";
	/**
	 * Filename of the save in flight, or empty. saveFile drops a second request for the same name,
	 * and the saver receiver ignores results whose filename differs from it.
	 */
	private String savingFilename;
	/**
	 * Filename of the plain load in flight, or empty; loadFile drops a repeat request for it, and
	 * the loader's CANCELLED and error results are matched against it.
	 */
	private String loadingFilename;
	/**
	 * hasChanges compares these two: a status change at 1000 ms after a save at 900 ms makes 1000
	 * > 900, so the cache counts as changed.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * Optional extra listener; mapStatusListener calls it after the broadcast whenever it is
	 * non-null.
	 */
	private ActiveRequest.CacheStatusCallback statusListener;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Attached to every map the service adopts, so a file deletion the map reports becomes a
	 * DELETED broadcast or an ERROR broadcast carrying a message.
	 */
	private AudioCacheMap.MapChangeListener mapListener = new AudioCacheMap.MapChangeListener() {
		@Override
		public void onFileDeleted(String url, String filepath, boolean success) {
			if (success) {
				broadcastDeleted(url, filepath);
			}
			else {
				broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, filepath));
			}
		}
	};
	/**
	 * Created when the field is initialised, but its status listener is only attached in onCreate.
	 */
	private AudioCacheMap cache = new AudioCacheMap(DEFAULT_CAPACITY, mapListener);
	/**
	 * Stamps lastChangeTime before broadcasting, so any item status change marks the cache as
	 * needing a save.
	 */
	private ActiveRequest.CacheStatusCallback mapStatusListener = new ActiveRequest.CacheStatusCallback() {
		@Override
		public void onStatusChanged(String url, CacheItem.CacheState state) {
			lastChangeTime = System.currentTimeMillis();

			AudioCacheService.this.broadcastStatusChange(url, state);
			if (statusListener != null) {
				statusListener.onStatusChanged(url, state);
			}
		}
	};
	/**
	 * Set in onCreate; every broadcast method and receiver registration uses it.
	 */
	LocalBroadcastManager localBroadcastManager;
	/**
	 * URLs whose terminal download event releases a foreground hold. The field is set back to null
	 * rather than left as an empty set, so every reader checks for null first.
	 */
	private Set<String> pendingUrls;
	/**
	 * Number of foreground holds taken by startForegroundNotification and released by
	 * endForegroundIfIdle; it is clamped so it never goes below zero.
	 */
	private int activeDownloads;
	/**
	 * Static so it outlives any single service instance. saveFile puts the map here under its
	 * filename before starting the saver, and the loader's LOADED handler reads a map back through
	 * getMap, so the intents only carry the filename.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		// Static directory shared by all maps: <app cache dir>/audio.
		AudioCacheMap.directory = new File(getCacheDir(), "audio").getPath();
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from API 26; the id "audio_cache" must match the one
		// used in getNotificationBuilder.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			// The channel is kept quiet on purpose: low importance, hidden on the lock screen,
			// with no badge, lights or vibration.
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}


		// Replaces a missing map or the EMPTY placeholder, so the rest of the service can write to
		// its own map.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(DEFAULT_CAPACITY, mapListener);
		}
		cache.statusListener = mapStatusListener;

		// Each receiver is registered only while its field is null; onDestroy unregisters it and
		// nulls the field, so the pair stays balanced.
		if (downloaderReceiver == null) {
			// These action strings must match exactly what FileDownloader broadcasts, or the
			// events are never delivered here.
			IntentFilter filter = new IntentFilter("com.car.insurance.music.queen.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.car.insurance.music.queen.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.car.insurance.music.queen.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.car.insurance.music.queen.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.car.insurance.music.queen.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.car.insurance.music.queen.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.car.insurance.music.queen.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.car.insurance.music.queen.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				// An empty string means no save is in flight, which lets the first saveFile call
				// through.
				savingFilename = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.car.insurance.music.queen.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.car.insurance.music.queen.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.car.insurance.music.queen.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.car.insurance.music.queen.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFilename = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.car.insurance.music.queen.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.car.insurance.music.queen.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.car.insurance.music.queen.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Dispatches on the action string; any action not tested below is ignored.
		String action = intent.getAction();
		if (action.equals("com.car.insurance.music.queen.AudioCache.action.START")) {
			// starting the service is all this action does
		}
		else if (action.equals("com.car.insurance.music.queen.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.car.insurance.music.queen.extra.FILENAME");
			// An empty or missing FILENAME falls back to the current file; if both are empty,
			// saveFile returns without starting anything.
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			// With ONLY_IF_CHANGED set, the save is skipped unless lastChangeTime is newer than
			// lastSaveTime.
			boolean onlyIfChanged = intent.getBooleanExtra("com.car.insurance.music.queen.extra.ONLY_IF_CHANGED", false);
			if (!onlyIfChanged || hasChanges()) {
				saveCache(filename);
			}
		}
		else if (action.equals("com.car.insurance.music.queen.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.car.insurance.music.queen.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			loadFile(filename);
		}
		else if (! action.equals("com.car.insurance.music.queen.AudioCache.action.SET_ITEM")) {
			if (action.equals("com.car.insurance.music.queen.AudioCache.action.DOWNLOAD")) {
				String url = intent.getStringExtra("com.car.insurance.music.queen.extra.FROM_URI");
				boolean overwrite = intent.getBooleanExtra("com.car.insurance.music.queen.extra.OVERWRITE", false);
				boolean autoplay = intent.getBooleanExtra("com.car.insurance.music.queen.extra.AUTOPLAY", false);
				PendingIntent autoplayIntent = intent.getParcelableExtra("com.car.insurance.music.queen.extra.AUTOPLAY_INTENT");
				startDownload(url, overwrite, autoplay, autoplayIntent);
			}
			else if (action.equals("com.car.insurance.music.queen.AudioCache.action.DELETE")) {
				String url = intent.getStringExtra("com.car.insurance.music.queen.extra.FROM_URI");
				deleteCachedFile(url);
			}
		}

		// Not sticky: after the process is killed, the system does not restart the service just to
		// redeliver a command.
		return Service.START_NOT_STICKY;
	}

	/**
	 * Every download shares one notification id, so a repeat startForeground call replaces that
	 * notification while the counter records one more hold.
	 */
	private void startForegroundNotification(Notification notification) {
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveIfChanged();
		// Detaches the listeners, because the map may still be reachable through the static
		// registry after this service is gone.
		if (cache != null) {
			cache.statusListener = null;
			cache.mapChangeListener = null;
		}
		cache = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new binder wrapping this service instance.
		return new ServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when clients bind again.
		return true;
	}

	/**
	 * Saves under the current filename only when hasChanges is true; with no current file,
	 * saveFile ignores the call.
	 */
	private void saveIfChanged() {
		if (hasChanges()) {
			System.currentTimeMillis();
			saveFile(currentFilename, cache);
		}
	}

	/**
	 * Saves unconditionally, whatever the change timestamps say.
	 */
	private void saveCache(String filename) {
		saveFile(filename, cache);
	}

	/**
	 * Starts AudioCacheLoader for the file unless the name is empty or a load of the same name is
	 * already in flight.
	 */
	final void loadFile(String filename) {
		if (filename == null || filename.length() <= 0) return;
		if (filename.equals(loadingFilename)) return;

		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.car.insurance.music.queen.extra.FILENAME", filename);
		// Recorded before the loader starts, so the loader's CANCELLED and error results can be
		// matched back to this request.
		loadingFilename = filename;
		startService(intent);
		if (filename.equals(pendingFilename)) {
			pendingFilename = "";
		}
	}

	/**
	 * Only one save name is tracked. A save for a different name replaces savingFilename, and the
	 * earlier save's result is then ignored by the saver receiver.
	 */
	private void saveFile(String cacheFilename, AudioCacheMap cache) {
		if (cacheFilename == null || cacheFilename.length() <= 0) return;
		if (cache == null) return;
		if (cacheFilename.equals(savingFilename)) return;

		Intent intent = new Intent(this, AudioCacheSaver.class);
		// Registration must come first, so the map can be found under this filename once the saver
		// runs.
		AudioCacheService.registerMap(cacheFilename, cache);
		intent.putExtra("com.car.insurance.music.queen.extra.FILENAME", cacheFilename);
		savingFilename = cacheFilename;
		// The saver is started as a foreground service.
		ContextCompat.startForegroundService(this, intent);
	}

	/**
	 * A null map removes the entry instead of being stored. ConcurrentHashMap rejects null values,
	 * which is why put and remove are separate branches.
	 */
	public static void registerMap(String filename, AudioCacheMap cache) {
		if (filename == null || filename.length() <= 0) return;
		if (cacheMaps == null) {
			cacheMaps = new ConcurrentHashMap<>();
		}
		if (cacheMaps == null) return;
		if (cache != null) {
			cacheMaps.put(filename, cache);
		}
		else {
			cacheMaps.remove(filename);
		}
	}
	/**
	 * Returns null for an empty name, before any map has been registered, or when the name is
	 * unknown.
	 */
	public static AudioCacheMap getMap(String filename) {
		if (filename == null || filename.length() <= 0) return null;
		if (cacheMaps == null) return null;
		return cacheMaps.get(filename);
	}

	/**
	 * All AudioCache.broadcast.* intents carry the default category and go out through the local
	 * broadcast manager, so only receivers in this process see them.
	 */
	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.car.insurance.music.queen.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.car.insurance.music.queen.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.car.insurance.music.queen.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.car.insurance.music.queen.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.car.insurance.music.queen.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.car.insurance.music.queen.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastStatusChange(String url, CacheItem.CacheState status) {
		Intent intent = new Intent();
		intent.setAction("com.car.insurance.music.queen.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.car.insurance.music.queen.extra.STATUS", status.name());
		intent.putExtra("com.car.insurance.music.queen.extra.FILE", url);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String url, String filepath) {
		Intent intent = new Intent();
		intent.setAction("com.car.insurance.music.queen.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.car.insurance.music.queen.extra.FROM_URI", url);
		intent.putExtra("com.car.insurance.music.queen.extra.TO_PATH", filepath);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastAlreadyInCache(String url, String filepath) {
		Intent intent = new Intent();
		intent.setAction("com.car.insurance.music.queen.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.car.insurance.music.queen.extra.FROM_URI", url);
		intent.putExtra("com.car.insurance.music.queen.extra.TO_PATH", filepath);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String url, String filepath) {
		Intent intent = new Intent();
		intent.setAction("com.car.insurance.music.queen.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.car.insurance.music.queen.extra.FROM_URI", url);
		intent.putExtra("com.car.insurance.music.queen.extra.TO_PATH", filepath);
		localBroadcastManager.sendBroadcast(intent);
	}


	/**
	 * The FILE extra is an empty string rather than absent, so listeners reading it get "" instead
	 * of null.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.car.insurance.music.queen.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.car.insurance.music.queen.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Puts the URL in FILE and the text in ERROR_MESSAGE; the downloader-error path below instead
	 * sends its message in FILE.
	 */
	final void broadcastErrorMessage(String url, String message) {
		Intent intent = new Intent();
		intent.setAction("com.car.insurance.music.queen.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.car.insurance.music.queen.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.car.insurance.music.queen.extra.FILE", url);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Requests a merge load of another file, marked with MERGE_AND_DELETE. Files already marked
	 * not found, and the current file itself, are skipped. loadingFilename is not set here, so the
	 * loader's merge results are not matched against it.
	 */
	public final void loadAndMergeFile(String filename) {
		if (filename.length() > 0 && !isMarkedNotFound(this, filename)) {
			if (!filename.equals(currentFilename)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.car.insurance.music.queen.extra.FILENAME", filename);
				intent.putExtra("com.car.insurance.music.queen.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}

	/**
	 * Every result acts only when its filename equals savingFilename. It then clears that name and
	 * starts any load queued in pendingFilename.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.car.insurance.music.queen.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.car.insurance.music.queen.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					// Only a successful save stamps lastSaveTime, so after a cancel or an error
					// hasChanges stays true and a later save retries.
					lastSaveTime = System.currentTimeMillis();
					broadcastSaved(filename);
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadFile(pendingFilename);
						pendingFilename = "";
					}
				}
			}
			else if ("com.car.insurance.music.queen.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.car.insurance.music.queen.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastCancelled(filename);
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadFile(pendingFilename);
						pendingFilename = "";
					}
				}
			}
			else if ("com.car.insurance.music.queen.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.car.insurance.music.queen.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadFile(pendingFilename);
						pendingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
	 * that belong to a cache file other than the current one; results are keyed by URL in KEY.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.car.insurance.music.queen.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.car.insurance.music.queen.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.car.insurance.music.queen.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.car.insurance.music.queen.extra.AUTOPLAY", false);
					// Sends the caller's autoplay intent when requested; an intent that was
					// already cancelled is silently skipped.
					if (autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.car.insurance.music.queen.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException ignored) {
							}
						}
					}

					// Both branches broadcast DOWNLOADED, but only a pending key releases a
					// foreground hold.
					final boolean isPending = isPending(key);
					if (isPending) {
						if (pendingUrls != null) {
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						broadcastDownloaded(key, path);
						endForegroundIfIdle();
					} else {
						broadcastDownloaded(key, path);
					}
				}
			}
			else if ("com.car.insurance.music.queen.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.car.insurance.music.queen.extra.KEY");
				if (key != null && key.length() > 0) {
					final boolean isPending = isPending(key);
					if (isPending) {
						if (pendingUrls != null) {
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						endForegroundIfIdle();
					}
				}
			}
			else if ("com.car.insurance.music.queen.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.car.insurance.music.queen.extra.KEY");
				if (key != null && key.length() > 0) {
					final boolean isPending = isPending(key);
					if (isPending) {
						if (pendingUrls != null) {
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						endForegroundIfIdle();
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheLoader results. Merge loads fold another file into the current cache;
	 * plain loads are adopted only for the current file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.car.insurance.music.queen.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.car.insurance.music.queen.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					if (intent.getBooleanExtra("com.car.insurance.music.queen.extra.MERGE_AND_DELETE", false)) {
						boolean merged = false;
						// Merging the current file into itself is skipped, and so is a file with
						// no map in the registry.
						if (!filename.equals(currentFilename)) {
							AudioCacheMap map = AudioCacheService.getMap(filename);
							if (map != null) {
								map.mapChangeListener = mapListener;
								map.statusListener = mapStatusListener;
								// The in-memory cache is merged into the loaded map, and the
								// loaded map then replaces it. Re-registering under
								// currentFilename keeps the current file's registry entry pointing
								// at the merged content.
								if (map != cache && cache != null) {
									map.mergeFrom(cache);
								}
								cache = map;
								AudioCacheService.registerMap(currentFilename, cache);

								// the merged cache file is no longer needed
								File cacheFile = getFileStreamPath(filename);
								final String cacheFilepath = cacheFile.getAbsolutePath();
								if (cacheFile.exists()) {
									FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
										@Override
										public void onResult(boolean deleted) {
											// the result of the deletion is not reported
										}
									});
									task.execute(cacheFilepath);
								}
								// Marking the file not found stops loadAndMergeFile from
								// requesting it again, and removing its registry entry drops the
								// map kept under that name.
								markNotFound(AudioCacheService.this, filename);
								if (filename != null && filename.length() > 0 && cacheMaps != null) {
									cacheMaps.remove(filename);
								}
								merged = true;
							}
						}
						if (merged) {
							// Stamping a change makes the merged content count as unsaved, so the
							// next save writes it out.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
					else {
						// A plain load that finishes after the current file has changed is not
						// adopted. switchCurrent(…, true) takes the registered map for the file
						// and merges the in-memory entries into it.
						if (filename.equals(currentFilename)) {
							switchCurrent(filename, true);
							if (filename.equals(pendingFilename)) {
								pendingFilename = "";
							}
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
							loadingFilename = "";
						}
					}
				}
			}
			else if ("com.car.insurance.music.queen.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.car.insurance.music.queen.extra.FILENAME");
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			}
			else if ("com.car.insurance.music.queen.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.car.insurance.music.queen.extra.FILENAME");
				if (intent.getBooleanExtra("com.car.insurance.music.queen.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, filename);
				}
				else {
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			}
			else if ("com.car.insurance.music.queen.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.car.insurance.music.queen.extra.FILENAME");
				// Merge-load errors are dropped without any broadcast.
				if (!intent.getBooleanExtra("com.car.insurance.music.queen.extra.MERGE_AND_DELETE", false)) {
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			}
		}
	}

	static int getDefaultCapacity() {
		return DEFAULT_CAPACITY;
	}

	/**
	 * These accessors delegate to the current map. After onDestroy has cleared it, they return
	 * neutral values: empty strings, false, or CacheItem.empty().
	 */
	public final String getCacheDirectory() {
		if (cache != null) {
			return cache.getDirectory();
		}
		return "";
	}

	public final CacheItem getItem(String url) {
		if (cache != null) {
			return cache.getItem(url);
		}
		return CacheItem.empty();
	}

	public final boolean hasItem(String url) {
		if (cache != null) {
			return cache.hasItem(url);
		}
		return false;
	}
	public final boolean isCached(String url) {
		if (cache != null) {
			return cache.isCached(url);
		}
		return false;
	}

	public final void setPinned(String url, boolean pinned) {
		if (cache != null) {
			cache.setPinned(url, pinned);
		}
	}
	public final void setProgress(String url, int progress) {
		if (cache != null) {
			cache.setProgress(url, progress);
		}
	}

	public final void setStatus(String url, CacheItem.CacheState status) {
		if (cache != null) {
			cache.setStatus(url, status);
		}
	}

	public final void setProgressAndStatus(String url, int progress, CacheItem.CacheState status) {
		if (cache != null) {
			cache.setProgressAndStatus(url, progress, status);
		}
	}

	public final String getFilePath(String url) {
		if (cache != null) {
			return cache.getFilePath(url);
		}
		return "";
	}

	public final String getTempPath(String url) {
		if (cache != null) {
			return cache.getTempPath(url);
		}
		return "";
	}

	/**
	 * Only a QUEUED or DOWNLOADING item is cancelled. The new status arrives later through the
	 * downloader's CANCELLED broadcast, not here.
	 */
	public final void cancelDownload(String url) {
		if (cache != null && url != null && url.length() > 0) {
			CacheItem.CacheState status = cache.getStatus(url);
			if (status == CacheItem.CacheState.QUEUED ||
					  status == CacheItem.CacheState.DOWNLOADING) {
				Intent intent = new Intent("com.car.insurance.music.queen.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.car.insurance.music.queen.extra.FROM_URI", url);
				intent.putExtra("com.car.insurance.music.queen.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.car.insurance.music.queen.extra.AUDIO_CACHE_FILENAME", currentFilename);
				startService(intent);
			}
		}
	}

	/**
	 * Returns true as soon as caching is enabled and the URL is cached; the actual deletion runs
	 * later, and its outcome is only reported by broadcast.
	 */
	public final boolean deleteCachedFile(String url) {
		if (cache != null && url != null && url.length() > 0) {
			if (CacheSettings.isEnabled()) {
				if (cache.isCached(url)) {
					final String path = cache.getFilePath(url);
					if (path != null && path.length() > 0) {
						File file = new File(path);
						if (file.exists()) {
							final String filepath = path;
							FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
								@Override
								public void onResult(boolean deleted) {
									if (deleted) {
										// After a successful delete the item is unpinned and set
										// to READY, the same state a missing file gets in the else
										// branch below.
										cache.setPinned(url, false);
										cache.setStatus(url, CacheItem.CacheState.READY);
										broadcastDeleted(url, filepath);
									}
									else {
										broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, filepath));
									}
								}
							});
							task.execute(filepath);
						}
						else {
							// The file is already gone, so the item is reset directly with no
							// DELETED broadcast.
							cache.setPinned(url, false);
							cache.setStatus(url, CacheItem.CacheState.READY);
						}
					}
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Plain download: no overwrite, no autoplay and no callback intent.
	 */
	public final boolean downloadFile(String url) {
		return startDownload(url, false, false, null);
	}

	/**
	 * Every call for a URL not already pending counts one active download and puts the service in
	 * the foreground before the checks below. A call that starts no download undoes this again.
	 */
	public final boolean startDownload(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

		// A repeat request for a URL already in flight reports success without taking a second
		// foreground hold.
		if (isPending(url)) return true;

		// Takes the hold with empty content text; PROGRESS broadcasts later fill in the file name
		// and progress bar.
		startForegroundNotification(getNotificationBuilder().setContentText("").build());
		if (cache != null && url != null && url.length() > 0) {
			// An existing cached file short-circuits the download. If the map lists the URL but
			// the file is gone, the code falls through and downloads it again.
			if (!overwrite && cache.isCached(url)) {
				final String filepath = cache.getFilePath(url);
				File file = new File(filepath);
				if (file.exists()) {
					cache.setStatus(url, CacheItem.CacheState.READY);
					broadcastAlreadyInCache(url, filepath);
					endForegroundIfIdle();
					return true;
				}
			}
			// With caching disabled, or a null cache or empty URL, control reaches the end, where
			// the hold is released and false is returned.
			if (CacheSettings.isEnabled()) {
				cache.setStatus(url, CacheItem.CacheState.QUEUED);
				final File cacheDir = new File(cache.getDirectory());
				cacheDir.mkdirs();
				// The new temporary path becomes the item's file path, so the downloader writes to
				// it through TO_PATH.
				final String tempPath = cache.newTempPath(url);
				cache.setFilePath(url, tempPath);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.car.insurance.music.queen.extra.FROM_URI", url);
				intent.putExtra("com.car.insurance.music.queen.extra.TO_PATH", cache.getFilePath(url));
				intent.putExtra("com.car.insurance.music.queen.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.car.insurance.music.queen.extra.AUTOPLAY", autoplay);
				intent.putExtra("com.car.insurance.music.queen.extra.AUDIO_CACHE_FILENAME", currentFilename);
				intent.putExtra("com.car.insurance.music.queen.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) {
					intent.putExtra("com.car.insurance.music.queen.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				intent.putExtra("com.car.insurance.music.queen.extra.OVERWRITE", false);
				ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
				unacceptableMimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.car.insurance.music.queen.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				startService(intent);
				// Added after the downloader starts; the terminal broadcast for this URL later
				// removes it and releases the hold.
				addPendingUrl(url);
				return true;
			}
		}
		endForegroundIfIdle();
		return false;
	}

	/**
	 * For example, two active downloads give a count of 2. The first to finish lowers it to 1, so
	 * the service stays in the foreground. The second lowers it to 0, which saves any changes and
	 * removes the notification. The clamp to 0 absorbs extra releases.
	 */
	private void endForegroundIfIdle() {
		activeDownloads--;
		if (activeDownloads <= 0) {
			activeDownloads = 0;
			saveIfChanged();
			stopForeground(true);
		}
	}

	private void addPendingUrl(String url) {
		if (pendingUrls == null) {
			pendingUrls = new ArraySet<>();
		}
		pendingUrls.add(url);
	}

	/**
	 * Null-tolerant: returns false for a null URL or while no URL is pending.
	 */
	final boolean isPending(final String url) {
		if (pendingUrls != null && url != null && pendingUrls.contains(url)) {
			return true;
		}
		return false;
	}


	/**
	 * Handles FileDownloader broadcasts. Events for the current cache file, or for URLs already in
	 * the current map, update that map; completed downloads of other cache files are also
	 * forwarded to AudioCacheUpdater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The downloader echoes back the cache filename that was current when the download
			// started, and that is what decides which cache owns the event.
			String filename = intent.getStringExtra("com.car.insurance.music.queen.extra.AUDIO_CACHE_FILENAME");
			final boolean isCurrentFile = filename != null && filename.equals(currentFilename);
			if ("com.car.insurance.music.queen.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String url = intent.getStringExtra("com.car.insurance.music.queen.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (isCurrentFile || cache.hasItem(url)) {
						String filepath = intent.getStringExtra("com.car.insurance.music.queen.extra.TO_PATH");
						cache.setStatus(url, CacheItem.CacheState.DOWNLOADING);
						// DOWNLOADING also marks the URL pending, so a later terminal event for it
						// releases a foreground hold.
						addPendingUrl(url);
						broadcastDownloading(url, filepath);
					}
				}
			}
			if ("com.car.insurance.music.queen.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String url = intent.getStringExtra("com.car.insurance.music.queen.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (isCurrentFile || cache.hasItem(url)) {
						String filepath = intent.getStringExtra("com.car.insurance.music.queen.extra.TO_PATH");
						// Finished downloads are pinned.
						cache.setPinned(url, true);
						cache.setStatus(url, CacheItem.CacheState.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra("com.car.insurance.music.queen.extra.AUTOPLAY", false);
						if (autoplay) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.car.insurance.music.queen.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								}
								catch (PendingIntent.CanceledException ignored) {
								}
							}
						}
						// A download for the current file is treated as pending even when its URL
						// is not in the set, so it always releases one hold.
						final boolean isPending = (isCurrentFile || isPending(url));
						if (isPending) {
							if (pendingUrls != null) {
								pendingUrls.remove(url);
								if (pendingUrls.isEmpty()) {
									pendingUrls = null;
								}
							}
						}
						broadcastDownloaded(url, filepath);
						if (isPending) {
							endForegroundIfIdle();
						}
					}
					if (!isCurrentFile) {
						// the download belongs to another cache file, which is updated separately
						final String filepath = intent.getStringExtra("com.car.insurance.music.queen.extra.TO_PATH");
						if (filename != null && !filename.isEmpty() && url != null && !url.isEmpty() && filepath != null && !filepath.isEmpty()) {
							// The updater gets all the downloader's extras, plus the cache
							// filename, KEY and PATH it needs; its result arrives at
							// AudioCacheUpdaterReceiver.
							Intent updateIntent = new Intent("com.car.insurance.music.queen.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								updateIntent.putExtras(intent.getExtras());
							}
							updateIntent.putExtra("com.car.insurance.music.queen.extra.AUDIO_CACHE_FILENAME", filename);
							updateIntent.putExtra("com.car.insurance.music.queen.extra.KEY", url);
							updateIntent.putExtra("com.car.insurance.music.queen.extra.PATH", filepath);
							ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
						}
					}
				}
			}
			if ("com.car.insurance.music.queen.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String url = intent.getStringExtra("com.car.insurance.music.queen.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (isCurrentFile || cache.hasItem(url)) {
						// The byte counts are cast to int for the progress bar. For example, total
						// 4,000,000 and progress 1,000,000 shows a quarter-full bar; a total of 0
						// falls back to the default.
						long progressBytes = intent.getLongExtra("com.car.insurance.music.queen.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.car.insurance.music.queen.extra.TOTAL_BYTES", 0);
						String filepath = intent.getStringExtra("com.car.insurance.music.queen.extra.TO_PATH");
						String pathName = "";
						if (filepath == null) {
							pathName = "";
						}
						else {
							// Shows only the last path segment, for example "/x/audio/a.tmp" gives
							// "a.tmp". A backslash is tried when there is no slash, and a path
							// with neither is used whole.
							int slash = filepath.lastIndexOf('/');
							if (slash < 0) {
								slash = filepath.lastIndexOf('\\');
							}
							if (slash >= 0) {
								pathName = filepath.substring(slash + 1);
							}
							else {
								pathName = filepath;
							}
						}
						Notification notification = getNotificationBuilder()
								   .setContentText(pathName)
								   .setProgress((int)totalBytes, (int)progressBytes, false)
								   .build();
						// Using the same id as startForeground updates the foreground notification
						// in place.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			if ("com.car.insurance.music.queen.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String url = intent.getStringExtra("com.car.insurance.music.queen.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (isCurrentFile || cache.hasItem(url)) {
						// A cancel is reported only through the status-change listener; there is
						// no separate CANCELLED broadcast.
						cache.setStatus(url, CacheItem.CacheState.CANCELLED);
						final boolean isPending = (isCurrentFile || isPending(url));
						if (isPending) {
							if (pendingUrls != null) {
								pendingUrls.remove(url);
								if (pendingUrls.isEmpty()) {
									pendingUrls = null;
								}
							}
						}
						if (isPending) {
							endForegroundIfIdle();
						}
					}
				}
			}
			if ("com.car.insurance.music.queen.FileDownloader.broadcast.ERROR".equals(action)) {
				String url = intent.getStringExtra("com.car.insurance.music.queen.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (isCurrentFile || cache.hasItem(url)) {
						cache.setStatus(url, CacheItem.CacheState.ERROR);
						// A message from the downloader is sent in the FILE extra of the ERROR
						// broadcast; without one, broadcastError sends an empty FILE.
						final String message = intent.getStringExtra("com.car.insurance.music.queen.extra.ERROR_MESSAGE");
						if (message != null && message.length() > 0) {
							Intent msgIntent = new Intent();
							msgIntent.setAction("com.car.insurance.music.queen.AudioCache.broadcast.ERROR");
							msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
							msgIntent.putExtra("com.car.insurance.music.queen.extra.FILE", message);
							localBroadcastManager.sendBroadcast(msgIntent);
						}
						else {
							broadcastError();
						}
						final boolean isPending = (isCurrentFile || isPending(url));
						if (isPending) {
							if (pendingUrls != null) {
								pendingUrls.remove(url);
								if (pendingUrls.isEmpty()) {
									pendingUrls = null;
								}
							}
						}
						if (isPending) {
							endForegroundIfIdle();
						}
					}
				}
			}
		}
	}

	/**
	 * Built lazily once and reused for every notification. setOnlyAlertOnce keeps repeated
	 * progress updates from alerting again, and setOngoing stops the user from dismissing it.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					  .setContentTitle(getString(R.string.status_downloading))
					  .setCategory("service")
					  .setSmallIcon(android.R.drawable.stat_sys_download)
					  .setTicker("")
					  .setOnlyAlertOnce(true)
					  .setOngoing(true)
					  .setShowWhen(false);
		}
		return notificationBuilder;
	}

	private void broadcastDownloading(String url, String filepath) {
		Intent intent = new Intent();
		intent.setAction("com.car.insurance.music.queen.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.car.insurance.music.queen.extra.FROM_URI", url);
		intent.putExtra("com.car.insurance.music.queen.extra.TO_PATH", filepath);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Switching away from an existing file first registers and saves it, then switches without
	 * merging. The first file chosen absorbs whatever the in-memory cache already holds. With no
	 * cache at all, the switch happens without a merge.
	 */
	public final void setCurrentFile(String filename) {
		if (filename.length() <= 0) return;
		if (cache != null) {
			if (filename.equals(currentFilename)) return;
			if (currentFilename != null && currentFilename.length() > 0) {
				saveCurrent();
				switchCurrent(filename, false);
			}
			else {
				switchCurrent(filename, true);
			}
		}
		else {
			switchCurrent(filename, false);
		}
	}

	/**
	 * Registers the current map before saving; saveFile registers it once more under the same
	 * name.
	 */
	private void saveCurrent() {
		AudioCacheService.registerMap(currentFilename, cache);
		saveCache(currentFilename);
	}

	/**
	 * A registry hit adopts that map, re-attaches both listeners and optionally merges the
	 * in-memory map into it. A miss installs a fresh empty map, registers it and starts a disk
	 * load. The local cache hides the field, so the field is always written as this.cache.
	 */
	private void switchCurrent(String filename, boolean loadExisting) {
		AudioCacheMap cache = AudioCacheService.getMap(filename);
		if (cache == null) {
			this.cache = new AudioCacheMap(DEFAULT_CAPACITY, mapListener);
			this.cache.statusListener = mapStatusListener;
			AudioCacheService.registerMap(filename, this.cache);
			loadFile(filename);
		}
		else {
			cache.mapChangeListener = mapListener;
			cache.statusListener = mapStatusListener;
			if (loadExisting) {
				if (this.cache != null && cache != this.cache) {
					cache.mergeFrom(this.cache);
				}
			}
			this.cache = cache;
		}
		// The current name changes last; the asynchronous LOADED handler compares against this
		// value when the load started above finishes.
		this.currentFilename = filename;
	}

	/**
	 * Strictly greater: a change stamped in the same millisecond as the last save does not count.
	 */
	private boolean hasChanges() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Records the flag in private preferences under "notfound_" plus the filename; apply writes it
	 * asynchronously.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename == null || filename.length() <= 0) return;
		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (prefs == null) return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) return;
		editor.putBoolean("notfound_" + filename, true);
		editor.apply();
	}

	/**
	 * Files never marked read as false.
	 */
	private static boolean isMarkedNotFound(Context context, String filename) {
		if (filename == null || filename.length() <= 0) return false;
		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (prefs == null) return false;
		return prefs.getBoolean("notfound_" + filename, false);
	}

}
