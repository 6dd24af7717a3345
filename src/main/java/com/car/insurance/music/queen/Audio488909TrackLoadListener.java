/*
 * Listener for one item's stream info download. A loaded StreamInfo goes with the item to
 * Audio488909.openTrackInfo, and some errors store the reported text in lastFailedUrl.
 */
package com.car.insurance.music.queen;

/**
 * Receives the stream download result for one item.
 */
final class Audio488909TrackLoadListener implements StreamInfoTask.DownloadListener {
    final Audio488909 audio;
    final AudioItem item;

    Audio488909TrackLoadListener(final Audio488909 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(final StreamInfo streamInfo) {
        this.audio.openTrackInfo(this.item, streamInfo);
    }

    @Override
    public final void onError(final String lastFailedUrl, final int code) {
        // Only codes -3 and -1 record the URL as lastError; other codes are ignored.
        if (code == -3 || code == -1) {
            // Each matching error overwrites the stored value; other codes keep the earlier one.
            this.audio.lastFailedUrl = lastFailedUrl;
        }
    }
}
