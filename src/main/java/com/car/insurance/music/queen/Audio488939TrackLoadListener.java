/*
 * Binds one AudioItem to a stream-info download. A successful result goes to the activity's
 * loadTrackInfo together with that item. Error codes -3 and -1 store the string the error passes
 * in the activity's lastLoadedUrl.
 */
package com.car.insurance.music.queen;

/**
 * Forwards item load results to the activity.
 */
final class Audio488939TrackLoadListener implements StreamInfoTask.DownloadListener {

    final Audio488939 audio;
    /**
     * Kept so the result is paired with the item that started the download, even if another item
     * is requested later.
     */
    final AudioItem item;

    Audio488939TrackLoadListener(Audio488939 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(StreamInfo res) {
        audio.loadTrackInfo(item, res);
    }

    @Override
    public final void onError(String url, int error) {
        // Only errors -3 and -1 record the URL. All other codes are ignored.
        switch(error) {
            case -3:
            case -1:
                audio.lastLoadedUrl = url;
                return;
        }
    }
}
