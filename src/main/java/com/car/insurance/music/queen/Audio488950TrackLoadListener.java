/*
 * Stream-info listener for one item. A loaded result goes to the owner's loadTrackInfo with the
 * captured item, and statuses -3 and -1 store the string they carry in lastBadHtml.
 */
package com.car.insurance.music.queen;

final class Audio488950TrackLoadListener implements StreamInfoTask.DownloadListener {
    final Audio488950 owner;
    final AudioItem item;

    Audio488950TrackLoadListener(Audio488950 activity,
                                  AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onLoaded(StreamInfo info) {
        owner.loadTrackInfo(item, info);
    }

    @Override
    public final void onError(String streamUrl, int status) {
        // Only statuses -3 and -1 record the URL in lastBadHtml. Every other status is ignored.
        if ((status == -3)
                || (status == -1)) {
            owner.lastBadHtml = streamUrl;
        }
    }
}
