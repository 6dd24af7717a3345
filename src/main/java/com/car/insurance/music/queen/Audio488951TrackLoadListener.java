/*
 * Download listener for one item's stream info. The activity's loadTrackInfo gets the result with
 * the captured item, and codes -3 and -1 put the returned html in lastBadHtml.
 */
package com.car.insurance.music.queen;

final class Audio488951TrackLoadListener implements StreamInfoTask.DownloadListener {
    final Audio488951 audio;
    final AudioItem item;

    Audio488951TrackLoadListener(Audio488951 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(StreamInfo result) {
        audio.loadTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only codes -3 and -1 keep the returned html. Other error codes are ignored here.
        if (errorCode == -3 || errorCode == -1) {
            audio.lastBadHtml = html;
        }
    }
}
