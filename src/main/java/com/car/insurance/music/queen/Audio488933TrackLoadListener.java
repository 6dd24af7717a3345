/*
 * Listener for one item's stream info on Audio488933. A loaded result goes with the item to
 * showTrackInfo, and some error reports store their text.
 */
package com.car.insurance.music.queen;

final class Audio488933TrackLoadListener implements StreamInfoTask.DownloadListener {
    final Audio488933 owner;
    final AudioItem item;

    Audio488933TrackLoadListener(Audio488933 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(StreamInfo audioResult) {
        owner.showTrackInfo(item, audioResult);
    }

    @Override
    public final void onError(String trackUrl, int trackType) {
        // Only track types -3 and -1 record the URL in lastBadHtml; every other status report is
        // ignored.
        if (trackType == -3 || trackType == -1) {
            // A later matching report overwrites the stored text.
            owner.lastBadHtml = trackUrl;
        }
    }
}
