/*
 * Callback that takes an item's metadata on Audio488939 and fills the owner's trackInfo fields
 * from it and the item.
 */
package com.car.insurance.music.queen;

final class Audio488939TrackInfoCallback implements InfoCallback {

    final Audio488939 audio;
    final AudioItem item;

    Audio488939TrackInfoCallback(Audio488939 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Closes dialog 3, fills the track info fields, then shows dialog 2.
        audio.removeDialog(3);
        audio.metadataTask = null;
        audio.pendingItem = null;
        // Title and description always come from the item; a null trackInfo leaves artist, album
        // and year as empty strings.
        audio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Shoutcast is blanked with or without metadata.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Reset so each track's text starts at the top.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
