/*
 * Declares only a nested callback that reports a cache item's URL together with its new
 * CacheItem.CacheState.
 */
package com.car.insurance.music.queen;

/** What keeps cache requests running; it is told of each item's state change. */
public interface ActiveRequest {

    interface CacheStatusCallback {
        void onStatusChanged(String url, CacheItem.CacheState state);
    }
}
