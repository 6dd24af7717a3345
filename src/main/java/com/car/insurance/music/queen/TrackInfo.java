/*
 * Copies artist, album and year from a MediaMetadataRetriever into a TrackInfo, and gives no info
 * at all when every one of them is missing.
 */
package com.car.insurance.music.queen;

import android.media.MediaMetadataRetriever;

/**
 * The metadata of an asset, file or web track: its artist, album and year, each null when the
 * track doesn't tell it.
 */
public class TrackInfo {

    public String artist;
    public String album;
    public String year;

    /** The info of the track that the retriever is set to, or null when it tells none of the three. */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // A null or empty value counts as missing; when any one is present, the others are kept as
        // the retriever gave them, null or empty.
        return isEmpty(info.artist) && isEmpty(info.album) && isEmpty(info.year) ? null : info;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }
}
