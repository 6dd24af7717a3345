/*
 * Callback that takes an item's metadata on Audio488933 and clears currentTask and pendingItem. It
 * fills the trackInfo fields from the item and any metadata, then opens dialog 2.
 */
package com.car.insurance.music.queen;

final class Audio488933TrackInfoCallback implements InfoCallback {
    final Audio488933 owner;
    final AudioItem item;

    Audio488933TrackInfoCallback(Audio488933 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        owner.currentTask = null;
        owner.pendingItem = null;
        // The title always comes from the item, never the metadata.
        owner.trackInfoTitle = item.title;
        // A null trackInfo clears artist, album and year to empty strings, so values from an
        // earlier track are not shown.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Reset so each track's text opens at the top.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
