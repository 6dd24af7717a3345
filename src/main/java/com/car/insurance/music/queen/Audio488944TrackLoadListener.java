/*
 * Routes a stream-info download for one item back to the activity. A result goes to
 * onTrackInfoLoaded with the captured item, and errors -3 and -1 store their message in lastHtml.
 */
package com.car.insurance.music.queen;

final class Audio488944TrackLoadListener implements StreamInfoTask.DownloadListener {

    final Audio488944 outer;
    final AudioItem item;

    Audio488944TrackLoadListener(Audio488944 audio, AudioItem audioitem) {
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void onLoaded(StreamInfo artistInfo) {
        // The item is the one fixed at construction, so a late result stays paired with its own
        // request.
        outer.onTrackInfoLoaded(item, artistInfo);
    }

    @Override
    public final void onError(String s, int port) {
        // Only codes -3 and -1 keep the message in lastHtml. Every other code is ignored.
        if (port == -3 || port == -1) {
            outer.lastHtml = s;
            return;
        } else {
            return;
        }
    }
}
