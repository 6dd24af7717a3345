/*
 * Persists a cache index in the background. onStartCommand puts the service in the foreground
 * before the base IntentService queues the intent. onHandleIntent then looks up the live map by
 * file name, serializes it through write and reports the outcome as a local broadcast. write is
 * also used by AudioCacheUpdater, and both services use startForeground, so the JSON layout and
 * the notification are the same for either caller.
 */
package com.car.insurance.music.queen;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Writes the map that the cache service registered under FILENAME to that file in the app's files,
 * as JSON, and answers SAVED or ERROR with the request's extras. It is started as a foreground
 * service, so it shows a notification while it runs.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on every start, before the intent is queued, so the notification is already up
        // while the worker thread handles it.
        startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.car.insurance.music.queen.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getMap(filename);
        // The result starts as ERROR, so a file name with no registered map is reported as a
        // failure and the file is left untouched.
        String result = "ERROR";
        if (map != null) {
            try {
                write(this, filename, map);
                result = "SAVED";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        // Listeners tell the outcome apart by the action's SAVED or ERROR ending, and the copied
        // extras let them match the reply to their request.
        Intent broadcast = new Intent("com.car.insurance.music.queen.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    static void startForeground(Service service) {
        service.startForeground(R.id.audio_cache_save_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.status_saving_cache))
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .build());
    }

    static void write(Context context, String filename, AudioCacheMap map) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        // Holding the map's lock while iterating keeps out other code that synchronizes on the
        // same map during the copy; the file is written only after the lock is released.
        synchronized (map) {
            for (Map.Entry<String, CacheItem> entry : map.items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject()
                        .put("state", item.state.name())
                        .put("pinned", item.pinned)
                        .put("fileName", item.fileName)
                        .put("progress", item.progress));
            }
        }
        // MODE_PRIVATE replaces any earlier contents, so each save writes the whole index; the
        // stream is closed in finally even when the write throws.
        FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(json.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
