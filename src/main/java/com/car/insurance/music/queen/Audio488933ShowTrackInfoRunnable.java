/*
 * Runnable that ends a pending lookup on Audio488933 and opens dialog 2 showing only the item's
 * title and description.
 */
package com.car.insurance.music.queen;

final class Audio488933ShowTrackInfoRunnable implements Runnable {
    final Audio488933 owner;
    final AudioItem item;

    Audio488933ShowTrackInfoRunnable(Audio488933 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // This is the same as Audio488933TrackInfoCallback without metadata.
        owner.removeDialog(3);
        // Nulling currentTask and pendingItem marks no lookup as pending.
        owner.currentTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are always empty here.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Zero scroll opens the text at its top.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
