/*
 * Relays a stream-info lookup for one item back to the outer object: a result goes to
 * showTrackInfo, error codes -3 and -1 keep their message in lastBadHtml, and other codes are
 * ignored.
 */
package com.car.insurance.music.queen;

final class TrackLoaderListener implements StreamInfoTask.DownloadListener {
    final Audio488935 outer;
    final AudioItem item;

    TrackLoaderListener(Audio488935 audio488935, AudioItem audioItem) {
        outer = audio488935;
        item = audioItem;
    }

    @Override
    public final void onError(String s, int i) {
        if (i == -3 || i == -1) {
            outer.lastBadHtml = s;
        }
    }

    @Override
    public final void onLoaded(StreamInfo audioResult) {
        outer.showTrackInfo(item, audioResult);
    }
}
