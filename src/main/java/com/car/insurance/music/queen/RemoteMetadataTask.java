/*
 * Opens the first uri passed to execute with a MediaMetadataRetriever on the AsyncTask worker
 * thread, and gives the callback the TrackInfo on the main thread. The result is null when the
 * source can't be opened or read. Web URLs use the overload that takes a header map, here empty,
 * and the retriever is released in every case.
 */
package com.car.insurance.music.queen;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the artist, album and year of a track from a file path or a web URL.
 */
public class RemoteMetadataTask extends MetadataTask<String, TrackInfo> {

    private final InfoCallback callback;

    public RemoteMetadataTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
