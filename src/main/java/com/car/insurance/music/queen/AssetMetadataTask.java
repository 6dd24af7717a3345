/*
 * Background task that reads track tags from one bundled asset with MediaMetadataRetriever off the
 * UI thread, then hands the TrackInfo, or null, to the callback on the UI thread.
 */
package com.car.insurance.music.queen;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the artist, album and year of a track bundled as an asset, and closes its descriptor.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {

    private final InfoCallback callback;

    public AssetMetadataTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor fd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Start offset and length confine reading to this asset's slice, because an asset
            // descriptor can point into a larger packed file.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Runs on success and failure alike, so the retriever and descriptor are always
            // released; a failed close is only printed.
            release(retriever);
            try {
                fd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
