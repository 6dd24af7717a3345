/*
 * IntentService that loads a saved cache index on its worker thread and reports the outcome by
 * local broadcast. onHandleIntent resolves the file name to a path in the app's files and parses
 * it with read. The resulting map goes to AudioCacheService.registerMap. The broadcast's action
 * ends in the result, and the broadcast carries the request's extras back to the sender.
 */
package com.car.insurance.music.queen;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;

/**
 * Reads a cache index file (FILENAME, in the app's files) into a map, registers it with the cache
 * service under that name and answers LOADED, FILE_NOT_FOUND or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.car.insurance.music.queen.extra.FILENAME");
        File file = getFileStreamPath(filename);
        // Stays LOADED unless the file is missing or reading it fails.
        String result = "LOADED";
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                // Only a map that parsed completely is registered. On an IOException or
                // JSONException nothing is registered and the result becomes ERROR.
                AudioCacheService.registerMap(filename, read(file));
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        // A missing file, for example, gives an action ending in broadcast.FILE_NOT_FOUND, so a
        // receiver registers for each outcome it wants.
        Intent broadcast = new Intent("com.car.insurance.music.queen.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras are copied back so a receiver can tell which request this answer
        // belongs to.
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** The map that a file written by AudioCacheSaver holds. */
    static AudioCacheMap read(File file) throws IOException, JSONException {
        // The whole file is read into one array sized from its length; readFully throws
        // EOFException if fewer bytes arrive.
        byte[] data = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            in.readFully(data);
        } finally {
            in.close();
        }
        // The text is one JSON object keyed by track URL. Each value holds state, pinned, fileName
        // and progress, and a missing key makes its getter throw JSONException.
        JSONObject json = new JSONObject(new String(data, "UTF-8"));
        // Built with no change listener, so entries evicted during reading beyond the default
        // capacity have no files deleted.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        for (Iterator<String> urls = json.keys(); urls.hasNext(); ) {
            String url = urls.next();
            JSONObject entry = json.getJSONObject(url);
            CacheItem item = new CacheItem();
            // valueOf needs the exact name of a CacheState constant.
            item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
            item.pinned = entry.getBoolean("pinned");
            item.fileName = entry.getString("fileName");
            item.progress = entry.getInt("progress");
            // Writes to items directly instead of through the synchronized setters, so no status
            // listener is called.
            map.items.put(url, item);
        }
        return map;
    }
}
