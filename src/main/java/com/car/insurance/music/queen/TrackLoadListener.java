/*
 * Download listener for one AudioItem: a finished stream is handed to Audio488928 with that item,
 * and on error the returned contents are kept only for certain codes.
 */
package com.car.insurance.music.queen;

final class TrackLoadListener implements StreamDownloader.DownloadListener {
    final Audio488928 audio;
    final AudioItem item;

    TrackLoadListener(Audio488928 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onDownloaded(StreamInfo stream) {
        Audio488928.access$2900(this.audio, this.item, stream);
    }

    @Override
    public final void onError(String contents, int errorDetail) {
        // Only codes -3 and -1 store the contents, replacing any earlier value; other codes leave
        // lastBadHtml unchanged.
        if (errorDetail == -3 || errorDetail == -1) {
            this.audio.lastBadHtml = contents;
        }
    }
}
