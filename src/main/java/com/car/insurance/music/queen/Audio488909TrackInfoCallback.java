/*
 * Callback that takes an item's metadata on Audio488909 and ends the lookup. It fills the owner's
 * trackInfo fields from the item and any metadata, then shows DIALOG_TRACK_INFO.
 */
package com.car.insurance.music.queen;

/**
 * Fills the track info fields for one item, then swaps dialog 3 for dialog 2.
 */
final class Audio488909TrackInfoCallback implements InfoCallback {
    final Audio488909 audio;
    final AudioItem item;

    Audio488909TrackInfoCallback(final Audio488909 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Lookup state goes first, so nothing is marked pending once the info dialog opens.
        this.audio.removeDialog(Audio488909.DIALOG_GETTING_TRACK_INFO);
        this.audio.infoTask = null;
        this.audio.pendingItem = null;
        // Title and description always come from the item, whatever the metadata holds.
        this.audio.trackInfoTitle = this.item.title;
        // A null trackInfo blanks artist, album and year, so values from an earlier track are
        // never left in place.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        }
        else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // Blanked on this path with or without metadata.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(Audio488909.DIALOG_TRACK_INFO);
    }
}
