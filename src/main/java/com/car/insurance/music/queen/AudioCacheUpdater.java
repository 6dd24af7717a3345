/*
 * Records one finished download in a cache index and persists it. onHandleIntent uses the
 * registered map for the file name if there is one; otherwise it rebuilds the map from the file or
 * starts an empty one. It then updates the entry for KEY and writes the map through
 * AudioCacheSaver.write. The reply is a local broadcast whose action ends in SAVED or ERROR and
 * carries the request's extras.
 */
package com.car.insurance.music.queen;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks a finished download (KEY, its file at PATH) as cached in a cache index
 * (AUDIO_CACHE_FILENAME) that is not the current one, in its registered map or else in its file,
 * saves that file and answers SAVED or ERROR with the request's extras. Started as a foreground
 * service, like AudioCacheSaver.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.car.insurance.music.queen.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.car.insurance.music.queen.extra.KEY");
        String path = intent.getStringExtra("com.car.insurance.music.queen.extra.PATH");
        // The result starts as SAVED and turns to ERROR only when reading or writing the index
        // throws.
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getMap(filename);
            if (map == null) {
                // getFileStreamPath resolves the name inside the app's files directory, the same
                // place AudioCacheSaver.write opens with openFileOutput.
                File file = getFileStreamPath(filename);
                map = file.exists() ? AudioCacheLoader.read(file)
                        : new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
            }
            // All three changes are made before the single write, so the saved JSON holds the
            // path, the pin and the DOWNLOADED state together.
            map.setFilePath(key, path);
            map.setPinned(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.write(this, filename, map);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.car.insurance.music.queen.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
