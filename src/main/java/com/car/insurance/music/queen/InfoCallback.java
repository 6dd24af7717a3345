package com.car.insurance.music.queen;

/**
 * Receives the metadata of a track on the main thread.
 */
public interface InfoCallback {

    /** info is null when the track has no metadata or can't be read. */
    void onTrackInfo(TrackInfo info);
}
