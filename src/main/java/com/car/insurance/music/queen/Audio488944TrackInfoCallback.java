/*
 * Handles a finished track-info lookup for one item. It removes dialog 3, clears metadataTask and
 * pendingItem, copies artist, album and year from the result into the activity's fields, takes
 * title and description from the item and opens dialog 2.
 */
package com.car.insurance.music.queen;

final class Audio488944TrackInfoCallback implements InfoCallback {

    final Audio488944 outer;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        outer.removeDialog(3);
        outer.metadataTask = null;
        outer.pendingItem = null;
        outer.trackInfoTitle = item.title;
        // With a null result the three fields become empty strings, never null, and the dialog
        // still opens.
        if (trackinfo != null) {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Cleared on both paths; this callback never supplies a shoutcast value.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        // All fields are set before showDialog, so the dialog reads this track's values.
        outer.showDialog(2);
    }

    Audio488944TrackInfoCallback(Audio488944 audio, AudioItem audioitem) {
        outer = audio;
        item = audioitem;
    }
}
