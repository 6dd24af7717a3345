/*
 * Keeps the cache index as an access-ordered LinkedHashMap from URL to CacheItem, bounded by a
 * capacity fixed at construction. Setters create an item on first use through item, and getters
 * fall back to CacheItem.empty. Paths are built from the shared static directory plus an item's
 * file name. Evictions and status changes are reported through the two optional listeners.
 */
package com.car.insurance.music.queen;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache index: a track's URL to its CacheItem, at most capacity entries. Beyond that the least
 * recently used entry is dropped and its file deleted. Its methods lock the map, as the workers
 * that save and update it run on their own threads.
 */
public class AudioCacheMap {

    public interface MapChangeListener {
        /**
         * Called after deletion of an evicted entry's file was attempted, with whether File.delete
         * succeeded.
         */
        void onFileDeleted(String url, String filepath, boolean success);
    }

    /**
     * Capacity 0: any entry put into this map is evicted by the same put.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
    /** Where the cached files go; the cache service sets it. */
    static String directory = "";

    final LinkedHashMap<String, CacheItem> items;
    MapChangeListener mapChangeListener;
    /**
     * Called by setStatus only when a status actually changes.
     */
    ActiveRequest.CacheStatusCallback statusListener;

    public AudioCacheMap(final int capacity, MapChangeListener listener) {
        mapChangeListener = listener;
        // The third argument, true, makes iteration follow access order: get and put move an entry
        // to the end, so the eldest is the least recently used. With capacity 2, for example: put
        // A, put B, get A, then put C evicts B.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Called after each insertion; returning true removes the eldest entry.
                if (size() <= capacity) return false;
                String name = eldest.getValue().fileName;
                File file = new File(directory, name);
                // The file is deleted only when the entry names a file that exists and a listener
                // is set; otherwise the entry is still dropped.
                if (name.length() > 0 && file.exists() && mapChangeListener != null) {
                    mapChangeListener.onFileDeleted(eldest.getKey(), file.getPath(), file.delete());
                }
                return true;
            }
        };
    }

    /**
     * Returns the static directory shared by every map, not a value held by this instance.
     */
    public String getDirectory() {
        return directory;
    }

    /**
     * Not synchronized itself; its callers are the synchronized setters, which already hold the
     * lock. It stores a new empty item, so a setter on an unknown URL adds an entry, and that can
     * evict another.
     */
    private CacheItem item(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    public synchronized CacheItem getItem(String url) {
        // In access-order mode this get also marks the URL as most recently used. An unknown URL
        // gets CacheItem.empty and adds no entry.
        CacheItem item = items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean hasItem(String url) {
        // containsKey does not change the access order.
        return items.containsKey(url);
    }

    public synchronized boolean isCached(String url) {
        CacheItem item = items.get(url);
        // Cached here means present and pinned; the item's state is not consulted.
        return item != null && item.pinned;
    }

    public synchronized CacheItem.CacheState getStatus(String url) {
        return getItem(url).state;
    }

    public synchronized void setStatus(String url, CacheItem.CacheState status) {
        CacheItem item = item(url);
        // An equal status does nothing, so repeated calls with the same status notify the listener
        // at most once.
        if (item.state != status) {
            item.state = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(url, status);
            }
        }
    }

    public synchronized void setProgressAndStatus(String url, int progress, CacheItem.CacheState status) {
        // Progress is stored first, so it is already in place when setStatus calls the listener.
        setProgress(url, progress);
        setStatus(url, status);
    }

    public synchronized void setPinned(String url, boolean pinned) {
        item(url).pinned = pinned;
    }

    public synchronized void setProgress(String url, int progress) {
        item(url).progress = progress;
    }

    /** The item keeps only the file's name; its file is that name in the cache directory. */
    public synchronized void setFilePath(String url, String path) {
        // A path such as dir/17862.tmp, for example, stores only 17862.tmp.
        item(url).fileName = new File(path).getName();
    }

    /**
     * The path of the file that a URL's item names, or of the file that a name given itself names
     * (an item's fileName); empty when there is no name.
     */
    public synchronized String getFilePath(String urlOrName) {
        CacheItem item = items.get(urlOrName);
        // A known URL uses its item's fileName, and any other string is taken as the name itself.
        // An item with an empty fileName gives an empty path.
        String name = item != null ? item.fileName : urlOrName;
        return name.length() > 0 ? new File(directory, name).getPath() : "";
    }

    public String getTempPath(String url) {
        // The name is the URL's hashCode in hex: for the string abc the hash is 96354, giving
        // 17862.tmp. A negative hash gives eight hex digits, since toHexString treats the value as
        // unsigned.
        return new File(directory, Integer.toHexString(url.hashCode()) + ".tmp").getPath();
    }

    /** A path for a new download of the URL that no file holds yet. */
    public String newTempPath(String url) {
        String base = Integer.toHexString(url.hashCode());
        File file = new File(directory, base + ".tmp");
        // Tries base.tmp, then base-1.tmp, base-2.tmp and so on until a name is free; the file
        // itself is not created here.
        for (int n = 1; file.exists(); n++) {
            file = new File(directory, base + "-" + n + ".tmp");
        }
        return file.getPath();
    }

    /** Copies the other map's entries into this one; they replace those under the same URL. */
    public void mergeFrom(AudioCacheMap other) {
        // The other map's lock is held while its entries are read, and this map's while they are
        // written. putAll goes through the same insertion path as put, so merged entries count as
        // recent and can evict older ones beyond capacity.
        synchronized (other) {
            synchronized (this) {
                items.putAll(other.items);
            }
        }
    }
}
