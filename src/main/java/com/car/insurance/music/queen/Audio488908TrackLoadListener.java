/*
 * Listener for one item's stream info download. A loaded StreamInfo goes with the item to
 * Audio488908.showTrackInfo, and some errors store the returned text in lastBadHtml.
 */
package com.car.insurance.music.queen;

/**
 * Receives the stream download result for one item.
 */
final class Audio488908TrackLoadListener implements StreamInfoTask.DownloadListener {
    final Audio488908 audio;
    final AudioItem item;

    Audio488908TrackLoadListener(final Audio488908 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(final StreamInfo streamInfo) {
        this.audio.showTrackInfo(this.item, streamInfo);
    }

    @Override
    public final void onError(final String badHtml, final int code) {
        // Only codes -3 and -1 record the message as lastError; other codes are ignored.
        if (code == -3 || code == -1) {
            // A later matching error overwrites any earlier stored text; other codes leave the old
            // value in place.
            this.audio.lastBadHtml = badHtml;
        }
    }
}
