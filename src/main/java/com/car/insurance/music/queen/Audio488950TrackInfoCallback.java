/*
 * Completes a track-info lookup for one item by filling the owner's fields and opening dialog 2.
 * Artist, album and year come from the result when there is one, and title and description always
 * come from the item. Shoutcast is always blank and the scroll offset returns to 0.
 */
package com.car.insurance.music.queen;

final class Audio488950TrackInfoCallback implements InfoCallback {
    final Audio488950 owner;
    final AudioItem item;

    Audio488950TrackInfoCallback(Audio488950 activity,
                                  AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        // All fields are cleared first. With no info, artist, album and year are blank, while
        // title and description always come from the item.
        owner.loadTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        if (info != null) {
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
        // Set just before showDialog, so the flag is already true when dialog 2 is requested.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
