package com.car.insurance.music.queen;

/**
 * Ties one download callback to the screen and item that started it; on success the stream info
 * goes to onTrackInfoLoaded.
 */
final class Audio488943LoadListener implements StreamInfoTask.DownloadListener {

    final Audio488943 owner;
    final AudioItem item;

    Audio488943LoadListener(final Audio488943 p, final AudioItem item) {
        this.owner = p;
        this.item = item;
    }

    @Override
    public final void onLoaded(final StreamInfo info) {
        owner.onTrackInfoLoaded(item, info);
    }

    @Override
    public final void onError(final String msg, final int e) {
        // only these error codes keep the message
        if (e == -3 || e == -1) {
            owner.lastBadHtml = msg;
        }
    }
}
