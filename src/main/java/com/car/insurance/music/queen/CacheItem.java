/*
 * Holds the mutable fields that AudioCacheSaver writes to JSON under the keys state, pinned,
 * fileName and progress, with state stored by its enum name.
 */
package com.car.insurance.music.queen;

/** One entry of the cache index: a track's download and playback state and its cached file. */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR,
        PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * A new item starts in NONE, unpinned, with an empty file name and position 0; empty() returns
     * a fresh such item on each call.
     */
    public CacheState state = CacheState.NONE;
    /** Kept in the cache: its file is downloaded and stays. */
    public boolean pinned;
    /** The name of the cached file in the cache directory; empty when there is none. */
    public String fileName = "";
    /** The playback position, in milliseconds. */
    public int progress;

    static CacheItem empty() {
        return new CacheItem();
    }
}
