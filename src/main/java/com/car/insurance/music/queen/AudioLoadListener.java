/*
 * Listener for one audio item's StreamInfoTask: a loaded result goes to the player's showTrackInfo
 * for that item, and error ids -3 and -1 store the failing url in lastBadHtml; other ids are
 * ignored.
 */
package com.car.insurance.music.queen;

final class AudioLoadListener implements StreamInfoTask.DownloadListener {
    final Audio488956 outer;
    final AudioItem item;

    AudioLoadListener(Audio488956 audioPlayer, AudioItem audioItem) {
        outer = audioPlayer;
        item = audioItem;
    }

    @Override
    public final void onLoaded(StreamInfo result) {
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int errorId) {
        switch (errorId) {
            case -3:
            case -1:
                outer.lastBadHtml = url;
                break;
        }
    }
}
