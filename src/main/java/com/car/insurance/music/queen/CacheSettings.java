/*
 * Both switches always return true, so every caller sees downloads and automatic downloads turned
 * on.
 */
package com.car.insurance.music.queen;

/** The app's cache settings. */
public final class CacheSettings {

    private CacheSettings() {
    }

    /** Tracks can be downloaded into the cache. */
    public static boolean isEnabled() {
        return true;
    }

    /** Queued downloads start by themselves when the screens check the cache. */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
