/*
 * Takes the track-info result for one item and shows it on the owner. It removes dialog 3, clears
 * the pending task and item, copies the item's title and description and the info's artist, album
 * and year into the owner's fields, then shows dialog 2. A null info leaves those three fields
 * empty, and the shoutcast field and scroll position are always reset.
 */
package com.car.insurance.music.queen;

final class Audio488943InfoListener implements InfoCallback {
    final Audio488943 owner;
    final AudioItem item;

    Audio488943InfoListener(final Audio488943 p, final AudioItem item) {
        this.owner = p;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        owner.removeDialog(3);
        // clear it first
        owner.pendingTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        if (info!=null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }


}
